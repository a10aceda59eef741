package I;

import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Strings, case data and pictures. The data is one UTF-8 file read a part at a time: part 0 holds
 * the UI strings strings[0..77], one a line; the later parts hold tagged rows, fields split by '|'.
 */
public class Resources {

	public String strings[];
	/** Layout numbers: [2] and [3] offset the "not visited" mark from a map point. */
	public int layoutNumbers[];
	private final Game game;
	private TextRenderer textRenderer;
	private InputStreamReader in;
	private final Hashtable tables = new Hashtable();
	private Object cases[];

	public Resources( Game game ) {
		this.game = game;
	}

	/** Reads the next part of the data, up to a line "#". */
	public final void load( int step ) {
		Vector lines = new Vector();
		try {
			// The reader stays open between calls, so each call goes on where the previous part
			// ended. endLoading() closes it.
			if ( in == null ) {
				in = new InputStreamReader( getClass().getResourceAsStream( "/data.txt" ), "UTF-8" );
			}
			StringBuffer line = new StringBuffer();
			int c;
			// Reading stops at the end of the data or at the newline that ends a line holding only
			// "#". That marker line is never stored.
			while ( ( c = in.read() ) != -1 && ! ( c == '\n' && line.toString().equals( "#" ) ) ) {
				if ( c == '\n' ) {
					lines.addElement( line.toString() );
					line.setLength( 0 );
				} else if ( c != '\r' ) {
					line.append( (char) c );
				}
			}
		} catch ( Exception e ) {
			// A read error keeps the lines read so far and goes on with them.
			e.printStackTrace();
		}
		// Part 0 is kept as whole lines and is never split on '|'.
		if ( step == 0 ) {
			strings = new String[ lines.size() ];
			lines.copyInto( strings );
			return;
		}
		for ( int n = 0; n < lines.size(); ++n ) {
			String fields[] = split( (String) lines.elementAt( n ) );
			// Field 0 is the row's tag. Rows with the same tag are appended in file order, across
			// all later parts.
			Vector table = (Vector) tables.get( fields[ 0 ] );
			if ( table == null ) {
				table = new Vector();
				tables.put( fields[ 0 ], table );
			}
			table.addElement( fields );
		}
		if ( step == 1 ) {
			// Part 1 must hold at least one "l" row. Its fields after the tag become
			// layoutNumbers; for example "l|3|4" gives {3, 4}.
			String layout[] = rows( "l" )[ 0 ];
			layoutNumbers = new int[ layout.length - 1 ];
			for ( int n = 0; n < layoutNumbers.length; ++n ) {
				layoutNumbers[ n ] = Integer.parseInt( layout[ n + 1 ] );
			}
		}
	}

	/** Ends the loading. */
	public final void endLoading() {
		try {
			in.close();
		} catch ( Exception e ) {}
		in = null;
	}

	public final void setTextRenderer( TextRenderer renderer ) {
		textRenderer = renderer;
	}

	/**
	 * Empty fields are kept: "a||b" gives three fields, and a line without '|' gives one.
	 */
	private static String[] split( String line ) {
		Vector fields = new Vector();
		int start = 0, end;
		while ( ( end = line.indexOf( '|', start ) ) >= 0 ) {
			fields.addElement( line.substring( start, end ) );
			start = end + 1;
		}
		fields.addElement( line.substring( start ) );
		String result[] = new String[ fields.size() ];
		fields.copyInto( result );
		return result;
	}

	/**
	 * An unknown tag gives an empty array, never null.
	 */
	private String[][] rows( String tag ) {
		Vector table = (Vector) tables.get( tag );
		String result[][] = new String[ table == null ? 0 : table.size() ][];
		if ( table != null ) {
			table.copyInto( result );
		}
		return result;
	}

	/** The case tables: entry names, then the rows of entries, places, people, questions, reactions and the case. */
	public final Object[] caseTables() {
		// Built on the first call and cached, so "e", "p", "c", "q", "r" and "k" rows loaded after
		// that first call are not included.
		if ( cases == null ) {
			String entries[][] = rows( "e" );
			String names[] = new String[ entries.length ];
			for ( int n = 0; n < names.length; ++n ) {
				// Field 1 of each "e" row is the entry's name.
				names[ n ] = entries[ n ][ 1 ];
			}
			cases = new Object[] { names, entries, rows( "p" ), rows( "c" ), rows( "q" ), rows( "r" ), rows( "k" ) };
		}
		return cases;
	}

