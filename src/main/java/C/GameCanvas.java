/*
 * Passes drawing, keys and visibility to the Game: a press sets its pending key, a repeat its
 * pending action, and showing the canvas refreshes it.
 */
package C;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import I.Game;

public class GameCanvas extends Canvas {

	final Game game;
	private Image buffer;

	public GameCanvas( Game game ) {
		this.game = game;
	}

	/** Makes the off-screen image that keeps the picture between frames. */
	public final void createBuffer() {
		buffer = Image.createImage( 176, 176 );
	}

	public final void fillRect( int color, int x, int y, int w, int h, Graphics g ) {
		g.setColor( color );
		g.fillRect( x, y, w, h );
	}

	/**
	 * Before createBuffer the game paints straight to the screen; after it, each frame is drawn
	 * into the 176x176 image, which is then copied to the screen at 0,0.
	 */
	protected void paint( Graphics g ) {
		if ( buffer == null ) {
			game.paintScreen( g );
		} else {
			game.paintScreen( buffer.getGraphics() );
			g.drawImage( buffer, 0, 0, Graphics.TOP | Graphics.LEFT );
		}
	}

	protected void keyPressed( int k ) {
		game.setPendingKey( k );
	}

	protected void keyRepeated( int k ) {
		game.setPendingAction( k );
	}

	protected void showNotify() {
		game.refresh();
	}
}
