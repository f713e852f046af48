/*
 * Starts the game and checks that the MIDlet shows GameCanvas, reports version 1.0.0 from its
 * properties, and that the loop leaves screen 0 within ten seconds.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Test
    public void theMidletShowsItsCanvasAndPaintsFrames() {
        assertSame(GameCanvas.instance, Display.getDisplay(GloftACRE.instance).getCurrent());
        assertEquals("1.0.0", GloftACRE.instance.getAppProperty("MIDlet-Version"));
        Harness.frames(3);
        assertTrue("the loop moved on from screen 0",
                Harness.waitFor(() -> GameCanvas.screenId != 0, 10000));
    }
}
