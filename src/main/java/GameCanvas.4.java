import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Screen handlers for the confirmation, title, menu, mission result and start dialogs,
// plus the helpers that track the assigned slots and their ranks.
final class GameCanvas extends Canvas implements Constants, Callback, Runnable {

    // ======================================================================
    // fields
    // ======================================================================
    private static Sprite cache;
    public static Sprite[] sprites;
    private static Graphics screenGraphics;
    public static int screenId;
    private static int lastState;
    public static int frameCounter;
    private static long lastFrameTime;
    private static int frameTick;
    private static int scrollingTextFlags;
    private static boolean backgroundDrawn;
    public static int anchorIndex;
    public static Sprite2 config;
    private static boolean actionPending;
    private static boolean needsRedraw2;
    private static Sprite backSprite;
    // rank of each slot, 0 when unused
    private static short[] itemCounts;
    private static short[] guildScores;
    // slot index per assignment position, -1 when empty
    private static short[] assignedSlots;
    // progress in percent towards the next rank of each slot
    private static short[] ctrlTable;
    private static boolean hasAssignment;
    // selected mission
    private static int fadeAlpha;
    private static int scrollLimit;
    private static int scrollPos;
    private static int dragX;
    private static int dragY;
    // outcome of the last mission
    private static boolean initialised;
    private static int progressTick;
    private static Sprite iconSprite;
    private static Sprite characterSprite;
    // sub-state of the mission screen
    private static short keyCode;
    private static boolean isNewGame;
    private static boolean needsRedraw;
    public static int stage;
    private static int[] frameTimers;
    public static boolean soundEnabled;
    private static boolean isEditing;
    private static String statusText;
    public static int[] optionValues;
    private static boolean dirtyFlag;
    public static int currentLevel;
    private static int menuCursor;
    public static int cursor2;
    private static int[][] activeLayouts;
    private static int menuChoice;
    private static byte defaultMusic;
    private static byte defaultCounter;
    private static int animTimer;
    private static int[] counters;
    private static int scrollOffset;
    static byte[] saveData;
    public static byte[] guildFlags;
    private static int saveFlags;
    private static Graphics backBuffer = null;

