/*
 * Runs a fixed-size 176×176 J2ME game screen as a small state machine. On its first call, run()
 * shows two splash images and then does one loading step per frame until loading ends. After that
 * it loops, calling updateState and repainting, until the state becomes STATE_EXIT. Key presses
 * and commands arrive on the event thread through setPendingKey, setPendingAction and
 * commandAction, and handleInput consumes them once per frame. Screen changes go through
 * resetState, which parks the machine in STATE_NULL so that the next switch applies nextState.
 * Painting is driven by the dirty bit flags, and each screen does its setup once, guarded by the
 * loaded flag.
 */
package I;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ng.CrimeScene;

/**
 * Acts as the Runnable that drives the frame loop and as the CommandListener of the canvas, so
 * commands land in commandAction.
 */
public class Game implements Runnable, CommandListener {
	
	private final CrimeScene		crimeScene;
	public final C.GameCanvas			canvas;
	public Resources					resources;
	public TextRenderer				textRenderer;
	public Investigation				investigation;
	public SubScreen					subScreen;
	public Z.Sound				sound;

	/**
	 * frameDelay is the target frame length in milliseconds; sleepTime is the part of it left
	 * after a frame's work.
	 */
	private int							frameDelay, sleepTime;
	
	public boolean						started;
	/**
	 * Bit flags: 1 means the background and header need redrawing, 2 means the content panel does;
	 * each is cleared by XOR once drawn.
	 */
	private int							dirty;
    
    /**
     * scrollDir is -1, 0 or 1, set by UP or DOWN and consumed by the next paint; scrollOffset is
     * the text offset in pixels.
     */
    public byte							scrollDir;
    public int							scrollOffset;
    public String						lines[];
    
    /**
     * Index into itemNames of the highlighted menu entry.
     */
    private int							selected;
    public String						itemNames[];
    public Image                        titles[];
    private Image                       titleImage;
    
    /**
     * Panel rectangle for the menu, credits, high-score and info screens; on the title screen boxX
     * and boxY place the title image.
     */
    private int							boxX, boxY, boxW, boxH;
    
	/**
	 * Raw key codes stored by the event thread; 0 means none is waiting.
	 */
	private int							pendingKey, pendingAction;
	protected Command					pendingCommand;
	public long							lastFrameTime;
	/**
	 * Guards the pending key and command, and is the monitor the frame loop waits on, so notifyAll
	 * from input wakes the loop early.
	 */
	private Object 						lock = new Object();	
	protected Image 					background;
	/**
	 * Equals the number of loading steps that run before loadStep reports done, so the bar fills
	 * at step 14.
	 */
	private final int					maxProgress;
	public int							loadIndex;
	/**
	 * While state is STATE_NULL, updateState copies nextState into it.
	 */
	private byte						state, nextState;
	/**
	 * True once the current screen's one-time setup has run; while false, paintScreen draws
	 * drawScreen instead of the state's own view.
	 */
	private boolean						loaded;
	/**
	 * Slots 0 to 15 come from resources.icons(), and slot 16 holds a rendered text image; the
	 * scroll bar draws slots 0 and 1 as its arrows.
	 */
	public Image						images[];
	public Command						exitCommand, backCommand, skipCommand, retryCommand, helpCommand, okCommand, selectCommand, nextCommand, startCommand;
	
	public Game(CrimeScene crimeScene) {
		this.crimeScene = crimeScene;
		try {
			// A missing or non-numeric property makes parseInt throw, so the frame length falls
			// back to 50 ms.
			frameDelay = Integer.parseInt(crimeScene.getAppProperty("Speed-factor"));
		} catch (Exception e) {
			frameDelay = 50;
		}
		
		canvas = new C.GameCanvas(this);
		canvas.setCommandListener(this);
		maxProgress = 14;
		// With state STATE_NULL and loaded false, paintScreen draws nothing until run() moves to
		// the splash.
		state = STATE_NULL;
		CrimeScene.display.setCurrent(canvas);
	}

	/**
	 * Needs resources, since every label comes from resources.strings, so it runs at loading step
	 * 8. OK-type commands get priority 1, and BACK and EXIT get priority 2.
	 */
	private void initCommands() {
    	canvas.createBuffer();
    	subScreen = new SubScreen(this);
    	okCommand     = new Command(resources.strings[4],     Command.OK,   1);
		selectCommand = new Command(resources.strings[8],    Command.OK,   1);
		nextCommand   = new Command(resources.strings[9],   Command.OK,   1);
		startCommand  = new Command(resources.strings[11],  Command.OK,   1);
    	backCommand   = new Command(resources.strings[6],   Command.BACK, 2);
		skipCommand   = new Command(resources.strings[7],   Command.BACK, 2);
		exitCommand   = new Command(resources.strings[5],   Command.EXIT, 2);
		retryCommand  = new Command(resources.strings[10],  Command.BACK, 2);
		helpCommand  = new Command(resources.strings[12],  Command.BACK, 2);
	}
	
