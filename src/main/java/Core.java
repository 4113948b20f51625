/**
 * The hub as ScreenFlow names it. Holds what only ScreenFlow uses: the tutorial stage state, the
 * building detail panel, the troop list and research screens, the on-screen keyboard and the zoom.
 */
class Core extends MainGameCanvas {

    /** Tutorial stage table, a row per stage: [0] step type, [1] prompt text, [2] prompt style, [3] prompt time in ms, [4] the shop tab (step type 3) or item (type 4) it points at. */
    static int[][] stageTable;

    /** Stage entered before the current one. */
    static int previousStage;

    /** Ticks spent in the current stage. */
    static int stageTime;

    /** Id of the button last released for the tutorial to see; -1 for none. */
    static int pressedButton = -1;

    /** Flags a stage step waits on. */
    static boolean stageConfirmed;
    static boolean stageCompleted;
    static boolean stageSkipped;
    static boolean stageAborted;
    static boolean stageRestarted;

    /** The prompt a tutorial stage shows; null once it has run out. */
    static ScrollText stagePrompt;

    /** The tutorial's pointer animation, and whether it runs. */
    static Sprite2 stageAnim;
    static boolean stageAnimOn;

    /** Player level table, one row of four values per level: [0] XP to the next level, [1..3] rewards. */
    static int[][] xpTable;

    /** Per headquarters entry (rows 0..15) and headquarters level - 1: how many may be built, and up to which level. */
    static int[][] unlockCounts;
    static int[][] unlockLevels;

    /** Scratch rectangle for element bounds. */
    static int[] rect = new int[4];

    /** Building detail panel (layout 19). */
    static boolean panelRunning;
    static Unit detailEntity;
    static int detailButton = -1;
    static String detailTitle;
    static String detailDescription;
    static String detailAltDescription;
    static String primaryLabel;
    static String primaryValue;
    static int primaryCurrent;
    static int primaryMax;
    static int primaryNext;
    static boolean secondaryShown;
    static String secondaryLabel;
    static String secondaryValue;
    static int secondaryCurrent;
    static int secondaryMax;
    static int secondaryNext;
    static boolean tertiaryShown;
    static String tertiaryLabel;
    static String tertiaryValue;
    static int tertiaryCurrent;
    static int tertiaryMax;
    static int tertiaryNext;

    /** Entries of the panel's unlock strip, and the width of one entry. */
    static int[] actionSlots;
    static int actionSlotWidth;

    /** Unit found busy on an upgrade, the count of free helpers, and whether one was spent. */
    static Unit busyEntity;
    static int busyCount;
    static boolean helperUsed;

    /** Back was pressed and not yet taken. */
    static boolean backPending;

    /** Screen redraw flags. */
    static boolean fullRedraw;
    static boolean redrawHeader;
    static boolean redrawFooter;
    static boolean hideBackground;

    /** Button under focus on the list and result screens; -1 for none. */
    static int focusedButton = -1;

    /** Troop list (layout 18) and research (layout 26) grids: 0 main list, else the slot list. */
    static int listMode;
    static int highlightIndex;
    static int scrollX;
    static boolean dragging;

    /** Pointer x where the current press began. */
    static int pressX;

    /** Value ScreenFlow.setSelection holds while a unit sprite draws. */
    static int drawSelection;

    /** Fade step per update and whether the overlay fades. */
    static int fadeStep;
    static boolean fading;

    /** Zoom: the current, the previous and their ratio in percent. */
    static int scalePercent = 100;
    static int previousScale = 100;
    static int scaleRatio = 100;
    static boolean scaleChanged;
    static int overlayAlpha = 255;

    /** On-screen keyboard. */
    static boolean keyboardOpen;
    static int keyboardType = -1;
    static int inputMax;
    static int inputMin;
    static String inputText = "";
    static int inputCursor;
    static int inputOffset;
    static boolean shiftOn;
    static boolean altLayout;

