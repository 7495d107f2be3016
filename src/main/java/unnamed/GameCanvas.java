package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import com.ea.nbastreet09.NBAMIDlet;

/**
 * The game's only Canvas: runs the frame loop, maps keys to actions and holds the canvas-wide
 * state (screen size, settings, string table, fonts, sound, game type, achievements).
 */
public class GameCanvas extends Canvas implements Runnable {

	// ---- canvas, frame loop ----

	/** Canvas size, set first thing in the constructor. */
	public static int canvasWidth;
	public static int canvasHeight;
	public static NBAMIDlet midlet;
	/** Set by release(); stops the frame loop and the match loader. */
	public static volatile boolean quitRequested;
	/** MathUtil.currentTime() at the start of this frame and of the one before. */
	public static int frameTime;
	public static int lastFrameTime;

	private static GameCanvas instance;
	/** The thread that runs frames; null while paused. */
	private static volatile Thread frameThread;
	private static final Object lock = new Object();
	private static final int FRAME_MS = 40;
	private Painter painter;

	/** The menu screens, built in the constructor. */
	static MainGameScreen menu;
	/** The match that runs, built by startGame; null when none. */
	static MatchScreen match;
	/** The teams, players and career that the menus and the match share. */
	private Board board;

	/** Sets the canvas size, loads settings and the saved language, then the menus. */
	public GameCanvas(NBAMIDlet midlet, Display display) {
		// Full-screen mode is set first because it changes what getWidth and getHeight answer.
		setFullScreenMode(true);
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		instance = this;
		GameCanvas.midlet = midlet;
		// Statics outlive an instance. They are cleared so that a canvas built again in the same
		// VM starts clean.
		quitRequested = false;
		frameThread = null;
		match = null;
		musicState = -1;
		trackPlaying = -1;
		resetInput();
		loadSettings();
		// Read before selectLanguage writes setting 0.
		boolean firstStart = settings[0] < 0;
		selectLanguage(settings[0] < 0 ? 0 : settings[0]);
		fonts = new FontRenderer[6];
		// Setting 8 switches sound.
		MathUtil.setSoundEnabled(settings[8] != 0);
		try {
			board = new Board();
			menu = new MainGameScreen(this, board);
			// A first start asks for the language (when there is a choice), then for sound.
			menu.enterScreen(!firstStart ? 4096 : languageCount() > 1 ? 4160 : 4128, false);
		} catch (IOException e) {
			// The constructor cannot throw IOException, so it is wrapped.
			throw new RuntimeException("menus " + e);
		}
	}

	/** Starts the frame thread. */
	public void start() {
		resume();
	}

	/** Stops the frame loop and the sound and pauses a match; resume() starts them again. */
	public static void pause() {
		// Cleared first, so run ends after the frame in progress once its identity check no longer
		// matches. The lock then waits for that frame, so the match is not paused mid-tick.
		frameThread = null;
		synchronized (lock) {
			try {
				if (match != null) {
					match.pause(); // a match shows its pause menu when the app comes back
				}
			} catch (IOException e) {
				// the pause menu's images: the match goes on without it
			}
		}
		stopSounds();
		// Music that was started is restarted by the first frame after resume; -1 stays off.
		if (musicState == 1) {
			musicState = 0;
		}
	}

	public static void resume() {
		// No second thread is started while one runs, and none after release.
		if (instance != null && frameThread == null && !quitRequested) {
			frameThread = new Thread(instance);
			frameThread.start();
		}
	}

	/** Ends the frame loop for good, saves the settings (and a match left in play) and frees the sound. */
	public void release() {
		// Set before saving, so that the frame loop and the match loader stop.
		quitRequested = true;
		frameThread = null;
		synchronized (lock) {
			if (match != null) {
				saveMatch();
			}
		}
		saveSettings();
		releaseSounds();
	}

