package I;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/** The case: places, people, entries and the player's progress, kept in a RecordStore. */
public class Investigation {

	/** Sound on. */
	public static boolean soundOn;
	/** A saved case exists. */
	public boolean hasSavedCase;
	/** The current place. */
	public int placeIndex;
	/** The accusation was asked for. */
	public boolean accusationAsked;
	/** People met so far; null before any. */
	public Person peopleMet[];
	/** Closed cases, each {result (1: right), score}. */
	final Vector records = new Vector();

	private final Game game;
	private final Place places[];
	private final Person people[];
	private final String entries[][], questions[][], reactions[][];
	private final int suspects[];
	private final int culprit;
	/** Entries found and questions heard, in the order they came. */
	private final int found[], heard[];
	/**
	 * Event ids are the entry index plus 1, so 0 means no event.
	 */
	private int foundCount, heardCount, pending, lastEvent;

	public Investigation( Game game ) {
		this.game = game;
		// Numeric cells are parsed with Integer.parseInt, so a non-numeric cell throws here.
		// Column 0 of a row is never read.
		Object tables[] = game.resources.caseTables();
		entries = (String[][]) tables[ 1 ];
		String placeRows[][] = (String[][]) tables[ 2 ];
		String personRows[][] = (String[][]) tables[ 3 ];
		questions = (String[][]) tables[ 4 ];
		reactions = (String[][]) tables[ 5 ];
		// Column 1 is the culprit, compared with the n given to accuse. Columns 2 onward are
		// person indexes. Example: columns 1 to 3 holding 1, 4 and 7 give culprit 1 and suspects
		// {4, 7}, so accusing index 1 names person 7.
		String caseRow[] = ( (String[][]) tables[ 6 ] )[ 0 ];
		people = new Person[ personRows.length ];
		for ( int n = 0; n < people.length; ++n ) {
			String row[] = personRows[ n ];
			Person person = new Person();
			person.name = row[ 1 ];
			person.age = row[ 2 ];
			person.job = row[ 3 ];
			person.height = row[ 4 ];
			person.hair = row[ 5 ];
			person.bodyFrame = number( row[ 6 ] );
			person.figureFrame = number( row[ 7 ] );
			person.description = row[ 9 ];
			people[ n ] = person;
		}
		places = new Place[ placeRows.length ];
		for ( int n = 0; n < places.length; ++n ) {
			Person here[] = null;
			for ( int m = 0; m < people.length; ++m ) {
				// Column 8 of a person row is the index of that person's place. A person matching
				// no place is placed nowhere.
				if ( number( personRows[ m ][ 8 ] ) == n ) {
					here = add( here, people[ m ] );
				}
			}
			String row[] = placeRows[ n ];
			places[ n ] = new Place( row[ 1 ], number( row[ 2 ] ), number( row[ 3 ] ), number( row[ 4 ] ),
					number( row[ 5 ] ), number( row[ 6 ] ), here == null ? new Person[ 0 ] : here );
		}
		culprit = number( caseRow[ 1 ] );
		suspects = new int[ caseRow.length - 2 ];
		for ( int n = 0; n < suspects.length; ++n ) {
			suspects[ n ] = number( caseRow[ n + 2 ] );
		}
		// Sized to the tables because has() keeps any entry or question from being added twice.
		found = new int[ entries.length ];
		heard = new int[ questions.length ];
		reset( true );
	}

	private static int number( String s ) {
		return Integer.parseInt( s );
	}

	private static Person[] add( Person list[], Person person ) {
		// null counts as an empty list. Each call returns a new array one longer.
		int n = list == null ? 0 : list.length;
		Person result[] = new Person[ n + 1 ];
		if ( n > 0 ) {
			System.arraycopy( list, 0, result, 0, n );
		}
		result[ n ] = person;
		return result;
	}

	private static int indexOf( Person list[], Person person ) {
		for ( int n = 0; list != null && n < list.length; ++n ) {
			if ( list[ n ] == person ) {
				return n;
			}
		}
		return -1;
	}

