/*
 * PackGenerator writes BLANK PLACEHOLDER data packs. They hold no art, text, music or levels of
 * the product: every sprite is a transparent 1x1 pixel, every image a transparent 1x1 PNG, every
 * text a label such as "T12", every sound a one-note MIDI file, and every level the same small
 * test board. They only give the loaders what they read, so that every screen can run.
 *
 * Run:  java tools/PackGenerator.java <outdir>     (outdir is target/classes in the build)
 *
 * It writes the files "0" ... "35" at the root of outdir, so that getResourceAsStream("/N") finds
 * pack N. Packs 9, 24, 25 and 26 are not written: no code opens 9, 25 or 26, and LevelBuilder
 * never reaches its "/24" case (sprite types stop at 25, which is in "/23").
 *
 * Pack container (GloftDEHO.openResource/seekEntry), little-endian, not compressed:
 *   int32 count, int32 end offset of each entry (relative to the data start), then the entries.
 *   Each entry begins with one byte that seekEntry skips; this generator writes 0 there.
 * "/35" tables (GameCanvas readByteArray/readByteTable/readShortTable) skip one more byte after
 * it; their counts are read with GloftDEHO.readUnsignedByte (u8) and their words with
 * GloftDEHO.readUnsignedShort (u16).
 * "/1", "/2"-"/5" and "/32" are ASCII decimal tokens (GameCanvas.readNumber and
 * readNumberFromBuffer), each followed by one separator.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class PackGenerator {

    /** Board levels 0-23, then scene 24 (the balance minigame) and a spare scene 25. */
    static final int BOARD_LEVELS = 24;
    static final int LEVELS = 26;
    /** Every sprite has this many groups, animation steps and animations (one step each). */
    static final int SPRITE_COUNT = 255;
    /** Every sprite has four palettes: the font builds layers 0-3, other sheets fewer. */
    static final int SPRITE_PALETTES = 4;

    /** The test board: a 16x16 grid, all cells ground tile 1. */
    static final int GRID = 16;
    /** Start cell of the route (type 30 record) and of the players (type 26 records). */
    static final int START_X = 4;
    static final int START_Y = 4;
    /**
     * Route parts, dir << 5 | cells (Unit.dirOffsets order: 0 +x, 2 -y, 4 -x, 5 -x+y, 6 +y).
     * The lengths are even, because the routes are walked two cells per step.
     */
    static final int[] TILE_INFO = {0 << 5 | 6, 6 << 5 | 6, 5 << 5 | 6, 4 << 5 | 6, 2 << 5 | 6};
    /**
     * Route rows of next << 8 | part. A closed loop (4,4) -> (10,4) -> (10,10) -> (4,10) -> (4,4),
     * with a junction at (10,4): route 1 goes on down (+y) or cuts across (-x+y) to (4,10).
     */
    static final int[][] ROUTES = {{1 << 8 | 0}, {2 << 8 | 1, 3 << 8 | 2}, {3 << 8 | 3}, {0 << 8 | 4}};
    /**
     * Slot cells on the route. The tables 18+L and 42+L (spawn cells of the slots, cells the goal
     * cycles through) use disjoint cells, so either one may be read as either table. The minigame
     * slot (10, 6) lies between the junction and the goal, and the card slot (6, 8) after the trap
     * on the way across, so walkers reach them.
     */
    static final int[][] SPAWN_CELLS = {{6, 4}, {6, 8}, {10, 6}, {4, 8}, {8, 6}};
    static final int[][] GOAL_CELLS = {{10, 8}, {8, 4}, {6, 10}, {4, 6}, {8, 10}};
    /**
     * LevelBuilder.levelCounts: [0]-[4] are the slot-kind thresholds that buildSlots tests in the
     * order [4] (kind 0), [2] (1), [1] (2), [0] (8), [3] (9), then one kind 5 slot (the goal);
     * [5]-[7] are the slot, route and route-part counts. So slots 0-4 get kinds 0, 1, 2, 8, 9 and
     * slot 5 is the goal: every slot kind buildSlots makes is on the board.
     */
    static final int[] LEVEL_COUNTS = {4, 3, 2, 5, 1, 6, ROUTES.length, TILE_INFO.length};

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "target/classes");
        dir.mkdirs();

        writePack(dir, 0, sineTable(256, 0), sineTable(256, 64), sineTable(64, 0));
        writePack(dir, 1, levelScripts());
        for (int p = 2; p <= 5; p++) {
            writePack(dir, p, repeat(cutscenes(), 6));
        }
        writePack(dir, 6, concat(repeat(png(), 5), repeat(blankSprite(), 9)));
        writePack(dir, 7, png());
        writePack(dir, 8, repeat(blankSprite(), 7));
        writePack(dir, 10, repeat(blankSprite(), 3));
        writePack(dir, 11, repeat(blankSprite(), 2));
        writePack(dir, 12, repeat(blankSprite(), 14));
        writePack(dir, 13, repeat(blankSprite(), 17));
        writePack(dir, 14, repeat(blankSprite(), 6));
        writePack(dir, 15, blankSprite());
        writePack(dir, 16, cellSets(), levelMap(), shapeTable(), tileGrids());
        writePack(dir, 17, blankSprite(), tilePalettes(), blankSprite(), tilePalettes());
        writePack(dir, 18, levelRecords(0, 13));
        writePack(dir, 19, levelRecords(13, 13));
        writePack(dir, 20, repeat(blankSprite(), 21));
        writePack(dir, 21, repeat(blankSprite(), 9));
        writePack(dir, 22, repeat(blankSprite(), 9));
        writePack(dir, 23, repeat(blankSprite(), 8));
        writePack(dir, 27, stringTable("T", 512), stringTable("G", 512), stringTable("U", 1),
                stringTable("M", 512));
        for (int p = 28; p <= 31; p++) {
            byte[][] texts = new byte[6][];
            for (int e = 0; e < 6; e++) {
                texts[e] = stringTable("L" + ((p - 28) * 6 + e) + " ", 128);
            }
            writePack(dir, p, texts);
        }
        writePack(dir, 32, tokens(1, 0, 0, 0));
        writePack(dir, 33, repeat(midi(), 8));
        writePack(dir, 34, blankSprite());
        writePack(dir, 35, tables());
    }

    // ----- container -----

    static void writePack(File dir, int number, byte[]... entries) throws IOException {
        Buf data = new Buf();
        Buf pack = new Buf();
        pack.s32(entries.length);
        for (int i = 0; i < entries.length; i++) {
            data.u8(0); // the byte seekEntry skips
            data.write(entries[i], 0, entries[i].length);
            pack.s32(data.size());
        }
        pack.write(data.toByteArray(), 0, data.size());
        FileOutputStream out = new FileOutputStream(new File(dir, String.valueOf(number)));
        out.write(pack.toByteArray());
        out.close();
    }

    /** Little-endian byte builder. */
    static class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v & 0xff); return this; }
        Buf u16(int v) { u8(v); return u8(v >> 8); }
        Buf s32(int v) { u16(v); return u16(v >> 16); }
        Buf be32(int v) { u8(v >> 24); u8(v >> 16); u8(v >> 8); return u8(v); }
        Buf bytes(byte[] b) { write(b, 0, b.length); return this; }
    }

    static byte[][] repeat(byte[] entry, int count) {
        byte[][] entries = new byte[count][];
        for (int i = 0; i < count; i++) {
            entries[i] = entry;
        }
        return entries;
    }

    static byte[][] concat(byte[][] a, byte[][] b) {
        byte[][] all = new byte[a.length + b.length][];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** ASCII decimal tokens, each followed by a space (readNumber always eats one byte after). */
    static byte[] tokens(int... values) {
        StringBuilder s = new StringBuilder();
        for (int v : values) {
            s.append(v).append(' ');
        }
        return s.toString().getBytes();
    }

    // ----- art, images, sounds -----

    /**
     * A blank sprite in the SpriteSet.loadFrames / loadFramesFlagged layout: one transparent 1x1
     * element, one part, SPRITE_COUNT groups (bounds 1x1), SPRITE_COUNT animation steps (step i
     * shows group i for 1 tick) and SPRITE_COUNT animations of one step each (animation i shows
     * group i), then SPRITE_PALETTES ARGB4444 palettes of one transparent colour and the pixel.
     */
    static byte[] blankSprite() {
        Buf b = new Buf();
        b.u16(0x03df).s32(1);                 // 2 ignored bytes, flags: bit 0 = element table
        b.u16(1).u8(1).u8(1);                 // 1 element: bitmap 1x1
        b.u16(1).u8(0).u8(0).u8(0).u8(0);     // 1 part: element 0 at 0,0, no flip
        b.u16(SPRITE_COUNT);                  // groups: 1 part from part 0
        for (int i = 0; i < SPRITE_COUNT; i++) {
            b.u8(1).u8(0).u16(0);
        }
        for (int i = 0; i < SPRITE_COUNT; i++) {
            b.u8(0).u8(0).u8(1).u8(1);        // group bounds x, y, w, h
        }
        b.u16(SPRITE_COUNT);                  // animation steps: group, duration, dx, dy, flags
        for (int i = 0; i < SPRITE_COUNT; i++) {
            b.u8(i).u8(1).u8(0).u8(0).u8(0);
        }
        b.u16(SPRITE_COUNT);                  // animations: step count, pad, first step
        for (int i = 0; i < SPRITE_COUNT; i++) {
            b.u8(1).u8(0).u16(i);
        }
        b.u16(0x4444).u8(SPRITE_PALETTES).u8(1); // ARGB4444 palettes of 1 colour
        for (int i = 0; i < SPRITE_PALETTES; i++) {
            b.u16(0x0000);                    // transparent
        }
        b.u16(0x27f1);                        // run-length pixels
        b.u16(1).u8(0);                       // element 0: one pixel of colour 0
        return b.toByteArray();
    }

    /** A transparent 1x1 RGBA PNG, deflated with java.util.zip. */
    static byte[] png() {
        Buf ihdr = new Buf().be32(1).be32(1).u8(8).u8(6).u8(0).u8(0).u8(0);
        byte[] raw = {0, 0, 0, 0, 0};         // filter 0, then R G B A
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[64];
        int length = deflater.deflate(buffer);
        deflater.end();
        byte[] idat = new byte[length];
        System.arraycopy(buffer, 0, idat, 0, length);
        Buf b = new Buf().bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        pngChunk(b, "IHDR", ihdr.toByteArray());
        pngChunk(b, "IDAT", idat);
        pngChunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void pngChunk(Buf b, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        b.be32(data.length).bytes(type.getBytes()).bytes(data).be32((int) crc.getValue());
    }

    /** A format 0 Standard MIDI File with one note (middle C, one beat). */
    static byte[] midi() {
        Buf b = new Buf().bytes("MThd".getBytes()).be32(6).u8(0).u8(0).u8(0).u8(1).u8(0).u8(96);
        b.bytes("MTrk".getBytes()).be32(12);
        b.u8(0).u8(0x90).u8(60).u8(64);       // note on
        b.u8(96).u8(0x80).u8(60).u8(0);       // note off one beat later
        b.u8(0).u8(0xff).u8(0x2f).u8(0);      // end of track
        return b.toByteArray();
    }

    // ----- texts and tables -----

    /**
     * A string table (GloftDEHO.loadStringTableKind): int32 count, int32 end offset of each
     * string, then the bytes. Strings are prefix + index: upper case, digits and spaces only
     * (the font's glyphs), and at least 2 characters (wrapText needs that).
     */
    static byte[] stringTable(String prefix, int count) {
        Buf offsets = new Buf();
        Buf text = new Buf();
        offsets.s32(count);
        for (int i = 0; i < count; i++) {
            text.bytes((prefix + i).getBytes());
            offsets.s32(text.size());
        }
        return offsets.bytes(text.toByteArray()).toByteArray();
    }

    /**
     * 256 int32 of scale * sin(2 pi (i + phase) / 256). loadTables divides "/0" entries 0 and 1 by
     * 4, so scale 256 gives 64 = 1.0 as lookupSin/lookupCos use it; entry 2 is kept raw (scale 64).
     */
    static byte[] sineTable(int scale, int phase) {
        Buf b = new Buf();
        for (int i = 0; i < 256; i++) {
            b.s32((int) Math.round(scale * Math.sin(2 * Math.PI * (i + phase) / 256)));
        }
        return b.toByteArray();
    }

    /** Pack "/35" (see the table list in the code). */
    static byte[][] tables() {
        byte[][] t = new byte[90][];
        for (int i = 0; i < 8; i++) {
            t[i] = byteArray(BOARD_LEVELS, LEVEL_COUNTS[i]);          // levelCounts[i] per level
        }
        int[][] tileInfoRows = new int[BOARD_LEVELS][];
        int[][] unlocks = new int[BOARD_LEVELS][];
        for (int l = 0; l < BOARD_LEVELS; l++) {
            tileInfoRows[l] = TILE_INFO;
            // Level l + 1 unlocks once level l is rated (level 1 is open from the start); the
            // level select unlocks at most 5 levels at a time.
            unlocks[l] = new int[] {l == 0 ? -1 : l};
        }
        t[8] = byteRows(tileInfoRows);
        // CPU tables, per CPU mode 0-3 (GameCanvas counters[5]), each value a (start, end) pair.
        // Item weights: 4 modes x 18 items x 2. Items 3 and 13 (cards 4 and 14) weigh 0: no code
        // deals those cards (GameCanvas.chooseCardType turns them into 5 and 13).
        Buf weights = tableStart().u8(144);
        for (int i = 0; i < 144; i++) {
            int item = i % 36 / 2;
            weights.u8(item == 3 || item == 13 ? 0 : 10);
        }
        t[9] = weights.toByteArray();
        t[10] = byteArray(8, 50);          // equip chance per mode, percent
        t[11] = byteArray(128, 5);         // chance values, out of 10
        t[12] = byteArray(128, 0);         // chance counters
        t[13] = byteArray(128, 0);
        // Attack chance per mode, percent; entry k's bit 0 also lets card k + 1 be played
        // (GameCanvas.canUseAction).
        t[14] = byteArray(18, 51);
        t[15] = byteArray(BOARD_LEVELS, 4);  // price per level: gold reserve limit 30 x 4 = 120
        t[16] = byteArray(BOARD_LEVELS, 10); // earnings goal per level (0 would become 10)
        t[17] = byteRows(unlocks);         // cellGroups: prerequisites of level row + 1
        for (int l = 0; l < BOARD_LEVELS; l++) {
            t[18 + l] = byteRows(SPAWN_CELLS);
            t[42 + l] = byteRows(GOAL_CELLS);
            t[66 + l] = shortRows(ROUTES);
        }
        return t;
    }

    static Buf tableStart() {
        return new Buf().u8(0); // the extra byte the table readers skip
    }

    static byte[] byteArray(int length, int value) {
        Buf b = tableStart().u8(length);
        for (int i = 0; i < length; i++) {
            b.u8(value);
        }
        return b.toByteArray();
    }

    static byte[] byteRows(int[][] rows) {
        Buf b = tableStart().u8(rows.length);
        for (int[] row : rows) {
            b.u8(row.length);
            for (int v : row) {
                b.u8(v);
            }
        }
        return b.toByteArray();
    }

    static byte[] shortRows(int[][] rows) {
        Buf b = tableStart().u8(rows.length);
        for (int[] row : rows) {
            b.u8(row.length);
            for (int v : row) {
                b.u16(v);
            }
        }
        return b.toByteArray();
    }

    // ----- scripts -----

    /**
     * Pack "/1": entry 0 the record scripts of all levels (GameCanvas.loadLevel/seekRecord),
     * entries 1 and 2 unused, entry 3 + L the set-up of level L (GameCanvas.loadDataSections).
     */
    static byte[][] levelScripts() {
        byte[][] entries = new byte[3 + LEVELS][];
        Buf scripts = new Buf();
        for (int l = 0; l < LEVELS; l++) {
            scripts.bytes(levelScript());
        }
        scripts.bytes(tokens(255));
        entries[0] = scripts.toByteArray();
        entries[1] = tokens(255);
        entries[2] = tokens(255);
        for (int l = 0; l < LEVELS; l++) {
            // 254, level, active unit 1, then five lists of unit indexes: the first (the players
            // who take turns) the human and one CPU, every unit 0-15 in each of the others.
            Buf b = new Buf().bytes(tokens(254, l, 1, 2, 0, 1, 253));
            for (int block = 1; block < 5; block++) {
                b.bytes(tokens(16, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15));
                b.bytes(tokens(block < 4 ? 253 : 255));
            }
            entries[3 + l] = b.toByteArray();
        }
        return entries;
    }

    /**
     * One level's block: 254 0 K, then K - 2 rows [a b]. Every tag 1-20 the code seeks appears 4
     * times as a record [254 tag] [code text]. Code 1 shows the text with portrait sprite 20 (codes
     * below 20 are portraits 19 + code, and the dialogue resets the portrait's animation, so 99, no
     * portrait, is not used); tag 19 lists the goal quiz's answers (computePageWidth: code 40 is 20
     * answers, the texts from its value on), and the right one is levelCountEx - 1 of the last
     * record read with a code below 100 (code 1: 20), so the last answer; the goal sequence
     * (GameCanvas initTransition/paintPhase) shows the records of tags 4, 8, 13, 14, 15 and 18 as
     * texts, so theirs is code 100 + tag (text tag of the level's table); tag 9's value 1 is the goal count (progressGoal); tag 16's value 0
     * is the first cut-scene section. The first tag 2 record has a second row with code 100,
     * which starts a cut-scene. A last [254 250] row follows the last record.
     */
    static byte[] levelScript() {
        Buf rows = new Buf();
        int count = 0;
        for (int tag = 1; tag <= 20; tag++) {
            for (int n = 0; n < 4; n++) {
                int value = tag == 9 ? 1 : tag == 16 ? 0 : tag;
                int code = tag == 19 ? 40 : tag == 4 || tag == 8 || tag == 13 || tag == 14 || tag == 15 || tag == 18 ? 100 + tag : 1;
                rows.bytes(tokens(254, tag, code, value));
                count += 2;
                if (tag == 2 && n == 0) {
                    rows.bytes(tokens(100, tag));
                    count++;
                }
            }
        }
        rows.bytes(tokens(254, 250));
        count++;
        return new Buf().bytes(tokens(254, 0, count + 2)).bytes(rows.toByteArray()).toByteArray();
    }

    /**
     * Cut-scene sections for one level (GameCanvas loadLevelSections): 8 sections, each one group
     * from 0 to 500 ms holding one command, type 8 (centre the camera on tile 7,7).
     */
    static byte[] cutscenes() {
        Buf b = new Buf();
        for (int s = 0; s < 8; s++) {
            b.bytes(tokens(254, 0, 1, 254, 1, 1, 0, 5, 254, 8, 7, 7, 254, 101));
        }
        return b.bytes(tokens(255)).toByteArray();
    }

    // ----- levels -----

    /** "/16" entry 0: one cell set; ground tile 1 uses tile image 0, no decoration tiles. */
    static byte[] cellSets() {
        Buf b = new Buf().u8(1);
        for (int tile = 1; tile <= 15; tile++) {
            b.u8(tile == 1 ? 0 : 255).u8(tile == 1 ? 0 : 255).u8(0); // image column, row, type
        }
        for (int tile = 1; tile <= 15; tile++) {
            b.u8(255).u8(0).u8(0);                                   // no image, row, lift
        }
        return b.toByteArray();
    }

    /** "/16" entry 1: every level uses grid 0 (ground) and grid 1 (decoration) and cell set 0. */
    static byte[] levelMap() {
        Buf b = new Buf().u8(LEVELS);
        for (int l = 0; l < LEVELS; l++) {
            b.u8(0).u8(1).u8(0);
        }
        return b.toByteArray();
    }

    /**
     * "/16" entry 2: for each sprite type 0-25, one shape byte per animation, kind << 3 | depth:
     * kind 5 (more than 4 wide, so one cell; does not block walking), then an empty second block.
     */
    static byte[] shapeTable() {
        Buf b = new Buf();
        for (int type = 0; type < 26; type++) {
            b.u8(SPRITE_COUNT);
            for (int i = 0; i < SPRITE_COUNT; i++) {
                b.u8(5 << 3 | 1);
            }
            b.u8(0);
        }
        return b.toByteArray();
    }

    /** "/16" entry 3: grid 0 all tile 1, grid 1 empty; two cells per byte. */
    static byte[] tileGrids() {
        Buf b = new Buf().u8(2);
        for (int grid = 0; grid < 2; grid++) {
            b.u8(GRID).u8(GRID);
            for (int i = 0; i < GRID * GRID / 2; i++) {
                b.u8(grid == 0 ? 0x11 : 0x00);
            }
        }
        return b.toByteArray();
    }

    /** "/17" entries 1 and 3: 1 colour per palette, 1 palette, ARGB1555 transparent. */
    static byte[] tilePalettes() {
        return new Buf().u8(1).u8(1).u16(0).toByteArray();
    }

    /** "/18", "/19": the record lists of levels first .. first + count - 1. */
    static byte[][] levelRecords(int first, int count) {
        byte[][] entries = new byte[count][];
        for (int i = 0; i < count; i++) {
            entries[i] = records(first + i);
        }
        return entries;
    }

    /**
     * Records: length byte 11, then 11 int16 fields [type, x, y, animation, palette, cell x,
     * cell y (-1, -1: taken from x, y), kind, flip, hide, slot]; a 0 length ends the list.
     */
    static byte[] records(int level) {
        Buf b = new Buf();
        marker(b, 30, START_X, START_Y);                  // route start
        for (int player = 0; player < 4; player++) {
            marker(b, 26, START_X, START_Y);              // player starts
        }
        // Camera area (240x280 from x, y) around the board.
        record(b, 28, 16 * GRID - 120, 56 + 8 * (GRID - 2) - 140, 0);
        if (level >= BOARD_LEVELS) {
            // Scene actors found by type and animation 0, or by kind 1, 2 and 3.
            for (int kind = 1; kind <= 3; kind++) {
                graphic(b, kind, START_X, START_Y, kind);
            }
        }
        // The slot sprites (levelCounts[5], type 8, consecutive), then the six records after them:
        // hero marker, its shadow and four more markers.
        for (int[] cell : SPAWN_CELLS) {
            graphic(b, 8, cell[0], cell[1], 0);
        }
        graphic(b, 8, GOAL_CELLS[0][0], GOAL_CELLS[0][1], 0);
        for (int i = 0; i < 6; i++) {
            graphic(b, 8, START_X, START_Y, 0);
        }
        // Tile puzzle centre (GameCanvas.generateMaze finds the first type 29).
        marker(b, 29, START_X, START_Y);
        return b.u8(0).toByteArray();
    }

    /** A marker record centred on cell (cx, cy) (inverse of LevelBuilder.getCellCenter). */
    static void marker(Buf b, int type, int cx, int cy) {
        record(b, type, 16 * GRID + 16 * (cx - cy) - 16, 56 + 8 * (cx + cy), 0);
    }

    /** A graphic record on cell (cx, cy), not flipped (inverse of the cell derivation in loadLevel). */
    static void graphic(Buf b, int type, int cx, int cy, int kind) {
        record(b, type, 16 * GRID + 16 * (cx - cy) - 8, 48 + 8 * (cx + cy), kind);
    }

    static void record(Buf b, int type, int x, int y, int kind) {
        b.u8(11);
        int[] fields = {type, x, y, 0, 0, -1, -1, kind, 0, 0, 0};
        for (int f : fields) {
            b.u16(f);
        }
    }
}
