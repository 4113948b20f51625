import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine base: the canvas, its frame thread, and the shared engine services (packs, byte and
 * record I/O, keys, timing, math, logging). The game's hub, MainGameCanvas, extends it through
 * GameCanvas, and the other base names the files use (MainCanvas, Screen, Engine, Timing,
 * Platform) extend it too, so every base member is one static member of this class.
 */
public class Graphics2 extends Canvas implements Runnable {
    /**
     * Set only by the public constructor; drawBuffer reads the canvas size through it.
     */
    public static Graphics2 instance;
    public static MIDlet midlet;
    public static Display display;
    /** The Graphics of the frame being drawn (set in paint); the files also name it screenGraphics and canvasGraphics. */
    public static Graphics graphics;
    public static Graphics screenGraphics;
    public static Graphics canvasGraphics;
    /** True while the frame thread runs; cleared by pause and shutdown. */
    public boolean running;
    Thread frameThread;

    // Frame timing: time is the start of the current frame (ms), frameTime the ms since the one
    // before, frameCounter the frames run since start.
    public static long time;
    public static int frameTime;
    public static int frameCounter;
    /** Frame mode 1 runs frames back to back (loading); any other value paces them at Settings.fps. */
    static int frameMode;
    /** Seconds counted by TickerThread's tick. */
    static int tickSeconds;
    /** True while the application is paused (pause, hideNotify); the sound thread waits on pauseLock then. */
    public static boolean paused;
    public static final Object pauseLock = new Object();
    /** Set when the canvas comes back after an interruption, so the next frame redraws everything. */
    public static boolean interrupted;

    public Graphics2(MIDlet p_Midlet, Display p_Display) {
        instance = this;
        midlet = p_Midlet;
        display = p_Display;
    }

    /** Tests and the other base names reach the statics without a canvas. */
    Graphics2() {
    }

    public void init() {
        // Full screen lets the game draw over the whole display, soft key area included.
        setFullScreenMode(true);
    }

    /** Shows the canvas and starts the frame thread. */
    public void resume() {
        display.setCurrent(this);
        paused = false;
        // The sound thread waits on pauseLock while paused and wakes here.
        synchronized (pauseLock) { pauseLock.notifyAll(); }
        interrupted = true;
        // A thread is started only when none runs; pause clears running, so resume always starts a
        // fresh one.
        if (!running) {
            running = true;
            // Without this the first frame after a pause would get the whole pause as its
            // frameTime.
            resetFrameTimer();
            frameThread = new Thread(this);
            frameThread.start();
        }
    }

    /** Stops the frame thread; resume starts it again. */
    public void pause() {
        running = false;
        paused = true;
    }

    /** Ends the frame thread and lets the MIDlet be destroyed. */
    public void shutdown() {
        running = false;
        // running is cleared first, so the frame thread ends at its next check rather than drawing
        // on a destroyed MIDlet.
        midlet.notifyDestroyed();
    }

    public void run() {
        // A frame thread left over from before a pause ends once resume has started another.
        while (running && frameThread == Thread.currentThread()) {
            long t_Now = System.currentTimeMillis();
            // Frames run back to back (frame mode 1) count as frames of the set rate, so what is
            // left of a wait measured in frame time passes at once.
            frameTime = frameMode == 1 ? 1000 / Settings.fps : (int) (t_Now - time);
            time = t_Now;
            frameCounter++;
            // Input is latched before the update, so one frame's logic sees one stable key and
            // tap, however many events arrive meanwhile.
            latchInput();
            updateFrame();
            repaint();
            // This blocks until paint has run, so the next update never runs while the last frame
            // is still being drawn.
            serviceRepaints();
            // Cleared only after a full frame has been drawn with it set, so exactly one frame
            // redraws everything after an interruption.
            interrupted = false;
            // The wait is the frame budget less the time the frame took: at 20 fps a 30 ms frame
            // sleeps 20 ms.
            long t_Wait = 1000 / Settings.fps - (System.currentTimeMillis() - t_Now);
            // A frame over budget still sleeps 1 ms, so the event thread gets a turn to deliver
            // keys and pointer events.
            if (frameMode == 1 || t_Wait < 1) t_Wait = 1;
            try { Thread.sleep(t_Wait); } catch (InterruptedException e) { }
        }
    }

    /** One frame of game logic; the hub runs the state machine here. */
    void updateFrame() {
    }

    /** Draws one frame; the hub draws the current state here. */
    void drawFrame(Graphics g) {
    }

    protected void paint(Graphics g) {
        // The forms without a Graphics draw on this one, so they work only inside paint.
        graphics = g;
        screenGraphics = g;
        canvasGraphics = g;
        drawFrame(g);
    }

    protected void hideNotify() {
        // Only the flag is set here; the frame thread keeps running until pause clears running.
        paused = true;
    }

    protected void showNotify() {
        paused = false;
        synchronized (pauseLock) { pauseLock.notifyAll(); }
        interrupted = true;
    }

    /** Starts the frame clock again, so the next frame does not count the time spent before. */
    public static void resetFrameTimer() {
        time = System.currentTimeMillis();
        frameTime = 0;
    }

    public static long getTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Called once a second by TickerThread. */
    public static void tick() {
        tickSeconds++;
    }

    public static void setFrameMode(int p_Mode) {
        frameMode = p_Mode;
    }

    /** Lets the frames run back to back, so what is left of the loading runs without waits. */
    public static void skipLoading() {
        frameMode = 1;
    }

    /** A time in ms as frames (ticks) at Settings.fps, the unit of layout start ticks. */
    public static int toTicks(long p_Time) {
        // Multiplying before dividing keeps the fraction: at 20 fps, 1500 ms gives 30 ticks. The
        // long product avoids overflow on large times.
        return (int) (p_Time * Settings.fps / 1000);
    }

    public static int getScreenWidth() {
        return Settings.screenWidth;
    }

    public static int getScreenHeight() {
        return Settings.screenHeight;
    }

    // ---------------------------------------------------------------------------------------
    // Keys and touch. Canvas events arrive on the event thread; mapKey turns a device key code
    // into a game key index (LevelLoader.registerIcons: 1..4 up, down, left, right, 5 fire,
    // 6..15 keypad 0..9, 18 and 19 the soft keys). At the start of each frame the key pressed
    // since the last frame becomes lastKey, and a pointer release becomes touchState 5 (fire).
    // ---------------------------------------------------------------------------------------
    static Hashtable keyMap = new Hashtable();
    static boolean[] keysHeld = new boolean[64];
    static int heldKey;
    static int pendingKey;
    static int lastKey;
    static boolean pendingTap;
    static int touchState;
    public static int touchPosX;
    public static int touchPosY;
    public static boolean touchHeld;

