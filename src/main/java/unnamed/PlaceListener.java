package unnamed;

/**
 * Told by GpsMarker.refreshVisible when a trap enters the alert area, stays in it (with its
 * distance in km or miles) and leaves it.
 */
public interface PlaceListener {
  public abstract void placeAdded(TrapPoint trap);
  public abstract void placeUpdated(TrapPoint trap, double distance);
  public abstract void placeRemoved(TrapPoint trap);
}
