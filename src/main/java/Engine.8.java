/*
 * Drives a game canvas: run() repaints and then paces each frame to about 83 ms, while the key
 * callbacks collect pressed, held and released bits that the static screen routines read and later
 * clear. The stage menu (updateMenuState) moves two small state bytes, lastGesture and
 * actionState, through slot picking, stage advancing and level start, which goes through setActive
 * and advanceState into currentItems. After a level, finishLevel sets pendingPoints, and
 * drawResultScreen counts them into coins and a rank bar. drawRankRows animates the stat bars from
 * codesB toward the targets that applyItemUpgrade adds to codesA. loadResources reads an offset
 * table and optionally every entry of a packed resource.
 */
import com.hellomoto.fullscreen.FullCn;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

// Game canvas: runs the repaint loop, handles key input and draws the menu screens.
public final class Engine extends FullCn implements Runnable {
   // Checked after the repaint loop ends
   public static boolean quitRequested = false;
   static int[] itemCodes;
   static int[] numbers;
   static String[] hintLabels;
   static int[] levelRows;
   /**
    * When set, the run loop calls setPhase(5) once more than 1000 ms have passed since
    * lastTickTime, then clears this flag.
    */
   static boolean gameOver;
   static long lastTickTime;
   public static boolean isServing;
   static int phase;
   static int[] groupIds;
   static int level;
   static String[] messages;
   static int checksum;
   static int timerValue;
   /**
    * Two ints, x then y, where the accented line of the tracked row ends in the column just before
    * the current row; set by drawCurveSegment.
    */
   private static int[] connectorPoints;
   private static boolean highlightOn;
   /**
    * Set by drawCurveSegment once the highlight has fully grown in its column; it is never cleared
    * here.
    */
   private static boolean busy;
   /**
    * Highlight animation length in pixels; it grows by one on every drawCurveSegment call,
    * recursive calls included.
    */
   private static int drawProgress;
   /**
    * Panel drawn by drawOverlay at (42,60); nulled together with the two cursors once a level is
    * chosen from the detail view.
    */
   private static ItemCursor currentMenu;
   private static int frame;
   /**
    * Points not yet moved into coins; drawResultScreen transfers them a few at a time.
    */
   private static int pendingPoints;
   static long lastGcTime;
   /**
    * Read from the first two bytes of the resource, little-endian, so at most 65535.
    */
   static int entryCount;
   /**
    * Reset to 0 when the stream is kept open instead of reading all entries at load time.
    */
   static int loadedUpTo;
   static int[] entryOffsets;   // byte offsets of each entry
   static byte[][] entryData;   // loaded entries
   static InputStream resourceStream;
   private static final Random random;
   private static final int[][] palette;
   static Graphics graphics;
   private static Player[] players;
   public static final int[] colors;
   public static boolean fullScreen;
   public static int frameCounter2;
   public static ItemList smallFont;
   public static ItemList bigFont;

