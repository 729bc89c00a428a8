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

    /** Opens the shop (45/156) as landing on a kind-8 slot does (play state 9), the player holding the given money. */
    static void openShop(int player, int money) throws Exception {
        Phone.setUnit(player, "money", Integer.valueOf(money));
        Phone.set("stateInitialized", Boolean.FALSE);
        Phone.set("menuSelection", Integer.valueOf(-1));
        Phone.set("deferredTurnState", Integer.valueOf(-1));
        Phone.set("subState", Integer.valueOf(156));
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
        // card. With card 18 (a steal) in the first slot, '0' closes the menu again, LEFT and
        // RIGHT move over the three slots, and 5 plays the card: its effect runs in 46 and the
        // dice prompt comes back.
        Phone.press('0');
        Thread.sleep(300);
        assertEquals("no card, no menu", 6, loop());
        byte[] cards = (byte[]) Phone.unitField(1, "flags");
        cards[0] = 18;
        Phone.press('0');
        Phone.waitScreen(8, 2, 3000);
        Phone.press('0');
        Phone.waitScreen(8, 6, 3000);
        assertEquals("closed, the card kept", 18, cards[0]);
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
        assertEquals("its title is the top bar's label", 187, Phone.intField("loadingTextId"));
        // 46 phases 23 and 25 move the amount (5) from the CPU to the player.
        assertEquals("the CPU's gold is taken", 0, money(2));
        assertEquals(10, money(1));
        // Card 17 works on its player, then the dice prompt comes back.
        cards[0] = 17;
        Phone.press('0');
        Phone.waitScreen(8, 2, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(8, 6, 10000);
        assertEquals(0, cards[0]);
        assertEquals(17, ((Integer) Phone.unitField(1, "hitCount")).intValue());

        // ---- The shop.
        openShop(1, 100);
        assertEquals(0, Phone.intField("menuCursor"));
        Phone.press(Phone.FIRE);
        // Entry 0 costs 10 (affordableCost) and goes on to the card reward of state 55, which
        // deals the human one card in 53; DOWN and 5 on its offer keep it.
        Phone.waitScreen(8, 55, 5000);
        assertEquals(90, money(1));
        answerDeal(true);
        assertEquals("kept, not played", 1, Phone.intField("menuCursor"));
        assertTrue("one card dealt", cards[0] != 0 && cards[1] == 0 && cards[2] == 0);
        cards[0] = 0;
        // Entry 2 (20) attacks the opponent: 46 plays the effect of card 8 on it (its flag, card
        // and icon), which returns to the shop's closing step (45/157).
        openShop(1, 100);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(46, -1, 3000);
        Phone.waitScreen(45, 157, 10000);
        assertEquals(80, money(1));
        assertTrue(((Boolean) Phone.unitField(2, "trapped")).booleanValue());
        assertEquals(8, ((Integer) Phone.unitField(2, "hitCount")).intValue());
        assertEquals(3, ((Integer) Phone.unitField(2, "bubbleId")).intValue());
        // (Trapped, it would lose its next turn in state 1; the CPU turns below need it.)
        Phone.setUnit(2, "trapped", Boolean.FALSE);
        // Too little money for entry 1 (15): the purchase is refused, the menu stays and its
        // message goes after two seconds (updateShopMenu).
        openShop(1, 12);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Thread.sleep(500);
        assertEquals("refused: the menu stays", 45, Phone.screen());
        assertEquals(156, loop());
        assertTrue("the refusal message is up", Phone.flag("waiting"));
        assertEquals("nothing spent", 12, money(1));
        Thread.sleep(2500);
        assertTrue("the message is gone", !Phone.flag("waiting"));
        // RSK cancels: 157 closes the menu and returns to the end of the turn.
        Phone.press(Phone.RIGHT_SOFT);
        // A CPU on the shop buys by itself: with 12 coins only entry 0 (10) is in reach, and
        // with no weight for leaving (aiWeights) planMove picks it (its roll leaves one time in
        // 128, so the shop opens again then). It goes on to the card reward of state 55.
        java.util.Arrays.fill((byte[]) Phone.get("GameCanvas", "aiWeights"), (byte) 0);
        ((byte[]) Phone.get("GameCanvas", "aiWeights"))[0] = 127;
        ((byte[]) Phone.get("GameCanvas", "aiWeights"))[1] = 127;
        Phone.waitFor(10000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.intField("playerIndex") == 2 && loop() == 1;
            }
        });
        for (int k = 0; k < 3 && money(2) != 2; k++) {
            openShop(2, 12);
            Phone.waitFor(5000, new Phone.Check() {
                public boolean ok() throws Exception {
                    return Phone.screen() == 8;
                }
            });
        }
        assertEquals("the CPU bought entry 0", 2, money(2));
        Phone.waitScreen(8, 53, 10000);
        byte[] cpuCards = (byte[]) Phone.unitField(2, "flags");
        assertTrue("its card slot dealt it one card", cpuCards[0] != 0 && cpuCards[1] == 0 && cpuCards[2] == 0);
        // Its turn ends; the human's turn passes through a shop it leaves: with 5 coins even
        // entry 0 is out of reach, so the cursor stands on "leave" (entry 5).
        Phone.waitFor(15000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.intField("playerIndex") == 1 && loop() == 1;
            }
        });
        openShop(1, 5);
        assertEquals(5, Phone.intField("menuCursor"));
        Phone.press(Phone.FIRE);

        // ---- The opponent finishes first: from (6, 4) a 6 takes the CPU over the junction, where
        // it chooses the way down (pathCost), to the goal slot; its goal dialogue (33) ends the
        // level (34/153), and the retry-or-menu question (154) retries.
        // Before its roll the CPU plays a card (planMove, 155): it holds one, its play chance
        // (cpuCardPlayChance) is certain and its pick (weightTable) can only be card 14, which has no
        // effect.
        cpuWillPlay(14);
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
        roll(5);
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
        final boolean[] onMap = {false};
        final int[] time = {-1};
        fireThrough(60000, new int[] {8, 47, 34}, new Phone.Check() {
            public boolean ok() throws Exception {
                if (Phone.screen() == 34 && loop() == 85) {
                    tally[0] = true;
                    time[0] = Phone.intField("playSeconds");
                    onMap[0] = boundsOnMap();
                }
                return Phone.screen() == 48 && loop() == 169;
            }
        });
        assertTrue("the results tally was shown", tally[0]);
        // The win laid the slots out again (initLevel) after the board was drawn.
        assertTrue("the slots' bounds are in map pixels", onMap[0]);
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
     * True when every object's bounds (LevelBuilder.spriteBounds) start at its map position (its
     * record's fields 1 and 2), as the placeholder's 1x1 sprites give them.
     */
    static boolean boundsOnMap() throws Exception {
        Object[] bounds = (Object[]) Phone.get("LevelBuilder", "spriteBounds");
        short[][] records = (short[][]) Phone.get("LevelBuilder", "spriteData");
        for (int i = 0; i < bounds.length; i++) {
            if (bounds[i] != null && (((int[]) bounds[i])[0] != records[i][1] || ((int[]) bounds[i])[1] != records[i][2])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Waits for the human's card of a card slot (53, updateScore): a card that can be played now
     * is offered beside the player, and DOWN and 5 keep it or 5 plays it; otherwise its title
     * shows and it is kept. Returns once the choice is taken.
     */
    static void answerDeal(final boolean keep) throws Exception {
        Phone.waitFor(10000, new Phone.Check() {
            public boolean ok() throws Exception {
                if (loop() == 55) {
                    Phone.press(Phone.FIRE);
                }
                if (Phone.intField("anim") == 2 && Phone.flag("resultInitialized")) {
                    if (keep) {
                        Phone.press(Phone.DOWN);
                    }
                    Phone.press(Phone.FIRE);
                }
                return loop() == 53 && Phone.intField("anim") >= 3 || loop() != 53 && loop() != 55;
            }
        });
    }

    /**
     * The card slot (kind 1, across from the junction, a 5 away) offers the human its card beside
     * the player (list 45, or 307 when the hand is full, here after the shop's card), and 5 on
     * the first entry plays it at once. The dealt card is made card 8, whose effect screen (46)
     * traps the CPU and hands back to 53, which ends the turn.
     */
    @Test
    public void cardSlotPlaysTheDealtCard() throws Exception {
        toDicePrompt();
        rollAcross(5);
        byte[] cards = (byte[]) Phone.unitField(1, "flags");
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                openShop(1, 100);
                Phone.press(Phone.FIRE);
            }
            Phone.waitFor(10000, new Phone.Check() {
                public boolean ok() throws Exception {
                    if (loop() == 55) {
                        Phone.press(Phone.FIRE);
                    }
                    return Phone.intField("anim") == 2;
                }
            });
            Phone.set("resultIndex", Integer.valueOf(7));
            Phone.set("resultSuccess", Boolean.TRUE);
            if (round == 0) {
                assertTrue("dealt into the hand", cards[0] != 0);
                cards[0] = 8;
            }
            answerDeal(false);
            Phone.waitFor(30000, new Phone.Check() {
                public boolean ok() throws Exception {
                    return Phone.intField("playerIndex") == 2;
                }
            });
            assertTrue("card 8 trapped the CPU", ((Boolean) Phone.unitField(2, "trapped")).booleanValue());
            // The trapped CPU loses its turn; a full hand is dealt the next card.
            Phone.waitFor(30000, new Phone.Check() {
                public boolean ok() throws Exception {
                    return Phone.intField("playerIndex") == 1 && loop() == 1;
                }
            });
            if (round == 0) {
                assertTrue("played from the hand", cards[0] == 0 && cards[1] == 0 && cards[2] == 0);
                cards[0] = cards[1] = cards[2] = 17;
            }
        }
        assertTrue("played without taking a slot", cards[0] == 17 && cards[1] == 17 && cards[2] == 17);
        assertTrue("its offer was list 307", Phone.flag("hasExtraCards"));
    }

    /** Sets the debug die (debugMode on) to the given face, one '9' a pip, and throws it (5). */
    static void roll(int face) throws Exception {
        for (int k = 0; k < face; k++) {
            Phone.press('9');
        }
        Phone.press(Phone.FIRE);
    }

    /**
     * The CPU holds a card and plays one for sure before its next roll (cpuCardPlayChance), picked
     * (weightTable) as the given card in every CPU mode.
     */
    static void cpuWillPlay(int card) throws Exception {
        ((byte[]) Phone.unitField(2, "flags"))[0] = 16;
        java.util.Arrays.fill((byte[]) Phone.get("GameCanvas", "cpuCardPlayChance"), (byte) 127);
        byte[] weights = (byte[]) Phone.get("GameCanvas", "weightTable");
        java.util.Arrays.fill(weights, (byte) 0);
        for (int mode = 0; mode < 4; mode++) {
            weights[mode * 36 + card * 2 - 2] = 10;
            weights[mode * 36 + card * 2 - 1] = 10;
        }
    }

    /** Throws the debug die (debugMode on) to the given face and takes the way across at the junction. */
    static void rollAcross(int face) throws Exception {
        Phone.set("debugMode", Boolean.TRUE);
        roll(face);
        Phone.waitFor(10000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.flag("lastMessage");
            }
        });
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
    }

    /** Plays the card in the human's first slot from the dice prompt ('0', then 5). */
    static void playCard(int card) throws Exception {
        ((byte[]) Phone.unitField(1, "flags"))[0] = (byte) card;
        Phone.press('0');
        Phone.waitScreen(8, 2, 3000);
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
    }

    /** The cards' effects against the CPU, each played from the human's dice prompt. */
    @Test
    public void cardEffects() throws Exception {
        toDicePrompt();
        byte[] cards = (byte[]) Phone.unitField(1, "flags");

        // ---- The runner (21-23) leaves its "can lose a life" flag set; cards are still
        // accepted on the board: card 3 is played and spent.
        Phone.set("canLoseLife", Boolean.TRUE);
        playCard(3);
        assertEquals("card 3 accepted", 0, cards[0]);
        Phone.set("canLoseLife", Boolean.FALSE);
        Phone.waitScreen(8, 6, 10000);

        // ---- Knock-out (10): the CPU loses its next turn (state 11, then 53) where it stands.
        playCard(10);
        Phone.waitScreen(46, -1, 3000);
        Phone.waitScreen(8, 6, 15000);
        assertTrue("knocked out", ((Boolean) Phone.unitField(2, "trapped")).booleanValue());
        Phone.set("debugMode", Boolean.TRUE);
        Phone.press('9');
        Phone.press(Phone.FIRE);
        final boolean[] skipped = {false};
        Phone.waitFor(30000, new Phone.Check() {
            public boolean ok() throws Exception {
                if (Phone.intField("playerIndex") == 1 && loop() == 55) {
                    Phone.press(Phone.FIRE);
                }
                skipped[0] |= Phone.intField("playerIndex") == 2 && loop() == 11;
                return Phone.intField("playerIndex") == 1 && loop() == 1;
            }
        });
        assertTrue("the CPU's turn went to the effect display", skipped[0]);
        assertEquals("the CPU did not walk", 4, cellX(2));
        assertTrue("and it recovers", !((Boolean) Phone.unitField(2, "trapped")).booleanValue());

        // ---- Warp (5): the map choice (46 phase 27) goes on to phase 29, which puts the player
        // (6, 4) on the CPU's cell (4, 4), and the warp ends the turn.
        Phone.waitFor(5000, new Phone.Check() {
            public boolean ok() throws Exception {
                if (loop() == 1) {
                    Phone.press(Phone.FIRE);
                }
                return loop() == 6;
            }
        });
        playCard(5);
        final boolean[] warped = {false};
        Phone.waitFor(15000, new Phone.Check() {
            public boolean ok() throws Exception {
                warped[0] |= Phone.screen() == 46 && loop() == 29;
                return warped[0] && Phone.screen() == 8;
            }
        });
        assertEquals("on the CPU's cell", cellX(2), cellX(1));
        assertEquals(((int[]) Phone.unitField(2, "pos"))[1] >> 6, ((int[]) Phone.unitField(1, "pos"))[1] >> 6);

        // ---- Card 15's event: its sparks and particles are drawn, every turn but the player's
        // starts slowed, and it ends when the player's turn comes round after two rounds (the
        // turn count); its sparks then fall off the screen. Each turn walks a 1 (the debug die).
        Phone.waitFor(30000, new Phone.Check() {
            public boolean ok() throws Exception {
                if (Phone.intField("debugDiceValue") == 0 && Phone.intField("playerIndex") == 2 && loop() == 1) {
                    Phone.press('9');
                }
                if (loop() == 55) {
                    Phone.press(Phone.FIRE);
                }
                return Phone.intField("playerIndex") == 1 && loop() == 1;
            }
        });
        assertEquals("the recovered CPU walks its turn", 6, cellX(2));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(8, 6, 5000);
        playCard(15);
        assertEquals("card 15 spent", 0, cards[0]);
        assertTrue("the event runs", Phone.flag("eventActive") && Phone.flag("eventOverlay"));
        final boolean[] seen = {false, false};
        Phone.waitFor(60000, new Phone.Check() {
            public boolean ok() throws Exception {
                seen[0] |= Phone.intField("activeEffects") > 0;
                seen[1] |= Phone.intField("playerIndex") == 2 && ((Boolean) Phone.unitField(2, "slowed")).booleanValue();
                // Once the CPU's slowed turn is seen, the event's count is moved on to its last
                // round, so the CPU's walks stay short of the goal.
                if (seen[1] && Phone.intField("turnCount") < 3) {
                    Phone.set("turnCount", Integer.valueOf(3));
                }
                if (Phone.intField("debugDiceValue") == 0 && (loop() == 1 || loop() == 6) && Phone.flag("eventActive")) {
                    Phone.press('9');
                }
                if (Phone.intField("playerIndex") == 1 && (loop() == 1 || loop() == 6 || Phone.flag("lastMessage")) || loop() == 55) {
                    Phone.press(Phone.FIRE);
                }
                return !Phone.flag("eventActive");
            }
        });
        assertTrue("sparks drawn", seen[0]);
        assertTrue("the CPU slowed", seen[1]);
        assertEquals("ended on the player's turn", 1, Phone.intField("playerIndex"));
        Phone.waitFor(5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return !Phone.flag("eventOverlay");
            }
        });
    }

    /**
     * A CPU's attack card lands on its opponent: after the human's turn, the CPU plays card 18
     * before its roll and takes 5 of the human's coins.
     */
    @Test
    public void cpuCardLandsOnTheHuman() throws Exception {
        toDicePrompt();
        // Both hold the 10 coins that card 18 needs.
        Phone.setUnit(1, "money", Integer.valueOf(40));
        Phone.setUnit(2, "money", Integer.valueOf(40));
        // Before its roll the CPU plays card 18.
        cpuWillPlay(18);
        // Both walk a 1 to the coin slot (5 coins each).
        Phone.set("debugMode", Boolean.TRUE);
        roll(1);
        final boolean[] cpuCard = {false};
        Phone.waitFor(30000, new Phone.Check() {
            public boolean ok() throws Exception {
                boolean cpu = Phone.intField("playerIndex") == 2;
                cpuCard[0] |= cpu && loop() == 155;
                if (cpu && loop() == 1 && Phone.intField("debugDiceValue") == 0) {
                    Phone.press('9');
                } else if (!cpu && loop() == 55) {
                    Phone.press(Phone.FIRE);
                }
                return cpuCard[0] && !cpu && loop() == 1;
            }
        });
        assertEquals("the human's coins are taken", 40, money(1));
        assertEquals("and go to the CPU", 50, money(2));
    }

    /**
     * Plays on until the check passes: 5 goes through tips, effects, dialogues and the goal
     * sequence (not phase 5, which opens its question), a human roll is a 6 (a lap from the goal
     * back to it takes two) and a CPU roll a 1 (debug die), and at a junction the human takes the
     * way down to the goal. On a CPU's turn no 5 is pressed before its die is set: a 5 in its
     * state 1 would throw at once, with a random die.
     */
    static void playOn(long millis, final Phone.Check done) throws Exception {
        Phone.set("debugMode", Boolean.TRUE);
        Phone.waitFor(millis, new Phone.Check() {
            public boolean ok() throws Exception {
                if (done.ok()) {
                    return true;
                }
                int s = Phone.screen();
                boolean cpuDieUnset = s == 8 && Phone.intField("playerIndex") == 2 && Phone.intField("debugDiceValue") == 0;
                if (cpuDieUnset && loop() == 1) {
                    Phone.press('9');
                } else if (s == 8 && loop() == 6 && Phone.intField("playerIndex") == 1) {
                    if (done.ok()) {
                        return true;
                    }
                    roll(6);
                } else if (Phone.flag("lastMessage") && Phone.intField("forcedDirection") != 0) {
                    Phone.press(Phone.LEFT);
                } else if ((s != 8 || loop() != 6 && (loop() != 9 || Phone.intField("phase") > 0) && Phone.intField("phase") != 5
                        || Phone.flag("lastMessage")) && !cpuDieUnset) {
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
        openShop(1, 100);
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
        rollAcross(4);
        Phone.waitScreen(8, 59, 10000);
        // The human's lost turn clears its trap (state 1); after the CPU's next turn the human's
        // turn starts where it stood and goes on past its start (state 1) when 5 is pressed.
        Phone.waitFor(5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return ((Boolean) Phone.unitField(1, "trapped")).booleanValue();
            }
        });
        final boolean[] lost = {false, false};
        playOn(60000, new Phone.Check() {
            public boolean ok() throws Exception {
                boolean human = Phone.intField("playerIndex") == 1;
                lost[0] |= human && !((Boolean) Phone.unitField(1, "trapped")).booleanValue();
                lost[1] |= lost[0] && !human;
                return lost[1] && human && loop() == 1;
            }
        });
        assertEquals("still on the trap", 8, cellX(1));
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return loop() != 1;
            }
        });
    }

    /**
     * A wrong answer to the goal question leaves the goal in place; the next time the human
     * lands on it the question waits for its answer again.
     */
    @Test
    public void secondGoalQuestionWaits() throws Exception {
        toDicePrompt();
        Phone.set("debugMode", Boolean.TRUE);
        roll(5);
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
