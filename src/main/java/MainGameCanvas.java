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

    // ---- flow: hub members of ScreenFlow's rows ----

    /** Language of the text pack; some screens lay texts out their own way for languages 15-17. */
    static int language;

    /** The player's level, raised by ScreenFlow.addProgress up to 100. */
    static int playerLevel = 1;

    /** Pointer x of the latest touch event. */
    static int pointerX;

    /**
     * Tutorial stage, 0 to 67 (ScreenFlow.enterStage); from 67 on the tutorial is over. The same
     * value as tutorialStep (MenuLogic, ShopScreen, GameScreens, Unit), stageStep (GameLogic) and
     * SaveManager's progress.
     */
    static int stage;

    /** Unit the current tutorial stage points at; the same as ShopScreen's tutorialUnit, GameLogic's guideUnit and BattleTownLogic's tutorialBuilding. */
    static Unit stageTarget;

    /** Shop item the current tutorial stage expects, -1 for none; the same as ShopScreen's tutorialItem. */
    static int expectedItem = -1;

    /** Draws element p_Element of layout p_Layer, moved by (p_X, p_Y). */
    static void drawElement(int p_Layer, int p_Element, int p_X, int p_Y) {
        TextRenderer.drawSlot(graphics, p_Layer, p_Element, false, false, p_X, p_Y);
    }

    static void drawElement(int p_Layer, int p_Element) {
        drawElement(p_Layer, p_Element, 0, 0);
    }

    static void drawElement(javax.microedition.lcdui.Graphics p_Graphics, int p_Layer, int p_Element) {
        TextRenderer.drawSlot(p_Graphics, p_Layer, p_Element, false, false, 0, 0);
    }

    /**
     * Draws elements p_First to p_Last of layout p_Layer, moved by (p_X, p_Y): buttons (type 1)
     * pressed when p_Focus names them and p_Active is set, other elements plainly.
     */
    static void drawButtonRange(javax.microedition.lcdui.Graphics p_Graphics, int p_Layer, int p_First, int p_Last, int p_Focus, boolean p_Active, int p_X, int p_Y) {
        for (int t_Element = p_First; t_Element <= p_Last; t_Element++) {
            if (TextRenderer.getSlotType(p_Layer, t_Element) == 1) {
                TextRenderer.drawSlotExt(p_Graphics, p_Layer, t_Element, p_Active && t_Element == p_Focus, false, false, p_X, p_Y);
            } else {
                TextRenderer.drawSlot(p_Graphics, p_Layer, t_Element, false, false, p_X, p_Y);
            }
        }
    }

    /**
     * Draws p_Text in the label element, moved by (p_X, p_Y); a null text draws the label's own
     * text. The flag is the callers' highlight request; a label has one look.
     */
    static void drawTextAt(javax.microedition.lcdui.Graphics p_Graphics, String p_Text, int p_Layer, int p_Element, boolean p_Flag, int p_X, int p_Y) {
        TextRenderer.drawLabel(p_Graphics, p_Text, p_Layer, p_Element, p_X, p_Y, 0, 0);
    }

    /** A number with its digits grouped for the language. */
    static String formatNumber(int p_Number, int p_Language) {
        return formatWithSeparator(p_Number, p_Language, "\u00a0");
    }

    /**
     * Seconds as their two largest units: "2d 5h", "1h 30m", "4m 10s", "9s". Zero or less is ""
     * unless p_Always asks for "0s".
     */
    static String formatTime(int p_Seconds, boolean p_Always) {
        if (p_Seconds <= 0) {
            return p_Always ? "0s" : "";
        }
        int t_Days = p_Seconds / 86400;
        int t_Hours = (p_Seconds / 3600) % 24;
        int t_Minutes = (p_Seconds / 60) % 60;
        int t_Seconds = p_Seconds % 60;
        if (t_Days > 0) {
            return t_Days + "d " + t_Hours + "h";
        } else if (t_Hours > 0) {
            return t_Hours + "h " + t_Minutes + "m";
        } else if (t_Minutes > 0) {
            return t_Minutes + "m " + t_Seconds + "s";
        }
        return t_Seconds + "s";
    }
}