   // Input state
   static int keyState;         // pressed-edge bits
   static int keysHeld;         // keys currently held
   static int ballX;            // released-edge bits
   static int ballY;            // released while held
   static int ballSpeed;        // last key codes, one per byte
   /**
    * Selects the screen; this code sets 23 or 24 after a level, 25 when backing out of the stage
    * menu and 29 for detail stages numbered 13 or more.
    */
   static int screenId;
   public static int[] currentItems;
   private static ItemCursor leftButton;
   private static ItemCursor cursorSprite;
   public static int bestScore;
   public static int totalScore;
   public static byte[][] cachedPatterns;
   public static int columnCount2;
   public static int elapsedTime;
   static int currentLevel;
   /**
    * One row per level: column 3 goes to startLevel, and columns 1, 2 and 0 are copied into
    * currentItems[2..4].
    */
   static int[][] levelTable;
   public static boolean redraw;
   public static boolean keepRunning;           // true = pause the repaint loop
   static boolean hardMode;
   private static int menuIndex;
   /**
    * Stage index from 0 to 51; advancing from 51 wraps back to 0.
    */
   static byte currentStage;
   static byte currentSlot;
   /**
    * Scroll offset of the stage map; starts at -2 and rises only while levelC + 5 stays within 51.
    */
   static byte levelC;
   static int lastCommand;
   static short ballFlags;
   static boolean isFinished;
   /**
    * Pending menu action: -1 none, 0 wrap to stage 0, 1 advance one stage, 2 held until backed
    * out.
    */
   private static byte actionState;
   /**
    * Menu sub-view: -1 none, 0 slot picker, 1 level detail, 2 sub-menu.
    */
   private static byte lastGesture;
   /**
    * Percentage kept within 0..100 by drainEnergy; it scales the hard-mode bonus.
    */
   private static byte energy;
   /**
    * Accumulated points; ratingFromTicks turns them into a rank, where smaller is better.
    */
   private static int coins;
   /**
    * Per-stat level; a stat below 5 still has a bar to fill and a next threshold in itemValues.
    */
   public static int[] currentPreset;
   /**
    * Target bar amounts per stat; codesB holds the amounts currently shown and is moved toward
    * these by drawRankRows.
    */
   private static int[] codesA;
   private static int[] codesB;
   /**
    * Per stage, slots 0..2 hold level numbers or -1 for an empty slot.
    */
   private static int[][] levelLayout;
   private static int[][] rewardTable;
   private static int[][] rewardIndex;
   /**
    * Amount that applyItemUpgrade adds to one or two stats of codesA for item n.
    */
   public static int[] itemCosts;
   /**
    * Threshold per stat level; filling it advances currentPreset and keeps any remainder.
    */
   public static int[] itemValues;

