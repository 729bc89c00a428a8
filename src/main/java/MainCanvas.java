/*
 * Frame-by-frame drawing and timing for several short on-screen sequences on a 240x300 canvas: a
 * result reveal (showIntro), a loading/choice icon (showLoading), a rising cursor icon, a
 * countdown label, message and banner screens, a four-slot bottom HUD queue, and a credits frame
 * transition. All state lives in static fields shared by every method. The sequence methods are
 * driven by the anim phase number and by times measured from phaseStartTime; each is meant to be
 * called once per frame and returns true on the frame its sequence ends. Methods that narrow the
 * clip restore the full 240x300 clip before returning, so later drawing is not cut off.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so the canvas state is a single shared set of values rather than
 * per-instance data.
 */
public final class MainCanvas extends Canvas implements Runnable {
    static int[] lookupTable;
    static int frameCounter;
    static int stepCounter;
    static boolean paused;
    static Unit[] units;
    static boolean keyLocked;
    static int currentScreen;
    static int nextScreen;
    static int selectedIndex = 0;
    static boolean redrawAll;
    static int scrollY;
    static int tickCount;
    static BitmapFont[] smallFonts;
    static BitmapFont[] menuFonts;
    static BitmapFont[] titleFonts;
    static BitmapFont[] infoFonts;
    static BitmapFont[] hudFonts;
    static BitmapFont[] dialogFonts;
    static AnimatedSprite[] sprites;
    static BitmapFont[] fonts;
    static int activeUnit;
    static int currentPlayer;
    static int scrollOffset;
    static boolean actionPending;
    static int timerStartTime;
    static int menuIndex;
    static int menuCount;
    static int creditsLine;
    static boolean revealed = false;
    static boolean cursorVisible;
    static boolean hudBlocked;
    static boolean resultInitialized;
    static boolean replayMode;
    static int maxCounter;
    static boolean counterExpired;
    static boolean counterActive;
    static boolean stateChanged;
    static boolean redrawHud;
    static boolean hudIdle;
    static int messageLineColor;
    static int messageMode;
    static int timerTextId;
    static int selectedTarget;
    static boolean choiceConfirmed;
    static boolean choiceCancelled;
    static boolean choiceActive;
    static int resultPage;
    static int resultIndex;
    static int introStartTime;
    static int[] interpolated;
    static boolean blinkOn;
    static int effectX;
    static int effectY;
    /**
     * Phase number of whichever sequence is running; showIntro uses phases 1 to 4, each advanced
     * only by the method itself.
     */
    static int anim;
    /**
     * Angle passed to GloftDEHO.lookupSin for the bobbing and lifting motions; the sequences ramp
     * it from 0 up to 96 or 128 and then clamp it.
     */
    static int angle;
    static int iconFrame;
    static int phaseStartTime;
    static int hudAnimStart;
    static int hudEntry;
    /**
     * Packed HUD slots read by drawQueue; a zero slot is empty, and the queue cycles through
     * indices 0 to 3 only.
     */
    static int[] hudEntries;
    static int hudIndex;
    static int hudLoopCount;
    static boolean hudOpening;
    static int hudIconOffset;
    static int blinkTime;
    static boolean hudLabelPending;
    static boolean hudCleared;
    static int hudCount;
    static int hudOffsetY;
    static int creditsStartTime;
    static boolean creditsDone;
    static int frameHeight;
    static int frameColor;
    static int frameLineColor;
    static boolean creditsRunning;
    static int creditsScroll;
    static int creditsScrollTarget;
    static boolean creditsVisible;
    static int creditsTimer;
    static int savedCameraY;
    static boolean resultShown;
    static int resultOutcome;
    static boolean creditsInit;
    static int highlightedCell;
    static int cameraY;
    static int returnScreen;
    static boolean screenChanged;
    static boolean resultSuccess;
    static boolean dataLoaded;
    static int followUpIndex;
    static Graphics graphics;
    static byte[] statusValues;
    static byte[] statusDeltas;
    static long currentTime;

