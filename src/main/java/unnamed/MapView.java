/*
 * Implements a scrolling, zooming tile map widget that keeps its centre in `position`, in map
 * pixels at zoom `position.z`, and paints the visible part through two offscreen buffers and a
 * front image. Moving the view recomputes the visible tile grid and queues the missing tiles
 * through `fillTileQueue`. Queued tiles are handed out by `pollTile` or `takeQueuedTiles`, and
 * results come back through `addTile`, which caches them, records dirty rectangles and throttles
 * repaint requests. `paintTo` then calls `renderTiles` to shift the last frame, redraw only the
 * dirty area and draw the overlays, and composes the on-top widgets on the front image. `setZoom`
 * must run before `start`, because both `start` and the sizing code dereference `zoomLevel` and
 * `tileCache`.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * `pendingTiles`, `dirtyRects` and `tileCache` are read and written both by the painting and input
 * path and by the public tile methods (`pollTile`, `takeQueuedTiles`, `addTile`), so several of
 * their uses are guarded by `synchronized` blocks on these objects.
 */
public class MapView implements ChunkStore { 
	/**
	 * Widget size in screen pixels; `halfWidth` and `halfHeight` are its cached halves and convert
	 * map pixels to screen pixels as `screenX = mapX - position.x + halfWidth`.
	 */
	private int width;
	private int height;
	private int halfWidth;
	private int halfHeight;
	/**
	 * Screen offset at which `paint` draws the view and which is subtracted from every touch
	 * coordinate; only the constructor assigns it, to zero.
	 */
	private int panOffsetX;
	private int panOffsetY;
	/**
	 * Centre of the view in map pixels, with the zoom in `z`; it stays null until `start` or a
	 * `jumpTo` with a non-null location sets it.
	 */
	public IntPoint3 position;

    //tile grid widget coordinates (only updates when position changes)
	private int tileOriginX;
	private int tileOriginY;
	/**
	 * Counts include partly visible tiles at both edges; see `computeTileGrid`.
	 */
	private int tileColumns;
	private int tileRows;

     /**
      * Indexed by key commands 0 to 3; each pair is the unit dx, dy (up, down, left, right) passed
      * to the scroller.
      */
     private static final int[][] DIRECTIONS =
       {{0, -1}, {0, 1},
        {-1, 0}, {1, 0}};
    
    public KeyMapper keyHandler;
    public Crosshair crosshair;
    public ZoomLevel zoomLevel;

    /**
     * Optional local tile store; tiles it holds are read directly in `renderTiles` and are never
     * queued for download.
     */
    public DataStore tileSource;
    /**
     * Shared engine-wide queue, so `dispose` and a denied license cancel work for every user of
     * the engine.
     */
    private final WorkerQueue renderQueue;
    /**
     * Capacity comes from `sizeTileCache`: one more tile than fits across each axis, in both
     * directions.
     */
    private TileImageCache tileCache;
    public MapCallback callback;
    private Object overlayView;

    //offscreen buffers, used as temporary backbuffers
    private DoubleBuffer offscreenBuffers;

    /**
     * Shift not yet applied to the offscreen buffer; `panBy` subtracts each pan delta, and
     * `renderTiles` consumes the value and resets it.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * `frontImage` holds the composed frame; `backImage` holds the scaled preview made on a zoom
     * step, shown under tiles until they arrive.
     */
    private Image frontImage;
    private Graphics frontGraphics;
    private Image backImage;
    private Graphics backGraphics;
    /**
     * Map-pixel top-left of the view when `backImage` was made, so `renderTiles` can offset the
     * preview by how far the view has moved since.
     */
    private int shiftX;
    private int shiftY;
    

    /**
     * Overlays in insertion order; the hit loops keep the last match, so a later overlay wins over
     * an earlier one.
     */
    private final Vector overlays = new Vector();
    private Shape selectedOverlay;
    /**
     * Map-pixel point of the last tap; it is the fallback tooltip anchor when neither a marker
     * point nor a crosshair exists.
     */
    private IntPoint3 lastTouch;
    /**
     * -1 marks no active press; `onPress` sets the anchor and `onRelease` clears it.
     */
    private int lastDragX = -1;
    private int lastDragY = -1;
    /**
     * Movement accumulated since the last press, compared with `dragThreshold` to tell a drag from
     * a tap.
     */
    private int dragDistanceX = 0;
    private int dragDistanceY = 0;
    private boolean dragging;
    private HotSpotMap hud;
    private Scroller scroller;
    /**
     * FIFO of tiles waiting for download; `enqueueTile` keeps it free of duplicates and of tiles
     * already cached or stored.
     */
    private final Vector pendingTiles = new Vector();
    private final Timer timer;
    private RefreshTimerTask refreshTask;
    private PageLoadTask renderTask;
    private ZoomIndicator zoomIndicator;
    /**
     * Time of the last `notifyRepaint`; `addTile` uses it to throttle repaints.
     */
    private long lastRefreshTime;
    /**
     * Passed to `onRepaint`: true when every cell of the current grid was found in the cache.
     */
    private boolean tilesReady;
    private long animationStart;
    /**
     * Map-pixel rectangles awaiting redraw; `renderTiles` merges them into one union per frame.
     */
    private final Vector dirtyRects = new Vector();
    /**
     * Passed to every `ChainedLoadTask`; `setZoom` makes it a one-element array.
     */
    private ZoomLevel[] zoomLevels;
    
    private final TileLoader tileLoader;
    /**
     * True while `paintTo` composes a frame, and `panBy` ignores pans during that time so the
     * buffers and `position` stay consistent.
     */
    private boolean painting;
    /**
     * Valid tile range at the current zoom; `enqueueTile` rejects tiles outside it.
     */
    private BoundingBox tileBounds;
    public boolean initialized;

	private final GeoPoint startLocation;
	private final int startZoom;
	private DownloadCounter downloadCounter;
	private DownloadIndicator downloadIndicator;
    private boolean selectionClearable;
    
    /**
     * Accumulated drag pixels before a press pans the map instead of counting as a tap.
     */
    public int dragThreshold = 5;
    public int maxWorkers;
    private MapProjection projection;
    /**
     * Tiles loaded while the zoom level has a URL builder; they are held until the whole grid is
     * cached, then sent as `OverlayDownloadTask`s.
     */
    private final Vector pendingOverlayTiles = new Vector();

    /**
     * Only stores sizes and start parameters; no zoom level is needed here, but
     * `Engine.getInstance()` must already return the engine whose queue is shared.
     */
    public MapView(String urlBase, String host, String urlSuffix, int width, int height,
                   GeoPoint startLocation, int startZoom) {
        this.width = width;
        this.height = height;
        this.halfWidth = width / 2;
        this.halfHeight = height / 2;
        this.panOffsetX = 0;
        this.panOffsetY = 0;
        this.renderQueue = Engine.getInstance().getRenderQueue();
        this.timer = new Timer();
        this.startLocation = startLocation;
        this.startZoom = startZoom;        
        // The loader gets this view and the URL parts; `start` also registers it as the queue's
        // error listener.
        this.tileLoader = new TileLoader(this, urlBase, urlSuffix, host);
    }

