/*
 * Calls the game's own rule methods findMatches, dropTiles and fillRandom by reflection on the
 * live canvas. The game is kept on the pause menu (25), reached once in pausedGame. Boards are int
 * arrays indexed row*11+col, built from a clone of loader.levelData, where walls hold 1 and the
 * field is empty. Other tests check the NumberTable fixed-point values, the allowed record ids and
 * pack loading. Pack loading runs a fresh GameLoader in its own class loader that serves a chosen
 * pack.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, run on the game's own canvas and loader while it is paused.
 */
public class RulesTest {

    /**
     * The parameter types of findMatches: a result flag, a flag passed as false, and the board.
     */
    private static final Class<?>[] MATCH_ARGS = {boolean[].class, boolean.class, int[].class};
    private static GameCanvas canvas;
    private static GameLoader loader;

    @BeforeClass
    public static void pausedGame() throws Exception {
        canvas = Phone.toMainMenu(0);
        loader = Phone.loader(canvas);
        Phone.toBoard(canvas);
        Phone.press(canvas, Phone.LEFT_SOFT);
        Phone.waitState(canvas, 25);
    }

    /**
     * The level map, walls around an empty field, with the given cells: row, column, value.
     */
    private static int[] board(int... cells) {
        // Cloned so that levelData keeps its empty field.
        int[] board = loader.levelData.clone();
        for (int i = 0; i < cells.length; i += 3) {
            // Cells come in triples. For example, (12,1,5) puts 5 at 12*11+1=133.
            board[cells[i] * 11 + cells[i + 1]] = cells[i + 2];
        }
        return board;
    }

    private static int[] matches(int[] board) throws Exception {
        boolean[] found = new boolean[1];
        // Matches land in the static matchIndexes, of which only the first matchCount entries
        // count.
        Phone.call(canvas, "findMatches", MATCH_ARGS, found, false, board);
        int[] indexes = Arrays.copyOf((int[]) Phone.get(GameCanvas.class, "matchIndexes"), Phone.getInt(GameCanvas.class, "matchCount"));
        // The flag must agree with whether any index was recorded.
        assertEquals(indexes.length > 0, found[0]);
        // Sorted so that the comparison does not depend on the order of discovery.
        Arrays.sort(indexes);
        return indexes;
    }

    @Test
    public void runsOfThreeOrMoreInRowsAndColumnsMatchAndStopAtWalls() throws Exception {
        // Row 12, columns 1..3 give 133..135, and the 6 at column 4 ends the run.
        assertArrayEquals(new int[] {133, 134, 135}, matches(board(12, 1, 5, 12, 2, 5, 12, 3, 5, 12, 4, 6)));
        // Two in a row and two in a column are each short of three.
        assertArrayEquals(new int[0], matches(board(12, 1, 5, 12, 2, 5, 12, 4, 5, 13, 1, 5, 14, 1, 6)));
        // (14,7..9) is 161..163. The wall cells 164 and 165 stand between it and the 4 at
        // (15,1)=166, so the run stops.
        assertArrayEquals(new int[] {161, 162, 163}, matches(board(14, 7, 4, 14, 8, 4, 14, 9, 4, 15, 1, 4)));
        // A run of four down column 9: rows 15..18 give 174, 185, 196, 207.
        assertArrayEquals(new int[] {174, 185, 196, 207}, matches(board(15, 9, 3, 16, 9, 3, 17, 9, 3, 18, 9, 3)));
        // The column run 136, 147, 158 and the row run 157..159 share 158, which is listed once.
        assertArrayEquals(new int[] {136, 147, 157, 158, 159},
                matches(board(12, 4, 7, 13, 4, 7, 14, 3, 7, 14, 4, 7, 14, 5, 7)));
        // The 3 breaks the column, leaving only two 2s below it.
        assertArrayEquals(new int[0], matches(board(12, 5, 2, 13, 5, 3, 14, 5, 2, 15, 5, 2)));
    }

    @Test
    public void cratersDropOneRowAFrameUntilNothingIsAboveThem() throws Exception {
        int[] cells = loader.board.cells;
        // Indexed by row, so column[row] holds that row's start value.
        int[] column = new int[23];
        synchronized (canvas) {
            // Written under the canvas lock, as Phone.layMatchBoard does.
            System.arraycopy(board(), 0, cells, 0, cells.length);
            for (int row = 1; row <= 18; row++) {
                // Rows 16 and 17 of column 2 are empty. Every other row holds 2+row%9, which is
                // never 0.
                cells[row * 11 + 2] = row == 16 || row == 17 ? 0 : 2 + row % 9;
                column[row] = cells[row * 11 + 2];
            }
        }
        boolean[] dropped = new boolean[1];
        int frames = 0;
        // Each call moves tiles down one row. Two gaps take two moving calls, plus one that moves
        // nothing, so there are 3 calls.
        do {
            Phone.call(canvas, "dropTiles", new Class<?>[] {boolean[].class}, dropped);
            frames++;
        } while (dropped[0]);
        assertEquals(3, frames);
        // Rows 1 and 2 end empty, rows 3..17 hold what rows 1..15 held, row 18 is unchanged, and
        // the walls at row 0 and row 19 keep their 1.
        assertEquals(0, cells[11 + 2]);
        assertEquals(0, cells[22 + 2]);
        for (int row = 3; row <= 17; row++) {
            assertEquals(column[row - 2], cells[row * 11 + 2]);
        }
        assertEquals(column[18], cells[18 * 11 + 2]);
        assertEquals(1, cells[2]);
        assertEquals(1, cells[19 * 11 + 2]);
    }

