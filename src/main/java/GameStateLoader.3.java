/**
 * Per-frame update and drawing for the in-game board state.
 */
final class GameStateLoader {

    /**
     * Runs one frame of game state 8; every other game state is ignored. playState selects the
     * current step of the turn. stateInitialized records that a state's one-time setup has run,
     * and each hand-over clears it so the next state runs its own setup. currentPlayer indexes
     * players from 1, while isCpu, teleportPending and pendingReturn are indexed from 0, hence the
     * - 1.
     */
    static final void updatePlay() throws Exception {
        switch (GameCanvas.gameState) {
            case 8:
                // After the canvas was hidden or resized, both bars are queued for a full redraw.
                if (GameCanvas.wasHidden || GameCanvas.wasResized) {
                    GameCanvas.redrawTopBar = true;
                    GameCanvas.redrawBottomBar = true;
                }
                // While the bonus is active, this block returns early and the rest of the play
                // update is bypassed. nextPlayState is never committed during that time, so every
                // state change inside the block writes playState directly.
                if (GameCanvas.bonusActive) {
                    if (!GameCanvas.skipMapRedraw) {
                        if (GameCanvas.bonusPlayerControlled) {
                            GameCanvas.mapDrawn = false;
                        }
                        LevelBuilder.drawMap(GameCanvas.graphics);
                        // The clip is restored to the full 240x320 screen before the panel and
                        // wheel are drawn over the map.
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.mapDrawn = true;
                    }
                    GameCanvas.refreshScreen(GameCanvas.fullRefresh);
                    // CPU bonus: the first frame activates the player and shows the panel. The
                    // next frame ends the bonus and picks a result state: 155 in story mode, 153
                    // when the player is one progress point short of progressGoal, 151 otherwise.
                    if (!GameCanvas.bonusPlayerControlled) {
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawPanel(34, 0, 0, false, false);
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.activatePlayer(GameCanvas.currentPlayer);
                            GameCanvas.stateInitialized = true;
                            GameCanvas.gameStats[12] = 1;
                            GameCanvas.showBonusPanel = true;
                        } else {
                            GameCanvas.bonusActive = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.aiChanceTriggered = false;
                            GameCanvas.nextBonusState = 9;
                            GameCanvas.playState = 88;
                            setState(33);
                            GameCanvas.bonusPending = false;
                            if (LevelBuilder.storyMode) {
                                GameCanvas.bonusResultState = 155;
                            } else if (GameCanvas.players[GameCanvas.currentPlayer].progress == GameCanvas.progressGoal - 1) {
                                GameCanvas.bonusResultState = 153;
                            } else {
                                GameCanvas.bonusResultState = 151;
                            }
                            GameCanvas.finishBonus(true);
                        }
                    } else {
                        GameCanvas.drawWheel();
                        // wheelStep 0 starts the wheel and stamps its start time. Step 17 means
                        // the spin has a result.
                        if (GameCanvas.wheelStep == 0) {
                            GameCanvas.wheelStep = 1;
                            GameCanvas.wheelStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.wheelStep = 1;
                        }
                        if (GameCanvas.wheelStep == 17) {
                            if (GameCanvas.wheelWon) {
                                GameCanvas.wheelFinished = true;
                                GameCanvas.showBonusPanel = false;
                                GameCanvas.wheelVisible = false;
                                if (!GameCanvas.stateInitialized && GameCanvas.challengeMode && !GameCanvas.challengeDone) {
                                    GameCanvas.stateInitialized = true;
                                    GameCanvas.gameStats[12] = 1;
                                }
                                // Outside story mode a win also stops the player's current move.
                                if (!LevelBuilder.storyMode) {
                                    GameCanvas.players[GameCanvas.currentPlayer].moving = false;
                                    GameCanvas.players[GameCanvas.currentPlayer].stepsLeft = 0;
                                    GameCanvas.showStepCounter = false;
                                }
                                GameCanvas.bonusActive = false;
                                GameCanvas.stateInitialized = false;
                                GameCanvas.approachingGoal = false;
                                GameCanvas.wheelStep = 0;
                                GameCanvas.wheelEndTime = (int) GameCanvas.clockMillis;
                                if (LevelBuilder.storyMode) {
                                    GameCanvas.nextBonusState = 9;
                                } else {
                                    GameCanvas.nextBonusState = 64;
                                }
                                // Challenge mode continues into the challenge. Otherwise, reaching
                                // progressGoal ends the game through screen 34 and state 80.
                                if (GameCanvas.challengeMode) {
                                    GameCanvas.playState = 173;
                                    GameCanvas.challengeScreen = 46;
                                    GameCanvas.showBonusPanel = true;
                                    setState(33);
                                    GameCanvas.awardProgress(GameCanvas.players[GameCanvas.currentPlayer].progress, 5);
                                    GameCanvas.startChallenge();
                                    GameCanvas.bonusPending = false;
                                    if (GameCanvas.challengeDone) {
                                        GameCanvas.stateInitialized = false;
                                        GameCanvas.challengeFailed = true;
                                        GameCanvas.challengeScreen = 48;
                                    }
                                } else if (GameCanvas.players[GameCanvas.currentPlayer].progress >= GameCanvas.progressGoal) {
                                    GameCanvas.challengeDone = false;
                                    GameCanvas.refreshScreen(true);
                                    setState(34);
                                    GameCanvas.nextPlayState = 80;
                                    GameCanvas.playState = 80;
                                }
                            } else {
                                GameCanvas.players[GameCanvas.currentPlayer].moving = false;
                                GameCanvas.players[GameCanvas.currentPlayer].stepsLeft = 0;
                                GameCanvas.bonusActive = false;
                                GameCanvas.showStepCounter = false;
                                GameCanvas.wheelVisible = true;
                                GameCanvas.wheelStep = -1;
                                GameCanvas.showBonusPanel = false;
                                GameCanvas.nextPlayState = 151;
                                GameCanvas.playState = 151;
                            }
                        }
                    }
                    GameCanvas.drawBonusOverlay(GameCanvas.bonusPlayerControlled, true);
                    return;
                }
                if (GameCanvas.introFrames == 2 && !GameCanvas.introDone) {
                    GameCanvas.introDone = true;
                    GameCanvas.playMusic(4, false);
                }
                // Key states below zero count as pressed. These shortcuts are only read while
                // keyHoldFrames is below 24.
                if (GameCanvas.keyHoldFrames < 24) {
                    if (GameCanvas.keyStates[14] < 0) {
                        GameCanvas.openMenu(8, GameCanvas.playState);
                    } else if (GameCanvas.keyStates[11] < 0 && GameCanvas.debugMode) {
                        GameCanvas.challengeDone = false;
                        setState(34);
                        GameCanvas.stateInitialized = false;
                        GameCanvas.playState = 80;
                    } else if (GameCanvas.keyStates[12] < 0 && GameCanvas.debugMode) {
                        GameCanvas.forceBonus = true;
                    } else if (GameCanvas.keyStates[10] < 0 && GameCanvas.debugMode && GameCanvas.debugDiceValue < 6) {
                        // The debug dice value is capped at 6, and state 14 resets it to 0 at
                        // every turn change.
                        GameCanvas.debugDiceValue++;
                    }
                }
                // While the player walks, its current facing is reapplied every frame, except in
                // the teleport states 60 and 61.
                if (GameCanvas.playState != 61 && GameCanvas.playState != 60 && GameCanvas.players[GameCanvas.currentPlayer].moving && !GameCanvas.unitBusy && LevelBuilder.costumeTable[GameCanvas.players[GameCanvas.currentPlayer].characterType][0] != 0) {
                    GameCanvas.players[GameCanvas.currentPlayer].setFacing(GameCanvas.players[GameCanvas.currentPlayer].facing);
                }
                GameCanvas.selectedOption = 0;
                GameCanvas.playerBlocked = LevelBuilder.isBlocked(GameCanvas.currentPlayer);
                GameCanvas.refreshScreen(GameCanvas.fullRefresh);
                // The camera is left where it is while the current player has a teleport pending.
                if (!GameCanvas.teleportPending[GameCanvas.currentPlayer - 1]) {
                    GameCanvas.updateCamera();
                }
                switch (GameCanvas.playState) {
                    case 1:
                        {
                            GameCanvas.mapDrawn = true;
                            // First frame of a turn: count the turn, stamp the CPU's delay and
                            // start the turn timer.
                            if (!GameCanvas.stateInitialized) {
                                if (!GameCanvas.rollRequested) {
                                    // hintTime is backdated by 800 ms, so anything timed from it
                                    // starts 800 ms in.
                                    GameCanvas.hintTime = (int) GameCanvas.clockMillis - 800;
                                    GameCanvas.setSoftKey(0, 0, 99, 20, 1);
                                }
                                GameCanvas.turnCount++;
                                GameCanvas.stateInitialized = true;
                                if (GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                    GameCanvas.cpuActionTime = (int) GameCanvas.clockMillis;
                                }
                                GameCanvas.redrawBottomBar = true;
                                // turnTimerStarted protects the start time, so entering state 1
                                // again does not restart the timer.
                                if (!GameCanvas.turnTimerStarted) {
                                    GameCanvas.turnStartTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.turnElapsed = 0;
                                    GameCanvas.turnTimerStarted = true;
                                }
                            }
                            GameCanvas.diceLocked = true;
                            GameCanvas.focusPlayer = true;
                            GameCanvas.diceRolling = false;
                            GameCanvas.unitBusy = false;
                            GameCanvas.boostItemActive = false;
                            GameCanvas.luckItemActive = false;
                            GameCanvas.menuBlocked = false;
                            if (!GameCanvas.players[GameCanvas.currentPlayer].placed) {
                                GameCanvas.placeUnit(GameCanvas.currentPlayer);
                            }
                            if (GameCanvas.keyStates[5] < 0) {
                                GameCanvas.rollRequested = true;
                                GameCanvas.cpuActionTime = (int) GameCanvas.clockMillis;
                                GameCanvas.skipFocus = true;
                                GameCanvas.refreshScreen(true);
                            }
                            // Waits here until a roll is requested. A CPU instead waits until
                            // camera focus has started and more than 1000 ms have passed since
                            // cpuActionTime.
                            if (!GameCanvas.rollRequested && (!GameCanvas.isCpu[GameCanvas.currentPlayer - 1] || !GameCanvas.focusStarted || GameCanvas.elapsedSince(GameCanvas.cpuActionTime) <= 1000)) {
                                break;
                            }
                            GameCanvas.showSoftKeys = false;
                            GameCanvas.focusPlayer = false;
                            Unit player;
                            // jumpPhase drives a jump across frames. Phase 2 moves to 3 unless the
                            // player is trapped, phase 4 lowers the sprite back, and only phase 0
                            // lets the turn carry on below.
                            if ((player = GameCanvas.players[GameCanvas.currentPlayer]).jumpPhase == 2 && !GameCanvas.players[GameCanvas.currentPlayer].trapped) {
                                player.jumpPhase = 3;
                            } else if (player.jumpPhase == 4) {
                                AnimatedSprite sprite = GameCanvas.sprites[player.spriteIds[0]];
                                player.airborne = false;
                                // The sprite rises 4 pixels a frame (1024 in 8-bit fixed point)
                                // until it is back at bounds[3]. Reaching that point ends the jump
                                // with phase 0.
                                sprite.offsetY -= 1024;
                                if (sprite.offsetY >> 8 <= player.bounds[3]) {
                                    sprite.offsetY = player.bounds[3] << 8;
                                    player.jumpPhase = 0;
                                }
                            } else {
                                GameCanvas.rollRequested = false;
                                // While an event runs, every player except eventPlayer starts the
                                // turn slowed, with effect 1 for a duration of 9.
                                if (GameCanvas.eventActive && GameCanvas.eventPlayer != GameCanvas.currentPlayer && !GameCanvas.players[GameCanvas.currentPlayer].trapped) {
                                    GameCanvas.players[GameCanvas.currentPlayer].slowed = true;
                                    GameCanvas.players[GameCanvas.currentPlayer].effectType = 1;
                                    GameCanvas.players[GameCanvas.currentPlayer].effectDuration = 9;
                                }
                            }
                            // A trapped player loses the turn. The effect is shown through state
                            // 11, whose follow-up is state 53, and state 53 ends the turn. trapped
                            // is cleared so that the next turn plays normally.
                            if (GameCanvas.players[GameCanvas.currentPlayer].trapped) {
                                GameCanvas.setPlayerPose(GameCanvas.currentPlayer, 20);
                                GameCanvas.players[GameCanvas.currentPlayer].effectType = 3;
                                GameCanvas.stateAfterEffect = 53;
                                GameCanvas.stateInitialized = false;
                                if (GameCanvas.players[GameCanvas.currentPlayer].slowed) {
                                    GameCanvas.players[GameCanvas.currentPlayer].slowed = false;
                                }
                                GameCanvas.players[GameCanvas.currentPlayer].trapped = false;
                                GameCanvas.nextPlayState = 11;
                                GameCanvas.effectShown = false;
                                GameCanvas.showEmotion(GameCanvas.currentPlayer, 4);
                                GameCanvas.redrawPlayerInfo = true;
                                GameCanvas.showPlayerPanel = true;
                                GameCanvas.showBottomInfo = true;
                                GameCanvas.showEffectIcon = true;
                                if (GameCanvas.players[GameCanvas.currentPlayer].effectLocked) {
                                    GameCanvas.players[GameCanvas.currentPlayer].effectLocked = false;
                                }
                            } else if (GameCanvas.players[GameCanvas.currentPlayer].jumpPhase == 0) {
                                if (GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                    GameCanvas.centerCamera(true, true, true);
                                }
                                // A CPU that has picked a card (cpuCardChoice not -1) goes to
                                // state 155, where the card is used.
                                if (GameCanvas.isCpu[GameCanvas.currentPlayer - 1] && GameCanvas.cpuCardChoice != -1) {
                                    GameCanvas.cardMenuOpen = true;
                                    GameCanvas.cardChosen = false;
                                    GameCanvas.cardMenuOpening = true;
                                    GameCanvas.showPlayerPanel = true;
                                    GameCanvas.redrawPlayerInfo = false;
                                    GameCanvas.nextPlayState = 3;
                                    GameCanvas.stateInitialized = false;
                                    if (GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                        GameCanvas.cardIndex = 0;
                                        GameCanvas.cpuCardTime = (int) GameCanvas.clockMillis;
                                        GameCanvas.cardInput = 0;
                                        GameCanvas.cardMode = 1;
                                        GameCanvas.nextPlayState = 155;
                                        GameCanvas.setPlayerPoseRange(GameCanvas.currentPlayer, 56, 105);
                                        GameCanvas.cardMenuOpening = false;
                                    } else {
                                        GameCanvas.cardIndex = 0;
                                    }
                                } else {
                                    // Without a card play the turn moves on to state 5. CPU turns
                                    // get the letterbox bars instead of a full refresh.
                                    if (!GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                        GameCanvas.refreshScreen(true);
                                    } else {
                                        GameCanvas.letterbox = true;
                                    }
                                    GameCanvas.cardMenuOpen = false;
                                    GameCanvas.redrawPlayerInfo = true;
                                    GameCanvas.showPlayerPanel = true;
                                    GameCanvas.showBottomInfo = true;
                                    GameCanvas.redrawBottomBar = true;
                                    GameCanvas.playState = 5;
                                }
                            }
                            GameCanvas.cpuThinking = GameCanvas.isCpu[GameCanvas.currentPlayer - 1];
                            break;
                        }
                    case 2:
                        if (!GameCanvas.popupActive) {
                            boolean cpuTurn;
                            // The CPU moves the cursor one card every 500 ms and confirms (99)
                            // once cardIndex reaches cpuCardChoice.
                            if (cpuTurn = GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                GameCanvas.cardInput = 0;
                                if (GameCanvas.elapsedSince(GameCanvas.cpuCardTime) >= 500) {
                                    if (GameCanvas.cardIndex == GameCanvas.cpuCardChoice) {
                                        GameCanvas.cardInput = 99;
                                    } else {
                                        GameCanvas.cardInput = 1;
                                        GameCanvas.cpuCardTime = (int) GameCanvas.clockMillis;
                                    }
                                }
                            } else {
                                // Human card input: 1 and -1 move the cursor, 99 confirms and 98
                                // comes from key 6. Key 13 opens a popup that returns to state 3.
                                GameCanvas.cardInput = 0;
                                if (GameCanvas.keyStates[3] < 0) {
                                    GameCanvas.cardInput = 1;
                                } else if (GameCanvas.keyStates[4] < 0) {
                                    GameCanvas.cardInput = -1;
                                } else if (GameCanvas.keyStates[5] < 0) {
                                    GameCanvas.cardInput = 99;
                                } else if (GameCanvas.keyStates[6] < 0) {
                                    GameCanvas.cardInput = 98;
                                } else if (GameCanvas.keyStates[13] < 0) {
                                    GameCanvas.cardMenuOpen = true;
                                    GameCanvas.cardChosen = false;
                                    GameCanvas.cardMenuOpening = true;
                                    GameCanvas.popupReturnState = 3;
                                    GameCanvas.refreshScreen(true);
                                    GameCanvas.popupFromDice = false;
                                    setState(40);
                                }
                            }
                        }
                        if (GameCanvas.cardChosen) {
                            GameCanvas.cardInput = 0;
                            GameCanvas.cardUsed = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.clearSoftKeys();
                            GameCanvas.cardMenuOpen = false;
                            GameCanvas.redrawPlayerInfo = true;
                            GameCanvas.showBottomInfo = true;
                            GameCanvas.redrawBottomBar = true;
                            // A card that queued a buff, a debuff, a target choice or a map choice
                            // goes through state 4 first. Any other card goes on to state 5.
                            if (!GameCanvas.queuedBuff && !GameCanvas.queuedDebuff && !GameCanvas.queuedTargetSelect && !GameCanvas.queuedMapSelect) {
                                GameCanvas.nextPlayState = 5;
                                break;
                            }
                            GameCanvas.nextPlayState = 4;
                        }
                        break;
                    case 3:
                        // The first frame only sets up the opening animation. The menu itself
                        // opens once cardMenuOpening clears, which happens when animateCardMenu
                        // reports it is done.
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.setPlayerPose(GameCanvas.currentPlayer, 20);
                            GameCanvas.drawBottomBar(true, false);
                            GameCanvas.redrawPlayerInfo = false;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.cardMenuVisible = true;
                            GameCanvas.showDiceIcon = false;
                            GameCanvas.cardChosen = false;
                            GameCanvas.cardMenuOpening = true;
                            GameCanvas.cardHover = -1;
                            break;
                        }
                        GameCanvas.cardMenuOpen = true;
                        if (!GameCanvas.cardMenuOpening) {
                            if (!GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                GameCanvas.setSoftKey(0, 0, 99, 16, 1);
                                GameCanvas.setSoftKey(1, 9, 99, 19, 1);
                            }
                            GameCanvas.openCardMenu();
                            GameCanvas.nextPlayState = 2;
                        }
                        break;
                    case 4:
                        // Buffs and debuffs go to the effect display in state 11, and both flags
                        // are cleared together. Only when neither is queued is a target choice
                        // handled, then a map choice, one per pass.
                        if (!GameCanvas.queuedBuff && !GameCanvas.queuedDebuff) {
                            if (GameCanvas.queuedTargetSelect) {
                                GameCanvas.queuedTargetSelect = false;
                                setState(46);
                                GameCanvas.effectScreen = 46;
                                GameCanvas.nextPlayState = -1;
                                GameCanvas.playState = 16;
                                break;
                            }
                            if (GameCanvas.queuedMapSelect) {
                                GameCanvas.queuedMapSelect = false;
                                setState(46);
                                GameCanvas.effectScreen = 46;
                                GameCanvas.nextPlayState = -1;
                                GameCanvas.playState = 27;
                            }
                            break;
                        }
                        GameCanvas.queuedBuff = false;
                        GameCanvas.queuedDebuff = false;
                        GameCanvas.nextPlayState = 11;
                        break;
                    case 5:
                        GameCanvas.tipVisible = false;
                        GameCanvas.stateInitialized = false;
                        GameCanvas.nextPlayState = 11;
                        // Held items are single use. Both flags are copied to the active flags and
                        // cleared, and the effect display runs before the dice prompt in state 7.
                        if (!GameCanvas.players[GameCanvas.currentPlayer].hasBoostItem && !GameCanvas.players[GameCanvas.currentPlayer].hasLuckItem) {
                            // A pending dice value is rolled straight away and reset to 0, so it
                            // is used only once.
                            if (GameCanvas.pendingDice > 0) {
                                GameCanvas.rollDice(GameCanvas.pendingDice);
                                GameCanvas.pendingDice = 0;
                                // rollTime is backdated by 2000 ms, so every wait measured from it
                                // has already passed. That covers the 500 and 1000 ms steps of
                                // state 8 and the 500 ms roll-prompt window.
                                GameCanvas.rollTime = (int) GameCanvas.clockMillis - 2000;
                                break;
                            }
                            GameCanvas.nextPlayState = 7;
                            break;
                        }
                        GameCanvas.boostItemActive = GameCanvas.players[GameCanvas.currentPlayer].hasBoostItem;
                        GameCanvas.luckItemActive = GameCanvas.players[GameCanvas.currentPlayer].hasLuckItem;
                        GameCanvas.players[GameCanvas.currentPlayer].hasBoostItem = false;
                        GameCanvas.players[GameCanvas.currentPlayer].hasLuckItem = false;
                        GameCanvas.stateAfterEffect = 7;
                        break;
                    case 6:
                        if (!GameCanvas.popupActive) {
                            // Key 13 opens a popup that returns to state 7. Key 6 opens the card
                            // menu only if the player has cards and the menu is not blocked.
                            if (GameCanvas.keyStates[13] < 0 && !GameCanvas.diceRolling) {
                                GameCanvas.refreshScreen(true);
                                GameCanvas.popupReturnState = 7;
                                GameCanvas.popupFromDice = false;
                                setState(40);
                            } else if (GameCanvas.keyStates[6] < 0 && !GameCanvas.diceShaking && !GameCanvas.diceRolling && !GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                if (GameCanvas.cardCount != 0 && !GameCanvas.isCpu[GameCanvas.currentPlayer - 1] && !GameCanvas.menuBlocked) {
                                    GameCanvas.showPlayerPanel = true;
                                    GameCanvas.redrawPlayerInfo = false;
                                    GameCanvas.nextPlayState = 3;
                                    GameCanvas.stateInitialized = false;
                                    GameCanvas.cardIndex = 0;
                                    GameCanvas.refreshScreen(true);
                                    GameCanvas.showDice = false;
                                }
                            } else if (GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                // diceThrown limits the CPU to one throw; state 14 clears it at
                                // the next turn change.
                                if (!GameCanvas.diceThrown) {
                                    GameCanvas.diceLocked = false;
                                    GameCanvas.diceThrown = true;
                                    GameCanvas.showDiceIcon = false;
                                    GameCanvas.showRollHint = false;
                                    GameCanvas.redrawBottomBar = true;
                                    if (!GameCanvas.debugMode) {
                                        GameCanvas.rollDice(0);
                                    } else {
                                        GameCanvas.rollDice(GameCanvas.debugDiceValue);
                                    }
                                    GameCanvas.startRoll(GameCanvas.currentPlayer);
                                    GameCanvas.diceShaking = false;
                                    GameCanvas.showDice = false;
                                    GameCanvas.rollHintBlink = false;
                                }
                            } else if (GameCanvas.keyStates[5] < 0 && !GameCanvas.diceRolling) {
                                GameCanvas.rollKeyHeld = true;
                                if (!GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                    GameCanvas.playSfx(3, 0, 1);
                                }
                            } else if (GameCanvas.rollKeyHeld) {
                                GameCanvas.diceLocked = false;
                                GameCanvas.diceThrown = true;
                                GameCanvas.showDiceIcon = false;
                                GameCanvas.showRollHint = false;
                                GameCanvas.redrawBottomBar = true;
                                // In debug mode the chosen debug value is rolled instead of
                                // rollDice(0).
                                if (!GameCanvas.debugMode) {
                                    GameCanvas.rollDice(0);
                                } else {
                                    GameCanvas.rollDice(GameCanvas.debugDiceValue);
                                }
                                GameCanvas.releaseDice();
                                GameCanvas.startRoll(GameCanvas.currentPlayer);
                                GameCanvas.diceShaking = false;
                                GameCanvas.showDice = false;
                                GameCanvas.rollHintBlink = false;
                                GameCanvas.rollKeyHeld = false;
                            }
                        }
                        // A human roll animates for 2000 ms, then vibrates if vibration is on and
                        // moves to state 8. Soft keys stay cleared for the whole animation.
                        if (GameCanvas.diceRolling && !GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                            GameCanvas.animateDiceRoll(GameCanvas.elapsedSince(GameCanvas.rollStartTime));
                            if (GameCanvas.elapsedSince(GameCanvas.rollStartTime) >= 2000) {
                                if (GameCanvas.vibrationOn) {
                                    GloftDEHO.vibrate(0);
                                }
                                GameCanvas.rollTime = (int) GameCanvas.clockMillis;
                                GameCanvas.diceLanded = false;
                                GameCanvas.nextPlayState = 8;
                            }
                            GameCanvas.clearSoftKeys();
                            break;
                        }
                        // CPU rolls skip the animation and state 8. A pending teleport goes to
                        // state 60. Sprite animations 9 and 11 are switched to 10 and 12 and
                        // played out in state 62 before walking starts in state 10.
                        if (GameCanvas.isCpu[GameCanvas.currentPlayer - 1] && GameCanvas.playState != 155) {
                            if (GameCanvas.teleportPending[GameCanvas.currentPlayer - 1]) {
                                GameCanvas.nextPlayState = 60;
                            } else {
                                AnimatedSprite sprite;
                                if ((sprite = GameCanvas.sprites[GameCanvas.players[GameCanvas.currentPlayer].spriteIds[0]]).animation != 9 && sprite.animation != 11) {
                                    GameCanvas.nextPlayState = 10;
                                } else {
                                    if (sprite.animation == 9) {
                                        sprite.setAnimation(10);
                                    } else {
                                        sprite.setAnimation(12);
                                    }
                                    GameCanvas.nextPlayState = 62;
                                }
                            }
                            GameCanvas.clearSoftKeys();
                        }
                        break;
                    case 7:
                        // This setup runs for human players only; a CPU turn never sets
                        // stateInitialized here.
                        if (!GameCanvas.stateInitialized && !GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                            GameCanvas.playMusic(4, false);
                            GameCanvas.resetKeys();
                            GameCanvas.refreshScreen(true);
                            GameCanvas.showResultText = false;
                            GameCanvas.stateInitialized = true;
                        }
                        if (GameCanvas.eventActive && GameCanvas.eventPlayer != GameCanvas.currentPlayer) {
                            GameCanvas.effectShown = false;
                            GameCanvas.players[GameCanvas.currentPlayer].slowed = true;
                            GameCanvas.players[GameCanvas.currentPlayer].effectType = 1;
                            GameCanvas.players[GameCanvas.currentPlayer].effectDuration = 9;
                        }
                        GameCanvas.diceLocked = true;
                        GameCanvas.showRollPrompt = false;
                        GameCanvas.showDice = true;
                        GameCanvas.drawBottomBar(true, GameCanvas.showBottomInfo);
                        GameCanvas.menuHighlight = false;
                        GameCanvas.itemHighlight = false;
                        GameCanvas.cardHighlight = false;
                        if (!GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                            GameCanvas.showRollHint = true;
                            GameCanvas.showDiceIcon = true;
                        }
                        GameCanvas.setSoftKey(0, 0, 99, 13, 1);
                        GameCanvas.rollKeyHeld = false;
                        GameCanvas.nextPlayState = 6;
                        break;
                    case 8:
                        // The move starts 1000 ms after rollTime. The steps were already revealed
                        // at 500 ms, and diceLanded makes that reveal happen once.
                        if (GameCanvas.elapsedSince(GameCanvas.rollTime) >= 1000) {
                            if (GameCanvas.teleportPending[GameCanvas.currentPlayer - 1]) {
                                GameCanvas.nextPlayState = 60;
                                break;
                            }
                            AnimatedSprite landedSprite;
                            if ((landedSprite = GameCanvas.sprites[GameCanvas.players[GameCanvas.currentPlayer].spriteIds[0]]).animation != 9 && landedSprite.animation != 11) {
                                GameCanvas.nextPlayState = 10;
                                break;
                            }
                            if (landedSprite.animation == 9) {
                                landedSprite.setAnimation(10);
                            } else {
                                landedSprite.setAnimation(12);
                            }
                            GameCanvas.nextPlayState = 62;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.rollTime) >= 500 && !GameCanvas.diceLanded) {
                            GameCanvas.diceLanded = true;
                            GameCanvas.showStepCounter = true;
                            // moveSteps counts half-steps and stepsLeft is whole steps, so
                            // moveSteps 8 shows 4 steps.
                            GameCanvas.players[GameCanvas.currentPlayer].stepsLeft = GameCanvas.moveSteps / 2;
                            GameCanvas.players[GameCanvas.currentPlayer].stepsTotal = GameCanvas.players[GameCanvas.currentPlayer].stepsLeft;
                            GameCanvas.stepsShown = true;
                        }
                        break;
                    case 9:
                        // The CPU waits cpuWaitFrames frames before cpuThinking clears: 8 when set
                        // by state 10, or 0 when the card menu is open.
                        if (GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                            GameCanvas.cpuWaitFrames--;
                            if (GameCanvas.cpuWaitFrames <= 0 || GameCanvas.cardMenuOpen) {
                                GameCanvas.cpuWaitFrames = 0;
                                GameCanvas.cpuThinking = false;
                            }
                        }
                        // This groups as (key 5 not pressed and human) or not choosing a
                        // direction. While a direction is being chosen, a CPU, or a human pressing
                        // key 5, falls to the else branch and starts the move. In every other case
                        // the first branch runs.
                        if (GameCanvas.keyStates[5] >= 0 && !GameCanvas.isCpu[GameCanvas.currentPlayer - 1] || !GameCanvas.choosingDirection) {
                            if (GameCanvas.choosingDirection) {
                                // While a direction is being chosen with no steps left, one step
                                // is still shown.
                                if (GameCanvas.moveSteps == 0) {
                                    Unit player = GameCanvas.players[GameCanvas.currentPlayer];
                                    GameCanvas.players[GameCanvas.currentPlayer].stepsTotal = 1;
                                    player.stepsLeft = 1;
                                }
                                if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[4] < 0) {
                                    // Keys 3 and 4 both step forward through the character's
                                    // costumeTable row, so with 4 entries index 3 wraps to 0.
                                    GameCanvas.directionIndex = (GameCanvas.directionIndex + 1) % LevelBuilder.costumeTable[GameCanvas.players[GameCanvas.currentPlayer].characterType].length;
                                    LevelBuilder.previewDirection(GameCanvas.currentPlayer);
                                }
                                if (GameCanvas.keyStates[13] < 0) {
                                    GameCanvas.popupReturnState = 9;
                                    GameCanvas.refreshScreen(true);
                                    GameCanvas.popupFromDice = true;
                                    setState(40);
                                }
                            } else if (GameCanvas.moveSteps == 0) {
                                int tileType;
                                // Stopping on a type-5 tile drops any extra steps.
                                if ((tileType = LevelBuilder.tileTypeAt(GameCanvas.players[GameCanvas.currentPlayer].position[0] >> 6, GameCanvas.players[GameCanvas.currentPlayer].position[1] >> 6)) == 5) {
                                    GameCanvas.extraSteps = 0;
                                }
                                // A blocked player gets 2 half-steps, that is one step, added.
                                if (GameCanvas.playerBlocked) {
                                    GameCanvas.moveSteps += 2;
                                    Unit player = GameCanvas.players[GameCanvas.currentPlayer];
                                    GameCanvas.players[GameCanvas.currentPlayer].stepsTotal = 1;
                                    player.stepsLeft = 1;
                                } else if (GameCanvas.extraSteps == 0) {
                                    if (!GameCanvas.players[GameCanvas.currentPlayer].effectLocked) {
                                        GameCanvas.players[GameCanvas.currentPlayer].effectDuration = 0;
                                        GameCanvas.players[GameCanvas.currentPlayer].effectType = -1;
                                        GameCanvas.showEffectIcon = false;
                                    }
                                    GameCanvas.redrawTopBar = true;
                                    GameCanvas.waitStartTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.nextPlayState = 53;
                                } else {
                                    GameCanvas.approachingGoal = false;
                                    GameCanvas.players[GameCanvas.currentPlayer].startMove(GameCanvas.moveSteps, true);
                                    GameCanvas.moveSteps = GameCanvas.extraSteps * 2;
                                    GameCanvas.extraSteps = 0;
                                    GameCanvas.moveFinished = false;
                                    GameCanvas.stateInitialized = false;
                                    GameCanvas.tipVisible = false;
                                    GameCanvas.nextPlayState = 11;
                                    GameCanvas.players[GameCanvas.currentPlayer].effectType = 0;
                                    GameCanvas.players[GameCanvas.currentPlayer].effectDuration = 1;
                                }
                            }
                        } else {
                            if (GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                Unit player;
                                GameCanvas.planPath(player = GameCanvas.players[GameCanvas.currentPlayer], player.characterType, player.pathOrigin, player.pathLength, player.position[0] >> 6, player.position[1] >> 6, player.lastDirection, player.facing, 64, 1,
                                        null);
                                GameCanvas.directionIndex = GameCanvas.cpuDirection;
                                // Ensures a CPU moves at least one step (2 half-steps).
                                if (GameCanvas.moveSteps == 0) {
                                    GameCanvas.moveSteps = 2;
                                }
                            }
                            GameCanvas.moveResumed = false;
                            GameCanvas.clearSoftKeys();
                            GameCanvas.players[GameCanvas.currentPlayer].moving = true;
                            GameCanvas.players[GameCanvas.currentPlayer].beginWalk();
                            GameCanvas.showSoftKeys = false;
                            GameCanvas.approachingGoal = false;
                            GameCanvas.players[GameCanvas.currentPlayer].startMove(GameCanvas.moveSteps, true);
                        }
                        if (GameCanvas.showSoftKeys) {
                            GameCanvas.setSoftKey(0, 3, 6, 14, 1);
                            GameCanvas.setSoftKey(1, 0, 99, 15, 1);
                        } else {
                            GameCanvas.clearSoftKeys();
                        }
                        if (GameCanvas.moveFinished && !GameCanvas.playerBlocked) {
                            // The pending teleport checked here is the previous player's. That
                            // player is placed on the centre of the tile holding marker 30.
                            if (GameCanvas.teleportPending[GameCanvas.previousPlayer - 1]) {
                                Object target = null;
                                int[] pos = new int[2];
                                int markerIndex;
                                LevelBuilder.getMarkerPosition(markerIndex = LevelBuilder.findMarker(30, -1), pos);
                                pos[0] >>= 6;
                                pos[1] >>= 6;
                                LevelBuilder.markerX = pos[0];
                                LevelBuilder.markerY = pos[1];
                                GameCanvas.players[GameCanvas.previousPlayer].setPosition((LevelBuilder.markerX << 6) + 32, (LevelBuilder.markerY << 6) + 32);
                            }
                            int tileType = LevelBuilder.tileTypeAt(GameCanvas.players[GameCanvas.currentPlayer].position[0] >> 6, GameCanvas.players[GameCanvas.currentPlayer].position[1] >> 6);
                            GameCanvas.moveFinished = false;
                            // Tile effects apply only when the move ends on the tile (moveSteps 0)
                            // and no bonus is forced.
                            if (!GameCanvas.forceBonus && GameCanvas.moveSteps == 0) {
                                if (tileType == -1) {
                                    if (!GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                        // On a type -1 tile a human enters the chance game on a
                                        // random draw. Otherwise a sound plays and, if an item is
                                        // active, its animation runs in state 13. A CPU enters the
                                        // chance game only when aiChanceTriggered is set.
                                        if (GloftDEHO.randomRange(0, 10) < 2) {
                                            GameCanvas.stateInitialized = false;
                                            GameCanvas.playState = 58;
                                            GameCanvas.nextPlayState = 58;
                                        } else {
                                            GameCanvas.playSfx(2, 0, 1);
                                            if (GameCanvas.boostItemActive || GameCanvas.luckItemActive) {
                                                GameCanvas.playPlayerAnimation(GameCanvas.currentPlayer, GameCanvas.boostItemActive ? 20 : 2, GameCanvas.boostItemActive ? 1 : 2);
                                                GameCanvas.playState = 13;
                                                GameCanvas.nextPlayState = 13;
                                            }
                                        }
                                    } else if (GameCanvas.aiChanceTriggered) {
                                        GameCanvas.stateInitialized = false;
                                        GameCanvas.playState = 58;
                                        GameCanvas.nextPlayState = 58;
                                    }
                                } else if (tileType != 0 && tileType != 1) {
                                    if (tileType == 2) {
                                        GameCanvas.playSfx(5, 0, 1);
                                        GameCanvas.stateInitialized = false;
                                        GameCanvas.playState = 63;
                                        GameCanvas.nextPlayState = 63;
                                    } else if (tileType == 8) {
                                        GameCanvas.stateInitialized = false;
                                        setState(45);
                                        GameCanvas.nextPlayState = -1;
                                        GameCanvas.showMessage(298, 19);
                                        GameCanvas.menuSelection = -1;
                                        GameCanvas.playState = 156;
                                    } else if (tileType == 9) {
                                        GameCanvas.trapTriggered = false;
                                        GameCanvas.stateInitialized = false;
                                        GameCanvas.playState = 59;
                                        GameCanvas.nextPlayState = 59;
                                    } else if (tileType == 10) {
                                        GameCanvas.stateInitialized = false;
                                        GameCanvas.playState = 75;
                                        GameCanvas.nextPlayState = 75;
                                        setState(44);
                                    }
                                } else {
                                    // Tile types 0 and 1 both pay a tile value of 5 through state
                                    // 55, and tileKind records which of the two it was.
                                    GameCanvas.playSfx(6, 0, 1);
                                    GameCanvas.tileValue = 5;
                                    GameCanvas.tileKind = tileType;
                                    GameCanvas.stateInitialized = false;
                                    GameCanvas.playState = 55;
                                    GameCanvas.nextPlayState = 55;
                                }
                            }
                            // By precedence this reads tileType == 5 || (forceBonus && moveSteps
                            // == 0). A type-5 tile starts the bonus even with steps still left,
                            // but a forced bonus waits until the move has ended.
                            if (tileType == 5 || GameCanvas.forceBonus && GameCanvas.moveSteps == 0) {
                                // An odd half-step count is snapped to the tile the position falls
                                // in.
                                if (GameCanvas.moveSteps % 2 == 1) {
                                    LevelBuilder.snapUnitTo(GameCanvas.currentPlayer, GameCanvas.players[GameCanvas.currentPlayer].position[0] >> 6, GameCanvas.players[GameCanvas.currentPlayer].position[1] >> 6, true, false, true);
                                }
                                GameCanvas.forceBonus = false;
                                AnimatedSprite sprite;
                                (sprite = GameCanvas.sprites[GameCanvas.players[GameCanvas.currentPlayer].spriteIds[0]]).setAnimation(0);
                                GameCanvas.bonusTriggered = true;
                                if (!GameCanvas.players[GameCanvas.currentPlayer].effectLocked) {
                                    GameCanvas.players[GameCanvas.currentPlayer].effectDuration = 0;
                                    GameCanvas.players[GameCanvas.currentPlayer].effectType = -1;
                                    GameCanvas.showEffectIcon = false;
                                }
                                // Only a human bonus starts the wheel. bonusPlayerControlled
                                // selects the wheel path over the automatic CPU path in the bonus
                                // block.
                                if (!GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                    GameCanvas.wheelStep = 1;
                                    GameCanvas.wheelStartTime = (int) GameCanvas.clockMillis;
                                }
                                GameCanvas.stateInitialized = false;
                                GameCanvas.bonusPlayerControlled = !GameCanvas.isCpu[GameCanvas.currentPlayer - 1];
                                GameCanvas.bonusActive = true;
                                GameCanvas.showBonusPanel = true;
                                GameCanvas.showPlayerPanel = false;
                            }
                            // startSteps * 2 - moveSteps is the number of half-steps already
                            // walked. With startSteps 3 and moveSteps 2, 4 have been walked, so a
                            // goalDistance of 8 leaves 4 and the bonus panel is shown to the human
                            // player.
                            if (GameCanvas.approachingGoal && GameCanvas.goalDistance - (GameCanvas.startSteps * 2 - GameCanvas.moveSteps) <= 4 && !GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                GameCanvas.showBonusPanel = true;
                                GameCanvas.showPlayerPanel = false;
                            }
                        }
                        break;
                    case 10:
                        // Starting the walk consumes any pending teleport for this player.
                        GameCanvas.teleportPending[GameCanvas.currentPlayer - 1] = false;
                        GameCanvas.turnInProgress = true;
                        GameCanvas.turnActionTime = (int) GameCanvas.clockMillis;
                        GameCanvas.showDice = false;
                        GameCanvas.diceShaking = false;
                        if (GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                            GameCanvas.cpuThinking = true;
                            if (GameCanvas.cardMenuOpen) {
                                GameCanvas.cpuWaitFrames = 0;
                            } else {
                                GameCanvas.cpuWaitFrames = 8;
                            }
                        }
                        if (!GameCanvas.players[GameCanvas.currentPlayer].slowed && !GameCanvas.players[GameCanvas.currentPlayer].boosted) {
                            GameCanvas.nextPlayState = 9;
                            // moveResumed keeps a resumed move's step counts instead of
                            // recomputing them from moveSteps.
                            if (!GameCanvas.moveResumed) {
                                GameCanvas.players[GameCanvas.currentPlayer].stepsLeft = GameCanvas.moveSteps / 2;
                                GameCanvas.players[GameCanvas.currentPlayer].stepsTotal = GameCanvas.players[GameCanvas.currentPlayer].stepsLeft;
                                // Moves of one step and of six steps each trigger an emotion, 4
                                // and 3 respectively.
                                if (GameCanvas.players[GameCanvas.currentPlayer].stepsLeft == 1) {
                                    GameCanvas.showEmotion(GameCanvas.currentPlayer, 4);
                                }
                                if (GameCanvas.players[GameCanvas.currentPlayer].stepsLeft == 6) {
                                    GameCanvas.showEmotion(GameCanvas.currentPlayer, 3);
                                }
                            }
                            GameCanvas.moveResumed = false;
                            GameCanvas.players[GameCanvas.currentPlayer].moving = true;
                            GameCanvas.players[GameCanvas.currentPlayer].beginWalk();
                            GameCanvas.approachingGoal = false;
                            GameCanvas.showBonusPanel = false;
                            GameCanvas.wheelFinished = false;
                            GameCanvas.players[GameCanvas.currentPlayer].startMove(GameCanvas.moveSteps, true);
                            break;
                        }
                        // The modifier is used up here and slowed or boosted is cleared. When the
                        // effect display in state 11 returns to state 10, that pass takes the
                        // normal walking branch above.
                        GameCanvas.stateAfterEffect = 10;
                        GameCanvas.stateInitialized = false;
                        GameCanvas.nextPlayState = 11;
                        if (GameCanvas.players[GameCanvas.currentPlayer].slowed) {
                            // Slowing halves the count, then rounds an odd result down so it stays
                            // a whole number of steps. For example 10 becomes 5 then 4 (2 steps),
                            // and 6 becomes 3 then 2. A count of 2 or less is left as it is.
                            if (GameCanvas.moveSteps > 2) {
                                GameCanvas.moveSteps /= 2;
                                if (GameCanvas.moveSteps % 2 == 1) {
                                    GameCanvas.moveSteps--;
                                }
                            }
                            GameCanvas.players[GameCanvas.currentPlayer].slowed = false;
                        } else if (GameCanvas.players[GameCanvas.currentPlayer].boosted) {
                            // Boosting doubles the count, so 6 (3 steps) becomes 12 (6 steps).
                            GameCanvas.moveSteps *= 2;
                            GameCanvas.players[GameCanvas.currentPlayer].boosted = false;
                        }
                        GameCanvas.startSteps = GameCanvas.moveSteps / 2;
                        break;
                    case 11:
                        // State 11 has two phases. First it applies the effect and waits more than
                        // 1800 ms from the player's effectTime. Then, more than 800 ms later and
                        // once no animation is playing, it moves on to stateAfterEffect.
                        if (!GameCanvas.stateInitialized) {
                            if (!GameCanvas.effectApplied) {
                                GameCanvas.players[GameCanvas.currentPlayer].applyEffect();
                                GameCanvas.effectApplied = true;
                                GameCanvas.effectSoundPlayed = false;
                                GameCanvas.showStepCounter = false;
                            }
                            if (GameCanvas.elapsedSince(GameCanvas.players[GameCanvas.currentPlayer].effectTime) > 1800) {
                                if (GameCanvas.effectShown) {
                                    GameCanvas.showEmotion(GameCanvas.currentPlayer, 3);
                                }
                                GameCanvas.effectShown = true;
                                GameCanvas.stateInitialized = true;
                                GameCanvas.effectStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.showEffectIcon = true;
                                GameCanvas.effectApplied = false;
                                GameCanvas.players[GameCanvas.currentPlayer].effectBlinking = false;
                            }
                            break;
                        }
                        if (GameCanvas.clearEffectTimer) {
                            GameCanvas.players[GameCanvas.currentPlayer].effectDuration = 0;
                            GameCanvas.clearEffectTimer = false;
                        }
                        // A pending effect screen takes over: state 16 runs on that screen and no
                        // deferred state is left.
                        if (GameCanvas.effectScreen != -1) {
                            GameCanvas.stateInitialized = false;
                            setState(GameCanvas.effectScreen);
                            GameCanvas.nextPlayState = -1;
                            GameCanvas.playState = 16;
                            GameCanvas.toggleOverlay(true, GameCanvas.effectScreen);
                            GameCanvas.showStepCounter = true;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.effectStartTime) > 800 && !GameCanvas.animationPlaying) {
                            GameCanvas.players[GameCanvas.currentPlayer].effectLocked = false;
                            GameCanvas.nextPlayState = GameCanvas.stateAfterEffect;
                            GameCanvas.showStepCounter = true;
                        }
                        break;
                    case 13:
                        if (!GameCanvas.animationPlaying) {
                            GameCanvas.waitStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.nextPlayState = 53;
                        }
                        break;
                    case 14:
                        if (GameCanvas.debugMode) {
                            GameCanvas.debugDiceValue = 0;
                        }
                        if (GameCanvas.roundsStarted < 2) {
                            GameCanvas.roundsStarted++;
                        }
                        // A CPU waits until elapsedSince(turnActionTime) is positive before the
                        // turn changes.
                        if (GameCanvas.isCpu[GameCanvas.currentPlayer - 1] && (!GameCanvas.isCpu[GameCanvas.currentPlayer - 1] || GameCanvas.elapsedSince(GameCanvas.turnActionTime) <= 0)) {
                            break;
                        }
                        // The turn change takes at least three frames: switch the player, then
                        // flip the side and load its theme, then wait for bannerDone before state
                        // 1.
                        if (!GameCanvas.turnSwitched) {
                            if (GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                // For a CPU turn turnBannerTime is backdated by 500 ms, so waits
                                // measured from it start half a second in.
                                GameCanvas.turnBannerTime = (int) GameCanvas.clockMillis - 500;
                                GameCanvas.shownSide = GameCanvas.currentSide;
                            }
                            if (!GameCanvas.players[GameCanvas.currentPlayer].effectLocked) {
                                GameCanvas.players[GameCanvas.currentPlayer].effectDuration = 0;
                                GameCanvas.players[GameCanvas.currentPlayer].effectType = -1;
                                GameCanvas.showEffectIcon = false;
                            }
                            // restoreEffect puts back a saved effect. The saved values are then
                            // reset to their empty markers, 0 and -1, so they are restored only
                            // once.
                            if (GameCanvas.restoreEffect) {
                                if (GameCanvas.players[GameCanvas.currentPlayer].savedEffectDuration != 0) {
                                    GameCanvas.players[GameCanvas.currentPlayer].effectDuration = GameCanvas.players[GameCanvas.currentPlayer].savedEffectDuration;
                                }
                                if (GameCanvas.players[GameCanvas.currentPlayer].savedEffectType != -1) {
                                    GameCanvas.players[GameCanvas.currentPlayer].effectType = GameCanvas.players[GameCanvas.currentPlayer].savedEffectType;
                                }
                                GameCanvas.players[GameCanvas.currentPlayer].savedEffectDuration = 0;
                                GameCanvas.players[GameCanvas.currentPlayer].savedEffectType = -1;
                                GameCanvas.restoreEffect = false;
                            }
                            GameCanvas.diceThrown = false;
                            GameCanvas.previousPlayer = GameCanvas.currentPlayer;
                            // Players are numbered 1 to playerCount, so this wraps round: with
                            // playerCount 4, player 4 is followed by player 1. The skip loop below
                            // only stops on a player whose eliminatedMask bit is clear, so at
                            // least one such player must exist.
                            GameCanvas.currentPlayer = GameCanvas.currentPlayer % GameCanvas.playerCount + 1;
                            // skip players whose bit is set in the eliminated mask
                            while (GameCanvas.isPlayerFlagged(GameCanvas.eliminatedMask, GameCanvas.currentPlayer - 1)) {
                                GameCanvas.currentPlayer = GameCanvas.currentPlayer % GameCanvas.playerCount + 1;
                            }
                            GameCanvas.clearSoftKeys();
                            GameCanvas.focusOnPlayer(true, GameCanvas.currentPlayer);
                            GameCanvas.focusPlayer = true;
                            GameCanvas.focusStarted = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.turnSwitched = true;
                            GameCanvas.redrawTopBar = true;
                            break;
                        }
                        if (!GameCanvas.stateInitialized) {
                            // currentSide alternates between 0 and 1 at every turn change, and the
                            // theme and themeColor follow it.
                            GameCanvas.currentSide = (GameCanvas.currentSide + 1) % 2;
                            GameCanvas.loadTheme(5, GameCanvas.currentSide, GameCanvas.themeSet);
                            GameCanvas.themeColor = GameCanvas.currentSide == 0 ? 1089535 : 16751816;
                            GameCanvas.letterbox = GameCanvas.isCpu[GameCanvas.currentPlayer - 1];
                            GameCanvas.redrawTopBar = true;
                            GameCanvas.redrawBottomBar = true;
                            GameCanvas.stateInitialized = true;
                        }
                        if (!GameCanvas.bannerDone) {
                            break;
                        }
                        GameCanvas.refreshScreen(true);
                        GameCanvas.redrawPlayerInfo = false;
                        GameCanvas.showPlayerPanel = false;
                        GameCanvas.showBottomInfo = false;
                        GameCanvas.wheelVisible = false;
                        GameCanvas.showBonusPanel = false;
                        GameCanvas.stateInitialized = false;
                        GameCanvas.nextPlayState = 1;
                        GameCanvas.choosingDirection = false;
                        GameCanvas.turnEnding = false;
                        GameCanvas.turnBannerTime = 0;
                        // Indicator 8 and the new player's own indicator restart at frame 0.
                        GameCanvas.indicators[8].frame = 0;
                        GameCanvas.indicators[GameCanvas.players[GameCanvas.currentPlayer].indicatorIndex].frame = 0;
                        break;
                    case 49:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.bannerActive = false;
                            // bonusPaid makes the win reward pay out once. After paying, the state
                            // waits for the coin count-up to finish, then goes to 64 on a win or
                            // 65 on a loss.
                            GameCanvas.bonusPaid = false;
                            GameCanvas.wonRound = GameCanvas.cpuWon;
                            GameCanvas.players[GameCanvas.currentPlayer].updateScreenPos();
                            GameCanvas.showResultText = GameCanvas.isCpu[GameCanvas.currentPlayer - 1];
                            if (GameCanvas.wonRound) {
                                GameCanvas.showEmotion(GameCanvas.currentPlayer, 3);
                                GameCanvas.playPlayerAnimation(GameCanvas.currentPlayer, 2, 2);
                            } else {
                                GameCanvas.showEmotion(GameCanvas.currentPlayer, 4);
                                GameCanvas.playPlayerAnimation(GameCanvas.currentPlayer, 20, 1);
                            }
                            GameCanvas.stateInitialized = true;
                            break;
                        }
                        if (!GameCanvas.animationPlaying) {
                            GameCanvas.showResultText = false;
                            if (!GameCanvas.bonusPaid && GameCanvas.wonRound) {
                                GameCanvas.bonusPaid = true;
                                GameCanvas.applyReward(GameCanvas.currentPlayer, 0, true);
                                GameCanvas.placeUnit(GameCanvas.currentPlayer);
                                break;
                            }
                            if (!GameCanvas.coinsUpdating) {
                                GameCanvas.bannerActive = false;
                                GameCanvas.stateInitialized = false;
                                GameCanvas.selectedCard = -1;
                                GameCanvas.menuSelection = -1;
                                if (GameCanvas.wonRound) {
                                    GameCanvas.playState = 64;
                                } else {
                                    GameCanvas.playState = 65;
                                }
                                // The time since pauseTime, stamped when the chance or shop state
                                // began, is added to turnElapsed. pauseTime is then cleared so the
                                // same time is not added twice.
                                if (GameCanvas.pauseTime > 0) {
                                    GameCanvas.turnElapsed += GameCanvas.elapsedSince(GameCanvas.pauseTime);
                                    GameCanvas.pauseTime = 0;
                                }
                            }
                        }
                        break;
                    case 50:
                        GameCanvas.redrawPlayerInfo = true;
                        GameCanvas.showBottomInfo = true;
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.stateInitialized = true;
                            // Same flow as state 49 but keyed on playerWon, with no reward paid
                            // here.
                            GameCanvas.wonRound = GameCanvas.playerWon;
                            GameCanvas.showResultText = GameCanvas.isCpu[GameCanvas.currentPlayer - 1];
                            GameCanvas.players[GameCanvas.currentPlayer].updateScreenPos();
                            if (GameCanvas.wonRound) {
                                GameCanvas.showEmotion(GameCanvas.currentPlayer, 3);
                                GameCanvas.playPlayerAnimation(GameCanvas.currentPlayer, 2, 2);
                                break;
                            }
                            GameCanvas.showEmotion(GameCanvas.currentPlayer, 4);
                            GameCanvas.playPlayerAnimation(GameCanvas.currentPlayer, 20, 1);
                            break;
                        }
                        if (!GameCanvas.animationPlaying) {
                            GameCanvas.redrawBottomBar = true;
                            GameCanvas.selectedCard = -1;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.bannerOffset = 0;
                            GameCanvas.showResultText = false;
                            if (GameCanvas.wonRound) {
                                GameCanvas.playState = 64;
                            } else {
                                GameCanvas.playState = 65;
                            }
                            if (GameCanvas.pauseTime > 0) {
                                GameCanvas.turnElapsed += GameCanvas.elapsedSince(GameCanvas.pauseTime);
                                GameCanvas.pauseTime = 0;
                            }
                        }
                        break;
                    case 53:
                        // Ending the turn waits more than 1250 ms from waitStartTime and for the
                        // score and coin count-ups to finish. rollRequested serves as a wait flag
                        // here: state 14 follows only on a frame where it ends up false. For a
                        // human it is set on every frame before the banner shows and left
                        // untouched while the banner is up.
                        if (!GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                            if (!GameCanvas.bannerActive) {
                                GameCanvas.rollRequested = true;
                                if (GameCanvas.elapsedSince(GameCanvas.waitStartTime) > 1250 && !GameCanvas.coinsUpdating && !GameCanvas.scoreUpdating) {
                                    GameCanvas.turnBannerTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.bannerActive = true;
                                    GameCanvas.bannerDone = false;
                                    GameCanvas.bannerOffset = 0;
                                    GameCanvas.showTurnBanner();
                                }
                            }
                        } else {
                            GameCanvas.rollRequested = true;
                            if (GameCanvas.elapsedSince(GameCanvas.waitStartTime) > 1250 && !GameCanvas.scoreUpdating && !GameCanvas.coinsUpdating) {
                                GameCanvas.rollRequested = false;
                                GameCanvas.showTurnBanner();
                            }
                        }
                        if (!GameCanvas.rollRequested) {
                            GameCanvas.bannerDone = false;
                            GameCanvas.bannerActive = false;
                            GameCanvas.turnSwitched = false;
                            GameCanvas.bannerShown = false;
                            GameCanvas.playState = 14;
                        }
                        break;
                    case 54:
                        {
                            AnimatedSprite sprite = GameCanvas.sprites[GameCanvas.players[GameCanvas.movingPlayer].spriteIds[0]];
                            if (!GameCanvas.stateInitialized) {
                                GameCanvas.stateInitialized = true;
                                GameCanvas.showResultText = false;
                                GameCanvas.slideStartX = GameCanvas.players[GameCanvas.movingPlayer].position[0];
                                GameCanvas.slideStartY = GameCanvas.players[GameCanvas.movingPlayer].position[1];
                                GameCanvas.slideX = GameCanvas.slideStartX;
                                GameCanvas.slideY = GameCanvas.slideStartY;
                                int objectIndex;
                                // This state relies on the moving player standing on an object of
                                // kind 2 or, failing that, kind 3. With neither present
                                // objectIndex stays -1 and the array reads below are out of range.
                                if ((objectIndex = LevelBuilder.findObjectAt(2, GameCanvas.slideStartX >> 6, GameCanvas.slideStartY >> 6)) == -1) {
                                    objectIndex = LevelBuilder.findObjectAt(3, GameCanvas.slideStartX >> 6, GameCanvas.slideStartY >> 6);
                                }
                                // objectPositions packs the tile x in bits 8 to 15 and the tile y
                                // in bits 0 to 7, so 0x0305 is tile (3, 5).
                                GameCanvas.targetTileX = LevelBuilder.objectPositions[objectIndex] >> 8 & 0xff;
                                GameCanvas.targetTileY = LevelBuilder.objectPositions[objectIndex] & 0xff;
                                // Tile coordinates become world coordinates at the tile centre: 64
                                // units per tile plus 32, so tile 3 gives 224.
                                GameCanvas.slideTargetX = ((LevelBuilder.objectPositions[objectIndex] >> 8 & 0xff) << 6) + 32;
                                GameCanvas.slideTargetY = ((LevelBuilder.objectPositions[objectIndex] & 0xff) << 6) + 32;
                                GameCanvas.slideStarted = false;
                                break;
                            }
                            if (!GameCanvas.slideStarted) {
                                GameCanvas.slideStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.slideStarted = true;
                                break;
                            }
                            int elapsed;
                            if ((elapsed = (int) GameCanvas.clockMillis - GameCanvas.slideStartTime) <= 2000) {
                                // This is linear interpolation over 2000 ms. Start 96, target 352
                                // and 500 ms elapsed give 96 + 256 * 500 / 2000 = 160. Multiplying
                                // before dividing keeps integer division from dropping the
                                // fraction of the distance.
                                GameCanvas.slideX = GameCanvas.slideStartX + (GameCanvas.slideTargetX - GameCanvas.slideStartX) * elapsed / 2000;
                                GameCanvas.slideY = GameCanvas.slideStartY + (GameCanvas.slideTargetY - GameCanvas.slideStartY) * elapsed / 2000;
                                // The animation is chosen from the direction of travel. Straight
                                // moves use 8, 1, 6 and 4 for decreasing y, increasing y,
                                // decreasing x and increasing x, and diagonal moves reuse the same
                                // four. If start and target coincide, no animation is set.
                                if (GameCanvas.slideStartX == GameCanvas.slideTargetX && GameCanvas.slideStartY > GameCanvas.slideTargetY) {
                                    sprite.setAnimation(8);
                                } else if (GameCanvas.slideStartX == GameCanvas.slideTargetX && GameCanvas.slideStartY < GameCanvas.slideTargetY) {
                                    sprite.setAnimation(1);
                                } else if (GameCanvas.slideStartX > GameCanvas.slideTargetX && GameCanvas.slideStartY == GameCanvas.slideTargetY) {
                                    sprite.setAnimation(6);
                                } else if (GameCanvas.slideStartX < GameCanvas.slideTargetX && GameCanvas.slideStartY == GameCanvas.slideTargetY) {
                                    sprite.setAnimation(4);
                                } else if (GameCanvas.slideStartX > GameCanvas.slideTargetX && GameCanvas.slideStartY > GameCanvas.slideTargetY) {
                                    sprite.setAnimation(1);
                                } else if (GameCanvas.slideStartX > GameCanvas.slideTargetX && GameCanvas.slideStartY < GameCanvas.slideTargetY) {
                                    sprite.setAnimation(8);
                                } else if (GameCanvas.slideStartX < GameCanvas.slideTargetX && GameCanvas.slideStartY > GameCanvas.slideTargetY) {
                                    sprite.setAnimation(6);
                                } else if (GameCanvas.slideStartX < GameCanvas.slideTargetX && GameCanvas.slideStartY < GameCanvas.slideTargetY) {
                                    sprite.setAnimation(4);
                                }
                                GameCanvas.players[GameCanvas.movingPlayer].setPosition(GameCanvas.slideX, GameCanvas.slideY);
                                break;
                            }
                            // Once the 2000 ms are up, the unit is put on the target tile itself,
                            // so interpolation rounding cannot leave it off the tile.
                            LevelBuilder.moveUnitTo(GameCanvas.movingPlayer, GameCanvas.targetTileX, GameCanvas.targetTileY, true, false);
                            GameCanvas.bannerActive = false;
                            // A slide with no follow-up requested ends the turn through state 53.
                            // Both follow-ups are reset to -1 afterwards, so the next slide starts
                            // from these defaults.
                            if (GameCanvas.slideNextState == -1) {
                                GameCanvas.slideNextState = 53;
                            }
                            if (GameCanvas.slideNextScreen != -1) {
                                setState(GameCanvas.slideNextScreen);
                            }
                            GameCanvas.stateInitialized = false;
                            GameCanvas.playState = GameCanvas.slideNextState;
                            GameCanvas.slideNextState = -1;
                            GameCanvas.slideNextScreen = -1;
                            GameCanvas.players[GameCanvas.movingPlayer].effectType = GameCanvas.players[GameCanvas.previousPlayer].savedEffectType;
                            GameCanvas.players[GameCanvas.movingPlayer].savedEffectType = -1;
                            sprite.setAnimation(0);
                            break;
                        }
                    case 55:
                        if (!GameCanvas.stateInitialized) {
                            // Option 1 at 0 clears these tip flags and hides the tip.
                            if (GameCanvas.options[1] == 0) {
                                GameCanvas.tipFirstTile = false;
                                GameCanvas.tipSecondTile = false;
                                GameCanvas.showTip = false;
                            }
                            // Each tip holds the state until dismissed and is then cleared, so it
                            // shows only once.
                            if (GameCanvas.tipFirstTile && GameCanvas.tileKind == 0 && !GameCanvas.isCpu[GameCanvas.currentPlayer - 1] && !GameCanvas.tipsDisabled) {
                                if (!GameCanvas.tipVisible) {
                                    GameCanvas.showTipPopup(3, 91, 90, 2, 1);
                                }
                                if (GameCanvas.tipDismissed()) {
                                    GameCanvas.tipFirstTile = false;
                                }
                                break;
                            }
                            if (GameCanvas.tipSecondTile && GameCanvas.tileKind == 1 && !GameCanvas.isCpu[GameCanvas.currentPlayer - 1] && !GameCanvas.tipsDisabled) {
                                if (!GameCanvas.tipVisible) {
                                    GameCanvas.showTipPopup(3, 94, 93, 1, 1);
                                }
                                if (GameCanvas.tipDismissed()) {
                                    GameCanvas.tipSecondTile = false;
                                }
                                break;
                            }
                            if (GameCanvas.tileKind == 0) {
                                GameCanvas.setPlayerPoseRange(GameCanvas.currentPlayer, 75, 77);
                            } else {
                                GameCanvas.setPlayerPoseRange(GameCanvas.currentPlayer, 56, 100 + (GameCanvas.isCpu[GameCanvas.currentPlayer - 1] ? 5 : 0));
                            }
                            GameCanvas.stateInitialized = true;
                            // Message and dialog ids follow tileKind, which is 0 or 1: 43 or 44.
                            GameCanvas.showMessage(43 + GameCanvas.tileKind, 2 - GameCanvas.tileKind);
                            GameCanvas.setDialog(43 + GameCanvas.tileKind, -1, -1, -1, false, false);
                            break;
                        }
                        // Once the dialog closes, a CPU on a kind-1 tile resolves it
                        // automatically. The reward is then applied and the turn ends through
                        // state 53.
                        if (!GameCanvas.dialogOpen) {
                            if (GameCanvas.isCpu[GameCanvas.currentPlayer - 1] && GameCanvas.tileKind == 1) {
                                GameCanvas.resolveTile(GameCanvas.currentPlayer, true, -1);
                            }
                            GameCanvas.applyReward(GameCanvas.currentPlayer, 0 + GameCanvas.tileKind, false);
                            GameCanvas.playState = 53;
                        }
                        break;
                    case 56:
                        GameCanvas.focusPlayer = false;
                        GameCanvas.transitionActive = true;
                        GameCanvas.transitionType = 2;
                        GameCanvas.bonusPlayerControlled = true;
                        break;
                    case 57:
                        GameCanvas.redrawPlayerInfo = false;
                        if (GameCanvas.elapsedSince(GameCanvas.screenTime) > 800) {
                            GameCanvas.transitionActive = false;
                            GameCanvas.focusOnPlayer(true, GameCanvas.currentPlayer);
                            GameCanvas.refreshScreen(true);
                            GameCanvas.showMinimap = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.playState = 1;
                        }
                        break;
                    case 58:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.chanceResult = 0;
                            GameCanvas.redrawTopBar = true;
                            GameCanvas.redrawBottomBar = true;
                            GameCanvas.chanceStarted = false;
                            GameCanvas.screenTime = (int) GameCanvas.clockMillis;
                            GameCanvas.showMinimap = false;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.tipVisible = false;
                            GameCanvas.startTimer(2500);
                            if (GameCanvas.options[1] == 0) {
                                GameCanvas.tipChance = false;
                                GameCanvas.showTip = false;
                            }
                            if (GameCanvas.tipChance) {
                                GameCanvas.refreshScreen(true);
                            }
                            // Time spent in the chance game is later added to turnElapsed by
                            // states 49 and 50.
                            GameCanvas.pauseTime = (int) GameCanvas.clockMillis;
                        }
                        // For a human with the chance tip pending, the tip appears after 1500 ms.
                        // Once it is dismissed the 2500 ms timer restarts.
                        if (GameCanvas.tipChance && !GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                            if (GameCanvas.elapsedSince(GameCanvas.screenTime) > 1500 && !GameCanvas.tipVisible) {
                                GameCanvas.showTipPopup(2, 83, 82, 99, 1);
                            }
                            if (GameCanvas.elapsedSince(GameCanvas.screenTime) > 1500 && GameCanvas.tipDismissed()) {
                                GameCanvas.tipChance = false;
                                GameCanvas.startTimer(2500);
                            }
                            break;
                        }
                        if (!GameCanvas.chanceStarted) {
                            GameCanvas.chanceStarted = true;
                            GameCanvas.showMessage(53, 0);
                            GameCanvas.startTimer(2500);
                            GameCanvas.screenTime = (int) GameCanvas.clockMillis;
                            GameCanvas.prepareChance(GameCanvas.currentPlayer);
                            GameCanvas.playPlayerAnimation(GameCanvas.currentPlayer, 19, 1);
                        }
                        // After 3100 ms a CPU settles the result itself, while a human gets dialog
                        // 53.
                        if (GameCanvas.elapsedSince(GameCanvas.screenTime) > 3100) {
                            if (GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                // chanceOdds holds two values per gameStats[5] value, so
                                // gameStats[5] = 2 reads entries 4 and 5.
                                int chance = GameCanvas.winChance(GameCanvas.chanceOdds[GameCanvas.gameStats[5] * 2 + 0], GameCanvas.chanceOdds[GameCanvas.gameStats[5] * 2 + 1]);
                                int roll;
                                GameCanvas.cpuWon = (roll = GloftDEHO.randomRange(0, 101)) <= chance;
                                GameCanvas.setCpuMood(GameCanvas.cpuWon ? 3 : 0);
                                if (GameCanvas.cpuWon) {
                                    // A CPU win clears diceThrown, so the CPU throws again in
                                    // state 6.
                                    GameCanvas.diceThrown = false;
                                }
                                break;
                            }
                            GameCanvas.setDialog(53, 53, 116, 51, true, true);
                        }
                        break;
                    case 59:
                        {
                            Unit player = GameCanvas.players[GameCanvas.currentPlayer];
                            if (!GameCanvas.stateInitialized) {
                                // Trap sequence: set jump phase 1 and drop the sprite, then lock a
                                // trap effect of 8 and hand over to state 26 on screen 46. On a
                                // later entry with trapTriggered set, the state initialises, and
                                // the frame after that ends the turn through state 53.
                                if (!GameCanvas.trapTriggered) {
                                    if (player.jumpPhase <= 0) {
                                        GameCanvas.showMessage(299, 24);
                                        player.jumpPhase = 1;
                                        player.updateScreenPos();
                                    }
                                    byte spriteId = player.spriteIds[0];
                                    AnimatedSprite sprite;
                                    // offsetY is fixed point with 8 fractional bits. Adding 2048
                                    // lowers the sprite 8 pixels a frame until it is one body
                                    // height (bounds[3] - bounds[1]) below bounds[3].
                                    if ((sprite = GameCanvas.sprites[spriteId]).offsetY >> 8 < player.bounds[3] + (player.bounds[3] - player.bounds[1])) {
                                        sprite.offsetY += 2048;
                                        break;
                                    }
                                    // The shift binds after the addition, so the whole sum is
                                    // converted to the fixed-point offset.
                                    sprite.offsetY = player.bounds[3] + (player.bounds[3] - player.bounds[1]) << 8;
                                    player.airborne = true;
                                    GameCanvas.startTimer(200);
                                    GameCanvas.trapActive = true;
                                    GameCanvas.showEffectIcon = false;
                                    player.trapped = true;
                                    player.effectDuration = 8;
                                    player.effectType = 3;
                                    // effectLocked stops the end-of-move and end-of-turn resets
                                    // from clearing this trap effect. State 11 releases it once
                                    // the effect display finishes.
                                    player.effectLocked = true;
                                    GameCanvas.playState = 26;
                                    setState(46);
                                    GameCanvas.trapTriggered = true;
                                    break;
                                }
                                GameCanvas.stateInitialized = true;
                                break;
                            }
                            GameCanvas.trapActive = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.playState = 53;
                            break;
                        }
                    case 60:
                        {
                            int[] pos = {0, 0};
                            int markerIndex;
                            LevelBuilder.getMarkerPosition(markerIndex = LevelBuilder.findMarker(30, -1), pos);
                            // Unlike the teleport after a move, this marker position is stored as
                            // returned, with no tile conversion.
                            GameCanvas.slideTargetX = pos[0];
                            GameCanvas.slideTargetY = pos[1];
                            GameCanvas.nextPlayState = 61;
                            break;
                        }
                    case 61:
                        GameCanvas.nextPlayState = 10;
                        break;
                    case 62:
                        {
                            AnimatedSprite sprite;
                            // Waits for the returning player's sprite to finish before clearing
                            // pendingReturn and walking.
                            if ((sprite = GameCanvas.sprites[GameCanvas.players[GameCanvas.returningPlayer].spriteIds[0]]).isAnimationDone()) {
                                GameCanvas.pendingReturn[GameCanvas.currentPlayer - 1] = false;
                                GameCanvas.nextPlayState = 10;
                                sprite.setAnimation(0);
                            }
                            break;
                        }
                    case 63:
                        if (!GameCanvas.stateInitialized) {
                            // For a human the shop tip comes first, and the shop waits while it is
                            // shown.
                            if (GameCanvas.tipShop && !GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                if (!GameCanvas.tipVisible) {
                                    GameCanvas.showTipPopup(2, 89, 88, 0, 1);
                                }
                                if (GameCanvas.tipDismissed()) {
                                    GameCanvas.tipShop = false;
                                }
                            } else {
                                GameCanvas.showMessage(0, 0);
                                GameCanvas.stateInitialized = true;
                                GameCanvas.nextPlayState = -1;
                                GameCanvas.players[GameCanvas.currentPlayer].updateScreenPos();
                                if (!GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                    GameCanvas.playPlayerAnimation(GameCanvas.currentPlayer, 17, 1);
                                }
                                GameCanvas.openShop();
                                GameCanvas.pauseTime = (int) GameCanvas.clockMillis;
                            }
                        }
                        if (!GameCanvas.animationPlaying && GameCanvas.stateInitialized) {
                            if (!GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                GameCanvas.shopReturnState = GameCanvas.shopState;
                                if (GameCanvas.chanceResult == -1) {
                                    GameCanvas.setDialog(0, -1, -1, 29, false, true);
                                    break;
                                }
                                GameCanvas.setDialog(53, 53, 116, 51, true, true);
                                break;
                            }
                            // A CPU's shop visit returns to state 57.
                            GameCanvas.shopReturnState = 57;
                            GameCanvas.setDialog(0, -1, -1, 57, false, true);
                        }
                        break;
                    case 64:
                    case 65:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.tipVisible = true;
                            GameCanvas.showMinimap = false;
                        }
                        if (!GameCanvas.tipVisible) {
                            if (GameCanvas.wonRound) {
                                GameCanvas.showTipPopup(1, GameCanvas.altResultText ? 213 : 50, -1, 99, 4);
                            } else {
                                GameCanvas.showTipPopup(1, GameCanvas.altResultText ? 214 : 51, -1, 99, 5);
                            }
                        }
                        GameCanvas.altResultText = false;
                        GameCanvas.stateInitialized = false;
                        // A win goes back to the dice prompt in state 7 with the dice shaking. A
                        // loss slides the player through state 54, whose default follow-up is
                        // state 53.
                        if (GameCanvas.wonRound) {
                            GameCanvas.playSfx(2, 0, 1);
                            GameCanvas.diceShaking = true;
                            GameCanvas.nextPlayState = 7;
                            break;
                        }
                        GameCanvas.stateInitialized = false;
                        GameCanvas.movingPlayer = GameCanvas.currentPlayer;
                        GameCanvas.playState = 54;
                        break;
                    case 78:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.itemTime = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = true;
                            if (GameCanvas.itemId != -1) {
                                GameCanvas.players[GameCanvas.currentPlayer].updateScreenPos();
                                GameCanvas.playPlayerAnimation(GameCanvas.currentPlayer, 17, 1);
                            }
                            break;
                        }
                        // itemId -1 means there is no item: the state waits 300 ms and ends the
                        // turn. With an item, its animation plays first and state 79 follows.
                        if (GameCanvas.itemId == -1 && GameCanvas.elapsedSince(GameCanvas.itemTime) > 300) {
                            GameCanvas.bannerActive = false;
                            GameCanvas.playState = 53;
                        }
                        if (GameCanvas.itemId != -1 && !GameCanvas.animationPlaying) {
                            GameCanvas.stateInitialized = false;
                            GameCanvas.playState = 79;
                        }
                        break;
                    case 79:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.activatePlayer(GameCanvas.currentPlayer);
                            GameCanvas.players[GameCanvas.currentPlayer].updateScreenPos();
                            GameCanvas.playPlayerAnimation(GameCanvas.currentPlayer, 17, 1);
                            GameCanvas.stateInitialized = true;
                            break;
                        }
                        if (!GameCanvas.animationPlaying) {
                            GameCanvas.bannerActive = false;
                            GameCanvas.playState = 53;
                        }
                        break;
                    case 151:
                        GameCanvas.stateInitialized = false;
                        GameCanvas.nextPlayState = -1;
                        // A lost wheel spin slides the current player, followed by state 152.
                        GameCanvas.movingPlayer = GameCanvas.currentPlayer;
                        GameCanvas.playState = 54;
                        GameCanvas.wheelVisible = true;
                        GameCanvas.slideNextState = 152;
                        break;
                    case 152:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.playPlayerAnimation(GameCanvas.currentPlayer, 20, 1);
                            GameCanvas.stateInitialized = true;
                            GameCanvas.wheelEndTime = (int) GameCanvas.clockMillis;
                            GameCanvas.wheelVisible = false;
                            GameCanvas.showBonusResult = true;
                            break;
                        }
                        if (!GameCanvas.animationPlaying) {
                            GameCanvas.showBonusResult = false;
                            GameCanvas.bannerActive = false;
                            GameCanvas.playState = 53;
                        }
                        break;
                    case 155:
                        {
                            // Waits until cpuPickCard, in the card-menu drawing below, reports a
                            // choice, then uses cpuCardChoice.
                            if (!GameCanvas.cardChosen) {
                                break;
                            }
                            GameCanvas.useCard(GameCanvas.currentPlayer, GameCanvas.cpuCardChoice, -1, true);
                            GameCanvas.cardInput = 0;
                            GameCanvas.cardUsed = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.clearSoftKeys();
                            GameCanvas.cardMenuOpen = false;
                            GameCanvas.redrawPlayerInfo = true;
                            GameCanvas.showBottomInfo = true;
                            GameCanvas.redrawBottomBar = true;
                            if (!GameCanvas.queuedBuff && !GameCanvas.queuedDebuff && !GameCanvas.queuedTargetSelect && !GameCanvas.queuedMapSelect) {
                                GameCanvas.nextPlayState = 5;
                                break;
                            }
                            GameCanvas.nextPlayState = 4;
                            break;
                        }
                    default:
                        break;
                }
                if ((!GameCanvas.focusPlayer && !GameCanvas.cardMenuOpen || GameCanvas.introFrames < 2) && !GameCanvas.menuOpen && GameCanvas.players[GameCanvas.currentPlayer].jumpPhase <= 0) {
                    GameCanvas.isPlayerFlagged(1, GameCanvas.currentPlayer);
                }
                if (!GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                    GameCanvas.cpuThinking = false;
                }
                // The roll prompt is shown to humans only, when the dice are unlocked, in state 6
                // or in the first 500 ms of state 8.
                if (!GameCanvas.diceLocked && !GameCanvas.isCpu[GameCanvas.currentPlayer - 1] && (GameCanvas.playState == 6 || GameCanvas.playState == 8 && (int) (GameCanvas.clockMillis - GameCanvas.rollTime) <= 500)) {
                    GameCanvas.showRollPrompt = true;
                } else {
                    GameCanvas.showRollPrompt = false;
                }
                // A non-zero first entry in messageQueue means messages are waiting; they are
                // shown to human players only.
                if (GameCanvas.messageQueue[0] != 0 && !GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                    GameCanvas.showMessages = true;
                } else {
                    GameCanvas.showMessages = false;
                }
                GameCanvas.hudVisible = true;
                // Returning here also skips the popup and transition handling, the nextPlayState
                // commit and the intro counter below. A deferred transition therefore stays
                // pending until a frame runs while the canvas is visible.
                if (!GameCanvas.visible) {
                    return;
                }
                LevelBuilder.drawMap(GameCanvas.graphics);
                if (!GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                    if (GameCanvas.showRollPrompt) {
                        GameCanvas.drawRollPrompt();
                    } else if (GameCanvas.showDice) {
                        if (GameCanvas.diceShaking) {
                            GameCanvas.drawIcon(233, 0);
                        }
                        GameCanvas.drawDice();
                    }
                }
                if (GameCanvas.eventOverlay) {
                    // The clip limits drawing to the band from y 20 to y 300 on the 240x320
                    // screen, between the top and bottom bars.
                    GameCanvas.graphics.setClip(0, 20, 240, 280);
                    if (!GameCanvas.eventIntroDone) {
                        GameCanvas.drawEventLayer(2);
                        GameCanvas.drawEventLayer(1);
                        GameCanvas.drawEventLayer(0);
                    }
                    GameCanvas.drawEventBackground();
                    GameCanvas.drawEventText();
                    // The event overlay ends once turnCount reaches 4 and play is back with
                    // eventPlayer.
                    if (GameCanvas.turnCount / 2 >= 2 && GameCanvas.currentPlayer == GameCanvas.eventPlayer) {
                        GameCanvas.eventIntroDone = true;
                        GameCanvas.eventActive = false;
                    }
                }
                if (GameCanvas.showEventPopup) {
                    GameCanvas.drawEventPopup();
                    GameCanvas.drawScroller(true, 320, true);
                }
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                if (GameCanvas.bannerActive) {
                    GameCanvas.drawTurnBanner();
                }
                if (GameCanvas.showOverlayImage) {
                    GameCanvas.graphics.setClip(0, 20, 240, 280);
                    GameCanvas.drawOverlayImage(GameCanvas.overlayImage, 0, 0, true);
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                }
                if (GameCanvas.redrawTopBar) {
                    GameCanvas.redrawTopBar = false;
                    GameCanvas.drawTopBar(!GameCanvas.fullScreen);
                }
                if (GameCanvas.redrawBottomBar) {
                    GameCanvas.redrawBottomBar = false;
                    GameCanvas.drawBottomBar(!GameCanvas.fullScreen, GameCanvas.showBottomInfo);
                }
                if (GameCanvas.letterbox) {
                    // Letterbox bars are 15 pixels tall, drawn at y 20 and y 285 inside the band.
                    GameCanvas.fillRectColor(0, 20, 240, 15, 0);
                    GameCanvas.fillRectColor(0, 285, 240, 15, 0);
                    if (!GameCanvas.showBonusPanel) {
                        GameCanvas.drawLetterboxText();
                    }
                }
                // A confirmed dialog jumps to dialogTargetState both at once and as the deferred
                // state, on dialogScreen. The dialog is closed either way.
                if (GameCanvas.dialogOpen) {
                    if (GameCanvas.dialogConfirmed) {
                        GameCanvas.stateInitialized = false;
                        GameCanvas.nextPlayState = GameCanvas.playState = GameCanvas.dialogTargetState;
                        setState(GameCanvas.dialogScreen);
                        GameCanvas.dialogOpen = false;
                    } else {
                        GameCanvas.dialogOpen = false;
                    }
                }
                // The first focus frame centres the camera. A trapped player keeps pose 20; any
                // other player restarts the music, resets the keys and clears turnInProgress.
                if (GameCanvas.focusPlayer) {
                    if (!GameCanvas.focusStarted) {
                        GameCanvas.focusCamera(GameCanvas.currentPlayer, true);
                        if (GameCanvas.players[GameCanvas.currentPlayer].trapped) {
                            GameCanvas.setPlayerPose(GameCanvas.currentPlayer, 20);
                        } else {
                            GameCanvas.playMusic(4, false);
                            GameCanvas.resetKeys();
                            GameCanvas.turnInProgress = false;
                        }
                        GameCanvas.focusStarted = true;
                    } else if (!GameCanvas.skipFocus && !GameCanvas.cpuThinking) {
                        GameCanvas.trackPlayer(GameCanvas.currentPlayer, !GameCanvas.isCpu[GameCanvas.currentPlayer - 1]);
                    }
                } else if (GameCanvas.hudVisible && !GameCanvas.fullScreen && !GameCanvas.popupActive) {
                    if (GameCanvas.redrawPlayerInfo) {
                        GameCanvas.redrawPlayerInfo = false;
                        GameCanvas.drawPlayerInfo(GameCanvas.currentPlayer, true);
                    }
                    if (!GameCanvas.isCpu[GameCanvas.currentPlayer - 1] && !GameCanvas.focusPlayer && GameCanvas.challengeMode && !GameCanvas.dialogShown && GameCanvas.playState == 6 || GameCanvas.showSoftKeys) {
                        GameCanvas.drawSoftKeys();
                    }
                    if (!GameCanvas.isCpu[GameCanvas.currentPlayer - 1] && GameCanvas.showDice && LevelBuilder.storyMode) {
                        SpriteSet.measuring = true;
                        GameCanvas.fonts[0].measure(GloftDEHO.getString(313));
                        // The background box is centred on x 120 with 3 pixels of padding on each
                        // side, so text 50 wide gives x 92 and width 56.
                        GameCanvas.fillRectColor(120 - (SpriteSet.lastWidth + 6) / 2, 34, SpriteSet.lastWidth + 6, 9, 1089535);
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getString(313), 120, 40, 3, 1, true);
                    }
                    if (GameCanvas.showPlayerPanel) {
                        GameCanvas.drawPlayerPanel(GameCanvas.currentPlayer, 0, 0, GameCanvas.isCpu[GameCanvas.currentPlayer - 1], true, GameCanvas.isCpu[GameCanvas.currentPlayer - 1]);
                        GameCanvas.drawIndicators(GameCanvas.graphics, 39, 19, 8, 320, GameCanvas.indicators, true);
                    }
                    if ((GameCanvas.showRollHint || GameCanvas.choosingDirection) && GameCanvas.keyStates[14] >= 0) {
                        GameCanvas.drawHint(false, 304);
                    }
                    if (GameCanvas.showDiceIcon) {
                        GameCanvas.drawCardCount(GameCanvas.cardCount);
                    }
                }
                if (GameCanvas.showResultText) {
                    GameCanvas.graphics.setClip(0, 20, 240, 280);
                    if (!GameCanvas.wonRound) {
                        // The text is drawn twice, 50 pixels above the player: first with style 0
                        // offset one pixel right and down, then with style 1 in place, which gives
                        // a drop shadow.
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getString(140), GameCanvas.players[GameCanvas.currentPlayer].screenPos[0] + 1, GameCanvas.players[GameCanvas.currentPlayer].screenPos[1] - 50 + 1, 3, 0, true);
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getString(140), GameCanvas.players[GameCanvas.currentPlayer].screenPos[0], GameCanvas.players[GameCanvas.currentPlayer].screenPos[1] - 50, 3, 1, true);
                    } else {
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getString(141), GameCanvas.players[GameCanvas.currentPlayer].screenPos[0] + 1, GameCanvas.players[GameCanvas.currentPlayer].screenPos[1] - 50 + 1, 3, 0, true);
                        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GloftDEHO.getString(141), GameCanvas.players[GameCanvas.currentPlayer].screenPos[0], GameCanvas.players[GameCanvas.currentPlayer].screenPos[1] - 50, 3, 1, true);
                    }
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                }
                if (!GameCanvas.dialogShown && (GameCanvas.scoreUpdating || GameCanvas.coinsUpdating)) {
                    // Only the updaters whose flag and player side (human or CPU) match are
                    // called. A true result from any of them plays the reward animation once,
                    // guarded by rewardApplied. Both flags clear after that animation finishes.
                    if (!GameCanvas.rewardApplied && (GameCanvas.scoreUpdating && !GameCanvas.isCpu[GameCanvas.currentPlayer - 1] && GameCanvas.updateScore(GameCanvas.currentPlayer) || GameCanvas.scoreUpdating && GameCanvas.isCpu[GameCanvas.currentPlayer - 1] && GameCanvas.updateCpuScore(GameCanvas.currentPlayer)
                            || GameCanvas.coinsUpdating && !GameCanvas.isCpu[GameCanvas.currentPlayer - 1] && GameCanvas.updateCoins(GameCanvas.currentPlayer, GameCanvas.tileValue) || GameCanvas.coinsUpdating && GameCanvas.isCpu[GameCanvas.currentPlayer - 1] && GameCanvas.updateCpuCoins(GameCanvas.currentPlayer, GameCanvas.tileValue))) {
                        // Humans get animation 2 unless a card was used, while playedCheer plays
                        // animation 20 on either side.
                        if (!GameCanvas.cardUsed && !GameCanvas.playedCheer) {
                            if (!GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                                GameCanvas.playPlayerAnimation(GameCanvas.currentPlayer, 2, 1);
                            }
                        } else if (GameCanvas.playedCheer) {
                            GameCanvas.playPlayerAnimation(GameCanvas.currentPlayer, 20, 1);
                        }
                        GameCanvas.playedCheer = false;
                        GameCanvas.rewardApplied = true;
                    }
                    if (GameCanvas.rewardApplied && !GameCanvas.animationPlaying) {
                        GameCanvas.scoreUpdating = false;
                        GameCanvas.coinsUpdating = false;
                        GameCanvas.rewardApplied = false;
                    }
                }
                if (GameCanvas.showMessages && !GameCanvas.popupActive) {
                    GameCanvas.messageOffset = 0;
                    GameCanvas.drawMessages();
                }
                if (GameCanvas.cardMenuOpen) {
                    GameCanvas.players[GameCanvas.currentPlayer].updateScreenPos();
                    if (GameCanvas.cardMenuOpening) {
                        // animateCardMenu reports when the opening animation has finished. For a
                        // CPU, the card choice comes from cpuPickCard.
                        GameCanvas.cardMenuOpening = !GameCanvas.animateCardMenu(GameCanvas.players[GameCanvas.currentPlayer].screenPos[0], GameCanvas.players[GameCanvas.currentPlayer].screenPos[1], GameCanvas.cardMenuStyle);
                    } else if (!GameCanvas.cardChosen) {
                        GameCanvas.players[GameCanvas.currentPlayer].updateScreenPos();
                        if (!GameCanvas.isCpu[GameCanvas.currentPlayer - 1]) {
                            GameCanvas.drawCardMenu(GameCanvas.players[GameCanvas.currentPlayer].screenPos[0], GameCanvas.players[GameCanvas.currentPlayer].screenPos[1], GameCanvas.currentPlayer, GameCanvas.cardCursor);
                        } else {
                            GameCanvas.cardChosen = GameCanvas.cpuPickCard(GameCanvas.currentPlayer, GameCanvas.players[GameCanvas.currentPlayer].screenPos[0], GameCanvas.players[GameCanvas.currentPlayer].screenPos[1], GameCanvas.cpuCardChoice);
                        }
                    }
                }
                if (GameCanvas.debugMode && GameCanvas.debugDiceValue != 0) {
                    GameCanvas.graphics.setColor(16711680);
                    for (int i = 0; i < GameCanvas.debugDiceValue; i++) {
                        GameCanvas.graphics.fillRect(10 + i * 10, 20, 5, 5);
                    }
                }
                if (GameCanvas.showBonusPanel && !GameCanvas.wheelVisible) {
                    GameCanvas.drawBonusPanel();
                }
                if (GameCanvas.wheelVisible && !GameCanvas.wheelFinished) {
                    GameCanvas.drawWheel();
                }
                if (GameCanvas.showBonusResult) {
                    GameCanvas.drawBonusResult(true, 14);
                }
                if (GameCanvas.showTip) {
                    GameCanvas.drawTip();
                }
                if (GameCanvas.showStepCounter) {
                    GameCanvas.drawStepCounter();
                }
                if (GameCanvas.popupActive) {
                    if (GameCanvas.popupType == 1) {
                        // Popup type 1: the first frame shows overlay 8 and cancels any deferred
                        // state. When the popup closes, screen 36 is set.
                        if (!GameCanvas.popupShown) {
                            GameCanvas.toggleOverlay(true, 8);
                            GameCanvas.nextPlayState = -1;
                            GameCanvas.popupShown = true;
                        } else if (GameCanvas.popupClosed()) {
                            GameCanvas.popupPending = false;
                            setState(36);
                            GameCanvas.toggleOverlay(false, 8);
                            GameCanvas.popupActive = false;
                        }
                    } else if (GameCanvas.popupType == 2 && GameCanvas.popupFinished()) {
                        GameCanvas.popupActive = false;
                    }
                } else if (GameCanvas.transitionActive) {
                    // The transition started by state 56 jumps to transitionTarget on that same
                    // frame. It stamps screenTime so the target state can time its waits from it.
                    if (GameCanvas.playState == 56) {
                        GameCanvas.playState = GameCanvas.transitionTarget;
                        GameCanvas.screenTime = (int) GameCanvas.clockMillis;
                        GameCanvas.stateInitialized = false;
                        GameCanvas.turnInProgress = true;
                    } else {
                        GameCanvas.transitionActive = false;
                    }
                }
                GameCanvas.framesInState++;
                // Deferred hand-over: a non-negative nextPlayState replaces playState only here,
                // after the frame's logic and drawing, and it overrides any direct playState write
                // made earlier in the frame. Writing playState directly makes the new value
                // visible to the checks later in this same frame. In both cases -1 means nothing
                // is pending, and framesInState restarts at 0 on every commit.
                if (GameCanvas.nextPlayState >= 0) {
                    GameCanvas.playState = GameCanvas.nextPlayState;
                    GameCanvas.nextPlayState = -1;
                    GameCanvas.framesInState = 0;
                }
                // introFrames counts frames until introDone is set, and the music starts on the
                // frame where it equals 2.
                if (!GameCanvas.introDone) {
                    GameCanvas.introFrames++;
                }
                // Runs once while spritesReset stays set. It resets the animation of every player
                // not flagged in hiddenMask; mask bits count from 0, while players are numbered
                // from 1.
                if (!GameCanvas.spritesReset) {
                    GameCanvas.spritesReset = true;
                    for (int i = 0; i < GameCanvas.playerCount; i++) {
                        if (!GameCanvas.isPlayerFlagged(GameCanvas.hiddenMask, i)) {
                            AnimatedSprite sprite;
                            (sprite = GameCanvas.sprites[GameCanvas.players[i + 1].spriteIds[0]]).setAnimation(0);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
