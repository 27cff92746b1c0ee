/*
 * Tests quitting from the main menu and what the next launch finds: the confirmation question, the
 * sound setting kept in the records, and a launch that ends the MIDlet when a record cannot be
 * read. Each test ends the MIDlet it started through the exit helper.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import MagicCrystal2.MIDletGame;

/**
 * Exit, and what the next start finds.
 */
public class ExitTest {

    /**
     * Picks item 5 of the main menu, confirms the question with FIRE, and waits for the MIDlet
     * that was running before the quit to end.
     */
    private static void exit(GameCanvas canvas) {
        MIDletGame midlet = MIDletGame.instance;
        Phone.choose(canvas, 5);
        Phone.waitState(canvas, 22);
        Phone.dialogText();
        Phone.press(canvas, Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> Phone.ended(midlet));
    }

    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
        GameCanvas canvas = Phone.toMainMenu(0);
        Phone.choose(canvas, 5);
        Phone.waitState(canvas, 22);
        assertEquals("Quit : Are you sure?", Phone.dialogText());
        // The right soft key declines the quit and leads back to the main menu.
        Phone.press(canvas, Phone.RIGHT_SOFT);
        Phone.waitState(canvas, 17);
        exit(canvas);
        assertEquals(14, canvas.state);
    }

    @Test
    public void theSoundSettingIsKeptFromOneStartToTheNext() throws Exception {
        exit(Phone.toMainMenu(1));
        GameCanvas canvas = Phone.start(false);
        Phone.waitState(canvas, 23);
        Phone.listItems();
        assertEquals(1, Phone.getInt(Phone.get(GameCanvas.class, "popup"), "selected"));
        assertEquals(1, Phone.loader(canvas).musicMode[0]);
        assertEquals(1, Phone.loader(canvas).soundOn[0]);
        Phone.choose(canvas, 0);
        Phone.pastTitle(canvas);
        exit(canvas);
    }

    @Test
    public void aRecordThatCannotBeReadEndsTheMidletAtItsStart() throws Exception {
        GameCanvas canvas = Phone.toMainMenu(0);
        RecordStore store = RecordStore.openRecordStore(Phone.STORE, false);
        // Overwrites record 8 with a single byte the game cannot read, so the next launch has to
        // end on its own.
        store.setRecord(8, new byte[] {'x'}, 0, 1);
        store.closeRecordStore();
        exit(canvas);
        MIDletGame midlet = Phone.launch(false);
        Phone.waitFor("the MIDlet to end", () -> Phone.ended(midlet));
    }
}