	public final void run() {
		// Only the first call does the splash and creates resources; a later call goes straight to
		// the frame loop.
		if ( started == false ) {
			resources = new Resources(this);
			dirty |= 1;    		
			
			started = true;
			
			dirty |= 2;
			
			// Set so that paintScreen uses the per-state switch, which draws the splash and then
			// the progress bar.
			loaded = true;
			state = STATE_SPLASH;
			try {
				// Shows the "dsp" image for 2 seconds; if loading it throws, the wait is skipped.
				background = resources.image( "dsp" );
				canvas.repaint();
				canvas.serviceRepaints();
				Thread.sleep( 2000 );
				dirty |= 1;
			} catch ( Exception e ) {}    		

    		background = resources.secondSplash();
    		canvas.repaint();
    		canvas.serviceRepaints(); 
			try {
				Thread.sleep( 1000 );
			} catch ( Exception e ) {}
			dirty |= 1;
			// From here, each frame of the loop runs one loadStep in updateState.
			state = STATE_INIT;
    		
			try {
				// The menu background; if this throws, background keeps the second splash image.
				background = resources.image( "sp" );
			} catch ( Exception e ) {
				e.printStackTrace();
			} 
		} 
		
		while ( state != STATE_EXIT ) {
			lastFrameTime = System.currentTimeMillis();
			
			// Only refresh the screen if the canvas is visible!
			if ( canvas.isShown() ) {
		   		try {
		   			// Exceptions are printed, so one bad frame does not end the loop.
		   			updateState();
		   		} catch ( Exception e ) {
		   			e.printStackTrace();
		   		} 
				canvas.repaint(); 
				canvas.serviceRepaints();
			}
			
			synchronized ( lock ) {
				try {
					// Example: with frameDelay 50 and 12 ms spent on the frame, it waits up to 38
					// ms. A frame longer than frameDelay does not wait at all.
					sleepTime = frameDelay - (int) ( System.currentTimeMillis() - lastFrameTime );
					if ( sleepTime > 0 ) {
						lock.wait( sleepTime );
					}
				} catch ( Exception e ) {}
			}
		}
		
		// Reached only after handleInput sets STATE_EXIT from the exit command.
		crimeScene.exit();        
	}

	/** Performs one loading step; returns true once everything is loaded. */
	private boolean loadStep() {
		boolean done = false;
		// loadIndex is incremented first, so the first call runs case 1 and the fifteenth reaches
		// default, which reports done. Steps 1 and 13 do nothing except advance the bar. One step
		// runs per frame, so the bar repaints between steps.
		switch ( ++loadIndex ) {
			case 1: 
			case 13:
			break;
			
			case 2: {
				resources.load( 0 );
				break;
			}
			case 3: {	
				resources.load( 1 );
				break;
			}
			case 4: { 
				resources.load( 2 );
				break;
			}
			case 5: {
				resources.load( 3 );
				break;
			}
			case 6: { 
				// Later steps use textRenderer, investigation and the commands, so this order must hold: 6
				// before 10, 12 and 14, and 8 before any state that adds commands.
				textRenderer = new TextRenderer( resources );
				break;
			}
			case 7: {
				investigation = new Investigation( this );
				break;
			}
			case 8: {
				initCommands();
				break;
			}
			case 9: {
				sound = new Z.Sound();
				break;
			}
			case 10: {
				resources.setTextRenderer(textRenderer);
				break;
			}
			case 11: {
				// Sized 17 because slot 16 is filled by step 12. Only 16 entries are copied from
				// resources.icons(); that array must hold at least 16 or arraycopy throws.
				images = new Image[17];
				System.arraycopy(resources.icons(), 0, images, 0, 16);
				break;
			}
			case 12: {
				// Renders strings[39] in font 2 into images[16], one pixel wider and two pixels
				// taller than the text; drawScreen centres it.
				String s = resources.strings[39];
				textRenderer.setFont((byte) 2);
				int x = textRenderer.stringWidth(s) + 1;
				int y = textRenderer.height + 2;
				images[16] = textRenderer.createImage(s, 0x999988, x, y, Graphics.HCENTER);
				
				break;
			}
			case 14: {
				textRenderer.setFont((byte) 1);
				String s = resources.strings[40];
				int x = textRenderer.stringWidth(s) + 1;
				int y = textRenderer.height + 2;
				// Two renderings of strings[40] in different fonts and colours share one size;
				// STATE_TITLE alternates between them.
				titles = new Image[2];
				titles[0] = textRenderer.createImage(s, 0x333333, x, y, Graphics.HCENTER);
				textRenderer.setFont((byte) 2);
				titles[1] = textRenderer.createImage(s, 0xcccccc, x, y, Graphics.HCENTER);
				// Places the title 18 px above the bottom and centres it; for example, a width of
				// 101 gives boxX (176-101)/2 = 37.
				boxY = 176 - y - 18;
				boxX = (176 - x) / 2;
				break;
			}
			default: {
				done = true;
				resources.endLoading();
			}
		}
		
		return done;
	}

