import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: play the board game on screen 8 of the placeholder level 0: the map view, a human turn, a
 * CPU turn, the card menu, the shop (45), the level end (34) when the CPU reaches the goal first
 * (after a card of its own), and, after the retry, when the human does.
 *
 * The placeholder route starts at cell (4, 4) and runs along +x; the coin slot (kind 0) is at
 * (6, 4), one die step (two cells) away; the junction at (10, 4) leads on down (+y) or across,
 * and the goal slot (kind 5) is at (10, 8), down from the junction.
 */
public class BoardPlayTest {

    static int loop() throws Exception {
        return Phone.sub();
    }

    static int money(int index) throws Exception {
        return ((Integer) Phone.unitField(index, "money")).intValue();
    }

    static int cellX(int index) throws Exception {
        return ((int[]) Phone.unitField(index, "pos"))[0] >> 6;
    }

    /** From boot to the dice prompt of the first (human) turn, screen 8 sub-state 6, as a player does. */
    static void toDicePrompt() throws Exception {
        // A MIDlet left running by an earlier test is closed first, as the phone closes it, so its
        // game thread is gone before the new one starts (the classes, and so their statics, are
        // shared).
        if (Phone.loader != null) {
            Object app = Phone.get("GloftDEHO", "app");
            if (app != null) {
                app.getClass().getMethod("destroyApp", boolean.class).invoke(app, Boolean.TRUE);
                Thread.sleep(500);
            }
        }
        FrontEndTest.toMainMenu();
        Phone.press(Phone.FIRE);
        // New game (48/172 "resume saved match?" answers with its default, which deletes the
        // save), the level briefing, the cut-scene, the goal card, the play transition and the
        // turn start (8/1); a 5 on the dice prompt itself would roll.
        Phone.waitFor(60000, new Phone.Check() {
            public boolean ok() throws Exception {
                int s = Phone.screen();
                if (s == 8 && loop() == 6) {
                    return true;
                }
                if (s == 33 || s == 35 || s == 47 || s == 8 && loop() == 1 || s == 48) {
                    Phone.press(Phone.FIRE);
                }
                return false;
            }
        });
        assertEquals("player 1 is the human", 1, Phone.intField("playerIndex"));
    }

    /** Opens the shop (45/156) as landing on a kind-8 slot does (GSL.3 state 9), the human holding the given money. */
    static void openShop(int money) throws Exception {
        Phone.setUnit(1, "money", Integer.valueOf(money));
        Phone.set("bonusFlag", Boolean.FALSE);
        Phone.set("menuSelection", Integer.valueOf(-1));
        Phone.set("value111", Integer.valueOf(-1));
        Phone.set("loopCount", Integer.valueOf(156));
        Phone.set("screenId", Integer.valueOf(45));
        Thread.sleep(500);
    }

    /** Presses 5 while the game shows one of the given screens, until the check passes. */
    static void fireThrough(long millis, final int[] screens, final Phone.Check done) throws Exception {
        Phone.waitFor(millis, new Phone.Check() {
            public boolean ok() throws Exception {
                if (done.ok()) {
                    return true;
                }
                for (int k = 0; k < screens.length; k++) {
                    if (Phone.screen() == screens[k]) {
                        Phone.press(Phone.FIRE);
                        Thread.sleep(500);
                    }
                }
                return false;
            }
        });
    }