    /** Key labels: the 26 letters, the symbols of both symbol pages, and keys 26..30. */
    static String[] letterKeys = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
    /**
     * The first 26 labels make one symbol page and the next 26 the other, as many per page as
     * letterKeys holds.
     */
    static String[] altKeys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", ".", ",", "?", "!", "'", "\"", "-", "+", "=", "/", ":", ";", "(", ")", "@", "&",
        "#", "$", "%", "*", "<", ">", "[", "]", "{", "}", "_", "~", "^", "|", "\\", "`", "\u00a3", "\u20ac", "\u00a5", "\u00a7", "\u00b0", "\u00bf", "\u00a1", "\u00ab", "\u00bb", "\u00b7"};
    /**
     * Labels for keys 26 to 30, in that order.
     */
    static String[] specialKeys = {"shift", "del", "123", "space", "return"};

    /** Draws an element with its own offsets only. */
    static void drawElementOnly(int p_Layer, int p_Element) {
        drawElement(p_Layer, p_Element, 0, 0);
    }

    /**
     * Draws a bar: the back element (none when p_Back is negative) and the bar element cut to
     * p_Percent of its width, both moved by (p_X, p_Y).
     */
    static void drawBar(int p_Layer, int p_Back, int p_Bar, int p_Percent, int p_X, int p_Y) {
        if (p_Back >= 0) {
            drawElement(p_Layer, p_Back, p_X, p_Y);
        }
        // The bar's bounds go into the shared scratch rect unmoved. The offset is added only in
        // the clip below, since drawElement moves the bar itself.
        SaveManager.fillRange(rect, p_Layer, p_Bar, false);
        // Percents out of range are clamped so the clip width is never negative or wider than the
        // bar: 150 draws the whole bar and -20 draws none.
        int t_Percent = p_Percent < 0 ? 0 : (p_Percent > 100 ? 100 : p_Percent);
        // The clip is saved because clipRect can only narrow it. Without the restore below, every
        // later draw this frame would stay cut to the bar.
        int t_ClipX = graphics.getClipX();
        int t_ClipY = graphics.getClipY();
        int t_ClipWidth = graphics.getClipWidth();
        int t_ClipHeight = graphics.getClipHeight();
        // Multiplying before dividing keeps integer precision: a bar 37 pixels wide at 50 percent
        // shows 18 pixels, where 37 / 100 * 50 would show 0.
        graphics.clipRect(rect[0] + p_X, rect[1] + p_Y, ((rect[2] - rect[0]) * t_Percent) / 100, rect[3] - rect[1]);
        drawElement(p_Layer, p_Bar, p_X, p_Y);
        // Restores the clip saved above, so the next draw sees the caller's clip again.
        graphics.setClip(t_ClipX, t_ClipY, t_ClipWidth, t_ClipHeight);
    }

    /** Fills p_Rect with the element's bounds (x0, y0, x1, y1), moved by (p_X, p_Y), and returns its right edge. */
    static int elementRight(int[] p_Rect, int p_Layer, int p_Element, boolean p_Flag, int p_X, int p_Y) {
        SaveManager.fillRange(p_Rect, p_Layer, p_Element, p_Flag);
        // Only the returned edge carries p_X; the rectangle keeps the values fillRange wrote.
        return p_Rect[2] + p_X;
    }

    /** Whether the pointer is on the element, moved by (p_X, p_Y). */
    static boolean isPressed(int p_Layer, int p_Element, int p_X, int p_Y) {
        // With p_From equal to p_To only this element is tried. A key choice of it counts as well
        // as a tap released on it.
        return Game.readLayout(p_Layer, p_Element, p_Element, p_X, p_Y) == p_Element;
    }

    /** Makes an element visible again: buttons by column 14, items by column 12, labels by column 13. */
    static void showElement(int p_Layer, int p_Element) {
        int t_Type = TextRenderer.getSlotType(p_Layer, p_Element);
        if (t_Type == 1) {
            // Buttons and items are shown by clearing a hide column to 0, the column hideItem sets
            // to 1. Labels are shown by setting column 13 to 1.
            TextRenderer.setValue(p_Layer, p_Element, 14, 0);
        } else if (t_Type == 2) {
            TextRenderer.setValue(p_Layer, p_Element, 12, 0);
        } else {
            TextRenderer.setValue(p_Layer, p_Element, 13, 1);
        }
    }

    /**
     * Headquarters entry (row of unlockCounts and unlockLevels) of a catalog group and kind: group
     * 1 kinds 0-2 are entries 0-2, group 2 kinds 0-8 entries 3-11, group 3 kinds 0-3 entries
     * 12-15; -1 for any other.
     */
    static int unitIndex(int p_Group, int p_Kind) {
        // Each range is half-open. Group 2 kind 4 gives entry 7, group 3 kind 3 gives 15, and
        // group 1 kind 3 falls through to -1.
        if (p_Group == 1 && p_Kind >= 0 && p_Kind < 3) {
            return p_Kind;
        } else if (p_Group == 2 && p_Kind >= 0 && p_Kind < 9) {
            return 3 + p_Kind;
        } else if (p_Group == 3 && p_Kind >= 0 && p_Kind < 4) {
            return 12 + p_Kind;
        }
        // Callers must check for -1 before they index unlockCounts or unlockLevels with the
        // result.
        return -1;
    }
}
