/*
 * Runs the app's main canvas. It draws a cached map image and layers on top of it the trap
 * markers, patrol routes, the GPS fix or a GPS status line, the touch bar, the report overlay and
 * any ImageListBox popup. Key and pointer events are routed by mode (reporting, popup open, or
 * plain map) into map panning, trap reports, votes and menu actions, and the Command set is
 * rebuilt to match each mode. Server calls are XML POSTs built here and queued on Downloader;
 * onDownloaded and onDownloadError dispatch replies by exact URL to handlers that update markers,
 * themes, patrols, login state and location. The constructor only loads resources and wires the
 * map, so startup() must run before input is accepted: it creates the GPS manager and sets ready.
 * State shared across these paths includes the places array, the repaint flag bits, the fetch
 * centres and the pending GPS point list.
 */
package unnamed;

import com.dranobex.Dranobex;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/*
 * The main map screen: map, traps, GPS status, popups and server requests.
 */

public final class MapScreen extends Canvas implements CommandListener, Callback, NetworkListener {
    /**
     * Set as the very first step of construction; geocodeRequest and the delayed startup timer
     * task reach this screen through it.
     */
    public static MapScreen instance;    
    private final Image splash;
    /**
     * Set at the end of startup(). Until then paint shows only the splash, every key and pointer
     * handler returns at once, and GPS-only repaint requests do not trigger a paint. It is
     * volatile so a write from another thread is seen by the event thread.
     */
    public volatile boolean ready;
    /**
     * True while the user drags the map under the large trap icon to pick a report position. It
     * switches the commands to Report/Cancel and changes what FIRE and taps do.
     */
    private boolean reporting;
    /**
     * Trap type being reported. It picks the large icon row drawn in paint and is sent as the obj
     * value by trapRequest.
     */
    private int iconIndex;
    
    // Current popup window
    private ImageListBox popup;
    
    // Points to be sent in "I'm here"
    private final Vector pendingPoints;
    
    /**
     * Action to replay after a successful login: 1 report, 2 agree, 3 disagree, 4 delete, 5 show
     * patrols, or 100 plus a type for a keyed report; 0 means none. Set by showLogin and cleared
     * by handleCheckLogin.
     */
    private int pendingAction;
    /**
     * Bit set of pending redraw reasons, guarded by this object's lock. In the shown calls, 1
     * follows start-up, resize or a GPS toggle, 2 places or patrols, 4 alert queries, 8 popups and
     * overlays, and 16 the GPS marker. Any of the lower four bits makes paint redraw the map
     * buffer.
     */
    private int repaintFlags = 0;
    
    /**
     * Background queue for every server request. It is started in the constructor and fed by
     * startup, queryAlerts, updateLocation and the menu handlers.
     */
    public Downloader downloader;
    
    /**
     * Created only in startup(), so it is null before then. Code that can run before ready must
     * not use it; updateLocation checks for null.
     */
    public ReceiverManager gps;
    /**
     * Started before the media check, so this thread is already running if the constructor then
     * throws.
     */
    public WorkerThread soundThread;
    /**
     * Created in startup only when not on BlackBerry; onDestroy shuts it down under the same
     * condition.
     */
    public QueuedSoundPlayer playerThread;
    private MapController mapController;
    private ThemeList themes;
    private PatrolRoutes patrol;
    /**
     * Read once from the canvas. It decides whether the 42 px touch bar and report button are
     * drawn and which hint text is shown.
     */
    private final boolean hasPointer;
    /**
     * Size of the map area: the canvas width, and its height minus bottomBarHeight. Popups are
     * given the full height back.
     */
    private int width, height;
    /**
     * Meaning of the current press, set by pointerZone: -3 popup, -1 map drag, -2 another map
     * object, a positive key code for touch-bar keys, and 0 for idle or consumed. It is reset to 0
     * on release, and a new press is ignored while it is non-zero.
     */
    private int pointerMode;
    /**
     * Set once a drag moves 10 px or more from the press point; it stops tap actions from running
     * on release.
     */
    private boolean dragging;
    /**
     * Position of the press; while a popup is being scrolled, pressY follows each scroll step.
     */
    private int pressX, pressY;
    /**
     * Centre of the last alerts fetch; null forces the next queryAlerts to fetch. alertsRequest
     * reads it, so it is assigned before that request is built.
     */
    private GeoPoint lastCenter;
    /**
     * Plays the same role as lastCenter for patrol routes.
     */
    private GeoPoint lastPatrolCenter;
    /**
     * Fetch radius for alerts: once the view moves 3/4 of this from lastCenter, alerts are fetched
     * again. Each parse resets it to Settings.displayRange and may then shrink it.
     */
    private double searchRadius;
    /**
     * False while the "set location manually" hint is showing; only then does a tap on the hint
     * area act as key 0.
     */
    private boolean canSetLocation = true;
    /**
     * Touch area of the last drawn hint, covering both the status line and the hint line below it.
     */
    private int hintX, hintY, hintWidth, hintHeight;
    /**
     * Set once a geocoded address is accepted. It stops the failure and searching status lines and
     * the manual-location hint.
     */
    private boolean manualLocation = false;
    /**
     * Limits the device GPS warnings to one per run; the BlackBerry model checks and the
     * internal-GPS failure alert both set it.
     */
    private boolean gpsWarningShown = false;
    /**
     * Passed together with places to GpsMarker.refreshVisible in checkAlerts.
     */
    public Vector pendingTraps;
    /**
     * Shared empty result, so places is never null and loops over it need no null check; single
     * entries may still be null.
     */
    private static final TrapPoint[] EMPTY = new TrapPoint[0];
    private volatile TrapPoint[] places = EMPTY;
    /**
     * Small marker icons indexed by type * TrapPoint.colorCount plus a confidence level (see
     * iconIndexFor). Every icon in the set uses the size of the first one.
     */
    public final Image[] icons;
    public final int iconWidth, iconHeight;
    /**
     * Large icons with the same indexing; paint draws them during reporting and taps are tested
     * against their size.
     */
    public final Image[] iconsLarge;
    public final int iconLargeWidth, iconLargeHeight;
    /**
     * Touch bar pieces cut from one sheet image. drawButtons places them and pointerZone mirrors
     * their positions.
     */
    private final Image touchLeft, touchRight, touchBack, touchForward, touchBar;
    /**
     * 42 px with a pointer, else 0; it is subtracted from the canvas height to get the map height.
     */
    private final int bottomBarHeight;
    private final Image reportIcon;
    private final int reportIconWidth, reportIconHeight;
    private final int reportLabelGap;
    private final Font font;
    private final Image logo;
    private final int logoWidth, logoHeight;
    /**
     * Button image sets indexed [state][button], with one row each for the normal, _down and _on
     * images. layoutButtons reloads them at the size chosen for the screen.
     */
    private Image[][] trapButtons;
    private Image[][] confirmButtons;
    /**
     * One image per trap type plus a final close image; choosing that last index in the report
     * popup only closes it.
     */
    private Image[] reportImages;
    private Image[][] loginButtons;
    private Image[][] signoutButtons;
    /**
     * Size suffixes appended to image names; layoutButtons and the getting-started code pick an
     * index from the screen size.
     */
    private final String[] suffixes = new String[] {
    		"_s", "", "_l", "_l2"
    };

    // UI
    public MapLayer map;
    /**
     * Map type code given to MapTileSource.forCode and saved as Settings.mapType.
     */
    public int menuState;
    /**
     * Command priorities order the menu, lower values first. Report, Cancel and OK are present
     * only while reporting or while a popup is open.
     */
    public final Command okCommand = new Command("OK", Command.SCREEN, 1);
    public final Command cancelCommand;
    private final Command settingsCommand;
    /**
     * Built in the constructor because its Command type depends on the platform.
     */
    public final Command exitCommand;
    public final Command backCommand;
    public final Command selectCommand = new Command("Select", Command.SCREEN, 5);
    private final Command findMeCommand = new Command("Find me", Command.SCREEN, 10);
    public final Command reportTrapCommand = new Command("Report Trap", Command.SCREEN, 12);
    public final Command reportCommand = new Command("Report", Command.SCREEN, 13);
    private final Command gettingStartedCommand = new Command("Getting Started", Command.SCREEN, 19);
    private final Command helpCommand = new Command("Help", Command.SCREEN, 22);
    private final Command aboutCommand = new Command("About", Command.SCREEN, 23);
    private final Command switchAppCommand = new Command("Switch Application", Command.SCREEN, 98);
    private final Command enableGpsCommand = new Command("Enable GPS", Command.SCREEN, 20);
    private final Command disableGpsCommand = new Command("Disable GPS", Command.SCREEN, 21);
    private final Command patrolOffCommand = new Command("Patrol is OFF", Command.SCREEN, 15);
    private final Command patrolOnCommand = new Command("Patrol is Active", Command.SCREEN, 16);
    private final Command soundThemesCommand = new Command("Sound Themes", Command.SCREEN, 14);
    private final Command mapSettingsCommand = new Command("Map Settings", Command.SCREEN, 17);
    public final Command viewTermsCommand = new Command("View Terms", Command.SCREEN, 11);
    public final Command deleteCommand = new Command("Delete", Command.SCREEN, 60);
    public final Command playSoundCommand = new Command("Play Sound", Command.SCREEN, 64);
    public final Command previewCommand = new Command("Preview", Command.SCREEN, 65);
    public final Command useThemeCommand = new Command("Use Theme", Command.SCREEN, 66);
    public final Command searchCommand = new Command("Search", Command.SCREEN, 70);
    public final Command updateCommand = new Command("Update", Command.SCREEN, 90);
    public final Command continueCommand = new Command("Continue", Command.BACK, 96);
    public final Command clearCacheCommand = new Command("Clear Cache", Command.ITEM, 116);
    
    /**
     * Shows details for the selected trap when trap popup item 0 is chosen.
     */
    private final TrapInfoForm trapActionHandler;
    
    // Alert sound player thread
    private AlertPlayer alertSoundPlayer;
    
    // Key mapping
    private KeyMapper keyMapper;
    
    /**
     * Its cos and sin fields hold the map rotation; it is used to turn screen offsets back into
     * map offsets.
     */
    public MapProjection mapOffset;
    /**
     * Trap chosen by a tap or by FIRE. The vote requests, the trap-info item and the delete
     * replayed after login read it.
     */
    private TrapPoint selectedPlace;
    /**
     * Last GPS target; null until the first fix. While null, the next fix recentres the map and
     * recenter opens the location dialog.
     */
    private GeoPoint lastLocation;
    /**
     * Heading-up screen point of lastLocation from screenPoint; null when heading-up was off at
     * that fix.
     */
    private IntPoint3 lastScreenPoint;
    /**
     * True from building an IamHere request until its reply or error, so at most one is in flight.
     */
    private boolean iamHereSent = false;
    /**
     * Time of the last IamHere send, in whole seconds.
     */
    private long lastIamHereTime = 0L;
    /**
     * Which variant of the third getting-started button is shown; menu item 1 saves its inverse as
     * Settings.showIntro.
     */
    private boolean useCompactIcons;
    /**
     * Set once the getting-started popup has been shown, so a later login does not show it again.
     */
    private boolean startupDone;
    /**
     * Offscreen copy of the map. It is redrawn only when a map-affecting repaint bit is set and is
     * reused otherwise.
     */
    private Image buffer;
    private Graphics bufferGraphics;