	private void setTitle(String text) {
		textRenderer.setFont((byte) 1);
		int textWidth = textRenderer.stringWidth(text);
		// Builds the header caption that drawHeader centres in its bar; the image is exactly as
		// wide as the text.
		titleImage = textRenderer.createImage(text, 0x334466, textWidth, textRenderer.height, 0);
	}

	private void selectItem(int index) {
    	selected = index;
    	// Flags the content so the menu is redrawn with the new highlight.
    	dirty |= 2;
    }

	private final void handleInput() {
		// Each key and command is taken and cleared under the lock before it is handled, so one
		// that the event thread sets meanwhile waits for the next frame instead of being cleared.
		int key;
		synchronized ( lock ) {
			key = pendingKey;
			pendingKey = 0;
		}
		// key pressed?
		if ( key != 0 ) {

			// translate pressed key to game action
			int action = canvas.getGameAction( key );                 

			switch ( state ) {

			case STATE_TITLE:        
				// The title screen reacts only to the 5 key, and ignores game actions.
				if ( key == Canvas.KEY_NUM5 ) {
					goToMenu();
				}            
				break;

			case STATE_CHOOSE_ACTION: {
				int itemIndex = selected;

				if ( action == Canvas.UP ) {
					// Wraps around: UP from the first item goes to the last, and DOWN uses modulo,
					// so with 4 items DOWN from index 3 goes to 0.
					if ( itemIndex == 0 ) {
						itemIndex = itemNames.length - 1;
					} else {
						--itemIndex;
					}
					selectItem( itemIndex );
				} else if ( action == Canvas.DOWN ) {
					selectItem( ( itemIndex + 1 ) % itemNames.length );

				} else if ( action == Canvas.FIRE ) {
					// The pendingCommand set here is read further down in this same call, so FIRE
					// acts like the default command within the same frame.
					pendingCommand = getDefaultCommand();
                }
				break;
			}

			case STATE_CREDITS:
			case STATE_HIGH_SCORES:         
				if ( action == Canvas.UP ) {
					// Only records the direction; paintScreen moves the text by half a window and
					// resets scrollDir.
					scrollDir = -1;
				} else if ( action == Canvas.DOWN ) {
					scrollDir = 1;
				}
				break;

			case STATE_INFO:
				if ( action == Canvas.FIRE ) {
					pendingCommand = getDefaultCommand();
				}
				break;

			case STATE_SUBSCREEN:
				subScreen.keyPressed( action );
				break;
			}
		}

		// Repeated keys are forwarded only in the subscreen, mapped to a game action the same way
		// as presses.
		if ( pendingAction != 0 && state == STATE_SUBSCREEN ) {
			subScreen.keyRepeated( canvas.getGameAction( pendingAction ) );
			pendingAction = 0;
		}

		// command pressed?
		final Command command;
		synchronized ( lock ) {
			command = pendingCommand;
			pendingCommand = null;
		}
		if ( command != null ) {         
			// Commands are matched by identity against the objects made in initCommands.
			if ( command == exitCommand ) {
				state = STATE_EXIT;
			} else if ( command == okCommand ) {
				if ( state == STATE_CHOOSE_ACTION ) {
					final String name = itemNames[ selected ];
					// The chosen entry is identified by comparing its label with the resource
					// strings, since itemNames holds only labels.
					if ( name.equals( resources.strings[0] ) ) {
						goToSubScreen();
					} else if ( name.equals( resources.strings[1] ) ) {
						goToInfo();
					} else if ( name.equals( resources.strings[2] ) ) {
						goToCredits();
					} else if ( name.equals( resources.strings[3] ) ) {
						goToHighScores();
					} else if ( name.equals( resources.strings[75] ) ) {
						// Toggles the sound flag and calls sound.stop() or sound.play() to match,
						// then redraws the menu.
						Investigation.soundOn = ! Investigation.soundOn;
						if ( ! Investigation.soundOn ) {
							sound.stop();
						} else {
							sound.play();
						}
						dirty |= 2;
					}
				} else if ( state == STATE_SUBSCREEN ) {
					subScreen.confirm();
				}
			} else if ( command == backCommand ) {
				if ( state == STATE_CREDITS
						|| state == STATE_HIGH_SCORES ) {
					goToMenu();
				} else if ( state == STATE_SUBSCREEN ) {
					subScreen.back();
				}
			} else if ( command == retryCommand ) {
				if ( state == STATE_INFO ) {
					goToMenu();
				}
			} else if ( command == nextCommand ) {
				if ( state == STATE_INFO ) {
					// Leaving the info screen with nextCommand resets the investigation with false
					// before opening the subscreen.
					investigation.reset( false );
					goToSubScreen();
				} else if ( state == STATE_SUBSCREEN ) {
					subScreen.confirm();
				}
			} else if ( command == selectCommand
					||  command == startCommand ) {
				// Select and start are forwarded to the subscreen whatever the current state is.
				subScreen.confirm();
			} else if ( command == helpCommand
					|| command == skipCommand ) {
				subScreen.back();
			}                
		}
	}