   /**
    * Draws the stage menu and interprets one frame of keys against lastGesture and actionState; it
    * must see the keyState bits before anything clears them.
    */
   private static void updateMenuState() {
      // flags and settings pick the soft-key labels passed to drawBackgroundScreen; -1 means none,
      // and the first matching branch wins.
      int flags = -1;
      int settings = -1;
      int[] stages = levelLayout[currentStage];
      if (stages[0] == -1 && stages[1] == -1 && stages[2] == -1 && lastGesture == -1 && actionState == -1) {
         flags = 32;
      } else if (lastGesture == 1) {
         flags = 2;
         settings = 74;
      } else if (lastGesture == -1 && actionState == -1) {
         flags = 32;
         settings = 3;
      } else if (actionState == 2) {
         flags = 2;
      } else if (actionState != -1) {
         flags = 6;
         settings = 5;
      } else if (lastGesture == 0) {
         flags = 2;
         settings = 3;
      } else if (lastGesture == 2) {
         settings = 3;
      }
      drawBackgroundScreen(getString(1, 201), flags, settings);
      drawLevelCard(48, 208, currentPreset, null);
      drawStatsView();
      // 2304 is the down-action bits (2048 plus key 8); with no pending action it queues a wrap at
      // stage 51, otherwise an advance.
      if ((keyState & 2304) != 0 && lastGesture == -1 && actionState == -1) {
         if (currentStage == 51) {
            actionState = 0;
         } else {
            actionState = 1;
         }
      }
      int stage = levelLayout[currentStage][currentSlot];
      // 81952 combines key code -6 (65536) with the fire bits 16384 and 32, so the soft key, fire
      // and key 5 all confirm.
      if ((keyState & 81952) != 0) {
         // Confirming in the detail view starts the level, or opens screen 29 for slot values 13
         // and above, then tears the menu down and returns early.
         if (lastGesture == 1) {
            if (stage >= 13) {
               screenId = 29;
            } else {
               setActive(true);
            }
            clearKeys();
            drawStageMap();
            drawOverlay();
            drawButtons();
            currentMenu = null;
            cursorSprite = null;
            leftButton = null;
            return;
         }
         // The action is consumed here, so it runs once per confirm even if the key stays held.
         byte action = actionState;
         actionState = -1;
         switch (action) {
            case -1: {
               int[] slots = levelLayout[currentStage];
               // The slot picker opens only when the stage has at least one filled slot; otherwise
               // confirming does nothing.
               if (lastGesture == -1 && (slots[0] != -1 || slots[1] != -1 || slots[2] != -1)) {
                  lastGesture = 0;
                  frame = 0;
                  clearKeys();
                  drawOverlay();
                  drawStageMap();
                  updateSlotPicker();
                  drawButtons();
                  return;
               }
               break;
            }
            case 0:
               currentStage = 0;
               currentSlot = 0;
               levelC = -2;
               break;
            case 1:
               currentStage++;
               // The map scrolls one step once the stage is more than two ahead of levelC; for
               // example stage 5 with levelC 2 moves levelC to 3.
               if (currentStage - levelC > 2 && levelC + 5 <= 51) {
                  levelC++;
               }
               // A negative amount restores energy: -250 gives a drain of -25, so energy rises by
               // 25 points, capped at 100.
               drainEnergy(-250);
               accessRecord(true, 2);
               break;
            case 2:
               actionState = 2;
               break;
            default:
               lastGesture = -1;
               break;
         }
      } else if ((keyState & 32768) != 0) {
         if (actionState == -1 && lastGesture == -1) {
            screenId = 25;
         } else if (actionState == 2) {
            actionState = -1;
            lastGesture = -1;
         } else if (actionState == 1 || actionState == 0) {
            actionState = -1;
         } else if (actionState == -1 && lastGesture == 1) {
            clearKeys();
            lastGesture = 0;
         }
      }
      drawOverlay();
      drawStageMap();
      if (lastGesture == 0) {
         updateSlotPicker();
      } else if (lastGesture == 1) {
         drawFrame(10003877, 0, 56, 240, 125);
         drawFrame(1613039, 0, 57, 240, 123);
         advanceMenu(2);
         // Text index 158 plus the slot value gives the description shown for that level.
         bigFont.drawTextBox(graphics, getString(1, 158 + stage), 120, 118, 3, 232);
         advanceMenu(1);
      }
      if (lastGesture == 2) {
         updateSubMenu();
      }
      drawMessagePopup();
      drawButtons();
   }

   private static void drawOverlay() {
      if (currentMenu != null) {
         drawPanel(currentMenu, 42, 60);
      }
   }

   private static void drawButtons() {
      if (leftButton != null && cursorSprite != null) {
         leftButton.step(175, 52);
         cursorSprite.step(175, 188);
      }
   }

   private static void advanceWorld() {
      if (currentStage == 51) {
         currentStage = 0;
         currentSlot = 0;
         levelC = -2;
      } else {
         currentStage++;
         if (currentStage > 2 && levelC + 5 <= 51) {
            levelC++;
         }
      }
   }

   /**
    * With close true, the chosen slot's level is started and its results are prepared before the
    * input mode switches; with false only the input mode and redraw change.
    */
   private static void setActive(boolean close) {
      if (close) {
         currentLevel = levelLayout[currentStage][currentSlot];
         startLevel((levelTable)[currentLevel][3]);
         assignSlots(getColumnBits(getBoardRemainder()), bestScore, -1);
         advanceState();
      }
      setInputMode(close);
      redraw = true;
   }

   /**
    * Turns the rank into bonus stars added to lastCommand: rank below 10 adds 2 and below 50 adds
    * 1, so with lastCommand 1 and rank 8 the rating is 3.
    */
   private static void advanceState() {
      int rank = ratingFromTicks(coins);
      int rating = lastCommand;
      if (rank < 10) {
         rating += 2;
      } else if (rank < 50) {
         ++rating;
      }
      // Computed before the cap, so a rating of 3 or more can set isFinished while the stored
      // rating is still 2.
      isFinished = rating > 2 && columnCount2 == elapsedTime - 1;
      if (rating > 2) {
         rating = 2;
      }
      currentItems[1] = rating;
      currentItems[2] = (levelTable)[currentLevel][1];
      currentItems[3] = (levelTable)[currentLevel][2];
      currentItems[4] = (levelTable)[currentLevel][0];
   }