	/** Story text n: the intro of place n below 12, the accusation intro at 12, the briefing at 13. */
	public final String story( int n ) {
		// Rows are searched in file order and the first one whose field 1 equals n wins. No match
		// gives an empty string.
		String story[][] = rows( "z" );
		for ( int i = 0; i < story.length; ++i ) {
			if ( Integer.parseInt( story[ i ][ 1 ] ) == n ) {
				return story[ i ][ 2 ];
			}
		}
		return "";
	}

	/** Text about suspect n. */
	public final String suspectText( int n ) {
		return rows( "s" )[ n ][ 1 ];
	}

	/** The ranks, 4 strings each, the name first. */
	public final String[] ranks() {
		// Each "n" row needs fields 1 to 4. Rank r fills result[4r] to result[4r+3]; for example n
		// = 6 reads row 1, field 3.
		String ranks[][] = rows( "n" );
		String result[] = new String[ ranks.length * 4 ];
		for ( int n = 0; n < result.length; ++n ) {
			result[ n ] = ranks[ n / 4 ][ n % 4 + 1 ];
		}
		return result;
	}

	/** Credits lines. */
	public final String[] credits() {
		String credits[][] = rows( "t" );
		Vector texts = new Vector();
		for ( int n = 0; n < credits.length; ++n ) {
			texts.addElement( credits[ n ][ 1 ] );
		}
		return wrap( texts );
	}

	/** High-score lines from the records of closed cases, best scores first. */
	public final String[] highScores() {
		Vector records = game.investigation.records, sorted = new Vector(), texts = new Vector();
		for ( int n = 0; n < records.size(); ++n ) {
			int record[] = (int[]) records.elementAt( n ), at = 0;
			// Insertion sort on field 1, highest first. With >=, a record goes after earlier
			// records with the same score, so ties keep their order.
			while ( at < sorted.size() && ( (int[]) sorted.elementAt( at ) )[ 1 ] >= record[ 1 ] ) {
				++at;
			}
			sorted.insertElementAt( record, at );
		}
		for ( int n = 0; n < sorted.size(); ++n ) {
			int record[] = (int[]) sorted.elementAt( n );
			texts.addElement( textRenderer.format( strings[ 59 ], new String[] {
					String.valueOf( n + 1 ), String.valueOf( record[ 1 ] ), strings[ record[ 0 ] == 1 ? 57 : 58 ] } ) );
		}
		// With no records, a single line strings[60] is shown.
		if ( texts.size() == 0 ) {
			texts.addElement( strings[ 60 ] );
		}
		return wrap( texts );
	}

	private String[] wrap( Vector texts ) {
		Vector lines = new Vector();
		for ( int n = 0; n < texts.size(); ++n ) {
			// Each text is wrapped to 160 pixels and its lines are added in order.
			// setTextRenderer() must have been called first.
			String wrapped[] = textRenderer.wrap( (String) texts.elementAt( n ), 160, (byte) 1 );
			for ( int i = 0; i < wrapped.length; ++i ) {
				lines.addElement( wrapped[ i ] );
			}
		}
		String result[] = new String[ lines.size() ];
		lines.copyInto( result );
		return result;
	}

	/** Loads "/name.png"; a missing picture throws. */
	public final Image image( String name ) {
		try {
			return Image.createImage( "/" + name + ".png" );
		} catch ( java.io.IOException e ) {
			// The checked IOException becomes an unchecked exception carrying the picture name.
			throw new RuntimeException( name );
		}
	}

	/** The second splash. */
	public final Image secondSplash() {
		return image( "psp" );
	}

	/** The 16 icons. */
	public final Image[] icons() {
		return pictures( "i", 16 );
	}

	/** The person sprite sheet: 47x29 body frames, then 15x18 figure frames at y 29. */
	public final Image peopleSprites() {
		return image( "people" );
	}

	/** The map. */
	public final Image map() {
		return image( "map" );
	}

	/** Place picture n. */
	public final Image placePicture( int n ) {
		return image( "p" + n );
	}

	/** The game-menu icons. */
	public final Image[] menuIcons() {
		return pictures( "m", 5 );
	}

	private Image[] pictures( String prefix, int count ) {
		Image result[] = new Image[ count ];
		for ( int n = 0; n < count; ++n ) {
			result[ n ] = image( prefix + n );
		}
		return result;
	}
}
