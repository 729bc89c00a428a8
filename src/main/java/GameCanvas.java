import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Kept after loading so entries that were not preloaded can be read by reopening the same
     * resource.
     */
    static String archiveName;
    /**
     * Number of offsets in the header. One fewer entry is readable, because each size comes from
     * the next offset.
     */
    static int archiveOffsetCount;
    /**
     * Offsets are measured from the first byte after the header, not from the start of the file.
     */
    static int[] archiveOffsets;
    /**
     * Null unless the archive was loaded with preload. Slots for zero-size entries and for the
     * last index stay null.
     */
    static byte[][] archiveEntries;
    static int screenId;
    static int loadingStep;
    static boolean screenInvalidated;
    static boolean justResumed;
    static Unit[] units;
    static AnimatedSprite[] sprites;
    static boolean helpFullRedraw;
    static int subState;
    static int loadPhase;
    // camera target position
    static int cameraTargetX = -1;
    static int cameraTargetY = -1;
    static int currentScene = 0;
    static int frameCounter2;
    static boolean repaintRequested;
    static int elapsedTicks;
    static int bonusTicks;
    static SpriteSet[] buttons;
    static SpriteSet[] pack8Sheets;
    static SpriteSet[] menuItems;
    static SpriteSet[] pack11Sheets;
    static SpriteSet[] barSprites;
    static SpriteSet[] cards;
    static SpriteSet[] helpItems;
    static SpriteSet[] arrows;
    static AnimatedSprite[] bannerSprites;
    static AnimatedSprite[] buttonSprites;
    static SpriteSet[] labelSprites;
    static Image[] hudImages;
    static Image[] images;
    static boolean lastMessage;
    static boolean busy;
    static int forcedDirection;
    static int resultDelay;
    static boolean highlighted;
    static boolean dirty;
    static boolean canRecover;
    static boolean exiting;
    static boolean dragActive;
    static int selectedUnit;
    static int playerIndex;
    static int enemyIndex;
    static int unitCount;
    static int fadeStep;
    static int enemyCount;
    static boolean stateInitialized;
    static boolean optionFlag;
    static int panelX;
    static int panelY;
    static int hudX;
    static int hudY;
    static boolean animating;
    static int difficulty;
    static boolean levelEnded;
    static boolean flagAf;
    static boolean flagAg;
    static boolean hintVisible;
    static int fadeLevel;
    static short[] slotTable;
    static boolean introFlag;
    static int loadStep;
    static int cursorIndex;
    static boolean hudVisible;
    static int animTicks;
    static boolean inDialog;
    static int scrollX;
    static int scrollY;
    static int targetX;
    static int targetY;
    static int timerStart;
    static int timerLength;
    static boolean overlayVisible = false;
    static boolean baseIndex;
    static boolean gameOver2;
    static boolean tallyStepStarted;
    static boolean tallyStatsComputed;
    static boolean flag27;
    static boolean flag28;
    static boolean mazeFlipPending;
    static boolean flag30;
    static boolean flag31;
    static int selectedOption;
    static boolean needsRepaint;
    static boolean flag33;
    static int lastEventTime;
    static int activeUnit;
    static int timeLeft;
    static boolean turnActive;
    static boolean[] touchMaskA;
    static boolean[] touchMaskB;
    static boolean pathDone;
    static int unlockedLevel;
    static boolean blinkState = false;
    static boolean menuOpen;
    static boolean popupShown;
    static int bestScore;
    static int value39;
    static boolean popupClosing;
    static boolean popupBusy;
    static int popupStartTime;
    static int popupPage;
    static int popupPageCount;
    static int popupIcon;
    static boolean blinkOn = false;
    static int menuIndex = 0;
    static int transitionStart = 0;
    static int transitionType = 0;
    static int waveOffset = 0;
    static boolean stageDialogStarted = false;
    static int value44 = 0;
    static boolean briefingExitLatched = false;
    static boolean flag43 = false;
    static int value45 = 0;
    static boolean bonusPending;
    static int savedState;
    static int targetState;
    static int targetCount;
    static int pathStepsDone;
    static int targetUnit;
    static int value51;
    static int value52;
    static int value53 = 0;
    static int value54 = 0;
    static int delayMultiplier = 1;
    static int value56 = 0;
    static byte[] actionWeights;
    static boolean soundEnabled;
    /**
     * startPopup: the popup has an icon page (kind != 99), so text pages are numbered one lower.
     */
    static boolean popupHasIcon;
    static boolean hoverActive;
    static boolean flag47;
    static boolean flag48 = false;
    static boolean flag49;
    static boolean flag50;
    static boolean flag51;
    static boolean flag52;
    static boolean soundOn = true;
    static boolean musicOn = true;
    static boolean vibrateOn = true;
    static boolean hintsOn = true;
    static boolean tutorialOn = true;
    static boolean showHelp;
    static boolean exitRequested;
    static int cursorRow;
    static int selectedLevel;
    static int popupTextId;
    static int popupTitleId;
    static int popupWidth;
    static boolean skipIntro = false;
    static boolean waiting;
    static boolean introShown;
    static boolean flag63;
    static boolean reloadMenuFont;
    static int popupHeight;
    static int popupMode;
    static boolean flag65;
    static int cheatKeyStep;
    static int autoStepTime;
    static int resumePromptMenuItem;
    static int storyArrowSpeed;
    static int value69;
    static int value70;
    static int value71;
    static boolean storyMusicStarted;
    static boolean newMarkerSeen = false;
    static boolean minigameStageLoaded;
    static boolean flag69;
    static int[] balanceState = new int[13];
    static long longValue1;
    static AnimatedSprite unlockAnimSprite;
    static int gridSize;
    static int[] reelState = new int[11];
    static Image[] reelFaceImages;
    static int activeGroup = -1;
    // Frames per second of the canvas loop (run); -1 pads frames to 50 ms. The runner sets 10.
    static int frameLimit = -1;
    static boolean overlayVisible2;
    static boolean flag71;
    static int goalCount;
    static int value75;
    static boolean loadingGroup = false;
    static int dataBufferPos;
    static int value77;
    static boolean flag73;
    static int playSeconds = 120;
    static int cash = 0;
    static int progressGoal;
    static int targetIndex = 0;
    static int value82 = 0;
    static byte[] timeLimits;
    /**
     * RGB triples read by loadPalette from resource /32; SpriteSet maps rectangle colours to
     * indices in this table and back.
     */
    static byte[] colorTable;
    static byte[] moneyGoals;
    static int baseScore = 0;
    static int playerRank = 0;
    static int value85 = 0;
    static int value86 = 0;
    /**
     * Scores needed for ranks 1 to 4, used by computeStats.
     */
    /**
     * The fallback playerRank of 4 in storeRecord equals this array's length.
     */
    static int[] rankThresholds = {1500, 4500, 9300, 16300};
    static int value87;
    static int value88;
    static int value89;
    static boolean promptShown = false;
    static int value90;
    static byte[][] byteTable1 = {{3, 18, 17, 99}, {3, 13, 15, 13}, {4, 16, 15, 13, 16}, {3, 98, 97, 13}};
    static int value91;
    static int value92;
    static int value93;
    static boolean goalSequenceWon;
    static int value94;
    static boolean dialogYes;
    static int value95;
    static int value96;
    static byte[] unlockedIds = {0, 0, 0, 0, 0};
    static int lastCellLevel;
    static int levelLimit;
    static boolean levelReady = false;
    static boolean buttonPressed;
    static boolean retryFlag;
    static byte[][] cellGroups;
    static boolean restartFlag;
    static int completionPercent;
    static boolean cleared;
   /**
    * The eight flags match the eight saved bytes 48..55.
    */
    static boolean[] unlockFlags = new boolean[8];
    static int readOffset;
    static boolean dirtyFlag;
    // canUseAction: the player already holds three cards (updateConfirmPrompt's list 307).
    static boolean hasExtraCards;
    static int[] statBars = {0, 0, 0, 0, 0, 0, 0, 0};
    static boolean hudDrawn;
    static int playerCount;
    /**
     * Indexed by GameData.levelIndex. Values 0 to 4 are added to sprite 19 and text 26.
     */
    static byte[] levelTipCharacters = {4, 0, 2, 1, 0, 0, 0, 1, 3, 1, 1, 2, 3, 4, 4, 1, 2, 0, 2, 2, 3, 3, 3, 2};
    static boolean pauseKeyArmed = true;
    static int shakeDuration;
    static boolean hintShown;
    static boolean scoreSaved;
    static int totalPlayed;
    static boolean bonusActive;
    static int bitLimit;
    static boolean bitAvailable;
    /**
     * Costs of the six shop entries; planMove also reads them as money thresholds per entry,
     * matched by index to pairs in aiWeights.
     */
    static int[] costTable = {10, 15, 20, 25, 30, 0};
    static boolean timerArmed;
    static boolean transitionDone;
    static boolean transitionActive;
    static boolean transitionPending;
    static boolean entityPositionSet;
    static boolean tickSeen;
    static boolean levelCleared;
    static byte byteValue1;
    static int endCell;
    static boolean flag96;
    static boolean levelStarted;
    static boolean flag98;
    static boolean flag99;
    static int value106 = -1;
    static boolean flag100;
    static int selectedItem;
    static boolean overlayOn;
    static int selectedSlot;
    static int questionIndex;
    static int answerSelection;
    static int deferredTurnState = -1;
    static boolean actionDone = false;
    // Punctuation and accented characters in font glyph order
    static byte[] specialChars = {46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -62, -60, -61, -56, -55, -54, -53, -52, -51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 45, 43, 47, -87, 40, 41, 35, 37, 38, 42, 60, 61, 62, -33, -47};
    static int answerInput;
    static byte[] dataBuffer;
    static int value113;
    static int startTime3;
    static boolean panelClosed;
    static boolean holdResults;
    static int value115;
    static int value116;
    static boolean resultsActive;
    static boolean autoSave;
    static byte[] thirdLevelBlock;
    static byte[] fourthLevelBlock;
    static byte[] lastLevelBlock;
    static byte[] secondLevelBlock;
    static byte[] bytes11;
    static int activeUnitIndex;
    static int otherUnitIndex;
    /** The balance before the last spendGold (the coin theft caps its amount with it). */
    static int maxCount;
    static int blinkStamp = 0;
    static boolean goldChanged;
    static int shakeAmount;
    static int shakeStep;
    static int activeSpeed;
    static int value123;
    static int value124;
    static int value125;
    static boolean useEntryPoints;
    static boolean flag109;
    static int value126;
    static int value127;
    static boolean flag110;
    static int value128;
    static int value129;
    static int value130;
    static boolean coinTipPending;
    static boolean cardTipPending;
    static boolean hasSpecialTarget;
    static int jitterX;
    static boolean flag114;
    static int value132;
    static int value133;
    static int slideNextScreen;
    static int value135;
    static int jitterY;
    static int fadeStamp;
    static int value138;
    static int value139;
    static int resumeTurnState;
    // The turn state a slide (state 54) goes on to; -1 ends the turn through state 53.
    static int slideNextState = -1;
    static boolean redrawNeeded;
    static boolean flag116;
    static boolean flag117;
    static int value141;
    static int value142;
    static int hudColor;
    static int value144;
    static byte[] dataEw;
    static int buttonState;
    static int hoverIndex;
    static int loadingTextId;
    static int loadProgress;
    static int phaseStartTime;
    /**
     * [0] the step of the briefing's tips question (screen 33 phase 39), [1] the tips option.
     */
    static int[] optionValues;
    /**
     * Turn counters of the CPU logic (initCounters allocates 15; [5] is the chance mode
     * that indexes chanceTable pairs, [13]/[14] the last tile type and its repeat count).
     */
    static int[] counters;
    /**
     * Two-value output of computeTween (paintPhase), allocated per level as int[2].
     */
    static int[] hitRect;
    static boolean flag118;
    static boolean flag119;
    static boolean flag120;
    static boolean flag121;
    static boolean flag122;
    static boolean flag123;
    static int resetCounter = 0;
    static int value150;
    static boolean flag124;
    static boolean flag125;
    static boolean flag126;
    static boolean flag127;
    static boolean flag128;
    static boolean flag129;
    static boolean flag130;
    static int[] values8;
    static boolean flag131;
    static boolean flag132;
    static boolean flag133;
    static boolean flag134;
    static int value151;
    static boolean minigameTipPending;
    static boolean redrawNeeded2;
    static int value152;
    static int value153;
    static int value154;
    static int value155;
    static int value156;
    static int value157;
    static boolean flag137;
    static int value158;
    static int animStart;
    static int currentAnim;
    static int[] animQueue;
    static int animIndex;
    static int value162;
    static boolean animReset;
    static int itemGap;
    static int phase2;
    static int animCount;
    static boolean dialogOn;
    static boolean dialogChoice;
    static int prevPhase;
    static int phaseCounter;
    static int transitionStart2;
    static boolean flag141;
    static int clipTop;
    static int transitionTopColor;
    static int transitionBottomColor;
    static boolean flag142;
    static int value171;
    static int value172;
    static boolean flag143;
    static boolean flag144;
    static int value173;
	/**
	 * Current step of the state machine in paintPhase; menuCursor is where the timeout sends it.
	 */
    static int phase;
    static boolean locked;
    /** listHeight is valid; cleared before each new option list. */
    static boolean listMeasured;
    static int menuCursor;
    /** Cached panel height of drawSelectableList, measured while listMeasured is false. */
    static int listHeight;
    static int phaseTimeout;
    /**
     * paintPhase: when set, the phase moves to menuCursor once phaseTimeout ms have passed since
     * phaseStartTime. Most phases clear it every frame.
     */
    static boolean timeoutEnabled;
    static int resultTextId;
    static boolean flag146;
    static boolean flag147;
    static int endTextId;
    static int entityX;
    static boolean flag148;
    static int entityY;
    static int value181;
    static int value182;
    static int value183;
    static boolean flag149;
    static int value184;
    static int value185;
    static int value186;
    static int value187;
    static boolean flag150;
    static boolean flag151;
    static boolean flag152;
    static int value188;
    static int value189;
    static int value190;
    static int value191;
    static int value192;
    static int value193;
    static int value194;
    static int value195;
    static int value196;
    static int value197;
    static int value198;
    static int slideX;
    static int slideY;
    static int slotY;
    static byte cursorGroup;
    static byte prevRow;
    static int cursorCell;
    static int cursorOffset;
    static int scrollBase;
    /** Text id of the loading-screen tip (drawHeader); -1 picks the level's tip. */
    static int loadingTipId;
    static int value205;
    static boolean needsRedraw;
    static boolean clipFull;
    /** True while no level-select scroll is pending; level select starts at rest. */
    static boolean scrollStarted = true;
    static boolean scrolling;
    static int value206;
    static byte[] cellLevels;
    static byte[] lockFlags;
    static int pendingKey;
    /**
     * Sound volume kept in settings byte 9 (storeRecord); 1 by default (resetSave).
     */
    static int volume;
    static byte[][] cellIds;
    static byte[][] levelGroupInfo;
    /** The pause store: [0] screen, [1] sub-state, [2] stateInitialized, [3] cursorGroup. */
    static int[] pauseArgs;
    static int dialogValue;
    static int value209;
    static boolean pendingTurn;
    static boolean busyFlag;
    static byte[] bytes15;
    static int pageTextHeight;
    static int pageFirstText;
    static boolean actionQueued;
    static int pageCount;
    static int pageCursor;
    static int pageSelected;
    static int pageScroll;
    static int value216;
    static int value217;
    static int value218;
    static int value219;
    static boolean gameStarted;
    static boolean flag162;
    static boolean flag163;
    static boolean coinCreditPending;
    static boolean flag165;
    static boolean diceScoreRedraw;
    static boolean minigamePanelRedraw;
    static boolean minigameResultWon;
    static boolean dieThrownThisTurn;
    static boolean flag170;
    static boolean flag171;
    static int value220;
    static int value221;
    static int value222;
    static int[] sparkSlots;
    static int activeEffects;
    static int[] markerPositions;
    static boolean effectsActive;
    static boolean effectsEnabled;
    static int focusSlot;
    static int itemSelection;
    static boolean flag174;
    static boolean flag175;
    static int timerFrame;
    static int recordStart;
    static int recordCount;
    static boolean wheelStopped;
    static int slotCount;
    static int patternX;
    static int patternY;
    static int value232;
    static int value233;
	/**
	 * unloadStage uses this as its step counter, 0 to 7, and -1 once done.
	 */
    static byte unloadStep;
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
    static int halfHeight;
    // The goals won this level, one bit each (beginBitScan, advanceBit).
    static int bitMask;
    static int bitMaskShift;
    static byte[][] cellInfo;
    static int livesLeft;
    static int lastLifeLostTime;
    static int actionA;
    static int actionB;
    static boolean flag178;
    static int rewardTotal;
    static int animStep2;
    static int animTotal;
    static int value257;
    static byte[] dataIg;
    static boolean[] unitFlags;
    static boolean canLoseLife;
    static int listStart;
    /** Start of the runner minigame phase (moved on by a pause). */
    static int runnerPhaseStartTime;
    static int levelCountEx;
    static int playerY;
    static int targetX2;
    static int targetY2;
    static boolean playing;
    static boolean paused22;
    static boolean flagC;
    static boolean selfCardEffectPending;
    static boolean flagE;
    static int currentBits;
    static int playerFrame;
	/**
	 * The queue has four slots for drawPanel's search, and each slot is packed by setItem.
	 */
    static int[] bubbles;
    static int moveDelta;
    static int vertSpeed;
    static int horizSpeed;
    static byte[] pipeTiles;
    static int walkIndex;
    static int pipeWalkerX;
    static int pipeWalkerY;
    static int pipePrevCursorRow;
    static int pipePrevCursorCol;
    static boolean pipeMoveLocked;
    static boolean pipeGridNormalDrawn;
    static boolean pipeGridWarnColor;
    static int pipeMoveTime;
    static int cursorZ;
    // Pipe walker (resetBoard, updateSelection): frame offset of the hover sprite.
    static int hoverOffset;
    static int value275;
    static int value276;
    static int milestoneStep;
    static boolean messageFlag;
    static int rainPhase;
    static int waveAngle;
    static boolean hitActive;
    static int rainSeed;
    static int pauseStartTime;
    static boolean rainDone;
    static int finalOffset;
    static byte[] quizAnswers;
    static int pendingEffectScreen;
    static int bubbleScore;
    static int bubbleTime;
    static int value286;
    static int value287;
    static int value288;
    static boolean[] cutsceneActorShown;
    static int warpCellX;
    static int warpCellY;
    static int value291;
    static int value292;
    static int minigameFirstPhase;
    static int value294;
    // Runner patterns: six obstacle sequences, event types 0..5, that spawnEvent plays.
    static byte[][] runnerPatterns;
    static int minigameReward;
    static int tallyStep;
    static boolean forcedPosition;
    static int tallyFinalScore;
    static int tallyRowStartTime;
    static int tallyAveragePercent;
    static int tallyShownPercent;
    static int scoreBeforeTally;
    static int unlockedMinigameState;
    static int mazeFlipStartTime;
    static int mazeSlideFromY;
    static int mazeSlideFromX;
    static int value306;
    static boolean pipeRoundWon;
    static boolean flag193;
    static int mazeSlideToY;
    static int mazeSlideToX;
    static int mazeStepStartTime;
    static int value310;
    static int value311;
    static boolean fireHeld;
    static boolean barVisible;
    static boolean flag196;
    static int barStartTime;
    static int barHeight;
    static int scrollOffset;
    static int eventTimer;
    /**
     * -1 marks an empty slot. Live entries are packed as described in updateEvents.
     */
    static int[] effectTable;
    static int hitboxX;
    static int hitboxY;
    static int hitboxW;
    static int hitboxH;
    static int playerCenterX;
    static int playerCenterY;
    static int hitIndex;
    static int[][] mazeGrid;
    static int facing;
    static int mazeTimer;
    static boolean mazeDone;
    static int mazeStartTime;
    static int mazeSteps;
    static int effectStepStartTime;
    static int effectNextPhase;
    static int stealAmount;
    static int value330;
    static int enemyCardsToClear;
    static int cardClearStartTime;
    static int value333;
    static int freeCellX;
    static int freeCellY;
    static int spawnCellX;
    static boolean mazeRestart;
    static int spawnCellY;
    static int cutsceneReturnScreen;
    static boolean flag199;
    static int cutsceneReturnPhase;
    static boolean[] cutsceneSlotShown;
    static boolean[] flagsKp;
    static short[] slotSpriteIds;
    static int cutsceneIndex;
    static int cutsceneStartTime;
    static int[][] slotPositions;
    static int[][][] sectionCommands;
    static int[][] sectionOrigins;
    static boolean[] sectionDone;
    static byte[] chanceTable;
    static int sectionCount;
    static boolean flag200;
    static byte[] saveBuffer;
    static int dialogId;
    static int boardRowStep;
    static int boardColStep;
    static int boardCursor;
    static int pairsLeft;
    static int minigameScore;
    static int memoryPairPoints;
    static int minigameAttemptCount;
    static boolean boardReady;
    static boolean memoryPairMatched;
    static int memoryFlipCount;
    static int value352;
    static int boardLevel;
    static int cardCount;
    static int boardColumns;
    static int boardOffsetX;
    static int boardOffsetY;
    static int selectedReel;
    static boolean memoryPairScored;
    static int memoryBoardsCleared;
    static int value360;
    static int value361;
    static byte[] weightTable;
    static byte[] chanceGameModes;
    static byte[] chanceValues;
    static byte[] chanceFlags;
    /**
     * Minigame and cutscene arrays, reallocated by loadLevelSections (command counts per
     * section), the slot reels (symbolPool, reelResults), the memory game (boardCards) and the
     * dice game (pairValues). They are kept apart from the /35 tables loaded at boot, which the
     * CPU logic reads all game long.
     */
    static byte[] sectionCommandCounts;
    static byte[] symbolPool;
    static byte[] reelResults;
    static byte[] boardCards;
    static byte[] pairValues;
    static byte[] reelOffsets;
    static byte[][] reelSymbols;
    static byte[] flippedCards;
    static int resultTime;
    static int selectorColor;
    static int quizStepStartTime;
    static boolean shakeFinished;
    static boolean reelHighlight;
    static boolean spawnSlotPlaced;
    static boolean diceRollScored;
    static int scoreTextId;
    static boolean minigameWon;
    static int quizAnswerResult;
    static int quizCorrectRow;
    static int quizRevealStep;
    static int value369;
    static int levelStartTime;
    static boolean coinTheftPending;
    static boolean cameraFollowsActor;
    static int value371;
    static int value372;
    static boolean effectActorCardShown;
    static boolean enemyDefenseHeld;
    static int value373;
    static int value374;
    static boolean sceneSkipRequested;
    static boolean cutsceneSkipRedraw;
    static boolean cutsceneEventFirstFrame;
    static boolean showTopBarStars;
    static boolean flag217;
    static boolean flag218;
    static boolean dealtCardPlayed;
    static boolean flag220;
    static boolean screenShaking;
    static byte[] bytes27;
    static byte[] bytes28;
    static int[] scoreBuffer;
    static int[][] moveTable;
    static byte[][] tileRepeatLimits;
    static byte[] aiWeights;
    static int[][] attackTable;
    static byte[] bytes30;
    static byte[] bytes31;
    static byte[] bytes32;
    static byte[] bytes33;
    static byte[] bytes34;
    static byte[] bytes35;
    static byte[] bytes36;
    static int bestDirection;
    static boolean preferAttack;
    static int counterMax;
    static int equipSlot;
    static int baseTileSize;
    static int stageChoice;
    static boolean showInfo;
    static int value380;
    private static String statusText;
    private static int statusTextY;
    static Graphics graphics;
    private long frameStartMillis;
    static byte[] keyStates;
    static byte[] keyHeld;
    static boolean isPaused;
    static long frameTimeNow;
    private boolean started = false;
    static long frameCounter;
    static long frameDelta;
    private static long lastFrameMillis;
    static long clockMillis;
    static boolean resumedFlag;
    static boolean initialized;
    static boolean frameDrawn;
    static boolean chanceTipPending;






    static {
        int[][] pairs = {{121372672, 12089424}, {175374336, 12089424}, {1182597120, 12089424}, {1530658816, 12089424},
                {-1774452736, 12089424}};
        blinkStamp = 0;
        optionValues = new int[]{0, 1};
        value125 = 0;
        useEntryPoints = false;
        flag109 = false;
        value126 = 0;
        value127 = 0;
        flag110 = false;
        value128 = 0;
        value129 = 0;
        value130 = 0;
        coinTipPending = true;
        cardTipPending = true;
        jitterX = 0;
        flag114 = false;
        value132 = 0;
        value133 = 0;
        slideNextScreen = -1;
        value135 = 0;
        value138 = 0;
        value139 = 0;
        resumeTurnState = -1;
        redrawNeeded = false;
        flag116 = false;
        flag117 = false;
        value141 = 0;
        value142 = 0;
        value144 = 0;
        loadProgress = 0;
        phaseStartTime = 0;
        flag118 = false;
        flag119 = false;
        flag120 = false;
        flag121 = false;
        flag122 = false;
        flag123 = false;
        resetCounter = 0;
        value150 = 0;
        flag124 = false;
        flag125 = false;
        flag126 = false;
        flag127 = false;
        flag128 = false;
        flag129 = false;
        flag130 = false;
        flag131 = false;
        flag132 = false;
        flag133 = false;
        flag134 = false;
        value151 = 0;
        minigameTipPending = true;
        value152 = 0;
        value153 = 0;
        value154 = 0;
        value155 = 0;
        value156 = 0;
        value157 = 0;
        value158 = -1;
        flag141 = false;
        flag142 = false;
        value171 = 0;
        value172 = 0;
        flag143 = false;
        flag144 = false;
        value173 = 0;
        value181 = 0;
        value182 = 0;
        value183 = 0;
        value184 = 0;
        value185 = 0;
        value186 = 0;
        value187 = 0;
        flag150 = false;
        flag151 = false;
        flag152 = false;
        value188 = 0;
        value189 = 0;
        value190 = 0;
        value191 = 0;
        value192 = 0;
        value193 = 0;
        value194 = 0;
        value195 = 0;
        value196 = 0;
        value197 = 0;
        value198 = 0;
        value206 = 1;
        cellIds = new byte[][]{{1, 9, 15, 21}, {2, 6, 10, 14, 18, 22}, {3, 7, 17, 19}, {5, 12, 13, 23, 24},
                {4, 8, 11, 16, 20}};
        levelGroupInfo = new byte[][]{{22, 4}, {19, 6}, {21, 4}, {25, 5}, {20, 5}};
        pauseArgs = new int[6];
        dieThrownThisTurn = false;
        flag170 = false;
        value220 = 0;
        value221 = 0;
        value222 = 0;
        activeEffects = 0;
        effectsActive = false;
        effectsEnabled = false;
        flag174 = false;
        flag175 = false;
        wheelStopped = false;
        value232 = -1;
        pathActive = false;
        flag178 = false;
        value257 = 0;
        pipePrevCursorRow = 0;
        pipePrevCursorCol = 0;
        pipeMoveLocked = false;
        pipeGridNormalDrawn = false;
        pipeGridWarnColor = false;
        pipeMoveTime = 0;
        value275 = 0;
        value276 = 0;
        quizAnswers = new byte[]{3, 3, 3, 3, 2, 1, 3, 3, 2, 2, 1, 2, 1, 3, 1, 2, 2, 2, 3, 2, 3, 2, 1, 1, 3, 3, 2, 2, 2, 1, 1, 1,
                3, 1, 2, 3, 3, 1, 3, 1, 2, 1, 2, 2, 1, 2, 2, 3, 2, 3, 2, 2, 3, 1, 3, 3, 2, 2, 3, 3, 2, 3, 3, 2, 2, 1, 2,
                1, 1, 1, 1, 1, 1, 3, 2, 1, 1, 3, 1, 3, 3, 3, 1, 1, 3, 1, 2, 3, 3, 3, 2, 1};
        pendingEffectScreen = -1;
        value287 = 0;
        value288 = 0;
        runnerPatterns = new byte[][]{{0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5},
                {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}};
        value306 = 0;
        pipeRoundWon = false;
        flag193 = false;
        memoryPairPoints = 0;
        memoryPairMatched = false;
        memoryFlipCount = 0;
        value352 = 0;
        coinTheftPending = false;
        cameraFollowsActor = true;
        flag220 = false;
        bytes27 = new byte[]{3, 2, 8, 4, 5, 9, 3, 3, 3, 5, 5, 9, 5, 5, 3, 5, 4, 3};
        bytes28 = null;
        moveTable = new int[][]{{2, 0, 1}, {2, 0, 1}, {3, 0, 1}, {4, 0, 1}, {3}};
        tileRepeatLimits = new byte[][]{{3, 1}, {3, 1}, {1, 3}, {1, 2}, {0, 0}, {0, 0}, {1, 1}, {0, 0}, {0, 0}, {1, 1}, {2, 1},
                {1, 2}};
        aiWeights = new byte[]{2, 2, 1, 3, 0, 3, 0, 2, 0, 0, 3, 1};
        attackTable = new int[][]{{-1}, {0, 5, 2, 1, 25, 30, 2, 35, 50, 9, 0, 0, -1, 10, 1, 10, 25, 15, 8, 0, 0},
                {0, 20, 15, 1, 10, 15, 2, 5, 7, 9, 25, 12, -1, 30, 20, 10, 10, 20, 8, 0, 0},
                {0, 20, 15, 1, 5, 5, 2, 10, 5, 9, 25, 5, -1, 40, 20, 10, 10, 20, 8, 0, 5},
                {0, 20, 15, 1, 5, 0, 2, 10, 5, 9, 15, 40, -1, 40, 20, 10, 10, 20, 8, 0, 5}};
        bytes34 = new byte[]{0, 1};
        scoreBuffer = new int[6];
        graphics = null;
        isPaused = false;
        frameCounter = 0L;
        frameDelta = 0L;
        // Captured once, when the class is first initialised, not when a canvas is created.
        lastFrameMillis = System.currentTimeMillis();
        clockMillis = 0L;
        resumedFlag = true;
        initialized = false;
        frameDrawn = false;
        chanceTipPending = true;
    }

    // Archive layout: 2-byte little-endian entry count, then one 4-byte little-endian offset per entry, then the data
    static final boolean loadArchive(String path, boolean preload) {
        // Clearing first means a failed load never leaves the previous archive's offsets paired
        // with the new path. After a failure the fields can hold a partial header, so callers
        // should check the result.
        clearArchive();
        archiveName = path;
        try {
            // Requests collection so the arrays dropped by clearArchive can be reclaimed before
            // the new tables are allocated.
            System.gc();
            // Class.getResourceAsStream resolves a path without a leading slash relative to the
            // java.lang package, because "a" is a String. Archive paths therefore need to start
            // with "/". A missing resource returns null, the next read throws, and the method
            // returns false.
            InputStream resourceAsStream = "a".getClass().getResourceAsStream(path);
            System.gc();
            // At end of stream read() returns -1, and the mask turns that into 255, so a truncated
            // header gives large values instead of an exception. The count is unsigned, from 0 to
            // 65535.
            archiveOffsetCount = resourceAsStream.read() & 0xff;
            archiveOffsetCount += (resourceAsStream.read() & 0xff) << 8;
            archiveOffsets = new int[archiveOffsetCount];
            for (int i = 0; i < archiveOffsetCount; i++) {
                archiveOffsets[i] = resourceAsStream.read() & 0xff;
                archiveOffsets[i] += (resourceAsStream.read() & 0xff) << 8;
                archiveOffsets[i] += (resourceAsStream.read() & 0xff) << 16;
                // Each offset is built from four little-endian bytes, for example 0A 00 00 00
                // gives 10. A top byte of 0x80 or more makes the int negative.
                archiveOffsets[i] += (resourceAsStream.read() & 0xff) << 24;
            }
            // When preload is false, only the offset table stays in memory, and each lookup
            // reopens the resource through archiveName.
            if (preload) {
                archiveEntries = new byte[archiveOffsetCount][];
                // These reads run in order with no skipping. Each entry lands in its own slot only
                // when the offsets start at 0 and never decrease, and a zero-size entry consumes
                // nothing. The last slot is never filled because it has no following offset to
                // give it a size. A stream may hand over fewer bytes than asked in one read, so
                // each entry is read until it is full; an entry cut short by the end of the stream
                // makes the load fail.
                for (int i = 0; i < archiveOffsetCount - 1; i++) {
                    int size;
                    if ((size = archiveOffsets[i + 1] - archiveOffsets[i]) > 0) {
                        archiveEntries[i] = new byte[size];
                        new DataInputStream(resourceAsStream).readFully(archiveEntries[i]);
                    }
                }
            }
            resourceAsStream.close();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops all archive state. Afterwards getArchiveEntry returns null for every index until
     * loadArchive succeeds again.
     */
    static final void clearArchive() {
        archiveName = null;
        archiveOffsets = null;
        archiveEntries = null;
        archiveOffsetCount = 0;
        System.gc();
    }

    // Returns an entry from the preloaded data, or reads it from the resource when nothing is preloaded
    static final byte[] getArchiveEntry(int index, boolean copy) {
        // Out-of-range indices return null rather than throwing. After clearArchive the count is
        // 0, so every index is out of range.
        if (index >= 0 && index < archiveOffsetCount - 1) {
            int size;
            // An entry's size is the gap to the next offset, so the last offset only marks where
            // the data ends. Usable indices run from 0 to archiveOffsetCount - 2, and an entry
            // whose size is zero yields null.
            if ((size = archiveOffsets[index + 1] - archiveOffsets[index]) == 0) {
                return null;
            }
            if (archiveEntries != null) {
                if (copy) {
                    byte[] entry = new byte[size];
                    System.arraycopy(archiveEntries[index], 0, entry, 0, size);
                    return entry;
                }
                // Without copy this returns the preloaded array itself, so any change the caller
                // makes shows up in every later lookup of the same index.
                return archiveEntries[index];
            }
            // Nothing is preloaded here, so the resource is reopened for each call and a new array
            // is always returned, whatever copy says. Any read failure is swallowed, and the
            // caller gets null. A stream may skip or hand over fewer bytes than asked in one call,
            // so the skip and the read go on until they are done.
            byte[] entry = null;
            try {
                DataInputStream resourceAsStream;
                (resourceAsStream = new DataInputStream("a".getClass().getResourceAsStream(archiveName))).skipBytes(2 + 4 * archiveOffsetCount + archiveOffsets[index]);
                entry = new byte[size];
                resourceAsStream.readFully(entry);
                resourceAsStream.close();
            } catch (Exception e) {
                entry = null;
            }
            System.gc();
            return entry;
        }
        return null;
    }


    static final void initLevel(boolean load) {
    	
    	dirty = false;
    	// Loading starts progress at 0; otherwise progress is set to 100.
    	if (load) {
    		difficulty = 0;
    	} else {
    		difficulty = 100;
    	}
    	stateInitialized = false;
    	LevelBuilder.buildRoutes();

    	// Saved progress is applied after the level state reset and before layers, objects and
    	// actors are built.
    	if (load) {
    		LevelBuilder.buildSlotFlags();
    	}
    	LevelBuilder.buildSlots();
    	LevelBuilder.moveSlotSprites();
    	LevelBuilder.findHeroSprite();
    } 

    // move the camera toward its target, or retarget it for the given follow mode
    static final void stepCamera(int mode, int unit) {
    	if (!LevelBuilder.cameraArrived) {
    		return;
    	}
        int[] centerCoords = { 0, 0 };
        LevelBuilder.getIsoPosition((units[unit]).pos[0], (units[unit]).pos[1], centerCoords);
        AnimatedSprite sprite = null;
        short[] mapBounds = null;

        if (dirty && !LevelBuilder.needsRedraw) {
            int dx = (cameraTargetX - LevelBuilder.cameraX);
            int dy = (cameraTargetY - LevelBuilder.cameraY);
            int len = GloftDEHO.integerSqrt((dx * dx) + (dy * dy));
            // Within 16 pixels the camera snaps to the target and easing stops. This also keeps
            // len above zero for the divisions below.
            if (len < 16) {
                LevelBuilder.cameraX = cameraTargetX;
                LevelBuilder.cameraY = cameraTargetY;
                dirty = false;
            } else {
                // Unit vector in 8.8 fixed point, scaled to a 16-pixel step. Example: dx 300, dy
                // 400, len 500 give sx 153 and sy 204, so the step is (2448>>8, 3264>>8) = (9,
                // 12). Since len is at least 16 here, the step never overshoots the target.
                int sx = (dx << 8) / len;
                int sy = (dy << 8) / len;
                int stepX = sx * 16;
                int stepY = sy * 16;
                LevelBuilder.cameraX += (stepX >> 8);
                LevelBuilder.cameraY += (stepY >> 8);
            }
        } else if (mode == 0) {
            int side = LevelBuilder.edgeSide(centerCoords);

            if (LevelBuilder.needsRedraw || side != -1) {
                int mapIdx = LevelBuilder.findNearestArea(centerCoords);
                if (mapIdx != -1) {
                    mapBounds = LevelBuilder.spriteData[mapIdx];
                    // Retargets when either coordinate differs from the current target.
                    if (mapBounds[1] != cameraTargetX || mapBounds[2] != cameraTargetY) {
                        cameraTargetX = mapBounds[1];
                        cameraTargetY = mapBounds[2];
                        dirty = true;
                    }
                }

                // A snap jumps straight to the found camera point, or clears the target to -1 when
                // none was found. The snap request is consumed here.
                if (LevelBuilder.needsRedraw) {
                    LevelBuilder.prevCameraX = -10000;
                    LevelBuilder.prevCameraY = -10000;

                    if (mapBounds != null) {
                        cameraTargetX = mapBounds[1];
                        cameraTargetY = mapBounds[2];
                        LevelBuilder.cameraX = cameraTargetX;
                        LevelBuilder.cameraY = cameraTargetY;
                    } else {
                        cameraTargetX = -1;
                        cameraTargetY = -1;
                    }

                    LevelBuilder.needsRedraw = false;
                }
            }
        } else if (mode == 1) {
            int[] screenPoint = { 0, 0 };
            sprite = sprites[unit];
            int spriteX = sprite.posX >> 8;
            screenPoint[0] = spriteX;
            int spriteY = sprite.posY >> 8;
            screenPoint[1] = (spriteY - 20);

            // Sprite positions are 8.8 fixed point. While animating, a sprite at or past these
            // margins of the 240x320 screen calls centerView(2, false).
            if (((screenPoint[0] <= 5) || (screenPoint[0] >= 235) || ((screenPoint[1] - 40) <= 5) || (screenPoint[1] >= 275)) && animating) {
                centerView(2, false);
            }

            if (LevelBuilder.needsRedraw) {
                LevelBuilder.prevCameraX = -10000;
                LevelBuilder.prevCameraY = -10000;
                LevelBuilder.cameraX = cameraTargetX;
                LevelBuilder.cameraY = cameraTargetY;
                LevelBuilder.needsRedraw = false;
                dirty = false;
            }
        } else if (mode == 2) {
            int[] mapPoint = { 0, 0 };
            sprite = sprites[unit];
            int spriteX = sprite.posX >> 8;
            mapPoint[0] = (spriteX + LevelBuilder.cameraX);
            int spriteY = sprite.posY >> 8;
            mapPoint[1] = ((spriteY + LevelBuilder.cameraY) - 20);

            // Retargets when either target coordinate changes, or always on a snap request. 120 and
            // 160 are half of the 240x320 screen, so the sprite ends up centred.
            if (((cameraTargetX != (mapPoint[0] - 120)) || (cameraTargetY != (mapPoint[1] - 160)))
                    || LevelBuilder.needsRedraw) {
                cameraTargetX = (mapPoint[0] - 120);
                cameraTargetY = (mapPoint[1] - 160);
                dirty = true;
            }

            if (LevelBuilder.needsRedraw) {
                LevelBuilder.prevCameraX = -10000;
                LevelBuilder.prevCameraY = -10000;
                LevelBuilder.cameraX = cameraTargetX;
                LevelBuilder.cameraY = cameraTargetY;
                LevelBuilder.needsRedraw = false;
                dirty = false;
            }
        }
    }

    static final void centerOnSprite(int unit){
    	centerOnSpriteOffset(unit,0);
    }
    
    static final void centerOnSpriteOffset(int unit, int offsetY){
        int[] pt = { 0, 0 };
       LevelBuilder.toIsoPoint((units[unit]).pos[0], (units[unit]).pos[1], pt);
       // Centres the unit on the 240x320 screen; offsetY moves the view up.
       LevelBuilder.cameraX = pt[0] - 120;
       LevelBuilder.cameraY = pt[1] - 160 - offsetY;
       // Every direct camera jump also sets prevCameraX/Y to -10000, makes the target equal the
       // camera, and clears dirty so no easing continues.
       LevelBuilder.prevCameraX = -10000;
       LevelBuilder.prevCameraY = -10000;
       cameraTargetX = LevelBuilder.cameraX;
       cameraTargetY = LevelBuilder.cameraY;
       dirty = false;
    }

    // tile coordinates are scaled by 64 before conversion
    static final void centerOnTile(int x, int y, int offsetY) {
    	int[] pt={0,0};    	
    	// Tile coordinates are multiplied by 64. The 20 moves the view down and offsetY moves it back
    	// up.
    	LevelBuilder.getIsoPosition(x<< 6,y<< 6,pt);
    	pt[0]+=LevelBuilder.cameraX;
    	pt[1]+=LevelBuilder.cameraY;

        LevelBuilder.prevCameraX = -10000;
        LevelBuilder.prevCameraY = -10000;
        LevelBuilder.cameraX = pt[0] - 120;
        LevelBuilder.cameraY = pt[1] - 160 + 20 - offsetY;
        
        cameraTargetX = LevelBuilder.cameraX;
        cameraTargetY = LevelBuilder.cameraY;
        dirty = false;
       
    } 

    // scroll the screen to view a specific rectangle, with padding
    static final void scrollToRect(int index, int width, int height) {
        // The rectangle is width pixels wide, centred horizontally on the unit, with its bottom at
        // the unit's screen y and 20 pixels added to its height. The camera moves only as far as
        // needed to bring it on screen.
        height += 20;
        units[index].updateScreenPos();

        int rectPosX = LevelBuilder.cameraX + (units[index].screenPos[0] - width / 2);
        int rectPosY = LevelBuilder.cameraY + (units[index].screenPos[1] - height);

        if (rectPosX + width >= LevelBuilder.cameraX + 240) {
            LevelBuilder.cameraX += rectPosX + width - (LevelBuilder.cameraX + 240);
        } else if (rectPosX <= LevelBuilder.cameraX) {
            LevelBuilder.cameraX = rectPosX;
        }
        if (rectPosY + height >= LevelBuilder.cameraY + 320) {
            LevelBuilder.cameraY += rectPosY + height - (LevelBuilder.cameraY + 320);
        } else if (rectPosY <= LevelBuilder.cameraY) {
            LevelBuilder.cameraY = rectPosY;
        }

        LevelBuilder.prevCameraX = -10000;
        LevelBuilder.prevCameraY = -10000;
        cameraTargetX = LevelBuilder.cameraX;
        cameraTargetY = LevelBuilder.cameraY;
        dirty = false;
        // The next stepCamera call consumes this snap and jumps instead of easing.
        LevelBuilder.needsRedraw = true;
    }

    static final void restoreCamera(){
		LevelBuilder.prevCameraX = -10000;
		LevelBuilder.prevCameraY = -10000;
		LevelBuilder.cameraX = panelX;            
		LevelBuilder.cameraY = panelY;            
		cameraTargetX = LevelBuilder.cameraX;
		cameraTargetY = LevelBuilder.cameraY;
		dirty = false;
    }

    static final void moveToMarker(int offset) {
        short[] mapEntry = null;
        short[] spritePos = null;
        int k = 0;
        for (k = 0; (k < LevelBuilder.spriteCount); k++) {
            mapEntry = LevelBuilder.spriteData[k];
            // Every entry of type 28 is handled, so the last one wins. k + offset must be a valid
            // entry.
            if (mapEntry[0] == 28) {
                spritePos = LevelBuilder.spriteData[k + offset];
                LevelBuilder.cameraX = spritePos[1]; 
                LevelBuilder.cameraY = spritePos[2];
                cameraTargetX = LevelBuilder.cameraX;
                cameraTargetY = LevelBuilder.cameraY;
                LevelBuilder.prevCameraX = -10000;
                LevelBuilder.prevCameraY = -10000;
                dirty = false;
            }
        }
    }

    static final void loadLayerWithFrames(int layer, int cdd, SpriteSet[] spriteSets, String dataName, int length, boolean loadFile, boolean clearFile, boolean load) throws Exception {
        // When load is false, spriteSets[layer] must already hold a loaded sprite.
        if (load) {
            if (loadFile) {
                GloftDEHO.openResource(dataName);
            }
            byte[] data = GloftDEHO.readEntry(layer);
            spriteSets[layer] = new SpriteSet();
            spriteSets[layer].loadFrames(data, 0, length);
            spriteSets[layer].paletteCount = ((byte) (length&0xff));
        }
        // While loadingGroup is set, no images are built and the sprite keeps its raw data and
        // modules.
        if (!loadingGroup) {
            int i = 0;
            if (activeGroup != -1) {
                // With activeGroup set, only that one palette's images are built; otherwise one
                // set is built for each palette from 0 to length-1.
                spriteSets[layer].buildImages(activeGroup, i, -1, -1, activeGroup);
            } else {
                for (i = 0; i < length; i++) {
                    spriteSets[layer].buildImages(i, 0, -1, -1, i);
                }
            }
            spriteSets[layer].releasePixels();
            spriteSets[layer].releasePalettes();
        }
        // The pack is closed only when this call also read from it.
        if (clearFile && load) {
            GloftDEHO.closeResource();
        }
        // activeGroup applies to a single call: it is reset here on every path.
        activeGroup = -1;
    }

    static final void loadLayer(int layer, int palette, SpriteSet[] sprites, String filename, boolean loadFile, boolean clearFile, boolean load) throws Exception {
        if (load) {
            if (loadFile) {
                GloftDEHO.openResource(filename);
            }
            byte[] data = GloftDEHO.readEntry(layer);
            sprites[layer] = new SpriteSet();
            sprites[layer].loadFrames(data, 0, 1);
        }
        sprites[layer].buildImages(palette, 0, -1, -1, 0);

        if (clearFile && load) {
            GloftDEHO.closeResource();
        }
    }

    static final void setLayerFrame(int target, int blockId, SpriteSet[] source) throws Exception {
        source[target].setLayer(blockId);
    }

    static final void clearLayerCell(int index, int palette, SpriteSet[] layer) { 
        int frame = 0;

        if (layer == null) {
            return;
        } else if (layer[index] == null) {
            return;
        }

        for (frame = 0; frame < layer[index].elementCount; frame++) {
            if (layer[index].images == null) {

            } else if (layer[index].images == null) {

            } else if (layer[index].images[palette] == null) {

            } else {
                layer[index].images[palette][frame] = null;
            }
        }
        if (layer[index].images != null) {
            layer[index].images[palette] = null;
        }
    }


    static final void createSprite(int index, int slot, SpriteSet[] spriteSets, AnimatedSprite[] spr) {
        // The new sprite starts with flag 32 set and animation -1; drawSprite selects an animation
        // before each paint.
        spr[slot] = new AnimatedSprite(spriteSets[index], 0, 0, null);
		(spr[slot]).flags |= 32;
        (spr[slot]).sequence = ((byte) (-1&0xff));
    }

    static final void drawSprite(Graphics g, int index, int sequence, int x, int y, AnimatedSprite[] spr, boolean repeat) {
        // Indices past the array are silently skipped. Positions are stored in 8.8 fixed point.
        if (index < spr.length) {
            spr[index].setSequence(sequence);
            spr[index].posX = x << 8;
            spr[index].posY = y << 8;
            spr[index].draw(g);

            if (repeat || (!repeat && !(spr[index]).isFinished())) {
                spr[index].advanceFrame();
            }
        }
    }

    static final void loadLayerData(int layer, SpriteSet[] sprites, int index, boolean loadFile, boolean clearFile, int length) throws Exception {  
        byte[] data = GloftDEHO.readEntry(layer);
        sprites[index] = new SpriteSet(); 
        sprites[index].loadFrames(data, 0, length);
        if (loadFile) {
            sprites[index].buildImages(0, 0, -1, -1, 0);
        }
        if (loadFile && clearFile) {
            sprites[index].releasePixels();
        }
    }

    static final void loadLayerSimple(int layer, SpriteSet[] spriteSets, int index, boolean loadFile, boolean clearFile) throws Exception {  
        byte[] data = GloftDEHO.readEntry(layer);
        spriteSets[index] = new SpriteSet();
        spriteSets[index].loadFramesFlagged(data, 0);

        int i;
        if (spriteSets[index].extendedParts) {
            int length = spriteSets[index].partData.length;
            spriteSets[index].layerMask = new byte[spriteSets[index].elementCount];

            // collect the palettes each module is drawn with
            for (i = 0; i < length; i += 5) {
                // partData holds 5 bytes per frame module: module index at 0, palette at 3,
                // flags at 4. Entries with flag bit 16 set are left out of the mask.
                if ((spriteSets[index].partData[i + 4] & 16) == 0) {
                    int module = spriteSets[index].partData[i] & 255;
                    byte palette = spriteSets[index].partData[i + 3];

                    // One bit per palette, cut to 8 bits, so palettes 8 and above never set a bit.
                    spriteSets[index].layerMask[module] = (byte) (spriteSets[index].layerMask[module] | (1 << palette)&0xff);
                }
            }

            if (loadFile) {
                spriteSets[index].buildImagesRange(0, 0, -1, -1);
            }

            if (loadFile && clearFile) {
                spriteSets[index].releasePixels();
            }

        } else {

            if (loadFile) {
                spriteSets[index].buildImagesRange(0, 0, -1, -1);
            }

            if (loadFile && clearFile) {
                spriteSets[index].releasePixels();
            }

        }
    }


    static final void loadImage(String filePath, int image, boolean clearFile) throws Exception {
        GloftDEHO.openResource(filePath);
        byte[] data = GloftDEHO.readEntry(image);

        if (clearFile) {
            GloftDEHO.closeResource();
        }
        // Entries from pack "/6" go to hudImages and all others to images, at the same index. With
        // clearFile false the pack stays open for further reads.
        if (filePath.compareTo("/6") == 0) {
            hudImages[image] = Image.createImage(data, 0, data.length);
        } else {
            images[image] = Image.createImage(data, 0, data.length);
        }
    }

    static final void loadFont(int cardId, int frames) throws Exception {
        GloftDEHO.openResource("/15");
        byte[] data = GloftDEHO.readEntry(cardId);
        labelSprites[cardId] = new SpriteSet();
        labelSprites[cardId].loadFrames(data, 0, frames);
        GloftDEHO.closeResource();
        
        // build the images for every palette
        for (int frame = 0; frame < frames; frame++) {
            labelSprites[cardId].buildImages(frame, 0, -1, -1, frame);
        }
        
        labelSprites[cardId].releasePixels();
        labelSprites[cardId].releasePalettes();
    }

    static final void initFontTable(int resourceId, SpriteSet sprite) {
        int i;
        sprite.charMap = new byte[256];
        // Letters A-Z map to 1-26, digits 0-9 to 27-36, and specialChars entries from 37 on. Every
        // other character stays 0.
        for (i = 65; i <= 90; i++) {
            sprite.charMap[i] = (byte) ((i - 65) + 1);
        }
        for (i = 48; i <= 57; i++) {
            sprite.charMap[i] = (byte) (((i - 48) + 26) + 1);
        }
        for (i = 0; i < specialChars.length; i++) {
            int code = specialChars[i] & 255;
            sprite.charMap[code] = (byte) (i + 37);
        }
    }
    //wrap text
    static final String wrapText(int sprite, String orig, int maxPixelWidth, boolean highlight) {
        int begin = 0;
        int end = 1;
        String message = "";
        animTicks = 1;
        // Grows the substring one character at a time. Once it reaches maxPixelWidth, the line is
        // cut back to the last space, that space is dropped, and measuring resumes after it.
        // animTicks counts the lines.
        do {
        	SpriteSet.bold = highlight;
            labelSprites[sprite].measureText(orig.substring(begin, end));
            SpriteSet.bold = false;
            if (SpriteSet.textWidth >= maxPixelWidth) {
                if (orig.charAt(end) == ' ') {
                    end--;
                }
                while (end >= 0 && orig.charAt(end) != ' ') {
                    end--;
                }
                if (highlight) {
                    SpriteSet.bold = highlight;
                }
                labelSprites[sprite].measureText(orig.substring(begin, end));
                message = new StringBuffer().append(message).append(orig.substring(begin, end)).append("\n").toString();
                animTicks++;
                end++;
                begin = end;
                end++;
                // Highlight state at the end of a line carries into the next line through
                // SpriteSet.endBold.
                highlight = SpriteSet.endBold;
            } else {
                end++;
            }
        } while (end < orig.length());
        message = new StringBuffer().append(message).append(orig.substring(begin, end)).toString();
        // Total text height is the line count times the line height.
        cursorIndex = animTicks * SpriteSet.textHeight;
        return message;
    }
    
    static final int measureText(int sprite, String orig, int maxPixelWidth, boolean highlight) {
        int begin = 0;
        int end = 1;
        animTicks = 1;
        // Same line breaking as wrapText. The two must stay in step so the measured height matches
        // the wrapped text.
        do {
        	SpriteSet.bold = highlight;
            labelSprites[sprite].measureText(orig.substring(begin, end));
            if (SpriteSet.textWidth<maxPixelWidth) {
            	end++;
            } else {
            	if (orig.charAt(end) == ' ') {
            		end--;
            	}
            	while (end >= 0 && orig.charAt(end) != ' ') {
            		end--;
            	}
            	if (highlight) {
            		SpriteSet.bold = highlight;
            	}
            	labelSprites[sprite].measureText(orig.substring(begin, end));
            	animTicks++;
            	end++;
            	begin = end;
            	end++;
            	highlight = SpriteSet.endBold;
            }
        } while (end < orig.length());
        return animTicks * SpriteSet.textHeight;
    }

    static final int getFrameIndex(AnimatedSprite s) {
        int frameEntryIndex = 0;
        int frameIndex = 0;
        // frameData holds 5 bytes per frame; the first byte, read unsigned, is the frame
        // index.
        frameEntryIndex = (s.sprite.frameStart[s.sequence] + s.frame) * 5;
        frameIndex = s.sprite.frameData[frameEntryIndex];
        return (frameIndex&0xff);
    }

    static final void buildScene(int sceneId) throws Exception {

        // One slot for each unit, fade step and enemy, plus one.
        units = new Unit[1 + unitCount + fadeStep + enemyCount];

        if (buttons != null) {
            buttons = null;
        }

        buttons = new SpriteSet[1 + unitCount + fadeStep + enemyCount];

        // The old world is reset before the new one is built for sceneId.
        LevelBuilder.loadLevelData();
        currentScene = sceneId;
        new LevelBuilder(currentScene, false, false);
    }


    static final void drawDebugInfo() {
    	graphics.setClip(0, 0, 240, 320);
    	graphics.setColor(255);
    	graphics.fillRect(0, 130, 240, 60);
    	graphics.setColor(16777215);
    	// Colour 255 is blue and 16777215 is white; anchor 20 is TOP | LEFT.
    	int seconds=(int) (clockMillis-startTime3)/1000;
    	graphics.drawString(new StringBuffer().append("elapsed        ").append(String.valueOf(seconds)).toString(), 10, 145, 20);
    	graphics.drawString(new StringBuffer().append("freemem        ").append(String.valueOf(Runtime.getRuntime().freeMemory())).toString(), 10, 145 + 20, 20);
    }

    // reads a decimal number of up to three digits, skipping leading non-digits
    static final int readNumber() throws Exception{
    	byte[] digits;
    	int digit;
    	int index;

    	digits = new byte[3];
        index = 0;
        digit = -1;
        while (digit < 0) {
            // Only bytes below '0' are skipped. A byte above '9' gives a digit above 9 and is
            // taken as a digit.
            digit = GloftDEHO.readByte() - 48;
        }
        // Reading stops at the first byte below '0' or after three digits, and one byte past the
        // number is always consumed. So "12," yields 12, while "1234" yields 123 and the 4 is
        // lost.
        while (digit >= 0 && index <= 2) {
            digits[index] = (byte) (digit&0xff);
            index++;
            digit = GloftDEHO.readByte() - 48;
        }
        if (index == 1) {
            return digits[0];
        } else if (index == 2) {
            return digits[0] * 10 + digits[1];
        } else if (index == 3) {
            return digits[0] * 100 + digits[1] * 10 + digits[2];
        } else {
            return 0;
        }
    }

    static final int readNumberFromBuffer() throws Exception{
    	byte[] digits;
    	int digit;
    	int index;

    	digits = new byte[3];
        index = 0;
        digit = -1;
        while (digit < 0) {
            // Same rules as readNumber, but over dataBuffer. Bytes of 0x80 and above are negative
            // as Java bytes, so they are skipped too. dataBufferPos ends one byte past the number.
            digit = (dataBuffer[dataBufferPos++]) - 48;
        }
        while (digit >= 0 && index <= 2) {
            digits[index] = (byte) (digit&0xff);
            index++;
            digit = dataBuffer[dataBufferPos++] - 48;
        }

        if (index == 1) {
            return digits[0];
        } else if (index == 2) {
            return digits[0] * 10 + digits[1];
        } else if (index == 3) {
            return digits[0] * 100 + digits[1] * 10 + digits[2];
        } else {
            return 0;
        }
    }

    static final void loadPalette() throws Exception {
        GloftDEHO.openResource("/32");
    	GloftDEHO.seekEntry(0);
    	// The first number is the entry count, and each entry is three numbers. Values above 127
    	// are stored as negative bytes and need &0xff when read back.
    	int entries= readNumber();
        if (colorTable != null) {
        	colorTable = null;
        }
        colorTable = new byte[3 * entries];
        
        for (int i = 0; i < entries * 3; i++) {
        	colorTable[i] = (byte) readNumber();
        }
    	GloftDEHO.closeResource();
    }

    static final boolean updateOffscreenIndicator() {
        int[] markerPt = { 0, 0 };
        int cursorPosX = 0;
        int cursorPosY = 0;
        AnimatedSprite cursor = sprites[(units[playerIndex]).typeIds[0]];
        cursorPosX = cursor.posX >> 8;
        cursorPosY = cursor.posY >> 8;
        int j=0;

        // find marker; only the first one gets an arrow
        for (j = 0; j < slotTable.length; j++) {
            // Each entry packs a type in its low 4 bits and two 6-bit cell coordinates in bits 4-9
            // and 10-15; type 5 is the marker. If no marker is found, markerPt stays at (0,0), which
            // counts as on screen, so no arrow is drawn.
            int type = slotTable[j] & 15;
            if (type == 5) {
                int row = (slotTable[j] >> 10) & 63;
                int col = (slotTable[j] >> 4) & 63;
                LevelBuilder.getIsoPosition(row << 6, col << 6, markerPt);
                markerPt[1] += 8;
                break;
            }
        }

        // if marker on the screen
        if (!(markerPt[0] < 0 || markerPt[0] > 240 || markerPt[1] < 0 || markerPt[1] > 320)) {
            return false;
        }

        // calculate distance

        int zone = 0;
        int diffX = markerPt[0] - cursorPosX;
        int diffY = markerPt[1] - cursorPosY;
        // Distances below 166, below 333, and beyond give the three zones passed to the arrow.
        int len = GloftDEHO.integerSqrt((diffX * diffX) + (diffY * diffY));

        // which distance zone?
        if (len < 166) {
            zone = 0;
        } else if (len < 333) {
            zone = 1;
        } else {
            zone = 2;
        }

        // pulsate
        if (!overlayVisible) {
            // paused serves as the pulse direction: the value rises by 4 until it reaches 50, then
            // falls by 2 until it reaches 0.
            scrollX += 4;
            if (scrollX >= 50) {
                overlayVisible = true;
            }
        } else {
            scrollX -= 2;
            if (scrollX <= 0) {
                overlayVisible = false;
            }
        }

        // which quadrant?
        int quadrant = 0;

        if (markerPt[0] > cursorPosX && markerPt[1] < cursorPosY) {
            quadrant = 1;
        } else if (markerPt[0] < cursorPosX && markerPt[1] < cursorPosY) {
            quadrant = 2;
        } else if (markerPt[0] < cursorPosX && markerPt[1] > cursorPosY) {
            quadrant = 3;
        } else if (markerPt[0] > cursorPosX && markerPt[1] > cursorPosY) {
            quadrant = 4;
        }

        // The strict comparisons that pick the quadrant make both differences nonzero in every
        // case, so the divisions below cannot divide by zero. When the marker shares an x or a y
        // with the cursor no case runs, and the arrow is drawn at (0, 20) with side 0.
        int arrowPosX = 0;
        int arrowPosY = 0;
        int arrowShowRealDistanceX = 0;
        int arrowShowRealDistanceY = 0;
        int dir = 0;

        int edgeY;
        int edgeX;

        // calc arrow position
        switch (quadrant) {
        case 1:
            // Similar triangles along the line from cursor to marker give where it meets the right
            // edge (edgeY) or the top edge (edgeX). The 1024 scale keeps the fraction in integer
            // math. Example: cursor (120,160) and marker (360,-40) give 1024*120/240 = 512, then
            // 512*200/1024 = 100, so edgeY = 60 and the arrow sits on the right edge at y 60.
            edgeY = cursorPosY - 1024 * Math.abs(240 - cursorPosX) / Math.abs(markerPt[0] - cursorPosX) * Math.abs(markerPt[1] - cursorPosY) / 1024;
            edgeX = cursorPosX + 1024 * Math.abs(cursorPosY) / Math.abs(markerPt[1] - cursorPosY) * Math.abs(markerPt[0] - cursorPosX) / 1024;
            if (edgeY >= 0) {
                arrowPosX = 237;
                arrowPosY = edgeY;
                dir = 0;
            } else {
                arrowPosX = edgeX;
                arrowPosY = 3;
                dir = 1;
            }
            break;
        case 2:
            edgeY = cursorPosY - 1024 * Math.abs(cursorPosX) / Math.abs(markerPt[0] - cursorPosX) * Math.abs(markerPt[1] - cursorPosY) / 1024;
            edgeX = cursorPosX - 1024 * Math.abs(cursorPosY) / Math.abs(markerPt[1] - cursorPosY) * Math.abs(markerPt[0] - cursorPosX) / 1024;
            if (edgeY >= 0) {
                arrowPosX = 3;
                arrowPosY = edgeY;
                dir = 2;
            } else {
                arrowPosX = edgeX;
                arrowPosY = 3;
                dir = 1;
            }
            break;
        case 3:
            edgeY = cursorPosY + 1024 * Math.abs(cursorPosX) / Math.abs(markerPt[0] - cursorPosX) * Math.abs(markerPt[1] - cursorPosY) / 1024;
            edgeX = cursorPosX - 1024 * Math.abs(320 - cursorPosY) / Math.abs(markerPt[1] - cursorPosY) * Math.abs(markerPt[0] - cursorPosX) / 1024;
            if (edgeY <= 320) {
                arrowPosX = 3;
                arrowPosY = edgeY;
                dir = 2;
            } else {
                arrowPosX = edgeX;
                arrowPosY = 277;
                dir = 3;
            }
            break;
        case 4:
            edgeY = cursorPosY + 1024 * Math.abs(240 - cursorPosX) / Math.abs(markerPt[0] - cursorPosX) * Math.abs(markerPt[1] - cursorPosY) / 1024;
            edgeX = cursorPosX + 1024 * Math.abs(320 - cursorPosY) / Math.abs(markerPt[1] - cursorPosY) * Math.abs(markerPt[0] - cursorPosX) / 1024;
            if (edgeY <= 320) {
                arrowPosX = 237;
                arrowPosY = edgeY;
                dir = 0;
            } else {
                arrowPosX = edgeX;
                arrowPosY = 277;
                dir = 3;
            }
            break;
        default:
            break;
        }

        // The +20 shifts the arrow into the clip area that starts at y 20. The edge values 3, 237
        // and 277 keep the 13-pixel triangles inside the screen.
        arrowPosY += 20;
        drawOffscreenArrow(arrowPosX, arrowPosY, dir, zone);
        return true;
    }

    static final void drawOffscreenArrow(int tx, int ty, int side, int dist) {
    	// draw arrow
        final int BODY_SIZE = 13;
        // Arrow drawing is clipped to rows 20-299, and the full-screen clip is restored at the
        // end.
        graphics.setClip(0, 20, 240, 280);
        switch (side) {
            // Side 0 points right, 1 up, 2 left and 3 down, matching dir from
            // updateOffscreenIndicator.
            case 0 :
                // outer triangle
                graphics.setColor(0xffefe8);
                graphics.fillTriangle(tx, ty, tx - BODY_SIZE, ty + BODY_SIZE, tx - BODY_SIZE, ty - BODY_SIZE);
                // inner triangle
                graphics.setColor(0xfb913b);
                graphics.fillTriangle(tx - 2, ty, tx - 2 - (BODY_SIZE - 4), ty + (BODY_SIZE - 4), tx - 2 - (BODY_SIZE - 4), ty - (BODY_SIZE - 4));
                // frame
                graphics.setColor(0x4e1526);
                graphics.drawLine(tx - BODY_SIZE - 1, ty - BODY_SIZE, tx - BODY_SIZE - 1, ty + BODY_SIZE);
                graphics.drawLine(tx - BODY_SIZE - 2, ty - BODY_SIZE + 1, tx - BODY_SIZE - 2, ty + BODY_SIZE - 1);
                drawSprite(graphics, 5, 74, tx - BODY_SIZE - 3, ty, buttonSprites, true);
                break;
            case 1 :
                // outer triangle
                graphics.setColor(0xffefe8);
                graphics.fillTriangle(tx, ty, tx - BODY_SIZE, ty + BODY_SIZE, tx + BODY_SIZE, ty + BODY_SIZE);
                // inner triangle
                graphics.setColor(0xfb913b);
                graphics.fillTriangle(tx, ty + 2, tx - (BODY_SIZE - 4), ty + 2 + (BODY_SIZE - 4), tx + (BODY_SIZE - 4), ty + 2 + (BODY_SIZE - 4));
                // frame
                graphics.setColor(0x4e1526);
                graphics.drawLine(tx - BODY_SIZE, ty + BODY_SIZE + 1, tx + BODY_SIZE, ty + BODY_SIZE + 1);
                graphics.drawLine(tx - BODY_SIZE + 1, ty + BODY_SIZE + 2, tx + BODY_SIZE - 1, ty + BODY_SIZE + 2);
                drawSprite(graphics, 5, 74, tx, ty + BODY_SIZE + 3, buttonSprites, true);
                break;
            case 2 :
                // outer triangle
                graphics.setColor(0xffefe8);
                graphics.fillTriangle(tx, ty, tx + BODY_SIZE, ty + BODY_SIZE, tx + BODY_SIZE, ty - BODY_SIZE);
                // inner triangle
                graphics.setColor(0xfb913b);
                graphics.fillTriangle(tx + 2, ty, tx + 2 + (BODY_SIZE - 4), ty + (BODY_SIZE - 4), tx + 2 + (BODY_SIZE - 4), ty - (BODY_SIZE - 4));
                // frame
                graphics.setColor(0x4e1526);
                graphics.drawLine(tx + BODY_SIZE + 1, ty - BODY_SIZE, tx + BODY_SIZE + 1, ty + BODY_SIZE);
                graphics.drawLine(tx + BODY_SIZE + 2, ty - BODY_SIZE + 1, tx + BODY_SIZE + 2, ty + BODY_SIZE - 1);
                drawSprite(graphics, 5, 74, tx + BODY_SIZE + 3, ty, buttonSprites, true);
                break;
            case 3 :
                // outer triangle
                graphics.setColor(0xffefe8);
                graphics.fillTriangle(tx, ty, tx - BODY_SIZE, ty - BODY_SIZE, tx + BODY_SIZE, ty - BODY_SIZE);
                // inner triangle
                graphics.setColor(0xfb913b);
                graphics.fillTriangle(tx, ty - 2, tx - (BODY_SIZE - 4), ty - 2 - (BODY_SIZE - 4), tx + (BODY_SIZE - 4), ty - 2 - (BODY_SIZE - 4));
                // frame
                graphics.setColor(0x4e1526);
                graphics.drawLine(tx - BODY_SIZE, ty - BODY_SIZE - 1, tx + BODY_SIZE, ty - BODY_SIZE - 1);
                graphics.drawLine(tx - BODY_SIZE + 1, ty - BODY_SIZE - 2, tx + BODY_SIZE - 1, ty - BODY_SIZE - 2);
                drawSprite(graphics, 5, 74, tx, ty - BODY_SIZE - 3, buttonSprites, true);
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, 240, 320);
    }

    static final void setNextState(int nState) {
        endCell = nState;
        transitionActive = true;
        transitionPending = false;
    }

    
    /* transition effects */
    static final void startTransition(boolean transitionOut, int type) {
        // Starting edge: 0 for a transition out, 240 for a transition in.
        menuIndex = (transitionOut ? 0 : 240);
        transitionStart = (int) clockMillis;
        transitionType = type;
    }

    static final boolean updateFadeIn() throws Exception {
        final int FADE_STEPS = 240;
        final int FADE_DURATION = 500;
        final int POLY_WIDTH = 6;
        final int POLY_HEIGHT = 2;
        // Grows from 0 to 240 over 500 ms, e.g. 120 after 250 ms. Returns true once it reaches
        // 240.
        menuIndex = (FADE_STEPS * ((int) clockMillis - transitionStart)) / FADE_DURATION;
        fillRectColor(0, 20, menuIndex, 280, 0x000000);
        waveOffset = 0;
        for (int y = 20; y < 20 + 262; y += POLY_HEIGHT) {
            int sin = GloftDEHO.lookupSin(waveOffset);
            fillRectColor(menuIndex, y, POLY_WIDTH + GloftDEHO.fromFixed(POLY_WIDTH * sin), POLY_HEIGHT, 0x000000);
            // The wave phase steps by 12 and wraps at 255 (7*25+80).
            waveOffset = (waveOffset + (POLY_HEIGHT * 6)) % (7 * 25 + 80);
        }
        if (menuIndex >= FADE_STEPS) {
            return true;
        }
        return false;
    }

    static final boolean updateFadeOut() throws Exception {
        final int FADE_STEPS = 240;
        final int FADE_DURATION = 500;
        final int POLY_WIDTH = 6;
        final int POLY_HEIGHT = 2;
        final int POLY_OFF = 6;
        // Falls from 240 at 246 units per 500 ms, so it goes below zero. With POLY_OFF 6 the end
        // test needs menuIndex at or below -12. That takes about 513 ms: 246 * 513 / 500 = 252,
        // and 240 - 252 = -12.
        menuIndex = FADE_STEPS - ((FADE_STEPS + POLY_OFF) * ((int) clockMillis - transitionStart)) / FADE_DURATION;
        fillRectColor(FADE_STEPS - menuIndex, 20, menuIndex, 280, 0x000000);
        waveOffset = 0;
        int sin;
        for (int y = 20; y < 20 + 262; y += POLY_HEIGHT) {
            sin = GloftDEHO.lookupSin(waveOffset);
            fillRectColor((FADE_STEPS - menuIndex) - POLY_WIDTH - GloftDEHO.fromFixed(POLY_WIDTH * sin), y, POLY_WIDTH + GloftDEHO.fromFixed(POLY_WIDTH * sin), POLY_HEIGHT, 0x000000);
            waveOffset = (waveOffset + (POLY_HEIGHT * 6)) % (7 * 25 + 80);
        }

        if ((menuIndex + 2 * POLY_OFF) <= 0) {
            return true;
        }
        return false;
    }

    static final void updateScroll(int unit, int state, int count) throws Exception {
    	if (count != 2) {
            playUnitAnim(unit, state, count, -1);
        } else {
            playUnitAnim(unit, state, count, -1);
        }
    }














































































































    /**
     * Records the first sprite's current animation so updateUnitAnim or stopUnitAnim can restore it. A
     * previous of -1 plays no sound.
     */
    static final void playUnitAnim(int unit, int state, int count, int previous)
        throws Exception
    {
        if (previous != -1)
        {
            playIfSoundOn(previous, 0, 1);
        }
        pathStepsDone = 0;
        targetCount = count;
        targetUnit = unit;
        bonusPending = true;
        targetState = state;
        savedState = sprites[units[unit].typeIds[0]].sequence;
    }

    static final void stopUnitAnim(int index)
    {
        sprites[units[index].typeIds[0]].setSequence(savedState);
        bonusPending = false;
    }

    /**
     * While a path is pending, this holds the unit's first sprite in targetState. It counts one
     * step each call where the animation has finished or the box lies outside the 240 by 280 area
     * from y 20, which ends at y 300 where drawBottomBar starts. When the count reaches
     * targetCount, the saved animation is restored.
     */
    static final void updateUnitAnim(int unit)
    {
        if (bonusPending)
        {
            AnimatedSprite sprite;
            if ((sprite = sprites[units[unit].typeIds[0]]).sequence != targetState)
            {
                sprite.setSequence(targetState);
            }
            int[] bounds = sprite.getBounds();
            // The bounds are divided by 256 (shift by 8) before the overlap test.
            bounds[0] >>= 8;
            bounds[1] >>= 8;
            bounds[2] >>= 8;
            bounds[3] >>= 8;
            if (sprite.isFinished()
                || !LevelBuilder.overlapsRect(bounds[0], bounds[1], bounds[2], bounds[3], 0,
                    20, 240, 280))
            {
                pathStepsDone++;
            }

            // pathStepsDone is raised before this test, so a targetCount of 0 or less is never met
            // here and only stopUnitAnim ends the path.
            if (pathStepsDone == targetCount)
            {
                sprite.setSequence(savedState);
                bonusPending = false;
            }
        }
    }

    static final void updateAttack()
    {
        AnimatedSprite sprite;
        if ((sprite = sprites[units[activeUnit].typeIds[0]]) == null)
        {
            return;
        }
        if (!turnActive && baseIndex)
        {
            if (selectedOption - (halfHeight * 2 - resultDelay) <= 3)
            {
                turnActive = true;
                // touchMaskA slot k belongs to units[k + 1], so activeUnit must be at least 1.
                touchMaskA[activeUnit - 1] = true;
                // Only facings 0 and 4 or 2 and 6 pick an attack animation. Other facings keep the
                // current one.
                switch (units[activeUnit].moveType)
                {
                    case 0 :
                    case 4 :
                        sprite.setSequence(9);
                        break;

                    case 2 :
                    case 6 :
                        sprite.setSequence(11);
                        break;

                    default :
                        break;
                }
            }
        }
        // Positions use 64 units per cell: position (200, 130) on a map 10 cells wide gives cell 3
        // + 2 * 10 = 23. A cell with exactly two non-zero flag fields ends the path.
        if (countBits((units[activeUnit].pos[0] >> 6)
            + (units[activeUnit].pos[1] >> 6) * LevelBuilder.gridWidth) == 2)
        {
            pathDone = true;
        }
        for (int unitIndex = 0; unitIndex < unitCount; unitIndex++)
        {
            AnimatedSprite otherSprite;
            if ((otherSprite = sprites[units[unitIndex + 1].typeIds[0]]) != null)
            {
                if (touchMaskA[unitIndex] && pathDone)
                {
                    // A marked unit is released only once the path is done and it stands on a cell
                    // with exactly one flag field. Its animation follows the active unit's facing,
                    // not its own.
                    if (countBits((units[unitIndex + 1].pos[0] >> 6)
                        + (units[unitIndex + 1].pos[1] >> 6) * LevelBuilder.gridWidth) == 1)
                    {
                        touchMaskA[unitIndex] = false;
                        switch (units[activeUnit].moveType)
                        {
                            case 0 :
                            case 4 :
                                otherSprite.setSequence(10);
                                break;

                            case 2 :
                            case 6 :
                                otherSprite.setSequence(12);
                                break;

                            default :
                                break;
                        }
                    }
                }
                else if (otherSprite.sequence == 10 || otherSprite.sequence == 12)
                {
                    if (otherSprite.isFinished())
                    {
                        otherSprite.setSequence(0);
                    }
                }
            }
        }
    }

    /**
     * Counts the non-zero 4-bit fields in the low 16 bits of the cell's tile flags, giving 0 to 4.
     * For example, flags 0x0301 give 2.
     */
    static final int countBits(int index)
    {
        int count = 0;
        for (int nibble = 0; nibble < 4; nibble++)
        {
            if ((LevelBuilder.cellOwners[index] >> nibble * 4 & 0xf) != 0)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Starts a scan with no bits set. bitMaskShift begins at -1, and bitAvailable stays true while
     * it is at most bitLimit, livesLeft - 1.
     */
    static final void beginBitScan()
    {
        bitMaskShift = -1;
        bitMask = 0;
        bitLimit = livesLeft - 1;
        bitAvailable = true;
    }

    /**
     * Every call adds a filled slot, skipped or not; only unskipped calls set a bit and advance
     * the shift. On the first unskipped call the shift is -1, which Java masks to 31.
     */
    static final void advanceBit(boolean skip)
    {
        units[playerIndex].progress++;
        if (!skip)
        {
            bitMask |= 1 << bitMaskShift;
            bitMaskShift++;
        }
        if (bitMaskShift <= bitLimit)
        {
            bitAvailable = true;
        }
        else
        {
            bitAvailable = false;
        }
    }

    /**
     * Steps back: units[index].progress never drops below 0, and bits already set in bitMask stay
     * set. Each call that leaves a bit available plays the next sound and volume pair, cycling
     * through LevelBuilder.cycleOffsets.
     */
    static final void retreatBit(int index, boolean skip)
    {
        if (units[index].progress > 0)
        {
            units[index].progress--;
        }

        if (!skip)
        {
            bitMaskShift--;
        }
        if (bitMaskShift <= bitLimit)
        {
            bitAvailable = true;
        }
        else
        {
            bitAvailable = false;
        }
        if (bitAvailable)
        {
            byte sound = LevelBuilder.cycleOffsets[LevelBuilder.cycleIndex][0];
            byte volume = LevelBuilder.cycleOffsets[LevelBuilder.cycleIndex][1];
            LevelBuilder.cycleIndex = (LevelBuilder.cycleIndex + 1) % LevelBuilder.cycleOffsets.length;
            LevelBuilder.placeSlotSprite(0, 1, false, sound, volume);
        }
    }

    /**
     * slotTable entries hold a type in bits 0 to 3 and two 6-bit coordinates in bits 10 to 15
     * and 4 to 9. For example, 2133 (0x855) is type 5 passed as (2, 5). Only the first entry of
     * the given type is used; if there is none, nothing happens.
     */
    static final void centerOnSlotKind(int type, int offset)
    {
        for (int index = 0; index < slotTable.length; index++)
        {
            if ((slotTable[index] & 0xf) == type)
            {
                centerOnTile(slotTable[index] >> 10 & 0x3f,
                    slotTable[index] >> 4 & 0x3f, offset);
                return;
            }
        }
    }

    /**
     * Writes the first type-5 entry's coordinates into values[0] and values[1]. With no such
     * entry, values keeps its contents.
     */
    static final void findMarkerBytes(byte[] values)
    {
        for (int index = 0; index < slotTable.length; index++)
        {
            if ((slotTable[index] & 0xf) == 5)
            {
                values[0] = (byte)(slotTable[index] >> 10 & 0x3f);
                values[1] = (byte)(slotTable[index] >> 4 & 0x3f);
                return;
            }
        }
    }

    /**
     * Only the first call while armed records the time and value; later calls keep them.
     */
    static final void armTimer(int value)
    {
        if (!timerArmed)
        {
            endCell = (int)clockMillis;
            selectedItem = value;
            timerArmed = true;
        }
    }

    /**
     * Start of the chance game (screen 8 state 58): the hero marker's shadow moves to the player's
     * cell; stopOverlay clears overlayOn when the minigame ends (resetLevel).
     */
    static final void startOverlay(int index)
    {
        overlayOn = true;
        LevelBuilder.updateHeroSprite(index, true);
    }

    static final void stopOverlay()
    {
        overlayOn = false;
    }

    /**
     * Reads one section from entry 3 + section of pack "/1". After the matching section number
     * come the active unit index and five blocks, each a length token followed by its values. For
     * example 254, s, u, 3, 7, 8, 9, 253 gives firstLevelBlock {7, 8, 9} when s equals section.
     * The pack is closed on both ways out.
     */
    static final void loadDataSections(int section)
        throws Exception
    {
        GloftDEHO.openResource("/1");
        GloftDEHO.seekEntry(3 + section);
        int token = 0;
        // 254 opens a section, 253 closes a block and 255 ends the data
        while (token != 255)
        {
            if ((token = readNumber()) == 254)
            {
                if ((token = readNumber()) == section)
                {
                    activeUnitIndex = readNumber();
                    int firstSized = 0;
                    int firstPos = 0;
                    while (token != 253)
                    {
                        // The first token of each block sizes its array, so it must be at least
                        // the number of values before the closing 253. Values are narrowed to
                        // byte, so 200 is stored as -56.
                        token = readNumber();
                        if (firstSized == 0)
                        {
                            if (firstLevelBlock != null)
                            {
                                firstLevelBlock = null;
                            }
                            firstLevelBlock = new byte[token];
                            firstSized = 1;
                        }
                        else
                        {
                            if (token != 253)
                            {
                                firstLevelBlock[firstPos] = (byte)token;
                                firstPos++;
                            }
                        }
                    }
                    int secondToken = 0;
                    int secondSized = 0;
                    int secondPos = 0;
                    while (secondToken != 253)
                    {
                        secondToken = readNumber();
                        if (secondSized == 0)
                        {
                            if (secondLevelBlock != null)
                            {
                                secondLevelBlock = null;
                            }
                            secondLevelBlock = new byte[secondToken];
                            secondSized = 1;
                        }
                        else
                        {
                            if (secondToken != 253)
                            {
                                secondLevelBlock[secondPos] = (byte)secondToken;
                                secondPos++;
                            }
                        }
                    }
                    int thirdToken = 0;
                    int thirdSized = 0;
                    int thirdPos = 0;
                    while (thirdToken != 253)
                    {
                        thirdToken = readNumber();
                        if (thirdSized == 0)
                        {
                            if (thirdLevelBlock != null)
                            {
                                thirdLevelBlock = null;
                            }
                            thirdLevelBlock = new byte[thirdToken];
                            thirdSized = 1;
                        }
                        else
                        {
                            if (thirdToken != 253)
                            {
                                thirdLevelBlock[thirdPos] = (byte)thirdToken;
                                thirdPos++;
                            }
                        }
                    }
                    int fourthToken = 0;
                    int fourthSized = 0;
                    int fourthPos = 0;
                    while (fourthToken != 253)
                    {
                        fourthToken = readNumber();
                        if (fourthSized == 0)
                        {
                            if (fourthLevelBlock != null)
                            {
                                fourthLevelBlock = null;
                            }
                            fourthLevelBlock = new byte[fourthToken];
                            fourthSized = 1;
                        }
                        else
                        {
                            if (fourthToken != 253)
                            {
                                fourthLevelBlock[fourthPos] = (byte)fourthToken;
                                fourthPos++;
                            }
                        }
                    }
                    token = 0;
                    int lastSized = 0;
                    int lastPos = 0;
                    while (token != 253)
                    {
                        token = readNumber();
                        if (lastSized == 0)
                        {
                            if (lastLevelBlock != null)
                            {
                                lastLevelBlock = null;
                            }
                            lastLevelBlock = new byte[token];
                            lastSized = 1;
                        }
                        else
                        {
                            // In the last block a 255 closes the pack and returns at once, and a 253
                            // closes the block as in the others; neither is stored.
                            if (token != 255 && token != 253)
                            {
                                lastLevelBlock[lastPos] = (byte)token;
                                lastPos++;
                            }
                            else if (token == 255)
                            {
                                GloftDEHO.closeResource();
                                return;
                            }
                        }
                    }
                }
            }
        }
        GloftDEHO.closeResource();
    }

    /**
     * Returns true for an empty array.
     */
    static final boolean notContains(byte[] values, int value)
    {
        for (int index = 0; index < values.length; index++)
        {
            if (value == values[index])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the delay from size, or from baseTileSize after planMove when size is 0 or less. Size 5
     * with delayMultiplier 3 gives badgeValue 5, resultDelay 30 and halfHeight 15. The multiplier
     * then resets to 1, so it applies only once.
     */
    static final void drawLabel(int size)
    {
        if (size > 0)
        {
            resultDelay = 2 * size;
        }
        else
        {
            planMove(false, unitFlags[playerIndex - 1], true);
            resultDelay = 2 * baseTileSize;
        }
        badgeValue = resultDelay / 2;
        resultDelay *= delayMultiplier;
        halfHeight = resultDelay / 2;
        delayMultiplier = 1;
    }

    /**
     * Picks a result with one roll against cumulative thresholds. A normal roll of 65 passes 50
     * and 60 and stops at 70, giving 2. Choice 0 counts into playerCount; from 92 on, bracket 0
     * only catches a roll of 0 or less and bracket 1 shrinks to 30, or 32 in special levels.
     */
    static final void chooseDifficulty()
    {
        int[] thresholds = new int[]{ 50, 60, 70, 85, 100 };
        int[] specialThresholds = new int[]{ 50, 65, 80, 100, 100 };
        int special;

        if (playerCount >= 92)
        {
            specialThresholds[0] = 0;
            thresholds[0] = 0;
            thresholds[1] /= 2;
            specialThresholds[1] /= 2;
        }
        special = 0;
        for (int index = 0; index < (LevelBuilder.specialLevels).length; index++)
            if (LevelBuilder.currentLevel == LevelBuilder.specialLevels[index])
                special = 1;
        int roll = GloftDEHO.randomRange(0, 101);
        int choice = -1;
        for (int step = 0; step < thresholds.length; step++)
        {
            if (roll <= (special != 0 ? specialThresholds[step] : thresholds[step]))
            {
                choice = step;
                if (step == 0)
                    playerCount++;
                break;
            }
        }
        // In special levels step 3 already reaches 100, so choice 4 is never picked there. A roll
        // matching no step falls back to 0.
        if (choice < 0 || choice > 4)
            choice = 0;
        dialogId = choice;
        shopState = 51;
        // Choice 4 means no animation and the smaller menu offset.
        if (choice == 4)
        {
            dialogId = -1;
            shopState = 24;
        }
    }

    static final void playIfSoundOn(int sound, int channel,
        int volume)
        throws Exception
    {
        if (soundEnabled)
        {
            GloftDEHO.playSound(sound, channel, volume);
        }
    }

    /**
     * Entry layout is one skipped byte, a row count, then for each row a length and that many
     * 16-bit words. Empty rows stay null. Any exception is swallowed, and the table is returned as
     * far as it got, or null.
     */
    static final short[][] readShortTable(int section)
    {
        short[][] table = null;
        try
        {
            GloftDEHO.seekEntry(section);
            GloftDEHO.readByte();
            int count;
            table = new short[count = GloftDEHO.readUnsignedByte()][];
            for (int row = 0; row < count; row++)
            {
                int rowLength;
                if ((rowLength = GloftDEHO.readUnsignedByte()) != 0)
                {
                    table[row] = new short[rowLength];
                    for (int col = 0; col < rowLength; col++)
                    {
                        table[row][col] = (short)GloftDEHO.readUnsignedShort();
                    }

                }
            }
        }
        catch (Exception exception)
        {}

        return table;
    }

    /**
     * Same layout with a single run of bytes. Returns null if reading fails before the count,
     * otherwise the array as far as it got.
     */
    static final byte[] readByteArray(int section)
    {
        byte[] data = null;
        try
        {
            GloftDEHO.seekEntry(section);
            GloftDEHO.readByte();
            int length;
            data = new byte[length = GloftDEHO.readUnsignedByte()];
            for (int k = 0; k < length; k++)
            {
                data[k] = (byte)GloftDEHO.readByte();
            }
        }
        catch (Exception exception)
        {}

        return data;
    }

    /**
     * As readShortTable, with byte values.
     */
    static final byte[][] readByteTable(int section)
    {
        byte[][] table = null;
        try
        {
            GloftDEHO.seekEntry(section);
            GloftDEHO.readByte();
            int rows;
            table = new byte[rows = GloftDEHO.readUnsignedByte()][];
            for (int row = 0; row < rows; row++)
            {
                int length;
                if ((length = GloftDEHO.readUnsignedByte()) != 0)
                {
                    table[row] = new byte[length];
                    for (int col = 0; col < length; col++)
                    {
                        table[row][col] = (byte)GloftDEHO.readByte();
                    }

                }
            }

        }
        catch (Exception exception)
        {}

        return table;
    }

    /**
     * The load phase depends on whether difficulty is 1.
     */
    static final void initMenu()
        throws Exception
    {
        screenId = 48;
        if (buttonSprites != null)
        {
            buttonSprites = null;
        }
        buttonSprites = new AnimatedSprite[70 + 5];
        GloftDEHO.loadStringTable("/27", 0, false);
        GloftDEHO.loadStringTableKind("/27", 3, 1, true);
        loadingStep = 0;
        GloftDEHO.loadTables("/0", 0, 1, 2);
        stateInitialized = false;
        if (shakeDuration != 1)
        {
            loadPhase = 169;
        }
        else
        {
            needsRedraw = true;

            loadPhase = 109;
        }
        promptShown = false;
        hintShown = true;
        subState = 102;
        pauseKeyArmed = false;
    }

    /**
     * Fills statBars: 0 and 1 compare playSeconds with 30 times the level's price, 2 and 3 compare
     * the unit's earnings with the level's cost, 4 compares cash with progressGoal, 5 is the average,
     * 6 the rank and 7 the score.
     */
    static final void computeStats()
    {
        int percent;
        // With a price of 4 the limit is 120. A reserve of 120 or less scores 100 and bar 1 gets
        // (120 - reserve) / 10; a reserve of 150 scores 70, and 220 or more scores 0.
        if (playSeconds <= timeLimits[LevelBuilder.currentLevel] * 30)
        {
            percent = 100;
        }
        else if ((percent = 100
            - (playSeconds - timeLimits[LevelBuilder.currentLevel] * 30) / 1) < 0)
        {
            percent = 0;
        }
        statBars[0] = (byte)percent;
        statBars[1] = percent >= 100 ? (timeLimits[LevelBuilder.currentLevel]
            * 30 - playSeconds) / 10 : 0;
        // A zero cost is written back into the table as 10 so the division below is never by zero.
        // The & 0xff reads the bytes as 0 to 255.
        if ((moneyGoals[LevelBuilder.currentLevel] & 0xff) == 0)
        {
            moneyGoals[LevelBuilder.currentLevel] = 10;
        }
        int hitPct;
        if ((hitPct = 100 * (units[playerIndex].moneyEarned & 0xff)
            / (moneyGoals[LevelBuilder.currentLevel] & 0xff)) > 100)
        {
            hitPct = 100;
        }
        else if (hitPct < 0)
        {
            hitPct = 0;
        }
        statBars[2] = (byte)hitPct;
        statBars[3] = hitPct >= 100
            ? units[playerIndex].moneyEarned - (moneyGoals[LevelBuilder.currentLevel] & 0xff)
            : 0;
        // Same guard for the goal; the 3 stays in progressGoal.
        if (progressGoal == 0)
        {
            progressGoal = 3;
        }
        int pct;
        if ((pct = 100 * cash / progressGoal) > 100)
        {
            pct = 100;
        }
        else if (pct < 0)
        {
            pct = 0;
        }
        statBars[4] = (byte)pct;
        // When the kill stat is off, only the gold and earnings bars are averaged.
        if (!LevelBuilder.tileCacheReady)
        {
            statBars[5] = (byte)((statBars[0] + statBars[2]
                + statBars[4])
                / 3);
        }
        else
        {
            statBars[5] = (byte)((statBars[0] + statBars[2])
                / 2);
        }
        statBars[6] = playerRank;
        // For an average of 80, bar 1 of 2 and bar 3 of 5, the score is baseScore + 800 + 40 +
        // 100.
        int score = baseScore + statBars[5] * 10
            + statBars[1] * 10 * 2 + statBars[3] * 20;
        // The rank rises by at most one per call, once the score reaches the threshold for
        // playerRank, and never past 4.
        if (playerRank < 4 && score >= rankThresholds[playerRank])
        {
            statBars[6]++;
            if (statBars[6] > 4)
            {
                statBars[6] = 4;
            }
        }
        statBars[7] = score;
    }

    static final void drawHud()
    {
        if (!canInterrupt())
        {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        drawSprite(graphics, 39, 19, 8, 320, buttonSprites, true);
    }

    static final void fillRectColor(int x, int y, int w, int h, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    static final void drawLineColor(int x1, int y1, int x2, int y2, int color)
    {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    static final void drawRectColor(int x, int y, int w, int h, int color)
    {
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
    }

    static final void fillArcColor(int x, int y, int w, int h, int startAngle,
        int arcAngle, int color)
    {
        graphics.setColor(color);
        graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    static final void drawArcColor(int x, int y, int w, int h, int startAngle,
        int arcAngle, int color)
    {
        graphics.setColor(color);
        graphics.drawArc(x, y, w, h, startAngle, arcAngle);
    }

    static final void fillTriangleColor(int x1, int y1, int x2, int y2,
        int x3, int y3, int color)
    {
        graphics.setColor(color);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final void fillBytes(byte[] values, int value)
    {
        for (int index = 0; index < values.length; index++)
        {
            values[index] = (byte)value;
        }

    }

    static final void fillInts(int[] values, int value)
    {
        for (int index = 0; index < values.length; index++)
        {
            values[index] = value;
        }

    }

    static final void openMenu(int index)
    {
        buttonSprites[index].frame = 0;
    }

    static final boolean spriteDone(int index)
    {
        return buttonSprites[index].isFinished();
    }

    /**
     * Blends each channel linearly from the start colour to the target over duration ms and
     * returns 0xRRGGBB; at or after the end it returns the target. Red going from 0 to 200 over
     * 1000 ms is 50 after 250 ms. animQueue needs at least 3 entries, holding blue, green and
     * red.
     */
    static final int blendColor(int startTime, int duration,
        int fromR, int fromG, int fromB, int toR, int toG, int toB)
    {
        animQueue[2] = toR;
        animQueue[1] = toG;
        animQueue[0] = toB;
        if ((int)clockMillis - startTime < duration)
        {
            animQueue[2] = fromR
                + (toR - fromR) * ((int)clockMillis
                    - startTime)
                        / duration;
            animQueue[1] = fromG
                + (toG - fromG) * ((int)clockMillis
                    - startTime)
                        / duration;
            animQueue[0] = fromB
                + (toB - fromB) * ((int)clockMillis
                    - startTime)
                        / duration;
        }
        return (animQueue[2] & 0xff) << 16
            | (animQueue[1] & 0xff) << 8 | animQueue[0] & 0xff;
    }

    static final int elapsedSince(int time)
    {
        return (int)clockMillis - time;
    }

    static final void setBlink(boolean state)
    {
        blinkState = state;
        menuIndex = (int)clockMillis;
    }

    /**
     * Flips the state at most once per call, when more than interval ms have passed since the last
     * flip.
     */
    static final boolean blinkDue(int interval)
    {
        if (elapsedSince(menuIndex) > interval)
        {
            blinkState = !blinkState;
            menuIndex = (int)clockMillis;
        }
        return blinkState;
    }

    /**
     * Adds step and keeps the result in min..max: with clamp it stops at the bound it passed,
     * without it wraps to the opposite one. Value 4, step 1, range 0..4 gives 4 clamped and 0
     * wrapped.
     */
    static final int clampStep(int value, int step, int min,
        int max, boolean clamp)
    {
        int next;
        if ((next = value + step) < min)
        {
            if (!clamp)
            {
                next = max;
            }
            else
            {
                next = min;
            }
        }
        else if (next > max)
        {
            if (clamp)
            {
                next = max;
            }
            else
            {
                next = min;
            }
        }
        return next;
    }

    /**
     * Returns the width without drawing: one frame per decimal digit plus the optional suffix,
     * each followed by spacing. A value of 0 still counts one digit.
     */
    static final int drawNumber(int value, int spacing, int slot,
        int digitBase, int suffix)
    {
        int width = 0;
        do
        {
            LevelBuilder.updateSpriteAt(buttonSprites[slot], digitBase + value % 10);
            width += LevelBuilder.pivotWidth + spacing;
        }
        while ((value /= 10) != 0);

        if (suffix != -1)
        {
            LevelBuilder.updateSpriteAt(buttonSprites[slot], suffix);
            width += LevelBuilder.pivotWidth + spacing;
        }
        return width;
    }

    /**
     * Draws right to left from x, units digit first, stepping left by the width of the next digit.
     * The suffix ends up left of the number.
     */
    static final void drawShakyNumber(int x, int y, int value, int spacing,
        int slot, int digitBase, int suffix, boolean shaky)
    {
        jitterX = 0;
        jitterY = 0;
        if (shaky)
        {
            if (!hasSpecialTarget)
            {
                fadeStamp = (int)clockMillis;
                hasSpecialTarget = true;
            }
            // Jitter falls from 4 px to 0 over 800 ms after fadeStamp. hasSpecialTarget is not
            // cleared here, so only the first 800 ms after arming shake.
            if ((int)clockMillis - fadeStamp < 800)
            {
                jitterX = 4 - 4 * ((int)clockMillis
                    - fadeStamp) / 800;
                jitterY = 4 - 4 * ((int)clockMillis
                    - fadeStamp) / 800;
            }

        }
        do
        {
            drawSprite(graphics, slot, digitBase + value % 10,
                x + GloftDEHO.randomRange(-jitterX, jitterX),
                y + GloftDEHO.randomRange(-jitterY, jitterY), buttonSprites, true);
            LevelBuilder.updateSpriteAt(buttonSprites[slot],
                digitBase + value / 10 % 10);
            x -= LevelBuilder.pivotWidth + spacing;
        }
        while ((value /= 10) != 0);
        if (suffix != -1)
        {
            drawSprite(graphics, slot, suffix,
                x + GloftDEHO.randomRange(-jitterX, jitterX),
                y + GloftDEHO.randomRange(-jitterY, jitterY), buttonSprites, true);
        }
    }

    /**
     * A gold change starts a 6 px shake that shrinks each call: 6, 5, 4, 3, 2, 1, 0.
     */
    static final void drawBadge(int index, boolean flag)
        throws Exception
    {
        if (goldChanged)
        {
            goldChanged = false;
            shakeAmount = 6;
            shakeStep = 0;
        }
        if (shakeAmount > 0)
        {
            redrawNeeded = true;
            redrawNeeded2 = true;
            shakeAmount = (shakeAmount * 40
                - shakeStep)
                / 40;


            shakeStep++;
            if (shakeStep > 40)
            {
                shakeStep = 0;
                shakeAmount = 0;
                redrawNeeded = false;
            }
        }
        drawSprite(graphics, 52, 1, 50, 2, buttonSprites, true);
        drawSprite(graphics, 5, 64, 186, 5, buttonSprites, true);
        // The three digit frames show hundreds, tens and units, so only 0 to 999 read correctly.
        drawSprite(graphics, 5, 52 + units[index].money / 100,
            196 + GloftDEHO.randomRange(-shakeAmount,
                shakeAmount + 1),
            3 + GloftDEHO.randomRange(-shakeAmount,
                shakeAmount + 1),
            buttonSprites, true);
        drawSprite(graphics, 5, 52 + units[index].money % 100 / 10,
            205 + GloftDEHO.randomRange(-shakeAmount,
                shakeAmount + 1),
            3 + GloftDEHO.randomRange(-shakeAmount,
                shakeAmount + 1),
            buttonSprites, true);
        drawSprite(graphics, 5, 52 + units[index].money % 100 % 10,
            214 + GloftDEHO.randomRange(-shakeAmount,
                shakeAmount + 1),
            3 + GloftDEHO.randomRange(-shakeAmount,
                shakeAmount + 1),
            buttonSprites, true);
    }

    /**
     * Filled stars use frame 17 and empty ones 18, spaced 17 px apart.
     */
    static final void drawUnitStars(int index)
    {
        for (int star = 0; star < livesLeft; star++)
            drawSprite(graphics, 39, star < units[index].progress ? 17 : 18,
                15 + star * 17, 9, buttonSprites, true);
    }

    /**
     * Credits both the balance and the earnings total that computeStats reads.
     */
    static final void addGold(int index, int amount)
    {
        hoverIndex = -1;
        redrawNeeded2 = true;
        units[index].money += amount;
        units[index].moneyEarned += amount;

        goldChanged = true;
    }

    /**
     * maxCount keeps the balance from before spending. The balance floors at 0, and earnings are
     * left as they are.
     */
    static final void spendGold(int index, int amount,
        boolean changed)
    {
        maxCount = units[index].money;
        units[index].money -= amount;
        if (units[index].money < 0)
        {
            units[index].money = 0;
        }
        goldChanged = changed;
        redrawNeeded2 = true;
    }

    /**
     * Bar height is 20 + buttonState. Drawing is clipped to it, and the clip is reset to the full
     * 240 by 320 screen at the end.
     */
    static final void drawTopBar(boolean showIcon, boolean showText)
        throws Exception
    {
        graphics.setClip(0, 0, 240, 20 + buttonState);
        fillRectColor(0, 0, 240, 20 + buttonState, 16777215);
        fillRectColor(0, 11 + buttonState + 1, 240,
            3, hudColor);
        if (showIcon)
        {
            drawSprite(graphics, 53, 0, 0, 4, buttonSprites, true);
        }
        // The unit's stars show only when no key text is pending; pending text replaces them.
        if (showText && pendingKey == -1)
        {
            drawUnitStars(playerIndex);
        }
        else if (pendingKey != -1)
        {
            if (hoverIndex != -1)
            {
                drawSprite(graphics,
                    LevelBuilder.heroSpriteIndex + 2,
                    hoverIndex, 220, 10 + buttonState + 1,
                    LevelBuilder.sprites, false);
            }
            labelSprites[0].drawTextAligned(graphics,
                GloftDEHO.getString(pendingKey), 5, 2, 20, 1);
        }
        drawLineColor(0, 20 + buttonState - 1,
            240, 20 + buttonState - 1, 15918579);
        if (dialogOn)
        {
            drawProgressLabel(dialogChoice, animReset);
        }
        if (hoverIndex == -1)
        {
            redrawNeeded2 = true;
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Three strips centred on x 120 fill y 300 to 320: 3 px white, 13 px hudColor, then 4 px of
     * the light colour.
     */
    static final void drawBottomBar(int width)
    {
        fillRectColor(120 - width / 2, 300, width, 3, 16777215);
        fillRectColor(120 - width / 2, 303, width, 13, hudColor);
        fillRectColor(120 - width / 2, 316, width, 4, 15918579);
    }

    /**
     * hudDrawn is set after the first call, so the overlay sprite is drawn only from the second
     * call on.
     */
    static final void drawFrame(boolean redraw)
    {
        graphics.setClip(0, 0, 240, 320);
        drawBottomBar(240);
        if (hudDrawn)
        {
            if (redraw)
            {
                graphics.setClip(0, 303, 240, 13);
                drawSprite(graphics, 53, 1, 0, 111, buttonSprites, true);
                graphics.setClip(0, 0, 240, 320);
            }
            drawSprite(graphics, 39, 19, 8, 320, buttonSprites, true);
        }
        hudDrawn = true;
        bonusActive = true;
    }

    /**
     * Two ids switch layer 5 of cards to frame 0 or 1; other ids leave it unchanged. Exceptions
     * are swallowed.
     */
    static final void drawButtonIcon(int x, int y, boolean pressed, int id)
    {
        try
        {
            if (id == 7647222)
            {
                setLayerFrame(5, 0, GameCanvas.cards);
            }
            else if (id == 16285621)
            {
                setLayerFrame(5, 1, GameCanvas.cards);
            }
            if (!pressed)
            {
                drawSprite(graphics, 53, 7, x, y, buttonSprites, true);
            }
            else
            {
                drawSprite(graphics, 53, 8, x, y, buttonSprites, true);
            }
        }
        catch (Exception exception)
        {}
    }

    /**
     * dir mirrors the shape for a left arrow. The white triangles go first and the smaller
     * coloured ones over them, leaving a white border.
     */
    static final void drawArrowButton(int x, int y, boolean left, int color)
    {
        int dir = left ? -1 : 1;
        fillTriangleColor(x - dir * 35, y + 12,
            x - dir * 12, y - 34,
            x + dir * 35, y - 11,
            16777215);
        fillTriangleColor(x + dir * 1 - dir * 36,
            (y + dir * 1) + 12,
            x + dir * 1 + dir * 11,
            y + dir * 1 + 35,
            x + dir * 1 + dir * 34,
            y - 11,
            16777215);
        fillTriangleColor(x - dir * 29, y + 10,
            x - dir * 10, y - 29,
            x + dir * 30, y - 9,
            color);
        fillTriangleColor(x + dir * 1 - dir * 30,
            y + dir * 1 + 10,
            x + dir * 1 + dir * 9 - 1,
            y + dir * 1 + 29,
            x + dir * 1 + dir * 29 - 1,
            y + dir * 1 - 9 - 1,
            color);
    }

    static final void drawProgressLabel(boolean full, boolean refresh) throws Exception {
        // The label slides in linearly toward x = 146 over the first 400 units of elapsed time; at
        // 200 it sits at 73. After that, or when full is set, it is drawn at its final place.
        if(elapsedSince(loadProgress) < 400 && !full)
            labelSprites[0].drawTextAligned(graphics, GloftDEHO.getString(loadingTextId), 146 * elapsedSince(loadProgress) / 400, 14, 10, 0);
        else
            labelSprites[0].drawTextAligned(graphics, GloftDEHO.getString(loadingTextId), 146, 14, 10, 0);
    }
    static final void drawLoadingScreen(String text, boolean withBar) throws Exception{
        graphics.setClip(0, 0, 240, 320);
        fillRectColor(0, 0, 240, 320, 0);
        labelSprites[0].drawTextAligned(graphics, text, 120, 160, 3, 0);
        buttonState = 0;
        if (withBar) {
            buttonState = 4;
            fillRectColor(0, 15, 240, 3, hudColor);
            drawSprite(graphics, 53, 0, 0, 4, buttonSprites, true);
        }
    }
    
    static final void drawMessageBox(int titleId, int panelParam, int firstIcon, int firstTextId, int secondIcon, int secondTextId, boolean init, int promptId) throws Exception {
        if(init) {
            drawScreenFrame(true, panelParam, 26, false, 0);
            labelSprites[0].drawTextLines(graphics, wrapText(0, GloftDEHO.getString(titleId), 220, true), 120, 46, 17, 0, true);
            drawRoundedPanel(152, 44, 2);
            drawSprite(graphics, 36, firstIcon, 60, 152, buttonSprites, true);
            labelSprites[0].drawTextAligned(graphics, wrapText(0, GloftDEHO.getString(firstTextId), 120, false), 115, 153, 6, 0);
            if(secondIcon != -1) {
                drawRoundedPanel(232, 44, 2);
                drawSprite(graphics, 36, secondIcon, 60, 232, buttonSprites, true);
                labelSprites[0].drawTextAligned(graphics, wrapText(0, GloftDEHO.getString(secondTextId), 120, false), 115, 233, 6, 0);
            }
            labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(96), 5, 304, 6, 1, true);
            phase2 = (int)clockMillis;
            scoreSaved = true;
        } else {
            // After the first frame only the bottom 40 px strip is redrawn, and the prompt toggles
            // every 200 ms. The full clip is restored below so later drawing is not cut off.
            graphics.setClip(0, 280, 240, 40);
            drawScreenFrame(false, 52);
            if(scoreSaved)
                labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(promptId), 120, 304, 3, 1, false);
            // toggle the prompt every 200 ms
            if((int)clockMillis - phase2 > 200) {
                scoreSaved = !scoreSaved;
                phase2 = (int)clockMillis;
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }
    static final void drawHud2()
        throws Exception {
        drawBanner(false, true);
    }
    
    static final void drawBanner(boolean redraw, boolean clearBack)
        throws Exception {
        drawPanel(redraw, clearBack, 0);
    }
    
    static final void drawPanel(boolean redraw, boolean clearBack, int offsetX) throws Exception {
        currentAnim = animQueue[animIndex];
        if(currentAnim != 0) {
            int type = (currentAnim >> 24) & 0xff;
            int firstIcon = currentAnim & 0xff;
            int secondIcon = (currentAnim >> 8) & 0xff;
            int labelId = (currentAnim >> 16) & 0xff;
            // Type 4 draws a fixed prompt lifted by phaseCounter and returns early, so it never
            // advances the queue.
            if(type == 4) {
                dirtyFlag = true;
                hudDrawn = false;
                overlayVisible2 = true;
                labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(12), 190 - offsetX, 311 - phaseCounter, 10, 1, true);
                drawSprite(graphics, 36, 0, 202 - offsetX, 308 - phaseCounter, buttonSprites, true);
                drawSprite(graphics, 41, 1, 235 - offsetX, 311 - phaseCounter, buttonSprites, true);
                return;
            }
            int frameShift = 0;
            // Types 0 and 2 use sprite frames two further on, and types 2 and 3 drop the icons 3
            // px.
            if(type == 0 || type == 2)
                frameShift = 2;
            int yShift = 0;
            if(type == 2 || type == 3)
                yShift = 3;
            itemGap = 0;
            // A real second icon spreads the pair 11 px either side of centre; with 99 the single
            // icon stays centred.
            if(secondIcon != 99)
                itemGap = 11;
            if(type == 1 && (int)clockMillis - animStart < 400) {
                // Type 1 grows a white ellipse over 400 ms, centred by subtracting half its size.
                // At 200 ms it is 14 wide and 14 high at x = 113 - itemGap, y = 299.
                fillArcColor(
                120 - 14 * ((int)clockMillis - animStart) / 400 - itemGap, 306 - 
                14 * ((int)clockMillis - animStart) / 400, 29 * ((int)clockMillis - animStart) / 400,
                28 * ((int)clockMillis - animStart) / 400, 0, 360, 0xffffff);
                if(secondIcon != 99)
                    fillArcColor(
                    120 - 14 * ((int)clockMillis - animStart) / 400 + itemGap, 306 - 
                    14 * ((int)clockMillis - animStart) / 400, 29 * ((int)clockMillis - animStart) / 400,
                    28 * ((int)clockMillis - animStart) / 400, 0, 360, 0xffffff);
                timerArmed = true;
                bonusActive = true;
                dirtyFlag = true;
                overlayVisible2 = true;
                return;
            }
            timerArmed = false;
            if(clearBack)
                if(!redraw) {
                    drawBottomBar(secondIcon != 99 ? 44 : 30);
                } else if(bonusActive) {
                    fillRectColor(0, 300, 240, 20, 0);
                } else {
                    fillRectColor(120 - (secondIcon != 99 ? 44 : 30) / 2, 300, secondIcon != 99 ? 44 : 30, 20, 0);
                }
            // The label is drawn only once per slot. Clearing bonusActive keeps it from being
            // redrawn each frame while the strip is left untouched.
            if(labelId != 0 && bonusActive) {
                bonusActive = false;
                labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(labelId), 133 + (secondIcon != 99 ? 11 : 4), 305, 20, 1, true);
            }
            drawSprite(graphics, 36, firstIcon + frameShift, 120 - itemGap, 306 + yShift, buttonSprites, true);
            if(secondIcon != 99) {
                // The second icon always uses a shifted frame: by 1 for types 1 and 3, by 2 for
                // types 0 and 2.
                if(frameShift == 0)
                    frameShift = 1;
                drawSprite(graphics, 37, secondIcon + frameShift, 120 + itemGap, 306 + yShift, buttonSprites, true);
            }
            if(buttonSprites[36].isFinished()) {
                animIndex++;
                if(animIndex >= 1) {
                    animIndex = 0;
                    int previousIndex = animIndex;
                    // advance to the next non-empty slot of the four
                    for(animIndex++; animQueue[animIndex % 4] == 0; animIndex++);
                    animIndex %= 4;
                    if(animIndex != previousIndex) {
                        resetCursor(false);
                        bonusActive = true;
                    }
                }
            }
        }
    }
    static final void startSelection(int index) {
        selectItem(index, 2);
    }
    
    static final void selectItem(int index, int offset) {
        bonusActive = true;
        bitAvailable = false;
        phaseCounter = offset;
        setItem(index, 99, 99, 0, 4);
    }
    
    static final void setItem(int index, int firstIcon, int secondIcon, int labelId, int type) {
        // animCount tracks the highest slot written plus one. Clearing bitAvailable lets the next
        // clearItems call wipe the queue again.
        animCount = index + 1;
        bitAvailable = false;
        animQueue[index] = 0;
        // packed as type | label | second icon | first icon, one byte each
        animQueue[index] = (type & 0xff) << 24 | (labelId & 0xff) << 16 | (secondIcon & 0xff) << 8 | firstIcon & 0xff;
    }
    
    static final void resetCursor(boolean clearAll) {
        // clearAll empties the queue and returns to slot 0. Either way animStart restarts, so a
        // type 1 slot replays its 400 ms grow-in.
        if(clearAll) {
            clearItems();
            animIndex = 0;
        }
        openMenu(36);
        openMenu(37);
        openMenu(41);
        animIndex = 0;
        animStart = (int)clockMillis;
    }
    
    static final void clearItems() {
        // The guard makes repeated clears cheap and keeps them from re-setting dirtyFlag until
        // something new is queued.
        if(bitAvailable)
            return;
        for(int index = 0; index < animQueue.length; index++)
            animQueue[index] = 0;
        dirtyFlag = true;
        bitAvailable = true;
    }
    
    static final void drawFooter(int height, int color, int accentColor, boolean accent)
        throws Exception {
        drawFooterBar(height, color, accentColor, accent, true);
    }
    
    static final void drawFooterBar(int height, int color, int accentColor, boolean accent, boolean showTitle) throws Exception {
        fillRectColor(0, 0, 240, height, color);
        // The bottom bar is drawn 34 px tall from 320 - height, so it reaches the screen bottom
        // for any height up to 34.
        fillRectColor(0, 320 - height, 240, 34, color);
        if(showTitle && LevelBuilder.currentLevel != 23)
            labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(305), 120, height / 2, 3, 1, false);
        if(accent) {
            // The top accent stripe sits 9 px above the bar edge, at y = 11 for a height of 20.
            fillRectColor(0, ( height - 20) + 11, 240, 3, accentColor);
            fillRectColor(0, 320 - height + 3, 240, 13, accentColor);
        }
    }
    static final void initTransition() {
        transitionStart2 = (int)clockMillis;
        transitionDone = false;
        transitionActive = true;
        phase = 0;
        menuCursor = phase;
        phaseStartTime = 0;
        phaseTimeout = 0;
        timeoutEnabled = true;
        clipTop = 34;
        transitionTopColor = 0;
        transitionBottomColor = 0;
        seekRecord(0, 4);
        seekRecord(units[playerIndex].progress, 4);
        advanceRecord();
        resultTextId = playerY;
        hudVisible = true;
    }
    static final void updateTransition(boolean draw, int extra) throws Exception {
        if((int)clockMillis - transitionStart2 < 800) {
            transitionTopColor = blendColor(transitionStart2, 800, 0, 0, 0, 255, 255, 255);
            transitionBottomColor = blendColor(transitionStart2, 800, 0, 0, 0, 16, 159, 255);
            // The bar height shrinks from 20 + extra to 20 over 800 ms. With extra = 14, at 400 ms
            // it is 27. After 800 ms the final colours are set directly.
            clipTop = 20 + extra - ( extra * ((int)clockMillis - transitionStart2)) / 800;
        } else {
            transitionTopColor = 0xffffff;
            transitionBottomColor = 0x109fff;
            clipTop = 20;
        }
        if(draw)
            drawFooterBar(clipTop, transitionTopColor, transitionBottomColor, true, false);
    }
    /**
     * Scales targetX and targetY by where value lies between sourceValMin and sourceValMax; a fixed
     * axis keeps its full target. Outside the range out is zeroed and false is returned.
     */
    static final boolean computeTween(int value, int sourceValMin, int sourceValMax, int targetX, int targetY, boolean fixedX, boolean fixedY, int[] out) {
        if (value >= sourceValMin && value <= sourceValMax) {
            int progress = (sourceValMax - sourceValMin - (sourceValMax - value)) * 1000 / (sourceValMax - sourceValMin);
            if (fixedX) {
                out[0] = targetX;
            } else {
                out[0] = targetX * progress / 1000;
            }
            if (fixedY) {
                out[1] = targetY;
            } else {
                out[1] = targetY * progress / 1000;
            }
            return true;
        }
        out[1] = 0;
        out[0] = 0;
        return false;
    }

    /**
     * Dialogue text with no portrait: wrapped to the screen width and centred in the bottom band,
     * above the 20 px bar. kind selects the string table (GloftDEHO.getStringOfKind).
     */
    static final void drawTextAt(int textId, int kind) throws Exception {
        labelSprites[0].drawTextLines(graphics, wrapText(0, GloftDEHO.getStringOfKind(textId, kind), 224, false), 120, 282, 3, 0, false);
    }

    static final void drawTextAuto(int textId, int kind, int palette, boolean highlight) throws Exception {
        drawTextAuto(textId, kind, palette, highlight, 0);
    }

    /**
     * Dialogue text beside the portrait or banner icon that callers draw at the bottom left: left
     * aligned from x 62 in the bottom band, lifted by offset like drawBannerOffset. palette and
     * highlight are passed on to the text drawing.
     */
    static final void drawTextAuto(int textId, int kind, int palette, boolean highlight, int offset) throws Exception {
        labelSprites[0].drawTextLines(graphics, wrapText(0, GloftDEHO.getStringOfKind(textId, kind), 172, highlight), 62, 282 - offset, 6, palette, highlight);
    }

    static final void paintPhase() throws Exception {
        transitionTopColor = 0;
        transitionBottomColor = 0;
        clipTop = 34;
        transitionDone = elapsedSince(transitionStart2) > 800;
        if(!transitionDone)
            clipTop = 20 + (14 * elapsedSince(transitionStart2)) / 800;
        if(screenInvalidated || phase != 6) {
            graphics.setClip(0, 0, 240, 320);
            fillRectColor(0, 0, 240, clipTop, transitionTopColor);
            fillRectColor(0, 320 - clipTop, 240, clipTop, transitionTopColor);
        }
        if(phase >= 2 && phase < 9 && phase != 6 && phase != 7) {
            LevelBuilder.renderScene(graphics);
            graphics.setClip(0, clipTop, 240, 320 - 2 * clipTop);
            updateEffects(false, 320 - clipTop, true);
        }
        
        if((stateInitialized && phase == 1) || phase == 2 || phase == 3 || phase == 14 || phase == 13 || phase == 16 || phase == 4 || phase == 5 || phase == 15) {
            if(!entityPositionSet) {
                // Actor coordinates are divided by 256 to get screen pixels. The position is fixed
                // once per entry and placed 20 px below the hero.
                entityX = LevelBuilder.sprites[LevelBuilder.targetSpriteIndex].posX >> 8;
                entityY = (LevelBuilder.sprites[LevelBuilder.targetSpriteIndex].posY >> 8) + 20;
                entityPositionSet = true;
            }
            if(phase == 1) {
                if(LevelBuilder.sprites[LevelBuilder.heroSpriteIndex + 3].frame != targetY2)
                    LevelBuilder.sprites[LevelBuilder.heroSpriteIndex + 3].frame = targetY2;
                drawSprite(graphics, LevelBuilder.heroSpriteIndex + 3, 18, entityX, entityY, LevelBuilder.sprites, true);
                targetY2 = LevelBuilder.sprites[LevelBuilder.heroSpriteIndex + 3].frame;
                drawDebugInfo();
            } else
            if(phase == 16) {
                drawSprite(graphics, LevelBuilder.heroSpriteIndex + 3, 16, entityX, entityY, LevelBuilder.sprites, true);
                drawDebugInfo();
            } else
            if(phase == 15 && (phase != 15 || stateInitialized)) {
                if(stateInitialized) {
                    drawSprite(graphics, LevelBuilder.heroSpriteIndex + 3, 27, entityX, entityY, LevelBuilder.sprites, true);
                    drawDebugInfo();
                }
            } else {
                drawSprite(graphics, LevelBuilder.heroSpriteIndex + 3, 14, entityX, entityY, LevelBuilder.sprites, true);
                drawDebugInfo();
            }
       }

        if(phase == 2 || phase == 3 || phase == 4 || phase == 5 || phase == 14 || phase == 13 || phase == 15)
            if(phase == 2)
                drawSprite(graphics, 37, 22, entityX, entityY, buttonSprites, true);
            else
            if(phase == 3 || phase == 4 || phase == 5)
                drawSprite(graphics, 37, 23, entityX, entityY, buttonSprites, true);
            else
            if(phase == 14 || phase == 15 && !stateInitialized)
                drawSprite(graphics, 37, 25, entityX, entityY, buttonSprites, true);
            else
            if(phase == 13)
                drawSprite(graphics, 37, 24, entityX, entityY, buttonSprites, true);
        if(phase == 2 || phase == 3 || phase == 4 || phase == 5 || phase == 9)
            drawDebugInfo();
            
        if((stateInitialized && phase == 1) || phase == 3 || phase == 2)
                drawTextAt(150, 0);
        if(phase == 3) {
            if(elapsedSince(phaseStartTime) < 250 && phase == 3) {
                // For the first 250 ms the triangles slide in from the right edge. At 250 ms
                // slideX = 240 - 120 = 120 and slideY = 318 * 250 / 500 = 159, exactly the resting
                // values below, so there is no jump when the branch switches.
                slideX = 240 - 
                        (240 * elapsedSince(phaseStartTime)) /500;
                slideY = (318 * elapsedSince(phaseStartTime)) / 500;
            } else {
                slideX = 120;
                slideY = 159;
            }
            
            fillTriangleColor(slideX - 50, slideY, (slideX - 50) + 66, slideY - 42, slideX + 50, slideY, 0xffffff);
            fillTriangleColor(slideX - 50, slideY, slideX + 50, slideY, (slideX - 50) + 33, slideY + 42, 0xffffff);
        }
        if(tickSeen && phase == 3) {
            drawPanel(120, 159, 174, measureText(0, GloftDEHO.getStringOfKind(resultTextId, 2), 160, true) + 10, true, false, 0, 4);
            labelSprites[0].drawTextLines(graphics, wrapText(0, GloftDEHO.getStringOfKind(resultTextId, 2), 160, true), 120, 161, 3, 0, true);
        }
        if(phase == 4)
            labelSprites[0].drawTextLines(graphics, GloftDEHO.getStringOfKind(resultTextId, 2), 120, clipTop / 2, 3, 1, true);
        if(phase == 9)
            labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(305), 120, clipTop / 2, 3, 1, false);
        // stateInitialized acts as the per-phase setup flag. Every transition sets it false so the
        // next phase runs its setup once, then sets it true.
        switch(phase) {
        case 1:
            timeoutEnabled = false;
            if(!stateInitialized) {
                hudVisible = false;
                levelReady = false;
                animating = false;
                stateInitialized = true;
                phaseStartTime = (int)clockMillis;
                centerOnSlotKind(5, 20);
                entityPositionSet = false;
                sprites[units[playerIndex].typeIds[0]].setSequence(21);
                LevelBuilder.sprites[LevelBuilder.heroSpriteIndex + 3].setSequence(18);
                buttonPressed = false;
            } else {
            if(!buttonPressed)
                if(buttonPressed = true)
                    playIfSoundOn(1, 0, 1);
            if(LevelBuilder.sprites[LevelBuilder.heroSpriteIndex + 3].isFinished()) {
                LevelBuilder.sprites[LevelBuilder.heroSpriteIndex + 3].setSequence(14);
                phase = 2;
                openMenu(37);
                targetY2 = 0;
            }
            }
            break;

        case 2:
            if(spriteDone( 37)) {
                tickSeen = false;
                phase = 3;
                phaseStartTime = (int)clockMillis;
                openMenu(35);
            }
            break;

        case 3:
            timeoutEnabled = true;
            phaseTimeout = 3500;
            menuCursor = 4;
            // The ellipse and line tween between 250 and 500 ms after entry. The confirm key is
            // accepted only after 500 ms, so the animation cannot be cut short.
            if(elapsedSince(phaseStartTime) > 250) {
                if(!tickSeen)
                    armTimer(200);
                tickSeen = true;
                if(computeTween((int)clockMillis, phaseStartTime + 250, phaseStartTime + 250 + 250,
                    60, 60, false, false, hitRect)){
                    fillArcColor(120 - (60 - hitRect[0]) / 2, 159 - (60 - hitRect[1]) / 2, 60 - hitRect[0], 60 - hitRect[1], 0, 360, 0xffffff);
                }
                if(computeTween((int)clockMillis, phaseStartTime + 250, phaseStartTime + 250 + 250,
                            60, 0, false, true, hitRect))
                    drawLineColor(120 - hitRect[0] / 2, 159, 120 + hitRect[0] / 2, 159, 0xecf5ff);
            }
            if(elapsedSince(phaseStartTime) > 500 && keyStates[5]<0) {
                phaseStartTime = (int)clockMillis;
                phase = menuCursor;
                stateInitialized = false;
            }
            break;

        case 4:
            timeoutEnabled = false;
            if(!stateInitialized) {
                startSelection(0);
                phaseStartTime = (int)clockMillis;
                stateInitialized = true;
                actionDone = false;
                seekRecord(units[playerIndex].progress, 15);
                advanceRecord();
            }
            drawPrompt(0);
            drawTextAuto(playerY, 2, 0,true);
            if(keyStates[5]<0) {
                
                // Quick mode, or mode 22 after a retry, skips phase 5 and goes straight to phase
                // 14 with the cash award.
                if(LevelBuilder.tileCacheReady| (LevelBuilder.currentLevel == 22 && retryFlag)) {
                    resetCursor(true);
                    goalSequenceWon = true;
                    phase = 14;
                    cash++;
                    levelCleared = pageCursor == cursorOffset;
                    openMenu(37);
                } else {
                    phase = 5;
                }
                stateInitialized = false;
                actionDone = false;
            }
            break;

        case 5:
        		timeoutEnabled = false;
           if(!stateInitialized) {
             stateInitialized = true;
             transitionPending = false;
             phaseStartTime = (int)clockMillis;
             resetCursor(true);
           }
           else if(!transitionPending) {
             transitionPending = true;
             startSelection(0);
           }

           else if( keyStates[5] < 0) {
             if (LevelBuilder.currentLevel == 22) {
               goalSequenceWon = true;
               phase = 14;
               cash++;
               levelCleared = pageCursor == cursorOffset; 
               openMenu(37);
             }
             else {
            	 phaseStartTime = (int)clockMillis;
            	 phase = 6;
            	        stateInitialized = false;
            	        clearState();
             }
           }
           drawPrompt(0);
           if(LevelBuilder.currentLevel==22 && !retryFlag)
        	   drawTextAuto(315, 0, 0, false);
           else
        	   drawTextAuto(212, 0, 1, false);
           break;
      case 6:
            if(justResumed)
                {bonusActive = true;restartFlag=true;}
            timeoutEnabled = false;
            if(!stateInitialized) {
                // Resetting pageCursor to 0 and cursorOffset to levelCountEx - 1 sets up the
                // pageCursor == cursorOffset test that phase 7 uses to decide win or loss.
                clearState();
                seekRecord(units[playerIndex].progress, 18);
                advanceRecord();
                endTextId = playerY;
                restartFlag = true;
                actionDone = false;
                pageCursor = 0;
                cursorOffset = levelCountEx - 1;
                dialogYes = false;
                scrollBase = 0;
                computePageWidth(units[playerIndex].progress);
                fillRectColor(0, 320 - clipTop, 240, clipTop,transitionTopColor);
                resetCursor(true);
                bonusActive = true;
                // Slot 0 shows icon 0 alone with label 23, and slot 1 shows icon 75 twice with
                // label 22, both as type 3.
                setItem(0, 0, 99, 23, 3);
                setItem(1, 75, 75, 22, 3);
            }
            // The panel is repainted on entry and again on every frame while confirming is set.
            if(!stateInitialized || screenInvalidated) {
                hudVisible = true;
                graphics.setClip(0, 34, 240, 252);
                drawScrollingPanel(280, 0, 0xa9daff, false);
                graphics.setClip(0, 0, 240, 320);
                fillRectColor(0, 0, 240, 41, 0);
                fillRectColor(0, 320 - clipTop, 240, clipTop, 0);
                
                
                labelSprites[0].drawTextLines(graphics, wrapText(0, GloftDEHO.getStringOfKind(endTextId, 2), 200, true), 120, 3, 17, 1, true);
                stateInitialized = true;
            }
            if(handleListInput(false)) {
                phaseStartTime = (int)clockMillis;
                phase = 7;
                stateInitialized = false;
            }
            // This clears the 44 px middle of the bottom strip, x = 120 - 22. That is the same
            // width drawPanel uses when two icons are shown.
            fillRectColor(98, 320 - clipTop, 44, clipTop - 20, 0);
            break;

        case 7:
            // A pause forces the result panel to be set up and redrawn again.
            if(justResumed)
                stateInitialized = false;
            if(!stateInitialized) {
                graphics.setClip(0, 34, 240, 252);
                drawScrollingPanel(280, 0, 0xa9daff, false);
                graphics.setClip(0, 0, 240, 320);
                fillRectColor(0, 0, 240, 41, 0);
                setBlink(true);
                stateInitialized = true;
                startSelection(0);
                if(pageCursor == cursorOffset) {
                    if(units[playerIndex].progress + 1 < progressGoal)
                        playIfSoundOn(6, 0, 1);
                    else
                        playIfSoundOn(5, 0, 1);
                } else {
                    playIfSoundOn(4, 0, 1);
                }
            } else {
                drawBox(0, 114, 240, 22, pageCursor == cursorOffset ? 0x2cc096 : 0xc02c2c);
                blinkDue(500);
                fillRectColor(0, 0, 240, 41, 0);
                if(pageCursor == cursorOffset) {
                    if(promptShown)
                        labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(208), 120, 20, 3, 1, true);
                    if(units[playerIndex].progress + 1 < progressGoal) {
                        labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(210), 120, 128, 3, 1, true);
                        drawActionIcon(9, 120, 182);
                    } else {
                        labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(296), 120, 128, 3, 1, true);
                    }
                } else {
                    if(promptShown)
                        labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(209), 120, 20, 3, 1, true);
                    labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(211), 120, 128, 3, 1, true);
                    drawActionIcon(4, 120, 182);
                }
                if(keyStates[5] < 0) {
                    goalSequenceWon = pageCursor == cursorOffset;
                    stateInitialized = false;
                    hudVisible = false;
                    if(pageCursor == cursorOffset) {
                        phase = 14;
                        // Cash rises only when cleared was already set from an earlier win. The
                        // first win only sets the flag.
                        if(cleared)
                            cash++;
                        cleared = true;
                    } else {
                        phase = 13;
                        cleared = false;
                    }
                    levelCleared = pageCursor == cursorOffset;
                    openMenu(37);
                    resetCursor(true);
                }
            }
            break;

        case 9:
            timeoutEnabled = false;
            if(!stateInitialized) {
                stateInitialized = true;
                if(phase == 9) {
                    goldChanged = false;
                    seekRecord(units[playerIndex].progress, 8);
                    playIfSoundOn(7, 0, 1000);
                    // The goal won: the slot the item dropped into (screen 47) is filled.
                    advanceBit(false);
                } else if(phase == 13) {
                    seekRecord(units[playerIndex].progress - 1, 13);
                } else {
                    seekRecord(0, 14);
                }
                resetCursor(true);
                startSelection(0);
                panelClosed = false;
                actionDone = false;
                hasSpecialTarget = advanceRecord();
                if(levelCountEx == 99)
                    transitionPending = true;
                // The setup frame ends here, so input and drawing start on the next frame.
                break;
            }
            // A skip marks the record as ready, so the exit below runs on this same frame without
            // a confirm.
            if(keyStates[6] < 0) {
                goldChanged = true;
                hasSpecialTarget = true;
                if(LevelBuilder.tileCacheReady)
                    levelCleared = true;
            }
            if(transitionPending && keyStates[5] < 0 || goldChanged) {
                // advanceRecord's result decides whether the next confirm leaves the phase or
                // shows another record.
                if(hasSpecialTarget) {
                    if(phase == 9) {
                        stateInitialized = false;
                        hasSpecialTarget = false;
                        phaseStartTime = (int)clockMillis;
                        initLevel(false);
                        if(units[playerIndex].progress < progressGoal && autoSave)
                            GloftDEHO.stopSound(0);
                        if(units[playerIndex].progress != progressGoal) {
                            if(useEntryPoints) {
                                byte entryFirst = LevelBuilder.cycleOffsets[LevelBuilder.cycleIndex][0];
                                byte entrySecond = LevelBuilder.cycleOffsets[LevelBuilder.cycleIndex][1];
                                // Entry points are used in turn and wrap around through
                                // LevelBuilder.cycleOffsets.
                                LevelBuilder.cycleIndex = (LevelBuilder.cycleIndex + 1) % LevelBuilder.cycleOffsets.length;
                                // Unit positions are divided by 64 before being passed to
                                // LevelBuilder.placeSlotSprite.
                                LevelBuilder.placeSlotSprite(units[playerIndex].pos[0] >> 6, units[playerIndex].pos[1] >> 6, false, entryFirst, entrySecond);
                            } else {
                                LevelBuilder.placeSlotSprite(units[playerIndex].pos[0] >> 6, units[playerIndex].pos[1] >> 6, false, 0, 1);
                            }
                        } else {
                            LevelBuilder.placeSlotSprite(units[playerIndex].pos[0] >> 6, units[playerIndex].pos[1] >> 6, false, 0, 1);
                        }
                        setBlink(true);
                        levelStarted = true;
                        phase = 17;
                    } else {
                        if(phase == 14) {
                            useEntryPoints = false;
                            units[playerIndex].progress = progressGoal;
                        }
                        phase = 17;
                    }
                    panelClosed = true;
                    resetCursor(true);
                } else {
                    actionDone = false;
                    hasSpecialTarget = advanceRecord();
                    transitionPending = false;
                    panelClosed = false;
                }
            }
            graphics.setClip(0, 0, 240, 320);
            if(!transitionPending) {
                transitionPending = true;
                actionDone = false;
                phaseStartTime = (int)clockMillis;
                drawSprite(graphics, levelCountEx, 0, 0, 320, buttonSprites, true);
            }
            if(!panelClosed) {
                // When levelCountEx is 99 the text is drawn without the backing sprite, and the
                // phase ends here.
                if(levelCountEx == 99) {
                    drawTextAt(playerY, 2);
                    break;
                }
                drawSprite(graphics, levelCountEx, 0, 0, 320, buttonSprites, true);
                drawTextAuto(playerY, 2, 0, false);
            }
            break;

      case 10:
            timeoutEnabled = false;
            if(!stateInitialized) {
                stopUnitAnim(playerIndex);
                screenId = 47;
                subState = 97;
                stateInitialized = false;
                slotY = (int)clockMillis;
                animating = true;
                optionFlag = false;
                // With stateInitialized false, phase 9 runs its setup on the next frame.
                phase = 9;
                stateInitialized = false;
                hintShown = true;
            }
            break;
        
        case 13:
            timeoutEnabled = false;
            if(spriteDone( 37)) {
                phase = 16;
                stateInitialized = false;
            }
            break;

        case 14:
            timeoutEnabled = false;
            retryFlag = true;
            if(spriteDone(37)) {
                phase = 15;
                stateInitialized = false;
            }
            break;

        case 15:
            timeoutEnabled = false;
            if(!stateInitialized) {
                LevelBuilder.sprites[LevelBuilder.heroSpriteIndex + 3].setSequence(27);
                stateInitialized = true;
                // Leaving here means animation completion is checked from the next frame onward.
                break;
            }
            if(LevelBuilder.sprites[LevelBuilder.heroSpriteIndex + 3].isFinished()) {
                LevelBuilder.sprites[LevelBuilder.heroSpriteIndex + 3].setSequence(18);
                phase = 10;
                stateInitialized = false;
            }
            break;

        case 16:
            timeoutEnabled = false;
            if(!stateInitialized) {
                LevelBuilder.sprites[LevelBuilder.heroSpriteIndex + 3].setSequence(16);
                stateInitialized = true;
                break;
            }
            // The phase holds until holdResults is cleared.
            if(!holdResults) {
                resultsActive = false;
                phase = 17;
                stateInitialized = false;
            }
            break;

        default:
            break;
        }
        // This shared timeout runs after the switch, so a phase may switch itself and then be
        // overridden in the same frame. Most cases clear timeoutEnabled every frame, so in
        // practice phase 3 is the one that times out: after 3500 ms it moves to 4.
        if(elapsedSince(phaseStartTime) > phaseTimeout && timeoutEnabled) {
            phaseStartTime = (int)clockMillis;
            phase = menuCursor;
            stateInitialized = false;
        }
    }

    

	
	





    /**
     * A panel across the screen centred on y, h high, with drawPanel's shadow, border and fill in
     * one of its styles, but without its corner sprites: the menus that draw it do not load sprite
     * 11.
     */
    static final void drawRoundedPanel(int y, int h, int style) {
        int x = 4;
        int w = 229;
        y -= h / 2;
        int border = style == 3 || style == 1 ? 15681137 : style == 4 || style == 2 ? 3385933 : 6328552;
        fillRectColor(x + 5, y + 3, w - 5, h + 1, 0);
        fillRectColor(x + 2, y + 6, w + 1, h - 5, 0);
        drawRectColor(x + 3, y, w - 6, h, 16777215);
        drawRectColor(x + 3, y + 1, w - 6, h - 2, border);
        drawRectColor(x, y + 3, w, h - 6, 16777215);
        drawRectColor(x + 1, y + 3, w - 2, h - 6, border);
        fillRectColor(x + 2, y + 2, w - 3, h - 3, style == 2 ? 15004898 : style == 1 ? 16763337 : 16777215);
    }

    static final void drawPanel(int x, int y, int w, int h, boolean centered, boolean dragging, int shakeOffset, int style) {
        if (centered) {
            x -= w / 2;
            y -= h / 2;
        }

        // Every later coordinate uses this narrowed width, so the right-hand corner sprites at x +
        // w stay inside the requested box. For example, a width of 140 is laid out as 137.
        w -= 3;

        // The shadow is offset 2 right and 3 down and is drawn first, so the border and fill cover
        // all of it except the offset edge.
        fillRectColor(x + 3 + 2, y + 3, w - 6 + 1, h + 1, 0);
        fillRectColor(x + 2, y + 3 + 3, w + 1, h - 6 + 1, 0);

        // This tests the narrowed width, so shadow corners appear only when the original width is
        // above 9.
        if (w > 6 && subState != 165) {
            drawSprite(graphics, 11, 30, x + w + 2, y + 3, buttonSprites, true);
            drawSprite(graphics, 11, 31, x + 2, y + h + 3, buttonSprites, true);
            drawSprite(graphics, 11, 32, x + w + 2, y + h + 3, buttonSprites, true);
        }

        int border = 6328552;

        if (style == 3 || style == 1) {
            border = 15681137;
        } else if (style == 4 || style == 2) {
            border = 3385933;
        }

        drawRectColor(x + 3, y, w - 6, h, 16777215);
        drawRectColor(x + 3, y + 1, w - 6, h - 2, border);
        drawRectColor(x, y + 3, w, h - 6, 16777215);
        drawRectColor(x + 1, y + 3, w - 2, h - 6, border);

        if (style == 2 || style == 1) {
            fillRectColor(x + 2, y + 2, w - 4 + 1, h - 4 + 1,
                    style == 2 ? 15004898 : 16763337);
        } else {
            fillRectColor(x + 2, y + 2, w - 4 + 1, h - 4 + 1, 16777215);
        }

        if (w > 6 && subState != 165) {
            int cornerStyle = style;
            // Styles 3 and 4 reuse the corner frames of styles 1 and 2. Style 3, for example,
            // draws frames 18, 21, 24 and 27.
            if (style == 3 || style == 4) {
                cornerStyle -= 2;
            }

            drawSprite(graphics, 11, 17 + cornerStyle, x, y, buttonSprites, true);
            drawSprite(graphics, 11, 20 + cornerStyle, x + w, y, buttonSprites, true);
            drawSprite(graphics, 11, 23 + cornerStyle, x, y + h, buttonSprites, true);
            drawSprite(graphics, 11, 26 + cornerStyle, x + w, y + h, buttonSprites, true);
        }

        // The drag marker needs a narrowed width above 14 so that it fits between the corners.
        if (dragging && w > 14) {
            drawSprite(graphics, 11, 29, x + 14 - shakeOffset, y + h, buttonSprites, true);
        }
    }

    static final void drawOptionList(int titleId, boolean hasTitle, int firstOptionId, int count, int cursor, int selectedIndex, int x, int y, int width, boolean alternate, int style) throws Exception {
        drawOptionListWithData(titleId, hasTitle, firstOptionId, count, cursor, selectedIndex, x, y, width, alternate, style, false, null);
    }

    static final void drawOptionListWithData(int titleId, boolean hasTitle, int firstOptionId, int count, int cursor, int selectedIndex, int x, int y, int width, boolean alternate, int style, boolean hasData, int[] data) throws Exception {
        drawSelectableList(titleId, hasTitle, firstOptionId, count, cursor, selectedIndex, x, y, width, alternate, style, hasData, data, false, false);
    }

    static final void drawSelectableList(int titleId, boolean hasTitle, int firstOptionId, int count, int cursor, int selectedIndex, int x, int y, int width, boolean alternate, int style, boolean hasData, int[] data, boolean customFont, boolean blink) throws Exception {
        // Panel height is measured once and cached until listMeasured is cleared
        if (!listMeasured) {
            resultTextId = 0;
            phaseTimeout = 0;

            if (titleId != -1) {
                phaseTimeout = measureText(0, GloftDEHO.getString(titleId), width - 10, customFont);
            }

            // 10 is 5 pixels of padding above and below. Each option then adds a 5-pixel gap plus
            // its wrapped height.
            listHeight = 10 + phaseTimeout;

            if (hasTitle) {
                for (int i = 0; i < count; i++) {
                    listHeight += 5 + measureText(0, GloftDEHO.getString(firstOptionId + i), width - 10, true);
                }
            }

            listMeasured = true;
        }

        drawPanel(x, y, width, listHeight, false, false, 0, style);
        blinkDue(500);

        if (titleId != -1 && (!blink || (blink && blinkState))) {
            labelSprites[0].drawTextAligned(graphics, wrapText(0, GloftDEHO.getString(titleId), width - 10, customFont), x + 5, y + 5, 20, customFont ? 1 : 0);
        }

        if (hasTitle) {
            for (int i = 0; i < count; i++) {
                // Non-cursor rows are always drawn. The cursor row is drawn only when alternate is
                // true, so a caller can hide it on some frames.
                if ((i == cursor && alternate) || i != cursor) {
                    labelSprites[0].drawTextAligned(graphics, GloftDEHO.getString(firstOptionId + i),
                            x + 5 + (titleId != -1 ? 20 : 0),
                            y + 5 + phaseTimeout + (i + 1) * 5 + i * 9 + 2,
                            20,
                            i == cursor ? 1 : 0);
                }

                // With a null data array every row passes this test, so hasData must be false
                // whenever data is null. When hasData is set, data needs at least count entries: 0
                // draws nothing and -1 draws "X".
                if (data == null || data[i] != 0) {
                    if (hasData) {
                        if (data[i] != -1) {
                            drawNumberBadge(
                                    x + width - 25,
                                    y + 5 + phaseTimeout + (i + 1) * 5 + i * 9,
                                    data[i]
                            );
                        } else {
                            labelSprites[0].drawTextLines(graphics, "X",
                                    x + width - 25,
                                    y + 5 + phaseTimeout + (i + 1) * 5 + i * 9 + 2,
                                    20, 0, true);
                        }
                    } else if (i == selectedIndex) {
                        // Without data, only the row at selectedIndex gets a badge, and it always
                        // shows 30.
                        drawNumberBadge(
                                x + width - 25,
                                y + 5 + phaseTimeout + (i + 1) * 5 + i * 9,
                                30
                        );
                    }
                }
            }

            if (subState != 165) {
                drawSprite(graphics, 11, 16,
                        x + 5 + (titleId != -1 ? 20 : 0),
                        y + 5 + phaseTimeout + (cursor + 1) * 5 + cursor * 9,
                        buttonSprites, true);
            }
        }
    }

    static final void drawNumberBadge(int x, int y, int number) {
        labelSprites[0].drawTextLines(graphics, new StringBuffer().append("").append(number).toString(), x, y + 2, 24, 0, true);
        drawSprite(graphics, 52, 2, x + 8, y + 1, buttonSprites, true);
    }

    static final void drawSlotRow(int itemCount, boolean onlyCursor, int draggingIndex, int dragOffsetX, boolean highlightDropTarget) throws Exception {
        int slotSize = 38;
        int rowCount = 1;

        // This centres the row on x 120. With 3 items, startX is 120 - 2*38/2 = 82, giving slots
        // at 82, 120 and 158.
        int startX = 120 - (itemCount - 1) * slotSize / 2;

        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < itemCount; col++) {
                if (highlightDropTarget) {
                    drawSprite(graphics, LevelBuilder.heroSpriteIndex + 4, 14,
                            startX + col * slotSize + dragOffsetX,
                            160 + row * 46,
                            LevelBuilder.sprites, true);
                }

                // draggingIndex selects what is drawn: -1 draws every slot, -2 draws only the
                // slots below units[playerIndex].progress, and 0 or more skips that slot here so
                // the onlyCursor pass can draw it alone.
                if ((!onlyCursor && draggingIndex == -1)
                        || (!onlyCursor && draggingIndex == -2 && col < units[playerIndex].progress)
                        || (!onlyCursor && draggingIndex >= 0 && draggingIndex != col)
                        || (onlyCursor && draggingIndex == col)) {
                    drawItemIcon(
                            startX + col * slotSize + dragOffsetX, 160 + row * 46,
                            true, 7, false
                    );
                }

                // slideY and slotY record either the dragged slot or, with -2, the first slot past
                // units[playerIndex].progress.
                if ((onlyCursor && col == draggingIndex)
                        || (!onlyCursor && draggingIndex == -2 && col == units[playerIndex].progress)) {
                    slideY = startX + col * slotSize + dragOffsetX;
                    slotY = 160 + row * 46;
                }
            }
        }

        endTextId = 46;
        entityX = 114;
    }

    static final boolean updateWipe(int draggingIndex) throws Exception {
        int bandHeight = 0;

        // Redraws the row in 3-pixel strips, each with its own wave offset
        for (int y = entityX; y < entityX + endTextId; y++) {
            if (y % 3 == 0) {
                graphics.setClip(0, y, 240, 3);
                drawSlotRow(
                        slotCount,
                        false,
                        draggingIndex,
                        GloftDEHO.fromFixed(GloftDEHO.lookupSin(entityY) * slideX / 2),
                        false
                );

                entityY = (entityY + 15) % 255;
                // The full 240x320 clip must be restored before the black band is filled, or the
                // band would be cut to the 3-pixel strip.
                graphics.setClip(0, 0, 240, 320);

                // The band grows from 0 to 4 pixels over 800 ms and is centred on y. At 400 ms it
                // is 2 pixels tall.
                bandHeight = 4 * elapsedSince(cursorCell) / 800;

                fillRectColor(0, y - bandHeight / 2, 240, bandHeight, 0);
            }
        }

        // The dragged slot is redrawn last without a clip or offset, so it stays steady on top of
        // the waving row.
        drawSlotRow(slotCount, true, draggingIndex, 0, false);

        // The amplitude ramps from 0 to 12 over 800 ms. It is clamped and completion is reported
        // once more than 800 ms have passed, so callers repeat the call until it returns true.
        slideX = 12 * elapsedSince(cursorCell) / 800;

        if (elapsedSince(cursorCell) > 800) {
            slideX = 12;
            return true;
        }

        return false;
    }

    static final void drawItemIcon(int x, int y, boolean special, int frame, boolean isPlayer) throws Exception {
        // This reduces to special || frame != -1. With special false and frame -1, the shared
        // sprite keeps whatever frame it had last.
        if (special || (!special && frame != -1)) {
            LevelBuilder.sprites[LevelBuilder.heroSpriteIndex + 3].frame = frame;
        }

        drawSprite(graphics, LevelBuilder.heroSpriteIndex + 3, 17, x, y, LevelBuilder.sprites, true);
    }

    static final void startPopup(int count, int firstId, int title, int kind, int mode) throws Exception {
        // With options[1] at 0, a key-driven popup is not shown and goes straight into closing.
        if (optionValues[1] == 0 && mode == 1) {
            dismissPopup();
            return;
        }

        overlayVisible = true;
        popupClosing = false;
        popupShown = false;
        popupPage = 0;
        popupBusy = true;
        popupStartTime = (int) clockMillis;

        popupPageCount = count;
        popupTextId = firstId;
        popupIcon = kind;
        // Kind 99 means there is no icon. With an icon, page 0 shows the icon, so text pages are
        // numbered one lower, which is the "- 1" used in the text ids.
        popupHasIcon = kind != 99;
        popupMode = mode;
        popupTitleId = title;

        // Any other mode keeps the width and height of the previous popup.
        if (mode == 1) {
            popupWidth = 160;
            popupHeight = 130;
        } else if (mode == 2 || mode == 4 || mode == 5) {
            popupWidth = 140;
            popupHeight = measureText(0, GloftDEHO.getString(popupTextId + popupPage - (popupHasIcon ? 1 : 0)), 124, false) + 16;
        } else if (mode == 3) {
            popupWidth = 100;
            // The text wraps at 48 pixels to leave room for the badge on the right, and the height
            // never drops below 44.
            popupHeight = measureText(0, GloftDEHO.getString(popupTextId), 48, false) + 16;

            if (popupHeight < 44) {
                popupHeight = 44;
            }
        }
    }

    static final void dismissPopup() {
        resetCursor(true);
        popupStartTime = (int) clockMillis;
        popupClosing = true;
    }

    static final boolean updatePopup() {
        if (overlayVisible) {
            // Mode 1 pages on a key press. Modes 2, 4 and 5 page after 2500 ms and mode 3 after
            // 2000 ms, measured from popupStartTime.
            if ((popupMode == 1 && (keyStates[5] < 0 || keyStates[2] < 0))
                    || (popupMode == 2 && elapsedSince(popupStartTime) > 2500)
                    || (popupMode == 4 && elapsedSince(popupStartTime) > 2500)
                    || (popupMode == 5 && elapsedSince(popupStartTime) > 2500)
                    || (popupMode == 3 && elapsedSince(popupStartTime) > 2000)) {
                popupPage++;
            }

            // This returns false while a popup is up. It returns true, and clears popupBusy, only
            // after drawing has ended the popup.
            return false;
        }

        popupBusy = false;
        return true;
    }

    /**
     * True once the popup is closing (dismissPopup). Unlike updatePopup it turns no page, so the
     * play screen can ask it in the same frame as a state that pages the popup.
     */
    static final boolean popupClosed() {
        return popupClosing;
    }

    static final void drawPopup() throws Exception {
        // Past the last page, closing starts once. resetPopupState then clears overlayVisible in
        // the same call.
        if ((popupPage > popupPageCount - 1) && !popupClosing) {
            dismissPopup();
        }

        resetPopupState();

        if (popupShown && !popupClosing) {
            if (popupTitleId != -1) {
                labelSprites[0].drawTextAligned(graphics, GloftDEHO.getString(popupTitleId), 120, 105, 17, 1);
            }

            if (popupPage == 0 && popupHasIcon) {
                blinkDue(500);
                if (blinkState) {
                    drawSprite(graphics, LevelBuilder.heroSpriteIndex + 2, popupIcon, 120, 160, LevelBuilder.sprites, false);
                }
            } else if (popupMode == 1) {
                labelSprites[0].drawTextAligned(graphics,
                        wrapText(0, GloftDEHO.getString(popupTextId + popupPage - (popupHasIcon ? 1 : 0)), popupWidth - 16, false),
                        (120 - popupWidth / 2) + 8, 160, 6, 0);
            } else if (popupMode == 2 || popupMode == 4 || popupMode == 5) {
                labelSprites[0].drawTextAligned(graphics,
                        wrapText(0, GloftDEHO.getString(popupTextId + popupPage - (popupHasIcon ? 1 : 0)), popupWidth - 16, false),
                        (120 - popupWidth / 2) + 8, 160, 6, 0);
            } else if (popupMode == 3) {
                labelSprites[0].drawTextAligned(graphics,
                        wrapText(0, GloftDEHO.getString(popupTextId + popupPage - (popupHasIcon ? 1 : 0)), 48, false),
                        (120 - popupWidth / 2) + 8, 160, 6, 0);

                drawActionIcon(units[playerIndex].bubbleId, (120 + popupWidth / 2 - 8) - 14, 160);
            }

            // The "more" arrow is shown only while pages remain after the current one.
            if (popupPageCount > 1 && popupPage < popupPageCount - 1) {
                drawSprite(graphics, 39, 20, 120, 215, buttonSprites, true);
            }
        }
    }

    static final void resetPopupState() {
        if (!popupShown) {
            popupShown = true;
            setBlink(true);
        }

        if (!popupClosing) {
            int style = 0;
            // Mode 2 uses panel style 0, mode 4 uses style 4 and every other mode uses style 3.
            if (popupMode != 2) {
                style = popupMode == 4 ? 4 : 3;
            }

            drawPanel(120, 160, popupWidth, popupHeight, true, false, 0, style);
        } else {
            overlayVisible = false;
        }
    }

    static final void drawHeader(boolean goalMode, boolean smallVersion) throws Exception {
        // Static header parts are drawn only once, so needsRedraw must be cleared before
        // the next load screen.
        if (!needsRedraw) {
            drawScreenFrame(false, -1);

            fillRectColor(0, 0, 240, 96, 16777215);
            fillRectColor(0, 86, 240, 2, 8899839);
            drawLineColor(0, 96, 240, 96, 6328552);
            drawLineColor(0, 97, 240, 97, 0);

            if (!goalMode && !smallVersion) {
                labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(96), 120, 76, 17, 0, true);
            } else {
                labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(96), 240 - 4, 76, 24, 0, true);
            }

            if (goalMode) {
                // This indexes buttonSprites by levelTipCharacters, so GameData.levelIndex must be below 24.
                if (buttonSprites[19 + levelTipCharacters[LevelBuilder.currentLevel]] != null) {
                    drawSprite(graphics, 19 + levelTipCharacters[LevelBuilder.currentLevel], 0, 0, 86, buttonSprites, true);
                }
            }

            needsRedraw = true;
        }

        fillRectColor(8, 300, 224, 6, 16777215);

        // A loadProgress of 0 to 10 maps to 0 to 222 pixels, so 5 gives 111. Larger values are
        // clamped so the bar stays inside the 1-pixel frame.
        int barWidth = cursorOffset * 222 / 10;
        if (barWidth > 224 - 2) {
            barWidth = 224 - 2;
        }

        fillRectColor(8 + 1, 300 + 1, barWidth, 4, 13373970);

        // A loadProgress that is a multiple of 11, including 0, clears the tip, and it is then
        // reselected from the level index.
        if (cursorOffset % 11 == 0) {
            loadingTipId = -1;
        }

        if (loadingTipId == -1) {
            loadingTipId = 115 + LevelBuilder.currentLevel;
        }

        String tip = null;
        int tipHeight = 0;
        int lineHeight = 0;

        if (goalMode) {
            tip = wrapText(0, GloftDEHO.getString(loadingTipId), 210, false);
            tipHeight = measureText(0, GloftDEHO.getString(loadingTipId), 210, false);
            lineHeight = labelSprites[0].getLineSpacing() + (labelSprites[0].heights[0] & 255) + 1;
        }

        if (goalMode) {
            drawRoundedPanel(195, 140, 1);
        }

        if (goalMode) {
            if (loadingTipId != -1) {
                labelSprites[0].drawTextAligned(graphics, tip, 120, 195 - lineHeight / 2, 3, 0);
                labelSprites[0].drawTextAligned(graphics, GloftDEHO.getString(26 + levelTipCharacters[LevelBuilder.currentLevel]), 200, 195 + tipHeight / 2 - lineHeight / 2, 24, 1);
            }
        }
    }

    static final void setDialog(int r, int tropicalRank, int stringId, int value, boolean enabled, boolean force) {
        pendingKey = stringId;
        dialogValue = value;
        pendingTurn = force;
        clipFull = true;
    }

    static final void drawMapViewFrame(boolean hud) throws Exception {
        drawRectColor(3 + 1, 21 + 3, 231, 271, 16777215);
        if (!hud) {
            {
                graphics.setColor(0);
                graphics.drawLine(1 + 1, 161 + 3, 10 + 1, 161 + 3);
                graphics.drawLine(228 + 1, 161 + 3, 236 + 1, 161 + 3);
                graphics.drawLine(115 + 1, 30 + 3, 123 + 1, 30 + 3);
                graphics.drawLine(115 + 1, 294 + 3, 123 + 1, 294 + 3);
            }

            graphics.setColor(16270370);
            graphics.fillRect(1 + 1, 150 + 3, 10, 11);
            graphics.fillRect(228 + 1, 150 + 3, 9, 11);
            graphics.fillRect(115 + 1, 19 + 3, 9, 11);
            graphics.fillRect(115 + 1, 283 + 3, 9, 11);

            labelSprites[0].drawTextLines(graphics, "4", 1 + 1 + 3, 158 + 3, 6, 0, true);
            labelSprites[0].drawTextLines(graphics, "6", 236 + 1, 158 + 3, 10, 0, true);
            labelSprites[0].drawTextLines(graphics, "2", 120 + 1, 22 + 3, 17, 0, true);
            labelSprites[0].drawTextLines(graphics, "8", 120 + 1, 296 + 3, 33, 0, true);

            labelSprites[0].drawTextLines(graphics, "4", 4, 158 + 2, 6, 1, true);
            labelSprites[0].drawTextLines(graphics, "6", 234 + 2, 158 + 2, 10, 1, true);
            labelSprites[0].drawTextLines(graphics, "2", 119 + 1, 24, 17, 1, true);
            labelSprites[0].drawTextLines(graphics, "8", 119 + 1, 298, 33, 1, true);
        }

        graphics.setClip(0, 0, 240, 320);

        // The bottom bar is cleared once per request, and only after the full-screen clip is
        // restored.
        if (menuOpen) {
            menuOpen = false;
            fillRectColor(0, 300, 240, 20, 0);
        }
    }

    static final void drawBottomBar(boolean safe) throws Exception {
        drawTopBar(safe, 25);
    }

    static final void drawTopBar(boolean safe, int labelId) throws Exception {
        drawButton(safe, labelId, 240 - 3, 320 - 17, false);
    }

    static final void drawButton(boolean safe, int labelId, int x, int y, boolean dragging) throws Exception {
        if (safe) {
            labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(labelId), 240 - 1, 320 - 16, 10, 1, true);
        } else {
            // SpriteSet.bold is set before measuring so that SpriteSet.textWidth holds this label's
            // width.
            SpriteSet.bold = true;
            labelSprites[0].measureText(GloftDEHO.getString(labelId));
            prevPhase = SpriteSet.textWidth + 4;

            int dragShift = 0;
            if (dragging) {
                // While dragging, the button shifts left by half its width. It is otherwise
                // right-aligned at x.
                dragShift = prevPhase / 2;
            }

            {
                drawRectColor(x + 1 - dragShift - prevPhase, y, prevPhase - 3, 12, 0);
                fillRectColor(x - dragShift - prevPhase, y, prevPhase, 12, 15677029);
                labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(labelId), x + 2 - dragShift - prevPhase, y + 2, 20, 1, true);
            }
        }
    }

    static final void drawTimer() {
        if (lastMessage) {
            return;
        }

        if (units[playerIndex].effectDuration > 0) {
            {
                fillArcColor(195, 262, 36, 36, 0, 360, 16777215);
                fillArcColor(196, 263, 34, 34, 0, 360, 1089535);
                fillArcColor(199, 266, 28, 28, 0, 360, 16777215);
                // timerFrame is expected to be 1 or more. Frame 1 maps to sprite frame 7.
                drawSprite(graphics, 13, 7 + (timerFrame - 1), 212, 277, buttonSprites, true);
            }
        } else {
            // A level without a time limit opens menu 13 and stops the timer instead of drawing
            // the dial.
            openMenu(13);
            dialogOn = false;
        }
    }

    static final void drawBanner(int iconId) {
        drawBannerOffset(iconId, 0);
    }

    static final void drawBannerOffset(int iconId, int offset) {
        drawBannerBar(iconId, offset, 24);
    }

    static final void drawBannerBar(int iconId, int offset, int barHeight) {
        fillRectColor(0, 264 - offset, 240, 4, 16777215);
        fillRectColor(0, 268 - offset, 240, 32, 0);
        // The bar is centred on y 284 - offset. A height of 24 puts its top at 272.
        fillRectColor(0, 284 - barHeight / 2 - offset, 240, barHeight, 11450620);

        drawSprite(graphics, 35, iconId, -5, 296 - offset, buttonSprites, true);
    }

    static final void drawScrollingPanel(int height, int speed, int color, boolean horizontal) throws Exception {
        boolean completed = false;

        patternX = 0;
        patternY = (320 - height) / 2;

        fillRectColor(0, (320 - height) / 2, 240, height, color);

        // Sweeps a column of tiles across the band until it leaves the screen
        while (!completed) {
            int x = patternX;
            for (int y = patternY; y <= (320 - height) / 2 + height; y += 8) {
                // With horizontal set, tiles inside the central area are skipped, so only the
                // edges get the pattern.
                if (!horizontal || x <= 24 || x >= 216 || y <= 40 || y >= 216) {
                    drawSprite(graphics, 65, 0, x, y, buttonSprites, true);
                }
            }

            patternX += 5;
            patternY++;

            if (patternY - (320 - height) / 2 >= 8) {
                patternY = (320 - height) / 2;
            }

            if (patternX > 240) {
                completed = true;
            }
        }
    }

    static final void computePageWidth(int pageId) throws Exception {
        pageTextHeight = 0;
        seekRecord(pageId, 19);
        advanceRecord();

        pageFirstText = listStart;
        pageCount = levelCountEx;

        for (int i = 0; i < pageCount; i++) {
            pageTextHeight += measureText(0, GloftDEHO.getStringOfKind(pageFirstText + i, 2), 208, false);
        }

        // This sums page heights at a wrap width of 208, plus a 30-pixel gap between pages and 16
        // of padding. Three pages add 76.
        pageTextHeight += (pageCount - 1) * 30 + 16;
    }

    static final boolean handleListInput(boolean dryRun) throws Exception {
        // Movement is ignored once a choice is confirmed or in dry runs. hintShown is set only
        // when the cursor actually moves.
        if (keyStates[1] < 0 && !dialogYes && !dryRun) {
            pageCursor--;

            if (pageCursor < 0) {
                pageCursor = 0;
            } else {
                hintShown = true;
            }
        } else if (keyStates[2] < 0 && !dialogYes && !dryRun) {
            pageCursor++;

            if (pageCursor > pageCount - 1) {
                pageCursor = pageCount - 1;
            } else {
                hintShown = true;
            }
        } else if (keyStates[5] < 0) {
            // A dry run reports the key press at once. Otherwise a 1050 ms blinking confirmation
            // runs before true is returned.
            if (dryRun) {
                return true;
            } else {
                resetCursor(true);
                dialogYes = true;
                setBlink(true);
                panelX = (int) clockMillis;
            }
        }

        if (dialogYes && !dryRun) {
            blinkDue(200);

            if (elapsedSince(panelX) > 1050) {
                return true;
            }
        }

        int h = 188;
        if (pageCount == 2) {
            h = 146;
        }

        if (dryRun) {
            drawRoundedPanel(120 + 40, 73, 1 + 1);
        } else if (hintShown || dialogYes) {
            drawRoundedPanel(120 + 40, h, 1 + 1);

            if (pageCount == 2) {
                drawLineColor(24, 160, 232, 160, 13025986);
            } else {
                // The dividers sit (h - 4)/6 above and below the centre. With h at 188 they fall
                // at 130 and 190.
                drawLineColor(24,
                        160 - (h - 4) / 3 / 2,
                        232,
                        160 - (h - 4) / 3 / 2,
                        13025986);

                drawLineColor(24,
                        160 + (h - 4) / 3 / 2,
                        232,
                        160 + (h - 4) / 3 / 2,
                        13025986);
            }
        }

        if (dryRun) {
            drawSprite(graphics, 5, 40 + pageSelected, 10, 160, buttonSprites, true);

            labelSprites[0].drawTextAligned(graphics,
                    wrapText(0, GloftDEHO.getStringOfKind(pageFirstText + pageSelected, 2), 208, false),
                    24, 160, 6, 0);
        } else if (hintShown || dialogYes) {
            for (int i = 0; i < pageCount; i++) {
                // Rows split h - 4 evenly. With h at 188 and 3 pages the step is 61, and the first
                // row is centred at 98.
                int pageY = 160 - (h - 4) / 2 + i * ((h - 4) / pageCount) + ((h - 4) / pageCount) / 2;

                if (i == pageCursor - pageScroll && (!dialogYes || (dialogYes && blinkState))) {
                    fillRectColor(0, pageY - 22, 240, 44, 11131647);
                }

                drawSprite(graphics, 5, 40 + i, 10, pageY + 3, buttonSprites, true);

                labelSprites[0].drawTextAligned(graphics,
                        wrapText(0, GloftDEHO.getStringOfKind(pageFirstText + pageScroll + i, 2), 208, false),
                        24, pageY + 2, 6, 0);
            }
        }

        if (dialogYes) {
            fillRectColor(0, 320 - phaseCounter, 240, phaseCounter, 0);
        }

        // This is cleared on every call, so the list is repainted only after a move or during
        // confirmation.
        hintShown = false;

        return false;
    }

    static final void setFocusItem(int slot, int inventoryRow) {
        redrawNeeded2 = true;

        focusSlot = slot;
        animStart = inventoryRow;
        animReset = false;
    }

    static final void clearSelection() {
        redrawNeeded2 = true;

        focusSlot = -1;
        animStart = -1;
    }

    static final void drawRow(boolean selected, boolean green, int rowIndex) throws Exception {
        int rowY = 97 + rowIndex * 41;

        if (selected) {
            fillRectColor(0, rowY - 4, 240, 21, 7383280);
            labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(244 + rowIndex), 7, rowY + 2, 20, 1, true);
        }
    }

    static final void drawInfoBar(int c0, boolean drawLevel, boolean transition, boolean ready, boolean bonus, int screenAddId, int screenAdd) throws Exception {
        fillRectColor(0, 270, 240, 13, 11131647);

        // targetIndex must stay below 4, the length of rankThresholds.
        if (drawLevel && targetIndex < 4) {
            labelSprites[0].measureText(GloftDEHO.getString(265) + " " + rankThresholds[targetIndex]);

            // The white box is sized from the measured text plus 2, so it must be measured with
            // the same string that is drawn below.
            fillRectColor(0, 270, SpriteSet.textWidth + 2, 14, 16777215);

            labelSprites[0].drawTextAligned(graphics, GloftDEHO.getString(265) + " " + rankThresholds[targetIndex], 1, 271, 20, 0);
        }

        // The bonus line is skipped only when both the id and the value are -1.
        if (!(screenAddId == -1 && screenAdd == -1)) {
            labelSprites[0].drawTextAligned(graphics, GloftDEHO.getString(screenAddId) + ": +" + screenAdd, 140, 271, 20, 0);
        }

        if (!ready) {
            labelSprites[0].drawTextAligned(graphics, GloftDEHO.getString(259), 10, 296, 6, 1);
        } else if (blinkDue(500)) {
            labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(9), 10, 296, 6, 1, true);
        }

        if (bonus) {
            drawCentered(cash, 180, 288, transition);
        }
    }

    static final void drawHintBar() throws Exception {
        drawOptionRow(0);
    }

    static final void drawOptionRow(int offsetY) throws Exception {
        int iconWidth = 19;
        labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(257), 120, 213 - offsetY, 17, 1, false);

        int x = 120;
        int y = 235 - offsetY;
        // This equals 20 * slotCount - 1. Three slots give 59, and the first is centred at 100.
        int rowWidth = slotCount * iconWidth + (slotCount - 1) * (20 - iconWidth);

        if (elapsedSince(cursorCell) < 2000) {
            blinkDue(200);
        }

        // The first slot past the earned ones blinks during the first two seconds
        for (int i = 0; i < slotCount; i++) {
            // Slots below units[playerIndex].progress use frame 17 and later slots use frame 18.
            // The slot at units[playerIndex].progress alternates with blinkState before 2000 ms,
            // shows frame 18 at exactly 2000 ms and frame 17 after that.
            if (i >= units[playerIndex].progress
                    && (i != units[playerIndex].progress
                    || (elapsedSince(cursorCell) >= 2000 || !blinkState) && elapsedSince(cursorCell) <= 2000)) {
                drawSprite(graphics, 39, 18, x - rowWidth / 2 + i * 20 + 9, y, buttonSprites, true);
            } else {
                drawSprite(graphics, 39, 17, x - rowWidth / 2 + i * 20 + 9, y, buttonSprites, true);
            }
        }
    }

    static final void updateShopMenu(boolean skipFundsCheck) throws Exception {
        // This works on a copy, so the -1 marks below leave costTable unchanged for later calls.
        int[] costs = new int[costTable.length];
        for (int n = 0; n < costs.length; n++) {
            costs[n] = costTable[n];
        }
        // A nonzero enemy cooldown (knocked out) marks options 2 and 4 as -1.
        if (units[enemyIndex].cooldown != 0) {
            costs[2] = -1;
            costs[4] = -1;
        }
        if (!waiting) {
            // If even costs[0] is out of reach, the cursor is forced to entry 5, which costs 0,
            // and menu 256 opens instead of 248.
            if (units[playerIndex].money < costs[0] && !skipFundsCheck) {
                menuCursor = 5;
                drawSelectableList(256, true, 249, 6, menuCursor, -1, 0, 90, 240, true, 0, true, costs, false, true);
                return;
            }
            drawOptionListWithData(248, true, 249, 6, menuCursor, -1, 0, 90, 240, true, 0, true, costs);
            return;
        }
        // While waiting, message 255 shows for two seconds from startTime. After that, waiting
        // clears and nothing opens on this call.
        if ((int) (clockMillis - cursorRow) <= 2000) {
            drawHeaderRow(255, 0);
            return;
        }
        waiting = false;
    }

    // Returns the cost of the option, or -1 when the unit cannot afford it.
    static final int affordableCost(int unit, int option) {
        // option must be 0..5. Option 5 costs 0, so it is refused only with negative money.
        int[] costs = {10, 15, 20, 25, 30, 0};
        if (units[unit].money < costs[option]) {
            return -1;
        }
        return costs[option];
    }

    static final void drawCentered(int value, int x, int y, boolean shaky) {
        drawShakyNumber(x + drawNumber(value, 0, 5, 52, -1) / 2, y, value, 0, 5, 52, -1, shaky);
    }

    static final void drawFooterBar(int color) {
        // Later fills overlap earlier ones. The white band from y 283 shows as 2 px edges around
        // the 18 px color strip, with a 3 px black line at 305.
        fillRectColor(0, 283, 240, 22, 16777215);
        fillRectColor(0, 285, 240, 18, color);
        fillRectColor(0, 305, 240, 3, 0);
    }

    static final void drawItemCounter(int count) {
        // Nothing is drawn for a zero or negative count, or while the HUD is suppressed or
        // blocked.
        if (count > 0 && !effectsActive && !hudVisible) {
            drawPanel(182, 256, 40, 31, false, false, 0, 1);
            drawSprite(graphics, 37, 11, 222, 287, buttonSprites, true);
            fillRectColor(188, 262, 11, 16, 16777215);
            drawLineColor(189, 262, 197, 262, 12695729);
            drawLineColor(188, 263, 188, 277, 12695729);
            drawLineColor(188, 277, 198, 277, 12695729);
            drawLineColor(189, 277, 197, 277, 5832774);
            drawLineColor(198, 263, 198, 276, 7696750);
            labelSprites[0].drawTextLines(graphics, "?", 193, 271, 3, 0, true);
            labelSprites[0].drawTextLines(graphics, new StringBuffer().append("X").append(count).toString(), 201, 266, 20, 0, true);
        }
    }

    static final void drawAnimations() throws Exception {
        // A clip height of 320 - 2*clipTop keeps equal margins; clipTop 20 clips to y 20..300.
        graphics.setClip(0, clipTop, 240, 320 - 2 * clipTop);
        int found = 0;
        // Slots hold the unit index plus one for the first two units that firstLevelBlock does not list.
        // An unfilled slot stays 0 and so refers to units[0].
        byte[] slots = {0, 0};
        for (int k = 0; k < unitCount; k++) {
            if (notContains(firstLevelBlock, k) && found <= 1) {
                slots[found] = (byte) (k + 1);
                found++;
            }
        }
        AnimatedSprite spriteA = sprites[units[slots[0]].typeIds[0]];
        AnimatedSprite spriteB = sprites[units[slots[1]].typeIds[0]];
        int[] pos = {0, 0};
        LevelBuilder.getIsoPosition(units[slots[0]].pos[0], units[slots[0]].pos[1], pos);
        // The shift binds looser than the plus, so the position is stored times 256; y sits 20 px
        // below the mapped point.
        spriteA.posX = pos[0] + 0 << 8;
        spriteA.posY = pos[1] + 20 + 0 << 8;
        LevelBuilder.getIsoPosition(units[slots[1]].pos[0], units[slots[1]].pos[1], pos);
        spriteB.posX = pos[0] + 0 << 8;
        spriteB.posY = pos[1] + 20 + 0 << 8;
        graphics.setClip(0, clipTop, 240, 320 - 2 * clipTop);
        // Draw the lower sprite last so it overlaps the upper one.
        if (spriteB.posY < spriteA.posY) {
            // A unit with nonzero cooldown is not drawn, but its y still decides the order.
            if (units[slots[1]].cooldown == 0) {
                spriteB.draw(graphics);
            }
            if (units[slots[0]].cooldown == 0) {
                spriteA.draw(graphics);
            }
        } else {
            if (units[slots[0]].cooldown == 0) {
                spriteA.draw(graphics);
            }
            if (units[slots[1]].cooldown == 0) {
                spriteB.draw(graphics);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    static final void drawMainMenu(boolean drawHeader) throws Exception {
        if (drawHeader) {
            graphics.setColor(4659743);
            graphics.fillRect(0, 13, 240, 61);
            drawSprite(graphics, 69, 0, 120, 45, buttonSprites, true);
        }
        int reached;
        // With cellLevels[0] below 2, item 1 is hidden and the panel shrinks by one text line plus
        // 17 px.
        int barY = (reached = cellLevels[0] >= 2 ? 1 : 0) != 0 ? 215 : 215 - (SpriteSet.textHeight + 4) - 13;
        fillRectColor(35, 85, 170, barY, 4659743);
        drawRectColor(35, 85, 170, barY, 13571840);
        // Of the seven items, item 1 hides when the first level is below 2 and item 2 hides when
        // the extra menu is off. Later rows move up one for each hidden item; with both hidden,
        // item 3 lands in row 1 at y 135.
        for (int index = 0; index < 7; index++) {
            int row = index;
            if (reached == 0) {
                if (index == 1) {
                    continue;
                }
                if (index > 1) {
                    row--;
                }
            }
            if (!GloftDEHO.extraScreenEnabled) {
                if (index == 2) {
                    continue;
                }
                if (index > 2) {
                    row--;
                }
            }
            SpriteSet.bold = true;
            labelSprites[0].measureText(GloftDEHO.getStringOfKind(8 + index, 1));
            SpriteSet.bold = false;
            int textH = SpriteSet.textHeight;
            int y = 95 + row * 30 + 10;
            if (index == cursorGroup) {
                int bandY = y - 4 - textH / 2;
                fillRectColor(35, bandY, 170, textH + 4, 13571840);
            }
            int msg = 8 + index;
            boolean selected = index == cursorGroup;
            int align = 1;
            if (index == 2) {
                align = 2;
            }
            if (cellLevels[0] < 2 && index == 1) {
                fillRectColor(36, y - 4 - textH / 2 + 10, 169, textH + 4, 0);
            }
            labelSprites[0].drawTextLines(graphics, GloftDEHO.getStringOfKind(msg, 1), 120, y, 3, align, selected);
        }
        if (!newMarkerSeen && GloftDEHO.extraScreenEnabled && blinkDue(500)) {
            // The marker tracks item 2's row, 2 px above its text: y 163 when item 1 shows, 133
            // when it is hidden.
            drawSprite(graphics, 68, 9, 182, 95 + (2 - (reached == 0 ? 1 : 0)) * 30 - 2 + 10, buttonSprites, true);
        }
    }

    static final void drawDefaultPrompt() throws Exception {
        drawPrompt(300);
    }

    static final void drawPrompt(int msg) throws Exception {
        // The background is painted once per needsRedraw and never on screen 49, which gets a
        // black box below instead.
        if (screenId != 49 && needsRedraw) {
            needsRedraw = false;
            setLayerFrame(2, 0, helpItems);
            drawSprite(graphics, 71, 0, 0, 0, buttonSprites, true);
            setLayerFrame(3, 0, helpItems);
            drawSprite(graphics, 72, 0, 0, 160, buttonSprites, true);
            graphics.setColor(4659743);
            graphics.fillRect(0, 13, 240, 61);
            drawSprite(graphics, 69, 0, 120, 45, buttonSprites, true);
        }
        int width = 170;
        SpriteSet.bold = true;
        labelSprites[0].measureText(GloftDEHO.getString(msg));
        SpriteSet.bold = false;
        // The box is at least 170 px wide and grows to text width plus 4, centered on x 120.
        // Example: text 200 px wide gives width 204 starting at x 18.
        if (SpriteSet.textWidth + 4 > 170) {
            width = SpriteSet.textWidth + 4;
        }
        if (screenId != 49) {
            graphics.setColor(4659743);
        } else {
            graphics.setColor(0);
        }
        graphics.fillRect(120 - width / 2, 144, width, 32);
        graphics.setColor(13571840);
        graphics.drawRect(120 - width / 2, 144, width - 1, 31);
        labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(msg), 120, 148, 17, 1, true);
        labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(301), 47, 175, 36, 1, menuCursor == 0);
        labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(302), 192, 175, 40, 1, menuCursor == 1);
        SpriteSet.bold = true;
        labelSprites[0].measureText(GloftDEHO.getString(menuCursor == 0 ? 301 : 302));
        SpriteSet.bold = false;
        // Option 0 is placed by its left edge at 47 and option 1 by its right edge at 192, so the
        // arrow start is computed differently for each.
        int arrowX = menuCursor == 0 ? 47 : 192 - SpriteSet.textWidth;
        GloftDEHO.drawArrow(graphics, arrowX - 8, 174 - labelSprites[0].heights[0] + 4 + 1, 8, 16777215, false, true);
        GloftDEHO.drawArrow(graphics, arrowX + SpriteSet.textWidth - 1 + 8, 174 - labelSprites[0].heights[0] + 4 + 1, 8, 16777215, false, false);
        // Left wraps 0 to 1; right wraps 1 to 0.
        if (keyStates[3] < 0) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 1;
                return;
            }
        } else if (keyStates[4] < 0) {
            menuCursor++;
            menuCursor %= 2;
        }
    }

    static final void drawOptionsMenu() throws Exception {
        graphics.setClip(0, 90, 240, 140);
        int firstText = 77;
        int itemCount = 4;
        // Loop state 167 swaps in a three-item menu starting at text 289. In it, row 2 uses text
        // 25 and rows 0 and 1 show on/off values.
        if (subState == 167) {
            firstText = 289;
            itemCount = 3;
        }
        if (screenInvalidated) {
            fillRectColor(0, 90, 240, 140, 0);
            drawLineColor(0, 90, 240, 90, 13571840);
            drawLineColor(0, 229, 240, 229, 13571840);
        }
        for (int row = 0; row < itemCount; row++) {
            int textId = firstText + row;
            int valueId = -1;
            if (subState == 167) {
                if (row == 2) {
                    textId = 25;
                }
                if (row == 0) {
                    if ((keyStates[4] < 0 || keyStates[3] < 0) && row == cursorGroup) {
                        // prevRow -1 matches no row, which forces the toggled row to repaint this
                        // frame.
                        prevRow = -1;
                        soundEnabled = !soundEnabled;
                        if (!soundEnabled) {
                            GloftDEHO.stopPlayer();
                        } else {
                            GloftDEHO.playSound(2, 0, 1);
                        }
                    }
                    valueId = soundEnabled ? 156 : 157;
                }
                if (row == 1) {
                    if ((keyStates[4] < 0 || keyStates[3] < 0) && row == cursorGroup) {
                        prevRow = -1;
                        optionValues[1] = (optionValues[1] + 1) % 2;
                    }
                    valueId = optionValues[1] == 1 ? 156 : 157;
                }
            }
            String rowText = GloftDEHO.getString(textId);
            SpriteSet.bold = row == cursorGroup;
            // The label is measured with the fifteen-space pad, so labelWidth marks where the
            // value starts in the combined string.
            labelSprites[0].measureText(new StringBuffer().append(rowText).append("               ").toString());
            int labelWidth = SpriteSet.textWidth;
            if (valueId != -1) {
                rowText = new StringBuffer().append(rowText).append("               ").append(GloftDEHO.getString(valueId)).toString();
            }
            labelSprites[0].measureText(rowText);
            // Rows are 140/5 = 28 px apart, at y 118, 146, 174 and 202.
            int y = 90 + (row + 1) * 140 / 5;
            SpriteSet.bold = false;
            int changed = prevRow != cursorGroup ? 1 : 0;
            // Only rows whose highlight changed are repainted, unless screenInvalidated repaints the
            // whole panel. The old row's band is cleared to black.
            if (row == cursorGroup && (screenInvalidated || changed != 0)) {
                fillRectColor(0, y - SpriteSet.textHeight / 2 - 2 - 1, 240, SpriteSet.textHeight + 1 + 1, 13571840);
            }
            if (changed != 0 && row == prevRow) {
                fillRectColor(0, 90 + (prevRow + 1) * 140 / 5 - SpriteSet.textHeight / 2 - 2 - 1, 240, SpriteSet.textHeight + 1 + 1, 0);
            }
            if (screenInvalidated || changed != 0 && (row == prevRow || row == cursorGroup)) {
                labelSprites[0].drawTextLines(graphics, rowText, 180, y, 10, 1, row == cursorGroup);
            }
            if (subState == 167 && row != 2 && (screenInvalidated || changed != 0)) {
                // The arrows bracket the value. The left one sits 6 px before the value start; the
                // right one lands at x 186, since the width terms cancel to 180 + 6.
                GloftDEHO.drawArrow(graphics, 180 - SpriteSet.textWidth + labelWidth - 4 - 2, y + 2 - 4, 8, 16777215, false, true);
                GloftDEHO.drawArrow(graphics, 180 - SpriteSet.textWidth + labelWidth + (SpriteSet.textWidth - labelWidth) + 4 + 2, y + 2 - 4, 8, 16777215, false, false);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    static final boolean canInterrupt() {
        // Pausing is refused in these loop and screen states, during dialogs or while locked, and
        // until sprite 39's frames are loaded.
        if (subState != 46 && subState != 173 && subState != 47 && subState != 48 && screenId != 9 && screenId != 21 && screenId != 58 && screenId != 49 && !inDialog && !locked
                && buttonSprites != null && buttonSprites[39] != null && buttonSprites[39].sprite != null && buttonSprites[39].sprite.images != null) {
            return true;
        }
        return false;
    }

    static final void enterPauseScreen(int first, int second) throws Exception {
        if (!canInterrupt()) {
            return;
        }
        // The arguments, toggle and cursor group are kept in pauseArgs[0..3] before being reset
        // below, so pauseArgs needs at least four slots.
        pauseArgs[0] = first;
        pauseArgs[1] = second;
        pauseArgs[2] = stateInitialized ? 1 : 0;
        pauseArgs[3] = cursorGroup;
        unloadStep = -100;
        // Screen 49 makes canInterrupt refuse, so repeated calls do nothing while this screen is
        // up.
        screenId = 49;
        stateInitialized = false;
        cursorGroup = 0;
        subState = 113;
        GloftDEHO.pauseAudio(0);
    }

    static final boolean isAvailable(boolean flag) {
        return true;
    }

    // Reveals or hides the content in ten horizontal slices over time; true once finished.
    static final boolean drawBlindsTransition(int x, int y, int width, int height, int slices, int start, int frame, int style, boolean closing, int mode, boolean centered) {
        // Each slice starts changing step*50 ms after start and takes 300 ms. With closing false,
        // slices start fully shown and shrink in order 0 to 9. With closing true, they start empty
        // and grow in reverse, so slice 0 begins at 500 ms and ends at 800 ms, which is when the
        // method returns true.
        int sliceHeight = height / slices;
        for (int slice = 0; slice < 10; slice++) {
            int step;
            if (!closing) {
                graphics.setClip(0, y - (centered ? height / 2 : 0) + slice * sliceHeight, 240, sliceHeight);
                step = slice;
            } else {
                graphics.setClip(0, y - (centered ? height / 2 : 0) + slice * sliceHeight, 240, 0);
                step = 10 - slice;
            }
            if (elapsedSince(start) > step * 50) {
                int visible;
                if (!closing) {
                    // Example: a 20 px slice 150 ms past its step time shows 20 - 20*150/300 = 10
                    // px.
                    visible = sliceHeight - sliceHeight * (elapsedSince(start) - step * 50) / 300;
                } else {
                    visible = sliceHeight * (elapsedSince(start) - step * 50) / 300;
                }
                graphics.setClip(0, y - (centered ? height / 2 : 0) + (slice + 1) * sliceHeight - visible, 240, visible);
            }
            if (mode == 0) {
                graphics.drawImage(hudImages[frame], x, y, style);
            } else if (mode == 1) {
                drawSprite(graphics, style, frame, x, y, buttonSprites, true);
            } else if (mode == 2) {
                fillRectColor(x, y, width, height, style);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        if (elapsedSince(start) > 800) {
            return true;
        }
        return false;
    }

    static final void drawScreenFrame(boolean withTitle, int titleId, int textGroup) throws Exception {
        // The overloads default headerHeight to 26, the footer to on and the text group to 1.
        drawScreenFrame(withTitle, titleId, 26, true, textGroup);
    }

    static final void drawScreenFrame(boolean withTitle, int titleId) throws Exception {
        drawScreenFrame(withTitle, titleId, 26, true, 1);
    }

    static final void drawScreenFrame(boolean withTitle, int titleId, int headerHeight, boolean withFooter) throws Exception {
        drawScreenFrame(withTitle, titleId, headerHeight, withFooter, 1);
    }

    static final void drawScreenFrame(boolean withTitle, int titleId, int headerHeight, boolean withFooter, int textGroup) throws Exception {
        // Draw order matters: the stripe at y 14 goes over the header, and the footer goes over
        // the bottom of the 292 px body.
        fillRectColor(0, 0, 240, headerHeight, 16777215);
        fillRectColor(0, headerHeight, 240, 2, 0);
        fillRectColor(0, headerHeight + 2, 240, 292, 11131647);
        fillRectColor(0, 14, 240, 3, 8703487);
        if (withFooter) {
            fillRectColor(0, 294, 240, 17, 16777215);
            fillRectColor(0, 296, 240, 13, 6328552);
            fillRectColor(0, 311, 240, 2, 0);
        }
        if (withTitle) {
            if (withFooter) {
                drawSprite(graphics, 53, 3, 0, 296, buttonSprites, true);
            }
            if (titleId != -1) {
                labelSprites[0].drawTextLines(graphics, GloftDEHO.getStringOfKind(titleId, textGroup), 120, headerHeight / 2 - 4, 3, 0, true);
            }
        }
    }

    // Cycles through the queued hints, two seconds each.
    static final void drawHintTicker() throws Exception {
        // Each queue entry packs three bytes. Bits 0-7 hold the first icon, bits 8-15 the second
        // icon (99 means none) and bits 16-23 the text id. Example: 0x0A6305 gives icon 5, no
        // second icon and text 10. A zero entry draws nothing and leaves the index where it is.
        if (animReset) {
            animReset = false;
            animStart = (int) clockMillis;
        }
        currentAnim = animQueue[animIndex];
        if (currentAnim != 0) {
            int firstIcon = currentAnim & 0xff;
            int secondIcon = currentAnim >> 8 & 0xff;
            int textId = currentAnim >> 16 & 0xff;
            // Two icons sit 10 px either side of x 21, at 11 and 31; a single icon sits at 21.
            itemGap = secondIcon != 99 ? 10 : 0;
            drawSprite(graphics, 36, firstIcon, 21 - itemGap, 301, buttonSprites, true);
            if (secondIcon != 99) {
                drawSprite(graphics, 36, secondIcon, 21 + itemGap, 301, buttonSprites, true);
            }
            labelSprites[0].drawTextAligned(graphics, GloftDEHO.getStringOfKind(textId, 1), 46, 301, 6, 0);
            if (elapsedSince(animStart) > 2000) {
                animIndex++;
                // The queue wraps at animCount, not at the array length.
                if (animIndex == animCount) {
                    animIndex = 0;
                }
                animReset = true;
            }
        }
    }

    static final boolean drawLevelSelect(boolean active, int level, boolean showResult) throws Exception {
        if (active && !scrolling && level == -1) {
            if (keyStates[1] < 0) {
                scrollBase = -1;
                scrollStarted = false;
                setBlink(true);
                // At group 4 with offset 3, moving up switches the group at once with no
                // animation. Otherwise only the offset drops, and it never goes below 0.
                if (cursorGroup == 4 && cursorOffset == 3) {
                    scrollBase = 0;
                    cursorGroup--;
                    cursorCell = findSelectedIndex(cursorGroup);
                    clipFull = false;
                    scrollStarted = true;
                } else {
                    cursorOffset--;
                    if (cursorOffset < 0) {
                        cursorOffset = 0;
                    }
                }
            } else if (keyStates[2] < 0) {
                scrollBase = 1;
                scrollStarted = false;
                setBlink(true);
                // Moving down from offset 3 likewise switches the group without animation. In
                // other cases scrollBase stays 1 and the animation starts below.
                if (cursorGroup < 4 && cursorOffset == 3) {
                    scrollBase = 0;
                    cursorGroup++;
                    cursorCell = findSelectedIndex(cursorGroup);
                    clipFull = false;
                    scrollStarted = true;
                }
            }
            if (keyStates[3] < 0 && lockFlags[cursorGroup] != 0) {
                cursorCell--;
                setBlink(true);
            } else if (keyStates[4] < 0 && lockFlags[cursorGroup] != 0) {
                cursorCell++;
                setBlink(true);
            }
            // A scroll that would leave groups 0..4 is cancelled.
            if (cursorGroup + scrollBase < 0 || cursorGroup + scrollBase > 4) {
                clipFull = true;
                scrollStarted = true;
                scrollBase = 0;
            }
            // Left and right can push cursorCell past either end of the group's cells, so it is
            // clamped back.
            if (cursorCell < 0 || cursorCell > cellIds[cursorGroup].length - 1) {
                cursorCell = cursorCell < 0 ? 0 : cellIds[cursorGroup].length - 1;
            }
            // Only levels with nonzero progress can be chosen. cursorCell is replaced by the level
            // id and selectedLevel gets that id minus one. This is the only path that returns
            // true.
            if (keyStates[5] < 0 && getCellLevel(cellIds[cursorGroup][cursorCell]) != 0) {
                cursorCell = cellIds[cursorGroup][cursorCell];
                LevelBuilder.currentLevel = cursorCell - 1;
                return true;
            }
            if (!scrollStarted) {
                scrolling = true;
                scrollStarted = true;
                phaseTimeout = (int) clockMillis;
            }
        }
        if (scrolling) {
            graphics.setClip(0, 29, 240, 169);
        } else {
            graphics.setClip(0, 0, 240, 320);
        }
        if (level == -1) {
            drawScreenFrame(true, 15);
        } else {
            drawScreenFrame(true, -1);
        }
        if (level == -1) {
            fillRectColor(216, 0, 24, 14, 1599728);
            drawSprite(graphics, 53, 6, 228, 0, buttonSprites, true);
            drawLineColor(0, 14, 240, 14, 8703487);
            labelSprites[0].drawTextLines(graphics, new StringBuffer().append("").append(completionPercent).toString(), 231, 3, 24, 1, true);
            labelSprites[0].drawTextLines(graphics, "%", 232, 4, 20, 1, false);
        }
        if (active) {
            if (level == -1) {
                int scrollOffset = 0;
                // Each group row is 78 px and a scroll lasts 300 ms. Moving down, the offset runs
                // from 0 to -78; moving up, it runs from -78 to 0. Example: 150 ms into a down
                // scroll gives -39.
                if (scrollBase != 0) {
                    if (scrollBase == 1) {
                        scrollOffset = -1 * scrollBase * 78 * elapsedSince(phaseTimeout) / 300;
                    } else {
                        scrollOffset = -78 + -1 * scrollBase * 78 * elapsedSince(phaseTimeout) / 300;
                    }
                    // The scroll is committed only after a full row, or after the offset passes
                    // zero when going up. Only then do cursorGroup and its default cell change.
                    if (Math.abs(scrollOffset) > 78 || scrollBase == -1 && scrollOffset > 0) {
                        scrollOffset = 0;
                        cursorGroup += scrollBase;
                        cursorCell = findSelectedIndex(cursorGroup);
                        clipFull = false;
                        scrolling = false;
                        if (scrollBase == 1) {
                            if (cursorGroup < 3) {
                                cursorOffset = cursorGroup;
                            } else {
                                cursorOffset = 3;
                            }
                        }
                        scrollBase = 0;
                    }
                }
                // The third row is drawn only while scrolling, as it slides into view; at rest two
                // rows show.
                for (int row = 0; row < 3; row++) {
                    if (scrolling || row < 2) {
                        drawCardRow(row, row + cursorOffset == cursorGroup, -1, scrollOffset, false);
                    }
                }
            } else {
                // locateCell changes cursorGroup and cursorCell, so both are saved and restored
                // around the result view.
                byte savedGroup = cursorGroup;
                int savedCell = cursorCell;
                locateCell(level);
                cursorOffset = cursorGroup - 1;
                if (!showResult) {
                    drawCardRow(1, true, cursorCell, 0, false);
                } else {
                    // With a limit of 1, the new value shows once levelReady is set; with a larger
                    // limit it shows after one second. The effect fires only once, and only if the
                    // value changed.
                    if (levelLimit == 1 && levelReady || levelLimit > 1 && elapsedSince(lastEventTime) > 1000) {
                        if (!promptShown && lastCellLevel != levelLimit) {
                            promptShown = true;
                            playIfSoundOn(6, 0, 1);
                            buttonPressed = true;
                        }
                        // level is 1-based here, so level 3 writes cellLevels[2].
                        cellLevels[level - 1] = (byte) lastCellLevel;
                        retryFlag = true;
                    } else {
                        cellLevels[level - 1] = (byte) levelLimit;
                        buttonPressed = false;
                    }
                    drawCardRow(1, true, -1, 0, true);
                }
                cursorGroup = savedGroup;
                cursorCell = (byte) savedCell;
            }
        }
        if (active && level == -1 && !scrolling) {
            // Example: cell 2 in visible row 1 puts the marker at x 154, y 177.
            drawSprite(graphics, 68, 4, 93 + cursorCell * 21 + 19, 70 + (cursorGroup - cursorOffset) * 78 + 19 + 10, buttonSprites, true);
        }
        if (!scrolling) {
            drawRoundedPanel(248, 36, 2);
        }
        if (active && !scrolling) {
            if (lockFlags[cursorGroup] == 1) {
                byte prevGroup = 0;
                int prevCell = 0;
                if (level != -1) {
                    prevGroup = cursorGroup;
                    prevCell = cursorCell;
                }
                locateCell(level);
                if (level == -1) {
                    labelSprites[0].drawTextLines(graphics, new StringBuffer().append("#").append(cellIds[cursorGroup][cursorCell]).toString(), 2, 243, 20, 0, false);
                } else {
                    labelSprites[0].drawTextLines(graphics, new StringBuffer().append("#").append(level).toString(), 2, 243, 20, 0, false);
                }
                if (isInSelection(cellIds[cursorGroup][cursorCell])) {
                    drawSprite(graphics, 68, 10, 2, 254, buttonSprites, true);
                }
                if (getCellLevel(cellIds[cursorGroup][cursorCell]) != 0) {
                    if (level == -1) {
                        // Level names start at text 21, so level id 1 reads text 21.
                        labelSprites[0].drawTextLines(graphics, wrapText(0, GloftDEHO.getStringOfKind(21 + cellIds[cursorGroup][cursorCell] - 1, 1), 120, false), 130, 249, 3, 0, true);
                    } else {
                        labelSprites[0].drawTextLines(graphics, wrapText(0, GloftDEHO.getStringOfKind(21 + level - 1, 1), 120, false), 130, 249, 3, 0, true);
                    }
                } else {
                    labelSprites[0].drawTextLines(graphics, GloftDEHO.getStringOfKind(6, 1), 130, 249, 3, 0, false);
                }
                if (level != -1) {
                    cursorGroup = prevGroup;
                    cursorCell = (byte) prevCell;
                }
            } else {
                labelSprites[0].drawTextLines(graphics, GloftDEHO.getStringOfKind(6, 1), 120, 249, 3, 0, false);
            }
        }
        if (!scrolling) {
            if (level == -1) {
                labelSprites[0].drawTextLines(graphics, GloftDEHO.getStringOfKind(45, 1), 59, 298, 24, 0, false);
                labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(266 + playerRank), 61, 298, 20, 1, false);
            } else {
                labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(303), 1, 298, 20, 1, true);
            }
        }
        if (!scrolling) {
            drawHintTicker();
        }
        if (!scrolling && level == -1) {
            drawBottomBar(true);
        }
        // The arrows are drawn after the clip reset so they stay visible outside the scroll clip.
        graphics.setClip(0, 0, 240, 320);
        if (level == -1) {
            if (cursorGroup < 4) {
                drawSprite(graphics, 68, 7, 120, 210, buttonSprites, true);
            }
            if (cursorGroup > 0) {
                drawSprite(graphics, 68, 8, 120, 44, buttonSprites, true);
            }
            drawTabMarkers();
        }
        return false;
    }

    static byte[][] helpPages = {
            {3, 18, 17, 99},
            {3, 13, 15, 13},
            {4, 16, 15, 13, 16},
            {3, 98, 97, 13}
    };

    static final void drawCardRow(int group, boolean focused, int selCell, int yOffset, boolean lit) throws Exception {
        if (!needsRedraw) {
            // animStart restarts only on the first draw after needsRedraw is cleared, which starts
            // the slide-in.
            needsRedraw = true;
            animStart = (int) clockMillis;
        }
        // 1 while the row's lockFlags entry is still 0; markUnlockedRow sets the entry to 1.
        int locked = (lockFlags[group + cursorOffset] == 0) ? 1 : 0;
        byte cardType = levelGroupInfo[group + cursorOffset][0];
        byte cellCount = levelGroupInfo[group + cursorOffset][1];
        // Rows sit 78 px apart from y 70, shifted by yOffset. Example: group 1 with no offset
        // gives top 148.
        int top = 70 + (group * 78) + yOffset;
        // The list window runs from y 70 to 198; every branch below restores this clip after
        // widening it.
        graphics.setClip(0, 70, 240, 128);
        fillRectColor(0, top, 240, 37, 16777215);
        fillRectColor(0, top + 37, 240, focused ? 4 : 1, 0);
        fillRectColor(0, top + 15, 240, 18, focused ? 16092595 : 8703487);
        if (focused) {
            fillRectColor(0, top - 1, 240, 15, 16113664);
            fillRectColor(0, ((top + 37) - 4) + 1, 240, 3, 16113664);
            drawLineColor(0, top + 37, 240, top + 37, 6328552);
        }
        if (rowHasSelected(group + cursorOffset)) {
            drawSprite(graphics, 68, 10, 203, (top - 8) - 2, buttonSprites, true);
        }
        if (!focused) {
            setLayerFrame(4, 0, helpItems);
            drawSprite(graphics, 53, 5, 0, top + 15, buttonSprites, true);
            if (locked == 0) {
                int x = 0;
                int clipH = (top + 37 - 29);
                // The clip starts at y 29, so the height is capped at 169 to end at the window's
                // bottom edge, 198.
                if (top + 37 > 198) {
                    clipH = 169;
                }
                graphics.setClip(0, 29, 240, clipH);
                drawSprite(graphics, cardType, 0, x - 8, (top + 37) + 12, buttonSprites, true);
                graphics.setClip(0, 70, 240, 128);
            }
        } else {
            int barW;
            // The focus bar slides in 20 px over 150 ms after animStart. Example: 75 ms gives
            // 10 px.
            if ((barW = (20 * elapsedSince(animStart)) / 150) > 20) {
                barW = 20;
            }
            fillRectColor((0 + barW) - 21, top + 15, 21, 21, 15816848);
            setLayerFrame(4, 1, helpItems);
            drawSprite(graphics, 53, 5, 0 + barW, top + 15, buttonSprites, true);
            if (locked == 0) {
                graphics.setClip(0, 29, 240, (top + 37 - 29) + 1);
                drawSprite(graphics, cardType, 0, -9, (top + 37) + 12, buttonSprites, true);
                graphics.setClip(0, 70, 240, 128);
            }
        }
        if (locked != 0) {
            drawSprite(graphics, 68, 3, 120, ((top + 9) + 15) + 1, buttonSprites, true);
            graphics.setClip(0, 70, 240, 128);
        }
        labelSprites[0].drawTextLines(graphics, GloftDEHO.getStringOfKind(16 + (group + cursorOffset), 1), 148, (top + 1) + 2, 17, 0, focused);
        if (locked == 0) {
            int row = cellCount - 1;
            while (row >= 0) {
                int level = getCellLevel(cellIds[group + cursorOffset][row]);
                int isCursor;
                // While the row is focused the cursor cell is skipped here and drawn last below,
                // so its larger frame overlaps its neighbours.
                if (((isCursor = ((row == cursorCell && group + cursorOffset == cursorGroup && level != 0) ? 1 : 0)) == 0) || !focused) {
                    drawCell(row, group + cursorOffset, top, level, focused, isCursor != 0 && selCell == -1, selCell == row);
                }
                row--;
            }
            if (focused && getCellLevel(cellIds[group + cursorOffset][cursorCell]) >= 1) {
                drawCell(cursorCell, group + cursorOffset, top, getCellLevel(cellIds[group + cursorOffset][cursorCell]), true, selCell == -1, selCell == cursorCell);
            }
        }
        setLayerFrame(4, 0, helpItems);
        if (!clipFull) {
            graphics.setClip(0, 0, 240, 320);
        }
    }

    static final void setCellLevel(int cell, int score, boolean updateLimit) {
        int level = getCellLevel(cell);
        if (updateLimit) {
            levelLimit = level;
        }
        // Levels only ever rise: below 75 gives 2, 75 to 89 gives 3, 90 and up gives 4, each only
        // if the current level is not already higher. Example: a cell at 3 scored 60 stays 3.
        if (score < 75 && level <= 2) {
            cellLevels[cell - 1] = 2;
        } else if (score >= 75 && score < 90 && level <= 3) {
            cellLevels[cell - 1] = 3;
        } else if (score >= 90 && level <= 4) {
            cellLevels[cell - 1] = 4;
        }
        scoreSaved = false;
        hintShown = false;
        saveSlot(true, true);
        // Read back after saving so it reflects the raised level.
        lastCellLevel = getCellLevel(cell);
    }

    static final void markCellOne(int cell) {
        cellLevels[cell - 1] = 1;
        saveProgress(true);
    }

    /**
     * Cell ids are 1-based, so id 0 would index -1 and throw.
     */
    static final int getCellLevel(int cell) {
        return cellLevels[cell - 1];
    }


    static final void drawCell(int col, int group, int y, int mode, boolean selected, boolean lit, boolean pulse) throws Exception {
        if (pulse) {
            // The interval passed depends on the current blink phase; while the pulsing cell is in
            // its off phase it is not drawn at all.
            blinkDue(blinkState ? 750 : 500);
        }
        if (!pulse || blinkState) {
            // Cells are 21 px apart from x 93. Example: col 2 starts at 135 and its white backing
            // at 133.
            fillRectColor(93 + (col * 21) - 2, y + 15, 23, 21, 16777215);
            int color = 12040119;
            if (getCellLevel(cellIds[group][col]) != 0) {
                if (!selected) {
                    if (lit) {
                        color = 16777215;
                    } else {
                        color = 8703487;
                    }
                } else if (lit) {
                    color = 16777215;
                } else {
                    color = 16092595;
                }
            }
            fillRectColor(93 + (col * 21), (y + 15) + 1, 19, 19, color);
            if (getCellLevel(cellIds[group][col]) >= 1) {
                int offset;
                if (lit) {
                    offset = 0;
                } else {
                    offset = 1;
                }
                if (getCellLevel(cellIds[group][col]) == 1) {
                    drawRectColor(93 + (col * 21) - 2, (y + 15) - 1, 23, 23, 0);
                    fillRectColor(93 + (col * 21) - 2, (y + 15) - 1, 23, 23, 16777215);
                    drawRectColor((93 + (col * 21) - 2) + offset, ((y + 15) - 1) + offset, ((23 - (2 * offset)) - 1), ((23 - (2 * offset)) - 1), 16113664);
                } else if (lit) {
                    drawRectColor(93 + (col * 21) - 1, y + 15, 20, 20, 16113664);
                }
            }
            // mode 0 draws the lock icon and stops; mode 1 animates until done; modes 2 and up
            // select frame mode - 2.
            if (mode == 0) {
                drawSprite(graphics, 68, 3, (93 + (col * 21)) + 9, ((y + 15) - 1) + 9 + 3, buttonSprites, true);
                return;
            } else if (mode == 1) {
                drawSprite(graphics, lit ? 70 : 68, lit ? 2 : 1, (93 + (col * 21)) + 9, ((y + 15) - 1) + 9, buttonSprites, true);
                if (spriteDone(lit ? 70 : 68)) {
                    levelReady = true;
                    // buttonPressed is consumed once, drawing a single white flash circle.
                    if (buttonPressed) {
                        buttonPressed = false;
                        fillArcColor(((93 + (col * 21)) + 9) - 15, (((y + 15) - 1) + 9) - 15, 30, 30, 0, 360, 16777215);
                        return;
                    }
                }
            } else {
                setLayerFrame(13, mode - 2, helpItems);
                drawSprite(graphics, 74, 1, (93 + (col * 21)) + 9, (y + 15) + 9 + 2, buttonSprites, true);
                if (buttonPressed) {
                    levelReady = true;
                    buttonPressed = false;
                    fillArcColor(((93 + (col * 21)) + 9) - 15, (((y + 15) - 1) + 9) - 15, 30, 30, 0, 360, 16777215);
                }
            }
        }
    }

    static final void updateOptions() throws Exception {
        int dir = 0;
        if (keyStates[1] < 0) {
            dir = -1;
        } else if (keyStates[2] < 0) {
            dir = 1;
        }
        cursorRow = clampStep(cursorRow, dir, 0, 1, false);
        // Row 0 toggles soundEnabled and starts or stops sound to match; row 1 flips
        // optionValues[1].
        if (keyStates[4] < 0 || keyStates[3] < 0) {
            if (cursorRow == 0) {
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    playIfSoundOn(0, 0, 1);
                } else {
                    GloftDEHO.stopPlayer();
                }
            } else {
                // Toggles between 0 and 1; any other stored value becomes 0 or 1.
                optionValues[1] = (optionValues[1] + 1) % 2;
            }
        }
        drawScreenFrame(true, 11);
        drawRoundedPanel(160, 106, 2);
        // This 16 px shift must be undone before drawBottomBar.
        graphics.translate(0, 16);
        fillRectColor(0, ((133 + (cursorRow * 26)) - 5) - 3, 240, 13, 16092595);
        drawSprite(graphics, 68, 5, 122, (133 + (cursorRow * 26)) - 2, buttonSprites, true);
        drawSprite(graphics, 68, 6, 164, (133 + (cursorRow * 26)) - 2, buttonSprites, true);
        labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(289), 108, 133, 10, cursorRow == 0 ? 1 : 0, cursorRow == 0);
        labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(soundEnabled ? 156 : 157), 130 + (cursorRow == 0 ? 10 : 0) + 3, 133, 3, cursorRow == 0 ? 1 : 0, cursorRow != 0);
        labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(290), 108, 160, 10, cursorRow == 1 ? 1 : 0, cursorRow == 1);
        labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(optionValues[1] == 1 ? 156 : 157), 130 + (cursorRow == 1 ? 10 : 0) + 3, 160, 3, cursorRow == 1 ? 1 : 0, cursorRow != 1);
        graphics.translate(0, -16);
        drawBottomBar(true);
    }

    static final void drawPrompt() throws Exception {
        switch (subState) {
            case 106:
                labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(303), 1, 319, 36, 1, true);
                return;
            default:
                return;
        }
    }

    static final void updateHelp() throws Exception {
        if (screenInvalidated || justResumed) {
            helpFullRedraw = true;
        }
        int dir = 0;
        if (keyStates[3] < 0) {
            dir = -1;
            helpFullRedraw = true;
        } else if (keyStates[4] < 0) {
            dir = 1;
            helpFullRedraw = true;
        }
        cursorRow = clampStep(cursorRow, dir, 0, helpPages.length - 1, true);
        int col;
        // The first byte of a helpPages row is its entry count; codes 97, 98 and 99 are drawn
        // specially, and any other code is a frame of sprite 36.
        byte count = helpPages[cursorRow][0];
        int textOffset = 0;
        // Each group uses count + 1 string ids, a title followed by one per entry. Example:
        // cursorRow 2 skips (3+1)+(3+1) ids, giving 280.
        for (col = 0; col < cursorRow; col++) {
            textOffset += helpPages[col][0] + 1;
        }
        int textId = 272 + textOffset;
        // When nothing changed, only the 66 px header is redrawn; helpFullRedraw forces a full redraw and
        // is cleared at the end.
        if (!helpFullRedraw) {
            graphics.setClip(0, 0, 240, 66);
        }
        drawScreenFrame(true, 81, 0);
        graphics.setClip(0, 0, 240, 320);
        int wavePhase;
        // wavePhase runs 0 to 254 and repeats every second.
        int shift = GloftDEHO.fromFixed(GloftDEHO.lookupSin((wavePhase = ((255 * elapsedSince(animStart)) / 1000) % 255) * 3));
        if (cursorRow > 0) {
            drawSprite(graphics, 68, 5, 30 + shift, 46, buttonSprites, true);
        }
        if (cursorRow < helpPages.length - 1) {
            drawSprite(graphics, 68, 6, 210 - shift, 46, buttonSprites, true);
        }
        labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(textId), 120, 48, 3, 0, true);
        if (helpFullRedraw) {
            drawRoundedPanel(166, 200, 2);
            // Entries share 220 px evenly. Example: 3 entries give 55 px steps.
            int cellH = 220 / (count + 1);
            for (col = 0; col < count; col = col + 1) {
                if (helpPages[cursorRow][col + 1] != 0) {
                    switch (helpPages[cursorRow][col + 1]) {
                        case 97:
                            drawButton(false, 25, 70, (66 + ((col + 1) * cellH)) - 6 - 10, true);
                            break;
                        case 98:
                            drawButton(false, 304, 62, (66 + ((col + 1) * cellH)) - 6 - 10, true);
                            break;
                        case 99:
                            setLayerFrame(13, 2, helpItems);
                            drawSprite(graphics, 73, 0, 40, (66 + ((col + 1) * cellH)) - 10, buttonSprites, true);
                            break;
                        default:
                            drawSprite(graphics, 36, helpPages[cursorRow][col + 1], 40, (66 + ((col + 1) * cellH)) - 10, buttonSprites, true);
                            break;
                    }
                }
                labelSprites[0].drawTextAligned(graphics, wrapText(0, GloftDEHO.getString(textId + (col + 1)), 155, false), 80, (66 + ((col + 1) * cellH)) - 10, 6, 0);
            }
        }
        helpFullRedraw = false;
        drawBottomBar(true);
    }

    static final void drawVersionScreen() throws Exception {
        drawScreenFrame(true, 13);
        drawRoundedPanel(160, 106, 2);
        String text = GloftDEHO.getStringOfKind(currentAnim, 1);
        // Page 48 also shows the MIDlet-Version attribute of the application descriptor.
        if (currentAnim == 48) {
            text = new StringBuffer().append(text).append("\n").append(GloftDEHO.app.getAppProperty("MIDlet-Version")).toString();
        }
        labelSprites[0].drawTextWithCodes(graphics, text, 120, 160, 3, 0, 1);
        labelSprites[0].measureText(text);
        // Each page stays 2000 ms plus 100/3 ms per pixel of text height, read after measureText.
        // Example: 60 px gives 4000 ms.
        if (elapsedSince(animStart) > 2000 + ((100 * SpriteSet.textHeight) / 3)) {
            if (!needsRedraw) {
                lastEventTime = (int) clockMillis;
                needsRedraw = true;
            }
            if (drawBlindsTransition(0, 160 - (SpriteSet.textHeight / 2), 240, SpriteSet.textHeight, 8, lastEventTime, -1, 16316664, true, 2, false)) {
                needsRedraw = false;
                animStart = (int) clockMillis;
                currentAnim++;
                // Pages cycle from 47 to 76 and then back to 47.
                if (currentAnim == 77) {
                    currentAnim = 47;
                }
            }
        }
        drawBottomBar(true);
    }

    /**
     * Cell id r+1 has its prerequisite ids in cellGroups[r], where -1 is an empty slot. A locked
     * cell (level 0) whose prerequisites are all at level 2 or more becomes level 1. A row with no
     * real prerequisites unlocks at once.
     */
    static final void rebuildUnlocked() {
        fillBytes(unlockedIds, 0);
        int count = 0;
        for (int row = 0; row < cellGroups.length; row++) {
            if (getCellLevel(row + 1) == 0) {
                int col;
                int ok = 1;
                for (col = 0; col < cellGroups[row].length; col++) {
                    // Cells unlocked earlier in this same pass are only at level 1, so they never
                    // satisfy a later cell's prerequisite here.
                    if (cellGroups[row][col] != -1 && getCellLevel(cellGroups[row][col]) < 2) {
                        ok = 0;
                        break;
                    }
                }
                if (ok != 0) {
                    markUnlockedRow(row + 1);
                    markCellOne(row + 1);
                    // Only the first cell unlocked in a pass becomes the selection, and only when
                    // none is set (-1).
                    if (selectedLevel == -1) {
                        selectedLevel = row + 1;
                        locateCell(selectedLevel);
                    }
                    // unlockedIds holds five ids, so a sixth unlock in one pass would throw
                    // ArrayIndexOutOfBoundsException.
                    unlockedIds[count] = (byte) (row + 1);
                    count++;
                }
            }
        }
        popupTextId = 0;
    }

    static final void markUnlockedRow(int id) {
        int row;
        int col;
        for (row = 0; row < cellIds.length; row = row + 1) {
            // Only the first matching row that is not yet flagged is marked; the search stops
            // there.
            if (lockFlags[row] != 1) {
                col = 0;
                while (col < cellIds[row].length) {
                    if (cellIds[row][col] == id) {
                        lockFlags[row] = 1;
                        return;
                    }
                    col++;
                }
            }
        }
    }

    static final void locateCell(int id) {
        for (int row = 0; row < cellIds.length; row++) {
            for (int col = 0; col < cellIds[row].length; col++) {
                if (cellIds[row][col] == id) {
                    cursorGroup = (byte) row;
                    cursorCell = col;
                    return;
                }
            }
        }
    }

    /**
     * True when the row holds an id unlocked by the last rebuild; drawCardRow then shows a badge
     * for it.
     */
    static final boolean rowHasSelected(int row) {
        for (int col = 0; col < cellIds[row].length; col++) {
            if (isInSelection(cellIds[row][col])) {
                return true;
            }
        }
        return false;
    }

    static final boolean isInSelection(int id) {
        for (int idx = 0; idx < unlockedIds.length; idx++) {
            if (unlockedIds[idx] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the cursor to the first level-1 cell. The offset follows the group but is capped at 3,
     * so group 4 shows in the second visible slot.
     */
    static final void resetCursor() {
        for (int row = 0; row < cellIds.length; row++) {
            for (int col = 0; col < cellIds[row].length; col++) {
                if (getCellLevel(cellIds[row][col]) == 1) {
                    cursorGroup = (byte) row;
                    cursorCell = col;
                    cursorOffset = 0;
                    if (cursorGroup == 4) {
                        cursorOffset = cursorGroup - 1;
                        return;
                    } else if (cursorGroup > 0) {
                        cursorOffset = cursorGroup;
                        return;
                    } else {
                        return;
                    }
                }
            }
        }
        // With no level-1 cell anywhere, the cursor falls back to group 0, cell 0.
        cursorOffset = 0;
        cursorGroup = 0;
        cursorCell = 0;
    }

    static final int findSelectedIndex(int row) {
        for (int col = 0; col < cellIds[row].length; col++) {
            if (getCellLevel(cellIds[row][col]) == 1) {
                return col;
            }
        }
        // Also returns 0 when the row has no level-1 cell, so that case looks like a match in
        // column 0.
        return 0;
    }

    static final void drawTabMarkers() {
        // The tab markers assume exactly five groups.
        for (int tab = 0; tab < 5; tab++) {
            if (tab == cursorGroup) {
                fillRectColor(3 + (tab * 7), 19, 5, 5, 0);
                fillRectColor((3 + (tab * 7)) - 1, 18, 5, 5, 16113664);
            } else {
                drawRectColor(3 + (tab * 7), 19, 3, 3, 12040119);
                fillRectColor(3 + (tab * 7), 19, 3, 3, 8703487);
            }
        }
    }

    static final void computeProgress() {
        int count = 0;
        for (int idx = 0; idx < cellLevels.length; idx++) {
            if (getCellLevel(idx + 1) >= 2) {
                count++;
            }
        }
        // Progress is taken out of 24 cells with integer division. Example: 7 cleared cells give
        // 29.
        completionPercent = (count * 100) / 24;
    }

    static final void updateParticles() {
        if (!eventIntroDone) {
            for (int k = 0; k < 2; k++) {
                makeRandomParticle();
            }
        }
        // each entry packs x, y, kind and frame into one int, a byte each
        for (int idx = 0; idx < effectTable.length; idx++) {
            if (effectTable[idx] != 0 && effectTable[idx] != 0) {
                int x = (effectTable[idx] >> 24) & 255;
                int y = (effectTable[idx] >> 16) & 255;
                int kind = (effectTable[idx] >> 8) & 255;
                int life = effectTable[idx] & 255;
                switch (kind) {
                    case 0:
                        drawSprite(graphics, 15, 0 + life, x, y, buttonSprites, true);
                        break;
                    case 1:
                        drawSprite(graphics, 15, 5 + life, x, y, buttonSprites, true);
                        break;
                    case 2:
                        drawArcColor(x - ((2 * life) / 2), y - ((1 * life) / 2), 2 * life, 1 * life, 0, 360, 13032425);
                        break;
                }
                // Frames 0 to 4 are drawn, then the slot is freed.
                if (++life >= 5) {
                    effectTable[idx] = 0;
                } else {
                    effectTable[idx] = ((x & 255) << 24) | ((y & 255) << 16) | ((kind & 255) << 8) | (life & 255);
                }
            }
        }
    }

    static final void makeRandomParticle() {
        // 99 marks that no slot was found, which assumes the table has fewer than 99 entries.
        int slot = 99;
        for (int k = 0; k < effectTable.length; k++) {
            if (effectTable[k] == 0) {
                slot = k;
                break;
            }
        }
        if (slot != 99) {
            int blocked = 0;
            int packed = 0;
            int px = GloftDEHO.randomRange(0, 240);
            int py = GloftDEHO.randomRange(20, 280);
            for (int idx = 0; idx < LevelBuilder.sprites.length; idx++) {
                // No particle spawns inside the screen bounds of entities whose first data value
                // is 2. Bounds are shifted by the scroll and by 20 px down; a blocked spot leaves
                // the slot at 0.
                if (LevelBuilder.spriteData[idx][0] + 1 == 3 && px >= LevelBuilder.spriteBounds[idx][0] - LevelBuilder.cameraX && px <= LevelBuilder.spriteBounds[idx][2] - LevelBuilder.cameraX && py >= (LevelBuilder.spriteBounds[idx][1] - LevelBuilder.cameraY) + 20 && py <= (LevelBuilder.spriteBounds[idx][3] - LevelBuilder.cameraY) + 20) {
                    blocked = 1;
                    break;
                }
            }
            if (blocked == 0) {
                packed = (((px & 255) << 24) | ((py & 255) << 16) | ((GloftDEHO.randomRange(0, 3) & 255) << 8)) | 0;
            }
            effectTable[slot] = packed;
        }
    }

    static final int computeRandomKind(int lane) throws Exception {
        int edgePos;
        int type;
        // Rolls 0..3 pick the top edge (type 3) and roll 4 the right edge (type 4).
        if (GloftDEHO.randomRange(0, 5) <= 3) {
            edgePos = GloftDEHO.randomRange(0, 121);
            type = 3;
        } else {
            edgePos = GloftDEHO.randomRange(0, 161);
            type = 4;
        }
        // The low byte packs side and lane as lane + 3 * side, and updateSparks splits it with /3
        // and %3, so lane must stay within 0..2. The top byte is a position that updateSparks
        // doubles: along the top edge for type 3, down the right edge for type 4.
        return (((edgePos & 255) << 24) | ((GloftDEHO.randomRange(-10, 11) & 255) << 16) | 0) | ((lane + (3 * (type - 3))) & 255);
    }

    static final void addParticle(int lane) throws Exception {
        // activeEffects must always match the number of non-zero slots; clearSparks resets both
        // together. This cap is 40, and ambient sparks stop at 25.
        if (activeEffects < 40 && !eventIntroDone) {
            int j;
            int entry = computeRandomKind(lane);
            for (j = 0; j < sparkSlots.length; j++) {
                if (sparkSlots[j] == 0) {
                    sparkSlots[j] = entry;
                    activeEffects++;
                    return;
                }
            }
        }
    }

    static final void updateSparks() throws Exception {
        for (int idx = 0; idx < sparkSlots.length; idx++) {
            if (sparkSlots[idx] != 0) {
                int edgePos = (sparkSlots[idx] >> 24) & 255;
                // The offset was stored as a signed byte (-10 to 10), so it is read back signed.
                int driftJitter = (byte) (sparkSlots[idx] >> 16);
                int drift = 30 + driftJitter;
                int progress = (sparkSlots[idx] >> 8) & 255;
                int side = (sparkSlots[idx] & 255) / 3;
                int lane = (sparkSlots[idx] & 255) % 3;
                int x0;
                int y0;
                int x1;
                int y1;
                if (side == 0) {
                    x0 = edgePos * 2;
                    y0 = 0;
                    x1 = x0 - drift;
                    y1 = 320;
                } else {
                    x0 = 240;
                    y0 = edgePos * 2;
                    x1 = 240 - drift;
                    y1 = y0 + 320;
                }
                int scale;
                // Each streak is 30, 40 or 50 px long by lane, laid along the path direction
                // (drift, 320); 102400 is 320 squared. Example: drift 30, lane 0 gives a root of
                // 321, scale 9, w 2 and h 28.
                int w = (scale = ((30 + (10 * lane)) * 100) / GloftDEHO.integerSqrt((drift * drift) + 102400)) * drift / 100;
                int h = (scale * 320) / 100;
                int px = x0 - ((progress * (x0 - x1)) / 100);
                int py = y0 - ((progress * (y0 - y1)) / 100);
                switch (lane) {
                    case 0:
                        drawLineColor(px, py, px + w, py - h, 7116726);
                        break;
                    case 1:
                        drawLineColor(px, py, px + w, py - h, 8893136);
                        break;
                    case 2:
                        drawLineColor(px, py, px + w, py - h, 13032425);
                        break;
                }
                int nextProgress;
                // Lanes advance 7, 9 or 11 percent per frame; past 100 the slot is freed and the
                // count drops.
                if ((nextProgress = progress + (7 + (2 * lane))) > 100) {
                    activeEffects--;
                    sparkSlots[idx] = 0;
                } else {
                    sparkSlots[idx] = ((((edgePos & 255) << 24) | ((driftJitter & 255) << 16)) | ((nextProgress & 255) << 8)) | ((lane + (3 * side)) & 255);
                }
            }
        }
        // After the event ends, eventOverlay stays true until every spark has left the screen.
        if (eventIntroDone) {
            eventOverlay = false;
            for (int idx = 0; idx < sparkSlots.length; idx++) {
                if (sparkSlots[idx] != 0) {
                    eventOverlay = true;
                    return;
                }
            }
        }
    }

    static final void maybeSpawnSpark() throws Exception {
        if (activeEffects < 25 && !effectsEnabled) {
            int entry = computeRandomKind(GloftDEHO.randomRange(0, 3));
            for (int idx = 0; idx < sparkSlots.length; idx++) {
                if (sparkSlots[idx] == 0) {
                    sparkSlots[idx] = entry;
                    activeEffects++;
                    return;
                }
            }
        }
    }

    static final void clearSparks() {
        for (int idx = 0; idx < sparkSlots.length; idx++) {
            sparkSlots[idx] = 0;
        }
        effectsActive = false;
        activeEffects = 0;
    }


	
	
	
	


	// Each effect slot packs x, y, progress and (side * 3 + count) into one int, one byte each.
	static final void updateEffects(boolean clipTop, int limitY, boolean clipBottom) throws Exception {
		if (clipTop) {
			// This is the 240x280 band below the top 20 rows. With clipBottom set, the full 240x320
			// clip is restored after the loop.
			graphics.setClip(0, 20, 240, 280);
		}
		for (int index = 0; index < sparkSlots.length; index++) {
			if (sparkSlots[index] != 0) {
				int baseX = 'ÿ' & sparkSlots[index] >> 24;
				// The offset byte is signed (-10 to 10), as computeRandomKind stores it.
				int baseY = (byte) (sparkSlots[index] >> 16);
				int drawY = 30 + baseY + 20;
				int progress = 'ÿ' & sparkSlots[index] >> 8;
				int side = (255 & sparkSlots[index]) / 3;
				int count = (255 & sparkSlots[index]) % 3;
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
					sparkSlots[index] = (baseX & 255) << 24 | (baseY & 255) << 16 | (progress & 255) << 8
							| 255 & (count + 3 * side);
				} else {
					activeEffects--;
					sparkSlots[index] = 0;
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
			for (int index = 0; index < sparkSlots.length; index++) {
				if (sparkSlots[index] != 0) {
					effectsActive = true;
					return;
				}
			}
		}
	}

	static final void resetWheel(int mode) {
		// mode 1 starts at speed 0 to ramp up; any other mode starts at 70 to ramp down.
		focusSlot = GloftDEHO.randomRange(0, 179);
		itemSelection = focusSlot;
		patternX = (int) clockMillis;
		if (mode == 1) {
			timerFrame = 0;
		} else {
			timerFrame = 70;
		}
		wheelStopped = false;
	}

	static final void drawTitleGrid(int y, int offsetX) {
		if (y - 20 < 296 - otherUnitIndex) {
			// LevelBuilder.levelImage is drawn twice, 256 pixels apart, so it wraps horizontally by
			// activeUnitIndex. The anchor 20 is TOP | LEFT.
			graphics.setClip(0, y, 256 - activeUnitIndex + offsetX, 2);
			graphics.drawImage(LevelBuilder.levelImage, -activeUnitIndex + offsetX, 20 - otherUnitIndex, 20);
			graphics.setClip(offsetX + 256 - activeUnitIndex, y, activeUnitIndex + 2 * offsetX, 2);
			graphics.drawImage(LevelBuilder.levelImage, 256 - activeUnitIndex + offsetX, 20 - otherUnitIndex, 20);
		} else {
			// Rows past 296 - otherUnitIndex take their pixels from a second copy placed at 316 -
			// otherUnitIndex, and the clip starts one row higher.
			graphics.setClip(0, y - 1, 256 - activeUnitIndex + offsetX, 2);
			graphics.drawImage(LevelBuilder.levelImage, -activeUnitIndex + offsetX, 20 + (280 - otherUnitIndex) + 16, 20);
			graphics.setClip(offsetX + 256 - activeUnitIndex, y - 1, activeUnitIndex + 2 * offsetX, 2);
			graphics.drawImage(LevelBuilder.levelImage, 256 - activeUnitIndex + offsetX, 20 + (280 - otherUnitIndex) + 16, 20);
		}
	}

	static final void spinWheel(int dir) throws Exception {
		for (int y = 20 + buttonState; y <= 300; y += 2) {
			drawTitleGrid(y, slotCount);
			// The offset is computed after drawing, so each row uses the angle of the row above
			// it. The first row reuses the offset left from the previous call.
			slotCount = GloftDEHO.lookupSin(itemSelection) * timerFrame >> 8;
			itemSelection = (itemSelection + 16) % 360;
		}
		// The start angle moves 30 degrees per call, so the wave shifts between frames rather than
		// standing still.
		focusSlot = (focusSlot + 30) % 360;
		itemSelection = focusSlot;
		if (dir == -1) {
			// The speed ramps linearly over 1500 of the units elapsedSince returns: down from 70
			// when dir is -1, up from 0 otherwise. 750 gives 35 either way.
			timerFrame = 70 - 70 * elapsedSince(patternX) / 1500;
		} else {
			timerFrame = 70 * elapsedSince(patternX) / 1500;
		}
		// Integer division keeps timerFrame inside 0..70 until 70 * elapsed / 1500 reaches 71,
		// which first happens at 1522.
		if (timerFrame > 70 || timerFrame < 0) {
			wheelStopped = true;
		}
		graphics.setClip(0, 0, 240, 320);
	}

	static final boolean waitForPath(int tileX, int tileY) {
		// Setup runs only while pendingTurn is false. These methods never clear it, so the next
		// run needs it reset first.
		if (!pendingTurn) {
			busyFlag = false;
			pageCount = (int) clockMillis;
			int[] screen = { 0, 0 };
			// Tile coordinates are shifted left by 6 (64 per tile) before conversion; the + 20
			// adds the top band.
			LevelBuilder.getIsoPosition(tileX << 6, tileY << 6, screen);
			pageTextHeight = screen[0];
			pageFirstText = screen[1] + 20;
			LevelBuilder.sprites[LevelBuilder.heroSpriteIndex + 3].frame = 0;
			pendingTurn = true;
		}
		int remaining = pageFirstText - 50 * elapsedSince(pageCount) / 1000;
		graphics.setClip(0, 20, 240, 280);
		drawSprite(graphics, LevelBuilder.heroSpriteIndex + 3, 17, pageTextHeight, remaining, LevelBuilder.sprites, true);
		graphics.setClip(0, 0, 240, 320);
		// The sprite rises at 50 pixels per unit of 1000 elapsed. With pageFirstText 170, true is
		// first returned at 3420.
		if (remaining < 0) {
			return true;
		}
		return false;
	}

	static final boolean finishPathStep(int tileX, int tileY) {
		if (!pendingTurn) {
			pageCount = (int) clockMillis;
			int[] screen = { 0, 0 };
			LevelBuilder.getIsoPosition(tileX << 6, tileY << 6, screen);
			pageTextHeight = screen[0];
			pageFirstText = screen[1] + 20;
			LevelBuilder.sprites[LevelBuilder.heroSpriteIndex + 3].frame = 0;
			pendingTurn = true;
		}
		int elapsed = 50 * elapsedSince(pageCount) / 1000;
		graphics.setClip(0, 20, 240, 280);
		drawSprite(graphics, LevelBuilder.heroSpriteIndex + 3, 17, pageTextHeight, elapsed, LevelBuilder.sprites, true);
		graphics.setClip(0, 0, 240, 320);
		// This is the reverse of waitForPath: the sprite descends from y 0 at 50 per 1000 until it
		// reaches pageFirstText. busyFlag is left untouched.
		if (elapsed >= pageFirstText) {
			return true;
		}
		return false;
	}

	static final boolean waitForTarget(int unit) {
		// The first call only sets up and returns false without drawing. busyFlag is set only
		// when the sprite leaves the top of the screen.
		if (!pendingTurn) {
			busyFlag = false;
			pageCount = (int) clockMillis;
			units[unit].updateScreenPos();
			pageTextHeight = units[unit].screenPos[0];
			pageFirstText = units[unit].screenPos[1] - 15;
			LevelBuilder.sprites[LevelBuilder.heroSpriteIndex + 3].frame = 0;
			pendingTurn = true;
		} else {
			graphics.setClip(0, 20, 240, 280);
			int remaining = pageFirstText - 50 * elapsedSince(pageCount) / 1000;
			drawSprite(graphics, LevelBuilder.heroSpriteIndex + 3, 17, pageTextHeight, remaining, LevelBuilder.sprites, false);
			graphics.setClip(0, 0, 240, 320);
			if (remaining < 0) {
				busyFlag = true;
				return true;
			}
		}
		return false;
	}

	static final void unloadSprite(int index, int slot, SpriteSet[] spriteGroup, AnimatedSprite[] frames) {
		unloadGroupSlot(index, slot, spriteGroup, frames, 0);
	}

	static final void unloadGroupSlot(int index, int slot, SpriteSet[] spriteGroup, AnimatedSprite[] frames, int group) {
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
		// The step counter is unloadStep. Step 6 only collects garbage and logs, step 7 falls into
		// the empty default, and a call made at -1 does nothing but move the counter back to 0.
		switch (unloadStep) {
		case 0:
			SpriteSet.pixelBuffer = null;
			sectionCommandCounts = null;
			actionWeights = null;
			hitRect = null;
			markerPositions = null;
			dataEw = null;
			touchMaskA = null;
			touchMaskB = null;
			hudCodes = null;
			firstLevelBlock = null;
			secondLevelBlock = null;
			thirdLevelBlock = null;
			fourthLevelBlock = null;
			lastLevelBlock = null;

			// With keep set, the effect slots, bubbles and their related flags and data survive
			// this step.
			if (!keep) {
				sparkSlots = null;
				bubbles = null;
				dataIg = null;
				unitFlags = null;
				pipeTiles = null;
				cutsceneSlotShown = null;
				flagsKp = null;
				slotSpriteIds = null;
			}

			boardCards = null;
			pairValues = null;
			symbolPool = null;
			flippedCards = null;
			reelResults = null;
			reelOffsets = null;
			reelSymbols = null;
			cutsceneActorShown = null;
			cellInfo = null;
			slotTable = null;
			LevelBuilder.spriteShapes = null;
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
				GloftDEHO.stringCache0 = null;
				GloftDEHO.stringData0 = null;
				GloftDEHO.stringOffsets0 = null;
				GloftDEHO.stringOffsets1 = null;
				GloftDEHO.stringOffsets2 = null;
				GloftDEHO.stringCache1 = null;
				GloftDEHO.stringData1 = null;
				GloftDEHO.stringData2 = null;
				GloftDEHO.stringCache2 = null;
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
				helpItems = new SpriteSet[14];
				System.gc();
				if (buttonSprites != null) {
					buttonSprites = null;
				}
				buttonSprites = new AnimatedSprite[75];
				if (pack8Sheets != null) {
					pack8Sheets = null;
				}
				pack8Sheets = new SpriteSet[7];
				if (barSprites != null) {
					barSprites = null;
				}
				barSprites = new SpriteSet[17];
				if (GameCanvas.cards != null) {
					GameCanvas.cards = null;
				}
				GameCanvas.cards = new SpriteSet[6];
				menuItems = null;
				pack11Sheets = null;
				break;
			} else {
				// These pairs mirror the createSprite calls of loadStageA, loadStageB, loadStageD
				// and loadStageE. Keep them in step with those calls.
				unloadSprite(0, 13, pack8Sheets, buttonSprites);
				unloadSprite(0, 14, pack8Sheets, buttonSprites);
				unloadSprite(4, 15, pack8Sheets, buttonSprites);
				unloadSprite(3, 51, pack8Sheets, buttonSprites);
				unloadSprite(3, 52, pack8Sheets, buttonSprites);
				unloadSprite(5, 65, pack8Sheets, buttonSprites);
				unloadSprite(1, 64, pack8Sheets, buttonSprites);
				unloadSprite(2, 67, pack8Sheets, buttonSprites);
				unloadSprite(6, 66, pack8Sheets, buttonSprites);
				unloadSprite(16, 35, barSprites, buttonSprites);
				unloadSprite(3, 41, GameCanvas.cards, buttonSprites);
				unloadSprite(5, 53, GameCanvas.cards, buttonSprites);
				unloadSprite(13, 73, helpItems, buttonSprites);
				unloadSprite(13, 74, helpItems, buttonSprites);
			}
			break;
		case 5:
			LevelBuilder.unloadLevel();
			LevelBuilder.cellData = null;
			LevelBuilder.levelMapData = null;
			LevelBuilder.groundGrid = null;
			LevelBuilder.decorGrid = null;
			LevelBuilder.cellOwners = null;
			LevelBuilder.tileGridSlots = null;
			LevelBuilder.leftEdges = null;
			LevelBuilder.rightEdges = null;
			LevelBuilder.slotCells = null;
			LevelBuilder.slotPositions = null;
			LevelBuilder.slotRoutes = null;
			LevelBuilder.slotFlags = null;
			LevelBuilder.routePartInfo = null;
			LevelBuilder.spawnOffsets = null;
			LevelBuilder.spriteData = null;
			break;
		case 7:
			// A failure to close is ignored, so the step counter still advances and the arrays
			// below are still reallocated.
			try {
				GloftDEHO.closeResource();
			} catch (Exception ex) {
			}
			SpriteSet.instance = null;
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
		ScreenUtil.log(new StringBuffer().append("MASSIVE UNLOAD MINIGAME=").append(keep).append(" STEP ").append(unloadStep)
				.toString());
		unloadStep++;
		// Eight steps, 0 to 7, then -1.
		if (unloadStep == 8) {
			unloadStep = -1;
		}
	}

	static final void loadStageAFull() throws Exception {
		loadStageA(true);
	}

	static final void loadStageA(boolean full) throws Exception {
		// In each run of loads from one archive, the first call passes true as the sixth argument
		// and the last passes true as the seventh. Keep that pairing when adding or reordering
		// layers.
		loadLayerWithFrames(0, 0, pack8Sheets, "/8", 1, true, false, full);
		loadLayer(1, 0, pack8Sheets, "/8", false, false, full);
		loadLayer(2, 0, pack8Sheets, "/8", false, false, full);
		loadLayerWithFrames(3, 0, pack8Sheets, "/8", 1, false, false, full);
		loadLayerWithFrames(4, 0, pack8Sheets, "/8", 1, false, false, full);
		loadLayerWithFrames(5, 0, pack8Sheets, "/8", 1, false, false, full);
		loadLayerWithFrames(6, 0, pack8Sheets, "/8", 1, false, true, full);
		if (full) {
			createSprite(0, 13, pack8Sheets, buttonSprites);
			createSprite(0, 14, pack8Sheets, buttonSprites);
			createSprite(4, 15, pack8Sheets, buttonSprites);
			createSprite(3, 51, pack8Sheets, buttonSprites);
			createSprite(3, 52, pack8Sheets, buttonSprites);
			createSprite(5, 65, pack8Sheets, buttonSprites);
			createSprite(1, 64, pack8Sheets, buttonSprites);
			createSprite(2, 67, pack8Sheets, buttonSprites);
			createSprite(6, 66, pack8Sheets, buttonSprites);
		}
		System.gc();
	}

	static final void loadStageBFull() throws Exception {
		loadStageB(true);
	}

	static final void loadStageB(boolean full) throws Exception {
		GloftDEHO.openResource("/13");
		loadingGroup = true;
		for (int index = 0; index < 16; index++) {
			// Only layer indices listed in secondLevelBlock are loaded. Layers 11 and 13 take 2
			// frames, and activeGroup is set before each of them.
			if (!notContains(secondLevelBlock, index)) {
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
		GloftDEHO.openResource("/14");
		loadLayerWithFrames(0, 0, GameCanvas.cards, "/14", 1, false, false, full);
		loadLayer(1, 0, GameCanvas.cards, "/14", false, false, full);
		loadLayerWithFrames(2, 0, GameCanvas.cards, "/14", 1, false, false, full);
		loadLayerWithFrames(3, 0, GameCanvas.cards, "/14", 1, false, false, full);
		loadLayerWithFrames(5, 0, GameCanvas.cards, "/14", 2, false, false, full);
		GloftDEHO.closeResource();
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
		barSprites = new SpriteSet[17];
		if (GameCanvas.cards != null) {
			GameCanvas.cards = null;
		}
		GameCanvas.cards = new SpriteSet[6];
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
		loadLayerWithFrames(0, 0, pack11Sheets, "/11", 1, true, false, full);
		loadLayerWithFrames(1, 0, pack11Sheets, "/11", 1, false, true, full);
		activeGroup = 2;
		loadLayerWithFrames(13, 0, helpItems, "/12", 4, true, true, full);
		setLayerFrame(13, 2, helpItems);
		loadLayerWithFrames(7, 0, barSprites, "/13", 1, true, true, full);
		if (full) {
			createSprite(0, 56, pack11Sheets, buttonSprites);
			createSprite(0, 57, pack11Sheets, buttonSprites);
			createSprite(0, 58, pack11Sheets, buttonSprites);
			createSprite(1, 59, pack11Sheets, buttonSprites);
			createSprite(1, 60, pack11Sheets, buttonSprites);
			createSprite(1, 61, pack11Sheets, buttonSprites);
			createSprite(1, 62, pack11Sheets, buttonSprites);
			createSprite(1, 63, pack11Sheets, buttonSprites);
			createSprite(13, 73, helpItems, buttonSprites);
			createSprite(7, 26, barSprites, buttonSprites);
		}
		System.gc();
	}

	static final void loadStageEFull() throws Exception {
		loadStageE(true);
	}

	static final void loadStageE(boolean full) throws Exception {
		GloftDEHO.openResource("/12");
		loadLayerWithFrames(0, 0, helpItems, "/12", 1, false, false, full);
		loadLayerWithFrames(1, 1, helpItems, "/12", 1, false, false, full);
		loadLayerWithFrames(2, 0, helpItems, "/12", 1, false, false, full);
		loadLayerWithFrames(3, 0, helpItems, "/12", 1, false, false, full);
		loadLayerWithFrames(4, 0, helpItems, "/12", 2, false, false, full);
		loadLayerWithFrames(13, 0, helpItems, "/12", 4, false, false, full);
		GloftDEHO.closeResource();
		arrows = new SpriteSet[14];
		bannerSprites = new AnimatedSprite[14];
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
		GloftDEHO.closeResource();
		arrows[5].buildImagesRange(0, 0, -1, -1);
		arrows[6].buildImagesRange(0, 0, -1, -1);
		arrows[12].buildImagesRange(0, 0, -1, -1);
		arrows[13].buildImagesRange(0, 0, -1, -1);
		for (int index = 0; index < 5; index++) {
			arrows[7 + index].buildImagesRange(0, 0, -1, -1);
		}
		GloftDEHO.openResource("/14");
		// The throwaway arrays are sized like cards and barSprites so each layer index lands in
		// the same slot before it is moved into helpItems.
		SpriteSet[] groupA = new SpriteSet[6];
		loadLayerWithFrames(2, 0, groupA, "/14", 1, false, false, full);
		helpItems[5] = groupA[2];
		GloftDEHO.closeResource();
		GloftDEHO.openResource("/13");
		SpriteSet[] groupB = new SpriteSet[17];
		loadLayerWithFrames(16, 0, groupB, "/13", 1, false, false, full);
		helpItems[12] = groupB[16];
		GloftDEHO.openResource("/13");
		SpriteSet[] groupC = new SpriteSet[17];
		loadLayerWithFrames(0, 0, groupC, "/13", 1, false, false, full);
		loadLayerWithFrames(1, 0, groupC, "/13", 1, false, false, full);
		loadLayerWithFrames(2, 0, groupC, "/13", 1, false, false, full);
		loadLayerWithFrames(3, 0, groupC, "/13", 1, false, false, full);
		loadLayerWithFrames(6, 0, groupC, "/13", 1, false, false, full);
		loadLayerWithFrames(4, 0, groupC, "/13", 1, false, false, full);
		GloftDEHO.closeResource();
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
				pathPoints = null;
			}
			// pathPoints holds pathSegments - 1 interior points and pathControls one per segment,
			// so these sizes allow at most 4 segments.
			pathPoints = new int[3][2];
			if (pathControls != null) {
				pathControls = null;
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
		pathEndX = pathStartXBase + (363 * GloftDEHO.lookupCos(endAngle) >> 8);
		pathEndYAlt = pathEndY - (363 * GloftDEHO.lookupSin(endAngle) >> 8);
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
		// The local t is what is left of the same division that gives pathSegment, so the two
		// agree at every boundary. With 3 segments and progress 1000: segment 1, t = (3000 -
		// 2000) * 64 / 2000 = 32, where 64 is a full segment; progress 666 gives segment 0, t 63.
		pathSegment = progress * pathSegments / 2000;
		int t = (progress * pathSegments - pathSegment * 2000) * 64 / 2000;
		if (pathSegment == 0) {
			GloftDEHO.computeBlend(pathStartXBase, pathEndY, pathControls[pathSegment][0], pathControls[pathSegment][1],
					pathPoints[pathSegment][0], pathPoints[pathSegment][1], t);
			// boardCols and pathPosY follow the straight chord of the segment, not the curve.
			// drawPathMarker draws the ellipse there, below the sprite drawn on the curve.
			boardCols = pathStartXBase + (pathPoints[pathSegment][0] - pathStartXBase) * t / 64;
			pathPosY = pathEndY + (pathPoints[pathSegment][1] - pathEndY) * t / 64;
		} else if (pathSegment == pathSegments - 1) {
			GloftDEHO.computeBlend(pathPoints[pathSegment - 1][0], pathPoints[pathSegment - 1][1],
					pathControls[pathSegment][0], pathControls[pathSegment][1], pathEndX, pathEndYAlt, t);
			boardCols = pathPoints[pathSegment - 1][0] + (pathEndX - pathPoints[pathSegment - 1][0]) * t / 64;
			pathPosY = pathPoints[pathSegment - 1][1] + (pathEndYAlt - pathPoints[pathSegment - 1][1]) * t / 64;
		} else {
			GloftDEHO.computeBlend(pathPoints[pathSegment - 1][0], pathPoints[pathSegment - 1][1],
					pathControls[pathSegment][0], pathControls[pathSegment][1], pathPoints[pathSegment][0],
					pathPoints[pathSegment][1], t);
			boardCols = pathPoints[pathSegment - 1][0] + (pathPoints[pathSegment][0] - pathPoints[pathSegment - 1][0])
					* t / 64;
			pathPosY = pathPoints[pathSegment - 1][1] + (pathPoints[pathSegment][1] - pathPoints[pathSegment - 1][1])
					* t / 64;
		}
		// computeBlend leaves its point in GloftDEHO.blendX and GloftDEHO.blendY. These must be
		// read after the call and before anything else calls it.
		pathDrawX = GloftDEHO.blendX;
		pathDrawY = GloftDEHO.blendY;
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
    /**
     * Value at x on the line through (x1, y1) and (x2, y2); e.g. (0, 10) and (10, 30) at 5
     * give 20. Equal x coordinates return 0 instead of dividing by zero, and the division
     * truncates toward zero.
     */
    static final int interpolate(int x1, int y1, int x2, int y2, int x) {
        if (x1 == x2) {
            return 0;
        } else {
            return ((y1 - y2) * x + (x1 * y2 - x2 * y1)) / (x1 - x2);
        }
    }

    static final void drawFooter() throws Exception {
        drawSprite(graphics, 13, 0, 120, 280, buttonSprites, true);
        if (baseIndex && blinkDue(500)) {
            labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(149), 120 + 6, 280 + 6, 20, 0, true);
            labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(149), 120 + 5, 280 + 5, 20, 1, true);
        }
    }

    /**
     * Places the view so the selected unit and its target offset fit between 40-pixel margins,
     * centred in 240 by 280, with a further 20 taken off vertically.
     */
    static final void centerView(int lookAhead, boolean bothBranches) {
        int[] origin = {0, 0};
        LevelBuilder.getIsoPosition(units[playerIndex].pos[0], units[playerIndex].pos[1], origin);
        origin[0] += LevelBuilder.cameraX;
        origin[1] += LevelBuilder.cameraY + 20;
        int[] target;
        if (!bothBranches) {
            target = units[playerIndex].predictPath(2 * lookAhead, false);
        } else {
            // With bothBranches set, the target is the midpoint of the two part offsets.
            target = units[playerIndex].predictPathFrom(2 * lookAhead, false, 0);
            int[] target2 = units[playerIndex].predictPathFrom(2 * lookAhead, false, 1);
            target[0] = (target[0] + target2[0]) / 2;
            target[1] = (target[1] + target2[1]) / 2;
        }

        if (target[0] >= 0) {
            int half;
            // Spare width is split on both sides; e.g. a target 100 to the right gives half = 30,
            // so the unit lands at x 70 and the target at 170. When the span is too wide, the unit
            // is pinned 40 pixels from the left edge.
            if ((half = (240 - target[0] - 80) / 2) >= 0) {
                panelX = origin[0] - half - 40;
            } else {
                panelX = origin[0] - 40;
            }
        } else {
            int half;
            // With the target to the left, the target takes the left margin and the unit ends up
            // on the right; if the span is too wide, the unit sits 40 pixels from the right edge.
            if ((half = (240 + target[0] - 80) / 2) >= 0) {
                panelX = origin[0] + target[0] - half - 40;
            } else {
                panelX = origin[0] + 40 - 240;
            }
        }

        if (target[1] >= 0) {
            int half;
            if ((half = (280 - target[1] - 80) / 2) >= 0) {
                panelY = origin[1] - half - 40 - 20;
            } else {
                panelY = origin[1] - 40 - 20;
            }
        } else {
            int half;
            if ((half = (280 + target[1] - 80) / 2) >= 0) {
                panelY = origin[1] + target[1] - half - 40 - 20;
            } else {
                panelY = origin[1] + 40 - 280 - 20;
            }
        }

        // cameraTargetX and cameraTargetY receive a copy of the computed panel position.
        cameraTargetX = panelX;
        cameraTargetY = panelY;
        dirty = false;
        LevelBuilder.needsRedraw = true;
    }


    /**
     * Resource "/1" holds level blocks, each opened by 254 followed by 0. Block levelIndex (0-based)
     * starts with a length byte, and that length minus 2 is the number of byte pairs read into
     * levelScript. The scan goes on to the 255 end marker even after the block is read.
     */
    static final void loadLevel(int levelIndex) throws Exception {
        gridSize = 0;
        GloftDEHO.openResource("/1");
        lastEventTime = 0;
        int currentBlock = 0;
        int value = 0;
        boolean afterMarker = false;
        GloftDEHO.seekEntry(0);
        while (value != 255) {
            value = readNumber();
            if (afterMarker && value == 0) {
                if (currentBlock == levelIndex) {
                    int pairCount = readNumber();
                    pairCount -= 2;
                    cellInfo = null;
                    if (cellInfo != null) {
                        cellInfo = null;
                    }
                    cellInfo = new byte[pairCount][2];
                    for (int row = 0; row < pairCount; row++) {
                        cellInfo[row][0] = (byte) (readNumber() & 0xff);
                        cellInfo[row][1] = (byte) (readNumber() & 0xff);
                    }
                }
                currentBlock++;
            }
            afterMarker = value == 254;
        }
        GloftDEHO.closeResource();
        // seekRecord must come first, because advanceRecord moves one row past the tag before
        // reading.
        seekRecord(0, 9);
        advanceRecord();
        goalCount = listStart;
        progressGoal = goalCount;
        // E.g. a value of 5 gives goalCount and progressGoal 5 and bitLimit 4.
        bitLimit = goalCount - 1;
        seekRecord(0, 16);
        advanceRecord();
        endCell = listStart;
    }


    // Scans the script byte by byte; a value of 254 marks the byte after it as a record tag.
    static final boolean seekRecord(int occurrence, int tag) {
        int matchCount = 0;
        int value = 0;
        int row = 0;
        boolean afterMarker = false;
        int column = 0;
        // Match number occurrence (0-based) wins, and targetX2 is set to the row holding the tag.
        // Rows are read as one stream, column 0 then column 1. A 255 must end the script or the scan
        // runs past the array. With no match the result is false and targetX2 is left
        // unchanged.
        while (value != 255) {
            value = cellInfo[row][column] & 0xff;
            if (afterMarker && value == tag) {
                if (matchCount == occurrence) {
                    targetX2 = row;
                    return true;
                }
                matchCount++;
            }
            afterMarker = value == 254;
            if (column == 0) {
                column = 1;
            } else {
                row++;
                column = 0;
            }
        }
        return false;
    }


    /**
     * Steps one row on. The second byte goes to listStart, and the first byte is decoded by range:
     * 100 or more sets playerY (105 gives 5) and leaves levelCountEx alone; 99 is kept as 99; 20
     * to 98 lose 20 (25 gives 5); below 20 gain 19 (3 gives 22). Returns true when the following
     * row starts with 254, which needs that row to exist.
     */
    static final boolean advanceRecord() {
        targetX2++;
        listStart = cellInfo[targetX2][1] & 0xff;
        playerY = -1;
        if ((cellInfo[targetX2][0] & 0xff) >= 100) {
            playerY = (cellInfo[targetX2][0] & 0xff) - 100;
        } else if ((cellInfo[targetX2][0] & 0xff) == 99) {
            levelCountEx = cellInfo[targetX2][0] & 0xff;
        } else if ((cellInfo[targetX2][0] & 0xff) >= 20) {
            levelCountEx = (cellInfo[targetX2][0] & 0xff) - 20;
        } else {
            levelCountEx = 19 + (cellInfo[targetX2][0] & 0xff);
        }
        return (cellInfo[targetX2 + 1][0] & 0xff) == 254;
    }


    final static void enterPlayState() throws Exception {
        playing = true;
        paused22 = false;
        bonusPending = false;
        hoverActive = true;
        drawPanel(false, false);
        drawGrid(0, false);
        drawCells(false);
        drawBoard(0);
        // The full-screen clip is restored after the board draws and before updateSelection. In
        // mode 1 the next tile is previewed in the cell above the second column.
        graphics.setClip(0, 0, 240, 320);
        updateSelection();
        drawTimerBar(0);
        if (targetY2 == 1) {
            drawCell(-1, 1, false);
            drawTileIcon(-1, 1, currentBits);
        }
        GameStateLoader.setGameState(12);
    }


    /**
     * Two distinct bits out of four, so the result is always 3, 5, 6, 9, 10 or 12, the six values
     * tileRotation maps to a frame.
     */
    static final byte randomPipeBits() {
        int firstBit = GloftDEHO.randomRange(0, 4);
        int secondBit = GloftDEHO.randomRange(0, 4);
        if (firstBit == secondBit) {
            secondBit = (secondBit + 1) % 4;
        }
        return (byte) (1 << firstBit | 1 << secondBit);
    }


    final static void generateBoard() {
        if (pipeTiles != null) {
            pipeTiles = null;
        }
        pipeTiles = new byte[28];
        if (unitFlags != null) {
            unitFlags = null;
        }
        unitFlags = new boolean[28];
        if (dataBuffer != null) {
            dataBuffer = null;
        }
        dataBuffer = new byte[21];
        if (targetY2 == 0) {
            // Fills all 28 cells (4 rows of 7, index row * 7 + column) with random tiles before
            // the route overwrites its own cells.
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 7; j++) {
                    pipeTiles[i * 7 + j] = randomPipeBits();
                }

            }

            int exitX = 6, exitY = 3;
            walkIndex = 0;
            int entryX = 0, entryY = 0;
            // path[0] = 1 means the route enters the top-left cell moving down, so that cell opens
            // upward. The trailing 1 makes the bottom-right cell open downward.
            dataBuffer[walkIndex++] = 1;
            setTileWalk(entryX, entryY, walkIndex, exitX, exitY);
            dataBuffer[walkIndex++] = 1;
            int x = entryX;
            int y = entryY;
            for (int i = 1; i < walkIndex; i++) {
                // Opening on the side entered from (the previous move turned half round) plus the
                // side left through. E.g. a previous move right (8) and a next move down (1) give
                // 2 | 1 = 3. A route never doubles back, so the two bits always differ.
                int openings = rotateBits(dataBuffer[i - 1], 2) | dataBuffer[i];
                pipeTiles[(y) * 7 + x] = (byte) openings;
                if (dataBuffer[i] == 2) {
                    x--;
                } else if (dataBuffer[i] == 8) {
                    x++;
                } else if (dataBuffer[i] == 4) {
                    y--;
                } else if (dataBuffer[i] == 1) {
                    y++;
                }

            }

            // Clears the route marks left by setTileWalk; random rotations then hide the route,
            // and rotating keeps every tile at two openings.
            clearVisited();
            scrambleTiles();
        } else if (targetY2 == 1) {
            pickTileType();
        }

    }


    /**
     * Randomized depth-first search from (col, row) to (targetCol, targetRow). On success,
     * path[depth] holds the direction taken out of each cell and walkIndex the depth reached at
     * the target. The depth limit of 20 keeps the route inside path's 21 bytes. The route's cells
     * stay marked in visited, while failed branches are unmarked again, so every route within the
     * limit is tried.
     */
    static final boolean setTileWalk(int col, int row, int depth, int targetCol, int targetRow) {
        if (depth >= 20) {
            return false;
        }
        if (col < 0 || col >= 7 || row < 0 || row >= 4) {
            return false;
        }
        if (unitFlags[row * 7 + col]) {
            return false;
        }
        if (col == targetCol && row == targetRow) {
            walkIndex = depth;
            return true;
        }
        // A random first direction; the rotation at the end of the loop then tries the other three
        // in turn.
        byte direction = (byte) (1 << GloftDEHO.randomRange(0, 4));
        unitFlags[row * 7 + col] = true;
        for (int attempt = 0; attempt < 4; attempt++) {
            switch (direction) {
                case 1:
                    if (setTileWalk(col, row + 1, depth + 1, targetCol, targetRow)) {
                        dataBuffer[depth] = direction;
                        return true;
                    }
                    break;
                case 2:
                    if (setTileWalk(col - 1, row, depth + 1, targetCol, targetRow)) {
                        dataBuffer[depth] = direction;
                        return true;
                    }
                    break;
                case 4:
                    if (setTileWalk(col, row - 1, depth + 1, targetCol, targetRow)) {
                        dataBuffer[depth] = direction;
                        return true;
                    }
                    break;
                case 8:
                    if (setTileWalk(col + 1, row, depth + 1, targetCol, targetRow)) {
                        dataBuffer[depth] = direction;
                        return true;
                    }
                    break;
            }
            direction = rotateBits(direction, 1);
        }

        unitFlags[row * 7 + col] = false;
        return false;
    }

    /**
     * Each two-opening tile maps to a sprite frame, four frames apart; any other value gives -1
     * and drawTileIcon draws nothing.
     */
    static final int tileRotation(int bits) {
        int frame = -1;
        if (bits == 5) {
            frame = 0;
        } else if (bits == 10) {
            frame = 4;
        } else if (bits == 3) {
            frame = 8;
        } else if (bits == 9) {
            frame = 12;
        } else if (bits == 12) {
            frame = 16;
        } else if (bits == 6) {
            frame = 20;
        }
        return frame;
    }

    /**
     * Arguments are column then row, the reverse of drawCell.
     */
    static final void setTile(int col, int row) {
        pipeTiles[row * 7 + col] = (byte) currentBits;
    }

    static final void pickTileType() {
        currentBits = randomPipeBits();
    }

    static final void drawPanel(boolean stripOnly, boolean withMessage) throws Exception {
        if (stripOnly) {
            graphics.setClip(0, 59, 240, 59);
        } else {
            graphics.setClip(0, 0, 240, 320);
        }
        fillRectColor(0, 0, 240, 59, 11131647);
        fillRectColor(0, 59, 240, 261, 15850714);
        drawLineColor(0, 59, 240, 59, 7693410);
        drawLineColor(0, 59 + 59, 240, 59 + 59, 16710392);
        if (bonusPending && withMessage) {
            graphics.setClip(0, 59, 240, 64);
        }

        drawSprite(graphics, 4, 0, 32, 60, buttonSprites, true);
        if (screenId == 11 && soundEnabled) {
            graphics.setClip(240 / 2, 59, 240 / 2, 64);
            drawSprite(graphics, 4, 0, 32, 60, buttonSprites, true);
        }
        if (bonusPending && withMessage) {
            drawMessage();
        }
        if (!stripOnly) {
            labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(100), 120, 31, 3, 0, true);
            drawLineColor(0, 60 + 63, 240, 60 + 63, 8418933);
            drawLineColor(0, 60 + 170, 240, 60 + 170, 8418933);
            fillRectColor(0, 60 + 64, 240, 106, 13033946);
            fillRectColor(34, 60 + 67, 172, 100, 15850714);
            fillRectColor(35, 60 + 68, 170, 98, 0);
            fillRectColor(0, 170 + 61, 184, 2, 12951232);
            if (unlockedLevel > -1) {
                labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(142), 35, 60 + 179, 20, 0, true);
            }
            drawTopBar(false, 18);
        }
    }

    final static void drawGrid(int elapsed, boolean warning) {
        if (!warning) {
            graphics.setColor(16112053);
        } else {
            graphics.setColor(13978633);
        }
        graphics.fillRect(36, 60 + 69, 168, 96);
        for (int line = 0; line < 4; line++) {
            drawLineColor(37, 59 + 69 + (line + 1) * 24, 203, 59 + 69 + (line + 1) * 24, 16102297);
        }

        for (int line = 0; line < 6; line++) {
            drawLineColor(35 + (line + 1) * 24, 60 + 70, 35 + (line + 1) * 24, 60 + 70 + 94, 15787728);
        }

    }

    /**
     * Cells sit 24 pixels apart from (36, 129), by row and col. A visited cell is drawn
     * inset as a 22-pixel highlight.
     */
    final static void drawCell(int row, int col, boolean visited) {
        int cellX = 36 + col * 24;
        int cellY = 60 + 69 + row * 24;
        if (visited) {
            graphics.setColor(6998697);
            graphics.fillRect(cellX, cellY + 1, 22, 22);
            graphics.setColor(4887612);
            graphics.drawRect(cellX, cellY + 1, 22, 22);
            graphics.setColor(12910438);
            graphics.drawRect(cellX + 1, cellY, 22, 22);
        } else {
            graphics.setColor(16112053);
            graphics.fillRect(cellX, cellY, 24, 24);
            graphics.setColor(16102297);
            graphics.drawLine(cellX, cellY + 24 - 1, cellX + 24, cellY + 24 - 1);
            graphics.setColor(15787728);
            graphics.drawLine(cellX + 24 - 1, cellY, cellX + 24 - 1, cellY + 24);
        }
    }

    final static void drawCells(boolean redrawAll) {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 7; j++) {
                if (unitFlags[i * 7 + j]) {
                    drawCell(i, j, true);
                } else if (redrawAll) {
                    drawCell(i, j, false);
                }
            }

        }

    }

    final static void drawTileSprite(int row, int col) {
        drawSprite(graphics, 0, 28, 36 + col * 24, 69 + 60 + row * 24, buttonSprites, true);
    }

    final static void drawBoard(int elapsed) {
        int cell = 0;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 7; col++) {
                drawTileIcon(row, col, pipeTiles[cell]);
                cell++;
            }

        }

    }

    /**
     * The bar is elapsed * 29 / 50000 pixels of a 29-pixel slot and is full at 50000; e.g. 25000
     * fills 14 pixels, from y 240 to 254. From 12500 on, the bar and its sprite shift sideways by a
     * random pixel offset.
     */
    final static void drawTimerBar(int elapsed) {
        graphics.setColor(12951232);
        graphics.fillRect(240 - 56, 225, 16, 29);
        int shakeX;
        if (elapsed < 12500) {
            shakeX = 0;
        } else {
            shakeX = GloftDEHO.randomRange(0, 3) - 1;
        }
        drawSprite(graphics, 47, 24, 32, 50, buttonSprites, true);
        drawSprite(graphics, 46, 27, shakeX + 32, 50, buttonSprites, true);
        graphics.setClip(240 - 56, 225, 16, 29);
        graphics.setColor(6336728);
        graphics.fillRect(240 - 56 + shakeX + 5, 254 - elapsed * 29 / 50000, 6, 29);
        graphics.setColor(11591928);
        graphics.fillRect(240 - 56 + shakeX + 5 + 1, 254 - elapsed * 29 / 50000, 6 - 2, 29);
        drawSprite(graphics, 1, 29, 240 - 56 + shakeX + 5, 254 - elapsed * 29 / 50000, buttonSprites, true);
        // The strip's clip is dropped again, so the progress bar and the next-tile cell drawn
        // after the bar are not cut away.
        graphics.setClip(0, 0, 240, 320);
    }

    // Rotates the four direction bits of a tile by the given number of quarter turns.
    final static byte rotateBits(int bits, int turns) {
        // E.g. 8 turned one step becomes 16, which wraps to 1; 3 turned two steps gives 12.
        int shifted;
        return (byte) ((shifted = bits << turns % 4) & 0xf | shifted >> 4 & 0xf);
    }

    final static void scrambleTiles() {
        for (int cell = 0; cell < 28; cell++) {
            pipeTiles[cell] = rotateBits(pipeTiles[cell], GloftDEHO.randomRange(0, 4));
        }

    }

    final static void clearVisited() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 7; j++) {
                unitFlags[i * 7 + j] = false;
            }

        }

    }


    /**
     * Follows the connected pipes from column fromCol, row fromRow, entering through side fromSide,
     * and reports whether the walk stops at column toCol, row toRow with toSide as the last side. At
     * the board edge stepWalker stops without moving, so toSide there is the opening that points off
     * the board. Cells already marked in visited end the walk, so the marks are cleared before the
     * call.
     */
    final static boolean walkPath(int fromCol, int fromRow, int fromSide, int toCol, int toRow, int toSide) {
        setCursor(fromCol, fromRow, fromSide);
        while (stepWalker()) {
        }
        return pipeWalkerX == toCol && pipeWalkerY == toRow && cursorZ == toSide;
    }

    final static void setCursor(int x, int y, int side) {
        pipeWalkerX = x;
        pipeWalkerY = y;
        cursorZ = side;
    }

    /**
     * Side bits are 1 down, 2 left, 4 up and 8 right, and cursorZ holds the side the cursor
     * entered through. A tile without that side, a cell already visited, or a move off the 7 by 4
     * board returns false. At the edge the cursor stays put and cursorZ keeps the outward side. On
     * a tile that does not match, the cursor has already moved onto it. Marking each cell means a
     * closed loop still ends the loop in walkPath.
     */
    final static boolean stepWalker() {
        int cell = pipeWalkerY * 7 + pipeWalkerX;
        if ((pipeTiles[cell] & cursorZ) != 0) {
            // With exactly two bits per tile this leaves the single exit side; e.g. tile 5 entered
            // through 1 exits through 4.
            cursorZ = pipeTiles[cell] & ~cursorZ;
            if (unitFlags[cell]) {
                return false;
            }
            unitFlags[cell] = true;
            switch (cursorZ) {
                case 1:
                    if (pipeWalkerY < 3) {
                        pipeWalkerY++;
                    } else {
                        return false;
                    }
                    break;

                case 2:
                    if (pipeWalkerX > 0) {
                        pipeWalkerX--;
                    } else {
                        return false;
                    }
                    break;

                case 4:
                    if (pipeWalkerY > 0) {
                        pipeWalkerY--;
                    } else {
                        return false;
                    }
                    break;

                case 8:
                    if (pipeWalkerX < 6) {
                        pipeWalkerX++;
                    } else {
                        return false;
                    }
                    break;
            }
            // Turns the exit side into the side the next cell is entered from; e.g. leaving right
            // (8) means entering the next cell through its left (2).
            cursorZ = rotateBits(cursorZ, 2);
            return true;
        } else {
            return false;
        }
    }

    final static void drawFinalLine() {
        fillRectColor(0, 59, 32, 261, 11131647);
        fillRectColor(208, 59, 32, 261, 11131647);
        fillRectColor(0, 254, 240, 66, 11131647);

        graphics.setColor(0);
        graphics.drawRect(31, 58, 177, 196);
    }

    final static void drawProgressBack() {
        fillRectColor(63, 236, 118, 13, 15850714);
        fillRectColor(0, 236, 120, 13, 15850714);
    }

    /**
     * The green part shrinks as elapsed rises: 110 - 110 * elapsed / 50000, so 25000 leaves 55
     * pixels. wobble moves the bar down and thins it by 2 * wobble.
     */
    final static void drawProgress(int elapsed) throws Exception {
        int wobble = GloftDEHO.fromFixed(1 * GloftDEHO.lookupSin(128 * elapsed / 500));
        fillRectColor(63, 237, 118, 13, 15850714);
        fillRectColor(63 + 3, 237 + 2 + wobble + 1, 112, 7 - 2 * wobble, 0);
        fillRectColor(63 + 4, 237 + 3 + wobble + 1, 110, 5 - 2 * wobble, 10375710);
        fillRectColor(63 + 4, 237 + 3 + wobble + 1, 110 - 110 * elapsed / 50000, 5 - 2 * wobble, 2752256);
    }

    final static void redrawCell(int row, int col) {
        drawCell(row, col, unitFlags[row * 7 + col]);
        drawTileIcon(row, col, pipeTiles[row * 7 + col]);
    }

    final static void drawTileIcon(int row, int col, int bits) {
        int frame;
        if ((frame = tileRotation(bits)) >= 0) {
            drawSprite(graphics, 2, frame, 36 + col * 24, 69 + 60 + row * 24, buttonSprites, false);
        }
    }



    /**
     * milestoneStep keeps each message to one showing, in order. An unlockedLevel of -1 jumps
     * straight to step 3, after which no threshold message shows. If timeLeft already exceeds
     * 37500 at step 0, both messages fire in one call and 144 replaces 143. A round's start
     * (screen 9) sets milestoneStep back to 0, so each round shows them again; a solved round sets
     * it to 10.
     */
    final static void checkMilestones() {
        if (unlockedLevel == -1 && milestoneStep != 3) {
            showMessage(147, false);
            milestoneStep = 3;
        } else {
            if (timeLeft > 25000 && milestoneStep == 0) {
                showMessage(143, false);
                milestoneStep++;
            }
            if (timeLeft > 37500 && milestoneStep == 1) {
                showMessage(144, false);
                milestoneStep++;
            }
        }
    }

    /**
     * Clearing popupClosing restarts from the opening phase even while a message is on screen.
     */
    final static void showMessage(int textId, boolean persistent) {
        popupClosing = false;
        openMenu(31);
        bonusPending = true;
        messageFlag = persistent;
        savedState = textId;
    }

    /**
     * Three phases. The opening animation runs until sprite 31 finishes, then the text stays for
     * 2000 ms, or indefinitely while messageFlag is set. The closing animation then clears
     * bonusPending. bestScore holds the time the opening finished.
     */
    final static void drawMessage() throws Exception {
        graphics.setClip(0, 59, 240, 64);
        if (!popupClosing) {
            drawSprite(graphics, 31, 11, 198, 138, buttonSprites, true);
            if (spriteDone(31)) {
                openMenu(31);
                popupClosing = true;
                bestScore = (int) clockMillis;
            }
        } else if (elapsedSince(bestScore) < 2000 || messageFlag) {
            drawSprite(graphics, 31, 13, 198, 138, buttonSprites, true);
            int textHeight = measureText(0, GloftDEHO.getString(savedState), 121, false);
            fillRectColor(33, 62, 127, textHeight + 4, 16777215);
            fillTriangleColor(160, 62 + textHeight + 4, 153, 62 + textHeight + 4, 162, 62 + textHeight + 4 + 5, 16777215);
            labelSprites[0].drawTextAligned(graphics, wrapText(0, GloftDEHO.getString(savedState), 121, false), 36, 65, 20, 0);
        } else {
            drawSprite(graphics, 31, 12, 208, 138, buttonSprites, true);
            if (spriteDone(31)) {
                openMenu(31);
                bonusPending = false;
            }
        }
        // Leaves the clip on the strip that drawPanel(true, ...) uses.
        graphics.setClip(0, 59, 240, 59);
    }


    final static void initRain() {
        rainPhase = GloftDEHO.randomRange(0, 180);
        pauseStartTime = 320;
        rainDone = false;
        finalOffset = 0;
        bubbleScore = 0;
        bubbleTime = 0;
    }

    /**
     * The water surface rises 15 pixels per frame from the bottom. Once it passes the top,
     * rainDone is set and persistent message 146 starts, and later frames only fill the
     * background. Columns are 5 pixels wide, 48 across.
     */
    final static void drawRain() throws Exception {
        int waveHeight = GloftDEHO.fromFixed(GloftDEHO.lookupCos(rainSeed) * 6);

        graphics.setClip(0, 0, 240, 320);
        if (!rainDone) {
            rainSeed += 5;
            waveAngle = rainPhase;
            for (int i = 0; i < 240; i++) {
                if (i % 5 == 0) {
                    int surfaceOffset = GloftDEHO.fromFixed(GloftDEHO.lookupSin(waveAngle) * waveHeight);
                    fillRectColor(i, pauseStartTime + surfaceOffset, 5, 320 - (pauseStartTime + surfaceOffset), 0x00A4BAF3);
                    drawLineColor(i, pauseStartTime + surfaceOffset, i + 5, pauseStartTime + surfaceOffset, 0x00FFFFFF);
                    waveAngle += 12;
                    if (waveAngle > 180) {
                        rainSeed++;
                        waveHeight = GloftDEHO.fromFixed(GloftDEHO.lookupCos(rainSeed) * 5 + 1);
                        waveAngle = waveAngle % 180;
                    }

                    int foamCount = GloftDEHO.randomRange(1, 5);
                    for (int k = 0; k < foamCount; k++) {
                        int radius = GloftDEHO.randomRange(4, 8);
                        drawArcColor(GloftDEHO.randomRange(i - radius, i + 5 - radius),
                                pauseStartTime + surfaceOffset + k * 3,
                                radius, radius, 0, 360, 0x00FFFFFF);
                    }
                }
            }
            rainPhase += 10;
            rainPhase %= 256;

            pauseStartTime -= (20 - 5);
            if (pauseStartTime < 0) {
                rainDone = true;
                showMessage(146, true);
            }
        } else {
            fillRectColor(0, 0, 240, 320, 0x00A4BAF3);
        }
        // bubbleScore is the delay in ms until the next spawn, a new multiple of 100 each time;
        // bubbleTime is the last spawn time.
        if (elapsedSince(bubbleTime) > bubbleScore) {
            bubbleScore = GloftDEHO.randomRange(3, 10) * 100;
            bubbleTime = (int) clockMillis;
            spawnBubble();
        }
        updateBubbles();
        if (rainDone) {
            drawFailCaption();
        }
        if (bonusPending) {
            drawMessage();
        }
    }


    // Each bubble is packed as column << 24 | phase << 16 | height << 8 | size; 0 marks a free slot.
    static final void spawnBubble()
    {
        // Only the first free slot is used; when every slot is busy, no bubble is added.
        for(int i=0;i<bubbles.length;i++)
        {
            if(bubbles[i]==0)
            {
                bubbles[i]=((GloftDEHO.randomRange(0,11)&0xff)<<24 |(GloftDEHO.randomRange(0,256)&0xff)<<16|(0)<<8|GloftDEHO.randomRange(0, 5)&0xff);
                return;
            }
        }
    }
    /**
     * Height runs 0 to 100 as a percentage of 320 pixels and grows by 4 + size per frame; a size-2
     * bubble rises 6 per frame and is freed after 17 frames. The column times 24 gives x, and the
     * phase advances 30 out of 256 per frame for the sway.
     */
    static final void updateBubbles() throws Exception
    {

        graphics.setClip(0,0,240,320);
        for(int i=0;i<bubbles.length;i++)
        {
            if(bubbles[i]==0)
                continue;
            int x=(bubbles[i]>>24)&0xff;
            int angle=(bubbles[i]>>16)&0xff;
            int y=(bubbles[i]>>8)&0xff;
            int size=(bubbles[i])&0xff;
            drawArcColor(x*240/10+GloftDEHO.fromFixed(GloftDEHO.lookupCos(angle)*(5+size)), 320-y*320/100, 4+size*2, 4+size*2, 0, 360, 0x00FFFFFF);
            y=y+(4+size*1);
            angle=(angle+30)%256;
           if(y>100)
           {
               bubbles[i]=0;
           }
           else
          {
               bubbles[i]=((x&0xff)<<24 |(angle&0xff)<<16|(y&0xff)<<8|size&0xff);
         }
        }
    }
    /**
     * The text rises one pixel per frame inside the top half, and sparkles show only for the first
     * 20 frames.
     */
    static final void drawFailCaption() throws Exception {
        graphics.setClip(0, 0, 240, 160);
        labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(139), 120, 160 - finalOffset, 17, 1, true);
        finalOffset++;
        graphics.setClip(0, 0, 240, 320);
        if (finalOffset < 20) {
            for (int i = 0; i < 15; i++) {
                drawArcColor(120 + GloftDEHO.randomRange(-20, 20) - 3, 160 + GloftDEHO.randomRange(-1, 2) - 3, 6, 6, 0, 360, 0x00FFFFFF);

            }
        }
    }

    final static void drawWinAnimation() throws Exception {
        graphics.setClip(0, 120 / 2, 240, 29);
        labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(141), 120, 176 / 2 - finalOffset, 17, 0, true);

        finalOffset++;

        // finalOffset is held at 15 once it is exceeded, and the closing message depends on
        // unlockedLevel.
        if (finalOffset > 15) {
            finalOffset = 15;
            popupClosing = false;
            if (unlockedLevel <= -1) {
                showMessage(148, true);

            } else {
                showMessage(145, true);
            }
        }
    }

    final static void resetBoard() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 7; j++) {
                unitFlags[i * 7 + j] = false;
            }

        }

        clearVisited();
        // The walk restarts from the bottom-right cell, entered through the lower side the route
        // leaves by.
        setCursor(6, 3, 1);
        hoverOffset = computeState(pipeWalkerX,pipeWalkerY, cursorZ);
        hoverActive = false;
        buttonSprites[3].setSequence(1);
    }


    static int startCol, startRow;
    static int originX, originY;
    static int mazeOffsetX, mazeOffsetY;

    static final boolean updateSelection() {
        // Cycle: after the sprite 3 animation ends, stepWalker runs. True is returned while it
        // reports false. Once it reports true, hoverOffset is recomputed and drawing resumes.
        if (hoverActive) {
            if (!stepWalker()) {
                return true;
            }
            hoverOffset = computeState(pipeWalkerX, pipeWalkerY, cursorZ);
            hoverActive = false;
        }
        
        // Board is 7 cells wide, indexed y * 7 + x, with 24 px cells starting at (36, 129).
        drawSprite(graphics, 3, GameCanvas.tileRotation(pipeTiles[pipeWalkerY * 7 + pipeWalkerX]) + GameCanvas.hoverOffset, 36 + pipeWalkerX * 24, 129 + pipeWalkerY * 24, GameCanvas.buttonSprites, false);
        if (GameCanvas.buttonSprites[3].isFinished()) {
            hoverActive = true;
        }
        return false;
    }

    /**
     * Example: value 5, side 1 gives 5 & ~1 = 4, 1 < 4, so 2.
     */
    static final int computeState(int x, int y, int side) {
        byte value = pipeTiles[y * 7 + x];
        return (side < (value & ~side)) ? 2 : 3;
    }

    /**
     * Fill width is 110 - 110 * health / 12000: health 6000 leaves 55 px, and 12000 leaves 0.
     * inset trims the top and bottom of all three rectangles equally.
     */
    static final void drawHealthBar(int health) throws Exception {
        int inset = GloftDEHO.fromFixed(GloftDEHO.lookupSin(128 * health / 500) * 1);
        fillRectColor(65, 56 + inset, 112, 7 - inset * 2, 0);
        fillRectColor(66, 57 + inset, 110, 5 - inset * 2, 10375710);
        fillRectColor(66, 57 + inset, 110 - 110 * health / 12000, 5 - inset * 2, 2752256);
    }

    static final void resetLevel() throws Exception {
        GameCanvas.phase2 = 0;
        GameCanvas.targetY2 = 240;
        GameCanvas.horizSpeed = 0;
        GameCanvas.hitActive = false;
        GameCanvas.transitionStart2 = 7;
        GameCanvas.transitionTopColor = 0;
        GameCanvas.clipTop = GloftDEHO.randomRange(0, GameCanvas.runnerPatterns.length);
        GameCanvas.canLoseLife = true;
        GameCanvas.playerFrame = 1;
        GameCanvas.vertSpeed = 0;
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        fillRectColor(0, 0, 240, 320, 0);
        drawTopBar(false, 18);
        GameCanvas.livesLeft = 3;
        GameCanvas.levelCountEx = 48;
        GameCanvas.playerY = 240;
        GameCanvas.targetX2 = 200;
        GameCanvas.scrollOffset = GloftDEHO.randomRange(0, 40);
        GameCanvas.playerFrame = 1;
        if (GameCanvas.effectTable != null) {
            GameCanvas.effectTable = null;
        }
        // Ten slots, with -1 marking an empty one.
        GameCanvas.effectTable = new int[10];
        fillInts(GameCanvas.effectTable, -1);
        // The first spawn waits a full interval from here.
        GameCanvas.eventTimer = (int) GameCanvas.clockMillis;
        GameCanvas.actionDone = true;
        GameCanvas.currentBits = 200;
        GameCanvas.forcedPosition = false;
    }

    /**
     * Three parallax rows at y 195, 205 and 215, each with three copies. The copy spacing of 170,
     * 95 and 100 must match the modulus used in updateScroll.
     */
    static final void drawStars(int scrollA, int scrollB, int scrollC) {
        int xA = scrollA;
        for (int i = 0; i < 3; i++) {
            // Copies outside the visible range are skipped.
            if (xA >= -102 && xA <= 240) {
                drawSprite(graphics, 63, 5, xA, 195, buttonSprites, true);
            }
            xA += 170;
        }
        int xB = scrollB;
        for (int j = 0; j < 3; j++) {
            if (xB >= -52 && xB <= 240) {
                drawSprite(graphics, 63, 6, xB, 205, buttonSprites, true);
            }
            xB += 95;
        }
        int xC = scrollC;
        for (int k = 0; k < 3; k++) {
            if (xC >= -47 && xC <= 240) {
                drawSprite(graphics, 63, 4, xC, 215, buttonSprites, true);
            }
            xC += 100;
        }
    }

    static final void updateScroll(int tick, boolean active) throws Exception {
        graphics.setClip(0, 20, 240, 280);
        fillRectColor(0, 90, 240, 51, 10472959);
        fillRectColor(0, 141, 240, 54, 13232127);
        fillRectColor(0, 195, 240, 20, 9090328);
        fillRectColor(0, 228, 240, 26, 11836588);
        fillRectColor(0, 215, 240, 10, 16772805);
        fillRectColor(0, 225, 240, 3, 7555690);
        // Uses scrollOffset from the previous call; it is recomputed below.
        int barX = scrollOffset - moveDelta;
        // Slant shrinks toward x = 120: barX 0 gives barW 21, barX 120 gives 0, barX 200 gives
        // -14. Lines repeat every 80 px until one reaches x 240.
        int barW = (120 - barX) * 10 / 57;
        while (barX + barW < 240) {
            if (barX + barW > 0) {
                drawLineColor(barX, 225, barX + barW, 215, 16177035);
                drawLineColor(barX, 225, barX, 227, 2558240);
            }
            barX += 80;
            barW = (120 - barX) * 10 / 57;
        }
        
        // Layer speeds in px per second of tick: scrollOffset and C move 60, B moves 45, A moves
        // 30. Each wraps at its copy spacing in drawStars, e.g. tick 2000 gives scrollOffset -(120
        // % 100) = -20.
        scrollOffset = -(2 * tick * 30 / 1000) % 100;
        int offsetA = tick * 30 / 1000;
        int remA = offsetA % 170;
        int scrollA = -remA;
        int offsetB = 3 * tick * 30 / 2000;
        int remB = offsetB % 95;
        int scrollB = -remB;
        int offsetC = 2 * tick * 30 / 1000;
        int remC = offsetC % 100;
        int scrollC = -remC;

        // Spawn interval shrinks with phase time: 3000 ms at the start, 2800 ms after 15 s, 2600
        // ms at the 30 s phase limit.
        if (active && GameCanvas.elapsedSince(GameCanvas.eventTimer) > 3000 - 400 * GameCanvas.elapsedSince(GameCanvas.runnerPhaseStartTime) / 30000) {
            spawnEvent();
            GameCanvas.eventTimer = (int) GameCanvas.clockMillis;
        }
        if (active) {
            if (!hitActive) {
                hitIndex = findCollision();
                if (hitIndex != -1) {
                    onHit(hitIndex);
                }
            } else {
                blinkDue(100);
                if (messageFlag) {
                    // A hit runs finalOffset ms of knock-back, then a 1000 ms pause. Collisions
                    // are not checked until hitActive clears after the pause.
                    if (elapsedSince(rainSeed) > finalOffset) {
                        horizSpeed = 0;
                        // Only a kind 1 hit sets vertSpeed, so this puts a fallen player back on
                        // the ground line.
                        if (playerY > 240) {
                            levelCountEx = 60;
                            playerY = 240;
                        }
                        forcedPosition = false;
                        vertSpeed = 0;
                        messageFlag = false;
                        pauseStartTime = (int) clockMillis;
                    }
                } else if (elapsedSince(pauseStartTime) > 1000) {
                    hitActive = false;
                    actionDone = true;
                }
            }
        }
        if (active && barVisible) {
            // Shrinks 60 px per second from 240, so the bar hides after about 4 s.
            GameCanvas.barHeight = 240 - 2 * GameCanvas.elapsedSince(GameCanvas.barStartTime) * 30 / 1000;
            if (barHeight < 0) {
                barVisible = false;
            }
        }
        drawStars(scrollA, scrollB, scrollC);
        if (active) {
            updateEvents();
        }
        // Shadow and player are cut off below y 243.
        graphics.setClip(0, 0, 240, 243);
        fillArcColor(levelCountEx - 7, playerY - 4, fireHeld ? 14 : 20, 8, 0, 360, 8347508);
        graphics.setClip(0, 20, 240, 280);
        graphics.setClip(0, 0, 240, 243);
        if (actionDone) {
            if (!fireHeld) {
                drawSprite(graphics, 56, playerFrame, levelCountEx, playerY, buttonSprites, true);
            } else {
                drawSprite(graphics, 56, 3, levelCountEx, playerY, buttonSprites, true);
                if (spriteDone(56)) {
                    openMenu(56);
                    fireHeld = false;
                }
            }
        }
        // Refreshes playerCenterX/Y from this frame's sprite frame. findCollision, earlier in this
        // call, used the values from the previous frame.
        updateCursorPosition();
        graphics.setClip(0, 20, 240, 280);
        fillArcColor(targetX2 - 7, playerY - 4, 14, 8, 0, 360, 8347508);
        drawSprite(graphics, 57, transitionStart2, targetX2, targetY2, buttonSprites, true);
    }

    static final void updateEvents() throws Exception {
        int count = 0;
        for (int idx = 0; idx < effectTable.length; idx++) {
            if (effectTable[idx] != -1) {
                // each entry packs x (bits 16-31), a sub-state (bits 8-15) and the event type (bits 0-7)
                int x = effectTable[idx] >> 16 & 0xffff;
                int sub = effectTable[idx] >> 8 & 0xff;
                int type = effectTable[idx] & 0xff;
                switch (type) {
                    case 0:
                        drawSprite(graphics, 60, 1, x, 245, GameCanvas.buttonSprites, true);
                        break;
                    case 1:
                        drawSprite(graphics, 60, 2, x, 245, GameCanvas.buttonSprites, true);
                        if (idx == GameCanvas.bubbleScore) {
                            GameCanvas.bubbleTime = x;
                        }
                        break;
                    case 2:
                        fillArcColor(x - 15, 228 + sub - 5, 30, 10, 0, 360, 8347508);
                        drawSprite(graphics, 58, 8, x, 228 + sub, GameCanvas.buttonSprites, true);
                        ++sub;
                        break;
                    case 3:
                        drawSprite(graphics, 62, 0, x, 245 - GloftDEHO.fromFixed(GloftDEHO.lookupSin(sub) * 80), GameCanvas.buttonSprites, true);
                        sub += 6;
                        if (sub > 127 || sub < 0) {
                            sub = 127;
                        }
                        sub %= 127;
                        ++x;
                        break;
                    case 4:
                        drawSprite(graphics, 59, 7, x, 245, GameCanvas.buttonSprites, true);
                        break;
                    case 5:
                        drawSprite(graphics, 61, 0, x, 245, GameCanvas.buttonSprites, true);
                        x -= 2;
                        break;
                }
                x -= 4;
                // x is masked to 16 bits. An entry whose x falls below 0 has left the screen, and
                // its slot is emptied here for shiftEvents to remove.
                GameCanvas.effectTable[idx] = x < 0 ? -1 : ((x & 0xFFFF) << 16 | (sub & 0xFF) << 8 | type & 0xFF);
                if (x < 0) {
                    ++count;
                }
            }
        }
        if (count > 0) {
            // Each shift removes the first emptied slot and moves the rest left, so count shifts
            // remove the count entries that left, wherever they were in the queue.
            for (int idx = 0; idx < count; ++idx) {
                GameCanvas.shiftEvents();
            }
        }
    }

    static final void spawnEvent() {
        // Takes the first free slot. If all ten slots are taken, nothing spawns and the pattern
        // does not advance.
        for (int i = 0; i < GameCanvas.effectTable.length; ++i) {
            if (GameCanvas.effectTable[i] == -1) {
                // The pattern is replaced once the step reaches its last index, so that last
                // element is never spawned.
                if (GameCanvas.transitionTopColor == GameCanvas.runnerPatterns[GameCanvas.clipTop].length - 1) {
                    GameCanvas.clipTop = GloftDEHO.randomRange(0, GameCanvas.runnerPatterns.length);
                    GameCanvas.transitionTopColor = 0;
                }
                // 0xF << 20 puts 0xF0 = 240 in the x field, the right screen edge, with sub 0.
                // Since that x field is not 0xFFFF, a new entry never equals the -1 empty marker.
                GameCanvas.effectTable[i] = (0xF << 20 | (GameCanvas.runnerPatterns[GameCanvas.clipTop][GameCanvas.transitionTopColor] & 0xFF));
                ++GameCanvas.transitionTopColor;
                return;
            }
        }
    }

    static final void shiftEvents() {
        int first = 0;
        while (first < GameCanvas.effectTable.length - 1 && GameCanvas.effectTable[first] != -1) {
            ++first;
        }
        for (int i = first + 1; i < GameCanvas.effectTable.length; ++i) {
            GameCanvas.effectTable[i - 1] = GameCanvas.effectTable[i];
        }
        GameCanvas.effectTable[GameCanvas.effectTable.length - 1] = -1;
        // The entry a kind 1 hit pins the player to keeps its index in bubbleScore; one that left
        // is no longer followed.
        if (first < GameCanvas.bubbleScore) {
            --GameCanvas.bubbleScore;
        } else if (first == GameCanvas.bubbleScore) {
            GameCanvas.bubbleScore = -1;
        }
    }

    static final void updateMovement(int scale) {
        // Another life can be lost only 2000 ms after the last one.
        if (!GameCanvas.canLoseLife && (int) (GameCanvas.clockMillis - GameCanvas.lastLifeLostTime) >= 2000) {
            GameCanvas.canLoseLife = true;
        }
        if (!GameCanvas.messageFlag) {
            GameCanvas.playerFrame = 1;
            if (GameCanvas.targetX2 - GameCanvas.levelCountEx < 50) {
                GameCanvas.playerFrame = 2;
            }
        }
        GameCanvas.moveDelta = 0;
        // Input is ignored only while both flags are set, which happens only during a kind 1 hit.
        if (!GameCanvas.messageFlag || !GameCanvas.forcedPosition) {
            if (GameCanvas.keyStates[3] > 0) {
                GameCanvas.moveDelta = -4;
                GameCanvas.playerFrame = 0;
            }
            else if (GameCanvas.keyStates[4] > 0) {
                GameCanvas.moveDelta = 4;
            }
            else if ((GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[1] < 0) && !GameCanvas.fireHeld) {
                openMenu(56);
                GameCanvas.fireHeld = true;
            }
        }
        // Forward steps apply only left of x 96; backward steps always apply.
        if ((GameCanvas.levelCountEx < 96 && GameCanvas.moveDelta >= 0) || GameCanvas.moveDelta < 0) {
            GameCanvas.levelCountEx += GameCanvas.moveDelta;
        }
        if (GameCanvas.forcedPosition) {
            GameCanvas.levelCountEx = GameCanvas.bubbleTime;
        }
        if (GameCanvas.levelCountEx < 96) {
            GameCanvas.levelCountEx += GameCanvas.horizSpeed;
        }
        GameCanvas.playerY += GameCanvas.vertSpeed;
        // During knock-back horizSpeed is -1, so currentBits and the target move 2 px per frame to
        // the right.
        GameCanvas.currentBits -= 2 * GameCanvas.horizSpeed;
        // scale 37500 gives 2 * 100, so targetX2 = currentBits - 200.
        GameCanvas.targetX2 = GameCanvas.currentBits - 2 * (scale * 200 / 75000);
        // Reaching the target is checked first, so it wins over running out of lives or time on
        // the same frame. prevPhase keeps the length of the phase just ended.
        if (GameCanvas.levelCountEx > GameCanvas.targetX2 - 20) {
            GameCanvas.phase2 = 1;
            GameCanvas.prevPhase = GameCanvas.elapsedSince(GameCanvas.runnerPhaseStartTime);
            GameCanvas.runnerPhaseStartTime = (int) GameCanvas.clockMillis;
            GameCanvas.phaseCounter = 0;
        }
        else if (GameCanvas.livesLeft == 0 || (int) (GameCanvas.clockMillis - GameCanvas.runnerPhaseStartTime) >= 30000) {
            GameCanvas.phase2 = 2;
            GameCanvas.prevPhase = GameCanvas.elapsedSince(GameCanvas.runnerPhaseStartTime);
            GameCanvas.runnerPhaseStartTime = (int) GameCanvas.clockMillis;
            GameCanvas.phaseCounter = 0;
        }
        if (GameCanvas.levelCountEx < 0) {
            GameCanvas.levelCountEx = 0;
        }
    }

    static final void updateCursorPosition() {
        int frame = getFrameIndex(GameCanvas.buttonSprites[56]);
        GameCanvas.playerCenterX = GameCanvas.levelCountEx + GameCanvas.buttonSprites[56].sprite.getPartX(frame, 0);
        GameCanvas.playerCenterY = GameCanvas.playerY + GameCanvas.buttonSprites[56].sprite.getPartY(frame, 0);
    }

    static final int findCollision() throws Exception {
        int count = 0;
        for (int idx = 0; idx < GameCanvas.effectTable.length; ++idx) {
            if (GameCanvas.effectTable[idx] != -1) {
                int x = GameCanvas.effectTable[idx] >> 16 & 0xFFFF;
                int sub = GameCanvas.effectTable[idx] >> 8 & 0xFF;
                int type = GameCanvas.effectTable[idx] & 0xFF;
                switch (type) {
                    case 0:
                    case 1:
                    case 4:
                    case 5: {
                        // While fireHeld, the scan returns -1 at the first entry of type 0, 1, 4
                        // or 5. Neither that entry nor any later one is tested, but type 2 or 3
                        // entries before it still are.
                        if (GameCanvas.fireHeld) {
                            return -1;
                        }
                        break;
                    }
                }
                switch (type) {
                    case 0: {
                        GameCanvas.hitboxX = x;
                        GameCanvas.hitboxY = 231;
                        GameCanvas.hitboxW = 16;
                        GameCanvas.hitboxH = 14;
                        if (overlapsRect()) {
                            // The hit is reported even when no life is taken. Lives only drop
                            // while canLoseLife is set.
                            if (GameCanvas.livesLeft > 0 && GameCanvas.canLoseLife) {
                                --GameCanvas.livesLeft;
                                GameCanvas.levelCountEx -= 10;
                                GameCanvas.canLoseLife = false;
                                GameCanvas.lastLifeLostTime = (int)GameCanvas.clockMillis;
                            }
                            return 0;
                        }
                        break;
                    }
                    case 1: {
                        GameCanvas.hitboxX = x + 8;
                        GameCanvas.hitboxY = 239;
                        GameCanvas.hitboxW = 16;
                        GameCanvas.hitboxH = 13;
                        if (overlapsCentered()) {
                            if (GameCanvas.livesLeft > 0 && GameCanvas.canLoseLife) {
                                --GameCanvas.livesLeft;
                                GameCanvas.canLoseLife = false;
                                GameCanvas.lastLifeLostTime = (int)GameCanvas.clockMillis;
                                GameCanvas.levelCountEx -= 10;
                            }
                            // updateEvents copies this entry's x into bubbleTime each frame, and
                            // forcedPosition pins the player to it.
                            GameCanvas.bubbleScore = idx;
                            return 1;
                        }
                        break;
                    }
                    case 2: {
                        GameCanvas.hitboxX = x - 7;
                        GameCanvas.hitboxY = 228 + sub - 20;
                        GameCanvas.hitboxW = 14;
                        GameCanvas.hitboxH = 20;
                        if (overlapsRect()) {
                            // hitboxY is 208 + sub, so this entry hurts only while sub < 37.
                            if (GameCanvas.hitboxY < 245) {
                                if (GameCanvas.livesLeft > 0 && GameCanvas.canLoseLife) {
                                    GameCanvas.canLoseLife = false;
                                    GameCanvas.lastLifeLostTime = (int)GameCanvas.clockMillis;
                                    --GameCanvas.livesLeft;
                                    GameCanvas.levelCountEx -= 10;
                                }
                                return 2;
                            }
                        }
                        break;
                    }
                    case 3: {
                        GameCanvas.hitboxX = x + 5;
                        GameCanvas.hitboxY = 245 - GloftDEHO.fromFixed(GloftDEHO.lookupSin(sub) * 80) - 5;
                        GameCanvas.hitboxW = 11;
                        GameCanvas.hitboxH = 11;
                        if (overlapsCentered()) {
                            if (GameCanvas.livesLeft > 0 && GameCanvas.canLoseLife) {
                                GameCanvas.canLoseLife = false;
                                GameCanvas.lastLifeLostTime = (int)GameCanvas.clockMillis;
                                --GameCanvas.livesLeft;
                                GameCanvas.levelCountEx -= 10;
                            }
                            return 3;
                        }
                        break;
                    }
                    case 4: {
                        GameCanvas.hitboxX = x;
                        GameCanvas.hitboxY = 232;
                        GameCanvas.hitboxW = 15;
                        GameCanvas.hitboxH = 13;
                        if (overlapsRect()) {
                            if (GameCanvas.livesLeft > 0 && GameCanvas.canLoseLife) {
                                GameCanvas.canLoseLife = false;
                                GameCanvas.lastLifeLostTime = (int)GameCanvas.clockMillis;
                                --GameCanvas.livesLeft;
                                GameCanvas.levelCountEx -= 10;
                            }
                            // Type 4 reports kind 0, so onHit applies the kind 0 settings. onHit
                            // has no case for 4.
                            return 0;
                        }
                        break;
                    }
                    case 5: {
                        GameCanvas.hitboxX = x;
                        GameCanvas.hitboxY = 234;
                        GameCanvas.hitboxW = 11;
                        GameCanvas.hitboxH = 11;
                        if (overlapsRect()) {
                            if (GameCanvas.livesLeft > 0 && GameCanvas.canLoseLife) {
                                GameCanvas.canLoseLife = false;
                                GameCanvas.lastLifeLostTime = (int)GameCanvas.clockMillis;
                                --GameCanvas.livesLeft;
                                GameCanvas.levelCountEx -= 10;
                            }
                            return 5;
                        }
                        break;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Hitbox is centred on hitboxX/Y with integer half sizes, e.g. width 11 gives 5. The player
     * box is 16 x 30 from playerCenterX/Y down and to the right.
     */
    static final boolean overlapsCentered() {
        boolean xOk;
        if (GameCanvas.playerCenterX < GameCanvas.hitboxX) {
            xOk = (GameCanvas.playerCenterX + 16 > GameCanvas.hitboxX - GameCanvas.hitboxW / 2);
        } else {
            xOk = (GameCanvas.playerCenterX < GameCanvas.hitboxX + GameCanvas.hitboxW / 2);
        }
        boolean yOk;
        if (GameCanvas.playerCenterY > GameCanvas.hitboxY) {
            yOk = (GameCanvas.playerCenterY < GameCanvas.hitboxY + GameCanvas.hitboxH / 2);
        } else {
            yOk = (GameCanvas.playerCenterY + 30 > GameCanvas.hitboxY - GameCanvas.hitboxH / 2);
        }
        return xOk && yOk;
    }

    /**
     * Both boxes grow right and down from their x/y: the hitbox by hitboxW x hitboxH, the player
     * by 16 x 30.
     */
    static final boolean overlapsRect() {
        return GameCanvas.hitboxX < GameCanvas.playerCenterX + 16 && GameCanvas.hitboxX + GameCanvas.hitboxW > GameCanvas.playerCenterX && GameCanvas.hitboxY < GameCanvas.playerCenterY + 30 && GameCanvas.hitboxY + GameCanvas.hitboxH > GameCanvas.playerCenterY;
    }

    /**
     * Starts knock-back: a drift of -1 px per frame and player frame 4. findCollision only passes
     * kinds 0, 1, 2, 3 and 5.
     */
    static final void onHit(int kind) {
        GameCanvas.forcedPosition = false;
        GameCanvas.messageFlag = true;
        GameCanvas.hitActive = true;
        GameCanvas.playerFrame = 4;
        GameCanvas.horizSpeed = -1;
        switch (kind) {
            case 0:
                GameCanvas.finalOffset = 500;
                GameCanvas.rainSeed = (int) GameCanvas.clockMillis;
                GameCanvas.blinkStamp = (int) GameCanvas.clockMillis;
                break;
            case 1:
                // Kind 1 pins the player to the hit entry, drops it 10 px per frame and lasts 1500
                // ms. The other kinds last 500 ms.
                GameCanvas.forcedPosition = true;
                vertSpeed = 10;
                GameCanvas.playerFrame = 5;
                GameCanvas.finalOffset = 1500;
                GameCanvas.rainSeed = (int) GameCanvas.clockMillis;
                GameCanvas.blinkStamp = (int) GameCanvas.clockMillis;
                break;
            case 2:
                GameCanvas.finalOffset = 500;
                GameCanvas.rainSeed = (int) GameCanvas.clockMillis;
                GameCanvas.blinkStamp = (int) GameCanvas.clockMillis;
                break;
            case 3:
                GameCanvas.finalOffset = 500;
                GameCanvas.rainSeed = (int) GameCanvas.clockMillis;
                GameCanvas.blinkStamp = (int) GameCanvas.clockMillis;
                break;
            case 5:
                GameCanvas.finalOffset = 500;
                GameCanvas.rainSeed = (int) GameCanvas.clockMillis;
                GameCanvas.blinkStamp = (int) GameCanvas.clockMillis;
                break;
        }
    }

    static final void drawLives() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 254, 240, 46);
        for (int n = 0; n < livesLeft; n++) {
            // Life icons run leftward from x 230, 10 px apart.
            drawSprite(graphics, 73, 0, 230 - 10 * n, 280, buttonSprites, true);
        }
    }

    static final void drawProgressBar(int progress) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 88);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(30, 46, 210, 46);
        graphics.drawLine(30, 44, 30, 48);
        graphics.drawLine(210, 44, 210, 48);
        // 0..30000 ms maps to x 30..210, e.g. 15000 gives 120.
        int markerX = 30 + progress * 180 / 30000;
        graphics.fillTriangle(markerX, 46, markerX - 4, 42, markerX + 4, 42);
    }

    static final void generateMaze() {
        mazeDone = false;
        mazeStartTime = (int) clockMillis;
        mazeTimer = 0;
        mazeRestart = true;
        int x = 0;
        int y = 0;
        // random walks of 16 steps on a 6x6 grid until more than 12 cells get carved
        while (true) {
            if (mazeRestart) {
                mazeSteps = 0;
                mazeGrid = null;
                if (mazeGrid != null) {
                    mazeGrid = null;
                }
                mazeGrid = new int[6][6];
                startCol = GloftDEHO.randomRange(0, 6);
                startRow = GloftDEHO.randomRange(0, 6);
                x = startCol;
                y = startRow;
                mazeGrid[x][y] = 1;
                mazeRestart = false;
            }
            int walk = 0;
            int dir = 0;
            // Every try uses one of 16 steps, including blocked ones. The walk only enters
            // uncarved cells, so it can get stuck.
            while (walk < 16) {
                dir = GloftDEHO.randomRange(0, 4);
                ++walk;
                switch (dir) {
                    case 0: {
                        if (x < 5 && mazeGrid[x + 1][y] == 0) {
                            mazeGrid[x + 1][y] = 1;
                            ++x;
                            ++mazeSteps;
                            continue;
                        }
                        continue;
                    }
                    case 1: {
                        if (y > 0 && mazeGrid[x][y - 1] == 0) {
                            mazeGrid[x][y - 1] = 1;
                            --y;
                            ++mazeSteps;
                            continue;
                        }
                        continue;
                    }
                    case 2: {
                        if (x > 0 && mazeGrid[x - 1][y] == 0) {
                            mazeGrid[x - 1][y] = 1;
                            --x;
                            ++mazeSteps;
                            continue;
                        }
                        continue;
                    }
                    case 3: {
                        if (y < 5 && mazeGrid[x][y + 1] == 0) {
                            mazeGrid[x][y + 1] = 1;
                            ++y;
                            ++mazeSteps;
                            continue;
                        }
                        break;
                    }
                }
            }
            // mazeSteps excludes the start cell, so a kept maze has at least 14 carved cells.
            if (mazeSteps > 12) {
                break;
            }
            mazeRestart = true;
        }
        mazeGrid[startCol][startRow] = 2;
        int[] pos = new int[] {0, 0};
        LevelBuilder.getCellCenter(LevelBuilder.findSpriteIndex(29, -1), pos);
        // >> 6 turns world units into 64-unit tiles.
        centerOnTile(pos[0] >> 6, pos[1] >> 6, 0);
        LevelBuilder.screenYOffset -= 16;
        originX = (pos[0] >> 6) - 3;
        originY = (pos[1] >> 6) + 3;
        // + binds tighter than <<, so this is (originX + startRow) << 6. The first grid index
        // steps world Y down and the second steps X right, as in drawMaze.
        mazeOffsetX = originX + startRow << 6;
        mazeOffsetY = originY - startCol << 6;
    }

    static final void drawMaze() {
        int objectSlot = 0;
        // first object slot whose type byte is 200, or slot 0
        while (objectSlot < 16 && (LevelBuilder.cellData[LevelBuilder.cellDataOffset + objectSlot * 3 + 1] & 0xFF) != 200) {
            ++objectSlot;
        }
        if (objectSlot == 16) {
            objectSlot = 0;
        }
        for (int m = 0; m < 6; m++) {
            for (int u = 0; u < 6; u++) {
                if (GameCanvas.mazeGrid[m][u] == 0) {
                    int[] pos = new int[] {0, 0};
                    LevelBuilder.getIsoPosition(GameCanvas.originX + u << 6, GameCanvas.originY - m << 6, pos);
                    pos[1] += 20;
                    // Anchor 3 is HCENTER | VCENTER.
                    graphics.drawImage(GameCanvas.images[0], pos[0] + 0, pos[1] + 8, 3);
                }
                else if (GameCanvas.mazeGrid[m][u] == 2) {
                    int[] pos = new int[] {0, 0};
                    LevelBuilder.getIsoPosition(GameCanvas.originX + u << 6, GameCanvas.originY - m << 6, pos);
                    pos[1] += 20;
                    final Image[][] frames = LevelBuilder.layers[0].images;
                    // Each object slot is three bytes. Byte 1 picks the image row and byte 0 the
                    // column. Cells holding 1 draw nothing.
                    graphics.drawImage(frames[LevelBuilder.cellData[LevelBuilder.cellDataOffset + objectSlot * 3 + 1] & 0xff][LevelBuilder.cellData[LevelBuilder.cellDataOffset + objectSlot * 3 + 0] & 0xff], pos[0] + 0, pos[1] + 8, 3);
                }
            }
        }
        int[] pos = new int[] {0, 0};
        LevelBuilder.getIsoPosition(GameCanvas.mazeOffsetX, GameCanvas.mazeOffsetY, pos);
        // facing 0..3 uses sprite 66 frames 1, 0, 3, 2.
        switch (GameCanvas.facing) {
            case 0: {
                drawSprite(graphics, 66, 1, pos[0] + 0 + 0, pos[1] + 8 + 20 + 0, GameCanvas.buttonSprites, true);
                break;
            }
            case 1: {
                drawSprite(graphics, 66, 0, pos[0] + 0 + 0, pos[1] + 8 + 20 + 0, GameCanvas.buttonSprites, true);
                break;
            }
            case 2: {
                drawSprite(graphics, 66, 3, pos[0] + 0 + 0, pos[1] + 8 + 20 + 0, GameCanvas.buttonSprites, true);
                break;
            }
            case 3: {
                drawSprite(graphics, 66, 2, pos[0] + 0 + 0, pos[1] + 8 + 20 + 0, GameCanvas.buttonSprites, true);
                break;
            }
        }
        // Markers show from 500 ms after generateMaze until mazeDone is set.
        if (!GameCanvas.mazeDone && (int) (GameCanvas.clockMillis - GameCanvas.mazeStartTime) >= 500) {
            drawSpray(pos[0] + 0 + 0 + 16, pos[1] + 8 + 20 - 8, 4, 0);
            drawSpray(pos[0] + 0 + 0 - 16, pos[1] + 8 + 20 - 8, 4, 1);
            drawSpray(pos[0] + 0 + 0 - 16, pos[1] + 8 + 20 + 8, 4, 2);
            drawSpray(pos[0] + 0 + 0 + 16, pos[1] + 8 + 20 + 8, 4, 3);
            drawSprite(graphics, 5, 42, pos[0] + 0 + 0 + 24, pos[1] + 8 + 20 - 12 + 5, GameCanvas.buttonSprites, true);
            drawSprite(graphics, 5, 40, pos[0] + 0 + 0 - 24, pos[1] + 8 + 20 - 12 + 5, GameCanvas.buttonSprites, true);
            drawSprite(graphics, 5, 46, pos[0] + 0 + 0 - 24, pos[1] + 8 + 20 + 12 + 5, GameCanvas.buttonSprites, true);
            drawSprite(graphics, 5, 48, pos[0] + 0 + 0 + 24, pos[1] + 8 + 20 + 12 + 5, GameCanvas.buttonSprites, true);
        }
    }

    /**
     * Draws size rows of red. Row j spans size - j + 1 px ending at x, e.g. size 4 gives 5, 4, 3,
     * 2 px. dir picks left or right of x and down or up from y.
     */
    static final void drawSpray(int x, int y, int size, int dir) {
        graphics.setColor(0xff0000);
        switch (dir) {
            case 0: {
                for (int j = 0; j < size; ++j) {
                    graphics.drawLine(x - size + j, y + j, x, y + j);
                }
                break;
            }
            case 1: {
                for (int j = 0; j < size; ++j) {
                    graphics.drawLine(x + size - j, y + j, x, y + j);
                }
                break;
            }
            case 2: {
                for (int j = 0; j < size; ++j) {
                    graphics.drawLine(x + size - j, y - j, x, y - j);
                }
                break;
            }
            case 3: {
                for (int j = 0; j < size; ++j) {
                    graphics.drawLine(x - size + j, y - j, x, y - j);
                }
                break;
            }
        }
    }

    /**
     * Upper half-disc gauge. Red covers 0-25 and 155-180 degrees, orange the rest of 0-60 and
     * 120-180, green 60-120. Angles run counter-clockwise from 3 o'clock.
     */
    static final void drawPie(Graphics graphics, int frame, int x, int y) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x0);
        graphics.fillArc(x + 2, y + 2, 66, 66, 0, 180);
        graphics.setColor(0xFF7800);
        graphics.fillArc(x, y, 64, 64, 0, 60);
        graphics.fillArc(x, y, 64, 64, 120, 60);
        graphics.setColor(0xFF0000);
        graphics.fillArc(x, y, 64, 64, 0, 25);
        graphics.fillArc(x, y, 64, 64, 180 - 25, 25);
        graphics.setColor(0xFF00);
        graphics.fillArc(x, y, 64, 64, 60, 60);
        graphics.setColor(0x0);
        // Three outlines one pixel apart give a 3 px rim.
        for (int off = -1; off <= 1; ++off) {
            graphics.drawArc(x, y + off, 64, 64, 0, 180);
        }
        graphics.setColor(0x0);
        int px = 0;
        int py = 0;
        try {
            px = GloftDEHO.lookupCos(frame) * 32;
            py = GloftDEHO.lookupSin(frame) * 32;
        }
        catch (Exception ex) {}
        // Pass 1 draws in black one pixel right, then pass 0 draws in white, giving the needle a
        // shadow. y is subtracted because screen y grows downward.
        for (int pass = 1; pass >= 0; --pass) {
            if (pass == 0) {
                graphics.setColor(0xFFFFFF);
            }
            graphics.drawLine(x + 32 + pass, y + 32, (x + 32) + GloftDEHO.fromFixed(px) + pass, (y + 32) - GloftDEHO.fromFixed(py));
        }
    }





























	static final void copySprite(AnimatedSprite src, AnimatedSprite dst, AnimatedSprite aux,
									int srcIndex, int dstIndex) {
		int[] coords = src.getPosition(0);
		dst.posX = src.posX;
		dst.posY = src.posY;
		LevelBuilder.spriteData[dstIndex][1] = LevelBuilder.spriteData[srcIndex][1];
		LevelBuilder.spriteData[dstIndex][2] = LevelBuilder.spriteData[srcIndex][2];
		// For animations 6, 7 and 8, dst is placed 20 px above src's first position, plus the
		// camera offset. The sprite gets the position in fixed point and the object data in plain
		// pixels. Its own frame is then left alone.
		if (dst.sequence == 6 || dst.sequence == 7 || dst.sequence == 8) {
			int posX = coords[0] - 0 + LevelBuilder.cameraX;
			int posY = coords[1] - 20 + LevelBuilder.cameraY;
			dst.posX = posX << 8;
			dst.posY = posY << 8;
			LevelBuilder.spriteData[dstIndex][1] = (short) posX;
			LevelBuilder.spriteData[dstIndex][2] = (short) posY;
		}
		if (dst.sequence != 6 && dst.sequence != 7 && dst.sequence != 8) {
			dst.frame = src.frame;
			dst.timer = src.timer;
		}
		// aux always follows src's frame, whatever the animation.
		aux.frame = src.frame;
		aux.timer = src.timer;
	}

	static final void resetSlots() {
		if (cutsceneActorShown != null) {
			cutsceneActorShown = null;
		}

		cutsceneActorShown = new boolean[20];

		if (cutsceneSlotShown != null) {
			cutsceneSlotShown = null;
		}
		cutsceneSlotShown = new boolean[20];

		for (int i = 0; i < 20; i++) {
			cutsceneSlotShown[i] = false;
		}

		int count = 0;

		if (slotSpriteIds != null) {
			slotSpriteIds = null;
		}

		// Entries not filled below stay 0, so findSlot(0) matches the first of them when tile 0 is
		// not a slot.
		slotSpriteIds = new short[20];

		// Collects objects whose data row has at least 11 entries and entry 10 equal to 1. More
		// than 20 such objects overflows the slot arrays.
		for (int i = 0; i < LevelBuilder.spriteCount; i++) {
			short[] objectData;
			if ((objectData = LevelBuilder.spriteData[i]).length >= 11) {
				if (objectData[10] == 1) {
					slotSpriteIds[count] = (short) i;
					cutsceneActorShown[count] = false;
					count++;
				}
			}
		}
	}

	static final int findSlot(int tile) {
		for (int i = 0; i < slotSpriteIds.length; i++) {
			if (slotSpriteIds[i] == tile) {
				return i;
			}
		}
		return -1;
	}

	static final void setTileFlag(int tile, boolean flag) {
		if (flag) {
			LevelBuilder.sprites[tile].active = true;
		} else {
			LevelBuilder.sprites[tile].active = false;
		}
	}

	static final void markSlotDone(int slot) {
		cutsceneActorShown[slot] = true;
		setTileFlag(slotSpriteIds[slot], true);
	}

	static final void markSlotPending(int slot) {
		cutsceneActorShown[slot] = false;
		setTileFlag(slotSpriteIds[slot], false);
	}

	static final void resetSlotPosition(int slot) {
		int tile = slotSpriteIds[slot];
		short[] objectData;
		// Grid cells are 64 units wide in slot positions.
		slotPositions[slot][0] = ((objectData = LevelBuilder.spriteData[tile])[5]) << 6;
		slotPositions[slot][1] = objectData[6] << 6;
	}

	static final void moveSlot(int slot, int posX, int posY) {
		posY += 64; // one grid cell
		int tile = slotSpriteIds[slot];
		AnimatedSprite slotSprite = LevelBuilder.sprites[tile];
		short[] objectData = LevelBuilder.spriteData[tile];
		int dx = posX - slotPositions[slot][0];
		int dy = posY - slotPositions[slot][1];
		short cell = LevelBuilder.walkableGrid[objectData[5] + objectData[6] * LevelBuilder.gridWidth];
		// The old cell is cleared before the new one is written. If the slot stays in the same
		// cell, its value is kept.
		LevelBuilder.walkableGrid[objectData[5]
				+ objectData[6] * LevelBuilder.gridWidth] = 0;
		// Cast through byte, so cell coordinates must stay within -128..127.
		objectData[5] = (short) (byte) (posX >> 6);
		objectData[6] = (short) (byte) (posY >> 6);

		LevelBuilder.walkableGrid[objectData[5] + objectData[6] * LevelBuilder.gridWidth] = cell;
		// grid movement converted to isometric screen offset
		int dxPixel = (-dy + dx) * 32 / 2;
		int dyPixel = (-dy - dx) * 16 / 2;

		dxPixel <<= 2;
		dyPixel <<= 2;
		slotSprite.posX += dxPixel;
		slotSprite.posY -= dyPixel;
		// Bounds are kept in whole pixels, so the fixed-point sprite bounds are shifted right by
		// 8.
		int[] bounds = slotSprite.getBounds();
		LevelBuilder.spriteBounds[tile] = null;
		LevelBuilder.spriteBounds[tile] = new int[4];
		LevelBuilder.spriteBounds[tile][0] = bounds[0] >> 8;
		LevelBuilder.spriteBounds[tile][1] = bounds[1] >> 8;
		LevelBuilder.spriteBounds[tile][2] = bounds[2] >> 8;
		LevelBuilder.spriteBounds[tile][3] = bounds[3] >> 8;
		slotPositions[slot][0] = posX;
		slotPositions[slot][1] = posY;
	}

	static final void enableSlot(int slot) {
		cutsceneSlotShown[slot] = true;
	}

	static final void disableSlot(int slot) {
		cutsceneSlotShown[slot] = false;
	}

	static final void setUnitAnim(int unit, int animation, int x, int y) {
		sprites[units[unit].typeIds[0]].setSequence(animation);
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
		dataBufferPos = 0;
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
		drawSprite(graphics, 64, 4, 24, 40, buttonSprites, true);
		fillRectColor(29, 57, 184, 3, 8899839);
		labelSprites[0].drawTextAligned(graphics, GloftDEHO.getString(titleText), 211, 46, 24, 1);
		labelSprites[0].drawTextWithCodes(graphics, wrapText(0, GloftDEHO.getString(bodyText), 178, false), 31, 72, 20, 0, 1);
		if (firstIcon != -1) {
			drawSprite(graphics, 36, firstIcon, 54, 143, buttonSprites, true);
		}
		labelSprites[0].drawTextAligned(graphics, wrapText(0, GloftDEHO.getString(firstText), 124, false), 80, 143, 6, 0);
		if (secondIcon != -1) {
			drawSprite(graphics, 36, secondIcon, 54, 182, buttonSprites, true);
		}
		// -1 skips the second line, and the first text is always drawn.
		if (secondText != -1) {
			labelSprites[0].drawTextAligned(graphics, wrapText(0, GloftDEHO.getString(secondText), 124, false), 80, 182, 6, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		drawHeaderRow(220, 16777215);
	}

	static final void drawCenteredPanel(int panelText, int panelStyle, int scroll, boolean framed) throws Exception {
		graphics.setClip(0, 20, 240, 280);
		drawScrollingPanel(280, scroll, panelText, framed);
		if (framed) {
			drawSprite(graphics, 64, 4, 24, 40, buttonSprites, true);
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
			labelSprites[0].drawTextAligned(graphics, GloftDEHO.getString(headerText), 150, 264, 17, 0);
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
				labelSprites[0].drawTextLines(graphics, new StringBuffer().append("").append(i + 1).toString(), 35, 87 + i * 25, 20, 0, true);
				// Each question takes 4 pack entries, and its answers start at entry 2. Question 1
				// uses entries 6, 7 and 8.
				labelSprites[0].drawTextLines(graphics, wrapText(0, GloftDEHO.getStringOfKind(2 + 4 * questionIndex + i, 1), 142, i == answerSelection), 58, 92 + i * 25 + 1, 6, i == answerSelection ? 1 : 0, i == answerSelection);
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

						drawSprite(graphics, 64, 7, 24 + boardOffsetX + 26 * (i % boardColumns), 40 + boardOffsetY + 36 * (i / boardColumns), buttonSprites, true);
						drawSprite(graphics, 67, 7 + (boardCards[i] - 50), 24 + boardOffsetX + 26 * (i % boardColumns) + 11, 40 + boardOffsetY + 36 * (i / boardColumns) + 16, buttonSprites, true);
					}
				} else {
					drawSprite(graphics, 64, 6, 24 + boardOffsetX + 26 * (i % boardColumns), 40 + boardOffsetY + 36 * (i / boardColumns), buttonSprites, true);
				}
			}
		}
		if (subState != 132) {
			drawSprite(graphics, 11, 6, 24 + boardOffsetX + 26 * (boardCursor % boardColumns) + 22, 40 + boardOffsetY + 36 * (boardCursor / boardColumns) + 33, buttonSprites, true);
		}
	}

	static final void drawColumns() {
		for (int i = 0; i < 3; i++) {

			if (i == selectedReel) {
				drawSprite(graphics, 67, 14, 80 + i * 29, 142, buttonSprites, true);

				int arcX = 80 + i * 29 + 10;
				arcX -= 12;
				fillArcColor(arcX, 188, 25, 22, 0, 360, 16777215);
				drawSprite(graphics, 36, 2, 80 + i * 29 + 10, 199, buttonSprites, true);
			}
			drawSprite(graphics, 64, 3, 80 + i * 29, 142, buttonSprites, true);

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
						drawSprite(graphics, 67, 0 + reelSymbols[i][row], 80 + i * 29 + 10, 181 - row * 20, buttonSprites, true);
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
					drawSprite(graphics, 67, 0 + reelSymbols[i][row], 80 + i * 29 + 10, 181 - row * 20 + reelOffsets[i], buttonSprites, true);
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
				reelSymbols[reel][row] = first;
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
		if (screenId == 54) {
			highlighted = false;
		}
		labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(54), labelX, labelY, 20, highlighted ? 1 : 0, true);
		// Draws two digits, so value must be 0..99. For example, 15 uses frames 53 and 57.
		drawSprite(graphics, 5, 52 + value / 10, digitsX, digitsY, buttonSprites, true);
		drawSprite(graphics, 5, 52 + value % 10, digitsX + 9, digitsY, buttonSprites, true);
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
				int index = GloftDEHO.randomRange(0, 7);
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
			int index = GloftDEHO.randomRange(0, cardCount);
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
			int textHeight = measureText(0, GloftDEHO.getStringOfKind(2 + 4 * questionIndex + answerSelection, 1), 142, true);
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
		if (dirtyFlag) {
			if (elapsedSince(playerCount) > shakeDuration) {
				dirtyFlag = false;
				graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
				shakeFinished = true;
				return;
			}
			// random offset of -1, 0 or 1 on each axis
			graphics.translate((-1 + GloftDEHO.randomRange(0, 2) * 2) * GloftDEHO.randomRange(0, 2),
					(-1 + GloftDEHO.randomRange(0, 2) * 2) * GloftDEHO.randomRange(0, 2));
		}
	}

	static final void drawBox(int x, int y, int width, int height, int color) {
		fillRectColor(x, y, width, height, color);

		// A 1 px light top edge and a 2 px dark shadow just below the box.
		fillRectColor(x, y, width, 1, 12632256);

		fillRectColor(x, y + height, width, 2, 0);
	}

	static final void drawOverlayBox(int mode, boolean autoClose) throws Exception {
		drawBox(0, 80, 240, 22, minigameWon ? 2932886 : 12594220);
		labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(minigameWon ? 210 : 211), 120, 93, 3, 1, true);
		drawActionIcon(minigameWon ? 9 : 4, 120, 160);
		labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(minigameWon ? 47 : 49), 120, (20 + bitLimit) / 2 + 1 - 3, 3, 0, true);
		// Closes on key 5 or after 2500 ms.
		if (autoClose && (keyStates[5] < 0 || elapsedSince(resultTime) > 2500)) {
			resetLevel(mode);
		}
	}

	static final void resetLevel(int mode) {
		// Dialog 3 and negative ids are never recorded as seen.
		if (dialogId != 3 && dialogId >= 0) {
			unlockFlags[0 + dialogId] = true;
		}
		screenId = 8;
		blinkState = false;
		loadPhase = -1;
		subState = 49;
		stateInitialized = false;
		cursorIndex = (int) clockMillis;
		levelEnded = false;
		overlayOn = false;
		// Levels are numbered from 1. A first visit centres on the level sprite, and later visits
		// scroll instead.
		if (!unitFlags[playerIndex - 1]) {
			centerOnSprite(playerIndex);
		} else {
			scrollToRect(playerIndex, 54, 66);
		}
		minigameReward = mode;
		// State 49 pays on minigameResultWon; the quiz, pairs, dice and slots set only minigameWon.
		minigameResultWon = minigameWon;
		stopOverlay();
	}

	static final void drawSlotItem(int x, int y, boolean bobbing, int item, int selected, int iconIndex, boolean playSound) throws Exception {
		int markerY = y;
		if (iconIndex < 0) {
			iconIndex = 0;
		}
		// The item moves twice as far as its marker.
		if (bobbing) {
			markerY = y - GloftDEHO.fromFixed(GloftDEHO.lookupSin(128 + selectedItem) * 2);
			y -= GloftDEHO.fromFixed(GloftDEHO.lookupSin(128 + selectedItem) * 4);
		}
		x -= 17;
		drawSprite(graphics, 12, item, x, y, buttonSprites, true);
		if (item == selected) {
			drawSlotIcon(x, y, iconIndex);
			drawSprite(graphics, 67, 15 + rankForTurn(iconIndex), x, y, buttonSprites, true);
		}
		// The sound plays once per change of selection.
		if (playSound && endCell != selected && spriteDone(12)) {
			openMenu(12);
			endCell = selected;
		}
		if (bobbing) {
			drawSprite(graphics, 11, 6, x + 35, markerY + 52, buttonSprites, true);
		}
	}

	static final void drawSlotIcon(int x, int y, int icon) throws Exception {
		graphics.setClip(x + 5, y + 5, 25, 42);
		drawSprite(graphics, 67, 19 + icon, x + 17, y + 26, buttonSprites, true);
		// Icon values not listed draw only the base frame.
		switch (icon + 1) {
			case 1:
				drawSprite(graphics, 5, 66, x, y, buttonSprites, true);
				break;
			case 2:
				drawSprite(graphics, 5, 67, x, y, buttonSprites, true);
				break;
			case 3:
				labelSprites[0].drawTextLines(graphics, GloftDEHO.getString(169), x + 17, y + 1 + 41 + 2, 3, 1, true);
				break;
			case 6:
				drawSprite(graphics, 5, 69, x, y, buttonSprites, true);
				break;
			case 9:
				drawLineColor(x + 17 - 10, y + 2 + 26, x + 17 + 10, y + 2 + 26, 0);
				drawSprite(graphics, 5, 68, x, y, buttonSprites, true);
				break;
			case 10:
				drawSprite(graphics, 52, 4, x, y, buttonSprites, true);
				break;
			case 11:
				drawSprite(graphics, 52, 5, x, y, buttonSprites, true);
				break;
			case 12:
				drawSprite(graphics, 5, 70, x, y, buttonSprites, true);
				break;
			case 13:
				labelSprites[0].drawTextLines(graphics, "?", x + 19 + 2 - 1, y + 1 + 9, 20, 0, true);
				break;
			case 16:
				drawSprite(graphics, 5, 71, x, y, buttonSprites, true);
				break;
			case 17:
				drawSprite(graphics, 52, 6, x, y, buttonSprites, true);
				break;
			case 18:
				drawSprite(graphics, 52, 7, x, y, buttonSprites, true);
				break;
			default:
				break;
		}
		graphics.setClip(0, 0, 240, 320);
	}




































































































   /**
    * preferred replaces the random pick only when useSlot is true and preferred is not -1. Types 4
    * and 14 are never returned, and 7 becomes 9 with fewer than two players. The card goes into
    * the first zero slot. With every slot filled it is returned but not stored.
    */
   static final int chooseCardType(int unit, boolean useSlot, int preferred) {
      int cardType = GloftDEHO.randomRange(0, 18) + 1;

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
         for (int k = 0; k < GameCanvas.units[unit].flags.length; k++) {
            if (GameCanvas.units[unit].flags[k] == 0) {
               GameCanvas.units[unit].flags[k] = (byte)cardType;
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
    * Only a hitCount of 15 on the unit has an effect here.
    */
   static final void applyTurnEffect(int unit) {
      if (GameCanvas.units[unit].hitCount != 0) {
         switch (GameCanvas.units[unit].hitCount) {
            case 15:
               // Integer halving floored at 1. A value of 5 gives 2 and resultDelay 4, while 1
               // gives 0, which is raised to 1 with resultDelay 2.
               badgeValue /= 2;
               if (badgeValue <= 0) {
                  badgeValue = 1;
               }
               resultDelay = badgeValue * 2;
               break;
         }
      }
   }
   /**
    * When fromSlot is true, slotOrAction is an index into units[unit].slots, and the card there is
    * cleared on success. Otherwise slotOrAction is the action number itself.
    */
   static final boolean applyAction(int unit, int slotOrAction, int direction, boolean fromSlot) {
      int action = 0;
      boolean ok = true;

      if (fromSlot) {
         action = GameCanvas.units[unit].flags[slotOrAction];
      } else {
         action = slotOrAction;
      }
      // Every call clears these first, so a failed action also leaves the previous animation and
      // target flags reset.
      GameCanvas.actionA = -1;
      GameCanvas.actionB = -1;
      GameCanvas.rewardTotal = -1;
      GameCanvas.itemGap = -1;
      listStart = 0;
      levelCountEx = 0;
      GameCanvas.paused22 = false;
      GameCanvas.playing = false;
      GameCanvas.flagC = false;
      GameCanvas.selfCardEffectPending = false;
      GameCanvas.flagE = false;
      GameCanvas.flag218 = false;
      GameCanvas.promptShown = false;

      GameCanvas.hitActive = false;

      // On failure a case stamps unlockedLevel and sets itemGap to a text id, which
      // drawActionInfo shows as the error message for 1.5 seconds.
      switch (action) {
         case 1:
            if ((!GameCanvas.eventActive) || (GameCanvas.eventPlayer == GameCanvas.playerIndex)) {
               listStart = 3;
               GameCanvas.effectNextPhase = 10;
               GameCanvas.animTotal = 9;
            } else {
               ok = false;
               GameCanvas.unlockedLevel = (int)GameCanvas.clockMillis;
               GameCanvas.itemGap = 310;
            }
            break;
         case 4:
            if ((!GameCanvas.eventActive) || (GameCanvas.eventPlayer == GameCanvas.playerIndex)) {
               GameCanvas.selfCardEffectPending = true;

               GameCanvas.units[unit].hitCount = 4;
               GameCanvas.units[unit].bubbleId = 2;
               GameCanvas.animTotal = 4;
            } else {
               ok = false;
               GameCanvas.unlockedLevel = (int)GameCanvas.clockMillis;
               GameCanvas.itemGap = 310;
            }
            break;
         case 5:
            if ((!GameCanvas.eventActive) || (GameCanvas.eventPlayer == GameCanvas.playerIndex)) {
               GameCanvas.selfCardEffectPending = true;
               GameCanvas.effectNextPhase = 29;

               // The player's current action and phase are kept as prevHits and hitTarget before
               // unit's are overwritten. 0 and -1 are stored when the player has no action or
               // phase.
               GameCanvas.units[GameCanvas.playerIndex].prevHits = 0;
               GameCanvas.units[GameCanvas.playerIndex].hitTarget = -1;
               if (GameCanvas.units[GameCanvas.playerIndex].hitCount != 0) {
                  GameCanvas.units[GameCanvas.playerIndex].prevHits = GameCanvas.units[GameCanvas.playerIndex].hitCount;
               }
               if (GameCanvas.units[GameCanvas.playerIndex].bubbleId != -1) {
                  GameCanvas.units[GameCanvas.playerIndex].hitTarget = GameCanvas.units[GameCanvas.playerIndex].bubbleId;
               }
               GameCanvas.units[unit].hitCount = 5;

               GameCanvas.units[unit].bubbleId = 2;
               GameCanvas.animTotal = 4;

            } else {
               ok = false;
               GameCanvas.unlockedLevel = (int)GameCanvas.clockMillis;
               GameCanvas.itemGap = 310;
            }

            break;
         case 6:
            if ((!GameCanvas.eventActive) || (GameCanvas.eventPlayer == GameCanvas.playerIndex)) {
               GameCanvas.selfCardEffectPending = true;
               GameCanvas.effectNextPhase = 28;
               GameCanvas.units[GameCanvas.playerIndex].prevHits = 0;
               GameCanvas.units[GameCanvas.playerIndex].hitTarget = -1;
               if (GameCanvas.units[GameCanvas.playerIndex].hitCount != 0) {
                  GameCanvas.units[GameCanvas.playerIndex].prevHits = GameCanvas.units[GameCanvas.playerIndex].hitCount;
               }
               if (GameCanvas.units[GameCanvas.playerIndex].bubbleId != -1) {
                  GameCanvas.units[GameCanvas.playerIndex].hitTarget = GameCanvas.units[GameCanvas.playerIndex].bubbleId;
               }
               GameCanvas.units[unit].hitCount = 6;
               GameCanvas.units[unit].bubbleId = 2;
               GameCanvas.animTotal = 4;
            } else {
               ok = false;
               GameCanvas.unlockedLevel = (int)GameCanvas.clockMillis;
               GameCanvas.itemGap = 310;
            }

            break;
         case 10:
            if (GameCanvas.units[GameCanvas.enemyIndex].cooldown == 0) {
               GameCanvas.paused22 = true;
               GameCanvas.effectNextPhase = 19;

               GameCanvas.units[GameCanvas.enemyIndex].bubbleId = 3;
               GameCanvas.animTotal = 4;
            } else {
               ok = false;
               GameCanvas.unlockedLevel = (int)GameCanvas.clockMillis;
               GameCanvas.itemGap = 314;
            }

            break;
         case 13:
            if (GameCanvas.countUnitSlots(GameCanvas.enemyIndex) != 0) {
               GameCanvas.paused22 = true;
               GameCanvas.effectNextPhase = 24;

               GameCanvas.units[GameCanvas.enemyIndex].bubbleId = 5;
               GameCanvas.animTotal = 4;
            } else {
               ok = false;
               GameCanvas.unlockedLevel = (int)GameCanvas.clockMillis;
               GameCanvas.itemGap = 293;
            }

            break;
         case 16:
            GameCanvas.paused22 = true;
            GameCanvas.flag218 = true;
            GameCanvas.effectNextPhase = 22;

            GameCanvas.units[GameCanvas.enemyIndex].bubbleId = 2;
            GameCanvas.animTotal = 4;

            break;
         case 17:
            GameCanvas.units[unit].marked = true;
            GameCanvas.units[unit].hitCount = 17;
            GameCanvas.units[unit].bubbleId = 8;

            break;
         case 18:
            if (GameCanvas.units[GameCanvas.enemyIndex].money > 0) {
               GameCanvas.paused22 = true;

               GameCanvas.stealAmount = 5;
               GameCanvas.effectNextPhase = 23;

               GameCanvas.units[GameCanvas.enemyIndex].bubbleId = 7;
               GameCanvas.animTotal = 4;
               break;

            }
            ok = false;
            GameCanvas.unlockedLevel = (int)GameCanvas.clockMillis;
            GameCanvas.itemGap = 295;

            break;
         case 15:
            // Usable once while eventOverlay is clear. Any later attempt fails with message 310.
            if (!GameCanvas.eventOverlay) {
               GameCanvas.eventActive = true;
               clearSparks();
               GameCanvas.eventOverlay = true;
               GameCanvas.eventIntroDone = false;
               GameCanvas.eventPlayer = unit;
               GameCanvas.turnCount = 0;
               GameCanvas.animTotal = 53;
            } else {
               ok = false;
               GameCanvas.unlockedLevel = (int)GameCanvas.clockMillis;
               GameCanvas.itemGap = 310;
            }
            break;
         case 11:
            if ((GameCanvas.units[GameCanvas.enemyIndex].money > 0) && (GameCanvas.units[GameCanvas.enemyIndex].cooldown == 0)) {
               GameCanvas.paused22 = true;
               GameCanvas.effectNextPhase = 17;
               GameCanvas.units[GameCanvas.enemyIndex].armed = true;

               GameCanvas.units[GameCanvas.enemyIndex].hitCount = 11;

               GameCanvas.units[GameCanvas.enemyIndex].bubbleId = 7;
               GameCanvas.animTotal = 4;
               break;
            }
            ok = false;
            GameCanvas.unlockedLevel = (int)GameCanvas.clockMillis;
            GameCanvas.itemGap = 295;

            // A running cooldown replaces the message set just above, even when gold is also zero.
            if (GameCanvas.units[GameCanvas.enemyIndex].cooldown != 0) {
               GameCanvas.itemGap = 314;
            }
            break;
         case 9:
            // && binds tighter than ||, so this fails when the player holds the special target or
            // when the enemy cooldown is non-zero. The cooldown message wins when both apply.
            if ((GameCanvas.eventActive) && (GameCanvas.eventPlayer == GameCanvas.playerIndex) || (GameCanvas.units[GameCanvas.enemyIndex].cooldown != 0)) {
               ok = false;
               GameCanvas.unlockedLevel = (int)GameCanvas.clockMillis;
               if (GameCanvas.units[GameCanvas.enemyIndex].cooldown != 0) {
                  GameCanvas.itemGap = 314;
               } else {
                  GameCanvas.itemGap = 310;
               }
            } else {
               GameCanvas.paused22 = true;
               GameCanvas.effectNextPhase = 17;

               GameCanvas.units[GameCanvas.enemyIndex].slowed = true;

               GameCanvas.units[GameCanvas.enemyIndex].hitCount = 9;

               GameCanvas.units[GameCanvas.enemyIndex].bubbleId = 1;
               GameCanvas.animTotal = 4;
            }
            break;
         case 12:
            if (GameCanvas.units[GameCanvas.enemyIndex].supplies > 0) {
               GameCanvas.paused22 = true;
               GameCanvas.effectNextPhase = 21;

               GameCanvas.units[GameCanvas.enemyIndex].bubbleId = 6;
               GameCanvas.animTotal = 4;
            } else {
               ok = false;
               GameCanvas.unlockedLevel = (int)GameCanvas.clockMillis;
               GameCanvas.itemGap = 294;

            }
            break;
         case 7:
            if ((GameCanvas.units[GameCanvas.enemyIndex].cooldown == 0) && (GameCanvas.playerCount >= 2)) {
               GameCanvas.paused22 = true;
               GameCanvas.effectNextPhase = 18;

               GameCanvas.units[GameCanvas.enemyIndex].hitTarget = GameCanvas.units[GameCanvas.enemyIndex].bubbleId;

               GameCanvas.units[GameCanvas.enemyIndex].bubbleId = 4;
               GameCanvas.animTotal = 4;
            } else {
               ok = false;
               GameCanvas.unlockedLevel = (int)GameCanvas.clockMillis;
               // Too few players takes priority over the cooldown message.
               if (GameCanvas.playerCount < 2) {
                  GameCanvas.itemGap = 318;
               } else {
                  GameCanvas.itemGap = 314;

               }
            }
            break;
         case 2:
            if ((!GameCanvas.units[unit].slowed) && ((!GameCanvas.eventActive) || (GameCanvas.eventPlayer == GameCanvas.playerIndex))) {
               GameCanvas.units[unit].boosted = true;
               GameCanvas.actionQueued = true;
               GameCanvas.units[unit].hitCount = 2;
               GameCanvas.units[unit].bubbleId = 0;
            } else {
               ok = false;
               GameCanvas.unlockedLevel = (int)GameCanvas.clockMillis;
               if (GameCanvas.eventActive) {
                  GameCanvas.itemGap = 310;
               } else {
                  GameCanvas.itemGap = 311;
               }
            }
            break;
         case 3:
            if ((!GameCanvas.units[unit].slowed) && (!GameCanvas.eventActive)) {
               levelCountEx = 12;
               GameCanvas.pendingTurn = false;
               GameCanvas.effectNextPhase = 8;
               GameCanvas.units[unit].hitCount = 3;
               GameCanvas.units[unit].bubbleId = 0;
            } else {
               ok = false;
               GameCanvas.unlockedLevel = (int)GameCanvas.clockMillis;
               if (GameCanvas.eventActive) {
                  GameCanvas.itemGap = 310;
               } else {
                  GameCanvas.itemGap = 311;

               }
            }
            break;
         case 8:
            if (GameCanvas.units[GameCanvas.enemyIndex].cooldown == 0) {
               GameCanvas.paused22 = true;
               GameCanvas.effectNextPhase = 17;

               GameCanvas.units[GameCanvas.enemyIndex].trapped = true;

               GameCanvas.units[GameCanvas.enemyIndex].hitCount = 8;

               GameCanvas.units[GameCanvas.enemyIndex].bubbleId = 3;
               GameCanvas.animTotal = 4;
            } else {
               ok = false;
               GameCanvas.unlockedLevel = (int)GameCanvas.clockMillis;
               GameCanvas.itemGap = 314;
            }

            break;
         // An unlisted action number still counts as success. ok stays true, a slot card is
         // cleared and the dirty flags are set.
         default:
            break;
      }
      if (ok) {
         if (fromSlot) {
            GameCanvas.units[unit].flags[slotOrAction] = 0;
         }
         GameCanvas.dialogOn = true;

         GameCanvas.busyFlag = true;
      }
      return ok;
   }
   // Draws the two-choice prompt beside the player (or its result text) and returns true once the choice is confirmed.
   static final boolean updateConfirmPrompt(int messageIndex, boolean highlighted, boolean inputLocked, boolean showResult) throws Exception {
      GameCanvas.units[playerIndex].updateScreenPos();
      // The box sits 76 pixels above the player's top edge. When its bottom (top plus 34) would
      // pass 215, it is pinned at 181, which puts the bottom exactly on 215.
      int boxY = GameCanvas.units[playerIndex].screenPos[1] - 50 - 26;
      if (boxY + 34 > 215) {
         boxY = 181;
      }
      int boxX;
      // On the left half of the 240-pixel width, the box goes 30 pixels right of the player,
      // otherwise 100 pixels to its left.
      if (GameCanvas.units[playerIndex].screenPos[0] < 120) {
         boxX = GameCanvas.units[playerIndex].screenPos[0] + 30;
      } else {
         boxX = GameCanvas.units[playerIndex].screenPos[0] - 100;
      }
      if (!showResult) {
         if (!hasExtraCards) {
            drawOptionList(-1, true, 45, 2, menuCursor, -1, boxX, boxY, 70, highlighted, 4);
         } else {
            drawOptionList(-1, true, 307, 2, menuCursor, -1, boxX, boxY, 70, highlighted, 4);
         }
         if (!inputLocked) {
            // menuCursor stays within 0..1 and is left for the caller to read after confirmation.
            if (keyStates[1] < 0) {
               menuCursor--;
               if (menuCursor < 0) {
                  menuCursor = 0;
               } else {
                  animReset = true;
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
         drawOptionList(170 + messageIndex, false, -1, -1, -1, -1, 76, 192, 92, true, 0);
      } else {
         drawOptionList(309, false, -1, -1, -1, -1, 76, 162, 92, true, 1);
      }
      return false;
   }
   // Shows the description of an action, or the current error message while one is set.
   static final void drawActionInfo(int action) throws Exception {
      if (itemGap == -1) {
         drawPanel(158, 250, 150, 70, true, false, 0, 0);
      } else {
         drawPanel(158, 250, 150, 70, true, false, 0, 3);
      }
      if (itemGap == -1) {
         // action is one-based: titles start at text 170 and descriptions at 188, so action 1 uses
         // 170 and 188.
         labelSprites[0].drawTextAligned(graphics, GloftDEHO.getString(170 + action - 1), 158, 221, 17, 1);
         labelSprites[0].drawTextWithCodes(graphics, wrapText(0, GloftDEHO.getString(188 + action - 1), 130, false), 93, 255, 6, 0, 1);
      } else {
         labelSprites[0].drawTextLines(graphics, wrapText(0, GloftDEHO.getString(itemGap), 130, true), 93, 252, 6, 0, true);
      }
      // applyAction clears promptShown, so the feedback plays once per new error message.
      if (!promptShown && itemGap != -1) {
         playIfSoundOn(4, 0, 1);
         promptShown = true;
      }
      // the error message is dropped after 1.5 seconds
      if (elapsedSince(unlockedLevel) > 1500) {
         itemGap = -1;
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
      fillArcColor(x - width / 2 + 2, y - height / 2 + 2, width, height, 0, 360, 0);
      fillArcColor(x - width / 2, y - height / 2, width, height, 0, 360, color);
      // The white centre is inset 2 pixels on each side, leaving a 2-pixel coloured ring.
      fillArcColor(x - (width - 4) / 2, y - (height - 4) / 2, width - 4, height - 4, 0, 360, 16777215);
      if (type == 9) {
         drawSprite(graphics, 13, 6, x, y, buttonSprites, true);
      } else {
         if (type <= 5) {
            drawSprite(graphics, 67, 37 + type, x, y, buttonSprites, true);
         }
         if (type == 0) {
            drawSprite(graphics, 5, 72, x, y, buttonSprites, true);
         } else if (type == 6) {
            drawSprite(graphics, 5, 73, x, y, buttonSprites, true);
            drawSprite(graphics, 67, 43, x, y, buttonSprites, true);
         } else if (type == 7) {
            drawSprite(graphics, 52, 8, x, y, buttonSprites, true);
            drawSprite(graphics, 67, 43, x, y, buttonSprites, true);
         } else if (type == 8) {
            drawSprite(graphics, 52, 8, x, y, buttonSprites, true);
            drawSprite(graphics, 5, 72, x, y, buttonSprites, true);
         } else if (type == 5) {
            labelSprites[0].drawTextLines(graphics, "?", x, y + 2, 3, 0, true);
         }
      }
      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Cards a unit holds: the non-zero entries of its three card slots.
    */
   static final int countUnitSlots(int unit) {
      int count = 0;
      for (int k = 0; k < units[unit].flags.length; k++) {
         if (units[unit].flags[k] != 0) {
            count++;
         }
      }
      return count;
   }
   /**
    * action is zero-based here, and required is the one-based number applyAction switches on. This
    * also sets hasExtraCards once the player holds three or more cards, which updateConfirmPrompt
    * reads.
    */
   static final boolean canUseAction(int action) {
	   int required;
	   	hasExtraCards = false;
	   	if (countUnitSlots(playerIndex) >= 3)
	   		hasExtraCards = true;
	   	// bit 0 of the action's flag byte enables it
	   	if ((chanceTable[action] >> 0 & 0x1) == 0)
	   		return false;
	   	if ((required = action + 1) == 12 && GameCanvas.units[enemyIndex].supplies <= 0)
	   		return false;
	   	if ((required == 11 || required == 18) && GameCanvas.units[enemyIndex].money <= 0)
	   		return false;

	   	if ((required == 13) && (countUnitSlots(enemyIndex) <= 0)) {
	   		return false;
	   	}
	   	// A held special target blocks actions 3 and 15 outright, whichever side holds it.
	   	if (eventActive) {
	   		switch (required) {
	   		case 3:
	   		case 15:
	   			return false;
	   		case 1:
	   		case 2:
	   		case 5:
	   		case 6:
	   			if (eventPlayer != playerIndex) {
	   				return false;
	   			}
	   			break;
	   		case 9:
	   			if (eventPlayer == playerIndex) {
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
     * reaches storeRecord as write while matchBlock and readOnly stay false.
     */
    static final boolean saveProgress(boolean write) {
		return saveSlot(write, false);
	}
   /**
    * write reaches storeRecord as its write/read switch and matchBlock as the block selector.
    */
   static final boolean saveSlot(boolean write, boolean matchBlock) {
		return storeRecord(write, matchBlock, false);
	}
   /**
    * write true writes saveBuffer to the store and write false reads it back. matchBlock picks the
    * block: false is the settings bytes 0..55 and true is the match bytes 56..119.
    * readOnly limits the match block to the turn and the hint flag. Returns true only when a
    * record was written, or when one of at least 120 bytes was read.
    */
   static final boolean storeRecord(boolean write, boolean matchBlock, boolean readOnly) {
		RecordStore rs = null;
		RecordEnumeration re = null;
		boolean result = false;
		try {
			if (saveBuffer == null)
				saveBuffer = new byte[120];
			rs = RecordStore.openRecordStore(new StringBuffer().append("DesperateHousewives").append(0).toString(), true);
			re = rs.enumerateRecords(null, null, false);
			if (write) {
				// settings block: bytes 0..55
				if (!matchBlock) {
					saveBuffer[0] = (byte) halfHeight;
					saveBuffer[1] = (byte) bitMaskShift;
					saveBuffer[2] = (byte) livesLeft;
					saveBuffer[3] = (byte) lastLifeLostTime;
					saveBuffer[4] = (byte) (soundOn ? 1 : 0);
					saveBuffer[5] = (byte) (musicOn ? 1 : 0);
					saveBuffer[6] = (byte) (vibrateOn ? 1 : 0);
					saveBuffer[7] = (byte) (hintsOn ? 1 : 0);
					saveBuffer[8] = (byte) (tutorialOn ? 1 : 0);
					saveBuffer[9] = (byte) volume;

					writeInt(saveBuffer, 10, baseScore);
					for (int i = 0; i < 24; i++)
						saveBuffer[14 + i] = cellLevels[i];
					saveBuffer[38] = (byte) (soundEnabled ? 1 : 0);
					saveBuffer[39] = (byte) optionValues[1];
					saveBuffer[40] = (byte) (skipIntro ? 1 : 0);
					saveBuffer[41] = (byte) phaseTimeout;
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
				if (matchBlock) {
					// The match block follows activeUnitIndex and otherUnitIndex, not playerIndex
					// and enemyIndex.
					int playerIdx = activeUnitIndex;
					int enemyIdx = otherUnitIndex;
					if (!readOnly) {
						writeInt(saveBuffer, 56, units[playerIdx].money);
						writeInt(saveBuffer, 60, units[enemyIdx].money);
						writeInt(saveBuffer, 64, units[playerIdx].energy);
						writeInt(saveBuffer, 68, units[enemyIdx].energy);
						saveBuffer[72] = units[playerIdx].flags[0];
						saveBuffer[73] = units[playerIdx].flags[1];
						saveBuffer[74] = units[playerIdx].flags[2];
						saveBuffer[75] = units[enemyIdx].flags[0];
						saveBuffer[76] = units[enemyIdx].flags[1];
						saveBuffer[77] = units[enemyIdx].flags[2];
						writeInt(saveBuffer, 80, units[playerIdx].supplies);
						writeInt(saveBuffer, 84, units[enemyIdx].supplies);
						saveBuffer[88] = (byte) (units[playerIdx].done ? 1 : 0);
						saveBuffer[89] = (byte) (units[enemyIdx].done ? 1 : 0);
					}
					writeInt(saveBuffer, 90, LevelBuilder.currentLevel);
					if (!readOnly) {
						saveBuffer[94] = (byte) (eventActive ? 1 : 0);
						writeInt(saveBuffer, 95, eventPlayer);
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
					byte[] stored = rs.getRecord(re.nextRecordId());
					// A record shorter than 120 bytes is ignored, and the call returns false with
					// every field left as it was.
					if (stored.length >= 120) {
						System.arraycopy(stored, 0, saveBuffer, 0, stored.length);
						if (!matchBlock) {
							halfHeight = saveBuffer[0];
							bitMaskShift = saveBuffer[1];
							livesLeft = saveBuffer[2];
							lastLifeLostTime = saveBuffer[3];
							soundOn = saveBuffer[4] == 1;
							musicOn = saveBuffer[5] == 1;
							vibrateOn = saveBuffer[6] == 1;
							hintsOn = saveBuffer[7] == 1;
							tutorialOn = saveBuffer[8] == 1;
							volume = saveBuffer[9];

							baseScore = readInt(saveBuffer, 10);
							// playerRank becomes the index of the first threshold above baseScore,
							// or 4 when there is none. A score of 5000 lies between 4500 and 9300,
							// giving 2, and exactly 1500 gives 1.
							playerRank = 4;
							for (int x = 0; x < rankThresholds.length; x++)
								if (baseScore < rankThresholds[x]) {
									playerRank = x;
									break;
								}
							for (int x = 0; x < 24; x++)
								cellLevels[x] = saveBuffer[14 + x];
							soundEnabled = saveBuffer[38] == 1;
							optionValues[1] = saveBuffer[39];
							skipIntro = saveBuffer[40] == 1;
							// Only this byte is read unsigned (0..255). Every other byte field
							// comes back sign-extended, -128..127.
							phaseTimeout = saveBuffer[41] & 0xFF;

							optionValues[0] = saveBuffer[42];
							lockFlags[0] = saveBuffer[43];
							lockFlags[1] = saveBuffer[44];
							lockFlags[2] = saveBuffer[45];
							lockFlags[3] = saveBuffer[46];
							lockFlags[4] = saveBuffer[47];
							for (int y = 0; y < 8; y++)
								unlockFlags[y] = saveBuffer[48 + y] == 1;
						}
						if (matchBlock) {
							int playerIdx = activeUnitIndex;
							int enemyIdx = otherUnitIndex;
							if (!readOnly) {
								units[playerIdx].money = readInt(saveBuffer, 56);
								units[enemyIdx].money = readInt(saveBuffer, 60);
								units[playerIdx].energy = readInt(saveBuffer, 64);
								units[enemyIdx].energy = readInt(saveBuffer, 68);
								units[playerIdx].flags[0] = saveBuffer[72];
								units[playerIdx].flags[1] = saveBuffer[73];
								units[playerIdx].flags[2] = saveBuffer[74];
								units[enemyIdx].flags[0] = saveBuffer[75];
								units[enemyIdx].flags[1] = saveBuffer[76];
								units[enemyIdx].flags[2] = saveBuffer[77];
								units[playerIdx].supplies = readInt(saveBuffer, 80);
								units[enemyIdx].supplies = readInt(saveBuffer, 84);
								units[playerIdx].done = saveBuffer[88] == 1;
								units[enemyIdx].done = saveBuffer[89] == 1;
							}
							LevelBuilder.currentLevel = readInt(saveBuffer, 90);
							if (!readOnly) {
								eventActive = saveBuffer[94] == 1;
								eventPlayer = readInt(saveBuffer, 95);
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
		halfHeight = 0;
		bitMaskShift = -1;
		livesLeft = 0;
		lastLifeLostTime = 0;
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

		phaseTimeout = 1;

		optionValues[0] = 0;

		for (int i = 0; i < lockFlags.length; i++)
			lockFlags[i] = 0;
		lockFlags[0] = 1;
		for (int i = 0; i < 8; i++)
			unlockFlags[i] = false;
		// The first call writes these defaults as the settings block and the second reads them
		// back, which also recomputes playerRank (0 for a baseScore of 0). Fields not touched here,
		// such as soundEnabled, skipIntro and optionValues[1], are saved with their current values.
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
		return a + (b - a) * (LevelBuilder.currentLevel - t) / d;
	}

	/**
	 * True once counters[counter] reaches the value scaled by the current turn.
	 */
	static final boolean counterReached(int counter, int a, int b) {
		if (counters[counter] >= getScaleTurn(a, b))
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
		if (LevelBuilder.currentLevel + 1 >= 17) {
			counterMax = 2;
			counters[5] = 1;
		} else if (LevelBuilder.currentLevel + 1 >= 9) {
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




























































    static final void planMove(boolean isPreview, boolean allowAttack, boolean recompute) {
        Unit ownerUnit = units[activeUnitIndex];
        Unit targetUnit = units[otherUnitIndex];
        if (recompute) {
            // Positions use 64 units per tile, so >> 6 gives the tile index (pos 320 is tile 5).
            // counters[11] holds the owner's distance to a type-5 tile, and counters[1] holds the
            // target's.
            counters[11] = pathCost(ownerUnit, ownerUnit.pathIndex, ownerUnit.needsPath,
                    ownerUnit.nextPathIndex, ownerUnit.pos[0] >> 6, ownerUnit.pos[1] >> 6,
                    ownerUnit.stepsLeft, ownerUnit.moveType, 64, 1, null);
            // 32768 is the unreachable marker and is kept unhalved so it stays recognisable. Other
            // costs are counted in half-steps and halved, so 14 becomes 7.
            if (counters[11] != 32768) {
                counters[11] = counters[11] / 2;
            }
            counters[1] = pathCost(targetUnit, targetUnit.pathIndex, targetUnit.needsPath,
                    targetUnit.nextPathIndex, targetUnit.pos[0] >> 6, targetUnit.pos[1] >> 6,
                    targetUnit.stepsLeft, targetUnit.moveType, 64, 1, null);
            // With overlayVisible2 set, both distances are equal, so counters[0] becomes 0 and
            // counters[4] becomes 1.
            if (overlayVisible2) {
                counters[1] = counters[11];
            } else if (counters[1] != 32768) {
                counters[1] = counters[1] / 2;
            }
            int diff = Math.abs(counters[11] - counters[1]);
            if (counters[11] == counters[1] || overlayVisible2) {
                counters[0] = 0;
            } else if (counters[11] > counters[1]) {
                counters[0] = -diff;
            } else {
                counters[0] = diff;
            }
            counters[2] = activeSpeed;
            counters[3] = value123;
            // counters[4] is 2 when the owner is farther from the type-5 tile than the target,
            // else 1 (ties included). counters[0] keeps only the size of the gap.
            counters[4] = counters[0] < 0 ? 2 : 1;
            counters[7] = LevelBuilder.cellSetIndex;
            counters[8] = 0;
            counters[0] = Math.abs(counters[0]);
        }

        int aiPhase = -1;
        int selMove = -1;
        if (allowAttack) {
            // counters[6] is the phase. -1 and 2 always move to 1, 0 moves to 1 when any listed
            // condition holds, and 1 moves to 2 when the target is close enough.
            switch (counters[6]) {
                case -1:
                    aiPhase = 1;
                    break;
                case 0:
                    int div = 8;
                    int cap = 0;
                    if (counterMax == 1) {
                        div = 7;
                        cap = 9;
                    } else if (counterMax == 2) {
                        div = 6;
                        cap = 17;
                    }
                    int fearValue = interpolate(3, 1, cap, div);
                    int enemyHpValue = getScaleTurn(10, 3);
                    int costDiff = getScaleTurn(1, 5);
                    if (counterReached(9, fearValue, fearValue)
                            || !counterReached(1, costDiff, costDiff)
                            || !counterReached(11, costDiff, costDiff)
                            || (counters[4] == 1
                            && counterReached(0, enemyHpValue, enemyHpValue))
                            || counters[2] != 0) {
                        aiPhase = 1;
                    }
                    break;
                case 1:
                    if (counters[1] <= getScaleTurn(5, 1)) {
                        aiPhase = 2;
                        counters[12] = 0;
                    }
                    break;
                case 2:
                    aiPhase = 1;
                    counters[12] = 0;
                    break;
            }
        }
        // A phase change resets counters[9], which otherwise counts the non-preview action calls
        // spent in the current phase.
        if (aiPhase != -1) {
            counters[6] = aiPhase;
            counters[9] = 0;
            if (aiPhase == 1) {
                counters[5] = 0;
            } else if (aiPhase == 2) {
                // Entering phase 2 selects mode 3 only when the owner ranks below the target or
                // the lock flag is clear.
                if (ownerUnit.progress < targetUnit.progress
                        || LevelBuilder.cellSetIndex == 0) {
                    counters[5] = 3;
                } else {
                    counters[5] = 0;
                }
            }
        } else if (!isPreview && allowAttack) {
            counters[9]++;
        }
        int[] skillArray = {-1, -1, -1, -1};
        int candidates = 0;
        byte[] limits = {0, 0, 0};
        int attempts = 0;
        // In mode 0 the loop gets one try; any other mode gets two. It stops early once
        // counters[5] becomes non-zero.
        if (counters[5] == 0) {
            attempts = 1;
        }
        boolean forceMoveMode = false;
        limits[0] = (byte) getScaleTurn(3, 8);
        if (!allowAttack) {
            if (counters[4] == 2
                    && counterReached(0, limits[0], limits[0])) {
                counters[5] = 2;
            }
            if (counters[4] == 1
                    && counterReached(0, 7, 7)) {
                counters[5] = 1;
                selMove = 2;
                // A forced move mode keeps selMove at 2 instead of the default picked below.
                forceMoveMode = true;
            }
        }
        if (allowAttack) {
            while (attempts < 2) {
                fillInts(skillArray, -1);
                candidates = 0;
                switch (counters[5]) {
                    case 0:
                        limits[1] = (byte) getScaleTurn(3, 5);
                        limits[2] = (byte) getScaleTurn(10, 10);
                        if (counters[4] == 2
                                && counterReached(0, limits[1], limits[1])
                                && counterReached(1, limits[2], limits[2])) {
                            skillArray[candidates++] = 2;
                        }
                        limits[1] = (byte) getScaleTurn(6, 1);
                        limits[2] = (byte) getScaleTurn(6, 6);
                        if (counters[4] == 1
                                && counterReached(0, limits[1], limits[1])
                                && counterReached(1, limits[2], limits[2])) {
                            skillArray[candidates++] = 1;
                            break;
                        }
                        break;
                    case 1:
                        if (allowAttack) {
                            limits[1] = (byte) getScaleTurn(2, 5);
                        } else {
                            limits[1] = 0;
                        }
                        if (counters[4] == 2
                                && counterReached(0, limits[1], limits[1])) {
                            skillArray[candidates++] = 0;
                        }
                        limits[1] = (byte) getScaleTurn(5, 1);
                        if (!counterReached(0, limits[1], limits[1])
                                && counters[4] == 1) {
                            skillArray[candidates++] = 0;
                            break;
                        }
                        break;
                    case 2:
                        limits[1] = (byte) getScaleTurn(6, 1);
                        if (counters[4] == 1
                                && counterReached(0, limits[1], limits[1])) {
                            skillArray[candidates++] = 0;
                        }
                        limits[1] = (byte) getScaleTurn(1, 5);
                        if (!counterReached(0, limits[1], limits[1])
                                && counters[4] == 2) {
                            skillArray[candidates++] = 0;
                            break;
                        }
                        break;
                    case 3:
                    case 4:
                        break;
                }
                // The first candidate listed in moveTable for the current phase becomes the mode;
                // the rest are skipped.
                if (candidates > 0) {
                    for (int i = 0; i < candidates; i++) {
                        int candidateMode = skillArray[i];
                        for (int j = 0; j < moveTable[counters[6]].length; j++) {
                            if (candidateMode == moveTable[counters[6]][j]) {
                                counters[5] = candidateMode;
                                i = candidates;
                                break;
                            }
                        }
                    }
                }
                if (counters[5] != 0) {
                    attempts = 5;
                } else {
                    attempts++;
                }
            }
        } else if (!forceMoveMode) {
            selMove = 0;
            if (counters[5] == 2) {
                selMove = 1;
            }
        }
        preferAttack = false;
        if (!isPreview && allowAttack) {
            preferAttack = GloftDEHO.randomRange(0, 101) <= getScaleTurn(
                    chanceTable[(counters[5] * 2) + 0], chanceTable[(counters[5] * 2) + 1]);
        }
        if (isPreview) {
            // A copy is used so the zeroing below never changes aiWeights. Each stage uses a pair
            // of weight bytes.
            byte[] weights = new byte[aiWeights.length];
            for (int i = 0; i < weights.length; i++) {
                weights[i] = aiWeights[i];
            }
            if (counters[5] == 2) {
                weights[3] = 0;
                weights[2] = 0;
                weights[5] = 0;
                weights[4] = 0;
                weights[7] = 1;
                weights[6] = 1;
                weights[9] = 0;
                weights[8] = 0;
            }
            if (counters[5] == 1) {
                weights[3] = 3;
                weights[2] = 3;
                weights[5] = 3;
                weights[4] = 3;
                weights[7] = 2;
                weights[6] = 2;
                weights[8] = 1;
                weights[9] = 2;
            }
            if (units[enemyIndex].cooldown != 0) {
                weights[5] = 0;
                weights[4] = 0;
                weights[9] = 0;
                weights[8] = 0;
            }
            int total = 0;
            // A stage whose threshold exceeds the player's money gets weight 0. With 17 coins, the
            // stages for 20, 25 and 30 are dropped. The last threshold is 0, so it never drops its
            // stage for non-negative money.
            for (int i = 0; i < costTable.length; i++) {
                if (costTable[i] > units[playerIndex].money) {
                    weights[(i * 2) + 1] = 0;
                    weights[i * 2] = 0;
                }
                total += getScaleTurn(weights[i * 2], weights[(i * 2) + 1]);
            }
            int roll = GloftDEHO.randomRange(0, total + 1);
            int running = 0;
            // 5 stays the choice when the roll reaches the full total without falling below a
            // running sum.
            stageChoice = 5;
            for (int i = 0; i < weights.length / 2; i++) {
                running += getScaleTurn(weights[i * 2], weights[(i * 2) + 1]);
                if (roll < running) {
                    stageChoice = i;
                    break;
                }
            }
        }
        equipSlot = -1;
        if (isPreview) {
            int targetCards = 0;
            int ownerCards = 0;
            boolean doEquip = false;
            // A non-zero entry is a held item. The target must already hold one before an item is
            // drawn.
            for (int i = 0; i < targetUnit.flags.length; i++) {
                if (targetUnit.flags[i] != 0) {
                    targetCards++;
                }
            }
            for (int i = 0; i < ownerUnit.flags.length; i++) {
                if (ownerUnit.flags[i] != 0) {
                    ownerCards++;
                }
            }
            if (getScaleTurn(cpuCardPlayChance[counters[5] * 2],
                    cpuCardPlayChance[(counters[5] * 2) + 1]) > GloftDEHO.randomRange(0, 101)) {
                doEquip = true;
            }
            if (targetCards > 0 && doEquip) {
                // There are 18 items per mode, each a weight pair, so one mode spans 36 bytes of
                // weightTable.
                byte[] itemWeights = new byte[18];
                for (int i = 0; i < 18; i++) {
                    itemWeights[i] = (byte) getScaleTurn(
                            weightTable[(counters[5] * 36) + i * 2],
                            weightTable[(counters[5] * 36) + (i * 2) + 1]);
                }
                if (ownerUnit.money < 10) {
                    itemWeights[10] = 0;
                    itemWeights[17] = 0;
                }
                if (ownerUnit.money < 20) {
                    itemWeights[9] = 0;
                }
                if (ownerUnit.progress <= 0 || counterMax == 0) {
                    itemWeights[11] = 0;
                }
                if (counters[1] <= 3) {
                    itemWeights[5] = 0;
                }
                if (counters[4] == 2 || counters[0] == 0) {
                    itemWeights[4] = 0;
                }
                if (ownerCards <= 0) {
                    itemWeights[12] = 0;
                }
                if (counters[4] == 2 && counters[11] > 6) {
                    itemWeights[15] = 0;
                }
                if (!units[playerIndex].canAct) {
                    itemWeights[1] = 0;
                    itemWeights[2] = 0;
                }
                if (eventActive) {
                    itemWeights[2] = 0;
                    itemWeights[14] = 0;
                    if (eventPlayer != playerIndex) {
                        itemWeights[0] = 0;
                        itemWeights[1] = 0;
                        itemWeights[4] = 0;
                        itemWeights[5] = 0;
                    } else {
                        itemWeights[8] = 0;
                    }
                }
                if (units[enemyIndex].cooldown != 0) {
                    itemWeights[6] = 0;
                    itemWeights[7] = 0;
                    itemWeights[8] = 0;
                    itemWeights[10] = 0;
                    itemWeights[4] = 0;
                }
                int weightSum = 0;
                for (int i = 0; i < 18; i++) {
                    weightSum += itemWeights[i];
                }
                if (weightSum > 0) {
                    // The roll is shifted up by one and compared with <=, so an item with weight 0
                    // is never chosen.
                    int roll = GloftDEHO.randomRange(0, weightSum);
                    roll++;
                    int running = 0;
                    int item = 0;
                    for (item = 0; item < 18; item++) {
                        running = running + itemWeights[item];
                        if (roll <= running) {
                            break;
                        }
                    }

                    // Stored 1-based, because 0 marks an empty slot.
                    targetUnit.flags[0] = (byte) (item + 1);

                    equipSlot = 0;
                } else {
                    equipSlot = -1;
                }
            }
        }
        aiChanceTriggered = false;
        boolean matched = false;
        int offset = 0;
        // The first matching type gives the pair offset used in both chanceValues and chanceFlags.
        for (int i = 0; i < chanceGameModes.length; i++) {
            if (chanceGameModes[i] == counters[5]) {
                matched = true;
                offset = i * 2;
                break;
            }
        }
        if (matched) {
            int chance = getScaleTurn(chanceValues[offset], chanceValues[offset + 1]);
            if (chance <= GloftDEHO.randomRange(0, 11)) {
                matched = false;
            }
        }
        if (matched && !counterReached(
                0, chanceFlags[offset], chanceFlags[offset + 1])) {
            matched = false;
        }
        if (matched) {
            aiChanceTriggered = true;
        }
        if (!isPreview) {
            // Steps are tile-sized, while the search advances in half-steps; hence maxSteps is
            // stepCount * 2.
            int stepCount = 6;
            if (allowAttack) {
                if (counters[5] == 2) {
                    stepCount = 4;
                }
                if (counters[5] == 3) {
                    stepCount = 3;
                }
            }
            if (allowAttack) {
                pathCost(targetUnit, targetUnit.pathIndex, targetUnit.needsPath,
                        targetUnit.nextPathIndex, targetUnit.pos[0] >> 6, targetUnit.pos[1] >> 6,
                        targetUnit.stepsLeft, targetUnit.moveType, stepCount * 2, 2, null);
            } else {
                pathCost(ownerUnit, ownerUnit.pathIndex, ownerUnit.needsPath,
                        ownerUnit.nextPathIndex, ownerUnit.pos[0] >> 6, ownerUnit.pos[1] >> 6,
                        ownerUnit.stepsLeft, ownerUnit.moveType, stepCount * 2, 2, null);
            }
            int[] tileTypes = new int[scoreBuffer.length];
            int path = -1;
            if (allowAttack) {
                path = counters[5];
            } else {
                path = selMove;
            }
            int totalScore = 0;
            if (path != 0) {
                for (int i = 0; i < stepCount; i++) {
                    int[] table = attackTable[path];
                    tileTypes[i] = scoreBuffer[i];
                    int tileType = scoreBuffer[i];
                    if (preferAttack && tileType == 0) {
                        tileType = 3;
                    }
                    // counters[13] is the last chosen tile type and counters[14] how often in a
                    // row. Once the streak reaches the costTable limit, that step scores 0.
                    // costTable is indexed by type + 1, so type -1 uses row 0.
                    if (counters[13] == tileType) {
                        int limit = getScaleTurn(tileRepeatLimits[scoreBuffer[i] + 1][0],
                                tileRepeatLimits[scoreBuffer[i] + 1][1]);
                        if (counters[14] >= limit) {
                            scoreBuffer[i] = 0;

                            continue;
                        }
                    }
                    for (int j = 0; j < table.length / 3; j++) {
                        if (table[(j * 3) + 0] == scoreBuffer[i]) {
                            scoreBuffer[i] = getScaleTurn(
                                    table[(j * 3) + 1],
                                    table[(j * 3) + 2]);
                            break;
                        }
                    }
                    // Modes 2 and 3 weight near steps more: with stepCount 4 the multipliers are
                    // 4, 3, 2, 1. Other modes weight far steps more: 1, 2, 3, 4.
                    if (path == 2 || path == 3) {
                        scoreBuffer[i] *= (stepCount - 1 - i) + 1;
                    } else {
                        scoreBuffer[i] *= i + 1;
                    }
                    totalScore += scoreBuffer[i];
                }
                int pathMax = -1;
                // pathMax sets a minimum step. 3 forces baseTileSize of at least 3, and -1 leaves
                // every step allowed.
                if (path != 2 && !allowAttack) {
                    if (counterMax == 0 && overlayVisible2) {
                        pathMax = 3;
                    } else if (counterMax == 1 && overlayVisible2) {
                        pathMax = 2;
                    }
                }
                int roll = GloftDEHO.randomRange(0, totalScore) + 1;
                int running = 0;
                // When the roll exceeds every running sum, step 0 remains the choice.
                int chosen = 0;
                for (int i = 0; i < stepCount; i++) {
                    running = running + scoreBuffer[i];
                    if (i >= pathMax - 1 && roll <= running) {
                        chosen = i;
                        break;
                    }
                }
                baseTileSize = chosen + 1;

                if (allowAttack && !isPreview) {
                    int chosenType = tileTypes[chosen];
                    if (preferAttack && chosenType == -1) {
                        chosenType = 2;
                    }
                    if (counters[13] == chosenType) {
                        counters[14]++;
                    } else {
                        counters[13] = chosenType;
                        counters[14] = 1;
                    }
                }
            } else {
                // Mode 0 picks the step count at random and ends any streak, so the next chosen
                // type starts at count 1.
                baseTileSize = GloftDEHO.randomRange(1, 7);
                counters[13] = -255;
                counters[14] = 0;
            }
        }
        // overlayVisible2 affects a single planning call only.
        overlayVisible2 = false;
    }

    /**
     * Dry-run wrapper. It saves every unit field and shared flag the step search overwrites and
     * restores them afterwards, so callers can probe paths without moving the unit.
     */
    static final int pathCost(Unit unit, int pathIndex, boolean needsPath,
            int startDirection, int fromTileX, int fromTileY, int stepsLeft, int moveCode, int maxSteps, int searchMode, Unit target) {
        boolean savedNeedsPath = unit.needsPath;
        int savedPathIndex = unit.pathIndex;
        int savedForcedDirection = forcedDirection;
        int savedNextDir = unit.nextPathIndex;
        int savedMoveType = unit.moveType;
        int savedStepsLeft = unit.stepsLeft;
        boolean savedLastMessage = lastMessage;
        forcedDirection = -1;
        int cost = pathCostStep(unit, pathIndex, needsPath, startDirection, fromTileX, fromTileY, stepsLeft, moveCode, maxSteps, searchMode, target, 0, 0);

        unit.needsPath = savedNeedsPath;
        unit.pathIndex = savedPathIndex;
        forcedDirection = savedForcedDirection;
        unit.nextPathIndex = savedNextDir;
        unit.moveType = savedMoveType;
        unit.stepsLeft = savedStepsLeft;
        lastMessage = savedLastMessage;
        return cost;
    }

    /**
     * Simulates the unit's movement one step at a time from tile (fromTileX, fromTileY). Cost
     * counts steps, and 32768 means the maxSteps budget ran out. searchMode 0 stops on target's
     * tile, and mode 1 stops on a tile of type 5. Mode 2 never stops on its own, so it always
     * returns 32768; its result is the tile types it writes into scoreBuffer.
     */
    static final int pathCostStep(Unit unit, int pathIndex, boolean needsPath,
            int startDirection, int fromTileX, int fromTileY, int stepsLeft, int moveCode, int maxSteps, int searchMode, Unit target, int baseCost, int iterCount) {
        boolean done = false;
        int positionX = 0;
        int positionY = 0;
        int cost = baseCost;
        while (!done) {
            int tileX = fromTileX + positionX;
            int tileY = fromTileY + positionY;
            if (searchMode == 0) {
                if (tileX == target.pos[0] >> 6
                        && tileY == target.pos[1] >> 6) {
                    done = true;
                }
            } else if (searchMode == 1 && LevelBuilder.slotKindAt(tileX, tileY) == 5) {
                done = true;
            }
            if (stepsLeft == 0) {
                needsPath = true;
                pathIndex = startDirection;
            }

            // branchCosts has three slots, so a routeTable entry may list at most three branches.
            int pathLen = LevelBuilder.routeTable[pathIndex].length;
            int[] branchCosts = {0, 0, 0};
            int bestBranch = 0;
            // A junction is only resolved when no direction is forced yet and the current segment
            // is used up (stepsLeft 0).
            if (pathLen > 1
                    && forcedDirection == -1
                    && stepsLeft == 0) {
                // Mode 2 does not branch; it follows the direction recorded by the last top-level
                // mode-1 search. The -2 cost and +2 budget match the -2 applied in the branch loop
                // below, so both modes count a junction the same way.
                if (searchMode == 2) {
                    forcedDirection = bestDirection;
                    cost -= 2;
                    maxSteps += 2;
                    return pathCostStep(unit, pathIndex, needsPath, startDirection, tileX,
                            tileY, stepsLeft, moveCode, maxSteps, searchMode, target, cost, iterCount + 1);
                } else {
                    // Try every branch and keep the cheapest one
                    for (int branch = 0; branch < pathLen; branch++) {
                        forcedDirection = branch;
                        branchCosts[branch] = pathCostStep(unit, pathIndex, needsPath, startDirection,
                                tileX, tileY, stepsLeft, moveCode, maxSteps, searchMode, target, 0, iterCount + 1);
                        // With <=, a tie goes to the later branch.
                        if (branchCosts[branch] <= branchCosts[bestBranch]) {
                            bestBranch = branch;
                        }
                    }
                    // Every branch ran out of budget, so the junction is unreachable as well.
                    if (branchCosts[bestBranch] == 32768) {
                        return 32768;
                    }
                    // Only the outermost call records its choice; nested junctions would otherwise
                    // overwrite it.
                    if (searchMode == 1 && iterCount == 0) {
                        bestDirection = bestBranch;
                    }
                    return cost + branchCosts[bestBranch] - 2;
                }
            } else if (pathLen <= 1) {
                forcedDirection = -1;
            }
            // advance works on the unit's own fields, so the simulated state is written in and
            // read back around each step.
            unit.needsPath = needsPath;
            unit.pathIndex = pathIndex;
            unit.nextPathIndex = startDirection;
            unit.moveType = moveCode;
            unit.stepsLeft = stepsLeft;
            unit.loadNextStep(false);
            // The forced direction applies to one step only.
            forcedDirection = -1;
            needsPath = unit.needsPath;
            pathIndex = unit.pathIndex;
            startDirection = unit.nextPathIndex;
            moveCode = unit.moveType;
            stepsLeft = unit.stepsLeft;
            // moveCode is a direction: 0 is +x, then counter-clockwise with y decreasing upward. 2
            // is up, 4 is left, 6 is down, and odd codes are diagonals.
            switch (moveCode) {
                case 0:
                    positionX++;
                    break;
                case 1:
                    positionX++;
                    positionY--;
                    break;
                case 2:
                    positionY--;
                    break;
                case 3:
                    positionX--;
                    positionY--;
                    break;
                case 4:
                    positionX--;
                    break;
                case 5:
                    positionX--;
                    positionY++;
                    break;
                case 6:
                    positionY++;
                    break;
                case 7:
                    positionX++;
                    positionY++;
                    break;
            }
            stepsLeft--;
            cost++;
            // Every second step stores the tile reached. For example, cost 2 goes to index 0 and
            // cost 4 to index 1, so scoreBuffer needs one entry per whole stepCount step.
            if (searchMode == 2
                    && cost > 0
                    && cost % 2 == 0) {
                int tileType = LevelBuilder.slotKindAt(fromTileX + positionX,
                        fromTileY + positionY);
                scoreBuffer[(cost / 2) - 1] = tileType;
            }
            if (maxSteps > 0) {
                maxSteps--;
            } else {
                return 32768;
            }
        }

        if (searchMode == 0
                || searchMode == 1) {
            return cost;
        }
        return 32768;
    }

    static final void resetUnits() {
        int ownerIndex = activeUnitIndex;
        int targetIndex = otherUnitIndex;
        saveSlot(false, true);
        units[ownerIndex].hitCount = 0;
        units[ownerIndex].bubbleId = -1;
        units[ownerIndex].attacked = false;
        units[ownerIndex].canAct = false;
        units[ownerIndex].defended = false;
        units[ownerIndex].healed = false;
        units[ownerIndex].guarded = false;

        units[targetIndex].hitCount = 0;
        units[targetIndex].bubbleId = -1;
        units[targetIndex].attacked = false;
        units[targetIndex].canAct = false;
        units[targetIndex].defended = false;
        units[targetIndex].healed = false;
        units[targetIndex].guarded = false;
        activeSpeed = units[ownerIndex].progress;
        // Turn time is measured on clockMillis, which only advances while frames render unpaused.
        levelStartTime = (int) clockMillis;
    }

    static final boolean hasSavedMatch() {
        storeRecord(false, true, true);

        // hintShown is set by finishTurn and cleared by startTurn.
        if (hintShown) {
            return true;
        }

        return false;
    }

    static final void startTurn() {
        hintShown = false;

        storeRecord(true, true, true);
    }

    static final void finishTurn() {
        hintShown = true;
        int savedTotalPlayed = GameCanvas.totalPlayed;
        // The elapsed turn time is removed from the total only for the save, then restored. For
        // example, a total of 90000 with a turn from clock 10000 to 25000 saves 75000.
        GameCanvas.totalPlayed -= (int) clockMillis - levelStartTime;
        saveSlot(true, true);
        GameCanvas.totalPlayed = savedTotalPlayed;
    }

    GameCanvas() {
        // There are 15 key slots. keyHeld is positive while held (frames held) and negative just
        // after release.
        keyStates = new byte[15];
        keyHeld = new byte[15];

        GameStateLoader.setGameState(0);
        screenInvalidated = true;
    }

    public final void hideNotify() {
        screenInvalidated = true;
        clearState();
        pauseGame();
    }

    public final void showNotify() {
        screenInvalidated = true;
        justResumed = true;
        // resumedFlag suppresses exactly one resume, then clears.
        if (!resumedFlag) {
            resumeGame();
            return;
        }
        resumedFlag = false;
    }

    final void pauseGame() {
        isPaused = true;
        clearState();
        screenInvalidated = true;
        try {
            GloftDEHO.pauseAudio(0);
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    final void resumeGame() {
        if (isPaused) {
            isPaused = false;
            setFullScreenMode(true);
        }
        screenInvalidated = true;
        justResumed = true;
        clearState();
        // Clears a fixed 240x320 area, independent of getWidth and getHeight.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        try {
            GloftDEHO.resumeSound(0);
        } catch (Exception ignored) {
        }
        repaint();
    }

    final void stopLoop() {
        screenId = -1;
    }

    public final void run() {
        if (!initialized) {
            GloftDEHO.init();
            initialized = true;
        }
        try {
            setCommandListener(null);
            setFullScreenMode(true);
            started = true;
            // The loop runs until stopLoop sets screenId negative. An exception also ends it, and
            // either way the app is destroyed.
            while (screenId >= 0) {

                // Issue a pending platform request, if any
                if (GloftDEHO.pendingUrl != null) {
                    try {
                        GloftDEHO.app.platformRequest(GloftDEHO.pendingUrl);
                    } catch (Exception ignored) {
                    }
                    // The request is dropped after one attempt, even if it failed.
                    GloftDEHO.pendingUrl = null;
                }

                frameStartMillis = System.currentTimeMillis();
                if (!isPaused) {
                    frameDrawn = false;
                    // Blocks until paint has run, so each loop iteration draws exactly one frame.
                    repaint();
                    while (!frameDrawn) {
                        Thread.yield();
                    }
                }
                long elapsed = System.currentTimeMillis() - frameStartMillis;

                // Wait out the rest of the frame time
                if (elapsed >= 0L) {
                    // frameLimit is frames per second, so 20 gives 50 ms frames. Without a limit,
                    // frames are padded to 50 ms.
                    if (frameLimit != -1) {
                        while (elapsed < 1000 / frameLimit) {
                            Thread.yield();
                            elapsed = System.currentTimeMillis() - frameStartMillis;
                        }
                    } else if (elapsed < 50L) {
                        do {
                            Thread.yield();
                            elapsed = System.currentTimeMillis() - frameStartMillis;
                        } while (elapsed < 50L);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        GloftDEHO.app.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        render(graphics);
        // Set even when render returns early, so run never waits forever while paused.
        frameDrawn = true;
    }

    final void render(Graphics graphics) {
        if (!started || isPaused) {
            return;
        }
        frameTimeNow = System.currentTimeMillis();
        frameDelta = frameTimeNow - lastFrameMillis;
        // A clock going backwards, or a gap of 5 s or more (such as after a pause), counts as one
        // 66 ms frame so game time does not jump.
        if (frameDelta < 0L || frameDelta >= 5000L) {
            // Replace implausible frame deltas with a default frame time
            frameDelta = 66L;
        }
        lastFrameMillis = frameTimeNow;
        clockMillis += frameDelta;
        frameCounter++;

        try {
            GameCanvas.graphics = graphics;
            GameStateLoader.updateGameState();
        } catch (Exception ignored) {
        }

        // Draw the status text line, if any
        if (statusText != null && statusText.length() > 0) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, statusTextY, getWidth(), graphics.getFont()
                    .getHeight());
            graphics.setColor(255, 255, 255);
            graphics.drawString(statusText, 1, statusTextY, Graphics.TOP
                    | Graphics.LEFT);
        }
        advanceState();
        justResumed = false;

        if (showInfo) {
            drawDebugInfo();
        }
        ScreenUtil.setScreenClip(GameCanvas.graphics);
    }

    protected final void keyPressed(int keyCode) {

        // map the key code to its slot
        int slot = keyIndex(keyCode);

        // if button is already being held down, do nothing
        if (keyHeld[slot] > 0) {
            return;
        }

        // if button had just been released, reset held count to 0
        else if (keyHeld[slot] < 0) {
            keyHeld[slot] = 0;
        }

        // increase button's held count, up to a limit
        if (keyHeld[slot] < 126) {
            keyHeld[slot]++;
        }

    }

    protected final void keyReleased(int keyCode) {
        // map the key code to its slot
        int slot = keyIndex(keyCode);
        if (keyHeld[slot] > 0) {
            // Negating marks the release while keeping how long the key was held.
            keyHeld[slot] *= -1;
        }
    }






    /**
     * Touch hook called by SpriteSet.drawTextLines for the "press 5" prompts on screens 48, 49 and
     * 33: records the screen rectangle x, y, w, h and the key code it stands for (53, the 5 key).
     * Nothing in this build reads it back, since the canvas has no pointer handling.
     */
    static int[] simulatedAction = new int[5];

    static final void queueSimulatedAction(int x, int y, int w, int h, int keyCode) {
        simulatedAction[0] = x;
        simulatedAction[1] = y;
        simulatedAction[2] = w;
        simulatedAction[3] = h;
        simulatedAction[4] = keyCode;
    }

    /**
     * Maps a key code to a slot 0..14 of keyStates and keyHeld; 0 means unmapped. Digits 2, 4, 5,
     * 6 and 8 share the direction and fire slots.
     */
    final int keyIndex( int keyCode ) {
        if( keyCode == -6 ) {
            return 14;
        }
        if( keyCode == -7 ) {
            return 13;
        }
        // getGameAction may throw for codes it does not know; the exception is swallowed so the
        // digit table below still runs.
        try {
            switch( getGameAction( keyCode ) ) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case RIGHT:
                    return 4;
                case LEFT:
                    return 3;
                case FIRE:
                    return 5;
            }
        }
        catch( Exception e ) {
        }
        // Negative codes match by magnitude, and 1, 6, 5, 2 equal the Canvas UP, DOWN, RIGHT and
        // LEFT constants.
        switch( Math.abs( keyCode ) ) {
            case 42: // '*'
                return 11;

            case 48: // '0'
                return 6;

            case 49: // '1'
                return 7;

            case 50: // '2'
                return 1;

            case 51: // '3'
                return 8;

            case 52: // '4'
                return 3;

            case 53: // '5'
                return 5;

            case 54: // '6'
                return 4;

            case 55: // '7'
                return 9;

            case 56: // '8'
                return 2;

            case 57: // '9'
                return 10;

            case 35: // '#'
                return 12;

            case 1:
                return 1;

            case 6:
                return 2;

            case 5:
                return 4;

            case 2:
                return 3;

        }
        return 0;
    }

    /**
     * Snapshots keyHeld into keyStates, then ages each count: a positive count grows by one per
     * call and stops at 126, within byte range, and a negative count is cleared on the next call.
     * Both arrays need at least 15 entries.
     */
    final void advanceState() {
        int i;
        for( i = 0; i < 15; i++ ) {
            keyStates[i] = keyHeld[i];
            if( keyHeld[i] == 0 ) {
                continue;
            }
            if( keyHeld[i] < 0 ) {
                keyHeld[i] = 0;
                continue;
            }
            if( keyHeld[i] < 126 ) {
                keyHeld[i]++;
                if( i >= 13 ) {
                    // soft keys: negated so the count is cleared on the next pass
                    keyHeld[i] *= -1;
                }
            }
        }
    }

    static final void clearState() {
        for( int i = 0; i < 15; i++ ) {
            keyStates[i] = 0;
            keyHeld[i] = 0;
        }
    }

    // Table 10 of pack /35, read once at boot (GameStateLoader state 4): chance pairs per card
    // type, read two bytes at a time by the CPU card choice.
    static byte[] cpuCardPlayChance;
    // Screen 39: when set, the return to play re-centres the standard view
    // (centerView(4, false), restoreCamera) instead of centring on the acting player.
    static boolean resetRequested;
    // First of the five level blocks read by loadDataSections: the units
    // that take part in the level, tested with notContains when the opponent is chosen
    // (GameStateLoader load step 1) and by the turn order. It is not dataBuffer, which holds the
    // level script that load step 9 reads and loadLevelSections parses.
    static byte[] firstLevelBlock;


    /**
     * Level load step 9: loads the in-game interface sheets into the arrays that load step 2
     * allocated (pack8Sheets, barSprites, cards, menuItems, pack11Sheets, helpItems, arrows) and
     * creates their sprites.
     */
    static final void buildInterface() throws Exception {
        loadStageAFull();
        loadStageBFull();
        loadStageCFull();
        loadStageDFull();
        loadStageEFull();
    }

    // State that GameStateLoader only sets (boot and level load); nothing reads it.
    // Boot (state 4).
    static int lastSelection;
    // Set when a paused unload (state 5) has redrawn the loading header; cleared at load step 1.
    static boolean loadingShown;
    // Dropped at load step 0 before the loading-screen image is loaded.
    static Image bgImageA, bgImageB;
    // Reset at load step 1.
    static boolean mazeDrawn, moveReady, attackDone, specialFlagA, hintArrowOn, inputFlag, sellFlag,
            buyFlag, pausedFlag, showLevel, outroFlag, queuedMessage, cutsceneOn, fastMode, keyLock,
            tutorialActive, cursorOn;
    static int cashTemp;
    static int cashTemp2;
    static int lastCellA;
    static int lastCellB;
    // Allocated at load step 2 (3 and 8 entries).
    static byte[] eventCodes;
    static byte[] hudCodes;
    // Set at load step 9.
    static boolean levelDone;
    static boolean undoReady;
    static boolean replaying;
    static boolean mapDirty;
    static boolean confirmShown;




    // Board-play state of GameStateLoader (updatePlay, screen 8).
    static int bannerOffset;
    static int bonusResultState;
    static int cardHover;
    static int cardIndex;
    static int cardInput;
    static int cardMenuStyle;
    static int cardMode;
    static int challengeScreen;
    static int cpuActionTime;
    static int cpuCardTime;
    static int cpuWaitFrames;
    static int currentSide;
    static int debugDiceValue;
    static int effectStartTime;
    static int eventPlayer;
    static int extraSteps;
    static int framesInState;
    static int hintTime;
    static int introFrames;
    static int itemId;
    static int itemTime;
    static int keyHoldFrames;
    static int menuSelection;
    static int messageOffset;
    static int movingPlayer;
    static int nextBonusState;
    static int pauseTime;
    static int pendingDice;
    static int returningPlayer;
    static int rollTime;
    static int roundsStarted;
    static int screenTime;
    static int selectedCard;
    static int shopState;
    static int shownSide;
    static int slideStartTime;
    static int slideStartX;
    static int slideStartY;
    static int slideTargetX;
    static int slideTargetY;
    static int stateAfterEffect;
    static int targetTileX;
    static int targetTileY;
    static int themeColor;
    static int tileKind;
    static int tileValue;
    static int turnActionTime;
    static int turnBannerTime;
    static int turnCount;
    static int waitStartTime;
    static int wheelEndTime;
    // The player whose turn ended last; the first turn of a level checks player 1.
    static int previousPlayer = 1;
    static boolean wonRound;
    static boolean aiChanceTriggered;
    static boolean altResultText;
    static boolean approachingGoal;
    static boolean bannerActive;
    static boolean bannerDone;
    static boolean bannerShown;
    static boolean bonusPaid;
    static boolean bonusPlayerControlled;
    static boolean bonusTriggered;
    static boolean boostItemActive;
    static boolean cardChosen;
    static boolean cardHighlight;
    static boolean cardMenuOpen;
    static boolean cardMenuOpening;
    static boolean cardMenuVisible;
    static boolean cardUsed;
    static boolean challengeDone;
    static boolean challengeFailed;
    static boolean challengeMode;
    static boolean chanceStarted;
    static boolean clearEffectTimer;
    static boolean cpuThinking;
    static boolean debugMode;
    static boolean dialogShown;
    static boolean diceLanded;
    static boolean diceLocked;
    static boolean diceShaking;
    static boolean effectApplied;
    static boolean effectShown;
    static boolean effectSoundPlayed;
    static boolean eventActive;
    static boolean eventIntroDone;
    static boolean eventOverlay;
    static boolean focusPlayer;
    static boolean focusStarted;
    static boolean forceBonus;
    static boolean fullRefresh;
    static boolean fullScreen;
    static boolean introDone;
    static boolean itemHighlight;
    static boolean letterbox;
    static boolean luckItemActive;
    static boolean mapDrawn;
    static boolean menuBlocked;
    static boolean menuHighlight;
    static boolean moveFinished;
    static boolean moveResumed;
    static boolean playedCheer;
    static boolean playerBlocked;
    static boolean popupFromDice;
    static boolean popupPending;
    static boolean redrawBottomBar;
    static boolean redrawPlayerInfo;
    static boolean redrawTopBar;
    static boolean restoreEffect;
    static boolean rewardApplied;
    static boolean rollHintBlink;
    static boolean rollKeyHeld;
    static boolean rollRequested;
    static boolean scoreUpdating;
    static boolean showBonusPanel;
    static boolean showBonusResult;
    static boolean showBottomInfo;
    static boolean showDice;
    static boolean showDiceIcon;
    static boolean showEffectIcon;
    static boolean showEventPopup;
    static boolean showMessages;
    static boolean showMinimap;
    static boolean showOverlayImage;
    static boolean showPlayerPanel;
    static boolean showResultText;
    static boolean showRollHint;
    static boolean showRollPrompt;
    static boolean showSoftKeys;
    static boolean showStepCounter;
    static boolean skipFocus;
    static boolean skipMapRedraw;
    static boolean slideStarted;
    static boolean spritesReset;
    static boolean stepsShown;
    static boolean tipsDisabled;
    static boolean trapActive;
    static boolean trapTriggered;
    static boolean turnEnding;
    static boolean turnInProgress;
    static boolean turnSwitched;
    static boolean turnTimerStarted;
    static boolean unitBusy;
    static boolean wheelFinished;
    static boolean wheelVisible;
    // The board bonus (type-5 tile) in progress; apart from bonusActive, the soft-key frame flag
    // that drawPanel toggles every frame.
    static boolean boardBonusActive;
    static Image overlayImage;

    // Helpers of board play (screen 8).

    /**
     * Called every frame with fullRefresh and with true when the turn changes step; true asks for
     * the next frame to be drawn in full.
     */
    static final void refreshScreen(boolean full) {
        if (full) {
            requestRepaint();
        }
    }

    /**
     * Music restart at a human turn (always (4, false)). The flag is read as "loop"; 1000 is the
     * looping count the other callers of playSound use.
     */
    static final void playMusic(int sound, boolean loop) throws Exception {
        playIfSoundOn(sound, 0, loop ? 1000 : 1);
    }

    /**
     * Two-int message started once when a tile, the chance game or the shop begins (text id and a
     * small second value: 2 - tileKind, 19, 24, 0); it draws nothing here.
     */
    static final void showMessage(int textId, int value) {
    }

    /**
     * Overlay shown while screen 46 (on, 46) or popup type 1 (on/off, 8) is up.
     */
    static final void toggleOverlay(boolean on, int screen) {
    }

    /**
     * Picks a pose of the player between the two ids (56..105 before a card or coin tile, 75..77
     * on a coin tile).
     */
    static final void setPlayerPoseRange(int unit, int first, int last) {
    }

    /**
     * Turn banner: the bottom bar with the player's icon, up for 1000 ms from turnBannerTime.
     * State 53 holds a human's turn end (rollRequested) while it is up, and state 14 waits for
     * bannerDone before the next turn; a CPU's turn end backdates turnBannerTime by 500 ms.
     */
    static final void showTurnBanner() {
        bannerShown = true;
    }

    static final void drawTurnBanner() {
        drawBannerOffset(0, bannerOffset);
        if (elapsedSince(turnBannerTime) > 1000) {
            rollRequested = false;
            bannerDone = true;
        }
    }

    /** Puts the player on the board once (Unit.placed). */
    static final void placeUnit(int unit) {
        units[unit].placed = true;
    }

    /** Turn change and return from the transition: the camera is centred on the player. */
    static final void focusOnPlayer(boolean center, int unit) {
        if (center) {
            centerOnSprite(unit);
        }
    }

    /** First frame of a focus: "centres the camera" on the player. */
    static final void focusCamera(int unit, boolean center) {
        if (center) {
            centerOnSprite(unit);
        }
    }

    /** Per-frame camera step while no teleport is pending. */
    static final void updateCamera() {
    }

    /**
     * Reward of a tile (kind 0 coins, kind 1 a card) or a won minigame (kind 0). Coins start the
     * count-up that animateResult/updateCpuCoins credit (coinCreditPending); a won minigame pays the amount
     * resetLevel kept in minigameReward. A card starts the deal that state 53 waits on (scoreUpdating):
     * updateScore deals a human's card, a CPU's was dealt by chooseCardType in state 55 and
     * updateCpuScore shows it going into its hand.
     */
    static final void applyReward(int unit, int kind, boolean won) {
        if (won) {
            tileValue = minigameReward;
        }
        cardUsed = false;
        if (kind == 1) {
            units[unit].updateScreenPos();
            effectX = units[unit].screenPos[0];
            effectY = units[unit].screenPos[1] - 45;
            anim = 1;
            phaseStartTime = (int) clockMillis;
            scoreUpdating = true;
        } else {
            coinCreditPending = true;
        }
    }

    /** CPU side of the coin count-up; credits like animateResult. */
    static final boolean updateCpuCoins(int unit, int amount) {
        return animateResult(unit, amount);
    }

    // The card deal of applyReward, timed from phaseStartTime: its phase, the point above the
    // player, the card (zero-based), whether it can be played now, and the frame and swing of the
    // card's icon.
    static int anim;
    static int effectX;
    static int effectY;
    static int resultIndex;
    static boolean resultSuccess;
    static boolean resultInitialized;
    static int angle;
    static int iconFrame;

    /**
     * A human's card deal: the card rises over the player (phase 1) and is dealt into the hand,
     * shown with its description (2). A card that can be played now is offered beside the player
     * (updateConfirmPrompt, list 307 when the hand was full): menuCursor 0 plays it, 1 keeps it
     * (a full hand lets it go). Otherwise its title shows for a second or until 5. A played card
     * (3) with an effect screen takes the card menu's way there (state 4), and the screen hands
     * back to state 53 (dealtCardPlayed); a kept one swings up into the hand (4). Reports true when done.
     */
    static final boolean updateScore(int unitIndex) throws Exception {
        graphics.setClip(0, 20, 240, 260);
        if (anim == 1) {
            if (elapsedSince(phaseStartTime) >= 1000 && elapsedSince(phaseStartTime) <= 1500) {
                drawSprite(graphics, 11, 13, effectX, effectY - interpolate(1000, 0, 1500, 60, elapsedSince(phaseStartTime)), buttonSprites, true);
            } else if (elapsedSince(phaseStartTime) > 1500) {
                drawSprite(graphics, 11, 13, effectX, effectY - 60, buttonSprites, true);
            }
            if (elapsedSince(phaseStartTime) > 1750) {
                openMenu(12);
                phaseStartTime = (int) clockMillis;
                resultIndex = chooseCardType(unitIndex, false, -1) - 1;
                resultInitialized = false;
                resultSuccess = canUseAction(resultIndex);
                chooseCardType(unitIndex, true, resultIndex + 1);
                anim = 2;
            }
        } else if (anim == 2) {
            drawSlotItem(effectX, effectY - 60 - 33, false, 0, 5, resultIndex, true);
            if (resultSuccess) {
                drawActionInfo(resultIndex + 1);
                if (elapsedSince(phaseStartTime) > 1200) {
                    if (!resultInitialized) {
                        resultInitialized = true;
                        keyStates[5] = 0;
                        keyHeld[5] = 0;
                        menuCursor = 0;
                    }
                    if (updateConfirmPrompt(resultIndex, true, false, false)) {
                        anim = 3;
                        phaseStartTime = (int) clockMillis;
                    }
                }
            } else {
                updateConfirmPrompt(resultIndex, true, false, true);
                if (elapsedSince(phaseStartTime) > 1000 || keyStates[5] < 0) {
                    menuCursor = 1;
                    anim = 3;
                    phaseStartTime = (int) clockMillis;
                }
            }
        } else if (anim == 3) {
            drawSlotItem(effectX, effectY - 60 - 33, false, 0, 5, resultIndex, true);
            updateConfirmPrompt(resultIndex, true, true, !resultSuccess);
            if (elapsedSince(phaseStartTime) > 1000) {
                openMenu(12);
                if (menuCursor != 1) {
                    if (hasExtraCards) {
                        // A full hand did not take the card: it is played by its number.
                        applyAction(unitIndex, resultIndex + 1, -1, false);
                    } else {
                        applyAction(unitIndex, mapActionIndex(unitIndex, resultIndex + 1), -1, true);
                    }
                    cardUsed = true;
                    if (paused22 || selfCardEffectPending) {
                        dealtCardPlayed = true;
                        deferredTurnState = 4;
                    }
                    graphics.setClip(0, 0, 240, 300);
                    return true;
                }
                angle = 0;
                anim = 4;
                phaseStartTime = (int) clockMillis;
            }
        } else if (anim == 4) {
            graphics.setClip(0, 20, 240, 280);
            int baseY = effectY - 60 - 33;
            int iconY = baseY + GloftDEHO.fromFixed(GloftDEHO.lookupSin(angle) * 15);
            if (angle < 128) {
                angle = 128 * elapsedSince(phaseStartTime) / 600;
                drawSlotItem(effectX, iconY, false, 0, 5, resultIndex, true);
            } else {
                iconFrame = 33;
                angle = 128;
                iconY -= 150 * elapsedSince(phaseStartTime) / 1100;
                drawSprite(graphics, 12, iconFrame, effectX - 17, iconY - 26, buttonSprites, true);
                if (elapsedSince(phaseStartTime) > 1100) {
                    openMenu(12);
                    graphics.setClip(0, 0, 240, 300);
                    return true;
                }
            }
        }
        graphics.setClip(0, 0, 240, 300);
        return false;
    }

    /** The last slot of the unit's hand that holds the card. */
    static final int mapActionIndex(int unit, int card) {
        int slot = units[unit].flags.length - 1;
        while (slot > 0 && units[unit].flags[slot] != card) {
            slot--;
        }
        return slot;
    }

    /** A CPU's dealt card: its icon stands over the player for 500 ms, then rises away. */
    static final boolean updateCpuScore(int unitIndex) throws Exception {
        units[unitIndex].updateScreenPos();
        effectX = units[unitIndex].screenPos[0];
        effectY = units[unitIndex].screenPos[1] - 45;
        int iconY = effectY;
        if (anim == 1) {
            iconFrame = 1;
            if (elapsedSince(phaseStartTime) > 500) {
                phaseStartTime = (int) clockMillis;
                anim++;
            }
        } else if (anim == 2) {
            iconFrame = 33;
            iconY = effectY - 2 * effectY * elapsedSince(phaseStartTime) / 500;
            if (elapsedSince(phaseStartTime) > 1000) {
                return true;
            }
        }
        graphics.setClip(0, 20, 240, 260);
        drawSprite(graphics, 12, iconFrame, effectX - 17, iconY - 52, buttonSprites, true);
        graphics.setClip(0, 0, 240, 300);
        return false;
    }

    /**
     * The CPU's face after the chance game: moods 3 (won) and 0, as setUnitValue. Its result
     * (minigameResultWon) goes on to state 49, which reads it, as the CPU's auto-result (57) does after the
     * same roll.
     */
    static final void setCpuMood(int mood) {
        setUnitValue(playerIndex, mood);
        stateInitialized = false;
        subState = 49;
    }

    // Called once each from the bonus and item states; these three do nothing.
    static final void activatePlayer(int unit) {
    }

    static final void startChallenge() {
    }

    static final void awardProgress(int progress, int amount) {
    }

    /**
     * The card menu opens on the first slot that holds a card (chooseCardType fills the first
     * empty slot, and a played card leaves its slot empty).
     */
    static final void openCardMenu() {
        cardIndex = 0;
        while (cardIndex < units[playerIndex].flags.length - 1 && units[playerIndex].flags[cardIndex] == 0) {
            cardIndex++;
        }
    }

    /**
     * The human's card menu. cardInput comes from state 2: 1 and -1 move the cursor over the
     * three slots, 99 plays the card under it when canUseAction allows it, 98 closes the menu.
     * A played card's title is the top bar's label (loadingTextId) while applyAction's dialogOn
     * is set; after its effect display (state 11) the turn goes on at state 5, as without one.
     */
    static final void drawCardMenu(int x, int y, int unit, int cursor) throws Exception {
        int card = units[unit].flags[cursor];
        if (cardInput == 1 || cardInput == -1) {
            if (cursor + cardInput >= 0 && cursor + cardInput < units[unit].flags.length) {
                cardIndex = cursor + cardInput;
            }
        } else if (cardInput == 98) {
            cardChosen = true;
        } else if (cardInput == 99 && card != 0 && canUseAction(card - 1)) {
            loadingTextId = 170 + card - 1;
            loadProgress = (int) clockMillis;
            stateAfterEffect = 5;
            cardChosen = applyAction(unit, cursor, -1, true);
        }
        cardInput = 0;
        drawHeldCards(x, y, unit, cardIndex);
        if (units[unit].flags[cardIndex] != 0 || itemGap != -1) {
            drawActionInfo(units[unit].flags[cardIndex]);
        }
    }

    /** Opening animation of the card menu; reports it finished. */
    static final boolean animateCardMenu(int x, int y, int style) {
        return true;
    }

    /**
     * A CPU's card menu: the card planMove chose (equipSlot) is shown under the cursor for a
     * second from cpuCardTime, then reported chosen; state 155 plays it.
     */
    static final boolean cpuPickCard(int unit, int x, int y, int choice) throws Exception {
        drawHeldCards(x, y, unit, choice);
        drawActionInfo(units[unit].flags[choice]);
        if (elapsedSince(cpuCardTime) < 1000) {
            return false;
        }
        loadingTextId = 170 + units[unit].flags[choice] - 1;
        loadProgress = (int) clockMillis;
        stateAfterEffect = 5;
        return true;
    }

    /** The unit's three card slots above it, right to left, the cursor's slot framed. */
    static final void drawHeldCards(int x, int y, int unit, int cursor) {
        graphics.setClip(0, 20, 240, 280);
        for (int k = 0; k < units[unit].flags.length; k++) {
            int cardX = x + 16 - k * 26;
            fillRectColor(cardX, y - 90, 20, 28, 16777215);
            drawRectColor(cardX, y - 90, 20, 28, k == cursor ? hudColor : 0);
            if (units[unit].flags[k] != 0) {
                labelSprites[0].drawTextLines(graphics, String.valueOf(units[unit].flags[k]), cardX + 10, y - 76, 3, 0, true);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    // Drawing helpers of the board screen; they draw nothing here.
    // The event popup, while showEventPopup is set.
    static final void drawEventPopup() {
    }

    // The step counter, while showStepCounter is set.
    static final void drawStepCounter() {
    }

    // The shaking die (233, 0) before the throw.
    static final void drawIcon(int id, int frame) {
    }

    // The board bonus panel, while showBonusPanel is set and the wheel is hidden.
    static final void drawBonusPanel() {
    }

    // The board bonus result (14), while showBonusResult is set.
    static final void drawBonusResult(boolean show, int id) {
    }

    // The board bonus overlay, every frame of the bonus.
    static final void drawBonusOverlay(boolean playerControlled, boolean show) {
    }

    /** Full-band image (clip 0,20,240,280), anchored top-left. */
    static final void drawOverlayImage(Image image, int x, int y, boolean show) {
        if (show && image != null) {
            graphics.drawImage(image, x, y, 20);
        }
    }

    // Members of GameStateLoader.updateMenusAndMinigames (screens 9-14, 21-23, 29-32, 45, 48-50, 58-60).

    // Screen and sub-state that screens 31 and 32 switch to when their transition ends.
    static int nextScreen;
    static int nextSubState;
    // Stamped when the forward transition (screen 31) ends; screens 9 and 21 show their loading
    // text for the first 1000 ms after it.
    static int messageFrames;
    // Stamped when screen 32 hands over to the next screen. Nothing reads it.
    static int stateStartTime;
    // Cleared by screen 32 on hand-over. Nothing reads it.
    static boolean bgCached;
    // Cleared by screen 30 (and GameStateLoader state 7). Nothing reads it.
    static boolean pendingRedraw;
    // Cleared by shop entry 0 before play resumes at 8/55. Nothing reads it.
    static boolean cameraReset;
    // Pipe game, mode 1: the preview cell above the board is redrawn on the next frame.
    static boolean boardRedraw;
    // Sub-state of screen 58 saved before the balance game switches to step 147.
    static int savedSubState;
    // Balance game (screen 59): time of the last step change of the intro hints and the result.
    static long saloonTimer;
    // Three values allocated by the menu load (screen 48, step 102).
    static int[] menuValues;
    // Minigame data still loaded; quitting from the pause menu frees it through unloadMinigame.
    static byte[] minigameData;

    /**
     * Starts a wipe: direction 1 covers the area between the bars (updateFadeIn), -1 uncovers it
     * (updateFadeOut). transitionDone is cleared here and set by stepTransition at the end.
     */
    static final void startTransition(int direction) {
        menuIndex = direction > 0 ? 0 : 240;
        transitionStart = (int) clockMillis;
        transitionDone = false;
    }

    /**
     * One frame of the wipe started by startTransition with the same direction.
     */
    static final void stepTransition(int direction) throws Exception {
        if (direction > 0 ? updateFadeIn() : updateFadeOut()) {
            transitionDone = true;
        }
    }

    /**
     * Asks for the next frame to be drawn in full.
     */
    static final void requestRepaint() {
        repaintRequested = true;
    }

    /**
     * End of a pipe-game frame. The canvas is painted from paint(), so there is nothing to flush.
     */
    static final void presentFrame() {
    }

    /**
     * Pipe game: drawn when a round starts and when a lost round's result is redrawn after an
     * interruption. It draws nothing.
     */
    static final void drawPipeHud() {
    }

    /**
     * Pipe game after an interruption: panel, grid, visited cells and pieces, in the order the
     * round starts with (screen 9).
     */
    static final void redrawPaused() throws Exception {
        drawPanel(false, false);
        drawGrid(0, false);
        drawCells(false);
        drawBoard(0);
    }

    /**
     * Pipe game, screen 12: sets up the end animations. The walker restarts from the bottom-right
     * cell (played by updateSelection in screen 13) and the water and caption of drawRain restart.
     */
    static final void finishPipeGame() {
        resetBoard();
        initRain();
    }

    /**
     * Frees the minigame data before the step-by-step unload (screens 23 and 60, and a quit from
     * the pause menu).
     */
    static final void unloadMinigame() {
        minigameData = null;
        System.gc();
    }

    /**
     * After an inter-level minigame has been unloaded: back to the post-level screen 5, which
     * goes on to the menu or to the next level.
     */
    static final void returnToGame() {
        // The runner and the balance game set minigameStageLoaded when they load; cleared here, the next
        // minigame loads its stage again (the pipe clears it itself when its round starts).
        minigameStageLoaded = false;
        GameStateLoader.setGameState(5);
    }

    /**
     * Balance game: keeps the top layer on the base actor's frame and position, as the intro of
     * step 147 sets it up, so the layers move as one. The actors are drawn by renderScene.
     */
    static final void drawSaloonActors(AnimatedSprite base, AnimatedSprite top, AnimatedSprite extra, int baseIndex, int topIndex) {
        top.frame = base.frame;
        top.timer = base.timer;
        extra.frame = base.frame;
        extra.timer = base.timer;
        LevelBuilder.spriteData[topIndex][1] = LevelBuilder.spriteData[baseIndex][1];
        LevelBuilder.spriteData[topIndex][2] = LevelBuilder.spriteData[baseIndex][2];
    }

    /**
     * True when value is in the list: the positive form of notContains (drawAnimations and
     * the pause menu test unit indexes against firstLevelBlock with it).
     */
    static final boolean isListed(byte[] values, int value) {
        return !notContains(values, value);
    }

    /**
     * Screen 48 step 105: the intro ends when this returns true, here at once.
     */
    static final boolean updateIntro(boolean skip) {
        return true;
    }

    /**
     * Story pages (screen 48 step 162): starts scrolling a page in.
     */
    static final void startScroll(int height) {
    }

    /**
     * Story pages (step 163): true once the page has scrolled in; see startScroll.
     */
    static final boolean updateScroll(int height) {
        return true;
    }

    /**
     * Story pages (step 163): arrows beside the page; nothing is drawn here.
     */
    static final void drawScrollArrows(int speed, int x, int y) {
    }

    /**
     * Shop (screen 45), when the option menu closes. It does nothing.
     */
    static final void closeLevelMenu() {
    }

    /**
     * Shop entry 1, before play resumes at 8/64. It does nothing.
     */
    static final void startCutscene(int id, boolean skippable) {
    }

    /**
     * Shop entry 3, before screen 46 step 22. It does nothing.
     */
    static final void startDialog(int id, int mode) {
    }

    /**
     * Balance game, screen 58, just before play. It does nothing.
     */
    static final void resetActors(int mode) {
    }

    /**
     * Ends the letterbox transition of screen 33 phase 47 once 800 ms have passed since
     * transitionStart2 (paintPhase derives the same flag from the same 800 ms test).
     */
    static final void finishTransition() {
        transitionDone = true;
    }

    // Members of the effect screen 46 and the board minigames 51-57.

    /**
     * Puts the unit's sprite on a sequence and leaves it there (pose 20 after a hit, a teleport or
     * a swap). Unlike playUnitAnim nothing is restored afterwards.
     */
    static final void animateUnit(int unit, int sequence) {
        sprites[units[unit].typeIds[0]].setSequence(sequence);
    }

    /**
     * Same job as animateUnit, called once when screen 46 hands back to the acting unit
     * (setUnitAnim(unit, 0, true)). The flag is not used.
     */
    static final void setUnitAnim(int unit, int sequence, boolean flag) {
        sprites[units[unit].typeIds[0]].setSequence(sequence);
    }

    /**
     * Mood shown on the unit's face: 0 neutral, 3 pleased, 4 upset (the slot game flickers
     * units[].mood between the same values). The mood is Unit.actionIndex.
     */
    static final void setUnitValue(int unit, int mood) {
        units[unit].actionIndex = mood;
    }

    /**
     * Back to the neutral face before a minigame screen is redrawn.
     */
    static final void resetUnit(int unit) {
        units[unit].actionIndex = 0;
    }

    /**
     * The unit's portrait card: its face sprite (19 + group, Unit.spawnOffset) in its current mood,
     * anchored at the bottom-left corner like the talking portrait of screen 46 phase 20. Callers
     * pass (unit, 0, 0, unitFlags[playerIndex - 1], true, the same flag or false); the three
     * flags are not used.
     */
    static final void drawUnitCard(int unit, int x, int y, boolean cpu, boolean shown, boolean cpuSide) {
        if (buttonSprites[units[unit].spawnOffset] != null) {
            drawSprite(graphics, units[unit].spawnOffset, units[unit].actionIndex, x, 320 + y, buttonSprites, true);
        }
    }

    /**
     * Drawn inside the black bars that frame a CPU turn; the callers fill the bars, and nothing
     * more is drawn here.
     */
    static final void drawLetterbox() {
    }

    /**
     * Camera follow of the acting unit on screen 46 (every frame unless in replay). Uses the eased
     * follow of stepCamera mode 0.
     */
    static final void focusUnit(int unit, boolean follow) {
        if (follow) {
            stepCamera(0, unit);
        }
    }

    /**
     * Coin theft, screen 46 phase 23. Its setup sets coinTheftPending and nothing else reads it,
     * so the money is taken once: spendGold keeps the old balance in maxCount, which the caller
     * then uses to cap the amount. The credit to the thief is left pending (coinCreditPending)
     * for animateResult.
     */
    static final void applyDamage(int unit, int amount) {
        if (coinTheftPending) {
            coinTheftPending = false;
            spendGold(unit, amount, true);
            coinCreditPending = true;
        }
    }

    /**
     * Phase 25: credits the pending amount to the unit and reports true; the caller then clears
     * coinCreditPending and plays the cheer animation once.
     */
    static final boolean animateResult(int unit, int amount) {
        if (coinCreditPending) {
            addGold(unit, amount);
        }
        return true;
    }

    /**
     * Phase 24 setup before each destroyed card: refreshes the unit's screen position for the
     * effect. The flag is not used.
     */
    static final void prepareUnit(int unit, boolean flag) {
        units[unit].updateScreenPos();
    }

    /**
     * One destroyed card of phase 24: reports true once 500 ms have passed since the setup stamped
     * cardClearStartTime.
     */
    static final boolean playHitEffect(int unit) {
        return elapsedSince(cardClearStartTime) > 500;
    }

    // State of Unit and LevelBuilder.
    // Unit.draw: units are drawn only while this is set.
    static boolean unitsVisible = true;
    // Unit.draw: hides the per-unit step counter.
    static boolean progressHidden;
    // Unit.draw: the bubble marker is drawn with a full-screen clip at the last screenPos.
    static boolean markerFullScreen;
    // Raised by Unit.advance on every tile arrival, after resultDelay drops.
    static boolean stepCountChanged;
    // Flipped by Unit.advance on each arrival; the tile-centre snap runs while it is set.
    static boolean halfStepParity;
    // Unit.advance: every second half-step costs the current player 1 gold.
    static boolean stepGoldDrain;
    // Unit.advance: every second half-step earns the current player 1 gold.
    static boolean stepGoldBonus;
    // Unit.advance: music is stopped when a branch prompt opens.
    static boolean stopMusicAtBranch;
    // Raised by Unit.advance when a branch prompt opens.
    static boolean branchPromptShown;
    // Unit.drawStepCount shows the previous value until timer 10 ends.
    static boolean progressChanged;
    // Cosine phase of the bubble marker sway (Unit.draw).
    static int swayAngle;
    // Bit of branchBits that picks the next branch in Unit.loadNextStep(true), -1 for a random
    // branch; LevelBuilder.searchSlot sets it to 0 while searching and back to -1.
    static int branchBitIndex = -1;
    // Branch choice pattern tried by LevelBuilder.searchSlot.
    static int branchBits;
    // LevelBuilder.setBranchArrow: the branch arrow of the current player is drawn behind the cells.
    static boolean branchMarkerBehind;
    // LevelBuilder.setBranchArrow: frame offset (8 + this) of the branch arrow, -1 for none.
    static int branchArrowFrame = -1;
    // LevelBuilder: the kind 5 target sprite is not drawn while set; placeSlotSprite clears it.
    static boolean targetSlotHidden;
    // LevelBuilder.renderScene: the hero marker is not drawn while set.
    static boolean heroMarkerHidden;
    // LevelBuilder.updateHeroSprite: the hero marker stays on its anchor while set.
    static boolean heroAnchorLocked;
    // LevelBuilder: record spriteCount - 3 of level 10 is drawn only while set.
    static boolean bossMode;
    // LevelBuilder.renderScene: in variant 1 two fixed record/position pairs are not drawn.
    static int sceneVariant;
    // Wrap offsets of LevelBuilder.levelImage, written by LevelBuilder.renderScene each frame.
    static int wrapOffsetX;
    static int wrapOffsetY;
}
