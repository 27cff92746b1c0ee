/*
 * Starts with fresh records and checks that the first list offers Sound, then checks the main
 * menu's items after the logo (4) and the title.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startGoesThroughTheSoundListLogoAndTitleToTheMainMenu() throws Exception {
        GameCanvas canvas = Phone.start(true);
        Phone.waitState(canvas, 23);
        assertEquals("Sound", Phone.listItems()[1]);
        // FIRE picks the first item, Silence.
        Phone.press(canvas, Phone.FIRE);
        Phone.waitState(canvas, 4);
        Phone.pastTitle(canvas);
        assertArrayEquals(new String[] {"New Game", "Options", "Score", "Help", "About", "Exit"}, Phone.listItems());
    }
}
