import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static. Drawing goes through the shared graphics field, and helpers that clip to
 * the 240x280 play band put back the full 240x320 clip before returning.
 */
public final class GameCanvas extends Canvas implements Runnable{

	static int tickCount;
	static byte[][] dataTables;
	static int selectedIndex;
	static boolean paused;
	static boolean soundEnabled;
	static Unit[] units;
	static Sprite2[] sprites;
	static boolean redrawNeeded;
	static int currentState;
	static int lastKey=-1;
	static int currentSceneId =-1;
	static int frameCount = 0;
	static int frameCounter2;
	static boolean keyPressed;
	
	
	static int elapsedTicks;
	static int bonusTicks;
	
	static Sprite[] buttons;
	static Sprite[] buttonSprites2;
	static Sprite[] menuItems;
	static Sprite[] cardsC;
	static Sprite[] barSprites;
	static Sprite[] cards;
	static Sprite[] helpItems;
	static Sprite[] arrows;
	static Sprite2[] bannerSprites;
	static Sprite2[] buttonSprites;
	static Image[] hudImages;
	static Image[] images;
	
	static int score;
	static boolean highlighted;
	static int sceneMode;
	static int enemyIndex;
	static int unitCount;
	static int fadeStep;
	static int enemyCount;
	static boolean gameOver;
	static boolean levelCleared;
	static int panelX;
	static int panelY;
	static int hudX;
	static int hudY;
	static boolean animating;
	static int animationFrame;
	static boolean animationPending;
	static boolean flagAf;
	static boolean flagAg;
	static boolean flagAh;
	static int fadeLevel;
	static short[] collisionData;
	static int textWidth;
	static int textHeight;
	static boolean actionDone = false;
	static boolean baseIndex;
	static boolean[] touchMaskA;
	static boolean[] touchMaskB;
	static byte[] actionWeights;
	static int activeGroup = -1;
	static boolean loadingGroup = false;
	static byte[] dataEd;
	static byte[] dataEe;
	static byte[] dataEf;
	static byte[] dataEg;
	static byte[] dataEh;
	static int scrollWidth;
	static int scrollHeight;
	static int buttonState;
	static byte[] dataEw;
	static int[] hitRect;
	static boolean gcPending;
	static byte[] dataHj;
	static boolean pathInitDone;
	static boolean pathFinished;
	static int targetX;
	static int targetY;
	static int startTick;
	static int[] effectSlots;
	static int activeEffects;
	static int[] markerPositions;
	static boolean effectsActive;
	static boolean effectsEnabled;
	static int wheelAngleStart;
	static int wheelAngle;
	static int wheelSpeed;
	static boolean wheelStopped;
	static int wheelOffsetX;
	static int wheelTick;
	/**
	 * unloadStage uses this as its step counter, 0 to 7, and -1 once done.
	 */
	static byte inputDelay;
	static int pathSegments;
	static int pathSegment;
	static int pathStartXBase;
	static int pathEndY;
	static int pathEndX;
	static int pathEndYAlt;
	static int pathStartYBase;
	static int pathBottomY;
	static boolean pathActive;
	static int[][] pathPoints;
	static int[][] pathControls;
	static int pathStartTick;
	static int pathDrawX;
	static int pathDrawY;
	static int boardCols;
	static int pathPosY;
	static int badgeValue;
	static byte[][] dataIw;
	static byte[] dataIg;
	static boolean[] flagsIh;
	static int[] bubbles;
	static byte[] dataIz;
	static boolean[] flagsJc;
	static boolean[] flagsKo;
	static boolean[] flagsKp;
	static short[] shortsKq;
	static byte[] dataLa;
	static byte[] dataLx;
	static byte[] dataLy;
	static byte[] dataLz;
	static byte[] dataLa2;
	static byte[] dataLb;
	static byte[][] dataLc;
	static byte[] dataLd;
	static Graphics graphics;
	static long clockMillis;

