/*
 * Opens classpath resources by name and reads a whole UTF-8 text resource into a Vector of its
 * lines, building on openResource.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ResourceLoader {
	public final InputStream openResource( String name ) {
		// A missing leading slash is added, so "a.txt" and "/a.txt" open the same absolute
		// resource.
		return getClass().getResourceAsStream( name.startsWith( "/" ) ? name : "/" + name );
	}

	// The lines of a UTF-8 text resource.
	public final Vector readLines( String name ) throws IOException {
		final InputStream in = openResource( name );
		final byte[] chunk = new byte[ 512 ];
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for ( int n; ( n = in.read( chunk ) ) > 0; ) {
			bytes.write( chunk, 0, n );
		}
		in.close();
		final String all = new String( bytes.toByteArray(), "UTF-8" );
		final Vector lines = new Vector();
		// Splits on '\n' only: empty lines are kept, and a trailing newline adds no empty last
		// line. Example: "a\n\nb\n" gives "a", "", "b".
		for ( int start = 0, end; start < all.length(); start = end + 1 ) {
			end = all.indexOf( '\n', start );
			if ( end < 0 ) {
				end = all.length();
			}
			lines.addElement( all.substring( start, end ) );
		}
		return lines;
	}
}
