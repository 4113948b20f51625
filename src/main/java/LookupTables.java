// Statics
interface LookupTables {
    /**
     * Four rows, each pairing consecutive values from 0 through 7.
     */
    static final int pairTable[][] = { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 } };
    /**
     * Only two of the fifteen rows have a non-zero second value.
     */
    static final int codeTable[][] = { { 1, 0 }, { 16, 0 }, { 17, 10 },
            { 64, 0 }, { 4, 0 }, { 68, 20 }, { 85, 0 }, { 65, 0 }, { 20, 0 },
            { 80, 0 }, { 5, 0 }, { 21, 0 }, { 69, 0 }, { 84, 0 }, { 81, 0 } };
    /**
     * The second column numbers the nine rows 0 to 8 in order.
     */
    static final int modeTable[][] = { { 85, 0 }, { 20, 1 }, { 65, 2 },
            { 80, 3 }, { 5, 4 }, { 84, 5 }, { 21, 6 }, { 69, 7 }, { 81, 8 } };
}
