/*
 * Tracks speed and heading from successive GPS fixes and draws a pulsing arc around the position
 * that narrows and stretches as speed rises. updatePosition derives speed and bearing from the
 * previous fix and calls recomputeCone, which sets arcWidth, arcStart and scaleFactor; drawPulse
 * and getVisibleDistance then read those fields. startAnimation asks for a redraw every 150 ms
 * while the service and GPS are on and a position is known.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class HeadingCone {

	public double speed = -1e9;
	private double bearing = -1e9;
	private double radius = -1e9;

	private double scaleFactor = -1e9;
	private double arcWidth = -1e9;
	private double arcStart = -1e9;

	public GeoPoint lastPosition = null;
	private long lastTime = -1;

	public final void startAnimation() {
		Settings.refreshTimer.schedule(
			new TimerTask() {
				public final void run() {
					if (
						Settings.serviceActive
						&& lastPosition != null
						&& Settings.gpsOn
						&& MainCanvas.instance.gpsTracker.activeIndex >= 0
					) {
						MainCanvas.instance.requestRedraw(16);
					}
				}
			},
			150,
			150
		);
	}

	public final void updatePosition(
		final GeoPoint newPoint,
		final long newTime,
		double radius
	) {
		// The first fix only stores position and time, since speed and bearing need two fixes.
		if (lastPosition != null && newPoint != null) {
			long dt = newTime - lastTime;
			double dist = GeoPoint.distance(lastPosition, newPoint);
			double instantSpeed = dist / dt;
			this.speed = instantSpeed * 3600d;
			this.bearing = GeoPoint.reverseBearing(lastPosition, newPoint);
			recomputeCone();
		}
		if (newPoint != null) {
			this.lastPosition = newPoint;
			this.lastTime = newTime;
			this.radius = radius;
		}
	}

	private void recomputeCone() {
		// Width falls piecewise-linearly and without jumps from 360 degrees below speed 5 to 20
		// from 205 on; speed 40 gives 135 - 2*10 = 115.
		if (speed < 5) {
			this.arcWidth = 360;
		}
		else if (speed < 15) {
			this.arcWidth = 360 - 18 * (speed - 5);
		}
		else if (speed < 30) {
			this.arcWidth = 180 - 3 * (speed - 15);
		}
		else if (speed < 50) {
			this.arcWidth = 135 - 2 * (speed - 30);
		}
		else if (speed < 90) {
			this.arcWidth = 95 - (speed - 50);
		}
		else if (speed < 130) {
			this.arcWidth = 55 - (speed - 90) / 2;
		}
		else if (speed < 205) {
			this.arcWidth = 35 - (speed - 130) / 5;
		}
		else {
			this.arcWidth = 20;
		}
		// Turns a compass bearing, clockwise from north, into a drawArc angle, counterclockwise
		// from three o'clock, and centres the arc on it: bearing 0 and width 115 give arcStart
		// 32.5.
		double alpha = 90 - bearing;
		if (alpha < -180) {
			alpha += 360;
		}
		this.arcStart = alpha - arcWidth / 2;
		if (speed < 30) {
			scaleFactor = 1;
		}
		else if (speed < 50) {
			scaleFactor = 1.0 + (speed - 30) / 200.0;
		}
		else if (speed < 90) {
			scaleFactor = 1.1 + (speed - 50) / 100.0;
		}
		else if (speed < 130) {
			scaleFactor = 1.5 + (speed - 90) / 80.0;
		}
		else {
			scaleFactor = 2;
		}
	}

	public final void drawPulse(
		final Graphics g,
		final int xo,
		final int yo
	) {
		if (radius < 3) {
			return;
		}
		long t = System.currentTimeMillis();
		int period = 2000;
		// The pulse grows from 0 to radius*scaleFactor over each 2000 ms and then restarts.
		// Radius 20, scale 1.5 and phase 1000 give 15.
		int phase = (int) (t % period);
		int start = (int) arcStart;
		int width = (int) arcWidth;
		int r = (int) (phase * (radius * scaleFactor) / period);
		g.setColor(0x499fe0);
		// Three arcs one pixel apart draw a three-pixel-wide stroke.
		for(int i = -1; i <= 1; i++) {
			g.drawArc(xo - r - i, yo - r - i, 2 * (r + i), 2 * (r + i), start, width);
		}
	}

	/**
	 * Returns miles or km, or -1e9 when the point is beyond the threshold or, with the dynamic alert area on,
	 * outside the cone. Requires lastPosition.
	 */
	public final double getVisibleDistance(final GeoPoint poi) {
		double d = MiscUtils.convertDistance(
			GeoPoint.distance(lastPosition, poi),
			Settings.metricUnits
		);
		if (!Settings.dynamicAlertArea) {
			if (d <= Settings.alertThreshold) {
				return d;
			}
			return -1e9;
		}
		else {
			if (d > Settings.alertThreshold * scaleFactor) {
				return -1e9;
			}
			double gamma = 90 - GeoPoint.bearing(lastPosition, poi);
			// These loops put gamma in [arcStart, arcStart + 360), so one comparison tests the
			// cone; arcStart 32.5, width 115 and bearing 180 give gamma 270, outside.
			while(gamma > arcStart) {
				gamma -= 360;
			}
			while(gamma < arcStart) {
				gamma += 360;
			}
			if (gamma > arcStart + arcWidth) {
				return -1e9;
			}
			return d;
		}
	}
}
