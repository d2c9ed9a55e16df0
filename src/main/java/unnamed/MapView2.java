/*
 * Renders a tiled map into off-screen frames and handles panning, zooming, rotation, overlays and
 * key and pointer input. setMapSource must run before start(), because start and the grid code
 * read mapSource and tileCache. Each view change (pan, zoom, centerOn) moves the focus pixel,
 * recomputes the tile grid with updateTileGrid, queues missing tiles with fillTileQueue and
 * records dirty areas. Loaded tiles come back through addTile or addTileNow, and queued ones are
 * handed out by pollTile and takeQueuedTiles. paintAt redraws only the union of dirty areas into
 * the next frame, adds overlays, rotates if needed and composes the screen. dirtyRects,
 * pendingTiles and tileCache are also touched from loader jobs and timer tasks, so some accesses
 * lock them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Java ME component that displays map tiles. The class allows panning and zooming of the map,
 * places overlays on the screen, and displays simple user interface elements.
 */
public class MapView2 extends BaseCanvas implements MapListener, PanListener {

  /**
   * Visible area in pixels; halfWidth and halfHeight are its centre, used to turn screen points
   * into offsets.
   */
  private int width, height;
  /**
   * Size of the off-screen map frames: equal to the screen without rotation, otherwise a square
   * big enough to cover it (see resize).
   */
  private int mapWidth, mapHeight;
  private int halfWidth, halfHeight;
  /**
   * Centre of the map frame, where the focus pixel is drawn; a map pixel p lands at p - focus +
   * center in frame coordinates.
   */
  private int centerX, centerY;
  /**
   * Screen origin used by paint; pointer coordinates are made local by subtracting it.
   */
  private int offsetX, offsetY;
  /**
   * Sub-pixel remainder of rotated pans, carried between pan calls and kept in [0, 1).
   */
  private double fractionX, fractionY;

  private Image rotatedImage;
  /**
   * Map pixel at the centre of the view plus its zoom; every conversion between screen, frame and
   * map coordinates is relative to it.
   */
  public PixelPoint focus;
  /**
   * Null when not rotated; otherwise supplies cos and sin of the view angle.
   */
  private MapProjection rotation;

  /**
   * Map pixel of the frame's top-left corner and the size of the grid that renderFrame,
   * fillTileQueue and allTilesLoaded walk.
   */
  private int tileOriginX, tileOriginY;
  private int tileColumns, tileRows;
  /**
   * Unit (dx, dy) steps for key actions 0 to 3.
   */
  private static final int[][] DIRECTIONS = {
      {0, -1}, {0, 1}, {-1, 0}, {1, 0}
  };

  public KeyMapper keyHandler;
  public CenterMarker markers;

  public MapContext mapSource;
  private ResourceStore tracker;
  public KeyValueStore tileOverlay;
  /**
   * Shared loader taken once in the constructor; tile jobs, layers and drawables are all submitted
   * to it.
   */
  private final RecordConsumer tileLoader;
  private TileSlots tileCache;
  public MapListener2 mapListener;

  private GestureState gestureState;

  /**
   * Holds the map frames; renderFrame draws into the slot after the current one and then advances
   * the index.
   */
  private DoubleBuffer buffer;
  /**
   * Shift to apply to the previous frame in the next renderFrame, accumulated by pan as the
   * negative of focus movement and reset once used.
   */
  private int dragOffsetX, dragOffsetY;

  /**
   * Screen-sized composition target; paintAt builds the full view here and copies it to the device
   * Graphics in one step.
   */
  private Image backImage;
  private Graphics backGraphics;

  /**
   * Scaled backdrop drawn by animateZoom and shown where tiles have not arrived.
   */
  private Image mapImage;
  private Graphics mapGraphics;

  /**
   * Map pixel of mapImage's top-left corner when it was drawn, so the backdrop stays aligned while
   * the view pans.
   */
  private int mapDx, mapDy;
  /**
   * Overlays in drawing order; in hit tests the last match wins.
   */
  private final Vector overlays = new Vector();
  private Overlay selected;
  /**
   * Map pixel of the last tap, used to place a callout when the selection has no position of its
   * own.
   */
  private PixelPoint pressPoint;

  /**
   * Last pointer position in local coordinates; -1 means no gesture is in progress.
   */
  private int lastX = -1, lastY = -1;
  /**
   * Pointer travel summed since the last press and compared with dragThreshold to tell a tap from
   * a drag.
   */
  private int dragDistanceX = 0, dragDistanceY = 0;
  private boolean dragged;

  private ImageHitMap buttons;
  private Tracker scroller;

  /**
   * Tiles waiting to load, in the order fillTileQueue adds them; every add goes through queueTile,
   * which skips equal entries.
   */
  private final Vector pendingTiles = new Vector();

  /**
   * One timer for throttled redraws, the delayed tile job and animation steps; release cancels it.
   */
  private final Timer timer;
  /**
   * Scheduled only while null and cleared by onRedrawTimer, so a new throttled redraw is scheduled
   * only when none is pending.
   */
  private RedrawTask redrawTask;
  /**
   * Delayed tile job started by animateZoom; while it is non-null fillTileQueue only queues, and
   * resetTileJob clears it.
   */
  private UpdateTask tileTask;

  private Animation animation;
  /**
   * Time of the last notifyRepaint, used by placeTile to space redraw notifications about one
   * second apart.
   */
  private long lastRedraw;

  private License license = License.NONE;
  /**
   * True when every cell of the current grid is in tileCache; reported through onLoadingState.
   */
  private boolean allTilesReady;
  private long animationStart;

  /**
   * Areas to redraw in map pixel coordinates, merged into one clip by renderFrame.
   */
  private final Vector dirtyRects = new Vector();
  private MapContext[] mapSources;
  private final TileListener tileListener;
  /**
   * True while paintAt renders; pan ignores input meanwhile so the focus cannot move mid-frame.
   */
  private boolean painting;
  /**
   * Tile range for the focus zoom; queueTile drops tiles outside it and getViewBounds clamps to
   * its corners, so it is refreshed whenever the zoom changes.
   */
  private BoundingBox bounds;

  /**
   * Set at the end of start and cleared by release; each uses it to run at most once per cycle.
   */
  public boolean ready;
  private final GeoPoint initialCenter;
  private final int initialZoom;
  private Renderer downloadCounter;

  private MemoryIndicator downloadIndicator;
  private boolean flagPanOverThreshold;

  /**
   * Minimum summed pointer travel in pixels before a press counts as a drag.
   */
  public int dragThreshold = 5;

  /**
   * Creates a new map view.
   *
   * @param width the width of the map in pixels
   * @param height the height of the map in pixels
   * @param initialCenter the initial location shown in the center
   * @param initialZoom the initial zoom level index
   */
  public MapView2(final String cacheName,
      final String basePath,
      final String extensions, int width, int height, final GeoPoint initialCenter,
      final int initialZoom) {

    this.width = width;
    this.height = height;
    this.halfWidth = width / 2;
    this.halfHeight = height / 2;
    this.offsetY = this.offsetX = 0;
    // The map frame matches the screen until setRotation calls resize; no images exist until
    // start.
    this.mapWidth = this.width;
    this.mapHeight = this.height;
    this.centerX = halfWidth;
    this.centerY = halfHeight;

    this.tileLoader = SharedServices.get().loader();
    this.timer = new Timer();

    this.initialCenter = initialCenter;
    this.initialZoom = initialZoom;

    // The listener is submitted to the loader only in start.
    this.tileListener = new TileListener(this, cacheName, extensions, basePath);
  }

