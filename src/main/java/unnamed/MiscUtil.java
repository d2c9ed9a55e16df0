package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static utility holder; the private constructor prevents instances.
 */
public final class MiscUtil
{
    /**
     * Only these exact values are recognised by log2Index, so inputs above 512 throw.
     */
    private static final int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512};

    private MiscUtil()
    {
    }

    /**
     * @param aW width of rect; if negative, width becomes aX = aX + aW, aW = |aW|
     * @param aH height of rect; if negative, height becomes aY = aY + aH, aH = |aH|
     * @param bW width of rect; if negative, width becomes bX = bX + bW, bW = |bW|
     * @param bH height of rect; if negative, height becomes bY = bY + bH, bH = |bH|
     */
    public static boolean intersects(int aX, int aY, int aW, int aH, int bX, int bY, int bW, int bH)
    {
        // A negative width means the rect extends left of aX; a zero width keeps aX.
        final int a_x = aW > 0 ? aX : aX + aW;
        final int a_y = aH > 0 ? aY : aY + aH;
        final int a_w = Math.abs(aW);
        final int a_h = Math.abs(aH);

        final int b_x = bW > 0 ? bX : bX + bW;
        final int b_y = bH > 0 ? bY : bY + bH;
        final int b_w = Math.abs(bW);
        final int b_h = Math.abs(bH);

        // Edges that only touch count as intersecting. For example, a at x 0 width 10 and b at x
        // 10 return true.
        return b_y + b_h >= a_y && b_y <= a_y + a_h && b_x + b_w >= a_x && b_x <= a_x + a_w;
    }

    /**
     * Requires list sorted ascending. Returns -1 for an empty list or a missing key.
     */
    public static int binarySearch(final int[] list, final int key)
    {
        int highIndex = list.length;
        int lowIndex = -1;

        // The loop keeps list[low] <= key < list[high], with -1 and length acting as sentinels.
        // With duplicate keys the last match is found.
        while(highIndex - lowIndex > 1)
        {
            final int middleIndex = (highIndex + lowIndex) / 2;

            if(list[middleIndex] > key)
            {
                highIndex = middleIndex;
            }
            else
            {
                lowIndex = middleIndex;
            }
        }

        return lowIndex != -1 && list[lowIndex] == key ? lowIndex : -1;
    }

    /**
     * Bubble sort that moves values in step with keys; values must be at least as long as keys.
     */
    public static void sortByKeys(final int[] keys, final int[] values)
    {
        final int length =  keys.length;

        // sort
        int temp;

        for(int i = 0; i < length; i++)
        {
            for(int j = 1; j < length - i; j++)
            {
                // Strict > keeps equal keys in their original order.
                if(keys[j - 1] > keys[j])
                {
                    //swap the elements
                    temp = keys[j - 1];
                    final int tempValue = values[j - 1];

                    keys[j - 1] = keys[j];
                    values[j - 1] = values[j];

                    keys[j] = temp;
                    values[j] = tempValue;
                }
            }
        }
    }

    /**
     * Returns the exponent of an exact power of two up to 512, e.g. 64 gives 6. Other values,
     * including 0, throw.
     */
    public static int log2Index(final int value)
    {
        for(int i = powersOfTwo.length - 1; i >= 0; i--)
        {
            if(value == powersOfTwo[i])
            {
                return i;
            }
        }

        throw new IllegalArgumentException("Do not know the log2 from " + value);
    }

    /**
     * Turns the offset (x, y) by the angle whose cosine and sine are given, as a heading-up map
     * turns (a negative sine turns it back). The new x is the longitude and the new y the latitude
     * of the result.
     */
    public static GeoPoint rotate(final double x, final double y, final double cos, final double sin)
    {
        return new GeoPoint(x * cos + y * sin, y * cos - x * sin);
    }

    /**
     * Rounds to the nearest whole number, halves upward: 2.5 gives 3.0 and -2.5 gives -2.0.
     */
    public static double round(final double value)
    {
        return Math.floor(value + 0.5);
    }

    public static Image centerImage(final int width, final int height, final Image image)
    {
        // Negative offsets crop an oversized image evenly. Odd differences round toward zero, e.g.
        // width 100 with a 41 wide image gives x 29.
        final Image result = Image.createImage(width, height);

        result.getGraphics().drawImage(
            image,
            (width - image.getWidth()) / 2,
            (height - image.getHeight()) / 2,
            Graphics.TOP | Graphics.LEFT
        );

        return result;
    }

    /**
     * Bounding box of both rects. For example, (0,0,10,10) and (5,5,10,10) give (0,0,15,15).
     */
    public static Rect unionRect(Rect aRect, Rect bRect)
    {
        final int x1 = Math.min(aRect.x, bRect.x);
        final int y1 = Math.min(aRect.y, bRect.y);

        final int ax2 = aRect.x + aRect.width;
        final int bx2 = bRect.x + bRect.width;
        final int ay2 = aRect.y + aRect.height;
        final int by2 = bRect.y + bRect.height;

        final int x2 = Math.max(ax2, bx2);
        final int y2 = Math.max(ay2, by2);


        return new Rect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Adjacent or trailing delimiters yield empty parts, e.g. "a,,b," gives {"a","","b",""}; an
     * empty source gives {""}.
     */
    public static String[] splitString(final String source, final String delimiter)
    {
        final Vector stringParts = new Vector();
        final int delimiterSize = delimiter.length();

        int lastIndex;
        int index = 0;

        while((lastIndex = source.indexOf(delimiter, index)) != -1)
        {
            stringParts.addElement(source.substring(index, lastIndex));
            index = lastIndex + delimiterSize;
        }

        stringParts.addElement(source.substring(index));

        final String[] output = new String[stringParts.size()];
        stringParts.copyInto(output);

        return output;
    }

    /**
     * clipX2 and clipY2 act as the clip width and height. The result is relative to the clip
     * origin. Without overlap, width or height is zero or negative.
     */
    public static Rect clipRect(Rect image, int clipX, int clipY, int clipX2, int clipY2)
    {
        int x = image.x < clipX ? clipX : image.x;
        int y = image.y < clipY ? clipY : image.y;

        final int width  = image.x + image.width > clipX + clipX2 ?  clipX + clipX2 - x : image.x + image.width - x;
        final int height = image.y + image.height > clipY + clipY2 ?  clipY + clipY2 - y : image.y + image.height - y;

        x -= clipX;
        y -= clipY;

        return new Rect(x, y, width, height);
    }


    /**
     * Converts some utf-8 bytes to a character reader.
     *
     * @param bytes utf-8 data.
     * @return A reader for bytes.
     */
    public static Reader utf8Reader(byte[] bytes)
    {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        InputStreamReader out;

        try
        {
            // If the platform rejects the "utf-8" name, the reader falls back to the default
            // encoding.
            out = new InputStreamReader(in, "utf-8");
        }
        catch (Exception e)
        {
            out = new InputStreamReader(in);
        }

        return out;
    }

    /**
     * Returns the schem type of a url.
     *
     * @return 0:relative file path, 1:http, 2:file, 4:absolute file path
     */
    public static int schemeType(String path)
    {
        path = path.trim().toLowerCase();

        if(path.startsWith("http://") || path.startsWith("https://"))
        {
            return 1;
        }

        if(path.startsWith("file://"))
        {
            return 2;
        }

        if(path.startsWith("/"))
        {
            return 4;
        }

        return 0;
    }
}
