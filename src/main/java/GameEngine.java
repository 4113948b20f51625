import javax.microedition.lcdui.Graphics;

/**
 * The hub as ShopScreen names it. It holds the shop's own state, which only ShopScreen uses:
 * the item grid and its tabs, the unit panel, the pending payment, the dialogs, the premium
 * store's pack list and billing progress, and code entry.
 */
class GameEngine extends MainGameCanvas {
    // --- Item grid (state 19) ---
    /** The grid item chosen on the open tab, -1 for none (not the hub's focused element). */
    static int selectedItem = -1;
    /** The open tab: 0 refills, 1 to 3 buildings, 4 slots, 5 shields. */
    static int currentTab;
    /** The focused tab or button of the shop screens, -1 for none. */
    static int buttonSelection = -1;
    static int tabOffset;
    static int tabSpacing;
    /** Tab strip rectangle {x, y, w, h}, made once by initLayoutRects. */
    static int[] tabRect;
    static int gridScroll;
    /** The pointer position the last scroll step was taken from (ShopScreen.computeScrollPos). */
    static int lastPointerX;
    static int lastPointerY;
    static int gridY;
    static boolean showArrows;
    static boolean jumpToItem;
    static boolean jumpToBonus;
    static boolean tooltipVisible;
    static int tooltipItem = -1;
    /** The tutorial's tab and item in the shop, -1 when no tutorial step points at one. */
    static int tutorialTab = -1;
    static int tutorialItem = -1;
    /** How far the grid scrolls to show the tutorial item. */
    static int tutorialScroll;
    /** Buys every item regardless of its limit (off). */
    static boolean unlockAll;
    static boolean mapZoomed;
    static int screenCenterX;
    static int[] tempRect = new int[4];
    static boolean actionDirty;
    static boolean dialogDirty;
    static boolean hudDirty;
    static boolean keyHandled;
    /** Percent of the capacity that tab 0's refill rows 0, 1, 3 and 4 add (2 and 5 fill it). */
    static int[] refillPercents = {10, 50, 100, 10, 50, 100};
    /** Premium cost of a refill: for resource tiers 0 (stats 0, 1) and 1 (stat 3), pairs
     * {amount from which it applies, amount per premium unit}. */
    static int[][] costTiers = {{0, 100, 10000, 200}, {0, 10}};

    // --- Unit panel (state 14) ---
    static boolean unitPanelOpen;
    /** 0, 1 or 2 for two, three or four actions; -1 when no panel is built. */
    static int panelLayout = -1;
    /**
     * panelLayout counts two, three or four actions. slotMasks entry 5 (bits 3, 7, 11, 12) needs
     * layout 2, and entry 7 (bits 11 and 12 only) needs layout 0. In actionIcons, action n starts
     * at 3 * n: action 11 gives sprite 3, frame 16, label 312.
     */
    static int[] panelActions;
    /**
     * -1 while no panel action has focus.
     */
    static int focusId = -1;
    static int[] focusList = new int[1];
    static int touchSelection = -1;
    /**
     * The point beside the moving unit that Unit.positionMenu gives (ShopScreen.setTouchPoint).
     * The move menu's buttons are drawn and polled where layout 5 puts them (drawTopBar,
     * handleTouchInput).
     */
    static int touchX;
    static int touchY;
    static boolean purchaseActive;
    static boolean buyMode;
    static boolean unitChanged;
    static long floaterTime;
    static boolean floaterShown;
    /** Unit types of the obstacles (wall kinds) and their rows in wallItems. */
    static int[] wallTypes = {26, 29};
    /** When each obstacle kind last appeared; saved at saveData 19 + 8 * i. */
    static long[] timestamps = new long[2];
    /** Per obstacle: {name text, seconds to remove, removal stat, removal price, 0, 0,
     * seconds between appearances, percent chance of a premium reward, premium reward}. */
    static int[][] wallItems = {{1360, 10, 0, 100, 0, 0, 300, 50, 1}, {1361, 20, 1, 200, 0, 0, 600, 50, 2}};
    /**
     * Panel actions of each itemTable mask, one bit per action (see ShopScreen.handleInput): 3 army
     * list, 4 research, 5/6 collect, 7 rank up, 8 troops, 9 training, 11 move, 12 information.
     */
    static int[] slotMasks = {1 << 5 | 1 << 11 | 1 << 12, 1 << 7 | 1 << 11 | 1 << 12, 1 << 9 | 1 << 11 | 1 << 12,
            1 << 8 | 1 << 11 | 1 << 12, 1 << 4 | 1 << 11 | 1 << 12, 1 << 3 | 1 << 7 | 1 << 11 | 1 << 12,
            1 << 6 | 1 << 11 | 1 << 12, 1 << 11 | 1 << 12};
    /**
     * Per action: {sprite, frame, label text}. The frames ShopScreen.fillSlotCell names: 15 the
     * information (23, label 305, once the building is complete), 16 move, 19 a builder.
     */
    static int[] actionIcons = {3, 100, 300, 3, 101, 301, 3, 102, 302, 3, 103, 303, 3, 104, 304,
            3, 105, 307, 3, 106, 307, 3, 19, 308, 3, 108, 309, 3, 109, 310, 3, 110, 310, 3, 16, 312,
            3, 15, 313, 3, 15, 313};

