import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so this state is shared by the whole application.
 */
final class GameCanvas extends Canvas implements Constants, Callback, Runnable {
	private static Sprite cache;

	private static Sprite bottomLayer;

	public static Sprite[] sprites;

	private static Image backgroundImage;

	private static Image overlayImage;

	private static Graphics screenGraphics;

	public static int screenId;
	public static int frameCounter;
	private static long lastFrameTime;
	private static long elapsedTime2;
	public static int cameraX;
	public static int cameraY;
	public static int frameRate;
	public static int cameraMinY;
	private static int cursor;
	private static boolean needsRedraw;
	private static int delay;
	public static int anchorIndex;
	public static Sprite2 playerSprite;
	private static boolean actionPending;
	private static boolean needsRedraw2;
	private static int[] highlightBounds;
	private static long pauseTimer;
	private static Sprite hudPanel;
	private static short[] itemCounts;
	private static boolean hasAssignment;
	private static int fadeAlpha;
	private static boolean initialised;
	private static Sprite characterSprite;
	private static boolean isNewGame;
	private static boolean isEditing;
	static int[] layoutTypes;
	public static int stage;
	public static boolean soundEnabled;
	private static boolean backgroundDrawn;
	static int blinkTimer;
	private static int messageTimer;
	private static String statusText;
	public static int[][] hitBoxes;
	public static int entityCount;
	public static int[] frameTimers;

	private static final int[] baseScores;

	private static final int[] scoreFactors;

	private static final int[] fastBonuses;

	private static final int[] mediumBonuses;

	private static final int[] animFrames;
	public static boolean musicEnabled;
	public static long elapsedMillis;
	private static boolean dirtyFlag;
	private static int[] slotFlags;
	public static int currentLevel;
	public static int cursor2;
	private static boolean menuActive;
	private static boolean hasMenu;
	public static int cursorX;
	public static int currentScroll;
	public static byte keyMask;
	public static byte healthGain;
	private static byte defaultMusic;
	private static byte defaultCounter;
	public static int bonus;
	public static int coins2;
	public static boolean dialogShown;
	private static boolean bonusAwarded;
	private static boolean menuVisible;
	public static int frameCounter2;
	private static int animTimer;
	public static int pendingScore;
	public static int hudX;
	private static boolean tilesReady;
	private static boolean drawingEnabled;
	public static Sprite2 displayHost;
	public static int hudY;
	public static Sprite2[] units;
	public static int activeCount;
	public static Sprite2[] drawOrder;
	public static int drawCount;
	private static Sprite2[] activeSprites;
	private static int spawnQueueSize;
	private static int[] optionValues;
	private static boolean firstRun;
	private static boolean confirmPending;
	private static boolean blockedFlag;
	private static boolean backLocked;
	private static boolean musicPending;
	public static Sprite2 bossUnit;
	static byte[] saveData;
	private static int saveFlags;
	static int rightMargin;
	
