/*
 * Keeps up to twelve labelled entries under a title and moves a wrapping selection on UP and DOWN.
 * It records the entry chosen by FIRE for the caller to poll and clear, and draws the entries in a
 * frame sized to the widest text. Callers reset it, set the title and labels, then call update
 * each frame and read pressed. Release frees the frame asset.
 */
import javax.microedition.lcdui.Graphics;

///////////////////////////////////////////////////////
//
//SoftkeyBar is a titled list of entries: UP and DOWN
//move the selection and FIRE presses the entry. The
//command bar, the stage menu and the questions use it
//
///////////////////////////////////////////////////////
public final class SoftkeyBar {
	/**
	 * Fixed number of entry slots; indexes passed to setLabel and setToggle must be below it.
	 */
	private static final int	SIZE		= 12;
	// An entry with this flag shows a box that is filled while its toggle is on.
	private static final int	FLAG_TOGGLE	= 32;

	private final GameContext	context;
	private int[]				frame;
	private final int[]			labels		= new int[ SIZE ];
	private final int[]			flags		= new int[ SIZE ];
	private final boolean[]		toggles		= new boolean[ SIZE ];
	private int					title;
	/**
	 * Index of the highlighted entry; reset puts it at 0 even when entry 0 has no label.
	 */
	int							selection;
	/**
	 * Entry chosen by the last FIRE, or -1 before any FIRE and after clearPress.
	 */
	private int					press;

	public SoftkeyBar( GameContext context ) {
		this.context = context;
		// The frame asset stays loaded until release.
		frame = context.assets.load( 476 );
	}

	/**
	 * Only the labels are emptied (-1); flags and toggles keep their earlier values.
	 */
	public final void reset() {
		GameCore.fill( labels, -1 );
		title = -1;
		selection = 0;
		press = -1;
	}

	public final void setTitle( int titleId ) {
		title = titleId;
	}

	public final void setLabel( int index, int textId, int flags ) {
		labels[ index ] = textId;
		this.flags[ index ] = flags;
	}

	public final void setToggle( int index, boolean on ) {
		toggles[ index ] = on;
	}

	public final void update() {
		if ( context.isKeyPressed( GameCore.KEY_UP ) ) {
			// Adding SIZE - 1 modulo SIZE steps back by one, wrapping 0 to 11 without a negative
			// remainder.
			move( SIZE - 1 );
		}
		if ( context.isKeyPressed( GameCore.KEY_DOWN ) ) {
			move( 1 );
		}
		if ( context.isKeyPressed( GameCore.KEY_FIRE ) ) {
			context.consumeKey();
			press = selection;
		}
	}

	// Entries without a label are passed over.
	private final void move( int step ) {
		// Loops until it reaches a labelled entry, so at least one label must be set. If the
		// current entry is the only labelled one, the selection comes back to it.
		do {
			selection = ( selection + step ) % SIZE;
		} while ( labels[ selection ] < 0 );
	}

	public final int pressed() {
		return press;
	}

	public final void clearPress() {
		press = -1;
	}

	public final int getSelection() {
		return selection;
	}

	public final void draw( GraphicsContext gc, int x, int y, int anchor ) {
		final BitmapFont font = context.font;
		final int lineHeight = context.lineHeight();
		// The width starts at the title width and grows to the widest label plus 8, which leaves
		// room for the toggle box. The line count is the title plus each labelled entry.
		int width = font.getStringWidth( context.text( title ) );
		int lines = 1;
		for ( int i = 0; i < SIZE; i++ ) {
			if ( labels[ i ] >= 0 ) {
				width = Math.max( width, font.getStringWidth( context.text( labels[ i ] ) ) + 8 );
				lines++;
			}
		}
		width += 6;
		// Example: a title and two labels with a line height of 10 give 3 lines and a height of
		// 35.
		final int height = lines * lineHeight + 5;
		// Only the HCENTER and VCENTER bits move the box; with any other anchor, x and y are its
		// top-left corner.
		x -= ( anchor & Graphics.HCENTER ) != 0 ? width >> 1 : 0;
		y -= ( anchor & Graphics.VCENTER ) != 0 ? height >> 1 : 0;
		context.assets.drawSized( gc, frame, x, y, width, height, Graphics.LEFT | Graphics.TOP );
		font.drawString( gc, context.text( title ), x + ( width >> 1 ), y + 2, Graphics.HCENTER | Graphics.TOP );
		int lineY = y + 3 + lineHeight;
		for ( int i = 0; i < SIZE; i++ ) {
			if ( labels[ i ] < 0 ) {
				continue;
			}
			if ( i == selection ) {
				gc.setColor( 0x3050A0 );
				// The highlight fills the selected row inside the one-pixel border.
				gc.fillRect( x + 1, lineY - 1, width - 2, lineHeight );
			}
			font.drawString( gc, context.text( labels[ i ] ), x + 3, lineY, Graphics.LEFT | Graphics.TOP );
			if ( ( flags[ i ] & FLAG_TOGGLE ) != 0 ) {
				gc.setColor( 0xFFFFFF );
				if ( toggles[ i ] ) {
					// On fills a 5x5 box. Off draws a drawRect of size 4, which covers the same
					// 5x5 pixels as an outline.
					gc.fillRect( x + width - 8, lineY + 1, 5, 5 );
				} else {
					gc.graphics.drawRect( x + width - 8, lineY + 1, 4, 4 );
				}
			}
			lineY += lineHeight;
		}
	}

	public final void release() {
		// After release the bar can no longer draw its frame.
		context.assets.free( frame, 0 );
		frame = null;
	}
}
