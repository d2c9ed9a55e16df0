// Stand-in for JSR-179 (javax.microedition.location): only the members the app calls.
package javax.microedition.location;

/**
 * Settings are only stored here; JSR-179's Criteria also has getters.
 */
public class Criteria {
    public static final int POWER_USAGE_MEDIUM = 2;

    private boolean costAllowed = true;
    private int powerConsumption;
    private int responseTime;
    private int horizontalAccuracy;

    public void setCostAllowed(boolean costAllowed) { this.costAllowed = costAllowed; }

    public void setPreferredPowerConsumption(int level) { powerConsumption = level; }

    public void setPreferredResponseTime(int time) { responseTime = time; }

    public void setHorizontalAccuracy(int accuracy) { horizontalAccuracy = accuracy; }
}
