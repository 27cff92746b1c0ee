/*
 * Walks the main menu's screens on a single canvas that every test shares: score, help, about and
 * options. Each test chooses an item, waits for that screen's state, checks its text and keys, and
 * leaves. The @After wait for state 17 keeps every following test starting from the main menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The screens of the main menu; each test starts and ends on it.
 */
public class MenuTest {

    /**
     * Static because BeforeClass starts the game only once; every test relies on the one before it
     * leaving this canvas on the main menu.
     */
    private static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Phone.toMainMenu(0);
    }

    @After
    public void backOnTheMainMenu() {
        Phone.waitState(canvas, 17);
    }

    @Test
    public void scoreShowsTheTotal() {
        Phone.choose(canvas, 2);
        Phone.waitState(canvas, 19);
        assertEquals("Score\n0", Phone.dialogText());
        Phone.press(canvas, Phone.FIRE);
    }

    @Test
    public void helpScrollsAndOnlyOkCloses() {
        Phone.choose(canvas, 3);
        Phone.waitState(canvas, 20);
        assertTrue(Phone.dialogText().startsWith("You have to bring 3 or more"));
        Object help = Phone.get(GameCanvas.class, "menu");
        Phone.press(canvas, Phone.DOWN);
        Phone.press(canvas, Phone.DOWN);
        assertEquals(2, Phone.getInt(help, "top"));
        Phone.press(canvas, Phone.UP);
        assertEquals(1, Phone.getInt(help, "top"));
        // The right soft key leaves help open at state 20; only the left soft key closes it.
        Phone.press(canvas, Phone.RIGHT_SOFT);
        assertEquals(20, canvas.state);
        Phone.press(canvas, Phone.LEFT_SOFT);
    }

    @Test
    public void aboutShowsTheVersionAndVendorFromTheManifest() {
        Phone.choose(canvas, 4);
        Phone.waitState(canvas, 21);
        assertTrue(Phone.dialogText(), Phone.dialogText().startsWith("Magic Crystal 2 : v.1.0.0\nSample Studio\n"));
        Phone.press(canvas, Phone.FIRE);
    }

    @Test
    public void optionsTurnSoundOnAndOffAndKeepItInRecords8And9() throws Exception {
        Phone.choose(canvas, 1);
        Phone.waitState(canvas, 23);
        assertArrayEquals(new String[] {"Silence", "Sound"}, Phone.listItems());
        // Choosing Sound asks a question first. A yes with the left soft key stores 1 in records 8
        // and 9 and loads both music players.
        Phone.choose(canvas, 1);
        Phone.waitState(canvas, 24);
        assertEquals("Sound On?", Phone.dialogText());
        Phone.press(canvas, Phone.LEFT_SOFT);
        Phone.waitState(canvas, 23);
        assertEquals("Sound ON", Phone.listItems()[1]);
        assertEquals(1, Phone.record(8));
        assertEquals(1, Phone.record(9));
        MusicManager music = Phone.loader(canvas).musicManager;
        assertNotNull(music.players[0]);
        assertNotNull(music.players[1]);

        Phone.press(canvas, Phone.FIRE);
        Phone.waitState(canvas, 24);
        Phone.dialogText();
        // Answering no with the right soft key this time writes 0 to record 9 and empties the
        // first player slot.
        Phone.press(canvas, Phone.RIGHT_SOFT);
        Phone.waitState(canvas, 23);
        assertEquals("Sound OFF", Phone.listItems()[1]);
        assertEquals(0, Phone.record(9));
        assertNull(music.players[0]);

        // UP then FIRE picks Silence; the canvas passes through state 16 before the list returns,
        // the label goes back to plain Sound, and record 8 becomes 0.
        Phone.press(canvas, Phone.UP);
        Phone.press(canvas, Phone.FIRE);
        Phone.waitState(canvas, 16);
        Phone.waitState(canvas, 23);
        assertEquals("Sound", Phone.listItems()[1]);
        assertEquals(0, Phone.record(8));
        Phone.press(canvas, Phone.RIGHT_SOFT);
    }
}
