import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game's MIDlet once in MicroEmulator's headless 240x320 device, then gives each test a
// game of its own, driven frame by frame through the screen as the host drives it.
final class Phone {
	static final int	UP		= -1;
	static final int	DOWN	= -2;
	static final int	FIRE	= -5;
	static final int	SOFT	= -6;

	static GameMidlet	midlet;
	static GameScreen	bootScreen;

	final GameCore		core;
	final GameContext	context;
	final GameScreen	screen;

	Phone() {
		boot();
		core = new GameCore( midlet );
		context = core.context;
		screen = (GameScreen) get( core, "screen" );
		AudioToggle.setOn( true );
	}

	static synchronized void boot() {
		if ( midlet == null ) {
			Headless.main( new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "GameMidlet" } );
			for ( int i = 0; i < 200 && bootScreen == null; i++ ) {
				midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
				bootScreen = midlet == null ? null : (GameScreen) Display.getDisplay( midlet ).getCurrent();
				try {
					Thread.sleep( 50 );
				} catch ( InterruptedException e ) {
					throw new IllegalStateException( e );
				}
			}
			midlet.destroyApp( true );
		}
	}

	void frames( int count, int dt ) {
		for ( int i = 0; i < count; i++ ) {
			core.step( dt );
		}
	}

	// A key pressed and released within one frame of dt milliseconds.
	void press( int key, int dt ) {
		screen.keyPressed( key );
		screen.keyReleased( key );
		core.step( dt );
	}

	void press( int key ) {
		press( key, 40 );
	}

	// Picks entry n of the stage menu or of a question.
	void choose( int n ) {
		for ( int i = 0; i < n; i++ ) {
			press( DOWN );
		}
		press( FIRE );
	}

	// A press 600 ms into a slot lies inside both windows; one at 100 ms lies before both.
	void hit() {
		press( FIRE, 600 );
	}

	void miss() {
		press( FIRE, 100 );
	}

	// Every random draw gives its highest value below value: 0 picks pattern A and slot type 0 after
	// the first slot.
	void fixRandom( final int value ) {
		context.random = new java.util.Random() {
			public int nextInt( int n ) {
				return Math.min( value, n - 1 );
			}
		};
	}

	BattleScreen battle() {
		return context.battle;
	}

	// From the menu entry through the message and the countdown to the first line of dialogue.
	void toDialogue( int entry ) {
		choose( entry );
		frames( 1, 40 );
		press( FIRE );
		frames( 3, 1000 );
		frames( 1, 40 );
	}

	// On to the first round, past the two lines of dialogue.
	void playStage( int entry ) {
		toDialogue( entry );
		press( FIRE );
		press( FIRE );
	}

	int[] paint() {
		return paint( screen );
	}

	// The screen skips a paint while the emulator paints it; a frame starts black at its corner.
	static int[] paint( GameScreen screen ) {
		final int[] rgb = new int[ 240 * 320 ];
		for ( int i = 0; i < 20 && ( i == 0 || ( rgb[ 0 ] & 0xFFFFFF ) != 0 ); i++ ) {
			try {
				Thread.sleep( i * 20 );
			} catch ( InterruptedException e ) {
				throw new IllegalStateException( e );
			}
			final Image image = Image.createImage( 240, 320 );
			screen.paint( image.getGraphics() );
			image.getRGB( rgb, 0, 240, 0, 0, 240, 320 );
		}
		return rgb;
	}

	static Object get( Object target, String name ) {
		try {
			final Field field = target.getClass().getDeclaredField( name );
			field.setAccessible( true );
			return field.get( target );
		} catch ( Exception e ) {
			throw new IllegalStateException( e );
		}
	}

	static int num( Object target, String name ) {
		return ( (Integer) get( target, name ) ).intValue();
	}

	static void set( Object target, String name, Object value ) {
		try {
			final Field field = target.getClass().getDeclaredField( name );
			field.setAccessible( true );
			field.set( target, value );
		} catch ( Exception e ) {
			throw new IllegalStateException( e );
		}
	}
}