    /**
     * Capacity is `(2 + (width-2)/tileSize) * (2 + (height-2)/tileSize)`; for 240x320 with
     * 256-pixel tiles that is `(2+0)*(2+1) = 6`. A new cache object replaces any previous one.
     */
    private void sizeTileCache() {
    	tileCache = new TileImageCache((2 + (width - 2) /
        	zoomLevel.getTileSize()) * (2 + (height - 2) / zoomLevel.getTileSize()));        	
    }
    
    /**
     * Runs once; later calls return until `dispose` clears `initialized`. The grid must be
     * computed before `fillTileQueue`, which reads `tileOriginX`, `tileOriginY`, `tileColumns` and
     * `tileRows`.
     */
    public void start() {
        if (initialized) {
            return;
        }
        // `position` may already be set by `setZoom` through `jumpTo`; only a view that is still
        // unplaced uses the constructor's start location.
        if (position == null) {
	        position = zoomLevel.toPoint(startLocation.toMicro(),
	                clampZoom(startZoom, zoomLevel));
        }

        // Two images that `renderTiles` alternates between, copying the current one into the next.
        offscreenBuffers = new DoubleBuffer(2, width, height);
        frontImage = Image.createImage(width, height);
        frontGraphics = frontImage.getGraphics();
        backImage = Image.createImage(width, height);
        backGraphics = backImage.getGraphics();
        // Must be set before `fillTileQueue`, because `enqueueTile` checks each tile against it.
        tileBounds = zoomLevel.getTileRange(position.z);
        
        if (tileSource != null) {
		      tileSource.open();
            renderQueue.setStore(tileSource);
        }
        
        if (downloadCounter != null) {
          renderQueue.setProgressListener(downloadCounter);
        }
        
        renderQueue.start();
        renderQueue.setErrorListener(tileLoader);
        
        // Projects the overlays at the starting zoom so their first draw and hit tests use current
        // coordinates.
        attachOverlays(overlays);
        computeTileGrid();
        fillTileQueue();
        setZoomIndicator(zoomIndicator);
        notifyMoved();
        initialized = true;
    }

    /**
     * Before `start`, only the sizes and the cache change. After `start`, each image is replaced
     * by a new one of the new size, so its `Graphics` must be fetched again: the old object still
     * draws on the old image.
     */
    public final void resize(int width, int height) {
        this.width = width;
        this.height = height;
        this.halfWidth = width / 2;
        this.halfHeight = height / 2;
        markDirty();
    	// A new, separate cache replaces the old one, so the following `fillTileQueue` requests
    	// the tiles again.
    	sizeTileCache();
        
        if (offscreenBuffers != null) {            
            for (int i = 0; i < offscreenBuffers.images.length; i++) {
                offscreenBuffers.images[i] = MiscUtil.centerImage(width, height, offscreenBuffers.images[i]);
                offscreenBuffers.graphics[i] = offscreenBuffers.images[i].getGraphics();
            }

            backImage = MiscUtil.centerImage(width, height, backImage);            
            backGraphics = backImage.getGraphics();

            frontImage = MiscUtil.centerImage(width, height, frontImage);
            frontGraphics = frontImage.getGraphics();
            computeTileGrid();
            fillTileQueue();
        }
    }

    /**
     * Discards any pending rects and marks the whole view in map pixels; at position (1000,800) in
     * a 240x320 view this is `Rect(880,640,240,320)`.
     */
    public final void markDirty() {
        dirtyRects.setSize(0);
        dirtyRects.addElement(new Rect(position.x - halfWidth, position.y - halfHeight, width, height));
    }

    /**
     * A null location is ignored. Overlays are re-projected because the zoom may change, and the
     * full view is marked dirty because the old frame no longer matches.
     */
    public final void jumpTo(GeoPoint location, int zoom) {
        if (location == null) {
            return;
        }
        int clampedZoom = clampZoom(zoom, zoomLevel);
        this.position = zoomLevel.toPoint(location.toMicro(), clampedZoom);
        this.tileBounds = zoomLevel.getTileRange(position.z);
        attachOverlays(overlays);
        markDirty();
        computeTileGrid();
        fillTileQueue();
        notifyMoved();
        notifyRepaint();
    }

    /**
     * Keeps the zoom within the level's range; with a range of 2 to 17, 20 becomes 17 and 0
     * becomes 2.
     */
    private static int clampZoom(int zoom, ZoomLevel zoomLevel) {
        if (zoom >= zoomLevel.getMinZoom() && zoom <= zoomLevel.getMaxZoom()) {
            return zoom;
        } else {
            return zoom > zoomLevel.getMaxZoom() ?
                    zoomLevel.getMaxZoom() : zoomLevel.getMinZoom();            
        }
    }

    public final void paint(Graphics g) {
    	paintTo(g, panOffsetX, panOffsetY);
    }
    