	private static boolean has( int list[], int count, int value ) {
		for ( int n = 0; n < count; ++n ) {
			if ( list[ n ] == value ) {
				return true;
			}
		}
		return false;
	}

	/** true reads the saved case; false starts a fresh case, keeping the records and the sound. */
	public final void reset( boolean load ) {
		hasSavedCase = false;
		accusationAsked = false;
		peopleMet = null;
		// notVisited 1 marks a place not yet visited, and leave sets it to 0.
		placeIndex = foundCount = heardCount = pending = lastEvent = 0;
		for ( int n = 0; n < places.length; ++n ) {
			places[ n ].notVisited = 1;
		}
		if ( ! load ) {
			return;
		}
		try {
			RecordStore store = RecordStore.openRecordStore( "case", true );
			// The case lives in record 1, the store's first record id. save overwrites it once it
			// exists.
			if ( store.getNumRecords() > 0 ) {
				DataInputStream in = new DataInputStream( new ByteArrayInputStream( store.getRecord( 1 ) ) );
				soundOn = in.readBoolean();
				records.removeAllElements();
				// Fields are read in exactly the order save writes them, so changing one side
				// means changing the other.
				for ( int n = in.readInt(); n > 0; --n ) {
					records.addElement( new int[] { in.readInt(), in.readInt() } );
				}
				hasSavedCase = in.readBoolean();
				placeIndex = in.readInt();
				lastEvent = in.readInt();
				for ( int n = 0; n < places.length; ++n ) {
					places[ n ].notVisited = in.readInt();
				}
				foundCount = in.readInt();
				for ( int n = 0; n < foundCount; ++n ) {
					found[ n ] = in.readInt();
				}
				heardCount = in.readInt();
				for ( int n = 0; n < heardCount; ++n ) {
					heard[ n ] = in.readInt();
				}
				for ( int n = in.readInt(); n > 0; --n ) {
					peopleMet = add( peopleMet, people[ in.readInt() ] );
				}
			}
			store.closeRecordStore();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/** Writes the case, the saved-case flag, the sound setting and the records. */
	public final void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );
			out.writeBoolean( soundOn );
			out.writeInt( records.size() );
			for ( int n = 0; n < records.size(); ++n ) {
				int record[] = (int[]) records.elementAt( n );
				out.writeInt( record[ 0 ] );
				out.writeInt( record[ 1 ] );
			}
			out.writeBoolean( hasSavedCase );
			out.writeInt( placeIndex );
			out.writeInt( lastEvent );
			for ( int n = 0; n < places.length; ++n ) {
				out.writeInt( places[ n ].notVisited );
			}
			out.writeInt( foundCount );
			for ( int n = 0; n < foundCount; ++n ) {
				out.writeInt( found[ n ] );
			}
			out.writeInt( heardCount );
			for ( int n = 0; n < heardCount; ++n ) {
				out.writeInt( heard[ n ] );
			}
			out.writeInt( peopleMet == null ? 0 : peopleMet.length );
			for ( int n = 0; peopleMet != null && n < peopleMet.length; ++n ) {
				out.writeInt( indexOf( people, peopleMet[ n ] ) );
			}
			byte data[] = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore( "case", true );
			// Writes the same single record that reset reads.
			if ( store.getNumRecords() > 0 ) {
				store.setRecord( 1, data, 0, data.length );
			} else {
				store.addRecord( data, 0, data.length );
			}
			store.closeRecordStore();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/** Number of places. */
	public final int placeCount() {
		return places.length;
	}

	public final Place place( int n ) {
		return places[ n ];
	}

	/** The current place. */
	public final Place currentPlace() {
		return places[ placeIndex ];
	}

	/** The place at that cell of the 4x4 grid, 15 for none. */
	public final int placeAt( int column, int row ) {
		for ( int n = 0; n < places.length; ++n ) {
			if ( places[ n ].column == column && places[ n ].row == row ) {
				return n;
			}
		}
		return 15;
	}

	/** The current place's cell, row << 16 | column. */
	public final int currentCell() {
		// Example: row 2, column 3 gives 0x20003.
		return currentPlace().row << 16 | currentPlace().column;
	}

	/** p was visited. */
	public final boolean visited( Place p ) {
		return p.notVisited != 1;
	}

	/** Enters the current place: its people are met. */
	public final Place enter() {
		Place place = currentPlace();
		for ( int n = 0; n < place.peopleCount(); ++n ) {
			if ( indexOf( peopleMet, place.person( n ) ) < 0 ) {
				peopleMet = add( peopleMet, place.person( n ) );
			}
		}
		accusationAsked = false;
		return place;
	}

	/** Leaves the current place, which now counts as visited. */
	public final void leave() {
		currentPlace().notVisited = 0;
	}

	/** The place's action row: asks for the accusation. */
	public final void askForAccusation() {
		accusationAsked = true;
	}

	/** The row of p's question n, -1 past the last. */
	private int questionRow( int n, Person p ) {
		int person = indexOf( people, p );
		for ( int row = 0; row < questions.length; ++row ) {
			// Counts down over p's rows only, so n 1 gives p's second question row.
			if ( number( questions[ row ][ 1 ] ) == person && n-- == 0 ) {
				return row;
			}
		}
		return -1;
	}

	/** Number of p's questions, plus the Back line. */
	public final int questionCount( Person p ) {
		// Starts at 1 for the Back line. question returns strings[54] for the index just past p's
		// last row.
		int n = 1, person = indexOf( people, p );
		for ( int row = 0; row < questions.length; ++row ) {
			if ( number( questions[ row ][ 1 ] ) == person ) {
				++n;
			}
		}
		return n;
	}

	public final String question( int n, Person p ) {
		int row = questionRow( n, p );
		return row < 0 ? game.resources.strings[ 54 ] : questions[ row ][ 2 ];
	}

	/** Asks p question n: the answer goes to the notes and may reveal an entry. */
	public final String[] ask( int n, Person p ) {
		int row = questionRow( n, p );
		// A question asked again is noted only once.
		if ( ! has( heard, heardCount, row ) ) {
			heard[ heardCount++ ] = row;
		}
		// Column 4 is the entry the answer reveals, and a negative value reveals nothing.
		reveal( number( questions[ row ][ 4 ] ) );
		return game.textRenderer.wrap( questions[ row ][ 3 ], 110, (byte) 2 );
	}

	/** The entry of the n-th evidence held, -1 past the last. */
	private int evidence( int n ) {
		for ( int i = 0; i < foundCount; ++i ) {
			// Evidence is an entry whose column 2 is 1, taken in the order found.
			if ( number( entries[ found[ i ] ][ 2 ] ) == 1 && n-- == 0 ) {
				return found[ i ];
			}
		}
		return -1;
	}

	/** Number of evidence entries held. */
	public final int evidenceCount() {
		int n = 0;
		for ( int i = 0; i < foundCount; ++i ) {
			if ( number( entries[ found[ i ] ][ 2 ] ) == 1 ) {
				++n;
			}
		}
		return n;
	}

	public final String evidenceName( int n ) {
		int entry = evidence( n );
		return entry < 0 ? game.resources.strings[ 54 ] : entries[ entry ][ 1 ];
	}

	/** Shows item n to p: p's reaction, which may reveal an entry. */
	public final String[] show( int n, Person p ) {
		int entry = evidence( n ), person = indexOf( people, p );
		String text = game.resources.strings[ 53 ];
		for ( int row = 0; row < reactions.length; ++row ) {
			// Every matching row reveals its entry. When several rows match, the last one's text
			// is shown.
			if ( number( reactions[ row ][ 1 ] ) == person && number( reactions[ row ][ 2 ] ) == entry ) {
				text = reactions[ row ][ 3 ];
				reveal( number( reactions[ row ][ 4 ] ) );
			}
		}
		return game.textRenderer.wrap( text, 110, (byte) 2 );
	}

	/** Adds an entry not yet found and raises its event. */
	private void reveal( int entry ) {
		if ( entry >= 0 && ! has( found, foundCount, entry ) ) {
			found[ foundCount++ ] = entry;
			// Entry 0 gives event id 1, which eventText maps back to entries[0].
			pending = lastEvent = entry + 1;
		}
	}

	/** The pending event, cleared; 0 for none. */
	public final int nextEvent() {
		int id = pending;
		pending = 0;
		return id;
	}

	/** The text of event id. */
	public final String eventText( int id ) {
		return entries[ id - 1 ][ 4 ];
	}

	/** Entries held, each (flag << 8) | nameIndex; null for none. */
	public final short[] entriesHeld() {
		if ( foundCount == 0 ) {
			return null;
		}
		short list[] = new short[ foundCount ];
		for ( int n = 0; n < foundCount; ++n ) {
			// Example: flag 1 and entry 5 give 0x105. The entry index must fit in 8 bits to stay
			// apart from the flag.
			list[ n ] = (short) ( number( entries[ found[ n ] ][ 2 ] ) << 8 | found[ n ] );
		}
		return list;
	}

	/** The text of entry i of the list entriesHeld(). */
	public final String entryText( int i ) {
		return entries[ found[ i ] ][ 3 ];
	}

	/** The answers heard; null for none. */
	public final String[] notes() {
		if ( heardCount == 0 ) {
			return null;
		}
		String notes[] = new String[ heardCount ];
		for ( int n = 0; n < heardCount; ++n ) {
			notes[ n ] = questions[ heard[ n ] ][ 3 ];
		}
		return notes;
	}

	/** The place where p is. */
	public final Place placeOf( Person p ) {
		for ( int n = 0; n < places.length; ++n ) {
			for ( int m = 0; m < places[ n ].peopleCount(); ++m ) {
				if ( places[ n ].person( m ) == p ) {
					return places[ n ];
				}
			}
		}
		return null;
	}

	/** The case briefing. */
	public final String briefing() {
		return game.resources.story( 13 );
	}

	/** The latest event's text; null before any. */
	public final String lastEventText() {
		return lastEvent == 0 ? null : eventText( lastEvent );
	}

	/** One paragraph per closed case; null for none. */
	public final String[] closedCases() {
		if ( records.size() == 0 ) {
			return null;
		}
		String list[] = new String[ records.size() ];
		for ( int n = 0; n < list.length; ++n ) {
			int record[] = (int[]) records.elementAt( n );
			list[ n ] = game.textRenderer.format( game.resources.strings[ 56 ], new String[] {
					String.valueOf( n + 1 ), game.resources.strings[ record[ 0 ] == 1 ? 57 : 58 ], String.valueOf( record[ 1 ] ) } );
		}
		return list;
	}

	/** Rank i: its name, two strings of its data and the player's count of cases solved. */
	public final String[] rank( int i ) {
		String ranks[] = game.resources.ranks();
		int solved = 0;
		for ( int n = 0; n < records.size(); ++n ) {
			// record[0] is 1 for a right accusation and 0 otherwise, so the sum counts cases
			// solved.
			solved += ( (int[]) records.elementAt( n ) )[ 0 ];
		}
		// The ranks list holds four strings per rank, and the fourth is not returned.
		return new String[] { ranks[ i * 4 ], ranks[ i * 4 + 1 ], ranks[ i * 4 + 2 ], String.valueOf( solved ) };
	}

	/** Progress: entries found x 100 / entries in the case. */
	public final int progress() {
		// entries must not be empty. Example: 3 of 12 found gives 25.
		return foundCount * 100 / entries.length;
	}

	/** The suspects. */
	public final Person[] suspects() {
		Person list[] = new Person[ suspects.length ];
		for ( int n = 0; n < list.length; ++n ) {
			list[ n ] = people[ suspects[ n ] ];
		}
		return list;
	}

	/** Accuses suspect n and records the closed case; true when n is the culprit. */
	public final boolean accuse( int n ) {
		boolean right = n == culprit;
		// The record is kept in memory only and is written on the next save.
		records.addElement( new int[] { right ? 1 : 0, progress() } );
		return right;
	}

	/** The culprit's index in suspects(). */
	public final int culprit() {
		return culprit;
	}
}
