/*
 * Drives a whole game through Phone's simulated key presses and frames, and inspects private
 * fields of BattleScreen and GameContext by reflection. The tests cover the stage menu and
 * unlocking, pausing and the sound toggle in the command bar, the message and countdown phases,
 * dialogue, text scrolling, and the win, warning, badge and loss results. They also cover score
 * records and the final stage. Each test builds its own Phone and game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {
	private final Phone			phone	= new Phone();
	private final GameContext	context	= phone.context;

	/**
	 * The battle's private phase field, compared against raw numbers in the tests.
	 */
	private int phase() {
		return Phone.num( phone.battle(), "phase" );
	}

	/**
	 * Title text id of the open menu, read as the id of the question on screen, or -1 when no menu
	 * is open.
	 */
	private int question() {
		return context.menu == null ? -1 : Phone.num( context.menu, "title" );
	}

	/**
	 * Raw label ids of the open menu; -1 marks an empty entry.
	 */
	private int[] menuLabels() {
		return (int[]) Phone.get( context.menu, "labels" );
	}

	@Test
	public void stageMenuContinuesAtTheFurthestStageAndListsOnlyUnlockedOnes() {
		// With no recorded results, stage menu entry 2 is empty.
		assertEquals( -1, menuLabels()[ 2 ] );
		context.recordResult( 0 );
		context.recordResult( 1 );
		phone.playStage( 0 );
		// Recording stages 0 and 1 makes entry 0 continue at kind 2, not marked as started from
		// the menu.
		assertEquals( 2, Phone.num( phone.battle(), "kind" ) );
		assertFalse( phone.battle().isFromMenu() );
		// Quit from the command bar; no keeps the bar open, yes ends the battle
		phone.press( Phone.SOFT );
		// Command bar entry 2 asks question 78, and entry 1 of the question answers no.
		phone.choose( 2 );
		assertEquals( 78, question() );
		phone.choose( 1 );
		assertTrue( ( (Boolean) Phone.get( phone.battle(), "commandBarOpen" ) ).booleanValue() );
		// FIRE on the still-selected quit entry asks again, and entry 0 answers yes; one frame
		// later the battle is gone.
		phone.press( Phone.FIRE );
		phone.choose( 0 );
		phone.frames( 1, 40 );
		assertNull( phone.battle() );
		// The menu now holds label 132 at entry 3 and nothing at entry 4, and entry 2 starts kind
		// 1 from the menu.
		assertEquals( 132, menuLabels()[ 3 ] );
		assertEquals( -1, menuLabels()[ 4 ] );
		phone.playStage( 2 );
		assertEquals( 1, Phone.num( phone.battle(), "kind" ) );
		assertTrue( phone.battle().isFromMenu() );
	}

	@Test
	public void commandBarPausesResumesAndTogglesSound() {
		phone.playStage( 1 );
		phone.press( Phone.SOFT );
		final int counter = Phone.num( phone.battle(), "counter" );
		// Command bar entry 1 turns sound off and clears its toggle; FIRE on the same entry turns
		// sound back on.
		phone.choose( 1 );
		assertFalse( AudioToggle.isOn() );
		assertFalse( ( (boolean[]) Phone.get( Phone.get( phone.battle(), "commandBar" ), "toggles" ) )[ 1 ] );
		phone.press( Phone.FIRE );
		assertTrue( AudioToggle.isOn() );
		// While the bar is open, five 40 ms frames leave the battle counter unchanged.
		phone.frames( 5, 40 );
		assertEquals( counter, Phone.num( phone.battle(), "counter" ) );
		// UP moves from entry 1 to entry 0, which closes the bar, and the next 40 ms frame adds
		// exactly 40 to the counter.
		phone.press( Phone.UP );
		phone.press( Phone.FIRE );
		assertFalse( ( (Boolean) Phone.get( phone.battle(), "commandBarOpen" ) ).booleanValue() );
		phone.frames( 1, 40 );
		assertEquals( counter + 40, Phone.num( phone.battle(), "counter" ) );
	}

	@Test
	public void messageShowsOnceAndOnlyFireStartsTheCountdown() {
		// Entry 0 with no results reaches phase 4. SOFT leaves the phase unchanged, and only FIRE
		// moves on to phase 5.
		phone.choose( 0 );
		phone.frames( 1, 40 );
		assertEquals( 4, phase() );
		phone.press( Phone.SOFT );
		assertEquals( 4, phase() );
		phone.press( Phone.FIRE );
		phone.press( Phone.FIRE );
		assertEquals( 5, phase() );
		// From a timer of 3999, 2998 ms still leave phase 5 and the next 1 ms moves to phase 1.
		assertEquals( 3999, Phone.num( phone.battle(), "timer" ) );
		phone.frames( 1, 2998 );
		assertEquals( 5, phase() );
		phone.frames( 1, 1 );
		assertEquals( 1, phase() );
		// Three more frames keep phase 1 with a switch pending.
		phone.frames( 3, 40 );
		assertEquals( 1, phase() );
		assertTrue( ( (Boolean) Phone.get( phone.battle(), "pendingSwitch" ) ).booleanValue() );
	}

	@Test
	public void dialogueShowsEachLineInItsFrameUntilFire() {
		phone.toDialogue( 0 );
		// The dialogue's menu and animator are read from private fields to follow it line by line.
		final ChoiceMenu menu = (ChoiceMenu) Phone.get( phone.battle(), "choiceMenu" );
		final SpriteAnimator animator = (SpriteAnimator) Phone.get( phone.battle(), "animator" );
		assertEquals( context.text( 152 ), menu.caption );
		assertEquals( 4, animator.state );
		// the frame at animator anchor 6004 shows over the scene
		final int[] frame = animator.anchorOf( 6004, false );
		// The pixel checked lies at twice the anchor's game coordinates, offset by frame[3] rows
		// and 100 columns in the 240-wide screen.
		assertEquals( 0x182030, phone.paint()[ ( frame[ 1 ] * 2 + frame[ 3 ] ) * 240 + frame[ 0 ] * 2 + 100 ] & 0xFFFFFF );
		phone.frames( 10, 40 );
		assertEquals( context.text( 152 ), menu.caption );
		phone.press( Phone.FIRE );
		assertEquals( context.text( 153 ), menu.caption );
		assertEquals( 3, animator.state );
		phone.press( Phone.FIRE );
		assertTrue( phone.battle().isMenuFinished() );
		assertEquals( 0, animator.state );
		assertTrue( ( (Boolean) Phone.get( phone.battle(), "collecting" ) ).booleanValue() );
	}

	@Test
	public void aTapSkipsWhatIsLeftOfTheDialogue() {
		phone.toDialogue( 0 );
		// A tap at 10,10 ends the dialogue within two frames without any FIRE.
		phone.screen.pointerPressed( 10, 10 );
		phone.frames( 2, 40 );
		assertTrue( phone.battle().isMenuFinished() );
		assertTrue( ( (Boolean) Phone.get( phone.battle(), "collecting" ) ).booleanValue() );
	}

	@Test
	public void longTextScrollsUpUntilItsEndShows() {
		phone.choose( 0 );
		phone.frames( 1, 40 );
		// The opening text of entry 0 is long enough to scroll, and forty 40 ms frames bring it to
		// a negative end offset.
		assertTrue( context.isScrolling() );
		phone.frames( 40, 40 );
		assertFalse( context.isScrolling() );
		final int end = Phone.num( context, "scroll" );
		assertTrue( end < 0 );
		// scrollBy clamps: a step past the end stays at the end, a large positive step stops at 0,
		// and text that fits never scrolls.
		context.scrollBy( -5 );
		assertEquals( end, Phone.num( context, "scroll" ) );
		context.scrollBy( 500 );
		assertEquals( 0, Phone.num( context, "scroll" ) );
		context.showText( "short", 0, 0, 100, 40 );
		assertFalse( context.isScrolling() );
		context.scrollBy( -5 );
		assertEquals( 0, Phone.num( context, "scroll" ) );
	}

	// Info: the reveal steps a part a frame, FIRE shows it all, FIRE again completes the stage and
	// the next one starts.
	@Test
	public void aWinCompletesTheStageAndStartsTheNext() {
		phone.fixRandom( 0 );
		phone.playStage( 0 );
		// Five hits on kind 0 end the round in phase 2 with result kind 0.
		for ( int i = 0; i < 5; i++ ) {
			phone.hit();
		}
		assertEquals( 2, phase() );
		assertEquals( 0, Phone.num( phone.battle(), "resultKind" ) );
		phone.frames( 2, 40 );
		// Two frames bring the reveal to step 2, and FIRE jumps it to step 5.
		assertEquals( 2, Phone.num( phone.battle(), "stepIndex" ) );
		phone.press( Phone.FIRE );
		assertEquals( 5, Phone.num( phone.battle(), "stepIndex" ) );
		phone.press( Phone.FIRE );
		phone.frames( 2, 40 );
		// After the second FIRE and two frames, stage 1 is unlocked and kind 1 starts in phase 4.
		assertTrue( context.unlocked[ 1 ] );
		assertEquals( 1, Phone.num( phone.battle(), "kind" ) );
		assertEquals( 4, phase() );
	}

	@Test
	public void theFoeFallingShortOfTheBarGivesAWarning() {
		phone.fixRandom( 0 );
		phone.playStage( 0 );
		// Two hits, three misses, a 700 ms frame and three more hits end with result kind 2 while
		// the bar stays below its threshold.
		phone.hit();
		phone.hit();
		phone.miss();
		phone.miss();
		phone.miss();
		phone.frames( 1, 700 );
		phone.hit();
		phone.hit();
		phone.hit();
		assertEquals( 2, Phone.num( phone.battle(), "resultKind" ) );
		assertFalse( phone.battle().isBarThresholdReached() );
	}

	@Test
	public void aNewBadgeReplaysTheRevealOnceThenCompletes() {
		phone.fixRandom( 0 );
		// With stage 1 already recorded, this win gives result kind 3 and sets icon flag 0.
		context.recordResult( 1 );
		phone.playStage( 0 );
		for ( int i = 0; i < 5; i++ ) {
			phone.hit();
		}
		assertEquals( 3, Phone.num( phone.battle(), "resultKind" ) );
		assertTrue( context.iconFlags[ 0 ] );
		phone.press( Phone.FIRE );
		phone.press( Phone.FIRE );
		// Two FIREs reach phase 3 with the reveal restarted at step 0; SOFT, FIRE, UP, FIRE and
		// one frame then start kind 3.
		assertEquals( 3, phase() );
		assertEquals( 0, Phone.num( phone.battle(), "stepIndex" ) );
		phone.press( Phone.SOFT );
		phone.press( Phone.FIRE );
		phone.press( Phone.UP );
		phone.press( Phone.FIRE );
		phone.frames( 1, 40 );
		assertEquals( 3, Phone.num( phone.battle(), "kind" ) );
	}

	// Error (and confirm from the menu) ask question 101: yes starts the round over with full
	// counters, no ends the battle.
	@Test
	public void aLossAsksToPlayAgain() {
		phone.fixRandom( 0 );
		phone.playStage( 0 );
		// One hit followed by four misses loses with result kind 1.
		phone.hit();
		for ( int i = 0; i < 4; i++ ) {
			phone.miss();
		}
		assertEquals( 1, Phone.num( phone.battle(), "resultKind" ) );
		phone.press( Phone.FIRE );
		phone.press( Phone.FIRE );
		assertEquals( 101, question() );
		// Entry 0 answers yes: phase 1 with four misses left, hits restored, the bar at 0 and
		// collecting on.
		phone.choose( 0 );
		assertEquals( 1, phase() );
		assertEquals( 4, phone.battle().getMissesRemaining() );
		assertFalse( phone.battle().isOutOfHits() );
		assertEquals( 0, phone.battle().getBarPercent() );
		assertTrue( ( (Boolean) Phone.get( phone.battle(), "collecting" ) ).booleanValue() );
		for ( int i = 0; i < 4; i++ ) {
			phone.miss();
		}
		phone.press( Phone.FIRE );
		phone.press( Phone.FIRE );
		// Losing again and answering no ends the battle, and question 128 shows.
		phone.choose( 1 );
		phone.frames( 1, 40 );
		assertNull( phone.battle() );
		assertEquals( 128, question() );

		// Four misses from entry 1 give result kind 4 instead.
		phone.playStage( 1 );
		for ( int i = 0; i < 4; i++ ) {
			phone.miss();
		}
		assertEquals( 4, Phone.num( phone.battle(), "resultKind" ) );
	}

	// The score is kept when it beats the record (104) and only reported when it does not (105).
	@Test
	public void aScoreFromTheMenuIsCheckedAgainstTheRecord() {
		phone.fixRandom( 0 );
		// Five hits from entry 1 score 90, give result kind 5, store record 90 and fill text 104
		// with 90 and 0.
		phone.playStage( 1 );
		for ( int i = 0; i < 5; i++ ) {
			phone.hit();
		}
		assertEquals( 5, Phone.num( phone.battle(), "resultKind" ) );
		assertEquals( 90, context.records[ 0 ] );
		assertEquals( context.formatText( 104, new String[] { "90", "0" } ), lines() );
		phone.press( Phone.FIRE );
		phone.press( Phone.FIRE );
		// A second round from entry 0 that scores 90 again fills text 105 with 90 and 90 and
		// leaves the record unchanged, so an equal score is not kept.
		phone.choose( 0 );
		for ( int i = 0; i < 5; i++ ) {
			phone.hit();
		}
		assertEquals( context.formatText( 105, new String[] { "90", "90" } ), lines() );
		assertEquals( 90, context.records[ 0 ] );
	}

	/**
	 * Joins the context's private lines Vector with single spaces so it can be compared with a
	 * formatted text.
	 */
	private String lines() {
		final java.util.Vector lines = (java.util.Vector) Phone.get( context, "lines" );
		final StringBuffer text = new StringBuffer();
		for ( int i = 0; i < lines.size(); i++ ) {
			text.append( i > 0 ? " " : "" ).append( lines.elementAt( i ) );
		}
		return text.toString();
	}

	@Test
	public void theLastStageEndsWithTheFinalOverlayAndTheMenu() {
		phone.fixRandom( 0 );
		// With stage 9 recorded and flag 2 set, entry 0 starts kind 10.
		context.recordResult( 9 );
		context.setFlag( 2 );
		phone.playStage( 0 );
		assertEquals( 10, Phone.num( phone.battle(), "kind" ) );
		for ( int i = 0; i < 5; i++ ) {
			phone.hit();
		}
		phone.press( Phone.FIRE );
		phone.press( Phone.FIRE );
		// A win, two FIREs and three frames reach phase 6 with text 115 built from reference 84;
		// FIRE then ends the battle and question 128 shows.
		phone.frames( 3, 40 );
		assertEquals( 6, phase() );
		assertEquals( context.formatTextRefs( 115, new int[] { 84 } ), lines() );
		phone.press( Phone.FIRE );
		assertNull( phone.battle() );
		assertEquals( 128, question() );
	}
}