	// Each effect slot packs x, y, progress and (side * 3 + count) into one int, one byte each.
	static final void updateEffects(boolean clipTop, int limitY, boolean clipBottom) throws Exception {
		if (clipTop) {
			// This is the 240x280 band below the top 20 rows. Line 201 restores the full 240x320
			// clip.
			graphics.setClip(0, 20, 240, 280);
		}
		for (int index = 0; index < effectSlots.length; index++) {
			if (effectSlots[index] != 0) {
				int baseX = 'ÿ' & effectSlots[index] >> 24;
				int baseY = 'ÿ' & effectSlots[index] >> 16;
				int drawY = 30 + baseY + 20;
				int progress = 'ÿ' & effectSlots[index] >> 8;
				int side = (255 & effectSlots[index]) / 3;
				int count = (255 & effectSlots[index]) % 3;
				int fromX;
				int fromY;
				int toX;
				int toY;
				if (side == 0) {
					fromX = baseX * 2;
					fromY = 0;
					toX = fromX - drawY;
					toY = 320;
				} else {
					fromX = 240;
					fromY = baseX * 2;
					toX = 240 - drawY;
					toY = fromY + 320;
				}
				// Linear travel by percent. With side 0, baseX 60, baseY 10 and progress 50: fromX
				// 120, toX 60, so curX = 120 - 60 * 50 / 100 = 90 and curY = 160.
				int curX = fromX - (fromX - toX) * progress / 100;
				int curY = fromY - (fromY - toY) * progress / 100;
				// count 0, 1 or 2 draws 1, 3 or 5 particles per frame.
				for (int n = 0; n < count * 2 + 1; n++) {
					int px = curX + GloftDEHO.randomRange(-5, 6);
					int py = curY + GloftDEHO.randomRange(-5, 6);
					switch (GloftDEHO.randomRange(0, 6)) {
					case 0:
						fillRectColor(px, py, GloftDEHO.randomRange(1, 3), GloftDEHO.randomRange(1, 3), 16310344);
						break;
					case 1:
						fillRectColor(px, py, GloftDEHO.randomRange(1, 3), GloftDEHO.randomRange(1, 3), 13662456);
						break;
					case 2:
						fillRectColor(px, py, GloftDEHO.randomRange(1, 3), GloftDEHO.randomRange(1, 3), 16277632);
						break;
					case 3:
						fillRectColor(px, py, GloftDEHO.randomRange(1, 3), GloftDEHO.randomRange(1, 3), 5824736);
						break;
					case 4:
						fillRectColor(px, py, GloftDEHO.randomRange(1, 3), GloftDEHO.randomRange(1, 3), 16316624);
						break;
					case 5:
						fillRectColor(px, py, 2, 2, 13662456);
						fillRectColor(px + 1, py + 1, 2, 2, 13662456);
					}
				}
				// 3 percent per call, so a streak lasts about 34 calls unless limitY ends it
				// sooner.
				progress += 3;
				// A slot ends once progress passes 100 or once the y drawn this frame is below
				// limitY. Ending it also lowers activeEffects, so each slot must be cleared only
				// here.
				if (progress <= 100 && curY <= limitY) {
					// Progress is at least 3 after the first update, so a repacked slot is never 0
					// and cannot be mistaken for an empty one. count must stay below 3 and side
					// small enough that count + 3 * side fits in a byte, or the / 3 and % 3
					// decoding above breaks.
					effectSlots[index] = (baseX & 255) << 24 | (baseY & 255) << 16 | (progress & 255) << 8
							| 255 & (count + 3 * side);
				} else {
					activeEffects--;
					effectSlots[index] = 0;
				}
			}
		}
		if (clipBottom) {
			graphics.setClip(0, 0, 240, 320);
		}
		// effectsActive is recomputed only when effectsEnabled is set; otherwise it keeps its last
		// value. The early return is safe because the clip was already restored above.
		if (effectsEnabled) {
			effectsActive = false;
			for (int index = 0; index < effectSlots.length; index++) {
				if (effectSlots[index] != 0) {
					effectsActive = true;
					return;
				}
			}
		}
	}

	static final void resetWheel(int mode) {
		// mode 1 starts at speed 0 to ramp up; any other mode starts at 70 to ramp down.
		wheelAngleStart = GloftDEHO.randomRange(0, 179);
		wheelAngle = wheelAngleStart;
		wheelTick = (int) clockMillis;
		if (mode == 1) {
			wheelSpeed = 0;
		} else {
			wheelSpeed = 70;
		}
		wheelStopped = false;
	}

	static final void drawTitleGrid(int y, int offsetX) {
		if (y - 20 < 296 - scrollHeight) {
			// Camera.image is drawn twice, 256 pixels apart, so it wraps horizontally by
			// scrollWidth. The anchor 20 is TOP | LEFT.
			graphics.setClip(0, y, 256 - scrollWidth + offsetX, 2);
			graphics.drawImage(Camera.image, -scrollWidth + offsetX, 20 - scrollHeight, 20);
			graphics.setClip(offsetX + 256 - scrollWidth, y, scrollWidth + 2 * offsetX, 2);
			graphics.drawImage(Camera.image, 256 - scrollWidth + offsetX, 20 - scrollHeight, 20);
		} else {
			// Rows past 296 - scrollHeight take their pixels from a second copy placed at 316 -
			// scrollHeight, and the clip starts one row higher.
			graphics.setClip(0, y - 1, 256 - scrollWidth + offsetX, 2);
			graphics.drawImage(Camera.image, -scrollWidth + offsetX, 20 + (280 - scrollHeight) + 16, 20);
			graphics.setClip(offsetX + 256 - scrollWidth, y - 1, scrollWidth + 2 * offsetX, 2);
			graphics.drawImage(Camera.image, 256 - scrollWidth + offsetX, 20 + (280 - scrollHeight) + 16, 20);
		}
	}

