/**
 * A fixed rectangle copied from the first four ints of pos.
 */
public final class FrameData {
	public final int	x;
	public final int	y;
	public final int	w;
	public final int	h;

	public FrameData( int[] pos ) {
		x = pos[ 0 ];
		y = pos[ 1 ];
		w = pos[ 2 ];
		h = pos[ 3 ];
	}
}
