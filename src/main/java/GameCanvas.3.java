import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    static int globalCounter;

    static byte[][] tileData;

    static int screenId;

    static int fadeOut;

    static boolean paused2;

    static Tile[] units;

    static Sprite2[] sprites;

    static boolean paused3;

    static int loopCount;

    static int loadPhase;

    static int lastKey = -1;

    static int currentSceneId = -1;

    static int frameCount = 0;

    static int frameCounter2;

    static boolean soundOn2;

    static int elapsedTicks;

    static int bonusTicks;

    static Sprite[] menuItems;

    static Sprite[] spareCards;

    static Sprite[] cards;

    static Sprite2[] buttonSprites;

    static Sprite[] labelSprites;

    static Image[] images;

    static int resultDelay;

    static int selectedUnit;

    static int unitCount;

    static int fadeStep;

    static boolean bonusFlag;

    static boolean optionFlag;

    static short[] collisionData;

    static boolean introFlag;

    static int extraCount;

    static int cursorIndex;

    static boolean musicFlag;

    static boolean baseIndex;

    static int waveTimer;

    static int activeUnit;

    static boolean attackDone;

    static boolean[] touchMask;

    static boolean pathDone;

    static boolean blinkState = false;

    static int blinkStamp = 0;

    static boolean bonusPending;

    static int savedState;

    static int targetState;

    static int targetCount;

    static int stepCount2;

    static int targetUnit;

    static int delayMultiplier = 1;

    static byte[] actionWeights;

    static boolean soundEnabled;

    static int menuOffset;

    static int goldReserve = 120;

    static int cash = 0;

    static int killGoal;

    static byte[] unitPriceTable;

    static byte[] unitCostTable;

    static int baseScore = 0;

    static int helpPage = 0;

    /**
     * Scores needed for ranks 1 to 4, used by computeStats.
     */
    static int[] rankThresholds
        = new int[]{ 1500, 4500, 9300, 16300 };

    static boolean loadingFlag;

    static int[] statBars = new int[]{ 0, 0, 0, 0, 0, 0, 0, 0 };

    static int lowCountdown;

    static boolean firstRun2 = true;

    static int difficulty;

    static boolean menuReady;

    static int bitMask;

    static int bitLimit;

    static boolean bitAvailable;

    static boolean timerArmed;

    static int timerStamp;

    static int timerValue;

    static boolean overlayOn;

    static byte[] firstLevelBlock;

    static byte[] thirdLevelBlock;

    static byte[] fourthLevelBlock;

    static byte[] lastLevelBlock;

    static byte[] secondLevelBlock;

    static int activeUnitIndex;

    static int maxCount;

    static boolean goldChanged;

    static int shakeAmount;

    static int shakeStep;

    static boolean fadeArmed;

    static int jitterX;

    static int jitterY;

    static int fadeStamp;

    static boolean redrawNeeded;

    static boolean hudDrawn;

    static int hudColor;

    static int buttonState;

    static int hoverIndex;

    static boolean redrawNeeded2;

    static int[] colorBuffer;

    static boolean messageOn;

    static boolean dialogOn;

    static boolean dialogChoice;

    static boolean frameReady;

    static boolean needsRedraw;

    static int pendingKey;

    static int boardCols;

    static int badgeValue;

    static int halfHeight;

    static int bitMaskShift;

    static int slotCount;

    static boolean[] unitFlags;

    static int currentAnimation;

    static int baseTileSize;

    static Graphics graphics;

    static long clockMillis;

    /**
     * Records the first sprite's current animation so fillRow or endPath can restore it. A
     * previous of -1 plays no sound.
     */
    static final void startPath(int unit, int state, int count, int previous)
        throws Exception
    {
        if (previous != -1)
        {
            playIfVisible(previous, 0, 1);
        }
        stepCount2 = 0;
        targetCount = count;
        targetUnit = unit;
        bonusPending = true;
        targetState = state;
        Sprite2 sprite;
        savedState = (sprite = sprites[units[unit].spriteIds[0]]).animation;
    }

    static final void endPath(int index)
    {
        Sprite2 sprite;
        (sprite = sprites[units[index].spriteIds[0]]).setAnimation(savedState);
        bonusPending = false;
    }

    /**
     * While a path is pending, this holds the unit's first sprite in targetState. It counts one
     * step each call where the animation has finished or the box lies outside the 240 by 280 area
     * from y 20, which ends at y 300 where drawBottomBar starts. When the count reaches
     * targetCount, the saved animation is restored.
     */
    static final void fillRow(int unit)
    {
        if (bonusPending)
        {
            Sprite2 sprite;
            if ((sprite = sprites[units[unit].spriteIds[0]]).animation != targetState)
            {
                sprite.setAnimation(targetState);
            }
            int[] values = {0, 0, 0, 0};
            Object owner = null;
            int[] values1 = sprite.getBounds();
            int[] values2 = values1;
            // The bounds are divided by 256 (shift by 8) before the overlap test. values1 and
            // values2 name the same array.
            values1[0] >>= 8;
            values2[1] >>= 8;
            values2[2] >>= 8;
            values2[3] >>= 8;
            if (sprite.isFinished()
                || !Camera.rectsOverlap(values2[0], values2[1], values2[2], values2[3], 0,
                    20, 240, 280))
            {
                stepCount2++;
            }

            // stepCount2 is raised before this test, so a targetCount of 0 or less is never met
            // here and only endPath ends the path.
            if (stepCount2 == targetCount)
            {
                sprite.setAnimation(savedState);
                bonusPending = false;
            }
        }
    }

    static final void updateAttack()
    {
        Sprite2 sprite;
        if ((sprite = sprites[units[activeUnit].spriteIds[0]]) == null)
        {
            return;
        }
        if (!attackDone && baseIndex)
        {
            if (waveTimer - (halfHeight * 2 - resultDelay) <= 3)
            {
                attackDone = true;
                // touchMask slot k belongs to units[k + 1], so activeUnit must be at least 1.
                touchMask[activeUnit - 1] = true;
                // Only facings 0 and 4 or 2 and 6 pick an attack animation. Other facings keep the
                // current one.
                switch (units[activeUnit].facing)
                {
                    case 0 :
                    case 4 :
                        sprite.setAnimation(9);
                        break;

                    case 2 :
                    case 6 :
                        sprite.setAnimation(11);
                        break;

                    default :
                        break;
                }
            }
        }
        int index;
        // Positions use 64 units per cell: position (200, 130) on a map 10 cells wide gives cell 3
        // + 2 * 10 = 23. A cell with exactly two non-zero flag fields ends the path.
        if (countBits(index = (units[activeUnit].position[0] >> 6)
            + (units[activeUnit].position[1] >> 6) * Camera.mapWidth) == 2)
        {
            pathDone = true;
        }
        for (int unitIndex = 0; unitIndex < unitCount; unitIndex++)
        {
            Sprite2 sprite1;
            if ((sprite1 = sprites[units[unitIndex + 1].spriteIds[0]]) != null)
            {
                if (touchMask[unitIndex] && pathDone)
                {
                    int cell;
                    // A marked unit is released only once the path is done and it stands on a cell
                    // with exactly one flag field. Its animation follows the active unit's facing,
                    // not its own.
                    if (countBits(cell = (units[unitIndex + 1].position[0] >> 6)
                        + (units[unitIndex + 1].position[1] >> 6) * Camera.mapWidth) == 1)
                    {
                        touchMask[unitIndex] = false;
                        switch (units[activeUnit].facing)
                        {
                            case 0 :
                            case 4 :
                                sprite1.setAnimation(10);
                                break;

                            case 2 :
                            case 6 :
                                sprite1.setAnimation(12);
                                break;

                            default :
                                break;
                        }
                    }
                }
                else if (sprite1.animation == 10 || sprite1.animation == 12)
                {
                    if (sprite1.isFinished())
                    {
                        sprite1.setAnimation(0);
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
            int value;
            if ((value = Camera.tileFlags[index] >> nibble * 4 & 0xf) != 0)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Starts a scan with no bits set. bitMaskShift begins at -1, and bitAvailable stays true while
     * it is at most slotCount - 1.
     */
    static final void beginBitScan()
    {
        bitMaskShift = -1;
        bitMask = 0;
        bitLimit = slotCount - 1;
        bitAvailable = true;
    }

    /**
     * Every call adds a filled slot, skipped or not; only unskipped calls set a bit and advance
     * the shift. On the first unskipped call the shift is -1, which Java masks to 31.
     */
    static final void advanceBit(boolean skip)
    {
        units[selectedUnit].filledSlots++;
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
     * Steps back: filledSlots never drops below 0, and bits already set in bitMask stay set. Each
     * call that leaves a bit available plays the next sound and volume pair, cycling through
     * Camera.effectPairs.
     */
    static final void retreatBit(int index, boolean skip)
    {
        if (units[index].filledSlots > 0)
        {
            units[index].filledSlots--;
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
            byte sound = Camera.effectPairs[Camera.effectIndex][0];
            byte volume = Camera.effectPairs[Camera.effectIndex][1];
            Camera.effectIndex = (Camera.effectIndex + 1) % Camera.effectPairs.length;
            Camera.triggerEffect(0, 1, false, sound, volume);
        }
    }

    /**
     * collisionData entries hold a type in bits 0 to 3 and two 6-bit coordinates in bits 10 to 15
     * and 4 to 9. For example, 2133 (0x855) is type 5 passed as (2, 5). Only the first entry of
     * the given type is used; if there is none, nothing happens.
     */
    static final void drawDecor(int type, int offset)
    {
        for (int index = 0; index < collisionData.length; index++)
        {
            if ((collisionData[index] & 0xf) == type)
            {
                centerOnTile(collisionData[index] >> 10 & 0x3f,
                    collisionData[index] >> 4 & 0x3f, offset);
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
        for (int index = 0; index < collisionData.length; index++)
        {
            if ((collisionData[index] & 0xf) == 5)
            {
                values[0] = (byte)(collisionData[index] >> 10 & 0x3f);
                values[1] = (byte)(collisionData[index] >> 4 & 0x3f);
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
            timerStamp = (int)clockMillis;
            timerValue = value;
            timerArmed = true;
        }
    }

    static final void startOverlay(int index)
    {
        overlayOn = true;
        Camera.showOverlay(index, true);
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
        GloftDEHO.openPack("/1");
        GloftDEHO.openEntry(3 + section);
        int token = 0;
        // 254 opens a section, 253 closes a block and 255 ends the data
        while (token != 255)
        {
            if ((token = readNumber()) == 254)
            {
                if ((token = readNumber()) == section)
                {
                    activeUnitIndex = readNumber();
                    int started = 0;
                    int pos = 0;
                    while (token != 253)
                    {
                        // The first token of each block sizes its array, so it must be at least
                        // the number of values before the closing 253. Values are narrowed to
                        // byte, so 200 is stored as -56.
                        token = readNumber();
                        if (started == 0)
                        {
                            if (firstLevelBlock != null)
                            {
                                firstLevelBlock = null;
                            }
                            firstLevelBlock = new byte[token];
                            started = 1;
                        }
                        else
                        {
                            if (token != 253)
                            {
                                firstLevelBlock[pos] = (byte)token;
                                pos++;
                            }
                        }
                    }
                    int token2 = 0;
                    int started2 = 0;
                    int pos2 = 0;
                    while (token2 != 253)
                    {
                        token2 = readNumber();
                        if (started2 == 0)
                        {
                            if (secondLevelBlock != null)
                            {
                                secondLevelBlock = null;
                            }
                            secondLevelBlock = new byte[token2];
                            started2 = 1;
                        }
                        else
                        {
                            if (token2 != 253)
                            {
                                secondLevelBlock[pos2] = (byte)token2;
                                pos2++;
                            }
                        }
                    }
                    int token3 = 0;
                    int started3 = 0;
                    int pos3 = 0;
                    while (token3 != 253)
                    {
                        token3 = readNumber();
                        if (started3 == 0)
                        {
                            if (thirdLevelBlock != null)
                            {
                                thirdLevelBlock = null;
                            }
                            thirdLevelBlock = new byte[token3];
                            started3 = 1;
                        }
                        else
                        {
                            if (token3 != 253)
                            {
                                thirdLevelBlock[pos3] = (byte)token3;
                                pos3++;
                            }
                        }
                    }
                    int token4 = 0;
                    int started4 = 0;
                    int pos4 = 0;
                    while (token4 != 253)
                    {
                        token4 = readNumber();
                        if (started4 == 0)
                        {
                            if (fourthLevelBlock != null)
                            {
                                fourthLevelBlock = null;
                            }
                            fourthLevelBlock = new byte[token4];
                            started4 = 1;
                        }
                        else
                        {
                            if (token4 != 253)
                            {
                                fourthLevelBlock[pos4] = (byte)token4;
                                pos4++;
                            }
                        }
                    }
                    token = 0;
                    int started5 = 0;
                    int pos5 = 0;
                    while (token != 253)
                    {
                        token = readNumber();
                        if (started5 == 0)
                        {
                            if (lastLevelBlock != null)
                            {
                                lastLevelBlock = null;
                            }
                            lastLevelBlock = new byte[token];
                            started5 = 1;
                        }
                        else
                        {
                            // In the last block a 255 closes the pack and returns at once.
                            if (token != 255)
                            {
                                lastLevelBlock[pos5] = (byte)token;
                                pos5++;
                            }
                            else
                            {
                                GloftDEHO.closePack();
                                return;
                            }
                        }
                    }
                }
            }
        }
        GloftDEHO.closePack();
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
            planMove(false, unitFlags[selectedUnit - 1], true);
            resultDelay = 2 * baseTileSize;
        }
        badgeValue = resultDelay / 2;
        resultDelay *= delayMultiplier;
        halfHeight = resultDelay / 2;
        delayMultiplier = 1;
    }

    /**
     * Picks a result with one roll against cumulative thresholds. A normal roll of 65 passes 50
     * and 60 and stops at 70, giving 2. Choice 0 counts into lowCountdown; from 92 on, bracket 0
     * only catches a roll of 0 or less and bracket 1 shrinks to 30, or 32 in special levels.
     */
    static final void chooseDifficulty()
    {
        int[] thresholds = new int[]{ 50, 60, 70, 85, 100 };
        int[] specialThresholds = new int[]{ 50, 65, 80, 100, 100 };
        int special;

        if (lowCountdown >= 92)
        {
            specialThresholds[0] = 0;
            thresholds[0] = 0;
            thresholds[1] /= 2;
            specialThresholds[1] /= 2;
        }
        special = 0;
        for (int index = 0; index < (Camera.specialLevels).length; index++)
            if (Camera.levelIndex == Camera.specialLevels[index])
                special = 1;
        int roll = GloftDEHO.randomRange(0, 101);
        int choice = -1;
        for (int step = 0; step < thresholds.length; step++)
        {
            if (roll <= (special != 0 ? specialThresholds[step] : thresholds[step]))
            {
                choice = step;
                if (step == 0)
                    lowCountdown++;
                break;
            }
        }
        // In special levels step 3 already reaches 100, so choice 4 is never picked there. A roll
        // matching no step falls back to 0.
        if (choice < 0 || choice > 4)
            choice = 0;
        currentAnimation = choice;
        menuOffset = 51;
        // Choice 4 means no animation and the smaller menu offset.
        if (choice == 4)
        {
            currentAnimation = -1;
            menuOffset = 24;
        }
    }

    static final void playIfVisible(int sound, int channel,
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
        short[][] table = (short[][])null;
        try
        {
            GloftDEHO.openEntry(section);
            GloftDEHO.readByte();
            int count;
            table = new short[count = GloftDEHO.readCount()][];
            for (int row = 0; row < count; row++)
            {
                int rowLength;
                if ((rowLength = GloftDEHO.readCount()) != 0)
                {
                    table[row] = new short[rowLength];
                    for (int col = 0; col < rowLength; col++)
                    {
                        table[row][col] = (short)GloftDEHO.readWord();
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
            GloftDEHO.openEntry(section);
            GloftDEHO.readByte();
            int length;
            data = new byte[length = GloftDEHO.readCount()];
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
        byte[][] table = (byte[][])null;
        try
        {
            GloftDEHO.openEntry(section);
            GloftDEHO.readByte();
            int rows;
            table = new byte[rows = GloftDEHO.readCount()][];
            for (int row = 0; row < rows; row++)
            {
                int length;
                if ((length = GloftDEHO.readCount()) != 0)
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
        buttonSprites = new Sprite2[70 + 5];
        GloftDEHO.loadPack("/27", 0, false);
        GloftDEHO.loadPackRange("/27", 3, 1, true);
        fadeOut = 0;
        GloftDEHO.loadPackEntries("/0", 0, 1, 2);
        bonusFlag = false;
        if (difficulty != 1)
        {
            loadPhase = 169;
        }
        else
        {
            needsRedraw = true;

            loadPhase = 109;
        }
        loadingFlag = false;
        menuReady = true;
        loopCount = 102;
        firstRun2 = false;
    }

    /**
     * Fills statBars: 0 and 1 compare goldReserve with 30 times the level's price, 2 and 3 compare
     * the unit's earnings with the level's cost, 4 compares cash with killGoal, 5 is the average,
     * 6 the rank and 7 the score.
     */
    static final void computeStats()
    {
        int zero = 0;
        int percent;
        // With a price of 4 the limit is 120. A reserve of 120 or less scores 100 and bar 1 gets
        // (120 - reserve) / 10; a reserve of 150 scores 70, and 220 or more scores 0.
        if (goldReserve <= unitPriceTable[Camera.levelIndex] * 30)
        {
            percent = 100;
        }
        else if ((percent = 100
            - (goldReserve - unitPriceTable[Camera.levelIndex] * 30) / 1) < 0)
        {
            percent = 0;
        }
        statBars[0] = (byte)percent;
        statBars[1] = percent >= 100 ? (unitPriceTable[Camera.levelIndex]
            * 30 - goldReserve) / 10 : 0;
        // A zero cost is written back into the table as 10 so the division below is never by zero.
        // The & 0xff reads the bytes as 0 to 255.
        if ((unitCostTable[Camera.levelIndex] & 0xff) == 0)
        {
            unitCostTable[Camera.levelIndex] = 10;
        }
        int hitPct;
        if ((hitPct = 100 * (units[selectedUnit].moneyEarned & 0xff)
            / (unitCostTable[Camera.levelIndex] & 0xff)) > 100)
        {
            hitPct = 100;
        }
        else if (hitPct < 0)
        {
            hitPct = 0;
        }
        statBars[2] = (byte)hitPct;
        statBars[3] = hitPct >= 100
            ? units[selectedUnit].moneyEarned - unitCostTable[Camera.levelIndex]
            : 0;
        // Same guard for the goal; the 3 stays in killGoal.
        if (killGoal == 0)
        {
            killGoal = 3;
        }
        int pct;
        if ((pct = 100 * cash / killGoal) > 100)
        {
            pct = 100;
        }
        else if (pct < 0)
        {
            pct = 0;
        }
        statBars[4] = (byte)pct;
        // When the kill stat is off, only the gold and earnings bars are averaged.
        if (!Camera.killStatDisabled)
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
        statBars[6] = helpPage;
        // For an average of 80, bar 1 of 2 and bar 3 of 5, the score is baseScore + 800 + 40 +
        // 100.
        int score = baseScore + statBars[5] * 10
            + statBars[1] * 10 * 2 + statBars[3] * 20;
        // The rank rises by at most one per call, once the score reaches the threshold for
        // helpPage, and never past 4.
        if (helpPage < 4 && score >= rankThresholds[helpPage])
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
        if (!canSave())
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
     * 1000 ms is 50 after 250 ms. colorBuffer needs at least 3 entries, holding blue, green and
     * red.
     */
    static final int blendColor(int startTime, int duration,
        int fromR, int fromG, int fromB, int toR, int toG, int toB)
    {
        colorBuffer[2] = toR;
        colorBuffer[1] = toG;
        colorBuffer[0] = toB;
        if ((int)clockMillis - startTime < duration)
        {
            colorBuffer[2] = fromR
                + (toR - fromR) * ((int)clockMillis
                    - startTime)
                        / duration;
            colorBuffer[1] = fromG
                + (toG - fromG) * ((int)clockMillis
                    - startTime)
                        / duration;
            colorBuffer[0] = fromB
                + (toB - fromB) * ((int)clockMillis
                    - startTime)
                        / duration;
        }
        return (colorBuffer[2] & 0xff) << 16
            | (colorBuffer[1] & 0xff) << 8 | colorBuffer[0] & 0xff;
    }

    static final int elapsedSince(int time)
    {
        return (int)clockMillis - time;
    }

    static final void setBlink(boolean state)
    {
        blinkState = state;
        blinkStamp = (int)clockMillis;
    }

    /**
     * Flips the state at most once per call, when more than interval ms have passed since the last
     * flip.
     */
    static final boolean blinkDue(int interval)
    {
        if (elapsedSince(blinkStamp) > interval)
        {
            blinkState = !blinkState;
            blinkStamp = (int)clockMillis;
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
            Camera.measureFrame(buttonSprites[slot], digitBase + value % 10);
            width += Camera.frameWidth + spacing;
        }
        while ((value /= 10) != 0);

        if (suffix != -1)
        {
            Camera.measureFrame(buttonSprites[slot], suffix);
            width += Camera.frameWidth + spacing;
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
            if (!fadeArmed)
            {
                fadeStamp = (int)clockMillis;
                fadeArmed = true;
            }
            // Jitter falls from 4 px to 0 over 800 ms after fadeStamp. fadeArmed is not cleared
            // here, so only the first 800 ms after arming shake.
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
            Camera.measureFrame(buttonSprites[slot],
                digitBase + value / 10 % 10);
            x -= Camera.frameWidth + spacing;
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
        for (int star = 0; star < slotCount; star++)
            drawSprite(graphics, 39, star < units[index].filledSlots ? 17 : 18,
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
            drawUnitStars(selectedUnit);
        }
        else if (pendingKey != -1)
        {
            if (hoverIndex != -1)
            {
                drawSprite(graphics,
                    Camera.iconBase + 2,
                    hoverIndex, 220, 10 + buttonState + 1,
                    Camera.iconSprites, false);
            }
            int zero = 0;
            labelSprites[0].drawString(graphics,
                GloftDEHO.getText(pendingKey), 5, 2, 20, 1);
        }
        drawLineColor(0, 20 + buttonState - 1,
            240, 20 + buttonState - 1, 15918579);
        if (dialogOn)
        {
            drawDialog(dialogChoice, messageOn);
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
        frameReady = true;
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

}
