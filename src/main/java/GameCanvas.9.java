import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Constants, Callback, Runnable {
    private static Sprite cache;
    private static Image overlayImage;
    public static int screenId;
    private static int lastState;
    private static long lastFrameTime, elapsedTime2;
    public static int cameraX, cameraY;
    public static int frameRate;
    private static int tick, cameraDeltaX;
    public static int cameraDeltaY;
    private static int cameraMaxY;
    private static boolean needsRedraw;
    private static boolean actionPending;
    private static short[] itemCounts;
    private static short[] guildScores;
    public static int stage;
    public static boolean optionFlag;
    private static int messageTimer;
    private static String statusText;
    private final static int[] scoreFactors;
    private final static int[] mediumBonuses;
    private final static int[] animFrames;
    private static int menuCursor;
    public static int cursor2;
    private static int[][] activeLayouts;
    public static int cursorX;
    public static byte keyMask;
    public static String currentLabel;
    public static Sprite2 displayHost;
    private static int maxTracks;
    private static Sprite2[] activeSprites;
    private static int spawnQueueSize;
    private static int levelWidth, levelHeight;
    private static int scrollOffset;
    private static int pageSize;
    private static byte[][][] arrayData;
    private static short[] sceneOffsets;
    private static short[] sceneTimers;
    private static int[][] scriptOffsets;
    private static boolean gameOver;
    private static boolean confirmPending;
    private static boolean blockedFlag;
    private static boolean backLocked;
    public static long lastSaveMillis;
    private static int[] defaultFlags;
    private static boolean musicPending;
    private static int[] trackTable;
    private static int[] trackTimes;
    public static Sprite2 bossUnit;
    static byte[] saveData;
    private static byte[] guildData;
    public static byte[] guildFlags;
    private static int saveFlags;
    private static boolean interruptFlag;
    private final static boolean[] flags;
    public static int sceneIndex;

    /**
     * Moves the menu selection with the up and down key masks; does nothing for an empty menu.
     */
    private static void moveCursor(final int maxItems) {
        if (maxItems <= 0)
            return;
        if (isHeld(16388)) { // up
            if (cursor2 != 0)
                startTrack(28, false);
            // Menu 4 does not scroll: up stops at 0, and down stops at 1, or at 2 once
            // saveData[15] is at least 16.
            if (menuCursor == 4) {
                if (--cursor2 < 0)
                    cursor2 = 0;
                return;
            }
            if (--cursor2 < 0) {
                scrollOffset = cursor2 = 0;
            } else
                cursor2 %= maxItems;
            if (cursor2 < scrollOffset)
                scrollOffset--;
            // skip entries that are not available
            if ((menuCursor == 0 || menuCursor == 3) && (!FeatureCheck.isMemoryEnabled() && activeLayouts[menuCursor][cursor2] == 46
                    || !FeatureCheck.isExtrasEnabled() && activeLayouts[menuCursor][cursor2] == 107))
                cursor2 = (cursor2 + maxItems - 1) % maxItems;
        } else if (isHeld(33024)) { // down
            if (cursor2 != maxItems - 1)
                startTrack(28, false);
            if (menuCursor == 4) {
                if (++cursor2 > 1) {
                    if (saveData[15] < 16)
                        cursor2 = 1;
                    else
                        cursor2 = 2;
                }
                return;
            }
            if (++cursor2 >= maxItems)
                cursor2 = maxItems - 1;
            // Past the first page the window scrolls by one and never beyond the end; with 7 items
            // and a page of 5 the offset stops at 2.
            if ((cursor2 %= maxItems) >= pageSize && ++scrollOffset + pageSize > maxItems)
                scrollOffset--;
            if (cursor2 == 0)
                scrollOffset = 0;
            if ((menuCursor == 0 || menuCursor == 3) && (!FeatureCheck.isMemoryEnabled() && activeLayouts[menuCursor][cursor2] == 46
                    || !FeatureCheck.isExtrasEnabled() && activeLayouts[menuCursor][cursor2] == 107))
                cursor2 = (cursor2 + 1) % maxItems;
        }
    }

    /**
     * Stops every scene and rewinds each script to its start offset; clears gameOver so scripts
     * can run again.
     */
    private static void resetScripts() {
        gameOver = false;
        for (int i = 0; i < sceneTimers.length; i++)
            sceneTimers[i] = -1;
        for (int i = 0; i < sceneOffsets.length; i++) {
            final byte[][] scene = arrayData[i];
            for (int j = 0; j < scene.length; j++) {
                final byte[] script = scene[j];
                scriptOffsets[i][j] = (script[script.length - 2] & 0xff) + ((script[script.length - 1] << 8) & 0xff);
            }
        }
    }

    /**
     * Needs sceneTimers set up; defaultFlags is created on first use with no prompt active.
     */
    public static void startScene(final int scene) {
        sceneIndex = scene;
        needsRedraw = !Sprite2.savePending;
        sceneTimers[scene] = 0;
        cursorX = 38;
        backLocked = false;
        clearKeys();
        if (defaultFlags == null) {
            defaultFlags = new int[4];
            defaultFlags[1] = -1;
        }
        blockedFlag = false;
    }

    /**
     * Same start as startScene, but always redraws, sets cursorX to 0 and locks back.
     */
    public static void startMusic(final int track) {
        sceneIndex = track;
        needsRedraw = true;
        sceneTimers[track] = 0;
        cursorX = 0;
        backLocked = true;
        if (defaultFlags == null) {
            defaultFlags = new int[4];
            defaultFlags[1] = -1;
        }
        blockedFlag = false;
    }

    /**
     * Returns -1 when no scene has this offset.
     */
    public static int indexOfScene(final int offset) {
        for (int i = 0; i < sceneOffsets.length; i++)
            if (sceneOffsets[i] == offset)
                return i;
        return -1;
    }

    /**
     * gameOver overrides any timers still running.
     */
    private static boolean hasRunningScript() {
        if (gameOver)
            return false;
        if (sceneTimers != null)
            for (int i = 0; i < sceneTimers.length; i++)
                if (sceneTimers[i] >= 0)
                    return true;
        return false;
    }

    private static void runScripts() {
    	if (gameOver) return;
        Sprite2 target = null;
        // Device key 7 (bit 131072) held while blocked marks the confirm as pending, which stops
        // opcode arg 0 below from calling setOptions.
        if (isHeld(131072) && blockedFlag)
            confirmPending = true;
        for (int sceneNo = 0; sceneNo < sceneOffsets.length; sceneNo++) {
            if (sceneTimers[sceneNo] < 0)
                continue;
            boolean allDone = true;
            byte[][] scripts = arrayData[sceneNo];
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
                            for (int i = 0; i < spawnQueueSize; i++)
                                if (activeSprites[i] != null && activeSprites[i].scriptKey == spawnId) {
                                    actor = activeSprites[i];
                                    break;
                                }
                            if (actor == null) {
                                displayHost.spawn(0, spawnType, 0, 200);
                                actor = Sprite2.lastCreated;
                                Sprite2.lastCreated = null;
                                actor.scriptKey = spawnId;
                                actor.visible = false;
                                // When the table is full the new actor is not recorded, so a later
                                // tick cannot find it by key.
                                if (spawnQueueSize < maxTracks)
                                    activeSprites[spawnQueueSize++] = actor;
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
                    for (int n = 0; n < count; n++) {
                        int opcode = script[pos++];
                        if (opcode >= 100) {
                            // commands from 100 on take their length from the table
                            int p = pos;
                            int length = trackTime(opcode);
                            // Opcode 106 runs on every tick so key presses before its start time
                            // can be seen; other commands run only on their start tick.
                            if (now == startTime || opcode == 106) {
                                switch (opcode) {
                                    case 100: {
                                        short spriteRef = (short) ((script[p] & 0xff) + ((script[p + 1] & 0xff) << 8));
                                        p += 2;
                                        short x = (short) ((script[p] & 0xff) + ((script[p + 1] & 0xff) << 8));
                                        p += 2;
                                        short y = (short) ((script[p] & 0xff) + ((script[p + 1] & 0xff) << 8));

                                        Sprite2 s = findSprite(spriteRef);
                                        s.setPosition(x, y);
                                        break;
                                    }
                                    case 102: {
                                        short trackId = (short) ((script[p] & 0xff) + ((script[p + 1] & 0xff) << 8));
                                        startTrack(trackId, false);
                                        break;
                                    }
                                    case 103:
                                        pauseBriefly();
                                        break;
                                    case 105: {
                                        int key = (script[p] & 0xff) + ((script[p + 1] & 0xff) << 8);
                                        defaultFlags[0] = key;
                                        int q = 0;
                                        // q ends as the index of the highest set bit, so key 0x20
                                        // gives q = 5 and trackTimes[5] is the animation base.
                                        for (; (key >> q) > 1; q++)
                                            ;
                                        // Single digit-key bits are widened to their combined
                                        // masks from keyToMask, so 0x20 (NUM5) also accepts device
                                        // key 5: 65536 | 32 = 65568.
                                        if (defaultFlags[0] == 0x20)
                                            defaultFlags[0] = 65568;
                                        else if (defaultFlags[0] == 0x04)
                                            defaultFlags[0] = 16388;
                                        else if (defaultFlags[0] == 0x10)
                                            defaultFlags[0] = 4112;
                                        else if (defaultFlags[0] == 0x40)
                                            defaultFlags[0] = 8256;
                                        else if (defaultFlags[0] == 0x100)
                                            defaultFlags[0] = 33024;
                                        defaultFlags[2] = q;
                                        // State 0 means a prompt is waiting for input; -1, the
                                        // lazy default, means no prompt is active.
                                        defaultFlags[1] = 0;
                                        if (bossUnit == null) {
                                            displayHost.spawn(12, 13, trackTimes[q], 302);
                                            bossUnit = Sprite2.lastCreated;
                                            bossUnit.visible = false;
                                        }
                                        musicPending = true;
                                        break;
                                    }
                                    case 106: {
                                        int hitScene = (script[p] & 0xff) + ((script[p + 1] & 0xff) << 8);
                                        p += 2;
                                        int missScene = (script[p] & 0xff) + ((script[p + 1] & 0xff) << 8);

                                        // Before the deadline only the first press counts: a press
                                        // matching the stored key bits sets state 1, and any other
                                        // digit key (mask 1020 = NUM2..NUM9) sets state 2.
                                        if (now < startTime) {
                                            if (isHeld(defaultFlags[0]) && defaultFlags[1] == 0) {
                                                defaultFlags[1] = 1;
                                                bossUnit.setAnimation(trackTimes[defaultFlags[2]] + 1);
                                            } else if (isHeld(1020) && defaultFlags[1] == 0) {
                                                defaultFlags[1] = 2;
                                                bossUnit.setAnimation(trackTimes[defaultFlags[2]] + 2);
                                            }
                                        }
                                        // At the deadline state 1 jumps to the hit scene and any
                                        // other state jumps to the miss scene; both ids are scene
                                        // offsets, not indexes.
                                        if (now == startTime) {
                                            if (defaultFlags[1] == 1 && hitScene > 0) {
                                                resetScripts();
                                                startScene(indexOfScene(hitScene));
                                                defaultFlags[0] = 0;
                                                return;
                                            }
                                            if (defaultFlags[1] != 1 && missScene > 0) {
                                                if (defaultFlags[1] == 0) {
                                                    bossUnit.setAnimation(trackTimes[defaultFlags[2]] + 2);
                                                }
                                                resetScripts();
                                                startScene(indexOfScene(missScene));
                                                defaultFlags[0] = 0;
                                                return;
                                            }
                                            // With neither scene given, an unanswered prompt
                                            // (state still 0) moves to screen 12 and the boss unit
                                            // is dropped.
                                            if (hitScene <= 0 && missScene <= 0) {
                                                if (defaultFlags[1] == 0) changeScreen(12);
                                                bossUnit = null;
                                                return;
                                            }
                                        }
                                        break;
                                    }
                                    case 107: {
                                        int textId = (script[p] & 0xff) + ((script[p + 1] & 0xff) << 8);
                                        p += 2;
                                        int duration = (script[p] & 0xff) + ((script[p + 1] & 0xff) << 8);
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
                                                + (script[pos + 2] & 0xff) << 16 + ((script[pos + 3] & 0xff) << 24);
                                        actor.flags |= bits >> 16;
                                        actor.visible = (actor.flags & 1) != 0;
                                    }
                                    pos += 4;
                                    break;
                                case 24:
                                case 44:
                                    if (startTime <= now) {
                                        int bits = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8)
                                                + (script[pos + 2] & 0xff) << 16 + ((script[pos + 3] & 0xff) << 24);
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
                                    int count2 = ((opcode - 34) % 3) + 1;
                                    int arg1 = -1, arg2 = -1, arg3 = -1;
                                    if (count2 >= 1) {
                                        arg1 = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                    }
                                    if (count2 >= 2) {
                                        arg2 = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                    }
                                    if (count2 >= 3) {
                                        arg3 = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                    }
                                    if (target != null)
                                        target = null;
                                    else if (startTime == now) {
                                        if (count2 == 1) {
                                            switch (arg1) {
                                                case 4:
                                                    blockedFlag = true;
                                                    break;
                                                case 5:
                                                    blockedFlag = false;
                                                    break;
                                            }
                                        } else if (count2 == 2) {
                                            switch (arg1) {
                                                case 0:
                                                    cursorX = 120;
                                                    break;
                                                case 1:
                                                    cursorX = 38;
                                                    break;
                                                case 2:
                                                    cursorX = 0;
                                                    break;
                                                case 3:
                                                    changeScreen(15);
                                                    break;
                                                case 4:
                                                    changeScreen(13);
                                                    break;
                                            }
                                        } else if (count2 == 3) {
                                            switch (arg1) {
                                                case 0:
                                                    // Once setOptions accepts, gameOver stops all
                                                    // scripts; runScripts and hasRunningScript both
                                                    // check it first.
                                                    if (!confirmPending && setOptions(2, 1 + stage, arg2, arg3)) {
                                                        changeScreen(21);
                                                        gameOver = true;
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
                needsRedraw = false;
                sceneTimers[sceneNo] = -2;
                cursorX = 0;
                for (int j = 0; j < spawnQueueSize; j++)
                    activeSprites[j] = null;
                spawnQueueSize = 0;
                // A pending completion is handled at most once, after the scene ends, and is
                // cleared even when setOptions refuses it.
                if (Sprite2.completionPending) {
                    if (setOptions(0, 0, 0x84, -1)) {
                        startTrack(23, false);
                        changeScreen(21);
                    }
                    Sprite2.completionPending = false;
                }
            }
        }
    }
    
    private static int trackTime(int opcode) {
        return trackTable[opcode - 100];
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
}
