/*
 * Opens About from the menu and checks that its text rises exactly as far as it scrolls. Between
 * two looks, the text's first row plus the pixels scrolled stays the same, starting near y 194.
 */
import static org.junit.Assert.*;

import java.lang.reflect.*;
import javax.microedition.lcdui.*;
import org.junit.Test;

/** About's text rises through its window (y 40..194); F2 leaves. */
public class ScrollTextTest {
    static int s, top; // pixels scrolled; first non-black row of the window

    static Object get(String n) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(n);
        f.setAccessible(true);
        return f.get(null);
    }

    static void look(int f) {
        // On the display thread, redraws the text at the current scrollTextY into a new image. It
        // then scans window rows from y 40 for the first with a non-black pixel; logical row top
        // is canvas column 239 - top, and s is 169 - scrollTextY.
        Display.getDisplay(GloftACRE.instance).callSerially(() -> { try {
            Image img = Image.createImage(240, 320); // white: shows gaps
            Method m = GameCanvas.class.getDeclaredMethod("drawScrollingText", Graphics.class,
                    String.class, int.class, int.class, int.class);
            m.setAccessible(true);
            int n = (Integer) get("scrollTextY");
            m.invoke(null, img.getGraphics(), get("scrollingText"), n, 40, 154);
            TextRenderer.rangeStart = TextRenderer.rangeEnd = -1;
            int[] col = new int[320];
            scan: for (top = 40, s = 169 - n; top < 194; top++) {
                img.getRGB(col, 0, 1, 239 - top, 0, 1, 320);
                for (int c : col) if ((c & 0xFFFFFF) != 0) break scan;
            }
        } catch (Exception e) { } });
        Harness.frames(3);
        // If the scroll is not within f to f + 30 pixels, waits three more frames and looks again.
        if (s < f || s > f + 30) look(f);
    }

    @Test
    public void aboutScrollsUpAndBackLeaves() throws Exception {
        Harness.start();
        assertTrue(Harness.waitFor(() -> GameCanvas.screenId == 23, 30000));
        Harness.tap(-6);
        assertTrue(Harness.waitFor(() -> GameCanvas.screenId == 18, 30000));
        // FIRE goes at i 0 and 8, with seven downs between them to reach the item.
        for (int i = 0; i < 9; i++) Harness.tap(i % 8 == 0 ? -5 : -2); // About is the 8th item
        assertEquals(6, GameCanvas.screenId);
        look(30);
        int a = s + top;
        look(100);
        // line 1 enters at y 194
        assertEquals(194, a, 8);
        assertEquals(a, s + top);
        Harness.tap(-7);
        assertEquals(2, GameCanvas.screenId);
    }
}
