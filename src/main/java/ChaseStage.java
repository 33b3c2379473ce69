/**
 * Kind 4: three misses, bar of 90 with threshold 70, no badge; each tick taps slots D and C.
 */
public final class ChaseStage extends BattleStage {
	public ChaseStage( GameContext context, BattleScreen battle ) {
		super( context, battle, 4, 3, 90, 70, -1 );
	}

	protected final void tick( int dt ) {
		battle.processTick( dt );
		battle.damageFromSlotD();
		battle.damageFromSlotC();
	}
}
