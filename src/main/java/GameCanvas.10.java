import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas
extends Canvas
implements Constants,
Callback,
Runnable {
    private static Sprite cache;
    public static Sprite[] sprites;
    private static Graphics screenGraphics;
    public static int screenId;
    private static long lastFrameTime;
    public static int cameraX;
    public static int pendingCount;
    private static int cursor;
    private static int delay;
    public static int lastTile;
    private static int stepCount;
    private static int stepTotal;
    private static int frameIndex;
    private static int frameDelay;
    private static Image logoImage;
    private static boolean needsRedraw2;
    private static Sprite hudPanel;
    private static Sprite backSprite;
    private static short[] ctrlTable;
    private static short[] itemCounts;
    private static boolean hasAssignment;
    private static int fadeAlpha;
    private static int scrollPos;
    static int[] layoutTypes;
    public static int stage;
    public static boolean stageFlag;
    private static String statusText;
    public static int[] frameTimers;
    public static boolean musicEnabled;
    public static int currentLevel;
    public static String currentLabel;
    public static Sprite2 displayHost;
    public static Sprite2[] units;
    public static byte[] dataBytes;
    private static String[] levelFiles;
    private static int scrollOffset;
    private static boolean backLocked;
    private static int[] defaultFlags;
    private static int keysHeld;
    private static int keyBits;
    private static int keysDown;
    private static int keysPressed;
    private static int keysReleased;
    private static int keysLatched;
    private static int lastHeld;
    private static int heldFrames;
    private static boolean fireEnabled;
    public static boolean confirmReady;
    public static boolean cancelReady;
    private static int scrollPos2;
    private static String titleText;
    private static int escapeCode;
    private static int scrollSpeed;
    private static int screenHeight;
    private static int scrollReset;
    private static Image scrollImage;
    private static Graphics textGraphics;
    private static boolean textDirty;
    private static int[] lineStarts;
    private static int lineTotal;
    private static final boolean[] flags;
    private static boolean bonusMode;
    public static boolean altMode;
    private static int activeSlot;
    private static int soundId;
    private static final byte[] codeTable;
    private static Sprite2 menuItem;
    public static int levelStep;
    private static int levelPos;
    private static int levelMax;
    private static String[] optionLabels;
    private static int[] levelTypes;
    private static int optionScroll;
    private static boolean pointerDown;
    private static int displayWidth;
    private static int bottomBarY;
    private static int leftEdge;
    static int rightMargin;
    private static int pointerX;
    private static int pointerY;
    private static int newPointerX;
    private static int newPointerY;
    private static int prevPointerX;
    private static int prevPointerY;
    private static int pendingX;
    private static int pendingY;
    private static boolean pointerUpPending;
    private static boolean onMenuPointer;
    public static Sprite2 focusedUnit;
    private static int focusTimer;
    public static int[] focusBounds;
    private static InputStream resourceStream;
    private static byte[][] resourceChunks;

    protected final void keyPressed(int n) {
        // Key presses count only while a touch is in progress: pointerPressed sets pointerDown and
        // pointerReleased clears it.
        if (!pointerDown) {
            return;
        }
        keyBits |= GameCanvas.keyToMask(n);
        // On screen 8 while a script runs, and unless backLocked, any key other than 131072,
        // 262144 or a bit of defaultFlags[0] wipes all key state.
        if (GameCanvas.hasRunningScript() && keyBits != 131072 && keyBits != 262144 && (defaultFlags[0] & keyBits) == 0 && screenId == 8 && !backLocked) {
            GameCanvas.clearKeys();
            return;
        }
        keysPressed |= keyBits;
        keysDown |= keyBits;
        if (((keysDown & 8256) != 0 || (keysDown & 4112) != 0) && Sprite2.inputBlocked) {
            keysDown = 0;
            keyBits = 0;
            keysPressed = 0;
        }
        if ((keysDown & 16388) != 0 && (Sprite2.gameState == 20 || Sprite2.gameState == 7 || Sprite2.currentTarget != null)) {
            confirmReady = true;
        } else {
            confirmReady = false;
        }
        if ((keysDown & 16388) != 0) {
            cancelReady = true;
        } else {
            cancelReady = false;
        }
        if ((keysDown & 8256) != 0 || keysDown == 8 || keysDown == 512) {
            fireEnabled = true;
        }
        // This runs after the enabling test, so if bits from both 8256 and 4112 are down,
        // fireEnabled ends up false. The == tests need exactly that one mask, not a combination.
        if ((keysDown & 4112) != 0 || keysDown == 2 || keysDown == 128) {
            fireEnabled = false;
        }
    }

    protected final void keyReleased(int n) {
        // Any release clears every down key, not just the released one. The released key's mask
        // moves into keysLatched.
        keysDown = 0;
        keysPressed = 0;
        keyBits = 0;
        keysLatched |= GameCanvas.keyToMask(n);
    }

    public static boolean wasPressed(int n) {
        if ((keysPressed & n) != 0) return true;
        return false;
    }

    public static boolean isHeld(int n) {
        if ((keysHeld & n) != 0) return true;
        return false;
    }

    public static boolean isReleased(int n) {
        if ((keysReleased & n) != 0) return true;
        return false;
    }

    public static boolean isTapped(int n) {
        // A tap means the same key set was held as last time, for fewer than 8 counts of
        // heldFrames.
        if ((keysHeld & n) != 0 && keysHeld == lastHeld && heldFrames < 8) return true;
        return false;
    }

    public static void clearKeys() {
        GameCanvas.keysReleased = 0;
        GameCanvas.keysHeld = 0;
        GameCanvas.keysPressed = 0;
        GameCanvas.keysDown = 0;
        GameCanvas.keyBits = 0;
        GameCanvas.keysLatched = 0;
    }

    private static void drawTitleScreen() {
        String string;
        GameCanvas.setMirroredClip(screenGraphics, 0, 0, 320, 240);
        screenGraphics.setColor(0);
        GameCanvas.fillMirroredRect(screenGraphics, 0, 0, 320, 240);
        if (screenId != 24) {
            cache.drawString(screenGraphics, GameCanvas.getString(0, 7), 320 / 2, 19, 17);
        }
        GameCanvas.setMirroredClip(screenGraphics, 0, 0, 320, 240 - 25);
        GameCanvas.setMirroredClip(screenGraphics, 0, 240 / 4, 320, screenHeight - 20);
        if (titleText == null) {
            titleText = GameCanvas.getString(0, 33);
            if (screenId == 6 || screenId == 25) {
                // insert the application version in place of "$VVV"
                titleText = GameCanvas.getString(0, 28);
                int n = titleText.indexOf("$VVV");
                titleText = String.valueOf(String.valueOf(new StringBuffer().append(titleText.substring(0, n)).append(((MIDlet)GloftACRE.instance).getAppProperty("MIDlet-Version")).append(titleText.substring(n + 4))));
            } else if (screenId == 24) {
                titleText = GameCanvas.getString(0, 68);
            }
        }
        // drawScrollingText returns true after the last line has scrolled away, which restarts the
        // text.
        boolean bl = GameCanvas.drawScrollingText(screenGraphics, titleText, scrollPos2, 40, screenHeight);
        scrollPos2 -= scrollSpeed;
        if (bl) {
            scrollPos2 = scrollReset;
        }
        TextRenderer.rangeStart = -1;
        TextRenderer.rangeEnd = -1;
        cache.setPalette(0);
        string = "";
        if (screenId != 24) {
            if (screenId != 25) {
                string = screenId != 20 ? GameCanvas.getString(0, 18) : "";
            }
        }
        String string2 = screenId == 6 ? "" : GameCanvas.getString(0, 17);
        GameCanvas.drawDialog(string, string2);
        if (screenId == 6 || screenId == 24 || screenId == 25) {
            sprites[30].paintFrame(screenGraphics, 4, 320 / 2, 50, 0, 0, 0);
            sprites[30].paintFrame(screenGraphics, 6, 320 / 2, 240 - 20, 0, 0, 0);
        }
        if (GameCanvas.isHeld(262144)) {
            if (screenId == 20) {
                GameCanvas.changeScreen(9);
                GameCanvas.freeImages();
                titleText = null;
                escapeCode = -1;
                return;
            } else if (screenId == 24) {
                // On screen 24 at level 1, the first confirm swaps in string 108 and restarts the
                // scroll. A confirm while it is shown moves on to screen 25.
                if (!titleText.equals(GameCanvas.getString(0, 108))) {
                    if (currentLevel == 1) {
                        titleText = GameCanvas.getString(0, 108);
                        scrollPos2 = scrollReset;
                        textDirty = true;
                        return;
                    }
                }
                GameCanvas.freeImages();
                titleText = null;
                escapeCode = -1;
                GameCanvas.changeScreen(25);
                return;
            } else if (screenId == 25) {
                if (KeyState.hasSavedGame()) {
                    GameCanvas.changeScreen(27);
                } else {
                    GameCanvas.changeScreen(2);
                }
                GameCanvas.freeImages();
                titleText = null;
                escapeCode = -1;
                return;
            }
        }
        // scrollSpeed stays within 0..3: holding one side slows the scroll and holding the other
        // speeds it up.
        if (GameCanvas.isHeld(16388) || GameCanvas.isPointerInside((320 - 40) / 2, 10, 40, 50)) {
            sprites[30].paintFrame(screenGraphics, 5, 320 / 2, 50, 0, 0, 0);
            if (scrollSpeed > 0) {
                --scrollSpeed;
            }
        } else if (GameCanvas.isHeld(33024) || GameCanvas.isPointerInside((320 - 40) / 2, 10 + 180, 40, 50)) {
            sprites[30].paintFrame(screenGraphics, 7, 320 / 2, 240 - 20, 0, 0, 0);
            if (scrollSpeed < 3) {
                ++scrollSpeed;
            }
        } else if (GameCanvas.isHeld(131072) && screenId != 24 && screenId != 25 && screenId != 20) {
            GameCanvas.changeScreen(2);
            GameCanvas.freeImages();
            scrollOffset = 0;
            titleText = null;
            scrollSpeed = 2;
            escapeCode = -1;
        }
    }

    /**
     * The scroll image and its graphics are dropped so the next text rebuilds them.
     */
    private static void freeImages() {
        scrollImage = null;
        textGraphics = null;
        System.gc();
    }

    private static boolean drawScrollingText(Graphics graphics, String string, int n, int n2, int n3) {
        // n7 is the height of the line ring in scrollImage. For example, screenHeight 200 gives
        // 200 / 14 + 1 = 15 lines, so n7 = 210.
        int n6 = screenHeight / 14 + 1;
        int n7 = n6 * 14;
        if (textDirty) {
            // break the text into lines no wider than 268 pixels
            String s = string;
            int n9 = 0;
            int n10 = 0;
            int n12 = 0;
            int n11 = s.length();
            int[] nArray = new int[400];
            for (int n8 = 0; n8 < lineStarts.length; ++n8) {
                lineStarts[n8] = 0;
            }
            // lineStarts[k] is the index of the character that ends line k - 1. A line starts one
            // character after it, or two when that character is a backslash.
            lineStarts[0] = -1;
            lineTotal = 0;
            for (int n8 = 0; n8 < n11; ++n8) {
                // escapeCode takes the digit after the first backslash-digit pair, or 0 if there
                // is none. It is only set while it is -1, so callers reset it to -1 before showing
                // a new text.
                if (escapeCode == -1 && s.charAt(n8) == '\\' && s.charAt(n8 + 1) >= '0' && s.charAt(n8 + 1) <= '9') {
                    escapeCode = s.charAt(n8 + 1) - 48;
                }
                if (s.charAt(n8) == '\n' && n10 <= 268) {
                    nArray[n9++] = n8;
                    lineStarts[n9] = n8;
                    n12 = 0;
                    n10 = 0;
                } else {
                    // Once a line passes 268 pixels, the break moves back to its last space. If
                    // the line has no space, the break goes n12 characters after the previous
                    // break.
                    if ((s.charAt(n8) == '\n' || s.charAt(n8) == ' ' || n8 == n11 - 1) && n10 > 268) {
                        // step back to the last space of the current line
                        do {
                            --n8;
                        } while (s.charAt(n8) != ' ' && n8 > (n9 > 0 ? nArray[n9 - 1] : 0));
                        if (n8 == (n9 > 0 ? nArray[n9 - 1] : 0)) {
                            n8 = (n9 > 0 ? nArray[n9 - 1] : 0) + n12;
                        }
                        nArray[n9++] = n8;
                        lineStarts[n9] = n8;
                        n12 = 0;
                        n10 = 0;
                        continue;
                    }
                    n10 += cache.charWidth(s.charAt(n8));
                    ++n12;
                }
            }
            if (escapeCode == -1) {
                escapeCode = 0;
            }
            nArray[n9++] = n11;
            lineStarts[n9] = s.length();
            lineTotal = n9;
            textDirty = false;
        }
        int n5;
        // n5 is the line at the current scroll position, one line per 14 pixels scrolled. True is
        // returned once the text plus one screen of blank lines has passed.
        if ((n5 = (scrollReset - n) / 14) >= lineTotal + scrollReset / 14) {
            return true;
        }
        // The line's slot in the ring. For example, n5 = 16 and n7 = 210 give 224 % 210 = 14.
        int n4 = n5 * 14 % n7;
        textGraphics.setColor(0);
        // Each call clears one 14-pixel band and draws a single line into it, so the image works
        // as a ring of lines.
        textGraphics.fillRect(240 - n4 - 14 - 100 + 28, 0, 14, 320);
        cache.setPalette(7);
        if (lineStarts[n5] >= 0 && lineStarts[n5] < string.length() && string.charAt(lineStarts[n5]) == '\\') {
            int n13 = lineStarts[n5] + (n5 > 0 ? 2 : 0);
            int n14 = lineStarts[n5 + 1];
            TextRenderer.rangeStart = n13;
            TextRenderer.rangeEnd = n14;
        } else {
            int n13 = lineStarts[n5] + (n5 > 0 ? 1 : 0);
            int n14 = lineStarts[n5 + 1];
            TextRenderer.rangeStart = n13;
            TextRenderer.rangeEnd = n14;
        }
        cache.drawString(textGraphics, string, 320 / 2, n4 + 2 + 100 - 28, 17);
        int n15 = (n2 - 40) % n7;
        graphics.drawImage(scrollImage, 240 - n15 - 40 - 28, 0, 24);
        // When the visible window crosses the end of the ring, a second copy fills the rest.
        if (n15 + n7 < n3) {
            graphics.drawImage(scrollImage, 240 - n15 - 40 - 28 - n7, 0, 24);
        }
        return false;
    }

    private static void loadResource(int n) {
        String string;
        try {
            // Each entry is read from "/15" once. Failures are printed and the entry stays
            // unloaded.
            if (!Dialog.isLoaded(n)) {
                GameCanvas.openResource("/15");
                string = "/15";
                Dialog.load(string, n, false);
                GameCanvas.releaseStream();
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    private static boolean isMusicPlaying() {
        try {
            if (!GameCanvas.bonusMode) return false;
            return Dialog.isPlaying(0);
        }
        catch (Exception exception) {
            return false;
        }
    }

    public static void playSound(int n) {
        GameCanvas.startTrack(n, false);
    }

    private static void startTrack(int n, boolean bl) {
        if (n == -1) {
            return;
        }
        if (!GameCanvas.bonusMode && !GameCanvas.altMode) return;
        // Without bonusMode only tracks 0..12 can play. n == -1 means no sound.
        if (!GameCanvas.bonusMode && n > 12) {
            return;
        }
        // a higher-priority or identical track is already playing
        if (GameCanvas.isMusicPlaying() && (codeTable[activeSlot] < codeTable[n] || n == activeSlot)) return;
        if (!flags[n]) {
            GameCanvas.loadResource(n);
        }
        try {
            Dialog.play(0, n, bl ? 0 : 1, soundId, codeTable[n]);
            // activeSlot changes only after play succeeds.
            activeSlot = n;
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    private static void pauseBriefly() {
        try {
            // Channel 0 stops 100 ms after the call.
            Thread.sleep(100L);
            Dialog.stop(0);
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    private static void loadChunks() {
        try {
            String string = "/0";
            if (resourceChunks == null) {
                InputStream inputStream = resourceStream;
                resourceStream = GameCanvas.openStream(string);
                int n;
                // The "/0" layout is a count byte, then for each chunk a length byte and its
                // bytes, so there are at most 255 chunks of at most 255 bytes each.
                resourceChunks = new byte[n = GameCanvas.readUnsignedByte()][];
                for (int i = 0; i < n; ++i) {
                    int n2 = GameCanvas.readUnsignedByte();
                    resourceChunks[i] = new byte[n2];
                    GameCanvas.readFully(resourceChunks[i], 0, n2);
                }
                try {
                    resourceStream.close();
                }
                catch (Exception exception) {}
                // The previous stream is restored because the read helpers use resourceStream.
                resourceStream = inputStream;
            }
            Dialog.init(32);
            Dialog.setVolume(soundId);
            for (int i = 0; i < 32; ++i) {
                if (!flags[i]) continue;
                GameCanvas.loadResource(i);
            }
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    public static boolean setOptions(int n, int n2, int n3, int n4) {
        int n5;
        String string;
        optionScroll = 0;
        // An index of -1 means no text: nothing but optionScroll changes, and false is returned.
        if (n3 == -1) {
            return false;
        }
        levelStep = n;
        // Modes 0, 4, 5 and 7 use one label. A leading digit and the character after it are
        // stripped.
        if (n == 0 || n == 4 || n == 5 || n == 7) {
            string = GameCanvas.getString(n2, n3);
            if (string.charAt(0) >= '0' && string.charAt(0) <= '9') {
                string = string.substring(2, string.length());
            }
            optionLabels[0] = string;
        } else {
            // The range n3..n4 is inclusive and holds at least one entry. optionLabels and
            // levelTypes must fit levelMax entries.
            if (n4 < n3) {
                n4 = n3;
            }
            levelMax = n4 - n3 + 1;
            for (n5 = 0; n5 < levelMax; ++n5) {
                // a leading digit gives the entry type
                string = GameCanvas.getString(n2, n3 + n5);
                if (string.charAt(0) >= '0' && string.charAt(0) <= '9') {
                    levelTypes[n5] = string.charAt(0) - 48;
                    optionLabels[n5] = string.substring(2, string.length());
                    continue;
                }
                // Entries without a digit prefix get type 4.
                levelTypes[n5] = 4;
                optionLabels[n5] = string.substring(0, string.length());
            }
            levelPos = 0;
        }
        return true;
    }

    private static void createMenuItem() {
        menuItem = new Sprite2();
        menuItem.sprite = sprites[17];
        menuItem.x = 20;
    }

    private static void drawSeparator(int n, int n2, int n3, int n4) {
        screenGraphics.setColor(0);
        GameCanvas.fillMirroredRect(screenGraphics, 0, n2, 320, n4);
        screenGraphics.setColor(5100522);
        // Two-pixel borders, outer colour then inner, frame the band of height n4 at y n2.
        GameCanvas.drawMirroredLine(screenGraphics, 0, n2 - 2, 320, n2 - 2);
        GameCanvas.drawMirroredLine(screenGraphics, 0, n2 + n4 + 1, 320, n2 + n4 + 1);
        screenGraphics.setColor(3306690);
        GameCanvas.drawMirroredLine(screenGraphics, 0, n2 - 1, 320, n2 - 1);
        GameCanvas.drawMirroredLine(screenGraphics, 0, n2 + n4, 320, n2 + n4);
    }

    private static void updatePointerState() {
        // The drawn touch position lags by one update. After a release it stays set for one
        // update, then becomes (-1, -1).
        prevPointerX = pendingX;
        prevPointerY = pendingY;
        if (pointerUpPending) {
            pendingX = -1;
            pendingY = -1;
            pointerUpPending = false;
        }
        // newPointerX/Y are set only in pointerReleased and reset to -1 here. So isPointerInside
        // sees a release position for one update only: it reacts to taps, not holds.
        pointerX = newPointerX;
        pointerY = newPointerY;
        newPointerX = -1;
        newPointerY = -1;
        if (pointerX != -1 || prevPointerX != -1) {
            needsRedraw2 = true;
        }
    }

    protected final void pointerPressed(int n, int n2) {
        int n3;
        if (GameCanvas.screenId == 21) {
            onMenuPointer = true;
        } else {
            onMenuPointer = false;
        }
        pointerDown = true;
        // the screen is rotated: swap the axes
        if ((n3 = GameCanvas.getTouchButton(n2, displayWidth - n)) != -1) {
            // A pad or button index k becomes key mask 2 << k, so pad cells 0, 1, 3, 5, 7 and 8
            // give 2, 4, 16, 64, 256 and 512, and index 4 gives 32.
            GameCanvas.handleTouchAction(2 << n3);
        }
        pendingX = n2;
        pendingY = displayWidth - n;
        KeyState.onPointerPressed(pendingX, pendingY);
    }

    protected final void pointerReleased(int n, int n2) {
        pointerDown = false;
        pendingX = n2;
        pendingY = displayWidth - n;
        newPointerX = n2;
        newPointerY = displayWidth - n;
        pointerUpPending = true;
        if (keysDown != 0) {
            // Keys held by touch move into keysLatched when the finger lifts.
            keysLatched = keysDown;
            keysDown = 0;
        }
        KeyState.onPointerReleased(pendingX, pendingY);
    }

    protected final void pointerDragged(int n, int n2) {
        int n3;
        if ((n3 = GameCanvas.getTouchButton(n2, displayWidth - n)) != -1) {
            // Dragging fires a button only when its mask is not already held, so sliding within a
            // button does not repeat it.
            if (!GameCanvas.isHeld(2 << n3)) {
                GameCanvas.handleTouchAction(2 << n3);
            }
        }
        pendingX = n2;
        pendingY = displayWidth - n;
        KeyState.onPointerDragged(pendingX, pendingY);
    }

    static boolean isPointerInside(int n, int n2, int n3, int n4) {
        return GameCanvas.isPointInRect(pointerX, pointerY, n, n2, n3, n4);
    }

    private static boolean isPointerOnScroll() {
        // On screen 21 a touch counts only if it began on that screen.
        if (!onMenuPointer && screenId == 21) {
            return false;
        }
        if (pointerX == -1 && pointerY == -1) {
            return false;
        }
        if (pointerX > 270 && pointerY < 40 && screenId == 21) {
            return false;
        }
        // The pointer counts if it is anywhere from y 0 to bottomBarY - 21, or in the 21-pixel bar
        // above bottomBarY between leftEdge and displayWidth - rightMargin.
        if (pointerX >= leftEdge && pointerX <= displayWidth - rightMargin && pointerY > bottomBarY - 21 && pointerY < bottomBarY || pointerY >= 0 && pointerY <= bottomBarY - 21) return true;
        return false;
    }

    private static boolean isPrevPointerInside(int n, int n2, int n3, int n4) {
        return GameCanvas.isPointInRect(prevPointerX, prevPointerY, n, n2, n3, n4);
    }

    private static boolean isPointInRect(int n, int n2, int n3, int n4, int n5, int n6) {
        if (n == -1 && n2 == -1) {
            return false;
        }
        // Edges are inclusive, so a width of 40 covers 41 pixels. (-1, -1) means no pointer.
        if (n >= n3 && n <= n3 + n5 && n2 >= n4 && n2 <= n4 + n6) {
            return true;
        }
        return false;
    }

    /**
     * The area is a circle of diameter n5 whose bounding box starts at (n3, n4). For example,
     * (210, 185, 60) has centre (240, 215) and radius 30, measured with approxDistance.
     */
    private static boolean isPointNear(int n, int n2, int n3, int n4, int n5) {
        int n6 = n5 >> 1;
        int n7 = n3 + n6;
        int n8 = n4 + n6;
        int n9 = n6;
        int n10 = n8;
        int n11 = n7;
        int n12 = n2;
        if (n == -1 && n12 == -1) {
            return false;
        }
        if (GameCanvas.approxDistance(Math.abs(n - n11), Math.abs(n12 - n10)) <= n9) return true;
        return false;
    }

    private static void handleTouchAction(int n) {
        // A touch replaces the key state instead of adding to it.
        GameCanvas.clearKeys();
        keyBits |= n;
        // Here each corner cell becomes the masks of its two neighbouring edge cells. For example,
        // cell 0 (mask 2) becomes 4 | 16, the masks of cells 1 and 3.
        if (screenId == 8 && layoutTypes[stage] == 3) {
            // this layout combines two direction bits per button
            switch (n) {
                case 2: {
                    keyBits = 16 | 4;
                    break;
                }
                case 8: {
                    keyBits = 64 | 4;
                    break;
                }
                case 128: {
                    keyBits = 256 | 16;
                    break;
                }
                case 512: {
                    keyBits = 256 | 64;
                }
            }
        }
        keysPressed |= keyBits;
        keysDown |= keyBits;
        if ((keysDown & 16388) != 0 && (Sprite2.gameState == 20 || Sprite2.gameState == 7 || Sprite2.currentTarget != null)) {
            confirmReady = true;
        } else {
            confirmReady = false;
        }
        if ((keysDown & 16388) != 0) {
            cancelReady = true;
        } else {
            cancelReady = false;
        }
        if ((keysDown & 8256) != 0 || keysDown == 8 || keysDown == 512) {
            fireEnabled = true;
        }
        if ((keysDown & 4112) != 0 || keysDown == 2 || keysDown == 128) {
            fireEnabled = false;
        }
    }

    private static int getTouchButton(int n, int n2) {
        if (screenId != 21 && screenId != 8) {
            return -1;
        }
        // Only y below 240 counts. The rectangle x 279..319, y 39..63 is a dead zone.
        if (n != -1 && n2 != -1 && n2 < 240) {
            if (n > 278 && n < 320 && n2 > 38 && n2 < 64) {
                return -1;
            }
            if (layoutTypes[stage] == 3) {
                if (GameCanvas.isPointNear(n, n2, 210, 150, 60)) {
                    return 4;
                }
                // These two regions are drawn as buttons in layout 3 but never give a touch
                // button.
                if (GameCanvas.isPointNear(n, n2, 180, 70, 79) || GameCanvas.isPointNear(n, n2, 249, 70, 79)) {
                    return -1;
                }
            } else {
                if (GameCanvas.isPointNear(n, n2, 210, 185, 60)) {
                    return 4;
                }
                if (GameCanvas.isPointNear(n, n2, 260, 125, 60)) {
                    // In these actions, or while actions are locked, the button acts as index 1
                    // (mask 4). Otherwise it gives index 2 only when the host is unflipped and
                    // firing is enabled, and index 0 in every other case.
                    if (displayHost.action == 37 || displayHost.action == 38 || displayHost.action == 31 || displayHost.action == 71 || displayHost.action == 72 || Sprite2.actionLocked) {
                        return 1;
                    }
                    if (!displayHost.flipped) {
                        if (fireEnabled) return 2;
                    }
                    return 0;
                }
            }
            // Pad circle: centre (63, 183), radius 78. The centre cell 4 gives no button.
            if (GameCanvas.isPointNear(n, n2, -15, 105, 156)) {
                int n3;
                if ((n3 = GameCanvas.getGridCell(n, n2, 42, 84, 162, 204)) == 4) {
                    return -1;
                }
                return n3;
            }
            return -1;
        }
        return -1;
    }

    // cell of the 3x3 direction pad under the point
    private static int getGridCell(int n, int n2, int n3, int n4, int n5, int n6) {
        if (n == -1 && n2 == -1) {
            return -1;
        }
        if (n2 < 38) {
            return -1;
        }
        // Rows split at y 162 and 204, columns at x 42 and 84. For example, (60, 180) is row 1,
        // column 1, which is cell 4, the centre.
        int n7 = n2 < 162 ? 0 : (n2 > 204 ? 2 : 1);
        int n8 = n < 42 ? 0 : (n > 84 ? 2 : 1);
        return n7 * 3 + n8;
    }

    private static void drawButtons() {
        int n2 = -1;
        if (screenId != 21 && GameCanvas.isPointNear(prevPointerX, prevPointerY, -15, 105, 156)) {
            n2 = GameCanvas.getGridCell(prevPointerX, prevPointerY, 42, 84, 162, 204);
        }
        int n3 = 0;
        if (n2 != -1 && n2 != 4) {
            // Pad frame 0 is the idle pad. Cells 0..3 use frames 1..4 and cells 5..8 use frames
            // 5..8, skipping the centre. For example, cell 5 uses frame 5.
            n3 = n2 + 1;
            if (n2 > 4) {
                --n3;
            }
        }
        sprites[29].paintFrame(screenGraphics, n3, 15, 135, 0, 0, 0);
        if (layoutTypes[stage] == 3) {
            n3 = 13;
            if (GameCanvas.isPrevPointerInside(210, 150, 60, 60)) {
                n3 = 14;
            }
            sprites[29].paintFrame(screenGraphics, n3, 210, 150, 0, 0, 0);
            n3 = 15;
            if (GameCanvas.isPrevPointerInside(180, 70, 69, 79)) {
                n3 = 16;
            }
            if (GameCanvas.isPrevPointerInside(249, 70, 69, 79)) {
                n3 = 17;
            }
            sprites[29].paintFrame(screenGraphics, n3, 180, 70, 0, 0, 0);
            return;
        }
        n3 = 9;
        // Screen 21 never shows the pressed frame of these buttons.
        if (screenId != 21 && GameCanvas.isPrevPointerInside(210, 185, 60, 60)) {
            n3 = 10;
        }
        sprites[29].paintFrame(screenGraphics, n3, 210, 185, 0, 0, 0);
        n3 = 11;
        if (screenId != 21 && GameCanvas.isPrevPointerInside(260, 125, 60, 60)) {
            n3 = 12;
        }
        sprites[29].paintFrame(screenGraphics, n3, 260, 125, 0, 0, 0);
    }

    public static void updateFocusBounds() {
        if (focusBounds == null) {
            focusBounds = new int[4];
        }
        // The box is [left, top, right, bottom], 60 by 60, with the host's point at its bottom. It
        // extends left of x when the host is flipped.
        int n = displayHost.x;
        if (displayHost.flipped) {
            n = displayHost.x - 60;
        }
        focusBounds[0] = n;
        focusBounds[1] = displayHost.y - 60;
        focusBounds[2] = n + 60;
        focusBounds[3] = displayHost.y;
    }

    public static void setFocus(Sprite2 sprite2, int n, int[] nArray) {
        // The same unit is ignored, and null changes nothing.
        if (GameCanvas.focusedUnit != null && sprite2 != null && focusedUnit.id == sprite2.id) {
            return;
        }
        if (sprite2 != null) {
            // A new unit is accepted only while focusTimer is positive. clearFocus sets it to 6
            // and each accepted focus sets it to 0, so one clear allows one focus.
            if (focusTimer <= 0) return;
            focusTimer = 0;
            focusedUnit = sprite2;
        }
    }

    public static void clearFocus() {
        focusTimer = 6;
        focusedUnit = null;
    }

    public final void sizeChanged(int n, int n2) {
    }
}
