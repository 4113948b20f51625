import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

import billing.BillingStandIn;

/**
 * The premium store's purchase job: the canvas' billing calls go through SmsPaymentManager and
 * HttpRequest to the billing stand-in, whose answer decides the purchase.
 */
public class BillingTest {
    BillingStandIn standIn;
    final Hashtable jad = new Hashtable();

    /** The JAD the MIDlet would be started with, and RecordStores in memory. */
    class Phone implements MicroEmulator {
        /**
         * Each setUp installs a new Phone, so every test starts with empty record stores.
         */
        final MemoryRecordStoreManager records = new MemoryRecordStoreManager();

        public RecordStoreManager getRecordStoreManager() { return records; }
        public Launcher getLauncher() { return null; }
        /**
         * The game reads its JAD properties here, so the entries put in setUp are what the billing
         * sees; an absent key gives null.
         */
        public String getAppProperty(String key) { return (String) jad.get(key); }
        public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
        public void notifyDestroyed(MIDletContext context) { }
        public void destroyMIDletContext(MIDletContext context) { }
        /**
         * 1 grants every permission asked for, so the billing's network access is never refused.
         */
        public int checkPermission(String permission) { return 1; }
        public boolean platformRequest(String url) { return false; }
    }

    static class Midlet extends MIDlet {
        protected void startApp() { }
        protected void pauseApp() { }
        protected void destroyApp(boolean unconditional) { }
    }

    @Before
    public void setUp() throws Exception {
        standIn = new BillingStandIn(0);
        jad.put("IAP-EnableIAP", "1");
        jad.put("IAP-GameCodeIGP", "GAME");
        jad.put("Download-Code", "0");
        jad.put("IAP-ContentID-Cash-1", "cash1");
        jad.put("IAP-ContentID-Cash-2", "cash2");
        jad.put("IAP-ContentID-Cash-3", "cash3");
        jad.put("IAP-ContentID-Cash-4", "cash4");
        // The purchase and query requests go to the test's own server at this address, which
        // records them for the assertions.
        jad.put("IAP-Billing-Server", standIn.getAddress());
        MIDletBridge.setMicroEmulator(new Phone());
        Graphics2.midlet = new Midlet();
        Settings.reviewPromptDelayMs = 50;
    }

    @After
    public void tearDown() throws Exception {
        standIn.stop();
    }

    /**
     * Polls the billing state as the store does each frame, until it leaves "busy" (1, 12); a
     * placed order's code step (2) is answered with a code, as the store's code entry does.
     */
    static int waitForResult() throws InterruptedException {
        boolean queried = false;
        int state = Graphics2.getBillingState();
        // 250 polls of 20 ms cap the wait at about 5 s; states 1, 2 and 12 count as still in
        // progress.
        for (int i = 0; i < 250 && (state == 1 || state == 2 || state == 12); i++) {
            if (state == 2)
                assertTrue(Graphics2.submitCode(12345));
            // Once the order is placed (12) the store has the query sent (setSubState(9)).
            if (state == 12 && !queried) {
                // The query is started only once; starting it again would add requests and shift
                // the indexes read from getRequests.
                Graphics2.restartBilling();
                queried = true;
            }
            Thread.sleep(20);
            state = Graphics2.getBillingState();
        }
        return state;
    }

    @Test
    public void purchaseIsUnpaidUnlessTheServerSaysPaid() throws Exception {
        Graphics2.requestPacks("EN", 200L, 0L);
        assertEquals(6, Graphics2.getBillingState());
        assertEquals(4, Graphics2.getPackCount());
        // Pack index 1 is sent as content cash2, the value of IAP-ContentID-Cash-2.
        assertEquals(88L, Graphics2.getPackAmount(1));

        // The stand-in as shipped: the purchase goes out over HTTP and is refused.
        Graphics2.buyPack(1, "Cash");
        assertEquals(3, waitForResult());
        String request = (String) standIn.getRequests().get(0);
        assertTrue(request, request.startsWith("GET /ump/purchase?game=GAME&content=cash2&price=2&"));
        // The request ends in a 32-digit hex signature, the length of an MD5 digest, as checked by
        // the test below.
        assertTrue(request, request.matches(".*&sign=[0-9a-f]{32} .*"));
        Graphics2.closeBilling();

        // Only the test's own call makes the server answer paid; the query then confirms it.
        standIn.setPaid(true);
        Graphics2.buyPack(1, "Cash");
        assertEquals(7, waitForResult());
        // Request 0 is the refused purchase and request 1 this order, so index 2 is the query that
        // confirms it.
        assertTrue(((String) standIn.getRequests().get(2)).startsWith("GET /ump/query?transactionid=TX1&"));
        // Pack index 1 comes back as id 2, matching content cash2.
        assertEquals(2, Graphics2.getPurchasedPackId());
        assertEquals(88L, Graphics2.getPurchasedAmount());
        Graphics2.closeBilling();
    }

    @Test
    public void md5MatchesTheStandardVectors() throws Exception {
        Graphics2.md5Init();
        Graphics2.md5Update("", "iso-8859-1");
        // These are the standard MD5 vectors; the empty string checks the padding of a zero-length
        // input.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Graphics2.md5HexDigest());
        Graphics2.md5Init();
        Graphics2.md5Update("The quick brown fox jumps over the lazy dog", "iso-8859-1");
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", Graphics2.md5HexDigest());
    }
}