    /**
     * Overlays are drawn into the offscreen buffer, so they shift along with the map on the next
     * pan. The copyright, crosshair, HUD, zoom indicator, download indicator and tooltip go only
     * on frontImage and are redrawn every frame.
     */
    public final void paintTo(Graphics g, int x, int y) {
        if (g == null || frontImage == null) {
            return;
        }
        Graphics fg = frontGraphics;        
                
            // Blocks `panBy` until the frame is finished, so `position` and the drag offset do not
            // change mid-frame.
            painting = true;
            fg.setClip(0, 0, width, height);            
            // Advances the buffer index; the returned union in map pixels tells which overlays
            // need redrawing.
            Rect dirtyRect = renderTiles(offscreenBuffers);
            Shape newSelection = null;
                  
            // With a crosshair, the selection follows whatever overlay lies under it on each
            // frame. Without one, the selection set by a tap is kept.
            if (crosshair != null) {
              newSelection = getHitOverlay(overlays);        
              swapSelection(selectedOverlay, newSelection);
            } else {
                newSelection = selectedOverlay;
            }            
            DoubleBuffer buffer = offscreenBuffers;

            if (initialized && position != null) {                            
                // Graphics of the buffer that `renderTiles` has just made current, so overlays
                // land in the frame that will be shifted on the next pan.
                Graphics og = buffer.graphics[buffer.index];
                Rect clipRect = MiscUtil
                        .clipRect(dirtyRect, position.x - halfWidth,
                        position.y - halfHeight, width, height);
                
                for (int i = 0; i < overlays.size(); i++) {
                    Shape overlay = (Shape) overlays.elementAt(i);
                    // Only overlays meeting the dirty area are redrawn; the rest are already in
                    // the copied buffer.
                    if (overlay.intersects(dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height, position.z)) {                    	                    	
                        og.setClip(clipRect.x, clipRect.y, clipRect.width,
                                clipRect.height);            
                        overlay.draw(og, position, halfWidth, halfHeight, dirtyRect);                        
                    }
                }
                // The selected marker is drawn again last, with a full clip, so it sits above the
                // other overlays.
                if (newSelection != null && newSelection instanceof MapItem) {
                	og.setClip(0, 0, width, height);                    	
                    newSelection.draw(og, position, halfWidth, halfHeight, dirtyRect);
                }
                if (crosshair != null) {
                    selectedOverlay = newSelection;
                }
            }

            // switch buffers
        fg.drawImage(offscreenBuffers.current(), 0, 0,
                Graphics.LEFT | Graphics.TOP);
            zoomLevel.getCopyright().paint(fg, width, height);

            // paint overlays that are always on top             
            fg.setClip(0, 0, width, height);
            if (crosshair != null) {
                crosshair.draw(fg, width / 2, height / 2);
            }                        
            if (hud != null) {
                fg.setClip(0, 0, width, height);
                // `hud.icons` and `hud.rects` share indices; each `rects[i]` holds the icon's
                // top-left corner in screen pixels.
                for (int i = 0; i < hud.icons.length; i++) {
                    fg.drawImage(hud.icons[i], hud.rects[i][0], hud.rects[i][1],
                            Graphics.LEFT | Graphics.TOP);
                }
            }            
            if (zoomIndicator != null && zoomIndicator.isEnabled()) {
                zoomIndicator.draw(fg, position.z, width, height);
            }
            if (downloadIndicator != null && downloadIndicator.isVisible()) {
            	downloadIndicator.paint(fg, width, height);
            }
            if (selectedOverlay != null) {
                Tooltip tooltip = selectedOverlay.getTooltip();
                if (tooltip != null) {
                    fg.setClip(0, 0, width, height);
                    int markerX;
                    int markerY;                    
                    // Picks the tooltip anchor in screen pixels: the marker's own point, else the
                    // crosshair centre, else the last tap. The point's longitudeE6 and latitudeE6
                    // carry screen x and y here.
                    if (selectedOverlay instanceof MapItem &&
                            ((MapItem) selectedOverlay).point != null) {
                        MapItem marker = (MapItem) selectedOverlay;
                        // `marker.point` is in map pixels; with `point.x` 1050, `position.x` 1000
                        // and width 240, `markerX = 1050 - 1000 + 120 = 170`.
                        markerX = marker.point.x - position.x + width / 2;
                        markerY = marker.point.y - position.y + height / 2;
                    } else {
                        if (crosshair != null) {
                            MicroDegreesPoint pos = crosshair.center(width, height);
                            markerX = pos.longitudeE6;
                            markerY = pos.latitudeE6;
                        } else {
                    markerX = lastTouch.x - position.x + halfWidth;
                    markerY = lastTouch.y - position.y + halfHeight;
                    }
                    }
                    if (tooltip instanceof Tooltip) {
                        tooltip.offset = position.z;
                    }
                    tooltip.paint(fg, markerX, markerY, width, height);
                }
            }
            painting = false;    

        // The clip limits the blit to the widget's own area at the pan offset.
        g.setClip(x, y, width, height);
        g.drawImage(frontImage, x, y, Graphics.LEFT | Graphics.TOP);
    }
    
    /**
     * Renders into the buffer after the current one. The current image is copied, shifted by the
     * pending drag offset, and only the dirty area is cleared and redrawn. The index advances at
     * the end, so current() then returns the new frame. Dirty rects are in map pixels and
     * become screen pixels by subtracting the view's top-left.
     */
    private Rect renderTiles(DoubleBuffer buffers) {
    	
        //switch to next buffer
    	Graphics g = buffers.graphics[buffers.nextIndex(buffers.index)];        
        g.setClip(0, 0, width, height);

        // collect dirty rects
        if (dragOffsetX != 0) {
            // A negative offset (view moved right) exposes a strip at the right edge, a positive
            // one at the left. With `dragOffsetX` -20, `position.x` 1000 and `halfWidth` 120, the
            // rect starts at 1100 and is 21 pixels wide.
            dirtyRects.addElement(new Rect(
                    position.x + ((dragOffsetX < 0) ? halfWidth + dragOffsetX : -halfWidth),
                    position.y - halfHeight,
                    Math.abs(dragOffsetX) + 1, height));
        }
        if (dragOffsetY != 0) {
            dirtyRects.addElement(new Rect(
                    position.x - halfWidth,
                    position.y + ((dragOffsetY < 0) ? halfHeight + dragOffsetY : -halfHeight),
                    width, Math.abs(dragOffsetY) + 1));
        }
        // copy current image to next buffer
        g.drawImage(buffers.current(), dragOffsetX, dragOffsetY,
                Graphics.LEFT | Graphics.TOP);        
        // Resetting the offset keeps the next frame from shifting a second time.
        dragOffsetX = 0;
        dragOffsetY = 0;

        Rect[] tempRects;
        // Sized, copied and cleared under the vector's lock, so a rect the loader thread adds
        // meanwhile waits for the next frame instead of being dropped.
        synchronized (dirtyRects) {
            tempRects = new Rect[dirtyRects.size()];
            try {
              dirtyRects.copyInto(tempRects);
            } catch (IndexOutOfBoundsException e) {
              Logger.error("Copy again: " + e.getMessage());   
              tempRects = new Rect[0];
            }
            dirtyRects.setSize(0);
        }
        // With no rects the union is (0,0,0,0), so nothing is cleared or drawn and the frame is
        // just the shifted copy.
        Rect dirtyRect = unionRect(tempRects);
        // Converts map pixels to buffer pixels: dirty x 1100, `position.x` 1000 and `halfWidth`
        // 120 give `clipX` 220.
        int clipX = dirtyRect.x - position.x + halfWidth;
        int clipY = dirtyRect.y - position.y + halfHeight;
        g.setClip(clipX, clipY, dirtyRect.width, dirtyRect.height);
        // The dirty area is cleared to white first, so cells without a tile show blank.
        g.setColor(0xffffff);
        g.fillRect(clipX, clipY, dirtyRect.width, dirtyRect.height);
        
        int tileSize = zoomLevel.getTileSize();

        // The zoom preview is drawn only where its area, `(shiftX, shiftY, width, height)` in map
        // pixels, meets the dirty area. With `shiftX` 880 and the view's left edge now at 900, it
        // is drawn at x = -20.
        if (MiscUtil.intersects(shiftX, shiftY, width, height,
                dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height)) {
                g.drawImage(backImage,
                	      -((position.x - halfWidth) - shiftX),
                	      -((position.y - halfHeight) - shiftY),
                        Graphics.LEFT | Graphics.TOP);
        }        

        //paint cached tiles
        boolean allTilesCached = true;
        for (int i = 0; i < tileColumns; i++) {
            for (int j = 0; j < tileRows; j++) {
                Tile tile = new Tile(tileOriginX + i * tileSize, tileOriginY + j * tileSize, position.z, zoomLevel, this);
                IntPoint3 pos = position;
                int idx = tileCache.indexOf(tile);
                // On a cache miss, a tile held by the local store is read right away on this
                // thread and put into the cache, so it shows in this frame without a download.
                if (idx < 0 && tileSource != null && tileSource.contains(tile.getKey(), 1)) {
                    byte[] data = tileSource.read(tile.getKey());
                    tile.setData(new byte[][]{data});
                    idx = tileCache.put(tile, position, zoomLevel, halfWidth, halfHeight, false);
                }
                // A tile is drawn only if it is cached and meets the dirty area; the other cells
                // keep the pixels copied from the previous frame.
                if (idx >= 0 &&
                    MiscUtil.intersects(tile.x, tile.y, tileSize, tileSize,
                                             dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height)) {
                  TileImageCache cache = tileCache;
                  int halfWidth = this.halfWidth;
                  int halfHeight = this.halfHeight;
                  // A cache slot without an image gets one rebuilt from its tile before drawing.
                  if (cache.images[idx] == null) {
                    Logger.debug(">>>>>>>>>>>>>>>>>>>>>>> SC: null image!");
                    cache.images[idx] = cache.entries[idx].tile.getImage();
                  }
                  // Entry positions are in map pixels and are converted to buffer pixels like the
                  // clip above.
                  g.drawImage(cache.images[idx],
                    cache.entries[idx].x - pos.x + halfWidth,
                    cache.entries[idx].y - pos.y + halfHeight, Graphics.LEFT | Graphics.TOP);
                }
                allTilesCached = allTilesCached && idx >= 0;
            }
        }
        // Advancing the index last makes `current()` return the frame just drawn.
        buffers.index = buffers.nextIndex(buffers.index);
        tilesReady = allTilesCached;
    	
        return dirtyRect;
    }

