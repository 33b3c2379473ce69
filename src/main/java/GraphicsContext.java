/*
 * Wraps the current Graphics, set from outside through the public field, together with the
 * buffer's size, and passes drawing calls through to it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsContext {
	public Graphics		graphics;
	public final int	width;
	public final int	height;

	public GraphicsContext( int width, int height ) {
		this.width = width;
		this.height = height;
	}

	// Clearing starts a new frame, so the drawing origin returns to the buffer's corner.
	public final void clear( int colour ) {
		setOrigin( 0, 0 );
		// The clip is widened to the whole buffer, since an earlier clip would limit the fill.
		graphics.setClip( 0, 0, width, height );
		graphics.setColor( colour );
		graphics.fillRect( 0, 0, width, height );
	}

	public final void setColor( int colour ) {
		graphics.setColor( colour );
	}

	public final void fillRect( int x, int y, int w, int h ) {
		graphics.fillRect( x, y, w, h );
	}

	public final void fillArc( int x, int y, int w, int h, int start, int arc ) {
		graphics.fillArc( x, y, w, h, start, arc );
	}

	public final void setOrigin( int x, int y ) {
		// translate is relative, so subtracting the current translation makes the origin absolute:
		// from 5, 5, setOrigin( 20, 10 ) translates by 15, 5.
		graphics.translate( x - graphics.getTranslateX(), y - graphics.getTranslateY() );
	}

	public final void drawImageRegion( Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor ) {
		graphics.drawRegion( image, sx, sy, w, h, transform, x, y, anchor );
	}
}
