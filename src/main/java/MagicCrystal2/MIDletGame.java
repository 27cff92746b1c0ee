package MagicCrystal2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameLoader;

/**
 * The MIDlet: builds the loader and the canvas once and shows the canvas.
 */
public final class MIDletGame extends MIDlet {

    public static MIDletGame instance;
    private GameCanvas canvas;

    public MIDletGame() {
        instance = this;
    }

    /**
     * A second call after a pause creates nothing new.
     */
    protected void startApp() {
        if (canvas != null) {
            return;
        }
        canvas = GameCanvas.createGame(GameLoader.create());
        if (canvas == null) {
            handleLoadFailure();
            return;
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * The game cannot go on without its records and resources, so it ends.
     */
    public static void handleLoadFailure() {
        exitGame();
    }
}