	static final void spinWheel(int dir) throws Exception {
		for (int y = 20 + buttonState; y <= 300; y += 2) {
			drawTitleGrid(y, wheelOffsetX);
			// The offset is computed after drawing, so each row uses the angle of the row above
			// it. The first row reuses the offset left from the previous call.
			wheelOffsetX = GloftDEHO.sin(wheelAngle) * wheelSpeed >> 8;
			wheelAngle = (wheelAngle + 16) % 360;
		}
		// The start angle moves 30 degrees per call, so the wave shifts between frames rather than
		// standing still.
		wheelAngleStart = (wheelAngleStart + 30) % 360;
		wheelAngle = wheelAngleStart;
		if (dir == -1) {
			// The speed ramps linearly over 1500 of the units elapsedSince returns: down from 70
			// when dir is -1, up from 0 otherwise. 750 gives 35 either way.
			wheelSpeed = 70 - 70 * elapsedSince(wheelTick) / 1500;
		} else {
			wheelSpeed = 70 * elapsedSince(wheelTick) / 1500;
		}
		// Integer division keeps wheelSpeed inside 0..70 until 70 * elapsed / 1500 reaches 71,
		// which first happens at 1522.
		if (wheelSpeed > 70 || wheelSpeed < 0) {
			wheelStopped = true;
		}
		graphics.setClip(0, 0, 240, 320);
	}

	static final boolean waitForPath(int tileX, int tileY) {
		// Setup runs only while pathInitDone is false. These methods never clear it, so the next
		// run needs it reset first.
		if (!pathInitDone) {
			pathFinished = false;
			startTick = (int) clockMillis;
			int[] screen = { 0, 0 };
			// Tile coordinates are shifted left by 6 (64 per tile) before conversion; the + 20
			// adds the top band.
			Camera.toScreen(tileX << 6, tileY << 6, screen);
			targetX = screen[0];
			targetY = screen[1] + 20;
			Camera.sprites[Camera.baseIndex + 3].frameIndex = 0;
			pathInitDone = true;
		}
		int remaining = targetY - 50 * elapsedSince(startTick) / 1000;
		graphics.setClip(0, 20, 240, 280);
		drawSprite(graphics, Camera.baseIndex + 3, 17, targetX, remaining, Camera.sprites, true);
		graphics.setClip(0, 0, 240, 320);
		// The sprite rises at 50 pixels per unit of 1000 elapsed. With targetY 170, true is first
		// returned at 3420.
		if (remaining < 0) {
			return true;
		}
		return false;
	}

	static final boolean finishPathStep(int tileX, int tileY) {
		if (!pathInitDone) {
			startTick = (int) clockMillis;
			int[] screen = { 0, 0 };
			Camera.toScreen(tileX << 6, tileY << 6, screen);
			targetX = screen[0];
			targetY = screen[1] + 20;
			Camera.sprites[Camera.baseIndex + 3].frameIndex = 0;
			pathInitDone = true;
		}
		int elapsed = 50 * elapsedSince(startTick) / 1000;
		graphics.setClip(0, 20, 240, 280);
		drawSprite(graphics, Camera.baseIndex + 3, 17, targetX, elapsed, Camera.sprites, true);
		graphics.setClip(0, 0, 240, 320);
		// This is the reverse of waitForPath: the sprite descends from y 0 at 50 per 1000 until it
		// reaches targetY. pathFinished is left untouched.
		if (elapsed >= targetY) {
			return true;
		}
		return false;
	}

	static final boolean waitForTarget(int unit) {
		// The first call only sets up and returns false without drawing. pathFinished is set only
		// when the sprite leaves the top of the screen.
		if (!pathInitDone) {
			pathFinished = false;
			startTick = (int) clockMillis;
			units[unit].layout();
			targetX = units[unit].screenPos[0];
			targetY = units[unit].screenPos[1] - 15;
			Camera.sprites[Camera.baseIndex + 3].frameIndex = 0;
			pathInitDone = true;
		} else {
			graphics.setClip(0, 20, 240, 280);
			int remaining = targetY - 50 * elapsedSince(startTick) / 1000;
			drawSprite(graphics, Camera.baseIndex + 3, 17, targetX, remaining, Camera.sprites, false);
			graphics.setClip(0, 0, 240, 320);
			if (remaining < 0) {
				pathFinished = true;
				return true;
			}
		}
		return false;
	}

	static final void unloadSprite(int index, int slot, Sprite[] spriteGroup, Sprite2[] frames) {
		unloadGroupSlot(index, slot, spriteGroup, frames, 0);
	}

