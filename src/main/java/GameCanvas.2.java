import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The whole game runs as a state machine keyed by screenId. Each paint both updates and draws the
 * current screen, and nearly all state is static.
 */
final class GameCanvas extends Canvas implements Constants, Callback, Runnable {
    private static Sprite cache;
    public static Sprite[] sprites;
    private static Graphics graphics;
    private static long lastPaintMillis;
    public static int screenId;
    private static int lastState;
    public static int frameCounter;
    private static long elapsedTime;
    private static long elapsedTime2;
    private static boolean running;
    public static int gameMode;
    private static int menuTop;
    private static int menuBottom;
    private static int menuStep;
    private static boolean initialised;
    public static int[] gameStats;
    private static int soundId;
    public static int difficulty;
    public static Sprite2 player;
    private static int[] timers;
    private static int tickCount;
    private static boolean messageActive;
    private static Image background;
    private static boolean needsRedraw;
    private static int[] highlightBounds;
    private static long pauseTimer;
    private static Sprite hudPanel;
    private static Sprite menuBackground;
    private static short[] itemCounts;
    private static short[] guildScores;
    private static short[] assignedSlots;
    private static short[] ctrlTable;
    private static boolean menuActive;
    private static int fadeAlpha;
    private static int scrollLimit;
    private static int scrollPos;
    private static int dragX;
    private static int dragY;
    private static boolean confirmPending;
    private static int progressPercent;
    private static Sprite characterSprite;
    private static Sprite portraitSprite;
    private static short keyCode;
    private static boolean bonusAwarded;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static boolean resetPending;
    public static int stage;
    private static int[] counters;
    public static boolean altMode;
    private static boolean dirtyFlag;
    private static String statusText;
    public static int[][] levelTable;
    public static int[] progress;
    private static boolean interruptFlag;
    public static int currentLevel;
    private static int menuCursor;
    public static int cursor2;
    private static int[][] activeLayouts;
    private static int[][] wideLayouts;
    private static int[][] narrowLayouts;
    private static int[][] layoutTemplates;
    private static boolean isEditing;
    public static boolean hasBlood;
    public static byte keyMask;
    public static boolean dialogShown;
    private static boolean menuVisible;
    private static boolean hasAssignment;
    private static int animTimer;
    private static boolean backgroundDrawn;
    public static int animationId;
    private static short[] levelData;
    public static int displayOffset;
    private static Image backgroundImage2;
    private static Graphics backBufferGraphics2;
    private static boolean showCharacter;
    private static boolean confirmShown;
    private static int scrollOffset;
    private static boolean isNewGame;
    private static boolean gameOver;
    private static boolean dragFromTouch;
    static byte[] saveData;
    private static int savedOption;
    private static int keysHeld;
    private static int keyBits;
    private static int keysDown;
    private static int keysPressed;
    static int keyHoldFrames;
    private static int keysReleased;
    private static int keysLatched;
    private static int lastHeld;
    private static int heldFrames;
    private static boolean needsReload;
    private static int[] levelOffsets;
    private static int currentPage;
    private static String titleText;
    private static boolean soundEnabled;
    public static boolean soundPaused;
    private static int soundVolume;
    private static int pendingLevel;
    private static Sprite2 speakerPortrait;
    private static boolean redrawWorld;
    public static int levelStep;
    private static int levelPos;
    private static int levelMax;
    private static String[] optionLabels;
    private static int[] levelTypes;
    public static int sceneIndex;
    private static int optionScroll;
    private static Graphics backBuffer = null;
    private static InputStream resourceStream;
    private static int bytesRead;
    private static int bytesConsumed = 0;

