/**
 * Runs the training drills: it loads assets in timed steps, builds a drill from per-level tables,
 * plays it frame by frame, and then shows the result and the best score. runFrame drives a state
 * machine kept in the static field state: 0 playing, 2 message or pause menu, 3 result screen, and
 * 4 a rerun of runLoadingStep after the tutorial prompt or the intro. Collision callbacks such as
 * resolveHit and onBallBounce change score, combo, checkpoints and round result in shared static
 * fields, and the per-mode update methods read them. Mode 0 serves at a board, mode 1 hits
 * advancing units, modes 2 and 4 hit a target area, and mode 3 runs through checkpoints to a goal
 * against a clock. Timers are frame ticks, converted at 12 per second.
 */
public final class LevelScene extends RaceGame
  {
    /**
     * Count-up unit for the result screen; runFrame sets it to 200, and stepCountUp takes three of
     * it off countUpLeft per call.
     */
    private static int countUpStep = 0;
    /**
     * Amount still to count up. The shown total is finalScore minus this, so it rises toward
     * finalScore, and only when this reaches 0 can the new-best frame blink.
     */
    private static int countUpLeft = 0;
    /**
     * Index in pathSprites of the checkpoint touched out of order. It is set back to -1 once the
     * racer has moved off it.
     */
    private static int wrongCheckpoint;
    /**
     * Last filled index of the used-row array in startStage; createCheckpoint compares each new
     * row against indices 0 to lastUsedCell.
     */
    private static int lastUsedCell = -1;
    /**
     * Index of the checkpoint that must be touched next. removeCheckpoint moves it past each
     * checkpoint it removes, and startStage resets it to 0.
     */
    private static int nextCheckpoint = -1;
    /**
     * Current message: [0] tick it opened, [1] state to return to, [2] duration in ticks (negative
     * means no time-out), [3] type (0 ring close-up, 1 text box, 2 pause menu).
     */
    private static int[] messageState = new int[ 4 ];
    private static String messageText;
    private static ItemList messageFont;
    /**
     * Text layout of a text message: [0] anchor passed to drawString, [1] y centre, [2] font
     * palette, [3] key-handling mode read by drawMessage (1 tutorial prompt, 2 intro page, 3 close
     * intro).
     */
    private static int[] messageStyle = new int[ 4 ];
    private static boolean messageClosing;
    /**
     * [0] height in pixels of the wrapped text block; [1] and [2] are the two colours handed to
     * drawMessageBox.
     */
    private static int[] messageBox = new int[ 3 ];
    /**
     * Copy of the last board hit point, possibly pulled onto the rim, from which drawTargetRings
     * places its dot.
     */
    private static int[] boardHitPoint = new int[ 3 ];
    /**
     * Ring index of the last board hit, counted outward from 0 at the centre.
     */
    private static int hitRing = 0;
    /**
     * Screen point at which runFrame steps the hit marker animation started by placeMarker.
     */
    private static int markerX = -1;
    private static int markerY = -1;
    /**
     * Index in introLines of the page on screen; nextIntroLine advances it and sets it past the
     * end when the intro is over.
     */
    private static int introIndex;
    /**
     * Set when the tutorial prompt is accepted. runFrame then opens the intro pages, and closing
     * the last page sends state to 4.
     */
    private static boolean introRequested;
    /**
     * Set by setStage for level 0 and cleared by runLoadingStep when it shows the tutorial prompt,
     * so the prompt appears once per level pick.
     */
    private static boolean tutorialPending;
    /**
     * String ids of the intro pages; loadTuningData fills it for level 0 and sets it to null for
     * other levels.
     */
    private static short[] introLines;
    private static boolean softKeyStrip;
    /**
     * Soft key labels and the strip flag passed to drawSoftKeys. A leftKeyLabel of 31 is drawn
     * only during normal play with the HUD shown; see the end of runFrame.
     */
    private static int leftKeyLabel;
    private static int rightKeyLabel;
    private static ItemList drillSheet;
    private static ItemCursor hitMarker;
    /**
     * Zero-based level index, also the index into bestScores; -1 until setStage runs.
     */
    public static byte currentLevel = -1;
    /**
     * Drill mode 0 to 4, or 5 for any higher value given to setMode.
     */
    public static byte gameMode = -1;
    /**
     * Highest level index the player may pick in the current mode. setStage clamps to it and
     * unlockNextLevel raises it.
     */
    public static byte unlockedLevel;
    public static byte levelCount;
    /**
     * Serve drill phase: 0 place for a serve, 1 wait for serve input, 2 ball in play (set by
     * onServe).
     */
    private static int serveStep = -1;
    /**
     * Scene state read by runFrame: 0 play, 2 message, 3 result, 4 resume; -1 before loading ends.
     */
    static int state = -1;
    /**
     * Round outcome: -1 still running, 0 won, 1 lost.
     */
    private static int roundResult = -1;
    /**
     * Tick of the last launchBall, or -1 before the first launch; closePauseMenu shifts it by the
     * paused time.
     */
    private static int launchTick = -1;
    /**
     * Speed of the ball at the last shot, from Sprite.magnitude of its velocity; resolveHit uses
     * it for unit push-back and the hard-hit threshold.
     */
    private static int hitSpeed = 0;
    /**
     * startTick and endTick bracket the round for the mode 1 time bonus; closePauseMenu shifts
     * startTick so paused time is not counted.
     */
    private static int startTick;
    private static int endTick;
    /**
     * Tick at which the current stage's timer started, or -1 while it waits for the first key
     * press.
     */
    private static int stageStartTick;
    /**
     * Tick at which the last goal was reached, or -1 before that. It freezes the countdown and
     * stops closePauseMenu from shifting stageStartTick.
     */
    private static int goalTick;
    /**
     * Consecutive scores in modes 2 and 4; each one adds comboStep to the next score. Misses and a
     * new board reset it.
     */
    private static int comboCount;
    /**
     * Balls or serves still to play in modes 0, 2 and 4.
     */
    private static int ballsLeft;
    /**
     * Out-of-order checkpoint touches in mode 3; drawResult charges 3 seconds for each.
     */
    private static int penaltyCount = 0;
    /**
     * Points earned during play. finalScore is the score on the result screen, and previousBest is
     * the best score before this round.
     */
    public static int runScore = 0;
    public static int finalScore = 0;
    private static int previousBest = 0;
    /**
     * Set when the ball touches the flag, so onBallBounce does not show a second popup for the
     * same serve.
     */
    private static boolean flagHit;
    /**
     * Row index into boardPaths and flagPaths; it advances after each scored serve.
     */
    private static int boardRow;
    private static Sprite board;
    private static Sprite flagSprite;
    /**
     * Sum of scaled serve speeds from onServe, divided by boardHits for the average speed.
     */
    private static int speedTotal;
    private static int boardHits;
    /**
     * Row of targetRows used for the current target; resolveHit cycles it after each score.
     */
    private static int targetRow;
    /**
     * Colour the target outline is drawn in; highlightColor for one drawn frame after a score,
     * baseColor otherwise.
     */
    private static int targetColor;
    private static Sprite activeTarget;
    /**
     * Three unit slots in mode 1 (null when empty), with unitHits counting the hits on each slot's
     * current unit.
     */
    private static Sprite[] unitSprites;
    private static int[] unitHits;
    /**
     * Units still to clear before the mode 1 round is won; hardHits counts hits at or above the
     * speed threshold.
     */
    private static int remainingUnits;
    private static int hardHits;
    /**
     * True from an out-of-order checkpoint touch until the racer leaves that checkpoint; while
     * true, further wrong touches are ignored.
     */
    private static boolean onWrongCheckpoint;
    /**
     * Checkpoints of the current stage in touch order; each entry becomes null once removed.
     */
    private static Sprite[] pathSprites;
    private static Sprite goalSprite;
    /**
     * True once every checkpoint of the stage is taken. Only then does touching the goal count,
     * and the goal is drawn in its open colour.
     */
    private static boolean checkpointsDone;
    /**
     * Index into stageTable of the stage being played.
     */
    private static int stageIndex;
    /**
     * Stage time-outs this round; the fourth one loses the round.
     */
    private static int timeoutCount = 0;
    /**
     * Ticks spent over all stages so far, including stages that timed out; drawResult turns it
     * into the final time.
     */
    private static int elapsedTotal = 0;
    /**
     * Loading step counter; runLoadingStep advances it and turns it into a percentage over 22
     * steps.
     */
    public static int loadingStep = 0;
    /**
     * Scratch output for projected screen points of popups.
     */
    private static final int[] mapPoint = new int[ 2 ];
    /**
     * Scratch court point shared by rollRow, projectActor and launchBall, and briefly the
     * free-slot list in addUnit.
     */
    private static final int[] courtPoint = new int[ 3 ];
    /**
     * Velocity written by Sprite.velocityTo in launchBall.
     */
    private static final int[] launchVelocity = new int[ 4 ];
    /**
     * Unlocked level per mode, and best score per level of the current mode.
     */
    public static byte[] savedUnlocks = new byte[ 5 ];
    public static int[] bestScores = new int[ 5 ];
    /**
     * String ids in table 3 of each mode's title on the loading screen.
     */
    private static final byte[] modeTitles = { 31, 32, 33, 34, 35 };
    private static final byte[] modeIcons = { 0, 0, 23, 1, -1, -1, -1, -1, -1, -1 };
    /**
     * Track number per level; loadStep and startMode use it in mode 3 only.
     */
    private static final byte[] levelCourts = { 1, 1, 2, 0, 0 };
    /**
     * Per-level values read by loadTuningData. Each mode fills only its own, so the others keep
     * whatever an earlier level left.
     */
    private static short goalScore;
    private static short timeLimit;
    private static short startBalls;
    private static short basePoints;
    private static short comboStep;
    /**
     * [0] cooldown in ticks between launches (stored in milliseconds and converted on load), [1]
     * and [2] apex height range, [3] to [5] launch position x, y, z.
     */
    private static short[] tuningValues;
    /**
     * Landing zones picked by rollRow: weight out of 100, then x and z of one corner and x and z
     * of the opposite corner.
     */
    private static short[][] zoneRows;
    private static short speedBonus;
    private static short boardRadius;
    private static short flagWidth;
    private static short flagDepth;
    private static short ringCount;
    /**
     * Extra points for each ring index, added to basePoints on a board hit.
     */
    private static short[] ringPoints;
    private static short boardRowCount;
    /**
     * Six path values per board row for the board and for the flag, passed to Sprite.setPath.
     */
    private static short[][] boardPaths;
    private static short[][] flagPaths;
    private static short unitCount;
    private static short unitWeight;
    private static short hardHitBonus;
    private static short timeBase;
    private static short timePenalty;
    /**
     * Start x for each of the three unit slots.
     */
    private static short[] laneX;
    private static short targetWidth;
    private static short targetDepth;
    /**
     * Spawn rows of mode 1: [0] start z and [1] z velocity of a unit.
     */
    private static short[][] spawnTable;
    private static int baseColor;
    private static int highlightColor;
    /**
     * Target rows: x1, z1, x2, z2 of the area, then the points for a hit.
     */
    private static short[][] targetRows;
    private static int goalOpenColor;
    private static int goalClosedColor;
    /**
     * Values [2] to [4] are passed to setMask for each checkpoint.
     */
    private static short[] checkpointSize;
    /**
     * Goal position [0] to [2] and mask values [3] to [5].
     */
    private static short[] goalPos;
    /**
     * Per stage: [0] time limit in ticks (converted from milliseconds) and [1] number of
     * checkpoints; stageZones holds the zone rows each stage's checkpoints are rolled from.
     */
    private static short[][] stageTable;
    private static short[][][] stageZones;
    /**
     * HUD switch; runLoadingStep sets it after the level banner and startMode clears it.
     */
    static boolean hudVisible;
    
    /**
     * Registers the scene with RaceGame as game state 16 and default track 1.
     */
    public LevelScene()
      {
        RaceGame.gameState = 16;
        RaceGame.surface = 1;
      }
    
    private static void clearTables()
      {
        tuningValues = null;
        zoneRows = null;
        ringPoints = null;
        boardPaths = null;
        flagPaths = null;
        laneX = null;
        spawnTable = null;
        targetRows = null;
        checkpointSize = null;
        goalPos = null;
        stageTable = null;
        stageZones = null;
      }
    
    /**
     * Releases sheets, fonts and pooled actors and clears level tables; drillSheet must be loaded
     * when this runs.
     */
    public static void resetLevel()
      {
        loadingStep = 0;
        RaceGame.releaseAssets( );
        ItemList.releaseAll( -1 );
        drillSheet.release( false );
        drillSheet = null;
        Engine.releaseFonts( );
        Engine.menuSheet.release( true );
        Engine.releaseStrings( 3 );
        // Player, ball, marker and drill actors are dropped, so the next startMode builds new
        // ones.
        RaceGame.playerRacer = null;
        RaceGame.ballSprite = null;
        hitMarker = null;
        board = null;
        flagSprite = null;
        activeTarget = null;
        unitSprites = null;
        unitHits = null;
        clearTables( );
        Engine.clearCache( );
        Engine.resetMessageBox( );
        Engine.collectGarbage( );
      }
    
    public final void onShot( final Racer racer )
      {
        // Called with the racer that hit. It stops that racer's current move and records the ball
        // speed that resolveHit reads when it scores unit hits.
        racer.clearMove( );
        hitSpeed = Sprite.magnitude( RaceGame.ballSprite.velX, RaceGame.ballSprite.velY,
            RaceGame.ballSprite.velZ, 12 );
      }
    
    public final void onBallBounce( final Sprite ball, final int x, final int y, final int z )
      {
        if ( state != 0 ) return;
        switch ( gameMode )
          {
            case 0:
              // In mode 0 a flag hit has already shown its own popup, so flagHit suppresses a
              // second one at the board.
              if ( ball.bounceCount == 2 && !ball.scored && !flagHit )
                {
                  projectActor( mapPoint, board );
                  Engine.addPopup( Engine.getString( 3, 13 ), Engine.smallFont, 1, mapPoint[ 0 ], mapPoint[ 1 ], 12, 0 );
                }
              break;
            
            case 2:
            case 4:
              // In modes 2 and 4 a miss also clears the combo, so the next score gets no combo
              // bonus.
              if ( !ball.scored && ball.bounceCount == 2 )
                {
                  projectActor( mapPoint, activeTarget );
                  Engine.addPopup( Engine.getString( 3, 13 ), Engine.smallFont, 1, mapPoint[ 0 ], mapPoint[ 1 ], 12, 0 );
                  comboCount = 0;
                  return;
                }
              break;
            
            default:
              break;
          }
      }
    
    public static int runLoadingStep()
      {
        if ( loadStep( loadingStep ) == -1 )
          {
            state = 0;
            // Level 0 builds the drill at once behind the tutorial prompt. The banner branch
            // reaches level 0 only later, through state 4 after the prompt or the intro, when the
            // drill already exists, so it builds only levels above 0.
            if ( currentLevel == 0 && tutorialPending )
              {
                tutorialPending = false;
                leftKeyLabel = 5;
                rightKeyLabel = 6;
                softKeyStrip = true;
                // Duration -1 keeps the prompt up until a key is pressed. Style mode 1 makes
                // drawMessage treat confirm as starting the intro and back as skipping it.
                showMessage( Engine.getString( 3, 36 ), -1, Engine.textFont, 0, 3, 160, 1 );
                // Overrides the default colour that showMessage has just stored.
                messageBox[ 1 ] = 8355711;
                startMode( gameMode, currentLevel );
              }
            else
              {
                leftKeyLabel = 31;
                rightKeyLabel = -1;
                softKeyStrip = false;
                // The banner shows the level number counted from 1 and closes by itself after 18
                // ticks.
                showMessage( new StringBuffer( ).append( Engine.getString( 3, 15 ) ).append( "  " ).append( currentLevel + 1 ).toString( ), 18, Engine.textFont, 0, 3, 160, 0 );
                if ( currentLevel != 0 )
                  {
                    startMode( gameMode, currentLevel );
                  }
                // startMode has just cleared hudVisible, so the HUD appears only after the banner
                // path. The tutorial path keeps it hidden until state 4 comes back here.
                hudVisible = true;
              }
            
            // The marker cursor is locked so the cache keeps it while placeMarker restarts it on
            // each hit.
            hitMarker = Engine.getCachedCursor( );
            Engine.lockObject( hitMarker );
            // Stamps frame 4 at the launch spot into the court image. Only modes whose tables
            // include tuningValues (1, 2 and 4) get it, because clearTables leaves it null in
            // modes 0 and 3.
            if ( tuningValues != null )
              {
                RaceGame.projectPoint( mapPoint, tuningValues[ 3 ], 0, tuningValues[ 5 ] );
                RaceGame.normalizeToMap( mapPoint );
                drillSheet.drawFrame( RaceGame.courtImage.getGraphics( ), 4, 0, mapPoint[ 0 ], mapPoint[ 1 ] );
              }
            return -1;
          }
        // loadingStep is advanced here; the value loadStep returns is used only to detect
        // completion.
        loadingStep++ ;
        // The loading screen needs drillSheet and string table 3 itself, so they are loaded ahead
        // of their regular steps 17 and 19; those steps skip work that is already done.
        if ( drillSheet == null )
          {
            loadStep( 17 );
          }
        
        if ( Engine.strings[ 3 ] == null )
          {
            loadStep( 19 );
          }
        
        // The three-second minimum that loadStep checks is measured from here.
        if ( loadingStep == 3 )
          {
            Engine.startTime = System.currentTimeMillis( );
          }
        // The loading screen is repainted only on redraw frames.
        if ( Engine.redraw )
          {
            // modeIcons holds two bytes per mode: frame, then sub-frame. A negative frame means no
            // icon.
            final byte iconFrame = modeIcons[ gameMode << 1 ];
            final byte iconSubFrame = modeIcons[ gameMode * 2 + 1 ];
            final String title = Engine.getString( 0, 20 );
            final String label = Engine.getString( 3, modeTitles[ gameMode ] );
            Engine.drawBackgroundScreen( title, -1, -1 );
            Engine.showMessage( label, true );
            if ( iconFrame >= 0 )
              {
                drillSheet.drawFrame( Engine.graphics, iconFrame, iconSubFrame, 120, 176 + drillSheet.getHeight( 0 ) );
              }
          }
        // Loading progress as a percentage of 22 steps, e.g. loadingStep 12 gives (11 * 100) / 22
        // = 50.
        return (loadingStep - 1) * 100 / 22;
      }
    
    public static void setStage( final byte level )
      {
        final byte maxLevel = ( byte ) Math.min( unlockedLevel, levelCount - 1 );
        if ( level > maxLevel )
          {
            currentLevel = maxLevel;
          }
        else
          {
            currentLevel = level;
          }
        // A new level pick also cancels any pending intro request; only level 0 arms the tutorial
        // prompt.
        introRequested = false;
        if ( currentLevel == 0 )
          {
            tutorialPending = true;
          }
      }
    
    private static void unlockNextLevel()
      {
        if ( unlockedLevel < levelCount && unlockedLevel == currentLevel )
          {
            unlockedLevel++ ;
          }
        savedUnlocks[ gameMode ] = unlockedLevel;
      }
    
    public static void setMode( final byte mode )
      {
        if ( mode > 4 )
          {
            gameMode = 5;
          }
        else
          {
            gameMode = mode;
          }
        switch ( mode )
          {
            case 0:
              levelCount = 5;
              break;
            
            case 1:
              levelCount = 5;
              break;
            
            case 2:
              levelCount = 5;
              break;
            
            case 3:
              levelCount = 5;
              break;
            
            case 4:
              levelCount = 5;
              break;
            
            default:
              break;
          }
        // Outside career mode, best scores come from record 7 + gameMode when that record exists
        // and otherwise start at zero; runFrame saves the same record with accessRecord(true,
        // ...).
        if ( !Engine.careerMode )
          {
            if ( Engine.hasRecord( 7 + gameMode ) )
              Engine.accessRecord( false, 7 + gameMode );
            else
              bestScores = new int[ 5 ];
          }
        unlockedLevel = savedUnlocks[ gameMode ];
        Engine.boxIdle = true;
      }
    
    public static void resolveHit( final Sprite subject, final Sprite other, final int hitPoint[] )
      {
        if ( subject.kind == 6 )
          {
            switch ( other.kind )
              {
                case 2:
                  // Once a target is touched, the ball no longer bounces off it, whether or not
                  // the touch scores.
                  subject.canBounce = false;
                  // A score needs a ball with no bounce yet and a hitCount of at most 1.
                  if ( subject.hitCount <= 1 && subject.bounceCount <= 0 )
                    {
                      // Row points plus the combo bonus; for example 100 points with comboStep 50
                      // and comboCount 2 gives 200.
                      final int points = targetRows[ targetRow ][ 4 ] + comboCount * comboStep;
                      runScore += points;
                      projectActor( mapPoint, other );
                      if ( comboCount > 0 )
                        {
                          Engine.addPopup( new StringBuffer( ).append( Engine.getString( 3, 11 ) ).append( " " )
                              .append( comboCount ).toString( ), Engine.smallFont, 0,
                                  mapPoint[ 0 ], mapPoint[ 1 ], 11, 0 );
                          Engine.addPopup( String.valueOf( points ), Engine.smallFont, 1,
                              mapPoint[ 0 ], mapPoint[ 1 ], 10, 8 );
                        }
                      else
                        {
                          Engine.addPopup( String.valueOf( points ), Engine.smallFont, 1,
                              mapPoint[ 0 ], mapPoint[ 1 ], 12, 0 );
                        }
                      // targetRow cycles through targetRows; with 3 rows it goes 0, 1, 2, 0.
                      comboCount++ ;
                      targetColor = highlightColor;
                      if ( targetRow < targetRows.length - 1 )
                        {
                          targetRow++ ;
                        }
                      else
                        {
                          targetRow = 0;
                        }
                      // scored makes updateTargetDrill swap in the next target before the next
                      // launch, and it keeps onBallBounce from calling this ball a miss.
                      subject.scored = true;
                      return;
                    }
                  return;
                
                case 3:
                  {
                    final int animId = other.animation.animation;
                    // A unit counts only when the ball comes down onto it (velZ not positive) with
                    // a hitCount of at most 1, and while the unit is not in animation 7 or 27, the
                    // end states handled by updateLineDrill.
                    if ( subject.hitCount <= 1 && subject.velZ <= 0 && animId != 7 && animId != 27 )
                      {
                        // streak becomes this unit's hit count including this hit; it stays 0 if
                        // the unit is not in a slot.
                        int streak = 0;
                        for ( int idx = 0; idx < unitSprites.length; idx++ )
                          {
                            if ( unitSprites[ idx ] == other )
                              {
                                unitHits[ idx ]++ ;
                                streak = unitHits[ idx ];
                                break;
                              }
                          }
                        
                        final ItemCursor unitAnim = other.animation;
                        int gained = basePoints;
                        projectActor( mapPoint, other );
                        // Hits made at a speed of 18500 or more earn hardHitBonus on top and stop the
                        // unit at once.
                        if ( hitSpeed >= 18500 )
                          {
                            gained += hardHitBonus;
                            hardHits++ ;
                            // The first two hard hits on a unit also show string 14; the third
                            // shows only the points.
                            switch ( streak )
                              {
                                case 1:
                                case 2:
                                  Engine.addPopup( Engine.getString( 3, 14 ), Engine.smallFont, 0, mapPoint[ 0 ], mapPoint[ 1 ], 10, 0 );
                                  Engine.addPopup( String.valueOf( gained ), Engine.smallFont, 1, mapPoint[ 0 ], mapPoint[ 1 ], 12, 8 );
                                  break;
                                
                                case 3:
                                  Engine.addPopup( String.valueOf( gained ), Engine.smallFont, 1, mapPoint[ 0 ], mapPoint[ 1 ], 12, 0 );
                                  break;
                                
                                default:
                                  break;
                              }
                            unitAnim.reset( drillSheet, 7, -1 );
                            other.velZ = 0;
                          }
                        else
                          {
                            Engine.addPopup( String.valueOf( gained ), Engine.smallFont, 1, mapPoint[ 0 ], mapPoint[ 1 ], 12, 0 );
                          }
                        
                        runScore += gained;
                        // Push-back scales with shot speed; for example hitSpeed 15000 with
                        // unitWeight 200 moves the unit back by 3000 in z.
                        final int drop = hitSpeed * unitWeight / 1000;
                        other.setPosZ( other.posZ - drop );
                        
                        // The third hit stops a unit whatever its speed. updateLineDrill removes a
                        // stopped unit when animation 7 ends short of z 18300.
                        if ( streak >= 3 )
                          {
                            unitAnim.reset( drillSheet, 7, -1 );
                            other.velZ = 0;
                          }
                        
                        // Each counted hit steps animation 5 to 22 and 22 to 23; a unit just set
                        // to animation 7 keeps it.
                        switch ( unitAnim.animation )
                          {
                            case 5:
                              unitAnim.reset( drillSheet, 22, 0 );
                              break;
                            
                            case 22:
                              unitAnim.reset( drillSheet, 23, 0 );
                              break;
                            
                            default:
                              break;
                          }
                        
                        placeMarker( subject.screenPos[ 0 ], subject.screenPos[ 1 ] );
                        return;
                      }
                    // A touch that does not count stops further bounces off the unit and sets a
                    // hitCount of 1 back to 0.
                    subject.canBounce = false;
                    if ( subject.hitCount == 1 )
                      {
                        subject.hitCount = 0;
                      }
                    return;
                  }
                
                case 4:
                  {
                    // The board is centred at its own x and at height boardRadius, so dx and dy
                    // are measured from that centre.
                    subject.scored = true;
                    final long dx = hitPoint[ 0 ] - other.posX;
                    final long dy = hitPoint[ 1 ] - boardRadius;
                    final int distance;
                    // A hit outside the radius is pulled onto the rim in the same direction for
                    // the ring view dot, but distance keeps the full value. For example radius
                    // 1000 and offset (1200, 0) moves the point to (1000, 0).
                    if ( ( distance = Engine.integerSqrt( dx * dx + dy * dy, 13 ) ) > boardRadius )
                      {
                        hitPoint[ 0 ] = (int) (boardRadius * dx / distance) + other.posX;
                        hitPoint[ 1 ] = (int) (boardRadius * dy / distance) + boardRadius;
                      }
                    // Rings are equal bands of boardRadius / ringCount. With radius 1000 and 5
                    // rings each band is 200, so distance 450 gives ring 2, and 1200 gives 6,
                    // which is clamped to 4 below.
                    hitRing = distance / (boardRadius / ringCount);
                    // A distance exactly equal to the radius would give index ringCount, so it
                    // is clamped to the outermost ring.
                    if ( hitRing > ringCount - 1 )
                      {
                        hitRing = ringCount - 1;
                      }
                    // Closer rings index earlier ringPoints entries; the shown ring number counts
                    // down from ringCount, so the centre shows as its own text.
                    final int points = basePoints + ringPoints[ hitRing ];
                    // Animation 1 is the hit animation; when it ends, drawBoard opens the ring
                    // close-up.
                    other.animation.reset( drillSheet, 1, -1 );
                    boardHitPoint[ 0 ] = hitPoint[ 0 ];
                    boardHitPoint[ 1 ] = hitPoint[ 1 ];
                    boardHitPoint[ 2 ] = hitPoint[ 2 ];
                    runScore += points;
                    projectActor( mapPoint, other );
                    if ( hitRing == 0 )
                      {
                        Engine.addPopup( Engine.getString( 3, 14 ), Engine.smallFont, 0, mapPoint[ 0 ], mapPoint[ 1 ], 13, 0 );
                      }
                    else
                      {
                        Engine.addPopup( new StringBuffer( ).append( Engine.getString( 3, 12 ) ).append( " " )
                            .append( ringCount - hitRing ).toString( ), Engine.smallFont, 0, mapPoint[ 0 ], mapPoint[ 1 ], 13, 0 );
                      }
                    Engine.addPopup( String.valueOf( points ), Engine.smallFont, 1, mapPoint[ 0 ], mapPoint[ 1 ], 12, 8 );
                    // A path from the board's spot to itself stops the board where it was hit.
                    final int x = other.posX;
                    final int z = other.posZ;
                    other.setPath( x, z, x, z, 0, false );
                    placeMarker( subject.screenPos[ 0 ], subject.screenPos[ 1 ] );
                    // boardHits is the divisor for the average serve speed on the result screen.
                    boardHits++ ;
                    return;
                  }
                
                case 5:
                  // Touching the flag counts as a miss only if the ball has not already scored on
                  // the board.
                  if ( !subject.scored )
                    {
                      placeMarker( subject.screenPos[ 0 ], subject.screenPos[ 1 ] );
                      projectActor( mapPoint, other );
                      Engine.addPopup( Engine.getString( 3, 13 ), Engine.smallFont, 1, mapPoint[ 0 ], mapPoint[ 1 ], 12, 0 );
                      flagHit = true;
                    }
                  break;
                
                default:
                  break;
              }
            return;
          }
        if ( subject.kind == 11 )
          {
            if ( other.kind == 0 )
              {
                // Touches before the stage timer starts are ignored.
                if ( stageStartTick == -1 )
                  {
                    return;
                  }
                final int checkpointIndex = Engine.indexOf( pathSprites, subject, 0 );
                projectActor( Engine.scratchA, subject );
                // A touch out of order costs one penalty and stops the racer once. Further touches
                // are ignored while onWrongCheckpoint is set, and updateFootworkDrill clears it
                // when the racer leaves that checkpoint.
                if ( checkpointIndex != nextCheckpoint )
                  {
                    if ( onWrongCheckpoint )
                      {
                        return;
                      }
                    onWrongCheckpoint = true;
                    RaceGame.playerRacer.resetAll( );
                    Engine.clearKeys( );
                    wrongCheckpoint = checkpointIndex;
                    penaltyCount++ ;
                    return;
                  }
                
                // removeCheckpoint also sets nextCheckpoint to the following index.
                removeCheckpoint( checkpointIndex );
                if ( Engine.countNonNull( pathSprites ) == 0 )
                  {
                    checkpointsDone = true;
                    return;
                  }
              }
          }
        else if ( subject.kind == 14 && other.kind == 0 && checkpointsDone )
          {
            // startStage itself adds the finished stage's time and waits for a key before the next
            // timer starts.
            if ( stageIndex < stageTable.length - 1 )
              {
                startStage( ++stageIndex, false );
                return;
              }
            roundResult = 0;
            goalTick = Engine.frameTick;
            elapsedTotal += Engine.frameTick - stageStartTick;
          }
      }
    
    private static int loadStep( int step )
      {
        // On the first call three ItemList buffers are sized; outside career mode player character
        // 0 is also chosen.
        if ( ItemList.bufferCount( ) < 3 )
          {
            ItemList.setBufferSizes( new int[]
              { 64, 32, 32 } );
            if ( !Engine.careerMode )
              {
                Engine.playerCharacter = 0;
              }
          }
        
        switch ( step )
          {
            case 3:
            case 21:
              break;
            
            case 5:
              RaceGame.allocArrays( );
              // Only mode 3 picks the track per level from levelCourts; the other modes use track 1.
              RaceGame.surface = gameMode == 3 ? ( int ) levelCourts[ currentLevel ] : 1;
              RaceGame.loadCourt( RaceGame.surface, 3 );
              break;
            
            case 7:
              // Player sheets take a palette chosen by character and track.
              RaceGame.playerSheets[ 0 ] = Engine.loadSheet( "/s1", true, 7, true );
              RaceGame.playerSheets[ 0 ].setPalette( RaceGame.loadPaletteFor( Engine.playerCharacter, RaceGame.surface ), -1, null );
              break;
            
            case 9:
              // Mode 3 loads no second player sheet, and no arrow sheet at step 15.
              if ( gameMode != 3 )
                {
                  RaceGame.playerSheets[ 1 ] = Engine.loadSheet( "/s2", true, 0, true );
                  RaceGame.playerSheets[ 1 ].setPalette( RaceGame.loadPaletteFor( Engine.playerCharacter, RaceGame.surface ), -1, null );
                }
              break;
            
            case 11:
              // The meter sheet is only loaded, and later completed, in mode 0.
              if ( gameMode == 0 )
                {
                  RaceGame.meterSheet = Engine.loadSheet( "/s0", false, 2, true );
                }
              break;
            
            case 13:
              RaceGame.netSheet = Engine.loadSheet( "/s0", false, 3, true );
              RaceGame.netSheet.loadFrames( RaceGame.surface, 0, -1, -1 );
              RaceGame.netSheet.setPalette( RaceGame.surface );
              break;
            
            case 15:
              if ( gameMode != 3 )
                {
                  RaceGame.arrowSheet = Engine.loadSheet( "/s0", false, 4, true );
                  RaceGame.arrowSheet.loadFrames( 0, 0, -1, -1 );
                  RaceGame.arrowSheet.cacheFrames( );
                }
              break;
            
            case 17:
              // Guarded because runLoadingStep may already have loaded the sheet early.
              if ( drillSheet == null )
                {
                  drillSheet = Engine.loadSheet( "/s6", true, 0, true );
                }
              break;
            
            case 19:
              // String tables 3 and 2 come from two resources, each opened, read and released in
              // turn.
              if ( Engine.strings[ 3 ] == null )
                {
                  Engine.loadResources( "/s6", true );
                  Engine.loadStrings( 3, Engine.loadEntry( 1, null ), Engine.loadEntry( 2, null ) );
                  Engine.releaseStream( );
                }
              if ( Engine.strings[ 2 ] == null )
                {
                  Engine.loadResources( "/d1", false );
                  Engine.loadStrings( 2, Engine.loadEntry( 1, null ), Engine.loadEntry( 2, null ) );
                  Engine.releaseStream( );
                }
              break;
            
            default:
              Engine.collectGarbage( );
              break;
          }
        // Loading finishes once every step ran and the loading screen has shown for three seconds.
        if ( step > 22 && System.currentTimeMillis( ) - Engine.startTime > 3000L )
          {
            // Completes the loaded sheets under the same mode conditions used when they were
            // loaded, then reports completion with -1.
            Engine.backdrop = null;
            RaceGame.playerSheets[ 0 ].finishLoading( 0 );
            if ( gameMode != 3 )
              {
                RaceGame.playerSheets[ 1 ].finishLoading( 0 );
              }
            RaceGame.netSheet.finishLoading( 0 );
            Engine.setFontPalette( 2 );
            drillSheet.finishLoading( 1 );
            if ( gameMode == 0 )
              {
                RaceGame.meterSheet.finishLoading( 1 );
              }
            Engine.menuSheet.finishLoading( 1 );
            return -1;
          }
        step++ ;
        return step;
      }
    
    public final void onServe( )
      {
        // Puts the served ball into play and moves the serve drill to watching the ball (serveStep
        // 2).
        RaceGame.playerRacer.hitServe( );
        RaceGame.ballSprite.clearBounceMark( );
        Engine.insertObject( RaceGame.sprites, RaceGame.ballSprite );
        serveStep = 2;
        hitSpeed = Sprite.magnitude( RaceGame.ballSprite.velX, RaceGame.ballSprite.velY,
            RaceGame.ballSprite.velZ, 12 );
        // Serve speed is scaled by 36/10000 before summing; for example speed 20000 adds 72 to
        // speedTotal.
        speedTotal += (hitSpeed * 36) / 10000;
        onShot( RaceGame.playerRacer );
        onBallLaunched( RaceGame.playerRacer );
      }
    
    public final void onBallLaunched( final Racer racer )
      {
        RaceGame.updateBallTrajectory( );
        RaceGame.playerRacer.startChase( );
      }
    
    private static void drawDrill( )
      {
        if ( RaceGame.courtImage != null )
          {
            Engine.graphics.drawImage( RaceGame.courtImage, -RaceGame.cameraX, -RaceGame.cameraY, 0 );
          }
        if ( gameMode == 0 )
          {
            drawBoard( );
            if ( flagSprite != null )
              {
                flagSprite.drawAnimation( );
              }
          }
        else if ( gameMode == 1 )
          {
            for ( int i = 0; i < unitSprites.length; i++ )
              {
                if ( unitSprites[ i ] != null )
                  {
                    unitSprites[ i ].drawAnimation( );
                  }
              }
          }
        if ( gameMode == 4 || gameMode == 2 )
          {
            drawTargetOutline( );
          }
        if ( gameMode != 3 )
          {
            // A ball at or before z 18300 is drawn before the net, which then covers it; beyond
            // that depth the net is drawn first. 18300 is also the depth where units stop in
            // updateLineDrill.
            if ( RaceGame.ballSprite.posZ <= 18300 )
              {
                drawBalls( );
                RaceGame.drawNet( );
              }
            else
              {
                RaceGame.drawNet( );
                drawBalls( );
              }
            RaceGame.ballSprite.drawShadow( );
          }
        else
          {
            // Mode 3 has no ball; the goal and checkpoints are drawn instead.
            RaceGame.drawNet( );
            drawGoal( );
            drawCheckpoints( );
          }
        RaceGame.playerRacer.projectSelf( );
        RaceGame.playerRacer.drawSelf( );
        if ( hudVisible )
          {
            drawHud( );
          }
      }
    
    private static void startIntroText( )
      {
        showMessage( Engine.getString( 3, introLines[ 0 ] ), 1000, Engine.textFont, 0, 3, 160, 2 );
        // Overrides the default colour that showMessage has just set.
        messageBox[ 1 ] = 0;
        introIndex = -1;
        nextIntroLine( );
      }
    
    private static void nextIntroLine( )
      {
        introIndex++ ;
        if ( introLines.length > introIndex )
          {
            messageText = Engine.getString( 3, introLines[ introIndex ] );
            Engine.textFont.wrapText( messageText, 232 );
            messageBox[ 0 ] = ItemList.lineCount * Engine.textFont.lineHeight( );
            softKeyStrip = true;
            rightKeyLabel = -1;
            leftKeyLabel = 3;
            if ( introLines.length - 1 == introIndex )
              {
                leftKeyLabel = 4;
                return;
              }
          }
        else
          {
            messageStyle[ 3 ] = 3;
          }
      }
    
    private static void drawBalls( )
      {
        if ( Engine.indexOf( RaceGame.sprites, RaceGame.ballSprite, 0 ) >= 0 )
          {
            RaceGame.ballSprite.projectSelf( );
            RaceGame.ballSprite.drawSelf( );
            RaceGame.ballSprite.drawLanding( );
          }
        for ( int i = 0; i < 12; i++ )
          {
            final Sprite s;
            if ( (s = RaceGame.sprites[ i ]) != null && (s.kind == 6 || s.kind == 10)
                && s != RaceGame.ballSprite )
              {
                s.projectSelf( );
                s.drawSelf( );
                s.drawLanding( );
                if ( s.frames > 72 )
                  {
                    Engine.removeObject( RaceGame.sprites, s );
                  }
              }
          }
      }
    
    public final int runFrame( )
      {
        int screen = 36;
        // Number keys 8 and 9 end the round as won or lost.
        switch ( Engine.keyHistory )
          {
            case 56:
              roundResult = 0;
              break;
            
            case 57:
              roundResult = 1;
              break;
            
            default:
              break;
          }
        switch ( state )
          {
            case 0:
              // While Engine.boxIdle is false the drill does not advance.
              if ( !Engine.boxIdle )
                {
                  break;
                }
              // An accepted tutorial prompt opens the intro pages before play starts.
              if ( introRequested )
                {
                  leftKeyLabel = 3;
                  rightKeyLabel = -1;
                  softKeyStrip = true;
                  startIntroText( );
                  break;
                }
              // A result set on an earlier frame is completed here, once its banner has closed.
              // The racer is stopped, the final score is computed, and the count-up starts from
              // the full score.
              if ( roundResult != -1 )
                {
                  RaceGame.playerRacer.react( -1, 0 );
                  RaceGame.playerRacer.resetAll( );
                  Engine.clearKeys( );
                  endTick = Engine.frameTick;
                  state = 3;
                  Engine.redraw = true;
                  finalScore = computeFinalScore( );
                  countUpLeft = finalScore;
                  countUpStep = 200;
                  // previousBest is taken before drawResult raises bestScores, so the blink can
                  // tell whether this round set a new best.
                  previousBest = bestScores[ currentLevel ];
                  return 36;
                }
              RaceGame.updateSprites( );
              RaceGame.stepCamera( );
              
              switch ( gameMode )
                {
                  case 0:
                    updateServeDrill( );
                    break;
                  
                  case 1:
                    updateLineDrill( );
                    break;
                  
                  case 2:
                  case 4:
                    updateTargetDrill( );
                    break;
                  
                  case 3:
                    updateFootworkDrill( );
                    break;
                  
                  default:
                    screen = 5;
                    break;
                }
              // A result reached on this frame first shows the win or lose banner for 36 ticks.
              // When it closes, state goes back to 0 and the branch above moves on to state 3.
              if ( roundResult == 0 )
                {
                  showMessage( Engine.getString( 3, 16 ), 36, Engine.smallFont, 0, 3, 160, 0 );
                  RaceGame.playerRacer.resetAll( );
                  Engine.clearKeys( );
                }
              else if ( roundResult == 1 )
                {
                  showMessage( Engine.getString( 3, 26 ), 36, Engine.smallFont, 0, 3, 160, 0 );
                  RaceGame.playerRacer.resetAll( );
                  Engine.clearKeys( );
                }
              // Key bit 0x10000 or an interruption opens the pause menu.
              if ( ( Engine.keyState & 0x10000 ) == 0 && !Engine.wasInterrupted( ) )
                {
                  break;
                }
              pauseDrill( );
              break;
            
            case 2:
              // Behind the message the scene keeps being drawn until RaceGame.isReadyForInput
              // reports true.
              if ( !RaceGame.isReadyForInput( ) )
                {
                  drawDrill( );
                }
              screen = updateMessage( );
              break;
            
            case 3:
              // In career mode the result screen is skipped: a win unlocks and awards training
              // points, energy is drained, and screen 23 is returned.
              if ( Engine.careerMode )
                {
                  if ( roundResult == 0 )
                    {
                      unlockNextLevel( );
                      Engine.addTrainingPoints( gameMode, currentLevel );
                    }
                  Engine.finishLevel( true );
                  Engine.drainEnergy( 250 );
                  resetLevel( );
                  return 23;
                }
              // The lose screen is drawn only on redraw frames; drawResult runs every frame so the
              // count-up and the blink can animate.
              if ( Engine.redraw && roundResult == 1 )
                {
                  final String line1 = Engine.getString( 3, 26 );
                  final String line2 = Engine.getString( 3, 27 );
                  Engine.drawBackgroundScreen( "", 6, 5 );
                  final int tw = Engine.textFont.stringWidth( line1 );
                  Engine.fillBox( 6052956, 240 - tw - 14 >> 1, 57, tw + 14, 26 );
                  Engine.textFont.drawString( Engine.graphics, line1, 120, 67, 3 );
                  Engine.fillBox( 6052956, 41, 156, 160, 40 );
                  Engine.smallFont.drawWrapped( Engine.graphics, line2, 121, 184, 3, 152 );
                }
              else if ( roundResult == 0 )
                {
                  drawResult( );
                }
              // Back (0x8000) leaves to screen 8, unlocks on a win, saves best scores outside
              // career mode and frees the level.
              if ( ( Engine.keyState & 0x8000 ) != 0 )
                {
                  screen = 8;
                  Engine.startLoading( 29 );
                  if ( roundResult == 0 )
                    {
                      unlockNextLevel( );
                    }
                  if ( !Engine.careerMode )
                    {
                      Engine.accessRecord( true, 7 + gameMode );
                    }
                  resetLevel( );
                  break;
                }
              // Confirm keys go to screen 35: a win moves to the next level, or to screen 8 after
              // the last level, and a loss picks the same level again.
              if ( ( Engine.keyState & 0x14020 ) != 0 )
                {
                  screen = 35;
                  if ( roundResult == 0 )
                    {
                      if ( currentLevel == levelCount - 1 )
                        {
                          screen = 8;
                          Engine.startLoading( 29 );
                          resetLevel( );
                        }
                      else
                        {
                          unlockNextLevel( );
                          setStage( ( byte ) ( currentLevel + 1 ) );
                        }
                    }
                  else if ( roundResult == 1 )
                    {
                      setStage( currentLevel );
                    }
                  if ( !Engine.careerMode )
                    {
                      Engine.accessRecord( true, 7 + gameMode );
                    }
                }
              break;
            
            case 4:
              if ( Engine.boxIdle )
                {
                  runLoadingStep( );
                }
              break;
            
            default:
              break;
          }
        
        // States 0 and 4 draw the scene, the hit marker and the popups; state 4 lasts only until
        // runLoadingStep restarts play.
        if ( state == 0 || state == 4 )
          {
            drawDrill( );
            if ( hitMarker != null
                && hitMarker.sheet != null
                && !hitMarker.atEnd )
              {
                hitMarker.step( markerX, markerY );
              }
            Engine.updatePopups( );
          }
        
        // While Engine.boxIdle is false outside state 2, the box is drawn here with
        // messageClosing; in state 2, drawMessage draws it instead.
        if ( !Engine.boxIdle && state != 2 )
          {
            Engine.drawMessageBox( messageStyle[ 1 ] - (messageBox[ 0 ] >> 1), messageBox[ 0 ], messageBox[ 2 ], messageBox[ 1 ], messageClosing );
          }
        
        if ( state != 3 )
          {
            // A leftKeyLabel of 31 is shown only during normal play; outside it, other labels
            // still show.
            if ( state != 2 && Engine.boxIdle && roundResult == -1 && hudVisible )
              {
                Engine.drawSoftKeys( rightKeyLabel, leftKeyLabel, softKeyStrip );
              }
            else
              {
                if ( leftKeyLabel != 31 )
                  {
                    Engine.drawSoftKeys( rightKeyLabel, leftKeyLabel, softKeyStrip );
                  }
              }
          }
        return screen;
      }
    
    private static int rollRow( final int out[], final short table[][], final boolean rand )
      {
        final int roll = Engine.randomInt( 1, 100 );
        int index = 0;
        int accum = 0;
        while ( index < table.length )
          {
            accum += table[ index ][ 0 ];
            if ( roll <= accum )
              {
                break;
              }
            index++ ;
          }
        // rand picks a random x and z inside the zone, with y 0. Otherwise the midpoint is used,
        // since + binds tighter than >>; for example 100 and 301 give 200.
        if ( rand )
          {
            out[ 0 ] = Engine.randomInt( table[ index ][ 1 ], table[ index ][ 3 ] );
            out[ 1 ] = 0;
            out[ 2 ] = Engine.randomInt( table[ index ][ 2 ], table[ index ][ 4 ] );
          }
        else
          {
            out[ 0 ] = table[ index ][ 1 ] + table[ index ][ 3 ] >> 1;
            out[ 1 ] = 0;
            out[ 2 ] = table[ index ][ 2 ] + table[ index ][ 4 ] >> 1;
          }
        return index;
      }
    
    private static void launchBall( final int target[], final boolean readyPlayer )
      {
        RaceGame.ballSprite.setPosX( tuningValues[ 3 ] );
        RaceGame.ballSprite.setPosY( tuningValues[ 4 ] );
        RaceGame.ballSprite.setPosZ( tuningValues[ 5 ] );
        final int apexHeight = Engine.randomInt( tuningValues[ 1 ], tuningValues[ 2 ] );
        RaceGame.ballSprite.velocityTo( launchVelocity, target, apexHeight );
        RaceGame.ballSprite.velX = launchVelocity[ 0 ];
        RaceGame.ballSprite.velY = launchVelocity[ 1 ];
        RaceGame.ballSprite.velZ = launchVelocity[ 2 ];
        // With readyPlayer the racer gets react(-1, 0), Engine.currentTraining is told of the
        // launch, and the camera is reset.
        if ( readyPlayer )
          {
            RaceGame.playerRacer.react( -1, 0 );
            Engine.currentTraining.onBallLaunched( RaceGame.playerRacer );
            RaceGame.resetCamera( );
          }
        // The new flight starts with no bounce mark, no bounces and no hits, so the checks in
        // resolveHit and onBallBounce count from zero.
        RaceGame.ballSprite.clearBounceMark( );
        RaceGame.ballSprite.bounceCount = 0;
        RaceGame.ballSprite.hitCount = 0;
        Engine.insertObject( RaceGame.sprites, RaceGame.ballSprite );
        // Marks the launch tick for the cooldown in updateTargetDrill and updateLineDrill.
        launchTick = Engine.frameTick;
      }
    
    private static void drawTitleBar( final int x, final int y, final int width, final int height )
      {
        Engine.graphics.setColor( 10003877 );
        Engine.graphics.drawLine( x, y, x + width - 1, y );
        Engine.graphics.drawLine( x, y + height - 1, x + width - 1, y + height - 1 );
        Engine.fillBox( 1613039, x, y + 1, width, height - 2 );
      }
    
    private static int drawRowsA( final int top, final int gap, final String title, final int titlePalette, final String[] leftTexts,
            final int[] leftPalettes, final String[] rightTexts, final int[] rightPalettes )
      {
        final int titleHeight = Engine.smallFont.getHeight( 0 ) + 12;
        final int titleY = top + (titleHeight >> 1);
        drawTitleBar( 30, top, 180, titleHeight );
        Engine.smallFont.setPalette( titlePalette );
        Engine.smallFont.drawString( Engine.graphics, title, 120, titleY + 6, 3 );
        int rowY = top + titleHeight;
        final int lineHeight = Engine.smallFont.getHeight( 0 ) - 1;
        Engine.fillBox( 6052956, 30, rowY, 180, (6 + lineHeight) * leftTexts.length + 4 );
        for ( int i = 0; i < leftTexts.length; i++ )
          {
            final int leftWidth = Engine.smallFont.stringWidth( leftTexts[ i ] );
            final int rightWidth = Engine.smallFont.stringWidth( rightTexts[ i ] );
            rowY += 6;
            final int rowMid = rowY + (lineHeight >> 1);
            // A row whose right text measures zero width shows its left text centred.
            if ( rightWidth == 0 )
              {
                Engine.smallFont.setPalette( leftPalettes[ i ] );
                Engine.smallFont.drawString( Engine.graphics, leftTexts[ i ], 120, rowMid, 3 );
              }
            else
              {
                // The pair is centred on 240 without counting the gap, which only moves the right
                // text. For example widths 40 and 30 with gap 4 start the left text at 85 and the
                // right text at 129.
                final int left = 240 - leftWidth - rightWidth >> 1;
                final int rightX = left + leftWidth + gap;
                Engine.smallFont.setPalette( leftPalettes[ i ] );
                Engine.smallFont.drawString( Engine.graphics, leftTexts[ i ], left, rowMid + 6, 6 );
                Engine.smallFont.setPalette( rightPalettes[ i ] );
                Engine.smallFont.drawString( Engine.graphics, rightTexts[ i ], rightX, rowMid + 6, 6 );
              }
            // rowY ends at the bottom of the row: rowMid plus the rest of lineHeight.
            rowY = rowMid + (lineHeight - (lineHeight >> 1));
          }
        return rowY + 4;
      }
    
    private static int drawRowsB( final int top, final int gap, final String title, final int titlePalette, final String[] leftTexts,
            final int[] leftPalettes, final String[] rightTexts, final int[] rightPalettes )
      {
        final int titleHeight = Engine.smallFont.getHeight( 0 ) + 12;
        final int titleY = top + (titleHeight >> 1);
        drawTitleBar( 30, top, 180, titleHeight );
        Engine.smallFont.setPalette( titlePalette );
        Engine.smallFont.drawString( Engine.graphics, title, 120, titleY + 6, 3 );
        int rowY = top + titleHeight;
        final int lineHeight = Engine.smallFont.getHeight( 0 ) - 1;
        Engine.fillBox( 6052956, 30, rowY, 180, (6 + lineHeight) * leftTexts.length + 10 );
        for ( int i = 0; i < leftTexts.length; i++ )
          {
            final int leftWidth = Engine.smallFont.stringWidth( leftTexts[ i ] );
            final int rightWidth = Engine.smallFont.stringWidth( rightTexts[ i ] );
            rowY += 6;
            final int rowMid = rowY + (lineHeight >> 1);
            if ( rightWidth == 0 )
              {
                Engine.smallFont.setPalette( leftPalettes[ i ] );
                Engine.smallFont.drawString( Engine.graphics, leftTexts[ i ], 120, rowMid + 6, 3 );
              }
            else
              {
                final int left = 240 - leftWidth - rightWidth >> 1;
                final int rightX = left + leftWidth + gap;
                Engine.smallFont.setPalette( leftPalettes[ i ] );
                Engine.smallFont.drawString( Engine.graphics, leftTexts[ i ], left, rowMid + 12, 6 );
                Engine.smallFont.setPalette( rightPalettes[ i ] );
                Engine.smallFont.drawString( Engine.graphics, rightTexts[ i ], rightX, rowMid + 10, 6 );
              }
            rowY = rowMid + (lineHeight - (lineHeight >> 1));
          }
        return rowY + 4;
      }
    
    /**
     * Each call removes three decay steps from the remaining count-up amount and snaps to 0 once
     * less than three steps are left. For example, 1000 with step 200 goes 400, then 0 on the next
     * call.
     */
    private static int stepCountUp( )
      {
        if ( countUpLeft < countUpStep * 3 )
          {
            countUpLeft = 0;
          }
        else
          {
            countUpLeft -= countUpStep * 3;
          }
        return countUpLeft;
      }
    
    private static int computeFinalScore( )
      {
        switch ( gameMode )
          {
            case 0:
              {
                int speedPoints;
                if ( boardHits == 0 )
                  {
                    speedPoints = 0;
                  }
                else
                  {
                    // The average is an integer division done before the bonus; speedTotal 300
                    // over 4 hits with speedBonus 10 gives 75 * 10 = 750.
                    speedPoints = speedTotal / boardHits * speedBonus;
                  }
                return runScore + speedPoints;
              }
            
            case 1:
              {
                // Ticks become whole seconds at 12 per second: 600 ticks give 50 s, and with
                // timeBase 1000 and timePenalty 10 the bonus is 500. A negative bonus is raised to
                // 0.
                final int seconds = (endTick - startTick) * 1000 / 12 / 1000;
                int timeBonus;
                if ( (timeBonus = timeBase - timePenalty * seconds) < 0 )
                  {
                    timeBonus = 0;
                  }
                return runScore + timeBonus;
              }
            
            default:
              return 0;
          }
      }
    
    private static void drawResult( )
      {
        int panelHeight = 100;
        int panelY = 156;
        final String winTitle = Engine.getString( 3, 16 );
        final String unlockText = Engine.getString( 3, 17 );
        final String levelWord = Engine.getString( 3, 15 );
        final String pointsLabel = Engine.getString( 3, 22 );
        if ( Engine.redraw )
          {
            Engine.drawBackgroundScreen( winTitle, 2, 10 );
          }
        switch ( gameMode )
          {
            case 0:
              {
                final int scoreRowsEnd = drawRowsA( 56, 4, Engine.getString( 3, 20 ), 0, new String[]
                    { String.valueOf( runScore ) },
                        new int[]
                          { 1 }, new String[]
                          { pointsLabel }, new int[]
                          { 0 } );
                int avgSpeed;
                if ( boardHits == 0 )
                  {
                    avgSpeed = 0;
                  }
                else
                  {
                    avgSpeed = speedTotal / boardHits;
                  }
                final int speedPoints = avgSpeed * speedBonus;
                // The speed unit label is string 21 when gameSettings[4] is 1, and MPH otherwise.
                final int speedRows = drawRowsA( scoreRowsEnd + 4, 4, Engine.getString( 3, 24 ), 0, new String[]
                    { new StringBuffer( ).append( avgSpeed ).append( "" ).toString( ),
                      new StringBuffer( ).append( "+" ).append( speedPoints ).toString( ) },
                        new int[]
                          { 1, 1 }, new String[]
                          { Engine.gameSettings[ 4 ] == 1 ? Engine.getString( 3, 21 ) : "MPH", pointsLabel }, new int[]
                          { 0, 0 } );
                // The shown total counts up toward finalScore as stepCountUp drains
                // countUpLeft on each redraw.
                drawRowsA( speedRows + 4, 4, Engine.getString( 3, 19 ), 0, new String[]
                    { String.valueOf( finalScore - stepCountUp( ) ) },
                        new int[]
                          { 1 }, new String[]
                          { pointsLabel }, new int[]
                          { 0 } );
                panelY = 206;
                panelHeight = 70;
                break;
              }
            
            case 1:
              {
                final int scoreRowsEnd = drawRowsA( 56, 4, Engine.getString( 3, 20 ), 0, new String[]
                    { new StringBuffer( ).append( runScore ).append( "" ).toString( ) },
                        new int[]
                          { 1 }, new String[]
                          { pointsLabel }, new int[]
                          { 0 } );
                // Same time bonus as computeFinalScore, shown as minutes and seconds; the seconds
                // text is drawn as the right part of the row.
                final int seconds = ( endTick - startTick ) * 1000 / 12 / 1000;
                int bonus;
                if ( (bonus = timeBase - timePenalty * seconds) < 0 )
                  {
                    bonus = 0;
                  }
                final String min = Engine.padNumber( seconds / 60, 2 );
                final String sec = Engine.padNumber( seconds % 60, 2 );
                
                final int timeRowsEnd = drawRowsB( scoreRowsEnd + 4, 4, Engine.getString( 3, 23 ), 0, new String[]
                    { new StringBuffer( ).append( min )
                          .append( " : " ).toString( ),
                      new StringBuffer( ).append( "+" ).append( bonus ).toString( ) },
                        new int[]
                          { 1, 1 }, new String[]
                          { sec, pointsLabel }, new int[]
                          { 1, 0 } );
                drawRowsB( timeRowsEnd + 4, 4, Engine.getString( 3, 19 ), 0, new String[]
                    { String.valueOf( finalScore - stepCountUp( ) ) },
                        new int[]
                          { 1 }, new String[]
                          { pointsLabel }, new int[]
                          { 1 } );
                panelY = 206;
                panelHeight = 60;
                break;
              }
            
            case 2:
            case 4:
              {
                final String headline = Engine.getString( 3, 18 );
                final int tw = Engine.textFont.stringWidth( headline );
                Engine.fillBox( 6052956, 240 - tw - 14 >> 1, 116, tw + 14, 25 );
                Engine.textFont.drawString( Engine.graphics, headline, 120, 125, 3 );
                // Modes 2 and 4 score only runScore, raised to 0 if negative.
                finalScore = runScore + 0;
                if ( finalScore < 0 )
                  {
                    finalScore = 0;
                  }
                break;
              }
            
            case 3:
              {
                // Each penalty costs 3 seconds; the label string depends on whether that total is
                // 0, 1 or more.
                final int penaltySeconds = penaltyCount * 3;
                final String timeTitle = Engine.getString( 3, 58 );
                final String penaltyTitle = Engine.getString( 3, 61 );
                final String finalTimeTitle = Engine.getString( 3, 59 );
                String secondsLabel = Engine.getString( 3, 56 );
                if ( penaltySeconds == 1 )
                  {
                    secondsLabel = Engine.getString( 3, 57 );
                  }
                else
                  {
                    if ( penaltySeconds == 0 )
                      {
                        secondsLabel = Engine.getString( 3, 55 );
                      }
                  }
                final int timeRows = drawRowsB( 56, 4, timeTitle, 0, new String[]
                    { formatTicks( elapsedTotal ) },
                        new int[]
                          { 1 }, new String[]
                          { "" }, new int[]
                          { 0 } );
                final int penaltyRows = drawRowsB( timeRows + 4, 4, penaltyTitle, 0, new String[]
                    { String.valueOf( penaltyCount ), new StringBuffer( ).append( "+" ).append( penaltySeconds ).toString( ) },
                        new int[]
                          { 1, 1 }, new String[]
                          { "", secondsLabel }, new int[]
                          { 0, 0 } );
                // Penalty seconds are turned back into ticks (penaltySeconds * 12) so they can be added to
                // elapsedTotal.
                drawRowsB( penaltyRows + 4, 4, finalTimeTitle, 0, new String[]
                    { formatTicks( elapsedTotal + penaltySeconds * 1000 * 12 / 1000 ) },
                        new int[]
                          { 1 }, new String[]
                          { "" }, new int[]
                          { 1 } );
                // Shorter times score higher. For example 1200 ticks plus 2 penalties (6 s = 72
                // ticks) gives 1272 ticks, shown as 01 : 46, and a score of 118728. The max in
                // bestScores therefore keeps the best time.
                finalScore = 120000 - (elapsedTotal + penaltySeconds * 1000 * 12 / 1000);
                panelY = 206;
                panelHeight = 60;
                break;
              }
            
            default:
              break;
          }
        // bestScores is raised on every call, before the bottom panel reads it.
        bestScores[ currentLevel ] = Math.max( bestScores[ currentLevel ], finalScore );
        String extraLabel = null;
        String extraText = null;
        String title;
        String text;
        // unlockedLevel still equals currentLevel here, because unlockNextLevel runs only on a key
        // press. unlockedLevel + 2 is the next level counted from 1, so winning level index 1
        // shows level 3.
        if ( unlockedLevel < 4 && currentLevel == unlockedLevel )
          {
            title = new StringBuffer( ).append( levelWord ).append( " " ).append( unlockedLevel + 2 ).toString( );
            text = unlockText;
          }
        else if ( gameMode == 3 )
          {
            // Mode 3 turns the stored best score back into a time.
            title = Engine.getString( 3, 60 );
            text = formatTicks( 120000 - bestScores[ currentLevel ] );
          }
        else
          {
            title = Engine.getString( 3, 54 );
            // During the count-up the old best is shown, so a new best appears only once the total
            // has finished counting.
            text = String.valueOf( countUpLeft > 0 ? previousBest : bestScores[ currentLevel ] );
          }
        // Modes 2 and 4 split the panel: the total on the top half and the best or unlock text on
        // the bottom half.
        if ( gameMode == 2 || gameMode == 4 )
          {
            extraLabel = Engine.getString( 3, 19 );
            extraText = String.valueOf( finalScore );
          }
        int frameColor = 10003877;
        
        // The frame blinks while a new best score is shown.
        if ( countUpLeft <= 0 && Engine.frameTick % 2 == 0 && previousBest < finalScore )
          {
            frameColor = 16773120;
          }
       
        // Modes 1 and 3 draw the bottom panel 8 px lower, and their text a further 6 px lower.
        if ( gameMode != 3 && gameMode != 1 )
          {
            Engine.fillBox( frameColor, 15, panelY - 1, 210, panelHeight + 2 );
            Engine.fillBox( 6052956, 16, panelY, 208, panelHeight );
          }
        else
          {
            Engine.fillBox( frameColor, 15, panelY - 1 + 8, 210, panelHeight + 2 );
            Engine.fillBox( 6052956, 16, panelY + 8, 208, panelHeight );
          }
        if ( extraLabel == null )
          {
            int textOffset;
            if ( gameMode != 3 && gameMode != 1 )
              {
                textOffset = 0;
              }
            else
              {
                textOffset = 6;
              }
            Engine.smallFont.setPalette( 1 );
            Engine.smallFont.drawString( Engine.graphics, text, 120, panelY + textOffset + panelHeight / 2 + 3 + 3, 17 );
            Engine.smallFont.setPalette( 0 );
            Engine.smallFont.drawString( Engine.graphics, title, 120, panelY + textOffset + panelHeight / 2 - 3 + 3, 33 );
          }
        else
          {
            Engine.smallFont.setPalette( 1 );
            Engine.smallFont.drawString( Engine.graphics, text, 120, panelY + panelHeight * 3 / 4 + 3 + 1 + 3, 17 );
            Engine.smallFont.drawString( Engine.graphics, extraText, 120, panelY + panelHeight / 4 + 3 + 6, 17 );
            Engine.smallFont.setPalette( 0 );
            Engine.smallFont.drawString( Engine.graphics, title, 120, panelY + panelHeight * 3 / 4 - 3 + 1 + 6, 33 );
            Engine.smallFont.drawString( Engine.graphics, extraLabel, 120, panelY + panelHeight / 4 - 3 + 7, 33 );
            Engine.graphics.setColor( 10003877 );
            Engine.graphics.drawLine( 52, panelY + panelHeight / 2, 188, panelY + panelHeight / 2 );
          }
        Engine.redraw = false;
      }
    
    private static String formatTicks( final int ticks )
      {
        final int seconds = ticks * 1000 / 12 / 1000;
        return new StringBuffer( ).append( Engine.padNumber( seconds / 60, 2 ) ).append( " : " ).append( Engine.padNumber( seconds % 60, 2 ) ).toString( );
      }
    
    private static void updateFootworkDrill( )
      {
        if ( stageStartTick == -1 )
          if ( Engine.keyState == 0 )
            {
              handlePlayerInput( false );
              return;
            }
          else
            stageStartTick = Engine.frameTick;
        final int timeLeft = timeLimit - (Engine.frameTick - stageStartTick);
        if ( timeLeft > 0 )
          {
            handlePlayerInput( false );
          }
        else
          {
            // Removing the remaining checkpoints also advances nextCheckpoint, which startStage
            // then resets to 0.
            for ( int i = nextCheckpoint; i < pathSprites.length; i++ )
              {
                removeCheckpoint( i );
              }
            // startStage adds the expired stage's time to elapsedTotal and clears stageStartTick,
            // so the clock again waits for a key.
            startStage( stageIndex, true );
            final String elp = Engine.getString( 3, 28 );
            // The first three time-outs each show string 28. The fourth one raises timeoutCount to
            // 4 and loses the round without that message.
            if ( timeoutCount <= 2 )
              {
                showMessage( elp, 36, Engine.smallFont, 0, 3, 160, 0 );
              }
            timeoutCount++ ;
            if ( timeoutCount > 3 )
              {
                roundResult = 1;
              }
          }
        // onWrongCheckpoint clears once the racer is no longer near the checkpoint it touched out of
        // order.
        if ( onWrongCheckpoint && wrongCheckpoint >= 0 )
          if ( !RaceGame.playerRacer.intersects( null, 1, pathSprites[ wrongCheckpoint ].posX, pathSprites[ wrongCheckpoint ].posY, pathSprites[ wrongCheckpoint ].posZ,
              pathSprites[ wrongCheckpoint ].sizeX, pathSprites[ wrongCheckpoint ].sizeY ) )
            {
              onWrongCheckpoint = false;
              comboCount = 0;
              wrongCheckpoint = -1;
            }
      }
    
    private static void updateTargetDrill( )
      {
        if ( launchTick != -1 && Engine.frameTick - launchTick < tuningValues[ 0 ] )
          {
            handlePlayerInput( true );
            return;
          }
        
        if ( ballsLeft <= 0 )
          {
            if ( runScore < goalScore )
              {
                roundResult = 1;
                return;
              }
            roundResult = 0;
            return;
          }
        
        // A scored ball replaces the target with the row that resolveHit advanced to.
        if ( RaceGame.ballSprite.scored )
          {
            removeTarget( );
            placeTarget( createTarget( targetRow ) );
          }
        
        RaceGame.ballSprite = newBall( );
        // Only the current target is registered as a contact of the new ball.
        Engine.insertObject( RaceGame.ballSprite.contacts, activeTarget );
        rollRow( courtPoint, zoneRows, true );
        launchBall( courtPoint, true );
        ballsLeft--;
      }
    
    private static void updateServeDrill( )
      {
        switch ( serveStep )
          {
            case 0:
              prepareServe( RaceGame.playerRacer );
              serveStep = 1;
              return;
            
            case 1:
              RaceGame.handleServeInput( );
              return;
            
            case 2:
              // A serve is settled once the ball has bounced four times. A scored serve moves to
              // the next board row, switches the serve side and replaces the board and the flag.
              if ( RaceGame.ballSprite.bounceCount >= 4 )
                {
                  if ( RaceGame.ballSprite.scored )
                    {
                      boardRow++ ;
                      RaceGame.playerRacer.serveRight = !RaceGame.playerRacer.serveRight;
                      removeBoard( );
                      placeBoard( createBoard( boardRow ) );
                      removeFlag( );
                      placeFlag( createFlag( boardRow ) );
                    }
                  
                  // The round ends after the last serve, won when runScore has reached goalScore.
                  if ( --ballsLeft <= 0 )
                    {
                      if ( runScore < goalScore )
                        {
                          roundResult = 1;
                          return;
                        }
                      roundResult = 0;
                      return;
                    }
                  serveStep = 0;
                  return;
                }
              handlePlayerInput( false );
              break;
            
            default:
              break;
          }
      }
    
    private static void updateLineDrill( )
      {
        for ( int i = 0; i < unitSprites.length; i++ )
          {
            if ( unitSprites[ i ] != null )
              {
                final ItemCursor unitAnim;
                if ( (unitAnim = unitSprites[ i ].animation).atEnd )
                  {
                    // States at the end of an animation: 6 (spawn) turns into 5, 26 turns into 7,
                    // and 7 and 27 remove the unit.
                    switch ( unitAnim.animation )
                      {
                        case 6:
                          unitAnim.reset( drillSheet, 5, 0 );
                          break;
                        
                        case 7:
                          // A stopped unit short of z 18300 is cleared during play; the win comes
                          // when the last one goes.
                          if ( roundResult == -1 && unitSprites[ i ].posZ < 18300 )
                            {
                              removeUnit( unitSprites[ i ] );
                              remainingUnits--;
                              if ( remainingUnits <= 0 )
                                {
                                  roundResult = 0;
                                  break;
                                }
                              // A replacement spawns only while more units remain than are on
                              // court; for example remainingUnits 2 with 2 on court spawns none.
                              if ( remainingUnits > Engine.countNonNull( unitSprites ) )
                                {
                                  final int randIdx = Engine.randomInt( 0, spawnTable.length - 1 );
                                  addUnit( createUnit( randIdx ), randIdx, -1 );
                                }
                              break;
                            }
                          // A unit that stopped at or beyond 18300 got through. It moves to x
                          // 9085, the player's start x, and plays animation 27, whose end loses
                          // the round.
                          if ( unitSprites[ i ].posZ >= 18300 )
                            {
                              unitSprites[ i ].setPosX( 9085 );
                              unitAnim.reset( drillSheet, 27, -1 );
                              break;
                            }
                          removeUnit( unitSprites[ i ] );
                          break;
                        
                        case 26:
                          unitAnim.reset( drillSheet, 7, -1 );
                          unitSprites[ i ].velZ = 0;
                          break;
                        
                        case 27:
                          removeUnit( unitSprites[ i ] );
                          roundResult = 1;
                          break;
                        
                        default:
                          break;
                      }
                  }
                else
                  {
                    // A unit reaching z 18300 while still moving stops and plays animation 26.
                    if ( unitSprites[ i ].posZ >= 18300 && unitSprites[ i ].velZ != 0 )
                      {
                        unitAnim.reset( drillSheet, 26, -1 );
                        unitSprites[ i ].velZ = 0;
                      }
                    else
                      {
                        // Crossing z 15100 halves the speed once, since prevZ must still be below
                        // that depth; for example velZ 40 becomes 20.
                        if ( unitSprites[ i ].posZ >= 15100 && unitSprites[ i ].prevZ < 15100 )
                          {
                            unitSprites[ i ].velZ = unitSprites[ i ].velZ >> 1;
                          }
                      }
                  }
              }
          }
        
        if ( launchTick != -1 && Engine.frameTick - launchTick < tuningValues[ 0 ] )
          {
            handlePlayerInput( true );
            return;
          }
       
        // Every live unit is a contact of the new ball, so any of them can be hit.
        RaceGame.ballSprite = newBall( );
        for ( int i = 0; i < unitSprites.length; i++ )
          {
            if ( unitSprites[ i ] != null )
              {
                Engine.insertObject( RaceGame.ballSprite.contacts, unitSprites[ i ] );
              }
          }
        
        rollRow( courtPoint, zoneRows, true );
        launchBall( courtPoint, true );
      }
    
    private static void handlePlayerInput( final boolean returning )
      {
        if ( returning )
          {
            // In racer state 6, during stroke phases 1 and 2, the key sets the aim.
            if ( RaceGame.playerRacer.state == 6 && (RaceGame.playerRacer.strokePhase == 1 || RaceGame.playerRacer.strokePhase == 2) )
              {
                RaceGame.playerRacer.setAimKey( RaceGame.pollPlayerKey( ) );
              }
            else
              if ( RaceGame.playerRacer.state == 4 )
                {
                  // In racer state 4 the press tick is set to the hit tick before the timing is
                  // applied to the ball.
                  RaceGame.playerRacer.pressTick = RaceGame.playerRacer.hitTick;
                  RaceGame.playerRacer.applyTimingToBall( );
                }
              else
                {
                  RaceGame.playerRacer.chooseMove( RaceGame.pollDirectionKey( ), false );
                  // Mode 4 keeps the racer at or before z 21500, the depth it starts at in
                  // startMode.
                  if ( gameMode == 4 && RaceGame.playerRacer.posZ >= 21500 )
                    {
                      RaceGame.playerRacer.setPosZ( 21500 );
                    }
                }
            if ( RaceGame.ballSprite.velZ != 0 )
              {
                RaceGame.playerRacer.playBall( );
                return;
              }
          }
        else
          {
            RaceGame.playerRacer.chooseMove( RaceGame.pollDirectionKey( ), false );
          }
      }
    
    private static void drawHud( )
      {
        if ( state == 0 )
          {
            switch ( gameMode )
              {
                case 0:
                case 2:
                case 4:
                  {
                    Engine.fillBox( 16777215, 1, 2, 238, 25 );
                    Engine.fillBox( 6052956, 2, 3, 236, 23 );
                    // Label string 6 for more than one ball, 5 for none, 7 otherwise.
                    String text = Engine.getString( 3, 7 );
                    if ( ballsLeft > 1 )
                      {
                        text = Engine.getString( 3, 6 );
                      }
                    else
                      {
                        if ( ballsLeft == 0 )
                          {
                            text = Engine.getString( 3, 5 );
                          }
                      }
                    
                    final String scoreText = String.valueOf( runScore );
                    final String goalText = new StringBuffer( ).append( "/" ).append( goalScore ).toString( );
                    Engine.textFont.drawString( Engine.graphics, scoreText, 4, 17, 6 );
                    Engine.textFont.setPalette( 1 );
                    final int goalTextX = 4 + Engine.textFont.stringWidth( scoreText ) + 1;
                    Engine.textFont.drawString( Engine.graphics, goalText, goalTextX, 17, 6 );
                    // The count is right-aligned just left of its label, which ends at x 236.
                    final int ballsLeftX = 236 - Engine.textFont.stringWidth( text ) - 1 - 4;
                    Engine.textFont.drawString( Engine.graphics, text, 236, 12, 10 );
                    Engine.textFont.setPalette( 0 );
                    Engine.textFont.drawString( Engine.graphics, String.valueOf( ballsLeft ), ballsLeftX, 17, 10 );
                    return;
                  }
                
                case 1:
                  {
                    int labelId = 10;
                    if ( remainingUnits > 1 )
                      {
                        labelId = 9;
                      }
                    else
                      {
                        if ( remainingUnits == 0 )
                          {
                            labelId = 8;
                          }
                      }
                    // Label 9 for more than one unit, 8 for none, 10 otherwise; the panel is sized
                    // to the combined text.
                    final String unitsText = new StringBuffer( ).append( remainingUnits ).append( " " ).append( Engine.getString( 3, labelId ) ).toString( );
                    final int panelWidth = Engine.textFont.stringWidth( unitsText ) + 2 + 2;
                    final int panelX = 240 - panelWidth >> 1;
                    Engine.fillBox( 16777215, panelX, 2, panelWidth, 25 );
                    Engine.fillBox( 6052956, panelX + 1, 3, panelWidth - 2, 23 );
                    Engine.textFont.setPalette( 1 );
                    Engine.textFont.drawString( Engine.graphics, new String( new StringBuffer( ).append( remainingUnits ).append( " " ).toString( ) ), 90, 17, 3 );
                    Engine.textFont.drawString( Engine.graphics, Engine.getString( 3, labelId ), 130, 12, 3 );
                    break;
                  }
                
                case 3:
                  {
                    int runTicks = 0;
                    // The running stage time is added only while the timer runs and the round is
                    // not won, because a win has already added it to elapsedTotal.
                    if ( stageStartTick != -1 && roundResult != 0 )
                      {
                        runTicks = Engine.frameTick - stageStartTick;
                      }
                    // For example 300 ticks so far plus 960 in elapsedTotal gives 105 s, padded to
                    // three digits.
                    final int elapsed = (runTicks + elapsedTotal) * 1000 / 12 / 1000;
                    final String secondsText = new StringBuffer( )
                        .append( Engine.padNumber( elapsed, 3 ) ).append( " " ).toString( );
                    String time;
                    if ( elapsed == 1 )
                      {
                        time = new StringBuffer( ).append( secondsText ).append( Engine.getString( 3, 57 ) ).toString( );
                      }
                    else
                      {
                        if ( elapsed == 0 )
                          {
                            time = new StringBuffer( ).append( secondsText ).append( Engine.getString( 3, 55 ) ).toString( );
                          }
                        else
                          {
                            time = new StringBuffer( ).append( secondsText ).append( Engine.getString( 3, 56 ) ).toString( );
                          }
                      }
                    final int panelWidth = Engine.textFont.stringWidth( time ) + 8;
                    final int panelLeft = 240 - panelWidth >> 1;
                    Engine.fillBox( 16777215, panelLeft, 2, panelWidth, 25 );
                    Engine.fillBox( 6052956, panelLeft + 1, 3, panelWidth - 2, 23 );
                    Engine.textFont.setPalette( 1 );
                    Engine.textFont.drawString( Engine.graphics, new String( new StringBuffer( ).append( Engine.padNumber( elapsed, 3 ) ).append( " " ).toString( ) ), 112, 17, 3 );
                    
                    if ( elapsed == 1 )
                      {
                        Engine.textFont.drawString( Engine.graphics, Engine.getString( 3, 57 ), 144, 11, 3 );
                      }
                    else
                      {
                        if ( elapsed == 0 )
                          {
                            Engine.textFont.drawString( Engine.graphics, Engine.getString( 3, 55 ), 144, 11, 3 );
                          }
                        else
                          {
                            Engine.textFont.drawString( Engine.graphics, Engine.getString( 3, 56 ), 144, 11, 3 );
                          }
                      }
                    break;
                  }
                
                default:
                  return;
              }
            Engine.textFont.setPalette( 0 );
          }
      }
    
    private static void projectActor( final int out[], final Sprite actor )
      {
        switch ( actor.planeMask )
          {
            case 1:
            case 2:
              courtPoint[ 0 ] = actor.posX;
              courtPoint[ 1 ] = actor.posY;
              courtPoint[ 2 ] = actor.posZ;
              break;
            
            case 4:
            case 8:
            case 16:
            case 32:
              courtPoint[ 0 ] = actor.posX;
              courtPoint[ 1 ] = actor.posY + (actor.sizeX >> 1);
              courtPoint[ 2 ] = actor.posZ;
              break;
            
            default:
              break;
          }
        RaceGame.projectPoint( out, courtPoint[ 0 ], courtPoint[ 1 ], courtPoint[ 2 ] );
        RaceGame.normalizeToMap( out );
      }
    
    private static void placeMarker( final int x, final int y )
      {
        hitMarker.reset( drillSheet, 8, -1 );
        markerX = x;
        markerY = y;
      }
    
    private static void drawTargetRings( )
      {
        final int step = 80 / ringCount;
        final int dx = boardHitPoint[ 0 ] - board.posX;
        // The offset is scaled from boardRadius to 80 px, and y is negated because screen y grows
        // downward. Radius 1000 with a hit 500 right and 250 up puts the dot at (160, 140).
        final int dy = -(boardHitPoint[ 1 ] - boardRadius);
        final int px = dx * 80 / boardRadius + 120;
        final int py = dy * 80 / boardRadius + 160;
        for ( int ring = 0; ring < ringCount; ring++ )
          {
            if ( ring % 2 == 0 )
              {
                Engine.graphics.setColor( 16711680 );
              }
            else
              {
                Engine.graphics.setColor( 16777215 );
              }
            Engine.graphics.fillArc( 120 + ring * step - 80, 160 + ring * step - 80, 2 * (80 - ring * step), 2 * (80 - ring * step), 0, 360 );
          }
        Engine.graphics.setColor( 0 );
        Engine.graphics.fillArc( px - 4, py - 4, 10, 10, 0, 360 );
      }
    
    private static void drawBoard( )
      {
        board.drawAnimation( );
        final ItemCursor anim;
        if ( (anim = board.animation).atEnd && anim.animation == 1 )
          {
            anim.reset( drillSheet, 0, 0 );
            if ( state == 0 )
              {
                openMessage( 0, 24 );
              }
          }
      }
    
    private static void drawTargetOutline( )
      {
        if ( activeTarget != null )
          {
            final int x = activeTarget.posX;
            final int y = activeTarget.posY;
            final int z = activeTarget.posZ;
            final int width = activeTarget.sizeY;
            final int depth = activeTarget.sizeX;
            RaceGame.drawQuad( targetColor, true, true, x - width / 2, y, z - depth / 2, x + width / 2, y, z - depth / 2, x + width / 2,
                0, z + depth / 2, x - width / 2, 0, z + depth / 2 );
            // The highlight colour is used for one drawn frame only.
            if ( highlightColor == targetColor )
              {
                targetColor = baseColor;
              }
          }
      }
    
    private static void prepareServe( final Racer racer )
      {
        Engine.removeObject( RaceGame.sprites, RaceGame.ballSprite );
        RaceGame.ballSprite.bounceCount = 0;
        racer.placeForServe( racer.serveRight, 0 );
        RaceGame.resetCamera( );
        RaceGame.ballSprite.setVectors( null, null, null );
        RaceGame.ballSprite.scored = false;
        flagHit = false;
      }
    
    private static int readShorts( final short[] out, final int count, final byte[] data, int offset )
      {
        for ( int k = 0; k < count; k++ )
          {
            out[ k ] = Engine.readShort( data, offset++ << 1 );
          }
        return offset;
      }
    
    private static int readTuning( final byte[] data, final int start )
      {
        tuningValues = new short[ 6 ];
        int offset = readShorts( tuningValues, 6, data, start );
        tuningValues[ 0 ] = ( short ) ( tuningValues[ 0 ] * 12 / 1000 );
        zoneRows = new short[ Engine.readShort( data, offset++ << 1 ) ][ 5 ];
        return readRows( data, offset, zoneRows );
      }
    
    private static int readRows( final byte[] data, int offset, final short[][] rows )
      {
        for ( int k = 0; k < rows.length; k++ )
          {
            offset = readShorts( rows[ k ], 5, data, offset );
          }
        return offset;
      }
    
    private static void loadTuningData( final int mode, final int level )
      {
        clearTables( );
        Engine.loadResources( "/s6", true );
        int textIndexEntry = -1;
        int textDataEntry = -1;
        int firstText = -1;
        switch ( mode )
          {
            case 0:
              {
                textDataEntry = 13;
                textIndexEntry = 14;
                firstText = 37;
                final byte[] data = Engine.loadEntry( 3, null );
                final byte[] index = Engine.loadEntry( 4, null );
                int offset = Engine.readShort( index, level << 1 );
                goalScore = Engine.readShort( data, offset++ << 1 );
                startBalls = Engine.readShort( data, offset++ << 1 );
                basePoints = Engine.readShort( data, offset++ << 1 );
                // One value in the mode 0 record is skipped.
                offset++ ;
                speedBonus = Engine.readShort( data, offset++ << 1 );
                boardRadius = Engine.readShort( data, offset++ << 1 );
                ringCount = Engine.readShort( data, offset++ << 1 );
                ringPoints = new short[ ringCount ];
                int pos = readShorts( ringPoints, ringCount, data, offset );
                flagDepth = Engine.readShort( data, pos++ << 1 );
                flagWidth = Engine.readShort( data, pos++ << 1 );
                boardRowCount = Engine.readShort( data, pos++ << 1 );
                boardPaths = new short[ boardRowCount ][ 6 ];
                flagPaths = new short[ boardRowCount ][ 6 ];
                for ( int row = 0; row < boardRowCount; row++ )
                  {
                    // Each board row holds 12 values: six for the board path, then six for the
                    // flag path.
                    for ( int col = 0; col < 12; col++ )
                      {
                        if ( col < 6 )
                          {
                            boardPaths[ row ][ col ] = Engine.readShort( data, pos++ << 1 );
                          }
                        else
                          {
                            flagPaths[ row ][ col - 6 ] = Engine.readShort( data, pos++ << 1 );
                          }
                      }
                  }
                break;
              }
            
            case 1:
              {
                textDataEntry = 15;
                textIndexEntry = 16;
                firstText = 41;
                final byte[] data = Engine.loadEntry( 5, null );
                final byte[] index = Engine.loadEntry( 6, null );
                int offset = Engine.readShort( index, level << 1 );
                unitCount = Engine.readShort( data, offset++ << 1 );
                unitWeight = Engine.readShort( data, offset++ << 1 );
                basePoints = Engine.readShort( data, offset++ << 1 );
                hardHitBonus = Engine.readShort( data, offset++ << 1 );
                timeBase = Engine.readShort( data, offset++ << 1 );
                timePenalty = Engine.readShort( data, offset++ << 1 );
                // One value is skipped; laneX follows, then the tuning block, then the unit mask
                // sizes and the spawn rows.
                offset++ ;
                laneX = new short[ 3 ];
                int pos = readTuning( data, readShorts( laneX, 3, data, offset ) );
                targetDepth = Engine.readShort( data, pos++ << 1 );
                targetWidth = Engine.readShort( data, pos++ << 1 );
                final short rows;
                spawnTable = new short[ rows = Engine.readShort( data, pos++ << 1 ) ][ 2 ];
                for ( int row = 0; row < rows; row++ )
                  {
                    pos = readShorts( spawnTable[ row ], 2, data, pos );
                  }
                break;
              }
            
            case 2:
            case 4:
              {
                final byte[] data;
                final byte[] index;
                if ( mode == 2 )
                  {
                    textDataEntry = 17;
                    textIndexEntry = 18;
                    firstText = 44;
                    data = Engine.loadEntry( 7, null );
                    index = Engine.loadEntry( 8, null );
                  }
                else
                  {
                    textDataEntry = 21;
                    textIndexEntry = 22;
                    firstText = 51;
                    data = Engine.loadEntry( 11, null );
                    index = Engine.loadEntry( 12, null );
                  }
                int offset = Engine.readShort( index, level << 1 );
                goalScore = Engine.readShort( data, offset++ << 1 );
                startBalls = Engine.readShort( data, offset++ << 1 );
                comboStep = Engine.readShort( data, offset++ << 1 );
                int pos = readTuning( data, offset );
                // Two values after the tuning block are skipped before the colours.
                pos++ ;
                pos++ ;
                // Colours are stored as one short per red, green and blue component.
                baseColor = ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff ) << 16 | ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff ) << 8
                    | ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff );
                // For example components 255, 128 and 0 give 0xFF8000; only the low 8 bits of each
                // short are kept.
                highlightColor = ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff ) << 16 | ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff ) << 8
                    | ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff );
                final short rows;
                targetRows = new short[ rows = Engine.readShort( data, pos++ << 1 ) ][ 5 ];
                for ( int row = 0; row < rows; row++ )
                  {
                    pos = readShorts( targetRows[ row ], 5, data, pos );
                  }
                break;
              }
            
            case 3:
              {
                textDataEntry = 19;
                textIndexEntry = 20;
                firstText = 47;
                final byte[] data = Engine.loadEntry( 9, null );
                final byte[] index = Engine.loadEntry( 10, null );
                int offset = Engine.readShort( index, level << 1 );
                // The mode 3 record skips its first and third values and keeps comboStep between
                // them.
                offset++ ;
                comboStep = Engine.readShort( data, offset++ << 1 );
                offset++ ;
                checkpointSize = new short[ 5 ];
                int pos = readShorts( checkpointSize, 5, data, offset );
                goalOpenColor = ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff ) << 16 | ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff ) << 8
                    | ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff );
                goalClosedColor = ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff ) << 16 | ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff ) << 8
                    | ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff );
                goalPos = new short[ 6 ];
                int next = readShorts( goalPos, 6, data, pos );
                final short stages;
                stageTable = new short[ stages = Engine.readShort( data, next++ << 1 ) ][ 2 ];
                stageZones = new short[ stages ][][];
                for ( int stage = 0; stage < stages; stage++ )
                  {
                    stageTable[ stage ][ 0 ] = Engine.readShort( data, next++ << 1 );
                    // Stage time limits are stored in milliseconds and kept in ticks; 30000
                    // becomes 360.
                    stageTable[ stage ][ 0 ] = ( short ) ( stageTable[ stage ][ 0 ] * 12 / 1000 );
                    stageTable[ stage ][ 1 ] = Engine.readShort( data, next++ << 1 );
                    final short cells = Engine.readShort( data, next++ << 1 );
                    stageZones[ stage ] = new short[ cells ][ 5 ];
                    next = readRows( data, next, stageZones[ stage ] );
                  }
                break;
              }
            
            default:
              break;
          }
        // The first level of each mode shows a run of intro texts.
        if ( level == 0 )
          {
            final byte[] data = Engine.loadEntry( textDataEntry, null );
            final byte[] index = Engine.loadEntry( textIndexEntry, null );
            int next = 0;
            final short count;
            // The page count is read at the start of the first text record; page ids are
            // consecutive from firstText, so 37 with count 3 gives 37, 38 and 39.
            introLines = new short[ count = Engine.readShort( data, Engine.readShort( index, 0 ) << 1 ) ];
            for ( int k = 0; k < count; k++ )
              {
                introLines[ k ] = ( short ) ( firstText + next++ );
              }
          }
        else
          {
            introLines = null;
          }
        Engine.releaseStream( );
        Engine.collectGarbage( );
      }
    
    private static void startMode( final int mode, final int level )
      {
        loadTuningData( mode, level );
        RaceGame.clearSprites( );
        Engine.releaseAllCached( );
        RaceGame.doubles = false;
        RaceGame.playerRacer = new Racer( Engine.currentTraining, true, true, 0 );
        if ( !Engine.careerMode )
          {
            // Outside career mode the racer gets fixed stats; in career mode it gets the player's
            // own stats.
            RaceGame.playerRacer.setStats( new int[] { 3, 3, 3, 4, 3 } );
          }
        else
          {
            RaceGame.playerRacer.setStats( Engine.customStats );
          }
        ( ( Sprite ) RaceGame.playerRacer ).bounceLoss = 90;
        Engine.insertObject( RaceGame.sprites, RaceGame.playerRacer );
        switch ( mode )
          {
            case 0:
              RaceGame.ballSprite = newBall( );
              Engine.insertObject( RaceGame.sprites, RaceGame.ballSprite );
              boardRow = 0;
              removeBoard( );
              placeBoard( createBoard( boardRow ) );
              removeFlag( );
              placeFlag( createFlag( boardRow ) );
              ballsLeft = startBalls;
              serveStep = 0;
              boardHits = 0;
              speedTotal = 0;
              // Mode 0 starts on board row 0 with startBalls serves and the player placed to
              // serve.
              RaceGame.playerRacer.placeForServe( RaceGame.playerRacer.serveRight, 0 );
              break;
            
            case 1:
              RaceGame.ballSprite = newBall( );
              Engine.insertObject( RaceGame.sprites, RaceGame.ballSprite );
              unitSprites = new Sprite[ 3 ];
              unitHits = new int[ 3 ];
              // One unit is spawned per spawn row, each from a random row; remainingUnits is then
              // set to the level's total.
              for ( int k = 0; k < spawnTable.length; k++ )
                {
                  final int randIdx = Engine.randomInt( 0, spawnTable.length - 1 );
                  addUnit( createUnit( randIdx ), randIdx, -1 );
                  remainingUnits--;
                }
              remainingUnits = unitCount;
              hardHits = 0;
              // Modes 1 and 2 start the player at (9085, 0, 30185); mode 4 starts it nearer, at z
              // 21500.
              RaceGame.playerRacer.setVectors( new int[] { 9085, 0, 30185 }, null, null );
              break;
            
            case 2:
            case 4:
              targetRow = 0;
              if ( mode == 4 )
                {
                  RaceGame.playerRacer.setVectors( new int[] { 9085, 0, 21500 }, null, null );
                }
              else
                {
                  RaceGame.playerRacer.setVectors( new int[] { 9085, 0, 30185 }, null, null );
                }
              RaceGame.ballSprite = newBall( );
              Engine.insertObject( RaceGame.sprites, RaceGame.ballSprite );
              removeTarget( );
              placeTarget( createTarget( targetRow ) );
              ballsLeft = startBalls;
              targetColor = baseColor;
              break;
            
            case 3:
              // Mode 3 switches to another track only when this level's track differs from the
              // loaded one.
              if ( levelCourts[ level ] != RaceGame.surface )
                {
                  RaceGame.surface = levelCourts[ level ];
                  RaceGame.courtImage = null;
                  RaceGame.loadCourt( RaceGame.surface, 3 );
                  RaceGame.netSheet.loadFrames( RaceGame.surface, 0, -1, -1 );
                  RaceGame.netSheet.setPalette( RaceGame.surface );
                }
              stageIndex = 0;
              timeoutCount = 0;
              elapsedTotal = 0;
              goalSprite = null;
              // stageStartTick -1 makes the first stage timer wait for a key press, and goalTick
              // -1 marks the goal as not yet reached.
              stageStartTick = -1;
              goalTick = -1;
              startStage( stageIndex, true );
              break;
            
            default:
              break;
          }
        RaceGame.resetCamera( );
        // Shared reset for all modes; hudVisible stays off until runLoadingStep turns it on.
        roundResult = -1;
        runScore = 0;
        comboCount = 0;
        launchTick = -1;
        penaltyCount = 0;
        hudVisible = false;
        startTick = Engine.frameTick;
      }
    
    private static void startStage( final int stage, final boolean placePlayer )
      {
        nextCheckpoint = 0;
        timeLimit = stageTable[ stage ][ 0 ];
        final short count;
        pathSprites = new Sprite[ count = stageTable[ stage ][ 1 ] ];
        // Engine.scratchD records the zone rows already used; filling it with -1 means no row
        // matches at first.
        final int[] used = Engine.scratchD;
        for ( int k = 0; k < used.length; k++ )
          {
            used[ k ] = -1;
          }
        lastUsedCell = -1;
        for ( int k = 0; k < count; k++ )
          {
            addCheckpoint( createCheckpoint( used ), k );
          }
        // pathSprites and the chosen rows are handed to Engine.insertionSort over indices 0 to
        // lastUsedCell.
        Engine.insertionSort( pathSprites, used, 0, lastUsedCell );
        // Any previous goal is released and removed from the racer's contacts before a new one is
        // made.
        if ( goalSprite != null )
          {
            Engine.releaseObject( goalSprite );
            Engine.removeObject( RaceGame.playerRacer.contacts, goalSprite );
            goalSprite.clearContacts( );
            goalSprite = null;
          }
        goalSprite = obtainActor( );
        goalSprite.kind = 14;
        goalSprite.posX = goalPos[ 0 ];
        goalSprite.posY = goalPos[ 1 ];
        goalSprite.posZ = goalPos[ 2 ];
        goalSprite.setMask( goalPos[ 4 ], goalPos[ 3 ], goalPos[ 5 ] );
        Engine.insertObject( RaceGame.sprites, goalSprite );
        Engine.insertObject( RaceGame.playerRacer.contacts, goalSprite );
        goalSprite.bounceLoss = 0;
        Engine.lockObject( goalSprite );
        RaceGame.resetCamera( );
        if ( placePlayer )
          {
            // With placePlayer the racer starts at the goal, stopped and with keys cleared.
            RaceGame.playerRacer.setVectors( new int[] { goalSprite.posX, goalSprite.posY, goalSprite.posZ }, null, null );
            RaceGame.playerRacer.resetAll( );
            Engine.clearKeys( );
          }
        checkpointsDone = false;
        onWrongCheckpoint = false;
        if ( stageStartTick != -1 )
          {
            elapsedTotal += Engine.frameTick - stageStartTick;
            stageStartTick = -1;
          }
      }
    
    private static void drawCheckpoints( )
      {
        final int length = pathSprites.length;
        for ( int k = nextCheckpoint; k < length; k++ )
          {
            final Sprite checkpoint = pathSprites[ k ];
            final int[] pos = checkpoint.screenPos;
            RaceGame.toScreenOffset( pos, checkpoint.posX, checkpoint.posY, checkpoint.posZ );
            drillSheet.drawFrame( Engine.graphics, 28, 0, pos[ 0 ], pos[ 1 ] );
            checkpoint.drawAnimation( );
            Engine.textFont.drawString( Engine.graphics, String.valueOf( k + 1 ), pos[ 0 ], pos[ 1 ] - 12, 33 );
          }
        if ( onWrongCheckpoint )
          {
            final Sprite checkpoint = pathSprites[ wrongCheckpoint ];
            drillSheet.drawFrame( Engine.graphics, 29, 0, checkpoint.screenPos[ 0 ], checkpoint.screenPos[ 1 ] );
          }
      }
    
    private static void drawGoal( )
      {
        final int color = checkpointsDone ? goalOpenColor : goalClosedColor;
        final int x = goalSprite.posX;
        final int y = goalSprite.posY;
        final int z = goalSprite.posZ;
        final int[] center = Engine.scratchA;
        final int[] corner = Engine.scratchB;
        RaceGame.toScreenOffset( center, x, y, z );
        RaceGame.toScreenOffset( corner, x - ( goalSprite.sizeY >> 1 ), y, z + ( goalSprite.sizeX >> 1 ) );
        // The corner lies half a size from the centre, so doubling the screen difference gives the
        // full width and height.
        final int w = center[ 0 ] - corner[ 0 ] << 1;
        final int h = corner[ 1 ] - center[ 1 ] << 1;
        Engine.fillBox( color, corner[ 0 ], corner[ 1 ] - h, w, h );
        int seconds;
        if ( stageStartTick == -1 )
          {
            // Before the timer starts the full limit is shown; 360 ticks give 30 + 1 = 31.
            seconds = timeLimit * 1000 / 12 / 1000 + 1;
          }
        else
          {
            // After the round ends, the countdown freezes at goalTick. The +1 shows "1" during
            // the last partial second instead of "0".
            seconds = (timeLimit - ((roundResult == -1 ? Engine.frameTick : goalTick) - stageStartTick)) * 1000 / 12 / 1000 + 1;
          }
        if ( seconds < 0 )
          {
            seconds = 0;
          }
        Engine.smallFont.drawString( Engine.graphics, String.valueOf( seconds ), center[ 0 ], center[ 1 ], 3 );
      }
    
    private static void removeCheckpoint( final int k )
      {
        if ( pathSprites[ k ] == null )
          {
            return;
          }
        final Sprite checkpoint = pathSprites[ k ];
        Engine.removeObject( RaceGame.sprites, checkpoint );
        Engine.removeObject( RaceGame.playerRacer.contacts, checkpoint );
        checkpoint.clearContacts( );
        Engine.releaseObject( checkpoint );
        pathSprites[ k ] = null;
        nextCheckpoint = k + 1;
      }
    
    private static Sprite createCheckpoint( final int[] used )
      {
        final Sprite checkpoint;
        ( checkpoint = obtainActor( ) ).setMask( checkpointSize[ 3 ], checkpointSize[ 2 ], checkpointSize[ 4 ] );
        final int[] pos = courtPoint;
        boolean unique = false;
        int row = -1;
        // Roll cells until one is found that no earlier checkpoint uses.
        while ( !unique )
          {
            unique = true;
            row = rollRow( pos, stageZones[ stageIndex ], false );
            for ( int k = 0; k <= lastUsedCell; k++ )
              {
                if ( used[ k ] == row )
                  {
                    unique = false;
                    break;
                  }
              }
          }
        used[ ++lastUsedCell ] = row;
        checkpoint.posX = pos[ 0 ];
        checkpoint.posY = pos[ 1 ];
        checkpoint.posZ = pos[ 2 ];
        checkpoint.kind = 11;
        checkpoint.bounceLoss = 10;
        return checkpoint;
      }
    
    private static void addCheckpoint( final Sprite checkpoint, final int k )
      {
        Engine.insertObject( RaceGame.sprites, checkpoint );
        Engine.insertObject( RaceGame.playerRacer.contacts, checkpoint );
        pathSprites[ k ] = checkpoint;
        Engine.lockObject( checkpoint );
      }
    
    /**
     * Clearing a unit also resets its hit count so the next unit starts fresh.
     */
    private static void removeUnit( final Sprite unit )
      {
        if ( unit == null )
          {
            return;
          }
        attachActor( unit, 0 );
        final int idx = Engine.indexOf( unitSprites, unit, 0 );
        unitSprites[ idx ] = null;
        unitHits[ idx ] = 0;
      }
    
    private static void addUnit( final Sprite unit, final int row, int index )
      {
        // A negative or taken index picks a random free unit; courtPoint briefly holds the free
        // indices, which fits because there are 3 slots.
        if ( index < 0 || unitSprites[ index ] != null )
          {
            int free = 0;
            for ( int k = 0; k < unitSprites.length; k++ )
              {
                if ( unitSprites[ k ] == null )
                  {
                    courtPoint[ free++ ] = k;
                  }
              }
            if ( free == 0 )
              {
                index = -1;
              }
            else
              {
                index = courtPoint[ Engine.randomInt( 0, free - 1 ) ];
              }
          }
        attachActor( unit, 1 );
        unitSprites[ index ] = unit;
        unitSprites[ index ].setPosX( laneX[ index ] );
        unitSprites[ index ].setPosY( 0 );
        // Slot x comes from laneX for that unit; the start depth comes from the spawn row.
        unitSprites[ index ].setPosZ( spawnTable[ row ][ 0 ] );
        unitHits[ index ] = 0;
      }
    
    private static Sprite createUnit( final int row )
      {
        final Sprite unit;
        ( unit = obtainActor( ) ).setMask( targetWidth, targetDepth, 32 );
        unit.kind = 3;
        unit.velZ = spawnTable[ row ][ 1 ];
        final ItemCursor anim;
        ( anim = Engine.getCachedCursor( ) ).reset( drillSheet, 6, -1 );
        unit.animation = anim;
        unit.bounceLoss = 90;
        return unit;
      }
    
    private static void removeTarget( )
      {
        if ( activeTarget == null )
          {
            return;
          }
        attachActor( activeTarget, 0 );
        activeTarget = null;
      }
    
    private static void placeTarget( final Sprite newTarget )
      {
        attachActor( newTarget, 1 );
        activeTarget = newTarget;
      }
    
    private static Sprite createTarget( final int row )
      {
        final short x1 = targetRows[ row ][ 0 ];
        final short z1 = targetRows[ row ][ 1 ];
        final short x2 = targetRows[ row ][ 2 ];
        final short z2 = targetRows[ row ][ 3 ];
        final Sprite card;
        ( card = obtainActor( ) ).kind = 2;
        card.setMask( z2 - z1, x2 - x1, 2 );
        card.bounceLoss = 40;
        card.setPosX( x2 - (x2 - x1) / 2 );
        card.setPosZ( z2 - (z2 - z1) / 2 );
        return card;
      }
    
    private static void removeBoard( )
      {
        if ( board == null )
          {
            return;
          }
        attachActor( board, 0 );
        board = null;
      }
    
    private static void placeBoard( final Sprite newBoard )
      {
        attachActor( newBoard, 1 );
        board = newBoard;
        comboCount = 0;
      }
    
    private static void removeFlag( )
      {
        if ( flagSprite == null )
          {
            return;
          }
        attachActor( flagSprite, 0 );
        flagSprite = null;
      }
    
    private static void placeFlag( final Sprite newFlag )
      {
        flagSprite = newFlag;
        if ( newFlag == null )
          {
            return;
          }
        attachActor( newFlag, 1 );
      }
    
    private static Sprite createFlag( final int row )
      {
        if ( gameMode == 0 && flagPaths[ row ][ 4 ] < 0 )
          {
            return null;
          }
        final ItemCursor anim;
        ( anim = Engine.getCachedCursor( ) ).reset( drillSheet, 3, 0 );
        final Sprite flag;
        ( flag = obtainActor( ) ).setMask( flagWidth, flagDepth, 16 );
        flag.kind = 5;
        flag.animation = anim;
        flag.bounceLoss = 90;
        flag.setPath( flagPaths[ row ][ 0 ], flagPaths[ row ][ 1 ], flagPaths[ row ][ 2 ], flagPaths[ row ][ 3 ], flagPaths[ row ][ 4 ], flagPaths[ row ][ 5 ] == 1 );
        return flag;
      }
    
    private static Sprite newBall( )
      {
        final Sprite ball;
        // A lead vehicle that has been out long enough is reused instead of allocating a new one.
        if ( RaceGame.ballSprite != null && RaceGame.ballSprite.kind == 6 && RaceGame.ballSprite.frames > 72 )
          {
            RaceGame.ballSprite.reset( );
            RaceGame.ballSprite.animation = null;
            ball = RaceGame.ballSprite;
          }
        else
          {
            ball = new Sprite( Engine.currentTraining, 6 );
          }
        return ball;
      }
    
    private static void pauseAnimations( )
      {
        switch ( gameMode )
          {
            case 0:
              if ( board != null )
                {
                  board.animation.paused = true;
                }
              if ( flagSprite != null )
                {
                  flagSprite.animation.paused = true;
                }
              RaceGame.markCursor.paused = true;
              break;
            
            case 1:
              for ( int k = 0; k < 3 && unitSprites != null; k++ )
                {
                  if ( unitSprites[ k ] != null )
                    {
                      unitSprites[ k ].animation.paused = true;
                    }
                }
              break;
            
            default:
              break;
          }
        if ( RaceGame.playerRacer != null )
          {
            RaceGame.playerRacer.bodyAnim.paused = true;
          }
      }
    
    private static void resumeAnimations( )
      {
        switch ( gameMode )
          {
            case 0:
              if ( board != null )
                {
                  board.animation.paused = false;
                }
              if ( flagSprite != null )
                {
                  flagSprite.animation.paused = false;
                }
              RaceGame.markCursor.paused = false;
              break;
            
            case 1:
              for ( int k = 0; k < 3 && unitSprites != null; k++ )
                {
                  if ( unitSprites[ k ] != null )
                    {
                      unitSprites[ k ].animation.paused = false;
                    }
                }
              break;
            
            default:
              break;
          }
        if ( RaceGame.playerRacer != null )
          {
            RaceGame.playerRacer.bodyAnim.paused = false;
          }
      }
    
    private static void showMessage( final String text, final int duration, final ItemList font, final int color, final int anchor,
            final int y, final int mode )
      {
        openMessage( 1, duration );
        messageText = text;
        messageStyle[ 0 ] = anchor;
        messageStyle[ 1 ] = y;
        messageStyle[ 2 ] = color;
        messageStyle[ 3 ] = mode;
        messageFont = font;
        messageClosing = false;
        if ( mode != 2 && mode != 3 )
          {
            font.wrapText( text, 232 );
            messageBox[ 0 ] = ItemList.lineCount * font.lineHeight( );
          }
        else
          {
            messageBox[ 0 ] = 29;
          }
        messageBox[ 1 ] = 16752128;
        messageBox[ 2 ] = 16777215;
        // The line count is cleared after use so the next wrapText starts from zero.
        ItemList.lineCount = 0;
      }
    
    private static void openMessage( final int type, final int duration )
      {
        messageState[ 0 ] = Engine.frameTick;
        messageState[ 1 ] = state;
        messageState[ 2 ] = duration;
        messageState[ 3 ] = type;
        messageText = null;
        messageClosing = true;
        if ( RaceGame.playerRacer != null )
          {
            if ( 2 != type )
              {
                RaceGame.playerRacer.setState( 7 );
                RaceGame.playerRacer.clearQueue( );
                RaceGame.playerRacer.chooseMove( 0, true );
                Engine.clearKeys( );
              }
            else
              {
                Engine.gamePaused = true;
                pauseAnimations( );
              }
          }
        if ( type == 0 )
          {
            leftKeyLabel = -1;
            rightKeyLabel = -1;
            softKeyStrip = false;
          }
        // Any message switches to state 2; the previous state is kept so closePauseMenu can
        // return to it.
        state = 2;
        Engine.redraw = true;
      }
    
    private int updateMessage( )
      {
        if ( messageState[ 2 ] >= 0 && Engine.frameTick - messageState[ 0 ] >= messageState[ 2 ] )
          {
            closePauseMenu( );
          }
        else
          {
            switch ( messageState[ 3 ] )
              {
                case 0:
                  if ( Engine.redraw )
                    {
                      drawTargetRings( );
                    }
                  break;
                
                case 1:
                  drawMessage( );
                  break;
                
                case 2:
                  {
                    final int screen;
                    if ( ( screen = updateMenuInput( ) ) != -1 )
                      {
                        return screen;
                      }
                    break;
                  }
                
                default:
                  break;
              }
          }
        return 36;
      }
    
    protected final void closePauseMenu( )
      {
        final int pausedTicks = Engine.frameTick - messageState[ 0 ];
        state = messageState[ 1 ];
        if ( launchTick != -1 )
          {
            launchTick += pausedTicks;
          }
        startTick += pausedTicks;
        // The round timer is shifted only while it is still running; once goalTick is set, the
        // finish time is already fixed.
        if ( stageStartTick != -1 && goalTick == -1 )
          {
            stageStartTick += pausedTicks;
          }
        messageClosing = true;
        softKeyStrip = false;
        // The soft keys are reset; the in-game left label comes back unless the message closed was
        // the win banner.
        rightKeyLabel = -1;
        // This compares references, so it matches only the exact String that getString returned for
        // the win text.
        if ( messageText != Engine.getString( 3, 16 ) )
          {
            leftKeyLabel = 31;
          }
        else
          {
            leftKeyLabel = -1;
          }
        Engine.gamePaused = false;
        resumeAnimations( );
        Engine.clearKeys( );
      }
    
    private void drawMessage( )
      {
        final int boxHeight = messageBox[ 0 ] + 6;
        final boolean shown = Engine.drawMessageBox( messageStyle[ 1 ] - (boxHeight >> 1), boxHeight, messageBox[ 2 ], messageBox[ 1 ], messageClosing );
        if ( ( messageState[ 2 ] < 0 || Engine.frameTick - messageState[ 0 ] <= messageState[ 2 ] ) && messageText != null && shown )
          {
            int x = 120;
            // Anchor bit 4 draws the text from x 2 instead of the centre.
            if ( ( messageStyle[ 0 ] & 4 ) != 0 )
              {
                x = 2;
              }
            if ( messageFont == Engine.textFont )
              {
                Engine.setBigFontSpacing( 2 );
              }
            messageFont.setPalette( messageStyle[ 2 ] );
            messageFont.wrapText( messageText, 236 );
            messageFont.drawString( Engine.graphics, messageText, x, messageStyle[ 1 ], messageStyle[ 0 ] );
            if ( messageFont == Engine.textFont )
              {
                Engine.setBigFontSpacing( 1 );
              }
          }
        switch ( messageStyle[ 3 ] )
          {
            // In mode 1, the confirm keys set introRequested, and the back key leaves for
            // reloading in state 4.
            case 1:
              if ( ( Engine.keyState & 0x14020 ) != 0 )
                {
                  introRequested = true;
                  closePauseMenu( );
                  break;
                }
              if ( ( Engine.keyState & 0x8000 ) != 0 )
                {
                  introRequested = false;
                  closePauseMenu( );
                  state = 4;
                }
              break;
            
            // Confirm turns the intro page and forces a redraw for it.
            case 2:
              if ( ( Engine.keyState & 0x14020 ) != 0 )
                {
                  nextIntroLine( );
                  Engine.redraw = true;
                  return;
                }
              break;
            
            // Mode 3 is set after the last intro page: the message closes, and if the intro came
            // from the prompt, state 4 rebuilds play through runLoadingStep.
            case 3:
              leftKeyLabel = 31;
              rightKeyLabel = -1;
              softKeyStrip = false;
              closePauseMenu( );
              if ( introRequested )
                {
                  introRequested = false;
                  state = 4;
                }
              break;
            
            default:
              break;
          }
        Engine.redraw = false;
      }
    
    private static void pauseDrill( )
      {
        openMessage( 2, -1 );
        RaceGame.showPauseMenu( );
        leftKeyLabel = -1;
        rightKeyLabel = -1;
        softKeyStrip = false;
      }
    
    private static Sprite createBoard( final int row )
      {
        final ItemCursor anim;
        ( anim = Engine.getCachedCursor( ) ).reset( drillSheet, 0, 0 );
        final Sprite card;
        ( card = obtainActor( ) ).kind = 4;
        card.animation = anim;
        card.bounceLoss = 90;
        card.setMask( boardRadius * 4, boardRadius * 2, 32 );
        card.setPath( boardPaths[ row ][ 0 ], boardPaths[ row ][ 1 ], boardPaths[ row ][ 2 ], boardPaths[ row ][ 3 ], boardPaths[ row ][ 4 ], boardPaths[ row ][ 5 ] == 1 );
        return card;
      }
    
    private static Sprite obtainActor( )
      {
        Sprite actor;
        if ( ( actor = ( Sprite ) Engine.findCached( 2 ) ) == null )
          {
            Engine.addToCache( actor = new Sprite( Engine.currentTraining, -1 ) );
          }
        actor.reset( );
        return actor;
      }
    
    private static void attachActor( final Sprite actor, final int mode )
      {
        if ( mode == 0 )
          {
            Engine.removeObject( RaceGame.sprites, actor );
            Engine.removeObject( RaceGame.ballSprite.contacts, actor );
            actor.clearContacts( );
            Engine.releaseObject( actor );
            Engine.releaseObject( actor.animation );
            return;
          }
        if ( mode == 1 )
          {
            Engine.insertObject( RaceGame.sprites, actor );
            Engine.insertObject( RaceGame.ballSprite.contacts, actor );
            Engine.lockObject( actor );
            Engine.lockObject( actor.animation );
          }
      }
  }