   // Shows the points being counted into the rating bar and the stat rows.
   private static void drawResultScreen() {
      drawBackgroundScreen(getString(1, 192), -1, -1);
      drawTitledBox(10003877, 1613039, getString(1, 111), 10, 40, 220, 60, 22, smallFont, 0, 6, false);
      // Each frame updates the display and moves some pendingPoints into coins, so it is meant to
      // be called repeatedly.
      String pointsText = new StringBuffer().append("").append(pendingPoints).toString();
      drawLabel(pointsText, 11, 64, 218, 13, 6052956, bigFont, 0, 6);
      drawFrame(6052956, 11, 79, 218, 13);
      drawFrame(10003877, 13, 81, 214, 9);
      int rank = ratingFromTicks(coins);
      int barWidth = 0;
      // The bar shows progress between the current rank and the next better one: coins 2000 gives
      // rank 8, start 1817, next 2045, span 228, width 183*212/228 = 170.
      if (rank > 1) {
         int rankStart = ticksForRating(rank);
         int rankSpan = ticksForRating(rank - 1) - rankStart;
         barWidth = (coins - rankStart) * 212 / rankSpan;
      } else {
         // Rank 1 is the best rank, so there is nothing left to count and the remaining points are
         // dropped.
         pendingPoints = 0;
      }
      drawFrame(1613039, 14, 82, barWidth, 7);
      // Every third frame one point moves while more than two are pending; the final two or fewer
      // move at once.
      if (frameCounter2 % 3 == 0) {
         if (pendingPoints - 1 > 1) {
            coins++;
            pendingPoints--;
         } else {
            coins += pendingPoints;
            pendingPoints = 0;
         }
      }
      String rankText = new StringBuffer().append(getString(1, 108)).append(": ").append(ratingFromTicks(coins)).toString();
      drawLabel(rankText, 11, 94, 218, 22, 6052956, bigFont, 0, 6);
      boolean tallyDone = drawRankRows(37, 160);
      drawSoftKeys(-1, tallyDone ? 3 : -1, true);
      // Confirm works only after every stat bar has settled; any points still pending are added to
      // coins before leaving.
      if (tallyDone && (keyState & 81952) != 0) {
         confirmAction();
         coins += pendingPoints;
         pendingPoints = 0;
      }
   }

   static void finishLevel(boolean success) {
      screenId = success ? 23 : 24;
      // No reward is given for a column count of 0 or for a slot value of 13; otherwise the
      // level's reward row is indexed by columns minus one.
      if (columnCount2 > 0 && levelLayout[currentStage][currentSlot] != 13) {
         pendingPoints = rewardTable[rewardIndex[currentLevel][7]][columnCount2 - 1];
      }
      // ballFlags is applied at a tenth: 300 lowers energy by 30 points.
      drainEnergy(ballFlags);
      advanceWorld();
      stopPlayer(3);
      stopPlayer(4);
      if (!success) {
         stopSound();
      }
      redraw = true;
   }

   /**
    * In hard mode, with the sprite at x 0, points are scaled between 30% (energy 0) and 100%
    * (energy 100); for example x 200 at energy 50 gives 200*65/100 = 130.
    */
   public static int applyHardModeBonus(int x, Racer sprite) {
      int points = x;
      if (hardMode && ((Sprite) sprite).x == 0) {
         points = x * (30 + (energy) * 70 / 100) / 100;
      }
      return points;
   }

   public static void drainEnergy(int amount) {
      // Integer division truncates toward zero, so amounts between -9 and 9 change nothing.
      int drain = 100 * amount / 1000;
      energy = (byte) (energy - drain);
      if (energy < 0) {
         energy = 0;
      } else if (energy > 100) {
         energy = 100;
      }
   }

