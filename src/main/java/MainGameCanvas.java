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
}