    // --- Pending payment and dialogs ---
    /**
     * The payment that waits (180 rank, 181 resource, 199 speed-up, 208 premium currency), -1
     * for none. Not the hub's pendingAction, which is the element the player pressed.
     */
    static int pendingAction = -1;
    /** True while a payment waits for the player's answer (ShopScreen.showPendingMessage). */
    static boolean actionPending;
    /**
     * -1 while no payment waits, like pendingAction.
     */
    static int pendingTarget = -1;
    static int pendingAmount = -1;
    static Unit pendingUnit;
    static int dialogSelection = -1;
    static boolean dialogLocked;
    /** True while the shop's dialog (ShopScreen.goToScreen) is open. */
    static boolean dialogShown;
    static int rewardItem;
    static int rewardType = -1;
    static int shieldLevel;

    // --- Premium store (state 26) ---
    /** The store's sub-state (ShopScreen.setSubState). */
    static int shopState = -1;
    /** The billing state read each frame (Graphics2.getBillingState), -1 before. */
    static int billingState = -1;
    static int billingError;
    static boolean infoOpen;
    static boolean listLoaded;
    static boolean listScrolled;
    static boolean purchaseBusy;
    static boolean packSelected;
    static boolean packsShown;
    static int promptTimer;
    static int selectedPack = -1;
    static int packCount;
    /**
     * Six places per pack, so packCount must not exceed 6, the length of every pack array.
     */
    static String[] packNames = new String[6];
    static String[] packTitles = new String[6];
    static String[] packPrices = new String[6];
    static String[] packContentIds = new String[6];
    static long[] packAmounts = new long[6];
    static int[] packSlots = new int[6];
    static int[][] packInfo = new int[6][1];
    /** The store opens scrolled to the first pack that gives this much. */
    static int defaultCashTarget = 100;
    /** The dialog that confirms a pack before it is bought. */
    static int confirmDialogId = 492;
    static String[] confirmArgs = new String[2];
    static String[] itemCodes;
    static String[] itemIds;
    static int purchasedPackId;
    static int purchasedAmount;
    static String purchasedPackName = "";
    /** Premium currency bought so far, kept in the "Cash_Save" record. */
    static int totalCash;

    // --- Code entry ---
    static boolean codeEntryActive;
    /**
     * -1 marks an empty place. The five places limit a code to five digits. On keypadLayout, a
     * button id minus 5 gives digits 1 to 9, so button 11 enters 6.
     */
    static byte[] codeDigits = {-1, -1, -1, -1, -1};
    /**
     * The number of places of codeDigits already filled, 0 to 5.
     */
    static int codeLength;
    static int keypadRow;
    static int keypadColumn;
    /** Keypad buttons: digits 1 to 9 are 6 to 14, 0 is 15, 16 clears, 17 deletes. */
    static int[][] keypadLayout = {{6, 7, 8}, {9, 10, 11}, {12, 13, 14}, {16, 15, 17}};

    /** Draws a layout element in its alternate frame. */
    static void drawItemAlt(int p_Layer, int p_Element) {
        // The true flag selects the alternate frame, the one Game.drawElementOverlay also draws.
        TextRenderer.drawSlot(Graphics2.graphics, p_Layer, p_Element, true, false, 0, 0);
    }

    /** Draws a layout element moved by its own extra offsets. */
    static void drawLayerBackground(Graphics p_Graphics, int p_Layer, int p_Element) {
        // The second flag adds the element's own extra offsets, which drawLayer leaves off.
        TextRenderer.drawSlot(p_Graphics, p_Layer, p_Element, false, true, 0, 0);
    }

    static void drawLayer(Graphics p_Graphics, int p_Layer, int p_Element) {
        TextRenderer.drawSlot(p_Graphics, p_Layer, p_Element, false, false, 0, 0);
    }

    /** Draws a layout element moved by (p_X, p_Y), as the cells of a scrolled list. */
    static void drawItemOffset(int p_Layer, int p_Element, int p_X, int p_Y) {
        // The offset moves only this draw; the layout entry itself is not changed.
        TextRenderer.drawSlot(Graphics2.graphics, p_Layer, p_Element, false, false, p_X, p_Y);
    }

    /** True when the pointer selects the element moved by (p_X, p_Y). */
    static boolean isTouched(int p_Layer, int p_Element, int p_X, int p_Y) {
        // A key choice of this element counts, as does a tap released on it, as in Core.isPressed.
        return Game.readLayout(p_Layer, p_Element, p_Element, p_X, p_Y) == p_Element;
    }
}
