import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet (modules placed into frames, frames played as animations) and, for the font
 * record, the game's text.
 *
 * Record format (load(data, offset) reads from offset; numbers little-endian):
 * <pre>
 * u8  paletteCount
 * u32 paletteColour[paletteCount]     0xRRGGBB; palette p draws modules and text in this colour
 * u16 moduleCount;  per module: u16 width, u16 height
 * u16 frameCount;   per frame:  u8 partCount; per part: u16 module, s16 dx, s16 dy, u8 flags
 *                                (bit0 flip x, bit1 flip y)
 * u16 animCount;    per anim:   u8 stepCount; per step: u16 frame, u8 duration (ticks)
 * </pre>
 * The art is missing: a module draws as a filled rectangle of its size in the current palette's
 * colour, and the font's glyphs draw with the device font in that colour. Indices outside the
 * record draw nothing and measure 0.
 *
 * Coordinates are the logical 320x240 landscape. The Graphics is the portrait canvas (or a
 * portrait image), so a logical rect (x, y, w, h) lands at (screenWidth - y - h, x, h, w) and text
 * is turned a quarter clockwise, reading the right way up for a player holding the phone sideways.
 * Frame flags (bit0 flip x, bit1 flip y) mirror a frame about its origin.
 */
public class Sprite {

    /**
     * May be 0; colour then draws white.
     */
    public int paletteCount;
    /** Set to 1 by the font loader; the placeholder palettes need no other format. */
    public int paletteFormat;

    private int[] paletteColours;
    private int palette;
    private short[] moduleWidths;
    private short[] moduleHeights;
    /** Per frame: module, dx, dy, flags for each part. */
    private short[][] frameParts;
    /** Per animation: the frame of each step (the step durations are not kept; no caller times by them). */
    private short[][] animFrames;
    /** Glyph map of the font (char code to module); the device font draws the glyphs instead. */
    private short[] moduleData;

    /** Logical width drawSubstring wraps its lines at. */
    private static final int WRAP_WIDTH = 310;
    /** Pixels between two lines of text. */
    private static final int LINE_GAP = 2;
    private static Font deviceFont;
    /** Rendered text runs (tinted ARGB images), keyed by colour and text. */
    private static Hashtable textImages = new Hashtable();

    private int animation = -1;

