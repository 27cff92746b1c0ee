/*
 * Runs GameLoader work on its own thread: run calls runStateOf on the owning loader over and over
 * while GameLoader still names this thread, and calls MIDletGame.handleLoadFailure whenever a pass
 * returns false.
 */
package unnamed;

import MagicCrystal2.MIDletGame;

/**
 * Background thread that processes game loading tasks.
 */
public final class LoaderThread extends Thread {

    public final GameLoader loader;

    private LoaderThread(GameLoader owner) {
        loader = owner;
    }

    public final void run() {
        try {
            while (GameLoader.getLoaderThread() == Thread.currentThread()) {
                if (!GameLoader.runStateOf(GameLoader.getOwner(loader))) {
                    MIDletGame.handleLoadFailure();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LoaderThread(GameLoader owner, LoaderThread thread) {
        this(owner);
    }
}
