public final class LevelScene extends RaceGame
  {
    private static int bonusDecayStep = 0;
    private static int bonusRemaining = 0;
    private static int focusIndex;
    private static int lastSlotIndex = -1;
    private static int nextCheckpoint = -1;
    private static int[] messageState = new int[ 4 ];
    private static String messageText;
    private static ItemList messageFont;
    private static int[] statusValues = new int[ 4 ];
    private static boolean messageVisible;
    private static int[] messageBounds = new int[ 3 ];
    private static int[] scratchPoint = new int[ 3 ];
    private static int hitIndex = 0;
    private static int markerX = -1;
    private static int markerY = -1;
    private static int introIndex;
    private static boolean pauseRequested;
    private static boolean tutorialPending;
    private static short[] introLines;
    private static boolean messagePending;
    private static int promptMode;
    private static int promptArg;
    private static ItemList hudImage;
    private static ItemCursor selectionSprite;
    public static byte currentLevel = -1;
    public static byte gameMode = -1;
    public static byte unlockedLevel;
    public static byte levelCount;
    private static int subState = -1;
    static int state = -1;
    private static int requestAction = -1;
    private static int pauseStartTick = -1;
    private static int scoreValue = 0;
    private static int startTick;
    private static int endTick;
    private static int roundStartTick;
    private static int pauseEndTick;
    private static int comboCount;
    private static int livesLeft;
    private static int pickupCount = 0;
    public static int runScore = 0;
    public static int finalScore = 0;
    private static int bestScoreCache = 0;
    private static boolean chainFlag;
    private static int cardPos;
    private static Sprite selectedCard;
    private static Sprite secondCard;
    private static int totalTimeAcc;
    private static int hitCount;
    private static int cycleIndex;
    private static int targetColor;
    private static Sprite activeTarget;
    private static Sprite[] slots;
    private static int[] slotCounters;
    private static int remainingUnits;
    private static int hitTotal;
    private static boolean waitingFlag;
    private static Sprite[] pathSprites;
    private static Sprite leadSprite;
    private static boolean arrivedFlag;
    private static int pathIndex;
    private static int phaseCount = 0;
    private static int elapsedTotal = 0;
    public static int tickCounter = 0;
    private static final int[] scratchPos3 = new int[ 2 ];
    private static final int[] scratchPos2 = new int[ 3 ];
    private static final int[] scratchVec = new int[ 4 ];
    public static byte[] savedUnlocks = new byte[ 5 ];
    public static int[] bestScores = new int[ 5 ];
    private static final byte[] keyLabels = { 31, 32, 33, 34, 35 };
    private static final byte[] iconTable = { 0, 0, 23, 1, -1, -1, -1, -1, -1, -1 };
    private static final byte[] modeMusic = { 1, 1, 2, 0, 0 };
    private static short goalScore;
    private static short timeLimit;
    private static short startLives;
    private static short basePoints;
    private static short comboStep;
    private static short[] tuningValues;
    private static short[][] zoneRows;
    private static short speedBonus;
    private static short arenaRadius;
    private static short flagWidth;
    private static short flagDepth;
    private static short sectorCount;
    private static short[] rangeTable;
    private static short targetRowCount;
    private static short[][] modelRows;
    private static short[][] callRows;
    private static short unitCount;
    private static short unitWeight;
    private static short bonusStep;
    private static short timeBase;
    private static short timePenalty;
    private static short[] slotOffsets;
    private static short targetWidth;
    private static short targetDepth;
    private static short[][] spawnTable;
    private static int baseColor;
    private static int highlightColor;
    private static short[][] routeTable;
    private static int colorA;
    private static int colorB;
    private static short[] checkpointSize;
    private static short[] goalPos;
    private static short[][] stageTable;
    private static short[][][] stagePaths;
    static boolean infoVisible;
    
    public LevelScene()
      {
        RaceGame.gameState = 16;
        RaceGame.surface = 1;
      }
    
    private static void clearCache()
      {
        tuningValues = null;
        zoneRows = null;
        rangeTable = null;
        modelRows = null;
        callRows = null;
        slotOffsets = null;
        spawnTable = null;
        routeTable = null;
        checkpointSize = null;
        goalPos = null;
        stageTable = null;
        stagePaths = null;
      }
    
    /**
     * Releases sheets, fonts and pooled actors and clears level tables; hudImage must be loaded
     * when this runs.
     */
    public static void resetLevel()
      {
        tickCounter = 0;
        RaceGame.releaseAssets( );
        ItemList.releaseAll( -1 );
        hudImage.release( false );
        hudImage = null;
        Engine.refreshMenus( );
        Engine.borderFrame.release( true );
        Engine.releaseStrings( 3 );
        RaceGame.playerRacer = null;
        RaceGame.ballSprite = null;
        selectionSprite = null;
        selectedCard = null;
        secondCard = null;
        activeTarget = null;
        slots = null;
        slotCounters = null;
        clearCache( );
        Engine.clearCache( );
        Engine.resetState( );
        Engine.collectGarbage( );
      }
    
    public final void onShot( final Racer car )
      {
        car.clearMove( );
        // Speed is taken from the lead vehicle's velocity magnitude and then feeds the scoring
        // thresholds.
        scoreValue = Sprite.magnitude( ( long ) ( ( Sprite ) RaceGame.ballSprite ).velX, ( long ) ( ( Sprite ) RaceGame.ballSprite ).velY,
            ( long ) ( ( Sprite ) RaceGame.ballSprite ).velZ, 12 );
      }
    
    public final void onBallBounce( final Sprite vehicle, final int type1, final int type2, final int z2 )
      {
        if ( state != 0 ) return;
        switch ( gameMode )
          {
            case 0:
              if ( vehicle.bounceCount == 2 && !vehicle.scored && !chainFlag )
                {
                  projectActor( scratchPos3, selectedCard );
                  Engine.addPopup( Engine.getString( 3, 13 ), Engine.smallFont, 1, scratchPos3[ 0 ], scratchPos3[ 1 ], 12, 0 );
                }
              break;
            
            case 2:
            case 4:
              if ( !vehicle.scored && vehicle.bounceCount == 2 )
                {
                  projectActor( scratchPos3, activeTarget );
                  Engine.addPopup( Engine.getString( 3, 13 ), Engine.smallFont, 1, scratchPos3[ 0 ], scratchPos3[ 1 ], 12, 0 );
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
        if ( loadStep( tickCounter ) == -1 )
          {
            state = 0;
            // Level 0 opens with the tutorial prompt on its first load only, because setStage
            // rearms it.
            if ( currentLevel == 0 && tutorialPending )
              {
                tutorialPending = false;
                promptMode = 5;
                promptArg = 6;
                messagePending = true;
                showMessage( Engine.getString( 3, 36 ), -1, Engine.bigFont, 0, 3, 160, 1 );
                messageBounds[ 1 ] = 8355711;
                startMode( gameMode, currentLevel );
              }
            else
              {
                promptMode = 31;
                promptArg = -1;
                messagePending = false;
                showMessage( new StringBuffer( ).append( Engine.getString( 3, 15 ) ).append( "  " ).append( currentLevel + 1 ).toString( ), 18, Engine.bigFont, 0, 3, 160, 0 );
                // Level 0 without a tutorial pending does not start the mode here; it is started
                // when the intro closes.
                if ( currentLevel != 0 )
                  {
                    startMode( gameMode, currentLevel );
                  }
                infoVisible = true;
              }
            
            selectionSprite = Engine.getCachedState( );
            Engine.lockObject( selectionSprite );
            if ( tuningValues != null )
              {
                // Stamps the launch point marker onto the track image once, so it costs nothing
                // per frame.
                RaceGame.projectPoint( scratchPos3, tuningValues[ 3 ], 0, tuningValues[ 5 ] );
                RaceGame.normalizeToMap( scratchPos3 );
                hudImage.drawFrame( RaceGame.courtImage.getGraphics( ), 4, 0, scratchPos3[ 0 ], scratchPos3[ 1 ] );
              }
            return -1;
          }
        tickCounter++ ;
        if ( hudImage == null )
          {
            loadStep( 17 );
          }
        
        if ( Engine.strings[ 3 ] == null )
          {
            loadStep( 19 );
          }
        
        if ( tickCounter == 3 )
          {
            Engine.startTime = System.currentTimeMillis( );
          }
        if ( Engine.redraw )
          {
            // iconTable holds two bytes per mode: frame, then sub-frame. A negative frame means no
            // icon.
            final byte n2 = iconTable[ gameMode << 1 ];
            final byte n3 = iconTable[ gameMode * 2 + 1 ];
            final String title = Engine.getString( 0, 20 );
            final String label = Engine.getString( 3, keyLabels[ gameMode ] );
            Engine.drawBackgroundScreen( title, -1, -1 );
            Engine.showMessage( label, true );
            if ( n2 >= 0 )
              {
                hudImage.drawFrame( Engine.graphics, n2, n3, 120, 176 + hudImage.getHeight( 0 ) );
              }
          }
        // Loading progress as a percentage of 22 steps, e.g. tickCounter 12 gives (11 * 100) / 22
        // = 50.
        return (tickCounter - 1) * 100 / 22;
      }
    
    public static void setStage( final byte level )
      {
        // Clamps the requested level to both the highest unlocked level and the last level.
        final byte maxLevel = ( byte ) Math.min( unlockedLevel, levelCount - 1 );
        if ( level > maxLevel )
          {
            currentLevel = maxLevel;
          }
        else
          {
            currentLevel = level;
          }
        pauseRequested = false;
        if ( currentLevel == 0 )
          {
            tutorialPending = true;
          }
      }
    
    private static void updateTurnState()
      {
        // Unlocks the next level only when the highest unlocked level is the one just finished.
        if ( unlockedLevel < levelCount && unlockedLevel == currentLevel )
          {
            unlockedLevel++ ;
          }
        // Unlock progress is kept per mode.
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
        if ( !Engine.hardMode )
          {
            if ( Engine.hasRecord( 7 + gameMode ) )
              Engine.accessRecord( false, 7 + gameMode );
            else
              bestScores = new int[ 5 ];
          }
        unlockedLevel = savedUnlocks[ gameMode ];
        Engine.isServing = true;
      }
    
    public static void resolveHit( final Sprite subject, final Sprite obj, final int vec[] )
      {
        if ( subject.kind == 6 )
          {
            switch ( obj.kind )
              {
                case 2:
                  subject.canBounce = false;
                  // Only a first-contact hit that is not already past phase 0 scores; later
                  // contacts just deactivate the vehicle.
                  if ( subject.hitCount <= 1 && subject.bounceCount <= 0 )
                    {
                      // Points grow with the combo: the row's base points plus comboCount *
                      // comboStep, e.g. 100 + 3 * 20 = 160.
                      final int points = routeTable[ cycleIndex ][ 4 ] + comboCount * comboStep;
                      runScore += points;
                      projectActor( scratchPos3, obj );
                      if ( comboCount > 0 )
                        {
                          Engine.addPopup( new StringBuffer( ).append( Engine.getString( 3, 11 ) ).append( " " )
                              .append( comboCount ).toString( ), Engine.smallFont, 0,
                                  scratchPos3[ 0 ], scratchPos3[ 1 ], 11, 0 );
                          Engine.addPopup( String.valueOf( points ), Engine.smallFont, 1,
                              scratchPos3[ 0 ], scratchPos3[ 1 ], 10, 8 );
                        }
                      else
                        {
                          Engine.addPopup( String.valueOf( points ), Engine.smallFont, 1,
                              scratchPos3[ 0 ], scratchPos3[ 1 ], 12, 0 );
                        }
                      comboCount++ ;
                      targetColor = highlightColor;
                      // The route rows are cycled through in order and wrap back to row 0.
                      if ( cycleIndex < routeTable.length - 1 )
                        {
                          cycleIndex++ ;
                        }
                      else
                        {
                          cycleIndex = 0;
                        }
                      subject.scored = true;
                      return;
                    }
                  return;
                
                case 3:
                  {
                    final int animId = obj.animation.animation;
                    if ( subject.hitCount <= 1 && subject.velZ <= 0 && animId != 7 && animId != 27 )
                      {
                        int streak = 0;
                        // The hit count is per slot; it resets when the slot is refilled or
                        // cleared.
                        for ( int idx = 0; idx < slots.length; idx++ )
                          {
                            if ( slots[ idx ] == obj )
                              {
                                slotCounters[ idx ]++ ;
                                streak = slotCounters[ idx ];
                                break;
                              }
                          }
                        
                        final ItemCursor a6 = obj.animation;
                        int gained = basePoints;
                        projectActor( scratchPos3, obj );
                        // Hits made at a speed of 18500 or more earn bonusStep on top and stop the
                        // unit at once.
                        if ( scoreValue >= 18500 )
                          {
                            gained += bonusStep;
                            hitTotal++ ;
                            switch ( streak )
                              {
                                case 1:
                                case 2:
                                  Engine.addPopup( Engine.getString( 3, 14 ), Engine.smallFont, 0, scratchPos3[ 0 ], scratchPos3[ 1 ], 10, 0 );
                                  Engine.addPopup( String.valueOf( gained ), Engine.smallFont, 1, scratchPos3[ 0 ], scratchPos3[ 1 ], 12, 8 );
                                  break;
                                
                                case 3:
                                  Engine.addPopup( String.valueOf( gained ), Engine.smallFont, 1, scratchPos3[ 0 ], scratchPos3[ 1 ], 12, 0 );
                                  break;
                                
                                default:
                                  break;
                              }
                            a6.reset( hudImage, 7, -1 );
                            obj.velZ = 0;
                          }
                        else
                          {
                            Engine.addPopup( String.valueOf( gained ), Engine.smallFont, 1, scratchPos3[ 0 ], scratchPos3[ 1 ], 12, 0 );
                          }
                        
                        runScore += gained;
                        // The unit is pushed back in proportion to speed, e.g. speed 20000 with
                        // unitWeight 50 moves it back by 1000.
                        final int drop = scoreValue * unitWeight / 1000;
                        obj.setPosZ( obj.posZ - drop );
                        
                        // A third hit on the same slot stops the unit regardless of speed.
                        if ( streak >= 3 )
                          {
                            a6.reset( hudImage, 7, -1 );
                            obj.velZ = 0;
                          }
                        
                        switch ( a6.animation )
                          {
                            case 5:
                              a6.reset( hudImage, 22, 0 );
                              break;
                            
                            case 22:
                              a6.reset( hudImage, 23, 0 );
                              break;
                            
                            default:
                              break;
                          }
                        
                        placeMarker( subject.screenPos[ 0 ], subject.screenPos[ 1 ] );
                        return;
                      }
                    subject.canBounce = false;
                    if ( subject.hitCount == 1 )
                      {
                        subject.hitCount = 0;
                      }
                    return;
                  }
                
                case 4:
                  {
                    subject.scored = true;
                    final long xc = vec[ 0 ] - obj.posX;
                    final long yc = vec[ 1 ] - arenaRadius;
                    final int rz;
                    // When the hit point lies outside the circle, it is scaled back onto the edge
                    // along the same direction before scoring.
                    if ( ( rz = Engine.integerSqrt( xc * xc + yc * yc, 13 ) ) > arenaRadius )
                      {
                        vec[ 0 ] = (int) (arenaRadius * xc / rz) + obj.posX;
                        vec[ 1 ] = (int) (arenaRadius * yc / rz) + arenaRadius;
                      }
                    // Ring index from the centre, e.g. radius 400 with 4 sectors gives rings 100
                    // wide, and a distance of 250 falls in ring 2.
                    hitIndex = rz / (arenaRadius / sectorCount);
                    // A distance exactly equal to the radius would give index sectorCount, so it
                    // is clamped to the outermost ring.
                    if ( hitIndex > sectorCount - 1 )
                      {
                        hitIndex = sectorCount - 1;
                      }
                    final short ch2 = rangeTable[ hitIndex ];
                    // Closer rings index earlier rangeTable entries; the shown ring number counts
                    // down from sectorCount, so the centre shows as its own text.
                    final int ch1 = basePoints + ch2;
                    obj.animation.reset( hudImage, 1, -1 );
                    scratchPoint[ 0 ] = vec[ 0 ];
                    scratchPoint[ 1 ] = vec[ 1 ];
                    scratchPoint[ 2 ] = vec[ 2 ];
                    runScore += ch1;
                    projectActor( scratchPos3, obj );
                    if ( hitIndex == 0 )
                      {
                        Engine.addPopup( Engine.getString( 3, 14 ), Engine.smallFont, 0, scratchPos3[ 0 ], scratchPos3[ 1 ], 13, 0 );
                      }
                    else
                      {
                        Engine.addPopup( new StringBuffer( ).append( Engine.getString( 3, 12 ) ).append( " " )
                            .append( sectorCount - hitIndex ).toString( ), Engine.smallFont, 0, scratchPos3[ 0 ], scratchPos3[ 1 ], 13, 0 );
                      }
                    Engine.addPopup( String.valueOf( ch1 ), Engine.smallFont, 1, scratchPos3[ 0 ], scratchPos3[ 1 ], 12, 8 );
                    final int x = obj.posX;
                    final int z = obj.posZ;
                    obj.setPath( x, z, x, z, 0, false );
                    placeMarker( subject.screenPos[ 0 ], subject.screenPos[ 1 ] );
                    hitCount++ ;
                    return;
                  }
                
                case 5:
                  if ( !subject.scored )
                    {
                      placeMarker( subject.screenPos[ 0 ], subject.screenPos[ 1 ] );
                      projectActor( scratchPos3, obj );
                      Engine.addPopup( Engine.getString( 3, 13 ), Engine.smallFont, 1, scratchPos3[ 0 ], scratchPos3[ 1 ], 12, 0 );
                      chainFlag = true;
                    }
                  break;
                
                default:
                  break;
              }
            return;
          }
        if ( subject.kind == 11 )
          {
            if ( obj.kind == 0 )
              {
                if ( roundStartTick == -1 )
                  {
                    return;
                  }
                final int hitSlot = Engine.indexOf( pathSprites, subject, 0 );
                projectActor( Engine.colors, subject );
                // Touching a checkpoint out of order does not clear it. The racer stops, a pickup
                // is counted, and further touches are ignored until the racer leaves it.
                if ( hitSlot != nextCheckpoint )
                  {
                    if ( waitingFlag )
                      {
                        return;
                      }
                    waitingFlag = true;
                    RaceGame.playerRacer.resetAll( );
                    Engine.clearKeys( );
                    focusIndex = hitSlot;
                    pickupCount++ ;
                    return;
                  }
                
                // Checkpoints are cleared strictly in order; clearing the last one marks the path
                // as finished, and the goal then accepts the racer.
                removeCheckpoint( hitSlot );
                if ( Engine.countNonNull( pathSprites ) == 0 )
                  {
                    arrivedFlag = true;
                    return;
                  }
              }
          }
        else if ( subject.kind == 14 && obj.kind == 0 && arrivedFlag )
          {
            // Reaching the goal advances to the next stage; after the final stage, the round is
            // won and its time is added.
            if ( pathIndex < stageTable.length - 1 )
              {
                spawnPath( ++pathIndex, false );
                return;
              }
            requestAction = 0;
            pauseEndTick = Engine.frameCounter2;
            elapsedTotal += Engine.frameCounter2 - roundStartTick;
          }
      }
    
    private static int loadStep( int i )
      {
        // Fewer than three sprite buffers means a fresh load, so the buffers are made and the
        // palette is reset outside challenge mode.
        if ( ItemList.bufferCount( ) < 3 )
          {
            ItemList.setBufferSizes( new int[]
              { 64, 32, 32 } );
            if ( !Engine.hardMode )
              {
                Engine.bestScore = 0;
              }
          }
        
        switch ( i )
          {
            case 3:
            case 21:
              break;
            
            case 5:
              RaceGame.allocArrays( );
              // Only mode 3 picks the track per level from modeMusic; the other modes use track 1.
              RaceGame.surface = gameMode == 3 ? ( int ) modeMusic[ currentLevel ] : 1;
              RaceGame.loadCourt( RaceGame.surface, 3 );
              break;
            
            case 7:
              RaceGame.playerSheets[ 0 ] = Engine.loadScreen( "/s1", true, 7, true );
              RaceGame.playerSheets[ 0 ].setPalette( RaceGame.loadPaletteFor( Engine.bestScore, RaceGame.surface ), -1, null );
              break;
            
            case 9:
              if ( gameMode != 3 )
                {
                  RaceGame.playerSheets[ 1 ] = Engine.loadScreen( "/s2", true, 0, true );
                  RaceGame.playerSheets[ 1 ].setPalette( RaceGame.loadPaletteFor( Engine.bestScore, RaceGame.surface ), -1, null );
                }
              break;
            
            case 11:
              if ( gameMode == 0 )
                {
                  RaceGame.meterSheet = Engine.loadScreen( "/s0", false, 2, true );
                }
              break;
            
            case 13:
              RaceGame.netSheet = Engine.loadScreen( "/s0", false, 3, true );
              RaceGame.netSheet.loadFrames( RaceGame.surface, 0, -1, -1 );
              RaceGame.netSheet.setPalette( RaceGame.surface );
              break;
            
            case 15:
              if ( gameMode != 3 )
                {
                  RaceGame.arrowSheet = Engine.loadScreen( "/s0", false, 4, true );
                  RaceGame.arrowSheet.loadFrames( 0, 0, -1, -1 );
                  RaceGame.arrowSheet.cacheFrames( );
                }
              break;
            
            case 17:
              if ( hudImage == null )
                {
                  hudImage = Engine.loadScreen( "/s6", true, 0, true );
                }
              break;
            
            case 19:
              if ( Engine.strings[ 3 ] == null )
                {
                  Engine.loadResources( "/s6", true );
                  Engine.loadStrings( 3, Engine.loadEntry( 1, ( byte[] ) null ), Engine.loadEntry( 2, ( byte[] ) null ) );
                  Engine.releaseStream( );
                }
              if ( Engine.strings[ 2 ] == null )
                {
                  Engine.loadResources( "/d1", false );
                  Engine.loadStrings( 2, Engine.loadEntry( 1, ( byte[] ) null ), Engine.loadEntry( 2, ( byte[] ) null ) );
                  Engine.releaseStream( );
                }
              break;
            
            default:
              Engine.collectGarbage( );
              break;
          }
        // Loading finishes once every step ran and the loading screen has shown for three seconds.
        if ( i > 22 && System.currentTimeMillis( ) - Engine.startTime > 3000L )
          {
            Engine.backdrop = null;
            RaceGame.playerSheets[ 0 ].finishLoading( 0 );
            if ( gameMode != 3 )
              {
                RaceGame.playerSheets[ 1 ].finishLoading( 0 );
              }
            RaceGame.netSheet.finishLoading( 0 );
            Engine.setDifficulty( 2 );
            hudImage.finishLoading( 1 );
            if ( gameMode == 0 )
              {
                RaceGame.meterSheet.finishLoading( 1 );
              }
            Engine.borderFrame.finishLoading( 1 );
            return -1;
          }
        i++ ;
        return i;
      }
    
    public final void onServe( )
      {
        RaceGame.playerRacer.hitServe( );
        RaceGame.ballSprite.clearBounceMark( );
        Engine.insertObject( RaceGame.sprites, RaceGame.ballSprite );
        subState = 2;
        scoreValue = Sprite.magnitude( ( long ) ( ( Sprite ) RaceGame.ballSprite ).velX, ( long ) ( ( Sprite ) RaceGame.ballSprite ).velY,
            ( long ) ( ( Sprite ) RaceGame.ballSprite ).velZ, 12 );
        // Adds the launch speed scaled by 36/10000, e.g. 20000 adds 72; the average per hit gives
        // the speed shown at the end.
        totalTimeAcc += (scoreValue * 36) / 10000;
        onShot( RaceGame.playerRacer );
        onBallLaunched( RaceGame.playerRacer );
      }
    
    public final void onBallLaunched( final Racer sprite )
      {
        RaceGame.updateBallTrajectory( );
        RaceGame.playerRacer.startChase( );
      }
    
    private static void refreshHud( )
      {
        if ( RaceGame.courtImage != null )
          {
            Engine.graphics.drawImage( RaceGame.courtImage, -RaceGame.cameraX, -RaceGame.cameraY, 0 );
          }
        if ( gameMode == 0 )
          {
            updateMenuButtonDraw( );
            if ( secondCard != null )
              {
                secondCard.drawAnimation( );
              }
          }
        else if ( gameMode == 1 )
          {
            for ( int i = 0; i < slots.length; i++ )
              {
                if ( slots[ i ] != null )
                  {
                    slots[ i ].drawAnimation( );
                  }
              }
          }
        if ( gameMode == 4 || gameMode == 2 )
          {
            drawTargetOutline( );
          }
        if ( gameMode != 3 )
          {
            // Draw order depends on the lead vehicle's depth, so it is drawn behind or in front of
            // the camera's layer.
            if ( RaceGame.ballSprite.posZ <= 18300 )
              {
                chooseCallout( );
                RaceGame.drawNet( );
              }
            else
              {
                RaceGame.drawNet( );
                chooseCallout( );
              }
            RaceGame.ballSprite.drawShadow( );
          }
        else
          {
            RaceGame.drawNet( );
            updateFrameDraw( );
            updateDragDraw( );
          }
        RaceGame.playerRacer.projectSelf( );
        RaceGame.playerRacer.drawSelf( );
        if ( infoVisible )
          {
            sendRewardPanelsDraw( );
          }
      }
    
    private static void swapCourse( )
      {
        final String msg = Engine.getString( 3, introLines[ 0 ] );
        showMessage( msg, 1000, Engine.bigFont, 0, 3, 160, 2 );
        messageBounds[ 1 ] = 0;
        introIndex = -1;
        updateRacerMarkers( );
      }
    
    private static void updateRacerMarkers( )
      {
        introIndex++ ;
        if ( introLines.length > introIndex )
          {
            messageText = Engine.getString( 3, introLines[ introIndex ] );
            Engine.bigFont.wrapText( messageText, 232 );
            // Sets the box height from the wrapped line count of this intro line.
            messageBounds[ 0 ] = ItemList.lineCount * Engine.bigFont.lineHeight( );
            messagePending = true;
            promptArg = -1;
            promptMode = 3;
            // The last intro line switches the soft keys to mode 4.
            if ( introLines.length - 1 == introIndex )
              {
                promptMode = 4;
                return;
              }
          }
        else
          {
            // After the last line, the message switches to mode 3, which closes it on the next
            // frame.
            statusValues[ 3 ] = 3;
          }
      }
    
    private static void chooseCallout( )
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
                // Vehicles are dropped from the sprite list after 72 ticks, i.e. 6 seconds.
                if ( s.frames > 72 )
                  {
                    Engine.removeObject( RaceGame.sprites, s );
                  }
              }
          }
      }
    
    public final int runFrame( )
      {
        int r = 36;
        // Number keys 8 and 9 end the round as won or lost.
        switch ( Engine.ballSpeed )
          {
            case 56:
              requestAction = 0;
              break;
            
            case 57:
              requestAction = 1;
              break;
            
            default:
              break;
          }
        switch ( state )
          {
            case 0:
              if ( !Engine.isServing )
                {
                  break;
                }
              if ( pauseRequested )
                {
                  promptMode = 3;
                  promptArg = -1;
                  messagePending = true;
                  swapCourse( );
                  break;
                }
              // A pending result ends the round: input stops, the final score is fixed, and the
              // count-up starts from it.
              if ( requestAction != -1 )
                {
                  RaceGame.playerRacer.react( -1, 0 );
                  RaceGame.playerRacer.resetAll( );
                  Engine.clearKeys( );
                  endTick = Engine.frameCounter2;
                  state = 3;
                  Engine.redraw = true;
                  finalScore = judgeFinish( );
                  bonusRemaining = finalScore;
                  bonusDecayStep = 200;
                  bestScoreCache = bestScores[ currentLevel ];
                  return 36;
                }
              RaceGame.updateSprites( );
              RaceGame.stepCamera( );
              
              switch ( gameMode )
                {
                  case 0:
                    requestEvent( );
                    break;
                  
                  case 1:
                    requestOvertake( );
                    break;
                  
                  case 2:
                  case 4:
                    requestBrake( );
                    break;
                  
                  case 3:
                    requestPass( );
                    break;
                  
                  default:
                    r = 5;
                    break;
                }
              if ( requestAction == 0 )
                {
                  showMessage( Engine.getString( 3, 16 ), 36, Engine.smallFont, 0, 3, 160, 0 );
                  RaceGame.playerRacer.resetAll( );
                  Engine.clearKeys( );
                }
              else if ( requestAction == 1 )
                {
                  showMessage( Engine.getString( 3, 26 ), 36, Engine.smallFont, 0, 3, 160, 0 );
                  RaceGame.playerRacer.resetAll( );
                  Engine.clearKeys( );
                }
              // The pause menu opens on key 0x10000 or when the engine reports an interruption.
              if ( ( Engine.keyState & 0x10000 ) == 0 && !Engine.isSoundOn( ) )
                {
                  break;
                }
              requestCollisionDraw( );
              break;
            
            case 2:
              if ( !RaceGame.isReadyForInput( ) )
                {
                  refreshHud( );
                }
              r = startRace( );
              break;
            
            case 3:
              // Challenge mode skips the result screen: it reports a win, ends the session, and
              // returns screen 23.
              if ( Engine.hardMode )
                {
                  if ( requestAction == 0 )
                    {
                      updateTurnState( );
                      Engine.applyItemUpgrade( gameMode, currentLevel );
                    }
                  Engine.finishLevel( true );
                  Engine.drainEnergy( 250 );
                  resetLevel( );
                  return 23;
                }
              if ( Engine.redraw && requestAction == 1 )
                {
                  final String line1 = Engine.getString( 3, 26 );
                  final String line2 = Engine.getString( 3, 27 );
                  Engine.drawBackgroundScreen( "", 6, 5 );
                  final int tw = Engine.bigFont.stringWidth( line1 );
                  Engine.drawFrame( 6052956, 240 - tw - 14 >> 1, 57, tw + 14, 26 );
                  Engine.bigFont.drawString( Engine.graphics, line1, 120, 67, 3 );
                  Engine.drawFrame( 6052956, 41, 156, 160, 40 );
                  Engine.smallFont.drawWrapped( Engine.graphics, line2, 121, 184, 3, 152 );
                }
              else if ( requestAction == 0 )
                {
                  startNewTurn( );
                }
              if ( ( Engine.keyState & 0x8000 ) != 0 )
                {
                  r = 8;
                  Engine.startGame( 29 );
                  if ( requestAction == 0 )
                    {
                      updateTurnState( );
                    }
                  if ( !Engine.hardMode )
                    {
                      Engine.accessRecord( true, 7 + gameMode );
                    }
                  resetLevel( );
                  break;
                }
              // Confirm after a win moves to the next level, or leaves after the last one; after a
              // loss, the same level restarts.
              if ( ( Engine.keyState & 0x14020 ) != 0 )
                {
                  r = 35;
                  if ( requestAction == 0 )
                    {
                      if ( currentLevel == levelCount - 1 )
                        {
                          r = 8;
                          Engine.startGame( 29 );
                          resetLevel( );
                        }
                      else
                        {
                          updateTurnState( );
                          setStage( ( byte ) ( currentLevel + 1 ) );
                        }
                    }
                  else if ( requestAction == 1 )
                    {
                      setStage( currentLevel );
                    }
                  if ( !Engine.hardMode )
                    {
                      Engine.accessRecord( true, 7 + gameMode );
                    }
                }
              break;
            
            case 4:
              if ( Engine.isServing )
                {
                  runLoadingStep( );
                }
              break;
            
            default:
              break;
          }
        
        if ( state == 0 || state == 4 )
          {
            refreshHud( );
            if ( selectionSprite != null
                && selectionSprite.sheet != null
                && !selectionSprite.atEnd )
              {
                selectionSprite.step( markerX, markerY );
              }
            Engine.updatePopups( );
          }
        
        if ( !Engine.isServing && state != 2 )
          {
            Engine.drawScrollLines( statusValues[ 1 ] - (messageBounds[ 0 ] >> 1), messageBounds[ 0 ], messageBounds[ 2 ], messageBounds[ 1 ], messageVisible );
          }
        
        if ( state != 3 )
          {
            if ( state != 2 && Engine.isServing && requestAction == -1 && infoVisible )
              {
                Engine.drawSoftKeys( promptArg, promptMode, messagePending );
              }
            else
              {
                if ( promptMode != 31 )
                  {
                    Engine.drawSoftKeys( promptArg, promptMode, messagePending );
                  }
              }
          }
        return r;
      }
    
    /**
     * Column 0 of each row is a weight, and the weights are added up until they reach a roll of
     * 1..100. For example, weights 30 and 70 with a roll of 45 pick row 1. The chosen row gives an
     * x and z range: a random point in that range, or its midpoint when rand is false.
     */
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
        if ( rand )
          {
            out[ 0 ] = Engine.randomInt( table[ index ][ 1 ], table[ index ][ 3 ] );
            out[ 1 ] = 0;
            out[ 2 ] = Engine.randomInt( table[ index ][ 2 ], table[ index ][ 4 ] );
          }
        else
          {
            // Addition binds before the shift, so this is the midpoint (min + max) / 2, e.g. 100
            // and 300 give 200.
            out[ 0 ] = table[ index ][ 1 ] + table[ index ][ 3 ] >> 1;
            out[ 1 ] = 0;
            out[ 2 ] = table[ index ][ 2 ] + table[ index ][ 4 ] >> 1;
          }
        return index;
      }
    
    private static void placeLeadRacer( final int pos[], final boolean flag )
      {
        RaceGame.ballSprite.setPosX( tuningValues[ 3 ] );
        RaceGame.ballSprite.setPosY( tuningValues[ 4 ] );
        RaceGame.ballSprite.setPosZ( tuningValues[ 5 ] );
        final int maxSpeed = Engine.randomInt( tuningValues[ 1 ], tuningValues[ 2 ] );
        RaceGame.ballSprite.velocityTo( scratchVec, pos, maxSpeed );
        ( ( Sprite ) RaceGame.ballSprite ).velX = scratchVec[ 0 ];
        ( ( Sprite ) RaceGame.ballSprite ).velY = scratchVec[ 1 ];
        ( ( Sprite ) RaceGame.ballSprite ).velZ = scratchVec[ 2 ];
        if ( flag )
          {
            RaceGame.playerRacer.react( -1, 0 );
            Engine.cacheRegistry.onBallLaunched( RaceGame.playerRacer );
            RaceGame.resetCamera( );
          }
        RaceGame.ballSprite.clearBounceMark( );
        ( ( Sprite ) RaceGame.ballSprite ).bounceCount = 0;
        ( ( Sprite ) RaceGame.ballSprite ).hitCount = 0;
        Engine.insertObject( RaceGame.sprites, RaceGame.ballSprite );
        // Marks the launch tick for the cooldown in requestBrake and requestOvertake.
        pauseStartTick = Engine.frameCounter2;
      }
    
    private static void setZones( final int n, final int n2, final int n3, final int n4 )
      {
        Engine.graphics.setColor( 10003877 );
        Engine.graphics.drawLine( n, n2, n + n3 - 1, n2 );
        Engine.graphics.drawLine( n, n2 + n4 - 1, n + n3 - 1, n2 + n4 - 1 );
        Engine.drawFrame( 1613039, n, n2 + 1, n3, n4 - 2 );
      }
    
    private static int drawRowsA( final int n, final int n2, final String s, final int n3, final String[] array,
            final int[] array2, final String[] array3, final int[] array4 )
      {
        final int n5 = Engine.smallFont.getHeight( 0 ) + 12;
        final int titleY = n + (n5 >> 1);
        setZones( 30, n, 180, n5 );
        Engine.smallFont.setPalette( n3 );
        Engine.smallFont.drawString( Engine.graphics, s, 120, titleY + 6, 3 );
        int n6 = n + n5;
        final int n7 = Engine.smallFont.getHeight( 0 ) - 1;
        Engine.drawFrame( 6052956, 30, n6, 180, (6 + n7) * array.length + 4 );
        for ( int i = 0; i < array.length; i++ )
          {
            final int leftWidth = Engine.smallFont.stringWidth( array[ i ] );
            final int rightWidth = Engine.smallFont.stringWidth( array3[ i ] );
            n6 += 6;
            final int n8 = n6 + (n7 >> 1);
            if ( rightWidth == 0 )
              {
                Engine.smallFont.setPalette( array2[ i ] );
                Engine.smallFont.drawString( Engine.graphics, array[ i ], 120, n8, 3 );
              }
            else
              {
                // Centres the left and right texts as a pair across the 240-pixel width, e.g.
                // widths 60 and 40 give left = 70.
                final int left = 240 - leftWidth - rightWidth >> 1;
                final int n9 = left + leftWidth + n2;
                Engine.smallFont.setPalette( array2[ i ] );
                Engine.smallFont.drawString( Engine.graphics, array[ i ], left, n8 + 6, 6 );
                Engine.smallFont.setPalette( array4[ i ] );
                Engine.smallFont.drawString( Engine.graphics, array3[ i ], n9, n8 + 6, 6 );
              }
            n6 = n8 + (n7 - (n7 >> 1));
          }
        return n6 + 4;
      }
    
    private static int drawRowsB( final int n, final int n2, final String s, final int n3, final String[] array,
            final int[] array2, final String[] array3, final int[] array4 )
      {
        final int n5 = Engine.smallFont.getHeight( 0 ) + 12;
        final int titleY = n + (n5 >> 1);
        setZones( 30, n, 180, n5 );
        Engine.smallFont.setPalette( n3 );
        Engine.smallFont.drawString( Engine.graphics, s, 120, titleY + 6, 3 );
        int n6 = n + n5;
        final int n7 = Engine.smallFont.getHeight( 0 ) - 1;
        Engine.drawFrame( 6052956, 30, n6, 180, (6 + n7) * array.length + 10 );
        for ( int i = 0; i < array.length; i++ )
          {
            final int leftWidth = Engine.smallFont.stringWidth( array[ i ] );
            final int rightWidth = Engine.smallFont.stringWidth( array3[ i ] );
            n6 += 6;
            final int n8 = n6 + (n7 >> 1);
            if ( rightWidth == 0 )
              {
                Engine.smallFont.setPalette( array2[ i ] );
                Engine.smallFont.drawString( Engine.graphics, array[ i ], 120, n8 + 6, 3 );
              }
            else
              {
                final int left = 240 - leftWidth - rightWidth >> 1;
                final int n9 = left + leftWidth + n2;
                Engine.smallFont.setPalette( array2[ i ] );
                Engine.smallFont.drawString( Engine.graphics, array[ i ], left, n8 + 12, 6 );
                Engine.smallFont.setPalette( array4[ i ] );
                Engine.smallFont.drawString( Engine.graphics, array3[ i ], n9, n8 + 10, 6 );
              }
            n6 = n8 + (n7 - (n7 >> 1));
          }
        return n6 + 4;
      }
    
    /**
     * Each call removes three decay steps from the remaining count-up amount and snaps to 0 once
     * less than three steps are left. For example, 1000 with step 200 goes 400, then 0 on the next
     * call.
     */
    private static int addStepScore( )
      {
        if ( bonusRemaining < bonusDecayStep * 3 )
          {
            bonusRemaining = 0;
          }
        else
          {
            bonusRemaining -= bonusDecayStep * 3;
          }
        return bonusRemaining;
      }
    
    private static int judgeFinish( )
      {
        switch ( gameMode )
          {
            case 0:
              {
                int rz;
                if ( hitCount == 0 )
                  {
                    rz = 0;
                  }
                else
                  {
                    // Speed bonus = average speed per hit * speedBonus; it is 0 when there were no
                    // hits, avoiding a divide by zero.
                    rz = totalTimeAcc / hitCount * speedBonus;
                  }
                return runScore + rz;
              }
            
            case 1:
              {
                // Ticks run at 12 per second, so elapsed ticks * 1000 / 12 / 1000 gives whole
                // seconds, e.g. 360 ticks gives 30 s.
                final int seconds = (endTick - startTick) * 1000 / 12 / 1000;
                int rz;
                // The time bonus shrinks by timePenalty per second and is floored at 0, e.g.
                // timeBase 500, timePenalty 10, 30 s gives 200.
                if ( (rz = timeBase - timePenalty * seconds) < 0 )
                  {
                    rz = 0;
                  }
                return runScore + rz;
              }
            
            default:
              return 0;
          }
      }
    
    private static void startNewTurn( )
      {
        int n7 = 100;
        int n6 = 156;
        final String unk = Engine.getString( 3, 16 );
        final String mother = Engine.getString( 3, 17 );
        final String cow = Engine.getString( 3, 15 );
        final String hey = Engine.getString( 3, 22 );
        if ( Engine.redraw )
          {
            Engine.drawBackgroundScreen( unk, 2, 10 );
          }
        switch ( gameMode )
          {
            case 0:
              {
                final int gg = drawRowsA( 56, 4, Engine.getString( 3, 20 ), 0, new String[]
                    { String.valueOf( runScore ) },
                        new int[]
                          { 1 }, new String[]
                          { hey }, new int[]
                          { 0 } );
                int avgSpeed;
                if ( hitCount == 0 )
                  {
                    avgSpeed = 0;
                  }
                else
                  {
                    avgSpeed = totalTimeAcc / hitCount;
                  }
                final int speedPoints = avgSpeed * speedBonus;
                final int speedRows = drawRowsA( gg + 4, 4, Engine.getString( 3, 24 ), 0, new String[]
                    { new StringBuffer( ).append( avgSpeed ).append( "" ).toString( ),
                      new StringBuffer( ).append( "+" ).append( speedPoints ).toString( ) },
                        new int[]
                          { 1, 1 }, new String[]
                          { Engine.flags[ 4 ] == 1 ? Engine.getString( 3, 21 ) : "MPH", hey }, new int[]
                          { 0, 0 } );
                // The shown total counts up toward finalScore as addStepScore drains
                // bonusRemaining on each redraw.
                drawRowsA( speedRows + 4, 4, Engine.getString( 3, 19 ), 0, new String[]
                    { String.valueOf( finalScore - addStepScore( ) ) },
                        new int[]
                          { 1 }, new String[]
                          { hey }, new int[]
                          { 0 } );
                n6 = 206;
                n7 = 70;
                break;
              }
            
            case 1:
              {
                final int vv = drawRowsA( 56, 4, Engine.getString( 3, 20 ), 0, new String[]
                    { new StringBuffer( ).append( runScore ).append( "" ).toString( ) },
                        new int[]
                          { 1 }, new String[]
                          { hey }, new int[]
                          { 0 } );
                final int e = ( endTick - startTick ) * 1000 / 12 / 1000;
                int bonus;
                if ( (bonus = timeBase - timePenalty * e) < 0 )
                  {
                    bonus = 0;
                  }
                final String min = Engine.padNumber( e / 60, 2 );
                final String sec = Engine.padNumber( e % 60, 2 );
                
                final int n10 = drawRowsB( vv + 4, 4, Engine.getString( 3, 23 ), 0, new String[]
                    { new StringBuffer( ).append( min )
                          .append( " : " ).toString( ),
                      new StringBuffer( ).append( "+" ).append( bonus ).toString( ) },
                        new int[]
                          { 1, 1 }, new String[]
                          { sec, hey }, new int[]
                          { 1, 0 } );
                drawRowsB( n10 + 4, 4, Engine.getString( 3, 19 ), 0, new String[]
                    { String.valueOf( finalScore - addStepScore( ) ) },
                        new int[]
                          { 1 }, new String[]
                          { hey }, new int[]
                          { 1 } );
                n6 = 206;
                n7 = 60;
                break;
              }
            
            case 2:
            case 4:
              {
                final String s5 = Engine.getString( 3, 18 );
                final int tw = Engine.bigFont.stringWidth( s5 );
                Engine.drawFrame( 6052956, 240 - tw - 14 >> 1, 116, tw + 14, 25 );
                Engine.bigFont.drawString( Engine.graphics, s5, 120, 125, 3 );
                finalScore = runScore + 0;
                if ( finalScore < 0 )
                  {
                    finalScore = 0;
                  }
                break;
              }
            
            case 3:
              {
                // Each pickup costs 3 penalty seconds.
                final int n14 = pickupCount * 3;
                final String s7 = Engine.getString( 3, 58 );
                final String s8 = Engine.getString( 3, 61 );
                final String s9 = Engine.getString( 3, 59 );
                String s10 = Engine.getString( 3, 56 );
                if ( n14 == 1 )
                  {
                    s10 = Engine.getString( 3, 57 );
                  }
                else
                  {
                    if ( n14 == 0 )
                      {
                        s10 = Engine.getString( 3, 55 );
                      }
                  }
                final int timeRows = drawRowsB( 56, 4, s7, 0, new String[]
                    { toIndex( elapsedTotal ) },
                        new int[]
                          { 1 }, new String[]
                          { "" }, new int[]
                          { 0 } );
                final int penaltyRows = drawRowsB( timeRows + 4, 4, s8, 0, new String[]
                    { String.valueOf( pickupCount ), new StringBuffer( ).append( "+" ).append( n14 ).toString( ) },
                        new int[]
                          { 1, 1 }, new String[]
                          { "", s10 }, new int[]
                          { 0, 0 } );
                // Penalty seconds are turned back into ticks (n14 * 12) so they can be added to
                // elapsedTotal.
                drawRowsB( penaltyRows + 4, 4, s9, 0, new String[]
                    { toIndex( elapsedTotal + n14 * 1000 * 12 / 1000 ) },
                        new int[]
                          { 1 }, new String[]
                          { "" }, new int[]
                          { 1 } );
                // Mode 3 scores lower times higher: 120000 minus total ticks, where each penalty
                // second adds 12 ticks.
                finalScore = 120000 - (elapsedTotal + n14 * 1000 * 12 / 1000);
                n6 = 206;
                n7 = 60;
                break;
              }
            
            default:
              break;
          }
        // The best score for the level is updated before the panel decides which value to display.
        bestScores[ currentLevel ] = Math.max( bestScores[ currentLevel ], finalScore );
        String extraLabel = null;
        String extraText = null;
        String title;
        String text;
        // Finishing the newest unlocked level shows the next level's 1-based number, which is
        // unlockedLevel + 2.
        if ( unlockedLevel < 4 && currentLevel == unlockedLevel )
          {
            title = new StringBuffer( ).append( cow ).append( " " ).append( unlockedLevel + 2 ).toString( );
            text = mother;
          }
        else if ( gameMode == 3 )
          {
            title = Engine.getString( 3, 60 );
            text = toIndex( 120000 - bestScores[ currentLevel ] );
          }
        else
          {
            title = Engine.getString( 3, 54 );
            // While the count-up is still running, the best score from before this round is shown.
            text = String.valueOf( bonusRemaining > 0 ? bestScoreCache : bestScores[ currentLevel ] );
          }
        if ( gameMode == 2 || gameMode == 4 )
          {
            extraLabel = Engine.getString( 3, 19 );
            extraText = String.valueOf( finalScore );
          }
        int n18 = 10003877;
        
        // The frame blinks while a new best score is shown.
        if ( bonusRemaining <= 0 && Engine.frameCounter2 % 2 == 0 && bestScoreCache < finalScore )
          {
            n18 = 16773120;
          }
       
        if ( gameMode != 3 && gameMode != 1 )
          {
            Engine.drawFrame( n18, 15, n6 - 1, 210, n7 + 2 );
            Engine.drawFrame( 6052956, 16, n6, 208, n7 );
          }
        else
          {
            Engine.drawFrame( n18, 15, n6 - 1 + 8, 210, n7 + 2 );
            Engine.drawFrame( 6052956, 16, n6 + 8, 208, n7 );
          }
        if ( extraLabel == null )
          {
            int n19;
            if ( gameMode != 3 && gameMode != 1 )
              {
                n19 = 0;
              }
            else
              {
                n19 = 6;
              }
            Engine.smallFont.setPalette( 1 );
            Engine.smallFont.drawString( Engine.graphics, text, 120, n6 + n19 + n7 / 2 + 3 + 3, 17 );
            Engine.smallFont.setPalette( 0 );
            Engine.smallFont.drawString( Engine.graphics, title, 120, n6 + n19 + n7 / 2 - 3 + 3, 33 );
          }
        else
          {
            Engine.smallFont.setPalette( 1 );
            Engine.smallFont.drawString( Engine.graphics, text, 120, n6 + n7 * 3 / 4 + 3 + 1 + 3, 17 );
            Engine.smallFont.drawString( Engine.graphics, extraText, 120, n6 + n7 / 4 + 3 + 6, 17 );
            Engine.smallFont.setPalette( 0 );
            Engine.smallFont.drawString( Engine.graphics, title, 120, n6 + n7 * 3 / 4 - 3 + 1 + 6, 33 );
            Engine.smallFont.drawString( Engine.graphics, extraLabel, 120, n6 + n7 / 4 - 3 + 7, 33 );
            Engine.graphics.setColor( 10003877 );
            Engine.graphics.drawLine( 52, n6 + n7 / 2, 188, n6 + n7 / 2 );
          }
        Engine.redraw = false;
      }
    
    /**
     * Formats a tick count as "MM : SS", e.g. 900 ticks gives 75 s, shown as "01 : 15".
     */
    private static String toIndex( final int i )
      {
        final int n = i * 1000 / 12 / 1000;
        return new StringBuffer( ).append( Engine.padNumber( n / 60, 2 ) ).append( " : " ).append( Engine.padNumber( n % 60, 2 ) ).toString( );
      }
    
    private static void requestPass( )
      {
        // The mode 3 round timer starts only on the first key press; until then, only steering
        // runs.
        if ( roundStartTick == -1 )
          if ( Engine.keyState == 0 )
            {
              applyPause( false );
              return;
            }
          else
            roundStartTick = Engine.frameCounter2;
        final int n = timeLimit - (Engine.frameCounter2 - roundStartTick);
        if ( n > 0 )
          {
            applyPause( false );
          }
        else
          {
            // When time runs out, every checkpoint not yet reached is cleared and the same stage
            // is respawned. The fourth timeout loses the round.
            for ( int i = nextCheckpoint; i < pathSprites.length; i++ )
              {
                removeCheckpoint( i );
              }
            spawnPath( pathIndex, true );
            final String elp = Engine.getString( 3, 28 );
            // The timeout text is shown for the first three timeouts only.
            if ( phaseCount <= 2 )
              {
                showMessage( elp, 36, Engine.smallFont, 0, 3, 160, 0 );
              }
            phaseCount++ ;
            if ( phaseCount > 3 )
              {
                requestAction = 1;
              }
          }
        // waitingFlag clears once the racer is no longer near the checkpoint it touched out of
        // order.
        if ( waitingFlag && focusIndex >= 0 )
          if ( !RaceGame.playerRacer.intersects( null, 1, pathSprites[ focusIndex ].posX, pathSprites[ focusIndex ].posY, pathSprites[ focusIndex ].posZ,
              ( ( Sprite ) pathSprites[ focusIndex ] ).sizeX, ( ( Sprite ) pathSprites[ focusIndex ] ).sizeY ) )
            {
              waitingFlag = false;
              comboCount = 0;
              focusIndex = -1;
            }
      }
    
    private static void requestBrake( )
      {
        // After a launch, the player steers or chases until tuningValues[0] ticks have passed,
        // before another launch.
        if ( pauseStartTick != -1 && Engine.frameCounter2 - pauseStartTick < tuningValues[ 0 ] )
          {
            applyPause( true );
            return;
          }
        
        // Out of lives: the round is won only if runScore reached goalScore.
        if ( livesLeft <= 0 )
          {
            if ( runScore < goalScore )
              {
                requestAction = 1;
                return;
              }
            requestAction = 0;
            return;
          }
        
        // A scored lead vehicle moves the target on to the next route row before the relaunch.
        if ( RaceGame.ballSprite.scored )
          {
            stepCountdown( );
            setCard( pickCard( cycleIndex ) );
          }
        
        RaceGame.ballSprite = newLeadRacer( );
        Engine.insertObject( RaceGame.ballSprite.contacts, activeTarget );
        rollRow( scratchPos2, zoneRows, true );
        placeLeadRacer( scratchPos2, true );
        livesLeft--;
      }
    
    private static void requestEvent( )
      {
        switch ( subState )
          {
            case 0:
              prepareThrow( RaceGame.playerRacer );
              subState = 1;
              return;
            
            case 1:
              RaceGame.handleServeInput( );
              return;
            
            case 2:
              if ( ( ( Sprite ) RaceGame.ballSprite ).bounceCount >= 4 )
                {
                  if ( RaceGame.ballSprite.scored )
                    {
                      // After a scoring throw, the next card row is loaded and the player switches
                      // sides.
                      cardPos++ ;
                      RaceGame.playerRacer.serveRight = !RaceGame.playerRacer.serveRight;
                      clearSelectedCard( );
                      setSelectedCard( createCard( cardPos ) );
                      clearSecondCard( );
                      setThirdCard( flagIndex( cardPos ) );
                    }
                  
                  // One life is used per throw; running out decides win or loss against goalScore.
                  if ( --livesLeft <= 0 )
                    {
                      if ( runScore < goalScore )
                        {
                          requestAction = 1;
                          return;
                        }
                      requestAction = 0;
                      return;
                    }
                  subState = 0;
                  return;
                }
              applyPause( false );
              break;
            
            default:
              break;
          }
      }
    
    private static void requestOvertake( )
      {
        for ( int i = 0; i < slots.length; i++ )
          {
            if ( slots[ i ] != null )
              {
                final ItemCursor a6;
                if ( (a6 = slots[ i ].animation).atEnd )
                  {
                    switch ( a6.animation )
                      {
                        case 6:
                          a6.reset( hudImage, 5, 0 );
                          break;
                        
                        case 7:
                          // A unit that finished animation 7 short of 18300 counts as cleared.
                          // Another unit is spawned while more remain than are on screen.
                          if ( requestAction == -1 && slots[ i ].posZ < 18300 )
                            {
                              removeSlot( slots[ i ] );
                              remainingUnits--;
                              if ( remainingUnits <= 0 )
                                {
                                  requestAction = 0;
                                  break;
                                }
                              if ( remainingUnits > Engine.countNonNull( slots ) )
                                {
                                  final int randIdx = Engine.randomInt( 0, spawnTable.length - 1 );
                                  addSlot( createSlotSprite( randIdx ), randIdx, -1 );
                                }
                              break;
                            }
                          // A unit that finished animation 7 at or past 18300 is moved to x 9085
                          // and plays 27. When 27 ends, the round is lost.
                          if ( slots[ i ].posZ >= 18300 )
                            {
                              slots[ i ].setPosX( 9085 );
                              a6.reset( hudImage, 27, -1 );
                              break;
                            }
                          removeSlot( slots[ i ] );
                          break;
                        
                        case 26:
                          a6.reset( hudImage, 7, -1 );
                          ( ( Sprite ) slots[ i ] ).velZ = 0;
                          break;
                        
                        case 27:
                          removeSlot( slots[ i ] );
                          requestAction = 1;
                          break;
                        
                        default:
                          break;
                      }
                  }
                else
                  {
                    // A moving unit that reaches depth 18300 is stopped and switched to animation
                    // 26; the case for 26 then moves it to 7.
                    if ( slots[ i ].posZ >= 18300 && ( ( Sprite ) slots[ i ] ).velZ != 0 )
                      {
                        a6.reset( hudImage, 26, -1 );
                        ( ( Sprite ) slots[ i ] ).velZ = 0;
                      }
                    else
                      {
                        // Halves a unit's speed on the tick it first crosses depth 15100.
                        if ( slots[ i ].posZ >= 15100 && slots[ i ].prevZ < 15100 )
                          {
                            ( ( Sprite ) slots[ i ] ).velZ = ( ( Sprite ) slots[ i ] ).velZ >> 1;
                          }
                      }
                  }
              }
          }
        
        if ( pauseStartTick != -1 && Engine.frameCounter2 - pauseStartTick < tuningValues[ 0 ] )
          {
            applyPause( true );
            return;
          }
       
        RaceGame.ballSprite = newLeadRacer( );
        for ( int i = 0; i < slots.length; i++ )
          {
            if ( slots[ i ] != null )
              {
                Engine.insertObject( RaceGame.ballSprite.contacts, slots[ i ] );
              }
          }
        
        rollRow( scratchPos2, zoneRows, true );
        placeLeadRacer( scratchPos2, true );
      }
    
    private static void applyPause( final boolean flag )
      {
        if ( flag )
          {
            if ( RaceGame.playerRacer.state == 6 && (RaceGame.playerRacer.strokePhase == 1 || RaceGame.playerRacer.strokePhase == 2) )
              {
                RaceGame.playerRacer.setAimKey( RaceGame.pollPlayerKey( ) );
              }
            else
              if ( RaceGame.playerRacer.state == 4 )
                {
                  RaceGame.playerRacer.pressTick = RaceGame.playerRacer.hitTick;
                  RaceGame.playerRacer.applyTimingToBall( );
                }
              else
                {
                  RaceGame.playerRacer.chooseMove( RaceGame.pollDirectionKey( ), false );
                  if ( gameMode == 4 && RaceGame.playerRacer.posZ >= 21500 )
                    {
                      RaceGame.playerRacer.setPosZ( 21500 );
                    }
                }
            if ( ( ( Sprite ) RaceGame.ballSprite ).velZ != 0 )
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
    
    private static void sendRewardPanelsDraw( )
      {
        if ( state == 0 )
          {
            switch ( gameMode )
              {
                case 0:
                case 2:
                case 4:
                  {
                    Engine.drawFrame( 16777215, 1, 2, 238, 25 );
                    Engine.drawFrame( 6052956, 2, 3, 236, 23 );
                    String text = Engine.getString( 3, 7 );
                    if ( livesLeft > 1 )
                      {
                        text = Engine.getString( 3, 6 );
                      }
                    else
                      {
                        if ( livesLeft == 0 )
                          {
                            text = Engine.getString( 3, 5 );
                          }
                      }
                    
                    final String simpleRemain = String.valueOf( runScore );
                    final String maxRemain = new StringBuffer( ).append( "/" ).append( goalScore ).toString( );
                    Engine.bigFont.drawString( Engine.graphics, simpleRemain, 4, 17, 6 );
                    Engine.bigFont.setPalette( 1 );
                    final int remaining = 4 + Engine.bigFont.stringWidth( simpleRemain ) + 1;
                    Engine.bigFont.drawString( Engine.graphics, maxRemain, remaining, 17, 6 );
                    final int headerTextX = 236 - Engine.bigFont.stringWidth( text ) - 1 - 4;
                    Engine.bigFont.drawString( Engine.graphics, text, 236, 12, 10 );
                    Engine.bigFont.setPalette( 0 );
                    Engine.bigFont.drawString( Engine.graphics, String.valueOf( livesLeft ), headerTextX, 17, 10 );
                    // The label on the right is chosen by lives: one text for more than one,
                    // another for exactly one, and a third for none.
                    return;
                  }
                
                case 1:
                  {
                    int someInfo = 10;
                    if ( remainingUnits > 1 )
                      {
                        someInfo = 9;
                      }
                    else
                      {
                        if ( remainingUnits == 0 )
                          {
                            someInfo = 8;
                          }
                      }
                    final String iterm = new StringBuffer( ).append( remainingUnits ).append( " " ).append( Engine.getString( 3, someInfo ) ).toString( );
                    final int iterm3 = Engine.bigFont.stringWidth( iterm ) + 2 + 2;
                    final int panelX = 240 - iterm3 >> 1;
                    Engine.drawFrame( 16777215, panelX, 2, iterm3, 25 );
                    Engine.drawFrame( 6052956, panelX + 1, 3, iterm3 - 2, 23 );
                    Engine.bigFont.setPalette( 1 );
                    Engine.bigFont.drawString( Engine.graphics, new String( new StringBuffer( ).append( remainingUnits ).append( " " ).toString( ) ), 90, 17, 3 );
                    Engine.bigFont.drawString( Engine.graphics, Engine.getString( 3, someInfo ), 130, 12, 3 );
                    break;
                  }
                
                case 3:
                  {
                    int iterm4 = 0;
                    if ( roundStartTick != -1 && requestAction != 0 )
                      {
                        iterm4 = Engine.frameCounter2 - roundStartTick;
                      }
                    final int elapsed = (iterm4 + elapsedTotal) * 1000 / 12 / 1000;
                    final String mins = new StringBuffer( )
                        .append( Engine.padNumber( elapsed, 3 ) ).append( " " ).toString( );
                    String time;
                    // The seconds label is chosen for 1, for 0, or for any other value.
                    if ( elapsed == 1 )
                      {
                        time = new StringBuffer( ).append( mins ).append( Engine.getString( 3, 57 ) ).toString( );
                      }
                    else
                      {
                        if ( elapsed == 0 )
                          {
                            time = new StringBuffer( ).append( mins ).append( Engine.getString( 3, 55 ) ).toString( );
                          }
                        else
                          {
                            time = new StringBuffer( ).append( mins ).append( Engine.getString( 3, 56 ) ).toString( );
                          }
                      }
                    final int panelWidth = Engine.bigFont.stringWidth( time ) + 8;
                    final int panelLeft = 240 - panelWidth >> 1;
                    Engine.drawFrame( 16777215, panelLeft, 2, panelWidth, 25 );
                    Engine.drawFrame( 6052956, panelLeft + 1, 3, panelWidth - 2, 23 );
                    Engine.bigFont.setPalette( 1 );
                    Engine.bigFont.drawString( Engine.graphics, new String( new StringBuffer( ).append( Engine.padNumber( elapsed, 3 ) ).append( " " ).toString( ) ), 112, 17, 3 );
                    
                    if ( elapsed == 1 )
                      {
                        Engine.bigFont.drawString( Engine.graphics, Engine.getString( 3, 57 ), 144, 11, 3 );
                      }
                    else
                      {
                        if ( elapsed == 0 )
                          {
                            Engine.bigFont.drawString( Engine.graphics, Engine.getString( 3, 55 ), 144, 11, 3 );
                          }
                        else
                          {
                            Engine.bigFont.drawString( Engine.graphics, Engine.getString( 3, 56 ), 144, 11, 3 );
                          }
                      }
                    break;
                  }
                
                default:
                  return;
              }
            Engine.bigFont.setPalette( 0 );
          }
      }
    
    private static void projectActor( final int out[], final Sprite actor )
      {
        switch ( actor.planeMask )
          {
            case 1:
            case 2:
              scratchPos2[ 0 ] = actor.posX;
              scratchPos2[ 1 ] = actor.posY;
              scratchPos2[ 2 ] = actor.posZ;
              break;
            
            case 4:
            case 8:
            case 16:
            case 32:
              scratchPos2[ 0 ] = actor.posX;
              scratchPos2[ 1 ] = actor.posY + (actor.sizeX >> 1);
              scratchPos2[ 2 ] = actor.posZ;
              break;
            
            default:
              break;
          }
        RaceGame.projectPoint( out, scratchPos2[ 0 ], scratchPos2[ 1 ], scratchPos2[ 2 ] );
        RaceGame.normalizeToMap( out );
      }
    
    private static void placeMarker( final int x, final int y )
      {
        selectionSprite.reset( hudImage, 8, -1 );
        markerX = x;
        markerY = y;
      }
    
    private static void drawTargetRings( )
      {
        final int step = 80 / sectorCount;
        final int dx = scratchPoint[ 0 ] - selectedCard.posX;
        final int dy = -(scratchPoint[ 1 ] - arenaRadius);
        // Maps the hit point to the 80-pixel target drawn at 120,160, with y flipped because
        // screen y grows downward.
        final int px = dx * 80 / arenaRadius + 120;
        final int py = dy * 80 / arenaRadius + 160;
        for ( int ring = 0; ring < sectorCount; ring++ )
          {
            if ( ring % 2 == 0 )
              {
                Engine.graphics.setColor( 16711680 );
              }
            else
              {
                Engine.graphics.setColor( 16777215 );
              }
            // Rings are drawn from the largest down, each step pixels smaller, alternating red and
            // white.
            Engine.graphics.fillArc( 120 + ring * step - 80, 160 + ring * step - 80, 2 * (80 - ring * step), 2 * (80 - ring * step), 0, 360 );
          }
        Engine.graphics.setColor( 0 );
        Engine.graphics.fillArc( px - 4, py - 4, 10, 10, 0, 360 );
      }
    
    private static void updateMenuButtonDraw( )
      {
        selectedCard.drawAnimation( );
        final ItemCursor anim;
        if ( (anim = selectedCard.animation).atEnd && anim.animation == 1 )
          {
            anim.reset( hudImage, 0, 0 );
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
            final int width = ( ( Sprite ) activeTarget ).sizeY;
            final int depth = ( ( Sprite ) activeTarget ).sizeX;
            RaceGame.drawQuad( targetColor, true, true, x - width / 2, y, z - depth / 2, x + width / 2, y, z - depth / 2, x + width / 2,
                0, z + depth / 2, x - width / 2, 0, z + depth / 2 );
            // The highlight lasts one frame; the colour then returns to the base colour.
            if ( highlightColor == targetColor )
              {
                targetColor = baseColor;
              }
          }
      }
    
    private static void prepareThrow( final Racer racer )
      {
        Engine.removeObject( RaceGame.sprites, RaceGame.ballSprite );
        ( ( Sprite ) RaceGame.ballSprite ).bounceCount = 0;
        racer.placeForServe( racer.serveRight, 0 );
        RaceGame.resetCamera( );
        // Clears the lead vehicle's placement before the next throw; it is left out of the sprite
        // list until it is launched.
        RaceGame.ballSprite.setVectors( null, null, null );
        RaceGame.ballSprite.scored = false;
        chainFlag = false;
      }
    
    /**
     * Reads count consecutive shorts into out and returns the next short offset, so reads can be
     * chained.
     */
    private static int readShorts( final short[] out, final int count, final byte[] data, int offset )
      {
        for ( int k = 0; k < count; k++ )
          {
            // offset counts shorts, so the byte position is offset * 2; the returned offset points
            // at the first short not read.
            out[ k ] = Engine.readShort( data, offset++ << 1 );
          }
        return offset;
      }
    
    /**
     * Layout: 6 tuning shorts, then a row count, then that many 5-short zone rows.
     */
    private static int readTuning( final byte[] data, final int start )
      {
        tuningValues = new short[ 6 ];
        int offset = readShorts( tuningValues, 6, data, start );
        // The first tuning value is stored in milliseconds and converted to ticks here, e.g. 2000
        // ms becomes 24 ticks.
        tuningValues[ 0 ] = ( short ) ( tuningValues[ 0 ] * 12 / 1000 );
        zoneRows = new short[ Engine.readShort( data, offset++ << 1 ) ][ 5 ];
        return readRows( data, offset, zoneRows );
      }
    
    /**
     * Each row takes exactly 5 shorts; the returned offset follows the last row.
     */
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
        clearCache( );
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
                final byte[] data = Engine.loadEntry( 3, ( byte[] ) null );
                final byte[] index = Engine.loadEntry( 4, ( byte[] ) null );
                int offset = Engine.readShort( index, level << 1 );
                // Offsets count shorts from the level's start taken from the index entry; a
                // skipped short is read over with offset++.
                goalScore = Engine.readShort( data, offset++ << 1 );
                startLives = Engine.readShort( data, offset++ << 1 );
                basePoints = Engine.readShort( data, offset++ << 1 );
                offset++ ;
                speedBonus = Engine.readShort( data, offset++ << 1 );
                arenaRadius = Engine.readShort( data, offset++ << 1 );
                sectorCount = Engine.readShort( data, offset++ << 1 );
                rangeTable = new short[ sectorCount ];
                int pos = readShorts( rangeTable, sectorCount, data, offset );
                flagDepth = Engine.readShort( data, pos++ << 1 );
                flagWidth = Engine.readShort( data, pos++ << 1 );
                targetRowCount = Engine.readShort( data, pos++ << 1 );
                modelRows = new short[ targetRowCount ][ 6 ];
                callRows = new short[ targetRowCount ][ 6 ];
                // Each target row holds 12 shorts: the first 6 are the card path and the last 6
                // are the flag path.
                for ( int row = 0; row < targetRowCount; row++ )
                  {
                    for ( int col = 0; col < 12; col++ )
                      {
                        if ( col < 6 )
                          {
                            modelRows[ row ][ col ] = Engine.readShort( data, pos++ << 1 );
                          }
                        else
                          {
                            callRows[ row ][ col - 6 ] = Engine.readShort( data, pos++ << 1 );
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
                final byte[] data = Engine.loadEntry( 5, ( byte[] ) null );
                final byte[] index = Engine.loadEntry( 6, ( byte[] ) null );
                int offset = Engine.readShort( index, level << 1 );
                unitCount = Engine.readShort( data, offset++ << 1 );
                unitWeight = Engine.readShort( data, offset++ << 1 );
                basePoints = Engine.readShort( data, offset++ << 1 );
                bonusStep = Engine.readShort( data, offset++ << 1 );
                timeBase = Engine.readShort( data, offset++ << 1 );
                timePenalty = Engine.readShort( data, offset++ << 1 );
                offset++ ;
                slotOffsets = new short[ 3 ];
                int pos = readTuning( data, readShorts( slotOffsets, 3, data, offset ) );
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
                    data = Engine.loadEntry( 7, ( byte[] ) null );
                    index = Engine.loadEntry( 8, ( byte[] ) null );
                  }
                else
                  {
                    textDataEntry = 21;
                    textIndexEntry = 22;
                    firstText = 51;
                    data = Engine.loadEntry( 11, ( byte[] ) null );
                    index = Engine.loadEntry( 12, ( byte[] ) null );
                  }
                int offset = Engine.readShort( index, level << 1 );
                goalScore = Engine.readShort( data, offset++ << 1 );
                startLives = Engine.readShort( data, offset++ << 1 );
                comboStep = Engine.readShort( data, offset++ << 1 );
                int pos = readTuning( data, offset );
                pos++ ;
                pos++ ;
                // Colours are stored as one short per red, green and blue component.
                baseColor = ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff ) << 16 | ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff ) << 8
                    | ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff );
                highlightColor = ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff ) << 16 | ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff ) << 8
                    | ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff );
                final short rows;
                routeTable = new short[ rows = Engine.readShort( data, pos++ << 1 ) ][ 5 ];
                for ( int row = 0; row < rows; row++ )
                  {
                    pos = readShorts( routeTable[ row ], 5, data, pos );
                  }
                break;
              }
            
            case 3:
              {
                textDataEntry = 19;
                textIndexEntry = 20;
                firstText = 47;
                final byte[] data = Engine.loadEntry( 9, ( byte[] ) null );
                final byte[] index = Engine.loadEntry( 10, ( byte[] ) null );
                int offset = Engine.readShort( index, level << 1 );
                offset++ ;
                comboStep = Engine.readShort( data, offset++ << 1 );
                offset++ ;
                checkpointSize = new short[ 5 ];
                int pos = readShorts( checkpointSize, 5, data, offset );
                colorA = ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff ) << 16 | ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff ) << 8
                    | ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff );
                colorB = ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff ) << 16 | ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff ) << 8
                    | ( ( byte ) Engine.readShort( data, pos++ << 1 ) & 0xff );
                goalPos = new short[ 6 ];
                int next = readShorts( goalPos, 6, data, pos );
                final short stages;
                stageTable = new short[ stages = Engine.readShort( data, next++ << 1 ) ][ 2 ];
                stagePaths = new short[ stages ][][];
                for ( int stage = 0; stage < stages; stage++ )
                  {
                    stageTable[ stage ][ 0 ] = Engine.readShort( data, next++ << 1 );
                    // Stage time limits are stored in milliseconds and converted to ticks.
                    stageTable[ stage ][ 0 ] = ( short ) ( stageTable[ stage ][ 0 ] * 12 / 1000 );
                    stageTable[ stage ][ 1 ] = Engine.readShort( data, next++ << 1 );
                    final short cells = Engine.readShort( data, next++ << 1 );
                    stagePaths[ stage ] = new short[ cells ][ 5 ];
                    next = readRows( data, next, stagePaths[ stage ] );
                  }
                break;
              }
            
            default:
              break;
          }
        // The first level of each mode shows a run of intro texts.
        if ( level == 0 )
          {
            final byte[] data = Engine.loadEntry( textDataEntry, ( byte[] ) null );
            final byte[] index = Engine.loadEntry( textIndexEntry, ( byte[] ) null );
            int next = 0;
            final short count;
            // Intro texts are consecutive text ids starting at firstText; only their count comes
            // from the data.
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
    
    private static void startMode( final int mode, final int index )
      {
        loadTuningData( mode, index );
        RaceGame.clearSprites( );
        Engine.markCacheUsed( );
        RaceGame.doubles = false;
        RaceGame.playerRacer = new Racer( Engine.cacheRegistry, true, true, 0 );
        if ( !Engine.hardMode )
          {
            RaceGame.playerRacer.setStats( new int[] { 3, 3, 3, 4, 3 } );
          }
        else
          {
            RaceGame.playerRacer.setStats( Engine.currentPreset );
          }
        ( ( Sprite ) RaceGame.playerRacer ).bounceLoss = 90;
        Engine.insertObject( RaceGame.sprites, RaceGame.playerRacer );
        switch ( mode )
          {
            case 0:
              RaceGame.ballSprite = newLeadRacer( );
              Engine.insertObject( RaceGame.sprites, RaceGame.ballSprite );
              cardPos = 0;
              clearSelectedCard( );
              setSelectedCard( createCard( cardPos ) );
              clearSecondCard( );
              setThirdCard( flagIndex( cardPos ) );
              livesLeft = startLives;
              subState = 0;
              hitCount = 0;
              totalTimeAcc = 0;
              RaceGame.playerRacer.placeForServe( RaceGame.playerRacer.serveRight, 0 );
              break;
            
            case 1:
              RaceGame.ballSprite = newLeadRacer( );
              Engine.insertObject( RaceGame.sprites, RaceGame.ballSprite );
              slots = new Sprite[ 3 ];
              slotCounters = new int[ 3 ];
              // Fills the initial slots with random spawn rows; remainingUnits is set to unitCount
              // afterwards, which overrides these decrements.
              for ( int k = 0; k < spawnTable.length; k++ )
                {
                  final int randIdx = Engine.randomInt( 0, spawnTable.length - 1 );
                  addSlot( createSlotSprite( randIdx ), randIdx, -1 );
                  remainingUnits--;
                }
              remainingUnits = unitCount;
              hitTotal = 0;
              RaceGame.playerRacer.setVectors( new int[] { 9085, 0, 30185 }, null, null );
              break;
            
            case 2:
            case 4:
              cycleIndex = 0;
              if ( mode == 4 )
                {
                  RaceGame.playerRacer.setVectors( new int[] { 9085, 0, 21500 }, null, null );
                }
              else
                {
                  RaceGame.playerRacer.setVectors( new int[] { 9085, 0, 30185 }, null, null );
                }
              RaceGame.ballSprite = newLeadRacer( );
              Engine.insertObject( RaceGame.sprites, RaceGame.ballSprite );
              stepCountdown( );
              setCard( pickCard( cycleIndex ) );
              livesLeft = startLives;
              targetColor = baseColor;
              break;
            
            case 3:
              // Reloads the track and backdrop only when this level's track differs from the one
              // loaded.
              if ( modeMusic[ index ] != RaceGame.surface )
                {
                  RaceGame.surface = modeMusic[ index ];
                  RaceGame.courtImage = null;
                  RaceGame.loadCourt( RaceGame.surface, 3 );
                  RaceGame.netSheet.loadFrames( RaceGame.surface, 0, -1, -1 );
                  RaceGame.netSheet.setPalette( RaceGame.surface );
                }
              pathIndex = 0;
              phaseCount = 0;
              elapsedTotal = 0;
              leadSprite = null;
              roundStartTick = -1;
              pauseEndTick = -1;
              spawnPath( pathIndex, true );
              break;
            
            default:
              break;
          }
        RaceGame.resetCamera( );
        requestAction = -1;
        runScore = 0;
        comboCount = 0;
        pauseStartTick = -1;
        pickupCount = 0;
        infoVisible = false;
        startTick = Engine.frameCounter2;
      }
    
    private static void spawnPath( final int stage, final boolean moveCamera )
      {
        nextCheckpoint = 0;
        timeLimit = stageTable[ stage ][ 0 ];
        final short count;
        pathSprites = new Sprite[ count = stageTable[ stage ][ 1 ] ];
        final int[] used = Engine.notePans;
        // Marks all used-cell slots empty so the uniqueness check starts fresh for each stage.
        for ( int k = 0; k < used.length; k++ )
          {
            used[ k ] = -1;
          }
        lastSlotIndex = -1;
        for ( int k = 0; k < count; k++ )
          {
            addCheckpoint( createCheckpoint( used ), k );
          }
        Engine.insertionSort( pathSprites, used, 0, lastSlotIndex );
        // The previous goal actor is removed from every list before its replacement is made, so
        // only one goal exists.
        if ( leadSprite != null )
          {
            Engine.releaseObject( leadSprite );
            Engine.removeObject( RaceGame.playerRacer.contacts, leadSprite );
            leadSprite.clearContacts( );
            leadSprite = null;
          }
        leadSprite = obtainActor( );
        ( ( Sprite ) leadSprite ).kind = 14;
        leadSprite.posX = goalPos[ 0 ];
        leadSprite.posY = goalPos[ 1 ];
        leadSprite.posZ = goalPos[ 2 ];
        leadSprite.setMask( goalPos[ 4 ], goalPos[ 3 ], goalPos[ 5 ] );
        Engine.insertObject( RaceGame.sprites, leadSprite );
        Engine.insertObject( RaceGame.playerRacer.contacts, leadSprite );
        ( ( Sprite ) leadSprite ).bounceLoss = 0;
        Engine.lockObject( leadSprite );
        RaceGame.resetCamera( );
        if ( moveCamera )
          {
            RaceGame.playerRacer.setVectors( new int[] { leadSprite.posX, leadSprite.posY, leadSprite.posZ }, null, null );
            RaceGame.playerRacer.resetAll( );
            Engine.clearKeys( );
          }
        arrivedFlag = false;
        waitingFlag = false;
        // Closing a running round timer here adds its time to elapsedTotal and rearms the timer
        // for the next key press.
        if ( roundStartTick != -1 )
          {
            elapsedTotal += Engine.frameCounter2 - roundStartTick;
            roundStartTick = -1;
          }
      }
    
    private static void updateDragDraw( )
      {
        final int length = pathSprites.length;
        for ( int k = nextCheckpoint; k < length; k++ )
          {
            final Sprite checkpoint = pathSprites[ k ];
            final int[] pos = checkpoint.screenPos;
            RaceGame.toScreenOffset( pos, checkpoint.posX, checkpoint.posY, checkpoint.posZ );
            hudImage.drawFrame( Engine.graphics, 28, 0, pos[ 0 ], pos[ 1 ] );
            checkpoint.drawAnimation( );
            Engine.bigFont.drawString( Engine.graphics, String.valueOf( k + 1 ), pos[ 0 ], pos[ 1 ] - 12, 33 );
          }
        if ( waitingFlag )
          {
            final Sprite checkpoint = pathSprites[ focusIndex ];
            hudImage.drawFrame( Engine.graphics, 29, 0, checkpoint.screenPos[ 0 ], checkpoint.screenPos[ 1 ] );
          }
      }
    
    private static void updateFrameDraw( )
      {
        final int color = arrivedFlag ? colorA : colorB;
        final int x = leadSprite.posX;
        final int y = leadSprite.posY;
        final int z = leadSprite.posZ;
        final int[] center = Engine.colors;
        final int[] corner = Engine.cellBackup;
        RaceGame.toScreenOffset( center, x, y, z );
        RaceGame.toScreenOffset( corner, x - ( ( ( Sprite ) leadSprite ).sizeY >> 1 ), y, z + ( ( ( Sprite ) leadSprite ).sizeX >> 1 ) );
        // Subtraction binds before the shift, so the width is twice the centre-to-corner distance.
        final int w = center[ 0 ] - corner[ 0 ] << 1;
        final int h = corner[ 1 ] - center[ 1 ] << 1;
        Engine.drawFrame( color, corner[ 0 ], corner[ 1 ] - h, w, h );
        int seconds;
        if ( roundStartTick == -1 )
          {
            // Before the first key press, the full limit is shown.
            seconds = timeLimit * 1000 / 12 / 1000 + 1;
          }
        else
          {
            // After the round ends, the countdown freezes at pauseEndTick. The +1 shows "1" during
            // the last partial second instead of "0".
            seconds = (timeLimit - ((requestAction == -1 ? Engine.frameCounter2 : pauseEndTick) - roundStartTick)) * 1000 / 12 / 1000 + 1;
          }
        if ( seconds < 0 )
          {
            seconds = 0;
          }
        Engine.smallFont.drawString( Engine.graphics, String.valueOf( seconds ), center[ 0 ], center[ 1 ], 3 );
      }
    
    /**
     * Does nothing for a slot that is already empty, so the sweep after a timeout can pass over
     * cleared checkpoints.
     */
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
        // Checkpoints before k are assumed cleared, so the next expected one is k + 1.
        nextCheckpoint = k + 1;
      }
    
    private static Sprite createCheckpoint( final int[] used )
      {
        final Sprite checkpoint;
        ( checkpoint = obtainActor( ) ).setMask( checkpointSize[ 3 ], checkpointSize[ 2 ], checkpointSize[ 4 ] );
        final int[] pos = scratchPos2;
        boolean unique = false;
        int row = -1;
        // Roll cells until one is found that no earlier checkpoint uses.
        while ( !unique )
          {
            unique = true;
            row = rollRow( pos, stagePaths[ pathIndex ], false );
            for ( int k = 0; k <= lastSlotIndex; k++ )
              {
                if ( used[ k ] == row )
                  {
                    unique = false;
                    break;
                  }
              }
          }
        // Records the chosen cell so later checkpoints in this stage skip it.
        used[ ++lastSlotIndex ] = row;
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
     * Clearing a slot also resets its hit count so the next unit starts fresh.
     */
    private static void removeSlot( final Sprite slot )
      {
        if ( slot == null )
          {
            return;
          }
        attachActor( slot, 0 );
        final int idx = Engine.indexOf( slots, slot, 0 );
        slots[ idx ] = null;
        slotCounters[ idx ] = 0;
      }
    
    private static void addSlot( final Sprite slot, final int row, int index )
      {
        // A negative or taken index picks a random free slot; scratchPos2 briefly holds the free
        // indices, which fits because there are 3 slots.
        if ( index < 0 || slots[ index ] != null )
          {
            int free = 0;
            for ( int k = 0; k < slots.length; k++ )
              {
                if ( slots[ k ] == null )
                  {
                    scratchPos2[ free++ ] = k;
                  }
              }
            if ( free == 0 )
              {
                index = -1;
              }
            else
              {
                index = scratchPos2[ Engine.randomInt( 0, free - 1 ) ];
              }
          }
        attachActor( slot, 1 );
        slots[ index ] = slot;
        slots[ index ].setPosX( slotOffsets[ index ] );
        slots[ index ].setPosY( 0 );
        // Slot x comes from slotOffsets for that slot; the start depth comes from the spawn row.
        slots[ index ].setPosZ( spawnTable[ row ][ 0 ] );
        slotCounters[ index ] = 0;
      }
    
    private static Sprite createSlotSprite( final int row )
      {
        final Sprite unit;
        ( unit = obtainActor( ) ).setMask( targetWidth, targetDepth, 32 );
        unit.kind = 3;
        unit.velZ = spawnTable[ row ][ 1 ];
        final ItemCursor anim;
        ( anim = Engine.getCachedState( ) ).reset( hudImage, 6, -1 );
        unit.animation = anim;
        unit.bounceLoss = 90;
        return unit;
      }
    
    private static void stepCountdown( )
      {
        if ( activeTarget == null )
          {
            return;
          }
        attachActor( activeTarget, 0 );
        activeTarget = null;
      }
    
    private static void setCard( final Sprite card )
      {
        attachActor( card, 1 );
        activeTarget = card;
      }
    
    private static Sprite pickCard( final int row )
      {
        final short x1 = routeTable[ row ][ 0 ];
        final short z1 = routeTable[ row ][ 1 ];
        final short x2 = routeTable[ row ][ 2 ];
        final short z2 = routeTable[ row ][ 3 ];
        final Sprite card;
        ( ( Sprite ) ( card = obtainActor( ) ) ).kind = 2;
        card.setMask( z2 - z1, x2 - x1, 2 );
        card.bounceLoss = 40;
        card.setPosX( x2 - (x2 - x1) / 2 );
        card.setPosZ( z2 - (z2 - z1) / 2 );
        return card;
      }
    
    private static void clearSelectedCard( )
      {
        if ( selectedCard == null )
          {
            return;
          }
        attachActor( selectedCard, 0 );
        selectedCard = null;
      }
    
    private static void setSelectedCard( final Sprite card )
      {
        attachActor( card, 1 );
        selectedCard = card;
        comboCount = 0;
      }
    
    private static void clearSecondCard( )
      {
        if ( secondCard == null )
          {
            return;
          }
        attachActor( secondCard, 0 );
        secondCard = null;
      }
    
    private static void setThirdCard( final Sprite card )
      {
        secondCard = card;
        if ( card == null )
          {
            return;
          }
        attachActor( card, 1 );
      }
    
    private static Sprite flagIndex( final int row )
      {
        // A negative fifth value in a mode 0 flag row means this card has no flag.
        if ( gameMode == 0 && callRows[ row ][ 4 ] < 0 )
          {
            return null;
          }
        final ItemCursor anim;
        ( anim = Engine.getCachedState( ) ).reset( hudImage, 3, 0 );
        final Sprite flag;
        ( flag = obtainActor( ) ).setMask( flagWidth, flagDepth, 16 );
        flag.kind = 5;
        flag.animation = anim;
        flag.bounceLoss = 90;
        flag.setPath( callRows[ row ][ 0 ], callRows[ row ][ 1 ], callRows[ row ][ 2 ], callRows[ row ][ 3 ], callRows[ row ][ 4 ], callRows[ row ][ 5 ] == 1 );
        return flag;
      }
    
    private static Sprite newLeadRacer( )
      {
        final Sprite racer;
        // A lead vehicle that has been out long enough is reused instead of allocating a new one.
        if ( RaceGame.ballSprite != null && ( ( Sprite ) RaceGame.ballSprite ).kind == 6 && ( ( Sprite ) RaceGame.ballSprite ).frames > 72 )
          {
            RaceGame.ballSprite.reset( );
            RaceGame.ballSprite.animation = null;
            racer = RaceGame.ballSprite;
          }
        else
          {
            racer = new Sprite( Engine.cacheRegistry, 6 );
          }
        return racer;
      }
    
    private static void pauseAnimations( )
      {
        switch ( gameMode )
          {
            case 0:
              if ( selectedCard != null )
                {
                  selectedCard.animation.paused = true;
                }
              if ( secondCard != null )
                {
                  secondCard.animation.paused = true;
                }
              RaceGame.markCursor.paused = true;
              break;
            
            case 1:
              for ( int k = 0; k < 3 && slots != null; k++ )
                {
                  if ( slots[ k ] != null )
                    {
                      slots[ k ].animation.paused = true;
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
              if ( selectedCard != null )
                {
                  selectedCard.animation.paused = false;
                }
              if ( secondCard != null )
                {
                  secondCard.animation.paused = false;
                }
              RaceGame.markCursor.paused = false;
              break;
            
            case 1:
              for ( int k = 0; k < 3 && slots != null; k++ )
                {
                  if ( slots[ k ] != null )
                    {
                      slots[ k ].animation.paused = false;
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
        statusValues[ 0 ] = anchor;
        statusValues[ 1 ] = y;
        statusValues[ 2 ] = color;
        statusValues[ 3 ] = mode;
        messageFont = font;
        messageVisible = false;
        // Message modes 2 and 3 use a fixed height of 29 instead of measuring the wrapped text.
        if ( mode != 2 && mode != 3 )
          {
            font.wrapText( text, 232 );
            messageBounds[ 0 ] = ItemList.lineCount * font.lineHeight( );
          }
        else
          {
            messageBounds[ 0 ] = 29;
          }
        messageBounds[ 1 ] = 16752128;
        messageBounds[ 2 ] = 16777215;
        // Clears the wrap line count so a later measurement does not pick up this text's lines.
        ItemList.lineCount = 0;
      }
    
    private static void openMessage( final int type, final int duration )
      {
        messageState[ 0 ] = Engine.frameCounter2;
        messageState[ 1 ] = state;
        messageState[ 2 ] = duration;
        messageState[ 3 ] = type;
        messageText = null;
        messageVisible = true;
        if ( RaceGame.playerRacer != null )
          {
            // Types other than the pause menu freeze the racer and drop queued input; the pause
            // menu instead pauses the engine and animations.
            if ( 2 != type )
              {
                RaceGame.playerRacer.setState( 7 );
                RaceGame.playerRacer.clearQueue( );
                RaceGame.playerRacer.chooseMove( 0, true );
                Engine.clearKeys( );
              }
            else
              {
                Engine.focusLocked = true;
                pauseAnimations( );
              }
          }
        if ( type == 0 )
          {
            promptMode = -1;
            promptArg = -1;
            messagePending = false;
          }
        // Any message switches to state 2; the previous state is kept so closePauseMenu can
        // return to it.
        state = 2;
        Engine.redraw = true;
      }
    
    private int startRace( )
      {
        // A negative duration means the message stays until input closes it.
        if ( messageState[ 2 ] >= 0 && Engine.frameCounter2 - messageState[ 0 ] >= messageState[ 2 ] )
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
    
    /**
     * Moves every running timestamp forward by the time the message was open, so countdowns and
     * round timers leave that time out.
     */
    protected final void closePauseMenu( )
      {
        final int pausedTicks = Engine.frameCounter2 - messageState[ 0 ];
        state = messageState[ 1 ];
        if ( pauseStartTick != -1 )
          {
            pauseStartTick += pausedTicks;
          }
        startTick += pausedTicks;
        // The round timer is shifted only while it is still running; once pauseEndTick is set, the
        // finish time is already fixed.
        if ( roundStartTick != -1 && pauseEndTick == -1 )
          {
            roundStartTick += pausedTicks;
          }
        messageVisible = true;
        messagePending = false;
        promptArg = -1;
        // This compares references, so it matches only the exact String that getString returned for
        // the win text.
        if ( messageText != Engine.getString( 3, 16 ) )
          {
            promptMode = 31;
          }
        else
          {
            promptMode = -1;
          }
        Engine.focusLocked = false;
        resumeAnimations( );
        Engine.clearKeys( );
      }
    
    private void drawMessage( )
      {
        final int boxHeight = messageBounds[ 0 ] + 6;
        final boolean shown = Engine.drawScrollLines( statusValues[ 1 ] - (boxHeight >> 1), boxHeight, messageBounds[ 2 ], messageBounds[ 1 ], messageVisible );
        if ( ( messageState[ 2 ] < 0 || Engine.frameCounter2 - messageState[ 0 ] <= messageState[ 2 ] ) && messageText != null && shown )
          {
            int x = 120;
            if ( ( statusValues[ 0 ] & 4 ) != 0 )
              {
                x = 2;
              }
            if ( messageFont == Engine.bigFont )
              {
                Engine.advanceMenu( 2 );
              }
            messageFont.setPalette( statusValues[ 2 ] );
            messageFont.wrapText( messageText, 236 );
            messageFont.drawString( Engine.graphics, messageText, x, statusValues[ 1 ], statusValues[ 0 ] );
            if ( messageFont == Engine.bigFont )
              {
                Engine.advanceMenu( 1 );
              }
          }
        switch ( statusValues[ 3 ] )
          {
            // In mode 1, the confirm keys set pauseRequested, and the back key leaves for
            // reloading in state 4.
            case 1:
              if ( ( Engine.keyState & 0x14020 ) != 0 )
                {
                  pauseRequested = true;
                  closePauseMenu( );
                  break;
                }
              if ( ( Engine.keyState & 0x8000 ) != 0 )
                {
                  pauseRequested = false;
                  closePauseMenu( );
                  state = 4;
                }
              break;
            
            case 2:
              if ( ( Engine.keyState & 0x14020 ) != 0 )
                {
                  updateRacerMarkers( );
                  Engine.redraw = true;
                  return;
                }
              break;
            
            // Mode 3 closes at once; if a pause had been requested, loading restarts through state
            // 4.
            case 3:
              promptMode = 31;
              promptArg = -1;
              messagePending = false;
              closePauseMenu( );
              if ( pauseRequested )
                {
                  pauseRequested = false;
                  state = 4;
                }
              break;
            
            default:
              break;
          }
        Engine.redraw = false;
      }
    
    private static void requestCollisionDraw( )
      {
        openMessage( 2, -1 );
        RaceGame.showPauseMenu( );
        promptMode = -1;
        promptArg = -1;
        messagePending = false;
      }
    
    private static Sprite createCard( final int row )
      {
        final ItemCursor anim;
        ( anim = Engine.getCachedState( ) ).reset( hudImage, 0, 0 );
        final Sprite card;
        ( ( Sprite ) ( card = obtainActor( ) ) ).kind = 4;
        card.animation = anim;
        card.bounceLoss = 90;
        card.setMask( arenaRadius * 4, arenaRadius * 2, 32 );
        card.setPath( modelRows[ row ][ 0 ], modelRows[ row ][ 1 ], modelRows[ row ][ 2 ], modelRows[ row ][ 3 ], modelRows[ row ][ 4 ], modelRows[ row ][ 5 ] == 1 );
        return card;
      }
    
    /**
     * Reuses a pooled actor when one is free; a new one is added to the pool, and either way it is
     * reset before use.
     */
    private static Sprite obtainActor( )
      {
        Sprite actor;
        if ( ( actor = ( Sprite ) Engine.findCached( 2 ) ) == null )
          {
            Engine.addToCache( actor = new Sprite( Engine.cacheRegistry, -1 ) );
          }
        actor.reset( );
        return actor;
      }
    
    private static void attachActor( final Sprite actor, final int mode )
      {
        if ( mode == 0 )
          {
            Engine.removeObject( RaceGame.sprites, actor );
            // Attaching and detaching also edit the lead vehicle's contact list, so the lead
            // vehicle must exist first.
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
