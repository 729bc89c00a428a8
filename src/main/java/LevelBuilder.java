/*
 * Loads an isometric level from packed resources and draws it each frame. The constructor runs
 * loadLevel and initHeroes and then creates levelImage; loadLevelData must have filled cellData,
 * levelMapData and spriteShapes before that. loadLevel unpacks the two tile grids, builds tile and
 * sprite images, creates an AnimatedSprite for each graphic record and fills walkableGrid and
 * cellOccupants, which the movement tests and the depth-sorted drawing read later. renderScene
 * moves the camera, keeps levelImage as a wrapping buffer that renderLayers redraws in strips,
 * copies that buffer to the screen and then draws depth-sorted sprites and players straight onto
 * it. The route and slot methods work on routeTable, routePartInfo and levelCounts, which must be
 * set before they run, and all state lives in static fields shared with GameCanvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelBuilder {

    /**
     * Cell sets of 90 bytes each: 15 ground tiles of 3 bytes (frame column, frame row, type) at
     * offset 0, then 15 decoration tiles of 3 bytes (frame column, frame row, vertical lift) at
     * offset 45. loadLevel copies the current set into the ground and decoration frame tables,
     * tileOffsetY and groundType.
     */
    static byte[] cellData;
    static byte[] levelMapData;
    /**
     * One slot per tile grid of resource entry 3, but only the start and end grids of the current
     * level are unpacked. Each holds the column count, the row count, then one cell value per byte
     * in row-major order. All other slots stay null.
     */
    static byte[][] tileGridSlots;

    /**
     * Ground grid and decoration grid of the level, both pointing into tileGridSlots. After loadLevel
     * each ground cell keeps its tile (1 to 15, 0 for empty) in the low nibble and its edge
     * variant plus one in the high nibble, so every reader masks with 15.
     */
    static byte[] groundGrid = null;
    static byte[] decorGrid = null;
    /**
     * Column and row counts read from the header of groundGrid and used to index both tile grids;
     * -1 until a level is loaded. gridWidth and gridHeight come from the same header read as
     * unsigned bytes and size the walkability and owner grids.
     */
    static int gridCols = -1;
    static int gridRows = -1;
    static int gridWidth;
    static int gridHeight;

    /**
     * Projection coefficients used by toIsoPoint: world x adds 32 to both projected axes, and
     * world y subtracts 32 from the first axis and adds 32 to the second, before the shift by 6.
     */
    static int[] isoStepX = {32, 32};
    static int[] isoStepY = {-32, 32};
    static int screenYOffset;
    static int groundGridIndex;
    static int decorGridIndex;
    static int cellSetIndex;
    /**
     * Start of the current cell set in cellData, cellSetIndex times 90; every tile lookup adds it.
     */
    static int cellDataOffset;

    /**
     * Top-left of the view in map pixels, the coordinates that toIsoPoint produces. Screen x is
     * map x minus cameraX, and screen y is map y minus cameraY plus the 20 px top bar.
     */
    static int cameraX;
    static int cameraY;

    /**
     * Camera position at the last redraw of levelImage. The start value makes the first difference
     * exceed 32, so the first renderScene redraws the whole buffer.
     */
    static int prevCameraX = -10000;
    static int prevCameraY = -10000;

    static byte[] spriteShapes = null;

    static short[][] spriteData;
    static int spriteCount;

    /**
     * Scratch arrays for renderLayers: the four region corners in cells, and, for up to 32 cell
     * rows, the first and last column of the region in 8.8 fixed point.
     */
    static int[] cornerTopLeft = {0, 0};
    static int[] cornerTopRight = {0, 0};
    static int[] cornerBottomRight = {0, 0};
    static int[] cornerBottomLeft = {0, 0};
    static int[] leftEdges = new int[32];
    static int[] rightEdges = new int[32];

    /**
     * Region of levelImage being redrawn, read by drawClipped and by the layer 2 overlap test.
     */
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;

    /**
     * Rebuilt on every renderScene: on-screen sprites whose sequence has anchor value 1 and which
     * are not visible. Layer 2 paints them into levelImage, and renderSpritesIn redraws them over
     * depth-sorted objects.
     */
    static short[] visibleSpriteIds = new short[100];
    static int visibleSpriteCount;

    static boolean debugBounds = false;

    /**
     * Per-tile copies of the current cell set, made at the end of loadLevel: the ground and
     * decoration frame columns and rows, tileOffsetY the decoration lift in pixels and groundType
     * the ground type.
     */
    static byte[] groundFrameCol;
    static byte[] groundFrameRow;
    static byte[] decorFrameCol;
    static byte[] decorFrameRow;
    static byte[] tileOffsetY;
    static byte[] groundType;

    /**
     * For each record, shape property 1 (kind) and property 2 (size) of its sequence, 0 for marker
     * records. Kind 6 sprites are drawn straight to the screen, kind 7 on top of everything else.
     */
    static byte[] spriteKind;
    static byte[] spriteKindAlt;
    /**
     * For each record, bounds in map pixels (left, top, right, bottom) taken from the sprite at
     * its record position; null for marker records. Any method that moves a record must rebuild
     * its entry.
     */
    static int[][] spriteBounds;

    /**
     * Left edge, top edge and width, in pixels, of the last sprite passed to updateSpriteAt.
     */
    static int pivotX;
    static int pivotY;
    static int pivotWidth;

    /**
     * Per-cell walkability (layout given in loadLevel; bits 11 to 15 may also hold a player index,
     * which isBlockedBy checks). cellOwners packs up to four 4-bit player indexes per cell for
     * drawing. cellOccupants holds two sprite record indexes per slot, -1 when empty.
     */
    static short[] walkableGrid;
    static short[] cellOwners;
    static short[] cellOccupants;

    /**
     * Path search flags: buildSlotFlags clears searchDone and repeats the prediction until it is
     * set, and searchSlot clears searchFound and stops at the first cell for which it is set.
     */
    static boolean searchDone;
    static boolean searchFound;
    static boolean searchFailed;

    /**
     * layers 0 and 1 are the ground and decoration tile sets, and layers 3 + t is the sprite set
     * of type t. sprites holds one AnimatedSprite per record, null for marker records.
     */
    static SpriteSet[] layers;
    static AnimatedSprite[] sprites;

    /**
     * renderScene advances the tween only while cameraArrived is false, so starting a tween means
     * filling cameraTween and clearing the flag.
     */
    static int[] cameraTween = {-1, -1, -1, -1, 0, 0};
    static boolean cameraArrived = true;

    /**
     * Off-screen buffer of the map, redrawn in strips by renderLayers and copied to the screen in
     * four pieces by renderScene.
     */
    static Image levelImage;
    static int levelPixelWidth;
    static int levelPixelHeight;
    static Graphics screenGraphics;
    static boolean needsRedraw = false;

    static byte[][][] spawnTable = {
        {{5, 37}, {17, 35}, {33, 37}, {29, 45}, {21, 51}, {7, 51}},
        {{10, 16}, {30, 22}, {34, 10}, {36, 16}, {38, 26}, {24, 20}, {14, 30}},
        {{21, 32}, {31, 26}, {45, 28}, {39, 38}, {31, 44}, {19, 54}, {15, 40}},
        {{8, 18}, {10, 6}, {22, 10}, {24, 20}, {20, 30}, {10, 28}}
    };
    static int levelTableIndex;
    static int cycleIndex;

    static byte[] scenarioFlags = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    static byte[] specialLevels = {9, 21};
    static byte[] minigameUnlocks = {-125, -57, 73, -51, -111, 85};
    static boolean tileCacheReady;
    static byte[] frameTable = {7, 11, 13, 20};
    static int currentLevel;

    /**
     * Route cells packed as (x << 8) | y. slotCells holds every cell a route passes (0 for removed
     * ends); slotPositions holds route ends, and slotRoutes the route that starts at each end.
     * buildRoutes rebuilds all three.
     */
    static short[] slotCells;
    static short[] slotPositions;
    static byte[] slotRoutes;
    static int startX;
    static int startY;
    static byte[] extraUnitLevels = {-1};

    /**
     * Route data used by buildRoutes and the slot methods. Each routeTable entry lists parts whose
     * low byte indexes routePartInfo and whose high byte names the route that starts at the part's
     * end. A routePartInfo byte holds a direction in bits 5 to 7 and a length in the low 5 bits.
     * levelCounts supplies counts and slot thresholds.
     */
    static short[][] routeTable = null;
    static byte[] routePartInfo = null;
    static byte[][] spawnOffsets = null;
    static byte[][] cycleOffsets = null;
    static byte[] levelCounts = new byte[8];
    /**
     * Number of kind 5 slots that buildSlots places after the levelCounts[3] threshold.
     */
    static byte targetSlotCount = 1;

    /**
     * Cell the hero marker was last moved to; updateHeroSprite measures the player's distance from
     * it.
     */
    static int anchorX;
    static int anchorY;
    /**
     * heroSpriteIndex is the first record after the slot sprites (the first type 8 record plus
     * levelCounts[5]), and the record after it is the marker's shadow. targetSpriteIndex is the
     * sprite of the last kind 5 slot, set by buildSlots.
     */
    static int heroSpriteIndex;
    static int targetSpriteIndex;
    /**
     * One packed path state per slotCells entry: bit 0 needsPath, bits 1-6 pathIndex, bits 7-12
     * nextPathIndex, bits 13-15 moveType, bits 16-23 stepsLeft, bits 24-31 resultDelay, as unpacked by
     * placeUnitAtFlagged and searchSlot.
     */
    static int[] slotFlags;

    // Allocates the layer table and loads the cell table, the level map and
    // the sprite shape table from resource /16.
    static void loadLevelData() {
        // The edge arrays are only created again if they were cleared; renderLayers indexes up to
        // 32 rows.
        if (leftEdges == null) leftEdges = new int[32];
        if (rightEdges == null) rightEdges = new int[32];
        // Room for the two tile layers at 0 and 1 and for sprite types 0 to 25 at 3 + type.
        layers = new SpriteSet[35];
        try {
            GloftDEHO.openResource("/16");

            // Entry 0: 90 bytes of cell data per cell set.
            GloftDEHO.seekEntry(0);
            // A count byte comes first, then that many cell sets of 90 bytes, read in one block.
            int count = GloftDEHO.readUnsignedByte();
            cellData = new byte[count * 90];
            GloftDEHO.readFullyRange(cellData, 0, count * 90);

            // Entry 1: level map, 3 bytes per level.
            GloftDEHO.seekEntry(1);
            levelMapData = new byte[GloftDEHO.readUnsignedByte() * 3];
            GloftDEHO.readFullyRange(levelMapData, 0, levelMapData.length);
            // The shape table is read from entry 2 while the resource is still open, so this call
            // must come before closeResource.
            loadSpriteShapes();
            GloftDEHO.closeResource();
        } catch (Exception exception) {
            // A read failure is swallowed, and the tables after the failing read keep the values
            // they had before the call.
            return;
        }
    }

    // Reads the palettes of a layer from the given entry: palette size,
    // palette count, then one 16-bit colour per palette slot.
    private static void loadLayer(int startEntry, SpriteSet layer) {
        try {
            GloftDEHO.seekEntry(startEntry);
            int paletteSize = GloftDEHO.readUnsignedByte();
            int paletteCount = GloftDEHO.readUnsignedByte();
            // The palette rows must already be allocated with room for paletteCount rows, because this
            // method does not allocate them; paletteCount becomes the number read.
            layer.paletteCount = paletteCount;
            for (int row = 0; row < paletteCount; row++) {
                layer.palettes[row] = new int[paletteSize];
                for (int col = 0; col < paletteSize; col++) {
                    int packed = GloftDEHO.readUnsignedShort();
                    // decodeColor widens each packed 16-bit colour to ARGB.
                    layer.palettes[row][col] = decodeColor(packed);
                }
            }
        } catch (Exception exception) {
            // On a read error the layer keeps whatever palettes were filled so far.
            return;
        }
    }

    /**
     * Builds level levelIndex: it releases the previous image, loads the level data, creates and places
     * the players, then creates the level image that renderScene draws into. isChallengerMode goes
     * to initHeroes as the AI flag; isDeadEventPending goes as the dead flag, which skips placing
     * the players.
     */
    LevelBuilder(
            int levelIndex, boolean isChallengerMode, boolean isDeadEventPending)
            throws Exception {
        new StringBuffer()
                .append(" -----------------> AT LEVEL BUILD START mapIndex=")
                .append(levelIndex)
                .toString();
        ScreenUtil.requestGc();
        // The old image is dropped before the collection, so its memory is free when the new level
        // loads.
        if (levelImage != null) {
            levelImage = null;
        }
        System.gc();
        LevelBuilder.loadLevel(levelIndex);
        initHeroes(isChallengerMode, isDeadEventPending);
        // Marks the view as needing a redraw for the new level.
        LevelBuilder.needsRedraw = true;
        ScreenUtil.requestGc();
        // levelImage is created only after the level data is loaded; renderScene needs it to be
        // non-null.
        levelImage = Image.createImage(levelPixelWidth, levelPixelHeight);
        ScreenUtil.requestGc();
    }

    // Releases the previous level and builds the given one: tile grids,
    // tile layers, sprite records, sprites and the walkability grid.
    private static void loadLevel(int levelIndex) throws Exception {
        ScreenUtil.requestGc();
        // Old sprites and sprite sets are released first, so their memory can be reclaimed before
        // the new tables are allocated.
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
            ScreenUtil.requestGc();
        }
        if (layers != null) {
            // Sprite sets from index 3 up are dropped. The two tile layers keep their objects and
            // only release their images, which are rebuilt below.
            for (int i = 3; i < layers.length; i++) layers[i] = null;
            ScreenUtil.requestGc();
            if (layers[0] != null) {
                layers[0].releaseImages();
            }
            ScreenUtil.requestGc();
            if (layers[1] != null) {
                layers[1].releaseImages();
            }
            ScreenUtil.requestGc();
        }
        System.gc();

        // Each level has 3 bytes: start grid, end grid and cell set.
        groundGridIndex = levelMapData[3 * levelIndex];
        decorGridIndex = levelMapData[3 * levelIndex + 1];
        cellSetIndex = levelMapData[3 * levelIndex + 2];

        // Tile grids are stored as packed nibbles; only the two grids this
        // level uses are unpacked, the others are skipped.
        GloftDEHO.openResource("/16");
        GloftDEHO.seekEntry(3);
        // The count sizes tileGridSlots. Grids are read in order and reading stops after decorGridIndex, so
        // the level needs groundGridIndex <= decorGridIndex < count, or the start grid stays null.
        int gridCount = GloftDEHO.readUnsignedByte();
        tileGridSlots = new byte[gridCount][];
        for (int i = 0; i <= decorGridIndex; i++) {
            int cols = GloftDEHO.readUnsignedByte();
            int rows = GloftDEHO.readUnsignedByte();
            // Two cells per byte, rounded down: a 20 by 15 grid has 300 cells in 150 bytes and
            // unpacks to 302 bytes with the header. With an odd cell count the last cell stays 0.
            int packedByteLen = (cols * rows) >> 1;
            if (i == groundGridIndex || i == decorGridIndex) {
                int writeIdx = 0;
                tileGridSlots[i] = new byte[(cols * rows) + 2];
                tileGridSlots[i][writeIdx++] = (byte) cols;
                tileGridSlots[i][writeIdx++] = (byte) rows;
                for (int j = 0; j < packedByteLen; j++) {
                    int packed = GloftDEHO.readUnsignedByte();
                    // The high nibble is the earlier cell.
                    tileGridSlots[i][writeIdx++] = (byte) ((packed >> 4) & 15);
                    tileGridSlots[i][writeIdx++] = (byte) (packed & 15);
                }
            } else {
                // Grids the level does not use are skipped without allocating anything.
                GloftDEHO.skipBytes(packedByteLen);
            }
        }
        GloftDEHO.closeResource();
        System.gc();
        // Example: cell set 2 starts at byte 180.
        cellDataOffset = cellSetIndex * 90;

        // Loads the two tile layers from resource /17.
        GloftDEHO.openResource("/17");
        // The ground tile set comes from entry 2 with its palettes from entry 3, and the
        // decoration set from entry 0 with palettes from entry 1.
        GameCanvas.loadLayerData(2, layers, 0, false, false, 256);
        loadLayer(3, layers[0]);
        GameCanvas.loadLayerData(0, layers, 1, false, false, 256);
        loadLayer(1, layers[1]);
        GloftDEHO.closeResource();
        System.gc();

        // Builds the images of the 15 tiles of the current cell set.
        ScreenUtil.requestGc();
        // For each of the 15 ground tiles, a frame column of 255 means the tile has no image, and
        // a frame row of 255 is read as row 0.
        for (int i = 0; i < 15; i++) {
            int frameRow = LevelBuilder.cellData[cellDataOffset + i * 3 + 1] & 255;
            int frameCol = LevelBuilder.cellData[cellDataOffset + i * 3 + 0] & 255;
            if (frameRow == 255) frameRow = 0;
            if (frameCol != 255) layers[0].buildImages(frameRow, frameCol, frameCol, -1, frameRow);
        }

        // Same for the second layer.
        ScreenUtil.requestGc();
        for (int i = 0; i < 15; i++) {
            // Decoration tiles use the second half of the cell set, 45 bytes in.
            int frameRow = LevelBuilder.cellData[cellDataOffset + 45 + i * 3 + 1]
                    & 255;
            int frameCol = LevelBuilder.cellData[cellDataOffset + 45 + i * 3 + 0]
                    & 255;
            if (frameRow == 255) frameRow = 0;
            if (frameCol != 255) layers[1].buildImages(frameRow, frameCol, frameCol, -1, frameRow);
        }

        ScreenUtil.requestGc();
        // Once the tile images exist, the raw pixels and palettes of both tile sets are freed.
        layers[0].releasePixels();
        layers[0].releasePalettes();
        layers[1].releasePixels();
        layers[1].releasePalettes();
        ScreenUtil.requestGc();

        byte baseGrid[] = tileGridSlots[groundGridIndex];
        int baseCols = baseGrid[0] & 255;
        int baseRows = baseGrid[1] & 255;
        gridWidth = baseCols;
        gridHeight = baseRows;
        // Example: a 20 by 30 grid gives (20*32 + 30*32) * 16 >> 6 = 400, plus 48 = 448.
        screenYOffset = (gridWidth * isoStepY[1] + gridHeight * isoStepX[1])
                        * 16
                        >> 6;
        screenYOffset += 48;
        ScreenUtil.requestGc();

        // Sprite records of the level: 13 levels per resource starting at /18.
        GloftDEHO.openResource("/" + String.valueOf(18 + levelIndex / 13));
        ScreenUtil.requestGc();
        // Record fields used in this class: 0 type (26 and above are markers), 1 and 2 map
        // position, 3 sequence, 4 palette, 5 and 6 cell, 7 kind searched by findSpriteByKind, 8
        // flip flag, 9 skip flag in game state 41, 10 slot flag. At most 256 records fit.
        spriteData = new short[256][];
        GloftDEHO.seekEntry(levelIndex % 13);
        spriteCount = 0;
        // Each record is a length byte followed by that many little-endian 16-bit fields; the byte
        // pair 1, 1 gives 257. The list ends at a length byte that reads as zero or negative, so a
        // record holds at most 127 fields.
        for (int entryLen; (entryLen = GloftDEHO.readByte()) > 0;
                spriteCount++) {
            int recLen = entryLen & 255;
            spriteData[spriteCount] = new short[recLen];
            for (int fieldIdx = 0; fieldIdx < recLen; fieldIdx++) {
                int lo = GloftDEHO.readUnsignedByte();
                int hi = GloftDEHO.readUnsignedByte();
                spriteData[spriteCount][fieldIdx] = (short) (lo | (hi << 8));
            }
        }
        GloftDEHO.closeResource();
        ScreenUtil.requestGc();
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) sprites[i] = null;
        }
        sprites = null;
        System.gc();
        ScreenUtil.requestGc();
        sprites = new AnimatedSprite[spriteCount];

        // Types 26 and above are markers without graphics.
        byte usedTypes[] = new byte[26];
        // Marks which of the 26 graphic types occur, so only their sprite sets are loaded.
        for (int i = 0; i < spriteCount; i++) {
            if (spriteData[i][0] < 26) usedTypes[spriteData[i][0]] = 1;
        }
        int sheet = 0;
        for (int type = 0; type < usedTypes.length; type++) {
            // Sprite types are split across four resources, 9 per resource.
            if (type % 9 == 0) {
                // A resource is opened at types 0, 9 and 18, so types 0-8 come from /21, 9-17 from
                // /22 and 18-25 from /23.
                sheet = type / 9;
                switch (sheet) {
                    case 0:
                        GloftDEHO.openResource("/21");
                        break;
                    case 1:
                        GloftDEHO.openResource("/22");
                        break;
                    case 2:
                        GloftDEHO.openResource("/23");
                        break;
                    case 3:
                        GloftDEHO.openResource("/24");
                        break;
                    default:
                        break;
                }
            }
            if (usedTypes[type] == 1) {
                GameCanvas.loadLayerSimple(
                        type - sheet * 9, layers, 3 + type, false, false);
                SpriteSet spriteset = layers[3 + type];
                for (int p = 0; p < spriteset.palettes.length; p++) {
                    if (spriteset.palettes[p] != null) {
                        // Palette slot 0 of every palette becomes 0, a fully transparent ARGB
                        // value.
                        spriteset.palettes[p][0] = 0;
                    }
                }
            }
        }

        GloftDEHO.closeResource();
        ScreenUtil.requestGc();
        for (int i = 0; i < spriteCount; i++) {
            if (spriteData[i][0] < 26) {
                SpriteSet spriteset = layers[3 + spriteData[i][0]];
                short posX = spriteData[i][1];
                short posY = spriteData[i][2];
                // Each sprite takes its set, map position, sequence and flip flag from its record.
                sprites[i] = new AnimatedSprite(spriteset, posX, posY);
                sprites[i].setSequence(spriteData[i][3]);
                if (spriteData[i][8] == 1) {
                    sprites[i].transform = 1;
                }
                // The frame starts at the x position modulo the sequence's anchor value, so that
                // value must not be 0.
                int frameCount = sprites[i].sprite.getSequenceLength(sprites[i].sequence);
                sprites[i].timer = 0;
                sprites[i].frame = posX % frameCount;
                int palette;
                // The random choice is written back to the record, because later draws call
                // setLayer with record[4] and read record[3].
                if ((palette = spriteData[i][4]) < 0) {
                    // Negative palette: pick a random palette and sequence.
                    palette = GloftDEHO.randomRange(0, sprites[i].sprite.paletteCount);
                    spriteData[i][4] = (short) palette;
                    int sequence = GloftDEHO.randomRange(0, sprites[i].sprite.sequenceLengths.length);
                    spriteData[i][3] = (short) sequence;
                    sprites[i].setSequence(sequence);
                }
                // The images of a palette are built once per set, the first time a sprite uses
                // that palette.
                if (spriteset.images == null || spriteset.images[palette] == null) {
                    spriteset.buildImagesRange(palette, 0, -1, -1);
                }
                sprites[i].visible = false;
            }
        }
        ScreenUtil.requestGc();

        // Releases pixel data of the sprite layers.
        for (int i = 3; i < layers.length; i++) {
            if (layers[i] != null) layers[i].releasePixels();
        }
        ScreenUtil.requestGc();
        groundGrid = tileGridSlots[groundGridIndex];
        decorGrid = tileGridSlots[decorGridIndex];
        // gridCols and gridRows describe groundGrid and are reused for decorGrid, so both grids
        // must have the same dimensions.
        gridCols = groundGrid[0];
        gridRows = groundGrid[1];
        ScreenUtil.requestGc();

        // Stores the edge/corner variant of each tile in its high nibble.
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                int index = 2 + col + row * gridCols;
                int left = 0;
                int right = 0;
                int below = 0;
                if (col < gridCols - 1) right = groundGrid[index + 1] & 15;
                if (col > 0) left = groundGrid[index - 1] & 15;
                if (row < gridRows - 1) below = groundGrid[index + gridCols] & 15;
                // Neighbours are read with & 15 because the cells to the left and above already
                // carry a variant in their high nibble.
                int tile = groundGrid[index] & 15;

                int variant = -1;
                if (tile != 0) {
                    // Third byte of the tile's cell entry: types 1 and 2 are edge tiles, and any
                    // nonzero type also blocks walking.
                    int type = cellData[cellDataOffset + (tile - 1) * 3 + 2] & 0xFF;
                    int side;
                    if (type == 1) {
                        // Type 1 gets variant 5 when the cell below is empty and 6 otherwise. It
                        // gets none when its left neighbour is type 2, because renderLayers draws
                        // that pair from the type 2 tile.
                        variant = below == 0 ? 5 : 6;
                        if (col > 0
                                && (side = groundGrid[index - 1] & 15) > 0
                                && (cellData[cellDataOffset + (side - 1) * 3 + 2]
                                        & 0xFF)
                                        == 2) {
                            variant = -1;
                        }
                    } else if (type == 2) {
                        // Type 2 gets variant 7 when the cell to the right is empty and 8
                        // otherwise; it gets none when its right neighbour is type 1.
                        variant = right == 0 ? 7 : 8;
                        if (col < gridCols - 1
                                && (side = groundGrid[index + 1] & 15) > 0
                                && (cellData[cellDataOffset + (side - 1) * 3 + 2]
                                        & 0xFF)
                                        == 1) {
                            variant = -1;
                        }
                    } else if (tile < 14) {
                        // Other tiles up to 13: two filled neighbours give variant 0; three give 2
                        // when the open side is the right and 1 otherwise; one or four give none.
                        int neighbours = countNeighbours(col, row);
                        if (neighbours == 2) {
                            variant = 0;
                        } else if (neighbours == 3) {
                            if (right == 0 && left != 0) variant = 2;
                            else variant = 1;
                        }
                    } else if (tile == 14) {
                        // Tiles 14 and 15 that are not edge types always get variants 4 and 3.
                        variant = 4;
                    } else if (tile == 15) {
                        variant = 3;
                    }
                }
                // Stored as variant + 1 so that -1 becomes 0. For example, tile 3 with variant 1
                // is stored as 3 | 2 << 4 = 35.
                variant++;
                groundGrid[index] = (byte) (tile | (variant << 4));
            }
        }
        ScreenUtil.requestGc();

        // 0 = walkable, 1 = blocked, 2 | slot << 2 = occupied by sprites.
        walkableGrid = new short[gridWidth * gridHeight];
        // cellOwners starts all zero (no players); the 600 occupant entries give 300 slots of two
        // sprites each.
        cellOwners = new short[gridWidth * gridHeight];
        LevelBuilder.cellOccupants = new short[600];
        for (int row = 0; row < gridHeight; row++) {
            for (int col = 0; col < gridWidth; col++) {
                int blocked = 0;
                // baseGrid is the same array as groundGrid, so the low-nibble mask drops the
                // variants written above. Empty cells and tiles of any nonzero type are blocked.
                int tile = baseGrid[2 + col + row * gridWidth] & 15;
                if (tile == 0
                        || (LevelBuilder.cellData[cellDataOffset + (tile - 1) * 3 + 2]
                                & 255)
                                != 0) {
                    blocked = 1;
                }
                walkableGrid[col + row * gridWidth] = (short) blocked;
            }
        }

        ScreenUtil.requestGc();
        // Slots are handed out in order, the first time a sprite covers a cell.
        int nextSlot = 0;
        for (int i = 0; i < cellOccupants.length; i++) {
            LevelBuilder.cellOccupants[i] = -1;
        }

        for (int s = 0; s < spriteCount; s++) {
            short type = LevelBuilder.spriteData[s][0];
            boolean marker = type >= 26;
            int cellsWide = -1;
            int cellsDeep = -1;
            if (!marker) {
                short sequence = LevelBuilder.spriteData[s][3];
                cellsWide = readShapeValue(type, 1, sequence);
                cellsDeep = readShapeValue(type, 2, sequence);
            }
            // Shapes wider than 4 cells, and markers, occupy a single cell.
            if (cellsWide > 4 || marker) {
                cellsWide = 1;
                cellsDeep = 1;
            }

            boolean flipped = !marker && LevelBuilder.spriteData[s][8] == 1;

            int cell[] = {0, 0};
            // A record with an explicit cell stores it with fields 5 and 6 swapped and one lower.
            // For example, 5 = 3 and 6 = 7 becomes cell (8, 4), written back in that order.
            if (!marker
                    && LevelBuilder.spriteData[s][5] != -1
                    && LevelBuilder.spriteData[s][6] != -1) {
                cell[0] = LevelBuilder.spriteData[s][6];
                cell[1] = LevelBuilder.spriteData[s][5];
                cell[0]++;
                cell[1]++;
                if (!marker) {
                    LevelBuilder.spriteData[s][5] = (short) cell[0];
                    LevelBuilder.spriteData[s][6] = (short) cell[1];
                }
            } else {
                // Otherwise the cell is derived from the map position. Markers use the same +16,
                // -8 shift as getCellCenter, and other sprites move 8 px toward their facing side
                // before toCellPoint. The shift by 6 turns its 64 units per cell into a cell
                // index.
                int px = LevelBuilder.spriteData[s][1];
                int py = LevelBuilder.spriteData[s][2];
                if (marker) {
                    px += 16;
                    py -= 8;
                } else if (flipped) {
                    px -= 8;
                } else {
                    px += 8;
                }
                toCellPoint(px, py, cell);
                cell[0] >>= 6;
                cell[1] >>= 6;
                if (!marker) {
                    LevelBuilder.spriteData[s][5] = (short) cell[0];
                    LevelBuilder.spriteData[s][6] = (short) cell[1];
                }
            }

            // The footprint spreads from the anchor cell: unflipped sprites extend +x in depth and
            // -y across, flipped ones -x across and +y in depth. Cells off the grid are skipped.
            for (int depth = 0; depth < cellsDeep; depth++) {
                for (int across = 0; across < cellsWide; across++) {
                    int cx;
                    int cy;
                    if (flipped) {
                        cx = cell[0] - across;
                        cy = cell[1] + depth;
                    } else {
                        cx = cell[0] + depth;
                        cy = cell[1] - across;
                    }

                    if (cx < 0
                            || cx >= gridWidth
                            || cy < 0
                            || cy >= gridHeight) {
                        continue;
                    }
                    short value = walkableGrid[cx + cy * gridWidth];
                    int occupied = 0;
                    int slot;
                    // A cell already owned by a slot is shared if one of its two places is free;
                    // when both are taken, the sprite is not recorded there.
                    if ((value & 3) == 2) {
                        slot = (value & 2044) >> 2;
                        for (int k = 0; k < 2; k++) {
                            if (LevelBuilder.cellOccupants[slot * 2 + k] != -1) {
                                occupied++;
                            }
                        }
                        if (occupied > 1) {
                            continue;
                        }
                    } else {
                        slot = nextSlot++;
                    }
                    for (int k = 0; k < 2; k++) {
                        if (LevelBuilder.cellOccupants[slot * 2 + k] == -1) {
                            cellOccupants[slot * 2 + k] = (short) (s & 255);
                            break;
                        }
                    }

                    // Example: slot 5 is stored as 2 | 5 << 2 = 22, and (22 & 2044) >> 2 gives 5
                    // back. Any earlier blocked value of the cell is overwritten.
                    walkableGrid[cx + cy * gridWidth] = (short) (2 | slot << 2);
                }
            }
        }
        ScreenUtil.requestGc();
        groundFrameCol = new byte[15];
        groundFrameRow = new byte[15];
        decorFrameCol = new byte[15];
        decorFrameRow = new byte[15];
        tileOffsetY = new byte[15];
        groundType = new byte[15];
        for (int i = 0; i < 15; i++) {
            groundFrameCol[i] = (byte) (cellData[cellDataOffset + i * 3 + 0] & 255);
            groundFrameRow[i] = (byte) (cellData[cellDataOffset + i * 3 + 1] & 255);
            decorFrameCol[i] = (byte) (cellData[cellDataOffset + 45 + i * 3 + 0] & 255);
            decorFrameRow[i] = (byte) (cellData[cellDataOffset + 45 + i * 3 + 1] & 255);
            tileOffsetY[i] = cellData[cellDataOffset + 45 + i * 3 + 2];
            groundType[i] = (byte) (cellData[cellDataOffset + i * 3 + 2] & 255);
        }

        spriteKind = new byte[spriteCount];
        spriteKindAlt = new byte[spriteCount];
        spriteBounds = new int[spriteCount][];
        for (int i = 0; i < spriteCount; i++) {
            if (spriteData[i][0] >= 26) {
                continue;
            }

            // Kind and size are looked up once here for rendering; isBlockedBy still reads the
            // shape table directly.
            spriteKind[i] = (byte) readShapeValue(
                            spriteData[i][0], 1, spriteData[i][3]);
            spriteKindAlt[i] = (byte) readShapeValue(
                            spriteData[i][0], 2, spriteData[i][3]);
            // Origins carry 8 fraction bits, and the bounds are shifted back to whole map pixels.
            sprites[i].posX = spriteData[i][1] << 8;
            sprites[i].posY = spriteData[i][2] << 8;
            int bounds[] = sprites[i].getBounds();
            spriteBounds[i] = new int[4];
            spriteBounds[i][0] = bounds[0] >> 8;
            spriteBounds[i][1] = bounds[1] >> 8;
            spriteBounds[i][2] = bounds[2] >> 8;
            spriteBounds[i][3] = bounds[3] >> 8;
        }

        ScreenUtil.requestGc();
    }

    // Unloads the current level to free memory.
    static void unloadLevel() {
        // Frees the level arrays and sprites. levelImage becomes null, so a new LevelBuilder must
        // be built before renderScene runs again.
        walkableGrid = null;
        cellOccupants = null;
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) sprites[i] = null;
            ScreenUtil.requestGc();
        }
        sprites = null;
        if (layers != null) {
            for (int j = 3; j < layers.length; j++) {
                layers[j] = null;
            }
            ScreenUtil.requestGc();
            // The index checks allow a layer table shorter than two entries.
            if (0 < layers.length && layers[0] != null) {
                layers[0].releaseImages();
            }
            ScreenUtil.requestGc();
            if (1 < layers.length && layers[1] != null) {
                layers[1].releaseImages();
            }
            ScreenUtil.requestGc();
        }
        groundFrameCol = null;
        groundFrameRow = null;
        decorFrameCol = null;
        decorFrameRow = null;
        tileOffsetY = null;
        groundType = null;
        spriteKind = null;
        spriteKindAlt = null;
        spriteBounds = null;
        levelImage = null;
        screenGraphics = null;
        System.gc();
    }

    // Converts a 1-5-5-5 packed colour to a 32-bit ARGB value, scaling each
    // 5-bit component to 8 bits.
    private static int decodeColor(int color) {
        // Bit 15 gives alpha 0 or 255. Example: 0xFFFF becomes 0xFFFFFFFF, and 0x7C00 becomes
        // 0x00FF0000, red with alpha 0.
        int alpha = ((color >> 15) & 1) * 255;
        // Multiplying before dividing maps 31 to exactly 255; 16 becomes 131.
        int r = ((color >> 10) & 0x1f) * 255 / 31;
        int g = ((color >> 5) & 0x1f) * 255 / 31;
        int b = (color & 0x1f) * 255 / 31;

        return (alpha << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Restores the play area clip. It is called after code that narrows the clip and before
     * drawing straight to the screen.
     */
    private static void setClipRegion(Graphics graphics) {
        graphics.setClip(
                0,
                0x14 /* 20 */,
                0xf0 /* 240 */,
                0x118 /* 280 */);
    }

    // Finds the first sprite record of the given type, optionally also
    // matching its sequence field; -1 if none.
    static int findSpriteIndex(int typeCode, int sequence) {
        // A linear scan in record order, so the first match wins.
        for (int i = 0; i < spriteCount; i++) {
            if (spriteData[i][0] != typeCode) {
                continue;
            }
            if (sequence == -1) {
                return i;
            }
            if (spriteData[i][3] == sequence) {
                return i;
            }
        }
        return -1;
    }

    // Centre of the cell a sprite record stands on, in fixed-point cell units.
    static void getCellCenter(int index, int[] out) {
        // Uses the same +16, -8 shift that loadLevel applies to marker records.
        LevelBuilder.toCellPoint(
                LevelBuilder.spriteData[index][1] + 16,
                LevelBuilder.spriteData[index][2] - 8,
                out);

        // Clears the position within the cell and adds 31: a value of 200 becomes 192 + 31 = 223,
        // and 223 >> 6 gives cell 3.
        out[0] &= ~0x3f;
        out[1] &= ~0x3f;
        out[0] += 31;
        out[1] += 31;
    }

    // Projects a world position and subtracts the camera position.
    static void getIsoPosition(int x, int y, int[] out) {
        toIsoPoint(x, y, out);
        out[0] -= cameraX;
        out[1] -= cameraY;
    }

    // Projects world coordinates to pixel coordinates on the isometric map.
    static void toIsoPoint(int x, int y, int[] isoXY) {
        // Worked example with gridRows 20 (half width 320): world (64, 0) gives scaledX = (2048 >>
        // 6) * 32 = 1024 and scaledY = (2048 >> 6) * 16 = 512, so the point is (336, 48). One cell
        // (64 units) along x moves 16 px right and 8 down; along y it moves 16 px left and 8 down.
        int isoHalfW = gridRows * 32 / 2;
        int scaledX =
                ((x * LevelBuilder.isoStepX[0]
                        + y * LevelBuilder.isoStepY[0])
                >> 6) * 32;
        int scaledY =
                ((x * LevelBuilder.isoStepX[1]
                        + y * LevelBuilder.isoStepY[1])
                >> 6) * 16;

        isoXY[0] = (scaledX >> 6) + isoHalfW;
        isoXY[1] = (scaledY >> 6) + 40;
    }

    // Converts pixel coordinates on the isometric map back to world
    // coordinates.
    private static void toCellPoint(int x, int y, int[] out) {
        // Reverses toIsoPoint: it subtracts the same centre, then combines the offsets divided by
        // the half-tile width 32 and height 16. Callers shift the results right by 6 to get cells.
        int centerX = GloftDEHO.toFixed(gridRows * 32 / 2);
        int centerY = GloftDEHO.toFixed(40);
        int fixedX = GloftDEHO.toFixed(x);
        int fixedY = GloftDEHO.toFixed(y);
        out[0] = (fixedX - centerX) / 32 + (fixedY - centerY) / 16;
        out[1] = (fixedY - centerY) / 16 - (fixedX - centerX) / 32;
    }

    // Returns the tile of grid A (low nibble) or the raw value of grid B.
    private static int getCellValue(int grid, int col, int row) {
        // Grid A masks off the variant nibble, while grid B holds raw values. Both are indexed
        // with gridCols.
        if (grid == 0) {
            return (groundGrid[2 + col + row * gridCols] & 0xff) & 15;
        }
        return decorGrid[2 + col + row * gridCols] & 0xff;
    }

    // Counts the non-empty 4-connected neighbours of a tile cell.
    private static int countNeighbours(int col, int row) {
        // Cells off the grid count as empty.
        int count = 0;
        int neighbours[][] = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int i = 0; i < 4; i++) {
            int neighbourCol = col + neighbours[i][0];
            int neighbourRow = row + neighbours[i][1];
            if (neighbourCol >= 0
                    && neighbourCol < gridCols
                    && neighbourRow >= 0
                    && neighbourRow < gridRows
                    && getCellValue(0, neighbourCol, neighbourRow) != 0) {
                count++;
            }
        }
        return count;
    }

    // Checks whether a square area centred at (x,y) is blocked at any of its
    // four corners.
    static boolean isBlockedArea(int x, int y, int size)
            throws Exception {
        // size / 2 truncates, so an odd size acts as the next smaller even one. Example: (100,
        // 100) with size 32 tests (84, 84), (116, 84), (116, 116) and (84, 116), all inside cell
        // (1, 1).
        int topLeft = cellAt(x - size / 2, y - size / 2);
        int topRight = cellAt(x + size / 2, y - size / 2);
        int bottomRight = cellAt(x + size / 2, y + size / 2);
        int bottomLeft = cellAt(x - size / 2, y + size / 2);
        // The area is blocked when any corner lies outside the map or on a blocked tile, or its
        // occupant blocks. Player 0 is passed as the player to ignore.
        if ((topLeft != 1 && !isBlockedBy(topLeft, x, y, 0))
                && topRight != 1
                && !isBlockedBy(topRight, x, y, 0)
                && bottomRight != 1
                && !isBlockedBy(bottomRight, x, y, 0)
                && bottomLeft != 1
                && !isBlockedBy(bottomLeft, x, y, 0)) {
            return false;
        }
        return true;
    }

    // Returns the walkability value at world coordinates; outside the map
    // counts as blocked.
    private static int cellAt(int x, int y) {
        // Coordinates are in world units, 64 per cell; anything outside the grid returns 1, the
        // blocked value.
        if (x < 0
                || x >= gridWidth << 6
                || y < 0
                || y >= gridHeight << 6) {
            return 1;
        }
        return walkableGrid[(x >> 6) + (y >> 6) * gridWidth];
    }

    // Checks whether a cell value blocks movement at the given point: a
    // player within 32 units or an occupying sprite of small kind.
    private static boolean isBlockedBy(
            int cellValue, int x, int y, int ignorePlayer)
            throws Exception {
        // Bits 11 to 15 hold a player index. Passing -1 for x or y makes any such cell blocking;
        // otherwise the player blocks only within 32 units of the point.
        if ((cellValue & 0xf800) != 0) {
            if (x == -1 || y == -1) {
                return true;
            }
            int owner = (cellValue & 0xf800) >> 11;
            if (ignorePlayer != owner) {
                Unit player;
                // Distance is the integer square root of the sum of the squared offsets.
                int dx = (player = GameCanvas.units[owner]).pos[0] - x;
                int dy = player.pos[1] - y;
                if (GloftDEHO.integerSqrt(dx * dx + dy * dy)
                        <= 32) {
                    return true;
                }
            }
        }
        // An occupied cell blocks when one of its two sprites has a kind below 5. Markers and
        // sprites of larger kinds can be walked past.
        if ((cellValue & 3) == 2) {
            int slot = (cellValue & 2044) >> 2;
            for (int i = 0; i < 2; i++) {
                int occupant;
                if ((occupant = LevelBuilder.cellOccupants
                                        [slot * 2 + i])
                        != -1
                        && LevelBuilder.spriteData[occupant][0] < 26
                        && readShapeValue(
                                        LevelBuilder.spriteData
                                                        [occupant][0],
                                        1,
                                        LevelBuilder.spriteData
                                                        [occupant][3])
                                < 5) {
                    return true;
                }
            }
        }
        return false;
    }

    // Draws an image if it overlaps the current clip region.
    private static void drawClipped(
            Graphics gfx, Image img, int x, int y, int anchor) {
        // Skips images that lie entirely outside the region being redrawn; anchor 20, used by
        // every caller, is Graphics.TOP | Graphics.LEFT.
        if (overlapsClip(
                x,
                y,
                img.getWidth(),
                img.getHeight(),
                clipX,
                clipY,
                clipX + clipWidth,
                clipY + clipHeight)) {
            gfx.drawImage(img, x, y, anchor);
        }
    }

    // Tests a rectangle given by position and size against the edges
    // left, top, right, bottom.
    private static boolean overlapsClip(
            int x,
            int y,
            int width,
            int height,
            int left,
            int top,
            int right,
            int bottom) {
        // Right and bottom edges are exclusive, while touching the left or top edge counts: a 10
        // px image at x = -10 still overlaps left edge 0.
        if (x >= right) {
            return false;
        }
        if (x + width < left) {
            return false;
        }
        if (y >= bottom) {
            return false;
        }
        if (y + height < top) {
            return false;
        }
        return true;
    }

    // Tests two rectangles given by their edges for overlap.
    static boolean overlapsRect(
            int left, int top, int right, int bottom, int otherLeft, int otherTop, int otherRight, int otherBottom) {
        // The arguments are edges, not sizes: left, top, right and bottom of the first rectangle,
        // then the same four edges of the other rectangle. A first rectangle starting
        // exactly at the other's right edge does not overlap; one ending exactly at the other's
        // left edge does.
        if (left >= otherRight) {
            return false;
        }
        if (right < otherLeft) {
            return false;
        }
        if (top >= otherBottom) {
            return false;
        }
        if (bottom < otherTop) {
            return false;
        }
        return true;
    }

    // Finds the nth sprite with the given kind field; -1 if none.
    static int findSpriteByKind(int kind, int index) {
        int i = 0;
        do {
            if (i >= spriteCount) {
                return -1;
            }
            if (spriteData[i][0] < 26
                    && spriteData[i][7] == kind) {
                // index counts down over matching graphic records, so 0 or below returns the first
                // match.
                if (index <= 0) {
                    return i;
                }
                index--;
            }
            i++;
        } while (true);
    }

    // Renders one layer into a region: 0 ground, 1 decoration, 2 flat
    // sprites, 3 depth-sorted sprites and players.
    private static void renderLayers(
            Graphics graphics,
            int layer,
            int mapX,
            int mapY,
            int width,
            int height,
            int clipScreenX,
            int clipScreenY)
            throws Exception {

        screenGraphics.getClipWidth();
        screenGraphics.getClipHeight();
        // The clip and the clip fields describe the target region of levelImage; the map area
        // drawn there starts at (mapX, mapY).
        screenGraphics.setClip(
                clipScreenX, clipScreenY, width, height);
        clipX = clipScreenX;
        clipY = clipScreenY;
        clipWidth = width;
        clipHeight = height;
        // Tile layers scan 64 px further down, so tiles whose base lies below the region but whose
        // image reaches up into it are still drawn; the clip keeps the drawing inside the region.
        if (layer < 3) {
            height += 64;
        }
        int spanWidth = width;
        int spanHeight = height;
        // A region narrower than one tile is widened to 32 by 16 for the corner mapping, so the
        // corners always span at least one tile.
        if (spanWidth < 32) {
            spanWidth = 32;
        }
        if (spanHeight < 16) {
            spanHeight = 16;
        }
        if (layer == 0) {
            // Layer 0 starts by clearing the region to a fixed background colour.
            screenGraphics.setColor(273265);
            screenGraphics.fillRect(clipScreenX, clipScreenY, width, height);
        }
        // The screen rectangle maps to a diamond in cell space: the top-right corner has the
        // smallest row and the bottom-left corner the largest.
        toCellPoint(mapX, mapY, cornerTopLeft);
        toCellPoint(mapX + spanWidth, mapY, cornerTopRight);
        toCellPoint(
                mapX + spanWidth, mapY + spanHeight, cornerBottomRight);
        toCellPoint(mapX, mapY + spanHeight, cornerBottomLeft);

        // Corners in cells; the edges give the column span of each row.
        cornerTopLeft[0] = cornerTopLeft[0] >> 6;
        cornerTopLeft[1] = cornerTopLeft[1] >> 6;
        cornerTopRight[0] = cornerTopRight[0] >> 6;
        cornerTopRight[1] = cornerTopRight[1] >> 6;
        cornerBottomRight[0] = cornerBottomRight[0] >> 6;
        cornerBottomRight[1] = cornerBottomRight[1] >> 6;
        cornerBottomLeft[0] = cornerBottomLeft[0] >> 6;
        cornerBottomLeft[1] = cornerBottomLeft[1] >> 6;
        // Rows from the top-right corner to the bottom-left corner, inclusive.
        int rowCount = (cornerBottomLeft[1] - cornerTopRight[1]) + 1;
        // Column change per row in 8.8 fixed point along each diamond edge: slopeTop from top-right
        // to top-left, slopeRight from top-right to bottom-right, slopeLeft from top-left to
        // bottom-left, slopeBottom from bottom-right to bottom-left.
        int slopeTop =
                ((cornerTopLeft[0] - cornerTopRight[0]) << 8)
                        / (cornerTopLeft[1] - cornerTopRight[1]);
        int slopeRight =
                ((cornerBottomRight[0] - cornerTopRight[0]) << 8)
                        / (cornerBottomRight[1] - cornerTopRight[1]);
        int slopeLeft =
                ((cornerBottomLeft[0] - cornerTopLeft[0]) << 8)
                        / (cornerBottomLeft[1] - cornerTopLeft[1]);
        int slopeBottom =
                ((cornerBottomLeft[0] - cornerBottomRight[0]) << 8)
                        / (cornerBottomLeft[1] - cornerBottomRight[1]);
        // For each row, the right edge follows the top-right to bottom-right edge until the
        // bottom-right row, then turns toward the bottom-left. The left edge likewise turns at the
        // top-left row.
        for (int y = 0; y < rowCount; y++) {
            int currentY = y + cornerTopRight[1];
            if ((currentY < cornerBottomRight[1])) {
                rightEdges[y] =
                        ((cornerTopRight[0] << 8)
                                + ((currentY - cornerTopRight[1]) * slopeRight));
            } else {
                rightEdges[y] =
                        ((cornerBottomRight[0] << 8)
                                + ((currentY - cornerBottomRight[1]) * slopeBottom));
            }
            if (currentY < cornerTopLeft[1]) {
                leftEdges[y] =
                        ((cornerTopRight[0] << 8)
                                + ((currentY - cornerTopRight[1]) * slopeTop));
            } else {
                leftEdges[y] =
                        ((cornerTopLeft[0] << 8)
                                + ((currentY - cornerTopLeft[1]) * slopeLeft));
            }
        }
        if (layer == 2) {
            // Layer 2 draws sprites instead of tiles; offsetX and offsetY move map positions into
            // levelImage coordinates of the region.
            int offsetX = clipScreenX - mapX;
            int offsetY = clipScreenY - mapY;
            for (int i = 0; i < visibleSpriteCount; i++) {
                short index = visibleSpriteIds[i];
                int bounds[] = spriteBounds[index];
                AnimatedSprite sprite = sprites[index];
                short record[] = spriteData[index];
                // The two state tests reduce to this: skip records whose field 9 is 1 in game
                // state 41, and in currentLevel 10 draw record spriteCount - 3 only in boss mode.
                if (overlapsRect(
                        bounds[0] + offsetX,
                        bounds[1] + offsetY,
                        bounds[2] + offsetX,
                        bounds[3] + offsetY,
                        clipX,
                        clipY,
                        clipX + clipWidth,
                        clipY + clipHeight)
                        && (GameCanvas.screenId != 41
                                || GameCanvas.screenId == 41
                                        && record[9] != 1)
                        && (currentLevel != 10
                                || currentLevel == 10
                                        && (index != spriteCount - 3
                                                || index == spriteCount - 3
                                                        && GameCanvas.bossMode))) {
                    // Records without the slot flag draw at their map position. Slotted ones draw
                    // only while exploding and with their slot cleared, at the slot's projected
                    // position, followed by the sprites in front of them.
                    if (record[10] == 0) {
                        sprite.posX = ((offsetX + record[1]) << 8);
                        sprite.posY = ((offsetY + record[2]) << 8);
                        sprite.sprite.setLayer(record[4]);
                        sprite.draw(screenGraphics);
                    } else if (record[10] != 0
                            && GameCanvas.levelReady
                            && GameCanvas
                                    .cutsceneSlotShown[GameCanvas
                                    .findSlot(index)]) {
                        int iso[] = {0, 0};
                        getIsoPosition(
                                GameCanvas.slotPositions
                                        [GameCanvas.findSlot(index)][0],
                                GameCanvas.slotPositions
                                        [GameCanvas.findSlot(index)][1],
                                iso);
                        sprite.posX = iso[0] << 8;
                        sprite.posY = (iso[1] + 20) << 8;
                        sprite.sprite.setLayer(record[4]);
                        sprite.draw(screenGraphics);
                        renderInFrontOfSprite(screenGraphics, index);
                    }
                }
            }
            return;
        }

        // Layer 0 reads groundGrid and layer 1 reads decorGrid; layer 3 draws no tiles.
        byte grid[] = layer == 0 ? groundGrid : decorGrid;
        int halfWidth = gridRows * 32 / 2;
        // Pixel position of cell (0, 0) inside the region: toIsoPoint's centre (half of gridRows *
        // 32, 40) moved by the region's offset, plus a fixed -16, +16.
        int originX = halfWidth + (clipScreenX - mapX - 16);
        int originY = 40 + (clipScreenY - mapY + 16);
        Image images[][] = null;
        if (layer == 0) {
            images = layers[0].images;
        } else if (layer == 1) {
            images = layers[1].images;
        }
        int heroCol = -1;
        int heroRow = -1;
        // Layer 3 notes the cell of player 0, where screenGraphics is switched below.
        if (layer == 3) {
            if (GameCanvas.units != null) {
                Unit heroUnit;
                heroCol = (heroUnit = GameCanvas.units[0]).pos[0] >> 6;
                heroRow = heroUnit.pos[1] >> 6;
            }
        }
        // With an extra move pending, the current player's marker is drawn before the cells when
        // branchMarkerBehind is set, so objects cover it, and after them otherwise (see the end of
        // this method).
        if (GameCanvas.showSoftKeys && GameCanvas.branchMarkerBehind
                && GameCanvas.screenId != 41) {
            Unit unit = GameCanvas.units[GameCanvas.playerIndex];
            AnimatedSprite sprite = GameCanvas.sprites[unit.typeIds[0]];
            int iso[] = {0, 0};
            getIsoPosition(unit.pos[0], unit.pos[1], iso);
            // Moves the current player's sprite origin to its projected position, which the marker
            // drawing uses.
            sprite.posX = iso[0] << 8;
            sprite.posY = (iso[1] + 20) << 8;
            if (GameCanvas.branchArrowFrame != -1
                    && graphics != null
                    && !GameCanvas.unitFlags[
                            GameCanvas.playerIndex - 1]) {
                GameCanvas.drawSprite(
                        graphics,
                        heroSpriteIndex + 5,
                        8 + GameCanvas.branchArrowFrame,
                        sprite.posX >> 8,
                        sprite.posY >> 8,
                        sprites,
                        true);
            }
        }
        for (int line = 0; line < rowCount; line++) {
            int row = cornerTopRight[1] + line;
            if (row < 0 || row >= gridRows) {
                continue;
            }
            // Each row's column span is widened by one on both sides to include tiles that the
            // edge cuts through.
            int firstCol = (leftEdges[line] >> 8) - 1;
            int lastCol = (rightEdges[line] >> 8) + 1;
            int rowBase = 2 + row * gridCols;
            int gridRowBase = row * gridWidth;
            for (int col = firstCol; col <= lastCol; col++) {
                if (col < 0 || col >= gridCols) {
                    continue;
                }
                // Layer 3 paints in row order, then column order: for each cell its sprites, then
                // its players, with later cells drawn over earlier ones.
                if (layer == 3) {
                    short value = walkableGrid[col + gridRowBase];
                    if ((value & 3) == 2) {
                        int slotBase = ((value & 2044) >> 2) << 1;
                        short occupant;
                        for (int k = 0;
                                k < 2 && (occupant = cellOccupants[slotBase + k]) != -1;
                                k++) {
                            short record[] = spriteData[occupant];
                            AnimatedSprite sprite;
                            // A sprite is drawn when it has more than one frame or is visible, is
                            // not kind 6 (renderScene draws those), passes the state 41 test, and
                            // is not the target sprite while the target slot is hidden.
                            if (record[0] < 26
                                    && (((sprite = sprites[occupant]).sprite.sequenceLengths[sprite.sequence] & 0xff) > 1
                                            || sprite.visible)
                                    && spriteKind[occupant] != 6
                                    && (GameCanvas.screenId != 41
                                            || GameCanvas.screenId == 41
                                                    && record[9] != 1)
                                    && (occupant != targetSpriteIndex
                                            || occupant == targetSpriteIndex
                                                    && !GameCanvas.targetSlotHidden)) {
                                setClipRegion(graphics);
                                // Screen position: map position minus camera, 20 px lower for the
                                // top bar.
                                sprite.posX = (record[1] - cameraX) << 8;
                                sprite.posY = (record[2] - cameraY + 20) << 8;
                                sprite.sprite.setLayer(record[4]);
                                // A few fixed combinations of game state, record and position are
                                // not drawn.
                                if ((GameCanvas.screenId != 33
                                                || occupant != 48
                                                || sprite.posY != 13312)
                                        && (GameCanvas.screenId != 46
                                                || occupant != 48
                                                || sprite.posY != 15360)
                                        && ((GameCanvas.screenId != 34
                                                        && GameCanvas.screenId != 35)
                                                || occupant != 68
                                                || sprite.posY != 10240)) {
                                    sprite.draw(graphics);
                                }
                                // After the sprite, map sprites deeper than this cell (larger
                                // column + row) are redrawn inside its bounds, so they stay in
                                // front.
                                int bounds[] = sprite.getBounds();
                                bounds[0] >>= 8;
                                bounds[1] >>= 8;
                                bounds[2] >>= 8;
                                bounds[3] >>= 8;
                                renderSpritesIn(graphics, bounds, col + row);
                                sprite.advanceFrame();
                            }
                        }
                    }
                    // Each nibble of cellOwners holds a player index.
                    int cellIndex = col + row * gridWidth;
                    // The first pass records each owner's projected y, and a nibble whose player
                    // projects to y 0 is treated as absent. Players are then drawn in nibble
                    // order, not sorted by depth.
                    if (cellOwners[cellIndex] != 0) {
                        int depths[] = {0, 0, 0, 0};
                        for (int k = 0; k < 4; k++) {
                            if ((cellOwners[cellIndex] >> k * 4 & 0xf) != 0) {
                                int owner = cellOwners[cellIndex] >> k * 4 & 0xf;
                                int iso[] = {0, 0};
                                getIsoPosition(
                                        GameCanvas.units[owner].pos[0],
                                        GameCanvas.units[owner].pos[1],
                                        iso);
                                depths[k] = iso[1];
                            }
                        }
                        for (int k = 0; k < 4; k++) {
                            int owner = cellOwners[cellIndex] >> k * 4 & 0xf;
                            if (depths[k] != 0) {
                                Unit player = GameCanvas.units[owner];
                                // While exploding every owner is drawn; otherwise only the owners
                                // listed in lastLevelBlock, for which notContains returns false.
                                if (GameCanvas.levelReady
                                        || !GameCanvas.levelReady
                                                && !GameCanvas.notContains(
                                                        GameCanvas.lastLevelBlock,
                                                        player.typeIds[0] - 1)) {
                                    player.draw(graphics);
                                }
                            }
                        }
                    }
                    // From the hero's cell on, screenGraphics points to the screen graphics;
                    // renderScene resets it to levelImage at the start of each frame.
                    if (col == heroCol && row == heroRow) {
                        setClipRegion(graphics);
                        screenGraphics = graphics;
                    }
                } else {
                    int tile;
                    if (layer <= 2 && (tile = grid[rowBase + col] & 0xF) > 0) {
                        // Example: cell (3, 1) lands 32 px right and 32 px down from the origin,
                        // half a tile per step in each direction.
                        int drawX = originX + (col - row) * 32 / 2;
                        int drawY = originY + (col + row) * 16 / 2;
                        int baseTile = layer == 0 ? tile : groundGrid[rowBase + col] & 0xF;
                        // Cells whose ground tile is type 1 are drawn 16 px to the right on both
                        // layers.
                        if (baseTile > 0 && groundType[baseTile - 1] == 1) {
                            drawX += 16;
                        }
                        // Tile numbers are 1-based, and the tables are 0-based.
                        tile--;
                        if (layer == 0) {
                            int frame = groundFrameCol[tile] & 255;
                            Image image = images[groundFrameRow[tile] & 255][frame];
                            // Images hang upward from the cell point and are anchored top-left.
                            drawClipped(
                                    screenGraphics,
                                    image,
                                    drawX,
                                    drawY - image.getHeight(),
                                    20);
                            int next;
                            // A type 2 tile with a type 1 tile to its right is drawn a second
                            // time, half a tile right and 8 px down, to join the pair.
                            if ((cellData[cellDataOffset + tile * 3 + 2] & 255) != 2
                                    || col >= gridCols - 1
                                    || (next = grid[rowBase + col + 1] & 15) <= 0
                                    || (cellData[cellDataOffset + (next - 1) * 3 + 2] & 255) != 1) {
                                continue;
                            }
                            drawClipped(
                                    screenGraphics,
                                    image,
                                    drawX + 16,
                                    drawY - image.getHeight() + 8,
                                    20);
                        } else {
                            int frame;
                            // Decoration tiles with frame 255 have no image; the others are lifted
                            // by tileOffsetY pixels.
                            if (layer != 1 || (frame = decorFrameCol[tile] & 255) == 255) {
                                continue;
                            }
                            Image image = images[decorFrameRow[tile] & 255][frame];
                            drawClipped(
                                    screenGraphics,
                                    image,
                                    drawX,
                                    drawY - image.getHeight() - tileOffsetY[tile],
                                    20);
                        }
                    }
                }
            }
        }

        // When branchMarkerBehind is not set, the marker is drawn after the cells, above them.
        if (GameCanvas.showSoftKeys
                && !GameCanvas.branchMarkerBehind
                && GameCanvas.screenId != 41) {
            Unit unit = GameCanvas.units[GameCanvas.playerIndex];
            AnimatedSprite sprite = GameCanvas.sprites[unit.typeIds[0]];
            if (GameCanvas.branchArrowFrame != -1
                    && graphics != null
                    && !GameCanvas.unitFlags[GameCanvas.playerIndex - 1]) {
                GameCanvas.drawSprite(
                        graphics,
                        heroSpriteIndex + 5,
                        8 + GameCanvas.branchArrowFrame,
                        sprite.posX >> 8,
                        sprite.posY >> 8,
                        sprites,
                        true);
            }
            if (graphics != null) {
                Unit opponent = GameCanvas.units[GameCanvas.enemyIndex];
                AnimatedSprite opponentSprite = GameCanvas.sprites[opponent.typeIds[0]];
                int iso[] = {0, 0};
                getIsoPosition(opponent.pos[0], opponent.pos[1], iso);
                opponentSprite.posX = iso[0] << 8;
                opponentSprite.posY = (iso[1] + 20) << 8;
                // The opponent is drawn again when it stands in front.
                if (opponentSprite.posY > sprite.posY && opponent.drawPhase == 0) {
                    // For the repeated draw the clip is narrowed by clipTop at top and bottom,
                    // then reset to the full 240 by 320 screen.
                    graphics.setClip(
                            0,
                            GameCanvas.clipTop,
                            240,
                            320 - 2 * GameCanvas.clipTop);
                    opponentSprite.draw(graphics);
                    graphics.setClip(0, 0, 240, 320);
                }
            }
        }
    }

    // Renders the scene: screen shake, camera tween, the scrolling level
    // image and the sprites drawn directly to the screen.
    static void renderScene(Graphics graphics) throws Exception {
        if (GameCanvas.screenShaking) {
            // Screen shake: a random offset each frame until the shake time
            // is over.
            int shakeX = (-1 + GloftDEHO.randomRange(0, 2) * 2)
                    * GloftDEHO.randomRange(0, 2);
            int shakeY = GloftDEHO.randomRange(0, 3)
                    * GloftDEHO.randomRange(1, 2);
            // The offset stays on the graphics for the whole frame and is removed at the end of
            // renderScene.
            graphics.translate(shakeX, shakeY);
            if (GameCanvas.elapsedSince(GameCanvas.playerCount)
                    >= GameCanvas.shakeDuration) {
                GameCanvas.screenShaking = false;
                // On the last shake frame the translation is removed at once, and two follow-up
                // flags are raised.
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                GameCanvas.minigamePanelRedraw = true;
                GameCanvas.shakeFinished = true;
            }
        }

        if (!cameraArrived) {
            // Camera tween: [0],[1] target, [2],[3] start (6 fraction bits),
            // [4] duration, [5] elapsed; at most 16 px per frame.
            cameraTween[5] += (int) GameCanvas.frameDelta;
            // prevCameraX/Y take the position before this frame's move, so the scroll code below
            // sees only this step, at most 16 px per axis.
            prevCameraX = cameraX;
            prevCameraY = cameraY;
            // Example: start 0, target 640 px (40960 with 6 fraction bits), duration 1000 and 500
            // elapsed give a wanted position of 320; the camera moves toward it by at most 16 px
            // per frame.
            int fullDx = cameraTween[0] - cameraTween[2];
            int fullDy = cameraTween[1] - cameraTween[3];
            int targetX =
                    (cameraTween[2] + fullDx * cameraTween[5] / cameraTween[4]) >> 6;
            int targetY =
                    (cameraTween[3] + fullDy * cameraTween[5] / cameraTween[4]) >> 6;
            int moveByX = GloftDEHO.clamp(targetX - cameraX, -16, 16);
            int moveByY = GloftDEHO.clamp(targetY - cameraY, -16, 16);
            cameraX += moveByX;
            cameraY += moveByY;
            // The tween ends once its time is up and the last step was under 16 px on both axes,
            // and the camera then snaps to the target.
            if (cameraTween[5] >= cameraTween[4]
                    && moveByX > -16
                    && moveByX < 16
                    && moveByY > -16
                    && moveByY < 16) {
                // The final position is also copied to two GameCanvas fields.
                GameCanvas.cameraTargetX = (cameraX = cameraTween[0] >> 6);
                GameCanvas.cameraTargetY = (cameraY = cameraTween[1] >> 6);
                cameraArrived = true;
            }
        }
        // Resets the drawing target, which layer 3 of renderLayers may have switched to the
        // screen.
        screenGraphics = levelImage.getGraphics();
        int scrollW = levelImage.getWidth();
        int scrollH = levelImage.getHeight();
        // The level image is used as a wrapping buffer.
        int wrapX = cameraX % scrollW;
        // Buffer position of the camera, wrapped into range. Java's % keeps the sign, so cameraX
        // -20 with a 256 px buffer gives -20 + 256 = 236, while 300 gives 44.
        if ((wrapX < 0)) {
            wrapX += scrollW;
        }
        int wrapY = cameraY % scrollH;
        if ((wrapY < 0)) {
            wrapY += scrollH;
        }
        // Width and height of the buffer part from the wrap point to its far edge; the rest wraps
        // around to the start.
        int topRegionW = scrollW - wrapX;
        int topRegionH = scrollH - wrapY;
        visibleSpriteCount = 0;
        // Besides building the visible list, this gives every on-screen graphic sprite of kind 6
        // or below its screen origin and palette.
        for (int i = 0; i < spriteCount; i++) {
            AnimatedSprite sprite = sprites[i];
            short record[] = spriteData[i];
            if (record[0] < 26 && spriteKind[i] <= 6) {
                sprite.posX = ((record[1] - cameraX) << 8);
                sprite.posY = ((record[2] - cameraY) << 8);
                int bounds[] = spriteBounds[i];
                if (overlapsRect(
                        bounds[0] - cameraX,
                        bounds[1] - cameraY,
                        bounds[2] - cameraX,
                        bounds[3] - cameraY,
                        0,
                        0,
                        scrollW,
                        scrollH)) {
                    if (sprite.sprite.getSequenceLength(sprite.sequence) == 1
                            && !sprite.visible) {
                        visibleSpriteIds[visibleSpriteCount] = (short) i;
                        visibleSpriteCount++;
                    }
                    sprite.sprite.setLayer(record[4]);
                }
            }
        }

        int scrollDX = (cameraX - prevCameraX);
        int scrollDY = (cameraY - prevCameraY);
        // The else branch covers differences above 32 either way, such as the first frame, when
        // prevCameraX/Y still hold their start value, or a jump back to the left or up.
        if (Math.abs(scrollDX) <= 32 && Math.abs(scrollDY) <= 32) {
            // Small moves only redraw the 16 px strips that scrolled in.
            if (scrollDX > 0 || scrollDX < 0) {
                int startX;
                int scrollOrigin;
                // Moving right uncovers the strip at the right edge of the view (map x cameraX +
                // scrollW - 16, buffer x wrapX - 16); moving left uncovers the strip at map x
                // cameraX, buffer x wrapX.
                if (scrollDX > 0) {
                    startX = wrapX - 16;
                    scrollOrigin = cameraX + scrollW - 16;
                } else {
                    startX = wrapX;
                    scrollOrigin = cameraX;
                }
                int copies = 1;
                // A strip that crosses the buffer edge is drawn twice, the second time shifted by
                // the buffer width. Example: scrollW 256 and startX -6 draw at -6 and at 250.
                if (startX < 0 || startX + 16 >= scrollW) {
                    copies = 2;
                }
                for (int layer = 0; layer < 3; layer++) {
                    for (int copy = 0; copy < copies; copy++) {
                        if (copy == 1) {
                            if (startX < 0) {
                                startX = scrollW + startX;
                            } else if (startX + 16 >= scrollW) {
                                startX = -(scrollW - startX);
                            }
                        }
                        // Each strip is drawn in two parts because the buffer also wraps
                        // vertically: buffer rows 0 to wrapY show map rows from cameraY +
                        // topRegionH, and rows from wrapY show map rows from cameraY.
                        renderLayers(
                                null, layer, scrollOrigin, cameraY + topRegionH,
                                16, wrapY, startX, 0);
                        renderLayers(
                                null, layer, scrollOrigin, cameraY,
                                16, topRegionH, startX, wrapY);
                    }
                }
                // Updated only when x moved.
                prevCameraX = cameraX;
            }
            if (scrollDY > 0 || scrollDY < 0) {
                int startY;
                int scrollOrigin;
                // Vertical counterpart of the block above: here startY is the map row and
                // scrollOrigin the buffer row of the strip.
                if (scrollDY > 0) {
                    startY = cameraY + scrollH - 16;
                    scrollOrigin = wrapY - 16;
                } else {
                    startY = cameraY;
                    scrollOrigin = wrapY;
                }
                int copies = 1;
                if (scrollOrigin < 0 || scrollOrigin + 16 >= scrollH) {
                    copies = 2;
                }
                for (int layer = 0; layer < 3; layer++) {
                    for (int copy = 0; copy < copies; copy++) {
                        if (copy == 1) {
                            if (scrollOrigin < 0) {
                                scrollOrigin = scrollH + scrollOrigin;
                            } else if (scrollOrigin + 16 >= scrollH) {
                                scrollOrigin = -(scrollH - scrollOrigin);
                            }
                        }
                        renderLayers(
                                null, layer, cameraX, startY,
                                topRegionW, 16, wrapX, scrollOrigin);
                        renderLayers(
                                null, layer, cameraX + topRegionW, startY,
                                wrapX, 16, 0, scrollOrigin);
                    }
                }
                prevCameraY = cameraY;
            }
        } else {
            // Full redraw: each of the four wrapped quadrants of the buffer gets the map area that
            // belongs there.
            for (int layer = 0; layer < 3; layer++) {
                renderLayers(
                        null, layer, cameraX, cameraY,
                        topRegionW, topRegionH, wrapX, wrapY);
                renderLayers(
                        null, layer, cameraX + topRegionW, cameraY + topRegionH,
                        wrapX, wrapY, 0, 0);
                renderLayers(
                        null, layer, cameraX, cameraY + topRegionH,
                        topRegionW, wrapY, wrapX, 0);
                renderLayers(
                        null, layer, cameraX + topRegionW, cameraY,
                        wrapX, topRegionH, 0, wrapY);
            }
            prevCameraX = cameraX;
            prevCameraY = cameraY;
        }
        setClipRegion(graphics);
        // Copies the buffer to the screen so it reads in map order: the part from (wrapX, wrapY)
        // goes to the screen's top-left, and the parts before the wrap points go below and to the
        // right.
        drawImageRegion(graphics, 0, 0, wrapX, wrapY, topRegionW, topRegionH);
        drawImageRegion(graphics, 0, wrapY, wrapX, topRegionH, topRegionW, 0);
        drawImageRegion(graphics, wrapX, 0, topRegionW, wrapY, 0, topRegionH);
        drawImageRegion(graphics, wrapX, wrapY, topRegionW, topRegionH, 0, 0);
        // Wrap offsets shared with GameCanvas.
        GameCanvas.wrapOffsetX = wrapX;
        GameCanvas.wrapOffsetY = wrapY;
        setClipRegion(graphics);

        // Sprites of kind 6 and active sprites are drawn straight to the
        // screen.
        for (int i = 0; i < spriteCount; i++) {
            // Sprites covered here are drawn over the copied buffer each frame, so they can
            // animate without redrawing levelImage.
            AnimatedSprite sprite = sprites[i];
            short record[] = spriteData[i];
            int bounds[] = spriteBounds[i];
            // By precedence this reads: on screen and neither the hero marker nor the target; or
            // the hero marker while shown and the current player is moving; or the shadow while
            // repaintRequested is set; or the target while shown; or any active sprite. The state 41 test
            // applies to all of these.
            if (sprite != null
                    && (spriteKind[i] == 6 || sprite.active)
                    && (sprite.sprite.getSequenceLength(sprite.sequence) >= 1
                            || sprite.active)
                    && (overlapsRect(
                                    bounds[0] - cameraX,
                                    bounds[1] - cameraY,
                                    bounds[2] - cameraX,
                                    bounds[3] - cameraY,
                                    0,
                                    0,
                                    scrollW,
                                    scrollH)
                                    && i != heroSpriteIndex
                                    && i != targetSpriteIndex
                            || i == heroSpriteIndex
                                    && !GameCanvas.heroMarkerHidden
                                    && GameCanvas.units[GameCanvas.playerIndex].moving
                                    && !GameCanvas.targetSlotHidden
                            || i == heroSpriteIndex + 1 && GameCanvas.repaintRequested
                            || i == targetSpriteIndex && !GameCanvas.targetSlotHidden
                            || sprite.active)
                    && (GameCanvas.screenId != 41
                            || GameCanvas.screenId == 41 && record[9] != 1)) {
                if (record[10] == 0) {
                    sprite.posX = ((record[1] - cameraX) << 8);
                    sprite.posY = ((20 + record[2] - cameraY) << 8);
                    // Two fixed combinations of record and position are skipped in scene variant
                    // 1.
                    if (GameCanvas.sceneVariant != 1
                            || (i != 51 || sprite.posY != 9216)
                                    && (i != 73 || sprite.posY != 84992)) {
                        sprite.draw(graphics);
                        sprite.advanceFrame();
                    }
                } else if (record[10] != 0
                        && GameCanvas.levelReady
                        && GameCanvas.cutsceneSlotShown[GameCanvas.findSlot(i)]) {
                    int iso[] = {0, 0};
                    getIsoPosition(
                            GameCanvas.slotPositions[GameCanvas.findSlot(i)][0],
                            GameCanvas.slotPositions[GameCanvas.findSlot(i)][1],
                            iso);
                    sprite.posX = iso[0] << 8;
                    sprite.posY = (iso[1] + 20) << 8;
                    sprite.draw(graphics);
                    sprite.advanceFrame();
                    renderInFrontOfSprite(graphics, i);
                }
            }
        }

        setClipRegion(graphics);
        // Depth-sorted objects and players go straight to the screen, over the copied buffer.
        renderLayers(graphics, 3, cameraX, cameraY, 240, 280, 0, 20);
        setClipRegion(graphics);

        // Sprites of kind 7 are drawn on top of everything.
        for (int i = 0; i < spriteCount; i++) {
            AnimatedSprite sprite = sprites[i];
            short record[] = spriteData[i];
            if (record[0] < 26 && spriteKind[i] == 7) {
                sprite.posX = ((record[1] - cameraX) << 8);
                sprite.posY = ((20 + record[2] - cameraY) << 8);
                int bounds[] = sprite.getBounds();
                // Bounds are tested against the play area on the screen, y 20 to 300.
                if ((overlapsRect(
                                        bounds[0] >> 8,
                                        bounds[1] >> 8,
                                        bounds[2] >> 8,
                                        bounds[3] >> 8,
                                        0, 20, 240, 300)
                                || sprite.active)
                        && (GameCanvas.screenId != 41
                                || GameCanvas.screenId == 41
                                        && record[9] != 1)) {
                    if (record[10] == 0) {
                        sprite.sprite.setLayer(record[4]);
                        sprite.draw(graphics);
                        sprite.advanceFrame();
                    } else if (record[10] != 0
                            && GameCanvas.levelReady
                            && GameCanvas
                                    .cutsceneSlotShown[GameCanvas.findSlot(i)]) {
                        sprite.sprite.setLayer(record[4]);
                        int iso[] = {0, 0};
                        getIsoPosition(
                                GameCanvas.slotPositions
                                        [GameCanvas.findSlot(i)][0],
                                GameCanvas.slotPositions
                                        [GameCanvas.findSlot(i)][1],
                                iso);
                        sprite.posX = iso[0] << 8;
                        sprite.posY = (iso[1] + 20) << 8;
                        sprite.draw(graphics);
                        sprite.advanceFrame();
                        renderInFrontOfSprite(graphics, i);
                    }
                }
            }
        }

        // Removes any shake translation, so the next frame starts untranslated.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    // Draws a region of the level image to the screen, cut to the
    // 240x280 play area below the 20 px top bar.
    private static void drawImageRegion(
            Graphics gfx,
            int srcX,
            int srcY,
            int width,
            int height,
            int drawX,
            int drawY) {
        // Example: drawX 200 with width 64 is cut to 40. Regions with zero size, such as when
        // wrapX is 0, are skipped.
        if (drawX + width >= 240) {
            width -= (drawX + width) - 240;
        }
        if (drawY + height >= 280) {
            height -= (drawY + height) - 280;
        }
        if (width > 0 && height > 0 && srcX >= 0 && srcY >= 0) {
            drawRegionImage(
                    gfx,
                    levelImage,
                    srcX,
                    srcY,
                    width,
                    height,
                    drawX + 0,
                    drawY + 20);
        }
    }

    private static void drawRegionImage(
            Graphics gfx,
            Image src,
            int srcX,
            int srcY,
            int srcW,
            int srcH,
            int dstX,
            int dstY) {
        // Transform 0 draws unrotated, and anchor 20 is top-left.
        gfx.drawRegion(src, srcX, srcY, srcW, srcH, 0, dstX, dstY, 20);
    }

    // Redraws, within the given bounds, the visible sprites that stand
    // deeper than the given depth (column + row).
    private static void renderSpritesIn(
            Graphics gfx, int bounds[], int depth) {
        // Converts map positions to screen positions, 20 px lower for the top bar; bounds are
        // given as screen edges.
        int localX = -cameraX + 0;
        int localY = -cameraY + 20;
        for (int k = 0; k < visibleSpriteCount; k++) {
            short index = visibleSpriteIds[k];
            if (spriteKind[index] == 6) {
                continue;
            }
            int spriteRect[] = spriteBounds[index];
            short record[] = spriteData[index];
            // A sprite counts as in front when its cell column + row exceeds depth; for example, a
            // sprite on cell (4, 5) is drawn over an object at depth 8.
            if ((record[5] & 255) + (record[6] & 255) > depth
                    && overlapsRect(
                            spriteRect[0] + localX,
                            spriteRect[1] + localY,
                            spriteRect[2] + localX,
                            spriteRect[3] + localY,
                            bounds[0],
                            bounds[1],
                            bounds[2],
                            bounds[3])) {
                // Drawing is clipped to the given bounds inside the play area, so only the
                // covering part is repainted.
                gfx.setClip(
                        bounds[0],
                        bounds[1],
                        bounds[2] - bounds[0],
                        bounds[3] - bounds[1]);
                gfx.clipRect(0, 20, 240, 280);
                // debugBounds outlines the clip in green and the sprite bounds in blue.
                if (debugBounds) {
                    gfx.setColor(65280);
                    gfx.drawRect(
                            bounds[0],
                            bounds[1],
                            (bounds[2] - bounds[0]) - 1,
                            (bounds[3] - bounds[1]) - 1);
                }
                AnimatedSprite sprite;
                (sprite = sprites[index]).posX = ((localX + record[1]) << 8);
                sprite.posY = ((localY + record[2]) << 8);
                sprite.draw(gfx);
                if (debugBounds) {
                    setClipRegion(gfx);
                    gfx.setColor(255);
                    gfx.drawRect(
                            spriteRect[0] + localX,
                            spriteRect[1] + localY,
                            spriteRect[2] - spriteRect[0],
                            spriteRect[3] - spriteRect[1]);
                }
            }
        }
        // Leaves the play area clip in place for the caller.
        setClipRegion(gfx);
    }

    // Redraws the map sprites in front of a unit within its clip rectangle.
    static void renderInFrontOfUnit(Graphics gfx, Unit unit) {
        // Depth is the unit's cell column plus row, and unit.clip gives the screen rectangle.
        renderSpritesIn(
                gfx, unit.clip, (unit.pos[0] >> 6) + (unit.pos[1] >> 6));
    }

    // Redraws the map sprites in front of the given sprite within its bounds.
    private static void renderInFrontOfSprite(Graphics gfx, int index) {
        // Depth is the sum of the record's two cell fields.
        renderSpritesIn(
                gfx,
                spriteBounds[index],
                spriteData[index][5] + spriteData[index][6]);
    }

    // Finds the type 28 area containing the screen position whose centre
    // is nearest; -1 if none.
    static int findNearestArea(int pos[]) {
        // pos is a screen position, and adding the camera gives map pixels.
        int x = pos[0] + cameraX;
        int y = pos[1] + cameraY;
        short record[] = null;
        int best = -1;
        int bestDist = 100000;
        for (int i = 0; i < spriteCount; i++) {
            if ((record = spriteData[i])[0] != 28) {
                continue;
            }
            // Each type 28 record covers a 240 by 280 area from its position, and distance is
            // squared to the area's centre at +120, +140. Example: a record at (0, 0) and a point
            // at (130, 150) give 10*10 + 10*10 = 200.
            if (x < record[1]
                    || y < record[2]
                    || x >= record[1] + 240
                    || y >= record[2] + 280) {
                continue;
            }
            int dx = x - (record[1] + 120);
            int dy = y - (record[2] + 140);
            int d = dx * dx + dy * dy;
            if (d < bestDist) {
                best = i;
                bestDist = d;
            }
        }
        return best;
    }

    // Determines the screen edge a position is near: 0 left, 1 right,
    // 2 top, 3 bottom, -1 none.
    static int edgeSide(int pos[]) {
        // Sides are checked in order, so a corner position reports left or right first. Top means
        // y below 63, bottom means y above 263.
        if (pos[0] < 15) {
            return 0;
        }
        if (pos[0] > 225) {
            return 1;
        }
        if (pos[1] - 46 < 17) {
            return 2;
        }
        return pos[1] <= 263 ? -1 : 3;
    }

    // Loads the sprite shape table from resource entry 2.
    private static void loadSpriteShapes() throws Exception {
        // Kept whole in memory for readShapeValue.
        spriteShapes = GloftDEHO.readEntry(2);
    }

    // Reads a property of a sprite type from the shape table. Each type has
    // a counted block of per-sequence bytes (kind in the high bits, size in
    // the low 3 bits) followed by a second counted block.
    private static int readShapeValue(
            int spriteType, int propertyIndex, int sequence)
            throws Exception {
        int offset = 0;
        // Skips one pair of blocks per earlier type: a type 0 block of bytes 2, a, b, 1, c puts
        // type 1 at offset 5.
        for (; spriteType > 0; spriteType--) {
            int firstLen = spriteShapes[offset++] & 255;
            int next = offset + firstLen;
            int secondLen = spriteShapes[next++] & 255;
            offset = next + secondLen;
        }
        int firstCount = spriteShapes[offset++] & 255;
        if (propertyIndex == 0) {
            return firstCount;
        }
        if (propertyIndex == 1) {
            // The byte is signed, so values from 128 up give a negative kind. Example: byte 26
            // gives kind 3 and size 2.
            return spriteShapes[offset + sequence] >> 3;
        }
        if (propertyIndex == 2) {
            return spriteShapes[offset + sequence] & 7;
        }
        // Properties 3 and 4 read the second block, first its count and then element sequence;
        // any other property returns -1.
        offset += firstCount;
        if (propertyIndex == 3) {
            return spriteShapes[offset] & 255;
        }
        return propertyIndex == 4
                ? spriteShapes[offset + 1 + sequence] & 255
                : -1;
    }

    // Creates the units of all players and places them on their start cells.
    private static void initHeroes(
            boolean isAiPlayer, boolean isDeadEvent)
            throws Exception {
        // players[0] is created in every mode, is the unit the path searches use, and is never
        // placed here.
        GameCanvas.units[0] = new Unit(0, 0, isAiPlayer, 0);
        // The first type 26 record is player 1's start, and player i uses the record i - 1 places
        // after it.
        int startIndex = findSpriteIndex(26, -1);
        // Four players when isAiPlayer is set, otherwise GameCanvas.unitCount. Game state 58
        // skips placement.
        for (int i = 1;
                i <= (isAiPlayer ? 4 : GameCanvas.unitCount);
                i++) {
            GameCanvas.units[i] = new Unit(i, i - 1, isAiPlayer, i);
            if (GameCanvas.screenId != 58) {
                placeHero(i, startIndex, isDeadEvent);
            }
        }

        if (!isAiPlayer) {
            // Without AI, additional units follow the player and extra ranges; they are created
            // but not placed.
            for (int i = GameCanvas.unitCount + GameCanvas.fadeStep + 1;
                    i
                            <= GameCanvas.unitCount
                                    + GameCanvas.fadeStep
                                    + GameCanvas.enemyCount;
                    i++) {
                GameCanvas.units[i] = new Unit(i, i - 1, isAiPlayer, i);
            }
        }
    }

    // Places a player on its start cell taken from the sprite records.
    static void placeHero(
            int playerIndex, int startIndex, boolean heroDied) {
        int pos[] = {0, 0};
        // With a negative start index the position stays (0, 0).
        if (startIndex >= 0) {
            getCellCenter(startIndex + playerIndex - 1, pos);
        }
        // heroDied leaves the unit where it is.
        if (!heroDied) {
            Unit unit;
            int px;
            int py;
            // The player matching activeUnitIndex starts at the centre of the type 30 record's cell:
            // centre 223 gives cell 3 and position 3 * 64 + 32 = 224. startX and startY are
            // updated as well.
            if (GameCanvas.activeUnitIndex == playerIndex) {
                int centerPos[] = new int[2];
                getCellCenter(findSpriteIndex(30, -1), centerPos);
                centerPos[0] >>= 6;
                centerPos[1] >>= 6;
                startX = centerPos[0];
                startY = centerPos[1];
                unit = GameCanvas.units[playerIndex];
                px = (startX << 6) + 32;
                py = (startY << 6) + 32;
            } else {
                unit = GameCanvas.units[playerIndex];
                px = pos[0];
                py = pos[1];
            }
            unit.setPosition(px, py);
        }
    }

    // Normalizes a 2D vector to length 64.
    static void normalizeVector(int v[]) {
        // Example: (3, 4) has length 5 and becomes (38, 51), because 192 / 5 and 256 / 5 truncate.
        // A zero vector is left as it is.
        int lengthSq = v[0] * v[0] + v[1] * v[1];
        int len =
                GloftDEHO.integerSqrt(lengthSq);
        if (len != 0) {
            v[0] = (v[0] << 6) / len;
            v[1] = (v[1] << 6) / len;
        }
    }

    // Sets a sprite's sequence and stores its pivot point and width.
    static void updateSpriteAt(AnimatedSprite sprite, int sequence) {
        sprite.setSequence(sequence);
        // Bounds are read after setSequence, so the pivot reflects the new sequence.
        int[] bounds = sprite.getBounds();
        pivotX = bounds[0] >> 8;
        pivotY = bounds[1] >> 8;
        pivotWidth = (bounds[2] >> 8) - pivotX;
    }

    // Walks the route table from the start cell, recording every cell passed
    // (slotCells) and every route end with its route (slotPositions,
    // slotRoutes). Ends of branching routes are removed from slotCells.
    static void buildRoutes() {
        int totalCells = 0;
        // Capacity estimate: half the length of every routePartInfo entry (cells per part) plus 10
        // spare. Cells beyond it are counted but not stored.
        for (int i = 0; i < levelCounts[7]; i++) {
            totalCells += (routePartInfo[i] & 31) / 2;
        }
        totalCells += 10;
        int startPos[] = new int[2];
        // The route start is the cell of the first type 30 record, also stored in startX and
        // startY.
        getCellCenter(findSpriteIndex(30, -1), startPos);
        startPos[0] >>= 6;
        startPos[1] >>= 6;
        startX = startPos[0];
        startY = startPos[1];
        int cellCount = 0;
        int endCount = 0;
        if (slotCells != null) {
            slotCells = null;
        }
        slotCells = new short[totalCells];
        if (slotPositions != null) {
            slotPositions = null;
        }
        slotPositions = new short[levelCounts[6] + 10];
        if (slotRoutes != null) {
            slotRoutes = null;
        }
        slotRoutes = new byte[levelCounts[6] + 10];
        int currentX = startX;
        int currentY = startY;
        // Entry 0 is the start cell and begins route 0.
        slotPositions[0] = (short) (((currentX + 0 & 255) << 8) | currentY + 0 & 255);
        slotRoutes[0] = 0;
        endCount++;
        for (int route = 0; route < levelCounts[6]; route++) {
            // Each route starts at the first recorded end whose route number matches; if none
            // matches, the previous position is kept. A packed value of 0 (cell 0, 0) counts as
            // empty.
            for (int i = 0; i < slotPositions.length; i++) {
                if (slotPositions[i] != 0 && slotRoutes[i] == route) {
                    currentX = (slotPositions[i] >> 8) & 255;
                    currentY = slotPositions[i] & 255;
                    break;
                }
            }
            for (int part = 0; part < routeTable[route].length; part++) {
                int offsetX = 0;
                int offsetY = 0;
                int info = routeTable[route][part] & 255;
                // The direction in bits 5 to 7 selects a pair in Unit.dirOffsets, and the low 5
                // bits, halved, give steps of two cells each. Example: byte 70 = 2 << 5 | 6 gives
                // direction 2 and 3 steps, covering 6 cells.
                int direction = (routePartInfo[info] >> 5) & 7;
                int steps = routePartInfo[info] & 31;
                steps /= 2;
                for (int step = 0; step < steps; step++) {
                    offsetX += Unit.dirOffsets[(direction << 1) + 0]
                            * 2;
                    offsetY += Unit.dirOffsets[(direction << 1) + 1]
                            * 2;
                    int packed = ((currentX + offsetX & 255) << 8) | currentY + offsetY & 255;
                    // Each cell is recorded once; indexOfShort returns -1 when it is absent.
                    if (indexOfShort(packed, slotCells) == -1) {
                        if (cellCount < slotCells.length) {
                            slotCells[cellCount] = (short) packed;
                        }
                        cellCount++;
                    }
                    // The last step of each part records a route end, unless already recorded,
                    // together with the route from the part's high byte.
                    if (step == steps - 1
                            && indexOfShort(packed, slotPositions) == -1) {
                        slotPositions[endCount] = (short) packed;
                        slotRoutes[endCount] = (byte) ((routeTable[route][part] >> 8) & 255);
                        endCount++;
                    }
                }
            }
        }
        // Ends of routes with more than one part are cleared from slotCells, leaving 0 where they
        // were.
        for (int i = 0; i < slotPositions.length; i++) {
            if (routeTable[slotRoutes[i]].length == 1) {
                continue;
            }
            for (int k = 0; k < slotCells.length; k++) {
                if (slotCells[k] == slotPositions[i]) {
                    slotCells[k] = 0;
                }
            }
        }

    }

    // Fills the slot table: cell x in bits 10-15, cell y in bits 4-9 and the
    // slot kind in the low 4 bits, chosen by the ranges in levelCounts.
    static void buildSlots() {
        if (GameCanvas.slotTable != null) {
            GameCanvas.slotTable = null;
        }
        // One entry per slot; levelCounts[5] is the slot count.
        GameCanvas.slotTable = new short[levelCounts[5]];
        int firstSpriteIndex = 0;
        for (int j = 0; j < spriteCount; j++) {
            // Finds the first type 8 record; the slot sprites follow it in record order.
            if (spriteData[j][0] + 1 == 9) {
                firstSpriteIndex = j;
                break;
            }
        }

        for (int i = 0; i < levelCounts[5]; i++) {
            byte cx = 0;
            byte cy = 0;
            // Slots past the end of the spawnOffsets list use cell (0, 0).
            if (i < spawnOffsets.length) {
                cx = spawnOffsets[i][0];
                cy = spawnOffsets[i][1];
            }
            // Kinds follow thresholds in the order levelCounts[4], [2], [1], [0], [3], then
            // targetSlotCount more, and entries past all ranges stay 0. Example packing: cell (5, 9) of
            // kind 2 is 5 << 10 | 9 << 4 | 2 = 5266. Cells are kept to 6 bits each.
            if (i < levelCounts[4]) {
                GameCanvas.slotTable[i] =
                        (short) ((cx & 63) << 10 | (cy & 63) << 4 | 0);
            } else if (i < levelCounts[2]) {
                GameCanvas.slotTable[i] =
                        (short) ((cx & 63) << 10 | (cy & 63) << 4 | 1);
            } else if (i < levelCounts[1]) {
                GameCanvas.slotTable[i] =
                        (short) ((cx & 63) << 10 | (cy & 63) << 4 | 2);
            } else if (i < levelCounts[0]) {
                GameCanvas.slotTable[i] =
                        (short) ((cx & 63) << 10 | (cy & 63) << 4 | 8);
            } else if (i < levelCounts[3]) {
                GameCanvas.slotTable[i] =
                        (short) ((cx & 63) << 10 | (cy & 63) << 4 | 9);
            } else if (i < levelCounts[3] + targetSlotCount) {
                // Kind 5 slots take cells from cycleOffsets in turn, wrapping at its end, and the
                // sprite of the last one becomes targetSpriteIndex.
                cx = cycleOffsets[cycleIndex][0];
                cy = cycleOffsets[cycleIndex][1];
                cycleIndex = (cycleIndex + 1) % cycleOffsets.length;
                targetSpriteIndex = firstSpriteIndex + i;
                GameCanvas.slotTable[i] =
                        (short) ((cx & 63) << 10 | (cy & 63) << 4 | 5);
            }
        }

        // cycleIndex is left at 1 after each build.
        cycleIndex = 1;
    }

    // Moves the slot sprites to the cells stored in the slot table (kind 7
    // slots stay), carrying their walkability value along.
    static void moveSlotSprites() {
        int firstSpriteIndex = 0;
        for (int i = 0; i < spriteCount; i++) {
            if (spriteData[i][0] + 1 == 9) {
                firstSpriteIndex = i;
                break;
            }
        }

        for (int j = 0; j < levelCounts[5]; j++) {
            // Slot j moves sprite firstSpriteIndex + j, so the slot sprites must be consecutive
            // records.
            AnimatedSprite sprite = sprites[firstSpriteIndex + j];
            short record[] = spriteData[firstSpriteIndex + j];
            int newCx = GameCanvas.slotTable[j] >> 10 & 63;
            int newCy = GameCanvas.slotTable[j] >> 4 & 63;
            int slotType = GameCanvas.slotTable[j] & 15;
            // Kind 7 slots keep their sprite in place.
            if (slotType == 7) {
                continue;
            }
            int diffCx = newCx - record[5];
            int diffCy = newCy - record[6];
            // The cell's walkability value moves with the sprite, and the old cell becomes 0,
            // walkable.
            short occupant = walkableGrid[record[5] + record[6] * gridWidth];
            walkableGrid[record[5] + record[6] * gridWidth] = 0;
            record[5] = (byte) newCx;
            record[6] = (byte) newCy;
            walkableGrid[record[5] + record[6] * gridWidth] = occupant;
            // One cell along x shifts the sprite 16 px right and 8 down; one cell along y shifts
            // it 16 left and 8 down. Example: diffCx 2 and diffCy 0 give +32, +16.
            record[1] += (32 * (diffCx - diffCy)) / 2;
            record[2] -= (16 * (-diffCy - diffCx)) / 2;
            sprite.posX += ((32 * (diffCx - diffCy)) / 2) << 8;
            sprite.posY -= ((16 * (-diffCy - diffCx)) / 2) << 8;

            // Bounds are rebuilt from the moved sprite, so culling and depth tests use the new
            // place.
            int bounds[] = getMapBounds(sprite, record);
            spriteBounds[firstSpriteIndex + j] = null;
            spriteBounds[firstSpriteIndex + j] = new int[4];
            spriteBounds[firstSpriteIndex + j][0] = bounds[0] >> 8;
            spriteBounds[firstSpriteIndex + j][1] = bounds[1] >> 8;
            spriteBounds[firstSpriteIndex + j][2] = bounds[2] >> 8;
            spriteBounds[firstSpriteIndex + j][3] = bounds[3] >> 8;
            needsRedraw = true;
        }

    }

    /**
     * The sprite's bounds at its record's map position (fields 1 and 2), as the level's build takes
     * them. Drawing leaves a screen origin in the sprite, which is put back afterwards.
     */
    static int[] getMapBounds(AnimatedSprite sprite, short record[]) {
        int drawnX = sprite.posX;
        int drawnY = sprite.posY;
        sprite.posX = record[1] << 8;
        sprite.posY = record[2] << 8;
        int bounds[] = sprite.getBounds();
        sprite.posX = drawnX;
        sprite.posY = drawnY;
        return bounds;
    }

    /**
     * Returns the last matching index, or -1 if none matches.
     */
    private static int indexOfShort(int value, short values[]) {
        int lastIndex = -1;
        for (int j = 0; j < values.length; j++) {
            if (values[j] == value) {
                lastIndex = j;
            }
        }

        return lastIndex;
    }

    /**
     * Kind of the first slot at cell (cx, cy), or -1 if no slot is there.
     */
    static int slotKindAt(int cx, int cy) {
        int kind = -1;
        for (int k = 0; k < GameCanvas.slotTable.length; k++) {
            if ((GameCanvas.slotTable[k] >> 10 & 63) == cx
                    && (GameCanvas.slotTable[k] >> 4 & 63) == cy) {
                kind = GameCanvas.slotTable[k] & 15;
                break;
            }
        }

        return kind;
    }

    // Moves the sprite of the slot at (cx, cy) to a random free route cell
    // or to the given cell.
    static void placeSlotSprite(
            int cx, int cy, boolean randomPos, int fixedCx, int fixedCy) {
        // Finds the slot at (cx, cy), then the record standing on that cell; if there is no such
        // record, it only clears targetSlotHidden.
        for (int k = 0; k < GameCanvas.slotTable.length; k++) {
            if ((GameCanvas.slotTable[k] >> 10 & 63) == cx
                    && (GameCanvas.slotTable[k] >> 4 & 63) == cy) {
                for (int l = 0; ; l++) {
                    if (l >= spriteCount) {
                        GameCanvas.targetSlotHidden = false;
                        return;
                    }
                    AnimatedSprite sprite = sprites[l];
                    short record[];
                    if ((record = spriteData[l]).length >= 7
                            && record[5] == cx
                            && record[6] == cy) {
                        while (true) {
                            // Draws random route cells until one is neither removed (0) nor used
                            // by a slot; the loop ends only when such a cell exists.
                            int pick = GloftDEHO.randomRange(0, slotCells.length);
                            if (slotCells[pick] == 0) {
                                continue;
                            }
                            int freeCx = slotCells[pick] >> 8 & 255;
                            int freeCy = slotCells[pick] & 255;
                            boolean taken = false;
                            for (int i = 0; i < GameCanvas.slotTable.length; i++) {
                                if (freeCx == (GameCanvas.slotTable[i] >> 10 & 63)
                                        && freeCy == (GameCanvas.slotTable[i] >> 4 & 63)) {
                                    taken = true;
                                    break;
                                }
                            }
                            if (taken) {
                                continue;
                            }
                            int newCx = freeCx;
                            int newCy = freeCy;
                            // The slot becomes kind 5 at the drawn cell, or at (fixedCx, fixedCy)
                            // when randomPos is false, and the sprite follows it the same way.
                            if (randomPos) {
                                GameCanvas.slotTable[k] =
                                        (short) ((freeCx & 63) << 10
                                                | (freeCy & 63) << 4
                                                | 5);
                            } else {
                                GameCanvas.slotTable[k] =
                                        (short) ((fixedCx & 63) << 10
                                                | (fixedCy & 63) << 4
                                                | 5);
                            }
                            if (!randomPos) {
                                newCx = fixedCx;
                                newCy = fixedCy;
                            }
                            int diffCx = newCx - record[5];
                            int diffCy = newCy - record[6];
                            short occupant = walkableGrid
                                    [record[5]
                                            + record[6] * gridWidth];
                            walkableGrid
                                    [record[5]
                                            + record[6] * gridWidth]
                                    = 0;
                            record[5] = (byte) newCx;
                            record[6] = (byte) newCy;
                            // The walkability value moves with the sprite whole, as in
                            // moveSlotSprites.
                            walkableGrid
                                    [record[5]
                                            + record[6] * gridWidth]
                                    = occupant;
                            record[1] += (32 * (diffCx - diffCy)) / 2;
                            record[2] -= (16 * (-diffCy - diffCx)) / 2;
                            sprite.posX += ((32 * (diffCx - diffCy)) / 2) << 8;
                            sprite.posY -= ((16 * (-diffCy - diffCx)) / 2) << 8;
                            int bounds[] = getMapBounds(sprite, record);
                            spriteBounds[l] = null;
                            spriteBounds[l] = new int[4];
                            spriteBounds[l][0] = bounds[0] >> 8;
                            spriteBounds[l][1] = bounds[1] >> 8;
                            spriteBounds[l][2] = bounds[2] >> 8;
                            spriteBounds[l][3] = bounds[3] >> 8;
                            // Every exit clears targetSlotHidden.
                            needsRedraw = true;
                            GameCanvas.targetSlotHidden = false;
                            return;
                        }
                    }
                }
            }
        }

        GameCanvas.targetSlotHidden = false;
    }

    /**
     * Reads the part at index GameCanvas.forcedDirection of the player's route and maps its
     * direction bits to branchArrowFrame: 0, 1 and 7 give mode 3 with branchMarkerBehind cleared,
     * 2 gives mode 0 with branchMarkerBehind set, 3 to 5 give mode 1 with branchMarkerBehind set,
     * and 6 gives mode 2 with branchMarkerBehind cleared.
     */
    static void setBranchArrow(int unitIndex) {
        int part = GameCanvas.forcedDirection;
        int info = routeTable[GameCanvas.units[unitIndex].pathIndex][part] & 255;
        int direction = (routePartInfo[info] >> 5) & 7;
        int mode = -1;
        switch (direction) {
            case 0:
                GameCanvas.branchMarkerBehind = false;
                mode = 3;
                break;
            case 1:
                GameCanvas.branchMarkerBehind = false;
                mode = 3;
                break;
            case 2:
                GameCanvas.branchMarkerBehind = true;
                mode = 0;
                break;
            case 3:
                GameCanvas.branchMarkerBehind = true;
                mode = 1;
                break;
            case 4:
                GameCanvas.branchMarkerBehind = true;
                mode = 1;
                break;
            case 5:
                GameCanvas.branchMarkerBehind = true;
                mode = 1;
                break;
            case 6:
                GameCanvas.branchMarkerBehind = false;
                mode = 2;
                break;
            case 7:
                GameCanvas.branchMarkerBehind = false;
                mode = 3;
                break;
            default:
                break;
        }
        GameCanvas.branchArrowFrame = mode;
    }

    /**
     * Finds the first type 8 record; the hero marker follows the levelCounts[5] slot sprites after
     * it. anchorX and anchorY start at that record's cell, or at the last record's cell when there
     * is no type 8 record.
     */
    static void findHeroSprite() {
        short record[] = null;
        for (int i = 0; i < spriteCount; i++) {
            if ((record = spriteData[i])[0] + 1 == 9) {
                heroSpriteIndex = i;
                break;
            }
        }

        heroSpriteIndex += levelCounts[5];
        anchorX = record[5];
        anchorY = record[6];
    }

    // Moves the hero marker (or its shadow) to the player's cell when the
    // player has moved an even number of cells away from the anchor.
    static void updateHeroSprite(int unitIndex, boolean shadow) {
        // shadow selects the record after the marker.
        AnimatedSprite sprite =
                sprites[shadow ? heroSpriteIndex + 1 : heroSpriteIndex];
        short record[] =
                spriteData[shadow ? heroSpriteIndex + 1 : heroSpriteIndex];
        // The shadow restarts its animation and requests a redraw on every call, even when it does
        // not move.
        if (shadow) {
            needsRedraw = true;
            sprite.frame = 0;
        }
        int newCx = GameCanvas.units[unitIndex].pos[0] >> 6;
        int newCy = GameCanvas.units[unitIndex].pos[1] >> 6;
        // The marker moves only when both offsets from the anchor are even, at least one is 2 or
        // more, and the anchor is not locked. Example: with anchor (4, 4), a player at (6, 4)
        // moves it, while one at (5, 4) or (5, 5) does not.
        if (newCx == anchorX && newCy == anchorY
                || Math.abs(newCx - anchorX) < 2
                        && Math.abs(newCy - anchorY) < 2
                || Math.abs(newCx - anchorX) % 2 != 0
                || Math.abs(newCy - anchorY) % 2 != 0
                || GameCanvas.heroAnchorLocked) {
            return;
        }
        int cxDiff = newCx - record[5];
        int cyDiff = newCy - record[6];
        // As in moveSlotSprites, the walkability value follows the sprite and the old cell becomes
        // 0.
        short occupant =
                walkableGrid[record[5] + record[6] * gridWidth];
        walkableGrid
                [record[5] + record[6] * gridWidth]
                = 0;
        record[5] = (byte) newCx;
        record[6] = (byte) newCy;
        walkableGrid[record[5] + record[6] * gridWidth] = occupant;
        record[1] += (32 * (cxDiff - cyDiff)) / 2;
        record[2] -= (16 * (-cyDiff - cxDiff)) / 2;
        sprite.posX += ((32 * (cxDiff - cyDiff)) / 2) << 8;
        sprite.posY -= ((16 * (-cyDiff - cxDiff)) / 2) << 8;
        int bounds[] = getMapBounds(sprite, record);
        spriteBounds[shadow ? heroSpriteIndex + 1 : heroSpriteIndex] = null;
        spriteBounds
                [shadow ? heroSpriteIndex + 1 : heroSpriteIndex]
                = new int[4];
        spriteBounds
                [shadow ? heroSpriteIndex + 1 : heroSpriteIndex]
                [0] = bounds[0] >> 8;
        spriteBounds
                [shadow ? heroSpriteIndex + 1 : heroSpriteIndex]
                [1] = bounds[1] >> 8;
        spriteBounds
                [shadow ? heroSpriteIndex + 1 : heroSpriteIndex]
                [2] = bounds[2] >> 8;
        spriteBounds
                [shadow ? heroSpriteIndex + 1 : heroSpriteIndex]
                [3] = bounds[3] >> 8;
        // Only the marker moves the anchor, so the shadow is measured against the marker's last
        // cell.
        if (!shadow) {
            anchorX = newCx;
            anchorY = newCy;
        }
    }

    /**
     * True when the player's cell is the end of a route with more than one part, one of the cells
     * that buildRoutes removes from slotCells.
     */
    static boolean isRouteBlocked(int unitIndex) {
        int cx = GameCanvas.units[unitIndex].pos[0] >> 6;
        int cy = GameCanvas.units[unitIndex].pos[1] >> 6;
        for (int k = 0; k < slotPositions.length; k++) {
            if (cx == (slotPositions[k] >> 8 & 255)
                    && cy == (slotPositions[k] & 255)
                    && routeTable[slotRoutes[k]].length != 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * The same test as isRouteBlocked, for a given cell.
     */
    static boolean isRouteCellBlocked(int cx, int cy) {
        for (int k = 0; k < slotPositions.length; k++) {
            if (cx == (slotPositions[k] >> 8 & 255)
                    && cy == (slotPositions[k] & 255)
                    && routeTable[slotRoutes[k]].length != 1) {
                return true;
            }
        }

        return false;
    }

    // Runs the path prediction for every route cell until it reports done,
    // giving up after 500 tries on one cell.
    static void buildSlotFlags() {
        // One entry per slotCells entry; removed cells (0) are not searched and keep 0.
        if (slotFlags != null) {
            slotFlags = null;
        }
        slotFlags = new int[slotCells.length];
        for (int k = 0; k < slotCells.length; k++) {
            searchDone = false;
            int tries = 0;
            if (slotCells[k] != 0) {
                // The prediction runs in rounds until searchDone is set, and each round gets the
                // cell and its index k.
                while (!searchDone) {
                    GameCanvas.units[0].predictPathTo(
                            2 * slotCells.length,
                            false,
                            -1,
                            true,
                            slotCells[k] >> 8 & 255,
                            slotCells[k] & 255,
                            k);
                    // After 500 rounds on one cell the whole build stops, leaving the later
                    // entries 0.
                    if (++tries > 500) {
                        return;
                    }
                }
            }
        }

    }

    /**
     * Same as placeUnitAtFlagged with resetPath false, so resultDelay is restored and movement stops.
     */
    static void placeUnitAt(int unitIndex, int cx, int cy,
                              boolean updatePos, boolean joinBattle)
            throws Exception {
        placeUnitAtFlagged(unitIndex, cx, cy, updatePos, joinBattle, false);
    }

    // Restores a player's path state from the flags stored for the route
    // cell (cx, cy).
    static void placeUnitAtFlagged(
            int unitIndex, int cx, int cy, boolean updatePos, boolean joinBattle, boolean resetPath)
            throws Exception {
        // joinBattle scrolls the view to the cell first; updatePos puts the unit at the cell
        // centre, so cell 3 gives 224.
        if (joinBattle) {
            GameCanvas.centerOnTile(cx, cy, 0);
        }
        if (updatePos) {
            GameCanvas.units[unitIndex].setPosition((cx << 6) + 32, (cy << 6) + 32);
        }
        // State is restored only for a cell listed in slotCells; otherwise nothing more changes.
        for (int i = 0; i < slotCells.length; i++) {
            if ((slotCells[i] >> 8 & 255) == cx && (slotCells[i] & 255) == cy) {
                GameCanvas.units[unitIndex].needsPath = (slotFlags[i] & 1) == 1;
                GameCanvas.units[unitIndex].pathIndex = (slotFlags[i] >> 1) & 63;
                GameCanvas.units[unitIndex].nextPathIndex = (slotFlags[i] >> 7) & 63;
                GameCanvas.units[unitIndex].moveType = (slotFlags[i] >> 13) & 7;
                GameCanvas.units[unitIndex].stepsLeft = (slotFlags[i] >> 16) & 255;
                if (!resetPath) {
                    // Lives come back from bits 24-31, minus one.
                    GameCanvas.resultDelay = (slotFlags[i] >> 24) & 255;
                    GameCanvas.resultDelay--;
                }
                // The unit is set one full cell (64) into a pending turn and advanced with its
                // restored move type, and its sprite restarts at sequence 0.
                GameCanvas.units[unitIndex].initialized = false;
                GameCanvas.units[unitIndex].distMoved = 64;
                GameCanvas.units[unitIndex].turnPending = true;
                GameCanvas.units[unitIndex].advance(
                        GameCanvas.units[unitIndex].moveType);
                if (!resetPath) {
                    GameCanvas.units[unitIndex].moving = false;
                }
                GameCanvas.sprites[
                        GameCanvas.units[unitIndex].typeIds[0]].setSequence(0);
                return;
            }
        }

    }

    // Finds the route cell from which the path prediction reaches (cx, cy);
    // -1 if none within 32 rounds.
    static int searchSlot(int halfSteps, int cx, int cy) {
        // Each of up to 32 rounds tries every slot cell: it loads that cell's stored state into
        // players[0] and GameCanvas.resultDelay, then predicts toward (cx, cy) with 2 * halfSteps as the first
        // argument. branchBits counts rounds, and branchBitIndex is 0 during the search and -1 after
        // it.
        int maxAttempts = 32;
        Unit player = GameCanvas.units[0];
        GameCanvas.branchBits = 0;
        searchFound = false;
        for (int attempts = 0; attempts < maxAttempts; attempts++) {
            GameCanvas.branchBitIndex = 0;
            for (int k = 0; k < slotCells.length; k++) {
                player.needsPath = (slotFlags[k] & 1) == 1;
                player.pathIndex = (slotFlags[k] >> 1) & 63;
                player.nextPathIndex = (slotFlags[k] >> 7) & 63;
                player.moveType = (slotFlags[k] >> 13) & 7;
                player.stepsLeft = (slotFlags[k] >> 16) & 255;
                // This overwrites GameCanvas.resultDelay and the path fields of players[0] for every
                // cell tried.
                GameCanvas.resultDelay = (slotFlags[k] >> 24) & 255;
                player.predictPathFull(
                        2 * halfSteps, false, -1, false, cx, cy, k, true);
                // The first cell to set searchFound wins.
                if (searchFound) {
                    GameCanvas.branchBits = 0;
                    GameCanvas.branchBitIndex = -1;
                    return k;
                }
            }

            GameCanvas.branchBits++;
        }

        GameCanvas.branchBits = 0;
        GameCanvas.branchBitIndex = -1;
        return -1;
    }


    // Map view (screens 40/41): set while the view is centred on the goal cell by key 5; any
    // scroll key or a second 5 clears it.
    static boolean followLocked;
}
