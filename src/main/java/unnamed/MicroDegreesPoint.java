/*
 * Holds an immutable point as integer millionths of a degree, converts it to a GeoPoint and
 * formats it as latitude then longitude.
 */
package unnamed;

public final class MicroDegreesPoint {

	public final int longitudeE6;
	public final int latitudeE6;

	public MicroDegreesPoint(int mlon, int mlat) {
		this.longitudeE6 = mlon;
		this.latitudeE6 = mlat;
	}

	public final GeoPoint toGeoPoint() {
		// Divides by 1e6 as a double, so longitudeE6 12345678 gives 12.345678; note GeoPoint
		// receives longitude first, like the constructor here.
		return new GeoPoint(longitudeE6 / 1e6, latitudeE6 / 1e6);
	}

	public final String toString() {
		return new StringBuffer().append(CoordinateFormat.formatDegrees(latitudeE6, true, false))
				.append(", ").append(
						CoordinateFormat.formatDegrees(longitudeE6, false, false))
				.toString();
	}

	/**
	 * Two points are equal only when both integer coordinates match exactly.
	 */
	public final boolean equals(Object p) {
		if (p == null || !(p instanceof MicroDegreesPoint)) {
			return false;
		} else {
			MicroDegreesPoint gp = (MicroDegreesPoint) p;
			if (this.longitudeE6 != gp.longitudeE6
					|| this.latitudeE6 != gp.latitudeE6) {
				return false;
			} else {
				return true;
			}
		}
	}

	public final int hashCode() {
		throw new RuntimeException("hashCode() not implemented");
	}
}
