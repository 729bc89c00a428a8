import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int levelId;

    static int screenId;

    static int fadeOut;

    static boolean gameOverFlag;

    static boolean paused2;

    static Tile[] units;

    static int loopCount;

    static int currentSceneId = -1;

    static int nextSceneId = 0;

    static int currentWave;

    static boolean soundOn2;

    static int enemyBaseLevel;

    static Sprite[] menuItems;

    static Sprite[] barSprites;

    static Sprite[] arrows;

    static boolean lastMessage;

    static boolean busy;

    static int forcedDirection;

    static boolean dirty;

    static boolean canRecover;

    static boolean exiting;

    static boolean dragActive;

    static int selectedItemSlot;

    static int playerIndex;

    static int enemyIndex;

    static int fadeStep;

    static int enemyCount;

    static int loadStep;

    static int promptMode;

    static boolean overlayVisible = false;

    static boolean paused;

    static boolean gameOver2;

    static int phaseStartTime;

    static int lastEventTime;

    static boolean turnActive;

    static boolean confirmChoice = false;

    static int menuIndex = 0;

    static byte[] dataBuffer;

    static int frameLimit = -1;

    static boolean skipAi;
    /**
     * Hp thresholds per stage, matched by index to pairs in aiWeights.
     */
    static int[] levelThresholds = { 0x000a, 0x000f, 0x0014, 0x0019, 0x001e, 0x0000 };
    static boolean hintShown;
    static int turnTimeBase;
    static int totalPlayed;

    static int activeUnitIndex;
    static int otherUnitIndex;
    static int activeSlot;
    static int cursorIndex;

    static int activeSpeed;

    static int activeDamage;
    static boolean hasSpecialTarget;

    /**
     * Shared AI state indexed by fixed slots; see planMove for the meaning of each slot.
     */
    static int[] counters;
    static int[][] moveTable;

    static byte[][] costTable;
    static byte[] aiWeights;
    static int[][] attackTable;
    static byte[] chanceTable;
    static byte[] chanceTable2;

    static byte[] weightTable;

    static byte[] typeIds;
    static byte[] chanceValues;
    static byte[] chanceFlags;
    static int[] scoreBuffer;

    static int bestDirection;
    static boolean preferAttack;
    static int counterMax;

    static boolean equipFlag;
    static int equipSlot;

    static int baseTileSize;

    static int stageChoice;

    static boolean showInfo;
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

    static final void planMove(boolean isPreview, boolean allowAttack, boolean recompute) {
        Tile ownerUnit = units[activeUnitIndex];
        Tile targetUnit = units[otherUnitIndex];
        if (recompute) {
            // Positions use 64 units per tile, so >> 6 gives the tile index (pos 320 is tile 5).
            // counters[11] holds the owner's distance to a type-5 tile, and counters[1] holds the
            // target's.
            counters[11] = pathCost(ownerUnit, ownerUnit.moveSet, ownerUnit.moved,
                    ownerUnit.facing, ownerUnit.pos[0] >> 6, ownerUnit.pos[1] >> 6,
                    ownerUnit.stepsLeft, ownerUnit.moveCode, 64, 1, null);
            // 32768 is the unreachable marker and is kept unhalved so it stays recognisable. Other
            // costs are counted in half-steps and halved, so 14 becomes 7.
            if (counters[11] != 32768) {
                counters[11] = counters[11] / 2;
            }
            counters[1] = pathCost(targetUnit, targetUnit.moveSet, targetUnit.moved,
                    targetUnit.facing, targetUnit.pos[0] >> 6, targetUnit.pos[1] >> 6,
                    targetUnit.stepsLeft, targetUnit.moveCode, 64, 1, null);
            // With skipAi set, both distances are equal, so counters[0] becomes 0 and counters[4]
            // becomes 1.
            if (skipAi) {
                counters[1] = counters[11];
            } else if (counters[1] != 32768) {
                counters[1] = counters[1] / 2;
            }
            int diff = Math.abs(counters[11] - counters[1]);
            if (counters[11] == counters[1] || skipAi) {
                counters[0] = 0;
            } else if (counters[11] > counters[1]) {
                counters[0] = -diff;
            } else {
                counters[0] = diff;
            }
            counters[2] = activeSpeed;
            counters[3] = activeDamage;
            // counters[4] is 2 when the owner is farther from the type-5 tile than the target,
            // else 1 (ties included). counters[0] keeps only the size of the gap.
            counters[4] = counters[0] < 0 ? 2 : 1;
            counters[7] = GameMap.lockFlag;
            counters[8] = 0;
            counters[0] = Math.abs(counters[0]);
        }

        boolean fromAction = allowAttack;
        int aiPhase = -1;
        int selMove = -1;
        if (fromAction) {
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
                    int enemyHpValue = scaleByTurn(10, 3);
                    int costDiff = scaleByTurn(1, 5);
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
                    if (counters[1] <= scaleByTurn(5, 1)) {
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
                if (ownerUnit.rank < targetUnit.rank
                        || GameMap.lockFlag == 0) {
                    counters[5] = 3;
                } else {
                    counters[5] = 0;
                }
            }
        } else if (!isPreview && fromAction) {
            counters[9]++;
        }
        boolean count = allowAttack;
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
        limits[0] = (byte) scaleByTurn(3, 8);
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
        if (count) {
            while (attempts < 2) {
                fillInts(skillArray, -1);
                candidates = 0;
                switch (counters[5]) {
                    case 0:
                        limits[1] = (byte) scaleByTurn(3, 5);
                        limits[2] = (byte) scaleByTurn(10, 10);
                        if (counters[4] == 2
                                && counterReached(0, limits[1], limits[1])
                                && counterReached(1, limits[2], limits[2])) {
                            skillArray[candidates++] = 2;
                        }
                        limits[1] = (byte) scaleByTurn(6, 1);
                        limits[2] = (byte) scaleByTurn(6, 6);
                        if (counters[4] == 1
                                && counterReached(0, limits[1], limits[1])
                                && counterReached(1, limits[2], limits[2])) {
                            skillArray[candidates++] = 1;
                            break;
                        }
                        break;
                    case 1:
                        if (allowAttack) {
                            limits[1] = (byte) scaleByTurn(2, 5);
                        } else {
                            limits[1] = 0;
                        }
                        if (counters[4] == 2
                                && counterReached(0, limits[1], limits[1])) {
                            skillArray[candidates++] = 0;
                        }
                        limits[1] = (byte) scaleByTurn(5, 1);
                        if (!counterReached(0, limits[1], limits[1])
                                && counters[4] == 1) {
                            skillArray[candidates++] = 0;
                            break;
                        }
                        break;
                    case 2:
                        limits[1] = (byte) scaleByTurn(6, 1);
                        if (counters[4] == 1
                                && counterReached(0, limits[1], limits[1])) {
                            skillArray[candidates++] = 0;
                        }
                        limits[1] = (byte) scaleByTurn(1, 5);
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
                    for (int i1 = 0; i1 < candidates; i1++) {
                        int sk = skillArray[i1];
                        for (int i2 = 0; i2 < moveTable[counters[6]].length; i2++) {
                            if (sk == moveTable[counters[6]][i2]) {
                                counters[5] = sk;
                                i1 = candidates;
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
            preferAttack = GloftDEHO.randomInt(0, 101) <= scaleByTurn(
                    chanceTable[(counters[5] * 2) + 0], chanceTable[(counters[5] * 2) + 1]);
        }
        if (isPreview) {
            // A copy is used so the zeroing below never changes aiWeights. Each stage uses a pair
            // of weight bytes.
            byte[] weights = new byte[aiWeights.length];
            for (int i1 = 0; i1 < weights.length; i1++) {
                weights[i1] = aiWeights[i1];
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
            if (units[enemyIndex].stunned != 0) {
                weights[5] = 0;
                weights[4] = 0;
                weights[9] = 0;
                weights[8] = 0;
            }
            int total = 0;
            // A stage whose threshold exceeds the player's hp gets weight 0. With hp 17, the
            // stages for 20, 25 and 30 are dropped. The last threshold is 0, so it never drops its
            // stage for non-negative hp.
            for (int i1 = 0; i1 < levelThresholds.length; i1++) {
                if (levelThresholds[i1] > units[playerIndex].hp) {
                    weights[(i1 * 2) + 1] = 0;
                    weights[i1 * 2] = 0;
                }
                total += scaleByTurn(weights[i1 * 2], weights[(i1 * 2) + 1]);
            }
            int roll = GloftDEHO.randomInt(0, total + 1);
            int running = 0;
            // 5 stays the choice when the roll reaches the full total without falling below a
            // running sum.
            stageChoice = 5;
            for (int i1 = 0; i1 < weights.length / 2; i1++) {
                running += scaleByTurn(weights[i1 * 2], weights[(i1 * 2) + 1]);
                if (roll < running) {
                    stageChoice = i1;
                    break;
                }
            }
        }
        equipSlot = -1;
        if (isPreview) {
            int p0 = 0;
            int p1 = 0;
            boolean doEquip = false;
            // A non-zero entry is a held item. The target must already hold one before an item is
            // drawn.
            for (int i1 = 0; i1 < targetUnit.items.length; i1++) {
                if (targetUnit.items[i1] != 0) {
                    p0++;
                }
            }
            for (int i1 = 0; i1 < ownerUnit.items.length; i1++) {
                if (ownerUnit.items[i1] != 0) {
                    p1++;
                }
            }
            if (scaleByTurn(chanceTable2[counters[5] * 2],
                    chanceTable2[(counters[5] * 2) + 1]) > GloftDEHO.randomInt(0, 101)) {
                doEquip = true;
            }
            if (p0 > 0 && doEquip) {
                // There are 18 items per mode, each a weight pair, so one mode spans 36 bytes of
                // weightTable.
                byte[] itemWeights = new byte[18];
                for (int i1 = 0; i1 < 18; i1++) {
                    itemWeights[i1] = (byte) scaleByTurn(
                            weightTable[(counters[5] * 36) + i1 * 2],
                            weightTable[(counters[5] * 36) + (i1 * 2) + 1]);
                }
                if (ownerUnit.hp < 10) {
                    itemWeights[10] = 0;
                    itemWeights[17] = 0;
                }
                if (ownerUnit.hp < 20) {
                    itemWeights[9] = 0;
                }
                if (ownerUnit.rank <= 0 || counterMax == 0) {
                    itemWeights[11] = 0;
                }
                if (counters[1] <= 3) {
                    itemWeights[5] = 0;
                }
                if (counters[4] == 2 || counters[0] == 0) {
                    itemWeights[4] = 0;
                }
                if (p1 <= 0) {
                    itemWeights[12] = 0;
                }
                if (counters[4] == 2 && counters[11] > 6) {
                    itemWeights[15] = 0;
                }
                if (!units[playerIndex].canAct) {
                    itemWeights[1] = 0;
                    itemWeights[2] = 0;
                }
                if (hasSpecialTarget) {
                    itemWeights[2] = 0;
                    itemWeights[14] = 0;
                    if (activeSlot != playerIndex) {
                        itemWeights[0] = 0;
                        itemWeights[1] = 0;
                        itemWeights[4] = 0;
                        itemWeights[5] = 0;
                    } else {
                        itemWeights[8] = 0;
                    }
                }
                if (units[enemyIndex].stunned != 0) {
                    itemWeights[6] = 0;
                    itemWeights[7] = 0;
                    itemWeights[8] = 0;
                    itemWeights[10] = 0;
                    itemWeights[4] = 0;
                }
                int weightSum = 0;
                for (int i1 = 0; i1 < 18; i1++) {
                    weightSum += itemWeights[i1];
                }
                if (weightSum > 0) {
                    // The roll is shifted up by one and compared with <=, so an item with weight 0
                    // is never chosen.
                    int roll = GloftDEHO.randomInt(0, weightSum);
                    roll++;
                    int running = 0;
                    int i1 = 0;
                    for (i1 = 0; i1 < 18; i1++) {
                        running = running + itemWeights[i1];
                        if (roll <= running) {
                            break;
                        }
                    }

                    // Stored 1-based, because 0 marks an empty slot.
                    targetUnit.items[0] = (byte) (i1 + 1);

                    equipSlot = 0;
                } else {
                    equipSlot = -1;
                }
            }
        }
        equipFlag = false;
        boolean matched = false;
        int offset = 0;
        // The first matching type gives the pair offset used in both chanceValues and chanceFlags.
        for (int i1 = 0; i1 < typeIds.length; i1++) {
            if (typeIds[i1] == counters[5]) {
                matched = true;
                offset = i1 * 2;
                break;
            }
        }
        if (matched) {
            int chance = scaleByTurn(chanceValues[offset], chanceValues[offset + 1]);
            if (chance <= GloftDEHO.randomInt(0, 11)) {
                matched = false;
            }
        }
        if (matched && !counterReached(
                0, chanceFlags[offset], chanceFlags[offset + 1])) {
            matched = false;
        }
        if (matched) {
            equipFlag = true;
        }
        boolean buildPath = !isPreview;
        if (buildPath) {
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
                pathCost(targetUnit, targetUnit.moveSet, targetUnit.moved,
                        targetUnit.facing, targetUnit.pos[0] >> 6, targetUnit.pos[1] >> 6,
                        targetUnit.stepsLeft, targetUnit.moveCode, stepCount * 2, 2, null);
            } else {
                pathCost(ownerUnit, ownerUnit.moveSet, ownerUnit.moved,
                        ownerUnit.facing, ownerUnit.pos[0] >> 6, ownerUnit.pos[1] >> 6,
                        ownerUnit.stepsLeft, ownerUnit.moveCode, stepCount * 2, 2, null);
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
                for (int i1 = 0; i1 < stepCount; i1++) {
                    int[] table = attackTable[path];
                    tileTypes[i1] = scoreBuffer[i1];
                    int tileType = scoreBuffer[i1];
                    if (preferAttack && tileType == 0) {
                        tileType = 3;
                    }
                    // counters[13] is the last chosen tile type and counters[14] how often in a
                    // row. Once the streak reaches the costTable limit, that step scores 0.
                    // costTable is indexed by type + 1, so type -1 uses row 0.
                    if (counters[13] == tileType) {
                        int limit = scaleByTurn(costTable[scoreBuffer[i1] + 1][0],
                                costTable[scoreBuffer[i1] + 1][1]);
                        if (counters[14] >= limit) {
                            scoreBuffer[i1] = 0;

                            continue;
                        }
                    }
                    for (int i2 = 0; i2 < table.length / 3; i2++) {
                        if (table[(i2 * 3) + 0] == scoreBuffer[i1]) {
                            scoreBuffer[i1] = scaleByTurn(
                                    table[(i2 * 3) + 1],
                                    table[(i2 * 3) + 2]);
                            break;
                        }
                    }
                    // Modes 2 and 3 weight near steps more: with stepCount 4 the multipliers are
                    // 4, 3, 2, 1. Other modes weight far steps more: 1, 2, 3, 4.
                    if (path == 2 || path == 3) {
                        scoreBuffer[i1] *= (stepCount - 1 - i1) + 1;
                    } else {
                        scoreBuffer[i1] *= i1 + 1;
                    }
                    totalScore += scoreBuffer[i1];
                }
                int pathMax = -1;
                // pathMax sets a minimum step. 3 forces baseTileSize of at least 3, and -1 leaves
                // every step allowed.
                if (path != 2 && !allowAttack) {
                    if (counterMax == 0 && skipAi) {
                        pathMax = 3;
                    } else if (counterMax == 1 && skipAi) {
                        pathMax = 2;
                    }
                }
                int roll = GloftDEHO.randomInt(0, totalScore) + 1;
                int running = 0;
                // When the roll exceeds every running sum, step 0 remains the choice.
                int chosen = 0;
                for (int i1 = 0; i1 < stepCount; i1++) {
                    running = running + scoreBuffer[i1];
                    if (i1 >= pathMax - 1 && roll <= running) {
                        chosen = i1;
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
                baseTileSize = GloftDEHO.randomInt(1, 7);
                counters[13] = -255;
                counters[14] = 0;
            }
        }
        // skipAi affects a single planning call only.
        skipAi = false;
    }

    /**
     * Dry-run wrapper. It saves every unit field and shared flag the step search overwrites and
     * restores them afterwards, so callers can probe paths without moving the unit.
     */
    static final int pathCost(Tile unit, int prevTile, boolean mode,
            int startDirection, int prevTileX, int prevTileY, int stepsLeft, int moveCode, int maxSteps, int searchMode, Tile lastTile) {
        boolean savedMoved = unit.moved;
        int savedMoveSet = unit.moveSet;
        int savedForcedDirection = forcedDirection;
        int savedFacing = unit.facing;
        int savedMoveCode = unit.moveCode;
        int savedStepsLeft = unit.stepsLeft;
        boolean savedLastMessage = lastMessage;
        forcedDirection = -1;
        int cost = pathCostStep(unit, prevTile, mode, startDirection, prevTileX, prevTileY, stepsLeft, moveCode, maxSteps, searchMode, lastTile, 0, 0);

        unit.moved = savedMoved;
        unit.moveSet = savedMoveSet;
        forcedDirection = savedForcedDirection;
        unit.facing = savedFacing;
        unit.moveCode = savedMoveCode;
        unit.stepsLeft = savedStepsLeft;
        lastMessage = savedLastMessage;
        return cost;
    }

    /**
     * Simulates the unit's movement one step at a time from tile (prevTileX, prevTileY). Cost
     * counts steps, and 32768 means the maxSteps budget ran out. searchMode 0 stops on lastTile's
     * tile, and mode 1 stops on a tile of type 5. Mode 2 never stops on its own, so it always
     * returns 32768; its result is the tile types it writes into scoreBuffer.
     */
    static final int pathCostStep(Tile unit, int prevTile, boolean mode,
            int startDirection, int prevTileX, int prevTileY, int stepsLeft, int moveCode, int maxSteps, int searchMode, Tile lastTile, int baseCost, int iterCount) {
        boolean done = false;
        int positionX = 0;
        int positionY = 0;
        int cost = baseCost;
        while (!done) {
            int tileX = prevTileX + positionX;
            int tileY = prevTileY + positionY;
            if (searchMode == 0) {
                if (tileX == lastTile.pos[0] >> 6
                        && tileY == lastTile.pos[1] >> 6) {
                    done = true;
                }
            } else if (searchMode == 1 && GameMap.getTile(tileX, tileY) == 5) {
                done = true;
            }
            if (stepsLeft == 0) {
                mode = true;
                prevTile = startDirection;
            }

            // branchCosts has three slots, so a pathTable entry may list at most three branches.
            int pathLen = GameMap.pathTable[prevTile].length;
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
                    return pathCostStep(unit, prevTile, mode, startDirection, tileX,
                            tileY, stepsLeft, moveCode, maxSteps, searchMode, lastTile, cost, iterCount + 1);
                } else {
                    // Try every branch and keep the cheapest one
                    for (int branch = 0; branch < pathLen; branch++) {
                        forcedDirection = branch;
                        branchCosts[branch] = pathCostStep(unit, prevTile, mode, startDirection,
                                tileX, tileY, stepsLeft, moveCode, maxSteps, searchMode, lastTile, 0, iterCount + 1);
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
            unit.moved = mode;
            unit.moveSet = prevTile;
            unit.facing = startDirection;
            unit.moveCode = moveCode;
            unit.stepsLeft = stepsLeft;
            unit.advance(false);
            // The forced direction applies to one step only.
            forcedDirection = -1;
            mode = unit.moved;
            prevTile = unit.moveSet;
            startDirection = unit.facing;
            moveCode = unit.moveCode;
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
                int tileType = GameMap.getTile(prevTileX + positionX,
                        prevTileY + positionY);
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
        units[ownerIndex].actionCount = 0;
        units[ownerIndex].targetIdx = -1;
        units[ownerIndex].attacked = false;
        units[ownerIndex].canAct = false;
        units[ownerIndex].defended = false;
        units[ownerIndex].healed = false;
        units[ownerIndex].guarded = false;

        units[targetIndex].actionCount = 0;
        units[targetIndex].targetIdx = -1;
        units[targetIndex].attacked = false;
        units[targetIndex].canAct = false;
        units[targetIndex].defended = false;
        units[targetIndex].healed = false;
        units[targetIndex].guarded = false;
        activeSpeed = units[ownerIndex].rank;
        // Turn time is measured on clockMillis, which only advances while frames render unpaused.
        turnTimeBase = (int) clockMillis;
    }

    static final boolean isTurnOver() {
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
        int totalPlayed_real = GameCanvas.totalPlayed;
        // The elapsed turn time is removed from the total only for the save, then restored. For
        // example, a total of 90000 with a turn from clock 10000 to 25000 saves 75000.
        GameCanvas.totalPlayed -= (int) clockMillis - turnTimeBase;
        saveSlot(true, true);
        GameCanvas.totalPlayed = totalPlayed_real;
    }

    GameCanvas() {
        // There are 15 key slots. keyHeld is positive while held (frames held) and negative just
        // after release.
        keyStates = new byte[15];
        keyHeld = new byte[15];

        GameStateLoader.setGameState(0);
        gameOverFlag = true;
    }

    public final void hideNotify() {
        gameOverFlag = true;
        clearState();
        pauseGame();
    }

    public final void showNotify() {
        gameOverFlag = true;
        paused2 = true;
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
        gameOverFlag = true;
        try {
            GloftDEHO.onPause(0);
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
        gameOverFlag = true;
        paused2 = true;
        clearState();
        // Clears a fixed 240x320 area, independent of getWidth and getHeight.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        try {
            GloftDEHO.onResume(0);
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
                        GloftDEHO.instance.platformRequest(GloftDEHO.pendingUrl);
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
                long l = System.currentTimeMillis() - frameStartMillis;

                // Wait out the rest of the frame time
                if (l > 0L) {
                    // frameLimit is frames per second, so 20 gives 50 ms frames. Without a limit,
                    // frames are padded to 50 ms.
                    if (frameLimit != -1) {
                        while (l < 1000 / frameLimit) {
                            Thread.yield();
                            l = System.currentTimeMillis() - frameStartMillis;
                        }
                    } else if (l < 50L) {
                        do {
                            Thread.yield();
                            l = System.currentTimeMillis() - frameStartMillis;
                        } while (l < 50L);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        GloftDEHO.instance.destroyApp(true);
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
        paused2 = false;

        if (showInfo) {
            drawDebugInfo();
        }
        Hud.draw(GameCanvas.graphics);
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

}
