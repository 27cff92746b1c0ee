/*
 * Drives the running game through its pause menu and an interruption, on one canvas that startGame
 * brings to the board once for both tests. Each test ends back in play, so the other can begin
 * with waitPlay whatever order JUnit picks. The pause menu is state 25. Options opens a list
 * screen (23), Help and Exit open dialog screens (20 and 22), and Main Menu asks in state 26. A
 * hideNotify call leads to state 15, which waits for a key and then counts down to the pause menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pause menu in play, and an interruption.
 */
public class PauseTest {

    /**
     * Shared by both tests, and left in play (state 1) at the end of each.
     */
    private static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        // Sound item 0 chooses Silence.
        canvas = Phone.toMainMenu(0);
        Phone.toBoard(canvas);
    }

    /**
     * Chooses item index of the open pause menu and answers the screen it opens with the key.
     */
    private static void pauseItem(int index, int screen, String text, int key) {
        // Precondition: the pause menu is open. Each answer except the final FIRE on Main Menu
        // returns to it, so calls can follow one another.
        Phone.waitState(canvas, 25);
        Phone.choose(canvas, index);
        Phone.waitState(canvas, screen);
        // Screen 23 is a list and the others are dialogs. For example, Options opens 23, whose
        // first item is "Silence".
        assertEquals(text, screen == 23 ? Phone.listItems()[0] : Phone.dialogText());
        Phone.press(canvas, key);
    }

    @Test
    public void bothSoftKeysOpenThePauseMenuAndEachItemAnswers() {
        Phone.waitPlay(canvas);
        Phone.press(canvas, Phone.RIGHT_SOFT);
        Phone.waitState(canvas, 25);
        assertArrayEquals(new String[] {"Resume Game", "Options", "Help", "Main Menu", "Exit"}, Phone.listItems());
        // The same right soft key that opened the menu also closes it.
        Phone.press(canvas, Phone.RIGHT_SOFT);
        Phone.waitPlay(canvas);
        Phone.press(canvas, Phone.LEFT_SOFT);
        Phone.waitState(canvas, 25);
        Phone.choose(canvas, 0);
        Phone.waitPlay(canvas);

        Phone.press(canvas, Phone.LEFT_SOFT);
        pauseItem(1, 23, "Silence", Phone.RIGHT_SOFT);
        pauseItem(2, 20, GameLoader.helpText[0], Phone.FIRE);
        pauseItem(4, 22, "Quit : Are you sure?", Phone.RIGHT_SOFT);
        // Declining Main Menu returns to the pause menu, and FIRE on the next call confirms it,
        // which leads to the main menu (17).
        pauseItem(3, 26, "Are you sure?", Phone.RIGHT_SOFT);
        pauseItem(3, 26, "Are you sure?", Phone.FIRE);
        Phone.waitState(canvas, 17);
        // Returns to the board so that the other test finds play.
        Phone.toBoard(canvas);
    }

    @Test
    public void anInterruptionAsksForAKeyAndCountsDownToThePauseMenu() {
        Phone.waitPlay(canvas);
        canvas.hideNotify();
        Phone.waitState(canvas, 15);
        Phone.sleep(300);
        Phone.press(canvas, Phone.FIRE);
        // Timing starts after press returns, so the wait counts only the countdown after the key.
        long start = System.currentTimeMillis();
        Phone.waitState(canvas, 25);
        long took = System.currentTimeMillis() - start;
        assertEquals("countdown " + took, true, took > 2000);
        // Resume Game brings play back for the other test.
        Phone.choose(canvas, 0);
        Phone.waitPlay(canvas);
    }
}