  private void allocateTileCache() {
    // A span of n pixels can touch at most 2 + (n - 2) / size tiles, so for 240 x 320 with
    // 256-pixel tiles the cache gets 2 x 3 = 6 slots.
    final int maxCells = 2 + (mapWidth - 2) / mapSource.getTileSize();
    final int maxRows = 2 + (mapHeight - 2) / mapSource.getTileSize();
    // applyMapSource recomputes this same capacity with setCapacity when the tile size changes.
    tileCache = new TileSlots(maxCells * maxRows);
  }

  public void start() {

    // A second start while ready does nothing; release clears the flag.
    if (ready) {
      return;
    }

    // The constructor's centre is used only when no focus exists yet, clamped to the source's zoom
    // range.
    if (focus == null) {
      focus = mapSource.toPixel(initialCenter.toMicroDegrees(),
          clampZoom(initialZoom, mapSource));
    }

    // Needs mapSource, and tileCache created by setMapSource, to be in place already.
    buffer = new DoubleBuffer(2, mapWidth, mapHeight);

    backImage = Image.createImage(width, height);
    backGraphics = backImage.getGraphics();
    mapImage = Image.createImage(mapWidth, mapHeight);
    mapGraphics = mapImage.getGraphics();
    bounds = mapSource.getTileRange(focus.zoom);

    if (tileOverlay != null) {
      tileOverlay.open();
      tileLoader.submit(tileOverlay);
    }

    if (downloadCounter != null) {
      tileLoader.submit(downloadCounter);
    }

    tileLoader.start();
    tileLoader.submit(tileListener);

    // Overlays added before start were not attached, because insertOverlays needs a focus, so they
    // are attached here before the grid and queue are built.
    bindOverlays(overlays);
    updateTileGrid();
    fillTileQueue();
    setAnimation(animation);
    refreshView();
    ready = true;
  }

  public final void resize(int width, int height) {

    this.width  = width;
    this.height = height;
    this.halfWidth  = width  / 2;
    this.halfHeight = height / 2;

    // The square uses the screen diagonal plus 2, e.g. 240 x 320 gives sqrt(160000) = 400, so a
    // 402 x 402 frame, which covers the screen at any angle.
    if (rotation != null) {
      this.mapWidth = (int) Math.sqrt(width * width + height * height) + 2;
      this.mapHeight = mapWidth;
    } else {
      this.mapWidth = this.width;
      this.mapHeight = this.height;
    }

    this.centerX = mapWidth / 2;
    this.centerY = mapHeight / 2;

    // Forces a full redraw and resizes the cache; images are only rebuilt once start has created
    // them.
    resetDirtyRegion();
    allocateTileCache();

    if (buffer != null && focus != null) {

      for (int i = 0; i < buffer.images.length; i++) {
        buffer.images[i] = GeoMath.resizeImage(mapWidth, mapHeight, buffer.images[i]);
        buffer.graphics[i] = buffer.images[i].getGraphics();
      }
      mapImage = GeoMath.resizeImage(mapWidth, mapHeight, mapImage);
      mapGraphics = mapImage.getGraphics();
      backImage = GeoMath.resizeImage(this.width, this.height, backImage);
      backGraphics = backImage.getGraphics();

      updateTileGrid();
      fillTileQueue();
    }
  }

  /**
   * Replaces pending areas with the whole frame in map coordinates so the next renderFrame redraws
   * everything; without a focus the list is only emptied.
   */
  public final void resetDirtyRegion() {
    dirtyRects.setSize(0);
    if (focus != null) {
      dirtyRects.addElement(new Rect(focus.x - centerX, focus.y - centerY,
              mapWidth, mapHeight));
    }
  }

  /**
   * A null point is ignored. Otherwise clamps the zoom, moves the focus, refreshes the tile range,
   * reattaches overlays, forces a full redraw, rebuilds grid and queue and notifies listeners.
   */
  public final void centerOn(final GeoPoint point, int zoom) {
    if (point == null) {
      return;
    }
    zoom    = clampZoom(zoom, mapSource);
    focus   = mapSource.toPixel(point.toMicroDegrees(), zoom);
    bounds  = mapSource.getTileRange(focus.zoom);
    bindOverlays(overlays);
    resetDirtyRegion();
    updateTileGrid();
    fillTileQueue();
    refreshView();
    notifyRepaint();
  }

  /**
   * Keeps zoom within [source.getHeight(), source.getWidth()]; with 2 and 18, 20 becomes 18 and 0
   * becomes 2.
   */
  private static int clampZoom(int zoom, MapContext source) {
    if (zoom >= source.getHeight() && zoom <= source.getWidth()) {
      return zoom;
    } else if (zoom > source.getWidth()) {
      return source.getWidth();
    } else {
      return source.getHeight();
    }
  }

  public final void paint(Graphics graphics) {
    paintAt(graphics, offsetX, offsetY);
  }

