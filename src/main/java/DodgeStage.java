/**
 * Kind 6: two misses, bar of 90 with threshold 80; a win offers badge 1 while its flag is unset;
 * each tick taps slots B, E and F.
 */
public final class DodgeStage extends BattleStage {
	public DodgeStage( GameContext context, BattleScreen battle ) {
		super( context, battle, 6, 2, 90, 80, 1 );
	}

	protected final void tick( int dt ) {
		battle.processTick( dt );
		battle.damageFromSlotB();
		battle.damageFromSlotE();
		battle.damageFromSlotF();
	}
}
