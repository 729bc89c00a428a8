import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields shared by every method here.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int gameState;
    static byte[][] tileData;
    static Entity[] entities;
    static boolean inDialog;
    static int levelTimer;
    static int currentSceneId = -1;
    static int frameCount = 0;
    static int mazeMode;
    static boolean levelStarted;
    static Actor[] actors;
    static Sprite2[] buttonSprites;
    static Image[] images;
    static boolean gameOver;
    static int hudX;
    static int boardCols;
    static boolean paused;
    static int moveQuadrant;
    static boolean needsRepaint;
    static boolean keyLocked = false;
    static boolean menuOpen;
    static boolean soundOn;
    static boolean showHelp;
    static boolean exitRequested;
    static boolean loadingDone;
    static boolean introShown;
    static boolean hintShown;
    static boolean scoreSaved;
    static boolean bonusActive;
    static int strikeIndex;
    static boolean textScrolling;
    static boolean blinkState = false;
    static int blinkStamp = 0;
    static int frameCounter2;
    static byte[] boardCells;
    static int cursorX2;
    static int cursorY2;
    static int cursorZ;
    static boolean hoverActive;
    static int hoverOffset;
    static int phase2;
    static int prevPhase;
    static int phaseCounter;
    static int bladeY;
    static int patternIndex;
    static int patternStep;
    static byte[][] patterns;
    static int livesLeft;
    static int lastLifeLostTime;
    static boolean canLoseLife;
    static int phaseStartTime2;
    static int playerX;
    static int playerY;
    static int targetX2;
    static int targetY2;
    static int floorY;
    static int playerFrame;
    static int moveDelta;
    static int vertSpeed;
    static int horizSpeed;
    static boolean waitingHit;
    static boolean hitActive;
    static int hitStartTime;
    static int pauseStartTime;
    static int hitDuration;
    static int selectedEvent;
    static int selectedX;
    static boolean forcedPosition;
    static boolean fireHeld;
    static boolean barVisible;
    static int barStartTime;
    static int barHeight;
    static int scrollOffset;
    static int eventTimer;
    /**
     * -1 marks an empty slot. Live entries are packed as described in updateEvents.
     */
    static int[] eventQueue;
    static int hitboxX;
    static int hitboxY;
    static int hitboxW;
    static int hitboxH;
    static int playerCenterX;
    static int playerCenterY;
    static int hitIndex;
    static int[][] mazeGrid;
    static int facing;
    static int startCol, startRow;
    static int originX, originY;
    static int mazeOffsetX, mazeOffsetY;
    static int mazeTimer;
    static boolean mazeDone;
    static int mazeStartTime;
    static int mazeSteps;
    static boolean mazeRestart;
    static Graphics graphics;
    static byte[] keyStates;
    static long clockMillis;

    static final boolean updateSelection() {
        // Cycle: after the sprite 3 animation ends, stepWalker runs. True is returned while it
        // reports false. Once it reports true, hoverOffset is recomputed and drawing resumes.
        if (hoverActive) {
            if (!stepWalker()) {
                return true;
            }
            hoverOffset = computeState(cursorX2, cursorY2, cursorZ);
            hoverActive = false;
        }
        
        int offset = 0;
        
        // Board is 7 cells wide, indexed y * 7 + x, with 24 px cells starting at (36, 129).
        drawSprite(graphics, 3, GameCanvas.tileRotation(boardCells[cursorY2 * 7 + cursorX2]) + GameCanvas.hoverOffset, 36 + cursorX2 * 24, 129 + cursorY2 * 24, GameCanvas.buttonSprites, false);
        if (GameCanvas.buttonSprites[3].isFinished()) {
            hoverActive = true;
        }
        return false;
    }

    /**
     * Example: value 5, z 1 gives 5 & ~1 = 4, 1 < 4, so 2.
     */
    static final int computeState(int x, int y, int z) {
        byte value = boardCells[y * 7 + x];
        return (z < (value & ~z)) ? 2 : 3;
    }

    /**
     * Fill width is 110 - 110 * health / 12000: health 6000 leaves 55 px, and 12000 leaves 0.
     * inset trims the top and bottom of all three rectangles equally.
     */
    static final void drawHealthBar(int health) throws Exception {
        int inset = GloftDEHO.fixedToInt(GloftDEHO.sin(128 * health / 500) * 1);
        fillRectColor(65, 56 + inset, 112, 7 - inset * 2, 0);
        fillRectColor(66, 57 + inset, 110, 5 - inset * 2, 10375710);
        fillRectColor(66, 57 + inset, 110 - 110 * health / 12000, 5 - inset * 2, 2752256);
    }

    static final void resetLevel() throws Exception {
        GameCanvas.phase2 = 0;
        GameCanvas.targetY2 = 240;
        GameCanvas.horizSpeed = 0;
        GameCanvas.hitActive = false;
        GameCanvas.bladeY = 7;
        GameCanvas.patternStep = 0;
        GameCanvas.patternIndex = GloftDEHO.random(0, GameCanvas.patterns.length);
        GameCanvas.canLoseLife = true;
        GameCanvas.playerFrame = 1;
        GameCanvas.vertSpeed = 0;
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        fillRectColor(0, 0, 240, 320, 0);
        drawTopBar(false, 18);
        GameCanvas.livesLeft = 3;
        GameCanvas.playerX = 48;
        GameCanvas.playerY = 240;
        GameCanvas.targetX2 = 200;
        GameCanvas.scrollOffset = GloftDEHO.random(0, 40);
        GameCanvas.playerFrame = 1;
        if (GameCanvas.eventQueue != null) {
            GameCanvas.eventQueue = null;
        }
        // Ten slots, with -1 marking an empty one.
        GameCanvas.eventQueue = new int[10];
        fillInts(GameCanvas.eventQueue, -1);
        // The first spawn waits a full interval from here.
        GameCanvas.eventTimer = (int) GameCanvas.clockMillis;
        GameCanvas.blinkState = true;
        GameCanvas.floorY = 200;
        GameCanvas.forcedPosition = false;
    }

    /**
     * Three parallax rows at y 195, 205 and 215, each with three copies. The copy spacing of 170,
     * 95 and 100 must match the modulus used in updateScroll.
     */
    static final void drawStars(int startX, int startY, int startZ) {
        int x = startX;
        for (int i = 0; i < 3; i++) {
            // Copies outside the visible range are skipped.
            if (x >= -102 && x <= 240) {
                drawSprite(graphics, 63, 5, x, 195, buttonSprites, true);
            }
            x += 170;
        }
        int y = startY;
        for (int j = 0; j < 3; j++) {
            if (y >= -52 && y <= 240) {
                drawSprite(graphics, 63, 6, y, 205, buttonSprites, true);
            }
            y += 95;
        }
        int z = startZ;
        for (int k = 0; k < 3; k++) {
            if (z >= -47 && z <= 240) {
                drawSprite(graphics, 63, 4, z, 215, buttonSprites, true);
            }
            z += 100;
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
        if (active && GameCanvas.elapsedSince(GameCanvas.eventTimer) > 3000 - 400 * GameCanvas.elapsedSince(GameCanvas.phaseStartTime2) / 30000) {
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
                if (waitingHit) {
                    // A hit runs hitDuration ms of knock-back, then a 1000 ms pause. Collisions
                    // are not checked until hitActive clears after the pause.
                    if (elapsedSince(hitStartTime) > hitDuration) {
                        horizSpeed = 0;
                        // Only a kind 1 hit sets vertSpeed, so this puts a fallen player back on
                        // the ground line.
                        if (playerY > 240) {
                            playerX = 60;
                            playerY = 240;
                        }
                        forcedPosition = false;
                        vertSpeed = 0;
                        waitingHit = false;
                        pauseStartTime = (int) clockMillis;
                    }
                } else if (elapsedSince(pauseStartTime) > 1000) {
                    hitActive = false;
                    blinkState = true;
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
        fillArcColor(playerX - 7, playerY - 4, fireHeld ? 14 : 20, 8, 0, 360, 8347508);
        graphics.setClip(0, 20, 240, 280);
        graphics.setClip(0, 0, 240, 243);
        if (blinkState) {
            if (!fireHeld) {
                drawSprite(graphics, 56, playerFrame, playerX, playerY, buttonSprites, true);
            } else {
                drawSprite(graphics, 56, 3, playerX, playerY, buttonSprites, true);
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
        drawSprite(graphics, 57, bladeY, targetX2, targetY2, buttonSprites, true);
    }

    static final void updateEvents() throws Exception {
        int count = 0;
        for (int idx = 0; idx < eventQueue.length; idx++) {
            if (eventQueue[idx] != -1) {
                // each entry packs x (bits 16-31), a sub-state (bits 8-15) and the event type (bits 0-7)
                int x = eventQueue[idx] >> 16 & 0xffff;
                int sub = eventQueue[idx] >> 8 & 0xff;
                int type = eventQueue[idx] & 0xff;
                switch (type) {
                    case 0:
                        drawSprite(graphics, 60, 1, x, 245, GameCanvas.buttonSprites, true);
                        break;
                    case 1:
                        drawSprite(graphics, 60, 2, x, 245, GameCanvas.buttonSprites, true);
                        if (idx == GameCanvas.selectedEvent) {
                            GameCanvas.selectedX = x;
                        }
                        break;
                    case 2:
                        fillArcColor(x - 15, 228 + sub - 5, 30, 10, 0, 360, 8347508);
                        drawSprite(graphics, 58, 8, x, 228 + sub, GameCanvas.buttonSprites, true);
                        ++sub;
                        break;
                    case 3:
                        drawSprite(graphics, 62, 0, x, 245 - GloftDEHO.fixedToInt(GloftDEHO.sin(sub) * 80), GameCanvas.buttonSprites, true);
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
                // x is masked to 16 bits, so a negative x is stored as a large value. The x < 0
                // test below uses the unmasked local.
                GameCanvas.eventQueue[idx] = ((x & 0xFFFF) << 16 | (sub & 0xFF) << 8 | type & 0xFF);
                if (x < 0) {
                    ++count;
                }
            }
        }
        if (count > 0) {
            // Each shift drops slot 0 and moves the rest left, so count shifts remove the first
            // count slots.
            for (int idx = 0; idx < count; ++idx) {
                GameCanvas.shiftEvents();
            }
        }
    }

    static final void spawnEvent() {
        // Takes the first free slot. If all ten slots are taken, nothing spawns and the pattern
        // does not advance.
        for (int i = 0; i < GameCanvas.eventQueue.length; ++i) {
            if (GameCanvas.eventQueue[i] == -1) {
                // The pattern is replaced once the step reaches its last index, so that last
                // element is never spawned.
                if (GameCanvas.patternStep == GameCanvas.patterns[GameCanvas.patternIndex].length - 1) {
                    GameCanvas.patternIndex = GloftDEHO.random(0, GameCanvas.patterns.length);
                    GameCanvas.patternStep = 0;
                }
                // 0xF << 20 puts 0xF0 = 240 in the x field, the right screen edge, with sub 0.
                // Since that x field is not 0xFFFF, a new entry never equals the -1 empty marker.
                GameCanvas.eventQueue[i] = (0xF << 20 | (GameCanvas.patterns[GameCanvas.patternIndex][GameCanvas.patternStep] & 0xFF));
                ++GameCanvas.patternStep;
                return;
            }
        }
    }

    static final void shiftEvents() {
        for (int i = 1; i < GameCanvas.eventQueue.length; ++i) {
            GameCanvas.eventQueue[i - 1] = GameCanvas.eventQueue[i];
        }
        GameCanvas.eventQueue[GameCanvas.eventQueue.length - 1] = -1;
    }

    static final void updateMovement(int scale) {
        // Another life can be lost only 2000 ms after the last one.
        if (!GameCanvas.canLoseLife && (int) (GameCanvas.clockMillis - GameCanvas.lastLifeLostTime) >= 2000) {
            GameCanvas.canLoseLife = true;
        }
        if (!GameCanvas.waitingHit) {
            GameCanvas.playerFrame = 1;
            if (GameCanvas.targetX2 - GameCanvas.playerX < 50) {
                GameCanvas.playerFrame = 2;
            }
        }
        GameCanvas.moveDelta = 0;
        // Input is ignored only while both flags are set, which happens only during a kind 1 hit.
        if (!GameCanvas.waitingHit || !GameCanvas.forcedPosition) {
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
        if ((GameCanvas.playerX < 96 && GameCanvas.moveDelta >= 0) || GameCanvas.moveDelta < 0) {
            GameCanvas.playerX += GameCanvas.moveDelta;
        }
        if (GameCanvas.forcedPosition) {
            GameCanvas.playerX = GameCanvas.selectedX;
        }
        if (GameCanvas.playerX < 96) {
            GameCanvas.playerX += GameCanvas.horizSpeed;
        }
        GameCanvas.playerY += GameCanvas.vertSpeed;
        // During knock-back horizSpeed is -1, so floorY and the target move 2 px per frame to the
        // right.
        GameCanvas.floorY -= 2 * GameCanvas.horizSpeed;
        // scale 37500 gives 2 * 100, so targetX2 = floorY - 200.
        GameCanvas.targetX2 = GameCanvas.floorY - 2 * (scale * 200 / 75000);
        // Reaching the target is checked first, so it wins over running out of lives or time on
        // the same frame. prevPhase keeps the length of the phase just ended.
        if (GameCanvas.playerX > GameCanvas.targetX2 - 20) {
            GameCanvas.phase2 = 1;
            GameCanvas.prevPhase = GameCanvas.elapsedSince(GameCanvas.phaseStartTime2);
            GameCanvas.phaseStartTime2 = (int) GameCanvas.clockMillis;
            GameCanvas.phaseCounter = 0;
        }
        else if (GameCanvas.livesLeft == 0 || (int) (GameCanvas.clockMillis - GameCanvas.phaseStartTime2) >= 30000) {
            GameCanvas.phase2 = 2;
            GameCanvas.prevPhase = GameCanvas.elapsedSince(GameCanvas.phaseStartTime2);
            GameCanvas.phaseStartTime2 = (int) GameCanvas.clockMillis;
            GameCanvas.phaseCounter = 0;
        }
        if (GameCanvas.playerX < 0) {
            GameCanvas.playerX = 0;
        }
    }

    static final void updateCursorPosition() {
        int frame = getFrameIndex(GameCanvas.buttonSprites[56]);
        GameCanvas.playerCenterX = GameCanvas.playerX + GameCanvas.buttonSprites[56].animation.frameOffsetX(frame, 0);
        GameCanvas.playerCenterY = GameCanvas.playerY + GameCanvas.buttonSprites[56].animation.frameOffsetY(frame, 0);
    }

    static final int findCollision() throws Exception {
        int count = 0;
        for (int idx = 0; idx < GameCanvas.eventQueue.length; ++idx) {
            if (GameCanvas.eventQueue[idx] != -1) {
                int x = GameCanvas.eventQueue[idx] >> 16 & 0xFFFF;
                int sub = GameCanvas.eventQueue[idx] >> 8 & 0xFF;
                int type = GameCanvas.eventQueue[idx] & 0xFF;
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
                                GameCanvas.playerX -= 10;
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
                                GameCanvas.playerX -= 10;
                            }
                            // updateEvents copies this entry's x into selectedX each frame, and
                            // forcedPosition pins the player to it.
                            GameCanvas.selectedEvent = idx;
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
                                    GameCanvas.playerX -= 10;
                                }
                                return 2;
                            }
                        }
                        break;
                    }
                    case 3: {
                        GameCanvas.hitboxX = x + 5;
                        GameCanvas.hitboxY = 245 - GloftDEHO.fixedToInt(GloftDEHO.sin(sub) * 80) - 5;
                        GameCanvas.hitboxW = 11;
                        GameCanvas.hitboxH = 11;
                        if (overlapsCentered()) {
                            if (GameCanvas.livesLeft > 0 && GameCanvas.canLoseLife) {
                                GameCanvas.canLoseLife = false;
                                GameCanvas.lastLifeLostTime = (int)GameCanvas.clockMillis;
                                --GameCanvas.livesLeft;
                                GameCanvas.playerX -= 10;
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
                                GameCanvas.playerX -= 10;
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
                                GameCanvas.playerX -= 10;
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
        GameCanvas.waitingHit = true;
        GameCanvas.hitActive = true;
        GameCanvas.playerFrame = 4;
        GameCanvas.horizSpeed = -1;
        switch (kind) {
            case 0:
                GameCanvas.hitDuration = 500;
                GameCanvas.hitStartTime = (int) GameCanvas.clockMillis;
                GameCanvas.blinkStamp = (int) GameCanvas.clockMillis;
                break;
            case 1:
                // Kind 1 pins the player to the hit entry, drops it 10 px per frame and lasts 1500
                // ms. The other kinds last 500 ms.
                GameCanvas.forcedPosition = true;
                vertSpeed = 10;
                GameCanvas.playerFrame = 5;
                GameCanvas.hitDuration = 1500;
                GameCanvas.hitStartTime = (int) GameCanvas.clockMillis;
                GameCanvas.blinkStamp = (int) GameCanvas.clockMillis;
                break;
            case 2:
                GameCanvas.hitDuration = 500;
                GameCanvas.hitStartTime = (int) GameCanvas.clockMillis;
                GameCanvas.blinkStamp = (int) GameCanvas.clockMillis;
                break;
            case 3:
                GameCanvas.hitDuration = 500;
                GameCanvas.hitStartTime = (int) GameCanvas.clockMillis;
                GameCanvas.blinkStamp = (int) GameCanvas.clockMillis;
                break;
            case 5:
                GameCanvas.hitDuration = 500;
                GameCanvas.hitStartTime = (int) GameCanvas.clockMillis;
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
        int tmp = 0;
        // random walks of 16 steps on a 6x6 grid until more than 12 cells get carved
        while (true) {
            if (mazeRestart) {
                mazeSteps = 0;
                mazeGrid = null;
                if (mazeGrid != null) {
                    mazeGrid = null;
                }
                mazeGrid = new int[6][6];
                startCol = GloftDEHO.random(0, 6);
                startRow = GloftDEHO.random(0, 6);
                x = startCol;
                y = startRow;
                mazeGrid[x][y] = 1;
                mazeRestart = false;
            }
            int walk = 0;
            int dir = 0;
            int spare = 0;
            // Every try uses one of 16 steps, including blocked ones. The walk only enters
            // uncarved cells, so it can get stuck.
            while (walk < 16) {
                dir = GloftDEHO.random(0, 4);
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
        int objectId;
        World.getObjectPosition(objectId = World.findObject(29, -1), pos);
        // >> 6 turns world units into 64-unit tiles.
        centerOnTile(pos[0] >> 6, pos[1] >> 6, 0);
        World.viewOffsetY -= 16;
        originX = (pos[0] >> 6) - 3;
        originY = (pos[1] >> 6) + 3;
        // + binds tighter than <<, so this is (originX + startRow) << 6. The first grid index
        // steps world Y down and the second steps X right, as in drawMaze.
        mazeOffsetX = originX + startRow << 6;
        mazeOffsetY = originY - startCol << 6;
    }

    static final void drawMaze() {
        int i = 0;
        // first object slot whose type byte is 200, or slot 0
        while (i < 16 && (World.objectData[World.objectBase + i * 3 + 1] & 0xFF) != 200) {
            ++i;
        }
        if (i == 16) {
            i = 0;
        }
        for (int m = 0; m < 6; m++) {
            for (int u = 0; u < 6; u++) {
                if (GameCanvas.mazeGrid[m][u] == 0) {
                    int[] pos = new int[] {0, 0};
                    World.worldToScreen(GameCanvas.originX + u << 6, GameCanvas.originY - m << 6, pos);
                    pos[1] += 20;
                    // Anchor 3 is HCENTER | VCENTER.
                    graphics.drawImage(GameCanvas.images[0], pos[0] + 0, pos[1] + 8, 3);
                }
                else if (GameCanvas.mazeGrid[m][u] == 2) {
                    int[] pos = new int[] {0, 0};
                    World.worldToScreen(GameCanvas.originX + u << 6, GameCanvas.originY - m << 6, pos);
                    pos[1] += 20;
                    final Image[][] frames = World.tileSets[0].images;
                    // Each object slot is three bytes. Byte 1 picks the image row and byte 0 the
                    // column. Cells holding 1 draw nothing.
                    graphics.drawImage(frames[World.objectData[World.objectBase + i * 3 + 1] & 0xff][World.objectData[World.objectBase + i * 3 + 0] & 0xff], pos[0] + 0, pos[1] + 8, 3);
                }
            }
        }
        int[] pos = new int[] {0, 0};
        World.worldToScreen(GameCanvas.mazeOffsetX, GameCanvas.mazeOffsetY, pos);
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
            px = GloftDEHO.cos(frame) * 32;
            py = GloftDEHO.sin(frame) * 32;
        }
        catch (Exception ex) {}
        // Pass 1 draws in black one pixel right, then pass 0 draws in white, giving the needle a
        // shadow. y is subtracted because screen y grows downward.
        for (int pass = 1; pass >= 0; --pass) {
            if (pass == 0) {
                graphics.setColor(0xFFFFFF);
            }
            graphics.drawLine(x + 32 + pass, y + 32, (x + 32) + GloftDEHO.fixedToInt(px) + pass, (y + 32) - GloftDEHO.fixedToInt(py));
        }
    }
} // class GameCanvas