    public void load(byte[] data, int offset) {
        int p = offset;
        paletteCount = data[p++] & 0xFF;
        paletteColours = new int[paletteCount];
        for (int i = 0; i < paletteCount; i++, p += 4) {
            // Little-endian: the bytes 33 22 11 00 give 0x112233. The top byte is dropped later,
            // because setColor and drawRun use only the low 24 bits.
            paletteColours[i] = (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8 | (data[p + 2] & 0xFF) << 16 | (data[p + 3] & 0xFF) << 24;
        }
        int n = readU16(data, p);
        p += 2;
        moduleWidths = new short[n];
        moduleHeights = new short[n];
        for (int i = 0; i < n; i++, p += 4) {
            moduleWidths[i] = (short) readU16(data, p);
            moduleHeights[i] = (short) readU16(data, p + 2);
        }
        n = readU16(data, p);
        p += 2;
        frameParts = new short[n][];
        for (int i = 0; i < n; i++) {
            int parts = data[p++] & 0xFF;
            short[] f = frameParts[i] = new short[parts * 4];
            // Seven bytes per part. The (short) casts make dx and dy signed, so 0xFFFE reads as
            // -2.
            for (int k = 0; k < f.length; k += 4, p += 7) {
                f[k] = (short) readU16(data, p);
                f[k + 1] = (short) readU16(data, p + 2);
                f[k + 2] = (short) readU16(data, p + 4);
                f[k + 3] = (short) (data[p + 6] & 0xFF);
            }
        }
        n = readU16(data, p);
        p += 2;
        animFrames = new short[n][];
        for (int i = 0; i < n; i++) {
            int steps = data[p++] & 0xFF;
            short[] a = animFrames[i] = new short[steps];
            // Three bytes per step; the duration byte is skipped.
            for (int k = 0; k < steps; k++, p += 3) {
                a[k] = (short) readU16(data, p);
            }
        }
        // Each load starts again from palette 0.
        palette = 0;
    }

    private static int readU16(byte[] data, int p) {
        return (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8;
    }

    public void setModuleData(short[] data) {
        moduleData = data;
    }

    /** Chooses the palette for modules and text, clamped to the record's palettes. */
    public void setPalette(int p) {
        // With no palettes this gives -1, which the next line raises to 0.
        palette = p >= paletteCount ? paletteCount - 1 : p;
        if (palette < 0) {
            palette = 0;
        }
    }

    public int getPalette() {
        return palette;
    }

    private int colour(int p) {
        // p is clamped as well, because text markers pass any digit 0 to 9.
        return paletteCount == 0 ? 0xFFFFFF : paletteColours[p < 0 ? 0 : p >= paletteCount ? paletteCount - 1 : p];
    }

    // ---- caching: placeholder art has nothing to prebuild ----

    public void buildFrames(int p, int firstModule, int lastModule, int flags) {
    }

    public void buildImages(int[] rgb, int firstModule, int lastModule) {
    }

    public void buildImages(int p) {
    }

    /** The record is parsed into arrays on load, so no raw data is kept. */
    public void freeRawData(boolean all) {
    }

    public void setCacheMode(int mode) {
    }

    public void setPrerendered(boolean prerendered) {
    }

    public static void configure(int mode, int size) {
    }

    public static void allocateCache(int slot, int size) {
    }

    public static void freeCache(int slot) {
    }

    // ---- frames, modules and animations ----

    /** The animation the sheet itself is set to; the help screen resets it with -1. */
    public void setAnimation(int anim) {
        animation = anim;
    }

    /** Number of steps of an animation, at least 1 (callers take frameCounter % it). */
    public int getFrameCount(int anim) {
        // Returning 1 for an empty or unknown animation keeps frameCounter % it from dividing by
        // zero.
        return anim < 0 || anim >= animFrames.length || animFrames[anim].length == 0 ? 1 : animFrames[anim].length;
    }

    /** The frame shown by a step of an animation, or -1 (draws nothing). */
    public int getAnimFrame(int anim, int step) {
        if (anim < 0 || anim >= animFrames.length || step < 0 || step >= animFrames[anim].length) {
            return -1;
        }
        return animFrames[anim][step];
    }

    public int getFrameWidth(int frame) {
        int[] b = bounds(frame, 0);
        // Measured without flips; a flip mirrors the frame but keeps its size.
        return b == null ? 0 : b[2] - b[0];
    }

    public int getFrameHeight(int frame) {
        int[] b = bounds(frame, 0);
        return b == null ? 0 : b[3] - b[1];
    }

    /** {left, top, right, bottom} of a frame's parts about its origin, or null if it has none. */
    private int[] bounds(int frame, int flags) {
        if (frame < 0 || frame >= frameParts.length) {
            return null;
        }
        int[] b = null;
        short[] f = frameParts[frame];
        for (int k = 0; k < f.length; k += 4) {
            int m = f[k];
            // A part naming an unknown module is skipped for bounds and drawing alike.
            if (m < 0 || m >= moduleWidths.length) {
                continue;
            }
            int w = moduleWidths[m], h = moduleHeights[m];
            int x = partOffset(f[k + 1], w, flags & 1);
            int y = partOffset(f[k + 2], h, flags & 2);
            if (b == null) {
                b = new int[] {x, y, x + w, y + h};
            } else {
                b[0] = Math.min(b[0], x);
                b[1] = Math.min(b[1], y);
                b[2] = Math.max(b[2], x + w);
                b[3] = Math.max(b[3], y + h);
            }
        }
        return b;
    }

    /** A part's offset from the frame's origin along one axis, mirrored when that axis is flipped. */
    private static int partOffset(int offset, int size, int flip) {
        // For example, a part at offset 3 with size 10 flipped gives -13, covering -13 to -3, the
        // mirror of 3 to 13.
        return flip != 0 ? -offset - size : offset;
    }

    /** Draws a frame with its origin at (x + hx, y + hy); flags bit0 flips x, bit1 flips y. */
    public void paintFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        if (frame < 0 || frame >= frameParts.length) {
            return;
        }
        x += hx;
        y += hy;
        // The caller's colour is put back after drawing.
        int c = g.getColor();
        g.setColor(colour(palette));
        short[] f = frameParts[frame];
        for (int k = 0; k < f.length; k += 4) {
            int m = f[k];
            if (m < 0 || m >= moduleWidths.length) {
                continue;
            }
            int w = moduleWidths[m], h = moduleHeights[m];
            fillLogical(g, x + partOffset(f[k + 1], w, flags & 1), y + partOffset(f[k + 2], h, flags & 2), w, h);
        }
        g.setColor(c);
    }

    /**
     * Draws a frame placed by the MIDP anchor of its bounds (3 centres it on (x, y), 4 puts its
     * left edge there, a missing vertical part means top); anchor 0 places its origin like
     * paintFrame.
     */
    public void drawFrameAligned(Graphics g, int frame, int x, int y, int flags, int hx, int hy, int anchor) {
        int[] b = bounds(frame, flags);
        if (b != null && anchor != 0) {
            // For example, anchor 3 at x 100 with bounds -5 to 15 gives x = 100 - 10 + 5 = 95, so
            // the frame spans 90 to 110.
            x = alignX(x, b[2] - b[0], anchor) - b[0];
            y = alignY(y, b[3] - b[1], anchor) - b[1];
        }
        paintFrame(g, frame, x, y, flags, hx, hy);
    }

    /** Draws step `step` of animation `anim`, placed like drawFrameAligned. */
    public void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int flags, int hx, int anchor) {
        // The vertical hotspot is always 0 here.
        drawFrameAligned(g, getAnimFrame(anim, step), x, y, flags, hx, 0, anchor);
    }