    /**
     * The first rect is taken as is, even if empty; later rects with both width and height zero
     * are skipped; an empty array yields (0,0,0,0).
     */
    private static Rect unionRect(Rect[] rects) {
    	Rect dirtyRect = new Rect(0, 0, 0, 0);
        for (int i = 0; i < rects.length; i++) {
            Rect rect = rects[i];
            if (i == 0) {
            	dirtyRect = rect;
            } else if (rect.width != 0 || rect.height != 0) {
            	dirtyRect  = MiscUtil
                        .unionRect(dirtyRect, rect);
            }
        }
        return dirtyRect;
    }
      
    /**
     * The crosshair centre, in screen pixels, is turned into a map point (view top-left plus
     * centre). The last overlay containing it wins, or null if none does.
     */
    private Shape getHitOverlay(Vector overlays) {
        Shape newSelection;
        newSelection = null;    	
        if (!initialized || position == null) {
            return null;
        }
        for (int i = 0; i < overlays.size(); i++) {
            Shape overlay = (Shape) overlays.elementAt(i);
            MicroDegreesPoint pos = crosshair.center(width, height);
            IntPoint3 point = new IntPoint3(
                    position.x - halfWidth + pos.longitudeE6,
                    position.y - halfHeight + pos.latitudeE6, position.z);
            if (overlay.contains(point)) {
                newSelection = overlay;                
            }
        }
        return newSelection;
    }

    /**
     * Null until both a zoom level and a position exist, as on the first `setZoom` before `start`.
     */
    public final GeoPoint getLocation() {
    	if (zoomLevel != null && position != null) {
    		return zoomLevel.toMicroDegrees(position).toGeoPoint();    		
    	} else {
        return null;
    }
    }

    /**
     * renderPendingView first renders pending changes at the old zoom, so the current buffer holds
     * that view for animateZoom to scale. The call is ignored at the maximum zoom.
     */
    public final void zoomIn() {
        if (position.z == zoomLevel.getMaxZoom()) {
            return;
        }
        renderPendingView();
        // `stepPoint` with +1 moves the centre to the next zoom's pixel space, and the tile range
        // is recomputed for it.
        this.position = zoomLevel.stepPoint(position, 1);
        this.tileBounds = zoomLevel.getTileRange(position.z);
        // -1 makes `animateZoom` scale the old frame up as the preview.
        animateZoom(-1, true);
    }

    /**
     * Mirror of `zoomIn`: ignored at the minimum zoom, steps the centre down one level, and
     * previews with the old frame scaled down.
     */
    public final void zoomOut() {
        if (position.z == zoomLevel.getMinZoom()) {
            return;
        }
        renderPendingView();
        this.position = zoomLevel.stepPoint(position, -1);
        this.tileBounds = zoomLevel.getTileRange(position.z);
        animateZoom(1, true);
    }

    /**
     * @param direction zooming direction 1 / -1
     */
    private void animateZoom(int direction, boolean notify) {    	
        // Clears the drag anchor and marks the whole view dirty, because the preview replaces
        // every pixel.
        lastDragX = -1;
        lastDragY = -1;        
    	
    	markDirty();
        int zoomSteps = direction > 0 ? direction : -direction;
        Image currentImage = offscreenBuffers.current();
        // When zooming out, the preview shrinks by a power of two: a 240x320 frame, one step,
        // becomes 120x160, drawn centred at (60,80). When zooming in, the full frame size is kept.
        int width = direction > 0 ?
                currentImage.getWidth() >> zoomSteps : currentImage.getWidth();
        int height = direction > 0 ?
                currentImage.getHeight() >> zoomSteps : currentImage.getHeight();

        // create backbuffer image
        Image scaledImage = direction > 0 ?
                ImageScaler.scaleDown(currentImage, zoomSteps) :
                ImageScaler.scaleUp(currentImage, zoomSteps);

        // position shifting variables
        shiftX = position.x - halfWidth;
        shiftY = position.y - halfHeight;

        // The back image is cleared to white first, so the area around a shrunk preview is blank.
        backGraphics.setClip(0, 0, backImage.getWidth(), backImage.getHeight());
        backGraphics.setColor(0xffffff);
        backGraphics.fillRect(0, 0, backImage.getWidth(), backImage.getHeight());
        // Skips the draw when the shift has reduced the size to zero.
        if (width > 0 && height > 0) {
            backGraphics.drawImage(scaledImage,
                    (backImage.getWidth() - width) / 2,
                    (backImage.getHeight() - height) / 2,
                    Graphics.LEFT | Graphics.TOP);
        }
        computeTileGrid();
        // Schedules one delayed `PageLoadTask` a second after the first zoom step. While it
        // exists, `fillTileQueue` does not start its own `ChainedLoadTask`, and `clearRenderTask`
        // allows the next one.
        if (renderTask == null) {
            renderTask = new PageLoadTask(this, new ChainedLoadTask(this, zoomLevels, renderQueue));
            timer.schedule(renderTask, 1000L);
        }
        fillTileQueue();
        attachOverlays(overlays);
        // Decides the `tilesReady` flag sent with the repaint below, since the new grid may
        // already be cached.
        tilesReady = allTilesLoaded();
        // The zoom indicator stays enabled for its delay, and the first check runs after at least
        // 100 ms.
        if (zoomIndicator != null) {
            // `animationStart` is what `onAnimationTimer` measures the indicator delay from.
            animationStart = System.currentTimeMillis();
    		zoomIndicator.setEnabled(true);            
            timer.schedule(new AnimationTimerTask(this),
                    Math.max(zoomIndicator.getDelay(), 100L));
        }
        notifyRepaint();
        notifyMoved();
    }

    /**
     * Forces a full redraw of the current view so the current buffer is complete before it is
     * scaled.
     */
    private void renderPendingView() {
        markDirty();
        renderTiles(offscreenBuffers);
    }

    private void notifyMoved() {
        if (callback != null) {
	        callback.onMapMoved();
        }
    }

