/*
 * Immutable pair of a color and a stroke width, with one shared default style.
 */
package unnamed;

public final class DrawStyle
{
	public static final DrawStyle DEFAULT_STYLE = new DrawStyle(0xFF0000FF, 2);
	
	public final int color;
	public final int width;
	
	public DrawStyle(int clr, int wid)
	{
		this.color = clr;
		this.width = wid;
	}
}