    /**
     * Loads every image and the font, builds the commands, the map with its tile cache and HTTP
     * headers, and starts the sound, alert and download threads. Start-up proper runs 2.5 s later
     * from a timer; until then ready stays false and the splash is shown. A missing image resource
     * throws out of the constructor.
     */
    public MapScreen() throws Exception {
    	instance = this;
        pendingTraps = new Vector();
        pendingPoints = new Vector();
        
        soundThread = new WorkerThread();
        soundThread.start();
        // Checked only after the sound worker has started, so that thread is already running when
        // this exception leaves the constructor.
        if (!Settings.hasMediaPlayer)
        	throw new Exception("Phone does not support sounds! Exiting...");
        alertSoundPlayer = new AlertPlayer();
        alertSoundPlayer.start();
        
        settingsCommand = new Command("Settings", Command.SCREEN, 18);
        
        exitCommand = (Settings.isBlackBerry ? new Command("Exit", Command.EXIT, 100)
        		: new Command("Exit", Command.SCREEN, 100));
        
        cancelCommand = new Command("Cancel", Command.CANCEL, 98); 
        backCommand = new Command("Back", Command.BACK, 99);
        
        trapActionHandler = new TrapInfoForm();
        
        // The first alerts fetch uses the full display range; parseAlerts may shrink it later.
        searchRadius = Settings.displayRange;
    	
        // Load the splash screen
        splash = Image.createImage("/splash.png");
        
        // Load icons
        icons = new Image[TrapPoint.typeCount * TrapPoint.colorCount];
        iconsLarge = new Image[TrapPoint.typeCount * TrapPoint.colorCount];
        // Icon index is type * TrapPoint.colorCount + level. Each type needs one normal and one "l"
        // image per level suffix, or construction fails.
        for (int i = 0; i < TrapPoint.typeCount; i++) {
        	for (int j = 0; j < TrapPoint.colorCount; j++) {
        		int idx = i * TrapPoint.colorCount + j;
        		icons[idx] = Image.createImage("/icons/" + TrapPoint.soundNames[i] + TrapPoint.colors[j] + ".png");
        		iconsLarge[idx] = Image.createImage("/icons/" + TrapPoint.soundNames[i] + TrapPoint.colors[j] + "l.png");
        	}
        }
        // Marker sizes are taken from the first icon of each set and used for all icons in that
        // set.
        iconWidth = icons[0].getWidth();
        iconHeight = icons[0].getHeight();
        iconLargeWidth = iconsLarge[0].getWidth();
        iconLargeHeight = iconsLarge[0].getHeight();
        		
        // Load touchscreen bar
        Image touch = Image.createImage("/touch.png");
        touchLeft = MiscUtils.cropImage(touch, 65, 0, 0, 30);
        touchRight = MiscUtils.cropImage(touch, 65, 1, 0, 30);
        touchBack = MiscUtils.cropImage(touch, 38, 4, 0, 30);
        touchForward = MiscUtils.cropImage(touch, 38, 5, 0, 30);
        touchBar = MiscUtils.cropImage(touch,  16, 15, 0, 42);
        
        reportIcon = Image.createImage("/report.png");
        reportIconWidth = reportIcon.getWidth();
        reportIconHeight = reportIcon.getHeight();
        
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        reportLabelGap = 4 + font.getHeight();
        
        logo = Image.createImage("/traplogo.png");
        logoWidth = logo.getWidth();
        logoHeight = logo.getHeight();
        
        // Load button images
        this.layoutButtons(getWidth(), getHeight());
        
        hasPointer = hasPointerEvents();
        
        // Full-screen mode is set on every platform except BlackBerry and Settings.isNokiaS60v5
        // devices. It is set before the buffer and map are sized, so they get the full-screen
        // size.
        if (!Settings.isBlackBerry && !Settings.isNokiaS60v5)
            this.setFullScreenMode(true);
        
        buffer = Image.createImage(getWidth(), getHeight());
        bufferGraphics = buffer.getGraphics();
        Settings.refreshTimer = new Timer();
        bottomBarHeight = (hasPointer ? 42 : 0);
        height = getHeight() - bottomBarHeight;
        width = getWidth();
        try {
        	// If this throws, the error is logged and the constructor returns early. The headers,
        	// tile cache, controller, downloader and startup timer are then never set up.
        	map = new MapLayer(
    			"YOUR_MAP_API_KEY", "RoadAlert", "RoadAlert",
        		width, height,
    			new GeoPoint(Settings.homeLongitude, Settings.homeLatitude),
    			Settings.mapZoom);
		} catch (Exception ex) {
			ErrorLog2.logException(ex, true, "Error initializing map");
			return;
		}
		
		// On BlackBerry requests carry the platform's own User-Agent; elsewhere they carry a fixed
		// device User-Agent plus profile headers.
		HttpHeaders headers = new HttpHeaders(Settings.connectionSuffix);
        if (Settings.isBlackBerry) {
        	headers.put("User-Agent", Settings.platformHandler.getUserAgent());
        } else {
        	String deviceUserAgent = "Nokia6600/1.0 (4.09.1) SymbianOS/7.0s Series60/2.0 Profile/MIDP-2.0 Configuration/CLDC-1.0";
        	String deviceProfile = "nds.nokia.com/uaprof/N6600r100.xml";
        	headers.put("User-Agent", deviceUserAgent);
        	headers.put("Profile", deviceProfile);
        	headers.put("X-WAP-Profile", deviceProfile);
        }
		
        map.setRequestHeaders(headers);
        // Applies the saved map type; see setMenuState for the zoom it sets.
        setMenuState(Settings.mapType);
        
        // Map cache
        DataStore[] models = new DataStore[2];
        // The two stores are combined in this order: an in-memory LRU cache, then a record-store
        // cache.
        models[0] = new LruCache(393216);
        models[1] = new RecordCache("ML_NETWORK_CACHE", 131072, 8);
		map.tileSource = new CompositeStore(models);
        
		map.setScroller(new ScaledScrollThread());
		
		map.setZoomIndicatorEnabled(true);
		map.createDownloadIndicator();
        map.showCrosshair();
        map.maxWorkers = 10;
        mapOffset = new MapProjection();
        // mapOffset is always created, because findPlaceAt and screenPoint use it whenever
        // headingUp is on.
        if (Settings.headingUp)
        	map.setProjection(mapOffset);
        
        // Keyboard configuration
        keyMapper = new KeyMap();
        // Key codes reach the map through the same KeyMap that keyPressed uses to classify
        // actions.
        map.keyHandler = keyMapper;
        // MapController receives the map's callbacks; it is only set running in startup().
        mapController = new MapController(this);
    	map.callback = this.mapController;
    	
        // Register as the download listener
        Downloader.listener = this;
        // Downloader.listener is set just above, before any request can be queued, because results
        // are reported through that static field.
        downloader = new Downloader();
        downloader.start();
        
        // Run the delayed startup task
        Settings.refreshTimer.schedule(new TimerTask() {
			// Runs after a 2500 ms delay on a fresh thread; while it waits, ready is false and
			// paint shows only the splash.
			public void run() {
				(new Thread(new StartupTask(MapScreen.instance))).start();
			}
        }, 2500);
        
        // Created after the timer is scheduled; handleThemes fills it from the server reply.
        themes = new ThemeList();
    }

    /**
     * Chooses image size suffixes from the given screen size and reloads every popup button set
     * and the report images. For example, 360×640 gives trap and confirm buttons "_l" and report
     * images with no suffix, while 240×320 gives "" for both button sets and "_s" for report
     * images.
     */
    private void layoutButtons(int width, int height) throws IOException {
    	// Button images depend on the screen size
        int suffix;
        // Under 300 px high gives small; at least 360×400 gives large, or the second large variant
        // when the height is below 452; anything else gives normal. So 360×420 picks index 3.
        suffix = (height < 300 ? 0 : (width >= 360 && height >= 400 ? (height < 452 ? 3 : 2) : 1));
        trapButtons = loadButtonSet(new String[] {"more", "agree", "dont", "cancel"}, suffix);

        suffix = (width < 360 ? 1 : 2);
        confirmButtons = loadButtonSet(new String[] {"confirm", "cancel"}, suffix);

        int loginSuffix = (width < 360 || height < 339 ? 1 : 2);
        this.loginButtons = loadButtonSet(new String[] {"login", "signup", "continue"}, loginSuffix);
        // Signout buttons reuse the confirm suffix.
        this.signoutButtons = loadButtonSet(new String[] {"signout", "cancel"}, suffix);
        
        suffix = (width < 302 ? 0 : 1);
        int len = TrapPoint.typeNames.length;
        reportImages = new Image[len + 1];
        for (int i = 0; i < len; i++)
        	reportImages[i] = Image.createImage("/rep" + (i + 1) + suffixes[suffix] + ".png");
        // The extra last image is the close entry of the report popup; handleMenuAction does
        // nothing more for it.
        reportImages[len] = Image.createImage("/repx" + suffixes[suffix] + ".png"); 
    }
    
    /**
     * Loads /btn/btn_<name><suffix><state>.png for every name and for each of the three states "",
     * "_down" and "_on", and returns the images indexed [state][name]. For names confirm and
     * cancel with suffix 1 it loads six images, such as btn_cancel_down.png. The first missing
     * resource throws IOException and no partial set is returned.
     */
    private Image[][] loadButtonSet(String[] names, int suffix) throws IOException {
    	String[] states = new String[] { "", "_down", "_on" };
    	int len = names.length;
    	Image[][] dst = new Image[3][len];
    	for (int j = 0; j < 3; j++) {
	    	for (int i = 0; i < len; i++)
	    		dst[j][i] = Image.createImage("/btn/btn_" + names[i] + suffixes[suffix] + states[j] + ".png");
    	}
    	return dst;
    }
    
    /**
     * Stores the map type code and passes MapTileSource.forCode of it to map.setZoom, so map must
     * already exist.
     */
    public final void setMenuState(int precision) {
    	menuState = precision;
    	map.setZoom(MapTileSource.forCode(menuState));
    }
    
    /**
     * Only copies the view into Settings; Settings.saveSettings must follow to persist it. The
     * zoom is stored in Settings.mapZoom, which the constructor hands back to MapView.
     */
    public final void saveMapState() {
    	// Makes no change before the map exists or while it has no centre.
    	if (map == null) return;
    	GeoPoint p = map.getCurrentLocation();
    	if (p == null) return;
    	
    	Settings.homeLongitude = p.longitude;
		Settings.homeLatitude = p.latitude;
		Settings.mapZoom = map.getZoom();
		Settings.mapType = menuState;
    }
    
    /**
     * The third button mirrors useCompactIcons, and MAPMENU item 1 writes its inverse to
     * Settings.showIntro. If loading fails, the popup is left as it was. Callers update commands.
     */
    private void showGettingStarted() {
    	useCompactIcons = !Settings.showIntro;
		startupDone = true;
		
		// Pick buttons for map screen
    	int suffix = (getWidth() < 360 || getHeight() < 298 ? 1 : 2);
    	// Uses the same size rule as the MAPMENU item 2 handler: normal images below 360 px wide
    	// or 298 px high, large ones otherwise.
    	String[] buttons = { "started", "go", "show" };
    	if (useCompactIcons) buttons[2] = "show_c";
		try {
			Image[][] images = loadButtonSet(buttons, suffix);
			// The popup spans the full canvas, bottom bar included.
			popup = new ImageListBox(MAPMENU_ID, 1, images, null,
					width, height + bottomBarHeight, 0, false, 0);
		} catch (IOException ex) {
		}
    }
    
    /**
     * Opens the login popup and remembers which action to replay after a successful login (see
     * pendingAction). Bit 8 makes the next paint redraw the map buffer and then the popup.
     */
    public final void showLogin(int type) {
    	pendingAction = type;
    	
        popup = new ImageListBox(LOGIN_ID, 1, loginButtons, null,
        	width, height + bottomBarHeight, 0, false, 0);
        updateCommands();
        requestRepaint(8);
    }
    
    public final void showSignout() {
        popup = new ImageListBox(SIGNOUT_ID, 1, signoutButtons, null,
        		width, height + bottomBarHeight, 0, false, 0);
        updateCommands();
        requestRepaint(8);
    }  
    
    /**
     * Shows the login popup when there are no credentials, or else the getting-started popup when
     * Settings.showIntro is set. It then queues the version and themes checks, starts the map, GPS
     * manager, sound player and controller, and installs the commands and listener. ready is set
     * only after gps exists, which the input handlers rely on.
     */
    public final void startup() {
    	int flags = 0;
    	
    	if (!Settings.hasCredentials) {
    		// Login takes priority; the intro follows once the login popup closes (see the
    		// LOGIN_ID handler).
    		showLogin(0);
    		flags = 8;
    	} else if (Settings.showIntro) {
    		showGettingStarted();
    		flags = 8;
    	}
    	
    	// Load themes and check version
    	downloader.enqueue(versionRequest());
    	downloader.enqueue(themesRequest());
    	
    	map.start();
    	map.resize(width, height);
    	gps = new ReceiverManager();
    	patrol = PatrolRoutes.getInstance();
        if (!Settings.isBlackBerry) {
        	playerThread = new QueuedSoundPlayer();
       		playerThread.start();
        }
        mapController.setRunning(true);
        updateCommands();
        this.setCommandListener(this);
        ready = true;
        show();
    	// Bit 1 forces the first map draw, and bit 8 is added when a popup was opened.
    	requestRepaint(1 | flags);
    }
    
    /**
     * Does nothing while Settings.paused, so handlers that call show() then leave the display as
     * it is.
     */
    public final void show() {
    	if (Settings.paused)
    		return;
        Display.getDisplay(Dranobex.instance).setCurrent(this);
    }
    