    /**
     * Result-reveal sequence over four phases: effect plus icon lift, result panel, outcome hold,
     * then a fly-off used only when resultOutcome is 1. It returns true when the action has been
     * applied or the fly-off has finished, and false on every other frame.
     */
    static final boolean showIntro(int unitIndex) throws Exception {
        // Drawing is limited to rows 20 to 279 while the effect runs; each exit path below resets
        // the clip to the full screen.
        graphics.setClip(0, 20, 240, 260);
        if (anim == 1) {
            drawTimedEffect(effectX, effectY, elapsedSince(introStartTime), 1500, 57);
            if (elapsedSince(introStartTime) >= 1000 && elapsedSince(introStartTime) <= 1500) {
                // Lifts the sprite 0 to 60 pixels between 1000 and 1500 ms; for example, at 1250
                // ms the progress is 500 per mille, so interpolated[1] is 30.
                interpolate(elapsedSince(introStartTime), 1000, 1500, 0, 60, true, false, interpolated);
                drawSpriteFrame(graphics, 11, 13, effectX, effectY - interpolated[1], sprites, true);
            } else if (elapsedSince(introStartTime) > 1500) {
                drawSpriteFrame(graphics, 11, 13, effectX, effectY - 60, sprites, true);
            }
            if (elapsedSince(introStartTime) > 1750) {
                resultPage = 0;
                resetSprite(12);
                phaseStartTime = (int) currentTime;
                setWaitTime(800);
                // resultIndex is zero-based here; every later use that needs the one-based value
                // adds 1 back.
                resultIndex = setWaitResult(unitIndex, false, -1) - 1;
                resultShown = false;
                resultInitialized = false;
                resultSuccess = isSuccess(resultIndex);
                // In replay mode the result is only read; outside replay it is also written back
                // with its one-based value.
                if (!replayMode) {
                    setWaitResult(unitIndex, true, resultIndex + 1);
                }
                anim = 2;
            }
        } else if (anim == 2) {
            drawResultPanel(effectX, effectY - 60 - 33, false, resultPage, 5, resultIndex, true);
            if (resultSuccess) {
                showBattleResult(resultIndex + 1);
                if (elapsedSince(phaseStartTime) > 1200) {
                    // The resultInitialized guard makes the status reset at slot 5 run once, on
                    // the first frame after the 1200 ms wait, and not on every frame.
                    if (!resultInitialized) {
                        resultInitialized = true;
                        statusValues[5] = 0;
                        statusDeltas[5] = 0;
                        resultOutcome = 0;
                    }
                    if (animateResult(resultIndex, true, false, false)) {
                        setRevealed(true);
                        anim = 3;
                        phaseStartTime = (int) currentTime;
                    }
                }
            } else {
                animateResult(resultIndex, true, false, true);
                int waitTime = 1000;
                if (replayMode) {
                    waitTime = 4000;
                }
                // A failed result ends after 1000 ms, or after 4000 ms in replay mode, or at once
                // if statusValues[5] has gone negative; resultOutcome 1 then routes phase 3 to the
                // fly-off.
                if (elapsedSince(phaseStartTime) > waitTime || statusValues[5] < 0) {
                    resultOutcome = 1;
                    anim = 3;
                    phaseStartTime = (int) currentTime;
                }
            }
        } else if (anim == 3) {
            restart(150);
            drawResultPanel(effectX, effectY - 60 - 33, false, resultPage, 5, resultIndex, true);
            animateResult(resultIndex, revealed, true, !resultSuccess);
            if (elapsedSince(phaseStartTime) > 1000) {
                if (resultOutcome != 1) {
                    // Replay applies the one-based result index directly; otherwise the index is
                    // first passed through mapActionIndex for this unit.
                    if (replayMode) {
                        tryAction(unitIndex, resultIndex + 1, currentPlayer, false);
                    } else {
                        tryAction(unitIndex, mapActionIndex(unitIndex, resultIndex + 1), currentPlayer, true);
                    }
                    highlightedCell = -1;
                    selectedTarget = -1;
                    stateChanged = true;
                    endSprite(12);
                    actionPending = false;
                    screenChanged = true;
                    nextScreen = -1;
                    currentScreen = returnScreen;
                    replayMode = false;
                    graphics.setClip(0, 0, 240, 300);
                    return true;
                }
                resetSprite(12);
                angle = 0;
                anim = 4;
                phaseStartTime = (int) currentTime;
                redrawHud = true;
            }
        } else if (anim == 4) {
            graphics.setClip(0, 20, 240, 280);
            int baseY = effectY - 60 - 33;
            // The panel bobs by up to 15 pixels of the fixed-point sine while angle climbs to 128
            // over 600 ms.
            int iconY = baseY + GloftDEHO.fromFixed(GloftDEHO.lookupSin(angle) * 15);
            if (angle < 128) {
                angle = 128 * elapsedSince(phaseStartTime) / 600;
                drawResultPanel(effectX, iconY, false, resultPage, 5, resultIndex, true);
            } else {
                iconFrame = 33;
                angle = 128;
                // The rise uses time since the phase start, so when the bob ends at about 600 ms
                // the icon starts about 81 pixels up (150*600/1100) and reaches 150 pixels at 1100
                // ms.
                iconY -= 150 * elapsedSince(phaseStartTime) / 1100;
                drawSpriteFrame(graphics, 12, iconFrame, effectX - 17, iconY - 26, sprites, true);
                if (elapsedSince(phaseStartTime) > 1100) {
                    endSprite(12);
                    graphics.setClip(0, 0, 240, 300);
                    return true;
                }
            }
            graphics.setClip(0, 0, 240, 300);
        }
        graphics.setClip(0, 0, 240, 300);
        return false;
    }

