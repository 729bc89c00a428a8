import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-frame state machine for the board, minigame, cutscene and results screens. Game.screenId
 * picks the screen and Game.loopCount picks the phase within it. Most phases treat Game.bonusFlag
 * as an "entered" marker: the first frame, with the flag false, does the setup and sets it. Later
 * frames run the body. Every hand-off clears it again so the next phase gets its own setup frame.
 */
final class GameStateLoader {

    /**
     * Moves the current screen on by one step. Timed phases compare Game.clockMillis with a start
     * time stored on their setup frame, so they only progress when this is called repeatedly. No
     * phase blocks or waits inside a single call.
     */
    static final void updatePhase()
            throws Exception {
        switch (Game.screenId) {
            // Builds the tile puzzle and leaves through state 30 with screen 25, phase 142 queued.
            // flipPending and bonusFlag are cleared so no stale flip or result screen carries
            // over.
            case 24:
                Game.initTilePuzzle();
                Game.flipPending = false;
                Game.bonusFlag = false;
                setGameState(30);
                Game.nextScreen = 25;
                Game.nextPhase = 142;
                return;
            case 25:
                // The full frame is redrawn after an interruption (gameOverFlag) and on the entry
                // phase 142. Other phases only repaint the puzzle area.
                if (Game.gameOverFlag || Game.loopCount == 142) {
                    Game.drawFrame(false);
                }
                // Phases: 142 enters, 143 plays, 144 shows the result and leaves, 145 runs a
                // closing fill animation.
                switch (Game.loopCount) {
                    case 142: {
                        Game.loopCount = 143;
                        int step = 0;
                        Game.buttonState = 13;
                        break;
                    }
                    case 143:
                        // Grid puzzle: step onto neighbouring tiles; stepping on a used tile (2) loses,
                        // leaving no tile at 1 wins
                        if (!Game.tileMoving) {
                            // Each direction needs its key held, the grid edge not reached (the
                            // grid is 6x6, indices 0 to 5) and a destination cell that is not 0. A
                            // 0 cell can never be entered.
                            if (Game.keyStates[7] > 0 && Game.gridY > 0 && Game.tileGrid[Game.gridX][Game.gridY - 1] != 0) {
                                Game.tileMoving = true;
                                Game.moveStartTime = (int) Game.clockMillis;
                                // The board scrolls 64 pixels per cell opposite to the player's
                                // step, so the player stays centred while the grid moves under it.
                                Game.boardTargetY = Game.boardY - 64;
                                Game.boardTargetX = Game.boardX;
                                Game.gridY--;
                                // gridY has already moved, so this tests the destination cell. A 2
                                // means the tile was stepped on before, and the result is set to
                                // lost at once.
                                if (Game.tileGrid[Game.gridX][Game.gridY] == 2) {
                                    Game.puzzleResult = 2;
                                }
                                // The flip timer starts together with the move. The cell the
                                // player lands on is marked 2 only 200 ms later, halfway through
                                // the 400 ms slide.
                                Game.flipStartTime = (int) Game.clockMillis;
                                Game.flipPending = true;
                                Game.moveDirection = 1;
                            } else if (Game.keyStates[8] > 0 && Game.gridX < 5 && Game.tileGrid[Game.gridX + 1][Game.gridY] != 0) {
                                Game.tileMoving = true;
                                Game.moveStartTime = (int) Game.clockMillis;
                                Game.boardTargetX = Game.boardX - 64;
                                Game.boardTargetY = Game.boardY;
                                Game.gridX++;
                                if (Game.tileGrid[Game.gridX][Game.gridY] == 2) {
                                    Game.puzzleResult = 2;
                                }
                                Game.flipStartTime = (int) Game.clockMillis;
                                Game.flipPending = true;
                                Game.moveDirection = 0;
                            } else if (Game.keyStates[9] > 0 && Game.gridX > 0 && Game.tileGrid[Game.gridX - 1][Game.gridY] != 0) {
                                Game.tileMoving = true;
                                Game.moveStartTime = (int) Game.clockMillis;
                                Game.boardTargetX = Game.boardX + 64;
                                Game.boardTargetY = Game.boardY;
                                Game.gridX--;
                                if (Game.tileGrid[Game.gridX][Game.gridY] == 2) {
                                    Game.puzzleResult = 2;
                                }
                                Game.flipStartTime = (int) Game.clockMillis;
                                Game.flipPending = true;
                                Game.moveDirection = 2;
                            } else if (Game.keyStates[10] > 0 && Game.gridY < 5 && Game.tileGrid[Game.gridX][Game.gridY + 1] != 0) {
                                Game.tileMoving = true;
                                Game.moveStartTime = (int) Game.clockMillis;
                                Game.boardTargetY = Game.boardY + 64;
                                Game.boardTargetX = Game.boardX;
                                Game.gridY++;
                                if (Game.tileGrid[Game.gridX][Game.gridY] == 2) {
                                    Game.puzzleResult = 2;
                                }
                                Game.flipStartTime = (int) Game.clockMillis;
                                Game.flipPending = true;
                                Game.moveDirection = 3;
                            }
                            // This runs on every idle frame, whether or not a key started a move.
                            // The next slide therefore always interpolates from where the board
                            // rests now.
                            Game.boardStartY = Game.boardY;
                            Game.boardStartX = Game.boardX;
                        } else {
                            // Linear slide over 400 ms. With start 0 and target -64, elapsed 200
                            // gives 0 + (-64) * 200 / 400 = -32.
                            int elapsed = (int) (Game.clockMillis - Game.moveStartTime);
                            Game.boardY = Game.boardStartY + (Game.boardTargetY - Game.boardStartY) * elapsed / 400;
                            Game.boardX = Game.boardStartX + (Game.boardTargetX - Game.boardStartX) * elapsed / 400;
                            // After 400 ms the formula overshoots (elapsed 450 gives -72), so the
                            // position is snapped to the target. tileMoving is released only here.
                            if (elapsed >= 400) {
                                Game.tileMoving = false;
                                Game.moveEndTime = (int) Game.clockMillis;
                                Game.boardY = Game.boardTargetY;
                                Game.boardX = Game.boardTargetX;
                            }
                            int flipElapsed;
                            // This test sits after the end-of-slide test in the same branch. A
                            // frame that jumps past 400 ms still marks the landing cell before
                            // input is read again.
                            if (Game.flipPending && (flipElapsed = (int) (Game.clockMillis - Game.flipStartTime)) >= 200) {
                                Game.flipPending = false;
                                Game.tileGrid[Game.gridX][Game.gridY] = 2;
                            }
                        }
                        // A loss is checked every frame, even mid-slide. A win is checked only
                        // when no slide is running, because the landing cell is still 1 until its
                        // flip fires.
                        if (Game.puzzleResult == 2) {
                            Game.challengeWon = false;
                            Game.bonusFlag = false;
                            Game.loopCount = 144;
                        } else if (!Game.tileMoving) {
                            // cleared stays 1 only when no cell anywhere in the 6x6 grid holds 1.
                            // The inner break only ends one column's scan.
                            int cleared = 1;
                            for (int x = 0; x < 6; x++) {
                                for (int y = 0; y < 6; y++) {
                                    if (Game.tileGrid[x][y] == 1) {
                                        cleared = 0;
                                        break;
                                    }
                                }
                            }
                            if (cleared != 0) {
                                Game.puzzleResult = 1;
                                Game.challengeWon = true;
                                Game.bonusFlag = false;
                                Game.loopCount = 144;
                            }
                        }
                        Camera.setGraphics(Game.graphics);
                        Game.drawTilePuzzle();
                        Game.drawTopBar(false, false);
                        Game.labelSprites[0].drawTextSpaced(Game.graphics, GloftDEHO.getString(113), 120, 1, 17, 0, 1);
                        Game.labelSprites[0].drawText(Game.graphics, GloftDEHO.getString(114), 120, 15, 17, 0);
                        break;
                    case 144:
                        // One-shot setup for the result screen. moveStartTime is reused as the
                        // result timer, and a win plays sound 6 while a loss plays sound 4.
                        if (!Game.bonusFlag) {
                            Game.bonusFlag = true;
                            Game.moveStartTime = (int) Game.clockMillis;
                            Game.tileMoving = true;
                            if (Game.challengeWon) {
                                Game.playIfVisible(6, 0, 1);
                            } else {
                                Game.playIfVisible(4, 0, 1);
                            }
                        }
                        Camera.setGraphics(Game.graphics);
                        Game.drawTilePuzzle();
                        Game.buttonState = 4;
                        Game.drawTopBar(false, false);
                        Game.resultWin = Game.challengeWon;
                        // The overlay appears after 800 ms. Before that, confirm is ignored, so an
                        // early press cannot skip the result unseen.
                        if (Game.elapsedSince(Game.moveStartTime) > 800) {
                            Game.drawOverlayBox(0, false);
                        }
                        // Leaves on confirm once 800 ms have passed, or automatically after 3800
                        // ms. It returns to screen 8 phase 49 through state 30 and sets rewardTier
                        // to 5.
                        if (Game.elapsedSince(Game.moveStartTime) > 800 && Game.keyStates[5] < 0
                                || Game.elapsedSince(Game.moveStartTime) > 3800) {
                            Game.bonusFlag = false;
                            Game.buttonState = 0;
                            Game.centerOnSprite(Game.unitIndex);
                            Game.buttonState = 0;
                            setGameState(30);
                            Game.nextScreen = 8;
                            Game.nextPhase = 49;
                            Game.rewardTier = 5;
                        }
                        break;
                    // Exit animation. setGameState and the next screen are re-issued every frame
                    // while a black rectangle grows from the centre.
                    case 145:
                        Game.centerOnSprite(Game.unitIndex);
                        Game.buttonState = 0;
                        setGameState(30);
                        Game.nextScreen = 8;
                        Game.nextPhase = 50;
                        Camera.setGraphics(Game.graphics);
                        Game.drawTilePuzzle();
                        Game.labelSprites[0].drawText(Game.graphics, GloftDEHO.getString(0), 120, 0, 17, 0);
                        if (!Game.bonusFlag) {
                            Game.bonusFlag = true;
                            // Backdated 666 ms so the rectangle starts at about a third of its
                            // size. 240 * 666 / 2000 gives 79 pixels wide on the first frame.
                            Game.moveStartTime = (int) Game.clockMillis - 666;
                        }
                        // The rectangle stays centred on (120, 160). At 1000 ms it is 120 x 140
                        // with its corner at (60, 90), and it reaches 240 x 280 at 2000 ms.
                        Game.fillRectColor(120 - 240 * Game.elapsedSince(Game.moveStartTime) / 2000 / 2,
                                160 - 280 * Game.elapsedSince(Game.moveStartTime) / 2000 / 2,
                                240 * Game.elapsedSince(Game.moveStartTime) / 2000,
                                280 * Game.elapsedSince(Game.moveStartTime) / 2000, 0);
                        break;
                    default:
                        break;
                }
                return;

            case 33:
                // A pause request is latched from key 6 except in phase 39, in phase 88 before its
                // setup frame has run, and on level 23. The second clause reduces to loopCount !=
                // 88 || bonusFlag.
                if (Game.keyStates[6] < 0 && Game.loopCount != 39
                        && (Game.loopCount != 88 || Game.loopCount == 88 && Game.bonusFlag) && Camera.levelIndex != 23) {
                    Game.pauseRequested = true;
                }
                // The request stays latched while waitingInput is set and is acted on the first
                // frame it clears.
                if (Game.pauseRequested && !Game.waitingInput) {
                    Game.pauseRequested = false;
                    Game.needRefresh = false;
                    Game.beginSession(true, Game.unitIndex);
                    Game.scoreDirty = false;
                    Game.resetCursor(true);
                    Game.bonusFlag = false;
                    if (Game.logEnabled) {
                        GloftDEHO.stopSound(0);
                    }
                    Game.redrawNeeded = true;
                    // State 8 is the default target. The branches below switch it to 34 when
                    // control passes to Game.enemyIndex.
                    int nextState = 8;
                    // With skipIntro set, the briefing already ran, so the pause drops straight to
                    // phase 1.
                    if (Game.skipIntro) {
                        Game.redrawNeeded = true;
                        Game.dirtyFlag = true;
                        Game.loopCount = 1;
                    } else if (!Game.selectingUnit) {
                        Game.centerView(4, false);
                        if (Camera.demoMode) {
                            Game.loopCount = 9;
                        } else {
                            Game.loopCount = 64;
                        }
                        Game.turnStarted = false;
                        Game.locked = false;
                    } else {
                        if (Camera.demoMode) {
                            Game.loopCount = 153;
                            nextState = 34;
                            Game.unitIndex = Game.enemyIndex;
                            Game.bonusFlag = false;
                        } else if (Game.units[Game.unitIndex].stage == Game.activeDamage) {
                            nextState = 34;
                            Game.loopCount = 153;
                            Game.unitIndex = Game.enemyIndex;
                            Game.bonusFlag = false;
                        } else {
                            // Otherwise the unit's path is closed and the view re-centred before
                            // the turn resumes at phase 9.
                            Game.endPath(Game.unitIndex);
                            Game.centerOnSprite(Game.unitIndex);
                            Game.loopCount = 9;
                            Game.turnStarted = false;
                            Game.titleFlag = true;
                            Game.redrawNeeded = true;
                        }
                        Game.selectingUnit = false;
                        Game.locked = false;
                    }
                    setGameState(nextState);
                    Game.dialogActive = false;
                    // inputBlocked is set before a cutscene starts (state 35). Leaving clears it
                    // and puts every unit back on the cell returned by Camera.getCell(26, -1).
                    if (Game.inputBlocked) {
                        Game.inputBlocked = false;
                        // Game.units is indexed from 1 here, so this loop runs 1 to unitCount
                        // inclusive.
                        for (int unit = 1; unit <= Game.unitCount; unit++) {
                            Camera.setCell(unit, Camera.getCell(26, -1), false);
                        }

                        // isReady takes a 0-based unit number while units[] is 1-based, hence unit
                        // + 1 when reading the sprite.
                        for (int unit = 0; unit < Game.unitCount; unit++) {
                            if (!Game.isReady(Game.unitMask, unit)) {
                                Sprite2 sprite = Game.sprites[Game.units[unit + 1].spriteIds[0]];
                                sprite.setFrame(0);
                            }
                        }

                    }
                }
                // Briefing phases of screen 33. All of them except the option screen in 39 fall
                // through to updateAttack after the switch.
                switch (Game.loopCount) {
                    case 39:
                        // optionValues[0] steps 0 (set up the two-item menu), 1 (menu shown), 2
                        // (answered). The later branches then run the two-frame start of the
                        // briefing.
                        if (Game.optionValues[0] == 0) {
                            Game.optionValues[0] = 1;
                            Game.selectItem(0, 15);
                            Game.menuCursor = 0;
                        } else if (Game.optionValues[0] == 1) {
                            Game.graphics.setClip(0, 0, 240, 320);
                            Game.drawPanelWithTitle(false, -1, 46, false);
                            Game.fillRectColor(0, 283, 240, 22, 16777215);
                            Game.fillRectColor(0, 285, 240, 18, 6328552);
                            Game.fillRectColor(0, 305, 240, 3, 0);
                            Game.drawHud2();
                            Game.drawOptionList(228, true, 156, 2, Game.menuCursor, -1, 48, 126, 144, true, 0);
                            // The cursor wraps over two entries both ways: up from 0 gives 1, and
                            // down from 1 gives (1 + 1) % 2 = 0.
                            if (Game.keyStates[1] < 0) {
                                Game.menuCursor--;
                                if (Game.menuCursor < 0) {
                                    Game.menuCursor = 1;
                                }
                            } else if (Game.keyStates[2] < 0) {
                                Game.menuCursor++;
                                Game.menuCursor %= 2;
                            } else if (Game.keyStates[5] < 0) {
                                Game.optionValues[0] = 2;
                                if (Game.menuCursor == 0) {
                                    Game.optionValues[1] = 1;
                                } else {
                                    Game.optionValues[1] = 0;
                                }
                                Game.saveProgress(true);
                                Game.resetCursor(true);
                            }
                            // the option screen leaves without the attack update
                            return;
                        } else if (!Game.bonusFlag) {
                            // The first of two frames only marks the phase. The second clears
                            // quitRequested and moves to phase 40 with skipIntro set.
                            Game.actionDone = false;
                            Game.bonusFlag = true;
                        } else {
                            Game.quitRequested = false;
                            Game.bonusFlag = false;
                            Game.actionDone = false;
                            Game.skipIntro = true;
                            Game.loopCount = 40;
                        }
                        break;
                    case 40:
                        // Setup frame: starts sound 7, picks background 34 and returns without
                        // drawing. The briefing appears from the next frame.
                        if (!Game.bonusFlag) {
                            Game.playIfVisible(7, 0, 1000);
                            Game.bonusFlag = true;
                            Game.backgroundId = 34;
                            Game.selectItem(0, 15);
                            break;
                        }
                        // quitRequested is latched by a confirm press below, so the move to phase
                        // 41 happens on the frame after the press.
                        if (Game.quitRequested) {
                            Game.dialogActive = true;
                            Game.loopCount = 41;
                            Game.bonusFlag = false;
                            // When the first event entry has type 8 (the centered-text event in
                            // state 35), its fields 1 and 2 give the tile the camera centres on.
                            if (Game.eventTable[0][0][0] == 8) {
                                Game.centerOnTile(Game.eventTable[0][0][1], Game.eventTable[0][0][2], 0);
                                Camera.cameraMoved = true;
                                Camera.setGraphics(Game.graphics);
                            }
                            Game.clearTarget(-1);
                        }
                        Game.drawPanelWithTitle(false, -1, 46, false);
                        Game.fillRectColor(0, 283, 240, 22, 16777215);
                        Game.fillRectColor(0, 285, 240, 18, 6328552);
                        Game.fillRectColor(0, 305, 240, 3, 0);
                        Game.drawRoundedPanel(120, 70, 2);
                        Game.fillRectColor(0, 22, 240, 18, 12594220);
                        Game.fillRectColor(0, 22, 240, 1, 12632256);
                        Game.labelSprites[0].drawTextShadowed(Game.graphics, GloftDEHO.getText(0, 2), 120, 27, 17, 1, false);
                        Game.labelSprites[0].drawText(Game.graphics,
                                Game.wrapText(0, GloftDEHO.getText(Game.listStart, 2), 224, false), 120, 120, 3, 0);
                        Game.labelSprites[0].drawTextShadowed(Game.graphics,
                                GloftDEHO.getString(271) + (Camera.levelIndex + 1),
                                13, 10, 6, 0, true);
                        Game.drawHud2();
                        // While the exit is latched, the record is re-seeked to (0, 1) and
                        // advanced each frame so canAdvance reflects that record.
                        if (Game.quitRequested) {
                            Game.seekRecord(0, 1);
                            Game.canAdvance = Game.advanceRecord();
                        }
                        // Confirm either latches the exit, when the current record can advance, or
                        // advances it one more step. The text pages forward one press at a time.
                        if (Game.keyStates[5] < 0 && !Game.quitRequested) {
                            if (Game.canAdvance) {
                                Game.quitRequested = true;
                                Game.resetCursor(true);
                                Game.lastEventTime = (int) Game.clockMillis;
                                break;
                            }
                            Game.canAdvance = Game.advanceRecord();
                        }
                        break;
                    case 41:
                        // The phase waits here, drawing only the backdrop, until the scene reports
                        // loaded.
                        if (!Game.sceneLoaded) {
                            Game.setTarget(-1);
                            Game.graphics.setClip(0, 0, 240, 320);
                            Game.drawFooter(Game.backgroundId, 0, 0, false);
                            break;
                        }
                        // A pending action first plays as a cutscene in state 35. returnMode and
                        // returnState bring control back to this screen at phase 43 when it ends.
                        if (Game.pendingAction != -1) {
                            Game.inputBlocked = true;
                            Game.returnMode = 33;
                            Game.returnState = 43;
                            setGameState(35);
                            Game.loopCount = 91;
                        } else {
                            Game.actionDone = false;
                            Game.startSelection(0);
                            Game.loopCount = 42;
                        }
                        Game.bonusFlag = false;
                        Game.clearState();
                        break;
                    case 42:
                        Camera.setGraphics(Game.graphics);
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.drawTextAt(Game.listStart, 2);
                        Game.drawFooter(Game.backgroundId, 0, 0, false);
                        Game.drawHud2();
                        if (Game.keyStates[5] < 0) {
                            Game.loopCount = 43;
                        }
                        break;
                    case 43:
                        // The record is finished: seek (0, 2) for the next one. If that seek
                        // fails, fall back to (0, 3) and jump straight to phase 46.
                        if (Game.canAdvance) {
                            Game.startSelection(0);
                            Game.loopCount = 44;
                            if (!Game.seekRecord(0, 2)) {
                                Game.seekRecord(0, 3);
                                Game.loopCount = 46;
                            }
                            Game.actionDone = false;
                            Game.bonusFlag = false;
                            Game.advanceRecord();
                            Game.canAdvance = false;
                        } else {
                            // The record is not finished: step it, then either play the cutscene
                            // it asks for or show the next text page in phase 42.
                            Game.canAdvance = Game.advanceRecord();
                            if (Game.pendingAction != -1) {
                                Game.returnMode = 33;
                                Game.returnState = 43;
                                setGameState(35);
                                Game.loopCount = 91;
                            } else {
                                Game.startSelection(0);
                                Game.loopCount = 42;
                            }
                            Game.bonusFlag = false;
                            Game.actionDone = false;
                        }
                        break;
                    case 44:
                        // Advances on confirm, or by itself 3500 ms after the last page became
                        // available. Level 23 ends in the state 34 wrap-up (phase 84) instead of
                        // the fade in phase 99.
                        if (Game.keyStates[5] < 0 || Game.canAdvance && Game.elapsedSince(Game.lastEventTime) > 3500) {
                            if (Game.canAdvance) {
                                if (Camera.levelIndex != 23) {
                                    Game.loopCount = 99;
                                } else {
                                    setGameState(34);
                                    Game.loopCount = 84;
                                }
                                Game.lastEventTime = (int) Game.clockMillis;
                                Game.bonusFlag = false;
                            } else {
                                Game.levelStarted = false;
                                Game.actionDone = false;
                                Game.canAdvance = Game.advanceRecord();
                                if (Game.pendingAction != -1) {
                                    Game.inputBlocked = true;
                                    // levelStarted suppresses the portrait and text below while
                                    // the cutscene takes over. It returns to phase 45.
                                    Game.levelStarted = true;
                                    Game.returnMode = 33;
                                    Game.returnState = 45;
                                    Game.drawFooter(Game.backgroundId, 0, 0, false);
                                    setGameState(35);
                                    Game.loopCount = 91;
                                } else if (Game.canAdvance) {
                                    Game.promptShown = false;
                                    Game.resetCursor(true);
                                }
                            }
                        }
                        Camera.setGraphics(Game.graphics);
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.drawFooter(Game.backgroundId, 0, 0, false);
                        Game.drawHud2();
                        // A levelCountEx of 99 shows text without a face sprite. Any other value
                        // is drawn as a portrait with auto-placed text.
                        if (!Game.levelStarted) {
                            if (Game.levelCountEx == 99) {
                                Game.drawTextAt(Game.listStart, 2);
                            } else {
                                Game.drawSprite(Game.graphics, Game.levelCountEx, 0, 0, 320, Game.faceSprites, true);
                                Game.drawTextAuto(Game.listStart, 2, 0, false);
                            }
                        }
                        // promptShown keeps the cue sound and timestamp to once per record. It is
                        // cleared at 424 whenever the record advances again.
                        if (Game.canAdvance && !Game.promptShown) {
                            Game.promptShown = true;
                            if (Game.logEnabled) {
                                GloftDEHO.stopSound(0);
                                GloftDEHO.playSound(5, 0, 1);
                            }
                            Game.lastEventTime = (int) Game.clockMillis;
                        }
                        break;
                    case 45:
                        // Same outcome as phase 44's finish, reached after a cutscene. Level 23
                        // goes to the wrap-up and other levels go on to phase 46.
                        if (Game.canAdvance) {
                            if (Camera.levelIndex != 23) {
                                Game.seekRecord(0, 3);
                                Game.loopCount = 46;
                                Game.advanceRecord();
                            } else {
                                setGameState(34);
                                Game.loopCount = 84;
                            }
                            Game.bonusFlag = false;
                            Game.canAdvance = false;
                        } else {
                            Game.canAdvance = Game.advanceRecord();
                            if (Game.pendingAction != -1) {
                                Game.returnMode = 33;
                                Game.returnState = 45;
                                setGameState(35);
                                Game.loopCount = 91;
                            } else {
                                Game.startSelection(0);
                                Game.loopCount = 44;
                                if (Game.canAdvance) {
                                    if (Game.logEnabled) {
                                        GloftDEHO.stopSound(0);
                                        GloftDEHO.playSound(5, 0, 1);
                                    }
                                    Game.lastEventTime = (int) Game.clockMillis;
                                    Game.resetCursor(true);
                                }
                            }
                            Game.actionDone = false;
                            Game.bonusFlag = false;
                            Game.levelStarted = false;
                        }
                        break;
                    case 46:
                        // One-shot setup for the final briefing page. If a cutscene had blocked
                        // input, unit cells are restored here just as in the pause path.
                        if (!Game.bonusFlag) {
                            Game.dialogActive = false;
                            Game.bonusFlag = true;
                            Game.actionDone = false;
                            Game.lastEventTime = (int) Game.clockMillis;
                            Game.startSelection(0);
                            Game.queueSound(5, 20);
                            Camera.setGraphics(Game.graphics);
                            Game.graphics.setClip(0, 0, 240, 320);
                            Game.drawFooter(Game.backgroundId, 0, 0, false);
                            if (Game.logEnabled) {
                                GloftDEHO.stopSound(0);
                                GloftDEHO.playSound(5, 0, 1);
                            }
                            if (Game.inputBlocked) {
                                Game.inputBlocked = false;
                                for (int unit = 1; unit <= Game.unitCount; unit++) {
                                    Camera.setCell(unit, Camera.getCell(26, -1), false);
                                }

                            }
                            break;
                        }
                        Camera.setGraphics(Game.graphics);
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.drawTextAt(Game.listStart, 2);
                        Game.drawFooter(Game.backgroundId, 0, 0, false);
                        Game.drawHud2();
                        if (Game.keyStates[5] < 0) {
                            // levelTimer holds a screen-8 phase (it is copied into loopCount at
                            // 637), and 64 and 9 are the phases set at 205 and 207. Those two skip
                            // the fade and go straight to phase 100.
                            if (Game.levelTimer == 64 || Game.levelTimer == 9) {
                                Game.skipIntro = false;
                                Game.loopCount = 100;
                            } else {
                                Game.loopCount = 99;
                                Game.lastEventTime = (int) Game.clockMillis;
                                break;
                            }
                        }
                        break;
                    case 47:
                        Camera.setGraphics(Game.graphics);
                        Game.graphics.setClip(0, 0, 240, 320);
                        if (!Game.bonusFlag) {
                            // The transition runs until 800 ms after transitionStart2. loadStep is
                            // 1 from phase 100 and makes openMenu run once more after its sprite
                            // finishes.
                            Game.updateTransition(true, 14);
                            Game.drawHud(0);
                            if (Game.loadStep == 1 && Game.spriteDone(Game.levelCountEx)) {
                                Game.openMenu(Game.levelCountEx);
                                Game.loadStep = 0;
                            }
                            if (Game.elapsedSince(Game.transitionStart2) > 800) {
                                Game.startSelection(0);
                                Game.bonusFlag = true;
                                Game.actionDone = false;
                                Game.finishTransition();
                                // The cue sound is skipped for the two phases that skip the fade.
                                if (Game.levelTimer != 64 && Game.levelTimer != 9) {
                                    Game.playIfVisible(2, 0, 1);
                                }
                            }
                        } else {
                            Game.drawFrame(true);
                            Game.drawTopBar(true, Game.titleFlag);
                            Game.drawHud(0);
                            Game.drawTextAuto(Game.listStart, 2, 0, true);
                            Game.drawHud2();
                            Game.scrollOffset = 0;
                        }
                        // Confirm either leaves for phase 48, when the record can advance, or
                        // advances the record. bonusFlag is cleared, so the next frame runs the
                        // setup branch again.
                        if (Game.bonusFlag && Game.keyStates[5] < 0) {
                            if (Game.canAdvance) {
                                Game.loopCount = 48;
                            } else {
                                Game.canAdvance = Game.advanceRecord();
                            }
                            Game.bonusFlag = false;
                        }
                        break;
                    case 48:
                        Camera.setGraphics(Game.graphics);
                        Game.graphics.setClip(0, 0, 240, 320);
                        if (!Game.bonusFlag) {
                            if (!Game.inGameView) {
                                Game.drawFooter(34, 0, 0, false);
                            } else {
                                Game.drawFrame(true);
                                Game.drawTopBar(true, Game.titleFlag);
                            }
                            Game.bonusFlag = true;
                            Game.menuReturn = true;
                            Game.resetCursor(true);
                        }
                        // This is re-issued every frame after setup. The current levelTimer is
                        // kept in savedLevelTimer before it is zeroed.
                        setGameState(39);
                        Game.savedLevelTimer = Game.levelTimer;
                        Game.levelTimer = 0;
                        Game.drawTopBarState(false, 8);
                        break;
                    case 88:
                        Camera.setGraphics(Game.graphics);
                        Game.resetCursor(Game.forceRedraw);
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.drawFooter(34, 0, 0, false);
                        // One-shot setup: the unit walks to a spawn cell. Demo mode always uses
                        // cell (0, 1).
                        if (!Game.bonusFlag) {
                            Game.scrollToRect(Game.unitIndex, 2, 2);
                            Game.selectingUnit = true;
                            Game.resetCursor(true);
                            Game.startSelection(0);
                            // Tile offsets carry 8 fractional bits, so >> 8 gives pixels. The
                            // popup sits 20 pixels below the tile's scaleY value.
                            Game.popupX = (Camera.tiles[Camera.tileIndex].offsetY >> 8) + 0;
                            Game.popupY = (Camera.tiles[Camera.tileIndex].scaleY >> 8) + 20;
                            byte spawnX = 0;
                            byte spawnY = 1;
                            if (!Camera.demoMode) {
                                spawnX = Camera.spawnTable[Camera.spawnIndex][0];
                                spawnY = Camera.spawnTable[Camera.spawnIndex][1];
                            }
                            // The spawn index advances even in demo mode, so the rotation stays in
                            // step. It wraps modulo the table length, e.g. 3 -> 0 for a 4-entry
                            // table.
                            Camera.spawnIndex = (Camera.spawnIndex + 1) % Camera.spawnTable.length;
                            // Unit cell coordinates carry 6 fractional bits, so >> 6 gives the
                            // tile index. For example, 320 >> 6 = 5.
                            Camera.startMove(Game.units[Game.unitIndex].cell[0] >> 6,
                                    Game.units[Game.unitIndex].cell[1] >> 6, false, spawnX, spawnY);
                            Game.bonusFlag = true;
                            Game.actionDone = false;
                        } else {
                            Game.drawHud(0);
                            Game.drawTextAuto(Game.dialogPage, 0, 0, false);
                        }
                        // Confirm is ignored while an animation runs. In demo mode it hands the
                        // turn to the enemy instead of showing phase 90.
                        if (Game.bonusFlag && Game.keyStates[5] < 0 && !Game.animating) {
                            if (Camera.demoMode) {
                                Game.pauseRequested = false;
                                setGameState(34);
                                Game.loopCount = 153;
                                Game.selectingUnit = false;
                                Game.unitIndex = Game.enemyIndex;
                            } else {
                                Game.loopCount = 90;
                            }
                            Game.bonusFlag = false;
                        }
                        Game.drawHud2();
                        break;
                    case 89:
                        if (!Game.bonusFlag) {
                            Game.queueSound(5, 0);
                            // Each entry shows the next dialog page, and the sound is queued once.
                            Game.dialogPage++;
                            Game.bonusFlag = true;
                            Game.actionDone = false;
                        }
                        Camera.setGraphics(Game.graphics);
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.drawFooter(34, 0, 0, false);
                        Game.drawHud(0);
                        Game.drawTextAuto(Game.dialogPage, 0, 0, false);
                        Game.drawHud2();
                        if (Game.bonusFlag && Game.keyStates[5] < 0) {
                            Game.centerOnSprite(Game.unitIndex);
                            // Returns to the screen-8 phase stored in levelTimer.
                            Game.loopCount = Game.levelTimer;
                            setGameState(8);
                            Game.turnStarted = false;
                            Game.locked = false;
                            Game.selectingUnit = false;
                            Game.titleFlag = true;
                            Game.redrawNeeded = true;
                        }
                        break;
                    case 90:
                        Camera.setGraphics(Game.graphics);
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.drawFooter(34, 0, 0, false);
                        Game.drawHud(0);
                        if (!Game.bonusFlag) {
                            // The first frame only starts the 2000 ms timer below.
                            Game.timerStart = (int) Game.clockMillis;
                            Game.bonusFlag = true;
                            break;
                        }
                        Game.drawBox(0, 36, 240, 28, 12594220);
                        Game.labelSprites[0].drawTextShadowed(Game.graphics,
                                GloftDEHO.getString(26 + Game.units[Game.unitIndex].nameIndex), 120, 52, 33, 1, true);
                        // The stage is lowered for drawOptionRow and restored right after. These
                        // two lines must stay paired or the unit's stage drifts every frame.
                        Game.units[Game.unitIndex].stage--;
                        Game.drawOptionRow(160);
                        Game.units[Game.unitIndex].stage++;
                        // Confirm is read only after 2000 ms. Reaching activeDamage hands the turn
                        // to the enemy, and any other stage goes on to phase 89.
                        if (Game.elapsedSince(Game.timerStart) > 2000) {
                            Game.drawHud2();
                            if (Game.keyStates[5] < 0) {
                                if (Game.units[Game.unitIndex].stage == Game.activeDamage) {
                                    Game.pauseRequested = false;
                                    setGameState(34);
                                    Game.loopCount = 153;
                                    Game.selectingUnit = false;
                                } else {
                                    Game.loopCount = 89;
                                }
                                Game.bonusFlag = false;
                            }
                        }
                        break;
                    case 99: {
                        // Wipe: black fills the screen from the left over 500 ms. At 250 ms the
                        // width is 240 * 250 / 500 = 120.
                        int width = 240 * Game.elapsedSince(Game.lastEventTime) / 500;
                        if (Game.elapsedSince(Game.lastEventTime) > 500) {
                            // The first frame past 500 ms clamps the width to the full 240 and
                            // marks the phase. The next frame leaves for state 47, phase 94.
                            if (!Game.bonusFlag) {
                                width = 240;
                                Game.bonusFlag = true;
                            } else {
                                Game.queueSound(5, 0);
                                Game.dialogActive = false;
                                if (Game.inputBlocked) {
                                    Game.inputBlocked = false;
                                    for (int unit = 1; unit <= Game.unitCount; unit++) {
                                        Camera.setCell(unit, Camera.getCell(26, -1), false);
                                    }

                                }
                                setGameState(47);
                                Game.loopCount = 94;
                                Game.bonusFlag = false;
                            }
                        }
                        Camera.setGraphics(Game.graphics);
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.drawFooter(Game.backgroundId, 0, 0, false);
                        // The clip limits the black fill to the wiped width. It is reset below so
                        // later drawing is not cut.
                        Game.graphics.setClip(0, 0, width, 320);
                        Game.fillRectColor(0, 0, width, 320, 0);
                        if (Camera.demoMode) {
                            Game.drawBox(0, 6, 240, 22, 2932886);
                        }
                        Game.drawHud(0);
                        Game.graphics.setClip(0, 0, 240, 320);
                        break;
                    }
                    case 100:
                        // Sets up phase 47. Except for the two phases that skip the fade,
                        // levelTimer becomes 57 and the record is seeked by the unit's stage.
                        Game.loopCount = 47;
                        Game.bonusFlag = false;
                        Game.transitionStart2 = (int) Game.clockMillis;
                        if (Game.levelTimer != 64 && Game.levelTimer != 9) {
                            Game.levelTimer = 57;
                            Game.seekRecord(Game.units[Game.unitIndex].stage, 5);
                        }
                        Game.canAdvance = Game.advanceRecord();
                        Game.openMenu(Game.levelCountEx);
                        Game.loadStep = 1;
                        break;
                    case 173:
                        // An interruption (gameOverFlag or paused2) re-runs the setup, so the
                        // screen is rebuilt and the 1500 ms timer restarts.
                        if (Game.gameOverFlag || Game.paused2) {
                            Game.bonusFlag = false;
                        }
                        if (!Game.bonusFlag) {
                            Game.resetCursor(true);
                            Game.lastEventTime = (int) Game.clockMillis;
                            Game.bonusFlag = true;
                            Game.restoreGameplay();
                        }
                        Camera.setGraphics(Game.graphics);
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.drawFooterBar(34, 0, 0, false, false);
                        Game.drawBox(0, 65, 240, 22, 12594220);
                        Game.labelSprites[0].drawTextShadowed(Game.graphics, GloftDEHO.getString(317), 120, 72, 17, 1, true);
                        // After 1500 ms play resumes at pausedPhase, and every pause and turn flag
                        // is cleared.
                        if (Game.elapsedSince(Game.lastEventTime) > 1500) {
                            Game.loopCount = Game.pausedPhase;
                            Game.bonusFlag = false;
                            Game.waitingInput = false;
                            Game.turnStarted = false;
                            Game.pauseRequested = false;
                        }
                        break;
                }
                Game.updateAttack();
                return;

            case 34:
                // Key 6 latches a pause except in the score phases 85, 86 and 146, the enemy
                // phases 153 and 154, and on level 23.
                if (Game.keyStates[6] < 0 && Game.loopCount != 85 && Game.loopCount != 86 && Game.loopCount != 146
                        && Game.loopCount != 154 && Game.loopCount != 153 && Camera.levelIndex != 23) {
                    Game.pauseRequested = true;
                }
                // A pause jumps to the results tally. Phases 85, 86 and 146 are excluded, so phase
                // 85 can reuse pauseRequested as its own skip flag.
                if (Game.pauseRequested && Game.loopCount != 85 && Game.loopCount != 86 && Game.loopCount != 146) {
                    Game.pauseRequested = false;
                    Game.bonusFlag = false;
                    Game.loopCount = 85;
                    Game.inputDelay = 0;
                    if (Game.logEnabled) {
                        GloftDEHO.stopSound(0);
                    }
                }
                switch (Game.loopCount) {
                    case 80:
                        Game.units[Game.otherUnitIndex].statusEffect = 0;
                        Game.units[Game.activeUnitIndex].statusEffect = 0;
                        Game.bonusFlag = false;
                        Game.actionDone = false;
                        Game.skipIntro = false;
                        Game.roundActive = false;
                        Game.cutsceneIndex = Game.endCell;
                        // Play time in whole seconds: (clock - turnTimeBase - totalPlayed) / 1000,
                        // so 95 000 ms gives 95. Phase 85 shows it as 1:35.
                        Game.goldReserve = ((int) Game.clockMillis - Game.turnTimeBase - Game.totalPlayed) / 1000;
                        // A level not marked done skips the closing dialog and goes straight to
                        // the tally.
                        if (Camera.levelDone[Camera.levelIndex] == 0) {
                            Game.loopCount = 85;
                            Game.inputDelay = 0;
                            Game.statsComputed = false;
                            break;
                        }
                        // Closing dialog: record (0, 6). A pending action plays first as a
                        // cutscene and returns to phase 82.
                        Game.seekRecord(0, 6);
                        Game.canAdvance = Game.advanceRecord();
                        Game.loopCount = 81;
                        Game.dialogActive = true;
                        Game.backgroundId = 34;
                        if (!GloftDEHO.isSoundPlaying(0)) {
                            Game.playIfVisible(7, 0, 1000);
                        }
                        if (Game.pendingAction != -1) {
                            Game.inputBlocked = true;
                            Game.resetCursor(true);
                            Game.returnMode = 34;
                            Game.returnState = 82;
                            setGameState(35);
                            Game.loopCount = 91;
                        }
                        break;
                    case 81:
                        Game.roundActive = false;
                        if (!Game.bonusFlag) {
                            Game.bonusFlag = true;
                            Game.actionDone = false;
                            Game.levelStarted = false;
                            Game.dialogSkipped = false;
                            Game.resetCursor(true);
                            Game.startSelection(0);
                        }
                        if (Game.keyStates[5] < 0) {
                            if (Game.canAdvance) {
                                Game.loopCount = 83;
                            } else {
                                Game.levelStarted = false;
                                Game.canAdvance = Game.advanceRecord();
                                // A levelCountEx of 99 has no portrait to open.
                                if (Game.levelCountEx != 99) {
                                    Game.openMenu(Game.levelCountEx);
                                }
                                if (Game.pendingAction != -1) {
                                    Game.inputBlocked = true;
                                    Game.levelStarted = true;
                                    Game.resetCursor(true);
                                    Game.returnMode = 34;
                                    Game.returnState = 82;
                                    Game.drawFooter(Game.backgroundId, 0, 0, false);
                                    setGameState(35);
                                    Game.loopCount = 91;
                                }
                            }
                            Game.bonusFlag = false;
                            Game.actionDone = false;
                        }
                        Camera.setGraphics(Game.graphics);
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.drawFooter(34, 0, 0, false);
                        Game.drawHud2();
                        if (!Game.levelStarted) {
                            if (Game.levelCountEx == 99) {
                                Game.drawTextAt(Game.listStart, 2);
                            } else {
                                Game.drawSprite(Game.graphics, Game.levelCountEx, 0, 0, 320, Game.faceSprites, true);
                                Game.drawTextAuto(Game.listStart, 2, 0, false);
                            }
                        }
                        break;
                    case 82:
                        // Back from a cutscene: either go on to phase 83 or resume paging the
                        // dialog in phase 81.
                        if (Game.canAdvance) {
                            Game.loopCount = 83;
                            Game.bonusFlag = false;
                            Game.startSelection(0);
                        } else {
                            Game.canAdvance = Game.advanceRecord();
                            Game.loopCount = 81;
                            Game.dialogSkipped = false;
                        }
                        break;
                    case 83:
                        Camera.setGraphics(Game.graphics);
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.drawFooter(34, 0, 0, false);
                        Game.drawHud2();
                        if (!Game.bonusFlag) {
                            Game.dialogActive = true;
                            Game.seekRecord(0, 10);
                            Game.canAdvance = Game.advanceRecord();
                            Game.actionDone = false;
                            Game.bonusFlag = true;
                        } else {
                            Game.drawTextAt(Game.listStart, 2);
                            if (Game.keyStates[5] < 0) {
                                if (Game.canAdvance) {
                                    Game.loopCount = 84;
                                    Game.bonusFlag = false;
                                } else {
                                    Game.canAdvance = Game.advanceRecord();
                                    Game.actionDone = false;
                                }
                            }
                        }
                        break;
                    case 84:
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.drawPanelWithTitle(false, -1, 46, false);
                        Game.fillRectColor(0, 283, 240, 22, 16777215);
                        Game.fillRectColor(0, 285, 240, 18, 6328552);
                        Game.fillRectColor(0, 305, 240, 3, 0);
                        // One-shot setup for record (0, 11). On later frames confirm pages it, and
                        // when it is done: other levels go to the tally with cashStep 4, level 23
                        // records the level and goes to phase 146.
                        if (!Game.bonusFlag) {
                            Game.dialogActive = false;
                            Game.actionDone = false;
                            Game.resetCursor(true);
                            Game.selectItem(0, 15);
                            Game.seekRecord(0, 11);
                            Game.canAdvance = Game.advanceRecord();
                            Game.bonusFlag = true;
                        } else {
                            Game.drawRoundedPanel(120, 70, 2);
                            Game.labelSprites[0].drawText(Game.graphics,
                                    Game.wrapText(0, GloftDEHO.getText(Game.listStart, 2), 224, false), 120, 120, 3, 0);
                            if (Game.keyStates[5] < 0) {
                                if (Game.canAdvance) {
                                    Game.bonusFlag = false;
                                    if (Camera.levelIndex != 23) {
                                        Game.cashStep = 4;
                                        Game.loopCount = 85;
                                        Game.statsComputed = false;
                                    } else {
                                        Game.setCellLevel(Camera.levelIndex + 1, 100, true);
                                        Game.loopCount = 146;
                                    }
                                    Game.inputDelay = 0;
                                    if (Game.logEnabled) {
                                        GloftDEHO.stopSound(0);
                                    }
                                } else {
                                    Game.actionDone = false;
                                    Game.canAdvance = Game.advanceRecord();
                                }
                            }
                        }
                        Game.drawHud2();
                        break;

                    // Results tally. cashStep 4, 5 and 6 reveal one row each, 1000 ms apart. 7
                    // sets up the counter, and 8 waits 800 ms or for confirm before moving to
                    // phase 86.
                    case 85:
                        // After an interruption the panel is redrawn from scratch. The stats stay
                        // computed because statsComputed is still true.
                        if (Game.gameOverFlag || Game.paused2) {
                            Game.bonusFlag = false;
                        }
                        if (!Game.bonusFlag) {
                            Game.graphics.setClip(0, 0, 240, 320);
                            Game.drawPanelWithTitle(false, -1, 46, false);
                            Game.drawRoundedPanel(157, 174, 2);
                            Game.drawRow(true, false, 0);
                            Game.drawRow(true, false, 1);
                            if (!Camera.demoMode) {
                                Game.drawRow(true, false, 2);
                            }
                            Game.drawBox(0, 12, 240, 22, 2932886);
                            Game.labelSprites[0].drawTextShadowed(Game.graphics, GloftDEHO.getString(297), 120, 25, 3, 1, true);
                            Game.drawHeader(16092595);
                            Game.drawScore(Game.baseScore, true, false, false, true, -1, -1);
                        }
                        if (!Game.bonusFlag) {
                            Game.lastEventTime = (int) Game.clockMillis;
                            Game.cashStep = 4;
                            Game.bonusFlag = true;
                            // Stats are computed only once per level, because re-entry after an
                            // interruption must not recount them.
                            if (!Game.statsComputed) {
                                Game.computeStats();
                                // setCellLevel reads baseScore and helpPage, so both are swapped
                                // for levelStats[7] and [6] during the call and restored right
                                // after.
                                int savedScore = Game.baseScore;
                                int savedPage = Game.helpPage;
                                Game.baseScore = Game.levelStats[7];
                                Game.helpPage = Game.levelStats[6];
                                Game.setCellLevel(Camera.levelIndex + 1, Game.levelStats[5], true);
                                Game.baseScore = savedScore;
                                Game.helpPage = savedPage;
                                Game.statsComputed = true;
                                // scoreSaved is the score before the tally. It is restored on
                                // leaving and when phase 86 is interrupted early.
                                Game.scoreSaved = Game.baseScore;
                            }
                        } else {
                            if (Game.keyStates[5] < 0 || Game.elapsedSince(Game.lastEventTime) > 800) {
                                // cashStep 8 is the only way out of this phase.
                                if (Game.cashStep == 8) {
                                    Game.bonusFlag = false;
                                    Game.loopCount = 86;
                                    Game.baseScore = Game.scoreSaved;
                                    Game.inputDelay = 0;
                                    Game.cashStep = 0;
                                    break;
                                }
                                // Confirm skips the reveal. Setting pauseRequested makes every row
                                // draw at once and forces the next step.
                                if (Game.keyStates[5] < 0) {
                                    if (Game.cashStep <= 3) {
                                        Game.cashStep = 1;
                                        Game.stageTimer = (int) Game.clockMillis - 501;
                                    } else if (Game.cashStep <= 6) {
                                        Game.cashStep = 6;
                                    }
                                    Game.pauseRequested = true;
                                }
                            }
                            int percent = 0;
                            if (Game.cashStep <= 6) {
                                // Each row restarts the 1000 ms step timer and clears promptShown,
                                // so a 100% row can play its cue once.
                                if (!Game.stageStarted) {
                                    Game.stageTimer = (int) Game.clockMillis;
                                    percent = 0;
                                    Game.openMenu(12);
                                    Game.stageStarted = true;
                                    Game.promptShown = false;
                                    Sprite.blinkEnabled = false;
                                }
                                if (Game.cashStep == 4 || Game.pauseRequested) {
                                    int column = 0;
                                    // Shown as m:ss against the limit in seconds (timeLimits *
                                    // 30). 95 against a limit of 6 shows "1:35/3:00".
                                    Game.labelSprites[0].drawTextShadowed(Game.graphics,
                                            "" + Game.goldReserve / 60 + ":" + (Game.goldReserve % 60 < 10 ? "0" : "")
                                            + Game.goldReserve % 60 + "/" + Game.timeLimits[Camera.levelIndex] * 30 / 60 + ":"
                                            + (Game.timeLimits[Camera.levelIndex] * 30 % 60 < 10 ? "0" : "")
                                            + Game.timeLimits[Camera.levelIndex] * 30 % 60,
                                            141, 99, 17, 0, true);
                                    // The percentage appears 400 ms after its row. percent keeps
                                    // the last value read, for the cue check below.
                                    if (Game.elapsedSince(Game.stageTimer) > 400 || Game.pauseRequested) {
                                        if ((percent = Game.levelStats[0]) == 100) {
                                            Game.drawSprite(Game.graphics, 12, 37, 210, 97, Game.faceSprites, false);
                                        }
                                        Game.labelSprites[0].drawTextShadowed(Game.graphics, "" + percent + "%",
                                                210, 99, 24, 1, false);
                                    }
                                }
                                if (Game.cashStep == 5 || Game.pauseRequested) {
                                    Game.labelSprites[0].drawTextShadowed(Game.graphics,
                                            "" + Game.units[Game.unitIndex].collected + "/" + Game.unitLimits[Camera.levelIndex],
                                            141, 140, 17, 0, true);
                                    if (Game.elapsedSince(Game.stageTimer) > 400 || Game.pauseRequested) {
                                        if ((percent = Game.levelStats[2]) == 100) {
                                            Game.drawSprite(Game.graphics, 12, 37, 210, 138, Game.faceSprites, false);
                                        }
                                        Game.labelSprites[0].drawTextShadowed(Game.graphics, "" + percent + "%",
                                                210, 140, 24, 1, false);
                                    }
                                }
                                if (Game.cashStep == 6) {
                                    // Demo mode has no third row. It forces the skip so the step
                                    // ends at once.
                                    if (!Camera.demoMode) {
                                        Game.labelSprites[0].drawTextShadowed(Game.graphics,
                                                "" + Game.cash + "/" + Game.killGoal, 141, 181, 17, 0, true);
                                        if (Game.elapsedSince(Game.stageTimer) > 400 || Game.pauseRequested) {
                                            if ((percent = Game.levelStats[4]) == 100) {
                                                Game.drawSprite(Game.graphics, 12, 37, 210, 179, Game.faceSprites, false);
                                            }
                                            Game.labelSprites[0].drawTextShadowed(Game.graphics, "" + percent + "%",
                                                    210, 181, 24, 1, false);
                                        }
                                    } else {
                                        Game.pauseRequested = true;
                                    }
                                }
                                if (percent == 100 && !Game.promptShown && !Game.pauseRequested) {
                                    Game.playIfVisible(2, 0, 1);
                                    Game.promptShown = true;
                                }
                                // A row lasts 1000 ms unless skipped. stepTarget is refreshed from
                                // levelStats[5] each time.
                                if (Game.elapsedSince(Game.stageTimer) > 1000 || Game.pauseRequested) {
                                    Game.cashStep++;
                                    Game.stageStarted = false;
                                    Game.stepTarget = Game.levelStats[5];
                                }
                            } else {
                                // cashStep 7 sets the counter up once. Since shownCount starts
                                // below stepTarget, the test below jumps it straight to the target
                                // and sets cashStep 8.
                                if (!Game.stageStarted) {
                                    Game.setBlink(true);
                                    Game.stageTimer = (int) Game.clockMillis;
                                    Game.openMenu(12);
                                    Game.stageStarted = true;
                                    Game.shownCount = 0;
                                    Game.setCellLevel(Camera.levelIndex + 1, Game.stepTarget, false);
                                }
                                Game.labelSprites[0].drawTextShadowed(Game.graphics, GloftDEHO.getString(247), 120, 222, 10, 0, true);
                                if (Game.cashStep != 8 && (Game.shownCount < Game.stepTarget || Game.pauseRequested)) {
                                    Game.shownCount = Game.stepTarget;
                                    Game.cashStep = 8;
                                    Game.setBlink(true);
                                    Game.lastEventTime = (int) Game.clockMillis;
                                }
                                Game.blinkDue(500);
                                if (Game.blinkState) {
                                    // Digits are sprite frames 52 plus the digit. For 135 the
                                    // frames are 53, 55 and 57, and the hundreds digit is drawn
                                    // only at 100 or more.
                                    if (Game.shownCount / 100 > 0) {
                                        Game.drawSprite(Game.graphics, 5, 52 + Game.shownCount / 100, 129, 216, Game.faceSprites, true);
                                    }
                                    Game.drawSprite(Game.graphics, 5, 52 + Game.shownCount % 100 / 10, 136, 216, Game.faceSprites, true);
                                    Game.drawSprite(Game.graphics, 5, 52 + Game.shownCount % 100 % 10, 144, 216, Game.faceSprites, true);
                                    Game.drawSprite(Game.graphics, 5, 65, 153, 216, Game.faceSprites, true);
                                }
                            }
                        }
                        Game.drawHudAll();
                        break;

                    // Score bonus count-up. Steps: 0 waits 500 ms, 1 adds stepTarget * 10, 2 adds
                    // levelStats[1] * 20, 3 adds levelStats[3] * 20, and 4 waits for confirm to
                    // set the rank.
                    case 86: {
                        boolean counting = false;
                        int labelId = -1;
                        int bonusPoints = -1;
                        if (!Game.gameOverFlag && !Game.paused2) {
                            if (!Game.bonusFlag) {
                                Game.graphics.setClip(0, 0, 240, 320);
                                if (Game.cashStep >= 5) {
                                    Game.drawPanelWithTitle(false, -1, 46, false);
                                }
                                Game.drawHeader(16092595);
                                Game.drawScore(Game.baseScore, true, false, false, true, -1, -1);
                                Game.lastEventTime = (int) Game.clockMillis;
                                Game.bonusFlag = true;
                                if (Game.cashStep < 5) {
                                    Game.cashStep = 0;
                                    Game.playIfVisible(5, 0, 1);
                                }
                                // scoreTotal starts from the score on entry. The sum is added to
                                // it exactly once, either by the skip below or at the end of step
                                // 3, because both set cashStep to 4.
                                Game.scoreTotal = Game.baseScore;
                            }
                            // Skip: the whole bonus goes into scoreTotal at once and baseScore
                            // takes it. For example 1000 + 12*10 + 3*20 + 2*20 = 1220, no matter
                            // how many steps had already added their part.
                            if (Game.keyStates[5] < 0 && Game.cashStep < 4) {
                                Game.scoreTotal += Game.stepTarget * 10;
                                Game.scoreTotal += Game.levelStats[1] * 10 * 2;
                                Game.scoreTotal += Game.levelStats[3] * 20;
                                Game.baseScore = Game.scoreTotal;
                                Game.cashStep = 4;
                                Game.clearState();
                            }
                            if (Game.cashStep == 0 && Game.elapsedSince(Game.lastEventTime) > 500) {
                                Game.lastEventTime = (int) Game.clockMillis;
                                Game.cashStep = 1;
                                Game.exStatus = false;
                                Game.stageStarted = false;
                            }
                            if (Game.cashStep == 1) {
                                // baseScore grows step by step for display. stageStarted makes
                                // each addition happen once per step.
                                if (!Game.stageStarted) {
                                    Game.baseScore += Game.stepTarget * 10;
                                    Game.stageStarted = true;
                                }
                                counting = true;
                                if (Game.elapsedSince(Game.lastEventTime) > 1200) {
                                    Game.lastEventTime = (int) Game.clockMillis;
                                    Game.cashStep = 2;
                                    Game.exStatus = false;
                                    Game.stageStarted = false;
                                }
                            }
                            if (Game.cashStep == 2) {
                                // Steps with a zero stat add nothing and pass on at once instead
                                // of waiting 1200 or 800 ms.
                                if (Game.levelStats[1] > 0) {
                                    if (!Game.stageStarted) {
                                        Game.baseScore += Game.levelStats[1] * 10 * 2;
                                        Game.stageStarted = true;
                                    }
                                    labelId = 244;
                                    bonusPoints = Game.levelStats[1] * 10 * 2;
                                    counting = true;
                                }
                                if (Game.elapsedSince(Game.lastEventTime) > 1200 || Game.levelStats[1] <= 0) {
                                    Game.lastEventTime = (int) Game.clockMillis;
                                    Game.cashStep = 3;
                                    Game.exStatus = false;
                                    Game.stageStarted = false;
                                }
                            }
                            if (Game.cashStep == 3) {
                                if (Game.levelStats[3] > 0) {
                                    if (!Game.stageStarted) {
                                        Game.baseScore += Game.levelStats[3] * 20;
                                        Game.stageStarted = true;
                                    }
                                    labelId = 245;
                                    bonusPoints = Game.levelStats[3] * 20;
                                    counting = true;
                                }
                                if (Game.elapsedSince(Game.lastEventTime) > 800 || Game.levelStats[3] <= 0) {
                                    Game.scoreTotal += Game.stepTarget * 10;
                                    Game.scoreTotal += Game.levelStats[1] * 10 * 2;
                                    Game.scoreTotal += Game.levelStats[3] * 20;
                                    Game.lastEventTime = (int) Game.clockMillis;
                                    Game.cashStep = 4;
                                    Game.promptShown = false;
                                }
                            }
                            if (Game.cashStep == 4 && Game.keyStates[5] < 0) {
                                // The rank is the index of the first threshold above scoreTotal,
                                // or 4 if none is. With thresholds 500, 1000, 1500, 2000 a total
                                // of 1220 gives rank 2.
                                int rank = 4;
                                for (int k = 0; k < Game.rankThresholds.length; k++) {
                                    if (Game.scoreTotal < Game.rankThresholds[k]) {
                                        rank = k;
                                        break;
                                    }
                                }

                                // A changed rank shows the banner in steps 5 and 6. An unchanged
                                // rank goes straight to phase 146.
                                if (rank != Game.helpPage) {
                                    Game.helpPage = rank;
                                    if (Game.helpPage > 4) {
                                        Game.helpPage = 4;
                                    }
                                    Game.playIfVisible(1, 0, 1);
                                    Game.cashStep = 5;
                                    Game.actionDone = false;
                                    Game.baseScore = Game.scoreTotal;
                                    Game.lastEventTime = (int) Game.clockMillis;
                                } else {
                                    Game.baseScore = Game.scoreTotal;
                                    Game.bonusFlag = false;
                                    Game.loopCount = 146;
                                    Game.inputDelay = 0;
                                }
                                Game.rankChanged = true;
                            }
                            if (Game.cashStep == 5) {
                                Game.drawRoundedPanel(157, 174, 2);
                                Game.fillRectColor(0, 100, 240, 20, 16092595);
                                Game.drawLineColor(0, 100 + 21, 240, 100 + 21, 16092595);
                                Game.labelSprites[0].drawText(Game.graphics, GloftDEHO.getString(263), 120, 87, 3, 0);
                                Game.drawBannerOffset(2, 57);
                                // Step 5 holds the banner until sprite 35 finishes, then opens it
                                // again for step 6.
                                if (Game.spriteDone(35)) {
                                    Game.openMenu(35);
                                    Game.cashStep = 6;
                                    Game.lastEventTime = (int) Game.clockMillis;
                                    Game.actionDone = false;
                                    Game.setBlink(true);
                                    Game.stageStarted = false;
                                }
                            }
                            if (Game.cashStep == 6) {
                                if (!Game.stageStarted) {
                                    Game.stageStarted = true;
                                    Game.drawRoundedPanel(157, 174, 2);
                                    Game.fillRectColor(0, 100, 240, 20, 16092595);
                                    Game.drawLineColor(0, 100 + 21, 240, 100 + 21, 16092595);
                                }
                                Game.labelSprites[0].drawText(Game.graphics, GloftDEHO.getString(263), 120, 87, 3, 0);
                                Game.labelSprites[0].drawTextShadowed(Game.graphics,
                                        GloftDEHO.getString(266 + Game.helpPage), 120, 112, 3, 1, true);
                                Game.drawBannerOffset(0, 57);
                                Game.drawBannerSprite(264, 0, 0, true, 57);
                                if (Game.keyStates[5] < 0) {
                                    Game.bonusFlag = false;
                                    Game.loopCount = 146;
                                    Game.inputDelay = 0;
                                    GloftDEHO.stopSound(0);
                                }
                            }
                        } else {
                            // An interruption before the banner rewinds to phase 85 with its skip
                            // flag set and baseScore back at scoreSaved. Phase 86 then recounts
                            // from the same starting score.
                            Game.bonusFlag = false;
                            if (Game.cashStep < 5) {
                                Game.cashStep = 4;
                                Game.loopCount = 85;
                                Game.pauseRequested = true;
                                Game.baseScore = Game.scoreSaved;
                            } else {
                                Game.cashStep = 5;
                                Game.openMenu(35);
                            }
                        }
                        Game.drawHeader(16092595);
                        // The count-up style is used through step 4, the total from step 4 on.
                        // labelId and bonusPoints stay -1 except during steps 2 and 3.
                        Game.drawScore(Game.baseScore, Game.cashStep <= 4, counting, Game.cashStep >= 4,
                                Game.cashStep <= 4, labelId, bonusPoints);
                        Game.drawHudAll();
                        break;
                    }

                    // Level end. inputDelay doubles as a sub-step: 0 starts the next level or
                    // shows text 96, -1 loads the unlock animation, -2 plays it, -3 leaves.
                    case 146:
                        // After an interruption the screen for step 0 is rebuilt, and the flow
                        // continues at the load step.
                        if (Game.gameOverFlag) {
                            Game.inputDelay = -1;
                            if (Game.recordArg2 != -1) {
                                Game.graphics.setClip(0, 0, 240, 320);
                                Game.graphics.setColor(0);
                                Game.graphics.fillRect(0, 0, 240, 320);
                                Game.labelSprites[0].drawTextShadowed(Game.graphics, GloftDEHO.getString(96), 120, 160, 3, 1, true);
                            } else {
                                Game.graphics.setClip(0, 0, 240, 320);
                                Game.headerDrawn = false;
                                Game.progressValue = Game.difficulty != 2 ? 1 : 0;
                                Game.startNextLevel(false, Game.difficulty == 2);
                                Game.transitionPending = true;
                            }
                        }
                        // One-shot scan, only on difficulty 0. recordArg2 stays -1 unless an entry
                        // for this level unlocks something.
                        if (!Game.bonusFlag) {
                            Game.bonusFlag = true;
                            int found = 0;
                            int checked = 0;
                            Game.recordArg2 = -1;
                            if (Game.difficulty == 0) {
                                for (int entry = 0; entry < Camera.unitTable.length; entry++) {
                                    // Each unitTable entry packs a kind in bits 6-7 and a 1-based
                                    // level in bits 0-5. For example, 0x85 gives kind 2, level 5.
                                    int kind = Camera.unitTable[entry] >> 6 & 3;
                                    int level = Camera.unitTable[entry] & 0x3f;
                                    if (Camera.levelIndex + 1 == level) {
                                        if (kind == 1) {
                                            Game.unlockFlags[7] = true;
                                            Game.recordArg2 = 58;
                                            Game.extraB = 229;
                                        } else if (kind == 2) {
                                            Game.unlockFlags[6] = true;
                                            Game.recordArg2 = 21;
                                            Game.extraB = 230;
                                        } else if (kind == 3) {
                                            Game.unlockFlags[5] = true;
                                            Game.recordArg2 = 9;
                                            Game.extraB = 231;
                                        } else {
                                            Camera.levelIndex++;
                                            setGameState(5);
                                        }
                                    }
                                    // The first unlocking entry wins. Its position in the table
                                    // picks text 237 + entry.
                                    if (Game.recordArg2 != -1) {
                                        Game.extraA = 237 + entry;
                                        break;
                                    }
                                }

                            }
                        }
                        if (Game.inputDelay == -1) {
                            // With nothing unlocked the animation is skipped and the screen
                            // leaves.
                            if (Game.recordArg2 == -1) {
                                Game.inputDelay = -3;
                                break;
                            }
                            GloftDEHO.openPack("/34");
                            Camera.spriteList = new Sprite[1];
                            Game.loadLayerData(0, Camera.spriteList, 0, true, true, 1);
                            Game.animSprite = new Sprite2(Camera.spriteList[0], 120, 155, null);
                            Game.animSprite.flags |= 0x20;
                            Game.animSprite.setFrame(0);
                            Game.inputDelay = -2;
                        } else if (Game.inputDelay == -2) {
                            Game.graphics.setClip(0, 0, 240, 320);
                            Game.fillRectColor(0, 0, 240, 105, 16777215);
                            Game.fillRectColor(0, 105, 240, 100, 0);
                            Game.fillRectColor(0, 205, 240, 3, 16777215);
                            Game.fillRectColor(0, 208, 240, 112, 11131903);
                            Game.drawLineColor(0, 102, 240, 102, 0);
                            Game.drawLineColor(0, 208, 240, 208, 0);
                            // The animation is clipped to a 138 x 77 window at (51, 117). The clip
                            // is reset right after.
                            Game.graphics.setClip(51, 117, 138, 77);
                            Game.animSprite.draw(Game.graphics);
                            Game.graphics.setClip(0, 0, 240, 320);
                            // When the sprite finishes in state 0 it switches to frame 1. Text and
                            // the confirm prompt appear once that second animation is done too.
                            if (!Game.animSprite.isDone()) {
                                Game.animSprite.advance();
                            } else if (Game.animSprite.state == 0) {
                                Game.setBlink(true);
                                Game.animSprite.setFrame(1);
                            }
                            Game.fillRectColor(0, 14, 240, 3, 1089535);
                            Game.labelSprites[0].drawText(Game.graphics, GloftDEHO.getString(232), 120, 2, 17, 0);
                            if (Game.animSprite.isDone() && Game.animSprite.state == 1) {
                                Game.labelSprites[0].drawText(Game.graphics,
                                        Game.wrapText(0, GloftDEHO.getString(Game.extraB), 240, true), 120, 52, 17, 1);
                                Game.blinkDue(400);
                                if (Game.blinkState) {
                                    Game.labelSprites[0].drawTextShadowed(Game.graphics, GloftDEHO.getString(9), 120, 319, 33, 1, true);
                                }
                                Game.labelSprites[0].drawTextShadowed(Game.graphics,
                                        Game.wrapText(0, GloftDEHO.getString(Game.extraA), 192, false), 120, 266, 3, 0, false);
                                if (Game.keyStates[5] < 0) {
                                    Game.inputDelay = -3;
                                }
                            }
                        } else if (Game.inputDelay == -3) {
                            // The animation's sprites are dropped before leaving. The next state
                            // is 5, or the state held in recordArg2.
                            Game.animSprite = null;
                            Camera.spriteList = null;
                            Game.loadingScreen = 52;
                            Game.mapLoaded = false;
                            if (Game.recordArg2 == -1) {
                                setGameState(5);
                            } else {
                                setGameState(Game.recordArg2);
                            }
                        } else {
                            if (Game.inputDelay == 0) {
                                Game.levelActive = false;
                                if (Game.recordArg2 != -1) {
                                    Game.graphics.setClip(0, 0, 240, 320);
                                    Game.graphics.setColor(0);
                                    Game.graphics.fillRect(0, 0, 240, 320);
                                    Game.labelSprites[0].drawTextShadowed(Game.graphics, GloftDEHO.getString(96), 120, 160, 3, 1, true);
                                } else {
                                    Game.graphics.setClip(0, 0, 240, 320);
                                    Game.headerDrawn = false;
                                    Game.progressValue = Game.difficulty != 2 ? 1 : 0;
                                    Game.startNextLevel(false, Game.difficulty == 2);
                                    Game.transitionPending = true;
                                }
                            }
                            Game.chooseDifficulty(true);
                        }
                        break;
                    case 153:
                        if (!Game.bonusFlag) {
                            Game.resetCursor(true);
                            Game.startSelection(0);
                            Game.centerOnSprite(Game.activeUnitIndex);
                            Game.scrollToRect(Game.activeUnitIndex, 20, 1);
                            Game.seekRecord(0, 20);
                            Game.canAdvance = Game.advanceRecord();
                            // Demo mode advances the record one more step on entry.
                            if (Camera.demoMode) {
                                Game.canAdvance = Game.advanceRecord();
                            }
                            Game.actionDone = false;
                            Game.bonusFlag = true;
                        }
                        Camera.setGraphics(Game.graphics);
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.drawFooterBar(34, 0, 0, false, false);
                        // A levelCountEx of 35 shows the HUD instead of a portrait. A listStart of
                        // 0 falls back to text 312.
                        if (Game.levelCountEx != 35) {
                            Game.drawSprite(Game.graphics, Game.levelCountEx, 0, 0, 320, Game.faceSprites, true);
                        } else {
                            Game.drawHud(0);
                        }
                        if (Game.listStart != 0) {
                            Game.drawTextAuto(Game.listStart, 2, 0, false);
                        } else {
                            Game.drawTextAuto(312, 0, 0, false);
                        }
                        // Input waits until the text animation has finished.
                        if (!Game.animating) {
                            Game.drawHud2();
                            if (Game.keyStates[5] < 0) {
                                if (!Game.canAdvance) {
                                    Game.canAdvance = Game.advanceRecord();
                                    Game.actionDone = false;
                                } else {
                                    Game.loopCount = 154;
                                    Game.bonusFlag = false;
                                }
                            }
                        }
                        Game.resetCursor(Game.forceRedraw);
                        break;

                    case 154:
                        if (!Game.bonusFlag) {
                            Game.layoutDone = false;
                            Game.bonusFlag = true;
                            Game.menuCursor = 0;
                            Game.resetCursor(true);
                            Game.setItem(0, 0, 99, 15, 3);
                        }
                        Camera.setGraphics(Game.graphics);
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.drawFooterBar(34, 0, 0, false, false);
                        Game.frameReady = true;
                        Game.drawBanner(true, true);
                        // Two entries that wrap both ways. Both choices go to phase 146 with
                        // inputDelay 0: the first sets difficulty 2 and the second sets difficulty
                        // 1.
                        if (Game.keyStates[1] < 0) {
                            Game.menuCursor--;
                            if (Game.menuCursor < 0) {
                                Game.menuCursor = 1;
                            }
                        } else if (Game.keyStates[2] < 0) {
                            Game.menuCursor++;
                            if (Game.menuCursor > 1) {
                                Game.menuCursor = 0;
                            }
                        }
                        Game.drawBox(0, 80, 240, 22, 12594220);
                        Game.labelSprites[0].drawTextShadowed(Game.graphics, GloftDEHO.getString(306), 120, 87, 17, 1, true);
                        Game.drawOptionList(258, true, 156, 2, Game.menuCursor, -1, 82, 152, 76, true, 0);
                        if (Game.keyStates[5] < 0) {
                            Game.dismissPopup();
                            if (Game.menuCursor == 0) {
                                Game.bonusFlag = false;
                                Game.loopCount = 146;
                                Game.inputDelay = 0;
                                Game.difficulty = 2;
                            } else {
                                Game.bonusFlag = false;
                                Game.loopCount = 146;
                                Game.inputDelay = 0;
                                Game.difficulty = 1;
                            }
                            Game.turnInProgress = false;
                            Game.startTurn();
                        }
                        break;
                }
                break;

            case 35:
                switch (Game.loopCount) {
                    // Cutscene player. Phase 91 loads the events for cutsceneIndex and moves the
                    // index on, so the next load gets the next cutscene.
                    case 91:
                        Game.drawFooter(Game.backgroundId, 0, 0, false);
                        Game.eventStart = (int) Game.clockMillis;
                        Game.actionDone = false;
                        if (Game.eventSlots != null) {
                            Game.eventSlots = null;
                        }
                        Game.eventSlots = new int[20][2];
                        Game.loadEvents(Game.cutsceneIndex);
                        Game.cutsceneIndex++;
                        // The first playing frame skips the camera redraw.
                        Game.skipRedraw = true;
                        Game.loopCount = 93;
                        break;
                    case 93:
                        // An interruption restarts the cutscene. Actor flags are cleared and the
                        // index is stepped back, so phase 91 reloads the same one.
                        if (Game.gameOverFlag || Game.paused2) {
                            Game.loopCount = 91;
                            for (int k = 0; k < Game.actorActive.length; k++) {
                                Game.actorActive[k] = false;
                            }

                            for (int k = 0; k < Game.actorMoved.length; k++) {
                                Game.actorMoved[k] = false;
                            }

                            if (Game.cutsceneIndex > 0) {
                                Game.cutsceneIndex--;
                            }
                        }
                        // Key 6 ends the cutscene at once and returns to the screen and phase
                        // saved in returnMode and returnState. Level 23 cannot be skipped.
                        if (Game.keyStates[6] < 0 && Camera.levelIndex != 23) {
                            Game.pauseRequested = true;
                            Camera.cameraMoved = true;
                            setGameState(Game.returnMode);
                            Game.loopCount = Game.returnState;
                        }
                        // play the first event whose time range holds the elapsed time
                        for (int i = 0; i < Game.eventRangeCount; i++) {
                            // An event's window is open-closed, (start, end]. An elapsed time
                            // equal to start counts as outside.
                            if (Game.elapsedSince(Game.eventStart) <= Game.eventRanges[i][0] ||
                                    Game.elapsedSince(Game.eventStart) > Game.eventRanges[i][1]) {
                                // The cutscene ends once elapsed passes the end of the last range.
                                if (Game.elapsedSince(Game.eventStart) > Game.eventRanges[Game.eventRangeCount - 1][1]) {
                                    Camera.cameraMoved = true;
                                    setGameState(Game.returnMode);
                                    Game.loopCount = Game.returnState;
                                }
                                continue;
                            }
                            // fireNow is true only on the first frame inside an event's window.
                            // One-shot actions run once, and moves interpolate on later frames.
                            if (!Game.eventFired[i]) {
                                Game.eventFired[i] = true;
                                Game.fireNow = true;
                            } else {
                                Game.fireNow = false;
                            }
                            // Fields of an event entry: [0] type, [1] target, [2..3] start tile,
                            // [4..5] end tile, [6] an extra argument for type 7.
                            for (int j = 0; j < Game.eventCounts[i]; j++) {
                                switch (Game.eventTable[i][j][0]) {
                                    case 2:
                                        if (Game.fireNow) {
                                            Game.showBit(Game.eventTable[i][j][1]);
                                        }
                                        break;

                                    case 3:
                                        if (Game.fireNow) {
                                            Game.hideBit(Game.eventTable[i][j][1]);
                                        }
                                        break;

                                    case 4:
                                        if (Game.fireNow) {
                                            Game.toggleBit(Game.eventTable[i][j][1]);
                                            Game.moveSprite(Game.eventTable[i][j][1], Game.eventTable[i][j][2],
                                                    Game.eventTable[i][j][3]);
                                            break;
                                        }
                                        // Type 4: the last 100 ms of the window snap to the end
                                        // tile. Before that the position interpolates in 1/64-tile
                                        // units.
                                        if (Game.elapsedSince(Game.eventStart) - Game.eventRanges[i][0]
                                                >= Game.eventRanges[i][1] - Game.eventRanges[i][0] - 100) {
                                            Game.moveSprite(Game.eventTable[i][j][1], Game.eventTable[i][j][4] << 6,
                                                    Game.eventTable[i][j][5] << 6);
                                        } else {
                                            // Example: start tile 2 (128), end tile 5 (320),
                                            // window 0 to 1000, elapsed 500: 128 + 192 * 500 /
                                            // 1000 = 224. The divisor is at least 1 because an
                                            // in-range time needs end > start.
                                            Game.moveSprite(Game.eventTable[i][j][1], (Game.eventTable[i][j][2] << 6) +
                                                    (((Game.eventTable[i][j][4] << 6) - (Game.eventTable[i][j][2] << 6))
                                                            * (Game.elapsedSince(Game.eventStart) - Game.eventRanges[i][0])) /
                                                            (Game.eventRanges[i][1] - Game.eventRanges[i][0]),
                                                    (Game.eventTable[i][j][3] << 6) +
                                                    (((Game.eventTable[i][j][5] << 6) - (Game.eventTable[i][j][3] << 6))
                                                            * (Game.elapsedSince(Game.eventStart) - Game.eventRanges[i][0])) /
                                                            (Game.eventRanges[i][1] - Game.eventRanges[i][0]));
                                        }
                                        break;

                                    case 5:
                                        if (Game.fireNow) {
                                            Game.setFade(Game.eventTable[i][j][1]);
                                        }
                                        break;

                                    case 6:
                                        if (Game.fireNow) {
                                            Game.clearFlag(Game.eventTable[i][j][1]);
                                        }
                                        break;

                                    case 7:
                                        if (Game.fireNow) {
                                            Game.setBounds(Game.eventTable[i][j][1], Game.eventTable[i][j][6],
                                                    Game.eventTable[i][j][2] << 6, Game.eventTable[i][j][3] << 6);
                                            break;
                                        }
                                        // Type 7 interpolates the same way as type 4 but has no
                                        // end snap, and the first frame sets the start position.
                                        Game.setBounds(Game.eventTable[i][j][1], Game.eventTable[i][j][6],
                                                (Game.eventTable[i][j][2] << 6) +
                                                (((Game.eventTable[i][j][4] << 6) - (Game.eventTable[i][j][2] << 6))
                                                        * (Game.elapsedSince(Game.eventStart) - Game.eventRanges[i][0])) /
                                                        (Game.eventRanges[i][1] - Game.eventRanges[i][0]),
                                                (Game.eventTable[i][j][3] << 6) +
                                                (((Game.eventTable[i][j][5] << 6) - (Game.eventTable[i][j][3] << 6))
                                                        * (Game.elapsedSince(Game.eventStart) - Game.eventRanges[i][0])) /
                                                        (Game.eventRanges[i][1] - Game.eventRanges[i][0]));
                                        break;

                                    case 8:
                                        if (Game.fireNow) {
                                            Game.drawCenteredText(Game.eventTable[i][j][1], Game.eventTable[i][j][2]);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // Only the first in-range event is processed each frame.
                            break;
                        }

                        if (Game.skipRedraw) {
                            Game.skipRedraw = false;
                        } else {
                            Game.graphics.setClip(0, 0, 240, 320);
                            Camera.setGraphics(Game.graphics);
                            Game.graphics.setClip(0, 0, 240, 320);
                        }
                        Game.drawFooter(Game.backgroundId, 0, 0, false);
                        if (Game.listStart != 0) {
                            Game.drawTextAt(Game.listStart, 2);
                        }
                        break;
                }
                break;

            // Combat effects screen. hiddenUnits and actionAvailable are indexed from 0 while unit
            // indices start at 1, hence the -1.
            case 46: {
                Game.resetCursor(Game.forceRedraw);
                Camera.setGraphics(Game.graphics);
                Game.graphics.setClip(0, 0, 240, 320);
                Game.drawFooter(Game.backgroundId, Game.backgroundX, Game.backgroundY, true);
                Game.drawTopBar(true, Game.titleFlag);
                Game.drawFrame(true);
                if (Game.hiddenUnits[Game.unitIndex - 1]) {
                    Game.fillRectColor(0, 20, 240, 15, 0);
                    Game.fillRectColor(0, 285, 240, 15, 0);
                    Game.drawLetterbox();
                }
                // The camera tracks the acting unit unless in replay mode or with followUnit
                // cleared (phase 23 clears it, phase 25 sets it again).
                if (!Game.replayMode && Game.followUnit) {
                    Game.focusUnit(Game.unitIndex, true);
                }
                Unit unit = Game.units[Game.unitIndex];
                Unit enemy = Game.units[Game.enemyIndex];
                switch (Game.loopCount) {
                    case 16:
                        if (!Game.bonusFlag) {
                            Game.scrollToRect(Game.unitIndex, 18, 1);
                            Game.bonusFlag = true;
                            Game.phaseStart = (int) Game.clockMillis;
                            unit.resetPose();
                            break;
                        }
                        // The effect moves from 50 pixels above the unit to y 0 over 500 ms. With
                        // screenPos y 200, at 250 ms it is at 150 - 75 = 75.
                        Game.drawEffect(enemy.effectId, unit.screenPos[0],
                                unit.screenPos[1] - 50 - (unit.screenPos[1] - 50) * Game.elapsedSince(Game.phaseStart) / 500);
                        // Without a counterattack the enemy animates next. With one, only a sound
                        // is queued. Either way control goes to nextLoop.
                        if (!Game.animating && Game.elapsedSince(Game.phaseStart) > 500) {
                            if (!Game.counterAttack) {
                                Game.animateUnit(Game.enemyIndex, 20);
                            } else {
                                Game.queueSound(5, 20);
                            }
                            Game.loopCount = Game.nextLoop;
                            Game.phaseStart = (int) Game.clockMillis;
                            Game.bonusFlag = false;
                        }
                        break;
                    case 17:
                        if (!Game.bonusFlag) {
                            Game.phaseStart = (int) Game.clockMillis;
                            Game.bonusFlag = true;
                            enemy.resetPose();
                            break;
                        }
                        enemy.flashing = false;
                        if (Game.elapsedSince(Game.phaseStart) < 750) {
                            int height;
                            // Here the effect drops from 0 down to 50 pixels above the enemy over
                            // 750 ms. It is clamped so a late frame cannot pass that point.
                            if ((height = (enemy.screenPos[1] - 50) * Game.elapsedSince(Game.phaseStart) / 750)
                                    > enemy.screenPos[1] - 50) {
                                height = enemy.screenPos[1] - 50;
                            }
                            Game.drawEffect(enemy.effectId, enemy.screenPos[0], height);
                            break;
                        }
                        if (Game.elapsedSince(Game.phaseStart) > 750 && Game.elapsedSince(Game.phaseStart) < 950) {
                            enemy.flashing = true;
                            // The flash ramps from 0 to 128 over the 750-950 ms window, measured
                            // from 750 ms after phaseStart. At 850 ms it is 64.
                            Game.flashLevel = 128 * Game.elapsedSince(Game.phaseStart + 750) / 200;
                            break;
                        }
                        if (Game.elapsedSince(Game.phaseStart) > 950 && Game.elapsedSince(Game.phaseStart) < 1750) {
                            enemy.flashing = true;
                            Game.flashLevel = 0;
                            Game.shakeScreen = true;
                            break;
                        }
                        if (Game.elapsedSince(Game.phaseStart) > 1750 && !Game.animating) {
                            // flashLevel 0 (left by the 950-1750 window) marks the first frame
                            // past 1750 ms. The scroll starts once, and the next idle frame
                            // finishes.
                            if (Game.flashLevel == 0) {
                                Game.flashLevel = 1;
                                Game.scrollToRect(Game.enemyIndex, 20, 1);
                                break;
                            }
                            Game.bonusFlag = false;
                            Game.nextLoop = 5;
                            Game.loopCount = 32;
                        }
                        break;
                    case 18:
                        if (!Game.bonusFlag) {
                            Game.shakeScreen = true;
                            Game.phaseStart = (int) Game.clockMillis;
                            Game.bonusFlag = true;
                            Game.scrollToRect(Game.enemyIndex, 20, 1);
                            break;
                        }
                        // Hands the hit to screen 8 phase 54. returnScreen and returnLoop bring it
                        // back here at phase 32.
                        if (!Game.animating) {
                            Game.nextLoop = 5;
                            Game.targetUnit = Game.enemyIndex;
                            Game.returnScreen = 46;
                            Game.returnLoop = 32;
                            setGameState(8);
                            Game.loopCount = 54;
                            Game.bonusFlag = false;
                            Game.inCombat = true;
                        }
                        break;
                    case 19:
                        if (!Game.bonusFlag) {
                            Game.phaseStart = (int) Game.clockMillis;
                            Game.bonusFlag = true;
                            break;
                        }
                        Game.flashLevel = 0;
                        enemy.flashing = true;
                        if (Game.elapsedSince(Game.phaseStart) < 750) {
                            enemy.flashing = false;
                            break;
                        }
                        if (Game.elapsedSince(Game.phaseStart) > 750 && Game.elapsedSince(Game.phaseStart) < 950) {
                            Game.flashLevel = 128 * Game.elapsedSince(Game.phaseStart + 750) / 200;
                            break;
                        }
                        if (Game.elapsedSince(Game.phaseStart) > 950 && Game.elapsedSince(Game.phaseStart) < 1750) {
                            break;
                        }
                        // The fixed 10 damage is compared with the enemy's defense once its
                        // portrait animation has finished.
                        Game.damage = 10;
                        Game.showUnitCard = false;
                        Game.bonusFlag = false;
                        enemy.flashing = true;
                        Game.openMenu(enemy.portraitId);
                        Game.loopCount = 20;
                        break;
                    case 20:
                        if (!Game.bonusFlag) {
                            Game.drawSprite(Game.graphics, enemy.portraitId, 1, 0, 320, Game.faceSprites, true);
                            if (Game.spriteDone(enemy.portraitId)) {
                                Game.phaseStart = (int) Game.clockMillis;
                                Game.bonusFlag = true;
                                Game.actionDone = false;
                                Game.damageApplies = true;
                                // damageApplies is cleared when damage exceeds defense. That path
                                // shows text 207 and knocks the enemy out. The other shows 206 and
                                // goes to phase 23.
                                if (Game.damage > enemy.defense) {
                                    Game.damageApplies = false;
                                }
                            }
                            break;
                        }
                        if (Game.elapsedSince(Game.phaseStart) > 2000) {
                            enemy.flashing = false;
                            Game.bonusFlag = false;
                            Game.showUnitCard = true;
                            if (!Game.damageApplies) {
                                Game.damage = 0;
                                Game.nextLoop = 5;
                                Game.drawTopBarState(true, 8);
                                Game.loopCount = 32;
                                enemy.knockedOut = true;
                                enemy.knockFrame = 8;
                                break;
                            }
                            Game.loopCount = 23;
                            break;
                        }
                        Game.drawSprite(Game.graphics, enemy.portraitId, 0, 0, 320, Game.faceSprites, true);
                        Game.drawTextAuto(Game.damageApplies ? 206 : 207, 0, 0, true);
                        break;
                    case 21:
                        if (!Game.bonusFlag) {
                            Game.shakeScreen = true;
                            Game.phaseStart = (int) Game.clockMillis;
                            Game.effectStarted = false;
                            Game.bonusFlag = true;
                            break;
                        }
                        // After 800 ms it waits for the effect to start and finish, then at least
                        // 3000 ms in total with no animation running.
                        if (Game.elapsedSince(Game.phaseStart) > 800) {
                            if (Game.effectStarted && Game.effectDone) {
                                if (!Game.animating && Game.elapsedSince(Game.phaseStart) > 3000) {
                                    Game.nextLoop = 5;
                                    Game.drawTopBarState(true, 8);
                                    Game.loopCount = 32;
                                    Game.bonusFlag = false;
                                }
                                break;
                            }
                            if (Game.canReact(Game.enemyIndex)) {
                                Game.setUnitHidden(Game.enemyIndex, Game.hiddenUnits[Game.enemyIndex - 1]);
                                Game.scrollToRect(Game.enemyIndex, 20, 1);
                            }
                        }
                        break;
                    case 22:
                        if (!Game.bonusFlag) {
                            Game.phaseStart = (int) Game.clockMillis;
                            Game.effectStarted = false;
                            Game.bonusFlag = true;
                            Game.effectDone = false;
                            byte[] cell;
                            // findFreeCell fills the two-byte array with a cell, which becomes the
                            // camera target.
                            Game.findFreeCell(cell = new byte[]{0, 0});
                            Game.targetCellX = cell[0];
                            Game.targetCellY = cell[1];
                            Camera.startMove(Camera.tileData[Camera.tileIndex][5], Camera.tileData[Camera.tileIndex][6], false, 0, 1);
                        }
                        // Three stages: the camera reaches the free cell, the camera scrolls to
                        // the next spawn cell, then a 100 ms hold.
                        if (!Game.effectDone) {
                            if (Game.moveCameraTo(Game.targetCellX, Game.targetCellY)) {
                                Game.effectDone = true;
                                Game.cameraArrived = false;
                                Game.effectStarted = false;
                                Game.dropX = Camera.spawnTable[Camera.spawnIndex][0];
                                Game.dropY = Camera.spawnTable[Camera.spawnIndex][1];
                                Game.centerOnTile(Game.dropX, Game.dropY, 0);
                                // The spawn rotation advances modulo the table length, the same as
                                // in phase 88.
                                Camera.spawnIndex = (Camera.spawnIndex + 1) % Camera.spawnTable.length;
                            }
                            break;
                        }
                        if (!Game.cameraArrived) {
                            if (Game.scrollCameraTo(Game.dropX, Game.dropY)) {
                                Game.cameraArrived = true;
                                Camera.startMove(0, 1, false, Game.dropX, Game.dropY);
                            }
                            break;
                        }
                        if (Game.elapsedSince(Game.phaseStart) > 100) {
                            Game.nextLoop = 5;
                            Game.drawTopBarState(true, 8);
                            Game.loopCount = 32;
                            Game.bonusFlag = false;
                        }
                        break;
                    case 23:
                        if (!Game.bonusFlag) {
                            Game.shakeScreen = true;
                            Game.phaseStart = (int) Game.clockMillis;
                            Game.bonusFlag = true;
                            Game.damageShown = true;
                            Game.flashLevel = 0;
                            break;
                        }
                        // Damage is applied on every frame in the 750-2150 ms window, and damage
                        // is then capped at maxDamage.
                        if (Game.elapsedSince(Game.phaseStart) > 750 && Game.elapsedSince(Game.phaseStart) < 2150) {
                            Game.applyDamage(Game.enemyIndex, Game.damage);
                            if (Game.maxDamage < Game.damage) {
                                Game.damage = Game.maxDamage;
                            }
                            Game.followUnit = false;
                            break;
                        }
                        if (Game.elapsedSince(Game.phaseStart) > 2150 && Game.elapsedSince(Game.phaseStart) < 3650) {
                            // flashLevel is cleared on setup and set to 1 here, so the scroll in
                            // this window starts once.
                            if (Game.flashLevel == 0) {
                                Game.flashLevel = 1;
                                Game.scrollToRect(Game.enemyIndex, 20, 1);
                            }
                            break;
                        }
                        // A pending counterattack animates the acting unit. Otherwise the turn
                        // ends. Both then continue at phase 25.
                        if (Game.elapsedSince(Game.phaseStart) > 3650 && !Game.animating) {
                            Game.bonusFlag = false;
                            if (Game.counterPending) {
                                Game.animateUnit(Game.unitIndex, 20);
                            } else {
                                Game.centerView(4, false);
                                Game.endTurn();
                            }
                            Game.loopCount = 25;
                        }
                        break;
                    case 24:
                        if (!Game.bonusFlag) {
                            Game.shakeScreen = true;
                            Game.effectStart = (int) Game.clockMillis;
                            Game.effectStage = 1;
                            Game.bonusFlag = true;
                            Game.prepareUnit(Game.enemyIndex, false);
                            break;
                        }
                        Game.flashLevel = 0;
                        enemy.flashing = false;
                        if (Game.elapsedSince(Game.phaseStart) < 750) {
                            enemy.flashing = false;
                            break;
                        }
                        if (Game.elapsedSince(Game.phaseStart) >= 750 && Game.elapsedSince(Game.phaseStart) <= 950) {
                            enemy.flashing = true;
                            Game.flashLevel = 128 * Game.elapsedSince(Game.phaseStart + 750) / 200;
                            break;
                        }
                        if (Game.elapsedSince(Game.phaseStart) > 950 && Game.elapsedSince(Game.phaseStart) < 1750) {
                            enemy.flashing = true;
                            break;
                        }
                        // Each remaining hit plays its effect. The hit mark at the new count is
                        // cleared, e.g. 3 hits clear marks 2, 1, 0. bonusFlag is reset so setup
                        // runs again before the next hit.
                        if (Game.hitsRemaining > 0) {
                            if (Game.playHitEffect(Game.enemyIndex)) {
                                Game.hitsRemaining--;
                                enemy.hitMarks[Game.hitsRemaining] = 0;
                                if (Game.hitsRemaining > 0) {
                                    Game.bonusFlag = false;
                                    break;
                                }
                                Game.scrollToRect(Game.enemyIndex, 20, 1);
                            }
                            break;
                        }
                        if (!Game.animating) {
                            Game.nextLoop = 5;
                            Game.drawTopBarState(true, 8);
                            Game.loopCount = 32;
                            Game.bonusFlag = false;
                        }
                        break;
                    case 25:
                        if (!Game.bonusFlag) {
                            Game.selectedTarget = -1;
                            Game.hoverTarget = -1;
                            Game.followUnit = true;
                            Game.shakeScreen = true;
                            Game.phaseStart = (int) Game.clockMillis;
                            Game.bonusFlag = true;
                            Game.setUnitAnim(Game.unitIndex, 0, true);
                            break;
                        }
                        // resultPending lets the scroll start once, after animateResult first
                        // reports true.
                        if (Game.animateResult(Game.unitIndex, Game.damage) && Game.resultPending) {
                            Game.resultPending = false;
                            Game.scrollToRect(Game.unitIndex, 2, 2);
                            break;
                        }
                        if (!Game.resultPending && !Game.animating) {
                            Game.bonusFlag = false;
                            Game.drawTopBarState(true, 8);
                            Game.nextLoop = 5;
                            Game.loopCount = 32;
                        }
                        break;
                    case 26:
                        if (!Game.bonusFlag) {
                            Game.phaseStart = (int) Game.clockMillis;
                            Game.bonusFlag = true;
                            if (!Game.replayMode) {
                                unit.resetPose();
                            }
                            Game.returnScreenId = -1;
                            break;
                        }
                        // In replay mode the pose is reset every frame, not only once.
                        if (Game.replayMode) {
                            unit.resetPose();
                        }
                        unit.flashing = false;
                        if (Game.elapsedSince(Game.phaseStart) > 750 && Game.elapsedSince(Game.phaseStart) < 950) {
                            unit.flashing = true;
                            Game.flashLevel = 128 * Game.elapsedSince(Game.phaseStart + 750) / 200;
                            if (Game.replayMode && !Game.promptShown) {
                                Game.playIfVisible(4, 0, 1);
                                Game.promptShown = true;
                            }
                            break;
                        }
                        if (Game.elapsedSince(Game.phaseStart) > 950 && Game.elapsedSince(Game.phaseStart) < 1750) {
                            unit.flashing = true;
                            Game.flashLevel = 0;
                            break;
                        }
                        if (Game.elapsedSince(Game.phaseStart) > 1750 && !Game.animating) {
                            // The first frame after 1750 ms sets the unit value and starts the
                            // scroll. The next idle frame leaves with nextLoop 59.
                            if (Game.flashLevel == 0) {
                                Game.flashLevel = 1;
                                Game.setUnitValue(Game.unitIndex, 4);
                                if (!Game.replayMode) {
                                    Game.scrollToRect(Game.unitIndex, 20, 1);
                                }
                                break;
                            }
                            Game.bonusFlag = false;
                            Game.nextLoop = 59;
                            Game.loopCount = 32;
                        }
                        break;
                    case 27:
                        if (!Game.bonusFlag) {
                            Game.shakeScreen = true;
                            Game.actionAvailable[Game.unitIndex - 1] = false;
                            Game.bonusFlag = true;
                            Game.phaseStart = (int) Game.clockMillis;
                            break;
                        }
                        if (Game.elapsedSince(Game.phaseStart) > 500) {
                            Game.loopCount = Game.nextLoop;
                            Game.bonusFlag = false;
                        }
                        break;
                    case 28:
                        if (!Game.bonusFlag) {
                            byte[] cell;
                            Game.findFreeCell(cell = new byte[]{0, 0});
                            // Before level 19 the warp target is the object of type 3, then 4,
                            // then 2 found at the free cell. objectTable packs x in bits 8-15 and
                            // y in bits 0-7, e.g. 0x0A05 gives (10, 5).
                            if (Camera.levelIndex < 19) {
                                int objectIndex;
                                if ((objectIndex = Camera.findObject(3, cell[0], cell[1])) == -1) {
                                    objectIndex = Camera.findObject(4, cell[0], cell[1]);
                                }
                                if (objectIndex == -1) {
                                    objectIndex = Camera.findObject(2, cell[0], cell[1]);
                                }
                                Game.warpX = Camera.objectTable[objectIndex] >> 8 & 0xff;
                                Game.warpY = Camera.objectTable[objectIndex] & 0xff;
                            } else {
                                // From level 19 on, warpTable is read with the previous spawn
                                // index. Adding the table length keeps the result non-negative:
                                // spawnIndex 0 in a 4-entry table gives 3.
                                Game.warpX = Camera.warpTable[Camera.levelIndex - 19]
                                        [(Camera.spawnIndex + Camera.spawnTable.length - 1) % Camera.spawnTable.length][0];
                                Game.warpY = Camera.warpTable[Camera.levelIndex - 19]
                                        [(Camera.spawnIndex + Camera.spawnTable.length - 1) % Camera.spawnTable.length][1];
                            }
                            Game.scrollToRect(Game.unitIndex, 17, 1);
                            Game.bonusFlag = true;
                            break;
                        }
                        if (!Game.animating) {
                            unit.teleporting = true;
                            // teleporting is set before placing the unit, and phase 30 clears it
                            // 800 ms later.
                            Camera.placeUnit(Game.unitIndex, Game.warpX, Game.warpY, true, false);
                            Game.loopCount = 30;
                            Game.bonusFlag = false;
                            Game.phaseStart = (int) Game.clockMillis;
                        }
                        break;
                    case 29:
                        if (!Game.bonusFlag) {
                            Game.warpX = enemy.cell[0] >> 6;
                            Game.warpY = enemy.cell[1] >> 6;
                            Game.scrollToRect(Game.unitIndex, 17, 1);
                            Game.bonusFlag = true;
                            break;
                        }
                        if (!Game.animating) {
                            Camera.placeUnit(Game.unitIndex, Game.warpX, Game.warpY, true, false);
                            Game.loopCount = 30;
                            Game.bonusFlag = false;
                            Game.phaseStart = (int) Game.clockMillis;
                        }
                        break;
                    case 30:
                        if (!Game.bonusFlag) {
                            // The unit reappears after 800 ms on frame 0 and animates in.
                            if (Game.elapsedSince(Game.phaseStart) > 800) {
                                unit.teleporting = false;
                                Sprite2 sprite = Game.sprites[unit.spriteIds[0]];
                                sprite.setFrame(0);
                                Game.scrollToRect(Game.unitIndex, 22, 1);
                                Game.animateUnit(Game.unitIndex, 20);
                                Game.bonusFlag = true;
                            }
                            break;
                        }
                        if (!Game.animating) {
                            Game.shakeScreen = true;
                            Game.loopCount = 31;
                            Game.bonusFlag = false;
                            Game.phaseStart = (int) Game.clockMillis;
                        }
                        break;
                    case 31:
                        if (!Game.bonusFlag) {
                            if (Game.elapsedSince(Game.phaseStart) > 500) {
                                Game.scrollToRect(Game.unitIndex, 2, 2);
                                Game.bonusFlag = true;
                            }
                            break;
                        }
                        if (!Game.animating) {
                            // Phase 32 clears bonusFlag and goes to 33, giving one frame between
                            // the effect and the 600 ms hold.
                            Game.loopCount = 32;
                            Game.bonusFlag = false;
                            Game.nextLoop = 53;
                            Game.turnUsed = true;
                        }
                        break;
                    case 32:
                        Game.bonusFlag = false;
                        Game.loopCount = 33;
                        break;
                    case 33:
                        if (!Game.bonusFlag) {
                            Game.bonusFlag = true;
                            Game.phaseStart = (int) Game.clockMillis;
                            break;
                        }
                        if (Game.elapsedSince(Game.phaseStart) > 600) {
                            // returnScreenId -1 (set in phase 26) returns to screen 8 at nextLoop.
                            // A pending counterattack overrides that with phase 53, and a hidden
                            // unit ends the turn.
                            if (Game.returnScreenId == -1) {
                                setGameState(8);
                                Game.loopCount = Game.nextLoop;
                                Game.bonusFlag = false;
                                Game.inCombat = false;
                                if (Game.counterPending) {
                                    Game.animateUnit(Game.unitIndex, 20);
                                    Game.loopCount = 53;
                                } else if (Game.hiddenUnits[Game.unitIndex - 1]) {
                                    Game.centerView(4, false);
                                    Game.endTurn();
                                }
                                Game.counterPending = false;
                                Game.savedLoop = -1;
                            } else {
                                setGameState(Game.returnScreenId);
                                Game.loopCount = Game.returnPhase;
                                Game.bonusFlag = false;
                            }
                            // The pending event is cleared on both exits.
                            Game.pendingEvent = -1;
                        }
                        break;
                    case 170:
                        if (!Game.bonusFlag) {
                            Game.scrollToRect(Game.unitIndex, 17, 1);
                            Game.bonusFlag = true;
                            break;
                        }
                        if (!Game.animating) {
                            unit.teleporting = true;
                            Game.animateUnit(Game.enemyIndex, 20);
                            Game.scrollToRect(Game.enemyIndex, 17, 1);
                            Game.loopCount = 171;
                            Game.bonusFlag = false;
                        }
                        break;
                    case 171:
                        // Swap: the enemy moves onto the unit's tile first. The unit takes the
                        // enemy's old tile 300 ms later.
                        if (!Game.bonusFlag) {
                            if (!Game.animating) {
                                enemy.teleporting = true;
                                Game.warpX = enemy.cell[0] >> 6;
                                Game.warpY = enemy.cell[1] >> 6;
                                int unitX = unit.cell[0] >> 6;
                                int unitY = unit.cell[1] >> 6;
                                Camera.placeUnit(Game.enemyIndex, unitX, unitY, true, false);
                                Game.phaseStart = (int) Game.clockMillis;
                                Game.bonusFlag = true;
                            }
                            break;
                        }
                        if (Game.elapsedSince(Game.phaseStart) > 300) {
                            Camera.placeUnit(Game.unitIndex, Game.warpX, Game.warpY, true, false);
                            unit.teleporting = false;
                            enemy.teleporting = false;
                            Game.loopCount = 30;
                            Game.bonusFlag = false;
                            // Backdated 1000 ms so the 800 ms wait in phase 30 is already over.
                            Game.phaseStart = (int) Game.clockMillis - 1000;
                        }
                        break;
                    default:
                        break;
                }
                Game.drawHud2();
                if (Game.showUnitCard) {
                    Game.drawUnitCard(Game.unitIndex, 0, 0, Game.hiddenUnits[Game.unitIndex - 1], true,
                            Game.hiddenUnits[Game.unitIndex - 1]);
                }
                break;
            }

            case 51:
                switch (Game.loopCount) {
                    // Minigame entry. State 53 + miniGameType picks the game. Without its unlock
                    // flag the game starts at its intro phase 118 + type, and with the flag at its
                    // play phase (122, 129, 134 or 138).
                    case 116: {
                        if (!Game.bonusFlag) {
                            Game.clearSelection();
                            Game.buttonState = 0;
                            Game.endPath(Game.unitIndex);
                            Game.resultTime = (int) Game.clockMillis;
                            Game.bonusFlag = true;
                        }
                        Game.drawGradient(11131647, 16643341, 0, false);
                        Game.drawTopBar(true, false);
                        Game.drawFrame(true);
                        Game.setUnitValue(Game.unitIndex, 3);
                        Game.drawUnitCard(Game.unitIndex, 0, 0, Game.hiddenUnits[Game.unitIndex - 1], true, false);
                        Game.panelDirty = true;
                        Game.miniScore = 0;
                        Game.roundIndex = 0;
                        int gameType = Game.miniGameType;
                        Game.bonusFlag = false;
                        setGameState(53 + gameType);
                        if (!Game.unlockFlags[0 + Game.miniGameType]) {
                            Game.savedLoop = Game.loopCount = 118 + gameType;
                        } else {
                            Game.savedLoop = Game.loopCount = 118 + gameType;
                            if (gameType == 0) {
                                Game.bonusFlag = false;
                                Game.loopCount = 122;
                            } else if (gameType == 1) {
                                Game.loopCount = 129;
                            } else if (gameType == 2) {
                                Game.loopCount = 134;
                            } else if (gameType == 3) {
                                Game.loopCount = 138;
                            }
                            Game.savedLoop = Game.loopCount;
                        }
                        // Phase 138 and the slot intro 121 show text 96 while the first frame is
                        // set up.
                        if (Game.savedLoop == 138 || Game.savedLoop == 121) {
                            Game.drawBox(0, 80, 240, 22, 2932886);
                            Game.labelSprites[0].drawTextShadowed(Game.graphics, GloftDEHO.getString(96), 120, 84, 17, 1, true);
                        }
                        break;
                    }
                }
                break;

            case 53:
                Game.updateMenu();
                // Quiz screen. An interruption redraws the frame and background.
                if (Game.gameOverFlag) {
                    Game.drawTopBar(true, false);
                    Game.drawFrame(true);
                    Game.drawGradient(11131647, 16643341, 0, false);
                }
                if (Game.loopCount != 118) {
                    if (Game.screenDirty) {
                        Game.screenDirty = false;
                        Game.drawGradient(11131647, 16643341, 0, false);
                        if (Game.loopCount == 118 || Game.loopCount == 122) {
                            Game.resetUnit(Game.unitIndex);
                        }
                    }
                    if (Game.loopCount != 127) {
                        Game.graphics.setClip(20, 48, 202, 162);
                        if (Game.loopCount == 124 || Game.loopCount == 125 || Game.loopCount == 127 || Game.loopCount == 126) {
                            Game.drawSprite(Game.graphics, 64, 0, 0, 0, Game.faceSprites, true);
                        } else {
                            Game.drawSprite(Game.graphics, 64, 1, 0, 0, Game.faceSprites, true);
                        }
                    }
                }
                if (Game.loopCount == 118) {
                    Game.drawIconRow(70, 71, 14, 72, 13, 73);
                }
                Game.drawUnitCard(Game.unitIndex, 0, 0, Game.hiddenUnits[Game.unitIndex - 1], true, false);
                switch (Game.loopCount) {
                    case 118:
                        if (Game.keyStates[5] < 0) {
                            Game.bonusFlag = false;
                            Game.loopCount = 122;
                            Game.screenDirty = true;
                        }
                        break;

                    case 122: {
                        if (Game.gameOverFlag) {
                            Game.quizTime = (int) Game.clockMillis;
                            Game.screenDirty = true;
                        }
                        // Each entry advances to the next question, wrapping after 92. Question
                        // i's text is record 1 + 4 * i.
                        if (!Game.bonusFlag) {
                            Game.questionIndex++;
                            if (Game.questionIndex >= 92) {
                                Game.questionIndex = 0;
                            }
                            Game.answerIndex = 0;
                            Game.quizTime = (int) Game.clockMillis;
                            Game.bonusFlag = true;
                        }
                        // The reading time ends on confirm or after 12 000 ms, then the answer
                        // phase starts its own 12 000 ms timer.
                        if (Game.keyStates[5] < 0 || Game.elapsedSince(Game.quizTime) > 12000) {
                            Game.quizTime = (int) Game.clockMillis;
                            Game.loopCount = 124;
                        }
                        Game.startSelectionColor(9, 16777215);
                        Game.drawUnitCard(Game.unitIndex, 0, 0, Game.hiddenUnits[Game.unitIndex - 1], true, false);
                        int line = 0;
                        Game.labelSprites[0].drawText(Game.graphics,
                                Game.wrapText(0, GloftDEHO.getText(1 + 4 * Game.questionIndex, 1), 170, false), 120, 129, 3, 0);
                        break;
                    }

                    case 124:
                        Game.highlightColor = -1;
                        Game.blinkState = true;
                        if (!Game.bonusFlag) {
                            Game.startSelectionColor(-1, 16777215);
                            Game.drawUnitCard(Game.unitIndex, 0, 0, Game.hiddenUnits[Game.unitIndex - 1], true, false);
                        }
                        if (Game.keyStates[5] < 0) {
                            Game.answerResult = 0;
                            // answers[] holds the right answer from 1, so answerIndex + 1 is
                            // compared and correctRow is the 0-based row.
                            Game.correctRow = Game.answers[Game.questionIndex] - 1;
                            if (Game.answerIndex + 1 == Game.answers[Game.questionIndex]) {
                                Game.answerResult = 1;
                            }
                            Game.setBlink(true);
                            Game.quizTime = (int) Game.clockMillis;
                            Game.revealStep = 0;
                            Game.loopCount = 125;
                        } else if (Game.keyStates[1] < 0) {
                            Game.answerMove = -1;
                        } else if (Game.keyStates[2] < 0) {
                            Game.answerMove = 1;
                        }
                        Game.setCursorMode(false, true);
                        if (Game.loopCount != 125) {
                            Game.updateQuizTimer(Game.elapsedSince(Game.quizTime));
                        }
                        // A timeout scores as result 2 and shows the timeout text in phase 128
                        // before the summary.
                        if (Game.elapsedSince(Game.quizTime) > 12000) {
                            Game.answerResult = 2;
                            Game.quizTime = (int) Game.clockMillis;
                            Game.loopCount = 128;
                        }
                        break;

                    case 125:
                        Game.setCursorMode(Game.revealStep == 0, false);
                        // Reveal: for 1000 ms only the chosen row is marked, then the cue plays
                        // and the correct row is highlighted for 1500 ms.
                        if (Game.revealStep == 0) {
                            if (Game.elapsedSince(Game.quizTime) > 1000) {
                                Game.openMenu(12);
                                Game.revealStep = 1;
                                Game.quizTime = (int) Game.clockMillis;
                                if (Game.answerResult == 1) {
                                    Game.playIfVisible(6, 0, 1);
                                } else {
                                    Game.playIfVisible(4, 0, 1);
                                }
                            }
                            break;
                        }
                        if (Game.revealStep == 1) {
                            Game.blinkState = true;
                            Game.highlightColor = Game.answerResult == 1 ? 1820852 : 13919597;
                            // Answer rows are 25 pixels apart, starting at y 87.
                            Game.drawSprite(Game.graphics, 12, 36, 35, 87 + Game.correctRow * 25, Game.faceSprites, false);
                            if (Game.elapsedSince(Game.quizTime) > 1500) {
                                Game.resultWin = Game.answerResult == 1;
                                Game.quizTime = (int) Game.clockMillis;
                                Game.loopCount = 126;
                            }
                        }
                        break;

                    case 126:
                        Game.setCursorMode(Game.revealStep == 0, false);
                        Game.drawSprite(Game.graphics, 12, 36, 35, 87 + Game.correctRow * 25, Game.faceSprites, false);
                        if (Game.elapsedSince(Game.quizTime) > 2000) {
                            Game.loopCount = 127;
                            Game.bonusFlag = false;
                        }
                        break;

                    case 127:
                        if (!Game.bonusFlag) {
                            Game.screenDirty = true;
                            Game.bonusFlag = true;
                            Game.resultTime = (int) Game.clockMillis;
                            if (Game.resultWin) {
                                Game.playIfVisible(6, 0, 1);
                            }
                            break;
                        }
                        Game.drawOverlayBox(3, true);
                        break;

                    case 128:
                        Game.labelSprites[0].drawTextShadowed(Game.graphics, GloftDEHO.getText(0, 1), 120, 129, 3, 0, true);
                        if (Game.elapsedSince(Game.quizTime) > 1500) {
                            Game.resultWin = false;
                            Game.loopCount = 127;
                            Game.bonusFlag = false;
                        }
                        break;
                }
                break;

            case 54:
                // Memory game. An interruption or resume forces a full redraw.
                Game.screenDirty |= Game.gameOverFlag | Game.resumed;
                Game.updateMenu();
                if (Game.gameOverFlag || Game.resumed) {
                    Game.drawTopBar(true, false);
                    Game.drawFrame(true);
                }
                if (Game.screenDirty) {
                    if (Game.loopCount == 119 || Game.loopCount == 129) {
                        Game.resetUnit(Game.unitIndex);
                    }
                    Game.screenDirty = false;
                    Game.drawGradient(11131647, 16643341, 0, false);
                }
                if (Game.loopCount != 133) {
                    if (Game.loopCount != 119) {
                        Game.drawSprite(Game.graphics, 64, 4, 24, 40, Game.faceSprites, true);
                        if (Game.loopCount == 132) {
                            Game.fillRectColor(27, 43, 186, 162, Game.pairMatched ? 12117943 : 15955317);
                        }
                        Game.drawSprite(Game.graphics, 64, 5, 24, 40, Game.faceSprites, true);
                        Game.drawStatBar(Game.miniScore, 86, 35, 135, 34);
                    } else {
                        Game.drawIconRow(66, 67, 12, 68, 13, 69);
                    }
                    Game.graphics.setClip(0, 0, 240, 320);
                    if (Game.loopCount != 119) {
                        Game.startSelectionColor(55 + Game.roundIndex, 16777215);
                    } else {
                        Game.startSelectionColor(220, 16777215);
                    }
                }
                Game.graphics.setClip(0, 0, 240, 320);
                Game.drawUnitCard(Game.unitIndex, 0, 0, Game.hiddenUnits[Game.unitIndex - 1], true, false);
                if (Game.barsVisible && Game.loopCount != 119 && Game.loopCount != 133) {
                    Game.drawWaveBars();
                }
                switch (Game.loopCount) {
                    case 119:
                        if (Game.keyStates[5] < 0) {
                            Game.loopCount = 129;
                            Game.barsVisible = false;
                        }
                        break;

                    case 129:
                        Game.barsVisible = false;
                        Game.resetUnit(Game.unitIndex);
                        Game.advanceLevel();
                        Game.loopCount = 130;
                        break;

                    case 130:
                        // A fresh board: cursor, flip count, combo and round counter start at 0.
                        Game.cardIndex = 0;
                        Game.roundIndex = 0;
                        Game.flippedCount = 0;
                        Game.comboCount = 0;
                        Game.comboScore = 0;
                        Game.cursorDX = 0;
                        Game.cursorDY = 0;
                        Game.loopCount = 131;
                        Game.blinkState = true;
                        break;

                    case 131:
                        Game.blinkState = true;
                        if (Game.keyStates[1] < 0) {
                            Game.cursorDX = -1;
                        } else if (Game.keyStates[2] < 0) {
                            Game.cursorDX = 1;
                        } else if (Game.keyStates[3] < 0) {
                            Game.cursorDY = -1;
                        } else if (Game.keyStates[4] < 0) {
                            Game.cursorDY = 1;
                        } else if (Game.keyStates[5] < 0 && Game.flippedCount < 2 && Game.cardStates[Game.cardIndex] < 50) {
                            Game.flippedCount++;
                            Game.flippedCards[Game.flippedCount - 1] = (byte) Game.cardIndex;
                            Game.cardStates[Game.cardIndex] += 50;
                            if (Game.flippedCount == 2) {
                                Game.comboCounted = false;
                                Game.pairMatched = Game.cardStates[Game.flippedCards[0]] == Game.cardStates[Game.flippedCards[1]];
                                Game.resultTime = (int) Game.clockMillis;
                                Game.setBlink(true);
                                if (!Game.pairMatched) {
                                    Game.armTimer(200);
                                }
                                Game.loopCount = 132;
                            }
                        }
                        break;

                    case 132:
                        if (Game.pairMatched) {
                            // comboCounted lets a matched pair score once (+3) even though this
                            // phase runs for 1500 ms.
                            if (!Game.comboCounted) {
                                Game.comboCounted = true;
                                Game.comboCount++;
                                Game.comboScore += 3;
                                Game.miniScore = Game.comboScore;
                            }
                            Game.blinkDue(100);
                            if (Game.elapsedSince(Game.resultTime) > 1500) {
                                Game.loopCount = 131;
                                Game.flippedCount = 0;
                                // Matched cards are set to 125, which the < 50 test can never flip
                                // again.
                                Game.cardStates[Game.flippedCards[0]] = 125;
                                Game.cardStates[Game.flippedCards[1]] = 125;
                                Game.cursorDY = 1;
                                Game.pairsLeft--;
                                // Clearing the board counts a round. Every third round raises
                                // difficultyLevel, capped at 3, and the board is rebuilt in phase
                                // 129.
                                if (Game.pairsLeft == 0) {
                                    Game.roundsCleared++;
                                    if (Game.roundsCleared == 3) {
                                        Game.roundsCleared = 0;
                                        Game.difficultyLevel++;
                                        if (Game.difficultyLevel == 4) {
                                            Game.difficultyLevel = 3;
                                        } else {
                                            Game.initTransition2(true);
                                        }
                                    }
                                    Game.barsVisible = false;
                                    Game.loopCount = 129;
                                }
                            }
                        } else if (Game.elapsedSince(Game.resultTime) > 1000) {
                            // A miss turns both cards back after 1000 ms and breaks the combo.
                            Game.cardStates[Game.flippedCards[0]] -= 50;
                            Game.cardStates[Game.flippedCards[1]] -= 50;
                            Game.loopCount = 131;
                            Game.flippedCount = 0;
                            Game.comboCount = 0;
                        }
                        // Each resolved pair counts as an attempt. After three attempts the game
                        // ends and any score counts as a win.
                        if (Game.loopCount != 132) {
                            Game.roundIndex++;
                            if (Game.roundIndex >= 3) {
                                Game.resultWin = Game.miniScore > 0;
                                Game.loopCount = 133;
                                Game.bonusFlag = false;
                            }
                        }
                        break;

                    case 133:
                        if (!Game.bonusFlag) {
                            Game.screenDirty = true;
                            Game.bonusFlag = true;
                            Game.resultTime = (int) Game.clockMillis;
                            if (Game.resultWin) {
                                Game.playIfVisible(6, 0, 1);
                            } else {
                                Game.playIfVisible(4, 0, 1);
                            }
                            break;
                        }
                        Game.drawOverlayBox(Game.miniScore, true);
                        break;
                }
                break;

            case 55:
                // Dice game. The score panel is redrawn only when panelDirty is set.
                Game.screenDirty |= Game.gameOverFlag | Game.resumed;
                Game.panelDirty |= Game.gameOverFlag | Game.resumed;
                Game.updateMenu();
                if (Game.gameOverFlag || Game.resumed) {
                    Game.drawTopBar(true, false);
                    Game.drawFrame(true);
                }
                if (Game.loopCount == 120) {
                    if (Game.gameOverFlag) {
                        Game.drawGradient(11131647, 16643341, 0, false);
                    }
                    Game.drawIconRow(74, 75, 13, 76, -1, -1);
                } else {
                    if (Game.screenDirty) {
                        Game.drawGradient(11131647, 16643341, 0, false);
                        Game.screenDirty = false;
                    }
                    Game.graphics.setClip(0, 20, 240, 280);
                    if (Game.loopCount != 137) {
                        if (Game.panelDirty) {
                            if (Game.loopCount == 120 || Game.loopCount == 134) {
                                Game.resetUnit(Game.unitIndex);
                            }
                            if (Game.loopCount == 136) {
                                Game.fillRectColor(0, 143, 240, 35, Game.rollWon ? 12117943 : 15955317);
                            } else {
                                Game.fillRectColor(0, 143, 240, 35, 12161515);
                            }
                            Game.drawSprite(Game.graphics, 64, 2, 32, 81, Game.faceSprites, true);
                            Game.startSelectionColor(58, 16777215);
                            Game.panelDirty = false;
                        }
                        Game.graphics.setClip(24, 40, 192, 176);
                        Game.drawCellGrid();
                        if (Game.loopCount != 136) {
                            Game.drawStatBar(Game.miniScore, 85, 116, 135, 115);
                        }
                    }
                }
                Game.drawUnitCard(Game.unitIndex, 0, 0, Game.hiddenUnits[Game.unitIndex - 1], true, false);
                switch (Game.loopCount) {
                    case 120:
                        if (Game.keyStates[5] < 0) {
                            Game.screenDirty = true;
                            Game.loopCount = 134;
                            Game.miniScore = 0;
                        }
                        break;

                    case 134:
                        // 99 marks a die not yet rolled.
                        Game.fillBytes(Game.diceValues, 99);
                        Game.rollIndex = 0;
                        Game.loopCount = 135;
                        break;

                    case 135:
                        // One die is rolled per confirm, up to three.
                        if (Game.keyStates[5] < 0 && Game.rollIndex < 3 && Game.rollIndex < 3) {
                            Game.diceValues[Game.rollIndex] = (byte) Game.rollDie(Game.rollIndex);
                            Game.rollIndex++;
                            Game.screenDirty = true;
                            Game.panelDirty = true;
                        }
                        if (Game.rollIndex == 3) {
                            boolean allRolled = true;
                            for (int j = 0; j < 3; j++) {
                                // A die counts as settled only at 50 or above and not 99. Scoring
                                // waits until all three are settled.
                                if (Game.diceValues[j] < 50 || Game.diceValues[j] == 99) {
                                    allRolled = false;
                                }
                            }

                            if (allRolled) {
                                int points;
                                Game.rollWon = (points = Game.scoreRoll()) != 0;
                                Game.miniScore += points;
                                if (Game.rollWon) {
                                    Game.rollHighlight = true;
                                }
                                Game.setBlink(true);
                                Game.panelDirty = true;
                                Game.resultTime = (int) Game.clockMillis;
                                Game.loopCount = 136;
                            }
                        }
                        break;

                    case 136:
                        if (Game.elapsedSince(Game.resultTime) > 1250) {
                            Game.rollHighlight = false;
                            Game.roundIndex++;
                            Game.panelDirty = true;
                            Game.loopCount = 134;
                            // A single round. The game ends after the first scored roll.
                            if (Game.roundIndex >= 1) {
                                Game.resultWin = Game.miniScore > 0;
                                Game.loopCount = 137;
                                Game.bonusFlag = false;
                            }
                        } else {
                            Game.panelDirty = true;
                            // Blinks every 156 ms. The sweep line crosses the 101-pixel box in 625
                            // ms: at 625 ms x is 70 + 101 = 171, the right edge of the clip.
                            Game.blinkDue(78 << 1);
                            Game.graphics.setClip(70, 114, 101, 15);
                            for (int l = 0; l < 5; l++) {
                                if (l != 1) {
                                    Game.drawLineColor(70 + (101 * Game.elapsedSince(Game.resultTime)) / 625 + l, 114,
                                            70 + (101 * Game.elapsedSince(Game.resultTime)) / 625 + l - 5, 129, 15002879);
                                }
                            }

                            Game.labelSprites[0].drawTextShadowed(Game.graphics, GloftDEHO.getString(Game.rollTextId), 120, 122, 3, 1, true);
                        }
                        break;

                    case 137:
                        if (!Game.bonusFlag) {
                            Game.screenDirty = true;
                            Game.bonusFlag = true;
                            Game.resultTime = (int) Game.clockMillis;
                            if (Game.resultWin) {
                                Game.playIfVisible(6, 0, 1);
                            }
                            break;
                        }
                        Game.drawOverlayBox(Game.miniScore, true);
                        break;
                }
                break;

            case 56: {
                int faceHeight = -1;
                int widest = 0;
                // The tallest of the three chosen faces sets the height of the reel images. Bounds
                // carry 8 fractional bits.
                for (int k = 0; k < 3; k++) {
                    Sprite2 face;
                    if ((face = Game.faceSprites[19 + Game.slotData[5 + k]]) != null && face.image != null) {
                        face.setFrame(0);
                        int[] bounds = face.getBounds();
                        int top = 0;
                        int height;
                        if ((height = bounds[3] - bounds[1] >> 8) > faceHeight) {
                            faceHeight = height;
                        }
                    }
                }
                Game.screenDirty |= Game.gameOverFlag;
                if (Game.gameOverFlag) {
                    Game.drawGradient(11131647, 16643341, 0, false);
                    Game.drawTopBar(true, false);
                    Game.drawFrame(true);
                }
                // Slot game. While the back buffer exists, the intro only draws in phase 141.
                // Phase 138 frees the buffer for the face images.
                if (Camera.backBuffer == null || Game.loopCount == 141) {
                    if (Game.loopCount == 121) {
                        Game.drawIconRow(234, 235, 1, 236, -1, -1);
                    } else if (Game.screenDirty) {
                        if (Game.loopCount == 121 || Game.loopCount == 138) {
                            Game.resetUnit(Game.unitIndex);
                        }
                        Game.screenDirty = false;
                        Game.drawGradient(11131647, 16643341, 0, false);
                        if (Game.loopCount != 141) {
                            Game.startSelectionColor(236, 16777215);
                        }
                    }
                    Game.drawUnitCard(Game.unitIndex, 0, 0, Game.hiddenUnits[Game.unitIndex - 1], true, false);
                }
                switch (Game.loopCount) {
                    case 121:
                        if (Camera.backBuffer != null) {
                            Game.loopCount = 138;
                            break;
                        }
                        Game.screenDirty = true;
                        if (Game.keyStates[5] < 0) {
                            Game.loopCount = 139;
                            Game.spinSpeed = 20;
                        }
                        break;

                    case 138: {
                        // slotData: [0] reels stopped, [1..3] reel offsets 0-239, [4] frame
                        // counter after the stop, [5..7] face ids, [8..10] stop state (-1
                        // spinning, -2 stopped).
                        Game.slotData[0] = 0;
                        Game.slotData[1] = GloftDEHO.randomInt(0, 240);
                        Game.slotData[2] = GloftDEHO.randomInt(0, 240);
                        Game.slotData[3] = GloftDEHO.randomInt(0, 240);
                        Game.slotData[8] = -1;
                        Game.slotData[9] = -1;
                        Game.slotData[10] = -1;
                        Game.slotData[4] = 0;
                        Object o = null;
                        int faceCount = 0;
                        for (int k = 0; k < 16; k++) {
                            if (Game.unlockedFaces[k] != null) {
                                faceCount++;
                            }
                        }

                        int[] faceIds = new int[faceCount];
                        int filled = 0;
                        for (int k = 0; k < 16; k++) {
                            if (Game.unlockedFaces[k] != null) {
                                faceIds[filled++] = k;
                            }
                        }

                        // pick three different faces, never face 11
                        for (int slot = 0; slot < 3; slot++) {
                            int pick;
                            do {
                                pick = GloftDEHO.randomInt(0, filled);
                            } while (faceIds[pick] == -1 || faceIds[pick] == 11);
                            Game.slotData[5 + slot] = faceIds[pick];
                            faceIds[pick] = -1;
                        }
                        // The back buffer is freed before the face images are made, and phase 141
                        // recreates it.
                        if (faceHeight != -1) {
                            Camera.backBuffer = null;
                            Camera.backGraphics = null;
                            System.gc();
                            if (!Game.unlockFlags[3]) {
                                Game.loopCount = 121;
                                Game.unlockFlags[3] = true;
                            } else {
                                Game.screenDirty = true;
                                Game.loopCount = 139;
                                Game.spinSpeed = 20;
                            }
                            Hud.log("After freeing BB");
                            if (Game.faceImages == null) {
                                Game.faceImages = new Image[6];
                                for (int k = 0; k < 6; k++) {
                                    // Only even slots get an image. Odd slots reuse the preceding
                                    // one.
                                    if ((k & 1) == 0) {
                                        Game.faceImages[k] = Image.createImage(80, faceHeight);
                                        Graphics faceGraphics = Game.faceImages[k].getGraphics();
                                        Sprite2 face = Game.faceSprites[19 + Game.slotData[5 + k / 2]];
                                        face.offsetY = 0;
                                        face.scaleY = faceHeight << 8;
                                        face.setFrame(k % 2 * 3);
                                        face.draw(faceGraphics);
                                        System.gc();
                                    } else {
                                        Game.faceImages[k] = Game.faceImages[k - 1];
                                    }
                                    Hud.log(new StringBuffer().append("After face creation ").append(k).toString());
                                }

                            }
                            Game.drawGradient(11131647, 16643341, 0, false);
                            Game.screenDirty = true;
                            Game.drawUnitCard(Game.unitIndex, 0, 0, Game.hiddenUnits[Game.unitIndex - 1], true, false);
                        }
                        break;
                    }

                    case 139:
                    case 140: {
                        int reelToStop;
                        if (Game.keyStates[5] == 1 && Game.slotData[0] < 3
                                && ((reelToStop = Game.slotData[0]) == 0 || Game.slotData[8 + reelToStop - 1] == -2)) {
                            Game.slotData[0]++;
                            int start = Game.slotData[1 + reelToStop];
                            int next = (start + 80) % 240;
                            int offsetA = 0;
                            int offsetB = 0;
                            int centered;
                            // Finds which of the three 80-pixel faces covers x = 120. With an
                            // offset of 60, face 0 spans 60-140, so the target is 80.
                            if (120 >= start && 120 < start + 80) {
                                centered = 0;
                            } else if (120 >= next && 120 < next + 80) {
                                centered = 1;
                            } else {
                                centered = 2;
                            }
                            // The target offset puts the covering face in the middle slot, 80 to
                            // 160. The reel snaps there and is marked stopped (-2).
                            if (centered == 0) {
                                Game.slotData[8 + reelToStop] = 80;
                            } else if (centered == 1) {
                                Game.slotData[8 + reelToStop] = 0;
                            } else {
                                Game.slotData[8 + reelToStop] = 160;
                            }
                            Game.slotData[1 + reelToStop] = Game.slotData[8 + reelToStop];
                            Game.slotData[8 + reelToStop] = -2;
                            if (Game.slotData[0] == 3) {
                                Game.loopCount = 140;
                                Game.slotData[4] = -1;
                            }
                        }
                        Game.graphics.setColor(16777215);
                        Game.graphics.fillRect(0, 84, 240, faceHeight + 4);
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.graphics.setColor(16711680);
                        int drawn = 0;
                        for (int reel = 0; reel < 3; reel++) {
                            int stop = Game.slotData[8 + reel];
                            // Each reel draws a third of the face height, and the last takes the
                            // remainder. Height 100 gives 33, 33, 34.
                            Game.graphics.setClip(0, 86 + reel * (faceHeight / 3), 240,
                                    reel == 2 ? faceHeight / 3 + (faceHeight - faceHeight / 3 * 3) : faceHeight / 3);
                            // Faces show while spinning and blink after the stop (counter % 4 of 0
                            // or 1 hides them).
                            if (stop <= -1 || Game.slotData[4] % 4 > 1) {
                                for (int face = 0; face < 3; face++) {
                                    Image image = Game.faceImages[face % 3 * 2 + 0];
                                    Sprite2 sprite = Game.faceSprites[19 + Game.slotData[5 + face % 3]];
                                    int[] bounds = sprite.getBounds();
                                    int width = bounds[2] - bounds[0] >> 8;
                                    int x = Game.slotData[1 + reel] + face * 80 + (80 - width) / 2;
                                    if (Game.loopCount == 140) {
                                        if (Game.resultWin) {
                                            if (Game.slotData[4] % 4 > 2) {
                                                image = Game.faceImages[face % 3 * 2 + 0];
                                            } else {
                                                image = Game.faceImages[face % 3 * 2 + 1];
                                            }
                                        }
                                        // Anchor 36 is BOTTOM | LEFT, so y is the bottom edge of
                                        // the reel strip.
                                        Game.graphics.drawImage(image, x, 86 + faceHeight, 36);
                                    } else {
                                        Game.graphics.drawImage(image, x, 86 + faceHeight, 36);
                                    }
                                    // Faces past the right edge are drawn again 240 pixels to the
                                    // left, so the reel wraps seamlessly.
                                    if (x + 80 >= 240) {
                                        Game.graphics.drawImage(image, x - 240, 86 + faceHeight, 36);
                                    }
                                }
                            }
                            // Reels spin at 5, 7 and 10 pixels per frame, and the middle reel runs
                            // backward.
                            int speed = 5;
                            if (reel == 1) {
                                speed = 7;
                            } else if (reel == 2) {
                                speed = 10;
                            }
                            if (stop > -1) {
                                int distance = Game.slotData[8 + reel] - Game.slotData[1 + reel];
                                int rawDistance = distance;
                                int remaining = distance;
                                if (distance < 0) {
                                    remaining += 240;
                                }
                                int step;
                                // Easing toward a target: the step shrinks with the distance left
                                // but is never below 3. 120 pixels at speed 10 gives 5.
                                if ((step = speed * remaining / 240) < 3) {
                                    step = 3;
                                }
                                if (remaining <= step) {
                                    if (Game.slotData[0] == 3) {
                                        Game.loopCount = 140;
                                        Game.slotData[4] = -1;
                                    }
                                    Game.slotData[1 + reel] = Game.slotData[8 + reel];
                                    Game.slotData[8 + reel] = -2;
                                } else {
                                    Game.slotData[1 + reel] += step * (reel == 1 ? -1 : 1);
                                }
                            } else if (stop != -2) {
                                Game.slotData[1 + reel] += speed * (reel == 1 ? -1 : 1);
                            }
                            // The offset is kept within 0-239 after every move.
                            if (Game.slotData[1 + reel] < 0) {
                                Game.slotData[1 + reel] += 239;
                            }
                            Game.slotData[1 + reel] %= 240;
                        }

                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.graphics.fillTriangle(112, 84 + faceHeight + 4, 128, 84 + faceHeight + 4,
                                120, 84 + faceHeight + 4 - 8);
                        Game.graphics.fillTriangle(112, 84, 128, 84, 120, 92);
                        // After all reels stop the counter is -1 and reaches 0 on the next frame.
                        // Frame 0 scores, frames 1-8 animate the mood, and later frames go to
                        // phase 141.
                        if (Game.loopCount == 140 && Game.slotData[4] >= 0) {
                            if (Game.slotData[4] == 0) {
                                Game.spinSpeed = -1;
                                Game.resultWin = true;
                                for (int reel = 1; reel < 3; reel++) {
                                    // A win needs every reel on the same face slot (offset / 80).
                                    // Each reel shows the faces in the same order.
                                    if (Game.slotData[1 + reel - 1] / 80 != Game.slotData[1 + reel] / 80) {
                                        Game.resultWin = false;
                                        break;
                                    }
                                }

                            } else if (Game.slotData[4] <= 8) {
                                Game.screenDirty = true;
                                // Mood flickers: counter % 6 of 4 or 5 shows mood 0. Otherwise it
                                // shows 3 for a win and 4 for a loss.
                                if (Game.slotData[4] % 6 > 3) {
                                    Game.units[Game.unitIndex].mood = 0;
                                } else if (Game.resultWin) {
                                    Game.units[Game.unitIndex].mood = 3;
                                } else {
                                    Game.units[Game.unitIndex].mood = 4;
                                }
                            } else {
                                Game.loopCount = 141;
                                Game.bonusFlag = false;
                            }
                        }
                        Game.slotData[4]++;
                        break;
                    }

                    case 141:
                        if (!Game.bonusFlag) {
                            // The face images are released before the back buffer is recreated
                            // below.
                            Game.faceImages = null;
                            System.gc();
                            Hud.log("After freeing images");
                            Game.screenDirty = true;
                            Game.bonusFlag = true;
                            Game.resultTime = (int) Game.clockMillis;
                            if (Game.resultWin) {
                                Game.playIfVisible(6, 0, 1);
                            } else {
                                Game.playIfVisible(4, 0, 1);
                            }
                            System.gc();
                            break;
                        }
                        if (Camera.backBuffer == null) {
                            for (int k = 0; k < 50; k++) {
                                System.gc();
                            }

                            System.gc();
                            // The back buffer is rebuilt at full screen size before the overlay is
                            // drawn.
                            Camera.backBuffer = Image.createImage(Camera.screenWidth, Camera.screenHeight);
                            Hud.log("After recreating BB");
                        }
                        Game.drawOverlayBox(Game.resultWin ? 5 : 0, true);
                        break;
                }
                break;
            }

            case 57: {
                Game.drawUnitCardPos(Game.unitIndex, 54, 66);
                Camera.setGraphics(Game.graphics);
                Game.lastFrameTime = (int) Game.clockMillis;
                Game.transitionPending = false;
                Game.hudVisible = false;
                Game.fillRectColor(0, 20, 240, 15, 0);
                Game.fillRectColor(0, 285, 240, 15, 0);
                Game.drawFrame(true);
                Game.drawUnitCard(Game.unitIndex, 0, 0, true, true, true);
                Game.drawLetterbox();
                // The chance comes from a pair in chanceTable picked by unitStats[5]. The
                // challenge is won when the roll is at or below it.
                int chance = Game.computeChance(Game.chanceTable[Game.unitStats[5] * 2 + 0], Game.chanceTable[Game.unitStats[5] * 2 + 1]);
                int roll;
                Game.challengeWon = (roll = GloftDEHO.randomInt(0, 101)) <= chance;
                if (Game.challengeWon) {
                    Game.retreatFlag = false;
                }
                Game.resultWin = Game.challengeWon;
                // Reward tier by difficultyMode: 3 for mode 0, 5 for mode 1, 10 for mode 2.
                Game.rewardTier = 3;
                if (Game.difficultyMode == 1) {
                    Game.rewardTier = 5;
                } else if (Game.difficultyMode == 2) {
                    Game.rewardTier = 10;
                }
                Game.savedLoop = -1;
                Game.loopCount = 49;
                setGameState(8);
                break;
            }
        }
    }

    /**
     * Switches to state 4.
     */
    static final void enterTransition()
            throws Exception {
        setGameState(4);
    }

}
