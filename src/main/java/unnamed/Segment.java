/*
 * Plain mutable record with id, offset, size, label and links to a previous and next Segment.
 */
package unnamed;

public final class Segment
{
	public int id;
	public int offset;
	public int size;
	public Segment previous, next;
	public String label;	
}
