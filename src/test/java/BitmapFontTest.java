/*
 * Checks the game font by drawing strings on a black 120x60 image and measuring the box of lit
 * pixels. It tests placement at each anchor and that measured widths match the drawn glyphs
 * through spaces and characters outside the charset. It also tests that null or out-of-range
 * strings draw nothing, log an error and measure -1.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BitmapFontTest {
	private final Phone			phone	= new Phone();
	private final BitmapFont	font	= phone.context.font;

	// The lit box of a string drawn on a black 120x60 image: left, top, right, bottom (exclusive).
	private int[] box( String str, int charIndex, int count, int x, int y, int anchor ) {
		final Image image = Image.createImage( 120, 60 );
		final GraphicsContext gc = new GraphicsContext( 120, 60 );
		gc.graphics = image.getGraphics();
		gc.clear( 0 );
		font.drawStringAligned( gc, str, charIndex, count, x, y, anchor );
		final int[] rgb = new int[ 120 * 60 ];
		image.getRGB( rgb, 0, 120, 0, 0, 120, 60 );
		// The box starts inverted (left 120, top 60, right 0, bottom 0), so an image with nothing
		// drawn keeps its left edge at 120, which the null tests rely on.
		final int[] b = { 120, 60, 0, 0 };
		for ( int i = 0; i < rgb.length; i++ ) {
			if ( ( rgb[ i ] & 0xFFFFFF ) != 0 ) {
				b[ 0 ] = Math.min( b[ 0 ], i % 120 );
				b[ 1 ] = Math.min( b[ 1 ], i / 120 );
				b[ 2 ] = Math.max( b[ 2 ], i % 120 + 1 );
				b[ 3 ] = Math.max( b[ 3 ], i / 120 + 1 );
			}
		}
		return b;
	}

	@Test
	public void loadsItsCharsetAndDrawsAtEachAnchor() {
		assertEquals( 94, font.charset.length() );
		// Metric 3 of glyph 0 serves as the line height. The width of "Hi" must equal the metric-2
		// values of both glyphs plus 2 pixels.
		final int height = font.getMetric( 0, 3 );
		final int width = font.getStringWidth( "Hi" );
		assertEquals( font.getMetric( font.charset.indexOf( 'H' ), 2 ) + font.getMetric( font.charset.indexOf( 'i' ), 2 ) + 2, width );
		final int[] left = box( "Hi", 0, 2, 20, 30, Graphics.LEFT | Graphics.TOP );
		assertTrue( left[ 0 ] >= 20 && left[ 2 ] <= 20 + width && left[ 1 ] >= 30 && left[ 3 ] <= 30 + height );
		final int[] centre = box( "Hi", 0, 2, 60, 30, Graphics.HCENTER | Graphics.VCENTER );
		// The centre and right anchors draw at x 60 rather than 20, hence the +40. Centring shifts
		// the box left and up by half the width and height, and right/bottom by the full width and
		// height.
		assertEquals( left[ 0 ] + 40 - ( width >> 1 ), centre[ 0 ] );
		assertEquals( left[ 1 ] - ( height >> 1 ), centre[ 1 ] );
		final int[] right = box( "Hi", 0, 2, 60, 30, Graphics.RIGHT | Graphics.BOTTOM );
		assertEquals( left[ 0 ] + 40 - width, right[ 0 ] );
		assertEquals( left[ 1 ] - height, right[ 1 ] );
	}

	@Test
	public void widthsMatchWhatIsDrawnThroughSpacesAndMissingCharacters() {
		final String str = "A B\u00e9C";
		final int[] whole = box( str, 0, str.length(), 0, 0, Graphics.LEFT | Graphics.TOP );
		// The tail draws only 'C' (index 4), starting at the measured width of the first four
		// characters. Ending on the same right edge as the whole string shows that range widths
		// match what is drawn.
		final int[] tail = box( str, 4, 1, font.getStringWidthRange( str, 0, 4 ), 0, Graphics.LEFT | Graphics.TOP );
		assertEquals( whole[ 2 ], tail[ 2 ] );
		// The space and the é together add 4 pixels between A and B.
		assertEquals( font.getCharAdvance( 'A' ) + 4 + font.getCharAdvance( 'B' ), font.getStringWidth( str ) - font.getCharAdvance( 'C' ) );
	}

	@Test
	public void nullAndOutOfRangeStringsAreLoggedNotDrawn() {
		final PrintStream err = System.err;
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr( new PrintStream( log ) );
		try {
			// Each of these four calls must leave the image dark and print one "GameCore: error"
			// to System.err, which is captured here and restored in finally.
			assertEquals( 120, box( null, 0, 0, 0, 0, 0 )[ 0 ] );
			assertEquals( 120, box( "abc", 4, 0, 0, 0, 0 )[ 0 ] );
			assertEquals( 120, box( "abc", 1, 3, 0, 0, 0 )[ 0 ] );
			assertEquals( 120, box( "abc", -1, 1, 0, 0, 0 )[ 0 ] );
		} finally {
			System.setErr( err );
		}
		assertEquals( 4, log.toString().split( "GameCore: error" ).length - 1 );
		// The width calls return -1 for null and for ranges past the string's end.
		assertEquals( -1, font.getStringWidth( null ) );
		assertEquals( -1, font.getStringWidthRange( "abc", 3, 0 ) );
		assertEquals( -1, font.getStringWidthRange( "abc", 1, 3 ) );
	}
}