    /**
     * `dir` indexes `DIRECTIONS`, and the unit step is passed to the scroller with the repeat
     * flag.
     */
    private void scrollBy(int dir, boolean repeat) {
        scroller.scroll(DIRECTIONS[dir][0], DIRECTIONS[dir][1], repeat);
    }
    
    /**
     * Positive dx moves the view right, so the buffer shift is opposite: `panBy(10, 0)` sets
     * `dragOffsetX` to -10, and the next frame copies the old image 10 pixels left and redraws an
     * 11-pixel strip on the right.
     */
    public final void panBy(int dx, int dy) {
    	if (painting) {
        	return;
        }
        dragOffsetX -= dx;
        dragOffsetY -= dy;
        position.x += dx;
        position.y += dy; 
        computeTileGrid();        
        fillTileQueue();
        notifyRepaint();
    }    

    /**
     * Ignored without a key mapper; codes it does not map to 0 to 6 fall through the switch and do
     * nothing.
     */
    public final void handleKey(int keyCode) {
        if (keyHandler == null) {
            return;
        }
        // commands: 0-3 pan up/down/left/right, 4 zoom in, 5 zoom out, 6 select
        int command = keyHandler.lookup(keyCode);
        switch (command) {
            case 0:
            	scrollBy(0, true);            	
                return;
            case 1:
            	scrollBy(1, true);
                return;
            case 2:
            	scrollBy(2, true);
                return;
            case 3:
            	scrollBy(3, true);
                return;
            case 4:
                zoomIn();
                return;
            case 5:
                zoomOut();
                return;
            // With no selection and both a crosshair and callback present, the crosshair centre is
            // turned into a map point and reported as a geographic location.
            case 6:
                if (selectedOverlay != null) {
                    if (overlayView != null) {
                        return;
                    }
                } else {
                    if (crosshair != null && callback != null) {
                        MicroDegreesPoint pos = crosshair.center(width, height);
                        IntPoint3 point = new IntPoint3(position.x
                                - halfWidth + pos.longitudeE6, position.y
                                - halfHeight + pos.latitudeE6, position.z);
                        callback.onLocationSelected(zoomLevel.toMicroDegrees(point).toGeoPoint());
                    }
                }
        }
    }

    /**
     * Reports a move only if the scroller was actually moving; needs a scroller to be set.
     */
    public final void stopScrolling() {
        if (scroller.isScrolling()) {
            scroller.stopMoving();
            notifyMoved();
        }
    }

    public final void onHold(int keyCode) {
    	scroller.touch();
    }

    /**
     * Coordinates are made relative to the view by removing the pan offset.
     */
    public final void onDrag(int x, int y) {        
        final int adjustedX = x - panOffsetX;
        final int adjustedY = y - panOffsetY;

        dragDistanceX += Math.abs(lastDragX - x - panOffsetX);
        dragDistanceY += Math.abs(lastDragY - y - panOffsetY);

        // A drag that lands on the selected marker's hit area is swallowed, so the map does not
        // pan.
        if (selectedOverlay != null && selectedOverlay instanceof MapItem && ((MapItem) selectedOverlay)
                .hitTest(position, width, height, adjustedX, adjustedY)) {
            return;
        }
        if (dragDistanceX + dragDistanceY > dragThreshold && selectionClearable) {
            swapSelection(selectedOverlay, null);
            selectedOverlay = null;
        }
        // Once the accumulated distance reaches the threshold, the map pans by the move since the
        // last point, except over a HUD icon.
        if (dragDistanceX + dragDistanceY >= dragThreshold &&
                (hud == null || hud != null && hud.indexAt(adjustedX, adjustedY) == -1)) {
            panBy(lastDragX - adjustedX, lastDragY - adjustedY);
            Logger.debug("panned in dragging");
        }
        dragging = true;
        // The anchor is updated even without a pan, so the next delta is measured from here.
        lastDragX = adjustedX;
        lastDragY = adjustedY;
    }

    /**
     * Starts a gesture: resets the accumulated distance and sets the drag anchor in view
     * coordinates.
     */
    public final void onPress(int xp, int yp) {

        dragDistanceX = 0;
        dragDistanceY = 0;

        int x = xp - panOffsetX;
        int y = yp - panOffsetY;

        if (hud != null) {
            // The index returned here is not used.
            hud.indexAt(x, y);
        }

        lastDragX = x;
        lastDragY = y;
    }

    public final void onRelease(int xp, int yp) {        
        int x = xp - panOffsetX;
        int y = yp - panOffsetY;

          // -1 when there is no HUD or the release hits the selected marker; otherwise the HUD
          // icon under the point, where 0 zooms in and 1 zooms out.
          int index = hud == null ? -1 : selectedOverlay != null &&
                  selectedOverlay instanceof MapItem && ((MapItem) selectedOverlay)
                          .hitTest(position, width, height, x, y) ? -1 :
                  hud.indexAt(x, y);

        if (index != -1){
            switch (index) {
                case 0:
            	    zoomIn();
            	    break;
                case 1:
            	    zoomOut();
            	    break;
                default:
            	    break;
      }
        } else if (dragging && dragDistanceX + dragDistanceY >= dragThreshold) {
            dragging = false;
            notifyMoved();
            Logger.debug("moved in released");
        } else {
            dragging = false;
            Vector newOverlays = overlays;
            // Tap in map pixels: view top-left plus the view coordinate.
            IntPoint3 tap =
                new IntPoint3(position.x
            	        - halfWidth + x,
            	        position.y
            	        - halfHeight + y, position.z);            
            Shape newSelection = null;
            boolean hitHandle = selectedOverlay != null &&
                    selectedOverlay instanceof MapItem && ((MapItem) selectedOverlay).hitTest(position, width, height, x, y);
            if (!hitHandle) {
                // The last overlay containing the tap becomes the selection; the result of
                // `getDistance` is not used.
                for (int i = 0; i < newOverlays.size(); i++) {
                    Shape overlay = (Shape) newOverlays.elementAt(i);
                    if (overlay.contains(tap)) {
                        newSelection = overlay;
                        overlay.getDistance(tap);                        
                    }
                }
                Shape oldSelection = selectedOverlay;
                selectedOverlay = newSelection;
                lastTouch = tap;
                swapSelection(oldSelection, newSelection);
                // A selected marker may ask for a shift, so the view pans by the offset its
                // `anchorOffset` returns.
                if (selectedOverlay instanceof MapItem) {
                    MicroDegreesPoint delta = selectedOverlay == null ? null : ((MapItem) selectedOverlay)
                            .anchorOffset(position, width, height);
                    if (delta != null) {
                        panBy(delta.longitudeE6, delta.latitudeE6);
                    }
                }
                // A tap on empty map reports that location to the callback.
                if (newSelection == null && callback != null) {                                        
                    callback.onLocationSelected(zoomLevel.toMicroDegrees(tap).toGeoPoint());
                }
            }
            notifyRepaint();
            Logger.debug("click handled");
        }
        
        // Clears the drag anchor so the next gesture starts fresh.
        lastDragX = -1;
        lastDragY = -1;                           
    }