    private static void updateConfirmDialog()
    {
        if(isHeld(16388) || isHeld(33024))
        {
            needsRedraw2 = true;
        }
        drawSplash(0);
        moveCursor(activeLayouts[5].length);
        fillGradient(5, 160, 140);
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
        cache.drawSubstring(screenGraphics, messageString, 160, 95, 3, 0, messageString.length());
        if(isHeld(327712))
        {
            needsRedraw2 = true;
            // cursor2 0 runs the pending choice. Any other value backs out.
            if(cursor2 == 0)
            {
                clearKeys();
                if(menuChoice == 8)
                {
                    actionPending = false;
                    cursor2 = 0;
                    screenId = 11;
                    persistSave(true);
                } else
                if(menuChoice == 11)
                {
                    // choice 11 needs no further action
                } else
                if(menuChoice == 12)
                {
                    actionPending = false;
                    cursor2 = 0;
                    startLevel(false);
                } else
                if(menuChoice == 0)
                {
                    actionPending = false;
                    cursor2 = 0;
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
                    currentLevel = 0;
                    writeByte(saveData, 8, currentLevel);
                    frameTimers[0] = 0;
                    frameTimers[1] = 0;
                    frameTimers[2] = 0;
                    writeByte(saveData, 14, frameTimers[0]);
                    writeByte(saveData, 15, frameTimers[1]);
                    writeByte(saveData, 16, frameTimers[2]);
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
                    defaultCounter = defaultMusic = 60;
                    animTimer = 0;
                    initGuildData();
                    needsRedraw2 = true;
                    actionPending = false;
                    cursor2 = 0;
                    clearKeys();
                    startTrack(29, false);
                    // Choice 99 wipes progress and slot data, then goes to the screen-302 title.
                    changeScreen(302);
                } else
                if(screenId == 4)
                {
                    actionPending = false;
                    // Success chance in percent is 100 * sumSlotCost() / (5 * entry 0 + entry 3)
                    // of this mission's four-entry row, using integer division. For example, a
                    // cost of 7 with entries 2 and 4 gives 700 / 14 = 50, so a roll below 50
                    // succeeds.
                    if(randomInt(0, 100) < 100 * sumSlotCost() / (5 * Callback.missionTable[fadeAlpha][scrollPos << 2] + Callback.missionTable[fadeAlpha][(scrollPos << 2) + 3]))
                        initialised = true;
                    else
                        initialised = false;
                    System.out.println((new StringBuffer()).append("s_missionSuccessfull=====").append(initialised).toString());
                    // State 7 shows the result screen. It relies on progressTick being 0, which is
                    // set when state 7 is left.
                    keyCode = 7;
                    clearKeys();
                } else
                if(screenId == 15)
                {
                    actionPending = false;
                    clearKeys();
                    changeScreen(4);
                }
            } else
            {
                actionPending = false;
                cursor2 = 0;
                if(screenId == 4)
                    keyCode = 5;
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
            needsRedraw2 = true;
            menuChoice = -1;
            actionPending = false;
            cursor2 = 0;
            if(screenId == 4)
                keyCode = 5;
            clearKeys();
        }
    }

    private static void loadSprites()
    {
        try
        {
            openResource("/2");
            backSprite = loadSprite(2);
            backSprite.buildFrames(0, 0, -1, -1);
            backSprite.buildImages(null, 0, 0);
            releaseStream();
            // sprites[1] is loaded only on the first call. backSprite is reloaded every time.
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

    private static void drawTitleScreen2() {
        drawSplash(-1);
        screenGraphics.setClip(0, 0, 240, 320);
        int titleId = 88;
        if (screenId == 301) {
            titleId = 113;
        } else if (screenId == 302) {
            titleId = 114;
        }
        keyToMask(7);
        String title = getString(0, titleId);
        cache.drawSubstring(screenGraphics, title, 160, 120, 3, 0, title.length());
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
            menuCursor = 8;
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
            frameTimers[0] = 0;
            frameTimers[1] = 0;
            frameTimers[2] = 0;
            writeByte(saveData, 14, 0);
            // A value of 16 or more in byte 15 is kept as 16. Anything lower becomes 0.
            if(saveData[15] >= 16) {
                writeByte(saveData, 15, 16);
            } else {
                writeByte(saveData, 15, 0);
            }
            writeByte(saveData, 16, 0);
            persistSave(true);
            defaultCounter = defaultMusic = 60;
            animTimer = 0;
            menuCursor = 4;
            // Byte 8 is not cleared on this path, so the level comes back from the save. Choice 99
            // instead zeroes it.
            currentLevel = saveData[8];
        }
    }

    private static void drawMenuScreen() {
        drawSplash(0);
        keyToMask(1);
        if(screenId == 12)
        {
            moveCursor(activeLayouts[5].length);
            drawMenuButtons(5, 135, 10);
            drawMenuItems(5, 160, 135);
            setMirroredClip(screenGraphics, 0, 0, 320, 240);
        } else {
            String info = getString(0, 69 + cursor2);
            cache.drawSubstring(screenGraphics, info, 160, 120, 3, 0, info.length());
        }
        if(screenId == 12) {
            backBuffer.setColor(0xffffff);
            drawMirroredLine(backBuffer, 0, 59, 320, 59);
            drawMirroredLine(backBuffer, 0, 210, 320, 210);
            String loadText = getString(0, 13);
            cache.drawSubstring(screenGraphics, loadText, 160, 89, 3, 0, loadText.length());
            if(isHeld(327712)) {
                if(cursor2 == 0) {
                    cursor2 = 0;
                    clearKeys();
                    startLevel(true);
                    return;
                }
                clearKeys();
                changeScreen(35);
                frameCounter = 0;
                cursor2 = 0;
                scrollOffset = 0;
                return;
            }
        } else {
            keyToMask(0);
            String notReady = getString(0, 27);
            cache.drawSubstring(screenGraphics, notReady, 160, 180, 3, 0, notReady.length());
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
            needsRedraw2 = true;
        }
        switch(keyCode)
        {
            case 1: // '\001'
                if(isHeld(8256))
                {
                    if(fadeAlpha < 2)
                    {
                        fadeAlpha++;
                        return;
                    }
                    break;
                }
                if(isHeld(4112))
                {
                    if(fadeAlpha > 0)
                    {
                        fadeAlpha--;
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
                        if(fadeAlpha != 0)
                            fadeAlpha = 0;
                        else
                            keyCode = 2;
                    }
                    needsRedraw2 = true;
                    return;
                }
                if(isPrevPointerInside(145, 40, 30, 30))
                {
                    if(isPointerInside(145, 40, 30, 30))
                    {
                        if(fadeAlpha != 1)
                            fadeAlpha = 1;
                        else
                            keyCode = 2;
                    }
                    needsRedraw2 = true;
                    return;
                }
                if(isPrevPointerInside(200, 10, 30, 30))
                {
                    if(isPointerInside(200, 10, 30, 30))
                    {
                        if(fadeAlpha != 2)
                            fadeAlpha = 2;
                        else
                            keyCode = 2;
                    }
                    needsRedraw2 = true;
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
                keyCode = 2;
                return;

            case 2: // '\002'
                if(isHeld(0x20000))
                {
                    // Backing out of the list resets the window to rows 0 to 3.
                    scrollLimit = 3;
                    scrollPos = 0;
                    keyCode = 1;
                    return;
                }
                if(!isHeld(16388) && !isPointerInside(130, 82, 60, 30))
                {
                    if(!isHeld(33024) && !isPointerInside(130, 202, 60, 30))
                    {
                        if(!isHeld(65568) && !isHeld(0x40000))
                            break;
                        keyCode = 4;
                        // Entering slot assignment always starts with every position empty.
                        resetSlots();
                        return;
                    }
                    // The down arrow is drawn before moving, only while rows remain below the
                    // window.
                    if(scrollLimit < 7)
                        sprites[30].drawFrame(screenGraphics, 7, 160, 212, 0, 0, 0);
                    needsRedraw2 = true;
                    // The list shows four rows and scrollLimit is the last visible one. It starts
                    // at 3, and scrollPos is capped at 7. Moving below row 3 pushes the window
                    // down one row per step.
                    if(scrollPos < 7 && ++scrollPos >= 4 && scrollLimit < 7)
                    {
                        scrollLimit++;
                        return;
                    }
                    break;
                }
                if(scrollPos > 0)
                    sprites[30].drawFrame(screenGraphics, 5, 160, 102, 0, 0, 0);
                needsRedraw2 = true;
                if(scrollPos > 0)
                    scrollPos--;
                // Moving up pulls the window back once the cursor sits above its first row. For
                // example, scrollPos 3 with a limit of 7 sets the limit to 6.
                if(scrollLimit - scrollPos >= 4)
                {
                    scrollLimit--;
                    return;
                }
                break;

            case 4: // '\004'
                if(isHeld(0x20000))
                {
                    keyCode = 2;
                    return;
                }
                if(isHeld(8256))
                {
                    if(dragY < 4)
                    {
                        dragY++;
                        return;
                    }
                    break;
                }
                if(isHeld(4112))
                {
                    if(dragY > 0)
                    {
                        dragY--;
                        return;
                    }
                    break;
                }
                if(isHeld(65568))
                {
                    int i;
                    // Jumps to the first slot with a nonzero rank. If none exists, the state stays
                    // at 4.
                    for(i = 0; i < 5 && itemCounts[i] == 0; i++);
                    if(i < 5)
                    {
                        dragX = i;
                        keyCode = 5;
                        return;
                    }
                    break;
                }
                if(isHeld(0x40000))
                {
                    hasAssignment = false;
                    for(int j = 0; j < 5; j++)
                    {
                        (new StringBuffer()).append("s_setAssassin[").append(j).append("] =").append(assignedSlots[j]);
                        if(assignedSlots[j] != -1)
                            hasAssignment = true;
                    }

                    // The confirm dialog opens only when at least one position is filled. Its
                    // cursor starts on the second option.
                    if(hasAssignment)
                    {
                        actionPending = true;
                        cursor2 = 1;
                        keyCode = 6;
                        return;
                    }
                }
                break;

            case 5: // '\005'
                if(isHeld(0x20000))
                {
                    keyCode = 4;
                    return;
                }
                if(isHeld(8256))
                {
                    int k;
                    // Skips over unused slots, and stays put when no used slot lies to the right.
                    for(k = dragX + 1; k < 5 && itemCounts[k] == 0; k++);
                    if(k < 5)
                    {
                        dragX = k;
                        return;
                    }
                    break;
                }
                if(isHeld(4112))
                {
                    int l;
                    // The same skip as above, towards the left.
                    for(l = dragX - 1; l >= 0 && itemCounts[l] == 0; l--);
                    if(l >= 0)
                    {
                        dragX = l;
                        return;
                    }
                    break;
                }
                if(isHeld(65568))
                {
                    // A slot is placed only if it holds no other position and its rank is below 5.
                    // This keeps each slot in at most one position.
                    if(indexOfSlot(assignedSlots, dragX) == -1 && itemCounts[dragX] < 5)
                        assignedSlots[dragY] = (short)dragX;
                    keyCode = 4;
                    return;
                }
                if(isHeld(0x40000))
                {
                    hasAssignment = false;
                    for(int i1 = 0; i1 < 5; i1++)
                    {
                        (new StringBuffer()).append("s_setAssassin[").append(i1).append("] =").append(assignedSlots[i1]);
                        if(assignedSlots[i1] != -1)
                            hasAssignment = true;
                    }

                    if(hasAssignment)
                    {
                        actionPending = true;
                        cursor2 = 1;
                        keyCode = 6;
                        return;
                    }
                }
                break;

            case 7: // '\007'
                // The result can only be left once the progress count has reached 100. Leaving
                // clears every assignment.
                if(progressTick >= 100 && (isHeld(65568) || isHeld(0x40000) || isHeld(0x40000)))
                {
                    keyCode = 1;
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
        characterSprite.drawFrameAligned(screenGraphics, 1 + fadeAlpha, 120, 0, 0, 0, 0, 0);
        keyToMask(7);
        cache.drawString(screenGraphics, getString(0, 127), 2, 1, 20);
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 60, 70, 16);
        cache.drawString(screenGraphics, getString(0, 117), 35, 68, 3);
        for(int i1 = 0; i1 < 5; i1++) {
            iconSprite.drawFrameAligned(screenGraphics, 4, iconSprite.getFrameWidth(4) * i1, 76, 0, 0, 0, 0);
        }
        // Entry 0 of the mission row sets how many of the five empty icons are drawn filled.
        for(int j1 = 0; j1 < Callback.missionTable[fadeAlpha][scrollPos << 2]; j1++) {
            iconSprite.drawFrameAligned(screenGraphics, 3, iconSprite.getFrameWidth(3) * j1, 76, 0, 0, 0, 0);
        }
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 240, 58, 80, 16);
        screenGraphics.setColor(10000536);
        fillMirroredRect(screenGraphics, 240, 74, 80, 16);
        cache.drawString(screenGraphics, getString(0, 118), 280, 66, 3);
        cache.drawString(screenGraphics, (new StringBuffer()).append(Callback.missionTable[fadeAlpha][(scrollPos << 2) + 2]).append(getString(0, 119)).toString(), 280, 82, 3);
        keyToMask(1);
        if(progressTick <= 100) {
            cache.drawString(screenGraphics, (new StringBuffer()).append(getString(0, 129)).append(" ").append(progressTick).append("%").toString(), 160, 114, 3);
            // progressTick runs from 0 to 100, one step per frame. 100 * 6 / 101 = 5, so the
            // animation frame index stays between 0 and 5.
            iconSprite.drawFrame(screenGraphics, iconSprite.getAnimFrame(0, progressTick * 6 / 101), 160, 134, 0, 0, 0);
            progressTick++;
            needsRedraw2 = true;
            drawDialog("", "");
        } else {
            if(initialised) {
                iconSprite.drawFrame(screenGraphics, 6, 160, 134, 0, 0, 0);
                cache.drawString(screenGraphics, getString(0, 130), 160, 114, 3);
            } else {
                iconSprite.drawFrame(screenGraphics, 5, 160, 134, 0, 0, 0);
                cache.drawString(screenGraphics, getString(0, 73), 160, 114, 3);
            }
            // the reward is granted once, on the first frame after the progress bar
            if(progressTick == 101) {
                if(initialised) {
                    for(int j = 0; j < 5; j++) {
                        if(assignedSlots[j] >= 0) {
                            // Entry 2 of the mission row is the reward shown on screen. It is
                            // added to every assigned slot, and the rank recalculation that
                            // follows clamps it.
                            guildScores[assignedSlots[j]] += Callback.missionTable[fadeAlpha][(scrollPos << 2) + 2];
                        }
                    }
                    packGuildData();
                    saveGuildData();
                    recalculateSlots();
                }
                if (!initialised) {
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
                iconSprite.drawFrame(screenGraphics, 17, x, 159, 0, 0, 0);
                // The rank icon frame is 7 plus the slot's rank.
                iconSprite.drawIcon(screenGraphics, 7 + itemCounts[assignedSlots[k]], x + 25, 184, 0);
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
                total += itemCounts[assignedSlots[i]] + 1;
            }
        }
        return total;
    }

    private static void recalculateSlots() {
        for (int i = 0; i < 5; i++) {
            // A slot is unused when its score is not positive and its flag is clear.
            if (guildScores[i] <= 0 && guildFlags[i] == 0) {
                itemCounts[i] = 0;
            } else if (guildScores[i] > Callback.rankThresholds[4]) {
                guildScores[i] = (short) Callback.rankThresholds[4];
            } else {
                int rank;
                // Walks down from the top threshold to the first one the score reaches. Rank r is
                // stored as r + 1, so a used slot's value runs from 1 to 5.
                for (rank = 4; guildScores[i] < Callback.rankThresholds[rank]; rank--) {}
                itemCounts[i] = (short) (rank + 1);
            }
            int level;
            // Progress is the percent of the way from the current rank's threshold to the next
            // one. For example, thresholds of 100 and 200 with a score of 150 give 50. Rank 5
            // (level 4) is always 100, so the table is never read past index 4.
            ctrlTable[i] = (short) (itemCounts[i] == 0 ? 0
                    : (level = itemCounts[i] - 1) == 4 ? 100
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
                needsRedraw2 = true;
                cursor2 = 0;
            } else if (isHeld(33024)) {
                startTrack(28, false);
                needsRedraw2 = true;
                cursor2 = 1;
            }
        } else {
            cursor2 = 1;
        }
        setMirroredClip(screenGraphics, 0, 0, 320, 240);
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 0, 320, 240);
        drawDialog(getString(0, 18), null);
        keyToMask(1);
        String heading = getString(0, 146);
        cache.drawSubstring(screenGraphics, heading, 160, 80, 3, 0, heading.length());
        if (!Sprite2.unlocked && stage != 6) {
            sprites[30].drawFrameAligned(screenGraphics, 18, 160, 140, 0, 0, 0, 3);
        } else {
            sprites[30].drawFrameAligned(screenGraphics, 18, 160, 140, 0, 0, 0, 3);
            sprites[30].drawFrameAligned(screenGraphics, 18, 160, 180, 0, 0, 0, 3);
        }
        if (!Sprite2.unlocked && stage != 6) {
            keyToMask(3);
        } else {
            keyToMask(7);
        }
        if (Sprite2.unlocked || stage == 6) {
            cache.drawString(screenGraphics, getString(0, 147), 160, 140, 3);
        }
        keyToMask(7);
        if (!Sprite2.unlocked && stage != 6) {
            cache.drawString(screenGraphics, getString(0, 148), 160, 140, 3);
        } else {
            cache.drawString(screenGraphics, getString(0, 148), 160, 180, 3);
        }
        drawDialog(getString(0, 18), null);
        if (!Sprite2.unlocked && stage != 6) {
            // When locked, the single button sits in the upper box and maps to cursor 1.
            if (isPrevPointerInside(84, 120, 152, 42)) {
                cursor2 = 1;
                sprites[30].drawFrameAligned(screenGraphics, 19, 160, 140, 0, 0, 0, 3);
                cache.drawString(screenGraphics, getString(0, 148), 160, 140, 3);
            }
            if (isPointerInside(84, 120, 152, 42)) {
                handleTouchAction(32);
            }
        } else {
            if (isPrevPointerInside(84, 120, 152, 42) && (Sprite2.unlocked || stage == 6)) {
                cursor2 = 0;
                sprites[30].drawFrameAligned(screenGraphics, 19, 160, 140, 0, 0, 0, 3);
                cache.drawString(screenGraphics, getString(0, 147), 160, 140, 3);
            } else if (isPrevPointerInside(84, 160, 152, 42)) {
                cursor2 = 1;
                sprites[30].drawFrameAligned(screenGraphics, 19, 160, 180, 0, 0, 0, 3);
                cache.drawString(screenGraphics, getString(0, 148), 160, 180, 3);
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
        needsRedraw2 = false;
        if (isHeld(327712)) {
            needsRedraw2 = true;
            // cursor2 0 continues the current game and 1 starts a new one. The cursor is then
            // reset to 1 for screen 34.
            if (cursor2 == 0) {
                isNewGame = false;
            } else {
                isNewGame = true;
            }
            cursor2 = 1;
            changeScreen(34);
        }
        if (isHeld(131072)) {
            needsRedraw2 = true;
            cursor2 = 0;
            changeScreen(14);
            clearKeys();
        }
    }
}
