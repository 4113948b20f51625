import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import billing.BillingStandIn;

/**
 * The premium store (state 26), opened from the town's HUD: a pack chosen and confirmed goes out
 * over HTTP; with no billing server listening it shows the network error (525), whose OK goes
 * back to the pack list; the billing stand-in's unpaid answer shows the failure dialog and
 * credits nothing.
 */
public class PremiumStoreTest {
    @Test
    public void aFailedConnectionShowsTheNetworkErrorAnUnpaidPurchaseTheFailure() throws Exception {
        // A free port, closed again: the stand-in is not started yet.
        BillingStandIn standIn = new BillingStandIn(0);
        // getAddress and getPort still answer after stop; the later BillingStandIn binds the same
        // port.
        standIn.stop();
        try {
            GameHarness.startInTown(GameHarness.jad("HAS-SKIP-TUTORIAL: 1",
                    "IAP-Billing-Server: " + standIn.getAddress()));
            for (int i = 0; i < 10 && Game.hint != null && Game.hint.isBlocking(); i++)
                GameHarness.key(-5);
            int gems = GameLogic.readStat(2);
            GameHarness.tapElement(3, 14, 0, 0);
            assertTrue("store", GameHarness.waitFor(26, 5000));
            for (int i = 0; i < 100 && !GameEngine.listLoaded; i++)
                GameHarness.frames(5);
            // The list must be loaded with its four packs before a row can be tapped.
            assertEquals(4, GameEngine.packCount);

            GameHarness.tapElement(22, 17, 90 + GameEngine.listScroll, 0);
            GameHarness.tapElement(15, 15, 0, 0);
            // Waits on dialogShown rather than an id, since the error is the first dialog to
            // appear.
            for (int i = 0; i < 200 && !GameEngine.dialogShown; i++)
                GameHarness.frames(5);
            assertEquals("network error", 525, GameEngine.dialogId);
            // OK on the error returns to the list with shopState 0, so the same pack can be chosen
            // again.
            GameHarness.tapElement(15, 5, 0, 0);
            assertEquals("the pack list", 26, MainGameCanvas.currentState);
            assertEquals(0, GameEngine.shopState);

            // Same port as the JAD's address read at start, now answering; setPaid is not called,
            // so the answer is unpaid.
            standIn = new BillingStandIn(standIn.getPort());
            GameHarness.tapElement(22, 17, 90 + GameEngine.listScroll, 0);
            // The pack's tap shows the confirm dialog again: the earlier error left nothing
            // pending.
            assertEquals(GameEngine.confirmDialogId, GameEngine.dialogId);
            GameHarness.tapElement(15, 15, 0, 0);
            for (int i = 0; i < 200 && GameEngine.dialogId != 455; i++)
                GameHarness.frames(5);
            assertEquals("failure dialog", 455, GameEngine.dialogId);
            String request = (String) standIn.getRequests().get(0);
            // Request 0 is the purchase, naming the tapped pack's content.
            assertTrue(request, request.startsWith("GET /ump/purchase?game=GAME&content=cash2&"));
            assertEquals(gems, GameLogic.readStat(2));
            // Nothing is credited: no cash total and no Cash_Save record at all.
            assertEquals(0, GameEngine.totalCash);
            assertNull(Graphics2.readRecord("Cash_Save"));
        } finally {
            standIn.stop();
        }
    }
}