    /** Maps a device key code to a game key index, or removes the mapping. */
    public static void mapKey(boolean p_Add, int p_KeyCode, int p_Key) {
        if (p_Add) keyMap.put(new Integer(p_KeyCode), new Integer(p_Key));
        else keyMap.remove(new Integer(p_KeyCode));
    }

    static int toKey(int p_KeyCode) {
        Integer t_Key = (Integer) keyMap.get(new Integer(p_KeyCode));
        return t_Key == null ? 0 : t_Key.intValue();
    }

    protected void keyPressed(int p_KeyCode) {
        int t_Key = toKey(p_KeyCode);
        // The array is indexed by game key, so an unmapped key code lands in slot 0, and a mapped
        // index must stay below 64.
        keysHeld[t_Key] = true;
        heldKey = t_Key;
        // Only the last press between two frames is kept; an earlier one in the same frame is
        // lost.
        pendingKey = t_Key;
    }

    protected void keyReleased(int p_KeyCode) {
        int t_Key = toKey(p_KeyCode);
        keysHeld[t_Key] = false;
        // Releasing a key other than the latest leaves heldKey alone, so the last key pressed
        // stays the held direction.
        if (heldKey == t_Key) heldKey = 0;
    }

    protected void pointerPressed(int p_X, int p_Y) {
        touchPosX = p_X;
        touchPosY = p_Y;
        touchHeld = true;
    }

    protected void pointerDragged(int p_X, int p_Y) {
        touchPosX = p_X;
        touchPosY = p_Y;
    }

    protected void pointerReleased(int p_X, int p_Y) {
        touchPosX = p_X;
        touchPosY = p_Y;
        touchHeld = false;
        pendingTap = true;
    }

    static void latchInput() {
        lastKey = pendingKey;
        pendingKey = 0;
        // A tap outranks a key press in the same frame and reads as fire (5).
        touchState = pendingTap ? 5 : lastKey;
        pendingTap = false;
    }

    /** True while the game key is held down. */
    public static boolean isKeyHeld(int p_Key) {
        return keysHeld[p_Key];
    }

    /** The game key pressed since the last frame, or 0. */
    public static int getLastKey() {
        return lastKey;
    }

    /** The game key held down now (the last one pressed), or 0. */
    public static int getPressedDirection() {
        return heldKey;
    }

    /** The key pressed since the last frame, or 5 (fire) when the screen was tapped. */
    public static int getTouchState() {
        return touchState;
    }

    // ---------------------------------------------------------------------------------------
    // Packs. A pack is a text resource ("/5", "/6", ...) in src/main/resources: a line
    // "= n" starts entry n and the lines after it, up to the next "= ", are that entry;
    // lines starting with '#' are comments. Each reader decodes the entry in its own way:
    //  - readPackData(n): bytes. Each whitespace-separated token is one value: a plain number
    //    is one byte, "s" before it makes a 2-byte short, "i" a 4-byte int, "l" an 8-byte long
    //    (big-endian, as readShort/readInt read them).
    //  - readPackTable(n): int[][], one row per line, one int per token (prefixes ignored).
    //  - readPackLines(n): String[], one string per line, as written.
    // An entry not in the pack reads as empty.
    // ---------------------------------------------------------------------------------------
    static String packName;
    static Vector packEntries;