	private final void updateState() {    	
		// Input runs first, so a transition it starts through resetState is completed by the
		// STATE_NULL case below in the same frame.
		handleInput();

		switch ( state ) {
		case STATE_NULL:
			state = nextState;
			break;
    	
    	case STATE_INIT: {
    		if ( loadStep() ) {
				// Loading is finished; flag bit 1 so the title screen repaints its whole
				// background.
				state = STATE_TITLE; 
				dirty |= 1;
			}
        	break;
    	}
    	
		case STATE_MENU_OPEN: {
			// The first frame builds the menu; later frames grow the panel until it reaches full
			// size.
			if ( ! loaded ) {
				sound.play();
				setTitle( resources.strings[23] );
				int nbrActions = 3;
				int i = nbrActions;
				if ( investigation.hasSavedCase ) {
					nbrActions++;
				}
				if ( sound.isAvailable() ) {
					nbrActions++;
					i++;
				}
				
				itemNames = new String[ nbrActions ];
				textRenderer.setFont((byte) 1);
				if ( investigation.hasSavedCase ) {itemNames[ 0 ] = resources.strings[0];}
				// The i-- indexing fills the three fixed items from the end of the array, leaving
				// slot 0 for strings[0] when investigation.hasSavedCase is set. The sound item also goes in the last slot
				// when sound.isAvailable() is set. Example: a saved case and sound gives nbrActions 5 and i 4,
				// so the fixed items land in 1, 2 and 3, and the sound item in 4. Without a saved case it
				// gives indices 0, 1 and 2, with the sound item in 3.
				itemNames[ nbrActions - ( i-- ) ] = resources.strings[1];
				itemNames[ nbrActions - ( i-- ) ] = resources.strings[2];
				itemNames[ nbrActions - ( i-- ) ] = resources.strings[3];
				if ( sound.isAvailable() ) {
					itemNames[ nbrActions-1 ] = resources.strings[75];
					// Two extra images past the items, rendered from strings[76] and strings[77],
					// show the sound on and off states; drawMenu picks them by counting back from
					// the end of titles.
					titles = new Image[nbrActions + 2];
					titles[nbrActions] = textRenderer.createImage(resources.strings[76], 0x112233, -1, 20, 0);
					titles[nbrActions+1] = textRenderer.createImage(resources.strings[77], 0x112233, -1, 20, 0);
				} else {
					titles = new Image[nbrActions];
				}
				for ( i = 0; i < itemNames.length; ++i ) {
					// Each label is pre-rendered at 160×20 and drawn only as the highlighted row.
					titles[i] = textRenderer.createImage( itemNames[i], 0x112233, 160, 20, Graphics.LEFT );
				}

				selectItem( 0 );      		

    			// The panel starts empty (boxW and boxH both 0), centred on the point (88, 95).
    			boxX = 88; boxY = 95;             	
                boxW = ( 88 - boxX ) * 2;
        		boxH = ( 95 - boxY ) * 2;
        		if ( background == null ) {
        			background = resources.image( "sp" );
        		}
				loaded = true;
			} else {
				// grow the menu panel until it reaches its full size
				boolean busy = false;

				// Each frame grows the panel by 2 px on every side. The width takes 42 frames to
				// reach 168, with boxX ending at 4, and the height takes 33 frames to reach 132,
				// with boxY ending at 29.
				if ( boxW < 168 ) {
					boxX -= 2;
					boxW = ( 88 - boxX ) * 2;
					busy = true;
				}

				if ( boxH < 132 ) {
					boxY -= 2;
					boxH = ( 95 - boxY ) * 2;
					busy = true;
				}
				if ( ! busy ) {
					// The menu becomes interactive, and its commands are added, only after both
					// dimensions stop growing.
					state = STATE_CHOOSE_ACTION;
					updateCommands(); 
				}

				dirty |= 2;
			}      	
			break;
		}
		case STATE_CREDITS: {
			if ( ! loaded ) {
				setTitle( resources.strings[24] );
				// Credits and high scores reuse the full-size panel geometry left behind by the
				// menu opening.
				lines = resources.credits();  
				updateCommands();        
				loaded = true;
			}
			break;
		}
		case STATE_HIGH_SCORES: {
			if ( ! loaded ) {
				setTitle( resources.strings[25] );
				lines = resources.highScores();  
				updateCommands();        
				loaded = true;
			}
			break;
		}
    	case STATE_INFO: {
    		if ( ! loaded ) {
    			if ( investigation.hasSavedCase ) {
    				setTitle( resources.strings[23] );
    				// Wraps strings[41] to 159 px using font 2.
    				lines = textRenderer.wrap( 
    	                    resources.strings[41],
    	                    159,
    						(byte) 2);              
    				updateCommands();        
    				loaded = true;
    			} else {
    				// Without a saved case the info screen is skipped and the subscreen opens directly.
    				goToSubScreen();
    			}
    		}
    		break;
		}

		case STATE_SUBSCREEN: { 
			if ( ! loaded ) {
				// start() runs on the first frame of the subscreen, and update() on every frame
				// after that.
				subScreen.start();
				loaded = true;
			} else {
				subScreen.update();
			}
			break;
		}
		}
    }

