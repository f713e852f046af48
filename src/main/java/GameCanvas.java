import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Single full-screen canvas whose state is almost entirely static, so every field outlives any one
 * instance and the most recently constructed canvas is the one reachable through instance.
 */
final class GameCanvas extends Canvas implements Constants, Callback, Runnable {
    static GameCanvas instance;
    private static Graphics backBuffer = null;
    private static Graphics frontGraphics = null;
    static int screenWidth = 320;
    static int canvasHeightDefault = 240;
    private static Display display;
    private static long startTime;
    public static int screenId;
    private static int lastState;
    public static int frameCounter;
    private static long lastFrameTime;
    private static long frameDurationMillis;
    private static boolean busy;
    private static int fixedOne = 256;
    private static Random random;
    private static int angleScale = 256;
    /**
     * Multiplies before dividing so integer division keeps the value: with angleScale 256 this
     * gives 90 * 256 / 360 = 64, and the lines below give 128, 192 and 256. Dividing 90 by 360
     * first would give 0.
     */
    static final int quarterTurn = 90 * angleScale / 360;
    private static int halfTurn = 180 * angleScale / 360;
    private static int threeQuarterTurn = 270 * angleScale / 360;
    private static int fullTurn = 360 * angleScale / 360;
    private static String currentPath;
    private static InputStream resourceStream;
    private static int sourceType;
    private static byte[] preloadedBytes;
    private static int preloadOffset;
    private static int bytesRead;
    private static int bufferLimit = 804;
    private static int bytesConsumed = 0;
    private static short lastBlockEnd;
    private static int[] blockValues;
    private static short blockCount;
    private static short[] blockStarts;
    private static int blockIndex;
    static int lastByte;
    private static boolean chunkPending;
    private static byte[] skipBuffer;
    private static byte[][] resourceChunks;
    private static RecordStore recordStore;
    private static int tintRgb;
    private static int[] tintTable;
    private static boolean fadeActive = false;
    /**
     * A static final boolean constant lets the compiler drop any code guarded by it while it stays
     * false.
     */
    static final boolean debugEnabled = false;
    static int pendingStep = 0;
    static int[][] sceneTable = null;
    private static Hashtable directionKeyMap;
    private static Hashtable keyCodeMap;
    private static Image hudImage = null;
    static Image tileImage = null;
    private static int tickCount = 0;
    private static Sprite fontSprite;
    private static Sprite bottomLayer;
    private static Sprite topLayer;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image overlayImage;
    private static Graphics screenGraphics;
    private static long lastPaintMillis;
    public static int[] cameraBounds = new int[4];
    private static int cameraFrameFlags = 1;
    public static int cameraResetBit = 2;
    public static int cameraFollowBit = 4;
    private static boolean focusLost = false;
    public static Sprite2 cameraFocus;
    public static Sprite2 cameraArea;
    private static int[] blockedTileStack = new int[500];
    private static int blockedTileTop = -1;
    private static boolean confirmDialogOpen;
    private static Image cachedImage;
    private static boolean redrawRequested;
    private static int[] portalEntryMarquee = new int[3];
    private static long splashStartMillis = 0;
    private static Sprite extraLayer;
    private static Sprite backdropSprite;
    private static boolean hasAssignment = false;
    private static int missionGiver = 0;
    private static int lastVisibleMission = 0;
    private static int selectedMission = 0;
    private static int selectedGuildSlot = -1;
    private static int selectedPosition = 0;
    private static boolean missionSucceeded = true;
    private static int successChance = 0;
    private static int progressTick = 0;
    private static Sprite iconSprite = null;
    private static Sprite characterSprite = null;
    private static short guildStep = 1;
    private static boolean isNewGame = false;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static boolean isEditing;
    /**
     * Nine entries, one per row of the nine-row layout tables below. Any index into one of them
     * must stay in 0 to 8.
     */
    static int[] layoutTypes = new int[] {
        0, 0, 0, 1, 1, 1, 1, 1, 1
    };
    public static int stage;
    private static int[] unlockedStageCounts =new int[3];
    public static boolean popupActive;
    private static boolean backgroundDrawn = false;
    static int blinkTimer = -1;
    private static int messageTimer = 0;
    private static String statusText = null;
    public static int[][] hitBoxes;
    public static int entityCount;
    public static int[] stageStats = new int[6];
    /**
     * The five three-entry score tables are read by the same index, which must stay in 0 to 2.
     */
    private static final int[] baseScores = new int[] {
        200, 300, 500
    };
    private static final int[] scoreFactors = new int[] {
        50, 100, 150
    };
    private static final int[] fastBonuses = new int[] {
        150, 200, 300
    };
    private static final int[] mediumBonuses = new int[] {
        100, 150, 200
    };
    private static final int[] slowBonuses = new int[] {
        50, 100, 150
    };
    public static boolean countdownActive;
    public static long savedCountdownMillis;
    public static long countdownMillis = -1L;
    private static boolean resultsSaved = false;
    private static int[] stageStateBits = new int[] {
        0, 0, 0, 2, 2, 2, 2, 2, 2, 2,
        2, 2, 2
    };
    private static Sprite2[] spriteObjects = new Sprite2[4];
    public static int difficultyLevel = 0;
    private static int currentMenu = 0;
    public static int menuSelection;
    private static int[][] activeLayouts = new int[][] {
        {110, 1, 3, 46, 4, 115, 6, 7, 8}, {11, 12, 24, 6, 0, 8}, {10}, {2, 1, 3, 46, 4, 115, 6, 7, 8},
        {48, 49, 50}, {15, 16}, {110, 1, 3, 46, 107, 4, 115, 6, 7, 8}, {2, 1, 3, 46, 107, 4, 115, 6, 7, 8},
        {24, 99}
    };
    private static int[][] wideLayouts = new int[][] {
        {110, 1, 3, 46, 4, 115, 6, 7, 8}, {11, 12, 24, 6, 0, 8}, {10}, {2, 1, 3, 46, 4, 115, 6, 7, 8},
        {48, 49, 50}, {15, 16}, {110, 1, 3, 46, 107, 4, 115, 6, 7, 8}, {2, 1, 3, 46, 107, 4, 115, 6, 7, 8},
        {24, 99}
    };
    /**
     * Rows 6 and 7 are empty here, so any loop over a row has to handle a length of zero.
     */
    private static int[][] narrowLayouts = new int[][] {
        {110, 1, 3, 4, 115, 6, 7, 8}, {11, 12, 24, 6, 0, 8}, {10}, {2, 1, 3, 4, 115, 6, 7, 8},
        {48, 49, 50}, {15, 16}, new int[0], new int[0], {24, 99}
    };
    private static int[][] compactLayouts = new int[][] {
        {110, 1, 3, 46, 4, 6, 7, 8}, {11, 12, 24, 6, 0, 8}, {10}, {2, 1, 3, 46, 4, 6, 7, 8},
        {48, 49, 50}, {15, 16}, {110, 1, 3, 46, 107, 4, 6, 7, 8}, {2, 1, 3, 46, 107, 4, 6, 7, 8}, {24, 99}
    };
    /**
     * This table has eleven rows, two more than the other layout tables, so rows 9 and 10 exist
     * only here.
     */
    private static int[][] compactNarrowLayouts = new int[][] {
        {110, 1, 3, 4, 6, 7, 8}, {11, 12, 24, 6, 0, 8}, {10}, {2, 1, 3, 4, 6, 7, 8}, {48, 49, 50},
        {15, 16}, new int[0], new int[0], {24, 99}, {136, 137}, {24, 135}
    };
    private static int menuChoice = -1;
    private static boolean menuActive = false;
    private static boolean hasMenu = false;
    public static boolean hasSavedGame = false;
    public static boolean hasBlood;
    public static int letterboxTarget;
    public static int letterboxHeight;
    private static Sprite2 hudBar;
    private static Sprite2 hudIcon;
    public static byte playerMaxHealth = 60;
    public static byte healthGain = 60;
    private static byte savedMaxHealth = 60;
    private static byte savedHealthGain = 60;
    public static int bonus;
    public static String currentLabel;
    public static int labelFramesLeft;
    public static boolean hudNeedsRedraw;
    private static boolean bonusAwarded;
    private static boolean pickupCounterChanged;
    private static Sprite2 extraSprite;
    public static int pickupTotal;
    private static int savedPickupTotal;
    public static int stagePickups;
    public static int checkpointPickups;
    private static Sprite2 dialogSprite;
    private static int panelTop = 280;
    private static byte[] layerIds =  {
        0, 2, 0, 2, 0, 2, 1, 3, 0, 3,
        1, 3, 1, 3
    };
    private static byte[] layerPalettes =  {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1,
        0, 0, 0, 0, 0, 0, 0, 0
    };
    private static Image backBufferImage;
    private static Graphics backBufferGraphics;
    private static boolean redrawAllTiles;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static boolean drawingEnabled = true;
    public static Sprite2 playerUnit;
    public static Sprite2 lastSprite;
    public static Sprite2 spawnSprite;
    public static Sprite2 messageSprite;
    public static int maxUnits = 300;
    public static Sprite2[] units = new Sprite2[300];
    public static int activeCount;
    /**
     * maxUnits is 300 at this point because it is declared above. drawOrder, freeSlots, dataBytes and
     * savedSpriteState are sized from it once at class load and do not follow later changes to
     * maxUnits.
     */
    public static Sprite2[] drawOrder = new Sprite2[maxUnits];
    public static int drawCount;
    private static int[] freeSlots = new int[maxUnits];
    private static int freeCount = 0;
    private static int maxScriptActors = 10;
    private static Sprite2[] scriptActors = new Sprite2[10];
    private static int scriptActorCount;
    /**
     * Fourteen bytes per slot: 300 * 14 = 4200 bytes.
     */
    public static byte[] dataBytes = new byte[maxUnits * 14];
    public static byte[] savedSpriteState = new byte[maxUnits];
    private static short[] fontModuleData;
    private static byte[] entityRecords;
    /**
     * Seven resource paths, valid indices 0 to 6. levelFileNames below holds the same seven paths.
     */
    private static String[] levelFiles =  {
        "/5", "/6", "/7", "/8", "/9", "/10", "/11"
    };
    /**
     * 33 entries, the same length as flags and trackPriorities, so one index can serve all three.
     */
    private static int[] neededSpriteSets = new int[33];
    private static int mapWidth;
    private static int mapHeight;
    private static int levelWidth;
    private static int levelHeight;
    private static byte[] bottomTiles;
    private static byte[] bottomAttr;
    private static byte[] collision;
    private static byte[] topTiles;
    private static byte[] topAttr;
    private static int bottomStride;
    private static int collisionHeight;
    private static int topStride;
    public static int collisionWidth;
    private static final String[] levelFileNames =  {
        "/5", "/6", "/7", "/8", "/9", "/10", "/11"
    };
    private static int[] sineTable;
    private static String[][] resourceNames =new String[9][];
    private static byte[][] stringBlocks = new byte[9][];
    private static short[][] stringOffsets = new short[9][];
    /**
     * Created during class loading at 240 by 320. The next line takes its Graphics, so the two
     * declarations must stay in this order.
     */
    private static Image menuBackdropImage = Image.createImage(240, 320);
    private static Graphics menuBackdropGraphics = menuBackdropImage.getGraphics();
    private static boolean composeMenuBackdrop = true;
    private static boolean showUpArrow = false;
    private static boolean showDownArrow = false;
    private static boolean hoverMovedUp = false;
    private static int visibleCount = 3;
    private static int scrollOffset = 0;
    private static int pageSize = 4;
    private static boolean menuPaged = false;
    private static byte[][][] sceneScripts;
    private static short[] sceneIds;
    private static short[] sceneTimers;
    private static int[][] scriptOffsets;
    private static boolean scriptsPaused;
    private static boolean sceneSkipRequested;
    private static boolean sceneSkippable;
    private static boolean playDuringScene = false;
    public static long lastSaveMillis = 0L;
    private static int[] keyPromptState;
    private static boolean showPromptButtons;
    private static int[] opcodeArgLengths =  {
        6, 2, 2, 0, 2, 2, 4, 4
    };
    private static int[] keyPromptAnimations =  {
        39, 42, 45, 48, 51, 54, 57, 60, 63, 66
    };
    public static Sprite2 keyPromptUnit;
    static byte[] saveData = new byte[512];
    private static byte[] guildData = new byte[15];
    public static byte[] guildFlags = new byte[5];
    private static int saveFlags;
    private static int keysHeld;
    private static int keyBits;
    private static int keysDown;
    private static int keysPressed;
    static int keyHoldFrames;
    private static int keysReleased;
    private static int keysLatched;
    private static int lastHeld;
    private static int heldFrames;
    private static boolean interruptFlag = false;
    private static boolean resetPending = false;
    private static boolean rightPressedLast = false;
    public static boolean confirmReady = false;
    public static boolean upKeyDown = false;
    /**
     * Ascending start positions 0, 6, 8 and 13, which gives group sizes of 6, 2 and 5 for the
     * first three groups.
     */
    private static int[] levelOffsets =  {
        0, 6, 8, 13
    };
    private static int currentPage;
    private static int scrollTextY;
    private static String scrollingText;
    private static int escapeCode = -1;
    private static int scrollSpeed = 2;
    private static int dialogueMode;
    private static int dialogueLine;
    private static int[] lineStarts = new int[400];
    private static Image scrollImage;
    private static Graphics textGraphics;
    private static boolean textDirty;
    private static int lineTotal;
    private static final boolean[] flags =  {
        false, false, false, false, true, true, false, false, false, false,
        false, true, true, true, true, true, true, true, true, true,
        true, true, true, true, true, true, true, true, true, true,
        true, true, true
    };
    private static boolean musicOn = false;
    private static int fadeDurationMillis;
    public static boolean effectsOnly = false;
    private static int currentTrack = -1;
    private static int resumeTrack = -1;
    private static int soundVolume = 80;
    public static int sceneIndex;
    private static int saveSlotIndex;
    private static int optionIndex;
    private static final byte[] trackPriorities =  {
        1, 2, 2, 2, 2, 2, 1, 1, 1, 1,
        1, 2, 2, 5, 3, 4, 4, 5, 4, 3,
        3, 4, 4, 4, 4, 4, 4, 4, 5, 4,
        3, 3, 3
    };
    private static byte[] stageTracks =  {
        1, 1, 1, 2, 1, 2, 10, 9
    };
    private static Sprite2 portraitSprite;
    private static boolean stateChanged = true;
    private static String[] dialogueLines = new String[15];
    private static int[] linePortraits = new int[15];
    private static int dialogueFirstLine = 0;
    private static boolean pointerDown = false;
    private static int logicalScreenHeight = 240;
    private static int bottomBarY = 320;
    private static int leftEdge = -1;
    static int rightMargin = -1;
    private static int pointerX = -1;
    private static int pointerY = -1;
    private static int newPointerX = -1;
    private static int newPointerY = -1;
    private static int prevPointerX = -1;
    private static int prevPointerY = -1;
    private static int pendingX = -1;
    private static int pendingY = -1;
    private static boolean pointerUpPending = false;
    private static boolean onMenuPointer = false;
    public static Sprite2 focusedUnit = null;
    private static int focusTimer = 6;
    public static int[] focusBounds = new int[4];

    private static boolean checkReady() { return Platform.isReady(); }

    /**
     * Registers this object as the shared instance, takes over the display, builds the key maps,
     * and resets the timing, random and screen state.
     */
    GameCanvas(Object context, Object displayRef) {
        super();
        instance = this;
        display = (Display)displayRef;

        // Full-screen mode is requested before the canvas is shown. A null display is allowed and
        // only skips the setCurrent call.
        this.setFullScreenMode(true);
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }

