/*
 * Runs every screen outside the matches: the splash steps, main menu, settings, help topics, team
 * picking for a single match, the profile screens that work on gameSession, results and award
 * dialogs. Each screen is an int id read as bit fields, so switchScreen runs a leave step chosen
 * by the old id's group and an enter step chosen by the new one, and handleCommand routes a picked
 * menu item the same way. tick updates the menus, runs any screen queued by exitState and starts
 * or ends a match when armed, while paintFrame draws the current state in layers. handleKey turns
 * raw keys into focus moves, back actions or scrolling. Selections such as savedX/savedY,
 * sourceScreen and the two selectors are shared between screens, and pause wipes them along with
 * loaded images.
 */
package unnamed;
import unnamed.Board.CellInfo;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Screen and item ids are decoded by the static helpers at the end: screenGroup keeps bits 0xf000,
 * screenCode keeps 0xffe0 and slotIndex keeps 0x1f. For example 28769 (0x7061) has group 28672,
 * code 28768 and slot 1, which is how one menu item id carries both its screen and a row index.
 */
public class MainGameScreen {

	/**
	 * Upper bound in ms on the step passed to menus and selectors per tick, so a 900 ms stall
	 * advances their animation by only 200.
	 */
	private static int maxFrameDelta = 200;
	/**
	 * Item capacities given to the two menus in the constructor; showHelpTopic adds exactly
	 * menuCapacity entries to the main menu.
	 */
	private static int menuCapacity = 50;
	private static int dialogCapacity = 10;

	/**
	 * Loader for the 8288 screen: built with the canvas size when this object is created, fed with
	 * resource 1539 in enterScreen, then updated by updateFrame, given keys by handleKey and
	 * painted by paintMainMenu while its running flag is set.
	 */
	public AbstractAppConfig resourceLoader = new AbstractAppConfig(screenWidth(), screenHeight()) {
		// Maps three fixed names (two of which share one image) to images 1540 to 1542, stores the
		// image in menuImage through the static accessors and returns it; any other name gives
		// null.
		public final Image loadImage(String imagePath) {
			try {
				if (imagePath.compareTo("TETRIS") == 0 || imagePath.compareTo("LOG") == 0)
					setMenuImage(MainGameScreen.this, MathUtil.loadImage(1540, false));
				else if (imagePath.compareTo("TGRW09") == 0)
					setMenuImage(MainGameScreen.this, MathUtil.loadImage(1541, false));
				else if (imagePath.compareTo("NFSUDC") == 0)
					setMenuImage(MainGameScreen.this, MathUtil.loadImage(1542, false));
				else
					return null;
			} catch (IOException e) {
				// A read failure gives null instead of passing the exception on, and menuImage
				// keeps whatever it held before.
				return null;
			}

			// Reached only after one of the branches above stored a new image, so this returns the
			// image just loaded.
			return getMenuImage(MainGameScreen.this);
		}

	};

	/**
	 * Scratch rectangle reused by every paintSelectionBox call, so that method allocates nothing
	 * per frame.
	 */
	private Rect highlightRect = new Rect();
	/**
	 * Match overlay, if any; whether it is null decides if leaving through exitState or
	 * processPendingScreen ends the running match with endMatch or arms a new start with
	 * startGame.
	 */
	public MatchScreen popup;
	/**
	 * Main list of the current screen; it is updated every tick, but painted and given key moves
	 * only while menuVisible is false.
	 */
	private MenuPanel menu;
	/**
	 * Modal prompt list; menuVisible true makes this the one that is updated, painted and moved
	 * instead of menu.
	 */
	private MenuWidget dialogMenu;
	private GameCanvas gameCanvas;
	private Board gameSession;
	/**
	 * Id of the shown screen in the bit layout read by screenGroup and screenCode; -1 means none,
	 * and every path that starts a match sets it to -1 first.
	 */
	private int currentScreen;
	/**
	 * Set from currentScreen on each switchScreen that does not return early, so enter steps and
	 * handleBack can tell where the user came from, e.g. the language list returns to 12288 only
	 * when it was opened from there.
	 */
	private int previousScreen;
	/**
	 * Raw key code of the last handleKey call that reached the generic part; command handlers read
	 * it to tell up/down scrolling (2 and 3) and the back key (13) apart.
	 */
	private int lastKeyCode;
	private FontRenderer smallFont;
	private FontRenderer largeFont;
	private FontRenderer titleFont;
	private FontRenderer textFont;
	private FontRenderer optionFont;
	private FontRenderer optionSelectedFont;
	private Sprite progressBar;
	private int lastTime;
	/**
	 * Time mark in ms for the splash steps; advanceSplash moves on once more than 3000 ms have
	 * passed since it.
	 */
	private int screenTimer;
	/**
	 * Help item id picked in the 16384 list; showHelpTopic subtracts 16384 from it to pick the
	 * topic texts.
	 */
	private int infoTopic;
	/**
	 * Screen id queued by exitState and taken by the next updateFrame; -1 means nothing queued and
	 * -2 asks processPendingScreen to start or end a match.
	 */
	private int pendingScreen;
	/**
	 * Display mode re-applied by pause when it is not -1.
	 */
	private int restoreMode;
	/**
	 * Screen the player list was opened from (20480, 20576, 28672 or 28704); picks which selector
	 * supplies the players and where back leads.
	 */
	private int sourceScreen;
	/**
	 * Second key argument of the last handleKey call, passed to the loader on the 8288 screen.
	 */
	private int lastKeyValue;
	/**
	 * Team choices made on the selection screens; match starts read them, which is why the
	 * starting paths copy them to locals before pause resets both to 0.
	 */
	private int savedX;
	private int savedY;
	/**
	 * True while these screens are shown over a running match; it changes backgrounds, fonts,
	 * positions and what back and pause do.
	 */
	private boolean inGame;
	private boolean splashLoaded;
	/**
	 * Chooses between menu and dialogMenu for update, paint and key moves, and changes how
	 * processPendingScreen handles a queued match start.
	 */
	private boolean menuVisible;
	/**
	 * Set when the player or profile screens are entered from the 28672 selector or from 28736;
	 * back on 28928 then returns to 28672 and OK on 28960 does not open the save prompt.
	 */
	private boolean fromSlotMenu;
	/**
	 * Armed start or quit request handled on the next tick; paintFrame skips nearly all drawing
	 * while it is set.
	 */
	private boolean exitRequested;
	/**
	 * Marks exitRequested as a quit from the exit prompt rather than a match start.
	 */
	private boolean quitRequested;
	/**
	 * Set by handleBack on the 28672 and 28704 screens and cleared at the end of every
	 * switchScreen that does not return early.
	 */
	private boolean hasSavedGame;
	/**
	 * Left selector's stateOn copied when a left team is confirmed; showRightMenu sets the right
	 * selector's stateOn to its inverse.
	 */
	private boolean resumeAllowed;
	private boolean returnToResults;
	/**
	 * Chooses between startCareerMatch and startGame on an armed start; the team confirmation
	 * paths set it.
	 */
	private boolean isReturning;
	/**
	 * Horizontal position of the confirmation image, recomputed on every paintConfirm.
	 */
	private int imageX;
	/**
	 * Scrolling text block of the current about, help, splash info or rival screen; replaced on
	 * each entry and dropped when the profile screens are left.
	 */
	private ItemList infoList;
	private Image logoImage;
	private SelectorMenu helpScreen;
	/**
	 * Set when an award interrupts the save step on 28992, so handleMenuPress returns to the main
	 * menu instead of resuming the match.
	 */
	private boolean waitingForSave;
	/**
	 * Built on the 28832 screen and kept through the stats and confirmation screens until the
	 * choice is applied or skipped.
	 */
	private DialogScreen dialogScreen;
	/**
	 * Draws the scroll arrows beside an attached ItemList; the screens that show scrolling text
	 * re-attach it on entry.
	 */
	private BalloonPanel balloonPainter = new BalloonPanel();
	/**
	 * Title drawn beside the logo by paintFrame; null or a first char of '\0' hides it.
	 */
	private Text titleText;
	/**
	 * Outline of the selector frame, parked off screen until paintTeamMenu or paintSlotMenu sets
	 * it from a selector.
	 */
	private Rect leftMenuRect = new Rect();
	private Rect rightMenuRect = new Rect();
	/**
	 * Frames drawn by paintStats around the stats header and list, set by showStats from
	 * optionsMenu's layout.
	 */
	private Rect statsRect = new Rect();
	private Rect statsDetailRect = new Rect();
	private Image menuImage;
	/**
	 * Confirmation images indexed by gameCanvas.confirmChoice; it has a single slot.
	 */
	private Image[] screenImages = new Image[1];
	private Image scrollUpImage;
	private Image scrollDownImage;
	private Image leftArrowImage;
	private Image rightArrowImage;
	/**
	 * Full-screen image centred behind every screen while set; pause and several leave steps drop
	 * it.
	 */
	private Image backgroundImage;
	private Image headerImage;
	/**
	 * Team selectors; leftMenu for the 20480 and 28672 screens, rightMenu for 20576 and 28704.
	 * Their presence also decides several back targets.
	 */
	private ItemSelector leftMenu;
	private ItemSelector rightMenu;
	/**
	 * Stats panel of the 20608 and 28960 screens; it is also painted on the other dialog screens
	 * of the 28672 group while set.
	 */
	private StatsPanel optionsMenu;
	/**
	 * Bits read by paintFloater: 1 shows the soft keys, 8 hides the right one, 0x10 hides the left
	 * one, 0x20 and 0x40 switch their labels; resetDrawFlags sets exactly 1.
	 */
	private int drawFlags;
	private Image borderImage;
	/**
	 * Player id shown in the stats panel; with focusedItem it forms the current pick, and both are
	 * set together when cycling.
	 */
	private int selectedItem;
	private int focusedItem;
	/**
	 * Player names built by enterState for the player list, shortened when too wide; pause clears
	 * both arrays.
	 */
	private Text[] itemLabels = new Text[3];
	private Text[] itemLabelsAlt = new Text[3];
	/**
	 * Set on 29024 and read by the 28992 and 29216 confirmations, which then reset and reload
	 * gameSession and return to the main menu.
	 */
	public boolean pendingNewGame;
	private Text labelText;
	private Text versionText;
	private Text detailText;
	/**
	 * Chooses the alternate fill colour in paintSelectionBox for help screens; paintHelp toggles
	 * it around each box.
	 */
	private boolean highlighted = false;
	/**
	 * Screen to return to after the 40960 results dialog; values of 0 or below send it to the main
	 * menu, and hideMenus resets it to -1.
	 */
	public int returnScreen = -1;
	private static int optionCount = 3;
	private static int slotCount = 6;
	private static int backgroundColor = 838965;
	private static int textColor = 499384;
	private static int accentColor = 7990;
	/**
	 * Values compared with ItemSelector.focusMode to decide what OK does on a selector.
	 */
	private static int modeIdle = 0;
	private static int modeActive = 1;
	private static int modeSelect = 2;
	private static int modeConfirm = 3;

	public final int screenWidth() {
		return GameCanvas.canvasWidth;
	}

	public final int screenHeight() {
		return GameCanvas.canvasHeight;
	}

	/**
	 * Leaves both menus empty and the screen ids at -1; fonts, images, the sprite and the loader's
	 * data are only set by enterScreen, which has to run before any painting.
	 */
	public MainGameScreen(GameCanvas gameCanvas, Board gameSession) {
		this.gameSession = gameSession;
		menu = new MenuPanel();
		menu.setCapacity(menuCapacity);
		dialogMenu = new MenuWidget();
		dialogMenu.setCapacity(dialogCapacity);
		menu.clear();
		this.gameCanvas = gameCanvas;
		currentScreen = -1;
		previousScreen = currentScreen;
		lastKeyCode = 0;
		lastTime = -1;
		screenTimer = 0;
		infoList = null;
		inGame = false;
		splashLoaded = false;
		menuVisible = false;
		popup = null;
		pendingScreen = -1;
		fromSlotMenu = false;
		// pendingMode is static on GameCanvas, so creating this object also resets what pause will
		// later apply.
		GameCanvas.pendingMode = -1;
		isReturning = false;
		returnToResults = false;
		pendingNewGame = false;
		restoreMode = -1;
		exitRequested = false;
		quitRequested = false;
		// Only slot 0 exists, so this clears the single confirmation image.
		for (int index = 0; index < 1; index++)
			screenImages[0] = null;

		titleText = null;
		imageX = 0;
		dialogScreen = null;
		// Parks the left frame far off screen and gives the right frame the same value until a
		// selector sets them.
		leftMenuRect.set(-1000, 0, 0, 0);
		rightMenuRect.set(leftMenuRect);
		helpScreen = null;
		waitingForSave = false;
	}

	/**
	 * Draws in layers: the help title bar over a match, background, header, logo with title, the
	 * match overlay, the screen's own content, then the active menu and finally the soft keys on
	 * top.
	 */
	public final void paintFrame(Painter graphics) {
		// With pendingScreen at -1 its group is 0xf000, so only a shown or queued help screen of
		// 16384 adds this bar over a match.
		if (((screenGroup(currentScreen) == 16384) || (screenGroup(pendingScreen) == 16384)) && inGame
				&& !exitRequested && graphics != null) {
			Rect clip = MathUtil.obtainRect(0, 0, GameCanvas.canvasWidth, titleFont.lineHeight + 3);
			graphics.fillRect(clip, -12939554);
			titleFont.drawText(graphics, GameCanvas.text(89), (GameCanvas.canvasWidth >> 1)
					- (titleFont.textWidth(GameCanvas.text(89)) >> 1), (titleFont.lineHeight + 3 >> 1)
					- (titleFont.lineHeight >> 1));
			MathUtil.releaseRect(clip);
		}
		// While a start or quit is armed nothing below is drawn, so the last frame stays up until
		// the next tick acts on it.
		if (!exitRequested && (graphics != null || currentScreen != -1)) {
			if (backgroundImage != null) {
				// Splash steps 4096 to 4099 get a full-screen fill before the image; screens
				// outside group 4096 get another fill, while the 4128 and 4160 prompts keep what
				// was drawn.
				if ((currentScreen >= 4096) && (currentScreen <= 4099))
					graphics.fillRect(null, -1);
				else if (screenGroup(currentScreen) != 4096)
					graphics.fillRect(null, -16777216);
				// 4128 keeps only the fill; every other screen gets the image centred, e.g. 176
				// wide on a 240 canvas lands at x 32.
				if (currentScreen != 4128)
					graphics.drawImage(backgroundImage, (GameCanvas.canvasWidth >> 1) - (backgroundImage.getWidth() >> 1),
							(GameCanvas.canvasHeight >> 1) - (backgroundImage.getHeight() >> 1));
			} else if ((currentScreen != 24576) && (!inGame)) {
				int color = -4223691;
				if (currentScreen != 4160)
					color = -1;
				graphics.fillRect(null, color);
			}
			if (headerImage != null)
				graphics.drawImage(headerImage, (GameCanvas.canvasWidth >> 1) - (headerImage.getWidth() >> 1), 0);
			// Drawn only with the logo, which enterScreen loads only outside a match; the title is
			// centred on the canvas at the logo's vertical middle.
			if ((titleText != null) && (titleText.charAt(0) != '\0') && (logoImage != null)) {
				int top = headerImage != null ? headerImage.getHeight() : 0;
				graphics.drawImage(logoImage, 0, top);
				// Centres the font line on the logo, e.g. a 30 px logo and 12 px line give 15 - 6
				// - 1 = 8.
				int offset = (logoImage.getHeight() >> 1) - (titleFont.lineHeight >> 1) - 1;
				titleFont.drawText(graphics, titleText, (GameCanvas.canvasWidth >> 1)
						- (titleFont.textWidth(titleText) >> 1), top + offset);
			}
			// The overlay goes under the screen content and menus so they cover it; the 12576
			// language list leaves it out.
			if ((menuVisible) && (popup != null) && (currentScreen != 12576))
				popup.paint(graphics);
			paintAll(graphics);
			// Exactly one menu is painted: the dialog while menuVisible, else the main list unless
			// no screen is shown.
			if (!menuVisible) {
				if (currentScreen != -1)
					menu.paint(graphics);
			} else
				dialogMenu.paint(graphics);
			paintFloater(graphics);
		}
	}

	/**
	 * Always returns true; IOExceptions from screen switches or loading pass on to the caller.
	 */
	public final boolean tick(int currentTime) throws IOException {
		// On the first call after construction the step is 0; pause sets lastTime to 0, so the
		// first tick after it is clamped to maxFrameDelta.
		if (lastTime == -1)
			lastTime = currentTime;
		int deltaTime;
		// Example: ticks at 1000 and 1450 give 450, which is cut to 200.
		if ((deltaTime = currentTime - lastTime) > maxFrameDelta)
			deltaTime = maxFrameDelta;
		menu.update(deltaTime);
		if (menuVisible)
			dialogMenu.update(deltaTime);

		if (leftMenu != null)
			leftMenu.tick(deltaTime);
		if (rightMenu != null)
			rightMenu.tick(deltaTime);
		// Screen logic runs after the menus moved and before the repaint, so a switch made here is
		// drawn in this frame.
		updateFrame(deltaTime);
		gameCanvas.repaint();
		lastTime = currentTime;
		// startGame and startCareerMatch only arm exitRequested on their first call; this second
		// call, one tick later, launches the match. A quit from the exit prompt is handled below
		// instead.
		if (exitRequested)
			if (quitRequested == false) {
				// The career start is used only when the start did not come from a team
				// confirmation and a dialog is showing.
				if ((!isReturning) && (menuVisible))
					startCareerMatch();
				else
					startGame();
			} else if (!inGame) {
				gameCanvas.quitDialogShown = true;
				// The midlet shows this error key through showError; the canvas flag records that
				// the quit dialog is up.
				GameCanvas.midlet.errorText = "Game.Exit";
				GameCanvas.midlet.showError(0);
			} else {
				// Inside a match the overlay is asked to exit, then the canvas is finished and
				// pause restores the menu state.
				if (popup != null) {
					GameCanvas.resetInput();
					popup.requestExit(true, true);
				}
				GameCanvas.clearSelection();
				GameCanvas.finish();
				pause();
			}
		return true;
	}

