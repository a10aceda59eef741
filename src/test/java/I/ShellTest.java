/*
 * Plays the shell outside a case on one MIDlet run whose RecordStore is kept in memory. It covers
 * loading, the main menu, the credits and high scores panels, sound, new game and continue, and
 * the text renderer. The tests run in name order, and each starts where the previous one left the
 * game. Test h rebuilds the menu from flags it sets itself, and test i calls the renderer
 * directly. z_ runs last and ends the MIDlet.
 */
package I;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import ng.CrimeScene;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shell's screens, played in order on one MIDlet run. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ShellTest extends Play {

	@Test
	public void a_splashLoadingTitleThenMenuPanel() throws Exception {
		// A watcher thread records each shell state while it differs from the last one recorded.
		// It stops at state 3, so the states seen before the title are known even though start()
		// returns late.
		final StringBuffer seen = new StringBuffer();
		new Thread( new Runnable() { public void run() {
			try {
				while ( game == null ) Thread.sleep( 5 );
				while ( shell() != 3 ) {
					String s = String.valueOf( shell() );
					if ( ! seen.toString().endsWith( s ) ) seen.append( s );
					Thread.sleep( 5 );
				}
			} catch ( Exception e ) {}
		} } ).start();
		start( "memory" );
		await( 3, -1 );
		// State 0 may or may not be caught before the watcher starts, so zeros are removed. The
		// states 1 and 2 must then appear in that order.
		assertEquals( "12", seen.toString().replaceAll( "0", "" ) );
		assertEquals( 15, game.loadIndex );
		assertEquals( 2, game.titles.length );
		game.setPendingKey( Canvas.KEY_NUM5 );
		await( 4, -1 );
		// State 4 comes before the menu panel and offers no OK. State 5 adds OK and Exit.
		assertFalse( commands().contains( game.okCommand ) );
		await( 5, -1 );
		assertTrue( commands().contains( game.okCommand ) );
		assertTrue( commands().contains( game.exitCommand ) );
	}

	@Test
	public void b_menuWrapsAround() throws Exception {
		key( Canvas.UP );
		assertEquals( game.itemNames.length - 1, ( (Integer) get( game, "selected" ) ).intValue() );
		key( Canvas.DOWN );
		assertEquals( 0, ( (Integer) get( game, "selected" ) ).intValue() );
	}

	@Test
	public void c_creditsAndHighScoresScrollAndGoBack() throws Exception {
		String names[] = { game.resources.strings[ 2 ], game.resources.strings[ 3 ] };
		for ( int n = 0; n < 2; ++n ) {
			choose( names[ n ] );
			await( 7 + n, -1 );
			// 12 rows from y 35 stay inside the panel, which ends at y 161.
			assertTrue( 35 + 12 * game.textRenderer.height <= 161 );
			for ( int i = 0; i < game.lines.length; ++i ) {
				assertTrue( game.textRenderer.stringWidth( game.lines[ i ] ) <= 160 );
			}
			if ( n == 1 ) {
				// The memory RecordStore has no scores yet, so high scores shows strings[ 60 ].
				assertEquals( game.resources.strings[ 60 ], game.lines[ 0 ] );
			}
			key( Canvas.DOWN );
			// Only the credits are long enough to scroll; on high scores DOWN leaves the offset at
			// 0.
			assertEquals( n == 0, game.scrollOffset > 0 );
			command( game.backCommand );
			await( 5, -1 );
		}
	}

	@Test
	public void d_soundTogglesTheTune() throws Exception {
		// The test is skipped, not failed, when the emulator has no player. choose() leaves the
		// cursor on Sound, so FIRE toggles it again.
		org.junit.Assume.assumeTrue( game.sound.isAvailable() );
		choose( game.resources.strings[ 75 ] );
		assertTrue( Investigation.soundOn );
		assertEquals( javax.microedition.media.Player.STARTED, ( (javax.microedition.media.Player) get( game.sound, "player" ) ).getState() );
		key( Canvas.FIRE );
		assertFalse( Investigation.soundOn );
		assertTrue( ( (javax.microedition.media.Player) get( game.sound, "player" ) ).getState() != javax.microedition.media.Player.STARTED );
	}

	@Test
	public void e_newGameWithNoSavedCaseOpensTheFirstIntro() throws Exception {
		choose( game.resources.strings[ 1 ] );
		await( 10, 1 );
		assertEquals( 0, game.investigation.placeIndex );
		assertEquals( game.resources.story( 0 ), text( game.lines ) );
	}

	@Test
	public void f_continueOpensTheSavedCaseAtItsMap() throws Exception {
		// This continues from e_'s first intro. nextCommand skips it, and leaving through the game
		// menu saves the case, so Continue becomes the first item.
		command( game.nextCommand );
		await( 10, 2 );
		leave();
		command( game.skipCommand );
		await( 5, -1 );
		assertEquals( game.resources.strings[ 0 ], game.itemNames[ 0 ] );
		choose( game.resources.strings[ 0 ] );
		await( 10, 4 );
	}

	@Test
	public void g_newGameOverASavedCaseWarnsFirst() throws Exception {
		// From the map, helpCommand opens the game menu (screen 3).
		command( game.helpCommand );
		await( 10, 3 );
		command( game.skipCommand );
		await( 5, -1 );
		choose( game.resources.strings[ 1 ] );
		await( 9, -1 );
		assertEquals( game.resources.strings[ 41 ], text( game.lines ) );
		// Retry cancels the warning and keeps the saved case. Next confirms, starting a new case
		// at place 0 with nobody met.
		command( game.retryCommand );
		await( 5, -1 );
		assertTrue( game.investigation.hasSavedCase );
		choose( game.resources.strings[ 1 ] );
		await( 9, -1 );
		command( game.nextCommand );
		await( 10, 1 );
		assertFalse( game.investigation.hasSavedCase );
		assertEquals( 0, game.investigation.placeIndex );
		assertNull( game.investigation.peopleMet );
	}

	@Test
	public void h_menuItemOrderFollowsSavedCaseAndSound() throws Exception {
		game.investigation.hasSavedCase = true;
		// The flags are set directly and the menu is rebuilt with goToMenu. Continue appears only
		// with a saved case, and Sound only when sound is available.
		game.sound = new Z.Sound() { public boolean isAvailable() { return true; } };
		game.goToMenu();
		await( 5, -1 );
		assertArrayEquals( new String[] { "Continue", "New game", "Credits", "High scores", "Sound" }, game.itemNames );
		game.investigation.hasSavedCase = false;
		game.sound = new Z.Sound() { public boolean isAvailable() { return false; } };
		game.goToMenu();
		await( 5, -1 );
		assertArrayEquals( new String[] { "New game", "Credits", "High scores" }, game.itemNames );
	}

	@Test
	public void i_textIsWrappedCutAndFilled() throws Exception {
		TextRenderer renderer = game.textRenderer;
		// The newline forces a break, so "eleven" is always alone on the last line. Joining with
		// spaces gives back the text with the newline turned into a space.
		String wrapped[] = renderer.wrap( "one two three four five six seven eight nine ten\neleven", 60, (byte) 2 );
		for ( int n = 0; n < wrapped.length; ++n ) {
			assertTrue( renderer.stringWidth( wrapped[ n ] ) <= 60 );
		}
		assertEquals( "one two three four five six seven eight nine ten eleven", text( wrapped ) );
		assertEquals( "eleven", wrapped[ wrapped.length - 1 ] );
		assertEquals( "short", renderer.truncate( "short", 100, game.resources.strings[ 74 ] ) );
		String cut = renderer.truncate( "a name far too long for its row", 60, game.resources.strings[ 74 ] );
		assertTrue( cut.endsWith( "..." ) && renderer.stringWidth( cut ) <= 60 && "a name far too long for its row".startsWith( cut.substring( 0, cut.length() - 3 ) ) );
		// Every {0} is replaced. The second argument is literally "{1}", so the trailing {1} still
		// reads "{1}" in the result.
		assertEquals( "Ann was the culprit. Ann {1}", renderer.format( "{0} was the culprit. {0} {1}", new String[] { "Ann", "{1}" } ) );
	}

	@Test
	public void z_exitEndsTheMIDlet() throws Exception {
		command( game.exitCommand );
		// until polls for up to 20 seconds for the bridge to stop reporting a CrimeScene.
		until( new Check() { boolean ok() { return ! ( org.microemu.MIDletBridge.getCurrentMIDlet() instanceof CrimeScene ); } } );
	}
}
