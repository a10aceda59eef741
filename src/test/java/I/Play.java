package I;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

import ng.CrimeScene;

/** Starts the MIDlet in MicroEmulator's headless host and plays it through its canvas. */
public abstract class Play {

	static Game game;

	/** Starts the MIDlet; rms "file" keeps the RecordStore on disk across runs, "memory" for one run. */
	static void start( final String rms ) throws Exception {
		// Cleared so the wait below sees the new MIDlet and not one left from an earlier start in
		// the same JVM.
		game = null;
		CrimeScene.display = null;
		// On its own thread, so this one stays free to poll for the display.
		new Thread( new Runnable() {
			public void run() {
				Headless.main( new String[] { "--rms", rms, "--usesystemclassloader", "ng.CrimeScene" } );
			}
		} ).start();
		until( new Check() { boolean ok() { return CrimeScene.display != null && CrimeScene.display.getCurrent() != null; } } );
		game = (Game) get( CrimeScene.display.getCurrent(), "game" );
	}

	abstract static class Check {
		abstract boolean ok() throws Exception;
	}

	static void until( Check check ) throws Exception {
		// Polls every 20 ms for up to 20 s; an AssertionError makes JUnit report a failure rather
		// than an error.
		long end = System.currentTimeMillis() + 20000;
		while ( ! check.ok() ) {
			if ( System.currentTimeMillis() > end ) {
				throw new AssertionError( "timed out" );
			}
			Thread.sleep( 20 );
		}
	}

	static Object get( Object o, String name ) throws Exception {
		Field f = o.getClass().getDeclaredField( name );
		f.setAccessible( true );
		return f.get( o );
	}

	static int shell() throws Exception {
		// The state field holds a Byte; any other type fails the cast.
		return ( (Byte) get( game, "state" ) ).intValue();
	}

	static int screen() throws Exception {
		return ( (Byte) get( game.subScreen, "state" ) ).intValue();
	}

	/** Wrapped lines joined back into their text. */
	static String text( String lines[] ) {
		StringBuffer all = new StringBuffer();
		for ( int n = 0; n < lines.length; ++n ) {
			// Joined with one space each, so expected strings carry a space at every wrap break,
			// and at any line break the source text had.
			all.append( n > 0 ? " " : "" ).append( lines[ n ] );
		}
		return all.toString();
	}

	/** An int or byte field of the case screens. */
	static int screenField( String name ) throws Exception {
		return ( (Number) get( game.subScreen, name ) ).intValue();
	}

	/** Waits for the shell state s (and, in the case, for its screen c to be built). */
	static void await( final int s, final int c ) throws Exception {
		until( new Check() { boolean ok() throws Exception {
			// A negative c checks only the shell state; otherwise the screen must also be ready,
			// so its lines are not read half built.
			return shell() == s && ( c < 0 || screen() == c && ( (Boolean) get( game.subScreen, "ready" ) ).booleanValue() );
		} } );
	}

	/** The commands the canvas offers now. */
	static java.util.Vector commands() throws Exception {
		// Looked up on Displayable itself and made accessible, so a non-public method can still be
		// called.
		java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod( "getCommands" );
		m.setAccessible( true );
		return (java.util.Vector) m.invoke( game.canvas );
	}

	/** Moves down the main menu to the item and takes it with FIRE. */
	static void choose( String item ) throws Exception {
		// The item must be in the menu, or this never ends; the menu wraps, so every item is
		// reached from any row.
		while ( ! game.itemNames[ ( (Integer) get( game, "selected" ) ).intValue() ].equals( item ) ) {
			key( Canvas.DOWN );
		}
		key( Canvas.FIRE );
	}

	static void key( int gameAction ) throws Exception {
		// The canvas turns the game action into its key code; the 200 ms pause gives the game time
		// to take one key before the next.
		game.setPendingKey( game.canvas.getKeyCode( gameAction ) );
		Thread.sleep( 200 );
	}

	static void keys( int... gameActions ) throws Exception {
		for ( int n = 0; n < gameActions.length; ++n ) {
			key( gameActions[ n ] );
		}
	}

	static void command( Command c ) throws Exception {
		// Delivered as the platform would deliver it, from the canvas.
		game.commandAction( c, game.canvas );
		Thread.sleep( 200 );
	}

	/** At level 1 of a place: asks its first person the first question, which reveals an entry, and comes back from the event. */
	static void askFirstQuestion() throws Exception {
		keys( Canvas.FIRE, Canvas.FIRE, Canvas.FIRE );
		await( 10, 22 );
		key( Canvas.FIRE );
		await( 10, 2 );
	}

	/** At level 1 of a place: takes the leave row to the game menu. */
	static void leave() throws Exception {
		keys( Canvas.UP, Canvas.FIRE );
		await( 10, 3 );
	}

	/** At a person's questions or shown items: back to the map. */
	static void toMap() throws Exception {
		command( game.backCommand );
		command( game.backCommand );
		command( game.backCommand );
		await( 10, 4 );
	}

	/** From the start to level 1 of the first place of a new case, past its intro. */
	static void newCase( String rms ) throws Exception {
		toMenu( rms );
		choose( game.resources.strings[ 1 ] );
		await( 10, 1 );
		key( Canvas.FIRE );
		await( 10, 2 );
	}

	/** From the start to the main menu, open and choosable. */
	static void toMenu( String rms ) throws Exception {
		start( rms );
		await( 3, -1 );
		// A plain key code passes the title; the shell goes through 4 before settling at the menu,
		// 5.
		game.setPendingKey( Canvas.KEY_NUM5 );
		await( 5, -1 );
	}
}
