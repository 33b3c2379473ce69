/**
 * An int stack whose size counts the used front of items; push grows the array eight slots at a
 * time, and setData adopts an array whole, with null meaning empty.
 */
public final class IntList {
	public int[]	items;
	public int		size;

	public final void push( int value ) {
		if ( items == null || size == items.length ) {
			final int[] grown = new int[ size + 8 ];
			if ( items != null ) {
				System.arraycopy( items, 0, grown, 0, size );
			}
			items = grown;
		}
		items[ size++ ] = value;
	}

	public final int pop() {
		return items[ --size ];
	}

	public final int get( int index ) {
		return items[ index ];
	}

	public final void setData( int[] data ) {
		items = data;
		size = data == null ? 0 : data.length;
	}
}
