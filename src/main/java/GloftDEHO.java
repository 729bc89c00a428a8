/*
 * Serves as the MIDlet entry point and as a set of static services that the rest of the game
 * calls: a reader for packed resource files, integer math helpers, string tables and MIDI
 * playback. openResource reads a pack's header into the shared static fields. seekEntry, readEntry
 * and the little-endian read methods then pull data from the one pack that is currently open, so
 * loadTables, loadStringTableKind and preparePlayer all depend on which pack was opened last.
 * Sound is played in two steps: setPendingSound or requestSound records a request, and
 * playPendingSound later stops the current player and starts the requested one.
 *
 * openExtraScreen, updateExtraScreen and drawExtraScreen are a plain stand-in for the original
 * link-out catalogue of other products, an ad service that is not rebuilt: the stand-in only
 * shows the caption it was given and ends on confirm or back, with the menu's art loaded again.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GloftDEHO extends MIDlet {
    static GloftDEHO app;
    static GameCanvas gameCanvas = null;
    static Display display = null;
    /**
     * Scratch buffer of 256 bytes used by skipBytes to read and discard data. It is created on
     * first use.
     */
    private static byte[] buffer;
    static InputStream resourceStream;
    private static String resourcePath;
    private static int entryCount;
    /**
     * Holds entryCount + 1 values: index 0 is 0 and each later value is an end offset read from
     * the pack header. Entry i therefore starts at entryOffsets[i] relative to dataStart.
     */
    private static int[] entryOffsets;
    /**
     * Header length in bytes: 4 for the count plus 4 for each offset, so a pack of 3 entries has
     * its data starting at byte 16.
     */
    private static int dataStart;
    private static int[] entrySizes;
    /**
     * Number of bytes consumed from resourceStream so far. seekEntry uses it to skip forward or to
     * reopen the stream. closeResource sets it to -1.
     */
    private static int streamPos;
    static Random random;
    /**
     * The tables below hold 256 ints each and are filled by loadTables.
     */
    static int[] sineTable;
    static int[] lookupTableB;
    static int[] lookupTableC;
    /**
     * Outputs of computeBlend. Callers read them right after the call.
     */
    static int blendX;
    static int blendY;
    /**
     * Count of strings in the most recently loaded table, whatever its kind.
     */
    static int stringCount;
    static byte[] stringData0;
    static byte[] stringData1;
    static byte[] stringData2;
    static int[] stringOffsets0;
    static int[] stringOffsets1;
    static int[] stringOffsets2;
    static String[] stringCache0;
    static String[] stringCache1;
    static String[] stringCache2;
    static int currentStringIndex = -1;
    static byte[][] midiData;
    /**
     * While this is not -1, setPendingSound and requestSound ignore every request.
     */
    static int soundLock = -1;
    static Player currentPlayer;
    public static Player[] players;
    /**
     * State of each sound channel: 0 stopped, 1 playing, 4 paused by pauseAudio (resumeSound
     * continues only from 4). Allocated by allocateSounds.
     */
    static int[] channelStates;
    /**
     * Set by setPendingSound and cleared by playPendingSound. pendingSoundIndex is not cleared, so
     * calling playPendingSound again replays the same sound.
     */
    public static boolean soundPending = false;
    public static int pendingSoundIndex = -1;
    public static int loopCount;
    public static int pendingStopIndex = -1;
    public static int playingSoundIndex = -1;
    public static boolean musicMuted = false;
    public static int soundHandle = -1;
    /**
     * A URL for the game loop to open with platformRequest. The loop clears it after one attempt.
     */
    static String pendingUrl;
    /**
     * Whether the main menu shows the extra screen item. init sets it.
     */
    static boolean extraScreenEnabled = false;
    private static String extraCaption;

    public GloftDEHO() {
        app = this;
    }

    /**
     * The first call creates the canvas, shows it and starts its thread. Later calls (on resume)
     * only show the existing canvas again, so only one game thread runs.
     */
    public final void startApp() {
        if(this.display == null) {
            this.display = Display.getDisplay(this);
        }
        if(gameCanvas == null) {
            gameCanvas = new GameCanvas();
            this.display.setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
        } else {
            this.display.setCurrent(gameCanvas);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // Runs before the screen state is cleared and before notifyDestroyed ends the MIDlet. The
        // settings go first, so the match write keeps them.
        GameCanvas.saveProgress(true);
        GameCanvas.finishTurn();
        if(gameCanvas != null) {
            gameCanvas.stopLoop();
        }
        this.notifyDestroyed();
    }

    /**
     * One-time setup, run when the game thread starts. It must not throw. random is otherwise
     * created only by loadTables. The extra screen item is shown only when the descriptor names a
     * URL (MIDlet-Info-URL, a standard MIDP attribute) for it to open.
     */
    static void init() {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        extraScreenEnabled = app.getAppProperty("MIDlet-Info-URL") != null;
    }

    // Opens a packed resource: an entry count followed by the end offset of each entry.
    static boolean openResource(String path) throws Exception {
        // Paths are compared by reference, so only the same String object skips reopening the
        // pack. An equal but distinct string reopens it.
        if (path == resourcePath) {
            return true;
        }
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
            System.gc();
        }
        resourcePath = path;
        resourceStream = resourcePath.getClass().getResourceAsStream(path);
        streamPos = 0;
        entryCount = readInt();
        // The header is 4 bytes for the count plus 4 for each entry's end offset, and data follows
        // it.
        dataStart = 4;
        if (entryOffsets != null) {
            entryOffsets = null;
        }
        entryOffsets = new int[entryCount + 1];
        if (entrySizes != null) {
            entrySizes = null;
        }
        entrySizes = new int[entryCount];
        entryOffsets[0] = 0;
        for (int index = 0; index < entryCount; index++) {
            entryOffsets[index + 1] = readInt();
            dataStart += 4;
            // One byte is subtracted because every entry begins with a byte that seekEntry skips.
            // Example: end offsets 10 and 25 give entry 0 a size of 9 and entry 1 a size of 14.
            entrySizes[index] = entryOffsets[index + 1] - entryOffsets[index] - 1;
        }
        return true;
    }

    // Positions the stream at an entry, reopening it when seeking backwards, and skips the entry's leading byte.
    static void seekEntry(int index) throws Exception {
        // Converts the entry's relative offset into an absolute stream position, which the caller
        // then compares with streamPos.
        int target = entryOffsets[index] + dataStart;
        if (streamPos == target) {
            readByte();
            return;
        }
        // The stream can only move forward, so a target behind the current position reopens the
        // pack and skips from byte 0. Otherwise only the gap is skipped.
        if (streamPos > target) {
            resourceStream.close();
            resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
            streamPos = 0;
        } else {
            target -= streamPos;
        }
        skipBytes(target);
        readByte();
    }

    /**
     * Discards count bytes in chunks of at most 256 through the shared buffer and advances
     * streamPos by count. Each chunk is read whole (readFullyRange), since a stream may hand over
     * fewer bytes than asked in one read.
     */
    static void skipBytes(int count) throws Exception {
        if (buffer == null) {
            buffer = new byte[256];
        }
        while (count > 256) {
            readFullyRange(buffer, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            readFullyRange(buffer, 0, count);
        }
    }

    static void closeResource() throws Exception {
        if (resourcePath != null) {
            if (resourceStream != null) {
                resourceStream.close();
                resourceStream = null;
            }
            streamPos = -1;
            resourcePath = null;
            System.gc();
        }
    }

    static int readByte() throws Exception {
        int b;
        // streamPos advances only when a byte was actually read. At end of stream -1 is returned
        // unchanged.
        if ((b = resourceStream.read()) >= 0) {
            ++streamPos;
        }
        return b;
    }

    private static int readFully(byte[] data) throws Exception {
        return readAllBytes(data);
    }

    static int readFullyRange(byte[] data, int offset, int length) throws Exception {
        return readBytesLoop(data, offset, length);
    }

    private static int readAllBytes(byte[] data) throws Exception {
        return readBytesLoop(data, 0, data.length);
    }

    /**
     * Calls read repeatedly until length bytes have arrived, then advances streamPos by length all
     * at once.
     */
    private static int readBytesLoop(byte[] data, int offset, int length) throws Exception {
        int pos = offset;
        int remaining = length;
        while (remaining > 0) {
            int read = resourceStream.read(data, pos, remaining);
            remaining -= read;
            pos += read;
        }
        streamPos += length;
        return length;
    }

    /**
     * Returns null for an index outside 0..entryCount-1. Otherwise it returns a new array of
     * entrySizes[index] bytes, read after the entry's leading byte.
     */
    static byte[] readEntry(int index) throws Exception {
        if (index >= 0 && index < entryCount) {
            byte[] data = null;
            seekEntry(index);
            readAllBytes(data = new byte[entrySizes[index]]);
            return data;
        }
        return null;
    }

    static int readUnsignedByte() throws Exception {
        return readByte() & 0xFF;
    }

    static int readUnsignedShort() throws Exception {
        return readUnsignedShortLE();
    }

    private static int readUnsignedShortLE() throws Exception {
        // Little-endian: the bytes 0x01 and 0x02 give 0x0201, which is 513.
        return readByte() & 0xFF | (readByte() & 0xFF) << 8;
    }

    static int readInt() throws Exception {
        return readIntLE();
    }

    private static int readIntLE() throws Exception {
        // Little-endian 32-bit value with the lowest byte first. A top byte of 0x80 or more makes
        // the result negative.
        return readByte() & 0xFF | (readByte() & 0xFF) << 8 | ((readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24);
    }

    /**
     * A negative entry index skips that table. Tables A and B are stored divided by 4, while C
     * keeps its raw values. The pack is always closed at the end, so callers must reopen a pack
     * before reading from it again.
     */
    static void loadTables(String path, int entryA, int entryB, int entryC) throws Exception {
        openResource(path);
        if (entryA >= 0) {
            seekEntry(entryA);
            if (sineTable != null) {
                sineTable = null;
            }
            sineTable = new int[256];
            for (int idx = 0; idx < 256; idx++) {
                sineTable[idx] = divideBy4(readInt());
            }
        }
        if (entryB >= 0) {
            seekEntry(entryB);
            if (lookupTableB != null) {
                lookupTableB = null;
            }
            lookupTableB = new int[256];
            for (int idx = 0; idx < 256; idx++) {
                lookupTableB[idx] = divideBy4(readInt());
            }
        }
        if (entryC >= 0) {
            seekEntry(entryC);
            if (lookupTableC != null) {
                lookupTableC = null;
            }
            lookupTableC = new int[256];
            for (int idx = 0; idx < 256; idx++) {
                lookupTableC[idx] = readInt();
            }
        }
        // Reseeds the shared Random on every load, using the current time as the seed.
        random = new Random(System.currentTimeMillis());
        closeResource();
    }

    static int clamp(int value, int min, int max) throws Exception {
        if (value < min) {
            value = min;
        }
        if (value > max) {
            value = max;
        }
        return value;
    }

    private static int divideBy4(int value) {
        // An arithmetic shift, so negative values round toward negative infinity: -5 becomes -2.
        return value >> 2;
    }

    /**
     * Fixed point with 6 fractional bits: 3 becomes 192.
     */
    static int toFixed(int value) {
        return value << 6;
    }

    static int fromFixed(int value) {
        // Adding half a unit (32) rounds to nearest: 95 gives 1, 96 gives 2.
        return value + 32 >> 6;
    }

    /**
     * Returns max when both bounds are equal. For max > min the result lies in [min, max): with
     * min 3, max 7 and a draw of 10, it returns 3 + 10 % 4 = 5.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int nextInt;
            if ((nextInt = random.nextInt()) < 0) {
                nextInt *= -1;
            }
            return min + nextInt % (max - min);
        }
        return max;
    }

    /**
     * Treats 64 steps as a quarter of the 256-entry cycle that lookupSin wraps with & 0xFF.
     */
    static int lookupCos(int angle) throws Exception {
        return lookupSin(64 - angle);
    }

    static int lookupSin(int angle) throws Exception {
        return sineTable[angle & 0xFF];
    }

    // Bitwise integer square root.
    static int integerSqrt(long value) {
        // Finds one result bit per pass, from 2^15 down to 2^0, so results stay below 65536. bit
        // always equals 1 << shift.
        long result = 0L;
        long bit = 32768L;
        long shift = 15L;
        do {
            long savedShift = shift--;
            long trial;
            // trial is (2·result + bit)·bit, the growth from result² to (result + bit)². Example
            // for 10: bit 2 takes 4 and leaves 6, then bit 1 takes 5 and leaves 1, giving 3.
            if (value >= (trial = (result << 1) + bit << (int) savedShift)) {
                result += bit;
                value -= trial;
            }
        } while ((bit >>= 1) > 0L);
        return (int) result;
    }

    private static int weightedSum(int v0, int v1, int v2, int crossWeight, int startWeight, int endWeight) {
        // The weights sum to 4096 (64²), so dividing by 4096 brings the result back to input
        // scale, truncating toward zero.
        return (v0 * startWeight + 2 * v1 * crossWeight + v2 * endWeight) / 4096;
    }

    // Quadratic Bezier point for t in 0..64.
    static void computeBlend(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        // The weights are (64−t)², 2·t·(64−t) and t², so t = 0 yields the first point and t = 64
        // yields the last. Example: x 0, 64, 128 at t = 32 gives (131072 + 131072) / 4096 = 64.
        int sq = t * t;
        int inv;
        int invSq = (inv = 64 - t) * inv;
        int cross = inv * t;
        blendX = weightedSum(x0, x1, x2, cross, invSq, sq);
        blendY = weightedSum(y0, y1, y2, cross, invSq, sq);
    }

    static void loadStringTable(String path, int entry, boolean release) throws Exception {
        loadStringTableKind(path, entry, 0, release);
    }

    /**
     * The entry holds a count, then count end offsets (the first start is implicitly 0), then the
     * string bytes. kind 0 and 1 select their own arrays, and any other kind uses the third set.
     * With release false the pack stays open for further reads.
     */
    static void loadStringTableKind(String path, int entry, int kind, boolean release) throws Exception {
        openResource(path);
        seekEntry(entry);
        stringCount = 0;
        if (kind == 0) {
            stringOffsets0 = null;
            stringData0 = null;
            stringCount = readInt();
            if (stringOffsets0 != null) {
                stringOffsets0 = null;
            }
            stringOffsets0 = new int[stringCount + 1];
            for (int idx = 1; idx < stringCount + 1; idx++) {
                stringOffsets0[idx] = readInt();
            }
            if (stringData0 != null) {
                stringData0 = null;
            }
            // The last end offset equals the total byte length of all strings.
            stringData0 = new byte[stringOffsets0[stringCount]];
            readFully(stringData0);
            if (release) {
                closeResource();
            }
            stringCache0 = null;
            System.gc();
            if (stringCache0 != null) {
                stringCache0 = null;
            }
            // The cache starts out as stringCount nulls, and each string is decoded on first
            // request.
            stringCache0 = new String[stringCount];
            return;
        } else if (kind == 1) {
            stringOffsets1 = null;
            stringData1 = null;
            stringCount = readInt();
            if (stringOffsets1 != null) {
                stringOffsets1 = null;
            }
            stringOffsets1 = new int[stringCount + 1];
            for (int idx = 1; idx < stringCount + 1; idx++) {
                stringOffsets1[idx] = readInt();
            }
            if (stringData1 != null) {
                stringData1 = null;
            }
            stringData1 = new byte[stringOffsets1[stringCount]];
            readFully(stringData1);
            if (release) {
                closeResource();
            }
            stringCache1 = null;
            System.gc();
            if (stringCache1 != null) {
                stringCache1 = null;
            }
            stringCache1 = new String[stringCount];
            return;
        }
        stringOffsets2 = null;
        stringData2 = null;
        stringCount = readInt();
        if (stringOffsets2 != null) {
            stringOffsets2 = null;
        }
        stringOffsets2 = new int[stringCount + 1];
        for (int idx = 1; idx < stringCount + 1; idx++) {
            stringOffsets2[idx] = readInt();
        }
        if (stringData2 != null) {
            stringData2 = null;
        }
        stringData2 = new byte[stringOffsets2[stringCount]];
        readFully(stringData2);
        if (release) {
            closeResource();
        }
        stringCache2 = null;
        System.gc();
        if (stringCache2 != null) {
            stringCache2 = null;
        }
        stringCache2 = new String[stringCount];
    }

    static String getString(int index) throws Exception {
        return getStringOfKind(index, 0);
    }

    /**
     * Valid indices are decoded once and then served from the cache. An empty entry yields null
     * and, because it never fills the cache, is checked again on each call.
     */
    static String getStringOfKind(int index, int kind) throws Exception {
        currentStringIndex = index;
        if (kind == 0) {
            if (index < stringCache0.length) {
                cacheString(index);
                return stringCache0[index];
            }
            int len;
            if ((len = stringOffsets0[index + 1] - stringOffsets0[index]) == 0) {
                return null;
            }
            return new String(stringData0, stringOffsets0[index], len, "UTF-8");
        } else if (kind == 1) {
            if (index < stringCache1.length) {
                decodeCachedString(index, 1);
                return stringCache1[index];
            }
            int len;
            if ((len = stringOffsets1[index + 1] - stringOffsets1[index]) == 0) {
                return null;
            }
            return new String(stringData1, stringOffsets1[index], len, "UTF-8");
        }
        if (index < stringCache2.length) {
            decodeCachedString(index, 2);
            return stringCache2[index];
        }
        int len;
        if ((len = stringOffsets2[index + 1] - stringOffsets2[index]) == 0) {
            return null;
        }
        return new String(stringData2, stringOffsets2[index], len, "UTF-8");
    }

    private static void cacheString(int index) throws Exception {
        decodeCachedString(index, 0);
    }

    private static void decodeCachedString(int index, int kind) throws Exception {
        byte[] bytes;
        int[] offsets;
        String[] cache;
        if (kind == 0) {
            cache = stringCache0;
            offsets = stringOffsets0;
            bytes = stringData0;
        } else if (kind == 1) {
            cache = stringCache1;
            offsets = stringOffsets1;
            bytes = stringData1;
        } else {
            cache = stringCache2;
            offsets = stringOffsets2;
            bytes = stringData2;
        }
        if (index < offsets.length && cache[index] == null) {
            int len;
            // Offsets are masked to 16 bits here, so cached decoding only addresses the first
            // 65536 bytes of string data.
            if ((len = (offsets[index + 1] & 0xFFFF) - (offsets[index] & 0xFFFF)) == 0) {
                return;
            }
            // Cached strings are decoded as ISO-8859-1, one char per byte, while the uncached
            // paths decode as UTF-8.
            cache[index] = new String(bytes, offsets[index] & 0xFFFF, len, "ISO-8859-1");
        }
    }

    static boolean isPlaying() {
        if (playingSoundIndex >= 0) {
            try {
                // Only Player.STARTED counts, so a player that is prefetched or has finished counts
                // as not playing.
                if (currentPlayer == null || currentPlayer.getState() != Player.STARTED) {
                    return false;
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    public static void stopMusic() {
        stopPlayer();
    }

    public static void stopAllMusic() {
        stopPlayer();
    }

    /**
     * Reads entry index from whichever pack is open, so that pack must be open and allocateSounds
     * must have run first. The player is created and prefetched only once per slot. A failure to
     * create it is swallowed and leaves the slot null.
     */
    public static void preparePlayer(int index) throws Exception {
        if (index < 0) {
            return;
        }
        midiData[index] = readEntry(index);
        try {
            if (players[index] == null) {
                players[index] = Manager.createPlayer(new ByteArrayInputStream(midiData[index]), "audio/midi");
                players[index].prefetch();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Plays the sound once. The request takes effect only when playPendingSound runs.
     */
    public static void requestSound(int soundId) {
        if (soundLock != -1) {
            return;
        }
        setPendingSound(soundId, 1);
    }

    /**
     * Must run before any sound is prepared or played, because it sizes both per-sound arrays.
     * Calling it again discards all prepared players.
     */
    public static void allocateSounds(int count) {
        midiData = new byte[count][];
        players = new Player[count];
        channelStates = new int[count];
    }

    static void setPendingSound(int index, int loops) {
        if (soundLock != -1) {
            return;
        }
        // Only indices 0 to 7 are accepted, and negative indices are also ignored.
        if (index >= 8) {
            return;
        }
        if (index >= 0) {
            loopCount = loops;
            pendingSoundIndex = index;
            soundPending = true;
            return;
        }
    }

    static void playPendingSound() {
        if (pendingSoundIndex < 0) {
            return;
        }
        // Stops the current sound first, so only one sound plays at a time.
        stopPlayer();
        soundPending = false;
        try {
            // A slot left null (not loaded) plays nothing, rather than restarting the previous
            // player.
            currentPlayer = players[pendingSoundIndex];
            // The volume is set to 75 on the 0–100 scale before each start. An exception anywhere
            // here also leaves playingSoundIndex unchanged.
            if (currentPlayer != null) {
                ((VolumeControl)((Controllable)currentPlayer).getControl("VolumeControl")).setLevel(75);
                currentPlayer.realize();
                currentPlayer.setLoopCount(loopCount);
                currentPlayer.start();
            }
            playingSoundIndex = pendingSoundIndex;
            System.currentTimeMillis();
        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing unless a sound was recorded as playing. A stopped player is prefetched again so
     * it can restart quickly.
     */
    public static void stopPlayer() {
        if (playingSoundIndex >= 0) {
            try {
                if (currentPlayer != null) {
                    if (currentPlayer.getState() == Player.STARTED) {
                        currentPlayer.stop();
                    }
                    currentPlayer.prefetch();
                }
            } catch (Exception ex) {
            }
            playingSoundIndex = -1;
        }
    }

    /**
     * Plays at once: loops 1 plays the sound once and 1000 is the looping music.
     */
    static void playSound(int index, int channel, int loops) {
        setPendingSound(index, loops);
        playPendingSound();
        channelStates[channel] = 1;
    }

    static void stopSound(int channel) {
        stopPlayer();
        channelStates[channel] = 0;
    }

    /**
     * Stops a playing sound without rewinding it, so resumeSound continues where it stopped.
     */
    static void pauseAudio(int channel) {
        if (isPlaying()) {
            try {
                currentPlayer.stop();
            } catch (Exception ex) {
            }
            channelStates[channel] = 4;
        }
    }

    /**
     * Continues a channel paused by pauseAudio. A player stopped since the pause is not restarted.
     */
    static void resumeSound(int channel) {
        if (channelStates != null && channelStates[channel] == 4) {
            channelStates[channel] = 0;
            if (playingSoundIndex >= 0 && currentPlayer != null) {
                try {
                    currentPlayer.start();
                    channelStates[channel] = 1;
                } catch (Exception ex) {
                }
            }
        }
    }

    // Rewinds the current player and clears the channel and the pending request.
    static void resetSound(int channel) {
        try {
            if (currentPlayer != null) {
                currentPlayer.setMediaTime(0L);
            }
        } catch (Exception ex) {
        }
        channelStates[channel] = 0;
        pendingSoundIndex = -1;
        soundPending = false;
    }

    /**
     * Closes and drops one sound, so preparePlayer creates it again.
     */
    static void unloadSound(int index) {
        if (players[index] != null) {
            if (players[index] == currentPlayer) {
                stopPlayer();
                currentPlayer = null;
            }
            try {
                players[index].close();
            } catch (Exception ex) {
            }
            players[index] = null;
        }
        midiData[index] = null;
    }

    static void releaseAll() {
        stopPlayer();
        for (int idx = 0; idx < players.length; idx++) {
            unloadSound(idx);
        }
        currentPlayer = null;
        playingSoundIndex = -1;
        pendingSoundIndex = -1;
        soundPending = false;
    }

    /**
     * The argument is not a duration (Display.vibrate(0) would stop vibrating), so a fixed 200 ms
     * is used.
     */
    static void vibrate(int pattern) {
        display.vibrate(200);
    }

    /**
     * A filled triangle size tall and size / 2 wide whose tip is at x, pointing left or right; y
     * is its top. The sixth argument is unused.
     */
    static void drawArrow(Graphics graphics, int x, int y, int size, int color, boolean unused, boolean left) {
        graphics.setColor(color);
        if (left) {
            graphics.fillTriangle(x, y + size / 2, x + size / 2, y, x + size / 2, y + size);
        } else {
            graphics.fillTriangle(x, y + size / 2, x - size / 2, y, x - size / 2, y + size);
        }
    }

    // Plain stand-in for the link-out catalogue (see the note at the top of the file).
    static void openExtraScreen(String caption, int page) {
        extraCaption = caption;
    }

    /**
     * key: 0 none, 1 up, 2 down, 3 left, 4 right, 5 confirm, 6 back. Returns true when the screen
     * is finished. Confirm hands the descriptor's MIDlet-Info-URL, if any, to the game loop. The
     * menu was given empty tables (helpItems, buttonSprites) for this screen and draws from them
     * again; its art is loaded back into them as the menu load (48/102) does.
     */
    static boolean updateExtraScreen(int key) throws Exception {
        if (key == 5) {
            pendingUrl = app.getAppProperty("MIDlet-Info-URL");
        } else if (key != 6) {
            return false;
        }
        GameCanvas.loadStageEFull();
        return true;
    }

    static void drawExtraScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(extraCaption, 120, 160, Graphics.HCENTER | Graphics.BASELINE);
    }
}
