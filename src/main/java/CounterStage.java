public final class CounterStage extends BattleStage {
	// Turns each round: while flipped the foe is tapped at A and the bar and number change sides.
	public boolean	flipped;

	public CounterStage( GameContext context, BattleScreen battle ) {
		super( context, battle, 10, 2, 70, 70, 2 );
	}

	protected final void tick( int dt ) {
		battle.processTick( dt );
		if ( !flipped ) {
			battle.damageFromSlotB();
			battle.damageFromSlotE();
			battle.damageFromSlotF();
		}
	}

	protected final void beginRound() {
		flipped = !flipped;
		super.beginRound();
	}

	protected final int[] barAnchor() {
		return flipped ? battle.getRightAnchorAlt() : battle.getLeftAnchorAlt();
	}

	protected final int[] numberAnchor() {
		return flipped ? battle.getLeftAnchorAlt() : battle.getRightAnchorAlt();
	}
}
