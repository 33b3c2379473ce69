import javax.microedition.lcdui.Graphics;

///////////////////////////////////////////////////////
//
//DialogLine shows one line of the dialogue in the
//frame, with the portrait of its speaker's side, until
//FIRE confirms it
//
///////////////////////////////////////////////////////
public final class DialogLine {
	private static final int	PORTRAIT	= 16;

	private final ChoiceMenu	menu;
	private final int			side;
	private int[]				portrait;
	private boolean				done;

	public DialogLine( ChoiceMenu menu, int side ) {
		this.menu = menu;
		this.side = side;
		portrait = menu.context.assets.load( 474 + side );
		final FrameData f = menu.frame;
		menu.context.showText( menu.caption, f.x + ( side == 0 ? PORTRAIT + 6 : 3 ), f.y + 3, f.w - PORTRAIT - 9, f.h - 6 );
		menu.context.setHud( 1, 0 );
	}

	public final void tick( int dt ) {
		menu.context.advanceHud( dt );
	}

	public final void confirm() {
		done = true;
	}

	public final boolean isDone() {
		return done;
	}

	// flip puts the portrait on the other side of the frame.
	public final void draw( GraphicsContext gc, boolean flip ) {
		final FrameData f = menu.frame;
		menu.context.assets.drawSized( gc, menu.overlay, f.x, f.y, f.w, f.h, Graphics.LEFT | Graphics.TOP );
		menu.context.assets.draw( gc, portrait, ( side == 0 ) != flip ? f.x + 3 : f.x + f.w - PORTRAIT - 3, f.y + 3 );
		menu.context.drawHud( gc );
	}

	public final void release() {
		menu.context.assets.free( portrait, 0 );
		portrait = null;
	}
}