    /**
     * Both the old and the new marker areas are marked dirty, so the old one is redrawn plain and
     * the new one highlighted.
     */
    private void swapSelection(Shape oldSelection, Shape newSelection) {
        if (oldSelection != null && oldSelection instanceof MapItem) {
            dirtyRects.addElement(((MapItem) oldSelection).getDirtyRect(position.z));
            ((MapItem) oldSelection).selected = false;
        }
        if (newSelection != null && newSelection instanceof MapItem) {
            dirtyRects.addElement(((MapItem) newSelection).getDirtyRect(position.z));
            ((MapItem) newSelection).selected = true;
        }
    }

    /**
     * Grid origin is the view's map-pixel top-left; `rx` and `ry` are its offset into a tile. With
     * origin 880 and 256-pixel tiles, `rx = 112` and columns `= (240+112)/256 + 1 = 2`. A negative
     * origin of -100 gives `rx = 156`.
     */
    private void computeTileGrid() {        
        if (this.position == null) {
            return;
        }
        int tileSize = zoomLevel.getTileSize();    	
        int tileOriginX = position.x - halfWidth;
        int tileOriginY = position.y - halfHeight;
        int rx = tileOriginX >= 0 ? tileOriginX % tileSize :
                tileSize - (-tileOriginX % tileSize);
        int ry = tileOriginY >= 0 ? tileOriginY % tileSize :
                tileSize - (-tileOriginY % tileSize);        
        int tileColumns = (width + rx) / tileSize + 1;
        int tileRows = (height + ry) / tileSize + 1;        
        
        this.tileOriginX = tileOriginX;
        this.tileOriginY = tileOriginY;
        this.tileColumns = tileColumns;
        this.tileRows = tileRows;        
    }

    
    /**
     * Enqueues tiles outward from the grid centre: `i` is the ring distance `j + k` in half-grid
     * cells, and each `(j,k)` adds up to four tiles, one per quadrant, so central tiles load
     * first. For a 2x2 grid, `i = 0` alone covers all four.
     */
    private void fillTileQueue() {
        int tileSize = zoomLevel.getTileSize();

        // fill the queue
        for (int i = 0; i <= (tileColumns >> 1) + (tileRows >> 1); i++) {
            for (int j = Math.max(0, i - (tileRows >> 1)); j <= tileColumns >> 1; j++) {
                int k = i - j;
                if (k < 0 || k > (tileRows >> 1)) {
                    continue;
                }
                int col1 = (tileColumns >> 1) - j - 1;
                int col2 = (tileColumns >> 1) + j;
                int row1 = (tileRows >> 1) - k - 1;
                int row2 = (tileRows >> 1) + k;
                if (col2 < tileColumns && row2 < tileRows) {
                    enqueueTile(new Tile(tileOriginX + col2 * tileSize,
                            tileOriginY + row2 * tileSize, position.z, zoomLevel, this));
                }
                if (col2 < tileColumns && row1 >= 0) {
                    enqueueTile(new Tile(tileOriginX + col2 * tileSize,
                            tileOriginY + row1 * tileSize, position.z, zoomLevel, this));
                }
                if (col1 >= 0 && row2 < tileRows) {
                    enqueueTile(new Tile(tileOriginX + col1 * tileSize,
                            tileOriginY + row2 * tileSize, position.z, zoomLevel, this));
                }
                if (col1 >= 0 && row1 >= 0) {
                    enqueueTile(new Tile(tileOriginX + col1 * tileSize,
                            tileOriginY + row1 * tileSize, position.z, zoomLevel, this));
                }
            }
        }
        
          // Starts a load task only when something is pending and no delayed `renderTask` is
          // waiting to do it.
          if (this.pendingTiles.size() > 0 && renderTask == null) {
            renderQueue.enqueue(new ChainedLoadTask(this, this.zoomLevels, renderQueue));
          }
      }

    /**
     * Drops tiles outside the valid range, already cached, already pending (by `equals`) or held
     * in the local store. The checks and the add run under the cache lock that `addTile` also
     * uses.
     */
    private void enqueueTile(Tile tile) {
        if (!tileBounds.contains(tile.x, tile.y)) {
            return;
        }
        synchronized(tileCache) {
            if (tileCache.indexOf(tile) >= 0) {
                return;
            }
            if (pendingTiles.contains(tile)) {
                return;
            }
            if (tileSource != null && tileSource.contains(tile.getKey(), 1)) {
                return;
            }
            pendingTiles.addElement(tile);
        }        
      }

    /**
     * Takes pending tiles from the queue until one is visible and not cached yet.
     * @return tile to be downloaded or null when queue is empty
     */
    public final Tile pollTile() {

        while (pendingTiles.size() > 0) {
            // Removes the head; a tile no longer visible, or already cached, is dropped and the
            // loop moves on.
            Tile currentTile = (Tile) pendingTiles.elementAt(0);
            pendingTiles.removeElement(currentTile);
            if (currentTile.isVisible(position, zoomLevel, halfWidth, halfHeight)) {                	
                	if (tileCache.indexOf(currentTile) < 0) {
                	    return currentTile;
                	}
            }
        }
        return null;
    }

    /**
     * Returns all visible pending tiles and clears the pending queue.
     * @return all tiles to be downloaded simultaneously
     */
    public final Tile[] takeQueuedTiles() {
        Vector resultList = new Vector();
        for (int i = 0; i < pendingTiles.size(); i++) {
            Tile tile = (Tile) pendingTiles.elementAt(i);
            if (tile.isVisible(position, zoomLevel, halfWidth, halfHeight)) {
                resultList.addElement(tile);
            }
        }
        pendingTiles.setSize(0);
        if (resultList.size() == 0) {
            return new Tile[0];
        }
        Tile[]  results = new Tile[resultList.size()];
        resultList.copyInto(results);
        return results;
    }

    /**
     * Normal path for a downloaded tile, with removal false.
     */
    public final void addTile(Tile tile) {
    	addTile(tile, false);    	
    }

