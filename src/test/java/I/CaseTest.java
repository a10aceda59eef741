/*
 * Plays one new case through the investigation screens by sending keys and commands, then checks
 * screen fields, shown lines and the Investigation state after each step. The tests share one game
 * and run in name order, so each starts on the screen and with the progress the previous one left;
 * renaming or reordering them breaks that chain.
 */
package I;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The investigation screens of a new case, played in order on one MIDlet run. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class CaseTest extends Play {

	/**
	 * Runs once before the first test: opens the menu, picks strings[1] and waits for screen 1,
	 * where the first place's intro is shown.
	 */
	@BeforeClass
	public static void newGame() throws Exception {
		toMenu( "memory" );
		choose( game.resources.strings[ 1 ] );
		await( 10, 1 );
	}

	@Test
	public void a_introUntilTheFirstLeaveThenNotesAndEntriesEmpty() throws Exception {
		assertEquals( game.resources.story( 0 ), text( game.lines ) );
		key( Canvas.FIRE );
		await( 10, 2 );
		// itemCount packs one count per byte: the lowest byte for level 1, bits 8 to 15 for level
		// 2 and bits 16 to 23 for level 3.
		assertEquals( 3, screenField( "itemCount" ) & 0xff );
		leave();
		assertArrayEquals( new String[] { "Map", "Entries", "Notes", "People" }, game.itemNames );
		keys( Canvas.DOWN, Canvas.DOWN, Canvas.FIRE );
		await( 10, 6 );
		// With nothing heard yet, notes() is null, so the notes screen has no lines; the entries
		// screen below likewise has no names.
		assertNull( game.lines );
		command( game.backCommand );
		await( 10, 3 );
		keys( Canvas.UP, Canvas.FIRE );
		await( 10, 8 );
		assertNull( game.itemNames );
		command( game.backCommand );
		await( 10, 3 );
		keys( Canvas.UP, Canvas.FIRE );
		await( 10, 4 );
		key( Canvas.FIRE );
		await( 10, 2 );
	}

	@Test
	public void b_answerRaisesItsEventOnceAndComesBackInPlace() throws Exception {
		key( Canvas.FIRE );
		assertEquals( 2, screenField( "level" ) );
		assertEquals( 2, screenField( "itemCount" ) >> 8 & 0xff );
		key( Canvas.FIRE );
		assertEquals( 3, screenField( "level" ) );
		assertEquals( 3, screenField( "itemCount" ) >> 16 & 0xff );
		key( Canvas.FIRE );
		await( 10, 22 );
		// Event ids are entry + 1, so id 1 is the event of entry 0, the entry this answer reveals.
		assertEquals( game.investigation.eventText( 1 ), text( game.lines ) );
		key( Canvas.FIRE );
		await( 10, 2 );
		assertEquals( 3, screenField( "level" ) );
		assertEquals( 0, screenField( "selection" ) );
		assertTrue( text( game.lines ).startsWith( "I came in at dawn" ) );
		keys( Canvas.DOWN, Canvas.FIRE );
		Thread.sleep( 300 );
		assertEquals( 2, screen() );
		assertEquals( "Asleep at home. My wife will tell you so.", text( game.lines ) );
		keys( Canvas.DOWN, Canvas.FIRE );
		assertEquals( 2, screenField( "level" ) );
	}

	@Test
	public void c_itemsColumnWithEvidenceGivesReactions() throws Exception {
		command( game.backCommand );
		assertEquals( 1, screenField( "level" ) );
		command( game.backCommand );
		await( 10, 4 );
		key( Canvas.FIRE );
		await( 10, 2 );
		key( Canvas.FIRE );
		assertEquals( 3, screenField( "itemCount" ) >> 8 & 0xff );
		keys( Canvas.DOWN, Canvas.FIRE );
		assertEquals( 2, screenField( "itemCount" ) >> 16 & 0xff );
		key( Canvas.FIRE );
		assertEquals( "That is the one. Those wrenches belong to the shipping office.", text( game.lines ) );
		// Suspect 1 has no reaction row for evidence 0, so show returns the default strings[53].
		assertEquals( game.resources.strings[ 53 ], text( game.investigation.show( 0, game.investigation.suspects()[ 1 ] ) ) );
	}

	@Test
	public void d_mapMovesOverPlacesOnlyAndEntersWithTheIntro() throws Exception {
		toMap();
		// selection holds the cell as row << 16 | column, as currentCell builds it: row 2, column
		// 1 here.
		assertEquals( 2 << 16 | 1, screenField( "selection" ) );
		assertTrue( game.investigation.visited( game.investigation.place( 0 ) ) );
		assertFalse( game.investigation.visited( game.investigation.place( 4 ) ) );
		key( Canvas.LEFT );
		assertEquals( 1, game.investigation.placeIndex );
		key( Canvas.RIGHT );
		assertEquals( 4, game.investigation.placeIndex );
		// No place lies above place 4 on the grid, so UP leaves placeIndex at 4.
		key( Canvas.UP );
		assertEquals( 4, game.investigation.placeIndex );
		key( Canvas.DOWN );
		assertEquals( 3, game.investigation.placeIndex );
		// Place 3 sits at row 3, column 2, giving 3 << 16 | 2 = 196610.
		assertEquals( 3 << 16 | 2, screenField( "selection" ) );
		key( Canvas.FIRE );
		await( 10, 1 );
		assertEquals( game.resources.story( 3 ), text( game.lines ) );
		key( Canvas.FIRE );
		await( 10, 2 );
		askFirstQuestion();
	}

	@Test
	public void e_gameMenuHasHeadquartersOnlyThere() throws Exception {
		toMap();
		keys( Canvas.LEFT, Canvas.LEFT, Canvas.FIRE );
		await( 10, 1 );
		key( Canvas.FIRE );
		await( 10, 2 );
		leave();
		// Unlike the menu left from place 0 in the first test, this one ends with Headquarters.
		assertArrayEquals( new String[] { "Map", "Entries", "Notes", "People", "Headquarters" }, game.itemNames );
	}

	@Test
	public void f_notesHoldTheAnswersHeard() throws Exception {
		keys( Canvas.DOWN, Canvas.DOWN, Canvas.FIRE );
		await( 10, 6 );
		String notes = text( game.lines );
		assertTrue( notes.startsWith( "I came in at dawn" ) );
		// Later answers follow a *** separator, in the order they were heard.
		assertTrue( notes.indexOf( "*** Asleep at home" ) > 0 );
		assertTrue( notes.indexOf( "*** He was. He brought home" ) > 0 );
		command( game.backCommand );
		await( 10, 3 );
	}

	@Test
	public void g_peopleMetAndTheirDetails() throws Exception {
		keys( Canvas.DOWN, Canvas.FIRE );
		await( 10, 7 );
		assertArrayEquals( new String[] { "Tom Reed", "Lena Hart", "Dr. Ada Lind" }, game.itemNames );
		assertEquals( 6, ( (Object[]) get( game.subScreen, "icons" ) ).length );
		keys( Canvas.DOWN, Canvas.FIRE );
		await( 10, 11 );
		assertTrue( text( game.lines ).startsWith( "Age: 29 *** Job: Teacher *** Height: 1.62 m *** Hair: Blonde *** Place: Victim's flat ***" ) );
		assertTrue( text( game.lines ).endsWith( "above the bakery." ) );
		command( game.backCommand );
		await( 10, 7 );
		command( game.backCommand );
		await( 10, 3 );
	}

	@Test
	public void h_entriesHeldWithTheirTexts() throws Exception {
		keys( Canvas.UP, Canvas.UP, Canvas.FIRE );
		await( 10, 8 );
		short entries[] = game.investigation.entriesHeld();
		// Each entry is flag << 8 | index: entries 0 and 3 are evidence (flag 1), so 256 and 259,
		// in the order they were found.
		assertEquals( 1 << 8 | 0, entries[ 0 ] );
		assertEquals( 1 << 8 | 3, entries[ 1 ] );
		assertEquals( "Bloody wrench", game.itemNames[ 0 ] );
		keys( Canvas.DOWN, Canvas.FIRE );
		await( 10, 9 );
		assertTrue( text( game.lines ).startsWith( "A page torn from" ) );
	}

	@Test
	public void i_anEntryIsRevealedOnceAndItsEventReadOnce() throws Exception {
		Person tom = game.investigation.peopleMet[ 0 ];
		int held = game.investigation.entriesHeld().length;
		// Asking again adds no note and reveals nothing, since the answer and its entry are
		// already held, so no event is pending.
		game.investigation.ask( 0, tom );
		assertEquals( 0, game.investigation.nextEvent() );
		assertEquals( held, game.investigation.entriesHeld().length );
		// Tom has two questions plus the Back line, so index 2 is past the last and reads
		// strings[54].
		assertEquals( 3, game.investigation.questionCount( tom ) );
		assertEquals( game.resources.strings[ 54 ], game.investigation.question( 2, tom ) );
	}
}
