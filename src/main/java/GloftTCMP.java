/*
 * MIDlet entry point that builds one shared game canvas on the first start and hands the
 * platform's start, pause and destroy calls on to it. Later starts only resume that canvas.
 * Destroy also resets the active slot and schedules the lord attack before shutting the canvas
 * down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftTCMP
  extends MIDlet {
    public static GloftTCMP instance;
    public static MainGameCanvas game;

    public GloftTCMP() {
        instance = this;
    }

    public void startApp() {
        if (GloftTCMP.game == null) {
            GloftTCMP.game = new MainGameCanvas((MIDlet) this, Display.getDisplay((MIDlet) this));
            ((Graphics2) GloftTCMP.game).init();
        }
        ((Graphics2) GloftTCMP.game).resume();
    }

    public void pauseApp() {
        ((Graphics2) GloftTCMP.game).pause();
    }

    public void destroyApp(final boolean b) {
        if (GloftTCMP.game != null) {
            GameScreens.resetActiveSlot();
            // The next lord's attack is timed from leaving; the next start checks it.
            LevelLoader.scheduleLordAttack();
            ((Graphics2) GloftTCMP.game).shutdown();
        }
    }
}
