/*
 * Loads logo images and drives one MIDI background player; createMusicPlayer must run first, since
 * both music methods return quietly while musicPlayer is null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
	private Font font;
	private int timer;

	private Image[] boardImages;
	private Image[] iconImages = new Image[40];
	private Image[] effectImages = new Image[26];
	private Player musicPlayer;
	private Image[] controlImages;
	private int effectIndex;
	

	/**
	 * The name "00" becomes "/logo/00.png"; any failure yields null, which callers must check.
	 */
	private static Image loadLogo(String _path) {
		try {
			return Image.createImage(new StringBuffer("/logo/").append(_path).append(".png").toString());
		} catch (Exception e) {
			return null;
		}

	}

	// 1 restarts the music from a stopped state; any other value stops it
	private synchronized void setMusicState(int _command) {
		if (_command == 1) {
			try {
				// Stopping first makes each start begin from a halted player.
				stopMusic();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				VolumeControl vc = null;
				if (musicPlayer != null) {
					// MMAPI controls are fetched from a realized player, so realize and prefetch
					// come before asking for VolumeControl.
					musicPlayer.realize();
					musicPlayer.prefetch();
					vc = (VolumeControl) ((Controllable) musicPlayer)
							.getControl("VolumeControl");
				} else
					return;
				// Level uses the 0–100 scale, and a loop count of 1 plays the tune once.
				vc.setLevel(75);
				musicPlayer.setLoopCount(1);
				musicPlayer.start();
			} catch (MediaException me) {
				return;
			}
		} else {
			stopMusic();
		}
	}

	private void stopMusic() {
		try {
			if (musicPlayer == null) {
				return;
			}

			musicPlayer.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void createMusicPlayer() {
		try {

			// Only the first call creates the player; a failed creation leaves it null.
			if (musicPlayer != null) {
				return;
			}

			musicPlayer = Manager.createPlayer(
					getClass().getResourceAsStream("/g.mid"), "audio/midi");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadLogoImages() {

		controlImages = new Image[2];
		// If a load fails, that entry and any later one stay null.
		try {
			controlImages[0] = Image.createImage("/logo/00.png");
			controlImages[1] = Image.createImage("/logo/01.png");
		} catch (IOException e) {
		}
		effectIndex = 0;
	}

}
