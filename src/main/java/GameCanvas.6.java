import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Constants, Callback, Runnable
{
    private static Sprite font;
    public static Sprite[] sprites;
    public static Image backgroundImage;
    public static Image overlayImage;
    private static Graphics screenGraphics;
    public static int screenId;
    public static int frameCounter;
    private static long frameStart;
    private static long frameTime;
    private static boolean paused;
    public static int keysDown;
    public static int keysPressed;
    private static int keyRepeatDelay;
    private static int keyCode;
    public static int[] touchPoint;
    public static int selectedIndex;
    public static Sprite2 player;
    public static Sprite2 partner;
    private static boolean confirmShown;
    private static boolean modeSelected;
    private static Sprite hudSprite;
    private static short[] tileMap;
    private static short[] tileAttributes;
    private static int scrollX;
    private static int scrollY;
    private static boolean modeLocked;
    static int[] levelTypes;
    public static int level;
    private static int[] slotLevels;
    public static boolean active;
    public static int[][] tileLayers;
    public static boolean showTimer;
    public static long timerMillis;
    private static Sprite2[] menuSprites;
    public static int currentSlot;
    private static int menuState;
    public static int cursor;
    private static int[][] menuItems;
    private static int confirmAction;
    private static boolean slotSelectMode;
    private static boolean quickPlay;
    public static boolean quickPlayActive;
    private static Sprite2 healthBar;
    private static Sprite2 healthFill;
    public static byte maxHealth;
    public static byte healthBonus;
    private static byte storedMaxHealth;
    private static byte storedHealth;
    public static int hudTimer;
    public static String message;
    public static int messageTimer;
    public static boolean hudDirty;
    private static boolean fillDirty;
    private static boolean counterDirty;
    private static Sprite2 hudIcon;
    public static int startCount;
    private static int storedCount;
    public static int pickupCount;
    private static boolean fullTileRedraw;
    private static int lastTileLeft;
    private static int lastTileTop;
    private static int lastTileRight;
    private static int lastTileBottom;
    public static int cameraX;
    private static int mapColumns;
    private static int mapRows;
    public static int cameraY;
    private static int[] tempValues;
    private static boolean keyLocked;
    private static boolean keyRepeat;
    private static int listOffset;
    private static boolean loadingDone;
    private static boolean gameStarted;
    static byte[] saveData;
    private static int unlockFlags;
    private static int[] pageStarts;
    private static int pageIndex;
    private static int scrollTextY;
    private static String scrollText;
    private static int scrollTextSpeed;
    private static int scrollTextHeight;
    private static int scrollTextStartY;
    private static boolean musicOn;
    public static boolean soundEffectsOn;
    private static int soundOption;
    private static int currentTrack;
    private static int volume;
    private static final byte[] trackData;

    // Full-screen scrolling text shown after the loading animation
    private static void drawTextScreen() {
        setClip(screenGraphics, 0, 0, 320, 240);
        screenGraphics.setColor(0);
        fillRect(screenGraphics, 0, 0, 320, 240);
        screenGraphics.setColor(16777215);
        font.setStyle(7);
        // For the first 48 frames, the same progress animation as the loading screen is shown.
        if (frameCounter <= 48) {
            menuSprites[2].x = 160;
            menuSprites[2].y = 65;
            menuSprites[2].setAnimation(1);
            menuSprites[2].setOffset(0, 0);
            menuSprites[2].draw();
            drawProgress(frameCounter, 48);
        } else {
            sprites[26].drawFrame(screenGraphics, sprites[26].getFrameIndex(1, 0), 160, 65, 0, 0, 0);
            // blinking prompt
            if (frameCounter % 10 < 5) {
                font.drawString(screenGraphics, getText(0, 9), 160, 210, 17);
            }
        }
        setClip(screenGraphics, 0, 70, 320, scrollTextHeight - 30);
        // The text is fetched once per screen, with id 139 plus the level.
        if (scrollText == null) {
            scrollText = getText(0, 139 + level);
        }
        boolean finished = drawScrollingText(screenGraphics, scrollText, scrollTextY, 40, scrollTextHeight);
        // Scrolling stops once the text reaches y 80. When the text reports it has finished, it
        // restarts from the start position.
        if (scrollTextY >= 80) {
            scrollTextY -= scrollTextSpeed;
            if (finished) {
                scrollTextY = scrollTextStartY;
            }
        }
        SpriteBase.lastNumber = -1;
        SpriteBase.lastChar = -1;
    }

    // Loading screen; loads resources step by step on specific frames
    private static void drawLoading() {
        setClip(screenGraphics, 0, 0, 320, 240);
        screenGraphics.setColor(0);
        fillRect(screenGraphics, 0, 0, 320, 240);
        screenGraphics.setColor(16777215);
        font.setStyle(7);
        if (frameCounter <= 48) {
            menuSprites[2].x = 160;
            menuSprites[2].y = 65;
            menuSprites[2].setAnimation(1);
            menuSprites[2].setOffset(0, 0);
            menuSprites[2].draw();
            drawProgress(frameCounter, 48);
        } else {
            setState(2);
        }
        // Resources are loaded one step on each of frames 2, 4 and 6, spreading the load across
        // frames. Each later step runs only once, because of its null check. Any exception is
        // ignored, and the screen still moves on after frame 48.
        try {
            if (frameCounter == 2) {
                loadMenu();
            }
            if (frameCounter == 4 && hudSprite == null) {
                loadHudSprites();
            }
            // openResource and closeResource bracket the sprite load.
            if (frameCounter == 6 && sprites[1] == null) {
                openResource("/2");
                sprites[1] = loadSprite(1);
                sprites[1].setBounds(0, 0, -1, -1);
                sprites[1].setAnchor(null, 0, 0);
                closeResource();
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
                menuSprites[i] = new Sprite2();
                menuSprites[i].sprite = sprites[26];
                if (i == 1) {
                    menuSprites[1].setAnimation(0);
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
        if (confirmShown) {
            if (isKeyPressed(131072)) {
                confirmShown = false;
                frameCounter = 0;
                return;
            }
            if (isKeyPressed(262144)) {
                confirmShown = false;
                if (menuItems[menu][cursor] == 8) {
                    screenId = 11;
                    return;
                }
                if (menuItems[menu][cursor] == 12) {
                    endGame(false);
                    return;
                }
                if (menuItems[menu][cursor] == 0) {
                    loadMenu();
                    setState(2);
                    return;
                }
            }
        } else if (isKeyPressed(131072)) {
            slotSelectMode = false;
            if (menu == 2) {
                listOffset = 0;
                cursor = 0;
                slotSelectMode = true;
                setState(2);
                currentSlot = saveData[8];
                menuState = 4;
            } else if (menu == 4) {
                setState(2);
            } else if (menu == 1) {
                playSound(30, false);
                startLevel();
                setState(8);
                hudDirty = true;
            } else if (menu == 8) {
                setState(2);
            }
            // Menus 0, 3, 6 and 7 play no sound on this key.
            if (menu != 0 && menu != 3 && menu != 6 && menu != 7) {
                playSound(30, false);
                return;
            }
        } else if (isKeyPressed(327712)) {
            // Level select picks a level relative to the current page. Images and sprite 1 are
            // released and collected before the level loads.
            if (menu == 2) {
                overlayImage = null;
                backgroundImage = null;
                sprites[1] = null;
                System.gc();
                level = cursor + pageStarts[pageIndex];
                putShort(saveData, 17, (short) 0);
                cursor = 0;
                setState(9);
                return;
            }
            if (menu == 4) {
                overlayImage = null;
                backgroundImage = null;
                currentSlot = cursor;
                putByte(saveData, 17, (byte) currentSlot);
                putShort(saveData, 17, (short) 0);
                if (slotSelectMode) {
                    slotSelectMode = false;
                    cursor = 0;
                    menuState = 2;
                    return;
                }
                setState(9);
                cursor = 1;
                menuState = 1;
                return;
            }
            switch (menuItems[menu][cursor]) {
                case 0:
                    confirmShown = true;
                    cursor = 1;
                    confirmAction = 0;
                    break;
                case 1:
                    // A new game is allowed only when the low nibbles of slot bytes 14 to 16 are
                    // all zero. Otherwise state 30 is entered.
                    if ((saveData[14] & 0xf) <= 0 && (saveData[15] & 0xf) <= 0 && (saveData[16] & 0xf) <= 0) {
                        // The rest of unlockFlags is reset, but bit 0x10 is kept.
                        if ((unlockFlags & 0x10) != 0) {
                            unlockFlags = 16;
                        } else {
                            unlockFlags = 0;
                        }
                        level = 0;
                        currentSlot = saveData[8];
                        slotLevels[0] = 0;
                        slotLevels[1] = 0;
                        slotLevels[2] = 0;
                        putValue(saveData, 14, slotLevels[0]);
                        // If slot byte 15 already holds 16 or more, it is written back as 16
                        // rather than reset to zero.
                        if (saveData[15] >= 16) {
                            putValue(saveData, 15, 16);
                        } else {
                            putValue(saveData, 15, slotLevels[1]);
                        }
                        putValue(saveData, 16, slotLevels[2]);
                        storeSave(true);
                        resetProgress();
                        storedMaxHealth = 60;
                        storedHealth = 60;
                        storedCount = 0;
                        menuState = 4;
                    } else {
                        setState(30);
                    }
                    quickPlay = false;
                    quickPlayActive = false;
                    break;
                case 2:
                    overlayImage = null;
                    backgroundImage = null;
                    sprites[1] = null;
                    // The level of a slot is the low nibble of its byte. A stored health of 0
                    // means none was saved, so it falls back to 60.
                    level = saveData[14 + currentSlot] & 0xf;
                    storedMaxHealth = (byte) readShort(saveData, 42);
                    if (storedMaxHealth == 0) {
                        storedMaxHealth = 60;
                    }
                    storedHealth = (byte) readShort(saveData, 44);
                    if (storedHealth == 0) {
                        storedHealth = 60;
                    }
                    storedCount = readShort(saveData, 46);
                    currentSlot = saveData[8];
                    unlockFlags = saveData[10];
                    cursor = 0;
                    setState(9);
                    quickPlay = false;
                    quickPlayActive = false;
                    break;
                case 3:
                    storedCount = 0;
                    cursor = 0;
                    currentSlot = saveData[8];
                    // The shown slot levels are the stored value plus one.
                    slotLevels[0] = (saveData[14] & 0xf) + 1;
                    slotLevels[1] = (saveData[15] & 0xf) + 1;
                    slotLevels[2] = (saveData[16] & 0xf) + 1;
                    menuState = 4;
                    slotSelectMode = true;
                    break;
                case 4:
                    setState(2);
                    menuState = 8;
                    break;
                case 6:
                    cursor = 0;
                    setState(5);
                    break;
                case 7:
                    setState(6);
                    break;
                case 8:
                    confirmShown = true;
                    cursor = 1;
                    confirmAction = 8;
                    break;
                case 11:
                    startLevel();
                    setState(8);
                    cursor = 0;
                    confirmAction = 11;
                    hudDirty = true;
                    break;
                case 12:
                    if (Sprite2.completed || level == 6) {
                        cursor = 0;
                    }
                    if (!Sprite2.completed && level != 6) {
                        modeLocked = true;
                        cursor = 1;
                        setState(34);
                    } else {
                        setState(33);
                    }
                    modeSelected = true;
                    break;
                case 24:
                    // cycles the sound option: off -> effects -> music -> off
                    if (soundOption == 23) {
                        musicOn = false;
                        soundEffectsOn = true;
                        soundOption = 95;
                    } else if (soundOption == 95) {
                        musicOn = true;
                        soundEffectsOn = false;
                        soundOption = 96;
                    } else if (soundOption == 96) {
                        musicOn = false;
                        soundEffectsOn = false;
                        soundOption = 23;
                    }
                    frameCounter = 0;
                    if (!musicOn && !soundEffectsOn) {
                        stopMusic();
                        currentTrack = 0;
                        break;
                    }
                    if (menu == 1) {
                        if (soundEffectsOn) {
                            playEffects();
                            break;
                        }
                        stopMusic();
                        // The pause after stopping music comes before track 29 starts.
                        try {
                            Thread.sleep(500L);
                        } catch (Exception ex) {}
                        SoundPlayer.play(0, 29, 1, volume, trackData[29]);
                        currentTrack = 29;
                        break;
                    }
                    if (soundEffectsOn) {
                        playSound(0, false);
                        break;
                    }
                    stopMusic();
                    try {
                        Thread.sleep(500L);
                    } catch (Exception ex) {}
                    SoundPlayer.play(0, 29, 1, volume, trackData[29]);
                    currentTrack = 29;
                    break;
                case 46:
                    // Nothing happens unless the portal reports itself available. When it does,
                    // flag 16 is stored and saved before the notice.
                    if (Portal.isAvailable()) {
                        updateFlag(16);
                        putByte(saveData, 10, (byte) unlockFlags);
                        storeSave(true);
                        setState(7);
                        Portal.showNotice(new StringBuffer().append(getText(0, 26)).append("...").toString(), 0);
                    }
                    break;
                case 99:
                    // Resetting asks for confirmation only when there is progress. This covers the
                    // slot bytes, the shorts at offsets 48, 62 and 76, and hasSavedProgress. With
                    // none, state 301 is entered directly.
                    if (saveData[14] == 0 && saveData[15] == 0 && saveData[16] == 0) {
                        int total = 0;
                        for (int i = 0; i < 3; i++) {
                            total += readShort(saveData, 48 + i * 14);
                        }
                        if (total == 0 && !hasSavedProgress()) {
                            setState(301);
                            break;
                        }
                    }
                    confirmShown = true;
                    cursor = 1;
                    confirmAction = 99;
                    break;
                case 107:
                    if (Portal.isLinkAvailable()) {
                        setState(7);
                        stopMusic();
                        Portal.openLink();
                    }
                    break;
                case 110:
                    level = 0;
                    currentSlot = 1;
                    sprites[1] = null;
                    // Quick play always starts at level 0 with full default health and slot 1.
                    quickPlay = true;
                    quickPlayActive = true;
                    cursor = 0;
                    storedMaxHealth = 60;
                    storedHealth = 60;
                    storedCount = 0;
                    storeSave(true);
                    setState(9);
                    break;
                case 115:
                    setState(4);
                    cursor = 0;
                    break;
                default:
                    break;
            }
            // Items 24 and 11 play their own sounds, so they skip the menu sound.
            if (menuItems[menu][cursor] != 24 && menuItems[menu][cursor] != 11) {
                playSound(29, false);
            }
        }
    }

    public static void initHud() {
        healthBar = null;
        healthBar = new Sprite2();
        healthBar.sprite = sprites[17];
        healthFill = null;
        healthFill = new Sprite2();
        healthFill.sprite = sprites[17];
        // Bar animations are chosen by maximum health, with 60, 80 and anything else mapping to
        // 100. Levels 2 and 4 use their own bar set, matching the grow animations that drawHud
        // checks.
        if (maxHealth == 60) {
            if (level != 2 && level != 4) {
                healthBar.setAnimation(12);
            } else {
                healthBar.setAnimation(15);
            }
            healthFill.setAnimation(55);
        } else if (maxHealth == 80) {
            if (level != 2 && level != 4) {
                healthBar.setAnimation(13);
            } else {
                healthBar.setAnimation(16);
            }
            healthFill.setAnimation(56);
        } else {
            if (level != 2 && level != 4) {
                healthBar.setAnimation(14);
            } else {
                healthBar.setAnimation(17);
            }
            healthFill.setAnimation(57);
        }
        healthFill.x = healthBar.x = 0;
        healthFill.y = healthBar.y = 0;
        // Event state is reset so that no event from a previous level carries over.
        hudTimer = 0;
        Sprite2.lastEventId = -1;
        Sprite2.eventActive = false;
        hudIcon = new Sprite2();
        hudIcon.sprite = sprites[17];
    }

    // Draws the health bar, pickup counter, message line and optional timer
    public static void drawHud() {
        if (screenId != 14 && screenId != 21) {
            drawButtons();
        }
        // The grow animations 30 to 33 keep the HUD redrawing every frame until they finish, even
        // when hudDirty is false.
        if (hudDirty || healthBar.animation == 30 || healthBar.animation == 31 || healthBar.animation == 32 || healthBar.animation == 33) {
            setClip(screenGraphics, 0, 0, 320, 38);
            // Everything below is still issued, but the clip limits it to the counter cell or the
            // fill bar, whichever changed.
            if (counterDirty) {
                setClip(screenGraphics, 162, 19, 20, 20);
            } else if (fillDirty) {
                int[] fillBounds = healthFill.getBounds();
                setClip(screenGraphics, fillBounds[0], fillBounds[1], fillBounds[2] - fillBounds[0], fillBounds[3] - fillBounds[1]);
            }
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 320, 26);
            fillRect(screenGraphics, 0, 0, 320, 0);
            fillRect(screenGraphics, 0, 26, 320, 12);
            screenGraphics.setColor(2404825);
            // A zero maximum is replaced before it is used as the divisor of the fill width.
            if (maxHealth == 0) {
                maxHealth = 60;
            }
            // a finished grow animation raises the maximum health by 20
            if (level != 2 && level != 4) {
                if ((healthBar.animation == 30 || healthBar.animation == 31) && healthBar.isFinished()) {
                    maxHealth += 20;
                    if (maxHealth > 100) {
                        maxHealth = 100;
                    } else {
                        healthBonus += 20;
                    }
                    Sprite2.stats[1] = maxHealth;
                    // Animation 30 started from 60 and leads to the 80 bar. Animation 31 started
                    // from 80 and leads to the 100 bar.
                    if (healthBar.animation == 30) {
                        healthBar.setAnimation(13);
                        healthFill.setAnimation(56);
                    } else {
                        healthBar.setAnimation(14);
                        healthFill.setAnimation(57);
                    }
                }
            } else if ((healthBar.animation == 32 || healthBar.animation == 33) && healthBar.isFinished()) {
                maxHealth += 20;
                if (maxHealth > 100) {
                    maxHealth = 100;
                } else {
                    healthBonus += 20;
                }
                Sprite2.stats[1] = maxHealth;
                if (healthBar.animation == 32) {
                    healthBar.setAnimation(16);
                    healthFill.setAnimation(56);
                } else {
                    healthBar.setAnimation(17);
                    healthFill.setAnimation(57);
                }
            }
            // Current health can never exceed the maximum shown.
            if (Sprite2.stats[1] > maxHealth) {
                Sprite2.stats[1] = maxHealth;
            }
            if (!counterDirty && !fillDirty) {
                setClip(screenGraphics, 0, 0, 320, 240);
            }
            healthBar.setOffset(0, 0);
            healthBar.draw();
            int[] bounds = healthFill.getBounds();
            // The fill width is proportional to health. For example, a 100-pixel bar at 30 of 60
            // gives 50.
            int fillWidth = (bounds[2] - bounds[0]) * Sprite2.stats[1] / maxHealth;
            // Any nonzero health that rounds to 1 pixel or less still shows a 2-pixel sliver.
            setClip(screenGraphics, bounds[0], bounds[1], Sprite2.stats[1] != 0 && fillWidth <= 1 ? 2 : fillWidth, bounds[3] - bounds[1]);
            healthFill.setOffset(0, 0);
            healthFill.draw();
            if (!counterDirty && !fillDirty) {
                setClip(screenGraphics, 0, 0, 320, 240);
            }
            hudDirty = false;
            setClip(screenGraphics, 147, 0, 173, 38);
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 147, 0, 173, 26);
            sprites[17].drawFrame(screenGraphics, 94, 147, 19, 0, 0, 0);
            font.setStyle(7);
            // The counter shows only the remainder modulo 50, so it restarts after each 50th
            // pickup.
            font.drawString(screenGraphics, new StringBuffer().append(" ").append((startCount + pickupCount) % 50).toString(), 167, 19, 6);
            fillDirty = false;
            counterDirty = false;
        }
        if (message != null && messageTimer != 0) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 195, 320, 45);
            font.drawSubstring(screenGraphics, message, 160, 202, 17, 0, message.length());
            // A negative timer is never counted down, so that message stays until replaced.
            if (messageTimer > 0) {
                messageTimer--;
            }
            // When the message expires, the HUD is marked for redraw.
            if (messageTimer == 0) {
                message = null;
                hudDirty = true;
            }
        }
        if (showTimer && screenId != 14) {
            setClip(screenGraphics, 0, 0, 320, 240);
            screenGraphics.setColor(0);
            screenGraphics.setColor(16776960);
            font.setStyle(1);
            int style = font.getStyle();
            font.drawString(screenGraphics, new StringBuffer().append(getText(0, 90)).append(":").append(timerMillis / 1000L).toString(), 18, 45, 20);
            // The caller's font style is restored after the timer text is drawn.
            font.setStyle(style);
        }
    }

    // Counts a pickup; every 50th one may trigger an event and grows the health bar
    public static void collectItem() {
        pickupCount++;
        // Every 50th pickup counted across startCount and pickupCount may show event 60 once flag
        // 8 allows it. It also starts a grow animation matching the current maximum. At 100 there
        // is no grow animation.
        if ((startCount + pickupCount) % 50 == 0 && startCount + pickupCount > 0) {
            if (checkFlag(8)) {
                updateFlag(8);
                if (showEvent(0, 0, 60, -1)) {
                    setState(21);
                }
            }
            if (maxHealth == 60) {
                if (level != 2 && level != 4) {
                    healthBar.setAnimation(30);
                } else {
                    healthBar.setAnimation(32);
                }
            } else if (maxHealth == 80) {
                if (level != 2 && level != 4) {
                    healthBar.setAnimation(31);
                } else {
                    healthBar.setAnimation(33);
                }
            }
        } else if (checkFlag(4)) {
            updateFlag(4);
            if (showEvent(0, 0, 59, -1)) {
                setState(21);
            }
        }
        // The HUD redraw is limited to the counter cell.
        hudDirty = true;
        counterDirty = true;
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
        } else if (left > mapColumns - 1) {
            left = mapColumns - 1;
        }
        // Only level types other than 3 have top clamped at row 0. Type 3 levels keep negative
        // rows, so the view can reach above the map.
        if (top < 0 && levelTypes[level] != 3) {
            top = 0;
        } else if (top > mapRows - 1) {
            top = mapRows - 1;
        }
        // If the new column range overlaps the last one, only the newly exposed strip of columns
        // is drawn, over the full row range. drawLeft and drawRight are narrowed to the old
        // columns, so the row strip below does not redraw that corner a second time.
        if (!fullTileRedraw && (left != lastTileLeft || right != lastTileRight)) {
            if (right >= lastTileLeft && left <= lastTileRight) {
                if (left < lastTileLeft) {
                    drawLeft = lastTileLeft;
                    drawTileRect(left, top, lastTileLeft - 1, bottom);
                } else if (right > lastTileRight) {
                    drawRight = lastTileRight;
                    drawTileRect(lastTileRight + 1, top, right, bottom);
                }
            } else {
                fullTileRedraw = true;
            }
        }
        if (!fullTileRedraw && (top != lastTileTop || bottom != lastTileBottom)) {
            if (bottom >= lastTileTop && top <= lastTileBottom) {
                if (top < lastTileTop) {
                    drawTileRect(drawLeft, top, drawRight, lastTileTop - 1);
                } else if (bottom > lastTileBottom) {
                    drawTileRect(drawLeft, lastTileBottom + 1, drawRight, bottom);
                }
            } else {
                fullTileRedraw = true;
            }
        }
        if (fullTileRedraw) {
            fullTileRedraw = false;
            drawTileRect(left, top, right, bottom);
        }
        // These bounds describe what the tile buffer now holds. The next call draws only the
        // difference from them.
        lastTileLeft = left;
        lastTileTop = top;
        lastTileRight = right;
        lastTileBottom = bottom;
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
}
