import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The hub: the one canvas GloftTCMP creates, holding the game state every part shares. The files
 * name it MainGameCanvas, Game, GameEngine, Core or World; those names extend this class, so a
 * member declared here is one static member under every name.
 */
public class MainGameCanvas extends GameCanvas {
    public MainGameCanvas(MIDlet p_Midlet, Display p_Display) {
        super(p_Midlet, p_Display);
    }

    MainGameCanvas() {
    }

    // ---------------------------------------------------------------------------------------
    // Keys, touch and the screens' selection (MenuLogic). updateInput turns the key pressed
    // since the last frame into pressedAction; the handler of the current screen moves the
    // selection (menuItems[selectedIndex] is selectedItem) or puts the chosen layout element in
    // pendingAction, which the state's own update reads this frame.
    // ---------------------------------------------------------------------------------------
    static int pressedAction = -1;
    static int pendingAction = -1;
    /** The layout whose soft keys the current screen's handler answers. */
    static int softkeyMode;
    static boolean keyRepeatAllowed;
    /** The pointer went down on this frame; it was down on the last one. */
    static boolean pointerPressed;
    static boolean pointerDown;
    static int[] menuItems = new int[1];
    static int selectedIndex;
    static int lastItemIndex;
    static int selectedItem = -1;
    static int chosenItem;
    static int focusedElement = -1;
    static int[][] menuGrid;
    static boolean gridMenuMode;
    static int gridRow;
    static int gridColumn;
    static int subScreenType;
    static int screenVariant;
    static boolean canGoBack;
    static boolean overlayShown;
    static boolean refreshRequested;
    static boolean redrawRequested;
    static boolean dialogActive;
    static boolean busy;
    static int screenWidth = Graphics2.getScreenWidth();
    static int screenHeight = Graphics2.getScreenHeight();

    /** The town's cursor (map pixels), the area it moves in before the camera follows, its speed. */
    static int cursorX;
    static int cursorY;
    static int lastCursorX;
    static int lastCursorY;
    static int[] cursorBounds = new int[4];
    static boolean cursorClamped;
    static boolean horizontalMoved;
    static boolean verticalMoved;
    static int scrollSpeed;
    static int scrollAcceleration;
    static int scrollDelay;
    static int prevCameraX;
    static int prevCameraY;
    /** The camera actions pause while a cutscene that cannot be skipped runs. */
    static boolean cinematicSkippable;
    /** The debug clock offset (Game.timerTotal) is added to the game time. */
    static boolean timeOffsetEnabled = true;

    /** The town's menus: the side and action menus, the battle's unit pages and the quick menu. */
    static boolean sideMenuOpen;
    static boolean actionMenuOpen;
    static boolean quickMenuOpen;
    static int menuSet = -1;
    static int shopPage;
    static int normalPage;
    static int specialPage;
    static int lastNormalPage;
    static int lastSpecialPage;
    static int savedNormalPage = -1;
    static int savedSpecialPage = -1;
    static boolean pageSwitched;
    static boolean pageSwitchPending;
    static int idleTimer;
    static int shopTimer;
    static int hiddenOffsetX;
    static int hiddenOffsetY;
    static int itemFlags;
    static boolean messageShown;
    static boolean messageDone;
    static boolean resumeRequested;

    /** Record strip, troops (unitSelection), barracks (upgradeIndex), research, shop tabs. */
    static int recordIndex = -1;
    static int recordCount;
    static int recordScroll;
    static boolean deleteConfirmOpen;
    static int unitSelection;
    static int savedUnitSelection;
    static boolean confirmMode;
    static boolean confirmDialogOpen;
    static int listScroll;
    static int listScrollX;
    static int upgradeIndex;
    static int townId;
    static int tabIndex;
    static int tabScroll;
    static int tabWidth;
    static int tabItemCount;
    static int highlightedTab = -1;
    static int itemIndex;
    static int itemScroll;
    static boolean itemListFocused;
    static int draggedItem = -1;
    static boolean itemConfirmOpen;
    static int confirmItemIndex = -1;
    static boolean detailOpen;
    static int rowIndex;
    static int rowCount;
    static int rowScroll;
    static int sliderValue;
    static int slotPage;
    static int slotScroll;
    static boolean slotNavigationEnabled = true;
    static int levelScroll;
    static boolean levelPopupOpen;
    static int[] levelPopupData;

    /** The army list (state 29, layout 29): its grid and the stock and reserve strips. */
    static boolean stockTab;
    static int slotIndex;
    static int columnsPerRow = 1;
    static int rowsPerPage = 1;
    static int cellHeight;
    static int stockScrollX;
    static int stockScrollY;
    static int reserveScrollX;
    static int reserveScrollY;
    static int[] hitRect = new int[4];
    static int[] targetRect = new int[4];
    static String[] formatArgs = new String[1];

    /** The on-screen keyboard (layout 27): the key pressed, the text a space has closed. */
    static int pressedKeyButton = -1;
    static String confirmedText = "";

    /** The area the cursor moves in before the camera follows it: {left, top, right, bottom}. */
    static void setViewport(int p_X, int p_Y, int p_Width, int p_Height) {
        cursorBounds[0] = p_X;
        cursorBounds[1] = p_Y;
        cursorBounds[2] = p_X + p_Width;
        cursorBounds[3] = p_Y + p_Height;
    }

    /**
     * Opens the dialog box with text p_TextId and its two buttons (ShopScreen.goToScreen); the
     * state under it answers its buttons through ShopScreen.handleMenuSelection.
     */
    static void showDialog(int p_TextId, int p_Title, int p_Icon, int p_Buttons) {
        ShopScreen.goToScreen(p_TextId);
    }

    /** Puts a layout element back as the layout pack has it. */
    static void resetElement(int p_Layout, int p_Element) {
        System.arraycopy(originalFrames[p_Layout][p_Element], 0, frames[p_Layout][p_Element], 0,
                frames[p_Layout][p_Element].length);
    }

    /** Forgets a touch (0 is the pointer the screens read): no drag and no release is left. */
    static void clearState(int p_Pointer) {
        dragX = 0;
        dragY = 0;
        pointerState = pointerReleased;
    }
}
