/*
 * Runs a knockout tournament in which the player places items into eight cells and then plays
 * matches. Scores go into a bracket of three rows holding 8, 4 and 2 marks, and every other match
 * in a row is decided at random, weighted by item stats. A level is matchCount matches, split into
 * brackets of roundsPerBracket rounds; in double mode, pairs of cells form teams. startLevel
 * resets the shared cursor, cells and bracket. placeValue records a match and calls advanceTurn to
 * begin a new bracket, and drawPlayScreen draws the board and loads the next opponent.
 */
import com.hellomoto.fullscreen.FullCn;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class Engine extends FullCn implements Runnable {
   static String[] messages;
   static int[] rowData;
   static int[] columnData;
   static int[][] baseStats;
   static int[][] bonusStats;
   static int[][] extraTable;
   static int[] flags;
   static String[] labels;
   static int[] counters;
   public static int viewX;
   public static int viewY;
   static int[] buffer;
   private static Font[] fonts;
   static int state;
   static int subState;
   static int timer;
   static int counter;
   /**
    * Zeroed each frame before the bracket is drawn; drawBorder runs only when its x is nonzero
    * afterwards.
    */
   private static int[] markerPos;
   private static boolean transitionActive;
   private static boolean transitionDone;
   private static int transitionTimer;
   private static int pendingState;
   private static int pendingValue;
   static InputStream inputStream;
   private static short[][] shortData;
   static String[][] textTable;
   static Graphics graphics;
   private static Player[] players;
   /**
    * Scratch copies of a cell as {item, first option, second option}, filled by readCell so the
    * player's and partner's picks survive clearAllCells when advanceTurn starts a new bracket.
    */
   public static final int[] savedCell;
   public static final int[] savedPartnerCell;
   private static Thread thread;
   public static int frame;
   private static int lastKey;
   /**
    * Start index of the visible ticker window, advanced every second frame.
    */
   private static int tickerOffset;
   public static Font mainFont;
   public static Font titleFont;
   public static Font inputFont;
   public static Font tickerFont;
   public static Font headerSprite;
   static int keyState;
   static int entryTimer;
   private static int delayCounter;
   public static int[] currentItems;
   public static int selectedIndex;
   private static int[] lockedSlots;
   private static String[] dialogLabels;
   public static String title;
   private static int menuOffset;
   private static int menuCount;
   private static int selectionStep;
   private static int[] lastScores;
   private static ItemCursor itemCursor;
   public static int playerItem;
   public static int rivalItem;
   public static int rivalFirstOption;
   public static int rivalSecondOption;
   public static int partnerItem;
   public static int partnerFirstOption;
   public static int partnerSecondOption;
   public static int rivalPartnerItem;
   public static int rivalPartnerFirstOption;
   public static int rivalPartnerSecondOption;
   static Font[] levelIcons;
   /**
    * Outcome of the latest placeValue: 0 before any result on the board, 1 after a win, -1 after a
    * loss or tie; drawPlayScreen picks its message and key labels from it.
    */
   private static int lastResult;
   /**
    * Cell of the player in cellValues, or -1 until the first item is placed; the first placement
    * in updateMenu sets it and advanceTurn moves it at random.
    */
   public static int cursor;
   /**
    * Item index held by each cell, -1 when empty; in double mode cells 2k and 2k+1 form one team.
    */
   public static int[] cellValues;
   /**
    * Per-item flag set to 1 once the item sits in a cell, cleared by startLevel and by the clear
    * key in updateMenu.
    */
   public static byte[] itemUsed;
   public static byte[][] cellOptions;
   /**
    * Winner marks per round: row 0 has eight entries, row 1 four, row 2 two. Zero means undecided
    * or lost; resolveRound writes 2 for a random winner and placeValue writes the two real scores,
    * so the higher value of a pair is the side that advances.
    */
   public static byte[][] bracket;
   public static int bracketCount;
   public static int matchIndex;
   public static int matchCount;
   /**
    * Rounds per bracket, 3 in single mode and 2 in double mode; a bracket uses rows 3 minus its
    * rounds up to 2.
    */
   public static int roundsPerBracket;
   static int currentLevel;
   static int[][] levelData;
   public static boolean redraw;
   static boolean recordMode;
   static String playerName;
   private static int[][] keyboardGrid;
   private static int gridRow;
   private static int gridCol;
   static short totalPoints;
   static final byte[] recordData;

   /**
    * Scrolls the text one character every second frame, wrapping to the start at its length, shows
    * at most 35 characters from tickerOffset, then draws the header sprite and centres the title
    * on the 240-pixel width.
    */
   private static void drawTicker(String text) {
      drawFrame(10003877, 0, 28, 240, 20);
      if (frame % 2 == 0) {
         ++tickerOffset;
         if (tickerOffset == text.length()) {
            tickerOffset = 0;
         }
      }

      int end = Math.min(tickerOffset + 35, text.length() - 1);
      String visible = text.substring(tickerOffset, end);
      tickerFont.drawText(graphics, visible, 22, 33, 0);
      headerSprite.drawItem(graphics, 0, 0, 0, 0);
      int titleX = (240 - titleFont.measureText(title)) / 2;
      titleFont.drawText(graphics, title, titleX, 1, 0);
   }

   /**
    * Drives two dialogs that share the list helpers. When dialogLabels has ten entries, it is the
    * item list; otherwise it is the slot picker for the item in lastScores[selectionStep - 1].
    * Choosing an item opens the picker at the first free slot, and placing it fills cellValues,
    * marks itemUsed and returns to the item list. Once all slots are full, a further choice
    * switches to input mode. The panel and label box repaint only when their flags or redraw are
    * set.
    */
   private static void updateMenu() {
      boolean panelChanged = false;
      boolean labelChanged = false;
      int action = updateMenuList(false, -1, -1);
      int shownIndex = selectedIndex;
      int freeSlot = indexOfFree(cellValues);
      if (dialogLabels.length == 10) {
         // This key fills the remaining free slots through assignSlots and then treats the grid as
         // full, showing the item in the player's cell.
         if ((keyState & 2) != 0 && freeSlot >= 0) {
            assignSlots(8, -1, -1);
            freeSlot = -1;
            selectedIndex = cellValues[cursor];
            shownIndex = selectedIndex;
            setAnimFrames(selectedIndex, 0);
            redraw = true;
         } else if ((keyState & 8) != 0) {
            // The other key empties every cell and releases its item, so freeSlot becomes 0 to
            // mark the grid open again.
            for(int slot = 0; slot < cellValues.length; ++slot) {
               int item = cellValues[slot];
               if (item != -1) {
                  itemUsed[item] = 0;
                  cellValues[slot] = -1;
               }
            }

            cursor = -1;
            lockedSlots = null;
            freeSlot = 0;
            redraw = true;
         }

         if (action == -2) {
            clearMenuItems();
            resetSelection();
            return;
         }

         if (action == -3 && freeSlot >= 0) {
            panelChanged = true;
            labelChanged = true;
            setAnimFrames(selectedIndex, 0);
         } else if (action >= 0 && selectedIndex >= 0) {
            // With every slot filled, choosing moves on to input mode instead of opening the slot
            // picker.
            if (freeSlot == -1) {
               setInputMode(true);
               selectionStep = 1;
               return;
            }

            nextFrame();
            // Opens the eight-entry slot picker, passing the player's cell, and preselects the
            // first free slot.
            setMenuItems(1, new String[8], getString(1, 29), new int[]{cursor});
            selectedIndex = freeSlot;
         }
      } else {
         // In the picker the shown item is the one being placed, not the highlighted slot.
         shownIndex = lastScores[selectionStep - 1];
         if (action == -2) {
            setMenuItems(2, getStrings(1, 52, 61), getString(1, 29), compactArray(cellValues));
            drawHints();
         } else if (action >= 0 && selectedIndex >= 0) {
            cellValues[selectedIndex] = lastScores[selectionStep - 1];
            // The first item placed becomes the player's own cell.
            if (cursor == -1) {
               cursor = selectedIndex;
            }

            itemUsed[cellValues[selectedIndex]] = 1;
            setMenuItems(2, getStrings(1, 52, 61), getString(1, 29), compactArray(cellValues));
            drawHints();
            drawBackground();
            shownIndex = selectedIndex;
            freeSlot = indexOfFree(cellValues);
            // When this filled the last slot, the view jumps to the player's item and repaints
            // everything.
            if (freeSlot == -1) {
               selectedIndex = cellValues[cursor];
               shownIndex = selectedIndex;
               redraw = true;
            } else {
               labelChanged = true;
               panelChanged = true;
            }

            setAnimFrames(selectedIndex, 0);
         }
      }

      // Alternate texts apply before the player's cell is chosen and after all cells are full.
      boolean useAltText = cursor == -1 || freeSlot == -1;
      if (redraw) {
         // Confirm label 74 appears only once every slot is filled.
         drawBackgroundScreen(title, 2, freeSlot == -1 ? 74 : 3);
      }

      if (dialogLabels.length == 10) {
         drawSlotList(125, 102, -1, -1, 8);
      } else {
         drawSlotList(125, 102, selectedIndex, shownIndex, 8);
      }

      drawTicker(getString(1, 34));
      drawSlotPanel(itemCursor, shownIndex, getString(0, useAltText ? 12 : 11), 1613039, 3, 102, false, false, panelChanged || redraw);
      if (panelChanged || redraw) {
         drawLevelCard(3, 216, baseStats[shownIndex], null);
      }

      if (labelChanged || redraw) {
         drawLabelBox(52, shownIndex, -1, useAltText ? 1613039 : 12058624);
      }
      redraw = false;
   }

   private static boolean _hasCell(int round) {
      for(int i = 0; i < bracket[round].length; ++i) {
         if (bracket[round][i] != 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Strength of an item for random outcomes. Item 10 is a flat 100; any other item sums its five
    * base and five bonus stats, cut to 66 percent by integer division when reduced. Example: stats
    * summing to 150 give 150, or 150*66/100 = 99 when reduced.
    */
   private static int countCellWeight(int item, boolean reduced) {
      int weight = 0;
      if (item == 10) {
         return 100;
      }

      for(int i = 0; i < 5; ++i) {
         weight += baseStats[item][i] + bonusStats[item][i];
      }

      if (reduced) {
         weight = weight * 66 / 100;
      }

      return weight;
   }

   // Decides every match of a round at random, weighted by the players' strength.
   private static void resolveRound(int round) {
      // Entries i and i+1 of the row form one match, and the winner gets 2 so that findLeaf can
      // follow it in the next row. Double mode doubles the team index to reach each team's first
      // cell and adds the partner's weight; the reduced weight applies when a cell's first option
      // is set.
      for(int i = 0; i < bracket[round].length; i += 2) {
         int leftLeaf = findLeaf(round, i);
         int rightLeaf = findLeaf(round, i + 1);
         if (isDoubleMode()) {
            leftLeaf <<= 1;
            rightLeaf <<= 1;
         }

         int leftStrength = countCellWeight(cellValues[leftLeaf], cellOptions[leftLeaf][0] != -1);
         int rightStrength = countCellWeight(cellValues[rightLeaf], cellOptions[rightLeaf][0] != -1);
         if (isDoubleMode()) {
            leftStrength += countCellWeight(cellValues[leftLeaf + 1], cellOptions[leftLeaf + 1][0] != -1);
            rightStrength += countCellWeight(cellValues[rightLeaf + 1], cellOptions[rightLeaf + 1][0] != -1);
         }

         // Left wins when the drawn value falls below its strength, so strengths 120 and 80 favour
         // left in roughly 120 of 200 draws.
         if (equalsRandomInt(0, leftStrength + rightStrength) < leftStrength) {
            bracket[round][i] = 2;
         } else {
            bracket[round][i + 1] = 2;
         }
      }
   }

   /**
    * Returns the other member of an even/odd pair (4 gives 5, 5 gives 4); used for opponents
    * within a row and for team partners in double mode.
    */
   private static int flipIndex(int index) {
      return (index & 1) == 0 ? index + 1 : index - 1;
   }

   // Traces the winner of a match back to its first-round slot.
   private static int findLeaf(int round, int index) {
      // At the board's first row, the index is already a leaf. Otherwise it looks at children
      // 2*index and 2*index+1 in the previous row, follows the larger mark and takes the left on a
      // tie. In double mode the result is a team index, which callers shift left to reach the
      // first cell.
      if (round == getBoardHeight()) {
         return index;
      } else {
         int child = index << 1;
         if (bracket[round - 1][child] < bracket[round - 1][child + 1]) {
            ++child;
         }

         return findLeaf(round - 1, child);
      }
   }

   // Position of the player's match in the given round.
   private static int getRowOffset(int round) {
      // Addition binds tighter than the shift, so the cursor is shifted by the rounds since the
      // first row, plus one in double mode. Example, single mode at height 0: cursor 5 sits at 5
      // in row 0, 2 in row 1 and 1 in row 2; in double mode, cursor 5 is team 2 in the first row.
      return cursor >> round - getBoardHeight() + (isDoubleMode() ? 1 : 0);
   }

   private static int getColumnBits(int rounds) {
      // Cells a bracket of the given rounds holds, 1 << (rounds + 1) in double mode: 3 single
      // rounds or 2 double rounds both give 8, and one single round gives 2.
      return 1 << rounds + (isDoubleMode() ? 1 : 0);
   }

   /**
    * Clears the marks and match state but keeps cellValues and cursor, so the level restarts with
    * the same picks.
    */
   private static void resetBoard() {
      for(int round = 0; round < bracket.length; ++round) {
         for(int i = 0; i < bracket[round].length; ++i) {
            bracket[round][i] = 0;
         }
      }

      matchIndex = 0;
      transitionActive = false;
      transitionDone = false;
      lastResult = 0;
      totalPoints = 0;
   }

   /**
    * Row of the current match: the board's first row plus the rounds already played in this
    * bracket.
    */
   private static int getCurrentRow() {
      return getBoardHeight() + matchIndex % roundsPerBracket;
   }

   private static int getBoardHeight() {
      // First row used by the current bracket: 0 for a full single bracket, 1 for a full double
      // one, 2 for a one-round remainder.
      return 3 - getBoardRemainder();
   }

   private static int getBoardRemainder() {
      // Every bracket but the last has roundsPerBracket rounds, and the last has matchCount %
      // roundsPerBracket. Example, single mode with 4 matches: indexes 0 to 2 give 3 and index 3
      // gives 1. Once matchIndex reaches an evenly dividing matchCount, this yields 0, which is
      // why drawPlayScreen steps matchIndex back before reading the height.
      if (matchIndex / roundsPerBracket < matchCount / roundsPerBracket) {
         return roundsPerBracket;
      } else {
         return matchCount % roundsPerBracket;
      }
   }

   private static void readCell(int[] cell, int slot) {
      cell[0] = cellValues[slot];
      cell[1] = cellOptions[slot][0];
      cell[2] = cellOptions[slot][1];
   }

   private static void writeCell(int[] cell, int slot) {
      // Values pass through a byte cast, which keeps -1 and small item indexes unchanged.
      cellValues[slot] = (byte)cell[0];
      cellOptions[slot][0] = (byte)cell[1];
      cellOptions[slot][1] = (byte)cell[2];
   }

   private static void advanceTurn() {
      // When the new match opens a bracket (matchIndex a multiple of roundsPerBracket), the
      // player's cell and partner are saved and all cells and rows are cleared. The player then
      // goes to a random cell of the new bracket, and assignSlots is called with that cell count.
      ++matchIndex;
      int row = getCurrentRow();
      int height = getBoardHeight();
      if (matchIndex < matchCount && row == height) {
         readCell(savedCell, cursor);
         if (isDoubleMode()) {
            readCell(savedPartnerCell, flipIndex(cursor));
         }

         clearAllCells();
         // The cursor range follows the new bracket size, e.g. 0 to 1 for a one-round single
         // remainder.
         cursor = equalsRandomInt(0, getColumnBits(getBoardRemainder()) - 1);
         writeCell(savedCell, cursor);
         if (isDoubleMode()) {
            writeCell(savedPartnerCell, flipIndex(cursor));
         }

         ++bracketCount;
         assignSlots(getColumnBits(getBoardRemainder()), -1, -1);
         if (recordMode) {
            advanceState();
         }

      }
   }

   private static void clearAllCells() {
      // Reallocates the three rows at 8, 4 and 2 entries and marks every cell empty with no
      // options.
      bracket = new byte[3][];
      bracket[0] = new byte[8];
      bracket[1] = new byte[4];
      bracket[2] = new byte[2];

      for(int slot = 0; slot < cellValues.length; ++slot) {
         cellValues[slot] = -1;
         cellOptions[slot][0] = -1;
         cellOptions[slot][1] = -1;
      }

   }

   /**
    * Reads isDoubleMode, so currentItems must be set before this call; it resets the match
    * counters, cursor and item flags.
    */
   private static void startLevel(int matches) {
      matchCount = matches;
      matchIndex = 0;
      bracketCount = 0;
      cursor = -1;
      roundsPerBracket = isDoubleMode() ? 2 : 3;

      for(int i = 0; i < itemUsed.length; ++i) {
         itemUsed[i] = 0;
      }

      clearAllCells();
   }

   public static boolean isDoubleMode() {
      if (currentItems[0] == 1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Takes the scores of the player's match. Before the first write to a row, every match in it is
    * decided at random. The player's pair is then overwritten with the real scores, so findLeaf
    * later sees the higher score as the winner. Only a strictly higher player score wins and
    * advances; a tie counts as a loss.
    */
   public static void placeValue(int playerScore, int rivalScore) {
      int row;
      if (!_hasCell(row = getCurrentRow())) {
         resolveRound(row);
      }

      int offset = getRowOffset(row);
      bracket[row][offset] = (byte)playerScore;
      bracket[row][flipIndex(offset)] = (byte)rivalScore;
      if (playerScore > rivalScore) {
         lastResult = 1;
         advanceTurn();
      } else {
         lastResult = -1;
      }

      // In record mode, the scores and RaceGame counters are added to the byte totals in
      // recordData and to totalPoints before the record calls; otherwise other record ids are
      // used.
      if (recordMode) {
         recordData[2] += playerScore;
         recordData[3] += rivalScore;
         recordData[4] += RaceGame.counts[2][0] + RaceGame.counts[6][0];
         recordData[5] += RaceGame.counts[9][0];
         totalPoints += RaceGame.score;
         accessRecord(true, 2);
         accessRecord(true, 3);
         clearRecord(4);
      } else {
         accessRecord(true, 5);
         clearRecord(6);
      }

   }

   /**
    * Draws the bracket, stage counter, result message and end-of-level icon, then handles keys. A
    * confirm press on an unfinished board starts a transition. Once transitionDone is set, the
    * next opponent is found, and its item and options (plus both partners' in double mode) are
    * copied into the public globals before saveHint.
    */
   private static void drawPlayScreen() {
      boolean finished = false;
      boolean won = false;
      boolean doubleMode = isDoubleMode();
      int height = getBoardHeight();
      int row = getCurrentRow();
      int backLabel = -1;
      int confirmLabel = -1;
      int messageId = -1;
      if (!transitionActive) {
         // Before any result only confirm is offered.
         if (lastResult == 0) {
            confirmLabel = 3;
         } else if (matchIndex < matchCount) {
            if (lastResult > 0) {
               won = true;
               if (row == 3) {
                  messageId = 134;
               }

               confirmLabel = 3;
            } else if (recordMode) {
               messageId = 133;
               backLabel = -1;
               confirmLabel = 3;
            } else {
               messageId = 130;
               backLabel = 6;
               confirmLabel = 5;
            }
         } else {
            // matchIndex equals matchCount here, so it is stepped back for one read to get the
            // last bracket's height instead of a zero remainder.
            confirmLabel = 3;
            messageId = 131;
            finished = true;
            won = true;
            --matchIndex;
            height = getBoardHeight();
            ++matchIndex;
         }
      }

      drawBackgroundScreen(getString(1, 33), backLabel, confirmLabel);
      int slotCount;
      // Example: single mode at height 0 shows 8 slots in a list 165 pixels tall starting at 83; a
      // one-round remainder at height 2 shows 2 slots.
      int listHeight = 5 + ((slotCount = 1 << 3 - height + (doubleMode ? 1 : 0)) * 20 - 0);
      int listTop = 165 - listHeight / 2;
      drawSlotList(5, listTop, -1, -1, slotCount);
      markerPos[1] = 0;
      markerPos[0] = 0;
      int inset = doubleMode ? 12 + 10 : 12;
      drawCurveSegment(122, listTop + inset, 72 / (4 - height), listHeight - inset * 2, bracket, height, 6052956, 16776960);
      int lastRounds = 0;
      // Rounds in the final bracket, or a full bracket when matchCount divides evenly; the level
      // icon shows once the remaining matches fit in it. With 4 single matches that is 1 round, so
      // only the last match shows it.
      if ((lastRounds = matchCount % roundsPerBracket) == 0) {
         lastRounds = roundsPerBracket;
      }

      if (matchCount - matchIndex <= lastRounds) {
         Font icon = levelIcons[levelData[currentLevel][5]];
         icon.drawItem(graphics, 0, 0, 194 + icon.getWidth(0) / 2, 146 + icon.getHeight(0));
      }

      if (markerPos[0] != 0 && won) {
         drawBorder(markerPos[0], markerPos[1]);
      }

      int remaining;
      if ((remaining = matchCount - matchIndex) > 0) {
         String stepText = null;
         // The last three matches use strings 128, 127 and 126 for 1, 2 and 3 remaining; earlier
         // ones show the 1-based match number with a suffix.
         if (remaining <= 3) {
            stepText = getString(1, 128 - (remaining - 1));
         } else {
            stepText = formatStepCount(matchIndex + 1) + getString(1, 197);
         }

         mainFont.setText(stepText);
         drawFrame(6052956, 240 - (Font.width + 4), 48, Font.width + 4, Font.height + 4);
         mainFont.setAlignment(0);
         mainFont.drawText(graphics, stepText, 237, 56, 24);
      }

      if (!transitionActive && lastResult != 0 && messageId != -1) {
         String message = getString(1, messageId);
         mainFont.setText(message);
         int boxX = (240 - (Font.width + 16)) / 2;
         int boxY = (320 - (Font.height + 16)) / 2;
         graphics.setColor(1613039);
         graphics.drawRect(boxX, boxY, Font.width + 16, Font.height + 16);
         drawFrame(6052956, boxX + 1, boxY + 1, Font.width + 16 - 1, Font.height + 16 - 1);
         mainFont.setAlignment(1);
         mainFont.drawTextCentered(graphics, message, 120, boxY + 10, 16 | 1);
      }

      if (backLabel >= 0 && (keyState & 32768) != 0 && !transitionActive) {
         // Back acts only after a loss outside record mode; it clears the marks and returns to the
         // menu.
         if (!finished && (finished || !won) && !recordMode) {
            resetBoard();
            returnToMenu(true);
         }
      } else if ((keyState & 82464) != 0) {
         if (finished) {
            if (recordMode) {
               // A finished record run counts into recordData slot 0 for levels above 3, else slot
               // 1.
               int recordSlot = currentLevel > 3 ? 0 : 1;
               recordData[recordSlot]++;
               accessRecord(true, 2);
               endLevel(false);
            } else {
               returnToMenu(true);
               clearRecord(5);
            }
         } else if (!transitionActive) {
            // Clearing only the player's pair lets placeValue rewrite it while the other random
            // results in the row stay, since the row is still non-empty.
            if (_hasCell(row)) {
               int offset;
               bracket[row][offset = getRowOffset(row)] = 0;
               bracket[row][flipIndex(offset)] = 0;
               if (!won && recordMode) {
                  endLevel(false);
               }
            }

            transitionActive = true;
            transitionTimer = 0;
         }
      }

      if (transitionDone) {
         if (!finished) {
            int rival;
            // In the first row the opponent is the pair partner; later it is the winner traced
            // down the other half of the player's branch.
            if (row == height) {
               rival = flipIndex(cursor);
            } else {
               rival = findLeaf(row, flipIndex(getRowOffset(row)));
            }

            playerItem = cellValues[cursor];
            if (doubleMode) {
               if (row == height) {
                  // In the first row of double mode, cells 4k and 4k+1 meet 4k+2 and 4k+3, so the
                  // rival is the first cell of the other team in the block; e.g. cursor 1 gives
                  // rival 2 and rival partner 3. Later rows turn findLeaf's team index into its
                  // first cell.
                  int group = rival / 4;
                  if (rival % 4 < 2) {
                     rival = group * 4 + 2;
                  } else {
                     rival = group * 4;
                  }
               } else {
                  rival <<= 1;
               }

               int rivalPartner = flipIndex(rival);
               int partner = flipIndex(cursor);
               partnerItem = cellValues[partner];
               partnerFirstOption = cellOptions[partner][0];
               partnerSecondOption = cellOptions[partner][1];
               rivalPartnerItem = cellValues[rivalPartner];
               rivalPartnerFirstOption = cellOptions[rivalPartner][0];
               rivalPartnerSecondOption = cellOptions[rivalPartner][1];
            }

            rivalItem = cellValues[rival];
            rivalFirstOption = cellOptions[rival][0];
            rivalSecondOption = cellOptions[rival][1];
            saveHint();
         }

         transitionActive = false;
         transitionDone = false;
      }

   }

   /**
    * Moves one cell for the given direction mask, wrapping at every edge, and returns the
    * character code there; any other value leaves the position unchanged.
    */
   private static int navigateGrid(int direction) {
      switch(direction) {
         case 1028:
            if (gridRow <= 0) {
               gridRow = keyboardGrid.length - 1;
            } else {
               --gridRow;
            }
            break;
         case 2304:
            if (gridRow >= keyboardGrid.length - 1) {
               gridRow = 0;
            } else {
               ++gridRow;
            }
            break;
         case 4112:
            if (gridCol <= 0) {
               gridCol = keyboardGrid[0].length - 1;
            } else {
               --gridCol;
            }
            break;
         case 8256:
            if (gridCol >= keyboardGrid[0].length - 1) {
               gridCol = 0;
            } else {
               ++gridCol;
            }
      }

      return keyboardGrid[gridRow][gridCol];
   }

   /**
    * Draws the four sides starting one pixel in from each corner, leaving the corners open; the
    * frame spans width+1 by height+1 pixels.
    */
   private static void drawTileFrame(int color, int x, int y, int width, int height) {
      graphics.setColor(color);
      graphics.drawLine(x, y + 1, x, y + 1 + height - 2);
      graphics.drawLine(x + 1, y + height, x + 1 + width - 2, y + height);
      graphics.drawLine(x + width, y + 1, x + width, y + 1 + height - 2);
      graphics.drawLine(x + 1, y, x + 1 + width - 2, y);
   }

   private static void resetCursor() {
      gridRow = 0;
      gridCol = 0;
      entryTimer = 20;
   }

   /**
    * Names need 3 to 6 characters: the confirm label and key act only from 3, the name frame
    * changes colour at 6 and nothing more is appended. The grid is drawn cell by cell in
    * inputFont, and the selected cell is framed.
    */
   private static void drawNameEntry() {
      drawBackgroundScreen(getString(1, 176), 2, playerName.length() < 3 ? -1 : 1);
      String prompt = "\u63095\u952e\u8f93\u5165\u540d\u5b57";
      int promptWidth = mainFont.measureText(prompt) + 4;
      drawLabel(prompt, 240 - promptWidth >> 1, 70, promptWidth, 18, 1613039, mainFont, 0, 3);
      drawFrame(playerName.length() >= 6 ? 16773120 : 1613039, 80, 116, 80, 14);
      drawLabel(playerName, 81, 117, 78, 12, 6052956, inputFont, 0, 6);
      int cellWidth = inputFont.getWidth(0);
      int cellHeight = inputFont.getHeight(0) + 4;
      drawFrame(1613039, 54, 162, 136, 76);
      drawFrame(6052956, 55, 163, 134, 74);

      for(int row = 0; row < keyboardGrid.length; ++row) {
         for(int col = 0; col < keyboardGrid[row].length; ++col) {
            inputFont.drawText(graphics, String.valueOf((char)keyboardGrid[row][col]), 58 + col * cellWidth, 166 + row * cellHeight, 20);
         }
      }

      drawTileFrame(16773120, 56 + gridCol * cellWidth, 164 + gridRow * cellHeight, cellWidth, cellHeight);
      // Only the first direction mask found is used; the loop below calls navigateGrid at least
      // once and repeats while it lands on a space (32).
      int direction = -1;
      if ((keyState & 1028) != 0) {
         direction = 1028;
      } else if ((keyState & 2304) != 0) {
         direction = 2304;
      } else if ((keyState & 4112) != 0) {
         direction = 4112;
      } else if ((keyState & 8256) != 0) {
         direction = 8256;
      }

      // skips blank cells of the grid
      for(int cell = 32; cell == 32; cell = navigateGrid(direction)) {
      }

      if ((keyState & '耀') != 0) {
         handleMenuSelect();
      } else if ((keyState & 65536) != 0 && playerName.length() >= 3) {
         applyName();
      } else if ((keyState & 32) != 0) {
         char selected;
         // 'b' in the grid acts as backspace and is never appended; on an empty name it does
         // nothing.
         if ((selected = (char)keyboardGrid[gridRow][gridCol]) == 'b' && playerName.length() > 0) {
            playerName = playerName.substring(0, playerName.length() - 1);
         } else if (playerName.length() < 6 && selected != 'b') {
            playerName = playerName + selected;
         }
      }

   }

}
