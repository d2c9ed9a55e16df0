/*
 * Holds one reported trap on the map (its type, confidence, report details and icon) plus static
 * tables describing each trap type. The type tables are read by typeIndex. enableSound and
 * disableSound set the icon's highlight flag, which also picks the drawn size. copyInto moves a
 * fresh report's data onto an existing point.
 */
package unnamed;

/**
 * Trap point drawer and container.
 */
public final class TrapPoint extends MapItem
{
    /**
     * typeNames and soundNames share one order, indexed by typeIndex; typeCodes gives a code per
     * index, for example index 1, the red light camera, has code 5.
     */
    public static final String[] typeNames =
    {
        "Live Police Trap",
        "Red Light Camera",
        "Speed Camera",
        "Police Often Hide Here",
        "Combo Camera",
        "Mobile Speed Camera",
        "Checkpoint"
    };

    public static final int[] typeCodes =
    {
        0,
        5,
        6,
        1,
        2,
        3,
        4
    };

    public static final String[] soundNames =
    {
        "lp",       // Live Police Trap
        "rlc",      // Red Light Camera
        "sc",       // Speed Camera
        "hp",       // Hiding Police
        "cb",       // Combo
        "msc",      // Mobile Speed Camera
        "ckp"       // Checkpoint
    };

    public static final String[] colors =
    {
        "",
        "y",
        "r"
    };

    /**
     * Seven, taken from soundNames; loaded sound counts are compared against it elsewhere.
     */
    public static final int typeCount  = soundNames.length;
    public static final int colorCount = colors.length;

    public int typeIndex;
    public int confidence;

    public String address;
    public String firstReporter;
    public String lastReporter;
    public String lastReportTime;

    private IconItem iconItem;

    public double speed;

    public boolean visible;

    public TrapPoint
    (
        final int id,
        final GeoPoint coordinate,
        final int type,
        final int confidence,
        final String address,
        final String lastReportTime,
        final String firstReporter,
        final String lastReporter,
        final IconItem iconItem
    ) throws Exception
    {
        // The icon goes both to the superclass and to iconItem, which the size and highlight
        // methods read.
        super(id, null, iconItem, coordinate);

        this.typeIndex      = type;
        this.confidence     = confidence;

        this.address        = address;
        this.lastReportTime = lastReportTime;
        this.firstReporter  = firstReporter;
        this.lastReporter   = lastReporter;

        this.iconItem       = iconItem;
    }

    public final String getTypeName()
    {
        // typeIndex must be 0 to 6, or this throws ArrayIndexOutOfBoundsException.
        return typeNames[typeIndex];
    }

    public static String soundPath(final int i)
    {
        // For example, index 2 gives "/sounds/sc.mp3".
        return "/sounds/" + soundNames[i] + ".mp3";
    }

    public final void enableSound()
    {
        // A highlighted icon also switches getWidth and getHeight to the large sizes.
        this.iconItem.highlighted = true;
    }

    public final void disableSound()
    {
        this.iconItem.highlighted = false;
    }

    public final int getWidth()
    {
        return this.iconItem.highlighted ? MainCanvas.instance.largeIconWidth : MainCanvas.instance.iconWidth;
    }

    public final int getHeight()
    {
        return this.iconItem.highlighted ? MainCanvas.instance.largeIconHeight : MainCanvas.instance.iconHeight;
    }

    public final int getOffsetX()
    {
        return this.iconItem.getHalfWidth();
    }

    public final int getOffsetY()
    {
        return this.iconItem.getBoundsHeight();
    }

    public final boolean equals(final Object o)
    {
        if(null == o || !(o instanceof TrapPoint))
        {
            return false;
        }

        final TrapPoint trapPoint = (TrapPoint) o;

        // Equality rests on id alone, so a newer report of the same trap equals the stored point.
        return trapPoint.id == id;
    }

    public final void copyInto(final TrapPoint link)
    {
        // A null info leaves the link's own info in place.
        if(this.info != null)
        {
            link.info = this.info;
        }

        link.lastReporter   = this.lastReporter;
        link.lastReportTime = this.lastReportTime;
        link.confidence     = this.confidence;

        // The icon colour follows the new confidence; the link keeps its highlight.
        this.iconItem.highlighted = link.iconItem.highlighted;
        link.iconItem       = this.iconItem;
        // The link's icon field and its iconItem now both refer to this point's icon item.
        link.icon           = this.iconItem;
    }
}
