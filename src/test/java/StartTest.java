/*
 * Boots the phone, checks the boot screen is 120 by 160, and checks its painted 240 by 320 image
 * doubles each pixel into a matching 2 by 2 block, with enough lit pixels.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void midletShowsTheHalfSizeFrameScaledTwice() {
		Phone.boot();
		final GameScreen screen = Phone.bootScreen;
		assertEquals( 120, screen.getWidth() );
		assertEquals( 160, screen.getHeight() );
		final int[] rgb = Phone.paint( screen );
		int lit = 0;
		// Stepping by two visits each block's top-left pixel, for example (4, 6), whose three
		// neighbours must equal it.
		for ( int y = 0; y < 320; y += 2 ) {
			for ( int x = 0; x < 240; x += 2 ) {
				final int p = rgb[ y * 240 + x ];
				assertEquals( p, rgb[ y * 240 + x + 1 ] );
				assertEquals( p, rgb[ ( y + 1 ) * 240 + x ] );
				assertEquals( p, rgb[ ( y + 1 ) * 240 + x + 1 ] );
				// Masking drops the alpha byte, so only the colour decides whether a pixel counts
				// as lit.
				lit += ( p & 0xFFFFFF ) != 0 ? 1 : 0;
			}
		}
		// the stage menu is drawn in the middle of a black frame
		assertTrue( lit > 100 );
		assertEquals( 0, rgb[ 0 ] & 0xFFFFFF );
	}
}
