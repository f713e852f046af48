import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Constants, Callback, Runnable {
    private static Sprite cache;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image overlayImage;
    private static Graphics graphics;
    public static int state;
    private static int previousState;
    public static int stateFrames;
    private static long frameStart;
    private static long frameElapsed;
    private static boolean suspended;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    private static int cameraStepX;
    private static int cameraStepY;
    private static int cameraDriftX;
    private static int cameraDriftY;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    private static int cameraSpeed;
    private static int lastZone;
    private static boolean cameraLocked;
    public static int[] viewRect;
    public static int cameraResetFlag;
    public static int cameraFollowFlag;
    public static Sprite2 cameraFocus;
    public static Sprite2 cameraArea;
    private static int[] tileUndoStack;
    private static int tileUndoTop;
    private static boolean stateChanged;
    private static Sprite overlaySprite;
    private static Sprite titleSprite;
    private static boolean redrawPending;
    private static Sprite mapSprite;
    private static Sprite mapIconSprite;
    private static boolean levelReady;
    private static boolean levelInitPending;
    public static int level;
    public static boolean popupActive;
    private static String pendingText;
    public static int[] gameStats;
    public static boolean timerRunning;
    public static long timerStart;
    private static boolean promptVisible;
    public static int currentSlot;
    private static int slotProgress;
    public static int menuIndex;
    private static int[][] controlLayout;
    private static int[][] softkeyLargeLayout;
    private static int[][] softkeySmallLayout;
    private static int[][] keypadLargeLayout;
    private static int[][] keypadSmallLayout;
    public static int levelScore;
    public static int levelBonus;
    private static boolean exitRequested;
    public static Sprite2 player;
    private static int mapWidth;
    private static int worldWidth;
    private static int worldHeight;
    private static byte[] tileMap;
    private static String[][] texts;
    private static boolean resumePending;
    private static int menuScroll;
    static byte[] saveData;
    private static int panelWidth;
    private static int panelBase;
    private static int panelImageWidth;
    private static Image panelImage;
    private static Graphics panelGraphics;
    private static boolean panelDirty;
    public static boolean alternateMusic;
    private static int resumeTrack;
    private static byte[] levelMusic;
    public static int progressCount;
    private static int progressCurrent;
    private static int progressTarget;
    private static int leftSoftkeyWidth;
    static int rightSoftkeyWidth;

    private static void playLevelMusic() {
        byte track = levelMusic[level];
        // Level 6 with alternateMusic uses the following entry of levelMusic, so that table needs
        // one entry past level 6.
        if (level == 6 && alternateMusic) {
            playMusic(levelMusic[level + 1], true);
            return;
        }
        if (state == 14) {
            playMusic(track, true);
            return;
        }
        playMusic(track, false);
    }

    public static void setState(int newState) {
        // Any transition out of state 23 or 35 marks a resume as pending, whatever the new state
        // is.
        if (state == 23 || state == 35) {
            resumePending = true;
        }
        if (newState != 9 && newState != 32) {
            if (newState != 12 && newState != 13) {
                if (newState == 15) {
                    promptVisible = false;
                } else if (newState != 8 && newState != 21 || state != 9) {
                    // previousState still holds the state before the current one here, because it
                    // is only updated at the end of this method.
                    if (newState == 8 && previousState == 17) {
                        newState = 17;
                    } else if (newState == 8 && (previousState == 21 || (previousState == 5 || previousState == 33)
                            && (progressCurrent != progressTarget || progressCount == 0))) {
                        newState = 21;
                    }
                } else {
                    playLevelMusic();
                    timerRunning = false;
                    timerStart = -1L;
                    if (level < 6) {
                        levelScore = 0;
                    }
                    levelBonus = 0;
                }
            } else {
                stopMusic();
                playMusic(7, false);
                menuIndex = 0;
            }
        } else {
            stopMusic();
        }
        if (newState == 8 && level == 6 && alternateMusic) {
            playLevelMusic();
        }
        // With panelBase 154 the panel image is 40 + 154 - 25 = 169 pixels wide and 320 high.
        if (newState == 6 || newState == 20 || newState == 24 || newState == 25 || newState == 9) {
            // off-screen side panel, cleared to black
            panelBase = 154;
            panelImageWidth = 40 + panelBase - 25;
            panelImage = Image.createImage(panelImageWidth, 320);
            panelGraphics = panelImage.getGraphics();
            panelGraphics.setColor(0);
            panelGraphics.fillRect(240 - panelImageWidth - 28, 0, panelImageWidth + 28, 320);
            panelDirty = true;
            panelWidth = panelImageWidth;
        }
        if (newState == 6) {
            // put the application version in place of the "X.X.X" marker
            String versionText = getText(0, 28);
            String appVersion = ((MIDlet) GloftACRE.midlet).getAppProperty("MIDlet-Version");
            int markerIndex;
            // The marker is five characters long, hence markerIndex + 5. The result is written
            // back into texts, so later entries find no marker and keep the first substitution.
            if ((markerIndex = versionText.indexOf("X.X.X")) != -1) {
                texts[0][28] = new StringBuffer().append(versionText.substring(0, markerIndex)).append(" ")
                        .append(appVersion).append(versionText.substring(markerIndex + 5)).toString();
            }
        }
        if (newState == 2) {
            currentSlot = saveData[8];
            // The low four bits of the slot's byte decide whether the slot counts as started,
            // giving progress 3, or empty, giving 0.
            if ((saveData[14 + currentSlot] & 0xf) == 0) {
                slotProgress = 0;
            } else {
                slotProgress = 3;
            }
            if (usesSoftkeys()) {
                if (DeviceInfo.isLargeScreen()) {
                    controlLayout = softkeyLargeLayout;
                } else {
                    controlLayout = softkeySmallLayout;
                }
            } else if (DeviceInfo.isLargeScreen()) {
                controlLayout = keypadLargeLayout;
            } else {
                controlLayout = keypadSmallLayout;
            }
            menuIndex = 0;
            menuScroll = 0;
            // Music restarts only when arriving from a state outside this list. Moving between the
            // listed states keeps the current track playing.
            switch (state) {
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
                    playMusic(0, false);
                    break;
            }
            levelInitPending = true;
        }
        if (newState == 14 || newState == 7) {
            menuIndex = 0;
            stopMusic();
            if (newState == 14) {
                playMusic(29, false);
            }
        }
        if (newState == 7) {
            // Entering state 7 drops both images and requests a collection, freeing memory before
            // that state loads.
            backgroundImage = null;
            overlayImage = null;
            if (titleSprite != null) {
                titleSprite = null;
            }
            System.gc();
        }
        if (newState == 4) {
            if (titleSprite != null) {
                titleSprite = null;
            }
            backgroundImage = null;
            overlayImage = null;
        } else {
            mapSprite = null;
            mapIconSprite = null;
        }
        if (newState != 18 && overlaySprite != null) {
            overlaySprite = null;
        }
        if (newState == 9) {
            if (level < 6) {
                commitLevelProgress();
            }
            overlayImage = null;
            backgroundImage = null;
            if (titleSprite != null) {
                titleSprite = null;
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
        if (newState == 8 && resumeTrack >= 0 && state == 14) {
            playMusic(resumeTrack, false);
        }
        // The state is switched before initState runs, so initState sees the new state and the one
        // just left.
        stateFrames = 0;
        previousState = state;
        state = newState;
        initState();
        stateChanged = true;
    }

    public final void run() {
        while (state != 11) {
            frameStart = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            Ticker.tick();
            if (state == 8) {
                // cap the in-game frame rate
                frameElapsed = System.currentTimeMillis() - frameStart;
                // Waits until at least 66 ms have passed since the frame began in state 8. A
                // reading of 0 elapsed skips the wait.
                while (frameElapsed > 0L && frameElapsed < 66L) {
                    Thread.yield();
                    frameElapsed = System.currentTimeMillis() - frameStart;
                }
            }
            // Adds this frame's milliseconds to gameStats[2] only during play outside cutscenes,
            // truncated to int.
            if (state == 8 && !isCutscenePlaying() && System.currentTimeMillis() > frameStart) {
                gameStats[2] = (int) (gameStats[2] + (System.currentTimeMillis() - frameStart));
            }
        }
        // Reached only once state 11 ends the loop.
        GloftACRE.midlet.destroyApp(true);
    }

    public static void emptyHook() {}

    public static void haltMusic() {
        stopMusic();
    }

    // clip in rotated screen coordinates
    private static void setClipRotated(int y, int x, int height, int width) {
        graphics.setClip(240 - x - width, y, width, height);
    }

    private static void resetCamera() {
        cameraY = 0;
        cameraX = 0;
        cameraTargetY = 0;
        cameraTargetX = 0;
        cameraStepY = 0;
        cameraStepX = 0;
        cameraLocked = false;
        cameraSpeed = 0;
        updateCamera(cameraResetFlag);
    }

    public static void updateCamera(int flags) {
        if ((flags & cameraResetFlag) != 0) {
            player.refreshHitBox();
            cameraFocus = player;
            Sprite2.focusTarget = null;
            cameraArea = null;
            cameraDriftY = 0;
            cameraDriftX = 0;
        }
        if (!cameraLocked) {
            boolean followClose;
            if (cameraFocus.kind == 4 && cameraFocus.action == 6) {
                cameraTargetX = cameraFocus.x - 160;
                followClose = true;
            } else {
                boolean xFixed = false;
                boolean yFixed = false;
                followClose = cameraFocus == player && (cameraFocus.action == 97 || cameraFocus.action == 94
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
                    } else if (cameraFocus == player && (cameraFocus.action == 50 || cameraFocus.action == 51
                            || cameraFocus.action == 78 || cameraFocus.action == 126 || cameraFocus.action == 125
                            || cameraFocus.action == 102 || cameraFocus.action == 105 || cameraFocus.action == 106
                            || cameraFocus.action == 65 || cameraFocus.action == 66 || cameraFocus.action == 67
                            || cameraFocus.action == 35 || cameraFocus.action == 81 || cameraFocus.action == 94
                            || cameraFocus.action == 61
                            || (cameraFocus.action == 42 || cameraFocus.action == 43 || cameraFocus.action == 45)
                            && cameraFocus.target != null && cameraFocus.target.kind == 17)) {
                        cameraTargetX = cameraFocus.x - 160;
                    } else if (player.action != 7 && player.action != 6) {
                        cameraTargetX = cameraFocus.x - 160;
                    } else {
                        // Offsets 240 and 80 in a 320-wide view put the focus at three quarters or
                        // one quarter of the width, leaving more room on the side it faces.
                        cameraTargetX = cameraFocus.facingLeft ? cameraFocus.x - 240 : cameraFocus.x - 80;
                    }
                }
                if (!yFixed) {
                    if (!Sprite2.lockedView && (flags & cameraResetFlag) == 0) {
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
                if (lastZone != cameraFocus.zone) {
                    if (cameraSpeed < 28) {
                        cameraSpeed++;
                    }
                } else {
                    cameraSpeed = 14;
                }
                lastZone = cameraFocus.zone;
            }
            // A reset snaps straight to the target and zeroes the min/max limits, so limits from
            // the previous area never carry over.
            if ((flags & cameraResetFlag) != 0) {
                cameraX = cameraTargetX;
                cameraY = cameraTargetY;
                cameraStepX = 0;
                cameraStepY = 0;
                cameraMaxY = 0;
                cameraMaxX = 0;
                cameraMinY = 0;
                cameraMinX = 0;
            } else {
                // Horizontal easing stops when the focus is still and nothing requests following.
                // Vertical easing always runs, with a fixed limit of 28.
                if (cameraFocus.velocityX == 0 && (flags & cameraFollowFlag) == 0 && Sprite2.focusTarget == null
                        && !followClose) {
                    cameraStepX = 0;
                } else {
                    cameraStepX = clampStep(cameraTargetX - cameraX, cameraSpeed);
                }
                cameraStepY = clampStep(cameraTargetY - cameraY, 28);
                cameraX += cameraStepX;
                cameraY += cameraStepY;
            }
        }
        // World clamping runs first, then the per-area limits. A limit of 0 counts as unset, and
        // the limits are ignored while a cutscene plays.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > worldWidth - 320) {
            cameraX = worldWidth - 320;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > worldHeight - 202) {
            cameraY = worldHeight - 202;
        }
        if (!isCutscenePlaying()) {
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
        viewRect[0] = cameraX;
        viewRect[1] = cameraY;
        viewRect[2] = cameraX + 320;
        viewRect[3] = cameraY + 202;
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
        if ((index = col + row * mapWidth) >= tileMap.length) {
            return;
        }
        // Each blocked tile pushes two entries, old value first and index second, and restoreTiles
        // pops them in the reverse order. Slot 0 is never written because of the pre-increment,
        // which is why restoreTiles stops at a top of 0.
        tileUndoStack[++tileUndoTop] = tileMap[index];
        tileUndoStack[++tileUndoTop] = index;
        tileMap[index] = 20;
    }

    private static void restoreTiles() {
        // Undoes in reverse push order, so a tile walled twice ends up with the value it had
        // before the first push. That holds even where two walls overlap at a corner.
        while (tileUndoTop > 0) {
            int index = tileUndoStack[tileUndoTop--];
            tileMap[index] = (byte) tileUndoStack[tileUndoTop--];
        }
    }

    public static void drawSoftkeys(String rightLabel, String leftLabel) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        GameCanvas.setTextPalette(7);
        if (leftLabel != null && leftLabel != "") {
            int labelLength = leftLabel.length() << 1;
            sprites[30].paintFrame(graphics, 12, 18, 223, 0, 0, 0);
            // Each character adds 8 pixels plus 4 overall, with a floor of 40. "OK" gives 20, so
            // 40 is used, and six characters give 52.
            int width = (labelLength << 2) + 4;
            leftSoftkeyWidth = width > 40 ? width : 40;
            // The touch area is 10 pixels wider than the label width and covers y 205 to 240.
            if (isPointerOver(0, 205, leftSoftkeyWidth + 10, 35)) {
                sprites[30].paintFrame(graphics, 13, 18, 223, 0, 0, 0);
            }
            if (isPointerReleasedIn(0, 205, leftSoftkeyWidth + 10, 35)) {
                injectKey(262144);
                sprites[30].paintFrame(graphics, 13, 18, 223, 0, 0, 0);
            }
            GameCanvas.setTextPalette(0);
        }
        if (rightLabel != null && rightLabel != "") {
            int labelLength = rightLabel.length() << 1;
            if (rightLabel.equals(getText(0, 20))) {
                sprites[30].paintFrame(graphics, 24, 280, 223, 0, 0, 0);
            } else {
                sprites[30].paintFrame(graphics, 2, 302, 223, 0, 0, 0);
            }
            int width = (labelLength << 2) + 4;
            rightSoftkeyWidth = width > 40 ? width : 40;
            // The right area is measured back from x 320, mirroring the left softkey.
            if (isPointerOver(320 - rightSoftkeyWidth - 10, 205, rightSoftkeyWidth + 10, 35)) {
                GameCanvas.setTextPalette(1);
                if (rightLabel.equals(getText(0, 20))) {
                    sprites[30].paintFrame(graphics, 25, 280, 223, 0, 0, 0);
                } else {
                    sprites[30].paintFrame(graphics, 3, 302, 223, 0, 0, 0);
                }
            }
            if (isPointerReleasedIn(320 - rightSoftkeyWidth - 10, 205, rightSoftkeyWidth + 10, 35)) {
                injectKey(131072);
                if (rightLabel.equals(getText(0, 20))) {
                    sprites[30].paintFrame(graphics, 25, 280, 223, 0, 0, 0);
                } else {
                    sprites[30].paintFrame(graphics, 3, 302, 223, 0, 0, 0);
                }
            }
            // Only the label matching text 20 is drawn as a string. Other right labels show just
            // the frame.
            if (rightLabel.equals(getText(0, 20))) {
                GameCanvas.drawString(graphics, rightLabel, 310, 223, 10);
            }
            GameCanvas.setTextPalette(0);
        }
    }
}
