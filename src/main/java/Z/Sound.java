package Z;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import I.Investigation;

/** Plays the looping tune while the sound setting is on. */
public class Sound {

	private Player player;

	public Sound() {
		try {
			player = Manager.createPlayer( getClass().getResourceAsStream( "/t.mid" ), "audio/midi" );
			// -1 loops the tune without end.
			player.setLoopCount( -1 );
			player.realize();
		} catch ( Throwable e ) {
			// Any failure leaves player null, and every method then does nothing.
			player = null;
		}
	}

	/** True when the tune's player could be made. */
	public boolean isAvailable() {
		return player != null;
	}

	public void play() {
		if ( Investigation.soundOn && player != null ) {
			try {
				player.start();
			} catch ( Exception e ) {}
		}
	}

	public void stop() {
		if ( player != null ) {
			try {
				player.stop();
			} catch ( Exception e ) {}
		}
	}

	public void pause() {
		stop();
	}
}
