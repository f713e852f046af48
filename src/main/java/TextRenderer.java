/**
 * Shared state of the text drawing in Sprite, and the ARGB transform the rotated drawing helpers
 * of GameCanvas use.
 */
public class TextRenderer {

    /** Width of the portrait canvas; a logical y is mirrored about it (x = screenWidth - y - h). */
    public static int screenWidth = 240;

    /** Width of the widest line of the last Sprite.computeSize. */
    public static int lastWidth;

    /**
     * While rangeEnd >= 0, Sprite.drawString draws only the characters from rangeStart (0 when
     * negative) up to rangeEnd (exclusive). Callers set both back to -1 when done.
     */
    public static int rangeStart = -1;
    public static int rangeEnd = -1;

    /**
     * Applies a MIDP transform (javax.microedition.lcdui.game.Sprite.TRANS_*) to an ARGB array.
     * width and height are the size of the result: the source is height x width when the
     * transform swaps the axes (bit 4: TRANS_MIRROR_ROT270, ROT90, ROT270, MIRROR_ROT90) and
     * width x height otherwise. The result goes into out when it is large enough, else into a new
     * array. For example ROT90 turns the 2x2 rows {a, b} {c, d} into {c, a} {d, b}.
     */
    public static int[] transformRgb(int[] rgb, int width, int height, int transform, int[] out) {
        // Value 4 marks the transforms that swap axes (4..7). A 3x2 result of ROT90 reads a source
        // 2 wide and 3 high.
        int sw = (transform & 4) != 0 ? height : width;
        int sh = (transform & 4) != 0 ? width : height;
        // out is reused when it holds at least width * height entries; entries beyond that are
        // left unchanged.
        if (out == null || out.length < width * height) {
            out = new int[width * height];
        }
        for (int sy = 0; sy < sh; sy++) {
            for (int sx = 0; sx < sw; sx++) {
                int dx, dy;
                switch (transform) {
                    case 1: dx = sx; dy = sh - 1 - sy; break;           // MIRROR_ROT180
                    case 2: dx = sw - 1 - sx; dy = sy; break;           // MIRROR
                    case 3: dx = sw - 1 - sx; dy = sh - 1 - sy; break;  // ROT180
                    case 4: dx = sy; dy = sx; break;                    // MIRROR_ROT270
                    case 5: dx = sh - 1 - sy; dy = sx; break;           // ROT90
                    case 6: dx = sy; dy = sw - 1 - sx; break;           // ROT270
                    case 7: dx = sh - 1 - sy; dy = sw - 1 - sx; break;  // MIRROR_ROT90
                    default: dx = sx; dy = sy; break;
                }
                // The source is read in rows of sw and written in rows of width. For the swapping
                // transforms dx stays below sh, which equals width.
                out[dy * width + dx] = rgb[sy * sw + sx];
            }
        }
        return out;
    }
}