   // Maps collected points to a rank; fewer points give a higher rank number.
   private static int ratingFromTicks(int ticks) {
      // Piecewise linear bands; for example 2000 points fall in the 1360..2960 band, giving 10 -
      // 640*7/1600 = 8.
      int rating;
      if (ticks >= 5960) {
         rating = 1;
      } else if (ticks > 2960) {
         rating = 3 - (ticks - 2960) * 2 / 3000;
      } else if (ticks > 1360) {
         rating = 10 - (ticks - 1360) * 7 / 1600;
      } else if (ticks > 460) {
         rating = 50 - (ticks - 460) * 40 / 900;
      } else if (ticks > 120) {
         rating = 100 - (ticks - 120) * 50 / 340;
      } else {
         rating = 150 - ticks * 50 / 120;
      }
      return rating;
   }

   // Inverse of ratingFromTicks: points needed to reach a rank.
   private static int ticksForRating(int rating) {
      // Because of integer rounding the two functions do not always round-trip: rank 8 needs 1817
      // points, yet 1817 points give rank 9.
      if (rating <= 0) {
         rating = 1;
      }
      int ticks = 0;
      if (rating >= 100) {
         ticks = (150 - rating) * 120 / 50;
      } else if (rating >= 50) {
         ticks = 120 + (100 - rating) * 340 / 50;
      } else if (rating >= 10) {
         ticks = 460 + (50 - rating) * 900 / 40;
      } else if (rating >= 3) {
         ticks = 1360 + (10 - rating) * 1600 / 7;
      } else if (rating >= 1) {
         ticks = 2960 + (3 - rating) * 3000 / 2;
      }
      return ticks;
   }

   /**
    * codesA is first copied into codesB so that drawRankRows animates from the old values up to
    * the new targets.
    */
   public static void applyItemUpgrade(int gain, int n) {
      for (int i = 0; i < 5; i++) {
         codesB[i] = codesA[i];
      }
      int one = -1;
      int two = -1;
      // gain selects which stats, indices 0..4, receive the item's cost; an unknown gain adds to
      // none of them.
      switch (gain) {
         case 0:
            one = 2;
            two = 4;
            break;
         case 1:
            one = 3;
            two = 1;
            break;
         case 2:
            one = 0;
            break;
         case 3:
            one = 3;
            break;
         case 4:
            one = 0;
            two = 4;
            break;
         default:
            break;
      }
      int bar = itemCosts[n];
      if (one >= 0) {
         codesA[one] += bar;
      }
      if (two >= 0) {
         codesA[two] += bar;
      }
   }

   // Draws the stat rows and fills their bars step by step; returns true once all bars are filled.
   private static boolean drawRankRows(int x, int y) {
      int left = x;
      int top = y;
      // With five labels the box is 23*5+5 = 120 pixels tall; barX equals left + 110.
      int boxHeight = 23 * hintLabels.length + 5;
      drawFrame(1613039, left, top, 166, boxHeight);
      drawFrame(10003877, left + 1, top + 1, 164, boxHeight - 2);
      drawFrame(1613039, left, top - 22 - 3, 151, 25);
      drawFrame(10003877, left + 1, top - 22 - 3 + 1, 149, 25);
      drawFrame(6052956, left + 3, top - 22 - 3 + 2, 146, 25);
      bigFont.drawText(graphics, getString(0, 70), left + 5, top - 11 + 3 + 2, 6);
      int barX = left + 2 + 166 - 4 - 50 - 2;
      boolean active = true;
      for (int i = 0; i < hintLabels.length; i++) {
         drawFrame(6052956, left + 2, top + 23 * i + 5 - 1, 162, 22);
         bigFont.drawText(graphics, hintLabels[i], left + 3, top + 23 * i + 5 + 2 + 3, 20);
         drawFrame(10003877, barX, top + 23 * i + 5, 50, 20);
         int total = 1;
         if (currentPreset[i] < 5) {
            total = itemValues[currentPreset[i]];
            // The bar grows by a fiftieth of the threshold every fourth frame, so filling one
            // level takes about 200 frames.
            int number = total / 50;
            if (codesB[i] != codesA[i]) {
               active = false;
               if (frameCounter2 % 4 == 0) {
                  codesB[i] += number;
                  if (codesB[i] >= codesA[i]) {
                     codesB[i] = codesA[i];
                  }
                  // Reaching the threshold raises the stat level and carries the excess: threshold
                  // 100 with target 130 leaves 30 at the next level.
                  if (codesB[i] >= total) {
                     codesA[i] -= total;
                     codesB[i] -= total;
                     currentPreset[i]++;
                  }
               }
               drawFrame(16773120, barX, top + 23 * i + 5, Math.min(total, codesA[i]) * 50 / total, 20);
            }
         }
         if (currentPreset[i] < 5) {
            drawFrame(1613039, barX, top + 23 * i + 5, Math.min(total, codesB[i]) * 50 / total, 20);
         }
         bigFont.drawText(graphics, new StringBuffer().append(getString(1, 112)).append(currentPreset[i]).toString(), 101,
               top + 23 * i + 5 + 1 + 3, 20);
      }
      return active;
   }

