/**
 * A battle stage whose tick advances the battle by dt, then applies slot D damage before slot C
 * damage.
 */
public final class RetreatStage extends BattleStage {
	public RetreatStage( GameContext context, BattleScreen battle ) {
		super( context, battle, 9, 2, 70, 70, -1 );
	}

	protected final void tick( int dt ) {
		battle.processTick( dt );
		battle.damageFromSlotD();
		battle.damageFromSlotC();
	}
}