	static final void unloadGroupSlot(int index, int slot, Sprite[] spriteGroup, Sprite2[] frames, int group) {
		frames[slot] = null;
		// The frame slot is always cleared. The layer cell is released only when the layer is
		// still loaded.
		if (spriteGroup[index] != null) {
			clearLayerCell(index, group, spriteGroup);
			spriteGroup[index] = null;
		}
	}

	// Frees one group of resources per call; the step counter wraps to -1 after the last step.
	static final void unloadStage(boolean keep) {
		// The step counter is inputDelay. Step 6 only collects garbage and logs, step 7 falls into
		// the empty default, and a call made at -1 does nothing but move the counter back to 0.
		switch (inputDelay) {
		case 0:
			Sprite.GameSlot = null;
			dataLa = null;
			actionWeights = null;
			hitRect = null;
			markerPositions = null;
			dataEw = null;
			touchMaskA = null;
			touchMaskB = null;
			dataHj = null;
			dataEd = null;
			dataEe = null;
			dataEf = null;
			dataEg = null;
			dataEh = null;

			// With keep set, the effect slots, bubbles and their related flags and data survive
			// this step.
			if (!keep) {
				effectSlots = null;
				bubbles = null;
				dataIg = null;
				flagsIh = null;
				dataIz = null;
				flagsKo = null;
				flagsKp = null;
				shortsKq = null;
			}

			dataLx = null;
			dataLy = null;
			dataLz = null;
			dataLd = null;
			dataLa2 = null;
			dataLb = null;
			dataLc = (byte[][]) null;
			flagsJc = null;
			dataIw = (byte[][]) null;
			shortsKq = null;
			collisionData = null;
			Camera.mapBuffer = null;
			break;
		case 1:
			if (buttons != null && sprites != null) {
				// The bound is inclusive, so buttons, sprites and units need at least unitCount +
				// fadeStep + enemyCount + 1 entries. Slot 13 is released through layer group 1,
				// all others through group 0.
				for (int slot = 0; slot <= unitCount + fadeStep + enemyCount; slot++) {
					if (slot == 13) {
						unloadGroupSlot(slot, slot, buttons, sprites, 1);
					} else {
						unloadSprite(slot, slot, buttons, sprites);
					}
					if (units != null) {
						units[slot] = null;
					}
				}
			}
			buttons = null;
			units = null;
			sprites = null;
			break;
		case 2:
			if (images != null) {
				for (int index = 0; index < images.length; index++) {
					images[index] = null;
				}
				images = null;
			}
			if (hudImages != null) {
				for (int index = 0; index < hudImages.length; index++) {
					hudImages[index] = null;
				}
				hudImages = null;
			}
			break;
		case 3:
			if (!keep) {
				GloftDEHO.resourceCache = null;
				GloftDEHO.resourceTable = null;
				GloftDEHO.resourceIndex = null;
				GloftDEHO.resourceOffsets = null;
				GloftDEHO.resourceSizes = null;
				GloftDEHO.resourceNames = null;
				GloftDEHO.resourceBuffer = null;
				GloftDEHO.resourceFlags = null;
				GloftDEHO.resourceExtra = null;
			}
			break;
		case 4:
			if (!keep) {
				resetBarsAndCards(true);
				helpItems = null;
				// Nulling and collecting before reallocating lets the old arrays be freed before
				// the new ones take memory.
				System.gc();
				if (helpItems != null) {
					helpItems = null;
				}
				helpItems = new Sprite[14];
				System.gc();
				if (buttonSprites != null) {
					buttonSprites = null;
				}
				buttonSprites = new Sprite2[75];
				if (buttonSprites2 != null) {
					buttonSprites2 = null;
				}
				buttonSprites2 = new Sprite[7];
				if (barSprites != null) {
					barSprites = null;
				}
				barSprites = new Sprite[17];
				if (GameCanvas.cards != null) {
					GameCanvas.cards = null;
				}
				GameCanvas.cards = new Sprite[6];
				menuItems = null;
				cardsC = null;
				break;
			} else {
				// These pairs mirror the createSprite calls of loadStageA, loadStageB, loadStageD
				// and loadStageE. Keep them in step with those calls.
				unloadSprite(0, 13, buttonSprites2, buttonSprites);
				unloadSprite(0, 14, buttonSprites2, buttonSprites);
				unloadSprite(4, 15, buttonSprites2, buttonSprites);
				unloadSprite(3, 51, buttonSprites2, buttonSprites);
				unloadSprite(3, 52, buttonSprites2, buttonSprites);
				unloadSprite(5, 65, buttonSprites2, buttonSprites);
				unloadSprite(1, 64, buttonSprites2, buttonSprites);
				unloadSprite(2, 67, buttonSprites2, buttonSprites);
				unloadSprite(6, 66, buttonSprites2, buttonSprites);
				unloadSprite(16, 35, barSprites, buttonSprites);
				unloadSprite(3, 41, GameCanvas.cards, buttonSprites);
				unloadSprite(5, 53, GameCanvas.cards, buttonSprites);
				unloadSprite(13, 73, helpItems, buttonSprites);
				unloadSprite(13, 74, helpItems, buttonSprites);
			}
			break;
		case 5:
			Camera.reset();
			Camera.mapLayer = null;
			Camera.mapTiles = null;
			Camera.tileImages = null;
			Camera.tileSet = null;
			Camera.mapFlag = null;
			Camera.mapBytes = (byte[][]) null;
			Camera.mapHeader = null;
			Camera.mapOffsets = null;
			Camera.mapSizes = null;
			Camera.mapFlags = null;
			Camera.mapTable = null;
			Camera.mapAux = null;
			Camera.mapColors = null;
			Camera.mapCounts = null;
			Camera.mapShorts = (short[][]) null;
			break;
		case 7:
			// A failure to close is ignored, so the step counter still advances and the arrays
			// below are still reallocated.
			try {
				GloftDEHO.closeArchive();
			} catch (Exception ex) {
			}
			Sprite.GameClock = null;
			if (hudImages != null) {
				hudImages = null;
			}
			hudImages = new Image[14];
			if (images != null) {
				images = null;
			}
			images = new Image[1];
		default:
		}
		System.gc();
		Hud.log(new StringBuffer().append("MASSIVE UNLOAD MINIGAME=").append(keep).append(" STEP ").append(inputDelay)
				.toString());
		inputDelay++;
		// Eight steps, 0 to 7, then -1.
		if (inputDelay == 8) {
			inputDelay = -1;
		}
	}

