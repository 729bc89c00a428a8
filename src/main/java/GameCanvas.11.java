import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	static int stateTimer;
	static byte[][] resourceData;
	static int gameState;
	static int nextState;
	static boolean stateChanged;

	static Tile[] units;
	static Sprite2[] sprites;

	static boolean keyLocked;

	static int menuState;

	static int menuSelection;

	static int previousMenu = -1;
	static int previousState = -1;
	static int screenMode = 0;
	static int screenTimer;
	static boolean refreshNeeded;

	static Sprite[] buttons;
	static Sprite[] icons;

	static Sprite[] cards;
	static Sprite[] helpItems;
	static Sprite2[] buttonSprites;
	static Sprite[] labelSprites;

	static int currentLevel;

	static boolean bonusFlag;

	static boolean optionFlag;
	static boolean extraFlag;
	static boolean levelEnded;

	static int fadeLevel;

	static short[] collisionData;

	static boolean dataLoaded;
	static int loadStep;
	static int levelStartTime;
	static boolean hudVisible;
	static int hudMode;
	static boolean hudDirty;
	static boolean introShown;

	static int fadeStart;
	static int fadeTarget;

	static boolean fadeActive;
	static boolean[] itemUnlocked;
	static boolean[] itemSeen;

	static boolean bonusShown = false;

	static boolean blinkOn = false;

	static boolean[] dialogSeen = new boolean[8];

	static int readOffset;
	static boolean shaking;
	static int shakeStart;
	static int shakeDuration;
	static int resetMode;

	static int bottomY;

	static int lastSoundSlot;
	static int animTick;

	static boolean hintActive;

	static int selectedSlot;

	static int questionIndex;
	static int answerSelection;
	static int answerInput;

	static boolean[] levelVisited;
	static boolean[] slotDone;
	static boolean[] slotEnabled;
	static short[] slotTiles;
	static int[][] slotPositions;
	static int[][][] sectionCommands;
	static int[][] sectionOrigins;
	static boolean[] sectionDone;
	static byte[] sectionCommandCounts;
	static int sectionCount;

	static int dialogId;
	static int boardRowStep;
	static int boardColStep;
	static int boardCursor;
	static int pairsLeft;

	static boolean boardReady;

	static int boardLevel;
	static int cardCount;
	static int boardColumns;
	static int boardOffsetX;
	static int boardOffsetY;
	static int selectedReel;
	static byte[] boardCards;
	static byte[] pairValues;
	static byte[] symbolPool;
	static byte[] reelResults;
	static byte[] reelOffsets;
	static byte[][] reelSymbols;
	static byte[] flippedCards;
	static int resultTime;
	static int selectorColor;
	static boolean shakeFinished;
	static boolean reelHighlight;
	static int scoreTextId;
	static boolean levelWon;
	static Graphics graphics;
	static byte[] inputState;
	static long currentTime;

	static final void copySprite(Sprite2 src, Sprite2 dst, Sprite2 aux,
									int srcIndex, int dstIndex) {
		int[] coords = src.getPosition(0);
		dst.x = src.x;
		dst.y = src.y;
		Camera.objectData[dstIndex][1] = Camera.objectData[srcIndex][1];
		Camera.objectData[dstIndex][2] = Camera.objectData[srcIndex][2];
		// For animations 6, 7 and 8, dst is placed 20 px above src's first position, plus the
		// camera offset. The sprite gets the position in fixed point and the object data in plain
		// pixels. Its own frame is then left alone.
		if (dst.animation == 6 || dst.animation == 7 || dst.animation == 8) {
			int posX = coords[0] - 0 + Camera.offsetX;
			int posY = coords[1] - 20 + Camera.offsetY;
			dst.x = posX << 8;
			dst.y = posY << 8;
			Camera.objectData[dstIndex][1] = (short) posX;
			Camera.objectData[dstIndex][2] = (short) posY;
		}
		if (dst.animation != 6 && dst.animation != 7 && dst.animation != 8) {
			dst.frame = src.frame;
			dst.frameTimer = src.frameTimer;
		}
		// aux always follows src's frame, whatever the animation.
		aux.frame = src.frame;
		aux.frameTimer = src.frameTimer;
	}

	static final void resetSlots() {
		if (slotDone != null) {
			slotDone = null;
		}

		slotDone = new boolean[20];

		if (slotEnabled != null) {
			slotEnabled = null;
		}
		slotEnabled = new boolean[20];

		for (int i = 0; i < 20; i++) {
			slotEnabled[i] = false;
		}

		int count = 0;

		if (slotTiles != null) {
			slotTiles = null;
		}

		// Entries not filled below stay 0, so findSlot(0) matches the first of them when tile 0 is
		// not a slot.
		slotTiles = new short[20];

		// Collects objects whose data row has at least 11 entries and entry 10 equal to 1. More
		// than 20 such objects overflows the slot arrays.
		for (int i = 0; i < Camera.objectCount; i++) {
			short[] ss;
			if ((ss = Camera.objectData[i]).length >= 11) {
				if (ss[10] == 1) {
					slotTiles[count] = (short) i;
					slotDone[count] = false;
					count++;
				}
			}
		}
	}

	static final int findSlot(int tile) {
		for (int i = 0; i < slotTiles.length; i++) {
			if (slotTiles[i] == tile) {
				return i;
			}
		}
		return -1;
	}

	static final void setTileFlag(int tile, boolean flag) {
		if (flag) {
			Camera.objects[tile].marked = true;
		} else {
			Camera.objects[tile].marked = false;
		}
	}

	static final void markSlotDone(int slot) {
		slotDone[slot] = true;
		setTileFlag(slotTiles[slot], true);
	}

	static final void markSlotPending(int slot) {
		slotDone[slot] = false;
		setTileFlag(slotTiles[slot], true);
	}

	static final void resetSlotPosition(int slot) {
		int tile = slotTiles[slot];
		short[] ss;
		// Grid cells are 64 units wide in slot positions.
		slotPositions[slot][0] = ((ss = Camera.objectData[tile])[5]) << 6;
		slotPositions[slot][1] = ss[6] << 6;
	}

	static final void moveSlot(int slot, int posX, int posY) {
		posY += 64; // one grid cell
		int tile = slotTiles[slot];
		Sprite2 unit = Camera.objects[tile];
		short[] ss = Camera.objectData[tile];
		int dx = posX - slotPositions[slot][0];
		int dy = posY - slotPositions[slot][1];
		short cell = Camera.grid[ss[5] + ss[6] * Camera.gridWidth];
		// The old cell is cleared before the new one is written. If the slot stays in the same
		// cell, its value is kept.
		Camera.grid[ss[5]
				+ ss[6] * Camera.gridWidth] = 0;
		// Cast through byte, so cell coordinates must stay within -128..127.
		ss[5] = (short) (byte) (posX >> 6);
		ss[6] = (short) (byte) (posY >> 6);

		Camera.grid[ss[5] + ss[6] * Camera.gridWidth] = (short) cell;
		// grid movement converted to isometric screen offset
		int dxPixel = (-dy + dx) * 32 / 2;
		int dyPixel = (-dy - dx) * 16 / 2;

		dxPixel <<= 2;
		dyPixel <<= 2;
		unit.x += dxPixel;
		unit.y -= dyPixel;
		// Bounds are kept in whole pixels, so the fixed-point sprite bounds are shifted right by
		// 8.
		int[] sb = unit.getBounds();
		Camera.bounds[tile] = null;
		Camera.bounds[tile] = new int[4];
		Camera.bounds[tile][0] = sb[0] >> 8;
		Camera.bounds[tile][1] = sb[1] >> 8;
		Camera.bounds[tile][2] = sb[2] >> 8;
		Camera.bounds[tile][3] = sb[3] >> 8;
		slotPositions[slot][0] = posX;
		slotPositions[slot][1] = posY;
	}

	static final void enableSlot(int slot) {
		slotEnabled[slot] = true;
	}

	static final void disableSlot(int slot) {
		slotEnabled[slot] = false;
	}

	static final void setUnitAnim(int unit, int animation, int x, int y) {
		Sprite2 unitSprite;
		(unitSprite = sprites[units[unit].spriteIndices[0]]).setAnimation(animation);
		units[unit].setPosition(x, y);

	}

	static final void drawCenteredText(int x, int y) {
		centerOnTile(x, y, 0);
	}

	/**
	 * Reads the level stream from offset 0. Sections are split by 254 followed by 0, and the first
	 * 255 seen in this outer scan ends it. If the requested section is never reached, nothing is
	 * loaded and the section arrays keep their old contents.
	 */
	static final void loadLevelSections(int section)
			throws Exception {
		int value = 0;
		int afterMarker = 0;
		int sectionIndex = 0;
		int group = 0;
		readOffset = 0;
		while (value != 255) {
			value = readNumberFromBuffer();
			// a 0 right after 254 starts a new section
			if (afterMarker != 0 && value == 0) {
				if (sectionIndex == section) {
					int count;
					sectionCount = count = readNumberFromBuffer();
					if (sectionCommands != null) {
						sectionCommands = null;
					}
					sectionCommands = new int[count][][];
					if (sectionOrigins != null) {
						sectionOrigins = null;
					}
					sectionOrigins = new int[count][2];
					if (sectionDone != null) {
						sectionDone = null;
					}
					sectionDone = new boolean[count];
					if (sectionCommandCounts != null) {
						sectionCommandCounts = null;
					}
					sectionCommandCounts = new byte[count];

					for (int i = 0; i < count; i++) {
						sectionDone[i] = false;
					}

					// each group starts with 254, 1
					while (readNumberFromBuffer() == 254 && readNumberFromBuffer() == 1) {
						int command = 0;

						int commandCount = readNumberFromBuffer();
						// Stored as a byte, so counts above 127 read back negative.
						sectionCommandCounts[group] = (byte) commandCount;
						if (sectionCommands[group] != null) {
							sectionCommands[group] = null;
						}
						sectionCommands[group] = new int[commandCount][];
						int originX = readNumberFromBuffer();
						int originY = readNumberFromBuffer();
						// Origins are stored scaled by 100, so a stream origin of 3 becomes 300.
						sectionOrigins[group][0] = originX * 100;
						sectionOrigins[group][1] = originY * 100;

						while (true) {
							int marker = readNumberFromBuffer();
							int type = readNumberFromBuffer();
							// 254, 101 ends the group
							if (marker == 254 && type == 101) {
								group++;
								break;
							}

							// Type 2, 3, 5 or 6 takes one argument, 4 takes five, 7 takes six and
							// 8 takes two. Any other type takes no arguments and is dropped.
							// Storing more commands than the group's count, or more groups than
							// sectionCount, throws.
							switch (type) {
								case 2:
								case 3:
								case 5:
								case 6:
									if (sectionCommands[group][command] != null) {
										sectionCommands[group][command] = null;
									}
									sectionCommands[group][command] = new int[2];
									sectionCommands[group][command][0] = type;
									sectionCommands[group][command][1] = readNumberFromBuffer();
									command++;
									continue;
								case 4:
									if (sectionCommands[group][command] != null) {
										sectionCommands[group][command] = null;
									}
									sectionCommands[group][command] = new int[6];
									sectionCommands[group][command][0] = type;
									for (int k = 1; k < 6; k++) {
										sectionCommands[group][command][k] = readNumberFromBuffer();
									}
									command++;
									continue;
								case 7:
									if (sectionCommands[group][command] != null) {
										sectionCommands[group][command] = null;
									}
									sectionCommands[group][command] = new int[7];
									sectionCommands[group][command][0] = type;
									for (int k = 1; k < 7; k++) {
										sectionCommands[group][command][k] = readNumberFromBuffer();
									}
									command++;
									continue;
								case 8:
									if (sectionCommands[group][command] != null) {
										sectionCommands[group][command] = null;
									}
									sectionCommands[group][command] = new int[3];
									sectionCommands[group][command][0] = type;
									sectionCommands[group][command][1] = readNumberFromBuffer();
									sectionCommands[group][command][2] = readNumberFromBuffer();
									command++;
									continue;
								default:
									continue;
							}
						}

					}
					return;
				}
				sectionIndex++;
			}
			afterMarker = value == 254 ? 1 : 0;
		}
	}

	static final void drawResultBox(int titleText, int bodyText, int firstIcon, int firstText, int secondIcon, int secondText) throws Exception {
		// Clips drawing to the panel, then restores the full 240x320 screen before the header row.
		graphics.setClip(24, 40, 192, 176);
		drawSpriteFrame(graphics, 64, 4, 24, 40, buttonSprites, true);
		fillRectColor(29, 57, 184, 3, 8899839);
		labelSprites[0].drawString(graphics, GloftDEHO.getString(titleText), 211, 46, 24, 1);
		labelSprites[0].drawStringSpaced(graphics, wrapText(0, GloftDEHO.getString(bodyText), 178, false), 31, 72, 20, 0, 1);
		if (firstIcon != -1) {
			drawSpriteFrame(graphics, 36, firstIcon, 54, 143, buttonSprites, true);
		}
		labelSprites[0].drawString(graphics, wrapText(0, GloftDEHO.getString(firstText), 124, false), 80, 143, 6, 0);
		if (secondIcon != -1) {
			drawSpriteFrame(graphics, 36, secondIcon, 54, 182, buttonSprites, true);
		}
		// -1 skips the second line, and the first text is always drawn.
		if (secondText != -1) {
			labelSprites[0].drawString(graphics, wrapText(0, GloftDEHO.getString(secondText), 124, false), 80, 182, 6, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		drawHeaderRow(220, 16777215);
	}

	static final void drawCenteredPanel(int panelText, int panelStyle, int scroll, boolean framed) throws Exception {
		graphics.setClip(0, 20, 240, 280);
		drawScrollingPanel(280, scroll, panelText, framed);
		if (framed) {
			drawSpriteFrame(graphics, 64, 4, 24, 40, buttonSprites, true);
		}
		drawHeaderRow(-1, 16777215);
		graphics.setClip(0, 0, 240, 320);
	}

	static final void drawHeaderRow(int headerText, int color) throws Exception {
		// Three nested fills give a black border, a white inner line and the colour fill.
		fillRectColor(50, 260, 190, 16, 0);
		fillRectColor(50, 261, 190, 14, 16777215);
		fillRectColor(50, 262, 190, 12, color);
		if (headerText != -1) {
			labelSprites[0].drawString(graphics, GloftDEHO.getString(headerText), 150, 264, 17, 0);
		}
	}

	static final void drawSetupScreen(boolean blink, boolean showCursor) throws Exception {
		if (blink) {
			blinkDue(150);
		}
		graphics.setClip(0, 0, 240, 320);
		drawSelector(true, true, showCursor, selectorColor);
		for (int i = 0; i < 3; i++) {
			// The selected answer is hidden on the blink-off phase.
			if (i != answerSelection || blinkOn) {
				labelSprites[0].drawStringOutlined(graphics, new StringBuffer().append("").append(i + 1).toString(), 35, 87 + i * 25, 20, 0, true);
				// Each question takes 4 pack entries, and its answers start at entry 2. Question 1
				// uses entries 6, 7 and 8.
				labelSprites[0].drawStringOutlined(graphics, wrapText(0, GloftDEHO.getStringFromPack(2 + 4 * questionIndex + i, 1), 142, i == answerSelection), 58, 92 + i * 25 + 1, 6, i == answerSelection ? 1 : 0, i == answerSelection);
			}
		}
	}

	static final void initBoard(boolean allocate) {
		// The pool holds 7 symbols and each pair needs a distinct one, so cardCount / 2 must stay
		// at or below 7. That means boardLevel 3 at most, or the pick loop in fillBoard never
		// ends.
		cardCount = 8 + boardLevel * 2;
		int shrink = 0;
		// Drops columns from 5 while the last row would be two or more cards short. With 8 cards,
		// 8 % 5 = 3, so 4 columns are used. With 10 cards, 5 columns. With 14 cards, 5 columns and
		// a last row of 4.
		while (cardCount % (5 - shrink) < 5 - shrink - 1 && cardCount % (5 - shrink) > 0) {
			shrink++;
		}
		boardColumns = 5 - shrink;

		int w = 22 + 4;
		w *= boardColumns;
		w -= 4;
		int h = 33 + 3;
		h *= cardCount / boardColumns + (cardCount % boardColumns != 0 ? 1 : 0);
		// Centres the grid in the 192x176 panel. With 8 cards in 4 columns, w = 100 and h = 72,
		// giving offsets 46 and 52.
		boardOffsetX = (192 - w) / 2;
		boardOffsetY = (176 - h) / 2;
		if (allocate) {
			if (boardCards != null) {
				boardCards = null;
			}
			boardCards = new byte[cardCount];
			if (pairValues != null) {
				pairValues = null;
			}
			pairValues = new byte[cardCount / 2];
			if (symbolPool != null) {
				symbolPool = null;
			}
			symbolPool = new byte[7];
			if (flippedCards != null) {
				flippedCards = null;
			}
			flippedCards = new byte[2];
		}
		// boardCards must already exist, so the first call needs allocate true.
		fillBytes(boardCards, 99);
	}

	static final void initLayers(boolean allocate) {
		if (allocate) {
			if (reelResults != null) {
				reelResults = null;
			}
			reelResults = new byte[3];
			if (reelOffsets != null) {
				reelOffsets = null;
			}
			reelOffsets = new byte[3];
			if (reelSymbols != null) {
				reelSymbols = null;
			}
			reelSymbols = new byte[3][7];
		}
		fillBytes(reelResults, 99);
		fillBytes(reelOffsets, 0);
		for (int i = 0; i < 3; i++) {
			for (int row = 0; row < 7; row++) {
				reelSymbols[i][row] = (byte) row;
			}
		}
	}

	static final void updateBoard() {
		if (boardRowStep != 0) {
			int previous = boardCursor;
			int step = boardRowStep;
			step *= boardColumns;
			boardCursor += step;
			// Vertical moves wrap within the same column and assume a full last row. With 4
			// columns and 8 cards, cursor 1 going up lands on 5, and cursor 5 going down lands on
			// 1.
			if (boardCursor < 0) {
				boardCursor = cardCount - (boardColumns - previous);
			} else if (boardCursor > cardCount - 1) {
				boardCursor = previous + boardColumns - cardCount;
			}
		}

		if (boardColStep != 0) {
			boolean found = false;
			// Repeats until it lands on a card that is not 125, so at least one card must remain.
			while (!found) {
				boardCursor = clampStep(boardCursor, boardColStep, 0, cardCount - 1, false);
				// 125 marks a removed card
				if (boardCards[boardCursor] != 125) {
					found = true;
				}
			}
		}
		boardColStep = 0;
		boardRowStep = 0;
		for (int i = 0; i < cardCount; i++) {
			if (boardCards[i] != 125) {
				// Card values: 125 is removed, 50 and up is face up showing symbol value - 50, and
				// anything lower is face down. The two flipped cards blink.
				if (boardCards[i] >= 50) {
					if (i != flippedCards[0] && i != flippedCards[1] || (i == flippedCards[0] || i == flippedCards[1]) && blinkOn) {

						drawSpriteFrame(graphics, 64, 7, 24 + boardOffsetX + 26 * (i % boardColumns), 40 + boardOffsetY + 36 * (i / boardColumns), buttonSprites, true);
						drawSpriteFrame(graphics, 67, 7 + (boardCards[i] - 50), 24 + boardOffsetX + 26 * (i % boardColumns) + 11, 40 + boardOffsetY + 36 * (i / boardColumns) + 16, buttonSprites, true);
					}
				} else {
					drawSpriteFrame(graphics, 64, 6, 24 + boardOffsetX + 26 * (i % boardColumns), 40 + boardOffsetY + 36 * (i / boardColumns), buttonSprites, true);
				}
			}
		}
		if (menuState != 132) {
			drawSpriteFrame(graphics, 11, 6, 24 + boardOffsetX + 26 * (boardCursor % boardColumns) + 22, 40 + boardOffsetY + 36 * (boardCursor / boardColumns) + 33, buttonSprites, true);
		}
	}

	static final void drawColumns() {
		for (int i = 0; i < 3; i++) {

			if (i == selectedReel) {
				drawSpriteFrame(graphics, 67, 14, 80 + i * 29, 142, buttonSprites, true);

				int arcX = 80 + i * 29 + 10;
				arcX -= 12;
				fillArcColor(arcX, 188, 25, 22, 0, 360, 16777215);
				drawSpriteFrame(graphics, 36, 2, 80 + i * 29 + 10, 199, buttonSprites, true);
			}
			drawSpriteFrame(graphics, 64, 3, 80 + i * 29, 142, buttonSprites, true);

			graphics.setClip(80 + i * 29, 142, 21, 40);

			// A result below 50 is the target symbol of a reel still spinning. Adding 50 marks it
			// stopped. 99 means no result yet, and it is excluded even though it is over 50.
			if (reelResults[i] != 99 && reelResults[i] >= 50) {
				// reel has stopped
				for (int row = 0; row < 7; row++) {
					if (181 - row * 20 + reelOffsets[i] < 132) {
						break;
					}
					if (row != 1 || !reelHighlight || row == 1 && reelHighlight && blinkOn) {
						drawSpriteFrame(graphics, 67, 0 + reelSymbols[i][row], 80 + i * 29 + 10, 181 - row * 20, buttonSprites, true);
					}
				}
			} else {
				if (reelSymbols[i][1] == reelResults[i]) {
					// Snapping to offset 5 once row 1 shows the target keeps the stopped reel from
					// drifting past it.
					if (reelOffsets[i] > 5) {
						reelOffsets[i] = 5;
						reelResults[i] += 50;
					}
				}

				for (int row = 0; row < 7; row++) {
					if (181 - row * 20 + reelOffsets[i] < 132) {
						break;
					}
					drawSpriteFrame(graphics, 67, 0 + reelSymbols[i][row], 80 + i * 29 + 10, 181 - row * 20 + reelOffsets[i], buttonSprites, true);
				}

				int reel = i;
				byte offset = reelOffsets[reel];
				// Spins 6 px per frame. At 20 px, one full row, the offset drops by 20 and the
				// symbols rotate one place.
				offset = (byte) (offset + 6);
				reelOffsets[reel] = offset;
				if (reelOffsets[i] >= 20) {
					int wrappedReel = i;
					offset = reelOffsets[wrappedReel];
					offset = (byte) (offset - 20);
					reelOffsets[wrappedReel] = offset;

					rotateColumn(i);
				}
			}
			graphics.setClip(24, 40, 192, 176);
		}
	}

	static final int findClosestValue(int reel) {
		int closest = 16777215;
		byte symbol = 0;
		for (int row = 0; row < 7; row++) {
			int rowY = 181 - row * 20 + reelOffsets[reel];
			// Only rows with y below 167 count, and the one nearest y 162 wins. The large start
			// value just guarantees the first candidate is taken.
			if (rowY - 5 < 162 && Math.abs(rowY - 162) < closest) {
				closest = Math.abs(rowY - 162);
				symbol = reelSymbols[reel][row];
			}
		}
		return symbol;
	}

	static final void rotateColumn(int reel) {
		byte first = reelSymbols[reel][0];
		for (int row = 0; row < 7; row++) {
			if (row < 6) {
				reelSymbols[reel][row] = reelSymbols[reel][row + 1];
			} else {
				reelSymbols[reel][row] = (byte) first;
			}
		}
	}

	/**
	 * Requires all three reels stopped, with values stored as symbol + 50. Mixed symbols from 1..3
	 * score 8, and three of the same one from 1..3 score 15. Three 4s, 5s or 6s score 5, and three
	 * 0s score 10. Otherwise each 0 scores 2, and no 0 scores nothing.
	 */
	static final int computeScore() {

		byte allSame = 1;
		byte allLow = 1;
		int zeroCount = 0;
		int first = reelResults[0] - 50;
		int symbol = -1;
		for (int i = 0; i < 3; i++) {
			symbol = reelResults[i] - 50;
			if (first != symbol) {
				allSame = 0;
			}

			if (symbol == 0) {
				zeroCount++;
			}

			if (symbol != 1 && symbol != 3 && symbol != 2) {
				allLow = 0;
			}

		}

		scoreTextId = 65;
		if (allLow == 1 && allSame == 0) {
			scoreTextId = 61;
			return 8;
		}
		if (allSame == 1) {
			if (allLow == 1) {
				scoreTextId = 62;
				return 8 + 7;
			}
			if (symbol == 4) {
				scoreTextId = 60;
				return 5;
			}
			if (symbol == 5) {
				scoreTextId = 64;
				return 5;
			}
			if (symbol == 6) {
				scoreTextId = 63;
				return 5;
			}
			if (symbol == 0) {
				scoreTextId = 59;
				return 10;
			}
		} else if (zeroCount != 0) {
			scoreTextId = 59;
			return zeroCount * 2;
		}
		return 0;
	}

	static final void drawScoreValue(int value, int labelX, int labelY, int digitsX, int digitsY) throws Exception {
		boolean highlighted = true;
		if (gameState == 54) {
			highlighted = false;
		}
		labelSprites[0].drawStringOutlined(graphics, GloftDEHO.getString(54), labelX, labelY, 20, highlighted ? 1 : 0, true);
		// Draws two digits, so value must be 0..99. For example, 15 uses frames 53 and 57.
		drawSpriteFrame(graphics, 5, 52 + value / 10, digitsX, digitsY, buttonSprites, true);
		drawSpriteFrame(graphics, 5, 52 + value % 10, digitsX + 9, digitsY, buttonSprites, true);
	}

	static final void fillBoard() {

		// Every card starts at 125 so placeTile can find free cells.
		for (int i = 0; i < boardCards.length; i++) {
			boardCards[i] = 125;
		}

		for (int i = 0; i < 7; i++) {
			symbolPool[i] = (byte) i;
		}

		// pick a distinct symbol for every pair
		for (int pair = 0; pair < cardCount / 2; pair++) {
			boolean picked = false;
			while (!picked) {
				int index = GloftDEHO.random(0, 7);
				if (symbolPool[index] != 99) {
					pairValues[pair] = symbolPool[index];
					// 99 marks a pool symbol as already used, so every pair gets a different
					// symbol.
					symbolPool[index] = 99;
					picked = true;
				}
			}
		}

		for (int pair = 0; pair < cardCount / 2; pair++) {
			placeTile(pair);
			placeTile(pair);
		}

		pairsLeft = cardCount / 2;
		boardReady = true;
	}

	static final void placeTile(int pair) {
		boolean placed = false;
		// Keeps retrying random cells until one is free. fillBoard places exactly cardCount cards,
		// so a free cell always remains.
		while (!placed) {
			int index = GloftDEHO.random(0, cardCount);
			if (boardCards[index] == 125) {
				boardCards[index] = pairValues[pair];
				placed = true;
			}
		}
	}

	static final void drawSelector(boolean drawBar, boolean redraw, boolean showCursor, int color) throws Exception {
		// Keeps the selection within the three answers and consumes the pending input.
		answerSelection = clampStep(answerSelection, answerInput, 0, 3 - 1, false);
		answerInput = 0;
		if (drawBar) {
			int textHeight = measureText(0, GloftDEHO.getStringFromPack(2 + 4 * questionIndex + answerSelection, 1), 142, true);
			int barHeight = 20;
			int shift = 0;
			// The bar grows to fit answers that wrap past 20 px and moves up 3 to stay centred.
			if (textHeight > 20) {
				barHeight = textHeight;
				shift = 3;
			}
			fillRectColor(55, 80 + answerSelection * 25 + 1 - shift, 153, barHeight, color == -1 ? 16751816 : color);
		}
	}

	static final void updateShake() {
		if (shaking) {
			if (elapsedSince(shakeStart) > shakeDuration) {
				shaking = false;
				graphics.translate(graphics.getTranslateX(), graphics.getTranslateY());
				shakeFinished = true;
				return;
			}
			// random offset of -1, 0 or 1 on each axis
			graphics.translate((-1 + GloftDEHO.random(0, 2) * 2) * GloftDEHO.random(0, 2),
					(-1 + GloftDEHO.random(0, 2) * 2) * GloftDEHO.random(0, 2));
		}
	}

	static final void drawBox(int x, int y, int width, int height, int color) {
		fillRectColor(x, y, width, height, color);

		// A 1 px light top edge and a 2 px dark shadow just below the box.
		fillRectColor(x, y, width, 1, 12632256);

		fillRectColor(x, y + height, width, 2, 0);
	}

	static final void drawOverlayBox(int mode, boolean autoClose) throws Exception {
		drawBox(0, 80, 240, 22, levelWon ? 2932886 : 12594220);
		labelSprites[0].drawStringOutlined(graphics, GloftDEHO.getString(levelWon ? 210 : 211), 120, 93, 3, 1, true);
		drawBadge(levelWon ? 9 : 4, 120, 160);
		labelSprites[0].drawStringOutlined(graphics, GloftDEHO.getString(levelWon ? 47 : 49), 120, (20 + bottomY) / 2 + 1 - 3, 3, 0, true);
		// Closes on key 5 or after 2500 ms.
		if (autoClose && (inputState[5] < 0 || elapsedSince(resultTime) > 2500)) {
			resetLevel(mode);
		}
	}

	static final void resetLevel(int mode) {
		// Dialog 3 and negative ids are never recorded as seen.
		if (dialogId != 3 && dialogId >= 0) {
			dialogSeen[0 + dialogId] = true;
		}
		gameState = 8;
		bonusShown = false;
		menuSelection = -1;
		menuState = 49;
		bonusFlag = false;
		levelStartTime = (int) currentTime;
		levelEnded = false;
		hintActive = false;
		// Levels are numbered from 1. A first visit centres on the level sprite, and later visits
		// scroll instead.
		if (!levelVisited[currentLevel - 1]) {
			centerOnSprite(currentLevel);
		} else {
			scrollToRect(currentLevel, 54, 66);
		}
		resetMode = mode;
		stopOverlay();
	}

	static final void drawSlotItem(int x, int y, boolean bobbing, int item, int selected, int iconIndex, boolean playSound) throws Exception {
		int markerY = y;
		if (iconIndex < 0) {
			iconIndex = 0;
		}
		// The item moves twice as far as its marker.
		if (bobbing) {
			markerY = y - GloftDEHO.fromFixed(GloftDEHO.sine(128 + animTick) * 2);
			y -= GloftDEHO.fromFixed(GloftDEHO.sine(128 + animTick) * 4);
		}
		x -= 17;
		drawSpriteFrame(graphics, 12, item, x, y, buttonSprites, true);
		if (item == selected) {
			drawSlotIcon(x, y, iconIndex);
			drawSpriteFrame(graphics, 67, 15 + rankForTurn(iconIndex), x, y, buttonSprites, true);
		}
		// The sound plays once per change of selection.
		if (playSound && lastSoundSlot != selected && spriteDone(12)) {
			openMenu(12);
			lastSoundSlot = selected;
		}
		if (bobbing) {
			drawSpriteFrame(graphics, 11, 6, x + 35, markerY + 52, buttonSprites, true);
		}
	}

	static final void drawSlotIcon(int x, int y, int icon) throws Exception {
		graphics.setClip(x + 5, y + 5, 25, 42);
		drawSpriteFrame(graphics, 67, 19 + icon, x + 17, y + 26, buttonSprites, true);
		// Icon values not listed draw only the base frame.
		switch (icon + 1) {
			case 1:
				drawSpriteFrame(graphics, 5, 66, x, y, buttonSprites, true);
				break;
			case 2:
				drawSpriteFrame(graphics, 5, 67, x, y, buttonSprites, true);
				break;
			case 3:
				labelSprites[0].drawStringOutlined(graphics, GloftDEHO.getString(169), x + 17, y + 1 + 41 + 2, 3, 1, true);
				break;
			case 6:
				drawSpriteFrame(graphics, 5, 69, x, y, buttonSprites, true);
				break;
			case 9:
				drawLineColor(x + 17 - 10, y + 2 + 26, x + 17 + 10, y + 2 + 26, 0);
				drawSpriteFrame(graphics, 5, 68, x, y, buttonSprites, true);
				break;
			case 10:
				drawSpriteFrame(graphics, 52, 4, x, y, buttonSprites, true);
				break;
			case 11:
				drawSpriteFrame(graphics, 52, 5, x, y, buttonSprites, true);
				break;
			case 12:
				drawSpriteFrame(graphics, 5, 70, x, y, buttonSprites, true);
				break;
			case 13:
				labelSprites[0].drawStringOutlined(graphics, "?", x + 19 + 2 - 1, y + 1 + 9, 20, 0, true);
				break;
			case 16:
				drawSpriteFrame(graphics, 5, 71, x, y, buttonSprites, true);
				break;
			case 17:
				drawSpriteFrame(graphics, 52, 6, x, y, buttonSprites, true);
				break;
			case 18:
				drawSpriteFrame(graphics, 52, 7, x, y, buttonSprites, true);
				break;
			default:
				break;
		}
		graphics.setClip(0, 0, 240, 320);
	}
}