    /**
     * Adds a loaded tile to the cache and schedules a repaint. A visible tile
     * that is still loading is queued again instead.
     * @param tile
     */
    private void addTile(Tile tile, boolean removal) {        
    	
    	// A visible tile with no data and a state of 1 or 2 is put back in the queue, and a load
    	// task starts, instead of being cached.
    	if (tile.isVisible(position, zoomLevel, halfWidth, halfHeight) &&
    	    tile.data == null &&
    	    tile.state > 0 &&
    	    tile.state < 3) {
    		enqueueTile(tile);
    		if (pendingTiles.size() > 0) {
    			renderQueue.enqueue(new ChainedLoadTask(this, zoomLevels, renderQueue));
    		}
    		return;
    	}
        synchronized (tileCache) {        	
          // A tile that left the view while loading is not cached, but it can still join the
          // overlay list below.
          if (tile.isVisible(position, zoomLevel, halfWidth, halfHeight)) {
            tileCache.put(tile, position, zoomLevel, halfWidth, halfHeight, removal);
            // Only the tile's own map-pixel area is marked dirty, so the next frame redraws just
            // that cell.
            dirtyRects.addElement(new Rect(tile.x, tile.y, zoomLevel.getTileSize(), zoomLevel.getTileSize()));
            tilesReady = allTilesLoaded();
            // Repaints at most once a second. Within that second a single RefreshTimerTask fires for
            // the remainder, waiting at least 1 ms. With the last repaint 300 ms ago, the delay is
            // 700 ms. onRefreshTimer clears refreshTask to allow the next one.
            if (System.currentTimeMillis() - lastRefreshTime >= 1000L) {
              notifyRepaint();
            } else if (refreshTask == null) {
                long delay = 1000L
                    - (System.currentTimeMillis() - lastRefreshTime);
                refreshTask = new RefreshTimerTask(this);
                timer.schedule(refreshTask, delay > 0L ? delay : 1L);
            }
          }
          // Overlay downloads wait until `tilesReady`, so base tiles for the whole grid load
          // first; tiles added with removal set are not collected.
          TileUrlBuilder urlBuilder = zoomLevel.getUrlBuilder();
          if (urlBuilder != null && !removal) {
                pendingOverlayTiles.addElement(tile);
            }
          synchronized (pendingOverlayTiles) {
            if (tilesReady && urlBuilder != null && pendingOverlayTiles != null && !pendingOverlayTiles.isEmpty()) {
              Enumeration tileEnumeration = pendingOverlayTiles.elements();
              while (tileEnumeration.hasMoreElements()) {
                Tile currentTile = (Tile) tileEnumeration.nextElement();
                enqueueRead(new OverlayDownloadTask(currentTile, urlBuilder), 1);
              }
              pendingOverlayTiles.removeAllElements();
            }
          }
        }        
    }

    /**
     * Same as `addTile`, but passes removal true to the cache and skips the overlay list.
     */
    public final void addTileNow(Tile tile) {
    	System.out.println("Update: " + tile.getKey());
    	addTile(tile, true);	
    }
    
    /**
     * Rebuilds each grid cell's tile and checks the cache; a single uncached cell makes the result
     * false.
     */
    private boolean allTilesLoaded() {
        boolean tilesLoaded = true;        
        int tileSize = zoomLevel.getTileSize();
        int zoom = position.z;
        for (int i = 0; i < tileColumns; i++) {
            for (int j = 0; j < tileRows; j++) {     
                Tile tile = new Tile(tileOriginX + i * tileSize, tileOriginY + j * tileSize, zoom, zoomLevel, this);
                int idx = tileCache.indexOf(tile);
                if (idx < 0) {
                    tilesLoaded = false;
                    break;
                }
            }
        }
        return tilesLoaded;
    }
    
    /**
     * Stamps the time that `addTile`'s one-second throttle measures from, even when no callback is
     * set.
     */
    public final void notifyRepaint() {
    	lastRefreshTime = System.currentTimeMillis();
        if (callback != null) {
            callback.onRepaint(tilesReady);
        }        
    }
    
    /**
     * A removed overlay that was selected clears the selection. The view is always marked dirty,
     * but a repaint is requested only if something was actually removed.
     */
    public final void removeOverlays(Shape[] overlays) {
        if (overlays == null) {
            return;
        }
        boolean removed = false;
    	for (int i = 0; i < overlays.length; i++) {
            if (overlays[i] == selectedOverlay) {
                selectedOverlay = null;
            }
            removed =
                this.overlays.removeElement(overlays[i]) ? true : removed;
        }
        markDirty();
        if (removed) {
            notifyRepaint();
        }
    }

    public final void removeMarkers(MapItem[] markers) {
    	  removeOverlays(markers);
    }
    
    /**
     * Always requests a repaint; `addMarkersAndRefresh` leaves that to its flag.
     */
    public final void addMarkers(MapItem[] markers) {
        addOverlays(markers, true);
    }

    public final void addMarkersAndRefresh(MapItem[] markers, boolean notify) {
        addOverlays(markers, notify);
    }

    /**
     * Duplicates are skipped. Projection happens only once a position exists; before that, `start`
     * or `jumpTo` projects them. With `notify` set, a repaint is requested even if nothing new was
     * added.
     */
    private void addOverlays(Shape[] overlays, boolean notify) {
        boolean added = false;
        boolean positionKnown = zoomLevel != null && position != null;
        for (int i = 0; i < overlays.length; i++) {
            if (!this.overlays.contains(overlays[i])) {
                this.overlays.addElement(overlays[i]);
            	added = true;
                if (positionKnown) {
                    overlays[i].project(zoomLevel, position.z);
                }
            }
        }        
        if (!positionKnown) {
            return;
        }
        markDirty();
        if (added || notify) {
            notifyRepaint();
        }
    }

    /**
     * Clamps the view to the tile range. The first corner pairs the smallest x with the largest y,
     * and the second the largest x with the smallest y.
     */
    public final GeoBoundingBox getVisibleBounds() {
        if (position == null || zoomLevel == null) {
            return null;
        }
        if (tileBounds == null) {
            tileBounds = zoomLevel.getTileRange(position.z);
        }
        IntPoint3 tileBoundsTopLeft = tileBounds.minCorner;
        IntPoint3 tileBoundsBottomRight = tileBounds.maxCorner;
	  
        int minCoordX = Math.max(position.x - halfWidth, tileBoundsTopLeft.x);
      int minCoordY = Math.min(position.y + halfHeight, tileBoundsBottomRight.y);
        IntPoint3 topLeft = new IntPoint3(minCoordX, minCoordY, position.z);
      int maxCoordX = Math.min(position.x + halfWidth, tileBoundsBottomRight.x);
      int maxCoordY = Math.max(position.y - halfHeight, tileBoundsTopLeft.y);
        IntPoint3 bottomRight =
              new IntPoint3(maxCoordX, maxCoordY, position.z);
        return new GeoBoundingBox(zoomLevel.toMicroDegrees(topLeft).toGeoPoint(),
                zoomLevel.toMicroDegrees(bottomRight).toGeoPoint());       
    }

    /**
     * Tries zooms from the maximum down and returns the first at which the box fits the widget in
     * both axes. Returns -1 for null bounds or when nothing fits down to the minimum.
     */
    private int findZoomForBounds(ZoomLevel zoomLevel, GeoBoundingBox bounds) {
        if (bounds == null) {
            return -1;
        }
        int zoom = zoomLevel.getMaxZoom();
        MicroDegreesPoint topLeft = bounds.min.toMicro();
        MicroDegreesPoint bottomRight = bounds.max.toMicro();
        do {
            IntPoint3 startPoint = zoomLevel.toPoint(topLeft, zoom);
            IntPoint3 endPoint = zoomLevel.toPoint(bottomRight, zoom);
            if (endPoint.x - startPoint.x <= width && startPoint.y - endPoint.y <= height) {
                return zoom;
            }
            zoom--;
        } while (zoom >= zoomLevel.getMinZoom());
        return -1;
    }

    /**
     * Re-projects every overlay for the current zoom; needs a position.
     */
    private void attachOverlays(Vector overlays) {
        int zoom = position.z;
        for (int i = 0; i < overlays.size(); i++) {
            Shape overlay = (Shape) overlays.elementAt(i);
            overlay.project(zoomLevel, zoom);
        }
    }

