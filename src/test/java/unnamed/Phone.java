package unnamed;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import MagicCrystal2.MIDletGame;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, in this JVM, and presses its keys.
 */
final class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final String STORE = "Magic_Crystal_2_Demo_";
    private static File jad;

    /**
     * Starts the MIDlet as the emulator does from the jar: the jar's manifest gives its
     * properties. Returns the new MIDlet, which may already have ended.
     */
    static MIDletGame launch(boolean freshRecords) throws Exception {
        File home = new File(System.getProperty("user.home"), ".microemulator");
        if (freshRecords) {
            deleteTree(home);
        }
        if (jad == null) {
            jad = File.createTempFile("crystals", ".jad");
            jad.deleteOnExit();
            try (InputStream manifest = new URL("jar:file:" + System.getProperty("game.jar") + "!/META-INF/MANIFEST.MF").openStream()) {
                Files.copy(manifest, jad.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        MIDletGame before = MIDletGame.instance;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "MagicCrystal2.MIDletGame"});
        waitFor("a new MIDlet", () -> MIDletGame.instance != before);
        return MIDletGame.instance;
    }

    static GameCanvas start(boolean freshRecords) throws Exception {
        MIDletGame midlet = launch(freshRecords);
        waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() instanceof GameCanvas);
        return (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Starts with fresh records, chooses the sound item (0 Silence, 1 Sound) and goes past the
     * logo and the title to the main menu.
     */
    static GameCanvas toMainMenu(int sound) throws Exception {
        GameCanvas canvas = start(true);
        waitState(canvas, 23);
        choose(canvas, sound);
        pastTitle(canvas);
        return canvas;
    }

    /**
     * Waits for the title and presses a key on it.
     */
    static void pastTitle(GameCanvas canvas) {
        waitState(canvas, 5);
        GameLoader loader = loader(canvas);
        waitFor("the title", () -> loader.titleImage != null && !loader.loading);
        sleep(200);
        press(canvas, FIRE);
        waitState(canvas, 17);
    }

    /**
     * From the main menu through New Game and the first level to the board.
     */
    static void toBoard(GameCanvas canvas) {
        choose(canvas, 0);
        waitState(canvas, 18);
        choose(canvas, 0);
        waitPlay(canvas);
    }

    /**
     * Waits for play past its first frame, which drops the keys held until then.
     */
    static void waitPlay(GameCanvas canvas) {
        waitState(canvas, 1);
        sleep(300);
    }

    /**
     * Lays a board without matches, in four colours, where swapping (18,3) with its diagonal
     * neighbour (17,4) makes a row of three 9s at (18,1..3).
     */
    static int[] layMatchBoard(GameCanvas canvas) {
        GameLoader loader = loader(canvas);
        synchronized (canvas) {
            int[] cells = loader.board.cells;
            for (int row = 1; row <= 18; row++) {
                for (int col = 1; col <= 9; col++) {
                    cells[row * 11 + col] = 2 + (row + 2 * col) % 4;
                }
            }
            cells[18 * 11 + 1] = 9;
            cells[18 * 11 + 2] = 9;
            cells[18 * 11 + 3] = 8;
            cells[17 * 11 + 4] = 9;
            loader.requestedCrystal[0] = 10;
            loader.turnTime[0] = GameLoader.turnTimeFull;
            return cells.clone();
        }
    }

    /**
     * Moves the cursor to the first cell, selects it with FIRE, moves to the second and presses
     * FIRE there.
     */
    static void swap(GameCanvas canvas, int row, int col, int toRow, int toCol) {
        moveTo(canvas, row, col);
        hold(canvas, FIRE, () -> (Boolean) get(GameCanvas.class, "swapFlag"));
        moveTo(canvas, toRow, toCol);
        hold(canvas, FIRE, () -> canvas.state != 1 || !(Boolean) get(GameCanvas.class, "swapFlag"));
    }

    static void moveTo(GameCanvas canvas, int row, int col) {
        while (getInt(GameCanvas.class, "cursorRow") != row) {
            int from = getInt(GameCanvas.class, "cursorRow");
            hold(canvas, from < row ? DOWN : UP, () -> getInt(GameCanvas.class, "cursorRow") != from);
        }
        while (getInt(GameCanvas.class, "cursorCol") != col) {
            int from = getInt(GameCanvas.class, "cursorCol");
            hold(canvas, from < col ? RIGHT : LEFT, () -> getInt(GameCanvas.class, "cursorCol") != from);
        }
    }

    static boolean ended(MIDletGame midlet) {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void waitState(GameCanvas canvas, int state) {
        waitFor("state " + state, () -> canvas.state == state);
    }

    /**
     * One key press, held long enough for the 50 ms input timer and a 100 ms frame.
     */
    static void press(GameCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        sleep(250);
        canvas.keyReleased(keyCode);
        sleep(150);
    }

    /**
     * Holds a key until the condition holds; the board acts on a held key every second frame.
     */
    static void hold(GameCanvas canvas, int keyCode, BooleanSupplier until) {
        hold(canvas, keyCode, until, 20000);
    }

    /**
     * Holds a key until the condition holds or the time has passed.
     */
    static void hold(GameCanvas canvas, int keyCode, BooleanSupplier until, long millis) {
        canvas.keyPressed(keyCode);
        long end = System.currentTimeMillis() + millis;
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep(10);
        }
        canvas.keyReleased(keyCode);
        sleep(50);
    }

    /**
     * Moves down the list on screen from its first item and selects.
     */
    static void choose(GameCanvas canvas, int index) {
        listItems();
        for (int i = 0; i < index; i++) {
            press(canvas, DOWN);
        }
        press(canvas, FIRE);
    }

    /**
     * The items of the list on screen.
     */
    static String[] listItems() {
        waitFor("a list", () -> get(GameCanvas.class, "popup") != null);
        return (String[]) get(get(GameCanvas.class, "popup"), "items");
    }

    /**
     * The text of the dialog on screen.
     */
    static String dialogText() {
        waitFor("a dialog", () -> get(GameCanvas.class, "menu") != null);
        return (String) get(get(GameCanvas.class, "menu"), "text");
    }

    static GameLoader loader(GameCanvas canvas) {
        return (GameLoader) get(canvas, "gameData");
    }

    static int record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore(STORE, false);
        try {
            return Integer.parseInt(new String(store.getRecord(id)));
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * A field of the object, or a static field where target is a class.
     */
    static Object get(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object target, String name) {
        return (Integer) get(target, name);
    }

    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
