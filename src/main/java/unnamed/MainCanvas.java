/*
 * Runs the main screen of a map-based trap alert client: a canvas that draws a tiled map with trap
 * markers, a GPS marker and touch controls, and turns keys, taps and soft commands into actions.
 * Input moves the canvas between three modes: the plain map, placing a new trap report, and an
 * open option strip. Each mode swaps the soft commands and changes how keys and taps are read.
 * Requests for trap lists, reports, votes, login, geocoding, versions and themes are built as XML
 * and queued on a background Downloader. Their answers return through onDownloaded or
 * onDownloadError, which update the shared trap array and Settings, and drawing goes through a
 * back buffer that is re-rendered only when redraw flags ask for it.
 */
package unnamed;

import com.dranobex.Dranobex;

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

/**
 * Acts as its own command listener and as the static Downloader listener, so soft commands, key
 * and pointer events, and network answers all land on this one object.
 */
public final class MainCanvas extends Canvas implements CommandListener, Callback, NetworkListener {
	/**
	 * Assigned at the very start of the constructor, so code started later through it, such as the
	 * StartupTask, finds this canvas.
	 */
	public static MainCanvas instance;
	private final Image splashImage;
	/**
	 * Stays false until startup finishes; while false, paint shows only the splash and every key
	 * and pointer handler returns at once. It is volatile because startup runs on the thread
	 * started by the timer task while events arrive on the UI thread.
	 */
	public volatile boolean ready;

	/**
	 * True while the user places a new report at the crosshair; paint then draws the large icon of
	 * selectedTrapType at the centre, and the commands shrink to Report and Cancel.
	 */
	private boolean reportingTrap;
	private int selectedTrapType;
	/**
	 * Non-null while an option strip is open. Its kind is 1 for a chosen trap, 2 for the yes/no
	 * report confirmation and 3 for picking a report type, and handleMenuAction reads it in that
	 * sense.
	 */
	private OptionStrip activeMenu;

	/**
	 * Bits are collected by requestRedraw and cleared in paint, always through synchronized
	 * helpers, because requests come from network and GPS callbacks as well as the UI thread.
	 */
	private int redrawFlags = 0;
	private static final int REDRAW_FLAG_FULL = 0x01;
	private static final int REDRAW_FLAG_ALERTS = 0x04;
	private static final int REDRAW_FLAG_MENU = 0x08;
	/**
	 * Not part of the mask 15 that paint tests, so a GPS-only request repaints the screen from the
	 * existing back buffer without rendering the map again.
	 */
	private static final int REDRAW_FLAG_GPS = 0x10;

	public Downloader requestQueue; // background thread, runs web requests
	public ReceiverManager gpsTracker;

	public WorkerThread soundThread;
	public QueuedSoundPlayer playerThread;
	private MapController mapController;
	private ThemeList themeList;

	/* pointer and size info */
	private final boolean hasPointerEvents; // whether pen is present
	private int viewWidth;
	private int viewHeight;

	/* pointer events support */
	private int pointerAction;
	/**
	 * Set once the pointer moves 10 pixels or more from the press point; a release after dragging
	 * is not treated as a tap.
	 */
	private boolean dragging;
	private int pressX, pressY;

	/**
	 * Reset to null to force the next queryAlerts to request a new list.
	 */
	private GeoPoint lastLocation; // last location used in trap query
	/**
	 * The distance from lastLocation that must be covered before a new trap list is requested is
	 * half of this value.
	 */
	private double alertRadius; // radius covered by the last trap list
	/**
	 * False only while GPS is on, no fix is drawn and no geocode has succeeded; keyAt tests the
	 * hint box only in that state.
	 */
	private boolean locationReady = true;

	// location hint
	private int hintX;
	/**
	 * Together with hintX these form the hit box that drawHintLabel writes and keyAt reads.
	 */
	private int hintY;
	private int hintWidth;
	private int hintHeight;

	/**
	 * Set after a manual location lookup succeeds; from then on paint stops asking for a manual
	 * location, even without a fix.
	 */
	private boolean geocoded = false;

	/**
	 * Handed to GpsMarker.refreshVisible together with the current traps and the alert player.
	 */
	public Vector pendingTraps;
	private static final TrapPoint[] NO_TRAPS = new TrapPoint[0];
	/**
	 * The reference is swapped as a whole in onDownloaded, and volatile lets other threads see the
	 * new array. NO_TRAPS avoids null checks before the first answer arrives.
	 */
	private volatile TrapPoint[] traps = NO_TRAPS;

	/**
	 * Both icon sets are indexed as type * TrapPoint.colorCount + confidence level;
	 * getTrapIconIndex builds the same index from a confidence count.
	 */
	public final Image[] icons;
	public final int iconWidth, iconHeight;
	public final Image[] largeIcons;
	public final int largeIconWidth, largeIconHeight;

	private final Image leftTouchButton;
	private final Image rightTouchButton;
	private final Image leftArrow;
	private final Image rightArrow;
	private final Image barTile;
	/**
	 * Height of the touch bar under the map: 42 with pointer events, else 0. The map viewport is
	 * the canvas height minus this value.
	 */
	private final int bottomInset;

	private final Image reportButton;
	private final int reportButtonWidth, reportButtonHeight;
	/**
	 * Space kept between the report button and the bottom of the viewport: 4 pixels plus one line
	 * of the small font.
	 */
	private final int reportLabelGap;
	private final Font font;
	private final Image logo;
	private final int logoWidth, logoHeight;

	private final Image[] menuIcons;
	private final Image[] reportOptionIcons;
	private final Image[] reportIcons;

	public MapLayer mapView;
	public int mapMode;

	/**
	 * The third constructor argument is the MIDP priority, so among commands of the same type,
	 * lower numbers are listed first.
	 */
	public final Command okCommand = new Command("OK", Command.SCREEN, 1);
	public final Command selectCommand = new Command("Select", Command.SCREEN, 5);
	private final Command findMeCommand = new Command("Find me", Command.SCREEN, 10);
	private final Command enableGpsCommand = 
			new Command("Enable GPS", Command.SCREEN, 11);
	private final Command disableGpsCommand = 
			new Command("Disable GPS", Command.SCREEN, 12);
	public final Command viewTermsCommand =
			new Command("View Terms", Command.SCREEN, 14);
	public final Command reportTrapCommand =
			new Command("Report Trap", Command.SCREEN, 15);
	public final Command reportCommand =
			new Command("Report", Command.SCREEN, 16);

	private final Command soundThemesCommand =
			new Command("Sound Themes", Command.SCREEN, 17);
	private final Command mapTypeCommand =
			new Command("Map Type", Command.SCREEN, 18);
	private final Command settingsCommand =
			new Command("Settings", Command.SCREEN, 20);
	private final Command helpCommand =
			new Command("Help", Command.SCREEN, 29);
	private final Command aboutCommand =
			new Command("About", Command.SCREEN, 30);
	private final Command switchAppCommand =
			new Command("Switch Application", Command.SCREEN, 98);

	public final Command deleteCommand = new Command("Delete", Command.SCREEN, 60);
	public final Command playSoundCommand =
			new Command("Play Sound", Command.SCREEN, 64);
	public final Command previewCommand =
			new Command("Preview", Command.SCREEN, 65);
	public final Command useThemeCommand =
			new Command("Use Theme", Command.SCREEN, 66);
	public final Command searchCommand =
			new Command("Search", Command.SCREEN, 70);

	public final Command updateCommand =
			new Command("Update", Command.SCREEN, 90);
	public final Command cancelCommand =
			new Command("Cancel", Command.CANCEL, 98);
	public final Command continueDialogCommand =
			new Command("Continue", Command.BACK, 96);
	public final Command backCommand =
			new Command("Back", Command.BACK, 99);
	/**
	 * Final but assigned in the constructor: its type is EXIT when Settings.isBlackBerry is set
	 * and SCREEN elsewhere.
	 */
	public final Command exitCommand;
	public final Command loginCommand =
			new Command("Login", Command.SCREEN, 101);
	public final Command signupCommand =
			new Command("Signup", Command.SCREEN, 102);
	public final Command continueLoginCommand =
			new Command("Continue", Command.SCREEN, 103);
	public final Command loginAltCommand =
			new Command("Login", Command.ITEM, 111);
	public final Command signupAltCommand =
			new Command("Signup", Command.ITEM, 112);
	public final Command continueSignupCommand =
			new Command("Continue", Command.ITEM, 113);

	/**
	 * Shows the details form when the info entry of the trap menu is chosen.
	 */
	private final TrapInfoForm trapActionHandler;
	private AlertPlayer alertPlayer;
	private KeyMap keyMapper;

	/**
	 * Set by selectTrap; the info and vote entries of the trap menu act on it.
	 */
	private TrapPoint selectedTrap; // point clicked on by user

	/**
	 * Last GPS fix seen by refreshView. locateMe re-centres on it, and while it is null,
	 * refreshView centres the map on the first fix it receives.
	 */
	private GeoPoint centerTarget; // used to re-center map after location query
	/**
	 * Full canvas size. The map is rendered into it only when a flag in mask 15 is pending, and
	 * paint then copies it to the screen.
	 */
	private Image backBuffer;
	private Graphics backGraphics;

