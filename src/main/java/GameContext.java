import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

///////////////////////////////////////////////////////
//
//GameContext is the battle's world: assets, font,
//records, the text box and HUD, input, sound, the
//stage menu and the questions
//
///////////////////////////////////////////////////////
public final class GameContext {
	private static final int	STAGES		= 11;
	private static final int	MUSIC		= 500;

	private final GameCore		game;
	private final GameScreen	screen;
	private final SoundPlayer	sounds;
	Random						random		= new Random();

	public final AssetManager	assets;
	public final BitmapFont		font;
	public final boolean[]		iconFlags	= new boolean[ 3 ];
	public final int[]			records		= new int[ STAGES ];
	public final boolean[]		unlocked	= new boolean[ STAGES ];
	public int					flow;
	public int[]				menuStyle;

	BattleScreen				battle;
	// The stage menu while no battle runs, or a question that the battle waits for.
	SoftkeyBar					menu;
	private boolean				finalShown;

	private final int			anchorX;
	private final int			anchorY;
	private final int			contentY;
	private final int			viewX;

	private final Vector		lines		= new Vector();
	private int					boxX;
	private int					boxY;
	private int					boxW;
	private int					boxH;
	private int					scroll;
	private int					hudKind;
	private int					hudTime;

	public GameContext( GameCore game, GameScreen screen ) {
		this.game = game;
		this.screen = screen;
		assets = new AssetManager( game );
		font = new BitmapFont( game );
		try {
			font.loadFont( "/font.dat", Image.createImage( "/font.png" ) );
		} catch ( Exception e ) {
			GameCore.logError( e );
		}
		sounds = new SoundPlayer( game );
		menuStyle = assets.load( 478 );
		// Panels are drawn from their corner at anchorX, contentY, centred in the buffer. The origin
		// viewX, anchorY moves that corner to the buffer's centre for the command bar and the result
		// dialog; the scene's anchors are placed from anchorX, anchorY.
		final int[] panel = assets.load( 480 );
		anchorX = ( screen.getWidth() - assets.widthOf( panel ) ) >> 1;
		contentY = ( screen.getHeight() - assets.heightOf( panel ) ) >> 1;
		viewX = ( screen.getWidth() >> 1 ) - anchorX;
		anchorY = ( screen.getHeight() >> 1 ) - contentY;
		assets.free( panel, 0 );
		unlocked[ 0 ] = true;
		showStageMenu();
	}

	public final void update( int dt ) {
		if ( menu != null ) {
			menu.update();
			final int pressed = menu.pressed();
			if ( pressed != -1 ) {
				menu.release();
				menu = null;
				if ( battle != null ) {
					battle.onReply( pressed == 0 ? 1 : 0 );
				} else {
					startBattle( pressed );
				}
			}
		} else if ( battle != null ) {
			if ( flow == 0 && !finalShown ) {
				battle.runPendingState();
			} else {
				battle.update( dt );
			}
		}
	}

	// Entry 0 continues at the furthest unlocked stage; entry k + 1 plays stage k from the menu.
	private final void startBattle( int entry ) {
		battle = new BattleScreen( this );
		finalShown = false;
		battle.setupCommands();
		screen.setPainter( battle );
		if ( entry == 0 ) {
			int furthest = 0;
			for ( int i = 0; i < STAGES; i++ ) {
				if ( unlocked[ i ] ) {
					furthest = i;
				}
			}
			battle.beginStage( furthest );
		} else {
			battle.beginStageFromMenu( entry - 1 );
		}
	}

	public final void endBattle() {
		battle.release();
		battle = null;
		screen.clearPainter();
		showStageMenu();
	}

	private final void showStageMenu() {
		menu = new SoftkeyBar( this );
		menu.reset();
		menu.setTitle( 128 );
		menu.setLabel( 0, 129, 2 );
		for ( int i = 0; i < STAGES; i++ ) {
			if ( unlocked[ i ] ) {
				menu.setLabel( i + 1, 130 + i, 2 );
			}
		}
	}

	// A yes/no question with the text id as its title; arg is the entry selected first.
	public final void setScreen( int id, int arg ) {
		menu = new SoftkeyBar( this );
		menu.reset();
		menu.setTitle( id );
		menu.setLabel( 0, 124, 2 );
		menu.setLabel( 1, 125, 2 );
		menu.selection = arg;
	}

	public final void drawScreen( GraphicsContext gc ) {
		if ( menu != null ) {
			if ( battle == null ) {
				gc.clear( 0 );
			}
			gc.setOrigin( 0, 0 );
			menu.draw( gc, gc.width >> 1, gc.height >> 1, Graphics.HCENTER | Graphics.VCENTER );
		}
	}

	public final void onDone() {
		finalShown = true;
	}

	public final void recordResult( int kind ) {
		if ( kind + 1 < STAGES ) {
			unlocked[ kind + 1 ] = true;
		}
	}

