/**
 * Frame-driven state machine dispatched on Game.screenId. Pipe minigame: 9 to 14. loadTomGame
 * minigame: 21 to 23. Screen transitions: 29 to 32. Level menu: 45. Main menu and loading: 48.
 * Pause: 49. Level select: 50. saloonState minigame: 58 to 60. Most screens treat bonusFlag or
 * screenReady as a first-frame flag: the first frame sets things up and sets the flag, and later
 * frames run the screen.
 */
final class GameStateLoader {

    static final void runState() throws Exception {
        switch (Game.screenId) {
            case 9:
                // For the first 1000 ms after messageFrames only the loading text shows. Clearing
                // screenReady makes the intro draw in full once that time is up.
                if (Game.elapsedSince(Game.messageFrames) < 1000) {
                    Game.drawLoadingScreen(GloftDEHO.getString(52), true);
                    Game.screenReady = false;
                    return;
                }
                // After a pause (gameOverFlag) the intro is drawn in full again.
                if (Game.gameOverFlag) {
                    Game.screenReady = false;
                }
                if (!Game.screenReady) {
                    Game.drawMinigameIntro(97, 231, 12, 98, 13, 99, true, 9);
                    Game.screenReady = true;
                    return;
                }
                // Loading runs once per visit. animating2 guards it and is cleared when play
                // starts.
                if (!Game.animating2) {
                    Game.loadPipeGame();
                    System.gc();
                    Game.mode2 = 0;
                    Game.generateBoard();
                    // The cursor starts on the bottom-right cell, row 3 and column 6, which is
                    // also where the solve trace begins.
                    Game.cursorRow = 3;
                    Game.cursorCol = 6;
                    Game.prevCursorRow = 3;
                    Game.prevCursorCol = 6;
                    Game.clearVisited();
                    Game.traceConnection(6, 3, 1, 0, 0, 4);
                    Game.traceConnection(0, 0, 4, 6, 3, 1);
                    Game.animating2 = true;
                    Debug.log("**** AFTER LOADING MIKE MINIGAME ****");
                }
                Game.drawMinigameIntro(97, 231, 12, 98, 13, 99, false, 9);
                // animating2 is set only after the board is built, so confirm cannot start the
                // round before loading has run.
                if (Game.keyStates[5] < 0 && Game.animating2) {
                    setGameState(10);
                    Game.screenReady = false;
                    Game.animating2 = false;
                    Game.playing = true;
                    Game.paused22 = false;
                    Game.flowActive = false;
                    Game.moveLocked = false;
                    Game.hudState = 0;
                    Game.flowProgress = 0;
                    // The start time is kept as an int, and all timer arithmetic in state 10
                    // subtracts it from the clock. A positive value means a timed round; -1 means
                    // an untimed one.
                    Game.unlockedLevel = (int) Game.clockMillis;
                    Game.drawPipeBackground(false, false);
                    Game.drawTimer(0, false);
                    Game.drawBoard(false);
                    Game.drawTimeBar(0);
                    Game.drawCursor(Game.cursorRow, Game.cursorCol);
                    Game.drawFlowProgress(0);
                    if (Game.mode2 == 1) {
                        Game.updateFlow(-1, 1, false);
                        Game.drawFlow(-1, 1, Game.currentBits);
                    }
                    Game.drawSoftkeys();
                    Game.drawPipeHud();
                    Game.firstRun2 = false;
                }
                break;
            case 10:
                if (Game.gameOverFlag) {
                    Game.drawPipeBackground(false, false);
                    Game.paused22 = true;
                    Game.playing = true;
                }
                if (Game.unlockedLevel <= -1 && Game.keyStates[13] < 0) {
                    Game.screenReady = false;
                    setGameState(14);
                }
                // Despite its name, timeLeft is milliseconds since the round started, not time
                // remaining: start 10000 and clock 35500 give 25500. With unlockedLevel at -1 it
                // is just the clock plus one, which is why every timed check below also tests
                // unlockedLevel.
                Game.timeLeft = (int) (Game.clockMillis - Game.unlockedLevel);
                // Held moves repeat: a held direction moves once, then moveLocked blocks further
                // moves until 300 ms after lastMoveTime.
                if (Game.moveLocked && (int) (Game.clockMillis - Game.lastMoveTime) >= 300) {
                    Game.moveLocked = false;
                }
                // Past 25000 ms, the timer is redrawn in warning style during the first 100 ms of
                // each second (26050 % 1000 = 50). Otherwise it is redrawn once in normal style,
                // so it flashes once a second.
                if (Game.unlockedLevel != -1 && Game.unlockedLevel >= 0 && Game.timeLeft % 1000 < 100 && Game.timeLeft > 25000) {
                    Game.paused22 = true;
                    Game.timerDrawn = false;
                    Game.timerWarning = true;
                } else if (!Game.timerDrawn) {
                    Game.paused22 = true;
                    Game.timerDrawn = true;
                    Game.timerWarning = false;
                }
                if (Game.paused22) {
                    Game.drawTimer(Game.timeLeft, Game.timerWarning);
                    Game.drawBoard(false);
                    Game.drawTimeBar(Game.timeLeft);
                    Game.paused22 = false;
                }
                if (Game.playing) {
                    Game.drawBoard(true);
                    Game.drawTimeBar(Game.timeLeft);
                    Game.playing = false;
                }
                // The old cursor cell is redrawn before the stored position is updated, so the old
                // cursor image is painted over.
                if (Game.prevCursorCol != Game.cursorCol || Game.prevCursorRow != Game.cursorRow) {
                    Game.drawCell(Game.prevCursorRow, Game.prevCursorCol);
                    Game.prevCursorCol = Game.cursorCol;
                    Game.prevCursorRow = Game.cursorRow;
                }
                Game.updatePipeAnimation();
                if (Game.flowActive) {
                    Game.drawPipeBackground(true, true);
                    if (Game.mode2 == 1) {
                        Game.boardRedraw = true;
                    }
                }
                Game.graphics.setClip(0, 0, 240, 320);
                if (Game.boardRedraw) {
                    Game.updateFlow(-1, 1, false);
                    Game.drawFlow(-1, 1, Game.currentBits);
                    Game.boardRedraw = false;
                }
                Game.drawCell(Game.cursorRow, Game.cursorCol);
                Game.drawCursor(Game.cursorRow, Game.cursorCol);
                if (Game.unlockedLevel != -1 && Game.unlockedLevel > 0) {
                    Game.drawFlowProgress(Game.timeLeft);
                }
                Game.drawCountdown(Game.timeLeft);
                if (!Game.moveLocked) {
                    // Directions read the held state (above 0). Rotate or place reads a negative
                    // state, so it acts once per press. A blocked move at the board edge still
                    // starts the 300 ms lock.
                    if (Game.keyStates[4] > 0) {
                        if (Game.cursorCol < 6) {
                            Game.prevCursorCol = Game.cursorCol;
                            Game.cursorCol++;
                        }
                        Game.moveLocked = true;
                        Game.lastMoveTime = (int) Game.clockMillis;
                    } else if (Game.keyStates[3] > 0) {
                        if (Game.cursorCol > 0) {
                            Game.prevCursorCol = Game.cursorCol;
                            Game.cursorCol--;
                        }
                        Game.moveLocked = true;
                        Game.lastMoveTime = (int) Game.clockMillis;
                    } else if (Game.keyStates[1] > 0) {
                        if (Game.cursorRow > 0) {
                            Game.prevCursorRow = Game.cursorRow;
                            Game.cursorRow--;
                        }
                        Game.moveLocked = true;
                        Game.lastMoveTime = (int) Game.clockMillis;
                    } else if (Game.keyStates[2] > 0) {
                        if (Game.cursorRow < 3) {
                            Game.prevCursorRow = Game.cursorRow;
                            Game.cursorRow++;
                        }
                        Game.moveLocked = true;
                        Game.lastMoveTime = (int) Game.clockMillis;
                    } else if (Game.keyStates[5] < 0) {
                        // In mode2 0 the piece under the cursor is rotated in place. In mode2 1 a
                        // piece is placed and the flow recomputed, so the flow redraw is flagged.
                        if (Game.mode2 == 0) {
                            // The grid is stored row by row with 7 columns (cursorCol 0..6) and 4
                            // rows (cursorRow 0..3), so row 2, column 5 is index 2 * 7 + 5 = 19.
                            Game.pipeGrid[Game.cursorRow * 7 + Game.cursorCol] = Game.rotatePipe(Game.pipeGrid[Game.cursorRow * 7 + Game.cursorCol], 1);
                        } else if (Game.mode2 == 1) {
                            Game.placePipe(Game.cursorCol, Game.cursorRow);
                            Game.refreshFlow();
                            Game.boardRedraw = true;
                        }
                        // Visited marks are cleared before every pair of traces, here and when the
                        // board is set up. Only the first trace's result decides a solve; the
                        // reverse trace's result is ignored.
                        Game.clearVisited();
                        // A connection from cell (6, 3), where the cursor starts, to cell (0, 0)
                        // ends the round as won. puzzleSolved and resultTime are set before state
                        // 12 so the result screens can time from here.
                        if (Game.traceConnection(6, 3, 1, 0, 0, 4)) {
                            Game.puzzleSolved = true;
                            Game.resultTime = (int) Game.clockMillis;
                            Game.drawCell(Game.cursorRow, Game.cursorCol);
                            Game.drawCountdown(0);
                            setGameState(12);
                        }

                        Game.moveLocked = true;
                        Game.lastMoveTime = (int) Game.clockMillis;

                        Game.traceConnection(0, 0, 4, 6, 3, 1);
                        Game.playing = true;
                    }

                }
                if (Game.keyStates[13] < 0) {
                    Game.screenReady = false;
                    setGameState(14);
                }
                // The round is lost after 50000 ms. The check needs a started timer, so a board
                // reopened with unlockedLevel at -1 never times out. It runs after the solve check
                // in the same frame.
                if (Game.timeLeft > 50000 && Game.unlockedLevel != -1 && Game.unlockedLevel > 0) {
                    Game.puzzleSolved = false;
                    setGameState(12);
                }
                Game.graphics.setClip(0, 0, 240, 320);
                Game.drawSoftkeys();
                Game.drawHudOverlay(false, 18);
                Game.presentFrame();
                break;
            case 11:
                if (Game.gameOverFlag) {
                    Game.redrawPaused();
                    if (Game.puzzleSolved == false) {
                        Game.drawPipeHud();
                    }
                } else {
                    boolean menuShown = false;
                    if (Game.bonusFlag == false) {
                        // bonusFlag makes resultTime get stamped only once, on the first frame of
                        // this screen.
                        Game.bonusFlag = true;
                        Game.resultTime = (int) Game.clockMillis;
                    }
                    if (Game.puzzleSolved == true) {
                        Game.drawPipeBackground(true, false);
                        Game.graphics.setClip(0, 61, 240, 54);
                        Game.drawEffects();
                        Game.drawParticles(false, 118, false);
                        if (Game.resultShown == false) {
                            Game.resultShown = true;
                        }
                        if (Game.flowActive == false) {
                            Game.drawSolvedStill();
                        } else {
                            Game.drawSolvedFlowing();
                        }
                        Game.hudState = 10;
                        if (Game.keyStates[13] < 0) {
                            Game.screenReady = false;
                            setGameState(14);
                        }
                    } else {
                        Game.drawTimeUp();
                        // After a loss, the two-item menu appears only 2000 ms after resultTime.
                        if (Game.elapsedSince(Game.resultTime) > 2000) {
                            menuShown = true;
                            Game.moveLocked = false;

                            Game.graphics.setClip(0, 0, 240, 320);
                            Game.drawMenuBox(215, true, 156, 2, Game.menuCursor, -1, 48, 204, 144, true, 0);
                            if (Game.keyStates[1] < 0) {
                                // The menu wraps: up from 0 goes to 1, and the modulo below takes
                                // down from 1 to 0.
                                Game.menuCursor--;
                                if (Game.menuCursor < 0) {
                                    Game.menuCursor = 1;
                                }
                            } else if (Game.keyStates[2] < 0) {
                                Game.menuCursor = (Game.menuCursor + 1) % 2;
                            }

                            Game.drawMenuSoftkeys(false, false);
                        }
                    }

                    Game.graphics.setClip(0, 0, 240, 320);

                    if (Game.puzzleSolved == true) {
                        Game.drawSoftkeys();
                        // The menu soft keys are drawn 16 pixels higher, and the translation is
                        // undone straight after so later drawing is not shifted.
                        Game.graphics.translate(0, -16);
                        Game.drawMenuSoftkeys(false, false);
                        Game.graphics.translate(0, 16);
                        Game.drawHudOverlay(false, 18);
                    }

                    // Confirm is accepted at once after a win, but after a loss only once the menu
                    // is on screen.
                    if (Game.keyStates[5] < 0 && ((Game.puzzleSolved == false && menuShown == true) || (Game.puzzleSolved == true))) {
                        // Item 0 of the loss menu retries. Item 1, or any confirm after a win,
                        // leaves through state 14.
                        if (Game.puzzleSolved == false && Game.menuCursor != 1) {
                            // Retry keeps the current board and turns the timer off by setting
                            // unlockedLevel to -1. Every timed check in state 10 skips that value.
                            Game.unlockedLevel = -1;
                            Game.flowActive = false;
                            setGameState(10);
                            Game.clearVisited();
                            Game.traceConnection(6, 3, 1, 0, 0, 4);
                            Game.traceConnection(0, 0, 4, 6, 3, 1);
                            Game.drawPipeBackground(false, false);
                            Game.drawTimer(0, false);
                            Game.drawBoard(false);
                        } else {
                            Game.clearKeys();
                            Game.graphics.translate(Game.graphics.getTranslateX(), Game.graphics.getTranslateY());
                            setGameState(14);
                        }
                    }

                    Game.presentFrame();
                    break;
                }
                break;
            case 12:
                // State 12 lasts one frame: it draws the final board and score panel, then hands
                // over to state 13.
                Game.finishPipeGame();
                Game.traceConnection(0, 0, 4, 6, 3, 1);
                Game.drawBoard(false);
                Game.drawTimeBar(Game.timeLeft);
                Game.drawFinalBoard();
                Game.clearKeys();
                Game.drawScorePanel(0, 0, 99, 0, 3);
                Game.resultShown = false;
                Game.flowActive = false;
                Game.layoutDone = false;
                // Draws a 6-pixel-wide bar with a 4-pixel bar inset by one pixel on each side,
                // clipped to that area. The full clip is restored after.
                Game.graphics.setClip(184, 225, 16, 29);
                Game.graphics.setColor(6336728);
                Game.graphics.fillRect(189, 225, 6, 29);
                Game.graphics.setColor(11591928);
                Game.graphics.fillRect(190, 225, 4, 29);
                Game.graphics.setClip(0, 0, 240, 320);
                Game.clearVisited();
                setGameState(13);
                Game.drawSoftkeys();
                Game.drawHudOverlay(false, 18);
                Game.presentFrame();
                break;
            case 13:
                if (Game.gameOverFlag) {
                    Game.redrawPaused();
                } else if (Game.puzzleSolved == true) {
                    // When the win animation ends, the same two-layer bar is drawn at this spot
                    // and the result screen (state 11) follows.
                    if (Game.animateResult()) {
                        Game.graphics.setColor(6336728);
                        Game.graphics.fillRect(45, 116, 6, 13);
                        Game.graphics.setColor(11591928);
                        Game.graphics.fillRect(46, 116, 4, 13);
                        setGameState(11);
                    }
                    Game.drawHudOverlay(false, 18);
                    if (Game.keyStates[13] < 0) {
                        Game.screenReady = false;
                        setGameState(14);
                    }
                } else {
                    Game.drawTimeUp();
                    // resultTime is restamped here so the 2000 ms menu delay in state 11 counts
                    // from the end of the fail animation. menuCursor 0 preselects retry.
                    if (Game.failAnimDone) {
                        Game.puzzleSolved = false;
                        Game.resultTime = (int) Game.clockMillis;
                        Game.menuCursor = 0;
                        Game.timerDrawn = false;
                        setGameState(11);
                    }
                }
                Game.presentFrame();
                break;
            case 14:
                Game.firstRun2 = false;
                // Unloading takes two frames. The first only draws the loading bar, so it is on
                // screen before the blocking unload on the next frame.
                if (!Game.screenReady) {
                    Game.graphics.setClip(0, 0, 240, 320);
                    Game.headerDrawn = false;
                    Game.progressValue = 1;
                    Game.drawLoadingBar(false, false);
                    Game.screenReady = true;
                } else {
                    Game.inputDelay = 0;
                    // unloadStep is called until it sets inputDelay to -1; nothing else in this
                    // loop ends it.
                    while (Game.inputDelay != -1) {
                        Game.unloadStep(false);
                    }
                    Debug.log("AFTER MASSIVE UNLOADING AFTER PIPE GAME");
                    Game.returnToGame();
                }
                break;
            case 21:
                if (Game.screenInvalidated) {
                    Game.screenReady = false;
                }
                if (Game.elapsedSince(Game.messageFrames) < 1000) {
                    Game.drawLoadingScreen(GloftDEHO.getString(52), true);
                    Game.screenReady = false;
                } else if (!Game.screenReady) {
                    Game.drawMinigameIntro(101, 230, 15, 102, 13, 103, true, 9);
                    Game.screenReady = true;
                } else {
                    if (!Game.animating2) {
                        Game.loadTomGame();
                        System.gc();
                        Game.animating2 = true;
                    }
                    Game.drawMinigameIntro(101, 230, 15, 102, 13, 103, false, 9);
                    if (Game.keyStates[5] < 0 && Game.animating2) {
                        setGameState(22);
                        Game.startTomGame();
                        Game.phaseStartTime2 = (int) Game.clockMillis;
                        Game.firstRun2 = false;
                    }
                }
                // frameLimit is set to 10 on every frame of this intro. Leaving through state 23
                // sets it back to -1.
                Game.frameLimit = 10;
                break;
            case 22:
                boolean drawn = false;
                // phase2 0 is live play, timed from phaseStartTime2. Phases 1 and 2 redraw the
                // game frozen at prevPhase and then run a closing sequence.
                if (Game.phase2 == 0) {
                    Game.updateTomGame(Game.elapsedSince(Game.phaseStartTime2));
                    Game.drawTomGame(Game.elapsedSince(Game.phaseStartTime2), true);
                    Game.graphics.setClip(0, 0, 240, 320);
                    Game.drawTomHud();
                    Game.checkTomGame(Game.elapsedSince(Game.phaseStartTime2));
                } else if (Game.phase2 == 1) {
                    Game.playerY = 240;
                    Game.blinkState = true;
                    Game.graphics.setClip(0, 0, 240, 320);
                    Game.graphics.setColor(0);
                    Game.graphics.fillRect(0, 0, 240, 320);
                    Game.drawTomGame(Game.prevPhase, false);
                    Game.graphics.setClip(0, 0, 240, 320);
                    // For phaseCounter 0..40 the caption plays. After that the message box waits
                    // for confirm and leaves through state 23.
                    if (Game.phaseCounter <= 40) {
                        Game.playerFrame = 9;
                        Game.bladeY = 10;
                        Game.drawSprite(Game.graphics, 26, 3, 0, 320, Game.sprites, true);
                        Game.drawCaption(105, 0, 0, true);
                        Game.effectsActive = true;
                        Game.actionDone = false;
                    } else {
                        Game.actionDone = false;
                        Game.drawMessageBox(108, 0);
                        if (Game.keyStates[5] < 0) {
                            Game.screenReady = false;
                            setGameState(23);
                        }
                        Game.fonts[0].drawString(Game.graphics, GloftDEHO.getString(9), 120, 310, 3, 1, true);
                    }
                    Game.drawHudOverlay(false, 18);
                    Game.phaseCounter++;
                } else if (Game.phase2 == 2) {
                    Game.playerY = 240;
                    Game.blinkState = true;
                    Game.graphics.setClip(0, 0, 240, 320);
                    Game.graphics.setColor(0);
                    Game.graphics.fillRect(0, 0, 240, 320);
                    Game.drawTomGame(Game.prevPhase, false);
                    Game.graphics.setClip(0, 0, 240, 320);
                    // The shake moves targetY2 by -30, +20, -20 and +30 over counter values 0..9,
                    // so it ends where it began. The target then slides right 4 per frame until
                    // targetX2 passes 250.
                    if (Game.phaseCounter <= 2) {
                        Game.targetY2 -= 10;
                    } else if (Game.phaseCounter <= 4) {
                        Game.targetY2 += 10;
                    } else if (Game.phaseCounter <= 6) {
                        Game.targetY2 -= 10;
                    } else if (Game.phaseCounter <= 9) {
                        Game.targetY2 += 10;
                    } else if (Game.targetX2 <= 250) {
                        Game.targetX2 += 4;
                    } else if (Game.phaseCounter <= 50) {
                        Game.playerFrame = 9;
                        Game.bladeY = 10;
                        Game.drawSprite(Game.graphics, 26, 4, 0, 320, Game.sprites, true);
                        Game.drawCaption(106, 0, 0, true);
                        Game.actionDone = false;
                    } else {
                        Game.drawMessageBox(107, 0);
                        if (Game.keyStates[5] < 0) {
                            Game.screenReady = false;
                            setGameState(23);
                        }
                        Game.fonts[0].drawString(Game.graphics, GloftDEHO.getString(9), 120, 310, 3, 1, true);
                    }

                    Game.drawHudOverlay(false, 18);
                    Game.phaseCounter++;
                }
                if (Game.effectsActive) {
                    Game.drawEffects();
                    Game.drawParticles(true, 320, true);
                }
                if (Game.keyStates[13] < 0) {
                    Game.screenReady = false;
                    setGameState(14);
                }
                break;
            case 23:
                Game.firstRun2 = false;
                if (!Game.screenReady) {
                    Game.graphics.setClip(0, 0, 240, 320);
                    Game.headerDrawn = false;
                    Game.progressValue = 0;
                    Game.drawLoadingBar(false, false);
                    Game.screenReady = true;
                } else {
                    // Unlike state 14, this frees the minigame data before the step-by-step
                    // unload.
                    Game.unloadMinigame();
                    Game.inputDelay = 0;
                    while (Game.inputDelay != -1) {
                        Game.unloadStep(false);
                    }
                    Debug.log("AFTER MASSIVE UNLOADING AFTER TOM GAME");
                    Game.returnToGame();
                }
                Game.frameLimit = -1;
                break;
            case 30:
                // State 30 starts a backward transition (-1) and draws one frame of it. State 32
                // keeps stepping it.
                Game.startTransition(-1);
                Game.dialogOn = false;
                Game.pendingRedraw = false;
                // bonusFlag makes the scene draw only once as the transition backdrop. State 32
                // clears the flag when the transition ends.
                if (Game.bonusFlag == false) {
                    Game.bonusFlag = true;
                    Scene.drawScene(Game.graphics);
                }
                if (Game.transitionDone == false) {
                    Game.stepTransition(-1);
                }
                Game.buttonState = 0;
                Game.drawTopBar(true, Game.titleFlag);
                Game.drawBottomBar(true);
                setGameState(32);
                break;
            case 29:
                Game.pendingKey = -1;
                Game.startTransition(1);
                if (Game.transitionDone == false) {
                    Game.stepTransition(1);
                }
                Game.drawTopBar(true, false);
                Game.drawBottomBar(true);
                setGameState(31);
                break;
            case 31:
                if (Game.transitionDone == false) {
                    Game.stepTransition(1);
                    Game.graphics.setClip(120, 0, 120, 20);
                    Game.drawTopBar(false, Game.titleFlag);
                    Game.graphics.setClip(0, 0, 120, 20);
                    Game.drawBottomBar(false);
                } else {
                    // messageFrames is stamped as the forward transition ends, so the next
                    // screen's 1000 ms loading text (states 9 and 21) counts from here.
                    Game.messageFrames = (int) Game.clockMillis;
                    Game.buttonState = 0;
                    setGameState(Game.nextScreen);
                }
                break;
            case 32:
                if (Game.bonusFlag == false) {
                    Game.bonusFlag = true;
                    Scene.drawScene(Game.graphics);
                }
                if (Game.transitionDone == false) {
                    Game.stepTransition(-1);
                    Game.graphics.setClip(120, 0, 120, 20);
                    Game.drawTopBar(false, Game.titleFlag);
                    Game.graphics.setClip(0, 0, 120, 20);
                    Game.drawBottomBar(false);
                } else {
                    Game.graphics.setClip(0, 20, 240, 280);
                    // On completion the target state takes its substep from nextSubState, and the
                    // per-screen flags are reset so it starts fresh.
                    setGameState(Game.nextScreen);
                    Game.bgCached = false;
                    Game.bonusFlag = false;
                    Game.loopCount = Game.nextSubState;
                    Game.pendingLoopCount = -1;
                    Game.stateStartTime = (int) Game.clockMillis;
                    Game.screenReady = false;
                }
                break;
            case 45:
                // levelNumber counts from 1 while autoPlayLevels is indexed from 0, so levelNumber
                // must be at least 1.
                boolean autoPlay = Game.autoPlayLevels[Game.levelNumber - 1];
                switch (Game.loopCount) {
                    case 156:
                        if (!Game.bonusFlag) {
                            Game.actionDone = false;
                            Game.layoutDone = false;
                            Game.bonusFlag = true;
                            Game.menuCursor = 0;
                            Game.prepareScreen(true);
                            Game.menuTimer = (int) Game.clockMillis;
                            Game.autoChoice = -1;
                        }
                        Scene.drawScene(Game.graphics);
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.drawTopBar(true, Game.titleFlag);
                        Game.drawBottomBar(true);
                        if (Game.autoPlayLevels[Game.levelNumber - 1]) {
                            Game.fillRect(0, 20, 240, 15, 0);
                            Game.fillRect(0, 285, 240, 15, 0);
                            Game.drawAutoPlayBanner();
                        }
                        Game.updateHud();
                        Game.drawLevelMap(Game.levelNumber, true);
                        Game.drawLevelInfo(Game.levelNumber, 0, 0, Game.autoPlayLevels[Game.levelNumber - 1], true, Game.autoPlayLevels[Game.levelNumber - 1]);
                        if (Game.autoPlayLevels[Game.levelNumber - 1] == false && Game.keyStates[14] >= 0) {
                            Game.drawLevelSoftkeys(false);
                        }
                        boolean skipped = false;
                        boolean confirmed = false;
                        boolean cancelled = false;
                        if (autoPlay) {
                            // While autoChoice is -1 the hint is shown and hintVisible is cleared
                            // every frame.
                            if (Game.autoChoice == -1) {
                                Game.showHint(true, true, true);
                                Game.hintVisible = false;
                            }
                            // the automatic choice moves one entry every half second
                            if ((int) (Game.clockMillis - Game.menuTimer) >= 500) {
                                // If autoChoice is still -1 after 500 ms, the menu is cancelled.
                                // Otherwise the cursor steps one entry toward autoChoice every 500
                                // ms and confirms on arrival: from 0 with choice 2, the confirm
                                // comes at about 1500 ms.
                                if (Game.autoChoice == -1) {
                                    cancelled = true;
                                } else if (Game.autoChoice > Game.menuCursor) {
                                    Game.menuCursor++;
                                } else if (Game.autoChoice < Game.menuCursor) {
                                    Game.menuCursor--;
                                } else {
                                    confirmed = true;
                                }
                                Game.menuTimer = (int) Game.clockMillis;
                            }
                        } else if (Game.keyStates[1] < 0 && Game.menuCursor > 0) {
                            Game.menuCursor--;
                        } else if (Game.keyStates[2] < 0 && Game.menuCursor < 5) {
                            Game.menuCursor++;
                        } else {
                            confirmed = Game.keyStates[5] < 0;
                            cancelled = Game.keyStates[13] < 0;
                        }
                        if (confirmed) {
                            boolean closeMenu = true;
                            // An entry with no action for this level (-1) records a refusal with
                            // its time and leaves the menu open.
                            if (Game.getMenuAction(Game.levelNumber, Game.menuCursor) == -1) {
                                Game.choiceDenied = true;
                                Game.choiceDeniedTime = (int) Game.clockMillis;
                                closeMenu = false;
                            } else {
                                switch (Game.menuCursor) {
                                    case 0:
                                        setGameState(8);
                                        Game.entryMode = 1;
                                        Game.bonusFlag = false;
                                        Game.cameraReset = true;
                                        Game.loopCount = 55;
                                        Game.pendingLoopCount = 55;
                                        Game.logAction(Game.levelNumber, 10, false);
                                        break;
                                    case 1:
                                        Game.startCutscene(4, false);
                                        Game.cutsceneActive = true;
                                        setGameState(8);
                                        Game.loopCount = 64;
                                        Game.bonusFlag = false;
                                        Game.logAction(Game.levelNumber, 15, true);
                                        break;
                                    case 2:
                                        // Entries 2 and 4 need the player character idle
                                        // (actionState 0). Otherwise the menu stays open and
                                        // nothing happens.
                                        if (Game.characters[Game.playerIndex].actionState == 0) {
                                            Game.setCharacterAction(Game.playerIndex, 20);
                                            setGameState(46);
                                            Game.loopCount = 17;
                                            Game.bonusFlag = false;
                                            Game.characters[Game.playerIndex].locked = true;
                                            Game.characters[Game.playerIndex].animId = 8;
                                            Game.characters[Game.playerIndex].facing = 3;
                                            // actionA and actionB are set to this screen's id (45)
                                            // and its closing step (157).
                                            Game.actionA = 45;
                                            Game.actionB = 157;
                                            Game.logAction(Game.levelNumber, 20, true);
                                        } else {
                                            closeMenu = false;
                                        }
                                        break;
                                    case 3:
                                        Game.startDialog(5, 0);
                                        setGameState(46);
                                        Game.loopCount = 22;
                                        Game.bonusFlag = false;
                                        Game.actionA = 45;
                                        Game.actionB = 157;
                                        Game.logAction(Game.levelNumber, 25, true);
                                        break;
                                    case 4:
                                        if (Game.characters[Game.playerIndex].actionState == 0) {
                                            setGameState(46);
                                            Game.loopCount = 170;
                                            Game.bonusFlag = false;
                                            Game.actionA = 45;
                                            Game.actionB = 157;
                                            Game.logAction(Game.levelNumber, 30, true);
                                        } else {
                                            closeMenu = false;
                                        }
                                        break;
                                    case 5:
                                        Game.loopCount = 157;
                                        break;
                                }
                            }
                            if (closeMenu) {
                                Game.closeLevelMenu();
                            }
                        } else if (cancelled) {
                            Game.loopCount = 157;
                        }
                        Game.drawLevelMenuFooter(confirmed);
                        break;
                    case 157:
                        // With bonusFlag clear, step 157 takes two frames: one to close the menu,
                        // one to return to state 8 at step 53. With bonusFlag already set, it
                        // returns at once.
                        if (Game.bonusFlag == false) {
                            Game.bonusFlag = true;
                            Game.closeLevelMenu();
                        } else {
                            setGameState(8);
                            Game.returnTime = (int) Game.clockMillis;
                            Game.loopCount = 53;
                            Game.bonusFlag = false;
                        }
                        break;
                }
                break;
            case 48:
                switch (Game.loopCount) {
                    case 101:
                        if (Game.bonusFlag == false) {
                            Game.graphics.setClip(0, 0, 240, 320);
                            Game.fillRect(0, 0, 240, 320, 0);
                            Game.graphics.drawImage(Game.images[0], 120, 160, 3);

                            if (Game.dataPacks != null) {
                                Game.dataPacks = null;
                            }
                            // Every entry to this step builds a fresh 14-slot pack table.
                            Game.dataPacks = new DataPack[14];
                            GloftDEHO.loadPackEntry("/27", 0, false);
                            GloftDEHO.loadPackRange("/27", 3, 1, true);

                            // lastInputTime starts the 3000 ms minimum checked when loading ends
                            // with loadingFlag set.
                            Game.lastInputTime = (int) Game.clockMillis;

                            Game.bonusFlag = false;
                            Game.fadeOut = 0;
                            Game.menuReady = false;
                            Game.settingsLoaded = true;
                            Game.loopCount = 102;
                        }
                        break;
                    case 102:
                        if (Game.screenInvalidated && Game.menuReady) {
                            Game.headerDrawn = true;
                        }
                        try {
                            // One loading step runs per frame so the bar can be redrawn between
                            // steps. A step that throws skips the increment and runs again on the
                            // next frame.
                            switch (Game.fadeOut) {
                                case 0:
                                    Game.initMenu();
                                    Game.loadFont(0, 4);
                                    Game.setFont(0, Game.fonts[0]);
                                    break;
                                case 1:
                                    Game.loadPack("/6", 2, false);
                                    if (Game.menuValues != null) {
                                        Game.menuValues = null;
                                    }
                                    Game.menuValues = new int[3];
                                    if ((Game.loadingFlag)) {
                                        Game.loadPack("/6", 3, false);
                                        Game.loadPack("/6", 4, true);
                                    } else {
                                        GloftDEHO.openPack("/33");
                                        GloftDEHO.loadSound(0);
                                        GloftDEHO.loadSound(6);
                                        GloftDEHO.closePack();
                                        System.gc();
                                    }
                                    GloftDEHO.closePack();
                                    Game.cursorGroup = 0;
                                    Debug.log("MAIN MENU LOAD ENDED");
                                    break;
                                case 2:
                                    break;
                            }
                            Game.fadeOut++;
                        } catch (Exception exception) {
                            System.out.println("exception : " + exception);
                            exception.printStackTrace();
                        }
                        if (Game.menuReady) {
                            // Integer arithmetic: fadeOut 1, 2 and 3 give 5, 10 and 15.
                            Game.progressValue = (100 * Game.fadeOut / 2) / 10;
                            Game.graphics.setClip(0, 0, 240, 320);
                            Game.drawLoadingBar(false, false);
                        } else if (Game.screenInvalidated) {
                            Game.graphics.setClip(0, 0, 240, 320);
                            Game.fillRect(0, 0, 240, 320, 0);
                            Game.graphics.drawImage(Game.images[0], 120, 160, 3);
                        }
                        // Loading ends once steps 0..2 have run. With loadingFlag set, it also
                        // waits until 3000 ms after lastInputTime and then shows the splash pages
                        // (160, 161) instead of the pending step.
                        if (Game.fadeOut >= 3 && (Game.loadingFlag == false || Game.clockMillis - Game.lastInputTime >= 3000)) {
                            Game.bonusFlag = false;
                            if (Game.loadingFlag) {
                                Game.loopCount = 160;
                                Game.menuTimer = (int) Game.clockMillis;
                            } else {
                                // Otherwise loading resumes at pendingLoopCount. Step 106 restarts
                                // the music, and step 109 needs prepareContinue first.
                                Game.loopCount = Game.pendingLoopCount;
                                if (Game.loopCount == 106) {
                                    Game.playMusic(0, 0, 1);
                                }
                                if (Game.loopCount == 109) {
                                    Game.prepareContinue();
                                }
                            }
                        }
                        Game.firstRun2 = false;
                        break;
                    case 103:
                        if (Game.screenInvalidated) {
                            Game.bonusFlag = false;
                        }
                        if (Game.bonusFlag == false) {
                            Game.fillRect(0, 0, 240, 320, 0);
                            Game.fonts[0].drawString(Game.graphics, GloftDEHO.getText(1, 1), 120, 58, 3, 1, true);
                            // Each choice is centred on a third of the width: group 0 gives 240 *
                            // 1 / 3 - 2 = 78 and group 1 gives 158, under the labels at 82 and
                            // 159.
                            Game.graphics.drawImage(Game.images[2], 240 * (1 + (int) Game.cursorGroup) / 3 - 2, 320 - 42, 10);
                            Game.fonts[0].drawString(Game.graphics, GloftDEHO.getText(2, 1), 82, 280, 3, 1, (int) Game.cursorGroup == 0);
                            Game.fonts[0].drawString(Game.graphics, GloftDEHO.getText(3, 1), 159, 280, 3, 1, (int) Game.cursorGroup == 1);
                            Game.bonusFlag = true;
                            Game.requestRepaint();
                        }
                        // Left or right toggles between the two choices. Clearing bonusFlag
                        // repaints the prompt.
                        if (Game.keyStates[3] < 0 || Game.keyStates[4] < 0) {
                            Game.cursorGroup = (byte) ((Game.cursorGroup + 1) % 2);
                            Game.bonusFlag = false;
                        }
                        if (Game.keyStates[5] < 0 || Game.keyStates[14] < 0) {
                            Game.prepareScreen(true);
                            // The left choice (cursorGroup 0) sets logEnabled; the right one
                            // clears it.
                            Game.logEnabled = (int) Game.cursorGroup == 0;

                            Game.playMusic(0, 0, 1);
                            Game.bonusFlag = false;
                            Game.loopCount = 104;
                        }
                        break;
                    case 104:
                        if (Game.bonusFlag == false) {
                            Game.prepareScreen(true);
                            Game.bonusFlag = true;
                        }
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.loadDataPack(2, 0, Game.dataPacks);
                        Game.drawSprite(Game.graphics, 71, 0, 0, 0, Game.sprites, true);
                        Game.loadDataPack(3, 0, Game.dataPacks);
                        Game.drawSprite(Game.graphics, 72, 0, 0, 160, Game.sprites, true);
                        // The hint box is two pixels taller than the font metric, and the mask
                        // keeps the value in 0..255. A metric of 14 gives 16.
                        int hintHeight = (2 + Game.fonts[0].metrics[0]) & 0xff;
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.drawSprite(Game.graphics, 69, 0, 120, 160, Game.sprites, true);
                        Game.introDone2 = false;
                        // Without confirm, the prompt blinks every 500 ms. Confirm moves on to the
                        // intro at step 105.
                        if (Game.keyStates[5] >= 0 && Game.keyStates[14] >= 0) {
                            Game.blink(500);
                        } else {
                            Game.blinkState = false;
                            Game.bonusFlag = false;
                            Game.loopCount = 105;
                        }
                        if (Game.blinkState) {
                            Game.fillRect(60, 320 - hintHeight - 10, 120, hintHeight, 0);
                            Game.fonts[0].drawString(Game.graphics, GloftDEHO.getText(5, 1), 120, 310, 33, 1, true);
                        }
                        break;
                    case 105:
                        if (Game.bonusFlag == false) {
                            Game.menuCursor = 0;
                            Game.lastInputTime = (int) Game.clockMillis;
                            Game.bonusFlag = true;
                        } else {
                            Game.graphics.setClip(0, 74, 240, 246);
                            Game.loadDataPack(2, 0, Game.dataPacks);
                            Game.drawSprite(Game.graphics, 71, 0, 0, 0, Game.sprites, true);
                            Game.loadDataPack(3, 0, Game.dataPacks);
                            Game.drawSprite(Game.graphics, 72, 0, 0, 160, Game.sprites, true);
                            Game.graphics.setClip(0, 0, 240, 320);
                            // When the intro finishes, the menu opens on item 1 if cellLevels[0]
                            // is at least 2, otherwise on item 0.
                            if (Game.updateIntro(false)) {
                                if (Game.cellLevels[0] >= 2) {
                                    Game.cursorGroup = 1;
                                } else {
                                    Game.cursorGroup = 0;
                                }
                                Game.clipFull = false;
                                Game.needsRedraw = true;
                                Game.bonusFlag = false;
                                Game.loopCount = 106;
                                Game.playMusic(0, 0, 1);
                            }
                        }
                        break;
                    case 106:
                        if (Game.screenInvalidated) {
                            Game.bonusFlag = false;
                        }
                        int nextState = -1;
                        if (Game.bonusFlag == false) {
                            Game.requestRepaint();
                            Game.graphics.setClip(0, 0, 240, 320);
                            Game.introDone2 = true;
                            Game.bonusFlag = true;
                        } else {
                            Game.graphics.setClip(0, 74, 240, 246);
                        }
                        // The main menu has items 0..6. Item 1 is skipped without progress
                        // (cellLevels[0] below 2), and item 2 is skipped when the extra screen is
                        // off.
                        boolean hasProgress = Game.cellLevels[0] >= 2;
                        Game.loadDataPack(2, 0, Game.dataPacks);
                        Game.drawSprite(Game.graphics, 71, 0, 0, 0, Game.sprites, true);
                        Game.loadDataPack(3, 0, Game.dataPacks);
                        Game.drawSprite(Game.graphics, 72, 0, 0, 160, Game.sprites, true);
                        if (Game.keyStates[1] < 0) {
                            // Moving up tests item 2 before item 1, so both skips can chain: from
                            // 3 with both off, the cursor lands on 0. The result clamps at 0 and
                            // does not wrap.
                            Game.cursorGroup--;
                            if (!GloftDEHO.extraScreenEnabled && Game.cursorGroup == 2) {
                                Game.cursorGroup--;
                            }
                            if (!hasProgress && Game.cursorGroup == 1) {
                                Game.cursorGroup--;
                            }
                            if (Game.cursorGroup < 0) {
                                Game.cursorGroup = 0;
                            }
                        } else if (Game.keyStates[2] < 0) {
                            // Moving down tests item 1 before item 2 for the same chaining: from 0
                            // with both off, it lands on 3. The result clamps at 6.
                            Game.cursorGroup++;
                            if (!hasProgress && Game.cursorGroup == 1) {
                                Game.cursorGroup++;
                            }
                            if (!GloftDEHO.extraScreenEnabled && Game.cursorGroup == 2) {
                                Game.cursorGroup++;
                            }
                            if (Game.cursorGroup > 6) {
                                Game.cursorGroup = 6;
                            }
                        } else if (Game.keyStates[5] < 0 || Game.keyStates[14] < 0) {
                            switch (Game.cursorGroup) {
                                case 0:
                                    // With progress, item 0 asks first (step 165, where
                                    // pendingLoopCount 0 means start over). Without progress it
                                    // asks about the save when one exists, or otherwise starts
                                    // level 0 directly.
                                    if (Game.cellLevels[0] >= 2) {
                                        Game.menuCursor = 1;
                                        Game.bonusFlag = false;
                                        Game.loopCount = 165;
                                        Game.pendingLoopCount = 0;
                                    } else {
                                        if (Game.hasSavedGame()) {
                                            Game.confirmSource = 0;
                                            nextState = 172;
                                        } else {
                                            Game.resumeFlag = false;
                                            Game.cursorCell = 0;
                                            Scene.levelIndex = 0;
                                            Game.fadeOut = 0;
                                            Game.headerDrawn = false;
                                            Game.graphics.setClip(0, 0, 240, 320);
                                            Game.progressValue = 0;
                                            Game.drawLoadingBar(true, true);
                                            Game.headerDrawn = false;
                                            GloftDEHO.freeResources();
                                            System.gc();
                                            setGameState(6);
                                            return;
                                        }
                                    }
                                    Game.resumeFlag = false;
                                    break;
                                case 1:
                                    if (Game.hasSavedGame()) {
                                        nextState = 172;
                                        Game.confirmSource = 1;
                                    } else {
                                        Game.resumeFlag = false;
                                        // Without a save, continue loads progress. savedValues 7
                                        // and 6 are copied only while settingsLoaded is false.
                                        nextState = 109;
                                        Game.loadGame();
                                        if (Game.settingsLoaded == false) {
                                            Game.baseScore = Game.savedValues[7];
                                            Game.helpPage = Game.savedValues[6];
                                        }
                                    }
                                    break;
                                case 2:
                                    if (GloftDEHO.extraScreenEnabled) {
                                        if (Game.dataPacks != null) {
                                            Game.dataPacks = null;
                                        }
                                        Game.dataPacks = new DataPack[14];
                                        // The pack and sprite tables are replaced with empty ones
                                        // (14 and 75 slots) before the extra screen opens.
                                        if (Game.sprites != null) {
                                            Game.sprites = null;
                                        }
                                        Game.sprites = new Sprite[75];
                                        GloftDEHO.openExtraScreen(GloftDEHO.getString(96), 0);
                                        Game.loopCount = 158;
                                        Game.skipIntro = true;
                                        GloftDEHO.freeResources();
                                    }
                                    break;
                                case 3:
                                    nextState = 110;
                                    break;
                                case 4:
                                    nextState = 112;
                                    Game.paused3 = true;
                                    break;
                                case 5:
                                    nextState = 111;
                                    break;
                                case 6:
                                    // Item 6 asks before quitting: with pendingLoopCount at -1,
                                    // confirming in step 165 ends the application.
                                    Game.bonusFlag = false;
                                    Game.menuCursor = 1;
                                    Game.loopCount = 165;
                                    Game.pendingLoopCount = -1;
                                    break;
                            }
                        }
                        // Once the extra screen has taken over (step 158), the main menu is not
                        // drawn over it.
                        if (Game.loopCount != 158) {
                            Game.drawMainMenu(Game.introDone2);
                        }
                        if (Game.introDone2) {
                            Game.introDone2 = false;
                        }
                        if (nextState != -1) {
                            Game.bonusFlag = false;
                            Game.loopCount = nextState;
                            // Leaving the menu with logEnabled set stops sound 0, except when
                            // going to help (110). Going to 109 also unloads sounds 0 and 6.
                            if (Game.logEnabled && Game.loopCount != 110) {
                                GloftDEHO.stopSound(0);
                                GloftDEHO.resetSound(0);
                                if (Game.loopCount == 109) {
                                    GloftDEHO.unloadSound(0);
                                    GloftDEHO.unloadSound(6);
                                }
                                System.gc();
                            }

                            if (Game.loopCount == 109) {
                                Game.prepareContinue();
                            }
                            Game.lastInputTime = (int) Game.clockMillis;
                        }
                        break;
                    case 108:
                        if (Game.bonusFlag == false) {
                            Game.lastInputTime = (int) Game.clockMillis;
                            Game.bonusFlag = true;
                        } else {
                            if (Game.cellLevels[0] >= 2) {
                                Game.cursorGroup = 1;
                            } else {
                                Game.cursorGroup = 0;
                            }
                            // Help, about, options and step 109 clear reloadFonts before returning
                            // here, so the font reloads only when this step is reached another
                            // way. The flag is set again for next time.
                            if (Game.reloadFonts) {
                                Game.loadFont(0, 4);
                                Game.setFont(0, Game.fonts[0]);
                            } else {
                                Game.reloadFonts = true;
                            }
                            Game.bonusFlag = false;
                            Game.introDone2 = true;
                            Game.loopCount = 106;
                            Game.playMusic(0, 0, 1);
                        }
                        break;
                    case 109:
                        if (Game.bonusFlag == false) {
                            Game.prepareScreen(true);
                            Game.animIndex = 0;
                            Game.animReset = true;
                            Game.bonusFlag = true;
                            Game.prepareLoading();
                        }
                        if (Game.keyStates[13] < 0) {
                            Game.atEnd = false;
                            Game.bonusFlag = false;
                            Game.loopCount = 108;
                            Game.reloadFonts = false;
                        }
                        if (Game.showLevelScreen(true, -1, false)) {
                            Game.fadeOut = 0;
                            Game.headerDrawn = false;
                            setGameState(6);
                        }
                        break;
                    case 110:
                        if (Game.bonusFlag == false) {
                            Game.cursorGroup = 0;
                            Game.cursorOffset = 0;
                            Game.bonusFlag = true;
                        }
                        Game.updateHelp();
                        if (Game.keyStates[13] < 0) {
                            Game.atEnd = false;
                            Game.bonusFlag = false;
                            Game.reloadFonts = false;
                            Game.loopCount = 108;
                        }
                        break;
                    case 111:
                        if (Game.bonusFlag == false) {
                            Game.bonusFlag = true;
                            Game.pageNumber = 47;
                            Game.lastInputTime = (int) Game.clockMillis;
                            Game.atEnd = false;
                        }
                        Game.updateAbout();
                        if (Game.keyStates[13] < 0) {
                            Game.atEnd = false;
                            Game.bonusFlag = false;
                            Game.reloadFonts = false;
                            Game.loopCount = 108;
                        }
                        break;
                    case 112:
                        if (Game.bonusFlag == false) {
                            Game.cursorGroup = 0;
                            Game.cursorOffset = 0;
                            Game.bonusFlag = true;
                        }
                        Game.updateOptions();
                        if (Game.keyStates[13] < 0) {
                            Game.atEnd = false;
                            Game.bonusFlag = false;
                            Game.reloadFonts = false;
                            Game.loopCount = 108;
                        }
                        break;
                    case 158:
                        int extraKey = 0;
                        // The extra screen gets one key code per frame: 5 for confirm, 3, 4, 2 or
                        // 1 for directions, 6 for back, and 0 for none.
                        if (Game.keyStates[5] >= 0 && Game.keyStates[14] >= 0) {
                            if (Game.keyStates[3] < 0) {
                                extraKey = 3;
                            } else if (Game.keyStates[4] < 0) {
                                extraKey = 4;
                            } else if (Game.keyStates[2] < 0) {
                                extraKey = 2;
                            } else if (Game.keyStates[1] < 0) {
                                extraKey = 1;
                            } else if (Game.keyStates[13] < 0) {
                                extraKey = 6;
                            }
                        } else {
                            extraKey = 5;
                        }
                        boolean extraDone;
                        if (extraDone = GloftDEHO.updateExtraScreen(extraKey)) {
                            // When the extra screen reports it is done, the menu restarts at the
                            // intro step (105).
                            Game.bonusFlag = false;
                            Game.loopCount = 105;
                        } else {
                            GloftDEHO.drawExtraScreen(Game.graphics);
                        }
                        break;
                    case 160:
                        Game.fillRect(0, 0, 240, 320, 0);
                        Game.graphics.drawImage(Game.images[3], 122, 113, 3);
                        Game.graphics.drawImage(Game.images[4], 120, 106 + Game.images[3].getHeight() + 7, 17);
                        // Each splash page shows for at least 1000 ms and at most 3000 ms. A
                        // confirm after the first 1000 ms skips the rest.
                        if (Game.clockMillis - Game.menuTimer < 3000 && (Game.keyStates[5] >= 0 || Game.clockMillis - Game.menuTimer < 1000)) {
                            break;
                        }
                        Game.menuTimer = (int) Game.clockMillis;
                        Game.loopCount = 161;
                        Game.requestRepaint();
                        break;
                    case 161:
                        Game.fillRect(0, 0, 240, 320, 0);
                        Game.fonts[0].drawString(Game.graphics, Game.wrapText(0, GloftDEHO.getText(46, 1), 210, false), 120, 160, 3, 1, false);
                        if (Game.clockMillis - Game.menuTimer < 3000 && (Game.keyStates[5] >= 0 || Game.clockMillis - Game.menuTimer < 1000)) {
                            break;
                        }
                        // The splash images are released once the last page is done.
                        Game.images[0] = null;
                        Game.images[3] = null;
                        Game.images[4] = null;
                        Game.loopCount = 103;
                        Game.bonusFlag = false;
                        // cursorGroup 1 preselects the right-hand choice on the step 103 prompt.
                        Game.cursorGroup = 1;
                        Game.requestRepaint();
                        break;
                    case 162:
                        // If loadGame leaves levelToShow at -1, the story pages are skipped and
                        // play continues directly.
                        Game.levelToShow = -1;
                        Game.loadGame();
                        if (Game.levelToShow != -1) {
                            Game.scrollSpeed = 2;
                            Game.introSoundPlayed = false;
                            Game.startScroll(35);
                            Game.loopCount = 163;
                        } else {
                            Game.prepareContinue();
                            Game.loopCount = 109;
                        }
                        Game.bonusFlag = false;
                        break;
                    case 163:
                        Game.showLevelScreen(Game.bonusFlag, Game.storyPages[Game.storyPageIndex], false);
                        Game.drawScrollArrows(Game.scrollSpeed, 207, 24);
                        Game.fillRect(0, 93, 240, 3, 16777215);
                        if (Game.bonusFlag) {
                            Game.fonts[0].drawString(Game.graphics, Game.wrapText(0, GloftDEHO.getText(7, 1), 165, false), 75, 79, 6, 0, false);
                        }
                        if (Game.bonusFlag == false) {
                            // The page scrolls in first, and confirm is read only after it stops.
                            // The intro music starts on the first page only.
                            if (Game.updateScroll(35)) {
                                Game.bonusFlag = true;
                                Game.scrollSpeed = 0;
                                Game.lastInputTime = (int) Game.clockMillis;
                                if (Game.introSoundPlayed == false) {
                                    Game.introSoundPlayed = true;
                                    Game.playMusic(6, 0, 1);
                                }
                            }
                        } else if (Game.keyStates[5] < 0 || Game.keyStates[14] < 0) {
                            Game.storyPageIndex++;
                            // The story pages end at the end of storyPages or at the first 0
                            // entry.
                            if ((Game.storyPageIndex > Game.storyPages.length - 1) || Game.storyPages[Game.storyPageIndex] == 0) {
                                Game.prepareContinue();
                                Game.loopCount = 109;
                            }
                            Game.bonusFlag = false;
                        }
                        break;
                    case 165:
                        if (Game.screenInvalidated) {
                            Game.bonusFlag = false;
                            Game.menuCursor = 1;
                        }
                        if (Game.bonusFlag == false) {
                            Game.bonusFlag = true;
                            Game.introDone2 = true;
                        }
                        Game.drawConfirmDialog();
                        if (Game.keyStates[5] < 0) {
                            if (Game.menuCursor == 0) {
                                // pendingLoopCount decides what this question does. Any value but
                                // -1 resets progress and starts level 0; -1 quits the application.
                                if (Game.pendingLoopCount != -1) {
                                    Game.cursorCell = 0;
                                    Scene.levelIndex = 0;
                                    Game.fadeOut = 0;
                                    Game.headerDrawn = false;
                                    Game.graphics.setClip(0, 0, 240, 320);
                                    Game.progressValue = 0;
                                    Game.drawLoadingBar(true, true);
                                    Game.headerDrawn = false;
                                    GloftDEHO.freeResources();
                                    System.gc();
                                    Game.resetProgress();
                                    System.gc();
                                    // screenId is set directly here, not through setGameState.
                                    Game.screenId = 6;
                                    return;
                                } else {
                                    GloftDEHO.instance.destroyApp(true);
                                }
                            } else {
                                Game.bonusFlag = false;
                                Game.loopCount = 108;
                            }
                        }
                        break;
                    case 169:
                        if (Game.bonusFlag == false) {
                            Game.levelToShow = Scene.levelIndex;
                            Game.prepareLevelIntro(Game.levelToShow + 1);
                            Game.bonusFlag = true;
                            Game.levelCompleteShown = false;
                            Game.lastEventTime = (int) Game.clockMillis;
                            Game.clipFull = false;
                            Game.needsRedraw = true;
                            Game.introReady = false;
                            Game.clearKeys();
                        }
                        Game.showLevelScreen(Game.bonusFlag, Game.levelToShow + 1, true);
                        // The title is drawn twice, one pixel apart, with the first copy behind
                        // the second.
                        Game.fonts[0].drawString(Game.graphics, GloftDEHO.getString(297), 121, 80, 17, 0, true);
                        Game.fonts[0].drawString(Game.graphics, GloftDEHO.getString(297), 120, 79, 17, 1, true);
                        // Confirm works only once introReady is set.
                        if ((Game.keyStates[5] < 0 || Game.keyStates[14] < 0) && Game.introReady) {
                            Game.loopCount = 162;
                        }
                        break;
                    case 172:
                        if (Game.screenInvalidated) {
                            Game.bonusFlag = false;
                            Game.menuCursor = 1;
                        }
                        if (Game.bonusFlag == false) {
                            Game.bonusFlag = true;
                            Game.introDone2 = true;
                        }
                        Game.drawConfirm(316);
                        if (Game.keyStates[5] < 0) {
                            // Item 0 resumes the save. Item 1 deletes it, then continues
                            // (confirmSource 1) or starts over from level 0 (confirmSource 0).
                            if (Game.menuCursor == 0) {
                                Game.resumeFlag = true;
                                Game.fadeOut = 0;
                                Game.headerDrawn = false;
                                setGameState(6);
                            } else {
                                Game.deleteSave();
                                Game.resumeFlag = false;
                                if (Game.confirmSource == 1) {
                                    Game.bonusFlag = false;
                                    Game.loopCount = 109;
                                    Game.loadGame();
                                    if (Game.settingsLoaded == false) {
                                        Game.baseScore = Game.savedValues[7];
                                        Game.helpPage = Game.savedValues[6];
                                    }
                                    if (Game.logEnabled) {
                                        GloftDEHO.stopSound(0);
                                        GloftDEHO.unloadSound(0);
                                        GloftDEHO.unloadSound(6);
                                        System.gc();
                                    }
                                    Game.prepareContinue();
                                    Game.lastInputTime = (int) Game.clockMillis;
                                } else {
                                    Game.cursorCell = 0;
                                    Scene.levelIndex = 0;
                                    Game.fadeOut = 0;
                                    Game.headerDrawn = false;
                                    Game.graphics.setClip(0, 0, 240, 320);
                                    Game.progressValue = 0;
                                    Game.drawLoadingBar(true, true);
                                    Game.headerDrawn = false;
                                    GloftDEHO.freeResources();
                                    System.gc();
                                    setGameState(6);
                                }
                            }
                        }
                        break;
                }
                // This runs every frame of state 48, after the substep work.
                Game.updateMenuInput();
                // hidden key sequence that opens the level select
                if ((Game.keyStates[1] < 0 && Game.cheatStep == 0)
                        || (Game.keyStates[6] < 0 && Game.cheatStep == 1)
                        || (Game.keyStates[6] < 0 && Game.cheatStep == 2)
                        || (Game.keyStates[4] < 0 && Game.cheatStep == 3)
                        || (Game.keyStates[2] < 0 && Game.cheatStep == 4)
                        || (Game.keyStates[6] < 0 && Game.cheatStep == 5)) {
                    // Each step needs its key pressed while at that step. Other keys leave the
                    // step unchanged, and only key 11 resets it. After step 6, key 3 opens level
                    // select and key 6 sets cheatUnlocked.
                    Game.cheatStep++;
                    break;
                } else if (Game.keyStates[3] < 0 && Game.cheatStep == 6) {
                    Game.selectedLevel = 0;
                    setGameState(50);
                    break;
                } else if (Game.keyStates[6] < 0 && Game.cheatStep == 6) {
                    Game.cheatUnlocked = true;
                    break;
                } else if (Game.keyStates[11] < 0) {
                    Game.cheatStep = 0;
                    break;
                }
                break;
            case 49:
                // On an invalidated screen the backdrop is redrawn: the scene when pausing from
                // state 8, black otherwise.
                if (Game.screenInvalidated) {
                    if (Game.pendingArgs[0] == 8) {
                        Scene.drawScene(Game.graphics);
                        Game.drawBottomBar(Game.sequenceActive == false);
                        Game.drawTopBar(Game.sequenceActive == false, Game.titleFlag);
                    } else {
                        Game.graphics.setColor(0);
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.graphics.fillRect(0, 0, 240, 320);
                    }
                }
                switch (Game.loopCount) {
                    case 113:
                        if (Game.bonusFlag == false) {
                            // The pause is stamped and the play time so far is added to
                            // totalPlayed. The bonusFlag guard makes this happen once per pause.
                            Game.pauseStartTime = (int) Game.clockMillis;
                            if (Game.playStartTime > 0) {
                                Game.totalPlayed += Game.elapsedSince(Game.playStartTime);
                                Game.playStartTime = 0;
                            }
                            Game.gameOverFlag = true;
                            Game.cursorGroup = 0;
                            Game.bonusFlag = true;
                        }
                        Game.drawPauseMenu();
                        Game.prevRow = Game.cursorGroup;
                        // Four items, wrapping in both directions.
                        if (Game.keyStates[1] < 0) {
                            Game.cursorGroup--;
                            if (Game.cursorGroup < 0) {
                                Game.cursorGroup = 3;
                            }
                        } else if (Game.keyStates[2] < 0) {
                            Game.cursorGroup = (byte) ((Game.cursorGroup + 1) % 4);
                        } else if (Game.keyStates[5] < 0) {
                            switch (Game.cursorGroup) {
                                case 0: {
                                    Game.bonusFlag = false;
                                    // pendingArgs holds the state to resume: [0] is the screen,
                                    // [1] the substep, [2] bonusFlag as 1 or 0, and [3]
                                    // cursorGroup.
                                    Game.cursorGroup = (byte) Game.pendingArgs[3];
                                    Game.bonusFlag = Game.pendingArgs[2] == 1;
                                    Game.loopCount = Game.pendingArgs[1];
                                    setGameState(Game.pendingArgs[0]);
                                    Game.requestRepaint();
                                    Game.gameOverFlag = true;
                                    // screenId now reflects the state set just above. Resuming
                                    // into state 35 restarts it at step 91 with all input latches
                                    // cleared, and lowers retryCount by one if it is above 0.
                                    if (Game.screenId == 35) {
                                        Game.loopCount = 91;
                                        for (int k = 0; k < Game.inputLatch.length; k++) {
                                            Game.inputLatch[k] = false;
                                        }
                                        for (int k = 0; k < Game.inputHeld.length; k++) {
                                            Game.inputHeld[k] = false;
                                        }
                                        if (Game.retryCount > 0) {
                                            Game.retryCount--;
                                        }
                                    }
                                    if (Game.logEnabled) {
                                        int resumedScreen = Game.pendingArgs[0];
                                        // Sound 0 is resumed if it was left in state 4. Otherwise
                                        // sound 7 restarts only for the listed screens and steps.
                                        if (GloftDEHO.soundStates[0] == 4) {
                                            GloftDEHO.resumeSound(0);
                                        } else if (resumedScreen == 35 || (resumedScreen == 8 && Game.phase == 9)
                                                || (resumedScreen == 33 && Game.loopCount != 39 && Game.loopCount != 46 && Game.loopCount != 99
                                                && Game.loopCount != 100 && Game.loopCount != 47 && Game.loopCount != 48 && Game.loopCount != 88 && Game.loopCount != 90 && Game.loopCount != 89)
                                                || (resumedScreen == 34 && (Game.loopCount != 153 && Game.loopCount != 154) && Game.loopCount != 85 && Game.loopCount != 86 && Game.loopCount != 146)) {
                                            GloftDEHO.playSound(7, 0, 1000);
                                        }
                                    }
                                    Game.totalPlayed += Game.elapsedSince(Game.pauseStartTime);
                                    Game.playStartTime = (int) Game.clockMillis;
                                    Game.phaseStartTime2 += Game.elapsedSince(Game.pauseStartTime);
                                    // unlockedLevel holds the pipe round's start time. Shifting it
                                    // forward by the pause length keeps the pause out of timeLeft.
                                    // Example: a round started at 10000 and paused from 20000 to
                                    // 26000 now starts at 16000, so at 26000 it reads 10000 ms
                                    // elapsed, not 16000.
                                    Game.unlockedLevel += Game.elapsedSince(Game.pauseStartTime);
                                    Game.minigameStartTime += Game.elapsedSince(Game.pauseStartTime);
                                    break;
                                }
                                case 1: {
                                    // Before the quit question, every character whose flag is not
                                    // set in savedFlags has its first sprite reset to animation 0.
                                    // Flag k belongs to characters[k + 1].
                                    if (Game.savedFlags != null) {
                                        for (int k = 0; k < Game.characterCount; k++) {
                                            if (Game.hasFlag(Game.savedFlags, k) == false) {
                                                Sprite sprite = Game.characterSprites[Game.characters[k + 1].spriteIds[0]];
                                                sprite.setAnim(0);
                                            }
                                        }
                                    }
                                    Game.menuCursor = 1;
                                    // cursorGroup -1 and -2 tell step 168 which question it is
                                    // asking: -1 returns to the main menu, -2 quits.
                                    Game.cursorGroup = -1;
                                    Game.loopCount = 168;
                                    break;
                                }
                                case 2: {
                                    Game.bonusFlag = false;
                                    Game.loopCount = 167;
                                    break;
                                }
                                case 3: {
                                    Game.cursorGroup = -2;
                                    Game.menuCursor = 1;
                                    Game.loopCount = 168;
                                    break;
                                }
                            }
                        }
                        break;
                    case 114:
                        if (Game.bonusFlag == false) {
                            // Step 114 plays a forward transition, then shows the pause menu at
                            // step 113.
                            Game.startTransition(1);
                            Game.bonusFlag = true;
                            Game.transitionDone = false;
                        }
                        if (Game.transitionDone == false) {
                            Game.stepTransition(1);
                            Game.graphics.setClip(0, 0, 240, 320);
                            Game.drawTopBar(false, Game.titleFlag);
                            Game.drawBottomBar(false);
                        } else {
                            Game.bonusFlag = false;
                            Game.loopCount = 113;
                        }
                        break;
                    case 167:
                        if (Game.bonusFlag == false) {
                            Game.cursorGroup = 0;
                            Game.cursorOffset = 0;
                            Game.bonusFlag = true;
                            Game.gameOverFlag = true;
                        }
                        Game.drawPauseMenu();
                        Game.prevRow = Game.cursorGroup;
                        if (Game.keyStates[1] < 0) {
                            Game.cursorGroup--;
                            if (Game.cursorGroup < 0) {
                                Game.cursorGroup = 2;
                            }
                        } else if (Game.keyStates[2] < 0) {
                            // This submenu has three items, and only item 2 resumes.
                            Game.cursorGroup = (byte) ((Game.cursorGroup + 1) % 3);
                        } else if (Game.keyStates[5] < 0) {
                            switch (Game.cursorGroup) {
                                case 2: {
                                    Game.bonusFlag = false;
                                    Game.cursorGroup = (byte) Game.pendingArgs[3];
                                    Game.bonusFlag = Game.pendingArgs[2] == 1;
                                    Game.loopCount = Game.pendingArgs[1];
                                    setGameState(Game.pendingArgs[0]);
                                    Game.requestRepaint();
                                    Game.gameOverFlag = true;
                                    if (Game.screenId == 35) {
                                        Game.loopCount = 91;
                                        for (int k = 0; k < Game.inputLatch.length; k++) {
                                            Game.inputLatch[k] = false;
                                        }
                                        for (int k = 0; k < Game.inputHeld.length; k++) {
                                            Game.inputHeld[k] = false;
                                        }
                                        if (Game.retryCount > 0) {
                                            Game.retryCount--;
                                        }
                                    }
                                    if (Game.logEnabled) {
                                        int resumedScreen = Game.pendingArgs[0];
                                        if (GloftDEHO.soundStates[0] == 4) {
                                            GloftDEHO.resumeSound(0);
                                        } else if (resumedScreen == 35 || (resumedScreen == 8 && Game.phase == 9)
                                                || (resumedScreen == 33 && Game.loopCount != 39 && Game.loopCount != 46 && Game.loopCount != 99
                                                && Game.loopCount != 100 && Game.loopCount != 47 && Game.loopCount != 48 && Game.loopCount != 88 && Game.loopCount != 90 && Game.loopCount != 89)
                                                || (resumedScreen == 34 && (Game.loopCount != 153 && Game.loopCount != 154) && Game.loopCount != 85 && Game.loopCount != 86 && Game.loopCount != 146)) {
                                            GloftDEHO.playSound(7, 0, 1000);
                                        }
                                    }
                                    Game.totalPlayed += Game.elapsedSince(Game.pauseStartTime);
                                    Game.playStartTime = (int) Game.clockMillis;
                                    Game.phaseStartTime2 += Game.elapsedSince(Game.pauseStartTime);
                                    // As with the main pause menu, every start stamp moves forward
                                    // by the pause length, so the pipe timer, the phase clock and
                                    // the minigame clock do not count the pause.
                                    Game.unlockedLevel += Game.elapsedSince(Game.pauseStartTime);
                                    Game.minigameStartTime += Game.elapsedSince(Game.pauseStartTime);
                                    break;
                                }
                            }
                        }
                        break;
                    case 168:
                        if (Game.screenInvalidated) {
                            Game.menuCursor = 1;
                        }
                        Game.drawConfirmDialog();
                        if (Game.keyStates[5] < 0) {
                            if (Game.menuCursor == 0) {
                                if (Game.cursorGroup == -1) {
                                    Game.graphics.setClip(0, 0, 240, 320);
                                    Game.headerDrawn = false;
                                    Game.progressValue = 0;
                                    Game.drawLoadingBar(false, false);
                                    // When inputDelay is -1, this confirm only resets it to 0. The
                                    // unload and menu reload below run on a later confirm.
                                    if (Game.inputDelay == -1) {
                                        Game.inputDelay = 0;
                                    } else {
                                        // Here the unload steps run one at a time, 0 through 7,
                                        // with the bar redrawn after each so progress shows.
                                        for (int unloadIndex = 0; unloadIndex <= 7; unloadIndex++) {
                                            Game.inputDelay = (byte) unloadIndex;
                                            Game.unloadStep(false);
                                            Game.drawLoadingBar(false, false);
                                        }

                                        GloftDEHO.loadPackEntry("/27", 0, false);
                                        GloftDEHO.loadPackRange("/27", 3, 1, true);

                                        Game.loadingFlag = false;

                                        Game.bonusFlag = false;
                                        Game.menuReady = true;
                                        Game.fadeOut = 0;
                                        // The main menu reloads from step 102 with menuReady set
                                        // so the bar is drawn, ending at the main menu (106).
                                        // loadingFlag false skips the splash.
                                        Game.pendingLoopCount = 106;
                                        Game.loopCount = 102;
                                        Game.clearKeys();

                                        if (Game.minigameData != null) {
                                            Game.unloadMinigame();
                                        }

                                        setGameState(48);
                                        // The level-select key sequence starts over.
                                        Game.selectedLevel = -1;
                                        Game.cheatStep = 0;
                                    }
                                } else {
                                    GloftDEHO.instance.destroyApp(true);
                                }
                            } else {
                                Game.loopCount = 113;
                                Game.cursorGroup = 0;
                                Game.bonusFlag = false;
                            }
                        }
                        break;
                }
                break;
            case 50:
                Game.graphics.setColor(16777215);
                Game.graphics.setClip(0, 0, 240, 320);
                Game.graphics.fillRect(0, 0, 240, 320);
                Game.fonts[0].drawText(Game.graphics, "SELECT THE LEVEL", 120, 0, 17, 0);
                // 24 levels are listed 8 pixels apart from y 10, and the selected row uses font
                // style 1. Labels count from 1; selectedLevel runs 0..23.
                for (int level = 0; level < 24; level++) {
                    if (level == Game.selectedLevel) {
                        Game.fonts[0].drawText(Game.graphics, new StringBuffer().append("LEVEL ").append(String.valueOf(level + 1)).toString(), 80, 10 + level * 8, 20, 1);
                    } else {
                        Game.fonts[0].drawText(Game.graphics, new StringBuffer().append("LEVEL ").append(String.valueOf(level + 1)).toString(), 80, 10 + level * 8, 20, 0);
                    }
                }
                if (Game.keyStates[1] < 0 && Game.selectedLevel > 0) {
                    Game.selectedLevel--;
                } else if (Game.keyStates[2] < 0 && Game.selectedLevel < 23) {
                    Game.selectedLevel++;

                } else {
                    if (Game.keyStates[5] < 0) {
                        Game.resumeFlag = false;
                        Game.deleteSave();
                        Game.fadeOut = 0;
                        // Scene.levelIndex counts from 0. The save is deleted and play starts
                        // fresh in state 6.
                        Scene.levelIndex = Game.selectedLevel;
                        Game.headerDrawn = false;
                        setGameState(6);
                    }
                }
                break;
            case 58:
                boolean redrawIntro = false;
                if (Game.screenInvalidated) {
                    Game.screenReady = false;
                }
                if (!Game.screenReady) {
                    Game.drawMinigameIntro(217, 229, 15, 218, -1, -1, true, 9);
                    Game.screenReady = true;
                } else {
                    if (!Game.animating2) {
                        Game.loadMinigame(24);
                        // The current substep is saved before switching to step 147.
                        Game.savedLoopCount = Game.loopCount;
                        Game.animating2 = true;
                        Game.loopCount = 147;
                        Game.saloonState[0] = 0;
                        Game.saloonState[1] = 0;
                        Game.saloonState[6] = 0;
                    } else {
                        redrawIntro = true;
                    }
                    if (Game.animating2 && Game.keyStates[5] < 0) {
                        setGameState(59);
                        Game.screenReady = false;
                        Game.bonusFlag = false;
                        Game.scrollX = -10000;
                        Game.scrollY = -10000;
                        Game.resetActors(0);
                        redrawIntro = false;
                        Game.firstRun2 = false;
                    }
                }
                if (redrawIntro) {
                    Game.drawMinigameIntro(217, 229, 15, 218, -1, -1, false, 9);
                    // While the intro waits, saloonState[1] grows by 16 per frame. Step 147 resets
                    // it before play.
                    Game.saloonState[1] += 16;
                }
                break;
            case 59:
                Game.firstRun2 = false;
                if (Game.saloonState[6] > 0) {
                    Game.fillRect(0, 0, 240, 320, 0);
                }
                Game.graphics.translate(0, -20);
                Game.graphics.setClip(0, 0, 240, 320);
                int baseIndex = Scene.findActor(1, 0);
                Sprite baseSprite = Scene.actors[baseIndex];
                int topIndex = Scene.findActor(2, 0);
                Sprite topSprite = Scene.actors[topIndex];
                int extraIndex = Scene.findActor(3, 0);
                Sprite extraSprite = Scene.actors[extraIndex];
                if (Game.saloonState[6] > 0) {
                    Scene.drawScene(Game.graphics);
                    Game.firstRun2 = true;
                }
                Game.graphics.translate(0, -20);
                // saloonState[2] stays within -127..127, so meterPos runs from 64 - 63 = 1 to 64 +
                // 63 = 127, since integer division truncates toward zero. The value comes from the
                // previous frame.
                int meterPos = 64 + (Game.saloonState[2] / 2);
                switch (Game.loopCount) {
                    case 147:
                        // Intro: at [6] 0 the actors are set up, at 1 it waits one frame, and at 2
                        // it waits for confirm on message 220. Then three hints show about 700 ms
                        // each before play at step 150.
                        if (Game.saloonState[6] <= 2) {
                            if (Game.saloonState[6] == 0) {
                                Game.actionDone = false;
                                Game.saloonState[1] = 0;
                                Game.saloonState[0] = 0;
                                Game.saloonState[2] = 0;
                                Game.saloonState[5] = 1;
                                Game.saloonState[7] = 0;
                                Game.saloonState[8] = 0;
                                Game.saloonState[9] = 0;
                                Game.saloonState[12] = 200;
                                Game.effectsActive = false;
                                Scene.markerX = -1000;
                                Scene.markerY = -1000;
                                baseSprite.setAnim(1);
                                // The top and extra sprites copy the base sprite's animation,
                                // frame, timer and actorData entries 1 and 2, so the three layers
                                // move as one.
                                topSprite.setAnim(baseSprite.anim + 3);
                                topSprite.frame = baseSprite.frame;
                                topSprite.frameTimer = baseSprite.frameTimer;
                                Scene.actorData[topIndex][1] = Scene.actorData[baseIndex][1];
                                Scene.actorData[topIndex][2] = Scene.actorData[baseIndex][2];
                                extraSprite.setAnim(baseSprite.anim);
                                extraSprite.frame = baseSprite.frame;
                                extraSprite.frameTimer = baseSprite.frameTimer;
                                Scene.actorData[extraIndex][1] = Scene.actorData[baseIndex][1];
                                Scene.actorData[extraIndex][2] = Scene.actorData[baseIndex][2];
                                Game.saloonState[6]++;
                            } else if (Game.saloonState[6] == 1) {
                                Game.saloonState[6]++;
                            } else {
                                Game.actionDone = false;
                                Game.drawMessageBox(220, 0);
                                if (Game.keyStates[5] < 0) {
                                    Game.saloonState[6]++;
                                    Game.saloonTimer = Game.clockMillis;
                                }
                            }
                        } else {
                            int introStep = Game.saloonState[6] - 1;
                            Game.actionDone = false;
                            Game.drawHint(221 + introStep - 2, 0, 0, true);
                            long elapsed = Game.clockMillis - Game.saloonTimer;
                            if ((introStep != 1 && elapsed >= 700) || elapsed >= 1500) {
                                Game.saloonState[6]++;
                                Game.saloonTimer = Game.clockMillis;
                            }
                            if (introStep > 4) {
                                Game.loopCount = 150;
                            }
                        }
                        break;
                    case 148:
                    case 149:
                        if (Game.loopCount == 148) {
                            Game.effectsActive = true;
                        } else {
                            Game.effectsActive = false;
                        }
                        // The result message appears after 1000 ms, and confirm leaves through
                        // state 60.
                        if (Game.clockMillis - Game.saloonTimer > 1000) {
                            Game.actionDone = false;
                            if (Game.loopCount == 149) {
                                Game.drawMessageBox(226, 0);
                            } else {
                                Game.drawMessageBox(225, 0);
                            }
                            if (Game.keyStates[5] < 0) {
                                setGameState(60);
                            }
                        }
                        if (Game.loopCount == 148) {
                            Game.drawSaloonActors(baseSprite, topSprite, extraSprite, baseIndex, topIndex);
                        }
                        break;
                    case 150:
                        // The step interval shortens as the round goes on: 200 ms before 15000,
                        // then 150 ms, then 100 ms. A new animation waits for the current one to
                        // finish.
                        if (Game.saloonState[1] < 15000) {
                            baseSprite.setAnim(1);
                            Game.saloonState[12] = 200;
                        } else if (Game.saloonState[1] < 30000) {
                            if (baseSprite.isAnimDone()) {
                                baseSprite.setAnim(2);
                                Game.saloonState[12] = 150;
                            }
                        } else if (baseSprite.isAnimDone()) {
                            baseSprite.setAnim(3);
                            Game.saloonState[12] = 100;
                        }
                        Scene.actorData[baseIndex][3] = (short) baseSprite.anim;
                        // The caption flashes for 2000 ms after 15000 and after 30000 ms, on for
                        // 250 ms of every 500.
                        if ((((Game.saloonState[1] >= 15000) && (Game.saloonState[1] <= 17000)) || ((Game.saloonState[1] >= 30000) && (Game.saloonState[1] <= 32000))) && Game.clockMillis % 500 < 250) {
                            Game.fonts[0].drawString(Game.graphics, Game.wrapText(0, GloftDEHO.getString(227), 220, true), 120, 213, 17, 1, true);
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
                        if (Game.saloonState[11] <= -1000) {
                            topSprite.setAnim(8);
                        } else if (zone == 0) {
                            topSprite.setAnim(baseSprite.anim + 3);
                        } else if (zone == 1) {
                            topSprite.setAnim(6);
                        } else if (zone == 2) {
                            topSprite.setAnim(7);
                        }
                        extraSprite.setAnim(baseSprite.anim);
                        Game.drawSaloonActors(baseSprite, topSprite, extraSprite, baseIndex, topIndex);
                        // saloonState[11] is a balance timer. Time outside adds up to +1000, which
                        // loses the round. Time centred counts down to -1000, which doubles the
                        // score. Leaning resets it to 0.
                        if (zone == 2) {
                            Game.saloonState[11] += (int) Game.frameDelta;
                            if (Game.saloonState[11] > 1000) {
                                Game.saloonState[11] = 1000;
                            }
                        } else if (zone == 0) {
                            Game.saloonState[11] -= (int) Game.frameDelta;
                            if (Game.saloonState[11] < -1000) {
                                Game.saloonState[11] = -1000;
                            }
                        } else {
                            Game.saloonState[11] = 0;
                        }
                        // Key 4 pushes -6 per step and key 3 pushes +6. With neither held, the
                        // push is walked back toward 0 by 6 each step and zeroed once its size
                        // drops below 6: 22, 16, 10, 4, then 0.
                        int push = 0;
                        if (Game.keyStates[4] > 0) {
                            push = -6;
                        } else if (Game.keyStates[3] > 0) {
                            push = 6;
                        } else if (Game.saloonState[8] >= 6) {
                            push = -6;
                        } else if (Game.saloonState[8] <= -6) {
                            push = 6;
                        } else {
                            Game.saloonState[8] = 0;
                        }
                        // Steps run at saloonState[12] intervals. Subtracting the interval keeps
                        // the remainder: 230 ms accumulated at 200 leaves 30. At most one step
                        // runs per frame.
                        if (Game.saloonState[9] >= Game.saloonState[12]) {
                            if (zone == 0) {
                                if (Game.saloonState[11] <= -1000) {
                                    // Score per step: 10 centred, 20 once the balance timer is at
                                    // -1000, 2 leaning, and none outside.
                                    Game.saloonState[0] += 20;
                                } else {
                                    Game.saloonState[0] += 10;
                                }
                            } else if (zone == 1) {
                                Game.saloonState[0] += 2;
                            } else if (zone == 2) {
                                Game.saloonState[0] += 0;
                            }
                            // occasionally reverses the drift while the player is steering
                            if (Game.saloonState[10] >= 500 && ((zone == 0) || (zone == 1)) && push != 0) {
                                // A flip needs the drift to have run 500 ms in its current
                                // direction and a roll of 10 or less. The count restarts after a
                                // flip.
                                int roll = GloftDEHO.random(0, 101);
                                if (roll <= 10) {
                                    Game.saloonState[5] *= -1;
                                    Game.saloonState[10] = 0;
                                }
                            }
                            Game.saloonState[9] -= Game.saloonState[12];
                            // Drift builds by 3 per step in the current direction, up to ±15. The
                            // meter then moves by drift plus push each step, clamped to ±127.
                            int drift = 3 * Game.saloonState[5];
                            Game.saloonState[7] += drift;
                            Game.saloonState[7] = GloftDEHO.clamp(Game.saloonState[7], -15, 15);
                            Game.saloonState[8] += push;
                            Game.saloonState[8] = GloftDEHO.clamp(Game.saloonState[8], -22, 22);
                            Game.saloonState[2] += Game.saloonState[7] + Game.saloonState[8];
                            Game.saloonState[2] = GloftDEHO.clamp(Game.saloonState[2], -127, 127);
                        }
                        Game.saloonState[1] += (int) Game.frameDelta;
                        Game.saloonState[9] += (int) Game.frameDelta;
                        // saloonState[10] grows only while the drift already points the same way
                        // as saloonState[5].
                        if ((Game.saloonState[7] >= 0 && Game.saloonState[5] > 0) || (Game.saloonState[7] <= 0 && Game.saloonState[5] < 0)) {
                            Game.saloonState[10] += (int) Game.frameDelta;
                        }
                        // Reaching 30000 ms wins (step 148). A balance timer at +1000 ends the
                        // round as lost (149) unless that time was also reached.
                        if (Game.saloonState[1] >= 30000) {
                            topSprite.setAnim(8);
                            Game.loopCount = 148;
                        }
                        if (Game.saloonState[11] >= 1000) {
                            topSprite.setAnim(9);
                            topSprite.frame = baseSprite.frame;
                            topSprite.frameTimer = baseSprite.frameTimer;
                            Scene.actorData[topIndex][1] = Scene.actorData[baseIndex][1];
                            Scene.actorData[topIndex][2] = Scene.actorData[baseIndex][2];
                            // The extra layer is moved away to -1000 in actorData entries 1 and 2.
                            Scene.actorData[extraIndex][1] = -1000;
                            Scene.actorData[extraIndex][2] = -1000;
                            if (Game.saloonState[1] >= 30000) {
                                Game.loopCount = 148;
                            } else {
                                Game.loopCount = 149;
                            }
                            Game.saloonTimer = Game.clockMillis;
                        }
                        break;
                }
                Game.graphics.setClip(0, 0, 240, 320);
                // The meter shows once the intro is past its first two steps.
                if (Game.loopCount != 147 || Game.saloonState[6] > 1) {
                    Game.drawMeter(Game.graphics, meterPos, 88, 250);
                    for (int layer = 1; layer >= 0; layer--) {
                        Game.graphics.setColor(layer == 0 ? 16742400 : 0);
                        // Layer 1 is a black copy one pixel down and right, drawn first, so the
                        // coloured layer 0 lands on top as a shadow. The arrows span y 266..282.
                        Game.graphics.fillTriangle(84 + layer, 266 + layer + 32 - 16, 84 + layer, 250 + layer + 32 - 16, 76 + layer, 258 + layer + 32 - 16);
                        Game.graphics.fillTriangle(158 + layer, 266 + layer + 32 - 16, 158 + layer, 250 + layer + 32 - 16, 166 + layer, 258 + layer + 32 - 16);
                    }
                }
                if (Game.saloonState[6] > 1) {
                    Game.graphics.setClip(0, 0, 240, 600);
                    Game.graphics.setColor(0);
                    Game.graphics.fillRect(0, 300, 240, 600);
                    Game.fillRect(0, 307, 240, 12, 6381921);
                    if (Game.saloonState[1] >= 30000 && Game.loopCount != 148 && Game.loopCount != 149 && Game.saloonState[1] % 500 >= 250) {
                    } else {
                        // The time bar fills 238 pixels over 30000 ms, so 15000 ms gives 119.
                        Game.fillRect(1, 308, (238 * Game.saloonState[1]) / 30000, 10, 65280);
                    }
                }
                Game.graphics.translate(0, 20);
                if (Game.effectsActive) {
                    Game.drawEffects();
                    Game.drawParticles(true, 320, true);
                }
                if ((Game.loopCount == 148 || Game.loopCount == 149) && Game.blink(500) && Game.keyStates[14] >= 0) {
                    Game.fonts[0].drawString(Game.graphics, GloftDEHO.getString(9), 120, 318, 33, 1, true);
                }
                if (Game.saloonState[6] > 1 && Game.keyStates[14] >= 0) {
                    Game.drawHudOverlay(false, 18);
                }
                if (Game.keyStates[13] < 0) {
                    setGameState(14);
                }
                break;
            case 60:
                Game.firstRun2 = false;
                if (!Game.screenReady) {
                    Game.graphics.setClip(0, 0, 240, 320);
                    Game.headerDrawn = false;
                    Game.progressValue = 0;
                    Game.drawLoadingBar(false, false);
                    Game.screenReady = true;
                } else {
                    // Same two-frame unload as state 23, with the minigame data freed first.
                    Game.unloadMinigame();
                    Game.inputDelay = 0;
                    while (Game.inputDelay != -1) {
                        Game.unloadStep(false);
                    }
                    Debug.log("AFTER MASSIVE UNLOADING AFTER SALOON GAME");
                    Game.returnToGame();
                }
                break;
        }
    }

}
