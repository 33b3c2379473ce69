/**
 * A battle stage with its own constructor values; each tick advances the battle by dt, then
 * applies damage from slots G to J.
 */
public final class ShieldStage extends BattleStage {
	public ShieldStage( GameContext context, BattleScreen battle ) {
		super( context, battle, 8, 2, 80, 80, -1 );
	}

	protected final void tick( int dt ) {
		battle.processTick( dt );
		battle.damageFromSlotG();
		battle.damageFromSlotH();
		battle.damageFromSlotI();
		battle.damageFromSlotJ();
	}
}
