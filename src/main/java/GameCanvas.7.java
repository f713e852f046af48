import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements GameConstants, ResourceConstants, Runnable {
    private static Sprite uiSprite;
    private static Sprite bottomLayer;
    private static Sprite topLayer;
    public static Sprite[] sprites;
    private static Graphics screenGraphics;
    public static int gameState;
    private static int lastState;
    private static long lastFrameTime;
    private static long frameStartTime;
    private static boolean paused;
    public static int cameraX;
    public static int cameraY;
    public static int keyState;
    private static int menuIndex;
    private static boolean running;
    public static int[] statValues;
    public static Sprite2 playerSprite;
    public static Sprite2 config;
    private static int[] recordOffsets;
    private static int lastTile;
    private static boolean soundEnabled;
    private static int frameCount;
    private static short menuSelection;
    static int[] layoutTypes;
    public static int stage;
    private static int[] palette;
    private static boolean backgroundDrawn;
    static int blinkTimer;
    private static String statusText;
    public static int[][] hitBoxes;
    public static int entityCount;
    public static int[] frameTimers;
    private static final int[] offsetTableX;
    private static final int[] offsetTableY;
    private static final int[] colorTable;
    private static final int[] delayTable;
    public static boolean musicEnabled;
    public static long elapsedTime;
    public static long elapsedMillis;
    private static int[] keyCodes;
    private static Sprite2[] effectSprites;
    public static int currentLevel;
    private static boolean hasMenu;
    public static boolean hasSavedGame;
    public static int cursorX;
    public static int currentScroll;
    private static Sprite2 hudBar;
    private static Sprite2 hudIcon;
    public static byte keyMask;
    public static byte healthGain;
    private static byte defaultMusic;
    private static byte defaultCounter;
    public static String currentLabel;
    public static boolean dialogShown;
    private static Sprite2 extraSprite;
    public static int frameCounter2;
    private static int animTimer;
    public static int pendingScore;
    public static int hudX;
    private static Sprite2 dialogSprite;
    private static byte[] layerIds;
    private static byte[] layerFlags;
    private static Image backBufferImage;
    private static Graphics backBufferGraphics;
    private static boolean tilesReady;
    private static boolean drawingEnabled;
    public static Sprite2 displayHost;
    public static Sprite2 lastSprite;
    public static Sprite2 spawnSprite;
    public static int hudY;
    public static Sprite2[] units;
    public static int activeCount;
    public static Sprite2[] drawOrder;
    private static int[] freeSlots;
    private static int freeCount;
    public static byte[] dataBytes;
    public static byte[] savedSpriteState;
    private static byte[] levelData2;
    private static String[] levelFiles;
    private static int[] unlockedScreens;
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
    private static final String[] levelFileNames;
    private static int[] itemCounts;
    private static String[][] resourceNames;
    private static boolean loadingDone;
    private static boolean menuVisible;
    private static boolean hudVisible;
    private static byte[][][] arrayData;
    private static short[] sceneOffsets;
    private static short[] sceneTimers;
    private static int[][] scriptOffsets;
    private static boolean levelLoaded;
    private static boolean levelComplete;
    private static boolean scriptsActive;
    private static int[] scriptVars;
    public static Sprite2 bossUnit;
    static byte[] saveData;
    static int loadProgress;
    public static int levelStep;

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
                        int attr2 = topAttr[topIndex >> 2] & 255;
                        // Tile 0 of each group of four uses bits 7-6 and tile 3 uses bits 1-0. For
                        // example, index 5 reads byte 1 shifted right by 4.
                        int b2 = 3 - (topIndex & 3) << 1;
                        int flip = attr2 >> b2 & 3;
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
                        topLayer.drawFrame(backBufferGraphics, tile, xPos, yPos, topFlip, 0, 0);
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
                        int attr2 = bottomAttr[bottomIndex >> 2] & 255;
                        int b2 = 3 - (bottomIndex & 3) << 1;
                        int flip = attr2 >> b2 & 3;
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
                        bottomLayer.drawFrame(backBufferGraphics, tile, xPos, yPos, bottomFlip, 0, 0);
                    }
                }
            }
        }
    }

    private static void drawOffscreen(int baseY, int baseX, int width, int height, int x, int y) {
        if (drawingEnabled) {
            setClipRect(x, y, width, height);
            // The x position reduces to baseX - y; the y position is x - baseY.
            screenGraphics.drawImage(backBufferImage, 240 - (y - baseX) - 240, x - baseY, 0);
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
        // The capacity is hudY; a sprite added to a full list is dropped without notice.
        if (activeCount >= hudY) {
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
     * displayHost is checked first because it is never placed in units.
     */
    public static Sprite2 findSprite(int target) {
        if (displayHost != null && displayHost.id == target) {
            return displayHost;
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
     * Rebuilds all entities from levelData2. If restore is false, each saved 14-byte record is
     * rewritten from the level data. If restore is true, the saved records override status,
     * position, health and flags.
     */
    private static void loadSprites(boolean restore) {
        short[] arr = new short[20];
        int pos = 0;
        int id = 0;

        Sprite2.resetAll();

        entityCount = 0;
        hitBoxes = new int[10][];

        // A fresh load clears the state of every save slot up to hudY.
        if (!restore) {
            for (int i = 0; i < hudY; ++i) {
                savedSpriteState[i] = 0;
            }
        }

        Sprite2 spri;

        while (pos < levelData2.length) {
            // Each record is a count byte followed by that many 16-bit little-endian values. The
            // high byte is not masked, so the values are signed. At most 20 values fit in arr.
            byte b = levelData2[pos++];
            for (int i = 0; i < b; ++i) {
                arr[i] = (short) ((levelData2[pos++] & 255) + (levelData2[pos++] << 8));
            }
            spri = new Sprite2(arr);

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

                    int p = id - 1;
                    spri.status = dataBytes[p * 14] & 255;
                    spri.subStatus = dataBytes[p * 14 + 1] & 255;
                    spri.x = readShort(dataBytes, p * 14 + 2);
                    spri.y = readShort(dataBytes, p * 14 + 4);
                    spri.health = readInt(dataBytes, p * 14 + 6);
                    spri.flags = readInt(dataBytes, p * 14 + 10);
                }
            }
            spri.initFromData(arr);

            if (spri.type == 0) {
                // Only the first type-0 entity becomes displayHost. It is kept out of units.
                if (displayHost == null) {
                    displayHost = spri;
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
        displayHost = null;
        spawnSprite = null;
        config = null;
        currentLabel = null;

        flushTiles();
    }

    /**
     * Runs one loading step per call, with p counting upward. Only p above 47 returns true, and
     * steps 44 to 46 do nothing. Later steps read data and streams left by earlier ones, so the
     * order must hold.
     */
    private static boolean loadStep(int p) {
        try {
            if (p == 1) {
                loadStrings(1 + stage);
                return false;
            }
            if (p == 2) {
                if (backBufferImage == null) {
                    backBufferImage = Image.createImage(240, 340);
                }
                if (backBufferGraphics == null) {
                    backBufferGraphics = backBufferImage.getGraphics();
                }
                tilesReady = true;
                return false;
            }
            if (p == 3) {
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
                coins = mapWidth;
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
                lastTile = -1;
                return false;
            }
            if (p < 8) {
                int sub = p - 4;
                int n = sub;
                int n2 = sub;
                if (sub == 0) {
                    // The stream opened here stays open into step 5, which releases it.
                    openResource("/" + 13);
                    bottomLayer = loadSprite(layerIds[stage << 1]);
                } else if (n2 == 1) {
                    if (layoutTypes[stage] != 5) {
                        topLayer = loadSprite(layerIds[(stage << 1) + 1]);
                    }
                    byte value;
                    if ((value = layerFlags[stage << 1]) > 0) {
                        topLayer.setPalette(value);
                    }
                    GameCanvas.tilesReady = true;
                    releaseStream();
                } else if (n2 == 2) {
                    bottomLayer.buildImages(1);
                    if (layoutTypes[stage] != 5) {
                        topLayer.buildImages(1);
                    }
                } else if (n2 == 3) {
                    Sprite.allocateCache(1, 50);
                }
                System.gc();
                return false;
            }
            if (p == 8) {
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
                levelStep = -1;
                openResource(levelFiles[stage]);
                byte[] levelData = readRecord(0);
                byte[] scripts = readRecord(6);
                releaseStream();

                levelData2 = levelData;
                byte[] data = scripts;

                int pos = 0;
                pos++;

                // The scene count is one signed byte, so it must stay within 0..127.
                short sceneCount = (short) data[0];
                arrayData = new byte[sceneCount][][];
                GameCanvas.sceneOffsets = new short[sceneCount];
                scriptOffsets = new int[sceneCount][];

                for (int sid = 0; sid < sceneCount; ++sid) {
                    // Scene header: a 2-byte little-endian offset, a 1-byte script count, then 2
                    // skipped bytes.
                    sceneOffsets[sid] = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                    pos += 2;

                    byte argB = data[pos++];
                    pos += 2;

                    arrayData[sid] = new byte[argB][];
                    scriptOffsets[sid] = new int[argB];

                    for (int n3 = 0; n3 < argB; ++n3) {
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
                        short bodySize = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                        pos += 2;

                        int n5 = pos;

                        // Each command is a 2-byte field, a 1-byte op count, then the ops. This
                        // loop only measures the script so it can be copied whole.
                        for (int n6 = 0; n6 < bodySize; ++n6) {
                            // skip the 16-bit field at the start of each command
                            pos += 2;

                            byte n8 = data[pos++];

                            for (int n9 = 0; n9 < n8; ++n9) {
                                byte n10;
                                // Op bytes are signed, so only 100..127 reach trackTime, whose
                                // return value is the number of argument bytes to skip.
                                if ((n10 = data[pos++]) >= 100) {
                                    pos += trackTime(n10);
                                } else {
                                    switch (n10) {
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
                                            pos += ((n10 - 34) % 3 + 1 << 1) + 2;
                                            break;
                                        }
                                        case 37:
                                        case 38:
                                        case 39: {
                                            // Ops 37, 38 and 39 take 2, 4 and 6 bytes with nothing
                                            // extra. For example, 37 gives ((3 % 3) + 1) << 1 = 2.
                                            pos += ((n10 - 34) % 3 + 1 << 1);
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
                        arrayData[sid][n3] = new byte[length + 2];
                        scriptOffsets[sid][n3] = n5 - start;

                        System.arraycopy(data, start, arrayData[sid][n3], 0, length);

                        // The body offset goes little-endian into the two spare bytes after the
                        // copy. For example, a type-2 script has its type byte, a skipped byte, 2
                        // extra bytes and the 2-byte count, so its offset is 6.
                        arrayData[sid][n3][length] = (byte) scriptOffsets[sid][n3];
                        arrayData[sid][n3][length + 1] = (byte) (scriptOffsets[sid][n3] >> 8);
                    }
                }

                sceneTimers = new short[sceneCount];

                resetScripts();
                return false;
            }
            if (p == 9) {
                // The stream opened here is read by steps 10 to 42 and released in step 43.
                openResource("/" + 3);

                for (int i = 0; i < 33; ++i) {
                    unlockedScreens[i] = 0;
                }
                final short[] tmp = new short[20];
                final byte[] levelData = GameCanvas.levelData2;
                int n11 = 0;
                // Walks the same count-prefixed records as loadSprites and marks each sprite set
                // whose type appears in the level, so steps 10 to 42 load only those. Step 8 must
                // already have filled levelData2.
                while (n11 < levelData.length) {
                    byte arg22;
                    for (int n13 = arg22 = levelData[n11++], n14 = 0; n14 < n13; ++n14) {
                        tmp[n14] = (short) ((levelData[n11++] & 255) + (levelData[n11++] << 8));
                    }
                    final int n15 = tmp[0];
                    if (n15 < Sprite2.typeToSpriteIndex.length) {
                        if (Sprite2.typeToSpriteIndex[n15] == -1) {
                            continue;
                        }
                        unlockedScreens[Sprite2.typeToSpriteIndex[n15]] = 1;
                    }
                }
                // Set 16 is never loaded here, even if an entity uses it.
                unlockedScreens[16] = 0;
                if (sprites[29] == null) {
                    sprites[29] = loadSprite(29);
                    sprites[29].buildFrames(0, 0, -1, -1);
                    Sprite sprite;
                    (sprite = sprites[29]).setPrerendered(true);
                }
                return false;
            }
            if (p < 43) {
                // Steps 10..42 map to sprite sets 0..32. For example, step 18 handles set 8, which
                // builds into cache 4.
                int n16 = p - 10;
                if (unlockedScreens[n16] == 1) {
                    sprites[n16] = loadSprite(n16);
                    if (n16 != 0 && n16 != 8 && n16 != 23) {
                        sprites[n16].buildImages(0);
                        return false;
                    }
                    if (n16 == 0) {
                        Sprite.allocateCache(3, 120);
                        sprites[n16].buildImages(3);
                        return false;
                    }
                    if (n16 == 8) {
                        Sprite.allocateCache(4, 120);
                        sprites[n16].buildImages(4);
                        return false;
                    }
                    if (n16 == 23) {
                        if (stage < 6) {
                            sprites[n16].buildImages(0);
                            return false;
                        }
                        sprites[n16].buildFrames(0, 0, -1, -1);
                        Sprite sprite;
                        (sprite = sprites[n16]).setPrerendered(true);
                    }
                }
                return false;
            }
            if (p == 43) {
                if (stage == 2 || stage == 3 || stage == 5) {
                    sprites[11] = loadSprite(11);
                }
                sprites[14] = loadSprite(14);
                sprites[14].buildImages(0);
                Sprite.allocateCache(0, 80);
                releaseStream();
                return false;
            }
            if (p != 44 && p != 45 && p != 46) {
                if (p == 47) {
                    loadSprites(false);

                    if (sprites[8] != null) {
                        for (int l = 0; l < sprites[8].getAnimFrameCount(88); ++l) {
                            sprites[8].drawAnimFrame(backBufferGraphics, 88, l, 160, 120, 0, 0, 0);
                        }
                    }

                    if (sprites[0] != null) {
                        sprites[0].setPalette(0);

                        for (int l = 0; l < sprites[0].getAnimFrameCount(88); ++l) {
                            sprites[0].drawAnimFrame(backBufferGraphics, 245, l, 160, 120, 0, 0, 0);
                        }
                    }
                    // Drawing stays off while entities spawn and the map is first drawn, so
                    // drawOffscreen does nothing until the back buffer is filled.
                    drawingEnabled = false;
                    // Clears the checkpoint flag that startLevel reads, so a fresh level has no
                    // saved position.
                    writeShort(saveData, 17, (short)0);
                    keyMask = defaultMusic;
                    healthGain = defaultCounter;
                    frameCounter2 = animTimer;

                    Sprite2.statusValues[1] = keyMask;
                    resetCamera();
                    initHud();

                    currentScroll = 120;
                    cursorX = 0;
                    loadStage(stage);

                    // Stage 6 always starts with 3 lives.
                    if (stage == 6){
                        Sprite2.lifeCount = 3;
                    }else {
                        Sprite2.lifeCount = Sprite2.levelLifeCounts[currentLevel];
                    }
                    drawScrollingMap(cameraX, cameraY);
                    drawingEnabled = true;
                    return false;
                }
                if (p > 47) {
                    return true;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            new StringBuffer().append("ERROR while creating level : ").append(e).append(" during step : ").append(p);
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

        levelData2 = null;
        backBufferGraphics = null;
        backBufferImage = null;

        Sprite2.resetAll();

        arrayData = null;
        GameCanvas.sceneOffsets = null;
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
            hudBar.graphic = null;
            hudBar = null;
        }
        if (hudIcon != null) {
            hudIcon.graphic = null;
            hudIcon = null;
        }

        for (i = 0; i < 33; ++i) {
            // Sprite sets 16, 17, 26 and 30 are kept between levels.
            if (sprites[i] != null && i != 17 && i != 16 && i != 26 && i != 30) {
                sprites[i] = null;
            }
        }
        for (i = 0; i < hudY; ++i) {
            if (drawOrder[i] != null) {
                drawOrder[i].graphic = null;
                drawOrder[i] = null;
            }
        }
        // resourceNames[0] is kept.
        for (i = 1; i < 9; ++i) {
            resourceNames[i] = null;
        }

        if (playerSprite != null) {
            playerSprite.graphic = null;
        }
        playerSprite = null;
        extraSprite = null;

        entityCount = 0;
        hitBoxes = null;

        Sprite.freeCache(0);
        Sprite.freeCache(1);
        Sprite.freeCache(3);
        Sprite.freeCache(4);

        blinkTimer = -1;
        statusText = null;
        bossUnit = null;

        System.gc();
    }

    /**
     * Sets up the current stage. If restore is true, save-slot states are kept, and a non-zero
     * flag at offset 17 puts displayHost back at its saved position.
     */
    private static void startLevel(boolean restore) {
        Sprite2.inputLocked = false;
        if (musicEnabled) {
            musicEnabled = false;
            elapsedMillis = -1;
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

        pauseBriefly();

        resetLevel();

        loadSprites(restore);

        if (restore) {
            incrementStat(1);
            short flag;
            // The bytes after the flag hold the host position, facing, checkpoint, three counters
            // and three timers. The timer at 38 is stored in seconds.
            if ((flag = readShort(saveData, 17)) != 0) {
                displayHost.x = readShort(saveData, 18);
                displayHost.y = readShort(saveData, 20);
                displayHost.flipped = readShort(saveData, 22) == 1;
                Sprite2.checkpointX = readShort(saveData, 24);
                Sprite2.checkpointY = readShort(saveData, 26);
                frameTimers[0] = readShort(saveData, 34);
                frameTimers[3] = readShort(saveData, 36);
                frameTimers[2] = readShort(saveData, 38) * 1000;
                keyMask = (byte) readShort(saveData, 28);
                healthGain = (byte) readShort(saveData, 30);
                frameCounter2 = (byte) readShort(saveData, 32);
            } else {
                // frameTimers[1] is preserved across resetStats.
                int timer = frameTimers[1];
                resetStats();
                frameTimers[1] = timer;
                loadStage(stage);
                keyMask = defaultMusic;
                healthGain = defaultCounter;
                frameCounter2 = animTimer;
                dialogSprite = null;
            }
        } else {
            // A fresh start of stage 6 unloads everything and switches to screen 9 with stage 5.
            // The rest of the setup is skipped.
            if (stage == 6) {
                unloadLevel();
                pauseBriefly();
                stage = 5;
                changeScreen(9);
                return;
            }
            resetStats();
            loadStage(stage);
            writeShort(saveData, 17, (short) 0);
            keyMask = defaultMusic;
            healthGain = defaultCounter;
            frameCounter2 = animTimer;
            dialogSprite = null;
        }

        Sprite2.statusValues[1] = keyMask;

        resetScripts();
        resetCamera();
        initHud();

        Sprite2.lifeCount = Sprite2.levelLifeCounts[currentLevel];

        lastState = -1;
        changeScreen(8);
        dialogShown = true;
        refreshCurrentEntry();

        // Elapsed time carries over only on restore when lastSprite is null or has status 6.
        // Otherwise it resets to -1.
        if (restore && (lastSprite == null || lastSprite.status == 6)) {
            GameCanvas.elapsedMillis = elapsedTime;
        } else {
            musicEnabled = false;
            GameCanvas.elapsedMillis = -1L;
        }

        Sprite2.targetIndex = -1;

        if (!restore) {
            pendingScore = (hudX = 0);
        } else {
            pendingScore = hudX;
        }

        cursorX = 0;
        bossUnit = null;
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
     * Returns the bottom map's collision value at column row, line col. Outside the map, including
     * col < 0, the result is 20. For example, with mapWidth 50, row 3 and col 2 give index 103.
     */
    public static int tileAt(int row, int col) {
        if (row >= 0 && row < mapWidth && col < mapHeight) {
            if (col < 0) {
                return 20;
            }
            return collision[row + col * mapWidth];
        }
        return 20;
    }
}
