import javax.microedition.media.Manager;
import javax.microedition.media.Player;

///////////////////////////////////////////////////////
//
//SoundPlayer plays the WAV resource of a sound id while
//audio is on
//
///////////////////////////////////////////////////////
public final class SoundPlayer {
	private final GameCore	game;

	public SoundPlayer( GameCore game ) {
		this.game = game;
	}

	public final void play( int id ) {
		start( id, 1 );
	}

	// A loop count of -1 repeats the sound until it is stopped.
	final void start( int id, int loops ) {
		if ( !AudioToggle.isOn() ) {
			return;
		}
		try {
			final Player player = Manager.createPlayer( game.getResourceLoader().openResource( "/" + id + ".wav" ), "audio/x-wav" );
			AudioToggle.add( player );
			player.setLoopCount( loops );
			player.start();
		} catch ( Exception e ) {
			GameCore.logError( e );
		}
	}
}
