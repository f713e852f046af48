import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameCanvas extends Canvas implements Constants, Callback, Runnable {
    private static Sprite cache;
    private static int[] blockOffsets;
    private static short[] guildScores;
    private static int scrollLimit;
    private static int scrollPos;
    private static int dragX;
    private static int dragY;
    private static boolean initialised;
    public static boolean musicEnabled;
    private static Sprite2[] spriteObjects;
    private static String[] levelFiles;
    private static byte[] bottomAttr;
    private static String[][] resourceNames;
    private static byte[][] stringBlocks;
    private static byte[][][] arrayData;
    private static boolean[] flags;
    private static Graphics backBuffer = null;
    static int canvasHeight = 240;
    private static String currentPath;
    private static InputStream resourceStream;
    private static int sourceType;
    private static byte[] preloadedBytes;
    private static int preloadOffset;
    /**
     * Bytes read from the start of the current stream's file. seekToOffset compares it with entry
     * offsets, which count from file start and so include any header and table bytes.
     */
    private static int bytesRead;
    private static short lastBlockEnd;
    private static int[] blockValues;
    private static short blockCount;
    private static short[] blockStarts;
    private static int blockIndex;
    static int lastByte;
    private static boolean chunkPending;
    private static byte[] skipBuffer;
    private static byte[][] resourceChunks;
    private static int bytesConsumed = 0;
    private static RecordStore recordStore;
    private static int tintRgb;
    private static int[] tintTable;

    private static void loadBlockOffsets() {
        int length;
        // Offsets are entry numbers. The last block ends at lastBlockEnd, the others where the
        // next block starts. With blockStarts {0, 100} and lastBlockEnd 150, block 0 holds 100
        // entries and block 1 holds 50.
        if (blockIndex == blockCount - 1) {
            length = lastBlockEnd - blockStarts[blockIndex];
        } else {
            length = blockStarts[blockIndex + 1] - blockStarts[blockIndex];
        }
        // One extra offset marks the end of the final entry, so every entry's length is the next
        // offset minus its own.
        blockValues = new int[length + 1];
        for (int i = 0; i < length + 1; i++) {
            blockValues[i] = readInt();
        }
    }

    static final void openResource(String path) {
        String newPath = path;
        sourceType = 1;
        int unused = 0;
        InputStream stream = null;
        String target = newPath;
        // A same-path call keeps the open stream, the current block and its table. A null path
        // always reopens.
        if (currentPath == null || target == null || target.compareTo(currentPath) != 0) {
            releaseStream();
            currentPath = target;
            preloadedBytes = null;
            preloadOffset = 0;
            resourceStream = openStream(currentPath);
            // The header holds the total entry count, then the block count, then each block's
            // first entry number, all as little-endian unsigned shorts. The block-0 offset table
            // follows.
            lastBlockEnd = (short) readUnsignedShort();
            blockStarts = new short[blockCount = (short) readUnsignedShort()];
            for (int i = 0; i < blockCount; i++) {
                blockStarts[i] = (short) readUnsignedShort();
            }
            blockIndex = 0;
            loadBlockOffsets();
        }
    }

    private static InputStream openStream(String path) {
        InputStream stream = null;
        if (sourceType == 3) {
            stream = new ByteArrayInputStream(preloadedBytes, preloadOffset, preloadedBytes.length - preloadOffset);
        } else if (sourceType != 2 && sourceType == 1) {
            InputStream resourceAsStream;
            // Names without a leading '/' resolve relative to java.lang, the package of String. A
            // missing resource gives null.
            stream = resourceAsStream = "".getClass().getResourceAsStream(path);
        }
        return stream;
    }

    private static void releaseStream() {
        closeStream();
        if (sourceType == 3) {
            preloadedBytes = null;
        }
        System.gc();
    }

    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
        // A reopened stream starts at byte 0, so the position count must restart with it.
        bytesRead = 0;
    }

    // Positions the stream at the given entry, switching block files if needed,
    // and returns the number of bytes left in the entry after its first byte.
    private static int seekToOffset(int target) {
        int index;
        // Picks the last block whose first entry number is not above target. With blockStarts {0,
        // 100}, target 130 selects block 1 and entry 30 within it.
        for (index = blockCount - 1; index >= 0 && blockStarts[index] > target; index--) {
        }
        if (blockIndex != index) {
            blockIndex = index;
            releaseStream();
            if (blockIndex == 0) {
                // Nulling currentPath defeats the same-path check in openResource, so the header
                // and the block-0 offset table are read again from a fresh stream.
                String savedPath = currentPath;
                currentPath = null;
                openResource(savedPath);
            } else {
                // Blocks after the first live in separate files named path.N. Each begins directly
                // with its offset table, with no header.
                resourceStream = openStream(new StringBuffer().append(currentPath).append(".").append(blockIndex).toString());
                loadBlockOffsets();
            }
        } else if (resourceStream == null) {
            if (blockIndex == 0) {
                String savedPath = currentPath;
                currentPath = null;
                openResource(savedPath);
            } else {
                resourceStream = openStream(new StringBuffer().append(currentPath).append(".").append(blockIndex).toString());
            }
        }
        int entry = target - blockStarts[blockIndex];
        int offset = blockValues[entry];
        int length = blockValues[entry + 1] - blockValues[entry];
        // Streams only move forward. A target behind the current position forces a reopen and a
        // skip from byte 0, while a target ahead skips only the gap.
        if (bytesRead != offset) {
            if (bytesRead > offset) {
                closeStream();
                if (blockIndex == 0) {
                    resourceStream = openStream(currentPath);
                } else {
                    resourceStream = openStream(new StringBuffer().append(currentPath).append(".").append(blockIndex).toString());
                }
            } else {
                offset -= bytesRead;
            }
            skipBytes(offset);
        }
        chunkPending = false;
        // The first byte of a non-empty entry goes to lastByte and is not part of the returned
        // length. An empty entry returns 0 and leaves lastByte as it was.
        if (length > 0) {
            lastByte = readUnsignedByte() & 255;
            length--;
        }
        return length;
    }

    /**
     * Returns the entry without its first byte, which seekToOffset has left in lastByte.
     */
    static final byte[] readRecord(int index) {
        int size = seekToOffset(index);
        byte[] buffer = new byte[size];
        readFully(buffer, 0, buffer.length);
        return buffer;
    }

    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        // Preloaded byte streams support skip directly, so the position is advanced by the full
        // count up front. Other streams are consumed through a 256-byte scratch buffer.
        if (sourceType == 3) {
            bytesRead = bytesRead + count;
            try {
                for (int skipped = count; skipped > 0; skipped = (int) (skipped - resourceStream.skip(skipped))) {
                }
            } catch (Exception e) {
            }
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    private static int readUnsignedByte() {
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception e) {
        }
        // Counted even when read fails or returns -1 at end of stream; callers masking with 255
        // then see 255.
        bytesRead = bytesRead + 1;
        return value;
    }

    private static int readUnsignedShort() {
        // Java evaluates operands left to right, so the first byte read is the low byte. This
        // ordering is what makes the format little-endian.
        return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8;
    }

    private static int readInt() {
        // Little-endian 32-bit. For example, bytes 01 02 00 00 give 0x0201 = 513.
        return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8 | ((readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 24);
    }

    private static int readFully(byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {
        }
        // Advances by the requested length whatever the stream delivered.
        bytesRead = bytesRead + length;
        return length;
    }

    /**
     * An index past the end, or a decode failure, gives an empty string.
     */
    static String getUtf8String(int index) {
        if (index >= resourceChunks.length) {
            return "";
        }
        try {
            return new String(resourceChunks[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static final int getClipTop(Graphics graphics) {
        return graphics.getClipY();
    }

    static final int getMirroredClipLeft(Graphics graphics) {
        return TextRenderer.screenWidth - graphics.getClipX() - graphics.getClipWidth();
    }

    static final int getClipHeight(Graphics graphics) {
        return graphics.getClipHeight();
    }

    static final int getClipWidth(Graphics graphics) {
        return graphics.getClipWidth();
    }

    /**
     * Helpers here take y before x and height before width. The logical x axis is mirrored about
     * screenWidth.
     */
    static final void setMirroredClip(Graphics graphics, int y, int x, int height, int width) {
        graphics.setClip(TextRenderer.screenWidth - x - width, y, width, height);
    }

    /**
     * A one-pixel line at x sits at screenWidth - 1 - x, so x 0 maps to 239 when screenWidth is
     * 240.
     */
    static final void drawMirroredLine(Graphics graphics, int y1, int x1, int y2, int x2) {
        graphics.drawLine(TextRenderer.screenWidth - x1 - 1, y1, TextRenderer.screenWidth - x2 - 1, y2);
    }

    static final void fillMirroredRect(Graphics graphics, int y, int x, int height, int width) {
        graphics.fillRect(TextRenderer.screenWidth - x - width, y, width, height);
    }

    static final void drawMirroredRect(Graphics graphics, int y, int x, int height, int width) {
        graphics.drawRect(canvasHeight - x - width, y, width, height);
    }

    static final void fillMirroredArc(Graphics graphics, int y, int x, int height, int width, int startAngle, int arcAngle) {
        graphics.fillArc(TextRenderer.screenWidth - x - width, y, width, height, startAngle - 90, arcAngle);
    }

    static final void drawMirroredArc(Graphics graphics, int y, int x, int height, int width, int startAngle, int arcAngle) {
        graphics.drawArc(TextRenderer.screenWidth - x - width, y, width, height, startAngle - 90, arcAngle);
    }

    private static void drawImageMirrored(Graphics graphics, Image image, int x, int y, int mirrorMode, boolean flag) {
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            drawRegionFlipped(image, 0, 0, width, height, 0, 160, y, 3, true);
        } catch (Exception e) {
        }
    }

    /**
     * Draws onto backBuffer rather than a passed Graphics. Transforms gain a quarter turn: none
     * becomes ROT90, ROT90 becomes ROT180, ROT180 becomes ROT270, ROT270 becomes none, MIRROR
     * becomes MIRROR_ROT90. Transforms 1, 4 and 7 pass through.
     */
    private static final void drawRegionFlipped(Image image, int srcX, int srcY, int width, int height, int transform, int posX, int posY, int alignment, boolean flag) {
        // Map the logical alignment onto the anchors of the rotated screen
        int anchor = 0;
        // LEFT becomes TOP, RIGHT becomes BOTTOM, TOP becomes RIGHT, BOTTOM becomes LEFT, and the
        // two centre flags swap.
        if ((alignment & 4) != 0) {
            anchor = 16;
        }
        if ((alignment & 8) != 0) {
            anchor |= 32;
        }
        if ((alignment & 16) != 0) {
            anchor |= 8;
        }
        if ((alignment & 32) != 0) {
            anchor |= 4;
        }
        if ((alignment & 1) != 0) {
            anchor |= 2;
        }
        if ((alignment & 2) != 0) {
            anchor |= 1;
        }
        // Rotate the sprite transform to match the rotated screen
        if (transform == 0) {
            transform = 5;
        } else if (transform == 5) {
            transform = 3;
        } else if (transform == 3) {
            transform = 6;
        } else if (transform == 6) {
            transform = 0;
        } else if (transform == 2) {
            transform = 7;
        }
        // Logical x becomes device y and logical y is mirrored into device x. With screenWidth
        // 240, position (10, 20) lands at (220, 10).
        int destY = posX;
        int destX = TextRenderer.screenWidth - posY;
        int destAnchor = anchor;
        // drawRegion throws when the source region leaves the image, so the region is clamped
        // first. An empty result is not drawn.
        if (srcX < 0) {
            width += srcX;
            srcX = 0;
        }
        if (srcX + width >= image.getWidth()) {
            width += image.getWidth() - (srcX + width);
        }
        if (srcY < 0) {
            height += srcY;
            srcY = 0;
        }
        if (srcY + height >= image.getHeight()) {
            height += image.getHeight() - (srcY + height);
        }
        if (height > 0 && width > 0) {
            try {
                backBuffer.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, destAnchor);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each vertex takes its mirrored coordinate from x2, x3 and x4, and its unmirrored one from
     * x1, y1 and y2.
     */
    static final void fillMirroredTriangle(Graphics graphics, int x1, int x2, int y1, int x3, int y2, int x4) {
        graphics.fillTriangle(TextRenderer.screenWidth - x2, x1, TextRenderer.screenWidth - x3, y1, TextRenderer.screenWidth - x4, y2);
    }

    static final void drawRgbMirrored(Graphics graphics, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean flag, int transform, int anchor, boolean mirror) {
        if (mirror) {
            // Mirroring toggles the axis-swap bit 4. When that bit was already set, bits 1 and 2
            // are also flipped. The extent along the mirrored axis is height without a swap and
            // width with one.
            int swap = height;
            if ((transform & 4) != 0) {
                swap = width;
                int flipped = transform & ~4;
                if ((flipped & 2) != 0) {
                    flipped = flipped & ~2;
                } else {
                    flipped = flipped | 2;
                }
                if ((flipped & 1) != 0) {
                    flipped = flipped & ~1;
                } else {
                    flipped = flipped | 1;
                }
                transform = flipped;
            } else {
                transform = transform | 4;
            }
            int tmp = x;
            x = TextRenderer.screenWidth - y - swap;
            y = tmp;
        }
        if (transform != 0) {
            int swap = 0;
            // With bit 4 set, the output's width and height are exchanged and scanlength becomes
            // the new width.
            if ((transform & 4) != 0) {
                swap = width;
                width = height;
                height = scanlength;
                scanlength = width;
            }
            rgb = TextRenderer.transformRgb(rgb, width, height, transform, null);
            if ((transform & 4) != 0) {
                height = swap;
            }
        }
        // The net position equals drawing at (x, y) under the current translation. The origin is
        // cleared for drawRGB and then put back.
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        graphics.drawRGB(rgb, offset, scanlength, x + translateX, y + translateY, width, height, processAlpha);
        graphics.translate(translateX, translateY);
    }

    public static final void getImageRgb(Image image, int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
        image.getRGB(rgb, offset, scanlength, x, y, width, height);
    }

    /**
     * Returns the next free index, so putByte(buf, 3, v) writes buf[3] and returns 4.
     */
    private static int putByte(byte[] buffer, int index, byte value) {
        buffer[index++] = value;
        return index;
    }

    // Header byte: bits 4+ give the element width or nesting depth, bit 3 a 16-bit count,
    // bits 0-2 the element type (byte, short, int, or nested arrays)
    private static Object readValue(InputStream stream) {
        Object result = null;
        try {
            int header = readStreamByte(stream);
            // kind selects the stored width. 0 stores signed bytes widened, so 0xFF reads as -1; 1
            // stores signed little-endian shorts; higher values store 32-bit ints. Byte arrays
            // ignore kind.
            int kind = header >> 4;
            int type = header & 7;
            int count;
            if ((header & 8) != 0) {
                count = readStreamShort(stream);
            } else {
                count = readStreamByte(stream);
            }
            switch (type) {
                case 0:
                    {
                        byte[] bytes = new byte[count];
                        for (int i = 0; i < count; i++) {
                            bytes[i] = (byte) readStreamByte(stream);
                        }
                        result = bytes;
                        break;
                    }
                case 1:
                    {
                        short[] shorts = new short[count];
                        int i;
                        if (kind == 0) {
                            for (i = 0; i < count; i++) {
                                shorts[i] = (byte) readStreamByte(stream);
                            }
                        } else {
                            for (i = 0; i < count; i++) {
                                shorts[i] = (short) readStreamShort(stream);
                            }
                        }
                        result = shorts;
                        break;
                    }
                case 2:
                    {
                        int[] ints = new int[count];
                        if (kind == 0) {
                            for (int i = 0; i < count; i++) {
                                ints[i] = (byte) readStreamByte(stream);
                            }
                        } else if (kind == 1) {
                            for (int i = 0; i < count; i++) {
                                ints[i] = (short) readStreamShort(stream);
                            }
                        } else {
                            for (int i = 0; i < count; i++) {
                                ints[i] = readStreamByte(stream) & 255 | (readStreamByte(stream) & 255) << 8 | ((readStreamByte(stream) & 255) << 16 | (readStreamByte(stream) & 255) << 24);
                            }
                        }
                        result = ints;
                        break;
                    }
                default:
                    {
                        int shape;
                        Object[] objects;
                        // Types 3 to 7 are nested arrays whose component comes from type & 3: 0
                        // byte, 1 short, 2 or 3 int. kind 2 gives two levels, any other kind
                        // three.
                        switch (shape = type & 3) {
                            case 0:
                                {
                                    if (kind == 2) {
                                        objects = new byte[count][];
                                        break;
                                    }
                                    objects = new byte[count][][];
                                    break;
                                }
                            case 1:
                                {
                                    if (kind == 2) {
                                        objects = new short[count][];
                                        break;
                                    }
                                    objects = new short[count][][];
                                    break;
                                }
                            default:
                                {
                                    if (kind == 2) {
                                        objects = new int[count][];
                                        break;
                                    }
                                    objects = new int[count][][];
                                    break;
                                }
                        }
                        // Each child carries its own header. A child whose type doesn't fit the
                        // component type throws ArrayStoreException, and the whole call then
                        // returns null.
                        for (int i = 0; i < count; i++) {
                            objects[i] = readValue(stream);
                        }
                        result = objects;
                        break;
                    }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * bytesConsumed counts only bytes actually returned; -1 at end of stream is not counted.
     */
    private static int readStreamByte(InputStream stream) throws IOException {
        int value;
        if ((value = stream.read()) >= 0) {
            bytesConsumed = bytesConsumed + 1;
        }
        return value;
    }

    private static int readStreamShort(InputStream stream) throws IOException {
        return readStreamByte(stream) & 255 | (readStreamByte(stream) & 255) << 8;
    }

    private static void closeRecordStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        recordStore = null;
    }

    private static void openRecordStore(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Data is always record ID 1, the first ID a new store hands out. The store is created if
     * absent, which then yields null, and it is closed after each access.
     */
    private static byte[] readRecordData(String name) {
        byte[] data = null;
        try {
            openRecordStore(name);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        closeRecordStore();
        return data;
    }

    private static void writeRecordData(String name, byte[] data, int offset, int length) {
        try {
            openRecordStore(name);
            // Replaces record 1 when present, otherwise adds it. Failures are swallowed.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
        } catch (RecordStoreException e) {
        }
        closeRecordStore();
    }

    public static void setTint(int rgb) {
        if (rgb != tintRgb || tintTable == null) {
            tintRgb = rgb;
            if (tintTable == null) {
                tintTable = new int[256];
            }
            // The decrement runs in the body before the assignment, so indices 255 down to 0 are
            // filled. The top byte of rgb is alpha because the table is drawn with processAlpha
            // true.
            for (int i = 256; i > 0; tintTable[i] = rgb) {
                i--;
            }
        }
    }

    /**
     * setTint must have run first, since tintTable supplies the pixels. The rectangle is
     * intersected with the current clip, and the clip is restored afterwards.
     */
    public static void drawTintedClip(Graphics graphics, int y, int x, int height, int width) {
        int clipY = graphics.getClipY();
        int clipLeft = getMirroredClipLeft(graphics);
        int clipHeight = graphics.getClipHeight();
        int clipWidth = graphics.getClipWidth();
        int startY = y > clipY ? y : clipY;
        int startX = x > clipLeft ? x : clipLeft;
        int regionH = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - startY;
        int regionW = (x + width < clipLeft + clipWidth ? x + width : clipLeft + clipWidth) - startX;
        if (regionH > 0 && regionW > 0) {
            setMirroredClip(graphics, startY, startX, regionH, regionW);
            // Converted to device x here, so drawRgbMirrored is called with mirror false.
            int px = TextRenderer.screenWidth - startX - regionW;
            int py = startY;
            // A region under 256 pixels fits the table in one call, for example 10 by 20 = 200.
            // Larger regions are tiled 16 by 16, and the clip trims the overhang.
            if (regionW * regionH < 256) {
                drawRgbMirrored(graphics, tintTable, 0, regionW, px, py, regionW, regionH, true, true, 0, -1, false);
            } else {
                // The tint table holds one 16x16 tile
                int endX = regionW + px;
                int endY = regionH + py;
                for (int tx = px; tx < endX; tx += 16) {
                    for (int ty = py; ty < endY; ty += 16) {
                        drawRgbMirrored(graphics, tintTable, 0, 16, tx, ty, 16, 16, true, true, 0, -1, false);
                    }
                }
            }
            setMirroredClip(graphics, clipY, clipLeft, clipHeight, clipWidth);
        }
    }

    // Fills a rectangle with a linear gradient; direction 4/8 runs along y, 16/32 along x
    public static void drawOffscreen(Graphics graphics, int y, int x, int height, int width, int fromColor, int toColor, int direction) {
        int fromRed = fromColor >> 16 & 255;
        int fromGreen = fromColor >> 8 & 255;
        int fromBlue = fromColor & 255;
        int toRed = toColor >> 16 & 255;
        int toGreen = toColor >> 8 & 255;
        int toBlue = toColor & 255;
        int deltaRed = toRed - fromRed;
        int deltaGreen = toGreen - fromGreen;
        int deltaBlue = toBlue - fromBlue;
        int bottom = y + height - 1;
        int right = x + width - 1;
        // Channels are held in 16.16 fixed point. From 0x000000 to 0xFF0000 over 256 rows gives
        // steps 255 and a red step of 65536, which is one level per row.
        int red = fromRed << 16;
        int green = fromGreen << 16;
        int blue = fromBlue << 16;
        if (direction == 4) {
            // A height of 1 makes steps zero and the division throws. Truncation can leave the
            // last row one short: delta 100 over 3 steps ends at 99.
            int steps = bottom - y;
            int stepRed = (deltaRed << 16) / steps;
            int stepGreen = (deltaGreen << 16) / steps;
            int stepBlue = (deltaBlue << 16) / steps;
            // Direction 4 starts fromColor at the bottom row and 8 at the top. 16 starts at the
            // right column and 32 at the left. Alpha is dropped, and other direction values draw
            // nothing.
            for (int row = bottom; row >= y; row--) {
                graphics.setColor((red >> 16) << 16 | (green >> 16) << 8 | (blue >> 16));
                drawMirroredLine(graphics, row, x, row, right);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (direction == 8) {
            int steps = bottom - y;
            int stepRed = (deltaRed << 16) / steps;
            int stepGreen = (deltaGreen << 16) / steps;
            int stepBlue = (deltaBlue << 16) / steps;
            for (int row = y; row <= bottom; row++) {
                graphics.setColor((red >> 16) << 16 | (green >> 16) << 8 | (blue >> 16));
                drawMirroredLine(graphics, row, x, row, right);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (direction == 16) {
            int steps = right - x;
            int stepRed = (deltaRed << 16) / steps;
            int stepGreen = (deltaGreen << 16) / steps;
            int stepBlue = (deltaBlue << 16) / steps;
            for (int column = right; column >= x; column--) {
                graphics.setColor((red >> 16) << 16 | (green >> 16) << 8 | (blue >> 16));
                drawMirroredLine(graphics, y, column, bottom, column);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (direction == 32) {
            int steps = right - x;
            int stepRed = (deltaRed << 16) / steps;
            int stepGreen = (deltaGreen << 16) / steps;
            int stepBlue = (deltaBlue << 16) / steps;
            for (int column = x; column <= right; column++) {
                graphics.setColor((red >> 16) << 16 | (green >> 16) << 8 | (blue >> 16));
                drawMirroredLine(graphics, y, column, bottom, column);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }
}