    /**
     * Each call runs one frame. It may restart the canvas after a long gap, dispatches on
     * screenId, then sleeps 10 ms and rolls key state over. An exception ends the frame early, but
     * the next paint still runs.
     */
    public final void paint(Graphics g) {
        // If the previous frame is more than three seconds old, restart as after an interruption
        if (lastPaintMillis != 0L && screenId != 1 && System.currentTimeMillis() - lastPaintMillis >= 3000L) {
            // This is cleared before the hide/show pair runs, so the restart begins from a zero
            // count.
            elapsedTime2 = 0L;
            hideNotify();
            showNotify();
        }
        // The timestamp is taken after the gap check, so the next frame measures its gap from this
        // one. Screen 1 is left out of the check, so its slow loading frames never cause the
        // restart.
        lastPaintMillis = System.currentTimeMillis();

        try {
            graphics = g;
            Sprite2.currentGraphics = g;
            // Many screens treat frameCounter as a step counter, doing one load step on frame 1,
            // another on frame 2, and so on. It must be incremented before the switch so that the
            // first frame after a screen change reads 1.
            frameCounter++;

            switch (screenId) {
                case 0:
                    prepareScreen();
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillRect(graphics, 0, 0, 320, 240);
                    try {
                        if (background == null) {
                            background = Image.createImage("/logo.png");
                        }
                    } catch (Exception e) {
                    }
                    // backBuffer is pointed at the screen itself, so this image goes straight to
                    // the display.
                    backBuffer = graphics;
                    drawImage(backBuffer, background, 160, 120, 3, true);

                    // pauseTimer is set only on the first entry and is kept if already set.
                    if (pauseTimer == 0) {
                        pauseTimer = System.currentTimeMillis();
                    }
                    changeScreen(1);
                    break;

                case 1:
                    graphics.setClip(0, 0, 240, 320);
                    cursor2 = 0;
                    backBuffer = graphics;
                    if (frameCounter == 1) {
                        sprites = new Sprite[33];

                        openResource("/1");
                        seekToOffset(0);
                        // bytesConsumed is cleared before the read so that only this value's bytes
                        // are added to bytesRead.
                        bytesConsumed = 0;
                        Object value = readValue(resourceStream);
                        bytesRead += bytesConsumed;
                        levelData = (short[]) value;

                        cache = loadSprite(1);
                        cache.setModuleData(levelData);
                        cache.paletteFormat = 1;
                        if (cache != null) {
                            // The cache is built for every palette before the raw data is freed.
                            // freeRawData must come last.
                            for (int i3 = 0; i3 < cache.paletteCount; i3++) {
                                cache.buildCache(i3, 0, -1, -1);
                            }
                            cache.freeRawData(true);
                        }

                        releaseStream();
                    } else if (frameCounter == 2) {
                        loadStrings(0);
                    } else if (frameCounter != 3 && frameCounter >= 120) {
                        // Dropping the logo here lets screen 26 load its own image, since screen
                        // 26 only loads when background is null.
                        background = null;
                        changeScreen(26);
                    }
                    System.gc();
                    break;

                case 2:
                    if (hudPanel != null) {
                        hudPanel = null;
                    }
                    if (!messageActive) {
                        highlightBounds[0] = -1;
                        highlightBounds[1] = 0;
                        highlightBounds[2] = 0;
                        // Coming back from screen 35, the menu background is composed once into
                        // backgroundImage2 while showCharacter is set. After that, each frame only
                        // copies the image.
                        if (lastState != 35) {
                            drawSplash(0);
                        } else {
                            if (showCharacter) {
                                // Drawing is redirected into the back-buffer image for this block.
                                // graphics is restored afterwards, so the menu below draws to the
                                // screen again.
                                Graphics tmp = graphics;
                                graphics = backBufferGraphics2;
                                menuBackground.paintFrame(graphics, 0, 120, 120, 0, 0, 0);
                                try {
                                    if (sprites[1] == null) {
                                        openResource("/2");
                                        sprites[1] = loadSprite(1);
                                        sprites[1].buildCache(0, 0, -1, -1);
                                        sprites[1].precache(null, 0, 0);
                                        releaseStream();
                                    }
                                } catch (Exception e) {
                                }
                                sprites[1].paintFrame(graphics, 0, 160, 5, 0, 0, 0);
                                graphics = tmp;
                                showCharacter = false;
                            }
                            backBuffer.drawImage(backgroundImage2, 0, 0, 0);
                        }
                        cache.setPalette(0);

                        // The menu y position depends on the cursor: 90 for entries 0, 2, 3, 6 and
                        // 7, 130 for entry 4, and 125 for the rest.
                        drawMenu(menuCursor, 160, menuCursor == 2 ? 90 : menuCursor == 4 ? 130
                                : menuCursor != 0 && menuCursor != 3 && menuCursor != 6 && menuCursor != 7 ? 125 : 90);
                        cache.setPalette(0);
                        needsRedraw = true;
                        if (highlightBounds[0] >= 0 && (menuCursor == 0 || menuCursor == 3) && KeyState.hasPointer() && !messageActive) {
                            int fontId = cache.getPalette();
                            String s = getString(0, 46);
                            cache.computeSize(s, null);
                            int width = TextRenderer.lastWidth;
                            int y = highlightBounds[0] - 15 + 7;
                            if (highlightBounds[2] == 1 && width > 51) {
                                highlightBounds[1] += 2;
                                // The marquee moves 2 px per frame only while the text is wider
                                // than the 51 px window. Once the offset passes the text width, it
                                // jumps back by width + 61 so the text re-enters from the right.
                                // With a width of 80 the offset goes 78, 80, 82, then 82 - 141 =
                                // -59.
                                if (highlightBounds[1] > width) {
                                    highlightBounds[1] -= width + 61;
                                }
                            } else {
                                highlightBounds[1] = 0;
                            }
                            setMirroredClip(graphics, 115, y - 6, 51, 31);
                            cache.setPalette(fontId);
                            // The hint blinks, visible on 5 of every 10 frames. It is only shown
                            // while flag 16 is clear.
                            if (isFlagClear(16) && frameCounter % 10 < 5) {
                                setMirroredClip(graphics, 250, y - 6 + 15, 25, 11);
                                sprites[17].paintFrame(graphics, 77, 250, highlightBounds[0] + 5, 0, 0, 0);
                            }
                        }

                        if (isHeld(0x4004) || isHeld(0x8100) || isHeld(32) || isHeld(131072) || isHeld(0x40000) || isHeld(65536) || isPrevPointerInside(0, 0, 320, 240)) {
                            needsRedraw = true;
                        }
                    }

                    if (messageActive) {
                        updateMessageScreen();
                    } else {
                        // n is min(counters[currentLevel], levelOffsets[currentPage + 1]), so menu
                        // 2 lists only the unlocked entries of the current page. With offsets {0,
                        // 5, 10}, page 1 and a counter of 7, n is 7 and the page shows 7 - 5 = 2
                        // entries.
                        int n = (counters[currentLevel] - 1 < levelOffsets[currentPage + 1]) ? (counters[currentLevel]) : levelOffsets[currentPage + 1];
                        moveCursor(menuCursor == 2 ? (n - levelOffsets[currentPage]) : activeLayouts[menuCursor].length);
                    }
                    handleInput(menuCursor);
                    break;
                case 4:
                    if (characterSprite == null) {
                        if (characterSprite == null) {
                            // Everything from here to resetSlots runs once, on the first frame
                            // after characterSprite is loaded. The arrays must exist before
                            // resetSlots runs.
                            loadIcons();
                        }
                        fadeAlpha = 0;
                        scrollLimit = 3;
                        scrollPos = 0;
                        keyCode = 1;
                        needsRedraw = true;
                        assignedSlots = new short[5];
                        itemCounts = new short[5];
                        ctrlTable = new short[5];
                        resetSlots();
                    }
                    // In state 6 only the message screen is updated. The panel is not redrawn.
                    if (keyCode != 6) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0xcbcbcb);
                        fillRect(graphics, 0, 0, 320, 240);
                        needsRedraw = false;
                        recalculateSlots();
                        switch (keyCode) {
                            case 1: {
                                portraitSprite.drawFrame(graphics, 1 + fadeAlpha, 120, 0, 0, 0, 0, 0);
                                cache.setPalette(7);
                                cache.drawString(graphics, getString(0, 125), 2, 1, 20);
                                graphics.setColor(0x303030);
                                fillRect(graphics, 5, 74, 95, 16);

                                cache.drawString(graphics, getString(8, Callback.nameIds[fadeAlpha]), 52, 82, 3);
                                graphics.setColor(0x909090);
                                fillRect(graphics, 5, 112, 310, 96);
                                cache.setPalette(6);
                                String s = getString(8, Callback.nameIds[fadeAlpha] + 1);
                                cache.drawSubstring(graphics, s, 160, 119, 0x11, 0, s.length());
                                // The arrows show that fadeAlpha ranges from 0 to 2. The right
                                // arrow appears below 2 and the left arrow above 0. arrowPositions
                                // holds one x, y pair per value of fadeAlpha.
                                if (fadeAlpha < 2) {
                                    characterSprite.drawFrame(graphics, 14, Constants.arrowPositions[fadeAlpha << 1], Constants.arrowPositions[(fadeAlpha << 1) + 1], 0, 0, 0, 4);
                                }
                                if (fadeAlpha > 0) {
                                    characterSprite.drawFrame(graphics, 15, Constants.arrowPositions[fadeAlpha << 1] - 36, Constants.arrowPositions[(fadeAlpha << 1) + 1], 0, 0, 0, 4);
                                }
                                drawDialog(getString(0, 18), "");
                                break;
                            }
                            case 2: {
                                portraitSprite.drawFrame(graphics, 1 + fadeAlpha, 120, 0, 0, 0, 0, 0);
                                cache.setPalette(7);
                                cache.drawString(graphics, getString(0, 126), 2, 1, 20);
                                graphics.setColor(0x303030);
                                fillRect(graphics, 5, 74, 95, 16);
                                cache.drawString(graphics, getString(8, Callback.nameIds[fadeAlpha]), 52, 82, 3);

                                graphics.setColor(0x434343);
                                for (int i2 = 0; i2 < 4; i2++) {
                                    fillRect(graphics, 20, 112 + i2 * 25, 280, 18);
                                }
                                int y = 112;
                                // Four rows are visible. top is scrollLimit - 4 once the list is
                                // longer than four, otherwise -1. Row i2 shows option top + i2 +
                                // 1, and scrollPos holds that same option index. With scrollLimit
                                // 6, top is 2 and the rows show options 3 to 6.
                                int top = scrollLimit >= 4 ? (scrollLimit - 4) : -1;
                                int index = top;
                                for (int i2 = 0; i2 < 4; i2++) {
                                    if (isPrevPointerInside(20, y, 280, 18) || i2 == scrollPos - top - 1) {
                                        scrollPos = top + i2 + 1;
                                        graphics.setColor(0xE60000);
                                        setMirroredClip(graphics, 0, y - 2, 320, 21);
                                        drawLine(graphics, 19, y - 2, 301, y - 2);
                                        drawRect(graphics, 20, y, 280, 18);
                                        drawRect(graphics, 19, y - 2, 282, 21);
                                        characterSprite.drawFrame(graphics, 1, 10, y + 3, 0, 0, 0, 0);
                                    }
                                    // index is incremented before it is used, so the first row
                                    // shows option top + 1 and not top.
                                    cache.drawString(graphics, getString(8, Callback.optionIds[fadeAlpha][++index]), 160, y + 9 - 2, 3);
                                    setMirroredClip(graphics, 0, 0, 320, 240);
                                    if (scrollPos != 0) {
                                        sprites[30].paintFrame(graphics, 4, 160, 102, 0, 0, 0);
                                    }
                                    // The down arrow stays visible until scrollPos reaches 7.
                                    if (scrollPos < 7) {
                                        sprites[30].paintFrame(graphics, 6, 160, 212, 0, 0, 0);
                                    }
                                    if (isPointerInside(20, y, 280, 18)) {
                                        handleTouchAction(32);
                                    }
                                    y += 25;
                                }
                                drawDialog(getString(0, 18), "");
                                break;
                            }
                            case 4:
                            case 5: {
                                graphics.setClip(0, 0, 240, 320);
                                graphics.setColor(0xcbcbcb);
                                fillRect(graphics, 0, 0, 320, 240);
                                portraitSprite.drawFrame(graphics, 1 + fadeAlpha, 120, 0, 0, 0, 0, 0);
                                cache.setPalette(7);
                                cache.drawString(graphics, getString(0, 127), 2, 1, 20);
                                graphics.setClip(0, 0, 240, 320);
                                graphics.setColor(0);
                                fillRect(graphics, 0, 60, 70, 16);
                                cache.drawString(graphics, getString(0, 117), 35, 68, 3);
                                for (int i2 = 0; i2 < 5; i2++) {
                                    characterSprite.drawFrame(graphics, 4, characterSprite.getFrameWidth(4) * i2, 76, 0, 0, 0, 0);
                                }
                                // Each scrollPos owns four consecutive entries in requirements,
                                // starting at scrollPos << 2. Entry 0 sets how many marks are
                                // filled, entry 2 is printed as a number, and entry 3 is added to
                                // the progress denominator.
                                for (int i2 = 0; i2 < Callback.requirements[fadeAlpha][scrollPos << 2]; i2++) {
                                    characterSprite.drawFrame(graphics, 3, characterSprite.getFrameWidth(3) * i2, 76, 0, 0, 0, 0);
                                }
                                graphics.setColor(0);
                                fillRect(graphics, 240, 58, 80, 16);
                                graphics.setColor(0x989898);
                                fillRect(graphics, 240, 74, 80, 16);
                                cache.drawString(graphics, getString(0, 118), 280, 66, 3);
                                cache.drawString(graphics, Callback.requirements[fadeAlpha][(scrollPos << 2) + 2] + getString(0, 119), 280, 82, 3);

                                graphics.setColor(0x303030);
                                fillRect(graphics, 60, 92, 190, 16);
                                graphics.setColor(0x989898);
                                fillRect(graphics, 60, 108, 190, 5);
                                graphics.setColor(0x303030);
                                fillRect(graphics, 60, 148, 190, 15);

                                cache.drawString(graphics, getString(0, 120), 155, 100, 3);

                                cache.drawString(graphics, getString(0, 123), 155, 155, 3);

                                graphics.setClip(0, 0, 240, 320);
                                int x = 60;

                                for (int i1 = 0; i1 < 5; i1++) {
                                    if (i1 == dragY) {
                                        graphics.setColor(0xff0000);
                                        fillRect(graphics, x - 2, 114, characterSprite.getFrameWidth(16) + 4, characterSprite.getFrameHeight(16) + 4);

                                        if (keyCode == 4) {
                                            if (dragY > 0) {
                                                characterSprite.paintFrame(graphics, 15, x - 2, 116 + characterSprite.getFrameHeight(16) / 2, 0, 0, 0);
                                            }
                                            if (dragY < 4) {
                                                characterSprite.paintFrame(graphics, 14, x + characterSprite.getFrameWidth(16) + 4, 116 + characterSprite.getFrameWidth(16) / 2, 0, 0, 0);
                                            }
                                        }
                                    }

                                    if (assignedSlots[i1] >= 0) {
                                        // The sign of itemCounts marks which items sit in an
                                        // assigned slot. The lower row uses it to pick the module:
                                        // module 7 - count when negative, 7 + count when positive.
                                        // An item can only be assigned if it is not already in
                                        // assignedSlots, so each count is negated at most once in
                                        // this pass.
                                        itemCounts[assignedSlots[i1]] = (short) (-itemCounts[assignedSlots[i1]]);
                                        characterSprite.paintFrame(graphics, 17, x, 116, 0, 0, 0);
                                    } else {
                                        characterSprite.paintFrame(graphics, 16, x, 116, 0, 0, 0);
                                    }
                                    if (isPrevPointerInside(x - 5, 111, 40, 40)) {
                                        int wear = 0, filled = 0;
                                        for (int i5 = 0; i5 < 5; i5++) {
                                            if (assignedSlots[i5] != -1) {
                                                wear++;
                                            }
                                        }
                                        for (int i5 = 0; i5 < 5; i5++) {
                                            if (itemCounts[i5] != 0 || itemCounts[i5] >= 5) {
                                                filled++;
                                            }
                                        }
                                        // An upper slot can be selected only while more items have
                                        // a non-zero count than slots are already assigned, so
                                        // every selected slot can still receive an item.
                                        if (keyCode != 5 && filled > wear) {
                                            dragY = i1;
                                        }
                                        if (isPointerInside(x - 5, 111, 40, 40)) {
                                            int i;
                                            // This finds the first item with a non-zero count and
                                            // moves the focus to the lower row. When all counts
                                            // are zero, the focus stays where it is.
                                            for (i = 0; i < 5 && (itemCounts[i] == 0 && itemCounts[i] < 5); i++) {
                                            }
                                            if (i < 5) {
                                                dragX = i;
                                                keyCode = 5;
                                            }
                                        }
                                        needsRedraw = true;
                                    }
                                    x += 40;
                                }

                                int x2 = 60;
                                for (int i1 = 0; i1 < 5; i1++) {
                                    if (i1 == dragX) {
                                        graphics.setColor(0xff0000);
                                        fillRect(graphics, x2 - 2, 166, characterSprite.getFrameWidth(17) + 4, characterSprite.getFrameHeight(17) + 4);
                                        if (keyCode == 5) {
                                            if (dragX > 0) {
                                                characterSprite.paintFrame(graphics, 15, x2 - 2, 168 + characterSprite.getFrameHeight(17) / 2, 0, 0, 0);
                                            }
                                            if (dragX < 4) {
                                                characterSprite.paintFrame(graphics, 14, x2 + characterSprite.getFrameWidth(17) + 4, 168 + characterSprite.getFrameWidth(17) / 2, 0, 0, 0);
                                            }
                                        }
                                    }
                                    characterSprite.paintFrame(graphics, 17, x2, 168, 0, 0, 0);
                                    if (itemCounts[i1] < 0) {
                                        characterSprite.paintModule(graphics, 5, x2 + 5, 173, 0);
                                        characterSprite.paintModule(graphics, 7 - itemCounts[i1], x2 + 25, 193, 0);
                                    } else if (itemCounts[i1] > 0) {
                                        characterSprite.paintModule(graphics, 7 + itemCounts[i1], x2 + 25, 193, 0);
                                    } else {
                                        characterSprite.paintModule(graphics, 6, x2 + 25 - 2, 190, 0);
                                    }
                                    if (isPrevPointerInside(x2 - 5, 163, 40, 40)) {
                                        // An item can be picked only when it is unassigned and its
                                        // count is non-zero and below 5. A negative count also
                                        // passes the < 5 test, but those items are already
                                        // excluded by indexOfSlot.
                                        if (keyCode != 4 && indexOfSlot(assignedSlots, i1) == -1 && itemCounts[i1] < 5 && itemCounts[i1] != 0) {
                                            dragX = i1;
                                        }
                                        if (isPointerInside(x2 - 5, 163, 40, 40) && indexOfSlot(assignedSlots, i1) == -1 && itemCounts[i1] < 5 && itemCounts[i1] != 0) {
                                            new StringBuffer().append("i======").append(i1);
                                            assignedSlots[dragY] = (short) i1;
                                            keyCode = 4;
                                        }
                                        needsRedraw = true;
                                    }
                                    if (i1 < 4) {
                                        x2 += 40;
                                    }
                                }

                                if (keyCode == 5 && itemCounts[dragX] != 0 && indexOfSlot(assignedSlots, dragX) == -1) {
                                    int n = itemCounts[dragX] - 1;
                                    // This is the percentage of the way from the item's current
                                    // level threshold to the next one. An item already at level 5
                                    // (n == 4) shows a full bar. With thresholds 100 and 200 and a
                                    // score of 150, the result is 50%, which fills 94 of the 188
                                    // px.
                                    int n2 = (n == 4 ? 100 : (100 * (guildScores[dragX] - Callback.levelThresholds[n]) / (Callback.levelThresholds[n + 1] - Callback.levelThresholds[n])));
                                    graphics.setColor(0xff0000);
                                    fillRect(graphics, 60, 201, 190, 10);

                                    graphics.setColor(0x787878);
                                    fillRect(graphics, 61, 202, 188, 8);
                                    graphics.setColor(0xffffff);
                                    fillRect(graphics, 61, 202, n2 * 188 / 100, 8);
                                    cache.setPalette(7);
                                    if (n < 4) {
                                        // These are the points still needed to reach the next
                                        // level. The next level number is shown as count + 1.
                                        int n3 = Callback.levelThresholds[n + 1] - guildScores[dragX];
                                        cache.setPalette(3);
                                        cache.drawString(graphics, n3 + getString(0, 122) + (itemCounts[dragX] + 1), 160, 216, 3);
                                        cache.setPalette(7);
                                    } else {
                                        cache.drawString(graphics, getString(0, 124), 160, 216, 3);
                                    }
                                }
                                graphics.setColor(0xffffff);
                                // The slot cost is measured against five times the first
                                // requirement entry plus the fourth, and capped at 100%. With
                                // requirements 2 and 10 and a cost of 15, the bar shows 75%, which
                                // is 141 of 188 px.
                                progressPercent = 100 * sumSlotCost() / (5 * Callback.requirements[fadeAlpha][scrollPos << 2] + Callback.requirements[fadeAlpha][(scrollPos << 2) + 3]);
                                if (progressPercent > 100) {
                                    progressPercent = 100;
                                }
                                fillRect(graphics, 61, 109, 188 * progressPercent / 100, 3);
                                // The second dialog label appears only while at least one item
                                // index 0 to 4 is in assignedSlots.
                                if (indexOfSlot(assignedSlots, 0) != -1 || indexOfSlot(assignedSlots, 1) != -1 || indexOfSlot(assignedSlots, 2) != -1
                                        || indexOfSlot(assignedSlots, 3) != -1 || indexOfSlot(assignedSlots, 4) != -1) {
                                    drawDialog(getString(0, 18), getString(0, 91));
                                } else {
                                    drawDialog(getString(0, 18), "");
                                }
                                break;
                            }
                            case 7:
                                drawMissionResult();
                                break;
                            default:
                                break;
                        }
                        updateMenuInput();
                    } else {
                        if (messageActive) {
                            updateMessageScreen();
                        }
                    }
                    break;
                case 5: {
                    needsRedraw = true;
                    drawSplash(lastState == 14 ? -1 : 0);
                    showMenu(999, 160, 80);
                    cache.setPalette(1);
                    cache.drawString(graphics, getString(0, 6), 160, 70, 17);
                    if (lastState == 14) {
                        cache.setPalette(7);
                    } else {
                        cache.setPalette(8);
                    }
                    String text = getString(0, 61 + cursor2);
                    cache.drawSubstring(graphics, text, 160, 140, 3, 0, text.length());
                    String pageText = "" + (cursor2 + 1) + " / " + 5;
                    cache.drawSubstring(graphics, pageText, 160, 240, 3 | 0x20, 0, pageText.length());
                    cache.setPalette(0);
                    drawDialog(getString(0, 18), null);

                    if (isHeld(0x2040) || isHeld(0x1010) || isHeld(131072)) {
                        needsRedraw = true;
                    }
                    if (isHeld(0x2040) || isPointerInside(257, 80, 55, 80)) {
                        // The help pages wrap around, so next from page 4 goes to page 0 and
                        // previous from page 0 goes to page 4. Page cursor2 shows string 61 +
                        // cursor2.
                        cursor2 = (cursor2 + 1) % 5;
                    } else if (isHeld(0x1010) || isPointerInside(8, 80, 55, 80)) {
                        cursor2 = (cursor2 < 1) ? 4 : (cursor2 - 1);
                    }
                    if (isHeld(131072)) {
                        // Leaving help returns to whichever screen opened it, with both page and
                        // scroll reset.
                        changeScreen(lastState);
                        playSound(30);
                        cursor2 = 0;
                        scrollOffset = 0;
                    }
                    break;
                }
                case 6:
                case 20:
                    updateResults();
                    break;

                case 7: {
                    // The overlay image is created once and reused on every frame of this screen.
                    // Its Graphics is dropped again once the overlay is drawn.
                    if (offscreenImage == null) {
                        offscreenImage = Image.createImage(320, 240);
                    }
                    backBuffer = offscreenGraphics = offscreenImage.getGraphics();
                    KeyState.drawOverlay(offscreenGraphics);

                    offscreenGraphics = null;
                    backBuffer = graphics;
                    drawTiledBackground(graphics, offscreenImage);
                    int n = 0;
                    if (isHeld(0x4004)) {
                        n = 21;
                    } else if (isHeld(0x8100)) {
                        n = 32;
                    } else if (isHeld(0x1010)) {
                        n = 23;
                    } else if (isHeld(0x2040)) {
                        n = 24;
                    } else if (isHeld(131072)) {
                        n = 26;
                    } else if (isHeld(0x50020)) {
                        n = 25;
                    }
                    if (KeyState.handleKey(n)) {
                        changeScreen(2);
                        // A non-negative pendingLevel is played as the sound. Otherwise sound 0 is
                        // played.
                        if (pendingLevel >= 0) {
                            playSound(pendingLevel);
                        } else {
                            playSound(0);
                        }
                    }
                    break;
                }
                case 8:
                    updateGame();
                    break;

                case 9:
                    if (stage != 6) {
                        // animTimer is kept below 50, except in stage 6.
                        animTimer %= 50;
                    }
                    drawIntro();
                    // The intro only advances when loadStep reports done and a confirm key or
                    // pointer tap arrives on the same frame.
                    if (loadStep(frameCounter) && (isHeld(0x10020) || isPointerOnScroll())) {
                        graphics.setColor(0);
                        fillRect(graphics, 0, 0, 320, 240);
                        changeScreen(8);
                        freeImages();
                        titleText = null;
                    }
                    System.gc();
                    break;

                case 12:
                case 13:
                    drawMenuScreen();
                    break;

                case 14:
                    redrawWorld = true;
                    if (!messageActive) {
                        drawSplash(-1);
                        cache.setPalette(0);
                        drawMenu(1, 160, 60);
                        needsRedraw = true;

                        if (isHeld(0x4004) || isHeld(0x8100) || isHeld(32) || isHeld(131072) || isHeld(0x40000) || isHeld(65536)) {
                            needsRedraw = true;
                        }
                    }
                    if (messageActive) {
                        updateMessageScreen();
                    }
                    // Any held key sets frameCounter back to 0, so counting starts over from the
                    // last input.
                    if (keysHeld != 0) {
                        frameCounter = 0;
                    }
                    if (!messageActive) {
                        moveCursor(activeLayouts[1].length);
                    }
                    handleInput(1);
                    if (resetPending) {
                        resetPending = false;
                    }
                    break;

                case 15:
                    updateEnding();
                    break;

                case 17:
                    renderWorld();
                    tick();
                    break;
                case 18:
                    // A full repaint uses the whole clip. Otherwise only a narrow strip is
                    // redrawn, which covers the blinking prompt.
                    if (needsRedraw) {
                        graphics.setClip(0, 0, 240, 320);
                        needsRedraw = false;
                    } else {
                        graphics.setClip(80, 0, 20, 320);
                    }

                    try {
                        if (hudPanel == null) {
                            openResource("/2");
                            hudPanel = loadSprite(3);
                            hudPanel.buildCache(0, 0, -1, -1);
                            hudPanel.freeRawData(true);
                            releaseStream();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    hudPanel.paintFrame(graphics, 0, 160, 120, 0, 0, 0);
                    cache.setPalette(1);

                    // This prompt shows on frames 6 to 9 of every 10, which is opposite in phase
                    // to the other blinking prompts.
                    if (frameCounter % 10 > 5) {
                        cache.drawString(graphics, getString(0, 9), 160, 140, 17);
                    }

                    if (isHeld(0x10020) || isPointerOnScroll()) {
                        changeScreen(2);
                    }

                    break;

                case 19:
                    cache.setPalette(1);
                    cache.drawString(graphics, getString(0, 85), 160, 104, 17);
                    cache.setPalette(0);
                    if (frameCounter % 10 < 5) {
                        String s = getString(0, 86);
                        cache.drawSubstring(graphics, s, 160, 180, 17, 0, s.length());
                    }
                    drawDialog(getString(0, 18), getString(0, 17));

                    // Only pages whose first offset is below the unlocked count can be entered.
                    // The cursor moves over pages 0 to 2, and only onto unlocked ones.
                    if (isHeld(0x50020)) {
                        if (levelOffsets[cursor2] < counters[currentLevel]) {
                            currentPage = cursor2;

                            cursor2 = 0;
                            changeScreen(2);
                            menuCursor = 2;
                        }
                    } else if (isHeld(131072)) {
                        changeScreen(2);
                    } else if (isHeld(0x1010) && cursor2 > 0) {
                        cursor2--;
                    } else if (isHeld(0x2040) && cursor2 < 2 && counters[currentLevel] > levelOffsets[cursor2 + 1]) {
                        cursor2++;
                    }

                    break;
                case 21:
                    // A redraw is forced every fifth frame even without input, so the blinking
                    // prompt keeps updating.
                    if (frameCounter % 5 == 0) {
                        needsRedraw = true;
                    }
                    if (isHeld(131072) || isHeld(0x50020)) {
                        needsRedraw = true;
                    }
                    if (needsRedraw) {
                        needsRedraw = true;
                        graphics.setClip(0, 0, 240, 320);

                        if (redrawWorld) {
                            renderWorld();
                            redrawWorld = false;
                        }
                        switch (levelStep) {
                            case 0:
                            case 4:
                            case 5: {
                                int n2 = cache.getTextHeight(optionLabels[0]);
                                int n3 = 240 - n2 - 25 - 2;
                                graphics.setColor(0);
                                fillRect(graphics, 0, n3 - 3, 320, 240 - n2);
                                drawSeparator(0, n3 - 1, 320, n2 + 4);
                                cache.setPalette(7);
                                String label = optionLabels[0];
                                short[] lines = cache.wrapText(label, 310, false);
                                cache.drawWrappedText(graphics, label, lines, 160, n3 + (n2 >> 1), optionScroll, 2, 3, -1, false);

                                if (frameCounter % 10 < 5) {
                                    int fontId = cache.getPalette();
                                    cache.setPalette(0);
                                    cache.drawString(graphics, getString(0, 9), 160, 227, 0x11);
                                    cache.setPalette(fontId);
                                }

                                if (isHeld(0x10020) || isPointerOnScroll()) {
                                    // The text scrolls 2 lines per press and ends on the press
                                    // made after the last lines are visible. With lines[0] at 7,
                                    // presses move optionScroll through 0, 2, 4 and 6, and the
                                    // press at 6 (6 >= 5) leaves.
                                    if (optionScroll >= lines[0] - 2) {
                                        optionScroll = 0;

                                        levelStep = -1;
                                        if (levelStep == 5) {
                                            changeScreen(15);
                                        } else {
                                            changeScreen(8);
                                        }
                                        break;
                                    }

                                    if (optionScroll < lines[0] - 2) {
                                        optionScroll += 2;
                                    }
                                    playEffect(28, false);
                                }
                                break;
                            }
                            case 1:
                            case 2:
                            case 3: {
                                setMirroredClip(graphics, 0, 0, 320, 240);

                                int n6 = cache.getTextHeight(optionLabels[levelPos]);
                                if (levelTypes[levelPos] == 1) {
                                    speakerPortrait.setAnimation(39);
                                    speakerPortrait.posY = n6 + 2;
                                } else if (levelTypes[levelPos] == 2) {
                                    speakerPortrait.setAnimation(37);
                                    speakerPortrait.posY = 0;
                                } else if (levelTypes[levelPos] == 3) {
                                    speakerPortrait.setAnimation(38);
                                    speakerPortrait.posY = 19;
                                } else if (levelTypes[levelPos] == 4) {
                                    speakerPortrait.setAnimation(58);
                                    speakerPortrait.posY = 19;
                                } else if (levelTypes[levelPos] == 5) {
                                    speakerPortrait.setAnimation(59);
                                    speakerPortrait.posY = 19;
                                } else if (levelTypes[levelPos] == 6) {
                                    speakerPortrait.setAnimation(60);
                                    speakerPortrait.posY = 19;
                                } else if (levelTypes[levelPos] == 7) {
                                    speakerPortrait.setAnimation(61);
                                    speakerPortrait.posY = 19;
                                } else {
                                    speakerPortrait.setAnimation(38);
                                    speakerPortrait.posY = 19;
                                }

                                graphics.setColor(0);
                                fillRect(graphics, 0, 240 - n6, 320, n6);
                                drawSeparator(0, 2, 320, n6);

                                speakerPortrait.drawAt(0, 0);
                                cache.setPalette(7);

                                String s = optionLabels[levelPos];

                                short[] lines = cache.wrapText(s, 220, false);
                                cache.drawWrappedText(graphics, s, lines, 60, 6, optionScroll, 2, 20, -1, false);
                                if (isPrevPointerInside(280, 0, 40, 40)) {
                                    sprites[30].paintFrame(graphics, 1, 298, 20, 0, 0, 0);
                                } else {
                                    sprites[30].paintFrame(graphics, 0, 298, 20, 0, 0, 0);
                                }

                                if (frameCounter % 10 < 5) {
                                    int fontId = cache.getPalette();
                                    cache.setPalette(0);
                                    cache.drawString(graphics, getString(0, 9), 160, 225, 0x11);
                                    cache.setPalette(fontId);
                                }
                                if (isHeld(0x10020) || isPointerOnScroll()) {
                                    // A press first scrolls the current entry. It moves to the
                                    // next entry only once the current one has been shown to its
                                    // end.
                                    if (levelPos < levelMax && optionScroll >= lines[0] - 2) {
                                        levelPos++;
                                        optionScroll = 0;
                                    } else {
                                        if (optionScroll < lines[0] - 2) {
                                            optionScroll += 2;
                                        }
                                        playEffect(28, false);
                                    }
                                    needsRedraw = true;
                                }
                                // In a new game this key skips straight to the last entry.
                                if (isNewGame && isHeld(131072)) {
                                    levelPos = levelMax;
                                    isNewGame = false;
                                } else {
                                    if (isNewGame) {
                                        drawDialog(getString(0, 20), "");
                                    }
                                    // The dialogue stays on this screen until levelPos reaches
                                    // levelMax. The code after this point runs only on the last
                                    // entry.
                                    if (levelPos != levelMax) {
                                        break;
                                    }
                                    if (levelStep == 1) {
                                        if (stage == 7) {
                                            stage = 0;
                                            resetStage();
                                            changeScreen(2);
                                        } else {
                                            changeScreen(8);
                                        }
                                        break;
                                    }
                                    if (levelStep == 3) {
                                        changeScreen(15);
                                        break;
                                    }
                                    if (isNewGame) {
                                        isNewGame = false;
                                    } else if (sceneIndex > -1) {
                                        startScene(sceneIndex);
                                    } else if (Sprite2.activeActor != null && Sprite2.activeActor.action == 21 && Sprite2.activeActor.actionStep == 0) {
                                        Sprite2.activeActor.setAnimation(0);
                                    }
                                }
                                changeScreen(8);
                                break;
                            }
                            default:
                                break;
                        }
                        dialogShown = true;
                    }
                    // This exit is checked on every frame, even when nothing was redrawn.
                    if (isHeld(0x40000) || isPointerInside(280, 0, 40, 40)) {
                        cursor2 = 0;
                        changeScreen(14);
                    }
                    break;
                case 23:
                    if (isHeld(0x4004) || isHeld(0x8100)) {
                        needsRedraw = true;
                    }
                    drawSplash(0);
                    moveCursor(activeLayouts[5].length);
                    drawMenu(5, 160, 140);
                    graphics.setClip(0, 0, 240, 320);
                    cache.setPalette(7);
                    cache.drawString(graphics, getString(0, 21), 160, 100, 3);
                    if (isHeld(0x50020)) {
                        // The first choice turns sound on at volume 96. Any other choice turns it
                        // off and sets volume 23. Loading then starts with frameCounter at 0.
                        if (cursor2 == 0) {
                            soundEnabled = true;
                            soundPaused = false;
                            soundVolume = 96;
                        } else {
                            soundEnabled = false;
                            soundPaused = false;
                            soundVolume = 23;
                        }
                        changeScreen(32);
                        frameCounter = 0;
                    }
                    break;
                case 24:
                case 25:
                    updateResults();
                    break;
                case 26:
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    cache.setPalette(7);
                    // Each of the three splash pages starts with a full black fill and a fresh
                    // pauseTimer, at frames 1, 16 and 24.
                    if (frameCounter == 1 || frameCounter == 16 || frameCounter == 24) {
                        fillRect(graphics, 0, 0, 320, 240);
                        pauseTimer = System.currentTimeMillis();
                    }
                    if (frameCounter < 16) {
                        if (frameCounter == 1) {
                            try {
                                // The image is only loaded when background is null. Screen 1
                                // clears it before coming here so that this page does not reuse
                                // the logo.
                                if (background == null) {
                                    background = Image.createImage("/u.png");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            backBuffer = graphics;
                            drawImage(backBuffer, background, 160, 60, 3, true);
                            String s = getString(0, 77);
                            cache.drawSubstring(graphics, s, 160, 170, 3, 0, s.length());
                        }
                        // Frame 2 does the heavy loading, after frame 1 has already put the first
                        // splash page on screen.
                        if (frameCounter == 2) {
                            try {
                                openResource("/4");
                                sprites[26] = loadSprite(26);
                                sprites[30] = loadSprite(30);
                                sprites[26].setCacheMode(2);
                                sprites[30].setCacheMode(2);
                                releaseStream();
                                sprites[17] = loadSprite(17);
                                if (sprites[17] != null) {
                                    sprites[17].buildCache(0, 0, -1, -1);
                                    sprites[17].freeRawData(true);
                                }
                                sprites[16] = loadSprite(16);
                                sprites[16].buildCache(0, 0, -1, -1);
                                sprites[16].freeRawData(true);
                                loadResources();
                                try {
                                    initMenus();
                                    KeyState.init(GloftACRE.instance, GloftACRE.display, 320, 240);
                                    // Devices with a pointer get wideLayouts, the others
                                    // narrowLayouts. Every later activeLayouts lookup depends on
                                    // this choice.
                                    if (!KeyState.hasPointer()) {
                                        activeLayouts = narrowLayouts;
                                    } else {
                                        activeLayouts = wideLayouts;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Sprite.configure(2, 10);
                                initGame();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (frameCounter == 15) {
                            // Keep each splash page up for at least three seconds
                            try {
                                // The sleep pads each page to three seconds. If the page has been
                                // up for 1200 ms, it sleeps another 1800 ms. It only waits, and
                                // never shortens a page.
                                if (System.currentTimeMillis() - pauseTimer < 3000L) {
                                    Thread.sleep(3000L - (System.currentTimeMillis() - pauseTimer));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    if (frameCounter < 24) {
                        String s = getString(0, 79);
                        cache.drawSubstring(graphics, s, 160, 120, 3, 0, s.length());
                        // The image is released on the second page because only the first page
                        // draws it.
                        background = null;
                        if (frameCounter == 23) {
                            try {
                                if (System.currentTimeMillis() - pauseTimer < 3000L) {
                                    Thread.sleep(3000L - (System.currentTimeMillis() - pauseTimer));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    if (frameCounter < 32) {
                        String s = getString(0, 80);
                        cache.drawSubstring(graphics, s, 160, 120, 3, 0, s.length());
                        if (frameCounter == 31) {
                            try {
                                if (System.currentTimeMillis() - pauseTimer < 3000L) {
                                    Thread.sleep(3000L - (System.currentTimeMillis() - pauseTimer));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    changeScreen(23);
                    break;
                case 27: {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillRect(graphics, 0, 0, 320, 240);
                    cache.setPalette(7);
                    String s = getString(0, 84);
                    cache.drawSubstring(graphics, s, 160, 120, 3, 0, s.length());
                    drawDialog("", getString(0, 17));
                    if (isHeld(0x50020)) {
                        // When canSave fails, this returns to screen 2 and nothing is written.
                        if (canSave()) {
                            // Flag 16 is set together with the save. Screen 2 only blinks its
                            // pointer hint while flag 16 is clear.
                            setFlag(16);
                            writeByte(saveData, 10, (byte) savedOption);
                            syncSaveData(true);
                            changeScreen(7);
                            KeyState.showMessage(getString(0, 26) + "...", 0);
                            break;
                        }
                        changeScreen(2);
                    }
                    break;
                }
                case 30:
                case 301:
                case 302:
                    updateExtraScreen();
                    break;
                case 32:
                    try {
                        // Loading is spread over frames 2, 3, 4, 6, 8 and 10 so the bar below can
                        // repaint in between. frameCounter is set to 0 before moving to screen 18.
                        if (frameCounter == 2) {
                            KeyState.init(GloftACRE.instance, GloftACRE.display, 320, 240);
                            if (!KeyState.hasPointer()) {
                                activeLayouts = narrowLayouts;
                            } else {
                                activeLayouts = wideLayouts;
                            }
                            syncSaveData(false);
                            // Byte 8 of saveData holds the current level and byte 10 holds
                            // savedOption, the same byte that screen 27 writes.
                            currentLevel = saveData[8];
                            savedOption = saveData[10];
                        } else if (frameCounter == 3) {
                            loadStrings(8);
                            initMenus();
                        } else if (frameCounter == 4) {
                            prepareScreen();
                            String appProperty = ((MIDlet) GloftACRE.instance).getAppProperty("HAS-BLOOD");
                            // Blood is on only when the property exists and equals "1". When the
                            // property is absent, it is off.
                            hasBlood = appProperty == null ? false : appProperty.equals("1");
                        } else if (frameCounter == 6) {
                            loadGameData();
                        } else if (frameCounter == 8) {
                            openResource("/4");
                            sprites[17] = loadSprite(17);
                            sprites[16] = loadSprite(16);
                            sprites[17].setCacheMode(2);
                            Sprite.configure(2, 10);
                            releaseStream();
                        } else if (frameCounter == 10) {
                            loadResources();
                        } else if (frameCounter > 10) {
                            frameCounter = 0;
                            changeScreen(18);
                            playEffect(0, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (frameCounter > 0) {
                        // Loading bar
                        graphics.setColor(0);
                        fillRect(graphics, 0, 0, 320, 240);
                        graphics.setColor(0xffffff);
                        drawRect(graphics, 30, 221, 260, 10);
                        graphics.setColor(0xff0000);
                        // The bar grows by a tenth per load frame. At frame 5 it is 259 * 5 / 10 =
                        // 129 px. After frame 10 the counter is set to 0, and the frameCounter > 0
                        // test below then skips drawing so the bar never overruns.
                        fillRect(graphics, 31, 221, 259 * frameCounter / 10, 9);
                        cache.setPalette(7);
                        cache.drawString(graphics, getString(0, 26), 160, 210, 3);
                    }
                    break;
                case 33:
                    updateInfoScreen();
                    break;
                case 34:
                    updateRecordScreen();
                    break;
                case 35:
                    updateGalleryScreen();
                    break;
                default:
                    break;
            }

            updatePointerState();
            Thread.sleep(10L);
            // The platform Graphics is not kept past this call.
            graphics = null;
            // Roll the key state over to the next frame
            if (keysHeld != 0) {
                // lastHeld keeps the most recent non-empty keysHeld. heldFrames counts the frames
                // since it was set.
                lastHeld = keysHeld;
                heldFrames = 0;
            }
            heldFrames++;
            // keyHoldFrames goes back to -1 whenever the pressed set changes. The increment below
            // then makes the first frame of a new hold read 0, the second 1, and so on. With
            // nothing pressed it stays at -1.
            if (keysPressed != keysDown) {
                keyHoldFrames = -1;
            }

            if (keysPressed != 0) {
                keyHoldFrames++;
            }
            keysPressed = keysDown;
            keysHeld = keyBits;
            keysReleased = keysLatched;
            keyBits = 0;
            keysLatched = 0;
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }
}
