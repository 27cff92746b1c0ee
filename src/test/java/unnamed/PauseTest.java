package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pause menu in play, and an interruption.
 */
public class PauseTest {

    private static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Phone.toMainMenu(0);
        Phone.toBoard(canvas);
    }

    /**
     * Opens item index of the pause menu and answers the screen it opens with the key.
     */
    private static void pauseItem(int index, int screen, int key) {
        Phone.press(canvas, Phone.LEFT_SOFT);
        Phone.waitState(canvas, 25);
        Phone.choose(canvas, index);
        Phone.waitState(canvas, screen);
        if (screen == 23) {
            Phone.listItems();
        } else {
            Phone.dialogText();
        }
        Phone.press(canvas, key);
    }

    @Test
    public void bothSoftKeysOpenThePauseMenuAndEachItemAnswers() {
        Phone.waitPlay(canvas);
        Phone.press(canvas, Phone.RIGHT_SOFT);
        Phone.waitState(canvas, 25);
        assertArrayEquals(new String[] {"Resume Game", "Options", "Help", "Main Menu", "Exit"}, Phone.listItems());
        Phone.press(canvas, Phone.RIGHT_SOFT);
        Phone.waitPlay(canvas);

        Phone.press(canvas, Phone.LEFT_SOFT);
        Phone.waitState(canvas, 25);
        Phone.choose(canvas, 0);
        Phone.waitPlay(canvas);
        pauseItem(1, 23, Phone.RIGHT_SOFT);
        Phone.waitState(canvas, 25);
        Phone.choose(canvas, 2);
        Phone.waitState(canvas, 20);
        Phone.dialogText();
        Phone.press(canvas, Phone.FIRE);
        Phone.waitState(canvas, 25);
        Phone.choose(canvas, 4);
        Phone.waitState(canvas, 22);
        assertEquals("Quit : Are you sure?", Phone.dialogText());
        Phone.press(canvas, Phone.RIGHT_SOFT);
        Phone.waitState(canvas, 25);
        Phone.choose(canvas, 3);
        Phone.waitState(canvas, 26);
        assertEquals("Are you sure?", Phone.dialogText());
        Phone.press(canvas, Phone.RIGHT_SOFT);
        Phone.waitState(canvas, 25);
        Phone.choose(canvas, 0);
        Phone.waitPlay(canvas);

        pauseItem(3, 26, Phone.FIRE);
        Phone.waitState(canvas, 17);
        Phone.toBoard(canvas);
    }

    @Test
    public void anInterruptionAsksForAKeyAndCountsDownToThePauseMenu() {
        Phone.waitPlay(canvas);
        canvas.hideNotify();
        Phone.waitState(canvas, 15);
        Phone.sleep(300);
        Phone.press(canvas, Phone.FIRE);
        long start = System.currentTimeMillis();
        Phone.waitState(canvas, 25);
        long took = System.currentTimeMillis() - start;
        assertEquals("countdown " + took, true, took > 2000);
        Phone.choose(canvas, 0);
        Phone.waitPlay(canvas);
    }
}