	public final void paintScreen( Graphics g ) {
		// After a transition, the first paint comes before the screen's setup. For example,
		// choosing credits paints one frame of drawScreen before the next updateState loads the
		// lines.
		if ( ! loaded ) {
			if ( state != STATE_NULL ) {
				drawScreen( g );
			}
		} else {
	    	switch ( state ) {
			case STATE_SPLASH: {
				drawBackground( 0, 0, 176, 176, g );
				break;
			}
	    		
	    	case STATE_INIT:{
	    		drawHeader( g );
	    		drawBar(
	    			38, 
					152, 
					100, 
					loadIndex, 
					maxProgress, 
					g );
	    		break;
	    	}
	    	
	    	case STATE_TITLE: {  
	    		drawHeader( g );
	        	// Alternates every 400 ms: for example, lastFrameTime 1250 gives 1250 % 800 = 450,
	        	// which selects titles[1].
	        	g.drawImage( titles[ (lastFrameTime % 800 < 400) ? 0 : 1 ], boxX, boxY, Graphics.TOP | Graphics.LEFT );
	        	break;
	    	}
	
	    	case STATE_MENU_OPEN:
	    	case STATE_CHOOSE_ACTION:
	    	case STATE_RESERVED: {
	    		drawHeader( g );
	
	    		if ( ( dirty & 2 ) != 0 ) {        	
	    			drawMenu( g );                
	
	    			// XOR clears bit 2 here, since the if has just shown that it is set.
	    			dirty ^= 2;
	    		}        	
	    		break;
	    	}
	
	    	// credits and information screens use text scrolling functionality.
	    	case STATE_CREDITS:
	    	case STATE_HIGH_SCORES:
	    	case STATE_INFO: {         
	    		drawHeader( g );
	    		
	    		if ( ( ( dirty & 2 ) != 0 || scrollDir != 0 ) ) {        	
	    			// The window is 12 lines high and each scroll moves half of it. For example, a
	    			// line height of 10 gives a window of 120 and steps of 60.
	    			final int windowHeight = textRenderer.height * 12; 
	
	    			final int scrollStep = windowHeight / 2;
	    			scrollOffset += scrollDir * scrollStep;
	    			scrollDir = 0;
	    			drawPanel( g );	    	    	
	    			textRenderer.setFont( (byte) 1 );
	    			
	    			final int textHeight = lines.length * textRenderer.height; 
	    			// The returned offset is clamped by drawScrollingText and stored back, so
	    			// scrolling past either end is undone.
	    			scrollOffset = drawScrollingText(
	    				lines,    				 				                  
	    				8,
	    				35,
	    				160,
	    				windowHeight,
	    				Graphics.HCENTER,
	    				g,
	    				scrollOffset,
	    				scrollStep,
	    				textHeight );
	    			// The range is the hidden text height; when the text fits, the range is not
	    			// positive and no thumb is drawn.
	    			drawScrollBar(
	    				scrollOffset,
	    				textHeight - windowHeight,
	    				169,
	    				29,
	    				132,
						g, 0x999999 );
	
	    			dirty ^= 2;
	    		}
	    		break;          
			}
	    	case STATE_SUBSCREEN:
	    		subScreen.paint( g );
	    		break;
	    	}
		}
    }