    /**
     * Sets the command menu for the current mode, tested in this order: reporting keeps only
     * Report and Cancel, an open popup keeps only OK and Cancel, and the plain map gets the full
     * menu. Call it after any change to reporting or popup.
     */
    private void updateCommands() {
    	if (reporting) {
    		removeCommand(findMeCommand);
            removeCommand(reportTrapCommand);
            removeCommand(soundThemesCommand);
            try { removeCommand(patrolOffCommand); } catch (Exception ex) { }
            try { removeCommand(patrolOnCommand); } catch (Exception ex) { }         
            removeCommand(mapSettingsCommand);
            removeCommand(settingsCommand);
            removeCommand(gettingStartedCommand);
            try { removeCommand(enableGpsCommand); } catch (Exception ex) { }
            try { removeCommand(disableGpsCommand); } catch (Exception ex) { }
            removeCommand(helpCommand);
            removeCommand(aboutCommand);
            if (Settings.isBlackBerry)
	            removeCommand(switchAppCommand);
            removeCommand(exitCommand);
            addCommand(reportCommand);
            addCommand(cancelCommand);
    	} else if (popup != null) {
    		removeCommand(findMeCommand);
            removeCommand(reportTrapCommand);
            removeCommand(soundThemesCommand);
            try { removeCommand(patrolOffCommand); } catch (Exception ex) { }
            try { removeCommand(patrolOnCommand); } catch (Exception ex) { }         
            removeCommand(mapSettingsCommand);
            removeCommand(settingsCommand);
            removeCommand(gettingStartedCommand);
            try { removeCommand(enableGpsCommand); } catch (Exception ex) { }
            try { removeCommand(disableGpsCommand); } catch (Exception ex) { }
            removeCommand(helpCommand);
            removeCommand(aboutCommand);
            if (Settings.isBlackBerry)
	            removeCommand(switchAppCommand);
            removeCommand(exitCommand);
            addCommand(okCommand);
            addCommand(cancelCommand);
    	} else {    	
    		// In map mode the GPS and patrol entries are added through their helpers, which keep
    		// exactly one command of each pair.
    		try { removeCommand(reportCommand); } catch (Exception ex) { }
    		try { removeCommand(okCommand); } catch (Exception ex) { }
    		try { removeCommand(cancelCommand); } catch (Exception ex) { }
	    	addCommand(findMeCommand);
	        addCommand(reportTrapCommand);
	        addCommand(soundThemesCommand);
	        updatePatrolCommand();
	        addCommand(mapSettingsCommand);
	        addCommand(settingsCommand);
	        addCommand(gettingStartedCommand);
	        updateGpsCommand(false);
	        addCommand(helpCommand);
	        addCommand(aboutCommand);
	        if (Settings.isBlackBerry)
		        addCommand(switchAppCommand);
	        addCommand(exitCommand);
    	}
    }
    
    /**
     * GPS on/off is tracked in Settings.gpsOn. A fresh position is requested only when
     * turning it on.
     */
    public final void updateGpsCommand(boolean refresh) {
    	// Add Enable/Disable GPS command
    	try { removeCommand(enableGpsCommand); } catch (Exception ex) { }
    	try { removeCommand(disableGpsCommand); } catch (Exception ex) { }
    	// Exactly one of the two GPS commands is kept, chosen from Settings.gpsOn.
    	addCommand(Settings.gpsOn ? disableGpsCommand : enableGpsCommand);
    	if (Settings.gpsOn && refresh)
    		this.gps.requestUpdate();
    }
    
    private void updatePatrolCommand() {
    	try { removeCommand(patrolOffCommand); } catch (Exception ex) { }
    	try { removeCommand(patrolOnCommand); } catch (Exception ex) { }
    	// "Patrol is Active" is shown only when patrols are on and the user is logged in;
    	// otherwise "Patrol is OFF" is shown.
    	addCommand(Settings.showPatrols && Settings.hasCredentials ? patrolOnCommand : patrolOffCommand);
    }
    
    /**
     * Draws the splash until ready. After that it copies the map buffer, then draws the patrol
     * routes, the GPS marker or a GPS status line, the touch bar and logo, the report overlay and
     * lastly the popup, so later layers cover earlier ones. Any exception is logged and the frame
     * stays as drawn so far.
     */
    public final void paint(Graphics g) {
    	try {
	        if (!ready) {
				// Show splash
				if (splash != null) {
					g.setColor(0xFFFFFF);
					g.setClip(0, 0, getWidth(), getHeight());
					g.fillRect(0, 0, getWidth(), getHeight());
					g.drawImage(splash,
							(getWidth() - splash.getWidth())/2,
							(getHeight() - splash.getHeight())/2,
							Graphics.TOP|Graphics.LEFT
					);
				}
				return;
	        }
	        
	        // Draw map
	        if (isRepaintFlag(1|2|4|8)) {
	        	// The map is drawn into the offscreen buffer only when one of bits 1, 2, 4 or 8 is
	        	// set. A REPAINT_GPS-only repaint reuses the old buffer and redraws just the
	        	// overlays. The flags are cleared before the map is drawn, so a request made while
	        	// it draws stays set for the next paint.
	        	clearRepaintFlags();
	        	bufferGraphics.setClip(0, 0, width, height);
	        	map.paint(bufferGraphics);
	        }
	        
	        // Drawing is clipped to the map area here; the bar and the popup widen the clip to
	        // include the bottom bar.
	        g.setClip(0, 0, width, height);
	        g.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
	           
	        // Draw patrol route
	        if (Settings.showPatrols && Settings.hasCredentials && patrol != null)
	        	patrol.draw(g, width, height);
	        
	        // Exceptions serve as a jump here: GPS off, no position or no target all lead to the
	        // status branch below.
	        if (Settings.serviceActive) {
	        	GpsMarker pos;
	        	try {
	        		if (!Settings.gpsOn) throw new Exception();
	        		pos = gps.getLastPosition();
	        		if (pos == null || pos.target == null) throw new Exception();
	        		pos.updatePosition();
	        		
	        		// Draw location
	        		pos.draw(g, width, height);
	        		// With a fix drawn, the hint area stops acting as a tap target.
	        		canSetLocation = true;
	        	} catch (Exception ex) {
	        		// Show GPS status
	        		if (!reporting) {
		        		// Runs on the first paint without a fix on BlackBerry, even when GPS is
		        		// only switched off. It sets gpsWarningShown, checks the device model
		        		// against the two lists from Settings, and draws no status line that
		        		// frame.
		        		if (!gpsWarningShown && Settings.isBlackBerry && Settings.platformHandler != null) {	// blackberry warnings
		                	gpsWarningShown = true;
		                	String bbModel = Settings.platformHandler.getDeviceName();
		                    String carrierName = Settings.platformHandler.getNetworkName();
		                    boolean shown = false;
		                    for(int i = 0; i < Settings.noGpsModels.length; i++){
		                        if(Settings.noGpsModels[i].equals(bbModel)){
		                            // -2 is Alert.FOREVER, so the alert stays until it is
		                            // dismissed.
		                            showTimedAlert(
		                            	"",
		                            	"Your Blackberry " + bbModel + " does not have GPS Functionality. " +
		                            	"You have two options, either use an external GPS or enter your " +
		                            	"address in RoadAlert\u00AE manually. RoadAlert\u00AE will not " +
		                            	"follow your location.", -2);
		                            shown = true;
		                            break;
		                        }
		                    }
		                    // The carrier-lock list is checked only for one carrier name, and only
		                    // when the model was not already in the no-GPS list.
		                    if(!shown && carrierName.equalsIgnoreCase("verizon")){
		                        for(int j = 0; j < Settings.carrierLockedModels.length; j++){
		                            if(Settings.carrierLockedModels[j].equals(bbModel)){
		                                showTimedAlert("", "Your Blackberry " + bbModel + " " +
		                            		"has its GPS functionality locked by your carrier. " +
		                            		"You have two options, either use an external GPS or " +
		                            		"enter your address in RoadAlert\u00AE manually. " +
		                            		"RoadAlert\u00AE will not follow your location.", -2);
		                                break;
		                            }
		                        }
		                    }
		        		} else if (!Settings.gpsOn) {
		        			drawStatus(g, "GPS disabled");
		        		} else if (gps.activeIndex < 0) {
		        			// activeIndex below 0 is shown as "not configured".
		        			drawStatus(g, "GPS not configured");
		        		} else if (gps.activeReceiver.isFailed() && !manualLocation) {
		        			// The failure alert is shown only once and only for the internal
		        			// location source.
		        			if (!gpsWarningShown && Settings.locationSource.equals("Internal")) {
		        				gpsWarningShown = true;
			                	if (Settings.isBlackBerry && Settings.platformHandler != null) {
			                		String bbModel = Settings.platformHandler.getDeviceName();
			                		showTimedAlert("", "RoadAlert cannot access the GPS hardware on your Blackberry " + bbModel + ", or location services are currently disabled.", -2);
			                	} else {
			                    	showTimedAlert("", "RoadAlert cannot access the GPS hardware on your phone, or location services are currently disabled.", -2);
			                	}
			                }
		        			if (Settings.locationSource.equals("Internal"))
		        				drawStatus(g, "Internal GPS not available");
		        			else
		        				drawStatus(g, "GPS device not connected");
		        		} else if (!manualLocation) {
		        			drawStatus(g, "Searching for location...");
		        		}
		        		// While GPS is on and no manual location is set, the hint invites a manual
		        		// location and canSetLocation goes false, which makes the hint area
		        		// tappable in pointerZone.
		        		if (Settings.gpsOn && !manualLocation) {
		            		canSetLocation = false;
		        			if (hasPointer)
		        				drawHint(g, "Click here to set location manually");
		        			else
		        				drawHint(g, "Press \"0\" to set location manually");
		        		} else {
		        			canSetLocation = true;
		        		}
	        		}
	        	}
	        }
	        
	        // Draw buttons
	        g.setClip(0, 0, width, height + bottomBarHeight);
	        drawButtons(g);
	        g.setClip(0, 0, width, height);
	        
	        // Draws the first icon in the reported type's row of iconsLarge with its bottom edge
	        // on the map centre, the point that trapRequest sends.
	        if (reporting) {
	        	g.drawImage(iconsLarge[iconIndex * TrapPoint.colorCount], 
	        		width/2 -  iconLargeWidth/2,
	        		height/2 - iconLargeHeight, Graphics.TOP|Graphics.LEFT);
	        	drawStatus(g, "Drag map to place trap,");
	        	drawHint(g, "then click to confirm");
	        }
	        
	        // Popup menu
	        if (popup == null) return;
	        // The popup is drawn last, over the whole canvas including the bottom bar.
	        g.setClip(0, 0, width, height + bottomBarHeight);
	        popup.paint(g);
	    } catch (Exception ex) {
	    	ErrorLog2.logException(ex, false, "Exception in paint");
	    }
    }
    
    /**
     * Tiles the bar strip in 16 px steps along the bottom, then places the left and right buttons
     * on either side of the centre and the back and forward buttons 9 px from the edges, matching
     * the hit zones in pointerZone. At width 360 these span 115–179, 180–244, 9–46 and 313–349.
     * The report button sits above the bar and is hidden while reporting or under a popup.
     */
    private void drawButtons(Graphics g) {
        if (hasPointer) {
        	// Touchscreen bar
	        for (int i = 0; i < width; i += 16)
	        	g.drawImage(touchBar, i, height, Graphics.TOP|Graphics.LEFT);
	        // Buttons sit 6 px below the top of the bar.
	        int y = height + 21 - 15;
	        
	        // Touch buttons
	        g.drawImage(touchLeft, width/2 - 65, y, Graphics.TOP|Graphics.LEFT);
	        g.drawImage(touchRight, width/2, y, Graphics.TOP|Graphics.LEFT);
	        g.drawImage(touchBack, 9, y, Graphics.TOP|Graphics.LEFT);
	        g.drawImage(touchForward, width - 9 - 38, y, Graphics.TOP|Graphics.LEFT);
	        
	        // Report button
	        if (!reporting && popup == null)
	            g.drawImage(reportIcon, (width - reportIconWidth)/2,
	            		height - reportIconHeight - reportLabelGap, Graphics.TOP|Graphics.LEFT);
        }
        
        // Logo
        if (popup == null)
        	g.drawImage(logo, (width - logoWidth)/2, 2, Graphics.TOP|Graphics.LEFT);
    }
    
    // Draw a status message
    private void drawStatus(Graphics g, String text) {
    	// Centres the text on a light yellow box 5 px below the logo's height, under the logo that
    	// drawButtons draws at y 2.
    	int w = font.stringWidth(text);
    	int h = font.getHeight();
    	int x = (width - w)/2;
    	int y = 5 + logoHeight;
		g.setFont(font);
		g.setColor(0xFFFFC0);
		g.fillRect(x, y, w, h);
		g.setColor(0x000000);
        g.drawString(text, x, y, Graphics.TOP|Graphics.LEFT);
    }
    
    // Draw a hint message below the status and remember its touch area
    private void drawHint(Graphics g, String text) {
    	int w = font.stringWidth(text);
    	int h = font.getHeight();
    	int x = (width - w)/2;
    	// One text line lower than drawStatus.
    	int y = 5 + logoHeight + h;
		g.setFont(font);
		g.setColor(0xFFFFC0);
		g.fillRect(x, y, w, h);
		g.setColor(0x000000);
		hintX = x;
		// The recorded touch area starts one line higher so it also covers the status line. With
		// logoHeight 30 and font height 14, the hint is drawn at y 49 and the area spans y 35 to
		// 62.
		hintY = y - h;
		hintWidth = w;
		hintHeight = 2*h;
        g.drawString(text, x, y, Graphics.TOP|Graphics.LEFT);
    }
    
