///////////////////////////////////////////////////////
//
//ChoiceMenu holds the battle's dialogue: the text ids
//of its lines, their sides (0 or 1) and in history
//the sides of the lines shown so far
//
///////////////////////////////////////////////////////
public final class ChoiceMenu {
	public final GameContext	context;
	public final int[]			overlay;
	public final FrameData		frame;

	public String				caption;
	public IntList				textIds;
	public IntList				sides;
	public IntList				history;
	public int					index;
	public DialogLine			currentLine;

	public ChoiceMenu( GameContext context, int[] style, FrameData frame ) {
		this.context = context;
		this.overlay = style;
		this.frame = frame;
	}

	public final void init() {
		textIds = new IntList();
		sides = new IntList();
		history = new IntList();
		index = 0;
	}

	// Opens line i, or none when i lies past the queue.
	public final void openLine( int i ) {
		if ( currentLine != null ) {
			currentLine.release();
			currentLine = null;
		}
		if ( i >= 0 && i < textIds.size ) {
			caption = context.text( textIds.get( i ) );
			history.push( sides.get( i ) );
			currentLine = new DialogLine( this, sides.get( i ) );
		}
	}

	public final boolean isFinished() {
		return index >= textIds.size;
	}

	// The side of the line shown last.
	public final int currentSide() {
		return history.size > 0 ? history.get( history.size - 1 ) : 0;
	}
}