   // Draws one column of paired lines and recurses into the next column of cachedPatterns.
   private static void drawCurveSegment(int x, int y, int length, int height, byte[][] heights, int column, int baseColor, int accentColor) {
      int right = x + length;
      // heights[column] holds unit+1 values taken in pairs; the larger value of each pair gets
      // accentColor and the smaller one keeps baseColor.
      int unit = heights[column].length - 1;
      // halfStep is half a slot height rounded up, which is how far the highlight grows vertically
      // toward the middle.
      int halfStep = height / unit + 1 >> 1;
      for (int i = 0; i <= unit; i += 2) {
         int upperColor = baseColor;
         int lowerColor = baseColor;
         if (heights[column][i] > heights[column][i + 1]) {
            upperColor = accentColor;
         } else if (heights[column][i] < heights[column][i + 1]) {
            lowerColor = accentColor;
         }
         int upperY = y + i * height / unit;
         int lowerY = y + (i + 1) * height / unit;
         int midY = upperY + lowerY >> 1;
         graphics.setColor(upperColor);
         graphics.drawLine(x, upperY, right, upperY);
         graphics.drawLine(right, upperY, right, midY);
         graphics.setColor(lowerColor);
         graphics.drawLine(x, lowerY, right, lowerY);
         graphics.drawLine(right, lowerY, right, midY);
         int index = getCurrentRow();
         int row = getRowOffset(column);
         // Records where the accented line of the tracked row ends in the previous column, so that
         // the next column can be joined to it.
         if (column == index - 1 && (i == row && upperColor == accentColor || i + 1 == row && lowerColor == accentColor)) {
            connectorPoints[0] = x + length;
            connectorPoints[1] = midY;
         }
         if (highlightOn && column == index && (i == row || i + 1 == row)) {
            graphics.setColor(16776960);
            // The highlight first draws along both lines for length pixels, then grows toward the
            // middle until it reaches halfStep and sets busy.
            if (drawProgress < length) {
               graphics.drawLine(x, lowerY, x + drawProgress, lowerY);
               graphics.drawLine(x, upperY, x + drawProgress, upperY);
            } else {
               int inner = drawProgress - length;
               if (inner >= halfStep) {
                  inner = halfStep;
               }
               graphics.drawLine(x, lowerY, right, lowerY);
               graphics.drawLine(right, lowerY, right, lowerY - inner);
               graphics.drawLine(x, upperY, right, upperY);
               graphics.drawLine(right, upperY, right, upperY + inner);
               if (inner == halfStep) {
                  busy = true;
               }
            }
         }
      }
      // A column with two entries is the last; it ends in one horizontal line from its middle.
      // Otherwise the next column is drawn one slot narrower and offset by half a slot.
      if (unit == 1) {
         graphics.setColor(baseColor);
         int mid = y + (height >> 1);
         graphics.drawLine(right, mid, right + length, mid);
      } else {
         drawCurveSegment(right, y + 1 * height / (unit << 1), length, height * (unit - 1) / unit, cachedPatterns, column + 1, baseColor, accentColor);
      }
      drawProgress++;
   }

