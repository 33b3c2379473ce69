/*
 * Makes the core and starts its frame thread on the first startApp only; destroyApp stops the
 * loop.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	private GameCore	core;

	public final void startApp() {
		if ( core == null ) {
			core = new GameCore( this );
			new Thread( core ).start();
		}
	}

	public final void pauseApp() {}

	public final void destroyApp( boolean unconditional ) {
		core.stop();
	}
}
