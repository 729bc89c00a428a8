/*
 * Moves and draws one board unit on an isometric tile grid. Its world position in pos is kept in
 * units where 64 equal one tile, and setPosition keeps LevelBuilder.cellOwners in step with the
 * tile it occupies. advance is called once per tick: it steps the unit a quarter tile at a time
 * and, after each whole tile, updates shared GameCanvas turn state and pulls the next route leg
 * through loadNextStep. predictPathFull runs the same route logic ahead of time and restores the
 * route fields afterwards. draw projects the unit to the screen, picks whether it is visible and
 * overlays its step count, bubble and timer markers.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit {

    /**
     * World coordinates x and y; shifting right by 6 gives the tile column and row, so a value of
     * 200 lies in tile 3.
     */
    int[] pos;
    byte[] typeIds;  // [0]=sprite id, [1]=tile owner key
    int[] clip;
    /**
     * Static, so every unit shares one array, and each constructor allocates it again; it holds
     * the last normalized world step direction.
     */
    static int[] dirVec;
    /**
     * Shared by all units like dirVec; it holds the last step direction projected through the
     * isometric axes and normalized.
     */
    static int[] moveVec;
    boolean initialized;
    boolean turnPending;
    boolean active;
    int dirX;
    int dirY;
    int tileX;
    int tileY;
    boolean moving;
    int walkSequence;
    boolean needsPath;
    /**
     * Row of LevelBuilder.routeTable that the next call to loadNextStep reads.
     */
    int pathIndex;
    int nextPathIndex;
    /**
     * Tiles left on the current route leg, from the low five bits of a routePartInfo entry, so at
     * most 31.
     */
    int stepsLeft;
    /**
     * Route direction code 0 to 7 from bits 5 to 7 of a routePartInfo entry; predictPathFull maps
     * it to a tile and screen delta.
     */
    int moveType;
    /**
     * World units covered on the current tile; advance treats 64 or more as arriving on a new
     * tile.
     */
    int distMoved;
    int targetX;
    int targetY;
    int hitCount;
    int prevHits;
    byte[] flags;
    int progress;
    // Steps of the current move still to walk, drawn over the unit;
    // progress is the star count toward progressGoal that the other files read.
    int stepCount;
    int shownStepCount;
    int[] screenPos;
    int spawnOffset;
    int waitTicks;
    int actionIndex;
    boolean spawned;
    int groupId;
    int cooldown;
    int bubbleId;
    int hitTarget;
    int carriedItem;
    boolean showBubble;
    boolean paused;
    boolean poisoned;
    boolean frozen;
    boolean stunned;
    boolean burning;
    boolean slowed;
    
    /**
     * Each cellOwners entry packs four 4-bit owner keys; this clears the first slot holding this
     * unit's key and leaves the other three slots untouched.
     */
    private void releaseTile(int tile) {
        for (int slot = 0; slot < 4; slot++) {
            if ((LevelBuilder.cellOwners[tile] >> slot * 4 & 0xf) == (typeIds[1] & 0xff)) {
                LevelBuilder.cellOwners[tile] &= ~(0xf << slot * 4);
                break;
            }
        }
    }

    /**
     * The order matters: the old tile is released before pos changes, because the tile index is
     * computed from pos. Release and claim happen on every call, even when the tile is unchanged.
     */
    final void setPosition(int x, int y) {
        releaseTile((pos[0] >> 6) + (pos[1] >> 6) * LevelBuilder.gridWidth);
        pos[0] = x;
        pos[1] = y;
        claimTile((pos[0] >> 6) + (pos[1] >> 6) * LevelBuilder.gridWidth);
    }


    /**
     * Stores the key in the lowest empty nibble. A zero nibble counts as empty, and if all four
     * slots are taken the unit is not recorded on that tile.
     */
    private void claimTile(int tile) {
        for (int slot = 0; slot < 4; slot++) {
            if ((LevelBuilder.cellOwners[tile] >> slot * 4 & 0xf) == 0) {
                int id = typeIds[1] & 0xff;
                LevelBuilder.cellOwners[tile] |= (id & 0xf) << slot * 4;
                break;
            }
        }
    }

    boolean showTimer;
    int bubbleStartTime;
    int lastTick;
    byte drawPhase;
    boolean hidden;

    /**
     * drawPhase steers clipping. Phases 0 and 3 recompute the sprite origin and pixel bounds.
     * Phase 3 then moves to 4, which shifts the origin down by the clip height, and phase 1 moves
     * to 2. In any nonzero phase drawing is clipped to the stored bounds.
     */
    final void draw(Graphics g) throws Exception {
        int[] iso = new int[]{0, 0};
        AnimatedSprite sp= GameCanvas.sprites[this.typeIds[0]];
        if (this.drawPhase == 0 || this.drawPhase == 3) {
            LevelBuilder.getIsoPosition(this.pos[0], this.pos[1], iso);
            // Sprite origins are fixed point with 8 fraction bits, so they are shifted left here,
            // and getBounds is shifted back to pixels just below.
            sp.posX = (iso[0] + 0 << 8);
            sp.posY = (iso[1] + 20 + 0 << 8);
            this.clip = sp.getBounds();
            this.clip[0] >>= 8;
            this.clip[1] >>= 8;
            this.clip[2] >>= 8;
            this.clip[3] >>= 8;
        }
        if (this.drawPhase == 1 || this.drawPhase == 3) {
        	 this.drawPhase+= 1;
        	if (this.drawPhase == 4) {
        		sp.posY+=(this.clip[3] - this.clip[1] << 8);
            }
        }
        // This relies on clip holding bounds from an earlier phase 0 or 3 pass when the phase is 1
        // or 2.
        if (this.drawPhase != 0) {
            g.setClip(this.clip[0], this.clip[1], this.clip[2] - this.clip[0], this.clip[3] - this.clip[1]);
        }
       
        // Units whose bounds miss the rectangle given by 0, 20, 240, 280 skip all drawing, markers
        // and renderInFrontOfUnit.
        if (LevelBuilder.overlapsRect(this.clip[0], this.clip[1], this.clip[2], this.clip[3], 0, 20, 240, 280 * 1)) {
            // An active unit is never drawn here. An inactive one always draws once frameCounter
            // reaches 24. Before that, it draws if its id is listed in lastLevelBlock outside an
            // explosion, or listed in secondLevelBlock during an explosion or in state 33, or if it is a
            // non-player sprite. The list test answers false for a listed id, as GameCanvas's
            // notContains does, so the negated call means "listed".
            if (!(this.active) && ((GameCanvas.frameCounter < (2 * 12) && ((!(GameCanvas.notContains(GameCanvas.lastLevelBlock, this.typeIds[0] - 1)) && !(GameCanvas.levelReady)) || (!(GameCanvas.notContains(GameCanvas.secondLevelBlock, this.typeIds[0] - 1)) && (GameCanvas.levelReady || GameCanvas.screenId == 33)) || (this.typeIds[0] > GameCanvas.unitCount + GameCanvas.fadeStep))) || (GameCanvas.frameCounter >= (2 * 12)))) {
                if (GameCanvas.screenId == 35) {
                     this.hidden = false;
                }
                if (!(GameCanvas.levelReady)) {
                     // Ids above unitCount plus fadeStep are non-player sprites. They appear
                     // only when LevelBuilder.currentLevel matches one of the separator bytes.
                     if (this.typeIds[0] > GameCanvas.unitCount + GameCanvas.fadeStep) {
                         boolean found = false;
                        for (int k = 0; k < LevelBuilder.extraUnitLevels.length; k++) {
                            if (LevelBuilder.extraUnitLevels[k] == LevelBuilder.currentLevel) {
                                 found = true;
                                 break;
                            }
                        }
                        if (found) {
                             if (!(this.hidden) && GameCanvas.unitsVisible) {
                                 sp.draw(g);
                            }
                             // advance runs even when the unit is hidden or sprites are switched
                             // off, so the animation keeps its timing.
                             sp.advanceFrame();
                        }
                    } else {
                         if (!(this.hidden) && GameCanvas.unitsVisible) {
                             sp.draw(g);
                        }
                         sp.advanceFrame();
                    }
                } else {
                     // During an explosion only units flagged in GameCanvas.cutsceneActorShown are drawn or
                     // animated.
                     if (GameCanvas.cutsceneActorShown[this.typeIds[0]]) {
                         if (!(this.hidden) && GameCanvas.unitsVisible) {
                             sp.draw(g);
                        }
                         sp.advanceFrame();
                    }
                }
            }
            if (this.stepCount > 0 && (!(GameCanvas.progressHidden)) && GameCanvas.screenId != 43 && GameCanvas.showStepCounter && GameCanvas.screenId != 35) {
                this.drawStepCount(g);
            }
            if (this.showBubble) {
                 // In full-screen marker mode the clip opens to the whole 240 by 320 screen, and
                 // the last computed screenPos is reused without refreshing it.
                 if (!(GameCanvas.markerFullScreen)) {
                     this.updateScreenPos();
                }else{
                    g.setClip(0, 0, 240, 320);
                }
                 GameCanvas.drawActionIcon(this.bubbleId, this.screenPos[0], this.screenPos[1] - (!(GameCanvas.markerFullScreen) ? 50 : 15) - GloftDEHO.fromFixed(GloftDEHO.lookupCos(GameCanvas.swayAngle) * 20));
            }
            if (this.showTimer) {
                 this.updateScreenPos();
                // The timer phase grows from 0 to 128 over 300 elapsed units and then stays at
                // 128. For example, 150 elapsed gives 64, and the marker follows a cosine over
                // that range.
                int phase = 128 * GameCanvas.elapsedSince(this.bubbleStartTime) / 300;
                if (phase > 128) {
                     phase = 128;
                }
                GameCanvas.drawActionIcon(this.bubbleId, this.screenPos[0], this.screenPos[1] - 50 - GloftDEHO.fromFixed(GloftDEHO.lookupCos(phase) * 20));
            }
            LevelBuilder.renderInFrontOfUnit(g, this);
        }
        // Restores the play-area clip that the per-unit clip, or the full-screen bubble, replaced.
        if (this.drawPhase != 0 || (this.showBubble && GameCanvas.markerFullScreen)) {
            g.setClip(0, 20, 240, 280);
        }
        
    }
    
    /**
     * slotIndex equals group. Sprites from the alternate set are built in slot 16 plus group.
     */
    Unit(int spriteIndex, int group, boolean altSet, int extra) {
        int slotIndex = 0 + group;
        pos= new int[2];
        pos[0] = 0;pos[1] = 0;
        typeIds= new byte[2];
        dirVec= new int[2];
        moveVec= new int[2];
        // If the source slot is empty the constructor returns early. typeIds then stay zero and
        // reset never runs, so flags and screenPos stay null.
        if (GameCanvas.buttons[slotIndex] == null) {
             return;
        }
        try {
            if (!(altSet)) {
                 GameCanvas.createSprite(0 + group, spriteIndex, GameCanvas.buttons, GameCanvas.sprites);
            } else {
                 GameCanvas.createSprite(0 + 16 + group, spriteIndex, GameCanvas.buttons, GameCanvas.sprites);
            }
        } catch (Exception ex) {
             // A failed sprite creation is only printed, and construction goes on with whatever
             // GameCanvas.sprites holds for this id.
             ex.printStackTrace();
        }
        // Both ids come from spriteIndex, so the sprite index also serves as the tile owner key
        // and as the actionWeights index plus one.
        this.typeIds[1] = (byte) (spriteIndex);
        this.typeIds[0] = (byte) (spriteIndex);
         AnimatedSprite sprite = GameCanvas.sprites[this.typeIds[0]];
        if (this.typeIds[0] > (GameCanvas.unitCount + GameCanvas.fadeStep)) {
             sprite.setSequence(0);
        }
         this.reset(group, extra);
    }

    /**
     * Sets the combat, status and marker fields back to their starting values and allocates new
     * flags and screenPos arrays. spawnOffset becomes 19 plus group, and bubbleId and hitTarget
     * become -1.
     */
    private void reset(int group, int extra) {
        this.active = false;
        this.initialized = false;
         AnimatedSprite sprite = GameCanvas.sprites[this.typeIds[0]];
         sprite.setSequence(0);
         this.hitCount = 0;
         this.prevHits = this.hitCount;
        if (this.flags != null) {
             this.flags = null;
        }
         this.flags = new byte[3];
        for (int idx = 0; idx < this.flags.length; idx++) {
             this.flags[idx] = 0;
        }
         this.stepCount = 0;
        // The first step loads route row 0 (pathIndex 0), the route from the start cell.
         this.needsPath = true;
        if (this.screenPos != null) {
             this.screenPos = null;
        }
         this.screenPos = new int[2];
        this.screenPos[0] = 0;
        this.screenPos[1] = 0;
         this.spawnOffset = 19 + group;
         this.waitTicks = 0;
         this.groupId = group;
         this.actionIndex = 0;
         this.spawned = false;
         this.cooldown = 0;
         this.bubbleId = -1;
         this.hitTarget = -1;
         this.showBubble = false;
         this.paused = false;
         this.poisoned = false;
         this.stunned = false;
         this.burning = false;
         this.slowed = false;
    }
    

    private void moveStep(int dx, int dy, int sequence, int transform, boolean trackDistance, boolean avoidBlocked, boolean limitDistance) throws Exception {
        moveStepChecked(dx, dy, sequence, transform, trackDistance, avoidBlocked, limitDistance, false);
    }

    /**
     * Each call moves by 16 world units, a quarter tile, on every axis whose delta is nonzero,
     * whatever the size of dx and dy. The deltas are used only for their sign and for the
     * direction vectors. With stayInPlace the position stays put, but the sequence and vectors
     * still update.
     */
    private void moveStepChecked(int dx, int dy, int sequence, int transform, boolean trackDistance, boolean avoidBlocked, boolean limitDistance, boolean stayInPlace) throws Exception {
         AnimatedSprite sprite = GameCanvas.sprites[this.typeIds[0] & 0xff];
         sprite.setSequence(sequence);
         sprite.transform = transform;
         int newX = 0;
         int newY = 0;
        if (!(stayInPlace)) {
             newX = this.pos[0] + (dx == 0 ? 0 : dx / Math.abs(dx) * 16000) / 1000;
             newY = this.pos[1] + (dy == 0 ? 0 : dy / Math.abs(dy) * 16000) / 1000;
        } else {
             newX = this.pos[0];
             newY = this.pos[1];
        }
        // Distance counts the x change when x moved and the y change otherwise, so a diagonal step
        // adds 16, not about 22. The square-root branch sees only a zero move and adds 0.
        if (trackDistance) {
            if (newX != this.pos[0]) {
                 this.distMoved = this.distMoved + Math.abs(newX - this.pos[0]);
            } else if (newY != this.pos[1]) {
                 this.distMoved = this.distMoved + Math.abs(newY - this.pos[1]);
            } else {
                 this.distMoved = this.distMoved + GloftDEHO.integerSqrt((long) ((newX - this.pos[0]) * (newX - this.pos[0]) + (newY - this.pos[1]) * (newY - this.pos[1])));
            }
        }
        // With limitDistance the move happens only while distMoved, already raised above, stays at
        // 64 or less.
        if (!(avoidBlocked)) {
            if (!(limitDistance)) {
                 this.setPosition(newX, newY);
            } else if (!(limitDistance) || (limitDistance && (this.distMoved <= 64))) {
                 this.setPosition(newX, newY);
            }
        } else if (!(LevelBuilder.isBlockedArea(newX, newY, 32))) {
             this.setPosition(newX, newY);
        } else if (!(LevelBuilder.isBlockedArea(newX, this.pos[1], 32))) {
             this.setPosition(newX, this.pos[1]);
        } else if (!(LevelBuilder.isBlockedArea(this.pos[0], newY, 32))) {
             this.setPosition(this.pos[0], newY);
        }
         this.dirVec[0] = dx;
         this.dirVec[1] = dy;
         LevelBuilder.normalizeVector(this.dirVec);
         // Projects the step through the isometric axis tables, shifted right by 6, before
         // normalizing.
         this.moveVec[0] = (dx * LevelBuilder.isoStepX[0] + dy * LevelBuilder.isoStepY[0] >> 6);
         this.moveVec[1] = (dx * LevelBuilder.isoStepX[1] + dy * LevelBuilder.isoStepY[1] >> 6);
         LevelBuilder.normalizeVector(this.moveVec);
    }

   
    /**
     * direction picks one of eight preset deltas the first time after initialized is cleared.
     * walkSequence is passed to moveStep as the sprite sequence. Four calls of 16 units finish a
     * tile, and then the arrival block runs.
     */
    final void advance(int direction) throws Exception {
        if (!(this.initialized)) {
            this.initialized = true;
             this.tileX = this.pos[0] >> 6;
             this.tileY = this.pos[1] >> 6;
            switch(direction)  {
                case 0:
                     this.dirX = 0x77;
                     this.dirY = 0;
                     this.walkSequence = 4;
                    break;
                case 1:
                     this.dirX = 0x55;
                     this.dirY = -85;
                     this.walkSequence = 8;
                    break;
                case 2:
                     this.dirX = 0;
                     this.dirY = -119;
                     this.walkSequence = 8;
                    break;
                case 3:
                     this.dirX = -128;
                     this.dirY = -128;
                     this.walkSequence = 6;
                    break;
                case 4:
                     this.dirX = -119;
                     this.dirY = 0;
                     this.walkSequence = 6;
                    break;
                case 5:
                     this.dirX = -85;
                     this.dirY = 0x55;
                     this.walkSequence = 1;
                    break;
                case 6:
                     this.dirX = 0;
                     this.dirY = 0x77;
                     this.walkSequence = 1;
                    break;
                case 7:
                     this.dirX = 0x80;
                     this.dirY = 128;
                     this.walkSequence = 4;
                    break;
            }
        }
        if (this.distMoved >= 64) {
            // Arriving on LevelBuilder.startX and startY counts a pass in actionWeights for this
            // unit's key.
            if (this.pos[0] >> 0x6 == LevelBuilder.startX && this.pos[1] >> 0x6 == LevelBuilder.startY) {
                 GameCanvas.actionWeights[this.typeIds[1] - 1]++;
            }
             this.initialized = false;
             this.moving = false;
             this.distMoved = 0;
             GameCanvas.moveFinished = true;
             AnimatedSprite s = GameCanvas.sprites[this.typeIds[0] & 0xff];
            // Snaps to the tile centre, tile times 64 plus 32. halfStepParity flips at the end of
            // each arrival while resultDelay is not 0, so the snap runs on alternate arrivals.
            if (GameCanvas.halfStepParity) {
                 this.targetX = ((this.pos[0] >> 0x6) << 6) + 32;
                 this.targetY = ((this.pos[1] >> 0x6) << 6) + 32;
                 this.setPosition(this.targetX, this.targetY);
            }
             this.stepsLeft--;
             GameCanvas.resultDelay--;
             GameCanvas.stepCountChanged = true;
            // Every second tile, when resultDelay becomes even (for example 5 drops to 4),
            // stepCount drops by one and timer 10 restarts, which makes drawStepCount show the
            // change.
            if (GameCanvas.resultDelay % 2 == 0) {
                 this.stepCount--;
                 GameCanvas.openMenu(10);
                if (GameCanvas.stepGoldDrain) {
                     GameCanvas.spendGold(GameCanvas.playerIndex, 1, true);
                }
                if (GameCanvas.stepGoldBonus) {
                     GameCanvas.addGold(GameCanvas.playerIndex, 1);
                }
            }
            // When the leg ends on a row with more than one branch, the choice index is reset,
            // lastMessage is raised and the branch prompt is set up. The method returns early when the
            // current player has not answered.
            if (this.stepsLeft == 0) {
                 this.needsPath = true;
                 this.pathIndex = this.nextPathIndex;
                if (LevelBuilder.routeTable[this.pathIndex].length != 1) {
                     GameCanvas.forcedDirection = 0;
                     GameCanvas.lastMessage = true;
                    if (GameCanvas.stopMusicAtBranch) {
                         GloftDEHO.stopPlayer();
                         GloftDEHO.stopAllMusic();
                    }
                     GameCanvas.branchPromptShown = true;
                     GameCanvas.centerView(2, true);
                     GameCanvas.showSoftKeys = true;
                     GameCanvas.resetCursor(true);
                     LevelBuilder.setBranchArrow(this.typeIds[0] & 0xff);
                     s.setSequence(0);
                    if (!GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                        return;
                    }
                }
            }
            // The next leg loads right away only while resultDelay is not 0 and lastMessage is false. A branch
            // row leaves it true until loadNextStep clears it.
            if (GameCanvas.resultDelay != 0 && (GameCanvas.lastMessage ? 1 : 0) != 1) {
                 this.moving = true;
                 this.updateLogic();
            }
            
            // With resultDelay at 0 the unit stops in sequence 0, and this call takes no step.
            if (GameCanvas.resultDelay == 0) {
                 s.setSequence(0);
                 return;
            } else {
                 GameCanvas.halfStepParity = !(GameCanvas.halfStepParity);
            }
        }
        if (!(this.turnPending)) {
             this.moveStep(this.dirX, this.dirY, this.walkSequence, 0, true, false, true);
        } else {
             this.moveStepChecked(this.dirX, this.dirY, this.walkSequence, 0, true, false, true, true);
             this.turnPending = false;
        }
    }

   

    final void updateLogic() {
         this.loadNextStep(false);
    }

    /**
     * Runs only when needsPath is set. A routeTable entry keeps the next row index in bits 8 to 15
     * and a routePartInfo index in the low byte. For example, entry 0x0305 gives nextPathIndex 3 and
     * tile 5.
     */
    final void loadNextStep(boolean randomChoice) {
        if (this.needsPath) {
             int tile = 0;
             this.turnPending = true;
             this.needsPath = false;
            if (LevelBuilder.routeTable[this.pathIndex].length == 1) {
                 this.nextPathIndex = LevelBuilder.routeTable[this.pathIndex][0] >> 8 & 0xff;
                 tile = LevelBuilder.routeTable[this.pathIndex][0] & 0xff;
                 this.moveType = LevelBuilder.routePartInfo[tile] >> 5 & 7;
                 this.stepsLeft = LevelBuilder.routePartInfo[tile] & 31;
            } else {
                // Without randomChoice the branch index already in GameCanvas.forcedDirection is used.
                // Otherwise a random index is drawn, or, when branchBitIndex is set, bit branchBitIndex of
                // branchBits picks branch 0 or 1 and branchBitIndex moves on.
                if (randomChoice) {
                    if (GameCanvas.branchBitIndex == -1) {
                         GameCanvas.forcedDirection = GloftDEHO.randomRange(0, LevelBuilder.routeTable[this.pathIndex].length);
                    } else {
                         GameCanvas.forcedDirection = GameCanvas.branchBits >> GameCanvas.branchBitIndex & 1;
                         GameCanvas.branchBitIndex++;
                    }
                }
                 this.nextPathIndex = LevelBuilder.routeTable[this.pathIndex][GameCanvas.forcedDirection] >> 8 & 0xff;
                 tile = LevelBuilder.routeTable[this.pathIndex][GameCanvas.forcedDirection] & 0xff;
                 this.moveType = LevelBuilder.routePartInfo[tile] >> 5 & 7;
                 this.stepsLeft = LevelBuilder.routePartInfo[tile] & 31;
                 GameCanvas.lastMessage = false;
            }
        }
    }
    
 

    /**
     * The wrappers always take the first branch and leave slot seeking off.
     */
    final int[] predictPath(int steps, boolean checkHazards) {
        return this.predictPathTo(steps, checkHazards, 0, false, 0, 0, 0);
    }

    final int[] predictPathFrom(int steps, boolean checkHazards, int choice) {
        return this.predictPathTo(steps, checkHazards, choice, false, 0, 0, 0);
    }

    final int[] predictPathTo(int steps, boolean checkHazards, int choice, boolean seekCell, int cellX, int cellY, int slot) {
        return this.predictPathFull(steps, checkHazards, choice, seekCell, cellX, cellY, slot, false);
    }

    // Simulates the route ahead without changing the unit's state and returns the screen offset reached.
    final int[] predictPathFull(int steps, boolean checkHazards, int choice, boolean seekCell, int cellX, int cellY, int slot, boolean fromSlot) {
        // Saves every route field and the shared choice and lastMessage flags that loadNextStep
        // changes, so the simulation below can run the real logic and then undo it.
        boolean needsPath = this.needsPath;
        int pathIndex = this.pathIndex;
        int savedChoice = GameCanvas.forcedDirection;
        int nextPathIndex = this.nextPathIndex;
        int moveType = this.moveType;
        int stepsLeft = this.stepsLeft;
        boolean savedLastMessage = GameCanvas.lastMessage;
        int stepX = 0;
        int stepY = 0;
        int dx = 0;
        int dy = 0;
        
        int startTileX;
        int startTileY;
        int curX;
        int curY;
        if (!seekCell && !fromSlot) {
             startTileX = this.pos[0] >> 6;
             curX = startTileX;
             startTileY = this.pos[1] >> 6;
             curY = startTileY;
        } else if (fromSlot) {
             startTileX = LevelBuilder.slotCells[slot] >> 8 & 255;
             curX = startTileX;
            startTileY = LevelBuilder.slotCells[slot] & 255;
            curY = startTileY;
            if (this.stepsLeft == 0) {
                 this.needsPath = true;
                 this.pathIndex = this.nextPathIndex;
            }
             this.loadNextStep(true);
             this.stepsLeft--;
        } else {
             // Seeking starts from the level start cell and clears searchDone so the caller can
             // tell whether the target was reached.
             LevelBuilder.searchDone = false;
             startTileX = LevelBuilder.startX;
             curX = startTileX;
             startTileY = LevelBuilder.startY;
             curY = startTileY;
        }
        int moves = 0;
        
        // Each step forces the branch choice given in choice, or makes it random when choice is -1.
        // The screen offset adds up per move type. For example, types 0, 0 and 1 give 64, 16.
        for (int i = 0; i < steps; i++) {
             GameCanvas.forcedDirection = choice;
            moves++;
            if (this.stepsLeft == 0) {
                 this.needsPath = true;
                 this.pathIndex = this.nextPathIndex;
            }
             this.loadNextStep((choice == -1 ? 1 : 0) != 0);
            switch(this.moveType)  {
                case 0:
                    stepX = stepX + 16;
                    stepY = stepY + 8;
                    dx++;
                    break;
                case 1:
                    stepX = stepX + 32;
                    dx++;
                    dy--;
                    break;
                case 2:
                    stepX = stepX + 16;
                    stepY = stepY - 8;
                    dy--;
                    break;
                case 3:
                    stepY = stepY - 16;
                    dx--;
                    dy--;
                    break;
                case 4:
                    stepX = stepX - 16;
                    stepY = stepY - 8;
                    dx--;
                    break;
                case 5:
                    stepX = stepX - 32;
                    dx--;
                    dy++;
                    break;
                case 6:
                    stepX = stepX - 16;
                    stepY = stepY + 8;
                    dy++;
                    break;
                case 7:
                    stepY = stepY + 16;
                    dx++;
                    dy++;
                    break;
            }
            if (seekCell && cellX == curX + dx && cellY == curY + dy) {
                 LevelBuilder.searchDone = true;
                 // Packs the route state at the target into one int. needsPath goes in bit 0,
                 // pathIndex in bits 1 to 6, nextPathIndex in bits 7 to 12, moveType in bits 13 to 15,
                 // stepsLeft in bits 16 to 23 and resultDelay in bits 24 to 31.
                 LevelBuilder.slotFlags[slot] = (this.needsPath ? 1 : 0) | (this.pathIndex & 0x3F) << 1 | (this.nextPathIndex & 0x3F) << 7 | (this.moveType & 7) << 13 | (this.stepsLeft & 0xFF) << 16 | (GameCanvas.resultDelay & 0xFF) << 24;
                break;
            } else if (fromSlot && i == steps - 1 && curX + dx == cellX && curY + dy == cellY) {
                 LevelBuilder.searchFound = true;
            }
            // In hazard mode a blocked cell ends the walk before its step is counted. A kind 5
            // slot and another player's tile record their step numbers in hudX and selectedOption. These
            // GameCanvas flags are not restored afterwards.
            if (checkHazards) {
                int cx = curX + dx;
                int cy = curY + dy;
                if (LevelBuilder.isRouteCellBlocked(cx, cy)) {
                    break;
                }
                if (LevelBuilder.slotKindAt(cx, cy) == 5) {
                    GameCanvas.approachingGoal = true;
                    GameCanvas.hudX = moves;
                }
                for (int p = 1; p <= GameCanvas.unitCount; p++) {
                    if (p != GameCanvas.playerIndex && cx == GameCanvas.units[p].pos[0] >> 6 && cy == GameCanvas.units[p].pos[1] >> 6) {
                        GameCanvas.baseIndex = true;
                        GameCanvas.activeUnit = p;
                        GameCanvas.selectedOption = moves;
                    }
                }
            }
            this.stepsLeft--;
        }
        this.needsPath = needsPath;
        this.pathIndex = pathIndex;
        GameCanvas.forcedDirection = savedChoice;
        this.nextPathIndex = nextPathIndex;
        this.moveType = moveType;
        this.stepsLeft = stepsLeft;
        GameCanvas.lastMessage = savedLastMessage;
        return new int[]{stepX, stepY};
    }

    /**
     * Eight dx, dy pairs in move type order, matching the tile deltas predictPathFull applies for
     * types 0 to 7.
     */
    static byte[] dirOffsets = new byte[]{1, 0, 1, -1, 0, -1, -1, -1, -1, 0, -1, 1, 0, 1, 1, 1};

    /**
     * While stepCount is unchanged, frame 39 plus stepCount is shown. After a change, frame 26
     * plus the previous value shows until timer 10 expires, and then the new value is committed.
     */
    private void drawStepCount(Graphics g) throws Exception {
         this.updateScreenPos();
        if (this.stepCount == this.shownStepCount && !GameCanvas.progressChanged) {
             GameCanvas.drawSprite(g, 10, 39 + this.stepCount, this.screenPos[0], this.screenPos[1] - 50, GameCanvas.buttonSprites, true);
        } else {
             GameCanvas.drawSprite(g, 10, 26 + this.shownStepCount, this.screenPos[0], this.screenPos[1] - 50, GameCanvas.buttonSprites, true);
            if (GameCanvas.spriteDone(10)) {
                 GameCanvas.openMenu(10);
                 this.shownStepCount = this.stepCount;
                 GameCanvas.progressChanged = false;
                return;
            }
        }
    }

    /**
     * Uses the same 20-pixel downward offset as draw. When the group's touchMaskA flag is set,
     * the marker also moves 12 pixels sideways and 5 vertically, with the signs chosen by the pair
     * of facing sequences 9 to 16 the sprite is in.
     */
    final void updateScreenPos() {
        int offsetX = 0;
        int offsetY = 0;
         this.screenPos[0] = 0;
         this.screenPos[1] = 0;
         LevelBuilder.getIsoPosition(this.pos[0], this.pos[1], this.screenPos);
         this.screenPos[0] += 0;
         this.screenPos[1] += 20;
        if (GameCanvas.touchMaskA[this.groupId]) {
             AnimatedSprite s = GameCanvas.sprites[this.typeIds[0]];
            if (s.sequence != 9 && s.sequence != 10) {
                if (s.sequence == 11 || s.sequence == 12) {
                     offsetX = 12;
                     offsetY = 5;
                } else if (s.sequence == 13 || s.sequence == 14) {
                     offsetX = -12;
                     offsetY = 5;
                } else if (s.sequence == 15 || s.sequence == 16) {
                     offsetX = -12;
                     offsetY = -5;
                }
            } else {
                 offsetX = 12;
                 offsetY = -5;
            }
        }
         this.screenPos[0] += offsetX;
         this.screenPos[1] += offsetY;
    }

    

     /**
      * Starts the rising timer marker only once. Later calls keep the first bubbleStartTime, so the
      * animation is not restarted.
      */
     final void startBubbleTimer() {
        if (!(this.showTimer)) {
             this.showTimer = true;
             this.bubbleStartTime = (int) GameCanvas.clockMillis;
        }
    }


    // Per-player board state. money is the coin balance (saved at record bytes 56/60),
    // moneyEarned the coins collected this level (read by computeStats), energy and supplies the other two saved counters (bytes 64/68 and 80/84).
    int money, moneyEarned, energy, supplies;
    // done is saved with the match (bytes 88/89); marked and armed are set by cards 17 and 11
    // (applyAction); attacked, canAct, defended, healed and guarded are cleared by resetUnits.
    boolean done, marked, armed, attacked, canAct, defended, healed, guarded;

    // Reset for units 1..unitCount at the end of the level load (load step 9).
    boolean visible;
    int frameIndex, offsetX;

    // Per-player board state of play (turn effects, held items, trap).
    int effectDuration, savedEffectDuration, stepsTotal;
    boolean effectLocked, trapped, airborne, boosted, hasBoostItem, hasLuckItem, placed;
}