    @Test
    public void refillingFillsOnlyTheEmptyCellsOfItsRangeAndAFreshBoardHasNoMatches() throws Exception {
        int[] cells = loader.board.cells;
        Class<?>[] range = {int.class, int.class, int.class, int.class};
        synchronized (canvas) {
            // An empty field with one 7 at (15,4).
            System.arraycopy(board(15, 4, 7), 0, cells, 0, cells.length);
        }
        // The range covers rows 1..9 and columns 1..9: those fill with 2..10, and rows 10..18 keep
        // their 0s and the 7.
        Phone.call(canvas, "fillRandom", range, 1, 1, 9, 9);
        for (int row = 1; row <= 18; row++) {
            for (int col = 1; col <= 9; col++) {
                int cell = cells[row * 11 + col];
                assertTrue(row <= 9 ? cell >= 2 && cell <= 10 : cell == (row == 15 && col == 4 ? 7 : 0));
            }
        }
        // Filling the whole field leaves no matches, and the wall row 19 keeps its 1.
        Phone.call(canvas, "fillRandom", range, 1, 1, 18, 9);
        assertEquals(0, matches(cells.clone()).length);
        for (int row = 1; row <= 18; row++) {
            for (int col = 1; col <= 9; col++) {
                assertTrue(cells[row * 11 + col] >= 2 && cells[row * 11 + col] <= 10);
            }
        }
        assertEquals(1, cells[19 * 11 + 5]);
    }

    @Test
    public void numbersAreFixedPointWithoutFloats() {
        // encode(12,1) is a tenth of encode(12). toInt truncates, so 1.2 gives 1 and 100-1.2=98.8
        // gives 98.
        assertEquals(NumberTable.encode(12), 10 * NumberTable.encode(12, 1));
        assertEquals(1, NumberTable.toInt(NumberTable.encode(12, 1)));
        assertEquals(98, NumberTable.toInt(NumberTable.encode(100) - NumberTable.encode(12, 1)));
        assertEquals(NumberTable.encode(2), GameLoader.turnTimeDrain[4]);
        // The full bar is twice the miss penalty, so a miss costs half.
        assertEquals(GameLoader.turnTimeFull, 2 * GameLoader.missPenalty);
    }

    @Test
    public void recordsAreSavedUnderIds1To10Only() throws Exception {
        // Ids 0 and 11 are refused and 10 is accepted and read back. The last call sets record 10
        // back to 0.
        assertFalse(GameLoader.saveRecord(7, 0));
        assertFalse(GameLoader.saveRecord(7, 11));
        assertTrue(GameLoader.saveRecord(7, 10));
        assertEquals(7, Phone.record(10));
        assertTrue(GameLoader.saveRecord(0, 10));
    }

    @Test
    public void thePackLoadsAndAPackWithAWrongVersionOrMarkerFailsTheLoad() throws Exception {
        byte[] pack;
        try (InputStream in = GameLoader.class.getResourceAsStream("/res/DATA.res")) {
            pack = in.readAllBytes();
        }
        assertTrue(loadPack(pack));
        byte[] version = pack.clone();
        // Byte 3 changes the version, and byte 8 changes the marker.
        version[3] = 2;
        assertFalse(loadPack(version));
        byte[] marker = pack.clone();
        marker[8] = 'p';
        assertFalse(loadPack(marker));
    }

    /**
     * Runs a new GameLoader's state 5 in a class loader that finds this pack at /res/DATA.res.
     */
    private static boolean loadPack(byte[] pack) throws Exception {
        // The pack is written to a new directory as res/DATA.res.
        File dir = Files.createTempDirectory("pack").toFile();
        new File(dir, "res").mkdir();
        Files.write(new File(dir, "res/DATA.res").toPath(), pack);
        URL classes = GameLoader.class.getProtectionDomain().getCodeSource().getLocation();
        // Classes of package unnamed load child-first, so GameLoader and its statics are defined
        // afresh here. Other classes go to the parent.
        try (URLClassLoader isolated = new URLClassLoader(new URL[] {dir.toURI().toURL(), classes}, RulesTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> type = findLoadedClass(name);
                    // A class already defined by this loader is returned rather than defined
                    // twice.
                    return type != null ? type : name.startsWith("unnamed.") ? findClass(name) : super.loadClass(name, resolve);
                }
            }

            public URL getResource(String name) {
                // Looks in the pack directory first, so /res/DATA.res is the given pack rather
                // than the game's own.
                URL url = findResource(name);
                return url != null ? url : super.getResource(name);
            }
        }) {
            Class<?> type = isolated.loadClass("unnamed.GameLoader");
            Object game = type.getMethod("create").invoke(null);
            // State 5 is the load, and runStateOf returns whether it succeeded.
            type.getField("state").setInt(game, 5);
            return (Boolean) type.getMethod("runStateOf", type).invoke(null, game);
        }
    }
}
