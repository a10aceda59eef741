package Z;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import I.F;

/** Plays the looping tune while the sound setting is on. */
public class I_2 {

	private Player player;

	public I_2() {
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
		if ( F.B_3 && player != null ) {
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
