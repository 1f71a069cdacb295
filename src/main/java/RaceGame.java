/*
 * Runs one tennis match on a 240x320 screen. runLoadingStep builds the assets over numbered
 * loading steps, and runFrame is then called once per frame: it moves the camera, updates the
 * sprites, advances the current screenMode, and draws the court image with the racers, ball and
 * HUD on top. The public callbacks onServe, onShot, onBallLaunched and onBallBounce, together with
 * checkNet, record rally events as bits in eventFlags. endPoint turns the first such event into a
 * point through awardPoint, which updates gamePoints, gamesWon and setsWon. After each point
 * updatePlay walks a small phase machine through protests, changeovers, pre-serve animations and
 * startPoint. All state is static and shared between these methods, so initGameState and the
 * loading steps must run before any match method, and releaseAssets drops the references again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceGame {
    /**
     * updateLineCall reads this table as lineCallKinds[zoneColumn][zoneRow]. drawLineCall maps
     * each value from 1 to 7 to full or half horizontal and vertical line bars in the inset, so
     * the stored value selects which line pieces are shown.
     */
    public static int[][] lineCallKinds;
    /**
     * World z of the five court lines that setZones can pick by index. The middle value 18300 is
     * also the net line that netContact, onBallBounce and the draw order test against.
     */
    public static final int[] zoneZs = {6415, 11900, 18300, 24700, 30185};
    /**
     * World x of the five side lines, picked by zone index. Doubles rallies use indices 0 to 4 and
     * singles 1 to 3. The middle value 9085 serves as the centre line when sides are chosen for
     * labels and widgets.
     */
    public static final int[] zoneXs = {3660, 4970, 9085, 13200, 14510};
    /**
     * Point labels indexed by a game score of 0 to 3 points.
     */
    public static final String[] pointLabels = {"0", "15", "30", "40"};
    /**
     * Seven rectangles as x, y, width and height in courtImage pixels. saveWidgetBackgrounds
     * copies the court pixels inside each one, so that a baked icon can later be painted over with
     * the clean background.
     */
    public static final int[][] widgetRects = {{101, 39, 39, 34}, {151, 39, 49, 34}, {211, 39, 41, 34}, {59, 35, 12, 38},
            {282, 35, 12, 38}, {9, 137, 21, 16}, {224, 116, 21, 16}};
    static int[] surfaceDamping;
    private static int lastResultText;
    private static int[] slotState;
    /**
     * Indexed by surface. loadPaletteFor writes the value into palette entry 11 of each racer
     * palette, and loading step 25 writes it into entry 10 of the button sheet palette.
     */
    public static final int[] surfaceColors = {-5618136, -13018773, -11372243};
    /**
     * The constructor sets 15, the value under which checkNet, followFocus, resetCourt and
     * loadCourt do their match work. The value 16 gives the camera a lower scroll limit in
     * stepCamera and changes labels and results in the pause menu.
     */
    public static int gameState;
    /**
     * Fixed table of 12 slots. updateSprites and projectSprites walk all of them and skip nulls,
     * while Engine.insertObject and Engine.removeObject add and remove the ball, racers and ball
     * kids.
     */
    protected static Sprite[] sprites;
    /**
     * The four skid cursors are created only at loading step 35, and only for surface 0. For other
     * surfaces that step does not create them.
     */
    public static ItemCursor skidNearRight;
    public static ItemCursor skidNearLeft;
    public static ItemCursor skidFarLeft;
    public static ItemCursor skidFarRight;
    /**
     * Projection parameters set by setCamera. The distance is added to the depth, the scale
     * multiplies both screen axes, and the sine and cosine of the camera angle mix world y and z
     * into depth and screen y.
     */
    public static int cameraDistance;
    public static int cameraScale;
    private static long cameraSin;
    private static long cameraCos;
    /**
     * While this is true, stepCamera calls updateCameraFollow each frame. resetCamera sets it, and
     * setCameraPosition clears it to hold a fixed view.
     */
    protected static boolean followCamera;
    /**
     * Resting scroll position. initMapBounds sets it to 56 and 10, and resetCamera restores it.
     */
    protected static int cameraBaseX;
    protected static int cameraBaseY;
    /**
     * Scroll offset of courtImage in pixels. Every map coordinate has these values subtracted to
     * become a screen coordinate, as in toScreen and toScreenOffset.
     */
    protected static int cameraX;
    protected static int cameraY;
    /**
     * Pixels added per frame by stepCamera. startIntro sets cameraVelX to -2, and centerOnRacer
     * sets cameraVelY to the sign of the player's z velocity.
     */
    protected static int cameraVelY;
    protected static int cameraVelX;
    /**
     * targetCameraX is only ever set to cameraBaseX, by resetCamera and initMapBounds.
     * desiredCameraX is the camera x that centerOnRacer asks for. updateCameraFollow heads for it
     * when targetCameraX has not moved and lies strictly between 0 and 115.
     */
    private static int targetCameraX;
    private static int desiredCameraX;
    /**
     * Scratch pair reused by centerOnRacer, so no array is allocated per frame.
     */
    private static int[] scratchPos = new int[2];
    /**
     * Projected x of the left and right far-baseline corners and projected y of that baseline,
     * found once by initMapBounds. normalizeToMap scales every projected point against them.
     */
    static int mapLeft;
    static int mapTop;
    static int mapRight;
    /**
     * The 355x329 court backdrop, drawn each frame at minus the camera offset. The clock, the
     * serve speed, finished line-judge poses and finished widget animations are painted straight
     * into it, so they persist without being redrawn.
     */
    protected static Image courtImage;
    static Sprite ballSprite;
    static Racer playerRacer;
    /**
     * When this is non-null at startMatch, it becomes the server, the intro is skipped and
     * accessMatchRecord(false) reloads the saved match. startMatch then clears it.
     */
    static Racer pendingPlayer;
    protected static boolean doubles;
    public static ItemList[] playerSheets;
    public static ItemList meterSheet;
    public static ItemList arrowSheet;
    /**
     * Court surface index from 0 to 2. It picks the layer and palette of the court, net and HUD
     * sheets, the damping values and the surface colour. Surface 0 also enables the skid cursors
     * and server animation 8.
     */
    public static int surface;
    /**
     * Damping values that loadCourt reads from surfaceDamping. initLayout zeroes them until a
     * court is loaded.
     */
    public static int surfaceDampX;
    public static int surfaceDampZ;
    public static int surfaceDampY;
    static Racer rivalRacer;
    /**
     * Up to four racers in creation order: player, rival, then the two partners in doubles.
     * racerCount counts the filled slots, and every loop over racers stops there.
     */
    private static Racer[] racers;
    private static int racerCount;
    /**
     * The nearSide value of the side that must play the ball next. updateTurnState sets it to the
     * server's side before a point, and onShot flips it to the side opposite the hitter.
     */
    static boolean sideToPlay;
    private static Racer partnerRacer;
    private static Racer partnerRival;
    /**
     * The last racer of each team to hit the ball in doubles. onServe resets them to the main
     * racers, onBallLaunched updates them, and awardPoint and endPoint read them for captions and
     * reactions.
     */
    private static Racer playerTeamHitter;
    private static Racer rivalTeamHitter;
    /**
     * updateTurnState flips this after each point in doubles, and switchServer resets it to 0.
     * While it is 1, getOpponent returns the teammate of the usual opponent, so the receiver
     * alternates between points.
     */
    static int swapFlag;
    static Racer server;
    /**
     * Current screen. startIntro sets 1, startPoint 2, onServe 5, showResults 7, the results
     * screen moves on to 8, openPauseMenu sets 10 and the tutorial screens set 11. runFrame
     * dispatches on this value.
     */
    public static int screenMode;
    /**
     * screenMode at the moment the pause menu opened. closePauseMenu restores it.
     */
    private static int savedMode;
    static ItemList netSheet;
    private static ItemList[] rivalSheets;
    private static ItemList hudSheet;
    private static ItemList lineCallSheet;
    private static ItemList gaugeSheet;
    private static ItemList buttonSheet;
    private static ItemList overlaySheet;
    /**
     * Marker cursor drawn at markX and markY. It shows predicted landing spots during a rally,
     * random marks during the intro and the target on tutorial screen 44.
     */
    static ItemCursor markCursor;
    private static ItemCursor netCursor;
    /**
     * Indices of the zone lines nearest to the last classified point, one into zoneXs and one into
     * zoneZs. classifyPosition chooses them among the active zone edges.
     */
    static int zoneColumn;
    static int zoneRow;
    /**
     * Last classifyPosition result: 0 inside the active zone, 1 wide of it in x but within 1000 of
     * its z range, and -1 otherwise.
     */
    static int zoneResult;
    static int lineDz;
    static int lineDx;
    /**
     * During a rally this holds the inset kind from updateLineCall, with 0 meaning no inset.
     * During loading, runLoadingStep reuses it as the index of the tip text, which is why
     * resetMatch sets it back to 0.
     */
    static int lineCallKind;
    static int callVelX;
    static int callVelZ;
    /**
     * Shots in the current point. It is 0 before the serve, becomes 1 when onShot handles the
     * serve and 2 on the return. So shotCount == 1 inside onShot means the return is being
     * handled, and shotCount <= 1 in endPoint means the point ended before any return.
     */
    static int shotCount;
    /**
     * onShot raises this by one on each call; it does not track elapsed time. drawClock shows it
     * as minutes and seconds.
     */
    static int gameSeconds;
    /**
     * Event bits for the current point: 1 net, 2 out, 4 bounce on the hitter's own side, 8 return
     * fault and 0x10 second bounce. onServe clears them, and the first bit set ends the rally
     * through endPoint.
     */
    static int eventFlags;
    /**
     * frameTick at which the point ended, or 0 while the rally runs. Message, caption and inset
     * timing count from it.
     */
    static int eventTime;
    /**
     * Indices into zoneXs and zoneZs that bound the area where the ball must land. setZones sets
     * them from onShot.
     */
    static int zoneLeftIndex;
    static int zoneBottomIndex;
    static int zoneRightIndex;
    static int zoneTopIndex;
    /**
     * Bounce position of the last out call. drawMessages uses it to place the popup.
     */
    private static int outX;
    private static int outZ;
    /**
     * Three line judges and the umpire, all on hudSheet. callingJudge and judgeCallTime record
     * which judge signalled a close ball in and when, so updatePlay can return that judge to frame
     * 3 after 12 frames.
     */
    private static ItemCursor[] lineJudges;
    private static ItemCursor umpire;
    private static int callingJudge;
    private static long judgeCallTime;
    /**
     * Shared scratch array for projections and reach estimates. Several methods overwrite it, so
     * values stored in it do not survive across calls.
     */
    private static final int[] scratchInts = new int[8];
    /**
     * roundLimit is the number of games needed to win a set. maxRounds is the maximum number of
     * sets; it is always odd, so (maxRounds + 1) / 2 sets win the match.
     */
    private static int roundLimit;
    private static int maxRounds;
    /**
     * gamePoints is indexed [set][game][side], gamesWon [set][side] and setsWon [side], with side
     * 0 the player's team and side 1 the rival's.
     */
    static byte[][][] gamePoints;
    static byte[][] gamesWon;
    static byte[] setsWon;
    static int gameIndex;
    static int setIndex;
    /**
     * 0 on the first serve and 1 on the second. endPoint raises it on a serve fault, and the
     * scoring code resets it.
     */
    public static int faults;
    public static boolean matchOver;
    /**
     * Run of points in a row. Negative values count points won by the player's side and positive
     * values points won by the rival's. awardPoint restarts it at -1 or 1 when the run breaks, and
     * advanceGame zeroes it.
     */
    private static int streak;
    /**
     * Announcement text. drawCaptionBar draws it before a serve and drawAnnouncement after a
     * point. null means there is none.
     */
    static String caption;
    /**
     * String id that drawMessages shows after an event, or -1 for none. Id 16 becomes a popup at
     * outX, outZ, and ids 17 and 18 are drawn as centred text.
     */
    static int messageCode;
    /**
     * -1 means no score message, -2 shows the current game score, and 1 shows the game, set or
     * match text held in message.
     */
    static int messageKind;
    static String message;
    static int messageTimer;
    private static Image bannerImage;
    private static Image bannerImage2;
    private static Image overlayImage;
    private static boolean bannerDirty;
    /**
     * Soft key ids passed to Engine.drawSoftKeys, where -1 hides a key. runFrame also reads them
     * as modes: softKeyLeft 31 allows the pause menu, softKeyRight 8 lets a key press skip the
     * wait, and softKeyRight 27 lets the tutorial jump to the match.
     */
    private static int softKeyLeft;
    private static int softKeyRight;
    /**
     * True for one frame after the wait-skip key is pressed. runFrame clears it each frame before
     * testing the keys again.
     */
    private static boolean skipRequested;
    private static int bannerSlide;
    /**
     * frameTick when the scoreboard or the current pre-serve prompt started. drawScoreboard and
     * drawSideChange time from it.
     */
    private static int promptTime;
    /**
     * Animation ids passed to Racer.react at the end of a point. The tutorial uses -1, and
     * isNeutralTurn counts 2 or 3 as strong reactions.
     */
    private static int playerReaction;
    private static int rivalReaction;
    /**
     * Step of the post-point sequence in updatePlay: 0 wait, 1 set up after a wipe, 2 wait for
     * idle racers, 3 decide after a wipe, 4 wait for pre-serve animations, 5 changeover walk.
     */
    private static int phase;
    private static int cooldown;
    /**
     * Five cursors on buttonSheet. Cursors 0 and 1 are drawn at fixed far-side spots, 2 and 3
     * follow the left and right ball kids, and 4 belongs to the near racer in drawRacer.
     */
    private static ItemCursor[] widgets;
    private static Sprite leftBallKid;
    private static Sprite rightBallKid;
    /**
     * One entry per widgetRects row. widgetImages holds the saved court background, and
     * widgetDrawn is 1 while a baked copy of the icon sits on courtImage.
     */
    private static int[] widgetDrawn;
    private static Image[] widgetImages;
    /**
     * Action id 11 or 12 that queueProtest stores for the racer who disputes a close call, or -1.
     * startProtest and updatePlay act on it after the point.
     */
    private static int playerProtest;
    private static int rivalProtest;
    /**
     * Ten rows of two columns; racerSideIndex picks the column, which is 0 when the player's team
     * serves. Rows 0 and 4 count first and second serves, and rows 1 and 5 count points played on
     * them. Rows 3 and 7 count points won by the server, rows 2 and 6 points where the serve
     * bounced twice unreturned, row 8 second-serve faults and row 9 strokes of type 1.
     */
    static int[][] statCounts;
    /**
     * 1 or 2, the end of the court the teams occupy. changeEnds swaps it, and many positions and
     * frames change with it.
     */
    static int courtSide;
    public static boolean endChangePending;
    private static boolean ballToDraw;
    /**
     * 0 for none, 1 while the change-ends prompt shows and 2 for the follow-up prompt.
     * drawSideChange draws these prompts, and runFrame draws none of the other HUD meanwhile.
     */
    private static int sideChangeStep;
    /**
     * Marker position. It holds world x and z until placeMark converts them to map pixels in
     * place. markX 0 means no marker.
     */
    private static int markX;
    private static int markY;
    /**
     * Current prompt, set up by showPrompt and drawn by updatePrompt. dialogBreaks and dialogLines
     * keep the wrap result, so the text is not wrapped again each frame.
     */
    private static String dialogText;
    private static boolean dialogBig;
    private static int dialogKind;
    private static int dialogAction;
    private static int dialogHeight;
    private static int[][] dialogBreaks;
    private static int dialogLines;
    private static int promptStartTime;
    private static int promptTimeout;
    private static boolean hintPending;
    /**
     * -1 in a normal match. During the tutorial it holds the string id of the current tutorial
     * screen, from 43 to 49.
     */
    static int pendingScreen;
    /**
     * frameTick when the next tutorial screen was queued, or 0. runFrame opens that screen 6
     * frames later.
     */
    private static int pendingEventTime;
    private static int firstEventTime;
    /**
     * Counts how often screen 45 has opened in the current point. endPoint zeroes it, and runFrame
     * opens screen 45 only while it is 0.
     */
    private static int overtakeCount;
    private static int tutorialServes;
    private static int passCount;
    /**
     * Demo ball for tutorial screen 46, created on the first aim key press there.
     */
    private static Sprite ghostBall;
    private static int menuState;
    /**
     * Serve speed roll state for stepSpeedRoll. rollState runs from 1 to 4, and rollDigits holds
     * the hundreds, tens and units as they lock onto serveSpeed.
     */
    private static boolean speedRolling;
    private static int rollState;
    static int serveSpeed;
    private static int shownSpeed;
    private static int rollStep;
    private static int rollTick;
    private static int[] rollDigits;

    /**
     * Sets only the per-match defaults. Sheets, racers and arrays come from runLoadingStep and
     * initGameState.
     */
    public RaceGame() {
        gameState = 15;
        racerCount = 0;
        initLayout();
        clearMark();
        speedRolling = false;
        rollState = 1;
        hintPending = false;
        pendingScreen = -1;
        pendingEventTime = 0;
        firstEventTime = 0;
        overtakeCount = 0;
        tutorialServes = 0;
        passCount = 0;
    }

    private static void prepareMatch() {
        swapFlag = 0;
        doubles = Engine.isDoubleMode();
        // matchOptions[2] = 0 gives games to 2. matchOptions[3] = 1 gives maxRounds 3, so (maxRounds
        // + 1) / 2 = 2 sets are needed to win the match.
        roundLimit = Engine.matchOptions[2] + 2;
        maxRounds = 2 * Engine.matchOptions[3] + 1;
        if (pendingPlayer == null) {
            courtSide = 1;
        }
        // prepareMatch runs both in initGameState and in startMatch. courtSide is kept when
        // resuming with pendingPlayer.
        endChangePending = false;
    }

    /**
     * The two ball kids stand at the outer x of the court, 1660 and 16510. Their z values swap
     * with courtSide.
     */
    private static void placeBallKids() {
        int leftZ = 16300;
        int rightZ = 20300;
        if (courtSide == 1) {
            leftZ = 20300;
            rightZ = 16300;
        }
        leftBallKid.setVectors(new int[]{1660, 0, leftZ}, null, null);
        rightBallKid.setVectors(new int[]{16510, 0, rightZ}, null, null);
    }

    /**
     * Creates the per-match tables and the ball kids. placeBallKids must come after the two Sprite
     * constructions. matchesPlayed is counted and stored with accessRecord here, once per loading.
     */
    protected static void initGameState() {
        allocArrays();
        racers = new Racer[4];
        slotState = new int[]{-1, -1, -1};
        widgetDrawn = new int[7];
        widgetImages = new Image[7];
        statCounts = new int[10][2];
        rollDigits = new int[3];
        Engine.matchesPlayed++;
        Engine.accessRecord(true, 1);
        // 3 sets of up to 13 games each. The 13 slots cover 12 games to 6-6 plus a tiebreak game
        // at index 12.
        gamePoints = new byte[3][13][2];
        gamesWon = new byte[3][2];
        setsWon = new byte[2];
        rivalSheets = new ItemList[3];
        leftBallKid = new Sprite(Engine.currentMatch, 8);
        rightBallKid = new Sprite(Engine.currentMatch, 8);
        placeBallKids();
        prepareMatch();
    }

    /**
     * The camera follows the focus racer only under gameState 15.
     */
    protected static void followFocus() {
        if (gameState == 15) {
            panToRacer(getFocusRacer());
        }
    }

    /**
     * Before the serve (screenMode 2) desiredCameraX is left alone, so the camera stays on the
     * serving layout.
     */
    protected static void panToRacer(Racer racer) {
        if (screenMode != 2) {
            centerOnRacer(racer);
        }
    }

    /**
     * Stops audio player 2, releases all sheets, fonts and the icon and menu sheets, drops this
     * class's references and trims the item cache to 8192.
     */
    public static void exitToMenu() {
        Engine.stopPlayer(2);
        ItemList.releaseAll(-1);
        Engine.releaseFonts();
        Engine.iconSheet.release(true);
        Engine.menuSheet.release(true);
        releaseAssets();
        ItemList.trimCache(8192);
    }

    /**
     * Returns 0 when the player's team serves and 1 when it receives. statCounts columns use this,
     * so the statistics are kept per serving team.
     */
    private static int racerSideIndex() {
        if (playerRacer.nearSide == server.nearSide) {
            return 0;
        }
        return 1;
    }

    /**
     * Called when the server hits the serve. The order matters: onShot reads screenMode != 5 to
     * choose the service box, so screenMode becomes 5 only at the end.
     */
    public void onServe() {
        if (doubles) {
            playerTeamHitter = playerRacer;
            rivalTeamHitter = rivalRacer;
        }
        if (faults == 0) {
            statCounts[0][racerSideIndex()]++;
        } else {
            statCounts[4][racerSideIndex()]++;
        }
        // A new rally starts with no event and no end time, so endPoint and the post-point timers
        // see a live point.
        eventTime = 0;
        eventFlags = 0;
        server.hitServe();
        int velocity = Sprite.magnitude(ballSprite.velX, ballSprite.velY, ballSprite.velZ, 12);
        int speed;
        if (Engine.gameSettings[4] == 1) {
            // The magnitude is reduced in integer steps: /1000 or /1609 depending on gameSettings[4],
            // then *36/10*13/8. For example, a velocity of 20000 with gameSettings[4] == 1 gives 20,
            // then 72, then 117. Each division truncates, so small magnitudes give 0.
            speed = velocity / 1000 * 36 / 10 * 13 / 8;
        } else {
            speed = velocity / 1609 * 36 / 10 * 13 / 8;
        }
        // serveSpeed caps the target of the countdown roll in stepSpeedRoll. drawServeSpeed clamps
        // anything of 1000 or more to 999.
        serveSpeed = speed;
        // The display starts from 000, and stepSpeedRoll rolls each digit up to serveSpeed, units
        // first.
        shownSpeed = 0;
        speedRolling = true;
        rollState = 1;
        rollDigits[0] = 0;
        rollDigits[1] = 0;
        rollDigits[2] = 0;
        // onShot runs with shotCount 0, so it sets the service box zones and flips sideToPlay.
        // onBallLaunched then recomputes the ball path and starts the receiver's chase.
        onShot(server);
        onBallLaunched(server);
        ballSprite.clearBounceMark();
        // The ball joins the sprite table here. From then on updateSprites moves it, and the
        // indexOf checks in updateFrame and updatePlay treat it as still in play.
        Engine.insertObject(sprites, ballSprite);
        outX = 0;
        outZ = 0;
        messageCode = -1;
        messageKind = -1;
        messageTimer = 0;
        screenMode = 5;
        // In the tutorial, serves are counted, and the first serve by a kind-1 racer records its
        // frame.
        if (pendingScreen != -1) {
            tutorialServes++;
            if (firstEventTime == 0 && server.kind == 1) {
                firstEventTime = Engine.frameTick;
            }
        }
    }

    /**
     * Called per frame. A result of 2 from netContact means the ball struck the net, and 1 means
     * it crossed between 950 and 999 above the ground; both animate the net and the umpire.
     */
    public static void checkNet() {
        int result;
        if (gameState == 15 && ((result = netContact()) == 2 || result == 1)) {
            netCursor.reset(netSheet, 0, -1);
            umpire.reset(hudSheet, courtSide == 1 ? 2 : 10, -1);
            if (result == 2) {
                // The ball is put back 200 units on the side it came from, at 18100 or 18500
                // around the 18300 net, so it drops on the hitter's side. Only a fifth of velX is
                // kept, and the vertical and depth speeds are cleared.
                if (ballSprite.velZ > 0) {
                    ballSprite.setPosZ(18100);
                } else {
                    ballSprite.setPosZ(18500);
                }
                ballSprite.velX = ballSprite.velX / 5;
                ballSprite.velY = 0;
                ballSprite.velZ = 0;
                callNet();
            }
        }
    }

    /**
     * Bounce callback from a sprite. Only the first event of a live rally is judged. Later bounces
     * of the same ball fall through to the tutorial pass counter.
     */
    public void onBallBounce(Sprite sprite, int x, int y, int z) {
        if (screenMode == 5 && eventFlags == 0) {
            // A contact on the wrong side of z 18300, relative to sideToPlay, is handled as a
            // bounce on the hitter's own side.
            if (!sideToPlay && z > 18300 || sideToPlay && z < 18300) {
                callOwnSide();
                return;
            }
            // A bounceCount above 1 means the receiving side let the ball bounce twice, and
            // endPoint scores that for the hitter.
            if (sprite.bounceCount > 1) {
                callDoubleBounce();
                return;
            }
            // A ball with no horizontal movement is not line-judged. judgeOut must run before
            // updateLineCall, because it refreshes zoneColumn, zoneRow, lineDx and lineDz through
            // classifyPosition.
            if ((sprite.velX != 0 || sprite.velZ != 0) && screenMode == 5) {
                if (judgeOut(x, z)) {
                    callOut();
                    outX = x;
                    outZ = z;
                } else {
                    callIn();
                }
                updateLineCall(x, z);
            }
            return;
        }
        // On tutorial screen 46, each first bounce of the demo ball counts as one pass.
        if (sprite == ghostBall && sprite.bounceCount == 1) {
            passCount++;
        }
    }

    /**
     * Splits racer's team into the teammate covering the ball and the other. first is the teammate
     * nearer the net (smaller z on the near side, larger z on the far side), and second is the one
     * behind.
     */
    private static void chooseCover(Racer racer) {
        Racer other = getTeammate(racer);
        Racer first = racer;
        Racer second = other;
        if (racer.nearSide && racer.posZ > other.posZ || !racer.nearSide && racer.posZ < other.posZ) {
            first = other;
            second = racer;
        }
        // On the serve and the return (shotCount 1 or less) the back racer always covers.
        if (shotCount > 1) {
            int firstZ = first.posZ;
            int secondZ = second.posZ;
            int ballZ = ballSprite.posZ;
            int landingZ = ballSprite.reachPoints[ballSprite.reachPoints.length - 1][1];
            // The ball is already behind the net racer, so the back racer takes it.
            if (racer.nearSide && firstZ < ballZ || !racer.nearSide && firstZ > ballZ) {
                first.covering = false;
            } else if (racer.nearSide && landingZ < secondZ || !racer.nearSide && landingZ > secondZ) {
                // The ball lands in front of the back racer, so whoever is nearer the landing
                // point covers; ties go to first. first is measured to the point where the ball
                // path crosses its z, or to the landing point if the ball also lands in front of
                // it.
                int landingX = ballSprite.reachPoints[ballSprite.reachPoints.length - 1][0];
                int dx1 = first.posX - ballSprite.reachAt(firstZ);
                int dz1 = 0;
                if (first.nearSide && landingZ < firstZ || !first.nearSide && landingZ > firstZ) {
                    dx1 = first.posX - landingX;
                    dz1 = firstZ - landingZ;
                }
                int dx2 = second.posX - landingX;
                int dz2 = secondZ - landingZ;
                if (dx1 * dx1 + dz1 * dz1 <= dx2 * dx2 + dz2 * dz2) {
                    first.covering = true;
                } else {
                    first.covering = false;
                }
            } else {
                // The ball lands at or behind the back racer. first covers if it can reach the
                // path with time to spare. Otherwise the two racers' lateral gaps are weighed
                // against their distances from the ball's z.
                first.interceptX = ballSprite.reachAt(firstZ);
                second.interceptX = ballSprite.reachAt(secondZ);
                int gap;
                // The first 1600 units of sideways distance count as reach, so only the remainder
                // costs running time.
                if ((gap = Math.abs(first.interceptX - first.posX) - 1600) < 0) {
                    gap = 0;
                }
                int runTime = gap / Racer.sideSpeeds[0];
                int ballTime;
                // This is the margin between the ball's time to reach first's z and first's
                // running time. It is scaled by 12/1000, and a value of 1 or more means first
                // arrives with time to spare. If ballSprite.velZ is 0, this divides by zero.
                if (((ballTime = (ballZ - firstZ) / ballSprite.velZ) - runTime) * 12 / 1000 >= 1) {
                    first.covering = true;
                } else if (Math.abs(firstZ - ballZ) * Math.abs(second.interceptX - second.posX)
                        > Math.abs(secondZ - ballZ) * Math.abs(first.interceptX - first.posX)) {
                    // The test above is a cross-multiplied comparison: first covers when its
                    // lateral gap per unit of z distance to the ball is smaller than second's.
                    first.covering = true;
                } else {
                    first.covering = false;
                }
            }
        } else {
            first.covering = false;
        }
        // Exactly one of the two teammates covers after this line.
        second.covering = !first.covering;
    }

    /**
     * Tutorial screens keep their own text, so captions are dropped while pendingScreen is set.
     */
    private static void setCaption(String text) {
        if (pendingScreen == -1) {
            RaceGame.caption = text;
        }
    }

    /**
     * Called after each shot, including the serve. updateBallTrajectory runs first, so the reach
     * points and landing mark are fresh before startChase and predictLanding read them.
     */
    public void onBallLaunched(Racer hitter) {
        updateBallTrajectory();
        // onShot has already flipped sideToPlay, so this starts the receiving side's main racer.
        if (sideToPlay == playerRacer.nearSide) {
            playerRacer.startChase();
        } else {
            rivalRacer.startChase();
        }
        if (pendingScreen == -1) {
            predictLanding();
        }
        if (doubles) {
            if (hitter.nearSide == playerRacer.nearSide) {
                playerTeamHitter = hitter;
            } else {
                rivalTeamHitter = hitter;
            }
            // In doubles the receiving team's partner chases too, and chooseCover then decides
            // which of the pair actually covers.
            Racer partner = partnerRacer;
            if (sideToPlay != playerRacer.nearSide) {
                partner = partnerRival;
            }
            partner.startChase();
            chooseCover(partner);
        }
    }

    /**
     * Called for every stroke, before onBallLaunched. It sets the landing zone for the ball, flips
     * sideToPlay and clears the per-shot line-call state.
     */
    public void onShot(Racer racer) {
        if (racer.strokeType == 1) {
            statCounts[9][racer.nearSide == playerRacer.nearSide ? 0 : 1]++;
        }
        // Before the serve the target is the diagonal service box. For example, a near-side server
        // serving from the right gets columns 1 to 2 and rows 1 to 2, which is x 4970 to 9085 and
        // z 11900 to 18300 on the far half. In the tutorial, a kind-1 racer's serve takes the
        // rally zones instead.
        if (screenMode != 5 && (pendingScreen == -1 || racer.kind != 1)) {
            if (server.nearSide) {
                if (server.serveRight) {
                    setZones(1, 1, 2, 2);
                } else {
                    setZones(2, 1, 3, 2);
                }
            } else if (server.serveRight) {
                setZones(2, 2, 3, 3);
            } else {
                setZones(1, 2, 2, 3);
            }
        } else if (doubles) {
            // Rally zones cover the receiving half: rows 0 to 2 when the near side hit and rows 2
            // to 4 when the far side hit. The doubles alleys (columns 0 and 4) are included only
            // in doubles.
            if (sideToPlay) {
                setZones(0, 0, 4, 2);
            } else {
                setZones(0, 2, 4, 4);
            }
        } else if (sideToPlay) {
            setZones(1, 0, 3, 2);
        } else {
            setZones(1, 2, 3, 4);
        }
        // sideToPlay is updated after the zones are chosen, because the branches above read the
        // value from before this stop.
        sideToPlay = !racer.nearSide;
        // -118850 is used as a "not set" value throughout this class (also for path entries and
        // bannerSlide). The 500-unit window checks fail while this value is in place.
        lineDx = -118850;
        lineDz = -118850;
        lineCallKind = 0;
        // Protests belong to one shot, so a new shot cancels any queued protest.
        playerProtest = -1;
        rivalProtest = -1;
        // shotCount 1 here is the return of serve. A volleyed return is a fault at once, and so,
        // in doubles, is a return by anyone other than the server's opponent from getOpponent.
        if (shotCount == 1) {
            if (racer.volley || doubles && racer != getOpponent(server)) {
                callReturnFault();
            }
            if (!racer.nearSide) {
                lineJudges[1].reset(hudSheet, 7, -2);
            }
            umpire.reset(hudSheet, courtSide == 1 ? 0 : 8, -1, true);
        }
        // In doubles the hitter's teammate recovers position after each shot.
        if (doubles) {
            getTeammate(racer).startRecovery();
        }
        shotCount++;
        gameSeconds++;
        clearMark();
    }

    public static ItemList getSheet(boolean playerSide, int i) {
        if (playerSide) {
            return playerSheets[i];
        }
        return rivalSheets[i];
    }

    /**
     * Straight opponents pair player with rival and partner with partner. In doubles with swapFlag
     * 1 the result is replaced by its teammate. In singles an unknown racer gives null.
     */
    public static Racer getOpponent(Racer racer) {
        Racer result = null;
        if (racer == playerRacer) {
            result = rivalRacer;
        } else if (racer == rivalRacer) {
            result = playerRacer;
        } else if (doubles) {
            if (racer == partnerRacer) {
                result = partnerRival;
            } else {
                result = partnerRacer;
            }
        }
        if (doubles && swapFlag == 1) {
            result = getTeammate(result);
        }
        return result;
    }

    /**
     * Picks by team side and by identity. Every call in this class is guarded by doubles, since
     * startMatch creates the partners only for doubles.
     */
    public static Racer getTeammate(Racer racer) {
        if (racer.nearSide == playerRacer.nearSide) {
            if (racer == playerRacer) {
                return partnerRacer;
            }
            return playerRacer;
        }
        if (racer == rivalRacer) {
            return partnerRival;
        }
        return rivalRacer;
    }

    /**
     * Prepares the serving side and box before the next point. serveRight flips only after a point
     * of the current game has been scored, and not after a first-serve fault. A new game starts
     * from advanceGame's serveRight true with both point counts at 0, so it does not flip.
     */
    private static void updateTurnState() {
        sideToPlay = server.nearSide;
        if (pendingScreen == -1 && faults == 0
                && (gamePoints[setIndex][gameIndex][0] != 0 || gamePoints[setIndex][gameIndex][1] != 0)) {
            server.serveRight = !server.serveRight;
            if (doubles) {
                swapFlag = 1 - swapFlag;
            }
            // In a tiebreak the server may also change after this point, through
            // changeTiebreakServer.
            if (isTiebreak()) {
                changeTiebreakServer();
            }
        }
        resetLineJudges();
    }

    /**
     * Returns both ball kid widgets to their idle animations 5 and 6 and takes the ball kids out
     * of the sprite table. It skips the work when widget 2 is already idle, unless the ends are
     * changing.
     */
    private static void resetBallKids() {
        int anim = widgets[2].animation;
        if (endChangePending || anim != 5 && anim != 6) {
            widgets[2].reset(buttonSheet, 5, -2);
            widgets[3].reset(buttonSheet, 6, -2);
            placeBallKids();
            Engine.removeObject(sprites, leftBallKid);
            Engine.removeObject(sprites, rightBallKid);
        }
    }

    /**
     * Called from drawSideChange when its first prompt runs out, and from the standings rematch.
     * It does nothing unless endChangePending is set.
     */
    private static void changeEnds() {
        if (endChangePending) {
            if (courtSide == 1) {
                courtSide = 2;
            } else {
                courtSide = 1;
            }
            for (int i = 0; i < 7; i++) {
                widgetImages[i] = null;
            }
            // The course swap has to release the sheets and redraw the level before saveWidgetBackgrounds. The
            // icons then capture backgrounds from the new court, and drawClock and drawServeSpeed
            // redraw onto it.
            ItemList.releaseAll(-1);
            Engine.collectGarbage();
            loadCourt(surface, courtSide);
            ItemList.trimCache(3072);
            saveWidgetBackgrounds(-1);
            resetBallKids();
            leftBallKid.projectSelf();
            rightBallKid.projectSelf();
            drawClock();
            drawServeSpeed(0);
            resetRacerStates();
            resetUmpire();
            endChangePending = false;
            // The match record is stored after each change of ends.
            accessMatchRecord(true);
        }
    }

    private static void resetLineJudges() {
        for (int i = 0; i < lineJudges.length; i++) {
            lineJudges[i].reset(hudSheet, 7, -2);
        }
    }

    /**
     * Clears the per-point visuals before each serve: widgets to idle, judges and umpire to idle
     * poses, skid marks wiped, camera reset and clock redrawn.
     */
    public static void resetCourt() {
        if (gameState == 15) {
            for (int i = 0; i < 2; i++) {
                widgets[i].reset(buttonSheet, 0, -2);
            }
            resetBallKids();
            widgets[4].reset(buttonSheet, 0, -2);
            resetLineJudges();
            umpire.reset(hudSheet, courtSide == 1 ? 1 : 9, -2);
            playerRacer.clearSkidMarks();
            rivalRacer.clearSkidMarks();
            if (doubles) {
                partnerRacer.clearSkidMarks();
                partnerRival.clearSkidMarks();
            }
            resetCamera();
            drawClock();
        }
    }

    static boolean gameWinsSet(int side) {
        if (isTiebreak()) {
            return true;
        }
        // gamesWon holds the games won in the current set. This check runs before the increment
        // in awardPoint, so "roundLimit - 1" means the game about to be won reaches roundLimit.
        boolean wins = gamesWon[setIndex][side] >= roundLimit - 1;
        // With roundLimit 6, the set also needs a lead. At 5-4 the next game wins the set, but at
        // 5-5 it does not, and play can continue to 6-6, which isTiebreak treats as a tiebreak.
        if (roundLimit == 6) {
            wins = wins && gamesWon[setIndex][side] - gamesWon[setIndex][1 - side] >= 1;
        }
        return wins;
    }

    /**
     * Picks the pre-serve caption from the score. At the first point of a tiebreak it always
     * announces the tiebreak.
     */
    private static void chooseCaption() {
        if (isTiebreak() && faults == 0 && gamePoints[setIndex][gameIndex][0] == 0
                && gamePoints[setIndex][gameIndex][1] == 0) {
            caption = Engine.getString(2, 62);
            return;
        }
        int lead;
        // getScoreLead is nonzero only once a side has reached 3 points (6 in a tiebreak), so
        // these captions appear only near the end of a game.
        if ((lead = getScoreLead()) != 0) {
            int textId = -1;
            // The leading side would win the set with this game. Text 21 is used when either side
            // is one set from the match; for example, with maxRounds 3 and a side on one set, 2 -
            // 1 = 1. Otherwise text 20 is used.
            if (lead > 0 && gameWinsSet(0) || lead < 0 && gameWinsSet(1)) {
                if ((maxRounds + 1) / 2 - setsWon[0] != 1 && (maxRounds + 1) / 2 - setsWon[1] != 1) {
                    textId = 20;
                } else {
                    textId = 21;
                }
            } else {
                // Otherwise text 19 is used only when the side not serving leads. For example, if
                // the player serves (side 0) and trails 3-4, the lead is -1, giving 19.
                int side;
                if ((side = getSideIndex()) == 0 && lead < 0 || side == 1 && lead > 0) {
                    textId = 19;
                }
            }
            if (textId != -1) {
                caption = Engine.getString(2, textId);
            }
        }
    }

    /**
     * Sets up the next serve. cooldown counts down by one per point and wraps from 0 back to 2.
     */
    private static void startPoint() {
        Engine.resetMessageBox();
        Engine.clearKeys();
        sideChangeStep = 0;
        if (cooldown == 0) {
            cooldown = 2;
        } else {
            cooldown--;
        }
        phase = 0;
        shotCount = 0;
        judgeCallTime = 0L;
        bannerSlide = 0;
        resetCourt();
        // In the tutorial a kind-1 server uses the scripted serve and return. Otherwise both
        // players take their serve and return spots for the current box, and in doubles the
        // partners take theirs.
        if (pendingScreen != -1 && server.kind == 1) {
            server.startTutorialServe();
            getOpponent(server).startTutorialReturn();
        } else {
            chooseCaption();
            server.placeForServe(server.serveRight, 0);
            getOpponent(server).placeForReturn(server.serveRight, 0);
            if (doubles) {
                Racer partner;
                (partner = getTeammate(server)).placeForServe(server.serveRight, 1);
                getOpponent(partner).placeForReturn(server.serveRight, 1);
            }
            // promptTime restarts the scoreboard slide timer in drawScoreboard.
            promptTime = Engine.frameTick;
        }
        // screenMode 2 is the pre-serve state, handled by updateBeforeServe until onServe switches
        // to 5.
        screenMode = 2;
        setPlaySoftKeys();
    }

    /**
     * Returns 2 when the ball crossed the net plane below 950, 1 when it crossed between 950 and
     * 999, and 0 otherwise. The height at z 18300 is interpolated linearly between the previous
     * and current positions. For example, prevZ 18000 at y 1200 and posZ 18600 at y 600 give -300
     * * 600 / -600 + 600 = 900, so the result is 2.
     */
    private static int netContact() {
        if (ballSprite.prevZ == ballSprite.posZ) {
            return 0;
        }
        int vz = ballSprite.velZ;
        int prevZ = ballSprite.prevZ;
        int posZ = ballSprite.posZ;
        int posX;
        // This only counts crossings of z 18300 in the direction of travel, within x 4315 to
        // 13855. A ball resting on the line does not trigger it again.
        if ((posX = ballSprite.posX) >= 4315 && posX <= 13855
                && (vz > 0 && prevZ < 18300 && posZ > 18300 || vz < 0 && prevZ > 18300 && posZ < 18300)) {
            int height;
            if ((height = Math.abs((18300 - posZ) * (ballSprite.prevY - ballSprite.posY) / (prevZ - posZ)
                    + ballSprite.posY)) < 950) {
                return 2;
            }
            if (height < 1000) {
                return 1;
            }
            return 0;
        }
        return 0;
    }

    private static void setZones(int left, int top, int right, int bottom) {
        zoneLeftIndex = left;
        zoneTopIndex = top;
        zoneRightIndex = right;
        zoneBottomIndex = bottom;
    }

    static void updateLineCall(int x, int z) {
        // The window only updates when the point is within 500 of the zone edges in one axis and
        // within 500 of a line in the other. lineCallKind then stores lineCallKinds[column][row], or 1
        // or 2 when only one axis matched.
        if (x >= zoneXs[zoneLeftIndex] - 500 && x <= zoneXs[zoneRightIndex] + 500 && Math.abs(lineDz) <= 500
                || z >= zoneZs[zoneTopIndex] - 500 && z <= zoneZs[zoneBottomIndex] + 500 && Math.abs(lineDx) <= 500) {
            int row = -1;
            int column = -1;
            if (Math.abs(lineDz) <= 500) {
                row = zoneRow;
            }
            if (row != -1) {
                if (Math.abs(lineDx) <= 500) {
                    column = zoneColumn;
                }
                if (column != -1) {
                    // lineCallKinds is indexed as column first, then row.
                    lineCallKind = lineCallKinds[column][row];
                } else {
                    lineCallKind = 1;
                }
            } else {
                lineCallKind = 2;
            }
            // The velocity at the moment of the call is kept for the inset's ball path in
            // drawLineCall.
            callVelX = ballSprite.velX;
            callVelZ = ballSprite.velZ;
        }
    }

    public static int classifyPosition(int x, int z) {
        // This picks the nearer of the two active zone columns and rows. lineDx and lineDz
        // keep the signed distance, which updateLineCall and drawLineCall read later.
        int dxLeft = x - zoneXs[zoneLeftIndex];
        int dxRight = x - zoneXs[zoneRightIndex];
        if (Math.abs(dxLeft) < Math.abs(dxRight)) {
            zoneColumn = zoneLeftIndex;
            lineDx = dxLeft;
        } else {
            zoneColumn = zoneRightIndex;
            lineDx = dxRight;
        }
        int dzTop = z - zoneZs[zoneTopIndex];
        int dzBottom = z - zoneZs[zoneBottomIndex];
        if (Math.abs(dzTop) < Math.abs(dzBottom)) {
            zoneRow = zoneTopIndex;
            lineDz = dzTop;
        } else {
            zoneRow = zoneBottomIndex;
            lineDz = dzBottom;
        }
        // Worked case for the singles rally zones, columns 1 to 3 and rows 0 to 2 (x 4970 to
        // 13200, z 6415 to 18300). A bounce at x 3000, z 10000 lies left of the zone but within
        // its z range widened by 1000, so the result is 1.
        int result = -1;
        if (x >= zoneXs[zoneLeftIndex] && x <= zoneXs[zoneRightIndex] && z >= zoneZs[zoneTopIndex]
                && z <= zoneZs[zoneBottomIndex]) {
            result = 0;
        } else if ((x < zoneXs[zoneLeftIndex] || x > zoneXs[zoneRightIndex]) && z >= zoneZs[zoneTopIndex] - 1000
                && z <= zoneZs[zoneBottomIndex] + 1000) {
            result = 1;
        }
        return result;
    }

    /**
     * Picks who disputes the call. The player protests when an in call lands on the player's own
     * half, or when an out call is given on the rival's half, against the player's shot. The rival
     * protests otherwise. The action id, 11 or 12, depends on courtSide.
     */
    private static void queueProtest(boolean out) {
        if (!out && sideToPlay == playerRacer.nearSide || out && sideToPlay != playerRacer.nearSide) {
            playerProtest = courtSide == 1 ? 11 : 12;
            return;
        }
        rivalProtest = courtSide == 1 ? 11 : 12;
    }

    /**
     * Decides in or out from classifyPosition, then may flip a close call. Only bounces within 200
     * of a line are affected. The reversal threshold 5 * min / 200 is 0 below 40 units and 2 at
     * 100 units, and it is compared with a roll of randomInt(0, 99).
     */
    private static boolean judgeOut(int x, int z) {
        int zone;
        boolean outcome = (zone = classifyPosition(x, z)) != 0;
        zoneResult = zone;
        int min;
        if ((min = Math.min(Math.abs(lineDx), Math.abs(lineDz))) < 200) {
            if (Engine.randomInt(0, 99) < 5 * min / 200) {
                outcome = zone == 0;
                // After a reversal the wronged side protests when a second roll beats 50 * min /
                // 200, for example 25 at 100 units. Without a reversal, a further roll can still
                // queue a protest.
                if (Engine.randomInt(0, 99) > 50 * min / 200) {
                    queueProtest(outcome);
                }
            } else if (Engine.randomInt(0, 99) < 5 * min / 200) {
                queueProtest(outcome);
            }
        }
        return outcome;
    }

    private static boolean isTiebreak() {
        if (roundLimit == 6 && gamesWon[setIndex][0] == 6 && gamesWon[setIndex][1] == 6) {
            return true;
        }
        return false;
    }

    /**
     * Acts only in a tiebreak. The serve changes when the number of points played so far is odd.
     * In doubles, the count plus one is taken mod 8, and remainders above 3 hand the serve to the
     * teammate: totals 3 and 5 give 4 and 6, so the teammate serves, while totals 1 and 7 give 2
     * and 0, so it does not.
     */
    private static boolean changeTiebreakServer() {
        int points;
        if (((points = gamePoints[setIndex][gameIndex][0] + gamePoints[setIndex][gameIndex][1]) & 1) == 1) {
            Racer previous = RaceGame.server;
            switchServer();
            if (doubles) {
                points++;
                if (points % 8 > 3) {
                    RaceGame.server = getTeammate(RaceGame.server);
                }
            }
            // The new server keeps the previous server's box side.
            RaceGame.server.serveRight = previous.serveRight;
            sideToPlay = RaceGame.server.nearSide;
            return true;
        }
        return false;
    }

    private static void forceGameWin(boolean playerWins) {
        int side = playerWins ? 0 : 1;
        // This keeps adding points to side side until it leads by at least 2 and holds at least 4
        // points, which is exactly the game-win rule for a normal game.
        while (gamePoints[setIndex][gameIndex][side] - gamePoints[setIndex][gameIndex][1 - side] <= 1
                || gamePoints[setIndex][gameIndex][side] <= 3) {
            gamePoints[setIndex][gameIndex][side]++;
        }
    }

    private static void forceMatchWin(boolean playerWins) {
        int side = playerWins ? 0 : 1;
        // The loop stops as soon as side side leads by one set, whatever maxRounds is.
        while (setsWon[side] <= setsWon[1 - side]) {
            setsWon[side]++;
        }
        matchOver = true;
        caption = null;
    }

    /**
     * won is true when the player's team took the point. In the tutorial nothing is scored.
     */
    private static void awardPoint(boolean won) {
        if (pendingScreen != -1) {
            return;
        }
        // debug keys that force a game result
        switch (Engine.cheatCode) {
            case 54:
                won = true;
                forceGameWin(true);
                Engine.cheatCode = 0;
                break;
            case 55:
                won = false;
                forceGameWin(false);
                Engine.cheatCode = 0;
                break;
            default:
                // Codes 8 and 9 only override who won: 8 gives the point to the player and 9 to
                // the rival.
                if (Engine.cheatCode >= 8 && Engine.cheatCode <= 9) {
                    won = Engine.cheatCode == 8;
                }
                break;
        }
        if (won) {
            if (streak > 0) {
                streak = -1;
            } else {
                streak--;
            }
        } else if (streak < 0) {
            streak = 1;
        } else {
            streak++;
        }
        messageKind = -2;
        // The variable is 1 when the side of the active racer gained the point. Statistics below
        // index by side, so rows 1/3 and 5/7 depend on faults.
        int serverScored = won && playerRacer.nearSide == server.nearSide
                || !won && playerRacer.nearSide != server.nearSide ? 1 : 0;
        // Points that ended on the serve count only when the server won them. So a double fault,
        // where shotCount is 1 and the receiver scores, adds nothing to rows 1 and 5.
        if (shotCount > 1 || serverScored != 0) {
            if (faults == 0) {
                statCounts[1][racerSideIndex()]++;
                if (serverScored != 0) {
                    statCounts[3][racerSideIndex()]++;
                }
            } else {
                statCounts[5][racerSideIndex()]++;
                if (serverScored != 0) {
                    statCounts[7][racerSideIndex()]++;
                }
            }
        }
        // Captions for a ball that bounced twice on the rival's side, hit by the player's team (in
        // doubles, by the player rather than the partner).
        if (won && (eventFlags & 0x10) != 0 && (doubles && playerTeamHitter == playerRacer || !doubles)) {
            if (playerRacer.lastStrokeType == 1) {
                setCaption(Engine.getString(2, 30));
            } else {
                Racer rival = RaceGame.rivalRacer;
                if (doubles && RaceGame.rivalRacer.covering) {
                    rival = partnerRival;
                }
                int textId = -1;
                // A deep rival, beyond z 24700 on the near side or 11900 on the far side, gives
                // text 28 or 29 depending on ball speed. Otherwise only a fast ball, with
                // shotSpeed of 20000 or more, gives text 27.
                if (rival.nearSide && rival.posZ > 24700 || !rival.nearSide && rival.posZ < 11900) {
                    if (ballSprite.shotSpeed >= 20000) {
                        textId = 28;
                    } else {
                        textId = 29;
                    }
                } else if (ballSprite.shotSpeed >= 20000) {
                    textId = 27;
                }
                if (textId >= 0) {
                    setCaption(Engine.getString(2, textId));
                }
            }
        }
        int side = 0;
        if (!won) {
            side = 1;
        }
        int winnerReaction = 1;
        int loserReaction = 0;
        byte[] scores = gamePoints[setIndex][gameIndex];
        byte newScore = (byte) (scores[side] + 1);
        scores[side] = newScore;
        int lead = newScore - gamePoints[setIndex][gameIndex][1 - side];
        boolean tiebreak;
        // A game is won with at least 4 points (7 in a tiebreak) and a lead of 2. For example,
        // 40-30 is 3-2, and the next point makes 4-2 and wins. From 4-4 a point makes 5-4, which
        // is not enough.
        if ((!(tiebreak = isTiebreak()) && newScore >= 4 || tiebreak && newScore >= 7) && lead >= 2) {
            // sideText picks string 12, the label drawRacer shows over the player, when side 0 has
            // more points, and string 11 otherwise.
            int sideText = 11;
            if (gamePoints[setIndex][gameIndex][0] > gamePoints[setIndex][gameIndex][1]) {
                sideText = 12;
            }
            // resultText is 15 after a game, 16 after a set and 17 after the match.
            int resultText = 15;
            if (gameWinsSet(side)) {
                gamesWon[setIndex][side]++;
                // (maxRounds + 1) / 2 sets win the match, so when the winner needed just one more
                // set, this game ends the match. With maxRounds 3 and one set already won, 2 - 1 =
                // 1, so the match is over.
                if ((maxRounds + 1) / 2 - setsWon[side] == 1) {
                    setsWon[side]++;
                    winnerReaction = 2;
                    matchOver = true;
                    caption = null;
                    resultText = 17;
                } else {
                    setsWon[side]++;
                    // advanceSet also advances the game, so the server changes at a set end too.
                    advanceSet();
                    resultText = 16;
                }
            } else {
                gamesWon[setIndex][side]++;
                // endChangePending is flagged after every odd-numbered game of a set, counted from
                // 1. It is then consumed by updatePlay and changeEnds.
                if ((gameIndex + 1 & 1) != 0) {
                    flagEndChange();
                }
                advanceGame();
            }
            messageKind = 1;
            message = new StringBuffer().append(Engine.getString(0, resultText)).append(" ")
                    .append(Engine.getString(0, sideText)).append(" ").append(new String("\u80dc")).toString();
            lastResultText = resultText;
        } else {
            // The point did not end a game, so the next point starts again on a first serve.
            faults = 0;
        }
        // Rallies of more than 5 shots give the winner reaction 2. Such rallies, or a run longer
        // than 2 points, give the loser reaction 3.
        if (shotCount > 5) {
            winnerReaction = 2;
        }
        if (shotCount > 5 || Math.abs(streak) > 2) {
            loserReaction = 3;
        }
        if (won) {
            playerReaction = winnerReaction;
            rivalReaction = loserReaction;
        } else {
            playerReaction = loserReaction;
            rivalReaction = winnerReaction;
        }
        // Codes 56 and 57 settle the whole match after the point has been scored.
        switch (Engine.cheatCode) {
            case 56:
                forceMatchWin(true);
                Engine.cheatCode = 0;
                break;
            case 57:
                forceMatchWin(false);
                Engine.cheatCode = 0;
                break;
            default:
                break;
        }
        bannerDirty = true;
    }

    /**
     * The two ball kids head towards the court centre with velX of 3500 and -3500. They enter the
     * sprite table so that updateSprites moves them. Nothing happens in the tutorial.
     */
    private static void sendBallKids() {
        if (pendingScreen == -1) {
            widgets[3].reset(buttonSheet, 8, 2);
            rightBallKid.velX = -3500;
            widgets[2].reset(buttonSheet, 7, 2);
            leftBallKid.velX = 3500;
            Engine.insertObject(sprites, rightBallKid);
            Engine.insertObject(sprites, leftBallKid);
        }
    }

    /**
     * True for the results 0 and 1 of randomInt(0, 5).
     */
    private static boolean rollChance() {
        if (Engine.randomInt(0, 5) <= 1) {
            return true;
        }
        return false;
    }

    /**
     * Maps reactions 1 and 2 to 1 and everything else to 0. endPoint uses it for the partners'
     * milder reactions.
     */
    private static int toIndex(int i) {
        if (i != 2 && i != 1) {
            return 0;
        }
        return 1;
    }

    /**
     * Scores the point for the first event bit set, checked in a fixed order, then plays reactions
     * and prepares the wait. It runs inside the call that set the bit, so eventTime marks that
     * frame.
     */
    private static void endPoint() {
        clearMark();
        ballSprite.speedClass = 0;
        eventTime = Engine.frameTick;
        RaceGame.playerReaction = 0;
        RaceGame.rivalReaction = 0;
        // Return fault (8): the serving team wins.
        if ((eventFlags & 8) != 0) {
            messageCode = 17;
            awardPoint(RaceGame.playerRacer.nearSide == server.nearSide);
        } else if ((eventFlags & 0x10) != 0) {
            // Second bounce (0x10): sideToPlay is the receiving side, so the point goes to the
            // hitter's team. On the serve (shotCount 1) it also counts in row 2 or 6, and a serve
            // by the player gets caption 26.
            int playerServed = 0;
            if (shotCount == 1) {
                playerServed = server == RaceGame.playerRacer ? 1 : 0;
                statCounts[faults == 0 ? 2 : 6][racerSideIndex()]++;
            }
            awardPoint(sideToPlay != RaceGame.playerRacer.nearSide);
            if (playerServed != 0) {
                setCaption(Engine.getString(2, 26));
            }
        } else if ((eventFlags & 4) != 0) {
            // Bounce on the hitter's own side (4): the receiving team wins.
            awardPoint(sideToPlay == RaceGame.playerRacer.nearSide);
        } else if ((eventFlags & 0x20) != 0) {
            awardPoint(sideToPlay != RaceGame.playerRacer.nearSide);
        } else if (shotCount <= 1) {
            // A fault on the first serve only moves faults to the second serve. A second
            // fault gives the point to the receiving side.
            if (faults++ == 0) {
                messageCode = 17;
            } else {
                statCounts[8][racerSideIndex()]++;
                messageCode = 18;
                awardPoint(RaceGame.playerRacer.nearSide != server.nearSide);
            }
        } else if ((eventFlags & 7) != 0) {
            // Net or out during a rally: the receiving team wins, and an out call shows message
            // 16.
            awardPoint(sideToPlay == RaceGame.playerRacer.nearSide);
            if ((eventFlags & 2) != 0) {
                messageCode = 16;
            }
        }
        // In doubles the reacting racer is the last hitter when that team's reaction is 2.
        // Otherwise it is either teammate, chosen by randomInt(0, 100) < 50.
        Racer player = RaceGame.playerRacer;
        if (doubles) {
            if (playerTeamHitter != null && RaceGame.playerReaction == 2) {
                player = playerTeamHitter;
            } else if (Engine.randomInt(0, 100) < 50) {
                player = partnerRacer;
            }
        }
        // A singles match won by the player picks a winning pose: 19 on rollChance, else 18 if the
        // player's side served, else 2.
        if (matchOver && setsWon[0] > setsWon[1] && !doubles) {
            if (Engine.playMode == 6 && Engine.playMode == 3) {
                RaceGame.playerReaction = 19;
            } else if (rollChance()) {
                RaceGame.playerReaction = 19;
            } else if (server.nearSide == RaceGame.playerRacer.nearSide) {
                RaceGame.playerReaction = 18;
            } else {
                RaceGame.playerReaction = 2;
            }
        }
        Racer rival = RaceGame.rivalRacer;
        if (doubles) {
            if (rival != null && RaceGame.rivalReaction == 2) {
                rival = rivalTeamHitter;
            } else if (Engine.randomInt(0, 100) < 50) {
                rival = partnerRival;
            }
        }
        // The tutorial suppresses reactions with -1, and screen 49 is queued again after every
        // fourth serve by the rival.
        if (pendingScreen != -1) {
            overtakeCount = 0;
            switch (pendingScreen) {
                case 49:
                    if (server == RaceGame.rivalRacer && tutorialServes % 4 == 0) {
                        pendingEventTime = Engine.frameTick;
                        pendingScreen = 49;
                    }
                    break;
                default:
                    break;
            }
            RaceGame.playerReaction = -1;
            RaceGame.rivalReaction = -1;
        }
        player.react(RaceGame.playerReaction, 0);
        rival.react(RaceGame.rivalReaction, 0);
        if (doubles) {
            int partnerReaction = RaceGame.playerReaction;
            // The partner copies a strong reaction (2 or 3) a third of the time. Otherwise it is
            // mapped by toIndex to 1 for values 1 and 2, or 0. The rival partner's test also reads
            // playerReaction.
            if (RaceGame.playerReaction != 2 && RaceGame.playerReaction != 3 || Engine.randomInt(0, 99) >= 33) {
                partnerReaction = toIndex(RaceGame.playerReaction);
            }
            getTeammate(player).react(partnerReaction, 4);
            int rivalPartnerReaction = RaceGame.rivalReaction;
            if (RaceGame.playerReaction != 2 && RaceGame.playerReaction != 3 || Engine.randomInt(0, 99) >= 33) {
                rivalPartnerReaction = toIndex(RaceGame.rivalReaction);
            }
            getTeammate(rival).react(rivalPartnerReaction, 4);
        }
        resetLineJudges();
        int i = -1;
        int i1 = -1;
        // When cooldown is 0 and the rival serves, widgets 0 and 1 play animation 1.
        if (cooldown == 0 && server.nearSide == RaceGame.rivalRacer.nearSide) {
            i = 1;
            i1 = 1;
        }
        if (i != -1) {
            widgets[0].reset(buttonSheet, i, -2);
        }
        if (i1 != -1) {
            widgets[1].reset(buttonSheet, i1, -2);
        }
        // A net event sends the ball kids for the ball.
        if ((eventFlags & 1) != 0) {
            sendBallKids();
        }
        // The right soft key now skips the wait.
        setWaitSoftKeys();
    }

    private static void callNet() {
        if (screenMode == 5) {
            // The first event flag scores the point. If a flag was already set, only the ball
            // kids are sent, so a point is never scored twice.
            if (eventFlags == 0) {
                eventFlags |= 1;
                endPoint();
                return;
            }
            eventFlags |= 1;
            sendBallKids();
        }
    }

    private static void callOut() {
        eventFlags |= 2;
        endPoint();
        // The far-side line judges signal only wide outs on the far half (zoneResult above 0). The
        // judge follows the zone column, and the centre judge's frame depends on which side of its
        // line the ball landed.
        if (!sideToPlay && zoneResult > 0) {
            if (zoneColumn == 0 || zoneColumn == 1) {
                lineJudges[0].reset(hudSheet, 4, -2);
                return;
            }
            if (zoneColumn == 2) {
                if (lineDx > 0) {
                    lineJudges[1].reset(hudSheet, 5, -2);
                    return;
                }
                lineJudges[1].reset(hudSheet, 4, -2);
                return;
            }
            if (zoneColumn == 3 || zoneColumn == 4) {
                lineJudges[2].reset(hudSheet, 5, -2);
            }
        }
    }

    private static void callOwnSide() {
        eventFlags |= 4;
        endPoint();
    }

    private static void callDoubleBounce() {
        eventFlags |= 0x10;
        endPoint();
    }

    private static void callReturnFault() {
        eventFlags |= 8;
        endPoint();
    }

    private static void callIn() {
        // A close in call on the far half, within 500 of a side line, makes the column's judge
        // show frame 6; updatePlay returns it to frame 3 after 12 frames. On tutorial screen 47, a
        // ball landing in on the rival's side queues screen 48.
        if (!sideToPlay && Math.abs(lineDx) <= 500) {
            if (zoneColumn != 0 && zoneColumn != 1) {
                if (zoneColumn == 2) {
                    callingJudge = 1;
                } else if (zoneColumn == 3 || zoneColumn == 4) {
                    callingJudge = 2;
                }
            } else {
                callingJudge = 0;
            }
            lineJudges[callingJudge].reset(hudSheet, 6, -2);
            judgeCallTime = Engine.frameTick;
        }
        if (pendingScreen != -1 && pendingEventTime == 0) {
            switch (pendingScreen) {
                case 47:
                    if (sideToPlay == rivalRacer.nearSide) {
                        passCount++;
                        pendingEventTime = Engine.frameTick;
                        pendingScreen = 48;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * near picks the right ball kid when courtSide is 1 and the left one when it is 2; !near does
     * the opposite. The kid's widget is drawn at its projected screen position.
     */
    private static void updateBallKid(boolean near) {
        Sprite marker = RaceGame.leftBallKid;
        int widget = 2;
        int anim = 7;
        if (courtSide == 1 && near || courtSide == 2 && !near) {
            marker = rightBallKid;
            widget = 3;
            anim = 8;
        }
        toScreenOffset(marker.screenPos, marker.posX, marker.posY, marker.posZ);
        // Once the marker's widget animation has ended, the ball is removed and the widget
        // plays its closing animation once.
        if (stepWidget(widget, marker.screenPos[0], marker.screenPos[1]) == -1) {
            Engine.removeObject(sprites, ballSprite);
            widgets[widget].reset(buttonSheet, anim, 2);
            widgets[widget].seek(1, false);
        }
    }

    /**
     * The net is drawn at map point (176, 193). When netCursor holds an animation, it plays once
     * and is then reset with no sheet, which puts later frames back on the static net frame.
     */
    static void drawNet() {
        scratchInts[0] = 176;
        scratchInts[1] = 193;
        toScreen(scratchInts);
        if (netCursor != null && netCursor.sheet != null) {
            if (netCursor.step(scratchInts[0], scratchInts[1]) == -1) {
                netCursor.reset(null, 0, 0);
                return;
            }
        } else {
            netSheet.drawFrame(Engine.graphics, 0, 0, scratchInts[0], scratchInts[1]);
        }
    }

    private static void drawBallBefore(int ballZ, int layerZ) {
        // The ball is drawn at most once per frame. The first boundary it precedes clears
        // ballToDraw.
        if (ballToDraw && ballZ < layerZ) {
            ballToDraw = false;
            ballSprite.drawSelf();
        }
    }

    /**
     * Draws the racer's portrait icon beside the racer while the scoreboard banner slides in
     * before a serve. The icon goes on the side towards the centre line at x 9085.
     */
    private static void drawRacerLabel(Racer racer) {
        if (pendingScreen == -1 && screenMode == 2 && bannerSlide > 0) {
            int dx = 35;
            int dy = -18;
            if (!racer.nearSide) {
                dy = -10;
            }
            if (racer.posX > 9085) {
                dx = -35;
            }
            Engine.iconSheet.drawFrame(Engine.graphics, racer.portraitFrame(), 0, racer.screenPos[0] + dx,
                    racer.screenPos[1] + dy);
        }
    }

    /**
     * Draws one racer at its place in the painter's order, first drawing the ball if the ball lies
     * behind the racer. Racers in animations 4 to 7, or forced ones, go through the widget paths.
     * The return value says whether that happened, so drawTeam forces the second teammate only
     * when the first was not handled.
     */
    private static boolean drawRacer(Racer racer, boolean force) {
        int ballZ = ballSprite.posZ;
        int anim = racer.bodyAnim.animation;
        boolean handled = false;
        if (anim >= 4 && anim <= 7 || force) {
            if (racer.nearSide) {
                int widgetAnim;
                // Widget 4 in animation 3 or 4 is drawn over the racer at the racer's screen
                // position. Animation 2 instead draws the racer at a fixed spot near the bottom of
                // the court (x 151 or 212 depending on the body animation, y 304), with the ball
                // tested against z 30685.
                if ((widgetAnim = widgets[4].animation) != 4 && widgetAnim != 3) {
                    if (widgetAnim == 2) {
                        scratchInts[0] = (racer.bodyAnim.animation == 6 ? 151 : 212) - cameraX;
                        scratchInts[1] = 304 - cameraY;
                        drawBallBefore(ballZ, 30685);
                        racer.drawAt(scratchInts[0], scratchInts[1]);
                    } else {
                        drawBallBefore(ballZ, racer.posZ);
                        // During a changeover (phase 5, or phase 2 with endChangePending) racers
                        // stand at changeoverPos instead of their court position.
                        if (phase != 5 && (phase != 2 || !endChangePending)) {
                            racer.drawSelf();
                        } else {
                            racer.drawAt(racer.changeoverPos[0] - cameraX, racer.changeoverPos[1] - cameraY);
                        }
                    }
                } else {
                    racer.drawSelf();
                    stepWidget(4, racer.screenPos[0], racer.screenPos[1]);
                }
            } else {
                // Far racers use widgets 0 and 1 at fixed spots on the left and right. covered
                // stops the racer being drawn again once a widget path has drawn it.
                int covered = 0;
                for (int i1 = 0; i1 < 2; i1++) {
                    scratchInts[0] = (i1 == 0 ? 64 : 287) - cameraX;
                    scratchInts[1] = 72 - cameraY;
                    int widgetAnim;
                    if ((widgetAnim = widgets[i1].animation) != 4 && widgetAnim != 3) {
                        if (widgetAnim == 2) {
                            drawBallBefore(ballZ, 5915);
                            racer.drawAt(scratchInts[0], scratchInts[1]);
                            covered = 1;
                        } else if (i1 == 1 && covered == 0) {
                            drawBallBefore(ballZ, racer.posZ);
                            if (phase != 5 && (phase != 2 || !endChangePending)) {
                                racer.drawSelf();
                            } else {
                                racer.drawAt(racer.changeoverPos[0] - cameraX, racer.changeoverPos[1] - cameraY);
                            }
                        }
                    } else {
                        racer.drawSelf();
                        covered = 1;
                        scratchInts[0] = racer.screenPos[0];
                        scratchInts[1] = racer.screenPos[1];
                    }
                    stepWidget(i1, scratchInts[0], scratchInts[1]);
                }
            }
            handled = true;
        } else {
            drawBallBefore(ballZ, racer.posZ);
            if (phase != 5 && (phase != 2 || !endChangePending)) {
                racer.drawSelf();
            } else {
                racer.drawAt(racer.changeoverPos[0] - cameraX, racer.changeoverPos[1] - cameraY);
            }
        }
        // Before the serve, while the server is in state 1, an arrow with string 12 (player) or 11
        // (others) marks each racer. Marks over far racers sit 6 pixels lower.
        if (screenMode == 2 && server.state == 1) {
            int textId = 12;
            int lift = 46;
            if (racer != playerRacer) {
                textId = 11;
                if (!racer.nearSide) {
                    lift = 40;
                }
            }
            arrowSheet.drawFrame(Engine.graphics, 46, 0, racer.screenPos[0], racer.screenPos[1] - lift);
            Engine.smallFont.setPalette(1);
            Engine.smallFont.drawString(Engine.graphics, Engine.getString(0, textId), racer.screenPos[0],
                    racer.screenPos[1] - lift - 10, 33);
            Engine.smallFont.setPalette(0);
        }
        drawRacerLabel(racer);
        return handled;
    }

    /**
     * Draws one team, far (false) or near (true). Nothing is drawn during a changeover prompt,
     * tutorial screen 43 or the result screens.
     */
    private static void drawTeam(boolean near) {
        if (screenMode == 2 && endChangePending || screenMode == 11 && pendingScreen == 43 || screenMode == 7
                || screenMode == 8) {
            return;
        }
        Racer racer;
        if ((racer = RaceGame.playerRacer).nearSide != near) {
            racer = rivalRacer;
        }
        if (doubles) {
            Racer partner = getTeammate(racer);
            // In doubles the racer with the smaller z is drawn first. During a changeover the
            // order follows changeoverPos y instead.
            if (!endChangePending) {
                if (racer.posZ < partner.posZ) {
                    drawRacer(partner, !drawRacer(racer, false));
                    return;
                }
                drawRacer(racer, !drawRacer(partner, false));
                return;
            }
            if (racer.changeoverPos[1] < partner.changeoverPos[1]) {
                drawRacer(racer, false);
                drawRacer(partner, false);
                return;
            }
            drawRacer(partner, false);
            drawRacer(racer, false);
            return;
        }
        drawRacer(racer, true);
    }

    /**
     * The player's team gets one colour and the rival's team another.
     */
    private static int colorFor(Racer racer) {
        int color = 1613039;
        if (racer != playerRacer && racer != partnerRacer) {
            color = 12058624;
        }
        return color;
    }

    /**
     * Draws a 196x93 profile card into image, creating the image on first use. The same image is
     * reused when it is passed back in, as updateFrame does with bannerImage2.
     */
    private static Image renderRacerCard(Racer racer, Image image) {
        Image card = image;
        if (image == null) {
            card = Engine.createBlankImage(196, 93);
        }
        Graphics graphics = card.getGraphics();
        graphics.setColor(colorFor(racer));
        graphics.fillRect(0, 0, 196, 93);
        ItemList flags = Engine.iconSheet;
        graphics.setColor(10003877);
        graphics.fillRect(1, 2, 40, 50);
        graphics.fillRect(42, 2, 153, 89);
        flags.drawFrame(graphics, racer.portraitFrame(), 0, 18, 30);
        Engine.textFont.setPalette(0);
        Engine.textFont.drawString(graphics, Engine.getString(0, racer == playerRacer ? 12 : 11), 20, 58, 17);
        Engine.textFont.drawString(graphics, Engine.getString(2, 38), 44, 6, 0);
        // In career mode, racers other than the rival show the custom nation flag.
        if (Engine.careerEntered) {
            flags.drawFrame(graphics,
                    11 + (racer == rivalRacer ? Engine.playerNations[racer.characterId] : Engine.customNation), 0, 167, 5);
        } else {
            flags.drawFrame(graphics, 11 + Engine.playerNations[racer.characterId], 0, 167, 5);
        }
        Engine.textFont.drawString(graphics, Engine.getString(2, 39), 44, 24, 0);
        Engine.textFont.drawString(graphics, Engine.getString(2, 40), 44, 42, 0);
        Engine.textFont.drawString(graphics, Engine.getString(2, 41), 44, 60, 0);
        Engine.textFont.setPalette(1);
        Engine.textFont.drawString(graphics, new StringBuffer().append(Engine.playerHeights[racer.characterId]).append(" ")
                .append(Engine.getString(0, 28)).toString(), 195, 24, 8);
        Engine.textFont.drawString(graphics, new StringBuffer().append(Engine.playerWeights[racer.characterId]).append(" ")
                .append(Engine.getString(0, 29)).toString(), 195, 42, 8);
        Engine.textFont.drawString(graphics, String.valueOf(Engine.playerAges[racer.characterId]), 195, 60, 8);
        Engine.textFont.drawString(graphics, Engine.playerCaptions[racer.characterId], 44, 78, 0);
        Engine.textFont.setPalette(0);
        graphics.setColor(6052956);
        // Four divider lines under the label rows, at 18-pixel steps starting from y 19.
        for (int i = 0; i < 4; i++) {
            graphics.drawLine(43, 1 + (i + 1) * 18, 193, 1 + (i + 1) * 18);
        }
        return card;
    }

    /**
     * A name bar of 80x13 in the team colour, with the card drawn under it.
     */
    private static void drawRacerBadge(Image image, Racer racer, int x, int y) {
        Engine.fillBox(colorFor(racer), x, y, 80, 13);
        Engine.inputFont.drawString(Engine.graphics, racer.label(), x + 2, y + 2, 0);
        Engine.graphics.drawImage(image, x, y + 13, 0);
    }

    /**
     * Intro only, while the camera is still above y 20. Each time the mark animation ends, it
     * restarts at a random spot. markX runs from 95 to 227 with values above 161 shifted by 29, so
     * 162 to 190 is skipped (170 becomes 199). markY runs from -20 to 20.
     */
    private static void updateIntroMark() {
        if (cameraY >= 20) {
            return;
        }
        int restart = 0;
        if (markCursor.sheet != arrowSheet) {
            restart = 1;
        } else if (markCursor.step(markX - cameraX, markY - cameraY) == -1) {
            restart = 1;
        }
        if (restart != 0) {
            markCursor.reset(arrowSheet, 48, -1);
            markX = Engine.randomInt(95, 227);
            if (markX > 161) {
                markX += 29;
            }
            markY = Engine.randomInt(-20, 20);
        }
    }

    /**
     * Draws everything over the court for one frame, back to front: skid marks, mark, line judges,
     * ball shadow and landing, far team, one ball kid, net, umpire, the other ball kid, near team.
     * drawBallBefore slots the ball in at the net (18300) or, at the latest, in front of
     * everything at 36600.
     */
    private static void updateFrame() {
        for (int i = 0; i < racerCount; i++) {
            racers[i].drawSkidMarks();
        }
        if (screenMode == 5) {
            drawMark();
        }
        drawLineJudges();
        // The ball only moves during play and tutorial screens. After an event it keeps moving
        // only while it is still in the sprite list, and from then on physics is no longer
        // applied.
        ballToDraw = (screenMode == 5 || screenMode == 10 || screenMode == 11 && shotCount > 0)
                && (eventFlags == 0 || eventFlags != 0 && Engine.indexOf(sprites, ballSprite, 0) >= 0);
        // ballZ is the z before the move. drawBallBefore draws the ball once, at the first
        // layer boundary that its z lies in front of, which orders it among the racers.
        int ballZ = 0;
        if (ballToDraw) {
            ballZ = ballSprite.posZ;
            ballSprite.drawShadow();
            if (eventFlags == 0) {
                ballSprite.drawLanding();
            }
        }
        // Intro: once the camera has stopped, the rival team's walk-on plays. At frame 125 of that
        // animation the player team's walk-on and cards are set up and the player prompt is shown.
        if (screenMode == 1) {
            updateIntroMark();
            if (RaceGame.cameraVelX == 0 && cameraVelY == 0) {
                Engine.graphics.setClip(0, 4, 240, 316);
                overlaySheet.setPalette(1);
                rivalRacer.bodyAnim.step(40 - cameraX, 138 - cameraY);
                if (rivalRacer.bodyAnim.position >= 4 && doubles) {
                    overlaySheet.setPalette(3);
                    partnerRival.bodyAnim.step(40 - cameraX + 2, 138 - cameraY + 5);
                }
                if (rivalRacer.bodyAnim.position == 125) {
                    playerRacer.bodyAnim.reset(overlaySheet, 0, -1);
                    String s = new StringBuffer().append(Engine.getString(2, 53)).append(" ")
                            .append(playerRacer.label()).toString();
                    bannerImage2 = renderRacerCard(playerRacer, bannerImage2);
                    if (doubles) {
                        partnerRacer.bodyAnim.reset(overlaySheet, 0, -1);
                        bannerImage = renderRacerCard(partnerRacer, bannerImage);
                        s = new StringBuffer().append(s).append("/").append(partnerRacer.label()).toString();
                    }
                    showPrompt(s, 0, 36, true);
                }
                Engine.graphics.setClip(0, 0, 240, 320);
            }
        } else {
            drawTeam(false);
        }
        updateBallKid(true);
        drawBallBefore(ballZ, 18300);
        drawNet();
        drawUmpire();
        updateBallKid(false);
        // Intro: the player team's walk-on and badges, with the intro finishing when that
        // animation ends. Badges slide in from x 240 at 5 (player) or 6 (rival) pixels per
        // animation frame and stop at x 42; at frame 20 of the player's animation the badge is at
        // x 140.
        if (screenMode == 1) {
            if (RaceGame.cameraVelX == 0 && cameraVelY == 0) {
                if (playerRacer.bodyAnim.sheet != null) {
                    Engine.graphics.setClip(0, 4, 240, 316);
                    overlaySheet.setPalette(0);
                    if (playerRacer.bodyAnim.step(24 - cameraX, 160 - cameraY) == -1) {
                        endIntro();
                        return;
                    }
                    int badgeX;
                    if ((badgeX = 240 - 5 * playerRacer.bodyAnim.position) < 42) {
                        badgeX = 42;
                    }
                    if (doubles) {
                        if (playerRacer.bodyAnim.position >= 5) {
                            overlaySheet.setPalette(2);
                            partnerRacer.bodyAnim.step(24 - cameraX + 2, 160 - cameraY + 5);
                        }
                        drawRacerBadge(bannerImage, partnerRacer, badgeX, 4);
                    }
                    drawRacerBadge(bannerImage2, playerRacer, badgeX, 116);
                    Engine.graphics.setClip(0, 0, 240, 320);
                }
                int badgeX;
                if ((badgeX = 240 - 6 * rivalRacer.bodyAnim.position) < 42) {
                    badgeX = 42;
                }
                if (doubles) {
                    if (playerRacer.bodyAnim.sheet == null) {
                        drawRacerBadge(bannerImage, rivalRacer, badgeX, 116);
                        drawRacerBadge(bannerImage2, partnerRival, badgeX, 4);
                    }
                } else {
                    drawRacerBadge(bannerImage, rivalRacer, badgeX, 4);
                }
            } else if (cameraX <= 0) {
                // While the camera is still moving, it first pans left at 2 pixels per frame, then
                // moves down at 2 per frame once x reaches 0. At y 21 it stops, and the rival
                // cards and prompt are built.
                if (RaceGame.cameraVelX == -2) {
                    RaceGame.cameraVelX = 0;
                    cameraVelY = 2;
                } else if (cameraY >= 21) {
                    cameraVelY = 0;
                    String s = new StringBuffer().append(Engine.getString(2, 54)).append(" ")
                            .append(rivalRacer.label()).toString();
                    bannerImage = renderRacerCard(rivalRacer, null);
                    if (doubles) {
                        bannerImage2 = renderRacerCard(partnerRival, null);
                        s = new StringBuffer().append(s).append("/").append(partnerRival.label()).toString();
                    }
                    showPrompt(s, 0, 36, true);
                }
            }
        } else {
            drawHighlight();
            drawTeam(true);
        }
        drawBallBefore(ballZ, 36600);
        if (pendingScreen != -1) {
            ballSprite.drawTrail(0);
        }
        // The serve speed roll advances one step per frame.
        if (speedRolling) {
            stepSpeedRoll();
        }
        if (pendingScreen == 46 && ghostBall != null) {
            ghostBall.drawTrail(1);
        }
    }

    /**
     * Rolls the serve speed display one digit at a time, units first. Each digit steps up by 2
     * until it reaches or passes serveSpeed's digit, then snaps to it, while the unlocked digits
     * show random values. For serveSpeed 117: units go 0, 2, 4, 6, 8 and lock at 7; tens go 0, 2
     * and lock at 1; hundreds go 0, 2 and lock at 1, giving 117.
     */
    private static void stepSpeedRoll() {
        Engine.randomInt(0, 999);
        switch (rollState) {
            case 1:
                rollState = 2;
                rollStep = 1;
                rollDigits[2] = 0;
                return;
            case 2:
                rollTick++;
                shownSpeed = Engine.randomInt(0, 9) * 100 + Engine.randomInt(0, 9) * 10 + rollDigits[2];
                drawServeSpeed(shownSpeed);
                if (rollTick == rollStep) {
                    rollTick = 0;
                    if (rollDigits[2] >= digitAt(1)) {
                        rollState = 3;
                        rollDigits[1] = 0;
                        rollTick = 0;
                        rollDigits[2] = digitAt(1);
                        return;
                    }
                    rollDigits[2] += 2;
                    return;
                }
                break;
            case 3:
                rollTick++;
                shownSpeed = Engine.randomInt(0, 9) * 100 + rollDigits[1] * 10 + rollDigits[2];
                drawServeSpeed(shownSpeed);
                if (rollTick == rollStep) {
                    rollTick = 0;
                    if (rollDigits[1] >= digitAt(2)) {
                        rollState = 4;
                        rollDigits[0] = 0;
                        rollTick = 0;
                        rollDigits[1] = digitAt(2);
                        return;
                    }
                    rollDigits[1] += 2;
                    return;
                }
                break;
            case 4:
                rollTick++;
                shownSpeed = rollDigits[0] * 100 + rollDigits[1] * 10 + rollDigits[2];
                drawServeSpeed(shownSpeed);
                if (rollTick == rollStep) {
                    rollTick = 0;
                    if (rollDigits[0] >= digitAt(3)) {
                        speedRolling = false;
                        rollTick = 0;
                        rollDigits[0] = digitAt(3);
                        shownSpeed = rollDigits[0] * 100 + rollDigits[1] * 10 + rollDigits[2];
                        drawServeSpeed(shownSpeed);
                        return;
                    }
                    rollDigits[0] += 2;
                }
                break;
            default:
                break;
        }
    }

    private static int digitAt(int place) {
        // This returns the place-th decimal digit counted from the right, starting at 1. For serveSpeed
        // 347: digitAt(1) is 7, digitAt(2) is 4 and digitAt(3) is 3. digitAt(0) returns 0.
        int value = RaceGame.serveSpeed;
        int digit = 0;
        for (int i2 = 0; i2 < place; i2++) {
            digit = value % 10;
            value /= 10;
        }
        return digit;
    }

    private static void drawTargetGrid(int cell, boolean blink, int color) {
        int x = 6345;
        for (int column = 0; column < 3; column++) {
            int z = 7635;
            for (int row = 0; row < 3; row++) {
                // The numbers count 1 to 9 down each column first: column is the column along x in
                // steps of 2742, and row is the row along blink in steps of 4266.
                int number = row * 3 + column + 1;
                int fill = 16755989;
                // When blink is set, the selected number blinks (2 frames on out of every 4).
                // Otherwise it stays highlighted.
                if (blink && cell == number && Engine.frameTick % 4 <= 1) {
                    fill = color;
                } else if (!blink && cell == number) {
                    fill = color;
                }
                // Each circle is a world point on the ground of the far half, starting at x 6345
                // and z 7635 in steps of 2742 and 4266. It is projected to the screen, so it
                // follows the camera.
                toScreenOffset(Engine.scratchD, x, 0, z);
                Engine.graphics.setColor(fill);
                Engine.graphics.fillArc(Engine.scratchD[0] - 12, Engine.scratchD[1] - 12, 24, 24, 0, 360);
                Engine.textFont.drawString(Engine.graphics, String.valueOf(row * 3 + column + 1), Engine.scratchD[0],
                        Engine.scratchD[1] + 6, 3);
                z += 4266;
            }
            x += 2742;
        }
    }

    /**
     * Draws the direction pad over the player, using the frame that flagIndex picks for the run
     * direction.
     */
    private static void drawRacerFlag(int i) {
        Engine.drawNumberPad(playerRacer.screenPos[0], playerRacer.screenPos[1], 0, flagIndex(i), -25, -20, -15, false);
    }

    /**
     * Maps directions 1 to 8 to frame numbers. Any other value gives -1.
     */
    private static int flagIndex(int i) {
        switch (i) {
            case 1:
                return 23;
            case 2:
                return 28;
            case 3:
                return 26;
            case 4:
                return 25;
            case 5:
                return 24;
            case 6:
                return 27;
            case 7:
                return 22;
            case 8:
                return 29;
            default:
                return -1;
        }
    }

    /**
     * The held aim key, or the last one when none is held, so the grid keeps showing the chosen
     * cell after the key is released.
     */
    static int getAimCell() {
        if (playerRacer.aimKey == -1) {
            return playerRacer.lastAimKey;
        }
        return playerRacer.aimKey;
    }

    /**
     * Tutorial overlays only. Screen 44 places a mark at world x 13200, z 29185 on the first frame
     * this applies and draws it afterwards; markY 0 means it is not yet placed.
     */
    private static void drawHighlight() {
        if (pendingScreen == -1) {
            return;
        }
        if (shotCount > 0 && pendingScreen == 44 && playerRacer.state == 6 && playerRacer.strokePhase == 0) {
            if (markY == 0) {
                markY = 29185;
                markX = 13200;
                placeMark();
            } else {
                drawMark();
            }
        } else {
            clearMark();
        }
        // While the player is in state 6 with stroke phase 0, the direction pad is shown.
        // Otherwise, when the rival served, the target grid shows, blinking while shotCount is 2
        // and the ball has bounced.
        if (playerRacer.state == 6 && playerRacer.strokePhase == 0) {
            drawRacerFlag(playerRacer.runDir);
            return;
        }
        if (eventFlags == 0 && (playerRacer.state == 6 && playerRacer.strokePhase != 0
                || rivalRacer.nearSide == sideToPlay && shotCount > 0 && screenMode == 5)
                && server == rivalRacer) {
            drawTargetGrid(getAimCell(), shotCount == 2 && ballSprite.bounceCount >= 1, 16711680);
        }
    }

    private static void resetUmpire() {
        umpire.reset(hudSheet, courtSide == 1 ? 1 : 9, -2);
    }

    /**
     * The umpire stands at map x 280 or 73, depending on courtSide. When a one-shot animation
     * ends, it returns to the idle frame.
     */
    private static void drawUmpire() {
        int x = 280;
        if (courtSide == 2) {
            x = 73;
        }
        if (umpire.step(x - cameraX, 190 - cameraY) == -1) {
            resetUmpire();
        }
    }

    /**
     * The three judges stand at map x 114, 174 and 234, at y 75.
     */
    private static void drawLineJudges() {
        drawLineJudge(0, 114 - cameraX, 75 - cameraY);
        drawLineJudge(1, 174 - cameraX, 75 - cameraY);
        drawLineJudge(2, 234 - cameraX, 75 - cameraY);
    }

    /**
     * A judge whose animation has reached its last frame is baked into courtImage. The saved
     * background is restored first if a baked copy is already there, and then the last frame is
     * drawn in map coordinates.
     */
    private static void drawLineJudge(int judge, int x, int y) {
        ItemCursor cursor;
        // A line judge that has finished and is already baked is skipped entirely.
        if (!(cursor = lineJudges[judge]).atLast || widgetDrawn[judge] == 0) {
            cursor.step(x, y);
            if (cursor.atLast) {
                Graphics graphics = courtImage.getGraphics();
                if (widgetDrawn[judge] == 1) {
                    graphics.drawImage(widgetImages[judge], widgetRects[judge][0], widgetRects[judge][1], 0);
                }
                cursor.move(graphics, x + cameraX, y + cameraY);
                widgetDrawn[judge] = 1;
            }
        }
    }

    private static int stepWidget(int widget, int x, int y) {
        ItemCursor cursor = widgets[widget];
        // Slots 0 to 2 of widgetImages and widgetDrawn belong to lineJudges, and widgets 0 to 3
        // use slots 3 to 6. This only fits while lineJudges.length is 3 and widgetRects has 7 rows.
        int slot = widget + lineJudges.length;
        int anim = cursor.animation;
        int result;
        // Widgets 0 to 3 are baked into courtImage when they finish, so that they need not be
        // drawn each frame. widgetDrawn tracks whether a baked copy is there. Before baking again,
        // the saved background from saveWidgetBackgrounds is restored.
        if (widget < 4 && (!cursor.atLast || widgetDrawn[slot] == 0)) {
            // A step result of -1 marks the end of a one-shot animation, as drawNet also assumes.
            // updateBallKid reads that value from here.
            result = cursor.step(x, y);
            if (cursor.atLast && anim != 4 && anim != 3) {
                Graphics graphics = courtImage.getGraphics();
                if (widgetDrawn[slot] == 1) {
                    graphics.drawImage(widgetImages[slot], widgetRects[slot][0], widgetRects[slot][1], 0);
                }
                cursor.move(graphics, x + cameraX, y + cameraY);
                widgetDrawn[slot] = 1;
            }
        } else if (anim != 4 && anim != 3) {
            // A baked widget is not drawn; its current position is returned instead.
            result = cursor.position;
        } else {
            result = cursor.step(x, y);
        }
        return result;
    }

    private static void clearWidgets() {
        Graphics graphics = courtImage.getGraphics();
        for (int i = 0; i < lineJudges.length; i++) {
            // This undoes the baking for any widget that has started a new animation. The
            // backgrounds must be restored before courtImage is drawn in drawScene, or the old
            // frame would show under the new one.
            if (!lineJudges[i].atLast && widgetDrawn[i] == 1) {
                graphics.drawImage(widgetImages[i], widgetRects[i][0], widgetRects[i][1], 0);
                widgetDrawn[i] = 0;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (!widgets[i].atLast && widgetDrawn[i + lineJudges.length] == 1) {
                graphics.drawImage(widgetImages[i + lineJudges.length], widgetRects[i + lineJudges.length][0],
                        widgetRects[i + lineJudges.length][1], 0);
                widgetDrawn[i + lineJudges.length] = 0;
            }
        }
    }

    /**
     * Repaints the speed box inside courtImage so the value persists. The box sits at x 75 or 256
     * depending on courtSide, at the opposite end from the clock.
     */
    public static void drawServeSpeed(int speed) {
        int x = 75;
        int y = 46;
        if (courtSide == 2) {
            x = 256;
            y = 44;
        }
        Graphics graphics;
        (graphics = courtImage.getGraphics()).setColor(59, 147, 107);
        graphics.fillRect(x, y, 23, 7);
        if (speed >= 1000) {
            speed = 999;
        }
        Engine.scoreFont.drawString(graphics, Engine.padNumber(speed, 3), x - 1, y, 0);
    }

    /**
     * Writes gameSeconds into courtImage as two-digit minutes and seconds, each over a refilled
     * box: 75 gives 01 and 15.
     */
    public static void drawClock() {
        int x = 256;
        int y = 51;
        if (courtSide == 2) {
            x = 75;
            y = 53;
        }
        Graphics graphics = courtImage.getGraphics();
        int minutes = gameSeconds / 60;
        int seconds = gameSeconds % 60;
        graphics.setColor(89, 105, 102);
        graphics.fillRect(x, y, 10, 8);
        Engine.clockFont.drawString(graphics, Engine.padNumber(minutes, 2), x - 1, y + 1, 0);
        graphics.setColor(89, 105, 102);
        graphics.fillRect(x + 11, y, 11, 8);
        Engine.clockFont.drawString(graphics, Engine.padNumber(seconds, 2), x + 13, y + 1, 0);
    }

    /**
     * During a match the mark disappears once the ball's map y passes below it.
     */
    private static void drawMark() {
        if (markX != 0) {
            if (ballSprite.screenPos[1] + cameraY > markY && pendingScreen == -1) {
                clearMark();
                return;
            }
            markCursor.step(markX - cameraX, markY - cameraY);
        }
    }

    private static void clearMark() {
        markX = 0;
        markY = 0;
    }

    /**
     * Converts markX and markY from world x and z to map pixels in place, then restarts the mark
     * animation. Afterwards drawMark only subtracts the camera.
     */
    private static void placeMark() {
        if (markX != 0) {
            projectPoint(scratchInts, markX, 0, markY);
            normalizeToMap(scratchInts);
            markX = scratchInts[0];
            markY = scratchInts[1];
            markCursor.reset(arrowSheet, 47, 0);
        }
    }

    // marks the expected landing spot of a low ball on the player's side
    private static void predictLanding() {
        // Runs only when the near side is to play. The first test takes vy² / (2 × (10000 − accY −
        // spinForce)) + posY as the peak height, and keeps only balls that peak at 4000 or less
        // and whose reachPoints[1] is set. The mark goes 700 short of that reach point's z.
        if (sideToPlay) {
            if ((int) ((long) ballSprite.velY * ballSprite.velY
                    / (-(ballSprite.accY + ballSprite.spinForce - 10000) << 1) + ballSprite.posY) <= 4000
                    && ballSprite.reachPoints[1][1] != -118850) {
                markY = ballSprite.reachPoints[1][1] - 700;
                // The marker is kept only if it is at most 1700 ahead of the player and beyond z
                // 19300. Otherwise markY is cleared, and placeMark then does nothing while markX
                // is still 0.
                if (playerRacer.posZ - markY <= 1700) {
                    if (markY > 19300) {
                        markX = ballSprite.reachAt(markY);
                    } else {
                        markY = 0;
                    }
                }
            }
            placeMark();
        }
    }

    /**
     * Restores any un-baked widget backgrounds before the court image is blitted. During the
     * intro, the 25-pixel overlay strip fills the gap above the court while cameraY is negative,
     * and is dropped once the camera reaches 0.
     */
    private static void drawScene() {
        clearWidgets();
        Engine.graphics.drawImage(courtImage, -cameraX, -cameraY, 0);
        if (screenMode == 1) {
            if (cameraY < 0) {
                Engine.graphics.drawImage(overlayImage, -cameraX, -(25 + cameraY), 0);
                return;
            }
            if (overlayImage != null) {
                overlayImage = null;
            }
        }
    }

    /**
     * The gauge layer sits at map y 329, just below the court image, and is drawn only when the
     * view reaches past y 324.
     */
    private static void drawBanner() {
        if (cameraY + 320 > 324) {
            gaugeSheet.drawLayer(Engine.graphics, 0, -cameraX, 329 - cameraY, 0, 0, 0);
        }
    }

    private static void drawLineCall() {
        if (eventTime == 0) {
            return;
        }
        int elapsed;
        // The line-call inset runs for 42 frames after an event, and only when flag 2 or 0x10 is
        // set.
        if ((elapsed = Engine.frameTick - eventTime) >= 42 || (eventFlags & 0x12) == 0) {
            lineCallKind = 0;
        }
        if (lineCallKind != 0) {
            // The inset magnifies the area around the line by 48 pixels per 1000 world units, so
            // 500 units off the line is 24 pixels. An out call is shown at least 6 pixels off the
            // line, so the gap is visible.
            int dx;
            if (Math.abs(dx = RaceGame.lineDx) > 500) {
                dx = 0;
            }
            int dz;
            if (Math.abs(dz = RaceGame.lineDz) > 500) {
                dz = 0;
            }
            int shiftX = dx * 48 / 1000;
            int shiftY = dz * 48 / 1000;
            if ((eventFlags & 2) != 0) {
                if (Math.abs(shiftX) < 6) {
                    shiftX = 6 * (dx > 0 ? 1 : -1);
                }
                if (Math.abs(shiftY) < 6) {
                    shiftY = 6 * (dz > 0 ? 1 : -1);
                }
            }
            lineCallSheet.drawLayer(Engine.graphics, surface, 181, 5, 0, 0, 0);
            Engine.graphics.setColor(16777215);
            Engine.graphics.drawRect(181, 5, 54, 54);
            if (lineCallKind != 1 && lineCallKind != 3 && lineCallKind != 5 && lineCallKind != 7) {
                if (lineCallKind == 4) {
                    Engine.graphics.fillRect(208 - shiftX, 30 - shiftY, 27 + shiftX, 5);
                } else if (lineCallKind == 6) {
                    Engine.graphics.fillRect(181, 30 - shiftY, 27 - shiftX, 5);
                }
            } else {
                Engine.graphics.fillRect(181, 30 - shiftY, 54, 5);
            }
            if (lineCallKind != 2 && lineCallKind != 3 && lineCallKind != 4 && lineCallKind != 6) {
                if (lineCallKind == 5) {
                    Engine.graphics.fillRect(206 - shiftX, 32 - shiftY, 5, 27 + shiftY);
                } else if (lineCallKind == 7) {
                    Engine.graphics.fillRect(206 - shiftX, 5, 5, 27 - shiftY);
                }
            } else {
                Engine.graphics.fillRect(206 - shiftX, 5, 5, 54);
            }
            // The ball crosses the 54-pixel inset in three stretches: fast for frames 0 to 8,
            // slower up to frame 32, then fast again. At frame 8 the formula gives 3 + 1920 / 126
            // = 18, and at frame 32 it gives 19 + 5760 / 378 = 34, close to the starts of the next
            // stretches.
            int ballY;
            if (elapsed <= 8) {
                ballY = 3 + elapsed * 48 * 5 / 126;
            } else if (elapsed <= 32) {
                ballY = 19 + (elapsed - 8) * 48 * 5 / 378;
            } else {
                ballY = 35 + (elapsed - 32) * 48 * 5 / 126;
            }
            // A ball travelling towards smaller z runs the path upside down.
            if (callVelZ < 0) {
                ballY = 54 - ballY;
            }
            ballY += 5;
            // The x position follows the last velocity ratio through the 32 centre line. callVelZ
            // cannot be 0 here only if updateLineCall stored a nonzero vz.
            int ballX = 208 - (32 - ballY) * callVelX / callVelZ;
            // Once the ball is past the centre, the landing mark appears: an out mark when
            // zoneResult is nonzero, and the in layer otherwise.
            if (callVelZ > 0 && ballY > 32 || callVelZ < 0 && ballY < 32) {
                if (zoneResult != 0) {
                    arrowSheet.drawFrame(Engine.graphics, 50, 0, 208, 32);
                } else {
                    lineCallSheet.drawLayer(Engine.graphics, 3, 208, 32, 0, 0, 0);
                }
            }
            arrowSheet.drawFrame(Engine.graphics, 49, 0, ballX, ballY);
        }
    }

    /**
     * Returns true as soon as any racer's animation has reached its end, or when no racer is
     * moving. Otherwise a skip request ends all animations at once, clears eventTime and the
     * message box, and also returns true.
     */
    private static boolean allRacersIdle() {
        boolean ready = false;
        int moving = 0;
        for (int i1 = 0; i1 < racerCount; i1++) {
            if (racers[i1].bodyAnim.atEnd) {
                ready = true;
                break;
            }
            int anim;
            if ((anim = racers[i1].bodyAnim.animation) != 0 && anim != 0) {
                moving = 1;
            }
        }
        if (!ready && !(ready = moving == 0) && skipRequested) {
            for (int i1 = 0; i1 < racerCount; i1++) {
                racers[i1].bodyAnim.seek(-1, false);
            }
            Engine.resetMessageBox();
            ready = true;
            eventTime = 0;
            skipRequested = false;
        }
        return ready;
    }

    /**
     * Sends every racer to action 0.
     */
    private static void resetRacers() {
        for (int i = 0; i < racerCount; i++) {
            racers[i].queueAction(0, 0);
        }
    }

    /**
     * True when neither team's main reaction was 2 or 3.
     */
    private static boolean isNeutralTurn() {
        if (playerReaction != 2 && playerReaction != 3 && rivalReaction != 2 && rivalReaction != 3) {
            return true;
        }
        return false;
    }

    /**
     * Left key 31 is what runFrame tests before allowing a pause. Right key 27 lets the tutorial
     * skip to the match.
     */
    private static void setPlaySoftKeys() {
        softKeyRight = pendingScreen == -1 ? -1 : 27;
        softKeyLeft = 31;
    }

    /**
     * Right key 8 tells runFrame that a key press skips the wait. The left key is hidden, so
     * pausing is off.
     */
    private static void setWaitSoftKeys() {
        softKeyRight = pendingScreen == -1 ? 8 : 27;
        softKeyLeft = -1;
        System.gc();
    }

    private static void resetRacerMotion() {
        for (int i = 0; i < racerCount; i++) {
            racers[i].resetAll();
        }
    }

    /**
     * Per-frame logic while screenMode is 5: input and ball play during the rally, then the
     * post-point phases.
     */
    private static void updatePlay() {
        if (eventFlags == 0) {
            // A judge's in signal is held for 12 frames, after which the judge returns to frame 3.
            if (judgeCallTime != 0L && Engine.frameTick - judgeCallTime >= 12L) {
                judgeCallTime = 0L;
                lineJudges[callingJudge].reset(hudSheet, 3, -2);
            }
            // Player input depends on state: aim keys while swinging in state 6 phases 1 or 2, aim
            // press checks in state 4, and movement otherwise.
            if (RaceGame.playerRacer.state == 6
                    && (RaceGame.playerRacer.strokePhase == 1 || RaceGame.playerRacer.strokePhase == 2)) {
                RaceGame.playerRacer.setAimKey(pollPlayerKey());
            } else if (RaceGame.playerRacer.state == 4) {
                RaceGame.playerRacer.checkAimPress();
            } else {
                RaceGame.playerRacer.chooseMove(pollDirectionKey(), false);
            }
            if (doubles) {
                // In doubles, front is the playing team's racer nearer the net and back is the
                // other one.
                Racer front;
                Racer back;
                if (sideToPlay == RaceGame.playerRacer.nearSide) {
                    if (RaceGame.playerRacer.posZ < RaceGame.partnerRacer.posZ) {
                        front = RaceGame.playerRacer;
                        back = RaceGame.partnerRacer;
                    } else {
                        front = RaceGame.partnerRacer;
                        back = RaceGame.playerRacer;
                    }
                } else if (rivalRacer.posZ > partnerRival.posZ) {
                    front = rivalRacer;
                    back = partnerRival;
                } else {
                    front = partnerRival;
                    back = rivalRacer;
                }
                int ballZ = ballSprite.posZ;
                int frontZ = front.posZ;
                boolean frontPlays;
                // If the ball is already 800 units behind front, back plays. If both can reach it,
                // back plays when front's first estimateReach value is above 2 and above back's. A
                // racer already swinging keeps the ball.
                if (front.nearSide && frontZ + 800 < ballZ || !front.nearSide && frontZ - 800 > ballZ) {
                    frontPlays = false;
                } else if (front.estimateReach(scratchInts)) {
                    if (back.estimateReach(Engine.scratchA)) {
                        if (scratchInts[0] > 2 && scratchInts[0] > Engine.scratchA[0]) {
                            frontPlays = false;
                        } else {
                            frontPlays = true;
                        }
                    } else if (back.strokePhase != 0) {
                        frontPlays = false;
                    } else {
                        frontPlays = true;
                    }
                } else if (front.strokePhase != 0) {
                    frontPlays = true;
                } else {
                    frontPlays = front.covering;
                }
                // The return of a serve (shotCount 1 or less) always goes to the back racer.
                if (frontPlays && shotCount <= 1) {
                    frontPlays = false;
                }
                // The chosen racer plays the ball, and a teammate already in a swing is allowed to
                // finish it.
                if (frontPlays) {
                    front.playBall();
                    if (back.strokePhase != 0) {
                        back.playBall();
                    }
                } else {
                    back.playBall();
                    if (front.strokePhase != 0) {
                        front.playBall();
                    }
                }
            } else if (sideToPlay == RaceGame.playerRacer.nearSide) {
                RaceGame.playerRacer.playBall();
            } else if (pendingScreen == -1 || shotCount < 1) {
                rivalRacer.playBall();
            }
        } else {
            if (phase == 0) {
                // After an event, the wait before the next point is 36 frames by default, 12 in
                // the tutorial, and 58 when a caption shows or the ball is still in play.
                int wait = 36;
                if (pendingScreen != -1) {
                    wait = 12;
                } else if (caption != null || Engine.indexOf(sprites, ballSprite, 0) >= 0) {
                    wait = 58;
                }
                // After a net ball, the ball kid on the receiving end gets its pick-up animation
                // while the ball is still in play.
                if (pendingScreen == -1 && (eventFlags & 1) != 0 && Engine.indexOf(sprites, ballSprite, 0) >= 0
                        && !matchOver) {
                    Sprite marker = RaceGame.leftBallKid;
                    ItemCursor cursor = widgets[2];
                    int anim = 9;
                    if (sideToPlay && courtSide == 1 || !sideToPlay && courtSide == 2) {
                        marker = rightBallKid;
                        cursor = widgets[3];
                        anim = 10;
                    }
                    // The ball kid's pick-up starts only once, when the ball comes within 2000 in x
                    // of the marker.
                    if (cursor.animation != anim && Math.abs(marker.posX - ballSprite.posX) < 2000) {
                        cursor.reset(buttonSheet, anim, -1);
                    }
                }
                // matchOver waits for the message to clear instead of the timer. skipRequested skips
                // the wait, but the racers must still become idle.
                if ((!matchOver && Engine.frameTick - eventTime >= wait || matchOver && message == null || skipRequested)
                        && allRacersIdle()) {
                    // The wait is over. The ball kids and the ball are cleared, and the next step
                    // depends on match end, change of ends, protests and reactions.
                    resetBallKids();
                    caption = null;
                    if (Engine.indexOf(sprites, ballSprite, 0) >= 0) {
                        Engine.removeObject(sprites, ballSprite);
                    }
                    if (matchOver) {
                        Engine.startWipe(12, false);
                        phase = 1;
                        resetCourt();
                    } else {
                        updateTurnState();
                        if (endChangePending) {
                            Engine.startWipe(12, false);
                            phase = 1;
                            // Change of ends: the camera jumps to x 0 on courtSide 1 or 114 on
                            // courtSide 2, at y 20.
                            setCameraPosition(courtSide == 1 ? 0 : -1, 20);
                        } else if (pendingScreen == -1) {
                            startProtest();
                            if (phase == 0) {
                                // Points without strong reactions try planNextMoves. Points with
                                // strong reactions start the next point directly.
                                if (isNeutralTurn()) {
                                    planNextMoves();
                                } else {
                                    startPoint();
                                }
                            }
                        } else {
                            startPoint();
                        }
                    }
                }
            }
            // Phase 5 follows the changeover walk set up by drawSideChange. When the racers stop,
            // a wipe leads to phase 3, and frame 1 of the player's animation shows the second
            // prompt.
            if (phase == 5) {
                if (allRacersIdle()) {
                    phase = 3;
                    Engine.startWipe(12, false);
                }
                if (RaceGame.playerRacer.bodyAnim.position == 1) {
                    sideChangeStep = 2;
                    promptTime = Engine.frameTick;
                }
            }
            // Phase 1 runs once the wipe has finished and sets up the scene for phase 2.
            if (phase == 1 && !Engine.isTransitioning()) {
                if (matchOver) {
                    // At match end, the winning team plays animation 20 and the losing team 21 at
                    // the centre of the net (x 9085, z 18300), with partners 1500 units to the
                    // side.
                    int playerAnim = setsWon[0] > setsWon[1] ? 20 : 21;
                    int rivalAnim = setsWon[0] < setsWon[1] ? 20 : 21;
                    resetRacerMotion();
                    RaceGame.playerRacer.setPosX(9085);
                    RaceGame.playerRacer.setPosZ(18300);
                    RaceGame.playerRacer.queueAction(playerAnim, 0);
                    RaceGame.playerRacer.bodyAnim.seek(3, true);
                    rivalRacer.setPosX(9085);
                    rivalRacer.setPosZ(18300);
                    rivalRacer.queueAction(rivalAnim, 0);
                    rivalRacer.bodyAnim.seek(3, true);
                    if (doubles) {
                        RaceGame.partnerRacer.setPosX(10585);
                        RaceGame.partnerRacer.setPosZ(18300);
                        RaceGame.partnerRacer.queueAction(playerAnim, 0);
                        partnerRival.setPosX(10585);
                        partnerRival.setPosZ(18300);
                        partnerRival.queueAction(rivalAnim, 0);
                    }
                } else if (endChangePending) {
                    // Changeover walk: each racer gets a map position and walk animation 14 or 16,
                    // depending on courtSide.
                    resetRacerMotion();
                    if (courtSide == 1) {
                        RaceGame.playerRacer.changeoverPos[0] = 40;
                        RaceGame.playerRacer.changeoverPos[1] = 234;
                        RaceGame.playerRacer.queueAction(14, 0);
                        rivalRacer.changeoverPos[0] = 64;
                        rivalRacer.changeoverPos[1] = 164;
                        rivalRacer.queueAction(14, 0);
                    } else {
                        RaceGame.playerRacer.changeoverPos[0] = 310;
                        RaceGame.playerRacer.changeoverPos[1] = 232;
                        RaceGame.playerRacer.queueAction(16, 0);
                        rivalRacer.changeoverPos[0] = 290;
                        rivalRacer.changeoverPos[1] = 160;
                        rivalRacer.queueAction(16, 0);
                    }
                    RaceGame.playerRacer.bodyAnim.seek(3, true);
                    rivalRacer.bodyAnim.seek(3, true);
                    if (doubles) {
                        if (courtSide == 1) {
                            RaceGame.partnerRacer.changeoverPos[0] = 34;
                            RaceGame.partnerRacer.changeoverPos[1] = 244;
                            RaceGame.partnerRacer.queueAction(14, 0);
                            partnerRival.changeoverPos[0] = 68;
                            partnerRival.changeoverPos[1] = 154;
                            partnerRival.queueAction(14, 0);
                        } else {
                            RaceGame.partnerRacer.changeoverPos[0] = 315;
                            RaceGame.partnerRacer.changeoverPos[1] = 244;
                            RaceGame.partnerRacer.queueAction(16, 0);
                            partnerRival.changeoverPos[0] = 286;
                            partnerRival.changeoverPos[1] = 150;
                            partnerRival.queueAction(16, 0);
                        }
                        // The z is nudged by 1 so that the partner sorts just in front of or
                        // behind its teammate in drawTeam.
                        RaceGame.partnerRacer.posZ = RaceGame.playerRacer.posZ + 1;
                        partnerRival.posZ = rivalRacer.posZ - 1;
                    }
                    sideChangeStep = 0;
                } else if (playerProtest >= 0) {
                    if (courtSide == 1) {
                        RaceGame.playerRacer.setPosX(4970);
                    } else {
                        RaceGame.playerRacer.setPosX(13200);
                    }
                    RaceGame.playerRacer.setPosZ(19300);
                    RaceGame.playerRacer.queueAction(playerProtest, 0);
                } else if (rivalProtest >= 0) {
                    if (courtSide == 1) {
                        rivalRacer.setPosX(4970);
                    } else {
                        rivalRacer.setPosX(13200);
                    }
                    rivalRacer.setPosZ(17300);
                    rivalRacer.queueAction(rivalProtest, 0);
                }
                phase = 2;
            }
            // Phase 2. At match end the celebration (13) plays once and then showResults runs. At
            // a change of ends the first prompt starts. Otherwise a wipe leads to phase 3.
            if (phase == 2 && allRacersIdle()) {
                if (matchOver) {
                    if (RaceGame.playerRacer.bodyAnim.animation == 13) {
                        showResults();
                    } else {
                        Engine.playSound(2);
                        RaceGame.playerRacer.queueAction(13, 0);
                        RaceGame.playerRacer.bodyAnim.seek(3, true);
                        rivalRacer.queueAction(13, 0);
                        rivalRacer.bodyAnim.seek(3, true);
                        if (doubles) {
                            RaceGame.partnerRacer.queueAction(13, 0);
                            partnerRival.queueAction(13, 0);
                        }
                    }
                } else if (endChangePending) {
                    if (sideChangeStep == 0) {
                        promptTime = Engine.frameTick;
                        sideChangeStep = 1;
                    }
                } else {
                    phase = 3;
                    Engine.startWipe(12, false);
                }
            }
            // Phase 3: a change of ends or strong reactions go straight to startPoint, and other
            // points try planNextMoves.
            if (phase == 3 && !Engine.isTransitioning()) {
                if (!endChangePending && isNeutralTurn()) {
                    planNextMoves();
                } else {
                    startPoint();
                }
            }
            // Phase 4 waits for the animations from planNextMoves.
            if (phase == 4 && allRacersIdle()) {
                startPoint();
            }
        }
    }

    /**
     * A queued protest replaces the usual flow: a wipe, phase 1 to position the protester, and a
     * camera fixed on the courtSide end.
     */
    private static void startProtest() {
        if (playerProtest >= 0 || rivalProtest >= 0) {
            Engine.startWipe(12, false);
            phase = 1;
            resetRacers();
            setCameraPosition(courtSide == 1 ? 0 : -1, 20);
        }
    }

    /**
     * Chooses optional pre-serve animations. The receiver reacts when the side not serving leads
     * near the end of a game and randomInt(0, 2) returns 0. The animation and widget depend on
     * which side of the court the receiver faces.
     */
    private static void planNextMoves() {
        int serverAnim = -1;
        int receiverAnim = -1;
        int widgetAnim = -1;
        int widgetIndex = -1;
        int serverWidgetAnim = -1;
        int serverWidgetIndex = -1;
        Racer receiver = getOpponent(server);
        if ((getSideIndex() == 0 && getScoreLead() < 0 || getSideIndex() == 1 && getScoreLead() > 0)
                && Engine.randomInt(0, 2) == 0) {
            if (receiver.nearSide && server.serveRight || !receiver.nearSide && !server.serveRight) {
                receiverAnim = 5;
                widgetAnim = 4;
            } else {
                receiverAnim = 4;
                widgetAnim = 3;
            }
            if (!receiver.nearSide) {
                widgetIndex = rivalRacer.posX < 9085 ? 0 : 1;
            } else {
                widgetIndex = 4;
            }
        }
        // A server animation plays at most once every third turn. cooldown is set to 2 here and
        // counts down in startPoint.
        if (cooldown == 0) {
            serverAnim = 6;
            if (server.nearSide && server.serveRight || !server.nearSide && !server.serveRight) {
                serverAnim = 7;
            }
            cooldown = 2;
            serverWidgetAnim = 2;
            if (!server.nearSide) {
                serverWidgetIndex = 1;
                if (server.serveRight) {
                    serverWidgetIndex = 0;
                }
            } else {
                serverWidgetIndex = 4;
            }
        } else if (surface == 0) {
            serverAnim = 8;
        }
        // With nothing to show, the point starts at once.
        if (serverAnim == -1 && receiverAnim == -1) {
            startPoint();
            return;
        }
        server.placeServer(server.serveRight, 0);
        receiver.placeReceiver(server.serveRight, 0);
        if (doubles) {
            getTeammate(server).placeForServe(server.serveRight, 1);
            getTeammate(receiver).placeForReturn(server.serveRight, 1);
        }
        resetCamera();
        // If only one racer has an animation, the other gets a filler: 0 for the server, or 9 or
        // 10 at random for the receiver.
        if (serverAnim == -1) {
            serverAnim = 0;
        } else if (receiverAnim == -1) {
            receiverAnim = Engine.randomInt(0, 1) == 0 ? 9 : 10;
        }
        server.queueAction(serverAnim, 0);
        receiver.queueAction(receiverAnim, 0);
        if (widgetAnim != -1) {
            widgets[widgetIndex].reset(buttonSheet, widgetAnim, -2);
        }
        if (serverWidgetAnim != -1) {
            widgets[serverWidgetIndex].reset(buttonSheet, serverWidgetAnim, -2);
        }
        // Phase 4 waits for these animations before startPoint.
        phase = 4;
    }

    /**
     * Pre-serve input, blocked during a change of ends or while a caption shows. The serving
     * player aims and tosses through handleServeInput; otherwise the player just moves.
     */
    protected static void updateBeforeServe() {
        if (!endChangePending && caption == null) {
            if (rivalRacer.nearSide != sideToPlay && server == playerRacer) {
                handleServeInput();
                return;
            }
            playerRacer.chooseMove(pollDirectionKey(), false);
        }
    }

    private static void saveWidgetBackgrounds(int only) {
        for (int i1 = 0; i1 < 7; i1++) {
            // All seven widgetDrawn flags are cleared even when only one background is refreshed,
            // so every baked icon is treated as gone.
            widgetDrawn[i1] = 0;
            if (only == -1 || i1 == only) {
                // This saves the clean background under each icon rectangle from courtImage. It
                // has to run after the level is drawn and before any widget is baked, so
                // changeEnds clears widgetImages and calls this again after loadCourt.
                if (widgetImages[i1] == null) {
                    widgetImages[i1] = Image.createImage(widgetRects[i1][2], widgetRects[i1][3]);
                }
                widgetImages[i1].getGraphics().drawRegion(courtImage, widgetRects[i1][0], widgetRects[i1][1],
                        widgetRects[i1][2], widgetRects[i1][3], 0, 0, 0, 0);
            }
        }
    }

    /**
     * Creates a racer, puts it in the sprite table and the next racers slot, and applies its
     * stats. racers has 4 slots, enough for a doubles match.
     */
    private static Racer createRacer(RaceGame game, boolean human, boolean facingRight, int slot, int profile, int i2, int i3) {
        Racer racer;
        (racer = new Racer(game, human, facingRight, slot)).characterId = profile;
        racer.firstNameId = i2;
        racer.lastNameId = i3;
        racer.bounceLoss = 90;
        Engine.insertObject(sprites, racer);
        racers[racerCount++] = racer;
        applyRacerStats(racer, -1);
        return racer;
    }

    /**
     * With profile -1, the racer's own character and the difficulty from matchOptions[1] are used.
     * With an explicit profile the level stays 0 and that profile's row is used as given.
     */
    private static void applyRacerStats(Racer racer, int profile) {
        int level = 0;
        if (profile == -1) {
            profile = racer.characterId;
            level = Engine.matchOptions[1];
        }
        // Only racers with kind 1, other than the partner, get the combined vectors. The
        // others use the raw attack table and keep their defence stats.
        if (racer.kind == 1 && racer != partnerRacer) {
            racer.setStats(buildStatVector(profile, level, true));
            racer.setAiLevels(buildStatVector(profile, level, false));
            return;
        }
        racer.setStats(Engine.playerStats[profile]);
    }

    /**
     * Gives each of the three sheets palette 0 from the team's main character and, in doubles,
     * palette 1 from the partner, both carrying the surface colour.
     */
    private static void loadSheets(ItemList[] sheets) {
        int profile = Engine.playerCharacter;
        int partnerProfile = Engine.partnerCharacter;
        if (sheets == rivalSheets) {
            profile = Engine.rivalCharacter;
            partnerProfile = Engine.rivalPartnerCharacter;
        }
        for (int i2 = 0; i2 < 3; i2++) {
            sheets[i2].setPalette(loadPaletteFor(profile, surface), 0, null);
            if (doubles) {
                sheets[i2].setPaletteCount(2);
                sheets[i2].setPalette(loadPaletteFor(partnerProfile, surface), 1, null);
            }
        }
    }

    /**
     * Performs one loading step per call, driven by Engine.phase. The return value is the progress
     * percentage ++phase * 100 / 44, for example 50 after step 21. Steps without their own case
     * only collect garbage.
     */
    public static int runLoadingStep() {
        switch (Engine.phase) {
            case 1:
                initGameState();
                ItemList.setBufferSizes(new int[]{128, 64});
                gaugeSheet = Engine.loadSheet("/d1", true, 0, false);
                gaugeSheet.loadFrames(0, 0, -1, -1);
                gaugeSheet.cacheFrames();
                Engine.loadStrings(2, Engine.loadEntry(1, null), Engine.loadEntry(2, null));
                Engine.releaseStream();
                break;
            case 3:
                playerSheets[1] = Engine.loadSheet("/s2", true, 0, true);
                break;
            case 5:
                meterSheet = Engine.loadSheet("/s0", false, 2, true);
                meterSheet.loadFrames(0, 0, -1, -1);
                meterSheet.cacheFrames();
                break;
            case 7:
                playerRacer = createRacer(Engine.currentMatch, true, true, 0, Engine.playerCharacter, -1, -1);
                if (Engine.careerMode) {
                    playerRacer.setStats(Engine.customStats);
                }
                break;
            case 9:
                rivalRacer = createRacer(Engine.currentMatch, false, false, 0, Engine.rivalCharacter, Engine.rivalNameStart,
                        Engine.rivalNameEnd);
                applyRacerStats(rivalRacer, 0);
                break;
            case 11:
                if (Engine.playMode == 7 && Engine.hasRecord(4) || Engine.playMode == 6 && Engine.hasRecord(6)) {
                    accessMatchRecord(false);
                }
                break;
            case 13:
                playerSheets[0] = Engine.loadSheet("/s1", true, 7, false);
                break;
            case 15:
                overlaySheet = Engine.loadSheet(null, false, 8, true);
                overlaySheet.setPaletteCount(2);
                overlaySheet.setPalette(loadPaletteFor(Engine.playerCharacter, surface), 0, null);
                overlaySheet.setPalette(loadPaletteFor(Engine.rivalCharacter, surface), 1, null);
                if (doubles) {
                    overlaySheet.setPaletteCount(4);
                    overlaySheet.setPalette(loadPaletteFor(Engine.partnerCharacter, surface), 2, null);
                    overlaySheet.setPalette(loadPaletteFor(Engine.rivalPartnerCharacter, surface), 3, null);
                }
                break;
            case 17:
                rivalSheets[1] = Engine.loadSheet("/s4", true, 0, true);
                break;
            case 19:
                rivalSheets[0] = Engine.loadSheet("/s3", true, 0, true);
                break;
            case 21:
                playerSheets[2] = Engine.loadSheet("/s5", true, 0, true);
                break;
            case 23:
                rivalSheets[2] = Engine.loadSheet("/s7", true, 0, true);
                loadSheets(playerSheets);
                loadSheets(rivalSheets);
                Engine.paletteSheet = null;
                break;
            case 25:
                buttonSheet = Engine.loadSheet("/s0", true, 0, false);
                // Palette entry 10 of the button sheet takes the colour of the chosen court surface.
                buttonSheet.getPalette(-1)[10] = surfaceColors[surface];
                widgets = new ItemCursor[5];
                for (int i = 0; i < widgets.length; i++) {
                    widgets[i] = new ItemCursor(buttonSheet, 0, -2);
                }
                break;
            case 27:
                hudSheet = Engine.loadSheet(null, false, 1, false);
                hudSheet.loadFrames(surface, 0, -1, -1);
                hudSheet.cacheFrames();
                hudSheet.setPalette(surface);
                lineJudges = new ItemCursor[3];
                for (int i = 0; i < lineJudges.length; i++) {
                    lineJudges[i] = new ItemCursor(hudSheet, 0, -2);
                }
                umpire = new ItemCursor(hudSheet, 0, -2);
                break;
            case 29:
                arrowSheet = Engine.loadSheet(null, false, 4, false);
                break;
            case 31:
                netSheet = Engine.loadSheet(null, false, 3, false);
                netSheet.loadFrames(surface, 0, -1, -1);
                netSheet.cacheFrames();
                netSheet.setPalette(surface);
                netCursor = new ItemCursor(null, 0, 0);
                break;
            case 33:
                lineCallSheet = Engine.loadSheet(null, false, 5, true);
                break;
            case 35:
                switch (surface) {
                    case 0:
                        skidNearRight = new ItemCursor(arrowSheet, 42, 0);
                        skidNearLeft = new ItemCursor(arrowSheet, 43, 0);
                        skidFarLeft = new ItemCursor(arrowSheet, 43, 0);
                        skidFarRight = new ItemCursor(arrowSheet, 42, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 37:
                loadCourt(surface, 1);
                ItemList.trimCache(3072);
                break;
            case 39:
                break;
            case 41:
                saveWidgetBackgrounds(-1);
                break;
            case 43:
                // There is no break here: after creating the ball, this step also collects
                // garbage.
                ballSprite = new Sprite(Engine.currentMatch, 6);
            default:
                Engine.collectGarbage();
                break;
        }
        // The match starts only after step 43, and only once 3 seconds have passed since the last
        // tip appeared. Until then the calls keep advancing phase and collecting garbage.
        if (Engine.phase >= 43 && System.currentTimeMillis() - Engine.startTime > 3000L) {
            Engine.clearStrings(2, 32, 36);
            // The match keeps reading table 0 (soft keys, score, stats); only the menu table 1 goes.
            Engine.releaseStrings(1);
            Engine.iconSheet.finishLoading(0);
            Engine.menuSheet.finishLoading(0);
            playerSheets[1].finishLoading(0);
            meterSheet.finishLoading(0);
            playerSheets[0].finishLoading(0);
            overlaySheet.finishLoading(0);
            gaugeSheet.finishLoading(0);
            rivalSheets[1].finishLoading(0);
            rivalSheets[0].finishLoading(0);
            playerSheets[2].finishLoading(0);
            rivalSheets[2].finishLoading(0);
            lineCallSheet.finishLoading(0);
            arrowSheet.loadFrames(0, 0, -1, -1);
            arrowSheet.cacheFrames();
            hudSheet.finishLoading(1);
            netSheet.finishLoading(1);
            buttonSheet.finishLoading(1);
            Engine.backdrop = null;
            // The tutorial runs instead of the match for playMode 8. It also runs during the first
            // two matches for modes 4 and 5, and for modes 7 or 6 without a saved record.
            if (Engine.playMode != 8 && (Engine.matchesPlayed > 2 || Engine.playMode != 4 && Engine.playMode != 5
                    && (Engine.playMode != 7 || Engine.hasRecord(4)) && (Engine.playMode != 6 || Engine.hasRecord(6)))) {
                startMatch();
            } else {
                startTutorial();
                Engine.phase = -1;
            }
            return -1;
        }
        // Loading tips: step 5 shows the first tip (0 for early matches, random otherwise). Step
        // 20 repeats itself until 3 seconds pass and then shows a different tip, so each tip stays
        // up for at least 3 seconds.
        if (Engine.phase >= 5) {
            if (Engine.phase == 5) {
                if (Engine.matchesPlayed <= 3) {
                    lineCallKind = 0;
                } else {
                    lineCallKind = Engine.randomInt(0, 4);
                }
                Engine.redraw = true;
                Engine.startTime = System.currentTimeMillis();
            } else if (Engine.phase == 20) {
                if (System.currentTimeMillis() - Engine.startTime > 3000L) {
                    if (Engine.matchesPlayed <= 3) {
                        lineCallKind = 1;
                    } else {
                        int previousTip = lineCallKind;
                        while (previousTip == lineCallKind) {
                            lineCallKind = Engine.randomInt(0, 4);
                        }
                    }
                    Engine.redraw = true;
                    Engine.startTime = System.currentTimeMillis();
                } else {
                    Engine.phase--;
                }
            }
        }
        if (Engine.redraw) {
            Engine.drawBackgroundScreen(Engine.getString(0, 20), -1, -1);
            if (Engine.phase >= 5) {
                Engine.showMessage(Engine.getString(2, 32 + lineCallKind), true);
                // Tips 2 and 4 show a meter and a racer frame; the other tips show a court
                // diagram.
                if (lineCallKind > 1 && lineCallKind != 3) {
                    int meterPos = 8;
                    int racerAnim = 0;
                    int racerPos = 5;
                    if (lineCallKind == 4) {
                        meterPos = 16;
                        racerAnim = 1;
                        racerPos = 0;
                    }
                    meterSheet.drawFrame(Engine.graphics, 0, meterPos, 110, 230);
                    playerSheets[1].drawFrame(Engine.graphics, racerAnim, racerPos, 125, 230);
                } else {
                    Engine.graphics.setColor(1613039);
                    Engine.graphics.fillRect(62, 116, 116, 148);
                    Engine.drawCourtDiagram(116, lineCallKind > 2 ? 2 : lineCallKind);
                }
            }
        }
        return ++Engine.phase * 100 / 44;
    }

    /**
     * Adds the level's bonus row to the profile's row and clamps each of the five values to 1 to
     * 5: 4 + 2 gives 5, and 1 − 1 gives 1.
     */
    private static int[] buildStatVector(int profile, int level, boolean attack) {
        int[] stats = new int[5];
        int[][] statA;
        int[][] statB;
        if (attack) {
            statA = Engine.playerStats;
            statB = Engine.playerStatBonus;
        } else {
            statA = Engine.aiStats;
            statB = Engine.aiStatBonus;
        }
        for (int i3 = 0; i3 < 5; i3++) {
            stats[i3] = statA[profile][i3] + statB[level][i3];
            stats[i3] = Math.max(1, stats[i3]);
            stats[i3] = Math.min(5, stats[i3]);
        }
        return stats;
    }

    /**
     * Freezes racers, mark, widgets and net during prompts and the pause menu. runFrame tests the
     * player's paused flag and then only projects sprites.
     */
    private static void lockAnimations() {
        for (int i = 0; i < racerCount; i++) {
            racers[i].bodyAnim.paused = true;
        }
        markCursor.paused = true;
        for (int i = 0; i < widgets.length; i++) {
            widgets[i].paused = true;
        }
        netCursor.paused = true;
    }

    private static void unlockAnimations() {
        for (int i = 0; i < racerCount; i++) {
            racers[i].bodyAnim.paused = false;
        }
        markCursor.paused = false;
        for (int i = 0; i < widgets.length; i++) {
            widgets[i].paused = false;
        }
        netCursor.paused = false;
    }

    /**
     * Two-entry menu for the career quit choice, handled by runInputPrompt.
     */
    public static void showTitleMenu() {
        Engine.setMenu(new String[]{Engine.getString(2, 2), Engine.getString(2, 61)}, new String[][]{null, null},
                new int[]{0, 0}, new int[]{0, 0}, 0, null);
        Engine.redraw = true;
    }

    /**
     * Returns -1 on cancel. Picking an entry moves the pause menu to state 5 or 6.
     */
    public static int runInputPrompt() {
        if (Engine.redraw) {
            Engine.drawTitledScreen(Engine.getString(2, 60), 2, 3, null);
        }
        int choice;
        if ((choice = Engine.updateMenu(-1, 150, 20, 176, Engine.redraw)) == Engine.CHOICE_CANCEL) {
            Engine.clearMenuData();
            return -1;
        }
        if (choice >= 0) {
            menuState = 5 + choice;
            Engine.redraw = true;
        }
        return 0;
    }

    /**
     * Item 2 is a setting whose value is kept in scratchA[2] while the menu is open. In career
     * mode, item 1 is relabelled according to gameState. Engine.phase 0 marks the menu as freshly
     * opened.
     */
    static void showPauseMenu() {
        Engine.scratchA[2] = Engine.gameSettings[0];
        Engine.setMenu(new String[]{Engine.getString(2, 1), Engine.getString(2, 2),
                new StringBuffer().append(Engine.getString(2, 3)).append("       ").toString(), Engine.getString(2, 4),
                Engine.getString(2, 5)},
                new String[][]{null, null, Engine.getStrings(0, 18, 19), null, null}, Engine.scratchA,
                new int[]{240, 240, 60, 240, 240}, 0, null);
        if (Engine.careerMode) {
            if (gameState == 16) {
                Engine.menuLabels[1] = Engine.getString(2, 61);
            } else {
                Engine.menuLabels[1] = Engine.getString(2, 60);
            }
        }
        menuState = 1;
        Engine.phase = 0;
    }

    /**
     * Pause menu states: 1 main list, 2 help, 3 confirm, 4 resume prompt after an interruption, 5
     * and 6 career confirm, 7 career choice. The result is -1 to stay, or a screen code (5, 16 or
     * 23) for the caller.
     */
    final int updateMenuInput() {
        int result = -1;
        menu: switch (menuState) {
            case 1:
                {
                    // Number keys 54 to 57 on the pause menu arm Engine.cheatCode, which awardPoint
                    // reads.
                    if (Engine.keyHistory >= 54 && Engine.keyHistory <= 57) {
                        Engine.cheatCode = Engine.keyHistory;
                    }
                    int choice = Engine.updateMenu(-1, -1, 21, 176, true);
                    int rightKey = 3;
                    if (Engine.selectedIndex == 2) {
                        rightKey = -1;
                    }
                    Engine.drawTitledScreen(Engine.getString(0, 22), 2, rightKey, null);
                    // choice + 1 is the item number: 1 resume, 2 quit, 4 help, 5 exit. Item 2
                    // outside career play during a match, and item 5, lead to confirm state 3.
                    if (choice >= 0) {
                        switch (choice + 1) {
                            case 1:
                                // After an interruption during a match, resuming first shows a
                                // prompt (state 4), so play does not restart at once.
                                if (Engine.interrupted && gameState == 15 && pendingScreen == -1) {
                                    showPrompt(Engine.getString(2, 55), 0, 0, true);
                                    softKeyLeft = 1;
                                    softKeyRight = -1;
                                    menuState = 4;
                                    break menu;
                                }
                                closePauseMenu();
                                break menu;
                            case 2:
                                if (Engine.careerMode && gameState == 15) {
                                    menuState = 7;
                                    Engine.pushMenuPosition();
                                    Engine.clearMenuData();
                                    showTitleMenu();
                                    break menu;
                                }
                                break;
                            case 4:
                                menuState = 2;
                                Engine.pushMenuPosition();
                                Engine.clearMenuData();
                                Engine.showHelpMenu();
                                break menu;
                            case 5:
                                break;
                            default:
                                break menu;
                        }
                        menuState = 3;
                        break;
                    }
                    if (choice == Engine.CHOICE_CANCEL) {
                        closePauseMenu();
                        break;
                    }
                    // -4 is the adjust event for item 2, and the value is copied back to
                    // gameSettings[0].
                    if (choice == -4 && Engine.selectedIndex == 2) {
                        Engine.gameSettings[0] = Engine.scratchA[2];
                    }
                    break;
                }
            case 2:
                if (Engine.updateHelpMenu() == -1) {
                    showPauseMenu();
                    Engine.popMenuPosition();
                }
                break;
            case 3:
                {
                    String s = Engine.playMode == 6 && Engine.selectedIndex == 1 ? Engine.getString(2, 58)
                            : Engine.getString(0, 23);
                    Engine.drawTitledScreen(Engine.menuLabels[Engine.selectedIndex], 6, 5, s);
                    // Key bit 0x8000 backs out and 0x14020 confirms, as elsewhere in this class.
                    if ((Engine.keyState & 0x8000) != 0) {
                        menuState = 1;
                        break;
                    }
                    if ((Engine.keyState & 0x14020) != 0) {
                        switch (Engine.selectedIndex + 1) {
                            case 2:
                                if (Engine.careerMode) {
                                    if (gameState == 16) {
                                        Engine.drainEnergy(250);
                                        Engine.finishLevel(true);
                                        Engine.accessRecord(true, 2);
                                        result = 23;
                                    }
                                } else {
                                    result = 5;
                                }
                                Engine.clearKeys();
                                Engine.clearMenuData();
                                if (gameState == 16) {
                                    LevelScene.resetLevel();
                                }
                                break;
                            case 5:
                                Engine.loopRunning = false;
                                Engine.quitRequested = true;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            case 4:
                if (updatePrompt() == 2) {
                    closePauseMenu();
                    break;
                }
                Engine.drawTitledScreen(Engine.getString(0, 22), softKeyRight, softKeyLeft, null);
                break;
            case 5:
            case 6:
                {
                    int titleId = 2;
                    int textId = 58;
                    if (menuState == 6) {
                        titleId = 61;
                        textId = 59;
                    }
                    Engine.drawTitledScreen(Engine.getString(2, titleId), 6, 5, Engine.getString(2, textId));
                    if ((Engine.keyState & 0x8000) != 0) {
                        menuState = 7;
                        break;
                    }
                    if ((Engine.keyState & 0x14020) != 0) {
                        Engine.clearKeys();
                        Engine.clearMenuData();
                        result = 5;
                        if (menuState == 6) {
                            result = 23;
                            Engine.finishLevel(true);
                        }
                    }
                    break;
                }
            case 7:
                if (runInputPrompt() == -1) {
                    showPauseMenu();
                    Engine.popMenuPosition();
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * playMode 6 uses record 6 and playMode 7 uses record 4; other modes keep no match record.
     */
    private static void accessMatchRecord(boolean save) {
        if (Engine.playMode == 6) {
            Engine.accessRecord(save, 6);
            return;
        }
        if (Engine.playMode == 7) {
            Engine.accessRecord(save, 4);
        }
    }

    /**
     * Saves screenMode, freezes the animations and sets the banner back to slide in, except in the
     * tutorial.
     */
    private static void openPauseMenu() {
        if (pendingScreen == -1) {
            bannerSlide = 0;
        }
        savedMode = screenMode;
        screenMode = 10;
        lockAnimations();
        Engine.gamePaused = true;
        softKeyLeft = -1;
        softKeyRight = -1;
        showPauseMenu();
    }

    protected void closePauseMenu() {
        // openPauseMenu left bannerSlide at 0, and negating 0 still gives 0, so drawScoreboard
        // raises it to 1 on the next frame and the banner slides in again. A hidden banner
        // (-118850) stays hidden.
        if (bannerSlide != -118850) {
            bannerSlide = -bannerSlide;
        }
        Engine.clearArrows();
        unlockAnimations();
        Engine.gamePaused = false;
        setPlaySoftKeys();
        screenMode = savedMode;
        Engine.clearKeys();
        Engine.clearMenuData();
    }

    /**
     * Result box: string 12 or 13 depending on who won more sets, with string 14 as the second
     * line.
     */
    private static void drawStandings() {
        Engine.graphics.setColor(6052956);
        Engine.graphics.fillRect(20, 132, 200, 26);
        Engine.graphics.fillRect(20, 162, 200, 28);
        String s;
        if (setsWon[0] > setsWon[1]) {
            s = Engine.getString(2, 12);
        } else {
            s = Engine.getString(2, 13);
        }
        Engine.textFont.drawString(Engine.graphics, s, 120, 133, 1);
        Engine.textFont.drawString(Engine.graphics, Engine.getString(2, 14), 120, 166, 1);
    }

    /**
     * Starts scoring from zero, with firstServer serving the first point. Outside the tutorial,
     * animations are frozen and the banner is hidden behind a start prompt; runFrame calls
     * resumeMatch once the prompt is answered.
     */
    private static void beginMatch(Racer racer) {
        Engine.clearKeys();
        setPlaySoftKeys();
        resetMatch(racer);
        startPoint();
        if (pendingScreen == -1) {
            showPrompt(Engine.getString(2, 52), 0, 48, true);
            lockAnimations();
            bannerSlide = -118850;
            softKeyLeft = 1;
            softKeyRight = -1;
        }
        clearMark();
    }

    /**
     * A "|" after the first character splits a label into a left-aligned top part and a
     * right-aligned bottom part.
     */
    private static void drawTwoLineText(String text, int x, int y, int w, int h) {
        int bar;
        if ((bar = text.indexOf("|")) > 0) {
            int inset = h >> 2;
            Engine.smallFont.drawString(Engine.graphics, text.substring(0, bar), x + 3, y + inset, 6);
            Engine.smallFont.drawString(Engine.graphics, text.substring(bar + 1), x + w - 3, y + (h - inset), 10);
            return;
        }
        Engine.smallFont.drawString(Engine.graphics, text, x + 3, y + (h >> 1), 6);
    }

    private static int compareRatio(int num1, int den1, int num2, int den2) {
        if (den1 != 0 && den2 != 0) {
            // This compares num1/den1 with num2/den2 by cross-multiplying, so no division is needed. For
            // example, 3/4 against 2/3 gives 9 > 8, so the result is 1. A zero denominator makes
            // the other side win whenever its numerator is nonzero.
            int cross1 = num1 * den2;
            int cross2 = den1 * num2;
            if (cross1 > cross2) {
                return 1;
            }
            if (cross1 < cross2) {
                return -1;
            }
            return 0;
        }
        if (num1 != 0) {
            return 1;
        }
        if (num2 != 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Truncates: 2 of 3 gives 66%. A zero total gives "-".
     */
    private static String formatPercent(int count, int total) {
        if (total == 0) {
            return "-";
        }
        return new StringBuffer().append(count * 100 / total).append("%").toString();
    }

    /**
     * Six rows use statCounts rows 1/0, 2, 3/1, 6, 7/5 and 8. Ratios show as percentages. Plain
     * counts are compared as count/100 each, which amounts to comparing the counts. The better
     * side is drawn in palette 1.
     */
    private static void drawStatsScreen() {
        Engine.graphics.setColor(1613039);
        Engine.graphics.fillRect(3, 20, 234, 22);
        Engine.graphics.setColor(1613039);
        Engine.graphics.fillRect(152, 43, 85, 20);
        Engine.textFont.drawString(Engine.graphics, Engine.getString(0, 34), 120, 29, 3);
        Engine.textFont.setPalette(0);
        Engine.textFont.drawString(Engine.graphics, Engine.getString(0, 12), 173, 57, 3);
        Engine.textFont.drawString(Engine.graphics, Engine.getString(0, 11), 217, 57, 3);
        String[] labels = Engine.getStrings(2, 6, 11);
        int y = 67;
        for (int i1 = 0; i1 < 6; i1++) {
            Engine.graphics.setColor(6052956);
            Engine.graphics.fillRect(3, y, 147, 32);
            Engine.graphics.fillRect(152, y, 85, 32);
            drawTwoLineText(labels[i1], 3, y + 5, 149, 32);
            int numRow = -1;
            int denRow = -1;
            int leftPalette = 0;
            int rightPalette = 0;
            if (i1 == 0) {
                numRow = 1;
                denRow = 0;
            } else if (i1 == 1) {
                numRow = 2;
            } else if (i1 == 2) {
                numRow = 3;
                denRow = 1;
            } else if (i1 == 3) {
                numRow = 6;
            } else if (i1 == 4) {
                numRow = 7;
                denRow = 5;
            } else if (i1 == 5) {
                numRow = 8;
            }
            int comparison;
            String leftText;
            String rightText;
            if (denRow == -1) {
                comparison = compareRatio(statCounts[numRow][0], 100, statCounts[numRow][1], 100);
                leftText = Integer.toString(statCounts[numRow][0]);
                rightText = Integer.toString(statCounts[numRow][1]);
            } else {
                comparison = compareRatio(statCounts[numRow][0], statCounts[denRow][0], statCounts[numRow][1], statCounts[denRow][1]);
                leftText = formatPercent(statCounts[numRow][0], statCounts[denRow][0]);
                rightText = formatPercent(statCounts[numRow][1], statCounts[denRow][1]);
            }
            if (comparison == 1) {
                leftPalette = 1;
            } else if (comparison == -1) {
                rightPalette = 1;
            }
            Engine.textFont.setPalette(leftPalette);
            Engine.textFont.drawString(Engine.graphics, leftText, 173, y + 16, 3);
            Engine.textFont.setPalette(rightPalette);
            Engine.textFont.drawString(Engine.graphics, rightText, 217, y + 16, 3);
            y += 34;
        }
    }

    /**
     * Result screen: mode 7 shows the statistics, with a win or loss sound.
     */
    private static void showResults() {
        softKeyLeft = 3;
        softKeyRight = -1;
        resetCourt();
        screenMode = 7;
        Engine.stopSound();
        if (setsWon[0] > setsWon[1]) {
            Engine.playSound(3);
            return;
        }
        Engine.playSound(4);
    }

    /**
     * Intro setup: the match is reset with the player serving and the rival walk-on is armed. The
     * camera starts at (115, -25) and pans left at 2 pixels per frame, with following turned off.
     */
    private static void startIntro() {
        beginMatch(playerRacer);
        clearPrompt();
        playerRacer.bodyAnim.reset(null, 0, -1);
        rivalRacer.bodyAnim.reset(overlaySheet, 1, -2);
        if (doubles) {
            partnerRacer.bodyAnim.reset(null, 0, -1);
            partnerRival.bodyAnim.reset(overlaySheet, 1, -2);
        }
        setWaitSoftKeys();
        followCamera = false;
        cameraX = 115;
        cameraY = -25;
        cameraVelX = -2;
        cameraVelY = 0;
        screenMode = 1;
        Engine.playSound(2);
        ItemList.releaseAll(-1);
    }

    /**
     * Tutorial match: singles only, with the rival serving first. For playMode 8, the first
     * setTutorialScreen call sets pendingScreen so that startPoint takes the scripted tutorial
     * serve, and the second call shows the screen prompt again afterwards.
     */
    private static void startTutorial() {
        doubles = false;
        beginMatch(rivalRacer);
        if (Engine.playMode == 8) {
            setTutorialScreen(44);
            startPoint();
            setTutorialScreen(44);
        } else {
            setTutorialScreen(43);
        }
        lockAnimations();
        screenMode = 11;
    }

    /**
     * Ends the intro. Outside the tutorial, the intro-only strings, sheet, racer images and
     * overlay are released. beginMatch then restarts with the server set by startMatch or by the
     * earlier beginMatch.
     */
    private static void endIntro() {
        playerRacer.bodyAnim.reset(null, 0, -1);
        rivalRacer.bodyAnim.reset(null, 0, -1);
        if (doubles) {
            partnerRacer.bodyAnim.reset(null, 0, -1);
            partnerRival.bodyAnim.reset(null, 0, -1);
        }
        if (pendingScreen == -1) {
            Engine.clearStrings(2, 38, 41);
            overlaySheet.release(false);
            overlaySheet = null;
            for (int i = 0; i < racerCount; i++) {
                racers[i].releaseImages();
            }
            overlayImage = null;
        }
        clearMark();
        bannerImage = null;
        bannerImage2 = null;
        beginMatch(server);
    }

    /**
     * There are no changes of ends in the tutorial.
     */
    private static void flagEndChange() {
        if (pendingScreen == -1) {
            endChangePending = true;
        }
    }

    /**
     * From 5 frames after the event the caption blinks, visible for 6 frames out of every 9.
     */
    private static void drawAnnouncement() {
        if (caption != null && Engine.frameTick - eventTime >= 5 && (Engine.frameTick - (eventTime + 5)) % 9 < 6) {
            Engine.textFont.setPalette(1);
            Engine.textFont.drawString(Engine.graphics, caption, 120, 120, 3);
            Engine.textFont.setPalette(0);
        }
    }

    /**
     * playMode 8 returns 5 without starting a match. In doubles the partners are created here,
     * after the player and rival, so they take racers slots 2 and 3.
     */
    private static int startMatch() {
        if (Engine.playMode == 8) {
            return 5;
        }
        applyRacerStats(rivalRacer, -1);
        prepareMatch();
        if (doubles) {
            partnerRacer = createRacer(Engine.currentMatch, false, true, 1, Engine.partnerCharacter, Engine.partnerNameStart,
                    Engine.partnerNameEnd);
            partnerRival = createRacer(Engine.currentMatch, false, false, 1, Engine.rivalPartnerCharacter,
                    Engine.rivalPartnerNameStart, Engine.rivalPartnerNameEnd);
        }
        markCursor.reset(null, 0, 0);
        clearMark();
        pendingScreen = -1;
        ghostBall = null;
        Engine.clearStrings(2, 43, 49);
        // A fresh match runs the intro. A resumed match sets the saved server, skips the intro and
        // reloads the record.
        if (pendingPlayer == null) {
            startIntro();
        } else {
            server = pendingPlayer;
            endIntro();
        }
        if (pendingPlayer != null) {
            accessMatchRecord(false);
            resumeMatch();
        }
        pendingPlayer = null;
        return -1;
    }

    /**
     * Key bits that dismiss the prompt in updatePrompt: one mask for screens 43 and 49, another
     * for 46, and a third for all other screens.
     */
    private static int getDismissMask() {
        if (pendingScreen != 43 && pendingScreen != 49) {
            if (pendingScreen == 46) {
                return 65536;
            }
            return -32769;
        }
        return 81952;
    }

    private static void returnToScreen(int mode) {
        unlockAnimations();
        setPlaySoftKeys();
        RaceGame.screenMode = mode;
    }

    /**
     * Tutorial flow: 43 offers the match or the tutorial, 44 leads to play, 45 introduces 46,
     * where up to three demo shots are aimed, then 47, 48 and 49 lead back to play or to the
     * match. Answers come from updatePrompt: 1 for the right key and 2 for dismissal or timeout.
     */
    private static int handleTutorial() {
        int answer = updatePrompt();
        int result = -1;
        switch (pendingScreen) {
            case 43:
                if (answer == 1) {
                    startMatch();
                    break;
                }
                if (answer == 2) {
                    hintPending = true;
                    endIntro();
                    openTutorialScreen(44);
                }
                break;
            case 44:
                if (answer == 2) {
                    if (Engine.playMode == 8) {
                        endIntro();
                    }
                    returnToScreen(2);
                }
                break;
            case 45:
                if (answer == 2) {
                    setTutorialScreen(46);
                    passCount = 0;
                }
                break;
            case 46:
                // Screen 46 stays open while it is not dismissed and either fewer than 3 passes
                // have been made or the last demo trail is still playing. Each aim key press,
                // while fewer than 3 passes have been made, shoots the ghost ball from the
                // player's position using the middle of the serve path table.
                if (answer != 2 && (passCount < 3 || ghostBall.trailIndex != -1)) {
                    int key;
                    if ((key = pollAnyKey()) != -1 && passCount < 3) {
                        playerRacer.setAimKey(key);
                        if (ghostBall == null) {
                            ghostBall = new Sprite(Engine.currentMatch, 6);
                        }
                        ghostBall.posX = playerRacer.posX;
                        ghostBall.posY = 1000;
                        ghostBall.posZ = playerRacer.posZ;
                        playerRacer.pathLength = Racer.servePercents.length - 1;
                        playerRacer.pathIndex = playerRacer.pathLength / 2;
                        playerRacer.pathEnd = playerRacer.pathIndex;
                        playerRacer.swingTicks = 4;
                        playerRacer.shoot(ghostBall);
                        ghostBall.enableTrail();
                    }
                    break;
                }
                setTutorialScreen(47);
                ghostBall = null;
                passCount = 0;
                break;
            case 47:
                if (answer == 2) {
                    returnToScreen(5);
                }
                break;
            case 48:
                if (answer == 2) {
                    setTutorialScreen(49);
                }
                break;
            case 49:
                if (answer == 2) {
                    returnToScreen(5);
                    break;
                }
                if (answer == 1) {
                    result = startMatch();
                }
                break;
            default:
                break;
        }
        // On any screen showing right key 27, answer 1 starts the match.
        if (answer == 1 && softKeyRight == 27) {
            result = startMatch();
        }
        return result;
    }

    private static void openTutorialScreen(int screen) {
        setTutorialScreen(screen);
        lockAnimations();
        pendingEventTime = 0;
        screenMode = 11;
    }

    /**
     * Screens 43 and 49 get keys 6 and 5. Other screens get 27 and 10 with a 48-frame
     * auto-dismiss, except 46, which waits for the player. dialogKind -1 (screen 49) answers 1 at
     * once on the right key, and 1 (screens 45, 46 and 48) answers 2 at once on dismissal;
     * otherwise the answer arrives when the box has closed.
     */
    private static void setTutorialScreen(int screen) {
        int timeout = 0;
        switch (screen) {
            case 43:
            case 49:
                softKeyRight = 6;
                softKeyLeft = 5;
                break;
            default:
                softKeyRight = 27;
                softKeyLeft = 10;
                if (screen != 46) {
                    timeout = 48;
                }
                break;
        }
        int kind = 0;
        if (screen == 49) {
            kind = -1;
        } else if (screen == 45 || screen == 46 || screen == 48) {
            kind = 1;
        }
        showPrompt(Engine.getString(2, screen), kind, timeout, false);
        dialogAction = 0;
        pendingScreen = screen;
    }

    private static void clearPrompt() {
        dialogText = null;
        promptTimeout = 0;
    }

    /**
     * Wraps the text once, at 230 pixels or at 199 with the big icon, and keeps the line breaks.
     * The height is the number of lines times the font height plus 6, with a minimum of 20.
     * ItemList.lineCount is reset so the shared wrap count is not left set.
     */
    private static void showPrompt(String text, int kind, int timeout, boolean big) {
        RaceGame.dialogText = text;
        RaceGame.dialogKind = kind;
        RaceGame.dialogBig = big;
        int wrapWidth = 230;
        if (big) {
            wrapWidth = 199;
        }
        Engine.smallFont.wrapText(text, wrapWidth);
        dialogLines = ItemList.lineCount;
        ItemList.lineCount = 0;
        dialogBreaks = ItemList.lineBreaks;
        dialogHeight = dialogLines * Engine.smallFont.lineHeight() + 6;
        if (dialogHeight < 20) {
            dialogHeight = 20;
        }
        RaceGame.promptTimeout = timeout;
        promptStartTime = Engine.frameTick;
        dialogAction = 0;
    }

    /**
     * Draws the prompt slightly below the middle: top is (320 − height) / 2 + 30, so a 38-pixel
     * box starts at y 171, and it sits 53 lower during the intro. Returns 0 while the prompt is
     * open and the answer otherwise; answering clears the prompt.
     */
    private static int updatePrompt() {
        int top = (320 - dialogHeight >> 1) + 30;
        if (screenMode == 1) {
            top += 53;
        }
        int answer = 0;
        if (dialogAction == 0) {
            // The text is hidden while the tutorial demo ball is flying on screen 46.
            if ((pendingScreen != 46 || ghostBall == null) && Engine.drawMessageBox(top, dialogHeight, 16777215, 6052956, false)) {
                int textX = 5;
                int textWidth = 230;
                Engine.setBigFontSpacing(2);
                if (dialogBig) {
                    hudSheet.drawFrame(Engine.graphics, 11, 0, 5, top - 18);
                    textX = 41;
                    textWidth = 199;
                }
                ItemList.lineBreaks = dialogBreaks;
                ItemList.lineCount = dialogLines;
                Engine.smallFont.drawWrapped(Engine.graphics, dialogText, textX,
                        top + 8 + (dialogHeight - dialogLines * Engine.smallFont.lineHeight()) / 2, 0, textWidth);
                Engine.setBigFontSpacing(1);
            }
            // The first key press starts closing the box. The answer is returned at once only for
            // the matching dialogKind; otherwise it comes on a later call, once the box is idle.
            if (softKeyRight != -1 && (Engine.keyState & 0x8000) != 0) {
                if (dialogKind == -1) {
                    answer = 1;
                }
                dialogAction = 1;
            } else if ((Engine.keyState & getDismissMask()) != 0
                    || promptTimeout != 0 && Engine.frameTick - promptStartTime > promptTimeout) {
                if (dialogKind == 1 && softKeyLeft != -1) {
                    answer = 2;
                }
                dialogAction = 2;
            }
        } else {
            Engine.drawMessageBox(top, dialogHeight, 16777215, 6052956, true);
            if (Engine.boxIdle) {
                answer = dialogAction;
            }
        }
        if (answer != 0) {
            clearPrompt();
        }
        return answer;
    }

    /**
     * Leaves the start prompt: string 50 is cleared, the animations are unfrozen and the banner is
     * set to slide in from 0.
     */
    static void resumeMatch() {
        Engine.clearStrings(2, 50, 50);
        unlockAnimations();
        setPlaySoftKeys();
        bannerSlide = 0;
        promptTime = Engine.frameTick;
        clearPrompt();
    }

    /**
     * True in the help screen once it has started. runFrame then skips drawing the match.
     */
    static boolean isReadyForInput() {
        if (menuState == 2 && Engine.phase != 0) {
            return true;
        }
        return false;
    }

    /**
     * One frame: camera, sprite updates or projection, mode logic, drawing, soft keys or the pause
     * menu, wipe, tutorial triggers, and the pause and skip keys. Returns -1 to stay, or a screen
     * code from the menus or the results.
     */
    public int runFrame() {
        int result = -1;
        if (screenMode == 5 || screenMode == 2 || screenMode == 1 || screenMode == 7) {
            stepCamera();
        }
        // Frozen animations (lockAnimations) stop the physics; sprites are only reprojected so
        // they follow the camera.
        if (!playerRacer.bodyAnim.paused) {
            if (screenMode == 2 || screenMode == 5) {
                updateSprites();
            }
        } else {
            projectSprites();
        }
        switch (screenMode) {
            case 1:
                if (skipRequested) {
                    endIntro();
                    Engine.resetMessageBox();
                    return -1;
                }
                break;
            case 2:
                if (dialogText == null) {
                    updateBeforeServe();
                }
                break;
            case 5:
                updatePlay();
                break;
            case 7:
                // On the results screen, modes 4, 5 and 8 go to the standings screen. Mode 6 or
                // career play records the result and returns 16. Other modes stay.
                if ((Engine.keyState & 0x14020) != 0) {
                    if (Engine.playMode != 5 && Engine.playMode != 4 && Engine.playMode != 8) {
                        if (Engine.playMode != 6 && !Engine.careerMode) {
                            break;
                        }
                        Engine.recordMatchResult(setsWon[0], setsWon[1]);
                        result = 16;
                        break;
                    }
                    softKeyRight = 6;
                    softKeyLeft = 5;
                    screenMode = 8;
                }
                break;
            case 8:
                if ((Engine.keyState & 0x8000) != 0) {
                    result = 5;
                    break;
                }
                // Rematch from the standings: if needed, the ends are changed back to side 1
                // first.
                if ((Engine.keyState & 0x14020) != 0) {
                    if (courtSide == 2) {
                        endChangePending = true;
                        changeEnds();
                    }
                    beginMatch(playerRacer);
                }
                break;
            case 11:
                // The demo ball flies until its second bounce; then its trail stops and the aim
                // key is cleared.
                if (pendingScreen == 46 && ghostBall != null && playerRacer.aimKey != -1) {
                    if (ghostBall.bounceCount < 2) {
                        ghostBall.update();
                        break;
                    }
                    ghostBall.disableTrail();
                    playerRacer.aimKey = -1;
                }
                break;
            default:
                break;
        }
        // In the pause help screen the match is not drawn.
        if (screenMode != 10 || !isReadyForInput()) {
            drawScene();
            updateFrame();
            drawBanner();
            // Only the rally and pre-serve screens, and the pause menu's first frame, draw the
            // match HUD. Other modes draw their own screens.
            if (screenMode != 2 && screenMode != 5 && (screenMode != 10 || Engine.phase != 0)) {
                if (screenMode == 8) {
                    drawStandings();
                } else if (screenMode == 7) {
                    drawStatsScreen();
                } else if (screenMode == 11) {
                    result = handleTutorial();
                }
            } else if (sideChangeStep != 0) {
                drawSideChange();
            } else {
                drawMessages();
                if (pendingScreen == -1) {
                    drawLineCall();
                    if (screenMode == 2 && caption != null) {
                        drawCaptionBar();
                    } else {
                        drawAnnouncement();
                    }
                    drawScoreboard();
                    int answer;
                    // This is the start prompt from beginMatch. After it, a pending hint shows
                    // string 50 once before resuming.
                    if (screenMode == 2 && dialogText != null && ((answer = updatePrompt()) == 1 || answer == 2)) {
                        if (hintPending) {
                            showPrompt(Engine.getString(2, 50), 0, 48, false);
                            hintPending = false;
                        } else {
                            resumeMatch();
                        }
                    }
                }
            }
        }
        if (screenMode == 1 && dialogText != null) {
            updatePrompt();
        }
        if (screenMode != 10) {
            Engine.drawSoftKeys(softKeyRight, softKeyLeft, screenMode == 8);
        } else if (screenMode == 10) {
            result = updateMenuInput();
        }
        Engine.drawWipe();
        if (screenMode != 10 && pendingScreen != -1) {
            // Tutorial screen triggers: a queued screen opens 6 frames after queueing. Otherwise a
            // ball with landMark 3 opens screen 45, once per point, while the tutorial is still
            // before screen 48.
            if (pendingEventTime != 0) {
                if (Engine.frameTick - pendingEventTime >= 6) {
                    openTutorialScreen(pendingScreen);
                }
            } else if (ballSprite.landMark == 3 && overtakeCount == 0 && pendingScreen < 48) {
                openTutorialScreen(45);
                firstEventTime = -1;
                overtakeCount++;
            }
            if (screenMode != 11 && softKeyRight == 27 && (Engine.keyState & 0x8000) != 0) {
                result = startMatch();
            }
        }
        // Pause opens on an interruption or on key bit 0x10000, but only in the pre-serve screen
        // without a prompt or in the rally screen, and only while the left key is 31.
        if ((screenMode == 2 && dialogText == null || screenMode == 5)
                && (Engine.wasInterrupted() || (Engine.keyState & 0x10000) != 0) && softKeyLeft == 31
                && screenMode != 10) {
            openPauseMenu();
        }
        skipRequested = false;
        // Waiting soft keys: with a left key only key 0x8000 ends the wait, and otherwise any key
        // does. This sets skipRequested for one frame, because it is cleared before this check on
        // every frame.
        if (screenMode != 10 && softKeyRight == 8 && (softKeyLeft != -1 && (Engine.keyState & 0x8000) != 0
                || softKeyLeft == -1 && Engine.keyState != 0)) {
            // Skipping during the rally stops the sound and sets slot 2 of slotState to -1.
            if (screenMode == 5) {
                Engine.stopSound();
                setSlotState(-1);
            }
            skipRequested = true;
        }
        return result;
    }

    /**
     * Hands the serve to the other team. In doubles, when called from advanceGame, the main racers
     * serve at gameIndex 0 and 1 and their teammates at 2 and 3, repeating every 4 games.
     */
    private static void switchServer() {
        if (server.nearSide == playerRacer.nearSide) {
            server = rivalRacer;
        } else {
            server = playerRacer;
        }
        if (doubles) {
            swapFlag = 0;
            int i;
            if ((i = gameIndex % 4) == 2 || i == 3) {
                server = getTeammate(server);
            }
        }
    }

    /**
     * Starts the next game: the run, cooldown and faults reset, and the server switches and starts
     * from the right.
     */
    private static void advanceGame() {
        streak = 0;
        cooldown = 2;
        gameIndex++;
        switchServer();
        server.serveRight = true;
        faults = 0;
    }

    /**
     * gameIndex is raised and the server switched before gameIndex resets to 0 for the new set.
     * The match record is then stored.
     */
    private static void advanceSet() {
        advanceGame();
        setIndex++;
        gameIndex = 0;
        accessMatchRecord(true);
    }

    private static void resetRacerStates() {
        for (int i = 0; i < racerCount; i++) {
            racers[i].init();
        }
    }

    /**
     * Clears the statistics and all scores and gives firstServer the serve. The clock and speed
     * boxes are redrawn at 0.
     */
    private static void resetMatch(Racer firstServer) {
        for (int i = 0; i < 10; i++) {
            statCounts[i][0] = 0;
            statCounts[i][1] = 0;
        }
        cooldown = 2;
        bannerDirty = true;
        gameSeconds = 0;
        lineCallKind = 0;
        setIndex = 0;
        gameIndex = 0;
        matchOver = false;
        streak = 0;
        for (int i = 0; i < 3; i++) {
            for (int i1 = 0; i1 < 13; i1++) {
                gamePoints[i][i1][0] = 0;
                gamePoints[i][i1][1] = 0;
            }
            gamesWon[i][0] = 0;
            gamesWon[i][1] = 0;
        }
        setsWon[0] = 0;
        setsWon[1] = 0;
        RaceGame.server = firstServer;
        sideToPlay = RaceGame.server.nearSide;
        resetRacerStates();
        faults = 0;
        drawClock();
        drawServeSpeed(0);
    }

    /**
     * Shows the caption in a box for 22 frames, with one blinking arrow per point of lead: frame
     * 49 when side 0 is ahead, 50 when side 1 is.
     */
    private static void drawCaptionBar() {
        if (messageTimer == 0) {
            messageTimer = 22;
        }
        if (Engine.drawMessageBox(136, 48, 16777215, 6052956, false)) {
            int lead = gamePoints[setIndex][gameIndex][0] - gamePoints[setIndex][gameIndex][1];
            int frame = 49;
            if (lead < 0) {
                frame = 50;
                lead = -lead;
            }
            Engine.textFont.stringWidth(caption);
            Engine.textFont.drawString(Engine.graphics, caption, 120, 152, 3);
            if (Engine.frameTick % 8 <= 4) {
                for (int i2 = 0; i2 < lead; i2++) {
                    arrowSheet.drawFrame(Engine.graphics, frame, 0, 110 + i2 * 11, 171);
                }
            }
        }
        if (--messageTimer == 0) {
            caption = null;
            Engine.resetMessageBox();
        }
        // Keeps promptTime current, so the banner does not start sliding out while the caption
        // shows.
        promptTime = Engine.frameTick;
    }

    /**
     * After an event, while phase is 0, the event message for messageCode shows first: 34 frames
     * if no score message follows, 10 otherwise. The score or result message follows for 34
     * frames, or 48 at match end.
     */
    private static void drawMessages() {
        if (screenMode == 5 && eventFlags != 0 && phase == 0) {
            if (messageCode != -1) {
                if (messageTimer == 0) {
                    if (messageKind == -1) {
                        messageTimer = 34;
                    } else {
                        messageTimer = 10;
                    }
                    if (messageCode == 16) {
                        projectPoint(scratchInts, outX, 0, outZ);
                        normalizeToMap(scratchInts);
                        Engine.addPopup(Engine.getString(2, 16), Engine.textFont, 0, scratchInts[0], scratchInts[1],
                                messageTimer - 1, 0);
                    }
                }
                if (messageCode == 16) {
                    Engine.updatePopups();
                } else {
                    Engine.textFont.drawString(Engine.graphics, Engine.getString(2, messageCode), 120, 160, 3);
                }
                // When the event message ends, messageTimer is preloaded with 22 (48 at match end)
                // for the score message.
                if (--messageTimer == 0) {
                    messageCode = -1;
                    if (matchOver) {
                        messageTimer = 48;
                        return;
                    }
                    messageTimer = 22;
                    return;
                }
            } else if (messageKind != -1) {
                // While the ball kids or a caption are active, the score popup waits until 35
                // frames after the event.
                if (!matchOver && ((eventFlags & 1) != 0 || caption != null)) {
                    if (Engine.frameTick - eventTime < 35) {
                        return;
                    }
                    caption = null;
                    if (messageTimer == 0) {
                        messageTimer = 22;
                    }
                }
                if (messageTimer == 0) {
                    if (matchOver) {
                        messageTimer = 48;
                    } else {
                        messageTimer = 34;
                    }
                }
                if (Engine.drawMessageBox(146, 28, 0, 6052956, false)) {
                    String right = null;
                    String left;
                    if (messageKind == -2) {
                        // The score is shown server first, since side is the serving team. At 3-3
                        // or beyond, level scores show string 23 alone at 3-3, or with points − 2
                        // added (4-4 gives 2). Otherwise the side ahead shows string 15 and the
                        // other "40".
                        int side = getSideIndex();
                        byte serverPoints = gamePoints[setIndex][gameIndex][side];
                        byte receiverPoints = gamePoints[setIndex][gameIndex][1 - side];
                        if (isTiebreak()) {
                            left = Integer.toString(serverPoints);
                            right = Integer.toString(receiverPoints);
                        } else if (serverPoints >= 3 && receiverPoints >= 3) {
                            if (serverPoints == receiverPoints) {
                                if (serverPoints - 3 == 0) {
                                    left = Engine.getString(2, 23);
                                } else {
                                    left = new StringBuffer().append(Engine.getString(2, 23)).append(" ")
                                            .append(serverPoints - 2).toString();
                                }
                            } else if (serverPoints > receiverPoints) {
                                left = Engine.getString(2, 15);
                                right = pointLabels[3];
                            } else {
                                left = pointLabels[3];
                                right = Engine.getString(2, 15);
                            }
                        } else {
                            left = pointLabels[serverPoints];
                            right = pointLabels[receiverPoints];
                        }
                    } else if (matchOver) {
                        // At match end, three strings replace each other as the 48-frame timer
                        // runs down, changing at 24 and at 12.
                        if (messageTimer < 12) {
                            left = Engine.getString(2, 24);
                        } else if (messageTimer < 24) {
                            left = Engine.getString(0, 16);
                        } else {
                            left = Engine.getString(0, 15);
                        }
                    } else {
                        left = message;
                    }
                    if (right == null) {
                        Engine.textFont.drawString(Engine.graphics, left, 138, 165, 3);
                    } else {
                        Engine.menuSheet.drawFrame(Engine.graphics, 11, 0, 0, 147);
                        Engine.textFont.drawString(Engine.graphics, "-", 138, 165, 3);
                        Engine.textFont.drawString(Engine.graphics, left, 88, 165, 3);
                        Engine.textFont.drawString(Engine.graphics, right, 188, 165, 3);
                    }
                    hudSheet.drawFrame(Engine.graphics, 11, 0, 5, 128);
                }
                if (--messageTimer == 0) {
                    message = null;
                    messageKind = -1;
                    Engine.resetMessageBox();
                }
            }
        }
    }

    private static void setSlotState(int i) {
        slotState[2] = i;
    }

    /**
     * Returns 0 when the player's team serves.
     */
    private static int getSideIndex() {
        if (server != playerRacer && server != partnerRacer) {
            return 1;
        }
        return 0;
    }

    private static void drawSideChange() {
        // The first step shows string 22, and the second shows string 56 with an icon. When the
        // first step runs out, changeEnds runs, each racer walks in from the new end with action
        // 17 or 15, partners are nudged in z for sorting, and phase 5 waits for the walk.
        if (Engine.drawMessageBox(144, 32, 16777215, 6052956, false)) {
            int textId = 56;
            int textX = 137;
            if (sideChangeStep == 1) {
                textId = 22;
                textX = 120;
            } else {
                hudSheet.drawFrame(Engine.graphics, 11, 0, 3, 126);
            }
            Engine.textFont.drawString(Engine.graphics, Engine.getString(2, textId), textX, 160, 3);
        }
        // Each sideChangeStep prompt lasts 10 frames. State 1 then performs the course swap and
        // mirrors the racers to the other side.
        if (Engine.frameTick - promptTime >= 10) {
            promptTime = Engine.frameTick;
            if (sideChangeStep == 1) {
                changeEnds();
                Engine.clearKeys();
                if (courtSide == 1) {
                    playerRacer.changeoverPos[0] = 64;
                    playerRacer.changeoverPos[1] = 164;
                    playerRacer.queueAction(17, 0);
                    rivalRacer.changeoverPos[0] = 40;
                    rivalRacer.changeoverPos[1] = 234;
                    rivalRacer.queueAction(17, 0);
                } else {
                    playerRacer.changeoverPos[0] = 290;
                    playerRacer.changeoverPos[1] = 160;
                    playerRacer.queueAction(15, 0);
                    rivalRacer.changeoverPos[0] = 310;
                    rivalRacer.changeoverPos[1] = 232;
                    rivalRacer.queueAction(15, 0);
                }
                playerRacer.bodyAnim.seek(3, true);
                rivalRacer.bodyAnim.seek(3, true);
                if (doubles) {
                    if (courtSide == 1) {
                        partnerRacer.changeoverPos[0] = 68;
                        partnerRacer.changeoverPos[1] = 154;
                        partnerRacer.queueAction(17, 0);
                        partnerRival.changeoverPos[0] = 34;
                        partnerRival.changeoverPos[1] = 244;
                        partnerRival.queueAction(17, 0);
                    } else {
                        partnerRacer.changeoverPos[0] = 286;
                        partnerRacer.changeoverPos[1] = 150;
                        partnerRacer.queueAction(15, 0);
                        partnerRival.changeoverPos[0] = 315;
                        partnerRival.changeoverPos[1] = 244;
                        partnerRival.queueAction(15, 0);
                    }
                    partnerRacer.posZ = playerRacer.posZ - 1;
                    partnerRival.posZ = rivalRacer.posZ + 1;
                }
                setCameraPosition(courtSide == 1 ? 0 : -1, 20);
                sideChangeStep = 0;
                playerReaction = -1;
                phase = 5;
                Engine.resetMessageBox();
                return;
            }
            Engine.resetMessageBox();
            sideChangeStep = 0;
        }
    }

    private static void drawScoreboard() {
        if (bannerSlide == -118850) {
            return;
        }
        // bannerSlide counts 1 to 5 frames as the banner slides in. It then becomes negative to
        // slide out, and at 0 it is replaced by -118850, which means hidden. closePauseMenu
        // negates it to resume.
        if (bannerSlide < 5) {
            bannerSlide++;
        }
        if (screenMode != 10 && bannerSlide > 0 && (Engine.frameTick - promptTime >= 24 || server.state != 1
                || Engine.keyState != 0 && !playerRacer.bodyAnim.paused)) {
            bannerSlide = -bannerSlide;
        }
        if (bannerSlide == 0) {
            bannerSlide = -118850;
            bannerImage = null;
            bannerImage2 = null;
            bannerDirty = true;
            lineJudges[0].reset(hudSheet, 3, -2);
            lineJudges[2].reset(hudSheet, 3, -2);
            if (sideToPlay) {
                lineJudges[1].reset(hudSheet, 3, -2);
            } else {
                lineJudges[1].reset(hudSheet, 7, -2);
            }
            umpire.reset(hudSheet, courtSide == 1 ? 0 : 8, -2);
            return;
        }
        // The banner is 128 pixels for names plus 20 per set, plus 10. With maxRounds 3 this gives
        // 198 pixels, and gamesWon must have at least maxRounds rows (3 here).
        int width = 128 + 20 * maxRounds + 10;
        if (bannerDirty) {
            bannerDirty = false;
            if (bannerImage == null) {
                bannerImage = Engine.createBlankImage(width, 36);
            }
            Graphics graphics;
            (graphics = bannerImage.getGraphics()).setColor(6052956);
            graphics.fillRect(0, 0, width, 36);
            String topName;
            String bottomName;
            if (doubles) {
                String team = new StringBuffer().append(Engine.getString(0, 14)).append(" ").toString();
                topName = new StringBuffer().append(team).append(Engine.getString(0, 12)).toString();
                bottomName = new StringBuffer().append(team).append(Engine.getString(0, 11)).toString();
            } else {
                topName = playerRacer.label();
                bottomName = rivalRacer.label();
            }
            Engine.smallFont.drawString(graphics, topName, 2, 6, 0);
            Engine.smallFont.drawString(graphics, bottomName, 2, 24, 0);
            graphics.setColor(16777215);
            graphics.drawLine(0, 0, width, 0);
            graphics.drawLine(0, 0, 0, 36);
            graphics.drawLine(0, 18, width, 18);
            graphics.drawLine(0, 35, width, 35);
            // Names take 104 pixels. Each set column is 20 wide and shows that set's games once
            // either side has won one. A thick divider and the current game score follow.
            int column = 104;
            graphics.drawLine(104, 0, 104, 36);
            for (int set = 0; set < maxRounds; set++) {
                graphics.drawLine(column, 0, column, 36);
                if (gamesWon[set][0] != 0 || gamesWon[set][1] != 0) {
                    Engine.smallFont.drawString(graphics, String.valueOf(gamesWon[set][0]), column + 1 + 10, 3, 17);
                    Engine.smallFont.drawString(graphics, String.valueOf(gamesWon[set][1]), column + 1 + 10, 21, 17);
                }
                column += 20;
            }
            graphics.fillRect(column, 0, 2, 36);
            graphics.drawLine(width - 1, 0, width - 1, 36);
            // Outside a tiebreak, scores of 4 or more give the leader string 57 and the other side
            // 40, and level scores show 40 to both: 4-4 reads 40-40, and 5-4 shows string 57
            // against 40.
            byte topPoints = gamePoints[setIndex][gameIndex][0];
            byte bottomPoints = gamePoints[setIndex][gameIndex][1];
            String topText;
            String bottomText;
            if (!isTiebreak()) {
                topText = pointLabels[3];
                bottomText = pointLabels[3];
                // pointLabels is indexed by points 0 to 3. Four or more points switch to the
                // advantage or level text, so no index past 3 is read.
                if (topPoints < 4 && bottomPoints < 4) {
                    topText = pointLabels[topPoints];
                    bottomText = pointLabels[bottomPoints];
                } else {
                    String advantage = Engine.getString(2, 57);
                    if (topPoints > bottomPoints) {
                        topText = advantage;
                        bottomText = pointLabels[3];
                    } else if (topPoints < bottomPoints) {
                        topText = pointLabels[3];
                        bottomText = advantage;
                    }
                }
            } else {
                topText = Integer.toString(topPoints);
                bottomText = Integer.toString(bottomPoints);
            }
            column += 13;
            Engine.smallFont.drawString(graphics, topText, column, 3, 17);
            Engine.smallFont.drawString(graphics, bottomText, column, 21, 17);
            // The server arrow sits on the top row for a near-side server and on the bottom row
            // otherwise.
            arrowSheet.drawFrame(graphics, 45, 0, width - 10 + 4, (server.nearSide ? 3 : 21) + 2);
        }
        // The slide offset is |bannerSlide| fifths of the width. At 5 the banner sits at x 0, and
        // at 1 it is 4/5 off screen.
        int offset = Math.abs(bannerSlide) * width / 5;
        Engine.graphics.drawImage(bannerImage, offset - width, 261, 0);
    }

    /**
     * Zero until either side has 3 points (6 in a tiebreak), and the player's lead after that: 3-1
     * gives 2, and 2-3 gives -1.
     */
    private static int getScoreLead() {
        byte playerPoints = gamePoints[setIndex][gameIndex][0];
        byte rivalPoints = gamePoints[setIndex][gameIndex][1];
        int threshold = 3;
        if (isTiebreak()) {
            threshold = 6;
        }
        if (playerPoints < threshold && rivalPoints < threshold) {
            return 0;
        }
        return playerPoints - rivalPoints;
    }

    /**
     * Zeroes the damping and sets the camera projection before initMapBounds projects the court
     * corners.
     */
    public static void initLayout() {
        surfaceDampX = 0;
        surfaceDampZ = 0;
        surfaceDampY = 0;
        followCamera = true;
        setCamera(173, 80600, 1500);
        initMapBounds();
        resetCamera();
    }

    protected static void allocArrays() {
        playerSheets = new ItemList[3];
        sprites = new Sprite[12];
        markCursor = new ItemCursor(null, 0, 0);
    }

    /**
     * In career mode, profile 10 uses the custom colour choices, and profile -1 uses palette 10.
     * The returned array gets the surface colour written into entry 11.
     */
    protected static int[] loadPaletteFor(int profile, int surfaceIndex) {
        int[] palette;
        if (profile == 10 && Engine.careerMode) {
            Engine.loadPalette(Engine.scratchA, Engine.colorChoices);
            palette = Engine.scratchA;
        } else if (profile == -1) {
            palette = Engine.paletteSheet.getPalette(10);
        } else {
            palette = Engine.paletteSheet.getPalette(profile);
        }
        palette[11] = surfaceColors[surfaceIndex];
        return palette;
    }

    public static void clearSprites() {
        for (int i = 0; i < 12; i++) {
            sprites[i] = null;
        }
    }

    public static void updateSprites() {
        for (int i = 0; i < 12; i++) {
            if (sprites[i] != null) {
                sprites[i].update();
            }
        }
    }

    public static void projectSprites() {
        for (int i = 0; i < 12; i++) {
            if (sprites[i] != null) {
                sprites[i].projectSelf();
            }
        }
    }

    public static void setCamera(int angle, int distance, int scale) {
        RaceGame.cameraDistance = distance;
        RaceGame.cameraScale = scale;
        cameraSin = Engine.sinApprox(angle);
        cameraCos = Engine.cosApprox(angle);
    }

    public static void projectPoint(int[] out, int x, int y, int z) {
        // The camera sine and cosine act as fixed-point factors: "+64 >> 7" divides the sum by 128
        // and rounds to nearest. The depth then divides the scaled x and y, so a larger
        // cameraDistance gives a flatter, smaller projection.
        int depth = cameraDistance + (int) (-y * cameraSin - z * cameraCos + 64L >> 7);
        // x is measured from 9145, so a point at that world x projects to screen x 0.
        out[0] = (int) ((x - 9145L) * cameraScale / depth);
        out[1] = (int) (cameraCos * -y * cameraScale + cameraSin * z * cameraScale + 64L >> 7) / depth;
    }

    /**
     * The corners go round the quad in order. Outlines join 1-2, 2-3, 3-4 and 4-1, and fills split
     * the quad into triangles 1-2-4 and 2-3-4. With project false, the scratch arrays must already
     * hold screen points.
     */
    public static void drawQuad(int color, boolean fill, boolean project, int x1, int y1, int z1, int x2, int y2,
            int z2, int x3, int y3, int z3, int x4, int y4, int z4) {
        if (project) {
            toScreenOffset(Engine.scratchA, x1, y1, z1);
            toScreenOffset(Engine.scratchB, x2, y2, z2);
            toScreenOffset(Engine.scratchC, x3, y3, z3);
            toScreenOffset(Engine.scratchD, x4, y4, z4);
        }
        Engine.graphics.setColor(color);
        if (!fill) {
            Engine.graphics.drawLine(Engine.scratchA[0], Engine.scratchA[1], Engine.scratchB[0], Engine.scratchB[1]);
            Engine.graphics.drawLine(Engine.scratchA[0], Engine.scratchA[1], Engine.scratchD[0], Engine.scratchD[1]);
            Engine.graphics.drawLine(Engine.scratchC[0], Engine.scratchC[1], Engine.scratchB[0], Engine.scratchB[1]);
            Engine.graphics.drawLine(Engine.scratchC[0], Engine.scratchC[1], Engine.scratchD[0], Engine.scratchD[1]);
            return;
        }
        Engine.graphics.fillTriangle(Engine.scratchA[0], Engine.scratchA[1], Engine.scratchB[0], Engine.scratchB[1],
                Engine.scratchD[0], Engine.scratchD[1]);
        Engine.graphics.fillTriangle(Engine.scratchB[0], Engine.scratchB[1], Engine.scratchC[0], Engine.scratchC[1],
                Engine.scratchD[0], Engine.scratchD[1]);
    }

    /**
     * Refreshes the ball's reach data and landing marker after each shot. A ball heading towards
     * larger z gets a landing marker of kind 2 if its peak, computed as in predictLanding, reaches
     * 3000, and kind 1 otherwise. A ball heading the other way gets the -118850 landing position.
     */
    public static void updateBallTrajectory() {
        ballSprite.computeReach();
        if (ballSprite.velZ > 0) {
            int vy;
            if ((vy = ballSprite.velY) > 0 && (int) ((long) vy * vy
                    / (-(ballSprite.accY + ballSprite.spinForce - 10000) << 1) + ballSprite.posY) >= 3000) {
                ballSprite.setLanding(ballSprite.reachPoints[4][0], ballSprite.reachPoints[4][1], 2);
            } else {
                ballSprite.setLanding(ballSprite.reachPoints[4][0], ballSprite.reachPoints[4][1], 1);
            }
        } else {
            ballSprite.setLanding(-118850, -118850, 1);
        }
        int speed;
        // The speed class has thresholds of 20000 and 12000 on the same magnitude as onServe.
        if ((speed = Sprite.magnitude(ballSprite.velX, ballSprite.velY, ballSprite.velZ, 12))
                >= 20000) {
            ballSprite.speedClass = 2;
            return;
        }
        if (speed >= 12000) {
            ballSprite.speedClass = 1;
            return;
        }
        ballSprite.speedClass = 0;
    }

    protected static void loadCourt(int surfaceIndex, int side) {
        // Reads entry 0 of resource /d3 as the level sheet. It draws the surface layer into
        // courtImage and the overlay strip, then layer 3 during a match, then the end-specific
        // court layer and the optional unit layer.
        Engine.loadResources("/d3", true);
        byte[] data = Engine.loadEntry(0, null);
        Engine.releaseStream();
        ItemList level;
        (level = new ItemList()).load(data, 0);
        level.setPalette(surfaceIndex);
        ItemList.trimCache(8192);
        level.finishLoading(1);
        // courtImage is created only once. Later calls draw over the existing image, and
        // overlayImage is only made on the first load outside a pending restart.
        if (courtImage == null) {
            courtImage = Image.createImage(355, 329);
            if (gameState == 15 && !endChangePending) {
                overlayImage = Image.createImage(355, 25);
            }
        }
        try {
            level.drawLayer(courtImage.getGraphics(), surfaceIndex, 0, 0, 0, 0, 0);
        } catch (Exception e1) {
            System.out.println("1");
        }
        if (overlayImage != null) {
            level.drawLayer(overlayImage.getGraphics(), surfaceIndex, 0, 25, 0, 0, 0);
        }
        int courtLayer = 0;
        // The court layer depends on the side: 4 for side 1, 5 for side 2 and 6 for side 3. The
        // unit overlay (7 or 8) is drawn only for sides 1 and 2 when gameSettings[4] is 1.
        if (side == 1) {
            courtLayer = 4;
        } else if (side == 2) {
            courtLayer = 5;
        } else if (side == 3) {
            courtLayer = 6;
        }
        if (gameState == 15) {
            try {
                level.drawLayer(courtImage.getGraphics(), 3, 0, 0, 0, 0, 0);
            } catch (Exception e1) {
                System.out.println("2");
            }
            if (overlayImage != null) {
                level.drawLayer(overlayImage.getGraphics(), 3, 0, 25, 0, 0, 0);
            }
        }
        level.drawLayer(courtImage.getGraphics(), courtLayer, 0, 0, 0, 0, 0);
        if (side != 3 && Engine.gameSettings[4] == 1) {
            int unitLayer;
            if (side == 1) {
                unitLayer = 7;
            } else {
                unitLayer = 8;
            }
            level.drawLayer(courtImage.getGraphics(), unitLayer, 0, 0, 0, 0, 0);
        }
        // The level sheet is released once it has been drawn, and courtImage keeps the result.
        level.release(true);
        // surfaceDamping holds three values per surface, in the order Y, X, Z.
        int base = surfaceIndex * 3;
        surfaceDampY = surfaceDamping[base];
        surfaceDampX = surfaceDamping[base + 1];
        surfaceDampZ = surfaceDamping[base + 2];
    }

    protected static void releaseAssets() {
        widgetImages = null;
        ballSprite = null;
        playerRacer = null;
        rivalRacer = null;
        playerRacer = null;
        skidNearRight = null;
        skidNearLeft = null;
        skidFarLeft = null;
        skidFarRight = null;
        playerSheets = null;
        arrowSheet = null;
        meterSheet = null;
        sprites = null;
        courtImage = null;
        sprites = null;
        racers = null;
        partnerRacer = null;
        partnerRival = null;
        playerTeamHitter = null;
        rivalTeamHitter = null;
        server = null;
        pendingPlayer = null;
        netSheet = null;
        rivalSheets = null;
        hudSheet = null;
        lineCallSheet = null;
        gaugeSheet = null;
        buttonSheet = null;
        overlaySheet = null;
        markCursor = null;
        netCursor = null;
        lineJudges = null;
        umpire = null;
        caption = null;
        message = null;
        bannerImage = null;
        bannerImage2 = null;
        overlayImage = null;
        widgets = null;
        leftBallKid = null;
        rightBallKid = null;
        dialogText = null;
        ghostBall = null;
    }

    /**
     * Converts a world point to screen pixels: project it, scale it to map pixels, then subtract
     * the camera.
     */
    public static void toScreenOffset(int[] out, int x, int y, int z) {
        projectPoint(out, x, y, z);
        normalizeToMap(out);
        out[0] -= cameraX;
        out[1] -= cameraY;
    }

    public static void resetCamera() {
        cameraX = cameraBaseX;
        cameraY = cameraBaseY;
        targetCameraX = cameraBaseX;
        desiredCameraX = cameraBaseX;
        cameraVelX = 0;
        cameraVelY = 0;
        followCamera = true;
    }

    private static void updateCameraFollow() {
        if (cameraVelY != 0) {
            cameraVelY = 0;
        }
        RaceGame.cameraVelX = 0;
        Racer focus;
        // When the focus racer is moving, centerOnRacer updates desiredCameraX (except before the
        // serve). The same happens for the current focus racer while the ball moves.
        if ((focus = getFocusRacer()).velX != 0 || focus.velY != 0 || focus.velZ != 0) {
            panToRacer(focus);
        }
        int previous = targetCameraX;
        if (ballSprite != null && (ballSprite.velX != 0 || ballSprite.velY != 0 || ballSprite.velZ != 0)) {
            followFocus();
        }
        int goal = targetCameraX;
        if (targetCameraX == previous && targetCameraX < 115 && targetCameraX > 0) {
            goal = desiredCameraX;
        }
        // The camera closes the distance by 5 pixels per frame and snaps to the goal when within
        // 5. The clamps below keep it in 0 to 115, because the court image is 355 wide and the
        // screen is 240.
        if (Math.abs(goal - cameraX) >= 5) {
            cameraX += (goal - cameraX > 0 ? 1 : goal - cameraX == 0 ? 0 : -1) * 5;
        } else {
            cameraX = goal;
        }
        if (cameraX + 240 >= 355) {
            cameraX = Math.min(115, goal);
        }
        if (cameraX < 0) {
            cameraX = Math.max(0, goal);
        }
    }

    protected static void stepCamera() {
        if (Engine.frameTick % 1 == 0) {
            if (RaceGame.cameraVelX != 0) {
                cameraX += RaceGame.cameraVelX;
                if (cameraX + 240 >= 355) {
                    cameraX = 115;
                }
                if (cameraX < 0) {
                    cameraX = 0;
                }
            }
            if (cameraVelY != 0) {
                cameraY += cameraVelY;
                // cameraY is capped at 329 − 320 = 9 in gameState 16 and at 341 − 320 = 21
                // otherwise. It may stay negative only while moving down, as in the intro, which
                // starts at -25.
                int limit = gameState == 16 ? 329 : 341;
                if (cameraY + 320 >= limit) {
                    cameraY = limit - 320;
                }
                if (cameraY < 0 && cameraVelY <= 0) {
                    cameraY = 0;
                }
            }
        }
        if (followCamera) {
            updateCameraFollow();
        }
    }

    /**
     * Negative arguments count back from the far edge: x -1 gives 114, and y -1 gives 20.
     */
    protected static void setCameraPosition(int x, int y) {
        if (x < 0) {
            RaceGame.cameraX = 115 + x;
        } else {
            RaceGame.cameraX = x;
        }
        if (y < 0) {
            cameraY = 21 + y;
        } else {
            cameraY = y;
        }
        cameraVelX = 0;
        cameraVelY = 0;
        followCamera = false;
    }

    protected static void initMapBounds() {
        cameraBaseX = 56;
        if (cameraBaseX < 0) {
            cameraBaseX = 0;
        }
        cameraBaseY = 10;
        if (cameraBaseY < 0) {
            cameraBaseY = 0;
        }
        targetCameraX = cameraBaseX;
        desiredCameraX = cameraBaseX;
        // The bounds come from the two world corners (3660, 30185) and (14510, 30185). These are
        // the outermost zoneXs values at the last zoneZs row, so initLayout must call setCamera
        // before this point.
        projectPoint(scratchInts, 3660, 0, 30185);
        mapLeft = scratchInts[0];
        mapTop = scratchInts[1];
        projectPoint(scratchInts, 14510, 0, 30185);
        mapRight = scratchInts[0];
    }

    /**
     * Scales so that mapLeft lands at pixel 46 and mapRight at 304, with the same factor applied
     * to y, measured from mapTop at 296.
     */
    public static void normalizeToMap(int[] point) {
        int span = mapRight - mapLeft;
        point[0] = 46 + (point[0] - mapLeft) * 258 / span;
        point[1] = 296 + (point[1] - mapTop) * 258 / span;
    }

    public static void toScreen(int[] point) {
        point[0] -= cameraX;
        point[1] -= cameraY;
    }

    /**
     * In map pixels, a racer left of 66 or right of 284 shifts desiredCameraX by the excess: at
     * 300 it becomes 56 + 16 = 72. The player's z direction also sets a vertical drift of 1 pixel
     * per frame when no drift is running.
     */
    protected static void centerOnRacer(Racer racer) {
        projectPoint(scratchPos, racer.posX, racer.posY, racer.posZ);
        normalizeToMap(scratchPos);
        if (scratchPos[0] <= 66) {
            desiredCameraX = cameraBaseX + scratchPos[0] - 66;
        } else if (scratchPos[0] >= 284) {
            desiredCameraX = cameraBaseX + scratchPos[0] - 284;
        } else {
            desiredCameraX = cameraBaseX;
        }
        if (racer == playerRacer && cameraVelY == 0) {
            cameraVelY = (racer.velZ > 0 ? 1 : racer.velZ == 0 ? 0 : -1) * 1;
        }
    }

    /**
     * Returns the lowest key from 0 to 9 that is held or newly pressed, or -1.
     */
    protected static int pollPlayerKey() {
        for (int i = 0; i <= 9; i++) {
            if (((Engine.keysHeld | Engine.keyState) & 1 << i) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only new presses count here.
     */
    protected static int pollAnyKey() {
        for (int i = 0; i <= 9; i++) {
            if ((Engine.keyState & 1 << i) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps held key bits to direction codes 1 to 8, testing them in a fixed priority order.
     * Returns 0 when no direction key is held.
     */
    static int pollDirectionKey() {
        int i = 0;
        if ((Engine.keysHeld & 0x3fe) != 0) {
            if ((Engine.keysHeld & 0x80) != 0) {
                i = 6;
            } else if ((Engine.keysHeld & 0x100) != 0) {
                i = 2;
            } else if ((Engine.keysHeld & 0x200) != 0) {
                i = 8;
            } else if ((Engine.keysHeld & 2) != 0) {
                i = 7;
            } else if ((Engine.keysHeld & 4) != 0) {
                i = 1;
            } else if ((Engine.keysHeld & 8) != 0) {
                i = 5;
            } else if ((Engine.keysHeld & 0x10) != 0) {
                i = 4;
            } else if ((Engine.keysHeld & 0x40) != 0) {
                i = 3;
            }
        } else {
            i = 0;
        }
        return i;
    }

    /**
     * Serve input by player state. State 1 positions the player and tosses on the serve key. State
     * 2 aims with keys 1 to 9 until the mark animation ends, when the player falls back to state
     * 1. State 3 ends the aim hold once the direction keys are released.
     */
    protected static void handleServeInput() {
        switch (playerRacer.state) {
            case 1:
                playerRacer.chooseMove(pollDirectionKey(), false);
                if ((Engine.keysHeld & 0x4020) != 0) {
                    Engine.clearKeys();
                    playerRacer.startToss();
                    return;
                }
                break;
            case 2:
                {
                    if (markCursor.atEnd) {
                        playerRacer.setState(1);
                        playerRacer.chooseMove(0, true);
                        return;
                    }
                    int key;
                    if ((key = pollPlayerKey()) > 0) {
                        playerRacer.setAimKey(key);
                        playerRacer.confirmServeAim();
                        return;
                    }
                    break;
                }
            case 3:
                if ((Engine.keysHeld & 0x3fe) == 0) {
                    playerRacer.endAimHold();
                }
                break;
            default:
                break;
        }
    }

    /**
     * When Engine.screenId is not 36, the focus is the main racer of the side to play. In doubles
     * it is that racer's teammate when the main racer is not covering.
     */
    public static Racer getFocusRacer() {
        Racer focus = RaceGame.playerRacer;
        if (36 != Engine.screenId) {
            if (sideToPlay == rivalRacer.nearSide) {
                focus = rivalRacer;
            }
            if (doubles && !focus.covering) {
                focus = getTeammate(focus);
            }
        }
        return focus;
    }
}