    /**
     * Asks GPS for a new fix, then centres on the last known fix, using its heading-up screen
     * point when Settings.headingUp is on. With no fix yet, it opens the location dialog for a
     * manual address instead.
     */
    private void recenter() {
		this.gps.requestUpdate();
		if (lastLocation != null) {
	        if (Settings.headingUp)
	        	map.centerOnPixel(lastScreenPoint);
			else
				map.centerOn(lastLocation);
		} else {
			LocationDialog.getInstance().showForm(null);
		}    	
    }
    
    /**
     * Dispatches by mode. While reporting, only panning and zooming pass through and FIRE waits
     * for release. An open popup takes navigation and arms FIRE. On the plain map, shortcut keys
     * are handled here and everything else goes to the map.
     */
    public final void keyPressed(int keyCode) {
		if (!ready) return;
        int action = keyMapper.lookup(keyCode);
        
        if (reporting) {
            // Any key while reporting stops GPS following, so new fixes do not move the chosen
            // position.
            Settings.followGps = false;
            // FIRE is acted on in keyReleased, where it confirms the position.
            if (action == ACTION_FIRE) return;
        } else if (popup != null) {
        	// While FIRE is held, the selection stays frozen until keyReleased runs it.
        	if (popup.highlighted) return;
            // Arrow keys move along the popup's own axis; keys along the other axis are ignored.
            if ((action == ACTION_LEFT && popup.isHorizontal())
            	|| (action == ACTION_UP && popup.isVertical())) {
            	
            	popup.selectPrevious();
            	requestRepaint(8);
            	
                return;
            } else if ((action == ACTION_RIGHT && popup.isHorizontal())
            	|| (action == ACTION_DOWN && popup.isVertical())) {
            	
            	popup.selectNext();
            	requestRepaint(8);
            	
                return;
            } else {
            	// FIRE only highlights the item here; the item runs on release.
            	if (action == ACTION_FIRE) {
            		popup.highlighted = true;
            		requestRepaint(8);
            	}
            	return;
            }
        } else if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM7) {
        	// 1–7 and w,e,r,s,d,f,z start a report of trap type 0–6. 0/l recentres, 9/c toggles
        	// Settings.playSound, 8 shows the log. keyReleased and keyRepeated swallow these
        	// same keys so the map never sees them.
        	startTrapReport(keyCode - Canvas.KEY_NUM1);
        	return;
        } else if (keyCode == 'w') {
        	startTrapReport(0);
        	return;
        } else if (keyCode == 'e') {
        	startTrapReport(1);
        	return;
        } else if (keyCode == 'r') {
        	startTrapReport(2);
        	return;
        } else if (keyCode == 's') {
        	startTrapReport(3);
        	return;
        } else if (keyCode == 'd') {
        	startTrapReport(4);
        	return;
        } else if (keyCode == 'f') {
        	startTrapReport(5);
        	return;
        } else if (keyCode == 'z') {
        	startTrapReport(6);
        	return;
        } else if (keyCode == Canvas.KEY_NUM0 || keyCode == 'l') {
        	recenter();
    		return;
    	} else if (keyCode == Canvas.KEY_NUM9 || keyCode == 'c') {
    		Settings.playSound = !Settings.playSound;
    		return;
    	} else if (keyCode == Canvas.KEY_NUM8) {
    		// Shows the log form through the same path as its menu command.
    		commandAction(LogForm.SHOW_LOG_COMMAND, this);
    		return;
    	}
        
        // Pan keys reach this point in every mode except the popup mode, including while
        // reporting.
        if (KeyMap.isPanAction(action))
            Settings.followGps = false;
        
        // Settings.followGps makes updateLocation keep the map on the fix; any pan here turns
        // that off.
        if (map != null && action != ACTION_FIRE)
            map.handleKey(keyCode);
        
