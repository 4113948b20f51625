import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import billing.BillingStandIn;

/**
 * The premium store's code entry: an order the billing stand-in accepts (only because the test
 * asks it to answer paid) waits for its 5-digit code; a shorter code is refused (448), the full
 * code sends the query, whose paid answer adds the pack's gems and writes Cash_Save.
 */
public class PremiumStoreCodeTest {
    @Test
    public void aPaidOrderTakesItsFiveDigitCodeThenCreditsThePack() throws Exception {
        BillingStandIn standIn = new BillingStandIn(0);
        try {
            // A paid answer makes the order go on to code entry instead of to the failure dialog.
            standIn.setPaid(true);
            Settings.reviewPromptDelayMs = 50;
            GameHarness.startInTown(GameHarness.jad("HAS-SKIP-TUTORIAL: 1",
                    "IAP-Billing-Server: " + standIn.getAddress()));
            // Blocking hints are dismissed first, at most ten presses, so the taps below reach the
            // HUD.
            for (int i = 0; i < 10 && Game.hint != null && Game.hint.isBlocking(); i++)
                GameHarness.key(-5);
            int gems = GameLogic.readStat(2);
            GameHarness.tapElement(3, 14, 0, 0);
            assertTrue("store", GameHarness.waitFor(26, 5000));
            // Waits up to 100 × 5 frames for the pack list; the tap below needs its scroll offset.
            for (int i = 0; i < 100 && !GameEngine.listLoaded; i++)
                GameHarness.frames(5);
            // The pack row moves with listScroll, so the tap adds it.
            GameHarness.tapElement(22, 17, 90 + GameEngine.listScroll, 0);
            GameHarness.tapElement(15, 15, 0, 0);
            for (int i = 0; i < 200 && GameEngine.shopState != 3; i++)
                GameHarness.frames(5);
            assertEquals("code entry", 3, GameEngine.shopState);

            // The field is tapped, then four keys give four digits, one short of the five the OK
            // needs.
            GameHarness.tapElement(38, 5, 0, 0);
            for (int key = 6; key <= 9; key++)
                GameHarness.tapElement(37, key, 0, 0);
            GameHarness.tapElement(37, 40, 0, 0);
            assertEquals("too short", 448, GameEngine.dialogId);
            GameHarness.tapElement(15, 5, 0, 0);
            // One more digit makes five: the four typed before the refusal were kept.
            GameHarness.tapElement(37, 10, 0, 0);
            GameHarness.tapElement(37, 40, 0, 0);
            for (int i = 0; i < 200 && GameEngine.dialogId != 243; i++)
                GameHarness.frames(5);
            assertEquals("paid", 243, GameEngine.dialogId);
            // Request 1, after the purchase, is the code's query for TX1.
            assertTrue(((String) standIn.getRequests().get(1)).startsWith("GET /ump/query?transactionid=TX1&"));
            long amount = Graphics2.getPackAmount(1);
            assertEquals(gems + amount, GameLogic.readStat(2));
            // Cash_Save starts with the credited amount as an int at offset 0.
            assertEquals(amount, Graphics2.readInt(Graphics2.readRecord("Cash_Save"), 0));
        } finally {
            standIn.stop();
        }
    }
}
