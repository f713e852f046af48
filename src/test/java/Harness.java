import java.io.File;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;

/**
 * Starts the MIDlet once per JVM under MicroEmulator's Headless host: no window, a 240x320
 * resizable device, the system class loader (so tests see GameCanvas's statics) and the app
 * properties of target/GloftACRE.jad (the build writes it). Input goes through the emulator's event queue,
 * the same thread that paints, so the canvas's keyPressed/pointerPressed run between two paints.
 */
final class Harness {
    /** Paints the emulator has made since the listener was added. */
    static volatile int frames;
    private static boolean started;

    static synchronized void start() throws Exception {
        // Several test classes may call start; the synchronized flag boots one MIDlet per JVM.
        if (started) return;
        started = true;
        String jad = new File("target/GloftACRE.jad").getAbsolutePath();
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                "GloftACRE", "--propertiesjad", jad});
        // The listener runs on the emulator's thread, so frames is volatile for the test thread
        // that reads it.
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(i -> frames++);
        if (!waitFor(() -> GameCanvas.instance != null
                && Display.getDisplay(GloftACRE.instance).getCurrent() == GameCanvas.instance, 10000))
            throw new AssertionError("GameCanvas did not become the current Displayable");
    }

    static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is tested before the clock, so a condition that already holds returns true
        // even with ms 0. An interrupt counts as a timeout.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(2); } catch (InterruptedException e) { return false; }
        }
        return true;
    }

    /** Waits for n more paints; fails after 10 s. */
    static void frames(int n) {
        // Counts paints from now, not game updates.
        int until = frames + n;
        if (!waitFor(() -> frames >= until, 10000)) throw new AssertionError("no paint: frames=" + frames);
    }

    private static DisplayAccess ui() {
        return MIDletBridge.getMIDletAccess(GloftACRE.instance).getDisplayAccess();
    }

    static void press(int key) { ui().keyPressed(key); }
    static void release(int key) { ui().keyReleased(key); }
    static void pointerPress(int x, int y) { ui().pointerPressed(x, y); }
    static void pointerRelease(int x, int y) { ui().pointerReleased(x, y); }

    /** Holds the key for two frames, then lets two frames pass after the release. */
    static void tap(int key) { press(key); frames(2); release(key); frames(2); }

    /** A touch at canvas (x, y) held for two frames. */
    static void touch(int x, int y) { pointerPress(x, y); frames(2); pointerRelease(x, y); frames(2); }
}