	/**
	 * Creates a new instance of the <code>MainCanvas</code> class. 
	 */
	public MainCanvas() throws Exception {
		instance = this;

		pendingTraps = new Vector();
		soundThread = new WorkerThread();
		soundThread.start();
		// Without a media player the constructor throws, so the caller never gets a canvas.
		if (!Settings.hasMediaPlayer) {
			throw new Exception("Phone does not support sounds! Exiting...");
		}
		alertPlayer = new AlertPlayer();
		alertPlayer.start();
		if (Settings.isBlackBerry) {
			exitCommand = new Command("Exit", Command.EXIT, 100);
		} else {
			exitCommand = new Command("Exit", Command.SCREEN, 100);
		}
		trapActionHandler = new TrapInfoForm();
		// Until the first trap list narrows it, the re-query distance is based on the full display
		// range.
		alertRadius = Settings.displayRange;

		splashImage = Image.createImage("/splash.png");

		// loads icons
		icons = new Image[TrapPoint.typeCount * TrapPoint.colorCount];
		// One small and one large image are loaded per type and colour level, named from
		// TrapPoint.soundNames and TrapPoint.colors; a missing resource makes createImage throw
		// and construction fail.
		largeIcons = new Image[TrapPoint.typeCount * TrapPoint.colorCount];
		for (int i = 0; i < TrapPoint.typeCount; i++) {
			for (int j = 0; j < TrapPoint.colorCount; j++) {
				icons[i*TrapPoint.colorCount+j] =
						Image.createImage("/icons/" + TrapPoint.soundNames[i] +
						TrapPoint.colors[j] + ".png");
				largeIcons[i*TrapPoint.colorCount+j] =
						Image.createImage("/icons/" + TrapPoint.soundNames[i] +
						TrapPoint.colors[j] + "l.png");
			}
		}
		// Sizes come from the first image of each set, so all icons of a set are drawn and
		// hit-tested with that size.
		iconWidth = icons[0].getWidth();
		iconHeight = icons[0].getHeight();
		largeIconWidth = largeIcons[0].getWidth();
		largeIconHeight = largeIcons[0].getHeight();

		// create buttons for touch UI
		Image touchButtonTile = Image.createImage("/touch.png");
		leftTouchButton = MiscUtils.cropImage(touchButtonTile, 65, 0, 0, 30);
		rightTouchButton = MiscUtils.cropImage(touchButtonTile, 65, 1, 0, 30);
		leftArrow = MiscUtils.cropImage(touchButtonTile, 38, 4, 0, 30);
		rightArrow = MiscUtils.cropImage(touchButtonTile, 38, 5, 0, 30);
		barTile = MiscUtils.cropImage(touchButtonTile, 16, 15, 0, 42);

		reportButton = Image.createImage("/report.png");
		reportButtonWidth = reportButton.getWidth();
		reportButtonHeight = reportButton.getHeight();

		// label
		font = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_SMALL);
		reportLabelGap = 4 + font.getHeight();

		logo = Image.createImage("/traplogo.png");
		logoWidth = logo.getWidth();
		logoHeight = logo.getHeight();

		menuIcons = new Image[] {Image.createImage("/info.png"),
				Image.createImage("/vote_up.png"),
				Image.createImage("/vote_down.png")};

		reportOptionIcons = new Image[] {Image.createImage("/report_yes.png"),
				Image.createImage("/report_no.png")};

		// One report icon per entry of TrapPoint.typeNames plus a last extra entry. The file
		// number is the type code plus one, so type code 0 loads rep1.png.
		int count = TrapPoint.typeNames.length;
		reportIcons = new Image[count + 1];
		for (int i = 0; i < count; i++) {
			reportIcons[i] = Image.createImage("/rep" +
					(TrapPoint.typeCodes[i] + 1) + ".png");
		}
		reportIcons[count] = Image.createImage("/repx.png");

		// The Canvas query decides whether the touch bar, the report button and the hint tap area
		// exist at all.
		hasPointerEvents = hasPointerEvents();

		// Full-screen mode is skipped on the two platforms flagged in Settings.
		if (!Settings.isBlackBerry && !Settings.isNokiaS60v5) {
			setFullScreenMode(true);
		}

		// Created after the full-screen switch, so getWidth and getHeight give the size the canvas
		// will actually draw at.
		backBuffer = Image.createImage(getWidth(), getHeight());
		backGraphics = backBuffer.getGraphics();
		Settings.refreshTimer = new Timer();
		bottomInset = hasPointerEvents ? 42 : 0;
		viewHeight = getHeight() - bottomInset;
		viewWidth = getWidth();

		// init the map
		mapView = new MapLayer("YOUR_MAP_APP_ID", "Roadwatch", "Roadwatch", viewWidth, viewHeight,
				new GeoPoint(Settings.homeLongitude, Settings.homeLatitude), Settings.mapZoom);
		// Every tile request carries these headers; the connection suffix from Settings is passed
		// into HttpHeaders.
		HttpHeaders headers = new HttpHeaders(Settings.connectionSuffix);
		if (Settings.isBlackBerry) {
			headers.put("User-Agent", Settings.platformHandler.getUserAgent());
		} else {
			headers.put("User-Agent", "Nokia6600/1.0 (4.09.1) SymbianOS/7.0s " +
				"Series60/2.0 Profile/MIDP-2.0 Configuration/CLDC-1.0");
			headers.put("Profile", "nds.nokia.com/uaprof/N6600r100.xml");
			headers.put("X-WAP-Profile", "nds.nokia.com/uaprof/N6600r100.xml");
		}
		mapView.setRequestHeaders(headers);
		setMapType(Settings.mapType);

		// Tiles go through a store combining a 384 KB in-memory cache and a 128 KB record-store
		// cache, with the memory cache listed first.
		LruCache lruCache = new LruCache(384 * 1024);
		RecordCache recordStoreCache = new RecordCache(
				"ML_NETWORK_CACHE", 128 * 1024, 8);
		mapView.tileSource = new CompositeStore(new DataStore[]{lruCache,
			recordStoreCache});

		mapView.setScroller(new ScaledScrollThread());

		mapView.setZoomIndicatorEnabled(true);
		mapView.createDownloadIndicator();
		mapView.showCrosshair();
		mapView.maxWorkers = 10;

		// turns on the keyboard panning
		keyMapper = new KeyMap();
		mapView.keyHandler = keyMapper;

		mapController = new MapController(this);
		mapView.callback = mapController;

		// The Downloader reports through a static listener, so it is set before the queue thread
		// starts.
		Downloader.listener = this;
		requestQueue = new Downloader();
		requestQueue.start();
		// Startup runs 2.5 seconds later on its own thread, which leaves the splash on screen
		// meanwhile; StartupTask reaches the canvas through instance.
		Settings.refreshTimer.schedule(new TimerTask() {

			public final void run() {
				new Thread(new StartupTask(instance)).start();
			}
		}, 2500);

