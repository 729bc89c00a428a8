import javax.microedition.lcdui.Image;

// Drives the game-state machine and the staged level loading. The state handlers called here without a
// declaration (updateGameState2, updateGame, runState, updatePhase, enterTransition) are declared in the
// rest of this class.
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
     * states that show them, and handles the pause and gameOverFlag bookkeeping.
     */
    static final void updateGameState() throws Exception {
        int pauseOverlay = 0;
        // Screens 0, 4 and 49 are left out of the pause handling: a pause on them neither raises
        // gameOverFlag nor draws the grid overlay.
        if (GameCanvas.paused2 && GameCanvas.screenId != 4 && GameCanvas.screenId != 0 && GameCanvas.screenId != 49) {
            GameCanvas.gameOverFlag = true;
            pauseOverlay = 1;
        }
        if (GameCanvas.paused2 && pauseOverlay == 1) {
            GameCanvas.drawGrid(GameCanvas.screenId, GameCanvas.loopCount);
        }
        // Captured after the pause check, so a flag raised by that check counts as already set and
        // is cleared at the end of this same pass.
        boolean wasGameOverFlag = GameCanvas.gameOverFlag;
        switch (GameCanvas.screenId) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 36:
                loadGameState();
                break;
            case 8:
                updateGame();
                // The HUD is drawn only on loopCount 1, and never on the first such pass after
                // firstRun2 is cleared. Key state 14 below zero adds the grid overlay over the
                // HUD.
                if (GameCanvas.loopCount == 1) {
                    if (GameCanvas.firstRun2) {
                        GameCanvas.drawHud();
                        if (GameCanvas.keyStates[14] < 0) {
                            GameCanvas.drawGrid(GameCanvas.screenId, GameCanvas.loopCount);
                        }
                    }
                    GameCanvas.firstRun2 = true;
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
                runState();
                // The first pass after firstRun2 is cleared skips the HUD, and every later pass
                // draws it.
                if (GameCanvas.firstRun2) {
                    GameCanvas.drawHud();
                    if (GameCanvas.keyStates[14] < 0) {
                        GameCanvas.drawGrid(GameCanvas.screenId, GameCanvas.loopCount);
                    }
                }
                GameCanvas.firstRun2 = true;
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
                updatePhase();
                // These states draw the HUD on every pass except when loopCount is 146 or 102.
                if (GameCanvas.loopCount != 146 && GameCanvas.loopCount != 102) {
                    GameCanvas.drawHud();
                    if (GameCanvas.keyStates[14] < 0) {
                        GameCanvas.drawGrid(GameCanvas.screenId, GameCanvas.loopCount);
                    }
                }
                break;
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 47:
                updateGameState2();
                break;
            default:
                break;
        }
        // A flag that was already set when this pass began and is still set now is cleared here,
        // while one raised during this pass is kept for one more pass. The first branch only
        // restates a value that is already true.
        if (!wasGameOverFlag && GameCanvas.gameOverFlag) {
            GameCanvas.gameOverFlag = true;
        } else if (wasGameOverFlag && GameCanvas.gameOverFlag) {
            GameCanvas.gameOverFlag = false;
        }
        // paused2 is consumed once per call. Every handler above sees it for one pass only.
        GameCanvas.paused2 = false;
    }

    /**
     * Runs the startup, unload and staged level-load states. State 7 does one load step per call,
     * so loading spreads over several frames.
     */
    static final void loadGameState() throws Exception {
        switch (GameCanvas.screenId) {
            case 0:
                GameCanvas.showInfo = false;
                // The data load in state 4 happens on the next call, not in this one.
                setGameState(4);
                return;
            case 1:
                enterTransition();
                return;
            case 4:
                LevelBuilder.levelIndex = 0;
                // Tables 9..17 do not vary by level, so they are read once here. The per-level
                // tables in the same pack are read in load step 4.
                GloftDEHO.openResource("/35");
                GameCanvas.weightTable = GameCanvas.readBytes(9);
                GameCanvas.chanceTable2 = GameCanvas.readBytes(10);
                GameCanvas.chanceValues = GameCanvas.readBytes(11);
                GameCanvas.chanceFlags = GameCanvas.readBytes(12);
                GameCanvas.chanceTable3 = GameCanvas.readBytes(13);
                GameCanvas.chanceTable = GameCanvas.readBytes(14);
                GameCanvas.unitPriceTable = GameCanvas.readBytes(15);
                GameCanvas.unitCostTable = GameCanvas.readBytes(16);
                GameCanvas.cellGroups = GameCanvas.readByteRows(17);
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
                GameCanvas.loopCount = 101;
                GameCanvas.bonusFlag = false;
                GameCanvas.fadeOut = 0;
                GameCanvas.loadPalette();
                GameCanvas.loadingFlag = true;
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
                GameCanvas.cursorCol = -1;
                GameCanvas.lastSelection = -1;
                GameCanvas.soundOn2 = false;
                return;
            case 5:
                // After a pause, the loading header is redrawn in full before the unload runs.
                if (GameCanvas.paused2) {
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    GameCanvas.headerDrawn = false;
                    GameCanvas.drawHeader(false, GameCanvas.difficulty == 2);
                    GameCanvas.loadingShown = true;
                }
                ScreenUtil.logMessage("(2) AFTER INTER-LEVEL MINIGAME FULLY UNLOADED");
                GameCanvas.inputDelay = 0;
                // This blocks the caller until runLoadStep sets inputDelay to -1. If it never
                // does, the loop never ends, and no frame is drawn while it runs.
                while (GameCanvas.inputDelay != -1) {
                    GameCanvas.runLoadStep(false);
                }
                ScreenUtil.logMessage("AFTER MASSIVE UNLOADING AFTER TOM GAME");
                // Only difficulty 2 goes on to a level load. Any other value returns to the menu
                // here.
                if (GameCanvas.difficulty != 2) {
                    GameCanvas.initMenu();
                    return;
                }
                GloftDEHO.loadStringTable("/27", 0, false);
                GloftDEHO.loadStringTableKind("/27", 3, 1, true);
                // fadeOut counts the load steps of state 7 and must start at 0.
                GameCanvas.fadeOut = 0;
                GameCanvas.headerDrawn = false;
                GloftDEHO.stopAllMusic();
                System.gc();
                setGameState(6);
                return;
            case 6:
                // Only frames 2 and 3 of this sprite are released, and only when it and its frame
                // array exist.
                if (GameCanvas.labelSprites[0] != null && GameCanvas.labelSprites[0].frames != null) {
                    GameCanvas.labelSprites[0].frames[2] = null;
                    GameCanvas.labelSprites[0].frames[3] = null;
                    System.gc();
                }
                GameCanvas.saveProgress(true);
                GameCanvas.hudImages[2] = null;
                GameCanvas.hudImages[1] = null;
                LevelBuilder.cameraLayer = null;
                LevelBuilder.cameraLayer2 = null;
                GloftDEHO.releaseAll();
                ScreenUtil.logMessage("***** AFTER unload any existing sound");
                GloftDEHO.allocateSounds(9);
                System.gc();
                setGameState(7);
                // falls through to start the level load at once
            case 7:
                // A pause during the load sends control back to state 6, which unloads again and
                // restarts the load from step 0.
                if (GameCanvas.paused2) {
                    GameCanvas.fadeOut = 0;
                    setGameState(6);
                    return;
                }
                // The result runs from 0 to 10 with integer division. For example, fadeOut 5 gives
                // 500 / 9 = 55, then 5; fadeOut 9 gives 100, then 10.
                GameCanvas.progressValue = ((GameCanvas.fadeOut * 100) / 9) / 10;
                // Step 0 first drops the background images and loads the loading-screen assets
                // before any table is touched.
                if (GameCanvas.fadeOut == 0) {
                    GameCanvas.bgImageA = null;
                    GameCanvas.bgImageB = null;
                    System.gc();
                    GloftDEHO.loadStringTable("/27", 0, true);
                    System.gc();
                    GameCanvas.loadImage("/7", 0, true);
                    System.gc();
                }
                GameCanvas.drawHeader(true, true);
                // each call runs one step of the level load, indexed by fadeOut
                try {
                    switch (GameCanvas.fadeOut) {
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
                            GameCanvas.difficulty = 0;
                            GameCanvas.mazeDrawn = false;
                            GameCanvas.playerCount = 0;
                            GameCanvas.loadingShown = false;
                            GameCanvas.canAdvance = false;
                            GameCanvas.moveReady = true;
                            GameCanvas.canRecover = false;
                            GameCanvas.exiting = false;
                            GameCanvas.resultTier = 0;
                            GameCanvas.hudColor = 1089535;
                            GameCanvas.unitCount = 16;
                            GameCanvas.enemyCount = 1;
                            GameCanvas.fadeStep = 4;
                            GameCanvas.levelTimer = -1;
                            LevelBuilder.levelStep = 0;
                            GameCanvas.loadDataSections(LevelBuilder.levelIndex);
                            GameCanvas.startUnit = GameCanvas.activeUnitIndex;
                            GameCanvas.enemyIndex = GameCanvas.startUnit;
                            // This always advances at least once, because enemyIndex starts equal
                            // to startUnit. It stops at the first index after startUnit, wrapping
                            // from unitCount back to 1 (16 becomes 1, 3 becomes 4), for which
                            // notContains returns false. If only startUnit, or no index, gives
                            // false, the loop never ends.
                            while (GameCanvas.notContains(GameCanvas.excludedUnits, GameCanvas.enemyIndex - 1) || GameCanvas.enemyIndex == GameCanvas.startUnit) {
                                GameCanvas.enemyIndex = (GameCanvas.enemyIndex % GameCanvas.unitCount) + 1;
                            }
                            GameCanvas.otherUnitIndex = GameCanvas.enemyIndex;
                            GameCanvas.highlighted = false;
                            GameCanvas.turnActive = false;
                            GameCanvas.musicFlag = false;
                            GameCanvas.inDialog = false;
                            GameCanvas.introFlag = true;
                            GameCanvas.gameOver2 = false;
                            GameCanvas.attackDone = false;
                            GameCanvas.pathDone = false;
                            GameCanvas.bonusPending = false;
                            GameCanvas.bonusGiven = false;
                            GameCanvas.pendingRedraw = false;
                            GameCanvas.showFlag = false;
                            GameCanvas.levelStarted = false;
                            GameCanvas.hasSpecialTarget = false;
                            GameCanvas.specialFlagA = false;
                            GameCanvas.pendingTurn = false;
                            GameCanvas.hintArrowOn = false;
                            GameCanvas.actionQueued = false;
                            GameCanvas.busyFlag = false;
                            GameCanvas.goldReserve = 120;
                            GameCanvas.cash = 0;
                            GameCanvas.cashTemp = 0;
                            GameCanvas.cashTemp2 = 0;
                            GameCanvas.lastCellA = -1;
                            GameCanvas.lastCellB = -1;
                            GameCanvas.lowCountdown = 0;
                            LevelBuilder.hasBonusLevel = false;
                            for (int i = 0; i < LevelBuilder.bonusLevels.length; i++) {
                                // Entries are compared against levelIndex + 1. For example,
                                // levelIndex 0 matches an entry of 1.
                                if (LevelBuilder.bonusLevels[i] == LevelBuilder.levelIndex + 1) {
                                    LevelBuilder.hasBonusLevel = true;
                                    break;
                                }
                            }
                            GameCanvas.hintShown = false;
                            GameCanvas.inputFlag = false;
                            GameCanvas.sellFlag = false;
                            GameCanvas.buyFlag = false;
                            GameCanvas.pausedFlag = false;
                            GameCanvas.stepTimer = 0;
                            GameCanvas.activeEffects = 0;
                            GameCanvas.gameOver3 = false;
                            GameCanvas.gameStarted = false;
                            GameCanvas.locked = false;
                            GameCanvas.skipAi = true;
                            GameCanvas.showLevel = false;
                            GameCanvas.outroFlag = false;
                            GameCanvas.hoverIndex = -1;
                            GameCanvas.pendingKey = -1;
                            GameCanvas.waitingInput = false;
                            GameCanvas.effectsActive = false;
                            GameCanvas.retryFlag = false;
                            GameCanvas.restartFlag = true;
                            GameCanvas.queuedMessage = false;
                            GameCanvas.cutsceneOn = false;
                            GameCanvas.fastMode = false;
                            GameCanvas.cleared = true;
                            GameCanvas.busy2 = false;
                            GameCanvas.keyLock = false;
                            GameCanvas.tutorialActive = false;
                            GameCanvas.turnTimeBase = 0;
                            GameCanvas.turnCounter = 0;
                            GameCanvas.cursorOn = true;
                            GameCanvas.hudHidden = false;
                            GameCanvas.statBars[7] = GameCanvas.baseScore;
                            GameCanvas.statBars[6] = GameCanvas.helpPage;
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
                            if (GameCanvas.effectSlots != null) {
                                GameCanvas.effectSlots = null;
                            }
                            GameCanvas.effectSlots = new int[40];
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
                            LevelBuilder.mapWidth = 0;
                            GameCanvas.fillInts(GameCanvas.effectSlots, 0);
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
                            GameCanvas.resetBuffers(true);
                            GameCanvas.paintBoard(true);
                            GloftDEHO.loadStringTableKind("/27", 1, 1, true);
                            // Levels are grouped six to a pack. For example, levelIndex 13 opens
                            // "/30" at entry 1.
                            GloftDEHO.loadStringTableKind(new StringBuffer().append("/").append(String.valueOf(28 + LevelBuilder.levelIndex / 6)).toString(), LevelBuilder.levelIndex % 6, 2, true);
                            if (GameCanvas.buttonSprites2 != null) {
                                GameCanvas.buttonSprites2 = null;
                            }
                            GameCanvas.buttonSprites2 = new SpriteSet[7];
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
                            if (GameCanvas.cardsC != null) {
                                GameCanvas.cardsC = null;
                            }
                            GameCanvas.cardsC = new SpriteSet[2];
                            break;
                        case 3:
                            GloftDEHO.openResource("/20");
                            for (int i = 0; i < 16; i++) {
                                // Sprites are loaded only for unit indexes where notContains
                                // returns false.
                                if (!GameCanvas.notContains(GameCanvas.hiddenUnitSprites, i)) {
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
                            if (!GameCanvas.notContains(GameCanvas.hiddenExtraSprites, 0)) {
                                GameCanvas.loadLayerWithFrames(20, 0, GameCanvas.buttons, "/20", 1, false, false, true);
                            }
                            GloftDEHO.closeResource();
                            break;
                        case 4:
                            GloftDEHO.openResource("/35");
                            LevelBuilder.levelSlot = LevelBuilder.levelIndex;
                            for (int i = 0; i < 8; i++) {
                                // Each of tables 0..7 holds one byte per level, so each must be
                                // longer than levelSlot.
                                byte[] bs = GameCanvas.readBytes(0 + i);
                                LevelBuilder.slotBytes[i] = bs[LevelBuilder.levelSlot];
                            }
                            byte[][] bs;
                            LevelBuilder.tableRow = (bs = GameCanvas.readByteRows(8))[LevelBuilder.levelSlot];
                            // Tables 18, 42 and 66 start blocks of one table per level, 24 apart.
                            // For example, slot 5 reads 23, 47 and 71.
                            LevelBuilder.tableA = GameCanvas.readByteRows(18 + LevelBuilder.levelSlot);
                            LevelBuilder.tableB = GameCanvas.readByteRows(42 + LevelBuilder.levelSlot);
                            LevelBuilder.shortTable = GameCanvas.readShortTable(66 + LevelBuilder.levelSlot);
                            GloftDEHO.closeResource();
                            // Set only after the tables load. Step 2 zeroed mapWidth beforehand.
                            LevelBuilder.mapWidth = 256;
                            LevelBuilder.mapHeight = 296;
                            break;
                        case 5:
                            LevelBuilder.loadCamera();
                            break;
                        case 6:
                            GameCanvas.frameCount = LevelBuilder.levelIndex;
                            new LevelBuilder(GameCanvas.frameCount, false, false);
                            break;
                        case 7:
                            GameCanvas.initScenario();
                            break;
                        case 9:
                            GameCanvas.levelDone = true;
                            LevelBuilder.cameraX = 0;
                            LevelBuilder.cameraY = 0;
                            GameCanvas.undoReady = false;
                            if (GameCanvas.unitLocked != null) {
                                GameCanvas.unitLocked = null;
                            }
                            GameCanvas.unitLocked = new boolean[GameCanvas.unitCount];
                            GameCanvas.gameOver = false;
                            // Every unit starts locked except the active one. activeUnitIndex is
                            // 1-based, so its slot in the array is index - 1.
                            for (int i = GameCanvas.unitCount - 1; i >= 0; i--) {
                                if (i == GameCanvas.activeUnitIndex - 1) {
                                    GameCanvas.unitLocked[i] = false;
                                } else {
                                    GameCanvas.unitLocked[i] = true;
                                }
                                GameCanvas.touchMaskA[i] = true;
                                GameCanvas.touchMaskB[i] = false;
                            }
                            GameCanvas.redrawNeeded2 = false;
                            GameCanvas.overlayOn = false;
                            GameCanvas.titleFlag = false;
                            GameCanvas.actionDone = false;
                            // startUnit is 1-based, like activeUnitIndex, hence the - 1.
                            GameCanvas.startUnitLocked = GameCanvas.unitLocked[GameCanvas.startUnit - 1];
                            GameCanvas.menuIndex = -1;
                            // Set to -1 so the increment below leaves fadeOut at 0 for the next
                            // load. The end-of-load log also keys on this -1.
                            GameCanvas.fadeOut = -1;
                            GameCanvas.layoutDone = false;
                            GameCanvas.loopCount = 39;
                            GameCanvas.bonusFlag = false;
                            // State 33 with loopCount 39 is the default exit from the load. The
                            // branches below may replace it with state 8.
                            setGameState(33);
                            GameCanvas.clearState();
                            GameCanvas.beginBitScan();
                            // A zero flag starts play at once in state 8. Otherwise the level's
                            // record is sought and canAdvance comes from it, leaving state 33 in
                            // place.
                            if (LevelBuilder.levelFlags[LevelBuilder.levelIndex] == 0) {
                                GameCanvas.replaying = false;
                                GameCanvas.loadLevel(LevelBuilder.levelIndex);
                                GameCanvas.beginSession(true, GameCanvas.startUnit);
                                GameCanvas.resetCursor(true);
                                GameCanvas.bonusFlag = false;
                                GameCanvas.loopCount = 1;
                                setGameState(8);
                            } else {
                                GloftDEHO.closeResource();
                                ScreenUtil.logMessage("***** BEFORE INIT SCENARIO");
                                GameCanvas.loadLevel(LevelBuilder.levelIndex);
                                GameCanvas.seekRecord(0, 7);
                                GameCanvas.canAdvance = GameCanvas.advanceRecord();
                            }
                            ScreenUtil.logMessage("***** AFTER INIT SCENARIO");
                            // This uses the same six-per-pack grouping from base 2. For example,
                            // levelIndex 13 opens "/4" and reads slot 1.
                            GloftDEHO.openResource(new StringBuffer().append("/").append(String.valueOf(2 + LevelBuilder.levelIndex / 6)).toString());
                            GameCanvas.lastAsset = GloftDEHO.readEntry(LevelBuilder.levelIndex % 6);
                            GloftDEHO.closeResource();
                            ScreenUtil.logMessage("***** BEFORE INIT CG ==> Scene 0");
                            GameCanvas.initCgScene(0);
                            ScreenUtil.logMessage("***** AFTER INIT CG");
                            GameCanvas.buildInterface();
                            ScreenUtil.logMessage("INTERFACE_ALL_2_INTERFACE BUILDED");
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
                            GameCanvas.updateBase();
                            GameCanvas.buttonState = 0;
                            GameCanvas.clearItems();
                            GameCanvas.initCounters(false);
                            ScreenUtil.logMessage("***** BEFORE LOADING SOUNDS Snd_init");
                            GloftDEHO.openResource("/33");
                            for (int i = 1; i < 8; i++) {
                                // A sound that fails to load is skipped, so the other sounds and
                                // the rest of this step still run. Sound 0 was loaded in state 4.
                                try {
                                    GloftDEHO.preparePlayer(0 + i);
                                    ScreenUtil.logMessage(new StringBuffer().append("***** AFTER LOADING SOUND ").append(i).toString());
                                } catch (Exception loadSoundEx) {
                                }
                            }
                            GloftDEHO.closeResource();
                            ScreenUtil.logMessage("***** AFTER CLOSING ANY OPENED PACK ");
                            // When a hint is available, play starts in state 8 with the tutorial
                            // on, overriding the state chosen above. levelIndex 23 never takes
                            // this path.
                            if (GameCanvas.hintAvailable && LevelBuilder.levelIndex != 23) {
                                GameCanvas.resetUnits();
                                GameCanvas.tutorialActive = true;
                                GameCanvas.replaying = false;
                                GameCanvas.beginSession(true, GameCanvas.startUnit);
                                GameCanvas.turnActive = false;
                                GameCanvas.resetCursor(true);
                                GameCanvas.redrawNeeded = true;
                                GameCanvas.dirtyFlag = true;
                                GameCanvas.confirmShown = false;
                                GameCanvas.bonusFlag = false;
                                GameCanvas.loopCount = 1;
                                setGameState(8);
                            }
                            break;
                        // There is no step 8, so that call only redraws the loading header and
                        // advances the counter.
                        default:
                            break;
                    }
                } catch (Exception e_loading) {
                }
                if (GameCanvas.fadeOut == -1) {
                    ScreenUtil.logMessage(new StringBuffer().append("LEVEL LOAD ENDED s_game_state=").append(GameCanvas.screenId).toString());
                }
                // Each call runs one step and then advances the counter. A step that throws still
                // advances it, so loading carries on with the next step instead of retrying.
                GameCanvas.fadeOut++;
                break;
            default:
                break;
        }
    }

}
