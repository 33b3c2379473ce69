/*
 * Draws text by cutting one rectangle per character out of a single font image. loadFont must run
 * first: it reads the character list and packs each character's source x, y, width and height into
 * glyphMetrics, which getMetric unpacks. Measuring and drawing step by the same advance per
 * character, so a measured width matches the drawn width and can be used for centering or right
 * alignment.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	private GameCore	game;

	Image		fontImage;
	String		charset;
	/**
	 * Entry 2n holds character n's x (high half) and y (low half); entry 2n+1 holds its width and
	 * height the same way.
	 */
	int[]	glyphMetrics;	// Four 16-bit metrics per character (x, y, width, height), packed two per int

	public BitmapFont(GameCore game)
	{
		this.game = game;
	}
	

	/**
	 * The advance is the glyph width plus one pixel of spacing; a character missing from charset
	 * gets 4 if it is a space and 0 otherwise.
	 */
	public final int getCharAdvance( char c ) {
		int idx = charset.indexOf( c );
		if ( idx == -1 ) {
			return c == ' ' ? 4 : 0;
		}
		return  getMetric( idx, 2 ) + 1;
	}
	
	public final void drawString( GraphicsContext gc, String str, int x, int y, int anchor ) {
		if ( str != null ) {
			drawStringAligned( gc, str, 0, str.length(), x, y, anchor );
		} else {
			GameCore.logError( null );
		}
	}

	public final void drawStringAligned( GraphicsContext gc, String str, int charindex, int charCount, int x, int y, int anchor ) {
		if ( str == null ) {
			GameCore.logError( null );
			return;
		}

		if ( charindex < 0 || charindex > str.length() ) {
			str = "Invalid Offset: " + charindex + " for stringRef.lenght: " + str.length();
			GameCore.logError( null );
			return;
		}
		
		if ( charCount < 0 || ( charindex + charCount ) > str.length() ) {
			str = "Invalid len: " + charCount + " for Offset: " + charindex + " and stringRef.lenght: " + str.length();
			GameCore.logError( null );
			return;
		}
		
		int		x1 = x, y1 = y;
		int charLeft	= 0;
		int charTOP		= 0;
		int charW		= 0;
		int charH		= 0;
		int totalWidth = 0;
		
		totalWidth = getStringWidthRange( str, charindex, charCount );

        // With a measured width of 20 at x 100, HCENTER starts drawing at 90 and RIGHT at 80.
        if ( ( anchor & Graphics.HCENTER ) != 0 ) {
			x1 = x - ( totalWidth >> 1 );
        } else if ( ( anchor & Graphics.RIGHT ) != 0 ) {
			x1 = x - ( totalWidth );
        }

		// The height of the first character in charset serves as the line height for every string.
		if ( ( anchor & Graphics.VCENTER ) != 0 ) {
			y1 = y - ( getMetric( 0, 3 ) >> 1 );
        } else if ( ( anchor & Graphics.BOTTOM ) != 0 ) {
			y1 = y - ( getMetric( 0, 3 ) );
        }

		int endOfString = charindex + charCount;
		int index = 0, adv = 0;
		for ( int i = charindex; i < endOfString; i++ ) {
			index = charset.indexOf( str.charAt( i ) );
			if ( index != -1 ) {
				charLeft = getMetric( index, 0 );
				charTOP = getMetric( index, 1 );
				charW = getMetric( index, 2 );
				charH = getMetric( index, 3 );

				gc.drawImageRegion( fontImage, charLeft, charTOP, charW, charH, 0, x1, y1, Graphics.LEFT | Graphics.TOP );
				adv = charW;
			} else {
				// characters missing from the font advance as getCharAdvance gives: four pixels for a
				// space, none for others
				adv = getCharAdvance( str.charAt( i ) ) - 1;
			}
			// Both branches move x1 by exactly getCharAdvance.
			x1 += adv + 1;
		}
	}

	public final void loadFont( String filename, Image image ) {
		this.fontImage = image;
		
			try {
			InputStream iStream = game.getResourceLoader().openResource( filename );
			DataInputStream dis = new DataInputStream( iStream );
			
			charset = dis.readUTF(); // characters contained in the font
				System.out.println(" LIDO CHAR: " + charset);
			
			int origin;
			int size;
			// The stream must hold one pair of ints per character, in charset order, after the
			// string.
			int metricLength = 2 * charset.length();
			glyphMetrics = new int[metricLength];
			for ( int i = 0; i < metricLength; i += 2 ) {
					origin = dis.readInt();
					size = dis.readInt();
					glyphMetrics[i] = origin;
					glyphMetrics[i + 1] = size;
			}

			dis.close();
			iStream.close();
		} catch ( Exception e ) {
			// Failures are only logged; the fields keep whatever was assigned before the failure.
			GameCore.logError( e );
		}

	}

	public final int getStringWidth( String str ) {
		if ( str == null ) {
			return -1;
		} else {
			return getStringWidthRange( str, 0, str.length() );
		}
	}

	public final int getStringWidthRange( String str, int charIndex, int charCount ) {
		int totalWidth = 0;
		if ( str == null ) {
			return -1;
		} else if ( charIndex < 0 || charIndex > ( str.length() - 1 ) ) {
			return -1;
		} else if ( charCount < 0  || ( charIndex + charCount ) > str.length() ) {
			return -1;
		} else {
			int end = charIndex + charCount;
			for ( int i = charIndex; i < end; ++i ) {
				totalWidth += getCharAdvance(str.charAt( i ));
			}
			return totalWidth;
		}
	}

	final int getMetric( int charIndex, int metricIndex ) {
		// Metrics 0 and 1 read the first int of the pair and 2 and 3 the second; even metrics take
		// the high 16 bits. For character 3, width (metric 2) reads entry 1 + 6 = 7, shifted right
		// by 16.
		int x = glyphMetrics[ ( metricIndex >> 1 ) + ( charIndex << 1 )];
		if ( ( metricIndex % 2 ) == 0 ) {
			return x >> 16;
		} else {
			return x & 0xFFFF;
		}
	}
}
