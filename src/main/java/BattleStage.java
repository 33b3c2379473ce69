///////////////////////////////////////////////////////
//
//BattleStage is the round that every stage plays: its
//message and countdown, its dialogue, then rounds of
//five timed FIRE presses against a foe of five hits.
//The stages differ in values and in the targets they
//tap
//
///////////////////////////////////////////////////////
public abstract class BattleStage implements StageHandler {
	private static final int	MESSAGE		= 0;
	private static final int	DIALOGUE	= 1;
	private static final int	TALKING		= 2;
	private static final int	PLAYING		= 3;
	private static final int	PAUSED		= 4;
	private static final int	ENDED		= 5;
	// The row of a finished round stays this many milliseconds before the next round.
	private static final int	ROUND_PAUSE	= 600;

	protected final GameContext		context;
	protected final BattleScreen	battle;
	private final int				kind;
	private final int				misses;
	private final int				barMax;
	private final int				threshold;
	private final int				badge;

	private int						step;
	private int						decided;
	private int						pause;
	private int						hint;

	protected BattleStage( GameContext context, BattleScreen battle, int kind, int misses, int barMax, int threshold, int badge ) {
		this.context = context;
		this.battle = battle;
		this.kind = kind;
		this.misses = misses;
		this.barMax = barMax;
		this.threshold = threshold;
		this.badge = badge;
	}

	// One frame of play: the timed presses and the targets this stage taps.
	protected abstract void tick( int dt );

	public final void start() {
		context.flow = 1;
		battle.loadImages();
		battle.initBar();
		battle.setBarMax( barMax );
		battle.setBarThreshold( threshold );
		battle.setOverlay( 0, misses );
		step = MESSAGE;
		if ( AudioToggle.isOn() ) {
			context.playMusic();
		}
	}

	public final void update( int dt ) {
		switch ( step ) {
			case MESSAGE:
				battle.showMessage( context.text( 141 + kind ), 460 + kind );
				step = DIALOGUE;
				break;
			case DIALOGUE:
				// The foe speaks first, then the hero answers.
				battle.enqueue( 152 + 2 * kind, 1 );
				battle.enqueue( 153 + 2 * kind, 0 );
				battle.requestSwitch();
				step = TALKING;
				break;
			case TALKING:
				if ( !battle.isMenuFinished() ) {
					// The line shown stays as the hint during play; a tap skips the rest.
					hint = battle.getCurrentLine();
					if ( context.isHitAllowed() && !context.isHitBlocked() ) {
						context.consumeKey();
						battle.clearQueue();
					}
					break;
				}
				showHint();
				battle.openMenu();
				beginRound();
				break;
			case PLAYING:
				tick( dt );
				if ( battle.isResultReady() ) {
					battle.clearResultReady();
					decide();
				}
				break;
			case PAUSED:
				pause -= dt;
				if ( pause <= 0 ) {
					beginRound();
				}
				break;
			default:
				break;
		}
	}

	// A hit costs the foe a hit and fills the bar by the pattern's weight; a miss shows the move
	// that failed and costs a miss.
	private final void decide() {
		decided++;
		if ( battle.isLastSlotHit() ) {
			battle.loseHit();
			battle.addBarValue( 10 * battle.getLastPattern() );
		} else {
			battle.setOverlay( battle.getLastPattern() + 4 * battle.getLastSlotType(), battle.getMissesRemaining() );
			battle.loseMiss();
			battle.subtractBarValue( 10 );
		}
		// A round of five without a miss flashes, even when its last hit wins.
		if ( decided == 5 && battle.isCleanRound() ) {
			battle.playFlashAnimation();
		}
		if ( battle.isOutOfHits() ) {
			win();
		} else if ( battle.isOutOfMisses() ) {
			lose();
		} else if ( decided == 5 ) {
			pause = ROUND_PAUSE;
			step = PAUSED;
		}
	}

	private final void win() {
		step = ENDED;
		final String title = context.text( 130 + kind );
		if ( battle.isFromMenu() ) {
			final int score = battle.getBarPercent();
			battle.showScorePrompt( context.text( battle.isNewRecord( score ) ? 106 : 107 ), score );
		} else if ( badge >= 0 && !context.iconFlags[ badge ] ) {
			battle.showChoicePrompt( title, context.text( 110 ), badge );
		} else if ( battle.isBarThresholdReached() ) {
			battle.showInfoPrompt( title, context.text( 108 ) );
		} else {
			battle.showWarningPrompt( title, context.text( 109 ) );
		}
	}

	private final void lose() {
		step = ENDED;
		if ( battle.isFromMenu() ) {
			battle.showConfirmPrompt( context.text( 130 + kind ), context.text( 112 ) );
		} else {
			battle.showErrorPrompt( context.text( 130 + kind ), context.text( 111 ) );
		}
	}

	protected void beginRound() {
		battle.initRound();
		decided = 0;
		step = PLAYING;
	}

	private final void showHint() {
		final int[] box = battle.getTopAnchor();
		context.showText( context.text( hint ), box[ 0 ], box[ 1 ], box[ 2 ], box[ 3 ] );
	}

	protected int[] barAnchor() {
		return battle.getLeftAnchor();
	}

	protected int[] numberAnchor() {
		return battle.getRightAnchor();
	}

	public final void draw( GraphicsContext gc ) {
		if ( step >= PLAYING ) {
			final int[] row = battle.getBottomAnchor();
			battle.drawRowSprites( gc, row[ 0 ], row[ 1 ] );
			final int[] bar = barAnchor();
			battle.drawBar( gc, bar[ 0 ], bar[ 1 ] );
			final int[] number = numberAnchor();
			battle.drawNumber( gc, number[ 0 ], number[ 1 ], battle.getBarPercent() );
			// Once the stage has ended, the text box belongs to the result dialog.
			if ( step != ENDED ) {
				context.drawHud( gc );
			}
		}
	}

	public final void stop() {
		battle.releaseImages();
		battle.releaseBar();
		context.flow = 0;
	}

	// Play again: the round starts over with full counters.
	public final void onAction() {
		battle.resetHits();
		battle.resetBarValue();
		battle.setOverlay( 0, misses );
		battle.clearSlots();
		battle.openMenu();
		showHint();
		beginRound();
	}
}