    /**
     * One boot plays a human turn, a CPU turn, the shop, a level the CPU finishes first (retried)
     * and a level the human wins (separate boots in one JVM share the game's statics, and a later
     * boot could stall in the briefing).
     */
    @Test
    public void boardPlay() throws Exception {
        toDicePrompt();

        // ---- The map view (40/41) from the dice prompt: its help popup pages with 5, a held
        // arrow scrolls the camera, and the right soft key goes back to the prompt.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(41, -1, 3000);
        for (int k = 0; k < 4 && Phone.flag("musicOn"); k++) {
            Phone.press(Phone.FIRE);
            Thread.sleep(500);
        }
        int cameraX = ((Integer) Phone.get("LevelBuilder", "cameraX")).intValue();
        Phone.key("keyPressed", Phone.RIGHT);
        Thread.sleep(600);
        Phone.key("keyReleased", Phone.RIGHT);
        assertTrue("the map scrolls", ((Integer) Phone.get("LevelBuilder", "cameraX")).intValue() > cameraX);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(8, 6, 3000);

        // ---- A human turn: roll, walk, land, next player.
        // The play code's own debug key '9' picks the die face, so the walk ends on the coin slot.
        Phone.set("debugMode", Boolean.TRUE);
        Phone.press('9');
        assertEquals(1, Phone.intField("debugDiceValue"));
        Phone.press(Phone.FIRE);
        // 8: the roll shows, then 10/9: the walk of 2 half-steps (two cells) along the route.
        Phone.waitScreen(8, 9, 5000);
        assertTrue("walking", ((Boolean) Phone.unitField(1, "moving")).booleanValue());
        Phone.waitScreen(8, 55, 10000);
        assertEquals("landed two cells on", 6, cellX(1));
        assertEquals("on the coin slot", 0, Phone.intField("tileKind"));
        // Its tip (three pages, the first its icon) turns one page per 5.
        Phone.waitFor(5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.flag("popupShown");
            }
        });
        Phone.press(Phone.FIRE);
        assertEquals("one page per 5", 1, Phone.intField("popupPage"));
        // 55: the coin tip (tips are on) is dismissed with 5, the coins are credited, and the turn
        // ends through 53 (the cheer, then the turn banner) and 14 (the hand-over).
        Phone.waitFor(10000, new Phone.Check() {
            public boolean ok() throws Exception {
                if (loop() == 55) {
                    Phone.press(Phone.FIRE);
                }
                return loop() == 53;
            }
        });
        Phone.waitFor(10000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.intField("playerIndex") == 2 && loop() == 1;
            }
        });
        assertEquals(5, money(1));
        assertTrue("the next player is a CPU", ((boolean[]) Phone.get("GameCanvas", "unitFlags"))[1]);

        // ---- The CPU turn runs by itself: planMove, the roll (6), the walk (10/9), the landing,
        // and the turn goes back to the human, whose turn starts on 5 (state 1) with the dice prompt.
        Phone.press('9');
        Phone.waitScreen(8, 9, 10000);
        assertEquals("the CPU rolled", 2, Phone.intField("resultDelay"));
        Phone.waitFor(15000, new Phone.Check() {
            public boolean ok() throws Exception {
                if (Phone.intField("playerIndex") == 1 && loop() == 1) {
                    Phone.press(Phone.FIRE);
                }
                return Phone.intField("playerIndex") == 1 && loop() == 6;
            }
        });
        assertEquals("the CPU walked to the coin slot", 6, cellX(2));
        assertEquals("the CPU got the coins", 5, money(2));

        // ---- The card menu ('0' at the dice prompt, state 3 then 2): nothing opens without a
        // card. With card 10 (an attack) in the first slot, '0' closes the menu again, LEFT and
        // RIGHT move over the three slots, and 5 plays the card: its effect runs in 46 and the
        // dice prompt comes back.
        Phone.press('0');
        Thread.sleep(300);
        assertEquals("no card, no menu", 6, loop());
        byte[] cards = (byte[]) Phone.unitField(1, "flags");
        cards[0] = 10;
        Phone.press('0');
        Phone.waitScreen(8, 2, 3000);
        Phone.press('0');
        Phone.waitScreen(8, 6, 3000);
        assertEquals("closed, the card kept", 10, cards[0]);
        Phone.press('0');
        Phone.waitScreen(8, 2, 3000);
        Phone.press(Phone.LEFT);
        assertEquals(1, Phone.intField("cardIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.intField("cardIndex"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(46, -1, 3000);
        Phone.waitScreen(8, 6, 15000);
        assertEquals("the card is spent", 0, cards[0]);
        assertEquals("its title is the top bar's label", 179, Phone.intField("loadingTextId"));
        assertEquals("the attack knocked the CPU out", 8, ((Integer) Phone.unitField(2, "cooldown")).intValue());
        // Card 4 works on its player: its effect shows in state 11, then the dice prompt.
        cards[0] = 4;
        Phone.press('0');
        Phone.waitScreen(8, 2, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(8, 11, 3000);
        Phone.waitScreen(8, 6, 10000);
        assertEquals(4, ((Integer) Phone.unitField(1, "hitCount")).intValue());

        // ---- The shop.
        openShop(100);
        assertEquals(0, Phone.intField("menuCursor"));
        Phone.press(Phone.FIRE);
        // Entry 0 costs 10 (affordableCost) and goes on to the coin reward of state 55.
        Phone.waitScreen(8, 55, 5000);
        assertEquals(90, money(1));
        Phone.waitFor(10000, new Phone.Check() {
            public boolean ok() throws Exception {
                if (loop() == 55) {
                    Phone.press(Phone.FIRE);
                }
                return loop() == 53;
            }
        });
        assertTrue("the card slot dealt a card", cards[0] != 0);
        // Entry 2 (20) plays its effect in 46, which returns to the shop's closing step (45/157).
        openShop(100);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(46, -1, 3000);
        Phone.waitScreen(45, 157, 10000);
        assertEquals(80, money(1));
        // Too little money: the purchase is refused and the menu stays.
        openShop(5);
        Phone.press(Phone.FIRE);
        Thread.sleep(500);
        assertEquals("refused: the menu stays", 45, Phone.screen());
        assertEquals(156, loop());
        assertTrue("the refusal message is up", Phone.flag("waiting"));
        assertEquals("nothing spent", 5, money(1));
        // RSK cancels: 157 closes the menu and returns to the end of the turn.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.screen() == 8 && loop() != 157;
            }
        });

        // ---- The opponent finishes first: from (6, 4) a 6 takes the CPU over the junction, where
        // it chooses the way down (pathCost), to the goal slot; its goal dialogue (33) ends the
        // level (34/153), and the retry-or-menu question (154) retries.
        // Before its roll the CPU plays a card (planMove, 155): it holds one, its play chance
        // (chanceTable2) is certain and its pick (weightTable) can only be card 14, which has no
        // effect.
        ((byte[]) Phone.unitField(2, "flags"))[0] = 16;
        java.util.Arrays.fill((byte[]) Phone.get("GameCanvas", "chanceTable2"), (byte) 127);
        byte[] weights = (byte[]) Phone.get("GameCanvas", "weightTable");
        java.util.Arrays.fill(weights, (byte) 0);
        for (int mode = 0; mode < 4; mode++) {
            weights[mode * 36 + 26] = 10;
            weights[mode * 36 + 27] = 10;
        }
        final boolean[] cpuCard = {false};
        fireThrough(30000, new int[] {33, 34}, new Phone.Check() {
            public boolean ok() throws Exception {
                cpuCard[0] |= loop() == 155;
                if (Phone.intField("playerIndex") == 2 && loop() == 1 && Phone.intField("debugDiceValue") == 0) {
                    for (int k = 0; k < 6; k++) {
                        Phone.press('9');
                    }
                }
                return Phone.screen() == 34 && loop() == 154;
            }
        });
        assertTrue("the CPU played a card", cpuCard[0]);
        assertEquals("card 14 spent", 0, ((byte[]) Phone.unitField(2, "flags"))[0]);
        assertEquals(183, Phone.intField("loadingTextId"));
        assertEquals("the CPU reached the goal", 1, ((Integer) Phone.unitField(2, "progress")).intValue());
        Phone.press(Phone.FIRE);
        // Retry (the first entry) unloads (5) and loads the level again (6, 7).
        final boolean[] reloaded = {false};
        Phone.waitFor(60000, new Phone.Check() {
            public boolean ok() throws Exception {
                int s = Phone.screen();
                if (s == 6 || s == 7) {
                    reloaded[0] = true;
                }
                if (s == 33 || s == 35 || s == 47 || s == 8 && loop() == 1) {
                    Phone.press(Phone.FIRE);
                }
                return reloaded[0] && s == 8 && loop() == 6;
            }
        });
        assertEquals(4, cellX(1));

        // ---- The human reaches the goal: a 5 walks the six cells to the junction, where LEFT
        // or RIGHT steps through its two ways and 5 takes the one shown (down), four cells on to
        // the goal; the goal sequence asks its question (phase 6): the right answer
        // (cursorOffset) is chosen.
        for (int k = 0; k < 5; k++) {
            Phone.press('9');
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(10000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.flag("lastMessage");
            }
        });
        assertEquals("at the junction", 10, cellX(1));
        Phone.press(Phone.RIGHT);
        assertEquals("across", 1, Phone.intField("forcedDirection"));
        Phone.press(Phone.LEFT);
        assertEquals("down", 0, Phone.intField("forcedDirection"));
        Phone.press(Phone.FIRE);
        fireThrough(30000, new int[] {8}, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.intField("phase") == 6;
            }
        });
        Thread.sleep(1500);
        assertTrue("the question has its heading", Phone.intField("resultTextId") != 0);
        for (int k = 0; k < 40 && Phone.intField("pageCursor") < Phone.intField("cursorOffset"); k++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(Phone.intField("cursorOffset"), Phone.intField("pageCursor"));
        Phone.press(Phone.FIRE);
        // The choice blinks for a second (another 5 would restart it), then phase 7 shows the win.
        Phone.waitFor(5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.intField("phase") == 7;
            }
        });
        // The win: the item drops into its slot (47/97, 98), and the level ends (34): 85 tallies
        // and saves the rating, 86 the score, 146 routes to 5 and 48/169.
        assertEquals("level 0 starts unrated", 1, ((byte[]) Phone.get("GameCanvas", "cellLevels"))[0]);
        final boolean[] tally = {false};
        final int[] time = {-1};
        fireThrough(60000, new int[] {8, 47, 34}, new Phone.Check() {
            public boolean ok() throws Exception {
                if (Phone.screen() == 34 && loop() == 85) {
                    tally[0] = true;
                    time[0] = Phone.intField("goldReserve");
                }
                return Phone.screen() == 48 && loop() == 169;
            }
        });
        assertTrue("the results tally was shown", tally[0]);
        // Its time row is the play time in seconds, on the game clock.
        long clock = ((Long) Phone.get("GameCanvas", "clockMillis")).longValue();
        assertTrue("played " + time[0] + " s", time[0] >= 0 && time[0] <= clock / 1000);
        assertEquals("won", 0, Phone.intField("shakeDuration"));
        Phone.waitFor(5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return ((byte[]) Phone.get("GameCanvas", "cellLevels"))[0] == 2;
            }
        });
    }

    /**
     * Plays on until the check passes: 5 goes through tips, effects, dialogues and the goal
     * sequence (not phase 5, which opens its question), a human roll is a 1 and so is a CPU roll
     * (debug die), and at a junction 5 takes the way shown.
     */
    static void playOn(long millis, final Phone.Check done) throws Exception {
        Phone.set("debugMode", Boolean.TRUE);
        Phone.waitFor(millis, new Phone.Check() {
            public boolean ok() throws Exception {
                if (done.ok()) {
                    return true;
                }
                int s = Phone.screen();
                if (s == 8 && loop() == 1 && Phone.intField("playerIndex") == 2 && Phone.intField("debugDiceValue") == 0) {
                    Phone.press('9');
                } else if (s == 8 && loop() == 6 && Phone.intField("playerIndex") == 1) {
                    Phone.press('9');
                    Phone.press(Phone.FIRE);
                } else if (s != 8 || loop() != 6 && loop() != 9 && Phone.intField("phase") != 5 || Phone.flag("lastMessage")) {
                    Phone.press(Phone.FIRE);
                }
                return false;
            }
        });
    }

    /** A slide (state 54, here after shop entry 1) ends the turn: the other player rolls next. */
    @Test
    public void slideEndsTheTurn() throws Exception {
        toDicePrompt();
        openShop(100);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(8, 54, 5000);
        Phone.waitFor(20000, new Phone.Check() {
            public boolean ok() throws Exception {
                return loop() == 1 || loop() == 6;
            }
        });
        assertEquals("the next player's turn", 2, Phone.intField("playerIndex"));
    }

    /**
     * The trap slot (kind 9, across from the junction) costs the human one turn; the turn after
     * that goes on to the dice prompt.
     */
    @Test
    public void trappedPlayerPlaysOn() throws Exception {
        toDicePrompt();
        Phone.set("debugMode", Boolean.TRUE);
        for (int k = 0; k < 4; k++) {
            Phone.press('9');
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(10000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.flag("lastMessage");
            }
        });
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(8, 59, 10000);
        playOn(60000, new Phone.Check() {
            public boolean ok() throws Exception {
                return loop() == 6 && Phone.intField("playerIndex") == 1;
            }
        });
        assertEquals("still on the trap", 8, cellX(1));
    }

    /**
     * A wrong answer to the goal question leaves the goal in place; the next time the human
     * lands on it the question waits for its answer again.
     */
    @Test
    public void secondGoalQuestionWaits() throws Exception {
        toDicePrompt();
        Phone.set("debugMode", Boolean.TRUE);
        for (int k = 0; k < 5; k++) {
            Phone.press('9');
        }
        Phone.press(Phone.FIRE);
        toQuestion(30000);
        Thread.sleep(1500);
        assertTrue(Phone.intField("pageCursor") != Phone.intField("cursorOffset"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.intField("phase") == 7;
            }
        });
        toQuestion(90000);
        Thread.sleep(1500);
        assertEquals("the second question waits", 6, Phone.intField("phase"));
    }

    /** Plays on to the goal sequence's phase 5, whose 5 opens the question (phase 6). */
    static void toQuestion(long millis) throws Exception {
        playOn(millis, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.intField("phase") == 5;
            }
        });
        Thread.sleep(500);
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.intField("phase") == 6 || Phone.intField("phase") == 7;
            }
        });
    }
}
