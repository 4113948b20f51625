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