	/**
	 * Always returns true, so every key counts as consumed whether or not any screen reacted to
	 * it.
	 */
	public final boolean handleKey(int keyCode, int key, boolean shift) throws IOException {
		int direction;

		lastKeyValue = key;
		// The dialog screen gets its keys only on 28960; afterwards the key still goes through the
		// generic handling below.
		if (dialogScreen != null)
			if (currentScreen == 28960) {
				if (keyCode == 4)
					dialogScreen.selectPrevious();
				else if (keyCode == 5)
					dialogScreen.selectNext();
				else if (keyCode == 2)
					dialogScreen.scrollUp();
				else if (keyCode == 3)
					dialogScreen.scrollDown();
			}

		// While the help screen object exists, keys it does not list stop here; listed paging keys
		// go on into the generic handling too.
		if (helpScreen != null) {
			if (keyCode == 5)
				helpScreen.next();
			else if (keyCode == 4)
				helpScreen.previous();
			else if ((keyCode == 16) || (keyCode == 13)) {
				handleBack();
				return true;
			} else if (keyCode == 2)
				helpScreen.scrollUp();
			else if (keyCode == 3)
				helpScreen.scrollDown();
			else
				return true;
		}
		// While the loader runs on 8288 it owns all keys; a result of 1 activates it and returns
		// to the main menu.
		if (currentScreen == 8288 && resourceLoader.running) {
			if (resourceLoader.processKey(key) == 1) {
				resourceLoader.activate();
				switchScreen(8192);
			}
			return true;
		}

		// Stored only after the special handlers above, so helpScreen and the loader paths leave
		// lastKeyCode at the previous key.
		lastKeyCode = keyCode;
		boolean isRepeat = true;
		direction = 0;
		// Direction mapping: 2 to 2, 3 to 1, 4 to 4, 5 to 3; keys 1, 14 and 15 give direction 0
		// and skip the extra repaint in moveSelection, 13 and 16 go back, others do nothing.
		switch (keyCode) {
		case 1:
		case 14:
			direction = 0;
			isRepeat = false;
			break;
		case 2:
			direction = 2;
			break;
		case 3:
			direction = 1;
			break;
		case 4:
			direction = 4;
			break;
		case 5:
			direction = 3;
			break;
		case 13:
			handleBack();
			return true;
		case 15:
			direction = 0;
			isRepeat = false;
			break;
		case 16:
			handleBack();
			return true;
		default:
			return true;
		}
		moveSelection(direction, isRepeat);
		return true;
	}

	/**
	 * Prepares shared resources and shows screen; it must run before painting because fonts,
	 * sprite and images are loaded only here. Always returns true.
	 */
	public final boolean enterScreen(int screen, boolean inGame) throws IOException {
		titleText = null;
		// Reseeding from the clock makes randomInt differ per visit, which the 28864 and 28896
		// dialogs use to pick a message.
		MathUtil.seedRandom(MathUtil.currentTime());
		// Outside a match music stops and the current display mode is kept for pause to restore;
		// inside one, savedMode is set only if pause has cleared it to -1.
		if (!inGame) {
			GameCanvas.setMusic(false);
			GameCanvas.pendingMode = GameCanvas.currentMode();
			gameCanvas.confirmChoice = -1;
		} else {
			if (GameCanvas.savedMode == -1)
				GameCanvas.savedMode = GameCanvas.currentMode();
			GameCanvas.pendingMode = GameCanvas.savedMode;
		}
		this.inGame = inGame;
		lastKeyCode = 0;
		GameCanvas.resetInput();
		// The loader gets its data on every entry, before the main menu checks isEnabled.
		byte[] data = MathUtil.readResource(1539);
		resourceLoader.load(data);

		smallFont = GameCanvas.font(0);
		largeFont = GameCanvas.font(1);
		titleFont = GameCanvas.font(5);
		progressBar = MathUtil.loadSprite(1792, -1, 1793, true);
		// The logo, and with it the title beside it, appears only outside a match.
		if (!this.inGame)
			logoImage = MathUtil.loadImage(1796, false);
		else
			logoImage = null;

		borderImage = MathUtil.loadImage(1537, false);

		// Both menus get the same canvas, fonts and sprite, then are emptied before switchScreen
		// builds the new screen into them.
		resetDrawFlags();
		menu.setCanvas(gameCanvas);
		menu.setFonts(smallFont, largeFont);
		menu.setSprite(progressBar);
		dialogMenu.setCanvas(gameCanvas);
		dialogMenu.setSprite(progressBar);
		dialogMenu.setFonts(smallFont, largeFont);
		menu.clear();
		dialogMenu.clear();
		// Clears any results return target left from an earlier visit.
		returnScreen = -1;
		switchScreen(screen);
		return true;
	}

	/**
	 * Draws a framed, filled box around rect in the menu style; 40960 and 4128 first clear the
	 * whole screen with one colour.
	 */
	public final void paintSelectionBox(Painter graphics, Rect rect) {
		if (currentScreen == 40960)
			graphics.fillRect(null, -4223691);
		if (currentScreen == 4128)
			graphics.fillRect(null, -4223691);
		int bgc = -7064020;
		// Help screens use another fill while highlighted is true, which paintHelp sets around its
		// calls.
		if ((screenGroup(currentScreen) == 16384) && (highlighted))
			bgc = -4223691;
		// Works on the shared highlightRect so rect itself is never changed by the drawing.
		highlightRect.inset(rect, -1, -1);
		graphics.fillFrame(highlightRect, -7767721, bgc);
		highlightRect.inflate(-1, -1);
		graphics.drawRect(highlightRect, -1);
		// The last two lines mark the bottom and right edges of the inner frame in a separate
		// colour.
		graphics.drawLine(highlightRect.x + 1, highlightRect.y + highlightRect.height, highlightRect.x
				+ highlightRect.width, highlightRect.y + highlightRect.height, -11382209);
		graphics.drawLine(highlightRect.x + highlightRect.width, highlightRect.y, highlightRect.x
				+ highlightRect.width, highlightRect.y + highlightRect.height, -11382209);
	}