    /** Draws one module with its top-left at (x, y); a flipped rectangle covers the same place. */
    public void paintModule(Graphics g, int module, int x, int y, int flags) {
        if (module < 0 || module >= moduleWidths.length) {
            return;
        }
        int c = g.getColor();
        g.setColor(colour(palette));
        fillLogical(g, x, y, moduleWidths[module], moduleHeights[module]);
        g.setColor(c);
    }

    private static void fillLogical(Graphics g, int x, int y, int w, int h) {
        // For example, with screenWidth 240 the logical rect (10, 20, 30, 5) fills (215, 10, 5,
        // 30) on the portrait canvas.
        g.fillRect(TextRenderer.screenWidth - y - h, x, h, w);
    }

    private static int alignX(int x, int w, int anchor) {
        // RIGHT wins over HCENTER; LEFT or no horizontal bit leaves x as given.
        return (anchor & Graphics.RIGHT) != 0 ? x - w : (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : x;
    }

    private static int alignY(int y, int h, int anchor) {
        // BASELINE is treated like BOTTOM.
        return (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - h : (anchor & Graphics.VCENTER) != 0 ? y - (h >> 1) : y;
    }

    // ---- text ----
    // '\n' breaks a line. A backslash followed by a digit d is a marker: it is not drawn and the
    // rest of the text takes palette d.

    private static Font font() {
        if (deviceFont == null) {
            // Made once and shared by measuring and drawing, so widths match what is drawn.
            deviceFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return deviceFont;
    }

    private static boolean isMarker(String s, int i, int end) {
        // A backslash that is the last character of the range is no marker and is drawn.
        return s.charAt(i) == '\\' && i + 1 < end && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
    }

    /** Width of s[from, to) without its markers. */
    private static int textWidth(String s, int from, int to) {
        int w = 0;
        int run = from;
        for (int i = from; i < to; i++) {
            if (isMarker(s, i, to)) {
                w += font().substringWidth(s, run, i - run);
                // Skips the backslash and its digit. For example, "ab\1cd" measures as "ab" plus
                // "cd".
                run = ++i + 1;
            }
        }
        return w + (to > run ? font().substringWidth(s, run, to - run) : 0);
    }

    public int charWidth(char c) {
        return font().charWidth(c);
    }

    /** Puts the width of the widest line of s into TextRenderer.lastWidth. */
    public void computeSize(String s, short[] lines) {
        // Without a layout, the whole text is split only at '\n'.
        short[] l = lines != null ? lines : layout(s, 0, s == null ? 0 : s.length(), Integer.MAX_VALUE);
        int w = 0;
        for (int i = 0; i < l[0]; i++) {
            w = Math.max(w, textWidth(s, l[1 + 2 * i], l[2 + 2 * i]));
        }
        TextRenderer.lastWidth = w;
    }

    /** Height of s drawn as it stands ('\n' lines, LINE_GAP apart). */
    public int getTextHeight(String s) {
        // A null text has no lines and height 0; an empty text counts as one line.
        return blockHeight(layout(s, 0, s == null ? 0 : s.length(), Integer.MAX_VALUE)[0]);
    }

    private static int blockHeight(int lines) {
        // For example, 3 lines of a 12 px font give 36 + 4 = 40.
        return lines <= 0 ? 0 : lines * font().getHeight() + (lines - 1) * LINE_GAP;
    }

    /**
     * Breaks s into lines no wider than width, at '\n' and at spaces (inside a word longer than a
     * line). Returns {lineCount, start0, end0, start1, end1, ...}, indices into s, ends exclusive.
     */
    public short[] wrapText(String s, int width, boolean flag) {
        return layout(s, 0, s == null ? 0 : s.length(), width);
    }

    private static short[] layout(String s, int from, int to, int width) {
        // Room for the count and four lines; grown below when needed.
        short[] out = new short[9];
        int n = 0;
        int start = from;
        // start <= to makes a trailing '\n' end with an empty line, and an empty range gives one
        // empty line.
        while (s != null && start <= to) {
            int end = start;
            int space = -1;
            int w = 0;
            while (end < to && s.charAt(end) != '\n') {
                if (isMarker(s, end, to)) {
                    // Markers add no width and are never break points.
                    end += 2;
                    continue;
                }
                if (s.charAt(end) == ' ') {
                    space = end;
                }
                w += font().charWidth(s.charAt(end));
                // end > start keeps at least one character on every line, so the loop always moves
                // on even when width is smaller than one character.
                if (w > width && end > start) {
                    break;
                }
                end++;
            }
            int fit = end;
            // next skips the '\n'; at the end of the range it passes to and ends the loop.
            int next = end + 1;
            if (end < to && s.charAt(end) != '\n') {
                // too wide: break at the last space, or inside a word that fills the line
                if (space > start) {
                    fit = space;
                }
                // A break at a space drops the space; otherwise the next line starts at the
                // character that overflowed.
                next = space > start ? space + 1 : end;
            }
            // Grows to 19, 39 and so on, before index 2 + 2n is written.
            if (3 + 2 * n > out.length) {
                short[] grown = new short[out.length * 2 + 1];
                System.arraycopy(out, 0, grown, 0, out.length);
                out = grown;
            }
            // Indices are kept as shorts, so texts must stay within 32767 characters.
            out[1 + 2 * n] = (short) start;
            out[2 + 2 * n] = (short) fit;
            n++;
            start = next;
        }
        out[0] = (short) n;
        return out;
    }

    /**
     * Draws s, or only its TextRenderer.rangeStart..rangeEnd part while rangeEnd >= 0, as a block
     * of '\n' lines placed by a MIDP anchor (each line is aligned on its own horizontally).
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        int from = 0, to = s.length();
        // A negative rangeEnd means the whole text.
        if (TextRenderer.rangeEnd >= 0) {
            from = Math.max(0, TextRenderer.rangeStart);
            to = Math.min(to, TextRenderer.rangeEnd);
        }
        if (from < to) {
            short[] l = layout(s, from, to, Integer.MAX_VALUE);
            // Only '\n' breaks lines here.
            drawLines(g, s, l, 0, l[0], x, y, anchor, -1);
        }
    }

    /** Draws s[start, end) like drawString, wrapping lines wider than the screen. */
    public void drawSubstring(Graphics g, String s, int x, int y, int anchor, int start, int end) {
        if (s == null) {
            return;
        }
        start = Math.max(0, start);
        end = Math.min(s.length(), end);
        if (start < end) {
            short[] l = layout(s, start, end, WRAP_WIDTH);
            drawLines(g, s, l, 0, l[0], x, y, anchor, -1);
        }
    }

    /**
     * Draws `count` lines of a wrapText layout from line `first` as one anchored block; limit >= 0
     * draws only that many characters (-1 all).
     */
    public void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int limit, boolean flag) {
        drawLines(g, s, lines, first, count, x, y, anchor, limit);
    }

    private void drawLines(Graphics g, String s, short[] lines, int first, int count, int x, int y, int anchor, int limit) {
        if (s == null || lines == null) {
            return;
        }
        if (first < 0) {
            first = 0;
        }
        // A negative or too large count means every line from first to the end.
        if (count < 0 || first + count > lines[0]) {
            count = lines[0] - first;
        }
        // The vertical anchor places the whole block; each line is aligned horizontally in
        // drawLine's call below.
        int top = alignY(y, blockHeight(count), anchor);
        // An array, so a marker's colour carries on to the following lines of the same call; the
        // next call starts again from the palette.
        int[] c = {colour(palette)};
        for (int i = first; i < first + count; i++) {
            int from = lines[1 + 2 * i], to = lines[2 + 2 * i];
            if (limit >= 0) {
                // limit is spent across lines: with 7 and lines of 5 and 4 characters, 5 are drawn
                // and then 2.
                to = Math.min(to, from + limit);
                limit -= to - from;
            }
            // Aligned by the width of the part actually drawn.
            drawLine(g, s, from, to, alignX(x, textWidth(s, from, to), anchor), top, c);
            top += font().getHeight() + LINE_GAP;
        }
    }

    /** Draws s[from, to) with its logical top-left at (x, y); colour[0] follows the markers. */
    private void drawLine(Graphics g, String s, int from, int to, int x, int y, int[] colour) {
        int run = from;
        for (int i = from; i < to; i++) {
            if (isMarker(s, i, to)) {
                x += drawRun(g, s.substring(run, i), x, y, colour[0]);
                // A digit beyond the record's palettes is clamped by colour.
                colour[0] = colour(s.charAt(i + 1) - '0');
                run = ++i + 1;
            }
        }
        if (to > run) {
            drawRun(g, s.substring(run, to), x, y, colour[0]);
        }
    }

    /**
     * Draws a run of text turned a quarter clockwise: it is rendered once into an image, made an
     * ARGB image with a transparent background in the colour, and drawn with TRANS_ROT90.
     * Returns its logical width.
     */
    private static int drawRun(Graphics g, String text, int x, int y, int colour) {
        if (text.length() == 0) {
            return 0;
        }
        // Keyed by colour too, so the same text in two colours is two images.
        String key = Integer.toHexString(colour) + ':' + text;
        Image img = (Image) textImages.get(key);
        if (img == null) {
            Font f = font();
            int w = f.stringWidth(text), h = f.getHeight();
            if (w <= 0) {
                // An image cannot have width 0, so nothing is drawn.
                return 0;
            }
            Image mask = Image.createImage(w, h);
            Graphics mg = mask.getGraphics();
            // White ink on black leaves each pixel's coverage in its blue byte.
            mg.setColor(0);
            mg.fillRect(0, 0, w, h);
            mg.setColor(0xFFFFFF);
            mg.setFont(f);
            mg.drawString(text, 0, 0, Graphics.LEFT | Graphics.TOP);
            int[] rgb = new int[w * h];
            mask.getRGB(rgb, 0, w, 0, 0, w, h);
            // the white ink's brightness becomes the alpha of the colour
            for (int i = 0; i < rgb.length; i++) {
                // For example, a pixel of 0x808080 becomes alpha 0x80: half covered, in the
                // colour.
                rgb[i] = (rgb[i] & 0xFF) << 24 | colour & 0xFFFFFF;
            }
            img = Image.createRGBImage(rgb, w, h, true);
            // Cleared all at once at 64 entries, which bounds the memory the images hold.
            if (textImages.size() >= 64) {
                textImages.clear();
            }
            textImages.put(key, img);
        }
        int w = img.getWidth(), h = img.getHeight();
        // TRANS_ROT90 turns the image clockwise, so it becomes h wide and w tall; the target x
        // matches fillLogical.
        g.drawRegion(img, 0, 0, w, h, javax.microedition.lcdui.game.Sprite.TRANS_ROT90, TextRenderer.screenWidth - y - h, x, Graphics.LEFT | Graphics.TOP);
        // The unturned width is the logical advance along the line.
        return w;
    }
}