	private static void updateTitle() {
		if (isHeld(0x4004)) {
			startTrack(28, false);
			needsRedraw2 = true;
			cursor2 = 0;
		} else if (isHeld(0x8100)) {
			startTrack(28, false);
			needsRedraw2 = true;
			cursor2 = 1;
		}

		screenGraphics.setColor(0);
		fillMirroredRect(screenGraphics, 0, 0, 320, 240);
		fillMirroredRect(screenGraphics, 0, 0, 320, 240);

		drawMenu(5, 160, 140);

		setMirroredClip(screenGraphics, 0, 0, 320, 240);
		cache.setStyle(7);
		if (!isNewGame) {
			String text = getString(0, 149);
			cache.drawSubstring(screenGraphics, text, 160, 100, 3, 0, text.length());
		} else {
			String text = getString(0, 150);
			cache.drawSubstring(screenGraphics, text, 160, 100, 3, 0, text.length());
		}
		needsRedraw2 = false;

		drawDialog(getString(0, 18), null);

		if (isHeld(0x50020)) {
			if (cursor2 == 0) {
				if (isNewGame) {
					startLevel(false);
				} else {
					cursor2 = 0;
					clearKeys();

					startLevel(true);
				}
			} else {
				needsRedraw2 = true;
				cursor2 = 0;
				if (Sprite2.specialMode || stage == 6) {
					changeScreen(33);
				} else {
					changeScreen(14);
				}
				clearKeys();
			}

		}

		// Back, or a touch in the rightMargin-wide strip at the bottom right, does the same as
		// choosing the second option.
		if (isHeld(0x20000) || isTouched(320 - rightMargin, 215, rightMargin, 25)) {
			needsRedraw2 = true;
			cursor2 = 0;
			if (Sprite2.specialMode || stage == 6) {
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
		displayHost.update();
		if (displayHost.target != null) {
			displayHost.target.update();
		}
		if (displayHost.attachment != null) {
			displayHost.attachment.update();
		}
		// In layout type 5, column 4 of each hit box records whether the host is inside it, so
		// work happens only on entering or leaving. Entering flags only the listed kind and
		// variant pairs with 0x10. Leaving clears 0x10 on any unit except kind 22 and releases its
		// target from 0x100.
		if (layoutTypes[stage] == 5) {
			// Units inside a zone the host enters are activated, and deactivated when it leaves
			for (int i = 0; i < entityCount; i++) {
				int[] box;
				if (Sprite2.intersects(box = hitBoxes[i], displayHost.bounds)) {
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
		if (musicEnabled && (elapsedMillis > 0L) && (screenId == 8)) {
			elapsedMillis -= elapsedTime2;
		}

		if (musicEnabled && (elapsedMillis <= 0L)) {
			changeScreen(12);
		}

		if ((isHeld(2048)))
			Sprite2.altView = !Sprite2.altView;

		// While a script runs, units update only when backLocked is set.
		if (hasRunningScript()) {
			runScripts();
			if ((backLocked)) {
				updateUnits();
			}
		} else {
			updateUnits();
		}
		if (confirmPending) {
			// Returns only once hasRunningScript reports false, so every pending script finishes
			// within this frame.
			while (hasRunningScript()) {
				runScripts();
			}
			confirmPending = false;
		}
		if (!backgroundDrawn) {
			if (sprites[8] != null) {
				for (int i = 0; i < sprites[8].getFrameCount(88); i++) {
					sprites[8].drawFrame(screenGraphics, 88, i, 160, 120, 0, 0, 0);
				}
			}
			// Set even when sprites[8] is null, so this one-time draw is not retried.
			backgroundDrawn = true;
		}
		renderWorld();

		if (bossUnit != null) {
			bossUnit.update();
			bossUnit.draw();
		}

		if ((isHeld(0x40000)) ||
				(isTouched(280, 0, 40, 40))) {
			cursor2 = 0;
			Sprite2.showAlert = false;
			changeScreen(14);
		}

		updateCamera(delay);

		if (Sprite2.showAlert) {
			int frameNum = frameCounter % sprites[3].getFrameCount(48);
			
			sprites[3].drawFrame(screenGraphics, 48, frameNum, 160, 60, 0, 0, 3);
		}

		if (Sprite2.showWarning) {
			int frameNum = 17;
			sprites[13].drawFrame(screenGraphics, frameNum, frameCounter % sprites[13].getFrameCount(frameNum), 130, 60, 0, 0, 3);
		}

		if (Sprite2.showMarker) {
			sprites[11].drawFrame(screenGraphics, 1,
					frameCounter % sprites[11].getFrameCount(1), Sprite2.markerX,
					Sprite2.markerY, 0, 0, 3);
		}
	}

	private static void renderWorld() {
		drawScrollingMap(cameraX, cameraY);
		setClipRect(0, 38, 320, 202);

		drawCount = 0;
		Sprite2 appBody;
		for (int i = 0; i < activeCount; i++) {
			// Flag 0x80 keeps a unit out of the draw list entirely. If the grabbed unit stops
			// being drawable, it is released and its hold offsets are zeroed.
			if ((units[i] != null) && (((appBody = units[i]).flags & 0x80) == 0)) {
				if (((appBody.isVisible()) || ((appBody.flags & 0x10) != 0) || ((appBody.flags & 0x100) != 0))) {
					if ((appBody.kind != 22) && (appBody.kind != 2)
							&& ((!hasRunningScript()) || (appBody.kind != 12)))
						addToDrawOrder(appBody);
				} else if (appBody == Sprite2.grabbed) {
					Sprite2.grabbed.release();
					Sprite2.grabbed = null;
					Sprite2.heldY = 0;
					Sprite2.heldX = 0;
				}
			}
		}

		if ((hasRunningScript())) {
			for (int i = 0; i < spawnQueueSize; i++)
				if ((activeSprites[i] != null) && (activeSprites[i].isVisible()) &&
						((activeSprites[i].flags & 0x80) == 0)) {
					addToDrawOrder(activeSprites[i]);
				}
		}
		// The host is inserted last, so it is drawn after units of the same depth.
		if ((displayHost.flags & 0x80) == 0) {
			addToDrawOrder(displayHost);
		}
		for (int i = 0; i < drawCount; i++) {
			appBody = drawOrder[i];
			appBody.draw();

			Sprite2 current = appBody;
			if ((appBody.attachment != null) && (appBody.attachment.isVisible())
					&& ((appBody.attachment.flags & 0x80) == 0)) {
				appBody.attachment.draw();
			}

			if (current.kind == 21) {
				if ((current.variant == 15) || ((current.variant == 0))) {
				} else if ((hasRunningScript()) || (screenId != 8)) {
				} else {
					sprites[17].drawPart(screenGraphics, 76, 155, 50, 0, 0, 0);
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
					current.icon.drawPart(screenGraphics, 0, 71, 53, 0, 0, 0);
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

						int maxHealth = Sprite2.maxHealthByLevel[currentLevel];

						// Rank 1 widens the bar to 44 pixels with 110% health and rank 2 to 48
						// pixels with 120%; a base of 100 gives 110 and 120. At or below half
						// health the bar flashes.
						if (current.rank == 1) {
							width = 44;
							maxHealth = Sprite2.maxHealthByLevel[currentLevel] * 11 / 10;
						} else if (current.rank == 2) {
							width = 48;
							maxHealth = Sprite2.maxHealthByLevel[currentLevel] * 6 / 5;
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

						sprites[17].drawPart(screenGraphics, 22, 80, 100, 0, 0, 0);
					}
				}
			}
		}
		if ((!hasRunningScript())) {
			drawHud();
			musicPending = false;
		} else if ((backLocked)) {
			drawHud();
		}
		if (Sprite2.hintEnabled) {
			if ((Sprite2.hintForced) ||
					(displayHost.mode == 1)) {
				if ((displayHost.variant == 0) || (displayHost.variant == 74)) {
					int currentMap = 2;

					sprites[11].drawFrame(screenGraphics, currentMap,
							frameCounter % sprites[11].getFrameCount(currentMap), 280, 200, 0, 0, 3);
				}
			}
		}
		if (stage != 3) {
			// Move the letterbox bars towards their target size, at most 50 pixels per frame
			if (cursorX != currentScroll) {
				// A gap of 120 closes as 120, 70, 20, 0. dialogShown is set once the bars are no
				// taller than 38, the top of the world clip.
				int t = cursorX - currentScroll;
				if ((t <= -50) || (t >= 50))
					currentScroll += (t > 0 ? 50 : -50);
				else {
					currentScroll = cursorX;
				}
			}

			screenGraphics.setClip(0, 0, 240, 320);
			if (currentScroll > 0) {
				screenGraphics.setColor(0);
				fillMirroredRect(screenGraphics, 0, 0, 320, currentScroll);
				fillMirroredRect(screenGraphics, 0, 240 - currentScroll, 320, currentScroll);
				if (currentScroll <= 38) {
					dialogShown = true;
				}
			}
		}
		if ((hasRunningScript()) && (blockedFlag)) {
			drawDialog(getString(0, 20), "");
		}
		if (blinkTimer >= 0) {
			// Starting from 0, the text shows at counts 1-3, 8-11 and 16, then the timer stops at
			// -1.
			if (++blinkTimer % 8 < 4) {
				int lastColor = cache.getStyle();

				cache.setStyle(1);
				cache.drawText(screenGraphics, getString(0, 109), 312, 50, 24);

				cache.setStyle(lastColor);
			}
			if (blinkTimer >= 16) {
				blinkTimer = -1;
			}
		}

		if ((messageTimer >= 0) && (statusText != null)) {
			cache.setStyle(0);
			// Style is set to 0 before it is read, so style 0 is what gets restored.
			int lastColor = cache.getStyle();

			cache.setStyle(1);
			cache.drawText(screenGraphics, statusText, 160, 215, 33);

			cache.setStyle(lastColor);
			messageTimer--;
		} else {
			statusText = null;
		}
		if (Sprite2.bossWarning && playerSprite.variant == 240) {
			int frameNum = 17;
			sprites[13].drawFrame(screenGraphics, frameNum,
					frameCounter % sprites[13].getFrameCount(frameNum), 130, 60, 0, 0, 3);
		}
		// This is the same 40x40 corner that opens screen 14 when touched, drawn in its pressed
		// frame while the pointer is inside it.
		if (isPrevPointerInside(280, 0, 40, 40)) {
			sprites[30].drawPart(screenGraphics, 1, 298, 20, 0, 0, 0);
		} else {
			sprites[30].drawPart(screenGraphics, 0, 298, 20, 0, 0, 0);
		}
		if ((musicPending) && (screenId != 14)
				&& (screenId != 21)) {
			drawButtons();
		}
	}

	public static void incrementStat(int i) {
		// Index 3 also marks the bonus as awarded.
		frameTimers[i] += 1;
		if (i == 3)
			bonusAwarded = true;
	}

	private static void resetStats() {
		for (int i = 0; i < 6; i++)
			frameTimers[i] = 0;
	}

	private static void updateResults() {
		int newPlateTimes = baseScores[currentLevel];
		int finishTime = frameTimers[0];

		// The saving and unloading block runs only on the first call, while dirtyFlag is still
		// false. Stage 5 goes straight to screen 9 without recording a score or saving.
		if (!dirtyFlag) {
			unloadLevel();
			pauseBriefly();

			dirtyFlag = true;
			if (stage == 5) {
				stage += 1;

				changeScreen(9);
				return;
			}

			// The best score for each level and stage is a short at 48 + level * 14 + stage * 2,
			// giving seven stage slots per level; level 1, stage 3 reads offset 68.
			if (newPlateTimes > readShort(saveData, 48 + currentLevel * 14 + (stage << 1))) {
				writeShort(saveData, 48 + currentLevel * 14 + (stage << 1), (short) newPlateTimes);
			}

			stage += 1;
			if (stage < 7) {
				// Save progress for the next stage
				defaultMusic = keyMask;
				defaultCounter = healthGain;
				animTimer = frameCounter2;
				writeByte(saveData, 8, currentLevel);
				writeByte(saveData, 10, saveFlags);
				// The byte at 14 + level keeps the highest stage reached in its low nibble and an
				// unlock bit at 0x10. It is only written when the stage rises, and a set 0x10 bit
				// is kept.
				if (((saveData[(14 + currentLevel)] & 0xF) < stage) &&
						(saveData[(14 + currentLevel)] < 16)) {
					new StringBuffer().append("SAVE WITH LOCK: ").append(stage);
					writeByte(saveData, 14 + currentLevel, stage);
				} else if (((saveData[(14 + currentLevel)] & 0xF) < stage) &&
						(saveData[(14 + currentLevel)] >= 16)) {
					new StringBuffer().append("SAVE WITH UNLOCK: ").append(0x10 | stage);
					writeByte(saveData, 14 + currentLevel, 0x10 | stage);
				}
				writeShort(saveData, 42, (short) keyMask);
				writeShort(saveData, 44, (short) healthGain);
				writeShort(saveData, 46, (short) frameCounter2);
				writeShort(saveData, 34, (short) 0);

				persistSave(true);
			} else {
				// Past the last stage, stage is already 7, so this stores 0x10 | 6. Offsets 14 to
				// 16 are the same as 14 + currentLevel for levels 0 to 2.
				if (currentLevel == 0)
					writeByte(saveData, 14, 0x10 | stage - 1);
				else if (currentLevel == 1)
					writeByte(saveData, 15, 0x10 | stage - 1);
				else if (currentLevel == 2) {
					writeByte(saveData, 16, 0x10 | stage - 1);
				}
				// Only levels 0 and 1 move the saved current level forward.
				if (currentLevel < 2) {
					writeByte(saveData, 8, currentLevel + 1);
				}
			}

			startTrack(6, false);
		}

		if ((isHeld(0x50020))) {
			needsRedraw2 = true;
		}

		if (!actionPending) {
			if (needsRedraw2 == true) {
				needsRedraw2 = true;
				// frameCounter is forced to 25 on every pass, so every row with a threshold from 0
				// to 20 is drawn at once. The pending score is added to frameCounter2 and saved
				// only on a pass where frameCounter was 1.
				if (frameCounter == 1) {
					animTimer = frameCounter2 += pendingScore;

					writeShort(saveData, 46, (short) animTimer);

					pendingScore = 0;

					unloadLevel();
				}
				frameCounter = 25;

				screenGraphics.setClip(0, 0, 240, 320);
				drawSplash(-1);

				cache.setStyle(1);
				cache.drawText(screenGraphics, getString(0, 74), 160, 15, 17);

				cache.setStyle(7);

				for (int y = 0; y < 5; y++) {
					if (frameCounter > y * 5) {
						cache.drawText(screenGraphics, getString(0, y + 52), 30,
								60 + y * 20, 6);
					}
				}

				if (frameCounter > 0) {
					cache.drawText(screenGraphics,
							new StringBuffer().append("").append(finishTime).toString(), 290, 60, 10);

					int className = finishTime;
					newPlateTimes += className * scoreFactors[currentLevel];
				}

				if (frameCounter > 5) {
					int late = frameTimers[1];

					int r = late;
					cache.drawText(screenGraphics,
							new StringBuffer().append("").append(r).toString(), 290, 80, 10);
				}

				if (frameCounter > 10) {
					int storyCount = animTimer;
					int r = storyCount;
					cache.drawText(screenGraphics,
							new StringBuffer().append("").append(r).toString(), 290, 100, 10);

					newPlateTimes += r * scoreFactors[currentLevel];
				}

				if (frameCounter > 15) {
					int literatureTitlesCount = frameTimers[3];

					int className = literatureTitlesCount;

					cache.drawText(screenGraphics,
							new StringBuffer().append("").append(className).toString(), 290, 120, 10);
				}
				int param;
				if (frameCounter > 20) {
					int msec = frameTimers[2];

					int r = msec / 1000;

					// Faster completion gives a larger time bonus
					int timeBonus = 0;
					// Time bonus tiers are under 180 s, under 300 s and under 600 s; at 600 s or
					// more there is no bonus.
					if (r < 180)
						timeBonus = fastBonuses[currentLevel];
					else if (r < 300)
						timeBonus = mediumBonuses[currentLevel];
					else if (r < 600)
						timeBonus = animFrames[currentLevel];
					// Elapsed milliseconds are shown as m:ss, so 125000 ms becomes "2:05".
					String typeName = new StringBuffer().append(r / 60).append(":").toString();

					if ((param = r % 60) < 0) {
						param = -param;
					}
					if (param < 10) {
						typeName = new StringBuffer().append(typeName).append("0").toString();
					}
					cache.drawText(screenGraphics, new StringBuffer().append(typeName).append(param).toString(), 291, 140, 10);

					newPlateTimes += timeBonus;
				}
				cache.drawText(screenGraphics, getString(0, 75), 30, 160, 6);
				cache.drawText(screenGraphics, "1", 290, 160, 10);
				param = newPlateTimes + baseScores[currentLevel];

				cache.drawText(screenGraphics, getString(0, 57), 30, 180, 6);
				cache.setStyle(1);
				cache.drawText(screenGraphics,
						new StringBuffer().append("").append(param).toString(), 290, 180, 10);

				drawDialog("", getString(0, 17));
			}
		} else {
			pauseBriefly();

			needsRedraw2 = true;

			updateMessageScreen();
		}

		if ((isHeld(0x50020))) {
			// Before stage 6 this shows the message screen, at stage 6 it goes to screen 9, and
			// after the last stage the stage resets and screen 24 opens.
			if (stage < 7) {
				if (stage == 6)
					changeScreen(9);
				else {
					actionPending = true;
					cursor2 = 0;
					needsRedraw2 = true;
				}
			} else {
				stage = 0;
				cursor2 = 0;
				changeScreen(24);
			}
		}
	}

	private static void drawProgressBar(int loadState, int current) {
		screenGraphics.setColor(14237252);

		fillMirroredRect(screenGraphics, 13, 210, 294, 11);
		screenGraphics.setColor(8159358);

		fillMirroredRect(screenGraphics, 15, 211, 290, 9);
		if (loadState > 0) {
			screenGraphics.setColor(16777215);

			// Loading is complete at 48 steps; 24 steps fill 147 of the 294 pixels.
			fillMirroredRect(screenGraphics, 13, 211, loadState * 294 / 48, 9);
		}

		cache.drawText(screenGraphics, getString(0, 26), 160, 221, 17);
	}

	private static void loadStage(int index) {
		Sprite2.stateCounter = 0;
		if (index >= 0) {
			Sprite2.initState(1);
		}
		Sprite2.stateIndex = 0;
		Sprite2.stateFlags = 0;
		for (int i = 0; i <= index; i++) {
			Sprite2.applyState(slotFlags[index]);
		}
		// Stage 8 clears state bits 1, 2 and 4.
		if (stage == 8) {
			Sprite2.stateFlags &= 0xFFFFFFFE;
			Sprite2.stateFlags &= 0xFFFFFFFD;
			Sprite2.stateFlags &= 0xFFFFFFFB;
		}
	}

}
