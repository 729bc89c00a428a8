import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drives the game-state machine and the staged level loading.
final class GameStateLoader {

    /**
     * Runs a collection before switching, so memory dropped by the outgoing state can be reclaimed
     * before the next state allocates.
     */
    static final void setGameState(int stateId) {
        System.gc();
        GameCanvas.screenId = stateId;
    }

    /**
     * Called once per frame. It dispatches on screenId, draws the HUD and grid overlay for the
     * states that show them, and handles the pause and screenInvalidated bookkeeping.
     */
    static final void updateGameState() throws Exception {
        int pauseOverlay = 0;
        // Screens 0, 4 and 49 are left out of the pause handling: a pause on them neither raises
        // screenInvalidated nor draws the grid overlay.
        if (GameCanvas.justResumed && GameCanvas.screenId != 4 && GameCanvas.screenId != 0 && GameCanvas.screenId != 49) {
            GameCanvas.screenInvalidated = true;
            pauseOverlay = 1;
        }
        if (GameCanvas.justResumed && pauseOverlay == 1) {
            GameCanvas.enterPauseScreen(GameCanvas.screenId, GameCanvas.subState);
        }
        // Captured after the pause check, so a flag raised by that check counts as already set and
        // is cleared at the end of this same pass.
        boolean wasScreenInvalidated = GameCanvas.screenInvalidated;
        switch (GameCanvas.screenId) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 36:
                updateLoading();
                break;
            case 8:
                updatePlay();
                GameCanvas.updateUnitAnim(GameCanvas.targetUnit);
                // The HUD is drawn only on subState 1, and never on the first such pass after
                // pauseKeyArmed is cleared. Key state 14 below zero adds the grid overlay over the
                // HUD.
                if (GameCanvas.subState == 1) {
                    if (GameCanvas.pauseKeyArmed) {
                        GameCanvas.drawHud();
                        if (GameCanvas.keyStates[14] < 0) {
                            GameCanvas.enterPauseScreen(GameCanvas.screenId, GameCanvas.subState);
                        }
                    }
                    GameCanvas.pauseKeyArmed = true;
                    break;
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 21:
            case 22:
            case 23:
            case 29:
            case 30:
            case 31:
            case 32:
            case 43:
            case 44:
            case 45:
            case 48:
            case 49:
            case 50:
            case 58:
            case 59:
            case 60:
                updateMenusAndMinigames();
                // The first pass after pauseKeyArmed is cleared skips the HUD, and every later pass
                // draws it.
                if (GameCanvas.pauseKeyArmed) {
                    GameCanvas.drawHud();
                    if (GameCanvas.keyStates[14] < 0) {
                        GameCanvas.enterPauseScreen(GameCanvas.screenId, GameCanvas.subState);
                    }
                }
                GameCanvas.pauseKeyArmed = true;
                break;
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 33:
            case 34:
            case 35:
            case 46:
            case 51:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                updateStoryAndBoardGames();
                GameCanvas.updateUnitAnim(GameCanvas.targetUnit);
                // These states draw the HUD on every pass except when subState is 146 or 102.
                if (GameCanvas.subState != 146 && GameCanvas.subState != 102) {
                    GameCanvas.drawHud();
                    if (GameCanvas.keyStates[14] < 0) {
                        GameCanvas.enterPauseScreen(GameCanvas.screenId, GameCanvas.subState);
                    }
                }
                break;
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 47:
                updateMapAndGoalScreens();
                break;
            default:
                break;
        }
        // A flag that was already set when this pass began and is still set now is cleared here,
        // while one raised during this pass is kept for one more pass. The first branch only
        // restates a value that is already true.
        if (!wasScreenInvalidated && GameCanvas.screenInvalidated) {
            GameCanvas.screenInvalidated = true;
        } else if (wasScreenInvalidated && GameCanvas.screenInvalidated) {
            GameCanvas.screenInvalidated = false;
        }
        // justResumed is consumed once per call. Every handler above sees it for one pass only.
        GameCanvas.justResumed = false;
    }

    /**
     * Runs the startup, unload and staged level-load states. State 7 does one load step per call,
     * so loading spreads over several frames.
     */
    static final void updateLoading() throws Exception {
        switch (GameCanvas.screenId) {
            case 0:
                GameCanvas.showInfo = false;
                // The data load in state 4 happens on the next call, not in this one.
                setGameState(4);
                return;
            case 1:
                enterStartupLoad();
                return;
            case 4:
                LevelBuilder.currentLevel = 0;
                // Tables 9..17 do not vary by level, so they are read once here. The per-level
                // tables in the same pack are read in load step 4.
                GloftDEHO.openResource("/35");
                GameCanvas.weightTable = GameCanvas.readByteArray(9);
                GameCanvas.cpuCardPlayChance = GameCanvas.readByteArray(10);
                GameCanvas.chanceValues = GameCanvas.readByteArray(11);
                GameCanvas.chanceFlags = GameCanvas.readByteArray(12);
                GameCanvas.chanceGameModes = GameCanvas.readByteArray(13);
                GameCanvas.chanceTable = GameCanvas.readByteArray(14);
                GameCanvas.timeLimits = GameCanvas.readByteArray(15);
                GameCanvas.moneyGoals = GameCanvas.readByteArray(16);
                GameCanvas.cellGroups = GameCanvas.readByteTable(17);
                GloftDEHO.closeResource();
                // The full 240x320 screen is cleared to black before the start screens draw.
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                GameCanvas.fillRectColor(0, 0, 240, 320, 0);
                GloftDEHO.allocateSounds(9);
                GloftDEHO.openResource("/33");
                GloftDEHO.preparePlayer(0);
                GloftDEHO.closeResource();
                System.gc();
                GloftDEHO.loadTables("/0", 0, 1, 2);
                if (GameCanvas.hudImages != null) {
                    GameCanvas.hudImages = null;
                }
                // The field is cleared before each new allocation, so the old array is not held
                // through it while the new one is allocated. The same pattern recurs throughout
                // this class.
                GameCanvas.hudImages = new Image[14];
                if (GameCanvas.images != null) {
                    GameCanvas.images = null;
                }
                GameCanvas.images = new Image[1];
                GameCanvas.loadImage("/6", 0, true);
                if (GameCanvas.buttonSprites != null) {
                    GameCanvas.buttonSprites = null;
                }
                GameCanvas.buttonSprites = new AnimatedSprite[75];
                if (GameCanvas.labelSprites != null) {
                    GameCanvas.labelSprites = null;
                }
                GameCanvas.labelSprites = new SpriteSet[1];
                setGameState(48);
                GameCanvas.subState = 101;
                GameCanvas.stateInitialized = false;
                GameCanvas.loadingStep = 0;
                GameCanvas.loadPalette();
                GameCanvas.promptShown = true;
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                GameCanvas.fillRectColor(0, 0, 240, 320, 0);
                if (GameCanvas.animQueue != null) {
                    GameCanvas.animQueue = null;
                }
                GameCanvas.animQueue = new int[4];
                if (GameCanvas.cellLevels != null) {
                    GameCanvas.cellLevels = null;
                }
                GameCanvas.cellLevels = new byte[24];
                if (GameCanvas.lockFlags != null) {
                    GameCanvas.lockFlags = null;
                }
                GameCanvas.lockFlags = new byte[5];
                // When a save is read, the 24 cell levels come from saveBuffer[14..37] and the
                // volume from saveBuffer[9]. Otherwise the first cell and lock flag start at 1 and
                // the defaults are written back at once.
                if (GameCanvas.saveProgress(false)) {
                    for (int i = 0; i < 24; i++) {
                        GameCanvas.cellLevels[i] = GameCanvas.saveBuffer[14 + i];
                    }
                    GameCanvas.volume = GameCanvas.saveBuffer[9];
                } else {
                    GameCanvas.lockFlags[0] = 1;
                    GameCanvas.cellLevels[0] = 1;
                    GameCanvas.volume = 1;
                    GameCanvas.saveProgress(true);
                }
                GameCanvas.cursorRow = 0;
                GameCanvas.cursorIndex = -1;
                GameCanvas.lastSelection = -1;
                GameCanvas.repaintRequested = false;
                return;
            case 5:
                // After a pause, the loading header is redrawn in full before the unload runs.
                if (GameCanvas.justResumed) {
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    GameCanvas.needsRedraw = false;
                    GameCanvas.drawHeader(false, GameCanvas.shakeDuration == 2);
                    GameCanvas.loadingShown = true;
                }
                ScreenUtil.log("(2) AFTER INTER-LEVEL MINIGAME FULLY UNLOADED");
                GameCanvas.unloadStep = 0;
                // This blocks the caller until unloadStage sets unloadStep to -1. If it never
                // does, the loop never ends, and no frame is drawn while it runs.
                while (GameCanvas.unloadStep != -1) {
                    GameCanvas.unloadStage(false);
                }
                ScreenUtil.log("AFTER MASSIVE UNLOADING AFTER TOM GAME");
                // Only shakeDuration 2 (retry) goes on to a level load. Any other value returns to the menu
                // here.
                if (GameCanvas.shakeDuration != 2) {
                    GameCanvas.initMenu();
                    return;
                }
                GloftDEHO.loadStringTable("/27", 0, false);
                GloftDEHO.loadStringTableKind("/27", 3, 1, true);
                // loadingStep counts the load steps of state 7 and must start at 0.
                GameCanvas.loadingStep = 0;
                GameCanvas.needsRedraw = false;
                GloftDEHO.stopAllMusic();
                System.gc();
                setGameState(6);
                return;
            case 6:
                // Only frames 2 and 3 of this sprite are released, and only when it and its frame
                // array exist.
                if (GameCanvas.labelSprites[0] != null && GameCanvas.labelSprites[0].images != null) {
                    GameCanvas.labelSprites[0].images[2] = null;
                    GameCanvas.labelSprites[0].images[3] = null;
                    System.gc();
                }
                GameCanvas.saveProgress(true);
                GameCanvas.hudImages[2] = null;
                GameCanvas.hudImages[1] = null;
                LevelBuilder.levelImage = null;
                LevelBuilder.screenGraphics = null;
                GloftDEHO.releaseAll();
                ScreenUtil.log("***** AFTER unload any existing sound");
                GloftDEHO.allocateSounds(9);
                System.gc();
                setGameState(7);
                // falls through to start the level load at once
            case 7:
                // A pause during the load sends control back to state 6, which unloads again and
                // restarts the load from step 0.
                if (GameCanvas.justResumed) {
                    GameCanvas.loadingStep = 0;
                    setGameState(6);
                    return;
                }
                // The result runs from 0 to 10 with integer division. For example, loadingStep 5 gives
                // 500 / 9 = 55, then 5; loadingStep 9 gives 100, then 10.
                GameCanvas.cursorOffset = ((GameCanvas.loadingStep * 100) / 9) / 10;
                // Step 0 first drops the background images and loads the loading-screen assets
                // before any table is touched.
                if (GameCanvas.loadingStep == 0) {
                    GameCanvas.bgImageA = null;
                    GameCanvas.bgImageB = null;
                    System.gc();
                    GloftDEHO.loadStringTable("/27", 0, true);
                    System.gc();
                    GameCanvas.loadImage("/7", 0, true);
                    System.gc();
                }
                GameCanvas.drawHeader(true, true);
                // each call runs one step of the level load, indexed by loadingStep
                try {
                    switch (GameCanvas.loadingStep) {
                        case 0:
                            if (GameCanvas.helpItems != null) {
                                GameCanvas.helpItems = null;
                            }
                            GameCanvas.helpItems = new SpriteSet[14];
                            if (GameCanvas.buttonSprites != null) {
                                GameCanvas.buttonSprites = null;
                            }
                            GameCanvas.buttonSprites = new AnimatedSprite[75];
                            break;
                        // Step 2 sizes its arrays from unitCount, enemyCount and fadeStep, so this
                        // step must run first.
                        case 1:
                            GameCanvas.levelEnded = false;
                            GameCanvas.shakeDuration = 0;
                            GameCanvas.mazeDrawn = false;
                            GameCanvas.playerCount = 0;
                            GameCanvas.loadingShown = false;
                            GameCanvas.hasSpecialTarget = false;
                            GameCanvas.moveReady = true;
                            GameCanvas.canRecover = false;
                            GameCanvas.exiting = false;
                            GameCanvas.minigameReward = 0;
                            GameCanvas.hudColor = 1089535;
                            GameCanvas.unitCount = 16;
                            GameCanvas.enemyCount = 1;
                            GameCanvas.fadeStep = 4;
                            GameCanvas.nextBonusState = -1;
                            // A won level leaves play's deferred state at 80 (the level end).
                            GameCanvas.deferredTurnState = -1;
                            LevelBuilder.cycleIndex = 0;
                            GameCanvas.loadDataSections(LevelBuilder.currentLevel);
                            GameCanvas.playerIndex = GameCanvas.activeUnitIndex;
                            GameCanvas.enemyIndex = GameCanvas.playerIndex;
                            // This always advances at least once, because enemyIndex starts equal
                            // to playerIndex. It stops at the first index after playerIndex, wrapping
                            // from unitCount back to 1 (16 becomes 1, 3 becomes 4), for which
                            // notContains returns false. If only playerIndex, or no index, gives
                            // false, the loop never ends.
                            while (GameCanvas.notContains(GameCanvas.firstLevelBlock, GameCanvas.enemyIndex - 1) || GameCanvas.enemyIndex == GameCanvas.playerIndex) {
                                GameCanvas.enemyIndex = (GameCanvas.enemyIndex % GameCanvas.unitCount) + 1;
                            }
                            GameCanvas.otherUnitIndex = GameCanvas.enemyIndex;
                            GameCanvas.highlighted = false;
                            GameCanvas.turnActive = false;
                            GameCanvas.hudVisible = false;
                            GameCanvas.inDialog = false;
                            GameCanvas.introFlag = true;
                            GameCanvas.gameOver2 = false;
                            GameCanvas.attackDone = false;
                            GameCanvas.pathDone = false;
                            GameCanvas.bonusPending = false;
                            GameCanvas.dialogYes = false;
                            GameCanvas.pendingRedraw = false;
                            GameCanvas.blinkState = false;
                            GameCanvas.levelStarted = false;
                            GameCanvas.eventActive = false;
                            GameCanvas.specialFlagA = false;
                            GameCanvas.pendingTurn = false;
                            GameCanvas.hintArrowOn = false;
                            GameCanvas.actionQueued = false;
                            GameCanvas.busyFlag = false;
                            GameCanvas.playSeconds = 120;
                            GameCanvas.cash = 0;
                            GameCanvas.cashTemp = 0;
                            GameCanvas.cashTemp2 = 0;
                            GameCanvas.lastCellA = -1;
                            GameCanvas.lastCellB = -1;
                            GameCanvas.playerCount = 0;
                            LevelBuilder.tileCacheReady = false;
                            for (int i = 0; i < LevelBuilder.frameTable.length; i++) {
                                // Entries are compared against currentLevel + 1. For example,
                                // currentLevel 0 matches an entry of 1.
                                if (LevelBuilder.frameTable[i] == LevelBuilder.currentLevel + 1) {
                                    LevelBuilder.tileCacheReady = true;
                                    break;
                                }
                            }
                            GameCanvas.hintShown = false;
                            GameCanvas.inputFlag = false;
                            GameCanvas.sellFlag = false;
                            GameCanvas.buyFlag = false;
                            GameCanvas.pausedFlag = false;
                            GameCanvas.listStart = 0;
                            GameCanvas.activeEffects = 0;
                            GameCanvas.eventIntroDone = false;
                            GameCanvas.eventOverlay = false;
                            GameCanvas.locked = false;
                            GameCanvas.overlayVisible2 = true;
                            GameCanvas.showLevel = false;
                            GameCanvas.outroFlag = false;
                            GameCanvas.hoverIndex = -1;
                            GameCanvas.pendingKey = -1;
                            GameCanvas.flag52 = false;
                            GameCanvas.effectsActive = false;
                            GameCanvas.retryFlag = false;
                            GameCanvas.restartFlag = true;
                            GameCanvas.queuedMessage = false;
                            GameCanvas.cutsceneOn = false;
                            GameCanvas.fastMode = false;
                            GameCanvas.cleared = true;
                            GameCanvas.overlayVisible = false;
                            GameCanvas.keyLock = false;
                            GameCanvas.tutorialActive = false;
                            GameCanvas.levelStartTime = 0;
                            GameCanvas.turnCount = 0;
                            GameCanvas.cursorOn = true;
                            GameCanvas.lastMessage = false;
                            GameCanvas.statBars[7] = GameCanvas.baseScore;
                            GameCanvas.statBars[6] = GameCanvas.playerRank;
                            break;
                        case 2:
                            if (GameCanvas.actionWeights != null) {
                                GameCanvas.actionWeights = null;
                            }
                            GameCanvas.actionWeights = new byte[GameCanvas.unitCount];
                            if (GameCanvas.hitRect != null) {
                                GameCanvas.hitRect = null;
                            }
                            GameCanvas.hitRect = new int[2];
                            if (GameCanvas.effectTable != null) {
                                GameCanvas.effectTable = null;
                            }
                            GameCanvas.effectTable = new int[10];
                            if (GameCanvas.sparkSlots != null) {
                                GameCanvas.sparkSlots = null;
                            }
                            GameCanvas.sparkSlots = new int[40];
                            if (GameCanvas.eventCodes != null) {
                                GameCanvas.eventCodes = null;
                            }
                            GameCanvas.eventCodes = new byte[3];
                            if (GameCanvas.bubbles != null) {
                                GameCanvas.bubbles = null;
                            }
                            GameCanvas.bubbles = new int[5];
                            if (GameCanvas.touchMaskA != null) {
                                GameCanvas.touchMaskA = null;
                            }
                            GameCanvas.touchMaskA = new boolean[GameCanvas.unitCount];
                            if (GameCanvas.touchMaskB != null) {
                                GameCanvas.touchMaskB = null;
                            }
                            GameCanvas.touchMaskB = new boolean[GameCanvas.unitCount];
                            if (GameCanvas.hudCodes != null) {
                                GameCanvas.hudCodes = null;
                            }
                            GameCanvas.hudCodes = new byte[8];
                            LevelBuilder.levelPixelWidth = 0;
                            GameCanvas.fillInts(GameCanvas.sparkSlots, 0);
                            if (GameCanvas.buttonSprites != null) {
                                GameCanvas.buttonSprites = null;
                            }
                            GameCanvas.buttonSprites = new AnimatedSprite[75];
                            if (GameCanvas.units != null) {
                                GameCanvas.units = null;
                            }
                            // The length is 1 + 16 + 4 + 1 = 22 with the step 1 values. Index 0 is
                            // not among the units touched later (1..unitCount), and step 3 puts an
                            // extra sprite at index 20.
                            GameCanvas.units = new Unit[1 + GameCanvas.unitCount + GameCanvas.fadeStep + GameCanvas.enemyCount];
                            if (GameCanvas.buttons != null) {
                                GameCanvas.buttons = null;
                            }
                            GameCanvas.buttons = new SpriteSet[1 + GameCanvas.unitCount + GameCanvas.fadeStep + GameCanvas.enemyCount];
                            GameCanvas.sprites = new AnimatedSprite[1 + GameCanvas.unitCount + GameCanvas.fadeStep + GameCanvas.enemyCount];
                            GameCanvas.initLayers(true);
                            GameCanvas.initBoard(true);
                            GloftDEHO.loadStringTableKind("/27", 1, 1, true);
                            // Levels are grouped six to a pack. For example, currentLevel 13 opens
                            // "/30" at entry 1.
                            GloftDEHO.loadStringTableKind(new StringBuffer().append("/").append(String.valueOf(28 + LevelBuilder.currentLevel / 6)).toString(), LevelBuilder.currentLevel % 6, 2, true);
                            if (GameCanvas.pack8Sheets != null) {
                                GameCanvas.pack8Sheets = null;
                            }
                            GameCanvas.pack8Sheets = new SpriteSet[7];
                            if (GameCanvas.barSprites != null) {
                                GameCanvas.barSprites = null;
                            }
                            GameCanvas.barSprites = new SpriteSet[17];
                            if (GameCanvas.cards != null) {
                                GameCanvas.cards = null;
                            }
                            GameCanvas.cards = new SpriteSet[6];
                            if (GameCanvas.menuItems != null) {
                                GameCanvas.menuItems = null;
                            }
                            GameCanvas.menuItems = new SpriteSet[3];
                            if (GameCanvas.pack11Sheets != null) {
                                GameCanvas.pack11Sheets = null;
                            }
                            GameCanvas.pack11Sheets = new SpriteSet[2];
                            break;
                        case 3:
                            GloftDEHO.openResource("/20");
                            for (int i = 0; i < 16; i++) {
                                // Sprites are loaded only for unit indexes where notContains
                                // returns false.
                                if (!GameCanvas.notContains(GameCanvas.lastLevelBlock, i)) {
                                    // Units 12 and 13 load two frames each, in groups 0 and 1, and
                                    // show frame 0 and frame 1 respectively. The others load one
                                    // frame.
                                    if (i == 12) {
                                        GameCanvas.activeGroup = 0;
                                        GameCanvas.loadLayerWithFrames(12, 0, GameCanvas.buttons, "/20", 2, false, false, true);
                                        GameCanvas.setLayerFrame(12, 0, GameCanvas.buttons);
                                    } else if (i == 13) {
                                        GameCanvas.activeGroup = 1;
                                        GameCanvas.loadLayerWithFrames(13, 0, GameCanvas.buttons, "/20", 2, false, false, true);
                                        GameCanvas.setLayerFrame(13, 1, GameCanvas.buttons);
                                    } else {
                                        GameCanvas.loadLayerWithFrames(0 + i, 0, GameCanvas.buttons, "/20", 1, false, false, true);
                                    }
                                }
                            }
                            if (!GameCanvas.notContains(GameCanvas.thirdLevelBlock, 0)) {
                                GameCanvas.loadLayerWithFrames(20, 0, GameCanvas.buttons, "/20", 1, false, false, true);
                            }
                            GloftDEHO.closeResource();
                            break;
                        case 4:
                            GloftDEHO.openResource("/35");
                            LevelBuilder.levelTableIndex = LevelBuilder.currentLevel;
                            for (int i = 0; i < 8; i++) {
                                // Each of tables 0..7 holds one byte per level, so each must be
                                // longer than levelTableIndex.
                                byte[] levelTable = GameCanvas.readByteArray(0 + i);
                                LevelBuilder.levelCounts[i] = levelTable[LevelBuilder.levelTableIndex];
                            }
                            LevelBuilder.routePartInfo = GameCanvas.readByteTable(8)[LevelBuilder.levelTableIndex];
                            // Tables 18, 42 and 66 start blocks of one table per level, 24 apart.
                            // For example, slot 5 reads 23, 47 and 71.
                            LevelBuilder.spawnOffsets = GameCanvas.readByteTable(18 + LevelBuilder.levelTableIndex);
                            LevelBuilder.cycleOffsets = GameCanvas.readByteTable(42 + LevelBuilder.levelTableIndex);
                            LevelBuilder.routeTable = GameCanvas.readShortTable(66 + LevelBuilder.levelTableIndex);
                            GloftDEHO.closeResource();
                            // Set only after the tables load. Step 2 zeroed levelPixelWidth beforehand.
                            LevelBuilder.levelPixelWidth = 256;
                            LevelBuilder.levelPixelHeight = 296;
                            break;
                        case 5:
                            LevelBuilder.loadLevelData();
                            break;
                        case 6:
                            GameCanvas.currentScene = LevelBuilder.currentLevel;
                            new LevelBuilder(GameCanvas.currentScene, false, false);
                            break;
                        case 7:
                            GameCanvas.initLevel(true);
                            break;
                        case 9:
                            GameCanvas.levelDone = true;
                            LevelBuilder.cameraX = 0;
                            LevelBuilder.cameraY = 0;
                            GameCanvas.undoReady = false;
                            if (GameCanvas.unitFlags != null) {
                                GameCanvas.unitFlags = null;
                            }
                            GameCanvas.unitFlags = new boolean[GameCanvas.unitCount];
                            GameCanvas.animating = false;
                            // Every unit starts locked except the active one. activeUnitIndex is
                            // 1-based, so its slot in the array is index - 1.
                            for (int i = GameCanvas.unitCount - 1; i >= 0; i--) {
                                if (i == GameCanvas.activeUnitIndex - 1) {
                                    GameCanvas.unitFlags[i] = false;
                                } else {
                                    GameCanvas.unitFlags[i] = true;
                                }
                                GameCanvas.touchMaskA[i] = true;
                                GameCanvas.touchMaskB[i] = false;
                            }
                            GameCanvas.redrawNeeded2 = false;
                            GameCanvas.overlayOn = false;
                            GameCanvas.showTopBarStars = false;
                            GameCanvas.actionDone = false;
                            // playerIndex is 1-based, like activeUnitIndex, hence the - 1.
                            GameCanvas.cpuThinking = GameCanvas.unitFlags[GameCanvas.playerIndex - 1];
                            GameCanvas.menuIndex = -1;
                            // Set to -1 so the increment below leaves loadingStep at 0 for the next
                            // load. The end-of-load log also keys on this -1.
                            GameCanvas.loadingStep = -1;
                            GameCanvas.listMeasured = false;
                            GameCanvas.subState = 39;
                            GameCanvas.stateInitialized = false;
                            // State 33 with subState 39 is the default exit from the load. The
                            // branches below may replace it with state 8.
                            setGameState(33);
                            GameCanvas.clearState();
                            GameCanvas.beginBitScan();
                            // A zero flag starts play at once in state 8. Otherwise the level's
                            // record is sought and hasSpecialTarget comes from it, leaving state 33 in
                            // place.
                            if (LevelBuilder.scenarioFlags[LevelBuilder.currentLevel] == 0) {
                                GameCanvas.replaying = false;
                                GameCanvas.loadLevel(LevelBuilder.currentLevel);
                                GameCanvas.focusOnPlayer(true, GameCanvas.playerIndex);
                                GameCanvas.resetCursor(true);
                                GameCanvas.stateInitialized = false;
                                GameCanvas.subState = 1;
                                setGameState(8);
                            } else {
                                GloftDEHO.closeResource();
                                ScreenUtil.log("***** BEFORE INIT SCENARIO");
                                GameCanvas.loadLevel(LevelBuilder.currentLevel);
                                GameCanvas.seekRecord(0, 7);
                                GameCanvas.hasSpecialTarget = GameCanvas.advanceRecord();
                            }
                            ScreenUtil.log("***** AFTER INIT SCENARIO");
                            // This uses the same six-per-pack grouping from base 2. For example,
                            // currentLevel 13 opens "/4" and reads slot 1.
                            GloftDEHO.openResource(new StringBuffer().append("/").append(String.valueOf(2 + LevelBuilder.currentLevel / 6)).toString());
                            GameCanvas.dataBuffer = GloftDEHO.readEntry(LevelBuilder.currentLevel % 6);
                            GloftDEHO.closeResource();
                            ScreenUtil.log("***** BEFORE INIT CG ==> Scene 0");
                            GameCanvas.loadLevelSections(0);
                            ScreenUtil.log("***** AFTER INIT CG");
                            GameCanvas.buildInterface();
                            ScreenUtil.log("INTERFACE_ALL_2_INTERFACE BUILDED");
                            // Only units 1..unitCount are reset. Slot 0 and the slots past
                            // unitCount keep their state.
                            for (int i = 1; i <= GameCanvas.unitCount; i++) {
                                GameCanvas.units[i].visible = true;
                                GameCanvas.units[i].frameIndex = 0;
                                GameCanvas.units[i].offsetX = 0;
                            }
                            GameCanvas.mapDirty = false;
                            System.gc();
                            GameCanvas.drawBottomBar(true);
                            GameCanvas.resetSlots();
                            GameCanvas.buttonState = 0;
                            GameCanvas.clearItems();
                            GameCanvas.initCounters(false);
                            ScreenUtil.log("***** BEFORE LOADING SOUNDS Snd_init");
                            GloftDEHO.openResource("/33");
                            for (int i = 1; i < 8; i++) {
                                // A sound that fails to load is skipped, so the other sounds and
                                // the rest of this step still run. Sound 0 was loaded in state 4.
                                try {
                                    GloftDEHO.preparePlayer(0 + i);
                                    ScreenUtil.log(new StringBuffer().append("***** AFTER LOADING SOUND ").append(i).toString());
                                } catch (Exception loadSoundEx) {
                                }
                            }
                            GloftDEHO.closeResource();
                            ScreenUtil.log("***** AFTER CLOSING ANY OPENED PACK ");
                            // When a hint is available, play starts in state 8 with the tutorial
                            // on, overriding the state chosen above. currentLevel 23 never takes
                            // this path.
                            if (GameCanvas.scoreSaved && LevelBuilder.currentLevel != 23) {
                                GameCanvas.resetUnits();
                                GameCanvas.tutorialActive = true;
                                GameCanvas.replaying = false;
                                GameCanvas.focusOnPlayer(true, GameCanvas.playerIndex);
                                GameCanvas.turnActive = false;
                                GameCanvas.resetCursor(true);
                                GameCanvas.redrawNeeded = true;
                                GameCanvas.dirtyFlag = true;
                                GameCanvas.confirmShown = false;
                                GameCanvas.stateInitialized = false;
                                GameCanvas.subState = 1;
                                setGameState(8);
                            }
                            break;
                        // There is no step 8, so that call only redraws the loading header and
                        // advances the counter.
                        default:
                            break;
                    }
                } catch (Exception loadStepEx) {
                }
                if (GameCanvas.loadingStep == -1) {
                    ScreenUtil.log(new StringBuffer().append("LEVEL LOAD ENDED s_game_state=").append(GameCanvas.screenId).toString());
                }
                // Each call runs one step and then advances the counter. A step that throws still
                // advances it, so loading carries on with the next step instead of retrying.
                GameCanvas.loadingStep++;
                break;
            default:
                break;
        }
    }



    /**
     * Per-frame driver for screens 39, 40, 41 and 47. panX and panY start at 0 every call, so
     * scrolling only happens in frames where a direction key is held.
     */
    static final void updateMapAndGoalScreens() throws Exception {
        int panX = 0;
        int panY = 0;
        switch (GameCanvas.screenId) {
            case 39:
                if (GameCanvas.resetRequested) {
                    GameCanvas.centerView(4, false);
                    GameCanvas.restoreCamera();
                } else {
                    if (GameCanvas.flag49) {
                        GameCanvas.centerView(4, false);
                        GameCanvas.restoreCamera();
                        GameCanvas.animating = false;
                    } else {
                        GameCanvas.centerOnSprite(GameCanvas.playerIndex);
                    }
                }
                setGameState(GameCanvas.transitionType);
                GameCanvas.startTransition(false, 0);
                // 56 stands only when skipIntro is set. Otherwise the transition to 2 is queued
                // and resumeTurnState replaces it.
                GameCanvas.subState = 56;
                if (!GameCanvas.skipIntro) {
                    GameCanvas.setNextState(2);
                    GameCanvas.startTransition(true, 8);
                    GameCanvas.subState = GameCanvas.resumeTurnState;
                }
                break;
            case 40:
                GameCanvas.overlayVisible2 = true;
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                GameCanvas.fillRectColor(0, 0, 240, 20, 0x000000);
                GameCanvas.fillRectColor(0, 300, 240, 20, 0x000000);
                // With buttonState 0 the label sits at y 11, inside the 20 px top bar.
                GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(2), 120, (20 + GameCanvas.buttonState) / 2 + 1, 3, 1, true);
                GameCanvas.resetCursor(true);
                if (GameCanvas.musicOn) {
                    GameCanvas.startPopup(2, 86, 85, 99, 1);
                } else {
                    GameCanvas.setItem(0, 0, 99, 24, 1);
                }
                setGameState(41);
                break;
            case 41:
                // Only screenId changes here. This frame still runs the rest of case 41, and setup
                // on 40 reruns next frame.
                if (GameCanvas.screenInvalidated || GameCanvas.justResumed) {
                    GameCanvas.screenId = 40;
                }
                if (GameCanvas.musicOn) {
                    if (GameCanvas.updatePopup()) {
                        GameCanvas.resetCursor(true);
                        GameCanvas.setItem(0, 0, 99, 24, 0);
                        GameCanvas.musicOn = false;
                        GameCanvas.overlayVisible2 = true;
                    }
                } else {
                    if (GameCanvas.keyStates[13] < 0) {
                        GameCanvas.resetCursor(true);
                        // A resumeTurnState of 3 is the one case that does not request a redraw.
                        if (GameCanvas.resumeTurnState != 3) {
                            GameCanvas.redrawNeeded = true;
                        }
                        GameCanvas.stateInitialized = false;
                        GameCanvas.subState = GameCanvas.resumeTurnState;
                        setGameState(8);
                        if (GameCanvas.popupFromDice) {
                            GameCanvas.centerView(2, true);
                        } else {
                            GameCanvas.centerView(4, false);
                        }
                    } 
                    boolean panKeyHeld = false;
                    if (GameCanvas.keyStates[3] > 0) {
                        panX = -16;
                        panKeyHeld = true;
                        LevelBuilder.followLocked = false;
                    }
                    if (GameCanvas.keyStates[4] > 0) {
                        panX = 16;
                        panKeyHeld = true;
                        LevelBuilder.followLocked = false;
                    }
                    if (GameCanvas.keyStates[1] > 0) {
                        panY = -8;
                        panKeyHeld = true;
                        LevelBuilder.followLocked = false;
                    }
                    if (GameCanvas.keyStates[2] > 0) {
                        panY = 8;
                        panKeyHeld = true;
                        LevelBuilder.followLocked = false;
                    }
                    // diagonal keys
                    if (GameCanvas.keyStates[7] > 0) {
                        panX = -8;
                        panY = -4;
                        panKeyHeld = true;
                        LevelBuilder.followLocked = false;
                    }
                    if (GameCanvas.keyStates[8] > 0) {
                        panX = 8;
                        panY = -4;
                        panKeyHeld = true;
                        LevelBuilder.followLocked = false;
                    }
                    if (GameCanvas.keyStates[9] > 0) {
                        panX = -8;
                        panY = 4;
                        panKeyHeld = true;
                        LevelBuilder.followLocked = false;
                    }
                    if (GameCanvas.keyStates[10] > 0) {
                        panX = 8;
                        panY = 4;
                        panKeyHeld = true;
                        LevelBuilder.followLocked = false;
                    } else if (GameCanvas.keyStates[5] < 0) {
                        if (!LevelBuilder.followLocked) {
                            GameCanvas.centerOnSlotKind(5, 0);
                            LevelBuilder.followLocked = true;
                        } else {
                            GameCanvas.centerOnSprite(GameCanvas.playerIndex);
                            LevelBuilder.followLocked = false;
                        }
                    }
                    // bonusActive is only raised on a frame with no scroll key held.
                    if (!panKeyHeld && !GameCanvas.bonusActive) {
                        GameCanvas.bonusActive = true;
                    }
                }
                LevelBuilder.cameraX += panX;
                LevelBuilder.cameraY += panY;
                LevelBuilder.renderScene(GameCanvas.graphics);
                //overlay
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 20, 240, 1);
                GameCanvas.drawMapViewFrame(panY != 0 || panX != 0);
                // While scrolling, the panel area is blanked instead of drawn, so the panel and
                // bottom bar appear only when the view is still.
                if (panY != 0 || panX != 0) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(80, 300, 120, 20);
                } else {
                    if (GameCanvas.overlayVisible) {
                        GameCanvas.drawPopup();
                    }
                    GameCanvas.phaseCounter = 0;
                    GameCanvas.drawPanel(true, true, 60);
                    if (!GameCanvas.musicOn) {
                        GameCanvas.drawBottomBar(false);
                    }
                }
                GameCanvas.drawHud();
                // The grid overlay is drawn only on a frame where keyStates[14] is negative.
                if (GameCanvas.keyStates[14] < 0 ) {
                    GameCanvas.enterPauseScreen(GameCanvas.screenId, GameCanvas.subState);
                }
                break;
            case 47:
                // Sub-state machine on subState. 94 leads to 95, then 96, which hands off to
                // state 33. 97 leads to 98, which hands off to state 8. Each inner break leaves
                // only this switch, so updateAttack still runs on every frame of screen 47.
                switch (GameCanvas.subState) {
                    case 94:
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.fillRectColor(0, 0, 240, 320, 0x000000);
                        GameCanvas.drawSlotRow(GameCanvas.goalCount, false, -1, 0, false);
                        // In 94, 95 and 98, stateInitialized false means the sub-state's one-time setup
                        // has not run yet. It is cleared again before moving on, so the next
                        // sub-state does its own setup.
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.resetCursor(true);
                            GameCanvas.openMenu(35);
                            GameCanvas.startSelection(0);
                            GameCanvas.stateInitialized = true;
                            GameCanvas.actionDone = false;
                            for (int i = 0; i < GameCanvas.unitCount; i++) {
                                // Entry i pairs with units[i + 1], so units needs at least
                                // unitCount + 1 elements.
                                if (!GameCanvas.notContains(GameCanvas.secondLevelBlock, i)) {
                                    GameCanvas.sprites[GameCanvas.units[i + 1].typeIds[0]].setSequence(0);
                                }
                            }
                        } else if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.resetCursor(true);
                            GameCanvas.entityY = 0;
                            GameCanvas.timerStart = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.subState = 95;
                        }
                        if (LevelBuilder.tileCacheReady) {
                            GameCanvas.drawBox(0, 6, 240, 22, 0x2CC096);
                            GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(313), 120, 20, 3, 1, true);
                        }
                        GameCanvas.drawBanner(0);
                        GameCanvas.drawTextAuto(1, 2, 0, true);
                        GameCanvas.drawHud2();
                        break;
                    case 95:
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.fillRectColor(0, 0, 240, 320, 0x000000);
                        if (!GameCanvas.stateInitialized) {
                            if (!GameCanvas.spriteDone(35)) {
                                GameCanvas.drawBanner(0);
                            }
                            if (GameCanvas.updateWipe(GameCanvas.units[GameCanvas.playerIndex].progress)) {
                                GameCanvas.openMenu(35);
                                // The shift drops the low 8 bits, so a stored 10240 becomes target
                                // 40.
                                GameCanvas.targetX = LevelBuilder.sprites[LevelBuilder.targetSpriteIndex].posX>>8;
                                GameCanvas.targetY = LevelBuilder.sprites[LevelBuilder.targetSpriteIndex].posY>>8;
                                GameCanvas.timerStart = (int) GameCanvas.clockMillis;
                                GameCanvas.stateInitialized = true;
                            }
                            break;
                        } else {
                            // Linear glide over 2000 ms. Multiplying before dividing keeps integer
                            // precision: from slideY 40 to targetX 140 at 500 ms gives 40 + 100 *
                            // 500 / 2000 = 65. A negative keyStates[5] ends the glide at once.
                            if (GameCanvas.elapsedSince(GameCanvas.timerStart) <= 2000 && GameCanvas.keyStates[5] >= 0) {
                                GameCanvas.drawItemIcon(GameCanvas.slideY + (GameCanvas.targetX - GameCanvas.slideY) * GameCanvas.elapsedSince(GameCanvas.timerStart) / 2000, GameCanvas.slotY + (GameCanvas.targetY - GameCanvas.slotY) * GameCanvas.elapsedSince(GameCanvas.timerStart) / 2000, false, -1, false);
                                break;
                            }
                            GameCanvas.slideY = GameCanvas.targetX;
                            GameCanvas.slotY = GameCanvas.targetY;
                            GameCanvas.drawItemIcon(GameCanvas.slideY, GameCanvas.slotY, false, -1, false);
                            GameCanvas.timerStart = (int) GameCanvas.clockMillis;
                            GameCanvas.subState = 96;
                            // Backdating by 1000 ms puts the 500 ms wipe in 96 already past, so
                            // the next frame goes straight to state 33.
                            if (GameCanvas.keyStates[5] < 0) {
                                GameCanvas.timerStart -= 1000;
                            }
                            break;
                        }
                    case 96:
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.drawFooter(GameCanvas.clipTop, 0, 0, false);
                        if (GameCanvas.elapsedSince(GameCanvas.timerStart) < 500) {
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            // The black band's left edge moves right over 500 ms while its width
                            // shrinks over 800 ms. At 250 ms x is 120 and the width is 165; the
                            // part past 240 is clipped.
                            GameCanvas.fillRectColor(240 * GameCanvas.elapsedSince(GameCanvas.timerStart) / 500, 0, 240 - 240 * GameCanvas.elapsedSince(GameCanvas.timerStart) / 800, 320, 0x000000);
                            GameCanvas.drawItemIcon(GameCanvas.slideY, GameCanvas.slotY, false, LevelBuilder.sprites[LevelBuilder.targetSpriteIndex].frame-1, false);
                            break;
                        }
                        setGameState(33);
                        GameCanvas.subState = 100;
                        break;
                    case 97:
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.fillRectColor(0, 0, 240, 320, 0x000000);
                        if (GameCanvas.blinkDue(750)) {
                            GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(48), 120, 14, 17, 1, true);
                        }
                        GameCanvas.drawSlotRow(GameCanvas.goalCount, false, -2, 0, true);
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.stateInitialized = true;
                        }
                        // In 97 the flag's meaning flips: true means the drop is over or was
                        // skipped by keyStates[5].
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.clearSparks();
                            GameCanvas.effectsEnabled = false;
                            if (GameCanvas.elapsedSince(GameCanvas.timerStart) < 1200) {
                                // The icon drops from y 0 to slotY over 1200 ms. At 600 ms with
                                // slotY 200 it is drawn at y 100.
                                GameCanvas.drawItemIcon(GameCanvas.slideY, GameCanvas.slotY * GameCanvas.elapsedSince(GameCanvas.timerStart) / 1200, false, -1, true);
                                break;
                            } else {
                                GameCanvas.stateInitialized = true;
                                break;
                            }
                        } else {
                            GameCanvas.maybeSpawnSpark();
                            GameCanvas.updateEffects(false, 320, true);
                            GameCanvas.drawItemIcon(GameCanvas.slideY, GameCanvas.slotY, true, 7, true);
                            GameCanvas.stateInitialized = false;
                            GameCanvas.timerStart = (int) GameCanvas.clockMillis;
                            GameCanvas.setBlink(false);
                            GameCanvas.subState = 98;
                            GameCanvas.promptShown = false;
                            break;
                        }
                    case 98:
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.fillRectColor(0, 0, 240, 320, 0x000000);
                        if (GameCanvas.blinkDue(750)) {
                            GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(48), 120, 14, 17, 1, true);
                        }
                        GameCanvas.drawSlotRow(GameCanvas.goalCount, false, -2, 0, true);
                        GameCanvas.maybeSpawnSpark();
                        GameCanvas.updateEffects(false, 320, true);
                        GameCanvas.drawItemIcon(GameCanvas.slideY, GameCanvas.slotY, true, 7, true);
                        GameCanvas.drawHintBar();
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.resetCursor(true);
                            GameCanvas.openMenu(35);
                            GameCanvas.startSelection(0);
                            GameCanvas.stateInitialized = true;
                            GameCanvas.actionDone = false;
                        } else {
                            // promptShown makes the sound play once per visit to 98. It is reset
                            // when 97 hands over.
                            if (!GameCanvas.promptShown) {
                                GameCanvas.promptShown = true;
                                GameCanvas.playIfSoundOn(2, 0, 1);
                            }
                            if (GameCanvas.keyStates[5] < 0) {
                                GameCanvas.resetCursor(true);
                                GameCanvas.phaseStartTime = (int) GameCanvas.clockMillis;
                                setGameState(8);
                                GameCanvas.stateInitialized = false;
                            }
                        }
                        GameCanvas.drawHud2();
                        break;
                }
                GameCanvas.updateAttack();
                break;
        }
    }


    /**
     * Runs one frame of game state 8; every other game state is ignored. subState selects the
     * current step of the turn. stateInitialized records that a state's one-time setup has run,
     * and each hand-over clears it so the next state runs its own setup. playerIndex indexes
     * players from 1, while unitFlags, touchMaskB and flagsKp are indexed from 0, hence the
     * - 1.
     */
    static final void updatePlay() throws Exception {
        switch (GameCanvas.screenId) {
            case 8:
                // After the canvas was hidden or resized, both bars are queued for a full redraw.
                if (GameCanvas.screenInvalidated || GameCanvas.justResumed) {
                    GameCanvas.redrawTopBar = true;
                    GameCanvas.redrawBottomBar = true;
                }
                // While the bonus is active, this block returns early and the rest of the play
                // update is bypassed. deferredTurnState is never committed during that time, so every
                // state change inside the block writes subState directly.
                if (GameCanvas.boardBonusActive) {
                    if (!GameCanvas.skipMapRedraw) {
                        if (GameCanvas.bonusPlayerControlled) {
                            GameCanvas.mapDrawn = false;
                        }
                        LevelBuilder.renderScene(GameCanvas.graphics);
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
                        GameCanvas.drawFooterBar(34, 0, 0, false, false);
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.activatePlayer(GameCanvas.playerIndex);
                            GameCanvas.stateInitialized = true;
                            GameCanvas.counters[12] = 1;
                            GameCanvas.showBonusPanel = true;
                        } else {
                            GameCanvas.boardBonusActive = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.aiChanceTriggered = false;
                            GameCanvas.nextBonusState = 9;
                            GameCanvas.subState = 88;
                            setGameState(33);
                            GameCanvas.bonusPending = false;
                            if (LevelBuilder.tileCacheReady) {
                                GameCanvas.bonusResultState = 155;
                            } else if (GameCanvas.units[GameCanvas.playerIndex].progress == GameCanvas.progressGoal - 1) {
                                GameCanvas.bonusResultState = 153;
                            } else {
                                GameCanvas.bonusResultState = 151;
                            }
                            GameCanvas.advanceBit(true);
                        }
                    } else {
                        GameCanvas.paintPhase();
                        // phase 0 starts the goal sequence (paintPhase) and stamps its start time.
                        // Phase 17 means it has a result, with goalSequenceWon set on a win.
                        if (GameCanvas.phase == 0) {
                            GameCanvas.phase = 1;
                            GameCanvas.transitionStart2 = (int) GameCanvas.clockMillis;
                            GameCanvas.phase = 1;
                        }
                        if (GameCanvas.phase == 17) {
                            if (GameCanvas.goalSequenceWon) {
                                GameCanvas.wheelFinished = true;
                                GameCanvas.showBonusPanel = false;
                                GameCanvas.wheelVisible = false;
                                if (!GameCanvas.stateInitialized && GameCanvas.challengeMode && !GameCanvas.challengeDone) {
                                    GameCanvas.stateInitialized = true;
                                    GameCanvas.counters[12] = 1;
                                }
                                // Outside story mode a win also stops the player's current move.
                                if (!LevelBuilder.tileCacheReady) {
                                    GameCanvas.units[GameCanvas.playerIndex].moving = false;
                                    GameCanvas.units[GameCanvas.playerIndex].stepCount = 0;
                                    GameCanvas.showStepCounter = false;
                                }
                                GameCanvas.boardBonusActive = false;
                                GameCanvas.stateInitialized = false;
                                GameCanvas.approachingGoal = false;
                                GameCanvas.phase = 0;
                                GameCanvas.wheelEndTime = (int) GameCanvas.clockMillis;
                                if (LevelBuilder.tileCacheReady) {
                                    GameCanvas.nextBonusState = 9;
                                } else {
                                    GameCanvas.nextBonusState = 64;
                                }
                                // Challenge mode continues into the challenge. Otherwise, reaching
                                // progressGoal ends the game through screen 34 and state 80.
                                if (GameCanvas.challengeMode) {
                                    GameCanvas.subState = 173;
                                    GameCanvas.challengeScreen = 46;
                                    GameCanvas.showBonusPanel = true;
                                    setGameState(33);
                                    GameCanvas.awardProgress(GameCanvas.units[GameCanvas.playerIndex].progress, 5);
                                    GameCanvas.startChallenge();
                                    GameCanvas.bonusPending = false;
                                    if (GameCanvas.challengeDone) {
                                        GameCanvas.stateInitialized = false;
                                        GameCanvas.challengeFailed = true;
                                        GameCanvas.challengeScreen = 48;
                                    }
                                } else if (GameCanvas.units[GameCanvas.playerIndex].progress >= GameCanvas.progressGoal) {
                                    GameCanvas.challengeDone = false;
                                    GameCanvas.refreshScreen(true);
                                    setGameState(34);
                                    GameCanvas.deferredTurnState = 80;
                                    GameCanvas.subState = 80;
                                }
                            } else {
                                GameCanvas.units[GameCanvas.playerIndex].moving = false;
                                GameCanvas.units[GameCanvas.playerIndex].stepCount = 0;
                                GameCanvas.boardBonusActive = false;
                                GameCanvas.showStepCounter = false;
                                GameCanvas.wheelVisible = true;
                                GameCanvas.phase = -1;
                                GameCanvas.showBonusPanel = false;
                                GameCanvas.deferredTurnState = 151;
                                GameCanvas.subState = 151;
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
                        GameCanvas.enterPauseScreen(8, GameCanvas.subState);
                    } else if (GameCanvas.keyStates[11] < 0 && GameCanvas.debugMode) {
                        GameCanvas.challengeDone = false;
                        setGameState(34);
                        GameCanvas.stateInitialized = false;
                        GameCanvas.subState = 80;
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
                if (GameCanvas.subState != 61 && GameCanvas.subState != 60 && GameCanvas.units[GameCanvas.playerIndex].moving && !GameCanvas.unitBusy && LevelBuilder.routeTable[GameCanvas.units[GameCanvas.playerIndex].pathIndex][0] != 0) {
                    GameCanvas.units[GameCanvas.playerIndex].advance(GameCanvas.units[GameCanvas.playerIndex].moveType);
                }
                GameCanvas.selectedOption = 0;
                GameCanvas.playerBlocked = LevelBuilder.isRouteBlocked(GameCanvas.playerIndex);
                GameCanvas.refreshScreen(GameCanvas.fullRefresh);
                // The camera is left where it is while the current player has a teleport pending.
                if (!GameCanvas.touchMaskB[GameCanvas.playerIndex - 1]) {
                    GameCanvas.updateCamera();
                }
                switch (GameCanvas.subState) {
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
                                    GameCanvas.setItem(0, 0, 99, 20, 1);
                                }
                                GameCanvas.turnCount++;
                                GameCanvas.stateInitialized = true;
                                if (GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                    GameCanvas.cpuActionTime = (int) GameCanvas.clockMillis;
                                }
                                GameCanvas.redrawBottomBar = true;
                                // turnTimerStarted protects the start time, so entering state 1
                                // again does not restart the timer.
                                if (!GameCanvas.turnTimerStarted) {
                                    GameCanvas.levelStartTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.totalPlayed = 0;
                                    GameCanvas.turnTimerStarted = true;
                                }
                            }
                            GameCanvas.diceLocked = true;
                            GameCanvas.focusPlayer = true;
                            GameCanvas.pathActive = false;
                            GameCanvas.unitBusy = false;
                            GameCanvas.boostItemActive = false;
                            GameCanvas.luckItemActive = false;
                            GameCanvas.menuBlocked = false;
                            if (!GameCanvas.units[GameCanvas.playerIndex].placed) {
                                GameCanvas.placeUnit(GameCanvas.playerIndex);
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
                            if (!GameCanvas.rollRequested && (!GameCanvas.unitFlags[GameCanvas.playerIndex - 1] || !GameCanvas.focusStarted || GameCanvas.elapsedSince(GameCanvas.cpuActionTime) <= 1000)) {
                                break;
                            }
                            GameCanvas.showSoftKeys = false;
                            GameCanvas.focusPlayer = false;
                            Unit player;
                            // drawPhase drives a jump across frames. Phase 2 moves to 3 unless the
                            // player is trapped, phase 4 lowers the sprite back, and only phase 0
                            // lets the turn carry on below.
                            if ((player = GameCanvas.units[GameCanvas.playerIndex]).drawPhase == 2 && !GameCanvas.units[GameCanvas.playerIndex].trapped) {
                                player.drawPhase = 3;
                            } else if (player.drawPhase == 4) {
                                AnimatedSprite sprite = GameCanvas.sprites[player.typeIds[0]];
                                player.airborne = false;
                                // The sprite rises 4 pixels a frame (1024 in 8-bit fixed point)
                                // until it is back at bounds[3]. Reaching that point ends the jump
                                // with phase 0.
                                sprite.posY -= 1024;
                                if (sprite.posY >> 8 <= player.clip[3]) {
                                    sprite.posY = player.clip[3] << 8;
                                    player.drawPhase = 0;
                                }
                            } else {
                                GameCanvas.rollRequested = false;
                                // While an event runs, every player except eventPlayer starts the
                                // turn slowed, with effect 1 for a duration of 9.
                                if (GameCanvas.eventActive && GameCanvas.eventPlayer != GameCanvas.playerIndex && !GameCanvas.units[GameCanvas.playerIndex].trapped) {
                                    GameCanvas.units[GameCanvas.playerIndex].slowed = true;
                                    GameCanvas.units[GameCanvas.playerIndex].bubbleId = 1;
                                    GameCanvas.units[GameCanvas.playerIndex].effectDuration = 9;
                                }
                            }
                            // A trapped player loses the turn. The effect is shown through state
                            // 11, whose follow-up is state 53, and state 53 ends the turn. trapped
                            // is cleared so that the next turn plays normally.
                            if (GameCanvas.units[GameCanvas.playerIndex].trapped) {
                                GameCanvas.animateUnit(GameCanvas.playerIndex, 20);
                                GameCanvas.units[GameCanvas.playerIndex].bubbleId = 3;
                                GameCanvas.stateAfterEffect = 53;
                                GameCanvas.stateInitialized = false;
                                if (GameCanvas.units[GameCanvas.playerIndex].slowed) {
                                    GameCanvas.units[GameCanvas.playerIndex].slowed = false;
                                }
                                GameCanvas.units[GameCanvas.playerIndex].trapped = false;
                                GameCanvas.deferredTurnState = 11;
                                GameCanvas.effectShown = false;
                                GameCanvas.setUnitValue(GameCanvas.playerIndex, 4);
                                GameCanvas.redrawPlayerInfo = true;
                                GameCanvas.showPlayerPanel = true;
                                GameCanvas.showBottomInfo = true;
                                GameCanvas.showEffectIcon = true;
                                if (GameCanvas.units[GameCanvas.playerIndex].effectLocked) {
                                    GameCanvas.units[GameCanvas.playerIndex].effectLocked = false;
                                }
                            } else if (GameCanvas.units[GameCanvas.playerIndex].drawPhase == 0) {
                                if (GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                    GameCanvas.planMove(true, true, true);
                                }
                                // A CPU that has picked a card (equipSlot not -1) goes to
                                // state 155, where the card is used.
                                if (GameCanvas.unitFlags[GameCanvas.playerIndex - 1] && GameCanvas.equipSlot != -1) {
                                    GameCanvas.cardMenuOpen = true;
                                    GameCanvas.cardChosen = false;
                                    GameCanvas.cardMenuOpening = true;
                                    GameCanvas.showPlayerPanel = true;
                                    GameCanvas.redrawPlayerInfo = false;
                                    GameCanvas.deferredTurnState = 3;
                                    GameCanvas.stateInitialized = false;
                                    if (GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                        GameCanvas.cardIndex = 0;
                                        GameCanvas.cpuCardTime = (int) GameCanvas.clockMillis;
                                        GameCanvas.cardInput = 0;
                                        GameCanvas.cardMode = 1;
                                        GameCanvas.deferredTurnState = 155;
                                        GameCanvas.setPlayerPoseRange(GameCanvas.playerIndex, 56, 105);
                                        GameCanvas.cardMenuOpening = false;
                                    } else {
                                        GameCanvas.cardIndex = 0;
                                    }
                                } else {
                                    // Without a card play the turn moves on to state 5. CPU turns
                                    // get the letterbox bars instead of a full refresh.
                                    if (!GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                        GameCanvas.refreshScreen(true);
                                    } else {
                                        GameCanvas.letterbox = true;
                                    }
                                    GameCanvas.cardMenuOpen = false;
                                    GameCanvas.redrawPlayerInfo = true;
                                    GameCanvas.showPlayerPanel = true;
                                    GameCanvas.showBottomInfo = true;
                                    GameCanvas.redrawBottomBar = true;
                                    GameCanvas.subState = 5;
                                }
                            }
                            GameCanvas.cpuThinking = GameCanvas.unitFlags[GameCanvas.playerIndex - 1];
                            break;
                        }
                    case 2:
                        if (!GameCanvas.overlayVisible) {
                            boolean cpuTurn;
                            // The CPU moves the cursor one card every 500 ms and confirms (99)
                            // once cardIndex reaches equipSlot.
                            if (cpuTurn = GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                GameCanvas.cardInput = 0;
                                if (GameCanvas.elapsedSince(GameCanvas.cpuCardTime) >= 500) {
                                    if (GameCanvas.cardIndex == GameCanvas.equipSlot) {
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
                                    GameCanvas.resumeTurnState = 3;
                                    GameCanvas.refreshScreen(true);
                                    GameCanvas.popupFromDice = false;
                                    setGameState(40);
                                }
                            }
                        }
                        if (GameCanvas.cardChosen) {
                            GameCanvas.cardInput = 0;
                            GameCanvas.cardUsed = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.clearItems();
                            GameCanvas.cardMenuOpen = false;
                            GameCanvas.redrawPlayerInfo = true;
                            GameCanvas.showBottomInfo = true;
                            GameCanvas.redrawBottomBar = true;
                            // A card that queued a buff, a debuff, a target choice or a map choice
                            // goes through state 4 first. Any other card goes on to state 5.
                            if (!GameCanvas.flagC && !GameCanvas.playing && !GameCanvas.paused22 && !GameCanvas.selfCardEffectPending) {
                                GameCanvas.deferredTurnState = 5;
                                break;
                            }
                            GameCanvas.deferredTurnState = 4;
                        }
                        break;
                    case 3:
                        // The first frame only sets up the opening animation. The menu itself
                        // opens once cardMenuOpening clears, which happens when animateCardMenu
                        // reports it is done.
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.animateUnit(GameCanvas.playerIndex, 20);
                            GameCanvas.drawTopBar(true, false);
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
                            if (!GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                GameCanvas.setItem(0, 0, 99, 16, 1);
                                GameCanvas.setItem(1, 9, 99, 19, 1);
                            }
                            GameCanvas.openCardMenu();
                            GameCanvas.deferredTurnState = 2;
                        }
                        break;
                    case 4:
                        // Buffs and debuffs go to the effect display in state 11, and both flags
                        // are cleared together. Only when neither is queued is a target choice
                        // handled, then a map choice, one per pass.
                        if (!GameCanvas.flagC && !GameCanvas.playing) {
                            if (GameCanvas.paused22) {
                                GameCanvas.paused22 = false;
                                setGameState(46);
                                GameCanvas.pendingEffectScreen = 46;
                                GameCanvas.deferredTurnState = -1;
                                GameCanvas.subState = 16;
                                break;
                            }
                            if (GameCanvas.selfCardEffectPending) {
                                GameCanvas.selfCardEffectPending = false;
                                setGameState(46);
                                GameCanvas.pendingEffectScreen = 46;
                                GameCanvas.deferredTurnState = -1;
                                GameCanvas.subState = 27;
                            }
                            break;
                        }
                        GameCanvas.flagC = false;
                        GameCanvas.playing = false;
                        GameCanvas.deferredTurnState = 11;
                        break;
                    case 5:
                        GameCanvas.popupBusy = false;
                        GameCanvas.stateInitialized = false;
                        GameCanvas.deferredTurnState = 11;
                        // Held items are single use. Both flags are copied to the active flags and
                        // cleared, and the effect display runs before the dice prompt in state 7.
                        if (!GameCanvas.units[GameCanvas.playerIndex].hasBoostItem && !GameCanvas.units[GameCanvas.playerIndex].hasLuckItem) {
                            // A pending dice value is rolled straight away and reset to 0, so it
                            // is used only once.
                            if (GameCanvas.pendingDice > 0) {
                                GameCanvas.drawLabel(GameCanvas.pendingDice);
                                GameCanvas.pendingDice = 0;
                                // rollTime is backdated by 2000 ms, so every wait measured from it
                                // has already passed. That covers the 500 and 1000 ms steps of
                                // state 8 and the 500 ms roll-prompt window.
                                GameCanvas.rollTime = (int) GameCanvas.clockMillis - 2000;
                                break;
                            }
                            GameCanvas.deferredTurnState = 7;
                            break;
                        }
                        GameCanvas.boostItemActive = GameCanvas.units[GameCanvas.playerIndex].hasBoostItem;
                        GameCanvas.luckItemActive = GameCanvas.units[GameCanvas.playerIndex].hasLuckItem;
                        GameCanvas.units[GameCanvas.playerIndex].hasBoostItem = false;
                        GameCanvas.units[GameCanvas.playerIndex].hasLuckItem = false;
                        GameCanvas.stateAfterEffect = 7;
                        break;
                    case 6:
                        if (!GameCanvas.overlayVisible) {
                            // Key 13 opens a popup that returns to state 7. Key 6 opens the card
                            // menu only if the player has cards and the menu is not blocked.
                            if (GameCanvas.keyStates[13] < 0 && !GameCanvas.pathActive) {
                                GameCanvas.refreshScreen(true);
                                GameCanvas.resumeTurnState = 7;
                                GameCanvas.popupFromDice = false;
                                setGameState(40);
                            } else if (GameCanvas.keyStates[6] < 0 && !GameCanvas.diceShaking && !GameCanvas.pathActive && !GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                if (GameCanvas.countUnitSlots(GameCanvas.playerIndex) != 0 && !GameCanvas.unitFlags[GameCanvas.playerIndex - 1] && !GameCanvas.menuBlocked) {
                                    GameCanvas.showPlayerPanel = true;
                                    GameCanvas.redrawPlayerInfo = false;
                                    GameCanvas.deferredTurnState = 3;
                                    GameCanvas.stateInitialized = false;
                                    GameCanvas.cardIndex = 0;
                                    GameCanvas.refreshScreen(true);
                                    GameCanvas.showDice = false;
                                }
                            } else if (GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                // dieThrownThisTurn limits the CPU to one throw; state 14 clears it at
                                // the next turn change.
                                if (!GameCanvas.dieThrownThisTurn) {
                                    GameCanvas.diceLocked = false;
                                    GameCanvas.dieThrownThisTurn = true;
                                    GameCanvas.showDiceIcon = false;
                                    GameCanvas.showRollHint = false;
                                    GameCanvas.redrawBottomBar = true;
                                    if (!GameCanvas.debugMode) {
                                        GameCanvas.drawLabel(0);
                                    } else {
                                        GameCanvas.drawLabel(GameCanvas.debugDiceValue);
                                    }
                                    GameCanvas.applyTurnEffect(GameCanvas.playerIndex);
                                    GameCanvas.diceShaking = false;
                                    GameCanvas.showDice = false;
                                    GameCanvas.rollHintBlink = false;
                                }
                            } else if (GameCanvas.keyStates[5] < 0 && !GameCanvas.pathActive) {
                                GameCanvas.rollKeyHeld = true;
                                if (!GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                    GameCanvas.playIfSoundOn(3, 0, 1);
                                }
                            } else if (GameCanvas.rollKeyHeld) {
                                GameCanvas.diceLocked = false;
                                GameCanvas.dieThrownThisTurn = true;
                                GameCanvas.showDiceIcon = false;
                                GameCanvas.showRollHint = false;
                                GameCanvas.redrawBottomBar = true;
                                // In debug mode the chosen debug value is rolled instead of
                                // drawLabel(0).
                                if (!GameCanvas.debugMode) {
                                    GameCanvas.drawLabel(0);
                                } else {
                                    GameCanvas.drawLabel(GameCanvas.debugDiceValue);
                                }
                                GameCanvas.initPath();
                                GameCanvas.applyTurnEffect(GameCanvas.playerIndex);
                                GameCanvas.diceShaking = false;
                                GameCanvas.showDice = false;
                                GameCanvas.rollHintBlink = false;
                                GameCanvas.rollKeyHeld = false;
                            }
                        }
                        // A human roll animates for 2000 ms, then vibrates if vibration is on and
                        // moves to state 8. Soft keys stay cleared for the whole animation.
                        if (GameCanvas.pathActive && !GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                            GameCanvas.stepPath(GameCanvas.elapsedSince(GameCanvas.pathStartTick));
                            if (GameCanvas.elapsedSince(GameCanvas.pathStartTick) >= 2000) {
                                if (GameCanvas.vibrateOn) {
                                    GloftDEHO.vibrate(0);
                                }
                                GameCanvas.rollTime = (int) GameCanvas.clockMillis;
                                GameCanvas.diceLanded = false;
                                GameCanvas.deferredTurnState = 8;
                            }
                            GameCanvas.clearItems();
                            break;
                        }
                        // CPU rolls skip the animation and state 8. A pending teleport goes to
                        // state 60. Sprite animations 9 and 11 are switched to 10 and 12 and
                        // played out in state 62 before walking starts in state 10.
                        if (GameCanvas.unitFlags[GameCanvas.playerIndex - 1] && GameCanvas.subState != 155) {
                            if (GameCanvas.touchMaskB[GameCanvas.playerIndex - 1]) {
                                GameCanvas.deferredTurnState = 60;
                            } else {
                                AnimatedSprite sprite;
                                if ((sprite = GameCanvas.sprites[GameCanvas.units[GameCanvas.playerIndex].typeIds[0]]).sequence != 9 && sprite.sequence != 11) {
                                    GameCanvas.deferredTurnState = 10;
                                } else {
                                    if (sprite.sequence == 9) {
                                        sprite.setSequence(10);
                                    } else {
                                        sprite.setSequence(12);
                                    }
                                    GameCanvas.deferredTurnState = 62;
                                }
                            }
                            GameCanvas.clearItems();
                        }
                        break;
                    case 7:
                        // This setup runs for human players only; a CPU turn never sets
                        // stateInitialized here.
                        if (!GameCanvas.stateInitialized && !GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                            GameCanvas.playMusic(4, false);
                            GameCanvas.clearState();
                            GameCanvas.refreshScreen(true);
                            GameCanvas.showResultText = false;
                            GameCanvas.stateInitialized = true;
                        }
                        if (GameCanvas.eventActive && GameCanvas.eventPlayer != GameCanvas.playerIndex) {
                            GameCanvas.effectShown = false;
                            GameCanvas.units[GameCanvas.playerIndex].slowed = true;
                            GameCanvas.units[GameCanvas.playerIndex].bubbleId = 1;
                            GameCanvas.units[GameCanvas.playerIndex].effectDuration = 9;
                        }
                        GameCanvas.diceLocked = true;
                        GameCanvas.showRollPrompt = false;
                        GameCanvas.showDice = true;
                        GameCanvas.drawTopBar(true, GameCanvas.showBottomInfo);
                        GameCanvas.menuHighlight = false;
                        GameCanvas.itemHighlight = false;
                        GameCanvas.cardHighlight = false;
                        if (!GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                            GameCanvas.showRollHint = true;
                            GameCanvas.showDiceIcon = true;
                        }
                        GameCanvas.setItem(0, 0, 99, 13, 1);
                        GameCanvas.rollKeyHeld = false;
                        GameCanvas.deferredTurnState = 6;
                        break;
                    case 8:
                        // The move starts 1000 ms after rollTime. The steps were already revealed
                        // at 500 ms, and diceLanded makes that reveal happen once.
                        if (GameCanvas.elapsedSince(GameCanvas.rollTime) >= 1000) {
                            if (GameCanvas.touchMaskB[GameCanvas.playerIndex - 1]) {
                                GameCanvas.deferredTurnState = 60;
                                break;
                            }
                            AnimatedSprite landedSprite;
                            if ((landedSprite = GameCanvas.sprites[GameCanvas.units[GameCanvas.playerIndex].typeIds[0]]).sequence != 9 && landedSprite.sequence != 11) {
                                GameCanvas.deferredTurnState = 10;
                                break;
                            }
                            if (landedSprite.sequence == 9) {
                                landedSprite.setSequence(10);
                            } else {
                                landedSprite.setSequence(12);
                            }
                            GameCanvas.deferredTurnState = 62;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.rollTime) >= 500 && !GameCanvas.diceLanded) {
                            GameCanvas.diceLanded = true;
                            GameCanvas.showStepCounter = true;
                            // resultDelay counts half-steps and stepCount is whole steps, so
                            // resultDelay 8 shows 4 steps.
                            GameCanvas.units[GameCanvas.playerIndex].stepCount = GameCanvas.resultDelay / 2;
                            GameCanvas.units[GameCanvas.playerIndex].stepsTotal = GameCanvas.units[GameCanvas.playerIndex].stepCount;
                            GameCanvas.stepsShown = true;
                        }
                        break;
                    case 9:
                        // The CPU waits cpuWaitFrames frames before cpuThinking clears: 8 when set
                        // by state 10, or 0 when the card menu is open.
                        if (GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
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
                        if (GameCanvas.keyStates[5] >= 0 && !GameCanvas.unitFlags[GameCanvas.playerIndex - 1] || !GameCanvas.lastMessage) {
                            if (GameCanvas.lastMessage) {
                                // While a direction is being chosen with no steps left, one step
                                // is still shown.
                                if (GameCanvas.resultDelay == 0) {
                                    Unit player = GameCanvas.units[GameCanvas.playerIndex];
                                    GameCanvas.units[GameCanvas.playerIndex].stepsTotal = 1;
                                    player.stepCount = 1;
                                }
                                if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[4] < 0) {
                                    // Keys 3 and 4 both step forward through the character's
                                    // routeTable row, so with 4 entries index 3 wraps to 0.
                                    GameCanvas.forcedDirection = (GameCanvas.forcedDirection + 1) % LevelBuilder.routeTable[GameCanvas.units[GameCanvas.playerIndex].pathIndex].length;
                                    LevelBuilder.setBranchArrow(GameCanvas.playerIndex);
                                }
                                if (GameCanvas.keyStates[13] < 0) {
                                    GameCanvas.resumeTurnState = 9;
                                    GameCanvas.refreshScreen(true);
                                    GameCanvas.popupFromDice = true;
                                    setGameState(40);
                                }
                            } else if (GameCanvas.resultDelay == 0) {
                                int tileType;
                                // Stopping on a type-5 tile drops any extra steps.
                                if ((tileType = LevelBuilder.slotKindAt(GameCanvas.units[GameCanvas.playerIndex].pos[0] >> 6, GameCanvas.units[GameCanvas.playerIndex].pos[1] >> 6)) == 5) {
                                    GameCanvas.extraSteps = 0;
                                }
                                // A blocked player gets 2 half-steps, that is one step, added.
                                if (GameCanvas.playerBlocked) {
                                    GameCanvas.resultDelay += 2;
                                    Unit player = GameCanvas.units[GameCanvas.playerIndex];
                                    GameCanvas.units[GameCanvas.playerIndex].stepsTotal = 1;
                                    player.stepCount = 1;
                                } else if (GameCanvas.extraSteps == 0) {
                                    if (!GameCanvas.units[GameCanvas.playerIndex].effectLocked) {
                                        GameCanvas.units[GameCanvas.playerIndex].effectDuration = 0;
                                        GameCanvas.units[GameCanvas.playerIndex].bubbleId = -1;
                                        GameCanvas.showEffectIcon = false;
                                    }
                                    GameCanvas.redrawTopBar = true;
                                    GameCanvas.waitStartTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.deferredTurnState = 53;
                                } else {
                                    GameCanvas.approachingGoal = false;
                                    GameCanvas.units[GameCanvas.playerIndex].predictPath(GameCanvas.resultDelay, true);
                                    GameCanvas.resultDelay = GameCanvas.extraSteps * 2;
                                    GameCanvas.extraSteps = 0;
                                    GameCanvas.moveFinished = false;
                                    GameCanvas.stateInitialized = false;
                                    GameCanvas.popupBusy = false;
                                    GameCanvas.deferredTurnState = 11;
                                    GameCanvas.units[GameCanvas.playerIndex].bubbleId = 0;
                                    GameCanvas.units[GameCanvas.playerIndex].effectDuration = 1;
                                }
                            }
                        } else {
                            if (GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                Unit player;
                                GameCanvas.pathCost(player = GameCanvas.units[GameCanvas.playerIndex], player.pathIndex, player.needsPath, player.nextPathIndex, player.pos[0] >> 6, player.pos[1] >> 6, player.stepsLeft, player.moveType, 64, 1,
                                        null);
                                GameCanvas.forcedDirection = GameCanvas.bestDirection;
                                // Ensures a CPU moves at least one step (2 half-steps).
                                if (GameCanvas.resultDelay == 0) {
                                    GameCanvas.resultDelay = 2;
                                }
                            }
                            GameCanvas.moveResumed = false;
                            GameCanvas.clearItems();
                            GameCanvas.units[GameCanvas.playerIndex].moving = true;
                            GameCanvas.units[GameCanvas.playerIndex].updateLogic();
                            GameCanvas.showSoftKeys = false;
                            GameCanvas.approachingGoal = false;
                            GameCanvas.units[GameCanvas.playerIndex].predictPath(GameCanvas.resultDelay, true);
                        }
                        if (GameCanvas.showSoftKeys) {
                            GameCanvas.setItem(0, 3, 6, 14, 1);
                            GameCanvas.setItem(1, 0, 99, 15, 1);
                        } else {
                            GameCanvas.clearItems();
                        }
                        if (GameCanvas.moveFinished && !GameCanvas.playerBlocked) {
                            // The pending teleport checked here is the previous player's. That
                            // player is placed on the centre of the tile holding marker 30.
                            if (GameCanvas.touchMaskB[GameCanvas.previousPlayer - 1]) {
                                int[] pos = new int[2];
                                int markerIndex;
                                LevelBuilder.getCellCenter(markerIndex = LevelBuilder.findSpriteIndex(30, -1), pos);
                                pos[0] >>= 6;
                                pos[1] >>= 6;
                                LevelBuilder.anchorX = pos[0];
                                LevelBuilder.anchorY = pos[1];
                                GameCanvas.units[GameCanvas.previousPlayer].setPosition((LevelBuilder.anchorX << 6) + 32, (LevelBuilder.anchorY << 6) + 32);
                            }
                            int tileType = LevelBuilder.slotKindAt(GameCanvas.units[GameCanvas.playerIndex].pos[0] >> 6, GameCanvas.units[GameCanvas.playerIndex].pos[1] >> 6);
                            GameCanvas.moveFinished = false;
                            // Tile effects apply only when the move ends on the tile (resultDelay 0)
                            // and no bonus is forced.
                            if (!GameCanvas.forceBonus && GameCanvas.resultDelay == 0) {
                                if (tileType == -1) {
                                    if (!GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                        // On a type -1 tile a human enters the chance game on a
                                        // random draw. Otherwise a sound plays and, if an item is
                                        // active, its animation runs in state 13. A CPU enters the
                                        // chance game only when aiChanceTriggered is set.
                                        if (GloftDEHO.randomRange(0, 10) < 2) {
                                            GameCanvas.stateInitialized = false;
                                            GameCanvas.subState = 58;
                                            GameCanvas.deferredTurnState = 58;
                                        } else {
                                            GameCanvas.playIfSoundOn(2, 0, 1);
                                            if (GameCanvas.boostItemActive || GameCanvas.luckItemActive) {
                                                GameCanvas.playUnitAnim(GameCanvas.playerIndex, GameCanvas.boostItemActive ? 20 : 2, GameCanvas.boostItemActive ? 1 : 2, -1);
                                                GameCanvas.subState = 13;
                                                GameCanvas.deferredTurnState = 13;
                                            }
                                        }
                                    } else if (GameCanvas.aiChanceTriggered) {
                                        GameCanvas.stateInitialized = false;
                                        GameCanvas.subState = 58;
                                        GameCanvas.deferredTurnState = 58;
                                    }
                                } else if (tileType != 0 && tileType != 1) {
                                    if (tileType == 2) {
                                        GameCanvas.playIfSoundOn(5, 0, 1);
                                        GameCanvas.stateInitialized = false;
                                        GameCanvas.subState = 63;
                                        GameCanvas.deferredTurnState = 63;
                                    } else if (tileType == 8) {
                                        GameCanvas.stateInitialized = false;
                                        setGameState(45);
                                        GameCanvas.deferredTurnState = -1;
                                        GameCanvas.showMessage(298, 19);
                                        GameCanvas.menuSelection = -1;
                                        GameCanvas.subState = 156;
                                    } else if (tileType == 9) {
                                        GameCanvas.trapTriggered = false;
                                        GameCanvas.stateInitialized = false;
                                        GameCanvas.subState = 59;
                                        GameCanvas.deferredTurnState = 59;
                                    } else if (tileType == 10) {
                                        GameCanvas.stateInitialized = false;
                                        GameCanvas.subState = 75;
                                        GameCanvas.deferredTurnState = 75;
                                        setGameState(44);
                                    }
                                } else {
                                    // Tile types 0 and 1 both pay a tile value of 5 through state
                                    // 55, and tileKind records which of the two it was.
                                    GameCanvas.playIfSoundOn(6, 0, 1);
                                    GameCanvas.tileValue = 5;
                                    GameCanvas.tileKind = tileType;
                                    GameCanvas.stateInitialized = false;
                                    GameCanvas.subState = 55;
                                    GameCanvas.deferredTurnState = 55;
                                }
                            }
                            // By precedence this reads tileType == 5 || (forceBonus && resultDelay
                            // == 0). A type-5 tile starts the bonus even with steps still left,
                            // but a forced bonus waits until the move has ended.
                            if (tileType == 5 || GameCanvas.forceBonus && GameCanvas.resultDelay == 0) {
                                // An odd half-step count is snapped to the tile the position falls
                                // in.
                                if (GameCanvas.resultDelay % 2 == 1) {
                                    LevelBuilder.placeUnitAtFlagged(GameCanvas.playerIndex, GameCanvas.units[GameCanvas.playerIndex].pos[0] >> 6, GameCanvas.units[GameCanvas.playerIndex].pos[1] >> 6, true, false, true);
                                }
                                GameCanvas.forceBonus = false;
                                GameCanvas.sprites[GameCanvas.units[GameCanvas.playerIndex].typeIds[0]].setSequence(0);
                                GameCanvas.bonusTriggered = true;
                                if (!GameCanvas.units[GameCanvas.playerIndex].effectLocked) {
                                    GameCanvas.units[GameCanvas.playerIndex].effectDuration = 0;
                                    GameCanvas.units[GameCanvas.playerIndex].bubbleId = -1;
                                    GameCanvas.showEffectIcon = false;
                                }
                                // Only a human bonus starts the wheel. bonusPlayerControlled
                                // selects the wheel path over the automatic CPU path in the bonus
                                // block.
                                if (!GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                    // Loads the question's heading (resultTextId) for the goal.
                                    GameCanvas.initTransition();
                                    GameCanvas.phase = 1;
                                    GameCanvas.transitionStart2 = (int) GameCanvas.clockMillis;
                                }
                                GameCanvas.stateInitialized = false;
                                GameCanvas.bonusPlayerControlled = !GameCanvas.unitFlags[GameCanvas.playerIndex - 1];
                                GameCanvas.boardBonusActive = true;
                                GameCanvas.showBonusPanel = true;
                                GameCanvas.showPlayerPanel = false;
                            }
                            // halfHeight * 2 - resultDelay is the number of half-steps already
                            // walked. With halfHeight 3 and resultDelay 2, 4 have been walked, so a
                            // selectedOption of 8 leaves 4 and the bonus panel is shown to the human
                            // player.
                            if (GameCanvas.approachingGoal && GameCanvas.selectedOption - (GameCanvas.halfHeight * 2 - GameCanvas.resultDelay) <= 4 && !GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                GameCanvas.showBonusPanel = true;
                                GameCanvas.showPlayerPanel = false;
                            }
                        }
                        break;
                    case 10:
                        // Starting the walk consumes any pending teleport for this player.
                        GameCanvas.touchMaskB[GameCanvas.playerIndex - 1] = false;
                        GameCanvas.turnInProgress = true;
                        GameCanvas.turnActionTime = (int) GameCanvas.clockMillis;
                        GameCanvas.showDice = false;
                        GameCanvas.diceShaking = false;
                        if (GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                            GameCanvas.cpuThinking = true;
                            if (GameCanvas.cardMenuOpen) {
                                GameCanvas.cpuWaitFrames = 0;
                            } else {
                                GameCanvas.cpuWaitFrames = 8;
                            }
                        }
                        if (!GameCanvas.units[GameCanvas.playerIndex].slowed && !GameCanvas.units[GameCanvas.playerIndex].boosted) {
                            GameCanvas.deferredTurnState = 9;
                            // moveResumed keeps a resumed move's step counts instead of
                            // recomputing them from resultDelay.
                            if (!GameCanvas.moveResumed) {
                                GameCanvas.units[GameCanvas.playerIndex].stepCount = GameCanvas.resultDelay / 2;
                                GameCanvas.units[GameCanvas.playerIndex].stepsTotal = GameCanvas.units[GameCanvas.playerIndex].stepCount;
                                // Moves of one step and of six steps each trigger an emotion, 4
                                // and 3 respectively.
                                if (GameCanvas.units[GameCanvas.playerIndex].stepCount == 1) {
                                    GameCanvas.setUnitValue(GameCanvas.playerIndex, 4);
                                }
                                if (GameCanvas.units[GameCanvas.playerIndex].stepCount == 6) {
                                    GameCanvas.setUnitValue(GameCanvas.playerIndex, 3);
                                }
                            }
                            GameCanvas.moveResumed = false;
                            GameCanvas.units[GameCanvas.playerIndex].moving = true;
                            GameCanvas.units[GameCanvas.playerIndex].updateLogic();
                            GameCanvas.approachingGoal = false;
                            GameCanvas.showBonusPanel = false;
                            GameCanvas.wheelFinished = false;
                            GameCanvas.units[GameCanvas.playerIndex].predictPath(GameCanvas.resultDelay, true);
                            break;
                        }
                        // The modifier is used up here and slowed or boosted is cleared. When the
                        // effect display in state 11 returns to state 10, that pass takes the
                        // normal walking branch above.
                        GameCanvas.stateAfterEffect = 10;
                        GameCanvas.stateInitialized = false;
                        GameCanvas.deferredTurnState = 11;
                        if (GameCanvas.units[GameCanvas.playerIndex].slowed) {
                            // Slowing halves the count, then rounds an odd result down so it stays
                            // a whole number of steps. For example 10 becomes 5 then 4 (2 steps),
                            // and 6 becomes 3 then 2. A count of 2 or less is left as it is.
                            if (GameCanvas.resultDelay > 2) {
                                GameCanvas.resultDelay /= 2;
                                if (GameCanvas.resultDelay % 2 == 1) {
                                    GameCanvas.resultDelay--;
                                }
                            }
                            GameCanvas.units[GameCanvas.playerIndex].slowed = false;
                        } else if (GameCanvas.units[GameCanvas.playerIndex].boosted) {
                            // Boosting doubles the count, so 6 (3 steps) becomes 12 (6 steps).
                            GameCanvas.resultDelay *= 2;
                            GameCanvas.units[GameCanvas.playerIndex].boosted = false;
                        }
                        GameCanvas.halfHeight = GameCanvas.resultDelay / 2;
                        break;
                    case 11:
                        // State 11 has two phases. First it applies the effect and waits more than
                        // 1800 ms from the player's bubbleStartTime. Then, more than 800 ms later and
                        // once no animation is playing, it moves on to stateAfterEffect.
                        if (!GameCanvas.stateInitialized) {
                            if (!GameCanvas.effectApplied) {
                                GameCanvas.units[GameCanvas.playerIndex].startBubbleTimer();
                                GameCanvas.effectApplied = true;
                                GameCanvas.effectSoundPlayed = false;
                                GameCanvas.showStepCounter = false;
                            }
                            if (GameCanvas.elapsedSince(GameCanvas.units[GameCanvas.playerIndex].bubbleStartTime) > 1800) {
                                if (GameCanvas.effectShown) {
                                    GameCanvas.setUnitValue(GameCanvas.playerIndex, 3);
                                }
                                GameCanvas.effectShown = true;
                                GameCanvas.stateInitialized = true;
                                GameCanvas.effectStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.showEffectIcon = true;
                                GameCanvas.effectApplied = false;
                                GameCanvas.units[GameCanvas.playerIndex].showTimer = false;
                            }
                            break;
                        }
                        if (GameCanvas.clearEffectTimer) {
                            GameCanvas.units[GameCanvas.playerIndex].effectDuration = 0;
                            GameCanvas.clearEffectTimer = false;
                        }
                        // A pending effect screen takes over: state 16 runs on that screen and no
                        // deferred state is left.
                        if (GameCanvas.pendingEffectScreen != -1) {
                            GameCanvas.stateInitialized = false;
                            setGameState(GameCanvas.pendingEffectScreen);
                            GameCanvas.deferredTurnState = -1;
                            GameCanvas.subState = 16;
                            GameCanvas.toggleOverlay(true, GameCanvas.pendingEffectScreen);
                            GameCanvas.showStepCounter = true;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.effectStartTime) > 800 && !GameCanvas.bonusPending) {
                            GameCanvas.units[GameCanvas.playerIndex].effectLocked = false;
                            GameCanvas.deferredTurnState = GameCanvas.stateAfterEffect;
                            GameCanvas.showStepCounter = true;
                        }
                        break;
                    case 13:
                        if (!GameCanvas.bonusPending) {
                            GameCanvas.waitStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.deferredTurnState = 53;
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
                        if (GameCanvas.unitFlags[GameCanvas.playerIndex - 1] && (!GameCanvas.unitFlags[GameCanvas.playerIndex - 1] || GameCanvas.elapsedSince(GameCanvas.turnActionTime) <= 0)) {
                            break;
                        }
                        // The turn change takes at least three frames: switch the player, then
                        // flip the side and load its theme, then wait for bannerDone before state
                        // 1.
                        if (!GameCanvas.turnSwitched) {
                            if (GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                // For a CPU turn turnBannerTime is backdated by 500 ms, so waits
                                // measured from it start half a second in.
                                GameCanvas.turnBannerTime = (int) GameCanvas.clockMillis - 500;
                                GameCanvas.shownSide = GameCanvas.currentSide;
                            }
                            if (!GameCanvas.units[GameCanvas.playerIndex].effectLocked) {
                                GameCanvas.units[GameCanvas.playerIndex].effectDuration = 0;
                                GameCanvas.units[GameCanvas.playerIndex].bubbleId = -1;
                                GameCanvas.showEffectIcon = false;
                            }
                            // restoreEffect puts back a saved effect. The saved values are then
                            // reset to their empty markers, 0 and -1, so they are restored only
                            // once.
                            if (GameCanvas.restoreEffect) {
                                if (GameCanvas.units[GameCanvas.playerIndex].savedEffectDuration != 0) {
                                    GameCanvas.units[GameCanvas.playerIndex].effectDuration = GameCanvas.units[GameCanvas.playerIndex].savedEffectDuration;
                                }
                                if (GameCanvas.units[GameCanvas.playerIndex].hitTarget != -1) {
                                    GameCanvas.units[GameCanvas.playerIndex].bubbleId = GameCanvas.units[GameCanvas.playerIndex].hitTarget;
                                }
                                GameCanvas.units[GameCanvas.playerIndex].savedEffectDuration = 0;
                                GameCanvas.units[GameCanvas.playerIndex].hitTarget = -1;
                                GameCanvas.restoreEffect = false;
                            }
                            GameCanvas.dieThrownThisTurn = false;
                            GameCanvas.previousPlayer = GameCanvas.playerIndex;
                            // Players are numbered 1 to unitCount, so this wraps round: with
                            // unitCount 4, player 4 is followed by player 1. The skip loop below
                            // only stops on a player listed in firstLevelBlock, so at least one
                            // listed player must exist.
                            GameCanvas.playerIndex = GameCanvas.playerIndex % GameCanvas.unitCount + 1;
                            // skip players that firstLevelBlock does not list
                            while (GameCanvas.notContains(GameCanvas.firstLevelBlock, GameCanvas.playerIndex - 1)) {
                                GameCanvas.playerIndex = GameCanvas.playerIndex % GameCanvas.unitCount + 1;
                            }
                            // The player whose turn ended is the new player's opponent.
                            GameCanvas.enemyIndex = GameCanvas.previousPlayer;
                            GameCanvas.clearItems();
                            GameCanvas.focusOnPlayer(true, GameCanvas.playerIndex);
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
                            GameCanvas.setLayerFrame(5, GameCanvas.currentSide, GameCanvas.cards);
                            GameCanvas.themeColor = GameCanvas.currentSide == 0 ? 1089535 : 16751816;
                            GameCanvas.letterbox = GameCanvas.unitFlags[GameCanvas.playerIndex - 1];
                            GameCanvas.redrawTopBar = true;
                            GameCanvas.redrawBottomBar = true;
                            GameCanvas.stateInitialized = true;
                        }
                        GameCanvas.drawTurnBanner();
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
                        GameCanvas.deferredTurnState = 1;
                        GameCanvas.lastMessage = false;
                        GameCanvas.turnEnding = false;
                        GameCanvas.turnBannerTime = 0;
                        // Indicator 8 and the new player's own indicator restart at frame 0.
                        GameCanvas.buttonSprites[8].frame = 0;
                        GameCanvas.buttonSprites[GameCanvas.units[GameCanvas.playerIndex].spawnOffset].frame = 0;
                        break;
                    case 49:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.bannerActive = false;
                            // bonusPaid makes the win reward pay out once. After paying, the state
                            // waits for the coin count-up to finish, then goes to 64 on a win or
                            // 65 on a loss.
                            GameCanvas.bonusPaid = false;
                            GameCanvas.wonRound = GameCanvas.minigameResultWon;
                            GameCanvas.units[GameCanvas.playerIndex].updateScreenPos();
                            GameCanvas.showResultText = GameCanvas.unitFlags[GameCanvas.playerIndex - 1];
                            if (GameCanvas.wonRound) {
                                GameCanvas.setUnitValue(GameCanvas.playerIndex, 3);
                                GameCanvas.playUnitAnim(GameCanvas.playerIndex, 2, 2, -1);
                            } else {
                                GameCanvas.setUnitValue(GameCanvas.playerIndex, 4);
                                GameCanvas.playUnitAnim(GameCanvas.playerIndex, 20, 1, -1);
                            }
                            GameCanvas.stateInitialized = true;
                            break;
                        }
                        if (!GameCanvas.bonusPending) {
                            GameCanvas.showResultText = false;
                            if (!GameCanvas.bonusPaid && GameCanvas.wonRound) {
                                GameCanvas.bonusPaid = true;
                                GameCanvas.applyReward(GameCanvas.playerIndex, 0, true);
                                GameCanvas.placeUnit(GameCanvas.playerIndex);
                                break;
                            }
                            if (!GameCanvas.coinCreditPending) {
                                GameCanvas.bannerActive = false;
                                GameCanvas.stateInitialized = false;
                                GameCanvas.selectedCard = -1;
                                GameCanvas.menuSelection = -1;
                                if (GameCanvas.wonRound) {
                                    GameCanvas.subState = 64;
                                } else {
                                    GameCanvas.subState = 65;
                                }
                                // The time since pauseTime, stamped when the chance or shop state
                                // began, is added to totalPlayed. pauseTime is then cleared so the
                                // same time is not added twice.
                                if (GameCanvas.pauseTime > 0) {
                                    GameCanvas.totalPlayed += GameCanvas.elapsedSince(GameCanvas.pauseTime);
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
                            // Same flow as state 49 but keyed on minigameWon, with no reward paid
                            // here.
                            GameCanvas.wonRound = GameCanvas.minigameWon;
                            GameCanvas.showResultText = GameCanvas.unitFlags[GameCanvas.playerIndex - 1];
                            GameCanvas.units[GameCanvas.playerIndex].updateScreenPos();
                            if (GameCanvas.wonRound) {
                                GameCanvas.setUnitValue(GameCanvas.playerIndex, 3);
                                GameCanvas.playUnitAnim(GameCanvas.playerIndex, 2, 2, -1);
                                break;
                            }
                            GameCanvas.setUnitValue(GameCanvas.playerIndex, 4);
                            GameCanvas.playUnitAnim(GameCanvas.playerIndex, 20, 1, -1);
                            break;
                        }
                        if (!GameCanvas.bonusPending) {
                            GameCanvas.redrawBottomBar = true;
                            GameCanvas.selectedCard = -1;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.bannerOffset = 0;
                            GameCanvas.showResultText = false;
                            if (GameCanvas.wonRound) {
                                GameCanvas.subState = 64;
                            } else {
                                GameCanvas.subState = 65;
                            }
                            if (GameCanvas.pauseTime > 0) {
                                GameCanvas.totalPlayed += GameCanvas.elapsedSince(GameCanvas.pauseTime);
                                GameCanvas.pauseTime = 0;
                            }
                        }
                        break;
                    case 53:
                        // Ending the turn waits more than 1250 ms from waitStartTime and for the
                        // card deal and the coin count-up to finish. rollRequested serves as a wait flag
                        // here: state 14 follows only on a frame where it ends up false. For a
                        // human it is set on every frame before the banner shows and left
                        // untouched while the banner is up.
                        if (!GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                            if (!GameCanvas.bannerActive) {
                                GameCanvas.rollRequested = true;
                                if (GameCanvas.elapsedSince(GameCanvas.waitStartTime) > 1250 && !GameCanvas.coinCreditPending && !GameCanvas.scoreUpdating) {
                                    GameCanvas.turnBannerTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.bannerActive = true;
                                    GameCanvas.bannerDone = false;
                                    GameCanvas.bannerOffset = 0;
                                    GameCanvas.showTurnBanner();
                                }
                            }
                        } else {
                            GameCanvas.rollRequested = true;
                            if (GameCanvas.elapsedSince(GameCanvas.waitStartTime) > 1250 && !GameCanvas.scoreUpdating && !GameCanvas.coinCreditPending) {
                                GameCanvas.rollRequested = false;
                                GameCanvas.showTurnBanner();
                            }
                        }
                        if (!GameCanvas.rollRequested) {
                            GameCanvas.bannerDone = false;
                            GameCanvas.bannerActive = false;
                            GameCanvas.turnSwitched = false;
                            GameCanvas.bannerShown = false;
                            GameCanvas.subState = 14;
                        }
                        break;
                    case 54:
                        {
                            AnimatedSprite sprite = GameCanvas.sprites[GameCanvas.units[GameCanvas.movingPlayer].typeIds[0]];
                            if (!GameCanvas.stateInitialized) {
                                GameCanvas.stateInitialized = true;
                                GameCanvas.showResultText = false;
                                GameCanvas.slideStartX = GameCanvas.units[GameCanvas.movingPlayer].pos[0];
                                GameCanvas.slideStartY = GameCanvas.units[GameCanvas.movingPlayer].pos[1];
                                GameCanvas.slideX = GameCanvas.slideStartX;
                                GameCanvas.slideY = GameCanvas.slideStartY;
                                int objectIndex;
                                // This state relies on the moving player standing on an object of
                                // kind 2 or, failing that, kind 3. With neither present
                                // objectIndex stays -1 and the array reads below are out of range.
                                if ((objectIndex = LevelBuilder.searchSlot(2, GameCanvas.slideStartX >> 6, GameCanvas.slideStartY >> 6)) == -1) {
                                    objectIndex = LevelBuilder.searchSlot(3, GameCanvas.slideStartX >> 6, GameCanvas.slideStartY >> 6);
                                }
                                // slotCells packs the tile x in bits 8 to 15 and the tile y
                                // in bits 0 to 7, so 0x0305 is tile (3, 5).
                                GameCanvas.targetTileX = LevelBuilder.slotCells[objectIndex] >> 8 & 0xff;
                                GameCanvas.targetTileY = LevelBuilder.slotCells[objectIndex] & 0xff;
                                // Tile coordinates become world coordinates at the tile centre: 64
                                // units per tile plus 32, so tile 3 gives 224.
                                GameCanvas.slideTargetX = ((LevelBuilder.slotCells[objectIndex] >> 8 & 0xff) << 6) + 32;
                                GameCanvas.slideTargetY = ((LevelBuilder.slotCells[objectIndex] & 0xff) << 6) + 32;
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
                                    sprite.setSequence(8);
                                } else if (GameCanvas.slideStartX == GameCanvas.slideTargetX && GameCanvas.slideStartY < GameCanvas.slideTargetY) {
                                    sprite.setSequence(1);
                                } else if (GameCanvas.slideStartX > GameCanvas.slideTargetX && GameCanvas.slideStartY == GameCanvas.slideTargetY) {
                                    sprite.setSequence(6);
                                } else if (GameCanvas.slideStartX < GameCanvas.slideTargetX && GameCanvas.slideStartY == GameCanvas.slideTargetY) {
                                    sprite.setSequence(4);
                                } else if (GameCanvas.slideStartX > GameCanvas.slideTargetX && GameCanvas.slideStartY > GameCanvas.slideTargetY) {
                                    sprite.setSequence(1);
                                } else if (GameCanvas.slideStartX > GameCanvas.slideTargetX && GameCanvas.slideStartY < GameCanvas.slideTargetY) {
                                    sprite.setSequence(8);
                                } else if (GameCanvas.slideStartX < GameCanvas.slideTargetX && GameCanvas.slideStartY > GameCanvas.slideTargetY) {
                                    sprite.setSequence(6);
                                } else if (GameCanvas.slideStartX < GameCanvas.slideTargetX && GameCanvas.slideStartY < GameCanvas.slideTargetY) {
                                    sprite.setSequence(4);
                                }
                                GameCanvas.units[GameCanvas.movingPlayer].setPosition(GameCanvas.slideX, GameCanvas.slideY);
                                break;
                            }
                            // Once the 2000 ms are up, the unit is put on the target tile itself,
                            // so interpolation rounding cannot leave it off the tile.
                            LevelBuilder.placeUnitAt(GameCanvas.movingPlayer, GameCanvas.targetTileX, GameCanvas.targetTileY, true, false);
                            GameCanvas.bannerActive = false;
                            // A slide with no follow-up requested ends the turn through state 53.
                            // Both follow-ups are reset to -1 afterwards, so the next slide starts
                            // from these defaults.
                            if (GameCanvas.slideNextState == -1) {
                                GameCanvas.slideNextState = 53;
                            }
                            if (GameCanvas.slideNextScreen != -1) {
                                setGameState(GameCanvas.slideNextScreen);
                            }
                            GameCanvas.stateInitialized = false;
                            GameCanvas.subState = GameCanvas.slideNextState;
                            GameCanvas.slideNextState = -1;
                            GameCanvas.slideNextScreen = -1;
                            GameCanvas.units[GameCanvas.movingPlayer].bubbleId = GameCanvas.units[GameCanvas.previousPlayer].hitTarget;
                            GameCanvas.units[GameCanvas.movingPlayer].hitTarget = -1;
                            sprite.setSequence(0);
                            break;
                        }
                    case 55:
                        if (!GameCanvas.stateInitialized) {
                            // Option 1 at 0 clears these tip flags and hides the tip.
                            if (GameCanvas.optionValues[1] == 0) {
                                GameCanvas.coinTipPending = false;
                                GameCanvas.cardTipPending = false;
                                GameCanvas.overlayVisible = false;
                            }
                            // Each tip holds the state until dismissed and is then cleared, so it
                            // shows only once.
                            if (GameCanvas.coinTipPending && GameCanvas.tileKind == 0 && !GameCanvas.unitFlags[GameCanvas.playerIndex - 1] && !GameCanvas.tipsDisabled) {
                                if (!GameCanvas.popupBusy) {
                                    GameCanvas.startPopup(3, 91, 90, 2, 1);
                                }
                                if (GameCanvas.updatePopup()) {
                                    GameCanvas.coinTipPending = false;
                                }
                                break;
                            }
                            if (GameCanvas.cardTipPending && GameCanvas.tileKind == 1 && !GameCanvas.unitFlags[GameCanvas.playerIndex - 1] && !GameCanvas.tipsDisabled) {
                                if (!GameCanvas.popupBusy) {
                                    GameCanvas.startPopup(3, 94, 93, 1, 1);
                                }
                                if (GameCanvas.updatePopup()) {
                                    GameCanvas.cardTipPending = false;
                                }
                                break;
                            }
                            if (GameCanvas.tileKind == 0) {
                                GameCanvas.setPlayerPoseRange(GameCanvas.playerIndex, 75, 77);
                            } else {
                                GameCanvas.setPlayerPoseRange(GameCanvas.playerIndex, 56, 100 + (GameCanvas.unitFlags[GameCanvas.playerIndex - 1] ? 5 : 0));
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
                        if (!GameCanvas.clipFull) {
                            if (GameCanvas.unitFlags[GameCanvas.playerIndex - 1] && GameCanvas.tileKind == 1) {
                                GameCanvas.chooseCardType(GameCanvas.playerIndex, true, -1);
                            }
                            GameCanvas.applyReward(GameCanvas.playerIndex, 0 + GameCanvas.tileKind, false);
                            GameCanvas.subState = 53;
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
                            GameCanvas.focusOnPlayer(true, GameCanvas.playerIndex);
                            GameCanvas.refreshScreen(true);
                            GameCanvas.showMinimap = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.subState = 1;
                        }
                        break;
                    case 58:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.dialogId = 0;
                            GameCanvas.redrawTopBar = true;
                            GameCanvas.redrawBottomBar = true;
                            GameCanvas.chanceStarted = false;
                            GameCanvas.screenTime = (int) GameCanvas.clockMillis;
                            GameCanvas.showMinimap = false;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.popupBusy = false;
                            GameCanvas.armTimer(2500);
                            if (GameCanvas.optionValues[1] == 0) {
                                GameCanvas.chanceTipPending = false;
                                GameCanvas.overlayVisible = false;
                            }
                            if (GameCanvas.chanceTipPending) {
                                GameCanvas.refreshScreen(true);
                            }
                            // Time spent in the chance game is later added to totalPlayed by
                            // states 49 and 50.
                            GameCanvas.pauseTime = (int) GameCanvas.clockMillis;
                        }
                        // For a human with the chance tip pending, the tip appears after 1500 ms.
                        // Once it is dismissed the 2500 ms timer restarts.
                        if (GameCanvas.chanceTipPending && !GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                            if (GameCanvas.elapsedSince(GameCanvas.screenTime) > 1500 && !GameCanvas.popupBusy) {
                                GameCanvas.startPopup(2, 83, 82, 99, 1);
                            }
                            if (GameCanvas.elapsedSince(GameCanvas.screenTime) > 1500 && GameCanvas.updatePopup()) {
                                GameCanvas.chanceTipPending = false;
                                GameCanvas.armTimer(2500);
                            }
                            break;
                        }
                        if (!GameCanvas.chanceStarted) {
                            GameCanvas.chanceStarted = true;
                            GameCanvas.showMessage(53, 0);
                            GameCanvas.armTimer(2500);
                            GameCanvas.screenTime = (int) GameCanvas.clockMillis;
                            GameCanvas.startOverlay(GameCanvas.playerIndex);
                            GameCanvas.playUnitAnim(GameCanvas.playerIndex, 19, 1, -1);
                        }
                        // After 3100 ms a CPU settles the result itself, while a human gets dialog
                        // 53.
                        if (GameCanvas.elapsedSince(GameCanvas.screenTime) > 3100) {
                            if (GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                // chanceTable holds two values per counters[5] value, so
                                // counters[5] = 2 reads entries 4 and 5.
                                int chance = GameCanvas.getScaleTurn(GameCanvas.chanceTable[GameCanvas.counters[5] * 2 + 0], GameCanvas.chanceTable[GameCanvas.counters[5] * 2 + 1]);
                                int roll;
                                GameCanvas.minigameResultWon = (roll = GloftDEHO.randomRange(0, 101)) <= chance;
                                GameCanvas.setCpuMood(GameCanvas.minigameResultWon ? 3 : 0);
                                if (GameCanvas.minigameResultWon) {
                                    // A CPU win clears dieThrownThisTurn, so the CPU throws again in
                                    // state 6.
                                    GameCanvas.dieThrownThisTurn = false;
                                }
                                break;
                            }
                            GameCanvas.setDialog(53, 53, 116, 51, true, true);
                        }
                        break;
                    case 59:
                        {
                            Unit player = GameCanvas.units[GameCanvas.playerIndex];
                            if (!GameCanvas.stateInitialized) {
                                // Trap sequence: set jump phase 1 and drop the sprite, then lock a
                                // trap effect of 8 and hand over to state 26 on screen 46. On a
                                // later entry with trapTriggered set, the state initialises, and
                                // the frame after that ends the turn through state 53.
                                if (!GameCanvas.trapTriggered) {
                                    if (player.drawPhase <= 0) {
                                        GameCanvas.showMessage(299, 24);
                                        player.drawPhase = 1;
                                        player.updateScreenPos();
                                    }
                                    byte spriteId = player.typeIds[0];
                                    AnimatedSprite sprite;
                                    // posY is fixed point with 8 fractional bits. Adding 2048
                                    // lowers the sprite 8 pixels a frame until it is one body
                                    // height (bounds[3] - bounds[1]) below bounds[3].
                                    if ((sprite = GameCanvas.sprites[spriteId]).posY >> 8 < player.clip[3] + (player.clip[3] - player.clip[1])) {
                                        sprite.posY += 2048;
                                        break;
                                    }
                                    // The shift binds after the addition, so the whole sum is
                                    // converted to the fixed-point offset.
                                    sprite.posY = player.clip[3] + (player.clip[3] - player.clip[1]) << 8;
                                    player.airborne = true;
                                    GameCanvas.armTimer(200);
                                    GameCanvas.trapActive = true;
                                    GameCanvas.showEffectIcon = false;
                                    player.trapped = true;
                                    player.effectDuration = 8;
                                    player.bubbleId = 3;
                                    // effectLocked stops the end-of-move and end-of-turn resets
                                    // from clearing this trap effect. State 11 releases it once
                                    // the effect display finishes.
                                    player.effectLocked = true;
                                    GameCanvas.subState = 26;
                                    setGameState(46);
                                    GameCanvas.trapTriggered = true;
                                    break;
                                }
                                GameCanvas.stateInitialized = true;
                                break;
                            }
                            GameCanvas.trapActive = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.subState = 53;
                            break;
                        }
                    case 60:
                        {
                            int[] pos = {0, 0};
                            int markerIndex;
                            LevelBuilder.getCellCenter(markerIndex = LevelBuilder.findSpriteIndex(30, -1), pos);
                            // Unlike the teleport after a move, this marker position is stored as
                            // returned, with no tile conversion.
                            GameCanvas.slideTargetX = pos[0];
                            GameCanvas.slideTargetY = pos[1];
                            GameCanvas.deferredTurnState = 61;
                            break;
                        }
                    case 61:
                        GameCanvas.deferredTurnState = 10;
                        break;
                    case 62:
                        {
                            AnimatedSprite sprite;
                            // Waits for the returning player's sprite to finish before clearing
                            // flagsKp and walking.
                            if ((sprite = GameCanvas.sprites[GameCanvas.units[GameCanvas.returningPlayer].typeIds[0]]).isFinished()) {
                                GameCanvas.flagsKp[GameCanvas.playerIndex - 1] = false;
                                GameCanvas.deferredTurnState = 10;
                                sprite.setSequence(0);
                            }
                            break;
                        }
                    case 63:
                        if (!GameCanvas.stateInitialized) {
                            // For a human the shop tip comes first, and the shop waits while it is
                            // shown.
                            if (GameCanvas.minigameTipPending && !GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                if (!GameCanvas.popupBusy) {
                                    GameCanvas.startPopup(2, 89, 88, 0, 1);
                                }
                                if (GameCanvas.updatePopup()) {
                                    GameCanvas.minigameTipPending = false;
                                }
                            } else {
                                GameCanvas.showMessage(0, 0);
                                GameCanvas.stateInitialized = true;
                                GameCanvas.deferredTurnState = -1;
                                GameCanvas.units[GameCanvas.playerIndex].updateScreenPos();
                                if (!GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                    GameCanvas.playUnitAnim(GameCanvas.playerIndex, 17, 1, -1);
                                }
                                GameCanvas.chooseDifficulty();
                                GameCanvas.pauseTime = (int) GameCanvas.clockMillis;
                            }
                        }
                        if (!GameCanvas.bonusPending && GameCanvas.stateInitialized) {
                            if (!GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                GameCanvas.nextScreen = GameCanvas.shopState;
                                if (GameCanvas.dialogId == -1) {
                                    GameCanvas.setDialog(0, -1, -1, 29, false, true);
                                    break;
                                }
                                GameCanvas.setDialog(53, 53, 116, 51, true, true);
                                break;
                            }
                            // A CPU's shop visit returns to state 57.
                            GameCanvas.nextScreen = 57;
                            GameCanvas.setDialog(0, -1, -1, 57, false, true);
                        }
                        break;
                    case 64:
                    case 65:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.popupBusy = true;
                            GameCanvas.showMinimap = false;
                        }
                        if (!GameCanvas.popupBusy) {
                            if (GameCanvas.wonRound) {
                                GameCanvas.startPopup(1, GameCanvas.altResultText ? 213 : 50, -1, 99, 4);
                            } else {
                                GameCanvas.startPopup(1, GameCanvas.altResultText ? 214 : 51, -1, 99, 5);
                            }
                        }
                        GameCanvas.altResultText = false;
                        GameCanvas.stateInitialized = false;
                        // A win goes back to the dice prompt in state 7 with the dice shaking. A
                        // loss slides the player through state 54, whose default follow-up is
                        // state 53.
                        if (GameCanvas.wonRound) {
                            GameCanvas.playIfSoundOn(2, 0, 1);
                            GameCanvas.diceShaking = true;
                            GameCanvas.deferredTurnState = 7;
                            break;
                        }
                        GameCanvas.stateInitialized = false;
                        GameCanvas.movingPlayer = GameCanvas.playerIndex;
                        GameCanvas.subState = 54;
                        break;
                    case 78:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.itemTime = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = true;
                            if (GameCanvas.itemId != -1) {
                                GameCanvas.units[GameCanvas.playerIndex].updateScreenPos();
                                GameCanvas.playUnitAnim(GameCanvas.playerIndex, 17, 1, -1);
                            }
                            break;
                        }
                        // itemId -1 means there is no item: the state waits 300 ms and ends the
                        // turn. With an item, its animation plays first and state 79 follows.
                        if (GameCanvas.itemId == -1 && GameCanvas.elapsedSince(GameCanvas.itemTime) > 300) {
                            GameCanvas.bannerActive = false;
                            GameCanvas.subState = 53;
                        }
                        if (GameCanvas.itemId != -1 && !GameCanvas.bonusPending) {
                            GameCanvas.stateInitialized = false;
                            GameCanvas.subState = 79;
                        }
                        break;
                    case 79:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.activatePlayer(GameCanvas.playerIndex);
                            GameCanvas.units[GameCanvas.playerIndex].updateScreenPos();
                            GameCanvas.playUnitAnim(GameCanvas.playerIndex, 17, 1, -1);
                            GameCanvas.stateInitialized = true;
                            break;
                        }
                        if (!GameCanvas.bonusPending) {
                            GameCanvas.bannerActive = false;
                            GameCanvas.subState = 53;
                        }
                        break;
                    case 151:
                        GameCanvas.stateInitialized = false;
                        GameCanvas.deferredTurnState = -1;
                        // A lost wheel spin slides the current player, followed by state 152.
                        GameCanvas.movingPlayer = GameCanvas.playerIndex;
                        GameCanvas.subState = 54;
                        GameCanvas.wheelVisible = true;
                        GameCanvas.slideNextState = 152;
                        break;
                    case 152:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.playUnitAnim(GameCanvas.playerIndex, 20, 1, -1);
                            GameCanvas.stateInitialized = true;
                            GameCanvas.wheelEndTime = (int) GameCanvas.clockMillis;
                            GameCanvas.wheelVisible = false;
                            GameCanvas.showBonusResult = true;
                            break;
                        }
                        if (!GameCanvas.bonusPending) {
                            GameCanvas.showBonusResult = false;
                            GameCanvas.bannerActive = false;
                            GameCanvas.subState = 53;
                        }
                        break;
                    case 155:
                        {
                            // Waits until cpuPickCard, in the card-menu drawing below, reports a
                            // choice, then uses equipSlot.
                            if (!GameCanvas.cardChosen) {
                                break;
                            }
                            GameCanvas.applyAction(GameCanvas.playerIndex, GameCanvas.equipSlot, -1, true);
                            GameCanvas.cardInput = 0;
                            GameCanvas.cardUsed = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.clearItems();
                            GameCanvas.cardMenuOpen = false;
                            GameCanvas.redrawPlayerInfo = true;
                            GameCanvas.showBottomInfo = true;
                            GameCanvas.redrawBottomBar = true;
                            if (!GameCanvas.flagC && !GameCanvas.playing && !GameCanvas.paused22 && !GameCanvas.selfCardEffectPending) {
                                GameCanvas.deferredTurnState = 5;
                                break;
                            }
                            GameCanvas.deferredTurnState = 4;
                            break;
                        }
                    default:
                        break;
                }
                if ((!GameCanvas.focusPlayer && !GameCanvas.cardMenuOpen || GameCanvas.introFrames < 2) && !GameCanvas.menuOpen && GameCanvas.units[GameCanvas.playerIndex].drawPhase <= 0) {
                    GameCanvas.stepCamera(1, GameCanvas.playerIndex);
                }
                if (!GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                    GameCanvas.cpuThinking = false;
                }
                // The roll prompt is shown to humans only, when the dice are unlocked, in state 6
                // or in the first 500 ms of state 8.
                if (!GameCanvas.diceLocked && !GameCanvas.unitFlags[GameCanvas.playerIndex - 1] && (GameCanvas.subState == 6 || GameCanvas.subState == 8 && (int) (GameCanvas.clockMillis - GameCanvas.rollTime) <= 500)) {
                    GameCanvas.showRollPrompt = true;
                } else {
                    GameCanvas.showRollPrompt = false;
                }
                // A non-zero first entry in animQueue means messages are waiting; they are
                // shown to human players only.
                if (GameCanvas.animQueue[0] != 0 && !GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                    GameCanvas.showMessages = true;
                } else {
                    GameCanvas.showMessages = false;
                }
                GameCanvas.hudVisible = true;
                // Returning here also skips the popup and transition handling, the deferredTurnState
                // commit and the intro counter below. A deferred transition therefore stays
                // pending until a frame runs while the canvas is visible.
                if (GameCanvas.isPaused) {
                    return;
                }
                LevelBuilder.renderScene(GameCanvas.graphics);
                if (!GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                    // The throw: the die flies along the path stepPath computes. Before it, the
                    // die waits at the bottom of the screen.
                    if (GameCanvas.showRollPrompt) {
                        GameCanvas.drawPathMarker();
                    } else if (GameCanvas.showDice) {
                        if (GameCanvas.diceShaking) {
                            GameCanvas.drawIcon(233, 0);
                        }
                        GameCanvas.drawFooter();
                    }
                }
                if (GameCanvas.eventOverlay) {
                    // The clip limits drawing to the band from y 20 to y 300 on the 240x320
                    // screen, between the top and bottom bars.
                    GameCanvas.graphics.setClip(0, 20, 240, 280);
                    if (!GameCanvas.eventIntroDone) {
                        GameCanvas.addParticle(2);
                        GameCanvas.addParticle(1);
                        GameCanvas.addParticle(0);
                    }
                    GameCanvas.updateSparks();
                    GameCanvas.updateParticles();
                    // The event overlay ends once turnCount reaches 4 and play is back with
                    // eventPlayer.
                    if (GameCanvas.turnCount / 2 >= 2 && GameCanvas.playerIndex == GameCanvas.eventPlayer) {
                        GameCanvas.eventIntroDone = true;
                        GameCanvas.eventActive = false;
                    }
                }
                if (GameCanvas.showEventPopup) {
                    GameCanvas.drawEventPopup();
                    GameCanvas.updateEffects(true, 320, true);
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
                    GameCanvas.drawBottomBar(!GameCanvas.fullScreen);
                }
                if (GameCanvas.redrawBottomBar) {
                    GameCanvas.redrawBottomBar = false;
                    GameCanvas.drawTopBar(!GameCanvas.fullScreen, GameCanvas.showBottomInfo);
                }
                if (GameCanvas.letterbox) {
                    // Letterbox bars are 15 pixels tall, drawn at y 20 and y 285 inside the band.
                    GameCanvas.fillRectColor(0, 20, 240, 15, 0);
                    GameCanvas.fillRectColor(0, 285, 240, 15, 0);
                    if (!GameCanvas.showBonusPanel) {
                        GameCanvas.drawLetterbox();
                    }
                }
                // A confirmed dialog jumps to pendingKey both at once and as the deferred
                // state, on dialogValue. The dialog is closed either way.
                if (GameCanvas.clipFull) {
                    if (GameCanvas.pendingTurn) {
                        GameCanvas.stateInitialized = false;
                        GameCanvas.deferredTurnState = GameCanvas.subState = GameCanvas.pendingKey;
                        setGameState(GameCanvas.dialogValue);
                        GameCanvas.clipFull = false;
                    } else {
                        GameCanvas.clipFull = false;
                    }
                }
                // The first focus frame centres the camera. A trapped player keeps pose 20; any
                // other player restarts the music, resets the keys and clears turnInProgress.
                if (GameCanvas.focusPlayer) {
                    if (!GameCanvas.focusStarted) {
                        GameCanvas.focusCamera(GameCanvas.playerIndex, true);
                        if (GameCanvas.units[GameCanvas.playerIndex].trapped) {
                            GameCanvas.animateUnit(GameCanvas.playerIndex, 20);
                        } else {
                            GameCanvas.playMusic(4, false);
                            GameCanvas.clearState();
                            GameCanvas.turnInProgress = false;
                        }
                        GameCanvas.focusStarted = true;
                    } else if (!GameCanvas.skipFocus && !GameCanvas.cpuThinking) {
                        GameCanvas.focusUnit(GameCanvas.playerIndex, !GameCanvas.unitFlags[GameCanvas.playerIndex - 1]);
                    }
                } else if (GameCanvas.hudVisible && !GameCanvas.fullScreen && !GameCanvas.overlayVisible) {
                    if (GameCanvas.redrawPlayerInfo) {
                        GameCanvas.redrawPlayerInfo = false;
                        GameCanvas.drawBadge(GameCanvas.playerIndex, true);
                    }
                    if (!GameCanvas.unitFlags[GameCanvas.playerIndex - 1] && !GameCanvas.focusPlayer && GameCanvas.challengeMode && !GameCanvas.dialogShown && GameCanvas.subState == 6 || GameCanvas.showSoftKeys) {
                        GameCanvas.drawHud2();
                    }
                    if (!GameCanvas.unitFlags[GameCanvas.playerIndex - 1] && GameCanvas.showDice && LevelBuilder.tileCacheReady) {
                        SpriteSet.bold = true;
                        GameCanvas.labelSprites[0].measureText(GloftDEHO.getString(313));
                        // The background box is centred on x 120 with 3 pixels of padding on each
                        // side, so text 50 wide gives x 92 and width 56.
                        GameCanvas.fillRectColor(120 - (SpriteSet.textWidth + 6) / 2, 34, SpriteSet.textWidth + 6, 9, 1089535);
                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(313), 120, 40, 3, 1, true);
                    }
                    if (GameCanvas.showPlayerPanel) {
                        GameCanvas.drawUnitCard(GameCanvas.playerIndex, 0, 0, GameCanvas.unitFlags[GameCanvas.playerIndex - 1], true, GameCanvas.unitFlags[GameCanvas.playerIndex - 1]);
                        GameCanvas.drawSprite(GameCanvas.graphics, 39, 19, 8, 320, GameCanvas.buttonSprites, true);
                    }
                    if ((GameCanvas.showRollHint || GameCanvas.lastMessage) && GameCanvas.keyStates[14] >= 0) {
                        GameCanvas.drawTopBar(false, 304);
                    }
                    if (GameCanvas.showDiceIcon) {
                        GameCanvas.drawItemCounter(GameCanvas.countUnitSlots(GameCanvas.playerIndex));
                    }
                }
                if (GameCanvas.showResultText) {
                    GameCanvas.graphics.setClip(0, 20, 240, 280);
                    if (!GameCanvas.wonRound) {
                        // The text is drawn twice, 50 pixels above the player: first with style 0
                        // offset one pixel right and down, then with style 1 in place, which gives
                        // a drop shadow.
                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(140), GameCanvas.units[GameCanvas.playerIndex].screenPos[0] + 1, GameCanvas.units[GameCanvas.playerIndex].screenPos[1] - 50 + 1, 3, 0, true);
                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(140), GameCanvas.units[GameCanvas.playerIndex].screenPos[0], GameCanvas.units[GameCanvas.playerIndex].screenPos[1] - 50, 3, 1, true);
                    } else {
                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(141), GameCanvas.units[GameCanvas.playerIndex].screenPos[0] + 1, GameCanvas.units[GameCanvas.playerIndex].screenPos[1] - 50 + 1, 3, 0, true);
                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(141), GameCanvas.units[GameCanvas.playerIndex].screenPos[0], GameCanvas.units[GameCanvas.playerIndex].screenPos[1] - 50, 3, 1, true);
                    }
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                }
                if (!GameCanvas.dialogShown && (GameCanvas.scoreUpdating || GameCanvas.coinCreditPending)) {
                    // Only the updaters whose flag and player side (human or CPU) match are
                    // called. A true result from any of them plays the reward animation once,
                    // guarded by rewardApplied. Both flags clear after that animation finishes.
                    if (!GameCanvas.rewardApplied && (GameCanvas.scoreUpdating && !GameCanvas.unitFlags[GameCanvas.playerIndex - 1] && GameCanvas.updateScore(GameCanvas.playerIndex) || GameCanvas.scoreUpdating && GameCanvas.unitFlags[GameCanvas.playerIndex - 1] && GameCanvas.updateCpuScore(GameCanvas.playerIndex)
                            || GameCanvas.coinCreditPending && !GameCanvas.unitFlags[GameCanvas.playerIndex - 1] && GameCanvas.animateResult(GameCanvas.playerIndex, GameCanvas.tileValue) || GameCanvas.coinCreditPending && GameCanvas.unitFlags[GameCanvas.playerIndex - 1] && GameCanvas.updateCpuCoins(GameCanvas.playerIndex, GameCanvas.tileValue))) {
                        // Humans get animation 2 unless a card was used, while playedCheer plays
                        // animation 20 on either side.
                        if (!GameCanvas.cardUsed && !GameCanvas.playedCheer) {
                            if (!GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                GameCanvas.playUnitAnim(GameCanvas.playerIndex, 2, 1, -1);
                            }
                        } else if (GameCanvas.playedCheer) {
                            GameCanvas.playUnitAnim(GameCanvas.playerIndex, 20, 1, -1);
                        }
                        GameCanvas.playedCheer = false;
                        GameCanvas.rewardApplied = true;
                    }
                    if (GameCanvas.rewardApplied && !GameCanvas.bonusPending) {
                        GameCanvas.scoreUpdating = false;
                        GameCanvas.coinCreditPending = false;
                        GameCanvas.rewardApplied = false;
                    }
                }
                if (GameCanvas.showMessages && !GameCanvas.overlayVisible) {
                    GameCanvas.messageOffset = 0;
                    GameCanvas.drawHintTicker();
                }
                if (GameCanvas.cardMenuOpen) {
                    GameCanvas.units[GameCanvas.playerIndex].updateScreenPos();
                    if (GameCanvas.cardMenuOpening) {
                        // animateCardMenu reports when the opening animation has finished. For a
                        // CPU, the card choice comes from cpuPickCard.
                        GameCanvas.cardMenuOpening = !GameCanvas.animateCardMenu(GameCanvas.units[GameCanvas.playerIndex].screenPos[0], GameCanvas.units[GameCanvas.playerIndex].screenPos[1], GameCanvas.cardMenuStyle);
                    } else if (!GameCanvas.cardChosen) {
                        GameCanvas.units[GameCanvas.playerIndex].updateScreenPos();
                        if (!GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                            GameCanvas.drawCardMenu(GameCanvas.units[GameCanvas.playerIndex].screenPos[0], GameCanvas.units[GameCanvas.playerIndex].screenPos[1], GameCanvas.playerIndex, GameCanvas.cardIndex);
                        } else {
                            GameCanvas.cardChosen = GameCanvas.cpuPickCard(GameCanvas.playerIndex, GameCanvas.units[GameCanvas.playerIndex].screenPos[0], GameCanvas.units[GameCanvas.playerIndex].screenPos[1], GameCanvas.equipSlot);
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
                    GameCanvas.paintPhase();
                }
                if (GameCanvas.showBonusResult) {
                    GameCanvas.drawBonusResult(true, 14);
                }
                if (GameCanvas.overlayVisible) {
                    GameCanvas.drawPopup();
                }
                if (GameCanvas.showStepCounter) {
                    GameCanvas.drawStepCounter();
                }
                if (GameCanvas.overlayVisible) {
                    if (GameCanvas.popupMode == 1) {
                        // Popup type 1: the first frame shows overlay 8 and cancels any deferred
                        // state. When the popup closes, screen 36 is set.
                        if (!GameCanvas.popupShown) {
                            GameCanvas.toggleOverlay(true, 8);
                            GameCanvas.deferredTurnState = -1;
                            GameCanvas.popupShown = true;
                        } else if (GameCanvas.popupClosed()) {
                            GameCanvas.popupPending = false;
                            setGameState(36);
                            GameCanvas.toggleOverlay(false, 8);
                            GameCanvas.overlayVisible = false;
                        }
                    } else if (GameCanvas.popupMode == 2 && GameCanvas.updatePopup()) {
                        GameCanvas.overlayVisible = false;
                    }
                } else if (GameCanvas.transitionActive) {
                    // The transition started by state 56 jumps to resumeTurnState on that same
                    // frame. It stamps screenTime so the target state can time its waits from it.
                    if (GameCanvas.subState == 56) {
                        GameCanvas.subState = GameCanvas.resumeTurnState;
                        GameCanvas.screenTime = (int) GameCanvas.clockMillis;
                        GameCanvas.stateInitialized = false;
                        GameCanvas.turnInProgress = true;
                    } else {
                        GameCanvas.transitionActive = false;
                    }
                }
                GameCanvas.framesInState++;
                // Deferred hand-over: a non-negative deferredTurnState replaces subState only here,
                // after the frame's logic and drawing, and it overrides any direct subState write
                // made earlier in the frame. Writing subState directly makes the new value
                // visible to the checks later in this same frame. In both cases -1 means nothing
                // is pending, and framesInState restarts at 0 on every commit.
                if (GameCanvas.deferredTurnState >= 0) {
                    GameCanvas.subState = GameCanvas.deferredTurnState;
                    GameCanvas.deferredTurnState = -1;
                    GameCanvas.framesInState = 0;
                }
                // introFrames counts frames until introDone is set, and the music starts on the
                // frame where it equals 2.
                if (!GameCanvas.introDone) {
                    GameCanvas.introFrames++;
                }
                // Runs once while spritesReset stays set. It resets the animation of every player
                // not flagged in lastLevelBlock; mask bits count from 0, while players are numbered
                // from 1.
                if (!GameCanvas.spritesReset) {
                    GameCanvas.spritesReset = true;
                    for (int i = 0; i < GameCanvas.unitCount; i++) {
                        if (!GameCanvas.notContains(GameCanvas.lastLevelBlock, i)) {
                            GameCanvas.sprites[GameCanvas.units[i + 1].typeIds[0]].setSequence(0);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }


    static final void updateMenusAndMinigames() throws Exception {
        switch (GameCanvas.screenId) {
            case 9:
                // For the first 1000 ms after messageFrames only the loading text shows. Clearing
                // stateInitialized makes the intro draw in full once that time is up.
                if (GameCanvas.elapsedSince(GameCanvas.messageFrames) < 1000) {
                    GameCanvas.drawLoadingScreen(GloftDEHO.getString(52), true);
                    GameCanvas.stateInitialized = false;
                    return;
                }
                // After a pause (screenInvalidated) the intro is drawn in full again.
                if (GameCanvas.screenInvalidated) {
                    GameCanvas.stateInitialized = false;
                }
                if (!GameCanvas.stateInitialized) {
                    GameCanvas.drawMessageBox(97, 231, 12, 98, 13, 99, true, 9);
                    GameCanvas.stateInitialized = true;
                    return;
                }
                // Loading runs once per visit. minigameStageLoaded guards it and is cleared when play
                // starts.
                if (!GameCanvas.minigameStageLoaded) {
                    GameCanvas.loadStageCFull();
                    // The soft-key queue may still hold the level end's prompt, whose sprite 41
                    // was freed by the unload before the minigame; the round starts with it empty.
                    GameCanvas.clearItems();
                    System.gc();
                    GameCanvas.targetY2 = 0;
                    GameCanvas.generateBoard();
                    // The cursor starts on the bottom-right cell, row 3 and column 6, which is
                    // also where the solve trace begins.
                    GameCanvas.loadStep = 3;
                    GameCanvas.cursorIndex = 6;
                    GameCanvas.pipePrevCursorRow = 3;
                    GameCanvas.pipePrevCursorCol = 6;
                    GameCanvas.clearVisited();
                    GameCanvas.walkPath(6, 3, 1, 0, 0, 4);
                    GameCanvas.walkPath(0, 0, 4, 6, 3, 1);
                    GameCanvas.minigameStageLoaded = true;
                    ScreenUtil.log("**** AFTER LOADING MIKE MINIGAME ****");
                }
                GameCanvas.drawMessageBox(97, 231, 12, 98, 13, 99, false, 9);
                // minigameStageLoaded is set only after the board is built, so confirm cannot start the
                // round before loading has run.
                if (GameCanvas.keyStates[5] < 0 && GameCanvas.minigameStageLoaded) {
                    setGameState(10);
                    GameCanvas.stateInitialized = false;
                    GameCanvas.minigameStageLoaded = false;
                    GameCanvas.playing = true;
                    GameCanvas.paused22 = false;
                    GameCanvas.bonusPending = false;
                    GameCanvas.pipeMoveLocked = false;
                    GameCanvas.milestoneStep = 0;
                    GameCanvas.value276 = 0;
                    // The start time is kept as an int, and all timer arithmetic in state 10
                    // subtracts it from the clock. A positive value means a timed round; -1 means
                    // an untimed one.
                    GameCanvas.unlockedLevel = (int) GameCanvas.clockMillis;
                    GameCanvas.drawPanel(false, false);
                    GameCanvas.drawGrid(0, false);
                    GameCanvas.drawCells(false);
                    GameCanvas.drawBoard(0);
                    GameCanvas.drawTileSprite(GameCanvas.loadStep, GameCanvas.cursorIndex);
                    GameCanvas.drawTimerBar(0);
                    if (GameCanvas.targetY2 == 1) {
                        GameCanvas.drawCell(-1, 1, false);
                        GameCanvas.drawTileIcon(-1, 1, GameCanvas.currentBits);
                    }
                    GameCanvas.drawHud2();
                    GameCanvas.drawPipeHud();
                    GameCanvas.pauseKeyArmed = false;
                }
                break;
            case 10:
                if (GameCanvas.screenInvalidated) {
                    GameCanvas.drawPanel(false, false);
                    GameCanvas.paused22 = true;
                    GameCanvas.playing = true;
                }
                if (GameCanvas.unlockedLevel <= -1 && GameCanvas.keyStates[13] < 0) {
                    GameCanvas.stateInitialized = false;
                    setGameState(14);
                }
                // Despite its name, timeLeft is milliseconds since the round started, not time
                // remaining: start 10000 and clock 35500 give 25500. With unlockedLevel at -1 it
                // is just the clock plus one, which is why every timed check below also tests
                // unlockedLevel.
                GameCanvas.timeLeft = (int) (GameCanvas.clockMillis - GameCanvas.unlockedLevel);
                // Held moves repeat: a held direction moves once, then pipeMoveLocked blocks further
                // moves until 300 ms after pipeMoveTime.
                if (GameCanvas.pipeMoveLocked && (int) (GameCanvas.clockMillis - GameCanvas.pipeMoveTime) >= 300) {
                    GameCanvas.pipeMoveLocked = false;
                }
                // Past 25000 ms, the timer is redrawn in warning style during the first 100 ms of
                // each second (26050 % 1000 = 50). Otherwise it is redrawn once in normal style,
                // so it flashes once a second.
                if (GameCanvas.unlockedLevel != -1 && GameCanvas.unlockedLevel >= 0 && GameCanvas.timeLeft % 1000 < 100 && GameCanvas.timeLeft > 25000) {
                    GameCanvas.paused22 = true;
                    GameCanvas.pipeGridNormalDrawn = false;
                    GameCanvas.pipeGridWarnColor = true;
                } else if (!GameCanvas.pipeGridNormalDrawn) {
                    GameCanvas.paused22 = true;
                    GameCanvas.pipeGridNormalDrawn = true;
                    GameCanvas.pipeGridWarnColor = false;
                }
                if (GameCanvas.paused22) {
                    GameCanvas.drawGrid(GameCanvas.timeLeft, GameCanvas.pipeGridWarnColor);
                    GameCanvas.drawCells(false);
                    GameCanvas.drawBoard(GameCanvas.timeLeft);
                    GameCanvas.paused22 = false;
                }
                if (GameCanvas.playing) {
                    GameCanvas.drawCells(true);
                    GameCanvas.drawBoard(GameCanvas.timeLeft);
                    GameCanvas.playing = false;
                }
                // The old cursor cell is redrawn before the stored position is updated, so the old
                // cursor image is painted over.
                if (GameCanvas.pipePrevCursorCol != GameCanvas.cursorIndex || GameCanvas.pipePrevCursorRow != GameCanvas.loadStep) {
                    GameCanvas.redrawCell(GameCanvas.pipePrevCursorRow, GameCanvas.pipePrevCursorCol);
                    GameCanvas.pipePrevCursorCol = GameCanvas.cursorIndex;
                    GameCanvas.pipePrevCursorRow = GameCanvas.loadStep;
                }
                GameCanvas.checkMilestones();
                if (GameCanvas.bonusPending) {
                    GameCanvas.drawPanel(true, true);
                    if (GameCanvas.targetY2 == 1) {
                        GameCanvas.boardRedraw = true;
                    }
                }
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                if (GameCanvas.boardRedraw) {
                    GameCanvas.drawCell(-1, 1, false);
                    GameCanvas.drawTileIcon(-1, 1, GameCanvas.currentBits);
                    GameCanvas.boardRedraw = false;
                }
                GameCanvas.redrawCell(GameCanvas.loadStep, GameCanvas.cursorIndex);
                GameCanvas.drawTileSprite(GameCanvas.loadStep, GameCanvas.cursorIndex);
                if (GameCanvas.unlockedLevel != -1 && GameCanvas.unlockedLevel > 0) {
                    GameCanvas.drawTimerBar(GameCanvas.timeLeft);
                }
                GameCanvas.drawProgress(GameCanvas.timeLeft);
                if (!GameCanvas.pipeMoveLocked) {
                    // Directions read the held state (above 0). Rotate or place reads a negative
                    // state, so it acts once per press. A blocked move at the board edge still
                    // starts the 300 ms lock.
                    if (GameCanvas.keyStates[4] > 0) {
                        if (GameCanvas.cursorIndex < 6) {
                            GameCanvas.pipePrevCursorCol = GameCanvas.cursorIndex;
                            GameCanvas.cursorIndex++;
                        }
                        GameCanvas.pipeMoveLocked = true;
                        GameCanvas.pipeMoveTime = (int) GameCanvas.clockMillis;
                    } else if (GameCanvas.keyStates[3] > 0) {
                        if (GameCanvas.cursorIndex > 0) {
                            GameCanvas.pipePrevCursorCol = GameCanvas.cursorIndex;
                            GameCanvas.cursorIndex--;
                        }
                        GameCanvas.pipeMoveLocked = true;
                        GameCanvas.pipeMoveTime = (int) GameCanvas.clockMillis;
                    } else if (GameCanvas.keyStates[1] > 0) {
                        if (GameCanvas.loadStep > 0) {
                            GameCanvas.pipePrevCursorRow = GameCanvas.loadStep;
                            GameCanvas.loadStep--;
                        }
                        GameCanvas.pipeMoveLocked = true;
                        GameCanvas.pipeMoveTime = (int) GameCanvas.clockMillis;
                    } else if (GameCanvas.keyStates[2] > 0) {
                        if (GameCanvas.loadStep < 3) {
                            GameCanvas.pipePrevCursorRow = GameCanvas.loadStep;
                            GameCanvas.loadStep++;
                        }
                        GameCanvas.pipeMoveLocked = true;
                        GameCanvas.pipeMoveTime = (int) GameCanvas.clockMillis;
                    } else if (GameCanvas.keyStates[5] < 0) {
                        // In targetY2 0 the piece under the cursor is rotated in place. In targetY2 1 a
                        // piece is placed and the flow recomputed, so the flow redraw is flagged.
                        if (GameCanvas.targetY2 == 0) {
                            // The grid is stored row by row with 7 columns (cursorIndex 0..6) and 4
                            // rows (loadStep 0..3), so row 2, column 5 is index 2 * 7 + 5 = 19.
                            GameCanvas.pipeTiles[GameCanvas.loadStep * 7 + GameCanvas.cursorIndex] = GameCanvas.rotateBits(GameCanvas.pipeTiles[GameCanvas.loadStep * 7 + GameCanvas.cursorIndex], 1);
                        } else if (GameCanvas.targetY2 == 1) {
                            GameCanvas.setTile(GameCanvas.cursorIndex, GameCanvas.loadStep);
                            GameCanvas.pickTileType();
                            GameCanvas.boardRedraw = true;
                        }
                        // Visited marks are cleared before every pair of traces, here and when the
                        // board is set up. Only the first trace's result decides a solve; the
                        // reverse trace's result is ignored.
                        GameCanvas.clearVisited();
                        // A connection from cell (6, 3), where the cursor starts, to cell (0, 0)
                        // ends the round as won. pipeRoundWon and resultTime are set before state
                        // 12 so the result screens can time from here.
                        if (GameCanvas.walkPath(6, 3, 1, 0, 0, 4)) {
                            GameCanvas.pipeRoundWon = true;
                            GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                            GameCanvas.redrawCell(GameCanvas.loadStep, GameCanvas.cursorIndex);
                            GameCanvas.drawProgress(0);
                            setGameState(12);
                        }

                        GameCanvas.pipeMoveLocked = true;
                        GameCanvas.pipeMoveTime = (int) GameCanvas.clockMillis;

                        GameCanvas.walkPath(0, 0, 4, 6, 3, 1);
                        GameCanvas.playing = true;
                    }

                }
                if (GameCanvas.keyStates[13] < 0) {
                    GameCanvas.stateInitialized = false;
                    setGameState(14);
                }
                // The round is lost after 50000 ms. The check needs a started timer, so a board
                // reopened with unlockedLevel at -1 never times out. It runs after the solve check
                // in the same frame.
                if (GameCanvas.timeLeft > 50000 && GameCanvas.unlockedLevel != -1 && GameCanvas.unlockedLevel > 0) {
                    GameCanvas.pipeRoundWon = false;
                    setGameState(12);
                }
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                GameCanvas.drawHud2();
                GameCanvas.drawTopBar(false, 18);
                GameCanvas.presentFrame();
                break;
            case 11:
                if (GameCanvas.screenInvalidated) {
                    GameCanvas.redrawPaused();
                    if (GameCanvas.pipeRoundWon == false) {
                        GameCanvas.drawPipeHud();
                    }
                } else {
                    boolean menuShown = false;
                    if (GameCanvas.stateInitialized == false) {
                        // stateInitialized makes resultTime get stamped only once, on the first frame of
                        // this screen.
                        GameCanvas.stateInitialized = true;
                        GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                    }
                    if (GameCanvas.pipeRoundWon == true) {
                        GameCanvas.drawPanel(true, false);
                        GameCanvas.graphics.setClip(0, 61, 240, 54);
                        GameCanvas.maybeSpawnSpark();
                        GameCanvas.updateEffects(false, 118, false);
                        if (GameCanvas.flag193 == false) {
                            GameCanvas.flag193 = true;
                        }
                        if (GameCanvas.bonusPending == false) {
                            GameCanvas.drawWinAnimation();
                        } else {
                            GameCanvas.drawMessage();
                        }
                        GameCanvas.milestoneStep = 10;
                        if (GameCanvas.keyStates[13] < 0) {
                            GameCanvas.stateInitialized = false;
                            setGameState(14);
                        }
                    } else {
                        GameCanvas.drawRain();
                        // After a loss, the two-item menu appears only 2000 ms after resultTime.
                        if (GameCanvas.elapsedSince(GameCanvas.resultTime) > 2000) {
                            menuShown = true;
                            GameCanvas.pipeMoveLocked = false;

                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.drawOptionList(215, true, 156, 2, GameCanvas.menuCursor, -1, 48, 204, 144, true, 0);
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

                            GameCanvas.drawBanner(false, false);
                        }
                    }

                    GameCanvas.graphics.setClip(0, 0, 240, 320);

                    if (GameCanvas.pipeRoundWon == true) {
                        GameCanvas.drawHud2();
                        // The menu soft keys are drawn 16 pixels higher, and the translation is
                        // undone straight after so later drawing is not shifted.
                        GameCanvas.graphics.translate(0, -16);
                        GameCanvas.drawBanner(false, false);
                        GameCanvas.graphics.translate(0, 16);
                        GameCanvas.drawTopBar(false, 18);
                    }

                    // Confirm is accepted at once after a win, but after a loss only once the menu
                    // is on screen.
                    if (GameCanvas.keyStates[5] < 0 && ((GameCanvas.pipeRoundWon == false && menuShown == true) || (GameCanvas.pipeRoundWon == true))) {
                        // Item 0 of the loss menu retries. Item 1, or any confirm after a win,
                        // leaves through state 14.
                        if (GameCanvas.pipeRoundWon == false && GameCanvas.menuCursor != 1) {
                            // Retry keeps the current board and turns the timer off by setting
                            // unlockedLevel to -1. Every timed check in state 10 skips that value.
                            GameCanvas.unlockedLevel = -1;
                            GameCanvas.bonusPending = false;
                            setGameState(10);
                            GameCanvas.clearVisited();
                            GameCanvas.walkPath(6, 3, 1, 0, 0, 4);
                            GameCanvas.walkPath(0, 0, 4, 6, 3, 1);
                            GameCanvas.drawPanel(false, false);
                            GameCanvas.drawGrid(0, false);
                            GameCanvas.drawCells(false);
                        } else {
                            GameCanvas.clearState();
                            GameCanvas.graphics.translate(-GameCanvas.graphics.getTranslateX(), -GameCanvas.graphics.getTranslateY());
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
                GameCanvas.walkPath(0, 0, 4, 6, 3, 1);
                GameCanvas.drawCells(false);
                GameCanvas.drawBoard(GameCanvas.timeLeft);
                GameCanvas.drawFinalLine();
                GameCanvas.clearState();
                GameCanvas.setItem(0, 0, 99, 0, 3);
                GameCanvas.flag193 = false;
                GameCanvas.bonusPending = false;
                GameCanvas.listMeasured = false;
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
                GameCanvas.drawHud2();
                GameCanvas.drawTopBar(false, 18);
                GameCanvas.presentFrame();
                break;
            case 13:
                if (GameCanvas.screenInvalidated) {
                    GameCanvas.redrawPaused();
                } else if (GameCanvas.pipeRoundWon == true) {
                    // When the win animation ends, the same two-layer bar is drawn at this spot
                    // and the result screen (state 11) follows.
                    if (GameCanvas.updateSelection()) {
                        GameCanvas.graphics.setColor(6336728);
                        GameCanvas.graphics.fillRect(45, 116, 6, 13);
                        GameCanvas.graphics.setColor(11591928);
                        GameCanvas.graphics.fillRect(46, 116, 4, 13);
                        setGameState(11);
                    }
                    GameCanvas.drawTopBar(false, 18);
                    if (GameCanvas.keyStates[13] < 0) {
                        GameCanvas.stateInitialized = false;
                        setGameState(14);
                    }
                } else {
                    GameCanvas.drawRain();
                    // resultTime is restamped here so the 2000 ms menu delay in state 11 counts
                    // from the end of the fail animation. menuCursor 0 preselects retry.
                    if (GameCanvas.rainDone) {
                        GameCanvas.pipeRoundWon = false;
                        GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                        GameCanvas.menuCursor = 0;
                        GameCanvas.pipeGridNormalDrawn = false;
                        setGameState(11);
                    }
                }
                GameCanvas.presentFrame();
                break;
            case 14:
                GameCanvas.pauseKeyArmed = false;
                // Unloading takes two frames. The first only draws the loading bar, so it is on
                // screen before the blocking unload on the next frame.
                if (!GameCanvas.stateInitialized) {
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    GameCanvas.needsRedraw = false;
                    GameCanvas.cursorOffset = 1;
                    GameCanvas.drawHeader(false, false);
                    GameCanvas.stateInitialized = true;
                } else {
                    GameCanvas.unloadStep = 0;
                    // unloadStage is called until it sets unloadStep to -1; nothing else in this
                    // loop ends it.
                    while (GameCanvas.unloadStep != -1) {
                        GameCanvas.unloadStage(false);
                    }
                    ScreenUtil.log("AFTER MASSIVE UNLOADING AFTER PIPE GAME");
                    GameCanvas.returnToGame();
                }
                // The runner's right soft key also leaves through here: its 10 frames a second
                // end as in state 23.
                GameCanvas.frameLimit = -1;
                break;
            case 21:
                if (GameCanvas.screenInvalidated) {
                    GameCanvas.stateInitialized = false;
                }
                if (GameCanvas.elapsedSince(GameCanvas.messageFrames) < 1000) {
                    GameCanvas.drawLoadingScreen(GloftDEHO.getString(52), true);
                    GameCanvas.stateInitialized = false;
                } else if (!GameCanvas.stateInitialized) {
                    GameCanvas.drawMessageBox(101, 230, 15, 102, 13, 103, true, 9);
                    GameCanvas.stateInitialized = true;
                } else {
                    if (!GameCanvas.minigameStageLoaded) {
                        GameCanvas.loadStageDFull();
                        System.gc();
                        GameCanvas.minigameStageLoaded = true;
                    }
                    GameCanvas.drawMessageBox(101, 230, 15, 102, 13, 103, false, 9);
                    if (GameCanvas.keyStates[5] < 0 && GameCanvas.minigameStageLoaded) {
                        setGameState(22);
                        GameCanvas.resetLevel();
                        GameCanvas.runnerPhaseStartTime = (int) GameCanvas.clockMillis;
                        GameCanvas.pauseKeyArmed = false;
                    }
                }
                // frameLimit is set to 10 on every frame of this intro. Leaving through state 23
                // sets it back to -1.
                GameCanvas.frameLimit = 10;
                break;
            case 22:
                // phase2 0 is live play, timed from listStart. Phases 1 and 2 redraw the
                // game frozen at prevPhase and then run a closing sequence.
                if (GameCanvas.phase2 == 0) {
                    GameCanvas.updateMovement(GameCanvas.elapsedSince(GameCanvas.runnerPhaseStartTime));
                    GameCanvas.updateScroll(GameCanvas.elapsedSince(GameCanvas.runnerPhaseStartTime), true);
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    GameCanvas.drawLives();
                    GameCanvas.drawProgressBar(GameCanvas.elapsedSince(GameCanvas.runnerPhaseStartTime));
                } else if (GameCanvas.phase2 == 1) {
                    GameCanvas.playerY = 240;
                    GameCanvas.blinkState = true;
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 240, 320);
                    GameCanvas.updateScroll(GameCanvas.prevPhase, false);
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    // For phaseCounter 0..40 the caption plays. After that the message box waits
                    // for confirm and leaves through state 23.
                    if (GameCanvas.phaseCounter <= 40) {
                        GameCanvas.playerFrame = 9;
                        GameCanvas.transitionStart2 = 10;
                        GameCanvas.drawSprite(GameCanvas.graphics, 26, 3, 0, 320, GameCanvas.buttonSprites, true);
                        GameCanvas.drawTextAuto(105, 0, 0, true);
                        GameCanvas.effectsActive = true;
                        GameCanvas.actionDone = false;
                    } else {
                        GameCanvas.actionDone = false;
                        GameCanvas.drawHeaderRow(108, 0);
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.stateInitialized = false;
                            setGameState(23);
                        }
                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(9), 120, 310, 3, 1, true);
                    }
                    GameCanvas.drawTopBar(false, 18);
                    GameCanvas.phaseCounter++;
                } else if (GameCanvas.phase2 == 2) {
                    GameCanvas.playerY = 240;
                    GameCanvas.blinkState = true;
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 240, 320);
                    GameCanvas.updateScroll(GameCanvas.prevPhase, false);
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
                        GameCanvas.transitionStart2 = 10;
                        GameCanvas.drawSprite(GameCanvas.graphics, 26, 4, 0, 320, GameCanvas.buttonSprites, true);
                        GameCanvas.drawTextAuto(106, 0, 0, true);
                        GameCanvas.actionDone = false;
                    } else {
                        GameCanvas.drawHeaderRow(107, 0);
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.stateInitialized = false;
                            setGameState(23);
                        }
                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(9), 120, 310, 3, 1, true);
                    }

                    GameCanvas.drawTopBar(false, 18);
                    GameCanvas.phaseCounter++;
                }
                if (GameCanvas.effectsActive) {
                    GameCanvas.maybeSpawnSpark();
                    GameCanvas.updateEffects(true, 320, true);
                }
                if (GameCanvas.keyStates[13] < 0) {
                    GameCanvas.stateInitialized = false;
                    setGameState(14);
                }
                break;
            case 23:
                GameCanvas.pauseKeyArmed = false;
                if (!GameCanvas.stateInitialized) {
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    GameCanvas.needsRedraw = false;
                    GameCanvas.cursorOffset = 0;
                    GameCanvas.drawHeader(false, false);
                    GameCanvas.stateInitialized = true;
                } else {
                    // Unlike state 14, this frees the minigame data before the step-by-step
                    // unload.
                    GameCanvas.unloadMinigame();
                    GameCanvas.unloadStep = 0;
                    while (GameCanvas.unloadStep != -1) {
                        GameCanvas.unloadStage(false);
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
                // stateInitialized makes the scene draw only once as the transition backdrop. State 32
                // clears the flag when the transition ends.
                if (GameCanvas.stateInitialized == false) {
                    GameCanvas.stateInitialized = true;
                    LevelBuilder.renderScene(GameCanvas.graphics);
                }
                if (GameCanvas.transitionDone == false) {
                    GameCanvas.stepTransition(-1);
                }
                GameCanvas.buttonState = 0;
                GameCanvas.drawTopBar(true, GameCanvas.showTopBarStars);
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
                    GameCanvas.drawTopBar(false, GameCanvas.showTopBarStars);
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
                if (GameCanvas.stateInitialized == false) {
                    GameCanvas.stateInitialized = true;
                    LevelBuilder.renderScene(GameCanvas.graphics);
                }
                if (GameCanvas.transitionDone == false) {
                    GameCanvas.stepTransition(-1);
                    GameCanvas.graphics.setClip(120, 0, 120, 20);
                    GameCanvas.drawTopBar(false, GameCanvas.showTopBarStars);
                    GameCanvas.graphics.setClip(0, 0, 120, 20);
                    GameCanvas.drawBottomBar(false);
                } else {
                    GameCanvas.graphics.setClip(0, 20, 240, 280);
                    // On completion the target state takes its substep from nextSubState, and the
                    // per-screen flags are reset so it starts fresh.
                    setGameState(GameCanvas.nextScreen);
                    GameCanvas.bgCached = false;
                    GameCanvas.stateInitialized = false;
                    GameCanvas.subState = GameCanvas.nextSubState;
                    GameCanvas.loadPhase = -1;
                    GameCanvas.stateStartTime = (int) GameCanvas.clockMillis;
                    GameCanvas.stateInitialized = false;
                }
                break;
            case 45:
                // playerIndex counts from 1 while unitFlags is indexed from 0, so playerIndex
                // must be at least 1.
                boolean autoPlay = GameCanvas.unitFlags[GameCanvas.playerIndex - 1];
                switch (GameCanvas.subState) {
                    case 156:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.actionDone = false;
                            GameCanvas.listMeasured = false;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.menuCursor = 0;
                            GameCanvas.setBlink(true);
                            GameCanvas.autoStepTime = (int) GameCanvas.clockMillis;
                            GameCanvas.stageChoice = -1;
                        }
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawTopBar(true, GameCanvas.showTopBarStars);
                        GameCanvas.drawBottomBar(true);
                        if (GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                            GameCanvas.fillRectColor(0, 20, 240, 15, 0);
                            GameCanvas.fillRectColor(0, 285, 240, 15, 0);
                            GameCanvas.drawLetterbox();
                        }
                        GameCanvas.drawHintTicker();
                        GameCanvas.drawBadge(GameCanvas.playerIndex, true);
                        GameCanvas.drawUnitCard(GameCanvas.playerIndex, 0, 0, GameCanvas.unitFlags[GameCanvas.playerIndex - 1], true, GameCanvas.unitFlags[GameCanvas.playerIndex - 1]);
                        if (GameCanvas.unitFlags[GameCanvas.playerIndex - 1] == false && GameCanvas.keyStates[14] >= 0) {
                            GameCanvas.drawFrame(false);
                        }
                        boolean confirmed = false;
                        boolean cancelled = false;
                        if (autoPlay) {
                            // While stageChoice is -1, planMove picks the entry and hintVisible is
                            // cleared every frame.
                            if (GameCanvas.stageChoice == -1) {
                                GameCanvas.planMove(true, true, true);
                                GameCanvas.hintVisible = false;
                            }
                            // the automatic choice moves one entry every half second
                            if ((int) (GameCanvas.clockMillis - GameCanvas.autoStepTime) >= 500) {
                                // If stageChoice is still -1 after 500 ms, the menu is cancelled.
                                // Otherwise the cursor steps one entry toward stageChoice every 500
                                // ms and confirms on arrival: from 0 with choice 2, the confirm
                                // comes at about 1500 ms.
                                if (GameCanvas.stageChoice == -1) {
                                    cancelled = true;
                                } else if (GameCanvas.stageChoice > GameCanvas.menuCursor) {
                                    GameCanvas.menuCursor++;
                                } else if (GameCanvas.stageChoice < GameCanvas.menuCursor) {
                                    GameCanvas.menuCursor--;
                                } else {
                                    confirmed = true;
                                }
                                GameCanvas.autoStepTime = (int) GameCanvas.clockMillis;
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
                            if (GameCanvas.affordableCost(GameCanvas.playerIndex, GameCanvas.menuCursor) == -1) {
                                GameCanvas.waiting = true;
                                GameCanvas.cursorRow = (int) GameCanvas.clockMillis;
                                closeMenu = false;
                            } else {
                                switch (GameCanvas.menuCursor) {
                                    case 0:
                                        setGameState(8);
                                        GameCanvas.tileKind = 1;
                                        GameCanvas.stateInitialized = false;
                                        GameCanvas.cameraReset = true;
                                        GameCanvas.subState = 55;
                                        GameCanvas.loadPhase = 55;
                                        GameCanvas.spendGold(GameCanvas.playerIndex, 10, false);
                                        break;
                                    case 1:
                                        GameCanvas.startCutscene(4, false);
                                        GameCanvas.altResultText = true;
                                        setGameState(8);
                                        GameCanvas.subState = 64;
                                        GameCanvas.stateInitialized = false;
                                        GameCanvas.spendGold(GameCanvas.playerIndex, 15, true);
                                        break;
                                    case 2:
                                        // Entries 2 and 4 need the opponent not knocked out
                                        // (cooldown 0). Otherwise the menu stays open and
                                        // nothing happens.
                                        if (GameCanvas.units[GameCanvas.enemyIndex].cooldown == 0) {
                                            GameCanvas.animateUnit(GameCanvas.enemyIndex, 20);
                                            setGameState(46);
                                            GameCanvas.subState = 17;
                                            GameCanvas.stateInitialized = false;
                                            GameCanvas.units[GameCanvas.enemyIndex].trapped = true;
                                            GameCanvas.units[GameCanvas.enemyIndex].hitCount = 8;
                                            GameCanvas.units[GameCanvas.enemyIndex].bubbleId = 3;
                                            // actionA and actionB are set to this screen's id (45)
                                            // and its closing step (157).
                                            GameCanvas.actionA = 45;
                                            GameCanvas.actionB = 157;
                                            GameCanvas.spendGold(GameCanvas.playerIndex, 20, true);
                                        } else {
                                            closeMenu = false;
                                        }
                                        break;
                                    case 3:
                                        GameCanvas.startDialog(5, 0);
                                        setGameState(46);
                                        GameCanvas.subState = 22;
                                        GameCanvas.stateInitialized = false;
                                        GameCanvas.actionA = 45;
                                        GameCanvas.actionB = 157;
                                        GameCanvas.spendGold(GameCanvas.playerIndex, 25, true);
                                        break;
                                    case 4:
                                        if (GameCanvas.units[GameCanvas.enemyIndex].cooldown == 0) {
                                            setGameState(46);
                                            GameCanvas.subState = 170;
                                            GameCanvas.stateInitialized = false;
                                            GameCanvas.actionA = 45;
                                            GameCanvas.actionB = 157;
                                            GameCanvas.spendGold(GameCanvas.playerIndex, 30, true);
                                        } else {
                                            closeMenu = false;
                                        }
                                        break;
                                    case 5:
                                        GameCanvas.subState = 157;
                                        break;
                                }
                            }
                            if (closeMenu) {
                                GameCanvas.closeLevelMenu();
                            }
                        } else if (cancelled) {
                            GameCanvas.subState = 157;
                        }
                        GameCanvas.updateShopMenu(confirmed);
                        break;
                    case 157:
                        // With stateInitialized clear, step 157 takes two frames: one to close the menu,
                        // one to return to state 8 at step 53. With stateInitialized already set, it
                        // returns at once.
                        if (GameCanvas.stateInitialized == false) {
                            GameCanvas.stateInitialized = true;
                            GameCanvas.closeLevelMenu();
                        } else {
                            setGameState(8);
                            GameCanvas.waitStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.subState = 53;
                            GameCanvas.stateInitialized = false;
                        }
                        break;
                }
                break;
            case 48:
                switch (GameCanvas.subState) {
                    case 101:
                        if (GameCanvas.stateInitialized == false) {
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.fillRectColor(0, 0, 240, 320, 0);
                            GameCanvas.graphics.drawImage(GameCanvas.hudImages[0], 120, 160, 3);

                            if (GameCanvas.helpItems != null) {
                                GameCanvas.helpItems = null;
                            }
                            // Every entry to this step builds a fresh 14-slot pack table.
                            GameCanvas.helpItems = new SpriteSet[14];
                            GloftDEHO.loadStringTable("/27", 0, false);
                            GloftDEHO.loadStringTableKind("/27", 3, 1, true);

                            // animStart starts the 3000 ms minimum checked when loading ends
                            // with promptShown set.
                            GameCanvas.animStart = (int) GameCanvas.clockMillis;

                            GameCanvas.stateInitialized = false;
                            GameCanvas.loadingStep = 0;
                            GameCanvas.hintShown = false;
                            GameCanvas.flag65 = true;
                            GameCanvas.subState = 102;
                        }
                        break;
                    case 102:
                        if (GameCanvas.screenInvalidated && GameCanvas.hintShown) {
                            GameCanvas.needsRedraw = true;
                        }
                        try {
                            // One loading step runs per frame so the bar can be redrawn between
                            // steps. A step that throws skips the increment and runs again on the
                            // next frame.
                            switch (GameCanvas.loadingStep) {
                                case 0:
                                    GameCanvas.loadStageEFull();
                                    GameCanvas.loadFont(0, 4);
                                    GameCanvas.initFontTable(0, GameCanvas.labelSprites[0]);
                                    break;
                                case 1:
                                    GameCanvas.loadImage("/6", 2, false);
                                    if (GameCanvas.menuValues != null) {
                                        GameCanvas.menuValues = null;
                                    }
                                    GameCanvas.menuValues = new int[3];
                                    if ((GameCanvas.promptShown)) {
                                        GameCanvas.loadImage("/6", 3, false);
                                        GameCanvas.loadImage("/6", 4, true);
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
                            GameCanvas.loadingStep++;
                        } catch (Exception exception) {
                            System.out.println("exception : " + exception);
                            exception.printStackTrace();
                        }
                        if (GameCanvas.hintShown) {
                            // Integer arithmetic: loadingStep 1, 2 and 3 give 5, 10 and 15.
                            GameCanvas.cursorOffset = (100 * GameCanvas.loadingStep / 2) / 10;
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.drawHeader(false, false);
                        } else if (GameCanvas.screenInvalidated) {
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.fillRectColor(0, 0, 240, 320, 0);
                            GameCanvas.graphics.drawImage(GameCanvas.hudImages[0], 120, 160, 3);
                        }
                        // Loading ends once steps 0..2 have run. With promptShown set, it also
                        // waits until 3000 ms after animStart and then shows the splash pages
                        // (160, 161) instead of the pending step.
                        if (GameCanvas.loadingStep >= 3 && (GameCanvas.promptShown == false || GameCanvas.clockMillis - GameCanvas.animStart >= 3000)) {
                            GameCanvas.stateInitialized = false;
                            if (GameCanvas.promptShown) {
                                GameCanvas.subState = 160;
                                GameCanvas.autoStepTime = (int) GameCanvas.clockMillis;
                            } else {
                                // Otherwise loading resumes at loadPhase. Step 106 restarts
                                // the music, and step 109 needs resetCursor first.
                                GameCanvas.subState = GameCanvas.loadPhase;
                                if (GameCanvas.subState == 106) {
                                    GameCanvas.playIfSoundOn(0, 0, 1);
                                }
                                if (GameCanvas.subState == 109) {
                                    GameCanvas.resetCursor();
                                }
                            }
                        }
                        GameCanvas.pauseKeyArmed = false;
                        break;
                    case 103:
                        if (GameCanvas.screenInvalidated) {
                            GameCanvas.stateInitialized = false;
                        }
                        if (GameCanvas.stateInitialized == false) {
                            GameCanvas.fillRectColor(0, 0, 240, 320, 0);
                            GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getStringOfKind(1, 1), 120, 58, 3, 1, true);
                            // Each choice is centred on a third of the width: group 0 gives 240 *
                            // 1 / 3 - 2 = 78 and group 1 gives 158, under the labels at 82 and
                            // 159.
                            GameCanvas.graphics.drawImage(GameCanvas.hudImages[2], 240 * (1 + GameCanvas.cursorGroup) / 3 - 2, 320 - 42, 10);
                            GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getStringOfKind(2, 1), 82, 280, 3, 1, GameCanvas.cursorGroup == 0);
                            GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getStringOfKind(3, 1), 159, 280, 3, 1, GameCanvas.cursorGroup == 1);
                            GameCanvas.stateInitialized = true;
                            GameCanvas.requestRepaint();
                        }
                        // Left or right toggles between the two choices. Clearing stateInitialized
                        // repaints the prompt.
                        if (GameCanvas.keyStates[3] < 0 || GameCanvas.keyStates[4] < 0) {
                            GameCanvas.cursorGroup = (byte) ((GameCanvas.cursorGroup + 1) % 2);
                            GameCanvas.stateInitialized = false;
                        }
                        if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[14] < 0) {
                            GameCanvas.setBlink(true);
                            // The left choice (cursorGroup 0) sets soundEnabled; the right one
                            // clears it.
                            GameCanvas.soundEnabled = GameCanvas.cursorGroup == 0;

                            GameCanvas.playIfSoundOn(0, 0, 1);
                            GameCanvas.stateInitialized = false;
                            GameCanvas.subState = 104;
                        }
                        break;
                    case 104:
                        if (GameCanvas.stateInitialized == false) {
                            GameCanvas.setBlink(true);
                            GameCanvas.stateInitialized = true;
                        }
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.setLayerFrame(2, 0, GameCanvas.helpItems);
                        GameCanvas.drawSprite(GameCanvas.graphics, 71, 0, 0, 0, GameCanvas.buttonSprites, true);
                        GameCanvas.setLayerFrame(3, 0, GameCanvas.helpItems);
                        GameCanvas.drawSprite(GameCanvas.graphics, 72, 0, 0, 160, GameCanvas.buttonSprites, true);
                        // The hint box is two pixels taller than the font metric, and the mask
                        // keeps the value in 0..255. A metric of 14 gives 16.
                        int hintHeight = (2 + GameCanvas.labelSprites[0].heights[0]) & 0xff;
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawSprite(GameCanvas.graphics, 69, 0, 120, 160, GameCanvas.buttonSprites, true);
                        GameCanvas.needsRedraw = false;
                        // Without confirm, the prompt blinks every 500 ms. Confirm moves on to the
                        // intro at step 105.
                        if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[14] >= 0) {
                            GameCanvas.blinkDue(500);
                        } else {
                            GameCanvas.blinkState = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.subState = 105;
                        }
                        if (GameCanvas.blinkState) {
                            GameCanvas.fillRectColor(60, 320 - hintHeight - 10, 120, hintHeight, 0);
                            GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getStringOfKind(5, 1), 120, 310, 33, 1, true);
                        }
                        break;
                    case 105:
                        if (GameCanvas.stateInitialized == false) {
                            GameCanvas.menuCursor = 0;
                            GameCanvas.animStart = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = true;
                        } else {
                            GameCanvas.graphics.setClip(0, 74, 240, 246);
                            GameCanvas.setLayerFrame(2, 0, GameCanvas.helpItems);
                            GameCanvas.drawSprite(GameCanvas.graphics, 71, 0, 0, 0, GameCanvas.buttonSprites, true);
                            GameCanvas.setLayerFrame(3, 0, GameCanvas.helpItems);
                            GameCanvas.drawSprite(GameCanvas.graphics, 72, 0, 0, 160, GameCanvas.buttonSprites, true);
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
                                GameCanvas.stateInitialized = false;
                                GameCanvas.subState = 106;
                                GameCanvas.playIfSoundOn(0, 0, 1);
                            }
                        }
                        break;
                    case 106:
                        if (GameCanvas.screenInvalidated) {
                            GameCanvas.stateInitialized = false;
                        }
                        int nextState = -1;
                        if (GameCanvas.stateInitialized == false) {
                            GameCanvas.requestRepaint();
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.needsRedraw = true;
                            GameCanvas.stateInitialized = true;
                        } else {
                            GameCanvas.graphics.setClip(0, 74, 240, 246);
                        }
                        // The main menu has items 0..6. Item 1 is skipped without progress
                        // (cellLevels[0] below 2), and item 2 is skipped when the extra screen is
                        // off.
                        boolean hasProgress = GameCanvas.cellLevels[0] >= 2;
                        GameCanvas.setLayerFrame(2, 0, GameCanvas.helpItems);
                        GameCanvas.drawSprite(GameCanvas.graphics, 71, 0, 0, 0, GameCanvas.buttonSprites, true);
                        GameCanvas.setLayerFrame(3, 0, GameCanvas.helpItems);
                        GameCanvas.drawSprite(GameCanvas.graphics, 72, 0, 0, 160, GameCanvas.buttonSprites, true);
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
                                    // loadPhase 0 means start over). Without progress it
                                    // asks about the save when one exists, or otherwise starts
                                    // level 0 directly.
                                    if (GameCanvas.cellLevels[0] >= 2) {
                                        GameCanvas.menuCursor = 1;
                                        GameCanvas.stateInitialized = false;
                                        GameCanvas.subState = 165;
                                        GameCanvas.loadPhase = 0;
                                    } else {
                                        if (GameCanvas.hasSavedMatch()) {
                                            GameCanvas.resumePromptMenuItem = 0;
                                            nextState = 172;
                                        } else {
                                            GameCanvas.scoreSaved = false;
                                            GameCanvas.cursorCell = 0;
                                            LevelBuilder.currentLevel = 0;
                                            GameCanvas.loadingStep = 0;
                                            GameCanvas.needsRedraw = false;
                                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                                            GameCanvas.cursorOffset = 0;
                                            GameCanvas.drawHeader(true, true);
                                            GameCanvas.needsRedraw = false;
                                            GloftDEHO.stopAllMusic();
                                            System.gc();
                                            setGameState(6);
                                            return;
                                        }
                                    }
                                    GameCanvas.scoreSaved = false;
                                    break;
                                case 1:
                                    if (GameCanvas.hasSavedMatch()) {
                                        nextState = 172;
                                        GameCanvas.resumePromptMenuItem = 1;
                                    } else {
                                        GameCanvas.scoreSaved = false;
                                        // Without a save, continue loads progress. statBars 7
                                        // and 6 are copied only while flag65 is false.
                                        nextState = 109;
                                        GameCanvas.rebuildUnlocked();
                                        if (GameCanvas.flag65 == false) {
                                            GameCanvas.baseScore = GameCanvas.statBars[7];
                                            GameCanvas.playerRank = GameCanvas.statBars[6];
                                        }
                                    }
                                    break;
                                case 2:
                                    if (GloftDEHO.extraScreenEnabled) {
                                        if (GameCanvas.helpItems != null) {
                                            GameCanvas.helpItems = null;
                                        }
                                        GameCanvas.helpItems = new SpriteSet[14];
                                        // The pack and sprite tables are replaced with empty ones
                                        // (14 and 75 slots) before the extra screen opens.
                                        if (GameCanvas.buttonSprites != null) {
                                            GameCanvas.buttonSprites = null;
                                        }
                                        GameCanvas.buttonSprites = new AnimatedSprite[75];
                                        GloftDEHO.openExtraScreen(GloftDEHO.getString(96), 0);
                                        GameCanvas.subState = 158;
                                        GameCanvas.skipIntro = true;
                                        GloftDEHO.stopAllMusic();
                                    }
                                    break;
                                case 3:
                                    nextState = 110;
                                    break;
                                case 4:
                                    nextState = 112;
                                    GameCanvas.helpFullRedraw = true;
                                    break;
                                case 5:
                                    nextState = 111;
                                    break;
                                case 6:
                                    // Item 6 asks before quitting: with loadPhase at -1,
                                    // confirming in step 165 ends the application.
                                    GameCanvas.stateInitialized = false;
                                    GameCanvas.menuCursor = 1;
                                    GameCanvas.subState = 165;
                                    GameCanvas.loadPhase = -1;
                                    break;
                            }
                        }
                        // Once the extra screen has taken over (step 158), the main menu is not
                        // drawn over it.
                        if (GameCanvas.subState != 158) {
                            GameCanvas.drawMainMenu(GameCanvas.needsRedraw);
                        }
                        if (GameCanvas.needsRedraw) {
                            GameCanvas.needsRedraw = false;
                        }
                        if (nextState != -1) {
                            GameCanvas.stateInitialized = false;
                            GameCanvas.subState = nextState;
                            // Leaving the menu with soundEnabled set stops sound 0, except when
                            // going to help (110). Going to 109 also unloads sounds 0 and 6.
                            if (GameCanvas.soundEnabled && GameCanvas.subState != 110) {
                                GloftDEHO.stopSound(0);
                                GloftDEHO.resetSound(0);
                                if (GameCanvas.subState == 109) {
                                    GloftDEHO.unloadSound(0);
                                    GloftDEHO.unloadSound(6);
                                }
                                System.gc();
                            }

                            if (GameCanvas.subState == 109) {
                                GameCanvas.resetCursor();
                            }
                            GameCanvas.animStart = (int) GameCanvas.clockMillis;
                        }
                        break;
                    case 108:
                        if (GameCanvas.stateInitialized == false) {
                            GameCanvas.animStart = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = true;
                        } else {
                            if (GameCanvas.cellLevels[0] >= 2) {
                                GameCanvas.cursorGroup = 1;
                            } else {
                                GameCanvas.cursorGroup = 0;
                            }
                            // Help, about, options and step 109 clear reloadMenuFont before returning
                            // here, so the font reloads only when this step is reached another
                            // way. The flag is set again for next time.
                            if (GameCanvas.reloadMenuFont) {
                                GameCanvas.loadFont(0, 4);
                                GameCanvas.initFontTable(0, GameCanvas.labelSprites[0]);
                            } else {
                                GameCanvas.reloadMenuFont = true;
                            }
                            GameCanvas.stateInitialized = false;
                            GameCanvas.needsRedraw = true;
                            GameCanvas.subState = 106;
                            GameCanvas.playIfSoundOn(0, 0, 1);
                        }
                        break;
                    case 109:
                        if (GameCanvas.stateInitialized == false) {
                            GameCanvas.setBlink(true);
                            GameCanvas.animIndex = 0;
                            GameCanvas.animReset = true;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.computeProgress();
                        }
                        if (GameCanvas.keyStates[13] < 0) {
                            GameCanvas.needsRedraw = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.subState = 108;
                            GameCanvas.reloadMenuFont = false;
                        }
                        if (GameCanvas.drawLevelSelect(true, -1, false)) {
                            GameCanvas.loadingStep = 0;
                            GameCanvas.needsRedraw = false;
                            setGameState(6);
                        }
                        break;
                    case 110:
                        if (GameCanvas.stateInitialized == false) {
                            GameCanvas.cursorGroup = 0;
                            GameCanvas.cursorOffset = 0;
                            GameCanvas.stateInitialized = true;
                        }
                        GameCanvas.updateHelp();
                        if (GameCanvas.keyStates[13] < 0) {
                            GameCanvas.needsRedraw = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.reloadMenuFont = false;
                            GameCanvas.subState = 108;
                        }
                        break;
                    case 111:
                        if (GameCanvas.stateInitialized == false) {
                            GameCanvas.stateInitialized = true;
                            GameCanvas.currentAnim = 47;
                            GameCanvas.animStart = (int) GameCanvas.clockMillis;
                            GameCanvas.needsRedraw = false;
                        }
                        GameCanvas.drawVersionScreen();
                        if (GameCanvas.keyStates[13] < 0) {
                            GameCanvas.needsRedraw = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.reloadMenuFont = false;
                            GameCanvas.subState = 108;
                        }
                        break;
                    case 112:
                        if (GameCanvas.stateInitialized == false) {
                            GameCanvas.cursorGroup = 0;
                            GameCanvas.cursorOffset = 0;
                            GameCanvas.stateInitialized = true;
                        }
                        GameCanvas.updateOptions();
                        if (GameCanvas.keyStates[13] < 0) {
                            GameCanvas.needsRedraw = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.reloadMenuFont = false;
                            GameCanvas.subState = 108;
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
                            GameCanvas.stateInitialized = false;
                            GameCanvas.subState = 105;
                        } else {
                            GloftDEHO.drawExtraScreen(GameCanvas.graphics);
                        }
                        break;
                    case 160:
                        GameCanvas.fillRectColor(0, 0, 240, 320, 0);
                        GameCanvas.graphics.drawImage(GameCanvas.hudImages[3], 122, 113, 3);
                        GameCanvas.graphics.drawImage(GameCanvas.hudImages[4], 120, 106 + GameCanvas.hudImages[3].getHeight() + 7, 17);
                        // Each splash page shows for at least 1000 ms and at most 3000 ms. A
                        // confirm after the first 1000 ms skips the rest.
                        if (GameCanvas.clockMillis - GameCanvas.autoStepTime < 3000 && (GameCanvas.keyStates[5] >= 0 || GameCanvas.clockMillis - GameCanvas.autoStepTime < 1000)) {
                            break;
                        }
                        GameCanvas.autoStepTime = (int) GameCanvas.clockMillis;
                        GameCanvas.subState = 161;
                        GameCanvas.requestRepaint();
                        break;
                    case 161:
                        GameCanvas.fillRectColor(0, 0, 240, 320, 0);
                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GameCanvas.wrapText(0, GloftDEHO.getStringOfKind(46, 1), 210, false), 120, 160, 3, 1, false);
                        if (GameCanvas.clockMillis - GameCanvas.autoStepTime < 3000 && (GameCanvas.keyStates[5] >= 0 || GameCanvas.clockMillis - GameCanvas.autoStepTime < 1000)) {
                            break;
                        }
                        // The splash images are released once the last page is done.
                        GameCanvas.hudImages[0] = null;
                        GameCanvas.hudImages[3] = null;
                        GameCanvas.hudImages[4] = null;
                        GameCanvas.subState = 103;
                        GameCanvas.stateInitialized = false;
                        // cursorGroup 1 preselects the right-hand choice on the step 103 prompt.
                        GameCanvas.cursorGroup = 1;
                        GameCanvas.requestRepaint();
                        break;
                    case 162:
                        // If rebuildUnlocked leaves selectedLevel at -1, the story pages are skipped and
                        // play continues directly.
                        GameCanvas.selectedLevel = -1;
                        GameCanvas.rebuildUnlocked();
                        if (GameCanvas.selectedLevel != -1) {
                            GameCanvas.storyArrowSpeed = 2;
                            GameCanvas.storyMusicStarted = false;
                            GameCanvas.startScroll(35);
                            GameCanvas.subState = 163;
                        } else {
                            GameCanvas.resetCursor();
                            GameCanvas.subState = 109;
                        }
                        GameCanvas.stateInitialized = false;
                        break;
                    case 163:
                        GameCanvas.drawLevelSelect(GameCanvas.stateInitialized, GameCanvas.unlockedIds[GameCanvas.popupTextId], false);
                        GameCanvas.drawScrollArrows(GameCanvas.storyArrowSpeed, 207, 24);
                        GameCanvas.fillRectColor(0, 93, 240, 3, 16777215);
                        if (GameCanvas.stateInitialized) {
                            GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GameCanvas.wrapText(0, GloftDEHO.getStringOfKind(7, 1), 165, false), 75, 79, 6, 0, false);
                        }
                        if (GameCanvas.stateInitialized == false) {
                            // The page scrolls in first, and confirm is read only after it stops.
                            // The intro music starts on the first page only.
                            if (GameCanvas.updateScroll(35)) {
                                GameCanvas.stateInitialized = true;
                                GameCanvas.storyArrowSpeed = 0;
                                GameCanvas.animStart = (int) GameCanvas.clockMillis;
                                if (GameCanvas.storyMusicStarted == false) {
                                    GameCanvas.storyMusicStarted = true;
                                    GameCanvas.playIfSoundOn(6, 0, 1);
                                }
                            }
                        } else if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[14] < 0) {
                            GameCanvas.popupTextId++;
                            // The story pages end at the end of unlockedIds or at the first 0
                            // entry.
                            if ((GameCanvas.popupTextId > GameCanvas.unlockedIds.length - 1) || GameCanvas.unlockedIds[GameCanvas.popupTextId] == 0) {
                                GameCanvas.resetCursor();
                                GameCanvas.subState = 109;
                            }
                            GameCanvas.stateInitialized = false;
                        }
                        break;
                    case 165:
                        if (GameCanvas.screenInvalidated) {
                            GameCanvas.stateInitialized = false;
                            GameCanvas.menuCursor = 1;
                        }
                        if (GameCanvas.stateInitialized == false) {
                            GameCanvas.stateInitialized = true;
                            GameCanvas.needsRedraw = true;
                        }
                        GameCanvas.drawDefaultPrompt();
                        if (GameCanvas.keyStates[5] < 0) {
                            if (GameCanvas.menuCursor == 0) {
                                // loadPhase decides what this question does. Any value but
                                // -1 resets progress and starts level 0; -1 quits the application.
                                if (GameCanvas.loadPhase != -1) {
                                    GameCanvas.cursorCell = 0;
                                    LevelBuilder.currentLevel = 0;
                                    GameCanvas.loadingStep = 0;
                                    GameCanvas.needsRedraw = false;
                                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                                    GameCanvas.cursorOffset = 0;
                                    GameCanvas.drawHeader(true, true);
                                    GameCanvas.needsRedraw = false;
                                    GloftDEHO.stopAllMusic();
                                    System.gc();
                                    GameCanvas.resetSave();
                                    System.gc();
                                    // screenId is set directly here, not through setGameState.
                                    GameCanvas.screenId = 6;
                                    return;
                                } else {
                                    GloftDEHO.app.destroyApp(true);
                                }
                            } else {
                                GameCanvas.stateInitialized = false;
                                GameCanvas.subState = 108;
                            }
                        }
                        break;
                    case 169:
                        if (GameCanvas.stateInitialized == false) {
                            GameCanvas.selectedLevel = LevelBuilder.currentLevel;
                            GameCanvas.locateCell(GameCanvas.selectedLevel + 1);
                            GameCanvas.stateInitialized = true;
                            GameCanvas.promptShown = false;
                            GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                            GameCanvas.clipFull = false;
                            GameCanvas.needsRedraw = true;
                            GameCanvas.retryFlag = false;
                            GameCanvas.clearState();
                        }
                        GameCanvas.drawLevelSelect(GameCanvas.stateInitialized, GameCanvas.selectedLevel + 1, true);
                        // The title is drawn twice, one pixel apart, with the first copy behind
                        // the second.
                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(297), 121, 80, 17, 0, true);
                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(297), 120, 79, 17, 1, true);
                        // Confirm works only once retryFlag is set.
                        if ((GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[14] < 0) && GameCanvas.retryFlag) {
                            GameCanvas.subState = 162;
                        }
                        break;
                    case 172:
                        if (GameCanvas.screenInvalidated) {
                            GameCanvas.stateInitialized = false;
                            GameCanvas.menuCursor = 1;
                        }
                        if (GameCanvas.stateInitialized == false) {
                            GameCanvas.stateInitialized = true;
                            GameCanvas.needsRedraw = true;
                        }
                        GameCanvas.drawPrompt(316);
                        if (GameCanvas.keyStates[5] < 0) {
                            // Item 0 resumes the save. Item 1 deletes it, then continues
                            // (resumePromptMenuItem 1) or starts over from level 0 (resumePromptMenuItem 0).
                            if (GameCanvas.menuCursor == 0) {
                                GameCanvas.scoreSaved = true;
                                GameCanvas.loadingStep = 0;
                                GameCanvas.needsRedraw = false;
                                setGameState(6);
                            } else {
                                GameCanvas.startTurn();
                                GameCanvas.scoreSaved = false;
                                if (GameCanvas.resumePromptMenuItem == 1) {
                                    GameCanvas.stateInitialized = false;
                                    GameCanvas.subState = 109;
                                    GameCanvas.rebuildUnlocked();
                                    if (GameCanvas.flag65 == false) {
                                        GameCanvas.baseScore = GameCanvas.statBars[7];
                                        GameCanvas.playerRank = GameCanvas.statBars[6];
                                    }
                                    if (GameCanvas.soundEnabled) {
                                        GloftDEHO.stopSound(0);
                                        GloftDEHO.unloadSound(0);
                                        GloftDEHO.unloadSound(6);
                                        System.gc();
                                    }
                                    GameCanvas.resetCursor();
                                    GameCanvas.animStart = (int) GameCanvas.clockMillis;
                                } else {
                                    GameCanvas.cursorCell = 0;
                                    LevelBuilder.currentLevel = 0;
                                    GameCanvas.loadingStep = 0;
                                    GameCanvas.needsRedraw = false;
                                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                                    GameCanvas.cursorOffset = 0;
                                    GameCanvas.drawHeader(true, true);
                                    GameCanvas.needsRedraw = false;
                                    GloftDEHO.stopAllMusic();
                                    System.gc();
                                    setGameState(6);
                                }
                            }
                        }
                        break;
                }
                // This runs every frame of state 48, after the substep work.
                GameCanvas.drawPrompt();
                // hidden key sequence that opens the level select
                if ((GameCanvas.keyStates[1] < 0 && GameCanvas.cheatKeyStep == 0)
                        || (GameCanvas.keyStates[6] < 0 && GameCanvas.cheatKeyStep == 1)
                        || (GameCanvas.keyStates[6] < 0 && GameCanvas.cheatKeyStep == 2)
                        || (GameCanvas.keyStates[4] < 0 && GameCanvas.cheatKeyStep == 3)
                        || (GameCanvas.keyStates[2] < 0 && GameCanvas.cheatKeyStep == 4)
                        || (GameCanvas.keyStates[6] < 0 && GameCanvas.cheatKeyStep == 5)) {
                    // Each step needs its key pressed while at that step. Other keys leave the
                    // step unchanged, and only key 11 resets it. After step 6, key 3 opens level
                    // select and key 6 sets flag63.
                    GameCanvas.cheatKeyStep++;
                    break;
                } else if (GameCanvas.keyStates[3] < 0 && GameCanvas.cheatKeyStep == 6) {
                    GameCanvas.selectedLevel = 0;
                    setGameState(50);
                    break;
                } else if (GameCanvas.keyStates[6] < 0 && GameCanvas.cheatKeyStep == 6) {
                    GameCanvas.flag63 = true;
                    break;
                } else if (GameCanvas.keyStates[11] < 0) {
                    GameCanvas.cheatKeyStep = 0;
                    break;
                }
                break;
            case 49:
                // On an invalidated screen the backdrop is redrawn: the scene when pausing from
                // state 8, black otherwise.
                if (GameCanvas.screenInvalidated) {
                    if (GameCanvas.pauseArgs[0] == 8) {
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.drawBottomBar(GameCanvas.flag69 == false);
                        GameCanvas.drawTopBar(GameCanvas.flag69 == false, GameCanvas.showTopBarStars);
                    } else {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.graphics.fillRect(0, 0, 240, 320);
                    }
                }
                switch (GameCanvas.subState) {
                    case 113:
                        if (GameCanvas.stateInitialized == false) {
                            // The pause is stamped and the chance game's time so far is added to
                            // totalPlayed. The stateInitialized guard makes this happen once per pause.
                            GameCanvas.pauseStartTime = (int) GameCanvas.clockMillis;
                            if (GameCanvas.pauseTime > 0) {
                                GameCanvas.totalPlayed += GameCanvas.elapsedSince(GameCanvas.pauseTime);
                                GameCanvas.pauseTime = 0;
                            }
                            GameCanvas.screenInvalidated = true;
                            GameCanvas.cursorGroup = 0;
                            GameCanvas.stateInitialized = true;
                        }
                        GameCanvas.drawOptionsMenu();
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
                                    GameCanvas.stateInitialized = false;
                                    // pauseArgs holds the state to resume: [0] is the screen,
                                    // [1] the substep, [2] stateInitialized as 1 or 0, and [3]
                                    // cursorGroup.
                                    GameCanvas.cursorGroup = (byte) GameCanvas.pauseArgs[3];
                                    GameCanvas.stateInitialized = GameCanvas.pauseArgs[2] == 1;
                                    GameCanvas.subState = GameCanvas.pauseArgs[1];
                                    setGameState(GameCanvas.pauseArgs[0]);
                                    GameCanvas.requestRepaint();
                                    GameCanvas.screenInvalidated = true;
                                    // screenId now reflects the state set just above. Resuming
                                    // into state 35 restarts it at step 91 with all input latches
                                    // cleared, and lowers cutsceneIndex by one if it is above 0.
                                    if (GameCanvas.screenId == 35) {
                                        GameCanvas.subState = 91;
                                        for (int k = 0; k < GameCanvas.cutsceneSlotShown.length; k++) {
                                            GameCanvas.cutsceneSlotShown[k] = false;
                                        }
                                        for (int k = 0; k < GameCanvas.cutsceneActorShown.length; k++) {
                                            GameCanvas.cutsceneActorShown[k] = false;
                                        }
                                        if (GameCanvas.cutsceneIndex > 0) {
                                            GameCanvas.cutsceneIndex--;
                                        }
                                    }
                                    if (GameCanvas.soundEnabled) {
                                        int resumedScreen = GameCanvas.pauseArgs[0];
                                        // Sound 0 is resumed if it was left in state 4. Otherwise
                                        // sound 7 restarts only for the listed screens and steps.
                                        if (GloftDEHO.channelStates[0] == 4) {
                                            GloftDEHO.resumeSound(0);
                                        } else if (resumedScreen == 35 || (resumedScreen == 8 && GameCanvas.phase == 9)
                                                || (resumedScreen == 33 && GameCanvas.subState != 39 && GameCanvas.subState != 46 && GameCanvas.subState != 99
                                                && GameCanvas.subState != 100 && GameCanvas.subState != 47 && GameCanvas.subState != 48 && GameCanvas.subState != 88 && GameCanvas.subState != 90 && GameCanvas.subState != 89)
                                                || (resumedScreen == 34 && (GameCanvas.subState != 153 && GameCanvas.subState != 154) && GameCanvas.subState != 85 && GameCanvas.subState != 86 && GameCanvas.subState != 146)) {
                                            GloftDEHO.playSound(7, 0, 1000);
                                        }
                                    }
                                    GameCanvas.totalPlayed += GameCanvas.elapsedSince(GameCanvas.pauseStartTime);
                                    GameCanvas.pauseTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.runnerPhaseStartTime += GameCanvas.elapsedSince(GameCanvas.pauseStartTime);
                                    // unlockedLevel holds the pipe round's start time. Shifting it
                                    // forward by the pause length keeps the pause out of timeLeft.
                                    // Example: a round started at 10000 and paused from 20000 to
                                    // 26000 now starts at 16000, so at 26000 it reads 10000 ms
                                    // elapsed, not 16000.
                                    GameCanvas.unlockedLevel += GameCanvas.elapsedSince(GameCanvas.pauseStartTime);
                                    GameCanvas.quizStepStartTime += GameCanvas.elapsedSince(GameCanvas.pauseStartTime);
                                    break;
                                }
                                case 1: {
                                    // Before the quit question, every character whose flag is not
                                    // set in firstLevelBlock has its first sprite reset to
                                    // animation 0. Flag k belongs to units[k + 1]. The level's
                                    // unload frees the block, so a minigame between levels skips it.
                                    if (GameCanvas.firstLevelBlock != null) {
                                        for (int k = 0; k < GameCanvas.unitCount; k++) {
                                            if (GameCanvas.isListed(GameCanvas.firstLevelBlock, k) == false) {
                                                AnimatedSprite sprite = GameCanvas.sprites[GameCanvas.units[k + 1].typeIds[0]];
                                                sprite.setSequence(0);
                                            }
                                        }
                                    }
                                    GameCanvas.menuCursor = 1;
                                    // cursorGroup -1 and -2 tell step 168 which question it is
                                    // asking: -1 returns to the main menu, -2 quits.
                                    GameCanvas.cursorGroup = -1;
                                    GameCanvas.subState = 168;
                                    break;
                                }
                                case 2: {
                                    GameCanvas.stateInitialized = false;
                                    GameCanvas.subState = 167;
                                    break;
                                }
                                case 3: {
                                    GameCanvas.cursorGroup = -2;
                                    GameCanvas.menuCursor = 1;
                                    GameCanvas.subState = 168;
                                    break;
                                }
                            }
                        }
                        break;
                    case 114:
                        if (GameCanvas.stateInitialized == false) {
                            // Step 114 plays a forward transition, then shows the pause menu at
                            // step 113.
                            GameCanvas.startTransition(1);
                            GameCanvas.stateInitialized = true;
                            GameCanvas.transitionDone = false;
                        }
                        if (GameCanvas.transitionDone == false) {
                            GameCanvas.stepTransition(1);
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.drawTopBar(false, GameCanvas.showTopBarStars);
                            GameCanvas.drawBottomBar(false);
                        } else {
                            GameCanvas.stateInitialized = false;
                            GameCanvas.subState = 113;
                        }
                        break;
                    case 167:
                        if (GameCanvas.stateInitialized == false) {
                            GameCanvas.cursorGroup = 0;
                            GameCanvas.cursorOffset = 0;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.screenInvalidated = true;
                        }
                        GameCanvas.drawOptionsMenu();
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
                                    GameCanvas.stateInitialized = false;
                                    GameCanvas.cursorGroup = (byte) GameCanvas.pauseArgs[3];
                                    GameCanvas.stateInitialized = GameCanvas.pauseArgs[2] == 1;
                                    GameCanvas.subState = GameCanvas.pauseArgs[1];
                                    setGameState(GameCanvas.pauseArgs[0]);
                                    GameCanvas.requestRepaint();
                                    GameCanvas.screenInvalidated = true;
                                    if (GameCanvas.screenId == 35) {
                                        GameCanvas.subState = 91;
                                        for (int k = 0; k < GameCanvas.cutsceneSlotShown.length; k++) {
                                            GameCanvas.cutsceneSlotShown[k] = false;
                                        }
                                        for (int k = 0; k < GameCanvas.cutsceneActorShown.length; k++) {
                                            GameCanvas.cutsceneActorShown[k] = false;
                                        }
                                        if (GameCanvas.cutsceneIndex > 0) {
                                            GameCanvas.cutsceneIndex--;
                                        }
                                    }
                                    if (GameCanvas.soundEnabled) {
                                        int resumedScreen = GameCanvas.pauseArgs[0];
                                        if (GloftDEHO.channelStates[0] == 4) {
                                            GloftDEHO.resumeSound(0);
                                        } else if (resumedScreen == 35 || (resumedScreen == 8 && GameCanvas.phase == 9)
                                                || (resumedScreen == 33 && GameCanvas.subState != 39 && GameCanvas.subState != 46 && GameCanvas.subState != 99
                                                && GameCanvas.subState != 100 && GameCanvas.subState != 47 && GameCanvas.subState != 48 && GameCanvas.subState != 88 && GameCanvas.subState != 90 && GameCanvas.subState != 89)
                                                || (resumedScreen == 34 && (GameCanvas.subState != 153 && GameCanvas.subState != 154) && GameCanvas.subState != 85 && GameCanvas.subState != 86 && GameCanvas.subState != 146)) {
                                            GloftDEHO.playSound(7, 0, 1000);
                                        }
                                    }
                                    GameCanvas.totalPlayed += GameCanvas.elapsedSince(GameCanvas.pauseStartTime);
                                    GameCanvas.pauseTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.runnerPhaseStartTime += GameCanvas.elapsedSince(GameCanvas.pauseStartTime);
                                    // As with the main pause menu, every start stamp moves forward
                                    // by the pause length, so the pipe timer, the phase clock and
                                    // the minigame clock do not count the pause.
                                    GameCanvas.unlockedLevel += GameCanvas.elapsedSince(GameCanvas.pauseStartTime);
                                    GameCanvas.quizStepStartTime += GameCanvas.elapsedSince(GameCanvas.pauseStartTime);
                                    break;
                                }
                            }
                        }
                        break;
                    case 168:
                        if (GameCanvas.screenInvalidated) {
                            GameCanvas.menuCursor = 1;
                        }
                        GameCanvas.drawDefaultPrompt();
                        if (GameCanvas.keyStates[5] < 0) {
                            if (GameCanvas.menuCursor == 0) {
                                if (GameCanvas.cursorGroup == -1) {
                                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                                    GameCanvas.needsRedraw = false;
                                    GameCanvas.cursorOffset = 0;
                                    GameCanvas.drawHeader(false, false);
                                    // When unloadStep is -1, this confirm only resets it to 0. The
                                    // unload and menu reload below run on a later confirm.
                                    if (GameCanvas.unloadStep == -1) {
                                        GameCanvas.unloadStep = 0;
                                    } else {
                                        // Here the unload steps run one at a time, 0 through 7,
                                        // with the bar redrawn after each so progress shows.
                                        for (int unloadIndex = 0; unloadIndex <= 7; unloadIndex++) {
                                            GameCanvas.unloadStep = (byte) unloadIndex;
                                            GameCanvas.unloadStage(false);
                                            GameCanvas.drawHeader(false, false);
                                        }

                                        GloftDEHO.loadStringTable("/27", 0, false);
                                        GloftDEHO.loadStringTableKind("/27", 3, 1, true);

                                        GameCanvas.promptShown = false;

                                        GameCanvas.stateInitialized = false;
                                        GameCanvas.hintShown = true;
                                        GameCanvas.loadingStep = 0;
                                        // The main menu reloads from step 102 with hintShown set
                                        // so the bar is drawn, ending at the main menu (106).
                                        // promptShown false skips the splash.
                                        GameCanvas.loadPhase = 106;
                                        GameCanvas.subState = 102;
                                        GameCanvas.clearState();

                                        if (GameCanvas.minigameData != null) {
                                            GameCanvas.unloadMinigame();
                                        }
                                        // A minigame quit here skips returnToGame and state 14:
                                        // the next one loads its stage again, and the runner's 10
                                        // frames a second end.
                                        GameCanvas.minigameStageLoaded = false;
                                        GameCanvas.frameLimit = -1;

                                        setGameState(48);
                                        // The level-select key sequence starts over.
                                        GameCanvas.selectedLevel = -1;
                                        GameCanvas.cheatKeyStep = 0;
                                    }
                                } else {
                                    GloftDEHO.app.destroyApp(true);
                                }
                            } else {
                                GameCanvas.subState = 113;
                                GameCanvas.cursorGroup = 0;
                                GameCanvas.stateInitialized = false;
                            }
                        }
                        break;
                }
                break;
            case 50:
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                GameCanvas.graphics.fillRect(0, 0, 240, 320);
                GameCanvas.labelSprites[0].drawTextAligned(GameCanvas.graphics, "SELECT THE LEVEL", 120, 0, 17, 0);
                // 24 levels are listed 8 pixels apart from y 10, and the selected row uses font
                // style 1. Labels count from 1; selectedLevel runs 0..23.
                for (int level = 0; level < 24; level++) {
                    if (level == GameCanvas.selectedLevel) {
                        GameCanvas.labelSprites[0].drawTextAligned(GameCanvas.graphics, new StringBuffer().append("LEVEL ").append(String.valueOf(level + 1)).toString(), 80, 10 + level * 8, 20, 1);
                    } else {
                        GameCanvas.labelSprites[0].drawTextAligned(GameCanvas.graphics, new StringBuffer().append("LEVEL ").append(String.valueOf(level + 1)).toString(), 80, 10 + level * 8, 20, 0);
                    }
                }
                if (GameCanvas.keyStates[1] < 0 && GameCanvas.selectedLevel > 0) {
                    GameCanvas.selectedLevel--;
                } else if (GameCanvas.keyStates[2] < 0 && GameCanvas.selectedLevel < 23) {
                    GameCanvas.selectedLevel++;

                } else {
                    if (GameCanvas.keyStates[5] < 0) {
                        GameCanvas.scoreSaved = false;
                        GameCanvas.startTurn();
                        GameCanvas.loadingStep = 0;
                        // LevelBuilder.currentLevel counts from 0. The save is deleted and play starts
                        // fresh in state 6.
                        LevelBuilder.currentLevel = GameCanvas.selectedLevel;
                        GameCanvas.needsRedraw = false;
                        setGameState(6);
                    }
                }
                break;
            case 58:
                boolean redrawIntro = false;
                if (GameCanvas.screenInvalidated) {
                    GameCanvas.stateInitialized = false;
                }
                if (!GameCanvas.stateInitialized) {
                    GameCanvas.drawMessageBox(217, 229, 15, 218, -1, -1, true, 9);
                    GameCanvas.stateInitialized = true;
                } else {
                    if (!GameCanvas.minigameStageLoaded) {
                        GameCanvas.buildScene(24);
                        // The current substep is saved before switching to step 147.
                        GameCanvas.savedSubState = GameCanvas.subState;
                        GameCanvas.minigameStageLoaded = true;
                        GameCanvas.subState = 147;
                        GameCanvas.balanceState[0] = 0;
                        GameCanvas.balanceState[1] = 0;
                        GameCanvas.balanceState[6] = 0;
                    } else {
                        redrawIntro = true;
                    }
                    if (GameCanvas.minigameStageLoaded && GameCanvas.keyStates[5] < 0) {
                        setGameState(59);
                        GameCanvas.stateInitialized = false;
                        GameCanvas.stateInitialized = false;
                        GameCanvas.scrollX = -10000;
                        GameCanvas.scrollY = -10000;
                        GameCanvas.resetActors(0);
                        redrawIntro = false;
                        GameCanvas.pauseKeyArmed = false;
                    }
                }
                if (redrawIntro) {
                    GameCanvas.drawMessageBox(217, 229, 15, 218, -1, -1, false, 9);
                    // While the intro waits, balanceState[1] grows by 16 per frame. Step 147 resets
                    // it before play.
                    GameCanvas.balanceState[1] += 16;
                }
                break;
            case 59:
                GameCanvas.pauseKeyArmed = false;
                if (GameCanvas.balanceState[6] > 0) {
                    GameCanvas.fillRectColor(0, 0, 240, 320, 0);
                }
                GameCanvas.graphics.translate(0, -20);
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                int baseIndex = LevelBuilder.findSpriteByKind(1, 0);
                AnimatedSprite baseSprite = LevelBuilder.sprites[baseIndex];
                int topIndex = LevelBuilder.findSpriteByKind(2, 0);
                AnimatedSprite topSprite = LevelBuilder.sprites[topIndex];
                int extraIndex = LevelBuilder.findSpriteByKind(3, 0);
                AnimatedSprite extraSprite = LevelBuilder.sprites[extraIndex];
                if (GameCanvas.balanceState[6] > 0) {
                    LevelBuilder.renderScene(GameCanvas.graphics);
                    GameCanvas.pauseKeyArmed = true;
                }
                GameCanvas.graphics.translate(0, -20);
                // balanceState[2] stays within -127..127, so meterPos runs from 64 - 63 = 1 to 64 +
                // 63 = 127, since integer division truncates toward zero. The value comes from the
                // previous frame.
                int meterPos = 64 + (GameCanvas.balanceState[2] / 2);
                switch (GameCanvas.subState) {
                    case 147:
                        // Intro: at [6] 0 the actors are set up, at 1 it waits one frame, and at 2
                        // it waits for confirm on message 220. Then three hints show about 700 ms
                        // each before play at step 150.
                        if (GameCanvas.balanceState[6] <= 2) {
                            if (GameCanvas.balanceState[6] == 0) {
                                GameCanvas.actionDone = false;
                                GameCanvas.balanceState[1] = 0;
                                GameCanvas.balanceState[0] = 0;
                                GameCanvas.balanceState[2] = 0;
                                GameCanvas.balanceState[5] = 1;
                                GameCanvas.balanceState[7] = 0;
                                GameCanvas.balanceState[8] = 0;
                                GameCanvas.balanceState[9] = 0;
                                GameCanvas.balanceState[12] = 200;
                                GameCanvas.effectsActive = false;
                                LevelBuilder.anchorX = -1000;
                                LevelBuilder.anchorY = -1000;
                                baseSprite.setSequence(1);
                                // The top and extra sprites copy the base sprite's animation,
                                // frame, timer and spriteData entries 1 and 2, so the three layers
                                // move as one.
                                topSprite.setSequence(baseSprite.sequence + 3);
                                topSprite.frame = baseSprite.frame;
                                topSprite.timer = baseSprite.timer;
                                LevelBuilder.spriteData[topIndex][1] = LevelBuilder.spriteData[baseIndex][1];
                                LevelBuilder.spriteData[topIndex][2] = LevelBuilder.spriteData[baseIndex][2];
                                extraSprite.setSequence(baseSprite.sequence);
                                extraSprite.frame = baseSprite.frame;
                                extraSprite.timer = baseSprite.timer;
                                LevelBuilder.spriteData[extraIndex][1] = LevelBuilder.spriteData[baseIndex][1];
                                LevelBuilder.spriteData[extraIndex][2] = LevelBuilder.spriteData[baseIndex][2];
                                GameCanvas.balanceState[6]++;
                            } else if (GameCanvas.balanceState[6] == 1) {
                                GameCanvas.balanceState[6]++;
                            } else {
                                GameCanvas.actionDone = false;
                                GameCanvas.drawHeaderRow(220, 0);
                                if (GameCanvas.keyStates[5] < 0) {
                                    GameCanvas.balanceState[6]++;
                                    GameCanvas.saloonTimer = GameCanvas.clockMillis;
                                }
                            }
                        } else {
                            int introStep = GameCanvas.balanceState[6] - 1;
                            GameCanvas.actionDone = false;
                            GameCanvas.drawTextAuto(221 + introStep - 2, 0, 0, true);
                            long elapsed = GameCanvas.clockMillis - GameCanvas.saloonTimer;
                            if ((introStep != 1 && elapsed >= 700) || elapsed >= 1500) {
                                GameCanvas.balanceState[6]++;
                                GameCanvas.saloonTimer = GameCanvas.clockMillis;
                            }
                            if (introStep > 4) {
                                GameCanvas.subState = 150;
                            }
                        }
                        break;
                    case 148:
                    case 149:
                        if (GameCanvas.subState == 148) {
                            GameCanvas.effectsActive = true;
                        } else {
                            GameCanvas.effectsActive = false;
                        }
                        // The result message appears after 1000 ms, and confirm leaves through
                        // state 60.
                        if (GameCanvas.clockMillis - GameCanvas.saloonTimer > 1000) {
                            GameCanvas.actionDone = false;
                            if (GameCanvas.subState == 149) {
                                GameCanvas.drawHeaderRow(226, 0);
                            } else {
                                GameCanvas.drawHeaderRow(225, 0);
                            }
                            if (GameCanvas.keyStates[5] < 0) {
                                setGameState(60);
                            }
                        }
                        if (GameCanvas.subState == 148) {
                            GameCanvas.drawSaloonActors(baseSprite, topSprite, extraSprite, baseIndex, topIndex);
                        }
                        break;
                    case 150:
                        // The step interval shortens as the round goes on: 200 ms before 15000,
                        // then 150 ms, then 100 ms. A new animation waits for the current one to
                        // finish.
                        if (GameCanvas.balanceState[1] < 15000) {
                            baseSprite.setSequence(1);
                            GameCanvas.balanceState[12] = 200;
                        } else if (GameCanvas.balanceState[1] < 30000) {
                            if (baseSprite.isFinished()) {
                                baseSprite.setSequence(2);
                                GameCanvas.balanceState[12] = 150;
                            }
                        } else if (baseSprite.isFinished()) {
                            baseSprite.setSequence(3);
                            GameCanvas.balanceState[12] = 100;
                        }
                        LevelBuilder.spriteData[baseIndex][3] = (short) baseSprite.sequence;
                        // The caption flashes for 2000 ms after 15000 and after 30000 ms, on for
                        // 250 ms of every 500.
                        if ((((GameCanvas.balanceState[1] >= 15000) && (GameCanvas.balanceState[1] <= 17000)) || ((GameCanvas.balanceState[1] >= 30000) && (GameCanvas.balanceState[1] <= 32000))) && GameCanvas.clockMillis % 500 < 250) {
                            GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GameCanvas.wrapText(0, GloftDEHO.getString(227), 220, true), 120, 213, 17, 1, true);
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
                        if (GameCanvas.balanceState[11] <= -1000) {
                            topSprite.setSequence(8);
                        } else if (zone == 0) {
                            topSprite.setSequence(baseSprite.sequence + 3);
                        } else if (zone == 1) {
                            topSprite.setSequence(6);
                        } else if (zone == 2) {
                            topSprite.setSequence(7);
                        }
                        extraSprite.setSequence(baseSprite.sequence);
                        GameCanvas.drawSaloonActors(baseSprite, topSprite, extraSprite, baseIndex, topIndex);
                        // balanceState[11] is a balance timer. Time outside adds up to +1000, which
                        // loses the round. Time centred counts down to -1000, which doubles the
                        // score. Leaning resets it to 0.
                        if (zone == 2) {
                            GameCanvas.balanceState[11] += (int) GameCanvas.frameDelta;
                            if (GameCanvas.balanceState[11] > 1000) {
                                GameCanvas.balanceState[11] = 1000;
                            }
                        } else if (zone == 0) {
                            GameCanvas.balanceState[11] -= (int) GameCanvas.frameDelta;
                            if (GameCanvas.balanceState[11] < -1000) {
                                GameCanvas.balanceState[11] = -1000;
                            }
                        } else {
                            GameCanvas.balanceState[11] = 0;
                        }
                        // Key 4 pushes -6 per step and key 3 pushes +6. With neither held, the
                        // push is walked back toward 0 by 6 each step and zeroed once its size
                        // drops below 6: 22, 16, 10, 4, then 0.
                        int push = 0;
                        if (GameCanvas.keyStates[4] > 0) {
                            push = -6;
                        } else if (GameCanvas.keyStates[3] > 0) {
                            push = 6;
                        } else if (GameCanvas.balanceState[8] >= 6) {
                            push = -6;
                        } else if (GameCanvas.balanceState[8] <= -6) {
                            push = 6;
                        } else {
                            GameCanvas.balanceState[8] = 0;
                        }
                        // Steps run at balanceState[12] intervals. Subtracting the interval keeps
                        // the remainder: 230 ms accumulated at 200 leaves 30. At most one step
                        // runs per frame.
                        if (GameCanvas.balanceState[9] >= GameCanvas.balanceState[12]) {
                            if (zone == 0) {
                                if (GameCanvas.balanceState[11] <= -1000) {
                                    // Score per step: 10 centred, 20 once the balance timer is at
                                    // -1000, 2 leaning, and none outside.
                                    GameCanvas.balanceState[0] += 20;
                                } else {
                                    GameCanvas.balanceState[0] += 10;
                                }
                            } else if (zone == 1) {
                                GameCanvas.balanceState[0] += 2;
                            } else if (zone == 2) {
                                GameCanvas.balanceState[0] += 0;
                            }
                            // occasionally reverses the drift while the player is steering
                            if (GameCanvas.balanceState[10] >= 500 && ((zone == 0) || (zone == 1)) && push != 0) {
                                // A flip needs the drift to have run 500 ms in its current
                                // direction and a roll of 10 or less. The count restarts after a
                                // flip.
                                int roll = GloftDEHO.randomRange(0, 101);
                                if (roll <= 10) {
                                    GameCanvas.balanceState[5] *= -1;
                                    GameCanvas.balanceState[10] = 0;
                                }
                            }
                            GameCanvas.balanceState[9] -= GameCanvas.balanceState[12];
                            // Drift builds by 3 per step in the current direction, up to ±15. The
                            // meter then moves by drift plus push each step, clamped to ±127.
                            int drift = 3 * GameCanvas.balanceState[5];
                            GameCanvas.balanceState[7] += drift;
                            GameCanvas.balanceState[7] = GloftDEHO.clamp(GameCanvas.balanceState[7], -15, 15);
                            GameCanvas.balanceState[8] += push;
                            GameCanvas.balanceState[8] = GloftDEHO.clamp(GameCanvas.balanceState[8], -22, 22);
                            GameCanvas.balanceState[2] += GameCanvas.balanceState[7] + GameCanvas.balanceState[8];
                            GameCanvas.balanceState[2] = GloftDEHO.clamp(GameCanvas.balanceState[2], -127, 127);
                        }
                        GameCanvas.balanceState[1] += (int) GameCanvas.frameDelta;
                        GameCanvas.balanceState[9] += (int) GameCanvas.frameDelta;
                        // balanceState[10] grows only while the drift already points the same way
                        // as balanceState[5].
                        if ((GameCanvas.balanceState[7] >= 0 && GameCanvas.balanceState[5] > 0) || (GameCanvas.balanceState[7] <= 0 && GameCanvas.balanceState[5] < 0)) {
                            GameCanvas.balanceState[10] += (int) GameCanvas.frameDelta;
                        }
                        // Reaching 30000 ms wins (step 148). A balance timer at +1000 ends the
                        // round as lost (149) unless that time was also reached.
                        if (GameCanvas.balanceState[1] >= 30000) {
                            topSprite.setSequence(8);
                            GameCanvas.subState = 148;
                        }
                        if (GameCanvas.balanceState[11] >= 1000) {
                            topSprite.setSequence(9);
                            topSprite.frame = baseSprite.frame;
                            topSprite.timer = baseSprite.timer;
                            LevelBuilder.spriteData[topIndex][1] = LevelBuilder.spriteData[baseIndex][1];
                            LevelBuilder.spriteData[topIndex][2] = LevelBuilder.spriteData[baseIndex][2];
                            // The extra layer is moved away to -1000 in spriteData entries 1 and 2.
                            LevelBuilder.spriteData[extraIndex][1] = -1000;
                            LevelBuilder.spriteData[extraIndex][2] = -1000;
                            if (GameCanvas.balanceState[1] >= 30000) {
                                GameCanvas.subState = 148;
                            } else {
                                GameCanvas.subState = 149;
                            }
                            GameCanvas.saloonTimer = GameCanvas.clockMillis;
                        }
                        break;
                }
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                // The meter shows once the intro is past its first two steps.
                if (GameCanvas.subState != 147 || GameCanvas.balanceState[6] > 1) {
                    GameCanvas.drawPie(GameCanvas.graphics, meterPos, 88, 250);
                    for (int layer = 1; layer >= 0; layer--) {
                        GameCanvas.graphics.setColor(layer == 0 ? 16742400 : 0);
                        // Layer 1 is a black copy one pixel down and right, drawn first, so the
                        // coloured layer 0 lands on top as a shadow. The arrows span y 266..282.
                        GameCanvas.graphics.fillTriangle(84 + layer, 266 + layer + 32 - 16, 84 + layer, 250 + layer + 32 - 16, 76 + layer, 258 + layer + 32 - 16);
                        GameCanvas.graphics.fillTriangle(158 + layer, 266 + layer + 32 - 16, 158 + layer, 250 + layer + 32 - 16, 166 + layer, 258 + layer + 32 - 16);
                    }
                }
                if (GameCanvas.balanceState[6] > 1) {
                    GameCanvas.graphics.setClip(0, 0, 240, 600);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 300, 240, 600);
                    GameCanvas.fillRectColor(0, 307, 240, 12, 6381921);
                    if (GameCanvas.balanceState[1] >= 30000 && GameCanvas.subState != 148 && GameCanvas.subState != 149 && GameCanvas.balanceState[1] % 500 >= 250) {
                    } else {
                        // The time bar fills 238 pixels over 30000 ms, so 15000 ms gives 119.
                        GameCanvas.fillRectColor(1, 308, (238 * GameCanvas.balanceState[1]) / 30000, 10, 65280);
                    }
                }
                GameCanvas.graphics.translate(0, 20);
                if (GameCanvas.effectsActive) {
                    GameCanvas.maybeSpawnSpark();
                    GameCanvas.updateEffects(true, 320, true);
                }
                if ((GameCanvas.subState == 148 || GameCanvas.subState == 149) && GameCanvas.blinkDue(500) && GameCanvas.keyStates[14] >= 0) {
                    GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(9), 120, 318, 33, 1, true);
                }
                if (GameCanvas.balanceState[6] > 1 && GameCanvas.keyStates[14] >= 0) {
                    GameCanvas.drawTopBar(false, 18);
                }
                if (GameCanvas.keyStates[13] < 0) {
                    setGameState(14);
                }
                break;
            case 60:
                GameCanvas.pauseKeyArmed = false;
                if (!GameCanvas.stateInitialized) {
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    GameCanvas.needsRedraw = false;
                    GameCanvas.cursorOffset = 0;
                    GameCanvas.drawHeader(false, false);
                    GameCanvas.stateInitialized = true;
                } else {
                    // Same two-frame unload as state 23, with the minigame data freed first.
                    GameCanvas.unloadMinigame();
                    GameCanvas.unloadStep = 0;
                    while (GameCanvas.unloadStep != -1) {
                        GameCanvas.unloadStage(false);
                    }
                    ScreenUtil.log("AFTER MASSIVE UNLOADING AFTER SALOON GAME");
                    GameCanvas.returnToGame();
                }
                break;
        }
    }



    /**
     * Moves the current screen on by one step. Timed phases compare GameCanvas.clockMillis with a start
     * time stored on their setup frame, so they only progress when this is called repeatedly. No
     * phase blocks or waits inside a single call.
     */
    static final void updateStoryAndBoardGames()
            throws Exception {
        switch (GameCanvas.screenId) {
            // Builds the tile puzzle and leaves through state 30 with screen 25, phase 142 queued.
            // mazeFlipPending and stateInitialized are cleared so no stale flip or result screen carries
            // over.
            case 24:
                GameCanvas.generateMaze();
                GameCanvas.mazeFlipPending = false;
                GameCanvas.stateInitialized = false;
                setGameState(30);
                GameCanvas.nextScreen = 25;
                GameCanvas.nextSubState = 142;
                return;
            case 25:
                // The full frame is redrawn after an interruption (screenInvalidated) and on the entry
                // phase 142. Other phases only repaint the puzzle area.
                if (GameCanvas.screenInvalidated || GameCanvas.subState == 142) {
                    GameCanvas.drawFrame(false);
                }
                // Phases: 142 enters, 143 plays, 144 shows the result and leaves, 145 runs a
                // closing fill animation.
                switch (GameCanvas.subState) {
                    case 142: {
                        GameCanvas.subState = 143;
                        GameCanvas.buttonState = 13;
                        break;
                    }
                    case 143:
                        // Grid puzzle: step onto neighbouring tiles; stepping on a used tile (2) loses,
                        // leaving no tile at 1 wins
                        if (!GameCanvas.mazeDone) {
                            // Each direction needs its key held, the grid edge not reached (the
                            // grid is 6x6, indices 0 to 5) and a destination cell that is not 0. A
                            // 0 cell can never be entered.
                            if (GameCanvas.keyStates[7] > 0 && GameCanvas.startRow > 0 && GameCanvas.mazeGrid[GameCanvas.startCol][GameCanvas.startRow - 1] != 0) {
                                GameCanvas.mazeDone = true;
                                GameCanvas.mazeStepStartTime = (int) GameCanvas.clockMillis;
                                // The board scrolls 64 pixels per cell opposite to the player's
                                // step, so the player stays centred while the grid moves under it.
                                GameCanvas.mazeSlideToX = GameCanvas.mazeOffsetX - 64;
                                GameCanvas.mazeSlideToY = GameCanvas.mazeOffsetY;
                                GameCanvas.startRow--;
                                // startRow has already moved, so this tests the destination cell. A 2
                                // means the tile was stepped on before, and the result is set to
                                // lost at once.
                                if (GameCanvas.mazeGrid[GameCanvas.startCol][GameCanvas.startRow] == 2) {
                                    GameCanvas.mazeTimer = 2;
                                }
                                // The flip timer starts together with the move. The cell the
                                // player lands on is marked 2 only 200 ms later, halfway through
                                // the 400 ms slide.
                                GameCanvas.mazeFlipStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.mazeFlipPending = true;
                                GameCanvas.facing = 1;
                            } else if (GameCanvas.keyStates[8] > 0 && GameCanvas.startCol < 5 && GameCanvas.mazeGrid[GameCanvas.startCol + 1][GameCanvas.startRow] != 0) {
                                GameCanvas.mazeDone = true;
                                GameCanvas.mazeStepStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.mazeSlideToY = GameCanvas.mazeOffsetY - 64;
                                GameCanvas.mazeSlideToX = GameCanvas.mazeOffsetX;
                                GameCanvas.startCol++;
                                if (GameCanvas.mazeGrid[GameCanvas.startCol][GameCanvas.startRow] == 2) {
                                    GameCanvas.mazeTimer = 2;
                                }
                                GameCanvas.mazeFlipStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.mazeFlipPending = true;
                                GameCanvas.facing = 0;
                            } else if (GameCanvas.keyStates[9] > 0 && GameCanvas.startCol > 0 && GameCanvas.mazeGrid[GameCanvas.startCol - 1][GameCanvas.startRow] != 0) {
                                GameCanvas.mazeDone = true;
                                GameCanvas.mazeStepStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.mazeSlideToY = GameCanvas.mazeOffsetY + 64;
                                GameCanvas.mazeSlideToX = GameCanvas.mazeOffsetX;
                                GameCanvas.startCol--;
                                if (GameCanvas.mazeGrid[GameCanvas.startCol][GameCanvas.startRow] == 2) {
                                    GameCanvas.mazeTimer = 2;
                                }
                                GameCanvas.mazeFlipStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.mazeFlipPending = true;
                                GameCanvas.facing = 2;
                            } else if (GameCanvas.keyStates[10] > 0 && GameCanvas.startRow < 5 && GameCanvas.mazeGrid[GameCanvas.startCol][GameCanvas.startRow + 1] != 0) {
                                GameCanvas.mazeDone = true;
                                GameCanvas.mazeStepStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.mazeSlideToX = GameCanvas.mazeOffsetX + 64;
                                GameCanvas.mazeSlideToY = GameCanvas.mazeOffsetY;
                                GameCanvas.startRow++;
                                if (GameCanvas.mazeGrid[GameCanvas.startCol][GameCanvas.startRow] == 2) {
                                    GameCanvas.mazeTimer = 2;
                                }
                                GameCanvas.mazeFlipStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.mazeFlipPending = true;
                                GameCanvas.facing = 3;
                            }
                            // This runs on every idle frame, whether or not a key started a move.
                            // The next slide therefore always interpolates from where the board
                            // rests now.
                            GameCanvas.mazeSlideFromX = GameCanvas.mazeOffsetX;
                            GameCanvas.mazeSlideFromY = GameCanvas.mazeOffsetY;
                        } else {
                            // Linear slide over 400 ms. With start 0 and target -64, elapsed 200
                            // gives 0 + (-64) * 200 / 400 = -32.
                            int elapsed = (int) (GameCanvas.clockMillis - GameCanvas.mazeStepStartTime);
                            GameCanvas.mazeOffsetX = GameCanvas.mazeSlideFromX + (GameCanvas.mazeSlideToX - GameCanvas.mazeSlideFromX) * elapsed / 400;
                            GameCanvas.mazeOffsetY = GameCanvas.mazeSlideFromY + (GameCanvas.mazeSlideToY - GameCanvas.mazeSlideFromY) * elapsed / 400;
                            // After 400 ms the formula overshoots (elapsed 450 gives -72), so the
                            // position is snapped to the target. mazeDone is released only here.
                            if (elapsed >= 400) {
                                GameCanvas.mazeDone = false;
                                GameCanvas.mazeStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.mazeOffsetX = GameCanvas.mazeSlideToX;
                                GameCanvas.mazeOffsetY = GameCanvas.mazeSlideToY;
                            }
                            int flipElapsed;
                            // This test sits after the end-of-slide test in the same branch. A
                            // frame that jumps past 400 ms still marks the landing cell before
                            // input is read again.
                            if (GameCanvas.mazeFlipPending && (flipElapsed = (int) (GameCanvas.clockMillis - GameCanvas.mazeFlipStartTime)) >= 200) {
                                GameCanvas.mazeFlipPending = false;
                                GameCanvas.mazeGrid[GameCanvas.startCol][GameCanvas.startRow] = 2;
                            }
                        }
                        // A loss is checked every frame, even mid-slide. A win is checked only
                        // when no slide is running, because the landing cell is still 1 until its
                        // flip fires.
                        if (GameCanvas.mazeTimer == 2) {
                            GameCanvas.minigameResultWon = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.subState = 144;
                        } else if (!GameCanvas.mazeDone) {
                            // cleared stays 1 only when no cell anywhere in the 6x6 grid holds 1.
                            // The inner break only ends one column's scan.
                            int cleared = 1;
                            for (int x = 0; x < 6; x++) {
                                for (int y = 0; y < 6; y++) {
                                    if (GameCanvas.mazeGrid[x][y] == 1) {
                                        cleared = 0;
                                        break;
                                    }
                                }
                            }
                            if (cleared != 0) {
                                GameCanvas.mazeTimer = 1;
                                GameCanvas.minigameResultWon = true;
                                GameCanvas.stateInitialized = false;
                                GameCanvas.subState = 144;
                            }
                        }
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.drawMaze();
                        GameCanvas.drawTopBar(false, false);
                        GameCanvas.labelSprites[0].drawTextWithCodes(GameCanvas.graphics, GloftDEHO.getString(113), 120, 1, 17, 0, 1);
                        GameCanvas.labelSprites[0].drawTextAligned(GameCanvas.graphics, GloftDEHO.getString(114), 120, 15, 17, 0);
                        break;
                    case 144:
                        // One-shot setup for the result screen. mazeStepStartTime is reused as the
                        // result timer, and a win plays sound 6 while a loss plays sound 4.
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.stateInitialized = true;
                            GameCanvas.mazeStepStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.mazeDone = true;
                            if (GameCanvas.minigameResultWon) {
                                GameCanvas.playIfSoundOn(6, 0, 1);
                            } else {
                                GameCanvas.playIfSoundOn(4, 0, 1);
                            }
                        }
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.drawMaze();
                        GameCanvas.buttonState = 4;
                        GameCanvas.drawTopBar(false, false);
                        GameCanvas.minigameWon = GameCanvas.minigameResultWon;
                        // The overlay appears after 800 ms. Before that, confirm is ignored, so an
                        // early press cannot skip the result unseen.
                        if (GameCanvas.elapsedSince(GameCanvas.mazeStepStartTime) > 800) {
                            GameCanvas.drawOverlayBox(0, false);
                        }
                        // Leaves on confirm once 800 ms have passed, or automatically after 3800
                        // ms. It returns to screen 8 phase 49 through state 30 and sets minigameReward
                        // to 5.
                        if (GameCanvas.elapsedSince(GameCanvas.mazeStepStartTime) > 800 && GameCanvas.keyStates[5] < 0
                                || GameCanvas.elapsedSince(GameCanvas.mazeStepStartTime) > 3800) {
                            GameCanvas.stateInitialized = false;
                            GameCanvas.buttonState = 0;
                            GameCanvas.centerOnSprite(GameCanvas.playerIndex);
                            GameCanvas.buttonState = 0;
                            setGameState(30);
                            GameCanvas.nextScreen = 8;
                            GameCanvas.nextSubState = 49;
                            GameCanvas.minigameReward = 5;
                        }
                        break;
                    // Exit animation. setGameState and the next screen are re-issued every frame
                    // while a black rectangle grows from the centre.
                    case 145:
                        GameCanvas.centerOnSprite(GameCanvas.playerIndex);
                        GameCanvas.buttonState = 0;
                        setGameState(30);
                        GameCanvas.nextScreen = 8;
                        GameCanvas.nextSubState = 50;
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.drawMaze();
                        GameCanvas.labelSprites[0].drawTextAligned(GameCanvas.graphics, GloftDEHO.getString(0), 120, 0, 17, 0);
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.stateInitialized = true;
                            // Backdated 666 ms so the rectangle starts at about a third of its
                            // size. 240 * 666 / 2000 gives 79 pixels wide on the first frame.
                            GameCanvas.mazeStepStartTime = (int) GameCanvas.clockMillis - 666;
                        }
                        // The rectangle stays centred on (120, 160). At 1000 ms it is 120 x 140
                        // with its corner at (60, 90), and it reaches 240 x 280 at 2000 ms.
                        GameCanvas.fillRectColor(120 - 240 * GameCanvas.elapsedSince(GameCanvas.mazeStepStartTime) / 2000 / 2,
                                160 - 280 * GameCanvas.elapsedSince(GameCanvas.mazeStepStartTime) / 2000 / 2,
                                240 * GameCanvas.elapsedSince(GameCanvas.mazeStepStartTime) / 2000,
                                280 * GameCanvas.elapsedSince(GameCanvas.mazeStepStartTime) / 2000, 0);
                        break;
                    default:
                        break;
                }
                return;

            case 33:
                // A pause request is latched from key 6 except in phase 39, in phase 88 before its
                // setup frame has run, and on level 23. The second clause reduces to subState !=
                // 88 || stateInitialized.
                if (GameCanvas.keyStates[6] < 0 && GameCanvas.subState != 39
                        && (GameCanvas.subState != 88 || GameCanvas.subState == 88 && GameCanvas.stateInitialized) && LevelBuilder.currentLevel != 23) {
                    GameCanvas.sceneSkipRequested = true;
                }
                // The request stays latched while flag52 is set and is acted on the first
                // frame it clears.
                if (GameCanvas.sceneSkipRequested && !GameCanvas.flag52) {
                    GameCanvas.sceneSkipRequested = false;
                    GameCanvas.flag30 = false;
                    GameCanvas.focusOnPlayer(true, GameCanvas.playerIndex);
                    GameCanvas.flag31 = false;
                    GameCanvas.resetCursor(true);
                    GameCanvas.stateInitialized = false;
                    if (GameCanvas.soundEnabled) {
                        GloftDEHO.stopSound(0);
                    }
                    GameCanvas.redrawNeeded = true;
                    // State 8 is the default target. The branches below switch it to 34 when
                    // control passes to GameCanvas.enemyIndex.
                    int nextState = 8;
                    // With skipIntro set, the briefing already ran, so the pause drops straight to
                    // phase 1.
                    if (GameCanvas.skipIntro) {
                        GameCanvas.redrawNeeded = true;
                        GameCanvas.dirtyFlag = true;
                        GameCanvas.subState = 1;
                    } else if (!GameCanvas.stageDialogStarted) {
                        GameCanvas.centerView(4, false);
                        if (LevelBuilder.tileCacheReady) {
                            GameCanvas.subState = 9;
                        } else {
                            GameCanvas.subState = 64;
                        }
                        GameCanvas.turnTimerStarted = false;
                        GameCanvas.locked = false;
                    } else {
                        if (LevelBuilder.tileCacheReady) {
                            GameCanvas.subState = 153;
                            nextState = 34;
                            GameCanvas.playerIndex = GameCanvas.enemyIndex;
                            GameCanvas.stateInitialized = false;
                        } else if (GameCanvas.units[GameCanvas.playerIndex].progress == GameCanvas.goalCount) {
                            nextState = 34;
                            GameCanvas.subState = 153;
                            GameCanvas.playerIndex = GameCanvas.enemyIndex;
                            GameCanvas.stateInitialized = false;
                        } else {
                            // Otherwise the unit's path is closed and the view re-centred before
                            // the turn resumes at phase 9.
                            GameCanvas.stopUnitAnim(GameCanvas.playerIndex);
                            GameCanvas.centerOnSprite(GameCanvas.playerIndex);
                            GameCanvas.subState = 9;
                            GameCanvas.turnTimerStarted = false;
                            GameCanvas.showTopBarStars = true;
                            GameCanvas.redrawNeeded = true;
                        }
                        GameCanvas.stageDialogStarted = false;
                        GameCanvas.locked = false;
                    }
                    setGameState(nextState);
                    GameCanvas.flag33 = false;
                    // levelReady is set before a cutscene starts (state 35). Leaving clears it
                    // and puts every unit back on the cell returned by LevelBuilder.findSpriteIndex(26, -1).
                    if (GameCanvas.levelReady) {
                        GameCanvas.levelReady = false;
                        // GameCanvas.units is indexed from 1 here, so this loop runs 1 to unitCount
                        // inclusive.
                        for (int unit = 1; unit <= GameCanvas.unitCount; unit++) {
                            LevelBuilder.placeHero(unit, LevelBuilder.findSpriteIndex(26, -1), false);
                        }

                        // notContains takes a 0-based unit number while units[] is 1-based, hence unit
                        // + 1 when reading the sprite.
                        for (int unit = 0; unit < GameCanvas.unitCount; unit++) {
                            if (!GameCanvas.notContains(GameCanvas.lastLevelBlock, unit)) {
                                AnimatedSprite sprite = GameCanvas.sprites[GameCanvas.units[unit + 1].typeIds[0]];
                                sprite.setSequence(0);
                            }
                        }

                    }
                }
                // Briefing phases of screen 33. All of them except the option screen in 39 fall
                // through to updateAttack after the switch.
                switch (GameCanvas.subState) {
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
                            GameCanvas.drawScreenFrame(false, -1, 46, false);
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
                        } else if (!GameCanvas.stateInitialized) {
                            // The first of two frames only marks the phase. The second clears
                            // briefingExitLatched and moves to phase 40 with skipIntro set.
                            GameCanvas.actionDone = false;
                            GameCanvas.stateInitialized = true;
                        } else {
                            GameCanvas.briefingExitLatched = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.actionDone = false;
                            GameCanvas.skipIntro = true;
                            GameCanvas.subState = 40;
                        }
                        break;
                    case 40:
                        // Setup frame: starts sound 7, picks background 34 and returns without
                        // drawing. The briefing appears from the next frame.
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.playIfSoundOn(7, 0, 1000);
                            GameCanvas.stateInitialized = true;
                            GameCanvas.clipTop = 34;
                            GameCanvas.selectItem(0, 15);
                            break;
                        }
                        // briefingExitLatched is latched by a confirm press below, so the move to phase
                        // 41 happens on the frame after the press.
                        if (GameCanvas.briefingExitLatched) {
                            GameCanvas.flag33 = true;
                            GameCanvas.subState = 41;
                            GameCanvas.stateInitialized = false;
                            // When the first event entry has type 8 (the centered-text event in
                            // state 35), its fields 1 and 2 give the tile the camera centres on.
                            if (GameCanvas.sectionCommands[0][0][0] == 8) {
                                GameCanvas.centerOnTile(GameCanvas.sectionCommands[0][0][1], GameCanvas.sectionCommands[0][0][2], 0);
                                LevelBuilder.needsRedraw = true;
                                LevelBuilder.renderScene(GameCanvas.graphics);
                            }
                            GameCanvas.startTransition(-1);
                        }
                        GameCanvas.drawScreenFrame(false, -1, 46, false);
                        GameCanvas.fillRectColor(0, 283, 240, 22, 16777215);
                        GameCanvas.fillRectColor(0, 285, 240, 18, 6328552);
                        GameCanvas.fillRectColor(0, 305, 240, 3, 0);
                        GameCanvas.drawRoundedPanel(120, 70, 2);
                        GameCanvas.fillRectColor(0, 22, 240, 18, 12594220);
                        GameCanvas.fillRectColor(0, 22, 240, 1, 12632256);
                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getStringOfKind(0, 2), 120, 27, 17, 1, false);
                        GameCanvas.labelSprites[0].drawTextAligned(GameCanvas.graphics,
                                GameCanvas.wrapText(0, GloftDEHO.getStringOfKind(GameCanvas.listStart, 2), 224, false), 120, 120, 3, 0);
                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics,
                                GloftDEHO.getString(271) + (LevelBuilder.currentLevel + 1),
                                13, 10, 6, 0, true);
                        GameCanvas.drawHud2();
                        // While the exit is latched, the record is re-seeked to (0, 1) and
                        // advanced each frame so hasSpecialTarget reflects that record.
                        if (GameCanvas.briefingExitLatched) {
                            GameCanvas.seekRecord(0, 1);
                            GameCanvas.hasSpecialTarget = GameCanvas.advanceRecord();
                        }
                        // Confirm either latches the exit, when the current record can advance, or
                        // advances it one more step. The text pages forward one press at a time.
                        if (GameCanvas.keyStates[5] < 0 && !GameCanvas.briefingExitLatched) {
                            if (GameCanvas.hasSpecialTarget) {
                                GameCanvas.briefingExitLatched = true;
                                GameCanvas.resetCursor(true);
                                GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                break;
                            }
                            GameCanvas.hasSpecialTarget = GameCanvas.advanceRecord();
                        }
                        break;
                    case 41:
                        // The phase waits here, drawing only the backdrop, until the scene reports
                        // loaded.
                        if (!GameCanvas.transitionDone) {
                            GameCanvas.stepTransition(-1);
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.drawFooter(GameCanvas.clipTop, 0, 0, false);
                            break;
                        }
                        // A pending action first plays as a cutscene in state 35. cutsceneReturnScreen and
                        // cutsceneReturnPhase bring control back to this screen at phase 43 when it ends.
                        if (GameCanvas.playerY != -1) {
                            GameCanvas.levelReady = true;
                            GameCanvas.cutsceneReturnScreen = 33;
                            GameCanvas.cutsceneReturnPhase = 43;
                            setGameState(35);
                            GameCanvas.subState = 91;
                        } else {
                            GameCanvas.actionDone = false;
                            GameCanvas.startSelection(0);
                            GameCanvas.subState = 42;
                        }
                        GameCanvas.stateInitialized = false;
                        GameCanvas.clearState();
                        break;
                    case 42:
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawTextAt(GameCanvas.listStart, 2);
                        GameCanvas.drawFooter(GameCanvas.clipTop, 0, 0, false);
                        GameCanvas.drawHud2();
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.subState = 43;
                        }
                        break;
                    case 43:
                        // The record is finished: seek (0, 2) for the next one. If that seek
                        // fails, fall back to (0, 3) and jump straight to phase 46.
                        if (GameCanvas.hasSpecialTarget) {
                            GameCanvas.startSelection(0);
                            GameCanvas.subState = 44;
                            if (!GameCanvas.seekRecord(0, 2)) {
                                GameCanvas.seekRecord(0, 3);
                                GameCanvas.subState = 46;
                            }
                            GameCanvas.actionDone = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.advanceRecord();
                            GameCanvas.hasSpecialTarget = false;
                        } else {
                            // The record is not finished: step it, then either play the cutscene
                            // it asks for or show the next text page in phase 42.
                            GameCanvas.hasSpecialTarget = GameCanvas.advanceRecord();
                            if (GameCanvas.playerY != -1) {
                                GameCanvas.cutsceneReturnScreen = 33;
                                GameCanvas.cutsceneReturnPhase = 43;
                                setGameState(35);
                                GameCanvas.subState = 91;
                            } else {
                                GameCanvas.startSelection(0);
                                GameCanvas.subState = 42;
                            }
                            GameCanvas.stateInitialized = false;
                            GameCanvas.actionDone = false;
                        }
                        break;
                    case 44:
                        // Advances on confirm, or by itself 3500 ms after the last page became
                        // available. Level 23 ends in the state 34 wrap-up (phase 84) instead of
                        // the fade in phase 99.
                        if (GameCanvas.keyStates[5] < 0 || GameCanvas.hasSpecialTarget && GameCanvas.elapsedSince(GameCanvas.lastEventTime) > 3500) {
                            if (GameCanvas.hasSpecialTarget) {
                                if (LevelBuilder.currentLevel != 23) {
                                    GameCanvas.subState = 99;
                                } else {
                                    setGameState(34);
                                    GameCanvas.subState = 84;
                                }
                                GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                GameCanvas.stateInitialized = false;
                            } else {
                                GameCanvas.levelStarted = false;
                                GameCanvas.actionDone = false;
                                GameCanvas.hasSpecialTarget = GameCanvas.advanceRecord();
                                if (GameCanvas.playerY != -1) {
                                    GameCanvas.levelReady = true;
                                    // levelStarted suppresses the portrait and text below while
                                    // the cutscene takes over. It returns to phase 45.
                                    GameCanvas.levelStarted = true;
                                    GameCanvas.cutsceneReturnScreen = 33;
                                    GameCanvas.cutsceneReturnPhase = 45;
                                    GameCanvas.drawFooter(GameCanvas.clipTop, 0, 0, false);
                                    setGameState(35);
                                    GameCanvas.subState = 91;
                                } else if (GameCanvas.hasSpecialTarget) {
                                    GameCanvas.promptShown = false;
                                    GameCanvas.resetCursor(true);
                                }
                            }
                        }
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooter(GameCanvas.clipTop, 0, 0, false);
                        GameCanvas.drawHud2();
                        // A levelCountEx of 99 shows text without a face sprite. Any other value
                        // is drawn as a portrait with auto-placed text.
                        if (!GameCanvas.levelStarted) {
                            if (GameCanvas.levelCountEx == 99) {
                                GameCanvas.drawTextAt(GameCanvas.listStart, 2);
                            } else {
                                GameCanvas.drawSprite(GameCanvas.graphics, GameCanvas.levelCountEx, 0, 0, 320, GameCanvas.buttonSprites, true);
                                GameCanvas.drawTextAuto(GameCanvas.listStart, 2, 0, false);
                            }
                        }
                        // promptShown keeps the cue sound and timestamp to once per record. It is
                        // cleared above whenever the record advances again.
                        if (GameCanvas.hasSpecialTarget && !GameCanvas.promptShown) {
                            GameCanvas.promptShown = true;
                            if (GameCanvas.soundEnabled) {
                                GloftDEHO.stopSound(0);
                                GloftDEHO.playSound(5, 0, 1);
                            }
                            GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                        }
                        break;
                    case 45:
                        // Same outcome as phase 44's finish, reached after a cutscene. Level 23
                        // goes to the wrap-up and other levels go on to phase 46.
                        if (GameCanvas.hasSpecialTarget) {
                            if (LevelBuilder.currentLevel != 23) {
                                GameCanvas.seekRecord(0, 3);
                                GameCanvas.subState = 46;
                                GameCanvas.advanceRecord();
                            } else {
                                setGameState(34);
                                GameCanvas.subState = 84;
                            }
                            GameCanvas.stateInitialized = false;
                            GameCanvas.hasSpecialTarget = false;
                        } else {
                            GameCanvas.hasSpecialTarget = GameCanvas.advanceRecord();
                            if (GameCanvas.playerY != -1) {
                                GameCanvas.cutsceneReturnScreen = 33;
                                GameCanvas.cutsceneReturnPhase = 45;
                                setGameState(35);
                                GameCanvas.subState = 91;
                            } else {
                                GameCanvas.startSelection(0);
                                GameCanvas.subState = 44;
                                if (GameCanvas.hasSpecialTarget) {
                                    if (GameCanvas.soundEnabled) {
                                        GloftDEHO.stopSound(0);
                                        GloftDEHO.playSound(5, 0, 1);
                                    }
                                    GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.resetCursor(true);
                                }
                            }
                            GameCanvas.actionDone = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.levelStarted = false;
                        }
                        break;
                    case 46:
                        // One-shot setup for the final briefing page. If a cutscene had blocked
                        // input, unit cells are restored here just as in the pause path.
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.flag33 = false;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.actionDone = false;
                            GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                            GameCanvas.startSelection(0);
                            GameCanvas.centerOnSlotKind(5, 20);
                            LevelBuilder.renderScene(GameCanvas.graphics);
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.drawFooter(GameCanvas.clipTop, 0, 0, false);
                            if (GameCanvas.soundEnabled) {
                                GloftDEHO.stopSound(0);
                                GloftDEHO.playSound(5, 0, 1);
                            }
                            if (GameCanvas.levelReady) {
                                GameCanvas.levelReady = false;
                                for (int unit = 1; unit <= GameCanvas.unitCount; unit++) {
                                    LevelBuilder.placeHero(unit, LevelBuilder.findSpriteIndex(26, -1), false);
                                }

                            }
                            break;
                        }
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawTextAt(GameCanvas.listStart, 2);
                        GameCanvas.drawFooter(GameCanvas.clipTop, 0, 0, false);
                        GameCanvas.drawHud2();
                        if (GameCanvas.keyStates[5] < 0) {
                            // nextBonusState holds a screen-8 phase (phase 89 copies it into subState), and
                            // 64 and 9 are the phases set when a bonus ends on screen 8. Those two skip
                            // the fade and go straight to phase 100.
                            if (GameCanvas.nextBonusState == 64 || GameCanvas.nextBonusState == 9) {
                                GameCanvas.skipIntro = false;
                                GameCanvas.subState = 100;
                            } else {
                                GameCanvas.subState = 99;
                                GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                break;
                            }
                        }
                        break;
                    case 47:
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        if (!GameCanvas.stateInitialized) {
                            // The transition runs until 800 ms after transitionStart2. loadStep is
                            // 1 from phase 100 and makes openMenu run once more after its sprite
                            // finishes.
                            GameCanvas.updateTransition(true, 14);
                            GameCanvas.drawBanner(0);
                            if (GameCanvas.loadStep == 1 && GameCanvas.spriteDone(GameCanvas.levelCountEx)) {
                                GameCanvas.openMenu(GameCanvas.levelCountEx);
                                GameCanvas.loadStep = 0;
                            }
                            if (GameCanvas.elapsedSince(GameCanvas.transitionStart2) > 800) {
                                GameCanvas.startSelection(0);
                                GameCanvas.stateInitialized = true;
                                GameCanvas.actionDone = false;
                                GameCanvas.finishTransition();
                                // The cue sound is skipped for the two phases that skip the fade.
                                if (GameCanvas.nextBonusState != 64 && GameCanvas.nextBonusState != 9) {
                                    GameCanvas.playIfSoundOn(2, 0, 1);
                                }
                            }
                        } else {
                            GameCanvas.drawFrame(true);
                            GameCanvas.drawTopBar(true, GameCanvas.showTopBarStars);
                            GameCanvas.drawBanner(0);
                            GameCanvas.drawTextAuto(GameCanvas.listStart, 2, 0, true);
                            GameCanvas.drawHud2();
                            GameCanvas.scrollOffset = 0;
                        }
                        // Confirm either leaves for phase 48, when the record can advance, or
                        // advances the record. stateInitialized is cleared, so the next frame runs the
                        // setup branch again.
                        if (GameCanvas.stateInitialized && GameCanvas.keyStates[5] < 0) {
                            if (GameCanvas.hasSpecialTarget) {
                                GameCanvas.subState = 48;
                            } else {
                                GameCanvas.hasSpecialTarget = GameCanvas.advanceRecord();
                            }
                            GameCanvas.stateInitialized = false;
                        }
                        break;
                    case 48:
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        if (!GameCanvas.stateInitialized) {
                            if (!GameCanvas.flag116) {
                                GameCanvas.drawFooter(34, 0, 0, false);
                            } else {
                                GameCanvas.drawFrame(true);
                                GameCanvas.drawTopBar(true, GameCanvas.showTopBarStars);
                            }
                            GameCanvas.stateInitialized = true;
                            GameCanvas.flag49 = true;
                            GameCanvas.resetCursor(true);
                        }
                        // This is re-issued every frame after setup. The current nextBonusState is
                        // kept in resumeTurnState before it is zeroed.
                        setGameState(39);
                        GameCanvas.resumeTurnState = GameCanvas.nextBonusState;
                        GameCanvas.nextBonusState = 0;
                        GameCanvas.startTransition(false, 8);
                        break;
                    case 88:
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.resetCursor(GameCanvas.flag217);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooter(34, 0, 0, false);
                        // One-shot setup: the unit walks to a spawn cell. Demo mode always uses
                        // cell (0, 1).
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.playUnitAnim(GameCanvas.playerIndex, 2, 2, -1);
                            GameCanvas.stageDialogStarted = true;
                            GameCanvas.resetCursor(true);
                            GameCanvas.startSelection(0);
                            // Tile offsets carry 8 fractional bits, so >> 8 gives pixels. The
                            // popup sits 20 pixels below the tile's posY value.
                            GameCanvas.entityX = (LevelBuilder.sprites[LevelBuilder.targetSpriteIndex].posX >> 8) + 0;
                            GameCanvas.entityY = (LevelBuilder.sprites[LevelBuilder.targetSpriteIndex].posY >> 8) + 20;
                            byte spawnX = 0;
                            byte spawnY = 1;
                            if (!LevelBuilder.tileCacheReady) {
                                spawnX = LevelBuilder.cycleOffsets[LevelBuilder.cycleIndex][0];
                                spawnY = LevelBuilder.cycleOffsets[LevelBuilder.cycleIndex][1];
                            }
                            // The spawn index advances even in demo mode, so the rotation stays in
                            // step. It wraps modulo the table length, e.g. 3 -> 0 for a 4-entry
                            // table.
                            LevelBuilder.cycleIndex = (LevelBuilder.cycleIndex + 1) % LevelBuilder.cycleOffsets.length;
                            // Unit cell coordinates carry 6 fractional bits, so >> 6 gives the
                            // tile index. For example, 320 >> 6 = 5.
                            LevelBuilder.placeSlotSprite(GameCanvas.units[GameCanvas.playerIndex].pos[0] >> 6,
                                    GameCanvas.units[GameCanvas.playerIndex].pos[1] >> 6, false, spawnX, spawnY);
                            GameCanvas.stateInitialized = true;
                            GameCanvas.actionDone = false;
                        } else {
                            GameCanvas.drawBanner(0);
                            GameCanvas.drawTextAuto(GameCanvas.bonusResultState, 0, 0, false);
                        }
                        // Confirm is ignored while an animation runs. In demo mode it hands the
                        // turn to the enemy instead of showing phase 90.
                        if (GameCanvas.stateInitialized && GameCanvas.keyStates[5] < 0 && !GameCanvas.bonusPending) {
                            if (LevelBuilder.tileCacheReady) {
                                GameCanvas.sceneSkipRequested = false;
                                setGameState(34);
                                GameCanvas.subState = 153;
                                GameCanvas.stageDialogStarted = false;
                                GameCanvas.playerIndex = GameCanvas.enemyIndex;
                            } else {
                                GameCanvas.subState = 90;
                            }
                            GameCanvas.stateInitialized = false;
                        }
                        GameCanvas.drawHud2();
                        break;
                    case 89:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.centerOnSlotKind(5, 0);
                            // Each entry shows the next dialog page, and the sound is queued once.
                            GameCanvas.bonusResultState++;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.actionDone = false;
                        }
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooter(34, 0, 0, false);
                        GameCanvas.drawBanner(0);
                        GameCanvas.drawTextAuto(GameCanvas.bonusResultState, 0, 0, false);
                        GameCanvas.drawHud2();
                        if (GameCanvas.stateInitialized && GameCanvas.keyStates[5] < 0) {
                            GameCanvas.centerOnSprite(GameCanvas.playerIndex);
                            // Returns to the screen-8 phase stored in nextBonusState.
                            GameCanvas.subState = GameCanvas.nextBonusState;
                            setGameState(8);
                            GameCanvas.turnTimerStarted = false;
                            GameCanvas.locked = false;
                            GameCanvas.stageDialogStarted = false;
                            GameCanvas.showTopBarStars = true;
                            GameCanvas.redrawNeeded = true;
                        }
                        break;
                    case 90:
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooter(34, 0, 0, false);
                        GameCanvas.drawBanner(0);
                        if (!GameCanvas.stateInitialized) {
                            // The first frame only starts the 2000 ms timer below.
                            GameCanvas.timerStart = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = true;
                            break;
                        }
                        GameCanvas.drawBox(0, 36, 240, 28, 12594220);
                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics,
                                GloftDEHO.getString(26 + GameCanvas.units[GameCanvas.playerIndex].groupId), 120, 52, 33, 1, true);
                        // The progress is lowered for drawOptionRow and restored right after. These
                        // two lines must stay paired or the unit's progress drifts every frame.
                        GameCanvas.units[GameCanvas.playerIndex].progress--;
                        GameCanvas.drawOptionRow(160);
                        GameCanvas.units[GameCanvas.playerIndex].progress++;
                        // Confirm is read only after 2000 ms. Reaching goalCount hands the turn
                        // to the enemy, and any other progress goes on to phase 89.
                        if (GameCanvas.elapsedSince(GameCanvas.timerStart) > 2000) {
                            GameCanvas.drawHud2();
                            if (GameCanvas.keyStates[5] < 0) {
                                if (GameCanvas.units[GameCanvas.playerIndex].progress == GameCanvas.goalCount) {
                                    GameCanvas.sceneSkipRequested = false;
                                    setGameState(34);
                                    GameCanvas.subState = 153;
                                    GameCanvas.stageDialogStarted = false;
                                } else {
                                    GameCanvas.subState = 89;
                                }
                                GameCanvas.stateInitialized = false;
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
                            if (!GameCanvas.stateInitialized) {
                                width = 240;
                                GameCanvas.stateInitialized = true;
                            } else {
                                GameCanvas.centerOnSlotKind(5, 0);
                                GameCanvas.flag33 = false;
                                if (GameCanvas.levelReady) {
                                    GameCanvas.levelReady = false;
                                    for (int unit = 1; unit <= GameCanvas.unitCount; unit++) {
                                        LevelBuilder.placeHero(unit, LevelBuilder.findSpriteIndex(26, -1), false);
                                    }

                                }
                                setGameState(47);
                                GameCanvas.subState = 94;
                                GameCanvas.stateInitialized = false;
                            }
                        }
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooter(GameCanvas.clipTop, 0, 0, false);
                        // The clip limits the black fill to the wiped width. It is reset below so
                        // later drawing is not cut.
                        GameCanvas.graphics.setClip(0, 0, width, 320);
                        GameCanvas.fillRectColor(0, 0, width, 320, 0);
                        if (LevelBuilder.tileCacheReady) {
                            GameCanvas.drawBox(0, 6, 240, 22, 2932886);
                        }
                        GameCanvas.drawBanner(0);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        break;
                    }
                    case 100:
                        // Sets up phase 47. Except for the two phases that skip the fade,
                        // nextBonusState becomes 57 and the record is seeked by the unit's progress.
                        GameCanvas.subState = 47;
                        GameCanvas.stateInitialized = false;
                        GameCanvas.transitionStart2 = (int) GameCanvas.clockMillis;
                        if (GameCanvas.nextBonusState != 64 && GameCanvas.nextBonusState != 9) {
                            GameCanvas.nextBonusState = 57;
                            GameCanvas.seekRecord(GameCanvas.units[GameCanvas.playerIndex].progress, 5);
                        }
                        GameCanvas.hasSpecialTarget = GameCanvas.advanceRecord();
                        GameCanvas.openMenu(GameCanvas.levelCountEx);
                        GameCanvas.loadStep = 1;
                        break;
                    case 173:
                        // An interruption (screenInvalidated or justResumed) re-runs the setup, so the
                        // screen is rebuilt and the 1500 ms timer restarts.
                        if (GameCanvas.screenInvalidated || GameCanvas.justResumed) {
                            GameCanvas.stateInitialized = false;
                        }
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.resetCursor(true);
                            GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.restoreCamera();
                        }
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooterBar(34, 0, 0, false, false);
                        GameCanvas.drawBox(0, 65, 240, 22, 12594220);
                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(317), 120, 72, 17, 1, true);
                        // After 1500 ms play resumes at challengeScreen, and every pause and turn flag
                        // is cleared.
                        if (GameCanvas.elapsedSince(GameCanvas.lastEventTime) > 1500) {
                            GameCanvas.subState = GameCanvas.challengeScreen;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.flag52 = false;
                            GameCanvas.turnTimerStarted = false;
                            GameCanvas.sceneSkipRequested = false;
                        }
                        break;
                }
                GameCanvas.updateAttack();
                return;

            case 34:
                // Key 6 latches a pause except in the score phases 85, 86 and 146, the enemy
                // phases 153 and 154, and on level 23.
                if (GameCanvas.keyStates[6] < 0 && GameCanvas.subState != 85 && GameCanvas.subState != 86 && GameCanvas.subState != 146
                        && GameCanvas.subState != 154 && GameCanvas.subState != 153 && LevelBuilder.currentLevel != 23) {
                    GameCanvas.sceneSkipRequested = true;
                }
                // A pause jumps to the results tally. Phases 85, 86 and 146 are excluded, so phase
                // 85 can reuse sceneSkipRequested as its own skip flag.
                if (GameCanvas.sceneSkipRequested && GameCanvas.subState != 85 && GameCanvas.subState != 86 && GameCanvas.subState != 146) {
                    GameCanvas.sceneSkipRequested = false;
                    GameCanvas.stateInitialized = false;
                    GameCanvas.subState = 85;
                    GameCanvas.unloadStep = 0;
                    if (GameCanvas.soundEnabled) {
                        GloftDEHO.stopSound(0);
                    }
                }
                switch (GameCanvas.subState) {
                    case 80:
                        GameCanvas.units[GameCanvas.otherUnitIndex].cooldown = 0;
                        GameCanvas.units[GameCanvas.activeUnitIndex].cooldown = 0;
                        GameCanvas.stateInitialized = false;
                        GameCanvas.actionDone = false;
                        GameCanvas.skipIntro = false;
                        GameCanvas.flag48 = false;
                        GameCanvas.cutsceneIndex = GameCanvas.endCell;
                        // Play time in whole seconds: (clock - levelStartTime - totalPlayed) / 1000,
                        // so 95 000 ms gives 95. Phase 85 shows it as 1:35.
                        GameCanvas.playSeconds = ((int) GameCanvas.clockMillis - GameCanvas.levelStartTime - GameCanvas.totalPlayed) / 1000;
                        // A level not marked done skips the closing dialog and goes straight to
                        // the tally.
                        if (LevelBuilder.scenarioFlags[LevelBuilder.currentLevel] == 0) {
                            GameCanvas.subState = 85;
                            GameCanvas.unloadStep = 0;
                            GameCanvas.tallyStatsComputed = false;
                            break;
                        }
                        // Closing dialog: record (0, 6). A pending action plays first as a
                        // cutscene and returns to phase 82.
                        GameCanvas.seekRecord(0, 6);
                        GameCanvas.hasSpecialTarget = GameCanvas.advanceRecord();
                        GameCanvas.subState = 81;
                        GameCanvas.flag33 = true;
                        GameCanvas.clipTop = 34;
                        if (!GloftDEHO.isPlaying()) {
                            GameCanvas.playIfSoundOn(7, 0, 1000);
                        }
                        if (GameCanvas.playerY != -1) {
                            GameCanvas.levelReady = true;
                            GameCanvas.resetCursor(true);
                            GameCanvas.cutsceneReturnScreen = 34;
                            GameCanvas.cutsceneReturnPhase = 82;
                            setGameState(35);
                            GameCanvas.subState = 91;
                        }
                        break;
                    case 81:
                        GameCanvas.flag48 = false;
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.stateInitialized = true;
                            GameCanvas.actionDone = false;
                            GameCanvas.levelStarted = false;
                            GameCanvas.flag43 = false;
                            GameCanvas.resetCursor(true);
                            GameCanvas.startSelection(0);
                        }
                        if (GameCanvas.keyStates[5] < 0) {
                            if (GameCanvas.hasSpecialTarget) {
                                GameCanvas.subState = 83;
                            } else {
                                GameCanvas.levelStarted = false;
                                GameCanvas.hasSpecialTarget = GameCanvas.advanceRecord();
                                // A levelCountEx of 99 has no portrait to open.
                                if (GameCanvas.levelCountEx != 99) {
                                    GameCanvas.openMenu(GameCanvas.levelCountEx);
                                }
                                if (GameCanvas.playerY != -1) {
                                    GameCanvas.levelReady = true;
                                    GameCanvas.levelStarted = true;
                                    GameCanvas.resetCursor(true);
                                    GameCanvas.cutsceneReturnScreen = 34;
                                    GameCanvas.cutsceneReturnPhase = 82;
                                    GameCanvas.drawFooter(GameCanvas.clipTop, 0, 0, false);
                                    setGameState(35);
                                    GameCanvas.subState = 91;
                                }
                            }
                            GameCanvas.stateInitialized = false;
                            GameCanvas.actionDone = false;
                        }
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooter(34, 0, 0, false);
                        GameCanvas.drawHud2();
                        if (!GameCanvas.levelStarted) {
                            if (GameCanvas.levelCountEx == 99) {
                                GameCanvas.drawTextAt(GameCanvas.listStart, 2);
                            } else {
                                GameCanvas.drawSprite(GameCanvas.graphics, GameCanvas.levelCountEx, 0, 0, 320, GameCanvas.buttonSprites, true);
                                GameCanvas.drawTextAuto(GameCanvas.listStart, 2, 0, false);
                            }
                        }
                        break;
                    case 82:
                        // Back from a cutscene: either go on to phase 83 or resume paging the
                        // dialog in phase 81.
                        if (GameCanvas.hasSpecialTarget) {
                            GameCanvas.subState = 83;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.startSelection(0);
                        } else {
                            GameCanvas.hasSpecialTarget = GameCanvas.advanceRecord();
                            GameCanvas.subState = 81;
                            GameCanvas.flag43 = false;
                        }
                        break;
                    case 83:
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooter(34, 0, 0, false);
                        GameCanvas.drawHud2();
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.flag33 = true;
                            GameCanvas.seekRecord(0, 10);
                            GameCanvas.hasSpecialTarget = GameCanvas.advanceRecord();
                            GameCanvas.actionDone = false;
                            GameCanvas.stateInitialized = true;
                        } else {
                            GameCanvas.drawTextAt(GameCanvas.listStart, 2);
                            if (GameCanvas.keyStates[5] < 0) {
                                if (GameCanvas.hasSpecialTarget) {
                                    GameCanvas.subState = 84;
                                    GameCanvas.stateInitialized = false;
                                } else {
                                    GameCanvas.hasSpecialTarget = GameCanvas.advanceRecord();
                                    GameCanvas.actionDone = false;
                                }
                            }
                        }
                        break;
                    case 84:
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawScreenFrame(false, -1, 46, false);
                        GameCanvas.fillRectColor(0, 283, 240, 22, 16777215);
                        GameCanvas.fillRectColor(0, 285, 240, 18, 6328552);
                        GameCanvas.fillRectColor(0, 305, 240, 3, 0);
                        // One-shot setup for record (0, 11). On later frames confirm pages it, and
                        // when it is done: other levels go to the tally with tallyStep 4, level 23
                        // records the level and goes to phase 146.
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.flag33 = false;
                            GameCanvas.actionDone = false;
                            GameCanvas.resetCursor(true);
                            GameCanvas.selectItem(0, 15);
                            GameCanvas.seekRecord(0, 11);
                            GameCanvas.hasSpecialTarget = GameCanvas.advanceRecord();
                            GameCanvas.stateInitialized = true;
                        } else {
                            GameCanvas.drawRoundedPanel(120, 70, 2);
                            GameCanvas.labelSprites[0].drawTextAligned(GameCanvas.graphics,
                                    GameCanvas.wrapText(0, GloftDEHO.getStringOfKind(GameCanvas.listStart, 2), 224, false), 120, 120, 3, 0);
                            if (GameCanvas.keyStates[5] < 0) {
                                if (GameCanvas.hasSpecialTarget) {
                                    GameCanvas.stateInitialized = false;
                                    if (LevelBuilder.currentLevel != 23) {
                                        GameCanvas.tallyStep = 4;
                                        GameCanvas.subState = 85;
                                        GameCanvas.tallyStatsComputed = false;
                                    } else {
                                        GameCanvas.setCellLevel(LevelBuilder.currentLevel + 1, 100, true);
                                        GameCanvas.subState = 146;
                                    }
                                    GameCanvas.unloadStep = 0;
                                    if (GameCanvas.soundEnabled) {
                                        GloftDEHO.stopSound(0);
                                    }
                                } else {
                                    GameCanvas.actionDone = false;
                                    GameCanvas.hasSpecialTarget = GameCanvas.advanceRecord();
                                }
                            }
                        }
                        GameCanvas.drawHud2();
                        break;

                    // Results tally. tallyStep 4, 5 and 6 reveal one row each, 1000 ms apart. 7
                    // sets up the counter, and 8 waits 800 ms or for confirm before moving to
                    // phase 86.
                    case 85:
                        // After an interruption the panel is redrawn from scratch. The stats stay
                        // computed because tallyStatsComputed is still true.
                        if (GameCanvas.screenInvalidated || GameCanvas.justResumed) {
                            GameCanvas.stateInitialized = false;
                        }
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.drawScreenFrame(false, -1, 46, false);
                            GameCanvas.drawRoundedPanel(157, 174, 2);
                            GameCanvas.drawRow(true, false, 0);
                            GameCanvas.drawRow(true, false, 1);
                            if (!LevelBuilder.tileCacheReady) {
                                GameCanvas.drawRow(true, false, 2);
                            }
                            GameCanvas.drawBox(0, 12, 240, 22, 2932886);
                            GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(297), 120, 25, 3, 1, true);
                            GameCanvas.drawFooterBar(16092595);
                            GameCanvas.drawInfoBar(GameCanvas.baseScore, true, false, false, true, -1, -1);
                        }
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                            GameCanvas.tallyStep = 4;
                            GameCanvas.stateInitialized = true;
                            // Stats are computed only once per level, because re-entry after an
                            // interruption must not recount them.
                            if (!GameCanvas.tallyStatsComputed) {
                                GameCanvas.computeStats();
                                // setCellLevel reads baseScore and playerRank, so both are swapped
                                // for statBars[7] and [6] during the call and restored right
                                // after.
                                int savedScore = GameCanvas.baseScore;
                                int savedPage = GameCanvas.playerRank;
                                GameCanvas.baseScore = GameCanvas.statBars[7];
                                GameCanvas.playerRank = GameCanvas.statBars[6];
                                GameCanvas.setCellLevel(LevelBuilder.currentLevel + 1, GameCanvas.statBars[5], true);
                                GameCanvas.baseScore = savedScore;
                                GameCanvas.playerRank = savedPage;
                                GameCanvas.tallyStatsComputed = true;
                                // scoreBeforeTally is the score before the tally. It is restored on
                                // leaving and when phase 86 is interrupted early.
                                GameCanvas.scoreBeforeTally = GameCanvas.baseScore;
                            }
                        } else {
                            if (GameCanvas.keyStates[5] < 0 || GameCanvas.elapsedSince(GameCanvas.lastEventTime) > 800) {
                                // tallyStep 8 is the only way out of this phase.
                                if (GameCanvas.tallyStep == 8) {
                                    GameCanvas.stateInitialized = false;
                                    GameCanvas.subState = 86;
                                    GameCanvas.baseScore = GameCanvas.scoreBeforeTally;
                                    GameCanvas.unloadStep = 0;
                                    GameCanvas.tallyStep = 0;
                                    break;
                                }
                                // Confirm skips the reveal. Setting sceneSkipRequested makes every row
                                // draw at once and forces the next step.
                                if (GameCanvas.keyStates[5] < 0) {
                                    if (GameCanvas.tallyStep <= 3) {
                                        GameCanvas.tallyStep = 1;
                                        GameCanvas.tallyRowStartTime = (int) GameCanvas.clockMillis - 501;
                                    } else if (GameCanvas.tallyStep <= 6) {
                                        GameCanvas.tallyStep = 6;
                                    }
                                    GameCanvas.sceneSkipRequested = true;
                                }
                            }
                            int percent = 0;
                            if (GameCanvas.tallyStep <= 6) {
                                // Each row restarts the 1000 ms step timer and clears promptShown,
                                // so a 100% row can play its cue once.
                                if (!GameCanvas.tallyStepStarted) {
                                    GameCanvas.tallyRowStartTime = (int) GameCanvas.clockMillis;
                                    percent = 0;
                                    GameCanvas.openMenu(12);
                                    GameCanvas.tallyStepStarted = true;
                                    GameCanvas.promptShown = false;
                                    SpriteSet.bold = false;
                                }
                                if (GameCanvas.tallyStep == 4 || GameCanvas.sceneSkipRequested) {
                                    // Shown as m:ss against the limit in seconds (timeLimits *
                                    // 30). 95 against a limit of 6 shows "1:35/3:00".
                                    GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics,
                                            "" + GameCanvas.playSeconds / 60 + ":" + (GameCanvas.playSeconds % 60 < 10 ? "0" : "")
                                            + GameCanvas.playSeconds % 60 + "/" + GameCanvas.timeLimits[LevelBuilder.currentLevel] * 30 / 60 + ":"
                                            + (GameCanvas.timeLimits[LevelBuilder.currentLevel] * 30 % 60 < 10 ? "0" : "")
                                            + GameCanvas.timeLimits[LevelBuilder.currentLevel] * 30 % 60,
                                            141, 99, 17, 0, true);
                                    // The percentage appears 400 ms after its row. percent keeps
                                    // the last value read, for the cue check below.
                                    if (GameCanvas.elapsedSince(GameCanvas.tallyRowStartTime) > 400 || GameCanvas.sceneSkipRequested) {
                                        if ((percent = GameCanvas.statBars[0]) == 100) {
                                            GameCanvas.drawSprite(GameCanvas.graphics, 12, 37, 210, 97, GameCanvas.buttonSprites, false);
                                        }
                                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, "" + percent + "%",
                                                210, 99, 24, 1, false);
                                    }
                                }
                                if (GameCanvas.tallyStep == 5 || GameCanvas.sceneSkipRequested) {
                                    GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics,
                                            "" + GameCanvas.units[GameCanvas.playerIndex].moneyEarned + "/" + (GameCanvas.moneyGoals[LevelBuilder.currentLevel] & 0xff),
                                            141, 140, 17, 0, true);
                                    if (GameCanvas.elapsedSince(GameCanvas.tallyRowStartTime) > 400 || GameCanvas.sceneSkipRequested) {
                                        if ((percent = GameCanvas.statBars[2]) == 100) {
                                            GameCanvas.drawSprite(GameCanvas.graphics, 12, 37, 210, 138, GameCanvas.buttonSprites, false);
                                        }
                                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, "" + percent + "%",
                                                210, 140, 24, 1, false);
                                    }
                                }
                                if (GameCanvas.tallyStep == 6) {
                                    // Demo mode has no third row. It forces the skip so the step
                                    // ends at once.
                                    if (!LevelBuilder.tileCacheReady) {
                                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics,
                                                "" + GameCanvas.cash + "/" + GameCanvas.progressGoal, 141, 181, 17, 0, true);
                                        if (GameCanvas.elapsedSince(GameCanvas.tallyRowStartTime) > 400 || GameCanvas.sceneSkipRequested) {
                                            if ((percent = GameCanvas.statBars[4]) == 100) {
                                                GameCanvas.drawSprite(GameCanvas.graphics, 12, 37, 210, 179, GameCanvas.buttonSprites, false);
                                            }
                                            GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, "" + percent + "%",
                                                    210, 181, 24, 1, false);
                                        }
                                    } else {
                                        GameCanvas.sceneSkipRequested = true;
                                    }
                                }
                                if (percent == 100 && !GameCanvas.promptShown && !GameCanvas.sceneSkipRequested) {
                                    GameCanvas.playIfSoundOn(2, 0, 1);
                                    GameCanvas.promptShown = true;
                                }
                                // A row lasts 1000 ms unless skipped. tallyAveragePercent is refreshed from
                                // statBars[5] each time.
                                if (GameCanvas.elapsedSince(GameCanvas.tallyRowStartTime) > 1000 || GameCanvas.sceneSkipRequested) {
                                    GameCanvas.tallyStep++;
                                    GameCanvas.tallyStepStarted = false;
                                    GameCanvas.tallyAveragePercent = GameCanvas.statBars[5];
                                }
                            } else {
                                // tallyStep 7 sets the counter up once. Since tallyShownPercent starts
                                // below tallyAveragePercent, the test below jumps it straight to the target
                                // and sets tallyStep 8.
                                if (!GameCanvas.tallyStepStarted) {
                                    GameCanvas.setBlink(true);
                                    GameCanvas.tallyRowStartTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.openMenu(12);
                                    GameCanvas.tallyStepStarted = true;
                                    GameCanvas.tallyShownPercent = 0;
                                    GameCanvas.setCellLevel(LevelBuilder.currentLevel + 1, GameCanvas.tallyAveragePercent, false);
                                }
                                GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(247), 120, 222, 10, 0, true);
                                if (GameCanvas.tallyStep != 8 && (GameCanvas.tallyShownPercent < GameCanvas.tallyAveragePercent || GameCanvas.sceneSkipRequested)) {
                                    GameCanvas.tallyShownPercent = GameCanvas.tallyAveragePercent;
                                    GameCanvas.tallyStep = 8;
                                    GameCanvas.setBlink(true);
                                    GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                }
                                GameCanvas.blinkDue(500);
                                if (GameCanvas.blinkState) {
                                    // Digits are sprite frames 52 plus the digit. For 135 the
                                    // frames are 53, 55 and 57, and the hundreds digit is drawn
                                    // only at 100 or more.
                                    if (GameCanvas.tallyShownPercent / 100 > 0) {
                                        GameCanvas.drawSprite(GameCanvas.graphics, 5, 52 + GameCanvas.tallyShownPercent / 100, 129, 216, GameCanvas.buttonSprites, true);
                                    }
                                    GameCanvas.drawSprite(GameCanvas.graphics, 5, 52 + GameCanvas.tallyShownPercent % 100 / 10, 136, 216, GameCanvas.buttonSprites, true);
                                    GameCanvas.drawSprite(GameCanvas.graphics, 5, 52 + GameCanvas.tallyShownPercent % 100 % 10, 144, 216, GameCanvas.buttonSprites, true);
                                    GameCanvas.drawSprite(GameCanvas.graphics, 5, 65, 153, 216, GameCanvas.buttonSprites, true);
                                }
                            }
                        }
                        GameCanvas.drawHud();
                        break;

                    // Score bonus count-up. Steps: 0 waits 500 ms, 1 adds tallyAveragePercent * 10, 2 adds
                    // statBars[1] * 20, 3 adds statBars[3] * 20, and 4 waits for confirm to
                    // set the rank.
                    case 86: {
                        boolean counting = false;
                        int labelId = -1;
                        int bonusPoints = -1;
                        if (!GameCanvas.screenInvalidated && !GameCanvas.justResumed) {
                            if (!GameCanvas.stateInitialized) {
                                GameCanvas.graphics.setClip(0, 0, 240, 320);
                                if (GameCanvas.tallyStep >= 5) {
                                    GameCanvas.drawScreenFrame(false, -1, 46, false);
                                }
                                GameCanvas.drawFooterBar(16092595);
                                GameCanvas.drawInfoBar(GameCanvas.baseScore, true, false, false, true, -1, -1);
                                GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                GameCanvas.stateInitialized = true;
                                if (GameCanvas.tallyStep < 5) {
                                    GameCanvas.tallyStep = 0;
                                    GameCanvas.playIfSoundOn(5, 0, 1);
                                }
                                // tallyFinalScore starts from the score on entry. The sum is added to
                                // it exactly once, either by the skip below or at the end of step
                                // 3, because both set tallyStep to 4.
                                GameCanvas.tallyFinalScore = GameCanvas.baseScore;
                            }
                            // Skip: the whole bonus goes into tallyFinalScore at once and baseScore
                            // takes it. For example 1000 + 12*10 + 3*20 + 2*20 = 1220, no matter
                            // how many steps had already added their part.
                            if (GameCanvas.keyStates[5] < 0 && GameCanvas.tallyStep < 4) {
                                GameCanvas.tallyFinalScore += GameCanvas.tallyAveragePercent * 10;
                                GameCanvas.tallyFinalScore += GameCanvas.statBars[1] * 10 * 2;
                                GameCanvas.tallyFinalScore += GameCanvas.statBars[3] * 20;
                                GameCanvas.baseScore = GameCanvas.tallyFinalScore;
                                GameCanvas.tallyStep = 4;
                                GameCanvas.clearState();
                            }
                            if (GameCanvas.tallyStep == 0 && GameCanvas.elapsedSince(GameCanvas.lastEventTime) > 500) {
                                GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                GameCanvas.tallyStep = 1;
                                GameCanvas.flag27 = false;
                                GameCanvas.tallyStepStarted = false;
                            }
                            if (GameCanvas.tallyStep == 1) {
                                // baseScore grows step by step for display. tallyStepStarted makes
                                // each addition happen once per step.
                                if (!GameCanvas.tallyStepStarted) {
                                    GameCanvas.baseScore += GameCanvas.tallyAveragePercent * 10;
                                    GameCanvas.tallyStepStarted = true;
                                }
                                counting = true;
                                if (GameCanvas.elapsedSince(GameCanvas.lastEventTime) > 1200) {
                                    GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.tallyStep = 2;
                                    GameCanvas.flag27 = false;
                                    GameCanvas.tallyStepStarted = false;
                                }
                            }
                            if (GameCanvas.tallyStep == 2) {
                                // Steps with a zero stat add nothing and pass on at once instead
                                // of waiting 1200 or 800 ms.
                                if (GameCanvas.statBars[1] > 0) {
                                    if (!GameCanvas.tallyStepStarted) {
                                        GameCanvas.baseScore += GameCanvas.statBars[1] * 10 * 2;
                                        GameCanvas.tallyStepStarted = true;
                                    }
                                    labelId = 244;
                                    bonusPoints = GameCanvas.statBars[1] * 10 * 2;
                                    counting = true;
                                }
                                if (GameCanvas.elapsedSince(GameCanvas.lastEventTime) > 1200 || GameCanvas.statBars[1] <= 0) {
                                    GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.tallyStep = 3;
                                    GameCanvas.flag27 = false;
                                    GameCanvas.tallyStepStarted = false;
                                }
                            }
                            if (GameCanvas.tallyStep == 3) {
                                if (GameCanvas.statBars[3] > 0) {
                                    if (!GameCanvas.tallyStepStarted) {
                                        GameCanvas.baseScore += GameCanvas.statBars[3] * 20;
                                        GameCanvas.tallyStepStarted = true;
                                    }
                                    labelId = 245;
                                    bonusPoints = GameCanvas.statBars[3] * 20;
                                    counting = true;
                                }
                                if (GameCanvas.elapsedSince(GameCanvas.lastEventTime) > 800 || GameCanvas.statBars[3] <= 0) {
                                    GameCanvas.tallyFinalScore += GameCanvas.tallyAveragePercent * 10;
                                    GameCanvas.tallyFinalScore += GameCanvas.statBars[1] * 10 * 2;
                                    GameCanvas.tallyFinalScore += GameCanvas.statBars[3] * 20;
                                    GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.tallyStep = 4;
                                    GameCanvas.promptShown = false;
                                }
                            }
                            if (GameCanvas.tallyStep == 4 && GameCanvas.keyStates[5] < 0) {
                                // The rank is the index of the first threshold above tallyFinalScore,
                                // or 4 if none is. With thresholds 500, 1000, 1500, 2000 a total
                                // of 1220 gives rank 2.
                                int rank = 4;
                                for (int k = 0; k < GameCanvas.rankThresholds.length; k++) {
                                    if (GameCanvas.tallyFinalScore < GameCanvas.rankThresholds[k]) {
                                        rank = k;
                                        break;
                                    }
                                }

                                // A changed rank shows the banner in steps 5 and 6. An unchanged
                                // rank goes straight to phase 146.
                                if (rank != GameCanvas.playerRank) {
                                    GameCanvas.playerRank = rank;
                                    if (GameCanvas.playerRank > 4) {
                                        GameCanvas.playerRank = 4;
                                    }
                                    GameCanvas.playIfSoundOn(1, 0, 1);
                                    GameCanvas.tallyStep = 5;
                                    GameCanvas.actionDone = false;
                                    GameCanvas.baseScore = GameCanvas.tallyFinalScore;
                                    GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                } else {
                                    GameCanvas.baseScore = GameCanvas.tallyFinalScore;
                                    GameCanvas.stateInitialized = false;
                                    GameCanvas.subState = 146;
                                    GameCanvas.unloadStep = 0;
                                }
                                GameCanvas.flag28 = true;
                            }
                            if (GameCanvas.tallyStep == 5) {
                                GameCanvas.drawRoundedPanel(157, 174, 2);
                                GameCanvas.fillRectColor(0, 100, 240, 20, 16092595);
                                GameCanvas.drawLineColor(0, 100 + 21, 240, 100 + 21, 16092595);
                                GameCanvas.labelSprites[0].drawTextAligned(GameCanvas.graphics, GloftDEHO.getString(263), 120, 87, 3, 0);
                                GameCanvas.drawBannerOffset(2, 57);
                                // Step 5 holds the banner until sprite 35 finishes, then opens it
                                // again for step 6.
                                if (GameCanvas.spriteDone(35)) {
                                    GameCanvas.openMenu(35);
                                    GameCanvas.tallyStep = 6;
                                    GameCanvas.lastEventTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.actionDone = false;
                                    GameCanvas.setBlink(true);
                                    GameCanvas.tallyStepStarted = false;
                                }
                            }
                            if (GameCanvas.tallyStep == 6) {
                                if (!GameCanvas.tallyStepStarted) {
                                    GameCanvas.tallyStepStarted = true;
                                    GameCanvas.drawRoundedPanel(157, 174, 2);
                                    GameCanvas.fillRectColor(0, 100, 240, 20, 16092595);
                                    GameCanvas.drawLineColor(0, 100 + 21, 240, 100 + 21, 16092595);
                                }
                                GameCanvas.labelSprites[0].drawTextAligned(GameCanvas.graphics, GloftDEHO.getString(263), 120, 87, 3, 0);
                                GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics,
                                        GloftDEHO.getString(266 + GameCanvas.playerRank), 120, 112, 3, 1, true);
                                GameCanvas.drawBannerOffset(0, 57);
                                GameCanvas.drawTextAuto(264, 0, 0, true, 57);
                                if (GameCanvas.keyStates[5] < 0) {
                                    GameCanvas.stateInitialized = false;
                                    GameCanvas.subState = 146;
                                    GameCanvas.unloadStep = 0;
                                    GloftDEHO.stopSound(0);
                                }
                            }
                        } else {
                            // An interruption before the banner rewinds to phase 85 with its skip
                            // flag set and baseScore back at scoreBeforeTally. Phase 86 then recounts
                            // from the same starting score.
                            GameCanvas.stateInitialized = false;
                            if (GameCanvas.tallyStep < 5) {
                                GameCanvas.tallyStep = 4;
                                GameCanvas.subState = 85;
                                GameCanvas.sceneSkipRequested = true;
                                GameCanvas.baseScore = GameCanvas.scoreBeforeTally;
                            } else {
                                GameCanvas.tallyStep = 5;
                                GameCanvas.openMenu(35);
                            }
                        }
                        GameCanvas.drawFooterBar(16092595);
                        // The count-up style is used through step 4, the total from step 4 on.
                        // labelId and bonusPoints stay -1 except during steps 2 and 3.
                        GameCanvas.drawInfoBar(GameCanvas.baseScore, GameCanvas.tallyStep <= 4, counting, GameCanvas.tallyStep >= 4,
                                GameCanvas.tallyStep <= 4, labelId, bonusPoints);
                        GameCanvas.drawHud();
                        break;
                    }

                    // Level end. unloadStep doubles as a sub-step: 0 starts the next level or
                    // shows text 96, -1 loads the unlock animation, -2 plays it, -3 leaves.
                    case 146:
                        // After an interruption the screen for step 0 is rebuilt, and the flow
                        // continues at the load step.
                        if (GameCanvas.screenInvalidated) {
                            GameCanvas.unloadStep = -1;
                            if (GameCanvas.unlockedMinigameState != -1) {
                                GameCanvas.graphics.setClip(0, 0, 240, 320);
                                GameCanvas.graphics.setColor(0);
                                GameCanvas.graphics.fillRect(0, 0, 240, 320);
                                GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(96), 120, 160, 3, 1, true);
                            } else {
                                GameCanvas.graphics.setClip(0, 0, 240, 320);
                                GameCanvas.needsRedraw = false;
                                GameCanvas.cursorOffset = GameCanvas.shakeDuration != 2 ? 1 : 0;
                                GameCanvas.drawHeader(false, GameCanvas.shakeDuration == 2);
                                GameCanvas.transitionPending = true;
                            }
                        }
                        // One-shot scan, only on shakeDuration 0. unlockedMinigameState stays -1 unless an entry
                        // for this level unlocks something.
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.stateInitialized = true;
                            GameCanvas.unlockedMinigameState = -1;
                            if (GameCanvas.shakeDuration == 0) {
                                for (int entry = 0; entry < LevelBuilder.minigameUnlocks.length; entry++) {
                                    // Each minigameUnlocks entry packs a kind in bits 6-7 and a 1-based
                                    // level in bits 0-5. For example, 0x85 gives kind 2, level 5.
                                    int kind = LevelBuilder.minigameUnlocks[entry] >> 6 & 3;
                                    int level = LevelBuilder.minigameUnlocks[entry] & 0x3f;
                                    if (LevelBuilder.currentLevel + 1 == level) {
                                        if (kind == 1) {
                                            GameCanvas.unlockFlags[7] = true;
                                            GameCanvas.unlockedMinigameState = 58;
                                            GameCanvas.panelY = 229;
                                        } else if (kind == 2) {
                                            GameCanvas.unlockFlags[6] = true;
                                            GameCanvas.unlockedMinigameState = 21;
                                            GameCanvas.panelY = 230;
                                        } else if (kind == 3) {
                                            GameCanvas.unlockFlags[5] = true;
                                            GameCanvas.unlockedMinigameState = 9;
                                            GameCanvas.panelY = 231;
                                        } else {
                                            LevelBuilder.currentLevel++;
                                            setGameState(5);
                                        }
                                    }
                                    // The first unlocking entry wins. Its position in the table
                                    // picks text 237 + entry.
                                    if (GameCanvas.unlockedMinigameState != -1) {
                                        GameCanvas.panelX = 237 + entry;
                                        break;
                                    }
                                }

                            }
                        }
                        if (GameCanvas.unloadStep == -1) {
                            // With nothing unlocked the animation is skipped and the screen
                            // leaves.
                            if (GameCanvas.unlockedMinigameState == -1) {
                                GameCanvas.unloadStep = -3;
                                break;
                            }
                            GloftDEHO.openResource("/34");
                            LevelBuilder.layers = new SpriteSet[1];
                            GameCanvas.loadLayerData(0, LevelBuilder.layers, 0, true, true, 1);
                            GameCanvas.unlockAnimSprite = new AnimatedSprite(LevelBuilder.layers[0], 120, 155, null);
                            GameCanvas.unlockAnimSprite.flags |= 0x20;
                            GameCanvas.unlockAnimSprite.setSequence(0);
                            GameCanvas.unloadStep = -2;
                        } else if (GameCanvas.unloadStep == -2) {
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
                            GameCanvas.unlockAnimSprite.draw(GameCanvas.graphics);
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            // When the sprite finishes in state 0 it switches to frame 1. Text and
                            // the confirm prompt appear once that second animation is done too.
                            if (!GameCanvas.unlockAnimSprite.isFinished()) {
                                GameCanvas.unlockAnimSprite.advanceFrame();
                            } else if (GameCanvas.unlockAnimSprite.sequence == 0) {
                                GameCanvas.setBlink(true);
                                GameCanvas.unlockAnimSprite.setSequence(1);
                            }
                            GameCanvas.fillRectColor(0, 14, 240, 3, 1089535);
                            GameCanvas.labelSprites[0].drawTextAligned(GameCanvas.graphics, GloftDEHO.getString(232), 120, 2, 17, 0);
                            if (GameCanvas.unlockAnimSprite.isFinished() && GameCanvas.unlockAnimSprite.sequence == 1) {
                                GameCanvas.labelSprites[0].drawTextAligned(GameCanvas.graphics,
                                        GameCanvas.wrapText(0, GloftDEHO.getString(GameCanvas.panelY), 240, true), 120, 52, 17, 1);
                                GameCanvas.blinkDue(400);
                                if (GameCanvas.blinkState) {
                                    GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(9), 120, 319, 33, 1, true);
                                }
                                GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics,
                                        GameCanvas.wrapText(0, GloftDEHO.getString(GameCanvas.panelX), 192, false), 120, 266, 3, 0, false);
                                if (GameCanvas.keyStates[5] < 0) {
                                    GameCanvas.unloadStep = -3;
                                }
                            }
                        } else if (GameCanvas.unloadStep == -3) {
                            // The animation's sprites are dropped before leaving. The next state
                            // is 5, or the state held in unlockedMinigameState.
                            GameCanvas.unlockAnimSprite = null;
                            LevelBuilder.layers = null;
                            GameCanvas.value371 = 52;
                            GameCanvas.flag51 = false;
                            if (GameCanvas.unlockedMinigameState == -1) {
                                setGameState(5);
                            } else {
                                setGameState(GameCanvas.unlockedMinigameState);
                            }
                        } else {
                            if (GameCanvas.unloadStep == 0) {
                                GameCanvas.flag50 = false;
                                if (GameCanvas.unlockedMinigameState != -1) {
                                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                                    GameCanvas.graphics.setColor(0);
                                    GameCanvas.graphics.fillRect(0, 0, 240, 320);
                                    GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(96), 120, 160, 3, 1, true);
                                } else {
                                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                                    GameCanvas.needsRedraw = false;
                                    GameCanvas.cursorOffset = GameCanvas.shakeDuration != 2 ? 1 : 0;
                                    GameCanvas.drawHeader(false, GameCanvas.shakeDuration == 2);
                                    GameCanvas.transitionPending = true;
                                }
                            }
                            GameCanvas.unloadStage(true);
                        }
                        break;
                    case 153:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.resetCursor(true);
                            GameCanvas.startSelection(0);
                            GameCanvas.centerOnSprite(GameCanvas.activeUnitIndex);
                            GameCanvas.playUnitAnim(GameCanvas.activeUnitIndex, 20, 1, -1);
                            GameCanvas.seekRecord(0, 20);
                            GameCanvas.hasSpecialTarget = GameCanvas.advanceRecord();
                            // Demo mode advances the record one more step on entry.
                            if (LevelBuilder.tileCacheReady) {
                                GameCanvas.hasSpecialTarget = GameCanvas.advanceRecord();
                            }
                            GameCanvas.actionDone = false;
                            GameCanvas.stateInitialized = true;
                        }
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooterBar(34, 0, 0, false, false);
                        // A levelCountEx of 35 shows the HUD instead of a portrait. A listStart of
                        // 0 falls back to text 312.
                        if (GameCanvas.levelCountEx != 35) {
                            GameCanvas.drawSprite(GameCanvas.graphics, GameCanvas.levelCountEx, 0, 0, 320, GameCanvas.buttonSprites, true);
                        } else {
                            GameCanvas.drawBanner(0);
                        }
                        if (GameCanvas.listStart != 0) {
                            GameCanvas.drawTextAuto(GameCanvas.listStart, 2, 0, false);
                        } else {
                            GameCanvas.drawTextAuto(312, 0, 0, false);
                        }
                        // Input waits until the text animation has finished.
                        if (!GameCanvas.bonusPending) {
                            GameCanvas.drawHud2();
                            if (GameCanvas.keyStates[5] < 0) {
                                if (!GameCanvas.hasSpecialTarget) {
                                    GameCanvas.hasSpecialTarget = GameCanvas.advanceRecord();
                                    GameCanvas.actionDone = false;
                                } else {
                                    GameCanvas.subState = 154;
                                    GameCanvas.stateInitialized = false;
                                }
                            }
                        }
                        GameCanvas.resetCursor(GameCanvas.flag217);
                        break;

                    case 154:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.listMeasured = false;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.menuCursor = 0;
                            GameCanvas.resetCursor(true);
                            GameCanvas.setItem(0, 0, 99, 15, 3);
                        }
                        LevelBuilder.renderScene(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.drawFooterBar(34, 0, 0, false, false);
                        GameCanvas.bonusActive = true;
                        GameCanvas.drawBanner(true, true);
                        // Two entries that wrap both ways. Both choices go to phase 146 with
                        // unloadStep 0: the first sets shakeDuration 2 and the second sets shakeDuration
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
                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(306), 120, 87, 17, 1, true);
                        GameCanvas.drawOptionList(258, true, 156, 2, GameCanvas.menuCursor, -1, 82, 152, 76, true, 0);
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.dismissPopup();
                            if (GameCanvas.menuCursor == 0) {
                                GameCanvas.stateInitialized = false;
                                GameCanvas.subState = 146;
                                GameCanvas.unloadStep = 0;
                                GameCanvas.shakeDuration = 2;
                            } else {
                                GameCanvas.stateInitialized = false;
                                GameCanvas.subState = 146;
                                GameCanvas.unloadStep = 0;
                                GameCanvas.shakeDuration = 1;
                            }
                            GameCanvas.turnInProgress = false;
                            GameCanvas.startTurn();
                        }
                        break;
                }
                break;

            case 35:
                switch (GameCanvas.subState) {
                    // Cutscene player. Phase 91 loads the events for cutsceneIndex and moves the
                    // index on, so the next load gets the next cutscene.
                    case 91:
                        GameCanvas.drawFooter(GameCanvas.clipTop, 0, 0, false);
                        GameCanvas.cutsceneStartTime = (int) GameCanvas.clockMillis;
                        GameCanvas.actionDone = false;
                        if (GameCanvas.slotPositions != null) {
                            GameCanvas.slotPositions = null;
                        }
                        GameCanvas.slotPositions = new int[20][2];
                        GameCanvas.loadLevelSections(GameCanvas.cutsceneIndex);
                        GameCanvas.cutsceneIndex++;
                        // The first playing frame skips the camera redraw.
                        GameCanvas.cutsceneSkipRedraw = true;
                        GameCanvas.subState = 93;
                        break;
                    case 93:
                        // An interruption restarts the cutscene. Actor flags are cleared and the
                        // index is stepped back, so phase 91 reloads the same one.
                        if (GameCanvas.screenInvalidated || GameCanvas.justResumed) {
                            GameCanvas.subState = 91;
                            for (int k = 0; k < GameCanvas.cutsceneSlotShown.length; k++) {
                                GameCanvas.cutsceneSlotShown[k] = false;
                            }

                            for (int k = 0; k < GameCanvas.cutsceneActorShown.length; k++) {
                                GameCanvas.cutsceneActorShown[k] = false;
                            }

                            if (GameCanvas.cutsceneIndex > 0) {
                                GameCanvas.cutsceneIndex--;
                            }
                        }
                        // Key 6 ends the cutscene at once and returns to the screen and phase
                        // saved in cutsceneReturnScreen and cutsceneReturnPhase. Level 23 cannot be skipped.
                        if (GameCanvas.keyStates[6] < 0 && LevelBuilder.currentLevel != 23) {
                            GameCanvas.sceneSkipRequested = true;
                            LevelBuilder.needsRedraw = true;
                            setGameState(GameCanvas.cutsceneReturnScreen);
                            GameCanvas.subState = GameCanvas.cutsceneReturnPhase;
                        }
                        // play the first event whose time range holds the elapsed time
                        for (int i = 0; i < GameCanvas.sectionCount; i++) {
                            // An event's window is open-closed, (start, end]. An elapsed time
                            // equal to start counts as outside.
                            if (GameCanvas.elapsedSince(GameCanvas.cutsceneStartTime) <= GameCanvas.sectionOrigins[i][0] ||
                                    GameCanvas.elapsedSince(GameCanvas.cutsceneStartTime) > GameCanvas.sectionOrigins[i][1]) {
                                // The cutscene ends once elapsed passes the end of the last range.
                                if (GameCanvas.elapsedSince(GameCanvas.cutsceneStartTime) > GameCanvas.sectionOrigins[GameCanvas.sectionCount - 1][1]) {
                                    LevelBuilder.needsRedraw = true;
                                    setGameState(GameCanvas.cutsceneReturnScreen);
                                    GameCanvas.subState = GameCanvas.cutsceneReturnPhase;
                                }
                                continue;
                            }
                            // cutsceneEventFirstFrame is true only on the first frame inside an event's window.
                            // One-shot actions run once, and moves interpolate on later frames.
                            if (!GameCanvas.sectionDone[i]) {
                                GameCanvas.sectionDone[i] = true;
                                GameCanvas.cutsceneEventFirstFrame = true;
                            } else {
                                GameCanvas.cutsceneEventFirstFrame = false;
                            }
                            // Fields of an event entry: [0] type, [1] target, [2..3] start tile,
                            // [4..5] end tile, [6] an extra argument for type 7.
                            for (int j = 0; j < GameCanvas.sectionCommandCounts[i]; j++) {
                                switch (GameCanvas.sectionCommands[i][j][0]) {
                                    case 2:
                                        if (GameCanvas.cutsceneEventFirstFrame) {
                                            GameCanvas.enableSlot(GameCanvas.sectionCommands[i][j][1]);
                                        }
                                        break;

                                    case 3:
                                        if (GameCanvas.cutsceneEventFirstFrame) {
                                            GameCanvas.disableSlot(GameCanvas.sectionCommands[i][j][1]);
                                        }
                                        break;

                                    case 4:
                                        if (GameCanvas.cutsceneEventFirstFrame) {
                                            GameCanvas.resetSlotPosition(GameCanvas.sectionCommands[i][j][1]);
                                            GameCanvas.moveSlot(GameCanvas.sectionCommands[i][j][1], GameCanvas.sectionCommands[i][j][2],
                                                    GameCanvas.sectionCommands[i][j][3]);
                                            break;
                                        }
                                        // Type 4: the last 100 ms of the window snap to the end
                                        // tile. Before that the position interpolates in 1/64-tile
                                        // units.
                                        if (GameCanvas.elapsedSince(GameCanvas.cutsceneStartTime) - GameCanvas.sectionOrigins[i][0]
                                                >= GameCanvas.sectionOrigins[i][1] - GameCanvas.sectionOrigins[i][0] - 100) {
                                            GameCanvas.moveSlot(GameCanvas.sectionCommands[i][j][1], GameCanvas.sectionCommands[i][j][4] << 6,
                                                    GameCanvas.sectionCommands[i][j][5] << 6);
                                        } else {
                                            // Example: start tile 2 (128), end tile 5 (320),
                                            // window 0 to 1000, elapsed 500: 128 + 192 * 500 /
                                            // 1000 = 224. The divisor is at least 1 because an
                                            // in-range time needs end > start.
                                            GameCanvas.moveSlot(GameCanvas.sectionCommands[i][j][1], (GameCanvas.sectionCommands[i][j][2] << 6) +
                                                    (((GameCanvas.sectionCommands[i][j][4] << 6) - (GameCanvas.sectionCommands[i][j][2] << 6))
                                                            * (GameCanvas.elapsedSince(GameCanvas.cutsceneStartTime) - GameCanvas.sectionOrigins[i][0])) /
                                                            (GameCanvas.sectionOrigins[i][1] - GameCanvas.sectionOrigins[i][0]),
                                                    (GameCanvas.sectionCommands[i][j][3] << 6) +
                                                    (((GameCanvas.sectionCommands[i][j][5] << 6) - (GameCanvas.sectionCommands[i][j][3] << 6))
                                                            * (GameCanvas.elapsedSince(GameCanvas.cutsceneStartTime) - GameCanvas.sectionOrigins[i][0])) /
                                                            (GameCanvas.sectionOrigins[i][1] - GameCanvas.sectionOrigins[i][0]));
                                        }
                                        break;

                                    case 5:
                                        if (GameCanvas.cutsceneEventFirstFrame) {
                                            GameCanvas.markSlotDone(GameCanvas.sectionCommands[i][j][1]);
                                        }
                                        break;

                                    case 6:
                                        if (GameCanvas.cutsceneEventFirstFrame) {
                                            GameCanvas.markSlotPending(GameCanvas.sectionCommands[i][j][1]);
                                        }
                                        break;

                                    case 7:
                                        if (GameCanvas.cutsceneEventFirstFrame) {
                                            GameCanvas.setUnitAnim(GameCanvas.sectionCommands[i][j][1], GameCanvas.sectionCommands[i][j][6],
                                                    GameCanvas.sectionCommands[i][j][2] << 6, GameCanvas.sectionCommands[i][j][3] << 6);
                                            break;
                                        }
                                        // Type 7 interpolates the same way as type 4 but has no
                                        // end snap, and the first frame sets the start position.
                                        GameCanvas.setUnitAnim(GameCanvas.sectionCommands[i][j][1], GameCanvas.sectionCommands[i][j][6],
                                                (GameCanvas.sectionCommands[i][j][2] << 6) +
                                                (((GameCanvas.sectionCommands[i][j][4] << 6) - (GameCanvas.sectionCommands[i][j][2] << 6))
                                                        * (GameCanvas.elapsedSince(GameCanvas.cutsceneStartTime) - GameCanvas.sectionOrigins[i][0])) /
                                                        (GameCanvas.sectionOrigins[i][1] - GameCanvas.sectionOrigins[i][0]),
                                                (GameCanvas.sectionCommands[i][j][3] << 6) +
                                                (((GameCanvas.sectionCommands[i][j][5] << 6) - (GameCanvas.sectionCommands[i][j][3] << 6))
                                                        * (GameCanvas.elapsedSince(GameCanvas.cutsceneStartTime) - GameCanvas.sectionOrigins[i][0])) /
                                                        (GameCanvas.sectionOrigins[i][1] - GameCanvas.sectionOrigins[i][0]));
                                        break;

                                    case 8:
                                        if (GameCanvas.cutsceneEventFirstFrame) {
                                            GameCanvas.drawCenteredText(GameCanvas.sectionCommands[i][j][1], GameCanvas.sectionCommands[i][j][2]);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // Only the first in-range event is processed each frame.
                            break;
                        }

                        if (GameCanvas.cutsceneSkipRedraw) {
                            GameCanvas.cutsceneSkipRedraw = false;
                        } else {
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            LevelBuilder.renderScene(GameCanvas.graphics);
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                        }
                        GameCanvas.drawFooter(GameCanvas.clipTop, 0, 0, false);
                        if (GameCanvas.listStart != 0) {
                            GameCanvas.drawTextAt(GameCanvas.listStart, 2);
                        }
                        break;
                }
                break;

            // Combat effects screen. unitFlags and touchMaskA are indexed from 0 while unit
            // indices start at 1, hence the -1.
            case 46: {
                GameCanvas.resetCursor(GameCanvas.flag217);
                LevelBuilder.renderScene(GameCanvas.graphics);
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                GameCanvas.drawFooter(GameCanvas.clipTop, GameCanvas.transitionTopColor, GameCanvas.transitionBottomColor, true);
                GameCanvas.drawTopBar(true, GameCanvas.showTopBarStars);
                GameCanvas.drawFrame(true);
                if (GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                    GameCanvas.fillRectColor(0, 20, 240, 15, 0);
                    GameCanvas.fillRectColor(0, 285, 240, 15, 0);
                    GameCanvas.drawLetterbox();
                }
                // The camera tracks the acting unit unless in replay mode or with cameraFollowsActor
                // cleared (phase 23 clears it, phase 25 sets it again).
                if (!GameCanvas.flag220 && GameCanvas.cameraFollowsActor) {
                    GameCanvas.focusUnit(GameCanvas.playerIndex, true);
                }
                Unit unit = GameCanvas.units[GameCanvas.playerIndex];
                Unit enemy = GameCanvas.units[GameCanvas.enemyIndex];
                switch (GameCanvas.subState) {
                    case 16:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.playUnitAnim(GameCanvas.playerIndex, 18, 1, -1);
                            GameCanvas.stateInitialized = true;
                            GameCanvas.effectStepStartTime = (int) GameCanvas.clockMillis;
                            unit.updateScreenPos();
                            break;
                        }
                        // The effect moves from 50 pixels above the unit to y 0 over 500 ms. With
                        // screenPos y 200, at 250 ms it is at 150 - 75 = 75.
                        GameCanvas.drawActionIcon(enemy.bubbleId, unit.screenPos[0],
                                unit.screenPos[1] - 50 - (unit.screenPos[1] - 50) * GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) / 500);
                        // Without a counterattack the enemy animates next. With one, only a sound
                        // is queued. Either way control goes to effectNextPhase.
                        if (!GameCanvas.bonusPending && GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 500) {
                            if (!GameCanvas.flag218) {
                                GameCanvas.animateUnit(GameCanvas.enemyIndex, 20);
                            } else {
                                GameCanvas.centerOnSlotKind(5, 20);
                            }
                            GameCanvas.subState = GameCanvas.effectNextPhase;
                            GameCanvas.effectStepStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = false;
                        }
                        break;
                    case 17:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.effectStepStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = true;
                            enemy.updateScreenPos();
                            break;
                        }
                        enemy.active = false;
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) < 750) {
                            int height;
                            // Here the effect drops from 0 down to 50 pixels above the enemy over
                            // 750 ms. It is clamped so a late frame cannot pass that point.
                            if ((height = (enemy.screenPos[1] - 50) * GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) / 750)
                                    > enemy.screenPos[1] - 50) {
                                height = enemy.screenPos[1] - 50;
                            }
                            GameCanvas.drawActionIcon(enemy.bubbleId, enemy.screenPos[0], height);
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 750 && GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) < 950) {
                            enemy.active = true;
                            // The flash ramps from 0 to 128 over the 750-950 ms window, measured
                            // from 750 ms after effectStepStartTime. At 850 ms it is 64.
                            GameCanvas.fadeLevel = 128 * GameCanvas.elapsedSince(GameCanvas.effectStepStartTime + 750) / 200;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 950 && GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) < 1750) {
                            enemy.active = true;
                            GameCanvas.fadeLevel = 0;
                            GameCanvas.screenShaking = true;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 1750 && !GameCanvas.bonusPending) {
                            // fadeLevel 0 (left by the 950-1750 window) marks the first frame
                            // past 1750 ms. The scroll starts once, and the next idle frame
                            // finishes.
                            if (GameCanvas.fadeLevel == 0) {
                                GameCanvas.fadeLevel = 1;
                                GameCanvas.playUnitAnim(GameCanvas.enemyIndex, 20, 1, -1);
                                break;
                            }
                            GameCanvas.stateInitialized = false;
                            GameCanvas.effectNextPhase = 5;
                            GameCanvas.subState = 32;
                        }
                        break;
                    case 18:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.screenShaking = true;
                            GameCanvas.effectStepStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.playUnitAnim(GameCanvas.enemyIndex, 20, 1, -1);
                            break;
                        }
                        // Hands the hit to screen 8 phase 54. slideNextScreen and slideNextState bring it
                        // back here at phase 32.
                        if (!GameCanvas.bonusPending) {
                            GameCanvas.effectNextPhase = 5;
                            GameCanvas.targetUnit = GameCanvas.enemyIndex;
                            GameCanvas.slideNextScreen = 46;
                            GameCanvas.slideNextState = 32;
                            setGameState(8);
                            GameCanvas.subState = 54;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.flag163 = true;
                        }
                        break;
                    case 19:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.effectStepStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = true;
                            break;
                        }
                        GameCanvas.fadeLevel = 0;
                        enemy.active = true;
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) < 750) {
                            enemy.active = false;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 750 && GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) < 950) {
                            GameCanvas.fadeLevel = 128 * GameCanvas.elapsedSince(GameCanvas.effectStepStartTime + 750) / 200;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 950 && GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) < 1750) {
                            break;
                        }
                        // The fixed 10 damage is compared with the enemy's defense once its
                        // portrait animation has finished.
                        GameCanvas.stealAmount = 10;
                        GameCanvas.effectActorCardShown = false;
                        GameCanvas.stateInitialized = false;
                        enemy.active = true;
                        GameCanvas.openMenu(enemy.spawnOffset);
                        GameCanvas.subState = 20;
                        break;
                    case 20:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.drawSprite(GameCanvas.graphics, enemy.spawnOffset, 1, 0, 320, GameCanvas.buttonSprites, true);
                            if (GameCanvas.spriteDone(enemy.spawnOffset)) {
                                GameCanvas.effectStepStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.stateInitialized = true;
                                GameCanvas.actionDone = false;
                                GameCanvas.enemyDefenseHeld = true;
                                // enemyDefenseHeld is cleared when damage exceeds defense. That path
                                // shows text 207 and knocks the enemy out. The other shows 206 and
                                // goes to phase 23.
                                if (GameCanvas.stealAmount > enemy.hitCount) {
                                    GameCanvas.enemyDefenseHeld = false;
                                }
                            }
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 2000) {
                            enemy.active = false;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.effectActorCardShown = true;
                            if (!GameCanvas.enemyDefenseHeld) {
                                GameCanvas.stealAmount = 0;
                                GameCanvas.effectNextPhase = 5;
                                GameCanvas.startTransition(true, 8);
                                GameCanvas.subState = 32;
                                enemy.trapped = true;
                                enemy.effectDuration = 8;
                                break;
                            }
                            GameCanvas.subState = 23;
                            break;
                        }
                        GameCanvas.drawSprite(GameCanvas.graphics, enemy.spawnOffset, 0, 0, 320, GameCanvas.buttonSprites, true);
                        GameCanvas.drawTextAuto(GameCanvas.enemyDefenseHeld ? 206 : 207, 0, 0, true);
                        break;
                    case 21:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.screenShaking = true;
                            GameCanvas.effectStepStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.pendingTurn = false;
                            GameCanvas.stateInitialized = true;
                            break;
                        }
                        // After 800 ms it waits for the effect to start and finish, then at least
                        // 3000 ms in total with no animation running.
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 800) {
                            if (GameCanvas.pendingTurn && GameCanvas.busyFlag) {
                                if (!GameCanvas.bonusPending && GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 3000) {
                                    GameCanvas.effectNextPhase = 5;
                                    GameCanvas.startTransition(true, 8);
                                    GameCanvas.subState = 32;
                                    GameCanvas.stateInitialized = false;
                                }
                                break;
                            }
                            if (GameCanvas.waitForTarget(GameCanvas.enemyIndex)) {
                                GameCanvas.retreatBit(GameCanvas.enemyIndex, GameCanvas.unitFlags[GameCanvas.enemyIndex - 1]);
                                GameCanvas.playUnitAnim(GameCanvas.enemyIndex, 20, 1, -1);
                            }
                        }
                        break;
                    case 22:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.effectStepStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.pendingTurn = false;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.busyFlag = false;
                            byte[] cell;
                            // findMarkerBytes fills the two-byte array with a cell, which becomes the
                            // camera target.
                            GameCanvas.findMarkerBytes(cell = new byte[]{0, 0});
                            GameCanvas.freeCellX = cell[0];
                            GameCanvas.freeCellY = cell[1];
                            LevelBuilder.placeSlotSprite(LevelBuilder.spriteData[LevelBuilder.targetSpriteIndex][5], LevelBuilder.spriteData[LevelBuilder.targetSpriteIndex][6], false, 0, 1);
                        }
                        // Three stages: the camera reaches the free cell, the camera scrolls to
                        // the next spawn cell, then a 100 ms hold.
                        if (!GameCanvas.busyFlag) {
                            if (GameCanvas.waitForPath(GameCanvas.freeCellX, GameCanvas.freeCellY)) {
                                GameCanvas.busyFlag = true;
                                GameCanvas.spawnSlotPlaced = false;
                                GameCanvas.pendingTurn = false;
                                GameCanvas.spawnCellX = LevelBuilder.cycleOffsets[LevelBuilder.cycleIndex][0];
                                GameCanvas.spawnCellY = LevelBuilder.cycleOffsets[LevelBuilder.cycleIndex][1];
                                GameCanvas.centerOnTile(GameCanvas.spawnCellX, GameCanvas.spawnCellY, 0);
                                // The spawn rotation advances modulo the table length, the same as
                                // in phase 88.
                                LevelBuilder.cycleIndex = (LevelBuilder.cycleIndex + 1) % LevelBuilder.cycleOffsets.length;
                            }
                            break;
                        }
                        if (!GameCanvas.spawnSlotPlaced) {
                            if (GameCanvas.finishPathStep(GameCanvas.spawnCellX, GameCanvas.spawnCellY)) {
                                GameCanvas.spawnSlotPlaced = true;
                                LevelBuilder.placeSlotSprite(0, 1, false, GameCanvas.spawnCellX, GameCanvas.spawnCellY);
                            }
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 100) {
                            GameCanvas.effectNextPhase = 5;
                            GameCanvas.startTransition(true, 8);
                            GameCanvas.subState = 32;
                            GameCanvas.stateInitialized = false;
                        }
                        break;
                    case 23:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.screenShaking = true;
                            GameCanvas.effectStepStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.coinTheftPending = true;
                            GameCanvas.fadeLevel = 0;
                            break;
                        }
                        // Damage is applied on every frame in the 750-2150 ms window, and damage
                        // is then capped at maxCount.
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 750 && GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) < 2150) {
                            GameCanvas.applyDamage(GameCanvas.enemyIndex, GameCanvas.stealAmount);
                            if (GameCanvas.maxCount < GameCanvas.stealAmount) {
                                GameCanvas.stealAmount = GameCanvas.maxCount;
                            }
                            GameCanvas.cameraFollowsActor = false;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 2150 && GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) < 3650) {
                            // fadeLevel is cleared on setup and set to 1 here, so the scroll in
                            // this window starts once.
                            if (GameCanvas.fadeLevel == 0) {
                                GameCanvas.fadeLevel = 1;
                                GameCanvas.playUnitAnim(GameCanvas.enemyIndex, 20, 1, -1);
                            }
                            break;
                        }
                        // A card played at the end of the turn (dealtCardPlayed, from a card slot)
                        // animates the acting unit. Otherwise the turn ends. Both then continue
                        // at phase 25.
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 3650 && !GameCanvas.bonusPending) {
                            GameCanvas.stateInitialized = false;
                            if (GameCanvas.dealtCardPlayed) {
                                GameCanvas.animateUnit(GameCanvas.playerIndex, 20);
                            } else {
                                GameCanvas.centerView(4, false);
                                GameCanvas.restoreCamera();
                            }
                            GameCanvas.subState = 25;
                        }
                        break;
                    case 24:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.screenShaking = true;
                            GameCanvas.cardClearStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.value333 = 1;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.prepareUnit(GameCanvas.enemyIndex, false);
                            break;
                        }
                        GameCanvas.fadeLevel = 0;
                        enemy.active = false;
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) < 750) {
                            enemy.active = false;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) >= 750 && GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) <= 950) {
                            enemy.active = true;
                            GameCanvas.fadeLevel = 128 * GameCanvas.elapsedSince(GameCanvas.effectStepStartTime + 750) / 200;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 950 && GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) < 1750) {
                            enemy.active = true;
                            break;
                        }
                        // Each remaining hit plays its effect. The hit mark at the new count is
                        // cleared, e.g. 3 hits clear marks 2, 1, 0. stateInitialized is reset so setup
                        // runs again before the next hit.
                        if (GameCanvas.enemyCardsToClear > 0) {
                            if (GameCanvas.playHitEffect(GameCanvas.enemyIndex)) {
                                GameCanvas.enemyCardsToClear--;
                                enemy.flags[GameCanvas.enemyCardsToClear] = 0;
                                if (GameCanvas.enemyCardsToClear > 0) {
                                    GameCanvas.stateInitialized = false;
                                    break;
                                }
                                GameCanvas.playUnitAnim(GameCanvas.enemyIndex, 20, 1, -1);
                            }
                            break;
                        }
                        if (!GameCanvas.bonusPending) {
                            GameCanvas.effectNextPhase = 5;
                            GameCanvas.startTransition(true, 8);
                            GameCanvas.subState = 32;
                            GameCanvas.stateInitialized = false;
                        }
                        break;
                    case 25:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.value106 = -1;
                            GameCanvas.value158 = -1;
                            GameCanvas.cameraFollowsActor = true;
                            GameCanvas.screenShaking = true;
                            GameCanvas.effectStepStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.setUnitAnim(GameCanvas.playerIndex, 0, true);
                            break;
                        }
                        // coinCreditPending lets the scroll start once, after animateResult first
                        // reports true.
                        if (GameCanvas.animateResult(GameCanvas.playerIndex, GameCanvas.stealAmount) && GameCanvas.coinCreditPending) {
                            GameCanvas.coinCreditPending = false;
                            GameCanvas.playUnitAnim(GameCanvas.playerIndex, 2, 2, -1);
                            break;
                        }
                        if (!GameCanvas.coinCreditPending && !GameCanvas.bonusPending) {
                            GameCanvas.stateInitialized = false;
                            GameCanvas.startTransition(true, 8);
                            GameCanvas.effectNextPhase = 5;
                            GameCanvas.subState = 32;
                        }
                        break;
                    case 26:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.effectStepStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = true;
                            if (!GameCanvas.flag220) {
                                unit.updateScreenPos();
                            }
                            GameCanvas.actionA = -1;
                            break;
                        }
                        // In replay mode the pose is reset every frame, not only once.
                        if (GameCanvas.flag220) {
                            unit.updateScreenPos();
                        }
                        unit.active = false;
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 750 && GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) < 950) {
                            unit.active = true;
                            GameCanvas.fadeLevel = 128 * GameCanvas.elapsedSince(GameCanvas.effectStepStartTime + 750) / 200;
                            if (GameCanvas.flag220 && !GameCanvas.promptShown) {
                                GameCanvas.playIfSoundOn(4, 0, 1);
                                GameCanvas.promptShown = true;
                            }
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 950 && GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) < 1750) {
                            unit.active = true;
                            GameCanvas.fadeLevel = 0;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 1750 && !GameCanvas.bonusPending) {
                            // The first frame after 1750 ms sets the unit value and starts the
                            // scroll. The next idle frame leaves with effectNextPhase 59.
                            if (GameCanvas.fadeLevel == 0) {
                                GameCanvas.fadeLevel = 1;
                                GameCanvas.setUnitValue(GameCanvas.playerIndex, 4);
                                if (!GameCanvas.flag220) {
                                    GameCanvas.playUnitAnim(GameCanvas.playerIndex, 20, 1, -1);
                                }
                                break;
                            }
                            GameCanvas.stateInitialized = false;
                            GameCanvas.effectNextPhase = 59;
                            GameCanvas.subState = 32;
                        }
                        break;
                    case 27:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.screenShaking = true;
                            GameCanvas.touchMaskA[GameCanvas.playerIndex - 1] = false;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.effectStepStartTime = (int) GameCanvas.clockMillis;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 500) {
                            GameCanvas.subState = GameCanvas.effectNextPhase;
                            GameCanvas.stateInitialized = false;
                        }
                        break;
                    case 28:
                        if (!GameCanvas.stateInitialized) {
                            byte[] cell;
                            GameCanvas.findMarkerBytes(cell = new byte[]{0, 0});
                            // Before level 19 the warp target is the object of type 3, then 4,
                            // then 2 found at the free cell. slotCells packs x in bits 8-15 and
                            // y in bits 0-7, e.g. 0x0A05 gives (10, 5).
                            if (LevelBuilder.currentLevel < 19) {
                                int objectIndex;
                                if ((objectIndex = LevelBuilder.searchSlot(3, cell[0], cell[1])) == -1) {
                                    objectIndex = LevelBuilder.searchSlot(4, cell[0], cell[1]);
                                }
                                if (objectIndex == -1) {
                                    objectIndex = LevelBuilder.searchSlot(2, cell[0], cell[1]);
                                }
                                GameCanvas.warpCellX = LevelBuilder.slotCells[objectIndex] >> 8 & 0xff;
                                GameCanvas.warpCellY = LevelBuilder.slotCells[objectIndex] & 0xff;
                            } else {
                                // From level 19 on, spawnTable is read with the previous spawn
                                // index. Adding the table length keeps the result non-negative:
                                // cycleIndex 0 in a 4-entry table gives 3.
                                GameCanvas.warpCellX = LevelBuilder.spawnTable[LevelBuilder.currentLevel - 19]
                                        [(LevelBuilder.cycleIndex + LevelBuilder.cycleOffsets.length - 1) % LevelBuilder.cycleOffsets.length][0];
                                GameCanvas.warpCellY = LevelBuilder.spawnTable[LevelBuilder.currentLevel - 19]
                                        [(LevelBuilder.cycleIndex + LevelBuilder.cycleOffsets.length - 1) % LevelBuilder.cycleOffsets.length][1];
                            }
                            GameCanvas.playUnitAnim(GameCanvas.playerIndex, 17, 1, -1);
                            GameCanvas.stateInitialized = true;
                            break;
                        }
                        if (!GameCanvas.bonusPending) {
                            unit.hidden = true;
                            // hidden is set before placing the unit, and phase 30 clears it
                            // 800 ms later.
                            LevelBuilder.placeUnitAt(GameCanvas.playerIndex, GameCanvas.warpCellX, GameCanvas.warpCellY, true, false);
                            GameCanvas.subState = 30;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.effectStepStartTime = (int) GameCanvas.clockMillis;
                        }
                        break;
                    case 29:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.warpCellX = enemy.pos[0] >> 6;
                            GameCanvas.warpCellY = enemy.pos[1] >> 6;
                            GameCanvas.playUnitAnim(GameCanvas.playerIndex, 17, 1, -1);
                            GameCanvas.stateInitialized = true;
                            break;
                        }
                        if (!GameCanvas.bonusPending) {
                            LevelBuilder.placeUnitAt(GameCanvas.playerIndex, GameCanvas.warpCellX, GameCanvas.warpCellY, true, false);
                            GameCanvas.subState = 30;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.effectStepStartTime = (int) GameCanvas.clockMillis;
                        }
                        break;
                    case 30:
                        if (!GameCanvas.stateInitialized) {
                            // The unit reappears after 800 ms on frame 0 and animates in.
                            if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 800) {
                                unit.hidden = false;
                                AnimatedSprite sprite = GameCanvas.sprites[unit.typeIds[0]];
                                sprite.setSequence(0);
                                GameCanvas.playUnitAnim(GameCanvas.playerIndex, 22, 1, -1);
                                GameCanvas.animateUnit(GameCanvas.playerIndex, 20);
                                GameCanvas.stateInitialized = true;
                            }
                            break;
                        }
                        if (!GameCanvas.bonusPending) {
                            GameCanvas.screenShaking = true;
                            GameCanvas.subState = 31;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.effectStepStartTime = (int) GameCanvas.clockMillis;
                        }
                        break;
                    case 31:
                        if (!GameCanvas.stateInitialized) {
                            if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 500) {
                                GameCanvas.playUnitAnim(GameCanvas.playerIndex, 2, 2, -1);
                                GameCanvas.stateInitialized = true;
                            }
                            break;
                        }
                        if (!GameCanvas.bonusPending) {
                            // Phase 32 clears stateInitialized and goes to 33, giving one frame between
                            // the effect and the 600 ms hold.
                            GameCanvas.subState = 32;
                            GameCanvas.stateInitialized = false;
                            GameCanvas.effectNextPhase = 53;
                            GameCanvas.flag165 = true;
                        }
                        break;
                    case 32:
                        GameCanvas.stateInitialized = false;
                        GameCanvas.subState = 33;
                        break;
                    case 33:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.stateInitialized = true;
                            GameCanvas.effectStepStartTime = (int) GameCanvas.clockMillis;
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 600) {
                            // actionA -1 (set in phase 26) returns to screen 8 at effectNextPhase.
                            // A card played at the end of the turn (dealtCardPlayed, from a card slot)
                            // overrides that with phase 53, and a hidden unit ends the turn.
                            if (GameCanvas.actionA == -1) {
                                setGameState(8);
                                GameCanvas.subState = GameCanvas.effectNextPhase;
                                GameCanvas.stateInitialized = false;
                                GameCanvas.flag163 = false;
                                if (GameCanvas.dealtCardPlayed) {
                                    GameCanvas.animateUnit(GameCanvas.playerIndex, 20);
                                    GameCanvas.subState = 53;
                                } else if (GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                                    GameCanvas.centerView(4, false);
                                    GameCanvas.restoreCamera();
                                }
                                GameCanvas.dealtCardPlayed = false;
                                GameCanvas.minigameFirstPhase = -1;
                            } else {
                                setGameState(GameCanvas.actionA);
                                GameCanvas.subState = GameCanvas.actionB;
                                GameCanvas.stateInitialized = false;
                            }
                            // The pending event is cleared on both exits.
                            GameCanvas.pendingEffectScreen = -1;
                        }
                        break;
                    case 170:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.playUnitAnim(GameCanvas.playerIndex, 17, 1, -1);
                            GameCanvas.stateInitialized = true;
                            break;
                        }
                        if (!GameCanvas.bonusPending) {
                            unit.hidden = true;
                            GameCanvas.animateUnit(GameCanvas.enemyIndex, 20);
                            GameCanvas.playUnitAnim(GameCanvas.enemyIndex, 17, 1, -1);
                            GameCanvas.subState = 171;
                            GameCanvas.stateInitialized = false;
                        }
                        break;
                    case 171:
                        // Swap: the enemy moves onto the unit's tile first. The unit takes the
                        // enemy's old tile 300 ms later.
                        if (!GameCanvas.stateInitialized) {
                            if (!GameCanvas.bonusPending) {
                                enemy.hidden = true;
                                GameCanvas.warpCellX = enemy.pos[0] >> 6;
                                GameCanvas.warpCellY = enemy.pos[1] >> 6;
                                int unitX = unit.pos[0] >> 6;
                                int unitY = unit.pos[1] >> 6;
                                LevelBuilder.placeUnitAt(GameCanvas.enemyIndex, unitX, unitY, true, false);
                                GameCanvas.effectStepStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.stateInitialized = true;
                            }
                            break;
                        }
                        if (GameCanvas.elapsedSince(GameCanvas.effectStepStartTime) > 300) {
                            LevelBuilder.placeUnitAt(GameCanvas.playerIndex, GameCanvas.warpCellX, GameCanvas.warpCellY, true, false);
                            unit.hidden = false;
                            enemy.hidden = false;
                            GameCanvas.subState = 30;
                            GameCanvas.stateInitialized = false;
                            // Backdated 1000 ms so the 800 ms wait in phase 30 is already over.
                            GameCanvas.effectStepStartTime = (int) GameCanvas.clockMillis - 1000;
                        }
                        break;
                    default:
                        break;
                }
                GameCanvas.drawHud2();
                if (GameCanvas.effectActorCardShown) {
                    GameCanvas.drawUnitCard(GameCanvas.playerIndex, 0, 0, GameCanvas.unitFlags[GameCanvas.playerIndex - 1], true,
                            GameCanvas.unitFlags[GameCanvas.playerIndex - 1]);
                }
                break;
            }

            case 51:
                switch (GameCanvas.subState) {
                    // Minigame entry. State 53 + dialogId picks the game. Without its unlock
                    // flag the game starts at its intro phase 118 + type, and with the flag at its
                    // play phase (122, 129, 134 or 138).
                    case 116: {
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.clearSelection();
                            GameCanvas.buttonState = 0;
                            GameCanvas.stopUnitAnim(GameCanvas.playerIndex);
                            GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = true;
                        }
                        GameCanvas.drawCenteredPanel(11131647, 16643341, 0, false);
                        GameCanvas.drawTopBar(true, false);
                        GameCanvas.drawFrame(true);
                        GameCanvas.setUnitValue(GameCanvas.playerIndex, 3);
                        GameCanvas.drawUnitCard(GameCanvas.playerIndex, 0, 0, GameCanvas.unitFlags[GameCanvas.playerIndex - 1], true, false);
                        GameCanvas.diceScoreRedraw = true;
                        GameCanvas.minigameScore = 0;
                        GameCanvas.minigameAttemptCount = 0;
                        int gameType = GameCanvas.dialogId;
                        GameCanvas.stateInitialized = false;
                        setGameState(53 + gameType);
                        if (!GameCanvas.unlockFlags[0 + GameCanvas.dialogId]) {
                            GameCanvas.minigameFirstPhase = GameCanvas.subState = 118 + gameType;
                        } else {
                            GameCanvas.minigameFirstPhase = GameCanvas.subState = 118 + gameType;
                            if (gameType == 0) {
                                GameCanvas.stateInitialized = false;
                                GameCanvas.subState = 122;
                            } else if (gameType == 1) {
                                GameCanvas.subState = 129;
                            } else if (gameType == 2) {
                                GameCanvas.subState = 134;
                            } else if (gameType == 3) {
                                GameCanvas.subState = 138;
                            }
                            GameCanvas.minigameFirstPhase = GameCanvas.subState;
                        }
                        // Phase 138 and the slot intro 121 show text 96 while the first frame is
                        // set up.
                        if (GameCanvas.minigameFirstPhase == 138 || GameCanvas.minigameFirstPhase == 121) {
                            GameCanvas.drawBox(0, 80, 240, 22, 2932886);
                            GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(96), 120, 84, 17, 1, true);
                        }
                        break;
                    }
                }
                break;

            case 53:
                GameCanvas.updateShake();
                // Quiz screen. An interruption redraws the frame and background.
                if (GameCanvas.screenInvalidated) {
                    GameCanvas.drawTopBar(true, false);
                    GameCanvas.drawFrame(true);
                    GameCanvas.drawCenteredPanel(11131647, 16643341, 0, false);
                }
                if (GameCanvas.subState != 118) {
                    if (GameCanvas.minigamePanelRedraw) {
                        GameCanvas.minigamePanelRedraw = false;
                        GameCanvas.drawCenteredPanel(11131647, 16643341, 0, false);
                        if (GameCanvas.subState == 118 || GameCanvas.subState == 122) {
                            GameCanvas.resetUnit(GameCanvas.playerIndex);
                        }
                    }
                    if (GameCanvas.subState != 127) {
                        GameCanvas.graphics.setClip(20, 48, 202, 162);
                        if (GameCanvas.subState == 124 || GameCanvas.subState == 125 || GameCanvas.subState == 127 || GameCanvas.subState == 126) {
                            GameCanvas.drawSprite(GameCanvas.graphics, 64, 0, 0, 0, GameCanvas.buttonSprites, true);
                        } else {
                            GameCanvas.drawSprite(GameCanvas.graphics, 64, 1, 0, 0, GameCanvas.buttonSprites, true);
                        }
                    }
                }
                if (GameCanvas.subState == 118) {
                    GameCanvas.drawResultBox(70, 71, 14, 72, 13, 73);
                }
                GameCanvas.drawUnitCard(GameCanvas.playerIndex, 0, 0, GameCanvas.unitFlags[GameCanvas.playerIndex - 1], true, false);
                switch (GameCanvas.subState) {
                    case 118:
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.stateInitialized = false;
                            GameCanvas.subState = 122;
                            GameCanvas.minigamePanelRedraw = true;
                        }
                        break;

                    case 122: {
                        if (GameCanvas.screenInvalidated) {
                            GameCanvas.quizStepStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.minigamePanelRedraw = true;
                        }
                        // Each entry advances to the next question, wrapping after 92. Question
                        // i's text is record 1 + 4 * i.
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.questionIndex++;
                            if (GameCanvas.questionIndex >= 92) {
                                GameCanvas.questionIndex = 0;
                            }
                            GameCanvas.answerSelection = 0;
                            GameCanvas.quizStepStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.stateInitialized = true;
                        }
                        // The reading time ends on confirm or after 12 000 ms, then the answer
                        // phase starts its own 12 000 ms timer.
                        if (GameCanvas.keyStates[5] < 0 || GameCanvas.elapsedSince(GameCanvas.quizStepStartTime) > 12000) {
                            GameCanvas.quizStepStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.subState = 124;
                        }
                        GameCanvas.drawHeaderRow(9, 16777215);
                        GameCanvas.drawUnitCard(GameCanvas.playerIndex, 0, 0, GameCanvas.unitFlags[GameCanvas.playerIndex - 1], true, false);
                        GameCanvas.labelSprites[0].drawTextAligned(GameCanvas.graphics,
                                GameCanvas.wrapText(0, GloftDEHO.getStringOfKind(1 + 4 * GameCanvas.questionIndex, 1), 170, false), 120, 129, 3, 0);
                        break;
                    }

                    case 124:
                        GameCanvas.selectorColor = -1;
                        GameCanvas.blinkState = true;
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.drawHeaderRow(-1, 16777215);
                            GameCanvas.drawUnitCard(GameCanvas.playerIndex, 0, 0, GameCanvas.unitFlags[GameCanvas.playerIndex - 1], true, false);
                        }
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.quizAnswerResult = 0;
                            // quizAnswers[] holds the right answer from 1, so answerSelection + 1 is
                            // compared and quizCorrectRow is the 0-based row.
                            GameCanvas.quizCorrectRow = GameCanvas.quizAnswers[GameCanvas.questionIndex] - 1;
                            if (GameCanvas.answerSelection + 1 == GameCanvas.quizAnswers[GameCanvas.questionIndex]) {
                                GameCanvas.quizAnswerResult = 1;
                            }
                            GameCanvas.setBlink(true);
                            GameCanvas.quizStepStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.quizRevealStep = 0;
                            GameCanvas.subState = 125;
                        } else if (GameCanvas.keyStates[1] < 0) {
                            GameCanvas.answerInput = -1;
                        } else if (GameCanvas.keyStates[2] < 0) {
                            GameCanvas.answerInput = 1;
                        }
                        GameCanvas.drawSetupScreen(false, true);
                        if (GameCanvas.subState != 125) {
                            GameCanvas.drawHealthBar(GameCanvas.elapsedSince(GameCanvas.quizStepStartTime));
                        }
                        // A timeout scores as result 2 and shows the timeout text in phase 128
                        // before the summary.
                        if (GameCanvas.elapsedSince(GameCanvas.quizStepStartTime) > 12000) {
                            GameCanvas.quizAnswerResult = 2;
                            GameCanvas.quizStepStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.subState = 128;
                        }
                        break;

                    case 125:
                        GameCanvas.drawSetupScreen(GameCanvas.quizRevealStep == 0, false);
                        // Reveal: for 1000 ms only the chosen row is marked, then the cue plays
                        // and the correct row is highlighted for 1500 ms.
                        if (GameCanvas.quizRevealStep == 0) {
                            if (GameCanvas.elapsedSince(GameCanvas.quizStepStartTime) > 1000) {
                                GameCanvas.openMenu(12);
                                GameCanvas.quizRevealStep = 1;
                                GameCanvas.quizStepStartTime = (int) GameCanvas.clockMillis;
                                if (GameCanvas.quizAnswerResult == 1) {
                                    GameCanvas.playIfSoundOn(6, 0, 1);
                                } else {
                                    GameCanvas.playIfSoundOn(4, 0, 1);
                                }
                            }
                            break;
                        }
                        if (GameCanvas.quizRevealStep == 1) {
                            GameCanvas.blinkState = true;
                            GameCanvas.selectorColor = GameCanvas.quizAnswerResult == 1 ? 1820852 : 13919597;
                            // Answer rows are 25 pixels apart, starting at y 87.
                            GameCanvas.drawSprite(GameCanvas.graphics, 12, 36, 35, 87 + GameCanvas.quizCorrectRow * 25, GameCanvas.buttonSprites, false);
                            if (GameCanvas.elapsedSince(GameCanvas.quizStepStartTime) > 1500) {
                                GameCanvas.minigameWon = GameCanvas.quizAnswerResult == 1;
                                GameCanvas.quizStepStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.subState = 126;
                            }
                        }
                        break;

                    case 126:
                        GameCanvas.drawSetupScreen(GameCanvas.quizRevealStep == 0, false);
                        GameCanvas.drawSprite(GameCanvas.graphics, 12, 36, 35, 87 + GameCanvas.quizCorrectRow * 25, GameCanvas.buttonSprites, false);
                        if (GameCanvas.elapsedSince(GameCanvas.quizStepStartTime) > 2000) {
                            GameCanvas.subState = 127;
                            GameCanvas.stateInitialized = false;
                        }
                        break;

                    case 127:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.minigamePanelRedraw = true;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                            if (GameCanvas.minigameWon) {
                                GameCanvas.playIfSoundOn(6, 0, 1);
                            }
                            break;
                        }
                        GameCanvas.drawOverlayBox(3, true);
                        break;

                    case 128:
                        GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getStringOfKind(0, 1), 120, 129, 3, 0, true);
                        if (GameCanvas.elapsedSince(GameCanvas.quizStepStartTime) > 1500) {
                            GameCanvas.minigameWon = false;
                            GameCanvas.subState = 127;
                            GameCanvas.stateInitialized = false;
                        }
                        break;
                }
                break;

            case 54:
                // Memory game. An interruption or resume forces a full redraw.
                GameCanvas.minigamePanelRedraw |= GameCanvas.screenInvalidated | GameCanvas.shakeFinished;
                GameCanvas.updateShake();
                if (GameCanvas.screenInvalidated || GameCanvas.shakeFinished) {
                    GameCanvas.drawTopBar(true, false);
                    GameCanvas.drawFrame(true);
                }
                if (GameCanvas.minigamePanelRedraw) {
                    if (GameCanvas.subState == 119 || GameCanvas.subState == 129) {
                        GameCanvas.resetUnit(GameCanvas.playerIndex);
                    }
                    GameCanvas.minigamePanelRedraw = false;
                    GameCanvas.drawCenteredPanel(11131647, 16643341, 0, false);
                }
                if (GameCanvas.subState != 133) {
                    if (GameCanvas.subState != 119) {
                        GameCanvas.drawSprite(GameCanvas.graphics, 64, 4, 24, 40, GameCanvas.buttonSprites, true);
                        if (GameCanvas.subState == 132) {
                            GameCanvas.fillRectColor(27, 43, 186, 162, GameCanvas.memoryPairMatched ? 12117943 : 15955317);
                        }
                        GameCanvas.drawSprite(GameCanvas.graphics, 64, 5, 24, 40, GameCanvas.buttonSprites, true);
                        GameCanvas.drawScoreValue(GameCanvas.minigameScore, 86, 35, 135, 34);
                    } else {
                        GameCanvas.drawResultBox(66, 67, 12, 68, 13, 69);
                    }
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    if (GameCanvas.subState != 119) {
                        GameCanvas.drawHeaderRow(55 + GameCanvas.minigameAttemptCount, 16777215);
                    } else {
                        GameCanvas.drawHeaderRow(220, 16777215);
                    }
                }
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                GameCanvas.drawUnitCard(GameCanvas.playerIndex, 0, 0, GameCanvas.unitFlags[GameCanvas.playerIndex - 1], true, false);
                if (GameCanvas.boardReady && GameCanvas.subState != 119 && GameCanvas.subState != 133) {
                    GameCanvas.updateBoard();
                }
                switch (GameCanvas.subState) {
                    case 119:
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.subState = 129;
                            GameCanvas.boardReady = false;
                        }
                        break;

                    case 129:
                        GameCanvas.boardReady = false;
                        GameCanvas.resetUnit(GameCanvas.playerIndex);
                        GameCanvas.fillBoard();
                        GameCanvas.subState = 130;
                        break;

                    case 130:
                        // A fresh board: cursor, flip count, combo and round counter start at 0.
                        GameCanvas.boardCursor = 0;
                        GameCanvas.minigameAttemptCount = 0;
                        GameCanvas.memoryFlipCount = 0;
                        GameCanvas.value352 = 0;
                        GameCanvas.memoryPairPoints = 0;
                        GameCanvas.boardRowStep = 0;
                        GameCanvas.boardColStep = 0;
                        GameCanvas.subState = 131;
                        GameCanvas.blinkState = true;
                        break;

                    case 131:
                        GameCanvas.blinkState = true;
                        if (GameCanvas.keyStates[1] < 0) {
                            GameCanvas.boardRowStep = -1;
                        } else if (GameCanvas.keyStates[2] < 0) {
                            GameCanvas.boardRowStep = 1;
                        } else if (GameCanvas.keyStates[3] < 0) {
                            GameCanvas.boardColStep = -1;
                        } else if (GameCanvas.keyStates[4] < 0) {
                            GameCanvas.boardColStep = 1;
                        } else if (GameCanvas.keyStates[5] < 0 && GameCanvas.memoryFlipCount < 2 && GameCanvas.boardCards[GameCanvas.boardCursor] < 50) {
                            GameCanvas.memoryFlipCount++;
                            GameCanvas.flippedCards[GameCanvas.memoryFlipCount - 1] = (byte) GameCanvas.boardCursor;
                            GameCanvas.boardCards[GameCanvas.boardCursor] += 50;
                            if (GameCanvas.memoryFlipCount == 2) {
                                GameCanvas.memoryPairScored = false;
                                GameCanvas.memoryPairMatched = GameCanvas.boardCards[GameCanvas.flippedCards[0]] == GameCanvas.boardCards[GameCanvas.flippedCards[1]];
                                GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                                GameCanvas.setBlink(true);
                                if (!GameCanvas.memoryPairMatched) {
                                    GameCanvas.armTimer(200);
                                }
                                GameCanvas.subState = 132;
                            }
                        }
                        break;

                    case 132:
                        if (GameCanvas.memoryPairMatched) {
                            // memoryPairScored lets a matched pair score once (+3) even though this
                            // phase runs for 1500 ms.
                            if (!GameCanvas.memoryPairScored) {
                                GameCanvas.memoryPairScored = true;
                                GameCanvas.value352++;
                                GameCanvas.memoryPairPoints += 3;
                                GameCanvas.minigameScore = GameCanvas.memoryPairPoints;
                            }
                            GameCanvas.blinkDue(100);
                            if (GameCanvas.elapsedSince(GameCanvas.resultTime) > 1500) {
                                GameCanvas.subState = 131;
                                GameCanvas.memoryFlipCount = 0;
                                // Matched cards are set to 125, which the < 50 test can never flip
                                // again.
                                GameCanvas.boardCards[GameCanvas.flippedCards[0]] = 125;
                                GameCanvas.boardCards[GameCanvas.flippedCards[1]] = 125;
                                GameCanvas.boardColStep = 1;
                                GameCanvas.pairsLeft--;
                                // Clearing the board counts a round. Every third round raises
                                // boardLevel, capped at 3, and the board is rebuilt in phase
                                // 129.
                                if (GameCanvas.pairsLeft == 0) {
                                    GameCanvas.memoryBoardsCleared++;
                                    if (GameCanvas.memoryBoardsCleared == 3) {
                                        GameCanvas.memoryBoardsCleared = 0;
                                        GameCanvas.boardLevel++;
                                        if (GameCanvas.boardLevel == 4) {
                                            GameCanvas.boardLevel = 3;
                                        } else {
                                            GameCanvas.initBoard(true);
                                        }
                                    }
                                    GameCanvas.boardReady = false;
                                    GameCanvas.subState = 129;
                                }
                            }
                        } else if (GameCanvas.elapsedSince(GameCanvas.resultTime) > 1000) {
                            // A miss turns both cards back after 1000 ms and breaks the combo.
                            GameCanvas.boardCards[GameCanvas.flippedCards[0]] -= 50;
                            GameCanvas.boardCards[GameCanvas.flippedCards[1]] -= 50;
                            GameCanvas.subState = 131;
                            GameCanvas.memoryFlipCount = 0;
                            GameCanvas.value352 = 0;
                        }
                        // Each resolved pair counts as an attempt. After three attempts the game
                        // ends and any score counts as a win.
                        if (GameCanvas.subState != 132) {
                            GameCanvas.minigameAttemptCount++;
                            if (GameCanvas.minigameAttemptCount >= 3) {
                                GameCanvas.minigameWon = GameCanvas.minigameScore > 0;
                                GameCanvas.subState = 133;
                                GameCanvas.stateInitialized = false;
                            }
                        }
                        break;

                    case 133:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.minigamePanelRedraw = true;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                            if (GameCanvas.minigameWon) {
                                GameCanvas.playIfSoundOn(6, 0, 1);
                            } else {
                                GameCanvas.playIfSoundOn(4, 0, 1);
                            }
                            break;
                        }
                        GameCanvas.drawOverlayBox(GameCanvas.minigameScore, true);
                        break;
                }
                break;

            case 55:
                // Dice game. The score panel is redrawn only when diceScoreRedraw is set.
                GameCanvas.minigamePanelRedraw |= GameCanvas.screenInvalidated | GameCanvas.shakeFinished;
                GameCanvas.diceScoreRedraw |= GameCanvas.screenInvalidated | GameCanvas.shakeFinished;
                GameCanvas.updateShake();
                if (GameCanvas.screenInvalidated || GameCanvas.shakeFinished) {
                    GameCanvas.drawTopBar(true, false);
                    GameCanvas.drawFrame(true);
                }
                if (GameCanvas.subState == 120) {
                    if (GameCanvas.screenInvalidated) {
                        GameCanvas.drawCenteredPanel(11131647, 16643341, 0, false);
                    }
                    GameCanvas.drawResultBox(74, 75, 13, 76, -1, -1);
                } else {
                    if (GameCanvas.minigamePanelRedraw) {
                        GameCanvas.drawCenteredPanel(11131647, 16643341, 0, false);
                        GameCanvas.minigamePanelRedraw = false;
                    }
                    GameCanvas.graphics.setClip(0, 20, 240, 280);
                    if (GameCanvas.subState != 137) {
                        if (GameCanvas.diceScoreRedraw) {
                            if (GameCanvas.subState == 120 || GameCanvas.subState == 134) {
                                GameCanvas.resetUnit(GameCanvas.playerIndex);
                            }
                            if (GameCanvas.subState == 136) {
                                GameCanvas.fillRectColor(0, 143, 240, 35, GameCanvas.diceRollScored ? 12117943 : 15955317);
                            } else {
                                GameCanvas.fillRectColor(0, 143, 240, 35, 12161515);
                            }
                            GameCanvas.drawSprite(GameCanvas.graphics, 64, 2, 32, 81, GameCanvas.buttonSprites, true);
                            GameCanvas.drawHeaderRow(58, 16777215);
                            GameCanvas.diceScoreRedraw = false;
                        }
                        GameCanvas.graphics.setClip(24, 40, 192, 176);
                        GameCanvas.drawColumns();
                        if (GameCanvas.subState != 136) {
                            GameCanvas.drawScoreValue(GameCanvas.minigameScore, 85, 116, 135, 115);
                        }
                    }
                }
                GameCanvas.drawUnitCard(GameCanvas.playerIndex, 0, 0, GameCanvas.unitFlags[GameCanvas.playerIndex - 1], true, false);
                switch (GameCanvas.subState) {
                    case 120:
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.minigamePanelRedraw = true;
                            GameCanvas.subState = 134;
                            GameCanvas.minigameScore = 0;
                        }
                        break;

                    case 134:
                        // 99 marks a die not yet rolled.
                        GameCanvas.fillBytes(GameCanvas.reelResults, 99);
                        GameCanvas.selectedReel = 0;
                        GameCanvas.subState = 135;
                        break;

                    case 135:
                        // One die is rolled per confirm, up to three.
                        if (GameCanvas.keyStates[5] < 0 && GameCanvas.selectedReel < 3 && GameCanvas.selectedReel < 3) {
                            GameCanvas.reelResults[GameCanvas.selectedReel] = (byte) GameCanvas.findClosestValue(GameCanvas.selectedReel);
                            GameCanvas.selectedReel++;
                            GameCanvas.minigamePanelRedraw = true;
                            GameCanvas.diceScoreRedraw = true;
                        }
                        if (GameCanvas.selectedReel == 3) {
                            boolean allRolled = true;
                            for (int j = 0; j < 3; j++) {
                                // A die counts as settled only at 50 or above and not 99. Scoring
                                // waits until all three are settled.
                                if (GameCanvas.reelResults[j] < 50 || GameCanvas.reelResults[j] == 99) {
                                    allRolled = false;
                                }
                            }

                            if (allRolled) {
                                int points;
                                GameCanvas.diceRollScored = (points = GameCanvas.computeScore()) != 0;
                                GameCanvas.minigameScore += points;
                                if (GameCanvas.diceRollScored) {
                                    GameCanvas.reelHighlight = true;
                                }
                                GameCanvas.setBlink(true);
                                GameCanvas.diceScoreRedraw = true;
                                GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                                GameCanvas.subState = 136;
                            }
                        }
                        break;

                    case 136:
                        if (GameCanvas.elapsedSince(GameCanvas.resultTime) > 1250) {
                            GameCanvas.reelHighlight = false;
                            GameCanvas.minigameAttemptCount++;
                            GameCanvas.diceScoreRedraw = true;
                            GameCanvas.subState = 134;
                            // A single round. The game ends after the first scored roll.
                            if (GameCanvas.minigameAttemptCount >= 1) {
                                GameCanvas.minigameWon = GameCanvas.minigameScore > 0;
                                GameCanvas.subState = 137;
                                GameCanvas.stateInitialized = false;
                            }
                        } else {
                            GameCanvas.diceScoreRedraw = true;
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

                            GameCanvas.labelSprites[0].drawTextLines(GameCanvas.graphics, GloftDEHO.getString(GameCanvas.scoreTextId), 120, 122, 3, 1, true);
                        }
                        break;

                    case 137:
                        if (!GameCanvas.stateInitialized) {
                            GameCanvas.minigamePanelRedraw = true;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                            if (GameCanvas.minigameWon) {
                                GameCanvas.playIfSoundOn(6, 0, 1);
                            }
                            break;
                        }
                        GameCanvas.drawOverlayBox(GameCanvas.minigameScore, true);
                        break;
                }
                break;

            case 56: {
                int faceHeight = -1;
                // The tallest of the three chosen faces sets the height of the reel images. Bounds
                // carry 8 fractional bits.
                for (int k = 0; k < 3; k++) {
                    AnimatedSprite face;
                    if ((face = GameCanvas.buttonSprites[19 + GameCanvas.reelState[5 + k]]) != null && face.sprite != null) {
                        face.setSequence(0);
                        int[] bounds = face.getBounds();
                        int height;
                        if ((height = bounds[3] - bounds[1] >> 8) > faceHeight) {
                            faceHeight = height;
                        }
                    }
                }
                GameCanvas.minigamePanelRedraw |= GameCanvas.screenInvalidated;
                if (GameCanvas.screenInvalidated) {
                    GameCanvas.drawCenteredPanel(11131647, 16643341, 0, false);
                    GameCanvas.drawTopBar(true, false);
                    GameCanvas.drawFrame(true);
                }
                // Slot game. While the back buffer exists, the intro only draws in phase 141.
                // Phase 138 frees the buffer for the face images.
                if (LevelBuilder.levelImage == null || GameCanvas.subState == 141) {
                    if (GameCanvas.subState == 121) {
                        GameCanvas.drawResultBox(234, 235, 1, 236, -1, -1);
                    } else if (GameCanvas.minigamePanelRedraw) {
                        if (GameCanvas.subState == 121 || GameCanvas.subState == 138) {
                            GameCanvas.resetUnit(GameCanvas.playerIndex);
                        }
                        GameCanvas.minigamePanelRedraw = false;
                        GameCanvas.drawCenteredPanel(11131647, 16643341, 0, false);
                        if (GameCanvas.subState != 141) {
                            GameCanvas.drawHeaderRow(236, 16777215);
                        }
                    }
                    GameCanvas.drawUnitCard(GameCanvas.playerIndex, 0, 0, GameCanvas.unitFlags[GameCanvas.playerIndex - 1], true, false);
                }
                switch (GameCanvas.subState) {
                    case 121:
                        if (LevelBuilder.levelImage != null) {
                            GameCanvas.subState = 138;
                            break;
                        }
                        GameCanvas.minigamePanelRedraw = true;
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.subState = 139;
                            GameCanvas.value360 = 20;
                        }
                        break;

                    case 138: {
                        // reelState: [0] reels stopped, [1..3] reel offsets 0-239, [4] frame
                        // counter after the stop, [5..7] face ids, [8..10] stop state (-1
                        // spinning, -2 stopped).
                        GameCanvas.reelState[0] = 0;
                        GameCanvas.reelState[1] = GloftDEHO.randomRange(0, 240);
                        GameCanvas.reelState[2] = GloftDEHO.randomRange(0, 240);
                        GameCanvas.reelState[3] = GloftDEHO.randomRange(0, 240);
                        GameCanvas.reelState[8] = -1;
                        GameCanvas.reelState[9] = -1;
                        GameCanvas.reelState[10] = -1;
                        GameCanvas.reelState[4] = 0;
                        int faceCount = 0;
                        for (int k = 0; k < 16; k++) {
                            if (GameCanvas.barSprites[k] != null) {
                                faceCount++;
                            }
                        }

                        int[] faceIds = new int[faceCount];
                        int filled = 0;
                        for (int k = 0; k < 16; k++) {
                            if (GameCanvas.barSprites[k] != null) {
                                faceIds[filled++] = k;
                            }
                        }

                        // pick three different faces, never face 11
                        for (int slot = 0; slot < 3; slot++) {
                            int pick;
                            do {
                                pick = GloftDEHO.randomRange(0, filled);
                            } while (faceIds[pick] == -1 || faceIds[pick] == 11);
                            GameCanvas.reelState[5 + slot] = faceIds[pick];
                            faceIds[pick] = -1;
                        }
                        // The back buffer is freed before the face images are made, and phase 141
                        // recreates it.
                        if (faceHeight != -1) {
                            LevelBuilder.levelImage = null;
                            LevelBuilder.screenGraphics = null;
                            System.gc();
                            if (!GameCanvas.unlockFlags[3]) {
                                GameCanvas.subState = 121;
                                GameCanvas.unlockFlags[3] = true;
                            } else {
                                GameCanvas.minigamePanelRedraw = true;
                                GameCanvas.subState = 139;
                                GameCanvas.value360 = 20;
                            }
                            ScreenUtil.log("After freeing BB");
                            if (GameCanvas.reelFaceImages == null) {
                                GameCanvas.reelFaceImages = new Image[6];
                                for (int k = 0; k < 6; k++) {
                                    // Only even slots get an image. Odd slots reuse the preceding
                                    // one.
                                    if ((k & 1) == 0) {
                                        GameCanvas.reelFaceImages[k] = Image.createImage(80, faceHeight);
                                        Graphics faceGraphics = GameCanvas.reelFaceImages[k].getGraphics();
                                        AnimatedSprite face = GameCanvas.buttonSprites[19 + GameCanvas.reelState[5 + k / 2]];
                                        face.posX = 0;
                                        face.posY = faceHeight << 8;
                                        face.setSequence(k % 2 * 3);
                                        face.draw(faceGraphics);
                                        System.gc();
                                    } else {
                                        GameCanvas.reelFaceImages[k] = GameCanvas.reelFaceImages[k - 1];
                                    }
                                    ScreenUtil.log(new StringBuffer().append("After face creation ").append(k).toString());
                                }

                            }
                            GameCanvas.drawCenteredPanel(11131647, 16643341, 0, false);
                            GameCanvas.minigamePanelRedraw = true;
                            GameCanvas.drawUnitCard(GameCanvas.playerIndex, 0, 0, GameCanvas.unitFlags[GameCanvas.playerIndex - 1], true, false);
                        }
                        break;
                    }

                    case 139:
                    case 140: {
                        int reelToStop;
                        if (GameCanvas.keyStates[5] == 1 && GameCanvas.reelState[0] < 3
                                && ((reelToStop = GameCanvas.reelState[0]) == 0 || GameCanvas.reelState[8 + reelToStop - 1] == -2)) {
                            GameCanvas.reelState[0]++;
                            int start = GameCanvas.reelState[1 + reelToStop];
                            int next = (start + 80) % 240;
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
                                GameCanvas.reelState[8 + reelToStop] = 80;
                            } else if (centered == 1) {
                                GameCanvas.reelState[8 + reelToStop] = 0;
                            } else {
                                GameCanvas.reelState[8 + reelToStop] = 160;
                            }
                            GameCanvas.reelState[1 + reelToStop] = GameCanvas.reelState[8 + reelToStop];
                            GameCanvas.reelState[8 + reelToStop] = -2;
                            if (GameCanvas.reelState[0] == 3) {
                                GameCanvas.subState = 140;
                                GameCanvas.reelState[4] = -1;
                            }
                        }
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.fillRect(0, 84, 240, faceHeight + 4);
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.graphics.setColor(16711680);
                        for (int reel = 0; reel < 3; reel++) {
                            int stop = GameCanvas.reelState[8 + reel];
                            // Each reel draws a third of the face height, and the last takes the
                            // remainder. Height 100 gives 33, 33, 34.
                            GameCanvas.graphics.setClip(0, 86 + reel * (faceHeight / 3), 240,
                                    reel == 2 ? faceHeight / 3 + (faceHeight - faceHeight / 3 * 3) : faceHeight / 3);
                            // Faces show while spinning and blink after the stop (counter % 4 of 0
                            // or 1 hides them).
                            if (stop <= -1 || GameCanvas.reelState[4] % 4 > 1) {
                                for (int face = 0; face < 3; face++) {
                                    Image image = GameCanvas.reelFaceImages[face % 3 * 2 + 0];
                                    AnimatedSprite sprite = GameCanvas.buttonSprites[19 + GameCanvas.reelState[5 + face % 3]];
                                    int[] bounds = sprite.getBounds();
                                    int width = bounds[2] - bounds[0] >> 8;
                                    int x = GameCanvas.reelState[1 + reel] + face * 80 + (80 - width) / 2;
                                    if (GameCanvas.subState == 140) {
                                        if (GameCanvas.minigameWon) {
                                            if (GameCanvas.reelState[4] % 4 > 2) {
                                                image = GameCanvas.reelFaceImages[face % 3 * 2 + 0];
                                            } else {
                                                image = GameCanvas.reelFaceImages[face % 3 * 2 + 1];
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
                                int distance = GameCanvas.reelState[8 + reel] - GameCanvas.reelState[1 + reel];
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
                                    if (GameCanvas.reelState[0] == 3) {
                                        GameCanvas.subState = 140;
                                        GameCanvas.reelState[4] = -1;
                                    }
                                    GameCanvas.reelState[1 + reel] = GameCanvas.reelState[8 + reel];
                                    GameCanvas.reelState[8 + reel] = -2;
                                } else {
                                    GameCanvas.reelState[1 + reel] += step * (reel == 1 ? -1 : 1);
                                }
                            } else if (stop != -2) {
                                GameCanvas.reelState[1 + reel] += speed * (reel == 1 ? -1 : 1);
                            }
                            // The offset is kept within 0-239 after every move.
                            if (GameCanvas.reelState[1 + reel] < 0) {
                                GameCanvas.reelState[1 + reel] += 239;
                            }
                            GameCanvas.reelState[1 + reel] %= 240;
                        }

                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.graphics.fillTriangle(112, 84 + faceHeight + 4, 128, 84 + faceHeight + 4,
                                120, 84 + faceHeight + 4 - 8);
                        GameCanvas.graphics.fillTriangle(112, 84, 128, 84, 120, 92);
                        // After all reels stop the counter is -1 and reaches 0 on the next frame.
                        // Frame 0 scores, frames 1-8 animate the mood, and later frames go to
                        // phase 141.
                        if (GameCanvas.subState == 140 && GameCanvas.reelState[4] >= 0) {
                            if (GameCanvas.reelState[4] == 0) {
                                GameCanvas.value360 = -1;
                                GameCanvas.minigameWon = true;
                                for (int reel = 1; reel < 3; reel++) {
                                    // A win needs every reel on the same face slot (offset / 80).
                                    // Each reel shows the faces in the same order.
                                    if (GameCanvas.reelState[1 + reel - 1] / 80 != GameCanvas.reelState[1 + reel] / 80) {
                                        GameCanvas.minigameWon = false;
                                        break;
                                    }
                                }

                            } else if (GameCanvas.reelState[4] <= 8) {
                                GameCanvas.minigamePanelRedraw = true;
                                // Mood flickers: counter % 6 of 4 or 5 shows mood 0. Otherwise it
                                // shows 3 for a win and 4 for a loss.
                                if (GameCanvas.reelState[4] % 6 > 3) {
                                    GameCanvas.units[GameCanvas.playerIndex].actionIndex = 0;
                                } else if (GameCanvas.minigameWon) {
                                    GameCanvas.units[GameCanvas.playerIndex].actionIndex = 3;
                                } else {
                                    GameCanvas.units[GameCanvas.playerIndex].actionIndex = 4;
                                }
                            } else {
                                GameCanvas.subState = 141;
                                GameCanvas.stateInitialized = false;
                            }
                        }
                        GameCanvas.reelState[4]++;
                        break;
                    }

                    case 141:
                        if (!GameCanvas.stateInitialized) {
                            // The face images are released before the back buffer is recreated
                            // below.
                            GameCanvas.reelFaceImages = null;
                            System.gc();
                            ScreenUtil.log("After freeing images");
                            GameCanvas.minigamePanelRedraw = true;
                            GameCanvas.stateInitialized = true;
                            GameCanvas.resultTime = (int) GameCanvas.clockMillis;
                            if (GameCanvas.minigameWon) {
                                GameCanvas.playIfSoundOn(6, 0, 1);
                            } else {
                                GameCanvas.playIfSoundOn(4, 0, 1);
                            }
                            System.gc();
                            break;
                        }
                        if (LevelBuilder.levelImage == null) {
                            for (int k = 0; k < 50; k++) {
                                System.gc();
                            }

                            System.gc();
                            // The back buffer is rebuilt at full screen size before the overlay is
                            // drawn.
                            LevelBuilder.levelImage = Image.createImage(LevelBuilder.levelPixelWidth, LevelBuilder.levelPixelHeight);
                            ScreenUtil.log("After recreating BB");
                        }
                        GameCanvas.drawOverlayBox(GameCanvas.minigameWon ? 5 : 0, true);
                        break;
                }
                break;
            }

            case 57: {
                GameCanvas.scrollToRect(GameCanvas.playerIndex, 54, 66);
                LevelBuilder.renderScene(GameCanvas.graphics);
                GameCanvas.value294 = (int) GameCanvas.clockMillis;
                GameCanvas.transitionPending = false;
                GameCanvas.hudVisible = false;
                GameCanvas.fillRectColor(0, 20, 240, 15, 0);
                GameCanvas.fillRectColor(0, 285, 240, 15, 0);
                GameCanvas.drawFrame(true);
                GameCanvas.drawUnitCard(GameCanvas.playerIndex, 0, 0, true, true, true);
                GameCanvas.drawLetterbox();
                // The chance comes from a pair in chanceTable picked by counters[5]. The
                // challenge is won when the roll is at or below it.
                int chance = GameCanvas.getScaleTurn(GameCanvas.chanceTable[GameCanvas.counters[5] * 2 + 0], GameCanvas.chanceTable[GameCanvas.counters[5] * 2 + 1]);
                int roll;
                GameCanvas.minigameResultWon = (roll = GloftDEHO.randomRange(0, 101)) <= chance;
                if (GameCanvas.minigameResultWon) {
                    GameCanvas.dieThrownThisTurn = false;
                }
                GameCanvas.minigameWon = GameCanvas.minigameResultWon;
                // Reward tier by phaseTimeout: 3 for mode 0, 5 for mode 1, 10 for mode 2.
                GameCanvas.minigameReward = 3;
                if (GameCanvas.phaseTimeout == 1) {
                    GameCanvas.minigameReward = 5;
                } else if (GameCanvas.phaseTimeout == 2) {
                    GameCanvas.minigameReward = 10;
                }
                GameCanvas.minigameFirstPhase = -1;
                GameCanvas.subState = 49;
                setGameState(8);
                break;
            }
        }
    }

    /**
     * Switches to state 4.
     */
    static final void enterStartupLoad()
            throws Exception {
        setGameState(4);
    }

}
