///////////////////////////////////////////////////////
//
//SpriteAnimator plays the sequences of an animation:
//each frame is a placeholder rectangle of six ints
//(w, h, colour, x, y, ms) placed from posX, posY
//
///////////////////////////////////////////////////////
public final class SpriteAnimator {
	private static final int	FRAME		= 6;

	private final AssetManager	assets;
	private final int			id;
	private final int[]			image;

	public int					posX;
	public int					posY;
	public int					state;

	private int					frame;
	private int					elapsed;
	private int					repeats;
	private int					next;
	private int					nextLoop;

	public SpriteAnimator( AssetManager assets, int id ) {
		this.assets = assets;
		this.id = id;
		image = assets.load( id );
	}

	// A loop of 1 repeats the sequence for ever; otherwise it plays once and then next.
	public final void play( int seq, int loop, int next ) {
		playSequence( seq, loop == 1 ? 0 : 1, next, 1 );
	}

	// Plays seq the given number of times (0 for ever), then next, looping when nextLoop is 1. With
	// no next, the last frame stays.
	public final void playSequence( int seq, int times, int next, int nextLoop ) {
		state = seq;
		frame = 0;
		elapsed = 0;
		repeats = times;
		this.next = next;
		this.nextLoop = nextLoop;
	}

	public final void update( int dt ) {
		final int[] frames = assets.frames( id, state );
		elapsed += dt;
		while ( frames != null && repeats >= 0 && elapsed >= frames[ frame * FRAME + 5 ] ) {
			elapsed -= frames[ frame * FRAME + 5 ];
			if ( ++frame * FRAME < frames.length ) {
				continue;
			}
			if ( repeats == 0 || --repeats > 0 ) {
				frame = 0;
			} else if ( next >= 0 ) {
				play( next, nextLoop, -1 );
				return;
			} else {
				frame--;
				repeats = -1;
			}
		}
	}

	public final void draw( GraphicsContext gc ) {
		final int[] frames = assets.frames( id, state );
		if ( frames != null ) {
			final int i = frame * FRAME;
			gc.setColor( frames[ i + 2 ] );
			gc.fillRect( posX + frames[ i + 3 ], posY + frames[ i + 4 ], frames[ i ], frames[ i + 1 ] );
		}
	}

	public final int[] anchorOf( int anchorId, boolean flip ) {
		final int[] pos = assets.findAnchor( image, anchorId, flip );
		pos[ 0 ] += posX;
		pos[ 1 ] += posY;
		return pos;
	}

	public final void release() {
		assets.free( image, 0 );
	}
}
