/*
 * Runs one three-a-side match, from loading its assets to leaving for the menu. startLoading runs
 * loadNextStep on a background thread, one loadStage step at a time, while paint shows the
 * loadProgress percent. After loading, tick runs once per frame. It measures the frame delta,
 * advances any overlay timers and otherwise calls update, which moves the clocks, teams,
 * collisions, the ball controller, scoring checks and the camera. paint then draws the court, the
 * players and the HUD from the fields update left behind, and setOverlay switches between pause
 * menus, tips, transitions and result panels. save/writeState and load/readState serialise the
 * match in one fixed field order that both sides must keep in step.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class MatchScreen implements Runnable {
  /**
   * Sixteen fixed-point values each; ANGLES_Y has the same length and holds -10000 at two slots.
   */
  public static final int[] ANGLES_X = {165544, 130810, 134152, 133497, 151716, 122617, 116916, 141427, 165019, 156919,
      136249, 136642, 128254, 138608, 130285, 156919};
  public static final int[] ANGLES_Y = {20054, 42664, 31588, 58327, 24772, 42336, 69140, 22348, 19923, -10000, 40435, 22675,
      21037, 34340, 721, -10000};
  /**
   * Forty-three entries, the same count as the animation slots held in sprites and rings; KICKS_B
   * below is also 43 long.
   */
  public static final int[] KICKS_A = {0, 0, 0, 0, 0, 0, -47548, 0, 22008, 0, -9353, 0, 0, -887, 0, 0, 0, 0, -31602, 584,
      -3000, 0, 19136, 7636, 8055, -66492, -1166, 11448, 0, 0, 0, 0, 0, 0, 0, 0, -50933, 7623, -50916, 0, 0,
      -17286, 16975};
  public static final int[] KICKS_B = {0, 0, 0, 0, 0, 0, -37042, 0, -75843, 0, 31394, 0, 0, 11184, 0, 0, 0, 0, 38898, 0,
      832, 0, -153534, -120260, -93518, 92806, 173821, 64484, 0, 0, 0, 0, 0, 0, 0, 0, 0, 57534, 0, -75000, 75000,
      0, 75309};
  /**
   * Instance initialisers run after every static field is set, so BASE_OFFSET is already 459434
   * here and cameraX starts at 590506.
   */
  private int cameraX = MatchScreen.BASE_OFFSET + 131072;
  /**
   * How far updateCamera lets the camera target lead the ball or holder before easing; clampLimit
   * is the wider bound applied after easing.
   */
  private static int edgeLimit = 116512;
  private static int clampLimit = 194128;
  private int[] labelPos = new int[2];
  private Point2 pointBuffer = new Point2();
  private Vec3 vecBuffer = new Vec3();
  /**
   * Scratch arrays for the insertion sort in drawPlayers: depthOrder holds team * 3 + lane, and
   * depthValues the matching z, with one slot for each of the six players.
   */
  private int[] depthValues = new int[6];
  private int[] depthOrder = new int[6];
  public Point2 tmpPoint = new Point2();
  /**
   * Per-court parallax factor for the crowd strip in drawCourt, indexed by courtIndex; only court
   * 0 has a row, and 65536 makes the crowd offset equal to scrollX minus the top floor row's
   * shift.
   */
  private final int[][] scaleTable = {{65536}};
  public Rect tmpRect;
  public Rect drawRect;
  public Rect projRect;
  private int[] homePalette;
  private int[] awayPalette;
  /**
   * Three lane slots per team, passed to Frame.setup; -1 marks an empty slot, and load fills them
   * from the saved lane values.
   */
  public int[] unitSlotsA;
  public int[] unitSlotsB;
  public Frame[] sides;
  /**
   * Ball controller: currentVehicle is the holder, or null while the ball is loose, and then
   * position is the loose ball's world position used by the camera and drawCourt.
   */
  public VehicleController battleState;
  /**
   * The player the user controls; selectNearest, selectPlayer, onCatch-driven switches in update
   * and readState reassign it.
   */
  public Car activeUnit;
  public int matchType;
  /**
   * -1 while nobody has the ball; setPossession keeps lastPossessionTeam at the last non-negative
   * value, which restartPlay uses after a shot clock violation.
   */
  public int possessionTeam;
  public int lastPossessionTeam;
  public int playerSide;
  public int courtIndex;
  public int commentaryType;
  /**
   * -1 when closed. setOverlay knows 0, 1, 4 and 11 (menu-backed), 2 (best-player panel), 3 (final
   * score panel), 6 and 7 (the two halves of a wipe transition) and 8 (tip page).
   */
  public int overlay;
  public int previousOverlay;
  /**
   * Match time in milliseconds, advanced by update and scaled down to about 0.65 while the user's
   * holder is in mode 6; sprite sequences and timers are timed against it.
   */
  public int gameTime;
  public int selectedIndex;
  /**
   * Milliseconds left, reset to 24000; update counts it down by the scaled delta unless
   * clockStopped is set or the game is in mode 2.
   */
  public int shotClock;
  public int passTargetIndex;
  public int commentaryEndTime;
  public int commentaryTextId;
  public int messageTimer;
  public int powerMeterTimer;
  public int messagePoints;
  public int shotClockReset;
  public int opponentSkill;
  public int pressTime;
  public int overlayStartTime;
  /**
   * Set per matchType by startMatch: checkGameOver compares each side's energy to scoreLimit, and
   * onBasket uses the three point values per shot kind.
   */
  public int scoreLimit;
  public int longShotMultiplier;
  public int closeShotPoints;
  public int jumpShotPoints;
  /**
   * Double-tap windows: a first tap of action 5 (secondTapTimer) or action 4 (firstTapTimer) sets
   * 300, and a second tap while it is still positive shoots. update counts them down with the
   * scaled delta.
   */
  public int secondTapTimer;
  public int firstTapTimer;
  public int messageTextId;
  public boolean turnover;
  public boolean clockStopped;
  public boolean scored;
  public boolean overlayActive;
  public boolean bestPlayerChosen;
  public boolean loaded;
  public boolean inputEnabled;
  public Car stealTarget;
  public ActionStateMachine commandMenu;
  /**
   * Per-team meter filled by onBasket from comboPoints; 50000 counts as full for isFireReady, and
   * shoot empties it when fire mode starts.
   */
  public int[] fireMeter;
  /**
   * Gathered by onShotResult and capped at 50000, or at MAX_METER (18000) while on fire;
   * comboLevel is then comboPoints / 6000, from 0 to 3.
   */
  public int comboPoints;
  public int comboLevel;
  public int powerPercent;
  public int chargeStart;
  public int chargeDuration;
  /**
   * Per-team multiplier on the movement step in update; 65536 is normal speed, and 81920 (1.25
   * times) is what isOnFire tests for.
   */
  public int[] speedScale;
  public boolean[] fireUsed;
  /**
   * Team whose combo bar drawHud fills; drawHud moves it to possessionTeam whenever a team holds
   * the ball and carries any fire speed over with it.
   */
  public int fireTeam;
  public boolean autoShot;
  public int highlightIndex;
  public int highlightTimer;
  public int opponentHighlightIndex;
  public int opponentHighlightTimer;
  /**
   * Bit masks with bit n for tip n (0 to 9): queueTip sets pending bits, and showPendingTips moves
   * them to shownTips when it opens the tip overlay.
   */
  public int pendingTips;
  public int shownTips;
  public int currentTip;
  public GameCanvas display;
  public int homeTeamId;
  public int awayTeamId;
  public boolean sidesSwapped;
  public int tutorialStep;
  public boolean tutorialDialog;
  public boolean tutorialStepDone;
  public boolean pressedKey4;
  public boolean pressedKey5;
  public boolean pressedKey2;
  public boolean pressedKey3;
  public boolean normalShotDone;
  public boolean powerShotDone;
  public boolean tutorialShotResolved;
  public boolean passDone;
  public boolean jumpDone;
  public int tutorialDelay;
  public Rect viewRect;
  public Rect courtRect;
  public int scrollX;
  public int maxScrollX;
  public int scrollY;
  public int maxScrollY;
  /**
   * Held directions: bit 1 from action 4, 2 from action 5, 4 from action 2 and 8 from action 3;
   * handleDirection turns the mask into a steering target.
   */
  public int directionMask;
  public int frameDelta;
  /**
   * Frame delta converted by tick into the fixed-point step that the camera, team movement and
   * ball controller take.
   */
  public int frameDeltaFixed;
  public int lastTickTime;
  public int gameOverTimer;
  public int shotClockSeconds;
  public int nextAmbientTime;
  public int overlayInputTime;
  public int overlayTitleId;
  public int panelWidth;
  public int panelHeight;
  public boolean introShown;
  public boolean exitRequested;
  public boolean menuPending;
  public boolean skipResult;
  public boolean loading;
  public boolean loadingRedraw;
  public boolean loadComplete;
  public int loadStepIndex;
  public int loadProgress;
  public int leagueTextId;
  public int leagueRound;
  /**
   * Last camera position in world units; updateCamera eases from it and pulls it back when the
   * scroll hits a limit.
   */
  public int cameraTargetX;
  public int cameraTargetY;
  /**
   * Leftover time below one 1311-unit easing step, carried to the next updateCamera call.
   */
  public int cameraStepTime;
  public Board gameContext;
  public Codec courtSpots;
  public Image fireImage;
  public Image ballImage;
  public RingTable[] rings;
  public Sprite[][] sprites;
  public Sprite ballSprite;
  public Sprite netSprite;
  public Sprite comboSprite;
  public Sprite scoreDigits;
  public Sprite fireSprite;
  public Sprite clockDigits;
  public FontRenderer commentaryFont;
  public FontRenderer messageFont;
  public FontRenderer textFont;
  public FontRenderer titleFont;
  public FontRenderer headlineFont;
  public ItemList introPanel;
  public ItemList dialogPanel;
  public Image courtSource;
  public Image hoopImage;
  public Image[] crowdImages;
  public Image hudImage;
  public Image homeBar;
  public Image awayBar;
  public Image homeBarFull;
  public Image awayBarFull;
  public Image powerFrame;
  public Image powerFill;
  public Image powerFull;
  public Image passMarker;
  public Image transitionImage;
  public Image panelTop;
  public Image panelHeader;
  public Image mvpImage;
  public Image footerImage;
  public Sprite arrowSprite;
  public Sprite markerSprite;
  public Sprite dialogIcon;
  public Image scrollUpImage;
  public Image scrollDownImage;
  public Image loadingImage;
  public int loadingPercent;
  public Image homeLogo;
  public Image awayLogo;
  public int hudX;
  public int hudY;
  public int hudHeight;
  public int powerX;
  public int powerY;
  public int awayLogoX;
  public int clockX;
  public int clockY;
  public boolean started;
  public boolean restarting;
  public int passCooldown;
  public boolean slowMotion;
  public boolean powerFullShown;
  public boolean pointScored;
  public boolean tipHadBall;
  public boolean tipShot;
  public boolean tipShown;
  public boolean spareFlag;
  public int[][] stats;
  public int bestPlayer;
  public int nextOverlay;
  public int queuedOverlay;
  private Text loadingText;
  private Text modeText;
  private Text titleText;
  private Text nameText;
  private Text labelText;
  private Text commentaryLabel;
  /**
   * Static, so the mirrored court image, the crowd strip and their painters outlive one match;
   * loadStage creates them only while null and draws into them again on later loads.
   */
  public static Image boardImage;
  public static Image boardBackImage;
  public static Painter boardCanvas;
  public static Painter backCanvas;
  public boolean overlayPending;
  public int pendingOverlay;
  private static int INITIAL_SHIFT = 3;
  private static int SHIFT_STEP = 6;
  private static int MAX_METER = 18000;
  private static int MAX_ANGLE = 838965;
  private static int SLOPE_LIMIT = 499384;
  private static int SMALL_OFFSET = 7990;
  private static int MIN_TILT = 59926;
  /**
   * Derived from MAX_ANGLE: LEFT_LIMIT and LEFT_TARGET are 733990, RIGHT_TARGET is -733990,
   * BASE_OFFSET is 459434 and RIGHT_LIMIT is 339476. Static initialisers run top to bottom, so
   * MAX_ANGLE has to stay declared above these.
   */
  private static int LEFT_LIMIT = MatchScreen.MAX_ANGLE - 104975;
  private static final int BASE_OFFSET = MatchScreen.MAX_ANGLE - 379531;
  private static int RIGHT_LIMIT = MatchScreen.MAX_ANGLE - 499489;
  private static int LEFT_TARGET = MatchScreen.MAX_ANGLE - 104975;
  private static int RIGHT_TARGET = -MatchScreen.MAX_ANGLE + 104975;

  /**
   * Only allocates containers and sets starting values. Images, sprites, the ball controller and
   * the shot-state machine come later from loadStage, which is why paint and tick check loading
   * first.
   */
  public MatchScreen(GameCanvas display, Board gameContext) {
    (new int[1][])[0] = new int[]{2};
    tmpRect = new Rect();
    drawRect = new Rect();
    new Rect();
    projRect = new Rect();
    unitSlotsA = new int[3];
    unitSlotsB = new int[3];
    fireUsed = new boolean[2];
    viewRect = new Rect();
    courtRect = new Rect();
    crowdImages = new Image[1];
    stats = new int[6][6];
    overlayPending = false;
    pendingOverlay = -1;
    this.display = display;
    this.gameContext = gameContext;
    introShown = true;
    loading = true;
    currentTip = -1;
    gameOverTimer = -1;
    courtIndex = 0;
    shotClock = 24000;
    highlightTimer = -1;
    opponentHighlightTimer = -1;
    inputEnabled = true;
    leagueRound = -1;
    leagueTextId = -1;
    // Marks every lineup slot empty before Frame.setup fills them.
    for (int i = 0; i < 3; i++) {
      unitSlotsA[i] = -1;
      unitSlotsB[i] = -1;
    }
    sides = new Frame[2];
    sides[0] = new Frame();
    sides[1] = new Frame();
    fireMeter = new int[2];
    speedScale = new int[2];
    // Forty-three animation slots per team; the slot indexes match the sprite and animation id
    // tables in loadStage.
    rings = new RingTable[43];
    sprites = new Sprite[2][43];
    viewRect = new Rect();
    overlayPending = false;
    pendingOverlay = -1;
  }

  /**
   * Drops references after tick has opened the exit menu, so the match assets can be reclaimed;
   * the static board images and painters are kept. With sides and battleState null, this instance
   * cannot be ticked or painted again.
   */
  private void release() {
    overlayPending = false;
    pendingOverlay = -1;
    sides = null;
    battleState = null;
    activeUnit = null;
    commandMenu = null;
    display = null;
    viewRect = null;
    gameContext = null;
    courtSpots = null;
    ballImage = null;
    rings = null;
    sprites = null;
    comboSprite = null;
    scoreDigits = null;
    fireSprite = null;
    commentaryFont = null;
    messageFont = null;
    textFont = null;
    hudImage = null;
    homeBar = null;
    awayBar = null;
    homeBarFull = null;
    awayBarFull = null;
    powerFrame = null;
    powerFill = null;
    passMarker = null;
    arrowSprite = null;
    markerSprite = null;
    loadingImage = null;
    homeLogo = null;
    awayLogo = null;
  }

  /**
   * Runs run() on a new thread; paint reads loadProgress from the UI side meanwhile.
   */
  public final void startLoading() throws IOException {
    new Thread(this).start();
  }

  /**
   * Calls loadNextStep until it reports completion or a quit or exit is requested, yielding
   * between steps so the painting thread can show progress. An IOException becomes an error
   * message made of "run " and the exception's class name.
   */
  public void run() {
    try {
      while (!loadNextStep() && !GameCanvas.quitRequested && !exitRequested) {
        Thread.yield();
      }
      return;
    } catch (IOException ex) {
      GameCanvas.midlet.errorText = new StringBuffer().append("run ").append(ex.getClass().getName()).toString();
      GameCanvas.midlet.showError(1);
      return;
    }
  }

  /**
   * Returns true once loading is over. Each call runs one loadStage step. The step that reaches
   * 100 only stores it, so the next call runs finishLoading, and the loadComplete flag makes all
   * later calls return at once.
   */
  public final boolean loadNextStep() throws IOException {
    if (loadComplete) {
      return true;
    }
    if (loadProgress >= 100) {
      loadComplete = true;
      finishLoading();
      return true;
    }
    loadProgress = loadStage(loadStepIndex++);
    return false;
  }

  /**
   * The next ambient event is at time plus an offset from MathUtil.randomInt(2000), plus 7000 more when
   * delayed.
   */
  public final void scheduleAmbient(int time, boolean delayed) {
    nextAmbientTime = time + MathUtil.randomInt(2000);
    if (delayed) {
      nextAmbientTime += 7000;
    }
  }

  /**
   * Loads the loading-screen image, fonts and the scrolling tip panel, moves the stored tip index
   * on, then starts the loader thread. It must run first, because drawLoading and keyPressed use
   * introPanel while loading is set.
   */
  public final void prepareLoading() throws IOException {
    // The court view is 707 by 240 pixels. Horizontal scrolling may use half the surplus each way,
    // e.g. a 240-wide canvas gives plus or minus 233. Vertical scrolling runs from 0 to 240 minus
    // the canvas height, and updateCamera floors it at 0 when that is negative.
    maxScrollX = 707 - GameCanvas.canvasWidth >> 1;
    maxScrollY = 240 - GameCanvas.canvasHeight;
    loadingImage = MathUtil.loadImage(1794, false);
    textFont = GameCanvas.font(0);
    messageFont = GameCanvas.font(0);
    scrollUpImage = MathUtil.loadImage(1797, false);
    scrollDownImage = MathUtil.loadImage(1798, false);
    // -1 means no tip index read yet: it is taken from setting 14, and if that is also -1 the
    // first tip is used.
    if (display.tipIndex == -1) {
      display.tipIndex = GameCanvas.getSetting(14);
      if (display.tipIndex == -1) {
        display.tipIndex = 0;
      }
    }
    // Borrowed from MathUtil's rect pool and handed back as soon as the panel is built.
    Rect bounds = MathUtil.obtainRect(5, 5, GameCanvas.canvasWidth - 10, 88);
    introPanel = null;
    introPanel = new ItemList(textFont, GameCanvas.text(195 + display.tipIndex), bounds, scrollUpImage, scrollDownImage, 5, 5, false);
    MathUtil.releaseRect(bounds);
    // cycle through the loading tips
    if (display.tipIndex >= 14) {
      // Indexes 0 to 14 give 15 tips, texts 195 to 209. After 14 it wraps to 0, and the stored
      // value is the tip for the next load.
      display.tipIndex = 0;
    } else {
      display.tipIndex++;
    }
    GameCanvas.setSetting(14, display.tipIndex);
    loadingPercent = 0;
    try {
      startLoading();
      return;
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Picks a camera target in world units, optionally eases toward it, then turns it into scroll
   * pixels and sets viewRect and courtRect, which toScreen and drawCourt read. A loose ball is
   * framed directly, or at basket height in ball state 0 when a target vehicle exists. With a
   * holder the camera leads toward the holder's basket, except in slow motion, where it stays on
   * the holder.
   */
  public final void updateCamera(int delta, boolean smooth) {
    Car holder;
    int ballX;
    int targetX;
    int targetY;
    if ((holder = battleState.currentVehicle) == null) {
      ballX = battleState.position.x;
      if (battleState.targetVehicle != null) {
        if (battleState.state == 0) {
          targetX = battleState.targetVehicle.side == 0 ? LEFT_TARGET : RIGHT_TARGET;
          targetY = 199753;
        } else {
          // Midpoint of the ball and the target basket: + binds before >>, so this is (ballX +
          // basket) >> 1. It is then kept within edgeLimit of the ball, e.g. ballX 0 and basket
          // 733990 give 366995, clamped to 116512.
          if ((targetX = ballX + (battleState.targetVehicle.side == 0 ? LEFT_TARGET : RIGHT_TARGET) >> 1) > ballX + edgeLimit) {
            targetX = ballX + edgeLimit;
          } else if (targetX < ballX - edgeLimit) {
            targetX = ballX - edgeLimit;
          }
          targetY = 0;
        }
      } else {
        targetX = ballX;
        targetY = 0;
      }
    } else {
      Vec3 holderPos = MathUtil.obtain();
      holder.writePosition(holderPos);
      ballX = holderPos.x;
      if (slowMotion) {
        targetX = ballX;
      } else {
        // getHolderOffset returns pixels, and 2647 turns pixels into world units. It is the
        // inverse of the 1622837 factor used below, since 1622837 * 2647 is close to 65536 *
        // 65536, or about 24.76 pixels per world unit of 65536.
        ballX += getHolderOffset() * 2647;
        if ((targetX = ballX + (holder.side == 0 ? LEFT_TARGET : RIGHT_TARGET) >> 1) > ballX + edgeLimit) {
          targetX = ballX + edgeLimit;
        } else if (targetX < ballX - edgeLimit) {
          targetX = ballX - edgeLimit;
        }
      }
      // The vertical target always follows the holder's y, even in slow motion.
      targetY = holderPos.y;
      MathUtil.release(holderPos);
    }
    if (smooth) {
      int elapsed = delta + cameraStepTime;
      int keepX = 65536;
      int keepY = 65536;
      // Each whole step of 1311 units multiplies the kept fraction, by about 0.967 for x (63352)
      // and 0.980 for y (64225). The remainder carries over in cameraStepTime, so easing does not
      // depend on how time is split into frames. With less than one step, keep stays 65536 and
      // approach leaves the target where it was.
      for (; elapsed > 1311; elapsed -= 1311) {
        keepX = MathUtil.mulFix(keepX, 63352);
        keepY = MathUtil.mulFix(keepY, 64225);
      }
      cameraStepTime = elapsed;
      targetX = approach(cameraTargetX, targetX, keepX);
      targetY = approach(cameraTargetY, targetY, keepY);
    } else {
      cameraStepTime = 0;
    }
    // The eased target may still trail far behind, so it is kept within clampLimit (194128) of the
    // ball or holder.
    if (targetX > ballX + clampLimit) {
      targetX = ballX + clampLimit;
    } else if (targetX < ballX - clampLimit) {
      targetX = ballX - clampLimit;
    }
    // The 707-wide view is centred horizontally (x is negative on narrower canvases) and
    // bottom-aligned, with y equal to canvas height minus 240.
    viewRect.set(GameCanvas.canvasWidth - 707 >> 1, GameCanvas.canvasHeight - 240, 707, 240);
    // World x to pixels, about 24.76 per unit, then clamped to plus or minus maxScrollX.
    scrollX = MathUtil.mulFix(targetX, 1622837) >> 16;
    int clamped = 1;
    if (scrollX > maxScrollX) {
      scrollX = maxScrollX;
    } else if (scrollX < -maxScrollX) {
      scrollX = -maxScrollX;
    } else {
      clamped = 0;
    }
    // When the scroll hits a limit, the stored target is pulled back to the world x of that limit,
    // so easing resumes from the visible position and not from beyond the edge.
    if (clamped != 0) {
      cameraTargetX = MathUtil.mulFix(scrollX << 16, 2647);
    } else {
      cameraTargetX = targetX;
    }
    scrollY = MathUtil.mulFix(targetY, 1622837) >> 16;
    if (scrollY > maxScrollY) {
      scrollY = maxScrollY;
    }
    if (scrollY < 0) {
      scrollY = 0;
    }
    cameraTargetY = MathUtil.mulFix(scrollY << 16, 2647);
    // viewRect moves down by scrollY, and courtRect is viewRect shifted left by scrollX; toScreen
    // and drawCourt read both.
    viewRect.y += scrollY;
    courtRect.set(viewRect);
    courtRect.x -= scrollX;
  }

  /**
   * Linear blend in fixed point: keep 65536 returns from unchanged, keep 0 returns to. E.g. from
   * 0, to 1000 and keep 49152 (0.75) give 250.
   */
  public static int approach(int from, int to, int keep) {
    return from + MathUtil.mulFix(to - from, 65536 - keep);
  }

  /**
   * Returns the horizontal pixel centre of the holder's current animation frame relative to its
   * anchor, or 0 when nobody holds the ball. It poses sprites[0] for the holder's animation the
   * same way drawPlayers does (flip, sequence start, current time), so the camera lead matches the
   * drawn frame. The home sprite set is used for either team.
   */
  public final int getHolderOffset() {
    Car holder;
    if ((holder = battleState.currentVehicle) == null) {
      return 0;
    }
    int animId = holder.surfaceIndex;
    boolean flipped;
    if (holder.mode != 6 && holder.mode != 8) {
      int heading;
      // Outside modes 6 and 8 the facing comes from heading, and headings in [102944, 308831) flip
      // the sprite; in those two modes it comes from reversed.
      flipped = (heading = holder.heading) >= 102944 && heading < 308831;
    } else {
      flipped = !holder.reversed;
    }
    Sprite sprite;
    (sprite = sprites[0][animId]).setFlipX(flipped);
    sprite.setSequence(0, holder.lastSync);
    sprite.setTime(gameTime);
    // Frame x minus 71 is the offset from the sprite anchor; a flipped frame negates it.
    int offsetX = sprite.data.frameX[sprite.frameNumber] - 71;
    if (flipped) {
      offsetX = -offsetX;
    }
    sprite.computeBounds(this.tmpRect, offsetX, 0);
    int center = 0;
    if (holder == battleState.currentVehicle) {
      center = this.tmpRect.x + (this.tmpRect.width >> 1);
    }
    return center;
  }

  /**
   * Paints the loading screen. The background, the centred image, the progress frame and the mode
   * title are drawn only while loadingPercent is still 0 or when redraw is set. Calls after that
   * add the growing bar and, in mode 1, the league line. loadingPercent holds the last bar width
   * in pixels, not a percentage.
   */
  public final void drawLoading(Painter gfx, int progress, boolean redraw) {
    if (introPanel != null) {
      introPanel.paint(gfx);
    }
    if (loadingImage != null && textFont != null && messageFont != null) {
      int width = GameCanvas.canvasWidth;
      loadingText = GameCanvas.text(2);
      int textX = GameCanvas.canvasWidth - textFont.textWidth(loadingText) >> 1;
      int textY = 16 - textFont.lineHeight - 2;
      int[] layout = {textX, textY, 0, 1, 2};
      if (loadingRedraw) {
        loadingRedraw = false;
      }
      if (loadingPercent == 0 || redraw) {
        gfx.fillRect(null, 0);
        gfx.drawImage(loadingImage, (GameCanvas.canvasWidth >> 1) - (loadingImage.getWidth() >> 1), (GameCanvas.canvasHeight >> 1) - (loadingImage.getHeight() >> 1));
        tmpRect.set(0, 93, GameCanvas.canvasWidth, 16);
        gfx.fillFrame(tmpRect, -65536, -1);
        // Mode 1 shows text 99, mode 2 shows text 100, and any other mode text 96.
        if (getMode() == 1) {
          modeText = GameCanvas.text(99);
        } else if (getMode() == 2) {
          modeText = GameCanvas.text(100);
        } else {
          modeText = GameCanvas.text(96);
        }
        Rect band = MathUtil.obtainRect(0, 109, GameCanvas.canvasWidth, textFont.lineHeight << 1);
        gfx.fillRect(band, -7064020);
        gfx.drawLine(1, band.y + band.height, GameCanvas.canvasWidth, band.y + band.height, -11382209);
        MathUtil.releaseRect(band);
        textFont.drawText(gfx, modeText, (GameCanvas.canvasWidth >> 1) - (textFont.textWidth(modeText) >> 1), 109);
        modeText = GameCanvas.text(layout[4]);
        textFont.drawText(gfx, modeText, layout[0], 109 + textFont.lineHeight);
      }
      // Bar width in pixels, e.g. progress 40 on a 240-wide canvas gives 96.
      int percent = progress * width / 100;
      if (redraw) {
        loadingPercent = 0;
      }
      if (loadingPercent != 0) {
        Rect bar;
        (bar = MathUtil.obtainRect(0, 93, progress * GameCanvas.canvasWidth / 100, 16)).inset(bar, 2, 2);
        // The bar sits inside the 16-pixel frame at y 93, inset 2 pixels on each side.
        gfx.fillRect(bar, -8388608);
        MathUtil.releaseRect(bar);
        if (GameCanvas.gameMode() == 1 && textFont != null) {
          // League rivals only: the rival kind's text and the rival value, one line below the mode
          // title.
          Text line = GameCanvas.text(leagueTextId).append(" ").appendValue(leagueRound);
          textFont.drawText(gfx, line, (GameCanvas.canvasWidth >> 1) - (textFont.textWidth(line) >> 1), 109 + (textFont.lineHeight << 1));
        }
      }
      loadingPercent = percent;
      return;
    }
  }

  /**
   * Stores the team ids, court and swap flag. In mode 1 it also finds the away team among the
   * profile's three rivals and keeps that rival's kind (as text id 118 + kind) and value for the
   * loading screen; with no match they stay as they were. Outside mode 1 leagueTextId goes back to
   * -1.
   */
  public final void setMatch(int homeTeamId, int awayTeamId, int courtIndex, boolean sidesSwapped) {
    this.homeTeamId = homeTeamId;
    this.awayTeamId = awayTeamId;
    this.courtIndex = courtIndex;
    this.sidesSwapped = sidesSwapped;
    if (GameCanvas.gameMode() == 1) {
      for (int i = 0; i < 3; i++) {
        if (awayTeamId == gameContext.profile.rivals[i].teamId) {
          leagueTextId = 118 + gameContext.profile.rivals[i].kind;
          leagueRound = gameContext.profile.rivals[i].value;
          return;
        }
      }
      return;
    }
    leagueTextId = -1;
  }

  /**
   * loadNextStep calls this once per step, and it returns the new progress percent. Steps 0-4 load
   * the HUD, court, ball and teams (5, 10, 25, 30, 40). Steps 5-90 load one animation slot each.
   * Step 91 builds the RingTable and returns 100, which ends loading. Steps rely on earlier ones: case
   * 1 uses scoreDigits from case 0, case 4 uses hudImage from case 1, and away sprites reuse home
   * ones.
   */
  public final int loadStage(int step) throws IOException {
    int progress;
    switch (step) {
      case 0:
        arrowSprite = MathUtil.loadSprite(2562, -1, 2563, true);
        markerSprite = MathUtil.loadSprite(2320, -1, 2321, true);
        titleFont = GameCanvas.font(5);
        commentaryFont = titleFont;
        headlineFont = GameCanvas.font(0);
        comboSprite = MathUtil.loadSprite(2315, -1, 2316, true);
        scoreDigits = MathUtil.loadSprite(2313, -1, 2314, true);
        // A second sprite built from the same resources as scoreDigits, used for the shot clock.
        clockDigits = MathUtil.loadSprite(2313, -1, 2314, true);
        fireSprite = MathUtil.loadSprite(2318, -1, 2319, true);
        progress = 5;
        break;
      case 1:
        hudImage = MathUtil.loadImage(2304, false);
        // The HUD is centred horizontally at the top of the canvas.
        hudX = GameCanvas.canvasWidth - hudImage.getWidth() >> 1;
        hudY = 0;
        homeBar = MathUtil.loadImage(2305, false);
        awayBar = MathUtil.loadImage(2306, false);
        homeBarFull = MathUtil.loadImage(2307, false);
        awayBarFull = MathUtil.loadImage(2308, false);
        powerFrame = MathUtil.loadImage(2309, false);
        powerFill = MathUtil.loadImage(2310, false);
        powerFull = MathUtil.loadImage(2311, false);
        passMarker = MathUtil.loadImage(2312, false);
        transitionImage = MathUtil.loadImage(2317, false);
        // HUD band height: the HUD image, two message lines and the power frame. drawHud clips its
        // drawing to this band.
        hudHeight = hudY + hudImage.getHeight() + (messageFont.lineHeight << 1) + powerFrame.getHeight();
        powerX = (GameCanvas.canvasWidth >> 1) - (powerFrame.getWidth() >> 1);
        powerY = hudY + hudImage.getHeight();
        // The shot clock centre is taken from the score digit sprite's bounds, so scoreDigits must
        // be loaded first (step 0).
        clockX = (GameCanvas.canvasWidth >> 1) - (scoreDigits.getBoundsWidth() >> 1);
        clockY = 8;
        // The shot-state machine is created here, so the shot methods and drawHud need step 1 to
        // have run.
        commandMenu = new ActionStateMachine(display, this);
        commandMenu.loadStates();
        progress = 10;
        break;
      case 2:
        {
          int courtImageId = 0;
          int crowdImageId = 0;
          // Only court 0 has image ids; any other courtIndex leaves both ids at 0.
          switch (courtIndex) {
            case 0:
              courtImageId = 1024;
              crowdImageId = 1025;
              break;
            default:
              break;
          }
          courtSource = MathUtil.loadImage(courtImageId, false);
          hoopImage = MathUtil.loadImage(2851, false);
          for (int i = 0; i < 1; i++) {
            crowdImages[0] = MathUtil.loadImage(crowdImageId + 0, false);
          }
          fireImage = MathUtil.loadImage(2322, false);
          netSprite = MathUtil.loadSprite(9728, -1, 9729, true);
          // Created only on the first load and kept in the static field. A painter left from an
          // earlier match is rebound to the new image instead of replaced. The image is twice the
          // court width so both halves fit.
          if (boardImage == null) {
            boardImage = Image.createImage(courtSource.getWidth() << 1, courtSource.getHeight());
            if (boardCanvas == null) {
              boardCanvas = new Painter(boardImage.getGraphics(), boardImage.getWidth(), boardImage.getHeight());
            } else {
              boardCanvas.bind(boardImage.getGraphics(), boardImage.getWidth(), boardImage.getHeight());
            }
          }
          // left half as is, right half mirrored
          boardCanvas.drawImage(courtSource, 0, 0);
          // The mirrored copy starts at the midpoint, so the two halves meet at the centre line.
          int mirrorX = 0 + (boardImage.getWidth() >> 1);
          boardCanvas.drawImage(courtSource, mirrorX, 0, Integer.MIN_VALUE);
          // The source is dropped once copied; drawCourt only reads boardImage.
          courtSource = null;
          if (boardBackImage == null) {
            // The crowd strip is three copies of the crowd image side by side, created once like
            // boardImage.
            boardBackImage = Image.createImage(crowdImages[0].getWidth() * 3, crowdImages[0].getHeight());
            if (backCanvas == null) {
              backCanvas = new Painter(boardBackImage.getGraphics(), boardBackImage.getWidth(), boardBackImage.getHeight());
            } else {
              backCanvas.bind(boardBackImage.getGraphics(), boardBackImage.getWidth(), boardBackImage.getHeight());
            }
          }
          for (int i = 0; i < 3; i++) {
            backCanvas.drawImage(crowdImages[0], crowdImages[0].getWidth() * i, 0);
          }
          GameCanvas.frameTime = MathUtil.currentTime();
          GameCanvas.lastFrameTime = GameCanvas.frameTime;
          progress = 25;
          break;
        }
      case 3:
        ballImage = MathUtil.loadImage(2850, false);
        // The ball controller is made before step 4 because Frame.attach takes it as an argument.
        battleState = new VehicleController();
        battleState.initialize(this, sides[0], sides[1]);
        progress = 30;
        break;
      case 4:
        for (int team = 0; team < 2; team++) {
          // Each side is attached once with -1 and then once per player lane 0 to 2, before
          // assignLineups fills the lineups.
          sides[team].attach(this, gameContext, battleState, -1, team);
          for (int player = 0; player < 3; player++) {
            sides[team].attach(this, gameContext, battleState, player, team);
          }
        }
        assignLineups(homeTeamId, awayTeamId);
        // Logo ids are 2816 plus each side's stateIndex, so the lineups must be set up first.
        homeLogo = MathUtil.loadImage(2816 + sides[0].stateIndex, false);
        awayLogo = MathUtil.loadImage(2816 + sides[1].stateIndex, false);
        // The away logo is right-aligned to the HUD image.
        awayLogoX = hudX + hudImage.getWidth() - awayLogo.getWidth();
        progress = 40;
        break;
      default:
        // Steps 5 to 90 load one animation slot each; step 91 and later fall through to the final
        // RingTable build.
        if (step < 91) {
          int[] spriteIds = {5120, 5121, 5122, 6658, 5379, 5379, 5123, 5124, 5376, 5377, 5378, 5379, 5379, 5380,
              5632, 5634, 5633, 5634, 5635, 5636, 5888, 5889, 5890, 5891, 5892, 6144, 6145, 6146, 6147,
              6148, -1, 6400, 6401, -1, 6402, -1, 6656, 6658, 6658, 6657, 6658, 6659, 6912};
          int[] animIds = {5125, 5126, 5127, 6664, 5387, 5388, 5128, 5129, 5381, 5382, 5383, 5386, 5384, 5385,
              5637, 5642, 5638, 5639, 5640, 5641, 5893, 5894, 5895, 5896, 5897, 6149, 6150, 6151, 6152,
              6153, -1, 6403, 6404, -1, 6405, -1, 6660, 6665, 6666, 6661, 6662, 6663, 6913};
          if (step == 5) {
            FrameData ballAnim = MathUtil.loadAnim(1804, false);
            ballSprite = new Sprite(ballImage, ballAnim);
          }
          // steps 5..47 load the home sprites, 48..90 the away sprites
          int team;
          // Step 5 gives team 0 and slot 0, step 47 team 0 and slot 42, and step 48 team 1 and
          // slot 0; end is first + 1, so the inner loop runs once.
          int teamSlot = (team = step < 48 ? 0 : 1) + 1;
          int first;
          int end = (first = step - (5 + team * 43)) + 1;
          // Home steps run from 41 to 90 percent and away steps from 90 to 95, e.g. step 5 gives
          // 40 + 50 * 1 / 43 = 41 and step 90 gives 90 + 5 * 43 / 43 = 95.
          if (team == 0) {
            progress = 40 + 50 * end / 43;
          } else {
            progress = 90 + 5 * end / 43;
          }
          int variant;
          // Variant picks one of the two palettes per skin, and the sides swap variants when
          // sidesSwapped is set.
          if (team == 0) {
            variant = sidesSwapped ? 1 : 0;
          } else {
            variant = sidesSwapped ? 0 : 1;
          }
          // The per-skin palette comes from the profile of the player in lane team + 1, so it
          // differs between the two teams.
          int paletteId = 3072 + sides[team].laneFor(teamSlot).profile.skin * 2 + variant * 1;
          if (first == 0) {
            // Both team palettes are loaded at the first slot of each team (steps 5 and 48),
            // before any slot that needs them.
            homePalette = MathUtil.loadPalette(3072 + sides[0].stateIndex * 2 + (sidesSwapped ? 1 : 0) * 1);
            awayPalette = MathUtil.loadPalette(3072 + sides[1].stateIndex * 2 + (sidesSwapped ? 0 : 1) * 1);
          }
          // Slots 30, 33 and 35 are -1 in both id tables and stay null; the RingTable loop below skips
          // the same slots.
          if (first != 30 && first != 33 && first != 35) {
            for (int anim = first; anim < end; anim++) {
              if (team != 0) {
                // Slots below 14, except 3, are loaded with the per-skin palette. Other away slots
                // are recoloured copies of the home sprite of the same slot, so each home step
                // must have run before its away step.
                if (anim < 14 && anim != 3) {
                  sprites[team][anim] = MathUtil.loadSprite(spriteIds[anim], paletteId, animIds[anim], true);
                } else {
                  sprites[team][anim] = MathUtil.recolorSprite(sprites[0][anim], awayPalette);
                }
              } else if (anim < 14 && anim != 3) {
                sprites[0][anim] = MathUtil.loadSprite(spriteIds[anim], paletteId, animIds[anim], true);
              } else {
                sprites[0][anim] = MathUtil.loadPaletteSprite(spriteIds[anim], homePalette, animIds[anim], true);
              }
            }
          }
          break;
        }
        // Final step: every non-empty slot gets a RingTable timed by frame 0 of its home sprite,
        // and 100 ends loading.
        courtSpots = new Codec();
        courtSpots.init();
        for (int anim = 0; anim < 43; anim++) {
          if (anim != 30 && anim != 33 && anim != 35) {
            rings[anim] = new RingTable();
            rings[anim].load(1280 + anim, sprites[0][anim].getFrameTime(0));
          }
        }
        progress = 100;
        break;
    }
    return progress;
  }

  /**
   * Writes nothing before a match has started. The record is a fixed three-int header, both team
   * state indexes, the court, the swap flag, the lane values of the three players of each side
   * (home and away alternating), then writeState. load reads it back in the same order.
   */
  public final void save(DataOutputStream stream) throws IOException {
    if (started) {
      stream.writeInt(2005406260);
      stream.writeInt(131143);
      stream.writeInt(1);
      stream.writeShort(sides[0].stateIndex);
      stream.writeShort(sides[1].stateIndex);
      stream.writeInt(courtIndex);
      stream.writeBoolean(sidesSwapped);
      for (int i = 0; i < 3; i++) {
        stream.writeShort(sides[0].laneFor(i).profile.lane);
        stream.writeShort(sides[1].laneFor(i).profile.lane);
      }
      writeState(stream);
    }
  }

  /**
   * Each side is given the other side and its own slot array; the home side is set up first.
   */
  private void assignLineups(int homeTeam, int awayTeam) throws IOException {
    sides[0].setup(homeTeam, 0, sides[1], unitSlotsA);
    sides[1].setup(awayTeam, 1, sides[0], unitSlotsB);
  }

  /**
   * Restores a match written by save. The header ints and the swap flag are read and skipped, and
   * the lane values go into the slot arrays before readState. Per-session flags (tutorial keys,
   * input, restart) are reset, not restored. The saved overlay is reopened, and the camera is
   * placed without easing.
   */
  public final void load(DataInputStream stream, int now) throws IOException {
    stream.readInt();
    stream.readInt();
    stream.readInt();
    short homeId = stream.readShort();
    short awayId = stream.readShort();
    int court = stream.readInt();
    stream.readBoolean();
    for (int i = 0; i < 3; i++) {
      unitSlotsA[i] = stream.readShort();
      unitSlotsB[i] = stream.readShort();
    }
    setMatch(homeId, awayId, court, false);
    readState(stream);
    frameDelta = 0;
    frameDeltaFixed = 0;
    lastTickTime = now;
    exitRequested = false;
    skipResult = false;
    tutorialStep = 8;
    tutorialDialog = false;
    tutorialStepDone = false;
    pressedKey4 = false;
    pressedKey5 = false;
    pressedKey2 = false;
    pressedKey3 = false;
    normalShotDone = false;
    powerShotDone = false;
    tutorialShotResolved = false;
    tutorialDelay = -1;
    if (!GameCanvas.musicResume) {
      GameCanvas.musicState = 0;
    }
    // setOverlay reads overlay as the overlay underneath (cases 1 and 11), so it is cleared first,
    // and the restored value is not taken as its own predecessor.
    int savedOverlay = overlay;
    overlay = -1;
    // A save with no overlay reopens overlay 0, so a restored match starts paused.
    if (savedOverlay == -1) {
      setOverlay(0);
    } else {
      setOverlay(savedOverlay);
    }
    started = true;
    pointScored = false;
    inputEnabled = true;
    restarting = false;
    updateCamera(frameDeltaFixed, false);
  }

  /**
   * Sets the scoring rules from the match type, resets per-match flags, builds the step-by-step
   * dialog in mode 2, then resetMatch places the players. It needs loading done, because it uses
   * textFont, the team frames and commandMenu.
   */
  public final void startMatch(int playerSide, int now, int opponentSkill) throws IOException {
    lastTickTime = now;
    frameDelta = 0;
    gameTime = 0;
    this.playerSide = playerSide;
    if (GameCanvas.gameMode() != 1) {
      matchType = 0;
    } else {
      // League matches (mode 1) take the match type from the current rival's kind; all other modes
      // use type 0.
      matchType = gameContext.profile.rivals[gameContext.profile.currentMatch].kind;
    }
    // Types 0, 3 and 4 score long, close and jump shots. Type 1 counts only long shots, and type 2
    // gives long shots no points. Type 0 outside mode 1 plays to 21, and the others use the
    // rival's value. An unknown type keeps the previous values.
    switch (matchType) {
      case 0:
        if (GameCanvas.gameMode() != 1) {
          scoreLimit = 21;
        } else {
          scoreLimit = gameContext.profile.rivals[gameContext.profile.currentMatch].value;
        }
        longShotMultiplier = 1;
        closeShotPoints = 1;
        jumpShotPoints = 2;
        break;
      case 1:
        scoreLimit = gameContext.profile.rivals[gameContext.profile.currentMatch].value;
        longShotMultiplier = 1;
        closeShotPoints = 0;
        jumpShotPoints = 0;
        break;
      case 2:
        scoreLimit = gameContext.profile.rivals[gameContext.profile.currentMatch].value;
        longShotMultiplier = 0;
        closeShotPoints = 1;
        jumpShotPoints = 2;
        break;
      case 3:
        scoreLimit = gameContext.profile.rivals[gameContext.profile.currentMatch].value;
        longShotMultiplier = 1;
        closeShotPoints = 1;
        jumpShotPoints = 2;
        break;
      case 4:
        scoreLimit = gameContext.profile.rivals[gameContext.profile.currentMatch].value;
        longShotMultiplier = 1;
        closeShotPoints = 1;
        jumpShotPoints = 2;
        break;
      default:
        break;
    }
    exitRequested = false;
    skipResult = false;
    bestPlayerChosen = false;
    slowMotion = false;
    secondTapTimer = 0;
    firstTapTimer = 0;
    pressTime = 0;
    tutorialStepDone = false;
    pressedKey4 = false;
    pressedKey5 = false;
    pressedKey2 = false;
    pressedKey3 = false;
    normalShotDone = false;
    powerShotDone = false;
    tutorialShotResolved = false;
    passDone = false;
    jumpDone = false;
    tutorialDelay = -1;
    if (GameCanvas.gameMode() != 2) {
      this.opponentSkill = opponentSkill;
      tutorialStep = 8;
      tutorialDialog = false;
    } else {
      // -100 lowers the opponents' shot chance in onShotRelease by 100 * percent / 180, i.e. by 44
      // at the usual 80 percent.
      this.opponentSkill = -100;
      tutorialStep = 0;
      tutorialDialog = true;
      panelWidth = 170;
      panelHeight = 148;
      // The dialog's inner area leaves 8 pixels on each side and room for the title line.
      int innerWidth = panelWidth - 16;
      int innerHeight = panelHeight - (24 + textFont.lineHeight);
      dialogIcon = MathUtil.loadSprite(1792, -1, 1793, true);
      Rect bounds = MathUtil.obtainRect(GameCanvas.canvasWidth - innerWidth >> 1, (GameCanvas.canvasHeight - panelHeight >> 1) + 16 + textFont.lineHeight, innerWidth - dialogIcon.getBoundsWidth(), innerHeight - textFont.lineHeight);
      dialogPanel = new ItemList();
      dialogPanel.setup(textFont, GameCanvas.text(241), bounds, dialogIcon, 3, 4, 5, 1, false);
      MathUtil.releaseRect(bounds);
    }
    started = true;
    resetMatch();
    GameCanvas.musicState = 0;
  }

  /**
   * Returns the match to the tip-off. It clears clocks, meters and stats and lets each Frame
   * prepare its starter. It selects the user's starter, gives the ball to the home centre and sets
   * every player to a fixed spot. Then it closes overlays and places the camera. startMatch and
   * restart both call it.
   */
  private void resetMatch() throws IOException {
    shotClock = 24000;
    shotClockReset = 6;
    commentaryEndTime = -1;
    messageTimer = -1;
    powerMeterTimer = -1;
    gameOverTimer = -1;
    turnover = false;
    passTargetIndex = -1;
    directionMask = 0;
    fireUsed[0] = false;
    fireUsed[1] = false;
    speedScale[0] = 65536;
    speedScale[1] = 65536;
    fireMeter[0] = 0;
    fireMeter[1] = 0;
    comboPoints = 0;
    comboLevel = 0;
    powerPercent = 0;
    chargeStart = 0;
    Car[] starters = new Car[2];
    for (int team = 0; team < 2; team++) {
      starters[team] = sides[team].prepare(battleState, gameTime);
    }
    setPossession(-1);
    clockStopped = true;
    scored = false;
    for (int row = 0; row < 6; row++) {
      for (int col = 0; col < 6; col++) {
        stats[row][col] = 0;
      }
    }
    // The user controls his side's starter; selectedIndex is the lane index that matches it and
    // keeps its old value if none does.
    activeUnit = starters[playerSide];
    fireTeam = 0;
    display.addStat(GameCanvas.gameMode(), 0, 0, true);
    GameCanvas.applyMode(getMode());
    Frame team = getPlayerTeam();
    for (int i = 0; i < 3; i++) {
      if (activeUnit == team.laneFor(i)) {
        selectedIndex = i;
        break;
      }
    }
    // home team starts with the ball in the center player's hands
    Car center = sides[0].laneAt(1);
    // Positions are in world units. The guard and the forward stand on the side that their
    // reversed flag selects, and the three away players stand at fixed spots.
    battleState.setSideState(false, false, center, null);
    center.tryYield(battleState, gameTime, frameDeltaFixed);
    center.setPosition(-32768, -SLOPE_LIMIT - 8192);
    center.steering.setDesired(-32768, -SLOPE_LIMIT - 8192);
    Car guard;
    int guardX = (guard = sides[0].laneAt(0)).reversed ? -131072 : 131072;
    guard.setPosition(guardX, 0);
    guard.steering.setDesired(guardX, 0);
    guard.followingLeader = true;
    Car forward;
    int forwardX = (forward = sides[0].laneAt(2)).reversed ? 327680 : -327680;
    forward.setPosition(forwardX, -131072);
    forward.steering.setDesired(forwardX, -131072);
    forward.followingLeader = true;
    sides[1].laneAt(1).setPosition(393216, -131072);
    sides[1].laneAt(0).setPosition(0, 262144);
    sides[1].laneAt(2).setPosition(RIGHT_LIMIT + 327680, 262144);
    frameDeltaFixed = 0;
    // setOverlay(-1) also eases the camera, so the call right after it snaps the camera straight
    // onto the tip-off.
    setOverlay(-1);
    updateCamera(frameDeltaFixed, false);
    scheduleAmbient(MathUtil.currentTime(), true);
    GameCanvas.resetInput();
    pointScored = false;
    inputEnabled = true;
    restarting = false;
    // Starts the net sequence 5000 ms before the current game time.
    resetNet(gameTime - 5000);
  }

  /**
   * After a restart, moves the user's selection off whichever player inbounds the ball, stepping
   * selectedIndex down with wraparound (0 goes to 2). With selectGuard it keeps stepping until the
   * lane-0 player of the user's team is selected. Each step also moves passTargetIndex off the new
   * selection.
   */
  private void selectPlayer(Car homeInbounder, Car awayInbounder, boolean selectGuard) {
    Frame team = getPlayerTeam();
    Car inbounder;
    // If the inbounder on activeUnit's side is the user team's lane-0 player, the guard search is
    // dropped, since it would select the inbounder.
    if (selectGuard && (inbounder = activeUnit.side == 0 ? homeInbounder : awayInbounder) == team.laneAt(0)) {
      selectGuard = false;
    }
    while (true) {
      if (activeUnit == homeInbounder || activeUnit == awayInbounder) {
        if (--selectedIndex < 0) {
          selectedIndex = 2;
        }
        // The pass target moves down one lane (with wraparound) when it would equal the new
        // selection.
        if (passTargetIndex == selectedIndex && --passTargetIndex < 0) {
          passTargetIndex += 3;
        }
        activeUnit = getPlayerTeam().laneFor(selectedIndex);
      }
      if (!selectGuard) {
        return;
      }
      if (activeUnit == team.laneAt(0)) {
        return;
      }
      if (--selectedIndex < 0) {
        selectedIndex = 2;
      }
      activeUnit = getPlayerTeam().laneFor(selectedIndex);
    }
  }

  public final Car getPassTarget() {
    if (passTargetIndex > -1) {
      return getPlayerTeam().laneFor(passTargetIndex);
    }
    return null;
  }

  /**
   * False while any of the six players is in mode 12; passBall and the pass-target choice check
   * this.
   */
  public final boolean isPassAllowed() {
    for (int team = 0; team < 2; team++) {
      for (int i = 0; i < 3; i++) {
        if (sides[team].laneFor(i).mode == 12) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Passes only after the cooldown and while the user's team holds the ball. If a teammate holds
   * it, the pass goes to activeUnit, unless a mode-12 player blocks passing. If activeUnit holds
   * it, it goes to passTargetIndex, and holders in mode 6 or 8 keep their leader. Event 4 is
   * skipped only when the holder's steering is in state 3 with flag 0x20 set.
   */
  private void passBall() throws IOException {
    if (passCooldown > 0) {
      return;
    }
    Car holder;
    if ((holder = battleState.currentVehicle) != null && holder.side == activeUnit.side) {
      if (holder != activeUnit) {
        if (!isPassAllowed()) {
          return;
        }
        holder.setLeader(activeUnit);
      } else {
        if (passTargetIndex < 0) {
          return;
        }
        Car target = getPlayerTeam().laneFor(passTargetIndex);
        if (holder.mode != 6 && holder.mode != 8) {
          holder.setLeader(target);
        }
      }
      if (holder.steering.state != 3 || (holder.flags & 0x20) == 0) {
        holder.applyEvents(4, gameTime, true, null);
      }
    }
  }

  /**
   * Switches control to the teammate nearest the ball. Players in modes 11 to 13, those whose
   * steering is in state 3, and, when asked, the current player are skipped. If nobody qualifies,
   * control stays but clearSlowed has already run.
   */
  private void selectNearest(boolean excludeActive) {
    activeUnit.clearSlowed();
    Frame team = sides[activeUnit.side];
    Vec3 offset = MathUtil.obtain();
    int best = -1;
    int bestDistance = 0;
    // The basket direction is measured from the ball toward x = plus or minus LEFT_LIMIT, z = 0,
    // chosen by reversed.
    int basketX = activeUnit.reversed ? -LEFT_LIMIT : LEFT_LIMIT;
    int toBasketZ = -battleState.position.z;
    int toBasketX = basketX - battleState.position.x;
    for (int i = 0; i < 3; i++) {
      Car mate;
      if (((mate = team.laneFor(i)) != activeUnit || !excludeActive) && mate.steering.state != 3 && mate.mode != 13 && mate.mode != 12 && mate.mode != 11) {
        offset.subtract(mate.position, battleState.position);
        int distance = offset.magnitude();
        // players behind the ball count as farther away
        if (MathUtil.mulFix(toBasketZ, offset.z) + MathUtil.mulFix(toBasketX, offset.x) < 0) {
          // E.g. a mate 100000 away behind the ball counts as 400000, so a mate 300000 away on the
          // basket side wins.
          distance <<= 2;
        }
        if (best < 0 || distance < bestDistance) {
          bestDistance = distance;
          best = i;
        }
      }
    }
    if (best < 0) {
      MathUtil.release(offset);
      return;
    }
    selectedIndex = best;
    activeUnit = team.laneFor(selectedIndex);
    // The new player's name label shows for 1000 ms.
    highlightTimer = 1000;
    highlightIndex = activeUnit.lane;
    MathUtil.release(offset);
  }

  /**
   * Acts only when a team holds the ball and the user's player is on the other team: it sets
   * followingLeader and applies event 16.
   */
  public final void trySteal() throws IOException {
    if (possessionTeam == -1) {
      return;
    }
    if (activeUnit.side != possessionTeam) {
      activeUnit.followingLeader = true;
      activeUnit.applyEvents(16, gameTime, true, null);
    }
  }

  public final int getShotFrame(boolean power) {
    return commandMenu.getFrame(power);
  }

  public final int getShotDuration() {
    return commandMenu.getStateDuration();
  }

  /**
   * Sets up the shot meter when a shot starts, unless a shot state is already active. For the
   * user, chargeDuration is 500 + 4 * skill ms, times 1.25 on fire, at least 250, e.g. skill 50
   * gives 700 or 875. For any other shooter the power is decided at once. The chance is
   * (opponentSkill + skill) * percent / 180, where percent is 80, or 100 on fire; e.g. 60 + 60 at
   * 80 gives 53.
   */
  public final void onShotRelease(Car shooter) {
    if (!commandMenu.active) {
      autoShot = shooter != activeUnit;
      commandMenu.setState(2);
      if (shooter == activeUnit) {
        chargeDuration = 500 + shooter.profile.skill * 4;
        if (isOnFire(shooter.side)) {
          chargeDuration = chargeDuration * 125 / 100;
        }
        if (chargeDuration < 250) {
          chargeDuration = 250;
          return;
        }
      } else {
        int percent = 80;
        if (isOnFire(shooter.side)) {
          percent = 100;
        }
        int chance = (opponentSkill + shooter.profile.skill) * percent / 180;
        if (MathUtil.randomInt(100) < chance) {
          // A hit gives the Board.threshold power, and a miss gives 1.
          powerPercent = Board.threshold;
          return;
        }
        powerPercent = 1;
      }
    }
  }

  /**
   * A blocked shot enters state 3 with a full power value.
   */
  public final void onShotBlocked(Car shooter) {
    if (!commandMenu.active) {
      commandMenu.setState(3);
      powerPercent = 100;
    }
  }

  /**
   * Starts a shot when no shot state is active and the shooter is in mode 0 or 2. A full fire
   * meter, no fire yet and a shooter near the centre start fire mode instead. Otherwise state 1
   * (power) or 0 is set and event 131072 goes to the ball holder.
   */
  public final void shoot(Car shooter, boolean power) throws IOException {
    if (battleState.currentVehicle == null) {
      return;
    }
    // With tips on (setting 3), a shot by the user after holding the ball sets tipShot, which
    // keeps update from queueing tip 8.
    if (GameCanvas.getSetting(3) != 0 && !tipShown && shooter == activeUnit && tipHadBall) {
      tipShot = true;
    }
    if (!commandMenu.active && (shooter.mode == 0 || shooter.mode == 2)) {
      if (!isOnFire(shooter.side) && fireMeter[shooter.side] >= 50000 && shooter.isNearCenter()) {
        // fire mode: clear the lane and play the slow-motion dunk
        speedScale[shooter.side] = 81920;
        // Fire mode resets the meter and the combo, moves the shooter to the court centre and
        // stops the clock; endSlowMotion ends it.
        fireMeter[shooter.side] = 0;
        comboPoints = 0;
        shooter.setPosition(0, 0);
        shooter.updateTargetLine(false);
        shooter.applyEvents(4194304, gameTime, true, null);
        fireSprite.setSequence(0, gameTime);
        slowMotion = true;
        clockStopped = true;
        directionMask = 0;
        shotClock = 24000;
        for (int team = 0; team < 2; team++) {
          for (int i = 0; i < 3; i++) {
            // Others near the centre are pushed out to x plus or minus 119852 on their side with z
            // doubled, and opponents among them also fall.
            if (sides[team].laneFor(i) != shooter && sides[team].laneFor(i).isNearCenter()) {
              Vec3 position;
              (position = sides[team].laneFor(i).position).x = position.x < 0 ? -119852 : 119852;
              sides[team].laneFor(i).setPosition(position.x, position.z << 1);
              if (shooter.side != team) {
                sides[team].laneFor(i).fall(gameTime);
              }
            }
          }
        }
        GameCanvas.stopEffects();
        return;
      }
      int kind = power ? 1 : 0;
      commandMenu.setState(kind);
      battleState.currentVehicle.applyEvents(131072, gameTime, true, null);
    }
  }

  /**
   * The power meter is shown only while the user holds the ball and is not in mode 8; the message
   * text and points come from the current shot state.
   */
  public final void showShotMessage(int duration) {
    messageTimer = duration;
    if (battleState.currentVehicle == activeUnit && activeUnit.mode != 8) {
      powerMeterTimer = duration;
    } else {
      powerMeterTimer = -1;
    }
    messageTextId = commandMenu.getStateNameId();
    messagePoints = commandMenu.getNextState();
  }

  /**
   * A -1 result outside a looping state counts in stats column 5 of the holder's row. Results 0
   * and 1 (text 26 and 25) or a looping state show a 2000 ms message, and while on fire their
   * bonus is dropped. The rest goes into the combo. E.g. onBasket passes 2000 for a close shot, so
   * 25 of them fill 50000.
   */
  public final void onShotResult(int points, int result) {
    int gained = points;
    if (result == -1 && !commandMenu.isLooping() && battleState.currentVehicle != null) {
      int row = battleState.currentVehicle.side * 3 + battleState.currentVehicle.lane;
      stats[row][5]++;
    }
    if (result == 0 || result == 1 || commandMenu.isLooping()) {
      messageTimer = 2000;
      if (result == 0) {
        messageTextId = 26;
      } else if (result == 1) {
        messageTextId = 25;
      } else {
        showShotMessage(2000);
        messageTextId = commandMenu.getStateNameId();
      }
      messagePoints = gained;
      powerMeterTimer = -1;
      if (isOnFire(fireTeam)) {
        gained = 0;
      }
    }
    if (comboPoints < 50000) {
      comboPoints += gained;
      if (isOnFire(fireTeam)) {
        // On fire the combo caps at 18000, and comboLevel is combo / 6000, e.g. 12500 gives level
        // 2.
        if (comboPoints > MAX_METER) {
          comboPoints = MAX_METER;
        }
        comboLevel = comboPoints / (MAX_METER / 3);
      } else if (comboPoints > 50000) {
        comboPoints = 50000;
      }
    }
    clockStopped = false;
    // Mode-2 steps 4 and 5 finish once their normal or power shot is resolved here; step 6 only
    // marks the shot resolved, and update finishes it.
    if (tutorialStep == 4 && normalShotDone) {
      tutorialStepDone = true;
      return;
    }
    if (tutorialStep == 5 && powerShotDone) {
      tutorialStepDone = true;
      return;
    }
    if (tutorialStep == 6 && commandMenu.isLooping()) {
      tutorialShotResolved = true;
    }
  }

  public final void cancelShot() {
    commandMenu.stop();
    clockStopped = false;
  }

  public final boolean isAutoShot() {
    // In mode 2 every shot counts as automatic.
    if (getMode() == 2) {
      return true;
    }
    return autoShot;
  }

  public final boolean isOnFire(int team) {
    // No team (-1) is never on fire; otherwise fire means a speed scale above the normal 65536.
    if (team == -1) {
      return false;
    }
    if (speedScale[team] > 65536) {
      return true;
    }
    return false;
  }

  public final boolean isFireReady(int team) {
    if (team == -1) {
      return false;
    }
    if (fireMeter[team] >= 50000) {
      return true;
    }
    return false;
  }

  public final void resetNet(int time) {
    netSprite.setSequence(0, time);
  }

  /**
   * Ends fire mode's slow motion, restarts the clock and completes the current mode-2 step.
   */
  public final void endSlowMotion() {
    clockStopped = false;
    slowMotion = false;
    GameCanvas.stopEffects();
    directionMask = 0;
    tutorialStepDone = true;
  }

  private void clearDirections() {
    directionMask = 0;
  }

  /**
   * Switches to overlay next, where -1 closes. The labelled block prepares per-overlay assets, and
   * for 0, 1, 4 and 11 it opens a MainGameScreen and sets menuPending, so tick closes the overlay
   * when that screen closes. Breaking out of the block skips the menu part. Every path then
   * records the start time, stores next, clears held directions and eases the camera unless next
   * is 9.
   */
  public final void setOverlay(int next) throws IOException {
    prepare: {
      if (next == -1) {
        overlayActive = false;
        // When the overlay closes, music is set up again if nothing is playing or musicState is
        // -1.
        if (!GameCanvas.isPlaying() || GameCanvas.isPlaying() && GameCanvas.musicState == -1) {
          GameCanvas.musicState = 0;
          GameCanvas.setMusic(false);
        }
      } else {
        overlayActive = true;
        overlayInputTime = MathUtil.currentTime();
        switch (next) {
          case 0:
          case 4:
          case 11:
            break;
          case 1:
            // Remembers the overlay underneath, so overlayKeyPressed can return to it.
            previousOverlay = overlay;
            break;
          case 2:
            overlayTitleId = 85;
            panelWidth = 340;
            panelHeight = 148;
            if (panelTop == null) {
              panelTop = MathUtil.loadImage(1795, false);
            }
            if (panelHeader == null) {
              panelHeader = MathUtil.loadImage(1796, false);
            }
            if (mvpImage == null) {
              mvpImage = MathUtil.loadImage(261, false);
            }
            break prepare;
          case 3:
            {
              overlayTitleId = 84;
              panelWidth = GameCanvas.canvasWidth << 1;
              panelHeight = (homeLogo.getHeight() << 1) + 30;
              // Energy is the score shown by the HUD; a tie counts as an away win. In mode 1 the
              // result is reported to the board here, once per entry into the overlay.
              boolean homeWon = sides[0].energy > sides[1].energy;
              sides[0].finished = homeWon;
              sides[1].finished = !homeWon;
              int mode;
              if ((mode = GameCanvas.gameMode()) == 1) {
                if (homeWon) {
                  gameContext.onHomeWin();
                } else {
                  gameContext.onHomeLoss();
                }
              }
              if (panelTop == null) {
                panelTop = MathUtil.loadImage(1795, false);
              }
              if (panelHeader == null) {
                panelHeader = MathUtil.loadImage(1796, false);
              }
              if (footerImage == null) {
                footerImage = MathUtil.loadImage(1537, false);
              }
              if (footerImage == null) {
                footerImage = MathUtil.loadImage(1537, false);
              }
              MathUtil.playTrack(Board.getResultTrack(GameCanvas.gameMode()));
              break prepare;
            }
          case 8:
            {
              MainGameScreen menu = new MainGameScreen(display, gameContext);
              int page = -1;
              // Tips 0, 1, 3, 4, 7, 8 and 9 open a help page. Any other tip closes the overlay at
              // once.
              switch (currentTip) {
                case 0:
                  page = 32768;
                  break;
                case 1:
                  page = 32800;
                  break;
                case 3:
                  page = 32832;
                  break;
                case 4:
                  page = 32864;
                  break;
                case 7:
                  page = 32896;
                  break;
                case 8:
                  page = 32928;
                  break;
                case 9:
                  page = 32960;
                  break;
                default:
                  break;
              }
              if (page != -1) {
                menu.enterScreen(page, true);
                GameCanvas.showScreen(menu);
              } else {
                setOverlay(-1);
              }
              menu.popup = this;
              break prepare;
            }
          default:
            break prepare;
        }
        MainGameScreen menu = new MainGameScreen(display, gameContext);
        // Overlays 4 and 11 enter their page before showing the screen, while 0 and 1 show it
        // first and then enter page 8352. Overlay 11 returns to the result panel (2 or 3) when
        // that is what it covered.
        if (next != 0 && next != 1) {
          menuPending = true;
          if (next == 11) {
            menu.enterScreen(40960, true);
            if (overlay == 2 || overlay == 3) {
              menu.returnScreen = overlay;
            }
          } else {
            menu.enterScreen(24576, true);
          }
          GameCanvas.showScreen(menu);
        } else {
          menuPending = true;
          GameCanvas.showScreen(menu);
          if (next == 11) {
            menu.enterScreen(40960, true);
            if (overlay == 2 || overlay == 3) {
              menu.returnScreen = overlay;
            }
          } else {
            menu.enterScreen(8352, true);
          }
        }
        menu.popup = this;
      }
    }
    overlayStartTime = MathUtil.currentTime();
    overlay = next;
    clearDirections();
    // Overlay 9 leaves the camera where it is.
    if (overlay != 9) {
      updateCamera(frameDeltaFixed, true);
    }
  }

  /**
   * Routes a key press. While loading, actions 2 and 3 scroll the tip panel and ask for a redraw.
   * With an overlay up the key goes to overlayKeyPressed. Action 13 opens the pause overlay unless
   * a dialog is showing. Game keys are ignored during slow motion.
   */
  public final boolean keyPressed(int keyCode, int action, boolean handled) throws IOException {
    boolean result = handled;
    if (loading) {
      if (action == 2) {
        if (!introPanel.isAtStart()) {
          introPanel.scrollUp();
          loadingRedraw = true;
        }
      } else if (action == 3 && !introPanel.isAtEnd()) {
        introPanel.scrollDown();
        loadingRedraw = true;
      }
      return true;
    }
    if (overlayActive) {
      return overlayKeyPressed(action, result);
    }
    if (action == 13 && !tutorialDialog) {
      result = true;
      if (!overlayActive) {
        setOverlay(0);
      } else {
        setOverlay(-1);
      }
    } else if (!slowMotion) {
      return gameKeyPressed(action);
    }
    return result;
  }

  /**
   * Keys within 300 ms of opening an overlay are ignored, except on the tip page 8, so a key
   * pressed just as it opens does not also dismiss it. The end of a match runs 3 (score), then 2
   * (best player), then 4, or straight to exit in mode 1.
   */
  public final boolean overlayKeyPressed(int action, boolean handled) throws IOException {
    boolean result = handled;
    switch (overlay) {
      case 0:
      case 1:
      case 4:
      case 11:
        if (MathUtil.currentTime() - overlayInputTime < 300) {
          break;
        }
        switch (action) {
          case 1:
          case 14:
          case 15:
            if (overlay == 4 && action == 15) {
              return result;
            }
            break;
          // Action 13 or 16 returns from overlay 1 to the overlay beneath and closes 0 and 11;
          // overlay 4 does not react.
          case 13:
          case 16:
            if (overlay == 4) {
              if (action == 16) {
                return result;
              }
              break;
            }
            if (overlay == 4) {
              setOverlay(1);
              break;
            }
            if (overlay == 1) {
              setOverlay(previousOverlay);
              break;
            }
            setOverlay(-1);
            break;
          default:
            break;
        }
        break;
      case 2:
        if (MathUtil.currentTime() - overlayInputTime < 300) {
          break;
        }
        switch (action) {
          case 1:
          case 13:
          case 14:
          case 15:
            if (GameCanvas.gameMode() != 1) {
              setOverlay(4);
              break;
            }
            setOverlay(-1);
            exitRequested = true;
            break;
          default:
            break;
        }
        break;
      case 3:
        if (MathUtil.currentTime() - overlayInputTime < 300) {
          break;
        }
        switch (action) {
          case 1:
          case 13:
          case 14:
          case 15:
            setOverlay(2);
            break;
          default:
            break;
        }
        break;
      case 8:
        switch (action) {
          case 1:
          case 13:
          case 14:
            setOverlay(-1);
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    return result;
  }

  /**
   * Returns its argument unchanged; keyReleased passes the handled flag through it while an
   * overlay is up.
   */
  public static boolean passThrough(boolean value) {
    return value;
  }

  /**
   * In-play key handling. While a dialog shows, 2 and 3 scroll it, and 1, 13 or 14 dismiss it: in
   * step 0 the ball is passed to the user if he lacks it, and after step 8 the match exits.
   * Otherwise 1 and 14 start a timed press or a pass, 2 to 5 set direction bits, and double taps
   * of 4 or 5 shoot.
   */
  public final boolean gameKeyPressed(int action) throws IOException {
    if (tutorialDialog) {
      if (dialogPanel.canScroll()) {
        switch (action) {
          case 2:
            dialogPanel.scrollUp();
            break;
          case 3:
            dialogPanel.scrollDown();
            break;
          default:
            break;
        }
      }
      if (action == 13 || action == 14 || action == 1) {
        tutorialDialog = false;
        if (tutorialStep == 0 && battleState.currentVehicle != activeUnit) {
          passBall();
        } else if (tutorialStep == 8) {
          exitRequested = true;
        }
      }
      return true;
    }
    Car holder = battleState.currentVehicle;
    switch (action) {
      case 1:
      case 14:
        // The action key does nothing during a restart or before step 1.
        if (restarting || tutorialStep < 1) {
          break;
        }
        if (holder == activeUnit) {
          if (!inputEnabled) {
            break;
          }
          // With a full fire meter near the centre the action key starts fire mode, from step 7
          // onward.
          if (holder.mode != 6 && holder.mode != 8 && isFireReady(activeUnit.side) && activeUnit.isNearCenter()) {
            if (tutorialStep >= 7) {
              shoot(activeUnit, false);
              activeUnit.followingLeader = true;
            }
            break;
          }
          activeUnit.followingLeader = true;
          pressTime = gameTime;
          break;
        }
        // When a teammate holds the ball and his steering is in state 3, pressing asks for the
        // pass.
        if (holder != null && holder.side == activeUnit.side && holder.steering.state == 3) {
          inputEnabled = true;
          passBall();
          break;
        }
        if (!inputEnabled) {
          break;
        }
        activeUnit.followingLeader = true;
        pressTime = gameTime;
        break;
      case 2:
        if (restarting) {
          break;
        }
        pressedKey2 = true;
        handleDirection(4, true);
        break;
      case 3:
        if (restarting) {
          break;
        }
        pressedKey3 = true;
        handleDirection(8, true);
        break;
      case 4:
        if (restarting) {
          break;
        }
        // a second tap within 300 ms triggers a shot or a jump
        if (firstTapTimer > 0) {
          // Outside mode 2, or in its step 4, the second tap shoots when the user holds the ball
          // and otherwise slows him; step 5 does the same for action 5 with a power shot.
          if (getMode() != 2 || tutorialStep == 4) {
            if (battleState.currentVehicle == activeUnit) {
              shoot(activeUnit, false);
              normalShotDone = true;
            } else {
              activeUnit.setSlowed();
            }
          }
        } else {
          firstTapTimer = 300;
        }
        pressedKey4 = true;
        handleDirection(1, true);
        break;
      case 5:
        if (restarting) {
          break;
        }
        if (secondTapTimer > 0) {
          if (getMode() != 2 || tutorialStep == 5) {
            if (battleState.currentVehicle == activeUnit) {
              shoot(activeUnit, true);
              powerShotDone = true;
            } else {
              activeUnit.setSlowed();
            }
          }
        } else {
          secondTapTimer = 300;
        }
        pressedKey5 = true;
        handleDirection(2, true);
        break;
      default:
        break;
    }
    // Step 0 finishes once all four direction actions have been pressed at least once.
    if (tutorialStep == 0 && pressedKey4 && pressedKey5 && pressedKey2 && pressedKey3) {
      tutorialStepDone = true;
    }
    return true;
  }

  /**
   * Releases are swallowed during loading and slow motion. With an overlay the handled flag is
   * returned unchanged, and action 13 is consumed.
   */
  public final boolean keyReleased(int keyCode, int action, boolean handled) throws IOException {
    boolean result = handled;
    if (!loading && !slowMotion) {
      if (overlayActive) {
        return passThrough(result);
      }
      if (action == 13) {
        return true;
      }
      return gameKeyReleased(action, result);
    }
    return true;
  }

  /**
   * Resolves the press begun in gameKeyPressed by how long it was held, then clears pressTime.
   * Releasing 2 to 5 clears their direction bits, and 4 and 5 from step 3 on also call
   * clearSlowed.
   */
  public final boolean gameKeyReleased(int action, boolean handled) throws IOException {
    boolean result = handled;
    switch (action) {
      case 1:
      case 14:
        if (restarting || tutorialStep < 1) {
          break;
        }
        if (battleState.currentVehicle == activeUnit) {
          if (tutorialStep >= 1) {
            chargeStart = 0;
            // A charge at or below Board.weakShotValue turns the shot into an automatic one.
            if (powerPercent <= Board.weakShotValue) {
              autoShot = true;
            }
            if (activeUnit.mode != 11) {
              // a short press passes, a long press jumps
              if (gameTime - pressTime <= 500) {
                // In mode 2 a pass happens only in step 1, before the first pass. A teammate in
                // mode 8 becomes the target first.
                if (getMode() != 2 || tutorialStep == 1 && !passDone) {
                  for (int i = 0; i < 3; i++) {
                    Car mate;
                    if ((mate = sides[activeUnit.side].laneFor(i)).mode == 8) {
                      passTargetIndex = i;
                      break;
                    }
                  }
                  if (activeUnit.mode != 15) {
                    passBall();
                  }
                  passDone = true;
                }
              } else if ((getMode() != 2 || tutorialStep == 2) && !jumpDone) {
                activeUnit.applyEvents(1, gameTime, false, null);
                jumpDone = true;
              }
            }
          }
        } else if (gameTime - pressTime <= 500) {
          if (battleState.currentVehicle != null) {
            // Against a holder in mode 4, 6 or 8 the user plans an intercept. Otherwise he tries a
            // steal when closer than the holder (from step 3), or switches to the teammate nearest
            // the ball.
            if (battleState.currentVehicle.mode != 4 && battleState.currentVehicle.mode != 6 && battleState.currentVehicle.mode != 8) {
              if (activeUnit.isCloserThan(battleState.currentVehicle)) {
                if (tutorialStep >= 3) {
                  trySteal();
                }
              } else {
                selectNearest(false);
              }
            } else if (getMode() != 2) {
              activeUnit.steering.planIntercept(true);
              activeUnit.applyEvents(8, gameTime, true, null);
            }
          } else if (getMode() != 2) {
            // With the ball loose, control switches to the nearest teammate unless the ball is in
            // state 0 or 4, or in state 1 from a last holder in mode 8. In those cases the user
            // intercepts.
            if (battleState.state != 0 && battleState.state != 4 && (battleState.lastVehicle == null || battleState.lastVehicle.mode != 8 || battleState.state != 1)) {
              selectNearest(false);
            } else {
              activeUnit.steering.planIntercept(true);
              activeUnit.applyEvents(8, gameTime, true, null);
            }
          }
        }
        pressTime = 0;
        break;
      case 2:
        handleDirection(4, false);
        break;
      case 3:
        handleDirection(8, false);
        break;
      case 4:
        handleDirection(1, false);
        if (restarting || tutorialStep < 3) {
          break;
        }
        activeUnit.clearSlowed();
        break;
      case 5:
        handleDirection(2, false);
        if (restarting || tutorialStep < 3) {
          break;
        }
        activeUnit.clearSlowed();
        break;
      default:
        break;
    }
    return result;
  }

  /**
   * Frame entry point. It first handles a closed menu from setOverlay, applying a pending restart
   * before closing the overlay. It then measures the frame delta, opens queued tips and runs
   * overlay timers. The exit request follows, and a frame with no overlay simulates through
   * update.
   */
  public final boolean tick(int now) throws IOException {
    if (overlayActive && menuPending && GameCanvas.isScreenClosed()) {
      if (GameCanvas.isRestartRequested()) {
        restart(now);
        GameCanvas.restart(false);
      }
      setOverlay(-1);
      menuPending = false;
    }
    if (loading) {
      return true;
    }
    // Capped at 150 ms, so a stall advances the match by at most 150, e.g. a 400 ms gap counts as
    // 150.
    frameDelta = Math.min(now - lastTickTime, 150);
    lastTickTime = now;
    // About 66 fixed-point units per millisecond, e.g. 16 ms gives 1056.
    frameDeltaFixed = MathUtil.mulFix(MathUtil.toFixed(frameDelta), 66);
    if (!overlayActive || overlay != 8) {
      showPendingTips();
    }
    if (overlayActive) {
      switch (overlay) {
        case 2:
          // Best player, chosen once: the winner's rows (0 to 2 home, 3 to 5 away) are scored as
          // 10 times columns 0 to 2 plus columns 3 to 5, and the first row wins ties. E.g. 2 long
          // shots, 3 other baskets, 9 points and 1 block give 20 + 30 + 90 + 1 = 141.
          if (!bestPlayerChosen) {
            bestPlayerChosen = true;
            int homeWon = sides[0].energy > sides[1].energy ? 1 : 0;
            int bestScore = -1;
            for (int row = homeWon != 0 ? 0 : 3; row < (homeWon != 0 ? 3 : 6); row++) {
              int score = 0;
              for (int col = 0; col < 6; col++) {
                if (col > 2) {
                  score += stats[row][col];
                } else {
                  score += stats[row][col] * 10;
                }
              }
              if (score > bestScore) {
                bestScore = score;
                bestPlayer = row;
              }
            }
          }
          break;
        case 6:
          {
            int elapsed;
            // After 800 ms the queued overlay is entered once, so its setup runs. The camera is
            // placed and overlay 7 plays the second half, then 7 enters nextOverlay after another
            // 800 ms.
            if ((elapsed = MathUtil.currentTime() - overlayStartTime) >= 800) {
              nextOverlay = queuedOverlay;
              queuedOverlay = -1;
              setOverlay(nextOverlay);
              updateCamera(0, false);
              setOverlay(7);
            }
            break;
          }
        case 7:
          {
            int elapsed;
            if ((elapsed = MathUtil.currentTime() - overlayStartTime) >= 800) {
              setOverlay(nextOverlay);
            }
            break;
          }
        default:
          break;
      }
      return true;
    }
    // Exit: stops audio and opens the result page in mode 1 (28832 won, 28736 lost) unless
    // skipResult is set, otherwise page 8192, then releases this screen. The win flag is the one
    // overlay 3 set on the player's side.
    if (exitRequested) {
      int mode = GameCanvas.gameMode();
      boolean won = sides[playerSide].finished;
      GameCanvas.stopSounds();
      GameCanvas.releaseSounds();
      GameCanvas.setMusic(false);
      GameCanvas.musicState = -1;
      MainGameScreen menu = new MainGameScreen(display, gameContext);
      if (mode == 1 && !skipResult) {
        if (won) {
          menu.enterScreen(28832, false);
        } else {
          menu.enterScreen(28736, false);
        }
      } else {
        menu.enterScreen(8192, false);
      }
      GameCanvas.showScreen(menu);
      release();
      return true;
    }
    if (!overlayActive) {
      update();
    }
    return true;
  }

  /**
   * Draws one digit frame and returns its width plus 1.
   */
  private static int drawDigit(Painter gfx, Sprite digits, int digit, int x, int y) {
    int frame = digit;
    digits.drawFrame(gfx, x, y, frame);
    return digits.getFrameWidth(frame) + 1;
  }

  /**
   * Sums frame widths with no spacing, the same advance drawNumber uses; each character must be
   * '0' to '9', since its frame index is the character minus '0'.
   */
  private static int numberWidth(Sprite digits, String text) {
    if (text == null) {
      return 0;
    }
    int length = text.length();
    int width = 0;
    for (int i = 0; i < length; i++) {
      width += digits.getFrameWidth(text.charAt(i) - 48);
    }
    return width;
  }

  private void drawNumber(Painter gfx, Sprite digits, String text, int x, int y) {
    if (text == null) {
      return;
    }
    int length = text.length();
    for (int i = 0; i < length; i++) {
      int digit = text.charAt(i) - 48;
      drawDigit(gfx, digits, digit, x, y);
      x += digits.getFrameWidth(digit);
    }
  }

  /**
   * Draws the centred panel. While a dialog is showing it draws the step dialog (title, body and
   * dismiss hint) and returns, whatever kind is. Otherwise kind 2 is the best-player page and 3
   * the final score page.
   */
  private void drawPanel(Painter gfx, int kind) {
    tmpRect.set(0, 0, panelWidth, panelHeight);
    tmpRect.x = GameCanvas.canvasWidth - tmpRect.width >> 1;
    tmpRect.y = GameCanvas.canvasHeight - tmpRect.height >> 1;
    if (tutorialDialog) {
      int top = tmpRect.y + 8;
      Rect box;
      (box = MathUtil.borrowRect()).set(dialogPanel.bounds);
      if (dialogPanel.canScroll()) {
        box.width += dialogIcon.getBoundsWidth();
      }
      box.y = top;
      // The box grows to cover the title line above the text and the hint line below it.
      box.height = box.height + top + textFont.lineHeight;
      box.inflate(-1, -1);
      gfx.fillFrame(box, -7767721, -7064020);
      box.inflate(-1, -1);
      gfx.drawRect(box, -1);
      gfx.drawLine(box.x + 1, box.y + box.height, box.x + box.width, box.y + box.height, -11382209);
      gfx.drawLine(box.x + box.width, box.y, box.x + box.width, box.y + box.height, -11382209);
      // Step titles are text 232 + tutorialStep.
      titleText = GameCanvas.text(232 + tutorialStep);
      int titleWidth = textFont.textWidth(titleText);
      int titleX = GameCanvas.canvasWidth - titleWidth >> 1;
      textFont.drawText(gfx, titleText, titleX, top);
      textFont.drawText(gfx, GameCanvas.text(154), box.x + ((box.width >> 1) - (textFont.textWidth(GameCanvas.text(154)) >> 1)), box.y + (box.height - textFont.lineHeight));
      dialogPanel.paint(gfx);
      MathUtil.releaseRect(box);
      return;
    }
    // Result panels first cover the whole canvas in a flat colour.
    if (kind == 2 || kind == 3) {
      Rect screen;
      (screen = MathUtil.obtainRect(0, 0, 0, 0)).set(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
      gfx.fillRect(screen, -4223691);
      MathUtil.releaseRect(screen);
    }
    gfx.drawImage(panelTop, GameCanvas.canvasWidth - panelTop.getWidth() >> 1, 0);
    gfx.drawImage(panelHeader, 0, panelTop.getHeight());
    if (overlayTitleId != -1) {
      titleText = GameCanvas.text(overlayTitleId);
      int titleWidth = titleFont.textWidth(titleText);
      int titleX = GameCanvas.canvasWidth - titleWidth >> 1;
      titleFont.drawText(gfx, titleText, titleX, panelTop.getHeight() + ((panelHeader.getHeight() >> 1) - (titleFont.lineHeight >> 1)) - 1);
    }
    switch (kind) {
      case 2:
        {
          nameText = MainGameScreen.buildLabel(sides[bestPlayer / 3].laneFor(bestPlayer % 3).profile, GameCanvas.canvasWidth - 16, textFont);
          int nameWidth = headlineFont.textWidth(nameText);
          int nameY = panelTop.getHeight() + headlineFont.lineHeight + (headlineFont.lineHeight >> 1);
          int nameX = GameCanvas.canvasWidth - nameWidth >> 1;
          headlineFont.drawText(gfx, nameText, nameX, nameY);
          tmpRect.y = (GameCanvas.canvasHeight >> 1) - 20;
          tmpRect.height = mvpImage.getHeight() - 20;
          gfx.fillRect(tmpRect, -7064020);
          gfx.drawLine(tmpRect.x + tmpRect.width, tmpRect.y + 1, tmpRect.x + tmpRect.width, tmpRect.y + tmpRect.height, -11382209);
          gfx.drawLine(tmpRect.x + 1, tmpRect.y + tmpRect.height, tmpRect.x + tmpRect.width, tmpRect.y + tmpRect.height, -11382209);
          gfx.drawImage(mvpImage, (GameCanvas.canvasWidth >> 1) - (mvpImage.getWidth() + 5), tmpRect.y - (mvpImage.getHeight() - tmpRect.height >> 1));
          // order the stat columns by value, highest first
          int[] order = new int[6];
          for (int i = 0; i < 6; i++) {
            order[i] = -1;
          }
          // Each stat's slot starts at 6 minus the count of columns it ties or beats, and ties
          // probe forward to a free slot. E.g. with {3, 0, 5, 0, 0, 0}, stat 2 goes to slot 0,
          // stat 0 to slot 1, and the four zeros fill slots 2 to 5 in order.
          for (int stat = 0; stat < 6; stat++) {
            int value = stats[bestPlayer][stat];
            int slot = 6;
            for (int other = 0; other < 6; other++) {
              if (value >= stats[bestPlayer][other]) {
                slot--;
              }
            }
            for (; order[slot] != -1; slot++) {}
            order[slot] = stat;
          }
          int labelX = (GameCanvas.canvasWidth >> 1) + 5;
          int valueRight = GameCanvas.canvasWidth - 10;
          int gap = tmpRect.height - (10 + textFont.lineHeight * 3) >> 1;
          int rowY = tmpRect.y + 5;
          // Only the top three stats are listed, with labels taken from text 50 + column.
          for (int row = 0; row < 3; row++) {
            textFont.drawText(gfx, GameCanvas.text(50 + order[row]), labelX, rowY);
            String number = Integer.toString(stats[bestPlayer][order[row]]);
            Text value = new Text(number);
            textFont.drawText(gfx, value, valueRight - textFont.textWidth(value), rowY);
            rowY += textFont.lineHeight + gap;
          }
          drawFooter(gfx);
          return;
        }
      case 3:
        {
          gfx.fillRect(tmpRect, -7064020);
          gfx.drawLine(tmpRect.x + tmpRect.width, tmpRect.y + 1, tmpRect.x + tmpRect.width, tmpRect.y + tmpRect.height, -11382209);
          gfx.drawLine(tmpRect.x + 1, tmpRect.y + tmpRect.height, tmpRect.x + tmpRect.width, tmpRect.y + tmpRect.height, -11382209);
          // Home on the upper row and away below, each with logo, name and right-aligned score.
          int homeTop = tmpRect.y + 10;
          gfx.drawImage(homeLogo, 8, homeTop);
          textFont.drawText(gfx, sides[0].cell.name, 8 + homeLogo.getWidth() + 1, homeTop + (textFont.lineHeight >> 1));
          String homeScore = Integer.toString(sides[0].energy);
          int homeWidth = numberWidth(scoreDigits, homeScore);
          int homeX = GameCanvas.canvasWidth - homeWidth - 8;
          drawNumber(gfx, scoreDigits, homeScore, homeX, homeTop + (awayLogo.getHeight() - scoreDigits.getFrameHeight(0) >> 1));
          int awayTop = homeTop + (awayLogo.getHeight() + 10);
          gfx.drawImage(awayLogo, 8, awayTop);
          textFont.drawText(gfx, sides[1].cell.name, 8 + awayLogo.getWidth() + 1, awayTop + (textFont.lineHeight >> 1));
          String awayScore = Integer.toString(sides[1].energy);
          int awayWidth = numberWidth(scoreDigits, awayScore);
          int awayX = GameCanvas.canvasWidth - awayWidth - 8;
          int awayY = awayTop + (homeLogo.getHeight() - scoreDigits.getFrameHeight(0) >> 1);
          drawNumber(gfx, scoreDigits, awayScore, awayX, awayY);
          drawFooter(gfx);
          break;
        }
      default:
        break;
    }
  }

  /**
   * Draws the footer image and its centred text on a band at the canvas bottom.
   */
  private void drawFooter(Painter gfx) {
    int textY = (footerImage.getHeight() >> 1) - (textFont.lineHeight >> 1);
    int textX = (footerImage.getWidth() >> 1) - (textFont.textWidth(GameCanvas.text(231)) >> 1);
    Rect band = MathUtil.borrowRect();
    // This simplifies to the footer height plus 1, so the band runs from 6 pixels above the footer
    // to past the canvas bottom.
    int bottom = GameCanvas.canvasHeight - (GameCanvas.canvasHeight - footerImage.getHeight() - 1);
    band.set(0, GameCanvas.canvasHeight - footerImage.getHeight() - 1 - 5, GameCanvas.canvasWidth, footerImage.getHeight() + 5 + bottom);
    gfx.fillRect(band, -4223691);
    gfx.drawImage(footerImage, 3, GameCanvas.canvasHeight - footerImage.getHeight() - 1);
    textFont.drawText(gfx, GameCanvas.text(231), 4 + textX - 1, GameCanvas.canvasHeight - footerImage.getHeight() - 1 + textY);
    MathUtil.releaseRect(band);
  }

  /**
   * Builds the "F.Lastname" label (firstName must not be empty) and writes its top-left to out.
   * The label is centred over an arrow-sized box at point, kept inside the canvas horizontally and
   * no higher than 4 pixels below the HUD image.
   */
  private Text layoutLabel(Car player, int frame, Point2 point, int[] out) {
    int screenX = MathUtil.toInt(point.x);
    int screenY = MathUtil.toInt(point.y);
    int x = screenX;
    int y = screenY;
    int lineHeight = textFont.lineHeight;
    String name = new StringBuffer().append(player.profile.firstName.substring(0, 1).toString()).append(".").append(player.profile.lastName.toString())
        .toString();
    Text label = new Text(name);
    int arrowFrame = frame;
    int arrowHeight = arrowSprite.getFrameHeight(arrowFrame);
    int arrowWidth = arrowSprite.getFrameWidth(arrowFrame);
    int labelWidth = textFont.textWidth(label);
    int offset = arrowWidth - labelWidth >> 1;
    int left;
    // The box's left edge is 0 when the arrow would cross the left edge, flush right when it
    // reaches the view width, and centred on the point otherwise.
    if (x >= 0 && x - (arrowWidth >> 1) >= 0) {
      if (x + arrowWidth >= viewRect.width) {
        left = GameCanvas.canvasWidth - arrowWidth;
      } else {
        left = screenX - (arrowSprite.getFrameWidth(arrowFrame) >> 1);
      }
    } else {
      left = 0;
    }
    if (left + offset < 0) {
      offset = -left;
    } else if (left + offset + labelWidth > GameCanvas.canvasWidth) {
      offset -= left + offset + labelWidth - GameCanvas.canvasWidth;
    }
    // Only screenY is moved for the vertical checks; the label sits one line above it.
    if (y - lineHeight < 0) {
      screenY = lineHeight;
    } else if (y + arrowHeight >= GameCanvas.canvasHeight) {
      screenY = GameCanvas.canvasHeight - arrowHeight;
    }
    int minY = hudImage.getHeight() + 4;
    int labelX = left + offset;
    int labelY = screenY - lineHeight;
    out[0] = labelX;
    out[1] = labelY;
    if (out[1] < minY) {
      out[1] = minY;
    }
    return label;
  }

  /**
   * Draws the edge arrow for an off-screen point already clamped to the canvas. Each axis is
   * normalised by half the canvas and the larger one wins: frame 1 right, 3 left, 2 below and 0
   * above the centre. Bit 3 of gameTime moves it by one pixel every 8 ms.
   */
  private void drawArrow(Painter gfx, Point2 point) {
    int x = MathUtil.toInt(point.x);
    int y = MathUtil.toInt(point.y);
    int dirX = MathUtil.toFixed(x - (GameCanvas.canvasWidth >> 1)) / (GameCanvas.canvasWidth >> 1);
    int dirY = MathUtil.toFixed(y - (GameCanvas.canvasHeight >> 1)) / (GameCanvas.canvasHeight >> 1);
    int bob = gameTime >> 3 & 1;
    int frame;
    int arrowX;
    int arrowY;
    if (Math.abs(dirX) > Math.abs(dirY)) {
      if (dirX > 0) {
        frame = 1;
        arrowX = x - (arrowSprite.getFrameWidth(1) - bob);
      } else {
        frame = 3;
        arrowX = x + bob;
      }
      if ((arrowY = y - (arrowSprite.getFrameHeight(frame) >> 1)) > GameCanvas.canvasHeight - arrowSprite.getFrameHeight(frame)) {
        arrowY = GameCanvas.canvasHeight - arrowSprite.getFrameHeight(frame);
      }
    } else {
      if (dirY > 0) {
        frame = 2;
        arrowY = y - (arrowSprite.getFrameHeight(2) - bob);
      } else {
        frame = 0;
        arrowY = y + bob;
      }
      if ((arrowX = x - (arrowSprite.getFrameWidth(frame) >> 1)) > GameCanvas.canvasWidth - arrowSprite.getFrameWidth(frame)) {
        arrowX = GameCanvas.canvasWidth - arrowSprite.getFrameWidth(frame);
      }
    }
    arrowSprite.drawFrame(gfx, arrowX, arrowY, frame);
  }

  /**
   * Draws the letterbox during slow motion and nothing else. Otherwise it draws pass markers, name
   * labels and the off-screen arrow, then, clipped to the HUD band, the HUD, logos, fire and combo
   * bars, scores, combo icon, power meter and message. The shot clock and commentary come last. It
   * also changes fire state and powerMeterTimer, so it runs once per painted frame.
   */
  private void drawHud(Painter gfx) {
    if (slowMotion) {
      // letterbox bars during the fire dunk
      Rect top = MathUtil.obtainRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight >> 3);
      Rect bottom = MathUtil.obtainRect(0, GameCanvas.canvasHeight - (GameCanvas.canvasHeight >> 3), GameCanvas.canvasWidth, GameCanvas.canvasHeight >> 3);
      gfx.fillRect(top, -16777216);
      gfx.fillRect(bottom, -16777216);
      MathUtil.releaseRects(2);
      return;
    }
    if (activeUnit == battleState.currentVehicle) {
      for (int i = 0; i < 3; i++) {
        Car mate;
        if ((mate = sides[activeUnit.side].laneFor(i)).mode == 8 && mate != activeUnit && mate.onApex) {
          vecBuffer.set(mate.position);
          // Pass markers float 131072 world units above the mate's speed value, which is used here
          // as the height.
          vecBuffer.y = mate.speed + 131072;
          if (!toScreen(vecBuffer, pointBuffer)) {
            toScreenClamped(vecBuffer, pointBuffer);
          }
          labelText = layoutLabel(mate, 0, pointBuffer, labelPos);
          gfx.drawImage(passMarker, labelPos[0] - 1, labelPos[1] - 1);
          vecBuffer.set(activeUnit.position);
          vecBuffer.y = activeUnit.speed + 131072;
          if (!toScreen(vecBuffer, pointBuffer)) {
            toScreenClamped(vecBuffer, pointBuffer);
          }
          labelText = layoutLabel(mate, 0, pointBuffer, labelPos);
          gfx.drawImage(passMarker, labelPos[0] - 1, labelPos[1] - 1);
          break;
        }
      }
    }
    if (highlightTimer > 0) {
      drawPlayerLabel(gfx, sides[activeUnit.side].laneFor(highlightIndex));
    }
    if (opponentHighlightTimer > 0) {
      drawPlayerLabel(gfx, sides[playerSide == 0 ? 1 : 0].laneFor(opponentHighlightIndex));
    }
    if (activeUnit != null) {
      Vec3 headPos = MathUtil.obtain();
      activeUnit.writePosition(headPos);
      headPos.y = activeUnit.speed + activeUnit.profile.height;
      if (!toScreen(headPos, pointBuffer)) {
        if (toScreenClamped(headPos, pointBuffer)) {
          drawArrow(gfx, pointBuffer);
        } else {
          pointBuffer.set(MathUtil.toFixed(GameCanvas.canvasWidth) >> 1, MathUtil.toFixed(GameCanvas.canvasHeight));
          drawArrow(gfx, pointBuffer);
        }
      }
      MathUtil.release(headPos);
    }
    this.tmpRect.set(hudX, 0, hudImage.getWidth(), hudHeight);
    gfx.save();
    if (gfx.setClip(this.tmpRect)) {
      gfx.drawImage(hudImage, hudX, hudY);
      int[] barX = {29, 97};
      gfx.drawImage(homeLogo, hudX + 0, hudY + 0);
      gfx.drawImage(awayLogo, awayLogoX - 0, hudY + 0);
      // While a team holds the ball, any 81920 fire speed moves to that team, and a change of
      // fireTeam calls display.addStat.
      if (possessionTeam != -1) {
        if (isOnFire(fireTeam)) {
          speedScale[fireTeam] = 65536;
          speedScale[possessionTeam] = 81920;
        }
        if (fireTeam != possessionTeam) {
          display.addStat(GameCanvas.gameMode(), 0, 0, true);
        }
        fireTeam = possessionTeam;
      }
      for (int team = 0; team < 2; team++) {
        Image bar = team == 0 ? homeBar : awayBar;
        Image fullBar = team == 0 ? homeBarFull : awayBarFull;
        if (team == fireTeam && comboPoints > 0) {
          int max = isOnFire(fireTeam) ? MAX_METER : 50000;
          int total;
          int width;
          int x;
          // The bar fills in proportion to meter plus combo, e.g. 20000 + 5000 of 50000 on a
          // 60-pixel bar gives 30 pixels. The away bar grows from its right end.
          if ((total = (isOnFire(fireTeam) ? 0 : fireMeter[team]) + comboPoints) < max) {
            width = total * fullBar.getWidth() / max;
            if (team == 0) {
              x = barX[team];
            } else {
              x = barX[team] + (fullBar.getWidth() - width);
            }
          } else {
            x = barX[team];
            width = fullBar.getWidth();
          }
          this.tmpRect.set(x, 8, width, fullBar.getHeight());
          gfx.save();
          if (gfx.setClip(this.tmpRect)) {
            gfx.drawImage(fullBar, barX[team], 8);
          }
          gfx.restore();
        }
        // The fire meter is drawn only while fireTeam is not on fire; a bar full at 50000 shows
        // whole.
        if (!isOnFire(fireTeam)) {
          int width;
          int x;
          if (fireMeter[team] < 50000) {
            width = fireMeter[team] * bar.getWidth() / 50000;
            if (team == 0) {
              x = barX[team];
            } else {
              x = barX[team] + (bar.getWidth() - width);
            }
          } else {
            x = barX[team];
            width = bar.getWidth();
          }
          this.tmpRect.set(x, 8, width, bar.getHeight());
          gfx.save();
          if (gfx.setClip(this.tmpRect)) {
            // A full meter blinks, since MathUtil.currentTime() >> 9 toggles every 512 ms.
            if (isFireReady(team) && (MathUtil.currentTime() >> 9 & 1) != 0) {
              gfx.drawImage(fullBar, barX[team], 8);
            } else {
              gfx.drawImage(bar, barX[team], 8);
            }
          }
          gfx.restore();
        }
      }
      // On fire, four short dividers split both bars into thirds (one per combo level), and the
      // fire sprite plays under the HUD.
      if (isOnFire(fireTeam)) {
        gfx.drawLine(45, 11, 45, 19, -16777216);
        gfx.drawLine(61, 17, 61, 25, -16777216);
        gfx.drawLine(GameCanvas.canvasWidth - 45, 11, GameCanvas.canvasWidth - 45, 19, -16777216);
        gfx.drawLine(GameCanvas.canvasWidth - 61, 17, GameCanvas.canvasWidth - 61, 25, -16777216);
        fireSprite.setTime(gameTime);
        fireSprite.draw(gfx, GameCanvas.canvasWidth >> 1, hudY + hudImage.getHeight());
      }
      // Scores sit 15 pixels either side of the centre, with the home score right-aligned.
      for (int team = 0; team < 2; team++) {
        String score = Integer.toString(sides[team].energy);
        if (team == 0) {
          int width = numberWidth(scoreDigits, score);
          drawNumber(gfx, scoreDigits, score, (GameCanvas.canvasWidth >> 1) - 15 - width, 2);
        } else {
          drawNumber(gfx, scoreDigits, score, (GameCanvas.canvasWidth >> 1) + 15, 2);
        }
      }
      // Combo levels 1 to 3 draw frames 0 to 2 at the end of the firing team's bar.
      if (comboLevel > 0) {
        int comboY = 22 + (comboSprite.getBoundsHeight() >> 1);
        int comboX;
        if (fireTeam == 0) {
          comboX = barX[0] - (comboSprite.getBoundsWidth() >> 1);
        } else {
          comboX = barX[1] + awayBar.getWidth() - (comboSprite.getBoundsWidth() >> 1);
        }
        comboSprite.drawFrame(gfx, comboX, comboY, comboLevel - 1);
      }
      // The meter shows on the user's fire team while he holds the ball in mode 6 outside
      // animation 19, or while powerMeterTimer runs; that timer is counted down here with
      // frameDelta.
      if (fireTeam == playerSide && (battleState.currentVehicle != null || powerMeterTimer > 0) && !powerFullShown
          && (battleState.currentVehicle == activeUnit && activeUnit.mode == 6 && activeUnit.surfaceIndex != 19 || powerMeterTimer > 0)) {
        gfx.drawImage(powerFrame, powerX, powerY);
        int fillWidth = powerPercent * powerFill.getWidth() / 100;
        this.tmpRect.set(powerX + 1, powerY + 1, fillWidth, powerFill.getHeight());
        gfx.save();
        if (gfx.setClip(this.tmpRect)) {
          gfx.drawImage(powerFill, powerX, powerY);
        }
        gfx.restore();
        if (powerMeterTimer > 0) {
          powerMeterTimer -= frameDelta;
        }
      }
      if (powerFullShown) {
        gfx.drawImage(powerFull, powerX, powerY);
        if (activeUnit.mode != 13 && activeUnit.mode != 6) {
          powerFullShown = false;
        }
      }
      gfx.restore();
      // The bottom line shows the timed message, or else the name of the active non-looping shot
      // state.
      if (commandMenu.active && !commandMenu.isLooping() || messageTimer > 0) {
        Text message = new Text("");
        if (messageTimer > 0) {
          message = GameCanvas.text(messageTextId);
        } else if (!commandMenu.isLooping()) {
          message = commandMenu.getStateName();
        }
        int messageX = (GameCanvas.canvasWidth >> 1) - (messageFont.textWidth(message) >> 1);
        int messageY = GameCanvas.canvasHeight - messageFont.lineHeight;
        messageFont.drawText(gfx, message, messageX, messageY);
      }
    }
    // Seconds are shotClock / 1000 split into digits, e.g. 23500 shows 2 and 3. Below 10 s a
    // single digit blinks, and at 0 s nothing is drawn.
    int tens = shotClock / 10000;
    shotClockSeconds = shotClock % 10000 / 1000;
    if (shotClock < 10000 && shotClockSeconds > 0 && !overlayActive) {
      if ((MathUtil.currentTime() >> 9 & 1) != 0) {
        drawDigit(gfx, clockDigits, shotClockSeconds, clockX, clockY);
      }
    } else if (tens > 0) {
      drawDigit(gfx, clockDigits, tens, clockX - (scoreDigits.getFrameWidth(0) >> 1), clockY);
      drawDigit(gfx, clockDigits, shotClockSeconds, clockX + (scoreDigits.getFrameWidth(0) >> 1), clockY);
    }
    // Commentary lasts until commentaryEndTime; type 4 has no text.
    if (gameTime < commentaryEndTime && commentaryType != 4) {
      commentaryLabel = GameCanvas.text(commentaryTextId);
      int width = commentaryFont.textWidth(commentaryLabel);
      int commentaryX = GameCanvas.canvasWidth - width >> 1;
      int commentaryY = GameCanvas.canvasHeight - commentaryFont.lineHeight - messageFont.lineHeight;
      commentaryFont.drawText(gfx, commentaryLabel, commentaryX, commentaryY);
    }
  }

  /**
   * Frames 0 to 7: 4 on fire, +1 for the other side, +2 for a holder whose base mode is 6;
   * drawPlayers uses frame 8 for the pass target.
   */
  private int getMarkerFrame(Car player) {
    int frame = isOnFire(player.side) ? 4 : 0;
    if (player.side != playerSide) {
      frame++;
    }
    if (player == battleState.currentVehicle && player.computeBaseMode() == 6) {
      frame += 2;
    }
    return frame;
  }

  /**
   * Draws the players on one side of z 14981: front means z below it, drawn before the hoops and
   * the loose ball, and the rest come after. The layer is sorted by ascending z. The first pass
   * draws floor markers, so every marker lies under every sprite of the layer, and the second
   * draws the sprites.
   */
  private void drawPlayers(Painter gfx, boolean front) {
    for (int i = 0; i < 6; i++) {
      depthOrder[i] = -1;
    }
    // sort the players of this depth layer by z
    int count = 0;
    for (int team = 0; team < 2; team++) {
      for (int i = 0; i < 3; i++) {
        int slot = 0;
        Car player;
        if ((player = sides[team].laneFor(i)).position.z < 14981 == front) {
          count++;
          // Finds the first slot whose z is not smaller, then shifts later entries right; equal z
          // keeps insertion order.
          for (; depthOrder[slot] > -1 && depthValues[slot] < player.position.z; slot++) {}
          for (int k = 5; k > slot; k--) {
            depthOrder[k] = depthOrder[k - 1];
            depthValues[k] = depthValues[k - 1];
          }
          depthOrder[slot] = team * 3 + i;
          depthValues[slot] = player.position.z;
        }
      }
    }
    Rect spareRect = MathUtil.obtainRect(0, 0, 0, 0);
    // first pass draws the floor markers, second pass the players
    for (int pass = 0; pass < 2; pass++) {
      // Markers go only to activeUnit, to an opposing holder, and to the pass target (frame 8)
      // while the user holds the ball.
      for (int n = 0; n < count; n++) {
        int team = depthOrder[n] / 3;
        Car player = sides[team].laneFor(depthOrder[n] % 3);
        int marker = -1;
        if (pass == 0) {
          if (player != activeUnit && (player != this.battleState.currentVehicle || this.battleState.currentVehicle.side == playerSide)) {
            if (activeUnit != this.battleState.currentVehicle || player != getPassTarget()) {
              continue;
            }
            marker = 8;
          } else {
            marker = getMarkerFrame(player);
          }
        }
        // The player's speed value is used as the height coordinate for projection.
        vecBuffer.set(player.position.x, player.speed, player.position.z);
        toScreen(vecBuffer, pointBuffer);
        int x = MathUtil.toInt(pointBuffer.x);
        int y = MathUtil.toInt(pointBuffer.y);
        int heading = player.heading;
        boolean flipped;
        if (player.mode != 6 && player.mode != 8) {
          flipped = heading >= 102944 && heading < 308831;
        } else {
          flipped = !player.reversed;
        }
        int animId = player.surfaceIndex;
        sprites[team][animId].setFlipX(flipped);
        if (player.mode == 11 && animId == 0) {
          sprites[team][animId].setFrame(0);
        } else {
          sprites[team][animId].setSequence(0, player.lastSync);
          sprites[team][animId].setTime(gameTime);
        }
        FrameData anim;
        // Frame offsets are relative to a 71 by 90 anchor, and flipping mirrors x.
        int offsetX = (anim = sprites[team][animId].data).frameX[sprites[team][animId].frameNumber] - 71;
        int offsetY = anim.frameY[sprites[team][animId].frameNumber] - 90;
        if (flipped) {
          offsetX *= -1;
        }
        if (pass == 0) {
          // The active player's marker is hidden while his team restarts play.
          if (player != activeUnit || !restarting) {
            sprites[team][animId].computeBounds(this.tmpRect, x + offsetX, y + offsetY);
            int centerX = this.tmpRect.x + (this.tmpRect.width >> 1);
            player.writePosition(vecBuffer);
            vecBuffer.y = 0;
            toScreen(vecBuffer, pointBuffer);
            int floorY = MathUtil.toInt(pointBuffer.y);
            markerSprite.drawFrame(gfx, centerX, floorY, marker);
          }
        } else if (player == this.battleState.currentVehicle) {
          sprites[team][animId].draw(gfx, x + offsetX, y + offsetY);
          if (anim.frameX[sprites[team][animId].frameNumber] != 0) {
            gfx.drawImage(ballImage, x + offsetX - anim.srcX[0], y + offsetY - anim.srcY[0]);
          }
          // Animation 18 draws the ball using the ball sprite's delay and flags arrays as x and y
          // offsets; (0, 0) draws no ball and clears tmpPoint.
          if (animId == 18) {
            ballSprite.setSequence(0, player.lastSync);
            ballSprite.setTime(gameTime);
            FrameData ballAnim;
            int ballX = (ballAnim = ballSprite.data).delay[ballSprite.frameNumber];
            short ballY = ballAnim.flags[ballSprite.frameNumber];
            if (flipped) {
              ballX = -ballX;
            }
            if (ballX == 0 && ballY == 0) {
              tmpPoint.set(0, 0);
            } else {
              tmpPoint.set(x + offsetX + ballX, y + offsetY + ballY);
              gfx.drawImage(ballImage, tmpPoint.x, tmpPoint.y);
            }
          }
        } else {
          sprites[team][animId].draw(gfx, x + offsetX, y + offsetY);
        }
      }
    }
    MathUtil.releaseRect(spareRect);
  }

  /**
   * Draws the transition for overlays 6 and 7; 2 and 3 go to drawPanel, and the menu-backed
   * overlays draw nothing here.
   */
  private void drawOverlay(Painter gfx) {
    switch (overlay) {
      case 0:
      case 1:
      case 4:
      case 11:
        return;
      case 2:
      case 3:
        drawPanel(gfx, overlay);
        return;
      case 6:
      case 7:
        {
          int halfWidth = GameCanvas.canvasWidth >> 1;
          int halfHeight = GameCanvas.canvasHeight >> 1;
          int imageX = GameCanvas.canvasWidth - transitionImage.getWidth() >> 1;
          int startY = -(transitionImage.getHeight() + (transitionImage.getHeight() >> 1));
          // Overlay 6 uses elapsed time up to 600, and overlay 7 uses its time + 400, at least
          // 600. At 600 the shift is twice the canvas width, so the two white rects meet and cover
          // the canvas, and the image is centred vertically. At 1200 both rects are off-screen.
          int elapsed = (overlay == 7 ? 800 : 0) + MathUtil.currentTime() - overlayStartTime;
          if (overlay == 6) {
            if (elapsed > 600) {
              elapsed = 600;
            }
          } else {
            elapsed -= 400;
            if (elapsed < 600) {
              elapsed = 600;
            }
          }
          tmpRect.set(-GameCanvas.canvasWidth - halfWidth, 0, halfWidth << 1, halfHeight << 1);
          drawRect.set(GameCanvas.canvasWidth + halfWidth, 0, halfWidth << 1, halfHeight << 1);
          int shift = (GameCanvas.canvasWidth << 2) * elapsed / 1200;
          int drop = (GameCanvas.canvasHeight + (transitionImage.getHeight() << 1)) * elapsed / 1200;
          tmpRect.x += shift;
          drawRect.x -= shift;
          int imageY = startY + drop;
          gfx.fillRect(tmpRect, -1);
          gfx.fillRect(drawRect, -1);
          gfx.drawImage(transitionImage, imageX, imageY);
          break;
        }
      default:
        break;
    }
  }

  public final void paint(Painter gfx) {
    if (loading) {
      // Nothing is drawn until the first load step has reported progress.
      if (loadProgress > 0) {
        drawLoading(gfx, loadProgress, loadingRedraw);
      }
      return;
    }
    drawCourt(gfx);
    drawHud(gfx);
    if (GameCanvas.gameMode() == 2 && tutorialDialog) {
      drawPanel(gfx, -1);
    }
    if (overlayActive) {
      drawOverlay(gfx);
    }
  }

  /**
   * Draws the floor one row at a time from the bottom, each row shifted in proportion to its
   * height and scrollX (the bottom row not at all). The crowd strip goes above with parallax and a
   * fire glow appears when the possessing team's meter is full but not on fire. Then come the
   * front players, the loose ball, both hoops with nets, and the back players.
   */
  private void drawCourt(Painter gfx) {
    int width = boardImage.getWidth();
    int height = boardImage.getHeight();
    int left = courtRect.x;
    int floorTop = courtRect.y + courtRect.height - height;
    int rowStep = MathUtil.div(1, height - 1);
    int skew = MathUtil.div(scrollX, 317);
    int rowShift = 0;
    // draw the floor row by row, shifting each row for the perspective
    for (int row = 0; row < height; row++) {
      this.tmpRect.set(0, height - 1 - row, width, 1);
      drawRect.set(left, courtRect.y + courtRect.height - 1 - row, width, 1);
      rowShift = MathUtil.mulFix(MathUtil.mulFix(skew, row * rowStep), 102);
      drawRect.x = left + rowShift;
      gfx.drawImageRegion(boardImage, drawRect.x, drawRect.y, drawRect.width, drawRect.height, this.tmpRect.x, this.tmpRect.y);
    }
    // Uses the top floor row's shift, so the crowd lines up with the floor's top edge.
    int crowdX = (GameCanvas.canvasWidth - boardBackImage.getWidth() >> 1) - MathUtil.mulFix(scaleTable[courtIndex][0], scrollX - rowShift);
    gfx.drawImage(boardBackImage, crowdX, floorTop - boardBackImage.getHeight());
    int fireWidth = fireImage.getWidth();
    int fireHeight = fireImage.getHeight();
    int fireStep = MathUtil.div(1, fireHeight - 1);
    if (!isOnFire(possessionTeam) && isFireReady(possessionTeam)) {
      int shift = MathUtil.mulFix(MathUtil.mulFix(skew, 10 * (fireHeight >> 4) * fireStep), 102);
      int fireX = courtRect.x + shift + (boardImage.getWidth() >> 1) - (fireWidth >> 1);
      this.tmpRect.set(0, 0, fireWidth, fireHeight);
      drawRect.set(fireX, courtRect.y + courtRect.height - fireHeight - (boardImage.getHeight() >> 1) + (fireHeight >> 2), fireWidth, fireHeight);
      gfx.drawImageRegion(fireImage, drawRect.x, drawRect.y, drawRect.width, drawRect.height, this.tmpRect.x, this.tmpRect.y);
    }
    drawPlayers(gfx, true);
    if (battleState.currentVehicle == null) {
      toScreen(battleState.position, pointBuffer);
      gfx.drawImage(ballImage, MathUtil.toInt(pointBuffer.x) - (ballImage.getWidth() >> 1), MathUtil.toInt(pointBuffer.y) - (ballImage.getHeight() >> 1));
    }
    netSprite.setTime(gameTime);
    int hoopWidth = hoopImage.getWidth();
    int hoopHeight = hoopImage.getHeight();
    for (int side = 0; side < 2; side++) {
      // Hoops are projected at the basket x used by updateCamera and height 199753; the left hoop
      // is drawn mirrored with its net flipped.
      vecBuffer.set(side == 0 ? LEFT_TARGET : RIGHT_TARGET, 199753, 0);
      toScreen(vecBuffer, pointBuffer);
      int hoopX = pointBuffer.x >> 16;
      int hoopY = pointBuffer.y >> 16;
      hoopY -= 22;
      if (side == 0) {
        hoopX -= hoopWidth - 1 - 37;
      } else {
        hoopX -= 37;
      }
      this.tmpRect.set(0, 0, hoopWidth, hoopHeight);
      drawRect.set(hoopX, hoopY, hoopWidth, hoopHeight);
      if (side == 0) {
        gfx.drawImageRegion(hoopImage, drawRect.x, drawRect.y, drawRect.width, drawRect.height, this.tmpRect.x, this.tmpRect.y, Integer.MIN_VALUE);
        netSprite.setFlipX(true);
        netSprite.draw(gfx, drawRect.x + this.tmpRect.width + (hoopImage.getWidth() - this.tmpRect.width) - 32, drawRect.y + 23);
      } else {
        gfx.drawImageRegion(hoopImage, drawRect.x, drawRect.y, drawRect.width, drawRect.height, this.tmpRect.x, this.tmpRect.y);
        netSprite.setFlipX(false);
        netSprite.draw(gfx, drawRect.x - (hoopImage.getWidth() - this.tmpRect.width) + 32, drawRect.y + 23);
      }
    }
    drawPlayers(gfx, false);
  }

  /**
   * Labels a player from a point below the floor; layoutLabel places the text one line above the
   * projected point.
   */
  private void drawPlayerLabel(Painter gfx, Car player) {
    int[] position = new int[2];
    vecBuffer.set(player.position);
    vecBuffer.y = -65536;
    if (!toScreen(vecBuffer, pointBuffer)) {
      toScreenClamped(vecBuffer, pointBuffer);
    }
    labelText = layoutLabel(player, 0, pointBuffer, position);
    textFont.drawText(gfx, labelText, position[0] - 1, position[1] - 1);
  }

  /**
   * Updates the held-direction bits and steers activeUnit. Pressing a direction sets
   * followingLeader. Without it, releases still clear bits but nothing moves. update calls this
   * every frame with direction 0, so the hold check and steering also run with no new key.
   */
  private void handleDirection(int direction, boolean pressed) throws IOException {
    if (direction != 0 && pressed) {
      activeUnit.followingLeader = true;
    }
    if (!activeUnit.followingLeader) {
      if (direction != 0 && !pressed) {
        directionMask &= ~direction;
      }
      return;
    }
    if (pressed) {
      directionMask |= direction;
    } else {
      directionMask &= ~direction;
    }
    // holding the action key longer than 500 ms
    if (pressTime > 0 && gameTime - pressTime > 500) {
      // For the holder a long hold applies event 1 and starts a charge, whose chargeStart update
      // turns into powerPercent. Otherwise the first opponent that activeUnit is closer than
      // receives event 65536. Clearing pressTime (except in step 1) makes this fire once per
      // press.
      if (activeUnit.mode != 6 && activeUnit.mode != 4) {
        if (battleState.currentVehicle != null && battleState.currentVehicle == activeUnit) {
          if (getMode() != 2 || tutorialStep == 6 && activeUnit.computeBaseMode() == 6 || tutorialStep == 2 && activeUnit.computeBaseMode() != 6) {
            if (getMode() == 2 && activeUnit.computeBaseMode() != 6) {
              jumpDone = true;
            }
            activeUnit.applyEvents(1, gameTime, true, null);
            chargeStart = gameTime;
            powerPercent = 0;
          }
        } else if (gameTime - pressTime > 500 && getMode() != 2) {
          Frame opponents = sides[activeUnit.side == 0 ? 1 : 0];
          stealTarget = null;
          for (int i = 0; i < 3; i++) {
            if (activeUnit.isCloserThan(opponents.laneFor(i))) {
              stealTarget = opponents.laneFor(i);
              break;
            }
          }
          if (stealTarget != null) {
            activeUnit.applyEvents(65536, gameTime, true, stealTarget);
          }
        }
      }
      if (tutorialStep != 1) {
        pressTime = 0;
      }
    }
    if (!restarting) {
      if (directionMask != 0) {
        Vec3 stepX = MathUtil.obtain();
        Vec3 stepZ = MathUtil.obtain();
        stepX.x = -65536;
        stepX.y = 0;
        stepX.z = 0;
        stepZ.x = 0;
        stepZ.y = 0;
        stepZ.z = -65536;
        Vec3 target;
        (target = MathUtil.obtain()).set(activeUnit.position);
        // Action 4 adds x -1, action 5 x +1, action 2 z -1 and action 3 z +1, each one unit of
        // 65536. E.g. actions 4 and 2 held give mask 5 and a target of position plus (-65536, 0,
        // -65536).
        if ((directionMask & 0x51) != 0) {
          target.add(stepX);
        } else if ((directionMask & 0xa2) != 0) {
          target.subtract(stepX);
        }
        if ((directionMask & 0x34) != 0) {
          target.add(stepZ);
        } else if ((directionMask & 0xc8) != 0) {
          target.subtract(stepZ);
        }
        activeUnit.steerToward(target);
        activeUnit.applyEvents(32, gameTime, true, null);
        MathUtil.release(stepX);
        MathUtil.release(stepZ);
        MathUtil.release(target);
        return;
      }
      // With nothing held, event 32 is applied with false.
      activeUnit.applyEvents(32, gameTime, false, null);
    }
  }

  /**
   * Checks for a winner after each basket (pointScored). Types 0 to 3 play to scoreLimit. Type 4
   * needs the other score plus the limit, capped at 99, e.g. limit 3 at 10 to 8 gives home 11 and
   * away 13. A win freezes ball and players, starts a 2000 ms countdown and checks achievements,
   * and the countdown then opens overlay 3.
   */
  private void checkGameOver(int delta) throws IOException {
    if (gameOverTimer < 0) {
      if (pointScored) {
        int homeTarget = 0;
        int awayTarget = 0;
        switch (matchType) {
          case 0:
          case 1:
          case 2:
          case 3:
            homeTarget = awayTarget = scoreLimit;
            break;
          case 4:
            homeTarget = sides[1].energy + scoreLimit;
            awayTarget = sides[0].energy + scoreLimit;
            if (homeTarget > 99) {
              homeTarget = 99;
            }
            if (awayTarget > 99) {
              awayTarget = 99;
            }
            break;
          default:
            break;
        }
        if (sides[0].energy >= homeTarget || sides[1].energy >= awayTarget) {
          gameOverTimer = 2000;
          if (battleState.currentVehicle != null) {
            battleState.detachFrom(battleState.currentVehicle, 0);
          }
          battleState.setSideState(false, false, null, null);
          battleState.zeroVelocity();
          sides[0].halt(gameTime);
          sides[1].halt(gameTime);
          clockStopped = true;
          int mode = GameCanvas.gameMode();
          int homeScore = sides[0].energy;
          int awayScore = sides[1].energy;
          int homeWon;
          // The user wins when the home-win flag matches whether he plays home; a tie counts as an
          // away win.
          if ((homeWon = homeScore > awayScore ? 1 : 0) == (playerSide == 0 ? 1 : 0)) {
            if ((playerSide == 0 && awayScore == 0 || playerSide != 0 && homeScore == 0) && !display.hasAchievement(16)) {
              display.unlockAchievement(16);
            }
            if (mode == 0) {
              if (!display.hasAchievement(4096)) {
                int longShots = 0;
                // Counts long shots over rows 0 to 2, the home team's rows.
                for (int row = 0; row < 3; row++) {
                  longShots += stats[row][0];
                }
                if (longShots == 0) {
                  display.unlockAchievement(4096);
                }
              }
              display.onQuickMatchWon();
            } else if (gameContext.profile.round + 1 >= 10) {
              if (!display.hasAchievement(1)) {
                display.unlockAchievement(1);
              }
              if (!gameContext.profile.hadLoss && !display.hasAchievement(2)) {
                display.unlockAchievement(2);
              }
              if (!gameContext.profile.usedContinue && !display.hasAchievement(8)) {
                display.unlockAchievement(8);
              }
              int allBeaten = 1;
              // Teams are indexed teamId - 30; the player's own team is skipped.
              for (int other = 0; other < 4; other++) {
                if (gameContext.profile.teamId - 30 != other && !gameContext.profile.beatenTeams[other]) {
                  allBeaten = 0;
                  break;
                }
              }
              if (allBeaten != 0) {
                display.unlockAchievement(4);
              }
            }
          }
        }
        pointScored = false;
        return;
      }
    } else {
      gameOverTimer -= delta;
      if (gameOverTimer <= 0) {
        setOverlay(3);
      }
    }
  }

  /**
   * One simulation step, in order: pending overlay, tip tracking, step advance, timers and
   * slowdown, game time, shot state, shot clock, team movement scaled by speedScale, collisions,
   * pass target, ball controller, holder switch, charge, clock violation, game over, steering and
   * camera.
   */
  public final void update() throws IOException {
    if (overlayPending && (overlay != 2 || overlay != 3)) {
      setOverlay(pendingOverlay);
      overlayPending = false;
      pendingOverlay = -1;
    }
    int delta = frameDelta;
    int deltaFixed = frameDeltaFixed;
    // Tip 8 is queued when the user loses the ball without having shot; a shot since then resets
    // the tracking.
    if (GameCanvas.getSetting(3) != 0 && battleState.currentVehicle != null && !tipShown) {
      if (battleState.currentVehicle == activeUnit) {
        tipHadBall = true;
      } else if (battleState.currentVehicle != activeUnit && tipHadBall && !tipShot) {
        queueTip(8);
        tipShown = true;
      } else if (battleState.currentVehicle != activeUnit && tipShot) {
        tipHadBall = false;
        tipShot = false;
      }
    }
    if (tutorialStep == 6 && tutorialShotResolved && activeUnit.mode != 6) {
      tutorialStepDone = true;
    }
    if (getMode() == 2) {
      // tutorialDelay holds off the next step, e.g. 1000 ms after a steal; step 7 fills the meter
      // so fire mode can be tried.
      if (tutorialDelay > 0) {
        tutorialDelay -= frameDelta;
      } else if (tutorialStepDone) {
        tutorialStep++;
        tutorialDialog = true;
        tutorialStepDone = false;
        directionMask = 0;
        if (tutorialStep == 7) {
          fireMeter[activeUnit.side] = 50000;
        }
        dialogPanel.setText(GameCanvas.text(241 + tutorialStep), false);
      }
    }
    if (messageTimer > 0) {
      messageTimer -= frameDelta;
    }
    if (passCooldown > 0) {
      passCooldown -= frameDelta;
    }
    // time runs slower while the player charges a shot
    if (battleState.currentVehicle == activeUnit && activeUnit.mode == 6) {
      // The factor 42598 is about 0.65, so a 20 ms frame counts about 13 ms. The tap windows and
      // game time slow too, while message and pass cooldowns do not.
      delta = MathUtil.mulFix(delta, 42598);
      deltaFixed = MathUtil.mulFix(deltaFixed, 42598);
    }
    if (secondTapTimer > 0) {
      secondTapTimer -= delta;
    }
    if (firstTapTimer > 0) {
      firstTapTimer -= delta;
    }
    gameTime += delta;
    if (battleState.currentVehicle != null && commandMenu.active && commandMenu.isLooping()) {
      clockStopped = true;
    }
    if (commandMenu.active) {
      if (battleState.currentVehicle == null && battleState.targetVehicle != null && battleState.targetVehicle.mode != 6) {
        commandMenu.stop();
        battleState.targetVehicle.stop(gameTime);
      }
      commandMenu.update(delta);
    }
    if (GameCanvas.gameMode() != 2 && !clockStopped) {
      shotClock = Math.max(shotClock - delta, 0);
    }
    // Per-team steps: a team on fire moves 1.25 times as far.
    int homeStep = MathUtil.mulFix(deltaFixed, speedScale[0]);
    int awayStep = MathUtil.mulFix(deltaFixed, speedScale[1]);
    if (!slowMotion) {
      sides[0].updateDistances();
      sides[1].updateDistances();
      sides[0].applyLink(activeUnit, battleState, gameTime, delta, homeStep);
      sides[1].applyLink(activeUnit, battleState, gameTime, delta, awayStep);
      sides[0].updateSteering(gameTime, homeStep);
      sides[1].updateSteering(gameTime, awayStep);
      resolveCollisions(gameTime, deltaFixed);
      if (possessionTeam == 0) {
        // pick the closest free teammate, preferring those ahead
        int hadAhead = 0;
        // A mate in mode 8 wins outright. Ahead means the dot of activeUnit's velocity with the
        // mate's position is non-negative. A mate behind is considered only while no earlier mate
        // was ahead, and an ahead mate replaces a behind one even if farther.
        int bestDistance = 3355862;
        for (int i = 0; i < 3; i++) {
          Car mate;
          if ((mate = sides[possessionTeam].laneFor(i)) != activeUnit && mate.mode != 13 && mate.mode != 12 && mate.mode != 6) {
            if (mate.mode == 8) {
              passTargetIndex = i;
              break;
            }
            int facing;
            int ahead;
            if ((ahead = (facing = MathUtil.dot(activeUnit.velocity, mate.position)) >= 0 ? 1 : 0) != 0 || hadAhead == 0) {
              Vec3 offset;
              (offset = MathUtil.obtain()).subtract(mate.position, activeUnit.position);
              int distance;
              if ((distance = offset.horizontalLength()) < bestDistance) {
                bestDistance = distance;
                passTargetIndex = i;
              } else if (hadAhead == 0 && ahead != 0) {
                bestDistance = distance;
                passTargetIndex = i;
              }
              hadAhead = ahead;
              MathUtil.release(offset);
            }
          }
        }
      }
    } else if (battleState.currentVehicle != null) {
      for (int team = 0; team < 2; team++) {
        for (int i = 0; i < 3; i++) {
          sides[team].laneFor(i).advance(activeUnit, gameTime, delta, sides[team].laneFor(i).side == 0 ? homeStep : awayStep);
        }
      }
    }
    battleState.update(gameTime, deltaFixed);
    if (battleState.detachable) {
      Car holder;
      // When the ball reaches a teammate, control follows it, and the pass target is moved off
      // that player.
      if ((holder = battleState.currentVehicle) != null && holder != activeUnit && holder.side == activeUnit.side) {
        selectedIndex = holder.lane;
        if (passTargetIndex == selectedIndex && --passTargetIndex < 0) {
          passTargetIndex += 3;
        }
        if (getMode() == 2 && tutorialStep == 1 && passDone) {
          tutorialStepDone = true;
        }
        activeUnit = holder;
        selectedIndex = activeUnit.lane;
      }
    }
    if (highlightTimer > 0) {
      highlightTimer -= delta;
    }
    if (opponentHighlightTimer > 0) {
      opponentHighlightTimer -= delta;
    }
    if (chargeDuration > 0 && chargeStart > 0 && activeUnit.mode == 6) {
      // E.g. 350 ms into a 700 ms charge gives 50; it stops at 100.
      powerPercent = Math.min((gameTime - chargeStart) * 100 / chargeDuration, 100);
    }
    // shot clock violation
    if (shotClock == 0 && (battleState.currentVehicle != null && battleState.currentVehicle.mode != 6 && battleState.currentVehicle.mode != 8 || battleState.currentVehicle == null && battleState.state != 0)) {
      // Violation only when the holder is not in mode 6 or 8, or a loose ball is not in state 0;
      // the ball goes to the team that did not hold it last, with commentary type 6.
      Car holder = battleState.currentVehicle;
      commandMenu.stop();
      if (holder != null) {
        holder.stop(gameTime);
      }
      restartPlay(1 - lastPossessionTeam, holder);
      showCommentary(6, gameTime);
    }
    checkGameOver(delta);
    handleDirection(0, true);
    updateCamera(frameDeltaFixed, true);
  }

  /**
   * Gives team the ball for an inbound. It resets the shot clock and possession and lets each side
   * choose its phase. The user's selection moves off the inbounder. The guard goes to x plus or
   * minus 707893 at z 327680 and the forward to x plus or minus RIGHT_LIMIT. The centre is stunned
   * for 2500 as inbounder.
   */
  private void restartPlay(int team, Car previousHolder) throws IOException {
    Car holder;
    if ((holder = battleState.currentVehicle) != null) {
      holder.requestHandOff();
    }
    clockStopped = true;
    resetShotClock(true);
    setPossession(-1);
    Car[] inbounders = new Car[2];
    for (int side = 0; side < 2; side++) {
      inbounders[side] = sides[side].selectPhase(team == side, gameTime);
    }
    selectPlayer(inbounders[0], inbounders[1], inbounders[playerSide] != null);
    passTargetIndex = -1;
    Frame inboundTeam;
    Car guard;
    int inboundX = (guard = (inboundTeam = sides[team]).laneAt(0)).reversed ? -MAX_ANGLE + 131072 : MAX_ANGLE - 131072;
    Vec3 guardTarget;
    (guardTarget = MathUtil.obtain()).set(inboundX, 0, 327680);
    guard.steering.moveTo(guardTarget, gameTime);
    if (team == playerSide) {
      // While restarting is set, gameKeyPressed ignores the action and direction keys.
      restarting = true;
    }
    Car forward = inboundTeam.laneAt(2);
    Vec3 forwardTarget;
    (forwardTarget = MathUtil.obtain()).set(guard.reversed ? RIGHT_LIMIT : -RIGHT_LIMIT, 0, 0);
    forward.steering.moveTo(forwardTarget, gameTime);
    Car center = inboundTeam.laneAt(1);
    // The array is reused: only the inbounding team's entry holds its centre.
    inbounders[0] = null;
    inbounders[1] = null;
    inbounders[team] = center;
    battleState.stun(2500, false, false, inbounders[0], inbounders[1]);
    MathUtil.release(guardTarget);
    MathUtil.release(forwardTarget);
    // The previous holder, if controlled, stops following the user's input.
    if (activeUnit == previousHolder && previousHolder != null) {
      previousHolder.followingLeader = false;
    }
  }

  /**
   * x is plus or minus 970037, opposite in sign to reversed, at y 65536 and z 262144.
   */
  public static void getBasketPosition(Car player, Vec3 out) {
    out.x = !player.reversed ? MAX_ANGLE + 131072 : -MAX_ANGLE - 131072;
    out.z = 262144;
    out.y = 65536;
  }

  /**
   * Returns the closest other lane of the same side; ties keep the lower lane.
   */
  public final Car findNearestTeammate(Car player) {
    Frame team = sides[player.side];
    Car nearest = null;
    int bestDistance = 0;
    for (int i = 0; i < 3; i++) {
      Car mate;
      if ((mate = team.laneFor(i)) != player) {
        int distance = player.distanceTo(mate.position);
        if (nearest == null || distance < bestDistance) {
          nearest = mate;
          bestDistance = distance;
        }
      }
    }
    return nearest;
  }

  /**
   * A catch by a new team, after nobody held the ball, or after a flagged turnover starts that
   * team's possession. The user's team aims its next pass at the following lane, e.g. lane 2 aims
   * at lane 0. The catch restarts the clock and clears scored.
   */
  public final void onCatch(VehicleController ball, Car catcher, int time) throws IOException {
    int team = catcher.side;
    if (possessionTeam == -1 || team != possessionTeam || turnover) {
      sides[team].begin(ball, catcher, time);
      sides[1 - team].advance(time);
      setPossession(team);
      turnover = false;
    }
    if (team == activeUnit.side) {
      passTargetIndex = (catcher.lane + 1) % 3;
    } else {
      passTargetIndex = -1;
    }
    clockStopped = false;
    scored = false;
    this.battleState.setSideState(true, true, null, null);
  }

  public final void showCommentary(int commentaryType, int time) {
    // first text id and number of variants per commentary type
    int[][] lines = {{16, 3}, {19, 1}, {20, 2}, {22, 1}, {15, 0}, {23, 1}, {24, 1}};
    // The text id is the first id plus randomInt of the variant count, e.g. type 0 adds
    // randomInt(3) to 16. Type 4 has no variants and is skipped, so randomInt(0) is never called.
    this.commentaryType = commentaryType;
    commentaryEndTime = time + 2000;
    if (commentaryType != 4) {
      commentaryTextId = lines[this.commentaryType][0] + MathUtil.randomInt(lines[this.commentaryType][1]);
    }
  }

  /**
   * A new 24000 ms clock; the combo is cleared only on request.
   */
  public final void resetShotClock(boolean resetCombo) {
    shotClock = 24000;
    shotClockReset = 6;
    if (resetCombo) {
      comboPoints = 0;
      comboLevel = 0;
    }
  }

  public static void refreshTarget(Car player) {
    Vec3 target = MathUtil.obtain();
    player.computeTargetOffset(true, target);
    MathUtil.release(target);
  }

  /**
   * Adds the points to the scorer's side energy (its score), finishes step 2 in mode 2, and shows
   * commentary for the shot kind.
   */
  public final void awardPoints(Car scorer, int points, int shotKind, int time) {
    if (!isOnFire(scorer.side) && shotKind == 0) {
      MathUtil.randomInt(100);
    }
    sides[scorer.side].addEnergy(points);
    if (getMode() == 2 && tutorialStep == 2) {
      tutorialStepDone = true;
    }
    showCommentary(shotKind, time);
  }

  /**
   * Scores once per play, since scored blocks repeats until onCatch clears it. Kind 4 earns the
   * shot state's value times longShotMultiplier, kind 1 jumpShotPoints, kinds 0 and 5
   * closeShotPoints, and other kinds nothing. Fire adds comboPoints / 6000, e.g. 18000 adds 3,
   * ends the fire, and costs the opponents 1 energy. Without fire the combo feeds the meter and
   * type 3 scores nothing. A restart then gives the ball to the other side.
   */
  public final void onBasket(VehicleController ball, Car scorer, int shotKind, int time) throws IOException {
    if (scored) {
      return;
    }
    if (isFireReady(scorer.side) && !isOnFire(scorer.side) && GameCanvas.getSetting(3) != 0) {
      queueTip(9);
    }
    int row = scorer.side * 3 + scorer.lane;
    int points = 0;
    if (shotKind == 4) {
      points = commandMenu.states[commandMenu.state].shotValue * longShotMultiplier;
    } else if (shotKind != 0 && shotKind != 5) {
      if (shotKind == 1 && (points = jumpShotPoints) > 0) {
        onShotResult(4000, 1);
      }
    } else if ((points = closeShotPoints) > 0) {
      onShotResult(2000, 0);
    }
    if (points > 0) {
      int team = scorer.side;
      if (isOnFire(team)) {
        if (team == playerSide && comboPoints >= MAX_METER) {
          display.unlockAchievement(2048);
        }
        points += comboPoints / (MAX_METER / 3);
        speedScale[team] = 65536;
        fireUsed[team] = true;
        Frame opponents;
        (opponents = sides[scorer.side == 0 ? 1 : 0]).spendEnergy(1);
      } else {
        // The meter may pass 50000 by the last combo; isFireReady only needs 50000 or more.
        if (fireMeter[team] < 50000) {
          fireMeter[team] += comboPoints;
        }
        if (matchType == 3) {
          points = 0;
        }
        fireUsed[team] = false;
      }
      // Column 2 totals points, column 0 counts long shots and column 1 other baskets.
      stats[row][2] += points;
      if (shotKind == 4) {
        stats[row][0]++;
      } else {
        stats[row][1]++;
      }
    }
    awardPoints(scorer, points, shotKind, time);
    resetNet(time);
    if (scorer.side == playerSide) {
      switch (shotKind) {
        case 1:
          display.addStat(GameCanvas.gameMode(), 2, 1, true);
          break;
        case 4:
          display.addStat(GameCanvas.gameMode(), 3, 1, true);
          break;
        default:
          break;
      }
      if (commandMenu.state == 12) {
        display.addStat(GameCanvas.gameMode(), 4, 1, true);
      }
      // Scoring with under 2000 ms on the shot clock unlocks achievement 1024.
      if (shotClock < 2000 && !display.hasAchievement(1024)) {
        display.unlockAchievement(1024);
      }
    }
    scored = true;
    restartPlay(1 - scorer.side, scorer);
    pointScored = true;
    if (scorer.side != playerSide) {
      // After an opponent's basket the user's input stays off until a press re-enables it.
      inputEnabled = false;
    }
  }

  /**
   * Tests each unordered pair of the six players once (15 pairs). The first player must be
   * hittable, not falling and not braking this frame. A player with flag 0x20 is left out unless
   * he is the holder or the user's player. tryBrake is called only after the other checks pass.
   */
  private void resolveCollisions(int time, int step) throws IOException {
    Car holder = battleState.currentVehicle;
    for (int i = 0; i < 6; i++) {
      Car first;
      if ((first = getPlayerAt(i)).canBeHit() && !first.isFalling() && (first == holder || first == activeUnit || (first.flags & 0x20) == 0) && !first.tryBrake(time)) {
        for (int j = i + 1; j < 6; j++) {
          Car second;
          if (!(second = getPlayerAt(j)).isFalling() && (second == holder || second == activeUnit || (second.flags & 0x20) == 0)) {
            first.resolveContact(second, time);
          }
        }
      }
    }
  }

  /**
   * References encode 0 as null, home lanes as lane + 1 and away lanes as -(lane + 1), e.g. away
   * lane 2 is -3.
   */
  public final Car readPlayerRef(DataInputStream stream) throws IOException {
    int ref;
    if ((ref = stream.readInt()) == 0) {
      return null;
    }
    if (ref > 0) {
      return sides[0].laneFor(ref - 1);
    }
    return sides[1].laneFor(-ref - 1);
  }

  public static void writePlayerRef(Car player, DataOutputStream stream) throws IOException {
    int ref;
    if (player == null) {
      ref = 0;
    } else if (player.side == 0) {
      ref = player.lane + 1;
    } else {
      ref = -(player.lane + 1);
    }
    stream.writeInt(ref);
  }

  /**
   * Must read exactly what writeState wrote, field for field. An overlay of 9 comes back as -1. It
   * always returns 0.
   */
  public final int readState(DataInputStream stream) throws IOException {
    activeUnit = readPlayerRef(stream);
    sides[0].readState(stream);
    sides[1].readState(stream);
    battleState.readState(stream);
    commandMenu.load(stream);
    for (int row = 0; row < 6; row++) {
      for (int col = 0; col < 6; col++) {
        stats[row][col] = stream.readInt();
      }
    }
    bestPlayer = stream.readInt();
    matchType = stream.readInt();
    fireUsed[0] = stream.readBoolean();
    fireUsed[1] = stream.readBoolean();
    speedScale[0] = stream.readInt();
    speedScale[1] = stream.readInt();
    fireMeter[0] = stream.readInt();
    fireMeter[1] = stream.readInt();
    comboPoints = stream.readInt();
    comboLevel = stream.readInt();
    powerPercent = stream.readInt();
    chargeStart = stream.readInt();
    chargeDuration = stream.readInt();
    fireTeam = stream.readInt();
    autoShot = stream.readBoolean();
    gameTime = stream.readInt();
    selectedIndex = stream.readInt();
    passTargetIndex = stream.readInt();
    shotClock = stream.readInt();
    gameOverTimer = stream.readInt();
    possessionTeam = stream.readInt();
    turnover = stream.readBoolean();
    clockStopped = stream.readBoolean();
    scored = stream.readBoolean();
    slowMotion = stream.readBoolean();
    playerSide = stream.readInt();
    commentaryType = stream.readInt();
    commentaryEndTime = stream.readInt();
    commentaryTextId = stream.readInt();
    messageTimer = stream.readInt();
    powerMeterTimer = stream.readInt();
    messageTextId = stream.readShort();
    messagePoints = stream.readInt();
    shotClockReset = stream.readInt();
    longShotMultiplier = stream.readInt();
    closeShotPoints = stream.readInt();
    jumpShotPoints = stream.readInt();
    scoreLimit = stream.readInt();
    bestPlayerChosen = stream.readBoolean();
    highlightTimer = stream.readInt();
    highlightIndex = stream.readInt();
    opponentHighlightTimer = stream.readInt();
    opponentHighlightIndex = stream.readInt();
    overlay = stream.readInt();
    if (overlay == 9) {
      overlay = -1;
    }
    previousOverlay = stream.readInt();
    overlayStartTime = stream.readInt();
    overlayActive = stream.readBoolean();
    pressTime = stream.readInt();
    secondTapTimer = stream.readInt();
    firstTapTimer = stream.readInt();
    opponentSkill = stream.readInt();
    pendingTips = stream.readInt();
    shownTips = stream.readInt();
    currentTip = stream.readInt();
    loaded = stream.readBoolean();
    return 0;
  }

  /**
   * Any new field has to be written here and read in readState at the same position, or every
   * field after it is misread.
   */
  public final void writeState(DataOutputStream stream) throws IOException {
    writePlayerRef(activeUnit, stream);
    sides[0].writeState(stream);
    sides[1].writeState(stream);
    battleState.writeState(stream);
    commandMenu.save(stream);
    for (int row = 0; row < 6; row++) {
      for (int col = 0; col < 6; col++) {
        stream.writeInt(stats[row][col]);
      }
    }
    stream.writeInt(bestPlayer);
    stream.writeInt(matchType);
    stream.writeBoolean(fireUsed[0]);
    stream.writeBoolean(fireUsed[1]);
    stream.writeInt(speedScale[0]);
    stream.writeInt(speedScale[1]);
    stream.writeInt(fireMeter[0]);
    stream.writeInt(fireMeter[1]);
    stream.writeInt(comboPoints);
    stream.writeInt(comboLevel);
    stream.writeInt(powerPercent);
    stream.writeInt(chargeStart);
    stream.writeInt(chargeDuration);
    stream.writeInt(fireTeam);
    stream.writeBoolean(autoShot);
    stream.writeInt(gameTime);
    stream.writeInt(selectedIndex);
    stream.writeInt(passTargetIndex);
    stream.writeInt(shotClock);
    stream.writeInt(gameOverTimer);
    stream.writeInt(possessionTeam);
    stream.writeBoolean(turnover);
    stream.writeBoolean(clockStopped);
    stream.writeBoolean(scored);
    stream.writeBoolean(slowMotion);
    stream.writeInt(playerSide);
    stream.writeInt(commentaryType);
    stream.writeInt(commentaryEndTime);
    stream.writeInt(commentaryTextId);
    stream.writeInt(messageTimer);
    stream.writeInt(powerMeterTimer);
    stream.writeShort(messageTextId);
    stream.writeInt(messagePoints);
    stream.writeInt(shotClockReset);
    stream.writeInt(longShotMultiplier);
    stream.writeInt(closeShotPoints);
    stream.writeInt(jumpShotPoints);
    stream.writeInt(scoreLimit);
    stream.writeBoolean(bestPlayerChosen);
    stream.writeInt(highlightTimer);
    stream.writeInt(highlightIndex);
    stream.writeInt(opponentHighlightTimer);
    stream.writeInt(opponentHighlightIndex);
    // transitions are saved as the overlay they lead to
    if (overlay != 6 && overlay != 7) {
      // An overlay of 6 or 7 is written as nextOverlay.
      stream.writeInt(overlay);
    } else {
      stream.writeInt(nextOverlay);
    }
    stream.writeInt(previousOverlay);
    stream.writeInt(overlayStartTime);
    stream.writeBoolean(overlayActive);
    stream.writeInt(pressTime);
    stream.writeInt(secondTapTimer);
    stream.writeInt(firstTapTimer);
    stream.writeInt(opponentSkill);
    stream.writeInt(pendingTips);
    stream.writeInt(shownTips);
    stream.writeInt(currentTip);
    stream.writeBoolean(loaded);
  }

  /**
   * Replays the match from the tip-off: lanes and finished flags are reset, time restarts at 0,
   * then resetMatch.
   */
  private void restart(int now) throws IOException {
    sides[0].resetLanes();
    sides[1].resetLanes();
    sides[0].finished = false;
    sides[1].finished = false;
    lastTickTime = now;
    frameDelta = 0;
    gameTime = 0;
    exitRequested = false;
    bestPlayerChosen = false;
    slowMotion = false;
    pressTime = 0;
    resetMatch();
  }

  /**
   * Tips already shown are never queued again, and nothing is queued while setting 3 is off.
   */
  public final void queueTip(int tip) {
    if (GameCanvas.getSetting(3) != 0 && (shownTips & 1 << tip) == 0) {
      pendingTips |= 1 << tip;
    }
  }

  /**
   * Every pending tip is marked shown and opened in ascending order, so with several pending,
   * currentTip ends on the highest.
   */
  private void showPendingTips() throws IOException {
    for (int tip = 0; tip < 10; tip++) {
      if ((pendingTips & 1 << tip) != 0) {
        shownTips |= 1 << tip;
        pendingTips &= ~(1 << tip);
        currentTip = tip;
        setOverlay(8);
      }
    }
  }

  /**
   * Frees the loading-screen assets, tells the canvas, and clears loading last, so paint and tick
   * switch to the match only after this point.
   */
  public final void finishLoading() {
    loaded = true;
    if (!introShown) {
      introShown = true;
    }
    loadingImage = null;
    introPanel = null;
    scrollUpImage = null;
    scrollDownImage = null;
    display.onGameLoaded();
    loading = false;
  }

  /**
   * Maps a world point to court pixels. Depth t is (z + SLOPE_LIMIT) times 4300 / 65536, and rows
   * rise along two line segments that meet at t = 0.5. Horizontal scale blends the near and far
   * scales by t, and x is centred at 353, half of 707. The floor's skew is added with rows counted
   * from 140, and y rises by height times about 19. E.g. z = -SLOPE_LIMIT gives t = 0 and row 16.
   */
  private void project(Vec3 point, Rect out) {
    int rowStep = MathUtil.div(1, 139);
    int skew = MathUtil.div(scrollX, 317);
    int nearScale = 14876672;
    int farScale = 20054016;
    int depth;
    int height;
    if ((depth = MathUtil.mulFix(point.z + SLOPE_LIMIT, 4300)) > 32768) {
      height = MathUtil.mulFix(depth - 32768 << 1, 37095) + 28440;
    } else {
      height = MathUtil.mulFix(depth << 1, 28440);
    }
    int scale = MathUtil.mulFix(MathUtil.mulFix(nearScale, 65536 - depth) + MathUtil.mulFix(farScale, depth), 5119);
    out.x = 353 + MathUtil.toIntRounded(MathUtil.mulFix(point.x, scale));
    out.y = 16 + MathUtil.toIntRounded(MathUtil.mulFix(height, 7012352));
    out.width = 4;
    out.height = 4;
    int shift = MathUtil.mulFix(MathUtil.mulFix(skew, (140 - out.y) * rowStep), 102);
    out.x += shift;
    out.y -= MathUtil.toIntRounded(MathUtil.mulFix(point.y, 1247081));
  }

  /**
   * Always writes the point in 16.16 pixels, 97 pixels below the view top, and returns whether it
   * lies on the canvas.
   */
  private boolean toScreen(Vec3 point, Point2 out) {
    project(point, projRect);
    int x = projRect.x + viewRect.x - scrollX;
    int y = projRect.y + (viewRect.y + 97);
    out.x = x << 16;
    out.y = y << 16;
    if (x >= 0 && y >= 0 && x < GameCanvas.canvasWidth && y < GameCanvas.canvasHeight) {
      return true;
    }
    return false;
  }

  /**
   * Clamps the projected point to the canvas and always returns true.
   */
  private boolean toScreenClamped(Vec3 point, Point2 out) {
    project(point, projRect);
    int x = projRect.x + viewRect.x - scrollX;
    int y = projRect.y + (viewRect.y + 97);
    int clampedX = MathUtil.clamp(x, 0, GameCanvas.canvasWidth - 1);
    int clampedY = MathUtil.clamp(y, 0, GameCanvas.canvasHeight - 1);
    out.x = clampedX << 16;
    out.y = clampedY << 16;
    return true;
  }

  public final int getMode() {
    return GameCanvas.gameMode();
  }

  /**
   * Shows the player's name for 1000 ms, in the user-team or the opponent slot.
   */
  public final void highlightPlayer(Car player) {
    if (player.side == playerSide) {
      highlightTimer = 1000;
      highlightIndex = player.lane;
      return;
    }
    opponentHighlightTimer = 1000;
    opponentHighlightIndex = player.lane;
  }

  /**
   * Column 4 counts steals; in step 3 the step finishes after a 1000 ms delay.
   */
  public final void recordSteal(Car player) {
    int row = player.side * 3 + player.lane;
    stats[row][4]++;
    if (getMode() == 2 && tutorialStep == 3) {
      tutorialStepDone = true;
      tutorialDelay = 1000;
    }
  }

  /**
   * Column 3 counts blocks; the user's blocks are also reported to the canvas.
   */
  public final void recordBlock(Car player) {
    int row = player.side * 3 + player.lane;
    stats[row][3]++;
    if (player.side == playerSide) {
      display.addStat(GameCanvas.gameMode(), 1, 1, true);
    }
  }

  public final void addStat(int row, int column, int amount) {
    stats[row][column] += amount;
  }

  /**
   * update counts this down with the unscaled frame delta, and passBall refuses while it is
   * positive.
   */
  public final void startPassCooldown() {
    passCooldown = 1000;
  }

  /**
   * True when |x| exceeds 717606 (LEFT_LIMIT minus 16384) and |z| is below 59926.
   */
  public static boolean isUnderBasket(Vec3 point) {
    if (Math.abs(point.x) > LEFT_LIMIT - 16384 && Math.abs(point.z) < MIN_TILT) {
      return true;
    }
    return false;
  }

  public final void setPossession(int possessionTeam) {
    this.possessionTeam = possessionTeam;
    if (possessionTeam != -1) {
      lastPossessionTeam = possessionTeam;
    }
  }

  public final RingTable getAnimInfo(int index) {
    return rings[index];
  }

  public final Frame getOpponentTeam(Car player) {
    return sides[1 - player.side];
  }

  public final Frame getTeamOf(Car player) {
    return sides[player.side];
  }

  public final Frame getTeam(int team) {
    return sides[team];
  }

  public final Frame getPlayerTeam() {
    return sides[playerSide];
  }

  /**
   * Indexes 0 to 2 are home lanes and 3 to 5 away lanes, the same layout as the stats rows.
   */
  public final Car getPlayerAt(int index) {
    int team;
    int slot;
    if (index < 3) {
      team = 0;
      slot = index;
    } else {
      team = 1;
      slot = index - 3;
    }
    return sides[team].laneFor(slot);
  }

  /**
   * tick acts on the request at its next frame.
   */
  public final void requestExit(boolean exitRequested, boolean skipResult) {
    this.exitRequested = exitRequested;
    this.skipResult = skipResult;
  }

  public final boolean hasWinner() {
    if (!sides[0].finished && !sides[1].finished) {
      return false;
    }
    return true;
  }

  public final void releaseAudio() throws IOException {
    GameCanvas.releaseSounds();
  }

  /**
   * Opens the pause overlay when not loading and no overlay is showing.
   */
  public final void pause() throws IOException {
    if (!loading && overlay == -1 || !loading && !overlayActive) {
      setOverlay(0);
    }
  }
}
