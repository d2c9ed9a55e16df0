/*
 * Draws a polyline of geographic vertices and tests it for hits. project must run first: it
 * converts each vertex to projected integer points for a zoom level and records their bounding
 * box, which intersects, draw and contains all read. intersects and contains reject quickly
 * against that box before checking segments one by one. draw renders each segment that meets the
 * clip rectangle as parallel lines for thin styles, or as a filled band for widths of 3 or more.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RouteOverlay implements Shape
{
	private final GeoPoint[] segments;
	private IntPoint3[] points;
	private MicroDegreesPoint minCorner;
	private MicroDegreesPoint maxCorner;
	public DrawStyle style;
	private final boolean hidden;
	private final Tooltip tooltip;

	public RouteOverlay(GeoPoint[] vertices)
	{
		// Uses a default style of width 2, shown, with no tooltip.
		this(vertices, new DrawStyle(0xFF0000FF, 2), false);
	}

	private RouteOverlay(GeoPoint[] vertices, DrawStyle style, boolean hidden)
	{
		this(vertices, style, null, hidden);
	}

	private RouteOverlay(GeoPoint[] vertices, DrawStyle style, Tooltip tooltip, boolean hidden)
	{
		segments = vertices;
		this.style = style;
		this.tooltip = tooltip;
		this.hidden = hidden;
	}

	public final boolean intersects(int x, int y, int width, int height, int zoom)
	{
		if (!touchesBounds(x, y, width, height))
			return false;
		for (int i = 0; i < points.length - 1; i++)
		{
			IntPoint3 start = points[i];
			IntPoint3 end = points[i + 1];
			if (start != null && end != null &&
					MiscUtil.intersects(start.x, start.y, end.x - start.x, end.y - start.y, x, y, width, height))
				return true;
		}
		return false;
	}

	public final void draw(Graphics g, IntPoint3 origin, int x, int y, Rect clip)
	{
		if (hidden)
			return;
		g.setColor(style.color);
		int w = style.width;
		for (int i = 0; i < points.length - 1; i++)
		{
			IntPoint3 start = points[i];
			IntPoint3 end = points[i + 1];
			if (MiscUtil.intersects(start.x, start.y, end.x - start.x, end.y - start.y, clip.x, clip.y, clip.width, clip.height))
			{
				int x1 = start.x - origin.x + x;
				int y1 = start.y - origin.y + y;
				int x2 = end.x - origin.x + x;
				int y2 = end.y - origin.y + y;
				if (w < 3)
				{
					int dx = Math.abs(x2 - x1);
					int dy = Math.abs(y2 - y1);
					// Thin lines are thickened across their main direction: for (0,0) to (10,2)
					// with width 2, dx 10 exceeds dy 2, so the second line is drawn one pixel
					// lower.
					int scaleX = dx > dy ? 0 : 1;
					int scaleY = dx > dy ? 1 : 0;
					for (int lineIdx = 0; lineIdx < w; lineIdx++)
					{
						g.drawLine(x1 + lineIdx * scaleX, y1 + lineIdx * scaleY, x2 + lineIdx * scaleX, y2 + lineIdx * scaleY);
					}
				}
				else
				{
					double angle = TrigMath.atan2(y2 - y1, x2 - x1);
					double sin = Math.sin(angle);
					double cos = Math.cos(angle);
					// Offsets each end by half the width perpendicular to the segment: for a
					// horizontal segment of width 4, sin is 0 and cos is 1, so the corners sit 2
					// pixels above and below, and the two triangles fill the rectangle between
					// them.
					int deltaX = (int)(w / 2.0 * sin);
					int deltaY = (int)(w / 2.0 * cos);
					int x3 = x1 + deltaX;
					int y3 = y1 - deltaY;
					int x4 = x1 - deltaX;
					int y4 = y1 + deltaY;
					int x5 = x2 + deltaX;
					int y5 = y2 - deltaY;
					int x6 = x2 - deltaX;
					int y6 = y2 + deltaY;
					g.fillTriangle(x3, y3, x4, y4, x5, y5);
					g.fillTriangle(x6, y6, x4, y4, x5, y5);
				}
			}
		}
	}

	public final void project(ZoomLevel context, int zoomLevel)
	{
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		// Replaced on each call, so the points always match the last zoom level projected.
		points = new IntPoint3[segments.length];
		for (int i = 0; i < segments.length; i++)
		{
			points[i] = context.toPoint(segments[i].toMicro(), zoomLevel);
			IntPoint3 point = points[i];
			minX = Math.min(minX, point.x);
			minY = Math.min(minY, point.y);
			maxX = Math.max(maxX, point.x);
			maxY = Math.max(maxY, point.y);
		}

		// The box stores projected x and y in the longitude and latitude fields.
		minCorner = new MicroDegreesPoint(minX, minY);
		maxCorner = new MicroDegreesPoint(maxX, maxY);
	}

	public final boolean contains(IntPoint3 p)
	{
		if (!touchesBounds(p.x, p.y, 1, 1))
			return false;
		int toleranceLine = style.width;
		// A square of twice the style width, centred on the point, picks the segments near enough
		// to test.
		Rect area = new Rect(p.x - toleranceLine, p.y - toleranceLine, toleranceLine << 1, toleranceLine << 1);
		for (int lineIndex = 0; lineIndex < points.length - 1; lineIndex++)
		{
			IntPoint3 start = points[lineIndex];
			IntPoint3 end = points[lineIndex + 1];
			if (MiscUtil.intersects(start.x, start.y, end.x - start.x, end.y - start.y, area.x, area.y, area.width, area.height))
			{
				int distanceToLine;
				if (start.x == end.x && start.y == end.y)
				{ // if line is a point
					distanceToLine = p.distanceTo(start.x, start.y);
				}
				else
				{
					// find the closest distance from the point to the line
					int x1 = start.x;
					int y1 = start.y;
					int x2 = end.x;
					int y2 = end.y;
					double length = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
					// Perpendicular distance to the line through the segment, from the cross
					// product divided by the length: for (0,0) to (10,0) and point (5,2), 20 / 10
					// gives 2, a hit at width 2 or more.
					distanceToLine = (int)Math.floor(Math.abs((p.x - x1) * (y2 - y1) - (p.y - y1) * (x2 - x1)) / length);
				}
				// polylines are screen elements, fudge factor to prevent having to click the EXACT right pixel
				if (toleranceLine >= distanceToLine)
				{
					return true;
				}
			}
		}
		return false;
	}

	private boolean touchesBounds(int x, int y, int width, int height)
	{
		return MiscUtil.intersects(minCorner.longitudeE6, minCorner.latitudeE6,
		                           maxCorner.longitudeE6 - minCorner.longitudeE6, maxCorner.latitudeE6 - minCorner.latitudeE6,
		                           x, y, width, height);
	}

	public final int getDistance(IntPoint3 point)
	{
		return 0;
	}

	public final Tooltip getTooltip()
	{
		return tooltip;
	}
}
