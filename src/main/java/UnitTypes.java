/**
 * Per troop kind (0 to 8), the unit type it attacks first, or -1 for any target: kinds 6 and 7 go
 * for the defences (type 3, Unit.isValidTarget2). Kind 2, the tutorial's attackers on the town
 * (GameFlowController), takes the nearest building: the tutorial's stages have them hit the
 * headquarters (8) and the camp (9) while the defence fights them (10).
 */
interface UnitTypes {
    /**
     * There are nine rows, indexed by troop kind. A kind added past 8 needs its own row.
     */
    static final int targetTypes[][] = { { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { 3 }, { 3 }, { -1 } };
}
