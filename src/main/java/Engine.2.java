/*
 * Runs a tennis game on a 240x320 full-screen canvas whose state is kept almost entirely in static
 * fields shared with Match, Tournament and the screen handlers. Each paint call drives one step of
 * the state machine, then flushes keys and advances the frame counter, so multi-frame effects such
 * as splash images, loading, wipes and scroll lines keep their progress in static counters between
 * calls. Screen handlers move the game on by setting screenId and redraw. accessRecord copies
 * settings, progress, match and score state to and from fixed-size records of the "_tennis" record
 * store.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Engine extends FullCn implements Runnable
{
  static String[] labels;
  static String[] difficultyLabels;
  static int[] colorTable;
  static int[][] courtLayouts;
  static int[] bonuses;
  static String[] hintLabels;
  static int currentScreen;
  public static int pendingAction;
  static boolean gameOver;
  static long lastTickTime;
  public static int fontSize;
  public static int choiceIndex;
  public static int frameCount;
  public static boolean isServing;
  static Image backBuffer;
  static int frame2;
  static int[] bestTimes;
  public static byte[] data;
  static int level;
  private static boolean busy;
  private static final int[][] palette;
  private static Object[] cacheObjects;
  static Graphics graphics;
  static int currentPage;
  private static Player[] players;
  static int playerCount;
  private static boolean painting;
  public static int frameCounter2;
  static int phase;
  private static int blinkTimer;
  public static ItemList smallFont;
  public static ItemList labelFont;
  public static ItemList inputFont;
  public static ItemList bigFont;
  public static ItemList button;
  public static ItemList labelLayer;
  public static ItemList courtSprite;
  public static ItemList dialog;
  static ItemList introLayer;
  static int keyState;
  static int keysHeld;
  static int ballX;
  static int ballY;
  static int ballSpeed;
  static int racketX;
  static int screenId;
  public static long startTime;
  public static int[] currentItems;
  public static int[] flags;
  public static int comboCount;
  private static int animCounter;
  public static int cursor;
  public static int[] cellValues;
  public static byte[] keyBuffer;
  public static byte[][] cellOptions;
  public static byte[][] cachedPatterns;
  public static int columnCount;
  public static int columnCount2;
  public static int elapsedTime;
  public static int returnSpeed;
  static int currentLevel;
  public static boolean redraw;
  public static boolean focusLocked;
  public static boolean clickPending;
  public static boolean keepRunning;
  static int frameTarget;
  /**
   * aiLevel, aiTarget and aiEnabled are the step counter, total step count and direction of the
   * wipe set up by startWipe and advanced by isPaused.
   */
  private static int aiLevel;
  private static int aiTarget;
  private static boolean aiEnabled;
  static boolean hardMode;
  static String playerName;
  static byte buttonState;
  static byte buttonMask;
  static byte currentStage;
  static byte currentSlot;
  static byte levelC;
  static int lastCommand;
  static short ballFlags;
  private static byte energy;
  private static int checksum;
  public static int[] currentPreset;
  private static int[] codesA;
  private static int[] codesB;
  /**
   * Six bytes that are persisted in record 2 at offset 37.
   */
  static final byte[] keyBytes;

  // Saves (save == true) or loads record id of the "_tennis" store.
  static boolean accessRecord(boolean save, int id)
  {
    boolean ok = true;

    try
    {
      // Passing true creates the store if it is missing.
      RecordStore store = RecordStore.openRecordStore("_tennis", true);
      switch (id)
      {
      // Seven bytes: the short playerCount at 0 and flags[0..4] at 2..6.
      case 1:
        byte[] sys1 = new byte[7];
        if (save)
        {
          writeShort(sys1, 0, (short) playerCount);
        for (int loop1 = 0; loop1 < 5; loop1++)
        {
          sys1[(loop1 + 2)] = (byte) flags[loop1];
        }

        store.setRecord(id, sys1, 0, 7);
        } else {
        store.getRecord(id, sys1, 0);
        playerCount = readShort(sys1, 0);
        for (int loop2 = 0; loop2 < 5; loop2++)
        {
          // flags[0] is written on save but never restored here, so it keeps its current value.
          if (loop2 == 0)
          {
            continue;
          }

          flags[loop2] = sys1[(loop2 + 2)];
        }

        }

        break;
      // 48 bytes: buttonMask at 0, name characters from 1, data at 7..12, buttonState to levelC at
      // 13..16, checksum int at 17, currentPreset at 21..25, codesA shorts at 26..35, energy at
      // 36, keyBytes at 37..42 and savedUnlocks at 43..47.
      case 2:
        byte[] sys2 = new byte[48];
        if (save)
        {
          sys2[0] = buttonMask;
          sys2[13] = buttonState;
          sys2[14] = currentStage;
          sys2[15] = currentSlot;
          sys2[16] = levelC;
          sys2[36] = energy;
          writeInt(sys2, 17, checksum);
          System.arraycopy(data, 0, sys2, 7, 6);
          System.arraycopy(keyBytes, 0, sys2, 37, 6);
          System.arraycopy(Tournament.savedUnlocks, 0, sys2, 43, 5);
        for (int loop3 = 0; loop3 < 5; loop3++)
        {
          sys2[(21 + loop3)] = (byte) currentPreset[loop3];
          writeShort(sys2, 26 + 2 * loop3, (short) codesA[loop3]);
        }

        for (int loop4 = 0; loop4 < playerName.length(); loop4++)
        {
          // Each name character is cast to one byte, so only the low 8 bits of a char survive.
          sys2[(1 + loop4)] = (byte) playerName.charAt(loop4);
        }

        store.setRecord(id, sys2, 0, 48); } else {
        store.getRecord(id, sys2, 0);
        StringBuffer sb = new StringBuffer();
        // Exactly six name bytes are read back and trimmed, so a shorter saved name loses its
        // padding.
        for (int loop5 = 0; loop5 < 6; loop5++)
        {
          sb.append((char) sys2[(1 + loop5)]);
        }

        playerName = sb.toString().trim();
        buttonMask = sys2[0];
        buttonState = sys2[13];
        // Loading also moves the current screen to the saved buttonState.
        currentScreen = buttonState;
        currentStage = sys2[14];
        currentSlot = sys2[15];
        levelC = sys2[16];
        energy = sys2[36];
        checksum = readInt(sys2, 17);
        for (int loop6 = 0; loop6 < 5; loop6++)
        {
          currentPreset[loop6] = sys2[(21 + loop6)];
          codesA[loop6] = readShort(sys2, 26 + 2 * loop6);
          // codesB starts as a copy of the loaded codesA.
          codesB[loop6] = codesA[loop6];
        }

        System.arraycopy(sys2, 7, data, 0, 6);
        System.arraycopy(sys2, 37, keyBytes, 0, 6);
        System.arraycopy(sys2, 43, Tournament.savedUnlocks, 0, 5); }
        // Runs after both save and load, so the label always shows the current name.
        labels[10] = playerName;

        break;
      // 64 bytes: lastCommand, currentItems[0..4] at 1..5, counters at 6..8, cellValues at 9..16,
      // keyBuffer at 17..27, cellOptions pairs at 28..43, the three cachedPatterns rows at 44..57,
      // four byte counters at 58..61 and ballFlags at 62.
      case 3:
      case 5:
        byte[] sys3 = new byte[64];
        if (save)
        {
          sys3[0] = (byte) lastCommand;
          sys3[6] = (byte) currentLevel;
          sys3[7] = (byte) animCounter;
          sys3[8] = (byte) cursor;
          sys3[58] = (byte) columnCount;
          sys3[59] = (byte) columnCount2;
          sys3[60] = (byte) elapsedTime;
          sys3[61] = (byte) returnSpeed;
          writeShort(sys3, 62, ballFlags);
          System.arraycopy(keyBuffer, 0, sys3, 17, 11);
          System.arraycopy(cachedPatterns[0], 0, sys3, 44, 8);
          System.arraycopy(cachedPatterns[1], 0, sys3, 52, 4);
          System.arraycopy(cachedPatterns[2], 0, sys3, 56, 2);
        for (int loop7 = 0; loop7 < 8; loop7++)
        {
          // The loop runs eight times for cellValues and cellOptions, but currentItems has only
          // five saved slots.
          if (loop7 < 5)
          {
            sys3[(1 + loop7)] = (byte) currentItems[loop7];
          }

          sys3[(9 + loop7)] = (byte) cellValues[loop7];
          sys3[(28 + 2 * loop7)] = cellOptions[loop7][0];
          sys3[(28 + 2 * loop7 + 1)] = cellOptions[loop7][1];
        }

        store.setRecord(id, sys3, 0, 64); } else {
        store.getRecord(id, sys3, 0);
        lastCommand = sys3[0];
        currentLevel = sys3[6];
        animCounter = sys3[7];
        cursor = sys3[8];
        columnCount = sys3[58];
        columnCount2 = sys3[59];
        elapsedTime = sys3[60];
        returnSpeed = sys3[61];
        ballFlags = readShort(sys3, 62);
        System.arraycopy(sys3, 17, keyBuffer, 0, 11);
        System.arraycopy(sys3, 44, cachedPatterns[0], 0, 8);
        System.arraycopy(sys3, 52, cachedPatterns[1], 0, 4);
        System.arraycopy(sys3, 56, cachedPatterns[2], 0, 2);
        for (int loop8 = 0; loop8 < 8; loop8++)
        {
          if (loop8 < 5)
          {
            currentItems[loop8] = sys3[(1 + loop8)];
          }

          cellValues[loop8] = sys3[(9 + loop8)];
          cellOptions[loop8][0] = sys3[(28 + 2 * loop8)];
          cellOptions[loop8][1] = sys3[(28 + 2 * loop8 + 1)];
        } }

        break;
      // 183 bytes of match state: side flag, four ints at 1..16, twenty stat ints at 17..96,
      // totals at 97, roundCounts at 99 and roundScores from 105.
      case 4:
      case 6:
        byte[] sys4 = new byte[183];
        if (save)
        {
          sys4[0] = (byte) (Match.playerOnRight ? 1 : 0);
          writeInt(sys4, 1, Match.swapFlag);
          writeInt(sys4, 5, Match.turnIndex);
          writeInt(sys4, 9, Match.roundIndex);
          writeInt(sys4, 13, Match.trackVariant);
          System.arraycopy(Match.totals, 0, sys4, 97, 2);
          for (int loop9 = 0; loop9 < 3; loop9++)
          {
            System.arraycopy(Match.roundCounts[loop9], 0, sys4, 99 + 2 * loop9, 2);
          for (int loop10 = 0; loop10 < 13; loop10++)
          {
            System.arraycopy(Match.roundScores[loop9][loop10], 0, sys4, 105 + loop9 * 13 + 2 * loop10, 2);
          }

          }

        for (int loop11 = 0; loop11 < 20; loop11++)
        {
          // Slots 0..9 hold statCounts[n][0] and slots 10..19 hold statCounts[n][1]; for example,
          // loop11 = 12 writes statCounts[2][1] at offset 17 + 48 = 65.
          int loop12 = loop11 < 10 ? loop11 : loop11 - 10;
          writeInt(sys4, 17 + 4 * loop11, Match.statCounts[loop12][(loop11 < 10 ? 0 : 1)]);
        }

        store.setRecord(id, sys4, 0, 183); } else {
        store.getRecord(id, sys4, 0);
        Match.playerOnRight = sys4[0] == 1;
        Match.swapFlag = readInt(sys4, 1);
        Match.turnIndex = readInt(sys4, 5);
        Match.roundIndex = readInt(sys4, 9);
        Match.trackVariant = readInt(sys4, 13);
        System.arraycopy(sys4, 97, Match.totals, 0, 2);
        // Only rounds 0..roundIndex and turns below turnIndex are restored, so later round entries
        // keep whatever values are already in memory.
        for (int i = 0; i <= Match.roundIndex; i++)
        {
          System.arraycopy(sys4, 99 + 2 * i, Match.roundCounts[i], 0, 2);
          for (int j = 0; j < Match.turnIndex; j++)
          {
            System.arraycopy(sys4, 105 + i * 13 + 2 * j, Match.roundScores[i][j], 0, 2);
          }

        }

        for (int k = 0; k < 20; k++)
        {
          int l = k < 10 ? k : k - 10;
          Match.statCounts[l][(k < 10 ? 0 : 1)] = readInt(sys4, 17 + 4 * k);
        } }

        // Runs after both save and load, picking the pending racer from the side flag.
        if (Match.playerOnRight)
          Match.pendingPlayer = Match.playerRacer;
        else {
          Match.pendingPlayer = Match.rivalRacer;
        }

        break;
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
        // Eleven bytes: five best scores as shorts and the unlock byte of the current gameMode at
        // 10.
        byte[] sys5 = new byte[11];
        if (save)
        {
          sys5[10] = Tournament.savedUnlocks[Tournament.gameMode];
        for (int loop13 = 0; loop13 < 5; loop13++)
        {
          // Scores are stored divided by 10, so the last digit is lost: 1234 is saved as 123 and
          // reloads as 1230.
          writeShort(sys5, 0 + 2 * loop13, (short) (Tournament.bestScores[loop13] / 10));
        }

        store.setRecord(id, sys5, 0, 11); } else {
        store.getRecord(id, sys5, 0);
        Tournament.savedUnlocks[Tournament.gameMode] = sys5[10];
        for (int loop14 = 0; loop14 < 5; loop14++)
        {
          Tournament.bestScores[loop14] = readShort(sys5, 0 + 2 * loop14) * 10;
        }

        }

      }
      store.closeRecordStore();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      ok = false;
    }

    return ok;
  }

  public static boolean isGameOver()
  {
    return false;
  }

  /**
   * Starts a wipe of slot steps. direction true makes the bars grow from zero, false makes them
   * shrink from half the height.
   */
  public static void startWipe(int slot, boolean direction)
  {
    aiTarget = slot;
    aiEnabled = direction;
    aiLevel = 0;
  }

  public static boolean isPaused()
  {
    // With no wipe pending, or while focus is locked, this reports true at once without drawing.
    if ((aiTarget != 0) && (!focusLocked))
    {
      // Bar height grows in equal steps of 160/aiTarget; with aiTarget 4 the steps give 0, 40, 80
      // and 120, and a reversed wipe gives 160, 120, 80 and 40.
      int offset = 320 / 2 / aiTarget * aiLevel;
      if (!aiEnabled)
        offset = 320 / 2 - offset;
      // The two bars are drawn from the top and bottom edges. The last step clears the wipe and
      // returns true.
      drawFrame(0, 0, 0, 240, offset);
      drawFrame(0, 0, 320 - offset, 240, offset);
      if (++aiLevel == aiTarget)
      {
        aiTarget = 0;
        aiLevel = 0;
        return true;
      }

      return false;
    }

    return true;
  }

  public static int pairIndex(int i)
  {
    // Swaps neighbours within 1..8 (1 and 2, 3 and 4, up to 7 and 8): 2 gives 1, 3 gives 4 and 8
    // gives 7. Values outside that range come back unchanged.
    if ((i >= 1) && (i <= 8))
    {
      if ((i & 0x1) == 0)
      {
        return i - 1;
      }
      return i + 1;
    }

    return i;
  }

  protected final void paint(Graphics g)
  {
    // Guards against re-entrant paint calls while a frame is still being processed.
    if (painting)
    {
      return;
    }
    painting = true;
    graphics = g;
    try
    {
      runStateMachine();
    }
    catch (Throwable t) {
      t.printStackTrace();
      painting = false;
      return;
    }
    flushKeys();
    // A frame target is dropped once the counter has passed it.
    if ((frameTarget != 0) && (frameCounter2 > frameTarget))
    {
      frameTarget = 0;
    }
    // Frames are counted only while focus is not locked.
    if (!focusLocked)
    {
      frameCounter2 += 1;
    }
    painting = false;
  }

  protected final void hideNotify()
  {
    // Player state 400 is STARTED and 300 is PREFETCHED, so pendingAction records whether player 5
    // was playing or was ready on page 5 when the canvas was hidden.
    if (players[5] != null)
    {
      if (players[5].getState() == 400)
      {
        pendingAction = 400;
      }
      if ((players[5].getState() == 300) && (currentPage == 5))
      {
        pendingAction = 300;
      }
    }

    stopSound();
    // Calls resume() unless keepRunning is set.
    if (!keepRunning)
    {
      resume();
    }
  }

  protected final void showNotify()
  {
    pause();
    // Acts on the pendingAction recorded by hideNotify, then clears it to -1 so it is handled only
    // once.
    if (pendingAction == 400)
    {
      playSound(5);
    }
    if (pendingAction == 300)
    {
      gameOver = true;
      lastTickTime = System.currentTimeMillis();
    }

    pendingAction = -1;
  }

  static boolean isSoundOn()
  {
    // Reports whether a frame target was pending and consumes it, so a second call returns false.
    clickPending = (frameTarget != 0);
    frameTarget = 0;
    return clickPending;
  }

  public static void collectGarbage()
  {
    try
    {
      System.gc();
      // Sleeps 200 ms after requesting collection and ignores any interruption.
      Thread.sleep(200L);
    }
    catch (Exception ignored) {
    }
  }

  private static void resetClip() {
    graphics.setClip(0, 0, 240, 320);
  }

  private static void handleFirstMenu() {
    // The result is cast to byte. -2 is taken only outside hard mode, and non-negative values are
    // menu choices.
    byte choice = (byte) updateMenuList(true, hardMode ? -1 : 2, 3);
    redraw = false;
    if ((!hardMode) && (choice == -2))
    {
      showDifficultyMenu();
      drawHints();
    }
    if (choice >= 0)
    {
      clearMenuItems();
      Tournament.setStage(choice);
      screenId = 33;
      stopSound();
    }
  }

  private static void handleSecondMenu() {
    byte choice = (byte) updateMenuList(true, hardMode ? -1 : 2, 3);
    redraw = false;
    if ((!hardMode) && (choice == -2))
    {
      returnToMenu(true);
    }
    if (choice >= 0)
    {
      clearMenuItems();
      // The chosen row is mapped through bestTimes to get the mode value.
      Tournament.setMode((byte) bestTimes[choice]);
      if (hardMode)
      {
        Tournament.setStage(Tournament.unlockedLevel);
        screenId = 35;
      }
      else
      {
        screenId = 31;
        nextFrame();
      }
    }
  }

  /**
   * Returns the scroll-line animation to its idle state, and drawScrollLines then does nothing on
   * animated calls.
   */
  public static void resetState() {
    isServing = true;
    fontSize = 0;
    choiceIndex = 0;
    frameCount = 0;
  }

  public static boolean drawScrollLines(int fromY, int height, int color, int type, boolean animated)
  {
    // Heights below 20 are raised to 20.
    if (height < 20)
    {
      height = 20;
    }

    // An animated call keeps isServing and returns at once while it is set, and a non-animated
    // call always clears it, so only a non-animated call can restart the effect.
    isServing &= animated;
    
    if (isServing){
      return false;
    }
    // The sweep is finished once choiceIndex reaches 240. A non-animated call also resets all
    // counters here.
    if (choiceIndex >= 240)
    {
      isServing = true;
      if (!animated)
      {
        fontSize = 0;
        choiceIndex = 0;
        frameCount = 0;
      }

    }

    graphics.setClip(0, fromY, 240, height + 1);
    graphics.setColor(color);

    // Animated mode first grows the gap by height/8 per frame. With height 40 fontSize goes 0, 5,
    // 10, 15, 20, and from then on a centre line sweeps right in 80-pixel steps, taking three
    // frames.
    if ((animated) && (fontSize <= (height >> 1) - 1))
    {
      fontSize += (height >> 3);
    }
    if ((animated) && (fontSize >= (height >> 1) - 1))
    {
      graphics.drawLine(choiceIndex, fromY + height / 2, 240, fromY + height / 2);
      choiceIndex += 80;
    }
    else
    {
      // Two lines grow 36 pixels per frame from opposite edges, offset inward by fontSize.
      graphics.drawLine(0, fromY + fontSize, frameCount * 36, fromY + fontSize);

      graphics.drawLine(240 - frameCount * 36, fromY + height - fontSize, 240, fromY + height - fontSize);
    }

    // From the eighth frame on, the area between the lines is filled when type is not negative.
    if ((frameCount > 6) && (type >= 0))
    {
      drawFrame(type, 0, fromY + 1 + fontSize, 240, height - 1 - fontSize * 2);
    }

    frameCount += 1;
    resetClip();
    // Returns true once 36*frameCount reaches the width: after the seventh call, because 7 * 36 =
    // 252.
    if (240 <= frameCount * 36) {
      return true;
    }
    return false;
  }

  private static void fillScreen(int color) {
    drawFrame(color, 0, 0, 240, 320);
  }

  private static void showSplash() {
    // Works only while redraw is set. Any exception leaves the frame unchanged.
    if (redraw)
    try
    {
      // The first image shows for 18 calls and the second for 20 (frame2 18 to 37), then the
      // screen moves to 2. Anchor 3 centres each image on the screen.
      if (frame2 < 18)
      {
        frame2 += 1;
        backBuffer = Image.createImage("/net.png");
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);

        graphics.drawImage(backBuffer, 120, 160, 3);
      }
      else if (frame2 < 38) {
        frame2 += 1;
        backBuffer = Image.createImage("/kz.png");
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);

        graphics.drawImage(backBuffer, 120, 160, 3);
      }
      else
      {
        backBuffer = null;
        screenId = 2;
      }
    }
    catch (Exception ignored)
    {
    }
  }

  private static void drawLoading()
  {
    int percent = advanceLoading();
    if (redraw)
    {
      fillScreen(0);
      introLayer.draw(graphics, 0, 320 / 2 - 22, 320 / 2, 0, 0, 0);
    }
    // Leaves only when loading reports -1 and at least 3000 ms have passed since startTime, so
    // short loads still show the intro.
    if ((percent == -1) && (System.currentTimeMillis() - startTime >= 3000L))
    {
      introLayer = null;
      collectGarbage();
      screenId = 3;
      redraw = true;
      return;
    }
    drawProgressBar(16776960, 320 - 24, 320 / 2, 3, percent);

    redraw = true;
  }

  private static void updateMenu2()
  {
    if (redraw)
    {
      fillScreen(0);
      smallFont.setAnimation(0);
      smallFont.drawText(graphics, randomInt(1, 1), 240 / 2, 320 / 2, 3);
      drawSoftKeys(6, 5, false);
      redraw = false;
    }
    // Reacts to any key in mask 0x1C020. flags[0] becomes 1 only when the 0x8000 bit is the sole
    // one of those set, and 0 otherwise, which restarts sound 5.
    if ((keyState & 0x1C020) != 0)
    {
      flags[0] = ((keyState & 0x14020) == 0 ? 1 : 0);
      dialog.setVariant(0);
      redraw = true;
      screenId = 4;
      if (flags[0] == 0)
      {
        stopSound();
        playSound(5);
      }
    }
  }

  public static void startGame(int level)
  {
    focusLocked = false;
    resetStack();
    phase = 0;
    redraw = true;
    // A non-negative level is kept in blinkTimer and opens screen 8. Otherwise the current screen
    // is kept.
    if (level >= 0)
    {
      blinkTimer = level;
      screenId = 8;
    }
    // The bigFont frame always moves forward by two.
    advanceMenu(2);
    collectGarbage();
    racketX = 0;
  }

  public static ItemList loadScreen(String file, boolean isSpecial, int model, boolean keepResources) {
    // A null file reuses the resources already loaded.
    if (file != null) {
      loadResources(file, isSpecial);
    }
    byte[] buffer = loadEntry(model, (byte[]) null);
    // keepResources releases the stream and keeps the entry, while otherwise only the entry for
    // model is released.
    if (keepResources)
      releaseStream();
    else
      releaseEntry(model);
    ItemList list;
    (list = new ItemList()).load(buffer, 0);
    return list;
  }

  /**
   * Applies the variant to six lists. courtSprite, dialog and introLayer are left unchanged.
   */
  public static void setDifficulty(int difficulty) {
    smallFont.setVariant(difficulty);
    inputFont.setVariant(difficulty);
    labelFont.setVariant(difficulty);
    bigFont.setVariant(difficulty);
    button.setVariant(difficulty);
    labelLayer.setVariant(difficulty);
  }

  public static void refreshMenus()
  {
    inputFont.refresh(true);
    labelFont.refresh(true);
    smallFont.refresh(true);
    bigFont.refresh(true);
    button.refresh(true);
    labelLayer.refresh(true);
    courtSprite.refresh(true);
  }

  public static void advanceMenu(int offset) {
    // Does nothing before bigFont is loaded. The frame is read after reset, so the offset applies
    // to the post-reset frame.
    if (bigFont != null)
    {
      bigFont.reset();
      bigFont.setFrame(bigFont.getFrame() + offset);
    }
  }
}