    /**
     * Does nothing unless started, and needs a scroller to be set. Cancels the shared render queue
     * and clears the engine instance.
     */
    public final void dispose() {
		  if (!initialized) {
		    return;
		  }
		  scroller.stopScroll();
		  if (tileSource != null) {
		    tileSource.close();
		  }
		  Engine.getInstance().getRenderQueue().cancel();
          Engine.instance = null;        
		  // After `cancel`, `java.util.Timer.schedule` throws `IllegalStateException`, so zoom
		  // animation and refresh throttling cannot run on this object again.
		  timer.cancel();
        initialized = false;
    }
    
    /**
     * Called when the throttled refresh fires; clearing the task lets `addTile` schedule another.
     */
    public final void onRefreshTimer() {
        notifyRepaint();
        refreshTask = null;
    }
    
    /**
     * Cancels the shared queue only when the license is denied and the current level is protected;
     * the view is repainted in every case.
     */
    public final void onLicenseChanged(LicenseState licenseState) {
    	if (licenseState == LicenseState.DENIED && zoomLevel instanceof ProtectedZoomLevel) {
          renderQueue.cancel();
    	}        
    	Logger.info("License: " + licenseState);
    	notifyRepaint();
    }
    
    /**
     * Also resets `zoomLevels` to just this level.
     */
    public final void setZoom(ZoomLevel zoomLevel) {
      applyZoom(zoomLevel, true);
    }
    
    /**
     * Bounds and location are read before the switch, in the old level's terms. On a first call
     * both are null, so `jumpTo` returns at once and `start` places the view later. Otherwise the
     * cache is resized, pending tiles are dropped, and the view jumps to the zoom that best fits
     * the old bounds.
     */
    private void applyZoom(ZoomLevel zoomLevel, boolean configured) {
        GeoBoundingBox bounds = getVisibleBounds();
        GeoPoint location = getLocation();
        this.zoomLevel = zoomLevel;
      if (configured) {
        zoomLevels = new ZoomLevel[]{this.zoomLevel};
        }
        
        if (tileCache == null) { //in case not initialized yet
          sizeTileCache();
        }
        tileCache.resize((2 + (width - 2) / this.zoomLevel.getTileSize()) *
            (2 + (height - 2) / this.zoomLevel.getTileSize()));
        pendingTiles.setSize(0);
        if (backGraphics != null) {
          backGraphics.setColor(0xffffff);
          backGraphics.fillRect(0, 0, width, height);
        }
        setZoomIndicator(zoomIndicator);
        int bestZoom = findZoomForBounds(this.zoomLevel, bounds);
        jumpTo(location, bestZoom == -1 ?
            this.zoomLevel.getMinZoom() : bestZoom);
    }

    public static String getLog() {
    	return Logger.getLog();
    }
    
    /**
     * Lets `fillTileQueue` start load tasks again and `animateZoom` schedule a new delayed one.
     */
    public final void clearRenderTask() {
        this.renderTask = null;
    }

    public final GeoPoint getCurrentLocation() {
        return getLocation();
    }

    /**
     * Target at the current zoom; with `target.x` 1200 and `position.x` 1000, the view pans by
     * 200, reusing the shifted buffer.
     */
    public final void centerOn(GeoPoint location) {
        if (location == null) {
            return;
        }
        IntPoint3 target = zoomLevel.toPoint(location.toMicro(), position.z);
        int deltaX = target.x - position.x;
        int deltaY = target.y - position.y;
        panBy(deltaX, deltaY);
        notifyMoved();
    }

    /**
     * centerOn for a target in map pixels at the current zoom.
     */
    public final void centerOnPixel(IntPoint3 target) {
        if (target == null) {
            return;
        }
        panBy(target.x - position.x, target.y - position.y);
        notifyMoved();
    }

    /**
     * Records the heading-up turn that the other version's MapScreen sets; the tiles are still
     * drawn north up.
     */
    public final void setProjection(MapProjection projection) {
        this.projection = projection;
    }

    /** True once a heading-up projection is set, so the direction of travel points up. */
    public final boolean isHeadingUp() {
        return projection != null;
    }

    /**
     * Needs a position, so it cannot be called before the view is placed.
     */
    public final int getZoom() {
        return position.z;
    }

    public final void setRequestHeaders(HttpHeaders headers) {
    	renderQueue.setHeaders(headers);
    }

    /**
     * Disables the indicator once its delay has passed since the zoom. Otherwise it reschedules
     * for the remainder: with a delay of 1500 and 1000 elapsed, the next check runs after 500 ms.
     */
    public final void onAnimationTimer() {
        if (zoomIndicator != null && System.currentTimeMillis() - animationStart >= zoomIndicator.getDelay()) {
            zoomIndicator.setEnabled(false);
            notifyRepaint();
            return;
        }
        timer.schedule(new AnimationTimerTask(this),
                Math.max(zoomIndicator.getDelay(), 100L) - (System.currentTimeMillis() - animationStart));
    }
    
    /**
     * The previous scroller is stopped and ended before the new one starts; scroller must not be
     * null.
     */
    public final void setScroller(Scroller scroller) {
        if (this.scroller != null) {
            this.scroller.stopMoving();
            this.scroller.stopScroll();
        }
        this.scroller = scroller;
        this.scroller.setMapView(this);
        this.scroller.start();
    }

    /**
     * The result is in map pixels at the current zoom, not widget pixels; subtract `position` and
     * add the half sizes for widget coordinates.
     */
    public final IntPoint3 toScreen(GeoPoint location) {
        return zoomLevel.toPoint(location.toMicro(), position.z);
    }

    public final void enqueueRead(Endpoint endpoint, int timeout) {
    	renderQueue.enqueueRead(endpoint, timeout);
    }

   /**
    * The zoom range is passed only if a level is already set; `start` and `applyZoom` call this
    * again for that reason.
    */
   public final void setZoomIndicator(ZoomIndicator zoomIndicator) {
        this.zoomIndicator = zoomIndicator;
        if (zoomLevel != null && this.zoomIndicator != null) {
            this.zoomIndicator.setZoomRange(this.zoomLevel.getZoomRange());
        }
    }
    
    /**
     * Hands over the current counter, which may still be null; `setDownloadCounter` updates the
     * indicator later.
     */
    public final void setDownloadIndicator(DownloadIndicator downloadIndicator) {
        this.downloadIndicator = downloadIndicator;
        this.downloadIndicator.setSource(downloadCounter);
        this.downloadIndicator.setListener(this);
    }
    
    public final void setDownloadCounter(DownloadCounter downloadCounter) {
    	this.downloadCounter = downloadCounter;
    	if (downloadIndicator != null) {
            downloadIndicator.setSource(this.downloadCounter);
        }
    }
    
    public final boolean hasTileSource() {
      return tileSource != null;
    }
    
    public final boolean hasScroller() {
      return scroller != null;
    }
    
    public final boolean hasZoomLevels() {
      return zoomLevels != null;
    }
    
    public final boolean hasDownloadCounter() {
      return downloadCounter != null;
    }

    /**
     * Runs a task on the shared render queue.
     */
    public final void enqueueAt(Task task) {
       renderQueue.enqueue(task);        
    }
}
