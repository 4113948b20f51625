import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The engine base: the canvas, its frame thread, and the shared engine services (packs, byte and
 * record I/O, keys, timing, math, logging). The game's hub, MainGameCanvas, extends it through
 * GameCanvas, and the other base names the files use (MainCanvas, Screen, Engine, Timing,
 * Platform) extend it too, so every base member is one static member of this class.
 */
public class Graphics2 extends Canvas implements Runnable {
    public static Graphics2 instance;
    public static MIDlet midlet;
    public static Display display;
    public static Graphics graphics;
    /** True while the frame thread runs; cleared by pause and shutdown. */
    public boolean running;
    Thread frameThread;

    public Graphics2(MIDlet p_Midlet, Display p_Display) {
        instance = this;
        midlet = p_Midlet;
        display = p_Display;
    }

    /** Tests and the other base names reach the statics without a canvas. */
    Graphics2() {
    }

    public void init() {
    }

    /** Shows the canvas and starts the frame thread. */
    public void resume() {
        display.setCurrent(this);
        if (!running) {
            running = true;
            frameThread = new Thread(this);
            frameThread.start();
        }
    }

    /** Stops the frame thread; resume starts it again. */
    public void pause() {
        running = false;
    }

    /** Ends the frame thread and lets the MIDlet be destroyed. */
    public void shutdown() {
        running = false;
        midlet.notifyDestroyed();
    }

    public void run() {
        while (running) {
            updateFrame();
            repaint();
            serviceRepaints();
            try { Thread.sleep(20L); } catch (InterruptedException e) { }
        }
    }

    /** One frame of game logic; the hub runs the state machine here. */
    void updateFrame() {
    }

    /** Draws one frame; the hub draws the current state here. */
    void drawFrame(Graphics g) {
    }

    protected void paint(Graphics g) {
        graphics = g;
        drawFrame(g);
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
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            start = end + 1;
            if (line.startsWith("#")) continue;
            if (line.startsWith("= ")) {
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
                long v = Long.parseLong(size == 1 ? tok : tok.substring(1));
                if (n + size > buf.length) {
                    byte[] bigger = new byte[buf.length * 2 + size];
                    System.arraycopy(buf, 0, bigger, 0, n);
                    buf = bigger;
                }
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

    /** Reads a whole resource as UTF-8 text, or null when there is none. */
    static String readTextResource(String p_Name) {
        try {
            InputStream in = Graphics2.class.getResourceAsStream(p_Name);
            if (in == null) return null;
            byte[] buf = new byte[4096];
            int n = 0;
            int r;
            while ((r = in.read(buf, n, buf.length - n)) > 0) {
                n += r;
                if (n == buf.length) {
                    byte[] bigger = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, bigger, 0, n);
                    buf = bigger;
                }
            }
            in.close();
            return new String(buf, 0, n, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static void log(String p_Message) {
        System.out.println(p_Message);
    }
}