        // device key codes mapped to game action ids
        directionKeyMap = new Hashtable();
        keyCodeMap = new Hashtable();
        // Codes 48 to 57 are the MIDP number keys 0 to 9, 35 is the pound key and 42 is the star
        // key. Negative codes are not standard in MIDP and differ between devices.
        keyCodeMap.put(new Integer(48), new Integer(6));
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));
        keyCodeMap.put(new Integer(-6), new Integer(18));
        keyCodeMap.put(new Integer(-7), new Integer(19));
        keyCodeMap.put(new Integer(-8), new Integer(24));
        // Negative codes -1 to -5 map to action ids 1 to 5 in this separate table.
        directionKeyMap.put(new Integer(-5), new Integer(5));
        directionKeyMap.put(new Integer(-1), new Integer(1));
        directionKeyMap.put(new Integer(-2), new Integer(2));
        directionKeyMap.put(new Integer(-3), new Integer(3));
        directionKeyMap.put(new Integer(-4), new Integer(4));
        startTime = System.currentTimeMillis();
        busy = false;

        // The Random is static and may already exist from an earlier canvas, so it is reseeded
        // instead of being replaced.
        long seed = System.currentTimeMillis();
        if (random == null) {
            random = new Random(seed);
        } else {
            random.setSeed(seed);
        }

        screenId = 0;
        // -1 can never equal a real screen id, so the first comparison against lastState always
        // reports a change.
        lastState = -1;
        frameCounter = 0;
    }

    public final void hideNotify() {
        // Remembers the active slot so showNotify can restart that track. The starting value of -1
        // means there is nothing to resume.
        resumeTrack = currentTrack;
        stopMusic();
    }

    public final void showNotify() {
        busy = false;
        // Only screens 8, 17 and 21 are sent to screen 14 on resume. None of them is in the outer
        // exclusion list, so the outer test never blocks them.
        if (screenId != 1 && screenId != 9 && screenId != 15 && screenId != 26 && screenId != 32) {
            if (screenId == 8 || screenId == 17 || screenId == 21) {
                // drop any pointer state left from before the interruption
                menuSelection = 0;
                pendingX = -1;
                pendingY = -1;
                newPointerX = -1;
                newPointerY = -1;
                prevPointerX = -1;
                prevPointerY = -1;
                pointerX = -1;
                pointerY = -1;
                pointerUpPending = false;
                changeScreen(14);
                hudNeedsRedraw = true;
            }
        }

        // These cursor assignments run in order, so a later matching test overrides an earlier
        // one. For example, if menuChoice is 8, the last test sets menuSelection to 1 even when screen
        // 14 had set it to 0.
        if (screenId == 14 || screenId == 12) {
            menuSelection = 0;
        }

        if ((menuChoice == 8 || menuChoice == 12 || menuChoice == 0 || menuChoice == 99) && confirmDialogOpen) {
            menuSelection = 1;
        }

        if (screenId == 34 || screenId == 11 || menuChoice == 8) {
            menuSelection = 1;
        }

        updatePointerState();
        // Restarted on resume so the time spent hidden is not counted as the gap since the last
        // frame.
        lastFrameTime = System.currentTimeMillis();
        // resume the track that was playing when the canvas was hidden
        if (resumeTrack >= 0 && screenId != 14 && screenId != 32 && screenId != 9 && screenId != 35 && screenId != 7 && screenId != 23 && screenId != 26 && screenId != 1 && screenId != 5 && screenId != 33 && screenId != 34 && !confirmDialogOpen) {
            startTrack(resumeTrack, false);
        }

        clearKeys();
        // Forces a full redraw, because the screen contents may have been replaced while the
        // canvas was hidden.
        redrawRequested = true;
    }

    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    private static int cameraDeltaX;
    private static int cameraDeltaY;
    private static int lineCount;
    private static int pageIndex;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    private static int cameraStepLimit;
    private static int lastFocusZone;
    private static boolean sceneHoldsCamera;

    private static short[] slotRanks;

    private static short[] guildScores;
    private static short[] assignedSlots;
    private static short[] slotRankProgress;


    public static int resourceType;

    private static boolean running;
    public static int[] gameStats;
    private static int[] timers;
    public static int[] progress;
    private static int soundOption;
    private static int dialogueLineCount;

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
            frameDurationMillis = 0L;
            hideNotify();
            showNotify();
        }
        // The timestamp is taken after the gap check, so the next frame measures its gap from this
        // one. Screen 1 is left out of the check, so its slow loading frames never cause the
        // restart.
        lastPaintMillis = System.currentTimeMillis();

        try {
            screenGraphics = g;
            backBuffer = g;
            Sprite2.currentGraphics = g;
            // Many screens treat frameCounter as a step counter, doing one load step on frame 1,
            // another on frame 2, and so on. It must be incremented before the switch so that the
            // first frame after a screen change reads 1.
            frameCounter++;

            switch (screenId) {
                case 0:
                    initTables();
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    fillMirroredRect(screenGraphics, 0, 0, 320, 240);
                    try {
                        if (cachedImage == null) {
                            cachedImage = Image.createImage("/logo.png");
                        }
                    } catch (Exception e) {
                    }
                    drawImageMirrored(backBuffer, cachedImage, 160, 120, 3, true);

                    // splashStartMillis is set only on the first entry and is kept if already set.
                    if (splashStartMillis == 0) {
                        splashStartMillis = System.currentTimeMillis();
                    }
                    changeScreen(1);
                    break;

                case 1:
                    screenGraphics.setClip(0, 0, 240, 320);
                    menuSelection = 0;
                    if (frameCounter == 1) {
                        sprites = new Sprite[33];

                        openResource("/1");
                        seekToOffset(0);
                        // bytesConsumed is cleared before the read so that only this value's bytes
                        // are added to bytesRead.
                        bytesConsumed = 0;
                        Object value = readValue(resourceStream);
                        bytesRead += bytesConsumed;
                        fontModuleData = (short[]) value;

                        fontSprite = loadSprite(1);
                        fontSprite.setModuleData(fontModuleData);
                        fontSprite.paletteFormat = 1;
                        if (fontSprite != null) {
                            // The cache is built for every palette before the raw data is freed.
                            // freeRawData must come last.
                            for (int i3 = 0; i3 < fontSprite.paletteCount; i3++) {
                                fontSprite.buildFrames(i3, 0, -1, -1);
                            }
                            fontSprite.freeRawData(true);
                        }

                        releaseStream();
                    } else if (frameCounter == 2) {
                        loadStrings(0);
                    } else if (frameCounter != 3 && frameCounter >= 120) {
                        // Dropping the logo here lets screen 26 load its own image, since screen
                        // 26 only loads when background is null.
                        cachedImage = null;
                        changeScreen(26);
                    }
                    System.gc();
                    break;

                case 2:
                    if (extraLayer != null) {
                        extraLayer = null;
                    }
                    if (!confirmDialogOpen) {
                        portalEntryMarquee[0] = -1;
                        portalEntryMarquee[1] = 0;
                        portalEntryMarquee[2] = 0;
                        // Coming back from screen 35, the menu background is composed once into
                        // menuBackdropImage while composeMenuBackdrop is set. After that, each frame only
                        // copies the image.
                        if (lastState != 35) {
                            drawSplash(0);
                        } else {
                            if (composeMenuBackdrop) {
                                // Drawing is redirected into the back-buffer image for this block.
                                // graphics is restored afterwards, so the menu below draws to the
                                // screen again.
                                Graphics savedGraphics = screenGraphics;
                                screenGraphics = menuBackdropGraphics;
                                backdropSprite.paintFrame(screenGraphics, 0, 120, 120, 0, 0, 0);
                                try {
                                    if (sprites[1] == null) {
                                        openResource("/2");
                                        sprites[1] = loadSprite(1);
                                        sprites[1].buildFrames(0, 0, -1, -1);
                                        sprites[1].buildImages(null, 0, 0);
                                        releaseStream();
                                    }
                                } catch (Exception e) {
                                }
                                sprites[1].paintFrame(screenGraphics, 0, 160, 5, 0, 0, 0);
                                screenGraphics = savedGraphics;
                                composeMenuBackdrop = false;
                            }
                            backBuffer.drawImage(menuBackdropImage, 0, 0, 0);
                        }
                        fontSprite.setPalette(0);

                        // The menu y position depends on the cursor: 90 for entries 0, 2, 3, 6 and
                        // 7, 130 for entry 4, and 125 for the rest.
                        drawMenu(currentMenu, 160, currentMenu == 2 ? 90 : currentMenu == 4 ? 130
                                : currentMenu != 0 && currentMenu != 3 && currentMenu != 6 && currentMenu != 7 ? 125 : 90);
                        fontSprite.setPalette(0);
                        redrawRequested = true;
                        if (portalEntryMarquee[0] >= 0 && (currentMenu == 0 || currentMenu == 3) && KeyState.hasPointer() && !confirmDialogOpen) {
                            int savedPalette = fontSprite.getPalette();
                            String s = getString(0, 46);
                            fontSprite.computeSize(s, null);
                            int width = TextRenderer.lastWidth;
                            int y = portalEntryMarquee[0] - 15 + 7;
                            if (portalEntryMarquee[2] == 1 && width > 51) {
                                portalEntryMarquee[1] += 2;
                                // The marquee moves 2 px per frame only while the text is wider
                                // than the 51 px window. Once the offset passes the text width, it
                                // jumps back by width + 61 so the text re-enters from the right.
                                // With a width of 80 the offset goes 78, 80, 82, then 82 - 141 =
                                // -59.
                                if (portalEntryMarquee[1] > width) {
                                    portalEntryMarquee[1] -= width + 61;
                                }
                            } else {
                                portalEntryMarquee[1] = 0;
                            }
                            setMirroredClip(screenGraphics, 115, y - 6, 51, 31);
                            fontSprite.setPalette(savedPalette);
                            // The hint blinks, visible on 5 of every 10 frames. It is only shown
                            // while flag 16 is clear.
                            if (isFlagClear(16) && frameCounter % 10 < 5) {
                                setMirroredClip(screenGraphics, 250, y - 6 + 15, 25, 11);
                                sprites[17].paintFrame(screenGraphics, 77, 250, portalEntryMarquee[0] + 5, 0, 0, 0);
                            }
                        }

                        if (isHeld(0x4004) || isHeld(0x8100) || isHeld(32) || isHeld(131072) || isHeld(0x40000) || isHeld(65536) || isPrevPointerInside(0, 0, 320, 240)) {
                            redrawRequested = true;
                        }
                    }

                    if (confirmDialogOpen) {
                        updateConfirmDialog();
                    } else {
                        // unlockedEnd is min(unlockedStageCounts[difficultyLevel], levelOffsets[currentPage + 1]), so menu
                        // 2 lists only the unlocked entries of the current page. With offsets {0,
                        // 5, 10}, page 1 and a counter of 7, unlockedEnd is 7 and the page shows 7 - 5 = 2
                        // entries.
                        int unlockedEnd = (unlockedStageCounts[difficultyLevel] - 1 < levelOffsets[currentPage + 1]) ? (unlockedStageCounts[difficultyLevel]) : levelOffsets[currentPage + 1];
                        moveCursor(currentMenu == 2 ? (unlockedEnd - levelOffsets[currentPage]) : activeLayouts[currentMenu].length);
                    }
                    handleMenuKeys(currentMenu);
                    break;
                case 4:
                    if (iconSprite == null) {
                        if (iconSprite == null) {
                            // Everything from here to resetSlots runs once, on the first frame
                            // after characterSprite is loaded. The arrays must exist before
                            // resetSlots runs.
                            loadMissionSprites();
                        }
                        missionGiver = 0;
                        lastVisibleMission = 3;
                        selectedMission = 0;
                        guildStep = 1;
                        redrawRequested = true;
                        assignedSlots = new short[5];
                        slotRanks = new short[5];
                        slotRankProgress = new short[5];
                        resetSlots();
                    }
                    // In state 6 only the message screen is updated. The panel is not redrawn.
                    if (guildStep != 6) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.setColor(0xcbcbcb);
                        fillMirroredRect(screenGraphics, 0, 0, 320, 240);
                        redrawRequested = false;
                        recalculateSlots();
                        switch (guildStep) {
                            case 1: {
                                characterSprite.drawFrameAligned(screenGraphics, 1 + missionGiver, 120, 0, 0, 0, 0, 0);
                                fontSprite.setPalette(7);
                                fontSprite.drawString(screenGraphics, getString(0, 125), 2, 1, 20);
                                screenGraphics.setColor(0x303030);
                                fillMirroredRect(screenGraphics, 5, 74, 95, 16);

                                fontSprite.drawString(screenGraphics, getString(8, Callback.nameIds[missionGiver]), 52, 82, 3);
                                screenGraphics.setColor(0x909090);
                                fillMirroredRect(screenGraphics, 5, 112, 310, 96);
                                fontSprite.setPalette(6);
                                String s = getString(8, Callback.nameIds[missionGiver] + 1);
                                fontSprite.drawSubstring(screenGraphics, s, 160, 119, 0x11, 0, s.length());
                                // The arrows show that missionGiver ranges from 0 to 2. The right
                                // arrow appears below 2 and the left arrow above 0. arrowPositions
                                // holds one x, y pair per value of missionGiver.
                                if (missionGiver < 2) {
                                    iconSprite.drawFrameAligned(screenGraphics, 14, Constants.arrowPositions[missionGiver << 1], Constants.arrowPositions[(missionGiver << 1) + 1], 0, 0, 0, 4);
                                }
                                if (missionGiver > 0) {
                                    iconSprite.drawFrameAligned(screenGraphics, 15, Constants.arrowPositions[missionGiver << 1] - 36, Constants.arrowPositions[(missionGiver << 1) + 1], 0, 0, 0, 4);
                                }
                                drawDialog(getString(0, 18), "");
                                break;
                            }
                            case 2: {
                                characterSprite.drawFrameAligned(screenGraphics, 1 + missionGiver, 120, 0, 0, 0, 0, 0);
                                fontSprite.setPalette(7);
                                fontSprite.drawString(screenGraphics, getString(0, 126), 2, 1, 20);
                                screenGraphics.setColor(0x303030);
                                fillMirroredRect(screenGraphics, 5, 74, 95, 16);
                                fontSprite.drawString(screenGraphics, getString(8, Callback.nameIds[missionGiver]), 52, 82, 3);

                                screenGraphics.setColor(0x434343);
                                for (int i2 = 0; i2 < 4; i2++) {
                                    fillMirroredRect(screenGraphics, 20, 112 + i2 * 25, 280, 18);
                                }
                                int y = 112;
                                // Four rows are visible. top is lastVisibleMission - 4 once the list is
                                // longer than four, otherwise -1. Row i2 shows option top + i2 +
                                // 1, and selectedMission holds that same option index. With lastVisibleMission
                                // 6, top is 2 and the rows show options 3 to 6.
                                int top = lastVisibleMission >= 4 ? (lastVisibleMission - 4) : -1;
                                int index = top;
                                for (int i2 = 0; i2 < 4; i2++) {
                                    if (isPrevPointerInside(20, y, 280, 18) || i2 == selectedMission - top - 1) {
                                        selectedMission = top + i2 + 1;
                                        screenGraphics.setColor(0xE60000);
                                        setMirroredClip(screenGraphics, 0, y - 2, 320, 21);
                                        drawMirroredLine(screenGraphics, 19, y - 2, 301, y - 2);
                                        drawMirroredRect(screenGraphics, 20, y, 280, 18);
                                        drawMirroredRect(screenGraphics, 19, y - 2, 282, 21);
                                        iconSprite.drawFrameAligned(screenGraphics, 1, 10, y + 3, 0, 0, 0, 0);
                                    }
                                    // index is incremented before it is used, so the first row
                                    // shows option top + 1 and not top.
                                    fontSprite.drawString(screenGraphics, getString(8, Callback.optionIds[missionGiver][++index]), 160, y + 9 - 2, 3);
                                    setMirroredClip(screenGraphics, 0, 0, 320, 240);
                                    if (selectedMission != 0) {
                                        sprites[30].paintFrame(screenGraphics, 4, 160, 102, 0, 0, 0);
                                    }
                                    // The down arrow stays visible until selectedMission reaches 7.
                                    if (selectedMission < 7) {
                                        sprites[30].paintFrame(screenGraphics, 6, 160, 212, 0, 0, 0);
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
                                screenGraphics.setClip(0, 0, 240, 320);
                                screenGraphics.setColor(0xcbcbcb);
                                fillMirroredRect(screenGraphics, 0, 0, 320, 240);
                                characterSprite.drawFrameAligned(screenGraphics, 1 + missionGiver, 120, 0, 0, 0, 0, 0);
                                fontSprite.setPalette(7);
                                fontSprite.drawString(screenGraphics, getString(0, 127), 2, 1, 20);
                                screenGraphics.setClip(0, 0, 240, 320);
                                screenGraphics.setColor(0);
                                fillMirroredRect(screenGraphics, 0, 60, 70, 16);
                                fontSprite.drawString(screenGraphics, getString(0, 117), 35, 68, 3);
                                for (int i2 = 0; i2 < 5; i2++) {
                                    iconSprite.drawFrameAligned(screenGraphics, 4, iconSprite.getFrameWidth(4) * i2, 76, 0, 0, 0, 0);
                                }
                                // Each selectedMission owns four consecutive entries in requirements,
                                // starting at selectedMission << 2. Entry 0 sets how many marks are
                                // filled, entry 2 is printed as a number, and entry 3 is added to
                                // the progress denominator.
                                for (int i2 = 0; i2 < Callback.missionTable[missionGiver][selectedMission << 2]; i2++) {
                                    iconSprite.drawFrameAligned(screenGraphics, 3, iconSprite.getFrameWidth(3) * i2, 76, 0, 0, 0, 0);
                                }
                                screenGraphics.setColor(0);
                                fillMirroredRect(screenGraphics, 240, 58, 80, 16);
                                screenGraphics.setColor(0x989898);
                                fillMirroredRect(screenGraphics, 240, 74, 80, 16);
                                fontSprite.drawString(screenGraphics, getString(0, 118), 280, 66, 3);
                                fontSprite.drawString(screenGraphics, Callback.missionTable[missionGiver][(selectedMission << 2) + 2] + getString(0, 119), 280, 82, 3);

                                screenGraphics.setColor(0x303030);
                                fillMirroredRect(screenGraphics, 60, 92, 190, 16);
                                screenGraphics.setColor(0x989898);
                                fillMirroredRect(screenGraphics, 60, 108, 190, 5);
                                screenGraphics.setColor(0x303030);
                                fillMirroredRect(screenGraphics, 60, 148, 190, 15);

                                fontSprite.drawString(screenGraphics, getString(0, 120), 155, 100, 3);

                                fontSprite.drawString(screenGraphics, getString(0, 123), 155, 155, 3);

                                screenGraphics.setClip(0, 0, 240, 320);
                                int x = 60;

                                for (int i1 = 0; i1 < 5; i1++) {
                                    if (i1 == selectedPosition) {
                                        screenGraphics.setColor(0xff0000);
                                        fillMirroredRect(screenGraphics, x - 2, 114, iconSprite.getFrameWidth(16) + 4, iconSprite.getFrameHeight(16) + 4);

                                        if (guildStep == 4) {
                                            if (selectedPosition > 0) {
                                                iconSprite.paintFrame(screenGraphics, 15, x - 2, 116 + iconSprite.getFrameHeight(16) / 2, 0, 0, 0);
                                            }
                                            if (selectedPosition < 4) {
                                                iconSprite.paintFrame(screenGraphics, 14, x + iconSprite.getFrameWidth(16) + 4, 116 + iconSprite.getFrameWidth(16) / 2, 0, 0, 0);
                                            }
                                        }
                                    }

                                    if (assignedSlots[i1] >= 0) {
                                        // The sign of slotRanks marks which items sit in an
                                        // assigned slot. The lower row uses it to pick the module:
                                        // module 7 - count when negative, 7 + count when positive.
                                        // An item can only be assigned if it is not already in
                                        // assignedSlots, so each count is negated at most once in
                                        // this pass.
                                        slotRanks[assignedSlots[i1]] = (short) (-slotRanks[assignedSlots[i1]]);
                                        iconSprite.paintFrame(screenGraphics, 17, x, 116, 0, 0, 0);
                                    } else {
                                        iconSprite.paintFrame(screenGraphics, 16, x, 116, 0, 0, 0);
                                    }
                                    if (isPrevPointerInside(x - 5, 111, 40, 40)) {
                                        int assigned = 0, filled = 0;
                                        for (int i5 = 0; i5 < 5; i5++) {
                                            if (assignedSlots[i5] != -1) {
                                                assigned++;
                                            }
                                        }
                                        for (int i5 = 0; i5 < 5; i5++) {
                                            if (slotRanks[i5] != 0 || slotRanks[i5] >= 5) {
                                                filled++;
                                            }
                                        }
                                        // An upper slot can be selected only while more items have
                                        // a non-zero count than slots are already assigned, so
                                        // every selected slot can still receive an item.
                                        if (guildStep != 5 && filled > assigned) {
                                            selectedPosition = i1;
                                        }
                                        if (isPointerInside(x - 5, 111, 40, 40)) {
                                            int i;
                                            // This finds the first item with a non-zero count and
                                            // moves the focus to the lower row. When all counts
                                            // are zero, the focus stays where it is.
                                            for (i = 0; i < 5 && (slotRanks[i] == 0 && slotRanks[i] < 5); i++) {
                                            }
                                            if (i < 5) {
                                                selectedGuildSlot = i;
                                                guildStep = 5;
                                            }
                                        }
                                        redrawRequested = true;
                                    }
                                    x += 40;
                                }

                                int x2 = 60;
                                for (int i1 = 0; i1 < 5; i1++) {
                                    if (i1 == selectedGuildSlot) {
                                        screenGraphics.setColor(0xff0000);
                                        fillMirroredRect(screenGraphics, x2 - 2, 166, iconSprite.getFrameWidth(17) + 4, iconSprite.getFrameHeight(17) + 4);
                                        if (guildStep == 5) {
                                            if (selectedGuildSlot > 0) {
                                                iconSprite.paintFrame(screenGraphics, 15, x2 - 2, 168 + iconSprite.getFrameHeight(17) / 2, 0, 0, 0);
                                            }
                                            if (selectedGuildSlot < 4) {
                                                iconSprite.paintFrame(screenGraphics, 14, x2 + iconSprite.getFrameWidth(17) + 4, 168 + iconSprite.getFrameWidth(17) / 2, 0, 0, 0);
                                            }
                                        }
                                    }
                                    iconSprite.paintFrame(screenGraphics, 17, x2, 168, 0, 0, 0);
                                    if (slotRanks[i1] < 0) {
                                        iconSprite.paintModule(screenGraphics, 5, x2 + 5, 173, 0);
                                        iconSprite.paintModule(screenGraphics, 7 - slotRanks[i1], x2 + 25, 193, 0);
                                    } else if (slotRanks[i1] > 0) {
                                        iconSprite.paintModule(screenGraphics, 7 + slotRanks[i1], x2 + 25, 193, 0);
                                    } else {
                                        iconSprite.paintModule(screenGraphics, 6, x2 + 25 - 2, 190, 0);
                                    }
                                    if (isPrevPointerInside(x2 - 5, 163, 40, 40)) {
                                        // An item can be picked only when it is unassigned and its
                                        // count is non-zero and below 5. A negative count also
                                        // passes the < 5 test, but those items are already
                                        // excluded by indexOfSlot.
                                        if (guildStep != 4 && indexOfSlot(assignedSlots, i1) == -1 && slotRanks[i1] < 5 && slotRanks[i1] != 0) {
                                            selectedGuildSlot = i1;
                                        }
                                        if (isPointerInside(x2 - 5, 163, 40, 40) && indexOfSlot(assignedSlots, i1) == -1 && slotRanks[i1] < 5 && slotRanks[i1] != 0) {
                                            assignedSlots[selectedPosition] = (short) i1;
                                            guildStep = 4;
                                        }
                                        redrawRequested = true;
                                    }
                                    if (i1 < 4) {
                                        x2 += 40;
                                    }
                                }

                                if (guildStep == 5 && slotRanks[selectedGuildSlot] != 0 && indexOfSlot(assignedSlots, selectedGuildSlot) == -1) {
                                    int rankIndex = slotRanks[selectedGuildSlot] - 1;
                                    // This is the percentage of the way from the item's current
                                    // level threshold to the next one. An item already at level 5
                                    // (rankIndex == 4) shows a full bar. With thresholds 100 and 200 and a
                                    // score of 150, the result is 50%, which fills 94 of the 188
                                    // px.
                                    int rankPercent = (rankIndex == 4 ? 100 : (100 * (guildScores[selectedGuildSlot] - Callback.rankThresholds[rankIndex]) / (Callback.rankThresholds[rankIndex + 1] - Callback.rankThresholds[rankIndex])));
                                    screenGraphics.setColor(0xff0000);
                                    fillMirroredRect(screenGraphics, 60, 201, 190, 10);

                                    screenGraphics.setColor(0x787878);
                                    fillMirroredRect(screenGraphics, 61, 202, 188, 8);
                                    screenGraphics.setColor(0xffffff);
                                    fillMirroredRect(screenGraphics, 61, 202, rankPercent * 188 / 100, 8);
                                    fontSprite.setPalette(7);
                                    if (rankIndex < 4) {
                                        // These are the points still needed to reach the next
                                        // level. The next level number is shown as count + 1.
                                        int pointsNeeded = Callback.rankThresholds[rankIndex + 1] - guildScores[selectedGuildSlot];
                                        fontSprite.setPalette(3);
                                        fontSprite.drawString(screenGraphics, pointsNeeded + getString(0, 122) + (slotRanks[selectedGuildSlot] + 1), 160, 216, 3);
                                        fontSprite.setPalette(7);
                                    } else {
                                        fontSprite.drawString(screenGraphics, getString(0, 124), 160, 216, 3);
                                    }
                                }
                                screenGraphics.setColor(0xffffff);
                                // The slot cost is measured against five times the first
                                // requirement entry plus the fourth, and capped at 100%. With
                                // requirements 2 and 10 and a cost of 15, the bar shows 75%, which
                                // is 141 of 188 px.
                                successChance = 100 * sumSlotCost() / (5 * Callback.missionTable[missionGiver][selectedMission << 2] + Callback.missionTable[missionGiver][(selectedMission << 2) + 3]);
                                if (successChance > 100) {
                                    successChance = 100;
                                }
                                fillMirroredRect(screenGraphics, 61, 109, 188 * successChance / 100, 3);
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
                        if (confirmDialogOpen) {
                            updateConfirmDialog();
                        }
                    }
                    break;
                case 5: {
                    redrawRequested = true;
                    drawSplash(lastState == 14 ? -1 : 0);
                    showMenu(999, 160, 80);
                    fontSprite.setPalette(1);
                    fontSprite.drawString(screenGraphics, getString(0, 6), 160, 70, 17);
                    if (lastState == 14) {
                        fontSprite.setPalette(7);
                    } else {
                        fontSprite.setPalette(8);
                    }
                    String text = getString(0, 61 + menuSelection);
                    fontSprite.drawSubstring(screenGraphics, text, 160, 140, 3, 0, text.length());
                    String pageText = "" + (menuSelection + 1) + " / " + 5;
                    fontSprite.drawSubstring(screenGraphics, pageText, 160, 240, 3 | 0x20, 0, pageText.length());
                    fontSprite.setPalette(0);
                    drawDialog(getString(0, 18), null);

                    if (isHeld(0x2040) || isHeld(0x1010) || isHeld(131072)) {
                        redrawRequested = true;
                    }
                    if (isHeld(0x2040) || isPointerInside(257, 80, 55, 80)) {
                        // The help pages wrap around, so next from page 4 goes to page 0 and
                        // previous from page 0 goes to page 4. Page menuSelection shows string 61 +
                        // menuSelection.
                        menuSelection = (menuSelection + 1) % 5;
                    } else if (isHeld(0x1010) || isPointerInside(8, 80, 55, 80)) {
                        menuSelection = (menuSelection < 1) ? 4 : (menuSelection - 1);
                    }
                    if (isHeld(131072)) {
                        // Leaving help returns to whichever screen opened it, with both page and
                        // scroll reset.
                        changeScreen(lastState);
                        playSound(30);
                        menuSelection = 0;
                        scrollOffset = 0;
                    }
                    break;
                }
                case 6:
                case 20:
                    drawScrollingTextScreen();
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
                    backBuffer = screenGraphics;
                    drawTiledBackground(screenGraphics, offscreenImage);
                    int overlayKey = 0;
                    if (isHeld(0x4004)) {
                        overlayKey = 21;
                    } else if (isHeld(0x8100)) {
                        overlayKey = 32;
                    } else if (isHeld(0x1010)) {
                        overlayKey = 23;
                    } else if (isHeld(0x2040)) {
                        overlayKey = 24;
                    } else if (isHeld(131072)) {
                        overlayKey = 26;
                    } else if (isHeld(0x50020)) {
                        overlayKey = 25;
                    }
                    if (KeyState.handleKey(overlayKey)) {
                        changeScreen(2);
                        // A non-negative resumeTrack is played as the sound. Otherwise sound 0 is
                        // played.
                        if (resumeTrack >= 0) {
                            playSound(resumeTrack);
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
                        // savedPickupTotal is kept below 50, except in stage 6.
                        savedPickupTotal %= 50;
                    }
                    drawTextScreen();
                    // The intro only advances when loadStep reports done and a confirm key or
                    // pointer tap arrives on the same frame.
                    if (loadStep(frameCounter) && (isHeld(0x10020) || isPointerOnScroll())) {
                        screenGraphics.setColor(0);
                        fillMirroredRect(screenGraphics, 0, 0, 320, 240);
                        changeScreen(8);
                        // the HUD is drawn on the first frame of play, letterbox or not (stage 3)
                        hudNeedsRedraw = true;
                        freeImages();
                        scrollingText = null;
                    }
                    System.gc();
                    break;

                case 12:
                case 13:
                    drawMenuScreen();
                    break;

                case 14:
                    stateChanged = true;
                    // The pause menu is row 1: moveCursor then skips no entry of it (rows 0 and 3
                    // of the main menu skip the hidden items).
                    currentMenu = 1;
                    if (!confirmDialogOpen) {
                        drawSplash(-1);
                        fontSprite.setPalette(0);
                        drawMenu(1, 160, 60);
                        redrawRequested = true;

                        if (isHeld(0x4004) || isHeld(0x8100) || isHeld(32) || isHeld(131072) || isHeld(0x40000) || isHeld(65536)) {
                            redrawRequested = true;
                        }
                    }
                    if (confirmDialogOpen) {
                        updateConfirmDialog();
                    }
                    // Any held key sets frameCounter back to 0, so counting starts over from the
                    // last input.
                    if (keysHeld != 0) {
                        frameCounter = 0;
                    }
                    if (!confirmDialogOpen) {
                        moveCursor(activeLayouts[1].length);
                    }
                    handleMenuKeys(1);
                    if (resetPending) {
                        resetPending = false;
                    }
                    break;

                case 15:
                    updateResults();
                    break;

                case 17:
                    renderWorld();
                    resumePlay();
                    break;
                case 18:
                    // A full repaint uses the whole clip. Otherwise only a narrow strip is
                    // redrawn, which covers the blinking prompt.
                    if (redrawRequested) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        redrawRequested = false;
                    } else {
                        screenGraphics.setClip(80, 0, 20, 320);
                    }

                    try {
                        if (extraLayer == null) {
                            openResource("/2");
                            extraLayer = loadSprite(3);
                            extraLayer.buildFrames(0, 0, -1, -1);
                            extraLayer.freeRawData(true);
                            releaseStream();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    extraLayer.paintFrame(screenGraphics, 0, 160, 120, 0, 0, 0);
                    fontSprite.setPalette(1);

                    // This prompt shows on frames 6 to 9 of every 10, which is opposite in phase
                    // to the other blinking prompts.
                    if (frameCounter % 10 > 5) {
                        fontSprite.drawString(screenGraphics, getString(0, 9), 160, 140, 17);
                    }

                    if (isHeld(0x10020) || isPointerOnScroll()) {
                        changeScreen(2);
                    }

                    break;

                case 19:
                    fontSprite.setPalette(1);
                    fontSprite.drawString(screenGraphics, getString(0, 85), 160, 104, 17);
                    fontSprite.setPalette(0);
                    if (frameCounter % 10 < 5) {
                        String s = getString(0, 86);
                        fontSprite.drawSubstring(screenGraphics, s, 160, 180, 17, 0, s.length());
                    }
                    drawDialog(getString(0, 18), getString(0, 17));

                    // Only pages whose first offset is below the unlocked count can be entered.
                    // The cursor moves over pages 0 to 2, and only onto unlocked ones.
                    if (isHeld(0x50020)) {
                        if (levelOffsets[menuSelection] < unlockedStageCounts[difficultyLevel]) {
                            currentPage = menuSelection;

                            menuSelection = 0;
                            changeScreen(2);
                            currentMenu = 2;
                        }
                    } else if (isHeld(131072)) {
                        changeScreen(2);
                    } else if (isHeld(0x1010) && menuSelection > 0) {
                        menuSelection--;
                    } else if (isHeld(0x2040) && menuSelection < 2 && unlockedStageCounts[difficultyLevel] > levelOffsets[menuSelection + 1]) {
                        menuSelection++;
                    }

                    break;
                case 21:
                    // A redraw is forced every fifth frame even without input, so the blinking
                    // prompt keeps updating.
                    if (frameCounter % 5 == 0) {
                        redrawRequested = true;
                    }
                    if (isHeld(131072) || isHeld(0x50020)) {
                        redrawRequested = true;
                    }
                    if (redrawRequested) {
                        redrawRequested = false;
                        screenGraphics.setClip(0, 0, 240, 320);

                        if (stateChanged) {
                            renderWorld();
                            stateChanged = false;
                        }
                        switch (dialogueMode) {
                            case 0:
                            case 4:
                            case 5: {
                                int dialogueTextHeight = fontSprite.getTextHeight(dialogueLines[0]);
                                int dialoguePanelTop = 240 - dialogueTextHeight - 25 - 2;
                                screenGraphics.setColor(0);
                                fillMirroredRect(screenGraphics, 0, dialoguePanelTop - 3, 320, 240 - dialogueTextHeight);
                                drawSeparator(0, dialoguePanelTop - 1, 320, dialogueTextHeight + 4);
                                fontSprite.setPalette(7);
                                String label = dialogueLines[0];
                                short[] lines = fontSprite.wrapText(label, 310, false);
                                fontSprite.drawWrappedText(screenGraphics, label, lines, 160, dialoguePanelTop + (dialogueTextHeight >> 1), dialogueFirstLine, 2, 3, -1, false);

                                if (frameCounter % 10 < 5) {
                                    int savedPalette = fontSprite.getPalette();
                                    fontSprite.setPalette(0);
                                    fontSprite.drawString(screenGraphics, getString(0, 9), 160, 227, 0x11);
                                    fontSprite.setPalette(savedPalette);
                                }

                                if (isHeld(0x10020) || isPointerOnScroll()) {
                                    // The text scrolls 2 lines per press and ends on the press
                                    // made after the last lines are visible. With lines[0] at 7,
                                    // presses move dialogueFirstLine through 0, 2, 4 and 6, and the
                                    // press at 6 (6 >= 5) leaves.
                                    if (dialogueFirstLine >= lines[0] - 2) {
                                        dialogueFirstLine = 0;

                                        if (dialogueMode == 5) {
                                            changeScreen(15);
                                        } else {
                                            changeScreen(8);
                                        }
                                        dialogueMode = -1;
                                        break;
                                    }

                                    if (dialogueFirstLine < lines[0] - 2) {
                                        dialogueFirstLine += 2;
                                    }
                                    startTrack(28, false);
                                }
                                break;
                            }
                            case 1:
                            case 2:
                            case 3: {
                                setMirroredClip(screenGraphics, 0, 0, 320, 240);

                                int textHeight = fontSprite.getTextHeight(dialogueLines[dialogueLine]);
                                if (linePortraits[dialogueLine] == 1) {
                                    portraitSprite.setAnimation(39);
                                    portraitSprite.posY = textHeight + 2;
                                } else if (linePortraits[dialogueLine] == 2) {
                                    portraitSprite.setAnimation(37);
                                    portraitSprite.posY = 0;
                                } else if (linePortraits[dialogueLine] == 3) {
                                    portraitSprite.setAnimation(38);
                                    portraitSprite.posY = 19;
                                } else if (linePortraits[dialogueLine] == 4) {
                                    portraitSprite.setAnimation(58);
                                    portraitSprite.posY = 19;
                                } else if (linePortraits[dialogueLine] == 5) {
                                    portraitSprite.setAnimation(59);
                                    portraitSprite.posY = 19;
                                } else if (linePortraits[dialogueLine] == 6) {
                                    portraitSprite.setAnimation(60);
                                    portraitSprite.posY = 19;
                                } else if (linePortraits[dialogueLine] == 7) {
                                    portraitSprite.setAnimation(61);
                                    portraitSprite.posY = 19;
                                } else {
                                    portraitSprite.setAnimation(38);
                                    portraitSprite.posY = 19;
                                }

                                screenGraphics.setColor(0);
                                fillMirroredRect(screenGraphics, 0, 240 - textHeight, 320, textHeight);
                                drawSeparator(0, 2, 320, textHeight);

                                portraitSprite.drawAt(0, 0);
                                fontSprite.setPalette(7);

                                String s = dialogueLines[dialogueLine];

                                short[] lines = fontSprite.wrapText(s, 220, false);
                                fontSprite.drawWrappedText(screenGraphics, s, lines, 60, 6, dialogueFirstLine, 2, 20, -1, false);
                                if (isPrevPointerInside(280, 0, 40, 40)) {
                                    sprites[30].paintFrame(screenGraphics, 1, 298, 20, 0, 0, 0);
                                } else {
                                    sprites[30].paintFrame(screenGraphics, 0, 298, 20, 0, 0, 0);
                                }

                                if (frameCounter % 10 < 5) {
                                    int savedPalette = fontSprite.getPalette();
                                    fontSprite.setPalette(0);
                                    fontSprite.drawString(screenGraphics, getString(0, 9), 160, 225, 0x11);
                                    fontSprite.setPalette(savedPalette);
                                }
                                if (isHeld(0x10020) || isPointerOnScroll()) {
                                    // A press first scrolls the current entry. It moves to the
                                    // next entry only once the current one has been shown to its
                                    // end.
                                    if (dialogueLine < dialogueLineCount && dialogueFirstLine >= lines[0] - 2) {
                                        dialogueLine++;
                                        dialogueFirstLine = 0;
                                    } else {
                                        if (dialogueFirstLine < lines[0] - 2) {
                                            dialogueFirstLine += 2;
                                        }
                                        startTrack(28, false);
                                    }
                                    redrawRequested = true;
                                }
                                // In a new game this key skips straight to the last entry.
                                if (isNewGame && isHeld(131072)) {
                                    dialogueLine = dialogueLineCount;
                                    isNewGame = false;
                                } else {
                                    if (isNewGame) {
                                        drawDialog(getString(0, 20), "");
                                    }
                                    // The dialogue stays on this screen until dialogueLine reaches
                                    // dialogueLineCount. The code after this point runs only on the last
                                    // entry.
                                    if (dialogueLine != dialogueLineCount) {
                                        break;
                                    }
                                    if (dialogueMode == 1) {
                                        if (stage == 7) {
                                            stage = 0;
                                            resetStage();
                                            changeScreen(2);
                                        } else {
                                            changeScreen(8);
                                        }
                                        break;
                                    }
                                    if (dialogueMode == 3) {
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
                        hudNeedsRedraw = true;
                    }
                    // This exit is checked on every frame, even when nothing was redrawn.
                    if (isHeld(0x40000) || isPointerInside(280, 0, 40, 40)) {
                        menuSelection = 0;
                        changeScreen(14);
                    }
                    break;
                case 23:
                    if (isHeld(0x4004) || isHeld(0x8100)) {
                        redrawRequested = true;
                    }
                    drawSplash(0);
                    moveCursor(activeLayouts[5].length);
                    drawMenu(5, 160, 140);
                    screenGraphics.setClip(0, 0, 240, 320);
                    fontSprite.setPalette(7);
                    fontSprite.drawString(screenGraphics, getString(0, 21), 160, 100, 3);
                    if (isHeld(0x50020)) {
                        // The first choice turns sound on at volume 96. Any other choice turns it
                        // off and sets volume 23. Loading then starts with frameCounter at 0.
                        if (menuSelection == 0) {
                            musicOn = true;
                            effectsOnly = false;
                            soundOption = 96;
                        } else {
                            musicOn = false;
                            effectsOnly = false;
                            soundOption = 23;
                        }
                        changeScreen(32);
                        frameCounter = 0;
                    }
                    break;
                case 24:
                case 25:
                    drawScrollingTextScreen();
                    break;
                case 26:
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    fontSprite.setPalette(7);
                    // Each of the three splash pages starts with a full black fill and a fresh
                    // splashStartMillis, at frames 1, 16 and 24.
                    if (frameCounter == 1 || frameCounter == 16 || frameCounter == 24) {
                        fillMirroredRect(screenGraphics, 0, 0, 320, 240);
                        splashStartMillis = System.currentTimeMillis();
                    }
                    if (frameCounter < 16) {
                        if (frameCounter == 1) {
                            try {
                                // The image is only loaded when background is null. Screen 1
                                // clears it before coming here so that this page does not reuse
                                // the logo.
                                if (cachedImage == null) {
                                    cachedImage = Image.createImage("/u.png");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            drawImageMirrored(backBuffer, cachedImage, 160, 60, 3, true);
                            String s = getString(0, 77);
                            fontSprite.drawSubstring(screenGraphics, s, 160, 170, 3, 0, s.length());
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
                                    sprites[17].buildFrames(0, 0, -1, -1);
                                    sprites[17].freeRawData(true);
                                }
                                sprites[16] = loadSprite(16);
                                sprites[16].buildFrames(0, 0, -1, -1);
                                sprites[16].freeRawData(true);
                                loadChunks();
                                try {
                                    createMenuSprites();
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
                                createPortraitSprite();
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
                                if (System.currentTimeMillis() - splashStartMillis < 3000L) {
                                    Thread.sleep(3000L - (System.currentTimeMillis() - splashStartMillis));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    if (frameCounter < 24) {
                        String s = getString(0, 79);
                        fontSprite.drawSubstring(screenGraphics, s, 160, 120, 3, 0, s.length());
                        // The image is released on the second page because only the first page
                        // draws it.
                        cachedImage = null;
                        if (frameCounter == 23) {
                            try {
                                if (System.currentTimeMillis() - splashStartMillis < 3000L) {
                                    Thread.sleep(3000L - (System.currentTimeMillis() - splashStartMillis));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    if (frameCounter < 32) {
                        String s = getString(0, 80);
                        fontSprite.drawSubstring(screenGraphics, s, 160, 120, 3, 0, s.length());
                        if (frameCounter == 31) {
                            try {
                                if (System.currentTimeMillis() - splashStartMillis < 3000L) {
                                    Thread.sleep(3000L - (System.currentTimeMillis() - splashStartMillis));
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
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    fillMirroredRect(screenGraphics, 0, 0, 320, 240);
                    fontSprite.setPalette(7);
                    String s = getString(0, 84);
                    fontSprite.drawSubstring(screenGraphics, s, 160, 120, 3, 0, s.length());
                    drawDialog("", getString(0, 17));
                    if (isHeld(0x50020)) {
                        // When Portal.isAvailable() is false, this returns to screen 2 and nothing is written.
                        if (Portal.isAvailable()) {
                            // Flag 16 is set together with the save. Screen 2 only blinks its
                            // pointer hint while flag 16 is clear.
                            setFlag(16);
                            writeByte(saveData, 10, (byte) saveFlags);
                            persistSave(true);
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
                    drawMessageScreen();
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
                            persistSave(false);
                            // Byte 8 of saveData holds the difficulty level and byte 10 holds
                            // saveFlags, the same byte that screen 27 writes.
                            difficultyLevel = saveData[8];
                            saveFlags = saveData[10];
                        } else if (frameCounter == 3) {
                            loadStrings(8);
                            createMenuSprites();
                        } else if (frameCounter == 4) {
                            initTables();
                            String appProperty = GloftACRE.instance.getAppProperty("HAS-BLOOD");
                            // Blood is on only when the property exists and equals "1". When the
                            // property is absent, it is off.
                            hasBlood = appProperty == null ? false : appProperty.equals("1");
                        } else if (frameCounter == 6) {
                            loadGuildData();
                        } else if (frameCounter == 8) {
                            openResource("/4");
                            sprites[17] = loadSprite(17);
                            sprites[16] = loadSprite(16);
                            sprites[17].setCacheMode(2);
                            Sprite.configure(2, 10);
                            releaseStream();
                        } else if (frameCounter == 10) {
                            loadChunks();
                        } else if (frameCounter > 10) {
                            frameCounter = 0;
                            changeScreen(18);
                            startTrack(0, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (frameCounter > 0) {
                        // Loading bar
                        screenGraphics.setColor(0);
                        fillMirroredRect(screenGraphics, 0, 0, 320, 240);
                        screenGraphics.setColor(0xffffff);
                        drawMirroredRect(screenGraphics, 30, 221, 260, 10);
                        screenGraphics.setColor(0xff0000);
                        // The bar grows by a tenth per load frame. At frame 5 it is 259 * 5 / 10 =
                        // 129 px. After frame 10 the counter is set to 0, and the frameCounter > 0
                        // test below then skips drawing so the bar never overruns.
                        fillMirroredRect(screenGraphics, 31, 221, 259 * frameCounter / 10, 9);
                        fontSprite.setPalette(7);
                        fontSprite.drawString(screenGraphics, getString(0, 26), 160, 210, 3);
                    }
                    break;
                case 33:
                    updateStartMenu();
                    break;
                case 34:
                    updateTitle();
                    break;
                case 35:
                    drawLoading();
                    break;
                default:
                    break;
            }

            updatePointerState();
            Thread.sleep(10L);
            // The platform Graphics is not kept past this call.
            screenGraphics = null;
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
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static int panelWidth;
    private static int scrollTextHeight;
    private static int scrollReset;

    private static void playLevelMusic() {
        byte track = stageTracks[stage];
        // Stage 6 with effectsOnly uses the following entry of stageTracks, so that table needs
        // one entry past stage 6.
        if (stage == 6 && effectsOnly) {
            startTrack(stageTracks[stage + 1], true);
            return;
        }
        if (screenId == 14) {
            startTrack(track, true);
            return;
        }
        startTrack(track, false);
    }

    public static void changeScreen(int newState) {
        // Any transition out of state 23 or 35 marks a resume as pending, whatever the new state
        // is.
        if (screenId == 23 || screenId == 35) {
            composeMenuBackdrop = true;
        }
        if (newState != 9 && newState != 32) {
            if (newState != 12 && newState != 13) {
                if (newState == 15) {
                    resultsSaved = false;
                } else if (newState != 8 && newState != 21 || screenId != 9) {
                    // lastState still holds the state before the current one here, because it
                    // is only updated at the end of this method.
                    if (newState == 8 && lastState == 17) {
                        newState = 17;
                    } else if (newState == 8 && (lastState == 21 || (lastState == 5 || lastState == 33)
                            && (dialogueLine != dialogueLineCount || dialogueMode == 0))) {
                        newState = 21;
                    }
                } else {
                    playLevelMusic();
                    countdownActive = false;
                    countdownMillis = -1L;
                    if (stage < 6) {
                        stagePickups = 0;
                    }
                    checkpointPickups = 0;
                }
            } else {
                stopMusic();
                startTrack(7, false);
                menuSelection = 0;
            }
        } else {
            stopMusic();
        }
        if (newState == 8 && stage == 6 && effectsOnly) {
            playLevelMusic();
        }
        // With scrollTextHeight 154 the panel image is 40 + 154 - 25 = 169 pixels wide and 320 high.
        if (newState == 6 || newState == 20 || newState == 24 || newState == 25 || newState == 9) {
            // off-screen side panel, cleared to black
            scrollTextHeight = 154;
            scrollReset = 40 + scrollTextHeight - 25;
            scrollImage = Image.createImage(scrollReset, 320);
            textGraphics = scrollImage.getGraphics();
            textGraphics.setColor(0);
            textGraphics.fillRect(0, 0, scrollReset, 320);
            textDirty = true;
            panelWidth = scrollReset;
        }
        if (newState == 6) {
            // put the application version in place of the "X.X.X" marker
            String versionText = getString(0, 28);
            String appVersion = GloftACRE.instance.getAppProperty("MIDlet-Version");
            int markerIndex;
            // The marker is five characters long, hence markerIndex + 5. The result is written
            // back into texts, so later entries find no marker and keep the first substitution.
            if ((markerIndex = versionText.indexOf("X.X.X")) != -1) {
                resourceNames[0][28] = new StringBuffer().append(versionText.substring(0, markerIndex)).append(" ")
                        .append(appVersion).append(versionText.substring(markerIndex + 5)).toString();
            }
        }
        if (newState == 2) {
            difficultyLevel = saveData[8];
            // The low four bits of the slot's byte decide whether the slot counts as started,
            // giving progress 3, or empty, giving 0.
            if ((saveData[14 + difficultyLevel] & 0xf) == 0) {
                currentMenu = 0;
            } else {
                currentMenu = 3;
            }
            if (usesTouch()) {
                if (DeviceInfo.isLargeScreen()) {
                    activeLayouts = wideLayouts;
                } else {
                    activeLayouts = narrowLayouts;
                }
            } else if (DeviceInfo.isLargeScreen()) {
                activeLayouts = compactLayouts;
            } else {
                activeLayouts = compactNarrowLayouts;
            }
            menuSelection = 0;
            scrollOffset = 0;
            // Music restarts only when arriving from a state outside this list. Moving between the
            // listed states keeps the current track playing.
            switch (screenId) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 18:
                case 19:
                case 20:
                case 30:
                case 301:
                case 302:
                    break;
                default:
                    stopMusic();
                    startTrack(0, false);
                    break;
            }
            isEditing = true;
        }
        if (newState == 14 || newState == 7) {
            menuSelection = 0;
            stopMusic();
            if (newState == 14) {
                startTrack(29, false);
            }
        }
        if (newState == 7) {
            // Entering state 7 drops both images and requests a collection, freeing memory before
            // that state loads.
            backgroundImage = null;
            overlayImage = null;
            if (backdropSprite != null) {
                backdropSprite = null;
            }
            System.gc();
        }
        if (newState == 4) {
            if (backdropSprite != null) {
                backdropSprite = null;
            }
            backgroundImage = null;
            overlayImage = null;
        } else {
            iconSprite = null;
            characterSprite = null;
        }
        if (newState != 18 && extraLayer != null) {
            extraLayer = null;
        }
        if (newState == 9) {
            if (stage < 6) {
                commitLevelProgress();
            }
            overlayImage = null;
            backgroundImage = null;
            if (backdropSprite != null) {
                backdropSprite = null;
            }
        }
        if (newState == 5) {
            sprites[16].setAnimation(-1);
        }
        // popupActive is cleared on every transition and set again only for these five states.
        popupActive = false;
        if (newState == 21 || newState == 13 || newState == 12 || newState == 17 || newState == 16) {
            popupActive = true;
        }
        if (newState == 8 && resumeTrack >= 0 && screenId == 14) {
            startTrack(resumeTrack, false);
        }
        // The state is switched before initState runs, so initState sees the new state and the one
        // just left.
        frameCounter = 0;
        lastState = screenId;
        screenId = newState;
        initState();
        redrawRequested = true;
    }

    public final void run() {
        while (screenId != 11) {
            lastFrameTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            Ticker.tick();
            if (screenId == 8) {
                // cap the in-game frame rate
                frameDurationMillis = System.currentTimeMillis() - lastFrameTime;
                // Waits until at least 66 ms have passed since the frame began in state 8. A
                // reading of 0 elapsed skips the wait.
                while (frameDurationMillis > 0L && frameDurationMillis < 66L) {
                    Thread.yield();
                    frameDurationMillis = System.currentTimeMillis() - lastFrameTime;
                }
            }
            // Adds this frame's milliseconds to gameStats[2] only during play outside cutscenes,
            // truncated to int.
            if (screenId == 8 && !hasRunningScript() && System.currentTimeMillis() > lastFrameTime) {
                stageStats[2] = (int) (stageStats[2] + (System.currentTimeMillis() - lastFrameTime));
            }
        }
        // Reached only once state 11 ends the loop.
        GloftACRE.instance.destroyApp(true);
    }

    public static void emptyHook() {}


    // clip in rotated screen coordinates
    private static void setClipRotated(int y, int x, int height, int width) {
        screenGraphics.setClip(240 - x - width, y, width, height);
    }

    private static void resetCamera() {
        cameraY = 0;
        cameraX = 0;
        cameraTargetY = 0;
        cameraTargetX = 0;
        cameraDeltaY = 0;
        cameraDeltaX = 0;
        sceneHoldsCamera = false;
        cameraStepLimit = 0;
        updateCamera(cameraResetBit);
    }

    public static void updateCamera(int flags) {
        if ((flags & cameraResetBit) != 0) {
            playerUnit.refreshHitBox();
            cameraFocus = playerUnit;
            Sprite2.focusTarget = null;
            cameraArea = null;
            pageIndex = 0;
            lineCount = 0;
        }
        if (!sceneHoldsCamera) {
            boolean followClose;
            if (cameraFocus.kind == 4 && cameraFocus.action == 6) {
                cameraTargetX = cameraFocus.x - 160;
                followClose = true;
            } else {
                boolean xFixed = false;
                boolean yFixed = false;
                followClose = cameraFocus == playerUnit && (cameraFocus.action == 97 || cameraFocus.action == 94
                        || cameraFocus.action == 96 || cameraFocus.action == 50 || cameraFocus.action == 51
                        || cameraFocus.action == 78 || cameraFocus.action == 102 || cameraFocus.action == 105
                        || cameraFocus.action == 106 || cameraFocus.action == 126 || cameraFocus.action == 125
                        || cameraFocus.action == 65 || cameraFocus.action == 66 || cameraFocus.action == 67
                        || cameraFocus.action == 81 || cameraFocus.action == 61 || cameraFocus.action == 64
                        || (cameraFocus.action == 42 || cameraFocus.action == 43 || cameraFocus.action == 45)
                        && cameraFocus.target != null && cameraFocus.target.kind == 17);
                if (cameraArea != null && cameraArea.anchor != null) {
                    switch (cameraArea.cameraMode) {
                        case 0:
                            cameraTargetX = cameraFocus.x - (cameraArea.anchor[2] - cameraArea.x);
                            cameraTargetY = cameraFocus.y - (cameraArea.anchor[3] - cameraArea.y);
                            followClose = true;
                            yFixed = true;
                            xFixed = true;
                            break;
                        case 2: {
                            int offsetX = cameraArea.anchor[2] - cameraArea.x;
                            int offsetY = cameraArea.anchor[3] - cameraArea.y;
                            // An offset of exactly 1 pins this axis at whatever target it already
                            // had. Larger offsets pin it relative to the focus, and 0 or less
                            // leaves the axis to the normal rules below.
                            if (offsetX == 1) {
                                xFixed = true;
                            } else if (offsetX > 1) {
                                cameraTargetX = cameraFocus.x - offsetX;
                                xFixed = true;
                            }
                            if (offsetY == 1) {
                                yFixed = true;
                            } else if (offsetY > 1) {
                                cameraTargetY = cameraFocus.y - offsetY;
                                yFixed = true;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                if (!xFixed) {
                    if (Sprite2.focusTarget != null && (Math.abs(Sprite2.focusTarget.x - cameraFocus.x) < 160
                            || Sprite2.focusTarget == Sprite2.partner
                            && Math.abs(Sprite2.focusTarget.x - cameraFocus.x) < 320)) {
                        // centre between the focus and its target
                        cameraTargetX = (Sprite2.focusTarget.x + cameraFocus.x) / 2 - 160;
                    } else if (cameraFocus == playerUnit && (cameraFocus.action == 50 || cameraFocus.action == 51
                            || cameraFocus.action == 78 || cameraFocus.action == 126 || cameraFocus.action == 125
                            || cameraFocus.action == 102 || cameraFocus.action == 105 || cameraFocus.action == 106
                            || cameraFocus.action == 65 || cameraFocus.action == 66 || cameraFocus.action == 67
                            || cameraFocus.action == 35 || cameraFocus.action == 81 || cameraFocus.action == 94
                            || cameraFocus.action == 61
                            || (cameraFocus.action == 42 || cameraFocus.action == 43 || cameraFocus.action == 45)
                            && cameraFocus.target != null && cameraFocus.target.kind == 17)) {
                        cameraTargetX = cameraFocus.x - 160;
                    } else if (playerUnit.action != 7 && playerUnit.action != 6) {
                        cameraTargetX = cameraFocus.x - 160;
                    } else {
                        // Offsets 240 and 80 in a 320-wide view put the focus at three quarters or
                        // one quarter of the width, leaving more room on the side it faces.
                        cameraTargetX = cameraFocus.flipped ? cameraFocus.x - 240 : cameraFocus.x - 80;
                    }
                }
                if (!yFixed) {
                    if (!Sprite2.lockedView && (flags & cameraResetBit) == 0) {
                        if (cameraFocus.action != 209 && cameraFocus.action != 208) {
                            if (cameraFocus.action != 32 && cameraFocus.action != 33) {
                                if (cameraFocus.action != 56 && cameraFocus.action != 102 && cameraFocus.action != 105
                                        && cameraFocus.action != 106 && cameraFocus.action != 48
                                        && cameraFocus.action != 49 && cameraFocus.action != 50
                                        && cameraFocus.action != 51 && cameraFocus.action != 52
                                        && cameraFocus.action != 78 && cameraFocus.action != 79
                                        && cameraFocus.action != 94 && cameraFocus.action != 61
                                        && (cameraFocus.action != 42 || cameraFocus.target == null
                                                || cameraFocus.target.kind != 17)
                                        && (Sprite2.carried == null || Sprite2.carried.kind != 4
                                                || Sprite2.carried.action != 58)) {
                                    if (cameraFocus.action == 55) {
                                        cameraTargetY = cameraFocus.y - 134;
                                    }
                                } else {
                                    cameraTargetY = cameraFocus.y - 101;
                                }
                            } else {
                                cameraTargetY = cameraFocus.y - 101;
                            }
                        } else {
                            cameraTargetY = cameraFocus.y + 101;
                        }
                    } else {
                        cameraTargetY = cameraFocus.y - 112;
                    }
                    // keep the focus box inside a vertical margin
                    if (cameraFocus.hitBox[1] < cameraTargetY + 40) {
                        cameraTargetY = cameraFocus.hitBox[1] - 40;
                    } else if (cameraFocus.hitBox[3] > cameraTargetY + 202 - 40) {
                        cameraTargetY = cameraFocus.hitBox[3] + 40 - 202;
                    }
                }
                if (cameraArea != null && cameraArea.bounds != null && cameraArea.cameraMode == 1) {
                    int left = cameraArea.bounds[0];
                    int top = cameraArea.bounds[1];
                    int right = cameraArea.bounds[2];
                    int bottom = cameraArea.bounds[3];
                    if (cameraTargetX < left) {
                        cameraTargetX = left;
                    } else if (cameraTargetX + 320 > right) {
                        cameraTargetX = right - 320;
                    }
                    if (cameraTargetY < top) {
                        cameraTargetY = top;
                    } else if (cameraTargetY + 202 > bottom) {
                        cameraTargetY = bottom - 202;
                    }
                }
                // The speed grows by one per call only while the focus's zone differs from the
                // last call's zone, capped at 28. Any call in an unchanged zone drops it back to
                // 14.
                if (lastFocusZone != cameraFocus.zone) {
                    if (cameraStepLimit < 28) {
                        cameraStepLimit++;
                    }
                } else {
                    cameraStepLimit = 14;
                }
                lastFocusZone = cameraFocus.zone;
            }
            // A reset snaps straight to the target and zeroes the min/max limits, so limits from
            // the previous area never carry over.
            if ((flags & cameraResetBit) != 0) {
                cameraX = cameraTargetX;
                cameraY = cameraTargetY;
                cameraDeltaX = 0;
                cameraDeltaY = 0;
                cameraMaxY = 0;
                cameraMaxX = 0;
                cameraMinY = 0;
                cameraMinX = 0;
            } else {
                // Horizontal easing stops when the focus is still and nothing requests following.
                // Vertical easing always runs, with a fixed limit of 28.
                if (cameraFocus.velocityX == 0 && (flags & cameraFollowBit) == 0 && Sprite2.focusTarget == null
                        && !followClose) {
                    cameraDeltaX = 0;
                } else {
                    cameraDeltaX = clampStep(cameraTargetX - cameraX, cameraStepLimit);
                }
                cameraDeltaY = clampStep(cameraTargetY - cameraY, 28);
                cameraX += cameraDeltaX;
                cameraY += cameraDeltaY;
            }
        }
        // World clamping runs first, then the per-area limits. A limit of 0 counts as unset, and
        // the limits are ignored while a cutscene plays.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > levelWidth - 320) {
            cameraX = levelWidth - 320;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > levelHeight - 202) {
            cameraY = levelHeight - 202;
        }
        if (!hasRunningScript()) {
            if (cameraMinX > 0 && cameraX < cameraMinX) {
                cameraX = cameraMinX;
            } else if (cameraMaxX > 0 && cameraX > cameraMaxX - 320) {
                cameraX = cameraMaxX - 320;
            }
            if (cameraMinY > 0 && cameraY < cameraMinY) {
                cameraY = cameraMinY;
            } else if (cameraMaxY > 0 && cameraY > cameraMaxY - 202) {
                cameraY = cameraMaxY - 202;
            }
        }
        // The view rectangle is 320 by 202 and always matches the final clamped camera position.
        cameraBounds[0] = cameraX;
        cameraBounds[1] = cameraY;
        cameraBounds[2] = cameraX + 320;
        cameraBounds[3] = cameraY + 202;
    }

    // half the distance, limited to +/- limit
    private static int clampStep(int distance, int limit) {
        int step;
        // Integer division truncates toward zero, so a distance of 100 with limit 28 steps 28, -7
        // steps -3, and 1 steps 0. The camera can therefore settle one pixel short of its target.
        if ((step = distance / 2) > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

    public static void enterCameraArea(Sprite2 area) {
        cameraArea = area;
        if (area.cameraMode == 1) {
            // wall off the area's border tiles, remembering the old values
            int left = cameraArea.bounds[0] / 20;
            int top = cameraArea.bounds[1] / 20;
            int right = cameraArea.bounds[2] / 20;
            int bottom = cameraArea.bounds[3] / 20;
            // A side pair whose tile coordinate is 0 is left open, so an area touching the map's
            // top or left edge gets no wall on that axis.
            if (left != 0 && right != 0) {
                for (int row = top; row < bottom; row++) {
                    blockTile(left, row, 20);
                    blockTile(left - 1, row, 20);
                    blockTile(right, row, 20);
                    blockTile(right + 1, row, 20);
                }
            }
            if (top != 0 && bottom != 0) {
                for (int col = left; col < right; col++) {
                    blockTile(col, top, 20);
                    blockTile(col, top - 1, 20);
                    blockTile(col, bottom, 20);
                    blockTile(col, bottom + 1, 20);
                }
            }
        }
    }

    public static void leaveCameraArea() {
        // Only mode 1 pushed tiles in enterCameraArea, so only mode 1 pops them. Leaving any other
        // area keeps the undo stack intact.
        if (cameraArea.cameraMode == 1) {
            restoreTiles();
        }
        cameraArea = null;
    }

    private static void blockTile(int col, int row, int value) {
        int index;
        if ((index = col + row * mapWidth) >= collision.length) {
            return;
        }
        // Each blocked tile pushes two entries, old value first and index second, and restoreTiles
        // pops them in the reverse order. Slot 0 is never written because of the pre-increment,
        // which is why restoreTiles stops at a top of 0.
        blockedTileStack[++blockedTileTop] = collision[index];
        blockedTileStack[++blockedTileTop] = index;
        collision[index] = 20;
    }

    private static void restoreTiles() {
        // Undoes in reverse push order, so a tile walled twice ends up with the value it had
        // before the first push. That holds even where two walls overlap at a corner.
        while (blockedTileTop > 0) {
            int index = blockedTileStack[blockedTileTop--];
            collision[index] = (byte) blockedTileStack[blockedTileTop--];
        }
    }

    public static void drawDialog(String rightLabel, String leftLabel) {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(16777215);
        GameCanvas.setTextPalette(7);
        if (leftLabel != null && leftLabel != "") {
            int labelLength = leftLabel.length() << 1;
            sprites[30].paintFrame(screenGraphics, 12, 18, 223, 0, 0, 0);
            // Each character adds 8 pixels plus 4 overall, with a floor of 40. "OK" gives 20, so
            // 40 is used, and six characters give 52.
            int width = (labelLength << 2) + 4;
            leftEdge = width > 40 ? width : 40;
            // The touch area is 10 pixels wider than the label width and covers y 205 to 240.
            if (isPrevPointerInside(0, 205, leftEdge + 10, 35)) {
                sprites[30].paintFrame(screenGraphics, 13, 18, 223, 0, 0, 0);
            }
            if (isPointerInside(0, 205, leftEdge + 10, 35)) {
                handleTouchAction(262144);
                sprites[30].paintFrame(screenGraphics, 13, 18, 223, 0, 0, 0);
            }
            GameCanvas.setTextPalette(0);
        }
        if (rightLabel != null && rightLabel != "") {
            int labelLength = rightLabel.length() << 1;
            if (rightLabel.equals(getString(0, 20))) {
                sprites[30].paintFrame(screenGraphics, 24, 280, 223, 0, 0, 0);
            } else {
                sprites[30].paintFrame(screenGraphics, 2, 302, 223, 0, 0, 0);
            }
            int width = (labelLength << 2) + 4;
            rightMargin = width > 40 ? width : 40;
            // The right area is measured back from x 320, mirroring the left softkey.
            if (isPrevPointerInside(320 - rightMargin - 10, 205, rightMargin + 10, 35)) {
                GameCanvas.setTextPalette(1);
                if (rightLabel.equals(getString(0, 20))) {
                    sprites[30].paintFrame(screenGraphics, 25, 280, 223, 0, 0, 0);
                } else {
                    sprites[30].paintFrame(screenGraphics, 3, 302, 223, 0, 0, 0);
                }
            }
            if (isPointerInside(320 - rightMargin - 10, 205, rightMargin + 10, 35)) {
                handleTouchAction(131072);
                if (rightLabel.equals(getString(0, 20))) {
                    sprites[30].paintFrame(screenGraphics, 25, 280, 223, 0, 0, 0);
                } else {
                    sprites[30].paintFrame(screenGraphics, 3, 302, 223, 0, 0, 0);
                }
            }
            // Only the label matching text 20 is drawn as a string. Other right labels show just
            // the frame.
            if (rightLabel.equals(getString(0, 20))) {
                GameCanvas.drawString(screenGraphics, rightLabel, 310, 223, 10);
            }
            GameCanvas.setTextPalette(0);
        }
    }


    private static void updateConfirmDialog()
    {
        if(isHeld(16388) || isHeld(33024))
        {
            redrawRequested = true;
        }
        drawSplash(0);
        moveCursor(activeLayouts[5].length);
        drawMenu(5, 160, 140);
        screenGraphics.setClip(0, 0, 240, 320);
        String messageString = "";
        // The message is picked by screen first. The action chain below checks menuChoice first.
        if(screenId == 4)
            messageString = getString(0, 128);
        else
        if(screenId == 15)
            messageString = getString(0, 116);
        else
        if(menuChoice == 8)
            messageString = getString(0, 14);
        else
        if(menuChoice == 12)
            messageString = getString(0, 27);
        else
        if(menuChoice == 0)
            messageString = getString(0, 112);
        else
        if(menuChoice == 99)
            messageString = getString(0, 88);
        fontSprite.drawSubstring(screenGraphics, messageString, 160, 95, 3, 0, messageString.length());
        if(isHeld(327712))
        {
            redrawRequested = true;
            // menuSelection 0 runs the pending choice. Any other value backs out.
            if(menuSelection == 0)
            {
                clearKeys();
                if(menuChoice == 8)
                {
                    confirmDialogOpen = false;
                    menuSelection = 0;
                    screenId = 11;
                    persistSave(true);
                } else
                if(menuChoice == 11)
                {
                    // choice 11 needs no further action
                } else
                if(menuChoice == 12)
                {
                    confirmDialogOpen = false;
                    menuSelection = 0;
                    startLevel(false);
                } else
                if(menuChoice == 0)
                {
                    confirmDialogOpen = false;
                    menuSelection = 0;
                    scrollOffset = 0;
                    startTrack(29, false);
                    changeScreen(35);
                    frameCounter = 0;
                } else
                if(menuChoice == 99)
                {
                    // Only the 0x10 bit of the save flags survives this reset.
                    if((saveFlags & 0x10) != 0)
                        saveFlags = 16;
                    else
                        saveFlags = 0;
                    stage = 0;
                    difficultyLevel = 0;
                    writeByte(saveData, 8, difficultyLevel);
                    unlockedStageCounts[0] = 0;
                    unlockedStageCounts[1] = 0;
                    unlockedStageCounts[2] = 0;
                    writeByte(saveData, 14, unlockedStageCounts[0]);
                    writeByte(saveData, 15, unlockedStageCounts[1]);
                    writeByte(saveData, 16, unlockedStageCounts[2]);
                    // The save is written once after the header bytes change and again after the
                    // slot blocks are cleared.
                    persistSave(true);
                    for(int i = 0; i < 7; i++)
                    {
                        for(int j = 0; j < 3; j++)
                        {
                            // Clears three blocks of seven shorts, each block 14 bytes wide,
                            // starting at byte 48. For example, i = 6 and j = 2 writes bytes 88
                            // and 89, the last ones touched.
                            writeShort(saveData, 48 + j * 14 + (i << 1), (short)0);
                        }

                    }

                    persistSave(true);
                    savedHealthGain = savedMaxHealth = 60;
                    savedPickupTotal = 0;
                    initGuildData();
                    redrawRequested = true;
                    confirmDialogOpen = false;
                    menuSelection = 0;
                    clearKeys();
                    startTrack(29, false);
                    // Choice 99 wipes progress and slot data, then goes to the screen-302 title.
                    changeScreen(302);
                } else
                if(screenId == 4)
                {
                    confirmDialogOpen = false;
                    // Success chance in percent is 100 * sumSlotCost() / (5 * entry 0 + entry 3)
                    // of this mission's four-entry row, using integer division. For example, a
                    // cost of 7 with entries 2 and 4 gives 700 / 14 = 50, so a roll below 50
                    // succeeds.
                    if(randomInt(0, 100) < 100 * sumSlotCost() / (5 * Callback.missionTable[missionGiver][selectedMission << 2] + Callback.missionTable[missionGiver][(selectedMission << 2) + 3]))
                        missionSucceeded = true;
                    else
                        missionSucceeded = false;
                    System.out.println((new StringBuffer()).append("s_missionSuccessfull=====").append(missionSucceeded).toString());
                    // State 7 shows the result screen. It relies on progressTick being 0, which is
                    // set when state 7 is left.
                    guildStep = 7;
                    clearKeys();
                } else
                if(screenId == 15)
                {
                    confirmDialogOpen = false;
                    clearKeys();
                    changeScreen(4);
                }
            } else
            {
                confirmDialogOpen = false;
                menuSelection = 0;
                if(screenId == 4)
                    guildStep = 5;
                else
                if(screenId == 15)
                {
                    changeScreen(9);
                } else
                {
                    if(lastState == 15)
                    {
                        changeScreen(15);
                    }
                }
                clearKeys();
            }
            // Clearing the choice makes each dialog action run only once.
            menuChoice = -1;
        }
        if(isHeld(0x20000))
        {
            startTrack(30, false);
            redrawRequested = true;
            menuChoice = -1;
            confirmDialogOpen = false;
            menuSelection = 0;
            if(screenId == 4)
                guildStep = 5;
            clearKeys();
        }
    }

    private static void loadSprites()
    {
        try
        {
            openResource("/2");
            backdropSprite = loadSprite(2);
            backdropSprite.buildFrames(0, 0, -1, -1);
            backdropSprite.buildImages(null, 0, 0);
            releaseStream();
            // sprites[1] is loaded only on the first call. backdropSprite is reloaded every time.
            if(sprites[1] == null)
            {
                openResource("/2");
                sprites[1] = loadSprite(1);
                sprites[1].buildFrames(0, 0, -1, -1);
                sprites[1].buildImages(null, 0, 0);
                releaseStream();
            }
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }

    private static void drawMessageScreen() {
        drawSplash(-1);
        screenGraphics.setClip(0, 0, 240, 320);
        int titleId = 88;
        if (screenId == 301) {
            titleId = 113;
        } else if (screenId == 302) {
            titleId = 114;
        }
        setTextPalette(7);
        String title = getString(0, titleId);
        fontSprite.drawSubstring(screenGraphics, title, 160, 120, 3, 0, title.length());
        if (screenId == 30) {
            drawDialog(getString(0, 16), getString(0, 15));
        } else {
            drawDialog(getString(0, 18), null);
        }
        if (isHeld(131072)) {
            // Both paths go to screen 2. From screens 301 and 302 the menu cursor is also set to 8
            // and the keys are cleared.
            if (screenId != 301 && screenId != 302) {
                changeScreen(2);
                return;
            }
            changeScreen(2);
            currentMenu = 8;
            clearKeys();
            return;
        }
        if (isHeld(262144) && screenId == 30) {
            changeScreen(2);
            // only the 0x10 bit of the save flags survives the reset
            if ((saveFlags & 16) != 0) {
                saveFlags = 16;
            } else {
                saveFlags = 0;
            }
            stage = 0;
            unlockedStageCounts[0] = 0;
            unlockedStageCounts[1] = 0;
            unlockedStageCounts[2] = 0;
            writeByte(saveData, 14, 0);
            // A value of 16 or more in byte 15 is kept as 16. Anything lower becomes 0.
            if(saveData[15] >= 16) {
                writeByte(saveData, 15, 16);
            } else {
                writeByte(saveData, 15, 0);
            }
            writeByte(saveData, 16, 0);
            persistSave(true);
            savedHealthGain = savedMaxHealth = 60;
            savedPickupTotal = 0;
            currentMenu = 4;
            // Byte 8 is not cleared on this path, so the level comes back from the save. Choice 99
            // instead zeroes it.
            difficultyLevel = saveData[8];
        }
    }

    private static void drawMenuScreen() {
        drawSplash(0);
        setTextPalette(1);
        if(screenId == 12)
        {
            moveCursor(activeLayouts[5].length);
            drawMenuButtons(5, 135, 10);
            drawMenuItems(5, 160, 135);
            setMirroredClip(screenGraphics, 0, 0, 320, 240);
        } else {
            String info = getString(0, 69 + menuSelection);
            fontSprite.drawSubstring(screenGraphics, info, 160, 120, 3, 0, info.length());
        }
        if(screenId == 12) {
            backBuffer.setColor(0xffffff);
            drawMirroredLine(backBuffer, 0, 59, 320, 59);
            drawMirroredLine(backBuffer, 0, 210, 320, 210);
            String loadText = getString(0, 13);
            fontSprite.drawSubstring(screenGraphics, loadText, 160, 89, 3, 0, loadText.length());
            if(isHeld(327712)) {
                if(menuSelection == 0) {
                    menuSelection = 0;
                    clearKeys();
                    startLevel(true);
                    return;
                }
                clearKeys();
                changeScreen(35);
                frameCounter = 0;
                menuSelection = 0;
                scrollOffset = 0;
                return;
            }
        } else {
            setTextPalette(0);
            String notReady = getString(0, 27);
            fontSprite.drawSubstring(screenGraphics, notReady, 160, 180, 3, 0, notReady.length());
            drawDialog(getString(0, 16), getString(0, 15));
            if(isHeld(131072)) {
                changeScreen(35);
                frameCounter = 0;
                return;
            }
            if(isHeld(262144)) {
                startLevel(true);
            }
        }
    }

    private static void updateMenuInput() {
        if(isHeld(16388) || isHeld(33024) || isHeld(8256) || isHeld(4112) || isHeld(0x20000) || isHeld(65568) || isHeld(0x40000) || isHeld(0x40000) || isHeld(327712))
        {
            redrawRequested = true;
        }
        switch(guildStep)
        {
            case 1: // '\001'
                if(isHeld(8256))
                {
                    if(missionGiver < 2)
                    {
                        missionGiver++;
                        return;
                    }
                    break;
                }
                if(isHeld(4112))
                {
                    if(missionGiver > 0)
                    {
                        missionGiver--;
                        return;
                    }
                    break;
                }
                // A tap acts only when it both started and ends inside the same box. Tapping the
                // mission already selected advances to the list, and tapping another one selects
                // it.
                if(isPrevPointerInside(95, 20, 30, 30))
                {
                    if(isPointerInside(95, 20, 30, 30))
                    {
                        if(missionGiver != 0)
                            missionGiver = 0;
                        else
                            guildStep = 2;
                    }
                    redrawRequested = true;
                    return;
                }
                if(isPrevPointerInside(145, 40, 30, 30))
                {
                    if(isPointerInside(145, 40, 30, 30))
                    {
                        if(missionGiver != 1)
                            missionGiver = 1;
                        else
                            guildStep = 2;
                    }
                    redrawRequested = true;
                    return;
                }
                if(isPrevPointerInside(200, 10, 30, 30))
                {
                    if(isPointerInside(200, 10, 30, 30))
                    {
                        if(missionGiver != 2)
                            missionGiver = 2;
                        else
                            guildStep = 2;
                    }
                    redrawRequested = true;
                    return;
                }
                if(isHeld(0x20000))
                {
                    // Back returns to screen 9 when arrived from screen 15. Otherwise it goes to
                    // screen 2 and restarts track 0.
                    if(lastState != 15)
                    {
                        changeScreen(2);
                        startTrack(0, false);
                        return;
                    }
                    changeScreen(9);
                    return;
                }
                if(!isHeld(65568) && !isHeld(0x40000))
                    break;
                guildStep = 2;
                return;

            case 2: // '\002'
                if(isHeld(0x20000))
                {
                    // Backing out of the list resets the window to rows 0 to 3.
                    lastVisibleMission = 3;
                    selectedMission = 0;
                    guildStep = 1;
                    return;
                }
                if(!isHeld(16388) && !isPointerInside(130, 82, 60, 30))
                {
                    if(!isHeld(33024) && !isPointerInside(130, 202, 60, 30))
                    {
                        if(!isHeld(65568) && !isHeld(0x40000))
                            break;
                        guildStep = 4;
                        // Entering slot assignment always starts with every position empty.
                        resetSlots();
                        return;
                    }
                    // The down arrow is drawn before moving, only while rows remain below the
                    // window.
                    if(lastVisibleMission < 7)
                        sprites[30].paintFrame(screenGraphics, 7, 160, 212, 0, 0, 0);
                    redrawRequested = true;
                    // The list shows four rows and lastVisibleMission is the last visible one. It starts
                    // at 3, and selectedMission is capped at 7. Moving below row 3 pushes the window
                    // down one row per step.
                    if(selectedMission < 7 && ++selectedMission >= 4 && lastVisibleMission < 7)
                    {
                        lastVisibleMission++;
                        return;
                    }
                    break;
                }
                if(selectedMission > 0)
                    sprites[30].paintFrame(screenGraphics, 5, 160, 102, 0, 0, 0);
                redrawRequested = true;
                if(selectedMission > 0)
                    selectedMission--;
                // Moving up pulls the window back once the cursor sits above its first row. For
                // example, selectedMission 3 with a limit of 7 sets the limit to 6.
                if(lastVisibleMission - selectedMission >= 4)
                {
                    lastVisibleMission--;
                    return;
                }
                break;

            case 4: // '\004'
                if(isHeld(0x20000))
                {
                    guildStep = 2;
                    return;
                }
                if(isHeld(8256))
                {
                    if(selectedPosition < 4)
                    {
                        selectedPosition++;
                        return;
                    }
                    break;
                }
                if(isHeld(4112))
                {
                    if(selectedPosition > 0)
                    {
                        selectedPosition--;
                        return;
                    }
                    break;
                }
                if(isHeld(65568))
                {
                    int i;
                    // Jumps to the first slot with a nonzero rank. If none exists, the state stays
                    // at 4.
                    for(i = 0; i < 5 && slotRanks[i] == 0; i++);
                    if(i < 5)
                    {
                        selectedGuildSlot = i;
                        guildStep = 5;
                        return;
                    }
                    break;
                }
                if(isHeld(0x40000))
                {
                    hasAssignment = false;
                    for(int j = 0; j < 5; j++)
                    {
                        if(assignedSlots[j] != -1)
                            hasAssignment = true;
                    }

                    // The confirm dialog opens only when at least one position is filled. Its
                    // cursor starts on the second option.
                    if(hasAssignment)
                    {
                        confirmDialogOpen = true;
                        menuSelection = 1;
                        guildStep = 6;
                        return;
                    }
                }
                break;

            case 5: // '\005'
                if(isHeld(0x20000))
                {
                    guildStep = 4;
                    return;
                }
                if(isHeld(8256))
                {
                    int k;
                    // Skips over unused slots, and stays put when no used slot lies to the right.
                    for(k = selectedGuildSlot + 1; k < 5 && slotRanks[k] == 0; k++);
                    if(k < 5)
                    {
                        selectedGuildSlot = k;
                        return;
                    }
                    break;
                }
                if(isHeld(4112))
                {
                    int l;
                    // The same skip as above, towards the left.
                    for(l = selectedGuildSlot - 1; l >= 0 && slotRanks[l] == 0; l--);
                    if(l >= 0)
                    {
                        selectedGuildSlot = l;
                        return;
                    }
                    break;
                }
                if(isHeld(65568))
                {
                    // A slot is placed only if it holds no other position and its rank is below 5.
                    // This keeps each slot in at most one position.
                    if(indexOfSlot(assignedSlots, selectedGuildSlot) == -1 && slotRanks[selectedGuildSlot] < 5)
                        assignedSlots[selectedPosition] = (short)selectedGuildSlot;
                    guildStep = 4;
                    return;
                }
                if(isHeld(0x40000))
                {
                    hasAssignment = false;
                    for(int i1 = 0; i1 < 5; i1++)
                    {
                        if(assignedSlots[i1] != -1)
                            hasAssignment = true;
                    }

                    if(hasAssignment)
                    {
                        confirmDialogOpen = true;
                        menuSelection = 1;
                        guildStep = 6;
                        return;
                    }
                }
                break;

            case 7: // '\007'
                // The result can only be left once the progress count has passed 101, the frame
                // that grants the reward. Leaving clears every assignment.
                if(progressTick > 101 && (isHeld(65568) || isHeld(0x40000) || isHeld(0x40000)))
                {
                    guildStep = 1;
                    progressTick = 0;
                    resetSlots();
                    for(int j1 = 0; j1 < 5; j1++)
                        assignedSlots[j1] = -1;
                }
                break;

            default:
                break;
        }
    }

    private static void drawMissionResult() {
        screenGraphics.setClip(0, 0, 240, 320);
        characterSprite.drawFrameAligned(screenGraphics, 1 + missionGiver, 120, 0, 0, 0, 0, 0);
        setTextPalette(7);
        fontSprite.drawString(screenGraphics, getString(0, 127), 2, 1, 20);
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 60, 70, 16);
        fontSprite.drawString(screenGraphics, getString(0, 117), 35, 68, 3);
        for(int i1 = 0; i1 < 5; i1++) {
            iconSprite.drawFrameAligned(screenGraphics, 4, iconSprite.getFrameWidth(4) * i1, 76, 0, 0, 0, 0);
        }
        // Entry 0 of the mission row sets how many of the five empty icons are drawn filled.
        for(int j1 = 0; j1 < Callback.missionTable[missionGiver][selectedMission << 2]; j1++) {
            iconSprite.drawFrameAligned(screenGraphics, 3, iconSprite.getFrameWidth(3) * j1, 76, 0, 0, 0, 0);
        }
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 240, 58, 80, 16);
        screenGraphics.setColor(10000536);
        fillMirroredRect(screenGraphics, 240, 74, 80, 16);
        fontSprite.drawString(screenGraphics, getString(0, 118), 280, 66, 3);
        fontSprite.drawString(screenGraphics, (new StringBuffer()).append(Callback.missionTable[missionGiver][(selectedMission << 2) + 2]).append(getString(0, 119)).toString(), 280, 82, 3);
        setTextPalette(1);
        if(progressTick <= 100) {
            fontSprite.drawString(screenGraphics, (new StringBuffer()).append(getString(0, 129)).append(" ").append(progressTick).append("%").toString(), 160, 114, 3);
            // progressTick runs from 0 to 100, one step per frame. 100 * 6 / 101 = 5, so the
            // animation frame index stays between 0 and 5.
            iconSprite.paintFrame(screenGraphics, iconSprite.getAnimFrame(0, progressTick * 6 / 101), 160, 134, 0, 0, 0);
            progressTick++;
            redrawRequested = true;
            drawDialog("", "");
        } else {
            if(missionSucceeded) {
                iconSprite.paintFrame(screenGraphics, 6, 160, 134, 0, 0, 0);
                fontSprite.drawString(screenGraphics, getString(0, 130), 160, 114, 3);
            } else {
                iconSprite.paintFrame(screenGraphics, 5, 160, 134, 0, 0, 0);
                fontSprite.drawString(screenGraphics, getString(0, 73), 160, 114, 3);
            }
            // the reward is granted once, on the first frame after the progress bar
            if(progressTick == 101) {
                if(missionSucceeded) {
                    for(int j = 0; j < 5; j++) {
                        if(assignedSlots[j] >= 0) {
                            // Entry 2 of the mission row is the reward shown on screen. It is
                            // added to every assigned slot, and the rank recalculation that
                            // follows clamps it.
                            guildScores[assignedSlots[j]] += Callback.missionTable[missionGiver][(selectedMission << 2) + 2];
                        }
                    }
                    packGuildData();
                    saveGuildData();
                    recalculateSlots();
                }
                if (!missionSucceeded) {
                    startTrack(31, false);
                } else {
                    startTrack(23, false);
                }
                // Moving past 101 makes the reward and the sound run on one frame only.
                progressTick++;
            }
            drawDialog("", getString(0, 17));
        }

        // The five positions are 40 apart, from x 60 to 220. Empty positions keep their space.
        int x = 60;
        for(int k = 0; k < 5; k++) {
            if(assignedSlots[k] >= 0) {
                iconSprite.paintFrame(screenGraphics, 17, x, 159, 0, 0, 0);
                // The rank icon frame is 7 plus the slot's rank.
                iconSprite.paintModule(screenGraphics, 7 + slotRanks[assignedSlots[k]], x + 25, 184, 0);
            }
            x += 40;
        }
    }

    private static void loadMissionSprites() {
        // Each sprite reopens the resource. A failed load is ignored and the stream is still
        // released.
        openResource("/2");
        try {
            (iconSprite = loadSprite(0)).buildFrames(0, 0, -1, -1);
        } catch (Exception ex) {}
        releaseStream();
        openResource("/2");
        try {
            (characterSprite = loadSprite(4)).buildFrames(0, 0, -1, -1);
        } catch (Exception ex) {}
        releaseStream();
    }

    private static void resetSlots() {
        for (int i = 0; i < 5; i++) {
            assignedSlots[i] = -1;
        }
        recalculateSlots();
    }

    private static int sumSlotCost() {
        int total = 0;
        // Ranks are refreshed first so the cost reflects the current scores.
        recalculateSlots();
        for (int i = 0; i < 5; i++) {
            if (assignedSlots[i] >= 0) {
                // Each assigned slot adds its rank plus one. Ranks 2 and 3 give 3 + 4 = 7.
                total += slotRanks[assignedSlots[i]] + 1;
            }
        }
        return total;
    }

    private static void recalculateSlots() {
        for (int i = 0; i < 5; i++) {
            // A slot is unused when its score is not positive and its flag is clear.
            if (guildScores[i] <= 0 && guildFlags[i] == 0) {
                slotRanks[i] = 0;
            } else {
                if (guildScores[i] > Callback.rankThresholds[4]) {
                    guildScores[i] = (short) Callback.rankThresholds[4];
                }
                int rank;
                // Walks down from the top threshold to the first one the score reaches. Rank r is
                // stored as r + 1, so a used slot's value runs from 1 to 5.
                for (rank = 4; guildScores[i] < Callback.rankThresholds[rank]; rank--) {}
                slotRanks[i] = (short) (rank + 1);
            }
            int level;
            // Progress is the percent of the way from the current rank's threshold to the next
            // one. For example, thresholds of 100 and 200 with a score of 150 give 50. Rank 5
            // (level 4) is always 100, so the table is never read past index 4.
            slotRankProgress[i] = (short) (slotRanks[i] == 0 ? 0
                    : (level = slotRanks[i] - 1) == 4 ? 100
                    : 100 * (guildScores[i] - Callback.rankThresholds[level]) / (Callback.rankThresholds[level + 1] - Callback.rankThresholds[level]));
        }
    }

    private static int indexOfSlot(short[] slots, int value) {
        if (slots == null) {
            return -1;
        }
        int i;
        for (i = 0; i < slots.length; i++) {
            if (slots[i] == value) {
                return i;
            }
        }
        // The loop always ends with i equal to the array length here, so a value that is not found
        // gives -1, as does a null array.
        if (i > slots.length - 1) {
            return -1;
        }
        return i;
    }

    private static boolean hasGuildFlags() {
        // True as soon as any guild flag is set. An empty array gives false.
        for (int i = 0; i < guildFlags.length; i++) {
            if (guildFlags[i] != 0) {
                return true;
            }
        }
        return false;
    }

    private static void updateStartMenu() {
        // The first option can be chosen only when unlocked or at stage 6. Otherwise the cursor is
        // held on the second.
        if (Sprite2.unlocked || stage == 6) {
            if (isHeld(16388)) {
                startTrack(28, false);
                redrawRequested = true;
                menuSelection = 0;
            } else if (isHeld(33024)) {
                startTrack(28, false);
                redrawRequested = true;
                menuSelection = 1;
            }
        } else {
            menuSelection = 1;
        }
        setMirroredClip(screenGraphics, 0, 0, 320, 240);
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 0, 320, 240);
        drawDialog(getString(0, 18), null);
        setTextPalette(1);
        String heading = getString(0, 146);
        fontSprite.drawSubstring(screenGraphics, heading, 160, 80, 3, 0, heading.length());
        if (!Sprite2.unlocked && stage != 6) {
            sprites[30].drawFrameAligned(screenGraphics, 18, 160, 140, 0, 0, 0, 3);
        } else {
            sprites[30].drawFrameAligned(screenGraphics, 18, 160, 140, 0, 0, 0, 3);
            sprites[30].drawFrameAligned(screenGraphics, 18, 160, 180, 0, 0, 0, 3);
        }
        if (!Sprite2.unlocked && stage != 6) {
            setTextPalette(3);
        } else {
            setTextPalette(7);
        }
        if (Sprite2.unlocked || stage == 6) {
            fontSprite.drawString(screenGraphics, getString(0, 147), 160, 140, 3);
        }
        setTextPalette(7);
        if (!Sprite2.unlocked && stage != 6) {
            fontSprite.drawString(screenGraphics, getString(0, 148), 160, 140, 3);
        } else {
            fontSprite.drawString(screenGraphics, getString(0, 148), 160, 180, 3);
        }
        drawDialog(getString(0, 18), null);
        if (!Sprite2.unlocked && stage != 6) {
            // When locked, the single button sits in the upper box and maps to cursor 1.
            if (isPrevPointerInside(84, 120, 152, 42)) {
                menuSelection = 1;
                sprites[30].drawFrameAligned(screenGraphics, 19, 160, 140, 0, 0, 0, 3);
                fontSprite.drawString(screenGraphics, getString(0, 148), 160, 140, 3);
            }
            if (isPointerInside(84, 120, 152, 42)) {
                handleTouchAction(32);
            }
        } else {
            if (isPrevPointerInside(84, 120, 152, 42) && (Sprite2.unlocked || stage == 6)) {
                menuSelection = 0;
                sprites[30].drawFrameAligned(screenGraphics, 19, 160, 140, 0, 0, 0, 3);
                fontSprite.drawString(screenGraphics, getString(0, 147), 160, 140, 3);
            } else if (isPrevPointerInside(84, 160, 152, 42)) {
                menuSelection = 1;
                sprites[30].drawFrameAligned(screenGraphics, 19, 160, 180, 0, 0, 0, 3);
                fontSprite.drawString(screenGraphics, getString(0, 148), 160, 180, 3);
            }
            if (isPointerInside(84, 120, 152, 42) && (Sprite2.unlocked || stage == 6)) {
                handleTouchAction(32);
            }
            // The lower box starts at y 160 and the upper one reaches 162. A touch in that overlap
            // triggers both checks.
            if (isPointerInside(84, 160, 152, 42)) {
                handleTouchAction(32);
            }
        }
        // The redraw flag is cleared every frame and set again only by input below.
        redrawRequested = false;
        if (isHeld(327712)) {
            redrawRequested = true;
            // menuSelection 0 continues the current game and 1 starts a new one. The cursor is then
            // reset to 1 for screen 34.
            if (menuSelection == 0) {
                isNewGame = false;
            } else {
                isNewGame = true;
            }
            menuSelection = 1;
            changeScreen(34);
        }
        if (isHeld(131072)) {
            redrawRequested = true;
            menuSelection = 0;
            changeScreen(14);
            clearKeys();
        }
    }

	
	private static void updateTitle() {
		if (isHeld(0x4004)) {
			startTrack(28, false);
			redrawRequested = true;
			menuSelection = 0;
		} else if (isHeld(0x8100)) {
			startTrack(28, false);
			redrawRequested = true;
			menuSelection = 1;
		}

		screenGraphics.setColor(0);
		fillMirroredRect(screenGraphics, 0, 0, 320, 240);
		fillMirroredRect(screenGraphics, 0, 0, 320, 240);

		drawMenu(5, 160, 140);

		setMirroredClip(screenGraphics, 0, 0, 320, 240);
		fontSprite.setPalette(7);
		if (!isNewGame) {
			String text = getString(0, 149);
			fontSprite.drawSubstring(screenGraphics, text, 160, 100, 3, 0, text.length());
		} else {
			String text = getString(0, 150);
			fontSprite.drawSubstring(screenGraphics, text, 160, 100, 3, 0, text.length());
		}
		redrawRequested = false;

		drawDialog(getString(0, 18), null);

		if (isHeld(0x50020)) {
			if (menuSelection == 0) {
				if (isNewGame) {
					startLevel(false);
				} else {
					menuSelection = 0;
					clearKeys();

					startLevel(true);
				}
			} else {
				redrawRequested = true;
				menuSelection = 0;
				if (Sprite2.unlocked || stage == 6) {
					changeScreen(33);
				} else {
					changeScreen(14);
				}
				clearKeys();
			}

		}

		// Back, or a touch in the rightMargin-wide strip at the bottom right, does the same as
		// choosing the second option.
		if (isHeld(0x20000) || isPointerInside(320 - rightMargin, 215, rightMargin, 25)) {
			redrawRequested = true;
			menuSelection = 0;
			if (Sprite2.unlocked || stage == 6) {
				changeScreen(33);
			} else {
				changeScreen(14);
			}
			clearKeys();
		}
	}

	private static void drawTiledBackground(Graphics g, Image image) {
		for (int i = 0; i < 320; i += 80) {
			for (int j = 0; j < 240; j += 80) {
				// Each 80x80 source tile is rotated 90 degrees (transform 5) and anchored top-left
				// (20) at (240 - j - 80, i), so the 320x240 image fills a surface 240 wide and 320
				// tall; the tile at i=80, j=0 lands at (160, 80).
				g.drawRegion(image, i, j, 80, 80, 5,
						240 - j - 80, i, 20);
			}
		}
	}

	// Inserts the sprite into the draw list, kept sorted by depth
	private static void addToDrawOrder(Sprite2 sprite) {
		int insertPos = 0;

		// Strict less-than places a sprite after any already listed at the same depth, so equal
		// depths keep their insertion order. The array needs room for drawCount + 1 entries, since
		// nothing here checks its length.
		while ((insertPos < drawCount) && (drawOrder[insertPos].depth < sprite.depth)) {
			insertPos++;
		}

		for (int i = drawCount; i > insertPos; i--) {
			drawOrder[i] = drawOrder[(i - 1)];
		}

		drawOrder[insertPos] = sprite;
		drawCount += 1;
	}

	private static void updateUnits() {
		playerUnit.update();
		if (playerUnit.target != null) {
			playerUnit.target.update();
		}
		if (playerUnit.attachment != null) {
			playerUnit.attachment.update();
		}
		// In layout type 5, column 4 of each hit box records whether the player is inside it, so
		// work happens only on entering or leaving. Entering flags only the listed kind and
		// variant pairs with 0x10. Leaving clears 0x10 on any unit except kind 22 and releases its
		// target from 0x100.
		if (layoutTypes[stage] == 5) {
			// Units inside a zone the player enters are activated, and deactivated when it leaves
			for (int i = 0; i < entityCount; i++) {
				int[] box;
				if (Sprite2.intersects(box = hitBoxes[i], playerUnit.bounds)) {
					if (hitBoxes[i][4] == 0) {
						hitBoxes[i][4] = 1;
						for (int j = 0; j < activeCount; j++) {
							if ((units[j] != null) &&
									((units[j].flags & 0x100) == 0) &&
									((units[j].kind == 17 && units[j].variant == 28)
											|| (units[j].kind == 9 && units[j].variant == 38)
											|| (units[j].kind == 4 && (units[j].variant == 47 || units[j].variant == 49)))
									&&
									(Sprite2.intersects(box, units[j].bounds)) &&
									((units[j].flags & 0x10) == 0)) {
								units[j].flags |= 0x10;
							}
						}
					}
				} else if (hitBoxes[i][4] != 0) {
					hitBoxes[i][4] = 0;
					for (int j = 0; j < activeCount; j++) {
						if ((units[j] != null) &&
								((units[j].flags & 0x100) == 0) &&
								(units[j].kind != 22) &&
								(Sprite2.intersects(box, units[j].bounds)) &&
								((units[j].flags & 0x10) != 0)) {
							units[j].flags &= ~0x10;

							if (units[j].target != null) {
								units[j].target.flags &= ~0x100;
								units[j].target = null;
							}
						}
					}
				}
			}

		}

		for (int i = 0; i < activeCount; i++) {
			if (units[i] != null) {
				units[i].tick();
			}
			// A unit is updated if it is not marked 0x100 and either its state is below 2 without
			// 0x20, or a zone has flagged it 0x10. The null checks are repeated after each call,
			// so an entry that becomes null during tick or update is not dereferenced.
			if ((units[i] != null) && ((units[i].flags & 0x100) == 0) && (units[i].state < 2 && (units[i].flags & 0x20) == 0 || (units[i].flags & 0x10) != 0)) {
				units[i].update();
				if ((units[i] != null) && (units[i].target != null)) {
					units[i].target.update();
				}
				if ((units[i] != null) && (units[i].attachment != null))
					units[i].attachment.update();
			}
		}
	}

	private static void updateGame() {
		// The countdown runs only on screen 8, but reaching zero switches to screen 12 from any
		// screen.
		if (countdownActive && (countdownMillis > 0L) && (screenId == 8)) {
			countdownMillis -= frameDurationMillis;
		}

		if (countdownActive && (countdownMillis <= 0L)) {
			changeScreen(12);
		}

		if ((isHeld(2048)))
			Sprite2.altView = !Sprite2.altView;

		// While a script runs, units update only when playDuringScene is set.
		if (hasRunningScript()) {
			runScripts();
			if ((playDuringScene)) {
				updateUnits();
			}
		} else {
			updateUnits();
		}
		if (sceneSkipRequested) {
			// Returns only once hasRunningScript reports false, so every pending script finishes
			// within this frame.
			while (hasRunningScript()) {
				runScripts();
			}
			sceneSkipRequested = false;
		}
		if (!backgroundDrawn) {
			if (sprites[8] != null) {
				for (int i = 0; i < sprites[8].getFrameCount(88); i++) {
					sprites[8].drawAnimFrame(screenGraphics, 88, i, 160, 120, 0, 0, 0);
				}
			}
			// Set even when sprites[8] is null, so this one-time draw is not retried.
			backgroundDrawn = true;
		}
		renderWorld();

		if (keyPromptUnit != null) {
			keyPromptUnit.update();
			keyPromptUnit.draw();
		}

		if ((isHeld(0x40000)) ||
				(isPointerInside(280, 0, 40, 40))) {
			menuSelection = 0;
			Sprite2.showAlert = false;
			changeScreen(14);
		}

		updateCamera(cameraFrameFlags);

		if (Sprite2.showAlert) {
			int frameNum = frameCounter % sprites[3].getFrameCount(48);
			
			sprites[3].drawAnimFrame(screenGraphics, 48, frameNum, 160, 60, 0, 0, 3);
		}

		if (Sprite2.showWarning) {
			int frameNum = 17;
			sprites[13].drawAnimFrame(screenGraphics, frameNum, frameCounter % sprites[13].getFrameCount(frameNum), 130, 60, 0, 0, 3);
		}

		if (Sprite2.showMarker) {
			sprites[11].drawAnimFrame(screenGraphics, 1,
					frameCounter % sprites[11].getFrameCount(1), Sprite2.markerX,
					Sprite2.markerY, 0, 0, 3);
		}
	}

	private static void renderWorld() {
		scrollMap(cameraX, cameraY);
		setClipRotated(0, 38, 320, 202);

		drawCount = 0;
		Sprite2 entry;
		for (int i = 0; i < activeCount; i++) {
			// Flag 0x80 keeps a unit out of the draw list entirely. If the grabbed unit stops
			// being drawable, it is released and its hold offsets are zeroed.
			if ((units[i] != null) && (((entry = units[i]).flags & 0x80) == 0)) {
				if (((entry.isVisible()) || ((entry.flags & 0x10) != 0) || ((entry.flags & 0x100) != 0))) {
					if ((entry.kind != 22) && (entry.kind != 2)
							&& ((!hasRunningScript()) || (entry.kind != 12)))
						addToDrawOrder(entry);
				} else if (entry == Sprite2.grabbed) {
					Sprite2.grabbed.release();
					Sprite2.grabbed = null;
					Sprite2.heldY = 0;
					Sprite2.heldX = 0;
				}
			}
		}

		if ((hasRunningScript())) {
			for (int i = 0; i < scriptActorCount; i++)
				if ((scriptActors[i] != null) && (scriptActors[i].isVisible()) &&
						((scriptActors[i].flags & 0x80) == 0)) {
					addToDrawOrder(scriptActors[i]);
				}
		}
		// The player is inserted last, so it is drawn after units of the same depth.
		if ((playerUnit.flags & 0x80) == 0) {
			addToDrawOrder(playerUnit);
		}
		for (int i = 0; i < drawCount; i++) {
			entry = drawOrder[i];
			entry.draw();

			Sprite2 current = entry;
			if ((entry.attachment != null) && (entry.attachment.isVisible())
					&& ((entry.attachment.flags & 0x80) == 0)) {
				entry.attachment.draw();
			}

			if (current.kind == 21) {
				if ((current.variant == 15) || ((current.variant == 0))) {
				} else if ((hasRunningScript()) || (screenId != 8)) {
				} else {
					sprites[17].paintFrame(screenGraphics, 76, 155, 50, 0, 0, 0);
					if (current.health < 90) {
						Graphics target = screenGraphics;
						int color = frameCounter % 2 == 0 ? 16711680 : 16777215;

						target.setColor(color);
						// The bar is full at 900 health and 145 pixels wide; 450 health draws 72
						// pixels. Below 90 it flashes red and white on alternate frames, below 450
						// it is yellow, and otherwise it is green.
						fillMirroredRect(screenGraphics, 82, 47, current.health * 145 / 900, 4);
					} else if (current.health < 450) {
						screenGraphics.setColor(16776960);

						fillMirroredRect(screenGraphics, 82, 47, current.health * 145 / 900, 4);
					} else {
						screenGraphics.setColor(65280);

						fillMirroredRect(screenGraphics, 82, 47, current.health * 145 / 900, 4);
					}
				}
			} else if (current.kind == 0) {
				if ((current.variant == 137) || ((current.variant == 156) &&
						(current.target != null))) {
					int[] position = current.bounds;
					screenGraphics.setColor(16777215);
					if (current.variant == 156) {
						drawMirroredRect(screenGraphics, position[0] - cameraX,
								position[1] - cameraY + 12, 42, 5);

						screenGraphics.setColor(16711680);
						// Multiplying and dividing by 40 leaves bossHealth unchanged, so the bar
						// is bossHealth pixels wide inside a 42-pixel frame.
						fillMirroredRect(screenGraphics, position[0] - cameraX + 1, position[1] - cameraY + 13, Sprite2.bossHealth * 40 / 40, 4);
					} else {
						drawMirroredRect(screenGraphics, position[0] - cameraX, position[1] - cameraY - 20, 42, 5);

						screenGraphics.setColor(16711680);
						fillMirroredRect(screenGraphics, position[0] - cameraX + 1, position[1] - cameraY - 19, Sprite2.bossHealth * 40 / 40, 4);
					}
				}
			} else {
				if ((current.kind == 4) && (current.variant == 24)) {
					screenGraphics.setColor(8355711);
					fillMirroredRect(screenGraphics, 71, 71, 71, 4);
					screenGraphics.setColor(16777215);
					drawMirroredRect(screenGraphics, 70, 70, 72, 5);
					screenGraphics.setColor(55296);
					// progressMax must not be zero; the bar reaches 71 pixels when progress equals
					// progressMax.
					fillMirroredRect(screenGraphics, 71, 71, current.progress * 71 / current.progressMax, 4);
					current.icon.paintFrame(screenGraphics, 0, 71, 53, 0, 0, 0);
				} else {
					if ((current.kind == 4) && (current.variant == 40)) {
						int[] position = current.bounds;
						screenGraphics.setColor(16777215);
						drawMirroredRect(screenGraphics, position[0] - cameraX, position[1] - cameraY + 15, 42, 5);

						screenGraphics.setColor(16711680);
						fillMirroredRect(screenGraphics, position[0] - cameraX + 1, position[1] - cameraY + 16, Sprite2.bossHealth * 40 / 40, 4);
					} else if ((current.kind == 9) && (current.mode == 1) && (current.variant != 27) && (current.variant != 24) && (current.variant != 0)) {
						int[] position = current.bounds;
						int width = 40;

						int maxHealth = Sprite2.maxHealthByLevel[difficultyLevel];

						// Rank 1 widens the bar to 44 pixels with 110% health and rank 2 to 48
						// pixels with 120%; a base of 100 gives 110 and 120. At or below half
						// health the bar flashes.
						if (current.rank == 1) {
							width = 44;
							maxHealth = Sprite2.maxHealthByLevel[difficultyLevel] * 11 / 10;
						} else if (current.rank == 2) {
							width = 48;
							maxHealth = Sprite2.maxHealthByLevel[difficultyLevel] * 6 / 5;
						}

						screenGraphics.setColor(16777215);

						drawMirroredRect(screenGraphics, current.centerX - (width >> 1) - cameraX, position[1] - cameraY - 9 + 38, width + 1, 5);

						Graphics target;
						int color;
						if (current.health > maxHealth >> 1) {
							target = screenGraphics;
							color = 65280;
						} else {
							target = screenGraphics;
							color = frameCounter % 2 == 0 ? 16711680 : 16777215;
						}

						target.setColor(color);

						fillMirroredRect(screenGraphics, current.centerX - (width >> 1) - cameraX + 1, position[1] - cameraY - 10 + 38 + 1, current.health * width / maxHealth, 4);
					} else if ((current.kind == 17) && (current.variant == 1) &&
							(current.progress > 0)) {
						screenGraphics.setColor(8355711);
						fillMirroredRect(screenGraphics, 80, 100, 80, 4);
						screenGraphics.setColor(16777215);
						drawMirroredRect(screenGraphics, 79, 99, 81, 5);
						screenGraphics.setColor(55296);

						// Full at progress 60, so progress 30 draws 40 pixels.
						fillMirroredRect(screenGraphics, 80, 100, current.progress * 80 / 60, 4);

						sprites[17].paintFrame(screenGraphics, 22, 80, 100, 0, 0, 0);
					}
				}
			}
		}
		if ((!hasRunningScript())) {
			drawHud();
			showPromptButtons = false;
		} else if ((playDuringScene)) {
			drawHud();
		}
		if (Sprite2.hintEnabled) {
			if ((Sprite2.hintForced) ||
					(playerUnit.mode == 1)) {
				if ((playerUnit.variant == 0) || (playerUnit.variant == 74)) {
					int hintAnim = 2;

					sprites[11].drawAnimFrame(screenGraphics, hintAnim,
							frameCounter % sprites[11].getFrameCount(hintAnim), 280, 200, 0, 0, 3);
				}
			}
		}
		if (stage != 3) {
			// Move the letterbox bars towards their target size, at most 50 pixels per frame
			if (letterboxTarget != letterboxHeight) {
				// A gap of 120 closes as 120, 70, 20, 0. hudNeedsRedraw is set once the bars are no
				// taller than 38, the top of the world clip.
				int heightDiff = letterboxTarget - letterboxHeight;
				if ((heightDiff <= -50) || (heightDiff >= 50))
					letterboxHeight += (heightDiff > 0 ? 50 : -50);
				else {
					letterboxHeight = letterboxTarget;
				}
			}

			screenGraphics.setClip(0, 0, 240, 320);
			if (letterboxHeight > 0) {
				screenGraphics.setColor(0);
				fillMirroredRect(screenGraphics, 0, 0, 320, letterboxHeight);
				fillMirroredRect(screenGraphics, 0, 240 - letterboxHeight, 320, letterboxHeight);
				if (letterboxHeight <= 38) {
					hudNeedsRedraw = true;
				}
			}
		}
		if ((hasRunningScript()) && (sceneSkippable)) {
			drawDialog(getString(0, 20), "");
		}
		if (blinkTimer >= 0) {
			// Starting from 0, the text shows at counts 1-3, 8-11 and 16, then the timer stops at
			// -1.
			if (++blinkTimer % 8 < 4) {
				int lastColor = fontSprite.getPalette();

				fontSprite.setPalette(1);
				fontSprite.drawString(screenGraphics, getString(0, 109), 312, 50, 24);

				fontSprite.setPalette(lastColor);
			}
			if (blinkTimer >= 16) {
				blinkTimer = -1;
			}
		}

		if ((messageTimer >= 0) && (statusText != null)) {
			fontSprite.setPalette(0);
			// Style is set to 0 before it is read, so style 0 is what gets restored.
			int lastColor = fontSprite.getPalette();

			fontSprite.setPalette(1);
			fontSprite.drawString(screenGraphics, statusText, 160, 215, 33);

			fontSprite.setPalette(lastColor);
			messageTimer--;
		} else {
			statusText = null;
		}
		if (Sprite2.bossWarning && cameraFocus.variant == 240) {
			int warningAnim = 17;
			sprites[13].drawAnimFrame(screenGraphics, warningAnim,
					frameCounter % sprites[13].getFrameCount(warningAnim), 130, 60, 0, 0, 3);
		}
		// This is the same 40x40 corner that opens screen 14 when touched, drawn in its pressed
		// frame while the pointer is inside it.
		if (isPrevPointerInside(280, 0, 40, 40)) {
			sprites[30].paintFrame(screenGraphics, 1, 298, 20, 0, 0, 0);
		} else {
			sprites[30].paintFrame(screenGraphics, 0, 298, 20, 0, 0, 0);
		}
		if ((showPromptButtons) && (screenId != 14)
				&& (screenId != 21)) {
			drawButtons();
		}
	}

	public static void incrementStat(int i) {
		// Index 3 also marks the bonus as awarded.
		stageStats[i] += 1;
		if (i == 3)
			bonusAwarded = true;
	}

	private static void resetStats() {
		for (int i = 0; i < 6; i++)
			stageStats[i] = 0;
	}

	private static void updateResults() {
		int stageScore = baseScores[difficultyLevel];
		int enemiesDefeated = stageStats[0];

		// The saving and unloading block runs only on the first call, while resultsSaved is still
		// false. Stage 5 goes straight to screen 9 without recording a score or saving.
		if (!resultsSaved) {
			unloadLevel();
			stopMusic();

			resultsSaved = true;
			if (stage == 5) {
				stage += 1;

				changeScreen(9);
				return;
			}

			// The best score for each level and stage is a short at 48 + level * 14 + stage * 2,
			// giving seven stage slots per level; level 1, stage 3 reads offset 68.
			if (stageScore > readShort(saveData, 48 + difficultyLevel * 14 + (stage << 1))) {
				writeShort(saveData, 48 + difficultyLevel * 14 + (stage << 1), (short) stageScore);
			}

			stage += 1;
			if (stage < 7) {
				// Save progress for the next stage
				savedMaxHealth = playerMaxHealth;
				savedHealthGain = healthGain;
				savedPickupTotal = pickupTotal;
				writeByte(saveData, 8, difficultyLevel);
				writeByte(saveData, 10, saveFlags);
				// The byte at 14 + level keeps the highest stage reached in its low nibble and an
				// unlock bit at 0x10. It is only written when the stage rises, and a set 0x10 bit
				// is kept.
				if (((saveData[(14 + difficultyLevel)] & 0xF) < stage) &&
						(saveData[(14 + difficultyLevel)] < 16)) {
					writeByte(saveData, 14 + difficultyLevel, stage);
				} else if (((saveData[(14 + difficultyLevel)] & 0xF) < stage) &&
						(saveData[(14 + difficultyLevel)] >= 16)) {
					writeByte(saveData, 14 + difficultyLevel, 0x10 | stage);
				}
				writeShort(saveData, 42, (short) playerMaxHealth);
				writeShort(saveData, 44, (short) healthGain);
				writeShort(saveData, 46, (short) pickupTotal);
				writeShort(saveData, 34, (short) 0);

				persistSave(true);
				// Each of the five stages that end with the guild prompt brings one recruit to
				// the guild: stage s unlocks guild slot s.
				unlockGuildSlot(stage - 1, 0, stage - 1);
			} else {
				// Past the last stage, stage is already 7, so this stores 0x10 | 6. Offsets 14 to
				// 16 are the same as 14 + difficultyLevel for levels 0 to 2.
				if (difficultyLevel == 0)
					writeByte(saveData, 14, 0x10 | stage - 1);
				else if (difficultyLevel == 1)
					writeByte(saveData, 15, 0x10 | stage - 1);
				else if (difficultyLevel == 2) {
					writeByte(saveData, 16, 0x10 | stage - 1);
				}
				// Only levels 0 and 1 move the saved current level forward.
				if (difficultyLevel < 2) {
					writeByte(saveData, 8, difficultyLevel + 1);
				}
			}

			startTrack(6, false);
		}

		if (isHeld(0x50020)) {
			redrawRequested = true;
		}

		if (!confirmDialogOpen) {
			if (redrawRequested) {
				// frameCounter is forced to 25 on every pass, so every row with a threshold from 0
				// to 20 is drawn at once. The pending score is added to pickupTotal and saved
				// only on a pass where frameCounter was 1.
				if (frameCounter == 1) {
					savedPickupTotal = pickupTotal += stagePickups;

					writeShort(saveData, 46, (short) savedPickupTotal);

					stagePickups = 0;

					unloadLevel();
				}
				frameCounter = 25;

				screenGraphics.setClip(0, 0, 240, 320);
				drawSplash(-1);

				fontSprite.setPalette(1);
				fontSprite.drawString(screenGraphics, getString(0, 74), 160, 15, 17);

				fontSprite.setPalette(7);

				for (int y = 0; y < 5; y++) {
					if (frameCounter > y * 5) {
						fontSprite.drawString(screenGraphics, getString(0, y + 52), 30,
								60 + y * 20, 6);
					}
				}

				if (frameCounter > 0) {
					fontSprite.drawString(screenGraphics,
							String.valueOf(enemiesDefeated), 290, 60, 10);

					stageScore += enemiesDefeated * scoreFactors[difficultyLevel];
				}

				if (frameCounter > 5) {
					int retries = stageStats[1];

					fontSprite.drawString(screenGraphics,
							String.valueOf(retries), 290, 80, 10);
				}

				if (frameCounter > 10) {
					int itemsCollected = savedPickupTotal;
					fontSprite.drawString(screenGraphics,
							String.valueOf(itemsCollected), 290, 100, 10);

					stageScore += itemsCollected * scoreFactors[difficultyLevel];
				}

				if (frameCounter > 15) {
					int bonuses = stageStats[3];

					fontSprite.drawString(screenGraphics,
							String.valueOf(bonuses), 290, 120, 10);
				}
				int shownNumber;
				if (frameCounter > 20) {
					int elapsedMillis = stageStats[2];

					int seconds = elapsedMillis / 1000;

					// Faster completion gives a larger time bonus
					int timeBonus = 0;
					// Time bonus tiers are under 180 s, under 300 s and under 600 s; at 600 s or
					// more there is no bonus.
					if (seconds < 180)
						timeBonus = fastBonuses[difficultyLevel];
					else if (seconds < 300)
						timeBonus = mediumBonuses[difficultyLevel];
					else if (seconds < 600)
						timeBonus = slowBonuses[difficultyLevel];
					// Elapsed milliseconds are shown as m:ss, so 125000 ms becomes "2:05".
					String timeText = new StringBuffer().append(seconds / 60).append(":").toString();

					if ((shownNumber = seconds % 60) < 0) {
						shownNumber = -shownNumber;
					}
					if (shownNumber < 10) {
						timeText = new StringBuffer().append(timeText).append("0").toString();
					}
					fontSprite.drawString(screenGraphics, new StringBuffer().append(timeText).append(shownNumber).toString(), 291, 140, 10);

					stageScore += timeBonus;
				}
				fontSprite.drawString(screenGraphics, getString(0, 75), 30, 160, 6);
				fontSprite.drawString(screenGraphics, "1", 290, 160, 10);
				shownNumber = stageScore + baseScores[difficultyLevel];

				fontSprite.drawString(screenGraphics, getString(0, 57), 30, 180, 6);
				fontSprite.setPalette(1);
				fontSprite.drawString(screenGraphics,
						String.valueOf(shownNumber), 290, 180, 10);

				drawDialog("", getString(0, 17));
			}
		} else {
			stopMusic();

			redrawRequested = true;

			updateConfirmDialog();
		}

		if ((isHeld(0x50020))) {
			// Before stage 6 this shows the message screen, at stage 6 it goes to screen 9, and
			// after the last stage the stage resets and screen 24 opens.
			if (stage < 7) {
				if (stage == 6)
					changeScreen(9);
				else {
					confirmDialogOpen = true;
					menuSelection = 0;
					// The dialog runs a pending menu choice first (Resume leaves 11); the guild
					// prompt has none.
					menuChoice = -1;
					redrawRequested = true;
				}
			} else {
				stage = 0;
				menuSelection = 0;
				changeScreen(24);
			}
		}
	}

	private static void drawProgressBar(int step, int totalSteps) {
		screenGraphics.setColor(14237252);

		fillMirroredRect(screenGraphics, 13, 210, 294, 11);
		screenGraphics.setColor(8159358);

		fillMirroredRect(screenGraphics, 15, 211, 290, 9);
		if (step > 0) {
			screenGraphics.setColor(16777215);

			// Loading is complete at 48 steps; 24 steps fill 147 of the 294 pixels.
			fillMirroredRect(screenGraphics, 13, 211, step * 294 / 48, 9);
		}

		fontSprite.drawString(screenGraphics, getString(0, 26), 160, 221, 17);
	}

	private static void loadStage(int index) {
		Sprite2.stateCounter = 0;
		if (index >= 0) {
			Sprite2.initState(1);
		}
		Sprite2.stateIndex = 0;
		Sprite2.stateFlags = 0;
		for (int i = 0; i <= index; i++) {
			Sprite2.applyState(stageStateBits[i]);
		}
		// Stage 8 clears state bits 1, 2 and 4.
		if (stage == 8) {
			Sprite2.stateFlags &= 0xFFFFFFFE;
			Sprite2.stateFlags &= 0xFFFFFFFD;
			Sprite2.stateFlags &= 0xFFFFFFFB;
		}
	}

    public static Sprite2 partner;
    public static boolean active;

    // Full-screen scrolling text shown after the loading animation
    private static void drawTextScreen() {
        setMirroredClip(screenGraphics, 0, 0, 320, 240);
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 0, 320, 240);
        screenGraphics.setColor(16777215);
        fontSprite.setPalette(7);
        // For the first 48 frames, the same progress animation as the loading screen is shown.
        if (frameCounter <= 48) {
            spriteObjects[2].x = 160;
            spriteObjects[2].y = 65;
            spriteObjects[2].setAnimation(1);
            spriteObjects[2].setOffset(0, 0);
            spriteObjects[2].draw();
            drawProgressBar(frameCounter, 48);
        } else {
            sprites[26].paintFrame(screenGraphics, sprites[26].getAnimFrame(1, 0), 160, 65, 0, 0, 0);
            // blinking prompt
            if (frameCounter % 10 < 5) {
                fontSprite.drawString(screenGraphics, getString(0, 9), 160, 210, 17);
            }
        }
        setMirroredClip(screenGraphics, 0, 70, 320, scrollTextHeight - 30);
        // The text is fetched once per screen, with id 139 plus the level.
        if (scrollingText == null) {
            scrollingText = getString(0, 139 + stage);
        }
        boolean finished = drawScrollingText(screenGraphics, scrollingText, scrollTextY, 40, scrollTextHeight);
        // Scrolling stops once the text reaches y 80. When the text reports it has finished, it
        // restarts from the start position.
        if (scrollTextY >= 80) {
            scrollTextY -= scrollSpeed;
            if (finished) {
                scrollTextY = scrollReset;
            }
        }
        TextRenderer.rangeStart = -1;
        TextRenderer.rangeEnd = -1;
    }

    // Loading screen; loads resources step by step on specific frames
    private static void drawLoading() {
        setMirroredClip(screenGraphics, 0, 0, 320, 240);
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 0, 320, 240);
        screenGraphics.setColor(16777215);
        fontSprite.setPalette(7);
        if (frameCounter <= 48) {
            spriteObjects[2].x = 160;
            spriteObjects[2].y = 65;
            spriteObjects[2].setAnimation(1);
            spriteObjects[2].setOffset(0, 0);
            spriteObjects[2].draw();
            drawProgressBar(frameCounter, 48);
        } else {
            changeScreen(2);
        }
        // Resources are loaded one step on each of frames 2, 4 and 6, spreading the load across
        // frames. Each later step runs only once, because of its null check. Any exception is
        // ignored, and the screen still moves on after frame 48.
        try {
            if (frameCounter == 2) {
                unloadLevel();
            }
            if (frameCounter == 4 && backdropSprite == null) {
                loadSprites();
            }
            // openResource and releaseStream bracket the sprite load.
            if (frameCounter == 6 && sprites[1] == null) {
                openResource("/2");
                sprites[1] = loadSprite(1);
                sprites[1].buildFrames(0, 0, -1, -1);
                sprites[1].buildImages(null, 0, 0);
                releaseStream();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * All four menu sprites share sprites[26], so that sprite must be loaded first. Only the
     * second one gets animation 0.
     */
    private static void createMenuSprites() {
        try {
            for (int i = 0; i < 4; i++) {
                spriteObjects[i] = new Sprite2();
                spriteObjects[i].sprite = sprites[26];
                if (i == 1) {
                    spriteObjects[1].setAnimation(0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Key handling for the menu with the given index, including its confirm dialog
    private static void handleMenuKeys(int menu) {
        // While the confirm dialog is open, the first key dismisses it. The second key acts on the
        // menu item under the cursor.
        if (confirmDialogOpen) {
            if (isHeld(131072)) {
                confirmDialogOpen = false;
                frameCounter = 0;
                return;
            }
            if (isHeld(262144)) {
                confirmDialogOpen = false;
                if (activeLayouts[menu][menuSelection] == 8) {
                    screenId = 11;
                    return;
                }
                if (activeLayouts[menu][menuSelection] == 12) {
                    startLevel(false);
                    return;
                }
                if (activeLayouts[menu][menuSelection] == 0) {
                    unloadLevel();
                    changeScreen(2);
                    return;
                }
            }
        } else if (isHeld(131072)) {
            menuActive = false;
            if (menu == 2) {
                scrollOffset = 0;
                menuSelection = 0;
                menuActive = true;
                changeScreen(2);
                difficultyLevel = saveData[8];
                currentMenu = 4;
            } else if (menu == 4) {
                changeScreen(2);
            } else if (menu == 1) {
                startTrack(30, false);
                playLevelMusic();
                changeScreen(8);
                hudNeedsRedraw = true;
            } else if (menu == 8) {
                changeScreen(2);
            }
            // Menus 0, 3, 6 and 7 play no sound on this key.
            if (menu != 0 && menu != 3 && menu != 6 && menu != 7) {
                startTrack(30, false);
                return;
            }
        } else if (isHeld(327712)) {
            // Level select picks a level relative to the current page. Images and sprite 1 are
            // released and collected before the level loads.
            if (menu == 2) {
                overlayImage = null;
                backgroundImage = null;
                sprites[1] = null;
                System.gc();
                stage = menuSelection + levelOffsets[currentPage];
                writeShort(saveData, 17, (short) 0);
                menuSelection = 0;
                changeScreen(9);
                return;
            }
            if (menu == 4) {
                overlayImage = null;
                backgroundImage = null;
                difficultyLevel = menuSelection;
                writeByte(saveData, 17, (byte) difficultyLevel);
                writeShort(saveData, 17, (short) 0);
                if (menuActive) {
                    menuActive = false;
                    menuSelection = 0;
                    currentMenu = 2;
                    return;
                }
                changeScreen(9);
                menuSelection = 1;
                currentMenu = 1;
                return;
            }
            switch (activeLayouts[menu][menuSelection]) {
                case 0:
                    confirmDialogOpen = true;
                    menuSelection = 1;
                    menuChoice = 0;
                    break;
                case 1:
                    // A new game is allowed only when the low nibbles of slot bytes 14 to 16 are
                    // all zero. Otherwise state 30 is entered.
                    if ((saveData[14] & 0xf) <= 0 && (saveData[15] & 0xf) <= 0 && (saveData[16] & 0xf) <= 0) {
                        // The rest of saveFlags is reset, but bit 0x10 is kept.
                        if ((saveFlags & 0x10) != 0) {
                            saveFlags = 16;
                        } else {
                            saveFlags = 0;
                        }
                        stage = 0;
                        difficultyLevel = saveData[8];
                        unlockedStageCounts[0] = 0;
                        unlockedStageCounts[1] = 0;
                        unlockedStageCounts[2] = 0;
                        writeByte(saveData, 14, unlockedStageCounts[0]);
                        // If slot byte 15 already holds 16 or more, it is written back as 16
                        // rather than reset to zero.
                        if (saveData[15] >= 16) {
                            writeByte(saveData, 15, 16);
                        } else {
                            writeByte(saveData, 15, unlockedStageCounts[1]);
                        }
                        writeByte(saveData, 16, unlockedStageCounts[2]);
                        persistSave(true);
                        resetStats();
                        savedMaxHealth = 60;
                        savedHealthGain = 60;
                        savedPickupTotal = 0;
                        currentMenu = 4;
                    } else {
                        changeScreen(30);
                    }
                    hasMenu = false;
                    hasSavedGame = false;
                    break;
                case 2:
                    overlayImage = null;
                    backgroundImage = null;
                    sprites[1] = null;
                    // The level of a slot is the low nibble of its byte. A stored health of 0
                    // means none was saved, so it falls back to 60.
                    stage = saveData[14 + difficultyLevel] & 0xf;
                    savedMaxHealth = (byte) readShort(saveData, 42);
                    if (savedMaxHealth == 0) {
                        savedMaxHealth = 60;
                    }
                    savedHealthGain = (byte) readShort(saveData, 44);
                    if (savedHealthGain == 0) {
                        savedHealthGain = 60;
                    }
                    savedPickupTotal = readShort(saveData, 46);
                    difficultyLevel = saveData[8];
                    saveFlags = saveData[10];
                    menuSelection = 0;
                    changeScreen(9);
                    hasMenu = false;
                    hasSavedGame = false;
                    break;
                case 3:
                    savedPickupTotal = 0;
                    menuSelection = 0;
                    difficultyLevel = saveData[8];
                    // The shown slot levels are the stored value plus one.
                    unlockedStageCounts[0] = (saveData[14] & 0xf) + 1;
                    unlockedStageCounts[1] = (saveData[15] & 0xf) + 1;
                    unlockedStageCounts[2] = (saveData[16] & 0xf) + 1;
                    currentMenu = 4;
                    menuActive = true;
                    break;
                case 4:
                    changeScreen(2);
                    currentMenu = 8;
                    break;
                case 6:
                    menuSelection = 0;
                    changeScreen(5);
                    break;
                case 7:
                    changeScreen(6);
                    break;
                case 8:
                    confirmDialogOpen = true;
                    menuSelection = 1;
                    menuChoice = 8;
                    break;
                case 11:
                    playLevelMusic();
                    changeScreen(8);
                    menuSelection = 0;
                    menuChoice = 11;
                    hudNeedsRedraw = true;
                    break;
                case 12:
                    if (Sprite2.unlocked || stage == 6) {
                        menuSelection = 0;
                    }
                    if (!Sprite2.unlocked && stage != 6) {
                        isNewGame = true;
                        menuSelection = 1;
                        changeScreen(34);
                    } else {
                        changeScreen(33);
                    }
                    redrawRequested = true;
                    break;
                case 24:
                    // cycles the sound option: off -> effects -> music -> off
                    if (soundOption == 23) {
                        musicOn = false;
                        effectsOnly = true;
                        soundOption = 95;
                    } else if (soundOption == 95) {
                        musicOn = true;
                        effectsOnly = false;
                        soundOption = 96;
                    } else if (soundOption == 96) {
                        musicOn = false;
                        effectsOnly = false;
                        soundOption = 23;
                    }
                    frameCounter = 0;
                    if (!musicOn && !effectsOnly) {
                        stopMusic();
                        currentTrack = 0;
                        break;
                    }
                    if (menu == 1) {
                        if (effectsOnly) {
                            playEffects();
                            break;
                        }
                        stopMusic();
                        // The pause after stopping music comes before track 29 starts.
                        try {
                            Thread.sleep(500L);
                        } catch (Exception ex) {}
                        Dialog.play(0, 29, 1, soundVolume, trackPriorities[29]);
                        currentTrack = 29;
                        break;
                    }
                    if (effectsOnly) {
                        startTrack(0, false);
                        break;
                    }
                    stopMusic();
                    try {
                        Thread.sleep(500L);
                    } catch (Exception ex) {}
                    Dialog.play(0, 29, 1, soundVolume, trackPriorities[29]);
                    currentTrack = 29;
                    break;
                case 46:
                    // Nothing happens unless the portal reports itself available. When it does,
                    // flag 16 is stored and saved before the notice.
                    if (Portal.isAvailable()) {
                        setFlag(16);
                        writeByte(saveData, 10, (byte) saveFlags);
                        persistSave(true);
                        changeScreen(7);
                        KeyState.showMessage(new StringBuffer().append(getString(0, 26)).append("...").toString(), 0);
                    }
                    break;
                case 99:
                    // Resetting asks for confirmation only when there is progress. This covers the
                    // slot bytes, the shorts at offsets 48, 62 and 76, and the guild flags (hasGuildFlags). With
                    // none, state 301 is entered directly.
                    if (saveData[14] == 0 && saveData[15] == 0 && saveData[16] == 0) {
                        int total = 0;
                        for (int i = 0; i < 3; i++) {
                            total += readShort(saveData, 48 + i * 14);
                        }
                        if (total == 0 && !hasGuildFlags()) {
                            changeScreen(301);
                            break;
                        }
                    }
                    confirmDialogOpen = true;
                    menuSelection = 1;
                    menuChoice = 99;
                    break;
                case 107:
                    if (Portal.isLinkAvailable()) {
                        changeScreen(7);
                        stopMusic();
                        Portal.openLink();
                    }
                    break;
                case 110:
                    stage = 0;
                    difficultyLevel = 1;
                    sprites[1] = null;
                    // Quick play always starts at level 0 with full default health and slot 1.
                    hasMenu = true;
                    hasSavedGame = true;
                    menuSelection = 0;
                    savedMaxHealth = 60;
                    savedHealthGain = 60;
                    savedPickupTotal = 0;
                    persistSave(true);
                    changeScreen(9);
                    break;
                case 115:
                    changeScreen(4);
                    menuSelection = 0;
                    break;
                default:
                    break;
            }
            // Items 24 and 11 play their own sounds, so they skip the menu sound.
            if (activeLayouts[menu][menuSelection] != 24 && activeLayouts[menu][menuSelection] != 11) {
                startTrack(29, false);
            }
        }
    }

    public static void initHud() {
        hudBar = null;
        hudBar = new Sprite2();
        hudBar.sprite = sprites[17];
        hudIcon = null;
        hudIcon = new Sprite2();
        hudIcon.sprite = sprites[17];
        // Bar animations are chosen by maximum health, with 60, 80 and anything else mapping to
        // 100. Levels 2 and 4 use their own bar set, matching the grow animations that drawHud
        // checks.
        if (playerMaxHealth == 60) {
            if (stage != 2 && stage != 4) {
                hudBar.setAnimation(12);
            } else {
                hudBar.setAnimation(15);
            }
            hudIcon.setAnimation(55);
        } else if (playerMaxHealth == 80) {
            if (stage != 2 && stage != 4) {
                hudBar.setAnimation(13);
            } else {
                hudBar.setAnimation(16);
            }
            hudIcon.setAnimation(56);
        } else {
            if (stage != 2 && stage != 4) {
                hudBar.setAnimation(14);
            } else {
                hudBar.setAnimation(17);
            }
            hudIcon.setAnimation(57);
        }
        hudIcon.x = hudBar.x = 0;
        hudIcon.y = hudBar.y = 0;
        // Event state is reset so that no event from a previous level carries over.
        bonus = 0;
        Sprite2.lastEventId = -1;
        Sprite2.eventActive = false;
        extraSprite = new Sprite2();
        extraSprite.sprite = sprites[17];
    }

    // Draws the health bar, pickup counter, message line and optional timer
    public static void drawHud() {
        if (screenId != 14 && screenId != 21) {
            drawButtons();
        }
        // The grow animations 30 to 33 keep the HUD redrawing every frame until they finish, even
        // when hudNeedsRedraw is false.
        if (hudNeedsRedraw || hudBar.animation == 30 || hudBar.animation == 31 || hudBar.animation == 32 || hudBar.animation == 33) {
            setMirroredClip(screenGraphics, 0, 0, 320, 38);
            // Everything below is still issued, but the clip limits it to the counter cell or the
            // fill bar, whichever changed.
            if (pickupCounterChanged) {
                setMirroredClip(screenGraphics, 162, 19, 20, 20);
            } else if (bonusAwarded) {
                int[] fillBounds = hudIcon.getBounds();
                setMirroredClip(screenGraphics, fillBounds[0], fillBounds[1], fillBounds[2] - fillBounds[0], fillBounds[3] - fillBounds[1]);
            }
            screenGraphics.setColor(0);
            fillMirroredRect(screenGraphics, 0, 0, 320, 26);
            fillMirroredRect(screenGraphics, 0, 0, 320, 0);
            fillMirroredRect(screenGraphics, 0, 26, 320, 12);
            screenGraphics.setColor(2404825);
            // A zero maximum is replaced before it is used as the divisor of the fill width.
            if (playerMaxHealth == 0) {
                playerMaxHealth = 60;
            }
            // a finished grow animation raises the maximum health by 20
            if (stage != 2 && stage != 4) {
                if ((hudBar.animation == 30 || hudBar.animation == 31) && hudBar.isFinished()) {
                    playerMaxHealth += 20;
                    if (playerMaxHealth > 100) {
                        playerMaxHealth = 100;
                    } else {
                        healthGain += 20;
                    }
                    Sprite2.stats[1] = playerMaxHealth;
                    // Animation 30 started from 60 and leads to the 80 bar. Animation 31 started
                    // from 80 and leads to the 100 bar.
                    if (hudBar.animation == 30) {
                        hudBar.setAnimation(13);
                        hudIcon.setAnimation(56);
                    } else {
                        hudBar.setAnimation(14);
                        hudIcon.setAnimation(57);
                    }
                }
            } else if ((hudBar.animation == 32 || hudBar.animation == 33) && hudBar.isFinished()) {
                playerMaxHealth += 20;
                if (playerMaxHealth > 100) {
                    playerMaxHealth = 100;
                } else {
                    healthGain += 20;
                }
                Sprite2.stats[1] = playerMaxHealth;
                if (hudBar.animation == 32) {
                    hudBar.setAnimation(16);
                    hudIcon.setAnimation(56);
                } else {
                    hudBar.setAnimation(17);
                    hudIcon.setAnimation(57);
                }
            }
            // Current health can never exceed the maximum shown.
            if (Sprite2.stats[1] > playerMaxHealth) {
                Sprite2.stats[1] = playerMaxHealth;
            }
            if (!pickupCounterChanged && !bonusAwarded) {
                setMirroredClip(screenGraphics, 0, 0, 320, 240);
            }
            hudBar.setOffset(0, 0);
            hudBar.draw();
            int[] bounds = hudIcon.getBounds();
            // The fill width is proportional to health. For example, a 100-pixel bar at 30 of 60
            // gives 50.
            int fillWidth = (bounds[2] - bounds[0]) * Sprite2.stats[1] / playerMaxHealth;
            // Any nonzero health that rounds to 1 pixel or less still shows a 2-pixel sliver.
            setMirroredClip(screenGraphics, bounds[0], bounds[1], Sprite2.stats[1] != 0 && fillWidth <= 1 ? 2 : fillWidth, bounds[3] - bounds[1]);
            hudIcon.setOffset(0, 0);
            hudIcon.draw();
            if (!pickupCounterChanged && !bonusAwarded) {
                setMirroredClip(screenGraphics, 0, 0, 320, 240);
            }
            hudNeedsRedraw = false;
            setMirroredClip(screenGraphics, 147, 0, 173, 38);
            screenGraphics.setColor(0);
            fillMirroredRect(screenGraphics, 147, 0, 173, 26);
            sprites[17].paintFrame(screenGraphics, 94, 147, 19, 0, 0, 0);
            fontSprite.setPalette(7);
            // The counter shows only the remainder modulo 50, so it restarts after each 50th
            // pickup.
            fontSprite.drawString(screenGraphics, new StringBuffer().append(" ").append((pickupTotal + stagePickups) % 50).toString(), 167, 19, 6);
            bonusAwarded = false;
            pickupCounterChanged = false;
        }
        if (currentLabel != null && labelFramesLeft != 0) {
            screenGraphics.setColor(0);
            fillMirroredRect(screenGraphics, 0, 195, 320, 45);
            fontSprite.drawSubstring(screenGraphics, currentLabel, 160, 202, 17, 0, currentLabel.length());
            // A negative timer is never counted down, so that message stays until replaced.
            if (labelFramesLeft > 0) {
                labelFramesLeft--;
            }
            // When the message expires, the HUD is marked for redraw.
            if (labelFramesLeft == 0) {
                currentLabel = null;
                hudNeedsRedraw = true;
            }
        }
        if (countdownActive && screenId != 14) {
            setMirroredClip(screenGraphics, 0, 0, 320, 240);
            screenGraphics.setColor(0);
            screenGraphics.setColor(16776960);
            fontSprite.setPalette(1);
            int style = fontSprite.getPalette();
            fontSprite.drawString(screenGraphics, new StringBuffer().append(getString(0, 90)).append(":").append(countdownMillis / 1000L).toString(), 18, 45, 20);
            // The caller's font style is restored after the timer text is drawn.
            fontSprite.setPalette(style);
        }
    }

    // Counts a pickup; every 50th one may trigger an event and grows the health bar
    public static void collectItem() {
        stagePickups++;
        // Every 50th pickup counted across pickupTotal and stagePickups may show event 60 once flag
        // 8 allows it. It also starts a grow animation matching the current maximum. At 100 there
        // is no grow animation.
        if ((pickupTotal + stagePickups) % 50 == 0 && pickupTotal + stagePickups > 0) {
            if (isFlagClear(8)) {
                setFlag(8);
                if (loadDialogue(0, 0, 60, -1)) {
                    changeScreen(21);
                }
            }
            if (playerMaxHealth == 60) {
                if (stage != 2 && stage != 4) {
                    hudBar.setAnimation(30);
                } else {
                    hudBar.setAnimation(32);
                }
            } else if (playerMaxHealth == 80) {
                if (stage != 2 && stage != 4) {
                    hudBar.setAnimation(31);
                } else {
                    hudBar.setAnimation(33);
                }
            }
        } else if (isFlagClear(4)) {
            setFlag(4);
            if (loadDialogue(0, 0, 59, -1)) {
                changeScreen(21);
            }
        }
        // The HUD redraw is limited to the counter cell.
        hudNeedsRedraw = true;
        pickupCounterChanged = true;
    }

    // Redraws only the tiles that became visible since the last call, then copies
    // the wrapping 340x240 tile buffer to the screen
    private static void scrollMap(int viewX, int viewY) {
        // Java division truncates toward zero, so a view 5 pixels above the map would give tile
        // row 0. Shifting down one tile first gives -25 / 20 = -1, so the row above is included.
        // The shift also feeds the bottom row and is undone after.
        if (viewY < 0) {
            viewY -= 20;
        }
        int left;
        int drawLeft = left = viewX / 20;
        int right;
        int drawRight = right = (viewX + 320 - 1) / 20;
        int top = viewY / 20;
        int bottom = (viewY + 202 - 1) / 20;
        if (viewY < 0) {
            viewY += 20;
        }
        if (left < 0) {
            left = 0;
            drawLeft = 0;
        } else if (left > mapWidth - 1) {
            left = mapWidth - 1;
        }
        // Only level types other than 3 have top clamped at row 0. Type 3 levels keep negative
        // rows, so the view can reach above the map.
        if (top < 0 && layoutTypes[stage] != 3) {
            top = 0;
        } else if (top > mapHeight - 1) {
            top = mapHeight - 1;
        }
        // If the new column range overlaps the last one, only the newly exposed strip of columns
        // is drawn, over the full row range. drawLeft and drawRight are narrowed to the old
        // columns, so the row strip below does not redraw that corner a second time.
        if (!redrawAllTiles && (left != viewLeft || right != viewRight)) {
            if (right >= viewLeft && left <= viewRight) {
                if (left < viewLeft) {
                    drawLeft = viewLeft;
                    drawTiles(left, top, viewLeft - 1, bottom);
                } else if (right > viewRight) {
                    drawRight = viewRight;
                    drawTiles(viewRight + 1, top, right, bottom);
                }
            } else {
                redrawAllTiles = true;
            }
        }
        if (!redrawAllTiles && (top != viewTop || bottom != viewBottom)) {
            if (bottom >= viewTop && top <= viewBottom) {
                if (top < viewTop) {
                    drawTiles(drawLeft, top, drawRight, viewTop - 1);
                } else if (bottom > viewBottom) {
                    drawTiles(drawLeft, viewBottom + 1, drawRight, bottom);
                }
            } else {
                redrawAllTiles = true;
            }
        }
        if (redrawAllTiles) {
            redrawAllTiles = false;
            drawTiles(left, top, right, bottom);
        }
        // These bounds describe what the tile buffer now holds. The next call draws only the
        // difference from them.
        viewLeft = left;
        viewTop = top;
        viewRight = right;
        viewBottom = bottom;
        int bufferY = viewY;
        int bufferX = viewX;
        // Maps a negative view position into the 240-pixel buffer. For example, -30 gives -30 %
        // 240 + 240 = 210.
        if (bufferY < 0) {
            bufferY = bufferY % 240 + 240;
        }
        // The buffer wraps at 340 x 240, one tile wider than the 320-pixel view. The 320 x 202
        // view is copied to screen y 38, below the HUD.
        int srcX = bufferX % 340;
        int srcY = bufferY % 240;
        int endX = (bufferX + 320) % 340;
        int endY = (bufferY + 202) % 240;
        // endX > srcX means the view does not wrap horizontally. Otherwise it is split in two. For
        // example, viewX 100 gives srcX 100 and endX 80: 240 pixels are copied from x 100, then 80
        // pixels from x 0 to screen x 240.
        if (endX > srcX) {
            if (endY > srcY) {
                blit(srcX, srcY, 320, 202, 0, 38);
                return;
            }
            // A vertical wrap splits the view the same way. For example, srcY 100 gives endY 62:
            // 140 rows are copied to y 38, then 62 rows from buffer row 0 to y 178.
            blit(srcX, srcY, 320, 202 - endY, 0, 38);
            blit(srcX, 0, 320, endY, 0, 240 - endY);
            return;
        }
        if (endY > srcY) {
            blit(srcX, srcY, 320 - endX, 202, 0, 38);
            blit(0, srcY, endX, 202, 320 - endX, 38);
            return;
        }
        // Wrapping on both axes copies the four corner pieces of the buffer.
        blit(srcX, srcY, 320 - endX, 202 - endY, 0, 38);
        blit(srcX, 0, 320 - endX, endY, 0, 240 - endY);
        blit(0, srcY, endX, 202 - endY, 320 - endX, 38);
        blit(0, 0, endX, endY, 320 - endX, 240 - endY);
    }

    public static int gameState;
    private static int[] palette;

    /**
     * Draws a rectangle of map tiles into the back buffer. Map coordinates wrap into 17 columns by
     * 12 rows of 20-pixel cells.
     */
    private static void drawTiles(int left, int top, int right, int bottom) {
        for (int y = top; y <= bottom; ++y) {
            int row = y % 12;
            for (int x = left; x <= right; ++x) {
                int col = x % 17;
                // Layout type 5 has no top layer, and step 3 never loads one for it.
                if (layoutTypes[GameCanvas.stage] != 5) {
                    // Only x wraps, by the top layer's own width, so that layer repeats
                    // horizontally.
                    int topIndex = x % topStride + y * topStride;
                    // 255 marks an empty tile.
                    if ((topTiles[topIndex] & 255) != 255) {
                        int topFlip = 0;
                        int tile = topTiles[topIndex] & 255;
                        // two flip bits per tile, four tiles packed in each attribute byte
                        int attrByte = topAttr[topIndex >> 2] & 255;
                        // Tile 0 of each group of four uses bits 7-6 and tile 3 uses bits 1-0. For
                        // example, index 5 reads byte 1 shifted right by 4.
                        int bitShift = 3 - (topIndex & 3) << 1;
                        int flip = attrByte >> bitShift & 3;
                        if (flip != 0) {
                            if ((flip & 1) != 0) {
                                topFlip = 1;
                            }
                            if ((flip & 2) != 0) {
                                topFlip |= 2;
                            }
                        }
                        // A flip on an axis moves the draw position one 20-pixel tile along that
                        // axis.
                        int xPos = col * 20 + ((topFlip & 1) != 0 ? 20 : 0);
                        int yPos = row * 20 + ((topFlip & 2) != 0 ? 20 : 0);
                        topLayer.paintFrame(backBufferGraphics, tile, xPos, yPos, topFlip, 0, 0);
                    }
                }
                int bottomIndex = x + y * bottomStride;
                // An out-of-range bottom cell is logged and skipped.
                if (bottomIndex < 0 || bottomIndex >= bottomTiles.length) {
                    System.out.println("invalid bottom map index : " + bottomIndex);
                } else {
                    if ((bottomTiles[bottomIndex] & 255) != 255) {
                        int bottomFlip = 0;
                        int tile = bottomTiles[bottomIndex] & 255;
                        int attrByte = bottomAttr[bottomIndex >> 2] & 255;
                        int bitShift = 3 - (bottomIndex & 3) << 1;
                        int flip = attrByte >> bitShift & 3;
                        if (flip != 0) {
                            if ((flip & 1) != 0) {
                                bottomFlip = 1;
                            }
                            if ((flip & 2) != 0) {
                                bottomFlip |= 2;
                            }
                        }
                        int xPos = col * 20 + ((bottomFlip & 1) != 0 ? 20 : 0);
                        int yPos = row * 20 + ((bottomFlip & 2) != 0 ? 20 : 0);
                        bottomLayer.paintFrame(backBufferGraphics, tile, xPos, yPos, bottomFlip, 0, 0);
                    }
                }
            }
        }
    }

    private static void blit(int srcX, int srcY, int width, int height, int x, int y) {
        if (drawingEnabled) {
            setClipRotated(x, y, width, height);
            // The x position reduces to srcY - y; the y position is x - srcX.
            screenGraphics.drawImage(backBufferImage, 240 - (y - srcY) - 240, x - srcX, 0);
        }
    }

    /**
     * Sends event 10 with the source's position to every other type-1 unit whose state is 0 or 1.
     * Always returns 0.
     */
    public static int notifySprites(Sprite2 source) {
        for (int i = 0; i < activeCount; ++i) {
            if (units[i] != null
                    && units[i] != source
                    && units[i].type == 1
                    && units[i].state <= 1) {
                units[i].handleEvent(10, source.x, source.y, source);
            }
        }
        return 0;
    }

    /**
     * -98 marks a sprite with no save slot, so removeSprite leaves savedSpriteState alone for it.
     */
    public static void addSprite(Sprite2 s) {
        s.saveIndex = -98;

        // Freed slots are reused, last freed first, before the list grows.
        if (freeCount > 0) {
            units[freeSlots[--freeCount]] = s;
            return;
        }
        // The capacity is maxUnits; a sprite added to a full list is dropped without notice.
        if (activeCount >= maxUnits) {
            return;
        }
        units[activeCount++] = s;
    }

    /**
     * Removal nulls the slot and pushes its index onto freeSlots but leaves activeCount unchanged,
     * so every loop over units must skip nulls.
     */
    public static void removeSprite(Sprite2 s) {
        if (s == null) {
            return;
        }

        for (int i = 0; i < activeCount; ++i) {
            if (units[i] == s) {
                if (s.saveIndex != -98) {
                    // -99 records the sprite as removed in its save slot.
                    savedSpriteState[s.saveIndex] = -99;
                }
                units[i].dispose();
                units[i] = null;
                freeSlots[freeCount++] = i;
                return;
            }
        }
    }

    /**
     * playerUnit is checked first because it is never placed in units.
     */
    public static Sprite2 findSprite(int target) {
        if (playerUnit != null && playerUnit.id == target) {
            return playerUnit;
        }

        for (int i = 0; i < activeCount; ++i) {
            if (units[i] != null && units[i].id == target) {
                return units[i];
            }
        }
        return null;
    }

    /**
     * Writes a 14-byte record at id * 14: status, subStatus, x and y as shorts, then health and
     * flags as ints. For example, id 3 starts at 42 and its health is at 48..51. Only the low 16
     * bits of x and y are kept.
     */
    public static void saveSprite(Sprite2 spri, int id) {
        dataBytes[id * 14] = (byte) spri.status;
        dataBytes[id * 14 + 1] = (byte) spri.subStatus;
        writeShort(dataBytes, id * 14 + 2, (short) spri.x);
        writeShort(dataBytes, id * 14 + 4, (short) spri.y);
        writeInt(dataBytes, id * 14 + 6, spri.health);
        writeInt(dataBytes, id * 14 + 10, spri.flags);
    }

    /**
     * Rebuilds all entities from entityRecords. If restore is false, each saved 14-byte record is
     * rewritten from the level data. If restore is true, the saved records override status,
     * position, health and flags.
     */
    private static void buildEntities(boolean restore) {
        short[] recordValues = new short[20];
        int pos = 0;
        int id = 0;

        Sprite2.resetAll();

        entityCount = 0;
        hitBoxes = new int[10][];

        // A fresh load clears the state of every save slot up to maxUnits.
        if (!restore) {
            for (int i = 0; i < maxUnits; ++i) {
                savedSpriteState[i] = 0;
            }
        }

        Sprite2 spri;

        while (pos < entityRecords.length) {
            // Each record is a count byte followed by that many 16-bit little-endian values. The
            // high byte is not masked, so the values are signed. At most 20 values fit in recordValues.
            byte valueCount = entityRecords[pos++];
            for (int i = 0; i < valueCount; ++i) {
                recordValues[i] = (short) ((entityRecords[pos++] & 255) + (entityRecords[pos++] << 8));
            }
            spri = new Sprite2(recordValues);

            if (spri.type != 0) {
                // Every entity except type 0 takes the next save id, including type 23 and removed
                // ones. This keeps ids in level-data order and the same between save and restore.
                spri.saveIndex = id++;
                if (!restore) {
                    saveSprite(spri, id - 1);
                } else {
                    // A status byte of -99 marks a removed entity, which is skipped before
                    // initFromData and never added.
                    if (dataBytes[(id - 1) * 14] == -99) {
                        continue;
                    }

                    int savedId = id - 1;
                    spri.status = dataBytes[savedId * 14] & 255;
                    spri.subStatus = dataBytes[savedId * 14 + 1] & 255;
                    spri.x = readShort(dataBytes, savedId * 14 + 2);
                    spri.y = readShort(dataBytes, savedId * 14 + 4);
                    spri.health = readInt(dataBytes, savedId * 14 + 6);
                    spri.flags = readInt(dataBytes, savedId * 14 + 10);
                }
            }
            spri.initFromData(recordValues);

            if (spri.type == 0) {
                // Only the first type-0 entity becomes playerUnit. It is kept out of units.
                if (playerUnit == null) {
                    playerUnit = spri;
                }
                continue;
            }
            if (spri.type != 23) {
                addSprite(spri);
                // This assumes addSprite appended at the end, which holds because resetLevel
                // leaves no free slots. It is needed because addSprite sets saveIndex to -98.
                units[activeCount - 1].saveIndex = id - 1;
            }

        }
    }

    /**
     * Disposes every unit and empties the free list, so the next addSprite appends from slot 0.
     */
    private static void resetLevel() {
        for (int i = 0; i < activeCount; ++i) {
            if (units[i] != null) {
                units[i].dispose();
                units[i] = null;
            }

        }
        activeCount = 0;
        freeCount = 0;
        playerUnit = null;
        spawnSprite = null;
        cameraArea = null;
        currentLabel = null;

        restoreTiles();
    }

    /**
     * Runs one loading step per call, with loadingStep counting upward. Only loadingStep above 47 returns true, and
     * steps 44 to 46 do nothing. Later steps read data and streams left by earlier ones, so the
     * order must hold.
     */
    private static boolean loadStep(int loadingStep) {
        try {
            if (loadingStep == 1) {
                loadStrings(1 + stage);
                return false;
            }
            if (loadingStep == 2) {
                if (backBufferImage == null) {
                    backBufferImage = Image.createImage(240, 340);
                }
                if (backBufferGraphics == null) {
                    backBufferGraphics = backBufferImage.getGraphics();
                }
                redrawAllTiles = true;
                return false;
            }
            if (loadingStep == 3) {
                int stage = GameCanvas.stage;
                if (layoutTypes[stage] != 5) {
                    openResource(levelFileNames[stage]);
                    topTiles = loadTileLayer(7);
                    topAttr = readRecord(9);

                    // This must be taken right after the top layer loads, because the next
                    // loadTileLayer calls overwrite mapWidth.
                    topStride = mapWidth;

                    releaseStream();
                }
                openResource(levelFiles[stage]);
                collision = loadTileLayer(1);
                collisionWidth = mapWidth;
                bottomStride = mapWidth;
                collisionHeight = mapHeight;
                // The bottom layer loads last, so the mapWidth and mapHeight that tileAt uses
                // afterwards are its dimensions.
                bottomTiles = loadTileLayer(3);
                bottomAttr = readRecord(5);

                levelWidth = mapWidth*20;
                levelHeight = mapHeight*20;

                releaseStream();
                // Empty collision cells (255, read as -1) become 0.
                for (int i = 0; i < collision.length; ++i) {
                    if (collision[i] == -1) {
                        collision[i] = 0;
                    }
                }
                blockedTileTop = -1;
                return false;
            }
            if (loadingStep < 8) {
                int sub = loadingStep - 4;
                if (sub == 0) {
                    // The stream opened here stays open into step 5, which releases it.
                    openResource("/" + 13);
                    bottomLayer = loadSprite(layerIds[stage << 1]);
                } else if (sub == 1) {
                    if (layoutTypes[stage] != 5) {
                        topLayer = loadSprite(layerIds[(stage << 1) + 1]);
                    }
                    byte value;
                    if ((value = layerPalettes[stage << 1]) > 0) {
                        topLayer.setPalette(value);
                    }
                    GameCanvas.redrawAllTiles = true;
                    releaseStream();
                } else if (sub == 2) {
                    bottomLayer.buildImages(1);
                    if (layoutTypes[stage] != 5) {
                        topLayer.buildImages(1);
                    }
                } else if (sub == 3) {
                    Sprite.allocateCache(1, 50);
                }
                System.gc();
                return false;
            }
            if (loadingStep == 8) {
                int stage = GameCanvas.stage;
                sprites[1] = null;

                Sprite2.inputLocked = false;
                Sprite2.cutsceneActive = false;
                Sprite2.controlEnabled = true;
                Sprite2.bossActive = false;
                Sprite2.dialogActive = false;
                Sprite2.shaking = false;
                Sprite2.shakeStartTime = 0L;
                Sprite2.flashActive = false;
                Sprite2.keyCollected = false;

                backgroundDrawn = false;
                dialogueMode = -1;
                openResource(levelFiles[stage]);
                byte[] levelData = readRecord(0);
                byte[] scripts = readRecord(6);
                releaseStream();

                entityRecords = levelData;
                byte[] data = scripts;

                int pos = 0;
                pos++;

                // The scene count is one signed byte, so it must stay within 0..127.
                short sceneCount = (short) data[0];
                sceneScripts = new byte[sceneCount][][];
                GameCanvas.sceneIds = new short[sceneCount];
                scriptOffsets = new int[sceneCount][];

                for (int sid = 0; sid < sceneCount; ++sid) {
                    // Scene header: a 2-byte little-endian offset, a 1-byte script count, then 2
                    // skipped bytes.
                    sceneIds[sid] = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                    pos += 2;

                    byte scriptCount = data[pos++];
                    pos += 2;

                    sceneScripts[sid] = new byte[scriptCount][];
                    scriptOffsets[sid] = new int[scriptCount];

                    for (int scriptIndex = 0; scriptIndex < scriptCount; ++scriptIndex) {
                        int start = pos;

                        // Script header: a type byte and one skipped byte. Types 2 and 3 carry 2
                        // more bytes before the command count.
                        byte type = data[pos++];
                        pos += 1;

                        switch (type) {
                            case 2: {
                                pos += 2;
                                break;
                            }
                            case 3: {
                                pos += 2;
                                break;
                            }
                            default: {
                                break;
                            }
                        }

                        // 16-bit little-endian count of the commands that follow
                        short commandCount = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                        pos += 2;

                        int bodyOffset = pos;

                        // Each command is a 2-byte field, a 1-byte op count, then the ops. This
                        // loop only measures the script so it can be copied whole.
                        for (int commandIndex = 0; commandIndex < commandCount; ++commandIndex) {
                            // skip the 16-bit field at the start of each command
                            pos += 2;

                            byte opCount = data[pos++];

                            for (int opIndex = 0; opIndex < opCount; ++opIndex) {
                                byte opcode;
                                // Op bytes are signed, so only 100..127 reach opcodeArgLength, whose
                                // return value is the number of argument bytes to skip.
                                if ((opcode = data[pos++]) >= 100) {
                                    pos += opcodeArgLength(opcode);
                                } else {
                                    switch (opcode) {
                                        case 11:
                                        case 12:
                                        case 21:
                                        case 31:
                                        case 41: {
                                            pos += 2;
                                            pos += 2;
                                            break;
                                        }
                                        case 22:
                                        case 32:
                                        case 42: {
                                            pos += 1;
                                            break;
                                        }
                                        case 23:
                                        case 24:
                                        case 43:
                                        case 44: {
                                            pos += 4;
                                            break;
                                        }
                                        case 34:
                                        case 35:
                                        case 36: {
                                            // Ops 34, 35 and 36 take 2, 4 and 6 bytes plus 2 more.
                                            // For example, 35 gives ((1 % 3) + 1) << 1 = 4, plus 2
                                            // = 6.
                                            pos += ((opcode - 34) % 3 + 1 << 1) + 2;
                                            break;
                                        }
                                        case 37:
                                        case 38:
                                        case 39: {
                                            // Ops 37, 38 and 39 take 2, 4 and 6 bytes with nothing
                                            // extra. For example, 37 gives ((3 % 3) + 1) << 1 = 2.
                                            pos += ((opcode - 34) % 3 + 1 << 1);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        int length = pos - start;
                        sceneScripts[sid][scriptIndex] = new byte[length + 2];
                        scriptOffsets[sid][scriptIndex] = bodyOffset - start;

                        System.arraycopy(data, start, sceneScripts[sid][scriptIndex], 0, length);

                        // The body offset goes little-endian into the two spare bytes after the
                        // copy. For example, a type-2 script has its type byte, a skipped byte, 2
                        // extra bytes and the 2-byte count, so its offset is 6.
                        sceneScripts[sid][scriptIndex][length] = (byte) scriptOffsets[sid][scriptIndex];
                        sceneScripts[sid][scriptIndex][length + 1] = (byte) (scriptOffsets[sid][scriptIndex] >> 8);
                    }
                }

                sceneTimers = new short[sceneCount];

                resetScripts();
                return false;
            }
            if (loadingStep == 9) {
                // The stream opened here is read by steps 10 to 42 and released in step 43.
                openResource("/" + 3);

                for (int i = 0; i < 33; ++i) {
                    neededSpriteSets[i] = 0;
                }
                final short[] recordValues = new short[20];
                final byte[] levelData = GameCanvas.entityRecords;
                int recordPos = 0;
                // Walks the same count-prefixed records as buildEntities and marks each sprite set
                // whose type appears in the level, so steps 10 to 42 load only those. Step 8 must
                // already have filled entityRecords.
                while (recordPos < levelData.length) {
                    byte countByte;
                    for (int valueCount = countByte = levelData[recordPos++], valueIndex = 0; valueIndex < valueCount; ++valueIndex) {
                        recordValues[valueIndex] = (short) ((levelData[recordPos++] & 255) + (levelData[recordPos++] << 8));
                    }
                    final int entityType = recordValues[0];
                    if (entityType < Sprite2.typeToSpriteIndex.length) {
                        if (Sprite2.typeToSpriteIndex[entityType] == -1) {
                            continue;
                        }
                        neededSpriteSets[Sprite2.typeToSpriteIndex[entityType]] = 1;
                    }
                }
                // Set 16 is never loaded here, even if an entity uses it.
                neededSpriteSets[16] = 0;
                if (sprites[29] == null) {
                    sprites[29] = loadSprite(29);
                    sprites[29].buildFrames(0, 0, -1, -1);
                    Sprite sprite;
                    (sprite = sprites[29]).setPrerendered(true);
                }
                return false;
            }
            if (loadingStep < 43) {
                // Steps 10..42 map to sprite sets 0..32. For example, step 18 handles set 8, which
                // builds into cache 4.
                int spriteSet = loadingStep - 10;
                if (neededSpriteSets[spriteSet] == 1) {
                    sprites[spriteSet] = loadSprite(spriteSet);
                    if (spriteSet != 0 && spriteSet != 8 && spriteSet != 23) {
                        sprites[spriteSet].buildImages(0);
                        return false;
                    }
                    if (spriteSet == 0) {
                        Sprite.allocateCache(3, 120);
                        sprites[spriteSet].buildImages(3);
                        return false;
                    }
                    if (spriteSet == 8) {
                        Sprite.allocateCache(4, 120);
                        sprites[spriteSet].buildImages(4);
                        return false;
                    }
                    if (spriteSet == 23) {
                        if (stage < 6) {
                            sprites[spriteSet].buildImages(0);
                            return false;
                        }
                        sprites[spriteSet].buildFrames(0, 0, -1, -1);
                        Sprite sprite;
                        (sprite = sprites[spriteSet]).setPrerendered(true);
                    }
                }
                return false;
            }
            if (loadingStep == 43) {
                if (stage == 2 || stage == 3 || stage == 5) {
                    sprites[11] = loadSprite(11);
                }
                sprites[14] = loadSprite(14);
                sprites[14].buildImages(0);
                Sprite.allocateCache(0, 80);
                releaseStream();
                return false;
            }
            if (loadingStep != 44 && loadingStep != 45 && loadingStep != 46) {
                if (loadingStep == 47) {
                    buildEntities(false);

                    if (sprites[8] != null) {
                        for (int frame = 0; frame < sprites[8].getFrameCount(88); ++frame) {
                            sprites[8].drawAnimFrame(backBufferGraphics, 88, frame, 160, 120, 0, 0, 0);
                        }
                    }

                    if (sprites[0] != null) {
                        sprites[0].setPalette(0);

                        for (int frame = 0; frame < sprites[0].getFrameCount(245); ++frame) {
                            sprites[0].drawAnimFrame(backBufferGraphics, 245, frame, 160, 120, 0, 0, 0);
                        }
                    }
                    // Drawing stays off while entities spawn and the map is first drawn, so
                    // blit does nothing until the back buffer is filled.
                    drawingEnabled = false;
                    // Clears the checkpoint flag that startLevel reads, so a fresh level has no
                    // saved position.
                    writeShort(saveData, 17, (short)0);
                    playerMaxHealth = savedMaxHealth;
                    healthGain = savedHealthGain;
                    pickupTotal = savedPickupTotal;

                    Sprite2.stats[1] = playerMaxHealth;
                    resetCamera();
                    initHud();

                    letterboxHeight = 120;
                    letterboxTarget = 0;
                    loadStage(stage);

                    // Stage 6 always starts with 3 lives.
                    if (stage == 6){
                        Sprite2.lifeCount = 3;
                    }else {
                        Sprite2.lifeCount = Sprite2.levelLifeCounts[difficultyLevel];
                    }
                    scrollMap(cameraX, cameraY);
                    drawingEnabled = true;
                    return false;
                }
                if (loadingStep > 47) {
                    return true;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("ERROR while creating level : ").append(e).append(" during step : ").append(loadingStep).toString());
            releaseStream();
            return false;
        }
    }

    /**
     * Releases the level data, tiles, layers, caches 0, 1, 3 and 4, and the per-level sprite sets,
     * running gc midway and at the end.
     */
    private static void unloadLevel() {
        int i;
        resetLevel();

        entityRecords = null;
        backBufferGraphics = null;
        backBufferImage = null;

        Sprite2.resetAll();

        sceneScripts = null;
        GameCanvas.sceneIds = null;
        GameCanvas.sceneTimers = null;
        scriptOffsets = null;

        System.gc();

        bottomTiles = null;
        bottomAttr = null;
        collision = null;
        topTiles = null;
        topAttr = null;

        bottomLayer = null;
        topLayer = null;

        if (hudBar != null) {
            hudBar.sprite = null;
            hudBar = null;
        }
        if (hudIcon != null) {
            hudIcon.sprite = null;
            hudIcon = null;
        }

        for (i = 0; i < 33; ++i) {
            // Sprite sets 16, 17, 26 and 30 are kept between levels.
            if (sprites[i] != null && i != 17 && i != 16 && i != 26 && i != 30) {
                sprites[i] = null;
            }
        }
        for (i = 0; i < maxUnits; ++i) {
            if (drawOrder[i] != null) {
                drawOrder[i].sprite = null;
                drawOrder[i] = null;
            }
        }
        // resourceNames[0] is kept.
        for (i = 1; i < 9; ++i) {
            resourceNames[i] = null;
        }

        if (cameraFocus != null) {
            cameraFocus.sprite = null;
        }
        cameraFocus = null;
        extraSprite = null;

        entityCount = 0;
        hitBoxes = null;

        Sprite.freeCache(0);
        Sprite.freeCache(1);
        Sprite.freeCache(3);
        Sprite.freeCache(4);

        blinkTimer = -1;
        statusText = null;
        keyPromptUnit = null;

        System.gc();
    }

    /**
     * Sets up the current stage. If restore is true, save-slot states are kept, and a non-zero
     * flag at offset 17 puts playerUnit back at its saved position.
     */
    private static void startLevel(boolean restore) {
        Sprite2.inputLocked = false;
        if (countdownActive) {
            countdownActive = false;
            countdownMillis = -1;
        }

        if (hasMenu && !restore && stage == 0){
            hasSavedGame = true;
        }

        if (!restore) {
            Sprite2.controlEnabled = true;
        } else {
            Sprite2.controlEnabled = Sprite2.savedControlEnabled;
        }

        Sprite2.cutsceneActive = false;
        Sprite2.bossActive = false;
        Sprite2.dialogActive = false;
        Sprite2.shaking = false;
        Sprite2.shakeStartTime = 0L;
        Sprite2.flashActive = false;
        Sprite2.doorOpen = false;

        if (!restore) {
            Sprite2.keyCollected = false;
        }

        stopMusic();

        resetLevel();

        buildEntities(restore);

        if (restore) {
            incrementStat(1);
            short flag;
            // The bytes after the flag hold the player's position, facing, checkpoint, three counters
            // and three timers. The elapsed time at 38 is stored in seconds.
            if ((flag = readShort(saveData, 17)) != 0) {
                playerUnit.x = readShort(saveData, 18);
                playerUnit.y = readShort(saveData, 20);
                playerUnit.flipped = readShort(saveData, 22) == 1;
                Sprite2.checkpointX = readShort(saveData, 24);
                Sprite2.checkpointY = readShort(saveData, 26);
                stageStats[0] = readShort(saveData, 34);
                stageStats[3] = readShort(saveData, 36);
                stageStats[2] = readShort(saveData, 38) * 1000;
                playerMaxHealth = (byte) readShort(saveData, 28);
                healthGain = (byte) readShort(saveData, 30);
                pickupTotal = (byte) readShort(saveData, 32);
            } else {
                // stageStats[1] is preserved across resetStats.
                int retries = stageStats[1];
                resetStats();
                stageStats[1] = retries;
                loadStage(stage);
                playerMaxHealth = savedMaxHealth;
                healthGain = savedHealthGain;
                pickupTotal = savedPickupTotal;
                dialogSprite = null;
            }
        } else {
            // A fresh start of stage 6 unloads everything and switches to screen 9 with stage 5.
            // The rest of the setup is skipped.
            if (stage == 6) {
                unloadLevel();
                stopMusic();
                stage = 5;
                changeScreen(9);
                return;
            }
            resetStats();
            loadStage(stage);
            writeShort(saveData, 17, (short) 0);
            playerMaxHealth = savedMaxHealth;
            healthGain = savedHealthGain;
            pickupTotal = savedPickupTotal;
            dialogSprite = null;
        }

        Sprite2.stats[1] = playerMaxHealth;

        resetScripts();
        resetCamera();
        initHud();

        Sprite2.lifeCount = Sprite2.levelLifeCounts[difficultyLevel];

        lastState = -1;
        changeScreen(8);
        hudNeedsRedraw = true;
        clearFocus();

        // Elapsed time carries over only on restore when lastSprite is null or has status 6.
        // Otherwise it resets to -1.
        if (restore && (lastSprite == null || lastSprite.status == 6)) {
            GameCanvas.countdownMillis = savedCountdownMillis;
        } else {
            countdownActive = false;
            GameCanvas.countdownMillis = -1L;
        }

        Sprite2.targetIndex = -1;

        if (!restore) {
            stagePickups = (checkpointPickups = 0);
        } else {
            stagePickups = checkpointPickups;
        }

        letterboxTarget = 0;
        keyPromptUnit = null;
    }


    /**
     * Reads record index as tile data, then seeks to record index + 1 and reads width and height
     * as unsigned shorts. These are left in mapWidth and mapHeight.
     */
    private static byte[] loadTileLayer(int index) {
        byte[] data = readRecord(index);
        seekToOffset(index+1);
        mapWidth = readUnsignedShort();
        mapHeight = readUnsignedShort();
        return data;
    }

    /**
     * Returns the bottom map's collision value at column cellX, line cellY. Outside the map, including
     * cellY < 0, the result is 20. For example, with mapWidth 50, cellX 3 and cellY 2 give index 103.
     */
    public static int tileAt(int cellX, int cellY) {
        if (cellX >= 0 && cellX < mapWidth && cellY < mapHeight) {
            if (cellY < 0) {
                return 20;
            }
            return collision[cellX + cellY * mapWidth];
        }
        return 20;
    }

  public static int[] stats;
  public static long timestamp;
  private static boolean loaded;
  
  public static void setCollision(int cellX, int cellY, int cellValue)
  {
    // Coordinates outside the map are ignored silently, with no error.
    if ((cellX >= 0) && (cellY >= 0) && (cellX < mapWidth) && (cellY < mapHeight)) {
      // Cells are stored row-major, mapWidth per row. The value is truncated to a byte.
      collision[(cellX + cellY * mapWidth)] = ((byte)cellValue);
    }
  }
  
  // Loads the 256-entry sine table from resource "/14".
  private static void initTables()
  {
    openResource("/14");
    seekToOffset(0);
    sineTable = new int[256];
    for (int i = 0; i < 256; i++) {
      sineTable[i] = readInt();
    }
    releaseStream();
  }
  
  public static int sin(int angleDegrees)
  {
    // Negative angles are wrapped by whole turns. A large negative value loops once per 360
    // degrees.
    while (angleDegrees < 0) {
      angleDegrees += 360;
    }
    // The angle in degrees is scaled to the 256-entry table. 90 gives 90*256/360 = 64 and 359
    // gives 255, so the index stays in 0 to 255. The % is applied before the shift.
    return sineTable[(angleDegrees % 360 << 8) / 360];
  }
  
  public static int cos(int angleDegrees)
  {
    // 90 - angle is often negative; sin wraps it.
    return sin(90 - angleDegrees);
  }
  
  public static int randomInt(int min, int limit)
  {
    if (limit != 0)
    {
      int randomBits = random.nextInt();
      // The result is taken modulo limit, so a positive bound gives 0 to limit - 1. A zero
      // bound returns 0 instead of dividing by zero.
      return (randomBits < 0 ? -randomBits : randomBits) % limit;
    }
    return limit;
  }
  
  // Approximates sqrt(x*x + y*y) without a square root.
  public static int approxDistance(int dx, int dy)
  {
    if (dx == 0 && dy == 0) {
      return 0;
    }
    dx = dx < 0 ? -dx : dx;
    dy = dy < 0 ? -dy : dy;
    int smaller;
    // This computes max + min - min/2 - min/4 + min/8, about max + 0.375*min. For (3, 4) it gives
    // 7 - 1 - 0 + 0 = 6 against a true 5. For (100, 100) it gives 200 - 50 - 25 + 12 = 137 against
    // 141.
    return dx + dy - ((smaller = dx > dy ? dy : dx) >> 1) - (smaller >> 2) + (smaller >> 3);
  }
  
  private static Sprite loadSprite(int recordId)
  {
    Sprite sprite = new Sprite();
    sprite.load(readRecord(recordId), 0);
    return sprite;
  }
  
  public static Sprite getSprite(int spriteIndex)
  {
    return sprites[spriteIndex];
  }
  
  // A string block starts with the string count and a table of relative offsets (little-endian ints).
  private static void loadStrings(int blockId)
  {
    openResource("/12");
    stringBlocks[blockId] = readRecord(blockId);
    releaseStream();
    byte[] block = stringBlocks[blockId];
    int stringCount = (block[3] & 0xFF) << 24 | (block[2] & 0xFF) << 16 | (block[1] & 0xFF) << 8 | block[0] & 0xFF;
    // There is one more offset than strings, so string m always spans offsets[m] to offsets[m+1].
    stringOffsets[blockId] = new short[stringCount + 1];
    int tablePos = 4;
    // String data begins right after the count and the stringCount four-byte entries. For stringCount = 3 the table
    // covers bytes 4-15 and data starts at byte 16.
    int dataStart = 4 + (stringCount << 2);
    stringOffsets[blockId][0] = ((short)dataStart);
    for (int m = 0; m < stringCount; m++) {
      // The table values are end positions relative to the data start, so entry m+1 closes string
      // m. With stringCount = 2 and values 5 and 9, the offsets are 12, 17 and 21: string 0 is bytes 12-16
      // and string 1 is bytes 17-20.
      stringOffsets[blockId][(m + 1)] = ((short)(dataStart + ((block[(tablePos + 3)] & 0xFF) << 24 | (block[(tablePos + 2)] & 0xFF) << 16 | (block[(tablePos + 1)] & 0xFF) << 8 | block[tablePos] & 0xFF)));
      tablePos += 4;
    }
  }
  
  static String getString(int blockId, int stringIndex)
  {
    // A negative index, or a decoding failure caught below, yields "".
    if ((stringIndex >= 0) && (stringIndex < stringOffsets[blockId].length - 1))
    {
      int byteLength;
      // A zero-length span returns "" without decoding. The block must already have been loaded by
      // loadStrings.
      if ((byteLength = (stringOffsets[blockId][(stringIndex + 1)] & 0xFFFF) - (stringOffsets[blockId][stringIndex] & 0xFFFF)) == 0) {
        return "";
      }
      try
      {
        return new String(stringBlocks[blockId], stringOffsets[blockId][stringIndex], byteLength, "UTF-8");
      }
      catch (Exception e) {}
    }
    return "";
  }
  
  static int writeByte(byte[] buffer, int offset, int value)
  {
    buffer[(offset++)] = ((byte)value);
    return offset;
  }
  
  /**
   * Writes are little-endian, low byte first. The return value is the next free position, so calls
   * can be chained.
   */
  static int writeShort(byte[] buffer, int offset, short value)
  {
    buffer[(offset++)] = ((byte)value);
    buffer[(offset++)] = ((byte)(value >>> 8));
    return offset;
  }
  
  /**
   * 0x01020304 is written as 04 03 02 01.
   */
  static int writeInt(byte[] buffer, int offset, int value)
  {
    buffer[(offset++)] = ((byte)value);
    buffer[(offset++)] = ((byte)(value >>> 8));
    buffer[(offset++)] = ((byte)(value >>> 16));
    buffer[(offset++)] = ((byte)(value >>> 24));
    return offset;
  }
  
  static byte readByte(byte[] buffer, int offset)
  {
    return buffer[offset];
  }
  
  static short readShort(byte[] buffer, int offset)
  {
    // The short is signed, so a stored 0xFFFF reads back as -1.
    return (short)((buffer[(offset++)] & 0xFF) | (buffer[offset] & 0xFF) << 8);
  }
  
  static int readInt(byte[] buffer, int offset)
  {
    return buffer[(offset++)] & 0xFF | (buffer[(offset++)] & 0xFF) << 8 | (buffer[(offset++)] & 0xFF) << 16 | (buffer[offset] & 0xFF) << 24;
  }
  
  private static String getMenuText(int layoutId, int entryIndex)
  {
    // Layout entries are string ids in block 0, not text.
    return getString(0, activeLayouts[layoutId][entryIndex]);
  }
  
  private static void drawSplash(int splashMode)
  {
    screenGraphics.setClip(0, 0, 240, 320);
    screenGraphics.setColor(0);
    fillMirroredRect(screenGraphics, 0, 0, 320, 240);
    // A non-zero mode or these screens leave only the black fill.
    if ((splashMode != 0) || (screenId == 12) || (screenId == 13) || (screenId == 14) || (screenId == 4)) {
      return;
    }
    // Sprites are loaded lazily on the first splash that needs them.
    if (backdropSprite == null) {
      loadSprites();
    }
    if (composeMenuBackdrop)
    {
      if (screenId == 23)
      {
        backdropSprite.paintFrame(menuBackdropGraphics, 0, 120, 120, 0, 0, 0);
      }
      else
      {
        backdropSprite.paintFrame(menuBackdropGraphics, 0, 120, 120, 0, 0, 0);
        sprites[1].paintFrame(menuBackdropGraphics, 0, 160, 5, 0, 0, 0);
      }
      // The flag is one-shot: the frames are drawn only on the first call after it is set.
      composeMenuBackdrop = false;
    }
    backBuffer.drawImage(menuBackdropImage, 0, 0, 0);
  }
  
  // Layouts 0 to 5 only decide whether the list is paged; layout 999 draws the side arrows.
  private static void drawMenuButtons(int layoutId, int topY, int unused)
  {
    if ((layoutId == 0) || (layoutId == 1) || (layoutId == 2) || (layoutId == 3) || (layoutId == 4) || (layoutId == 5))
    {
      int entryCount = activeLayouts[layoutId].length;
      if ((layoutId != 0) && (layoutId != 3))
      {
        // Only layouts 0 and 3 are paged by pageSize. The other listed layouts show every entry.
        menuPaged = false;
      }
      else
      {
        menuPaged = true;
        if (entryCount > pageSize) {
          return;
        }
      }
      return;
    }
    if (layoutId == 999)
    {
      screenGraphics.setClip(0, 0, 240, 320);
      // The highlighted arrow frames (11 and 9) follow the previous pointer position over each
      // side box.
      if (isPrevPointerInside(8, 80, 55, 80)) {
        sprites[30].paintFrame(screenGraphics, 11, 23, 120, 0, 0, 0);
      } else {
        sprites[30].paintFrame(screenGraphics, 10, 23, 120, 0, 0, 0);
      }
      if (isPrevPointerInside(257, 80, 55, 80))
      {
        sprites[30].paintFrame(screenGraphics, 9, 297, 120, 0, 0, 0);
        return;
      }
      sprites[30].paintFrame(screenGraphics, 8, 297, 120, 0, 0, 0);
    }
  }
  
  private static void drawMenu(int layoutId, int centerX, int topY)
  {
    // Buttons run first because they set menuPaged, which decides paging in drawMenuItems.
    drawMenuButtons(layoutId, topY, 0);
    drawMenuItems(layoutId, 160, topY);
  }
  
  private static void showMenu(int layoutId, int centerX, int topY)
  {
    // This only sets the paging flag for the layout. No entries are drawn.
    drawMenuButtons(layoutId, topY, 0);
  }
  
  // Draws the entries of a menu layout and handles pointer hover and taps on them.
  private static void drawMenuItems(int layoutId, int centerX, int topY)
  {
    int baseY = topY - 1;
    if (layoutId == 2)
    {
      // The page ends at the next page's first level, or at the level count if that comes first.
      int pageEnd = unlockedStageCounts[difficultyLevel] - 1 < levelOffsets[(currentPage + 1)] ? unlockedStageCounts[difficultyLevel] : levelOffsets[(currentPage + 1)];
      int drawnRows = 0;
      showUpArrow = false;
      showDownArrow = false;
      // Rows are 41 px apart. Rows before the visible window move baseY up by one row so the first
      // visible row lands at the top.
      for (int rowIndex = 0; rowIndex < pageEnd - levelOffsets[currentPage]; rowIndex++)
      {
        if ((menuSelection < visibleCount) && (menuSelection - rowIndex > visibleCount - 1))
        {
          baseY -= 41;
        }
        else if ((menuSelection >= visibleCount) && (rowIndex <= scrollOffset))
        {
          baseY -= 41;
        }
        else if ((hoverMovedUp) && (rowIndex == scrollOffset) && (scrollOffset == 0) && (menuSelection == visibleCount - 1))
        {
          baseY -= 41;
        }
        else
        {
          drawnRows++;
          if (drawnRows <= visibleCount)
          {
            int i1 = baseY + rowIndex * 41;
            // Each arrow is drawn at most once per pass. The up arrow shows when the cursor is not
            // on the first row, the down arrow when it is not on the last.
            if ((!showUpArrow) && (menuSelection != 0))
            {
              sprites[30].paintFrame(screenGraphics, 14, 160, 75, 0, 0, 0);
              showUpArrow = true;
            }
            if ((!showDownArrow) && (menuSelection < pageEnd - levelOffsets[currentPage] - 1))
            {
              sprites[30].paintFrame(screenGraphics, 16, 160, 217, 0, 0, 0);
              showDownArrow = true;
            }
            sprites[30].drawFrameAligned(screenGraphics, menuSelection == rowIndex ? 19 : 18, 160, i1 + 12, 0, 0, 0, 3);
            
            // The label is text 0 of layout 2 plus the 1-based level number across pages.
            String levelLabel = getMenuText(2, 0) + " " + (rowIndex + levelOffsets[currentPage] + 1);
            fontSprite.setPalette(7);
            fontSprite.drawString(screenGraphics, levelLabel, 160, i1 + 6 + 7, 3);
            if ((isPrevPointerInside(84, i1 - 7, 152, 40)) && (menuSelection != rowIndex))
            {
              // hoverMovedUp records the direction of a hover move: true when the cursor moves up.
              if (rowIndex < menuSelection)
              {
                hoverMovedUp = true;
              }
              else if (rowIndex > menuSelection)
              {
                hoverMovedUp = false;
              }
              // A hover under the previous pointer position moves the cursor. A tap inside the row
              // sends action 32.
              menuSelection = rowIndex;
              redrawRequested = true;
            }
            if (isPointerInside(84, i1 - 7, 152, 40))
            {
              sprites[30].drawFrameAligned(screenGraphics, 18, 160, i1 + 12, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 18, 160, i1 + 12, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 19, 160, i1 + 12, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 19, 160, i1 + 12, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 18, 160, i1 + 12, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 18, 160, i1 + 12, 0, 0, 0, 3);
              handleTouchAction(32);
            }
          }
        }
      }
      // The up arrow area sends action 4 and the down arrow area sends 256, but only when that
      // arrow was drawn this pass.
      if ((showUpArrow) && (isPointerInside(122, 50, 76, 32)))
      {
        hoverMovedUp = false;
        sprites[30].paintFrame(screenGraphics, 15, 160, 74, 0, 0, 0);
        handleTouchAction(4);
      }
      if ((showDownArrow) && (isPointerInside(122, 202, 76, 42)))
      {
        hoverMovedUp = false;
        sprites[30].paintFrame(screenGraphics, 17, 160, 217, 0, 0, 0);
        handleTouchAction(256);
      }
    }
    else
    {
      if (layoutId == 5)
      {
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 75, 320, 120);
      }
      if ((currentMenu == 8) && (!confirmDialogOpen))
      {
        fontSprite.setPalette(1);
        fontSprite.drawString(screenGraphics, getString(0, 4), 160, baseY - 49, 17);
        
        fontSprite.setPalette(0);
      }
      int drawnRows = 0;
      int i1;
      // In paged mode only pageSize rows from scrollOffset are shown. Otherwise all rows are shown
      // and scrollOffset is reset to 0.
      if ((menuPaged ? 1 : 0) != 0) {
        i1 = scrollOffset + pageSize;
      } else {
        i1 = activeLayouts[layoutId].length;scrollOffset = 0;
      }
      for (int entryIndex = scrollOffset; (entryIndex < activeLayouts[layoutId].length) && (entryIndex < i1); entryIndex++)
      {
        // Layouts 0 and 3 skip ids 46 and 107 unless KeyState reports them shown. drawnRows counts only
        // drawn rows, so skipped ids leave no gap.
        if (((layoutId != 0) && (layoutId != 3)) || (((KeyState.isFirstExtraShown()) || (activeLayouts[layoutId][entryIndex] != 46)) && ((KeyState.isSecondExtraShown()) || (activeLayouts[layoutId][entryIndex] != 107))))
        {
          // Rows are 33 px apart, counted by drawn rows rather than entry index.
          int rowY = baseY + drawnRows * 33;
          if ((entryIndex == scrollOffset) && (menuSelection != 0) && ((layoutId == 0) || (layoutId == 3) || (layoutId == 2) || (layoutId == 6) || (layoutId == 7)))
          {
            sprites[30].paintFrame(screenGraphics, 14, 160, rowY - 14, 0, 0, 0);
            if (isPointerInside(122, rowY - 7 - 2 - 32, 76, 32))
            {
              sprites[30].paintFrame(screenGraphics, 15, 160, rowY - 14, 0, 0, 0);
              handleTouchAction(4);
            }
          }
          else if (((entryIndex + 1 >= activeLayouts[layoutId].length) || (entryIndex + 1 >= i1) || (drawnRows + 1 > pageSize)) && (menuSelection < activeLayouts[layoutId].length - 1) && ((layoutId == 0) || (layoutId == 3) || (layoutId == 2) || (layoutId == 6) || (layoutId == 7)) && ((layoutId != 4) || (menuSelection != (difficultyLevel == 2 ? 2 : 1))))
          {
            sprites[30].paintFrame(screenGraphics, 16, 160, rowY + 31 + 15, 0, 0, 0);
            if (isPointerInside(122, rowY - 7 + 31 + 2, 76, 32))
            {
              sprites[30].paintFrame(screenGraphics, 17, 160, rowY + 31 + 15, 0, 0, 0);
              handleTouchAction(256);
            }
          }
          String entryLabel = getMenuText(layoutId, entryIndex);
          fontSprite.setPalette(7);
          if ((layoutId == 0) || (layoutId == 3)) {
            if (((KeyState.isFirstExtraShown()) && (activeLayouts[layoutId][entryIndex] == 46)) || ((KeyState.isSecondExtraShown()) && (activeLayouts[layoutId][entryIndex] == 107))) {
              fontSprite.setPalette(menuSelection == entryIndex ? 5 : 1);
            }
          }
          if (activeLayouts[layoutId][entryIndex] == 24)
          {
            // Entry 24 appends the current value string. On screen 14 it sits 10 px higher, and
            // its hit box below moves with it.
            if (screenId == 14)
            {
              sprites[30].drawFrameAligned(screenGraphics, menuSelection == entryIndex ? 19 : 18, 160, rowY + 6 - 25, 0, 0, 0, 3);
              
              fontSprite.drawString(screenGraphics, entryLabel + ": " + getString(0, soundOption), 160, rowY + 6 - 25, 3);
            }
            else
            {
              sprites[30].drawFrameAligned(screenGraphics, menuSelection == entryIndex ? 19 : 18, 160, rowY + 6 - 15, 0, 0, 0, 3);
              
              fontSprite.drawString(screenGraphics, entryLabel + ": " + getString(0, soundOption), 160, rowY + 6 - 15, 3);
            }
          }
          else if (layoutId == 4)
          {
            int savedPalette = fontSprite.getPalette();
            // In layout 4, entry 2 is greyed while saveData[15] is below 16. It is not drawn and
            // cannot be selected while difficultyLevel is below 2.
            if ((entryIndex == 2) && (saveData[15] < 16) && (layoutId == 4)) {
              fontSprite.setPalette(8);
            }
            if ((entryIndex != 2) || (difficultyLevel >= 2) || (layoutId != 4))
            {
              // Layout 4 spaces rows 38 px by entry index, so its hit boxes below use the same
              // spacing.
              sprites[30].drawFrameAligned(screenGraphics, 18, 160, baseY + entryIndex * 38 + 6 - 15, 0, 0, 0, 3);
              if (menuSelection == entryIndex) {
                sprites[30].drawFrameAligned(screenGraphics, 19, 160, baseY + entryIndex * 38 + 6 - 15, 0, 0, 0, 3);
              }
            }
            if ((entryIndex != 2) || (difficultyLevel >= 2) || (layoutId != 4)) {
              fontSprite.drawString(screenGraphics, entryLabel, 160, baseY + entryIndex * 38 + 6 - 15, 3);
            }
            // The style is restored so the greyed style does not leak into later rows.
            fontSprite.setPalette(savedPalette);
          }
          else
          {
            if (layoutId != 5)
            {
              if (layoutId == 1) {
                rowY -= 30;
              }
              if (layoutId == 8) {
                rowY += 5;
              }
              if (layoutId == 8) {
                sprites[30].drawFrameAligned(screenGraphics, menuSelection == entryIndex ? 19 : 18, 160, rowY + 7, 0, 0, 0, 3);
              } else {
                sprites[30].drawFrameAligned(screenGraphics, menuSelection == entryIndex ? 19 : 18, 160, rowY + 12, 0, 0, 0, 3);
              }
              if (layoutId == 8) {
                fontSprite.drawString(screenGraphics, entryLabel, 160, rowY + 6, 3);
              } else {
                fontSprite.drawString(screenGraphics, entryLabel, 160, rowY + 6 + 5, 3);
              }
            }
            else
            {
              sprites[30].drawFrameAligned(screenGraphics, menuSelection == entryIndex ? 21 : 20, 160, rowY, 0, 0, 0, 3);
              if (menuSelection == entryIndex) {
                sprites[26].drawFrameAligned(screenGraphics, 18, 75, rowY, 0, 0, 0, 3);
              }
              fontSprite.drawString(screenGraphics, entryLabel, 160, rowY - 2, 3);
            }
            if ((KeyState.isFirstExtraShown()) && (activeLayouts[layoutId][entryIndex] == 46))
            {
              // This records the y of entry 46 and whether it is selected, for use outside this
              // pass.
              portalEntryMarquee[0] = (rowY + 6);
              if (menuSelection == entryIndex) {
                portalEntryMarquee[2] = 1;
              } else {
                portalEntryMarquee[2] = 0;
              }
            }
          }
          drawnRows++;
          // Layouts 0 and 3 stop after a full page of drawn rows.
          if (((layoutId == 0) || (layoutId == 3)) && (drawnRows >= pageSize)) {
            break;
          }
          if ((menuPaged ? 1 : 0) != 0) {
            drawnRows %= pageSize;
          }
          if (layoutId != 5)
          {
            if (activeLayouts[layoutId][entryIndex] == 24)
            {
              if (screenId == 14)
              {
                if ((isPrevPointerInside(84, rowY - 37, 152, 42)) && (menuSelection != entryIndex))
                {
                  menuSelection = entryIndex;
                  redrawRequested = true;
                }
                if (isPointerInside(84, rowY - 37, 152, 42)) {
                  handleTouchAction(32);
                }
              }
              else
              {
                if ((isPrevPointerInside(84, rowY - 27, 152, 42)) && (menuSelection != entryIndex))
                {
                  menuSelection = entryIndex;
                  redrawRequested = true;
                }
                if (isPointerInside(84, rowY - 27, 152, 42)) {
                  handleTouchAction(32);
                }
              }
            }
            else if (activeLayouts[layoutId][entryIndex] == 135)
            {
              if ((isPrevPointerInside(84, rowY - 17, 152, 42)) && (menuSelection != entryIndex))
              {
                menuSelection = entryIndex;
                redrawRequested = true;
              }
              if (isPointerInside(84, rowY - 17, 152, 42)) {
                handleTouchAction(32);
              }
            }
            else if (layoutId == 4)
            {
              if ((isPrevPointerInside(84, baseY + 38 * entryIndex - 32, 152, 42)) && (menuSelection != entryIndex))
              {
                if ((entryIndex != 2) || (difficultyLevel >= 2) || (layoutId != 4)) {
                  menuSelection = entryIndex;
                }
                redrawRequested = true;
              }
              if ((isPointerInside(84, baseY + 38 * entryIndex - 32, 152, 42)) && ((entryIndex != 2) || (difficultyLevel >= 2) || (layoutId != 4)))
              {
                sprites[30].drawFrameAligned(screenGraphics, 18, 160, baseY + entryIndex * 38 + 6 - 15, 0, 0, 0, 3);
                sprites[30].drawFrameAligned(screenGraphics, 18, 160, baseY + entryIndex * 38 + 6 - 15, 0, 0, 0, 3);
                sprites[30].drawFrameAligned(screenGraphics, 19, 160, baseY + entryIndex * 38 + 6 - 15, 0, 0, 0, 3);
                sprites[30].drawFrameAligned(screenGraphics, 19, 160, baseY + entryIndex * 38 + 6 - 15, 0, 0, 0, 3);
                sprites[30].drawFrameAligned(screenGraphics, 18, 160, baseY + entryIndex * 38 + 6 - 15, 0, 0, 0, 3);
                sprites[30].drawFrameAligned(screenGraphics, 18, 160, baseY + entryIndex * 38 + 6 - 15, 0, 0, 0, 3);
                handleTouchAction(32);
              }
            }
            else
            {
              if ((isPrevPointerInside(84, rowY - 7, 152, 32)) && (menuSelection != entryIndex))
              {
                menuSelection = entryIndex;
                redrawRequested = true;
              }
              if (isPointerInside(84, rowY - 7, 152, 32))
              {
                if (layoutId == 8)
                {
                  sprites[30].drawFrameAligned(screenGraphics, 18, 160, rowY + 7, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 18, 160, rowY + 7, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 19, 160, rowY + 7, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 19, 160, rowY + 7, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 18, 160, rowY + 7, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 18, 160, rowY + 7, 0, 0, 0, 3);
                }
                else
                {
                  sprites[30].drawFrameAligned(screenGraphics, 18, 160, rowY + 12, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 18, 160, rowY + 12, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 19, 160, rowY + 12, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 19, 160, rowY + 12, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 18, 160, rowY + 12, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 18, 160, rowY + 12, 0, 0, 0, 3);
                }
                handleTouchAction(32);
                hoverMovedUp = false;
              }
            }
          }
          else
          {
            // Layout 5 hit boxes use 43 px spacing by entry index, unlike its drawn rows.
            if ((isPrevPointerInside(84, baseY + 43 * entryIndex - 27, 152, 42)) && (menuSelection != entryIndex))
            {
              menuSelection = entryIndex;
              redrawRequested = true;
            }
            if (isPointerInside(84, baseY + 43 * entryIndex - 27, 152, 42))
            {
              sprites[30].drawFrameAligned(screenGraphics, 20, 160, rowY, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 20, 160, rowY, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 21, 160, rowY, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 21, 160, rowY, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 20, 160, rowY, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 20, 160, rowY, 0, 0, 0, 3);
              handleTouchAction(32);
            }
          }
        }
      }
    }
    if ((layoutId == 0) || (layoutId == 3) || (layoutId == 6) || (layoutId == 7)) {
      if ((isPrevPointerInside(84, baseY + 33 * (pageSize - 1) - 7, 152, 32)) && (menuSelection != 4) && (scrollOffset == 0))
      {
        menuSelection = (pageSize - 1);
        redrawRequested = true;
      }
      if (isPointerInside(84, baseY + 33 * (pageSize - 1) - 7, 152, 32))
      {
        sprites[30].drawFrameAligned(screenGraphics, 18, 160, baseY + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
        sprites[30].drawFrameAligned(screenGraphics, 18, 160, baseY + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
        sprites[30].drawFrameAligned(screenGraphics, 19, 160, baseY + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
        sprites[30].drawFrameAligned(screenGraphics, 19, 160, baseY + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
        sprites[30].drawFrameAligned(screenGraphics, 18, 160, baseY + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
        sprites[30].drawFrameAligned(screenGraphics, 18, 160, baseY + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
        handleTouchAction(32);
      }
    }
    // Layouts 1, 2, 4 and 8 pass string 18 to the dialog. The rest pass null.
    drawDialog((layoutId != 1) && (layoutId != 2) && (layoutId != 8) && (layoutId != 4) ? null : getString(0, 18), null);
  }

    private static int tick;

    /**
     * Moves the menu selection with the up and down key masks; does nothing for an empty menu.
     */
    private static void moveCursor(final int maxItems) {
        if (maxItems <= 0)
            return;
        if (isHeld(16388)) { // up
            if (menuSelection != 0)
                startTrack(28, false);
            // Menu 4 does not scroll: up stops at 0, and down stops at 1, or at 2 once
            // saveData[15] is at least 16.
            if (currentMenu == 4) {
                if (--menuSelection < 0)
                    menuSelection = 0;
                return;
            }
            if (--menuSelection < 0) {
                scrollOffset = menuSelection = 0;
            } else
                menuSelection %= maxItems;
            if (menuSelection < scrollOffset)
                scrollOffset--;
            // skip entries that are not available
            if ((currentMenu == 0 || currentMenu == 3) && (!FeatureCheck.isMemoryEnabled() && activeLayouts[currentMenu][menuSelection] == 46
                    || !FeatureCheck.isExtrasEnabled() && activeLayouts[currentMenu][menuSelection] == 107))
                menuSelection = (menuSelection + maxItems - 1) % maxItems;
        } else if (isHeld(33024)) { // down
            if (menuSelection != maxItems - 1)
                startTrack(28, false);
            if (currentMenu == 4) {
                if (++menuSelection > 1) {
                    if (saveData[15] < 16)
                        menuSelection = 1;
                    else
                        menuSelection = 2;
                }
                return;
            }
            if (++menuSelection >= maxItems)
                menuSelection = maxItems - 1;
            // Past the first page the window scrolls by one and never beyond the end; with 7 items
            // and a page of 5 the offset stops at 2.
            if ((menuSelection %= maxItems) >= pageSize && ++scrollOffset + pageSize > maxItems)
                scrollOffset--;
            if (menuSelection == 0)
                scrollOffset = 0;
            if ((currentMenu == 0 || currentMenu == 3) && (!FeatureCheck.isMemoryEnabled() && activeLayouts[currentMenu][menuSelection] == 46
                    || !FeatureCheck.isExtrasEnabled() && activeLayouts[currentMenu][menuSelection] == 107))
                menuSelection = (menuSelection + 1) % maxItems;
        }
    }

    /**
     * Stops every scene and rewinds each script to its start offset; clears scriptsPaused so scripts
     * can run again.
     */
    private static void resetScripts() {
        scriptsPaused = false;
        for (int i = 0; i < sceneTimers.length; i++)
            sceneTimers[i] = -1;
        for (int i = 0; i < sceneIds.length; i++) {
            final byte[][] scene = sceneScripts[i];
            for (int j = 0; j < scene.length; j++) {
                final byte[] script = scene[j];
                scriptOffsets[i][j] = (script[script.length - 2] & 0xff) + ((script[script.length - 1] & 0xff) << 8);
            }
        }
    }

    /**
     * Needs sceneTimers set up; keyPromptState is created on first use with no prompt active.
     */
    public static void startScene(final int scene) {
        // the end of an op-39 dialogue comes back here, so scripts run again after it
        scriptsPaused = false;
        sceneIndex = scene;
        sceneHoldsCamera = !Sprite2.savePending;
        sceneTimers[scene] = 0;
        letterboxTarget = 38;
        playDuringScene = false;
        clearKeys();
        if (keyPromptState == null) {
            keyPromptState = new int[4];
            keyPromptState[1] = -1;
        }
        sceneSkippable = false;
    }

    /**
     * Same start as startScene, but always holds the camera, sets letterboxTarget to 0 and sets
     * playDuringScene.
     */
    public static void startInteractiveScene(final int scene) {
        sceneIndex = scene;
        sceneHoldsCamera = true;
        sceneTimers[scene] = 0;
        letterboxTarget = 0;
        playDuringScene = true;
        if (keyPromptState == null) {
            keyPromptState = new int[4];
            keyPromptState[1] = -1;
        }
        sceneSkippable = false;
    }

    /**
     * Returns -1 when no scene has this offset.
     */
    public static int indexOfScene(final int offset) {
        for (int i = 0; i < sceneIds.length; i++)
            if (sceneIds[i] == offset)
                return i;
        return -1;
    }

    /**
     * scriptsPaused overrides any timers still running.
     */
    private static boolean hasRunningScript() {
        if (scriptsPaused)
            return false;
        if (sceneTimers != null)
            for (int i = 0; i < sceneTimers.length; i++)
                if (sceneTimers[i] >= 0)
                    return true;
        return false;
    }

    private static void runScripts() {
    	if (scriptsPaused) return;
        Sprite2 target = null;
        // Device key 7 (bit 131072) held while blocked marks the confirm as pending, which stops
        // opcode arg 0 below from calling loadDialogue.
        if (isHeld(131072) && sceneSkippable)
            sceneSkipRequested = true;
        for (int sceneNo = 0; sceneNo < sceneIds.length; sceneNo++) {
            if (sceneTimers[sceneNo] < 0)
                continue;
            boolean allDone = true;
            byte[][] scripts = sceneScripts[sceneNo];
            // now is the tick before the increment, so the first pass of a scene sees 0.
            final short now = sceneTimers[sceneNo]++;
            for (int scriptNo = 0; scriptNo < scripts.length; scriptNo++) {
                Sprite2 actor = null;
                byte[] script = scripts[scriptNo];
                // The last two bytes of a script hold its start offset; a script is finished once
                // its offset reaches them.
                if (scriptOffsets[sceneNo][scriptNo] < script.length - 2) {
                    final byte kind = script[0];
                    switch (kind) {
                        case 2: {
                            int spriteId = (script[2] & 0xff) + ((script[3] & 0xff) << 8);
                            actor = findSprite(spriteId);
                            break;
                        }
                        case 3: {
                            short spawnType = (short) ((script[2] & 0xff) + ((script[3] & 0xff) << 8));
                            // The key packs spawn type, scene and script so each script keeps one
                            // actor across ticks; type 5, scene 1, script 2 gives (5 << 16) + (1
                            // << 8) + 2 = 327938.
                            int spawnId = (spawnType << 16) + (sceneNo << 8) + scriptNo;
                            for (int i = 0; i < scriptActorCount; i++)
                                if (scriptActors[i] != null && scriptActors[i].scriptKey == spawnId) {
                                    actor = scriptActors[i];
                                    break;
                                }
                            if (actor == null) {
                                playerUnit.spawn(0, spawnType, 0, 200);
                                actor = Sprite2.lastCreated;
                                Sprite2.lastCreated = null;
                                actor.scriptKey = spawnId;
                                actor.visible = false;
                                // When the table is full the new actor is not recorded, so a later
                                // tick cannot find it by key.
                                if (scriptActorCount < maxScriptActors)
                                    scriptActors[scriptActorCount++] = actor;
                            }
                            break;
                        }
                    }
                    int pos = scriptOffsets[sceneNo][scriptNo];
                    int moveX = 0, moveY = 0;
                    int endTime = -1;
                    // Each block is a little-endian 16-bit start time, a one-byte command count,
                    // then that many commands.
                    final short startTime = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                    pos += 2;
                    int count = script[pos++];
                    for (int commandIndex = 0; commandIndex < count; commandIndex++) {
                        int opcode = script[pos++];
                        if (opcode >= 100) {
                            // commands from 100 on take their length from the table
                            int argPos = pos;
                            int length = opcodeArgLength(opcode);
                            // Opcode 106 runs on every tick so key presses before its start time
                            // can be seen; other commands run only on their start tick.
                            if (now == startTime || opcode == 106) {
                                switch (opcode) {
                                    case 100: {
                                        short spriteRef = (short) ((script[argPos] & 0xff) + ((script[argPos + 1] & 0xff) << 8));
                                        argPos += 2;
                                        short x = (short) ((script[argPos] & 0xff) + ((script[argPos + 1] & 0xff) << 8));
                                        argPos += 2;
                                        short y = (short) ((script[argPos] & 0xff) + ((script[argPos + 1] & 0xff) << 8));

                                        Sprite2 s = findSprite(spriteRef);
                                        s.setPosition(x, y);
                                        break;
                                    }
                                    case 102: {
                                        short trackId = (short) ((script[argPos] & 0xff) + ((script[argPos + 1] & 0xff) << 8));
                                        startTrack(trackId, false);
                                        break;
                                    }
                                    case 103:
                                        stopMusic();
                                        break;
                                    case 105: {
                                        int key = (script[argPos] & 0xff) + ((script[argPos + 1] & 0xff) << 8);
                                        keyPromptState[0] = key;
                                        int highestBit = 0;
                                        // highestBit ends as the index of the highest set bit, so key 0x20
                                        // gives highestBit = 5 and keyPromptAnimations[5] is the animation base.
                                        for (; (key >> highestBit) > 1; highestBit++)
                                            ;
                                        // Single digit-key bits are widened to their combined
                                        // masks from keyToMask, so 0x20 (NUM5) also accepts device
                                        // key 5: 65536 | 32 = 65568.
                                        if (keyPromptState[0] == 0x20)
                                            keyPromptState[0] = 65568;
                                        else if (keyPromptState[0] == 0x04)
                                            keyPromptState[0] = 16388;
                                        else if (keyPromptState[0] == 0x10)
                                            keyPromptState[0] = 4112;
                                        else if (keyPromptState[0] == 0x40)
                                            keyPromptState[0] = 8256;
                                        else if (keyPromptState[0] == 0x100)
                                            keyPromptState[0] = 33024;
                                        keyPromptState[2] = highestBit;
                                        // State 0 means a prompt is waiting for input; -1, the
                                        // lazy default, means no prompt is active.
                                        keyPromptState[1] = 0;
                                        if (keyPromptUnit == null) {
                                            playerUnit.spawn(12, 13, keyPromptAnimations[highestBit], 302);
                                            keyPromptUnit = Sprite2.lastCreated;
                                            keyPromptUnit.visible = false;
                                        }
                                        showPromptButtons = true;
                                        break;
                                    }
                                    case 106: {
                                        int hitScene = (script[argPos] & 0xff) + ((script[argPos + 1] & 0xff) << 8);
                                        argPos += 2;
                                        int missScene = (script[argPos] & 0xff) + ((script[argPos + 1] & 0xff) << 8);

                                        // Before the deadline only the first press counts: a press
                                        // matching the stored key bits sets state 1, and any other
                                        // digit key (mask 1020 = NUM2..NUM9) sets state 2.
                                        if (now < startTime) {
                                            if (isHeld(keyPromptState[0]) && keyPromptState[1] == 0) {
                                                keyPromptState[1] = 1;
                                                keyPromptUnit.setAnimation(keyPromptAnimations[keyPromptState[2]] + 1);
                                            } else if (isHeld(1020) && keyPromptState[1] == 0) {
                                                keyPromptState[1] = 2;
                                                keyPromptUnit.setAnimation(keyPromptAnimations[keyPromptState[2]] + 2);
                                            }
                                        }
                                        // At the deadline state 1 jumps to the hit scene and any
                                        // other state jumps to the miss scene; both ids are scene
                                        // offsets, not indexes.
                                        if (now == startTime) {
                                            if (keyPromptState[1] == 1 && hitScene > 0) {
                                                resetScripts();
                                                startScene(indexOfScene(hitScene));
                                                keyPromptState[0] = 0;
                                                return;
                                            }
                                            if (keyPromptState[1] != 1 && missScene > 0) {
                                                if (keyPromptState[1] == 0) {
                                                    keyPromptUnit.setAnimation(keyPromptAnimations[keyPromptState[2]] + 2);
                                                }
                                                resetScripts();
                                                startScene(indexOfScene(missScene));
                                                keyPromptState[0] = 0;
                                                return;
                                            }
                                            // With neither scene given, an unanswered prompt
                                            // (state still 0) moves to screen 12 and the prompt unit
                                            // is dropped.
                                            if (hitScene <= 0 && missScene <= 0) {
                                                if (keyPromptState[1] == 0) changeScreen(12);
                                                keyPromptUnit = null;
                                                return;
                                            }
                                        }
                                        break;
                                    }
                                    case 107: {
                                        int textId = (script[argPos] & 0xff) + ((script[argPos + 1] & 0xff) << 8);
                                        argPos += 2;
                                        int duration = (script[argPos] & 0xff) + ((script[argPos + 1] & 0xff) << 8);
                                        statusText = getString(1 + stage, textId);
                                        messageTimer = duration;
                                        break;
                                    }
                                }
                            }
                            // A negative table length ends script processing for the whole tick.
                            if (length < 0)
                                return;
                            // The fixed length is skipped whether or not the command ran, so pos
                            // stays aligned with the next opcode.
                            pos += length;
                        } else
                            switch (opcode) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41: {
                                    int x = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                    int y = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                    // A move only sets its target while its start time has not
                                    // passed; after that the block is skipped and no easing
                                    // happens.
                                    if (now <= startTime) {
                                        moveX = (short) x;
                                        moveY = (short) y;
                                        // Opcode 12 centres the view on the point by subtracting
                                        // half of the 320 x 202 view.
                                        if (opcode == 12)
                                            moveX -= 160;
                                        if (opcode == 12)
                                            moveY -= 101;
                                        // Camera moves are clamped so the 320 x 202 view stays
                                        // inside the level.
                                        if (opcode == 11 || opcode == 12) {
                                            if (moveX < 0)
                                                moveX = 0;
                                            else if (moveX > levelWidth - 320)
                                                moveX = levelWidth - 320;
                                            if (moveY < 0)
                                                moveY = 0;
                                            else if (moveY > levelHeight - 202)
                                                moveY = levelHeight - 202;
                                        }
                                        endTime = startTime;
                                    }
                                    // A spawned actor placed at time 0 appears at its first
                                    // position at once, instead of easing from where it was
                                    // created.
                                    if (kind == 3 && now == 0 && startTime == 0) {
                                        actor.x = (short) x;
                                        actor.y = (short) y;
                                    }
                                    break;
                                }
                                case 22:
                                case 32:
                                case 42:
                                    if (startTime <= now) {
                                        int frame = script[pos];
                                        // Animation frame bytes are unsigned, 0..255.
                                        if (frame < 0)
                                            frame += 256;
                                        actor.setAnimation(frame);
                                    }
                                    pos++;
                                    break;
                                case 23:
                                case 43:
                                    if (startTime <= now) {
                                        int bits = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8)
                                                + ((script[pos + 2] & 0xff) << 16) + ((script[pos + 3] & 0xff) << 24);
                                        actor.flags |= bits >> 16;
                                        actor.visible = (actor.flags & 1) != 0;
                                    }
                                    pos += 4;
                                    break;
                                case 24:
                                case 44:
                                    if (startTime <= now) {
                                        int bits = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8)
                                                + ((script[pos + 2] & 0xff) << 16) + ((script[pos + 3] & 0xff) << 24);
                                        actor.flags &= ~(bits >> 16);
                                        actor.visible = (bits >> 16 & 1) == 0 ? actor.visible : false;
                                    }
                                    pos += 4;
                                    break;
                                case 34:
                                case 35:
                                case 36: {
                                    int sid = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                    // Falls through so the one argument after the sprite id is
                                    // still read; a found target is cleared there and the command
                                    // does nothing.
                                    target = findSprite(sid);
                                }
                                case 37:
                                case 38:
                                case 39: {
                                    // Opcodes 34..39 read 1, 2 or 3 arguments: 34 and 37 give 1,
                                    // 35 and 38 give 2, 36 and 39 give 3.
                                    int argCount = ((opcode - 34) % 3) + 1;
                                    int arg1 = -1, arg2 = -1, arg3 = -1;
                                    if (argCount >= 1) {
                                        arg1 = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                    }
                                    if (argCount >= 2) {
                                        arg2 = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                    }
                                    if (argCount >= 3) {
                                        arg3 = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                    }
                                    if (target != null)
                                        target = null;
                                    else if (startTime == now) {
                                        if (argCount == 1) {
                                            switch (arg1) {
                                                case 4:
                                                    sceneSkippable = true;
                                                    break;
                                                case 5:
                                                    sceneSkippable = false;
                                                    break;
                                            }
                                        } else if (argCount == 2) {
                                            switch (arg1) {
                                                case 0:
                                                    letterboxTarget = 120;
                                                    break;
                                                case 1:
                                                    letterboxTarget = 38;
                                                    break;
                                                case 2:
                                                    letterboxTarget = 0;
                                                    break;
                                                case 3:
                                                    changeScreen(15);
                                                    break;
                                                case 4:
                                                    changeScreen(13);
                                                    break;
                                            }
                                        } else if (argCount == 3) {
                                            switch (arg1) {
                                                case 0:
                                                    // Once loadDialogue accepts, scriptsPaused stops all
                                                    // scripts until the dialogue's end calls
                                                    // startScene.
                                                    if (!sceneSkipRequested && loadDialogue(2, 1 + stage, arg2, arg3)) {
                                                        changeScreen(21);
                                                        scriptsPaused = true;
                                                    }
                                                    break;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                    }
                    // A script's offset only advances once its start time is reached; until then
                    // the same command block is reread every tick, which lets moves keep easing
                    // toward their target.
                    if (startTime == now)
                        scriptOffsets[sceneNo][scriptNo] = pos;
                    else if (startTime < now)
                        scriptOffsets[sceneNo][scriptNo] = pos;
                    // A finished spawned-actor script removes its actor.
                    if (scriptOffsets[sceneNo][scriptNo] < script.length - 2)
                        allDone = false;
                    else if (kind == 3)
                        removeSprite(actor);
                    if (endTime >= 0) // interpolate x, y
                    {
                        if (kind == 1) {
                            // The remaining distance is split over the ticks left, so the last
                            // tick (now == endTime) lands exactly; from 0 to 100 with two ticks
                            // left it moves 50, then 50.
                            cameraX += (moveX - cameraX) / (endTime - now + 1);
                            cameraY += (moveY - cameraY) / (endTime - now + 1);
                        } else {
                            actor.x += (moveX - actor.x) / (endTime - now + 1);
                            actor.y += (moveY - actor.y) / (endTime - now + 1);
                            actor.updateBounds();
                        }
                    }
                }
            }
            // A finished scene is marked -2; like -1 it counts as not running, and its spawned
            // actors are forgotten.
            if (allDone) {
                // A pending save is only requested once the scene has finished.
                if (Sprite2.savePending) {
                    Sprite2.saveRequested = true;
                    Sprite2.savePending = false;
                    lastSaveMillis = System.currentTimeMillis();
                }
                sceneHoldsCamera = false;
                sceneTimers[sceneNo] = -2;
                letterboxTarget = 0;
                for (int j = 0; j < scriptActorCount; j++)
                    scriptActors[j] = null;
                scriptActorCount = 0;
                // A pending completion is handled at most once, after the scene ends, and is
                // cleared even when loadDialogue refuses it.
                if (Sprite2.completionPending) {
                    if (loadDialogue(0, 0, 0x84, -1)) {
                        startTrack(23, false);
                        changeScreen(21);
                    }
                    Sprite2.completionPending = false;
                }
            }
        }
    }
    
    private static int opcodeArgLength(int opcode) {
        return opcodeArgLengths[opcode - 100];
    }

    /**
     * Five slots of three bytes each: score / 100, score % 100, and the unlock flag. guildFlags
     * must already exist; slots with a zero flag keep their defaults.
     */
    private static void loadGuildData() {
        guildData = null;
        guildData = readRecordData("AC3_GUILD");
        guildScores = new short[5];
        // With no record, every slot stays locked.
        if (guildData == null)
            guildData = new byte[15];
        for (int i = 0; i < 15; i += 3)
            if (guildData[i + 2] != 0) {
                guildScores[i / 3] = (short) (guildData[i] * 100 + guildData[i + 1]);
                guildFlags[i / 3] = guildData[i + 2];
            }
    }

    private static void saveGuildData() {
        writeRecordData("AC3_GUILD", guildData, 0, guildData.length);
    }

    private static void initGuildData() {
        guildData = new byte[15];
        guildScores = new short[5];
        guildFlags = new byte[5];
        saveGuildData();
    }

    private static void packGuildData() {
        for (int i = 0; i < 5; i++)
            if (guildFlags[i] != 0) {
                // Score 1234 is stored as 12 and 34; the first byte is a signed byte, so scores up
                // to 12799 round-trip.
                guildData[i * 3] = (byte) (guildScores[i] / 100);
                guildData[i * 3 + 1] = (byte) (guildScores[i] % 100);
                guildData[i * 3 + 2] = guildFlags[i];
            } else {
                guildData[i * 3] = 0;
                guildData[i * 3 + 1] = 0;
                guildData[i * 3 + 2] = 0;
            }
    }

    /**
     * Only the first unlock of a slot records a score; later calls leave it unchanged.
     */
    public static void unlockGuildSlot(int slot, int score, int bonusIndex) {
        if (guildFlags[slot] == 0) {
            guildScores[slot] = (short) (score + Callback.scoreOffsets[bonusIndex]);
            guildFlags[slot] = 1;
            packGuildData();
            saveGuildData();
        }
    }
    
    /**
     * The save is one 512-byte record with id 1; the first save adds it as the store's first
     * record.
     */
    private static void persistSave(boolean save) {
        RecordStore rs;
        try {
        	if ((rs = RecordStore.openRecordStore("/Assassin_creed3.sav", true)).getNumRecords() <= 0) {
        		// Loading from an empty store leaves saveData untouched.
        		if (save)
        			rs.addRecord(saveData, 0, 512);
        		else {
        			rs.closeRecordStore();
        			return;
        		}
        	} else if (save)
        		rs.setRecord(1, saveData, 0, 512);
        	else
        		rs.getRecord(1, saveData, 0);
        	rs.closeRecordStore();
			
		} catch (Exception ex) {}
    }

    
    public static boolean isFlagClear(int flag) {
    	if ((saveFlags & flag) == 0)
    		return true;
    	return false;
    }

    /**
     * Only the low 8 bits are kept, so isFlagClear reports higher bits as clear.
     */
    public static void setFlag(int flag) {
        saveFlags |= flag & 0xff;
    }

    // device key codes (negative ones by their absolute value) to key bits
    private static int keyToMask(int keyCode) {
        switch (Math.abs(keyCode)) {
            case 1: return 16384;
            case 2: return 32768;
            case 3: return 4096;
            case 4: return 8192;
            case 5: return 65536;
            case 6: return 262144;
            case 7: return 131072;
            case Canvas.KEY_POUND: return 1024;
            case Canvas.KEY_STAR: return 2048;
            case Canvas.KEY_NUM0: return 1;
            case Canvas.KEY_NUM1: return 2;
            case Canvas.KEY_NUM2: return 4;
            case Canvas.KEY_NUM3: return 8;
            case Canvas.KEY_NUM4: return 16;
            case Canvas.KEY_NUM5: return 32;
            case Canvas.KEY_NUM6: return 64;
            case Canvas.KEY_NUM7: return 128;
            case Canvas.KEY_NUM8: return 256;
            case Canvas.KEY_NUM9: return 512;
            // Unmapped keys give 0, which no mask test matches.
            default: return 0;
        }
    }


    protected final void keyPressed(int pressedKey) {
        // Key presses are ignored while a touch is in progress: pointerPressed sets pointerDown and
        // pointerReleased clears it.
        if (pointerDown) {
            return;
        }
        keyBits |= GameCanvas.keyToMask(pressedKey);
        // On screen 8 while a script runs, and unless playDuringScene, any key other than 131072,
        // 262144 or a bit of keyPromptState[0] wipes all key state.
        if (GameCanvas.hasRunningScript() && keyBits != 131072 && keyBits != 262144 && (keyPromptState[0] & keyBits) == 0 && screenId == 8 && !playDuringScene) {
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
            upKeyDown = true;
        } else {
            upKeyDown = false;
        }
        if ((keysDown & 8256) != 0 || keysDown == 8 || keysDown == 512) {
            rightPressedLast = true;
        }
        // This runs after the enabling test, so if bits from both 8256 and 4112 are down,
        // rightPressedLast ends up false. The == tests need exactly that one mask, not a combination.
        if ((keysDown & 4112) != 0 || keysDown == 2 || keysDown == 128) {
            rightPressedLast = false;
        }
    }

    protected final void keyReleased(int releasedKey) {
        // Any release clears every down key, not just the released one. The released key's mask
        // moves into keysLatched.
        keysDown = 0;
        keysPressed = 0;
        keyBits = 0;
        keysLatched |= GameCanvas.keyToMask(releasedKey);
    }

    public static boolean wasPressed(int mask) {
        if ((keysPressed & mask) != 0) return true;
        return false;
    }

    public static boolean isHeld(int mask) {
        if ((keysHeld & mask) != 0) return true;
        return false;
    }

    public static boolean isReleased(int mask) {
        if ((keysReleased & mask) != 0) return true;
        return false;
    }

    public static boolean isTapped(int mask) {
        // A tap means the same key set was held as last time, for fewer than 8 counts of
        // heldFrames.
        if ((keysHeld & mask) != 0 && keysHeld == lastHeld && heldFrames < 8) return true;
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

    private static void drawScrollingTextScreen() {
        String rightLabel;
        GameCanvas.setMirroredClip(screenGraphics, 0, 0, 320, 240);
        screenGraphics.setColor(0);
        GameCanvas.fillMirroredRect(screenGraphics, 0, 0, 320, 240);
        if (screenId != 24) {
            fontSprite.drawString(screenGraphics, GameCanvas.getString(0, 7), 320 / 2, 19, 17);
        }
        GameCanvas.setMirroredClip(screenGraphics, 0, 0, 320, 240 - 25);
        GameCanvas.setMirroredClip(screenGraphics, 0, 240 / 4, 320, scrollTextHeight - 20);
        if (scrollingText == null) {
            scrollingText = GameCanvas.getString(0, 33);
            if (screenId == 6 || screenId == 25) {
                // insert the application version in place of "$VVV"
                scrollingText = GameCanvas.getString(0, 28);
                int markerPos = scrollingText.indexOf("$VVV");
                scrollingText = scrollingText.substring(0, markerPos) + GloftACRE.instance.getAppProperty("MIDlet-Version") + scrollingText.substring(markerPos + 4);
            } else if (screenId == 24) {
                scrollingText = GameCanvas.getString(0, 68);
            }
        }
        // drawScrollingText returns true after the last line has scrolled away, which restarts the
        // text.
        boolean textFinished = GameCanvas.drawScrollingText(screenGraphics, scrollingText, scrollTextY, 40, scrollTextHeight);
        scrollTextY -= scrollSpeed;
        if (textFinished) {
            scrollTextY = scrollReset;
        }
        TextRenderer.rangeStart = -1;
        TextRenderer.rangeEnd = -1;
        fontSprite.setPalette(0);
        rightLabel = "";
        if (screenId != 24) {
            if (screenId != 25) {
                rightLabel = screenId != 20 ? GameCanvas.getString(0, 18) : "";
            }
        }
        String leftLabel = screenId == 6 ? "" : GameCanvas.getString(0, 17);
        GameCanvas.drawDialog(rightLabel, leftLabel);
        if (screenId == 6 || screenId == 24 || screenId == 25) {
            sprites[30].paintFrame(screenGraphics, 4, 320 / 2, 50, 0, 0, 0);
            sprites[30].paintFrame(screenGraphics, 6, 320 / 2, 240 - 20, 0, 0, 0);
        }
        if (GameCanvas.isHeld(262144)) {
            if (screenId == 20) {
                GameCanvas.changeScreen(9);
                GameCanvas.freeImages();
                scrollingText = null;
                escapeCode = -1;
                return;
            } else if (screenId == 24) {
                // On screen 24 at level 1, the first confirm swaps in string 108 and restarts the
                // scroll. A confirm while it is shown moves on to screen 25.
                if (!scrollingText.equals(GameCanvas.getString(0, 108))) {
                    if (difficultyLevel == 1) {
                        scrollingText = GameCanvas.getString(0, 108);
                        scrollTextY = scrollReset;
                        textDirty = true;
                        return;
                    }
                }
                GameCanvas.freeImages();
                scrollingText = null;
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
                scrollingText = null;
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
            scrollingText = null;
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

    private static boolean drawScrollingText(Graphics graphics, String scrollText, int scrollPosition, int windowTop, int windowHeight) {
        // ringHeight is the height of the line ring in scrollImage. For example, scrollTextHeight 200 gives
        // 200 / 14 + 1 = 15 lines, so ringHeight = 210.
        int ringLines = scrollTextHeight / 14 + 1;
        int ringHeight = ringLines * 14;
        if (textDirty) {
            // break the text into lines no wider than 268 pixels
            String s = scrollText;
            int linesFound = 0;
            int lineWidth = 0;
            int lineChars = 0;
            int textLength = s.length();
            int[] lineBreaks = new int[400];
            for (int pos = 0; pos < lineStarts.length; ++pos) {
                lineStarts[pos] = 0;
            }
            // lineStarts[k] is the index of the character that ends line k - 1. A line starts one
            // character after it, or two when that character is a backslash.
            lineStarts[0] = -1;
            lineTotal = 0;
            for (int pos = 0; pos < textLength; ++pos) {
                // escapeCode takes the digit after the first backslash-digit pair, or 0 if there
                // is none. It is only set while it is -1, so callers reset it to -1 before showing
                // a new text.
                if (escapeCode == -1 && s.charAt(pos) == '\\' && s.charAt(pos + 1) >= '0' && s.charAt(pos + 1) <= '9') {
                    escapeCode = s.charAt(pos + 1) - 48;
                }
                if (s.charAt(pos) == '\n' && lineWidth <= 268) {
                    lineBreaks[linesFound++] = pos;
                    lineStarts[linesFound] = pos;
                    lineChars = 0;
                    lineWidth = 0;
                } else {
                    // Once a line passes 268 pixels, the break moves back to its last space. If
                    // the line has no space, the break goes lineChars characters after the previous
                    // break.
                    if ((s.charAt(pos) == '\n' || s.charAt(pos) == ' ' || pos == textLength - 1) && lineWidth > 268) {
                        // step back to the last space of the current line
                        do {
                            --pos;
                        } while (s.charAt(pos) != ' ' && pos > (linesFound > 0 ? lineBreaks[linesFound - 1] : 0));
                        if (pos == (linesFound > 0 ? lineBreaks[linesFound - 1] : 0)) {
                            pos = (linesFound > 0 ? lineBreaks[linesFound - 1] : 0) + lineChars;
                        }
                        lineBreaks[linesFound++] = pos;
                        lineStarts[linesFound] = pos;
                        lineChars = 0;
                        lineWidth = 0;
                        continue;
                    }
                    lineWidth += fontSprite.charWidth(s.charAt(pos));
                    ++lineChars;
                }
            }
            if (escapeCode == -1) {
                escapeCode = 0;
            }
            lineBreaks[linesFound++] = textLength;
            lineStarts[linesFound] = s.length();
            lineTotal = linesFound;
            textDirty = false;
        }
        int currentLine;
        // currentLine is the line at the current scroll position, one line per 14 pixels scrolled. True is
        // returned once the text plus one screen of blank lines has passed.
        if ((currentLine = (scrollReset - scrollPosition) / 14) >= lineTotal + scrollReset / 14) {
            return true;
        }
        // The line's slot in the ring. For example, currentLine = 16 and ringHeight = 210 give 224 % 210 = 14.
        int ringY = currentLine * 14 % ringHeight;
        textGraphics.setColor(0);
        // Each call clears one 14-pixel band and draws a single line into it, so the image works
        // as a ring of lines.
        textGraphics.fillRect(240 - ringY - 14 - 100 + 28, 0, 14, 320);
        fontSprite.setPalette(7);
        if (lineStarts[currentLine] >= 0 && lineStarts[currentLine] < scrollText.length() && scrollText.charAt(lineStarts[currentLine]) == '\\') {
            int lineStart = lineStarts[currentLine] + (currentLine > 0 ? 2 : 0);
            int lineEnd = lineStarts[currentLine + 1];
            TextRenderer.rangeStart = lineStart;
            TextRenderer.rangeEnd = lineEnd;
        } else {
            int lineStart = lineStarts[currentLine] + (currentLine > 0 ? 1 : 0);
            int lineEnd = lineStarts[currentLine + 1];
            TextRenderer.rangeStart = lineStart;
            TextRenderer.rangeEnd = lineEnd;
        }
        fontSprite.drawString(textGraphics, scrollText, 320 / 2, ringY + 2 + 100 - 28, 17);
        // Ring row r shows at y 69 + ringOffset + r. The offset falls as the text scrolls and keeps the
        // newest line just below the window (y windowTop + windowHeight = 194); ringOffset stays in -210..-43, so the two
        // copies cover the window y 40..194 at every offset.
        int ringOffset = (scrollPosition - scrollReset) % ringHeight - 43;
        graphics.drawImage(scrollImage, 240 - ringOffset - 40 - 28, 0, 24);
        // When the visible window crosses the end of the ring, a second copy fills the rest.
        if (ringOffset + ringHeight < windowHeight) {
            graphics.drawImage(scrollImage, 240 - ringOffset - 40 - 28 - ringHeight, 0, 24);
        }
        return false;
    }

    private static void loadResource(int soundIndex) {
        String path;
        try {
            // Each entry is read from "/15" once. Failures are printed and the entry stays
            // unloaded.
            if (!Dialog.isLoaded(soundIndex)) {
                GameCanvas.openResource("/15");
                path = "/15";
                Dialog.load(path, soundIndex, false);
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
            if (!GameCanvas.musicOn) return false;
            return Dialog.isPlaying(0);
        }
        catch (Exception exception) {
            return false;
        }
    }

    public static void playSound(int soundIndex) {
        GameCanvas.startTrack(soundIndex, false);
    }

    private static void startTrack(int soundIndex, boolean loop) {
        if (soundIndex == -1) {
            return;
        }
        if (!GameCanvas.musicOn && !GameCanvas.effectsOnly) return;
        // Without musicOn only tracks 0..12 can play. soundIndex == -1 means no sound.
        if (!GameCanvas.musicOn && soundIndex > 12) {
            return;
        }
        // a higher-priority or identical track is already playing
        if (GameCanvas.isMusicPlaying() && (trackPriorities[currentTrack] < trackPriorities[soundIndex] || soundIndex == currentTrack)) return;
        if (!flags[soundIndex]) {
            GameCanvas.loadResource(soundIndex);
        }
        try {
            Dialog.play(0, soundIndex, loop ? 0 : 1, soundVolume, trackPriorities[soundIndex]);
            // currentTrack changes only after play succeeds.
            currentTrack = soundIndex;
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    private static void stopMusic() {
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
            String path = "/0";
            if (resourceChunks == null) {
                InputStream previousStream = resourceStream;
                resourceStream = GameCanvas.openStream(path);
                int chunkCount;
                // The "/0" layout is a count byte, then for each chunk a length byte and its
                // bytes, so there are at most 255 chunks of at most 255 bytes each.
                resourceChunks = new byte[chunkCount = GameCanvas.readUnsignedByte()][];
                for (int i = 0; i < chunkCount; ++i) {
                    int chunkLength = GameCanvas.readUnsignedByte();
                    resourceChunks[i] = new byte[chunkLength];
                    GameCanvas.readFully(resourceChunks[i], 0, chunkLength);
                }
                try {
                    resourceStream.close();
                }
                catch (Exception exception) {}
                // The previous stream is restored because the read helpers use resourceStream.
                resourceStream = previousStream;
            }
            Dialog.init(32);
            Dialog.setVolume(soundVolume);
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

    public static boolean loadDialogue(int mode, int block, int firstIndex, int lastIndex) {
        int entryIndex;
        String entryText;
        dialogueFirstLine = 0;
        // An index of -1 means no text: nothing but dialogueFirstLine changes, and false is returned.
        if (firstIndex == -1) {
            return false;
        }
        dialogueMode = mode;
        // Modes 0, 4, 5 and 7 use one label. A leading digit and the character after it are
        // stripped.
        if (mode == 0 || mode == 4 || mode == 5 || mode == 7) {
            entryText = GameCanvas.getString(block, firstIndex);
            if (entryText.charAt(0) >= '0' && entryText.charAt(0) <= '9') {
                entryText = entryText.substring(2, entryText.length());
            }
            dialogueLines[0] = entryText;
        } else {
            // The range firstIndex..lastIndex is inclusive and holds at least one entry. dialogueLines and
            // linePortraits must fit dialogueLineCount entries.
            if (lastIndex < firstIndex) {
                lastIndex = firstIndex;
            }
            dialogueLineCount = lastIndex - firstIndex + 1;
            for (entryIndex = 0; entryIndex < dialogueLineCount; ++entryIndex) {
                // a leading digit gives the entry type
                entryText = GameCanvas.getString(block, firstIndex + entryIndex);
                if (entryText.charAt(0) >= '0' && entryText.charAt(0) <= '9') {
                    linePortraits[entryIndex] = entryText.charAt(0) - 48;
                    dialogueLines[entryIndex] = entryText.substring(2, entryText.length());
                    continue;
                }
                // Entries without a digit prefix get type 4.
                linePortraits[entryIndex] = 4;
                dialogueLines[entryIndex] = entryText.substring(0, entryText.length());
            }
            dialogueLine = 0;
        }
        return true;
    }

    private static void createPortraitSprite() {
        portraitSprite = new Sprite2();
        portraitSprite.sprite = sprites[17];
        portraitSprite.x = 20;
    }

    private static void drawSeparator(int bandX, int bandY, int bandWidth, int bandHeight) {
        screenGraphics.setColor(0);
        GameCanvas.fillMirroredRect(screenGraphics, 0, bandY, 320, bandHeight);
        screenGraphics.setColor(5100522);
        // Two-pixel borders, outer colour then inner, frame the band of height bandHeight at y bandY.
        GameCanvas.drawMirroredLine(screenGraphics, 0, bandY - 2, 320, bandY - 2);
        GameCanvas.drawMirroredLine(screenGraphics, 0, bandY + bandHeight + 1, 320, bandY + bandHeight + 1);
        screenGraphics.setColor(3306690);
        GameCanvas.drawMirroredLine(screenGraphics, 0, bandY - 1, 320, bandY - 1);
        GameCanvas.drawMirroredLine(screenGraphics, 0, bandY + bandHeight, 320, bandY + bandHeight);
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
            redrawRequested = true;
        }
    }

    protected final void pointerPressed(int x, int y) {
        int buttonIndex;
        if (GameCanvas.screenId == 21) {
            onMenuPointer = true;
        } else {
            onMenuPointer = false;
        }
        pointerDown = true;
        // the screen is rotated: swap the axes
        if ((buttonIndex = GameCanvas.getTouchButton(y, logicalScreenHeight - x)) != -1) {
            // A pad or button index k becomes key mask 2 << k, so pad cells 0, 1, 3, 5, 7 and 8
            // give 2, 4, 16, 64, 256 and 512, and index 4 gives 32.
            GameCanvas.handleTouchAction(2 << buttonIndex);
        }
        pendingX = y;
        pendingY = logicalScreenHeight - x;
        KeyState.onPointerPressed(pendingX, pendingY);
    }

    protected final void pointerReleased(int x, int y) {
        pointerDown = false;
        pendingX = y;
        pendingY = logicalScreenHeight - x;
        newPointerX = y;
        newPointerY = logicalScreenHeight - x;
        pointerUpPending = true;
        if (keysDown != 0) {
            // Keys held by touch move into keysLatched when the finger lifts.
            keysLatched = keysDown;
            keysDown = 0;
        }
        KeyState.onPointerReleased(pendingX, pendingY);
    }

    protected final void pointerDragged(int x, int y) {
        int buttonIndex;
        if ((buttonIndex = GameCanvas.getTouchButton(y, logicalScreenHeight - x)) != -1) {
            // Dragging fires a button only when its mask is not already held, so sliding within a
            // button does not repeat it.
            if (!GameCanvas.isHeld(2 << buttonIndex)) {
                GameCanvas.handleTouchAction(2 << buttonIndex);
            }
        }
        pendingX = y;
        pendingY = logicalScreenHeight - x;
        KeyState.onPointerDragged(pendingX, pendingY);
    }

    static boolean isPointerInside(int x, int y, int width, int height) {
        return GameCanvas.isPointInRect(pointerX, pointerY, x, y, width, height);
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
        // above bottomBarY between leftEdge and logicalScreenHeight - rightMargin.
        if (pointerX >= leftEdge && pointerX <= logicalScreenHeight - rightMargin && pointerY > bottomBarY - 21 && pointerY < bottomBarY || pointerY >= 0 && pointerY <= bottomBarY - 21) return true;
        return false;
    }

    private static boolean isPrevPointerInside(int x, int y, int width, int height) {
        return GameCanvas.isPointInRect(prevPointerX, prevPointerY, x, y, width, height);
    }

    private static boolean isPointInRect(int pointX, int pointY, int rectX, int rectY, int rectWidth, int rectHeight) {
        if (pointX == -1 && pointY == -1) {
            return false;
        }
        // Edges are inclusive, so a width of 40 covers 41 pixels. (-1, -1) means no pointer.
        if (pointX >= rectX && pointX <= rectX + rectWidth && pointY >= rectY && pointY <= rectY + rectHeight) {
            return true;
        }
        return false;
    }

    /**
     * The area is a circle of diameter size whose bounding box starts at (boxX, boxY). For example,
     * (210, 185, 60) has centre (240, 215) and radius 30, measured with approxDistance.
     */
    private static boolean isPointNear(int pointX, int pointY, int boxX, int boxY, int size) {
        int radius = size >> 1;
        int centreX = boxX + radius;
        int centreY = boxY + radius;
        int maxDistance = radius;
        int circleY = centreY;
        int circleX = centreX;
        int checkedY = pointY;
        if (pointX == -1 && checkedY == -1) {
            return false;
        }
        if (GameCanvas.approxDistance(Math.abs(pointX - circleX), Math.abs(checkedY - circleY)) <= maxDistance) return true;
        return false;
    }

    private static void handleTouchAction(int touchMask) {
        // A touch replaces the key state instead of adding to it.
        GameCanvas.clearKeys();
        keyBits |= touchMask;
        // Here each corner cell becomes the masks of its two neighbouring edge cells. For example,
        // cell 0 (mask 2) becomes 4 | 16, the masks of cells 1 and 3.
        if (screenId == 8 && layoutTypes[stage] == 3) {
            // this layout combines two direction bits per button
            switch (touchMask) {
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
            upKeyDown = true;
        } else {
            upKeyDown = false;
        }
        if ((keysDown & 8256) != 0 || keysDown == 8 || keysDown == 512) {
            rightPressedLast = true;
        }
        if ((keysDown & 4112) != 0 || keysDown == 2 || keysDown == 128) {
            rightPressedLast = false;
        }
    }

    private static int getTouchButton(int touchX, int touchY) {
        if (screenId != 21 && screenId != 8) {
            return -1;
        }
        // Only y below 240 counts. The rectangle x 279..319, y 39..63 is a dead zone.
        if (touchX != -1 && touchY != -1 && touchY < 240) {
            if (touchX > 278 && touchX < 320 && touchY > 38 && touchY < 64) {
                return -1;
            }
            if (layoutTypes[stage] == 3) {
                if (GameCanvas.isPointNear(touchX, touchY, 210, 150, 60)) {
                    return 4;
                }
                // These two regions are drawn as buttons in layout 3 but never give a touch
                // button.
                if (GameCanvas.isPointNear(touchX, touchY, 180, 70, 79) || GameCanvas.isPointNear(touchX, touchY, 249, 70, 79)) {
                    return -1;
                }
            } else {
                if (GameCanvas.isPointNear(touchX, touchY, 210, 185, 60)) {
                    return 4;
                }
                if (GameCanvas.isPointNear(touchX, touchY, 260, 125, 60)) {
                    // In these actions, or while actions are locked, the button acts as index 1
                    // (mask 4). Otherwise it gives index 2 only when the player is unflipped and
                    // a right-side key was pressed last, and index 0 in every other case.
                    if (playerUnit.action == 37 || playerUnit.action == 38 || playerUnit.action == 31 || playerUnit.action == 71 || playerUnit.action == 72 || Sprite2.actionLocked) {
                        return 1;
                    }
                    if (!playerUnit.flipped) {
                        if (rightPressedLast) return 2;
                    }
                    return 0;
                }
            }
            // Pad circle: centre (63, 183), radius 78. The centre cell 4 gives no button.
            if (GameCanvas.isPointNear(touchX, touchY, -15, 105, 156)) {
                int padCell;
                if ((padCell = GameCanvas.getGridCell(touchX, touchY, 42, 84, 162, 204)) == 4) {
                    return -1;
                }
                return padCell;
            }
            return -1;
        }
        return -1;
    }

    // cell of the 3x3 direction pad under the point
    private static int getGridCell(int pointX, int pointY, int leftSplitX, int rightSplitX, int topSplitY, int bottomSplitY) {
        if (pointX == -1 && pointY == -1) {
            return -1;
        }
        if (pointY < 38) {
            return -1;
        }
        // Rows split at y 162 and 204, columns at x 42 and 84. For example, (60, 180) is row 1,
        // column 1, which is cell 4, the centre.
        int gridRow = pointY < 162 ? 0 : (pointY > 204 ? 2 : 1);
        int gridColumn = pointX < 42 ? 0 : (pointX > 84 ? 2 : 1);
        return gridRow * 3 + gridColumn;
    }

    private static void drawButtons() {
        int padCell = -1;
        if (screenId != 21 && GameCanvas.isPointNear(prevPointerX, prevPointerY, -15, 105, 156)) {
            padCell = GameCanvas.getGridCell(prevPointerX, prevPointerY, 42, 84, 162, 204);
        }
        int frameIndex = 0;
        if (padCell != -1 && padCell != 4) {
            // Pad frame 0 is the idle pad. Cells 0..3 use frames 1..4 and cells 5..8 use frames
            // 5..8, skipping the centre. For example, cell 5 uses frame 5.
            frameIndex = padCell + 1;
            if (padCell > 4) {
                --frameIndex;
            }
        }
        sprites[29].paintFrame(screenGraphics, frameIndex, 15, 135, 0, 0, 0);
        if (layoutTypes[stage] == 3) {
            frameIndex = 13;
            if (GameCanvas.isPrevPointerInside(210, 150, 60, 60)) {
                frameIndex = 14;
            }
            sprites[29].paintFrame(screenGraphics, frameIndex, 210, 150, 0, 0, 0);
            frameIndex = 15;
            if (GameCanvas.isPrevPointerInside(180, 70, 69, 79)) {
                frameIndex = 16;
            }
            if (GameCanvas.isPrevPointerInside(249, 70, 69, 79)) {
                frameIndex = 17;
            }
            sprites[29].paintFrame(screenGraphics, frameIndex, 180, 70, 0, 0, 0);
            return;
        }
        frameIndex = 9;
        // Screen 21 never shows the pressed frame of these buttons.
        if (screenId != 21 && GameCanvas.isPrevPointerInside(210, 185, 60, 60)) {
            frameIndex = 10;
        }
        sprites[29].paintFrame(screenGraphics, frameIndex, 210, 185, 0, 0, 0);
        frameIndex = 11;
        if (screenId != 21 && GameCanvas.isPrevPointerInside(260, 125, 60, 60)) {
            frameIndex = 12;
        }
        sprites[29].paintFrame(screenGraphics, frameIndex, 260, 125, 0, 0, 0);
    }

    public static void updateFocusBounds() {
        if (focusBounds == null) {
            focusBounds = new int[4];
        }
        // The box is [left, top, right, bottom], 60 by 60, with the player's point at its bottom. It
        // extends left of x when the player is flipped.
        int boxLeft = playerUnit.x;
        if (playerUnit.flipped) {
            boxLeft = playerUnit.x - 60;
        }
        focusBounds[0] = boxLeft;
        focusBounds[1] = playerUnit.y - 60;
        focusBounds[2] = boxLeft + 60;
        focusBounds[3] = playerUnit.y;
    }

    public static void setFocus(Sprite2 newUnit, int n, int[] nArray) {
        // The same unit is ignored, and null changes nothing.
        if (GameCanvas.focusedUnit != null && newUnit != null && focusedUnit.id == newUnit.id) {
            return;
        }
        if (newUnit != null) {
            // A new unit is accepted only while focusTimer is positive. clearFocus sets it to 6
            // and each accepted focus sets it to 0, so one clear allows one focus.
            if (focusTimer <= 0) return;
            focusTimer = 0;
            focusedUnit = newUnit;
        }
    }

    public static void clearFocus() {
        focusTimer = 6;
        focusedUnit = null;
    }

    public final void sizeChanged(int width, int height) {
    }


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
        sourceType = 1;
        // A same-path call keeps the open stream, the current block and its table. A null path
        // always reopens.
        if (currentPath == null || path == null || path.compareTo(currentPath) != 0) {
            releaseStream();
            currentPath = path;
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
            // Asked of this class, so that the application's own class loader finds the jar's
            // resources on every host. A missing resource gives null.
            stream = GameCanvas.class.getResourceAsStream(path);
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
        graphics.drawRect(TextRenderer.screenWidth - x - width, y, width, height);
    }

    static final void fillMirroredArc(Graphics graphics, int y, int x, int height, int width, int startAngle, int arcAngle) {
        graphics.fillArc(TextRenderer.screenWidth - x - width, y, width, height, startAngle - 90, arcAngle);
    }

    static final void drawMirroredArc(Graphics graphics, int y, int x, int height, int width, int startAngle, int arcAngle) {
        graphics.drawArc(TextRenderer.screenWidth - x - width, y, width, height, startAngle - 90, arcAngle);
    }

    private static void drawImageMirrored(Graphics graphics, Image image, int x, int y, int anchor, boolean flag) {
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            drawRegionFlipped(image, 0, 0, width, height, 0, x, y, anchor, flag);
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
     * Each vertex takes its mirrored coordinate from firstX, secondX and thirdX, and its unmirrored one from
     * firstY, secondY and thirdY.
     */
    static final void fillMirroredTriangle(Graphics graphics, int firstY, int firstX, int secondY, int secondX, int thirdY, int thirdX) {
        graphics.fillTriangle(TextRenderer.screenWidth - firstX, firstY, TextRenderer.screenWidth - secondX, secondY, TextRenderer.screenWidth - thirdX, thirdY);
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
            int oldX = x;
            x = TextRenderer.screenWidth - y - swap;
            y = oldX;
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
                recordStore.setRecord(1, data, offset, length);
            } else {
                recordStore.addRecord(data, offset, length);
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
    public static void fillGradient(Graphics graphics, int y, int x, int height, int width, int fromColor, int toColor, int direction) {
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

    static void setTextPalette(int palette) {
        fontSprite.setPalette(palette);
    }

    static void drawString(Graphics g, String s, int x, int y, int anchor) {
        fontSprite.drawString(g, s, x, y, anchor);
    }

    // Per-screen set-up after every switch: the scrolling text screens take their text afresh and
    // start it at the bottom of the panel.
    private static void initState() {
        if (screenId == 6 || screenId == 9 || screenId == 20 || screenId == 24 || screenId == 25) {
            scrollingText = null;
            scrollTextY = scrollReset;
        }
    }

    // Screen 17 only shows the world for one frame, then play goes on.
    private static void resumePlay() {
        changeScreen(8);
    }

    // The last dialogue of the game leaves play for the main menu, so the level is freed.
    private static void resetStage() {
        unloadLevel();
    }

    // The pause menu's "effects only" sound setting restarts the pause track.
    private static void playEffects() {
        startTrack(29, false);
    }

    // Touch devices use the layouts with the touch entries, as screens 26 and 32 choose them.
    private static boolean usesTouch() {
        return KeyState.hasPointer();
    }

    // Entering a stage records it as reached in the slot's byte (the 0x10 bit is kept) and
    // saves, so Continue comes back to it.
    private static void commitLevelProgress() {
        if ((saveData[14 + difficultyLevel] & 0xf) < stage) {
            writeByte(saveData, 14 + difficultyLevel, (saveData[14 + difficultyLevel] & 0x10) | stage);
        }
        writeByte(saveData, 8, difficultyLevel);
        persistSave(true);
    }

}
