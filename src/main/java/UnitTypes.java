/**
 * Per troop kind (0 to 8), the unit type it attacks first, or -1 for any target: kinds 2, 6 and 7
 * go for buildings (type 3).
 */
interface UnitTypes {
    static final int targetTypes[][] = { { -1 }, { -1 }, { 3 }, { -1 }, { -1 }, { -1 }, { 3 }, { 3 }, { -1 } };
}
