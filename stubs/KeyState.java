/*
 * Stand-in for an outside service. The menu items 46 and 107 and screen 7 belong to that service
 * (its overlay, its notice, its link); this plain stand-in lets the game run without it. It
 * answers as if the service were there, alike in every call: its items show, the closing prompt
 * follows the credits, and screen 7 shows a plain panel with the last message, which any key or
 * a tap closes. It opens no connection.
 */
import javax.microedition.lcdui.Graphics;

final class KeyState {

    // Whether the service is there. Portal and FeatureCheck answer from the same flag, so items
    // 46 and 107 are shown and enabled together.
    private static final boolean PRESENT = true;

    private static int width = 320;
    private static int height = 240;
    private static String message;
    private static boolean overlayShown;
    private static boolean closeRequested;

    /**
     * Takes the overlay's logical size (320 x 240, drawn rotated by the game). The MIDlet and its
     * Display are not needed by the stand-in.
     */
    static void init(Object midlet, Object display, int w, int h) {
        if (w > 0 && h > 0) {
            width = w;
            height = h;
        }
    }

    /**
     * True: the game's screen is worked by touch, and the overlay takes taps (see
     * onPointerReleased). GameCanvas then uses the menus that hold item 46.
     */
    static boolean hasPointer() {
        return true;
    }

    /** Item 46 is shown. */
    static boolean isFirstExtraShown() {
        return PRESENT;
    }

    /** Item 107 is shown. */
    static boolean isSecondExtraShown() {
        return PRESENT;
    }

    /**
     * Whether the service has something to offer after the credits (screen 25 goes on to the
     * prompt of screen 27 only then).
     */
    static boolean hasSavedGame() {
        return PRESENT;
    }

    /**
     * The notice shown on the overlay of screen 7 until it closes. The type is not used.
     */
    static void showMessage(String text, int type) {
        message = text;
    }

    /**
     * Draws the overlay into the game's 320 x 240 image (the game turns it onto the screen): a
     * dark background and a panel with the message, if any.
     */
    static void drawOverlay(Graphics g) {
        overlayShown = true;
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0x404040);
        g.fillRect(20, height / 2 - 30, width - 40, 60);
        g.setColor(0xffffff);
        g.drawRect(20, height / 2 - 30, width - 41, 59);
        if (message != null) {
            g.drawString(message, width / 2, height / 2 - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Takes a key of screen 7 (0 for none; 21 up, 32 down, 23 left, 24 right, 25 confirm, 26
     * back). Any key, or a tap on the overlay, closes it: the result is then true and the game
     * goes back to its menu.
     */
    static boolean handleKey(int key) {
        if (key == 0 && !closeRequested) {
            return false;
        }
        overlayShown = false;
        closeRequested = false;
        message = null;
        return true;
    }

    static void onPointerPressed(int x, int y) {
    }

    static void onPointerReleased(int x, int y) {
        if (overlayShown) {
            closeRequested = true;
        }
    }

    static void onPointerDragged(int x, int y) {
    }
}
