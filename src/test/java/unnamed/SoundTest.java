/*
 * With Sound chosen, checks that records 8 and 9 are saved as 1 and that both players exist. After
 * a matching swap has played and the board has settled (state 12), player 1 is back in PREFETCHED
 * and player 0 is STARTED.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    @Test
    public void withSoundAMatchPlaysTrack1AndTheSettledBoardTrack0() throws Exception {
        GameCanvas canvas = Phone.toMainMenu(1);
        GameLoader loader = Phone.loader(canvas);
        assertEquals(1, Phone.record(8));
        assertEquals(1, Phone.record(9));
        Player[] players = loader.musicManager.players;
        assertNotNull(players[0]);
        // Player 1 is only realized at the main menu.
        assertEquals(Player.REALIZED, players[1].getState());
        Phone.toBoard(canvas);
        Phone.layMatchBoard(canvas);
        Phone.swap(canvas, 18, 3, 17, 4);
        Phone.waitState(canvas, 12);
        assertEquals(Player.PREFETCHED, players[1].getState());
        assertEquals(Player.STARTED, players[0].getState());
    }
}
