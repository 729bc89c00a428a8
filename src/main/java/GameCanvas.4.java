import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int currentValue;
    static int screenId;
    static int fadeOut;
    static boolean confirming;
    static boolean paused2;
    static Tile[] units;
    static Sprite2[] sprites;
    static boolean paused3;
    static int loopCount;
    static int loadPhase;
    static int currentSceneId = -1;
    static int frameCount = 0;
    static int counter;
    static boolean soundOn2;
    static int bonusTicks;
    static int timer;
    static Sprite[] buttons;
    static Sprite[] buttonSprites2;
    static Sprite[] helpItems;
    static Sprite2[] bannerSprites;
    static Sprite2[] buttonSprites;
    static Sprite[] labelSprites;
    static int selectedUnit;
    static int unitCount;
    static int levelTimer;
    static boolean autoPlay;
    static boolean dragging;
    static boolean effectsEnabled;
    static byte[][] tileData;
    static final void drawProgressLabel(boolean full, boolean refresh) throws Exception {
        // The label slides in linearly toward x = 146 over the first 400 units of elapsed time; at
        // 200 it sits at 73. After that, or when full is set, it is drawn at its final place.
        if(elapsedSince(loadProgress) < 400 && !full)
            labelSprites[0].drawText(graphics, GloftDEHO.getString(loadingTextId), 146 * elapsedSince(loadProgress) / 400, 14, 10, 0);
        else
            labelSprites[0].drawText(graphics, GloftDEHO.getString(loadingTextId), 146, 14, 10, 0);
    }
    static final void drawLoadingScreen(String text, boolean withBar) throws Exception{
        graphics.setClip(0, 0, 240, 320);
        fillRectColor(0, 0, 240, 320, 0);
        labelSprites[0].drawText(graphics, text, 120, 160, 3, 0);
        buttonState = 0;
        if (withBar) {
            buttonState = 4;
            fillRectColor(0, 15, 240, 3, hudColor);
            drawSprite(graphics, 53, 0, 0, 4, buttonSprites, true);
        }
    }
    
    static final void drawMessageBox(int titleId, int panelParam, int firstIcon, int firstTextId, int secondIcon, int secondTextId, boolean init, int promptId) throws Exception {
        if(init) {
            drawPanelFull(true, panelParam, 26, false, 0);
            labelSprites[0].drawText(graphics, wrapText(0, GloftDEHO.getString(titleId), 220, true), 120, 46, 17, 0, true);
            drawRoundedPanel(152, 44, 2);
            drawSprite(graphics, 36, firstIcon, 60, 152, buttonSprites, true);
            labelSprites[0].drawText(graphics, wrapText(0, GloftDEHO.getString(firstTextId), 120, false), 115, 153, 6, 0);
            if(secondIcon != -1) {
                drawRoundedPanel(232, 44, 2);
                drawSprite(graphics, 36, secondIcon, 60, 232, buttonSprites, true);
                labelSprites[0].drawText(graphics, wrapText(0, GloftDEHO.getString(secondTextId), 120, false), 115, 233, 6, 0);
            }
            labelSprites[0].drawText(graphics, GloftDEHO.getString(96), 5, 304, 6, 1, true);
            messageStartTime = (int)clockMillis;
            blinkOn = true;
        } else {
            // After the first frame only the bottom 40 px strip is redrawn, and the prompt toggles
            // every 200 ms. The full clip is restored below so later drawing is not cut off.
            graphics.setClip(0, 280, 240, 40);
            drawPanelHeader(false, 52);
            if(blinkOn)
                labelSprites[0].drawText(graphics, GloftDEHO.getString(promptId), 120, 304, 3, 1, false);
            // toggle the prompt every 200 ms
            if((int)clockMillis - messageStartTime > 200) {
                blinkOn = !blinkOn;
                messageStartTime = (int)clockMillis;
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
            // Type 4 draws a fixed prompt lifted by itemOffset and returns early, so it never
            // advances the queue.
            if(type == 4) {
                dirtyFlag = true;
                hudDrawn = false;
                overlayVisible2 = true;
                labelSprites[0].drawText(graphics, GloftDEHO.getString(12), 190 - offsetX, 311 - itemOffset, 10, 1, true);
                drawSprite(graphics, 36, 0, 202 - offsetX, 308 - itemOffset, buttonSprites, true);
                drawSprite(graphics, 41, 1, 235 - offsetX, 311 - itemOffset, buttonSprites, true);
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
                itemAnimating = true;
                frameReady = true;
                dirtyFlag = true;
                overlayVisible2 = true;
                return;
            }
            itemAnimating = false;
            if(clearBack)
                if(!redraw) {
                    drawBottomBar(secondIcon != 99 ? 44 : 30);
                } else if(frameReady) {
                    fillRectColor(0, 300, 240, 20, 0);
                } else {
                    fillRectColor(120 - (secondIcon != 99 ? 44 : 30) / 2, 300, secondIcon != 99 ? 44 : 30, 20, 0);
                }
            // The label is drawn only once per slot. Clearing frameReady keeps it from being
            // redrawn each frame while the strip is left untouched.
            if(labelId != 0 && frameReady) {
                frameReady = false;
                labelSprites[0].drawText(graphics, GloftDEHO.getString(labelId), 133 + (secondIcon != 99 ? 11 : 4), 305, 20, 1, true);
            }
            drawSprite(graphics, 36, firstIcon + frameShift, 120 - itemGap, 306 + yShift, buttonSprites, true);
            if(secondIcon != 99) {
                // The second icon always uses a shifted frame: by 1 for types 1 and 3, by 2 for
                // types 0 and 2.
                if(frameShift == 0)
                    frameShift = 1;
                drawSprite(graphics, 37, secondIcon + frameShift, 120 + itemGap, 306 + yShift, buttonSprites, true);
            }
            if(buttonSprites[36].isAnimationDone()) {
                itemFrames++;
                if(itemFrames >= 1) {
                    itemFrames = 0;
                    int previousIndex = animIndex;
                    // advance to the next non-empty slot of the four
                    for(animIndex++; animQueue[animIndex % 4] == 0; animIndex++);
                    animIndex %= 4;
                    if(animIndex != previousIndex) {
                        resetCursor(false);
                        frameReady = true;
                    }
                }
            }
        }
    }
    static final void startSelection(int index) {
        selectItem(index, 2);
    }
    
    static final void selectItem(int index, int offset) {
        frameReady = true;
        itemsCleared = false;
        itemOffset = offset;
        setItem(index, 99, 99, 0, 4);
    }
    
    static final void setItem(int index, int firstIcon, int secondIcon, int labelId, int type) {
        // animCount tracks the highest slot written plus one. Clearing itemsCleared lets the next
        // clearItems call wipe the queue again.
        animCount = index + 1;
        itemsCleared = false;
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
        itemFrames = 0;
        animStart = (int)clockMillis;
    }
    
    static final void clearItems() {
        // The guard makes repeated clears cheap and keeps them from re-setting dirtyFlag until
        // something new is queued.
        if(itemsCleared)
            return;
        for(int index = 0; index < animQueue.length; index++)
            animQueue[index] = 0;
        dirtyFlag = true;
        itemsCleared = true;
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
        if(showTitle && World.mode != 23)
            labelSprites[0].drawText(graphics, GloftDEHO.getString(305), 120, height / 2, 3, 1, false);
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
        nextPhase = phase;
        phaseStartTime = 0;
        phaseTimeout = 0;
        timeoutEnabled = true;
        clipTop = 34;
        transitionTopColor = 0;
        transitionBottomColor = 0;
        seekRecord(0, 4);
        seekRecord(units[selectedUnit].level, 4);
        advanceRecord();
        resultTextId = recordValue;
        hudVisible = true;
    }
    static final void updateTransition(boolean draw, int extra) throws Exception {
        int spare = 0;
        if((int)clockMillis - transitionStart2 < 800) {
            transitionTopColor = blendColor(transitionStart2, 800, 0, 0, 0, 255, 255, 255);
            transitionBottomColor = blendColor(transitionStart2, 800, 0, 0, 0, 135, 204, 255);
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
    static final void paintPhase() throws Exception {
        transitionTopColor = 0;
        transitionBottomColor = 0;
        clipTop = 34;
        transitionDone = elapsedSince(transitionStart2) > 800;
        if(!transitionDone)
            clipTop = 20 + (14 * elapsedSince(transitionStart2)) / 800;
        if(confirming || phase != 6) {
            graphics.setClip(0, 0, 240, 320);
            fillRectColor(0, 0, 240, clipTop, transitionTopColor);
            fillRectColor(0, 320 - clipTop, 240, clipTop, transitionTopColor);
        }
        if(phase >= 2 && phase < 9 && phase != 6 && phase != 7) {
            drawTitleGrid();
            graphics.setClip(0, clipTop, 240, 320 - 2 * clipTop);
            drawWorldView(false, 320 - clipTop, true);
        }
        
        if((canUndo && phase == 1) || phase == 2 || phase == 3 || phase == 14 || phase == 13 || phase == 16 || phase == 4 || phase == 5 || phase == 15) {
            if(!entityPositionSet) {
                // Actor coordinates are divided by 256 to get screen pixels. The position is fixed
                // once per entry and placed 20 px below the hero.
                entityX = World.actors[World.heroIndex].x >> 8;
                entityY = (World.actors[World.heroIndex].y >> 8) + 20;
                entityPositionSet = true;
            }
            if(phase == 1) {
                if(World.actors[World.actorBase + 3].frame != lastEntityFrame)
                    World.actors[World.actorBase + 3].frame = lastEntityFrame;
                drawSprite(graphics, World.actorBase + 3, 18, entityX, entityY, World.actors, true);
                lastEntityFrame = World.actors[World.actorBase + 3].frame;
                drawDebugInfo();
            } else
            if(phase == 16) {
                drawSprite(graphics, World.actorBase + 3, 16, entityX, entityY, World.actors, true);
                drawDebugInfo();
            } else
            if(phase == 15 && (phase != 15 || canUndo)) {
                if(canUndo) {
                    drawSprite(graphics, World.actorBase + 3, 27, entityX, entityY, World.actors, true);
                    drawDebugInfo();
                }
            } else {
                drawSprite(graphics, World.actorBase + 3, 14, entityX, entityY, World.actors, true);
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
            if(phase == 14 || phase == 15 && !canUndo)
                drawSprite(graphics, 37, 25, entityX, entityY, buttonSprites, true);
            else
            if(phase == 13)
                drawSprite(graphics, 37, 24, entityX, entityY, buttonSprites, true);
        if(phase == 2 || phase == 3 || phase == 4 || phase == 5 || phase == 9)
            drawDebugInfo();
            
        if((canUndo && phase == 1) || phase == 3 || phase == 2)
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
            drawFramedPanel(120, 159, 174, measureText(0, GloftDEHO.getEntry(resultTextId, 2), 160, true) + 10, true, false, 0, 4);
            labelSprites[0].drawText(graphics, wrapText(0, GloftDEHO.getEntry(resultTextId, 2), 160, true), 120, 161, 3, 0, true);
        }
        if(phase == 4)
            labelSprites[0].drawText(graphics, GloftDEHO.getEntry(resultTextId, 2), 120, clipTop / 2, 3, 1, true);
        if(phase == 9)
            labelSprites[0].drawText(graphics, GloftDEHO.getString(305), 120, clipTop / 2, 3, 1, false);
        // canUndo acts as the per-phase setup flag. Every transition sets it false so the next
        // phase runs its setup once, then sets it true.
        switch(phase) {
        case 1: // '\001'
            timeoutEnabled = false;
            if(!canUndo) {
                hudVisible = false;
                inputBlocked = false;
                effectsEnabled = false;
                canUndo = true;
                phaseStartTime = (int)clockMillis;
                drawDecor(5, 20);
                entityPositionSet = false;
                Sprite2 tile;
                (tile = sprites[units[selectedUnit].spriteIds[0]]).setAnimation(21);
                World.actors[World.actorBase + 3].setAnimation(18);
                promptShown = false;
            } else {
            if(!promptShown)
                if(promptShown = true)
                    playIfVisible(1, 0, 1);
            if(World.actors[World.actorBase + 3].isAnimationDone()) {
                World.actors[World.actorBase + 3].setAnimation(14);
                phase = 2;
                openMenu(37);
                lastEntityFrame = 0;
            }
            }
            break;

        case 2: // '\002'
            if(spriteDone( 37)) {
                tickSeen = false;
                phase = 3;
                phaseStartTime = (int)clockMillis;
                openMenu(35);
            }
            break;

        case 3: // '\003'
            timeoutEnabled = true;
            phaseTimeout = 3500;
            nextPhase = 4;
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
                phase = nextPhase;
                canUndo = false;
            }
            break;

        case 4: // '\004'
            timeoutEnabled = false;
            if(!canUndo) {
                startSelection(0);
                phaseStartTime = (int)clockMillis;
                canUndo = true;
                actionDone = false;
                seekRecord(units[selectedUnit].level, 15);
                advanceRecord();
            }
            drawPrompt(0);
            drawTextAuto(recordValue, 2, 0,true);
            if(keyStates[5]<0) {
                
                // Quick mode, or mode 22 after a retry, skips phase 5 and goes straight to phase
                // 14 with the cash award.
                if(World.quickMode| (World.mode == 22 && retryFlag)) {
                    resetCursor(true);
                    bonusPending = true;
                    phase = 14;
                    cash++;
                    levelCleared = clearedLevels == lastLevel;
                    openMenu(37);
                } else {
                    phase = 5;
                }
                canUndo = false;
                actionDone = false;
            }
            break;

        case 5: // '\005'
        		timeoutEnabled = false;
           if(!canUndo) {
             canUndo = true;
             phaseFlag = false;
             phaseStartTime = (int)clockMillis;
             resetCursor(true);
           }
           else if(!phaseFlag) {
             phaseFlag = true;
             startSelection(0);
           }

           else if( keyStates[5] < 0) {
             if (World.mode == 22) {
               bonusPending = true;
               phase = 14;
               cash++;
               levelCleared = clearedLevels == lastLevel; 
               openMenu(37);
             }
             else {
            	 phaseStartTime = (int)clockMillis;
            	 phase = 6;
            	        canUndo = false;
            	        clearState();
             }
           }
           drawPrompt(0);
           if(World.mode==22 && !retryFlag)
        	   drawTextAuto(315, 0, 0, false);
           else
        	   drawTextAuto(212, 0, 1, false);
           break;
      case 6: // '\006'
            if(paused2)
                {frameReady = true;restartFlag=true;}
            timeoutEnabled = false;
            if(!canUndo) {
                // Resetting clearedLevels to 0 and lastLevel to levelCountEx - 1 sets up the
                // clearedLevels == lastLevel test that phase 7 uses to decide win or loss.
                clearState();
                seekRecord(units[selectedUnit].level, 18);
                advanceRecord();
                endTextId = recordValue;
                restartFlag = true;
                actionDone = false;
                clearedLevels = 0;
                lastLevel = levelCountEx - 1;
                bonusGiven = false;
                scrollBase = 0;
                drawResult(units[selectedUnit].level);
                fillRectColor(0, 320 - clipTop, 240, clipTop,transitionTopColor);
                resetCursor(true);
                frameReady = true;
                // Slot 0 shows icon 0 alone with label 23, and slot 1 shows icon 75 twice with
                // label 22, both as type 3.
                setItem(0, 0, 99, 23, 3);
                setItem(1, 75, 75, 22, 3);
            }
            // The panel is repainted on entry and again on every frame while confirming is set.
            if(!canUndo || confirming) {
                hudVisible = true;
                graphics.setClip(0, 34, 240, 252);
                drawScrollingPanel(280, 0, 0xa9daff, false);
                graphics.setClip(0, 0, 240, 320);
                fillRectColor(0, 0, 240, 41, 0);
                fillRectColor(0, 320 - clipTop, 240, clipTop, 0);
                
                
                labelSprites[0].drawText(graphics, wrapText(0, GloftDEHO.getEntry(endTextId, 2), 200, true), 120, 3, 17, 1, true);
                canUndo = true;
            }
            boolean loop = handleListInput(false);
            if(loop) {
                phaseStartTime = (int)clockMillis;
                phase = 7;
                canUndo = false;
            }
            // This clears the 44 px middle of the bottom strip, x = 120 - 22. That is the same
            // width drawPanel uses when two icons are shown.
            fillRectColor(98, 320 - clipTop, 44, clipTop - 20, 0);
            break;

        case 7: // '\007'
            // A pause forces the result panel to be set up and redrawn again.
            if(paused2)
                canUndo = false;
            if(!canUndo) {
                graphics.setClip(0, 34, 240, 252);
                drawScrollingPanel(280, 0, 0xa9daff, false);
                graphics.setClip(0, 0, 240, 320);
                fillRectColor(0, 0, 240, 41, 0);
                setBlink(true);
                canUndo = true;
                startSelection(0);
                if(clearedLevels == lastLevel) {
                    if(units[selectedUnit].level + 1 < activeDamage)
                        playIfVisible(6, 0, 1);
                    else
                        playIfVisible(5, 0, 1);
                } else {
                    playIfVisible(4, 0, 1);
                }
            } else {
                drawBox(0, 114, 240, 22, clearedLevels == lastLevel ? 0x2cc096 : 0xc02c2c);
                blinkDue(500);
                fillRectColor(0, 0, 240, 41, 0);
                if(clearedLevels == lastLevel) {
                    if(blinkState)
                        labelSprites[0].drawText(graphics, GloftDEHO.getString(208), 120, 20, 3, 1, true);
                    if(units[selectedUnit].level + 1 < activeDamage) {
                        labelSprites[0].drawText(graphics, GloftDEHO.getString(210), 120, 128, 3, 1, true);
                        drawBadge(9, 120, 182);
                    } else {
                        labelSprites[0].drawText(graphics, GloftDEHO.getString(296), 120, 128, 3, 1, true);
                    }
                } else {
                    if(blinkState)
                        labelSprites[0].drawText(graphics, GloftDEHO.getString(209), 120, 20, 3, 1, true);
                    labelSprites[0].drawText(graphics, GloftDEHO.getString(211), 120, 128, 3, 1, true);
                    drawBadge(4, 120, 182);
                }
                if(keyStates[5] < 0) {
                    bonusPending = clearedLevels == lastLevel;
                    canUndo = false;
                    hudVisible = false;
                    if(clearedLevels == lastLevel) {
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
                    levelCleared = clearedLevels == lastLevel;
                    openMenu(37);
                    resetCursor(true);
                }
            }
            break;

        case 9: // '\t'
            timeoutEnabled = false;
            if(!canUndo) {
                canUndo = true;
                if(phase == 9) {
                    skipRequested = false;
                    seekRecord(units[selectedUnit].level, 8);
                    playIfVisible(7, 0, 1000);
                } else if(phase == 13) {
                    seekRecord(units[selectedUnit].level - 1, 13);
                } else {
                    seekRecord(0, 14);
                }
                resetCursor(true);
                startSelection(0);
                panelClosed = false;
                actionDone = false;
                recordReady = advanceRecord();
                if(levelCountEx == 99)
                    phaseFlag = true;
                // The setup frame ends here, so input and drawing start on the next frame.
                break;
            }
            // A skip marks the record as ready, so the exit below runs on this same frame without
            // a confirm.
            if(keyStates[6] < 0) {
                skipRequested = true;
                recordReady = true;
                if(World.quickMode)
                    levelCleared = true;
            }
            if(phaseFlag && keyStates[5] < 0 || skipRequested) {
                // advanceRecord's result decides whether the next confirm leaves the phase or
                // shows another record.
                if(recordReady) {
                    if(phase == 9) {
                        canUndo = false;
                        recordReady = false;
                        phaseStartTime = (int)clockMillis;
                        resetWorld(false);
                        if(units[selectedUnit].level < activeDamage && autoSave)
                            GloftDEHO.saveProgress(0);
                        if(units[selectedUnit].level != activeDamage) {
                            if(useEntryPoints) {
                                byte entryFirst = World.entryPoints[World.entryIndex][0];
                                byte entrySecond = World.entryPoints[World.entryIndex][1];
                                // Entry points are used in turn and wrap around through
                                // World.entryPoints.
                                World.entryIndex = (World.entryIndex + 1) % World.entryPoints.length;
                                // Unit positions are divided by 64 before being passed to
                                // World.enter.
                                World.enter(units[selectedUnit].position[0] >> 6, units[selectedUnit].position[1] >> 6, false, entryFirst, entrySecond);
                            } else {
                                World.enter(units[selectedUnit].position[0] >> 6, units[selectedUnit].position[1] >> 6, false, 0, 1);
                            }
                        } else {
                            World.enter(units[selectedUnit].position[0] >> 6, units[selectedUnit].position[1] >> 6, false, 0, 1);
                        }
                        setBlink(true);
                        levelStarted = true;
                        phase = 17;
                    } else {
                        if(phase == 14) {
                            useEntryPoints = false;
                            units[selectedUnit].level = activeDamage;
                        }
                        phase = 17;
                    }
                    panelClosed = true;
                    resetCursor(true);
                } else {
                    actionDone = false;
                    recordReady = advanceRecord();
                    phaseFlag = false;
                    panelClosed = false;
                }
            }
            graphics.setClip(0, 0, 240, 320);
            if(!phaseFlag) {
                phaseFlag = true;
                actionDone = false;
                phaseStartTime = (int)clockMillis;
                drawSprite(graphics, levelCountEx, 0, 0, 320, buttonSprites, true);
            }
            if(!panelClosed) {
                // When levelCountEx is 99 the text is drawn without the backing sprite, and the
                // phase ends here.
                if(levelCountEx == 99) {
                    drawTextAt(recordValue, 2);
                    break;
                }
                drawSprite(graphics, levelCountEx, 0, 0, 320, buttonSprites, true);
                drawTextAuto(recordValue, 2, 0, false);
            }
            break;

      case 10: // '\n'
            timeoutEnabled = false;
            if(!canUndo) {
                endPath(selectedUnit);
                screenId = 47;
                loopCount = 97;
                autoPlay = false;
                timerStart = (int)clockMillis;
                effectsEnabled = true;
                dragging = false;
                // With canUndo false, phase 9 runs its setup on the next frame.
                phase = 9;
                canUndo = false;
                fadeFlag = true;
            }
            break;
        
        case 13: // '\r'
            timeoutEnabled = false;
            if(spriteDone( 37)) {
                phase = 16;
                canUndo = false;
            }
            break;

        case 14: // '\016'
            timeoutEnabled = false;
            retryFlag = true;
            if(spriteDone(37)) {
                phase = 15;
                canUndo = false;
            }
            break;

        case 15: // '\017'
            timeoutEnabled = false;
            if(!canUndo) {
                World.actors[World.actorBase + 3].setAnimation(27);
                canUndo = true;
                // Leaving here means animation completion is checked from the next frame onward.
                break;
            }
            if(World.actors[World.actorBase + 3].isAnimationDone()) {
                World.actors[World.actorBase + 3].setAnimation(18);
                phase = 10;
                canUndo = false;
            }
            break;

        case 16: // '\020'
            timeoutEnabled = false;
            if(!canUndo) {
                World.actors[World.actorBase + 3].setAnimation(16);
                canUndo = true;
                break;
            }
            // The phase holds until holdResults is cleared.
            if(!holdResults) {
                resultsActive = false;
                phase = 17;
                canUndo = false;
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
            phase = nextPhase;
            canUndo = false;
        }
    }

    static int[] hitRect;
    static byte[] keyStates;
    static long clockMillis;
    static Graphics graphics;
    static boolean overlayVisible2;
    
    static int cash = 0;
    static int activeDamage;

	static boolean blinkState=false;
	
	static boolean bonusPending;
	static boolean bonusGiven;
	static boolean inputBlocked= false;
	static boolean promptShown;
	static boolean retryFlag;
	static boolean restartFlag;
	static boolean cleared;
	static boolean dirtyFlag;
	static boolean hudDrawn;
	static boolean fadeFlag;
	static boolean blinkOn;
	static boolean frameReady;
	static boolean itemsCleared;
	static boolean itemAnimating;
	static boolean transitionDone;
	static boolean transitionActive;
	static boolean phaseFlag;
	static boolean entityPositionSet;
	static boolean tickSeen;
	static boolean levelCleared;
	static boolean hudVisible;
	static boolean levelStarted;
	static boolean actionDone = false;
	static boolean panelClosed;
	static boolean holdResults;
	static boolean resultsActive;
	static boolean autoSave;
	static boolean skipRequested;
	static boolean useEntryPoints;
	static boolean recordReady;
	
	static int hudColor;
	static int buttonState;
	static int loadingTextId;
	static int loadProgress;
	static int phaseStartTime;
	static int resetCounter = 0;
	static int animStart;
	static int currentAnim;
	static int itemFrames;
	static int itemGap;
	static int messageStartTime;
	static int animCount;
	static int itemOffset;
	static int transitionStart2;
	static int clipTop;
	static int transitionTopColor;
	static int transitionBottomColor;
	/**
	 * Current step of the state machine in paintPhase; nextPhase is where the timeout sends it.
	 */
	static int phase;
	static int nextPhase;
	static int phaseTimeout;
	static int resultTextId;
	static int endTextId;
	static int entityX;
	static int entityY;
	static int slideX;
	static int slideY;
	static int timerStart;
	static int clearedLevels;
	static int lastLevel;
	static int scrollBase;
	static int listStart;
	static int levelCountEx;
	static int recordValue;
	static int animIndex;
	static int lastEntityFrame;
	/**
	 * The queue has four slots for drawPanel's search, and each slot is packed by setItem.
	 */
	static int[] animQueue;

}
