package ng;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import I.Game;

public class CrimeScene extends MIDlet {

	public static Display display;
	private Game game;

	protected void startApp() {
		// A later call is a resume: the game already runs, so its canvas is only shown again.
		if ( game == null ) {
			display = Display.getDisplay( this );
			game = new Game( this );
			// The frame loop runs on its own thread so startApp can return.
			new Thread( game ).start();
		} else {
			display.setCurrent( game.canvas );
			game.markDirty();
		}
	}

	protected void pauseApp() {
		game.onPause();
	}

	protected void destroyApp( boolean unconditional ) {
	}

	/** Called when the frame loop ends on Exit. */
	public final void exit() {
		destroyApp( true );
		// destroyApp does nothing, so notifyDestroyed alone ends the MIDlet.
		notifyDestroyed();
	}
}