   private static void drawBorder(int x, int y) {
      // Draws a 40 by 23 box centred on (x, y) with a label inside.
      int left = x - 19 - 1;
      int top = y - 11;
      graphics.setColor(16776960);
      graphics.drawRect(left, top, 39, 22);
      drawFrame(7144709, left + 1, top + 1, 38, 21);
      bigFont.drawText(graphics, getString(1, 106), left + 2, top + 6, 20);
   }

   /**
    * Places the five labels around the point (x+59, y+44) and layers three outlines there: an
    * all-6 base, map, and values when it is not null.
    */
   private static void drawLevelCard(int x, int y, int[] map, int[] values) {
      drawFrame(6052956, x, y, 118, 76);
      if (!(screenId == 21)) {
         graphics.setColor(1613039);
         graphics.drawRect(x, y, 118, 76);
      }
      bigFont.drawText(graphics, hintLabels[0], x + 45, y + 5, 20);
      bigFont.drawText(graphics, hintLabels[1], x + 2, y + 25, 20);
      bigFont.drawText(graphics, hintLabels[2], x + 79, y + 56, 20);
      bigFont.drawText(graphics, hintLabels[3], x + 2, y + 56, 20);
      bigFont.drawText(graphics, hintLabels[4], x + 81, y + 25, 20);
      int[] base = new int[]{6, 6, 6, 6, 6};
      drawOutline(base, 20, x + 59, y + 44, 1613039);
      drawOutline(map, 20, x + 59, y + 44, 2424524);
      if (values != null) {
         drawOutline(values, 20, x + 59, y + 44, 16646318);
      }
   }

   private static void yieldThread() {
      Thread.yield();
   }

   public final void run() {
      // The loop runs while fullScreen is true; keepRunning only makes it yield instead of
      // repainting.
      while (fullScreen) {
         if (keepRunning) {
            yieldThread();
            continue;
         }
         long startMs = System.currentTimeMillis();
         repaint();
         serviceRepaints();
         long endMs = System.currentTimeMillis();
         // Waits in 15 ms slices until 83 ms have passed since the repaint started, and stops
         // early when the time left is shorter than the last slice took.
         for (long prevEndMs = 0L; endMs - startMs < 83L
               && (prevEndMs == 0L || 83L - (endMs - startMs) >= endMs - prevEndMs);
               prevEndMs = endMs, endMs = System.currentTimeMillis()) {
            long innerStart = System.currentTimeMillis();
            while (System.currentTimeMillis() - innerStart < 15L) {
               Thread.yield();
            }
            if (gameOver && System.currentTimeMillis() - lastTickTime > 1000L) {
               setPhase(5);
               gameOver = false;
            }
            yieldThread();
            // If the clock goes backwards, the start time is pulled back so the wait still ends.
            if (startMs > endMs) {
               startMs = endMs;
            }
         }
         // Requests garbage collection at most once every 2500 ms.
         if (System.currentTimeMillis() - lastGcTime > 2500L) {
            System.gc();
            lastGcTime = System.currentTimeMillis();
         }
      }

      // Sound is stopped and unloaded before destroyApp(true) ends the application.
      if (quitRequested) {
         stopSound();
         unloadSounds();
         GloftTO2007.instance.destroyApp(true);
      }
   }

   protected final void KEYRELEASED(int key) {
      int bit = keyToMask(key);
      // A key released while still held also goes into ballY, so a press and release within one
      // frame are both seen.
      if ((keysHeld & bit) != 0) {
         ballY |= bit;
      }
      ballX |= bit;
   }

