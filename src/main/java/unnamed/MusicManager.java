package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the two MIDI tracks that GameLoader's state 6 loads into players: track 0 when the board
 * settles, track 1 on a match. Its player events tell it when the sounding track has ended.
 */
public final class MusicManager implements PlayerListener {

    public static final String[] trackNames = {"/res/MUSIC_0.mid", "/res/MUSIC_1.mid"};
    public Player[] players = new Player[2];
    private Player sounding;

    public static MusicManager create() {
        return new MusicManager();
    }

    /**
     * Stops the sounding track and starts this one from its start. An empty slot, or a player that
     * has been closed, plays nothing. False only on a media error.
     */
    public boolean play(int track) {
        Player player = players[track];
        if (player == null || player.getState() == Player.CLOSED) {
            return true;
        }
        try {
            if (sounding != null) {
                sounding.stop();
            }
            player.setMediaTime(0);
            player.start();
            sounding = player;
            return true;
        } catch (MediaException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A track that ended, stopped or closed is no longer sounding.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (player == sounding && (PlayerListener.END_OF_MEDIA.equals(event)
                || PlayerListener.STOPPED.equals(event) || PlayerListener.CLOSED.equals(event))) {
            sounding = null;
        }
    }
}
