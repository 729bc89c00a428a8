import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding shared static state for the camera, sprite loading, text layout, the off-screen
 * marker arrow and screen transitions. All screen math assumes a 240x320 display.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static String loadingText;
    static int frameCounter;
    static int[] intBuffer;
    static byte[][] dataBlocks;
    static int menuSelection;
    static boolean soundEnabled;
    static Tile[] units;
    static Sprite2[] sprites;
    // camera target position
    static int lastKey = -1;
    static int cameraTargetY = -1;
    static int currentSceneId = 0;
    static Sprite[] buttons;
    static Sprite[] layerSprites;
    static Sprite2[] effectSprites;
    static Sprite2[] buttonSprites;
    static Sprite[] labelSprites;
    static Image[] hudImages;
    static Image[] images;
    static boolean dirty;
    static int selectedIndex;
    static int unitCount;
    static int fadeStep;
    static int enemyCount;
    static boolean levelComplete;
    static int panelX;
    static int panelY;
    static boolean animating;
    static int loadProgress;
    static short[] collisionData;
    static boolean inputLocked;
    static int cursorIndex;
    static int animTicks;
    static int pulseValue;
    static boolean paused = false;
    static int menuIndex = 0;
    static int transitionStart = 0;
    static int transitionType = 0;
    static int waveOffset = 0;
    static byte[] byteBuffer;
    static int activeGroup = -1;
    static boolean loadingGroup = false;
    static int dataBufferPos;
    static byte[] paletteData;
    static boolean transitionActive;
    static boolean transitionPending;
    static int nextState;
    static int selectedItem;
    static byte[] dataBuffer;
    static int loadStep;
    static int startTime3;
    static Graphics graphics;
    static long clockMillis;

    static final void initLevel(boolean load) {
    	
    	dirty = false;
    	// Loading starts progress at 0; otherwise progress is set to 100.
    	if (load) {
    		loadProgress = 0;
    	} else {
    		loadProgress = 100;
    	}
    	levelComplete = false;
    	World.resetLevelState();

    	// Saved progress is applied after the level state reset and before layers, objects and
    	// actors are built.
    	if (load) {
    		World.loadSavedProgress();
    	}
    	World.initLayers();
    	World.initObjects();
    	World.initActors();
    } 

    // move the camera toward its target, or retarget it for the given follow mode
    static final void handleInput(int mode, int f) {
    	if (!World.cameraFollowEnabled) {
    		return;
    	}
        int[] centerCoords = { 0, 0 };
        World.mapToScreen((units[f]).mapPos[0], (units[f]).mapPos[1], centerCoords);
        Sprite2 sprite = null;
        short[] mapBounds = null;

        if (dirty && !World.snapCamera) {
            int dx = (lastKey - World.cameraX);
            int dy = (cameraTargetY - World.cameraY);
            int len = GloftDEHO.sqrt((long) ((dx * dx) + (dy * dy)));
            // Within 16 pixels the camera snaps to the target and easing stops. This also keeps
            // len above zero for the divisions below.
            if (len < 16) {
                World.cameraX = lastKey;
                World.cameraY = cameraTargetY;
                dirty = false;
            } else {
                // Unit vector in 8.8 fixed point, scaled to a 16-pixel step. Example: dx 300, dy
                // 400, len 500 give sx 153 and sy 204, so the step is (2448>>8, 3264>>8) = (9,
                // 12). Since len is at least 16 here, the step never overshoots the target.
                int sx = (dx << 8) / len;
                int sy = (dy << 8) / len;
                int rmul = 16;
                int dist = sx * rmul;
                int wmul = 16;
                int spd = sy * wmul;
                World.cameraX += (dist >> 8);
                World.cameraY += (spd >> 8);
            }
        } else if (mode == 0) {
            int nx = World.regionAt(centerCoords);

            if (World.snapCamera || nx != -1) {
                int mapIdx = World.cameraPointAt(centerCoords);
                if (mapIdx != -1) {
                    mapBounds = World.mapObjects[mapIdx];
                    // Retargets only when both coordinates differ from the current target.
                    if (mapBounds[1] != lastKey && mapBounds[2] != cameraTargetY) {
                        lastKey = mapBounds[1];
                        cameraTargetY = mapBounds[2];
                        dirty = true;
                    }
                }

                // A snap jumps straight to the found camera point, or clears the target to -1 when
                // none was found. The snap request is consumed here.
                if (World.snapCamera) {
                    World.lastCameraX = -10000;
                    World.lastCameraY = -10000;

                    if (mapBounds != null) {
                        lastKey = mapBounds[1];
                        cameraTargetY = mapBounds[2];
                        World.cameraX = lastKey;
                        World.cameraY = cameraTargetY;
                    } else {
                        lastKey = -1;
                        cameraTargetY = -1;
                    }

                    World.snapCamera = false;
                }
            }
        } else if (mode == 1) {
            int[] newPos2 = { 0, 0 };
            sprite = sprites[f];
            int x3 = sprite.posX >> 8;
            newPos2[0] = x3;
            int y3 = sprite.posY >> 8;
            newPos2[1] = (y3 - 20);

            // Sprite positions are 8.8 fixed point. While animating, a sprite at or past these
            // margins of the 240x320 screen calls centerView(2, false).
            if (((newPos2[0] <= 5) || (newPos2[0] >= 235) || ((newPos2[1] - 40) <= 5) || (newPos2[1] >= 275)) && animating) {
                centerView(2, false);
            }

            if (World.snapCamera) {
                World.lastCameraX = -10000;
                World.lastCameraY = -10000;
                World.cameraX = lastKey;
                World.cameraY = cameraTargetY;
                World.snapCamera = false;
                dirty = false;
            }
        } else if (mode == 2) {
            int[] newPos3 = { 0, 0 };
            sprite = sprites[f];
            int x3 = sprite.posX >> 8;
            newPos3[0] = (x3 + World.cameraX);
            int y3 = sprite.posY >> 8;
            newPos3[1] = ((y3 + World.cameraY) - 20);

            // Retargets when both target coordinates change, or always on a snap request. 120 and
            // 160 are half of the 240x320 screen, so the sprite ends up centred.
            if (((lastKey != (newPos3[0] - 120)) && (cameraTargetY != (newPos3[1] - 160)))
                    || World.snapCamera) {
                lastKey = (newPos3[0] - 120);
                cameraTargetY = (newPos3[1] - 160);
                dirty = true;
            }

            if (World.snapCamera) {
                World.lastCameraX = -10000;
                World.lastCameraY = -10000;
                World.cameraX = lastKey;
                World.cameraY = cameraTargetY;
                World.snapCamera = false;
                dirty = false;
            }
        }
    }

    static final void centerOnSprite(int f){
    	centerOnSpriteOffset(f,0);
    }
    
    static final void centerOnSpriteOffset(int f, int offsetY){
        int[] pt = { 0, 0 };
       World.mapToWorld((units[f]).mapPos[0], (units[f]).mapPos[1], pt);
       // Centres the unit on the 240x320 screen; offsetY moves the view up.
       World.cameraX = pt[0] - 120;
       World.cameraY = pt[1] - 160 - offsetY;
       // Every direct camera jump also sets lastCameraX/Y to -10000, makes the target equal the
       // camera, and clears dirty so no easing continues.
       World.lastCameraX = -10000;
       World.lastCameraY = -10000;
       lastKey = World.cameraX;
       cameraTargetY = World.cameraY;
       dirty = false;
    }

    // tile coordinates are scaled by 64 before conversion
    static final void centerOnTile(int x, int y, int pt3) {
    	int[] pt={0,0};    	
    	// Tile coordinates are multiplied by 64. The 20 moves the view down and pt3 moves it back
    	// up.
    	World.mapToScreen(x<< 6,y<< 6,pt);
    	pt[0]+=World.cameraX;
    	pt[1]+=World.cameraY;

        World.lastCameraX = -10000;
        World.lastCameraY = -10000;
        World.cameraX = pt[0] - 120;
        World.cameraY = pt[1] - 160 + 20 - pt3;
        
        lastKey = World.cameraX;
        cameraTargetY = World.cameraY;
        dirty = false;
       
    } 

    // scroll the screen to view a specific rectangle, with padding
    static final void scrollToRect(int index, int width, int height) {
        // The rectangle is width pixels wide, centred horizontally on the unit, with its bottom at
        // the unit's screen y and 20 pixels added to its height. The camera moves only as far as
        // needed to bring it on screen.
        height += 20;
        units[index].updateScreenPos();

        int rectPosX = World.cameraX + (units[index].screenPos[0] - width / 2);
        int rectPosY = World.cameraY + (units[index].screenPos[1] - height);

        if (rectPosX + width >= World.cameraX + 240) {
            World.cameraX += rectPosX + width - (World.cameraX + 240);
        } else if (rectPosX <= World.cameraX) {
            World.cameraX = rectPosX;
        }
        if (rectPosY + height >= World.cameraY + 320) {
            World.cameraY += rectPosY + height - (World.cameraY + 320);
        } else if (rectPosY <= World.cameraY) {
            World.cameraY = rectPosY;
        }

        World.lastCameraX = -10000;
        World.lastCameraY = -10000;
        lastKey = World.cameraX;
        cameraTargetY = World.cameraY;
        dirty = false;
        // The next handleInput call consumes this snap and jumps instead of easing.
        World.snapCamera = true;
    }

    static final void restoreCamera(){
		World.lastCameraX = -10000;
		World.lastCameraY = -10000;
		World.cameraX = panelX;            
		World.cameraY = panelY;            
		lastKey = World.cameraX;
		cameraTargetY = World.cameraY;
		dirty = false;
    }

    static final void moveToMarker(int offset) {
        short[] mapEntry = null;
        short[] spritePos = null;
        int k = 0;
        for (k = 0; (k < World.mapObjectCount); k++) {
            mapEntry = World.mapObjects[k];
            // Every entry of type 28 is handled, so the last one wins. k + offset must be a valid
            // entry.
            if (mapEntry[0] == 28) {
                spritePos = World.mapObjects[k + offset];
                World.cameraX = spritePos[1]; 
                World.cameraY = spritePos[2];
                lastKey = World.cameraX;
                cameraTargetY = World.cameraY;
                World.lastCameraX = -10000;
                World.lastCameraY = -10000;
                dirty = false;
            }
        }
    }

    static final void loadLayerWithFrames(int f, int cdd, Sprite[] b, String dataName, int length, boolean loadFile, boolean clearFile, boolean load) throws Exception {
        // When load is false, b[f] must already hold a loaded sprite.
        if (load) {
            if (loadFile) {
                GloftDEHO.openPack(dataName);
            }
            byte[] oi = GloftDEHO.readEntry(f);
            b[f] = new Sprite();
            b[f].load(oi, 0, length);
            b[f].paletteCount = ((byte) (length&0xff));
        }
        // While loadingGroup is set, no images are built and the sprite keeps its raw data and
        // modules.
        if (!loadingGroup) {
            int i = 0;
            if (activeGroup != -1) {
                // With activeGroup set, only that one palette's images are built; otherwise one
                // set is built for each palette from 0 to length-1.
                b[f].buildImages(activeGroup, i, -1, -1, activeGroup);
            } else {
                for (i = 0; i < length; i++) {
                    b[f].buildImages(i, 0, -1, -1, i);
                }
            }
            b[f].releaseData();
            b[f].releaseModules();
        }
        // The pack is closed only when this call also read from it.
        if (clearFile && load) {
            GloftDEHO.closePack();
        }
        // activeGroup applies to a single call: it is reset here on every path.
        activeGroup = -1;
    }

    static final void loadLayer(int layer, int cdd2, Sprite[] sprites, String filename, boolean loadFile, boolean clearFile, boolean load) throws Exception {
        if (load) {
            if (loadFile) {
                GloftDEHO.openPack(filename);
            }
            byte[] data = GloftDEHO.readEntry(layer);
            sprites[layer] = new Sprite();
            sprites[layer].load(data, 0, 1);
        }
        sprites[layer].buildImages(cdd2, 0, -1, -1, 0);

        if (clearFile && load) {
            GloftDEHO.closePack();
        }
    }

    static final void setLayerFrame(int target, int blockId, Sprite[] source) throws Exception {
        source[target].selectPalette(blockId);
    }

    static final void clearLayerCell(int i, int la2, Sprite[] layer) { 
        int i2 = 0;

        if (layer == null) {
            return;
        } else if (layer[i] == null) {
            return;
        }

        for (i2 = 0; i2 < layer[i].moduleCount; i2++) {
            if (layer[i].moduleImages == null) {

            } else if (layer[i].moduleImages == null) {

            } else if (layer[i].moduleImages[la2] == null) {

            } else {
                layer[i].moduleImages[la2][i2] = null;
            }
        }
        if (layer[i].moduleImages != null) {
            layer[i].moduleImages[la2] = null;
        }
    }


    static final void createSprite(int index, int c, Sprite[] b, Sprite2[] spr) {
        // The new sprite starts with flag 32 set and animation -1; drawSprite selects an animation
        // before each paint.
        spr[c] = new Sprite2(b[index], 0, 0, null);
		(spr[c]).flags |= 32;
        (spr[c]).animation = ((byte) (-1&0xff));
    }

    static final void drawSprite(Graphics g, int i, int f, int x, int y, Sprite2[] spr, boolean enable) {
        // Indices past the array are silently skipped. Positions are stored in 8.8 fixed point.
        if (i < spr.length) {
            spr[i].setAnimation(f);
            spr[i].posX = x << 8;
            spr[i].posY = y << 8;
            spr[i].paint(g);

            if (enable || (!enable && !(spr[i]).isAnimationOver())) {
                spr[i].nextFrame();
            }
        }
    }

    static final void loadLayerData(int layer, Sprite[] sprites, int index, boolean loadFile, boolean clearFile, int length) throws Exception {  
        byte[] data = GloftDEHO.readEntry(layer);
        sprites[index] = new Sprite(); 
        sprites[index].load(data, 0, length);
        if (loadFile) {
            sprites[index].buildImages(0, 0, -1, -1, 0);
        }
        if (loadFile && clearFile) {
            sprites[index].releaseData();
        }
    }

    static final void loadLayerSimple(int layer, Sprite[] b, int index, boolean loadFile, boolean clearFile) throws Exception {  
        byte[] oi = GloftDEHO.readEntry(layer);
        b[index] = new Sprite();
        b[index].loadData(oi, 0);

        int i;
        if (b[index].hasFrames) {
            int length = b[index].frameModules.length;
            b[index].modulePaletteMask = new byte[b[index].moduleCount];

            // collect the palettes each module is drawn with
            for (i = 0; i < length; i += 5) {
                // frameModules holds 5 bytes per frame module: module index at 0, palette at 3,
                // flags at 4. Entries with flag bit 16 set are left out of the mask.
                if ((b[index].frameModules[i + 4] & 16) == 0) {
                    int cm = b[index].frameModules[i] & 255;
                    byte cf = b[index].frameModules[i + 3];

                    // One bit per palette, cut to 8 bits, so palettes 8 and above never set a bit.
                    b[index].modulePaletteMask[cm] = (byte) (b[index].modulePaletteMask[cm] | (1 << cf)&0xff);
                }
            }

            if (loadFile) {
                b[index].buildAllImages(0, 0, -1, -1);
            }

            if (loadFile && clearFile) {
                b[index].releaseData();
            }

        } else {

            if (loadFile) {
                b[index].buildAllImages(0, 0, -1, -1);
            }

            if (loadFile && clearFile) {
                b[index].releaseData();
            }

        }
    }


    static final void loadImage(String filePath, int image, boolean clearFile) throws Exception {
        GloftDEHO.openPack(filePath);
        byte[] oi = GloftDEHO.readEntry(image);

        if (clearFile) {
            GloftDEHO.closePack();
        }
        // Entries from pack "/6" go to hudImages and all others to images, at the same index. With
        // clearFile false the pack stays open for further reads.
        if (filePath.compareTo("/6") == 0) {
            hudImages[image] = Image.createImage(oi, 0, oi.length);
        } else {
            images[image] = Image.createImage(oi, 0, oi.length);
        }
    }

    static final void applyCardEffect(int cardId, int frames) throws Exception {
        GloftDEHO.openPack("/15");
        byte[] oi = GloftDEHO.readEntry(cardId);
        labelSprites[cardId] = new Sprite();
        labelSprites[cardId].load(oi, 0, frames);
        GloftDEHO.closePack();
        
        // build the images for every palette
        for (int frame = 0; frame < frames; frame++) {
            labelSprites[cardId].buildImages(frame, 0, -1, -1, frame);
        }
        
        labelSprites[cardId].releaseData();
        labelSprites[cardId].releaseModules();
    }

    static final void initFontTable(int resourceId, Sprite sprite) {
        int i;
        sprite.charMap = new byte[256];
        // Letters A-Z map to 1-26, digits 0-9 to 27-36, and symbolChars entries from 37 on. Every
        // other character stays 0.
        for (i = 65; i <= 90; i++) {
            sprite.charMap[i] = (byte) ((i - 65) + 1);
        }
        for (i = 48; i <= 57; i++) {
            sprite.charMap[i] = (byte) (((i - 48) + 26) + 1);
        }
        for (i = 0; i < symbolChars.length; i++) {
            int cm = symbolChars[i] & 255;
            sprite.charMap[cm] = (byte) (i + 37);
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
        	Sprite.highlightText = highlight;
            labelSprites[sprite].measureString(orig.substring(begin, end));
            Sprite.highlightText = false;
            if (Sprite.stringWidth >= maxPixelWidth) {
                if (orig.charAt(end) == ' ') {
                    end--;
                }
                while (end >= 0 && orig.charAt(end) != ' ') {
                    end--;
                }
                if (highlight) {
                    Sprite.highlightText = highlight;
                }
                labelSprites[sprite].measureString(orig.substring(begin, end));
                message = new StringBuffer().append(message).append(orig.substring(begin, end)).append("\n").toString();
                animTicks++;
                end++;
                begin = end;
                end++;
                // Highlight state at the end of a line carries into the next line through
                // Sprite.highlightCarry.
                highlight = Sprite.highlightCarry;
            } else {
                end++;
            }
        } while (end < orig.length());
        message = new StringBuffer().append(message).append(orig.substring(begin, end)).toString();
        // Total text height is the line count times the line height.
        cursorIndex = animTicks * Sprite.lineHeight;
        return message;
    }
    
    static final int measureText(int sprite, String orig, int maxPixelWidth, boolean highlight) {
        int begin = 0;
        int end = 1;
        animTicks = 1;
        // Same line breaking as wrapText. The two must stay in step so the measured height matches
        // the wrapped text.
        do {
        	Sprite.highlightText = highlight;
            labelSprites[sprite].measureString(orig.substring(begin, end));
            if (Sprite.stringWidth<maxPixelWidth) {
            	end++;
            } else {
            	if (orig.charAt(end) == ' ') {
            		end--;
            	}
            	while (end >= 0 && orig.charAt(end) != ' ') {
            		end--;
            	}
            	if (highlight) {
            		Sprite.highlightText = highlight;
            	}
            	labelSprites[sprite].measureString(orig.substring(begin, end));
            	animTicks++;
            	end++;
            	begin = end;
            	end++;
            	highlight = Sprite.highlightCarry;
            }
        } while (end < orig.length());
        return animTicks * Sprite.lineHeight;
    }

    static final int getFrameIndex(Sprite2 s) {
        int frameEntryIndex = 0;
        int frameIndex = 0;
        // animationFrames holds 5 bytes per frame; the first byte, read unsigned, is the frame
        // index.
        frameEntryIndex = (s.sprite.animationOffsets[s.animation] + s.frame) * 5;
        frameIndex = s.sprite.animationFrames[frameEntryIndex];
        return (frameIndex&0xff);
    }

    static final void prepareChecksum(int sceneId) throws Exception {

        // One slot for each unit, fade step and enemy, plus one.
        units = new Tile[1 + unitCount + fadeStep + enemyCount];

        if (buttons != null) {
            buttons = null;
        }

        buttons = new Sprite[1 + unitCount + fadeStep + enemyCount];

        // The old world is reset before the new one is built for sceneId.
        World.reset();
        currentSceneId = sceneId;
        new World(currentSceneId, false, false);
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
    	byte[] stack;
    	int digit;
    	int index;

    	stack = new byte[3];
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
            stack[index] = (byte) (digit&0xff);
            index++;
            digit = GloftDEHO.readByte() - 48;
        }
        if (index == 1) {
            return stack[0];
        } else if (index == 2) {
            return stack[0] * 10 + stack[1];
        } else if (index == 3) {
            return stack[0] * 100 + stack[1] * 10 + stack[2];
        } else {
            return 0;
        }
    }

    static final int readNumberFromBuffer() throws Exception{
    	byte[] stack;
    	int digit;
    	int index;

    	stack = new byte[3];
        index = 0;
        digit = -1;
        while (digit < 0) {
            // Same rules as readNumber, but over dataBuffer. Bytes of 0x80 and above are negative
            // as Java bytes, so they are skipped too. dataBufferPos ends one byte past the number.
            digit = (dataBuffer[dataBufferPos++]) - 48;
        }
        while (digit >= 0 && index <= 2) {
            stack[index] = (byte) (digit&0xff);
            index++;
            digit = dataBuffer[dataBufferPos++] - 48;
        }

        if (index == 1) {
            return stack[0];
        } else if (index == 2) {
            return stack[0] * 10 + stack[1];
        } else if (index == 3) {
            return stack[0] * 100 + stack[1] * 10 + stack[2];
        } else {
            return 0;
        }
    }

    static final void loadPalette() throws Exception {
        GloftDEHO.openPack("/32");
    	GloftDEHO.openEntry(0);
    	// The first number is the entry count, and each entry is three numbers. Values above 127
    	// are stored as negative bytes and need &0xff when read back.
    	int entries= readNumber();
        if (paletteData != null) {
        	paletteData = null;
        }
        paletteData = new byte[3 * entries];
        
        for (int i = 0; i < entries * 3; i++) {
        	paletteData[i] = (byte) readNumber();
        }
    	GloftDEHO.closePack();
    }

    static final boolean updateOffscreenIndicator() {
        int[] unitPt = { 0, 0 };
        int cursorPosX = 0;
        int cursorPosY = 0;
        Sprite2 cursor = sprites[(units[selectedIndex]).spriteIndices[0]];
        cursorPosX = cursor.posX >> 8;
        cursorPosY = cursor.posY >> 8;
        int j=0;

        // find marker; only the first one gets an arrow
        for (j = 0; j < collisionData.length; j++) {
            // Each entry packs a type in its low 4 bits and two 6-bit cell coordinates in bits 4-9
            // and 10-15; type 5 is the marker. If no marker is found, unitPt stays at (0,0), which
            // counts as on screen, so no arrow is drawn.
            int v = collisionData[j] & 15;
            if (v == 5) {
                int row = (collisionData[j] >> 10) & 63;
                int col = (collisionData[j] >> 4) & 63;
                World.mapToScreen(row << 6, col << 6, unitPt);
                unitPt[1] += 8;
                break;
            }
        }

        // if marker on the screen
        if (!(unitPt[0] < 0 || unitPt[0] > 240 || unitPt[1] < 0 || unitPt[1] > 320)) {
            return false;
        }

        // calculate distance

        int k = 0;
        int diffX = unitPt[0] - cursorPosX;
        int diffY = unitPt[1] - cursorPosY;
        // Distances below 166, below 333, and beyond give the three zones passed to the arrow.
        int len = GloftDEHO.sqrt((long) ((diffX * diffX) + (diffY * diffY)));

        // which distance zone?
        if (len < 166) {
            k = 0;
        } else if (len < 333) {
            k = 1;
        } else {
            k = 2;
        }

        // pulsate
        if (!paused) {
            // paused serves as the pulse direction: the value rises by 4 until it reaches 50, then
            // falls by 2 until it reaches 0.
            pulseValue += 4;
            if (pulseValue >= 50) {
                paused = true;
            }
        } else {
            pulseValue -= 2;
            if (pulseValue <= 0) {
                paused = false;
            }
        }

        // which quadrant?
        int quadrant = 0;

        if (unitPt[0] > cursorPosX && unitPt[1] < cursorPosY) {
            quadrant = 1;
        } else if (unitPt[0] < cursorPosX && unitPt[1] < cursorPosY) {
            quadrant = 2;
        } else if (unitPt[0] < cursorPosX && unitPt[1] > cursorPosY) {
            quadrant = 3;
        } else if (unitPt[0] > cursorPosX && unitPt[1] > cursorPosY) {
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
            edgeY = cursorPosY - 1024 * Math.abs(240 - cursorPosX) / Math.abs(unitPt[0] - cursorPosX) * Math.abs(unitPt[1] - cursorPosY) / 1024;
            edgeX = cursorPosX + 1024 * Math.abs(cursorPosY) / Math.abs(unitPt[1] - cursorPosY) * Math.abs(unitPt[0] - cursorPosX) / 1024;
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
            edgeY = cursorPosY - 1024 * Math.abs(cursorPosX) / Math.abs(unitPt[0] - cursorPosX) * Math.abs(unitPt[1] - cursorPosY) / 1024;
            edgeX = cursorPosX - 1024 * Math.abs(cursorPosY) / Math.abs(unitPt[1] - cursorPosY) * Math.abs(unitPt[0] - cursorPosX) / 1024;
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
            edgeY = cursorPosY + 1024 * Math.abs(cursorPosX) / Math.abs(unitPt[0] - cursorPosX) * Math.abs(unitPt[1] - cursorPosY) / 1024;
            edgeX = cursorPosX - 1024 * Math.abs(320 - cursorPosY) / Math.abs(unitPt[1] - cursorPosY) * Math.abs(unitPt[0] - cursorPosX) / 1024;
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
            edgeY = cursorPosY + 1024 * Math.abs(240 - cursorPosX) / Math.abs(unitPt[0] - cursorPosX) * Math.abs(unitPt[1] - cursorPosY) / 1024;
            edgeX = cursorPosX + 1024 * Math.abs(320 - cursorPosY) / Math.abs(unitPt[1] - cursorPosY) * Math.abs(unitPt[0] - cursorPosX) / 1024;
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
        drawOffscreenArrow(arrowPosX, arrowPosY, dir, k);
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
        nextState = nState;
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
            int sin = GloftDEHO.sin(waveOffset);
            fillRectColor(menuIndex, y, 6 + GloftDEHO.fixedToInt(POLY_WIDTH * sin), POLY_HEIGHT, 0x000000);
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
            sin = GloftDEHO.sin(waveOffset);
            fillRectColor((FADE_STEPS - menuIndex) - POLY_WIDTH - GloftDEHO.fixedToInt(POLY_WIDTH * sin), y, 6 + GloftDEHO.fixedToInt(POLY_WIDTH * sin), POLY_HEIGHT, 0x000000);
            waveOffset = (waveOffset + (POLY_HEIGHT * 6)) % (7 * 25 + 80);
        }

        if ((menuIndex + 2 * POLY_OFF) <= 0) {
            return true;
        }
        return false;
    }

    static final void updateScroll(int startRow, int endRow, int type2) throws Exception {
    	if (type2 != 2) {
            startPath(startRow, endRow, type2, -1);
        } else {
            startPath(startRow, endRow, type2, -1);
        }
    }
}