    /**
     * Loading icon sequence: the icon lifts in phase 1, holds and checks the selection in phase 2,
     * then either flies off in phase 3 (returns true) or waits in phase 4 for a confirmed choice,
     * after which it applies the follow-up action and returns to returnScreen.
     */
    static final boolean showLoading(int unitIndex) throws Exception {
        graphics.setClip(0, 20, 240, 260);
        int y = effectY - 45;
        boolean drawIcon = true;
        if (anim == 1) {
            // y is computed from the previous frame's angle before angle is updated, so the lift
            // lags one frame; the lift reaches the full 30-pixel sine amount at angle 96 after 400
            // ms.
            y -= GloftDEHO.fromFixed(GloftDEHO.lookupSin(angle) * 30);
            angle = 96 * elapsedSince(phaseStartTime) / 400;
            if (angle >= 96) {
                angle = 96;
                anim = 2;
                resetSprite(12);
                iconFrame = 1;
                phaseStartTime = (int) currentTime;
            }
        } else if (anim == 2) {
            angle = 96;
            y -= GloftDEHO.fromFixed(GloftDEHO.lookupSin(angle) * 30);
            if (elapsedSince(phaseStartTime) > 500) {
                updateSelection(false, true, true);
                // After the selection update, dataLoaded stays true only when a follow-up index
                // exists and that unit's skill id, made zero-based, counts as a success; otherwise
                // the icon flies off.
                if (dataLoaded) {
                    updateSelection(true, true, false);
                    if (followUpIndex == -1) {
                        dataLoaded = false;
                    } else {
                        dataLoaded = isSuccess(units[unitIndex].skillIds[followUpIndex] - 1);
                    }
                }
                if (!dataLoaded) {
                    resetSprite(12);
                    angle = 0;
                    iconFrame = 1;
                    cursorVisible = false;
                    anim = 3;
                    phaseStartTime = (int) currentTime;
                } else {
                    resultPage = 1;
                    choiceCancelled = false;
                    choiceConfirmed = false;
                    anim = 4;
                }
            }
        } else if (anim == 3) {
            // Keeps the full lift from phase 2 (the sine of 96 times 30) and adds a bob of up to
            // 15 pixels on top of it.
            y = y - GloftDEHO.fromFixed(GloftDEHO.lookupSin(96) * 30) + GloftDEHO.fromFixed(GloftDEHO.lookupSin(angle) * 15);
            if (angle < 128) {
                angle = 128 * elapsedSince(phaseStartTime) / 600;
            } else {
                iconFrame = 33;
                angle = 128;
                y -= 150 * elapsedSince(phaseStartTime) / 1100;
                if (elapsedSince(phaseStartTime) > 1100) {
                    endSprite(12);
                    graphics.setClip(0, 0, 240, 300);
                    return true;
                }
            }
        } else if (anim == 4) {
            // The icon is hidden in this phase, and the method keeps returning false until
            // choiceConfirmed is set.
            drawIcon = false;
            choiceActive = true;
            if (choiceConfirmed) {
                highlightedCell = -1;
                selectedTarget = -1;
                stateChanged = true;
                tryAction(unitIndex, followUpIndex, currentPlayer, true);
                screenChanged = true;
                actionPending = false;
                nextScreen = -1;
                currentScreen = returnScreen;
                endSprite(12);
                graphics.setClip(0, 0, 240, 300);
                return true;
            }
        }
        if (drawIcon) {
            drawSpriteFrame(graphics, 12, iconFrame, effectX - 17, y - 26, sprites, true);
        }
        graphics.setClip(0, 0, 240, 300);
        return false;
    }