	static final void loadStageAFull() throws Exception {
		loadStageA(true);
	}

	static final void loadStageA(boolean full) throws Exception {
		// In each run of loads from one archive, the first call passes true as the sixth argument
		// and the last passes true as the seventh. Keep that pairing when adding or reordering
		// layers.
		loadLayerWithFrames(0, 0, buttonSprites2, "/8", 1, true, false, full);
		loadLayer(1, 0, buttonSprites2, "/8", false, false, full);
		loadLayer(2, 0, buttonSprites2, "/8", false, false, full);
		loadLayerWithFrames(3, 0, buttonSprites2, "/8", 1, false, false, full);
		loadLayerWithFrames(4, 0, buttonSprites2, "/8", 1, false, false, full);
		loadLayerWithFrames(5, 0, buttonSprites2, "/8", 1, false, false, full);
		loadLayerWithFrames(6, 0, buttonSprites2, "/8", 1, false, true, full);
		if (full) {
			createSprite(0, 13, buttonSprites2, buttonSprites);
			createSprite(0, 14, buttonSprites2, buttonSprites);
			createSprite(4, 15, buttonSprites2, buttonSprites);
			createSprite(3, 51, buttonSprites2, buttonSprites);
			createSprite(3, 52, buttonSprites2, buttonSprites);
			createSprite(5, 65, buttonSprites2, buttonSprites);
			createSprite(1, 64, buttonSprites2, buttonSprites);
			createSprite(2, 67, buttonSprites2, buttonSprites);
			createSprite(6, 66, buttonSprites2, buttonSprites);
		}
		System.gc();
	}

	static final void loadStageBFull() throws Exception {
		loadStageB(true);
	}

	static final void loadStageB(boolean full) throws Exception {
		GloftDEHO.openArchive("/13");
		loadingGroup = true;
		for (int index = 0; index < 16; index++) {
			// Only layer indices listed in dataEe are loaded. Layers 11 and 13 take 2 frames, and
			// activeGroup is set before each of them.
			if (!notContains(dataEe, index)) {
				if (index == 11) {
					activeGroup = 0;
					loadLayerWithFrames(11, 0, barSprites, "/13", 2, false, false, full);
					setLayerFrame(11, 0, barSprites);
				} else if (index == 13) {
					activeGroup = 1;
					loadLayerWithFrames(13, 0, barSprites, "/13", 2, false, false, full);
					setLayerFrame(13, 1, barSprites);
				} else {
					loadLayerWithFrames(0 + index, 0, barSprites, "/13", 1, false, false, full);
				}
			}
		}
		loadLayerWithFrames(16, 0, barSprites, "/13", 1, false, false, full);
		loadingGroup = false;
		GloftDEHO.openArchive("/14");
		loadLayerWithFrames(0, 0, GameCanvas.cards, "/14", 1, false, false, full);
		loadLayer(1, 0, GameCanvas.cards, "/14", false, false, full);
		loadLayerWithFrames(2, 0, GameCanvas.cards, "/14", 1, false, false, full);
		loadLayerWithFrames(3, 0, GameCanvas.cards, "/14", 1, false, false, full);
		loadLayerWithFrames(5, 0, GameCanvas.cards, "/14", 2, false, false, full);
		GloftDEHO.closeArchive();
		if (full) {
			createSprite(1, 11, GameCanvas.cards, buttonSprites);
			createSprite(1, 12, GameCanvas.cards, buttonSprites);
			for (int index = 0; index < 16; index++) {
				createSprite(0 + index, 19 + index, barSprites, buttonSprites);
			}
			createSprite(16, 35, barSprites, buttonSprites);
			createSprite(0, 8, GameCanvas.cards, buttonSprites);
			createSprite(0, 9, GameCanvas.cards, buttonSprites);
			createSprite(3, 41, GameCanvas.cards, buttonSprites);
			createSprite(2, 36, GameCanvas.cards, buttonSprites);
			createSprite(2, 37, GameCanvas.cards, buttonSprites);
			createSprite(2, 39, GameCanvas.cards, buttonSprites);
			createSprite(2, 10, GameCanvas.cards, buttonSprites);
			createSprite(2, 5, GameCanvas.cards, buttonSprites);
			createSprite(5, 53, GameCanvas.cards, buttonSprites);
		}
		System.gc();
	}

