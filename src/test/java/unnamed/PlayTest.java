/*
 * Plays on the board with Silence chosen. One canvas and loader serve the whole class. The @Before
 * method puts each test on a fresh board, whether the previous test left the end-demo state 12,
 * the main menu 17 or play. Tests lay a known board with Phone.layMatchBoard and make swaps by
 * holding keys. They read the canvas and loader fields by reflection to check cells, scores, saved
 * record 2, the time bar and health.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * New Game and play on the board, with Silence chosen.
 */
public class PlayTest {

    private static GameCanvas canvas;
    private static GameLoader loader;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Phone.toMainMenu(0);
        loader = Phone.loader(canvas);
    }

    /**
     * Each test starts on a fresh board: from END DEMO through "Play again?", or from the main
     * menu through New Game.
     */
    @Before
    public void onTheBoard() {
        // State 12 is left by a finished swap: FIRE opens "Play again?" (13), and FIRE there
        // accepts, which leads to the level list (18).
        if (canvas.state == 12) {
            Phone.press(canvas, Phone.FIRE);
            Phone.waitState(canvas, 13);
            // Waits for the dialog before answering it.
            Phone.dialogText();
            Phone.press(canvas, Phone.FIRE);
            Phone.waitState(canvas, 18);
            Phone.choose(canvas, 0);
            Phone.waitPlay(canvas);
        } else if (canvas.state == 17) {
            // State 17 is where a test that declined "Play again?" ends.
            Phone.toBoard(canvas);
        }
        // Covers every branch, including a test that left play running.
        Phone.waitPlay(canvas);
    }

    @Test
    public void newGameLoadsThePackAndTheLevelListStartsABoardWithoutMatches() throws Exception {
        // Pause, then Main Menu (item 3), confirmed with FIRE, returns to state 17.
        Phone.press(canvas, Phone.LEFT_SOFT);
        Phone.choose(canvas, 3);
        Phone.waitState(canvas, 26);
        Phone.dialogText();
        Phone.press(canvas, Phone.FIRE);
        Phone.waitState(canvas, 17);

        Phone.choose(canvas, 0);
        Phone.waitState(canvas, 18);
        // The level list has one level line and a total line.
        assertArrayEquals(new String[] {"Level Demo : " + loader.levelScores[0][0], "Total : " + loader.totalScore[0]}, Phone.listItems());
        Phone.press(canvas, Phone.RIGHT_SOFT);
        Phone.waitState(canvas, 17);
        Phone.choose(canvas, 0);
        Phone.waitState(canvas, 18);
        Phone.listItems();
        // DOWN on the list of two entries leaves the selection on the first.
        Phone.press(canvas, Phone.DOWN);
        assertEquals(0, Phone.getInt(Phone.get(GameCanvas.class, "popup"), "selected"));
        Phone.press(canvas, Phone.FIRE);
        Phone.waitPlay(canvas);
        assertEquals(0, loader.levelIndex[0]);
        // the window shows rows 10..22 and columns 0..10 as 23 diagonals, and finds the cursor
        Cell[][] diagonals = (Cell[][]) Phone.get(GameCanvas.class, "cellGrid");
        // 143 cells are 13 rows (10..22) times 11 columns (0..10).
        assertEquals(143, Phone.getInt(GameCanvas.class, "cellCount"));
        assertEquals(10, diagonals[0][0].row);
        assertEquals(0, diagonals[0][0].col);
        assertEquals(22, diagonals[22][0].row);
        assertEquals(10, diagonals[22][0].col);
        // Private canvas methods are called through Phone.call.
        assertTrue((Boolean) Phone.call(canvas, "layoutBoard", new Class<?>[0]));
        int[] cells = loader.board.cells;
        // Cells are indexed row*11+col. The field is rows 1..18 by columns 1..9, and each value
        // lies in 2..10.
        for (int row = 1; row <= 18; row++) {
            for (int col = 1; col <= 9; col++) {
                assertTrue(cells[row * 11 + col] >= 2 && cells[row * 11 + col] <= 10);
            }
        }
        boolean[] found = new boolean[1];
        // Runs on a copy, so the live board is left as it is.
        Phone.call(canvas, "findMatches", new Class<?>[] {boolean[].class, boolean.class, int[].class}, found, false, cells.clone());
        assertFalse(found[0]);
    }

    @Test
    public void theCursorStaysInsideThePlayField() {
        // The cursor's top row is 10 and its left column 1. Holding past them for 600 ms then
        // moves nothing.
        Phone.hold(canvas, Phone.UP, () -> Phone.getInt(GameCanvas.class, "cursorRow") == 10);
        Phone.hold(canvas, Phone.LEFT, () -> Phone.getInt(GameCanvas.class, "cursorCol") == 1);
        Phone.hold(canvas, Phone.UP, () -> false, 600);
        Phone.hold(canvas, Phone.LEFT, () -> false, 600);
        assertEquals(10, Phone.getInt(GameCanvas.class, "cursorRow"));
        assertEquals(1, Phone.getInt(GameCanvas.class, "cursorCol"));
        // 2500 ms is long enough to reach the bottom-right cell (18,9) and stay there.
        Phone.hold(canvas, Phone.DOWN, () -> false, 2500);
        Phone.hold(canvas, Phone.RIGHT, () -> false, 2500);
        assertEquals(18, Phone.getInt(GameCanvas.class, "cursorRow"));
        assertEquals(9, Phone.getInt(GameCanvas.class, "cursorCol"));
    }

    @Test
    public void fireOnACellThatIsNoNeighbourCancelsTheSelection() {
        int[] before = Phone.layMatchBoard(canvas);
        // (16,3) is two rows from (18,3), so it is no neighbour. The second FIRE clears swapFlag
        // and leaves the board as laid.
        Phone.swap(canvas, 18, 3, 16, 3);
        assertEquals(1, canvas.state);
        assertFalse((Boolean) Phone.get(GameCanvas.class, "swapFlag"));
        assertArrayEquals(before, loader.board.cells);
    }

    @Test
    public void aSwapThatMatchesClearsDropsRefillsAndScores() throws Exception {
        Phone.layMatchBoard(canvas);
        // The diagonal swap completes the row of 9s. The board then settles and the demo ends in
        // state 12.
        Phone.swap(canvas, 18, 3, 17, 4);
        Phone.waitState(canvas, 12);
        // With Silence there is no player 0.
        assertNull(loader.musicManager.players[0]);
        assertTrue(loader.levelScore[0] >= 3);
        // Record 2 holds the level score.
        assertEquals(loader.levelScore[0], Phone.record(2));
        assertEquals(loader.levelScore[0], Phone.getInt(GameCanvas.class, "gameScore"));
        for (int row = 1; row <= 18; row++) {
            for (int col = 1; col <= 9; col++) {
                assertTrue(loader.board.cells[row * 11 + col] >= 2);
            }
        }
    }

    @Test
    public void aSwapThatMatchesNothingCostsHalfTheTimeBarAndEndsTheDemo() {
        Phone.layMatchBoard(canvas);
        // In the laid pattern 2+(row+2*col)%4, (14,5) holds 2 and (14,6) holds 4, and swapping
        // them makes no run.
        Phone.swap(canvas, 14, 5, 14, 6);
        Phone.waitState(canvas, 12);
        int time = NumberTable.toInt(loader.turnTime[0]);
        // A miss takes missPenalty, which is half of turnTimeFull, so a little under half the full
        // bar is left after the drains.
        assertTrue("time " + time, time >= 40 && time < 50);
        assertEquals(0, loader.levelScore[0]);

        Phone.press(canvas, Phone.FIRE);
        Phone.waitState(canvas, 13);
        assertEquals("Play again?", Phone.dialogText());
        // Declining returns to the main menu, which the next @Before handles.
        Phone.press(canvas, Phone.RIGHT_SOFT);
        Phone.waitState(canvas, 17);
    }

    @Test
    public void theTimeBarDrainsEachSecondAndWhenItRunsOutTheEnemyAttacks() {
        loader.turnTime[0] = GameLoader.turnTimeFull;
        Phone.sleep(2500);
        long lost = GameLoader.turnTimeFull - loader.turnTime[0];
        // In 2.5 s the bar drops once a second, so it loses one to three whole drains.
        assertTrue("lost " + lost, lost >= GameLoader.turnTimeDrain[0] && lost <= 3 * GameLoader.turnTimeDrain[0]);
        assertEquals(0, lost % GameLoader.turnTimeDrain[0]);

        // One unit left, so the next drain empties the bar: the enemy attack (28) follows, then
        // state 12.
        loader.turnTime[0] = 1;
        Phone.waitState(canvas, 28);
        Phone.waitState(canvas, 12);
        assertTrue(loader.playerHealth[0] < 100 && loader.playerHealth[0] > 80);
        // The attack refills the bar.
        assertEquals(GameLoader.turnTimeFull, loader.turnTime[0]);
    }
}
