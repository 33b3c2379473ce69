/*
 * Sets up the game and runs it: the id-to-text table loads, then the screen, the drawing buffer
 * and the context are made and the screen is shown, and run steps the context in a loop with a 30
 * ms sleep between steps. Input handlers store key bits and the pointer position under the
 * object's lock as pending state; step moves the pending bits into keysPressed and keysReleased
 * for one frame, updates the context and asks for a repaint, and endFrame clears them again.
 * consumeKey lets the game swallow an input, including the coming release of keys still held.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

///////////////////////////////////////////////////////
//
//GameCore shows the screen, keeps the input of each
//frame and runs the frame loop
//
///////////////////////////////////////////////////////
public final class GameCore implements Runnable {
	/**
	 * One bit per key, so a frame's keys combine with OR and are tested with AND.
	 */
	public static final int		KEY_UP			= 1;
	public static final int		KEY_DOWN		= 2;
	public static final int		KEY_LEFT		= 4;
	public static final int		KEY_RIGHT		= 8;
	public static final int		KEY_FIRE		= 16;
	public static final int		KEY_SOFT		= 32;

	private final GameScreen		screen;
	final GameContext				context;
	private final GraphicsContext	graphicsContext;
	private final ResourceLoader	loader			= new ResourceLoader();
	private final Hashtable			strings			= new Hashtable();
	/**
	 * Volatile so that stop, called off the loop's thread, ends the loop.
	 */
	private volatile boolean		running			= true;

	// Keys and hits arrive between frames and are taken over by the next frame.
	private int			keysDown;
	private int			pendingPressed;
	private int			pendingReleased;
	/**
	 * Keys whose next release is swallowed; consumeKey sets it for every key held at that moment.
	 */
	private int			ignoredReleases;
	int					keysPressed;
	int					keysReleased;
	int					hitX;
	int					hitY;
	boolean				pointerDown;
	/**
	 * Set by consumeKey only while the pointer is down; the next press clears it.
	 */
	boolean				hitUsed;

	public GameCore( MIDlet midlet ) {
		// Strings load first, so that texts asked for while the context sets up are found.
		loadStrings();
		screen = new GameScreen( this );
		graphicsContext = new GraphicsContext( screen.getWidth(), screen.getHeight() );
		context = new GameContext( this, screen );
		Display.getDisplay( midlet ).setCurrent( screen );
	}

	public final void run() {
		long last = System.currentTimeMillis();
		while ( running ) {
			final long now = System.currentTimeMillis();
			// dt is the real time since the last step, sleep included: a step of 10 ms plus the 30
			// ms sleep gives about 40.
			step( (int) ( now - last ) );
			last = now;
			try {
				Thread.sleep( 30 );
			} catch ( InterruptedException e ) {
				logError( e );
			}
		}
	}

	public final void stop() {
		running = false;
	}

	// The frame holds the input while it updates, so that a paint ending a frame waits for it.
	public final void step( int dt ) {
		// Copying and zeroing the pending bits under the lock means a press that arrives meanwhile
		// waits for the next frame instead of being lost.
		synchronized ( this ) {
			keysPressed = pendingPressed;
			keysReleased = pendingReleased;
			pendingPressed = 0;
			pendingReleased = 0;
			context.update( dt );
		}
		screen.requestRepaint();
	}

	public final String getString( int id ) {
		// An id missing from the table gives null.
		return (String) strings.get( new Integer( id ) );
	}

	public final GraphicsContext getGraphicsContext() {
		return graphicsContext;
	}

	public final ResourceLoader getResourceLoader() {
		return loader;
	}

	public final void drawFrame( GraphicsContext gc ) {
		context.drawScreen( gc );
	}

	public final synchronized void endFrame() {
		// Cleared after the frame so that a press or release counts for one frame only.
		keysPressed = 0;
		keysReleased = 0;
	}

	public final synchronized void keyPressed( int keyCode ) {
		final int bit = keyBit( keyCode );
		keysDown |= bit;
		pendingPressed |= bit;
	}

	public final synchronized void keyReleased( int keyCode ) {
		final int bit = keyBit( keyCode );
		keysDown &= ~bit;
		// A swallowed release clears its ignore bit, so the key's next release is reported again.
		if ( ( ignoredReleases & bit ) != 0 ) {
			ignoredReleases &= ~bit;
		} else {
			pendingReleased |= bit;
		}
	}

	// Screen pixels are halved into the game's buffer units.
	public final synchronized void pointerPressed( int x, int y ) {
		// For example a touch at 200, 90 becomes 100, 45.
		hitX = x >> 1;
		hitY = y >> 1;
		pointerDown = true;
		hitUsed = false;
	}

	public final synchronized void pointerReleased() {
		pointerDown = false;
	}

	// Forgets the pending key and hit, and the coming release of a held key.
	public final synchronized void consumeKey() {
		keysPressed = 0;
		pendingPressed = 0;
		// Keys held now will not report their release.
		ignoredReleases |= keysDown;
		hitUsed = pointerDown;
	}

	private final int keyBit( int keyCode ) {
		// Codes -6 and -7 map to the soft key before any game action is asked for.
		if ( keyCode == -6 || keyCode == -7 ) {
			return KEY_SOFT;
		}
		int action = 0;
		try {
			action = screen.getGameAction( keyCode );
		} catch ( IllegalArgumentException e ) {
			// A code with no game action gives no bit, so the key is ignored.
			return 0;
		}
		switch ( action ) {
			case Canvas.UP:		return KEY_UP;
			case Canvas.DOWN:	return KEY_DOWN;
			case Canvas.LEFT:	return KEY_LEFT;
			case Canvas.RIGHT:	return KEY_RIGHT;
			case Canvas.FIRE:	return KEY_FIRE;
			default:			return 0;
		}
	}

	// Each line of the strings table is an id, a tab and the text.
	private final void loadStrings() {
		try {
			final Vector lines = loader.readLines( "/strings.txt" );
			for ( int i = 0; i < lines.size(); i++ ) {
				final String line = (String) lines.elementAt( i );
				final int tab = line.indexOf( '\t' );
				// A line needs a non-empty id before its tab; an id that fails to parse ends the
				// loading of all later lines.
				if ( tab > 0 ) {
					strings.put( new Integer( Integer.parseInt( line.substring( 0, tab ) ) ), line.substring( tab + 1 ) );
				}
			}
		} catch ( Exception e ) {
			logError( e );
		}
	}

	public static void logError( Throwable t ) {
		if ( t == null ) {
			System.err.println( "GameCore: error" );
		} else {
			System.err.println( "GameCore: " + t );
		}
	}

	public static boolean intersects( int[] a, int[] b ) {
		// Rectangles are x, y, w, h and edges that only touch do not count: a = 0,0,10,10 and b =
		// 10,0,5,5 fail since 10 < 10 is false.
		return a[ 0 ] < b[ 0 ] + b[ 2 ] && b[ 0 ] < a[ 0 ] + a[ 2 ] && a[ 1 ] < b[ 1 ] + b[ 3 ] && b[ 1 ] < a[ 1 ] + a[ 3 ];
	}

	public static void fill( int[] array, int value ) {
		for ( int i = 0; i < array.length; i++ ) {
			array[ i ] = value;
		}
	}
}
