/**
 * Lifecycle of a stage handler: start, timed update, draw, stop, and an action callback.
 */
public interface StageHandler {
	public void start();

	public void update( int dt );

	public void draw( GraphicsContext gc );

	public void stop();

	public void onAction();
}
