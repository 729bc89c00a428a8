/**
 * Frame-driven state machine dispatched on Game.screenId. Pipe minigame: 9 to 14. loadTomGame
 * minigame: 21 to 23. Screen transitions: 29 to 32. Level menu: 45. Main menu and loading: 48.
 * Pause: 49. Level select: 50. saloonState minigame: 58 to 60. Most screens treat bonusFlag or
 * screenReady as a first-frame flag: the first frame sets things up and sets the flag, and later
 * frames run the screen.
 */
final class GameStateLoader {

    static final void runState() throws Exception {
        switch (GameCanvas.screenId) {
            case 9:
                // For the first 1000 ms after messageFrames only the loading text shows. Clearing
                // screenReady makes the intro draw in full once that time is up.
                if (GameCanvas.elapsedSince(GameCanvas.messageFrames) < 1000) {
                    GameCanvas.drawLoadingScreen(GloftDEHO.getString(52), true);
                    GameCanvas.screenReady = false;
                    return;
                }
                // After a pause (gameOverFlag) the intro is drawn in full again.
                if (GameCanvas.gameOverFlag) {
                    GameCanvas.screenReady = false;
                }
                if (!GameCanvas.screenReady) {
                    GameCanvas.drawMinigameIntro(97, 231, 12, 98, 13, 99, true, 9);
                    GameCanvas.screenReady = true;
                    return;
                }
                // Loading runs once per visit. animating2 guards it and is cleared when play
                // starts.
                if (!GameCanvas.animating2) {
                    GameCanvas.loadPipeGame();
                    System.gc();
                    GameCanvas.mode2 = 0;
                    GameCanvas.generateBoard();
                    // The cursor starts on the bottom-right cell, row 3 and column 6, which is
                    // also where the solve trace begins.
                    GameCanvas.cursorRow = 3;
                    GameCanvas.cursorCol = 6;
                    GameCanvas.prevCursorRow = 3;
                    GameCanvas.prevCursorCol = 6;
                    GameCanvas.clearVisited();
                    GameCanvas.traceConnection(6, 3, 1, 0, 0, 4);
                    GameCanvas.traceConnection(0, 0, 4, 6, 3, 1);
                    GameCanvas.animating2 = true;
                    ScreenUtil.log("**** AFTER LOADING MIKE MINIGAME ****");
                }
                GameCanvas.drawMinigameIntro(97, 231, 12, 98, 13, 99, false, 9);
                // animating2 is set only after the board is built, so confirm cannot start the
                // round before loading has run.
                if (GameCanvas.keyStates[5] < 0 && GameCanvas.animating2) {
                    setGameState(10);
                    GameCanvas.screenReady = false;
                    GameCanvas.animating2 = false;
                    GameCanvas.playing = true;
                    GameCanvas.paused22 = false;
                    GameCanvas.flowActive = false;
                    GameCanvas.moveLocked = false;
                    GameCanvas.hudState = 0;
                    GameCanvas.flowProgress = 0;
                    // The start time is kept as an int, and all timer arithmetic in state 10
                    // subtracts it from the clock. A positive value means a timed round; -1 means
                    // an untimed one.
                    GameCanvas.unlockedLevel = (int) GameCanvas.clockMillis;
                    GameCanvas.drawPipeBackground(false, false);
                    GameCanvas.drawTimer(0, false);
                    GameCanvas.drawBoard(false);
                    GameCanvas.drawTimeBar(0);
                    GameCanvas.drawCursor(GameCanvas.cursorRow, GameCanvas.cursorCol);
                    GameCanvas.drawFlowProgress(0);
                    if (GameCanvas.mode2 == 1) {
                        GameCanvas.updateFlow(-1, 1, false);
                        GameCanvas.drawFlow(-1, 1, GameCanvas.currentBits);
                    }
                    GameCanvas.drawSoftkeys();
                    GameCanvas.drawPipeHud();
                    GameCanvas.firstRun2 = false;
                }
                break;
            case 10:
                if (GameCanvas.gameOverFlag) {
                    GameCanvas.drawPipeBackground(false, false);
                    GameCanvas.paused22 = true;
                    GameCanvas.playing = true;
                }
                if (GameCanvas.unlockedLevel <= -1 && GameCanvas.keyStates[13] < 0) {
                    GameCanvas.screenReady = false;
                    setGameState(14);
                }
                // Despite its name, timeLeft is milliseconds since the round started, not time
                // remaining: start 10000 and clock 35500 give 25500. With unlockedLevel at -1 it
                // is just the clock plus one, which is why every timed check below also tests
                // unlockedLevel.
                GameCanvas.timeLeft = (int) (GameCanvas.clockMillis - GameCanvas.unlockedLevel);
                // Held moves repeat: a held direction moves once, then moveLocked blocks further
                // moves until 300 ms after lastMoveTime.
                if (GameCanvas.moveLocked && (int) (GameCanvas.clockMillis - GameCanvas.lastMoveTime) >= 300) {
                    GameCanvas.moveLocked = false;
                }
                // Past 25000 ms, the timer is redrawn in warning style during the first 100 ms of
                // each second (26050 % 1000 = 50). Otherwise it is redrawn once in normal style,
                // so it flashes once a second.
                if (GameCanvas.unlockedLevel != -1 && GameCanvas.unlockedLevel >= 0 && GameCanvas.timeLeft % 1000 < 100 && GameCanvas.timeLeft > 25000) {
                    GameCanvas.paused22 = true;
                    GameCanvas.timerDrawn = false;
                    GameCanvas.timerWarning = true;
                } else if (!GameCanvas.timerDrawn) {
                    GameCanvas.paused22 = true;
                    GameCanvas.timerDrawn = true;
                    GameCanvas.timerWarning = false;
                }
                if (GameCanvas.paused22) {
                    GameCanvas.drawTimer(GameCanvas.timeLeft, GameCanvas.timerWarning);
                    GameCanvas.drawBoard(false);
                    GameCanvas.drawTimeBar(GameCanvas.timeLeft);
                    GameCanvas.paused22 = false;
                }
                if (GameCanvas.playing) {
                    GameCanvas.drawBoard(true);
                    GameCanvas.drawTimeBar(GameCanvas.timeLeft);
                    GameCanvas.playing = false;
                }
                // The old cursor cell is redrawn before the stored position is updated, so the old
                // cursor image is painted over.
                if (GameCanvas.prevCursorCol != GameCanvas.cursorCol || GameCanvas.prevCursorRow != GameCanvas.cursorRow) {
                    GameCanvas.drawCell(GameCanvas.prevCursorRow, GameCanvas.prevCursorCol);
                    GameCanvas.prevCursorCol = GameCanvas.cursorCol;
                    GameCanvas.prevCursorRow = GameCanvas.cursorRow;
                }
                GameCanvas.updatePipeAnimation();
                if (GameCanvas.flowActive) {
                    GameCanvas.drawPipeBackground(true, true);
                    if (GameCanvas.mode2 == 1) {
                        GameCanvas.boardRedraw = true;
                    }
                }
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                if (GameCanvas.boardRedraw) {
                    GameCanvas.updateFlow(-1, 1, false);
                    GameCanvas.drawFlow(-1, 1, GameCanvas.currentBits);
                    GameCanvas.boardRedraw = false;
                }
                GameCanvas.drawCell(GameCanvas.cursorRow, GameCanvas.cursorCol);
                GameCanvas.drawCursor(GameCanvas.cursorRow, GameCanvas.cursorCol);
                if (GameCanvas.unlockedLevel != -1 && GameCanvas.unlockedLevel > 0) {
                    GameCanvas.drawFlowProgress(GameCanvas.timeLeft);
                }
                GameCanvas.drawCountdown(GameCanvas.timeLeft);
                if (!GameCanvas.moveLocked) {
                    // Directions read the held state (above 0). Rotate or place reads a negative
                    // state, so it acts once per press. A blocked move at the board edge still
                    // starts the 300 ms lock.
                    if (GameCanvas.keyStates[4] > 0) {
                        if (GameCanvas.cursorCol < 6) {
                            GameCanvas.prevCursorCol = GameCanvas.cursorCol;
                            GameCanvas.cursorCol++;
                        }
                        GameCanvas.moveLocked = true;
                        GameCanvas.lastMoveTime = (int) GameCanvas.clockMillis;
                    } else if (GameCanvas.keyStates[3] > 0) {
                        if (GameCanvas.cursorCol > 0) {
                            GameCanvas.prevCursorCol = GameCanvas.cursorCol;
                            GameCanvas.cursorCol--;
                        }
                        GameCanvas.moveLocked = true;
                        GameCanvas.lastMoveTime = (int) GameCanvas.clockMillis;
                    } else if (GameCanvas.keyStates[1] > 0) {
                        if (GameCanvas.cursorRow > 0) {
                            GameCanvas.prevCursorRow = GameCanvas.cursorRow;
                            GameCanvas.cursorRow--;
                        }
                        GameCanvas.moveLocked = true;
                        GameCanvas.lastMoveTime = (int) GameCanvas.clockMillis;
                    } else if (GameCanvas.keyStates[2] > 0) {
                        if (GameCanvas.cursorRow < 3) {
                            GameCanvas.prevCursorRow = GameCanvas.cursorRow;
                            GameCanvas.cursorRow++;
                        }
                        GameCanvas.moveLocked = true;
                        GameCanvas.lastMoveTime = (int) GameCanvas.clockMillis;
                    } else if (GameCanvas.keyStates[5] < 0) {
                        // In mode2 0 the piece under the cursor is rotated in place. In mode2 1 a
                        // piece is placed and the flow recomputed, so the flow redraw is flagged.
                        if (GameCanvas.mode2 == 0) {
                            // The grid is stored row by row with 7 columns (cursorCol 0..6) and 4
                            // rows (cursorRow 0..3), so row 2, column 5 is index 2 * 7 + 5 = 19.
                            GameCanvas.pipeGrid[GameCanvas.cursorRow * 7 + GameCanvas.cursorCol] = GameCanvas.rotatePipe(GameCanvas.pipeGrid[GameCanvas.cursorRow * 7 + GameCanvas.cursorCol], 1);
                        } else if (GameCanvas.mode2 == 1) {
                            GameCanvas.placePipe(GameCanvas.cursorCol, GameCanvas.cursorRow);
                            GameCanvas.refreshFlow();
                            GameCanvas.boardRedraw = true;
                        }
                        // Visited marks are cleared before every pair of traces, here and when the
                        // board is set up. Only the first trace's result decides a solve; the
                        // reverse trace's result is ignored.
                        GameCanvas.clearVisited();
                        // A connection from cell (6, 3), where the cursor starts, to cell (0, 0)
                        // ends the round as won. puzzleSolved and resultTime are set before state
                        // 12 so the result screens can time from here.
                        if (GameCanvas.traceConnection(6, 3, 1, 0, 0, 4)) {
                            GameCanvas.puzzleSolved = true;
                            GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                            GameCanvas.drawCell(GameCanvas.cursorRow, GameCanvas.cursorCol);
                            GameCanvas.drawCountdown(0);
                            setGameState(12);
                        }

                        GameCanvas.moveLocked = true;
                        GameCanvas.lastMoveTime = (int) GameCanvas.clockMillis;

                        GameCanvas.traceConnection(0, 0, 4, 6, 3, 1);
                        GameCanvas.playing = true;
                    }

                }
                if (GameCanvas.keyStates[13] < 0) {
                    GameCanvas.screenReady = false;
                    setGameState(14);
                }
                // The round is lost after 50000 ms. The check needs a started timer, so a board
                // reopened with unlockedLevel at -1 never times out. It runs after the solve check
                // in the same frame.
                if (GameCanvas.timeLeft > 50000 && GameCanvas.unlockedLevel != -1 && GameCanvas.unlockedLevel > 0) {
                    GameCanvas.puzzleSolved = false;
                    setGameState(12);
                }
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                GameCanvas.drawSoftkeys();
                GameCanvas.drawHudOverlay(false, 18);
                GameCanvas.presentFrame();
                break;
            case 11:
                if (GameCanvas.gameOverFlag) {
                    GameCanvas.redrawPaused();
                    if (GameCanvas.puzzleSolved == false) {
                        GameCanvas.drawPipeHud();
                    }
                } else {
                    boolean menuShown = false;
                    if (GameCanvas.bonusFlag == false) {
                        // bonusFlag makes resultTime get stamped only once, on the first frame of
                        // this screen.
                        GameCanvas.bonusFlag = true;
                        GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                    }
                    if (GameCanvas.puzzleSolved == true) {
                        GameCanvas.drawPipeBackground(true, false);
                        GameCanvas.graphics.setClip(0, 61, 240, 54);
                        GameCanvas.drawEffects();
                        GameCanvas.drawParticles(false, 118, false);
                        if (GameCanvas.resultShown == false) {
                            GameCanvas.resultShown = true;
                        }
                        if (GameCanvas.flowActive == false) {
                            GameCanvas.drawSolvedStill();
                        } else {
                            GameCanvas.drawSolvedFlowing();
                        }
                        GameCanvas.hudState = 10;
                        if (GameCanvas.keyStates[13] < 0) {
                            GameCanvas.screenReady = false;
                            setGameState(14);
                        }
                    } else {
                        GameCanvas.drawTimeUp();
                        // After a loss, the two-item menu appears only 2000 ms after resultTime.
                        if (GameCanvas.elapsedSince(GameCanvas.resultTime) > 2000) {
                            menuShown = true;
                            GameCanvas.moveLocked = false;

                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.drawMenuBox(215, true, 156, 2, GameCanvas.menuCursor, -1, 48, 204, 144, true, 0);
                            if (GameCanvas.keyStates[1] < 0) {
                                // The menu wraps: up from 0 goes to 1, and the modulo below takes
                                // down from 1 to 0.
                                GameCanvas.menuCursor--;
                                if (GameCanvas.menuCursor < 0) {
                                    GameCanvas.menuCursor = 1;
                                }
                            } else if (GameCanvas.keyStates[2] < 0) {
                                GameCanvas.menuCursor = (GameCanvas.menuCursor + 1) % 2;
                            }

                            GameCanvas.drawMenuSoftkeys(false, false);
                        }
                    }

                    GameCanvas.graphics.setClip(0, 0, 240, 320);

                    if (GameCanvas.puzzleSolved == true) {
                        GameCanvas.drawSoftkeys();
                        // The menu soft keys are drawn 16 pixels higher, and the translation is
                        // undone straight after so later drawing is not shifted.
                        GameCanvas.graphics.translate(0, -16);
                        GameCanvas.drawMenuSoftkeys(false, false);
                        GameCanvas.graphics.translate(0, 16);
                        GameCanvas.drawHudOverlay(false, 18);
                    }

                    // Confirm is accepted at once after a win, but after a loss only once the menu
                    // is on screen.
                    if (GameCanvas.keyStates[5] < 0 && ((GameCanvas.puzzleSolved == false && menuShown == true) || (GameCanvas.puzzleSolved == true))) {
                        // Item 0 of the loss menu retries. Item 1, or any confirm after a win,
                        // leaves through state 14.
                        if (GameCanvas.puzzleSolved == false && GameCanvas.menuCursor != 1) {
                            // Retry keeps the current board and turns the timer off by setting
                            // unlockedLevel to -1. Every timed check in state 10 skips that value.
                            GameCanvas.unlockedLevel = -1;
                            GameCanvas.flowActive = false;
                            setGameState(10);
                            GameCanvas.clearVisited();
                            GameCanvas.traceConnection(6, 3, 1, 0, 0, 4);
                            GameCanvas.traceConnection(0, 0, 4, 6, 3, 1);
                            GameCanvas.drawPipeBackground(false, false);
                            GameCanvas.drawTimer(0, false);
                            GameCanvas.drawBoard(false);
                        } else {
                            GameCanvas.clearKeys();
                            GameCanvas.graphics.translate(GameCanvas.graphics.getTranslateX(), GameCanvas.graphics.getTranslateY());
                            setGameState(14);
                        }
                    }

                    GameCanvas.presentFrame();
                    break;
                }
                break;
            case 12:
                // State 12 lasts one frame: it draws the final board and score panel, then hands
                // over to state 13.
                GameCanvas.finishPipeGame();
                GameCanvas.traceConnection(0, 0, 4, 6, 3, 1);
                GameCanvas.drawBoard(false);
                GameCanvas.drawTimeBar(GameCanvas.timeLeft);
                GameCanvas.drawFinalBoard();
                GameCanvas.clearKeys();
                GameCanvas.drawScorePanel(0, 0, 99, 0, 3);
                GameCanvas.resultShown = false;
                GameCanvas.flowActive = false;
                GameCanvas.layoutDone = false;
                // Draws a 6-pixel-wide bar with a 4-pixel bar inset by one pixel on each side,
                // clipped to that area. The full clip is restored after.
                GameCanvas.graphics.setClip(184, 225, 16, 29);
                GameCanvas.graphics.setColor(6336728);
                GameCanvas.graphics.fillRect(189, 225, 6, 29);
                GameCanvas.graphics.setColor(11591928);
                GameCanvas.graphics.fillRect(190, 225, 4, 29);
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                GameCanvas.clearVisited();
                setGameState(13);
                GameCanvas.drawSoftkeys();
                GameCanvas.drawHudOverlay(false, 18);
                GameCanvas.presentFrame();
                break;
            case 13:
                if (GameCanvas.gameOverFlag) {
                    GameCanvas.redrawPaused();
                } else if (GameCanvas.puzzleSolved == true) {
                    // When the win animation ends, the same two-layer bar is drawn at this spot
                    // and the result screen (state 11) follows.
                    if (GameCanvas.animateResult()) {
                        GameCanvas.graphics.setColor(6336728);
                        GameCanvas.graphics.fillRect(45, 116, 6, 13);
                        GameCanvas.graphics.setColor(11591928);
                        GameCanvas.graphics.fillRect(46, 116, 4, 13);
                        setGameState(11);
                    }
                    GameCanvas.drawHudOverlay(false, 18);
                    if (GameCanvas.keyStates[13] < 0) {
                        GameCanvas.screenReady = false;
                        setGameState(14);
                    }
                } else {
                    GameCanvas.drawTimeUp();
                    // resultTime is restamped here so the 2000 ms menu delay in state 11 counts
                    // from the end of the fail animation. menuCursor 0 preselects retry.
                    if (GameCanvas.failAnimDone) {
                        GameCanvas.puzzleSolved = false;
                        GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                        GameCanvas.menuCursor = 0;
                        GameCanvas.timerDrawn = false;
                        setGameState(11);
                    }
                }
                GameCanvas.presentFrame();
                break;
            case 14:
                GameCanvas.firstRun2 = false;
                // Unloading takes two frames. The first only draws the loading bar, so it is on
                // screen before the blocking unload on the next frame.
                if (!GameCanvas.screenReady) {
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    GameCanvas.headerDrawn = false;
                    GameCanvas.progressValue = 1;
                    GameCanvas.drawLoadingBar(false, false);
                    GameCanvas.screenReady = true;
                } else {
                    GameCanvas.inputDelay = 0;
                    // unloadStep is called until it sets inputDelay to -1; nothing else in this
                    // loop ends it.
                    while (GameCanvas.inputDelay != -1) {
                        GameCanvas.unloadStep(false);
                    }
                    ScreenUtil.log("AFTER MASSIVE UNLOADING AFTER PIPE GAME");
                    GameCanvas.returnToGame();
                }
                break;
            case 21:
                if (GameCanvas.screenInvalidated) {
                    GameCanvas.screenReady = false;
                }
                if (GameCanvas.elapsedSince(GameCanvas.messageFrames) < 1000) {
                    GameCanvas.drawLoadingScreen(GloftDEHO.getString(52), true);
                    GameCanvas.screenReady = false;
                } else if (!GameCanvas.screenReady) {
                    GameCanvas.drawMinigameIntro(101, 230, 15, 102, 13, 103, true, 9);
                    GameCanvas.screenReady = true;
                } else {
                    if (!GameCanvas.animating2) {
                        GameCanvas.loadTomGame();
                        System.gc();
                        GameCanvas.animating2 = true;
                    }
                    GameCanvas.drawMinigameIntro(101, 230, 15, 102, 13, 103, false, 9);
                    if (GameCanvas.keyStates[5] < 0 && GameCanvas.animating2) {
                        setGameState(22);
                        GameCanvas.startTomGame();
                        GameCanvas.phaseStartTime2 = (int) GameCanvas.clockMillis;
                        GameCanvas.firstRun2 = false;
                    }
                }
                // frameLimit is set to 10 on every frame of this intro. Leaving through state 23
                // sets it back to -1.
                GameCanvas.frameLimit = 10;
                break;
            case 22:
                boolean drawn = false;
                // phase2 0 is live play, timed from phaseStartTime2. Phases 1 and 2 redraw the
                // game frozen at prevPhase and then run a closing sequence.
                if (GameCanvas.phase2 == 0) {
                    GameCanvas.updateTomGame(GameCanvas.elapsedSince(GameCanvas.phaseStartTime2));
                    GameCanvas.drawTomGame(GameCanvas.elapsedSince(GameCanvas.phaseStartTime2), true);
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    GameCanvas.drawTomHud();
                    GameCanvas.checkTomGame(GameCanvas.elapsedSince(GameCanvas.phaseStartTime2));
                } else if (GameCanvas.phase2 == 1) {
                    GameCanvas.playerY = 240;
                    GameCanvas.blinkState = true;
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 240, 320);
                    GameCanvas.drawTomGame(GameCanvas.prevPhase, false);
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    // For phaseCounter 0..40 the caption plays. After that the message box waits
                    // for confirm and leaves through state 23.
                    if (GameCanvas.phaseCounter <= 40) {
                        GameCanvas.playerFrame = 9;
                        GameCanvas.bladeY = 10;
                        GameCanvas.drawSprite(GameCanvas.graphics, 26, 3, 0, 320, GameCanvas.sprites, true);
                        GameCanvas.drawCaption(105, 0, 0, true);
                        GameCanvas.effectsActive = true;
                        GameCanvas.actionDone = false;
                    } else {
                        GameCanvas.actionDone = false;
                        GameCanvas.drawMessageBox(108, 0);
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.screenReady = false;
                            setGameState(23);
                        }
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getString(9), 120, 310, 3, 1, true);
                    }
                    GameCanvas.drawHudOverlay(false, 18);
                    GameCanvas.phaseCounter++;
                } else if (GameCanvas.phase2 == 2) {
                    GameCanvas.playerY = 240;
                    GameCanvas.blinkState = true;
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 240, 320);
                    GameCanvas.drawTomGame(GameCanvas.prevPhase, false);
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    // The shake moves targetY2 by -30, +20, -20 and +30 over counter values 0..9,
                    // so it ends where it began. The target then slides right 4 per frame until
                    // targetX2 passes 250.
                    if (GameCanvas.phaseCounter <= 2) {
                        GameCanvas.targetY2 -= 10;
                    } else if (GameCanvas.phaseCounter <= 4) {
                        GameCanvas.targetY2 += 10;
                    } else if (GameCanvas.phaseCounter <= 6) {
                        GameCanvas.targetY2 -= 10;
                    } else if (GameCanvas.phaseCounter <= 9) {
                        GameCanvas.targetY2 += 10;
                    } else if (GameCanvas.targetX2 <= 250) {
                        GameCanvas.targetX2 += 4;
                    } else if (GameCanvas.phaseCounter <= 50) {
                        GameCanvas.playerFrame = 9;
                        GameCanvas.bladeY = 10;
                        GameCanvas.drawSprite(GameCanvas.graphics, 26, 4, 0, 320, GameCanvas.sprites, true);
                        GameCanvas.drawCaption(106, 0, 0, true);
                        GameCanvas.actionDone = false;
                    } else {
                        GameCanvas.drawMessageBox(107, 0);
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.screenReady = false;
                            setGameState(23);
                        }
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getString(9), 120, 310, 3, 1, true);
                    }

                    GameCanvas.drawHudOverlay(false, 18);
                    GameCanvas.phaseCounter++;
                }
                if (GameCanvas.effectsActive) {
                    GameCanvas.drawEffects();
                    GameCanvas.drawParticles(true, 320, true);
                }
                if (GameCanvas.keyStates[13] < 0) {
                    GameCanvas.screenReady = false;
                    setGameState(14);
                }
                break;
            case 23:
                GameCanvas.firstRun2 = false;
                if (!GameCanvas.screenReady) {
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    GameCanvas.headerDrawn = false;
                    GameCanvas.progressValue = 0;
                    GameCanvas.drawLoadingBar(false, false);
                    GameCanvas.screenReady = true;
                } else {
                    // Unlike state 14, this frees the minigame data before the step-by-step
                    // unload.
                    GameCanvas.unloadMinigame();
                    GameCanvas.inputDelay = 0;
                    while (GameCanvas.inputDelay != -1) {
                        GameCanvas.unloadStep(false);
                    }
                    ScreenUtil.log("AFTER MASSIVE UNLOADING AFTER TOM GAME");
                    GameCanvas.returnToGame();
                }
                GameCanvas.frameLimit = -1;
                break;
            case 30:
                // State 30 starts a backward transition (-1) and draws one frame of it. State 32
                // keeps stepping it.
                GameCanvas.startTransition(-1);
                GameCanvas.dialogOn = false;
                GameCanvas.pendingRedraw = false;
                // bonusFlag makes the scene draw only once as the transition backdrop. State 32
                // clears the flag when the transition ends.
                if (GameCanvas.bonusFlag == false) {
                    GameCanvas.bonusFlag = true;
                    LevelBuilder.drawScene(GameCanvas.graphics);
                }
                if (GameCanvas.transitionDone == false) {
                    GameCanvas.stepTransition(-1);
                }
                GameCanvas.buttonState = 0;
                GameCanvas.drawTopBar(true, GameCanvas.titleFlag);
                GameCanvas.drawBottomBar(true);
                setGameState(32);
                break;
            case 29:
                GameCanvas.pendingKey = -1;
                GameCanvas.startTransition(1);
                if (GameCanvas.transitionDone == false) {
                    GameCanvas.stepTransition(1);
                }
                GameCanvas.drawTopBar(true, false);
                GameCanvas.drawBottomBar(true);
                setGameState(31);
                break;
            case 31:
                if (GameCanvas.transitionDone == false) {
                    GameCanvas.stepTransition(1);
                    GameCanvas.graphics.setClip(120, 0, 120, 20);
                    GameCanvas.drawTopBar(false, GameCanvas.titleFlag);
                    GameCanvas.graphics.setClip(0, 0, 120, 20);
                    GameCanvas.drawBottomBar(false);
                } else {
                    // messageFrames is stamped as the forward transition ends, so the next
                    // screen's 1000 ms loading text (states 9 and 21) counts from here.
                    GameCanvas.messageFrames = (int) GameCanvas.clockMillis;
                    GameCanvas.buttonState = 0;
                    setGameState(GameCanvas.nextScreen);
                }
                break;
            case 32:
                if (GameCanvas.bonusFlag == false) {
                    GameCanvas.bonusFlag = true;
                    LevelBuilder.drawScene(GameCanvas.graphics);
                }
                if (GameCanvas.transitionDone == false) {
                    GameCanvas.stepTransition(-1);
                    GameCanvas.graphics.setClip(120, 0, 120, 20);
                    GameCanvas.drawTopBar(false, GameCanvas.titleFlag);
                    GameCanvas.graphics.setClip(0, 0, 120, 20);
                    GameCanvas.drawBottomBar(false);
                } else {
                    GameCanvas.graphics.setClip(0, 20, 240, 280);
                    // On completion the target state takes its substep from nextSubState, and the
                    // per-screen flags are reset so it starts fresh.
                    setGameState(GameCanvas.nextScreen);
                    GameCanvas.bgCached = false;
                    GameCanvas.bonusFlag = false;
                    GameCanvas.loopCount = GameCanvas.nextSubState;
                    GameCanvas.pendingLoopCount = -1;
                    GameCanvas.stateStartTime = (int) GameCanvas.clockMillis;
                    GameCanvas.screenReady = false;
                }
                break;
            case 45:
                // levelNumber counts from 1 while autoPlayLevels is indexed from 0, so levelNumber
                // must be at least 1.
                boolean autoPlay = GameCanvas.autoPlayLevels[GameCanvas.levelNumber - 1];
                switch (GameCanvas.loopCount) {
                    case 156:
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.actionDone = false;
                            GameCanvas.layoutDone = false;
                            GameCanvas.bonusFlag = true;
                            GameCanvas.menuCursor = 0;
                            GameCanvas.prepareScreen(true);
                            GameCanvas.menuTimer = (int) GameCanvas.clockMillis;
                            GameCanvas.autoChoice = -1;
                        }
                        LevelBuilder.drawScene(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawTopBar(true, GameCanvas.titleFlag);
                        GameCanvas.drawBottomBar(true);
                        if (GameCanvas.autoPlayLevels[GameCanvas.levelNumber - 1]) {
                            GameCanvas.fillRect(0, 20, 240, 15, 0);
                            GameCanvas.fillRect(0, 285, 240, 15, 0);
                            GameCanvas.drawAutoPlayBanner();
                        }
                        GameCanvas.updateHud();
                        GameCanvas.drawLevelMap(GameCanvas.levelNumber, true);
                        GameCanvas.drawLevelInfo(GameCanvas.levelNumber, 0, 0, GameCanvas.autoPlayLevels[GameCanvas.levelNumber - 1], true, GameCanvas.autoPlayLevels[GameCanvas.levelNumber - 1]);
                        if (GameCanvas.autoPlayLevels[GameCanvas.levelNumber - 1] == false && GameCanvas.keyStates[14] >= 0) {
                            GameCanvas.drawLevelSoftkeys(false);
                        }
                        boolean skipped = false;
                        boolean confirmed = false;
                        boolean cancelled = false;
                        if (autoPlay) {
                            // While autoChoice is -1 the hint is shown and hintVisible is cleared
                            // every frame.
                            if (GameCanvas.autoChoice == -1) {
                                GameCanvas.showHint(true, true, true);
                                GameCanvas.hintVisible = false;
                            }
                            // the automatic choice moves one entry every half second
                            if ((int) (GameCanvas.clockMillis - GameCanvas.menuTimer) >= 500) {
                                // If autoChoice is still -1 after 500 ms, the menu is cancelled.
                                // Otherwise the cursor steps one entry toward autoChoice every 500
                                // ms and confirms on arrival: from 0 with choice 2, the confirm
                                // comes at about 1500 ms.
                                if (GameCanvas.autoChoice == -1) {
                                    cancelled = true;
                                } else if (GameCanvas.autoChoice > GameCanvas.menuCursor) {
                                    GameCanvas.menuCursor++;
                                } else if (GameCanvas.autoChoice < GameCanvas.menuCursor) {
                                    GameCanvas.menuCursor--;
                                } else {
                                    confirmed = true;
                                }
                                GameCanvas.menuTimer = (int) GameCanvas.clockMillis;
                            }
                        } else if (GameCanvas.keyStates[1] < 0 && GameCanvas.menuCursor > 0) {
                            GameCanvas.menuCursor--;
                        } else if (GameCanvas.keyStates[2] < 0 && GameCanvas.menuCursor < 5) {
                            GameCanvas.menuCursor++;
                        } else {
                            confirmed = GameCanvas.keyStates[5] < 0;
                            cancelled = GameCanvas.keyStates[13] < 0;
                        }
                        if (confirmed) {
                            boolean closeMenu = true;
                            // An entry with no action for this level (-1) records a refusal with
                            // its time and leaves the menu open.
                            if (GameCanvas.getMenuAction(GameCanvas.levelNumber, GameCanvas.menuCursor) == -1) {
                                GameCanvas.choiceDenied = true;
                                GameCanvas.choiceDeniedTime = (int) GameCanvas.clockMillis;
                                closeMenu = false;
                            } else {
                                switch (GameCanvas.menuCursor) {
                                    case 0:
                                        setGameState(8);
                                        GameCanvas.entryMode = 1;
                                        GameCanvas.bonusFlag = false;
                                        GameCanvas.cameraReset = true;
                                        GameCanvas.loopCount = 55;
                                        GameCanvas.pendingLoopCount = 55;
                                        GameCanvas.logAction(GameCanvas.levelNumber, 10, false);
                                        break;
                                    case 1:
                                        GameCanvas.startCutscene(4, false);
                                        GameCanvas.cutsceneActive = true;
                                        setGameState(8);
                                        GameCanvas.loopCount = 64;
                                        GameCanvas.bonusFlag = false;
                                        GameCanvas.logAction(GameCanvas.levelNumber, 15, true);
                                        break;
                                    case 2:
                                        // Entries 2 and 4 need the player character idle
                                        // (actionState 0). Otherwise the menu stays open and
                                        // nothing happens.
                                        if (GameCanvas.characters[GameCanvas.playerIndex].actionState == 0) {
                                            GameCanvas.setCharacterAction(GameCanvas.playerIndex, 20);
                                            setGameState(46);
                                            GameCanvas.loopCount = 17;
                                            GameCanvas.bonusFlag = false;
                                            GameCanvas.characters[GameCanvas.playerIndex].locked = true;
                                            GameCanvas.characters[GameCanvas.playerIndex].animId = 8;
                                            GameCanvas.characters[GameCanvas.playerIndex].facing = 3;
                                            // actionA and actionB are set to this screen's id (45)
                                            // and its closing step (157).
                                            GameCanvas.actionA = 45;
                                            GameCanvas.actionB = 157;
                                            GameCanvas.logAction(GameCanvas.levelNumber, 20, true);
                                        } else {
                                            closeMenu = false;
                                        }
                                        break;
                                    case 3:
                                        GameCanvas.startDialog(5, 0);
                                        setGameState(46);
                                        GameCanvas.loopCount = 22;
                                        GameCanvas.bonusFlag = false;
                                        GameCanvas.actionA = 45;
                                        GameCanvas.actionB = 157;
                                        GameCanvas.logAction(GameCanvas.levelNumber, 25, true);
                                        break;
                                    case 4:
                                        if (GameCanvas.characters[GameCanvas.playerIndex].actionState == 0) {
                                            setGameState(46);
                                            GameCanvas.loopCount = 170;
                                            GameCanvas.bonusFlag = false;
                                            GameCanvas.actionA = 45;
                                            GameCanvas.actionB = 157;
                                            GameCanvas.logAction(GameCanvas.levelNumber, 30, true);
                                        } else {
                                            closeMenu = false;
                                        }
                                        break;
                                    case 5:
                                        GameCanvas.loopCount = 157;
                                        break;
                                }
                            }
                            if (closeMenu) {
                                GameCanvas.closeLevelMenu();
                            }
                        } else if (cancelled) {
                            GameCanvas.loopCount = 157;
                        }
                        GameCanvas.drawLevelMenuFooter(confirmed);
                        break;
                    case 157:
                        // With bonusFlag clear, step 157 takes two frames: one to close the menu,
                        // one to return to state 8 at step 53. With bonusFlag already set, it
                        // returns at once.
                        if (GameCanvas.bonusFlag == false) {
                            GameCanvas.bonusFlag = true;
                            GameCanvas.closeLevelMenu();
                        } else {
                            setGameState(8);
                            GameCanvas.returnTime = (int) GameCanvas.clockMillis;
                            GameCanvas.loopCount = 53;
                            GameCanvas.bonusFlag = false;
                        }
                        break;
                }
                break;
            case 48:
                switch (GameCanvas.loopCount) {
                    case 101:
                        if (GameCanvas.bonusFlag == false) {
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.fillRect(0, 0, 240, 320, 0);
                            GameCanvas.graphics.drawImage(GameCanvas.images[0], 120, 160, 3);

                            if (GameCanvas.dataPacks != null) {
                                GameCanvas.dataPacks = null;
                            }
                            // Every entry to this step builds a fresh 14-slot pack table.
                            GameCanvas.dataPacks = new SpriteSet[14];
                            GloftDEHO.loadStringTable("/27", 0, false);
                            GloftDEHO.loadStringTableKind("/27", 3, 1, true);

                            // lastInputTime starts the 3000 ms minimum checked when loading ends
                            // with loadingFlag set.
                            GameCanvas.lastInputTime = (int) GameCanvas.clockMillis;

                            GameCanvas.bonusFlag = false;
                            GameCanvas.fadeOut = 0;
                            GameCanvas.menuReady = false;
                            GameCanvas.settingsLoaded = true;
                            GameCanvas.loopCount = 102;
                        }
                        break;
                    case 102:
                        if (GameCanvas.screenInvalidated && GameCanvas.menuReady) {
                            GameCanvas.headerDrawn = true;
                        }
                        try {
                            // One loading step runs per frame so the bar can be redrawn between
                            // steps. A step that throws skips the increment and runs again on the
                            // next frame.
                            switch (GameCanvas.fadeOut) {
                                case 0:
                                    GameCanvas.initMenu();
                                    GameCanvas.loadFont(0, 4);
                                    GameCanvas.setFont(0, GameCanvas.fonts[0]);
                                    break;
                                case 1:
                                    GameCanvas.loadPack("/6", 2, false);
                                    if (GameCanvas.menuValues != null) {
                                        GameCanvas.menuValues = null;
                                    }
                                    GameCanvas.menuValues = new int[3];
                                    if ((GameCanvas.loadingFlag)) {
                                        GameCanvas.loadPack("/6", 3, false);
                                        GameCanvas.loadPack("/6", 4, true);
                                    } else {
                                        GloftDEHO.openResource("/33");
                                        GloftDEHO.preparePlayer(0);
                                        GloftDEHO.preparePlayer(6);
                                        GloftDEHO.closeResource();
                                        System.gc();
                                    }
                                    GloftDEHO.closeResource();
                                    GameCanvas.cursorGroup = 0;
                                    ScreenUtil.log("MAIN MENU LOAD ENDED");
                                    break;
                                case 2:
                                    break;
                            }
                            GameCanvas.fadeOut++;
                        } catch (Exception exception) {
                            System.out.println("exception : " + exception);
                            exception.printStackTrace();
                        }
                        if (GameCanvas.menuReady) {
                            // Integer arithmetic: fadeOut 1, 2 and 3 give 5, 10 and 15.
                            GameCanvas.progressValue = (100 * GameCanvas.fadeOut / 2) / 10;
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.drawLoadingBar(false, false);
                        } else if (GameCanvas.screenInvalidated) {
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.fillRect(0, 0, 240, 320, 0);
                            GameCanvas.graphics.drawImage(GameCanvas.images[0], 120, 160, 3);
                        }
                        // Loading ends once steps 0..2 have run. With loadingFlag set, it also
                        // waits until 3000 ms after lastInputTime and then shows the splash pages
                        // (160, 161) instead of the pending step.
                        if (GameCanvas.fadeOut >= 3 && (GameCanvas.loadingFlag == false || GameCanvas.clockMillis - GameCanvas.lastInputTime >= 3000)) {
                            GameCanvas.bonusFlag = false;
                            if (GameCanvas.loadingFlag) {
                                GameCanvas.loopCount = 160;
                                GameCanvas.menuTimer = (int) GameCanvas.clockMillis;
                            } else {
                                // Otherwise loading resumes at pendingLoopCount. Step 106 restarts
                                // the music, and step 109 needs prepareContinue first.
                                GameCanvas.loopCount = GameCanvas.pendingLoopCount;
                                if (GameCanvas.loopCount == 106) {
                                    GameCanvas.playMusic(0, 0, 1);
                                }
                                if (GameCanvas.loopCount == 109) {
                                    GameCanvas.prepareContinue();
                                }
                            }
                        }
                        GameCanvas.firstRun2 = false;
                        break;
                    case 103:
                        if (GameCanvas.screenInvalidated) {
                            GameCanvas.bonusFlag = false;
                        }
                        if (GameCanvas.bonusFlag == false) {
                            GameCanvas.fillRect(0, 0, 240, 320, 0);
                            GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getStringOfKind(1, 1), 120, 58, 3, 1, true);
                            // Each choice is centred on a third of the width: group 0 gives 240 *
                            // 1 / 3 - 2 = 78 and group 1 gives 158, under the labels at 82 and
                            // 159.
                            GameCanvas.graphics.drawImage(GameCanvas.images[2], 240 * (1 + (int) GameCanvas.cursorGroup) / 3 - 2, 320 - 42, 10);
                            GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getStringOfKind(2, 1), 82, 280, 3, 1, (int) GameCanvas.cursorGroup == 0);
                            GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getStringOfKind(3, 1), 159, 280, 3, 1, (int) GameCanvas.cursorGroup == 1);
                            GameCanvas.bonusFlag = true;
                            GameCanvas.requestRepaint();
                        }
                        // Left or right toggles between the two choices. Clearing bonusFlag
                        // repaints the prompt.
                        if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[4] < 0) {
                            GameCanvas.cursorGroup = (byte) ((GameCanvas.cursorGroup + 1) % 2);
                            GameCanvas.bonusFlag = false;
                        }
                        if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[14] < 0) {
                            GameCanvas.prepareScreen(true);
                            // The left choice (cursorGroup 0) sets logEnabled; the right one
                            // clears it.
                            GameCanvas.logEnabled = (int) GameCanvas.cursorGroup == 0;

                            GameCanvas.playMusic(0, 0, 1);
                            GameCanvas.bonusFlag = false;
                            GameCanvas.loopCount = 104;
                        }
                        break;
                    case 104:
                        if (GameCanvas.bonusFlag == false) {
                            GameCanvas.prepareScreen(true);
                            GameCanvas.bonusFlag = true;
                        }
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.loadDataPack(2, 0, GameCanvas.dataPacks);
                        GameCanvas.drawSprite(GameCanvas.graphics, 71, 0, 0, 0, GameCanvas.sprites, true);
                        GameCanvas.loadDataPack(3, 0, GameCanvas.dataPacks);
                        GameCanvas.drawSprite(GameCanvas.graphics, 72, 0, 0, 160, GameCanvas.sprites, true);
                        // The hint box is two pixels taller than the font metric, and the mask
                        // keeps the value in 0..255. A metric of 14 gives 16.
                        int hintHeight = (2 + GameCanvas.fonts[0].metrics[0]) & 0xff;
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawSprite(GameCanvas.graphics, 69, 0, 120, 160, GameCanvas.sprites, true);
                        GameCanvas.introDone2 = false;
                        // Without confirm, the prompt blinks every 500 ms. Confirm moves on to the
                        // intro at step 105.
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[14] >= 0) {
                            GameCanvas.blink(500);
                        } else {
                            GameCanvas.blinkState = false;
                            GameCanvas.bonusFlag = false;
                            GameCanvas.loopCount = 105;
                        }
                        if (GameCanvas.blinkState) {
                            GameCanvas.fillRect(60, 320 - hintHeight - 10, 120, hintHeight, 0);
                            GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getStringOfKind(5, 1), 120, 310, 33, 1, true);
                        }
                        break;
                    case 105:
                        if (GameCanvas.bonusFlag == false) {
                            GameCanvas.menuCursor = 0;
                            GameCanvas.lastInputTime = (int) GameCanvas.clockMillis;
                            GameCanvas.bonusFlag = true;
                        } else {
                            GameCanvas.graphics.setClip(0, 74, 240, 246);
                            GameCanvas.loadDataPack(2, 0, GameCanvas.dataPacks);
                            GameCanvas.drawSprite(GameCanvas.graphics, 71, 0, 0, 0, GameCanvas.sprites, true);
                            GameCanvas.loadDataPack(3, 0, GameCanvas.dataPacks);
                            GameCanvas.drawSprite(GameCanvas.graphics, 72, 0, 0, 160, GameCanvas.sprites, true);
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            // When the intro finishes, the menu opens on item 1 if cellLevels[0]
                            // is at least 2, otherwise on item 0.
                            if (GameCanvas.updateIntro(false)) {
                                if (GameCanvas.cellLevels[0] >= 2) {
                                    GameCanvas.cursorGroup = 1;
                                } else {
                                    GameCanvas.cursorGroup = 0;
                                }
                                GameCanvas.clipFull = false;
                                GameCanvas.needsRedraw = true;
                                GameCanvas.bonusFlag = false;
                                GameCanvas.loopCount = 106;
                                GameCanvas.playMusic(0, 0, 1);
                            }
                        }
                        break;
                    case 106:
                        if (GameCanvas.screenInvalidated) {
                            GameCanvas.bonusFlag = false;
                        }
                        int nextState = -1;
                        if (GameCanvas.bonusFlag == false) {
                            GameCanvas.requestRepaint();
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.introDone2 = true;
                            GameCanvas.bonusFlag = true;
                        } else {
                            GameCanvas.graphics.setClip(0, 74, 240, 246);
                        }
                        // The main menu has items 0..6. Item 1 is skipped without progress
                        // (cellLevels[0] below 2), and item 2 is skipped when the extra screen is
                        // off.
                        boolean hasProgress = GameCanvas.cellLevels[0] >= 2;
                        GameCanvas.loadDataPack(2, 0, GameCanvas.dataPacks);
                        GameCanvas.drawSprite(GameCanvas.graphics, 71, 0, 0, 0, GameCanvas.sprites, true);
                        GameCanvas.loadDataPack(3, 0, GameCanvas.dataPacks);
                        GameCanvas.drawSprite(GameCanvas.graphics, 72, 0, 0, 160, GameCanvas.sprites, true);
                        if (GameCanvas.keyStates[1] < 0) {
                            // Moving up tests item 2 before item 1, so both skips can chain: from
                            // 3 with both off, the cursor lands on 0. The result clamps at 0 and
                            // does not wrap.
                            GameCanvas.cursorGroup--;
                            if (!GloftDEHO.extraScreenEnabled && GameCanvas.cursorGroup == 2) {
                                GameCanvas.cursorGroup--;
                            }
                            if (!hasProgress && GameCanvas.cursorGroup == 1) {
                                GameCanvas.cursorGroup--;
                            }
                            if (GameCanvas.cursorGroup < 0) {
                                GameCanvas.cursorGroup = 0;
                            }
                        } else if (GameCanvas.keyStates[2] < 0) {
                            // Moving down tests item 1 before item 2 for the same chaining: from 0
                            // with both off, it lands on 3. The result clamps at 6.
                            GameCanvas.cursorGroup++;
                            if (!hasProgress && GameCanvas.cursorGroup == 1) {
                                GameCanvas.cursorGroup++;
                            }
                            if (!GloftDEHO.extraScreenEnabled && GameCanvas.cursorGroup == 2) {
                                GameCanvas.cursorGroup++;
                            }
                            if (GameCanvas.cursorGroup > 6) {
                                GameCanvas.cursorGroup = 6;
                            }
                        } else if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[14] < 0) {
                            switch (GameCanvas.cursorGroup) {
                                case 0:
                                    // With progress, item 0 asks first (step 165, where
                                    // pendingLoopCount 0 means start over). Without progress it
                                    // asks about the save when one exists, or otherwise starts
                                    // level 0 directly.
                                    if (GameCanvas.cellLevels[0] >= 2) {
                                        GameCanvas.menuCursor = 1;
                                        GameCanvas.bonusFlag = false;
                                        GameCanvas.loopCount = 165;
                                        GameCanvas.pendingLoopCount = 0;
                                    } else {
                                        if (GameCanvas.hasSavedGame()) {
                                            GameCanvas.confirmSource = 0;
                                            nextState = 172;
                                        } else {
                                            GameCanvas.resumeFlag = false;
                                            GameCanvas.cursorCell = 0;
                                            LevelBuilder.levelIndex = 0;
                                            GameCanvas.fadeOut = 0;
                                            GameCanvas.headerDrawn = false;
                                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                                            GameCanvas.progressValue = 0;
                                            GameCanvas.drawLoadingBar(true, true);
                                            GameCanvas.headerDrawn = false;
                                            GloftDEHO.stopAllMusic();
                                            System.gc();
                                            setGameState(6);
                                            return;
                                        }
                                    }
                                    GameCanvas.resumeFlag = false;
                                    break;
                                case 1:
                                    if (GameCanvas.hasSavedGame()) {
                                        nextState = 172;
                                        GameCanvas.confirmSource = 1;
                                    } else {
                                        GameCanvas.resumeFlag = false;
                                        // Without a save, continue loads progress. savedValues 7
                                        // and 6 are copied only while settingsLoaded is false.
                                        nextState = 109;
                                        GameCanvas.loadGame();
                                        if (GameCanvas.settingsLoaded == false) {
                                            GameCanvas.baseScore = GameCanvas.savedValues[7];
                                            GameCanvas.helpPage = GameCanvas.savedValues[6];
                                        }
                                    }
                                    break;
                                case 2:
                                    if (GloftDEHO.extraScreenEnabled) {
                                        if (GameCanvas.dataPacks != null) {
                                            GameCanvas.dataPacks = null;
                                        }
                                        GameCanvas.dataPacks = new SpriteSet[14];
                                        // The pack and sprite tables are replaced with empty ones
                                        // (14 and 75 slots) before the extra screen opens.
                                        if (GameCanvas.sprites != null) {
                                            GameCanvas.sprites = null;
                                        }
                                        GameCanvas.sprites = new AnimatedSprite[75];
                                        GloftDEHO.openExtraScreen(GloftDEHO.getString(96), 0);
                                        GameCanvas.loopCount = 158;
                                        GameCanvas.skipIntro = true;
                                        GloftDEHO.stopAllMusic();
                                    }
                                    break;
                                case 3:
                                    nextState = 110;
                                    break;
                                case 4:
                                    nextState = 112;
                                    GameCanvas.paused3 = true;
                                    break;
                                case 5:
                                    nextState = 111;
                                    break;
                                case 6:
                                    // Item 6 asks before quitting: with pendingLoopCount at -1,
                                    // confirming in step 165 ends the application.
                                    GameCanvas.bonusFlag = false;
                                    GameCanvas.menuCursor = 1;
                                    GameCanvas.loopCount = 165;
                                    GameCanvas.pendingLoopCount = -1;
                                    break;
                            }
                        }
                        // Once the extra screen has taken over (step 158), the main menu is not
                        // drawn over it.
                        if (GameCanvas.loopCount != 158) {
                            GameCanvas.drawMainMenu(GameCanvas.introDone2);
                        }
                        if (GameCanvas.introDone2) {
                            GameCanvas.introDone2 = false;
                        }
                        if (nextState != -1) {
                            GameCanvas.bonusFlag = false;
                            GameCanvas.loopCount = nextState;
                            // Leaving the menu with logEnabled set stops sound 0, except when
                            // going to help (110). Going to 109 also unloads sounds 0 and 6.
                            if (GameCanvas.logEnabled && GameCanvas.loopCount != 110) {
                                GloftDEHO.stopSound(0);
                                GloftDEHO.resetSound(0);
                                if (GameCanvas.loopCount == 109) {
                                    GloftDEHO.unloadSound(0);
                                    GloftDEHO.unloadSound(6);
                                }
                                System.gc();
                            }

                            if (GameCanvas.loopCount == 109) {
                                GameCanvas.prepareContinue();
                            }
                            GameCanvas.lastInputTime = (int) GameCanvas.clockMillis;
                        }
                        break;
                    case 108:
                        if (GameCanvas.bonusFlag == false) {
                            GameCanvas.lastInputTime = (int) GameCanvas.clockMillis;
                            GameCanvas.bonusFlag = true;
                        } else {
                            if (GameCanvas.cellLevels[0] >= 2) {
                                GameCanvas.cursorGroup = 1;
                            } else {
                                GameCanvas.cursorGroup = 0;
                            }
                            // Help, about, options and step 109 clear reloadFonts before returning
                            // here, so the font reloads only when this step is reached another
                            // way. The flag is set again for next time.
                            if (GameCanvas.reloadFonts) {
                                GameCanvas.loadFont(0, 4);
                                GameCanvas.setFont(0, GameCanvas.fonts[0]);
                            } else {
                                GameCanvas.reloadFonts = true;
                            }
                            GameCanvas.bonusFlag = false;
                            GameCanvas.introDone2 = true;
                            GameCanvas.loopCount = 106;
                            GameCanvas.playMusic(0, 0, 1);
                        }
                        break;
                    case 109:
                        if (GameCanvas.bonusFlag == false) {
                            GameCanvas.prepareScreen(true);
                            GameCanvas.animIndex = 0;
                            GameCanvas.animReset = true;
                            GameCanvas.bonusFlag = true;
                            GameCanvas.prepareLoading();
                        }
                        if (GameCanvas.keyStates[13] < 0) {
                            GameCanvas.atEnd = false;
                            GameCanvas.bonusFlag = false;
                            GameCanvas.loopCount = 108;
                            GameCanvas.reloadFonts = false;
                        }
                        if (GameCanvas.showLevelScreen(true, -1, false)) {
                            GameCanvas.fadeOut = 0;
                            GameCanvas.headerDrawn = false;
                            setGameState(6);
                        }
                        break;
                    case 110:
                        if (GameCanvas.bonusFlag == false) {
                            GameCanvas.cursorGroup = 0;
                            GameCanvas.cursorOffset = 0;
                            GameCanvas.bonusFlag = true;
                        }
                        GameCanvas.updateHelp();
                        if (GameCanvas.keyStates[13] < 0) {
                            GameCanvas.atEnd = false;
                            GameCanvas.bonusFlag = false;
                            GameCanvas.reloadFonts = false;
                            GameCanvas.loopCount = 108;
                        }
                        break;
                    case 111:
                        if (GameCanvas.bonusFlag == false) {
                            GameCanvas.bonusFlag = true;
                            GameCanvas.pageNumber = 47;
                            GameCanvas.lastInputTime = (int) GameCanvas.clockMillis;
                            GameCanvas.atEnd = false;
                        }
                        GameCanvas.updateAbout();
                        if (GameCanvas.keyStates[13] < 0) {
                            GameCanvas.atEnd = false;
                            GameCanvas.bonusFlag = false;
                            GameCanvas.reloadFonts = false;
                            GameCanvas.loopCount = 108;
                        }
                        break;
                    case 112:
                        if (GameCanvas.bonusFlag == false) {
                            GameCanvas.cursorGroup = 0;
                            GameCanvas.cursorOffset = 0;
                            GameCanvas.bonusFlag = true;
                        }
                        GameCanvas.updateOptions();
                        if (GameCanvas.keyStates[13] < 0) {
                            GameCanvas.atEnd = false;
                            GameCanvas.bonusFlag = false;
                            GameCanvas.reloadFonts = false;
                            GameCanvas.loopCount = 108;
                        }
                        break;
                    case 158:
                        int extraKey = 0;
                        // The extra screen gets one key code per frame: 5 for confirm, 3, 4, 2 or
                        // 1 for directions, 6 for back, and 0 for none.
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[14] >= 0) {
                            if (GameCanvas.keyStates[3] < 0) {
                                extraKey = 3;
                            } else if (GameCanvas.keyStates[4] < 0) {
                                extraKey = 4;
                            } else if (GameCanvas.keyStates[2] < 0) {
                                extraKey = 2;
                            } else if (GameCanvas.keyStates[1] < 0) {
                                extraKey = 1;
                            } else if (GameCanvas.keyStates[13] < 0) {
                                extraKey = 6;
                            }
                        } else {
                            extraKey = 5;
                        }
                        boolean extraDone;
                        if (extraDone = GloftDEHO.updateExtraScreen(extraKey)) {
                            // When the extra screen reports it is done, the menu restarts at the
                            // intro step (105).
                            GameCanvas.bonusFlag = false;
                            GameCanvas.loopCount = 105;
                        } else {
                            GloftDEHO.drawExtraScreen(GameCanvas.graphics);
                        }
                        break;
                    case 160:
                        GameCanvas.fillRect(0, 0, 240, 320, 0);
                        GameCanvas.graphics.drawImage(GameCanvas.images[3], 122, 113, 3);
                        GameCanvas.graphics.drawImage(GameCanvas.images[4], 120, 106 + GameCanvas.images[3].getHeight() + 7, 17);
                        // Each splash page shows for at least 1000 ms and at most 3000 ms. A
                        // confirm after the first 1000 ms skips the rest.
                        if (GameCanvas.clockMillis - GameCanvas.menuTimer < 3000 && (GameCanvas.keyStates[5] >= 0 || GameCanvas.clockMillis - GameCanvas.menuTimer < 1000)) {
                            break;
                        }
                        GameCanvas.menuTimer = (int) GameCanvas.clockMillis;
                        GameCanvas.loopCount = 161;
                        GameCanvas.requestRepaint();
                        break;
                    case 161:
                        GameCanvas.fillRect(0, 0, 240, 320, 0);
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameCanvas.wrapText(0, GloftDEHO.getStringOfKind(46, 1), 210, false), 120, 160, 3, 1, false);
                        if (GameCanvas.clockMillis - GameCanvas.menuTimer < 3000 && (GameCanvas.keyStates[5] >= 0 || GameCanvas.clockMillis - GameCanvas.menuTimer < 1000)) {
                            break;
                        }
                        // The splash images are released once the last page is done.
                        GameCanvas.images[0] = null;
                        GameCanvas.images[3] = null;
                        GameCanvas.images[4] = null;
                        GameCanvas.loopCount = 103;
                        GameCanvas.bonusFlag = false;
                        // cursorGroup 1 preselects the right-hand choice on the step 103 prompt.
                        GameCanvas.cursorGroup = 1;
                        GameCanvas.requestRepaint();
                        break;
                    case 162:
                        // If loadGame leaves levelToShow at -1, the story pages are skipped and
                        // play continues directly.
                        GameCanvas.levelToShow = -1;
                        GameCanvas.loadGame();
                        if (GameCanvas.levelToShow != -1) {
                            GameCanvas.scrollSpeed = 2;
                            GameCanvas.introSoundPlayed = false;
                            GameCanvas.startScroll(35);
                            GameCanvas.loopCount = 163;
                        } else {
                            GameCanvas.prepareContinue();
                            GameCanvas.loopCount = 109;
                        }
                        GameCanvas.bonusFlag = false;
                        break;
                    case 163:
                        GameCanvas.showLevelScreen(GameCanvas.bonusFlag, GameCanvas.storyPages[GameCanvas.storyPageIndex], false);
                        GameCanvas.drawScrollArrows(GameCanvas.scrollSpeed, 207, 24);
                        GameCanvas.fillRect(0, 93, 240, 3, 16777215);
                        if (GameCanvas.bonusFlag) {
                            GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameCanvas.wrapText(0, GloftDEHO.getStringOfKind(7, 1), 165, false), 75, 79, 6, 0, false);
                        }
                        if (GameCanvas.bonusFlag == false) {
                            // The page scrolls in first, and confirm is read only after it stops.
                            // The intro music starts on the first page only.
                            if (GameCanvas.updateScroll(35)) {
                                GameCanvas.bonusFlag = true;
                                GameCanvas.scrollSpeed = 0;
                                GameCanvas.lastInputTime = (int) GameCanvas.clockMillis;
                                if (GameCanvas.introSoundPlayed == false) {
                                    GameCanvas.introSoundPlayed = true;
                                    GameCanvas.playMusic(6, 0, 1);
                                }
                            }
                        } else if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[14] < 0) {
                            GameCanvas.storyPageIndex++;
                            // The story pages end at the end of storyPages or at the first 0
                            // entry.
                            if ((GameCanvas.storyPageIndex > GameCanvas.storyPages.length - 1) || GameCanvas.storyPages[GameCanvas.storyPageIndex] == 0) {
                                GameCanvas.prepareContinue();
                                GameCanvas.loopCount = 109;
                            }
                            GameCanvas.bonusFlag = false;
                        }
                        break;
                    case 165:
                        if (GameCanvas.screenInvalidated) {
                            GameCanvas.bonusFlag = false;
                            GameCanvas.menuCursor = 1;
                        }
                        if (GameCanvas.bonusFlag == false) {
                            GameCanvas.bonusFlag = true;
                            GameCanvas.introDone2 = true;
                        }
                        GameCanvas.drawConfirmDialog();
                        if (GameCanvas.keyStates[5] < 0) {
                            if (GameCanvas.menuCursor == 0) {
                                // pendingLoopCount decides what this question does. Any value but
                                // -1 resets progress and starts level 0; -1 quits the application.
                                if (GameCanvas.pendingLoopCount != -1) {
                                    GameCanvas.cursorCell = 0;
                                    LevelBuilder.levelIndex = 0;
                                    GameCanvas.fadeOut = 0;
                                    GameCanvas.headerDrawn = false;
                                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                                    GameCanvas.progressValue = 0;
                                    GameCanvas.drawLoadingBar(true, true);
                                    GameCanvas.headerDrawn = false;
                                    GloftDEHO.stopAllMusic();
                                    System.gc();
                                    GameCanvas.resetProgress();
                                    System.gc();
                                    // screenId is set directly here, not through setGameState.
                                    GameCanvas.screenId = 6;
                                    return;
                                } else {
                                    GloftDEHO.app.destroyApp(true);
                                }
                            } else {
                                GameCanvas.bonusFlag = false;
                                GameCanvas.loopCount = 108;
                            }
                        }
                        break;
                    case 169:
                        if (GameCanvas.bonusFlag == false) {
                            GameCanvas.levelToShow = LevelBuilder.levelIndex;
                            GameCanvas.prepareLevelIntro(GameCanvas.levelToShow + 1);
                            GameCanvas.bonusFlag = true;
                            GameCanvas.levelCompleteShown = false;
                            GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                            GameCanvas.clipFull = false;
                            GameCanvas.needsRedraw = true;
                            GameCanvas.introReady = false;
                            GameCanvas.clearKeys();
                        }
                        GameCanvas.showLevelScreen(GameCanvas.bonusFlag, GameCanvas.levelToShow + 1, true);
                        // The title is drawn twice, one pixel apart, with the first copy behind
                        // the second.
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getString(297), 121, 80, 17, 0, true);
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getString(297), 120, 79, 17, 1, true);
                        // Confirm works only once introReady is set.
                        if ((GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[14] < 0) && GameCanvas.introReady) {
                            GameCanvas.loopCount = 162;
                        }
                        break;
                    case 172:
                        if (GameCanvas.screenInvalidated) {
                            GameCanvas.bonusFlag = false;
                            GameCanvas.menuCursor = 1;
                        }
                        if (GameCanvas.bonusFlag == false) {
                            GameCanvas.bonusFlag = true;
                            GameCanvas.introDone2 = true;
                        }
                        GameCanvas.drawConfirm(316);
                        if (GameCanvas.keyStates[5] < 0) {
                            // Item 0 resumes the save. Item 1 deletes it, then continues
                            // (confirmSource 1) or starts over from level 0 (confirmSource 0).
                            if (GameCanvas.menuCursor == 0) {
                                GameCanvas.resumeFlag = true;
                                GameCanvas.fadeOut = 0;
                                GameCanvas.headerDrawn = false;
                                setGameState(6);
                            } else {
                                GameCanvas.deleteSave();
                                GameCanvas.resumeFlag = false;
                                if (GameCanvas.confirmSource == 1) {
                                    GameCanvas.bonusFlag = false;
                                    GameCanvas.loopCount = 109;
                                    GameCanvas.loadGame();
                                    if (GameCanvas.settingsLoaded == false) {
                                        GameCanvas.baseScore = GameCanvas.savedValues[7];
                                        GameCanvas.helpPage = GameCanvas.savedValues[6];
                                    }
                                    if (GameCanvas.logEnabled) {
                                        GloftDEHO.stopSound(0);
                                        GloftDEHO.unloadSound(0);
                                        GloftDEHO.unloadSound(6);
                                        System.gc();
                                    }
                                    GameCanvas.prepareContinue();
                                    GameCanvas.lastInputTime = (int) GameCanvas.clockMillis;
                                } else {
                                    GameCanvas.cursorCell = 0;
                                    LevelBuilder.levelIndex = 0;
                                    GameCanvas.fadeOut = 0;
                                    GameCanvas.headerDrawn = false;
                                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                                    GameCanvas.progressValue = 0;
                                    GameCanvas.drawLoadingBar(true, true);
                                    GameCanvas.headerDrawn = false;
                                    GloftDEHO.stopAllMusic();
                                    System.gc();
                                    setGameState(6);
                                }
                            }
                        }
                        break;
                }
                // This runs every frame of state 48, after the substep work.
                GameCanvas.updateMenuInput();
                // hidden key sequence that opens the level select
                if ((GameCanvas.keyStates[1] < 0 && GameCanvas.cheatStep == 0)
                        || (GameCanvas.keyStates[6] < 0 && GameCanvas.cheatStep == 1)
                        || (GameCanvas.keyStates[6] < 0 && GameCanvas.cheatStep == 2)
                        || (GameCanvas.keyStates[4] < 0 && GameCanvas.cheatStep == 3)
                        || (GameCanvas.keyStates[2] < 0 && GameCanvas.cheatStep == 4)
                        || (GameCanvas.keyStates[6] < 0 && GameCanvas.cheatStep == 5)) {
                    // Each step needs its key pressed while at that step. Other keys leave the
                    // step unchanged, and only key 11 resets it. After step 6, key 3 opens level
                    // select and key 6 sets cheatUnlocked.
                    GameCanvas.cheatStep++;
                    break;
                } else if (GameCanvas.keyStates[3] < 0 && GameCanvas.cheatStep == 6) {
                    GameCanvas.selectedLevel = 0;
                    setGameState(50);
                    break;
                } else if (GameCanvas.keyStates[6] < 0 && GameCanvas.cheatStep == 6) {
                    GameCanvas.cheatUnlocked = true;
                    break;
                } else if (GameCanvas.keyStates[11] < 0) {
                    GameCanvas.cheatStep = 0;
                    break;
                }
                break;
            case 49:
                // On an invalidated screen the backdrop is redrawn: the scene when pausing from
                // state 8, black otherwise.
                if (GameCanvas.screenInvalidated) {
                    if (GameCanvas.pendingArgs[0] == 8) {
                        LevelBuilder.drawScene(GameCanvas.graphics);
                        GameCanvas.drawBottomBar(GameCanvas.sequenceActive == false);
                        GameCanvas.drawTopBar(GameCanvas.sequenceActive == false, GameCanvas.titleFlag);
                    } else {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.graphics.fillRect(0, 0, 240, 320);
                    }
                }
                switch (GameCanvas.loopCount) {
                    case 113:
                        if (GameCanvas.bonusFlag == false) {
                            // The pause is stamped and the play time so far is added to
                            // totalPlayed. The bonusFlag guard makes this happen once per pause.
                            GameCanvas.pauseStartTime = (int) GameCanvas.clockMillis;
                            if (GameCanvas.playStartTime > 0) {
                                GameCanvas.totalPlayed += GameCanvas.elapsedSince(GameCanvas.playStartTime);
                                GameCanvas.playStartTime = 0;
                            }
                            GameCanvas.gameOverFlag = true;
                            GameCanvas.cursorGroup = 0;
                            GameCanvas.bonusFlag = true;
                        }
                        GameCanvas.drawPauseMenu();
                        GameCanvas.prevRow = GameCanvas.cursorGroup;
                        // Four items, wrapping in both directions.
                        if (GameCanvas.keyStates[1] < 0) {
                            GameCanvas.cursorGroup--;
                            if (GameCanvas.cursorGroup < 0) {
                                GameCanvas.cursorGroup = 3;
                            }
                        } else if (GameCanvas.keyStates[2] < 0) {
                            GameCanvas.cursorGroup = (byte) ((GameCanvas.cursorGroup + 1) % 4);
                        } else if (GameCanvas.keyStates[5] < 0) {
                            switch (GameCanvas.cursorGroup) {
                                case 0: {
                                    GameCanvas.bonusFlag = false;
                                    // pendingArgs holds the state to resume: [0] is the screen,
                                    // [1] the substep, [2] bonusFlag as 1 or 0, and [3]
                                    // cursorGroup.
                                    GameCanvas.cursorGroup = (byte) GameCanvas.pendingArgs[3];
                                    GameCanvas.bonusFlag = GameCanvas.pendingArgs[2] == 1;
                                    GameCanvas.loopCount = GameCanvas.pendingArgs[1];
                                    setGameState(GameCanvas.pendingArgs[0]);
                                    GameCanvas.requestRepaint();
                                    GameCanvas.gameOverFlag = true;
                                    // screenId now reflects the state set just above. Resuming
                                    // into state 35 restarts it at step 91 with all input latches
                                    // cleared, and lowers retryCount by one if it is above 0.
                                    if (GameCanvas.screenId == 35) {
                                        GameCanvas.loopCount = 91;
                                        for (int k = 0; k < GameCanvas.inputLatch.length; k++) {
                                            GameCanvas.inputLatch[k] = false;
                                        }
                                        for (int k = 0; k < GameCanvas.inputHeld.length; k++) {
                                            GameCanvas.inputHeld[k] = false;
                                        }
                                        if (GameCanvas.retryCount > 0) {
                                            GameCanvas.retryCount--;
                                        }
                                    }
                                    if (GameCanvas.logEnabled) {
                                        int resumedScreen = GameCanvas.pendingArgs[0];
                                        // Sound 0 is resumed if it was left in state 4. Otherwise
                                        // sound 7 restarts only for the listed screens and steps.
                                        if (GloftDEHO.pendingSounds[0] == 4) {
                                            GloftDEHO.resumeSound(0);
                                        } else if (resumedScreen == 35 || (resumedScreen == 8 && GameCanvas.phase == 9)
                                                || (resumedScreen == 33 && GameCanvas.loopCount != 39 && GameCanvas.loopCount != 46 && GameCanvas.loopCount != 99
                                                && GameCanvas.loopCount != 100 && GameCanvas.loopCount != 47 && GameCanvas.loopCount != 48 && GameCanvas.loopCount != 88 && GameCanvas.loopCount != 90 && GameCanvas.loopCount != 89)
                                                || (resumedScreen == 34 && (GameCanvas.loopCount != 153 && GameCanvas.loopCount != 154) && GameCanvas.loopCount != 85 && GameCanvas.loopCount != 86 && GameCanvas.loopCount != 146)) {
                                            GloftDEHO.playSound(7, 0, 1000);
                                        }
                                    }
                                    GameCanvas.totalPlayed += GameCanvas.elapsedSince(GameCanvas.pauseStartTime);
                                    GameCanvas.playStartTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.phaseStartTime2 += GameCanvas.elapsedSince(GameCanvas.pauseStartTime);
                                    // unlockedLevel holds the pipe round's start time. Shifting it
                                    // forward by the pause length keeps the pause out of timeLeft.
                                    // Example: a round started at 10000 and paused from 20000 to
                                    // 26000 now starts at 16000, so at 26000 it reads 10000 ms
                                    // elapsed, not 16000.
                                    GameCanvas.unlockedLevel += GameCanvas.elapsedSince(GameCanvas.pauseStartTime);
                                    GameCanvas.minigameStartTime += GameCanvas.elapsedSince(GameCanvas.pauseStartTime);
                                    break;
                                }
                                case 1: {
                                    // Before the quit question, every character whose flag is not
                                    // set in savedFlags has its first sprite reset to animation 0.
                                    // Flag k belongs to characters[k + 1].
                                    if (GameCanvas.savedFlags != null) {
                                        for (int k = 0; k < GameCanvas.characterCount; k++) {
                                            if (GameCanvas.hasFlag(GameCanvas.savedFlags, k) == false) {
                                                AnimatedSprite sprite = GameCanvas.characterSprites[GameCanvas.characters[k + 1].spriteIds[0]];
                                                sprite.setAnim(0);
                                            }
                                        }
                                    }
                                    GameCanvas.menuCursor = 1;
                                    // cursorGroup -1 and -2 tell step 168 which question it is
                                    // asking: -1 returns to the main menu, -2 quits.
                                    GameCanvas.cursorGroup = -1;
                                    GameCanvas.loopCount = 168;
                                    break;
                                }
                                case 2: {
                                    GameCanvas.bonusFlag = false;
                                    GameCanvas.loopCount = 167;
                                    break;
                                }
                                case 3: {
                                    GameCanvas.cursorGroup = -2;
                                    GameCanvas.menuCursor = 1;
                                    GameCanvas.loopCount = 168;
                                    break;
                                }
                            }
                        }
                        break;
                    case 114:
                        if (GameCanvas.bonusFlag == false) {
                            // Step 114 plays a forward transition, then shows the pause menu at
                            // step 113.
                            GameCanvas.startTransition(1);
                            GameCanvas.bonusFlag = true;
                            GameCanvas.transitionDone = false;
                        }
                        if (GameCanvas.transitionDone == false) {
                            GameCanvas.stepTransition(1);
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.drawTopBar(false, GameCanvas.titleFlag);
                            GameCanvas.drawBottomBar(false);
                        } else {
                            GameCanvas.bonusFlag = false;
                            GameCanvas.loopCount = 113;
                        }
                        break;
                    case 167:
                        if (GameCanvas.bonusFlag == false) {
                            GameCanvas.cursorGroup = 0;
                            GameCanvas.cursorOffset = 0;
                            GameCanvas.bonusFlag = true;
                            GameCanvas.gameOverFlag = true;
                        }
                        GameCanvas.drawPauseMenu();
                        GameCanvas.prevRow = GameCanvas.cursorGroup;
                        if (GameCanvas.keyStates[1] < 0) {
                            GameCanvas.cursorGroup--;
                            if (GameCanvas.cursorGroup < 0) {
                                GameCanvas.cursorGroup = 2;
                            }
                        } else if (GameCanvas.keyStates[2] < 0) {
                            // This submenu has three items, and only item 2 resumes.
                            GameCanvas.cursorGroup = (byte) ((GameCanvas.cursorGroup + 1) % 3);
                        } else if (GameCanvas.keyStates[5] < 0) {
                            switch (GameCanvas.cursorGroup) {
                                case 2: {
                                    GameCanvas.bonusFlag = false;
                                    GameCanvas.cursorGroup = (byte) GameCanvas.pendingArgs[3];
                                    GameCanvas.bonusFlag = GameCanvas.pendingArgs[2] == 1;
                                    GameCanvas.loopCount = GameCanvas.pendingArgs[1];
                                    setGameState(GameCanvas.pendingArgs[0]);
                                    GameCanvas.requestRepaint();
                                    GameCanvas.gameOverFlag = true;
                                    if (GameCanvas.screenId == 35) {
                                        GameCanvas.loopCount = 91;
                                        for (int k = 0; k < GameCanvas.inputLatch.length; k++) {
                                            GameCanvas.inputLatch[k] = false;
                                        }
                                        for (int k = 0; k < GameCanvas.inputHeld.length; k++) {
                                            GameCanvas.inputHeld[k] = false;
                                        }
                                        if (GameCanvas.retryCount > 0) {
                                            GameCanvas.retryCount--;
                                        }
                                    }
                                    if (GameCanvas.logEnabled) {
                                        int resumedScreen = GameCanvas.pendingArgs[0];
                                        if (GloftDEHO.pendingSounds[0] == 4) {
                                            GloftDEHO.resumeSound(0);
                                        } else if (resumedScreen == 35 || (resumedScreen == 8 && GameCanvas.phase == 9)
                                                || (resumedScreen == 33 && GameCanvas.loopCount != 39 && GameCanvas.loopCount != 46 && GameCanvas.loopCount != 99
                                                && GameCanvas.loopCount != 100 && GameCanvas.loopCount != 47 && GameCanvas.loopCount != 48 && GameCanvas.loopCount != 88 && GameCanvas.loopCount != 90 && GameCanvas.loopCount != 89)
                                                || (resumedScreen == 34 && (GameCanvas.loopCount != 153 && GameCanvas.loopCount != 154) && GameCanvas.loopCount != 85 && GameCanvas.loopCount != 86 && GameCanvas.loopCount != 146)) {
                                            GloftDEHO.playSound(7, 0, 1000);
                                        }
                                    }
                                    GameCanvas.totalPlayed += GameCanvas.elapsedSince(GameCanvas.pauseStartTime);
                                    GameCanvas.playStartTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.phaseStartTime2 += GameCanvas.elapsedSince(GameCanvas.pauseStartTime);
                                    // As with the main pause menu, every start stamp moves forward
                                    // by the pause length, so the pipe timer, the phase clock and
                                    // the minigame clock do not count the pause.
                                    GameCanvas.unlockedLevel += GameCanvas.elapsedSince(GameCanvas.pauseStartTime);
                                    GameCanvas.minigameStartTime += GameCanvas.elapsedSince(GameCanvas.pauseStartTime);
                                    break;
                                }
                            }
                        }
                        break;
                    case 168:
                        if (GameCanvas.screenInvalidated) {
                            GameCanvas.menuCursor = 1;
                        }
                        GameCanvas.drawConfirmDialog();
                        if (GameCanvas.keyStates[5] < 0) {
                            if (GameCanvas.menuCursor == 0) {
                                if (GameCanvas.cursorGroup == -1) {
                                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                                    GameCanvas.headerDrawn = false;
                                    GameCanvas.progressValue = 0;
                                    GameCanvas.drawLoadingBar(false, false);
                                    // When inputDelay is -1, this confirm only resets it to 0. The
                                    // unload and menu reload below run on a later confirm.
                                    if (GameCanvas.inputDelay == -1) {
                                        GameCanvas.inputDelay = 0;
                                    } else {
                                        // Here the unload steps run one at a time, 0 through 7,
                                        // with the bar redrawn after each so progress shows.
                                        for (int unloadIndex = 0; unloadIndex <= 7; unloadIndex++) {
                                            GameCanvas.inputDelay = (byte) unloadIndex;
                                            GameCanvas.unloadStep(false);
                                            GameCanvas.drawLoadingBar(false, false);
                                        }

                                        GloftDEHO.loadStringTable("/27", 0, false);
                                        GloftDEHO.loadStringTableKind("/27", 3, 1, true);

                                        GameCanvas.loadingFlag = false;

                                        GameCanvas.bonusFlag = false;
                                        GameCanvas.menuReady = true;
                                        GameCanvas.fadeOut = 0;
                                        // The main menu reloads from step 102 with menuReady set
                                        // so the bar is drawn, ending at the main menu (106).
                                        // loadingFlag false skips the splash.
                                        GameCanvas.pendingLoopCount = 106;
                                        GameCanvas.loopCount = 102;
                                        GameCanvas.clearKeys();

                                        if (GameCanvas.minigameData != null) {
                                            GameCanvas.unloadMinigame();
                                        }

                                        setGameState(48);
                                        // The level-select key sequence starts over.
                                        GameCanvas.selectedLevel = -1;
                                        GameCanvas.cheatStep = 0;
                                    }
                                } else {
                                    GloftDEHO.app.destroyApp(true);
                                }
                            } else {
                                GameCanvas.loopCount = 113;
                                GameCanvas.cursorGroup = 0;
                                GameCanvas.bonusFlag = false;
                            }
                        }
                        break;
                }
                break;
            case 50:
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                GameCanvas.graphics.fillRect(0, 0, 240, 320);
                GameCanvas.fonts[0].drawText(GameCanvas.graphics, "SELECT THE LEVEL", 120, 0, 17, 0);
                // 24 levels are listed 8 pixels apart from y 10, and the selected row uses font
                // style 1. Labels count from 1; selectedLevel runs 0..23.
                for (int level = 0; level < 24; level++) {
                    if (level == GameCanvas.selectedLevel) {
                        GameCanvas.fonts[0].drawText(GameCanvas.graphics, new StringBuffer().append("LEVEL ").append(String.valueOf(level + 1)).toString(), 80, 10 + level * 8, 20, 1);
                    } else {
                        GameCanvas.fonts[0].drawText(GameCanvas.graphics, new StringBuffer().append("LEVEL ").append(String.valueOf(level + 1)).toString(), 80, 10 + level * 8, 20, 0);
                    }
                }
                if (GameCanvas.keyStates[1] < 0 && GameCanvas.selectedLevel > 0) {
                    GameCanvas.selectedLevel--;
                } else if (GameCanvas.keyStates[2] < 0 && GameCanvas.selectedLevel < 23) {
                    GameCanvas.selectedLevel++;

                } else {
                    if (GameCanvas.keyStates[5] < 0) {
                        GameCanvas.resumeFlag = false;
                        GameCanvas.deleteSave();
                        GameCanvas.fadeOut = 0;
                        // Scene.levelIndex counts from 0. The save is deleted and play starts
                        // fresh in state 6.
                        LevelBuilder.levelIndex = GameCanvas.selectedLevel;
                        GameCanvas.headerDrawn = false;
                        setGameState(6);
                    }
                }
                break;
            case 58:
                boolean redrawIntro = false;
                if (GameCanvas.screenInvalidated) {
                    GameCanvas.screenReady = false;
                }
                if (!GameCanvas.screenReady) {
                    GameCanvas.drawMinigameIntro(217, 229, 15, 218, -1, -1, true, 9);
                    GameCanvas.screenReady = true;
                } else {
                    if (!GameCanvas.animating2) {
                        GameCanvas.loadMinigame(24);
                        // The current substep is saved before switching to step 147.
                        GameCanvas.savedLoopCount = GameCanvas.loopCount;
                        GameCanvas.animating2 = true;
                        GameCanvas.loopCount = 147;
                        GameCanvas.saloonState[0] = 0;
                        GameCanvas.saloonState[1] = 0;
                        GameCanvas.saloonState[6] = 0;
                    } else {
                        redrawIntro = true;
                    }
                    if (GameCanvas.animating2 && GameCanvas.keyStates[5] < 0) {
                        setGameState(59);
                        GameCanvas.screenReady = false;
                        GameCanvas.bonusFlag = false;
                        GameCanvas.scrollX = -10000;
                        GameCanvas.scrollY = -10000;
                        GameCanvas.resetActors(0);
                        redrawIntro = false;
                        GameCanvas.firstRun2 = false;
                    }
                }
                if (redrawIntro) {
                    GameCanvas.drawMinigameIntro(217, 229, 15, 218, -1, -1, false, 9);
                    // While the intro waits, saloonState[1] grows by 16 per frame. Step 147 resets
                    // it before play.
                    GameCanvas.saloonState[1] += 16;
                }
                break;
            case 59:
                GameCanvas.firstRun2 = false;
                if (GameCanvas.saloonState[6] > 0) {
                    GameCanvas.fillRect(0, 0, 240, 320, 0);
                }
                GameCanvas.graphics.translate(0, -20);
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                int baseIndex = LevelBuilder.findActor(1, 0);
                AnimatedSprite baseSprite = LevelBuilder.actors[baseIndex];
                int topIndex = LevelBuilder.findActor(2, 0);
                AnimatedSprite topSprite = LevelBuilder.actors[topIndex];
                int extraIndex = LevelBuilder.findActor(3, 0);
                AnimatedSprite extraSprite = LevelBuilder.actors[extraIndex];
                if (GameCanvas.saloonState[6] > 0) {
                    LevelBuilder.drawScene(GameCanvas.graphics);
                    GameCanvas.firstRun2 = true;
                }
                GameCanvas.graphics.translate(0, -20);
                // saloonState[2] stays within -127..127, so meterPos runs from 64 - 63 = 1 to 64 +
                // 63 = 127, since integer division truncates toward zero. The value comes from the
                // previous frame.
                int meterPos = 64 + (GameCanvas.saloonState[2] / 2);
                switch (GameCanvas.loopCount) {
                    case 147:
                        // Intro: at [6] 0 the actors are set up, at 1 it waits one frame, and at 2
                        // it waits for confirm on message 220. Then three hints show about 700 ms
                        // each before play at step 150.
                        if (GameCanvas.saloonState[6] <= 2) {
                            if (GameCanvas.saloonState[6] == 0) {
                                GameCanvas.actionDone = false;
                                GameCanvas.saloonState[1] = 0;
                                GameCanvas.saloonState[0] = 0;
                                GameCanvas.saloonState[2] = 0;
                                GameCanvas.saloonState[5] = 1;
                                GameCanvas.saloonState[7] = 0;
                                GameCanvas.saloonState[8] = 0;
                                GameCanvas.saloonState[9] = 0;
                                GameCanvas.saloonState[12] = 200;
                                GameCanvas.effectsActive = false;
                                LevelBuilder.markerX = -1000;
                                LevelBuilder.markerY = -1000;
                                baseSprite.setAnim(1);
                                // The top and extra sprites copy the base sprite's animation,
                                // frame, timer and actorData entries 1 and 2, so the three layers
                                // move as one.
                                topSprite.setAnim(baseSprite.anim + 3);
                                topSprite.frame = baseSprite.frame;
                                topSprite.frameTimer = baseSprite.frameTimer;
                                LevelBuilder.actorData[topIndex][1] = LevelBuilder.actorData[baseIndex][1];
                                LevelBuilder.actorData[topIndex][2] = LevelBuilder.actorData[baseIndex][2];
                                extraSprite.setAnim(baseSprite.anim);
                                extraSprite.frame = baseSprite.frame;
                                extraSprite.frameTimer = baseSprite.frameTimer;
                                LevelBuilder.actorData[extraIndex][1] = LevelBuilder.actorData[baseIndex][1];
                                LevelBuilder.actorData[extraIndex][2] = LevelBuilder.actorData[baseIndex][2];
                                GameCanvas.saloonState[6]++;
                            } else if (GameCanvas.saloonState[6] == 1) {
                                GameCanvas.saloonState[6]++;
                            } else {
                                GameCanvas.actionDone = false;
                                GameCanvas.drawMessageBox(220, 0);
                                if (GameCanvas.keyStates[5] < 0) {
                                    GameCanvas.saloonState[6]++;
                                    GameCanvas.saloonTimer = GameCanvas.clockMillis;
                                }
                            }
                        } else {
                            int introStep = GameCanvas.saloonState[6] - 1;
                            GameCanvas.actionDone = false;
                            GameCanvas.drawHint(221 + introStep - 2, 0, 0, true);
                            long elapsed = GameCanvas.clockMillis - GameCanvas.saloonTimer;
                            if ((introStep != 1 && elapsed >= 700) || elapsed >= 1500) {
                                GameCanvas.saloonState[6]++;
                                GameCanvas.saloonTimer = GameCanvas.clockMillis;
                            }
                            if (introStep > 4) {
                                GameCanvas.loopCount = 150;
                            }
                        }
                        break;
                    case 148:
                    case 149:
                        if (GameCanvas.loopCount == 148) {
                            GameCanvas.effectsActive = true;
                        } else {
                            GameCanvas.effectsActive = false;
                        }
                        // The result message appears after 1000 ms, and confirm leaves through
                        // state 60.
                        if (GameCanvas.clockMillis - GameCanvas.saloonTimer > 1000) {
                            GameCanvas.actionDone = false;
                            if (GameCanvas.loopCount == 149) {
                                GameCanvas.drawMessageBox(226, 0);
                            } else {
                                GameCanvas.drawMessageBox(225, 0);
                            }
                            if (GameCanvas.keyStates[5] < 0) {
                                setGameState(60);
                            }
                        }
                        if (GameCanvas.loopCount == 148) {
                            GameCanvas.drawSaloonActors(baseSprite, topSprite, extraSprite, baseIndex, topIndex);
                        }
                        break;
                    case 150:
                        // The step interval shortens as the round goes on: 200 ms before 15000,
                        // then 150 ms, then 100 ms. A new animation waits for the current one to
                        // finish.
                        if (GameCanvas.saloonState[1] < 15000) {
                            baseSprite.setAnim(1);
                            GameCanvas.saloonState[12] = 200;
                        } else if (GameCanvas.saloonState[1] < 30000) {
                            if (baseSprite.isAnimDone()) {
                                baseSprite.setAnim(2);
                                GameCanvas.saloonState[12] = 150;
                            }
                        } else if (baseSprite.isAnimDone()) {
                            baseSprite.setAnim(3);
                            GameCanvas.saloonState[12] = 100;
                        }
                        LevelBuilder.actorData[baseIndex][3] = (short) baseSprite.anim;
                        // The caption flashes for 2000 ms after 15000 and after 30000 ms, on for
                        // 250 ms of every 500.
                        if ((((GameCanvas.saloonState[1] >= 15000) && (GameCanvas.saloonState[1] <= 17000)) || ((GameCanvas.saloonState[1] >= 30000) && (GameCanvas.saloonState[1] <= 32000))) && GameCanvas.clockMillis % 500 < 250) {
                            GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameCanvas.wrapText(0, GloftDEHO.getString(227), 220, true), 120, 213, 17, 1, true);
                        }
                        // 0: centred, 1: leaning, 2: outside the meter's safe range
                        int zone = 0;
                        // Zones: 43..84 is centred, 18..42 and 85..109 are leaning, and 17 or less
                        // or 110 or more is outside.
                        if (meterPos > 17 && meterPos < 110) {
                            if (meterPos <= 42 || meterPos >= 85) {
                                zone = 1;
                            }
                        } else {
                            zone = 2;
                        }
                        if (GameCanvas.saloonState[11] <= -1000) {
                            topSprite.setAnim(8);
                        } else if (zone == 0) {
                            topSprite.setAnim(baseSprite.anim + 3);
                        } else if (zone == 1) {
                            topSprite.setAnim(6);
                        } else if (zone == 2) {
                            topSprite.setAnim(7);
                        }
                        extraSprite.setAnim(baseSprite.anim);
                        GameCanvas.drawSaloonActors(baseSprite, topSprite, extraSprite, baseIndex, topIndex);
                        // saloonState[11] is a balance timer. Time outside adds up to +1000, which
                        // loses the round. Time centred counts down to -1000, which doubles the
                        // score. Leaning resets it to 0.
                        if (zone == 2) {
                            GameCanvas.saloonState[11] += (int) GameCanvas.frameDelta;
                            if (GameCanvas.saloonState[11] > 1000) {
                                GameCanvas.saloonState[11] = 1000;
                            }
                        } else if (zone == 0) {
                            GameCanvas.saloonState[11] -= (int) GameCanvas.frameDelta;
                            if (GameCanvas.saloonState[11] < -1000) {
                                GameCanvas.saloonState[11] = -1000;
                            }
                        } else {
                            GameCanvas.saloonState[11] = 0;
                        }
                        // Key 4 pushes -6 per step and key 3 pushes +6. With neither held, the
                        // push is walked back toward 0 by 6 each step and zeroed once its size
                        // drops below 6: 22, 16, 10, 4, then 0.
                        int push = 0;
                        if (GameCanvas.keyStates[4] > 0) {
                            push = -6;
                        } else if (GameCanvas.keyStates[3] > 0) {
                            push = 6;
                        } else if (GameCanvas.saloonState[8] >= 6) {
                            push = -6;
                        } else if (GameCanvas.saloonState[8] <= -6) {
                            push = 6;
                        } else {
                            GameCanvas.saloonState[8] = 0;
                        }
                        // Steps run at saloonState[12] intervals. Subtracting the interval keeps
                        // the remainder: 230 ms accumulated at 200 leaves 30. At most one step
                        // runs per frame.
                        if (GameCanvas.saloonState[9] >= GameCanvas.saloonState[12]) {
                            if (zone == 0) {
                                if (GameCanvas.saloonState[11] <= -1000) {
                                    // Score per step: 10 centred, 20 once the balance timer is at
                                    // -1000, 2 leaning, and none outside.
                                    GameCanvas.saloonState[0] += 20;
                                } else {
                                    GameCanvas.saloonState[0] += 10;
                                }
                            } else if (zone == 1) {
                                GameCanvas.saloonState[0] += 2;
                            } else if (zone == 2) {
                                GameCanvas.saloonState[0] += 0;
                            }
                            // occasionally reverses the drift while the player is steering
                            if (GameCanvas.saloonState[10] >= 500 && ((zone == 0) || (zone == 1)) && push != 0) {
                                // A flip needs the drift to have run 500 ms in its current
                                // direction and a roll of 10 or less. The count restarts after a
                                // flip.
                                int roll = GloftDEHO.randomRange(0, 101);
                                if (roll <= 10) {
                                    GameCanvas.saloonState[5] *= -1;
                                    GameCanvas.saloonState[10] = 0;
                                }
                            }
                            GameCanvas.saloonState[9] -= GameCanvas.saloonState[12];
                            // Drift builds by 3 per step in the current direction, up to ±15. The
                            // meter then moves by drift plus push each step, clamped to ±127.
                            int drift = 3 * GameCanvas.saloonState[5];
                            GameCanvas.saloonState[7] += drift;
                            GameCanvas.saloonState[7] = GloftDEHO.clamp(GameCanvas.saloonState[7], -15, 15);
                            GameCanvas.saloonState[8] += push;
                            GameCanvas.saloonState[8] = GloftDEHO.clamp(GameCanvas.saloonState[8], -22, 22);
                            GameCanvas.saloonState[2] += GameCanvas.saloonState[7] + GameCanvas.saloonState[8];
                            GameCanvas.saloonState[2] = GloftDEHO.clamp(GameCanvas.saloonState[2], -127, 127);
                        }
                        GameCanvas.saloonState[1] += (int) GameCanvas.frameDelta;
                        GameCanvas.saloonState[9] += (int) GameCanvas.frameDelta;
                        // saloonState[10] grows only while the drift already points the same way
                        // as saloonState[5].
                        if ((GameCanvas.saloonState[7] >= 0 && GameCanvas.saloonState[5] > 0) || (GameCanvas.saloonState[7] <= 0 && GameCanvas.saloonState[5] < 0)) {
                            GameCanvas.saloonState[10] += (int) GameCanvas.frameDelta;
                        }
                        // Reaching 30000 ms wins (step 148). A balance timer at +1000 ends the
                        // round as lost (149) unless that time was also reached.
                        if (GameCanvas.saloonState[1] >= 30000) {
                            topSprite.setAnim(8);
                            GameCanvas.loopCount = 148;
                        }
                        if (GameCanvas.saloonState[11] >= 1000) {
                            topSprite.setAnim(9);
                            topSprite.frame = baseSprite.frame;
                            topSprite.frameTimer = baseSprite.frameTimer;
                            LevelBuilder.actorData[topIndex][1] = LevelBuilder.actorData[baseIndex][1];
                            LevelBuilder.actorData[topIndex][2] = LevelBuilder.actorData[baseIndex][2];
                            // The extra layer is moved away to -1000 in actorData entries 1 and 2.
                            LevelBuilder.actorData[extraIndex][1] = -1000;
                            LevelBuilder.actorData[extraIndex][2] = -1000;
                            if (GameCanvas.saloonState[1] >= 30000) {
                                GameCanvas.loopCount = 148;
                            } else {
                                GameCanvas.loopCount = 149;
                            }
                            GameCanvas.saloonTimer = GameCanvas.clockMillis;
                        }
                        break;
                }
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                // The meter shows once the intro is past its first two steps.
                if (GameCanvas.loopCount != 147 || GameCanvas.saloonState[6] > 1) {
                    GameCanvas.drawMeter(GameCanvas.graphics, meterPos, 88, 250);
                    for (int layer = 1; layer >= 0; layer--) {
                        GameCanvas.graphics.setColor(layer == 0 ? 16742400 : 0);
                        // Layer 1 is a black copy one pixel down and right, drawn first, so the
                        // coloured layer 0 lands on top as a shadow. The arrows span y 266..282.
                        GameCanvas.graphics.fillTriangle(84 + layer, 266 + layer + 32 - 16, 84 + layer, 250 + layer + 32 - 16, 76 + layer, 258 + layer + 32 - 16);
                        GameCanvas.graphics.fillTriangle(158 + layer, 266 + layer + 32 - 16, 158 + layer, 250 + layer + 32 - 16, 166 + layer, 258 + layer + 32 - 16);
                    }
                }
                if (GameCanvas.saloonState[6] > 1) {
                    GameCanvas.graphics.setClip(0, 0, 240, 600);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 300, 240, 600);
                    GameCanvas.fillRect(0, 307, 240, 12, 6381921);
                    if (GameCanvas.saloonState[1] >= 30000 && GameCanvas.loopCount != 148 && GameCanvas.loopCount != 149 && GameCanvas.saloonState[1] % 500 >= 250) {
                    } else {
                        // The time bar fills 238 pixels over 30000 ms, so 15000 ms gives 119.
                        GameCanvas.fillRect(1, 308, (238 * GameCanvas.saloonState[1]) / 30000, 10, 65280);
                    }
                }
                GameCanvas.graphics.translate(0, 20);
                if (GameCanvas.effectsActive) {
                    GameCanvas.drawEffects();
                    GameCanvas.drawParticles(true, 320, true);
                }
                if ((GameCanvas.loopCount == 148 || GameCanvas.loopCount == 149) && GameCanvas.blink(500) && GameCanvas.keyStates[14] >= 0) {
                    GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getString(9), 120, 318, 33, 1, true);
                }
                if (GameCanvas.saloonState[6] > 1 && GameCanvas.keyStates[14] >= 0) {
                    GameCanvas.drawHudOverlay(false, 18);
                }
                if (GameCanvas.keyStates[13] < 0) {
                    setGameState(14);
                }
                break;
            case 60:
                GameCanvas.firstRun2 = false;
                if (!GameCanvas.screenReady) {
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    GameCanvas.headerDrawn = false;
                    GameCanvas.progressValue = 0;
                    GameCanvas.drawLoadingBar(false, false);
                    GameCanvas.screenReady = true;
                } else {
                    // Same two-frame unload as state 23, with the minigame data freed first.
                    GameCanvas.unloadMinigame();
                    GameCanvas.inputDelay = 0;
                    while (GameCanvas.inputDelay != -1) {
                        GameCanvas.unloadStep(false);
                    }
                    ScreenUtil.log("AFTER MASSIVE UNLOADING AFTER SALOON GAME");
                    GameCanvas.returnToGame();
                }
                break;
        }
    }

}
