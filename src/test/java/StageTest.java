/*
 * Plays each of the eleven stage kinds into its first round. It checks, by pixel colour and by tap
 * response, which scene anchors show markers and take taps, and that five hits then end the round.
 * It also checks the turning of the counter stage, the edges of the slot windows, sampled scene
 * pixels, and the clamping of the counters and the bar.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StageTest {
	// The targets that each kind taps, by scene anchor: A 5008, B/D 5005, C 5006, E 5009, F 5007,
	// G-J 5010-5013.
	private static final int[][]	TARGETS	= { { 5008 }, { 5008 }, { 5008, 5010, 5011, 5012, 5013 }, { 5008, 5005, 5006 },
			{ 5008, 5005, 5006 }, { 5008, 5005, 5006 }, { 5008, 5005, 5009, 5007 }, { 5008, 5005, 5009, 5007 },
			{ 5008, 5010, 5011, 5012, 5013 }, { 5008, 5005, 5006 }, { 5008 } };
	// The marker colour expected at anchors 5008, 5005, 5006, 5009 and 5007, 0 for none.
	private static final int[][]	MARKERS	= { { 0x205030, 0, 0, 0, 0 }, { 0x205030, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 },
			{ 0, 0x203050, 0x503020, 0, 0 }, { 0, 0x203050, 0x503020, 0, 0 }, { 0, 0x203050, 0x503020, 0, 0 },
			{ 0, 0x203050, 0, 0x205030, 0x503020 }, { 0, 0x203050, 0, 0x205030, 0x503020 }, { 0, 0, 0, 0, 0 },
			{ 0, 0x203050, 0x503020, 0, 0 }, { 0x205030, 0, 0, 0, 0 } };
	/**
	 * Anchors in the column order of each MARKERS row.
	 */
	private static final int[]		MARKED	= { 5008, 5005, 5006, 5009, 5007 };

	/**
	 * Game coordinates of a scene anchor: its offset in asset 481 plus the context's anchor
	 * origin.
	 */
	private static int[] target( Phone phone, int anchor ) {
		final GameContext context = phone.context;
		final int[] pos = context.assets.findAnchor( context.assets.load( 481 ), anchor, false );
		return new int[] { context.anchorX() + pos[ 0 ], context.anchorY() + pos[ 1 ] };
	}

	/**
	 * Shows a long text in a 30x12 box, taps at twice x and y for one frame, and returns how far
	 * the text scrolled. The tests read a positive result as the point being a target and 0 as
	 * not.
	 */
	private static int scrolledBy( Phone phone, int x, int y ) {
		phone.context.showText( "one two three four five six seven eight nine ten", 0, 0, 30, 12 );
		phone.screen.pointerPressed( x * 2, y * 2 );
		phone.frames( 1, 40 );
		phone.screen.pointerReleased( x * 2, y * 2 );
		return -Phone.num( phone.context, "scroll" );
	}

	@Test
	public void everyKindPlaysItsRoundTapsItsTargetsAndFallsAfterFiveHits() {
		for ( int kind = 0; kind < 11; kind++ ) {
			final Phone phone = new Phone();
			phone.fixRandom( 0 );
			// Recording results for stages 0 up to kind - 1 makes entry 0 start that kind.
			for ( int i = 0; i < kind; i++ ) {
				phone.context.recordResult( i );
			}
			phone.playStage( 0 );
			final BattleScreen battle = phone.battle();
			assertEquals( kind, Phone.num( battle, "kind" ) );
			assertTrue( ( (Boolean) Phone.get( battle, "collecting" ) ).booleanValue() );

			final int[] rgb = phone.paint();
			for ( int i = 0; i < MARKED.length; i++ ) {
				final int[] pos = target( phone, MARKED[ i ] );
				// Samples the screen 4 pixels right of and below the doubled anchor. Where no
				// marker is expected, none of the three marker colours may appear.
				final int colour = rgb[ ( pos[ 1 ] * 2 + 4 ) * 240 + pos[ 0 ] * 2 + 4 ] & 0xFFFFFF;
				final boolean marker = colour == 0x205030 || colour == 0x203050 || colour == 0x503020;
				assertTrue( "kind " + kind + " marker " + MARKED[ i ], MARKERS[ kind ][ i ] != 0 ? colour == MARKERS[ kind ][ i ] : !marker );
			}
			for ( int i = 0; i < TARGETS[ kind ].length; i++ ) {
				final int[] pos = target( phone, TARGETS[ kind ][ i ] );
				// Each target is tapped 12 game units right of and below its anchor.
				assertTrue( "kind " + kind + " target " + TARGETS[ kind ][ i ], scrolledBy( phone, pos[ 0 ] + 12, pos[ 1 ] + 12 ) > 0 );
			}
			// Point 118,158 serves as a control that no kind takes.
			assertEquals( 0, scrolledBy( phone, 118, 158 ) );
			if ( kind == 10 ) {
				// flipped in its first round: B is no target until the round turns
				final int[] b = target( phone, 5005 );
				assertEquals( 0, scrolledBy( phone, b[ 0 ] + 12, b[ 1 ] + 12 ) );
			}

			for ( int i = 0; i < 5; i++ ) {
				phone.hit();
			}
			assertTrue( "kind " + kind, battle.isOutOfHits() );
			assertEquals( 2, Phone.num( battle, "phase" ) );
		}
	}

	@Test
	public void counterStageTurnsEachRound() {
		final Phone phone = new Phone();
		phone.fixRandom( 0 );
		for ( int i = 0; i < 10; i++ ) {
			phone.context.recordResult( i );
		}
		phone.playStage( 0 );
		final int[] b = target( phone, 5005 );
		// Kind 10 does not take B at first. After four hits, a miss and a 700 ms frame, flipped is
		// false and B is taken.
		assertEquals( 0, scrolledBy( phone, b[ 0 ] + 12, b[ 1 ] + 12 ) );
		for ( int i = 0; i < 4; i++ ) {
			phone.hit();
		}
		phone.miss();
		phone.frames( 1, 700 );
		assertFalse( ( (CounterStage) Phone.get( phone.battle(), "stageHandler" ) ).flipped );
		assertTrue( scrolledBy( phone, b[ 0 ] + 12, b[ 1 ] + 12 ) > 0 );
	}

	// Type 1 (the first slot) takes 450..1025 and type 0 takes 350..793, both ends inclusive; a
	// press outside or a slot left past its end is a miss.
	@Test
	public void slotWindowsIncludeBothEnds() {
		final Phone phone = new Phone();
		phone.fixRandom( 0 );
		phone.playStage( 0 );
		final int[] results = (int[]) Phone.get( phone.battle(), "slotResults" );
		// Type 1 at 449 misses (2), type 0 at 350 and at 793 hits (1), a slot left for 793 + 1 ms
		// misses (2), and 349 misses (2).
		phone.press( Phone.FIRE, 449 );
		phone.press( Phone.FIRE, 350 );
		phone.press( Phone.FIRE, 793 );
		phone.frames( 1, 793 );
		phone.frames( 1, 1 );
		phone.press( Phone.FIRE, 349 );
		assertArrayEquals( new int[] { 2, 1, 1, 2, 2 }, results );
		// A random value of 99 makes each draw its largest, which leads to type 1 slots. Presses
		// at 450 and 1025 hit, 1025 + 1 ms misses, and the unplayed slots stay 0; with the misses
		// from both rounds, the miss counter is used up.
		phone.fixRandom( 99 );
		phone.frames( 1, 600 );
		final int[] next = (int[]) Phone.get( phone.battle(), "slotResults" );
		phone.press( Phone.FIRE, 450 );
		phone.press( Phone.FIRE, 1025 );
		phone.frames( 1, 1025 );
		phone.frames( 1, 1 );
		assertArrayEquals( new int[] { 1, 1, 2, 0, 0 }, next );
		assertTrue( phone.battle().isOutOfMisses() );
	}

	@Test
	public void theSceneDrawsItsPartsAndCounters() {
		final Phone phone = new Phone();
		phone.fixRandom( 0 );
		phone.context.setFlag( 1 );
		phone.playStage( 0 );
		phone.hit();
		phone.miss();
		phone.frames( 1, 300 );
		final int[] rgb = phone.paint();
		// Each row gives a game x, y and the expected colour, read at doubled coordinates.
		final int[][] expected = { { 38, 80, 0x202020 }, { 100, 60, 0x406030 }, { 42, 26, 0x604020 }, { 13, 3, 0xC0C0C0 },
				{ 3, 3, 0 }, { 107, 3, 0xE04040 }, { 113, 3, 0 }, { 19, 13, 0x4080E0 }, { 27, 13, 0 } };
		for ( int i = 0; i < expected.length; i++ ) {
			assertEquals( "point " + i, expected[ i ][ 2 ], rgb[ expected[ i ][ 1 ] * 2 * 240 + expected[ i ][ 0 ] * 2 ] & 0xFFFFFF );
		}
	}

	@Test
	public void countersAndTheBarStayWithinTheirBounds() {
		final Phone phone = new Phone();
		phone.playStage( 1 );
		final BattleScreen battle = phone.battle();
		for ( int i = 0; i < 6; i++ ) {
			// Losing more hits than there are still reads as out of hits, and resetHits restores
			// them.
			battle.loseHit();
		}
		assertTrue( battle.isOutOfHits() );
		battle.resetHits();
		assertFalse( battle.isOutOfHits() );
		for ( int i = 0; i < 5; i++ ) {
			battle.loseMiss();
		}
		assertEquals( 0, battle.getMissesRemaining() );
		// setOverlay(3, 9) brings the misses back to four, and a second call adds no more.
		battle.setOverlay( 3, 9 );
		assertEquals( 4, battle.getMissesRemaining() );
		battle.setOverlay( 3, 9 );
		assertEquals( 4, battle.getMissesRemaining() );
		// The bar clamps to 0..100 percent; with a threshold of 40, a value of 39 stays below it
		// and 40 reaches it.
		battle.addBarValue( 500 );
		assertEquals( 100, battle.getBarPercent() );
		battle.subtractBarValue( 1000 );
		assertEquals( 0, battle.getBarPercent() );
		battle.setBarThreshold( 40 );
		battle.addBarValue( 39 );
		assertFalse( battle.isBarThresholdReached() );
		battle.addBarValue( 1 );
		assertTrue( battle.isBarThresholdReached() );
	}
}
