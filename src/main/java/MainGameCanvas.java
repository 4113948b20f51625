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

    // --- Shop: hub members ShopScreen shares with other files ---
    /** The open dialog's id: the shop's (ShopScreen.goToScreen) or the popup's (openDialog). */
    static int dialogId = -1;
    /** True while a payment waits for the player's answer (ShopScreen.showPendingMessage). */
    static boolean actionPending;
    /** True when the JAD turns the premium store on (IAP-EnableIAP); set by ShopScreen.reset. */
    static boolean iapReady;
    static int cellWidth;
    static int gridColumns = 1;
    static int gridRows = 1;
    static int focusIndex;
    static int focusLast;
    static int menuSelection = -1;
    static int itemCount;
    static int inputMode;
    static boolean screenDrawn;
    /** True once the tutorial is over (save byte 6). */
    static boolean tutorialDone;
    /** The touch point the unit panel's buttons are tested at. */
    static int touchX;
    static int touchY;
    /** When each obstacle kind (GameEngine.wallTypes) last appeared; saved at saveData 19 + 8 * i. */
    static long[] timestamps = new long[2];
    /** Rows {shop tab, row, unit type, GameEngine.slotMasks index}: the buildings the shop sells. */
    static int[][] itemTable = {
        {1, 0, 18, 0}, {1, 1, 6, 0}, {1, 2, 2, 1}, {1, 3, 3, 1},
        {2, 0, 14, 2}, {2, 1, 15, 2}, {2, 2, 16, 2}, {2, 3, 9, 2},
        {3, 0, 4, 1}, {3, 1, 10, 1}, {3, 2, 8, 0}, {3, 3, 7, 0}, {3, 5, 11, 1}};

    /** Draws a button of a layout, focused or disabled. */
    static void drawButton(int p_Layer, int p_Element, boolean p_Focused, boolean p_Disabled) {
        TextRenderer.drawSlotExt(Graphics2.graphics, p_Layer, p_Element, p_Focused, p_Disabled, false, 0, 0);
    }

    /** Draws an item (picture) of a layout. */
    static void drawItem(int p_Layer, int p_Element) {
        drawItem(Graphics2.graphics, p_Layer, p_Element);
    }

    static void drawItem(javax.microedition.lcdui.Graphics p_Graphics, int p_Layer, int p_Element) {
        TextRenderer.drawSlot(p_Graphics, p_Layer, p_Element, false, false, 0, 0);
    }

    /** Puts p_Value in place of the first "%s" of p_Text. */
    static String replaceToken(String p_Text, String p_Value) {
        int at = p_Text.indexOf("%s");
        if (at < 0)
            return p_Text;
        return p_Text.substring(0, at) + p_Value + p_Text.substring(at + 2);
    }
}