	public void run() {
		// A pause followed by a quick resume starts a new thread. The old one ends here because it
		// is no longer frameThread.
		while (!quitRequested && frameThread == Thread.currentThread()) {
			int start = MathUtil.currentTime();
			synchronized (lock) {
				try {
					frame();
				} catch (Exception e) {
					midlet.errorText = "frame " + e;
					midlet.showError(2);
					// The loop stops here; resume may start it again.
					frameThread = null;
					return;
				}
			}
			// Outside the lock because paint takes it and serviceRepaints waits for paint, so
			// holding it here would deadlock.
			repaint();
			serviceRepaints();
			// 40 ms a frame is 25 frames a second. At least 1 ms of sleep even when a frame runs
			// long, so other threads get to run.
			int rest = FRAME_MS - (MathUtil.currentTime() - start);
			try {
				Thread.sleep(rest > 1 ? rest : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void frame() throws IOException {
		lastFrameTime = frameTime;
		frameTime = MathUtil.currentTime();
		for (int i = 0;; i++) {
			int raw;
			boolean pressed;
			// Only the copy is under the lock, so the UI thread can queue keys meanwhile. keyCount
			// is read on each pass, so keys queued during the loop are handled this frame.
			synchronized (keyQueue) {
				if (i >= keyCount) {
					keyCount = 0;
					break;
				}
				raw = keyQueue[i];
				pressed = keyDown[i];
			}
			int action = actionFor(raw);
			// With no menu over it, the match takes both presses and releases.
			if (match != null && isScreenClosed()) {
				if (pressed) {
					match.keyPressed(raw, action, false);
				} else if (raw != menuKey) {
					match.keyReleased(raw, action, false);
				}
				if (raw == menuKey) {
					menuKey = 0;
				}
				continue;
			}
			// Menus get presses only; the key is remembered for its release.
			if (pressed) {
				menuKey = raw;
				menu.handleKey(action, raw, true);
			}
		}
		// Music starts on the frame thread, with the track of the current screen.
		if (musicState == 0) {
			musicState = 1;
			playMusic(match != null ? MUSIC_MATCH : MUSIC_MENU);
		}
		if (match != null) {
			if (match.exitRequested && match.skipResult) {
				// Quit from the pause menu (MainGameScreen 8256): the match is kept to be resumed.
				saveMatch();
			}
			match.tick(frameTime);
			// MatchScreen.release() (after its exit menu is shown) drops display: the match is over.
			if (match.display == null) {
				match = null;
			}
			// Achievements unlocked in a friendly or training match show (36864) over its result
			// panel; a career shows them in the menus after the match (MainGameScreen 28992). The
			// dialogs get no popup: with one they would swap the result panel for overlay 9 and
			// close that to play, leaving the finished match with no result.
			if (match != null && awardPending && match.overlayActive && match.overlay == 3 && isScreenClosed() && gameType != 1) {
				awardPending = false;
				MainGameScreen award = new MainGameScreen(this, board);
				award.enterScreen(36864, true);
				showScreen(award);
			}
		}
		// Menus tick when there is no match, or when they show over it.
		if (match == null || !isScreenClosed()) {
			menu.tick(frameTime);
		}
	}

	protected void paint(Graphics g) {
		synchronized (lock) {
			// Made once and rebound on each call, since paint may get a different Graphics.
			if (painter == null) {
				painter = new Painter(g, canvasWidth, canvasHeight);
			}
			painter.bind(g, canvasWidth, canvasHeight);
			if (match != null && isScreenClosed()) {
				// Not cleared first: the loading screen draws its background once and then adds to it.
				match.paint(painter);
			} else {
				if (match != null) {
					match.paint(painter); // the menus of a match show over its court
				} else {
					// Opaque black under the menus.
					painter.fillRect(null, 0xFF000000);
				}
				menu.paintFrame(painter);
			}
		}
	}

	/** Asks for a repaint; called from paint methods. */
	public static void refreshSettings() {
		instance.repaint();
	}

	/** Keeps r inside the canvas. */
	public static void applyClip(Painter painter, Rect r) {
		// On a canvas 240 wide, r at x -10 and 260 wide becomes x 0, width 240.
		int right = Math.min(r.x + r.width, canvasWidth);
		int bottom = Math.min(r.y + r.height, canvasHeight);
		r.x = Math.max(r.x, 0);
		r.y = Math.max(r.y, 0);
		r.width = Math.max(right - r.x, 0);
		r.height = Math.max(bottom - r.y, 0);
	}

	/** 0: the generic device (1 and 2 are devices that need a margin). */
	public static int deviceType() {
		return 0;
	}

	// ---- keys ----

	private static int[] keyQueue = new int[16];
	private static boolean[] keyDown = new boolean[16];
	private static int keyCount;
	/** The key pressed last in a menu: its release is not the match's (it would pass or shoot on resume). */
	private static int menuKey;

	public void keyPressed(int keyCode) {
		queueKey(keyCode, true);
	}

	public void keyReleased(int keyCode) {
		queueKey(keyCode, false);
	}

	/** Keys wait for the next frame, which hands them to the game on the frame thread. */
	private static void queueKey(int raw, boolean pressed) {
		synchronized (keyQueue) {
			// A full queue of 16 drops the key.
			if (keyCount < keyQueue.length) {
				keyQueue[keyCount] = raw;
				keyDown[keyCount++] = pressed;
			}
		}
	}

	/** Drops the keys not handled yet. */
	public static void resetInput() {
		synchronized (keyQueue) {
			keyCount = 0;
		}
	}

	/**
	 * The game's action for a raw key: 1 fire, 14 key 5, 15 left soft key (select); 2 up, 3 down,
	 * 4 left, 5 right (arrows and keys 2/8/4/6); 13 right soft key (back, pause in a match), 16
	 * clear (back); 0 any other key.
	 */
	public static int actionFor(int raw) {
		switch (raw) {
		case -5:
			return 1;
		case Canvas.KEY_NUM5:
			return 14;
		case -6:
			return 15;
		case -1:
		case Canvas.KEY_NUM2:
			return 2;
		case -2:
		case Canvas.KEY_NUM8:
			return 3;
		case -3:
		case Canvas.KEY_NUM4:
			return 4;
		case -4:
		case Canvas.KEY_NUM6:
			return 5;
		case -7:
			return 13;
		case -8:
			return 16;
		default:
			return 0;
		}
	}

	// ---- settings (record store) ----

	/**
	 * Settings by index: 0 language (-1 before the first choice), 2 a toggle, 3 tips, 7 and 8 sound,
	 * 11 and 12 the team selectors' picks, 13 the selector used last, 14 the next loading tip.
	 */
	private static int[] settings = new int[16];
	private static final String STORE = "settings";

	public static int getSetting(int i) {
		return settings[i];
	}

	public static void setSetting(int i, int value) {
		settings[i] = value;
	}

	private static void loadSettings() {
		for (int i = 0; i < settings.length; i++) {
			settings[i] = 0;
		}
		// Defaults for a first run: no language chosen, tips on, no loading tip read.
		settings[0] = -1;
		settings[3] = 1;
		settings[14] = -1;
		awards = 0;
		newAwards = 0;
		// stats is made before reading, so a record that ends early leaves zeros where it stops.
		stats = new int[16];
		try {
			// The record holds 16 settings, awards, then 16 stats, in the order saveSettings
			// writes them. newAwards is not stored, so unshown achievements are not shown after a
			// restart.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(MathUtil.readData(STORE)));
			for (int i = 0; i < settings.length; i++) {
				settings[i] = in.readInt();
			}
			awards = in.readInt();
			for (int i = 0; i < stats.length; i++) {
				stats[i] = in.readInt();
			}
		} catch (Exception e) {
			// first run, or an unreadable store: defaults
		}
	}

	/** Writes settings, achievements and stats to the record store. */
	public static void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < settings.length; i++) {
				out.writeInt(settings[i]);
			}
			out.writeInt(awards);
			for (int i = 0; i < stats.length; i++) {
				out.writeInt(stats[i]);
			}
			MathUtil.writeData(STORE, bytes.toByteArray());
		} catch (Exception e) {
			// no storage: the settings last until the MIDlet ends
		}
	}

	/** Saves the career progress. */
	public static void saveProgress() {
		saveSettings();
		instance.board.save();
	}

	/** Clears achievements and stats. */
	public void resetData() {
		awards = 0;
		newAwards = 0;
		awardPending = false;
		stats = new int[16];
		saveSettings();
		// Both suspended matches are dropped along with the career.
		MathUtil.deleteData(Board.recordName(0));
		MathUtil.deleteData(Board.recordName(1));
		board.reset(false);
		board.save();
	}

	// ---- string table ----

	private static Text[] strings;
	private static Text[] languageNames;

	/** Text id, or for a negative id -1-i the name of language i. */
	public static Text text(int id) {
		// -1 is language 0 and -2 is language 1.
		return id < 0 ? languageNames[-1 - id] : strings[id];
	}

	/** Number of languages: the lines of /r/langs, their names. */
	public static int languageCount() {
		// Read once; selectLanguage loads it.
		if (languageNames == null) {
			String[] names = readLines("/r/langs");
			languageNames = new Text[names.length];
			for (int i = 0; i < names.length; i++) {
				languageNames[i] = new Text(names[i]);
			}
		}
		return languageNames.length;
	}

	/** Loads the string table of language i and remembers the choice in setting 0. */
	public static void selectLanguage(int i) {
		// An out-of-range choice, such as a saved one, falls back to language 0.
		if (i >= languageCount()) {
			i = 0;
		}
		String[] table = readLines("/r/lang" + i);
		strings = new Text[table.length];
		for (int k = 0; k < strings.length; k++) {
			strings[k] = new Text(table[k]);
		}
		settings[0] = i;
	}

	/** The lines of a UTF-8 resource; /r/lang<i> has text 0, 1, ... of language i. */
	private static String[] readLines(String name) {
		try {
			String all = new String(MathUtil.read(name), "UTF-8");
			// Lines are text ids, so none is skipped. n newlines give n + 1 lines, and a trailing
			// newline gives an empty last one. '\r' is kept.
			int count = 1;
			for (int at = all.indexOf('\n'); at >= 0; at = all.indexOf('\n', at + 1)) {
				count++;
			}
			String[] lines = new String[count];
			int from = 0;
			for (int k = 0; k < count; k++) {
				int to = all.indexOf('\n', from);
				lines[k] = all.substring(from, to < 0 ? all.length() : to);
				from = to + 1;
			}
			return lines;
		} catch (IOException e) {
			// An unreadable resource gives one empty line.
			return new String[] { "" };
		}
	}

	// ---- fonts ----

	private static FontRenderer[] fonts;

	/** Font 0 small, 1 large, 3 option, 4 option selected, 5 title; loaded on first use. */
	public static FontRenderer font(int id) {
		if (fonts[id] == null) {
			FontRenderer f = new FontRenderer(id);
			try {
				f.load(768, FONT_FRAME[id], FONT_GLYPHS[id], true);
			} catch (IOException e) {
				throw new RuntimeException("font " + id);
			}
			fonts[id] = f;
		}
		return fonts[id];
	}

	/** Fonts are frames of the sheet image 768, each with its glyph table. */
	private static final int[] FONT_FRAME = { 0, 1, -1, 2, 3, 4 };
	private static final int[] FONT_GLYPHS = { 770, 771, -1, 772, 772, 773 };

	// ---- sound ----

	/** -1 no music, 0 start the music of the current screen at the next frame, 1 started. */
	public static int musicState;
	/** Set while a resumed match keeps the music that plays. */
	public static boolean musicResume;
	/** Tracks /r/snd<id>.wav: menu and match music, the result jingles (2 + game type), one effect. */
	private static final int MUSIC_MENU = 0;
	private static final int MUSIC_MATCH = 1;
	private static final int EFFECT = 5;
	/** The track started last, -1 none. */
	private static int trackPlaying;

	private static void playMusic(int track) {
		trackPlaying = track;
		MathUtil.loopTrack(track);
	}

	public static boolean isPlaying() {
		// Only music counts; an effect that plays answers false.
		return (trackPlaying == MUSIC_MENU || trackPlaying == MUSIC_MATCH) && MathUtil.isTrackPlaying();
	}

	/** true restarts the music at the next frame; false stops it. */
	public static void setMusic(boolean on) {
		if (on) {
			musicState = 0;
		} else if (trackPlaying == MUSIC_MENU || trackPlaying == MUSIC_MATCH) {
			stopSounds();
		}
	}

	/** Stops all sound (callers also set musicState to -1). */
	public static void clearSelection() {
		stopSounds();
	}

	public static void stopSounds() {
		trackPlaying = -1;
		MathUtil.stopTrack();
	}

	/** Stops and frees the player. */
	public static void releaseSounds() {
		stopSounds();
	}

	/** Stops the effect that plays, leaving music alone. */
	public static void stopEffects() {
		if (trackPlaying == EFFECT) {
			stopSounds();
		}
	}

	/** The effect ActionStateMachine plays. */
	public static int getSoundId() {
		return EFFECT;
	}

	/** Plays track id loops times (-1 forever); unless force, not over a sound that plays. */
	public void playSound(int id, int priority, int loops, boolean force) {
		if (!force && MathUtil.isTrackPlaying()) {
			return;
		}
		trackPlaying = id;
		// 1 plays once; any other count loops.
		if (loops == 1) {
			MathUtil.playTrack(id);
		} else {
			MathUtil.loopTrack(id);
		}
	}

	// ---- game type, modes, menus over a match ----

	private static int gameType;
	private static int mode;
	private static boolean restartRequested;
	private static boolean screenOpen;
	/** The mode in force before the menus opened, and the one kept while menus nest in a match. */
	public static int pendingMode;
	public static int savedMode;
	/** Set while the results dialog shows. */
	public static boolean overlayActive;

	/** 0 quick/friendly, 1 career/season, 2 training. */
	public static int gameMode() {
		return gameType;
	}

	public static void setGameType(int t) {
		gameType = t;
	}

	/** The mode applied last: 8 the menus, else the game type of the match that runs. */
	public static int currentMode() {
		return mode;
	}

	public static void applyMode(int m) {
		mode = m;
	}

	public static void restart(boolean b) {
		restartRequested = b;
	}

	public static boolean isRestartRequested() {
		return restartRequested;
	}

	/** The career rival of the next startGame(-1, ...): the board picks the season match against it. */
	public static void setOpponent(int id) {
		instance.board.setSelection(id);
	}

	/** Starts a match of home (-1: the career team) against away. */
	public static void startGame(int home, int away, int unused) {
		openMatch(home == -1 ? instance.board.profile.teamId : home, away, 0, null, null);
	}

	/** The suspended match that launchGame resumes, for onGameLoaded; null for a new match. */
	private static byte[] resumeData;

	/** Resumes the suspended match of the current game type (slot 0 friendly, 1 career). */
	public static void launchGame() {
		try {
			// The slot is the game type, so only types 0 and 1 have one.
			byte[] saved = MathUtil.readData(Board.recordName(gameType));
			// MatchScreen.save's header: three ints, the team ids, the court, the swap flag, the players.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
			// Skips the three header ints; the team ids follow as shorts, then the court int.
			in.skipBytes(12);
			int home = in.readShort();
			int away = in.readShort();
			if (gameType == 1) {
				// The career rival of that team becomes the board's current match.
				setOpponent(away);
			}
			openMatch(home, away, in.readInt(), in, saved);
		} catch (Exception e) {
			midlet.errorText = "launchGame " + e;
			midlet.showError(1);
		}
	}

	/**
	 * Builds the match and starts its loader; a resumed one first takes its players from the saved
	 * header (load reads them again).
	 */
	private static void openMatch(int home, int away, int court, DataInputStream header, byte[] saved) {
		try {
			match = new MatchScreen(instance, instance.board);
			match.setMatch(home, away, court, false);
			if (header != null) {
				// The swap flag is read past.
				header.readBoolean();
				for (int i = 0; i < 3; i++) {
					match.unitSlotsA[i] = header.readShort();
					match.unitSlotsB[i] = header.readShort();
				}
			}
			// null for a new match, so onGameLoaded keeps the kick-off.
			resumeData = saved;
			// No menu shows over the match, so it gets the keys and paints alone while loading.
			screenOpen = false;
			match.prepareLoading();
		} catch (IOException e) {
			midlet.errorText = "startGame " + e;
			midlet.showError(1);
		}
	}

	/**
	 * Keeps a friendly or career match that is left before its result in the slot of its game type
	 * (MatchScreen.save writes nothing before the match has started).
	 */
	private static void saveMatch() {
		// A training match (2) is never kept, nor is a decided match.
		if (gameType > 1 || match.hasWinner()) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			match.save(new DataOutputStream(bytes));
			// Empty when the match had not started.
			if (bytes.size() > 0) {
				MathUtil.writeData(Board.recordName(gameType), bytes.toByteArray());
			}
		} catch (Exception e) {
			// no storage: the match is lost
		}
	}

