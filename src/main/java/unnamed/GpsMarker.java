package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GpsMarker {
   private final Image markerImage;
   private final int markerWidth;
   private final int markerHeight;
   private final HeadingCone headingFilter;
   public GeoPoint target;
   private int offsetX;
   private int offsetY;

   public GpsMarker() throws IOException {
      // target is still null here, so this only resets the offsets to 0.
      this.updatePosition();
      this.markerImage = Image.createImage("/gpsmarker.png");
      this.markerWidth = this.markerImage.getWidth();
      this.markerHeight = this.markerImage.getHeight();
      this.headingFilter = new HeadingCone();
      this.headingFilter.startAnimation();
   }

   public final double getSpeed() {
      return this.headingFilter.speed;
   }

   public final void setTarget(GeoPoint point) {
      this.target = point;
      // Divides the alert threshold by the distance per pixel at the current zoom, in the units
      // chosen by Settings.metricUnits.
      MapView map = MainCanvas.instance.mapView;
      double scale = MiscUtils.convertDistance(MiscUtils.metersPerPixel(point, map.getZoom(), map.zoomLevel.getTileSize()), Settings.metricUnits);
      this.headingFilter.updatePosition(point, System.currentTimeMillis(), Settings.alertThreshold / scale);
      this.updatePosition();
   }

   public final void updatePosition() {
      if (this.target != null) {
         IntPoint3 targetPixel = MainCanvas.instance.mapView.toScreen(this.target);
         IntPoint3 center = MainCanvas.instance.mapView.position;
         // Offset of the target from the map center.
         this.offsetX = targetPixel.x - center.x;
         this.offsetY = targetPixel.y - center.y;
      } else {
         this.offsetY = 0;
         this.offsetX = 0;
      }

   }

   public final void draw(Graphics graphics, int width, int height) {
      int x = this.offsetX + width / 2;
      int y = this.offsetY + height / 2;
      // Offsets are relative to the centre of the area, and the marker is drawn only when that
      // point lies inside it.
      if (x >= 0 && y >= 0 && x < width && y < height) {
         // The image is centred on the point, drawn from its top left corner.
         graphics.drawImage(this.markerImage, x - this.markerWidth / 2, y - this.markerHeight / 2, Graphics.TOP | Graphics.LEFT);
         this.headingFilter.drawPulse(graphics, x, y);
      }
   }

   public final void refreshVisible(TrapPoint[] places, Vector visibleIds, PlaceListener listener) {
      if (this.target == null) {
         // Without a target, visibleIds and the place distances stay unchanged and the listener is
         // not called.
         return;
      }

      for(int index = 0; index < places.length; ++index) {
         if (places[index] != null) {
            GeoPoint location;
            if ((location = places[index].location) != null) {
               double distance = this.headingFilter.getVisibleDistance(location);
               Integer id = new Integer(places[index].id);
               // getVisibleDistance returns -9.99999999E8 or less for places that are not visible.
               // Entering places fire placeAdded, staying ones fire placeUpdated and leaving ones
               // fire placeRemoved, so visibleIds must persist between calls.
               if (distance > -9.99999999E8D) {
                  if (!visibleIds.contains(id)) {
                     visibleIds.addElement(id);
                     listener.placeAdded(places[index]);
                  } else {
                     listener.placeUpdated(places[index], distance);
                  }
               } else if (visibleIds.contains(id)) {
                  visibleIds.removeElement(id);
                  listener.placeRemoved(places[index]);
               }

               // The distance is stored even when it is the not-visible value.
               places[index].speed = distance;
            }
         }
      }

   }
}
