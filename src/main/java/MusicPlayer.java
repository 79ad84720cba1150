/*
 * Wraps a single MIDI Player. load builds it from the resource "0.mid" only when none exists. play
 * prefetches it, sets the volume and starts it either looping without end or playing once. release
 * stops, deallocates and closes it, then clears the reference so a later load can create a fresh
 * one. play and release return at once when nothing is loaded, so play has no effect until load
 * succeeds.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Music player wrapper
public final class MusicPlayer {

    private boolean looping;

    private Player player = null;
    public final void play(boolean loop) {
        looping = loop;
        try {
            if (this.player == null) {
                return;
            }
            this.player.prefetch();
            VolumeControl volCtl = (VolumeControl) this.player.getControl("VolumeControl");
            // VolumeControl levels run from 0 to 100, so 80 is four fifths of full volume.
            volCtl.setLevel(80);
            if (looping) {
                // A loop count of -1 makes the Player repeat indefinitely.
                this.player.setLoopCount(-1);
            }
            else {
                this.player.setLoopCount(1);
            }
            this.player.start();
        }
        catch (MediaException mediaException) {
            // Playback is skipped on error
        }
    }
    public final void release() {
        try {
            if (this.player == null) {
                return;
            }
            this.player.stop();
            this.player.deallocate();
            this.player.close();
            // Clearing the reference lets load pass its null check and create a new Player.
            this.player = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    public final void load() {
        try {
            if (this.player != null) {
                return;
            }
            this.player = Manager.createPlayer(getClass().getResourceAsStream(0 + ".mid"), "audio/midi");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