	static final void resetBarsAndCards(boolean keep) {
		barSprites = null;
		GameCanvas.cards = null;
		// Both arrays are dropped and garbage is collected before the new ones are allocated.
		System.gc();
		if (barSprites != null) {
			barSprites = null;
		}
		barSprites = new Sprite[17];
		if (GameCanvas.cards != null) {
			GameCanvas.cards = null;
		}
		GameCanvas.cards = new Sprite[6];
	}

	static final void loadStageCFull() throws Exception {
		loadStageC(true);
	}

	static final void loadStageC(boolean full) throws Exception {
		loadLayerWithFrames(0, 0, menuItems, "/10", 1, true, false, full);
		loadLayerWithFrames(2, 0, menuItems, "/10", 1, false, false, full);
		loadLayer(1, 0, menuItems, "/10", false, true, full);
		if (full) {
			createSprite(0, 0, menuItems, buttonSprites);
			createSprite(0, 1, menuItems, buttonSprites);
			createSprite(0, 2, menuItems, buttonSprites);
			createSprite(0, 3, menuItems, buttonSprites);
			createSprite(0, 46, menuItems, buttonSprites);
			createSprite(0, 47, menuItems, buttonSprites);
			createSprite(2, 31, menuItems, buttonSprites);
			createSprite(1, 4, menuItems, buttonSprites);
		}
		System.gc();
	}

	static final void loadStageDFull() throws Exception {
		loadStageD(true);
	}

	static final void loadStageD(boolean full) throws Exception {
		loadLayerWithFrames(0, 0, cardsC, "/11", 1, true, false, full);
		loadLayerWithFrames(1, 0, cardsC, "/11", 1, false, true, full);
		activeGroup = 2;
		loadLayerWithFrames(13, 0, helpItems, "/12", 4, true, true, full);
		setLayerFrame(13, 2, helpItems);
		loadLayerWithFrames(7, 0, barSprites, "/13", 1, true, true, full);
		if (full) {
			createSprite(0, 56, cardsC, buttonSprites);
			createSprite(0, 57, cardsC, buttonSprites);
			createSprite(0, 58, cardsC, buttonSprites);
			createSprite(1, 59, cardsC, buttonSprites);
			createSprite(1, 60, cardsC, buttonSprites);
			createSprite(1, 61, cardsC, buttonSprites);
			createSprite(1, 62, cardsC, buttonSprites);
			createSprite(1, 63, cardsC, buttonSprites);
			createSprite(13, 73, helpItems, buttonSprites);
			createSprite(7, 26, barSprites, buttonSprites);
		}
		System.gc();
	}

	static final void loadStageEFull() throws Exception {
		loadStageE(true);
	}