   protected final void KEYPRESSED(int key) {
      int bit = keyToMask(key);
      // The pressed-edge bit is set only on the first press, so key repeat does not raise it again
      // until flushKeys clears the held bit.
      if ((keysHeld & bit) == 0) {
         keyState |= bit;
         keysHeld |= bit;
      }
      // When the history equals this exact value it is replaced by the key code; otherwise the
      // code is shifted into the top byte and the oldest byte drops out.
      if (ballSpeed == 706945834) {
         ballSpeed = key;
         return;
      }
      ballSpeed = ballSpeed >>> 8 | key << 24;
   }

   public static void clearKeys() {
      keyState = 0;
      keysHeld = 0;
      ballX = ballY = 0;
   }

   private static void flushKeys() {
      // 98304 is both soft-key bits, 32768 and 65536; they are treated as released every frame, so
      // they never stay held.
      final int mask = 98304;
      if ((keysHeld & mask) != 0) {
         ballY |= mask;
      }
      ballX |= mask;
      // Released keys leave the held set, and all edge bits are reset for the next frame.
      keysHeld = keysHeld & ~ballX;
      keyState = ballX = ballY = 0;
   }

   private int keyToMask(int key) {
      // Digits 0..9 map to bits 0..9, '*' to bit 18 and '#' to bit 19; directions combine their
      // own bit with the matching digit, for example UP is 1024|4, the same as key 2.
      if (key == -10) {
         return 0;
      }
      switch (key) {
         case -7:
            return 32768;
         case -6:
            return 65536;
         case 48:
            return 1;
         case 49:
            return 2;
         case 50:
            return 4;
         case 51:
            return 8;
         case 52:
            return 16;
         case 53:
            return 32;
         case 54:
            return 64;
         case 55:
            return 128;
         case 56:
            return 256;
         case 57:
            return 512;
         case 35:
            return 524288;
         case 42:
            return 262144;
         default:
            switch (getGameAction(key)) {
               case 1:
                  return 1028;
               case 2:
                  return 4112;
               case 5:
                  return 8256;
               case 6:
                  return 2304;
               case 8:
                  return 16416;
               default:
                  return 0;
            }
      }
   }

   /**
    * Reads the entry offset table from the top of the resource; if withSounds,
    * also reads all entries into entryData[] and closes the stream.
    */
   static void loadResources(String resource, boolean withSounds) {
      releaseStream();
      try {
         resourceStream = GloftTO2007.instance.getClass().getResourceAsStream(resource);

         // The header is a 2-byte little-endian count followed by one 4-byte little-endian offset
         // per entry.
         entryCount = resourceStream.read() & 0xFF;
         entryCount += (resourceStream.read() & 0xFF) << 8;
         entryOffsets = new int[entryCount];

         for (int i = 0; i < entryCount; i++) {
            entryOffsets[i] = resourceStream.read() & 0xFF;
            entryOffsets[i] += (resourceStream.read() & 0xFF) << 8;
            entryOffsets[i] += (resourceStream.read() & 0xFF) << 16;
            entryOffsets[i] += (resourceStream.read() & 0xFF) << 24;
         }

         if (withSounds) {
            entryData = new byte[entryCount][];
            // Entry sizes come from the gaps between offsets, so the last entry is never read and
            // stays null; entries with a size of 0 or less also stay null.
            for (int i = 0; i < entryCount - 1; i++) {
               int size = entryOffsets[i + 1] - entryOffsets[i];
               if (size > 0) {
                  entryData[i] = new byte[size];
                  resourceStream.read(entryData[i]);
               }
            }
            // After a full read the stream is closed and dropped; otherwise it stays open in
            // resourceStream for later reads.
            resourceStream.close();
            resourceStream = null;
            System.gc();
         } else {
            loadedUpTo = 0;
         }
      } catch (Exception e) {
         // load errors are ignored
      }
      System.gc();
   }

}
