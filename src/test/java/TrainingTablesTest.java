import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Training reads each troop's price, training time, upkeep and upgrade time, and the barracks
 * queue capacity, from the shipped /5 tables (BattleTownLogic.loadData).
 */
public class TrainingTablesTest {
    @Test
    public void everyTroopCanBeTrainedAndUpgraded() {
        // Loads the tables on its own, without starting a game.
        BattleTownLogic.loadData();
        int t_Capacity = BattleTownLogic.getTableEntry(1, 0, 12, 0);
        for (int t_Item = 0; t_Item < 8; t_Item++) {
            assertTrue(BattleTownLogic.getItemField(t_Item, 8, 0) > 0);
            assertTrue(BattleTownLogic.getItemField(t_Item, 5, 0) > 0);
            assertTrue(BattleTownLogic.getItemField(t_Item, 6, 0) > 0);
            // Field 6 never goes above the first level's queue capacity.
            assertTrue(BattleTownLogic.getItemField(t_Item, 6, 0) <= t_Capacity);
            // Field 28 is read at index 5.
            assertTrue(BattleTownLogic.getItemField(t_Item, 28, 5) > 0);
        }
    }
}
