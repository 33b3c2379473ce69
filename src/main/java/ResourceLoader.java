import java.io.InputStream;

public final class ResourceLoader {
	public final InputStream openResource( String name ) {
		return getClass().getResourceAsStream( name.startsWith( "/" ) ? name : "/" + name );
	}
}