	public final void setFlag( int index ) {
		iconFlags[ index ] = true;
	}

	public final boolean isNewRecord( int kind, int score ) {
		return score > records[ kind ];
	}

	public final void setRecord( int kind, int score ) {
		records[ kind ] = score;
	}

	public final int anchorX() {
		return anchorX;
	}

	public final int anchorY() {
		return anchorY;
	}

	public final int contentY() {
		return contentY;
	}

	public final int viewX() {
		return viewX;
	}

	public final String text( int id ) {
		return game.getString( id );
	}

	// Fills the placeholders %0, %1... of a string with args.
	public final String formatText( int id, String[] args ) {
		String result = text( id );
		for ( int i = 0; i < args.length; i++ ) {
			final String mark = "%" + i;
			final int at = result.indexOf( mark );
			if ( at >= 0 ) {
				result = result.substring( 0, at ) + args[ i ] + result.substring( at + mark.length() );
			}
		}
		return result;
	}

	public final String formatTextRefs( int id, int[] textIds ) {
		final String[] args = new String[ textIds.length ];
		for ( int i = 0; i < args.length; i++ ) {
			args[ i ] = text( textIds[ i ] );
		}
		return formatText( id, args );
	}

	final int lineHeight() {
		return font.getMetric( 0, 3 ) + 1;
	}

	// Sets the text box and wraps the text at spaces to its width.
	public final void showText( String text, int x, int y, int w, int h ) {
		boxX = x;
		boxY = y;
		boxW = w;
		boxH = h;
		scroll = 0;
		lines.removeAllElements();
		String line = "";
		for ( int start = 0, end; start < text.length(); start = end + 1 ) {
			end = text.indexOf( ' ', start );
			if ( end < 0 ) {
				end = text.length();
			}
			final String word = text.substring( start, end );
			final String joined = line.length() == 0 ? word : line + " " + word;
			if ( line.length() > 0 && font.getStringWidth( joined ) > w ) {
				lines.addElement( line );
				line = word;
			} else {
				line = joined;
			}
		}
		if ( line.length() > 0 ) {
			lines.addElement( line );
		}
	}

	public final boolean isScrolling() {
		return lines.size() * lineHeight() + scroll > boxH;
	}

	// Negative moves the text up; it stops at the first line and at the last.
	public final void scrollBy( int d ) {
		scroll = Math.min( 0, Math.max( scroll + d, Math.min( 0, boxH - lines.size() * lineHeight() ) ) );
	}

	public final void drawHud( GraphicsContext gc ) {
		final Graphics g = gc.graphics;
		final int lineHeight = lineHeight();
		g.setClip( boxX, boxY, boxW, boxH );
		for ( int i = 0; i < lines.size(); i++ ) {
			font.drawString( gc, (String) lines.elementAt( i ), boxX, boxY + scroll + i * lineHeight, Graphics.LEFT | Graphics.TOP );
		}
		g.setClip( -g.getTranslateX(), -g.getTranslateY(), gc.width, gc.height );
		// The label blinks while a key is awaited.
		if ( hudKind == 3 || hudKind == 1 && hudTime % 800 < 500 ) {
			font.drawString( gc, text( hudKind == 1 ? 126 : 81 ), gc.width - 2 - g.getTranslateX(), gc.height - 1 - g.getTranslateY(), Graphics.RIGHT | Graphics.BOTTOM );
		}
	}

	// Kind 1: a key is awaited; kind 3: play runs and the soft key opens the command bar.
	public final void setHud( int kind, int time ) {
		hudKind = kind;
		hudTime = time;
	}

	public final void advanceHud( int dt ) {
		hudTime += dt;
	}

	public final boolean isKeyPressed( int bits ) {
		return ( game.keysPressed & bits ) != 0;
	}

	public final boolean wasKeyReleased( int bits ) {
		return ( game.keysReleased & bits ) != 0;
	}

	public final void consumeKey() {
		game.consumeKey();
	}

	public final int hitX() {
		return game.hitX;
	}

	public final int hitY() {
		return game.hitY;
	}

	public final boolean isHitAllowed() {
		return game.pointerDown;
	}

	// A hit is blocked once a consumed key took it, until the pointer is pressed again.
	public final boolean isHitBlocked() {
		return game.hitUsed;
	}

	public final SoundPlayer sound() {
		return sounds;
	}

	public final void playMusic() {
		AudioToggle.setOn( true );
		sounds.start( MUSIC, -1 );
	}

	public final void stopMusic() {
		AudioToggle.setOn( false );
		AudioToggle.stopAll();
	}

	public final int randomRange( int lo, int hi ) {
		return lo + random.nextInt( hi - lo );
	}

	public final int randomBelow( int n ) {
		return random.nextInt( n );
	}
}