	static final void loadStageE(boolean full) throws Exception {
		GloftDEHO.openArchive("/12");
		loadLayerWithFrames(0, 0, helpItems, "/12", 1, false, false, full);
		loadLayerWithFrames(1, 1, helpItems, "/12", 1, false, false, full);
		loadLayerWithFrames(2, 0, helpItems, "/12", 1, false, false, full);
		loadLayerWithFrames(3, 0, helpItems, "/12", 1, false, false, full);
		loadLayerWithFrames(4, 0, helpItems, "/12", 2, false, false, full);
		loadLayerWithFrames(13, 0, helpItems, "/12", 4, false, false, full);
		GloftDEHO.closeArchive();
		arrows = new Sprite[14];
		bannerSprites = new Sprite2[14];
		// The arrows and bannerSprites arrays are replaced on every call, and their sprites are
		// created even when full is false.
		loadLayerWithFrames(5, 0, arrows, "/6", 1, true, false, full);
		loadLayerWithFrames(6, 0, arrows, "/6", 1, false, false, full);
		createSprite(5, 5, arrows, bannerSprites);
		createSprite(6, 6, arrows, bannerSprites);
		for (int index = 0; index < 5; index++) {
			loadLayerWithFrames(7 + index, 0, arrows, "/6", 1, false, false, full);
			createSprite(7 + index, 7 + index, arrows, bannerSprites);
		}
		loadLayer(12, 0, arrows, "/6", false, false, full);
		loadLayer(13, 0, arrows, "/6", false, false, full);
		createSprite(12, 12, arrows, bannerSprites);
		createSprite(13, 13, arrows, bannerSprites);
		GloftDEHO.closeArchive();
		arrows[5].setRect(0, 0, -1, -1);
		arrows[6].setRect(0, 0, -1, -1);
		arrows[12].setRect(0, 0, -1, -1);
		arrows[13].setRect(0, 0, -1, -1);
		for (int index = 0; index < 5; index++) {
			arrows[7 + index].setRect(0, 0, -1, -1);
		}
		GloftDEHO.openArchive("/14");
		// The throwaway arrays are sized like cards and barSprites so each layer index lands in
		// the same slot before it is moved into helpItems.
		Sprite[] groupA = new Sprite[6];
		loadLayerWithFrames(2, 0, groupA, "/14", 1, false, false, full);
		helpItems[5] = groupA[2];
		GloftDEHO.closeArchive();
		GloftDEHO.openArchive("/13");
		Sprite[] groupB = new Sprite[17];
		loadLayerWithFrames(16, 0, groupB, "/13", 1, false, false, full);
		helpItems[12] = groupB[16];
		GloftDEHO.openArchive("/13");
		Sprite[] groupC = new Sprite[17];
		loadLayerWithFrames(0, 0, groupC, "/13", 1, false, false, full);
		loadLayerWithFrames(1, 0, groupC, "/13", 1, false, false, full);
		loadLayerWithFrames(2, 0, groupC, "/13", 1, false, false, full);
		loadLayerWithFrames(3, 0, groupC, "/13", 1, false, false, full);
		loadLayerWithFrames(6, 0, groupC, "/13", 1, false, false, full);
		loadLayerWithFrames(4, 0, groupC, "/13", 1, false, false, full);
		GloftDEHO.closeArchive();
		helpItems[6] = groupC[0];
		helpItems[7] = groupC[1];
		helpItems[8] = groupC[2];
		helpItems[9] = groupC[3];
		// Layers 6 and 4 are loaded in that order and map to helpItems 10 and 11.
		helpItems[10] = groupC[6];
		helpItems[11] = groupC[4];
		if (full) {
			createSprite(0, 68, helpItems, buttonSprites);
			createSprite(0, 70, helpItems, buttonSprites);
			createSprite(1, 69, helpItems, buttonSprites);
			createSprite(2, 71, helpItems, buttonSprites);
			createSprite(3, 72, helpItems, buttonSprites);
			createSprite(4, 53, helpItems, buttonSprites);
			createSprite(5, 36, helpItems, buttonSprites);
			createSprite(5, 37, helpItems, buttonSprites);
			createSprite(6, 19, helpItems, buttonSprites);
			createSprite(7, 20, helpItems, buttonSprites);
			createSprite(8, 21, helpItems, buttonSprites);
			createSprite(9, 22, helpItems, buttonSprites);
			createSprite(10, 25, helpItems, buttonSprites);
			createSprite(11, 23, helpItems, buttonSprites);
			createSprite(13, 73, helpItems, buttonSprites);
			createSprite(13, 74, helpItems, buttonSprites);
			createSprite(12, 35, helpItems, buttonSprites);
		}
		System.gc();
	}

