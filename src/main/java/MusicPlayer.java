/*
 * Wraps a single looping MIDI track. load creates the track once and sets it up, then play and
 * stop start and halt it. setVolume changes its level through the player's VolumeControl when one
 * exists. The playing flags record which tracks are meant to be on.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    public Player[] players = new Player[1];// 音乐1个
    public VolumeControl volumeControl;

    public boolean[] playing = new boolean[1];

    public final void load() {
        try {
            // Returns at once if the player already exists, so repeated calls don't create a
            // second player.
            if (players[0] != null) {
                return;
            }
            players[0] = Manager.createPlayer(getClass().getResourceAsStream("res/game.mid"), "audio/midi");
            players[0].realize();
            volumeControl = (VolumeControl) players[0]
                    .getControl("VolumeControl");
            players[0].prefetch();
            // A loop count of -1 makes the track repeat until it is stopped.
            players[0].setLoopCount(-1);
        } catch (Exception ex) {
            System.out.println(new StringBuffer("load music = ").append(ex).toString());
        }
    }

    public final void play(int music) {
        try {
            players[music].prefetch();
            players[music].start();
            playing[music] = true;
        } catch (MediaException ex) {
            System.err.println(new StringBuffer("music err: ").append(ex).append(" ").append(music).toString());
        }
    }

    /**
     * With resetFlag false the track stops but its playing flag stays true, so callers can pause
     * it and still know it should resume.
     */
    public final void stop(int music, boolean resetFlag) {
        try {
            players[music].prefetch();
            players[music].stop();
            if (!resetFlag) {
                return;
            }
            playing[music] = false;
        } catch (MediaException ex) {
        }
    }

    public final void setVolume(int level) {
        try {
            // No volume control is available if load failed or the player doesn't offer one, and
            // then the call does nothing.
            if (volumeControl == null) {
                return;
            }
            volumeControl.setLevel(level);
        } catch (Exception ex) {
            System.out.println(new StringBuffer("setVolume ").append(ex).toString());
        }
    }

}