	/** Dispatches a menu command by the screen group of its item id. */
	public final void handleCommand(int pressed, int keyCode, int key) throws IOException {
		// keyCode here is the picked item's id, so its group picks the handler; each handler then
		// looks at the exact id or the current screen.
		switch (screenGroup(keyCode)) {
		case 4096:
			handleSplashCommand(pressed, keyCode, key);
			return;
		case 8192:
			handleMainMenuCommand(pressed, keyCode, key);
			return;
		case 12288:
			handleSettingsCommand(pressed, keyCode, key);
			return;
		case 16384:
			handleHelpCommand(pressed, keyCode, key);
			return;
		case 20480:
			handleAction(pressed, keyCode, key);
			return;
		case 24576:
			handleCancel(pressed, keyCode);
			return;
		case 28672:
			handleSlotAction(pressed, keyCode, key);
			return;
		case 32768:
			handleResultKey(pressed);
			return;
		case 36864:
			handleMenuPress(pressed);
			return;
		case 40960:
			// Only OK on the 40960 results screen does anything; other keys and screens of this
			// group are ignored.
			if (currentScreen == 40960 && isOkKey(pressed)) {
				GameCanvas.musicState = 0;
				// Outside a match the target is returnScreen when positive, otherwise the main
				// menu.
				if (!inGame) {
					if (returnScreen <= 0) {
						switchScreen(8192);
						return;
					}
					switchScreen(returnScreen);
					return;
				}
				if (returnScreen <= 0 && screenGroup(returnScreen) != 28672 && screenGroup(returnScreen) != 20480
						&& returnScreen == 2 && returnScreen == 3) {
					if ((popup != null) && (popup.started)) {
						GameCanvas.finish();
						popup.setOverlay(-1);
						pause();
					}
					if (returnScreen == 2 && returnScreen == 3) {
						GameCanvas.finish();
						if (popup != null)
							popup.setOverlay(3);
						pause();
						break;
					}
					if (returnScreen < 0) {
						exitState(8352, currentScreen, true, false);
						return;
					}
					exitState(returnScreen, currentScreen, true, false);
					return;
				}
				// finishMatch set: exitState ends the match through endMatch, which calls pause,
				// and then queues returnScreen before a key press is passed to the canvas.
				exitState(returnScreen, currentScreen, true, true);
				gameCanvas.keyPressed(-8);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles the 20480 group: the two team selectors, the 20512 start confirmation and the 20608
	 * stats view.
	 */
	public final void handleAction(int pressed, int keyCode, int key) throws IOException {
		switch (currentScreen) {
		case 20480:
		case 20576: {
			// The same code serves both selectors; 20480 uses the left one and 20576 the right
			// one.
			ItemSelector iSelector = currentScreen == 20480 ? leftMenu : rightMenu;
			if (lastKeyCode == 2) {
				iSelector.scrollUp();
				return;
			}
			if (lastKeyCode == 3) {
				iSelector.scrollDown();
				return;
			}
			// OK acts by the selector's focusMode: idle or active confirms the team, select opens
			// its players.
			if (isOkKey(pressed)) {
				// Confirming moves on from left to right selector and from right to the 20512
				// start screen; hasSavedGame is normally false here because switchScreen clears
				// it.
				if ((iSelector.focusMode == modeIdle) || (iSelector.focusMode == modeActive)) {
					if (currentScreen == 20480)
						selectLeftMenu(pressed);
					else
						selectRightMenu(pressed);
					imageX = 20;
					if (currentScreen == 20480) {
						if (!hasSavedGame) {
							switchScreen(20576);
							return;
						}
						switchScreen(8192);
						return;
					}
					if (currentScreen == 20576) {
						if (!hasSavedGame) {
							switchScreen(20512);
							return;
						}
						switchScreen(20480);
						return;
					}
					break;
				}
				// Records the side used, stores the selected index in setting 11 or 12, and queues
				// the 28768 player list; setting 13 gets 1 only from the left side.
				if (iSelector.focusMode == modeSelect) {
					sourceScreen = currentScreen;
					GameCanvas.setGameType(0);
					GameCanvas.setSetting(13, currentScreen == 20480 ? 1 : 0);
					if (currentScreen == 20480)
						resumeAllowed = leftMenu.stateOn;
					GameCanvas.setSetting(currentScreen == 20480 ? 11 : 12, iSelector.selectedIndex);
					exitState(28768, currentScreen, true, false);
					return;
				}
			} else if (isNavKey(pressed)) {
				if (key == 0) {
					iSelector.move(4);
					return;
				}
				iSelector.move(5);
				return;
			}
			return;
		}
		case 20512:
			// Item 20512 starts the match, 20513 cancels; other items only return.
			if (handleOkKey(pressed)) {
				switch (keyCode) {
				case 20512: {
					isReturning = true;
					currentScreen = -1;
					if (progressBar.isVisible())
						progressBar.setVisible(false);
					GameCanvas.musicState = -1;
					GameCanvas.clearSelection();
					// Copied before pause, which resets savedX and savedY to 0.
					int lx = savedX;
					int ky = savedY;

					pause();

					GameCanvas.startGame(lx, ky, 0);
					return;
				}
				case 20513:
					gameCanvas.confirmChoice = -1;
					handleBack();
					break;
				default:
					break;
				}
				return;
			}
			// Left/right on the confirmation resets the choice to the first image.
			if (isNavKey(pressed)) {
				gameCanvas.confirmChoice = 0;
				return;
			}
			break;

		case 20608:
			if (isNavKey(pressed)) {
				// In game mode 1 the players come from the selector the list was opened from;
				// otherwise cycleStatsPlayer picks the selector.
				if (GameCanvas.gameMode() == 1) {
					CellInfo itemo = null;
					if (((sourceScreen == 28672) && (leftMenu != null)) || ((sourceScreen == 20480) && (leftMenu != null)))
						itemo = leftMenu.itemInfo;
					else if (((sourceScreen == 28704) && (rightMenu != null)) || ((sourceScreen == 20576) && (rightMenu != null)))
						itemo = rightMenu.itemInfo;
					selectOption(itemo);
					return;
				}
				cycleStatsPlayer();
				return;
			}
			// Up and down items scroll the panel unless the last key was 14.
			if (lastKeyCode != 14) {
				switch (keyCode) {
				case 20608:
					optionsMenu.scroll(2);
					return;
				case 20609:
					optionsMenu.scroll(3);
					break;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Same test as isOkKey, kept under its own name for the 20512 confirmation.
	 */
	private static boolean handleOkKey(int pressed) {
		return isOkKey(pressed);
	}

	/**
	 * Steps the focus to the next or previous of itemo's three players and loads that player into
	 * the stats panel. Example: players {7, 9, 4} with focus 9 give index 1; key 5 selects 4, any
	 * other key selects 7.
	 */
	public final void selectOption(CellInfo itemo) throws IOException {
		int index;
		// If focusedItem is none of the three, index ends at 3: forward then wraps to 0 and
		// backward to 2.
		for (index = 0; index < 3; index++)
			if (itemo.players[index] == focusedItem)
				break;
		// Only key 5 steps forward; every other key steps back.
		if (lastKeyCode == 5) {
			if (index >= 2)
				index = 0;
			else
				index++;
		} else if (index <= 0)
			index = 2;
		else
			index--;
		focusedItem = (selectedItem = itemo.players[index]);
		optionsMenu.loadEntry(selectedItem);
	}

	/**
	 * Same wrap-around as selectOption; the left selector is used only when the stats came from
	 * 20480, otherwise the right one, and with no selector nothing changes.
	 */
	public final void cycleStatsPlayer() throws IOException {
		ItemSelector iSel = null;
		if ((sourceScreen == 20480) && (leftMenu != null))
			iSel = leftMenu;
		else
			iSel = rightMenu;
		if (iSel != null) {
			CellInfo c = iSel.itemInfo;
			int index = 0;
			for (index = 0; index < 3; index++)
				if (c.players[index] == focusedItem)
					break;
			if (lastKeyCode == 5) {
				if (index >= 2)
					index = 0;
				else
					index++;
			} else if (index <= 0)
				index = 2;
			else
				index--;
			focusedItem = (selectedItem = c.players[index]);
			optionsMenu.loadEntry(selectedItem);
		}
	}

	/**
	 * OK on the 36864 award dialog: another pending award re-opens the dialog, else the match
	 * resumes or, after an award shown during saving, the main menu returns.
	 */
	public final void handleMenuPress(int pressed) throws IOException {
		if (isOkKey(pressed)) {
			if (!waitingForSave) {
				// Overlay 3 is left as it is; any other overlay value is cleared before the canvas
				// finishes and pause runs.
				if (gameCanvas.pendingAward() == -1) {
					if ((popup != null) && (popup.overlay != 3))
						popup.setOverlay(-1);
					GameCanvas.finish();
					pause();
					return;
				}
				exitState(36864, currentScreen, true, false);
				return;
			}
			// Reached only after the save path set waitingForSave; both flags are cleared once no
			// award is left.
			if (gameCanvas.pendingAward() != -1) {
				exitState(36864, currentScreen, true, false);
				return;
			}
			exitState(8192, currentScreen, true, false);
			gameCanvas.awardPending = false;
			waitingForSave = false;
		}
	}

	/**
	 * OK on the game-over dialog: 24576 restarts, 24577 asks the overlay to exit, and then in both
	 * cases the canvas finishes and pause runs.
	 */
	public final void handleCancel(int pressed, int keyCode) {
		if (isOkKey(pressed)) {
			switch (keyCode) {
			case 24576:
				GameCanvas.restart(true);
				break;
			case 24577:
				if (popup != null)
					popup.requestExit(true, false);
				break;
			default:
				break;
			}
			GameCanvas.finish();
			pause();
		}
	}

	/**
	 * Handles the 28672 group by the current screen first and then the picked item id, e.g. on
	 * 28768 the items 28768 to 28770 choose players 0 to 2.
	 */
	public final void handleSlotAction(int pressed, int keyCode, int key) throws IOException {
		switch (currentScreen) {
		case 28672:
			switch (keyCode) {
			case 28672:
				handleSelection(pressed, key);
				return;
			case 28673:
				handleConfirm(pressed);
				return;
			default:
				break;
			}
			return;
		case 28704:
			if (isOkKey(pressed)) {
				// savedX takes the profile's own team and savedY the chosen opponent, which 29120
				// later uses to start the match.
				savedX = gameSession.profile.teamId;
				savedY = rightMenu.getSelected();
				isReturning = false;
				sourceScreen = 28704;
				gameSession.setSelection(rightMenu.getSelected());
				GameCanvas.setGameType(1);
				if (rightMenu != null) {
					// Idle focus shows the 29120 intro dialog first; any other focus opens the
					// player list.
					if (!hasSavedGame) {
						if ((rightMenu != null) && (rightMenu.focusMode == modeIdle)) {
							switchScreen(29120);
							return;
						}
						GameCanvas.setGameType(1);
						switchScreen(28768);
						return;
					}
					switchScreen(8192);
					return;
				}
				break;
			}
			// Moving the selector updates the text below it to the rival whose team is now
			// selected.
			if (isNavKey(pressed)) {
				if (key == 0)
					rightMenu.move(4);
				else
					rightMenu.move(5);
				if ((rightMenu != null) && (rightMenu.focusMode == modeIdle)) {
					for (int index = 0; index < 3; index++) {
						gameSession.setSelection(rightMenu.getSelected());
						// The text is rival text 118 plus its kind, a space and its value; if no
						// rival matches, the text stays as it was.
						if (rightMenu.getSelected() == gameSession.profile.rivals[index].teamId) {
							labelText = GameCanvas.text(118 + gameSession.profile.rivals[index].kind);
							labelText = labelText.append(" ");
							labelText = labelText.appendValue(gameSession.profile.rivals[index].value);
							infoList.setText(labelText, false);
							break;
						}
					}
				}
			}
			if ((lastKeyCode == 2) && (rightMenu != null)) {
				rightMenu.scrollUp();
				return;
			}
			if ((lastKeyCode == 3) && (rightMenu != null)) {
				rightMenu.scrollDown();
				return;
			}
			break;
		case 28736:
			if (isOkKey(pressed)) {
				switch (keyCode) {
				case 28736:
					exitState(28704, currentScreen, true, false);
					break;
				case 28737:
					exitState(28768, currentScreen, true, false);
					break;
				default:
					break;
				}
				return;
			}
			break;
		case 28768:
			if (isOkKey(pressed)) {
				// In game mode 1 the players come from the selector matching sourceScreen; outside
				// it the left selector is preferred whenever it exists.
				if (GameCanvas.gameMode() == 1) {
					ItemSelector iSel = null;
					if ((sourceScreen == 28704) && (rightMenu != null))
						iSel = rightMenu;
					else if ((sourceScreen == 28672) && (leftMenu != null))
						iSel = leftMenu;
					switch (keyCode) {
					case 28768:
						selectedItem = (focusedItem = iSel.itemInfo.players[0]);
						switchScreen(20608);
						break;
					case 28769:
						selectedItem = (focusedItem = iSel.itemInfo.players[1]);
						switchScreen(20608);
						break;
					case 28770:
						selectedItem = (focusedItem = iSel.itemInfo.players[2]);
						switchScreen(20608);
						break;
					default:
						break;
					}
					return;
				}
				ItemSelector itemSel = leftMenu != null ? leftMenu : rightMenu;
				if (itemSel != null) {
					// Defaults to the last player when the item id is none of the three.
					int index = 2;
					switch (keyCode) {
					case 28768:
						index = 0;
						break;
					case 28769:
						index = 1;
						break;
					case 28770:
						index = 2;
						break;
					default:
						break;
					}
					focusedItem = itemSel.itemInfo.players[index];
					selectedItem = focusedItem;
					switchScreen(20608);
				}
				return;
			}
			break;
		case 28832:
			if (isOkKey(pressed)) {
				switchScreen(28960);
				return;
			}
			break;
		case 28864:
		case 28896:
			// Both notices clear the session notice; 28864 leads to 28736 and 28896 to 28832.
			if (isOkKey(pressed)) {
				gameSession.clearNotice();
				exitState(currentScreen == 28864 ? 28736 : 28832, currentScreen, true, false);
				return;
			}
			break;
		case 28928:
			if (isOkKey(pressed)) {
				// In game mode 1 the three choices are the profile's own squad; otherwise a
				// selector's players are used as on 28768.
				if (GameCanvas.gameMode() == 1) {
					switch (keyCode) {
					case 28928:
						focusedItem = gameSession.profile.squad[0];
						switchScreen(28960);
						break;
					case 28929:
						focusedItem = gameSession.profile.squad[1];
						switchScreen(28960);
						break;
					case 28930:
						focusedItem = gameSession.profile.squad[2];
						switchScreen(28960);
						break;
					default:
						break;
					}
					return;
				}
				ItemSelector itemSel = leftMenu != null ? leftMenu : rightMenu;
				if (itemSel != null) {
					int index = 2;
					switch (keyCode) {
					case 28928:
						index = 0;
						break;
					case 28929:
						index = 1;
						break;
					case 28930:
						index = 2;
						break;
					default:
						break;
					}
					focusedItem = itemSel.itemInfo.players[index];
					selectedItem = focusedItem;
					switchScreen(28960);
				}
				return;
			}
			break;
		case 28960:
			if (isOkKey(pressed)) {
				// OK opens the 28992 save prompt unless the screen was reached through the 28672
				// path.
				if (!fromSlotMenu) {
					switchScreen(28992);
					return;
				}
				break;
			}
			// Items 28960 and 28961 scroll the panel; left/right then cycles the focused player.
			if (optionsMenu != null) {
				switch (keyCode) {
				case 28960:
					optionsMenu.scroll(2);
					break;
				case 28961:
					optionsMenu.scroll(3);
					break;
				default:
					break;
				}
				if (isNavKey(pressed)) {
					if (GameCanvas.gameMode() == 1) {
						int index;
						for (index = 0; index < 3; index++)
							if (gameSession.profile.squad[index] == focusedItem)
								break;
						// Same wrap-around as selectOption but over profile.squad, e.g. squad {3,
						// 8, 5} with focus 5 and key 5 goes to 3.
						if (lastKeyCode == 5) {
							if (index >= 2)
								index = 0;
							else
								index++;
						} else if (index <= 0)
							index = 2;
						else
							index--;
						focusedItem = (selectedItem = gameSession.profile.squad[index]);
						optionsMenu.loadEntry(selectedItem);
						return;
					}
					cycleStatsPlayer();
					return;
				}
			}
			break;
		case 28992:
			if (isOkKey(pressed)) {
				// The dialog's current list top and selected id are taken as the pair passed to
				// applyChoice.
				if (dialogScreen != null) {
					selectedItem = dialogScreen.listTop;
					focusedItem = dialogScreen.getSelectedId();
				}
				switch (keyCode) {
				case 28992:
					// Applies and saves; a pending new career reloads the profile's team and drops
					// the dialog screen.
					gameSession.applyChoice(focusedItem, selectedItem);
					GameCanvas.saveProgress();
					if (pendingNewGame) {
						gameSession.reset(true);
						gameSession.load(gameSession.profile.teamId, false);
						dialogScreen = null;
					}
					// An award waiting after the save is shown first; waitingForSave makes its OK
					// go to the main menu.
					if (gameCanvas.awardPending) {
						waitingForSave = true;
						pendingNewGame = false;
						switchScreen(36864);
						return;
					}
					// Without a new career the flow returns to 28736; with one it goes to the main
					// menu and clears the flag.
					if (!pendingNewGame) {
						exitState(28736, currentScreen, true, false);
						return;
					}
					exitState(8192, currentScreen, true, false);
					pendingNewGame = false;
					return;
				case 28993:
					exitState(28960, currentScreen, true, false);
					break;
				default:
					break;
				}
				return;
			}
			break;
		case 29024:
			if (isOkKey(pressed)) {
				exitState(28832, currentScreen, true, false);
				return;
			}
			break;
		case 29056:
			if (isOkKey(pressed)) {
				switchScreen(28960);
				return;
			}
			break;
		case 29120:
			if (isOkKey(pressed)) {
				currentScreen = -1;
				// Any round but 0 turns setting 3 off before the match starts.
				if (gameSession.profile.round != 0) {
					GameCanvas.setSetting(3, 0);
				}
				GameCanvas.setOpponent(savedY);
				GameCanvas.musicState = -1;
				GameCanvas.clearSelection();
				// Copied before pause resets savedY to 0.
				int py = savedY;

				pause();
				GameCanvas.startGame(-1, py, 0);
				return;
			}
			break;
		case 29216:
			if (isOkKey(pressed)) {
				int cS;
				// Item 29216 skips the choice and saves, then reloads for a pending new career or
				// goes on to 28736; the other item returns to 28832.
				if (keyCode == 29216) {
					gameSession.skip();
					GameCanvas.saveProgress();
					if (pendingNewGame) {
						gameSession.reset(true);
						gameSession.load(gameSession.profile.teamId, false);
						pendingNewGame = false;
						cS = 8192;
					} else {
						cS = 28736;
					}
					dialogScreen = null;
				} else {
					cS = 28832;
				}
				exitState(cS, currentScreen, true, false);
			}
			break;
		case 29280:
			switch (keyCode) {
			case 29280:
				continueCareer(pressed);
				break;
			case 29281:
				newCareer(pressed);
				break;
			case 29282:
				handleExitKey(pressed);
				break;
			default:
				break;
			}
			return;
		case 29312:
			if (isOkKey(pressed)) {
				switch (keyCode) {
				case 29312:
					// Item 29312 loads savedX's data and shows 29344; the other item returns to
					// the selector.
					gameSession.load(savedX, true);
					exitState(29344, currentScreen, true, false);
					break;
				case 29313:
					exitState(28672, currentScreen, true, false);
					break;
				default:
					break;
				}
				return;
			}
			break;
		case 29344:
			if (isOkKey(pressed)) {
				exitState(28672, currentScreen, true, false);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the leave step for the old screen's group, then the enter step for the new one. Not
	 * every enter step sets currentScreen here: groups 8192, 28672, 36864 and 40960 set it inside
	 * their own methods, some of which switch again.
	 */
	public final void switchScreen(int newScreen) throws IOException {
		// Re-entering 36864 is allowed so a second award can replace the first dialog.
		if ((newScreen == currentScreen) && (newScreen != 36864))
			return;
		// The leave step sees currentScreen still holding the old id; groups 24576 and 36864 have
		// none.
		switch (screenGroup(currentScreen)) {
		case 4096:
			leaveSplash(newScreen);
			break;
		case 8192:
			cleanupScreen(newScreen, currentScreen);
			break;
		case 12288:
			clearMenu(newScreen, currentScreen);
			break;
		case 16384:
			leaveHelp();
			break;
		case 20480:
			leaveScreen(newScreen, currentScreen);
			break;
		case 28672:
			leaveCareer(newScreen, currentScreen);
			break;
		case 32768:
			hideDialog();
			break;
		case 40960:
			hideMenus(newScreen);
			break;
		default:
			break;
		}
		// Recorded before the enter step, so enter methods can check where the user came from.
		previousScreen = currentScreen;
		switch (screenGroup(newScreen)) {
		case 4096:
			enterSplash(newScreen, currentScreen);
			currentScreen = newScreen;
			break;
		case 8192:
			enterMainMenu(newScreen, currentScreen);
			break;
		case 12288:
			enterSettings(newScreen, currentScreen);
			currentScreen = newScreen;
			break;
		case 16384:
			enterHelp(newScreen, currentScreen);
			currentScreen = newScreen;
			break;
		case 20480:
			enterTeamMenu(newScreen, currentScreen);
			currentScreen = newScreen;
			break;
		case 24576:
			showGameOver();
			currentScreen = newScreen;
			break;
		case 28672:
			enterState(newScreen, currentScreen);
			break;
		case 32768:
			showGameResult(newScreen);
			currentScreen = newScreen;
			break;
		case 36864:
			showAward(newScreen);
			break;
		case 40960:
			showResults(newScreen, currentScreen);
			break;
		default:
			break;
		}
		// Cleared after each switch, so hasSavedGame only lives between being set in handleBack
		// and this point.
		hasSavedGame = false;
		gameCanvas.repaint();
	}

	/**
	 * Shows the 40960 dialog with one OK item and keeps fromScreen so hideMenus and handleCommand
	 * know where to go next.
	 */
	public final void showResults(int newScreen, int fromScreen) {
		switch (newScreen) {
		case 40960:
			GameCanvas.musicState = -1;
			GameCanvas.overlayActive = true;
			resetDrawFlags();
			drawFlags |= 8;
			setupDialogLayout();
			menuVisible = true;
			dialogMenu.clear();
			dialogMenu.title = GameCanvas.text(260);
			dialogMenu.message = GameCanvas.text(261);
			dialogMenu.addItem(0, 40960, 154);
			dialogMenu.modal = true;
			dialogMenu.layout();
			titleText = null;
			GameCanvas.musicState = -1;
			GameCanvas.clearSelection();
			currentScreen = newScreen;
			// Set after currentScreen, so it holds the screen that was shown before the results.
			returnScreen = fromScreen;
			break;
		default:
			break;
		}
	}

	/**
	 * Leaving the career screens is skipped while results show, so it runs here once the screen kept in
	 * returnScreen is known.
	 */
	public final void hideMenus(int newScreen) {
		// Clears both menus and the overlay flag before handing any 28672-group screen to
		// leaveCareer.
		dialogMenu.clear();
		menu.clear();
		menuVisible = false;
		GameCanvas.overlayActive = false;
		if (screenGroup(returnScreen) == 28672)
			leaveCareer(newScreen, returnScreen);
		returnScreen = -1;
	}

	public final void updateFrame(int deltaTime) throws IOException {
		// A queued screen takes this whole tick; the screen's own update waits for the next one.
		if (pendingScreen != -1) {
			processPendingScreen();
			return;
		}

		switch (screenGroup(currentScreen)) {
		case 4096:
			advanceSplash();
			return;
		case 8192:
			// On 8288 the loader is updated while it runs; once it stops, the main menu returns.
			if (screenCode(currentScreen) == 8288) {
				if ((resourceLoader != null) && (resourceLoader.running)) {
					resourceLoader.update();
					return;
				}
				switchScreen(8192);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Every 3000 ms moves one splash step on: 4096 to 4097 and 4097 to 4098 with image 260, 4098
	 * to 4099 with image 2048, and 4099 to the main menu with no image.
	 */
	public final void advanceSplash() throws IOException {
		if (menuVisible) {
			return;
		}
		// Skipped while a dialog is up, which keeps the 4128 and 4160 prompts waiting for the
		// user.
		if (MathUtil.currentTime() - screenTimer > 3000) {
			int index = 4097;
			backgroundImage = null;
			int imgid = 260;
			switch (currentScreen) {
			case 4097:
				imgid = 260;
				index = 4098;
				break;
			case 4098:
				imgid = 2048;
				index = 4099;
				break;
			case 4099:
				index = 8192;
				break;
			default:
				break;
			}
			// Only a splash step restarts the timer; reaching the main menu resets it to 0.
			if (index != 8192) {
				backgroundImage = MathUtil.loadImage(imgid, false);
				screenTimer = MathUtil.currentTime();
			} else {
				screenTimer = 0;
			}
			switchScreen(index);
		}
	}

	public final void handleBack() throws IOException {
		// Maps back to the parent of each screen; inside a match most parents become the 8352
		// pause dialog instead of the main menu.
		switch (currentScreen) {
		case 4096:
		case 4097:
		case 4098:
		case 4099:
			if (lastKeyCode != 13)
				return;
			return;
		case 4128:
			return;
		case 4160:
			return;
		case 8192:
			exitState(8256, currentScreen, true, false);
			return;
		case 8224:
		case 12288:
		case 16384:
		case 20480:
			if (!inGame) {
				exitState(8192, currentScreen, true, false);
				return;
			}
			exitState(8352, currentScreen, true, false);
			return;
		case 8256:
			if (inGame) {
				exitState(8352, currentScreen, true, false);
				return;
			}
			exitState(8192, currentScreen, true, false);
			return;
		case 8288:
			switchScreen(8192);
			return;
		case 8320:
			exitState(8192, currentScreen, true, false);
			return;
		case 8352:
			GameCanvas.finish();
			pause();
			return;
		case 8384:
			exitState(8192, currentScreen, true, false);
			return;
		case 8448:
			switchScreen(8192);
			return;
		case 12320:
			exitState(12288, currentScreen, true, false);
			return;
		case 12576:
			if (previousScreen == 12288) {
				exitState(12288, currentScreen, true, false);
				return;
			}
			break;
		case 16416:
			switchScreen(16384);
			return;
		case 20512:
			isReturning = true;
			exitState(-1, currentScreen, true, false);
			return;
		case 20576:
			if (!inGame) {
				exitState(20480, currentScreen, true, false);
				return;
			}
			exitState(8352, currentScreen, true, false);
			return;
		case 20608:
			switchScreen(28768);
			return;
		case 24576:
			if (lastKeyCode == 13) {
				if (popup != null)
					popup.requestExit(true, false);
				GameCanvas.finish();
				pause();
				return;
			}
			break;
		// With a left selector the flag makes back go to the main menu, otherwise to 28736.
		case 28672:
			if (leftMenu != null)
				hasSavedGame = true;
			if (!hasSavedGame) {
				switchScreen(28736);
				return;
			}
			switchScreen(8192);
			return;
		case 28704:
			if (rightMenu != null)
				hasSavedGame = true;
			if (!hasSavedGame) {
				if ((rightMenu != null) && (rightMenu.focusMode == modeIdle)) {
					switchScreen(29120);
					return;
				}
				GameCanvas.setGameType(1);
				switchScreen(28768);
				return;
			}
			switchScreen(8192);
			return;
		case 28736:
			fromSlotMenu = true;
			switchScreen(8192);
			return;
		case 28768:
			if (GameCanvas.gameMode() == 1) {
				if (sourceScreen == -1) {
					exitState(28672, currentScreen, true, false);
					return;
				}
				exitState(sourceScreen, currentScreen, true, false);
				return;
			}
			if (leftMenu != null) {
				exitState(20480, currentScreen, true, false);
				return;
			}
			exitState(20576, currentScreen, true, false);
			return;
		case 28832:
			return;
		case 28864:
			if (lastKeyCode == 13) {
				gameSession.clearNotice();
				exitState(28736, currentScreen, true, false);
				return;
			}
			break;
		case 28896:
			if (lastKeyCode == 13) {
				gameSession.clearNotice();
				exitState(28832, currentScreen, true, false);
				return;
			}
			break;
		case 28928:
			// Coming from the 28672 path leads back there; else to whichever selector exists, else
			// the main menu.
			if (fromSlotMenu) {
				switchScreen(28672);
				return;
			}
			if (leftMenu != null) {
				switchScreen(20480);
				return;
			}
			if (rightMenu != null) {
				switchScreen(20576);
				return;
			}
			switchScreen(8192);
			return;
		case 28960:
			// Back from 28960 goes to the 20544 screen when returnToResults is set, or to the
			// 29216 skip prompt while a dialog screen exists.
			if (!returnToResults) {
				if (dialogScreen != null) {
					switchScreen(29216);
					return;
				}
				break;
			}
			returnToResults = false;
			switchScreen(20544);
			return;
		case 28992:
		case 29216:
			exitState(28960, currentScreen, true, false);
			return;
		case 29024:
			if (lastKeyCode == 13) {
				handleSlotAction(0, 29024, 1);
				return;
			}
			break;
		case 29056:
			menuVisible = false;
			switchScreen(28832);
			return;
		case 29120:
			exitState(28704, currentScreen, true, false);
			return;
		case 29280:
			exitRequested = false;
			inGame = false;
			exitState(8192, currentScreen, true, false);
			return;
		case 29312:
		case 29344:
			exitState(28672, currentScreen, true, false);
			return;
		case 32768:
		case 32800:
		case 32832:
		case 32864:
		case 32896:
		case 32928:
		case 32960:
			if (lastKeyCode == 13) {
				moveSelection(0, false);
				return;
			}
			break;
		case 36864:
			if (lastKeyCode == 13) {
				handleMenuPress(0);
			}
			break;
		default:
			break;
		}
	}

	public final void selectRightMenu(int key) {
		if (isOkKey(key)) {
			// Confirms the right team: savedY and setting 12 take the right selector's pick for
			// the friendly game type.
			savedY = rightMenu.getSelected();
			isReturning = true;
			GameCanvas.setGameType(0);
			GameCanvas.setSetting(12, rightMenu.selectedIndex);
		}
	}

	public final void selectLeftMenu(int key) {
		if (isOkKey(key)) {
			// Confirms the left team and stores its index in setting 11, with setting 13 set to 1
			// and the selector's stateOn kept for the right one.
			savedX = leftMenu.getSelected();
			isReturning = true;
			GameCanvas.setGameType(0);
			GameCanvas.setSetting(11, leftMenu.selectedIndex);
			GameCanvas.setSetting(13, 1);
			resumeAllowed = leftMenu.stateOn;
		}
	}

	public final void handleInfoKey() throws IOException {
		// Up/down scroll the text, back keys leave the topic; other keys do nothing.
		switch (lastKeyCode) {
		case 2:
			infoList.scrollUp();
			return;
		case 3:
			infoList.scrollDown();
			break;
		case 13:
		case 16:
			handleBack();
			return;
		default:
			break;
		}
	}

	/** Builds "first last", shortened to "F. last" when it does not fit into the given width. */
	public static Text buildLabel(TrackInfo info, int y, FontRenderer f) {
		// y is the pixel width the label may use, e.g. with y 80 a 95 px full name is rebuilt from
		// the first name's initial.
		Text str = info.firstName;
		str = str.append(" ");
		str = str.append(info.lastName);
		if (f.textWidth(str) > y) {
			str = new Text();
			str = str.appendValue(info.firstName.charAt(0));
			str = str.append(". ");
			str = str.append(info.lastName);
		}
		return str;
	}

	public final void pause() {
		GameCanvas.overlayActive = false;
		// Outside a match the display mode 8 is applied first and then any restoreMode and the
		// pendingMode kept by enterScreen.
		if (!inGame)
			GameCanvas.applyMode(8);
		// The selection is kept for results and awards, and inside a match.
		if ((screenGroup(currentScreen) != 32768) && (screenGroup(currentScreen) != 36864)
				&& (!inGame))
			GameCanvas.clearSelection();
		if (restoreMode != -1)
			GameCanvas.applyMode(restoreMode);
		if (!inGame) {
			GameCanvas.applyMode(GameCanvas.pendingMode);
			// Clearing savedMode lets the next enterScreen inside a match record the mode again.
			GameCanvas.savedMode = -1;
		}

		restoreMode = -1;
		// Drops every loaded image and the three selectors, so the next screen entry loads them
		// again.
		leftArrowImage = null;
		rightArrowImage = null;
		scrollUpImage = null;
		scrollDownImage = null;
		backgroundImage = null;
		headerImage = null;
		leftMenu = null;
		rightMenu = null;
		optionsMenu = null;

		// Resets all flags and selections, so everything before a match start must be read before
		// this call.
		inGame = false;
		splashLoaded = false;
		menuVisible = false;
		fromSlotMenu = false;
		isReturning = false;
		returnToResults = false;
		quitRequested = false;
		exitRequested = false;
		savedX = 0;
		savedY = 0;
		lastTime = 0;
		screenTimer = 0;
		infoTopic = 0;
		pendingScreen = 0;
		GameCanvas.pendingMode = -1;
		restoreMode = 0;
		currentScreen = -1;
		previousScreen = -1;
		// The dialog is released and the main menu reset rather than only cleared.
		dialogMenu.release();
		menu.reset();
		popup = null;
		for (int index = 0; index < 3; index++) {
			itemLabels[index] = null;
			itemLabelsAlt[index] = null;
		}
		drawFlags = 0;
	}

	public final void enterSplash(int keyCode, int key) throws IOException {
		// The background is loaded once until pause clears splashLoaded.
		if (!splashLoaded) {
			backgroundImage = MathUtil.loadImage(2317, false);
			splashLoaded = true;
		}
		switch (screenCode(keyCode)) {
		case 4096:
			showSplash(keyCode);
			return;
		case 4128:
			showSoundPrompt();
			return;
		case 4160:
			showStartLanguageMenu();
			break;
		default:
			break;
		}
	}

	public final void showSoundPrompt() {
		// Bit 8 hides the right soft key; the background is loaded again if an earlier step
		// dropped it.
		drawFlags |= 8;
		if (backgroundImage == null)
			try {
				backgroundImage = MathUtil.loadImage(2317, false);
			} catch (IOException localIOException) {
			}
		setupDialogLayout();
		dialogMenu.title = GameCanvas.text(8);
		dialogMenu.message = null;
		// Item 4129 turns sound off and 4128 turns it on in handleSoundChoice.
		dialogMenu.addItem(0, 4129, 75);
		dialogMenu.addItem(0, 4128, 74);
		dialogMenu.modal = true;
		dialogMenu.layout();
		menuVisible = true;
	}

	public final boolean showLanguageMenu() {
		// The right soft key is hidden unless the list was opened from the settings screen.
		if (previousScreen != 12288)
			drawFlags |= 8;
		setupDialogLayout();
		dialogMenu.title = Layouts.getText(Layouts.current(), 1, null);
		dialogMenu.message = null;
		// Each language gets id 12576 plus its index and label id -1 - index; the index has to
		// stay below 32 to fit slotIndex, e.g. 12578 gives index 2.
		for (int index = 0; index < GameCanvas.languageCount(); index++)
			dialogMenu.addItem(0, 12576 + index, -1 - index);
		dialogMenu.modal = true;
		dialogMenu.layout();
		menuVisible = true;
		titleText = null;
		titleText = GameCanvas.text(88);
		return true;
	}

	/**
	 * Same list as showLanguageMenu but with ids from 4160 and no images, for the first start
	 * before the sound prompt.
	 */
	public final boolean showStartLanguageMenu() {
		if (previousScreen != 12288)
			drawFlags |= 8;
		setupDialogLayout();
		headerImage = null;
		backgroundImage = null;
		dialogMenu.title = Layouts.getText(Layouts.current(), 1, null);
		dialogMenu.message = null;
		// handleStartLanguageChoice reads the index back from the low five bits, e.g. 4163 gives
		// 3.
		for (int index = 0; index < GameCanvas.languageCount(); index++)
			dialogMenu.addItem(0, 4160 + index, -1 - index);
		dialogMenu.modal = true;
		dialogMenu.layout();
		menuVisible = true;
		titleText = null;
		return true;
	}

	public final void showSplash(int indexo) throws IOException {
		resetMenuLayout();
		menu.addItem(4097, GameCanvas.text(74), 74, 0);
		menu.layout();
		// Only the 4128 id turns the soft keys on; every other splash id hides them.
		if (indexo != 4128)
			drawFlags &= ~1;
		else {
			drawFlags |= 1;
		}
		// Starts the 3000 ms wait that advanceSplash measures.
		screenTimer = MathUtil.currentTime();
		menuVisible = false;
		// Only 4097 gets the scrolling text with its arrows, set 20 px inside each edge of the
		// screen.
		if (indexo == 4097) {
			infoList = new ItemList();
			if (infoList != null) {
				textFont = GameCanvas.font(0);
				Rect line = MathUtil.obtainRect(20, 20, GameCanvas.canvasWidth - 40, GameCanvas.canvasHeight - 40);
				infoList.setup(textFont, GameCanvas.text(142), line, 0, false);
				infoList.layout();
				if (scrollUpImage == null)
					scrollUpImage = MathUtil.loadImage(1797, false);
				if (scrollDownImage == null)
					scrollDownImage = MathUtil.loadImage(1798, false);
				balloonPainter.attach(scrollUpImage, scrollDownImage, line.x + line.width - 2, 45, 150, infoList);
			}
		}
	}

	/**
	 * Builds the 8192 group: sub-screens get their own layout and the default builds the main
	 * list. Always returns true.
	 */
	public final boolean enterMainMenu(int keyCode, int key) throws IOException {
		resetDrawFlags();
		if (!inGame) {
			backgroundImage = MathUtil.loadImage(1794, false);
			headerImage = MathUtil.loadImage(1795, false);
		} else {
			backgroundImage = null;
			headerImage = null;
		}

		useDefaultFonts();
		switch (screenCode(keyCode)) {
		case 8224:
			showAbout();
			currentScreen = keyCode;
			break;
		case 8256:
			showExitPrompt();
			currentScreen = keyCode;
			break;
		case 8288:
			showExtras();
			currentScreen = keyCode;
			break;
		case 8320:
			showResumePrompt(key);
			currentScreen = keyCode;
			break;
		case 8352:
			showPauseMenu();
			currentScreen = keyCode;
			break;
		case 8384:
			// 8384 has no own layout; it jumps to 29280 when the session has a save and to 28672
			// when not.
			if (gameSession.hasSave()) {
				switchScreen(29280);
				break;
			}
			switchScreen(28672);
			break;
		case 8448:
			showHelpScreen();
			currentScreen = keyCode;
			break;
		default:
			setupListLayout();
			useOptionFonts();

			// Bit 0x20 switches the right soft key label.
			drawFlags |= 0x20;
			menu.setSpacing(2, -1, -1);
			menu.setColumns(1);
			menu.addItem(8194, GameCanvas.text(96), 96, 0);
			// Uses the long label when it plus a 60 px margin fits, e.g. 110 px text on a 176
			// canvas gives 170 and fits; otherwise text 108 is used.
			if (60 + smallFont.textWidth(GameCanvas.text(99)) < GameCanvas.canvasWidth)
				menu.addItem(8195, GameCanvas.text(99), 99, 0);
			else
				menu.addItem(8195, GameCanvas.text(108), 108, 0);
			menu.addItem(8202, GameCanvas.text(100), 100, 0);
			// The extras item appears only while the loader reports itself enabled.
			if (resourceLoader.isEnabled())
				menu.addItem(8199, GameCanvas.text(104), 104, 2);
			menu.addItem(8201, GameCanvas.text(212), 212, 0);
			menu.addItem(8196, GameCanvas.text(101), 101, 0);
			menu.addItem(8197, GameCanvas.text(102), 102, 0);
			menu.addItem(8198, GameCanvas.text(103), 103, 0);
			menu.addItem(8200, GameCanvas.text(105), 105, 0);
			menu.setPosition(10, 45);
			// Leaves 45 px at the top, 15 and 32 more at the bottom, e.g. 320 high gives 228.
			menu.setSize(GameCanvas.canvasWidth - 32, GameCanvas.canvasHeight - 45 - 15 - 32);
			menu.setColors(6, 7);
			menu.setFlags(true, false);
			menu.layout();
			currentScreen = keyCode;
			titleText = null;
			titleText = GameCanvas.text(94);
			if (scrollUpImage == null)
				scrollUpImage = MathUtil.loadImage(1797, false);
			if (scrollDownImage == null)
				scrollDownImage = MathUtil.loadImage(1798, false);
			// Music state 0 is set only when nothing plays yet.
			if (!GameCanvas.isPlaying())
				GameCanvas.musicState = 0;

			menuVisible = false;
			currentScreen = keyCode;
			inGame = false;
			break;
		}
		return true;
	}

	public final void showAbout() {
		resetDrawFlags();
		drawFlags |= 0x10;
		resetMenuLayout();
		// One back option; bit 0x10 hides the left soft key.
		menu.addOption(1, 8224, GameCanvas.text(74), 74, 0, 0, 0, 0);
		menu.layout();
		titleText = GameCanvas.text(103);
		infoList = new ItemList();
		Rect localRect = MathUtil.obtainRect(10, 45, (GameCanvas.canvasWidth >> 1) + 40 + 20 - 2, GameCanvas.canvasHeight
				- 30 - 45);
		textFont = GameCanvas.font(0);
		versionText = GameCanvas.text(142);
		// Adds the version string from the app's standard MIDlet-Version property.
		versionText = versionText.append("||v" + GameCanvas.midlet.getAppProperty("MIDlet-Version"));
		localRect.set(10, 45, GameCanvas.canvasWidth - 64 + 16 + 3, GameCanvas.canvasHeight - 45 - 15 - 2);
		int width = localRect.width;
		// Centres the block, e.g. 200 wide on a 240 canvas lands at x 20.
		localRect.x = (GameCanvas.canvasWidth >> 1) - (width >> 1);
		infoList.setup(textFont, versionText, localRect, 0, false);
		infoList.layout();
		balloonPainter.attach(scrollUpImage, scrollDownImage, localRect.x + localRect.width + 5, 45, 150, infoList);
		MathUtil.releaseRect(localRect);
	}

	/**
	 * Both reset dialogs always return true; the confirm asks with items 12320 and 12321, the done
	 * dialog has the single 12352 item.
	 */
	public final boolean showResetConfirm() {
		resetDrawFlags();
		setupDialogLayout();
		menuVisible = true;
		dialogMenu.clear();
		dialogMenu.title = GameCanvas.text(79);
		dialogMenu.message = null;
		dialogMenu.addItem(0, 12320, 154);
		dialogMenu.addItem(0, 12321, 78);
		dialogMenu.setStyle(2);
		dialogMenu.modal = true;
		dialogMenu.layout();
		return true;
	}

	public final boolean showResetDone() {
		resetDrawFlags();
		drawFlags |= 8;
		setupDialogLayout();
		menuVisible = true;
		dialogMenu.clear();
		dialogMenu.title = GameCanvas.text(80);
		dialogMenu.message = null;
		dialogMenu.addItem(0, 12352, 154);
		dialogMenu.modal = true;
		dialogMenu.layout();
		return true;
	}

	/**
	 * Reset and language screens open dialogs; any other id builds the settings list of two
	 * toggles plus reset and language items outside a match. Always returns true.
	 */
	public final boolean enterSettings(int key, int key2) throws IOException {
		switch (key) {
		case 12320:
			return showResetConfirm();
		case 12352:
			return showResetDone();
		case 12576:
			return showLanguageMenu();
		default:
			menuVisible = false;
			dialogMenu.clear();
			resetDrawFlags();
			if (inGame) {
				menuVisible = false;
			}
			menu.clear();
			menu.setStyle(0);
			useOptionFonts();
			// The stored settings are inverted to get each toggle's shown state.
			int soundFlag = GameCanvas.getSetting(8) ^ 1;
			int tipsFlag = GameCanvas.getSetting(3) ^ 1;
			menu.addOption(4, 12290, GameCanvas.text(123), 123, 126, 2, soundFlag, 0);
			menu.addOption(4, 12293, GameCanvas.text(130), 130, 126, 2, tipsFlag, 0);
			if (!inGame)
				menu.addItem(12294, GameCanvas.text(133), 133, 0);
			if ((GameCanvas.languageCount() > 1) && (!inGame))
				menu.addItem(12295, GameCanvas.text(253), 253, 0);
			int rows = 2;
			if (inGame) {
				rows++;
				if (GameCanvas.languageCount() > 1)
					rows++;
				menu.setPosition(10, (GameCanvas.canvasHeight >> 1) - (optionFont.lineHeight * rows >> 1));
			} else {
				menu.setPosition(10, 45);
			}
			menu.setOffset(0, 0);
			menu.setMargins(2, 0, 15);
			menu.setAlign(0, 1);
			menu.setSpacing(5, -1, -1);
			menu.setWrap(false);
			menu.setFlags(true, true);
			int extra = 0;
			// Device types 1 and 2 take 10 px off the list width.
			if ((GameCanvas.deviceType() == 1) || (GameCanvas.deviceType() == 2))
				extra = 10;
			menu.setSize(GameCanvas.canvasWidth - extra, GameCanvas.canvasHeight);
			menu.layout();
			titleText = null;
			titleText = GameCanvas.text(101);
			GameCanvas.refreshSettings();
			return true;
		}
	}

	/**
	 * Shows the topic list, or a topic for 16416; always returns true. The 16387 topic is listed
	 * only in game mode 1 with an overlay present.
	 */
	public final boolean enterHelp(int key, int key2) throws IOException {
		resetDrawFlags();
		if (inGame) {
			menuVisible = false;
		}
		if (!inGame) {
			backgroundImage = MathUtil.loadImage(1794, false);
			headerImage = MathUtil.loadImage(1795, false);
		}
		switch (screenCode(key)) {
		case 16416:
			showHelpTopic();
			break;
		default:
			setupListLayout();
			useOptionFonts();
			if (inGame) {
				// Inside a match the list is centred on the first label's width minus the sprite,
				// and three lines high.
				menu.setPosition(
						(GameCanvas.canvasWidth >> 1)
								- (optionFont.textWidth(GameCanvas.text(135)) >> 1)
								- progressBar.getBoundsWidth(), (GameCanvas.canvasHeight >> 1) - (optionFont.lineHeight * 3 >> 1));
			}
			menu.setOffset(-100, 0);
			menu.setSize(GameCanvas.canvasWidth, GameCanvas.canvasHeight - 45 - 15 - 8);
			menu.addItem(16384, GameCanvas.text(135), 135, 0);
			menu.addItem(16385, GameCanvas.text(136), 136, 0);
			menu.addItem(16386, GameCanvas.text(137), 137, 0);
			if ((GameCanvas.gameMode() == 1) && (popup != null))
				menu.addItem(16387, GameCanvas.text(138), 138, 0);
			menu.setFlags(true, true);
			menu.layout();
			titleText = null;
			titleText = GameCanvas.text(102);
			GameCanvas.refreshSettings();
			break;
		}
		return true;
	}

	/**
	 * Inside a match only the title differs; items 8256 and 8257 go to handleExitChoice.
	 */
	public final void showExitPrompt() {
		menu.clear();
		resetDrawFlags();
		setupDialogLayout();
		if (inGame) {
			dialogMenu.title = GameCanvas.text(66);
		} else {
			dialogMenu.title = GameCanvas.text(64);
			dialogMenu.message = GameCanvas.text(65);
		}
		dialogMenu.addItem(0, 8256, 74);
		dialogMenu.addItem(0, 8257, 75);
		dialogMenu.layout();
		dialogMenu.setStyle(2);
		titleText = null;
		titleText = GameCanvas.text(105);
		menuVisible = true;
	}

	/**
	 * Shows infoTopic's text with a title path of help plus topic; topic 16387 in game mode 1
	 * shows the overlay's league and round instead.
	 */
	public final void showHelpTopic() throws IOException {
		resetDrawFlags();
		drawFlags |= 0x10;
		if (scrollUpImage == null)
			scrollUpImage = MathUtil.loadImage(1797, false);
		if (scrollDownImage == null)
			scrollDownImage = MathUtil.loadImage(1798, false);
		resetMenuLayout();
		// Fills the whole capacity with the same back option, id 16416.
		for (int index = 0; index < menuCapacity; index++) {
			menu.addOption(1, 16416, GameCanvas.text(74), 74, 0, 0, 0, 0);
		}
		menu.layout();
		infoList = null;
		infoList = new ItemList();
		Rect localRect = MathUtil.obtainRect(0, 0, 0, 0);
		if (infoList != null) {
			textFont = GameCanvas.font(0);
			// Inside a match the text fills the width and stops above the soft keys; outside it is
			// centred below the header.
			if (inGame) {
				localRect.set(10, 28, GameCanvas.canvasWidth - 26, GameCanvas.canvasHeight - (28 + borderImage.getHeight() + 1 + 5));
			} else {
				localRect.set(10, 45, (GameCanvas.canvasWidth >> 1) + 40 + 20 - 2, GameCanvas.canvasHeight
						- 30 - 45 - borderImage.getHeight());
				int width = localRect.width;
				localRect.x = (GameCanvas.canvasWidth >> 1) - (width >> 1);
			}
			infoList.setup(textFont, GameCanvas.text(15), localRect, 0, false);
			if ((GameCanvas.gameMode() == 1) && (infoTopic == 16387)) {
				if (popup != null) {
					detailText = GameCanvas.text(137);
					detailText = detailText.append(": ");
					detailText = detailText.append(GameCanvas.text(popup.leagueTextId));
					detailText = detailText.append(" ");
					detailText = detailText.appendValue(popup.leagueRound);
					infoList.setText(detailText, false);
				}
			} else {
				titleText = GameCanvas.text(102);
				titleText = titleText.append(" > ");
				// Offsets from 16384 pick the texts, e.g. 16385 gives title 136 and body 144.
				titleText = titleText.append(GameCanvas
						.text(135 + (infoTopic - 16384)));
				infoList.setup(textFont, GameCanvas.text(143
						+ (infoTopic - 16384)), localRect, 0, false);
				infoList.layout();
			}
		}
		MathUtil.releaseRect(localRect);
		if (infoTopic != 16387) {
			balloonPainter.attach(scrollUpImage, scrollDownImage, localRect.x + localRect.width + 5, 45, 150, infoList);
		}
	}

	/**
	 * Builds the right team selector below a back option, starting on setting 12's index.
	 */
	public final void showRightMenu() throws IOException {
		resetDrawFlags();
		resetMenuLayout();
		menu.addOption(4, 20480, GameCanvas.text(74), 74, 74, 2, 0, 0);
		menu.setFlags(false, false);
		menu.layout();
		int top = 22 + (GameCanvas.canvasHeight >> 2);
		titleText = GameCanvas.text(98);
		rightMenu = new ItemSelector(gameCanvas, gameSession);
		rightMenu.setup(10, top, GameCanvas.canvasWidth - 20, -1, -1, smallFont, largeFont, true, true, true, true, true, true, true, false, true, false);
		// The left pick savedX is passed as the disabled index.
		rightMenu.setDisabledIndex(savedX);
		rightMenu.setStateOff();
		// Inverse of the left selector's stateOn kept by selectLeftMenu.
		rightMenu.stateOn = (!resumeAllowed);
		rightMenu.selectIndex(GameCanvas.getSetting(12), false);
	}

	/**
	 * 20480 builds the left selector, 20512 starts the match at once, 20576 builds the right
	 * selector and 20608 shows stats.
	 */
	public final void enterTeamMenu(int indexo, int indexn) throws IOException {
		switch (indexo) {
		case 20480: {
			resetDrawFlags();
			resetMenuLayout();
			menu.addOption(4, 20480, GameCanvas.text(74), 74, 74, 2, 0, 0);
			menu.setFlags(false, false);
			menu.layout();
			int top = 22 + (GameCanvas.canvasHeight >> 2);
			imageX = 20;
			titleText = GameCanvas.text(97);
			leftMenu = null;
			leftMenu = new ItemSelector(gameCanvas, gameSession);
			leftMenu.setup(10, top, GameCanvas.canvasWidth - 20, -1, -1, smallFont, largeFont, true, true, true, true, true, true, true, false, true, false);
			rightMenu = null;
			// savedX is 0 after pause, so it is passed to setSelected unless it holds -1.
			if (savedX != -1)
				leftMenu.setSelected(savedX);
			// Setting 13 chooses the selector's state; with it off the menu focus is moved as
			// well.
			if (GameCanvas.getSetting(13) != 0)
				leftMenu.setStateOn();
			else {
				leftMenu.setStateOff();
				menu.moveFocus(1);
			}
			leftMenu.selectIndex(GameCanvas.getSetting(11), false);
			break;
		}
		case 20512: {
			currentScreen = -1;
			if (progressBar.isVisible()) {
				progressBar.setVisible(false);
			}
			GameCanvas.musicState = -1;
			GameCanvas.clearSelection();
			// Copied before pause, which resets savedX and savedY to 0.
			int px = savedX;
			int py = savedY;

			pause();

			GameCanvas.startGame(px, py, 0);
			return;
		}
		case 20576:
			showRightMenu();
			return;
		case 20608:
			showStats(indexo);
			return;
		default:
			break;
		}
	}

	/**
	 * Marks the screens as over a match and shows the two choices handled by handleCancel.
	 */
	public final void showGameOver() {
		inGame = true;
		drawFlags |= 8;
		setupDialogLayout();
		dialogMenu.title = GameCanvas.text(86);
		dialogMenu.message = null;

		dialogMenu.addItem(0, 24576, 91);
		dialogMenu.addItem(0, 24577, 90);

		dialogMenu.modal = true;
		dialogMenu.layout();
		menuVisible = true;
	}

	/**
	 * Builds the 28672 group screens. Always returns true; some cases switch again, so
	 * currentScreen may already hold a later id on return.
	 */
	public final boolean enterState(int keyCode, int key) throws IOException {
		if (!GameCanvas.isPlaying())
			GameCanvas.musicState = 0;
		// Images are loaded only if missing, so they survive moves within the group.
		if (backgroundImage == null)
			backgroundImage = MathUtil.loadImage(1794, false);
		if (headerImage == null)
			headerImage = MathUtil.loadImage(1795, false);

		resetDrawFlags();
		// These four dialogs keep the main list behind them; every other id clears it and hides
		// the dialog.
		if ((keyCode != 28864) && (keyCode != 28896) && (keyCode != 28992) && (keyCode != 29056)) {
			menuVisible = false;
			menu.clear();
		}
		titleText = GameCanvas.text(108);
		switch (keyCode) {
		case 28672: {
			int top;
			if ((top = GameCanvas.canvasHeight >> 2) + (GameCanvas.canvasHeight >> 1) + smallFont.lineHeight > GameCanvas.canvasHeight - 15) {
				headerImage = null;
				top = 2;
			}
			// A selector that already existed means the user came back, so savedX is restored into
			// the new one.
			boolean warr = false;
			if (leftMenu != null)
				warr = true;
			leftMenu = null;

			leftMenu = new ItemSelector(gameCanvas, gameSession);
			leftMenu.setup(10, top + smallFont.lineHeight + 5, GameCanvas.canvasWidth - 20, -1, -1, smallFont, largeFont, false, true, true, false, true, true, true, false, true, true);
			if (warr)
				leftMenu.setSelected(savedX);
			resetMenuLayout();

			menu.setStyle(0);
			menu.setColumns(0);
			menu.addOption(4, 28672, GameCanvas.text(15), 15, 74, 2, 0, 0);
			menu.setFlags(false, false);
			progressBar.setFrame(2);
			// The back option is centred on a fixed label and placed below the selector.
			int line = (GameCanvas.canvasWidth >> 1) - (smallFont.textWidth(GameCanvas.text(112)) >> 1);
			menu.setPosition(line, leftMenu.originY + leftMenu.listHeight);
			menu.setSpacing(-1, -1, -1);
			menu.setAlign(-1, -1);
			menu.layout();
			titleText = GameCanvas.text(97);
			// Parks the left frame off screen until paintSlotMenu sets it.
			leftMenuRect.set(-500, -500, -500, -500);
			currentScreen = keyCode;
			break;
		}
		case 28704: {
			// The session is refreshed once per new round.
			if (gameSession.profile.round != gameSession.profile.lastRound)
				gameSession.refresh();
			int top = GameCanvas.canvasHeight >> 2;

			resetMenuLayout();
			menu.addOption(4, 28704, GameCanvas.text(74), 74, 74, 2, 0, 0);
			menu.setFlags(false, false);
			menu.layout();
			rightMenu = null;

			rightMenu = new ItemSelector(gameCanvas, gameSession);
			rightMenu.setup(10, top + 5, GameCanvas.canvasWidth - 20, -1, -1, smallFont, largeFont, true, false, true, true, true, true, true, false, true, false);
			rightMenu.setStateOff();
			// The three rivals' team ids are locked into the selector.
			rightMenu.lockSlots(gameSession.profile.rivals[0].teamId, gameSession.profile.rivals[1].teamId,
					gameSession.profile.rivals[2].teamId);
			labelText = null;
			// Builds the text of the rival whose team is selected; with none, labelText stays
			// null.
			for (int index = 0; index < 3; index++) {
				gameSession.setSelection(rightMenu.getSelected());
				if (rightMenu.getSelected() == gameSession.profile.rivals[index].teamId) {
					labelText = GameCanvas.text(118 + gameSession.profile.rivals[index].kind);
					labelText = labelText.append(" ");
					labelText = labelText.appendValue(gameSession.profile.rivals[index].value);
					break;
				}
			}
			// The text area starts 10 px below the selector and takes the rest of the height less
			// a label width.
			Rect localRect;
			(localRect = MathUtil.borrowRect()).set(rightMenu.originX,
					rightMenu.originY + rightMenu.listHeight + 10, rightMenu.width,
					GameCanvas.canvasHeight - (rightMenu.originY + rightMenu.listHeight + smallFont.textWidth(GameCanvas.text(228))));

			textFont = GameCanvas.font(0);
			infoList = null;
			infoList = new ItemList();
			infoList.setup(smallFont, labelText, localRect, 1, false);
			MathUtil.releaseRect(localRect);
			titleText = GameCanvas.text(98);
			currentScreen = keyCode;
			break;
		}
		case 28736:
			// A finished career that was not won shows the 28864 notice first; otherwise the rival
			// selector.
			if ((gameSession.profile.finished) && (!gameSession.profile.won))
				switchScreen(28864);
			else
				switchScreen(28704);
			dialogScreen = null;
			break;
		case 28768:
		case 28928: {
			int width = GameCanvas.canvasWidth;
			TrackInfo cd = null;
			setupListLayout();
			useOptionFonts();
			for (int index = 0; index < 3; index++) {
				if (((sourceScreen == 28672) && (leftMenu != null))
						|| ((sourceScreen == 20480) && (leftMenu != null))) {
					// Selections of 30 and above index profile.teamSquads from 0, e.g. 32 reads
					// teamSquads[2].
					if (leftMenu.getSelected() < 30) {
						cd = gameSession.getPlayer(leftMenu.itemInfo.players[index], index);
					} else
						cd = gameSession.getPlayer(gameSession.profile.teamSquads[leftMenu.getSelected() - 30][index], index);
				} else if (((sourceScreen == 28704) && (rightMenu != null))
						|| ((sourceScreen == 20576) && (rightMenu != null))) {
					if (rightMenu.getSelected() < 30) {
						cd = gameSession.getPlayer(rightMenu.itemInfo.players[index], index);
					} else
						cd = gameSession.getPlayer(gameSession.profile.teamSquads[rightMenu.getSelected() - 30][index], index);
				}
				// The sprite frame is set before its bounds width is used below.
				progressBar.setFrame(5);
				itemLabels[index] = new Text(cd.firstName + " " + cd.lastName);
				// Shortened to "F. last" when it would not fit beside the sprite and a 22 px
				// margin.
				if (optionFont.textWidth(itemLabels[index]) >= width
						- (20 + progressBar.getBoundsWidth() + 2)) {
					itemLabels[index] = null;
					itemLabels[index] = new Text(cd.firstName.substring(0, 1).toString()
							+ ". " + cd.lastName);
				}
				// Item ids carry the row in the low bits: 0x7100 | index for 28928 and 0x7060 |
				// index for 28768, e.g. 28930 and 28770 for the third row.
				if (keyCode == 28928)
					menu.addItem(0x7100 | index, itemLabels[index], 0, 0);
				else
					menu.addItem(0x7060 | index, itemLabels[index], 0, 0);
			}
			menu.setSize(GameCanvas.canvasWidth, GameCanvas.canvasHeight);
			menu.setWrap(true);
			menu.setFlags(true, false);
			titleText = GameCanvas.text(93);
			menu.layout();
			currentScreen = keyCode;
			break;
		}
		case 28832:
			resetMenuLayout();
			menu.addItem(28832, GameCanvas.text(74), 74, 0);
			menu.addItem(28833, GameCanvas.text(74), 74, 0);
			menu.setSize(GameCanvas.canvasWidth, GameCanvas.canvasHeight);
			menu.setFlags(false, false);
			menu.layout();
			// Round 10 or higher ends the career with 29024; a finished won career shows 28896;
			// else the dialog screen is built.
			if (gameSession.profile.round >= 10)
				switchScreen(29024);
			else if ((gameSession.profile.finished)
					&& (gameSession.profile.won))
				switchScreen(28896);
			else {
				dialogScreen = null;
				dialogScreen = new DialogScreen(gameCanvas, gameSession);
				if (dialogScreen != null) {
					// The dialog starts on the session's current item and covers everything below
					// 45 px.
					selectedItem = gameSession.currentItem();
					TrackInfo info = gameSession.getPlayer(selectedItem, 0);
					Rect area = MathUtil.obtainRect(0, 45, GameCanvas.canvasWidth, GameCanvas.canvasHeight - 45);
					if (leftArrowImage == null)
						leftArrowImage = MathUtil.loadImage(1799, false);
					if (rightArrowImage == null)
						rightArrowImage = MathUtil.loadImage(1800, false);
					if (scrollUpImage == null)
						scrollUpImage = MathUtil.loadImage(1797, false);
					if (scrollDownImage == null)
						scrollDownImage = MathUtil.loadImage(1798, false);
					dialogScreen.load(info, selectedItem, gameSession.profile, smallFont, leftArrowImage, rightArrowImage, scrollUpImage,
							scrollDownImage, area);
					MathUtil.releaseRect(area);
					switchScreen(28960);
					titleText = GameCanvas.text(107);
					break;
				}
				currentScreen = keyCode;
			}
			optionsMenu = null;
			break;
		case 28864:
			setupDialogLayout();
			// A result of -1 gets a fixed message; otherwise one of two texts is picked at random.
			if (gameSession.profile.result == -1) {
				dialogMenu.title = null;
				dialogMenu.message = GameCanvas.text(155);
				dialogMenu.setSize(GameCanvas.canvasWidth - 32, GameCanvas.canvasHeight - 90);
				dialogMenu.setColors(3, 4);
				drawFlags |= 8;
			} else {
				int rnd;
				if ((rnd = MathUtil.randomInt(100)) <= 50)
					dialogMenu.message = GameCanvas.text(169);
				else
					dialogMenu.message = GameCanvas.text(170);
				dialogMenu.title = GameCanvas.text(81);
				dialogMenu.setOffset(2, 8);
				dialogMenu.setColors(3, 4);
				drawFlags |= 8;
			}
			dialogMenu.addItem(0, 28864, 154);
			dialogMenu.modal = true;
			dialogMenu.layout();
			textFont = GameCanvas.font(5);
			dialogMenu.setFont(textFont);
			menuVisible = true;
			currentScreen = keyCode;
			break;
		case 28896:
			selectedItem = gameSession.currentItem();
			drawFlags |= 8;
			setupDialogLayout();
			dialogMenu.setOffset(2, 5);
			dialogMenu.title = GameCanvas.text(83);
			dialogMenu.message = GameCanvas.text(166 + MathUtil.randomInt(2));
			dialogMenu.addItem(0, 28896, 154);
			dialogMenu.setSize(GameCanvas.canvasWidth - 32, GameCanvas.canvasHeight - 90);
			dialogMenu.modal = true;
			dialogMenu.layout();
			textFont = GameCanvas.font(5);
			dialogMenu.setFont(textFont);
			titleText = null;
			menuVisible = true;
			currentScreen = keyCode;
			break;
		case 28960:
			showStats(keyCode);
			break;
		case 28992:
			setupDialogLayout();
			dialogMenu.title = null;
			dialogMenu.message = GameCanvas.text(70);
			dialogMenu.addItem(0, 28992, 74);
			dialogMenu.addItem(0, 28993, 75);
			dialogMenu.setStyle(2);
			dialogMenu.modal = true;
			dialogMenu.layout();
			titleText = null;
			titleText = GameCanvas.text(107);
			menuVisible = true;
			currentScreen = keyCode;
			break;
		case 29024:
			setupDialogLayout();
			drawFlags |= 8;
			dialogMenu.setOffset(2, 5);
			dialogMenu.title = GameCanvas.text(73);
			dialogMenu.message = GameCanvas.text(168);
			dialogMenu.addItem(0, 29024, 154);
			dialogMenu.modal = true;
			dialogMenu.setSize(GameCanvas.canvasWidth - 32, GameCanvas.canvasHeight - 90);
			dialogMenu.layout();
			textFont = GameCanvas.font(5);
			dialogMenu.setFont(textFont);
			// Resets the round and won flag and marks a new career, which the 28992 or 29216
			// confirmation completes.
			gameSession.profile.round = 0;
			gameSession.profile.won = false;
			pendingNewGame = true;
			titleText = null;
			menuVisible = true;
			currentScreen = keyCode;
			break;
		case 29120:
			setupDialogLayout();
			dialogMenu.title = null;
			// The message id moves with the round, e.g. round 2 gives 158.
			dialogMenu.message = GameCanvas.text(156 + gameSession.profile.round);
			dialogMenu.addItem(0, 29120, 154);
			dialogMenu.setSize(GameCanvas.canvasWidth - 32, GameCanvas.canvasHeight - 90);
			dialogMenu.setColors(3, 4);
			dialogMenu.modal = true;
			dialogMenu.layout();
			menuVisible = true;
			currentScreen = keyCode;
			break;
		case 29216:
			setupDialogLayout();
			dialogMenu.title = GameCanvas.text(72);
			dialogMenu.message = null;
			dialogMenu.addItem(0, 29216, 74);
			dialogMenu.addItem(0, 29217, 75);
			dialogMenu.setStyle(2);
			dialogMenu.modal = true;
			dialogMenu.layout();
			titleText = null;
			titleText = GameCanvas.text(107);
			menuVisible = true;
			currentScreen = keyCode;
			break;
		case 29280: {
			setupDialogLayout();
			Text stra = GameCanvas.text(67);
			stra = stra.append(GameCanvas.text(69));
			dialogMenu.title = stra;
			dialogMenu.message = null;
			dialogMenu.setColors(3, 4);
			dialogMenu.setPosition(10, 45);
			dialogMenu.setSize(GameCanvas.canvasWidth - 20, 120);
			dialogMenu.addItem(0, 29280, 76);
			dialogMenu.addItem(0, 29281, 77);
			dialogMenu.addItem(0, 29282, 78);
			dialogMenu.modal = true;
			dialogMenu.layout();
			menuVisible = true;
			currentScreen = keyCode;
			break;
		}
		case 29312:
			setupDialogLayout();
			dialogMenu.title = GameCanvas.text(255);
			dialogMenu.message = null;
			dialogMenu.setColors(3, 4);
			dialogMenu.addItem(0, 29312, 154);
			dialogMenu.addItem(0, 29313, 78);
			dialogMenu.setStyle(2);
			dialogMenu.modal = true;
			dialogMenu.layout();
			menuVisible = true;
			currentScreen = keyCode;
			break;
		case 29344:
			setupDialogLayout();
			dialogMenu.title = GameCanvas.text(256);
			dialogMenu.message = null;
			dialogMenu.setColors(3, 4);
			dialogMenu.addItem(0, 29344, 154);
			dialogMenu.modal = true;
			dialogMenu.layout();
			menuVisible = true;
			currentScreen = keyCode;
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Leaving the 8192 group hides the dialog, restores the default fonts and closes what the old
	 * screen used.
	 */
	public final void cleanupScreen(int indexo, int code) {
		dialogMenu.clear();
		menuVisible = false;
		useDefaultFonts();
		// screenSubGroup keeps bits 0xfe0, e.g. 8355 gives 352; it is compared with 8352 here.
		if (screenSubGroup(code) == 8352)
			closePauseMenu();
		// The extras screen releases shared resources when left.
		if (code == 8288)
			MathUtil.releaseResources();
		if (code == 8448 && helpScreen != null)
			helpScreen = null;
	}

	public final void clearMenu(int indexo, int code) {
		// Inside a match the images are dropped except when moving to or from the language list.
		if ((inGame) && (indexo != 12576) && (code != 12576)) {
			backgroundImage = null;
			headerImage = null;
		}
		// Settings are saved every time one of these screens is left.
		GameCanvas.saveSettings();
	}

	public final void leaveScreen(int indexo, int code) {
		// Leaving the confirmation drops its arrows; leaving the other screens drops both
		// selectors unless the player list 28768 follows.
		if (code == 20512) {
			menu.clear();
			leftArrowImage = null;
			rightArrowImage = null;
		} else {
			menu.clear();
			if (indexo != 28768) {
				leftMenu = null;
				rightMenu = null;
			}
		}
		// The stats panel is kept only for 29056 and 28992.
		if ((indexo != 29056) && (indexo != 28992))
			optionsMenu = null;
	}

	public final void leaveCareer(int indexo, int code) {
		// The notice dialogs keep the main list; going to the main menu or leaving 20544 drops the
		// selectors.
		if ((indexo != 28864) && (indexo != 28896)) {
			menu.clear();
		}
		if ((code == 20544) || (indexo == 8192)) {
			leftMenu = null;
			rightMenu = null;
		}
		// The session selection and text block are cleared on every leave of this group.
		gameSession.setSelection(-1);
		infoList = null;
		if ((code == 28864) || (code == 29024))
			dialogMenu.clear();
	}

	public final void handleSplashCommand(int indexn, int indexo, int indexes) throws IOException {
		switch (screenCode(indexo)) {
		case 4096:
			handleSplashKey(indexn);
			return;
		case 4128:
			handleSoundChoice(indexn, indexo);
			return;
		case 4160:
			handleStartLanguageChoice(indexn, indexo);
			break;
		default:
			break;
		}
	}

	/**
	 * Nothing happens on 4096; OK on 4099 opens the main menu and OK elsewhere ends the wait at
	 * once.
	 */
	public final void handleSplashKey(int indexn) throws IOException {
		if (currentScreen == 4096)
			return;
		if (isOkKey(indexn)) {
			if (currentScreen == 4099) {
				switchScreen(8192);
				screenTimer = 0;
			} else {
				// Sets the mark 3001 ms back so advanceSplash passes its > 3000 check now, e.g. at
				// 10000 the mark is 6999.
				screenTimer = MathUtil.currentTime() - 3000 - 1;
				advanceSplash();
			}
		}
		if ((isMoveKey(indexn)) && (currentScreen == 4097))
			switch (lastKeyCode) {
			case 2:
				infoList.scrollUp();
				return;
			case 3:
				infoList.scrollDown();
				break;
			default:
				break;
			}
	}

	/**
	 * OK stores the sound choice in settings 7 to 10 and returns to the splash.
	 */
	public final void handleSoundChoice(int indexn, int indexo) throws IOException {
		if (isOkKey(indexn)) {
			// Id 4128 turns sound on (1); 4129 turns it off (0).
			int index = indexo == 4128 ? 1 : 0;
			for (int jindex = 7; jindex <= 10; jindex++) {
				GameCanvas.setSetting(jindex, index);
			}
			exitState(4096, currentScreen, true, false);
			MathUtil.setSoundEnabled(index != 0);
			if (index != 0) {
				GameCanvas.setMusic(false);
				GameCanvas.musicState = 0;
			}
		}
	}

	public final void handleLanguageChoice(int indexn, int indexo) throws IOException {
		if (isOkKey(indexn)) {
			// The low five bits give the language index, e.g. 12578 gives 2.
			int index = indexo & 0x1F;
			titleText = null;
			GameCanvas.selectLanguage(index);
			exitState(12288, currentScreen, true, false);
		}
	}

	public final void handleStartLanguageChoice(int indexn, int indexo) throws IOException {
		if (isOkKey(indexn)) {
			int index;
			GameCanvas.selectLanguage(index = indexo & 0x1F);
			exitState(4128, currentScreen, true, false);
		}
	}

	/**
	 * Dispatches 8192 group items by their screen code.
	 */
	public final void handleMainMenuCommand(int keyCode, int key, int key2) throws IOException {
		switch (screenCode(key)) {
		case 8192:
			handleMainMenuItem(keyCode, key, key2);
			return;
		case 8224:
			handleAboutKey(keyCode, key);
			return;
		case 8256:
			handleExitChoice(keyCode, key);
			return;
		case 8288:
			handleExtrasKey();
			return;
		case 8320:
			handleResumePromptCommand(keyCode, key, key2);
			return;
		case 8352:
			handlePauseCommand(keyCode, key, key2);
			break;
		default:
			break;
		}
	}

	/**
	 * Maps each main list item id to its action; ids not listed are ignored.
	 */
	public final void handleMainMenuItem(int indexn, int indexo, int indexes) throws IOException {
		switch (indexo) {
		case 8193:
			menuQuickGame(indexn);
			return;
		case 8194:
			menuFriendly(indexn);
			return;
		case 8195:
			menuCareer(indexn);
			return;
		case 8196:
			menuSettings(indexn);
			return;
		case 8197:
			menuHelp(indexn);
			return;
		case 8198:
			menuAbout(indexn);
			return;
		case 8199:
			menuExtras(indexn);
			return;
		case 8200:
			menuExit(indexn);
			break;
		case 8201:
			menuHelpScreen(indexn);
			return;
		case 8202:
			menuTraining(indexn);
			return;
		default:
			break;
		}
	}

	/**
	 * OK leaves the about screen unless the key was 15, 14 or 1; up/down scroll the text.
	 */
	public final void handleAboutKey(int indexn, int indexo) throws IOException {
		switch (indexo) {
		case 8224:
			if ((isOkKey(indexn)) && (lastKeyCode != 15)
					&& (lastKeyCode != 14)
					&& (lastKeyCode != 1)) {
				handleBack();
				return;
			}
			if (infoList != null)
				switch (lastKeyCode) {
				case 2:
					infoList.scrollUp();
					return;
				case 3:
					infoList.scrollDown();
					break;
				default:
					break;
				}
			break;
		default:
			break;
		}
	}

	/**
	 * OK on 8256 marks a quit, saves settings and then runs into the 8257 case, so handleBack also
	 * runs.
	 */
	public final void handleExitChoice(int indexn, int indexo) throws IOException {
		switch (indexo) {
		case 8256:
			if (isOkKey(indexn)) {
				quitRequested = true;
				exitRequested = true;
				GameCanvas.saveSettings();
			}
		case 8257:
			if (isOkKey(indexn))
				handleBack();
			break;
		default:
			break;
		}
	}

	/**
	 * Dispatches settings items by screen code.
	 */
	public final void handleSettingsCommand(int indexn, int indexo, int indexes) throws IOException {
		switch (screenCode(indexo)) {
		case 12288:
			handleSettingsItem(indexn, indexo, indexes);
			return;
		case 12320:
			handleResetCommand(indexn, indexo, indexes);
			return;
		case 12352:
			// A non-OK key on 12352 runs on into the language handler, which also needs OK, so
			// nothing happens.
			if (isOkKey(indexn)) {
				exitState(12288, currentScreen, true, false);
				return;
			}
		case 12576:
			handleLanguageChoice(indexn, indexo);
			break;
		default:
			break;
		}
	}

	public final void handleResetCommand(int indexn, int indexo, int indexes) throws IOException {
		switch (indexo) {
		case 12320:
			confirmReset(indexn);
			return;
		case 12321:
			if (isOkKey(indexn))
				handleBack();
			break;
		default:
			break;
		}
	}

	/**
	 * Each item checks its own key: toggles react to left/right, the reset and language items to
	 * OK.
	 */
	public final void handleSettingsItem(int indexn, int indexo, int indexes) throws IOException {
		switch (indexo) {
		case 12290:
			toggleMusic(indexn);
			return;
		case 12292:
			toggleSetting2(indexn);
			return;
		case 12293:
			toggleTips(indexn);
			return;
		case 12294:
			openResetMenu(indexn);
			return;
		case 12295:
			openLanguageMenu(indexn);
			break;
		default:
			break;
		}
	}

	/**
	 * 16384 items open a topic, and 16416 items scroll or leave it.
	 */
	public final void handleHelpCommand(int indexn, int indexo, int indexes) throws IOException {
		switch (screenCode(indexo)) {
		case 16384:
			handleHelpItem(indexn, indexo, indexes);
			return;
		case 16416:
			handleHelpTopicKey(indexn, indexo, indexes);
			break;
		default:
			break;
		}
	}

	public final void handleHelpItem(int indexn, int indexo, int indexes) throws IOException {
		switch (indexo) {
		case 16384:
		case 16385:
		case 16386:
		case 16387:
			handleHelpSelection(indexn, indexo);
			break;
		default:
			break;
		}
	}

	public final void handleHelpTopicKey(int indexn, int indexo, int indexes) throws IOException {
		switch (indexo) {
		case 16416:
			handleInfoKey();
			break;
		default:
			break;
		}
	}

	/** Draws the soft key buttons at the bottom of the screen. */
	public final void paintFloater(Painter graphics) {
		// Bit 1 must be set; inside a match a strip is filled behind the soft keys.
		if ((drawFlags > 0) && ((drawFlags & 0x1) != 0)) {
			int rightLabel = -1;
			int leftLabel = -1;
			if (inGame) {
				Rect localRect = MathUtil.borrowRect();
				// Works out to the image height plus 1, e.g. 20 gives 21, so the strip reaches
				// past the bottom edge.
				int height = GameCanvas.canvasHeight
						- (GameCanvas.canvasHeight - borderImage.getHeight() - 1);
				localRect.set(0, GameCanvas.canvasHeight - borderImage.getHeight() - 1 - 5,
						GameCanvas.canvasWidth, borderImage.getHeight() + 5 + height);
				graphics.fillRect(localRect, -4223691);
				MathUtil.releaseRect(localRect);
			}
			// Bit 8 clear shows the right key with text 230 under 0x20 or 228 otherwise.
			if ((drawFlags & 0x8) == 0)
				if ((drawFlags & 0x20) != 0)
					rightLabel = 230;
				else
					rightLabel = 228;
			// Bit 0x10 clear shows the left key with text 230 under 0x40 or 229 otherwise.
			if ((drawFlags & 0x10) == 0)
				if ((drawFlags & 0x40) != 0)
					leftLabel = 230;
				else
					leftLabel = 229;
			int left = leftLabel;
			int right = rightLabel;
			int y = (borderImage.getHeight() >> 1) - (smallFont.lineHeight >> 1);
			if (left != -1) {
				// Each key's text is centred on its image, e.g. image 40 and text 24 give an
				// offset of 8.
				graphics.drawImage(borderImage, 3, GameCanvas.canvasHeight - borderImage.getHeight() - 1);
				int index = (borderImage.getWidth() >> 1) - (smallFont.textWidth(GameCanvas.text(left)) >> 1);
				smallFont.drawText(graphics, GameCanvas.text(left), 4 + index - 1, GameCanvas.canvasHeight
						- borderImage.getHeight() - 1 + y);
			}
			if (right != -1) {
				graphics.drawImage(borderImage, GameCanvas.canvasWidth - borderImage.getWidth() - 4, GameCanvas.canvasHeight
						- borderImage.getHeight() - 1);
				int index = (borderImage.getWidth() >> 1) - (smallFont.textWidth(GameCanvas.text(right)) >> 1);
				smallFont.drawText(graphics, GameCanvas.text(right), GameCanvas.canvasWidth - 4
						- borderImage.getWidth() + index, GameCanvas.canvasHeight - borderImage.getHeight() - 1
						+ y);
			}
		}
	}

	/**
	 * Hands the loader a five-entry font table and activates it when enabled; the soft keys are
	 * off.
	 */
	public final void showExtras() throws IOException {
		drawFlags &= ~1;
		drawFlags |= 0x10;
		drawFlags |= 0x20;
		Object[] locals = new Object[5];
		for (int index = 0; index < 5; index++)
			locals[index] = GameCanvas.font(0).nativeFont;
		// Slots 0 and 3 get font 3, the rest font 0.
		locals[0] = (locals[3] = GameCanvas.font(3).nativeFont);
		resourceLoader.fonts = locals;
		Layouts.select(2);
		resourceLoader.enabled = false;
		if (!resourceLoader.isEnabled())
			switchScreen(8192);
		resourceLoader.enabled = true;
		if ((resourceLoader != null) && (resourceLoader.isEnabled()))
			resourceLoader.activate();
		menu.clear();
	}

	public final void handleExtrasKey() throws IOException {
		if (resourceLoader.processKey(lastKeyValue) == 1)
			switchScreen(8192);
	}

	/**
	 * Two-phase start: the first call only arms exitRequested; tick calls it again a tick later,
	 * which starts the match.
	 */
	public final void startGame() {
		if (!exitRequested)
			exitRequested = true;
		else {
			GameCanvas.musicState = -1;
			GameCanvas.clearSelection();
			GameCanvas.setGameType(0);
			drawFlags = 0;
			currentScreen = -1;
			// Both arguments evaluate to 0, since 20480 and 20576 have no low bits set.
			GameCanvas.startGame(slotIndex(20480), slotIndex(20576), 0);
		}
	}

	/**
	 * Starts game type 2 at once with fixed arguments and hides the soft keys.
	 */
	public final void startTraining() {
		GameCanvas.musicState = -1;
		GameCanvas.clearSelection();
		GameCanvas.setGameType(2);
		drawFlags = 0;
		currentScreen = -1;
		GameCanvas.startGame(1, 12, 0);
	}

	/**
	 * Two-phase like startGame, but the match is started against savedY.
	 */
	public final void startCareerMatch() {
		if (!exitRequested) {
			exitRequested = true;
		} else {
			GameCanvas.musicState = -1;
			GameCanvas.clearSelection();
			currentScreen = -1;
			GameCanvas.startGame(-1, savedY, 0);
		}
	}

	/**
	 * Prompt with items 8320 to 8322 handled by handleResumePromptCommand.
	 */
	public final void showResumePrompt(int key) {
		setupDialogLayout();
		Text stra = GameCanvas.text(67);
		stra = stra.append(GameCanvas.text(69));
		dialogMenu.title = stra;
		dialogMenu.message = null;
		dialogMenu.addItem(0, 8320, 76);
		dialogMenu.addItem(0, 8321, 77);
		dialogMenu.addItem(0, 8322, 78);
		dialogMenu.setPosition(10, 45);
		dialogMenu.setSize(GameCanvas.canvasWidth - 20, 120);
		dialogMenu.layout();
		menuVisible = true;
	}

	public final void handleResumePromptCommand(int keyCode, int key, int key2) throws IOException {
		switch (key) {
		case 8320:
			resumeMatch(keyCode);
			return;
		case 8321:
			openFriendlyTeams(keyCode);
			return;
		case 8322:
			backToMainMenu(keyCode);
			break;
		default:
			break;
		}
	}

	/**
	 * OK starts the match of the friendly game type with the canvas's own state.
	 */
	public final void resumeMatch(int key) {
		if (isOkKey(key)) {
			GameCanvas.clearSelection();
			GameCanvas.setGameType(0);
			GameCanvas.launchGame();
		}
	}

	/**
	 * Shows the help selector with its arrows; back closes it through handleBack.
	 */
	public final void showHelpScreen() throws IOException {
		menuVisible = false;
		drawFlags |= 0x10;
		menu.hide();
		resetMenuLayout();
		menu.layout();
		titleText = GameCanvas.text(212);
		helpScreen = null;
		helpScreen = new SelectorMenu(gameCanvas, gameSession);
		if (leftArrowImage == null)
			leftArrowImage = MathUtil.loadImage(1799, false);
		if (rightArrowImage == null)
			rightArrowImage = MathUtil.loadImage(1800, false);
		if (helpScreen != null)
			helpScreen.setup(smallFont, leftArrowImage, rightArrowImage);
	}

	/**
	 * Shows the award matching gameCanvas.awardFlags and clears it; the overlay gets value 9
	 * except while saving.
	 */
	public final void showAward(int key) throws IOException {
		menuVisible = true;
		drawFlags |= 8;
		if (popup != null && !waitingForSave)
			popup.setOverlay(9);
		setupDialogLayout();
		dialogMenu.setColors(3, 4);
		dialogMenu.title = GameCanvas.text(213);
		dialogMenu.setOffset(2, 5);
		int flags = gameCanvas.awardFlags();
		int index = 0;
		// Finds the bit that is set in the award flags; 8192 is the highest award bit.
		while (true) {
			int bit;
			// Finds the set bit, e.g. flags 4 match at index 3, giving text 216; flags with
			// several bits or 0 match none and the title is cleared once 8192 is reached.
			if ((bit = 1 << index++) == flags) {
				dialogMenu.message = GameCanvas.text(214 + (index - 1));
				break;
			}
			if (bit >= 8192) {
				dialogMenu.title = null;
				break;
			}
		}

		dialogMenu.setPosition(10, 45);
		dialogMenu.setSize(GameCanvas.canvasWidth - 20, 100);
		dialogMenu.addItem(0, 36864, 154);
		dialogMenu.layout();
		currentScreen = key;
		titleText = null;
		gameCanvas.clearAward();
	}

	/**
	 * Pause dialog with resume, settings, help and exit, handled by handlePauseCommand.
	 */
	public final void showPauseMenu() {
		menuVisible = true;
		inGame = true;
		setupDialogLayout();
		dialogMenu.title = GameCanvas.text(251);
		dialogMenu.message = null;
		dialogMenu.addItem(0, 8352, 87);
		dialogMenu.addItem(0, 8353, 88);
		dialogMenu.addItem(0, 8354, 89);
		dialogMenu.addItem(0, 8355, 106);
		dialogMenu.modal = true;
		dialogMenu.layout();
		titleText = GameCanvas.text(95);
	}

	/**
	 * Dispatches pause items by id.
	 */
	public final void handlePauseCommand(int keyCode, int key, int key2) throws IOException {
		switch (key) {
		case 8352:
			handleResume(keyCode);
			return;
		case 8353:
			pauseOpenSettings(keyCode);
			return;
		case 8354:
			pauseOpenHelp(keyCode);
			return;
		case 8355:
			pauseExit(keyCode);
			break;
		default:
			break;
		}
	}

	public final void handleResume(int key) {
		// Key 13 does not resume, so back cannot close the pause dialog this way.
		if ((isOkKey(key)) && (lastKeyCode != 13)) {
			GameCanvas.finish();
			pause();
		}
	}

	/**
	 * Empties the main list and moves it off screen so it draws nothing until callers set a place.
	 */
	public final void resetMenuLayout() {
		menu.clear();
		menu.setStyle(0);
		menu.setColumns(1);
		menu.setPosition(-100, -100);
		menu.setOffset(0, 0);
		menu.setSize(0, 0);
		menu.setAlign(0, -1);
		menu.setSpacing(0, -1, -1);
		menu.setWrap(false);
	}

	/**
	 * Standard list below the header, e.g. on 240 by 320 it is 208 by 252.
	 */
	public final void setupListLayout() {
		menu.clear();
		menu.setStyle(0);
		menu.setColumns(1);
		menu.setPosition(20, 45);
		menu.setOffset(0, 0);
		menu.setSize(GameCanvas.canvasWidth - 32, GameCanvas.canvasHeight - 45 - 15 - 8);
		menu.setMargins(2, 0, 15);
		menu.setAlign(5, -1);
		menu.setSpacing(5, -1, -1);
		menu.setWrap(false);
		menu.setFlags(true, true);
		menu.layout();
	}

	/**
	 * Dialog three quarters of the screen wide, e.g. 180 on a 240 canvas, 100 high, with centred
	 * title and message.
	 */
	public final void setupDialogLayout() {
		dialogMenu.clear();
		dialogMenu.setColumns(1);
		dialogMenu.setPosition(20, 45);
		dialogMenu.setSize(GameCanvas.canvasWidth - (GameCanvas.canvasWidth >> 2), 100);
		dialogMenu.setOffset(2, 0);
		dialogMenu.setAlign(5, -1);
		dialogMenu.setSpacing(5, -1, -1);
		dialogMenu.titleAlign = 1;
		dialogMenu.messageAlign = 1;
		dialogMenu.setInsets(4, 4, 3, 3);
		dialogMenu.setColors(3, 4);
	}

	/** Switches to the screen queued by exitState; -2 starts the game. */
	public final void processPendingScreen() throws IOException {
		// Without a dialog a queued -2 ends a running match, or arms a start when there is none.
		if (!menuVisible) {
			int t = pendingScreen;
			pendingScreen = -1;
			if (t != -2) {
				switchScreen(t);
				return;
			}
			if (popup == null)
				startGame();
			else {
				endMatch();
			}
		} else {
			// With a dialog showing, -2 always goes to startGame.
			int t = pendingScreen;
			pendingScreen = -1;
			if (t == -2) {
				startGame();
				return;
			}
			switchScreen(t);
		}
	}

	/**
	 * Picks the message by screen code, from text 146 for 32768 up in steps of 32, e.g. 32832
	 * gives 148.
	 */
	public final void showGameResult(int key) {
		inGame = true;
		drawFlags |= 8;
		setupResultDialog();
		switch (screenCode(key)) {
		case 32768:
			dialogMenu.message = GameCanvas.text(146);
			break;
		case 32800:
			dialogMenu.message = GameCanvas.text(147);
			break;
		case 32832:
			dialogMenu.message = GameCanvas.text(148);
			break;
		case 32864:
			dialogMenu.message = GameCanvas.text(149);
			break;
		case 32896:
			dialogMenu.message = GameCanvas.text(150);
			break;
		case 32928:
			dialogMenu.message = GameCanvas.text(151);
			break;
		case 32960:
			dialogMenu.message = GameCanvas.text(152);
			break;
		default:
			break;
		}
		dialogMenu.setColors(3, 4);
		dialogMenu.layout();
		menuVisible = true;
		currentScreen = key;
	}

	public final void handleResultKey(int key) throws IOException {
		if (isOkKey(key))
			endMatch();
	}

	public final void hideDialog() {
		menuVisible = false;
		dialogMenu.clear();
	}

	/**
	 * Clears the overlay, finishes the canvas and resets through pause.
	 */
	public final void endMatch() throws IOException {
		if (popup != null)
			popup.setOverlay(-1);
		GameCanvas.finish();
		pause();
	}

	/**
	 * Result dialog half the screen high with one 32768 item.
	 */
	public final void setupResultDialog() {
		setupDialogLayout();
		dialogMenu.title = GameCanvas.text(153);
		dialogMenu.setSize(GameCanvas.canvasWidth - (GameCanvas.canvasWidth >> 2), GameCanvas.canvasHeight >> 1);
		dialogMenu.addItem(0, 32768, 154);
		dialogMenu.setColors(0, 1);
		menuVisible = true;
	}

	/**
	 * OK acts by the left selector's focusMode: select opens the player list, confirm asks to load
	 * data with 29312, anything else goes to 28736.
	 */
	public final void handleSelection(int keyCode, int key) throws IOException {
		if (isOkKey(keyCode)) {
			gameSession.setTeam(leftMenu.getSelected());
			if (leftMenu != null) {
				if (leftMenu.focusMode == modeSelect) {
					savedX = leftMenu.getSelected();
					sourceScreen = 28672;
					GameCanvas.setGameType(1);
					resumeAllowed = leftMenu.stateOn;
					exitState(28768, currentScreen, true, false);
				} else if (leftMenu.focusMode == modeConfirm) {
					savedX = leftMenu.getSelected();
					exitState(29312, currentScreen, true, false);
				} else {
					switchScreen(28736);
				}
			}
		} else if (isNavKey(keyCode)) {
			if (key == 0)
				leftMenu.move(4);
			else
				leftMenu.move(5);
		}
		if ((lastKeyCode == 2) && (leftMenu != null)) {
			leftMenu.scrollUp();
			return;
		}
		if ((lastKeyCode == 3) && (leftMenu != null))
			leftMenu.scrollDown();
	}

	/**
	 * OK marks the 28672 path and shows the squad choice 28928.
	 */
	public final void handleConfirm(int keyCode) throws IOException {
		if (isOkKey(keyCode)) {
			GameCanvas.setGameType(1);
			fromSlotMenu = true;
			gameSession.setTeam(leftMenu.getSelected());
			switchScreen(28928);
		}
	}

	/**
	 * The picked id becomes infoTopic, and 16416 reads it.
	 */
	public final void handleHelpSelection(int keyCode, int key) throws IOException {
		if (isOkKey(keyCode)) {
			infoTopic = key;
			exitState(16416, currentScreen, true, false);
		}
	}

	/**
	 * Builds the two scroll items and, if there is no dialog screen, a stats panel for the chosen
	 * player.
	 */
	public final void showStats(int key) throws IOException {
		resetDrawFlags();
		resetMenuLayout();
		drawFlags |= 0x10;
		if (key == 20608) {
			menu.addOption(4, 20608, GameCanvas.text(15), 15, 74, 2, 0, 0);
			menu.addOption(4, 20609, GameCanvas.text(15), 15, 74, 2, 0, 0);
		} else {
			menu.addOption(4, 28960, GameCanvas.text(15), 15, 74, 2, 0, 0);
			menu.addOption(4, 28961, GameCanvas.text(15), 15, 74, 2, 0, 0);
		}
		menu.setSize(GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		menu.setFlags(false, false);
		menu.layout();
		if (dialogScreen == null) {
			int index;
			// On 20608 a valid selectedItem is shown; a negative focusedItem also falls back to
			// it.
			if (((key == 20608) && (selectedItem >= 0)) || (focusedItem < 0)) {
				index = selectedItem;
			} else
				index = focusedItem;
			optionsMenu = new StatsPanel(gameCanvas, gameSession);

			if (!returnToResults)
				optionsMenu.setup(10, 46, GameCanvas.canvasWidth - 20, GameCanvas.canvasHeight
						- (51 + smallFont.textWidth(GameCanvas.text(228))), index,
						smallFont, true);
			else
				optionsMenu.setup(10, 46, GameCanvas.canvasWidth - 20, GameCanvas.canvasHeight
						- (51 + smallFont.textWidth(GameCanvas.text(228))), selectedItem,
						smallFont, true);
			dialogScreen = null;
		}
		titleText = null;
		if (dialogScreen != null) {
			titleText = GameCanvas.text(107);
			drawFlags &= ~0x10;
		} else {
			titleText = null;
		}
		currentScreen = key;
		// Errors from the layout queries are swallowed, so a frame keeps its previous size.
		try {
			if ((statsRect != null) && (optionsMenu != null))
				statsRect.set(5, optionsMenu.originY - 4, optionsMenu.width + 8, optionsMenu.getHeaderHeight() + 8);
		} catch (Exception localException1) {
		}
		try {
			if ((statsDetailRect != null) && (optionsMenu != null))
				statsDetailRect.set(5, optionsMenu.firstRowY - 4, optionsMenu.width + 8, optionsMenu.getListHeight() + 8);
		} catch (Exception localException2) {
		}
	}

	public final void paintAll(Painter graphics) {
		// While a screen is queued only the dialog screen is drawn outside a match, except on
		// 28768.
		if (pendingScreen != -1) {
			if (dialogScreen != null)
				dialogScreen.paint(graphics);
			if (((currentScreen != 28768) && (!inGame))) {
				return;
			}
		}
		switch (screenGroup(currentScreen)) {
		case 4096:
			paintSplash(graphics);
			return;
		case 8192:
			paintMainMenu(graphics);
			return;
		case 12288:
			paintSettings(graphics);
			return;
		case 16384:
			paintHelp(graphics);
			return;
		case 20480:
			paintTeamMenu(graphics);
			return;
		case 24576:
			return;
		case 28672:
			paintSlotMenu(graphics);
			break;
		default:
			break;
		}
	}

	public final void paintSplash(Painter graphics) {
		if (menuVisible)
			return;
		switch (currentScreen) {
		case 4097:
			paintSplashInfo(graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the screen, draws the text and arrows and repaints again.
	 */
	public final void paintSplashInfo(Painter graphics) {
		graphics.fillRect(null, -4223691);
		if (infoList != null) {
			infoList.paint(graphics);
			balloonPainter.paint(graphics);
		}
		gameCanvas.repaint();
	}

	public final void paintSettings(Painter graphics) {
		// Settings get a title bar and box only inside a match.
		if ((graphics == null) || (!inGame))
			return;
		GameCanvas.refreshSettings();
		Rect line = MathUtil.obtainRect(0, 0, GameCanvas.canvasWidth, titleFont.lineHeight + 3);
		graphics.fillRect(line, -12939554);
		titleFont.drawText(graphics, GameCanvas.text(101),
				(GameCanvas.canvasWidth >> 1) - (titleFont.textWidth(GameCanvas.text(101)) >> 1),
				(titleFont.lineHeight + 3 >> 1) - (titleFont.lineHeight >> 1));
		Rect localRect;
		// A zero-height box is moved off screen instead.
		if ((localRect = MathUtil.obtainRect(0, menu.bounds.y, GameCanvas.canvasWidth, menu.bounds.height)).height == 0)
			localRect.y = -1000;
		paintSelectionBox(graphics, localRect);
		MathUtil.releaseRect(localRect);
		MathUtil.releaseRect(line);
	}

	public final void paintHelpBackground(Painter graphics) {
		if ((graphics == null) || (!inGame))
			return;
		Rect line = MathUtil.obtainRect(0, 0, GameCanvas.canvasWidth, titleFont.lineHeight + 3);
		Rect localRect;
		if (currentScreen != 16384)
			localRect = MathUtil.obtainRect(3, line.y + line.height + 3,
					GameCanvas.canvasWidth - 3 - 3, GameCanvas.canvasHeight
							- borderImage.getHeight() - 1 - 5 - 6 - line.height);
		else
			localRect = MathUtil.obtainRect(0, menu.bounds.y, GameCanvas.canvasWidth, menu.bounds.height);
		if (localRect.height == 0)
			localRect.y = -1000;
		paintSelectionBox(graphics, localRect);
		MathUtil.releaseRect(localRect);
		MathUtil.releaseRect(line);
	}

	/**
	 * The topic list or missing text draws only the in-match box; highlighted is set around it.
	 */
	public final void paintHelp(Painter graphics) {
		if (graphics == null)
			return;
		if ((currentScreen == 16384) || (infoList == null)) {
			highlighted = false;
			paintHelpBackground(graphics);
			highlighted = true;
			return;
		}
		if (infoList == null)
			return;
		switch (screenCode(currentScreen)) {
		case 16416:
			if (infoList != null) {
				Rect localRect = MathUtil.borrowRect();
				localRect.set(infoList.bounds);
				localRect.x -= 2;
				localRect.width += 2;
				localRect.height += 1;
				highlighted = true;

				if (inGame) {
					paintHelpBackground(graphics);
				}
				highlighted = false;
				paintSelectionBox(graphics, localRect);
				infoList.paint(graphics);
				MathUtil.releaseRect(localRect);
				if (infoTopic != 16387)
					balloonPainter.paint(graphics);
			}
			break;
		default:
			break;
		}
	}

	public final void paintMainMenu(Painter graphics) {
		switch (screenCode(currentScreen)) {
		case 8224:
			if (infoList != null) {
				Rect localRect = MathUtil.borrowRect();
				localRect.set(infoList.bounds);
				localRect.x -= 2;
				localRect.height += 1;
				localRect.width += 2;
				paintSelectionBox(graphics, localRect);
				infoList.paint(graphics);
				MathUtil.releaseRect(localRect);
				balloonPainter.paint(graphics);
				return;
			}
			break;
		case 8288:
			if ((resourceLoader != null) && (resourceLoader.running) && (graphics.nativeGraphics != null)) {
				resourceLoader.paint(graphics.nativeGraphics);
				return;
			}
			break;
		case 8448:
			helpScreen.paint(graphics);
			break;
		default:
			break;
		}
	}

	public final void paintTeamMenu(Painter graphics) {
		switch (currentScreen) {
		case 20480:
			// The frame reaches 4 px outside the selector on each side.
			leftMenuRect.set(leftMenu.originX - 4, leftMenu.originY - 4,
					leftMenu.width + 8, leftMenu.listHeight + 8);
			paintSelectionBox(graphics, leftMenuRect);
			leftMenu.paint(graphics);
			return;
		case 20512:
			paintConfirm(graphics);
			return;
		case 20576:
			rightMenuRect.set(rightMenu.originX - 4,
					rightMenu.originY - 4, rightMenu.width + 8,
					rightMenu.listHeight + 8);
			paintSelectionBox(graphics, rightMenuRect);
			rightMenu.paint(graphics);
			return;
		case 20608:
			paintStats(graphics);
			break;
		default:
			break;
		}
	}

	public final void paintConfirm(Painter graphics) {
		// Text 192 plus confirmChoice, centred above the image area.
		int sz = largeFont.textWidth(GameCanvas.text(192 + gameCanvas.confirmChoice));
		int iX = (GameCanvas.canvasWidth >> 1) - (sz >> 1);
		imageX = (GameCanvas.canvasWidth >> 1) - (screenImages[gameCanvas.confirmChoice].getWidth() >> 1);
		largeFont.drawText(graphics, GameCanvas.text(192 + gameCanvas.confirmChoice), iX, 45 + screenImages[0].getHeight());
		int choice = gameCanvas.confirmChoice;
		if (screenImages[choice] != null) {
			graphics.drawImage(screenImages[choice], imageX, 45);
		}
		if (leftArrowImage != null) {
			graphics.drawImage(leftArrowImage, imageX - leftArrowImage.getWidth(), 45 + (screenImages[choice]
					.getHeight() >> 1));
		}
		if (rightArrowImage != null) {
			graphics.drawImage(rightArrowImage, imageX + screenImages[choice].getWidth(), 45 + (screenImages[choice]
					.getHeight() >> 1));
		}
	}

	public final void paintStats(Painter graphics) {
		if (optionsMenu != null) {
			paintSelectionBox(graphics, statsRect);
			paintSelectionBox(graphics, statsDetailRect);
			optionsMenu.paint(graphics);
		}
	}

	/**
	 * Draws the selectors with frames and the rival text; the dialog screens draw the dialog and
	 * stats.
	 */
	public final void paintSlotMenu(Painter graphics) {
		switch (currentScreen) {
		case 28672:
			leftMenuRect.set(leftMenu.originX - 4, leftMenu.originY - 4,
					leftMenu.width + 8, leftMenu.listHeight + 8);
			paintSelectionBox(graphics, leftMenuRect);
			leftMenu.paint(graphics);
			return;
		case 28704:
			rightMenuRect.set(rightMenu.originX - 4,
					rightMenu.originY - 4, rightMenu.width + 8,
					rightMenu.listHeight + 8);
			paintSelectionBox(graphics, rightMenuRect);
			rightMenu.paint(graphics);
			if (infoList != null) {
				Rect localRect = MathUtil.borrowRect();
				localRect.inset(infoList.bounds, -4, -4);
				paintSelectionBox(graphics, localRect);
				MathUtil.releaseRect(localRect);
				infoList.paint(graphics);
				return;
			}
			break;
		case 28736:
		case 28864:
		case 29024:
		case 29120:
			return;
		case 28768:
		case 28928:
			return;
		case 28832:
		case 28896:
		case 28960:
		case 28992:
		case 29056:
			if (dialogScreen != null)
				dialogScreen.paint(graphics);
			paintStats(graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Left/right flips setting 8 and copies it to 7; turning off also stops music.
	 */
	public final void toggleMusic(int indexo) {
		if (isNavKey(indexo)) {
			int index = GameCanvas.getSetting(8) ^ 1;
			GameCanvas.setSetting(8, index);
			GameCanvas.setSetting(7, index);
			if (index != 0) {
				MathUtil.setSoundEnabled(true);
				if (inGame) {
					GameCanvas.musicState = 0;
					MathUtil.setSoundEnabled(true);
					return;
				}
			} else {
				GameCanvas.musicState = 0;
				MathUtil.setSoundEnabled(false);
				GameCanvas.clearSelection();
			}
		}
	}

	/**
	 * Flips setting 3 on left/right.
	 */
	public final void toggleTips(int indexo) {
		if (isNavKey(indexo)) {
			GameCanvas.setSetting(3, GameCanvas.getSetting(3) ^ 1);
		}
	}

	public final void toggleSetting2(int indexo) {
		if ((isNavKey(indexo)) && (isNavKey(indexo))) {
			GameCanvas.setSetting(2, GameCanvas.getSetting(2) ^ 1);
		}
	}

	public final void openLanguageMenu(int indexo) throws IOException {
		if (isOkKey(indexo))
			exitState(12576, currentScreen, true, false);
	}

	public final void openResetMenu(int indexo) throws IOException {
		if (isOkKey(indexo))
			exitState(12320, currentScreen, true, false);
	}

	public final void confirmReset(int indexo) throws IOException {
		if (isOkKey(indexo)) {
			// Resets the canvas data and then shows 12352.
			gameCanvas.resetData();
			exitState(12352, currentScreen, true, false);
		}
	}

	/**
	 * OK continues with saved data 1 if any, else starts the session at 28832, else goes to 28736.
	 */
	public final void continueCareer(int indexo) throws IOException {
		if (isOkKey(indexo)) {
			boolean hasSave;
			if (hasSave = Board.hasData(1)) {
				GameCanvas.clearSelection();
				GameCanvas.setGameType(1);
				GameCanvas.launchGame();
				return;
			}
			if (gameSession.canContinue()) {
				gameSession.begin(true);
				exitState(28832, currentScreen, true, false);
				return;
			}
			exitState(28736, currentScreen, true, false);
		}
	}

	/**
	 * Deletes saved data 1, reloads the profile's team and keeps the team id read before the load.
	 */
	public final void newCareer(int indexo) throws IOException {
		if (isOkKey(indexo)) {
			int index = gameSession.profile.teamId;
			MathUtil.deleteData(Board.recordName(1));

			gameSession.load(gameSession.profile.teamId, false);

			gameSession.setTeam(index);
			exitState(28672, currentScreen, true, false);
		}
	}

	public final void handleExitKey(int indexo) throws IOException {
		if (isOkKey(indexo)) {
			handleBack();
		}
	}

	/**
	 * Turns setting 3 off before the training start.
	 */
	public final void menuTraining(int indexo) {
		if (isOkKey(indexo)) {
			GameCanvas.setSetting(3, 0);
			startTraining();
		}
	}

	/**
	 * Fonts 3 and 4 for options; altFonts tells the menu to use them.
	 */
	public final void useOptionFonts() {
		optionFont = GameCanvas.font(3);
		optionSelectedFont = GameCanvas.font(4);
		menu.setFonts(optionFont, optionSelectedFont);
		menu.altFonts = true;
	}

	public final void useDefaultFonts() {
		menu.setFonts(smallFont, largeFont);
		menu.altFonts = false;
	}

	/**
	 * Relayouts the visible menu and queues the target screen; with finishMatch the running match is ended
	 * first.
	 */
	public final void exitState(int indexn, int indexo, boolean deferred, boolean finishMatch) throws IOException {
		// With deferred true the switch is not made now; the target is queued in pendingScreen and
		// taken on the next updateFrame.
		if (!deferred)
			switchScreen(indexn);
		if (!menuVisible) {
			menu.setMargins(2, 0, 15);
			menu.layout();
		} else {
			if ((indexo == 29024) || (indexo == 28896) || (indexo == 28864)) {
				dialogMenu.setSize(GameCanvas.canvasWidth - 32, GameCanvas.canvasHeight - 90);
			}
			dialogMenu.layout();
			if ((indexo == 29024) || (indexo == 28896) || (indexo == 28864)) {
				textFont = GameCanvas.font(5);
				dialogMenu.setFont(textFont);
			}
		}
		// With finishMatch and no overlay, startGame only arms a start and nothing is queued.
		if (finishMatch) {
			if (popup == null) {
				startGame();
				return;
			}
			endMatch();
			// endMatch calls pause, which clears currentScreen, so it is set back after queuing.
			pendingScreen = indexn;
			currentScreen = indexo;
		} else
			pendingScreen = indexn;
		currentScreen = indexo;
	}

	/**
	 * Upper four bits, e.g. 28769 gives 28672.
	 */
	public static int screenGroup(int c) {
		return c & 0xf000;
	}

	/**
	 * e.g. 8355 gives 352.
	 */
	public static int screenSubGroup(int c) {
		return c & 0xfe0;
	}

	/**
	 * e.g. 28770 gives 2.
	 */
	public static int slotIndex(int c) {
		return c & 0x1f;
	}

	/**
	 * e.g. 28769 gives 28768.
	 */
	public static int screenCode(int c) {
		return c & 0xffe0;
	}

	/**
	 * True for pressed values 0 and 1.
	 */
	public static boolean isOkKey(int keyCode) {
		if ((keyCode != 0) && (keyCode != 1))
			return false;
		return true;
	}

	/**
	 * True for 4 and 5.
	 */
	public static boolean isNavKey(int keyCode) {
		if ((keyCode != 4) && (keyCode != 5))
			return false;
		return true;
	}

	/**
	 * True for 2 and 3.
	 */
	public static boolean isMoveKey(int keyCode) {
		if ((keyCode != 2) && (keyCode != 3))
			return false;
		return true;
	}

	public final void pauseOpenSettings(int pressed) throws IOException {
		if (isOkKey(pressed))
			exitState(12288, currentScreen, true, false);
	}

	public final void pauseOpenHelp(int pressed) throws IOException {
		if (isOkKey(pressed))
			exitState(16384, currentScreen, true, false);
	}

	public final void pauseExit(int pressed) throws IOException {
		if (isOkKey(pressed))
			exitState(8256, currentScreen, true, false);
	}

	/**
	 * Hides the pause dialog and marks the screens as outside a match.
	 */
	public final void closePauseMenu() {
		dialogMenu.clear();
		menuVisible = false;
		inGame = false;
	}

	public final void openFriendlyTeams(int pressed) throws IOException {
		if (isOkKey(pressed))
			exitState(20480, currentScreen, true, false);
	}

	public final void backToMainMenu(int pressed) throws IOException {
		if (isOkKey(pressed))
			exitState(8192, currentScreen, true, false);
	}

	/**
	 * Drops the arrows, which the next help or list screen loads again.
	 */
	public final void leaveHelp() {
		menu.clear();
		highlighted = false;
		scrollUpImage = null;
		scrollDownImage = null;
	}

	public final void leaveSplash(int kindex) {
		// The splash image is dropped only when the main menu follows.
		if (kindex == 8192)
			backgroundImage = null;
	}

	/**
	 * Saved data 0 opens the resume prompt; otherwise exitState with finishMatch arms a start.
	 */
	public final void menuQuickGame(int pressed) throws IOException {
		if (isOkKey(pressed)) {
			if (Board.hasData(0)) {
				exitState(8320, currentScreen, true, false);
				return;
			}
			exitState(-1, currentScreen, true, true);
		}
	}

	public final void menuFriendly(int pressed) throws IOException {
		if (isOkKey(pressed)) {
			if (Board.hasData(0)) {
				exitState(8320, currentScreen, true, false);
				return;
			}
			exitState(20480, currentScreen, true, false);
		}
	}

	public final void menuCareer(int pressed) throws IOException {
		if (isOkKey(pressed))
			exitState(8384, currentScreen, true, false);
	}

	public final void menuHelpScreen(int pressed) throws IOException {
		if (isOkKey(pressed))
			exitState(8448, currentScreen, true, false);
	}

	public final void menuSettings(int pressed) throws IOException {
		if (isOkKey(pressed))
			exitState(12288, currentScreen, true, false);
	}

	public final void menuHelp(int pressed) throws IOException {
		if (isOkKey(pressed))
			exitState(16384, currentScreen, true, false);
	}

	public final void menuAbout(int pressed) throws IOException {
		if (isOkKey(pressed))
			exitState(8224, currentScreen, true, false);
	}

	public final void menuExtras(int pressed) throws IOException {
		if (isOkKey(pressed))
			exitState(8288, currentScreen, true, false);
	}

	public final void menuExit(int pressed) throws IOException {
		if (isOkKey(pressed))
			exitState(8256, currentScreen, true, false);
	}

	/**
	 * Leaves only bit 1, so both soft keys show with their default labels.
	 */
	public final void resetDrawFlags() {
		drawFlags = 1;
	}

	/**
	 * While the dialog's message can scroll, up and down page it and left and right are ignored.
	 */
	public final void moveSelection(int indexo, boolean allowedOptions) throws IOException {
		if (menuVisible) {
			// Up (2) moves the dialog by 4, down (1) by 3.
			if (dialogMenu.canScroll() && ((indexo == 2) || (indexo == 1))) {
				if (indexo == 2)
					dialogMenu.moveFocus(4);
				else
					dialogMenu.moveFocus(3);
			} else {
				if ((dialogMenu.canScroll()) && ((indexo == 4) || (indexo == 3)))
					return;
				dialogMenu.moveFocus(indexo);
			}
		} else if ((screenGroup(currentScreen) == 12288)
				&& (menu.getFocusedId() != 12294) && (menu.getFocusedId() != 12295)) {
			// On settings toggle rows direction 0 acts as 3, so OK flips them like left/right.
			if (indexo == 0)
				menu.moveFocus(3);
			else
				menu.moveFocus(indexo);
		} else {
			menu.moveFocus(indexo);
		}
		if (allowedOptions)
			gameCanvas.repaint();
	}

	/**
	 * Static accessors used by the anonymous loader to reach menuImage.
	 */
	public static Image setMenuImage(MainGameScreen midp, Image img) {
		midp.menuImage = img;
		return img;
	}

	public static Image getMenuImage(MainGameScreen midp) {
		return midp.menuImage;
	}
}