	static final void initPath() throws Exception {
		pathStartTick = (int) clockMillis;
		pathActive = true;
		pathSegments = GloftDEHO.randomRange(3, 5);
		if (pathPoints == null) {
			if (pathPoints != null) {
				pathPoints = (int[][]) null;
			}
			// pathPoints holds pathSegments - 1 interior points and pathControls one per segment,
			// so these sizes allow at most 4 segments.
			pathPoints = new int[3][2];
			if (pathControls != null) {
				pathControls = (int[][]) null;
			}
			pathControls = new int[4][2];
		}
		for (int index = 0; index < 3; index++) {
			pathPoints[index][0] = 0;
			pathPoints[index][1] = 0;
		}
		for (int index = 0; index < 4; index++) {
			pathControls[index][0] = 0;
			pathControls[index][1] = 0;
		}
		pathStartXBase = 30;
		pathEndY = 290;
		pathStartYBase = 30;
		pathBottomY = 210;
		int endAngle = GloftDEHO.randomRange(5, 44);
		// The end point lies 363 * cos and 363 * sin, each shifted right by 8, from (30, 290) at
		// an angle of 5 to 44 degrees.
		pathEndX = pathStartXBase + (363 * GloftDEHO.cos(endAngle) >> 8);
		pathEndYAlt = pathEndY - (363 * GloftDEHO.sin(endAngle) >> 8);
		// Interior points are evenly spaced in x on the straight line. With 3 segments and
		// pathEndX 300: x = 30 + 270 / 3 = 120 and 30 + 540 / 3 = 210.
		for (int index = 0; index < pathSegments - 1; index++) {
			pathPoints[index][0] = pathStartXBase + (pathEndX - pathStartXBase) * (index + 1) / pathSegments;
			pathPoints[index][1] = interpolate(pathStartXBase, pathEndY, pathEndX, pathEndYAlt, pathPoints[index][0]);
		}
		// Each control point sits at the x midpoint of its segment (75, 165, 255 in the same
		// example), on the line from (30, 210) to the end point. That line is higher than the
		// chord, so every segment bows upward.
		for (int index = 0; index < pathSegments; index++) {
			pathControls[index][0] = pathStartXBase
					+ (pathPoints[0][0] - pathStartXBase) / 2
					+ (pathEndX - pathStartXBase) * index / pathSegments;
			pathControls[index][1] = interpolate(pathStartYBase, pathBottomY, pathEndX, pathEndYAlt,
					pathControls[index][0]);
		}
	}

	static final int stepPath(int progress) {
		// 2000 or more ends the path: pathActive is cleared and -1 is returned in place of t.
		if (progress >= 2000) {
			pathActive = false;
			return -1;
		}
		// pathSegment and the local t come from different divisions. With 3 segments and progress
		// 1000: segment 1, segLen 666, t = 334 * 64 / 666 = 32, where 64 is a full segment.
		pathSegment = progress * pathSegments / 2000;
		int segLen = 2000 / pathSegments;
		int t = progress % segLen * 64 / segLen;
		if (pathSegment == 0) {
			GloftDEHO.quadBezier(pathStartXBase, pathEndY, pathControls[pathSegment][0], pathControls[pathSegment][1],
					pathPoints[pathSegment][0], pathPoints[pathSegment][1], t);
			// boardCols and pathPosY follow the straight chord of the segment, not the curve.
			// drawPathMarker draws the ellipse there, below the sprite drawn on the curve.
			boardCols = pathStartXBase + (pathPoints[pathSegment][0] - pathStartXBase) * t / 64;
			pathPosY = pathEndY + (pathPoints[pathSegment][1] - pathEndY) * t / 64;
		} else if (pathSegment == pathSegments - 1) {
			GloftDEHO.quadBezier(pathPoints[pathSegment - 1][0], pathPoints[pathSegment - 1][1],
					pathControls[pathSegment][0], pathControls[pathSegment][1], pathEndX, pathEndYAlt, t);
			boardCols = pathPoints[pathSegment - 1][0] + (pathEndX - pathPoints[pathSegment - 1][0]) * t / 64;
			pathPosY = pathPoints[pathSegment - 1][1] + (pathEndYAlt - pathPoints[pathSegment - 1][1]) * t / 64;
		} else {
			GloftDEHO.quadBezier(pathPoints[pathSegment - 1][0], pathPoints[pathSegment - 1][1],
					pathControls[pathSegment][0], pathControls[pathSegment][1], pathPoints[pathSegment][0],
					pathPoints[pathSegment][1], t);
			boardCols = pathPoints[pathSegment - 1][0] + (pathPoints[pathSegment][0] - pathPoints[pathSegment - 1][0])
					* t / 64;
			pathPosY = pathPoints[pathSegment - 1][1] + (pathPoints[pathSegment][1] - pathPoints[pathSegment - 1][1])
					* t / 64;
		}
		// quadBezier leaves its point in GloftDEHO.X and GloftDEHO.Y. These must be read after the
		// call and before anything else calls it.
		pathDrawX = GloftDEHO.X;
		pathDrawY = GloftDEHO.Y;
		return t;
	}

	static final void drawPathMarker() {
		// For the first 1200 after initPath, frame 0 is drawn; after that, frame badgeValue.
		if ((int) clockMillis - pathStartTick <= 1200) {
			fillArcColor(boardCols - 5, pathPosY + 3, 18, 8, 0, 360, 6831229);
			drawSprite(graphics, 13, 0, pathDrawX, pathDrawY, buttonSprites, true);
		} else {
			fillArcColor(boardCols - 5, pathPosY + 3, 18, 8, 0, 360, 6831229);
			drawSprite(graphics, 13, 1 + (badgeValue - 1), pathDrawX, pathDrawY, buttonSprites, false);
		}
	}
}
