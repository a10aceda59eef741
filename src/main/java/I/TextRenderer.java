package I;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Text renderer on the MIDP system fonts. */
public class TextRenderer {

	/** Row height: the font's height, but no more than the 10 pixels the screens lay their rows out by. */
	public int height;
	private Font font;
	private int color;

	public TextRenderer( Resources resources ) {
		setFont( (byte) 1 );
	}

	/** Font 1 and 3 are light text for dark panels (3 the larger), 2 is dark text for light ones. */
	public final void setFont( byte f ) {
		// Only font 3 is bold and medium. Every other value gives small plain text.
		font = Font.getFont( Font.FACE_PROPORTIONAL, f == 3 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
				f == 3 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL );
		color = f == 2 ? 0x112233 : 0xeeeeee;
		// Capped so rows stay 10 pixels apart on devices with taller fonts.
		height = Math.min( font.getHeight(), 10 );
	}

	public final int stringWidth( String s ) {
		return font.stringWidth( s );
	}

	public final void drawString( String s, int x, int y, boolean b, Graphics g ) {
		g.setFont( font );
		g.setColor( color );
		// A taller font is centred on its row.
		g.drawString( s, x, y - ( font.getHeight() - height ) / 2, Graphics.TOP | Graphics.LEFT );
	}

	public final Image createImage( String s, int bg, int w, int h, int anchor ) {
		// -1 sizes the image to the text.
		if ( w == -1 ) {
			w = stringWidth( s );
		}
		Image image = Image.createImage( w, h );
		Graphics g = image.getGraphics();
		g.setColor( bg );
		g.fillRect( 0, 0, w, h );
		int x = 0;
		if ( ( anchor & Graphics.HCENTER ) != 0 ) {
			x = ( w - stringWidth( s ) ) / 2;
		} else if ( anchor == Graphics.LEFT ) {
			x = 4;
		}
		// Centred vertically: h 16 and height 10 give y 3.
		drawString( s, x, ( h - height ) / 2, false, g );
		return image;
	}

	/** Wraps text at spaces and line breaks into lines no wider than width. */
	public final String[] wrap( String text, int width, byte f ) {
		// The chosen font stays set after wrapping.
		setFont( f );
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int start = 0;
		int length = text.length();
		for ( int i = 0; i <= length; ++i ) {
			// A line break past the end flushes the last word and line, so empty text gives one
			// empty line.
			char c = i < length ? text.charAt( i ) : '\n';
			if ( c != ' ' && c != '\n' ) {
				continue;
			}
			String word = text.substring( start, i );
			start = i + 1;
			// A word wider than width still fills a line alone, because words are never split.
			if ( line.length() > 0 && stringWidth( line.toString() + " " + word ) > width ) {
				lines.addElement( line.toString() );
				line.setLength( 0 );
			}
			if ( line.length() > 0 ) {
				line.append( ' ' );
			}
			line.append( word );
			if ( c == '\n' ) {
				lines.addElement( line.toString() );
				line.setLength( 0 );
			}
		}
		String result[] = new String[ lines.size() ];
		lines.copyInto( result );
		return result;
	}

	/** s, or s cut and ended with tail so that it fits in width. */
	public final String truncate( String s, int width, String tail ) {
		if ( stringWidth( s ) <= width ) {
			return s;
		}
		int end = s.length();
		// end can reach 0, which leaves only tail.
		while ( end > 0 && stringWidth( s.substring( 0, end ) + tail ) > width ) {
			--end;
		}
		return s.substring( 0, end ) + tail;
	}

	/** template with {0}, {1} ... replaced by values. */
	public final String format( String template, String values[] ) {
		StringBuffer text = new StringBuffer( template );
		for ( int n = 0; n < values.length; ++n ) {
			String key = "{" + n + "}";
			int at = 0;
			while ( ( at = text.toString().indexOf( key, at ) ) >= 0 ) {
				text.delete( at, at + key.length() );
				text.insert( at, values[ n ] );
				// Skipping past the inserted value keeps it from being searched again for the same
				// key.
				at += values[ n ].length();
			}
		}
		return text.toString();
	}
}
