import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

   static int frameTick;

   static byte[][] tileData;

   static Tile[] units;

   static int currentSceneId = -1;

   static int frameCount = 0;

   static int frameCounter2;

   static Sprite[] buttonSprites2;

   static Sprite[] menuItems;

   static Sprite[] cardsC;

   static Sprite[] barSprites;

   static Sprite[] arrows;

   static Sprite2[] buttonSprites;

   static Sprite[] labelSprites;

   static boolean lastMessage;

   static boolean busy;

   static int forcedDirection;

   static int prevActionBase;

   static boolean dirty;

   static boolean canRecover;

   static boolean exiting;

   static boolean dragActive;

   static int cellChanged;

   static int playerIndex;

   static int enemyIndex;

   static int fadeStep;

   static int enemyCount;

   static boolean animating2;

   static int extraA;

   static int extraB;

   static int bubbleCount;

   static int cursorIndex;

   static boolean pathDone;

   static int lastEventTime;

   static byte[] actionWeights;

   static boolean logEnabled;

   static boolean soundOn = true;

   static boolean musicOn = true;

   static boolean vibrateOn = true;

   static boolean hintsOn = true;

   static boolean tutorialOn = true;

   static boolean skipIntro = false;

   static int cash = 0;

   static int baseScore = 0;

   static int helpPage = 0;

   /**
    * The fallback helpPage of 4 in storeRecord equals this array's length.
    */
   static int[] rankThresholds = {
      1500, 4500, 9300, 16300
   };

   static boolean promptShown;

   /**
    * The eight flags match the eight saved bytes 48..55.
    */
   static boolean[] unlockFlags = new boolean[8];

   static boolean hasExtraCards;

   static int playerCount;

   static boolean hintShown;

   static int totalPlayed;

   static int activeUnitIndex;

   static int otherUnitIndex;

   static int[] optionValues;

   static int unlockLevel;

   static boolean dirtyFlag;

   static int actionTarget;

   static boolean dirty3;

   static boolean canUndo;

   static int menuCursor;

   static int difficulty2;

   static byte[] cellLevels;

   static byte[] lockFlags;

   static int volume;

   static boolean pendingTurn;

   static boolean busyFlag;

   static boolean actionQueued;

   static boolean gameStarted;

   static boolean gameOver3;

   static int activeSlot;

   static int eventCounter;

   static int badgeValue;

   static int settingA;

   static int settingB;

   static int settingC;

   static int settingD;

   static int actionA;

   static int actionB;

   static int rewardTotal;

   static int animStep2;

   static int animTotal;

   static boolean hasSpecialTarget;

   static int stepTimer;

   static int stepDelay;

   static boolean flagA;

   static boolean flagB;

   static boolean flagC;

   static boolean flagD;

   static boolean flagE;

   static boolean flagF;

   static boolean flagG;

   static byte[] flagBytes;

   static byte[] saveBuffer;

   static int[] counters;

   static int counterMax;

   static int equipSlot;

   static Graphics graphics;

   static byte[] keyStates;

   static long clockMillis;

   /**
    * preferred replaces the random pick only when useSlot is true and preferred is not -1. Types 4
    * and 14 are never returned, and 7 becomes 9 with fewer than two players. The card goes into
    * the first zero slot. With every slot filled it is returned but not stored.
    */
   static final int chooseCardType(int unit, boolean useSlot, int preferred) {
      int cardType = GloftDEHO.randomInt(0, 18) + 1;

      if (useSlot && preferred != -1) {
         cardType = preferred;
      }
      if (cardType == 4) {
         cardType = 5;
      }
      if (cardType == 14) {
         cardType = 13;
      }
      if ((cardType == 7) && (playerCount < 2)) {
         cardType = 9;
      }

      if (useSlot) {
         for (int k = 0; k < GameCanvas.units[unit].slots.length; k++) {
            if (GameCanvas.units[unit].slots[k] == 0) {
               GameCanvas.units[unit].slots[k] = (byte)cardType;
               break;
            }
         }

      }
      return cardType;
   }
   static final int rankForTurn(int turn) {
      // turn is zero-based. After the increment, turns 0..5 give rank 0, 6..12 rank 1, 13..15 rank
      // 2 and 16 onward rank 3.
      turn++;
      if ((turn >= 7) && (turn < 14)) {
         return 1;
      }
      if ((turn >= 14) && (turn < 17)) {
         return 2;
      }
      if (turn >= 17) {
         return 3;
      }
      return 0;
   }
   /**
    * The parameter is a unit index and hides the static playerCount field.
    */
   static final void applyTurnEffect(int playerCount) {
      if (GameCanvas.units[playerCount].action != 0) {
         switch (GameCanvas.units[playerCount].action) {
            case 15:
               // Integer halving floored at 1. A value of 5 gives 2 and prevActionBase 4, while 1
               // gives 0, which is raised to 1 with prevActionBase 2.
               badgeValue /= 2;
               if (badgeValue <= 0) {
                  badgeValue = 1;
               }
               prevActionBase = badgeValue * 2;
               break;
         }
      }
   }
   /**
    * When usedRandom is true, skillOrDir is an index into units[unit].slots, and the card there is
    * cleared on success. Otherwise skillOrDir is the action number itself.
    */
   static final boolean applyAction(int unit, int skillOrDir, int direction, boolean usedRandom) {
      int action = 0;
      boolean ok = true;

      if (usedRandom) {
         action = GameCanvas.units[unit].slots[skillOrDir];
      } else {
         action = skillOrDir;
      }
      // Every call clears these first, so a failed action also leaves the previous animation and
      // target flags reset.
      GameCanvas.actionA = -1;
      GameCanvas.actionB = -1;
      GameCanvas.rewardTotal = -1;
      GameCanvas.actionTarget = -1;
      stepTimer = 0;
      stepDelay = 0;
      GameCanvas.flagB = false;
      GameCanvas.flagA = false;
      GameCanvas.flagC = false;
      GameCanvas.flagD = false;
      GameCanvas.flagE = false;
      GameCanvas.flagF = false;
      GameCanvas.promptShown = false;

      GameCanvas.flagG = false;

      // On failure a case stamps lastEventTime and sets actionTarget to a text id, which
      // drawActionInfo shows as the error message for 1.5 seconds.
      switch (action) {
         case 1:
            if ((!GameCanvas.hasSpecialTarget) || (GameCanvas.activeSlot == GameCanvas.playerIndex)) {
               stepTimer = 3;
               GameCanvas.animStep2 = 10;
               GameCanvas.animTotal = 9;
            } else {
               ok = false;
               GameCanvas.lastEventTime = (int)GameCanvas.clockMillis;
               GameCanvas.actionTarget = 310;
            }
            break;
         case 4:
            if ((!GameCanvas.hasSpecialTarget) || (GameCanvas.activeSlot == GameCanvas.playerIndex)) {
               GameCanvas.flagD = true;

               GameCanvas.units[unit].action = 4;
               GameCanvas.units[unit].phase = 2;
               GameCanvas.animTotal = 4;
            } else {
               ok = false;
               GameCanvas.lastEventTime = (int)GameCanvas.clockMillis;
               GameCanvas.actionTarget = 310;
            }
            break;
         case 5:
            if ((!GameCanvas.hasSpecialTarget) || (GameCanvas.activeSlot == GameCanvas.playerIndex)) {
               GameCanvas.flagD = true;
               GameCanvas.animStep2 = 29;

               // The player's current action and phase are kept as prevAction and prevPhase before
               // unit's are overwritten. 0 and -1 are stored when the player has no action or
               // phase.
               GameCanvas.units[GameCanvas.playerIndex].prevAction = 0;
               GameCanvas.units[GameCanvas.playerIndex].prevPhase = -1;
               if (GameCanvas.units[GameCanvas.playerIndex].action != 0) {
                  GameCanvas.units[GameCanvas.playerIndex].prevAction = GameCanvas.units[GameCanvas.playerIndex].action;
               }
               if (GameCanvas.units[GameCanvas.playerIndex].phase != -1) {
                  GameCanvas.units[GameCanvas.playerIndex].prevPhase = GameCanvas.units[GameCanvas.playerIndex].phase;
               }
               GameCanvas.units[unit].action = 5;

               GameCanvas.units[unit].phase = 2;
               GameCanvas.animTotal = 4;

            } else {
               ok = false;
               GameCanvas.lastEventTime = (int)GameCanvas.clockMillis;
               GameCanvas.actionTarget = 310;
            }

            break;
         case 6:
            if ((!GameCanvas.hasSpecialTarget) || (GameCanvas.activeSlot == GameCanvas.playerIndex)) {
               GameCanvas.flagD = true;
               GameCanvas.animStep2 = 28;
               GameCanvas.units[GameCanvas.playerIndex].prevAction = 0;
               GameCanvas.units[GameCanvas.playerIndex].prevPhase = -1;
               if (GameCanvas.units[GameCanvas.playerIndex].action != 0) {
                  GameCanvas.units[GameCanvas.playerIndex].prevAction = GameCanvas.units[GameCanvas.playerIndex].action;
               }
               if (GameCanvas.units[GameCanvas.playerIndex].phase != -1) {
                  GameCanvas.units[GameCanvas.playerIndex].prevPhase = GameCanvas.units[GameCanvas.playerIndex].phase;
               }
               GameCanvas.units[unit].action = 6;
               GameCanvas.units[unit].phase = 2;
               GameCanvas.animTotal = 4;
            } else {
               ok = false;
               GameCanvas.lastEventTime = (int)GameCanvas.clockMillis;
               GameCanvas.actionTarget = 310;
            }

            break;
         case 10:
            if (GameCanvas.units[GameCanvas.enemyIndex].cooldown == 0) {
               GameCanvas.flagB = true;
               GameCanvas.animStep2 = 19;

               GameCanvas.units[GameCanvas.enemyIndex].phase = 3;
               GameCanvas.animTotal = 4;
            } else {
               ok = false;
               GameCanvas.lastEventTime = (int)GameCanvas.clockMillis;
               GameCanvas.actionTarget = 314;
            }

            break;
         case 13:
            if (GameCanvas.countUnitSlots(GameCanvas.enemyIndex) != 0) {
               GameCanvas.flagB = true;
               GameCanvas.animStep2 = 24;

               GameCanvas.units[GameCanvas.enemyIndex].phase = 5;
               GameCanvas.animTotal = 4;
            } else {
               ok = false;
               GameCanvas.lastEventTime = (int)GameCanvas.clockMillis;
               GameCanvas.actionTarget = 293;
            }

            break;
         case 16:
            GameCanvas.flagB = true;
            GameCanvas.flagF = true;
            GameCanvas.animStep2 = 22;

            GameCanvas.units[GameCanvas.enemyIndex].phase = 2;
            GameCanvas.animTotal = 4;

            break;
         case 17:
            GameCanvas.units[unit].marked = true;
            GameCanvas.units[unit].action = 17;
            GameCanvas.units[unit].phase = 8;

            break;
         case 18:
            if (GameCanvas.units[GameCanvas.enemyIndex].gold > 0) {
               GameCanvas.flagB = true;

               GameCanvas.unlockLevel = 5;
               GameCanvas.animStep2 = 23;

               GameCanvas.units[GameCanvas.enemyIndex].phase = 7;
               GameCanvas.animTotal = 4;
               break;

            }
            ok = false;
            GameCanvas.lastEventTime = (int)GameCanvas.clockMillis;
            GameCanvas.actionTarget = 295;

            break;
         case 15:
            // Usable once while gameStarted is clear. Any later attempt fails with message 310.
            if (!GameCanvas.gameStarted) {
               GameCanvas.hasSpecialTarget = true;
               resetLevel();
               GameCanvas.gameStarted = true;
               GameCanvas.gameOver3 = false;
               GameCanvas.activeSlot = unit;
               GameCanvas.eventCounter = 0;
               GameCanvas.animTotal = 53;
            } else {
               ok = false;
               GameCanvas.lastEventTime = (int)GameCanvas.clockMillis;
               GameCanvas.actionTarget = 310;
            }
            break;
         case 11:
            if ((GameCanvas.units[GameCanvas.enemyIndex].gold > 0) && (GameCanvas.units[GameCanvas.enemyIndex].cooldown == 0)) {
               GameCanvas.flagB = true;
               GameCanvas.animStep2 = 17;
               GameCanvas.units[GameCanvas.enemyIndex].armed = true;

               GameCanvas.units[GameCanvas.enemyIndex].action = 11;

               GameCanvas.units[GameCanvas.enemyIndex].phase = 7;
               GameCanvas.animTotal = 4;
               break;
            }
            ok = false;
            GameCanvas.lastEventTime = (int)GameCanvas.clockMillis;
            GameCanvas.actionTarget = 295;

            // A running cooldown replaces the message set just above, even when gold is also zero.
            if (GameCanvas.units[GameCanvas.enemyIndex].cooldown != 0) {
               GameCanvas.actionTarget = 314;
            }
            break;
         case 9:
            // && binds tighter than ||, so this fails when the player holds the special target or
            // when the enemy cooldown is non-zero. The cooldown message wins when both apply.
            if ((GameCanvas.hasSpecialTarget) && (GameCanvas.activeSlot == GameCanvas.playerIndex) || (GameCanvas.units[GameCanvas.enemyIndex].cooldown != 0)) {
               ok = false;
               GameCanvas.lastEventTime = (int)GameCanvas.clockMillis;
               if (GameCanvas.units[GameCanvas.enemyIndex].cooldown != 0) {
                  GameCanvas.actionTarget = 314;
               } else {
                  GameCanvas.actionTarget = 310;
               }
            } else {
               GameCanvas.flagB = true;
               GameCanvas.animStep2 = 17;

               GameCanvas.units[GameCanvas.enemyIndex].locked = true;

               GameCanvas.units[GameCanvas.enemyIndex].action = 9;

               GameCanvas.units[GameCanvas.enemyIndex].phase = 1;
               GameCanvas.animTotal = 4;
            }
            break;
         case 12:
            if (GameCanvas.units[GameCanvas.enemyIndex].supplies > 0) {
               GameCanvas.flagB = true;
               GameCanvas.animStep2 = 21;

               GameCanvas.units[GameCanvas.enemyIndex].phase = 6;
               GameCanvas.animTotal = 4;
            } else {
               ok = false;
               GameCanvas.lastEventTime = (int)GameCanvas.clockMillis;
               GameCanvas.actionTarget = 294;

            }
            break;
         case 7:
            if ((GameCanvas.units[GameCanvas.enemyIndex].cooldown == 0) && (GameCanvas.playerCount >= 2)) {
               GameCanvas.flagB = true;
               GameCanvas.animStep2 = 18;

               GameCanvas.units[GameCanvas.enemyIndex].prevPhase = GameCanvas.units[GameCanvas.enemyIndex].phase;

               GameCanvas.units[GameCanvas.enemyIndex].phase = 4;
               GameCanvas.animTotal = 4;
            } else {
               ok = false;
               GameCanvas.lastEventTime = (int)GameCanvas.clockMillis;
               // Too few players takes priority over the cooldown message.
               if (GameCanvas.playerCount < 2) {
                  GameCanvas.actionTarget = 318;
               } else {
                  GameCanvas.actionTarget = 314;

               }
            }
            break;
         case 2:
            if ((!GameCanvas.units[unit].locked) && ((!GameCanvas.hasSpecialTarget) || (GameCanvas.activeSlot == GameCanvas.playerIndex))) {
               GameCanvas.units[unit].selected = true;
               GameCanvas.actionQueued = true;
               GameCanvas.units[unit].action = 2;
               GameCanvas.units[unit].phase = 0;
            } else {
               ok = false;
               GameCanvas.lastEventTime = (int)GameCanvas.clockMillis;
               if (GameCanvas.hasSpecialTarget) {
                  GameCanvas.actionTarget = 310;
               } else {
                  GameCanvas.actionTarget = 311;
               }
            }
            break;
         case 3:
            if ((!GameCanvas.units[unit].locked) && (!GameCanvas.hasSpecialTarget)) {
               stepDelay = 12;
               GameCanvas.pendingTurn = false;
               GameCanvas.animStep2 = 8;
               GameCanvas.units[unit].action = 3;
               GameCanvas.units[unit].phase = 0;
            } else {
               ok = false;
               GameCanvas.lastEventTime = (int)GameCanvas.clockMillis;
               if (GameCanvas.hasSpecialTarget) {
                  GameCanvas.actionTarget = 310;
               } else {
                  GameCanvas.actionTarget = 311;

               }
            }
            break;
         case 8:
            if (GameCanvas.units[GameCanvas.enemyIndex].cooldown == 0) {
               GameCanvas.flagB = true;
               GameCanvas.animStep2 = 17;

               GameCanvas.units[GameCanvas.enemyIndex].removed = true;

               GameCanvas.units[GameCanvas.enemyIndex].action = 8;

               GameCanvas.units[GameCanvas.enemyIndex].phase = 3;
               GameCanvas.animTotal = 4;
            } else {
               ok = false;
               GameCanvas.lastEventTime = (int)GameCanvas.clockMillis;
               GameCanvas.actionTarget = 314;
            }

            break;
         // An unlisted action number still counts as success. ok stays true, a slot card is
         // cleared and the dirty flags are set.
         default:
            break;
      }
      if (ok) {
         if (usedRandom) {
            GameCanvas.units[unit].slots[skillOrDir] = 0;
         }
         GameCanvas.dirty3 = true;

         GameCanvas.busyFlag = true;
      }
      return ok;
   }
   // Draws the two-choice prompt beside the player (or its result text) and returns true once the choice is confirmed.
   static final boolean updateConfirmPrompt(int messageIndex, boolean highlighted, boolean inputLocked, boolean showResult) throws Exception {
      GameCanvas.units[playerIndex].updateBounds();
      // The box sits 76 pixels above the player's top edge. When its bottom (top plus 34) would
      // pass 215, it is pinned at 179, which puts the bottom exactly on 215.
      int boxY = GameCanvas.units[playerIndex].bounds[1] - 50 - 26;
      if (boxY + 34 > 215) {
         boxY = 179;
      }
      int boxX;
      // On the left half of the 240-pixel width, the box goes 30 pixels right of the player,
      // otherwise 100 pixels to its left.
      if (GameCanvas.units[playerIndex].bounds[0] < 120) {
         boxX = GameCanvas.units[playerIndex].bounds[0] + 30;
      } else {
         boxX = GameCanvas.units[playerIndex].bounds[0] - 100;
      }
      if (!showResult) {
         if (!hasExtraCards) {
            drawMenuBox(-1, true, 45, 2, menuCursor, -1, boxX, boxY, 70, highlighted, 4);
         } else {
            drawMenuBox(-1, true, 307, 2, menuCursor, -1, boxX, boxY, 70, highlighted, 4);
         }
         if (!inputLocked) {
            // menuCursor stays within 0..1 and is left for the caller to read after confirmation.
            if (keyStates[1] < 0) {
               menuCursor--;
               if (menuCursor < 0) {
                  menuCursor = 0;
               } else {
                  dirtyFlag = true;
               }
            } else if (keyStates[2] < 0) {
               menuCursor++;
               if (menuCursor > 1) {
                  menuCursor = 1;
               }
            } else if (keyStates[5] < 0) {
               // Only a confirm while input is unlocked returns true. The result view always
               // returns false.
               return true;
            }
         }
      } else if (!hasExtraCards) {
         drawMenuBox(170 + messageIndex, false, -1, -1, -1, -1, 76, 192, 92, true, 0);
      } else {
         drawMenuBox(309, false, -1, -1, -1, -1, 76, 162, 92, true, 1);
      }
      return false;
   }
   // Shows the description of an action, or the current error message while one is set.
   static final void drawActionInfo(int action) throws Exception {
      if (actionTarget == -1) {
         drawPanel(158, 250, 150, 70, true, false, 0, 0);
      } else {
         drawPanel(158, 250, 150, 70, true, false, 0, 3);
      }
      if (actionTarget == -1) {
         // action is one-based: titles start at text 170 and descriptions at 188, so action 1 uses
         // 170 and 188.
         labelSprites[0].drawString(graphics, GloftDEHO.getText(170 + action - 1), 158, 221, 17, 1);
         labelSprites[0].drawLines(graphics, wrapText(0, GloftDEHO.getText(188 + action - 1), 130, false), 93, 255, 6, 0, 1);
      } else {
         labelSprites[0].drawText(graphics, wrapText(0, GloftDEHO.getText(actionTarget), 130, true), 93, 252, 6, 0, true);
      }
      // applyAction clears promptShown, so the feedback plays once per new error message.
      if (!promptShown && actionTarget != -1) {
         playFeedback(4, 0, 1);
         promptShown = true;
      }
      // the error message is dropped after 1.5 seconds
      if (elapsedSince(lastEventTime) > 1500) {
         actionTarget = -1;
      }
   }
   /**
    * Types 0, 2 and 9 share one ring colour, 8 has another and the rest use the default. Type 9 is
    * drawn 36 pixels wide instead of 24.
    */
   static final void drawActionIcon(int type, int x, int y) throws Exception {
      int color = 16746388;
      if (type != 0 && type != 2 && type != 9) {
         if (type == 8) {
            color = 16771975;
         }
      } else {
         color = 10414748;
      }
      int width = 24;
      if (type == 9) {
         width = 36;
      }
      int height = width;
      // The clip leaves out the top 20 rows while drawing, and is restored to the full 240 by 320
      // screen afterwards.
      graphics.setClip(0, 20, 240, 300);
      // shadow, coloured ring, white centre
      fillEllipse(x - width / 2 + 2, y - height / 2 + 2, width, height, 0, 360, 0);
      fillEllipse(x - width / 2, y - height / 2, width, height, 0, 360, color);
      // The white centre is inset 2 pixels on each side, leaving a 2-pixel coloured ring.
      fillEllipse(x - (width - 4) / 2, y - (height - 4) / 2, width - 4, height - 4, 0, 360, 16777215);
      if (type == 9) {
         drawFrame(graphics, 13, 6, x, y, buttonSprites, true);
      } else {
         if (type <= 5) {
            drawFrame(graphics, 67, 37 + type, x, y, buttonSprites, true);
         }
         if (type == 0) {
            drawFrame(graphics, 5, 72, x, y, buttonSprites, true);
         } else if (type == 6) {
            drawFrame(graphics, 5, 73, x, y, buttonSprites, true);
            drawFrame(graphics, 67, 43, x, y, buttonSprites, true);
         } else if (type == 7) {
            drawFrame(graphics, 52, 8, x, y, buttonSprites, true);
            drawFrame(graphics, 67, 43, x, y, buttonSprites, true);
         } else if (type == 8) {
            drawFrame(graphics, 52, 8, x, y, buttonSprites, true);
            drawFrame(graphics, 5, 72, x, y, buttonSprites, true);
         } else if (type == 5) {
            labelSprites[0].drawText(graphics, "?", x, y + 2, 3, 0, true);
         }
      }
      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * action is zero-based here, and required is the one-based number applyAction switches on. This
    * also sets hasExtraCards once the player holds three or more cards, which updateConfirmPrompt
    * reads.
    */
   static final boolean canUseAction(int action) {
	   int required;
	   byte mask;
	   	hasExtraCards = false;
	   	if (countUnitSlots(playerIndex) >= 3)
	   		hasExtraCards = true;
	   	// bit 0 of the action's flag byte enables it
	   	if (((mask = flagBytes[action]) >> 0 & 0x1) == 0)
	   		return false;
	   	if ((required = action + 1) == 12 && GameCanvas.units[enemyIndex].supplies <= 0)
	   		return false;
	   	if ((required == 11 || required == 18) && GameCanvas.units[enemyIndex].gold <= 0)
	   		return false;

	   	if ((required == 13) && (countUnitSlots(enemyIndex) <= 0)) {
	   		return false;
	   	}
	   	// A held special target blocks actions 3 and 15 outright, whichever side holds it.
	   	if (hasSpecialTarget) {
	   		switch (required) {
	   		case 3:
	   		case 15:
	   			return false;
	   		case 1:
	   		case 2:
	   		case 5:
	   		case 6:
	   			if (activeSlot != playerIndex) {
	   				return false;
	   			}
	   			break;
	   		case 9:
	   			if (activeSlot == playerIndex) {
	   				return false;
	   			}
	   			break;
	   		}
	   	}

	   	// A non-zero enemy cooldown disables actions 7 to 11. The same set fails in applyAction
	   	// with message 314.
	   	if ((GameCanvas.units[enemyIndex].cooldown != 0) && ((required == 7) || (required == 8) || (required == 9) || (required == 10) || (required == 11))) {

	   		return false;
	   	}
	   	return true;
   }
    /**
     * Through the chain below, true writes the settings block and false reads it, since the flag
     * reaches storeRecord as load while rms and readOnly stay false.
     */
    static final boolean saveProgress(boolean slot) {
		return saveSlot(slot, false);
	}
   /**
    * slot reaches storeRecord as its write/read switch and save as the block selector.
    */
   static final boolean saveSlot(boolean slot, boolean save) {
		return storeRecord(slot, save, false);
	}
   /**
    * Despite the names, load true writes saveBuffer to the store and load false reads it back. rms
    * picks the block: false is the settings bytes 0..55 and true is the match bytes 56..119.
    * readOnly limits the match block to the turn and the hint flag. Returns true only when a
    * record was written, or when one of at least 120 bytes was read.
    */
   static final boolean storeRecord(boolean load, boolean rms, boolean readOnly) {
		RecordStore rs = null;
		RecordEnumeration re = null;
		boolean result = false;
		try {
			if (saveBuffer == null)
				saveBuffer = new byte[120];
			rs = RecordStore.openRecordStore(new StringBuffer().append("DesperateHousewives").append(0).toString(), true);
			re = rs.enumerateRecords(null, null, false);
			if (load) {
				// settings block: bytes 0..55
				if (!rms) {
					saveBuffer[0] = (byte) settingA;
					saveBuffer[1] = (byte) settingB;
					saveBuffer[2] = (byte) settingC;
					saveBuffer[3] = (byte) settingD;
					saveBuffer[4] = (byte) (soundOn ? 1 : 0);
					saveBuffer[5] = (byte) (musicOn ? 1 : 0);
					saveBuffer[6] = (byte) (vibrateOn ? 1 : 0);
					saveBuffer[7] = (byte) (hintsOn ? 1 : 0);
					saveBuffer[8] = (byte) (tutorialOn ? 1 : 0);
					saveBuffer[9] = (byte) volume;

					writeInt(saveBuffer, 10, baseScore);
					for (int i = 0; i < 24; i++)
						saveBuffer[14 + i] = cellLevels[i];
					saveBuffer[38] = (byte) (logEnabled ? 1 : 0);
					saveBuffer[39] = (byte) optionValues[1];
					saveBuffer[40] = (byte) (skipIntro ? 1 : 0);
					saveBuffer[41] = (byte) difficulty2;
					saveBuffer[42] = (byte) optionValues[0];
					saveBuffer[43] = lockFlags[0];
					saveBuffer[44] = lockFlags[1];
					saveBuffer[45] = lockFlags[2];
					saveBuffer[46] = lockFlags[3];
					saveBuffer[47] = lockFlags[4];
					for (int i = 0; i < 8; i++)
						saveBuffer[48 + i] = (byte) (unlockFlags[i] ? 1 : 0);
				}
				// match state block: bytes 56..119
				if (rms) {
					// The match block follows activeUnitIndex and otherUnitIndex, not playerIndex
					// and enemyIndex.
					int playerIdx = activeUnitIndex;
					int enemyIdx = otherUnitIndex;
					if (!readOnly) {
						writeInt(saveBuffer, 56, units[playerIdx].gold);
						writeInt(saveBuffer, 60, units[enemyIdx].gold);
						writeInt(saveBuffer, 64, units[playerIdx].energy);
						writeInt(saveBuffer, 68, units[enemyIdx].energy);
						saveBuffer[72] = units[playerIdx].slots[0];
						saveBuffer[73] = units[playerIdx].slots[1];
						saveBuffer[74] = units[playerIdx].slots[2];
						saveBuffer[75] = units[enemyIdx].slots[0];
						saveBuffer[76] = units[enemyIdx].slots[1];
						saveBuffer[77] = units[enemyIdx].slots[2];
						writeInt(saveBuffer, 80, units[playerIdx].supplies);
						writeInt(saveBuffer, 84, units[enemyIdx].supplies);
						saveBuffer[88] = (byte) (units[playerIdx].done ? 1 : 0);
						saveBuffer[89] = (byte) (units[enemyIdx].done ? 1 : 0);
					}
					writeInt(saveBuffer, 90, Camera.turn);
					if (!readOnly) {
						saveBuffer[94] = (byte) (hasSpecialTarget ? 1 : 0);
						writeInt(saveBuffer, 95, activeSlot);
						writeInt(saveBuffer, 99, cash);
						writeInt(saveBuffer, 103, rewardTotal);
						writeInt(saveBuffer, 107, counters[5]);
						writeInt(saveBuffer, 111, counters[6]);
						writeInt(saveBuffer, 116, totalPlayed);
					}
					// Byte 115 sits between counters[6] at 111..114 and totalPlayed at 116..119.
					// It is written even when readOnly is true.
					saveBuffer[115] = (byte) (hintShown ? 1 : 0);
				}

				// Both blocks live in one 120-byte record. Writing either block also rewrites the
				// other from whatever saveBuffer still holds from the last load or save, and a
				// freshly allocated buffer contributes zeros.
				if (re.hasNextElement())
					rs.setRecord(re.nextRecordId(), saveBuffer, 0, saveBuffer.length);
				else
					rs.addRecord(saveBuffer, 0, saveBuffer.length);
				result = true;

			} else {
				try {
					// Only the first record is used. With an empty store nextRecordId throws
					// InvalidRecordIDException, caught below, and nothing is changed.
					byte[] readed = rs.getRecord(re.nextRecordId());
					// A record shorter than 120 bytes is ignored, and the call returns false with
					// every field left as it was.
					if (readed.length >= 120) {
						System.arraycopy(readed, 0, saveBuffer, 0, readed.length);
						if (!rms) {
							settingA = saveBuffer[0];
							settingB = saveBuffer[1];
							settingC = saveBuffer[2];
							settingD = saveBuffer[3];
							soundOn = saveBuffer[4] == 1;
							musicOn = saveBuffer[5] == 1;
							vibrateOn = saveBuffer[6] == 1;
							hintsOn = saveBuffer[7] == 1;
							tutorialOn = saveBuffer[8] == 1;
							volume = saveBuffer[9];

							baseScore = readInt(saveBuffer, 10);
							// helpPage becomes the index of the first threshold above baseScore,
							// or 4 when there is none. A score of 5000 lies between 4500 and 9300,
							// giving 2, and exactly 1500 gives 1.
							helpPage = 4;
							for (int x = 0; x < rankThresholds.length; x++)
								if (baseScore < rankThresholds[x]) {
									helpPage = x;
									break;
								}
							for (int x = 0; x < 24; x++)
								cellLevels[x] = saveBuffer[14 + x];
							logEnabled = saveBuffer[38] == 1;
							optionValues[1] = saveBuffer[39];
							skipIntro = saveBuffer[40] == 1;
							// Only this byte is read unsigned (0..255). Every other byte field
							// comes back sign-extended, -128..127.
							difficulty2 = saveBuffer[41] & 0xFF;

							optionValues[0] = saveBuffer[42];
							lockFlags[0] = saveBuffer[43];
							lockFlags[1] = saveBuffer[44];
							lockFlags[2] = saveBuffer[45];
							lockFlags[3] = saveBuffer[46];
							lockFlags[4] = saveBuffer[47];
							for (int y = 0; y < 8; y++)
								unlockFlags[y] = saveBuffer[48 + y] == 1;
						}
						if (rms) {
							int playerIdx = activeUnitIndex;
							int enemyIdx = otherUnitIndex;
							if (!readOnly) {
								units[playerIdx].gold = readInt(saveBuffer, 56);
								units[enemyIdx].gold = readInt(saveBuffer, 60);
								units[playerIdx].energy = readInt(saveBuffer, 64);
								units[enemyIdx].energy = readInt(saveBuffer, 68);
								units[playerIdx].slots[0] = saveBuffer[72];
								units[playerIdx].slots[1] = saveBuffer[73];
								units[playerIdx].slots[2] = saveBuffer[74];
								units[enemyIdx].slots[0] = saveBuffer[75];
								units[enemyIdx].slots[1] = saveBuffer[76];
								units[enemyIdx].slots[2] = saveBuffer[77];
								units[playerIdx].supplies = readInt(saveBuffer, 80);
								units[enemyIdx].supplies = readInt(saveBuffer, 84);
								units[playerIdx].done = saveBuffer[88] == 1;
								units[enemyIdx].done = saveBuffer[89] == 1;
							}
							Camera.turn = readInt(saveBuffer, 90);
							if (!readOnly) {
								hasSpecialTarget = saveBuffer[94] == 1;
								activeSlot = readInt(saveBuffer, 95);
								cash = readInt(saveBuffer, 99);
								rewardTotal = readInt(saveBuffer, 103);
								counters[5] = readInt(saveBuffer, 107);
								counters[6] = readInt(saveBuffer, 111);
								totalPlayed = readInt(saveBuffer, 116);
							}
							hintShown = saveBuffer[115] == 1;
						}
						result = true;
					}
				} catch (InvalidRecordIDException e1) {
					// Returns without setting result. The finally block still releases the
					// enumeration and closes the store.
					re.reset();
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (re != null)
				re.destroy();
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
				}
			}
			// Any other exception is printed and leaves result false.
			System.gc();
		}
		return result;
	}

	static final void resetSave() {
		settingA = 0;
		settingB = -1;
		settingC = 0;
		settingD = 0;
		soundOn = true;
		musicOn = true;
		vibrateOn = true;
		hintsOn = true;
		tutorialOn = true;
		volume = 1;

		baseScore = 0;

		for (int i = 0; i < 24; i++)
			cellLevels[i] = 0;
		// After the reset, only the first cell level and the first lock flag are 1.
		cellLevels[0] = 1;

		difficulty2 = 1;

		optionValues[0] = 0;

		for (int i = 0; i < lockFlags.length; i++)
			lockFlags[i] = 0;
		lockFlags[0] = 1;
		for (int i = 0; i < 8; i++)
			unlockFlags[i] = false;
		// The first call writes these defaults as the settings block and the second reads them
		// back, which also recomputes helpPage (0 for a baseScore of 0). Fields not touched here,
		// such as logEnabled, skipIntro and optionValues[1], are saved with their current values.
		saveProgress(true);
		saveProgress(false);
	}
    // little-endian 32-bit value
    static final int writeInt(byte[] buff, int pointer, int value) {
		// Returns the index just past the four bytes, so writes can be chained.
		buff[pointer++] = (byte) (value & 0xFF);
		buff[pointer++] = (byte) (value >>> 8 & 0xFF);
		buff[pointer++] = (byte) (value >>> 16 & 0xFF);
		buff[pointer++] = (byte) (value >>> 24 & 0xFF);
		return pointer;
	}

	/**
	 * Masking each byte with 0xFF stops sign extension, so bytes 0xE8 0x03 0x00 0x00 read as 1000.
	 */
	static final int readInt(byte[] buff, int pointer) {
		return buff[pointer++] & 0xFF | (buff[pointer++] & 0xFF) << 8 | (buff[pointer++] & 0xFF) << 16 | (buff[pointer++] & 0xFF) << 24;
	}
    /**
     * Scales from a at turn 0 to b at turn 23.
     */
    static final int getScaleTurn(int a, int b) {
		return interpolate(a, b, 0, 23);
	}

	/**
	 * Integer division truncates: with a=0, b=10, t=0, d=23 at turn 5 the result is 50/23 = 2.
	 * Past turn t+d the result goes beyond b.
	 */
	static final int interpolate(int a, int b, int t, int d) {
		return a + (b - a) * (Camera.turn - t) / d;
	}

	/**
	 * True once counters[cnt] reaches the value scaled by the current turn.
	 */
	static final boolean counterReached(int cnt, int a, int b) {
		if (counters[cnt] >= getScaleTurn(a, b))
			return true;
		return false;
	}
    /**
     * destroy only drops the array. counterMax and counters[5] follow the one-based turn: below 9
     * they are 0 and 2, from 9 to 16 they are 1 and 0, and from 17 they are 2 and 1. Indices not
     * set here start at 0.
     */
    static final void initCounters(boolean destroy) {
		if (destroy) {
			counters = null;
			return;
		}
		counters = new int[15];

		counterMax = 0;
		counters[5] = 2;
		if (Camera.turn + 1 >= 17) {
			counterMax = 2;
			counters[5] = 1;
		} else if (Camera.turn + 1 >= 9) {
			counterMax = 1;
			counters[5] = 0;
		}
		counters[6] = 0;

		counters[9] = 0;
		counters[10] = 0;
		equipSlot = -1;
		counters[13] = -255;
		counters[14] = 0;
	}
}