		// init sound theme directory
		themeList = new ThemeList();
	}

	/**
	 * Stores the code and passes the tile source from MapTileSource.forCode to the map.
	 * saveLastLocation later writes mapMode back to Settings.
	 */
	public final void setMapType(int mapCode) {
		mapMode = mapCode;
		mapView.setZoom(MapTileSource.forCode(mapMode));
	}

	/**
	 * Stores the current map location, zoom and map type in the settings.
	 * If the map is <code>null</code> nothing happens.
	 */
	public final void saveLastLocation() {
		if (mapView == null) return;
		GeoPoint gp = mapView.getCurrentLocation();
		// The map may not have a location yet; in that case Settings keep their old values.
		if (gp == null) return;
		Settings.homeLongitude = gp.longitude;
		Settings.homeLatitude = gp.latitude;
		Settings.mapZoom = mapView.getZoom();
		Settings.mapType = mapMode;
	}

	/**
	 * Runs after the splash delay. While the intro is pending it shows help and returns with ready
	 * still false, so the canvas stays on the splash and ignores input.
	 */
	public final void startup() {
		if (Settings.showIntro) {
			new HelpScreen(null).showHelp();
			return;
		}
		// Version and theme checks are queued first; their answers arrive in onDownloaded.
		requestQueue.enqueue(versionRequest());
		requestQueue.enqueue(themesRequest());

		mapView.start();
		mapView.resize(viewWidth, viewHeight);
		// gpsTracker exists only from this point on. queryAlerts uses it without a null check, so
		// alert queries must come after it.
		gpsTracker = new ReceiverManager();
		if (!Settings.isBlackBerry) {
			playerThread = new QueuedSoundPlayer();
			playerThread.start();
		}
		mapController.setRunning(true);

		updateCommands();
		setCommandListener(this);

		// ready is set before show and the redraw for two reasons: paint shows the splash until
		// ready, and requestRedraw drops requests while the canvas is not current.
		ready = true;
		show();
		requestRedraw(REDRAW_FLAG_FULL);
	}

	/**
	 * Does nothing while Settings.paused is set.
	 */
	public final void show() {
		if (!Settings.paused) {
			Display.getDisplay(Dranobex.instance).setCurrent(this);
		}
	}

	/**
	 * Matches the soft commands to the mode. Report mode offers Report and Cancel, an open menu
	 * offers OK and Cancel, and normal mode restores the full list with the one GPS toggle that
	 * matches Settings.gpsOn. Call it after every change of reportingTrap or activeMenu.
	 */
	private void updateCommands() {
		if (reportingTrap) {
			removeCommand(findMeCommand);
			try {
				removeCommand(enableGpsCommand);
			} catch (Exception e) {
			}
			try {
				removeCommand(disableGpsCommand);
			} catch (Exception e) {
			}
			removeCommand(reportTrapCommand);
			removeCommand(soundThemesCommand);
			removeCommand(mapTypeCommand);
			removeCommand(settingsCommand);
			removeCommand(helpCommand);
			removeCommand(aboutCommand);
			if (Settings.isBlackBerry) {
				removeCommand(switchAppCommand);
			}
			removeCommand(exitCommand);

			addCommand(reportCommand);
			addCommand(cancelCommand);
		} else if (activeMenu != null) {
			removeCommand(findMeCommand);
			try {
				removeCommand(enableGpsCommand);
			} catch (Exception e) {
			}
			try {
				removeCommand(disableGpsCommand);
			} catch (Exception e) {
			}
			removeCommand(reportTrapCommand);
			removeCommand(soundThemesCommand);
			removeCommand(mapTypeCommand);
			removeCommand(settingsCommand);
			removeCommand(helpCommand);
			removeCommand(aboutCommand);
			if (Settings.isBlackBerry) {
				removeCommand(switchAppCommand);
			}
			removeCommand(exitCommand);

			addCommand(okCommand);
			addCommand(cancelCommand);
		} else {
			try {
				removeCommand(reportCommand);
			} catch (Exception e) {
			}
			try {
				removeCommand(okCommand);
			} catch (Exception e) {
			}
			try {
				removeCommand(cancelCommand);
			} catch (Exception e) {
			}

			addCommand(findMeCommand);
			// With false it only swaps the toggle, without asking the tracker for an update.
			updateGpsCommand(false);
			addCommand(reportTrapCommand);
			addCommand(soundThemesCommand);
			addCommand(mapTypeCommand);
			addCommand(settingsCommand);
			addCommand(helpCommand);
			addCommand(aboutCommand);
			if (Settings.isBlackBerry) {
				addCommand(switchAppCommand);
			}
			addCommand(exitCommand);
		}
	}

	/**
	 * Removes both toggles and then adds the one matching the current state, so only one is shown.
	 * With restart set and GPS on, it also asks the tracker for a fresh position.
	 */
	public final void updateGpsCommand(boolean restart) {
		try {
			removeCommand(enableGpsCommand);
		} catch (Exception e) {
		}
		try {
			removeCommand(disableGpsCommand);
		} catch (Exception e) {
		}
		addCommand(Settings.gpsOn ? disableGpsCommand : enableGpsCommand);
		if (Settings.gpsOn && restart) {
			gpsTracker.requestUpdate();
		}
	}

	/**
	 * Layers are drawn in this order: the map buffer, then the GPS marker or a status label, then
	 * the touch controls, and finally the report icon and the menu on top.
	 */
	public final void paint(Graphics g) {
		try {
			// show splash while starting up
			if (!ready) {
				if (splashImage != null) {
					g.setColor(0xFFFFFF);
					g.setClip(0, 0, getWidth(), getHeight());
					g.fillRect(0, 0, getWidth(), getHeight());
					g.drawImage(splashImage, (getWidth() -
							splashImage.getWidth()) / 2, (getHeight() -
							splashImage.getHeight()) / 2, Graphics.TOP
							| Graphics.LEFT);
				}
				return;
			}
			// Mask 15 covers FULL, ALERTS, MENU and bit 0x02. With only the GPS flag pending,
			// redrawFlags is 0x10 and 0x10 & 15 is 0, so the old buffer is reused. Flags are
			// cleared before rendering, so a request arriving during the render triggers another
			// pass.
			if (isRedrawPending(15)) {
				clearRedrawFlags();
				backGraphics.setClip(0, 0, viewWidth, viewHeight);
				mapView.paint(backGraphics);
			}

			g.setClip(0, 0, viewWidth, viewHeight);
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

			// Exceptions act as the no-fix path here: GPS off, no marker or no target all fall
			// into the catch, which shows a status label instead of the marker.
			if (Settings.serviceActive) {
				try {
					if (!Settings.gpsOn) throw new Exception();
					GpsMarker m = gpsTracker.getLastPosition();
					// wait until location is obtained
					if (m == null || m.target == null) throw new Exception();
					m.draw(g, viewWidth, viewHeight);
					locationReady = true;
				} catch (Exception e2) {
					if (!reportingTrap) {
						if (!Settings.gpsOn) {
							drawStatusLabel(g, "GPS disabled");
						} else if (gpsTracker.activeIndex < 0) {
							drawStatusLabel(g, "GPS not configured");
						} else if (!geocoded) {
							drawStatusLabel(g, "Searching for location...");
						}
						// With GPS on and no geocode yet, a tap or key hint is shown and
						// locationReady goes false, which makes keyAt watch the hint area.
						if (Settings.gpsOn && !geocoded) {
							locationReady = false;
							if (hasPointerEvents) {
								drawHintLabel(g,
										"Click here to set location manually");
							} else {
								drawHintLabel(g,
								"Press \"0\" to set location manually");
							}
						} else {
							locationReady = true;
						}
					}
				}
			}

			// The controls extend into the bottom inset, so the clip is widened for them alone and
			// narrowed again afterwards.
			g.setClip(0, 0, viewWidth, viewHeight + bottomInset);
			drawControls(g);

			g.setClip(0, 0, viewWidth, viewHeight);
			if (reportingTrap) {
				drawStatusLabel(g, "Report trap here:");
				// Uses the first colour entry of the selected type. The icon's bottom edge sits on
				// the viewport centre, so it stands on the crosshair.
				g.drawImage(largeIcons[selectedTrapType * TrapPoint.colorCount],
						viewWidth / 2 - largeIconWidth / 2,
						viewHeight / 2 - largeIconHeight, Graphics.TOP |
						Graphics.LEFT);
			}

			if (activeMenu == null) {
				return;
			}
			activeMenu.paint(g);
		} catch (Exception e) {
			ErrorLog2.logException(e, false, "Exception in paint");
		}
	}

	/**
	 * With pointer events it draws the tiled bar, two 65-pixel centre buttons and two 38-pixel
	 * arrows 9 pixels from each edge; keyAt tests the same ranges. With viewWidth 240 the buttons
	 * span 55..119 and 120..184, and the arrows span 9..46 and 193..230.
	 */
	private void drawControls(Graphics g) {
		if (hasPointerEvents) {
			int y = viewHeight;
			for (int x = 0; x < viewWidth; x += 16) {
				g.drawImage(barTile, x, y, Graphics.TOP | Graphics.LEFT);
			}
			// The buttons sit 6 pixels below the top edge of the bar.
			y += 21 - 15;
			g.drawImage(leftTouchButton, viewWidth / 2 - 65, y,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(rightTouchButton, viewWidth / 2, y,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(leftArrow, 9, y,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(rightArrow, viewWidth - 9 - 38, y,
					Graphics.TOP | Graphics.LEFT);

			// The report button appears only in normal mode; keyAt checks the same condition
			// before treating a tap there as a report.
			if (!reportingTrap && activeMenu == null) {
				y = viewHeight - reportButtonHeight -
						reportLabelGap;
				g.drawImage(reportButton, (viewWidth - reportButtonWidth) / 2, y,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		// The logo is hidden while a menu is open.
		if (activeMenu == null) {
			g.drawImage(logo, (viewWidth - logoWidth) / 2, 2,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Centres the text on a light yellow box sized to it, just below the logo at logoHeight + 5.
	 */
	private void drawStatusLabel(Graphics g, String s) {
		int textWidth = font.stringWidth(s);
		int textHeight = font.getHeight();
		int x = (viewWidth - textWidth) / 2;
		int y = logoHeight + 5;
		g.setFont(font);
		g.setColor(0xFFFFC0);
		g.fillRect(x, y, textWidth, textHeight);
		g.setColor(0x000000);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws one line below the status label and records a hit box that starts at the status line
	 * and is two lines tall, so a tap on either line counts. With logoHeight 30 and font height
	 * 12, the text sits at y 47 and the box covers 35 to 58.
	 */
	private void drawHintLabel(Graphics g, String s) {
		int textWidth = font.stringWidth(s);
		int textHeight = font.getHeight();
		int x = (viewWidth - textWidth) / 2;
		int y = logoHeight + 5 + textHeight;
		g.setFont(font);
		g.setColor(0xFFFFC0);
		g.fillRect(x, y, textWidth, textHeight);
		g.setColor(0x000000);
		hintX = x;
		hintY = y - textHeight;
		hintWidth = textWidth;
		hintHeight = textHeight * 2;
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Asks the tracker for a position. If a fix was already seen, the map re-centres on it;
	 * otherwise the manual location prompt opens.
	 */
	private void locateMe() {
		gpsTracker.requestUpdate();
		if (centerTarget != null) {
			mapView.centerOn(centerTarget);
			return;
		}
		LocationPrompt.getInstance().show(null);
	}

	// key actions from KeyMap: 0 up, 1 down, 2 left, 3 right, 6 select
	public final void keyPressed(int keyCode) {
		// In report mode only select matters, acting as Report, and other keys fall through to the
		// map. With a menu open, arrows move the selection (left/right when horizontal, up/down
		// when stacked), select runs the entry and every other key is swallowed.
		if (!ready) {
			return;
		}
		int action = keyMapper.lookup(keyCode);

		if (reportingTrap) {
			// Any key pressed while reporting stops the map from following GPS.
			Settings.followGps = false;

			if (action == 6) {
				commandAction(reportCommand, this);
				return;
			}
		} else if (activeMenu != null) {
			Settings.followGps = false;

			if (action == 2 && activeMenu.isHorizontal() ||
					action == 0 && activeMenu.isStacked()) {
				activeMenu.selectPrevious();
				requestRedraw(REDRAW_FLAG_MENU);
				return;
			} else if (action == 3 && activeMenu.isHorizontal() ||
					action == 1 && activeMenu.isStacked()) {
				activeMenu.selectNext();
				requestRedraw(REDRAW_FLAG_MENU);
				return;
			} else if (action == 6) {
				handleMenuAction(activeMenu.selected);
				return;
			} else {
				return;
			}
		} else {
			// check for shortcut keys
			if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM7) {
				startReport(keyCode - Canvas.KEY_NUM1);
				return;
			}
			if (keyCode == 'w') {
				startReport(0);
				return;
			}
			if (keyCode == 'e') {
				startReport(1);
				return;
			}
			if (keyCode == 'r') {
				startReport(2);
				return;
			}
			if (keyCode == 's') {
				startReport(3);
				return;
			}
			if (keyCode == 'd') {
				startReport(4);
				return;
			}
			if (keyCode == 'f') {
				startReport(5);
				return;
			}
			if (keyCode == 'z') {
				startReport(6);
				return;
			}
			// 0 or l locates, 9 or c toggles sound, and 8 opens the log form; the arrows of the
			// touch bar send 0 and 9 through keyAt.
			if (keyCode == Canvas.KEY_NUM0 || keyCode == 'l') {
				locateMe();
				return;
			}
			if (keyCode == Canvas.KEY_NUM9 || keyCode == 'c') {
				Settings.playSound = !Settings.playSound;
				return;
			}
			if (keyCode == Canvas.KEY_NUM8) {
				commandAction(LogForm.SHOW_LOG_COMMAND, this);
				return;
			}
		}

		if (KeyMap.isPanAction(action)) {
			Settings.followGps = false;
		}

		// A select that reaches here comes only from normal mode and opens the menu of the trap
		// under the crosshair; other keys go to the map.
		if (mapView != null) {
			if (action == 6) {
				selectTrapAtLocation(null);
			} else {
				mapView.handleKey(keyCode);
			}
		}
		// After a zoom, the GPS marker's position is recomputed for the new scale.
		if (KeyMap.isZoomAction(action)) {
			GpsMarker m = gpsTracker.getLastPosition();
			if (Settings.gpsOn && m != null) {
				m.updatePosition();
			}
		}
	}

	/**
	 * Closes the strip before acting, so anything the action opens or forwards runs in normal
	 * mode. This matters for kind 3: keyPressed then takes the shortcut branch, so type code 1
	 * sends KEY_NUM2 and starts a report of type 1.
	 */
	private void handleMenuAction(int index) {
		int type = activeMenu.kind;
		activeMenu = null;
		updateCommands();
		requestRedraw(REDRAW_FLAG_MENU);
		// decide what the options mean, based on the
		// type of options menu
		if (type == 1) {
			// trap menu
			switch (index) {
			case 0:
				trapActionHandler.showTrap(selectedTrap);
				break;
			case 1:
				// vote up
				if (Settings.hasCredentials) {
					MainCanvas.instance.requestQueue.enqueue(
							voteRequest(true));
				} else {
					MainCanvas.requireLogin();
				}
				break;
			case 2:
				// vote down
				if (Settings.hasCredentials) {
					MainCanvas.instance.requestQueue.enqueue(
							voteRequest(false));
				} else {
					MainCanvas.requireLogin();
				}
				break;
			}
		} else if (type == 2) {
			// yes / no prompt for reporting
			if (index == 0) {
				MainCanvas.instance.requestQueue.enqueue(
						trapQueryRequest(selectedTrapType));
			}
		} else if (type == 3) {
			// trap type menu
			if (index < TrapPoint.typeCount) {
				keyPressed(Canvas.KEY_NUM1 + TrapPoint.typeCodes[index]);
			}
		}
	}

	/**
	 * Called when a key is released. Only used for stopping scrolling.
	 */
	public final void keyReleased(int keyCode) {
		if (!ready) {
			return;
		}
		int action = keyMapper.lookup(keyCode);
		// Keys consumed by keyPressed return here too, so releasing a shortcut or menu key does
		// not stop a scroll that keyPressed never began.
		if (reportingTrap && action == 6) {
			return;
		} else if (activeMenu != null &&
				(action == 6 || action == 2 || action == 0 ||
				action == 3 || action == 1)) {
			// don't stop the scrolling if performing these actions
			return;
		} else if (!reportingTrap && 
				(keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM7 ||
				keyCode == 'w' || keyCode == 'e' || keyCode == 'r' ||
				keyCode == 's' || keyCode == 'd' || keyCode == 'f' ||
				keyCode == 'z' || keyCode == Canvas.KEY_NUM0 ||
				keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM9 ||
				keyCode == 'l' || keyCode == 'c')) {
			return;
		}
		// Select never starts scrolling, so its release is not forwarded to the map.
		if (mapView != null && action != 6) {
			mapView.stopScrolling();
		}
	}

	/**
	 * Called when a keyboard key is repeated.
	 */
	public final void keyRepeated(int keyCode) {
		if (!ready) {
			return;
		}
		int action = keyMapper.lookup(keyCode);
		// Uses the same exclusions as keyReleased, so only keys that reached the map are repeated
		// as hold events.
		if (reportingTrap && action == 6) {
			return;
		} else if (activeMenu != null &&
				(action == 6 || action == 2 || action == 0 ||
				action == 3 || action == 1)) {
			return;
		} else if (!reportingTrap && 
				(keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM7 ||
				keyCode == 'w' || keyCode == 'e' || keyCode == 'r' ||
				keyCode == 's' || keyCode == 'd' || keyCode == 'f' ||
				keyCode == 'z' || keyCode == Canvas.KEY_NUM0 ||
				keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM9 ||
				keyCode == 'l' || keyCode == 'c')) {
			return;
		}
		if (mapView != null && action != 6) {
			mapView.onHold(keyCode);
		}
	}

	public final void pointerDragged(int x, int y) {
		if (!ready) return;
		// Moves under 10 pixels on both axes from the press point count as jitter and are ignored.
		if (Math.abs(x - pressX) < 10 && Math.abs(y - pressY) < 10) {
			return;
		}
		switch (pointerAction) {
		case -3:
			// scrolling the menu
			dragging = true;
			// Scrolls by the change since the last event, then moves pressY so the next call sees
			// only the new change; the selection follows the pointer.
			activeMenu.scrollBy(pressY - y);
			pressY = y;
			activeMenu.indexAt(x, y);
			repaint();
			break;
		case -1:
			// dragging the map
			if (!dragging) {
				if (mapView != null) {
					mapView.onPress(pressX, pressY);
				}
				dragging = true;
			}
			if (!reportingTrap && activeMenu == null) {
				Settings.followGps = false;
			}
			if (mapView != null) {
				mapView.onDrag(x, y);
			}
			break;
		}
	}

	/**
	 * Records the press point for drag checks, then classifies the touch once. A positive code is
	 * handled at once as that key press.
	 */
	public final void pointerPressed(int x, int y) {
		if (!ready) return;
		pressX = x;
		pressY = y;
		dragging = false;
		if (pointerAction != 0) return; // ignore a second tap
		pointerAction = keyAt(x, y);
		if (pointerAction > 0) {
			keyPressed(pointerAction);
		} else if (activeMenu != null && pointerAction == -3) {
			activeMenu.indexAt(x, y);
		}
	}

	/**
	 * Ends the touch. Bar buttons release their key (not while reporting), a menu tap without a
	 * drag runs the entry under the pointer, a map drag is released, and in report mode a tap on
	 * the large icon reports. pointerAction is reset at the end so the next press is classified
	 * anew.
	 */
	public final void pointerReleased(int x, int y) {
		if (!ready) return;
		if (pointerAction > 0 && !reportingTrap) {
			keyReleased(pointerAction);
		} else if (activeMenu != null) {
			if (pointerAction == -3) {
				if (!dragging) {
					int index = activeMenu.indexAt(x, y);
					if (index >= 0) {
						handleMenuAction(index);
					}
				}
			}
		} else {
			if (mapView != null && pointerAction == -1) {
				if (dragging) {
					mapView.onRelease(x, y);
				} else if (reportingTrap &&
					Math.abs(x - viewWidth / 2) < largeIconWidth / 2 &&
					Math.abs(y - viewHeight / 2 + largeIconHeight / 2) <
							largeIconHeight / 2) {
					commandAction(reportCommand, this);
				}
			}
		}
		pointerAction = 0;
	}

	/**
	 * Maps a tap to a key code (positive), 0 when handled,
	 * -1 for the map, -2 for a non-trap item and -3 for the menu.
	 */
	private int keyAt(int x, int y) {
		if (activeMenu != null) {
			return -3;
		} else if (y >= viewHeight) {
			if (x >= viewWidth / 2 - 65 && x < viewWidth / 2) {
				return Canvas.KEY_POUND;
			} else if (x >= viewWidth / 2 && x < viewWidth / 2 + 65) {
				return Canvas.KEY_STAR;
			} else if (x >= 9 && x < 47) {
				return Canvas.KEY_NUM0;
			} else if (x >= viewWidth - 9 - 38 && x < viewWidth - 9) {
				return Canvas.KEY_NUM9;
			} else {
				return 0;
			}
		}
		// The hint area counts only while locationReady is false; the stored box keeps the
		// coordinates from the last paint.
		if (!locationReady && y >= hintY && y < hintY + hintHeight &&
				x >= hintX && x < hintX + hintWidth) {
			return Canvas.KEY_NUM0;
		}
		// The hit box matches where drawControls drew the report button. A tap opens the type
		// strip (kind 3), sized to include the bottom bar, or the login screen when there are no
		// credentials.
		int reportY = viewHeight - reportButtonHeight -
				reportLabelGap;
		int reportX = (viewWidth - reportButtonWidth) / 2;
		if (!reportingTrap && activeMenu == null && y >= reportY &&
				y < reportY + reportButtonHeight && x >= reportX &&
				x < reportX + reportButtonWidth) {
			if (Settings.hasCredentials) {
				Settings.followGps = false;
				activeMenu = new OptionStrip(3, 2, reportIcons,
						null, viewWidth, viewHeight + bottomInset);
				updateCommands();
				requestRedraw(REDRAW_FLAG_MENU);
			} else {
				requireLogin();
			}
			return 0;
		}
		// Trap taps are ignored in report mode, so a tap there can still reach the report icon
		// check on release.
		MapItem mi = findTrapAt(x, y);
		if (mi != null && !reportingTrap) {
			Settings.followGps = false;
			if (mi instanceof TrapPoint) {
				selectTrap(mi);
				return 0;
			}
			return -2;
		}
		// -1 lets the drag and release handlers treat the touch as a map gesture.
		return -1;
	}

	/**
	 * Opens the trap menu (kind 1) with info and vote icons and switches the commands to OK and
	 * Cancel.
	 */
	private void selectTrap(MapItem mi) {
		Settings.followGps = false;
		selectedTrap = (TrapPoint) mi;
		activeMenu = new OptionStrip(1, 0, menuIcons, null, viewWidth, viewHeight);
		updateCommands();
		requestRedraw(REDRAW_FLAG_MENU);
	}

	/**
	 * Besides soft commands, keyPressed and pointerReleased call this directly with reportCommand
	 * and LogForm.SHOW_LOG_COMMAND.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == findMeCommand) {
			locateMe();
			return;
		} else if (c == mapTypeCommand) {
			// show the map type screen
			new MapTypeForm().show();
			return;
		} else if (c == soundThemesCommand) {
			// show the user theme list
			new SoundThemeMenu().showThemes(themeList);
			return;
		} else if (c == reportTrapCommand) {
			if (Settings.hasCredentials) {
				Settings.followGps = false;
				activeMenu = new OptionStrip(3, 2, reportIcons,
						null, viewWidth, viewHeight + bottomInset);
				updateCommands();
				requestRedraw(REDRAW_FLAG_MENU);
				return;
			} else {
				requireLogin();
				return;
			}
		} else if (c == settingsCommand) {
			new SettingsScreen().show();
			return;
		} else if (c == helpCommand) {
			new HelpScreen(this).showHelp();
			return;
		} else if (c == aboutCommand) {
			new AboutScreen().show();
			return;
		} else if (c == switchAppCommand) {
			Dranobex.instance.pauseApp();
			return;
		} else if (c == exitCommand) {
			try {
				Dranobex.instance.destroyApp(true);
			} catch (MIDletStateChangeException e) {
			}
			return;
		} else if (c == LogForm.SHOW_LOG_COMMAND) {
			Display.getDisplay(Dranobex.instance).setCurrent(new LogForm(
					mapView, Dranobex.instance, this));
			return;
		} else if (c == enableGpsCommand || c == disableGpsCommand) {
			// turn tracking on or off
			Settings.gpsOn = !Settings.gpsOn;
			updateGpsCommand(true);
			refreshView(false);
			return;
		} else if (c == reportCommand) {
			// Report leaves report mode and opens the yes/no strip (kind 2); the request is sent
			// only if its first entry is chosen.
			if (reportingTrap) {
				reportingTrap = false;
				activeMenu = new OptionStrip(2, 0, reportOptionIcons,
						null, viewWidth, viewHeight);
				updateCommands();
				requestRedraw(REDRAW_FLAG_MENU);
			}
		} else if (c == cancelCommand) {
			// Cancel closes whichever of report mode or the open menu is active, and restores the
			// normal commands.
			if (reportingTrap) {
				reportingTrap = false;
				updateCommands();
				requestRedraw(REDRAW_FLAG_MENU);
			} else if (activeMenu != null) {
				activeMenu = null;
				updateCommands();
				requestRedraw(REDRAW_FLAG_MENU);
			}
		} else if (c == okCommand) {
			if (activeMenu != null) {
				// OK forwards key code 8 through keyPressed, so its effect is whatever action
				// KeyMap.lookup gives that code.
				keyPressed(8);
			}
		}
	}

	/**
	 * Selects the trap under the centre of the screen and shows its menu.
	 */
	public final void selectTrapAtLocation(GeoPoint location) {
		// Acts only in normal mode, and an item that is not a TrapPoint is ignored.
		if (!reportingTrap && activeMenu == null) {
			MapItem mi = findTrapAtCenter();
			if (mi == null) {
				return;
			}
			if (mi instanceof TrapPoint) {
				selectTrap(mi);
			}
		}
	}

	/**
	 * Converts the map centre to pixel coordinates at the current zoom, then shifts it by the
	 * tap's offset from the viewport centre. It tests each trap's icon box, moved by its icon
	 * offset, and returns the first hit in array order, or null.
	 */
	private MapItem findTrapAt(int x, int y) {
		int zoom = mapView.getZoom();
		GeoPoint here = mapView.getCurrentLocation();
		IntPoint3 ip = mapView.zoomLevel.toPoint(MiscUtils.toMicroPoint(
				here), zoom);
		ip.x += x - viewWidth / 2;
		ip.y += y - viewHeight / 2;
		for (int i = 0; i < traps.length; i++) {
			if (traps[i] == null) {
				continue;
			}
			GeoPoint trapLocation = traps[i].location;
			IntPoint3 trapPoint = mapView.zoomLevel.toPoint(MiscUtils.toMicroPoint(
					trapLocation), zoom);
			int w = traps[i].getWidth();
			int h = traps[i].getHeight();
			if (Math.abs(trapPoint.x - ip.x -
					(traps[i].getOffsetX() - w / 2)) < w / 2 &&
					Math.abs(trapPoint.y - ip.y -
					(traps[i].getOffsetY() - h / 2)) < h / 2) {
				return traps[i];
			}
		}
		return null;
	}

	private MapItem findTrapAtCenter() {
		return findTrapAt(viewWidth / 2, viewHeight / 2);
	}

	/**
	 * force clears lastLocation, so the distance test in queryAlerts passes and a new list is
	 * requested whenever a target exists.
	 */
	public final void refresh(boolean force) {
		if (force) {
			lastLocation = null;
		}
		queryAlerts();
	}

	public final void queryAlerts() {
		// Skipped during the intro and while a menu or report is open.
		if (Settings.showIntro) {
			return;
		}
		if (!reportingTrap && activeMenu == null) {
			GpsMarker m = gpsTracker.getLastPosition();
			GeoPoint gpsLocation = null;
			if (Settings.gpsOn && m != null) {
				gpsLocation = m.target;
				m.updatePosition();
			}
			// use the map centre unless the GPS position is close to it
			boolean useMap = gpsLocation == null ||
					MiscUtils.convertDistance(GeoPoint.distance(gpsLocation,
					mapView.getCurrentLocation()), Settings.metricUnits) >=
					Settings.displayRange / 2.0;
			GeoPoint target = useMap ? mapView.getCurrentLocation() : gpsLocation;
			// A new list is requested only after moving half of alertRadius from the last query
			// point; with alertRadius 4 that is 2 units. When a fix is known, its position and
			// time are reported as well.
			if (target != null && (lastLocation == null ||
					MiscUtils.convertDistance(GeoPoint.distance(target, lastLocation),
					Settings.metricUnits) >= alertRadius / 2.0)) {
				lastLocation = target;
				requestQueue.enqueueOrReplace(alertRequest(), false);
				if (gpsLocation != null) {
					requestQueue.enqueueOrReplace(iAmHereRequest(gpsLocation,
							System.currentTimeMillis()), false);
				}
				requestRedraw(REDRAW_FLAG_ALERTS);
			}
		}
	}

	/**
	 * Asks for an alert-level redraw, which re-renders the map buffer on the next paint.
	 */
	public final void repaintAlerts(boolean force) {
		requestRedraw(REDRAW_FLAG_ALERTS);
	}

	/**
	 * Requests are dropped while another screen is current. Before ready, GPS-flagged requests are
	 * dropped, while other flags still accumulate and trigger a repaint that shows the splash.
	 */
	public final synchronized void requestRedraw(int flags) {
		// ignore request if not on top.
		if (Display.getDisplay(Dranobex.instance).getCurrent() != this) {
			return;
		}
		if (ready || (flags & REDRAW_FLAG_GPS) == 0) {
			redrawFlags |= flags;
			repaint();
		}
	}

	private synchronized boolean isRedrawPending(int flag) {
		if ((redrawFlags & flag) != 0) {
			return true;
		}
		return false;
	}

	private synchronized void clearRedrawFlags() {
		redrawFlags = 0;
	}

	public final void onDownloaded(String url, byte[][] content) {
		try {
			// Dispatches on the request URL, with the body taken as the first byte array decoded
			// as UTF-8. Any exception is logged and the answer is discarded.
			String response = MiscUtils.fromUtf8(content[0]);
			if (url.equals("http://www.roadwatch.example/api/alrtserv.php")) {
				TrapPoint[] newTraps = parseTrapList(response);
				// Old markers are removed before the array is swapped, so the map never holds both
				// lists; the alert player gets the same array.
				mapView.removeMarkers(traps);
				traps = newTraps;
				mapView.addMarkers(traps);
				alertPlayer.setTraps(traps);
				try {
					// Alert state is refreshed only with GPS on and a receiver active.
					if (!Settings.gpsOn || gpsTracker.activeIndex < 0) {
						return;
					}
					updateAlertView();
				} catch (Exception e) {
					ErrorLog2.logException(e, false,
							"Unable to check alerts");
				}
			} else if (url.equals("http://www.roadwatch.example/api/version.php")) {
				String status = MiscUtils.extractTag(response, "status");
				if (status.equalsIgnoreCase("Error")) {
					handleError(url, MiscUtils.extractTag(response, "error"));
					return;
				} else if (!status.equalsIgnoreCase("OK")) {
					ErrorLog2.logError("Invalid response from server: " + status);
					return;
				}
				String version = MiscUtils.extractTag(response, "version");
				// An empty stored version skips the check. Otherwise the notice appears when the
				// server string is greater by String.compareTo.
				if (Settings.version.length() > 0 && version.compareTo(
						Settings.version) > 0) {
					String date = MiscUtils.extractTag(response, "date");
					UpdateNotifier.getInstance().showUpdateNotice(version,
							date);
				}
			} else if (url.equals("http://www.roadwatch.example/api/themes.php")) {
				String status = MiscUtils.extractTag(response, "status");
				if (status.equalsIgnoreCase("Error")) {
					handleError(url, MiscUtils.extractTag(response, "error"));
					return;
				} else if (!status.equalsIgnoreCase("OK")) {
					ErrorLog2.logError("Invalid response from server: " + status);
					return;
				}
				themeList.parseThemes(response);
				int count = themeList.getCount();
				// themeFound starts true when no theme is active, so the loop then only validates;
				// validateTheme runs for every listed theme either way.
				boolean themeFound = SoundThemeManager.theme == null;
				for (int i = 0; i < count; i++) {
					Theme theme = themeList.getTheme(i);
					boolean exists = SoundThemeManager.validateTheme(theme);
					if (!themeFound && theme.getName().equals(
							SoundThemeManager.theme.getName())) {
						themeFound = true;
						// If the active theme is listed but fails validation, it is applied again
						// through the same path as the Use Theme command.
						if (!exists) {
							new ThemeCommandListener(this, theme).
									handleCommand(useThemeCommand, false);
						}
					}
				}
				// If the active theme is not in the list, it is deleted and the default is loaded
				// and activated.
				if (!themeFound) {
					// theme is no longer listed, change back to default.
					SoundThemeManager.deleteTheme(SoundThemeManager.theme);
					SoundThemeManager.loadTheme(null);
					SoundThemeManager.activateTheme(null);
				}
			} else if (url.equals("http://www.roadwatch.example/api/geocode.php")) {
				// An answer that arrives after the user cancelled is dropped.
				if (Settings.requestCancelled) {
					return;
				}
				String status = MiscUtils.extractTag(response, "status");
				if (status.equalsIgnoreCase("Error")) {
					handleError(url, MiscUtils.extractTag(response, "error"));
					return;
				} else if (!status.equalsIgnoreCase("OK")) {
					ErrorLog2.logError("Invalid response from server: " + status);
					handleError(url, MiscUtils.extractTag(response, "error"));
					return;
				}
				String err = applyGeocode(response);
				if (err != null) {
					handleError(url, err);
					return;
				}
				// Marks the location as known, which removes the searching label and the manual
				// hint from paint.
				geocoded = true;
				if (Settings.isBlackBerry) {
					Settings.platformHandler.closeWaitDialog();
					return;
				}
				Display.getDisplay(Dranobex.instance).setCurrent(this);
			} else if (url.equals("http://www.roadwatch.example/api/trapserv.php") ||
					url.equals("http://www.roadwatch.example/api/deltrap.php") ||
					url.equals("http://www.roadwatch.example/api/vote.php")) {
				String status = MiscUtils.extractTag(response, "status");
				if (status.equalsIgnoreCase("Error")) {
					String error = MiscUtils.extractTag(response, "error");
					// The server's short code BAD is replaced with a readable message before it is
					// shown.
					if (error.equals("BAD")) {
						error = "You must be logged in";
					}
					handleError(url, error);
					return;
				} else if (!status.equalsIgnoreCase("OK")) {
					ErrorLog2.logError("Invalid response from server: " + status);
					return;
				}
				// A successful report, delete or vote forces a new trap list, so the change shows
				// on the map.
				refresh(true);
			} else if (url.equals("http://www.roadwatch.example/api/signup.php")) {
				if (Settings.requestCancelled) {
					return;
				}
				String status = MiscUtils.extractTag(response, "status");
				if (status.equalsIgnoreCase("Error")) {
					handleError(url, MiscUtils.extractTag(response, "error"));
					return;
				} else if (!status.startsWith("OK")) {
					ErrorLog2.logError("Invalid response from server: " + status);
					handleError(url, MiscUtils.extractTag(response, "error"));
					return;
				}
				SignupConfirmScreen.getInstance().show();
			} else if (url.equals("http://www.roadwatch.example/api/checkLogin.php")) {
				if (Settings.requestCancelled) {
					return;
				}
				String status = MiscUtils.extractTag(response, "status");
				if (status.equalsIgnoreCase("Error")) {
					handleError(url, MiscUtils.extractTag(response, "error"));
					return;
				} else if (!status.startsWith("OK")) {
					ErrorLog2.logError("Invalid response from server: " + status);
					handleError(url, MiscUtils.extractTag(response, "error"));
					return;
				}
				// Credentials count as valid only from here, since buildLoginRequest cleared the
				// flag when the request was built.
				Settings.hasCredentials = true;
				saveLastLocation();
				Settings.saveSettings();
				refresh(true);
				if (Settings.isBlackBerry) {
					Settings.platformHandler.closeWaitDialog();
				}
				Display.getDisplay(Dranobex.instance).setCurrent(this);
			}
		} catch (Exception e) {
			ErrorLog2.logException(e, false, "Exception at notifyDownloaded");
		}
	}

	/**
	 * A failed alert list only clears lastLocation, so the next queryAlerts retries. Every other
	 * failure goes through handleError as a network error.
	 */
	public final void onDownloadError(String url) {
		if (url.equals("http://www.roadwatch.example/api/alrtserv.php")) {
			lastLocation = null;
		} else {
			handleError(url, "Network error");
		}
	}

	/**
	 * Maps a failed request to a reaction by URL. Version and theme failures are only logged, and
	 * geocode, signup and login failures are dropped when the user has cancelled.
	 */
	private void handleError(String url, String reason) {
		ErrorLog2.logDebug("Handling error " + reason);
		if (url.equals("http://www.roadwatch.example/api/alrtserv.php")) {
			if (reason.equalsIgnoreCase("Not authorized") ||
					reason.equalsIgnoreCase("BAD")) {
				Settings.hasCredentials = false;
				LoginForm.getInstance().show("Bad username and/or password.");
			} else if (!reason.equalsIgnoreCase("Invalid request")) {
				lastLocation = null;
			}
		} else if (url.equals("http://www.roadwatch.example/api/trapserv.php")) {
			showMessage("Error reporting trap: " + reason);
		} else if (url.equals("http://www.roadwatch.example/api/version.php")) {
			ErrorLog2.logError("Error checking for updates, continuing.");
		} else if (url.equals("http://www.roadwatch.example/api/themes.php")) {
			ErrorLog2.logError("Error listing themes, continuing.");
		} else if (url.equals("http://www.roadwatch.example/api/geocode.php")) {
			if (Settings.requestCancelled) {
				return;
			}
			LocationPrompt.getInstance().show(reason);
		} else if (url.equals("http://www.roadwatch.example/api/deltrap.php")) {
			showMessage("Error deleting trap: " + reason);
		} else if (url.equals("http://www.roadwatch.example/api/vote.php")) {
			showMessage("Error voting for trap: " + reason);
		} else if (url.equals("http://www.roadwatch.example/api/signup.php")) {
			if (Settings.requestCancelled) {
				return;
			}
			SignupScreen.getInstance().showForm(reason);
		} else if (url.equals("http://www.roadwatch.example/api/checkLogin.php")) {
			if (Settings.requestCancelled) {
				return;
			}
			// An unconfirmed account goes to the confirmation screen; bad credentials and other
			// errors reopen the login form with a message.
			if (reason.equalsIgnoreCase("UNCONFCODE")) {
				SignupConfirmScreen.getInstance().show();
			} else if (reason.equalsIgnoreCase("Not authorized") ||
					reason.equalsIgnoreCase("BAD")) {
				LoginForm.getInstance().show("Bad username and/or password.");
			} else {
				LoginForm.getInstance().show("Server reported error: " + reason);
			}
		}
	}

	/**
	 * Parses one marker element. If id, lat or lng fails to parse it throws, which stops
	 * parseTrapList; a bad or out-of-range typeid returns null and the marker is skipped. A bad
	 * num counts as confidence 0, and optional text fields default to empty, or null for lvote.
	 */
	private TrapPoint parseTrap(String s) throws Exception {
		int id = Integer.parseInt(MiscUtils.extractTag(s, "id").trim());
		double lat = Double.parseDouble(MiscUtils.extractTag(s, "lat").trim());
		double lng = Double.parseDouble(MiscUtils.extractTag(s, "lng").trim());
		GeoPoint gp = new GeoPoint(lng, lat);
		int type, confidence;
		try {
			type = Integer.parseInt(MiscUtils.extractTag(s, "typeid").trim());
		} catch (Exception e) {
			return null; // unsupported type
		}
		if (type < 0 || type >= TrapPoint.typeCount) {
			return null; // unsupported type
		}
		try {
			confidence = Integer.parseInt(MiscUtils.extractTag(s, "num").trim());
		} catch (Exception e) {
			confidence = 0;
		}

		// skip traps below the configured confidence level
		int sev = confidence >= 5 ? 2 : confidence >= 2 ? 1 : 0;
		if (Settings.trapMinConfidence[type] > sev) {
			return null;
		}

		String address = "";
		try {
			address = MiscUtils.extractTag(s, "address").trim();
		} catch (Exception e) {
		}
		String didVote = null;
		try {
			didVote = MiscUtils.extractTag(s, "lvote").trim();
		} catch (Exception e) {
		}
		String owner = "";
		try {
			owner = MiscUtils.extractTag(s, "ouname").trim();
		} catch (Exception e) {
		}
		String lastUser = "";
		try {
			lastUser = MiscUtils.extractTag(s, "luname").trim();
		} catch (Exception e) {
		}

		IconItem icon = new IconItem(getTrapIconIndex(type, confidence));
		return new TrapPoint(id, gp, type, confidence,
				address, didVote, owner, lastUser, icon);
	}

	/**
	 * Uses the same thresholds as the level in parseTrap: type 2 with confidence 6 gives 2 *
	 * colorCount + 2.
	 */
	private static int getTrapIconIndex(int type, int confidence) {
		int result = type * TrapPoint.colorCount;
		if (confidence >= 5) {
			result += 2;
		} else if (confidence >= 2) {
			result += 1;
		}
		return result;
	}

	/**
	 * Checks the status, then cuts out up to Settings.maxResults marker elements in order. An
	 * Error status is passed to handleError but markers are still parsed; any other non-OK or
	 * missing status returns NO_TRAPS.
	 */
	private TrapPoint[] parseTrapList(String str) {
		Vector trapsVector = new Vector();
		try {
			String status = MiscUtils.extractTag(str, "status");
			if (status.equalsIgnoreCase("Error")) {
				handleError("http://www.roadwatch.example/api/alrtserv.php",
						MiscUtils.extractTag(str, "error"));
			} else if (!status.equalsIgnoreCase("OK")) {
				throw new Exception();
			}
		} catch (Exception e) {
			ErrorLog2.logException(e, false, "Error at parsing status");
			return NO_TRAPS;
		}

		int position = 0;
		int trapStart;
		int trapEnd;
		// process every marker, one at a time.
		for (int placeCount = 0; placeCount < Settings.maxResults &&
				(trapStart = str.indexOf("<marker", position)) >= 0 &&
				(trapEnd = str.indexOf("</marker>", position)) >= 0; placeCount++) {
			String nodeStr = str.substring(trapStart, trapEnd + 9);
			position = trapEnd + 9;
			try {
				TrapPoint pendingTrap = parseTrap(nodeStr);
				if (pendingTrap != null) {
					// A trap already in the current list keeps its object, filled with the new
					// data by copyInto, so fields that copyInto leaves alone survive the refresh.
					int idx = MiscUtils.indexOf(traps, pendingTrap);
					if (idx >= 0) {
						TrapPoint loadedTrap = traps[idx];
						if (loadedTrap != null) {
							// keep the old trap, updated with the new data
							pendingTrap.copyInto(loadedTrap);
							trapsVector.addElement(loadedTrap);
						} else {
							trapsVector.addElement(pendingTrap);
						}
					} else {
						trapsVector.addElement(pendingTrap);
					}
				}
			} catch (Exception e) {
				ErrorLog2.logException(e, false, "Exception at parsing places");
				break;
			}
		}

		TrapPoint[] trapArray = new TrapPoint[trapsVector.size()];
		trapsVector.copyInto(trapArray);
		trapsVector.removeAllElements();
		// When the list has at least two traps, the distance to the last one caps the re-query
		// radius. With displayRange 10 and a last trap 4 away, alertRadius becomes 4.
		alertRadius = Settings.displayRange;
		if (trapArray.length > 1 && lastLocation != null) {
			GeoPoint gp = trapArray[trapArray.length - 1].location;
			double farthest = MiscUtils.convertDistance(GeoPoint.distance(
					lastLocation, gp), Settings.metricUnits);
			if (farthest < alertRadius) {
				alertRadius = farthest;
			}
		}
		return trapArray;
	}

	/**
	 * Centres the map on the returned point and forces a trap refresh. Returns null on success, or
	 * the error text when lat or lng cannot be read.
	 */
	private String applyGeocode(String str) {
		try {
			double lat = Double.parseDouble(MiscUtils.extractTag(str, "lat"));
			double lng = Double.parseDouble(MiscUtils.extractTag(str, "lng"));
			mapView.centerOn(new GeoPoint(lng, lat));
			refresh(true);
			return null;
		} catch (Exception e) {
			return "Unknown location";
		}
	}

	// Builds the AUTH xml section.
	public static String authXml() {
		if (Settings.hasCredentials) {
			return "<auth><key>YOUR_API_KEY</key><uname><![CDATA[" +
					Settings.userName + "]]></uname><hash>" +
					HashUtil.hash(Settings.userName + "ROADWATCH" + Settings.userPassword) +
					"</hash><appid>" + Settings.userAgent + "</appid>" +
					"<deviceid><![CDATA[" + Settings.imei + "]]></deviceid>" +
					"<devicetype><![CDATA[" + Settings.platformInfo +
					"]]></devicetype><capabilities>2</capabilities></auth>";
		}
		return "<auth><key>YOUR_API_KEY</key><uname>demo</uname><hash>YOUR_DEMO_HASH</hash><appid>" + Settings.userAgent +
			"</appid><deviceid><![CDATA[" + Settings.imei + "]]></deviceid><devicetype><![CDATA[" + Settings.platformInfo +
			"]]></devicetype><capabilities>2</capabilities></auth>";
	}

	/**
	 * Builds the login check and adds a code element only when passCode is non-null. It clears
	 * hasCredentials until the server answers OK.
	 */
	public static HttpRequest buildLoginRequest(String passCode) {
		String req = "<dranobex>" +
				"<auth>" +
						"<key>YOUR_API_KEY</key>" +
						"<uname><![CDATA[" + Settings.userName + "]]></uname>" +
						"<hash>" + HashUtil.hash(
						Settings.userName + "ROADWATCH" + Settings.userPassword) +
						"</hash>" + "<appid>" + Settings.userAgent + "</appid>" +
				(passCode == null ? "" : "<code>" + passCode + "</code>") +
				"<deviceid><![CDATA[" + Settings.imei + "]]></deviceid>" +
				"<devicetype><![CDATA[" + Settings.platformInfo + "]]></devicetype>" +
				"<capabilities>2</capabilities>" +
				"</auth></dranobex>";

		HttpRequest request = new HttpRequest(
				"http://www.roadwatch.example/api/checkLogin.php", "POST", 0);
		request.setParameter("request", req);
		Settings.hasCredentials = false;
		return request;
	}

	/**
	 * Coordinates are written with the default double-to-string conversion.
	 */
	private static String latLngXml(GeoPoint point) {
		return "<lat>" + point.latitude + "</lat><lng>" + point.longitude + "</lng>";
	}

	/**
	 * Sends the platform name so the server can answer with the newest version for it.
	 */
	private HttpRequest versionRequest() {
		StringBuffer request = new StringBuffer("<dranobex>");
		request.append(authXml());
		request.append("<params><platform>");
		request.append(Settings.isBlackBerry ? "Blackberry" : "J2ME");
		request.append("</platform></params></dranobex>");

		HttpRequest httpRequest = new HttpRequest(
				"http://www.roadwatch.example/api/version.php", "POST", 0);
		httpRequest.setParameter("request", request.toString());
		return httpRequest;
	}

	/**
	 * Reports a trap of the given type at the current map centre.
	 */
	private HttpRequest trapQueryRequest(int trapType) {
		StringBuffer request = new StringBuffer("<dranobex>");
		request.append(authXml());
		request.append("<params>");
		request.append(latLngXml(mapView.getCurrentLocation()));
		request.append("<obj>" + trapType + "</obj>");
		request.append("</params></dranobex>");

		HttpRequest httpRequest = new HttpRequest(
				"http://www.roadwatch.example/api/trapserv.php", "POST", 0);
		httpRequest.setParameter("request", request.toString());
		return httpRequest;
	}

	/**
	 * Asks for traps within the display range of lastLocation, which must be set first;
	 * queryAlerts assigns it just before queuing.
	 */
	private HttpRequest alertRequest() {
		StringBuffer request = new StringBuffer("<dranobex>");
		request.append(authXml());
		request.append("<params>");
		request.append(latLngXml(lastLocation));
		request.append("<radius>");
		request.append(Settings.displayRange);
		request.append("</radius></params></dranobex>");

		HttpRequest httpRequest = new HttpRequest(
				"http://www.roadwatch.example/api/alrtserv.php", "POST", 0);
		httpRequest.setParameter("request", request.toString());
		return httpRequest;
	}

	/**
	 * Votes on selectedTrap, so it must be called while that trap is still the one the menu was
	 * opened for.
	 */
	private HttpRequest voteRequest(boolean up) {
		StringBuffer request = new StringBuffer("<dranobex>");
		request.append(authXml());
		request.append("<params>");
		request.append("<trapid>" + selectedTrap.id + "</trapid>");
		request.append("<vote>" + (up ? "Y" : "N") + "</vote>");
		request.append("</params></dranobex>");

		HttpRequest httpRequest = new HttpRequest(
				"http://www.roadwatch.example/api/vote.php", "POST", 0);
		httpRequest.setParameter("request", request.toString());
		return httpRequest;
	}

	/**
	 * Builds the delete request for the given trap id; the answer is handled with reports and
	 * votes.
	 */
	public final HttpRequest deleteTrapRequest(int id) {
		StringBuffer request = new StringBuffer("<dranobex>");
		request.append(authXml());
		request.append("<params>");
		request.append("<trapid>" + id + "</trapid>");
		request.append("</params></dranobex>");

		HttpRequest httpRequest = new HttpRequest(
				"http://www.roadwatch.example/api/deltrap.php", "POST", 0);
		httpRequest.setParameter("request", request.toString());
		return httpRequest;
	}

	/**
	 * Sends one position with a time in milliseconds since the epoch.
	 */
	private HttpRequest iAmHereRequest(GeoPoint location, long ts) {
		StringBuffer request = new StringBuffer("<dranobex>");
		request.append(authXml());
		request.append("<params><points>");
		request.append("<point><lat>" + location.latitude + "</lat>");
		request.append("<lng>" + location.longitude + "</lng>");
		request.append("<time>" + ts + "</time></point>");
		request.append("</points></params></dranobex>");

		HttpRequest httpRequest = new HttpRequest(
				"http://www.roadwatch.example/api/iamhere.php", "POST", 0);
		httpRequest.setParameter("request", request.toString());
		return httpRequest;
	}

	/**
	 * Asks for the theme list, which onDownloaded checks against the active theme.
	 */
	private HttpRequest themesRequest() {
		StringBuffer request = new StringBuffer("<dranobex>");
		request.append(authXml());
		request.append("<params></params></dranobex>");

		HttpRequest httpRequest = new HttpRequest(
				"http://www.roadwatch.example/api/themes.php", "POST", 0);
		httpRequest.setParameter("request", request.toString());
		return httpRequest;
	}

	/**
	 * The address is wrapped in CDATA so that characters such as < and & reach the server as text.
	 */
	public static HttpRequest geocodeRequest(String address) {
		StringBuffer request = new StringBuffer("<dranobex>");
		request.append(authXml());
		request.append("<params>");
		request.append("<address><![CDATA[" + address + "]]></address>");
		request.append("</params></dranobex>");

		HttpRequest httpRequest = new HttpRequest(
				"http://www.roadwatch.example/api/geocode.php", "POST", 0);
		httpRequest.setParameter("request", request.toString());
		return httpRequest;
	}

	/**
	 * Lets the GPS marker decide which traps are near and what the alert player should play.
	 */
	private void updateAlertView() {
		GpsMarker m = gpsTracker.getLastPosition();
		if (m == null) {
			return;
		}
		m.refreshVisible(traps, pendingTraps, alertPlayer);
	}

	/**
	 * Called with new GPS data. The map centres on the first fix only, and later fixes just update
	 * centerTarget. With GPS on and a receiver active it refreshes alert state, follows the fix
	 * when followGps is set (follow forces it on), checks whether a new list is due and requests a
	 * GPS redraw.
	 */
	public final void refreshView(boolean follow) {
		if (gpsTracker == null) {
			return;
		}
		GpsMarker lastPosition = gpsTracker.getLastPosition();
		if (lastPosition == null) {
			return;
		}
		GeoPoint point = lastPosition.target;
		if (point != null) {
			if (centerTarget == null) {
				mapView.centerOn(point);
			}
			centerTarget = point;
		}
		if (Settings.gpsOn && gpsTracker.activeIndex >= 0) {
			try {
				updateAlertView();
			} catch (Exception e) {
				ErrorLog2.logException(e, false, "Unable to check alerts");
			}
			if (follow) {
				Settings.followGps = true;
			}
			if (Settings.followGps) {
				mapView.centerOn(point);
			}
			queryAlerts();
			requestRedraw(REDRAW_FLAG_GPS);
		}
	}

	public final void showMessage(String message) {
		// The message stays for 3000 ms.
		showAlert(message, 3000);
	}

	/**
	 * The alert replaces the current screen, and the display returns to the previous screen when
	 * the alert ends.
	 */
	private static void showAlert(String message, int duration) {
		Alert alert = new Alert(message, message, null, AlertType.INFO);
		alert.setTimeout(duration);
		Display.getDisplay(Dranobex.instance).setCurrent(alert);
	}

	/**
	 * Rebuilds the back buffer at the new canvas size, shrinks the map viewport by the bottom
	 * inset, resizes any open menu and the map, then asks for a full redraw.
	 */
	public final void sizeChanged(int width, int height) {
		super.sizeChanged(width, height);

		// recreate the buffer for the new screen size
		backGraphics = null;
		backBuffer = Image.createImage(getWidth(), getHeight());
		backGraphics = backBuffer.getGraphics();

		viewWidth = width;
		viewHeight = height - bottomInset;
		if (activeMenu != null) {
			activeMenu.setViewSize(viewWidth, viewHeight);
		}
		try {
			mapView.resize(viewWidth, viewHeight);
		} catch (Exception e) {
			ErrorLog2.logException(e, false, "Error in sizeChanged");
		}
		requestRedraw(REDRAW_FLAG_FULL);
	}

	/**
	 * Enters report mode for the given type, which must be below TrapPoint.typeCount because paint
	 * indexes the large icons with it. Without credentials the login screen opens instead.
	 */
	private void startReport(int type) {
		if (Settings.hasCredentials) {
			Settings.followGps = false;
			reportingTrap = true;
			selectedTrapType = type;
			updateCommands();
			requestRedraw(REDRAW_FLAG_MENU);
		} else {
			requireLogin();
		}
	}

	/**
	 * On BlackBerry the platform handler shows its welcome screen; elsewhere the login screen
	 * opens.
	 */
	public static void requireLogin() {
		if (Settings.isBlackBerry) {
			Settings.platformHandler.showWelcome();
			return;
		}
		LoginScreen.getInstance().show();
	}

	/**
	 * Stops the alert player and, outside BlackBerry where it was started, the sound player
	 * thread, then cancels the shared refresh timer.
	 */
	public final void shutdown() {
		if (alertPlayer != null) {
			alertPlayer.shutdown();
		}
		if (!Settings.isBlackBerry && playerThread != null) {
			playerThread.shutdown();
		}
		if (Settings.refreshTimer != null) {
			Settings.refreshTimer.cancel();
		}
	}

	/** 
	 * Activates the voice notifications for the provided trap.
	 */
	public final void enableSound(TrapPoint trap) {
		// Resolves the argument to the entry in the current list with MiscUtils.indexOf and
		// changes that entry, which is the same array the alert player holds. Failures are
		// silently ignored.
		if (trap == null) {
			return;
		}
		try {
			int idx = MiscUtils.indexOf(traps, trap);
			if (idx < 0) {
				return;
			}
			traps[idx].enableSound();
		} catch (Exception e) {
			return;
		}
	}

	/** 
	 * Deactivates the voice notifications for the provided trap.
	 */
	public final void denyTrap(TrapPoint trap) {
		// Uses the same lookup as enableSound and turns sound off on the matching entry; failures
		// are silently ignored.
		if (trap == null) {
			return;
		}
		try {
			int idx = MiscUtils.indexOf(traps, trap);
			if (idx < 0) {
				return;
			}
			traps[idx].disableSound();
		} catch (Exception e) {
			return;
		}
	}
}
