package unnamed;

/** A zoom level whose tiles may be loaded only with a granted map licence. */
public interface ProtectedZoomLevel extends ZoomLevel {
}
