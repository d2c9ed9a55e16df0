/*
 * Builds tile URLs for a quadtree-addressed public tile server, one shared instance per map mode.
 * A mode code has its base map type in the low bits and a value of 4 that attaches a traffic
 * overlay layer. format() turns a tile position and zoom into a URL, using the type letter both in
 * the host name and in front of the quadkey. Tiles that cannot be fetched are drawn with one
 * shared placeholder image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MapTileSource extends AbstractTileLayer implements Formatter
{
	/**
	 * Maps a mode code to one of the shared instances. Codes 0..2 are plain and 4..6 add traffic.
	 * Code 3 and any other value give the road map.
	 */
	public static MapTileSource forCode(int code)
	{
		switch (code)
		{
			case 0:
				return ROAD;
			case 1:
				return AERIAL;
			case 2:
				return HYBRID;
			case 4:
				return ROAD_TRAFFIC;
			case 5:
				return AERIAL_TRAFFIC;
			case 6:
				return HYBRID_TRAFFIC;
			default:
				return ROAD;
		}
	}

	/**
	 * Each mode is built once, so forCode hands out these shared objects rather than new ones.
	 */
	public static final MapTileSource ROAD = new MapTileSource(0);
	public static final MapTileSource AERIAL = new MapTileSource(1);
	public static final MapTileSource HYBRID = new MapTileSource(2);
	public static final MapTileSource ROAD_TRAFFIC = new MapTileSource(4);
	public static final MapTileSource AERIAL_TRAFFIC = new MapTileSource(5);
	public static final MapTileSource HYBRID_TRAFFIC = new MapTileSource(6);
	
	private int mapType;
	
	/**
	 * Loaded only by the first constructor that finds it null. If loading fails, it stays null, so
	 * later constructors try again.
	 */
	private static Image missingTileImage = null;
	
	private MapTileSource(int type)
	{
		super(new OutlinedText("Map data \u00a9 Microsoft"), 256, 1, 17);
		
		if (missingTileImage == null)
		{
			try
			{
				MapTileSource.missingTileImage = Image.createImage("/nomap.png");
			}
			catch (Exception ex) { }
		}
		
		// bit 4 selects the traffic overlay
		this.mapType = type & ~4;
		if ((type & 4) != 0)
		{
			this.overlay = TileUrlBuilder.INSTANCE;
		}
		this.placeholderImage = missingTileImage;
	}
	
	public final String format(int xpos, int ypos, int zoomlev)
	{
		// Shifting by 8 turns a position into a tile index for 256-unit tiles.
		int x = xpos >> 8;
		int y = ypos >> 8;
		StringBuffer path = new StringBuffer();
		char type = MapTileSource.typeLetters[this.mapType];
		
		path.append("http://");
		path.append(type);
		// Spreads requests over numbered servers by the low bits of the tile. For x=5, y=3, this
		// gives server 3.
		path.append(((y & 1) << 1) + (x & 1));
		path.append(".ortho.tiles.virtualearth.net/tiles/");
		path.append(type);
		
		// interleave the x/y bits, one digit per zoom level
		for (int i = zoomlev - 1; i >= 0; i--)
		{
			// For zoom 3 with x=5 (binary 101) and y=3 (binary 011), the digits are 1, 2 and 3, so
			// the quadkey is "123".
			path.append(((y >> i & 1) << 1) + (x >> i & 1));
		}
		
		// Road tiles are PNG, while aerial and hybrid tiles are JPEG.
		path.append(this.mapType == 0 ? ".png" : ".jpeg");
		path.append("?g=203");
		return path.toString();
	}
	
	private static final char[] typeLetters =
	{
		'r',
		'a',
		'h',
	};
}
