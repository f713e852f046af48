/*
 * Tests Sprite and TextRenderer without the game loop. Records are built in memory in the Sprite
 * binary layout, loaded, measured and painted into 240 x 320 images whose pixels are checked.
 * Drawing is turned a quarter clockwise, so a logical rectangle (x, y, w, h) lands at canvas (240
 * - y - h, x, h, w). Text metrics are compared with the device's small system font.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class SpriteTest {

    /** Image and Font need an emulator device; a bare J2SE one does unless the game already runs. */
    @BeforeClass
    public static void device() throws Exception {
        // A device already set, by the running game or an earlier test, is kept.
        if (DeviceFactory.getDevice() != null) return;
        EmulatorContext c = new EmulatorContext() {
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources resolve against the test classpath.
            public java.io.InputStream getResourceAsStream(String name) { return SpriteTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(c, SpriteTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /**
     * Writes v as two little-endian bytes; write keeps only the low 8 bits, so -5 goes out as 0xFB
     * 0xFF.
     */
    private static void u16(ByteArrayOutputStream o, int v) { o.write(v); o.write(v >> 8); }

    /** A record in the Sprite format: palettes, modules {w, h}, frames of {module, dx, dy, flags}, anims of {frame, ticks}. */
    static byte[] record(int[] palettes, int[][] modules, int[][][] frames, int[][][] anims) {
        // The counts of palettes, frame parts and animation steps are single bytes, and every
        // other value is 16 bits. Each palette colour is written as its low 16 bits, then its high
        // 16 bits.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(palettes.length);
        for (int p : palettes) { u16(o, p); u16(o, p >> 16); }
        u16(o, modules.length);
        for (int[] m : modules) { u16(o, m[0]); u16(o, m[1]); }
        u16(o, frames.length);
        for (int[][] f : frames) {
            o.write(f.length);
            for (int[] part : f) { u16(o, part[0]); u16(o, part[1]); u16(o, part[2]); o.write(part[3]); }
        }
        u16(o, anims.length);
        for (int[][] a : anims) {
            o.write(a.length);
            for (int[] step : a) { u16(o, step[0]); o.write(step[1]); }
        }
        return o.toByteArray();
    }

    private static Sprite sheet() {
        Sprite s = new Sprite();
        // Palette 0 is red and palette 1 is green; module 0 is 10 x 4 and module 1 is 6 x 8. Frame
        // 0 puts module 0 at (-5, -2) and module 1 at (5, 0), and frame 1 puts module 1 at the
        // origin. Animation 0 shows frame 1, then frame 0, three ticks each.
        s.load(record(new int[] {0xFF0000, 0x00FF00}, new int[][] {{10, 4}, {6, 8}},
                new int[][][] {{{0, -5, -2, 0}, {1, 5, 0, 0}}, {{1, 0, 0, 0}}},
                new int[][][] {{{1, 3}, {0, 3}}}), 0);
        return s;
    }

    private static Sprite font() {
        int[] palettes = new int[9];
        // Palette i holds 0x102030 times i, so palette 0 is black and palette 1 is 0x102030.
        for (int i = 0; i < 9; i++) palettes[i] = 0x102030 * i;
        Sprite s = new Sprite();
        s.load(record(palettes, new int[][] {{6, 10}}, new int[][][] {{{0, 0, 0, 0}}}, new int[0][][]), 0);
        return s;
    }

    @Test
    public void sheetMeasuresFramesAndAnimations() {
        Sprite s = sheet();
        assertEquals(2, s.paletteCount);
        assertEquals(16, s.getFrameWidth(0));   // parts span x -5 .. 11
        assertEquals(10, s.getFrameHeight(0));  // and y -2 .. 8
        assertEquals(2, s.getFrameCount(0));
        // The second step of animation 0 shows frame 0.
        assertEquals(0, s.getAnimFrame(0, 1));
        // placeholder packs may lack what the code asks for
        assertEquals(0, s.getFrameWidth(40));
        assertEquals(-1, s.getAnimFrame(7, 0));
        assertEquals(1, s.getFrameCount(7));
    }

    private static int[] pixels(Image img) {
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }

    @Test
    public void moduleFillsItsRotatedRectangleInThePaletteColour() {
        Sprite s = sheet();
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        s.setPalette(1);
        s.paintModule(g, 0, 30, 50, 0);          // logical (30, 50, 10, 4)
        s.paintFrame(g, 9, 30, 50, 0, 0, 0);     // missing frame: nothing
        int[] px = pixels(img);
        for (int y = 0; y < 320; y++)
            for (int x = 0; x < 240; x++) {
                // Module 0 at logical (30, 50, 10, 4) covers canvas x 186 to 189 and y 30 to 39;
                // every other pixel keeps a new image's white.
                boolean inside = x >= 240 - 50 - 4 && x < 240 - 50 && y >= 30 && y < 40;
                assertEquals("(" + x + "," + y + ")", inside ? 0x00FF00 : 0xFFFFFF, px[y * 240 + x] & 0xFFFFFF);
            }
    }

    @Test
    public void flippedFrameMirrorsAboutItsOrigin() {
        Sprite s = sheet();
        Image img = Image.createImage(240, 320);
        s.paintFrame(img.getGraphics(), 1, 100, 100, 1, 0, 0);   // module 1 lands at logical x 94 .. 100
        int[] px = pixels(img);
        // Flipped, module 1's 8 rows still span logical y 100 to 107, which is canvas x 132 to
        // 139. So column 135 is red, palette 0, for logical x 94 to 99 and white at 100.
        assertEquals(0xFF0000, px[94 * 240 + 135] & 0xFFFFFF);
        assertEquals(0xFF0000, px[99 * 240 + 135] & 0xFFFFFF);
        assertEquals(0xFFFFFF, px[100 * 240 + 135] & 0xFFFFFF);
    }

    @Test
    public void fontClampsPaletteAndMeasuresText() {
        Sprite f = font();
        f.setPalette(20);
        // Palette 20 is clamped to the last of the nine, 8.
        assertEquals(8, f.getPalette());
        Font dev = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        f.computeSize("ab\ncdef", null);
        // The widest line, "cdef", sets lastWidth.
        assertEquals(dev.stringWidth("cdef"), TextRenderer.lastWidth);
        f.computeSize("x\\3yz", null);           // a backslash-digit marker takes no room
        assertEquals(dev.stringWidth("xyz"), TextRenderer.lastWidth, 1);
        // Two lines take two font heights plus 2 pixels.
        assertEquals(2 * dev.getHeight() + 2, f.getTextHeight("a\nb"));
        assertEquals(dev.charWidth('W'), f.charWidth('W'));
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlines() {
        Sprite f = font();
        String s = "aaa bbb ccc\nd";
        // Wide enough for "aaa bbb" with one pixel spare, but not for the space and "ccc" after
        // it.
        int w = f.charWidth('a') * 7 + f.charWidth(' ') + 1;
        short[] lines = f.wrapText(s, w, false);
        // lines[0] is the line count, followed by each line's start and end index into s.
        assertEquals(3, lines[0]);                // "aaa bbb" / "ccc" / "d"
        assertEquals("aaa bbb", s.substring(lines[1], lines[2]));
        assertEquals("ccc", s.substring(lines[3], lines[4]));
        assertEquals("d", s.substring(lines[5], lines[6]));
    }

    @Test
    public void textIsDrawnTurnedClockwiseInThePaletteColour() {
        Sprite f = font();
        f.setPalette(1);
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        String s = "HHHHHHHH";
        f.drawString(g, s, 40, 20, Graphics.LEFT | Graphics.TOP);
        Font dev = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int w = dev.stringWidth(s), h = dev.getHeight();
        int[] px = pixels(img);
        int minX = 240, maxX = -1, minY = 320, maxY = -1, full = 0;
        for (int y = 0; y < 320; y++)
            for (int x = 0; x < 240; x++)
                if ((px[y * 240 + x] & 0xFFFFFF) != 0) {
                    if ((px[y * 240 + x] & 0xFFFFFF) == 0x102030) full++;
                    minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                }
        // logical box (40, 20, w, h) lands at canvas (240 - 20 - h, 40, h, w): tall and narrow
        assertTrue(minX >= 240 - 20 - h && maxX < 240 - 20);
        assertTrue(minY >= 40 && maxY < 40 + w);
        // Eight characters turned clockwise make a box far taller than it is wide.
        assertTrue(maxY - minY > 3 * (maxX - minX));
        assertTrue(full > 8);   // solid ink is palette 1's colour
    }

    @Test
    public void transformRgbTurnsAQuarterClockwise() {
        int[] out = TextRenderer.transformRgb(new int[] {1, 2, 3, 4, 5, 6}, 2, 3, 5, null);  // 3x2 source
        // Source rows {1, 2, 3} and {4, 5, 6} turn so that each output row reads a source column
        // from bottom to top: 4 1, 5 2, 6 3.
        assertArrayEquals(new int[] {4, 1, 5, 2, 6, 3}, out);
    }
}
