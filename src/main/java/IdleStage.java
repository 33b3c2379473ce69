/**
 * Kind 0: four misses, bar of 100 with threshold 50, no badge; it taps no slots.
 */
public final class IdleStage extends BattleStage {
	public IdleStage( GameContext context, BattleScreen battle ) {
		super( context, battle, 0, 4, 100, 50, -1 );
	}

	protected final void tick( int dt ) {
		battle.processTick( dt );
	}
}