        // After a zoom, the GPS marker's position is refreshed and the patrol drawing is reset,
        // since pixel positions change with the zoom.
        if (KeyMap.isZoomAction(action)) {
        	GpsMarker pos = gps.getLastPosition();
        	if (Settings.gpsOn && pos != null)
        		pos.updatePosition();
            if (Settings.showPatrols && Settings.hasCredentials && patrol != null)
            	patrol.reset();
        }
    }
    
    // Executes the given item of the open popup
    private void commandPopup(int index) {
        // The popup's widget id tells handleMenuAction which menu the index belongs to.
        handleMenuAction(popup.widgetId, index);
    }
    
    // Executes a menu item
    private void handleMenuAction(int menuId, int itemId) {
        // The popup is closed first for every menu except MAPMENU items 0 and 2, which keep it
        // open: item 0 opens a web page and item 2 swaps a button image in place.
        boolean finished = true;
        
        if (menuId == MAPMENU_ID && itemId != 1) {
        	// Handled specially below
        	finished = false;
        }
        
        if (finished) {
	        popup = null;
	        // Closing first matters for REPORT_ID, whose keyPressed call would otherwise be taken
	        // as popup navigation.
	        updateCommands();
        }
              
        if (menuId == POPUP_ID) {
            switch (itemId) {
            case 0:
                trapActionHandler.showTrap(selectedPlace);
                break;
            case 1:
	            // Without credentials the vote waits for login; handleCheckLogin replays it
	            // through pendingAction 2 or 3.
	            if (!Settings.hasCredentials) {
	            	showLogin(2);
	                return;
	            }
	            downloader.enqueue(voteRequest(true));
                break;
            case 2:
	            if (!Settings.hasCredentials) {
	            	showLogin(3);
	                return;
	            }
	            downloader.enqueue(voteRequest(false));
                break;
            }
        } else if (menuId == CONFIRM_ID) {
        	switch (itemId) {
            case 0:
            	// Sends the report for the chosen type at the current map centre; the cancel
            	// button, item 1, only closes the popup.
            	downloader.enqueue(trapRequest(iconIndex));
                break;
            }
        } else if (menuId == REPORT_ID) {
        	// The last image, index typeCount, is the close entry and does nothing more.
        	if (itemId < TrapPoint.typeCount)
                keyPressed(Canvas.KEY_NUM1 + itemId);
        } else if (menuId == MAPMENU_ID) {
        	switch (itemId) {
            case 0:
            	this.requestRepaint(8);
            	this.openUrl("gettingstarted.php");
            	return;
            case 1:
            	// Choosing the compact button variant means the intro is not shown on the next
            	// start.
            	Settings.showIntro = !useCompactIcons;
            	Settings.saveSettings();
            	break;
            case 2:
            	useCompactIcons = !useCompactIcons;

            	// Pick buttons for map screen
            	int suffix = (getWidth() < 360 || getHeight() < 298 ? 1 : 2);
            	String[] buttons = { "started", "go", "show" };
            	if (useCompactIcons) buttons[2] = "show_c";
        		try {
	        		Image[][] images = loadButtonSet(buttons, suffix);
	        		// If an image is missing, the popup keeps its old images.
	        		popup.setImages(images);
        		} catch (IOException ex) {
        		}
            	break;
            }
        } else if (menuId == LOGIN_ID) {
        	switch (itemId) {
        	case 0: // Log in
        		if (Settings.isBlackBerry) {
        			Settings.platformHandler.showLogin(null); // Use BB login
        		} else {
	                LoginForm.getInstance().show(null);
        		}
                break;
        	case 1: // Sign up
        		SignupScreen form = SignupScreen.getInstance();
        		form.returnScreen = instance;
        		form.showForm(null);
        		break;
        	}
        	// After the login popup closes, the intro follows if it is due and has not been shown
        	// yet.
        	if (!startupDone && Settings.showIntro) {
    			showGettingStarted();
        		updateCommands();
        	}
        } else if (menuId == SIGNOUT_ID) {
        	switch (itemId) {
        	case 0:
        		// Only clears the flag; the stored user name and password in Settings are left as
        		// they are.
        		Settings.hasCredentials = false;
                updatePatrolCommand();
                break;
        	}
        }
        
        requestRepaint(8);
    }
    
    /**
     * Completes the actions armed in keyPressed. FIRE confirms a report or runs the highlighted
     * popup item, and FIRE on the map selects the trap at the crosshair. Any other released key
     * stops key-driven scrolling, while the shortcut keys handled in keyPressed are swallowed
     * outside reporting.
     */
    public final void keyReleased(int keyCode) {
        if (!ready) return;
        int action = keyMapper.lookup(keyCode);
        
        if (reporting && action == ACTION_FIRE) {
        	// Leaves reporting and opens the confirm popup.
        	commandAction(reportCommand, this);
            return;
        } else if (popup != null) {
        	if (action == ACTION_FIRE) {
        		popup.highlighted = false;
        		commandPopup(popup.selectedIndex);
        	}
        	return;
        } else if (!reporting && ((keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM7)
        	|| keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM9
        	|| keyCode == 'w' || keyCode == 'e' || keyCode == 'r' || keyCode == 's'
            || keyCode == 'd' || keyCode == 'f' || keyCode == 'z'
    		|| keyCode == 'l' || keyCode == 'c')) {
        	return;
        }
        
        if (map != null) {
            // FIRE on the map selects the place under the centre (selectTrapAtLocation ignores its
            // argument).
            if (action == ACTION_FIRE) {
                selectTrapAtLocation(null);
                return;
            }
            
            map.stopScrolling();
        }
    }
    
    /**
     * Held keys scroll the map through onHold. FIRE, open popups and the shortcut keys (outside
     * reporting) are ignored, so holding a shortcut never repeats its action.
     */
    public final void keyRepeated(int keyCode) {
        if (!ready) return;
        
        int action = keyMapper.lookup(keyCode);
        
        if (reporting && action == ACTION_FIRE)
            return;
        if (popup != null) 
        	return;
        if (!reporting && ((keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM7)
            	|| keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM8 ||
            	keyCode == Canvas.KEY_NUM9 || keyCode == 'w' || keyCode == 'e' || keyCode == 'r'
                || keyCode == 's' || keyCode == 'd' || keyCode == 'f' 
    			|| keyCode == 'z' || keyCode == 'l' || keyCode == 'c')) {
            	return;
        }
        if (map != null && action != ACTION_FIRE)
            map.onHold(keyCode);
    }
    
    public final void pointerDragged(int x, int y) {
		if (!ready) return;
		// Moves of under 10 px in both axes from the press point are ignored, so a slightly shaky
		// tap still counts as a tap.
		if (Math.abs(x - pressX) < 10 && Math.abs(y - pressY) < 10)
			return;
		
		switch (pointerMode) {
		case -3:
			// Scroll menu
			dragging = true;
			// Each step scrolls by the distance moved since the last step and then moves pressY,
			// so the 10 px threshold starts again from there. A press at y 100 dragged to 115
			// scrolls by -15; the next step then needs y at or beyond 105 or 125, unless x has
			// moved 10 px.
			popup.scroll(pressY - y);
			pressY = y;
			
	        // Highlight
	        int index = popup.indexAt(x, y);
	        popup.highlighted = (index >= 0);
			repaint();
			break;
	        
		case -1:
			// The map first sees the press, at the original press point, only when a drag starts,
			// so a plain tap never begins a map drag.
			if (!dragging) {
				if (map != null)
					map.onPress(pressX, pressY);
				dragging = true;
			}
			
			// Dragging the map stops GPS following, except while reporting or under a popup.
			if (!reporting && popup == null)
                Settings.followGps = false;
			if (map != null)
				map.onDrag(x, y);
			break;
		}
    }
    
    /**
     * Records the press and classifies it once with pointerZone. Touch-bar keys act at once as
     * replayed key presses, and a popup press updates the highlight; taps on traps and on the
     * report button act inside pointerZone itself.
     */
    public final void pointerPressed(int x, int y) {
		if (!ready) return;
        pressX = x;
        pressY = y;
        dragging = false;
        
        // A press that arrives while an earlier press has not been released is ignored.
        if (pointerMode != 0) return;
        pointerMode = pointerZone(x, y);
        if (pointerMode > 0) {
        	keyPressed(pointerMode);
        	return;
        }
        
        // Popup press
        if (popup != null && pointerMode == -3) {
        	int index = popup.indexAt(x, y);
	        popup.highlighted = (index >= 0);
	        repaint();
        }
    }
    
    /**
     * Finishes the press by its mode. Touch-bar keys replay keyReleased, and a popup tap without
     * dragging runs the item under the finger. On the map, a drag is ended or, while reporting, a
     * tap on the large icon confirms the position; mode -2 does nothing.
     */
    public final void pointerReleased(int x, int y) {
		if (!ready) return;
		
    	// Built-in key press
    	if (pointerMode > 0 && !reporting) {
        	// Touch-bar keys get no release call while reporting.
        	keyReleased(pointerMode);
    	
    	// Popup menu
        } else if (popup != null) {
        	popup.highlighted = false;
        	if (pointerMode == -3 && !dragging) {
        		int index = popup.indexAt(x, y);
                if (index >= 0)
                	commandPopup(index);
        	}
        	
        } else if (map != null && pointerMode == -1) {
        	if (dragging) {
        		map.onRelease(x, y);
        	} else if (reporting
        		&& Math.abs(x - width/2) < iconLargeWidth/2
        		&& Math.abs(y - height/2 + iconLargeHeight/2) < iconLargeHeight/2) {
        		
        		// Reached only for a tap inside the large icon as paint draws it. With height 300
        		// and icon height 40, the accepted y range is 110 to 150, both ends excluded.
        		commandAction(reportCommand, this);
        	}
        }
    	
        // Reset so that the next press is classified again.
        pointerMode = 0;
    }
    
    /**
     * Classifies a press. -3 means the popup gets it. A positive value is a key code replayed
     * through keyPressed/keyReleased. 0 means it was consumed. -2 means a non-TrapPoint map object. -1
     * means map dragging. The hint area counts only while canSetLocation is false, and the report
     * button acts on press.
     */
    private int pointerZone(int x, int y) {
        if (popup != null) return -3;
        
    	// Touchscreen bar
    	if (y >= height) {
    		// The four bar buttons map to key codes: # and * in the centre, 0 at the left edge and
    		// 9 at the right edge. keyPressed treats 0 as recenter and 9 as the sound toggle,
    		// while # and * are passed to the map.
    		if (x >= width/2 - 65 && x < width/2)
    			return Canvas.KEY_POUND;
    		if (x >= width/2 && x < width/2 + 65)
    			return Canvas.KEY_STAR;
    		if (x >= 9 && x < 9 + 38)
    			return Canvas.KEY_NUM0;
    		if (x >= width - 9 - 38 && x < width - 9)
    			return Canvas.KEY_NUM9;
    		// Any other tap on the bar is consumed.
    		return 0;
    	}
    	
    	// Click to set location
    	if (!canSetLocation && y >= hintY && y < hintY + hintHeight
    		&& x >= hintX && x < hintX + hintWidth)
    		return Canvas.KEY_NUM0;
    	
    	// Report button
    	int top = height - reportIconHeight - reportLabelGap;
    	int left = (width - reportIconWidth)/2;
    	if (!reporting && popup == null
        	&& y >= top && y < top + reportIconHeight
            && x >= left && x < left + reportIconWidth) {
        		// The report popup opens on the press, so the release then finds a popup and mode
        		// 0 and does nothing more.
        		commandAction(reportTrapCommand, this);
        		return 0;
    	}
    	
    	// Map
    	MapItem hit = findPlaceAt(x, y);
    	// Hit-testing runs even while reporting, but a hit is then ignored and the press becomes a
    	// map drag.
    	if (hit != null && !reporting) {
            Settings.followGps = false;
    		if (hit instanceof TrapPoint)
    			selectPlace(hit);
    		else
    			return -2;
    		return 0;
    	}
    	
    	return -1;
    }
    
    /**
     * Stores the tapped trap and opens the trap popup, whose buttons are more, agree, don't and
     * cancel; handleMenuAction handles the first three under POPUP_ID.
     */
    private void selectPlace(MapItem hit) {
        Settings.followGps = false;
        selectedPlace = (TrapPoint)hit;
        popup = new ImageListBox(POPUP_ID, 1, trapButtons, null,
        	width, height + bottomBarHeight, 0, false, 0);
        updateCommands();
        requestRepaint(8);
    }
    
    /**
     * Handles menu commands. The key and pointer paths also call it directly with reportCommand,
     * reportTrapCommand and the log command.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c == findMeCommand) {
            recenter();
        } else if (c == mapSettingsCommand) {
            new MapTypeForm().show();
        } else if (c == soundThemesCommand) {
            new ThemePicker().showThemes(themes);
        } else if (c == reportTrapCommand) {
        	// Reporting needs credentials; the login remembers action 1 so that this popup reopens
        	// after login.
        	if (!Settings.hasCredentials) {
        		showLogin(1);
        		return;
        	}
            Settings.followGps = false;
            popup = new ImageListBox(REPORT_ID, 2, reportImages, null,
            	width, height + bottomBarHeight, 0, false, 1, reportImages, reportImages);
            updateCommands();
            requestRepaint(8);
        } else if (c == settingsCommand) {
            new SettingsScreen().show();
        } else if (c == gettingStartedCommand) {
            showGettingStarted();
            updateCommands();
            requestRepaint(8);
        } else if (c == helpCommand) {
        	openUrl("help.php");
        } else if (c == aboutCommand) {
            new AboutScreen().show();
        } else if (c == switchAppCommand) {
            // Pauses the app without exiting it.
            Dranobex.instance.pauseApp();
        } else if (c == exitCommand) {
            try {
                Dranobex.instance.destroyApp(true);
            } catch (MIDletStateChangeException ex) {
                
            }
        } else if (c == LogForm.SHOW_LOG_COMMAND) {
        	Display.getDisplay(Dranobex.instance).setCurrent(
        		new LogForm(map, Dranobex.instance, this));
        } else if (c == enableGpsCommand || c == disableGpsCommand) {
        	// Turns GPS on or off and asks for a fresh fix only when it is now on. It then feeds
        	// the last fix through updateLocation and forces a full redraw.
        	Settings.gpsOn = !Settings.gpsOn;
        	updateGpsCommand(true);
        	updateLocation(false);
        	requestRepaint(1);
        } else if (c == patrolOffCommand || c == patrolOnCommand) {
        	if (!Settings.hasCredentials) {
        		showLogin(5);
        		return;
        	}
        	// Clearing lastPatrolCenter makes queryAlerts fetch routes at once if patrols were
        	// just turned on; the map state is saved along with the setting.
        	lastPatrolCenter = null;
        	Settings.showPatrols = !Settings.showPatrols;
        	updatePatrolCommand();
        	saveMapState();
        	Settings.saveSettings();
        	queryAlerts();
        } else if (c == reportCommand) {
        	// Outside reporting this command does nothing.
        	if (reporting) {
                reporting = false;
                popup = new ImageListBox(CONFIRM_ID, 1, confirmButtons, null,
                		width, height + bottomBarHeight, 0, false, 0);
                updateCommands();
                requestRepaint(8);
                return;
            }
        } else if (c == cancelCommand) {
        	if (reporting) {
        		reporting = false;
        		updateCommands();
                requestRepaint(8);
                return;
        	} else if (popup != null) {
                popup = null;
                updateCommands();
                requestRepaint(8);
        		return;
        	}
        } else if (c == okCommand) {
        	if (popup != null)
        		commandPopup(popup.selectedIndex);
        }
    }
    
    /**
     * Opens a page under the site's BlackBerry or J2ME app path. In MIDP, platformRequest
     * returning true means the request can only be served after the MIDlet exits, so the app
     * destroys itself.
     */
    private static void openUrl(String url) {
    	if (Settings.isBlackBerry) {
    		Settings.platformHandler.openBrowser("http://www.roadalert.example/bbApp/" + url);
    	} else {
	        url = "http://www.roadalert.example/j2meApp/" + url;
	    	try {
	    		if (Dranobex.instance.platformRequest(url))
	                Dranobex.instance.destroyApp(true);
	    	} catch (Exception ex) {
	    		ErrorLog2.logException(ex, false, "Error opening " + url);
	    	}
    	}
    }
    
    /**
     * Selects the trap under the screen centre, where the crosshair is, and ignores p. It does
     * nothing while reporting or while a popup is open, and hits that are not traps are ignored.
     */
    public final void selectTrapAtLocation(GeoPoint p) {
        if (reporting || popup != null)
        	return;
        
        // Click on map
        MapItem hit = findPlaceAtCenter();
        if (hit == null) return;
		if (hit instanceof TrapPoint)
    			selectPlace(hit);
    }
    
    /**
     * Hit-tests places against a screen point. The point is turned into a pixel offset from the
     * map centre at the current zoom. When Settings.headingUp applies mapOffset, the offset is
     * first rotated back (note the -sin) so it lines up with unrotated projected pixels. The first
     * matching entry in places wins.
     */
    private MapItem findPlaceAt(int x, int y) {
        // The zoom value is passed as the second argument of toPoint for the centre and for every
        // place, so all points share one pixel scale.
        int radius = map.getZoom();
        GeoPoint center = map.getCurrentLocation();
        IntPoint3 p = map.zoomLevel.toPoint(MiscUtils.toMicroPoint(center), radius);
        int dx = x - width/2;
        int dy = y - height/2;
		if (Settings.headingUp) {
	        GeoPoint rotated = MiscUtil.rotate(dx, dy, mapOffset.cos, -mapOffset.sin);
			dx = (int)MiscUtil.round(rotated.longitude);
			dy = (int)MiscUtil.round(rotated.latitude);
		}
        p.x += dx;
        p.y += dy;
        
        // A place matches when the point lies inside its marker box, which starts getOffsetX left
        // of the location and spans w pixels, and likewise vertically with getOffsetY and h. With
        // offset 10 and width 20, points from 10 left of the location to 10 right of it match,
        // both ends excluded.
        for (int i = 0; i < places.length; i++) {
        	if (places[i] == null) continue;
            GeoPoint plc = places[i].location;
            IntPoint3 pplc = map.zoomLevel.toPoint(MiscUtils.toMicroPoint(plc), radius);
            int w = places[i].getWidth();
            int h = places[i].getHeight();
            if (Math.abs((pplc.x - p.x) - (places[i].getOffsetX() - w/2)) < w/2 &&
                Math.abs((pplc.y - p.y) - (places[i].getOffsetY() - h/2)) < h/2)
                return places[i];
        }
        return null;
    }
    
    private MapItem findPlaceAtCenter() {
    	return findPlaceAt(width/2, height/2);
    }
    
    // Call this after setting the map center
    public final void refreshAfterLocation(boolean force) {
    	// force clears both fetch centres, so queryAlerts refetches alerts, and patrols when
    	// enabled, however little the view moved.
    	if (force) {
	        lastCenter = null;
	        lastPatrolCenter = null;
    	}
    	queryAlerts();
    }
    
    /**
     * Called after the view or the fix changes, and skipped while reporting or while a popup is
     * open. It refreshes the GPS marker and the patrol drawing, then queues an alerts request, and
     * a patrol request when patrols are shown, whenever the chosen centre is far enough from the
     * last fetch.
     */
    public final void queryAlerts() {
        if (reporting || popup != null) return;
        GpsMarker pos = gps.getLastPosition();
        GeoPoint loc = null;
        if (Settings.gpsOn && pos != null) {
        	loc = pos.target;
        	pos.updatePosition();
        }
        if (Settings.showPatrols && Settings.hasCredentials && patrol != null) {
        	patrol.update();
        }
        // Alerts are centred on the GPS target while it is within 3/4 of displayRange of the map
        // centre; otherwise on the map centre. With displayRange 4, a fix 3 or more away from the view
        // makes the view win.
        GeoPoint center = loc;
        if (center == null ||
        	MiscUtils.convertDistance(GeoPoint.distance(center, map.getCurrentLocation()), Settings.metricUnits) >= Settings.displayRange * 3.0/4.0)
        	center = map.getCurrentLocation();
        
        // Download alerts
        if (lastCenter == null || center == null ||
            MiscUtils.convertDistance(GeoPoint.distance(center, lastCenter), Settings.metricUnits) >= searchRadius * 3.0/4.0) {
            
            // With searchRadius 4, a refetch happens once the centre is 3 or more from lastCenter.
            // lastCenter is set before alertsRequest, which reads it.
            lastCenter = center;
            downloader.enqueueOrReplace(alertsRequest(), false);
            requestRepaint(4);
        }
        
        // Download patrol routes
        if (Settings.showPatrols && Settings.hasCredentials &&
        	(lastPatrolCenter == null || center == null ||
            MiscUtils.convertDistance(GeoPoint.distance(center, lastPatrolCenter), Settings.metricUnits) >= Settings.displayRange *3.0/4.0)) {

            lastPatrolCenter = center;
            downloader.enqueueOrReplace(patrolRequest(), false);
        }
    }
    
    public final void repaintAlerts(boolean changing) {
    	requestRepaint(4);
    }
    
    /**
     * Merges the bits into repaintFlags even when another screen is showing, so the first paint
     * after returning still redraws the map; repaint is only called while this canvas is current.
     */
    public final synchronized void requestRepaint(int flags) {
    	repaintFlags |= flags;
    	if (Display.getDisplay(Dranobex.instance).getCurrent() != this) return;
    	// Before ready, GPS-only requests are kept but do not trigger a paint.
    	if (!ready && flags == REPAINT_GPS)
    		return;
    	repaint();
    }
    
    private synchronized boolean isRepaintFlag(int flag) {
    	if ((repaintFlags & flag) != 0)
    		return true;
    	return false;
    }
    
    private synchronized void clearRepaintFlags() {
    	repaintFlags = 0;
    }
    
    /**
     * Parses the reply, removes the previous array's markers from the map and adds the new ones,
     * many of which may be the same instances because parseAlerts reuses them. It then gives the
     * new set to the alert player, checks proximity when GPS is active, and redraws. A failed
     * parse yields EMPTY, which clears every marker.
     */
    private void handleAlerts(String data) {
        TrapPoint[] fresh = parseAlerts(data);
        map.removeMarkers(places);
        this.places = fresh;
        map.addMarkers(places);
        alertSoundPlayer.setTraps(places);
        
        try {
            if (Settings.gpsOn && gps.activeIndex >= 0)
                checkAlerts();
        } catch (Exception e) {
            ErrorLog2.logException(e, false, "Unable to check alerts");
        }
        requestRepaint(REPAINT_PLACES);
    }
    
    /**
     * Checks the status tag, then shows an update notice when the server version sorts after
     * Settings.version as a string, character by character; for example 2.1 counts as newer than
     * 2.0. An empty local version skips the check.
     */
    private void handleVersion(String data) throws Exception {
        String statusXml = MiscUtils.extractTag(data, "status");
        if (statusXml.equalsIgnoreCase("Error")) {
        	handleError("http://www.roadalert.example/api/version.php", MiscUtils.extractTag(data, "error"));
        	return;
        } else if (!statusXml.equalsIgnoreCase("OK")) {
            ErrorLog2.logError("Invalid response from server: " + statusXml);
            return;
        }
        
        // Parse version
    	String version = MiscUtils.extractTag(data, "version");
    	if (Settings.version.length() > 0 && version.compareTo(Settings.version) > 0) {
    		String dateStr = MiscUtils.extractTag(data, "date");
    		UpdateNotifier.getInstance().showUpdateNotice(version, dateStr);
    	}
    }
    
    /**
     * Installs the theme list and validates every theme. If the active theme is listed but not
     * loaded, its use command is run again; if it is not listed at all, it is deleted and the
     * active theme is reset to null.
     */
    private void handleThemes(String data) throws Exception {
        String statusXml = MiscUtils.extractTag(data, "status");
        if (statusXml.equalsIgnoreCase("Error")) {
        	handleError("http://www.roadalert.example/api/themes.php", MiscUtils.extractTag(data, "error"));
        	return;
        } else if (!statusXml.equalsIgnoreCase("OK")) {
            ErrorLog2.logError("Invalid response from server: " + statusXml);
            return;
        }
        themes.parseThemes(data);
        SoundThemeManager.setThemes(themes);
        int len = themes.getCount();
    	boolean found = false;
    	// With no active theme there is nothing to look for, so nothing is deleted.
    	if (SoundThemeManager.theme == null)
    		found = true;
    	for (int i = 0; i < len; i++) {
    		Theme theme = themes.getTheme(i);
    		boolean loaded = SoundThemeManager.validateTheme(theme);
    		if (!found && theme.getName().equals(SoundThemeManager.theme.getName())) {
    			found = true;
    			// Auto-start theme
    			if (!loaded)
    				(new ThemeCommandListener(this, theme)).handleCommand(useThemeCommand, false);
    		}
    	}
    	if (!found) {
    		SoundThemeManager.deleteTheme(SoundThemeManager.theme);
    		SoundThemeManager.loadTheme(null);
    		SoundThemeManager.activateTheme(null);
    	}
    }
    
    /**
     * Loads the routes and redraws with bit 2, which also redraws the map buffer.
     */
    private void handlePatrol(String data) throws Exception {
        String statusXml = MiscUtils.extractTag(data, "status");
        if (statusXml.equalsIgnoreCase("Error")) {
        	handleError("http://www.roadalert.example/api/patrol.php", MiscUtils.extractTag(data, "error"));
        	return;
        } else if (!statusXml.equalsIgnoreCase("OK")) {
            ErrorLog2.logError("Invalid response from server: " + statusXml);
            return;
        }
        patrol.loadPatrols(data);
        requestRepaint(2);
    }
    
    /**
     * Ignores replies that arrive after the user cancelled. Any failure, including coordinates
     * that cannot be parsed, goes to handleError, which reopens the location dialog with the
     * message. Success centres the map, forces a refetch, marks the location as manual and returns
     * to this screen.
     */
    private void handleGeocode(String data) throws Exception {
    	if (Settings.requestCancelled) return;
        String statusXml = MiscUtils.extractTag(data, "status");
        if (statusXml.equalsIgnoreCase("Error")) {
        	handleError("http://www.roadalert.example/api/geocode.php", MiscUtils.extractTag(data, "error"));
        	return;
        } else if (!statusXml.equalsIgnoreCase("OK")) {
            ErrorLog2.logError("Invalid response from server: " + statusXml);
        	handleError("http://www.roadalert.example/api/geocode.php", MiscUtils.extractTag(data, "error"));
        	return;
        }

    	String error = handleLocation(data);
    	if (error != null) {
    		handleError("http://www.roadalert.example/api/geocode.php", error);
    		return;
    	}
    	manualLocation = true;
    	if (Settings.isBlackBerry)
    		Settings.platformHandler.closeWaitDialog();
    	else
    		Display.getDisplay(Dranobex.instance).setCurrent(this);
    }
    
    /**
     * Clears iamHereSent first, so the next fix may send again whatever the reply says. A BAD
     * error is shown as a login message.
     */
    private void handleIamHere(String data) throws Exception {
    	iamHereSent = false;
        String statusXml = MiscUtils.extractTag(data, "status");
        if (statusXml.equalsIgnoreCase("Error")) {
        	String err = MiscUtils.extractTag(data, "error");
        	if (err.equals("BAD")) // Not logged in
        		err = "You must be logged in";
        	handleError("http://www.roadalert.example/api/iamhere.php", err);
        	return;
        } else if (!statusXml.equalsIgnoreCase("OK")) {
            ErrorLog2.logError("Invalid response from server: " + statusXml);
        }
    }

    /**
     * Shared by report, delete and vote replies. On success both fetch centres are cleared so the
     * change is fetched at once.
     */
    private void handleTrapResult(String page, String data) throws Exception {
        String statusXml = MiscUtils.extractTag(data, "status");
        if (statusXml.equalsIgnoreCase("Error")) {
        	String err = MiscUtils.extractTag(data, "error");
        	if (err.equals("BAD")) // Not logged in
        		err = "You must be logged in";
        	handleError(page, err);
            return;
        } else if (!statusXml.equalsIgnoreCase("OK")) {
            ErrorLog2.logError("Invalid response from server: " + statusXml);
            return;
        }
        this.refreshAfterLocation(true);
    }
    
    /**
     * Accepts any status that starts with OK (case-sensitive); other statuses and errors reopen
     * the signup form through handleError.
     */
    private void handleSignup(String data) throws Exception {
    	if (Settings.requestCancelled) return;
        String statusXml = MiscUtils.extractTag(data, "status");
        if (statusXml.equalsIgnoreCase("Error")) {
        	handleError("http://www.roadalert.example/api/signup.php", MiscUtils.extractTag(data, "error"));
        	return;
        } else if (!statusXml.startsWith("OK")) {
            ErrorLog2.logError("Invalid response from server: " + statusXml);
        	handleError("http://www.roadalert.example/api/signup.php", MiscUtils.extractTag(data, "error"));
        	return;
        }
        
        // Show confirmation screen
        SignupConfirmScreen.getInstance().show();
    }
    
    /**
     * On success, marks the user as logged in, returns to this screen, replays the action that
     * asked for login and clears it, saves settings and refetches everything. Errors are shown
     * through handleError.
     */
    private void handleCheckLogin(String data) throws Exception {
    	if (Settings.requestCancelled) return;
        String statusXml = MiscUtils.extractTag(data, "status");
        if (statusXml.equalsIgnoreCase("Error")) {
        	handleError("http://www.roadalert.example/api/checkLogin.php", MiscUtils.extractTag(data, "error"));
        	return;
        } else if (!statusXml.startsWith("OK")) {
            ErrorLog2.logError("Invalid response from server: " + statusXml);
        	handleError("http://www.roadalert.example/api/checkLogin.php", MiscUtils.extractTag(data, "error"));
        	return;
        }
        Settings.hasCredentials = true;

        // Return to old panel
        if (Settings.isBlackBerry)
        	Settings.platformHandler.closeWaitDialog();
        Display.getDisplay(Dranobex.instance).setCurrent(this);
    	switch (pendingAction) {
    	case 1: // Report Trap
    		commandAction(reportTrapCommand, this);
    		break;
    	case 2: // Agree
    		handleMenuAction(POPUP_ID, 1);
    		break;
    	case 3: // Dont Agree
			handleMenuAction(POPUP_ID, 2);
			break;
    	case 4: // Delete
			// Uses selectedPlace as it stood when the login was requested.
			downloader.enqueue(deleteRequest(selectedPlace.id));
			break;
    	case 5: // Show patrol routes
    		lastPatrolCenter = null;
        	Settings.showPatrols = true;
        	updatePatrolCommand();
    		break;
    	}
    	// Values of 100 and above come from startTrapReport and carry the trap type.
    	if (pendingAction >= 100) {
    		startTrapReport(pendingAction - 100);
    	}
    	pendingAction = 0;
    	saveMapState();
    	Settings.saveSettings();
    	
    	// Reload map
    	refreshAfterLocation(true);
    }
    
    // NetworkListener method
    public final void onDownloaded(String requestUrl, byte[][] body) {
        try {
            // Only the first body part is used, decoded as UTF-8. Replies are dispatched by exact
            // URL, any other URL is ignored, and handler exceptions are logged and dropped.
            String data = MiscUtils.fromUtf8(body[0]);
            
            if (requestUrl.equals("http://www.roadalert.example/api/alrtserv.php")) {
                handleAlerts(data);
            	
            } else if (requestUrl.equals("http://www.roadalert.example/api/version.php")) {
            	handleVersion(data);
            	
            } else if (requestUrl.equals("http://www.roadalert.example/api/themes.php")) {
            	handleThemes(data);
            	
            } else if (requestUrl.equals("http://www.roadalert.example/api/patrol.php")) {
            	handlePatrol(data);
            	
            } else if (requestUrl.equals("http://www.roadalert.example/api/geocode.php")) {
            	handleGeocode(data);
            	
            } else if (requestUrl.equals("http://www.roadalert.example/api/iamhere.php")) {
            	handleIamHere(data);
        		
            } else if (requestUrl.equals("http://www.roadalert.example/api/trapserv.php")
            	|| requestUrl.equals("http://www.roadalert.example/api/deltrap.php")
            	|| requestUrl.equals("http://www.roadalert.example/api/vote.php")) {

            	handleTrapResult(requestUrl, data);
            	
            } else if (requestUrl.equals("http://www.roadalert.example/api/signup.php")) {
            	handleSignup(data);
            	
            } else if (requestUrl.equals("http://www.roadalert.example/api/checkLogin.php")) {
            	handleCheckLogin(data);
            }
        } catch (Exception e) {
        	ErrorLog2.logException(e, false, "Exception at notifyDownloaded");
        }
    }
    
    // NetworkListener method
    public final void onDownloadError(String requestUrl) {
    	// On BlackBerry, a failed alerts fetch re-reads the connection suffix from the platform
    	// unless the user set a custom one.
    	if (requestUrl.equals("http://www.roadalert.example/api/alrtserv.php") && Settings.isBlackBerry && !Settings.customSuffix)
    		Settings.connectionSuffix = Settings.platformHandler.getConnectionSuffix();
    	// A network failure takes the same per-URL handling as a server error.
    	handleError(requestUrl, "Network error");
    }
    
    /**
     * Per-URL reaction to a server error or a network failure, where data reads "Network error".
     * Alerts and patrol errors allow a retry, and report, delete and vote errors show a message.
     * Geocode, signup and login errors reopen their forms unless the request was cancelled.
     */
    private void handleError(String requestUrl, String data) {
    	ErrorLog2.logDebug("Handling error " + data);
        if (requestUrl.equals("http://www.roadalert.example/api/alrtserv.php")) {
            // Rejected credentials log the user out and open the login form.
            if (data.equalsIgnoreCase("Not authorized") || data.equalsIgnoreCase("BAD")) {
            	Settings.hasCredentials = false;
	            LoginForm.getInstance().show("Bad username and/or password.");
            } else if (!data.equalsIgnoreCase("Invalid request")) {
                // Clearing lastCenter makes the next queryAlerts retry the alerts fetch;
                // "Invalid request" is not retried.
                lastCenter = null;
            }
        } else if (requestUrl.equals("http://www.roadalert.example/api/patrol.php")) {
            if (!data.equalsIgnoreCase("Invalid request")) {
                lastPatrolCenter = null;
            }
        } else if (requestUrl.equals("http://www.roadalert.example/api/trapserv.php")) {
            this.showMessage("Error reporting trap: " + data);
            
        } else if (requestUrl.equals("http://www.roadalert.example/api/version.php")) {
        	ErrorLog2.logError("Error checking for updates, continuing.");
            
        } else if (requestUrl.equals("http://www.roadalert.example/api/themes.php")) {
        	ErrorLog2.logError("Error listing themes, continuing.");
            
        } else if (requestUrl.equals("http://www.roadalert.example/api/geocode.php")) {
        	if (Settings.requestCancelled) return;
        	LocationDialog.getInstance().showForm(data);
            
        } else if (requestUrl.equals("http://www.roadalert.example/api/deltrap.php")) {
            this.showMessage("Error deleting trap: " + data);
            
        } else if (requestUrl.equals("http://www.roadalert.example/api/vote.php")) {
            this.showMessage("Error voting for trap: " + data);
            
        } else if (requestUrl.equals("http://www.roadalert.example/api/iamhere.php")) {
        	// Clears the in-flight flag so the next fix can send again.
        	iamHereSent = false;
            ErrorLog2.logError("IAmHere error: " + data);
            
        } else if (requestUrl.equals("http://www.roadalert.example/api/signup.php")) {
        	if (Settings.requestCancelled) return;
        	SignupScreen.getInstance().showForm(data);
            
        } else if (requestUrl.equals("http://www.roadalert.example/api/checkLogin.php")) {
        	if (Settings.requestCancelled) return;
        	if (data.equalsIgnoreCase("UNCONFCODE")) {
        		// Show confirmation screen
        		SignupConfirmScreen.getInstance().show();
        	} else if (data.equalsIgnoreCase("Not authorized") || data.equalsIgnoreCase("BAD")) {
        		LoginForm.getInstance().show("Bad username and/or password.");
        	} else {
        		LoginForm.getInstance().show("Server reported error: " + data);
        	}
        }
    }
    
    /**
     * Builds one TrapPoint from a marker fragment, or returns null when the place should not be
     * shown. Missing optional fields fall back to an empty string, or to null for the date.
     */
    private TrapPoint parsePlace(String xml) throws Exception {
        int id = Integer.parseInt(MiscUtils.extractTag(xml, "id").trim());
        double lat = Double.parseDouble(MiscUtils.extractTag(xml, "lat").trim());
        double lng = Double.parseDouble(MiscUtils.extractTag(xml, "lng").trim());
        GeoPoint location = new GeoPoint(lng, lat);
        int type = 0;
        // A missing, unparsable or unknown typeid drops the marker (null), unlike id, lat and lng,
        // whose failure aborts parsing of the whole alert list.
        try { type = Integer.parseInt(MiscUtils.extractTag(xml, "typeid").trim()); }
        catch (Exception ex) { return null; }
        if (type < 0 || type >= TrapPoint.typeCount) return null;
        
        int numReports = 0;
        try { numReports = Integer.parseInt(MiscUtils.extractTag(xml, "num").trim()); }
        catch (Exception ex) { }
        // Report-count category: 0–1 reports → 0, 2–4 → 1, 5 or more → 2. A place is dropped when
        // its type's Settings.trapMinConfidence entry is above that category.
        int cat = (numReports >= 5 ? 2 : (numReports >= 2 ? 1 : 0));
        if (Settings.trapMinConfidence[type] > cat) return null;
        
        String address = "";
        try { address = MiscUtils.extractTag(xml, "address").trim(); }
        catch (Exception ex) { }
        String date = null;
        try {
        	// lvote_sec is in seconds and is scaled to milliseconds for Date.
        	long ms = Long.parseLong(MiscUtils.extractTag(xml, "lvote_sec").trim()) * 1000;
        	date = MiscUtils.formatDateTime(new Date(ms));
        } catch (Exception ex) { }
        String ouname = "";
        try { ouname = MiscUtils.extractTag(xml, "ouname").trim(); }
        catch (Exception ex) { }
        String luname = "";
        try { luname = MiscUtils.extractTag(xml, "luname").trim(); }
        catch (Exception ex) { }
        
        final IconItem pointIcon = new IconItem(iconIndexFor(type, numReports));
        return new TrapPoint(id, location, type, numReports, address, date, ouname, luname, pointIcon);
    }
    
    private static int iconIndexFor(int type, int numReports) {
    	// Index into icons/iconsLarge: type * TrapPoint.colorCount plus 0, 1 or 2, using the same 2
    	// and 5 report thresholds as parsePlace. For example, type 3 with 6 reports → 3 *
    	// colorCount + 2.
    	int result = type * TrapPoint.colorCount;
    	
        if (numReports >= 5)
        	result += 2;
        else if (numReports >= 2)
        	result++;
    	
        return result;
    }
    
    /**
     * Scans up to Settings.maxResults marker fragments from the reply, reusing the existing
     * TrapPoint for places already shown. A missing or unexpected status returns EMPTY, and a
     * fragment that parsePlace drops still counts toward the limit.
     */
    private TrapPoint[] parseAlerts(String data) {
    	Vector vec = new Vector();
    	TrapPoint[] result = null;
    	
    	// Check status
        try {
            String statusXml = MiscUtils.extractTag(data, "status");
            if (statusXml.equalsIgnoreCase("Error")) {
            	handleError("http://www.roadalert.example/api/alrtserv.php", MiscUtils.extractTag(data, "error"));
            } else if (!statusXml.equalsIgnoreCase("OK"))
                throw new Exception();
        } catch (Exception ex) {
        	ErrorLog2.logException(ex, false, "Error at parsing status");
        	return EMPTY;
        }
        
        // Parse <marker> tags
        int startIndex = 0;
        int count = 0;
        int startPos;
        int endPos;
        
        while (count < Settings.maxResults) {
            // Each fragment runs from "<marker" through the next "</marker>" (9 characters)
            // inclusive, and scanning resumes just after it.
            startPos = data.indexOf("<marker", startIndex);
            if (startPos < 0) break;
            endPos = data.indexOf("</marker>", startIndex);
            if (endPos < 0) break;
            count++;
            
            String item = data.substring(startPos, endPos + 9);
            startIndex = endPos + 9;
            
            try {
            	TrapPoint pm = parsePlace(item);
            	if (pm == null) continue;
                
                // A place already on the map keeps its earlier TrapPoint instance, after
                // pm.copyInto(prev), instead of being replaced by the freshly parsed one.
                int index = MiscUtils.indexOf(places, pm);
                if (index >= 0) {
                	TrapPoint prev = places[index];
                	if (prev != null) {
                		pm.copyInto(prev);
                		vec.addElement(prev);
                	} else {
                		vec.addElement(pm);
                	}
                } else {
                    vec.addElement(pm);
                }
                
            } catch (Exception ex) {
                ErrorLog2.logException(ex, false, "Exception at parsing places");
                // One malformed marker stops the loop, but places parsed before it are kept. This
                // includes a bad id, lat or lng.
                break;
            }
        }
        result = new TrapPoint[vec.size()];
        vec.copyInto(result);
        vec.removeAllElements();
        searchRadius = Settings.displayRange;
        // Only with two or more results: the next fetch radius shrinks to the distance of the last
        // returned place, if that is nearer than displayRange. With displayRange 5 and a last place 2
        // away, queryAlerts refetches after moving 1.5.
        if (result.length > 1 && lastCenter != null) {
        	GeoPoint p = result[result.length - 1].location;
            double dist = MiscUtils.convertDistance(GeoPoint.distance(lastCenter, p), Settings.metricUnits);
            if (dist < searchRadius)
            	searchRadius = dist;
        }
        return result;
    }
    
    /**
     * Centres the map on the reply's lat and lng, forces a refetch and returns null; if either
     * value is missing or cannot be parsed, it returns an error text.
     */
    private String handleLocation(String data) {
        try {
            double lat = Double.parseDouble(MiscUtils.extractTag(data, "lat"));
            double lng = Double.parseDouble(MiscUtils.extractTag(data, "lng"));
            map.centerOn(new GeoPoint(lng, lat));
            refreshAfterLocation(true);
            return null;
        } catch (Exception ex) {
        	return "Unknown location";
        }
    }
    
    /**
     * Auth block for the current login state.
     */
    public final String authXml() {
    	return buildAuthXml(null, false);
    }

    // Keeps text from ending a CDATA section early
    private static String escapeCdata(String text) {
    	// Splits every "]]>" across two CDATA sections: "a]]>b" becomes "a]]]]><![CDATA[>b", which
    	// reads back as "a]]>b". Null input returns null.
    	if (text == null) return null;
    	StringBuffer out = new StringBuffer();
    	int start = 0;
    	int end;
    	while ((end = text.indexOf("]]>", start)) >= 0) {
    		out.append(text.substring(start, end)).append("]]]]><![CDATA[>");
    		start = end + 3;
    	}
    	out.append(text.substring(start));
    	return out.toString();
    }

    /**
     * Builds the auth block sent with every request. It holds the real user name and password hash
     * when alwaysLogin is set or the user is logged in, and demo values otherwise, followed by the
     * app id, an optional code, and the device id and type in CDATA.
     */
    private static String buildAuthXml(String code, boolean alwaysLogin) {
        StringBuffer xml = new StringBuffer();
        xml.append("<auth>");
        xml.append("<key>YOUR_API_KEY</key>");
        
        if (alwaysLogin || Settings.hasCredentials) {
        	xml.append("<uname><![CDATA[").append(escapeCdata(Settings.userName)).append("]]></uname>");
            // The password itself is not sent, only a hash of the user name, a fixed string and
            // the password.
            xml.append("<hash>").append(HashUtil.hash(Settings.userName + "ROADALERT" + Settings.userPassword)).append("</hash>");
        } else {
            // Not logged in
            xml.append("<uname>demo</uname>");
            xml.append("<hash>DEMO_HASH_PLACEHOLDER</hash>");
        }
        xml.append("<appid>").append(Settings.userAgent).append("</appid>");
        
        if (code != null)
        	xml.append("<code>").append(code).append("</code>");
        
        xml.append("<deviceid><![CDATA[").append(Settings.imei);
        xml.append("]]></deviceid><devicetype><![CDATA[").append(Settings.platformInfo);
        xml.append("]]></devicetype><capabilities>2</capabilities></auth>");
        
        return xml.toString();
    }
    
    /**
     * Always sends the stored credentials. With alwaysLogin, the user counts as logged out until
     * handleCheckLogin sees a successful reply.
     */
    public final HttpRequest checkLoginRequest(String code, boolean alwaysLogin) {
    	String auth = buildAuthXml(code, true);
        StringBuffer request = new StringBuffer();
        request.append("<dranobex>");
        request.append(auth);
        request.append("</dranobex>");
        String strRequest = request.toString();

        HttpRequest httpReq = new HttpRequest("http://www.roadalert.example/api/checkLogin.php", "POST", 0);
        httpReq.setParameter("request", strRequest);
        
        if (alwaysLogin) Settings.hasCredentials = false;
        return httpReq;
    }
    
    /**
     * Writes lat and then lng, using Java's default formatting for doubles.
     */
    private static String latLngXml(GeoPoint p) {
    	StringBuffer s = new StringBuffer();
        s.append("<lat>").append(p.latitude).append("</lat>");
        s.append("<lng>").append(p.longitude).append("</lng>");
        return s.toString();
    }
    
    private HttpRequest versionRequest() {
        StringBuffer request = new StringBuffer();
        request.append("<dranobex>");
        request.append(authXml());
        
        request.append("<params>");
        request.append("<platform>");
        request.append(Settings.isBlackBerry ? "Blackberry" : "J2ME");
        request.append("</platform>");
        request.append("</params>");
        request.append("</dranobex>");
        String strRequest = request.toString();
        
        HttpRequest httpReq = new HttpRequest("http://www.roadalert.example/api/version.php", "POST", 0);
        httpReq.setParameter("request", strRequest);
        return httpReq;
    }
    
    /**
     * Reports a trap of type objId at the current map centre, which is where the report overlay
     * points.
     */
    private HttpRequest trapRequest(int objId) {
        StringBuffer request = new StringBuffer();
        request.append("<dranobex>");
        request.append(authXml());
        
        request.append("<params>");
        request.append(latLngXml(map.getCurrentLocation()));
        request.append("<obj>").append(objId).append("</obj>");
        request.append("</params>");
        request.append("</dranobex>");
        String strRequest = request.toString();
        
        HttpRequest httpReq = new HttpRequest("http://www.roadalert.example/api/trapserv.php", "POST", 0);
        httpReq.setParameter("request", strRequest);
        return httpReq;
    }
    
    private HttpRequest alertsRequest() {
        StringBuffer request = new StringBuffer();
        request.append("<dranobex>");

        // Auth
        request.append(authXml());
        
        // Params
        request.append("<params>");
        // Uses lastCenter, which queryAlerts sets just before building this request.
        request.append(latLngXml(lastCenter));
        request.append("<radius>");
        // Radius is displayRange × 1000, converted with the opposite Settings.metricUnits flag from
        // the distance checks.
        request.append(MiscUtils.convertDistance(Settings.displayRange * 1000.0, !Settings.metricUnits));
        request.append("</radius>");
        request.append("</params>");
        request.append("</dranobex>");
        String strRequest = request.toString();
        
        HttpRequest httpReq = new HttpRequest("http://www.roadalert.example/api/alrtserv.php", "POST", 0);
        httpReq.setParameter("request", strRequest);
        return httpReq;
    }
    
    /**
     * Votes Y or N on selectedPlace, which must be set.
     */
    private HttpRequest voteRequest(boolean up) {
        StringBuffer request = new StringBuffer();
        request.append("<dranobex>");
        request.append(authXml());
        
        // Params
        request.append("<params>");
        request.append("<trapid>").append(selectedPlace.id).append("</trapid>");
        request.append("<vote>").append(up ? "Y" : "N").append("</vote>");
        request.append("</params>");
        request.append("</dranobex>");
        String strRequest = request.toString();
        
        HttpRequest httpReq = new HttpRequest("http://www.roadalert.example/api/vote.php", "POST", 0);
        httpReq.setParameter("request", strRequest);
        return httpReq;
    }
    
    /**
     * Called with a trap's id; handleCheckLogin passes selectedPlace.id.
     */
    public final HttpRequest deleteRequest(int trapIndex) {
        StringBuffer request = new StringBuffer();
        request.append("<dranobex>");
        
        // Auth
        request.append(authXml());
        
        // Params
        request.append("<params>");
        request.append("<trapid>").append(trapIndex).append("</trapid>");
        request.append("</params>");
        request.append("</dranobex>");
        String strRequest = request.toString();
        
        HttpRequest httpReq = new HttpRequest("http://www.roadalert.example/api/deltrap.php", "POST", 0);
        httpReq.setParameter("request", strRequest);
        return httpReq;
    }
    
    /**
     * Drains pendingPoints into one request while holding its lock, and in the same lock stamps
     * the send time and marks a request as in flight.
     */
    private HttpRequest iamHereRequest() {
        StringBuffer request = new StringBuffer();
        request.append("<dranobex>");
        
        // Auth
        request.append(authXml());
        
        // Params
        request.append("<params>");
        request.append("<points>");
        
        synchronized (pendingPoints) {
	        int len = pendingPoints.size();
	        for (int i = 0; i < len; i++) {
	            // Add locations
	        	request.append(pendingPoints.elementAt(i));
	        }
	        pendingPoints.removeAllElements();
        	
        	lastIamHereTime = System.currentTimeMillis() / 1000;
	        iamHereSent = true;
        }
        
        request.append("</points>");
        request.append("</params>");
        request.append("</dranobex>");
        String strRequest = request.toString();
        
        HttpRequest httpReq = new HttpRequest("http://www.roadalert.example/api/iamhere.php", "POST", 0);
        httpReq.setParameter("request", strRequest);
        return httpReq;
    }
    
    /**
     * Sends only the auth block and an empty params element.
     */
    private HttpRequest themesRequest() {
        StringBuffer request = new StringBuffer();
        request.append("<dranobex>");
        
        // Auth
        request.append(authXml());
        
        // Params
        request.append("<params>");
        request.append("</params>");
        request.append("</dranobex>");
        String strRequest = request.toString();
        
        HttpRequest httpReq = new HttpRequest("http://www.roadalert.example/api/themes.php", "POST", 0);
        httpReq.setParameter("request", strRequest);
        return httpReq;
    }
    
    private HttpRequest patrolRequest() {
        StringBuffer request = new StringBuffer();
        request.append("<dranobex>");
        
        // Auth
        request.append(authXml());
        
        // Params
        request.append("<params>");
        // Uses lastPatrolCenter, which queryAlerts sets just before building this request.
        request.append(latLngXml(lastPatrolCenter));
        request.append("<radius>");
        request.append(MiscUtils.convertDistance(Settings.displayRange * 1000.0, !Settings.metricUnits));
        request.append("</radius>");
        request.append("</params>");
        request.append("</dranobex>");
        String strRequest = request.toString();
        
        HttpRequest httpReq = new HttpRequest("http://www.roadalert.example/api/patrol.php", "POST", 0);
        httpReq.setParameter("request", strRequest);
        return httpReq;
    }
    
    /**
     * Static, but reads instance for the auth block, so the screen must already exist.
     */
    public static HttpRequest geocodeRequest(String address) {
        StringBuffer request = new StringBuffer();
        request.append("<dranobex>");
        
        // Auth
        request.append(instance.authXml());
        
        // Params
        request.append("<params>");
        request.append("<address><![CDATA[").append(escapeCdata(address)).append("]]></address>");
        request.append("</params>");
        request.append("</dranobex>");
        String strRequest = request.toString();
        
        HttpRequest httpReq = new HttpRequest("http://www.roadalert.example/api/geocode.php", "POST", 0);
        httpReq.setParameter("request", strRequest);
        return httpReq;
    }    
    
    /**
     * Hands the current places and pending traps, together with the alert player, to the GPS
     * marker; it does nothing without a fix.
     */
    private void checkAlerts() {
        GpsMarker pos = gps.getLastPosition();
        if (pos == null) return;
        pos.refreshVisible(places, pendingTraps, alertSoundPlayer);
    }
    
    /**
     * Gives the heading-up screen point for p: its map.toScreen position moved back by a quarter
     * of the map height (height >> 2, so 100 for 400), rotated with mapOffset's cos and -sin.
     */
    private IntPoint3 screenPoint(GeoPoint p) {
    	if (p == null) return null;
    	MapProjection proj = mapOffset;
    	GeoPoint screenOffset = MiscUtil.rotate(0.0, this.height >> 2, proj.cos, -proj.sin);
		IntPoint3 pp = map.toScreen(p);
		final int lon = (int)MiscUtil.round(screenOffset.longitude);
		final int lat = (int)MiscUtil.round(screenOffset.latitude);
		pp.x -= lon;
		pp.y -= lat;
		return pp;
    }
    
    /**
     * Handles a GPS update. It buffers the fix for IamHere, sends the buffer at most every 30 s
     * with one request in flight, and centres on the first fix. Then, with GPS on and a receiver
     * active, it checks alerts, follows the fix if Settings.followGps is set, queries alerts and
     * redraws the GPS overlay.
     */
    public final void updateLocation(boolean refresh) {
    	if (gps == null) return;
        GpsMarker pos = gps.getLastPosition();
        if (pos == null) return;
        GeoPoint loc = pos.target;
        IntPoint3 ppCenter = null;
        if (Settings.headingUp) {
        	ppCenter = screenPoint(loc);
        }
        
        // Send location
        if (loc != null) {
        	boolean sendLocation = false;
        	synchronized (pendingPoints) {
        		long t = System.currentTimeMillis() / 1000;
    	        String p = "<point><lat>" + loc.latitude + "</lat><lng>" + loc.longitude + "</lng><time>" + t + "</time></point>";
    	        if (Settings.hasCredentials)
    	        	pendingPoints.addElement(p);
    	        
    	        // If the last send was at t 1000 s, a fix at 1020 only buffers its point. The
    	        // first fix at 1030 or later sends all buffered points together, provided no
    	        // earlier request is still waiting.
    	        sendLocation = !iamHereSent && t - lastIamHereTime >= 30 && Settings.hasCredentials;
        	}
        	// The request is built outside this lock; iamHereRequest takes the lock again to drain
        	// the list.
        	if (sendLocation)
				downloader.enqueueOrReplace(iamHereRequest(), false);
        	
        	// Only the first fix recentres unconditionally; later fixes recentre only while
        	// Settings.followGps.
        	if (lastLocation == null) {
	        	if (Settings.headingUp)
	        		map.centerOnPixel(ppCenter);
	        	else
	        		map.centerOn(loc);
        	}
        	lastLocation = loc;
        	this.lastScreenPoint = ppCenter;
        }
        
        // Check alerts against the current position
        if (Settings.gpsOn && gps.activeIndex >= 0) {
	        try {
	            checkAlerts();
	        } catch (Exception e) {
	            ErrorLog2.logException(e, false, "Unable to check alerts");
	        }
	        
	        if (refresh)
	        	gps.requestUpdate();
	        if (Settings.followGps) {
		        if (Settings.headingUp)
		                map.centerOnPixel(ppCenter);
				else
					map.centerOn(loc);
	        }
	        
	        // Reload alerts etc.
	        this.queryAlerts();
	        
	        // Bit 16 alone reuses the map buffer, though queryAlerts may already have set bit 4
	        // for a full redraw.
	        this.requestRepaint(REPAINT_GPS);
        }
    }
    
    public final void showMessage(String message) {
    	showAlert(message, message);
    }
    
    private void showAlert(String title, String message) {
    	showTimedAlert(title, message, 3000);
    }
    
    /**
     * Shows the alert over the current screen; MIDP returns to the previous screen when it ends.
     * The time is in milliseconds, with -2 being Alert.FOREVER.
     */
    private static void showTimedAlert(String title, String message, int time){
    	Alert alert = new Alert(title, message, null, AlertType.INFO);
    	alert.setTimeout(time);
    	Display.getDisplay(Dranobex.instance).setCurrent(alert);
    }

    /**
     * Recreates the buffer at the new canvas size, recomputes the map area above the bar, and
     * reloads the button images, keeping the old ones if a resource is missing. It then resizes
     * any popup and the map and forces a full redraw.
     */
    public final void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);
        this.bufferGraphics = null;
        this.buffer = Image.createImage(getWidth(), getHeight());
        this.bufferGraphics = buffer.getGraphics();
        width = w;
        height = h - bottomBarHeight;
        try {
        	this.layoutButtons(w, h);
        } catch (IOException ex) { }
        if (popup != null)
        	popup.setArea(width, height + bottomBarHeight);
        try {
        	map.resize(width, height);
        } catch (Exception ex) {
        	ErrorLog2.logException(ex, false, "Error in sizeChanged");
        }

    	requestRepaint(1);
    }
    
    /**
     * Enters report mode for a trap type, or opens login with pending action 100 plus the type. It
     * stops GPS following so the map stays where the user drags it.
     */
    private void startTrapReport(int type) {
    	if (!Settings.hasCredentials) {
    		showLogin(100 + type);
    		return;
    	}
    	Settings.followGps = false;
        reporting = true;
        iconIndex = type;
        updateCommands();
        requestRepaint(8);
    }
    
    /**
     * Stops the player threads and the refresh timer; a cancelled Timer cannot schedule further
     * tasks.
     */
    public final void onDestroy() {
    	if (alertSoundPlayer != null)
    		alertSoundPlayer.shutdown();
        if (!Settings.isBlackBerry && playerThread != null)
            playerThread.shutdown();
        if (Settings.refreshTimer != null)
        	Settings.refreshTimer.cancel();
    }

	/**
	 * Finds the matching entry in the current places and turns its sound on; exceptions are
	 * dropped.
	 */
	public final void enableSound(TrapPoint p) {
		if (p == null) return;
		try {
			int i = MiscUtils.indexOf(places, p);
			if (i < 0) return;
			places[i].enableSound();
		} catch (Exception ex) { }
	}

	/**
	 * Uses the same lookup as enableSound and turns the matching place's sound off.
	 */
	public final void denyTrap(TrapPoint p) {
		if (p == null) return;
		try {
			int i = MiscUtils.indexOf(places, p);
			if (i < 0) return;
			places[i].disableSound();
		} catch (Exception ex) { }
	}
    
    /**
     * Widget ids of the popups; handleMenuAction switches on them.
     */
    public final static int POPUP_ID = 1;
    public final static int CONFIRM_ID = 2;
    public final static int REPORT_ID = 3;
    public final static int MAPMENU_ID = 4;
    public final static int LOGIN_ID = 5;
    public final static int SIGNOUT_ID = 6;
    
    /**
     * Bit 2 lies inside paint's map-redraw mask; REPAINT_GPS, bit 16, lies outside it and redraws
     * only the overlays.
     */
    private final static int REPAINT_PLACES = 1 << 1;
    private final static int REPAINT_GPS = 1 << 4;

    // Action codes returned by the key mapper
    private final static int ACTION_UP = 0;
    private final static int ACTION_DOWN = 1;
    private final static int ACTION_LEFT = 2;
    private final static int ACTION_RIGHT = 3;
    private final static int ACTION_FIRE = 6;
}
