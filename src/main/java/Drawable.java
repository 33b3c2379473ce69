/**
 * Something that draws itself through a GraphicsContext when asked.
 */
public interface Drawable {
	public void paint( GraphicsContext gc );
}