	private static final int MATCH_SKILL = 50;

	/** Called by the match loader when loading is done. */
	public void onGameLoaded() {
		// Under lock because the loader thread calls this while frames may run.
		synchronized (lock) {
			try {
				// The player is the home side; MATCH_SKILL is the computer's skill (the tutorial sets its own).
				match.startMatch(0, frameTime, MATCH_SKILL);
				if (resumeData != null) {
					// launchGame: the saved state replaces the kick-off.
					match.load(new DataInputStream(new ByteArrayInputStream(resumeData)), frameTime);
					resumeData = null;
				}
				// The match that plays takes the place of the suspended one of its game type.
				MathUtil.deleteData(Board.recordName(gameType));
			} catch (IOException e) {
				midlet.errorText = "onGameLoaded " + e;
				midlet.showError(1);
			}
		}
	}

	/** Shows the menu screen m over the match. */
	public static void showScreen(MainGameScreen m) {
		menu = m;
		screenOpen = true;
	}

	/** Closes the menu screen shown over a match. */
	public static void finish() {
		screenOpen = false;
	}

	public static boolean isScreenClosed() {
		return !screenOpen;
	}

	/** Routes a menu event (0 activate, 2 focus moved, 3 focus stuck at an edge) to the menus. */
	public static void sendCommand(int event, int itemId, int extra) throws IOException {
		menu.handleCommand(event, itemId, extra);
	}