    /**
     * Cursor icon that follows the unit each frame, drawn 45 pixels above its screen position. It
     * shows frame 1 for 500 ms, then frame 33 moving up, and returns true once phase 2 passes 1000
     * ms.
     */
    static final boolean animateCursor(int unitIndex) {
        units[unitIndex].updatePosition();
        effectX = units[unitIndex].screenPos[0];
        effectY = units[unitIndex].screenPos[1] - 45;
        int iconY = effectY;
        if (anim == 1) {
            iconFrame = 1;
            if (elapsedSince(phaseStartTime) > 500) {
                phaseStartTime = (int) currentTime;
                // phaseStartTime is reset together with the phase change, so phase 2 times its
                // motion from zero.
                anim++;
            }
        } else if (anim == 2) {
            iconFrame = 33;
            // iconY runs from effectY at 0 ms, through 0 at 250 ms, to -effectY at 500 ms, and
            // keeps moving up until the 1000 ms cutoff.
            iconY = effectY - 2 * effectY * elapsedSince(phaseStartTime) / 500;
            if (elapsedSince(phaseStartTime) > 1000) {
                return true;
            }
        }
        graphics.setClip(0, 20, 240, 260);
        drawSpriteFrame(graphics, 12, iconFrame, effectX - 17, iconY - 52, sprites, true);
        graphics.setClip(0, 0, 240, 300);
        return false;
    }

    /**
     * Draws the countdown above the unit, or, on the frame after counterExpired is set, clears
     * both counter flags and calls reduceUnitHp with the counter as passed, without drawing.
     */
    static final void drawCounter(int unitIndex, int counter) throws Exception {
        if (counterExpired) {
            counterExpired = false;
            counterActive = false;
            reduceUnitHp(unitIndex, counter, false);
            return;
        }
        units[unitIndex].updatePosition();
        int x = units[unitIndex].screenPos[0];
        int y = units[unitIndex].screenPos[1];
        // Only the shown value is capped at maxCounter; the expiry branch above uses the uncapped
        // argument.
        if (counter > maxCounter) {
            counter = maxCounter;
        }
        if (counter > 0) {
            drawNumber(x, y - 59, counter, 1, 5, 52, 63, true);
        } else {
            // A zero or negative counter shows string 291 instead of a number, drawn twice: the
            // second copy is one pixel right and down and uses a different style argument.
            fonts[0].drawStringEx(graphics, GloftDEHO.getString(291), x, y - 59, 3, 1, true);
            fonts[0].drawStringEx(graphics, GloftDEHO.getString(291), x + 1, y - 59 + 1, 3, 0, true);
        }
    }

    static final void endSprite(int spriteId) {
        resetSprite(spriteId);
    }

