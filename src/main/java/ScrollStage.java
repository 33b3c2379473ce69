/**
 * A battle stage whose tick only advances the battle by dt and applies no slot damage.
 */
public final class ScrollStage extends BattleStage {
	public ScrollStage( GameContext context, BattleScreen battle ) {
		super( context, battle, 1, 4, 100, 60, -1 );
	}

	protected final void tick( int dt ) {
		battle.processTick( dt );
	}
}
