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
			player.setLoopCount( -1 );
			player.realize();
		} catch ( Throwable e ) {
			player = null;
		}
	}

	/** True when the tune's player could be made. */
	public boolean I() {
		return player != null;
	}

	public void Z() {
		if ( Investigation.B_3 && player != null ) {
			try {
				player.start();
			} catch ( Exception e ) {}
		}
	}

	public void C() {
		if ( player != null ) {
			try {
				player.stop();
			} catch ( Exception e ) {}
		}
	}

	public void B() {
		C();
	}
}