    // Scales targetX/targetY by the position of value within [min, max]; a fixed axis keeps its full value.
    static final boolean interpolate(int value, int sourceValMin, int sourceValMax, int targetX, int targetY, boolean fixedX, boolean fixedY, int[] out) {
        // Outside [min, max] both outputs become 0 and the method returns false; showIntro ignores
        // this result.
        if (value >= sourceValMin && value <= sourceValMax) {
            // This reduces to (value - min) * 1000 / (max - min), a per-mille progress value; max
            // must be greater than min, because equal bounds with value inside them divide by
            // zero.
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
     * Slides the timer text in from x 0 to x 146 over 400 ms, reaching x 73 at 200 ms; immediate
     * draws it at its final place.
     */
    static final void drawTimer(boolean immediate, boolean flag) throws Exception {
        if (elapsedSince(timerStartTime) < 400 && !immediate) {
            fonts[0].drawString(graphics, GloftDEHO.getString(timerTextId), 146 * elapsedSince(timerStartTime) / 400, 14, 10, 0);
        } else {
            fonts[0].drawString(graphics, GloftDEHO.getString(timerTextId), 146, 14, 10, 0);
        }
    }

    /**
     * Clears the whole screen to colour 0 and centres the text; withBar also sets messageMode to 4
     * and draws a 3-pixel line at y 15 plus sprite 53.
     */
    static final void drawMessage(String text, boolean withBar) throws Exception {
        graphics.setClip(0, 0, 240, 300);
        fillRect(0, 0, 240, 300, 0);
        fonts[0].drawString(graphics, text, 120, 150, 3, 0);
        messageMode = 0;
        if (withBar) {
            messageMode = 4;
            fillRect(0, 15, 240, 3, messageLineColor);
            drawSpriteFrame(graphics, 53, 0, 0, 4, sprites, true);
        }
    }

    /**
     * The animated call draws the full panel once and restarts the blink clock; later non-animated
     * calls repaint only the bottom 40-pixel strip with the blinking prompt.
     */
    static final void drawBanner(int titleText, int bg, int firstIcon, int firstTextId, int secondIcon, int secondTextId, boolean animated, int promptText) throws Exception {
        if (animated) {
            drawPanelWithOptions(true, bg, 26, false, 0);
            fonts[0].drawStringEx(graphics, wrapText(0, GloftDEHO.getString(titleText), 220, true), 120, 46, 17, 0, true);
            drawListFrame(143, 44, 2);
            drawSpriteFrame(graphics, 36, firstIcon, 60, 143, sprites, true);
            fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(firstTextId), 120, false), 115, 144, 6, 0);
            // A secondIcon of -1 leaves out the second row.
            if (secondIcon != -1) {
                drawListFrame(217, 44, 2);
                drawSpriteFrame(graphics, 36, secondIcon, 60, 217, sprites, true);
                fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(secondTextId), 120, false), 115, 218, 6, 0);
            }
            fonts[0].drawStringEx(graphics, GloftDEHO.getString(96), 5, 285, 6, 1, true);
            blinkTime = (int) currentTime;
            blinkOn = true;
        } else {
            graphics.setClip(0, 260, 240, 40);
            drawPanelDefault(false, 52);
            if (blinkOn) {
                fonts[0].drawStringEx(graphics, GloftDEHO.getString(promptText), 120, 285, 3, 1, false);
            }
            // The prompt toggles every 200 ms or more, depending on how often the method is
            // called.
            if ((int) currentTime - blinkTime > 200) {
                blinkOn = !blinkOn;
                blinkTime = (int) currentTime;
            }
        }
        graphics.setClip(0, 0, 240, 300);
    }

    /**
     * Draws the HUD queue with a partial background clear and no x offset.
     */
    static final void drawHudTop() throws Exception {
        drawHudBottom(false, true);
    }

    static final void drawHudBottom(boolean fullClear, boolean clearBackground) throws Exception {
        drawQueue(fullClear, clearBackground, 0);
    }

    /**
     * Draws the current HUD slot and, when sprite 36 finishes, moves on to the next non-empty
     * slot. Type 4 slots use a fixed layout and never advance by themselves; type 1 slots first
     * play a 400 ms opening.
     */
    static final void drawQueue(boolean fullClear, boolean clearBackground, int xOffset) throws Exception {
        // hudIndex stays within 0 to 3 because of the modulo applied below.
        hudEntry = hudEntries[hudIndex];
        if (hudEntry != 0) {
            // Entry layout: type << 24 | text id << 16 | second icon << 8 | first icon
            int type = hudEntry >> 24 & 0xff;
            int firstIcon = hudEntry & 0xff;
            int secondIcon = hudEntry >> 8 & 0xff;
            int textId = hudEntry >> 16 & 0xff;
            // Type 4 draws string 12 and two sprites, shifted left by xOffset and up by
            // hudOffsetY, then returns before any advance check.
            if (type == 4) {
                redrawHud = true;
                hudIdle = false;
                hudBlocked = true;
                fonts[0].drawStringEx(graphics, GloftDEHO.getString(12), 190 - xOffset, 291 - hudOffsetY, 10, 1, true);
                drawSpriteFrame(graphics, 36, 0, 202 - xOffset, 288 - hudOffsetY, sprites, true);
                drawSpriteFrame(graphics, 41, 1, 235 - xOffset, 291 - hudOffsetY, sprites, true);
                return;
            }
            // Types 0 and 2 use frames two further into the icon sprite; types 2 and 3 sit 3
            // pixels lower.
            int frameOffset = type != 0 && type != 2 ? 0 : 2;
            int yOffset = type != 2 && type != 3 ? 0 : 3;
            hudIconOffset = 0;
            // 99 marks a missing second icon, which is the value setHud stores; with two icons
            // they sit 11 pixels either side of x 120.
            if (secondIcon != 99) {
                hudIconOffset = 11;
            }
            if (type == 1 && (int) currentTime - hudAnimStart < 400) {
                // Two white ellipses (0xFFFFFF) grow from the icon centre; at 200 ms each is 14 by
                // 14 pixels and moved 7 pixels up and left.
                drawArcSlice(120 - 14 * ((int) currentTime - hudAnimStart) / 400 - hudIconOffset, 286 - 14 * ((int) currentTime - hudAnimStart) / 400, 29 * ((int) currentTime - hudAnimStart) / 400,
                        28 * ((int) currentTime - hudAnimStart) / 400, 0, 360, 16777215);
                if (secondIcon != 99) {
                    drawArcSlice(120 - 14 * ((int) currentTime - hudAnimStart) / 400 + hudIconOffset, 286 - 14 * ((int) currentTime - hudAnimStart) / 400,
                            29 * ((int) currentTime - hudAnimStart) / 400, 28 * ((int) currentTime - hudAnimStart) / 400, 0, 360, 16777215);
                }
                hudOpening = true;
                hudLabelPending = true;
                redrawHud = true;
                hudBlocked = true;
                return;
            }
            hudOpening = false;
            // Outside full-clear mode, fillRectWide gets a width of 44 pixels for two icons or 30
            // for one; in full-clear mode the whole 20-row strip is cleared while a label is
            // pending, and only the centred box otherwise.
            if (clearBackground) {
                if (!fullClear) {
                    fillRectWide(secondIcon != 99 ? 44 : 30);
                } else if (hudLabelPending) {
                    fillRect(0, 280, 240, 20, 0);
                } else {
                    fillRect(120 - (secondIcon != 99 ? 44 : 30) / 2, 280, secondIcon != 99 ? 44 : 30, 20, 0);
                }
            }
            // The label is drawn only once per entry; hudLabelPending is set again when the slot
            // changes or an entry is stored.
            if (textId != 0 && hudLabelPending) {
                hudLabelPending = false;
                fonts[0].drawStringEx(graphics, GloftDEHO.getString(textId), 133 + (secondIcon != 99 ? 11 : 4), 285, 20, 1, true);
            }
            drawSpriteFrame(graphics, 36, firstIcon + frameOffset, 120 - hudIconOffset, 286 + yOffset, sprites, true);
            if (secondIcon != 99) {
                // The second icon always uses a frame offset of at least 1.
                if (frameOffset == 0) {
                    frameOffset = 1;
                }
                drawSpriteFrame(graphics, 37, secondIcon + frameOffset, 120 + hudIconOffset, 286 + yOffset, sprites, true);
            }
            if (sprites[36].isFinished()) {
                hudLoopCount++;
                if (hudLoopCount >= 1) {
                    hudLoopCount = 0;
                    int previousIndex = hudIndex;
                    hudIndex++;
                    // This loop always stops: the current slot is non-zero, so the scan ends at
                    // the latest when it wraps back to it, and in that case the animation is not
                    // reset.
                    while (hudEntries[hudIndex % 4] == 0) {
                        hudIndex++;
                    }
                    hudIndex %= 4;
                    if (hudIndex != previousIndex) {
                        resetHudAnimation(false);
                        hudLabelPending = true;
                    }
                }
            }
        }
    }

    /**
     * Stores a type 4 entry with a vertical offset of 2.
     */
    static final void setHudDefault(int entryIndex) {
        setHud(entryIndex, 2);
    }

    /**
     * Stores a type 4 entry with both icons set to 99 (none) and text 0, and marks the label as
     * pending.
     */
    static final void setHud(int entryIndex, int offsetY) {
        hudLabelPending = true;
        hudCleared = false;
        hudOffsetY = offsetY;
        setHudResult(entryIndex, 99, 99, 0, 4);
    }

    /**
     * hudCount becomes entryIndex + 1, whatever the count of filled slots.
     */
    static final void setHudResult(int entryIndex, int firstIcon, int secondIcon, int textId, int type) {
        hudCount = entryIndex + 1;
        hudCleared = false;
        hudEntries[entryIndex] = 0;
        // Each field is cut to 8 bits; for example type 1, text 5, icons 99 and 3 pack to
        // 0x01056303.
        hudEntries[entryIndex] = (type & 0xff) << 24 | (textId & 0xff) << 16 | (secondIcon & 0xff) << 8 | firstIcon & 0xff;
    }

    /**
     * Rewinds the HUD sprites and restarts the 400 ms opening clock; with clear set it also
     * empties the queue and goes back to slot 0.
     */
    static final void resetHudAnimation(boolean clear) {
        if (clear) {
            clearHud();
            hudIndex = 0;
        }
        resetSprite(36);
        resetSprite(37);
        resetSprite(41);
        hudLoopCount = 0;
        hudAnimStart = (int) currentTime;
    }

    static final void clearHud() {
        // The hudCleared guard makes repeated calls request only one redraw; storing an entry
        // resets the guard.
        if (!hudCleared) {
            for (int i = 0; i < hudEntries.length; i++) {
                hudEntries[i] = 0;
            }
            redrawHud = true;
            hudCleared = true;
        }
    }

    static final void drawPanel(int panelH, int color, int lineColor, boolean withLines) throws Exception {
        drawFrame(panelH, color, lineColor, withLines, true);
    }

    /**
     * Fills a top band panelH pixels tall and a bottom band 34 pixels tall that starts at 300 -
     * panelH; with panelH 20 the bottom band starts at 280, its lower rows fall below the screen,
     * and the lines lie at y 11 and y 283.
     */
    static final void drawFrame(int panelH, int color, int lineColor, boolean withLines, boolean showText) throws Exception {
        fillRect(0, 0, 240, panelH, color);
        fillRect(0, 300 - panelH, 240, 34, color);
        // The caption is left out when Game.mode is 23.
        if (showText && Game.mode != 23) {
            fonts[0].drawStringEx(graphics, GloftDEHO.getString(305), 120, panelH / 2, 3, 1, false);
        }
        if (withLines) {
            fillRect(0, 11 + (panelH - 20), 240, 3, lineColor);
            fillRect(0, 300 - panelH + 3, 240, 13, lineColor);
        }
    }

    /**
     * Resets the credits counters and starts the frame at 34 pixels in black, then saves cameraY
     * for later.
     */
    static final void startCredits() {
        creditsStartTime = (int) currentTime;
        creditsDone = false;
        creditsRunning = true;
        creditsScroll = 0;
        creditsScrollTarget = creditsScroll;
        creditsLine = 0;
        creditsTimer = 0;
        creditsVisible = true;
        frameHeight = 34;
        frameColor = 0;
        frameLineColor = 0;
        checkSlot(0, 4);
        checkSlot(units[activeUnit].typeId, 4);
        refreshState();
        savedCameraY = cameraY;
        creditsInit = true;
    }

    /**
     * Over 800 ms the frame colour fades from black to white, the line fades to (16,159,255), and
     * the height shrinks from 20 + startHeight to 20; with startHeight 14 the height is 27 at 400
     * ms.
     */
    static final void drawCredits(boolean draw, int startHeight) throws Exception {
        int offset = 0;
        if ((int) currentTime - creditsStartTime < 800) {
            frameColor = transitionColor(creditsStartTime, 800, 0, 0, 0, 255, 255, 255);
            frameLineColor = transitionColor(creditsStartTime, 800, 0, 0, 0, 16, 159, 255);
            frameHeight = 20 + startHeight - startHeight * ((int) currentTime - creditsStartTime) / 800;
        } else {
            // These constants are the end colours of the fade, 0xFFFFFF and 0x109FFF, so the frame
            // keeps its final look once the fade is over.
            frameColor = 16777215;
            frameLineColor = 1089535;
            frameHeight = 20;
        }
        // The frame values are updated even when draw is false, so a later drawing call uses the
        // current fade state.
        if (draw) {
            drawFrame(frameHeight, frameColor, frameLineColor, true, false);
        }
    }
}
