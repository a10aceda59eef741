/*
 * Checks that a case left through the game menu, and then the MIDlet exit, is saved by the "file"
 * RecordStore mode and comes back on a second start. user.home points at a new empty directory
 * before either start. The first run asks a question (which reveals one entry), visits a second
 * place, then exits. The second run checks the place, the selection, the visited places, the
 * entry, the notes and the people met.
 */
package I;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import ng.CrimeScene;

/** A case left from the game menu is saved and continued after the MIDlet is started again. */
public class RestartTest extends Play {

	@Test
	public void leftCaseContinuesAfterARestart() throws Exception {
		// createTempFile only reserves a unique name; deleting the file and making a directory
		// with that name gives a new empty home.
		File home = File.createTempFile( "home", "" );
		home.delete();
		home.mkdir();
		System.setProperty( "user.home", home.getPath() );
		newCase( "file" );
		askFirstQuestion();
		toMap();
		// From the map, DOWN and FIRE take another place, whose intro is skipped with nextCommand.
		keys( Canvas.DOWN, Canvas.FIRE );
		await( 10, 1 );
		command( game.nextCommand );
		await( 10, 2 );
		leave();
		command( game.skipCommand );
		await( 5, -1 );
		command( game.exitCommand );
		// The next start must wait until the previous CrimeScene MIDlet has ended.
		until( new Check() { boolean ok() { return ! ( org.microemu.MIDletBridge.getCurrentMIDlet() instanceof CrimeScene ); } } );

		toMenu( "file" );
		assertEquals( game.resources.strings[ 0 ], game.itemNames[ 0 ] );
		choose( game.resources.strings[ 0 ] );
		await( 10, 4 );
		assertEquals( 3, game.investigation.placeIndex );
		// The selection packs the place index into the high 16 bits: 3 << 16 | 2 is 196610.
		assertEquals( 3 << 16 | 2, screenField( "selection" ) );
		assertTrue( game.investigation.visited( game.investigation.place( 0 ) ) && game.investigation.visited( game.investigation.place( 3 ) ) );
		assertFalse( game.investigation.visited( game.investigation.place( 1 ) ) );
		assertEquals( 1, game.investigation.entriesHeld().length );
		assertTrue( text( game.investigation.notes() ).startsWith( "I came in at dawn" ) );
		assertEquals( "Tom Reed", game.investigation.peopleMet[ 0 ].name );
		assertEquals( "Lena Hart", game.investigation.peopleMet[ 1 ].name );
	}
}
