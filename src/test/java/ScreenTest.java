/*
 * Drives GameScreen directly. Turning to landscape drops held input, ignores new presses and
 * paints its message. In portrait, each key code reaches the core as one input bit and the pointer
 * reaches it in game coordinates.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScreenTest {
	@Test
	public void landscapeShowsItsMessageIgnoresPressesAndReleasesHeldInput() {
		final Phone phone = new Phone();
		final GameScreen screen = phone.screen;
		try {
			screen.keyPressed( Phone.FIRE );
			screen.pointerPressed( 100, 60 );
			assertTrue( phone.context.isHitAllowed() );
			screen.sizeChanged( 320, 240 );
			// Going landscape queues a release of the held FIRE and ends the pointer hit.
			assertEquals( GameCore.KEY_FIRE, Phone.num( phone.core, "pendingReleased" ) );
			assertFalse( phone.context.isHitAllowed() );

			phone.frames( 1, 40 );
			screen.keyPressed( Phone.DOWN );
			screen.pointerPressed( 10, 10 );
			// In landscape, new key and pointer presses queue nothing.
			assertEquals( 0, Phone.num( phone.core, "pendingPressed" ) );
			assertFalse( phone.context.isHitAllowed() );

			// string 123 reaches the screen itself, outside the half-size buffer's corner
			final int[] rgb = phone.paint();
			int lit = 0;
			for ( int i = 160 * 240; i < 200 * 240; i++ ) {
				lit += ( rgb[ i ] & 0xFFFFFF ) != 0 ? 1 : 0;
			}
			assertTrue( lit > 0 );
		} finally {
			// Portrait is restored in finally so that a failure cannot leave the static landscape
			// flag set for later tests.
			screen.sizeChanged( 240, 320 );
		}
		assertFalse( GameScreen.landscape );
	}

	@Test
	public void keysAndPointerReachTheGameInGameUnits() {
		final Phone phone = new Phone();
		final int[] codes = { -1, -2, -3, -4, -5, -6, -7 };
		// Key codes -6 and -7 both map to bit 32.
		final int[] bits = { 1, 2, 4, 8, 16, 32, 32 };
		for ( int i = 0; i < codes.length; i++ ) {
			phone.screen.keyPressed( codes[ i ] );
			assertEquals( bits[ i ], Phone.num( phone.core, "pendingPressed" ) );
			phone.screen.keyReleased( codes[ i ] );
			assertEquals( bits[ i ], Phone.num( phone.core, "pendingReleased" ) );
			phone.frames( 1, 40 );
		}
		phone.screen.pointerPressed( 100, 61 );
		assertTrue( phone.context.isHitAllowed() );
		// Pointer 100,61 becomes 50,30, because screen coordinates are halved and rounded down.
		assertEquals( 50, phone.context.hitX() );
		assertEquals( 30, phone.context.hitY() );
		phone.context.consumeKey();
		// Once consumeKey is called, the hit stays blocked until the pointer is released.
		assertTrue( phone.context.isHitBlocked() );
		phone.screen.pointerReleased( 100, 61 );
		assertFalse( phone.context.isHitAllowed() );
	}
}
