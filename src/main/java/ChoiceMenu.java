///////////////////////////////////////////////////////
//
//ChoiceMenu holds the battle's dialogue: choices are
//the lines' text ids, answers their sides (0 or 1) and
//history the sides of the lines shown so far
//
///////////////////////////////////////////////////////
public final class ChoiceMenu {
	public final GameContext	context;
	public final int[]			overlay;
	public final FrameData		frame;

	public String				caption;
	public IntList				choices;
	public IntList				answers;
	public IntList				history;
	public int					index;
	public DialogLine			currentStage;

	public ChoiceMenu( GameContext context, int[] style, FrameData frame ) {
		this.context = context;
		this.overlay = style;
		this.frame = frame;
	}

	public final void init() {
		choices = new IntList();
		answers = new IntList();
		history = new IntList();
		index = 0;
	}

	// Opens line i, or none when i lies past the queue.
	public final void openStage( int i ) {
		if ( currentStage != null ) {
			currentStage.release();
			currentStage = null;
		}
		if ( i >= 0 && i < choices.size ) {
			caption = context.text( choices.get( i ) );
			history.push( answers.get( i ) );
			currentStage = new DialogLine( this, answers.get( i ) );
		}
	}

	public final boolean isFinished() {
		return index >= choices.size;
	}

	// The side of the line shown last.
	public final int selectedIndex() {
		return history.size > 0 ? history.get( history.size - 1 ) : 0;
	}
}