	private final void drawPanel( final Graphics g ) {
		// drawBackground sets the clip to the panel rectangle before drawing into it.
		drawBackground( boxX, boxY, boxW, boxH, g );

		canvas.fillRect( 
				0x334466, 
				boxX, 
				boxY, 
				boxW, 
				boxH, 
				g );
		g.setColor( 0xaaaaaa );
		// Width and height minus 1 keep the outline inside the w×h area.
		g.drawRect( boxX, boxY, boxW - 1, boxH - 1 );        	
	}

	/**
	 * Draw the current menu.
	 */
	private final void drawMenu( Graphics g ) {
		drawPanel( g );
		textRenderer.setFont( (byte) 3 );

		// Centres unselected text in its 20 px row, and rows are 22 px apart starting at y 35; for
		// example, a text height of 14 gives an offset of 3.
		final int offsetY = ( 20 - textRenderer.height ) / 2;
		int itemY = 35;

		for ( int i = 0; i < itemNames.length; ++i ) {        	   	
			if ( selected == i ) {
				g.drawImage(titles[ i ], 8, itemY, Graphics.TOP | Graphics.LEFT);
				
				// sound item shows its on/off state
				if (sound.isAvailable() && i == (itemNames.length-1)) {
					// Investigation.soundOn true picks titles[length-2], the strings[76] image; false picks the last
					// image, from strings[77].
					g.drawImage(titles[titles.length - (Investigation.soundOn ? 2 : 1)], 168 - 4, itemY, Graphics.RIGHT | Graphics.TOP);
				}
			} else {
				textRenderer.drawString( itemNames[ i ], 12, itemY + offsetY, true, g );
			}
			
			itemY += 22;
		}
	}            