  public final void paintAt(Graphics graphics, int offsetX, int offsetY) {

    // Nothing is drawn before start or after release, since buffer and backImage exist only in
    // between.
    if (graphics == null || backImage == null || buffer == null) {
      return;
    }

    // An invalid license replaces the view with its message centred in red on white; when the text
    // is wider than the view its x is clamped to 0.
    if (!license.isValid()) {

      graphics.setClip(offsetX, offsetY, width, height);
      graphics.setColor(0xffffff);
      graphics.fillRect(offsetX, offsetY, width, height);

      final Font font = Font.getDefaultFont();
      final String message = license.message;
      final int textX = (this.width  - font.stringWidth(message))  / 2;
      final int textY =(height - font.getHeight()) / 2;
      graphics.setColor(0xff0000);
      graphics.drawString(message, textX > 0 ? textX : 0,
          textY > 0 ? textY : 0, Graphics.TOP | Graphics.LEFT);
      return;
    }

    final Graphics g = backGraphics;
    painting = true;
    g.setClip(0, 0, width, height);
    final Rect clip = renderFrame(buffer);
    final Overlay currentSelection;
    // With a centre marker, selection follows the overlay under it each frame; swapSelection marks
    // old and new bounds dirty for the next frame.
    if (markers != null) {
      currentSelection = findSelection();
      swapSelection(selected, currentSelection);
    } else {
      currentSelection = selected;
    }
    // Order matters: overlays go onto the fresh map frame, drawView copies and possibly rotates
    // that frame onto backImage, and the callout is drawn last in screen coordinates so it sits
    // above everything.
    renderOverlayLayer(clip, currentSelection);
    drawView(g, clip);
    renderPopup(g);
    painting = false;
    graphics.setClip(offsetX, offsetY, width, height);
    graphics.drawImage(backImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Renders a single map frame from the map tiles into the next buffer.
   */
  private Rect renderFrame(DoubleBuffer frames) {

    // Slot that becomes current when the index advances at the end.
    final Graphics g = frames.graphics[frames.nextIndex(frames.index)];
    g.setClip(0, 0, mapWidth, mapHeight);

    // After a pan the old frame is reused shifted and only the exposed strip is redrawn; with
    // centerX 120 and dragOffsetX -10 (focus moved 10 right) the strip starts at focus.x + 110 and
    // is 11 pixels wide.
    if (dragOffsetX != 0) {
    dirtyRects.addElement(new Rect(focus.x + (dragOffsetX < 0 ? centerX + dragOffsetX : -centerX),
          focus.y - centerY, Math.abs(dragOffsetX) + 1, mapHeight));
    }

    if (dragOffsetY != 0) {
    dirtyRects.addElement(new Rect(focus.x - centerX,
          focus.y + (dragOffsetY < 0 ? centerY + dragOffsetY : -centerY),
        mapWidth, Math.abs(dragOffsetY) + 1));
    }
    // Copies the previous frame shifted by the accumulated pan, then resets the shift so it is
    // applied once.
    g.drawImage(frames.current(), dragOffsetX, dragOffsetY, Graphics.TOP | Graphics.LEFT);
    dragOffsetX = 0;
    dragOffsetY = 0;

    // Sized, copied and cleared under the list's lock, so an area another thread adds meanwhile
    // waits for the next frame instead of being dropped.
    Rect[] clips;
    synchronized (dirtyRects) {
      clips = new Rect[dirtyRects.size()];
      try {
        dirtyRects.copyInto(clips);
      } catch(IndexOutOfBoundsException ioob) {
        Logger.error("Copy again: " + ioob.getMessage());
        clips = new Rect[0];
      }
      dirtyRects.setSize(0);
    }
    final Rect clip = unionRect(clips);
    final int tileSize = mapSource.getTileSize();
    // The merged clip is in map pixels; this converts it to coordinates of the drawing slot.
    final int clipX = clip.x - focus.x + centerX;
    final int clipY = clip.y - focus.y + centerY;
    g.setClip(clipX, clipY, clip.width, clip.height);
    // Cleared to white so cells without a tile show blank instead of stale pixels.
    g.setColor(0xffffff);
    g.fillRect(clipX, clipY, clip.width, clip.height);

    // The zoom backdrop is drawn only where it meets the clip, offset by the view's left edge
    // minus mapDx so it stays fixed to the map.
    if (GeoMath.overlaps(mapDx, mapDy, mapWidth, mapHeight,
        clip.x, clip.y, clip.width, clip.height)) {
      g.drawImage(mapImage, -(focus.x - centerX  - mapDx),
          -(focus.y - centerY  - mapDy), Graphics.TOP | Graphics.LEFT);
    }

    boolean filled = true;
    for (int x = 0; x < tileColumns; x++) {
      for (int y = 0; y < tileRows; y++) {
         boolean present = false;

         // Each grid cell uses a cached tile if present; otherwise a version-1 entry in
         // tileOverlay is read and loaded into the cache right away.
         final Tile tile = new Tile(tileOriginX + x * tileSize,
             tileOriginY + y * tileSize, focus.zoom, mapSource, this);

        int index;
        if ((index = tileCache.indexOf(tile)) >= 0) {
          present = true;
        } else if (tileOverlay != null && tileOverlay.hasVersion(tile.getKey(), 1)) {
          final byte[] data = tileOverlay.read(tile.getKey());
          tile.setData(new byte[][]{data});
          index = tileCache.load(tile, focus, mapSource, centerX, centerY, false);
          present = index >= 0;
        }

        // Tiles outside the clip are skipped; the shifted pixels from the previous frame stay
        // there.
        if (present && GeoMath.overlaps(tile.x, tile.y, mapSource.getTileSize(),
            mapSource.getTileSize(), clip.x, clip.y, clip.width, clip.height)) {
          // A cached slot without an image gets one from its tile's store before drawing.
          if (tileCache.images[index] == null) {
            Logger.debug(">>>>>>>>>>>>>>>>>>>>>>> SC: null image!");
            tileCache.images[index] = tileCache.tiles[index].store.getImage();
          }
          g.drawImage(tileCache.images[index], tileCache.tiles[index].x - focus.x + centerX,
              tileCache.tiles[index].y - focus.y + centerY, Graphics.TOP | Graphics.LEFT);
        }

        // Stays true only if every cell was present, feeding allTilesReady.
        filled = present && filled;
      }
    }

    // Advancing makes the slot just drawn current for renderOverlayLayer and drawView.
    frames.index = frames.nextIndex(frames.index);
    allTilesReady = filled;
    return clip;
  }

  /**
   * An empty array gives a zero rect at the origin. The first rect is taken as is even if empty,
   * and later zero-size rects are skipped, so {(0,0,10,10),(0,0,0,0),(20,0,5,5)} merges only the
   * first and third.
   */
  private static Rect unionRect(Rect[] rects) {
    Rect clip = new Rect(0, 0, 0, 0);
    for (int i = 0; i < rects.length; i++) {
      final Rect r = rects[i];
      if (i == 0) {
        clip = r;
      } else if (r.width != 0 || r.height != 0) {
        clip = GeoMath.union(clip, r);
      }
    }
    return clip;
  }

  public final GeoPoint getCenter() {
    // Null until a source and focus exist; otherwise the focus pixel converted back to a
    // coordinate.
    if (mapSource == null || focus == null) {
      return null;
    }
    final GeoPoint point = mapSource.toCoordinate(focus).toGeoPoint();
    return point;
  }

  /**
   * Tells the map canvas to zoom to the next detail level
   */
  public final void zoomIn() {
    // No-op at source.getWidth(), the upper end clampZoom allows.
    if (focus.zoom == mapSource.getWidth()) {
      return;
    }
    // A full frame at the old zoom is rendered before the focus changes, so animateZoom scales a
    // complete image.
    resetRender();
    focus = mapSource.shiftPixel(focus, 1);
    bounds = mapSource.getTileRange(focus.zoom);
    animateZoom(-1, true);
  }

  /**
   * Tells the map canvas to zoom out to the next big overview
   */
  public final void zoomOut() {
    // No-op at source.getHeight(), the lower end of the range.
    if (focus.zoom == mapSource.getHeight()) {
      return;
    }
    resetRender();
    focus = mapSource.shiftPixel(focus, -1);
    bounds = mapSource.getTileRange(focus.zoom);
    animateZoom(1, true);
  }

  private void animateZoom(int offset, boolean animate) {

    // Resets the pointer so a drag does not continue across a zoom, and forces a full redraw.
    lastX = -1;
    lastY = -1;
    resetDirtyRegion();

    final int delta = offset > 0 ? offset : -offset;
    final Image src = buffer.current();

    // For offset > 0 the placement size is the source shifted right by delta, e.g. 240 x 320 with
    // delta 1 gives 120 x 160, centred at ((w - 120) / 2, (h - 160) / 2); for offset < 0 the full
    // size is used.
    final int width = offset > 0 ? src.getWidth() >> delta
      : src.getWidth();
    final int height = offset > 0 ? src.getHeight() >> delta
        : src.getHeight();

    final Image target = offset > 0 ? ImageScaler.enlarge(src, delta)
        : ImageScaler.shrink(src, delta);

    // Records the view's top-left at the new zoom so renderFrame keeps the backdrop aligned during
    // later pans.
    mapDx = focus.x - centerX;
    mapDy = focus.y - centerY;
    mapGraphics.setClip(0, 0, mapImage.getWidth(), mapImage.getHeight());
    mapGraphics.setColor(0xffffff);
    mapGraphics.fillRect(0, 0, mapImage.getWidth(), mapImage.getHeight());

    if (width > 0 && height > 0) {
      mapGraphics.drawImage(target, (mapImage.getWidth() - width) / 2,
        (mapImage.getHeight() - height) / 2, Graphics.TOP | Graphics.LEFT);
    }

    updateTileGrid();

    // Tile loading is deferred one second, and a new delayed job is scheduled only when none is
    // pending.
    if (tileTask == null) {
      tileTask = new UpdateTask(this, new TileLoadJob(this, mapSources, tileLoader));
      timer.schedule(tileTask, 1000);
    }

    fillTileQueue();
    bindOverlays(overlays);
    allTilesReady = allTilesLoaded();

    // Marks the animation running and schedules its first step after max(duration, 100) ms;
    // updateAnimation then stops or reschedules it.
    if (animation != null) {
      animationStart = System.currentTimeMillis();
      animation.setRunning(true);
      timer.schedule(new AnimationTimerTask(this), Math.max(animation.getDuration(), 100));
    }

    notifyRepaint();
    refreshView();
  }

  private void resetRender() {
    resetDirtyRegion();
    renderFrame(buffer);
  }

  /**
   * Tells the listener the view changed and reports the visible box and zoom to the tracker; pan
   * itself does not call this, so it runs once a gesture or move settles.
   */
  private void refreshView() {
    if (mapListener != null) {
      mapListener.onChanged();
    }
    if (tracker != null) {
      if (mapSource != null && focus != null) {
        final GeoBoundingBox box = getViewBounds();
        tracker.update(box, focus.zoom);
      }
    }
  }

  /**
   * Without rotation the unit step goes straight to the scroller; with rotation it is turned with
   * (cos, -sin) first.
   */
  private void panInDirection(int index, boolean animate) {
    if (rotation == null) {
      scroller.scroll(DIRECTIONS[index][0], DIRECTIONS[index][1], animate);
    } else {
      final GeoPoint point = GeoMath.rotatePoint(
          DIRECTIONS[index][0], DIRECTIONS[index][1], rotation.cos(), -rotation.sin());
      scroller.scroll(point.longitude, point.latitude, animate);
    }
  }

  /**
   * Moves the focus by (x, y) map pixels.
   */
  public final void pan(double x, double y) {

    if (painting) {
      return;
    }

    double d1, d2;
    final int dx, dy;

    // Without rotation fractions are truncated toward zero and lost.
    if (rotation == null) {
      dx = (int) x;
      dy = (int) y;
    } else {
      // Whole parts move now and fractions accumulate: x = 1.4 with fractionX 0.7 gives wholeX 1,
      // fractionX 1.1, dx 2 and fractionX 0.1 left; x = -0.3 gives wholeX -1 and adds 0.7.
      final int wholeX = (int) Math.floor(x);
      final int wholeY = (int) Math.floor(y);
      d1  = x - wholeX;
      d2  = y - wholeY;
      fractionX += d1;
      fractionY += d2;
      d1  = (int) Math.floor(fractionX);
      d2  = (int) Math.floor(fractionY);
      dx = wholeX + (int) d1;
      dy = wholeY + (int) d2;
      fractionX -= d1;
      fractionY -= d2;
    }

    // Stored negated so renderFrame shifts the old frame opposite to the focus; grid and queue
    // follow, while refreshView is left to the caller.
    dragOffsetX -= dx;
    dragOffsetY -= dy;
    focus.x = focus.x + dx;
    focus.y = focus.y + dy;
    updateTileGrid();
    fillTileQueue();
    notifyRepaint();
  }

  public final void handleKey(int key) {

    if (keyHandler == null) {
      return;
    }

    // Action codes: 0 to 3 pan by DIRECTIONS, 4 zoomIn, 5 zoomOut, 6 select at the centre marker;
    // other values are ignored.
    final int action = keyHandler.lookup(key);

    if (action == 0) {
      panInDirection(0, true);
    } else if (action == 1) {
      panInDirection(1, true);
    } else if (action == 2) {
      panInDirection(2, true);
    } else if (action == 3) {
      panInDirection(3, true);
    } else if (action == 4) {
      zoomIn();
    } else if (action == 5) {
      zoomOut();
    } else if (action == 6) {
      if (selected != null) {
        if (gestureState != null)
        return;
      } else if (markers != null && mapListener != null) {
        // The marker's screen position is made relative to the screen centre, rotated when the
        // view is, and added to the focus to give the map pixel reported to the listener.
        final MicroDegreesPoint point = markers.locate(width, height);
        int x = point.longitudeE6 - halfWidth;
        int y = point.latitudeE6 - halfHeight;
        if (rotation != null) {
          final GeoPoint rotated = GeoMath.rotatePoint(x, y, rotation.cos(), rotation.sin());
          x =(int)GeoMath.snap(rotated.longitude);
          y =(int)GeoMath.snap(rotated.latitude);
        }
        x += focus.x;
        y += focus.y;
        final PixelPoint pixel = new PixelPoint(x, y, focus.zoom);
        mapListener.onPointSelected(mapSource.toCoordinate(pixel).toGeoPoint());
      }
    }
  }

  public final void onHold(int keyCode) {
    scroller.touch();
  }

  public final void stopScrolling() {
    // refreshView runs only when a scroll was actually stopped.
    if (scroller.isScrolling()) {
      scroller.stopMoving();
      refreshView();
    }
  }

  public final void pointerDragged(int x, int y) {
    // Converts to local coordinates; ixgap and iygap are the same point in map-frame coordinates.
    int xGap = x - offsetX;
    int yGap = y - offsetY;
    int ixgap = xGap;
    int iygap = yGap;

    // With rotation the offset from the screen centre is turned and placed around centerX and
    // centerY of the larger frame.
    if (rotation != null) {
      final GeoPoint point = GeoMath.rotatePoint(xGap - halfWidth, yGap - halfHeight, rotation.cos(), -rotation.sin());
      ixgap = (int) GeoMath.snap(point.longitude) + centerX;
      iygap = (int) GeoMath.snap(point.latitude) + centerY;
    }

    dragDistanceX += Math.abs(lastX - x - offsetX);
    dragDistanceY += Math.abs(lastY - y - offsetY);

    // A selected MapObject may consume the drag, and then the map does not pan.
    if (selected != null && selected instanceof MapObject) {
      if (((MapObject) selected).handleTouch(focus, mapWidth, mapHeight, ixgap, iygap)) {
        return;
      }
    }

    // Past the threshold (strictly greater) and with the flag set, the selection is dropped.
    if (dragDistanceX + dragDistanceY > dragThreshold && flagPanOverThreshold) {
      swapSelection(selected, null);
      selected = null;
    }

    // Pans only from the threshold on and not over a button; the delta is previous minus current,
    // so a finger moving 5 right gives pan(-5, 0).
    if (dragDistanceX + dragDistanceY >= dragThreshold) {
      if (buttons == null
          || (buttons != null && buttons.indexAt(xGap, yGap) == -1)) {
        if (rotation == null) {
          pan(lastX - xGap, lastY - yGap);
        } else {
          final GeoPoint point = GeoMath.rotatePoint(lastX - xGap, lastY - yGap,
                  rotation.cos(), -rotation.sin());
          pan(point.longitude, point.latitude);
        }
        Logger.debug("panned in dragging");
      }
    }

    // pointerReleased reads this to tell a drag from a tap.
    dragged = true;
    lastX = xGap;
    lastY = yGap;
  }

  public final void pointerPressed(int x, int y) {
    // A new gesture starts with zero travel.
    dragDistanceX = 0;
    dragDistanceY = 0;
    x -= offsetX;
    y  = y - offsetY;

    if (buttons != null) {
      buttons.indexAt(x, y);
    }
    lastX = x;
    lastY = y;
  }

  public final void pointerReleased(int x, int y) {

    int action;
    x = x - offsetX;
    y = y - offsetY;
    int dx = x;
    int dy = y;
    if (rotation != null) {
      // Turned about the screen centre, then placed around the centre of the larger square.
      final GeoPoint point = GeoMath.rotatePoint(x - halfWidth, y - halfHeight, rotation.cos(), -rotation.sin());
      dx =(int)GeoMath.snap(point.longitude) + centerX;
      dy =(int)GeoMath.snap(point.latitude) + centerY;
    }

    // action stays -1 without buttons or when the selected object consumes the touch.
    if (buttons == null) {
      action = -1;
    } else {
      if (selected == null || !(selected instanceof MapObject) ||
          !((MapObject) selected).handleTouch(focus, mapWidth, mapHeight, dx, dy)) {
        action = buttons.indexAt(x, y);
      } else {
        action = -1;
      }
    }

    // Button 0 zooms in and button 1 zooms out; other indexes do nothing.
    if (action != -1) {
      switch(action) {
        case 0:
          zoomIn();
          break;
        case 1:
          zoomOut();
          break;
        default:
          break;
      }
    } else if (dragged && dragDistanceX + dragDistanceY >= dragThreshold) {
      dragged = false;
      refreshView();
      Logger.debug("moved in released");
    } else {

      dragged = false;
      final Vector list = overlays;
      Overlay selection = null;
      // Tap position converted from frame coordinates to map pixels.
      final PixelPoint hit = new PixelPoint(focus.x - centerX + dx, focus.y - centerY + dy, focus.zoom);

      if (selected == null || !(selected instanceof MapObject)
          || !((MapObject) selected).handleTouch(focus, mapWidth, mapHeight, dx, dy)) {
        // Each overlay that is hit receives onTap, but the last one hit becomes the selection.
        for (int i = 0; i < list.size(); i++) {
          final Overlay overlay = (Overlay) list.elementAt(i);
          if (overlay.hit(hit)) {
            selection = overlay;
            overlay.onTap(hit);
          }
        }

        final Overlay old = selected;
        selected = selection;
        pressPoint = hit;
        swapSelection(old, selection);

        // A MapObject selection may return an anchor offset, and the view pans by it.
        if (selected instanceof MapObject) {
          final MicroDegreesPoint point = selected == null ? null
              : ((MapObject) selected).anchor(focus, mapWidth, mapHeight);
          if (point != null) {
            pan(point.longitudeE6, point.latitudeE6);
          }
        }

        // A tap on empty map reports the tapped coordinate.
        if (selection == null && mapListener != null) {
          mapListener.onPointSelected(mapSource.toCoordinate(hit).toGeoPoint());
        }
      }

      notifyRepaint();
      Logger.debug("click handled");
    }

    // Ends the gesture.
    lastX = -1;
    lastY = -1;
  }

  /**
   * Both bounds at the current zoom are marked dirty so they redraw with the new flag; when old
   * and new are the same object it ends up selected because the new one is set last.
   */
  private void swapSelection(Overlay oldSelection, Overlay newSelection) {
    if (oldSelection != null && oldSelection instanceof MapObject) {
      final MapObject mark = (MapObject) oldSelection;
      dirtyRects.addElement(mark.getBounds(focus.zoom));
      mark.selected = false;
    }

    if (newSelection != null && newSelection instanceof MapObject) {
      final MapObject mark = (MapObject) newSelection;
      dirtyRects.addElement(mark.getBounds(focus.zoom));
      mark.selected = true;
    }
  }

  private void updateTileGrid() {

    if (focus == null) {
      return;
    }

    // Computes the grid size for the frame's top-left map pixel.
    final int tileSize = mapSource.getTileSize();
    final int screenX = focus.x - centerX;
    final int screenY = focus.y - centerY;

    // Java's % keeps the dividend's sign, so negative positions are folded to a positive
    // remainder: screenX -100 with 256-pixel tiles gives 256 - 100 = 156.
    final int startX = screenX >= 0 ? screenX % tileSize
      : tileSize - (-screenX % tileSize);

    final int startY = screenY >= 0 ? screenY % tileSize
      : tileSize - (-screenY % tileSize);

    // Counts cells spanned from that remainder, e.g. width 240 and startX 44 give (240 + 44) / 256
    // + 1 = 2 columns.
    final int width = (mapWidth + startX) / tileSize + 1;
    final int height = (mapHeight + startY) / tileSize + 1;

    tileOriginX = screenX;
    tileOriginY = screenY;
    tileColumns = width;
    tileRows = height;
  }

  private void fillTileQueue() {
    int x, y;
    final int tileSize = mapSource.getTileSize();

    // queue the tiles from the center outwards
    for (int d = 0; d <= (tileColumns >> 1) + (tileRows >> 1); d++) {
      // Walks rings of growing distance d from the centre cell, queueing four mirrored cells per
      // step. In a 2 x 3 grid, d = 0 queues (1,1), (1,0), (0,1), (0,0) as (column, row) and d = 1
      // adds (1,2), (0,2).
      for (x = Math.max(0, d - (tileRows >> 1)); x <= tileColumns >> 1; x++) {
          if ((y = d - x) < 0 || y > tileRows >> 1) {
            continue;
          }
          int px = (tileColumns >> 1) - x - 1; // column left of the center
          int py = (tileRows >> 1) - y - 1; // row above the center
          int cursor = (tileColumns >> 1) + x; // column right of the center
          // Row below the centre.
          int cy = (tileRows >> 1) + y;
          if (cursor < tileColumns && cy < tileRows) {
            queueTile(new Tile(tileOriginX + cursor * tileSize, tileOriginY + cy * tileSize, focus.zoom, mapSource, this));
          }
          if (cursor < tileColumns && py >= 0) {
            queueTile(new Tile(tileOriginX + cursor * tileSize, tileOriginY + py * tileSize, focus.zoom, mapSource, this));
          }
          if (px >= 0 && cy < tileRows) {
            queueTile(new Tile(tileOriginX + px * tileSize, tileOriginY + cy * tileSize, focus.zoom, mapSource, this));
          }
          if (px >= 0 && py >= 0) {
            queueTile(new Tile(tileOriginX + px * tileSize, tileOriginY + py * tileSize, focus.zoom, mapSource, this));
          }
      }
    }

    // Submits a load job only when something is queued and no delayed job is pending.
    if (pendingTiles.size() > 0 && tileTask == null) {
      tileLoader.submit(new TileLoadJob(this, mapSources, tileLoader));
    }
  }

  private void queueTile(Tile imageTile) {

    // Tiles outside the tile range of the current zoom are dropped.
    if (!bounds.contains(imageTile.x, imageTile.y)) {
      return;
    }

    // Cache and queue are checked under the same lock placeTile uses, so a tile being placed is
    // not queued again.
    synchronized(tileCache) {
      if (tileCache.indexOf(imageTile) >= 0 || pendingTiles.contains(imageTile)) {
        return;
      }
      if (tileOverlay != null && tileOverlay.hasVersion(imageTile.getKey(), 1)) {
        return; // already held by the overlay store
      }
      pendingTiles.addElement(imageTile);
    }
  }

  public final Tile pollTile() {

    final Vector tiles = pendingTiles;

    // Discards tiles from the head that are no longer visible or already cached and returns the
    // first that still needs loading; null when drained.
    while (tiles.size() > 0) {
      final Tile tile = (Tile) tiles.elementAt(0);
      tiles.removeElement(tile);
      if (tile.isVisible(focus, mapSource, centerX, centerY)) {
        if (tileCache.indexOf(tile) >= 0) {
          continue;
        }
        return tile;
      }
    }
    return null;
  }

  /**
   * Drains the whole queue; tiles that left the view are dropped instead of returned.
   */
  public final Tile[] takeQueuedTiles() {

    final Vector tiles = new Vector();
    for (int i = 0; i < pendingTiles.size(); i++) {
      final Tile imageTile = (Tile) pendingTiles.elementAt(i);
      if (imageTile.isVisible(focus, mapSource, centerX, centerY)) {
        tiles.addElement(imageTile);
      }
    }

    pendingTiles.setSize(0);

    if (tiles.size() == 0) {
      return new Tile[0];
    }

    final Tile[] result = new Tile[tiles.size()];
    tiles.copyInto(result);
    return result;
  }

  public final void addTile(final Tile tile) {
    placeTile(tile, false);
  }

  private void placeTile(final Tile tile, boolean alignment) {

    // alignment is passed on to tileCache.load and is true only for addTileNow.
    if (tile.isVisible(focus, mapSource, centerX, centerY)) {
      // no data yet: queue the tile again
      if (tile.data == null && !(tile.store instanceof TileCache)
          && tile.state > 0 && tile.state < 3) {
        queueTile(tile);
        if (pendingTiles.size() > 0) {
          tileLoader.submit(new TileLoadJob(this, mapSources, tileLoader));
        }
        return;
      }
    }

    synchronized(tileCache) {
      if (tile.isVisible(focus, mapSource, centerX, centerY)) {
        tileCache.load(tile, focus, mapSource, centerX, centerY, alignment);
        dirtyRects.addElement(new Rect(tile.x, tile.y, mapSource.getTileSize(), mapSource.getTileSize()));
        allTilesReady = allTilesLoaded();
        // Notifications are spaced out: if the last was 300 ms ago a RedrawTask is scheduled in
        // 700 ms, and none is scheduled while one is pending.
        if (System.currentTimeMillis() - lastRedraw >= 1000) {
          notifyRepaint();
        } else if (redrawTask == null) {
          final long interval = 1000 - (System.currentTimeMillis() - lastRedraw);
          redrawTask = new RedrawTask(this);
          timer.schedule(redrawTask, interval > 0 ? interval : 1);
        }
      }

      // With a URL builder, tiles added through addTile are held until the grid is complete; then
      // each gets an OverlayDownloadTask with delay 1 and the list is emptied.
      final TileUrlBuilder overlays = mapSource.getUrlBuilder();
      if (overlays != null && !alignment) {
        deferredTiles.addElement(tile);
      }
      synchronized(deferredTiles) {
        if (allTilesReady && overlays != null
            && deferredTiles != null && !deferredTiles.isEmpty()) {
          final Enumeration elements = deferredTiles.elements();
          while (elements.hasMoreElements()) {
            addDrawable(new OverlayDownloadTask((Tile) elements.nextElement(), overlays), 1);
          }
          deferredTiles.removeAllElements();
        }
      }
    }
  }

  public final void addTileNow(Tile tile) {
    placeTile(tile, true);
  }

  /**
   * Checks the same cells renderFrame draws and returns false at the first one not cached.
   */
  private boolean allTilesLoaded() {
    int x, y;
    final int tileSize = mapSource.getTileSize();
    final int zoom = focus.zoom;

    for (x = 0; x < tileColumns; x++) {
      for (y = 0; y < tileRows; y++) {
        if (tileCache.indexOf(
          new Tile(tileOriginX + x * tileSize,
              tileOriginY + y * tileSize,
                zoom, mapSource, this)) < 0) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Draws nothing itself; records the time for the placeTile throttle and tells the listener
   * whether the grid is complete.
   */
  public final void notifyRepaint() {

    lastRedraw = System.currentTimeMillis();

    if (mapListener != null) {
      mapListener.onLoadingState(allTilesReady);
    }
  }

  public final void removeOverlays(Overlay[] list) {

    if (list == null) {
      return;
    }

    boolean removed = false;

    // removeElement is evaluated first so every element is removed even after an earlier success.
    for (int i = 0; i < list.length; i++) {
      if (list[i] == selected) {
        selected = null;
      }
      removed = overlays.removeElement(list[i]) || removed;
    }

    // Always forces a full redraw; listeners hear of it only if something was removed.
    resetDirtyRegion();

    if (removed) {
      notifyRepaint();
    }
  }

  public final void removeOverlays(MapObject[] list) {
    removeOverlays((Overlay[]) list);
  }

  /**
   * Uses reset = true, so listeners are notified even when nothing new was added.
   */
  public final void addOverlays(MapObject[] list) {
    insertOverlays((Overlay[]) list, true);
  }

  public final void addOverlays(MapObject[] list, boolean includeInCurrent) {
    insertOverlays((Overlay[]) list, includeInCurrent);
  }

  private void insertOverlays(Overlay[] list, boolean reset) {

    boolean added = false;
    final boolean attached = mapSource != null && focus != null;

    // Entries already in the list (by contains) are skipped; new ones are attached only once a
    // source and focus exist.
    for (int i = 0; i < list.length; i++) {
      if (!overlays.contains(list[i])) {
        overlays.addElement(list[i]);
        added = true;
        if (attached) {
          list[i].attach(mapSource, focus.zoom);
        }
      }
    }

    // Before start nothing more is needed, because start attaches all overlays.
    if (!attached) return;

    resetDirtyRegion();

    if (added || reset) {
      notifyRepaint();
    }
  }

  public final GeoBoundingBox getViewBounds() {
    if (focus == null || mapSource == null) {
      return null;
    }

    if (bounds == null) {
      bounds = mapSource.getTileRange(focus.zoom);
    }

    final PixelPoint topLeft = bounds.minCorner;
    final PixelPoint bottomRight = bounds.maxCorner;

    // View corners clamped to the tile range: x by the range's min and max, y by focus.y + centerY
    // against the range max and focus.y - centerY against the range min.
    final PixelPoint topLeftCorner = new PixelPoint(Math.max(focus.x - centerX, topLeft.x),
        Math.min(focus.y + centerY, bottomRight.y), focus.zoom);

    final PixelPoint bottomRightCorner = new PixelPoint(Math.min(focus.x + centerX,
        bottomRight.x), Math.max(focus.y - centerY, topLeft.y), focus.zoom);

    final GeoBoundingBox box = new GeoBoundingBox(mapSource.toCoordinate(topLeftCorner).toGeoPoint(),
        mapSource.toCoordinate(bottomRightCorner).toGeoPoint());
    return box;
  }

  private int findZoom(MapContext source, GeoBoundingBox box) {

    if (box == null) {
      return -1;
    }

    PixelPoint min;
    PixelPoint max;

    // Tries zooms from source.getWidth() down to source.getHeight() and returns the first at which
    // the box fits the frame, measuring height as min.y - max.y; a box 300 x 200 pixels wide at
    // some zoom is rejected there for a 240 x 320 frame since 300 > 240.
    int zoom = source.getWidth();
    final MicroDegreesPoint minPoint = box.min.toMicroDegrees();
    final MicroDegreesPoint maxPoint = box.max.toMicroDegrees();

    do {
      min = source.toPixel(minPoint, zoom);
      max = source.toPixel(maxPoint, zoom);
      if (max.x - min.x <= mapWidth && min.y - max.y <= mapHeight) {
        return zoom;
      }
    } while(--zoom >= source.getHeight());

    return -1;
  }

  private void bindOverlays(Vector list) {

    // Attaches every overlay at the focus zoom; needs a focus.
    final int zoom = focus.zoom;
    for (int i = 0; i < list.size(); i++) {
      final Overlay overlay = (Overlay) list.elementAt(i);
      overlay.attach(mapSource, zoom);
    }
  }

  public final void release() {
    // Runs once per start; needs a scroller set by setScroller.
    if (!ready) {
      return;
    }
    ready = false;

    scroller.stopScroll();

    if (tileOverlay != null) {
      tileOverlay.close();
    }

    // Stops the shared loader and clears the shared instance; with buffer dropped, paintAt draws
    // nothing afterwards.
    SharedServices.get().loader().stop();
    SharedServices.instance = null;
    buffer.images = null;
    buffer.graphics = null;
    buffer = null;
    // Timer.cancel discards tasks still scheduled on it.
    timer.cancel();
    System.gc();
  }

  public final void onRedrawTimer() {
    notifyRepaint();
    // Clearing the task lets placeTile schedule the next throttled redraw.
    redrawTask = null;
  }

  public final void setLicense(final License license) {

    this.license = license;

    // REQUESTED stops the loader and is stored as GRANTED; any other invalid license releases the
    // view. The log shows the argument, not the stored value.
    if (license == License.REQUESTED) {
      tileLoader.stop();
      this.license = License.GRANTED;
    } else if (!license.isValid()) {
      release();
    }

    Logger.info("License: " + license);
    notifyRepaint();
  }

  public final void setMapSource(final MapContext source) {
    applyMapSource(source, true);
  }

  private void applyMapSource(final MapContext source, boolean initial) {

    // Taken from the old source before the switch so the new one can pick a zoom that shows the
    // same area; both are null on the first call, and centerOn then returns at once.
    final GeoBoundingBox box = getViewBounds();
    final GeoPoint center = getCenter();

    mapSource = source;

    if (initial) {
      // Only the initial call replaces the source list.
      mapSources = new MapContext[] { mapSource };
    }

    if (tileCache == null) {
      allocateTileCache();
    }

    // Same capacity formula as allocateTileCache, for the new tile size.
    tileCache.setCapacity((2 + (mapWidth - 2) / mapSource.getTileSize())
        * (2 + (mapHeight - 2) / mapSource.getTileSize()));
    // Queued tiles belong to the old source and are dropped; the backdrop is blanked for the same
    // reason.
    pendingTiles.setSize(0);

    if (mapGraphics != null) {
      mapGraphics.setColor(0xffffff);
      mapGraphics.fillRect(0, 0, mapWidth, mapHeight);
    }

    setAnimation(animation);

    int zoom = findZoom(mapSource, box);

    final Layer layer = mapSource.getViewport();
    if (layer != null) {
      tileLoader.submit(layer);
    }

    // With no fitting zoom, source.getHeight(), the low end of the range, is used.
    centerOn(center, zoom == -1 ? mapSource.getHeight() : zoom);
  }

  public final void resetTileJob() {
    tileTask = null;
  }

  public final GeoPoint getPosition() {
    return getCenter();
  }

  public final void setCenter(GeoPoint position) {
    if (position == null) {
      return;
    }
    // Keeps the current zoom and pans to the position.
    final PixelPoint point = mapSource.toPixel(position.toMicroDegrees(),
        focus.zoom);
    panToPoint(point);
  }

  public final void panToPoint(final PixelPoint point) {
    // Points at another zoom are ignored because the pixel delta would be meaningless.
    if (point == null || point.zoom != focus.zoom) {
      return;
    }
    pan(point.x - focus.x, point.y - focus.y);
    refreshView();
  }

  public final void setRotation(final MapProjection angle) {
    // resize rebuilds the frames as a square when rotated or screen-sized when not.
    rotation = angle;
    resize(width, height);
  }

  public final boolean isRotated() {
    return rotation != null;
  }

  public final int getZoomLevel() {
    return focus.zoom;
  }

  public final void addLayer(ScreenContext drawable) {
    tileLoader.submit(drawable);
  }

  public final void updateAnimation() {
    // Stops once the duration has elapsed, otherwise schedules the next step for the rest:
    // duration 500 and 200 elapsed gives 300 ms.
    if (animation != null && System.currentTimeMillis() - animationStart
        >= animation.getDuration()) {
      animation.setRunning(false);
      notifyRepaint();
    } else if (animation != null) {
      final long interval = Math.max(animation.getDuration(), 100)
          - (System.currentTimeMillis() - animationStart);
      timer.schedule(new AnimationTimerTask(this), interval);
    }
  }

  private Overlay findSelection() {

    Overlay result = null;

    // Null when there is no marker or before start.
    if (markers == null || !ready || focus == null) {
      return result;
    }

    final Vector list = overlays;
    for (int i = 0; i < list.size(); i++) {
      final Overlay overlay = (Overlay) list.elementAt(i);

      // match real layer anchor to the fixed center marker
      final MicroDegreesPoint center = markers.locate(width, height);
      int x = center.longitudeE6 - halfWidth;
      int y = center.latitudeE6 - halfHeight;

      if (rotation != null) {
        final GeoPoint point = GeoMath.rotatePoint(x, y, rotation.cos(), rotation.sin());
        x =(int) GeoMath.snap(point.longitude);
        y =(int) GeoMath.snap(point.latitude);
      }

      x += focus.x;
      y += focus.y;
      final PixelPoint pp = new PixelPoint(x ,y, focus.zoom);

      // The last overlay under the marker wins.
      if (overlay.hit(pp)) {
        result = overlay;
      }
    }
    return result;
  }

  public final void setScroller(final Tracker scroller) {
    // The previous scroller is stopped before the new one is bound to this view and started.
    if (this.scroller != null) {
      this.scroller.stopMoving();
      this.scroller.stopScroll();
    }
    this.scroller = scroller;
    this.scroller.setMapView(this);
    this.scroller.start();
  }

  /**
   * Tiles placed while the grid is incomplete, waiting for their overlay download once all tiles
   * are ready.
   */
  private final Vector deferredTiles = new Vector();

  private void drawView(Graphics g, Rect clip) {
    if (rotation != null) {
      // The rotated image is rebuilt only when the frame changed or none exists yet; otherwise the
      // previous one is reused.
      if (rotatedImage == null || clip.width != 0 || clip.height != 0) {
        rotatedImage = GeoMath.rotateImage(buffer.current(), width, height,
            rotation.cos(), -rotation.sin());
      }
      g.drawImage(rotatedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawImage(buffer.current(), 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    mapSource.getCopyright().paint(g, width, height);
    g.setClip(0, 0, width, height);
    if (markers != null) {
      markers.draw(g, width / 2, height / 2);
    }
    if (buttons != null) {
      final int width = this.width;
      final int height = this.height;
      g.setClip(0, 0, width, height);

      // Each button icon is drawn at its rect's x and y.
      for (int i = 0; i < buttons.icons.length; i++) {
        g.drawImage(buttons.icons[i], buttons.rects[i][0],
          buttons.rects[i][1], Graphics.TOP | Graphics.LEFT);
      }
    }
    if (animation != null && animation.isRunning()) {
      animation.paint(g, focus.zoom, width, height);
    }
    if (downloadIndicator != null && downloadIndicator.isPending()) {
      downloadIndicator.paint(g, width, height);
    }
  }

  public final PixelPoint toPoint(final GeoPoint location) {
    return mapSource.toPixel(location.toMicroDegrees(), focus.zoom);
  }

  public final void addDrawable(DataLoader target, final int delay) {
    tileLoader.submit(target, delay);
  }

  public final void setAnimation(Animation animation) {
    this.animation = animation;
    // Without a source the animation is only stored; start and applyMapSource call this again to
    // set its source.
    if(mapSource == null || this.animation == null) {
      return;
    }
    this.animation.setSource(mapSource.getCenter());
  }

  public final void setDownloadIndicator(MemoryIndicator indicator) {
    // The indicator must be non-null; it is bound to the current download counter.
    this.downloadIndicator = indicator;
    this.downloadIndicator.setMonitor(downloadCounter);
    this.downloadIndicator.setListener(this);
  }

  public final void setDownloadCounter(Renderer downloadCounter) {
    this.downloadCounter = downloadCounter;
    if (downloadIndicator != null)
    this.downloadIndicator.setMonitor(this.downloadCounter);
  }

  public final boolean hasTileOverlay() {
    return tileOverlay != null;
  }

  public final boolean hasScroller() {
    return scroller != null;
  }

  public final boolean hasMapSources() {
    return mapSources != null;
  }

  public final boolean hasListener() {
    return downloadCounter != null;
  }

  public final void submitLayer(final Layer layer) {
    tileLoader.submit(layer);
  }

  private void renderOverlayLayer(Rect clip0, Overlay selection) {

    if (!ready || focus == null) {
      return;
    }

    // buffer.index was just advanced by renderFrame, so overlays are drawn onto the new frame.
    final Graphics g = buffer.graphics[buffer.index];
    final Vector list = overlays;
    // clip0 is in map pixels; clip1 is derived from it, the view's top-left and the frame size,
    // and used as the drawing clip.
    final Rect clip1 = GeoMath.placeRect(clip0, focus.x - centerX,
        focus.y - centerY, mapWidth, mapHeight);

    for (int i = 0; i < list.size(); i++) {
      final Overlay overlay = (Overlay) list.elementAt(i);
      if (overlay.intersects(clip0.x, clip0.y, clip0.width, clip0.height,
          focus.zoom)) {
        g.setClip(clip1.x, clip1.y, clip1.width, clip1.height);
        overlay.draw(g, focus, centerX, centerY, clip0);
      }
    }

    // The selection is drawn again with the full frame clip so it sits on top of the other
    // overlays.
    if (selection != null && selection instanceof MapObject) {
      g.setClip(0, 0, mapWidth, mapHeight);
      selection.draw(g, focus, centerX, centerY, clip0);
    }

    // In marker mode the selection is stored here for renderPopup.
    if (markers != null) {
      selected = selection;
    }

  }

  private void renderPopup(Graphics g) {
    final Overlay selection = selected;
    if (selection == null) {
      return;
    }
    Callout description = selection.getCallout();
    if (description == null) {
      return;
    }
    g.setClip(0, 0, width, height);
    int x;
    int y;
    // true while the position is relative to the focus and still needs the view transform
    boolean rotated = true;
    // Anchor comes from the object's own position, else from the marker's screen position, else
    // from the last tap.
    if (selection instanceof MapObject && ((MapObject) selection).position != null) {
      MapObject layer = (MapObject) selection;
      x = layer.position.x - focus.x;
      y = layer.position.y - focus.y;
    } else if (markers != null) {
      final MicroDegreesPoint point = markers.locate(width, height);
      x = point.longitudeE6;
      y = point.latitudeE6;
      rotated = false;
    } else {
      x = pressPoint.x - focus.x;
      y = pressPoint.y - focus.y;
    }
    if (rotation != null && rotated) {
      final GeoPoint point = GeoMath.rotatePoint(x, y, rotation.cos(), -rotation.sin());
      x = (int) GeoMath.snap(point.longitude);
      y = (int) GeoMath.snap(point.latitude);
    }
    // Offsets relative to the focus are moved to the screen centre; the marker position is already
    // on screen.
    if (rotated) {
      x += halfWidth;
      y += halfHeight;
    }
    // The callout gets the current zoom before drawing.
    if (description instanceof Callout) {
      ((Callout) description).zoom = focus.zoom;
    }
    description.draw(g, x, y, width, height);
  }

}
