/*
 * Runs the game at half the screen resolution in portrait and shows it scaled up two times.
 * getWidth and getHeight report the buffer size to the rest of the game. Each paint lets the
 * painter and then game.drawFrame draw into the buffer, reads its pixels back, doubles them in
 * both directions and draws them to the screen, then calls game.endFrame. While the screen is
 * wider than tall, presses are dropped and only a message is shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

///////////////////////////////////////////////////////
//
//GameScreen renders the game into a half-size buffer
//and draws it scaled up two times
//
///////////////////////////////////////////////////////
public final class GameScreen extends Canvas {
	private GameCore			game;
	private Drawable			painter;
	/**
	 * Set during a frame so that a paint or requestRepaint arriving mid-frame returns without
	 * drawing.
	 */
	private boolean				painting;

	private int					bufferWidth			= 0;
	private int					bufferHeight		= 0;
	private Image				buffer				= null;
	private Graphics			bufferGraphics		= null;
	private int[]				rgbBuffer			= null;
	private int[]				outputBuffer		= null;

	//used to display warning if not playing in portrait
	public static boolean 		landscape			= false;

	private static int			lastKey				= 0;
	private static int			lastPointerX		= 0;
	private static int			lastPointerY		= 0;

	public GameScreen( GameCore game ) {
		setFullScreenMode( true );
		landscape = ( super.getWidth() > super.getHeight() );
		this.game = game;
		painter = null;

		bufferWidth = super.getWidth() >> 1;
		bufferHeight = super.getHeight() >> 1;

		// Keeps the buffer portrait even if the canvas starts in landscape: a 320x240 screen gives
		// 160x120, stored as 120x160.
		if ( bufferWidth > bufferHeight ) {
			final int temp = bufferWidth;
			bufferWidth = bufferHeight;
			bufferHeight = temp;
		}

		buffer = Image.createImage( bufferWidth, bufferHeight );
		bufferGraphics = buffer.getGraphics();

		rgbBuffer = new int[ bufferWidth * bufferHeight ];
		// Four output pixels per buffer pixel, for the doubled width and height.
		outputBuffer = new int[ ( bufferWidth * bufferHeight ) << 2 ];

		painting = false;
	}

	public final void sizeChanged( int width, int height ) {
		// Assigns landscape as well as testing it; on turning to landscape, a held key or pointer
		// is released so it does not stay pressed in the game.
		if ( landscape = ( width > height ) ) {
			if ( lastKey != 0 ) {
				keyReleased( lastKey );
			}

			if ( lastPointerX > 0 || lastPointerY > 0 ) {
				pointerReleased( lastPointerX, lastPointerY );
			}
		}
	}

	public final int getWidth() {
		if ( bufferWidth > 0 ) {
			return bufferWidth;
		} else {
			return super.getWidth() >> 1;
		}
	}

	public final int getHeight() {
		if ( bufferHeight > 0 ) {
			return bufferHeight;
		} else {
			return super.getHeight() >> 1;
		}
	}

	public final void clearPainter() {
		painter = null;
		painting = false;
	}

	public final void resetPainting() {
		painting = false;
		painter = null;
	}

	public final void setPainter( Drawable painter ) {
		this.painter = painter;
	}

	public final void paint( Graphics graphics ) {
		if ( painting ) {
			return;
		}

		// The host clips to getWidth and getHeight, which give the buffer size; the whole screen is
		// drawn.
		graphics.setClip( 0, 0, super.getWidth(), super.getHeight() );

		// system message for wrong orientation
		if ( GameScreen.landscape ) {
			graphics.setColor( 0x000000 );
			graphics.fillRect( 0, 0, super.getWidth(), super.getHeight() );

			graphics.setColor( 0x00FFFFFF );

			if ( game != null ) {
				// A missing or empty string 123 falls back to the built-in message.
				String msg = game.getString( 123 );

				if ( msg == null || msg.length() <= 0 ) {
					msg = "Please switch to other screen mode to play this game.";
				}

				graphics.drawString( msg, super.getWidth() >> 1, super.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP );
			}

			return;
		}

		painting = true;

		final GraphicsContext context = game.getGraphicsContext();
		context.graphics = bufferGraphics;

		if ( painter != null ) {
			painter.paint( context );
		}

		game.drawFrame( context );

		//Read back the half-size frame and scale it up two times into outputBuffer
		buffer.getRGB( rgbBuffer, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight );

		// For a 120-pixel row the inner loop writes 240 pixels, the arraycopy repeats them in the
		// next 240, and j ends 480 further on, so row y starts at y*480.
		for ( int y = 0, j = 0, i = 0; y < bufferHeight; ++y ) {
			for ( int x = 0; x < bufferWidth; ++x, ++i ) {
				outputBuffer[ j++ ] = rgbBuffer[ i ];
				outputBuffer[ j++ ] = rgbBuffer[ i ];
			}

			//duplicate the row just written
			System.arraycopy( outputBuffer, j - ( bufferWidth << 1 ), outputBuffer, j, bufferWidth << 1 );
			j += bufferWidth << 1;
		}

		//paint the buffer : outputBuffer
		graphics.drawRGB( outputBuffer, 0, bufferWidth << 1, 0, 0, bufferWidth << 1, bufferHeight << 1, true );

		// Cleared before endFrame, so a repaint requested from endFrame can draw.
		painting = false;
		game.endFrame();
	}

	public final void requestRepaint() {
		if ( !painting ) {
			repaint( 0, 0, super.getWidth(), super.getHeight() );
			// serviceRepaints makes the paint finish before this returns.
			serviceRepaints();
		}
	}

	public final void keyPressed( final int key ) {
		if ( landscape ) {
			return;
		}

		game.keyPressed( key );
		lastKey = key;
	}

	public final void keyReleased( final int key ) {
		game.keyReleased( key );
		lastKey = 0;
	}

	public final void keyRepeated( final int key ) {}

	public final void pointerPressed( final int x, final int y ) {
		if ( landscape ) {
			return;
		}

		// Coordinates reach the game in screen pixels, not buffer pixels.
		game.pointerPressed( x, y );
		lastPointerX = x;
		lastPointerY = y;
	}

	public final void pointerReleased( final int x, final int y ) {
		game.pointerReleased();
		// Zero in both means no pointer held, which sizeChanged checks.
		lastPointerX = 0;
		lastPointerY = 0;
	}

	public final void pointerDragged( final int x, final int y ) {
		if ( landscape ) {
			return;
		}

		// Drags only update the stored position; the game is not told.
		lastPointerX = x;
		lastPointerY = y;
	}
}