    /** Opens a pack by resource name; the entries stay readable until closePack. */
    public static void openPack(String p_Name) {
        packName = p_Name;
        packEntries = new Vector();
        String text = readTextResource(p_Name);
        if (text == null) {
            log("pack " + p_Name + " not found");
            return;
        }
        Vector entry = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            String line = text.substring(start, end);
            // Files saved with CRLF line ends read the same as LF ones.
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            start = end + 1;
            // Comment lines are skipped inside entries too, so an entry line can never start with
            // '#'.
            if (line.startsWith("#")) continue;
            if (line.startsWith("= ")) {
                // A number that does not parse throws out of openPack, with the entries read so
                // far already in packEntries.
                int n = Integer.parseInt(line.substring(2).trim());
                while (packEntries.size() <= n) packEntries.addElement(new Vector());
                entry = (Vector) packEntries.elementAt(n);
            } else if (entry != null) {
                entry.addElement(line);
            }
        }
    }

    public static void closePack() {
        packEntries = null;
    }

    /** The name of the open pack, or null. */
    public static String getResourceDir() {
        return packEntries == null ? null : packName;
    }

    public static String[] readPackLines(int p_Index) {
        if (packEntries == null || p_Index < 0 || p_Index >= packEntries.size()) return new String[0];
        Vector entry = (Vector) packEntries.elementAt(p_Index);
        String[] lines = new String[entry.size()];
        entry.copyInto(lines);
        return lines;
    }

    public static byte[] readPackData(int p_Index) {
        String[] lines = readPackLines(p_Index);
        byte[] buf = new byte[64];
        int n = 0;
        for (int i = 0; i < lines.length; i++) {
            String[] tokens = splitTokens(lines[i]);
            for (int t = 0; t < tokens.length; t++) {
                String tok = tokens[t];
                int size = 1;
                char c = tok.charAt(0);
                if (c == 's') size = 2;
                else if (c == 'i') size = 4;
                else if (c == 'l') size = 8;
                // A plain number keeps only its low byte, so 200 is stored as the byte 0xC8, read
                // back as -56.
                long v = Long.parseLong(size == 1 ? tok : tok.substring(1));
                if (n + size > buf.length) {
                    // Doubling plus the token size always leaves room for the 8 bytes of an "l"
                    // value.
                    byte[] bigger = new byte[buf.length * 2 + size];
                    System.arraycopy(buf, 0, bigger, 0, n);
                    buf = bigger;
                }
                // Most significant byte first: "s300" writes 0x01 then 0x2C.
                for (int b = size - 1; b >= 0; b--) buf[n++] = (byte) (v >> (b * 8));
            }
        }
        byte[] data = new byte[n];
        System.arraycopy(buf, 0, data, 0, n);
        return data;
    }

    public static int[][] readPackTable(int p_Index) {
        String[] lines = readPackLines(p_Index);
        int[][] table = new int[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            String[] tokens = splitTokens(lines[i]);
            table[i] = new int[tokens.length];
            for (int t = 0; t < tokens.length; t++) {
                String tok = tokens[t];
                char c = tok.charAt(0);
                if (c == 's' || c == 'i' || c == 'l') tok = tok.substring(1);
                // Values must fit an int; an "l" value beyond that range throws here.
                table[i][t] = Integer.parseInt(tok);
            }
        }
        return table;
    }

    static String[] splitTokens(String p_Line) {
        Vector tokens = new Vector();
        int i = 0;
        int len = p_Line.length();
        while (i < len) {
            while (i < len && p_Line.charAt(i) <= ' ') i++;
            int start = i;
            while (i < len && p_Line.charAt(i) > ' ') i++;
            if (i > start) tokens.addElement(p_Line.substring(start, i));
        }
        String[] result = new String[tokens.size()];
        tokens.copyInto(result);
        return result;
    }

    /** The character encoding of text resources. */
    static String encoding = "UTF-8";

    public static void setEncoding(String p_Encoding) {
        encoding = p_Encoding;
    }

    /** Reads a whole resource as text, or null when there is none. */
    static String readTextResource(String p_Name) {
        try {
            InputStream in = Graphics2.class.getResourceAsStream(p_Name);
            if (in == null) return null;
            byte[] buf = new byte[4096];
            int n = 0;
            int r;
            while ((r = in.read(buf, n, buf.length - n)) > 0) {
                n += r;
                // Growing as soon as the buffer is full keeps the requested length above zero. A
                // zero-length read returns 0, which would end the loop early.
                if (n == buf.length) {
                    byte[] bigger = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, bigger, 0, n);
                    buf = bigger;
                }
            }
            in.close();
            // Decoding happens after the whole read, so a multi-byte character is never split
            // across reads.
            return new String(buf, 0, n, encoding);
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads an entry of the open pack as one int list (every token of every line). */
    public static int[] loadIntArray(int p_Index) {
        int[][] t_Rows = readPackTable(p_Index);
        int t_Count = 0;
        for (int i = 0; i < t_Rows.length; i++) t_Count += t_Rows[i].length;
        int[] t_Values = new int[t_Count];
        t_Count = 0;
        for (int i = 0; i < t_Rows.length; i++) {
            System.arraycopy(t_Rows[i], 0, t_Values, t_Count, t_Rows[i].length);
            t_Count += t_Rows[i].length;
        }
        return t_Values;
    }

    // ---------------------------------------------------------------------------------------
    // Sound resources. "/0" holds the MIME types, a line each; a "/4" entry holds one sound:
    // its first byte is the MIME index, the rest is the sound's data.
    // ---------------------------------------------------------------------------------------
    static String[] mimeTypes = new String[0];
    /** The MIME index of the sound readResource read last. */
    public static int resourceSize;

    public static void loadSoundPack(String p_Name) {
        // The open pack is saved and put back, so a loader can run while a loader's own pack is
        // being read.
        String t_Open = packName;
        Vector t_Entries = packEntries;
        openPack(p_Name);
        mimeTypes = readPackLines(0);
        restorePack(t_Open, t_Entries);
    }

    /** Makes a pack open before a loader's own pack the open pack again. */
    static void restorePack(String p_Name, Vector p_Entries) {
        packName = p_Name;
        packEntries = p_Entries;
    }

    public static String getMimeType(int p_Index) {
        return mimeTypes[p_Index];
    }

    /** Reads sound p_Index of the open pack: its data, with its MIME index in resourceSize. */
    public static byte[] readResource(int p_Index) {
        byte[] t_Entry = readPackData(p_Index);
        // For an entry "3 1 2" the MIME index is 3 and the data {1, 2}. An empty entry gives 0 and
        // no data.
        resourceSize = t_Entry.length > 0 ? t_Entry[0] : 0;
        byte[] t_Data = new byte[t_Entry.length > 0 ? t_Entry.length - 1 : 0];
        // The source offset is 1, skipping the MIME byte, or 0 for an empty entry.
        System.arraycopy(t_Entry, t_Entry.length - t_Data.length, t_Data, 0, t_Data.length);
        return t_Data;
    }

    // ---------------------------------------------------------------------------------------
    // Text. A language pack entry holds one string a line, written "id text"; loadFile adds an
    // entry's strings to the table that getText reads.
    // ---------------------------------------------------------------------------------------
    public static String[] texts = new String[0];

    /** The resource name of the language pack (one pack serves every language). */
    public static String getTextPackName(int p_Language) {
        return "lang";
    }

    public static void loadFile(String p_Path, int p_Index) {
        String t_Open = packName;
        Vector t_Entries = packEntries;
        openPack(p_Path);
        String[] t_Lines = readPackLines(p_Index);
        restorePack(t_Open, t_Entries);
        for (int i = 0; i < t_Lines.length; i++) {
            // "12 Hello world" stores "Hello world" as text 12, and a bare "7" stores "". Ids
            // skipped stay null, and a later load overwrites the same id.
            int t_Space = t_Lines[i].indexOf(' ');
            if (t_Space < 0) t_Space = t_Lines[i].length();
            int t_Id = Integer.parseInt(t_Lines[i].substring(0, t_Space));
            // The table grows to exactly id + 1.
            if (t_Id >= texts.length) {
                String[] t_Bigger = new String[t_Id + 1];
                System.arraycopy(texts, 0, t_Bigger, 0, texts.length);
                texts = t_Bigger;
            }
            texts[t_Id] = t_Space < t_Lines[i].length() ? t_Lines[i].substring(t_Space + 1) : "";
        }
    }

    // ---------------------------------------------------------------------------------------
    // Resources loaded by BackgroundTask, one name at a time.
    // ---------------------------------------------------------------------------------------
    static Vector resourceQueue = new Vector();

    /** Takes the next queued resource name, or null when none is queued. */
    public static String takeNextResource() {
        // Names come out in the order they were queued.
        if (resourceQueue.isEmpty()) return null;
        String t_Name = (String) resourceQueue.elementAt(0);
        resourceQueue.removeElementAt(0);
        return t_Name;
    }

    public static void loadResource(String p_Name) {
        if (p_Name != null) readTextResource(p_Name);
    }

    // ---------------------------------------------------------------------------------------
    // Byte I/O, big-endian. The read* methods give the value at the offset; the write* methods
    // give the offset after what they wrote.
    // ---------------------------------------------------------------------------------------
    public static byte readByte(byte[] p_Data, int p_Offset) {
        return p_Data[p_Offset];
    }

    public static short readShort(byte[] p_Data, int p_Offset) {
        // The high byte keeps its sign and the low byte is masked, so {0xFF, 0x38} reads as -200.
        return (short) ((p_Data[p_Offset] << 8) | (p_Data[p_Offset + 1] & 0xFF));
    }

    public static int readInt(byte[] p_Data, int p_Offset) {
        // The low half is masked so its sign bits do not fill the upper 16 bits.
        return (readShort(p_Data, p_Offset) << 16) | (readShort(p_Data, p_Offset + 2) & 0xFFFF);
    }

    public static long readLong(byte[] p_Data, int p_Offset) {
        // The mask stops the low int's sign from filling the upper 32 bits.
        return ((long) readInt(p_Data, p_Offset) << 32) | (readInt(p_Data, p_Offset + 4) & 0xFFFFFFFFL);
    }

    public static int writeByte(byte[] p_Data, int p_Offset, int p_Value) {
        p_Data[p_Offset] = (byte) p_Value;
        return p_Offset + 1;
    }

    public static int writeShort(byte[] p_Data, int p_Offset, int p_Value) {
        // writeByte keeps the low 8 bits, so shifting by 8 first writes the high byte; the result
        // is the offset plus 2.
        writeByte(p_Data, p_Offset, p_Value >> 8);
        return writeByte(p_Data, p_Offset + 1, p_Value);
    }

    public static int writeInt(byte[] p_Data, int p_Offset, int p_Value) {
        writeShort(p_Data, p_Offset, p_Value >> 16);
        return writeShort(p_Data, p_Offset + 2, p_Value);
    }

    public static int writeLong(byte[] p_Data, int p_Offset, long p_Value) {
        writeInt(p_Data, p_Offset, (int) (p_Value >> 32));
        return writeInt(p_Data, p_Offset + 4, (int) p_Value);
    }

    public static void copyArray(Object p_From, int p_FromIndex, Object p_To, int p_ToIndex, int p_Count) {
        System.arraycopy(p_From, p_FromIndex, p_To, p_ToIndex, p_Count);
    }

    /**
     * True when the rectangles p_A and p_B (x0, y0, x1, y1) overlap: a hit box on a target's box,
     * a unit's bounds on the view (SaveManager.arraysEqual, matchesMask).
     */
    public static boolean compareArrays(int[] p_A, int[] p_B) {
        if (p_A == null || p_B == null) return false;
        // Strict comparisons: rectangles that only share an edge, such as (0,0,10,10) and
        // (10,0,20,10), do not overlap. A null rectangle never overlaps.
        return p_A[0] < p_B[2] && p_B[0] < p_A[2] && p_A[1] < p_B[3] && p_B[1] < p_A[3];
    }

    /** Record 1 of the named RecordStore, or null when there is none. */
    public static byte[] readRecord(String p_Name) {
        RecordStore t_Store = null;
        try {
            // Opened without creating, so a missing store throws and reads as null.
            t_Store = RecordStore.openRecordStore(p_Name, false);
            // storeRecord keeps exactly one record in the store, and in a new store its id is 1.
            if (t_Store.getNumRecords() > 0) return t_Store.getRecord(1);
        } catch (Exception e) {
        } finally {
            try { if (t_Store != null) t_Store.closeRecordStore(); } catch (Exception e) { }
        }
        return null;
    }

    /** Stores the data as record 1 of the named RecordStore, creating it when needed. */
    public static void storeRecord(String p_Name, byte[] p_Data) {
        RecordStore t_Store = null;
        try {
            t_Store = RecordStore.openRecordStore(p_Name, true);
            // The first store adds record 1; later ones overwrite it.
            if (t_Store.getNumRecords() == 0) t_Store.addRecord(p_Data, 0, p_Data.length);
            else t_Store.setRecord(1, p_Data, 0, p_Data.length);
        } catch (Exception e) {
            log("storeRecord " + p_Name + ": " + e);
        } finally {
            try { if (t_Store != null) t_Store.closeRecordStore(); } catch (Exception e) { }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Integer math. Angles run 0..255 for a full turn (0 along +x, 64 along +y); sin and cos
    // are fixed point with Settings.fixedShift (8) fraction bits, read from the cosine table
    // that loadData takes from "/2".
    // ---------------------------------------------------------------------------------------
    public static final int fullTurn = 256;
    public static final int halfTurn = 128;
    static int[] cosTable = new int[fullTurn];
    static Random random = new Random();

    /** Loads the math tables from a pack: the cosine of each angle 0..255 in entry p_CosIndex
     *  (sqrt is computed, so entry p_SqrtIndex is not read). */
    public static void loadData(String p_Name, int p_CosIndex, int p_SqrtIndex) {
        String t_Open = packName;
        Vector t_Entries = packEntries;
        openPack(p_Name);
        cosTable = loadIntArray(p_CosIndex);
        restorePack(t_Open, t_Entries);
    }

    public static int cos(int p_Angle) {
        // The mask wraps any int angle into 0..255, so -1 reads the entry of 255.
        return cosTable[p_Angle & (fullTurn - 1)];
    }

    public static int sin(int p_Angle) {
        // sin(a) is cos(a - 64): sin(64) reads cos(0).
        return cosTable[(p_Angle - (fullTurn >> 2)) & (fullTurn - 1)];
    }

    /** The angle of the vector (p_X, p_Y). */
    public static int angleOf(int p_X, int p_Y) {
        // The search runs over the first quarter turn (0..64) for the smallest angle whose tangent
        // reaches |y| / |x|. The products are long so that large coordinates do not overflow.
        long t_X = abs(p_X);
        long t_Y = abs(p_Y);
        int t_Low = 0;
        int t_High = fullTurn >> 2;
        while (t_Low < t_High) {
            int t_Mid = (t_Low + t_High) >> 1;
            // With x = 0 this holds while the cosine is positive, so (0, 5) ends at 64, straight
            // along +y.
            if (sin(t_Mid) * t_X < cos(t_Mid) * t_Y) t_Low = t_Mid + 1;
            else t_High = t_Mid;
        }
        // The quarter angle is mirrored into the right quadrant: (-3, 0) gives 128, (0, -5) gives
        // 192, and the mask turns 256 into 0.
        if (p_X < 0) t_Low = halfTurn - t_Low;
        if (p_Y < 0) t_Low = fullTurn - t_Low;
        return t_Low & (fullTurn - 1);
    }

    public static int abs(int p_Value) {
        return p_Value < 0 ? -p_Value : p_Value;
    }

    public static int min(int p_A, int p_B) {
        return p_A < p_B ? p_A : p_B;
    }

    public static int max(int p_A, int p_B) {
        return p_A > p_B ? p_A : p_B;
    }

    public static int pow(int p_Base, int p_Exponent) {
        int t_Result = 1;
        for (int i = 0; i < p_Exponent; i++) t_Result *= p_Base;
        return t_Result;
    }

    /** The integer square root. */
    public static int sqrt(long p_Value) {
        // Newton steps start at the value itself and stop once they no longer shrink, giving the
        // floor. For 10: 10, 5, 3, then 3 again, so 3.
        if (p_Value <= 0) return 0;
        long t_Root = p_Value;
        long t_Next = (t_Root + 1) >> 1;
        while (t_Next < t_Root) {
            t_Root = t_Next;
            t_Next = (t_Root + p_Value / t_Root) >> 1;
        }
        return (int) t_Root;
    }

    public static int distance(int p_X, int p_Y) {
        // The squares are long: 50000 squared is past the int range.
        return sqrt((long) p_X * p_X + (long) p_Y * p_Y);
    }

    /** The power of two at or below the value. */
    public static int log2(int p_Value) {
        int t_Shift = 0;
        while ((p_Value >> (t_Shift + 1)) > 0) t_Shift++;
        return t_Shift;
    }

    /** A random int from p_Min up to, not including, p_End. */
    public static int randomInt(int p_Min, int p_End) {
        // Shifting right without sign keeps the remainder non-negative: randomInt(3, 7) gives 3 to
        // 6. An empty range gives p_Min.
        return p_End <= p_Min ? p_Min : p_Min + (random.nextInt() >>> 1) % (p_End - p_Min);
    }

    /** Corner rectangles (x0, y0, x1, y1), corners included. */
    public static boolean rectsIntersect(int p_X0, int p_Y0, int p_X1, int p_Y1, int p_X2, int p_Y2, int p_X3, int p_Y3) {
        // Unlike compareArrays, edges count here: (0,0)-(10,10) and (10,0)-(20,10) intersect.
        return p_X0 <= p_X3 && p_X2 <= p_X1 && p_Y0 <= p_Y3 && p_Y2 <= p_Y1;
    }

    // A point on the quadratic curve through (x0,y0), (x1,y1), (x2,y2) at t out of curveScale.
    public static final int curveScale = 256;
    static int curvePosX;
    static int curvePosY;

    public static void curvePoint(int p_X0, int p_Y0, int p_X1, int p_Y1, int p_X2, int p_Y2, int p_T) {
        // The weights (256 - t)^2, 2(256 - t)t and t^2 add up to 256^2, so t = 0 gives the first
        // point, t = 256 the last, and t = 128 gives (p0 + 2 p1 + p2) / 4.
        long t_U = curveScale - p_T;
        long t_Scale = (long) curveScale * curveScale;
        curvePosX = (int) ((t_U * t_U * p_X0 + 2 * t_U * p_T * p_X1 + (long) p_T * p_T * p_X2) / t_Scale);
        curvePosY = (int) ((t_U * t_U * p_Y0 + 2 * t_U * p_T * p_Y1 + (long) p_T * p_T * p_Y2) / t_Scale);
    }

    public static int curveX() {
        return curvePosX;
    }

    public static int curveY() {
        return curvePosY;
    }

    // Where the segment (x0,y0)-(x1,y1) first enters the rectangle with corners (x2,y2)-(x3,y3).
    static int hitX;
    static int hitY;

    /** 1 when the segment meets the rectangle (the point is then in getHitX/getHitY), else 0. */
    public static int computeFixedRect(int p_X0, int p_Y0, int p_X1, int p_Y1, int p_X2, int p_Y2, int p_X3, int p_Y3) {
        // The corners may come in any order; min and max turn them into edges.
        int t_Left = min(p_X2, p_X3);
        int t_Right = max(p_X2, p_X3);
        int t_Top = min(p_Y2, p_Y3);
        int t_Bottom = max(p_Y2, p_Y3);
        // Each step moves at most one unit along the longer axis, so the first step inside the
        // rectangle is where the segment enters it. A zero-length segment tests its one point.
        int t_Steps = max(abs(p_X1 - p_X0), abs(p_Y1 - p_Y0));
        for (int i = 0; i <= t_Steps; i++) {
            int t_X = t_Steps == 0 ? p_X0 : p_X0 + (p_X1 - p_X0) * i / t_Steps;
            int t_Y = t_Steps == 0 ? p_Y0 : p_Y0 + (p_Y1 - p_Y0) * i / t_Steps;
            if (t_X >= t_Left && t_X <= t_Right && t_Y >= t_Top && t_Y <= t_Bottom) {
                hitX = t_X;
                hitY = t_Y;
                return 1;
            }
        }
        return 0;
    }

    public static int getHitX() {
        return hitX;
    }

    public static int getHitY() {
        return hitY;
    }

    /** A volume scaled by the master volume, both in percent. */
    public static int scaleVolume(int p_Master, int p_Volume) {
        // 80 percent master of 50 percent volume gives 40.
        return p_Master * p_Volume / 100;
    }

    // ---------------------------------------------------------------------------------------
    // Text helpers.
    // ---------------------------------------------------------------------------------------
    public static String appendText(String p_Text, String p_More) {
        return p_Text + p_More;
    }

    /** The number with p_Separator between each group of three digits. */
    public static String formatWithSeparator(int p_Number, int p_Language, String p_Separator) {
        String t_Digits = Integer.toString(abs(p_Number));
        StringBuffer t_Text = new StringBuffer(p_Number < 0 ? "-" : "");
        for (int i = 0; i < t_Digits.length(); i++) {
            // A separator goes before each digit that starts a group of three from the right:
            // 1234567 with "," gives "1,234,567". The minus sign stays ahead of the digits.
            if (i > 0 && (t_Digits.length() - i) % 3 == 0) t_Text.append(p_Separator);
            t_Text.append(t_Digits.charAt(i));
        }
        return t_Text.toString();
    }

    /** Shapes the characters of a text for display; the one language pack needs no shaping. */
    public static void shapeChars(char[] p_Chars, int p_Length) {
    }

    // ---------------------------------------------------------------------------------------
    // Drawing on the current Graphics (the forms without a Graphics) or on a given one.
    // ---------------------------------------------------------------------------------------
    /** The size of the area being drawn into (Sprite.setDrawSize). */
    static int drawWidth = Settings.screenWidth;
    static int drawHeight = Settings.screenHeight;
    /** The ARGB colour drawBuffer lays over the screen. */
    static int overlayColor;

    public static int getDrawWidth() {
        return drawWidth;
    }

    public static int getDrawHeight() {
        return drawHeight;
    }

    public static void setColor(int p_Color) {
        graphics.setColor(p_Color);
    }

    public static void setColor(Graphics p_G, int p_Color) {
        p_G.setColor(p_Color);
    }

    public static void setClip(int p_X, int p_Y, int p_W, int p_H) {
        graphics.setClip(p_X, p_Y, p_W, p_H);
    }

    public static void setClip(Graphics p_G, int p_X, int p_Y, int p_W, int p_H) {
        p_G.setClip(p_X, p_Y, p_W, p_H);
    }

    public static void clipRect(Graphics p_G, int p_X, int p_Y, int p_W, int p_H) {
        p_G.clipRect(p_X, p_Y, p_W, p_H);
    }

    public static void fillRect(int p_X, int p_Y, int p_W, int p_H) {
        graphics.fillRect(p_X, p_Y, p_W, p_H);
    }

    public static void fillRect(Graphics p_G, int p_X, int p_Y, int p_W, int p_H) {
        p_G.fillRect(p_X, p_Y, p_W, p_H);
    }

    public static void drawRect(int p_X, int p_Y, int p_W, int p_H) {
        graphics.drawRect(p_X, p_Y, p_W, p_H);
    }

    public static void drawRect(Graphics p_G, int p_X, int p_Y, int p_W, int p_H) {
        p_G.drawRect(p_X, p_Y, p_W, p_H);
    }

    /** Fills the area with black, keeping the Graphics' colour. */
    public static void clearRect(Graphics p_G, int p_X, int p_Y, int p_W, int p_H) {
        int t_Color = p_G.getColor();
        p_G.setColor(0);
        p_G.fillRect(p_X, p_Y, p_W, p_H);
        p_G.setColor(t_Color);
    }

    public static void drawArc(int p_X, int p_Y, int p_W, int p_H, int p_Start, int p_Arc) {
        graphics.drawArc(p_X, p_Y, p_W, p_H, p_Start, p_Arc);
    }

    public static boolean hasClip(Graphics p_G) {
        // A null Graphics, or a clip with no width or height, counts as no clip.
        return p_G != null && p_G.getClipWidth() > 0 && p_G.getClipHeight() > 0;
    }

    public static int getClipX(Graphics p_G) {
        return p_G.getClipX();
    }

    public static int getClipY(Graphics p_G) {
        return p_G.getClipY();
    }

    public static int getClipWidth(Graphics p_G) {
        return p_G.getClipWidth();
    }

    public static int getClipHeight(Graphics p_G) {
        return p_G.getClipHeight();
    }

    public static void drawImage(Graphics p_G, Image p_Image, int p_X, int p_Y, int p_Anchor) {
        p_G.drawImage(p_Image, p_X, p_Y, p_Anchor);
    }

    public static void drawRegion(Image p_Image, int p_SrcX, int p_SrcY, int p_W, int p_H, int p_Transform,
            int p_X, int p_Y, int p_Anchor) {
        graphics.drawRegion(p_Image, p_SrcX, p_SrcY, p_W, p_H, p_Transform, p_X, p_Y, p_Anchor);
    }

    public static void drawRgb(Graphics p_G, int[] p_Rgb, int p_Offset, int p_Scan, int p_X, int p_Y, int p_W, int p_H,
            boolean p_Alpha, boolean p_Cached, int p_Flags, int p_Color) {
        p_G.drawRGB(p_Rgb, p_Offset, p_Scan, p_X, p_Y, p_W, p_H, p_Alpha);
    }

    // The rotated forms draw a quarter turn (Sprite.TRANS_ROT90 = 5), for a screen held sideways.
    public static void drawRegionRotated(Graphics p_G, Image p_Image, int p_SrcX, int p_SrcY, int p_W, int p_H,
            int p_Transform, int p_X, int p_Y, int p_Anchor, boolean p_Cached) {
        // The given transform is ignored; every region is drawn turned a quarter.
        p_G.drawRegion(p_Image, p_SrcX, p_SrcY, p_W, p_H, 5, p_X, p_Y, p_Anchor);
    }

    public static void drawImageRotated(Graphics p_G, Image p_Image, int p_X, int p_Y, int p_Anchor, boolean p_Cached) {
        p_G.drawRegion(p_Image, 0, 0, p_Image.getWidth(), p_Image.getHeight(), 5, p_X, p_Y, p_Anchor);
    }

    public static void drawRgbRotated(Graphics p_G, int[] p_Rgb, int p_Offset, int p_Scan, int p_X, int p_Y, int p_W,
            int p_H, boolean p_Alpha, boolean p_Cached, int p_Flags, int p_Color, boolean p_Turn) {
        p_G.drawRGB(p_Rgb, p_Offset, p_Scan, p_X, p_Y, p_W, p_H, p_Alpha);
    }

    /** Sets the ARGB colour that drawBuffer lays over the screen. */
    public static void applyMode(int p_Color) {
        overlayColor = p_Color;
    }

    /** Lays the overlay colour, with its alpha, over the area (the part on the canvas). */
    public static void drawBuffer(Graphics p_G, int p_X, int p_Y, int p_W, int p_H) {
        // The area is cut to the canvas, and it is drawn one row at a time from a single row
        // buffer, so memory stays at p_W ints. A height of zero or less draws nothing.
        p_W = Math.min(p_W, instance.getWidth() - p_X);
        p_H = Math.min(p_H, instance.getHeight() - p_Y);
        if (p_W <= 0) return;
        int[] t_Row = new int[p_W];
        for (int i = 0; i < p_W; i++) t_Row[i] = overlayColor;
        // The true argument makes drawRGB use the alpha byte, so the overlay blends instead of
        // covering.
        for (int j = 0; j < p_H; j++) p_G.drawRGB(t_Row, 0, p_W, p_X, p_Y + j, p_W, 1, true);
    }

    // ---------------------------------------------------------------------------------------
    // Logging, checks and profiling.
    // ---------------------------------------------------------------------------------------
    public static void log(String p_Message) {
        System.out.println(p_Message);
    }

    // ---------------------------------------------------------------------------------------
    // Billing: the premium store's calls, answered by SmsPaymentManager (UMP / Shenzhoufu
    // billing over HTTP). The store lists the Cash packs the JAD names, buys one with buyPack
    // and polls getBillingState; the server's answer to the purchase, and to the query that
    // ScheduledTask sends, decides the result. A pack index is a listed pack (0 = first).
    // ---------------------------------------------------------------------------------------
    /** The store's billing mode: 1 confirms the chosen pack with its text before buying it. */
    static int billingMode = 1;
    /** Set when the JAD keys or the billing files are missing; the store then shows its error. */
    static boolean billingFailed;
    static String billingLanguage;
    /** The billing server ("http://127.0.0.1:8461"), put before the paths of /IAP_profiles. */
    static final String BILLING_SERVER_KEY = "IAP-Billing-Server";

    public static int getBillingMode() {
        return billingMode;
    }

    /** Reads the JAD keys and the billing files, then readies the purchases. */
    public static void requestPacks(String p_Language, long p_CashValue, long p_CoinValue) {
        billingLanguage = p_Language;
        // When billing is unusable, the URLs are left as they are and getBillingState reports 11.
        billingFailed = !SmsPaymentManager.checkAvailable();
        if (billingFailed)
            return;
        SmsPaymentManager.initPayment(p_CashValue, p_CoinValue);
        // The server comes from the JAD property and is put in front of each path.
        String server = midlet.getAppProperty(BILLING_SERVER_KEY);
        SmsPaymentManager.umpInfoUrl = server + SmsPaymentManager.umpInfoUrl;
        SmsPaymentManager.umpRefreshUrl = server + SmsPaymentManager.umpRefreshUrl;
        SmsPaymentManager.umpPurchaseUrl = server + SmsPaymentManager.umpPurchaseUrl;
        SmsPaymentManager.umpQueryUrl = server + SmsPaymentManager.umpQueryUrl;
        SmsPaymentManager.shenzhoufuPurchaseUrl = server + SmsPaymentManager.shenzhoufuPurchaseUrl;
        SmsPaymentManager.shenzhoufuQueryUrl = server + SmsPaymentManager.shenzhoufuQueryUrl;
    }

    public static void setLanguage(String p_Language) {
        billingLanguage = p_Language;
    }

    /** Opens billing in the language setLanguage gave. */
    public static void openBilling() {
        requestPacks(billingLanguage, 200L, 0L);
    }

    /** The billing language of a game language; the billing texts are in one language. */
    public static String getLanguageCode(int p_Language) {
        return "EN";
    }

    /**
     * The purchase status (SmsPaymentManager.getTransactionStatus): 0 not open, 1 busy, 3 failed,
     * 5 billing type to choose, 6 idle, 7 paid, 12 waiting for the query; 2 the order waits for its
     * code (submitCode); 11 billing unusable.
     */
    public static int getBillingState() {
        if (billingFailed)
            return 11;
        int status = SmsPaymentManager.getTransactionStatus();
        // A purchase whose connection failed (no answer from the billing server) is the store's
        // network error: state 11 with error -7 (dialog 525), not a refused purchase (3).
        if (status == 3 && SmsPaymentManager.theHttpCall.failed) {
            SmsPaymentManager.errorCode = -7;
            return 11;
        }
        // The order is placed and waits for its code (SmsPaymentManager's card step): the store's
        // code entry (2) until submitCode; the query then decides the payment.
        return status == 13 ? 2 : status;
    }

    /** The pending transaction's id, if billing has one. */
    public static String getSessionKey() {
        return SmsPaymentManager.transactionId;
    }

    public static int getBillingError() {
        return SmsPaymentManager.getErrorCode();
    }

    /** "ump_2d" or "shenzhoufu_2d" once billing is open. */
    public static String getBillingType(int p_Pack) {
        // Before a type is chosen this gives "" rather than null.
        return SmsPaymentManager.billingType == null ? "" : SmsPaymentManager.billingType;
    }

    /** Sends the purchase of a pack to the billing server. */
    public static void buyPack(int p_Pack, String p_Type) {
        SmsPaymentManager.sendRequest(SmsPaymentManager.getPricePoint(p_Pack, p_Type), p_Type);
    }

    /** Sends the query that decides a placed order, after the retry delay. */
    public static void restartBilling() {
        ScheduledTask.scheduleDelayed(Settings.reviewPromptDelayMs);
    }

    /** Ends a purchase so that the next one can start. */
    public static void closeBilling() {
        SmsPaymentManager.resetTransactionFlags();
    }

    /** Drops the billing state and the stored purchase, so billing opens again. */
    public static void resetBilling() {
        SmsPaymentManager.reset();
    }

    /**
     * Ends the code step of a placed order (state 2); the query that follows, not the code,
     * decides the payment. False when no order waits for a code.
     */
    public static boolean submitCode(int p_Code) {
        // This succeeds only after a request was sent and only once for it; both flags are set
        // together.
        if (!SmsPaymentManager.requestSent || SmsPaymentManager.cardSubmitted)
            return false;
        SmsPaymentManager.cardSubmitted = true;
        SmsPaymentManager.cardConfirmed = true;
        return true;
    }

    /** The billing types to choose from (state 5). */
    public static String[] getItemCodes() {
        return new String[] {"ump_2d", "shenzhoufu_2d"};
    }

    public static void confirmCode(String p_BillingType) {
        SmsPaymentManager.billingType = p_BillingType;
        // The chosen type is saved with rmsSave under rmsBillingType as well as set for this
        // session.
        SmsPaymentManager.rmsSave(SmsPaymentManager.rmsBillingType, p_BillingType);
    }

    /** No billing here lists items to confirm (state 4 is never reported). */
    public static String[] getItemIds() {
        return null;
    }

    public static void confirmItem(String p_Item) {
    }

    public static String getPackName(int p_Pack) {
        return SmsPaymentManager.getPrice(SmsPaymentManager.getPricePoint(p_Pack, "Cash"), "Cash");
    }

    /** Line p_Index after the pack texts of /IAP_texts: the store's billing information. */
    public static String getBillingText(int p_Index) {
        // Rows 0 to 4 hold the pack texts, and column 1 holds the text itself.
        return SmsPaymentManager.textTable[5 + p_Index][1];
    }

    public static int getPackCount() {
        return SmsPaymentManager.getItemCount("Cash");
    }

    /** Checks that the pack has a price point; a pack without one is left out of the list. */
    public static void preparePack(int p_Pack) {
        if (SmsPaymentManager.getPricePoint(p_Pack, "Cash") < 0)
            log("pack " + p_Pack + " has no price point");
    }

    /** The premium currency the pack gives. */
    public static long getPackAmount(int p_Pack) {
        return SmsPaymentManager.getVirtualCurrency(SmsPaymentManager.getPricePoint(p_Pack, "Cash"), "Cash");
    }

    /** The price with its currency, "5 CNY". */
    public static String getPackPrice(int p_Pack) {
        return SmsPaymentManager.getPrice(SmsPaymentManager.getPricePoint(p_Pack, "Cash"), "Cash");
    }

    public static String getPackTitle(int p_Pack) {
        return getPackPrice(p_Pack);
    }

    /** The price as /IAP_profiles writes it, "5". */
    public static String getPackPriceText(int p_Pack, String p_Type) {
        // Price points count from 1, so price point 1 reads profile field 13.
        return SmsPaymentManager.profileFields[13 + SmsPaymentManager.getPricePoint(p_Pack, p_Type) - 1];
    }

    public static float getPackPriceValue(int p_Pack) {
        // The price in cents, divided by 100, gives it in whole units.
        return SmsPaymentManager.parsePriceCents(getPackPriceText(p_Pack, "Cash")) / 100f;
    }

    /** Text p_Kind of /IAP_texts for a pack: its first %s is the price, the second the amount given. */
    public static String getPackText(int p_Pack, String p_Type, String p_Amount, int p_Kind) {
        String price = SmsPaymentManager.getPrice(SmsPaymentManager.getPricePoint(p_Pack, p_Type), p_Type);
        return ShopScreen.fillPlaceholders(SmsPaymentManager.textTable[p_Kind][1], new String[] {price, p_Amount});
    }

    /** The bought pack, counted from 1. */
    public static int getPurchasedPackId() {
        // The stored id counts from 0, while the store shows packs from 1.
        return SmsPaymentManager.getStoredPackageId() + 1;
    }

    public static long getPurchasedAmount() {
        String type = SmsPaymentManager.getStoredItemType();
        return SmsPaymentManager.getVirtualCurrency(
                SmsPaymentManager.getPricePoint(SmsPaymentManager.getStoredPackageId(), type), type);
    }

    // ---------------------------------------------------------------------------------------
    // MD5 (RFC 1321), for the billing signatures: md5Init, md5Update with the text, then
    // md5HexDigest gives the 32 lower-case hex digits.
    // ---------------------------------------------------------------------------------------
    static byte[] md5Data;

    public static void md5Init() {
        // The whole message is kept until md5HexDigest, so each update copies everything gathered
        // so far.
        md5Data = new byte[0];
    }

    public static void md5Update(String p_Text, String p_Encoding) throws java.io.UnsupportedEncodingException {
        // An unknown encoding throws here, before md5Data changes, so the data gathered so far
        // stays as it was.
        byte[] bytes = p_Text.getBytes(p_Encoding);
        byte[] data = new byte[md5Data.length + bytes.length];
        System.arraycopy(md5Data, 0, data, 0, md5Data.length);
        System.arraycopy(bytes, 0, data, md5Data.length, bytes.length);
        md5Data = data;
    }

    static final int[] MD5_SHIFT = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};

    public static String md5HexDigest() {
        int n = md5Data.length;
        // The message, a 1 bit, zeros, and its bit length (little-endian) fill whole 64-byte blocks.
        byte[] msg = new byte[((n + 8) / 64 + 1) * 64];
        System.arraycopy(md5Data, 0, msg, 0, n);
        msg[n] = (byte) 0x80;
        long bits = (long) n * 8;
        for (int i = 0; i < 8; i++)
            msg[msg.length - 8 + i] = (byte) (bits >>> (8 * i));
        int[] h = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
        int[] x = new int[16];
        for (int block = 0; block < msg.length; block += 64) {
            for (int i = 0; i < 16; i++)
                x[i] = (msg[block + i * 4] & 0xff) | (msg[block + i * 4 + 1] & 0xff) << 8
                        | (msg[block + i * 4 + 2] & 0xff) << 16 | (msg[block + i * 4 + 3] & 0xff) << 24;
            int a = h[0], b = h[1], c = h[2], d = h[3];
            for (int i = 0; i < 64; i++) {
                int f, g;
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (i < 32) {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) & 15;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) & 15;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) & 15;
                }
                // The sine table: floor(abs(sin(i + 1)) * 2^32).
                int k = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
                // The registers rotate: d takes c, c takes b, a takes the old d, and only b gets
                // the new value.
                int t = d;
                d = c;
                c = b;
                // Row i >> 4 picks the round and i & 3 the step within it, so i = 17 reads shift
                // 9.
                int s = MD5_SHIFT[(i >> 4) * 4 + (i & 3)];
                int sum = a + f + k + x[g];
                b = b + (sum << s | sum >>> (32 - s));
                a = t;
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
        }
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < 16; i++) {
            // The digest is h[0] to h[3], each written least significant byte first, so the hex
            // starts with the low byte of h[0].
            int v = (h[i >> 2] >>> (8 * (i & 3))) & 0xff;
            hex.append("0123456789abcdef".charAt(v >> 4)).append("0123456789abcdef".charAt(v & 15));
        }
        return hex.toString();
    }

    /** Logs the message when the condition fails. */
    public static void debugAssert(boolean p_Condition, String p_Message) {
        if (!p_Condition) log("ASSERT: " + p_Message);
    }

    /** Marks the start of a log section. */
    public static void beginLog() {
        log("");
    }

    /** Profiling marks: nothing is measured in this build. */
    public static void profileBegin(String p_Name) {
    }

    public static void profileEnd() {
    }
}