	// ---- achievements and stats ----

	/** Index of the next loading tip, -1 until read from setting 14. */
	public int tipIndex = -1;
	public int confirmChoice;
	/** Set when an achievement unlocks, until its dialog has shown. */
	public boolean awardPending;
	public boolean quitDialogShown;
	/** Unlocked achievement bits (1..8192), and those not shown yet. */
	private static int awards;
	private static int newAwards;
	/** Stats by game type (5 each), then quick matches won. */
	private static int[] stats = new int[16];

	public boolean hasAchievement(int bit) {
		return (awards & bit) != 0;
	}

	public void unlockAchievement(int bit) {
		if ((awards & bit) == 0) {
			awards |= bit;
			newAwards |= bit;
			awardPending = true;
			// Saved at once so that an unlock survives quitting.
			saveSettings();
		}
	}

	/** The lowest achievement bit not shown yet, 0 none. */
	public int awardFlags() {
		// The lowest set bit: 12 gives 4.
		return newAwards & -newAwards;
	}

	/** Index of the lowest achievement not shown yet, -1 none. */
	public int pendingAward() {
		// Bits 0..13 are the values 1..8192, so this agrees with awardFlags.
		for (int i = 0; i < 14; i++) {
			if ((newAwards & 1 << i) != 0) {
				return i;
			}
		}
		return -1;
	}

	/** Marks the achievement of awardFlags() shown. */
	public void clearAward() {
		newAwards &= ~awardFlags();
	}

	public void addStat(int gameType, int stat, int amount, boolean save) {
		// Game type 0..2 and stat 0..4: type 2, stat 4 is index 14.
		stats[gameType * 5 + stat] += amount;
		if (save) {
			saveSettings();
		}
	}

	public void onQuickMatchWon() {
		// Index 15 lies past the three blocks of five.
		stats[15]++;
		saveSettings();
	}
}
