import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas on the first start and runs its game loop on a thread of
 * its own. GameCanvas reaches the MIDlet and its Display through these statics.
 */
public class GloftACRE extends MIDlet {
    static GloftACRE instance;
    static Display display;

    public GloftACRE() {
        // Set at construction, before startApp runs.
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after every pause; only the first start makes the canvas and its
        // thread.
        if (display == null) {
            display = Display.getDisplay(this);
            new Thread(new GameCanvas(this, display)).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
