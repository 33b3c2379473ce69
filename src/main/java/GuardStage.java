/**
 * Kind 7: two misses, bar of 80 with threshold 70, no badge; each tick taps slots D, E and F.
 */
public final class GuardStage extends BattleStage {
	public GuardStage( GameContext context, BattleScreen battle ) {
		super( context, battle, 7, 2, 80, 70, -1 );
	}

	protected final void tick( int dt ) {
		battle.processTick( dt );
		battle.damageFromSlotD();
		battle.damageFromSlotE();
		battle.damageFromSlotF();
	}
}
