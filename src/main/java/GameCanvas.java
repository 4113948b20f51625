import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The engine base as GameScreens names it; the hub, MainGameCanvas, extends it, so GameScreens'
 * casts of the canvas to GameCanvas hold.
 */
public class GameCanvas extends Graphics2 {
    public GameCanvas(MIDlet p_Midlet, Display p_Display) {
        // Hands the MIDlet and the display on to Graphics2 as they are.
        super(p_Midlet, p_Display);
    }

    GameCanvas() {
    }
}
