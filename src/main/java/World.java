/**
 * The hub as the Unit code of the world map names it.
 */
class World extends MainGameCanvas {
    // Battle state of the world map's units
    static boolean restrictDraw;
    static boolean drawOverride;
    static boolean needsSave;
    static int effectChanceOffset;
    static int enemyKills;
    static int enemyStrength;
    /** Lowered as each attacking (side 1) unit dies. */
    static int enemyCount;
    /**
     * Nine slots, as many as the troop kinds in UnitTypes.targetTypes.
     */
    static int[] typeCounters = new int[9];
}
