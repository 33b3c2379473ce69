/**
 * A battle stage whose tick advances the battle by dt and then applies slot B damage before slot C
 * damage.
 */
public final class PatrolStage extends BattleStage {
	public PatrolStage( GameContext context, BattleScreen battle ) {
		super( context, battle, 3, 3, 100, 70, -1 );
	}

	protected final void tick( int dt ) {
		battle.processTick( dt );
		battle.damageFromSlotB();
		battle.damageFromSlotC();
	}
}
