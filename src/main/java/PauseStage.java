public final class PauseStage extends BattleStage {
	public PauseStage( GameContext context, BattleScreen battle ) {
		super( context, battle, 2, 3, 100, 60, 0 );
	}

	protected final void tick( int dt ) {
		battle.processTick( dt );
		battle.damageFromSlotG();
		battle.damageFromSlotH();
		battle.damageFromSlotI();
		battle.damageFromSlotJ();
	}
}
