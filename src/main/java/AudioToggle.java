import java.util.Vector;

import javax.microedition.media.Player;

///////////////////////////////////////////////////////
//
//AudioToggle holds whether audio is on and the players
//that sound, so that all of them can be stopped
//
///////////////////////////////////////////////////////
public final class AudioToggle {
	private static boolean		on			= true;
	private static final Vector	players		= new Vector();

	public static boolean isOn() {
		return on;
	}

	static void setOn( boolean value ) {
		on = value;
	}

	static void add( Player player ) {
		players.addElement( player );
	}

	public static void stopAll() {
		for ( int i = 0; i < players.size(); i++ ) {
			( (Player) players.elementAt( i ) ).close();
		}
		players.removeAllElements();
	}
}
