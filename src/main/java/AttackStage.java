/**
 * Kind 5: three misses, bar of 90 with threshold 80, no badge; each tick taps slots B and C.
 */
public final class AttackStage extends BattleStage {
	public AttackStage( GameContext context, BattleScreen battle ) {
		super( context, battle, 5, 3, 90, 80, -1 );
	}

	protected final void tick( int dt ) {
		battle.processTick( dt );
		battle.damageFromSlotB();
		battle.damageFromSlotC();
	}
}
