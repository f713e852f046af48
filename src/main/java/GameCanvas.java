import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Single full-screen canvas whose state is almost entirely static, so every field outlives any one
 * instance and the most recently constructed canvas is the one reachable through instance.
 */
final class GameCanvas extends Canvas implements GameConstants, CanvasConstants, Runnable {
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
    private static long elapsedTime2;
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
    private static Hashtable softKeyMap;
    private static Hashtable keyCodeMap;
    private static Image hudImage = null;
    static Image tileImage = null;
    private static int tickCount = 0;
    private static Sprite cache;
    private static Sprite bottomLayer;
    private static Sprite topLayer;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image overlayImage;
    private static Graphics screenGraphics;
    private static long lastPaintMillis;
    public static int[] cameraBounds = new int[4];
    private static int delay = 1;
    public static int resetFlags = 2;
    public static int anchorIndex = 4;
    private static boolean focusLost = false;
    public static Sprite2 playerSprite;
    public static Sprite2 config;
    private static int[] blockOffsets = new int[500];
    private static int lastTile = -1;
    private static boolean actionPending;
    private static Image cachedImage;
    private static boolean needsRedraw2;
    private static int[] highlightBounds = new int[3];
    private static long pauseTimer = 0;
    private static Sprite extraLayer;
    private static Sprite effectLayer;
    private static boolean hasAssignment = false;
    private static int fadeAlpha = 0;
    private static int scrollLimit = 0;
    private static int scrollPos = 0;
    private static int dragX = -1;
    private static int dragY = 0;
    private static boolean initialised = true;
    private static int progressPercent = 0;
    private static int progressTick = 0;
    private static Sprite iconSprite = null;
    private static Sprite characterSprite = null;
    private static short keyCode = 1;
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
    private static int[] counters =new int[3];
    public static boolean soundEnabled;
    private static boolean backgroundDrawn = false;
    static int blinkTimer = -1;
    private static int messageTimer = 0;
    private static String statusText = null;
    public static int[][] hitBoxes;
    public static int entityCount;
    public static int[] frameTimers = new int[6];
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
    private static final int[] animFrames = new int[] {
        50, 100, 150
    };
    public static boolean musicEnabled;
    public static long elapsedTime;
    public static long elapsedMillis = -1L;
    private static boolean dirtyFlag = false;
    private static int[] slotFlags = new int[] {
        0, 0, 0, 2, 2, 2, 2, 2, 2, 2,
        2, 2, 2
    };
    private static Sprite2[] spriteObjects = new Sprite2[4];
    public static int currentLevel = 0;
    private static int menuCursor = 0;
    public static int cursor2;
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
    private static int[][] layoutCounts = new int[][] {
        {110, 1, 3, 4, 6, 7, 8}, {11, 12, 24, 6, 0, 8}, {10}, {2, 1, 3, 4, 6, 7, 8}, {48, 49, 50},
        {15, 16}, new int[0], new int[0], {24, 99}, {136, 137}, {24, 135}
    };
    private static int menuChoice = -1;
    private static boolean menuActive = false;
    private static boolean hasMenu = false;
    public static boolean hasSavedGame = false;
    public static boolean hasBlood;
    public static int cursorX;
    public static int currentScroll;
    private static Sprite2 hudBar;
    private static Sprite2 hudIcon;
    public static byte keyMask = 60;
    public static byte healthGain = 60;
    private static byte defaultMusic = 60;
    private static byte defaultCounter = 60;
    public static int bonus;
    public static String currentLabel;
    public static int coins2;
    public static boolean dialogShown;
    private static boolean bonusAwarded;
    private static boolean menuVisible;
    private static Sprite2 extraSprite;
    public static int frameCounter2;
    private static int animTimer;
    public static int pendingScore;
    public static int hudX;
    private static Sprite2 dialogSprite;
    private static int panelTop = 280;
    private static byte[] layerIds =  {
        0, 2, 0, 2, 0, 2, 1, 3, 0, 3,
        1, 3, 1, 3
    };
    private static byte[] layerFlags =  {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1,
        0, 0, 0, 0, 0, 0, 0, 0
    };
    private static Image backBufferImage;
    private static Graphics backBufferGraphics;
    private static boolean tilesReady;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static boolean drawingEnabled = true;
    public static Sprite2 displayHost;
    public static Sprite2 lastSprite;
    public static Sprite2 spawnSprite;
    public static Sprite2 messageSprite;
    public static int hudY = 300;
    public static Sprite2[] units = new Sprite2[300];
    public static int activeCount;
    /**
     * hudY is 300 at this point because it is declared above. drawOrder, freeSlots, dataBytes and
     * savedSpriteState are sized from it once at class load and do not follow later changes to
     * hudY.
     */
    public static Sprite2[] drawOrder = new Sprite2[hudY];
    public static int drawCount;
    private static int[] freeSlots = new int[hudY];
    private static int freeCount = 0;
    private static int maxTracks = 10;
    private static Sprite2[] activeSprites = new Sprite2[10];
    private static int spawnQueueSize;
    /**
     * Fourteen bytes per slot: 300 * 14 = 4200 bytes.
     */
    public static byte[] dataBytes = new byte[hudY * 14];
    public static byte[] savedSpriteState = new byte[hudY];
    private static short[] levelData;
    private static byte[] levelData2;
    /**
     * Seven resource paths, valid indices 0 to 6. levelFileNames below holds the same seven paths.
     */
    private static String[] levelFiles =  {
        "/5", "/6", "/7", "/8", "/9", "/10", "/11"
    };
    /**
     * 33 entries, the same length as flags and codeTable, so one index can serve all three.
     */
    private static int[] unlockedScreens = new int[33];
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
    public static int coins;
    private static final String[] levelFileNames =  {
        "/5", "/6", "/7", "/8", "/9", "/10", "/11"
    };
    private static int[] optionValues;
    private static String[][] resourceNames =new String[9][];
    private static byte[][] stringBlocks = new byte[9][];
    private static short[][] stringOffsets = new short[9][];
    /**
     * Created during class loading at 240 by 320. The next line takes its Graphics, so the two
     * declarations must stay in this order.
     */
    private static Image backgroundImage2 = Image.createImage(240, 320);
    private static Graphics backBufferGraphics2 = backgroundImage2.getGraphics();
    private static boolean showCharacter = true;
    private static boolean showUpArrow = false;
    private static boolean inSettings = false;
    private static boolean fullRedraw = false;
    private static int visibleCount = 3;
    private static int scrollOffset = 0;
    private static int pageSize = 4;
    private static boolean firstRun = false;
    private static byte[][][] arrayData;
    private static short[] tileFlags;
    private static short[] sceneTimers;
    private static int[][] scriptOffsets;
    private static boolean gameOver;
    private static boolean confirmPending;
    private static boolean blockedFlag;
    private static boolean backLocked = false;
    public static long lastSaveMillis = 0L;
    private static int[] defaultFlags;
    private static boolean musicPending;
    private static int[] trackTable =  {
        6, 2, 2, 0, 2, 2, 4, 4
    };
    private static int[] trackTimes =  {
        39, 42, 45, 48, 51, 54, 57, 60, 63, 66
    };
    public static Sprite2 bossUnit;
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
    private static boolean fireEnabled = false;
    public static boolean confirmReady = false;
    public static boolean cancelReady = false;
    /**
     * Ascending start positions 0, 6, 8 and 13, which gives group sizes of 6, 2 and 5 for the
     * first three groups.
     */
    private static int[] levelOffsets =  {
        0, 6, 8, 13
    };
    private static int currentPage;
    private static int scrollPos2;
    private static String titleText;
    private static int escapeCode = -1;
    private static int scrollSpeed = 2;
    private static int levelStep;
    private static int levelPos;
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
    private static boolean bonusMode = false;
    private static int fadeDurationMillis;
    public static boolean altMode = false;
    private static int activeSlot;
    private static int pendingLevel = -1;
    private static int soundId = 80;
    public static int sceneIndex;
    private static int saveSlotIndex;
    private static int optionIndex;
    private static final byte[] codeTable =  {
        1, 2, 2, 2, 2, 2, 1, 1, 1, 1,
        1, 2, 2, 5, 3, 4, 4, 5, 4, 3,
        3, 4, 4, 4, 4, 4, 4, 4, 5, 4,
        3, 3, 3
    };
    private static byte[] entryBytes =  {
        1, 1, 1, 2, 1, 2, 10, 9
    };
    private static Sprite2 menuItem;
    private static boolean stateChanged = true;
    private static String[] optionLabels = new String[15];
    private static int[] levelTypes2 = new int[15];
    private static int optionScroll = 0;
    private static boolean pointerDown = false;
    private static int canvasHeight2 = 240;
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
        softKeyMap = new Hashtable();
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
        softKeyMap.put(new Integer(-5), new Integer(5));
        softKeyMap.put(new Integer(-1), new Integer(1));
        softKeyMap.put(new Integer(-2), new Integer(2));
        softKeyMap.put(new Integer(-3), new Integer(3));
        softKeyMap.put(new Integer(-4), new Integer(4));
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
        pendingLevel = activeSlot;
        pauseBriefly();
    }

    public final void showNotify() {
        busy = false;
        // Only screens 8, 17 and 21 are sent to screen 14 on resume. None of them is in the outer
        // exclusion list, so the outer test never blocks them.
        if (screenId != 1 && screenId != 9 && screenId != 15 && screenId != 26 && screenId != 32) {
            if (screenId == 8 || screenId == 17 || screenId == 21) {
                // drop any pointer state left from before the interruption
                cursor2 = 0;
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
                dialogShown = true;
            }
        }

        // These cursor assignments run in order, so a later matching test overrides an earlier
        // one. For example, if menuChoice is 8, the last test sets cursor2 to 1 even when screen
        // 14 had set it to 0.
        if (screenId == 14 || screenId == 12) {
            cursor2 = 0;
        }

        if ((menuChoice == 8 || menuChoice == 12 || menuChoice == 0 || menuChoice == 99) && actionPending) {
            cursor2 = 1;
        }

        if (screenId == 34 || screenId == 11 || menuChoice == 8) {
            cursor2 = 1;
        }

        updatePointerState();
        // Restarted on resume so the time spent hidden is not counted as the gap since the last
        // frame.
        lastFrameTime = System.currentTimeMillis();
        // resume the track that was playing when the canvas was hidden
        if (pendingLevel >= 0 && screenId != 14 && screenId != 32 && screenId != 9 && screenId != 35 && screenId != 7 && screenId != 23 && screenId != 26 && screenId != 1 && screenId != 5 && screenId != 33 && screenId != 34 && !actionPending) {
            startTrack(pendingLevel, false);
        }

        clearKeys();
        // Forces a full redraw, because the screen contents may have been replaced while the
        // canvas was hidden.
        needsRedraw2 = true;
    }

    public static int cameraX;
    public static int cameraY;
    public static int pendingCount;
    public static int frameRate;
    private static int cameraDeltaX;
    private static int cameraDeltaY;
    private static int lineCount;
    private static int pageIndex;
    public static int cameraMinX;
    public static int canvasHeight;
    public static int cameraMinY;
    public static int cameraMaxY;
    private static int cursor;
    private static int pointerUp;
    private static boolean needsRedraw;

    private static short[] itemCounts;

    private static short[] guildScores;
    private static short[] assignedSlots;
    private static short[] ctrlTable;


    public static int resourceType;

}