	public final void drawScreen(Graphics g)
	{
		// background
		drawBackground(0,0, 176, 176, g);

		// border
        drawBorder(g);
		// Centres the loading text image; for example, a width of 81 gives x (176-81)/2 = 47.
		g.drawImage(images[16], (176-images[16].getWidth()) / 2, (176-images[16].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}

    public final void drawBorder(Graphics g) {
        g.setColor(0);
        g.drawRect(0, 0, 175, 175);
	}
	
	private final void drawHeader( Graphics g ) {
		// Everything here runs only while bit 1 is set, and the whole 176×176 background is
		// repainted.
		if ( ( dirty & 1 ) != 0 ) {
            drawBackground( 0, 0, 176, 176, g );
			if ( ! ( 
					state == STATE_INIT
					|| state == STATE_TITLE ) ) {
				// A 20 px bar at y 5 with the caption centred; titleImage comes from setTitle,
				// which each screen's setup calls before this is reached.
				final int y = 5, height = 20, x = ( 176 - titleImage.getWidth() ) / 2, titleY = y + ( height - textRenderer.height ) / 2;

				g.setColor( 0x334466 );
				g.fillRect( 0, y, 176, height );
                g.setColor( 0 );
                g.drawLine( 0, y, 176, y );
                g.drawLine( 0, y+height-1, 176, y+height-1 );
				g.drawImage( titleImage, x, titleY, Graphics.TOP | Graphics.LEFT );
			}
            drawBorder(g);
			// Clears bit 1, which the enclosing if has shown to be set.
			dirty ^= 1;
		}        	
	}

	public final void drawBackground(final int x, final int y, final int w, final int h, Graphics g) {
		// The clip limits this drawing to the given region, so callers can refresh just part of
		// the screen.
		g.setClip( x, y, w, h );
		switch ( state ) {                
			case STATE_SPLASH: {
				g.setColor( 0x00FFFFFF );
		        g.fillRect( 0, 0, 176, 176 );        	
            	if ( background != null ) {
            		// In the splash, the image is centred horizontally and vertically centred on y
            		// 88, over white.
            		g.drawImage( background, (176-background.getWidth()) / 2, 176 / 2, Graphics.VCENTER | Graphics.LEFT );
            	}

            	break;
			}

		default: {
			if ( background != null ) {
	            g.drawImage( background, 0, 0, Graphics.TOP | Graphics.LEFT );
            } else {
            	g.setColor( 0x999988 );
            	g.fillRect( 0, 0, 176, 176 );
            }
				break;
		}
		}
	}

    public final void drawBar( final int x, final int y, final int w, final int p, final int maxProgress, final Graphics g ) {
        final int height = 5;
    	g.setClip( x, y, w, height );
        g.clipRect( x, y, w, height );        
        g.setColor( 0xFFFFFF );
        g.drawRect( x, y, w, height );
        
    	if ( p > 0 ) {
    		// The fill is proportional with integer division: for example, p 7 of 14 on a width of
    		// 100 fills 50 px.
    		g.fillRect( x, y, ( p * w / maxProgress ), height );
    	}        
    }
	
    /** Draw text and return the current y-offset. */
    public final int drawTextColumn( String[] lines, final int x, final int y, int width, int height, final int anchor, final Graphics g, int yOffset ) {
        // Advances the offset by one pixel per call and resets it to 0 once the text has scrolled
        // past. For example, 10 lines of height 10 in a 50 px window reset when the offset reaches
        // 130.
        yOffset = yOffset - lines.length * textRenderer.height + textRenderer.height + textRenderer.height - height >= 0 ? 0 : yOffset + 1;
        int textX = x;
        // The first line starts at the bottom of the area and moves up as yOffset grows. Only
        // lines strictly between y and maxY are drawn.
        int textY = y + height - textRenderer.height - yOffset;
        final int maxY = y + height - textRenderer.height;
        String line;
        for ( int i = 0; i < lines.length; ++i ) { 
			line = lines[ i ];
            if ( textY > y && textY < maxY ) {
                if ( anchor == Graphics.RIGHT ) {
                    textX = width - textRenderer.stringWidth( line );
                } else if ( anchor == Graphics.HCENTER ) {
                    textX = x + ( width - textRenderer.stringWidth( line ) ) / 2;
                }
                textRenderer.drawString( line, textX, textY, false, g );
            }
            textY += textRenderer.height;
        }

        return yOffset;
    }

	/** Draw text and return the current y-offset. */
	public final int drawScrollingText(
			String[] lines, 
			final int x, 
			final int y, 
			final int width, 
			final int height, 
			final int anchor, 
			final Graphics g, 
			final int yOffset, 
			final int scrollAmount, 
			final int total ) {
        
        // save the current clipping area
        final int prevClipX = g.getClipX();
        final int prevClipY = g.getClipY();
        final int prevClipWidth = g.getClipWidth();
        final int prevClipHeight = g.getClipHeight();

        int textX = x;
        // Clamps the offset. It is 0 when negative or when the text fits; otherwise, if less than
        // one step of text remains, it steps back. For example, with a total of 300, a height of
        // 120 and a step of 60, an offset of 240 becomes 180, and -60 becomes 0.
        int modYOffset = yOffset >= 0 && total > height ? total - yOffset <= scrollAmount ? yOffset - scrollAmount : yOffset : 0;
        int textY = y - modYOffset;

        // set the clipping area for the text
        g.setClip( x - 1, y, width + 2, height );
        for ( int i = 0; i < lines.length; ++i ) { 
            final String line = lines[ i ];
			// anchor the text according to the provided anchor value
			if ( anchor == Graphics.RIGHT ) {
			    textX = width - textRenderer.stringWidth( line );
			} else if ( anchor == Graphics.HCENTER ) {
			    textX = x + ( width - textRenderer.stringWidth( line ) ) / 2;
			}
				
			// draw the current line on screen
			textRenderer.drawString( 
                line, 
                textX, 
                textY, 
                true,
				g );
			textY += textRenderer.height;
		}
		
        // restore the previous clipping area
		g.setClip( prevClipX, prevClipY, prevClipWidth, prevClipHeight );
		
		return modYOffset;
	}

	public final void drawScrollBar(
			int amount, 
			final int range, 
			final int x, 
			final int y, 
			final int height, 
			final Graphics g,
			final int color ) {
		final int arrowHeight = 3;
		final int rowY = y + height - arrowHeight;
		g.setColor( color );
		g.fillRect( x, y, 3, height );
		g.drawImage
		(
			images[ 0 ],
			x,
			y,
            Graphics.TOP | Graphics.LEFT
		);
		g.drawImage
		(
			images[ 1 ],
			x,
			rowY + 1,
            Graphics.TOP | Graphics.LEFT
		);	

		if ( range > 0 ) {
			// The thumb travels height minus 12 px, scaled by amount/range. For example, a height
			// of 132, an amount of 90 and a range of 180 give 120×90/180 = 60, plus 29+3, for 92.
			int position = 
						( ( height - ( arrowHeight + arrowHeight + 6 ) ) * amount * 1000 / range ) / 1000 
						+ ( y + arrowHeight );
			final int rowHeight = 3*2;
			// Keeps the 6 px thumb above the bottom arrow; with y 29 and a height of 132, rowY is
			// 158, so the thumb tops out at 152.
			if ( position + rowHeight >= rowY ) {
				position = rowY - rowHeight;
			}
			g.setColor( 0x223344 );
			g.fillRect( x, position, 3, rowHeight );
		} 
	}
	
	private final void goToInfo() {
		nextState = STATE_INFO;
		resetState();
	}
	
	private final void goToSubScreen() {
		// Sound stops before the subscreen opens; the menu setup plays it again.
		sound.stop();
		nextState = STATE_SUBSCREEN;
		resetState();
	}

	public final void goToMenu() {
		nextState = STATE_MENU_OPEN;
		resetState();
	}
	
	private final void goToHighScores() {
		nextState = STATE_HIGH_SCORES;
		resetState();
	}
	
	private final void goToCredits() {
		nextState = STATE_CREDITS;
		resetState();
	}

    /** Clears the current screen; the next update switches to nextState. */
    private void resetState() {
    	// STATE_NULL makes the next updateState switch apply nextState.
    	state = STATE_NULL;
    	lines = null;
    	scrollOffset = 0;
    	scrollDir = 0;
    	itemNames = null;
    	titles = null;
        loaded = false;
        titleImage = null;
        // Marks both the background (bit 1) and the content (bit 2) for a full redraw of the new
        // screen, and nothing else.
        dirty = 3;
        
        // Starts the next screen with none of the commands that updateCommands can add.
        removeCommands();            
    }

    public final void commandAction( final Command c, final Displayable d ) {
    	// Only one command is held, so a second one arriving before the next frame replaces the
    	// first.
    	synchronized ( lock ) {
    		pendingCommand = c;
    		lock.notifyAll();	
    	}
    }

    public final void setPendingKey( final int k ) {
    	synchronized ( lock ) {
    		pendingKey = k;
    		lock.notifyAll();	
    	}
    }

    public final void setPendingAction( final int a ) {
        // Written outside the lock; the lock is taken only to wake the frame loop.
        pendingAction = a;         

    	synchronized ( lock ) {
    		lock.notifyAll();	
    	}
    }

    public final void markDirty() {
        // Requests a full redraw of both the background and the content.
        dirty |= 3;
    }

    public final void refresh() {
        // In the subscreen, repainting is left to subScreen.markDirty(); the other screens just get a full
        // redraw.
        if ( state == STATE_SUBSCREEN ) {
			subScreen.markDirty();
        } else {
            dirty |= 3;
        }
    }

    public final void onPause() {
        // Only pauses the sound; the frame loop itself is not stopped here.
        sound.pause();
    }

    private final void updateCommands() {
    	// Adds the state's OK-type default, then its exit or back option. For example, the menu
    	// gets okCommand and exitCommand, the info screen gets nextCommand and retryCommand, and
    	// credits gets only backCommand.
    	Command c = getDefaultCommand();
    	if (c != null)
        canvas.addCommand(c);
        
        switch ( state ) {
            case STATE_CHOOSE_ACTION: {
                canvas.addCommand( exitCommand );
                break;
            }
            case STATE_CREDITS:
            case STATE_HIGH_SCORES: {
                canvas.addCommand( backCommand );
                break;
            }
            case STATE_INFO: {
                canvas.addCommand( retryCommand );
                break;
            }
        }
    }

    private final Command getDefaultCommand() {
        // Also used by handleInput, so FIRE triggers the same command as the soft key; other
        // states get null.
        Command defaultCommand = null;
        
        switch ( state ) {
            case STATE_CHOOSE_ACTION: {
                defaultCommand = okCommand;
                break;
            }
            case STATE_INFO: {
                defaultCommand = nextCommand;
                break;
            }
        }                
                
        return defaultCommand;
    }

    private final void removeCommands() {
        // These are the five commands that updateCommands can add.
        canvas.removeCommand( exitCommand );
        canvas.removeCommand( backCommand );
        canvas.removeCommand( retryCommand );
        canvas.removeCommand( okCommand );
        canvas.removeCommand( nextCommand );
    }


    /** Transition state: the next update switches to nextState. */
    private static final byte STATE_NULL         = 0;
    /** Splash screen state. */
    private static final byte STATE_SPLASH       = 1;
    /**
     * Runs loadStep once per frame while drawing the progress bar.
     */
    private static final byte STATE_INIT         = 2;
    /** Waits for key 5 after loading. */
    private static final byte STATE_TITLE     = 3;
    /** Main menu panel opening. */
    private static final byte STATE_MENU_OPEN    = 4;
    /** Main menu state. */
	private static final byte STATE_CHOOSE_ACTION= 5;
    /**
     * Painted the same way as the menu states.
     */
    private static final byte STATE_RESERVED     = 6;
    /**
     * Scrollable list screens that share one panel and scroll bar.
     */
    private static final byte STATE_CREDITS      = 7;
    private static final byte STATE_HIGH_SCORES  = 8;
    /**
     * Shows wrapped text, or opens the subscreen directly when there is no saved case.
     */
    private static final byte STATE_INFO         = 9;
    /**
     * Delegates input, update and painting to subScreen.
     */
    private static final byte STATE_SUBSCREEN    = 10;
    /**
     * Ends the frame loop, after which run() calls crimeScene.exit().
     */
    private static final byte STATE_EXIT         = 11;
}
