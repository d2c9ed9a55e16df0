/*
 * Maps integer key codes to action codes 0 to 6 using two parallel arrays kept sorted by key, so
 * lookups are a binary search. put either overwrites the action of a known key or appends a new
 * pair; lookup answers -1 for unknown keys or an empty map.
 */
package unnamed;

public final class ActionMap implements KeyMapper
{
    private int[] keys = new int[0];
    private int[] actions = new int[0];

    public ActionMap()
    {
    }

    public final void put(int action, int keyCode)
    {
        if(action > -1 && action <= 6)
        {
            int index = MiscUtil.binarySearch(keys, keyCode);

            // A negative index means the key is absent: the pair is appended to both arrays, then
            // MiscUtil.sortByKeys reorders them for later searches.
            if(index < 0)
            {
                keys = append(keys, keyCode);
                actions = append(actions, action);
                MiscUtil.sortByKeys(keys, actions);
            }
            else
            {
                actions[index] = action;
            }
        }
        else
        {
            throw new IllegalArgumentException( "Invalid action code!" );
        }
    }

    private static int[] append(int[] array, int newElement)
    {
        if(array.length == 0)
        {
            return new int[] { newElement };
        }

        int[] result = new int[array.length + 1];
        System.arraycopy(array, 0, result, 0, array.length);
        result[result.length - 1] = newElement;
        return result;
    }

    public final int lookup(int keyCode)
    {
        if(keys.length == 0)
            return -1;

        int index = MiscUtil.binarySearch(keys, keyCode);
        return index < 0 ? -1 : actions[index];
    }
}
