/*
 * Tests whether an integer point lies inside a triangle. A bounding-box check rejects it first;
 * then the point must be on the same side of each edge as the opposite vertex.
 */
package unnamed;

public abstract class Geometry
{
    public static boolean isInsideTriangle(int x, int y, 
        int x1, int y1,
        int x2, int y2,
        int x3, int y3)
    {
        // A point outside the triangle's bounding box cannot be inside, so the three side tests
        // are skipped.
        if (x < minOf3(x1, x2, x3) || x > maxOf3(x1, x2, x3) || y < minOf3(y1, y2, y3) || y > maxOf3(y1, y2, y3))
            return false;
        boolean b1 = sameSide(x, y, x1, y1, x2, y2, x3, y3);
        boolean b2 = sameSide(x, y, x2, y2, x1, y1, x3, y3);
        boolean b3 = sameSide(x, y, x3, y3, x1, y1, x2, y2);
        return (b1 && b2 && b3);
    }

    // Tells whether (x, y) and (x1, y1) lie on the same side of the line through (x2, y2) and (x3, y3).
    private static boolean sameSide(int x, int y,
        int x1, int y1,
        int x2, int y2,
        int x3, int y3)
    {
        // The two cross products are multiplied as a long. A zero result, from a point on the
        // line, counts as the same side, so edge points are inside. Example: (5,5) on the edge of
        // (0,0),(10,0),(0,10) gives 0 and passes.
        long cp1 = (long)(((x - x2) * (y3 - y2) - (x3 - x2) * (y - y2))) * (((x1 - x2) * (y3 - y2)) - ((x3 - x2) * (y1 - y2)));
        if (cp1 >= 0)
            return true;
        return false;
    }
    
    public static int minOf3(int a, int b, int c)
    {
        return Math.min(Math.min(a, b), c);
    }
    
    public static int maxOf3(int a, int b, int c)
    {
        return Math.max(Math.max(a, b), c);
    }
}
