import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

///////////////////////////////////////////////////////
//
//AssetManager reads the table of images: each image is
//an int[] of id, width, height, colour, then anchors
//of five ints (id, x, y, w, h). The art is a blank
//placeholder, so an image is drawn as a plain rectangle
//
///////////////////////////////////////////////////////
public final class AssetManager {
	private final Hashtable		table		= new Hashtable();
	private final Hashtable		sequences	= new Hashtable();
	private final Hashtable		uses		= new Hashtable();

	// Lines of assets.txt: "id w h colour [anchor x y w h]..." for an image, and
	// "seq id n [w h colour x y ms]..." for sequence n of animation id.
	public AssetManager( GameCore game ) {
		try {
			final Vector lines = game.getResourceLoader().readLines( "/assets.txt" );
			for ( int i = 0; i < lines.size(); i++ ) {
				parse( ( (String) lines.elementAt( i ) ).trim() );
			}
		} catch ( Exception e ) {
			GameCore.logError( e );
		}
	}

	private final void parse( String line ) {
		if ( line.length() == 0 || line.charAt( 0 ) == '#' ) {
			return;
		}
		final boolean sequence = line.startsWith( "seq " );
		final int[] values = numbers( sequence ? line.substring( 4 ) : line );
		if ( sequence ) {
			final int[] frames = new int[ values.length - 2 ];
			System.arraycopy( values, 2, frames, 0, frames.length );
			sequences.put( new Integer( values[ 0 ] * 100 + values[ 1 ] ), frames );
		} else {
			table.put( new Integer( values[ 0 ] ), values );
		}
	}

	private static int[] numbers( String line ) {
		final int[] values = new int[ line.length() ];
		int count = 0;
		for ( int start = 0, end; start < line.length(); start = end + 1 ) {
			end = line.indexOf( ' ', start );
			if ( end < 0 ) {
				end = line.length();
			}
			if ( end > start ) {
				values[ count++ ] = line.charAt( start ) == '#' ? Integer.parseInt( line.substring( start + 1, end ), 16 ) : Integer.parseInt( line.substring( start, end ) );
			}
		}
		final int[] result = new int[ count ];
		System.arraycopy( values, 0, result, 0, count );
		return result;
	}

	// An image is its row of the table, counted per user; ids missing from the table load as null.
	public final int[] load( int id ) {
		final Integer key = new Integer( id );
		final int[] img = (int[]) table.get( key );
		if ( img != null ) {
			final Integer count = (Integer) uses.get( key );
			uses.put( key, new Integer( count == null ? 1 : count.intValue() + 1 ) );
		}
		return img;
	}

	// The count is dropped when the last user frees the image.
	public final void free( int[] img, int mode ) {
		if ( img == null ) {
			return;
		}
		final Integer key = new Integer( img[ 0 ] );
		final Integer count = (Integer) uses.get( key );
		if ( count == null ) {
			return;
		}
		if ( count.intValue() <= 1 ) {
			uses.remove( key );
		} else {
			uses.put( key, new Integer( count.intValue() - 1 ) );
		}
	}

	public final int[] frames( int animation, int sequence ) {
		return (int[]) sequences.get( new Integer( animation * 100 + sequence ) );
	}

	public final int widthOf( int[] img ) {
		return img == null ? 0 : img[ 1 ];
	}

	public final int heightOf( int[] img ) {
		return img == null ? 0 : img[ 2 ];
	}

	public final void draw( GraphicsContext gc, int[] img, int x, int y ) {
		drawSized( gc, img, x, y, -1, -1, Graphics.LEFT | Graphics.TOP );
	}

	public final void drawAligned( GraphicsContext gc, int[] img, int x, int y, int anchor ) {
		drawSized( gc, img, x, y, -1, -1, anchor );
	}

	// A width or height of -1 keeps the image's own.
	public final void drawSized( GraphicsContext gc, int[] img, int x, int y, int w, int h, int anchor ) {
		if ( img == null ) {
			return;
		}
		if ( w < 0 ) {
			w = img[ 1 ];
		}
		if ( h < 0 ) {
			h = img[ 2 ];
		}
		if ( ( anchor & Graphics.HCENTER ) != 0 ) {
			x -= w >> 1;
		} else if ( ( anchor & Graphics.RIGHT ) != 0 ) {
			x -= w;
		}
		if ( ( anchor & Graphics.VCENTER ) != 0 ) {
			y -= h >> 1;
		} else if ( ( anchor & Graphics.BOTTOM ) != 0 ) {
			y -= h;
		}
		gc.setColor( img[ 3 ] );
		gc.fillRect( x, y, w, h );
	}

	// A new int[4] of x, y, w, h; flip mirrors x within the image's width. A missing anchor is all
	// zeros.
	public final int[] findAnchor( int[] img, int anchorId, boolean flip ) {
		final int[] pos = new int[ 4 ];
		for ( int i = 4; img != null && i + 4 < img.length; i += 5 ) {
			if ( img[ i ] == anchorId ) {
				System.arraycopy( img, i + 1, pos, 0, 4 );
				if ( flip ) {
					pos[ 0 ] = img[ 1 ] - pos[ 0 ] - pos[ 2 ];
				}
				break;
			}
		}
		return pos;
	}

	public final SpriteAnimator createAnimator( int id ) {
		return new SpriteAnimator( this, id );
	}
}
