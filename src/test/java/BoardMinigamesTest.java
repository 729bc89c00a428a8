import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job: the board minigames reached from a minigame space. Each test starts from a level in play
 * (screen 8), opens the minigame the way the board does (the dialogue set by setDialog, which play
 * confirms into its screen; the dispatcher 51 reads the minigame type from dialogId), plays it to
 * its result and checks the return to the board at 8/49 with the reward tier (minigameReward). The
 * board picks the minigame at random (chooseDifficulty: dialogId, and nextScreen 24 for the tile
 * puzzle), so these tests set the one they play; cpuOnAMinigameSpace lands on the space itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardMinigamesTest {

    /** Every screen/sub-state the game passes through, sampled by a background thread. */
    static final List<String> trail = new ArrayList<String>();

    @BeforeClass
    public static void startALevel() throws Exception {
        FrontEndTest.toMainMenu();
        Phone.press(Phone.FIRE);
        // Briefing, cut-scene and goal card go on with 5 until play starts.
        long end = System.currentTimeMillis() + 120000;
        while (Phone.screen() != 8) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no play; screen " + Phone.screen() + "/" + Phone.sub());
            }
            Phone.press(Phone.FIRE);
            Thread.sleep(300);
        }
        Thread sampler = new Thread() {
            public void run() {
                String last = "";
                try {
                    while (true) {
                        String now = Phone.screen() + "/" + Phone.sub();
                        if (!now.equals(last)) {
                            synchronized (trail) {
                                trail.add(now);
                            }
                            last = now;
                        }
                        Thread.sleep(2);
                    }
                } catch (Exception e) {
                }
            }
        };
        sampler.setDaemon(true);
        sampler.start();
    }

    /** Waits for play, then opens the dialogue as a minigame space does (play states 58/63). */
    static void enter(int r, int rank, int sub, int screen) throws Exception {
        Phone.waitScreen(8, -1, 60000);
        Method m = Class.forName("GameCanvas", true, Phone.loader).getDeclaredMethod("setDialog", int.class, int.class, int.class,
                int.class, boolean.class, boolean.class);
        m.setAccessible(true);
        synchronized (trail) {
            trail.clear();
        }
        m.invoke(null, r, rank, sub, screen, r != 0, true);
    }

    static void enterMinigame(int type) throws Exception {
        Phone.set("minigameReward", -1);
        Phone.set("dialogId", type);
        enter(53, 53, 116, 51);
    }

    /** Waits until the game has passed through 8/49 since the minigame was entered. */
    static void waitBoardResult(long millis) throws Exception {
        Phone.waitFor(millis, new Phone.Check() {
            public boolean ok() throws Exception {
                synchronized (trail) {
                    return trail.contains("8/49");
                }
            }
        });
    }

    @Test
    public void quiz() throws Exception {
        enterMinigame(0);
        Phone.waitScreen(53, -1, 10000);
        if (Phone.sub() == 118) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitScreen(53, 122, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(53, 124, 5000);
        // The right answer is row quizAnswers[question] - 1; DOWN moves the selection.
        int q = Phone.intField("questionIndex");
        int right = ((byte[]) Phone.get("GameCanvas", "quizAnswers"))[q] - 1;
        for (int k = 0; k < right; k++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("DOWN moves the answer", right, Phone.intField("answerSelection"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(53, 127, 10000);
        assertTrue("the right answer wins", Phone.flag("minigameWon"));
        final int before = BoardPlayTest.money(Phone.intField("playerIndex"));
        waitBoardResult(10000);
        assertEquals("the quiz reward tier", 3, Phone.intField("minigameReward"));
        // State 49 pays the won reward in coins.
        Phone.waitFor(10000, new Phone.Check() {
            public boolean ok() throws Exception {
                return BoardPlayTest.money(Phone.intField("playerIndex")) == before + 3;
            }
        });
    }

    /**
     * A CPU player lands on a minigame space (play state 63): the board picks a minigame
     * (dialogId, -1 for the tile puzzle whose screen 24 goes to nextScreen), and a CPU goes to
     * its auto-result (57), back to 8/49 with the coins of a win.
     */
    @Test
    public void cpuOnAMinigameSpace() throws Exception {
        Phone.waitScreen(8, -1, 60000);
        Phone.set("playerIndex", 2);
        final int before = BoardPlayTest.money(2);
        Phone.set("dialogId", -2);
        Phone.set("stateInitialized", false);
        Phone.set("deferredTurnState", -1);
        synchronized (trail) {
            trail.clear();
        }
        Phone.set("subState", 63);
        waitBoardResult(15000);
        int pick = Phone.intField("dialogId");
        assertTrue("a minigame is picked: " + pick, pick >= -1 && pick <= 3);
        assertEquals("its screen", pick == -1 ? 24 : 51, Phone.intField("shopState"));
        synchronized (trail) {
            assertTrue("through 57: " + trail, trail.contains("57/-1"));
        }
        final int pay = Phone.flag("minigameResultWon") ? Phone.intField("minigameReward") : 0;
        Phone.waitFor(10000, new Phone.Check() {
            public boolean ok() throws Exception {
                return BoardPlayTest.money(2) == before + pay;
            }
        });
    }

    /**
     * A CPU plays the chance game (8/58) when planMove, at the start of its turn, says so
     * (aiChanceTriggered) and it stops on a plain space: with the chance tables certain for every
     * mode (chanceGameModes, chanceValues), a roll of 2 walks it from the start to (8, 4). It settles the
     * game itself and goes on to its result (8/49); the human's turn is then set up again.
     */
    @Test
    public void cpuChanceGame() throws Exception {
        Phone.waitScreen(8, -1, 60000);
        byte[] modes = (byte[]) Phone.get("GameCanvas", "chanceGameModes");
        byte[] chances = (byte[]) Phone.get("GameCanvas", "chanceValues");
        byte[] savedModes = modes.clone();
        byte[] savedChances = chances.clone();
        for (int k = 0; k < 4; k++) {
            modes[k] = (byte) k;
        }
        java.util.Arrays.fill(chances, (byte) 127);
        Phone.set("debugMode", true);
        Phone.set("debugDiceValue", 2);
        Phone.set("playerIndex", 2);
        Phone.set("stateInitialized", false);
        Phone.set("deferredTurnState", -1);
        synchronized (trail) {
            trail.clear();
        }
        Phone.set("subState", 1);
        Phone.waitFor(20000, new Phone.Check() {
            public boolean ok() throws Exception {
                synchronized (trail) {
                    return trail.contains("8/58");
                }
            }
        });
        assertEquals("on (8, 4)", 8, BoardPlayTest.cellX(2));
        waitBoardResult(10000);
        System.arraycopy(savedModes, 0, modes, 0, modes.length);
        System.arraycopy(savedChances, 0, chances, 0, chances.length);
        Phone.set("debugMode", false);
        Phone.set("playerIndex", 1);
        Phone.set("stateInitialized", false);
        Phone.set("subState", 1);
    }

    /** Moves the memory cursor with LEFT/RIGHT to a card. */
    static void cursorTo(int card) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (Phone.intField("boardCursor") != card) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("cursor stuck at " + Phone.intField("boardCursor"));
            }
            Phone.press(Phone.intField("boardCursor") < card ? Phone.RIGHT : Phone.LEFT);
        }
    }

    @Test
    public void memoryPairs() throws Exception {
        enterMinigame(1);
        Phone.waitScreen(54, -1, 10000);
        if (Phone.sub() == 119) {
            Phone.press(Phone.FIRE);
        }
        for (int attempt = 0; attempt < 3; attempt++) {
            Phone.waitScreen(54, 131, 10000);
            // Find a face-down pair and turn both cards.
            byte[] cards = (byte[]) Phone.get("GameCanvas", "boardCards");
            int count = Phone.intField("cardCount");
            int a = -1, c = -1;
            for (int x = 0; x < count && c < 0; x++) {
                for (int y = x + 1; y < count && cards[x] < 50; y++) {
                    if (cards[y] == cards[x]) {
                        a = x;
                        c = y;
                        break;
                    }
                }
            }
            assertTrue("a pair is on the board", c >= 0);
            cursorTo(a);
            Phone.press(Phone.FIRE);
            cursorTo(c);
            Phone.press(Phone.FIRE);
            Phone.waitScreen(54, 132, 5000);
            assertTrue("the two cards match", Phone.flag("memoryPairMatched"));
            waitLeave(54, 132, 5000);
        }
        Phone.waitScreen(54, 133, 5000);
        assertEquals("three pairs score 3 each", 9, Phone.intField("minigameScore"));
        assertTrue(Phone.flag("minigameWon"));
        waitBoardResult(10000);
        assertEquals("the memory reward is the score", 9, Phone.intField("minigameReward"));
    }

    static void waitLeave(final int screen, final int sub, long millis) throws Exception {
        Phone.waitFor(millis, new Phone.Check() {
            public boolean ok() throws Exception {
                return !(Phone.screen() == screen && Phone.sub() == sub);
            }
        });
    }

    @Test
    public void dice() throws Exception {
        enterMinigame(2);
        Phone.waitScreen(55, -1, 10000);
        if (Phone.sub() == 120) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitScreen(55, 135, 5000);
        for (int k = 0; k < 3; k++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals("three dice rolled", 3, Phone.intField("selectedReel"));
        Phone.waitScreen(55, 136, 10000);
        int points = Phone.intField("minigameScore");
        Phone.waitScreen(55, 137, 5000);
        assertEquals("any points win", points > 0, Phone.flag("minigameWon"));
        waitBoardResult(10000);
        assertEquals("the dice reward is the score", points, Phone.intField("minigameReward"));
    }

    @Test
    public void slotReels() throws Exception {
        enterMinigame(3);
        Phone.waitScreen(56, -1, 10000);
        // 138 sets up the faces, then the intro 121 waits for 5 (only the first time).
        Phone.waitFor(10000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.sub() == 121 || Phone.sub() == 139;
            }
        });
        if (Phone.sub() == 121) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitScreen(56, 139, 10000);
        for (int k = 0; k < 3; k++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitScreen(56, 141, 10000);
        boolean won = Phone.flag("minigameWon");
        waitBoardResult(10000);
        assertEquals("the slot reward is 5 for a win, 0 for a loss", won ? 5 : 0, Phone.intField("minigameReward"));
    }

    @Test
    public void tilePuzzleLosingMove() throws Exception {
        Phone.set("minigameReward", -1);
        // The forward wipe 29/31 hands over to nextScreen, the puzzle builder 24.
        Phone.set("nextScreen", 24);
        enter(0, -1, -1, 29);
        Phone.waitScreen(25, 143, 15000);
        int col = Phone.intField("startCol"), row = Phone.intField("startRow");
        int[][] grid = (int[][]) Phone.get("GameCanvas", "mazeGrid");
        assertEquals("the start tile is used", 2, grid[col][row]);
        // '1' row - 1, '9' row + 1, '3' col + 1, '7' col - 1.
        int there, back;
        if (row > 0 && grid[col][row - 1] != 0) {
            there = 49;
            back = 57;
        } else if (row < 5 && grid[col][row + 1] != 0) {
            there = 57;
            back = 49;
        } else if (col < 5 && grid[col + 1][row] != 0) {
            there = 51;
            back = 55;
        } else {
            there = 55;
            back = 51;
        }
        Phone.press(there);
        Thread.sleep(600);
        assertEquals("a free tile is entered", 25, Phone.screen());
        assertEquals(143, Phone.sub());
        // Stepping back onto the used start tile loses.
        Phone.press(back);
        Phone.waitScreen(25, 144, 5000);
        assertTrue("the move loses", !Phone.flag("minigameResultWon") && !Phone.flag("minigameWon"));
        waitBoardResult(15000);
        assertEquals("the tile puzzle reward tier", 5, Phone.intField("minigameReward"));
        assertTrue(!Phone.flag("minigameResultWon"));
    }

    @Test
    public void cpuAutoResult() throws Exception {
        Phone.set("minigameReward", -1);
        enter(0, -1, -1, 57);
        waitBoardResult(10000);
        int mode = Phone.intField("phaseTimeout");
        assertEquals("the reward tier follows the mode", mode == 1 ? 5 : mode == 2 ? 10 : 3, Phone.intField("minigameReward"));
        assertEquals("the result follows the roll", Phone.flag("minigameResultWon"), Phone.flag("minigameWon"));
        synchronized (trail) {
            assertTrue("through 57: " + trail, trail.contains("57/-1"));
        }
    }
}
