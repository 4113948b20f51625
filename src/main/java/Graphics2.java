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
        billingFailed = !SmsPaymentManager.checkAvailable();
        if (billingFailed)
            return;
        SmsPaymentManager.initPayment(p_CashValue, p_CoinValue);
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
     * 5 billing type to choose, 6 idle, 7 paid, 12 waiting for the query; 11 billing unusable.
     */
    public static int getBillingState() {
        if (billingFailed)
            return 11;
        int status = SmsPaymentManager.getTransactionStatus();
        if (status == 13) {
            // The order is placed (UMP gives no card step): the query alone confirms the payment.
            SmsPaymentManager.cardSubmitted = true;
            SmsPaymentManager.cardConfirmed = true;
            status = 12;
        }
        return status;
    }

    public static int getBillingError() {
        return SmsPaymentManager.getErrorCode();
    }

    /** "ump_2d" or "shenzhoufu_2d" once billing is open. */
    public static String getBillingType(int p_Pack) {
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

    /** No code is sold here, so no code is accepted. */
    public static boolean submitCode(int p_Code) {
        return false;
    }

    /** The billing types to choose from (state 5). */
    public static String[] getItemCodes() {
        return new String[] {"ump_2d", "shenzhoufu_2d"};
    }

    public static void confirmCode(String p_BillingType) {
        SmsPaymentManager.billingType = p_BillingType;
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
        return SmsPaymentManager.profileFields[13 + SmsPaymentManager.getPricePoint(p_Pack, p_Type) - 1];
    }

    public static float getPackPriceValue(int p_Pack) {
        return SmsPaymentManager.parsePriceCents(getPackPriceText(p_Pack, "Cash")) / 100f;
    }

    /** Text p_Kind of /IAP_texts for a pack: %s0 is its price, %s1 the amount given. */
    public static String getPackText(int p_Pack, String p_Type, String p_Amount, int p_Kind) {
        String price = SmsPaymentManager.getPrice(SmsPaymentManager.getPricePoint(p_Pack, p_Type), p_Type);
        return formatText(SmsPaymentManager.textTable[p_Kind][1], new String[] {price, p_Amount});
    }

    /** The bought pack, counted from 1. */
    public static int getPurchasedPackId() {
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
        md5Data = new byte[0];
    }

    public static void md5Update(String p_Text, String p_Encoding) throws java.io.UnsupportedEncodingException {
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
                int t = d;
                d = c;
                c = b;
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
            int v = (h[i >> 2] >>> (8 * (i & 3))) & 0xff;
            hex.append("0123456789abcdef".charAt(v >> 4)).append("0123456789abcdef".charAt(v & 15));
        }
        return hex.toString();
    }
}
