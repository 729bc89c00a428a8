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
        switch (GameCanvas.screenId) {
            // Builds the tile puzzle and leaves through state 30 with screen 25, phase 142 queued.
            // flipPending and bonusFlag are cleared so no stale flip or result screen carries
            // over.
            case 24:
                GameCanvas.initTilePuzzle();
                GameCanvas.flipPending = false;
                GameCanvas.bonusFlag = false;
                setGameState(30);
                GameCanvas.nextScreen = 25;
                GameCanvas.nextPhase = 142;
                return;
            case 25:
                // The full frame is redrawn after an interruption (gameOverFlag) and on the entry
                // phase 142. Other phases only repaint the puzzle area.
                if (GameCanvas.gameOverFlag || GameCanvas.loopCount == 142) {
                    GameCanvas.drawFrame(false);
                }
                // Phases: 142 enters, 143 plays, 144 shows the result and leaves, 145 runs a
                // closing fill animation.
                switch (GameCanvas.loopCount) {
                    case 142: {
                        GameCanvas.loopCount = 143;
                        int step = 0;
                        GameCanvas.buttonState = 13;
                        break;
                    }
                    case 143:
                        // Grid puzzle: step onto neighbouring tiles; stepping on a used tile (2) loses,
                        // leaving no tile at 1 wins
                        if (!GameCanvas.tileMoving) {
                            // Each direction needs its key held, the grid edge not reached (the
                            // grid is 6x6, indices 0 to 5) and a destination cell that is not 0. A
                            // 0 cell can never be entered.
                            if (GameCanvas.keyStates[7] > 0 && GameCanvas.gridY > 0 && GameCanvas.tileGrid[GameCanvas.gridX][GameCanvas.gridY - 1] != 0) {
                                GameCanvas.tileMoving = true;
                                GameCanvas.moveStartTime = (int) GameCanvas.clockMillis;
                                // The board scrolls 64 pixels per cell opposite to the player's
                                // step, so the player stays centred while the grid moves under it.
                                GameCanvas.boardTargetY = GameCanvas.boardY - 64;
                                GameCanvas.boardTargetX = GameCanvas.boardX;
                                GameCanvas.gridY--;
                                // gridY has already moved, so this tests the destination cell. A 2
                                // means the tile was stepped on before, and the result is set to
                                // lost at once.
                                if (GameCanvas.tileGrid[GameCanvas.gridX][GameCanvas.gridY] == 2) {
                                    GameCanvas.puzzleResult = 2;
                                }
                                // The flip timer starts together with the move. The cell the
                                // player lands on is marked 2 only 200 ms later, halfway through
                                // the 400 ms slide.
                                GameCanvas.flipStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.flipPending = true;
                                GameCanvas.moveDirection = 1;
                            } else if (GameCanvas.keyStates[8] > 0 && GameCanvas.gridX < 5 && GameCanvas.tileGrid[GameCanvas.gridX + 1][GameCanvas.gridY] != 0) {
                                GameCanvas.tileMoving = true;
                                GameCanvas.moveStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.boardTargetX = GameCanvas.boardX - 64;
                                GameCanvas.boardTargetY = GameCanvas.boardY;
                                GameCanvas.gridX++;
                                if (GameCanvas.tileGrid[GameCanvas.gridX][GameCanvas.gridY] == 2) {
                                    GameCanvas.puzzleResult = 2;
                                }
                                GameCanvas.flipStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.flipPending = true;
                                GameCanvas.moveDirection = 0;
                            } else if (GameCanvas.keyStates[9] > 0 && GameCanvas.gridX > 0 && GameCanvas.tileGrid[GameCanvas.gridX - 1][GameCanvas.gridY] != 0) {
                                GameCanvas.tileMoving = true;
                                GameCanvas.moveStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.boardTargetX = GameCanvas.boardX + 64;
                                GameCanvas.boardTargetY = GameCanvas.boardY;
                                GameCanvas.gridX--;
                                if (GameCanvas.tileGrid[GameCanvas.gridX][GameCanvas.gridY] == 2) {
                                    GameCanvas.puzzleResult = 2;
                                }
                                GameCanvas.flipStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.flipPending = true;
                                GameCanvas.moveDirection = 2;
                            } else if (GameCanvas.keyStates[10] > 0 && GameCanvas.gridY < 5 && GameCanvas.tileGrid[GameCanvas.gridX][GameCanvas.gridY + 1] != 0) {
                                GameCanvas.tileMoving = true;
                                GameCanvas.moveStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.boardTargetY = GameCanvas.boardY + 64;
                                GameCanvas.boardTargetX = GameCanvas.boardX;
                                GameCanvas.gridY++;
                                if (GameCanvas.tileGrid[GameCanvas.gridX][GameCanvas.gridY] == 2) {
                                    GameCanvas.puzzleResult = 2;
                                }
                                GameCanvas.flipStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.flipPending = true;
                                GameCanvas.moveDirection = 3;
                            }
                            // This runs on every idle frame, whether or not a key started a move.
                            // The next slide therefore always interpolates from where the board
                            // rests now.
                            GameCanvas.boardStartY = GameCanvas.boardY;
                            GameCanvas.boardStartX = GameCanvas.boardX;
                        } else {
                            // Linear slide over 400 ms. With start 0 and target -64, elapsed 200
                            // gives 0 + (-64) * 200 / 400 = -32.
                            int elapsed = (int) (GameCanvas.clockMillis - GameCanvas.moveStartTime);
                            GameCanvas.boardY = GameCanvas.boardStartY + (GameCanvas.boardTargetY - GameCanvas.boardStartY) * elapsed / 400;
                            GameCanvas.boardX = GameCanvas.boardStartX + (GameCanvas.boardTargetX - GameCanvas.boardStartX) * elapsed / 400;
                            // After 400 ms the formula overshoots (elapsed 450 gives -72), so the
                            // position is snapped to the target. tileMoving is released only here.
                            if (elapsed >= 400) {
                                GameCanvas.tileMoving = false;
                                GameCanvas.moveEndTime = (int) GameCanvas.clockMillis;
                                GameCanvas.boardY = GameCanvas.boardTargetY;
                                GameCanvas.boardX = GameCanvas.boardTargetX;
                            }
                            int flipElapsed;
                            // This test sits after the end-of-slide test in the same branch. A
                            // frame that jumps past 400 ms still marks the landing cell before
                            // input is read again.
                            if (GameCanvas.flipPending && (flipElapsed = (int) (GameCanvas.clockMillis - GameCanvas.flipStartTime)) >= 200) {
                                GameCanvas.flipPending = false;
                                GameCanvas.tileGrid[GameCanvas.gridX][GameCanvas.gridY] = 2;
                            }
                        }
                        // A loss is checked every frame, even mid-slide. A win is checked only
                        // when no slide is running, because the landing cell is still 1 until its
                        // flip fires.
                        if (GameCanvas.puzzleResult == 2) {
                            GameCanvas.challengeWon = false;
                            GameCanvas.bonusFlag = false;
                            GameCanvas.loopCount = 144;
                        } else if (!GameCanvas.tileMoving) {
                            // cleared stays 1 only when no cell anywhere in the 6x6 grid holds 1.
                            // The inner break only ends one column's scan.
                            int cleared = 1;
                            for (int x = 0; x < 6; x++) {
                                for (int y = 0; y < 6; y++) {
                                    if (GameCanvas.tileGrid[x][y] == 1) {
                                        cleared = 0;
                                        break;
                                    }
                                }
                            }
                            if (cleared != 0) {
                                GameCanvas.puzzleResult = 1;
                                GameCanvas.challengeWon = true;
                                GameCanvas.bonusFlag = false;
                                GameCanvas.loopCount = 144;
                            }
                        }
                        LevelBuilder.setGraphics(GameCanvas.graphics);
                        GameCanvas.drawTilePuzzle();
                        GameCanvas.drawTopBar(false, false);
                        GameCanvas.labelSprites[0].drawTextSpaced(GameCanvas.graphics, GloftDEHO.getString(113), 120, 1, 17, 0, 1);
                        GameCanvas.labelSprites[0].drawText(GameCanvas.graphics, GloftDEHO.getString(114), 120, 15, 17, 0);
                        break;
                    case 144:
                        // One-shot setup for the result screen. moveStartTime is reused as the
                        // result timer, and a win plays sound 6 while a loss plays sound 4.
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.bonusFlag = true;
                            GameCanvas.moveStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.tileMoving = true;
                            if (GameCanvas.challengeWon) {
                                GameCanvas.playIfVisible(6, 0, 1);
                            } else {
                                GameCanvas.playIfVisible(4, 0, 1);
                            }
                        }
                        LevelBuilder.setGraphics(GameCanvas.graphics);
                        GameCanvas.drawTilePuzzle();
                        GameCanvas.buttonState = 4;
                        GameCanvas.drawTopBar(false, false);
                        GameCanvas.resultWin = GameCanvas.challengeWon;
                        // The overlay appears after 800 ms. Before that, confirm is ignored, so an
                        // early press cannot skip the result unseen.
                        if (GameCanvas.elapsedSince(GameCanvas.moveStartTime) > 800) {
                            GameCanvas.drawOverlayBox(0, false);
                        }
                        // Leaves on confirm once 800 ms have passed, or automatically after 3800
                        // ms. It returns to screen 8 phase 49 through state 30 and sets rewardTier
                        // to 5.
                        if (GameCanvas.elapsedSince(GameCanvas.moveStartTime) > 800 && GameCanvas.keyStates[5] < 0
                                || GameCanvas.elapsedSince(GameCanvas.moveStartTime) > 3800) {
                            GameCanvas.bonusFlag = false;
                            GameCanvas.buttonState = 0;
                            GameCanvas.centerOnSprite(GameCanvas.unitIndex);
                            GameCanvas.buttonState = 0;
                            setGameState(30);
                            GameCanvas.nextScreen = 8;
                            GameCanvas.nextPhase = 49;
                            GameCanvas.rewardTier = 5;
                        }
                        break;
                    // Exit animation. setGameState and the next screen are re-issued every frame
                    // while a black rectangle grows from the centre.
                    case 145:
                        GameCanvas.centerOnSprite(GameCanvas.unitIndex);
                        GameCanvas.buttonState = 0;
                        setGameState(30);
                        GameCanvas.nextScreen = 8;
                        GameCanvas.nextPhase = 50;
                        LevelBuilder.setGraphics(GameCanvas.graphics);
                        GameCanvas.drawTilePuzzle();
                        GameCanvas.labelSprites[0].drawText(GameCanvas.graphics, GloftDEHO.getString(0), 120, 0, 17, 0);
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.bonusFlag = true;
                            // Backdated 666 ms so the rectangle starts at about a third of its
                            // size. 240 * 666 / 2000 gives 79 pixels wide on the first frame.
                            GameCanvas.moveStartTime = (int) GameCanvas.clockMillis - 666;
                        }
                        // The rectangle stays centred on (120, 160). At 1000 ms it is 120 x 140
                        // with its corner at (60, 90), and it reaches 240 x 280 at 2000 ms.
                        GameCanvas.fillRectColor(120 - 240 * GameCanvas.elapsedSince(GameCanvas.moveStartTime) / 2000 / 2,
                                160 - 280 * GameCanvas.elapsedSince(GameCanvas.moveStartTime) / 2000 / 2,
                                240 * GameCanvas.elapsedSince(GameCanvas.moveStartTime) / 2000,
                                280 * GameCanvas.elapsedSince(GameCanvas.moveStartTime) / 2000, 0);
                        break;
                    default:
                        break;
                }
                return;

            case 33:
                // A pause request is latched from key 6 except in phase 39, in phase 88 before its
                // setup frame has run, and on level 23. The second clause reduces to loopCount !=
                // 88 || bonusFlag.
                if (GameCanvas.keyStates[6] < 0 && GameCanvas.loopCount != 39
                        && (GameCanvas.loopCount != 88 || GameCanvas.loopCount == 88 && GameCanvas.bonusFlag) && LevelBuilder.levelIndex != 23) {
                    GameCanvas.pauseRequested = true;
                }
                // The request stays latched while waitingInput is set and is acted on the first
                // frame it clears.
                if (GameCanvas.pauseRequested && !GameCanvas.waitingInput) {
                    GameCanvas.pauseRequested = false;
                    GameCanvas.needRefresh = false;
                    GameCanvas.beginSession(true, GameCanvas.unitIndex);
                    GameCanvas.scoreDirty = false;
                    GameCanvas.resetCursor(true);
                    GameCanvas.bonusFlag = false;
                    if (GameCanvas.logEnabled) {
                        GloftDEHO.stopSound(0);
                    }
                    GameCanvas.redrawNeeded = true;
                    // State 8 is the default target. The branches below switch it to 34 when
                    // control passes to Game.enemyIndex.
                    int nextState = 8;
                    // With skipIntro set, the briefing already ran, so the pause drops straight to
                    // phase 1.
                    if (GameCanvas.skipIntro) {
                        GameCanvas.redrawNeeded = true;
                        GameCanvas.dirtyFlag = true;
                        GameCanvas.loopCount = 1;
                    } else if (!GameCanvas.selectingUnit) {
                        GameCanvas.centerView(4, false);
                        if (LevelBuilder.demoMode) {
                            GameCanvas.loopCount = 9;
                        } else {
                            GameCanvas.loopCount = 64;
                        }
                        GameCanvas.turnStarted = false;
                        GameCanvas.locked = false;
                    } else {
                        if (LevelBuilder.demoMode) {
                            GameCanvas.loopCount = 153;
                            nextState = 34;
                            GameCanvas.unitIndex = GameCanvas.enemyIndex;
                            GameCanvas.bonusFlag = false;
                        } else if (GameCanvas.units[GameCanvas.unitIndex].stage == GameCanvas.activeDamage) {
                            nextState = 34;
                            GameCanvas.loopCount = 153;
                            GameCanvas.unitIndex = GameCanvas.enemyIndex;
                            GameCanvas.bonusFlag = false;
                        } else {
                            // Otherwise the unit's path is closed and the view re-centred before
                            // the turn resumes at phase 9.
                            GameCanvas.endPath(GameCanvas.unitIndex);
                            GameCanvas.centerOnSprite(GameCanvas.unitIndex);
                            GameCanvas.loopCount = 9;
                            GameCanvas.turnStarted = false;
                            GameCanvas.titleFlag = true;
                            GameCanvas.redrawNeeded = true;
                        }
                        GameCanvas.selectingUnit = false;
                        GameCanvas.locked = false;
                    }
                    setGameState(nextState);
                    GameCanvas.dialogActive = false;
                    // inputBlocked is set before a cutscene starts (state 35). Leaving clears it
                    // and puts every unit back on the cell returned by Camera.getCell(26, -1).
                    if (GameCanvas.inputBlocked) {
                        GameCanvas.inputBlocked = false;
                        // Game.units is indexed from 1 here, so this loop runs 1 to unitCount
                        // inclusive.
                        for (int unit = 1; unit <= GameCanvas.unitCount; unit++) {
                            LevelBuilder.setCell(unit, LevelBuilder.getCell(26, -1), false);
                        }

                        // isReady takes a 0-based unit number while units[] is 1-based, hence unit
                        // + 1 when reading the sprite.
                        for (int unit = 0; unit < GameCanvas.unitCount; unit++) {
                            if (!GameCanvas.isReady(GameCanvas.unitMask, unit)) {
                                AnimatedSprite sprite = GameCanvas.sprites[GameCanvas.units[unit + 1].spriteIds[0]];
                                sprite.setFrame(0);
                            }
                        }

                    }
                }
                // Briefing phases of screen 33. All of them except the option screen in 39 fall
                // through to updateAttack after the switch.
                switch (GameCanvas.loopCount) {
                    case 39:
                        // optionValues[0] steps 0 (set up the two-item menu), 1 (menu shown), 2
                        // (answered). The later branches then run the two-frame start of the
                        // briefing.
                        if (GameCanvas.optionValues[0] == 0) {
                            GameCanvas.optionValues[0] = 1;
                            GameCanvas.selectItem(0, 15);
                            GameCanvas.menuCursor = 0;
                        } else if (GameCanvas.optionValues[0] == 1) {
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.drawPanelWithTitle(false, -1, 46, false);
                            GameCanvas.fillRectColor(0, 283, 240, 22, 16777215);
                            GameCanvas.fillRectColor(0, 285, 240, 18, 6328552);
                            GameCanvas.fillRectColor(0, 305, 240, 3, 0);
                            GameCanvas.drawHud2();
                            GameCanvas.drawOptionList(228, true, 156, 2, GameCanvas.menuCursor, -1, 48, 126, 144, true, 0);
                            // The cursor wraps over two entries both ways: up from 0 gives 1, and
                            // down from 1 gives (1 + 1) % 2 = 0.
                            if (GameCanvas.keyStates[1] < 0) {
                                GameCanvas.menuCursor--;
                                if (GameCanvas.menuCursor < 0) {
                                    GameCanvas.menuCursor = 1;
                                }
                            } else if (GameCanvas.keyStates[2] < 0) {
                                GameCanvas.menuCursor++;
                                GameCanvas.menuCursor %= 2;
                            } else if (GameCanvas.keyStates[5] < 0) {
                                GameCanvas.optionValues[0] = 2;
                                if (GameCanvas.menuCursor == 0) {
                                    GameCanvas.optionValues[1] = 1;
                                } else {
                                    GameCanvas.optionValues[1] = 0;
                                }
                                GameCanvas.saveProgress(true);
                                GameCanvas.resetCursor(true);
                            }
                            // the option screen leaves without the attack update
                            return;
                        } else if (!GameCanvas.bonusFlag) {
                            // The first of two frames only marks the phase. The second clears
                            // quitRequested and moves to phase 40 with skipIntro set.
                            GameCanvas.actionDone = false;
                            GameCanvas.bonusFlag = true;
                        } else {
                            GameCanvas.quitRequested = false;
                            GameCanvas.bonusFlag = false;
                            GameCanvas.actionDone = false;
                            GameCanvas.skipIntro = true;
                            GameCanvas.loopCount = 40;
                        }
                        break;
                    case 40:
                        // Setup frame: starts sound 7, picks background 34 and returns without
                        // drawing. The briefing appears from the next frame.
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.playIfVisible(7, 0, 1000);
                            GameCanvas.bonusFlag = true;
                            GameCanvas.backgroundId = 34;
                            GameCanvas.selectItem(0, 15);
                            break;
                        }
                        // quitRequested is latched by a confirm press below, so the move to phase
                        // 41 happens on the frame after the press.
                        if (GameCanvas.quitRequested) {
                            GameCanvas.dialogActive = true;
                            GameCanvas.loopCount = 41;
                            GameCanvas.bonusFlag = false;
                            // When the first event entry has type 8 (the centered-text event in
                            // state 35), its fields 1 and 2 give the tile the camera centres on.
                            if (GameCanvas.eventTable[0][0][0] == 8) {
                                GameCanvas.centerOnTile(GameCanvas.eventTable[0][0][1], GameCanvas.eventTable[0][0][2], 0);
                                LevelBuilder.cameraMoved = true;
                                LevelBuilder.setGraphics(GameCanvas.graphics);
                            }
                            GameCanvas.clearTarget(-1);
                        }
                        GameCanvas.drawPanelWithTitle(false, -1, 46, false);
                        GameCanvas.fillRectColor(0, 283, 240, 22, 16777215);
                        GameCanvas.fillRectColor(0, 285, 240, 18, 6328552);
                        GameCanvas.fillRectColor(0, 305, 240, 3, 0);
                        GameCanvas.drawRoundedPanel(120, 70, 2);
                        GameCanvas.fillRectColor(0, 22, 240, 18, 12594220);
                        GameCanvas.fillRectColor(0, 22, 240, 1, 12632256);
                        GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics, GloftDEHO.getStringOfKind(0, 2), 120, 27, 17, 1, false);
                        GameCanvas.labelSprites[0].drawText(GameCanvas.graphics,
                                GameCanvas.wrapText(0, GloftDEHO.getStringOfKind(GameCanvas.listStart, 2), 224, false), 120, 120, 3, 0);
                        GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics,
                                GloftDEHO.getString(271) + (LevelBuilder.levelIndex + 1),
                                13, 10, 6, 0, true);
                        GameCanvas.drawHud2();
                        // While the exit is latched, the record is re-seeked to (0, 1) and
                        // advanced each frame so canAdvance reflects that record.
                        if (GameCanvas.quitRequested) {
                            GameCanvas.seekRecord(0, 1);
                            GameCanvas.canAdvance = GameCanvas.advanceRecord();
                        }
                        // Confirm either latches the exit, when the current record can advance, or
                        // advances it one more step. The text pages forward one press at a time.
                        if (GameCanvas.keyStates[5] < 0 && !GameCanvas.quitRequested) {
                            if (GameCanvas.canAdvance) {
                                GameCanvas.quitRequested = true;
                                GameCanvas.resetCursor(true);
                                GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                break;
                            }
                            GameCanvas.canAdvance = GameCanvas.advanceRecord();
                        }
                        break;
                    case 41:
                        // The phase waits here, drawing only the backdrop, until the scene reports
                        // loaded.
                        if (!GameCanvas.sceneLoaded) {
                            GameCanvas.setTarget(-1);
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.drawFooter(GameCanvas.backgroundId, 0, 0, false);
                            break;
                        }
                        // A pending action first plays as a cutscene in state 35. returnMode and
                        // returnState bring control back to this screen at phase 43 when it ends.
                        if (GameCanvas.pendingAction != -1) {
                            GameCanvas.inputBlocked = true;
                            GameCanvas.returnMode = 33;
                            GameCanvas.returnState = 43;
                            setGameState(35);
                            GameCanvas.loopCount = 91;
                        } else {
                            GameCanvas.actionDone = false;
                            GameCanvas.startSelection(0);
                            GameCanvas.loopCount = 42;
                        }
                        GameCanvas.bonusFlag = false;
                        GameCanvas.clearState();
                        break;
                    case 42:
                        LevelBuilder.setGraphics(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawTextAt(GameCanvas.listStart, 2);
                        GameCanvas.drawFooter(GameCanvas.backgroundId, 0, 0, false);
                        GameCanvas.drawHud2();
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.loopCount = 43;
                        }
                        break;
                    case 43:
                        // The record is finished: seek (0, 2) for the next one. If that seek
                        // fails, fall back to (0, 3) and jump straight to phase 46.
                        if (GameCanvas.canAdvance) {
                            GameCanvas.startSelection(0);
                            GameCanvas.loopCount = 44;
                            if (!GameCanvas.seekRecord(0, 2)) {
                                GameCanvas.seekRecord(0, 3);
                                GameCanvas.loopCount = 46;
                            }
                            GameCanvas.actionDone = false;
                            GameCanvas.bonusFlag = false;
                            GameCanvas.advanceRecord();
                            GameCanvas.canAdvance = false;
                        } else {
                            // The record is not finished: step it, then either play the cutscene
                            // it asks for or show the next text page in phase 42.
                            GameCanvas.canAdvance = GameCanvas.advanceRecord();
                            if (GameCanvas.pendingAction != -1) {
                                GameCanvas.returnMode = 33;
                                GameCanvas.returnState = 43;
                                setGameState(35);
                                GameCanvas.loopCount = 91;
                            } else {
                                GameCanvas.startSelection(0);
                                GameCanvas.loopCount = 42;
                            }
                            GameCanvas.bonusFlag = false;
                            GameCanvas.actionDone = false;
                        }
                        break;
                    case 44:
                        // Advances on confirm, or by itself 3500 ms after the last page became
                        // available. Level 23 ends in the state 34 wrap-up (phase 84) instead of
                        // the fade in phase 99.
                        if (GameCanvas.keyStates[5] < 0 || GameCanvas.canAdvance && GameCanvas.elapsedSince(GameCanvas.lastEventTime) > 3500) {
                            if (GameCanvas.canAdvance) {
                                if (LevelBuilder.levelIndex != 23) {
                                    GameCanvas.loopCount = 99;
                                } else {
                                    setGameState(34);
                                    GameCanvas.loopCount = 84;
                                }
                                GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                GameCanvas.bonusFlag = false;
                            } else {
                                GameCanvas.levelStarted = false;
                                GameCanvas.actionDone = false;
                                GameCanvas.canAdvance = GameCanvas.advanceRecord();
                                if (GameCanvas.pendingAction != -1) {
                                    GameCanvas.inputBlocked = true;
                                    // levelStarted suppresses the portrait and text below while
                                    // the cutscene takes over. It returns to phase 45.
                                    GameCanvas.levelStarted = true;
                                    GameCanvas.returnMode = 33;
                                    GameCanvas.returnState = 45;
                                    GameCanvas.drawFooter(GameCanvas.backgroundId, 0, 0, false);
                                    setGameState(35);
                                    GameCanvas.loopCount = 91;
                                } else if (GameCanvas.canAdvance) {
                                    GameCanvas.promptShown = false;
                                    GameCanvas.resetCursor(true);
                                }
                            }
                        }
                        LevelBuilder.setGraphics(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooter(GameCanvas.backgroundId, 0, 0, false);
                        GameCanvas.drawHud2();
                        // A levelCountEx of 99 shows text without a face sprite. Any other value
                        // is drawn as a portrait with auto-placed text.
                        if (!GameCanvas.levelStarted) {
                            if (GameCanvas.levelCountEx == 99) {
                                GameCanvas.drawTextAt(GameCanvas.listStart, 2);
                            } else {
                                GameCanvas.drawSprite(GameCanvas.graphics, GameCanvas.levelCountEx, 0, 0, 320, GameCanvas.faceSprites, true);
                                GameCanvas.drawTextAuto(GameCanvas.listStart, 2, 0, false);
                            }
                        }
                        // promptShown keeps the cue sound and timestamp to once per record. It is
                        // cleared at 424 whenever the record advances again.
                        if (GameCanvas.canAdvance && !GameCanvas.promptShown) {
                            GameCanvas.promptShown = true;
                            if (GameCanvas.logEnabled) {
                                GloftDEHO.stopSound(0);
                                GloftDEHO.playSound(5, 0, 1);
                            }
                            GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                        }
                        break;
                    case 45:
                        // Same outcome as phase 44's finish, reached after a cutscene. Level 23
                        // goes to the wrap-up and other levels go on to phase 46.
                        if (GameCanvas.canAdvance) {
                            if (LevelBuilder.levelIndex != 23) {
                                GameCanvas.seekRecord(0, 3);
                                GameCanvas.loopCount = 46;
                                GameCanvas.advanceRecord();
                            } else {
                                setGameState(34);
                                GameCanvas.loopCount = 84;
                            }
                            GameCanvas.bonusFlag = false;
                            GameCanvas.canAdvance = false;
                        } else {
                            GameCanvas.canAdvance = GameCanvas.advanceRecord();
                            if (GameCanvas.pendingAction != -1) {
                                GameCanvas.returnMode = 33;
                                GameCanvas.returnState = 45;
                                setGameState(35);
                                GameCanvas.loopCount = 91;
                            } else {
                                GameCanvas.startSelection(0);
                                GameCanvas.loopCount = 44;
                                if (GameCanvas.canAdvance) {
                                    if (GameCanvas.logEnabled) {
                                        GloftDEHO.stopSound(0);
                                        GloftDEHO.playSound(5, 0, 1);
                                    }
                                    GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.resetCursor(true);
                                }
                            }
                            GameCanvas.actionDone = false;
                            GameCanvas.bonusFlag = false;
                            GameCanvas.levelStarted = false;
                        }
                        break;
                    case 46:
                        // One-shot setup for the final briefing page. If a cutscene had blocked
                        // input, unit cells are restored here just as in the pause path.
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.dialogActive = false;
                            GameCanvas.bonusFlag = true;
                            GameCanvas.actionDone = false;
                            GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                            GameCanvas.startSelection(0);
                            GameCanvas.queueSound(5, 20);
                            LevelBuilder.setGraphics(GameCanvas.graphics);
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.drawFooter(GameCanvas.backgroundId, 0, 0, false);
                            if (GameCanvas.logEnabled) {
                                GloftDEHO.stopSound(0);
                                GloftDEHO.playSound(5, 0, 1);
                            }
                            if (GameCanvas.inputBlocked) {
                                GameCanvas.inputBlocked = false;
                                for (int unit = 1; unit <= GameCanvas.unitCount; unit++) {
                                    LevelBuilder.setCell(unit, LevelBuilder.getCell(26, -1), false);
                                }

                            }
                            break;
                        }
                        LevelBuilder.setGraphics(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawTextAt(GameCanvas.listStart, 2);
                        GameCanvas.drawFooter(GameCanvas.backgroundId, 0, 0, false);
                        GameCanvas.drawHud2();
                        if (GameCanvas.keyStates[5] < 0) {
                            // levelTimer holds a screen-8 phase (it is copied into loopCount at
                            // 637), and 64 and 9 are the phases set at 205 and 207. Those two skip
                            // the fade and go straight to phase 100.
                            if (GameCanvas.levelTimer == 64 || GameCanvas.levelTimer == 9) {
                                GameCanvas.skipIntro = false;
                                GameCanvas.loopCount = 100;
                            } else {
                                GameCanvas.loopCount = 99;
                                GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                break;
                            }
                        }
                        break;
                    case 47:
                        LevelBuilder.setGraphics(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        if (!GameCanvas.bonusFlag) {
                            // The transition runs until 800 ms after transitionStart2. loadStep is
                            // 1 from phase 100 and makes openMenu run once more after its sprite
                            // finishes.
                            GameCanvas.updateTransition(true, 14);
                            GameCanvas.drawHud(0);
                            if (GameCanvas.loadStep == 1 && GameCanvas.spriteDone(GameCanvas.levelCountEx)) {
                                GameCanvas.openMenu(GameCanvas.levelCountEx);
                                GameCanvas.loadStep = 0;
                            }
                            if (GameCanvas.elapsedSince(GameCanvas.transitionStart2) > 800) {
                                GameCanvas.startSelection(0);
                                GameCanvas.bonusFlag = true;
                                GameCanvas.actionDone = false;
                                GameCanvas.finishTransition();
                                // The cue sound is skipped for the two phases that skip the fade.
                                if (GameCanvas.levelTimer != 64 && GameCanvas.levelTimer != 9) {
                                    GameCanvas.playIfVisible(2, 0, 1);
                                }
                            }
                        } else {
                            GameCanvas.drawFrame(true);
                            GameCanvas.drawTopBar(true, GameCanvas.titleFlag);
                            GameCanvas.drawHud(0);
                            GameCanvas.drawTextAuto(GameCanvas.listStart, 2, 0, true);
                            GameCanvas.drawHud2();
                            GameCanvas.scrollOffset = 0;
                        }
                        // Confirm either leaves for phase 48, when the record can advance, or
                        // advances the record. bonusFlag is cleared, so the next frame runs the
                        // setup branch again.
                        if (GameCanvas.bonusFlag && GameCanvas.keyStates[5] < 0) {
                            if (GameCanvas.canAdvance) {
                                GameCanvas.loopCount = 48;
                            } else {
                                GameCanvas.canAdvance = GameCanvas.advanceRecord();
                            }
                            GameCanvas.bonusFlag = false;
                        }
                        break;
                    case 48:
                        LevelBuilder.setGraphics(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        if (!GameCanvas.bonusFlag) {
                            if (!GameCanvas.inGameView) {
                                GameCanvas.drawFooter(34, 0, 0, false);
                            } else {
                                GameCanvas.drawFrame(true);
                                GameCanvas.drawTopBar(true, GameCanvas.titleFlag);
                            }
                            GameCanvas.bonusFlag = true;
                            GameCanvas.menuReturn = true;
                            GameCanvas.resetCursor(true);
                        }
                        // This is re-issued every frame after setup. The current levelTimer is
                        // kept in savedLevelTimer before it is zeroed.
                        setGameState(39);
                        GameCanvas.savedLevelTimer = GameCanvas.levelTimer;
                        GameCanvas.levelTimer = 0;
                        GameCanvas.drawTopBarState(false, 8);
                        break;
                    case 88:
                        LevelBuilder.setGraphics(GameCanvas.graphics);
                        GameCanvas.resetCursor(GameCanvas.forceRedraw);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooter(34, 0, 0, false);
                        // One-shot setup: the unit walks to a spawn cell. Demo mode always uses
                        // cell (0, 1).
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.scrollToRect(GameCanvas.unitIndex, 2, 2);
                            GameCanvas.selectingUnit = true;
                            GameCanvas.resetCursor(true);
                            GameCanvas.startSelection(0);
                            // Tile offsets carry 8 fractional bits, so >> 8 gives pixels. The
                            // popup sits 20 pixels below the tile's scaleY value.
                            GameCanvas.popupX = (LevelBuilder.tiles[LevelBuilder.tileIndex].offsetY >> 8) + 0;
                            GameCanvas.popupY = (LevelBuilder.tiles[LevelBuilder.tileIndex].scaleY >> 8) + 20;
                            byte spawnX = 0;
                            byte spawnY = 1;
                            if (!LevelBuilder.demoMode) {
                                spawnX = LevelBuilder.spawnTable[LevelBuilder.spawnIndex][0];
                                spawnY = LevelBuilder.spawnTable[LevelBuilder.spawnIndex][1];
                            }
                            // The spawn index advances even in demo mode, so the rotation stays in
                            // step. It wraps modulo the table length, e.g. 3 -> 0 for a 4-entry
                            // table.
                            LevelBuilder.spawnIndex = (LevelBuilder.spawnIndex + 1) % LevelBuilder.spawnTable.length;
                            // Unit cell coordinates carry 6 fractional bits, so >> 6 gives the
                            // tile index. For example, 320 >> 6 = 5.
                            LevelBuilder.startMove(GameCanvas.units[GameCanvas.unitIndex].cell[0] >> 6,
                                    GameCanvas.units[GameCanvas.unitIndex].cell[1] >> 6, false, spawnX, spawnY);
                            GameCanvas.bonusFlag = true;
                            GameCanvas.actionDone = false;
                        } else {
                            GameCanvas.drawHud(0);
                            GameCanvas.drawTextAuto(GameCanvas.dialogPage, 0, 0, false);
                        }
                        // Confirm is ignored while an animation runs. In demo mode it hands the
                        // turn to the enemy instead of showing phase 90.
                        if (GameCanvas.bonusFlag && GameCanvas.keyStates[5] < 0 && !GameCanvas.animating) {
                            if (LevelBuilder.demoMode) {
                                GameCanvas.pauseRequested = false;
                                setGameState(34);
                                GameCanvas.loopCount = 153;
                                GameCanvas.selectingUnit = false;
                                GameCanvas.unitIndex = GameCanvas.enemyIndex;
                            } else {
                                GameCanvas.loopCount = 90;
                            }
                            GameCanvas.bonusFlag = false;
                        }
                        GameCanvas.drawHud2();
                        break;
                    case 89:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.queueSound(5, 0);
                            // Each entry shows the next dialog page, and the sound is queued once.
                            GameCanvas.dialogPage++;
                            GameCanvas.bonusFlag = true;
                            GameCanvas.actionDone = false;
                        }
                        LevelBuilder.setGraphics(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooter(34, 0, 0, false);
                        GameCanvas.drawHud(0);
                        GameCanvas.drawTextAuto(GameCanvas.dialogPage, 0, 0, false);
                        GameCanvas.drawHud2();
                        if (GameCanvas.bonusFlag && GameCanvas.keyStates[5] < 0) {
                            GameCanvas.centerOnSprite(GameCanvas.unitIndex);
                            // Returns to the screen-8 phase stored in levelTimer.
                            GameCanvas.loopCount = GameCanvas.levelTimer;
                            setGameState(8);
                            GameCanvas.turnStarted = false;
                            GameCanvas.locked = false;
                            GameCanvas.selectingUnit = false;
                            GameCanvas.titleFlag = true;
                            GameCanvas.redrawNeeded = true;
                        }
                        break;
                    case 90:
                        LevelBuilder.setGraphics(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooter(34, 0, 0, false);
                        GameCanvas.drawHud(0);
                        if (!GameCanvas.bonusFlag) {
                            // The first frame only starts the 2000 ms timer below.
                            GameCanvas.timerStart = (int) GameCanvas.clockMillis;
                            GameCanvas.bonusFlag = true;
                            break;
                        }
                        GameCanvas.drawBox(0, 36, 240, 28, 12594220);
                        GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics,
                                GloftDEHO.getString(26 + GameCanvas.units[GameCanvas.unitIndex].nameIndex), 120, 52, 33, 1, true);
                        // The stage is lowered for drawOptionRow and restored right after. These
                        // two lines must stay paired or the unit's stage drifts every frame.
                        GameCanvas.units[GameCanvas.unitIndex].stage--;
                        GameCanvas.drawOptionRow(160);
                        GameCanvas.units[GameCanvas.unitIndex].stage++;
                        // Confirm is read only after 2000 ms. Reaching activeDamage hands the turn
                        // to the enemy, and any other stage goes on to phase 89.
                        if (GameCanvas.elapsedSince(GameCanvas.timerStart) > 2000) {
                            GameCanvas.drawHud2();
                            if (GameCanvas.keyStates[5] < 0) {
                                if (GameCanvas.units[GameCanvas.unitIndex].stage == GameCanvas.activeDamage) {
                                    GameCanvas.pauseRequested = false;
                                    setGameState(34);
                                    GameCanvas.loopCount = 153;
                                    GameCanvas.selectingUnit = false;
                                } else {
                                    GameCanvas.loopCount = 89;
                                }
                                GameCanvas.bonusFlag = false;
                            }
                        }
                        break;
                    case 99: {
                        // Wipe: black fills the screen from the left over 500 ms. At 250 ms the
                        // width is 240 * 250 / 500 = 120.
                        int width = 240 * GameCanvas.elapsedSince(GameCanvas.lastEventTime) / 500;
                        if (GameCanvas.elapsedSince(GameCanvas.lastEventTime) > 500) {
                            // The first frame past 500 ms clamps the width to the full 240 and
                            // marks the phase. The next frame leaves for state 47, phase 94.
                            if (!GameCanvas.bonusFlag) {
                                width = 240;
                                GameCanvas.bonusFlag = true;
                            } else {
                                GameCanvas.queueSound(5, 0);
                                GameCanvas.dialogActive = false;
                                if (GameCanvas.inputBlocked) {
                                    GameCanvas.inputBlocked = false;
                                    for (int unit = 1; unit <= GameCanvas.unitCount; unit++) {
                                        LevelBuilder.setCell(unit, LevelBuilder.getCell(26, -1), false);
                                    }

                                }
                                setGameState(47);
                                GameCanvas.loopCount = 94;
                                GameCanvas.bonusFlag = false;
                            }
                        }
                        LevelBuilder.setGraphics(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooter(GameCanvas.backgroundId, 0, 0, false);
                        // The clip limits the black fill to the wiped width. It is reset below so
                        // later drawing is not cut.
                        GameCanvas.graphics.setClip(0, 0, width, 320);
                        GameCanvas.fillRectColor(0, 0, width, 320, 0);
                        if (LevelBuilder.demoMode) {
                            GameCanvas.drawBox(0, 6, 240, 22, 2932886);
                        }
                        GameCanvas.drawHud(0);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        break;
                    }
                    case 100:
                        // Sets up phase 47. Except for the two phases that skip the fade,
                        // levelTimer becomes 57 and the record is seeked by the unit's stage.
                        GameCanvas.loopCount = 47;
                        GameCanvas.bonusFlag = false;
                        GameCanvas.transitionStart2 = (int) GameCanvas.clockMillis;
                        if (GameCanvas.levelTimer != 64 && GameCanvas.levelTimer != 9) {
                            GameCanvas.levelTimer = 57;
                            GameCanvas.seekRecord(GameCanvas.units[GameCanvas.unitIndex].stage, 5);
                        }
                        GameCanvas.canAdvance = GameCanvas.advanceRecord();
                        GameCanvas.openMenu(GameCanvas.levelCountEx);
                        GameCanvas.loadStep = 1;
                        break;
                    case 173:
                        // An interruption (gameOverFlag or paused2) re-runs the setup, so the
                        // screen is rebuilt and the 1500 ms timer restarts.
                        if (GameCanvas.gameOverFlag || GameCanvas.paused2) {
                            GameCanvas.bonusFlag = false;
                        }
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.resetCursor(true);
                            GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                            GameCanvas.bonusFlag = true;
                            GameCanvas.restoreGameplay();
                        }
                        LevelBuilder.setGraphics(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooterBar(34, 0, 0, false, false);
                        GameCanvas.drawBox(0, 65, 240, 22, 12594220);
                        GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics, GloftDEHO.getString(317), 120, 72, 17, 1, true);
                        // After 1500 ms play resumes at pausedPhase, and every pause and turn flag
                        // is cleared.
                        if (GameCanvas.elapsedSince(GameCanvas.lastEventTime) > 1500) {
                            GameCanvas.loopCount = GameCanvas.pausedPhase;
                            GameCanvas.bonusFlag = false;
                            GameCanvas.waitingInput = false;
                            GameCanvas.turnStarted = false;
                            GameCanvas.pauseRequested = false;
                        }
                        break;
                }
                GameCanvas.updateAttack();
                return;

            case 34:
                // Key 6 latches a pause except in the score phases 85, 86 and 146, the enemy
                // phases 153 and 154, and on level 23.
                if (GameCanvas.keyStates[6] < 0 && GameCanvas.loopCount != 85 && GameCanvas.loopCount != 86 && GameCanvas.loopCount != 146
                        && GameCanvas.loopCount != 154 && GameCanvas.loopCount != 153 && LevelBuilder.levelIndex != 23) {
                    GameCanvas.pauseRequested = true;
                }
                // A pause jumps to the results tally. Phases 85, 86 and 146 are excluded, so phase
                // 85 can reuse pauseRequested as its own skip flag.
                if (GameCanvas.pauseRequested && GameCanvas.loopCount != 85 && GameCanvas.loopCount != 86 && GameCanvas.loopCount != 146) {
                    GameCanvas.pauseRequested = false;
                    GameCanvas.bonusFlag = false;
                    GameCanvas.loopCount = 85;
                    GameCanvas.inputDelay = 0;
                    if (GameCanvas.logEnabled) {
                        GloftDEHO.stopSound(0);
                    }
                }
                switch (GameCanvas.loopCount) {
                    case 80:
                        GameCanvas.units[GameCanvas.otherUnitIndex].statusEffect = 0;
                        GameCanvas.units[GameCanvas.activeUnitIndex].statusEffect = 0;
                        GameCanvas.bonusFlag = false;
                        GameCanvas.actionDone = false;
                        GameCanvas.skipIntro = false;
                        GameCanvas.roundActive = false;
                        GameCanvas.cutsceneIndex = GameCanvas.endCell;
                        // Play time in whole seconds: (clock - turnTimeBase - totalPlayed) / 1000,
                        // so 95 000 ms gives 95. Phase 85 shows it as 1:35.
                        GameCanvas.goldReserve = ((int) GameCanvas.clockMillis - GameCanvas.turnTimeBase - GameCanvas.totalPlayed) / 1000;
                        // A level not marked done skips the closing dialog and goes straight to
                        // the tally.
                        if (LevelBuilder.levelDone[LevelBuilder.levelIndex] == 0) {
                            GameCanvas.loopCount = 85;
                            GameCanvas.inputDelay = 0;
                            GameCanvas.statsComputed = false;
                            break;
                        }
                        // Closing dialog: record (0, 6). A pending action plays first as a
                        // cutscene and returns to phase 82.
                        GameCanvas.seekRecord(0, 6);
                        GameCanvas.canAdvance = GameCanvas.advanceRecord();
                        GameCanvas.loopCount = 81;
                        GameCanvas.dialogActive = true;
                        GameCanvas.backgroundId = 34;
                        if (!GloftDEHO.isPlaying()) {
                            GameCanvas.playIfVisible(7, 0, 1000);
                        }
                        if (GameCanvas.pendingAction != -1) {
                            GameCanvas.inputBlocked = true;
                            GameCanvas.resetCursor(true);
                            GameCanvas.returnMode = 34;
                            GameCanvas.returnState = 82;
                            setGameState(35);
                            GameCanvas.loopCount = 91;
                        }
                        break;
                    case 81:
                        GameCanvas.roundActive = false;
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.bonusFlag = true;
                            GameCanvas.actionDone = false;
                            GameCanvas.levelStarted = false;
                            GameCanvas.dialogSkipped = false;
                            GameCanvas.resetCursor(true);
                            GameCanvas.startSelection(0);
                        }
                        if (GameCanvas.keyStates[5] < 0) {
                            if (GameCanvas.canAdvance) {
                                GameCanvas.loopCount = 83;
                            } else {
                                GameCanvas.levelStarted = false;
                                GameCanvas.canAdvance = GameCanvas.advanceRecord();
                                // A levelCountEx of 99 has no portrait to open.
                                if (GameCanvas.levelCountEx != 99) {
                                    GameCanvas.openMenu(GameCanvas.levelCountEx);
                                }
                                if (GameCanvas.pendingAction != -1) {
                                    GameCanvas.inputBlocked = true;
                                    GameCanvas.levelStarted = true;
                                    GameCanvas.resetCursor(true);
                                    GameCanvas.returnMode = 34;
                                    GameCanvas.returnState = 82;
                                    GameCanvas.drawFooter(GameCanvas.backgroundId, 0, 0, false);
                                    setGameState(35);
                                    GameCanvas.loopCount = 91;
                                }
                            }
                            GameCanvas.bonusFlag = false;
                            GameCanvas.actionDone = false;
                        }
                        LevelBuilder.setGraphics(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooter(34, 0, 0, false);
                        GameCanvas.drawHud2();
                        if (!GameCanvas.levelStarted) {
                            if (GameCanvas.levelCountEx == 99) {
                                GameCanvas.drawTextAt(GameCanvas.listStart, 2);
                            } else {
                                GameCanvas.drawSprite(GameCanvas.graphics, GameCanvas.levelCountEx, 0, 0, 320, GameCanvas.faceSprites, true);
                                GameCanvas.drawTextAuto(GameCanvas.listStart, 2, 0, false);
                            }
                        }
                        break;
                    case 82:
                        // Back from a cutscene: either go on to phase 83 or resume paging the
                        // dialog in phase 81.
                        if (GameCanvas.canAdvance) {
                            GameCanvas.loopCount = 83;
                            GameCanvas.bonusFlag = false;
                            GameCanvas.startSelection(0);
                        } else {
                            GameCanvas.canAdvance = GameCanvas.advanceRecord();
                            GameCanvas.loopCount = 81;
                            GameCanvas.dialogSkipped = false;
                        }
                        break;
                    case 83:
                        LevelBuilder.setGraphics(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooter(34, 0, 0, false);
                        GameCanvas.drawHud2();
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.dialogActive = true;
                            GameCanvas.seekRecord(0, 10);
                            GameCanvas.canAdvance = GameCanvas.advanceRecord();
                            GameCanvas.actionDone = false;
                            GameCanvas.bonusFlag = true;
                        } else {
                            GameCanvas.drawTextAt(GameCanvas.listStart, 2);
                            if (GameCanvas.keyStates[5] < 0) {
                                if (GameCanvas.canAdvance) {
                                    GameCanvas.loopCount = 84;
                                    GameCanvas.bonusFlag = false;
                                } else {
                                    GameCanvas.canAdvance = GameCanvas.advanceRecord();
                                    GameCanvas.actionDone = false;
                                }
                            }
                        }
                        break;
                    case 84:
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawPanelWithTitle(false, -1, 46, false);
                        GameCanvas.fillRectColor(0, 283, 240, 22, 16777215);
                        GameCanvas.fillRectColor(0, 285, 240, 18, 6328552);
                        GameCanvas.fillRectColor(0, 305, 240, 3, 0);
                        // One-shot setup for record (0, 11). On later frames confirm pages it, and
                        // when it is done: other levels go to the tally with cashStep 4, level 23
                        // records the level and goes to phase 146.
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.dialogActive = false;
                            GameCanvas.actionDone = false;
                            GameCanvas.resetCursor(true);
                            GameCanvas.selectItem(0, 15);
                            GameCanvas.seekRecord(0, 11);
                            GameCanvas.canAdvance = GameCanvas.advanceRecord();
                            GameCanvas.bonusFlag = true;
                        } else {
                            GameCanvas.drawRoundedPanel(120, 70, 2);
                            GameCanvas.labelSprites[0].drawText(GameCanvas.graphics,
                                    GameCanvas.wrapText(0, GloftDEHO.getStringOfKind(GameCanvas.listStart, 2), 224, false), 120, 120, 3, 0);
                            if (GameCanvas.keyStates[5] < 0) {
                                if (GameCanvas.canAdvance) {
                                    GameCanvas.bonusFlag = false;
                                    if (LevelBuilder.levelIndex != 23) {
                                        GameCanvas.cashStep = 4;
                                        GameCanvas.loopCount = 85;
                                        GameCanvas.statsComputed = false;
                                    } else {
                                        GameCanvas.setCellLevel(LevelBuilder.levelIndex + 1, 100, true);
                                        GameCanvas.loopCount = 146;
                                    }
                                    GameCanvas.inputDelay = 0;
                                    if (GameCanvas.logEnabled) {
                                        GloftDEHO.stopSound(0);
                                    }
                                } else {
                                    GameCanvas.actionDone = false;
                                    GameCanvas.canAdvance = GameCanvas.advanceRecord();
                                }
                            }
                        }
                        GameCanvas.drawHud2();
                        break;

                    // Results tally. cashStep 4, 5 and 6 reveal one row each, 1000 ms apart. 7
                    // sets up the counter, and 8 waits 800 ms or for confirm before moving to
                    // phase 86.
                    case 85:
                        // After an interruption the panel is redrawn from scratch. The stats stay
                        // computed because statsComputed is still true.
                        if (GameCanvas.gameOverFlag || GameCanvas.paused2) {
                            GameCanvas.bonusFlag = false;
                        }
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.drawPanelWithTitle(false, -1, 46, false);
                            GameCanvas.drawRoundedPanel(157, 174, 2);
                            GameCanvas.drawRow(true, false, 0);
                            GameCanvas.drawRow(true, false, 1);
                            if (!LevelBuilder.demoMode) {
                                GameCanvas.drawRow(true, false, 2);
                            }
                            GameCanvas.drawBox(0, 12, 240, 22, 2932886);
                            GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics, GloftDEHO.getString(297), 120, 25, 3, 1, true);
                            GameCanvas.drawHeader(16092595);
                            GameCanvas.drawScore(GameCanvas.baseScore, true, false, false, true, -1, -1);
                        }
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                            GameCanvas.cashStep = 4;
                            GameCanvas.bonusFlag = true;
                            // Stats are computed only once per level, because re-entry after an
                            // interruption must not recount them.
                            if (!GameCanvas.statsComputed) {
                                GameCanvas.computeStats();
                                // setCellLevel reads baseScore and helpPage, so both are swapped
                                // for levelStats[7] and [6] during the call and restored right
                                // after.
                                int savedScore = GameCanvas.baseScore;
                                int savedPage = GameCanvas.helpPage;
                                GameCanvas.baseScore = GameCanvas.levelStats[7];
                                GameCanvas.helpPage = GameCanvas.levelStats[6];
                                GameCanvas.setCellLevel(LevelBuilder.levelIndex + 1, GameCanvas.levelStats[5], true);
                                GameCanvas.baseScore = savedScore;
                                GameCanvas.helpPage = savedPage;
                                GameCanvas.statsComputed = true;
                                // scoreSaved is the score before the tally. It is restored on
                                // leaving and when phase 86 is interrupted early.
                                GameCanvas.scoreSaved = GameCanvas.baseScore;
                            }
                        } else {
                            if (GameCanvas.keyStates[5] < 0 || GameCanvas.elapsedSince(GameCanvas.lastEventTime) > 800) {
                                // cashStep 8 is the only way out of this phase.
                                if (GameCanvas.cashStep == 8) {
                                    GameCanvas.bonusFlag = false;
                                    GameCanvas.loopCount = 86;
                                    GameCanvas.baseScore = GameCanvas.scoreSaved;
                                    GameCanvas.inputDelay = 0;
                                    GameCanvas.cashStep = 0;
                                    break;
                                }
                                // Confirm skips the reveal. Setting pauseRequested makes every row
                                // draw at once and forces the next step.
                                if (GameCanvas.keyStates[5] < 0) {
                                    if (GameCanvas.cashStep <= 3) {
                                        GameCanvas.cashStep = 1;
                                        GameCanvas.stageTimer = (int) GameCanvas.clockMillis - 501;
                                    } else if (GameCanvas.cashStep <= 6) {
                                        GameCanvas.cashStep = 6;
                                    }
                                    GameCanvas.pauseRequested = true;
                                }
                            }
                            int percent = 0;
                            if (GameCanvas.cashStep <= 6) {
                                // Each row restarts the 1000 ms step timer and clears promptShown,
                                // so a 100% row can play its cue once.
                                if (!GameCanvas.stageStarted) {
                                    GameCanvas.stageTimer = (int) GameCanvas.clockMillis;
                                    percent = 0;
                                    GameCanvas.openMenu(12);
                                    GameCanvas.stageStarted = true;
                                    GameCanvas.promptShown = false;
                                    SpriteSet.blinkEnabled = false;
                                }
                                if (GameCanvas.cashStep == 4 || GameCanvas.pauseRequested) {
                                    int column = 0;
                                    // Shown as m:ss against the limit in seconds (timeLimits *
                                    // 30). 95 against a limit of 6 shows "1:35/3:00".
                                    GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics,
                                            "" + GameCanvas.goldReserve / 60 + ":" + (GameCanvas.goldReserve % 60 < 10 ? "0" : "")
                                            + GameCanvas.goldReserve % 60 + "/" + GameCanvas.timeLimits[LevelBuilder.levelIndex] * 30 / 60 + ":"
                                            + (GameCanvas.timeLimits[LevelBuilder.levelIndex] * 30 % 60 < 10 ? "0" : "")
                                            + GameCanvas.timeLimits[LevelBuilder.levelIndex] * 30 % 60,
                                            141, 99, 17, 0, true);
                                    // The percentage appears 400 ms after its row. percent keeps
                                    // the last value read, for the cue check below.
                                    if (GameCanvas.elapsedSince(GameCanvas.stageTimer) > 400 || GameCanvas.pauseRequested) {
                                        if ((percent = GameCanvas.levelStats[0]) == 100) {
                                            GameCanvas.drawSprite(GameCanvas.graphics, 12, 37, 210, 97, GameCanvas.faceSprites, false);
                                        }
                                        GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics, "" + percent + "%",
                                                210, 99, 24, 1, false);
                                    }
                                }
                                if (GameCanvas.cashStep == 5 || GameCanvas.pauseRequested) {
                                    GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics,
                                            "" + GameCanvas.units[GameCanvas.unitIndex].collected + "/" + GameCanvas.unitLimits[LevelBuilder.levelIndex],
                                            141, 140, 17, 0, true);
                                    if (GameCanvas.elapsedSince(GameCanvas.stageTimer) > 400 || GameCanvas.pauseRequested) {
                                        if ((percent = GameCanvas.levelStats[2]) == 100) {
                                            GameCanvas.drawSprite(GameCanvas.graphics, 12, 37, 210, 138, GameCanvas.faceSprites, false);
                                        }
                                        GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics, "" + percent + "%",
                                                210, 140, 24, 1, false);
                                    }
                                }
                                if (GameCanvas.cashStep == 6) {
                                    // Demo mode has no third row. It forces the skip so the step
                                    // ends at once.
                                    if (!LevelBuilder.demoMode) {
                                        GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics,
                                                "" + GameCanvas.cash + "/" + GameCanvas.killGoal, 141, 181, 17, 0, true);
                                        if (GameCanvas.elapsedSince(GameCanvas.stageTimer) > 400 || GameCanvas.pauseRequested) {
                                            if ((percent = GameCanvas.levelStats[4]) == 100) {
                                                GameCanvas.drawSprite(GameCanvas.graphics, 12, 37, 210, 179, GameCanvas.faceSprites, false);
                                            }
                                            GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics, "" + percent + "%",
                                                    210, 181, 24, 1, false);
                                        }
                                    } else {
                                        GameCanvas.pauseRequested = true;
                                    }
                                }
                                if (percent == 100 && !GameCanvas.promptShown && !GameCanvas.pauseRequested) {
                                    GameCanvas.playIfVisible(2, 0, 1);
                                    GameCanvas.promptShown = true;
                                }
                                // A row lasts 1000 ms unless skipped. stepTarget is refreshed from
                                // levelStats[5] each time.
                                if (GameCanvas.elapsedSince(GameCanvas.stageTimer) > 1000 || GameCanvas.pauseRequested) {
                                    GameCanvas.cashStep++;
                                    GameCanvas.stageStarted = false;
                                    GameCanvas.stepTarget = GameCanvas.levelStats[5];
                                }
                            } else {
                                // cashStep 7 sets the counter up once. Since shownCount starts
                                // below stepTarget, the test below jumps it straight to the target
                                // and sets cashStep 8.
                                if (!GameCanvas.stageStarted) {
                                    GameCanvas.setBlink(true);
                                    GameCanvas.stageTimer = (int) GameCanvas.clockMillis;
                                    GameCanvas.openMenu(12);
                                    GameCanvas.stageStarted = true;
                                    GameCanvas.shownCount = 0;
                                    GameCanvas.setCellLevel(LevelBuilder.levelIndex + 1, GameCanvas.stepTarget, false);
                                }
                                GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics, GloftDEHO.getString(247), 120, 222, 10, 0, true);
                                if (GameCanvas.cashStep != 8 && (GameCanvas.shownCount < GameCanvas.stepTarget || GameCanvas.pauseRequested)) {
                                    GameCanvas.shownCount = GameCanvas.stepTarget;
                                    GameCanvas.cashStep = 8;
                                    GameCanvas.setBlink(true);
                                    GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                }
                                GameCanvas.blinkDue(500);
                                if (GameCanvas.blinkState) {
                                    // Digits are sprite frames 52 plus the digit. For 135 the
                                    // frames are 53, 55 and 57, and the hundreds digit is drawn
                                    // only at 100 or more.
                                    if (GameCanvas.shownCount / 100 > 0) {
                                        GameCanvas.drawSprite(GameCanvas.graphics, 5, 52 + GameCanvas.shownCount / 100, 129, 216, GameCanvas.faceSprites, true);
                                    }
                                    GameCanvas.drawSprite(GameCanvas.graphics, 5, 52 + GameCanvas.shownCount % 100 / 10, 136, 216, GameCanvas.faceSprites, true);
                                    GameCanvas.drawSprite(GameCanvas.graphics, 5, 52 + GameCanvas.shownCount % 100 % 10, 144, 216, GameCanvas.faceSprites, true);
                                    GameCanvas.drawSprite(GameCanvas.graphics, 5, 65, 153, 216, GameCanvas.faceSprites, true);
                                }
                            }
                        }
                        GameCanvas.drawHudAll();
                        break;

                    // Score bonus count-up. Steps: 0 waits 500 ms, 1 adds stepTarget * 10, 2 adds
                    // levelStats[1] * 20, 3 adds levelStats[3] * 20, and 4 waits for confirm to
                    // set the rank.
                    case 86: {
                        boolean counting = false;
                        int labelId = -1;
                        int bonusPoints = -1;
                        if (!GameCanvas.gameOverFlag && !GameCanvas.paused2) {
                            if (!GameCanvas.bonusFlag) {
                                GameCanvas.graphics.setClip(0, 0, 240, 320);
                                if (GameCanvas.cashStep >= 5) {
                                    GameCanvas.drawPanelWithTitle(false, -1, 46, false);
                                }
                                GameCanvas.drawHeader(16092595);
                                GameCanvas.drawScore(GameCanvas.baseScore, true, false, false, true, -1, -1);
                                GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                GameCanvas.bonusFlag = true;
                                if (GameCanvas.cashStep < 5) {
                                    GameCanvas.cashStep = 0;
                                    GameCanvas.playIfVisible(5, 0, 1);
                                }
                                // scoreTotal starts from the score on entry. The sum is added to
                                // it exactly once, either by the skip below or at the end of step
                                // 3, because both set cashStep to 4.
                                GameCanvas.scoreTotal = GameCanvas.baseScore;
                            }
                            // Skip: the whole bonus goes into scoreTotal at once and baseScore
                            // takes it. For example 1000 + 12*10 + 3*20 + 2*20 = 1220, no matter
                            // how many steps had already added their part.
                            if (GameCanvas.keyStates[5] < 0 && GameCanvas.cashStep < 4) {
                                GameCanvas.scoreTotal += GameCanvas.stepTarget * 10;
                                GameCanvas.scoreTotal += GameCanvas.levelStats[1] * 10 * 2;
                                GameCanvas.scoreTotal += GameCanvas.levelStats[3] * 20;
                                GameCanvas.baseScore = GameCanvas.scoreTotal;
                                GameCanvas.cashStep = 4;
                                GameCanvas.clearState();
                            }
                            if (GameCanvas.cashStep == 0 && GameCanvas.elapsedSince(GameCanvas.lastEventTime) > 500) {
                                GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                GameCanvas.cashStep = 1;
                                GameCanvas.exStatus = false;
                                GameCanvas.stageStarted = false;
                            }
                            if (GameCanvas.cashStep == 1) {
                                // baseScore grows step by step for display. stageStarted makes
                                // each addition happen once per step.
                                if (!GameCanvas.stageStarted) {
                                    GameCanvas.baseScore += GameCanvas.stepTarget * 10;
                                    GameCanvas.stageStarted = true;
                                }
                                counting = true;
                                if (GameCanvas.elapsedSince(GameCanvas.lastEventTime) > 1200) {
                                    GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.cashStep = 2;
                                    GameCanvas.exStatus = false;
                                    GameCanvas.stageStarted = false;
                                }
                            }
                            if (GameCanvas.cashStep == 2) {
                                // Steps with a zero stat add nothing and pass on at once instead
                                // of waiting 1200 or 800 ms.
                                if (GameCanvas.levelStats[1] > 0) {
                                    if (!GameCanvas.stageStarted) {
                                        GameCanvas.baseScore += GameCanvas.levelStats[1] * 10 * 2;
                                        GameCanvas.stageStarted = true;
                                    }
                                    labelId = 244;
                                    bonusPoints = GameCanvas.levelStats[1] * 10 * 2;
                                    counting = true;
                                }
                                if (GameCanvas.elapsedSince(GameCanvas.lastEventTime) > 1200 || GameCanvas.levelStats[1] <= 0) {
                                    GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.cashStep = 3;
                                    GameCanvas.exStatus = false;
                                    GameCanvas.stageStarted = false;
                                }
                            }
                            if (GameCanvas.cashStep == 3) {
                                if (GameCanvas.levelStats[3] > 0) {
                                    if (!GameCanvas.stageStarted) {
                                        GameCanvas.baseScore += GameCanvas.levelStats[3] * 20;
                                        GameCanvas.stageStarted = true;
                                    }
                                    labelId = 245;
                                    bonusPoints = GameCanvas.levelStats[3] * 20;
                                    counting = true;
                                }
                                if (GameCanvas.elapsedSince(GameCanvas.lastEventTime) > 800 || GameCanvas.levelStats[3] <= 0) {
                                    GameCanvas.scoreTotal += GameCanvas.stepTarget * 10;
                                    GameCanvas.scoreTotal += GameCanvas.levelStats[1] * 10 * 2;
                                    GameCanvas.scoreTotal += GameCanvas.levelStats[3] * 20;
                                    GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.cashStep = 4;
                                    GameCanvas.promptShown = false;
                                }
                            }
                            if (GameCanvas.cashStep == 4 && GameCanvas.keyStates[5] < 0) {
                                // The rank is the index of the first threshold above scoreTotal,
                                // or 4 if none is. With thresholds 500, 1000, 1500, 2000 a total
                                // of 1220 gives rank 2.
                                int rank = 4;
                                for (int k = 0; k < GameCanvas.rankThresholds.length; k++) {
                                    if (GameCanvas.scoreTotal < GameCanvas.rankThresholds[k]) {
                                        rank = k;
                                        break;
                                    }
                                }

                                // A changed rank shows the banner in steps 5 and 6. An unchanged
                                // rank goes straight to phase 146.
                                if (rank != GameCanvas.helpPage) {
                                    GameCanvas.helpPage = rank;
                                    if (GameCanvas.helpPage > 4) {
                                        GameCanvas.helpPage = 4;
                                    }
                                    GameCanvas.playIfVisible(1, 0, 1);
                                    GameCanvas.cashStep = 5;
                                    GameCanvas.actionDone = false;
                                    GameCanvas.baseScore = GameCanvas.scoreTotal;
                                    GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                } else {
                                    GameCanvas.baseScore = GameCanvas.scoreTotal;
                                    GameCanvas.bonusFlag = false;
                                    GameCanvas.loopCount = 146;
                                    GameCanvas.inputDelay = 0;
                                }
                                GameCanvas.rankChanged = true;
                            }
                            if (GameCanvas.cashStep == 5) {
                                GameCanvas.drawRoundedPanel(157, 174, 2);
                                GameCanvas.fillRectColor(0, 100, 240, 20, 16092595);
                                GameCanvas.drawLineColor(0, 100 + 21, 240, 100 + 21, 16092595);
                                GameCanvas.labelSprites[0].drawText(GameCanvas.graphics, GloftDEHO.getString(263), 120, 87, 3, 0);
                                GameCanvas.drawBannerOffset(2, 57);
                                // Step 5 holds the banner until sprite 35 finishes, then opens it
                                // again for step 6.
                                if (GameCanvas.spriteDone(35)) {
                                    GameCanvas.openMenu(35);
                                    GameCanvas.cashStep = 6;
                                    GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.actionDone = false;
                                    GameCanvas.setBlink(true);
                                    GameCanvas.stageStarted = false;
                                }
                            }
                            if (GameCanvas.cashStep == 6) {
                                if (!GameCanvas.stageStarted) {
                                    GameCanvas.stageStarted = true;
                                    GameCanvas.drawRoundedPanel(157, 174, 2);
                                    GameCanvas.fillRectColor(0, 100, 240, 20, 16092595);
                                    GameCanvas.drawLineColor(0, 100 + 21, 240, 100 + 21, 16092595);
                                }
                                GameCanvas.labelSprites[0].drawText(GameCanvas.graphics, GloftDEHO.getString(263), 120, 87, 3, 0);
                                GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics,
                                        GloftDEHO.getString(266 + GameCanvas.helpPage), 120, 112, 3, 1, true);
                                GameCanvas.drawBannerOffset(0, 57);
                                GameCanvas.drawBannerSprite(264, 0, 0, true, 57);
                                if (GameCanvas.keyStates[5] < 0) {
                                    GameCanvas.bonusFlag = false;
                                    GameCanvas.loopCount = 146;
                                    GameCanvas.inputDelay = 0;
                                    GloftDEHO.stopSound(0);
                                }
                            }
                        } else {
                            // An interruption before the banner rewinds to phase 85 with its skip
                            // flag set and baseScore back at scoreSaved. Phase 86 then recounts
                            // from the same starting score.
                            GameCanvas.bonusFlag = false;
                            if (GameCanvas.cashStep < 5) {
                                GameCanvas.cashStep = 4;
                                GameCanvas.loopCount = 85;
                                GameCanvas.pauseRequested = true;
                                GameCanvas.baseScore = GameCanvas.scoreSaved;
                            } else {
                                GameCanvas.cashStep = 5;
                                GameCanvas.openMenu(35);
                            }
                        }
                        GameCanvas.drawHeader(16092595);
                        // The count-up style is used through step 4, the total from step 4 on.
                        // labelId and bonusPoints stay -1 except during steps 2 and 3.
                        GameCanvas.drawScore(GameCanvas.baseScore, GameCanvas.cashStep <= 4, counting, GameCanvas.cashStep >= 4,
                                GameCanvas.cashStep <= 4, labelId, bonusPoints);
                        GameCanvas.drawHudAll();
                        break;
                    }

                    // Level end. inputDelay doubles as a sub-step: 0 starts the next level or
                    // shows text 96, -1 loads the unlock animation, -2 plays it, -3 leaves.
                    case 146:
                        // After an interruption the screen for step 0 is rebuilt, and the flow
                        // continues at the load step.
                        if (GameCanvas.gameOverFlag) {
                            GameCanvas.inputDelay = -1;
                            if (GameCanvas.recordArg2 != -1) {
                                GameCanvas.graphics.setClip(0, 0, 240, 320);
                                GameCanvas.graphics.setColor(0);
                                GameCanvas.graphics.fillRect(0, 0, 240, 320);
                                GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics, GloftDEHO.getString(96), 120, 160, 3, 1, true);
                            } else {
                                GameCanvas.graphics.setClip(0, 0, 240, 320);
                                GameCanvas.headerDrawn = false;
                                GameCanvas.progressValue = GameCanvas.difficulty != 2 ? 1 : 0;
                                GameCanvas.startNextLevel(false, GameCanvas.difficulty == 2);
                                GameCanvas.transitionPending = true;
                            }
                        }
                        // One-shot scan, only on difficulty 0. recordArg2 stays -1 unless an entry
                        // for this level unlocks something.
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.bonusFlag = true;
                            int found = 0;
                            int checked = 0;
                            GameCanvas.recordArg2 = -1;
                            if (GameCanvas.difficulty == 0) {
                                for (int entry = 0; entry < LevelBuilder.unitTable.length; entry++) {
                                    // Each unitTable entry packs a kind in bits 6-7 and a 1-based
                                    // level in bits 0-5. For example, 0x85 gives kind 2, level 5.
                                    int kind = LevelBuilder.unitTable[entry] >> 6 & 3;
                                    int level = LevelBuilder.unitTable[entry] & 0x3f;
                                    if (LevelBuilder.levelIndex + 1 == level) {
                                        if (kind == 1) {
                                            GameCanvas.unlockFlags[7] = true;
                                            GameCanvas.recordArg2 = 58;
                                            GameCanvas.extraB = 229;
                                        } else if (kind == 2) {
                                            GameCanvas.unlockFlags[6] = true;
                                            GameCanvas.recordArg2 = 21;
                                            GameCanvas.extraB = 230;
                                        } else if (kind == 3) {
                                            GameCanvas.unlockFlags[5] = true;
                                            GameCanvas.recordArg2 = 9;
                                            GameCanvas.extraB = 231;
                                        } else {
                                            LevelBuilder.levelIndex++;
                                            setGameState(5);
                                        }
                                    }
                                    // The first unlocking entry wins. Its position in the table
                                    // picks text 237 + entry.
                                    if (GameCanvas.recordArg2 != -1) {
                                        GameCanvas.extraA = 237 + entry;
                                        break;
                                    }
                                }

                            }
                        }
                        if (GameCanvas.inputDelay == -1) {
                            // With nothing unlocked the animation is skipped and the screen
                            // leaves.
                            if (GameCanvas.recordArg2 == -1) {
                                GameCanvas.inputDelay = -3;
                                break;
                            }
                            GloftDEHO.openResource("/34");
                            LevelBuilder.spriteList = new SpriteSet[1];
                            GameCanvas.loadLayerData(0, LevelBuilder.spriteList, 0, true, true, 1);
                            GameCanvas.animSprite = new AnimatedSprite(LevelBuilder.spriteList[0], 120, 155, null);
                            GameCanvas.animSprite.flags |= 0x20;
                            GameCanvas.animSprite.setFrame(0);
                            GameCanvas.inputDelay = -2;
                        } else if (GameCanvas.inputDelay == -2) {
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.fillRectColor(0, 0, 240, 105, 16777215);
                            GameCanvas.fillRectColor(0, 105, 240, 100, 0);
                            GameCanvas.fillRectColor(0, 205, 240, 3, 16777215);
                            GameCanvas.fillRectColor(0, 208, 240, 112, 11131903);
                            GameCanvas.drawLineColor(0, 102, 240, 102, 0);
                            GameCanvas.drawLineColor(0, 208, 240, 208, 0);
                            // The animation is clipped to a 138 x 77 window at (51, 117). The clip
                            // is reset right after.
                            GameCanvas.graphics.setClip(51, 117, 138, 77);
                            GameCanvas.animSprite.draw(GameCanvas.graphics);
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            // When the sprite finishes in state 0 it switches to frame 1. Text and
                            // the confirm prompt appear once that second animation is done too.
                            if (!GameCanvas.animSprite.isDone()) {
                                GameCanvas.animSprite.advance();
                            } else if (GameCanvas.animSprite.state == 0) {
                                GameCanvas.setBlink(true);
                                GameCanvas.animSprite.setFrame(1);
                            }
                            GameCanvas.fillRectColor(0, 14, 240, 3, 1089535);
                            GameCanvas.labelSprites[0].drawText(GameCanvas.graphics, GloftDEHO.getString(232), 120, 2, 17, 0);
                            if (GameCanvas.animSprite.isDone() && GameCanvas.animSprite.state == 1) {
                                GameCanvas.labelSprites[0].drawText(GameCanvas.graphics,
                                        GameCanvas.wrapText(0, GloftDEHO.getString(GameCanvas.extraB), 240, true), 120, 52, 17, 1);
                                GameCanvas.blinkDue(400);
                                if (GameCanvas.blinkState) {
                                    GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics, GloftDEHO.getString(9), 120, 319, 33, 1, true);
                                }
                                GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics,
                                        GameCanvas.wrapText(0, GloftDEHO.getString(GameCanvas.extraA), 192, false), 120, 266, 3, 0, false);
                                if (GameCanvas.keyStates[5] < 0) {
                                    GameCanvas.inputDelay = -3;
                                }
                            }
                        } else if (GameCanvas.inputDelay == -3) {
                            // The animation's sprites are dropped before leaving. The next state
                            // is 5, or the state held in recordArg2.
                            GameCanvas.animSprite = null;
                            LevelBuilder.spriteList = null;
                            GameCanvas.loadingScreen = 52;
                            GameCanvas.mapLoaded = false;
                            if (GameCanvas.recordArg2 == -1) {
                                setGameState(5);
                            } else {
                                setGameState(GameCanvas.recordArg2);
                            }
                        } else {
                            if (GameCanvas.inputDelay == 0) {
                                GameCanvas.levelActive = false;
                                if (GameCanvas.recordArg2 != -1) {
                                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                                    GameCanvas.graphics.setColor(0);
                                    GameCanvas.graphics.fillRect(0, 0, 240, 320);
                                    GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics, GloftDEHO.getString(96), 120, 160, 3, 1, true);
                                } else {
                                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                                    GameCanvas.headerDrawn = false;
                                    GameCanvas.progressValue = GameCanvas.difficulty != 2 ? 1 : 0;
                                    GameCanvas.startNextLevel(false, GameCanvas.difficulty == 2);
                                    GameCanvas.transitionPending = true;
                                }
                            }
                            GameCanvas.chooseDifficulty(true);
                        }
                        break;
                    case 153:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.resetCursor(true);
                            GameCanvas.startSelection(0);
                            GameCanvas.centerOnSprite(GameCanvas.activeUnitIndex);
                            GameCanvas.scrollToRect(GameCanvas.activeUnitIndex, 20, 1);
                            GameCanvas.seekRecord(0, 20);
                            GameCanvas.canAdvance = GameCanvas.advanceRecord();
                            // Demo mode advances the record one more step on entry.
                            if (LevelBuilder.demoMode) {
                                GameCanvas.canAdvance = GameCanvas.advanceRecord();
                            }
                            GameCanvas.actionDone = false;
                            GameCanvas.bonusFlag = true;
                        }
                        LevelBuilder.setGraphics(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooterBar(34, 0, 0, false, false);
                        // A levelCountEx of 35 shows the HUD instead of a portrait. A listStart of
                        // 0 falls back to text 312.
                        if (GameCanvas.levelCountEx != 35) {
                            GameCanvas.drawSprite(GameCanvas.graphics, GameCanvas.levelCountEx, 0, 0, 320, GameCanvas.faceSprites, true);
                        } else {
                            GameCanvas.drawHud(0);
                        }
                        if (GameCanvas.listStart != 0) {
                            GameCanvas.drawTextAuto(GameCanvas.listStart, 2, 0, false);
                        } else {
                            GameCanvas.drawTextAuto(312, 0, 0, false);
                        }
                        // Input waits until the text animation has finished.
                        if (!GameCanvas.animating) {
                            GameCanvas.drawHud2();
                            if (GameCanvas.keyStates[5] < 0) {
                                if (!GameCanvas.canAdvance) {
                                    GameCanvas.canAdvance = GameCanvas.advanceRecord();
                                    GameCanvas.actionDone = false;
                                } else {
                                    GameCanvas.loopCount = 154;
                                    GameCanvas.bonusFlag = false;
                                }
                            }
                        }
                        GameCanvas.resetCursor(GameCanvas.forceRedraw);
                        break;

                    case 154:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.layoutDone = false;
                            GameCanvas.bonusFlag = true;
                            GameCanvas.menuCursor = 0;
                            GameCanvas.resetCursor(true);
                            GameCanvas.setItem(0, 0, 99, 15, 3);
                        }
                        LevelBuilder.setGraphics(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooterBar(34, 0, 0, false, false);
                        GameCanvas.frameReady = true;
                        GameCanvas.drawBanner(true, true);
                        // Two entries that wrap both ways. Both choices go to phase 146 with
                        // inputDelay 0: the first sets difficulty 2 and the second sets difficulty
                        // 1.
                        if (GameCanvas.keyStates[1] < 0) {
                            GameCanvas.menuCursor--;
                            if (GameCanvas.menuCursor < 0) {
                                GameCanvas.menuCursor = 1;
                            }
                        } else if (GameCanvas.keyStates[2] < 0) {
                            GameCanvas.menuCursor++;
                            if (GameCanvas.menuCursor > 1) {
                                GameCanvas.menuCursor = 0;
                            }
                        }
                        GameCanvas.drawBox(0, 80, 240, 22, 12594220);
                        GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics, GloftDEHO.getString(306), 120, 87, 17, 1, true);
                        GameCanvas.drawOptionList(258, true, 156, 2, GameCanvas.menuCursor, -1, 82, 152, 76, true, 0);
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.dismissPopup();
                            if (GameCanvas.menuCursor == 0) {
                                GameCanvas.bonusFlag = false;
                                GameCanvas.loopCount = 146;
                                GameCanvas.inputDelay = 0;
                                GameCanvas.difficulty = 2;
                            } else {
                                GameCanvas.bonusFlag = false;
                                GameCanvas.loopCount = 146;
                                GameCanvas.inputDelay = 0;
                                GameCanvas.difficulty = 1;
                            }
                            GameCanvas.turnInProgress = false;
                            GameCanvas.startTurn();
                        }
                        break;
                }
                break;

            case 35:
                switch (GameCanvas.loopCount) {
                    // Cutscene player. Phase 91 loads the events for cutsceneIndex and moves the
                    // index on, so the next load gets the next cutscene.
                    case 91:
                        GameCanvas.drawFooter(GameCanvas.backgroundId, 0, 0, false);
                        GameCanvas.eventStart = (int) GameCanvas.clockMillis;
                        GameCanvas.actionDone = false;
                        if (GameCanvas.eventSlots != null) {
                            GameCanvas.eventSlots = null;
                        }
                        GameCanvas.eventSlots = new int[20][2];
                        GameCanvas.loadEvents(GameCanvas.cutsceneIndex);
                        GameCanvas.cutsceneIndex++;
                        // The first playing frame skips the camera redraw.
                        GameCanvas.skipRedraw = true;
                        GameCanvas.loopCount = 93;
                        break;
                    case 93:
                        // An interruption restarts the cutscene. Actor flags are cleared and the
                        // index is stepped back, so phase 91 reloads the same one.
                        if (GameCanvas.gameOverFlag || GameCanvas.paused2) {
                            GameCanvas.loopCount = 91;
                            for (int k = 0; k < GameCanvas.actorActive.length; k++) {
                                GameCanvas.actorActive[k] = false;
                            }

                            for (int k = 0; k < GameCanvas.actorMoved.length; k++) {
                                GameCanvas.actorMoved[k] = false;
                            }

                            if (GameCanvas.cutsceneIndex > 0) {
                                GameCanvas.cutsceneIndex--;
                            }
                        }
                        // Key 6 ends the cutscene at once and returns to the screen and phase
                        // saved in returnMode and returnState. Level 23 cannot be skipped.
                        if (GameCanvas.keyStates[6] < 0 && LevelBuilder.levelIndex != 23) {
                            GameCanvas.pauseRequested = true;
                            LevelBuilder.cameraMoved = true;
                            setGameState(GameCanvas.returnMode);
                            GameCanvas.loopCount = GameCanvas.returnState;
                        }
                        // play the first event whose time range holds the elapsed time
                        for (int i = 0; i < GameCanvas.eventRangeCount; i++) {
                            // An event's window is open-closed, (start, end]. An elapsed time
                            // equal to start counts as outside.
                            if (GameCanvas.elapsedSince(GameCanvas.eventStart) <= GameCanvas.eventRanges[i][0] ||
                                    GameCanvas.elapsedSince(GameCanvas.eventStart) > GameCanvas.eventRanges[i][1]) {
                                // The cutscene ends once elapsed passes the end of the last range.
                                if (GameCanvas.elapsedSince(GameCanvas.eventStart) > GameCanvas.eventRanges[GameCanvas.eventRangeCount - 1][1]) {
                                    LevelBuilder.cameraMoved = true;
                                    setGameState(GameCanvas.returnMode);
                                    GameCanvas.loopCount = GameCanvas.returnState;
                                }
                                continue;
                            }
                            // fireNow is true only on the first frame inside an event's window.
                            // One-shot actions run once, and moves interpolate on later frames.
                            if (!GameCanvas.eventFired[i]) {
                                GameCanvas.eventFired[i] = true;
                                GameCanvas.fireNow = true;
                            } else {
                                GameCanvas.fireNow = false;
                            }
                            // Fields of an event entry: [0] type, [1] target, [2..3] start tile,
                            // [4..5] end tile, [6] an extra argument for type 7.
                            for (int j = 0; j < GameCanvas.eventCounts[i]; j++) {
                                switch (GameCanvas.eventTable[i][j][0]) {
                                    case 2:
                                        if (GameCanvas.fireNow) {
                                            GameCanvas.showBit(GameCanvas.eventTable[i][j][1]);
                                        }
                                        break;

                                    case 3:
                                        if (GameCanvas.fireNow) {
                                            GameCanvas.hideBit(GameCanvas.eventTable[i][j][1]);
                                        }
                                        break;

                                    case 4:
                                        if (GameCanvas.fireNow) {
                                            GameCanvas.toggleBit(GameCanvas.eventTable[i][j][1]);
                                            GameCanvas.moveSprite(GameCanvas.eventTable[i][j][1], GameCanvas.eventTable[i][j][2],
                                                    GameCanvas.eventTable[i][j][3]);
                                            break;
                                        }
                                        // Type 4: the last 100 ms of the window snap to the end
                                        // tile. Before that the position interpolates in 1/64-tile
                                        // units.
                                        if (GameCanvas.elapsedSince(GameCanvas.eventStart) - GameCanvas.eventRanges[i][0]
                                                >= GameCanvas.eventRanges[i][1] - GameCanvas.eventRanges[i][0] - 100) {
                                            GameCanvas.moveSprite(GameCanvas.eventTable[i][j][1], GameCanvas.eventTable[i][j][4] << 6,
                                                    GameCanvas.eventTable[i][j][5] << 6);
                                        } else {
                                            // Example: start tile 2 (128), end tile 5 (320),
                                            // window 0 to 1000, elapsed 500: 128 + 192 * 500 /
                                            // 1000 = 224. The divisor is at least 1 because an
                                            // in-range time needs end > start.
                                            GameCanvas.moveSprite(GameCanvas.eventTable[i][j][1], (GameCanvas.eventTable[i][j][2] << 6) +
                                                    (((GameCanvas.eventTable[i][j][4] << 6) - (GameCanvas.eventTable[i][j][2] << 6))
                                                            * (GameCanvas.elapsedSince(GameCanvas.eventStart) - GameCanvas.eventRanges[i][0])) /
                                                            (GameCanvas.eventRanges[i][1] - GameCanvas.eventRanges[i][0]),
                                                    (GameCanvas.eventTable[i][j][3] << 6) +
                                                    (((GameCanvas.eventTable[i][j][5] << 6) - (GameCanvas.eventTable[i][j][3] << 6))
                                                            * (GameCanvas.elapsedSince(GameCanvas.eventStart) - GameCanvas.eventRanges[i][0])) /
                                                            (GameCanvas.eventRanges[i][1] - GameCanvas.eventRanges[i][0]));
                                        }
                                        break;

                                    case 5:
                                        if (GameCanvas.fireNow) {
                                            GameCanvas.setFade(GameCanvas.eventTable[i][j][1]);
                                        }
                                        break;

                                    case 6:
                                        if (GameCanvas.fireNow) {
                                            GameCanvas.clearFlag(GameCanvas.eventTable[i][j][1]);
                                        }
                                        break;

                                    case 7:
                                        if (GameCanvas.fireNow) {
                                            GameCanvas.setBounds(GameCanvas.eventTable[i][j][1], GameCanvas.eventTable[i][j][6],
                                                    GameCanvas.eventTable[i][j][2] << 6, GameCanvas.eventTable[i][j][3] << 6);
                                            break;
                                        }
                                        // Type 7 interpolates the same way as type 4 but has no
                                        // end snap, and the first frame sets the start position.
                                        GameCanvas.setBounds(GameCanvas.eventTable[i][j][1], GameCanvas.eventTable[i][j][6],
                                                (GameCanvas.eventTable[i][j][2] << 6) +
                                                (((GameCanvas.eventTable[i][j][4] << 6) - (GameCanvas.eventTable[i][j][2] << 6))
                                                        * (GameCanvas.elapsedSince(GameCanvas.eventStart) - GameCanvas.eventRanges[i][0])) /
                                                        (GameCanvas.eventRanges[i][1] - GameCanvas.eventRanges[i][0]),
                                                (GameCanvas.eventTable[i][j][3] << 6) +
                                                (((GameCanvas.eventTable[i][j][5] << 6) - (GameCanvas.eventTable[i][j][3] << 6))
                                                        * (GameCanvas.elapsedSince(GameCanvas.eventStart) - GameCanvas.eventRanges[i][0])) /
                                                        (GameCanvas.eventRanges[i][1] - GameCanvas.eventRanges[i][0]));
                                        break;

                                    case 8:
                                        if (GameCanvas.fireNow) {
                                            GameCanvas.drawCenteredText(GameCanvas.eventTable[i][j][1], GameCanvas.eventTable[i][j][2]);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // Only the first in-range event is processed each frame.
                            break;
                        }

                        if (GameCanvas.skipRedraw) {
                            GameCanvas.skipRedraw = false;
                        } else {
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            LevelBuilder.setGraphics(GameCanvas.graphics);
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                        }
                        GameCanvas.drawFooter(GameCanvas.backgroundId, 0, 0, false);
                        if (GameCanvas.listStart != 0) {
                            GameCanvas.drawTextAt(GameCanvas.listStart, 2);
                        }
                        break;
                }
                break;

            // Combat effects screen. hiddenUnits and actionAvailable are indexed from 0 while unit
            // indices start at 1, hence the -1.
            case 46: {
                GameCanvas.resetCursor(GameCanvas.forceRedraw);
                LevelBuilder.setGraphics(GameCanvas.graphics);
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                GameCanvas.drawFooter(GameCanvas.backgroundId, GameCanvas.backgroundX, GameCanvas.backgroundY, true);
                GameCanvas.drawTopBar(true, GameCanvas.titleFlag);
                GameCanvas.drawFrame(true);
                if (GameCanvas.hiddenUnits[GameCanvas.unitIndex - 1]) {
                    GameCanvas.fillRectColor(0, 20, 240, 15, 0);
                    GameCanvas.fillRectColor(0, 285, 240, 15, 0);
                    GameCanvas.drawLetterbox();
                }
                // The camera tracks the acting unit unless in replay mode or with followUnit
                // cleared (phase 23 clears it, phase 25 sets it again).
                if (!GameCanvas.replayMode && GameCanvas.followUnit) {
                    GameCanvas.focusUnit(GameCanvas.unitIndex, true);
                }
                Unit unit = GameCanvas.units[GameCanvas.unitIndex];
                Unit enemy = GameCanvas.units[GameCanvas.enemyIndex];
                switch (GameCanvas.loopCount) {
                    case 16:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.scrollToRect(GameCanvas.unitIndex, 18, 1);
                            GameCanvas.bonusFlag = true;
                            GameCanvas.phaseStart = (int) GameCanvas.clockMillis;
                            unit.resetPose();
                            break;
                        }
                        // The effect moves from 50 pixels above the unit to y 0 over 500 ms. With
                        // screenPos y 200, at 250 ms it is at 150 - 75 = 75.
                        GameCanvas.drawEffect(enemy.effectId, unit.screenPos[0],
                                unit.screenPos[1] - 50 - (unit.screenPos[1] - 50) * GameCanvas.elapsedSince(GameCanvas.phaseStart) / 500);
                        // Without a counterattack the enemy animates next. With one, only a sound
                        // is queued. Either way control goes to nextLoop.
                        if (!GameCanvas.animating && GameCanvas.elapsedSince(GameCanvas.phaseStart) > 500) {
                            if (!GameCanvas.counterAttack) {
                                GameCanvas.animateUnit(GameCanvas.enemyIndex, 20);
                            } else {
                                GameCanvas.queueSound(5, 20);
                            }
                            GameCanvas.loopCount = GameCanvas.nextLoop;
                            GameCanvas.phaseStart = (int) GameCanvas.clockMillis;
                            GameCanvas.bonusFlag = false;
                        }
                        break;
                    case 17:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.phaseStart = (int) GameCanvas.clockMillis;
                            GameCanvas.bonusFlag = true;
                            enemy.resetPose();
                            break;
                        }
                        enemy.flashing = false;
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) < 750) {
                            int height;
                            // Here the effect drops from 0 down to 50 pixels above the enemy over
                            // 750 ms. It is clamped so a late frame cannot pass that point.
                            if ((height = (enemy.screenPos[1] - 50) * GameCanvas.elapsedSince(GameCanvas.phaseStart) / 750)
                                    > enemy.screenPos[1] - 50) {
                                height = enemy.screenPos[1] - 50;
                            }
                            GameCanvas.drawEffect(enemy.effectId, enemy.screenPos[0], height);
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 750 && GameCanvas.elapsedSince(GameCanvas.phaseStart) < 950) {
                            enemy.flashing = true;
                            // The flash ramps from 0 to 128 over the 750-950 ms window, measured
                            // from 750 ms after phaseStart. At 850 ms it is 64.
                            GameCanvas.flashLevel = 128 * GameCanvas.elapsedSince(GameCanvas.phaseStart + 750) / 200;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 950 && GameCanvas.elapsedSince(GameCanvas.phaseStart) < 1750) {
                            enemy.flashing = true;
                            GameCanvas.flashLevel = 0;
                            GameCanvas.shakeScreen = true;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 1750 && !GameCanvas.animating) {
                            // flashLevel 0 (left by the 950-1750 window) marks the first frame
                            // past 1750 ms. The scroll starts once, and the next idle frame
                            // finishes.
                            if (GameCanvas.flashLevel == 0) {
                                GameCanvas.flashLevel = 1;
                                GameCanvas.scrollToRect(GameCanvas.enemyIndex, 20, 1);
                                break;
                            }
                            GameCanvas.bonusFlag = false;
                            GameCanvas.nextLoop = 5;
                            GameCanvas.loopCount = 32;
                        }
                        break;
                    case 18:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.shakeScreen = true;
                            GameCanvas.phaseStart = (int) GameCanvas.clockMillis;
                            GameCanvas.bonusFlag = true;
                            GameCanvas.scrollToRect(GameCanvas.enemyIndex, 20, 1);
                            break;
                        }
                        // Hands the hit to screen 8 phase 54. returnScreen and returnLoop bring it
                        // back here at phase 32.
                        if (!GameCanvas.animating) {
                            GameCanvas.nextLoop = 5;
                            GameCanvas.targetUnit = GameCanvas.enemyIndex;
                            GameCanvas.returnScreen = 46;
                            GameCanvas.returnLoop = 32;
                            setGameState(8);
                            GameCanvas.loopCount = 54;
                            GameCanvas.bonusFlag = false;
                            GameCanvas.inCombat = true;
                        }
                        break;
                    case 19:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.phaseStart = (int) GameCanvas.clockMillis;
                            GameCanvas.bonusFlag = true;
                            break;
                        }
                        GameCanvas.flashLevel = 0;
                        enemy.flashing = true;
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) < 750) {
                            enemy.flashing = false;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 750 && GameCanvas.elapsedSince(GameCanvas.phaseStart) < 950) {
                            GameCanvas.flashLevel = 128 * GameCanvas.elapsedSince(GameCanvas.phaseStart + 750) / 200;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 950 && GameCanvas.elapsedSince(GameCanvas.phaseStart) < 1750) {
                            break;
                        }
                        // The fixed 10 damage is compared with the enemy's defense once its
                        // portrait animation has finished.
                        GameCanvas.damage = 10;
                        GameCanvas.showUnitCard = false;
                        GameCanvas.bonusFlag = false;
                        enemy.flashing = true;
                        GameCanvas.openMenu(enemy.portraitId);
                        GameCanvas.loopCount = 20;
                        break;
                    case 20:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.drawSprite(GameCanvas.graphics, enemy.portraitId, 1, 0, 320, GameCanvas.faceSprites, true);
                            if (GameCanvas.spriteDone(enemy.portraitId)) {
                                GameCanvas.phaseStart = (int) GameCanvas.clockMillis;
                                GameCanvas.bonusFlag = true;
                                GameCanvas.actionDone = false;
                                GameCanvas.damageApplies = true;
                                // damageApplies is cleared when damage exceeds defense. That path
                                // shows text 207 and knocks the enemy out. The other shows 206 and
                                // goes to phase 23.
                                if (GameCanvas.damage > enemy.defense) {
                                    GameCanvas.damageApplies = false;
                                }
                            }
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 2000) {
                            enemy.flashing = false;
                            GameCanvas.bonusFlag = false;
                            GameCanvas.showUnitCard = true;
                            if (!GameCanvas.damageApplies) {
                                GameCanvas.damage = 0;
                                GameCanvas.nextLoop = 5;
                                GameCanvas.drawTopBarState(true, 8);
                                GameCanvas.loopCount = 32;
                                enemy.knockedOut = true;
                                enemy.knockFrame = 8;
                                break;
                            }
                            GameCanvas.loopCount = 23;
                            break;
                        }
                        GameCanvas.drawSprite(GameCanvas.graphics, enemy.portraitId, 0, 0, 320, GameCanvas.faceSprites, true);
                        GameCanvas.drawTextAuto(GameCanvas.damageApplies ? 206 : 207, 0, 0, true);
                        break;
                    case 21:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.shakeScreen = true;
                            GameCanvas.phaseStart = (int) GameCanvas.clockMillis;
                            GameCanvas.effectStarted = false;
                            GameCanvas.bonusFlag = true;
                            break;
                        }
                        // After 800 ms it waits for the effect to start and finish, then at least
                        // 3000 ms in total with no animation running.
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 800) {
                            if (GameCanvas.effectStarted && GameCanvas.effectDone) {
                                if (!GameCanvas.animating && GameCanvas.elapsedSince(GameCanvas.phaseStart) > 3000) {
                                    GameCanvas.nextLoop = 5;
                                    GameCanvas.drawTopBarState(true, 8);
                                    GameCanvas.loopCount = 32;
                                    GameCanvas.bonusFlag = false;
                                }
                                break;
                            }
                            if (GameCanvas.canReact(GameCanvas.enemyIndex)) {
                                GameCanvas.setUnitHidden(GameCanvas.enemyIndex, GameCanvas.hiddenUnits[GameCanvas.enemyIndex - 1]);
                                GameCanvas.scrollToRect(GameCanvas.enemyIndex, 20, 1);
                            }
                        }
                        break;
                    case 22:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.phaseStart = (int) GameCanvas.clockMillis;
                            GameCanvas.effectStarted = false;
                            GameCanvas.bonusFlag = true;
                            GameCanvas.effectDone = false;
                            byte[] cell;
                            // findFreeCell fills the two-byte array with a cell, which becomes the
                            // camera target.
                            GameCanvas.findFreeCell(cell = new byte[]{0, 0});
                            GameCanvas.targetCellX = cell[0];
                            GameCanvas.targetCellY = cell[1];
                            LevelBuilder.startMove(LevelBuilder.tileData[LevelBuilder.tileIndex][5], LevelBuilder.tileData[LevelBuilder.tileIndex][6], false, 0, 1);
                        }
                        // Three stages: the camera reaches the free cell, the camera scrolls to
                        // the next spawn cell, then a 100 ms hold.
                        if (!GameCanvas.effectDone) {
                            if (GameCanvas.moveCameraTo(GameCanvas.targetCellX, GameCanvas.targetCellY)) {
                                GameCanvas.effectDone = true;
                                GameCanvas.cameraArrived = false;
                                GameCanvas.effectStarted = false;
                                GameCanvas.dropX = LevelBuilder.spawnTable[LevelBuilder.spawnIndex][0];
                                GameCanvas.dropY = LevelBuilder.spawnTable[LevelBuilder.spawnIndex][1];
                                GameCanvas.centerOnTile(GameCanvas.dropX, GameCanvas.dropY, 0);
                                // The spawn rotation advances modulo the table length, the same as
                                // in phase 88.
                                LevelBuilder.spawnIndex = (LevelBuilder.spawnIndex + 1) % LevelBuilder.spawnTable.length;
                            }
                            break;
                        }
                        if (!GameCanvas.cameraArrived) {
                            if (GameCanvas.scrollCameraTo(GameCanvas.dropX, GameCanvas.dropY)) {
                                GameCanvas.cameraArrived = true;
                                LevelBuilder.startMove(0, 1, false, GameCanvas.dropX, GameCanvas.dropY);
                            }
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 100) {
                            GameCanvas.nextLoop = 5;
                            GameCanvas.drawTopBarState(true, 8);
                            GameCanvas.loopCount = 32;
                            GameCanvas.bonusFlag = false;
                        }
                        break;
                    case 23:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.shakeScreen = true;
                            GameCanvas.phaseStart = (int) GameCanvas.clockMillis;
                            GameCanvas.bonusFlag = true;
                            GameCanvas.damageShown = true;
                            GameCanvas.flashLevel = 0;
                            break;
                        }
                        // Damage is applied on every frame in the 750-2150 ms window, and damage
                        // is then capped at maxDamage.
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 750 && GameCanvas.elapsedSince(GameCanvas.phaseStart) < 2150) {
                            GameCanvas.applyDamage(GameCanvas.enemyIndex, GameCanvas.damage);
                            if (GameCanvas.maxDamage < GameCanvas.damage) {
                                GameCanvas.damage = GameCanvas.maxDamage;
                            }
                            GameCanvas.followUnit = false;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 2150 && GameCanvas.elapsedSince(GameCanvas.phaseStart) < 3650) {
                            // flashLevel is cleared on setup and set to 1 here, so the scroll in
                            // this window starts once.
                            if (GameCanvas.flashLevel == 0) {
                                GameCanvas.flashLevel = 1;
                                GameCanvas.scrollToRect(GameCanvas.enemyIndex, 20, 1);
                            }
                            break;
                        }
                        // A pending counterattack animates the acting unit. Otherwise the turn
                        // ends. Both then continue at phase 25.
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 3650 && !GameCanvas.animating) {
                            GameCanvas.bonusFlag = false;
                            if (GameCanvas.counterPending) {
                                GameCanvas.animateUnit(GameCanvas.unitIndex, 20);
                            } else {
                                GameCanvas.centerView(4, false);
                                GameCanvas.endTurn();
                            }
                            GameCanvas.loopCount = 25;
                        }
                        break;
                    case 24:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.shakeScreen = true;
                            GameCanvas.effectStart = (int) GameCanvas.clockMillis;
                            GameCanvas.effectStage = 1;
                            GameCanvas.bonusFlag = true;
                            GameCanvas.prepareUnit(GameCanvas.enemyIndex, false);
                            break;
                        }
                        GameCanvas.flashLevel = 0;
                        enemy.flashing = false;
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) < 750) {
                            enemy.flashing = false;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) >= 750 && GameCanvas.elapsedSince(GameCanvas.phaseStart) <= 950) {
                            enemy.flashing = true;
                            GameCanvas.flashLevel = 128 * GameCanvas.elapsedSince(GameCanvas.phaseStart + 750) / 200;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 950 && GameCanvas.elapsedSince(GameCanvas.phaseStart) < 1750) {
                            enemy.flashing = true;
                            break;
                        }
                        // Each remaining hit plays its effect. The hit mark at the new count is
                        // cleared, e.g. 3 hits clear marks 2, 1, 0. bonusFlag is reset so setup
                        // runs again before the next hit.
                        if (GameCanvas.hitsRemaining > 0) {
                            if (GameCanvas.playHitEffect(GameCanvas.enemyIndex)) {
                                GameCanvas.hitsRemaining--;
                                enemy.hitMarks[GameCanvas.hitsRemaining] = 0;
                                if (GameCanvas.hitsRemaining > 0) {
                                    GameCanvas.bonusFlag = false;
                                    break;
                                }
                                GameCanvas.scrollToRect(GameCanvas.enemyIndex, 20, 1);
                            }
                            break;
                        }
                        if (!GameCanvas.animating) {
                            GameCanvas.nextLoop = 5;
                            GameCanvas.drawTopBarState(true, 8);
                            GameCanvas.loopCount = 32;
                            GameCanvas.bonusFlag = false;
                        }
                        break;
                    case 25:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.selectedTarget = -1;
                            GameCanvas.hoverTarget = -1;
                            GameCanvas.followUnit = true;
                            GameCanvas.shakeScreen = true;
                            GameCanvas.phaseStart = (int) GameCanvas.clockMillis;
                            GameCanvas.bonusFlag = true;
                            GameCanvas.setUnitAnim(GameCanvas.unitIndex, 0, true);
                            break;
                        }
                        // resultPending lets the scroll start once, after animateResult first
                        // reports true.
                        if (GameCanvas.animateResult(GameCanvas.unitIndex, GameCanvas.damage) && GameCanvas.resultPending) {
                            GameCanvas.resultPending = false;
                            GameCanvas.scrollToRect(GameCanvas.unitIndex, 2, 2);
                            break;
                        }
                        if (!GameCanvas.resultPending && !GameCanvas.animating) {
                            GameCanvas.bonusFlag = false;
                            GameCanvas.drawTopBarState(true, 8);
                            GameCanvas.nextLoop = 5;
                            GameCanvas.loopCount = 32;
                        }
                        break;
                    case 26:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.phaseStart = (int) GameCanvas.clockMillis;
                            GameCanvas.bonusFlag = true;
                            if (!GameCanvas.replayMode) {
                                unit.resetPose();
                            }
                            GameCanvas.returnScreenId = -1;
                            break;
                        }
                        // In replay mode the pose is reset every frame, not only once.
                        if (GameCanvas.replayMode) {
                            unit.resetPose();
                        }
                        unit.flashing = false;
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 750 && GameCanvas.elapsedSince(GameCanvas.phaseStart) < 950) {
                            unit.flashing = true;
                            GameCanvas.flashLevel = 128 * GameCanvas.elapsedSince(GameCanvas.phaseStart + 750) / 200;
                            if (GameCanvas.replayMode && !GameCanvas.promptShown) {
                                GameCanvas.playIfVisible(4, 0, 1);
                                GameCanvas.promptShown = true;
                            }
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 950 && GameCanvas.elapsedSince(GameCanvas.phaseStart) < 1750) {
                            unit.flashing = true;
                            GameCanvas.flashLevel = 0;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 1750 && !GameCanvas.animating) {
                            // The first frame after 1750 ms sets the unit value and starts the
                            // scroll. The next idle frame leaves with nextLoop 59.
                            if (GameCanvas.flashLevel == 0) {
                                GameCanvas.flashLevel = 1;
                                GameCanvas.setUnitValue(GameCanvas.unitIndex, 4);
                                if (!GameCanvas.replayMode) {
                                    GameCanvas.scrollToRect(GameCanvas.unitIndex, 20, 1);
                                }
                                break;
                            }
                            GameCanvas.bonusFlag = false;
                            GameCanvas.nextLoop = 59;
                            GameCanvas.loopCount = 32;
                        }
                        break;
                    case 27:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.shakeScreen = true;
                            GameCanvas.actionAvailable[GameCanvas.unitIndex - 1] = false;
                            GameCanvas.bonusFlag = true;
                            GameCanvas.phaseStart = (int) GameCanvas.clockMillis;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 500) {
                            GameCanvas.loopCount = GameCanvas.nextLoop;
                            GameCanvas.bonusFlag = false;
                        }
                        break;
                    case 28:
                        if (!GameCanvas.bonusFlag) {
                            byte[] cell;
                            GameCanvas.findFreeCell(cell = new byte[]{0, 0});
                            // Before level 19 the warp target is the object of type 3, then 4,
                            // then 2 found at the free cell. objectTable packs x in bits 8-15 and
                            // y in bits 0-7, e.g. 0x0A05 gives (10, 5).
                            if (LevelBuilder.levelIndex < 19) {
                                int objectIndex;
                                if ((objectIndex = LevelBuilder.findObject(3, cell[0], cell[1])) == -1) {
                                    objectIndex = LevelBuilder.findObject(4, cell[0], cell[1]);
                                }
                                if (objectIndex == -1) {
                                    objectIndex = LevelBuilder.findObject(2, cell[0], cell[1]);
                                }
                                GameCanvas.warpX = LevelBuilder.objectTable[objectIndex] >> 8 & 0xff;
                                GameCanvas.warpY = LevelBuilder.objectTable[objectIndex] & 0xff;
                            } else {
                                // From level 19 on, warpTable is read with the previous spawn
                                // index. Adding the table length keeps the result non-negative:
                                // spawnIndex 0 in a 4-entry table gives 3.
                                GameCanvas.warpX = LevelBuilder.warpTable[LevelBuilder.levelIndex - 19]
                                        [(LevelBuilder.spawnIndex + LevelBuilder.spawnTable.length - 1) % LevelBuilder.spawnTable.length][0];
                                GameCanvas.warpY = LevelBuilder.warpTable[LevelBuilder.levelIndex - 19]
                                        [(LevelBuilder.spawnIndex + LevelBuilder.spawnTable.length - 1) % LevelBuilder.spawnTable.length][1];
                            }
                            GameCanvas.scrollToRect(GameCanvas.unitIndex, 17, 1);
                            GameCanvas.bonusFlag = true;
                            break;
                        }
                        if (!GameCanvas.animating) {
                            unit.teleporting = true;
                            // teleporting is set before placing the unit, and phase 30 clears it
                            // 800 ms later.
                            LevelBuilder.placeUnit(GameCanvas.unitIndex, GameCanvas.warpX, GameCanvas.warpY, true, false);
                            GameCanvas.loopCount = 30;
                            GameCanvas.bonusFlag = false;
                            GameCanvas.phaseStart = (int) GameCanvas.clockMillis;
                        }
                        break;
                    case 29:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.warpX = enemy.cell[0] >> 6;
                            GameCanvas.warpY = enemy.cell[1] >> 6;
                            GameCanvas.scrollToRect(GameCanvas.unitIndex, 17, 1);
                            GameCanvas.bonusFlag = true;
                            break;
                        }
                        if (!GameCanvas.animating) {
                            LevelBuilder.placeUnit(GameCanvas.unitIndex, GameCanvas.warpX, GameCanvas.warpY, true, false);
                            GameCanvas.loopCount = 30;
                            GameCanvas.bonusFlag = false;
                            GameCanvas.phaseStart = (int) GameCanvas.clockMillis;
                        }
                        break;
                    case 30:
                        if (!GameCanvas.bonusFlag) {
                            // The unit reappears after 800 ms on frame 0 and animates in.
                            if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 800) {
                                unit.teleporting = false;
                                AnimatedSprite sprite = GameCanvas.sprites[unit.spriteIds[0]];
                                sprite.setFrame(0);
                                GameCanvas.scrollToRect(GameCanvas.unitIndex, 22, 1);
                                GameCanvas.animateUnit(GameCanvas.unitIndex, 20);
                                GameCanvas.bonusFlag = true;
                            }
                            break;
                        }
                        if (!GameCanvas.animating) {
                            GameCanvas.shakeScreen = true;
                            GameCanvas.loopCount = 31;
                            GameCanvas.bonusFlag = false;
                            GameCanvas.phaseStart = (int) GameCanvas.clockMillis;
                        }
                        break;
                    case 31:
                        if (!GameCanvas.bonusFlag) {
                            if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 500) {
                                GameCanvas.scrollToRect(GameCanvas.unitIndex, 2, 2);
                                GameCanvas.bonusFlag = true;
                            }
                            break;
                        }
                        if (!GameCanvas.animating) {
                            // Phase 32 clears bonusFlag and goes to 33, giving one frame between
                            // the effect and the 600 ms hold.
                            GameCanvas.loopCount = 32;
                            GameCanvas.bonusFlag = false;
                            GameCanvas.nextLoop = 53;
                            GameCanvas.turnUsed = true;
                        }
                        break;
                    case 32:
                        GameCanvas.bonusFlag = false;
                        GameCanvas.loopCount = 33;
                        break;
                    case 33:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.bonusFlag = true;
                            GameCanvas.phaseStart = (int) GameCanvas.clockMillis;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 600) {
                            // returnScreenId -1 (set in phase 26) returns to screen 8 at nextLoop.
                            // A pending counterattack overrides that with phase 53, and a hidden
                            // unit ends the turn.
                            if (GameCanvas.returnScreenId == -1) {
                                setGameState(8);
                                GameCanvas.loopCount = GameCanvas.nextLoop;
                                GameCanvas.bonusFlag = false;
                                GameCanvas.inCombat = false;
                                if (GameCanvas.counterPending) {
                                    GameCanvas.animateUnit(GameCanvas.unitIndex, 20);
                                    GameCanvas.loopCount = 53;
                                } else if (GameCanvas.hiddenUnits[GameCanvas.unitIndex - 1]) {
                                    GameCanvas.centerView(4, false);
                                    GameCanvas.endTurn();
                                }
                                GameCanvas.counterPending = false;
                                GameCanvas.savedLoop = -1;
                            } else {
                                setGameState(GameCanvas.returnScreenId);
                                GameCanvas.loopCount = GameCanvas.returnPhase;
                                GameCanvas.bonusFlag = false;
                            }
                            // The pending event is cleared on both exits.
                            GameCanvas.pendingEvent = -1;
                        }
                        break;
                    case 170:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.scrollToRect(GameCanvas.unitIndex, 17, 1);
                            GameCanvas.bonusFlag = true;
                            break;
                        }
                        if (!GameCanvas.animating) {
                            unit.teleporting = true;
                            GameCanvas.animateUnit(GameCanvas.enemyIndex, 20);
                            GameCanvas.scrollToRect(GameCanvas.enemyIndex, 17, 1);
                            GameCanvas.loopCount = 171;
                            GameCanvas.bonusFlag = false;
                        }
                        break;
                    case 171:
                        // Swap: the enemy moves onto the unit's tile first. The unit takes the
                        // enemy's old tile 300 ms later.
                        if (!GameCanvas.bonusFlag) {
                            if (!GameCanvas.animating) {
                                enemy.teleporting = true;
                                GameCanvas.warpX = enemy.cell[0] >> 6;
                                GameCanvas.warpY = enemy.cell[1] >> 6;
                                int unitX = unit.cell[0] >> 6;
                                int unitY = unit.cell[1] >> 6;
                                LevelBuilder.placeUnit(GameCanvas.enemyIndex, unitX, unitY, true, false);
                                GameCanvas.phaseStart = (int) GameCanvas.clockMillis;
                                GameCanvas.bonusFlag = true;
                            }
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.phaseStart) > 300) {
                            LevelBuilder.placeUnit(GameCanvas.unitIndex, GameCanvas.warpX, GameCanvas.warpY, true, false);
                            unit.teleporting = false;
                            enemy.teleporting = false;
                            GameCanvas.loopCount = 30;
                            GameCanvas.bonusFlag = false;
                            // Backdated 1000 ms so the 800 ms wait in phase 30 is already over.
                            GameCanvas.phaseStart = (int) GameCanvas.clockMillis - 1000;
                        }
                        break;
                    default:
                        break;
                }
                GameCanvas.drawHud2();
                if (GameCanvas.showUnitCard) {
                    GameCanvas.drawUnitCard(GameCanvas.unitIndex, 0, 0, GameCanvas.hiddenUnits[GameCanvas.unitIndex - 1], true,
                            GameCanvas.hiddenUnits[GameCanvas.unitIndex - 1]);
                }
                break;
            }

            case 51:
                switch (GameCanvas.loopCount) {
                    // Minigame entry. State 53 + miniGameType picks the game. Without its unlock
                    // flag the game starts at its intro phase 118 + type, and with the flag at its
                    // play phase (122, 129, 134 or 138).
                    case 116: {
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.clearSelection();
                            GameCanvas.buttonState = 0;
                            GameCanvas.endPath(GameCanvas.unitIndex);
                            GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                            GameCanvas.bonusFlag = true;
                        }
                        GameCanvas.drawGradient(11131647, 16643341, 0, false);
                        GameCanvas.drawTopBar(true, false);
                        GameCanvas.drawFrame(true);
                        GameCanvas.setUnitValue(GameCanvas.unitIndex, 3);
                        GameCanvas.drawUnitCard(GameCanvas.unitIndex, 0, 0, GameCanvas.hiddenUnits[GameCanvas.unitIndex - 1], true, false);
                        GameCanvas.panelDirty = true;
                        GameCanvas.miniScore = 0;
                        GameCanvas.roundIndex = 0;
                        int gameType = GameCanvas.miniGameType;
                        GameCanvas.bonusFlag = false;
                        setGameState(53 + gameType);
                        if (!GameCanvas.unlockFlags[0 + GameCanvas.miniGameType]) {
                            GameCanvas.savedLoop = GameCanvas.loopCount = 118 + gameType;
                        } else {
                            GameCanvas.savedLoop = GameCanvas.loopCount = 118 + gameType;
                            if (gameType == 0) {
                                GameCanvas.bonusFlag = false;
                                GameCanvas.loopCount = 122;
                            } else if (gameType == 1) {
                                GameCanvas.loopCount = 129;
                            } else if (gameType == 2) {
                                GameCanvas.loopCount = 134;
                            } else if (gameType == 3) {
                                GameCanvas.loopCount = 138;
                            }
                            GameCanvas.savedLoop = GameCanvas.loopCount;
                        }
                        // Phase 138 and the slot intro 121 show text 96 while the first frame is
                        // set up.
                        if (GameCanvas.savedLoop == 138 || GameCanvas.savedLoop == 121) {
                            GameCanvas.drawBox(0, 80, 240, 22, 2932886);
                            GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics, GloftDEHO.getString(96), 120, 84, 17, 1, true);
                        }
                        break;
                    }
                }
                break;

            case 53:
                GameCanvas.updateMenu();
                // Quiz screen. An interruption redraws the frame and background.
                if (GameCanvas.gameOverFlag) {
                    GameCanvas.drawTopBar(true, false);
                    GameCanvas.drawFrame(true);
                    GameCanvas.drawGradient(11131647, 16643341, 0, false);
                }
                if (GameCanvas.loopCount != 118) {
                    if (GameCanvas.screenDirty) {
                        GameCanvas.screenDirty = false;
                        GameCanvas.drawGradient(11131647, 16643341, 0, false);
                        if (GameCanvas.loopCount == 118 || GameCanvas.loopCount == 122) {
                            GameCanvas.resetUnit(GameCanvas.unitIndex);
                        }
                    }
                    if (GameCanvas.loopCount != 127) {
                        GameCanvas.graphics.setClip(20, 48, 202, 162);
                        if (GameCanvas.loopCount == 124 || GameCanvas.loopCount == 125 || GameCanvas.loopCount == 127 || GameCanvas.loopCount == 126) {
                            GameCanvas.drawSprite(GameCanvas.graphics, 64, 0, 0, 0, GameCanvas.faceSprites, true);
                        } else {
                            GameCanvas.drawSprite(GameCanvas.graphics, 64, 1, 0, 0, GameCanvas.faceSprites, true);
                        }
                    }
                }
                if (GameCanvas.loopCount == 118) {
                    GameCanvas.drawIconRow(70, 71, 14, 72, 13, 73);
                }
                GameCanvas.drawUnitCard(GameCanvas.unitIndex, 0, 0, GameCanvas.hiddenUnits[GameCanvas.unitIndex - 1], true, false);
                switch (GameCanvas.loopCount) {
                    case 118:
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.bonusFlag = false;
                            GameCanvas.loopCount = 122;
                            GameCanvas.screenDirty = true;
                        }
                        break;

                    case 122: {
                        if (GameCanvas.gameOverFlag) {
                            GameCanvas.quizTime = (int) GameCanvas.clockMillis;
                            GameCanvas.screenDirty = true;
                        }
                        // Each entry advances to the next question, wrapping after 92. Question
                        // i's text is record 1 + 4 * i.
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.questionIndex++;
                            if (GameCanvas.questionIndex >= 92) {
                                GameCanvas.questionIndex = 0;
                            }
                            GameCanvas.answerIndex = 0;
                            GameCanvas.quizTime = (int) GameCanvas.clockMillis;
                            GameCanvas.bonusFlag = true;
                        }
                        // The reading time ends on confirm or after 12 000 ms, then the answer
                        // phase starts its own 12 000 ms timer.
                        if (GameCanvas.keyStates[5] < 0 || GameCanvas.elapsedSince(GameCanvas.quizTime) > 12000) {
                            GameCanvas.quizTime = (int) GameCanvas.clockMillis;
                            GameCanvas.loopCount = 124;
                        }
                        GameCanvas.startSelectionColor(9, 16777215);
                        GameCanvas.drawUnitCard(GameCanvas.unitIndex, 0, 0, GameCanvas.hiddenUnits[GameCanvas.unitIndex - 1], true, false);
                        int line = 0;
                        GameCanvas.labelSprites[0].drawText(GameCanvas.graphics,
                                GameCanvas.wrapText(0, GloftDEHO.getStringOfKind(1 + 4 * GameCanvas.questionIndex, 1), 170, false), 120, 129, 3, 0);
                        break;
                    }

                    case 124:
                        GameCanvas.highlightColor = -1;
                        GameCanvas.blinkState = true;
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.startSelectionColor(-1, 16777215);
                            GameCanvas.drawUnitCard(GameCanvas.unitIndex, 0, 0, GameCanvas.hiddenUnits[GameCanvas.unitIndex - 1], true, false);
                        }
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.answerResult = 0;
                            // answers[] holds the right answer from 1, so answerIndex + 1 is
                            // compared and correctRow is the 0-based row.
                            GameCanvas.correctRow = GameCanvas.answers[GameCanvas.questionIndex] - 1;
                            if (GameCanvas.answerIndex + 1 == GameCanvas.answers[GameCanvas.questionIndex]) {
                                GameCanvas.answerResult = 1;
                            }
                            GameCanvas.setBlink(true);
                            GameCanvas.quizTime = (int) GameCanvas.clockMillis;
                            GameCanvas.revealStep = 0;
                            GameCanvas.loopCount = 125;
                        } else if (GameCanvas.keyStates[1] < 0) {
                            GameCanvas.answerMove = -1;
                        } else if (GameCanvas.keyStates[2] < 0) {
                            GameCanvas.answerMove = 1;
                        }
                        GameCanvas.setCursorMode(false, true);
                        if (GameCanvas.loopCount != 125) {
                            GameCanvas.updateQuizTimer(GameCanvas.elapsedSince(GameCanvas.quizTime));
                        }
                        // A timeout scores as result 2 and shows the timeout text in phase 128
                        // before the summary.
                        if (GameCanvas.elapsedSince(GameCanvas.quizTime) > 12000) {
                            GameCanvas.answerResult = 2;
                            GameCanvas.quizTime = (int) GameCanvas.clockMillis;
                            GameCanvas.loopCount = 128;
                        }
                        break;

                    case 125:
                        GameCanvas.setCursorMode(GameCanvas.revealStep == 0, false);
                        // Reveal: for 1000 ms only the chosen row is marked, then the cue plays
                        // and the correct row is highlighted for 1500 ms.
                        if (GameCanvas.revealStep == 0) {
                            if (GameCanvas.elapsedSince(GameCanvas.quizTime) > 1000) {
                                GameCanvas.openMenu(12);
                                GameCanvas.revealStep = 1;
                                GameCanvas.quizTime = (int) GameCanvas.clockMillis;
                                if (GameCanvas.answerResult == 1) {
                                    GameCanvas.playIfVisible(6, 0, 1);
                                } else {
                                    GameCanvas.playIfVisible(4, 0, 1);
                                }
                            }
                            break;
                        }
                        if (GameCanvas.revealStep == 1) {
                            GameCanvas.blinkState = true;
                            GameCanvas.highlightColor = GameCanvas.answerResult == 1 ? 1820852 : 13919597;
                            // Answer rows are 25 pixels apart, starting at y 87.
                            GameCanvas.drawSprite(GameCanvas.graphics, 12, 36, 35, 87 + GameCanvas.correctRow * 25, GameCanvas.faceSprites, false);
                            if (GameCanvas.elapsedSince(GameCanvas.quizTime) > 1500) {
                                GameCanvas.resultWin = GameCanvas.answerResult == 1;
                                GameCanvas.quizTime = (int) GameCanvas.clockMillis;
                                GameCanvas.loopCount = 126;
                            }
                        }
                        break;

                    case 126:
                        GameCanvas.setCursorMode(GameCanvas.revealStep == 0, false);
                        GameCanvas.drawSprite(GameCanvas.graphics, 12, 36, 35, 87 + GameCanvas.correctRow * 25, GameCanvas.faceSprites, false);
                        if (GameCanvas.elapsedSince(GameCanvas.quizTime) > 2000) {
                            GameCanvas.loopCount = 127;
                            GameCanvas.bonusFlag = false;
                        }
                        break;

                    case 127:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.screenDirty = true;
                            GameCanvas.bonusFlag = true;
                            GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                            if (GameCanvas.resultWin) {
                                GameCanvas.playIfVisible(6, 0, 1);
                            }
                            break;
                        }
                        GameCanvas.drawOverlayBox(3, true);
                        break;

                    case 128:
                        GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics, GloftDEHO.getStringOfKind(0, 1), 120, 129, 3, 0, true);
                        if (GameCanvas.elapsedSince(GameCanvas.quizTime) > 1500) {
                            GameCanvas.resultWin = false;
                            GameCanvas.loopCount = 127;
                            GameCanvas.bonusFlag = false;
                        }
                        break;
                }
                break;

            case 54:
                // Memory game. An interruption or resume forces a full redraw.
                GameCanvas.screenDirty |= GameCanvas.gameOverFlag | GameCanvas.resumed;
                GameCanvas.updateMenu();
                if (GameCanvas.gameOverFlag || GameCanvas.resumed) {
                    GameCanvas.drawTopBar(true, false);
                    GameCanvas.drawFrame(true);
                }
                if (GameCanvas.screenDirty) {
                    if (GameCanvas.loopCount == 119 || GameCanvas.loopCount == 129) {
                        GameCanvas.resetUnit(GameCanvas.unitIndex);
                    }
                    GameCanvas.screenDirty = false;
                    GameCanvas.drawGradient(11131647, 16643341, 0, false);
                }
                if (GameCanvas.loopCount != 133) {
                    if (GameCanvas.loopCount != 119) {
                        GameCanvas.drawSprite(GameCanvas.graphics, 64, 4, 24, 40, GameCanvas.faceSprites, true);
                        if (GameCanvas.loopCount == 132) {
                            GameCanvas.fillRectColor(27, 43, 186, 162, GameCanvas.pairMatched ? 12117943 : 15955317);
                        }
                        GameCanvas.drawSprite(GameCanvas.graphics, 64, 5, 24, 40, GameCanvas.faceSprites, true);
                        GameCanvas.drawStatBar(GameCanvas.miniScore, 86, 35, 135, 34);
                    } else {
                        GameCanvas.drawIconRow(66, 67, 12, 68, 13, 69);
                    }
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    if (GameCanvas.loopCount != 119) {
                        GameCanvas.startSelectionColor(55 + GameCanvas.roundIndex, 16777215);
                    } else {
                        GameCanvas.startSelectionColor(220, 16777215);
                    }
                }
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                GameCanvas.drawUnitCard(GameCanvas.unitIndex, 0, 0, GameCanvas.hiddenUnits[GameCanvas.unitIndex - 1], true, false);
                if (GameCanvas.barsVisible && GameCanvas.loopCount != 119 && GameCanvas.loopCount != 133) {
                    GameCanvas.drawWaveBars();
                }
                switch (GameCanvas.loopCount) {
                    case 119:
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.loopCount = 129;
                            GameCanvas.barsVisible = false;
                        }
                        break;

                    case 129:
                        GameCanvas.barsVisible = false;
                        GameCanvas.resetUnit(GameCanvas.unitIndex);
                        GameCanvas.advanceLevel();
                        GameCanvas.loopCount = 130;
                        break;

                    case 130:
                        // A fresh board: cursor, flip count, combo and round counter start at 0.
                        GameCanvas.cardIndex = 0;
                        GameCanvas.roundIndex = 0;
                        GameCanvas.flippedCount = 0;
                        GameCanvas.comboCount = 0;
                        GameCanvas.comboScore = 0;
                        GameCanvas.cursorDX = 0;
                        GameCanvas.cursorDY = 0;
                        GameCanvas.loopCount = 131;
                        GameCanvas.blinkState = true;
                        break;

                    case 131:
                        GameCanvas.blinkState = true;
                        if (GameCanvas.keyStates[1] < 0) {
                            GameCanvas.cursorDX = -1;
                        } else if (GameCanvas.keyStates[2] < 0) {
                            GameCanvas.cursorDX = 1;
                        } else if (GameCanvas.keyStates[3] < 0) {
                            GameCanvas.cursorDY = -1;
                        } else if (GameCanvas.keyStates[4] < 0) {
                            GameCanvas.cursorDY = 1;
                        } else if (GameCanvas.keyStates[5] < 0 && GameCanvas.flippedCount < 2 && GameCanvas.cardStates[GameCanvas.cardIndex] < 50) {
                            GameCanvas.flippedCount++;
                            GameCanvas.flippedCards[GameCanvas.flippedCount - 1] = (byte) GameCanvas.cardIndex;
                            GameCanvas.cardStates[GameCanvas.cardIndex] += 50;
                            if (GameCanvas.flippedCount == 2) {
                                GameCanvas.comboCounted = false;
                                GameCanvas.pairMatched = GameCanvas.cardStates[GameCanvas.flippedCards[0]] == GameCanvas.cardStates[GameCanvas.flippedCards[1]];
                                GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                                GameCanvas.setBlink(true);
                                if (!GameCanvas.pairMatched) {
                                    GameCanvas.armTimer(200);
                                }
                                GameCanvas.loopCount = 132;
                            }
                        }
                        break;

                    case 132:
                        if (GameCanvas.pairMatched) {
                            // comboCounted lets a matched pair score once (+3) even though this
                            // phase runs for 1500 ms.
                            if (!GameCanvas.comboCounted) {
                                GameCanvas.comboCounted = true;
                                GameCanvas.comboCount++;
                                GameCanvas.comboScore += 3;
                                GameCanvas.miniScore = GameCanvas.comboScore;
                            }
                            GameCanvas.blinkDue(100);
                            if (GameCanvas.elapsedSince(GameCanvas.resultTime) > 1500) {
                                GameCanvas.loopCount = 131;
                                GameCanvas.flippedCount = 0;
                                // Matched cards are set to 125, which the < 50 test can never flip
                                // again.
                                GameCanvas.cardStates[GameCanvas.flippedCards[0]] = 125;
                                GameCanvas.cardStates[GameCanvas.flippedCards[1]] = 125;
                                GameCanvas.cursorDY = 1;
                                GameCanvas.pairsLeft--;
                                // Clearing the board counts a round. Every third round raises
                                // difficultyLevel, capped at 3, and the board is rebuilt in phase
                                // 129.
                                if (GameCanvas.pairsLeft == 0) {
                                    GameCanvas.roundsCleared++;
                                    if (GameCanvas.roundsCleared == 3) {
                                        GameCanvas.roundsCleared = 0;
                                        GameCanvas.difficultyLevel++;
                                        if (GameCanvas.difficultyLevel == 4) {
                                            GameCanvas.difficultyLevel = 3;
                                        } else {
                                            GameCanvas.initTransition2(true);
                                        }
                                    }
                                    GameCanvas.barsVisible = false;
                                    GameCanvas.loopCount = 129;
                                }
                            }
                        } else if (GameCanvas.elapsedSince(GameCanvas.resultTime) > 1000) {
                            // A miss turns both cards back after 1000 ms and breaks the combo.
                            GameCanvas.cardStates[GameCanvas.flippedCards[0]] -= 50;
                            GameCanvas.cardStates[GameCanvas.flippedCards[1]] -= 50;
                            GameCanvas.loopCount = 131;
                            GameCanvas.flippedCount = 0;
                            GameCanvas.comboCount = 0;
                        }
                        // Each resolved pair counts as an attempt. After three attempts the game
                        // ends and any score counts as a win.
                        if (GameCanvas.loopCount != 132) {
                            GameCanvas.roundIndex++;
                            if (GameCanvas.roundIndex >= 3) {
                                GameCanvas.resultWin = GameCanvas.miniScore > 0;
                                GameCanvas.loopCount = 133;
                                GameCanvas.bonusFlag = false;
                            }
                        }
                        break;

                    case 133:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.screenDirty = true;
                            GameCanvas.bonusFlag = true;
                            GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                            if (GameCanvas.resultWin) {
                                GameCanvas.playIfVisible(6, 0, 1);
                            } else {
                                GameCanvas.playIfVisible(4, 0, 1);
                            }
                            break;
                        }
                        GameCanvas.drawOverlayBox(GameCanvas.miniScore, true);
                        break;
                }
                break;

            case 55:
                // Dice game. The score panel is redrawn only when panelDirty is set.
                GameCanvas.screenDirty |= GameCanvas.gameOverFlag | GameCanvas.resumed;
                GameCanvas.panelDirty |= GameCanvas.gameOverFlag | GameCanvas.resumed;
                GameCanvas.updateMenu();
                if (GameCanvas.gameOverFlag || GameCanvas.resumed) {
                    GameCanvas.drawTopBar(true, false);
                    GameCanvas.drawFrame(true);
                }
                if (GameCanvas.loopCount == 120) {
                    if (GameCanvas.gameOverFlag) {
                        GameCanvas.drawGradient(11131647, 16643341, 0, false);
                    }
                    GameCanvas.drawIconRow(74, 75, 13, 76, -1, -1);
                } else {
                    if (GameCanvas.screenDirty) {
                        GameCanvas.drawGradient(11131647, 16643341, 0, false);
                        GameCanvas.screenDirty = false;
                    }
                    GameCanvas.graphics.setClip(0, 20, 240, 280);
                    if (GameCanvas.loopCount != 137) {
                        if (GameCanvas.panelDirty) {
                            if (GameCanvas.loopCount == 120 || GameCanvas.loopCount == 134) {
                                GameCanvas.resetUnit(GameCanvas.unitIndex);
                            }
                            if (GameCanvas.loopCount == 136) {
                                GameCanvas.fillRectColor(0, 143, 240, 35, GameCanvas.rollWon ? 12117943 : 15955317);
                            } else {
                                GameCanvas.fillRectColor(0, 143, 240, 35, 12161515);
                            }
                            GameCanvas.drawSprite(GameCanvas.graphics, 64, 2, 32, 81, GameCanvas.faceSprites, true);
                            GameCanvas.startSelectionColor(58, 16777215);
                            GameCanvas.panelDirty = false;
                        }
                        GameCanvas.graphics.setClip(24, 40, 192, 176);
                        GameCanvas.drawCellGrid();
                        if (GameCanvas.loopCount != 136) {
                            GameCanvas.drawStatBar(GameCanvas.miniScore, 85, 116, 135, 115);
                        }
                    }
                }
                GameCanvas.drawUnitCard(GameCanvas.unitIndex, 0, 0, GameCanvas.hiddenUnits[GameCanvas.unitIndex - 1], true, false);
                switch (GameCanvas.loopCount) {
                    case 120:
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.screenDirty = true;
                            GameCanvas.loopCount = 134;
                            GameCanvas.miniScore = 0;
                        }
                        break;

                    case 134:
                        // 99 marks a die not yet rolled.
                        GameCanvas.fillBytes(GameCanvas.diceValues, 99);
                        GameCanvas.rollIndex = 0;
                        GameCanvas.loopCount = 135;
                        break;

                    case 135:
                        // One die is rolled per confirm, up to three.
                        if (GameCanvas.keyStates[5] < 0 && GameCanvas.rollIndex < 3 && GameCanvas.rollIndex < 3) {
                            GameCanvas.diceValues[GameCanvas.rollIndex] = (byte) GameCanvas.rollDie(GameCanvas.rollIndex);
                            GameCanvas.rollIndex++;
                            GameCanvas.screenDirty = true;
                            GameCanvas.panelDirty = true;
                        }
                        if (GameCanvas.rollIndex == 3) {
                            boolean allRolled = true;
                            for (int j = 0; j < 3; j++) {
                                // A die counts as settled only at 50 or above and not 99. Scoring
                                // waits until all three are settled.
                                if (GameCanvas.diceValues[j] < 50 || GameCanvas.diceValues[j] == 99) {
                                    allRolled = false;
                                }
                            }

                            if (allRolled) {
                                int points;
                                GameCanvas.rollWon = (points = GameCanvas.scoreRoll()) != 0;
                                GameCanvas.miniScore += points;
                                if (GameCanvas.rollWon) {
                                    GameCanvas.rollHighlight = true;
                                }
                                GameCanvas.setBlink(true);
                                GameCanvas.panelDirty = true;
                                GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                                GameCanvas.loopCount = 136;
                            }
                        }
                        break;

                    case 136:
                        if (GameCanvas.elapsedSince(GameCanvas.resultTime) > 1250) {
                            GameCanvas.rollHighlight = false;
                            GameCanvas.roundIndex++;
                            GameCanvas.panelDirty = true;
                            GameCanvas.loopCount = 134;
                            // A single round. The game ends after the first scored roll.
                            if (GameCanvas.roundIndex >= 1) {
                                GameCanvas.resultWin = GameCanvas.miniScore > 0;
                                GameCanvas.loopCount = 137;
                                GameCanvas.bonusFlag = false;
                            }
                        } else {
                            GameCanvas.panelDirty = true;
                            // Blinks every 156 ms. The sweep line crosses the 101-pixel box in 625
                            // ms: at 625 ms x is 70 + 101 = 171, the right edge of the clip.
                            GameCanvas.blinkDue(78 << 1);
                            GameCanvas.graphics.setClip(70, 114, 101, 15);
                            for (int l = 0; l < 5; l++) {
                                if (l != 1) {
                                    GameCanvas.drawLineColor(70 + (101 * GameCanvas.elapsedSince(GameCanvas.resultTime)) / 625 + l, 114,
                                            70 + (101 * GameCanvas.elapsedSince(GameCanvas.resultTime)) / 625 + l - 5, 129, 15002879);
                                }
                            }

                            GameCanvas.labelSprites[0].drawTextShadowed(GameCanvas.graphics, GloftDEHO.getString(GameCanvas.rollTextId), 120, 122, 3, 1, true);
                        }
                        break;

                    case 137:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.screenDirty = true;
                            GameCanvas.bonusFlag = true;
                            GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                            if (GameCanvas.resultWin) {
                                GameCanvas.playIfVisible(6, 0, 1);
                            }
                            break;
                        }
                        GameCanvas.drawOverlayBox(GameCanvas.miniScore, true);
                        break;
                }
                break;

            case 56: {
                int faceHeight = -1;
                int widest = 0;
                // The tallest of the three chosen faces sets the height of the reel images. Bounds
                // carry 8 fractional bits.
                for (int k = 0; k < 3; k++) {
                    AnimatedSprite face;
                    if ((face = GameCanvas.faceSprites[19 + GameCanvas.slotData[5 + k]]) != null && face.image != null) {
                        face.setFrame(0);
                        int[] bounds = face.getBounds();
                        int top = 0;
                        int height;
                        if ((height = bounds[3] - bounds[1] >> 8) > faceHeight) {
                            faceHeight = height;
                        }
                    }
                }
                GameCanvas.screenDirty |= GameCanvas.gameOverFlag;
                if (GameCanvas.gameOverFlag) {
                    GameCanvas.drawGradient(11131647, 16643341, 0, false);
                    GameCanvas.drawTopBar(true, false);
                    GameCanvas.drawFrame(true);
                }
                // Slot game. While the back buffer exists, the intro only draws in phase 141.
                // Phase 138 frees the buffer for the face images.
                if (LevelBuilder.backBuffer == null || GameCanvas.loopCount == 141) {
                    if (GameCanvas.loopCount == 121) {
                        GameCanvas.drawIconRow(234, 235, 1, 236, -1, -1);
                    } else if (GameCanvas.screenDirty) {
                        if (GameCanvas.loopCount == 121 || GameCanvas.loopCount == 138) {
                            GameCanvas.resetUnit(GameCanvas.unitIndex);
                        }
                        GameCanvas.screenDirty = false;
                        GameCanvas.drawGradient(11131647, 16643341, 0, false);
                        if (GameCanvas.loopCount != 141) {
                            GameCanvas.startSelectionColor(236, 16777215);
                        }
                    }
                    GameCanvas.drawUnitCard(GameCanvas.unitIndex, 0, 0, GameCanvas.hiddenUnits[GameCanvas.unitIndex - 1], true, false);
                }
                switch (GameCanvas.loopCount) {
                    case 121:
                        if (LevelBuilder.backBuffer != null) {
                            GameCanvas.loopCount = 138;
                            break;
                        }
                        GameCanvas.screenDirty = true;
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.loopCount = 139;
                            GameCanvas.spinSpeed = 20;
                        }
                        break;

                    case 138: {
                        // slotData: [0] reels stopped, [1..3] reel offsets 0-239, [4] frame
                        // counter after the stop, [5..7] face ids, [8..10] stop state (-1
                        // spinning, -2 stopped).
                        GameCanvas.slotData[0] = 0;
                        GameCanvas.slotData[1] = GloftDEHO.randomRange(0, 240);
                        GameCanvas.slotData[2] = GloftDEHO.randomRange(0, 240);
                        GameCanvas.slotData[3] = GloftDEHO.randomRange(0, 240);
                        GameCanvas.slotData[8] = -1;
                        GameCanvas.slotData[9] = -1;
                        GameCanvas.slotData[10] = -1;
                        GameCanvas.slotData[4] = 0;
                        Object o = null;
                        int faceCount = 0;
                        for (int k = 0; k < 16; k++) {
                            if (GameCanvas.unlockedFaces[k] != null) {
                                faceCount++;
                            }
                        }

                        int[] faceIds = new int[faceCount];
                        int filled = 0;
                        for (int k = 0; k < 16; k++) {
                            if (GameCanvas.unlockedFaces[k] != null) {
                                faceIds[filled++] = k;
                            }
                        }

                        // pick three different faces, never face 11
                        for (int slot = 0; slot < 3; slot++) {
                            int pick;
                            do {
                                pick = GloftDEHO.randomRange(0, filled);
                            } while (faceIds[pick] == -1 || faceIds[pick] == 11);
                            GameCanvas.slotData[5 + slot] = faceIds[pick];
                            faceIds[pick] = -1;
                        }
                        // The back buffer is freed before the face images are made, and phase 141
                        // recreates it.
                        if (faceHeight != -1) {
                            LevelBuilder.backBuffer = null;
                            LevelBuilder.backGraphics = null;
                            System.gc();
                            if (!GameCanvas.unlockFlags[3]) {
                                GameCanvas.loopCount = 121;
                                GameCanvas.unlockFlags[3] = true;
                            } else {
                                GameCanvas.screenDirty = true;
                                GameCanvas.loopCount = 139;
                                GameCanvas.spinSpeed = 20;
                            }
                            ScreenUtil.log("After freeing BB");
                            if (GameCanvas.faceImages == null) {
                                GameCanvas.faceImages = new Image[6];
                                for (int k = 0; k < 6; k++) {
                                    // Only even slots get an image. Odd slots reuse the preceding
                                    // one.
                                    if ((k & 1) == 0) {
                                        GameCanvas.faceImages[k] = Image.createImage(80, faceHeight);
                                        Graphics faceGraphics = GameCanvas.faceImages[k].getGraphics();
                                        AnimatedSprite face = GameCanvas.faceSprites[19 + GameCanvas.slotData[5 + k / 2]];
                                        face.offsetY = 0;
                                        face.scaleY = faceHeight << 8;
                                        face.setFrame(k % 2 * 3);
                                        face.draw(faceGraphics);
                                        System.gc();
                                    } else {
                                        GameCanvas.faceImages[k] = GameCanvas.faceImages[k - 1];
                                    }
                                    ScreenUtil.log(new StringBuffer().append("After face creation ").append(k).toString());
                                }

                            }
                            GameCanvas.drawGradient(11131647, 16643341, 0, false);
                            GameCanvas.screenDirty = true;
                            GameCanvas.drawUnitCard(GameCanvas.unitIndex, 0, 0, GameCanvas.hiddenUnits[GameCanvas.unitIndex - 1], true, false);
                        }
                        break;
                    }

                    case 139:
                    case 140: {
                        int reelToStop;
                        if (GameCanvas.keyStates[5] == 1 && GameCanvas.slotData[0] < 3
                                && ((reelToStop = GameCanvas.slotData[0]) == 0 || GameCanvas.slotData[8 + reelToStop - 1] == -2)) {
                            GameCanvas.slotData[0]++;
                            int start = GameCanvas.slotData[1 + reelToStop];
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
                                GameCanvas.slotData[8 + reelToStop] = 80;
                            } else if (centered == 1) {
                                GameCanvas.slotData[8 + reelToStop] = 0;
                            } else {
                                GameCanvas.slotData[8 + reelToStop] = 160;
                            }
                            GameCanvas.slotData[1 + reelToStop] = GameCanvas.slotData[8 + reelToStop];
                            GameCanvas.slotData[8 + reelToStop] = -2;
                            if (GameCanvas.slotData[0] == 3) {
                                GameCanvas.loopCount = 140;
                                GameCanvas.slotData[4] = -1;
                            }
                        }
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.fillRect(0, 84, 240, faceHeight + 4);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.graphics.setColor(16711680);
                        int drawn = 0;
                        for (int reel = 0; reel < 3; reel++) {
                            int stop = GameCanvas.slotData[8 + reel];
                            // Each reel draws a third of the face height, and the last takes the
                            // remainder. Height 100 gives 33, 33, 34.
                            GameCanvas.graphics.setClip(0, 86 + reel * (faceHeight / 3), 240,
                                    reel == 2 ? faceHeight / 3 + (faceHeight - faceHeight / 3 * 3) : faceHeight / 3);
                            // Faces show while spinning and blink after the stop (counter % 4 of 0
                            // or 1 hides them).
                            if (stop <= -1 || GameCanvas.slotData[4] % 4 > 1) {
                                for (int face = 0; face < 3; face++) {
                                    Image image = GameCanvas.faceImages[face % 3 * 2 + 0];
                                    AnimatedSprite sprite = GameCanvas.faceSprites[19 + GameCanvas.slotData[5 + face % 3]];
                                    int[] bounds = sprite.getBounds();
                                    int width = bounds[2] - bounds[0] >> 8;
                                    int x = GameCanvas.slotData[1 + reel] + face * 80 + (80 - width) / 2;
                                    if (GameCanvas.loopCount == 140) {
                                        if (GameCanvas.resultWin) {
                                            if (GameCanvas.slotData[4] % 4 > 2) {
                                                image = GameCanvas.faceImages[face % 3 * 2 + 0];
                                            } else {
                                                image = GameCanvas.faceImages[face % 3 * 2 + 1];
                                            }
                                        }
                                        // Anchor 36 is BOTTOM | LEFT, so y is the bottom edge of
                                        // the reel strip.
                                        GameCanvas.graphics.drawImage(image, x, 86 + faceHeight, 36);
                                    } else {
                                        GameCanvas.graphics.drawImage(image, x, 86 + faceHeight, 36);
                                    }
                                    // Faces past the right edge are drawn again 240 pixels to the
                                    // left, so the reel wraps seamlessly.
                                    if (x + 80 >= 240) {
                                        GameCanvas.graphics.drawImage(image, x - 240, 86 + faceHeight, 36);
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
                                int distance = GameCanvas.slotData[8 + reel] - GameCanvas.slotData[1 + reel];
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
                                    if (GameCanvas.slotData[0] == 3) {
                                        GameCanvas.loopCount = 140;
                                        GameCanvas.slotData[4] = -1;
                                    }
                                    GameCanvas.slotData[1 + reel] = GameCanvas.slotData[8 + reel];
                                    GameCanvas.slotData[8 + reel] = -2;
                                } else {
                                    GameCanvas.slotData[1 + reel] += step * (reel == 1 ? -1 : 1);
                                }
                            } else if (stop != -2) {
                                GameCanvas.slotData[1 + reel] += speed * (reel == 1 ? -1 : 1);
                            }
                            // The offset is kept within 0-239 after every move.
                            if (GameCanvas.slotData[1 + reel] < 0) {
                                GameCanvas.slotData[1 + reel] += 239;
                            }
                            GameCanvas.slotData[1 + reel] %= 240;
                        }

                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.graphics.fillTriangle(112, 84 + faceHeight + 4, 128, 84 + faceHeight + 4,
                                120, 84 + faceHeight + 4 - 8);
                        GameCanvas.graphics.fillTriangle(112, 84, 128, 84, 120, 92);
                        // After all reels stop the counter is -1 and reaches 0 on the next frame.
                        // Frame 0 scores, frames 1-8 animate the mood, and later frames go to
                        // phase 141.
                        if (GameCanvas.loopCount == 140 && GameCanvas.slotData[4] >= 0) {
                            if (GameCanvas.slotData[4] == 0) {
                                GameCanvas.spinSpeed = -1;
                                GameCanvas.resultWin = true;
                                for (int reel = 1; reel < 3; reel++) {
                                    // A win needs every reel on the same face slot (offset / 80).
                                    // Each reel shows the faces in the same order.
                                    if (GameCanvas.slotData[1 + reel - 1] / 80 != GameCanvas.slotData[1 + reel] / 80) {
                                        GameCanvas.resultWin = false;
                                        break;
                                    }
                                }

                            } else if (GameCanvas.slotData[4] <= 8) {
                                GameCanvas.screenDirty = true;
                                // Mood flickers: counter % 6 of 4 or 5 shows mood 0. Otherwise it
                                // shows 3 for a win and 4 for a loss.
                                if (GameCanvas.slotData[4] % 6 > 3) {
                                    GameCanvas.units[GameCanvas.unitIndex].mood = 0;
                                } else if (GameCanvas.resultWin) {
                                    GameCanvas.units[GameCanvas.unitIndex].mood = 3;
                                } else {
                                    GameCanvas.units[GameCanvas.unitIndex].mood = 4;
                                }
                            } else {
                                GameCanvas.loopCount = 141;
                                GameCanvas.bonusFlag = false;
                            }
                        }
                        GameCanvas.slotData[4]++;
                        break;
                    }

                    case 141:
                        if (!GameCanvas.bonusFlag) {
                            // The face images are released before the back buffer is recreated
                            // below.
                            GameCanvas.faceImages = null;
                            System.gc();
                            ScreenUtil.log("After freeing images");
                            GameCanvas.screenDirty = true;
                            GameCanvas.bonusFlag = true;
                            GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                            if (GameCanvas.resultWin) {
                                GameCanvas.playIfVisible(6, 0, 1);
                            } else {
                                GameCanvas.playIfVisible(4, 0, 1);
                            }
                            System.gc();
                            break;
                        }
                        if (LevelBuilder.backBuffer == null) {
                            for (int k = 0; k < 50; k++) {
                                System.gc();
                            }

                            System.gc();
                            // The back buffer is rebuilt at full screen size before the overlay is
                            // drawn.
                            LevelBuilder.backBuffer = Image.createImage(LevelBuilder.screenWidth, LevelBuilder.screenHeight);
                            ScreenUtil.log("After recreating BB");
                        }
                        GameCanvas.drawOverlayBox(GameCanvas.resultWin ? 5 : 0, true);
                        break;
                }
                break;
            }

            case 57: {
                GameCanvas.drawUnitCardPos(GameCanvas.unitIndex, 54, 66);
                LevelBuilder.setGraphics(GameCanvas.graphics);
                GameCanvas.lastFrameTime = (int) GameCanvas.clockMillis;
                GameCanvas.transitionPending = false;
                GameCanvas.hudVisible = false;
                GameCanvas.fillRectColor(0, 20, 240, 15, 0);
                GameCanvas.fillRectColor(0, 285, 240, 15, 0);
                GameCanvas.drawFrame(true);
                GameCanvas.drawUnitCard(GameCanvas.unitIndex, 0, 0, true, true, true);
                GameCanvas.drawLetterbox();
                // The chance comes from a pair in chanceTable picked by unitStats[5]. The
                // challenge is won when the roll is at or below it.
                int chance = GameCanvas.computeChance(GameCanvas.chanceTable[GameCanvas.unitStats[5] * 2 + 0], GameCanvas.chanceTable[GameCanvas.unitStats[5] * 2 + 1]);
                int roll;
                GameCanvas.challengeWon = (roll = GloftDEHO.randomRange(0, 101)) <= chance;
                if (GameCanvas.challengeWon) {
                    GameCanvas.retreatFlag = false;
                }
                GameCanvas.resultWin = GameCanvas.challengeWon;
                // Reward tier by difficultyMode: 3 for mode 0, 5 for mode 1, 10 for mode 2.
                GameCanvas.rewardTier = 3;
                if (GameCanvas.difficultyMode == 1) {
                    GameCanvas.rewardTier = 5;
                } else if (GameCanvas.difficultyMode == 2) {
                    GameCanvas.rewardTier = 10;
                }
                GameCanvas.savedLoop = -1;
                GameCanvas.loopCount = 49;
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
