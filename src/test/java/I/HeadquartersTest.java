/*
 * Plays one case from its headquarters through to the accusation, on a single MIDlet run with the
 * RecordStore kept in memory. The tests run in name order and share the game's state, so each one
 * starts on the screen where the previous one stopped. The headquarters row screen (screen 10)
 * keeps its selected row when you go back to it. So after back( 10 ), each key sequence below
 * counts rows from the last row opened, not from the top.
 */
package I;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Headquarters and the accusation, played in order on one MIDlet run. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class HeadquartersTest extends Play {

	@BeforeClass
	public static void toHeadquarters() throws Exception {
		// Ends at level 1 of the first place (screen 2). Leaving, opening the map (screen 4), and
		// taking the place to its left shows that place's intro (screen 1). FIRE then reaches its
		// level 1, which is where open() expects to start.
		newCase( "memory" );
		leave();
		key( Canvas.FIRE );
		await( 10, 4 );
		keys( Canvas.LEFT, Canvas.FIRE );
		await( 10, 1 );
		key( Canvas.FIRE );
		await( 10, 2 );
	}

	/** From the place at headquarters to its screen n (0 briefing .. 4 progress). */
	static void open( int n ) throws Exception {
		leave();
		keys( Canvas.UP, Canvas.FIRE );
		await( 10, 10 );
		for ( int i = 0; i < n; ++i ) {
			key( Canvas.DOWN );
		}
		key( Canvas.FIRE );
		// Screen 16 is left out of this table because it opens from the list on screen 14, not
		// from a headquarters row.
		await( 10, new int[] { 12, 13, 14, 15, 17 }[ n ] );
	}

	static void back( int to ) throws Exception {
		command( game.backCommand );
		await( 10, to );
	}

	@Test
	public void a_headquartersBeforeAnyEvent() throws Exception {
		open( 0 );
		assertEquals( game.resources.story( 13 ), text( game.lines ) );
		back( 10 );
		// Screen 10 kept row 0 from the briefing, so one DOWN takes row 1. In the next step, two
		// DOWNs move from row 1 to row 3, which opens screen 15.
		keys( Canvas.DOWN, Canvas.FIRE );
		await( 10, 13 );
		assertEquals( game.resources.strings[ 48 ], text( game.lines ) );
		back( 10 );
		keys( Canvas.DOWN, Canvas.DOWN, Canvas.FIRE );
		await( 10, 15 );
		assertEquals( game.resources.strings[ 49 ], text( game.lines ) );
		back( 10 );
		keys( Canvas.UP, Canvas.FIRE );
		await( 10, 14 );
		assertEquals( 4, game.itemNames.length );
		assertEquals( "Constable", game.itemNames[ 0 ] );
		// Row 1 of the four items opens screen 16. Going back twice returns to row 2 on screen 10,
		// as the last assertion checks.
		keys( Canvas.DOWN, Canvas.FIRE );
		await( 10, 16 );
		assertEquals( "Duties: Leads the search for evidence. *** Cases needed: 1 *** Cases solved: 0", text( game.lines ) );
		back( 14 );
		back( 10 );
		assertEquals( 2, screenField( "selection" ) );
	}

	@Test
	public void b_lastEventAndProgressFollowTheAnswers() throws Exception {
		// The game menu, Skip and Continue lead to the map, which is still on the headquarters
		// place. FIRE therefore goes straight to level 1 with no intro.
		back( 3 );
		command( game.skipCommand );
		await( 5, -1 );
		choose( game.resources.strings[ 0 ] );
		await( 10, 4 );
		key( Canvas.FIRE );
		await( 10, 2 );
		askFirstQuestion();
		command( game.backCommand );
		command( game.backCommand );
		open( 1 );
		assertEquals( game.investigation.eventText( 2 ), text( game.lines ) );
		back( 10 );
		// Row 1 plus three DOWNs is row 4, the progress screen.
		keys( Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE );
		await( 10, 17 );
		// On screen 17 the selection climbs until it reaches the score, so the check polls for it.
		// 100 / 6 is 16 in integer division, which matches the "Score 16%" recorded when the case
		// closes in the next test.
		until( new Check() { boolean ok() throws Exception { return screenField( "selection" ) == 100 / 6; } } );
		assertEquals( 100 / 6, screenField( "itemCount" ) );
		back( 10 );
	}

	@Test
	public void c_accusationClosesTheCase() throws Exception {
		back( 3 );
		keys( Canvas.UP, Canvas.UP, Canvas.UP, Canvas.UP, Canvas.FIRE );
		await( 10, 4 );
		key( Canvas.FIRE );
		await( 10, 2 );
		keys( Canvas.UP, Canvas.UP, Canvas.FIRE );
		await( 10, 18 );
		assertEquals( game.resources.story( 12 ), text( game.lines ) );
		key( Canvas.FIRE );
		await( 10, 19 );
		// The culprit is index 2, as d_ checks. Two DOWNs select Ivan Kross, and both the help
		// text and the verdict use that same index.
		assertArrayEquals( new String[] { "Tom Reed", "Mara Voss", "Ivan Kross", "Lena Hart" }, game.itemNames );
		keys( Canvas.DOWN, Canvas.DOWN );
		command( game.helpCommand );
		await( 10, 20 );
		assertEquals( game.resources.suspectText( 2 ), text( game.lines ) );
		back( 19 );
		assertEquals( 2, screenField( "selection" ) );
		key( Canvas.FIRE );
		await( 10, 21 );
		assertEquals( "You were right! Ivan Kross was the culprit. " + game.resources.suspectText( 2 ), text( game.lines ) );
		key( Canvas.FIRE );
		// With the case closed and no saved case, the main menu starts with New game (strings[ 1
		// ]) rather than Continue.
		await( 5, -1 );
		assertEquals( game.resources.strings[ 1 ], game.itemNames[ 0 ] );
		assertEquals( "Case 1: solved. Score 16%.", game.investigation.closedCases()[ 0 ] );
		assertEquals( "1", game.investigation.rank( 0 )[ 3 ] );
		choose( game.resources.strings[ 3 ] );
		await( 8, -1 );
		assertEquals( "1. 16% (solved)", text( game.lines ) );
		command( game.backCommand );
		await( 5, -1 );
		choose( game.resources.strings[ 1 ] );
		await( 10, 1 );
		assertNull( game.investigation.entriesHeld() );
		assertNull( game.investigation.peopleMet );
		assertFalse( game.investigation.visited( game.investigation.place( 0 ) ) );
	}

	@Test
	public void d_wrongAccusationsAreRecordedToo() throws Exception {
		// These assertions call the new case's investigation directly, with no key presses.
		// Accusing suspect 0 is wrong because the culprit is still 2, and it adds a second closed
		// case and a second high score scored at 0%.
		assertEquals( 0, game.investigation.progress() );
		assertFalse( game.investigation.accuse( 0 ) );
		assertEquals( 2, game.investigation.culprit() );
		assertEquals( "Case 2: not solved. Score 0%.", game.investigation.closedCases()[ 1 ] );
		assertEquals( "1", game.investigation.rank( 3 )[ 3 ] );
		assertArrayEquals( new String[] { "1. 16% (solved)", "2. 0% (not solved)" }, game.resources.highScores() );
	}
}
