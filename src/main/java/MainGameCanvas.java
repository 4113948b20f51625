import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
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
    // Sprites, fonts and text.
    // ---------------------------------------------------------------------------------------
    /** The GUI sprites, by slot (layout elements name a slot below 51). */
    static Sprite[] sprites = new Sprite[50];
    /** The gameplay sprites, by id 0..41, loaded from "/7" through SaveManager's requests. */
    static Sprite[] spriteCache = new Sprite[42];
    /** The fonts 0..4 (loaded from "/3"), and the copy restoreSavedFrames puts back. */
    static Sprite[] fonts = new Sprite[5];
    static Sprite[] savedFonts = new Sprite[5];
    /** The fonts' character map ("/3" entry 2), and the one language 17 would use instead (none ships). */
    static int[] charMap;
    static int[] altCharMap;
    /** A picture drawOverlay lays over the town; the game has none. */
    static Sprite overlaySprite;

    /** A font from entry p_Entry of the open pack. */
    static Sprite createSprite(int p_Entry, int p_Palettes, boolean p_Cached, boolean p_Scaled) {
        return new Sprite(Graphics2.readPackTable(p_Entry), p_Palettes);
    }

    /** A sprite from entry p_Entry of the open pack, with the palettes in the mask loaded. */
    static Sprite createSpriteFull(int p_Entry, int p_Palettes, int p_Group, int p_Slot, boolean p_Option8,
            boolean p_Option16, boolean p_Option32) {
        return new Sprite(Graphics2.readPackTable(p_Entry), p_Palettes);
    }

    /** The string p_Id of the language pack. */
    static String getText(int p_Id) {
        return Graphics2.texts[p_Id];
    }

    static String getText(int p_Id, boolean p_Copy) {
        return getText(p_Id);
    }

    /** Draws a text in a layout's label element (its box, font and alignment), all its lines. */
    static void drawText(Graphics p_G, String p_Text, int p_Layout, int p_Element) {
        TextRenderer.drawLabel(p_G, p_Text, p_Layout, p_Element, 0, 0, 0, 999);
    }
}
