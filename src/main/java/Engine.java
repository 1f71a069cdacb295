/*
 * Holds the shared static state and helpers for a full-screen canvas that runs its own thread. It
 * unpacks numeric tables from two byte resources into static arrays that other classes read. It
 * draws filled rectangles and aligned text through the shared Graphics, and it maintains an
 * 11-record store named "_tennis". loadTables walks packedData, a run of 8-byte entries, and
 * fetches each element from dataBuffer; readIntGrid, readIntCube and readIntHyperCube nest deeper
 * by grouping entries whose upper key bytes match. Every drawing helper goes through fillBox,
 * and the record helpers open and close the store on each call and ignore failures.
 */
import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Everything except the constructor is static, so one set of tables and drawing state is shared by
 * every instance and by the other classes that read the public fields.
 */
public final class Engine extends FullCn
implements Runnable {
   // Checked after the repaint loop ends
   public static boolean quitRequested = false;
   // Item tables, indexed by item.
   static String[] nationNames = null;
   // index into nationNames and the item icon frames
   static int[] playerNations;
   static int[] playerAges;
   static int[] playerHeights;
   static int[] playerWeights;
   /**
    * Fixed caption per item; buildLabel also returns it for a row whose label family is -1.
    */
   static String[] playerNames;
   static String[] playerCaptions;
   /**
    * Joined with nameEnds as nameStarts[family] + nameEnds[rolled] to caption rolled
    * rows.
    */
   static String[] nameStarts;
   static String[] nameEnds;
   // number of stars drawn for each item
   static int[] playerStars;
   /**
    * One entry per item, passed to drawSkillChart for the current and the first-picked item.
    */
   static int[][] playerStats;
   static int[][] aiStats;
   static int[][] playerStatBonus;
   static int[][] aiStatBonus;
   static int[] aiTierBonus;
   static String[] statNames;
   /**
    * Rows are indexed by the preset choice presetChoices[1][0]; the first five entries of
    * the chosen row are copied into customStats when the preset screen is confirmed.
    */
   static int[][] presetStats;
   /**
    * Maps the group choice presetChoices[0][0] to the index used for nationNames, for sprite
    * frame 11 + id, and for customNation.
    */
   static int[] nationOrder;
   static int currentScreen;
   static boolean careerEntered;
   public static int hiddenMusicState;
   /**
    * When set, the run loop calls playSound(5) once more than 1000 ms have passed since
    * musicRestartTime, then clears this flag.
    */
   static boolean musicRestartDue;
   static long musicRestartTime;
   public static int boxInset;
   public static int sweepX;
   public static int boxStep;
   public static boolean boxIdle;
   static Image splashImage;
   static int splashFrame;
   static int[] trainingModes;
   /**
    * Six slots, allocated in the static initializer.
    */
   private static ItemList[] colorSheets;
   /**
    * Color lists per category; colorOptions[c][colorChoices[c]] is the color shown for category c, and the
    * list length bounds how far colorChoices[c] can step before it wraps.
    */
   public static int[][] colorOptions;
   /**
    * Per-category choice indices into colorOptions; resetCareer allocates six entries, and
    * loadPalette turns them into colors.
    */
   public static byte[] colorChoices;
   /**
    * Maps preset rows 0 to 5 to the category index used in colorChoices and colorOptions.
    */
   /**
    * A permutation of 0..5 set in the static initializer, with each value appearing once.
    */
   private static int[] rowCategories;
   private static int animTimer;
   /** number of pages of the paged help screen */
   private static int helpPageCount;
   // Scrolling text screen state.
   // line height of the scrolling text
   static int creditsLineHeight;
   // scroll speed
   static int creditsSpeed;
   static String[] creditsLines;
   // scroll offset in pixels
   static int creditsOffset;
   // 0 while the text still has to be prepared
   static int creditsStep;
   // first visible line
   static int creditsTopLine;
   static String appVersion;
   /**
    * Zeroed each frame before the bracket is drawn; drawWinTag runs only when its x is nonzero
    * afterwards.
    */
   /**
    * Two ints, x then y, where the accented line of the tracked row ends in the column just before
    * the current row; set by drawBracketColumn.
    */
   private static int[] winMarkPos;
   private static boolean highlighting;
   /**
    * Set by drawBracketColumn once the highlight has fully grown in its column; it is never cleared
    * here.
    */
   private static boolean highlightDone;
   /**
    * Highlight animation length in pixels; it grows by one on every drawBracketColumn call,
    * recursive calls included.
    */
   private static int highlightLength;
   /**
    * Eight rows of two bytes, built by showPresetScreen. Column 1 holds a per-row count and column 0 is
    * zeroed when entering from screen 7.
    */
   /**
    * On the preset screen each entry is a [current, count] pair that steps with wraparound; entry
    * 0 holds the group choice, entry 1 the difficulty choice, and the array length bounds
    * selectedIndex.
    */
   private static byte[][] presetChoices;
   /**
    * Third and fourth slot panels in the four-pick grid; firstCursor and secondCursor are the
    * first and second.
    */
   /**
    * Panel drawn by drawMapFigure at (42,60); nulled together with the two cursors once a level is
    * chosen from the detail view.
    */
   private static ItemCursor thirdCursor;
   private static ItemCursor fourthCursor;
   /**
    * Becomes true once selectedIndex has reached 7 on the preset screen and is not cleared there;
    * the confirmation dialog can't open until it is set.
    */
   private static boolean canConfirm;
   /**
    * True while the preset confirmation dialog is shown; it blocks navigation and value changes.
    */
   private static boolean confirming;
   /**
    * Position in the slot picker's list of non-empty columns.
    */
   private static int pickerIndex;
   private static int idleTicks;
   static long lastGcTime;
   /**
    * Read from the first two bytes of the resource, little-endian, so at most 65535.
    */
   static int entryCount;
   /**
    * Reset to 0 when the stream is kept open instead of reading all entries at load time.
    */
   /**
    * Index of the next entry the stream is positioned at; loadEntry refuses any lower index because
    * the stream only moves forward.
    */
   static int loadedUpTo;
   // byte offsets of each entry
   /**
    * Entry n spans entryOffsets[n] up to entryOffsets[n+1], so only entryCount - 1 entries can be
    * fetched.
    */
   static int[] entryOffsets;
   // loaded entries
   /**
    * When non-null, loadEntry serves entries from this array instead of reading the stream.
    */
   static byte[][] entryData;
   static InputStream resourceStream;
   /**
    * Raw block bytes and their end-offset table, kept only while loadStrings decodes a block.
    */
   private static byte[][] stringBytes;
   private static short[][] stringEnds;
   // String resource table; fetched by id via getString(group, slot).
   // [group][entry]
   static String[][] strings;
   private static final Random random;
   private static final String[] popupTexts;
   private static final ItemList[] popupFonts;
   /**
    * Per popup slot: x and y in world coordinates, lifetime in frames, start frame, colour.
    */
   private static final int[][] popupData;
   private static Object[] cacheObjects;
   /**
    * Per cache slot: 0 empty, -1 released and returnable by findCached, 1 locked and skipped by
    * findCached.
    */
   private static byte[] cacheFlags;
   static Graphics graphics;
   /**
    * Index of the player last started by playSound; stopSound sets it to -1.
    */
   static int currentSound;
   private static Player[] players;
   static int matchesPlayed;
   public static final int[] scratchA;
   /**
    * Scratch copies of a cell as {item, first option, second option}, filled by readCell so the
    * player's and partner's picks survive clearAllCells when advanceTurn starts a new bracket.
    */
   public static final int[] scratchB;
   public static final int[] scratchC;
   public static final int[] scratchD;
   /**
    * Source of the values that readIntRow reads; it is set at the start of loadTables and released
    * to null at its end.
    */
   public static byte[] dataBuffer;
   /**
    * Packed 8-byte entries, each holding a tag byte, a four-byte key, an element count byte and a
    * two-byte start position in dataBuffer; it is non-null only while loadTables runs.
    */
   public static byte[] packedData;
   public static boolean loopRunning;
   private static boolean painting;
   private static Thread gameThread;
   public static int frameTick;
   /**
    * Step counter for advanceLoading. Every call increments it, so work runs only on the odd
    * steps.
    */
   /** sub screen of the help menu, 0 = the menu itself */
   static int phase;
   /**
    * Screen that updateLoadingBar enters once loading returns -1. Its values 10 and 36 also
    * choose the RaceGame or LevelScene loader.
    */
   private static int loadTarget;
   /**
    * Drawn at y 22 by drawBackgroundScreen, so partial menu repaints copy strips out of it with a
    * 22-pixel vertical shift.
    */
   private static Image backgroundImage;
   private static int pausedTicks;
   /** The font used for drawing text onto the screen. */
   public static ItemList smallFont;
   public static ItemList titleFont;
   public static ItemList inputFont;
   public static ItemList textFont;
   public static ItemList scoreFont;
   public static ItemList clockFont;
   public static ItemList captionFont;
   public static ItemList backdrop;
   public static ItemList titleLayer;
   public static ItemList menuSheet;
   public static ItemList iconSheet;
   /**
    * Both sprites always get the same animation and palette; animateFigure resets idle cursors onto
    * A and plays the timed extra move from B.
    */
   private static ItemList animSpriteA;
   private static ItemList animSpriteB;
   public static ItemList paletteSheet;
   static ItemList introLayer;
   /** key bits of the current frame */
   // Screens and controls
   // button state
   /**
    * Key bit mask for the current frame; handlers test it against fixed masks such as 0x8000 and
    * 0x14020.
    */
   // Input state
   // pressed-edge bits
   static int keyState;
   // keys currently held
   static int keysHeld;
   // released-edge bits
   static int keysReleased;
   // released while held
   static int heldReleased;
   // last key codes, one per byte
   static int keyHistory;
   static int cheatCode;
   /** The identifier of the current screen. */
   /** current screen */
   /**
    * Selects the screen; this code sets 23 or 24 after a level, 25 when backing out of the stage
    * menu and 29 for detail stages numbered 13 or more.
    */
   static int screenId;
   // selected main menu entry
   public static int playMode;
   public static long startTime;
   /**
    * Set to 1 by updateMatch only after a finished round with setsWon[1] == 0. While on screen 8,
    * advanceLoading then shows loading message 5.
    */
   private static int easyWin;
   public static RaceGame currentMatch;
   public static int[] matchOptions;
   private static String[][] matchOptionLabels;
   public static int[] gameSettings;
   private static String[][] settingLabels;
   static LevelScene currentTraining;
   /** first visible item of a scrolling menu */
   public static int scrollPos;
   /** current menu item */
   // current list item
   public static int selectedIndex;
   /** menu items that cannot be selected */
   /**
    * skipLockedSlots moves selectedIndex past these entries, so an item already picked cannot be
    * chosen twice.
    */
   // list items that cannot be chosen
   private static int[] lockedSlots;
   /** menu item labels */
   private static String[] listLabels;
   /** menu title */
   public static String listTitle;
   /** key bits that move the selection back */
   private static int prevKeys;
   /** key bits that move the selection forward */
   private static int nextKeys;
   /** depth of the saved menu position stack */
   private static int menuDepth;
   /** saved selected items */
   private static int[] savedSelections;
   /** saved scroll positions */
   private static int[] savedScrolls;
   private static boolean inSubmenu;
   /**
    * Arrow cursors, created lazily by a scrollable menu list and set back to null when that list
    * returns a choice or -2, so the next scrollable list builds fresh ones.
    */
   private static ItemCursor firstCursor;
   private static ItemCursor secondCursor;
   // first chosen item, -1 while none
   private static int firstPick;
   private static Image[] courtImages;
   public static int playerCharacter;
   public static int rivalCharacter;
   public static int rivalNameStart;
   public static int rivalNameEnd;
   /**
    * Offset added to string 136 to choose the message shown on the loading screen. Also the
    * partner pick, read by RaceGame (loadSheets, runLoadingStep, startMatch).
    */
   public static int partnerCharacter;
   public static int partnerNameStart;
   public static int partnerNameEnd;
   public static int rivalPartnerCharacter;
   public static int rivalPartnerNameStart;
   public static int rivalPartnerNameEnd;
   static ItemList[] layers;
   /**
    * Outcome of the latest recordMatchResult: 0 before any result on the board, 1 after a win, -1 after a
    * loss or tie; updateBracket picks its message and key labels from it. Saved in records 3 and 5.
    */
   private static int lastResult;
   /**
    * List row holding the first placed item; -1 until assignSlots picks a row at random.
    */
   /**
    * Cell of the player in slotPlayers, or -1 until the first item is placed; the first placement
    * in updateMenu sets it and advanceTurn moves it at random.
    */
   public static int playerSlot;
   /**
    * Item per list row, -1 while the row is empty; assignSlots fills every empty row among the
    * first m.
    */
   /**
    * Item index held by each cell, -1 when empty; in double mode cells 2k and 2k+1 form one team.
    */
   public static int[] slotPlayers;
   /**
    * Ten flags, one per item; 1 marks an item as used so randomFreePlayer skips it.
    */
   /**
    * Per-item flag set to 1 once the item sits in a cell, cleared by startLevel and by the clear
    * key in updateMenu.
    */
   public static byte[] playerPlaced;
   /**
    * Per row, the [family, rolled] label pair; assignSlots keeps these pairs distinct.
    */
   public static byte[][] slotNames;
   /**
    * Winner marks per round: row 0 has eight entries, row 1 four, row 2 two. Zero means undecided
    * or lost; resolveRound writes 2 for a random winner and recordMatchResult writes the two real scores,
    * so the higher value of a pair is the side that advances.
    */
   public static byte[][] bracketMarks;
   public static int bracketIndex;
   public static int matchIndex;
   public static int matchCount;
   /**
    * Rounds per bracket, 3 in single mode and 2 in double mode; a bracket uses rows 3 minus its
    * rounds up to 2.
    */
   public static int roundsPerBracket;
   /** The current level. */
   static int tournamentId;
   /**
    * One row per level: column 3 goes to startLevel, and columns 1, 2 and 0 are copied into
    * matchOptions[2..4].
    */
   static int[][] tournamentTable;
   /**
    * Items picked in four-pick mode in order, -1 for a free entry.
    */
   public static int[] choices;
   /** A flag indicating whether the display needs to be repainted. */
   /** the screen has to be drawn again */
   // screen needs to be redrawn
   /**
    * Asks for a full repaint of the preset screen; updateCreatePlayer clears it at the end of
    * every call.
    */
   public static boolean redraw;
   public static boolean gamePaused;
   public static boolean interrupted;
   // true = pause the repaint loop
   public static boolean suspended;
   static int hiddenAtTick;
   /**
    * wipeStep, wipeSteps and wipeGrows are the step counter, total step count and direction of the
    * wipe set up by startWipe and advanced by drawWipe.
    */
   private static int wipeStep;
   private static int wipeSteps;
   private static boolean wipeGrows;
   static boolean careerMode;
   static String playerName;
   static byte customNation;
   static byte customPreset;
   private static int[][] nameGrid;
   private static int cursorRow;
   private static int bonusTimer;
   /**
    * Stage index from 0 to 51; advancing from 51 wraps back to 0.
    */
   static byte currentStage;
   static byte currentSlot;
   /**
    * First stage row shown in the five-row stage map.
    */
   /**
    * Scroll offset of the stage map; starts at -2 and rises only while stageMapTop + 5 stays within 51.
    */
   static byte stageMapTop;
   static int careerDifficulty;
   static short energyCost;
   static boolean hardFinal;
   /**
    * -1 means no popup; drawMessagePopup shows a message for values 0 to 3, and the slot picker
    * and submenu set 2 and 3.
    */
   /**
    * Pending menu action: -1 none, 0 wrap to stage 0, 1 advance one stage, 2 held until backed
    * out.
    */
   private static byte stagePopup;
   /**
    * Menu sub-view: -1 none, 0 slot picker, 1 level detail, 2 sub-menu.
    */
   private static byte stageView;
   /**
    * A percentage from 0 to 100 that scales the stats bar; reset to 100.
    */
   /**
    * Percentage kept within 0..100 by drainEnergy; it scales the hard-mode bonus.
    */
   private static byte energy;
   /**
    * Accumulated points; rankFromPoints turns them into a rank, where smaller is better.
    */
   private static int rankPoints;
   /**
    * Per-stat level; a stat below 5 still has a bar to fill and a next threshold in statThresholds.
    */
   public static int[] customStats;
   /**
    * Target bar amounts per stat; shownProgress holds the amounts currently shown and is moved toward
    * these by drawSkillBars.
    */
   private static int[] statProgress;
   private static int[] shownProgress;
   private static int[] tournamentIcons;
   /**
    * Three item ids per stage, one per column, with -1 for an empty cell.
    */
   /**
    * Per stage, slots 0..2 hold level numbers or -1 for an empty slot.
    */
   private static int[][] stageTournaments;
   private static int[][] rewardPoints;
   /**
    * Indexed by item id; element 2 is compared with the rating taken from rankPoints in the slot
    * picker.
    */
   private static int[][] tournamentInfo;
   /**
    * Amount that addTrainingPoints adds to one or two stats of statProgress for item n.
    */
   public static int[] trainingGains;
   /**
    * Threshold per stat level; filling it advances customStats and keeps any remainder.
    */
   public static int[] statThresholds;
   /**
    * Six bytes that are persisted in record 2 at offset 37.
    */
   /**
    * Six values listed in the stats panel, with the third and fourth shown as a range.
    */
   static final byte[] careerStats;
   static String[] menuLabels;
   static String[][] menuOptions;
   /**
    * menuValues holds each menu item's chosen option index, and menuLocked lists item indices the
    * menu cursor skips.
    */
   static int[] menuValues;
   static int[] menuWidths;
   static int[] menuLocked;

   /**
    * Full-screen mode and the game thread start before ensureRecordStore, so run() may begin
    * before the store holds its 11 records; any exception in these steps is printed and
    * construction still completes.
    */
   public Engine() {
      loopRunning = true;
      screenId = 1;

      try {
         ((FullCn)this).setFullScreenMode(true);
         gameThread = new Thread(this);
         gameThread.start();
         ensureRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Retries after releasing resources until the image can be allocated.
   public static Image createBlankImage(int width, int height) {
      // Only Error is caught, so the IllegalArgumentException that createImage throws for a width
      // or height of zero or less reaches the caller instead of looping.
      while(true) {
         try {
            return Image.createImage(width, height);
         } catch (Error oom) {
            ItemList.releaseAll(-1);
            collectGarbage();
         }
      }
   }

   // One more than the highest sub-index byte among consecutive packed entries sharing the same key prefix.
   private static int tableLength(int offset, int shift) {
      int group = 0;
      // The key is the four bytes after the tag byte; clearing its low shift bytes gives the
      // prefix that every entry of one group shares.
      int baseKey = (readInt(packedData, offset + 1) >>> (shift << 3)) << (shift << 3);
      byte tag = packedData[offset];

      // The walk also stops at the first entry whose tag byte differs from the first entry's.
      for(int index = 0; offset < packedData.length && tag == packedData[offset + index * 8]; ++index) {
         int value;
         if (((value = readInt(packedData, 1 + offset + index * 8)) >>> (shift << 3)) << (shift << 3) != baseKey) {
            break;
         }

         // group keeps the byte just below the prefix, taken from the last matching entry. Example
         // with shift 1: keys 0x0A0B0C00, 0x0A0B0C01 and 0x0A0B0C02 share prefix 0x0A0B0C00, the
         // last low byte is 2, and the method returns 3.
         group = value >>> (shift - 1 << 3) & 255;
      }

      return group + 1;
   }

   // Number of consecutive packed entries sharing the same key prefix.
   private static int groupSize(int offset, int shift) {
      int baseKey = (readInt(packedData, offset + 1) >>> (shift << 3)) << (shift << 3);
      byte tag = packedData[offset];

      int index;
      // index ends as the number of entries passed before the first tag or prefix mismatch, which
      // callers use to step over a whole group. With the three keys from tableLength followed by
      // 0x0A0B0D00, shift 1 gives 3.
      for(index = 0; offset < packedData.length && tag == packedData[offset + index * 8]; ++index) {
         int value;
         if (((value = readInt(packedData, 1 + offset + index * 8)) >>> (shift << 3)) << (shift << 3) != baseKey) {
            break;
         }
      }

      return index;
   }

   // Reads a row of values from dataBuffer; the element width is selected by packedData[widthPos].
   private static int[] readIntRow(int offset, int widthPos) {
      // The count byte sits at offset+5 and the start position in dataBuffer at offset+6, right
      // after the four key bytes.
      int[] values = new int[packedData[1 + offset + 4]];
      short base = readShort(packedData, 1 + offset + 4 + 1);

      for(int k = 0; k < values.length; ++k) {
         // packedData[widthPos] picks the element width: 0 reads signed bytes, 1 shorts and 2 ints,
         // and each step k advances by that width. Any other code leaves the row zero-filled.
         // Example: count 3, base 10 and width code 1 read shorts at 10, 12 and 14.
         switch(packedData[widthPos]) {
         case 0:
            values[k] = dataBuffer[base + k];
            break;
         case 1:
            values[k] = readShort(dataBuffer, base + k * 2);
            break;
         case 2:
            values[k] = readInt(dataBuffer, base + k * 4);
         }
      }

      return values;
   }

   private static int[][] readIntGrid(int offset, int widthPos) {
      // Rows are consecutive entries 8 bytes apart. Their number is one more than the low key byte
      // of the last entry sharing the upper three bytes, so row k is read from the k-th entry.
      int[][] rows = new int[tableLength(offset, 1)][];

      for(int k = 0; k < rows.length; ++k) {
         rows[k] = readIntRow(offset + 8 * k, widthPos);
      }

      return rows;
   }

   private static int[][][] readIntCube(int offset, int widthPos) {
      // Each slice is a grid. After reading it, pos skips every entry with the same upper three
      // key bytes, so the next slice starts at the next group; the slice count comes from the
      // second-lowest key byte.
      int[][][] cube = new int[tableLength(offset, 2)][][];
      int pos = 0;

      for(int n = 0; n < cube.length; ++n) {
         cube[n] = readIntGrid(offset + 8 * pos, widthPos);
         pos += groupSize(offset + 8 * pos, 1);
      }

      return cube;
   }

   private static int[][][][] readIntHyperCube(int offset, int widthPos) {
      // The same pattern one level up: hypercube slots are counted from the third key byte, and
      // each cube is skipped by the run of entries sharing the top key byte.
      int[][][][] hyper = new int[tableLength(offset, 3)][][][];
      int pos = 0;

      for(int n = 0; n < hyper.length; ++n) {
         hyper[n] = readIntCube(offset + 8 * pos, widthPos);
         pos += groupSize(offset + 8 * pos, 2);
      }

      return hyper;
   }

   private static void loadTables() {
      // Both buffers must be loaded before any reader runs, because every reader takes entries
      // from packedData and values from dataBuffer.
      dataBuffer = loadEntry(2, (byte[])null);
      packedData = loadEntry(3, (byte[])null);
      // Each call passes an entry offset and, as kind, the position three bytes before it; the
      // byte at that position sets the element width for the whole table.
      tournamentTable = readIntGrid(3, 0);
      playerHeights = readIntRow(118, 115);
      playerWeights = readIntRow(129, 126);
      playerAges = readIntRow(140, 137);
      nameGrid = readIntGrid(151, 148);
      playerNations = readIntRow(194, 191);
      playerStars = readIntRow(205, 202);
      playerStats = readIntGrid(216, 213);
      aiStats = readIntGrid(307, 304);
      playerStatBonus = readIntGrid(390, 387);
      aiStatBonus = readIntGrid(417, 414);
      aiTierBonus = readIntRow(444, 441);
      presetStats = readIntGrid(455, 452);
      colorOptions = readIntGrid(482, 479);
      tournamentIcons = readIntRow(533, 530);
      stageTournaments = readIntGrid(544, 541);
      readIntGrid(1382, 1379);
      readIntGrid(1425, 1422);
      rewardPoints = readIntGrid(1468, 1465);
      tournamentInfo = readIntGrid(1495, 1492);
      trainingGains = readIntRow(1602, 1599);
      statThresholds = readIntRow(1613, 1610);
      Racer.servePercents = readIntRow(1624, 1621);
      Racer.serveTopSpeeds = readIntRow(1635, 1632);
      Racer.serveBaseSpeeds = readIntRow(1646, 1643);
      Racer.fixedSpeeds = readIntRow(1657, 1654);
      Racer.reach3FixedPercents = readIntRow(1668, 1665);
      Racer.topSpeeds1 = readIntRow(1679, 1676);
      Racer.topSpeeds = readIntRow(1690, 1687);
      Racer.topSpeeds4 = readIntRow(1701, 1698);
      Racer.baseSpeeds1 = readIntRow(1712, 1709);
      Racer.baseSpeeds = readIntRow(1723, 1720);
      Racer.baseSpeeds4 = readIntRow(1734, 1731);
      Racer.reach3Percents = readIntRow(1745, 1742);
      Racer.reach3Percents4 = readIntRow(1756, 1753);
      Racer.reach4Percents = readIntRow(1767, 1764);
      Racer.reach4Percents4 = readIntRow(1778, 1775);
      Racer.reach5Percents = readIntRow(1789, 1786);
      Racer.reach5Percents4 = readIntRow(1800, 1797);
      readIntRow(1811, 1808);
      Racer.aimWidths = readIntRow(1822, 1819);
      Racer.aimDepths = readIntRow(1833, 1830);
      Racer.aimWidthSteps = readIntRow(1844, 1841);
      Racer.timingPercents = readIntGrid(1855, 1852);
      Racer.sideSpeeds = readIntRow(1898, 1895);
      Racer.forwardSpeeds = readIntRow(1909, 1906);
      Racer.backSpeeds = readIntRow(1920, 1917);
      Racer.diagForwardSpeeds = readIntRow(1931, 1928);
      Racer.diagBackSpeeds = readIntRow(1942, 1939);
      Racer.swingTimings = readIntGrid(1953, 1950);
      Racer.altSwingTimings = readIntGrid(2036, 2033);
      Racer.stretchTimings = readIntGrid(2119, 2116);
      Racer.strokeTypes = readIntRow(2154, 2151);
      Racer.slideTimings = readIntHyperCube(2165, 2162);
      Racer.slideTickLimits = readIntGrid(2648, 2645);
      Racer.slidePercents = readIntGrid(2683, 2680);
      Racer.startPercents = readIntGrid(2710, 2707);
      Racer.weights = readIntCube(2781, 2778);
      RaceGame.lineCallKinds = readIntGrid(2912, 2909);
      RaceGame.surfaceDamping = readIntRow(2977, 2974);
      // Both buffers are dropped once every table is built, so the readers cannot run again unless
      // the buffers are reloaded first.
      dataBuffer = null;
      packedData = null;
   }

   private static void initMenuLabels() {
      // Starts as 0..10 and is permuted in step with nationNames below.
      nationOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
      nationNames = getStrings(1, 40, 50);
      playerNames = getStrings(1, 52, 62);
      playerCaptions = getStrings(1, 64, 74);
      statNames = getStrings(1, 76, 80);
      // In hard mode the eleventh difficulty label is replaced by a string chosen by customPreset.
      if (careerMode) {
         playerCaptions[10] = getString(1, 115 + customPreset);
      }

      // An insertion sort over indexes 0..10 using compareTo, so nationNames needs at least 11
      // entries. Each swap of names is mirrored in nationOrder, which ends as the original indexes in
      // sorted name order. Example: names B, A, C give nationOrder 1, 0, 2.
      for(int i = 0; i <= 10; ++i) {
         for(int j = i; j > 0 && nationNames[j - 1].compareTo(nationNames[j]) > 0; --j) {
            swap(nationOrder, j, j - 1);
            swap(nationNames, j, j - 1);
         }
      }

      // The names are reloaded in their original order, so sorted display has to go through
      // nationOrder.
      nationNames = getStrings(1, 40, 50);
   }

   private static void drawLabel(String text, int x, int y, int width, int height, int fillColor, ItemList font, int textColor, int align) {
      // The background fill is drawn even when there is no text to print.
      fillBox(fillColor, x, y, width, height);
      if (font != null && text != null && text.length() != 0) {
         font.setPalette(textColor);
         // align uses the Graphics anchor bits. With both TOP (16) and BOTTOM (32) set, the text
         // sits at the bottom edge, and the anchor passed on is BOTTOM combined with HCENTER (33),
         // RIGHT (40) or LEFT (36).
         if ((align & 16) != 0 && (align & 32) != 0) {
            int bottom = y + (height - 1);
            int anchor;
            if ((align & 1) != 0) {
               anchor = 33;
               x += width / 2;
            } else if ((align & 8) != 0) {
               anchor = 40;
               x += width;
            } else {
               anchor = 36;
               x += 1;
            }

            // The y passed on is 7 pixels below the rectangle's last row; for example, y 20 and
            // height 10 give 36.
            font.drawString(graphics, text, x, bottom + 7, anchor);
         } else if ((align & 4) != 0) {
            font.drawString(graphics, text, x + 1, y + 9 + (height - 1) / 2, align);
         } else if ((align & 1) != 0) {
            font.drawString(graphics, text, x + width / 2, y + 7 + (height - 1) / 2, align);
         }

      }
   }

   private static void drawLabelWithSkip(String text, int x, int y, int width, int height, int fillColor, ItemList font, int textColor, int align, int skip) {
      // skip changes only the vertical offset of left-aligned text, 8 when skip is 0 and 7
      // otherwise. The fill, bottom-anchored and centred cases are the same in both branches and
      // match drawLabel, which uses 9 for left text.
      if (skip == 0) {
         fillBox(fillColor, x, y, width, height);
         if (font != null && text != null && text.length() != 0) {
            font.setPalette(textColor);
            if ((align & 16) != 0 && (align & 32) != 0) {
               int bottom = y + (height - 1);
               int anchor;
               if ((align & 1) != 0) {
                  anchor = 33;
                  x += width / 2;
               } else if ((align & 8) != 0) {
                  anchor = 40;
                  x += width;
               } else {
                  anchor = 36;
                  x += 1;
               }

               font.drawString(graphics, text, x, bottom + 7, anchor);
            } else if ((align & 4) != 0) {
               font.drawString(graphics, text, x + 1, y + 8 + (height - 1) / 2, align);
            } else if ((align & 1) != 0) {
               font.drawString(graphics, text, x + width / 2, y + 7 + (height - 1) / 2, align);
            }
         }
      } else {
         fillBox(fillColor, x, y, width, height);
         if (font != null && text != null && text.length() != 0) {
            font.setPalette(textColor);
            if ((align & 16) != 0 && (align & 32) != 0) {
               int bottom = y + (height - 1);
               int anchor;
               if ((align & 1) != 0) {
                  anchor = 33;
                  x += width / 2;
               } else if ((align & 8) != 0) {
                  anchor = 40;
                  x += width;
               } else {
                  anchor = 36;
                  x += 1;
               }

               font.drawString(graphics, text, x, bottom + 7, anchor);
            } else if ((align & 4) != 0) {
               font.drawString(graphics, text, x + 1, y + 7 + (height - 1) / 2, align);
            } else if ((align & 1) != 0) {
               font.drawString(graphics, text, x + width / 2, y + 7 + (height - 1) / 2, align);
            }
         }
      }

   }

   /**
    * Draws through the shared static graphics, which must be assigned before any drawing helper
    * runs; the colour stays set for later calls.
    */
   static void fillBox(int color, int x, int y, int width, int height) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
   }

   private static void drawPanel(int frameColor, int backColor, String text, int x, int y, int width, int height, int titleHeight, ItemList font, int textColor, int align, boolean highlight) {
      // The fill is one pixel larger on every side, so it shows as a border around the panel;
      // highlight replaces its colour with a fixed one.
      fillBox(highlight ? 16773120 : backColor, x - 1, y - 1, width + 2, height + 2);
      // With titleHeight 0 nothing else is drawn, so the whole panel keeps the border colour.
      // Otherwise the title strip uses backColor and the rest uses frameColor; for example, height
      // 40 with titleHeight 12 gives a 12-pixel title and a 28-pixel body.
      if (titleHeight != 0) {
         drawLabel(text, x, y, width, titleHeight, backColor, font, textColor, align);
         fillBox(frameColor, x, y + titleHeight, width, height - titleHeight);
      }

   }

   private static void ensureRecordStore() {
      try {
         RecordStore store;
         int numRecords;
         // The store counts as ready only with exactly 11 records. An empty store gets 11
         // zero-length records, and any other count first closes, deletes and reopens the store
         // before the records are added.
         if ((numRecords = (store = RecordStore.openRecordStore("_tennis", true)).getNumRecords()) != 11) {
            if (numRecords != 0) {
               store.closeRecordStore();
               RecordStore.deleteRecordStore("_tennis");
               store = RecordStore.openRecordStore("_tennis", true);
            }

            for(int i = 0; i < 11; ++i) {
               store.addRecord(new byte[0], 0, 0);
            }
         }

         // Any failure in this block is ignored, so the constructor cannot tell whether setup
         // succeeded.
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Returns true only when the record has a non-zero size and returns data. An unknown record id
    * or any other exception gives false, so records cleared to zero bytes read as absent. Opening
    * with create set to true means a missing store is created empty.
    */
   static boolean hasRecord(int index) {
      boolean present = true;
      RecordStore store = null;

      try {
         if ((store = RecordStore.openRecordStore("_tennis", true)).getRecordSize(index) == 0 || store.getRecord(index) == null) {
            present = false;
         }

         store.closeRecordStore();
      } catch (Exception e) {
         present = false;
         try {
            store.closeRecordStore();
         } catch (Exception ignored) {
         }
      }

      return present;
   }

   private static void clearRecord(int index) {
      // Before the record is wiped, index 2 resets game state and indexes 3 and 5 reset the board;
      // other indexes only wipe the record.
      switch(index) {
      case 2:
         resetCareer();
         break;
      case 3:
      case 5:
         resetBoard();
         break;
      }

      // The store is opened without create, so if it is missing the exception is swallowed and
      // nothing is written. The zero-length record written here is what hasRecord reports as
      // absent.
      try {
         RecordStore store;
         (store = RecordStore.openRecordStore("_tennis", false)).setRecord(index, new byte[0], 0, 0);
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   static {
      hiddenMusicState = -1;
      colorSheets = new ItemList[6];
      colorChoices = new byte[6];
      rowCategories = new int[]{2, 0, 1, 5, 4, 3};
      helpPageCount = 4;
      creditsLineHeight = 22;
      creditsSpeed = 2;
      // Reads the version from the application properties during class initialisation, so the
      // MIDlet instance must already be set when this class is first used.
      appVersion = GloftTO2007.instance.getAppProperty("MIDlet-Version");
      winMarkPos = new int[2];
      pickerIndex = 0;
      idleTicks = 0;
      lastGcTime = 0L;
      stringBytes = new byte[5][];
      stringEnds = new short[5][];
      strings = new String[5][];
      // Seeded from the clock, so the random sequence differs between runs.
      random = new Random(System.currentTimeMillis());
      popupTexts = new String[8];
      popupFonts = new ItemList[8];
      popupData = new int[8][5];
      cacheObjects = new Object[12];
      cacheFlags = new byte[12];
      currentSound = -1;
      scratchA = new int[32];
      scratchB = new int[8];
      scratchC = new int[8];
      scratchD = new int[8];
      painting = false;
      matchOptions = new int[5];
      // Of the five gameSettings, only the second starts at 1.
      gameSettings = new int[]{0, 1, 0, 0, 0};
      scrollPos = 0;
      savedSelections = new int[4];
      savedScrolls = new int[4];
      courtImages = new Image[3];
      slotPlayers = new int[8];
      playerPlaced = new byte[11];
      slotNames = new byte[8][2];
      // Three buffers of 8, 4 and 2 bytes.
      bracketMarks = new byte[][]{new byte[8], new byte[4], new byte[2]};
      choices = new int[4];
      suspended = false;
      playerName = "";
      stagePopup = -1;
      stageView = -1;
      energy = 100;
      rankPoints = 0;
      customStats = new int[5];
      statProgress = new int[5];
      shownProgress = new int[5];
      careerStats = new byte[6];
   }

/*
 * Runs a tennis game on a 240x320 full-screen canvas whose state is kept almost entirely in static
 * fields shared with RaceGame, LevelScene and the screen handlers. Each paint call drives one step of
 * the state machine, then flushes keys and advances the frame counter, so multi-frame effects such
 * as splash images, loading, wipes and scroll lines keep their progress in static counters between
 * calls. Screen handlers move the game on by setting screenId and redraw. accessRecord copies
 * settings, progress, match and score state to and from fixed-size records of the "_tennis" record
 * store.
 */

  // Saves (save == true) or loads record id of the "_tennis" store.
  static boolean accessRecord(boolean save, int id)
  {
    boolean ok = true;
    RecordStore store = null;

    try
    {
      // Passing true creates the store if it is missing.
      store = RecordStore.openRecordStore("_tennis", true);
      switch (id)
      {
      // Seven bytes: the short matchesPlayed at 0 and gameSettings[0..4] at 2..6.
      case 1:
        byte[] settingsBytes = new byte[7];
        if (save)
        {
          writeShort(settingsBytes, 0, (short) matchesPlayed);
        for (int i = 0; i < 5; i++)
        {
          settingsBytes[(i + 2)] = (byte) gameSettings[i];
        }

        store.setRecord(id, settingsBytes, 0, 7);
        } else {
        store.getRecord(id, settingsBytes, 0);
        matchesPlayed = readShort(settingsBytes, 0);
        for (int i = 0; i < 5; i++)
        {
          // gameSettings[0] is written on save but never restored here, so it keeps its current value.
          if (i == 0)
          {
            continue;
          }

          gameSettings[i] = settingsBytes[(i + 2)];
        }

        }

        break;
      // 48 bytes: customPreset at 0, name characters from 1, colorChoices at 7..12, customNation to stageMapTop at
      // 13..16, rankPoints int at 17, customStats at 21..25, statProgress shorts at 26..35, energy at
      // 36, careerStats at 37..42 and savedUnlocks at 43..47.
      case 2:
        byte[] careerBytes = new byte[48];
        if (save)
        {
          careerBytes[0] = customPreset;
          careerBytes[13] = customNation;
          careerBytes[14] = currentStage;
          careerBytes[15] = currentSlot;
          careerBytes[16] = stageMapTop;
          careerBytes[36] = energy;
          writeInt(careerBytes, 17, rankPoints);
          System.arraycopy(colorChoices, 0, careerBytes, 7, 6);
          System.arraycopy(careerStats, 0, careerBytes, 37, 6);
          System.arraycopy(LevelScene.savedUnlocks, 0, careerBytes, 43, 5);
        for (int i = 0; i < 5; i++)
        {
          careerBytes[(21 + i)] = (byte) customStats[i];
          writeShort(careerBytes, 26 + 2 * i, (short) statProgress[i]);
        }

        for (int i = 0; i < playerName.length(); i++)
        {
          // Each name character is cast to one byte, so only the low 8 bits of a char survive.
          careerBytes[(1 + i)] = (byte) playerName.charAt(i);
        }

        store.setRecord(id, careerBytes, 0, 48); } else {
        store.getRecord(id, careerBytes, 0);
        StringBuffer sb = new StringBuffer();
        // Exactly six name bytes are read back and trimmed, so a shorter saved name loses its
        // padding.
        for (int i = 0; i < 6; i++)
        {
          sb.append((char) careerBytes[(1 + i)]);
        }

        playerName = sb.toString().trim();
        customPreset = careerBytes[0];
        customNation = careerBytes[13];
        // Loading also moves the current screen to the saved customNation.
        currentScreen = customNation;
        currentStage = careerBytes[14];
        currentSlot = careerBytes[15];
        stageMapTop = careerBytes[16];
        energy = careerBytes[36];
        rankPoints = readInt(careerBytes, 17);
        for (int i = 0; i < 5; i++)
        {
          customStats[i] = careerBytes[(21 + i)];
          statProgress[i] = readShort(careerBytes, 26 + 2 * i);
          // shownProgress starts as a copy of the loaded statProgress.
          shownProgress[i] = statProgress[i];
        }

        System.arraycopy(careerBytes, 7, colorChoices, 0, 6);
        System.arraycopy(careerBytes, 37, careerStats, 0, 6);
        System.arraycopy(careerBytes, 43, LevelScene.savedUnlocks, 0, 5); }
        // Runs after both save and load, so the label always shows the current name.
        playerNames[10] = playerName;

        break;
      // 64 bytes: careerDifficulty, matchOptions[0..4] at 1..5, counters at 6..8, slotPlayers at 9..16,
      // playerPlaced at 17..27, slotNames pairs at 28..43, the three bracketMarks rows at 44..57,
      // four byte counters at 58..61 and energyCost at 62.
      case 3:
      case 5:
        byte[] bracketBytes = new byte[64];
        if (save)
        {
          bracketBytes[0] = (byte) careerDifficulty;
          bracketBytes[6] = (byte) tournamentId;
          bracketBytes[7] = (byte) lastResult;
          bracketBytes[8] = (byte) playerSlot;
          bracketBytes[58] = (byte) bracketIndex;
          bracketBytes[59] = (byte) matchIndex;
          bracketBytes[60] = (byte) matchCount;
          bracketBytes[61] = (byte) roundsPerBracket;
          writeShort(bracketBytes, 62, energyCost);
          System.arraycopy(playerPlaced, 0, bracketBytes, 17, 11);
          System.arraycopy(bracketMarks[0], 0, bracketBytes, 44, 8);
          System.arraycopy(bracketMarks[1], 0, bracketBytes, 52, 4);
          System.arraycopy(bracketMarks[2], 0, bracketBytes, 56, 2);
        for (int i = 0; i < 8; i++)
        {
          // The loop runs eight times for slotPlayers and slotNames, but matchOptions has only
          // five saved slots.
          if (i < 5)
          {
            bracketBytes[(1 + i)] = (byte) matchOptions[i];
          }

          bracketBytes[(9 + i)] = (byte) slotPlayers[i];
          bracketBytes[(28 + 2 * i)] = slotNames[i][0];
          bracketBytes[(28 + 2 * i + 1)] = slotNames[i][1];
        }

        store.setRecord(id, bracketBytes, 0, 64); } else {
        store.getRecord(id, bracketBytes, 0);
        careerDifficulty = bracketBytes[0];
        tournamentId = bracketBytes[6];
        lastResult = bracketBytes[7];
        playerSlot = bracketBytes[8];
        bracketIndex = bracketBytes[58];
        matchIndex = bracketBytes[59];
        matchCount = bracketBytes[60];
        roundsPerBracket = bracketBytes[61];
        energyCost = readShort(bracketBytes, 62);
        System.arraycopy(bracketBytes, 17, playerPlaced, 0, 11);
        System.arraycopy(bracketBytes, 44, bracketMarks[0], 0, 8);
        System.arraycopy(bracketBytes, 52, bracketMarks[1], 0, 4);
        System.arraycopy(bracketBytes, 56, bracketMarks[2], 0, 2);
        for (int i = 0; i < 8; i++)
        {
          if (i < 5)
          {
            matchOptions[i] = bracketBytes[(1 + i)];
          }

          slotPlayers[i] = bracketBytes[(9 + i)];
          slotNames[i][0] = bracketBytes[(28 + 2 * i)];
          slotNames[i][1] = bracketBytes[(28 + 2 * i + 1)];
        } }

        break;
      // 183 bytes of match state: side flag, four ints at 1..16, twenty stat ints at 17..96,
      // setsWon at 97, gamesWon at 99 and gamePoints from 105.
      case 4:
      case 6:
        byte[] matchBytes = new byte[183];
        if (save)
        {
          matchBytes[0] = (byte) (RaceGame.sideToPlay ? 1 : 0);
          writeInt(matchBytes, 1, RaceGame.swapFlag);
          writeInt(matchBytes, 5, RaceGame.gameIndex);
          writeInt(matchBytes, 9, RaceGame.setIndex);
          writeInt(matchBytes, 13, RaceGame.courtSide);
          System.arraycopy(RaceGame.setsWon, 0, matchBytes, 97, 2);
          for (int i = 0; i < 3; i++)
          {
            System.arraycopy(RaceGame.gamesWon[i], 0, matchBytes, 99 + 2 * i, 2);
          for (int j = 0; j < 13; j++)
          {
            System.arraycopy(RaceGame.gamePoints[i][j], 0, matchBytes, 105 + i * 26 + 2 * j, 2);
          }

          }

        for (int k = 0; k < 20; k++)
        {
          // Slots 0..9 hold statCounts[n][0] and slots 10..19 hold statCounts[n][1]; for example,
          // k = 12 writes statCounts[2][1] at offset 17 + 48 = 65.
          int stat = k < 10 ? k : k - 10;
          writeInt(matchBytes, 17 + 4 * k, RaceGame.statCounts[stat][(k < 10 ? 0 : 1)]);
        }

        store.setRecord(id, matchBytes, 0, 183); } else {
        store.getRecord(id, matchBytes, 0);
        RaceGame.sideToPlay = matchBytes[0] == 1;
        RaceGame.swapFlag = readInt(matchBytes, 1);
        RaceGame.gameIndex = readInt(matchBytes, 5);
        RaceGame.setIndex = readInt(matchBytes, 9);
        RaceGame.courtSide = readInt(matchBytes, 13);
        System.arraycopy(matchBytes, 97, RaceGame.setsWon, 0, 2);
        // Only rounds 0..setIndex and turns below gameIndex are restored, so later round entries
        // keep whatever values are already in memory.
        for (int i = 0; i <= RaceGame.setIndex; i++)
        {
          System.arraycopy(matchBytes, 99 + 2 * i, RaceGame.gamesWon[i], 0, 2);
          for (int j = 0; j < RaceGame.gameIndex; j++)
          {
            System.arraycopy(matchBytes, 105 + i * 26 + 2 * j, RaceGame.gamePoints[i][j], 0, 2);
          }

        }

        for (int k = 0; k < 20; k++)
        {
          int stat = k < 10 ? k : k - 10;
          RaceGame.statCounts[stat][(k < 10 ? 0 : 1)] = readInt(matchBytes, 17 + 4 * k);
        } }

        // Runs after both save and load, picking the pending racer from the side flag.
        if (RaceGame.sideToPlay)
          RaceGame.pendingPlayer = RaceGame.playerRacer;
        else {
          RaceGame.pendingPlayer = RaceGame.rivalRacer;
        }

        break;
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
        // Eleven bytes: five best scores as shorts and the unlock byte of the current creditsOffset at
        // 10.
        byte[] trainingBytes = new byte[11];
        if (save)
        {
          trainingBytes[10] = LevelScene.savedUnlocks[LevelScene.gameMode];
        for (int i = 0; i < 5; i++)
        {
          // Scores are stored divided by 10, so the last digit is lost: 1234 is saved as 123 and
          // reloads as 1230.
          writeShort(trainingBytes, 0 + 2 * i, (short) (LevelScene.bestScores[i] / 10));
        }

        store.setRecord(id, trainingBytes, 0, 11); } else {
        store.getRecord(id, trainingBytes, 0);
        LevelScene.savedUnlocks[LevelScene.gameMode] = trainingBytes[10];
        for (int i = 0; i < 5; i++)
        {
          LevelScene.bestScores[i] = readShort(trainingBytes, 0 + 2 * i) * 10;
        }

        }

      }
      store.closeRecordStore();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      ok = false;
      try {
        store.closeRecordStore();
      } catch (Exception ignored) {
      }
    }

    return ok;
  }

  public static boolean isTransitioning()
  {
    return false;
  }

  /**
   * Starts a wipe of steps steps. closing true makes the bars grow from zero, false makes them
   * shrink from half the height.
   */
  public static void startWipe(int steps, boolean closing)
  {
    wipeSteps = steps;
    wipeGrows = closing;
    wipeStep = 0;
  }

  public static boolean drawWipe()
  {
    // With no wipe pending, or while focus is locked, this reports true at once without drawing.
    if ((wipeSteps != 0) && (!gamePaused))
    {
      // Bar height grows in equal steps of 160/wipeSteps; with wipeSteps 4 the steps give 0, 40, 80
      // and 120, and a reversed wipe gives 160, 120, 80 and 40.
      int offset = 320 / 2 / wipeSteps * wipeStep;
      if (!wipeGrows)
        offset = 320 / 2 - offset;
      // The two bars are drawn from the top and bottom edges. The last step clears the wipe and
      // returns true.
      fillBox(0, 0, 0, 240, offset);
      fillBox(0, 0, 320 - offset, 240, offset);
      if (++wipeStep == wipeSteps)
      {
        wipeSteps = 0;
        wipeStep = 0;
        return true;
      }

      return false;
    }

    return true;
  }

  public static int mirrorDirection(int dir)
  {
    // Swaps neighbours within 1..8 (1 and 2, 3 and 4, up to 7 and 8): 2 gives 1, 3 gives 4 and 8
    // gives 7. Values outside that range come back unchanged.
    if ((dir >= 1) && (dir <= 8))
    {
      if ((dir & 0x1) == 0)
      {
        return dir - 1;
      }
      return dir + 1;
    }

    return dir;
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
    if ((hiddenAtTick != 0) && (frameTick > hiddenAtTick))
    {
      hiddenAtTick = 0;
    }
    // Frames are counted only while focus is not locked.
    if (!gamePaused)
    {
      frameTick += 1;
    }
    painting = false;
  }

  protected final void hideNotify()
  {
    // Player state 400 is STARTED and 300 is PREFETCHED, so hiddenMusicState records whether player 5
    // was playing or was ready on page 5 when the canvas was hidden.
    if (players[5] != null)
    {
      if (players[5].getState() == 400)
      {
        hiddenMusicState = 400;
      }
      if ((players[5].getState() == 300) && (currentSound == 5))
      {
        hiddenMusicState = 300;
      }
    }

    stopSound();
    // Calls suspendLoop() unless suspended is set.
    if (!suspended)
    {
      suspendLoop();
    }
  }

  protected final void showNotify()
  {
    resumeLoop();
    // Acts on the hiddenMusicState recorded by hideNotify, then clears it to -1 so it is handled only
    // once.
    if (hiddenMusicState == 400)
    {
      playSound(5);
    }
    if (hiddenMusicState == 300)
    {
      musicRestartDue = true;
      musicRestartTime = System.currentTimeMillis();
    }

    hiddenMusicState = -1;
  }

  static boolean wasInterrupted()
  {
    // Reports whether a frame target was pending and consumes it, so a second call returns false.
    interrupted = (hiddenAtTick != 0);
    hiddenAtTick = 0;
    return interrupted;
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

  private static void handleLevelChooser() {
    // The result is cast to byte. -2 is taken only outside hard mode, and non-negative values are
    // menu choices.
    byte choice = (byte) updateMenuList(true, careerMode ? -1 : 2, 3);
    redraw = false;
    if ((!careerMode) && (choice == CHOICE_CANCEL))
    {
      showTrainingMenu();
      popMenuPosition();
    }
    if (choice >= 0)
    {
      clearMenuItems();
      LevelScene.setStage(choice);
      screenId = 33;
      stopSound();
    }
  }

  private static void handleTrainingMenu() {
    byte choice = (byte) updateMenuList(true, careerMode ? -1 : 2, 3);
    redraw = false;
    if ((!careerMode) && (choice == CHOICE_CANCEL))
    {
      returnToMenu(true);
    }
    if (choice >= 0)
    {
      clearMenuItems();
      // The chosen row is mapped through trainingModes to get the mode value.
      LevelScene.setMode((byte) trainingModes[choice]);
      if (careerMode)
      {
        LevelScene.setStage(LevelScene.unlockedLevel);
        screenId = 35;
      }
      else
      {
        screenId = 31;
        pushMenuPosition();
      }
    }
  }

  /**
   * Returns the scroll-line animation to its idle state, and drawMessageBox then does nothing on
   * animated calls.
   */
  public static void resetMessageBox() {
    boxIdle = true;
    boxInset = 0;
    sweepX = 0;
    boxStep = 0;
  }

  public static boolean drawMessageBox(int fromY, int height, int lineColor, int fillColor, boolean closing)
  {
    // Heights below 20 are raised to 20.
    if (height < 20)
    {
      height = 20;
    }

    // A closing call keeps boxIdle and returns at once while it is set, and a non-closing
    // call always clears it, so only a non-closing call can restart the effect.
    boxIdle &= closing;
    
    if (boxIdle){
      return false;
    }
    // The sweep is finished once sweepX reaches 240. A non-closing call also resets all
    // counters here.
    if (sweepX >= 240)
    {
      boxIdle = true;
      if (!closing)
      {
        boxInset = 0;
        sweepX = 0;
        boxStep = 0;
      }

    }

    graphics.setClip(0, fromY, 240, height + 1);
    graphics.setColor(lineColor);

    // Animated mode first grows the gap by height/8 per frame. With height 40 boxInset goes 0, 5,
    // 10, 15, 20, and from then on a centre line sweeps right in 80-pixel steps, taking three
    // frames.
    if ((closing) && (boxInset <= (height >> 1) - 1))
    {
      boxInset += (height >> 3);
    }
    if ((closing) && (boxInset >= (height >> 1) - 1))
    {
      graphics.drawLine(sweepX, fromY + height / 2, 240, fromY + height / 2);
      sweepX += 80;
    }
    else
    {
      // Two lines grow 36 pixels per frame from opposite edges, offset inward by boxInset.
      graphics.drawLine(0, fromY + boxInset, boxStep * 36, fromY + boxInset);

      graphics.drawLine(240 - boxStep * 36, fromY + height - boxInset, 240, fromY + height - boxInset);
    }

    // From the eighth frame on, the area between the lines is filled when fillColor is not negative.
    if ((boxStep > 6) && (fillColor >= 0))
    {
      fillBox(fillColor, 0, fromY + 1 + boxInset, 240, height - 1 - boxInset * 2);
    }

    boxStep += 1;
    resetClip();
    // Returns true once 36*boxStep reaches the width: after the seventh call, because 7 * 36 =
    // 252.
    if (240 <= boxStep * 36) {
      return true;
    }
    return false;
  }

  private static void fillScreen(int color) {
    fillBox(color, 0, 0, 240, 320);
  }

  private static void showSplash() {
    // Works only while redraw is set. Any exception leaves the frame unchanged.
    if (redraw)
    try
    {
      // The first image shows for 18 calls and the second for 20 (splashFrame 18 to 37), then the
      // screen moves to 2. Anchor 3 centres each image on the screen.
      if (splashFrame < 18)
      {
        splashFrame += 1;
        splashImage = Image.createImage("/net.png");
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);

        graphics.drawImage(splashImage, 120, 160, 3);
      }
      else if (splashFrame < 38) {
        splashFrame += 1;
        splashImage = Image.createImage("/kz.png");
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);

        graphics.drawImage(splashImage, 120, 160, 3);
      }
      else
      {
        splashImage = null;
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
      introLayer.drawLayer(graphics, 0, 320 / 2 - 22, 320 / 2, 0, 0, 0);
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

  private static void handleSoundPrompt()
  {
    if (redraw)
    {
      fillScreen(0);
      smallFont.setPalette(0);
      smallFont.drawString(graphics, getString(1, 1), 240 / 2, 320 / 2, 3);
      drawSoftKeys(6, 5, false);
      redraw = false;
    }
    // Reacts to any key in mask 0x1C020. gameSettings[0] becomes 1 only when the 0x8000 bit is the sole
    // one of those set, and 0 otherwise, which restarts sound 5.
    if ((keyState & 0x1C020) != 0)
    {
      gameSettings[0] = ((keyState & 0x14020) == 0 ? 1 : 0);
      titleLayer.setPalette(0);
      redraw = true;
      screenId = 4;
      if (gameSettings[0] == 0)
      {
        stopSound();
        playSound(5);
      }
    }
  }

  public static void startLoading(int target)
  {
    gamePaused = false;
    resetMenuStack();
    phase = 0;
    redraw = true;
    // A non-negative target is kept in loadTarget and opens screen 8. Otherwise the current screen
    // is kept.
    if (target >= 0)
    {
      loadTarget = target;
      screenId = 8;
    }
    // The textFont spacing is set to two.
    setBigFontSpacing(2);
    collectGarbage();
    cheatCode = 0;
  }

  public static ItemList loadSheet(String file, boolean preload, int entry, boolean closeAfter) {
    // A null file reuses the resources already loaded.
    if (file != null) {
      loadResources(file, preload);
    }
    byte[] buffer = loadEntry(entry, (byte[]) null);
    // closeAfter releases the stream and keeps the entry, while otherwise only the entry for
    // entry is released.
    if (closeAfter)
      releaseStream();
    else
      releaseEntry(entry);
    ItemList sheet;
    (sheet = new ItemList()).load(buffer, 0);
    return sheet;
  }

  /**
   * Applies the variant to six lists. captionFont, titleLayer and introLayer are left unchanged.
   */
  public static void setFontPalette(int paletteIndex) {
    smallFont.setPalette(paletteIndex);
    inputFont.setPalette(paletteIndex);
    titleFont.setPalette(paletteIndex);
    textFont.setPalette(paletteIndex);
    scoreFont.setPalette(paletteIndex);
    clockFont.setPalette(paletteIndex);
  }

  public static void releaseFonts()
  {
    inputFont.release(true);
    titleFont.release(true);
    smallFont.release(true);
    textFont.release(true);
    scoreFont.release(true);
    clockFont.release(true);
    captionFont.release(true);
  }

  public static void setBigFontSpacing(int spacing) {
    // Does nothing before textFont is loaded. The spacing is read after reset, so the spacing applies
    // to the post-reset spacing.
    if (textFont != null)
    {
      textFont.setSpacing(0);
      textFont.setSpacing(textFont.getSpacing() + spacing);
    }
  }

/*
 * Engine is a full-screen canvas that runs the game as a state machine. runStateMachine dispatches
 * on screenId each tick to a handler, which draws and sets screenId, redraw and menu state for the
 * next tick. Loading is spread over many ticks: updateLoadingBar calls a loader step that returns
 * a percentage until it returns -1, then switches to the screen stored in loadTarget. All state is
 * static and shared, including graphics, fonts, layers, menus and text tables. releaseResources
 * drops the menu-side assets before the RaceGame and LevelScene modes take over.
 */

	/**
	 * Performs the next loading step and returns the progress in percent, or -1 when loading is
	 * finished.
	 */
	private static int advanceLoading()
	{
		ItemList courtSheet;
		switch (phase)
		{
			case 1:
				if (screenId == 2)
				{
					titleLayer = loadSheet(null, false, 1, false);
					loadTables();
					releaseStream();
				}
			break;
			case 3:
				ItemList.setBufferSizes(new int[]{128});
				loadResources("/d2", true);
				if (stringBytes[0] == null)
				{
					// The string tables are only rebuilt when stringBytes[0] is null. The entries are
					// released either way, so a reload does not leak them.
					loadStrings(0, loadEntry(2, (byte[]) null), loadEntry(3, (byte[]) null));
					nameStarts = getStrings(0, 40, 54);
					nameEnds = getStrings(0, 55, 69);
				}
				releaseEntry(3);
				releaseEntry(2);
				if (stringBytes[1] == null)
				{
					loadStrings(1, loadEntry(0, (byte[]) null), loadEntry(1, (byte[]) null));
					initMenuLabels();
				}
				releaseEntry(1);
				releaseEntry(0);
			break;
			case 5:
				if (backdrop == null)
					backdrop = loadSheet(null, false, 4, false);
				backdrop.setPalette(screenId == 2 ? 0 : 1);
				releaseEntry(4);
			break;
			case 7:
				if (backgroundImage == null)
				{
					// The backdrop is rendered once into a 240x320 off-screen image. handleTitleScreen
					// then blits that image instead of redrawing the backdrop.
					backgroundImage = Image.createImage(240, 320);
					backdrop.drawLayer(backgroundImage.getGraphics(), 0, 0, 0, 0, 0, 0);
					redraw = true;
				}
			break;
			case 9:
				if (smallFont == null)
				{
					smallFont = loadSheet(null, false, 6, false);
					smallFont.data = loadEntry(5, (byte[]) null);
					releaseEntry(5);
					smallFont.init();
					inputFont = loadSheet(null, false, 7, false);
					// The input, label and big fonts reuse the data loaded for smallFont instead
					// of loading it again.
					inputFont.data = smallFont.data;
					inputFont.init();
					titleFont = loadSheet(null, false, 8, false);
					titleFont.data = smallFont.data;
					titleFont.init();
					textFont = loadSheet(null, false, 9, false);
					textFont.data = smallFont.data;
					setBigFontSpacing(1);
					scoreFont = loadSheet(null, false, 11, false);
					scoreFont.data = loadEntry(10, (byte[]) null);
					releaseEntry(10);
					clockFont = loadSheet(null, false, 12, false);
					clockFont.data = scoreFont.data;
					// The sprite loaded from entry 9 survives only as captionFont. textFont itself
					// ends up pointing at smallFont.
					if (captionFont == null)
						captionFont = textFont;
					textFont = smallFont;
				}
				else
				{
					// The fonts are already loaded, so the unused entries 5 to 14 are released.
					// Setting phase to 12 means the increment at the end lands on 13, which skips
					// the borders loaded in case 11.
					for (int i = 5; i <= 14; i++)
						releaseEntry(i);
					phase = 12;
				}
			break;
			case 11:
				menuSheet = loadSheet(null, false, 13, false);
				iconSheet = loadSheet(null, false, 14, false);
			break;
			case 13:
				titleFont.setPalette(0);
				setFontPalette(0);
				menuSheet.finishLoading(0);
				iconSheet.finishLoading(0);
				matchOptionLabels = new String[5][];
				matchOptionLabels[0] = getStrings(1, 90, 91);
				matchOptionLabels[1] = getStrings(1, 93, 95);
				matchOptionLabels[2] = new String[5];
				for (int i = 2; i <= 6; i++)
					matchOptionLabels[2][i - 2] = String.valueOf(i);
				matchOptionLabels[3] = new String[2];
				for (int i = 1; i <= 3; i += 2)
					matchOptionLabels[3][i / 2] = String.valueOf(i);
				matchOptionLabels[4] = getStrings(1, 97, 99);
				settingLabels = new String[5][];
				settingLabels[0] = getStrings(0, 18, 19);
				// settingLabels shares rows with matchOptionLabels rather than copying them.
				settingLabels[1] = matchOptionLabels[2];
				settingLabels[2] = matchOptionLabels[3];
				settingLabels[3] = matchOptionLabels[1];
				settingLabels[4] = getStrings(1, 104, 105);
				courtImages[0] = Image.createImage(125, 65);
				loadSheet("/d3", false, 0, true).drawLayer(courtImages[0].getGraphics(), 9, 0, 0, 0, 0, 0);
			break;
			case 15:
				courtImages[1] = Image.createImage(125, 65);
				(courtSheet = loadSheet("/d3", false, 0, true)).setPalette(1);
				courtSheet.drawLayer(courtImages[1].getGraphics(), 9, 0, 0, 0, 0, 0);
			break;
			case 17:
				courtImages[2] = Image.createImage(125, 65);
				(courtSheet = loadSheet("/d3", false, 0, true)).setPalette(2);
				courtSheet.drawLayer(courtImages[2].getGraphics(), 9, 0, 0, 0, 0, 0);
				releaseStream();
			break;
			case 19:
				layers = new ItemList[5];
				layers[0] = loadSheet("/st", true, 0, false);
				for (int i = 1; i < 5; i++)
					layers[i] = loadSheet(null, false, 0 + i, i >= 4);
			break;
			case 23:
				animSpriteA = loadSheet("/s3", true, 0, true);
				animSpriteA.setPaletteCount(4);
				animSpriteA.finishLoading(0);
			break;
			case 25:
				animSpriteB = loadSheet("/s4", true, 0, true);
				animSpriteB.setPaletteCount(4);
				animSpriteB.finishLoading(0);
				if (paletteSheet == null)
					paletteSheet = loadSheet("/s1", false, 6, true);
				setFigurePalette(0, 0);
			break;
			case 27:
				loadSounds();
			break;
			default:
				collectGarbage();
		}
		if (phase >= 27 && (screenId != 8 || System.currentTimeMillis() - startTime > 3000L))
			return -1;
		// On screen 8 the loading screen rotates messages. Phase 3 picks the first message, using
		// index 0 when matchesPlayed is at most 3.
		if (screenId == 8 && phase >= 3)
			if (phase == 3)
			{
				if (matchesPlayed <= 3)
					partnerCharacter = 0;
				else
					partnerCharacter = randomInt(0, 4);
				redraw = true;
				startTime = System.currentTimeMillis();
			}
			else if (phase == 16)
				if (System.currentTimeMillis() - startTime > 3000L)
				{
					if (easyWin != 0)
						partnerCharacter = 5;
					else
					{
						// The message index is redrawn until it differs from the previous one, so
						// the same message never shows twice in a row.
						int i = partnerCharacter;
						while (i == partnerCharacter)
							partnerCharacter = randomInt(0, 4);
					}
					redraw = true;
					startTime = System.currentTimeMillis();
				}
				else phase--;
		if (redraw && screenId != 2)
		{
			drawBackgroundScreen(getString(0, 20), -1, -1);
			if (screenId == 8 && phase >= 3)
				showMessage(getString(1, 136 + partnerCharacter), false);
		}
		return ++phase * 100 / 27;
	}

	/**
	 * Frees the menu-side assets, including layers, icon images and all four menus. Any screen
	 * that uses them afterwards needs advanceLoading to run again first.
	 */
	private static void releaseResources()
	{
		backgroundImage = null;
		matchOptionLabels = null;
		settingLabels = null;
		releaseStrings(1);
		animSpriteA = null;
		animSpriteB = null;
		for (int i = 0; i < courtImages.length; i++)
			courtImages[i] = null;
		layers = null;
		ItemList.releaseAll(-1);
		releaseFonts();
		iconSheet.release(true);
		menuSheet.release(true);
		firstCursor = null;
		secondCursor = null;
		thirdCursor = null;
		fourthCursor = null;
	}

	private static ItemCursor createFigure()
	{
		ItemCursor figure;
		animateFigure(figure = new ItemCursor(null, 0, 0));
		return figure;
	}

	/**
	 * Builds the four menus and clears choices[0..3] to -1, meaning nothing is chosen yet. It then
	 * enters screen 13.
	 */
	private static void showPlayerPick()
	{
		setMenuItems(2, getStrings(1, 52, 61), getString(1, 29), null);
		firstPick = -1;
		selectedIndex = 2;
		firstCursor = createFigure();
		secondCursor = createFigure();
		thirdCursor = createFigure();
		fourthCursor = createFigure();
		setFigurePalette(selectedIndex, 0);
		for (int i = 0; i < 4; i++)
			choices[i] = -1;
		screenId = 13;
		redraw = true;
	}

	private static void startTournament()
	{
		setMenuItems(2, getStrings(1, 52, 61), getString(1, 29), null);
		playerSlot = -1;
		selectedIndex = 2;
		// isDoubleMode picks column 4 of the level row instead of column 3.
		startLevel(tournamentTable[tournamentId][isDoubleMode() ? 4 : 3]);
		firstCursor = createFigure();
		setFigurePalette(selectedIndex, 0);
		// Level 13 goes to screen 15 instead of back to the main menu.
		if (tournamentId != 13)
			showPlayerPick();
		else screenId = 15;
		pausedTicks = 0;
		redraw = true;
	}

	private static void showBracket(boolean save)
	{
		screenId = 18;
		// With save set, the records touched depend on careerMode: records 2 and 3 are
		// accessed and 4 is cleared, or 5 is accessed and 6 is cleared.
		if (save)
			if (careerMode)
			{
				accessRecord(true, 2);
				accessRecord(true, 3);
				clearRecord(4);
			}
			else
			{
				accessRecord(true, 5);
				clearRecord(6);
			}
		// Columns 5 and 6 of the current level row select a layer and its variant.
		layers[tournamentTable[tournamentId][5]].setPalette(tournamentTable[tournamentId][6]);
		redraw = true;
		clearKeys();
	}

	private static void showOptionsMenu()
	{
		int[] widths = { 106, 40, 40, 114, 64 };
		setMenu(new String[]{ getString(1, 101), getString(1, 86), getString(1, 87),
				getString(1, 85), getString(1, 102), }, settingLabels, gameSettings, widths, 0, null);
		screenId = 26;
		selectedIndex = 0;
		redraw = true;
	}

	private static void showMatchOptions()
	{
		screenId = 12;

		// gameSettings is stored in a different order than matchOptions: gameSettings 3, 1 and 2 go to items 1,
		// 2 and 3.
		matchOptions[1] = gameSettings[3];
		matchOptions[2] = gameSettings[1];
		matchOptions[3] = gameSettings[2];
		int[] widths = null;
		int[] values = null;
		String[] names = null;
		String[][] rows = (String[][]) null;
		int[] extras = null;
		// Difficulty values other than 5 and 6 pass nulls to setMenu.
		if (playMode == 5)
		{
			widths = new int[]{ 115, 115, 40, 40, 156 };
			names = getStrings(1, 84, 88);
			rows = matchOptionLabels;
			values = matchOptions;
		}
		else if (playMode == 6)
		{
			widths = new int[]{ 228, 115, 115, 30, 30, 156 };

			(names = new String[6])[0] = null;
			System.arraycopy(getStrings(1, 84, 88), 0, names, 1, 5);
			(rows = new String[6][])[0] = getStrings(1, 143, 156);
			// The last of the 14 level names, at index 13, is replaced with string 157.
			rows[0][13] = getString(1, 157);
			System.arraycopy(matchOptionLabels, 0, rows, 1, 5);
			(values = new int[rows.length])[0] = 0;
			// The level choice restarts at 0, and items 2, 3 and 4 are reloaded from columns 1, 2
			// and 0 of that level's row.
			tournamentId = 0;
			matchOptions[2] = tournamentTable[tournamentId][1];
			matchOptions[3] = tournamentTable[tournamentId][2];
			matchOptions[4] = tournamentTable[tournamentId][0];
			System.arraycopy(matchOptions, 0, values, 1, 5);

			extras = new int[]{ 3, 4, 5 };
		}

		setMenu(names, rows, values, widths, 0, extras);

		redraw = true;
	}

	private static void clearMatchSetup()
	{
		rivalNameStart = -1;
		rivalNameEnd = -1;
		partnerNameStart = -1;
		partnerNameEnd = -1;
		rivalPartnerNameStart = -1;
		rivalPartnerNameEnd = -1;
		lastResult = 0;
		resetMatchOptions();
	}

	private static void returnToMenu(boolean restartMusic)
	{
		clearMatchSetup();
		screenId = 7;
		secondCursor = null;
		firstCursor = null;
		setMenuItems(1, getStrings(1, 4, 13), getString(1, 3), null);
		// popMenuPosition runs only when menuDepth is exactly 1, and the count is then reset.
		if (menuDepth == 1)
			popMenuPosition();
		menuDepth = 0;
		redraw = true;
		if (restartMusic)
		{
			stopSound();
			playSound(5);
		}
		clearKeys();
	}

	private static void showCredits()
	{
		screenId = 37;
		redraw = true;
	}

	private static void showTrainingMenu()
	{
		String[] names = new String[5];
		// trainingModes is filled as the row-to-value map for this menu, with values 0 to 4.
		trainingModes = new int[5];
		names[0] = getString(1, 16);
		trainingModes[0] = 0;
		names[1] = getString(1, 17);
		trainingModes[1] = 1;
		names[2] = getString(1, 18);
		trainingModes[2] = 2;
		names[3] = getString(1, 19);
		trainingModes[3] = 3;
		names[4] = getString(1, 20);
		trainingModes[4] = 4;
		setMenuItems(1, names, getString(1, 15), null);
		screenId = 30;
		redraw = true;
		clearKeys();
	}

	private static void showLevelChooser()
	{
		int[] extras = null;
		byte levelCount = LevelScene.levelCount;
		byte unlocked = LevelScene.unlockedLevel;
		// extras lists the levels above unlockedLevel. For example, levelCount 5 with unlocked 1
		// gives {2, 3, 4}.
		if (levelCount - 1 > unlocked)
		{
			extras = new int[levelCount - 1 - unlocked];
			for (int i = unlocked + 1; i < levelCount; i++)
				extras[i - unlocked - 1] = i;
		}
		setMenuItems(1, getStrings(1, 23, 27), getString(1, 22), extras);
		screenId = 32;
		redraw = true;
	}

	private static void startMatch()
	{
		// Menu assets are released before the RaceGame is created and the car color is copied into
		// it. 10 is the target screen whose loading updateLoadingBar hands to
		// RaceGame.runLoadingStep.
		releaseResources();
		currentTraining = null;
		stopSound();
		collectGarbage();
		if (currentMatch == null)
			currentMatch = new RaceGame();
		RaceGame.surface = matchOptions[4];
		startLoading(10);
	}

	private static void showPresetScreen()
	{
		thirdCursor = new ItemCursor(animSpriteA, 3, 0);
		loadPalette(scratchA, colorChoices);
		thirdCursor.sheet.setPalette(scratchA, 0, null);
		createArrows();
		if (presetChoices == null)
		{
			int i = 8;
			presetChoices = new byte[i][2];
			presetChoices[0][1] = (byte) nationNames.length;
			presetChoices[1][1] = 3;
			for (i = 2; i < presetChoices.length; i++)
				presetChoices[i][1] = 1;
		}
		// Column 0 of presetChoices is zeroed only when arriving from screen 7.
		if (screenId == 7)
			for (int i = 0; i < presetChoices.length; i++)
				presetChoices[i][0] = 0;
		selectedIndex = 0;
		confirming = false;
		canConfirm = false;
		screenId = 21;
		redraw = true;
	}

	private static void showCareerMap()
	{
		thirdCursor = new ItemCursor(animSpriteA, 3, 0);
		loadPalette(scratchA, colorChoices);
		thirdCursor.sheet.setPalette(scratchA, 0, null);
		firstCursor = new ItemCursor(menuSheet, 5, 0);
		secondCursor = new ItemCursor(menuSheet, 6, 0);
		selectedIndex = 0;
		stageView = -1;
		screenId = 22;
		// stageMapTop is derived from currentStage by subtracting 2.
		stageMapTop = (byte) (currentStage - 2);
		redraw = true;
		accessRecord(true, 2);
	}

	/**
	 * Traces a five-point outline around (cx, cy). Each vertex is pushed out by scale times its
	 * stats entry; for example scale 10 with stats[0] = 5 puts the top vertex at cy - 10. For the
	 * one special color value, three triangles fanning from (x1, y1) are first filled in grey.
	 */
	private static void drawOutline(int[] stats, int scale, int cx, int cy, int color)
	{
		int x1 = cx + scale * stats[2] * 59 / 500, y1 = cy + scale * stats[2] * 81 / 500;
		int x2 = cx - scale * stats[3] * 59 / 500, y2 = cy + scale * stats[3] * 81 / 500;
		int x3 = cx + 0, y3 = cy - scale * stats[0] / 5;
		int x4 = cx + scale * stats[4] * 81 / 500, y4 = cy - scale * stats[4] * 30 / 500;
		int x5 = cx - scale * stats[1] * 81 / 500, y5 = cy - scale * stats[1] * 30 / 500;
		if (1613039 == color)
		{
			graphics.setColor(0x838383);
			graphics.fillTriangle(x1, y1, x4, y4, x3, y3);
			graphics.fillTriangle(x1, y1, x3, y3, x5, y5);
			graphics.fillTriangle(x1, y1, x5, y5, x2, y2);
		}
		graphics.setColor(color);
		graphics.drawLine(x1, y1, x4, y4);
		graphics.drawLine(x4, y4, x3, y3);
		graphics.drawLine(x3, y3, x5, y5);
		graphics.drawLine(x5, y5, x2, y2);
		graphics.drawLine(x2, y2, x1, y1);
	}

	/**
	 * Fills out with a fixed entry 0 and fixed entries 17 to 19. Sprite i then copies colors from
	 * its variant src[i]: indices 1-4, 5-8, 9-10, 12, 13-16 and 20-22 for i = 0 to 5. out must
	 * hold at least 23 entries.
	 */
	public static void loadPalette(int[] out, byte[] src)
	{
		out[0] = 0xff00ff;
		int loaded = 0, count = colorSheets.length;
		out[17] = -11260903;
		out[18] = -4478437;
		out[19] = -983296;
		for (int i = 0, offset, len; i < count; i++)
		{
			if (colorSheets[i] == null)
			{
				// Missing sprites are loaded lazily, and the "/s1" resource is opened at most once
				// per call. It is released at the end only if it was opened.
				if (loaded == 0)
				{
					loadResources("/s1", false);
					loaded = 1;
				}
				colorSheets[i] = new ItemList();
				colorSheets[i].load(loadEntry(0 + i, (byte[]) null), 0);
			}
			offset = 1;
			len = 4;
			switch (i)
			{
				case 1:
					offset = 5;
				break;
				case 2:
					offset = 9;
					len = 2;
				break;
				case 3:
					offset = 12;
					len = 1;
				break;
				case 4:
					offset = 13;
				break;
				case 5:
					offset = 20;
					len = 3;
			}
			System.arraycopy(colorSheets[i].getPalette(src[i]), 0, out, offset, len);
		}
		if (loaded != 0)
			releaseStream();
	}

	private static void updateLoadingBar()
	{
		int result;
		switch (loadTarget)
		{
			case 10:
				result = RaceGame.runLoadingStep();
			break;
			case 36:
				result = LevelScene.runLoadingStep();
			break;
			default:
				result = advanceLoading();
		}
		// -1 means the loader has finished, so the screen switches to the target stored in
		// loadTarget. Values above 100 are capped before the bar is drawn.
		if (result == -1)
		{
			clearMenuItems();
			screenId = loadTarget;
			setBigFontSpacing(1);
			clearKeys();
		}
		else if (result > 100)
			result = 100;
		drawProgressBar(0xffff00, 294, 194, 2, result);
		redraw = false;
	}

	private static void handleTitleScreen()
	{
		if (redraw)
		{
			resetClip();
			graphics.drawImage(backgroundImage, 0, 0, 0);
		}
		else graphics.setClip(0, 287, 240, 22);
		titleLayer.drawLayer(graphics, 0, 0, 320 - titleLayer.getHeight(0), 0, 0, 0);
		// The prompt is visible for 6 out of every 12 frames.
		if (frameTick % 12 < 6)
		{
			smallFont.setPalette(0);
			smallFont.drawString(graphics, getString(0, 7), 120, 305, 3);
		}
		redraw = false;
		// Key bit 0x20 dismisses the screen. It frees titleLayer, repaints the background with
		// backdrop variant 1 and returns to the menu without restarting the music.
		if ((keyState & 0x20) != 0)
		{
			titleLayer.release(true);
			titleLayer = null;
			backdrop.setPalette(1);
			backdrop.drawLayer(backgroundImage.getGraphics(), 0, 0, 0, 0, 0, 0);
			resetClip();
			collectGarbage();
			returnToMenu(false);
			if (hasRecord(1))
				accessRecord(false, 1);
		}
	}

	private static void updateMatch()
	{
		int nextState;
		// runFrame returns -1 while the race is still running. Any other value is the next screen.
		if ((nextState = currentMatch.runFrame()) != -1)
		{
			if (matchOptions[1] != 2)
				if (!RaceGame.matchOver || RaceGame.setsWon[1] != 0)
					easyWin = 0;
				else easyWin = 1;
			else easyWin = 0;
			RaceGame.exitToMenu();
			currentMatch = null;
			collectGarbage();
			redraw = true;
			screenId = nextState;
		}
	}

	private static void runStateMachine()
	{
		// Several cases have no break and fall through on purpose: 1 into 40, 6 into 7, 17 into
		// 18, 29 into 30 and 31 into 32. The setup state runs once, sets screenId to the steady
		// state, and its handler runs in the same tick.
		switch (screenId)
		{
			case 1:
				introLayer = loadSheet("/it", true, 0, false);
				startLoading(-1);
				startTime = System.currentTimeMillis();
				redraw = true;
				screenId = 40;
			case 40:
				showSplash();
			break;
			case 2:
				drawLoading();
			break;
			case 3:
				handleSoundPrompt();
			break;
			case 4:
				handleTitleScreen();
			break;
			case 5:
				startLoading(6);
			break;
			case 6:
				returnToMenu(true);
			case 7:
				careerMode = false;
				handleMainMenu();
			break;
			case 8:
				updateLoadingBar();
			break;
			case 9:
				if (updateHelpMenu() == -1)
					returnToMenu(false);
			break;
			case 10:
				screenId = 11;
			break;
			case 11:
				updateMatch();
			break;
			case 12:
				handleMatchOptions();
			break;
			case 13:
				updatePlayerPick();
			break;
			case 14:
				updateNewOrSaved(5);
			break;
			case 15:
				updateCustomBracket();
			break;
			case 16:
				startLoading(17);
			break;
			case 17:
				showBracket(true);
			case 18:
				updateBracket();
			break;
			case 19:
				updateNewOrSaved(2);
			break;
			case 20:
				drawNameEntry();
			break;
			case 21:
				updateCreatePlayer();
			break;
			case 22:
				updateSeasonMap();
			break;
			case 23:
				startLoading(24);
			break;
			case 24:
				drawResultScreen();
			break;
			case 25:
				updateProfileScreen();
			break;
			case 26:
				handleOptionsMenu();
			break;
			case 29:
				showTrainingMenu();
			case 30:
				handleTrainingMenu();
			break;
			case 31:
				showLevelChooser();
			case 32:
				// When keyHistory is 49, unlockedLevel is set to 4 and the screen returns to 31.
				// The chooser is then rebuilt on the next tick with the new unlock.
				if (keyHistory == 49)
				{
					cheatCode = keyHistory;
					LevelScene.unlockedLevel = 4;
					screenId = 31;
				}
				handleLevelChooser();
			break;
			case 33:
				screenId = 35;
			break;
			case 35:
				// Menu resources are freed only when LevelScene.loadingStep is 0.
				if (LevelScene.loadingStep == 0)
				{
					releaseResources();
					currentMatch = null;
					collectGarbage();
				}
				stopSound();
				startLoading(36);
				if (currentTraining == null)
					currentTraining = new LevelScene();
			break;
			case 36:
				screenId = currentTraining.runFrame();
				// Screens below 29 mean level mode has ended, so memory is collected and
				// easyWin is reset.
				if (screenId < 29)
				{
					collectGarbage();
					easyWin = 0;
				}
			break;
			case 37:
				updateCredits();
		}
	}

/*
 * Draws and drives menu screens on a 240-pixel-wide canvas: a help menu with three text screens
 * and a paged screen, a confirmation dialog, an item and difficulty picker, and the shared list,
 * soft key, progress bar and number pad drawing. All state is static and shared between handlers
 * that run once per frame. Each handler reads the key bits in keyState and draws into graphics
 * only while redraw is set, usually clearing it afterwards so later frames skip the full repaint.
 * Handlers return small codes (an item index or a negative value) that callers turn into phase or
 * screen changes. Menu positions can be pushed and popped through parallel arrays so a submenu can
 * restore its parent's selection.
 */
	static int[][] dataTables;
	static String[] textLines;
	static int[] offsets;
	/** current page of the paged help screen */
	private static int keyState3;
	static String statusText;
	private static int[] positions;
	public static int modeValue;
	public static int firstValue;
	public static int secondValue;
	public static int thirdValue;
	public static int fourthValue;
	static int resultValue;

	/** returns -1 when the back key is pressed, else 0 */
	private static int showTextScreen()
	{
		// The whole page is painted only on the first frame after redraw is set, and clearing
		// redraw below keeps later frames from repainting. The font spacing is raised and then
		// lowered again because smallFont is shared by every screen.
		if (redraw) {
			drawGradientBg();
			drawTitledScreen(getString(0, 70), 2, -1, null);
			smallFont.setSpacing(smallFont.getSpacing() + 1);
			smallFont.setPalette(0);
			smallFont.drawWrapped(graphics, getString(0, 71), 120, 65, 17, 214);
			smallFont.setPalette(1);
			smallFont.drawString(graphics, getString(0, 72), 103, 122, 0);
			smallFont.setSpacing(smallFont.getSpacing() - 1);
		}
		// On the back key, redraw is left set and the style reset to 0; the caller sets redraw
		// again when it returns to the help menu.
		if ((keyState & 0x8000) != 0) {
			smallFont.setPalette(0);
			return -1;
		}
		redraw = false;
		return 0;
	}

	/** returns -1 when the back key is pressed, else 0 */
	private static int showFirstHelpText()
	{
		if (redraw) {
			drawGradientBg();
			drawTitledScreen(getString(0, 75), 2, -1, null);
			smallFont.setSpacing(smallFont.getSpacing() + 1);
			smallFont.setPalette(1);
			smallFont.drawWrapped(graphics, getString(0, 77), 13, 81, 0, 214);
			smallFont.setPalette(1);
			smallFont.drawString(graphics, getString(0, 79), 13, 153, 0);
			smallFont.setSpacing(smallFont.getSpacing() - 1);
		}
		if ((keyState & 0x8000) != 0) {
			smallFont.setPalette(0);
			return -1;
		}
		redraw = false;
		return 0;
	}

	/** returns -1 when the back key is pressed, else 0 */
	private static int showSecondHelpText()
	{
		if (redraw) {
			drawGradientBg();
			drawTitledScreen(getString(0, 76), 2, -1, null);
			smallFont.setSpacing(smallFont.getSpacing() + 1);
			smallFont.setPalette(1);
			smallFont.drawString(graphics, getString(0, 78), 120, 122, 3);
			smallFont.setSpacing(smallFont.getSpacing() - 1);
		}
		if ((keyState & 0x8000) != 0) {
			smallFont.setPalette(0);
			return -1;
		}
		redraw = false;
		return 0;
	}

	public static void showHelpMenu()
	{
		// Builds a four-item menu whose order fixes the phases in updateHelpMenu: item 0 gives
		// phase 1, item 1 phase 2, item 2 the paged screen and item 3 the text screen.
		setMenu(new String[] {
				getString(0, 75),
				getString(0, 76),
				getString(0, 26),
				getString(0, 70)
		}, new String[][] { null, null, null, null }, new int[] { 0, 0, 0, 0 }, new int[] { 0, 0, 0, 0 }, 0, null);
		phase = 0;
		// Screen 7 is switched to 9, which makes the help menu draw over the background screen at
		// full width.
		if (screenId == 7) {
			screenId = 9;
		}
		redraw = true;
	}

	/** help menu and its sub screens; returns -1 when the menu is left */
	public static int updateHelpMenu()
	{
		int choice = 0;

		if (phase == 0) {
			if (redraw) {
				if (screenId == 9) {
					drawBackgroundScreen(getString(0, 73), 2, 3);
				} else {
					drawTitledScreen(getString(0, 73), 2, 3, null);
				}
			}
			// Screen 9 uses a menu width of 240, other screens 176. A -2 result leaves the menu,
			// and an index n opens phase n + 1 with a full repaint.
			if ((choice = updateMenu(-1, 150, 20, screenId == 9 ? 240 : 176, redraw)) == CHOICE_CANCEL) {
				phase = 0;
				clearMenuData();
				return -1;
			} else if (choice >= 0) {
				phase = choice + 1;
				redraw = true;
				return 0;
			} else if (screenId == 9) {
				redraw = false;
			}
		} else {
			if (phase == 1) {
				choice = showFirstHelpText();
			} else if (phase == 2) {
				choice = showSecondHelpText();
			} else if (phase == 3) {
				choice = showHelpPages();
			} else {
				choice = showTextScreen();
			}
			// Any sub screen returning -1 sends control back to the menu and forces it to repaint.
			if (choice == -1) {
				phase = 0;
				redraw = true;
			}
		}
		return 0;
	}

	private static void handleOptionsMenu()
	{
		if (redraw) {
			drawBackgroundScreen(getString(1, 10), 2, -1);
		}
		// A -2 result exits, returns to the menu and requests screen 1. A -4 result on item 0
		// always stops the current sound, and starts sound 5 only while gameSettings[0] is 0.
		int choice = updateMenu(4, 56, 27, 240, false);
		redraw = false;
		if (choice == CHOICE_CANCEL) {
			clearMenuData();
			returnToMenu(false);
			accessRecord(true, 1);
			return;
		} else if (choice == -4 && selectedIndex == 0) {
			if (gameSettings[selectedIndex] == 0) {
				stopSound();
				playSound(5);
				return;
			} else {
				stopSound();
			}
		}
	}

	/** paged help screen, left and right keys turn the page */
	private static int showHelpPages()
	{
		if ((keyState & 0x8000) != 0) {
			keyState3 = 0;
			return -1;
		}
		// The 0x1010 bits turn back a page and the rest of the 0x3050 mask turns forward. Adding
		// helpPageCount before the modulo keeps the page from going negative: with 4 pages, going back
		// from page 0 gives (4 - 1) % 4 = 3.
		if ((keyState & 0x3050) != 0) {
			redraw = true;
			if ((keyState & 0x1010) != 0) {
				keyState3--;
			} else {
				keyState3++;
			}
			keyState3 = (helpPageCount + keyState3) % helpPageCount;
		}
		if (redraw) {
			// setBigFontSpacing(2) and setBigFontSpacing(1) bracket the repaint, so the page is drawn between
			// the two calls.
			setBigFontSpacing(2);
			fillBox(2567742, 0, 0, 240, 320);
			drawTitledScreen(getString(0, 26), 2, -1, null);
			fillBox(1613039, 15, 38, 210, 88);
			textFont.drawWrapped(graphics, getString(0, 36 + keyState3), 120, 82, 3, 202);
			// Pages 2 and later use index page - 1, so pages 1 and 2 both show indicator 1.
			drawCourtDiagram(140, keyState3 >= 2 ? keyState3 - 1 : keyState3);
			smallFont.drawString(graphics, (keyState3 + 1) + "/" + (helpPageCount), 204, 231, 0);
			setBigFontSpacing(1);
			redraw = false;
		}
		// The two arrow cells are cleared and stepped every frame, not only on redraw, so they
		// keep animating while the page is idle.
		fillBox(2567742, 27, 188, 10, 10);
		firstCursor.step(27, 193);
		fillBox(2567742, 205, 188, 10, 10);
		secondCursor.step(213, 193);
		return 0;
	}

	public static void drawCourtDiagram(int y, int index)
	{
		// The marker position depends on the index. Case 0 puts it next to the pad, and cases 1
		// and 2 put it near the bottom of the 148-pixel box. Any other index leaves everything at
		// 0.
		drawCourtLines(62, y, 116, 148);
		int padX = 0;
		int padY = 0;
		int markX = 0;
		int markY = 0;

		switch (index) {
			case 0:
				padX = 120;
				padY = y + 111 - 2;
				markX = 121;
				markY = padY;
				break;
			case 1:
				padX = 120;
				padY = y + 33 + 2;
				markX = 120;
				markY = y + 148 - 12;
				break;
			case 2:
				padX = 104;
				padY = y + 60;
				markX = 156;
				markY = y + 148 - 12;
				break;
			default:
				break;
		}
		drawNumberPad(padX, padY, index, -1, 0, 0, 0, true);
		graphics.setColor(16755989);
		graphics.fillArc(markX - 14, markY - 13, 28, 28, 0, 360);
		smallFont.drawString(graphics, getString(0, 12), markX, markY + 10, 3);
	}

	/**
	 * Draws a double outer border, a double inner column inset 17 pixels from each side, a double
	 * band inset 41 pixels vertically, and one-pixel centre lines across and down.
	 */
	private static void drawCourtLines(int offsetX, int offsetY, int width, int height)
	{
		graphics.setColor(16777215);
		graphics.drawRect(offsetX, offsetY, width - 1, height - 1);
		graphics.drawRect(offsetX + 1, offsetY + 1, width - 3, height - 3);
		graphics.drawRect(offsetX + 17, offsetY, width - 34 - 1, height - 1);
		graphics.drawRect(offsetX + 18, offsetY, width - 36 - 1, height - 1);
		graphics.drawRect(offsetX + 17, offsetY + 41, width - 34 - 1, height - 82);
		graphics.drawRect(offsetX + 18, offsetY + 42, width - 36 - 1, height - 84);
		graphics.drawRect(offsetX + width / 2 - 1, offsetY + 42, 1, height - 84 - 1);
		graphics.drawRect(offsetX, offsetY + height / 2 - 1, width - 1, 1);
	}

	/** draws a 3x3 pad of the digits 1 to 9 */
	public static void drawNumberPad(int offsetX, int offsetY, int mode, int highlight, int topShift, int middleShift, int bottomShift, boolean showFive)
	{
		// Mode 2 uses the big font with a 16-pixel cell pitch and 7-pixel discs. Other modes use
		// the small font with a 24-pixel pitch and 11-pixel discs.
		ItemList font = mode == 2 ? textFont : smallFont;
		int size = mode == 2 ? 16 : 24;
		int radius = mode == 2 ? 7 : 11;

		int[] gridX = { offsetX - size, offsetX, offsetX + size };
		// The top and bottom rows are pulled 2 pixels towards the middle, and topShift to bottomShift shift
		// each row on its own.
		int[] gridY = { offsetY - size + 2 + topShift, offsetY + middleShift, offsetY + size - 2 + bottomShift };

		graphics.setColor(16755989);
		for (int i = 0; i < 9; ++i) {
			// Mode 0 draws eight tiles (ids 22 to 29) and leaves the centre cell empty. From i = 4
			// on, the cell index is i + 1, so i = 4 lands on cell 5 (column 2, row 1). highlight
			// is compared as a tile id, so highlight 24 restyles tile i = 2.
			if (mode == 0) {
				if (i < 8) {
					if (highlight != -1 && (i == highlight - 22)) {
						iconSheet.setPalette(1);
					}
					iconSheet.drawFrame(graphics, 22 + i, 0, gridX[(i >= 4 ? i + 1 : i) % 3], gridY[(i >= 4 ? i + 1 : i) / 3]);
					iconSheet.setPalette(0);
				}
			} else {
				graphics.fillArc(gridX[i % 3] - radius, gridY[i / 3] - radius, 2 * radius, 2 * radius, 0, 360);
			}
			// Digit labels always use the plain 3x3 layout, and the centre digit 5 is drawn only
			// when showFive is true.
			if ((i + 1 != 5) || showFive) {
				font.drawString(graphics, String.valueOf(i + 1), gridX[i % 3], gridY[i / 3] + 8, 3);
			}
		}
	}

	private static void handleMatchOptions()
	{
		if (redraw) {
			drawBackgroundScreen(getString(1, 82), 2, 1);
		}
		int choice;
		// On -4, playMode 5 copies the first five selections into matchOptions. playMode 6
		// copies selections 1 to 5, after reloading the level row into selections 3 to 5 when item
		// 0 changed.
		if ((choice = updateMenu(4, 48, 23, 240, true)) == -4) {
			if (playMode == 5) {
				System.arraycopy(menuValues, 0, matchOptions, 0, 5);
			} else if (playMode == 6) {
				if (selectedIndex == 0) {
					tournamentId = menuValues[0];
					menuValues[3] = tournamentTable[tournamentId][1];
					menuValues[4] = tournamentTable[tournamentId][2];
					menuValues[5] = tournamentTable[tournamentId][0];
					// Level 13 passes null as the last setMenu argument, and other levels pass {3,
					// 4, 5}.
					if (tournamentId == 13) {
						menuLocked = null;
					} else {
						menuLocked = new int[] { 3, 4, 5 };
					}
					setMenu(menuLabels, menuOptions, menuValues, menuWidths, 0, menuLocked);
				}
				System.arraycopy(menuValues, 1, matchOptions, 0, 5);
			}
			redraw = true;
		}
		if (redraw) {
			int iconWidth = courtImages[matchOptions[4]].getWidth();
			int iconHeight = courtImages[matchOptions[4]].getHeight();
			// Centres the icon, with 10 pixels of bars, in a 147-pixel band starting at y 157. For
			// example, an icon 67 high gives 157 + (147 - 77) / 2 = 192.
			int top = 114 + 43 + ((147 - (10 + iconHeight)) / 2);
			int screenWidth = 240;
			int left = (screenWidth - iconWidth) / 2;
			if (playMode == 5) {
				fillBox(0, left, top, iconWidth, 5);
				top += 5;
				graphics.drawImage(courtImages[matchOptions[4]], left, top, 0);
				fillBox(0, left, top + courtImages[matchOptions[4]].getHeight(), iconWidth, 5);
			} else if (playMode == 6) {
				int lineHeight = smallFont.getHeight(0) + 12;
				int panelTop = 114 + 43 + (124 - iconHeight - lineHeight) / 2 + 23;
				fillBox(0, left - 1, panelTop - 12, iconWidth + 2, iconHeight + 2);
				int matchCount = tournamentTable[tournamentId][isDoubleMode() ? 4 : 3];
				// String 198 is used for counts above 1 and 197 otherwise, so the label text
				// follows the count. isDoubleMode selects column 4 of the level row instead of
				// column 3.
				int id = matchCount > 1 ? 198 : 197;
				drawLabel(matchCount + " " + getString(1, id), 0, panelTop + 60, screenWidth, lineHeight, 6052956, smallFont, 0, 3);
				graphics.drawImage(courtImages[matchOptions[4]], left, panelTop - 11, 0);
			}
			redraw = false;
		}
		// A -3 result leaves to the save screen in mode 5 or the level menu in mode 6, and -2
		// returns to the menu.
		if (choice == -3) {
			if (playMode == 5) {
				clearMenuData();
				showPlayerPick();
				return;
			} else if (playMode == 6) {
				clearMenuData();
				startTournament();
				return;
			}
		} else if (choice == CHOICE_CANCEL) {
			clearMenuData();
			returnToMenu(true);
		}
	}

	/** draws the two arrow buttons, animated or as still tiles */
	private static void drawButtonPair(ItemCursor leftCursor, ItemCursor rightCursor, int offsetX, int offsetY, int width, boolean animated)
	{
		// When animated is set the cursors are stepped (animated). Otherwise only their current tile
		// is drawn. The right arrow sits at offsetX + width + 2.
		if (animated) {
			leftCursor.step(offsetX - 3, offsetY);
			rightCursor.step(offsetX - 3 + width + 0 + 5, offsetY);
			return;
		}
		leftCursor.sheet.drawFrame(graphics, leftCursor.animation, 0, offsetX - 3, offsetY);
		rightCursor.sheet.drawFrame(graphics, rightCursor.animation, 0, offsetX - 3 + width + 0 + 5, offsetY);
	}

	private static void drawMenuItem(String label, String[] options, int labelX, int offsetY, int rowWidth, int valueWidth, int option, boolean selected, boolean locked)
	{
		int margin = 2;
		// Besides a full redraw, a row with a value and selected set is repainted every frame so
		// its arrows keep animating.
		if (redraw || options != null && selected) {
			fillBox(selected ? 1613039 : 6052956, (240 - rowWidth) >> 1, offsetY - 5, rowWidth, 22);
			smallFont.setPalette(0);
			if (label != null) {
				smallFont.setPalette(0);
				int anchor = 4;
				// A labelX of -1 anchors the label at x 120 and makes margin = 120 - valueWidth -
				// 5. For example, a valueWidth of 60 gives margin 55 and centres the value at 240 - 55
				// - 30 = 155.
				if (labelX == -1) {
					labelX = 120;
					anchor = 17;
					margin = 120 - valueWidth - 5;
				}
				smallFont.drawString(graphics, label, labelX, offsetY + 1, anchor);
			}
			if (options != null) {
				if (!locked) {
					drawButtonPair(firstCursor, secondCursor, 240 - margin - valueWidth, offsetY + 4, valueWidth, selected);
				}
				smallFont.setPalette(1);
				smallFont.drawString(graphics, options[option], 240 - margin - valueWidth / 2, offsetY + 1, 17);
			}
		}
	}

	/** type bit 1 enables moving with left/right keys, bit 2 with up/down keys */
	private static void setMenuItems(int type, String[] items, String title, int[] locked)
	{
		listLabels = items;
		listTitle = title;
		lockedSlots = locked;
		selectedIndex = 0;
		prevKeys = 0;
		nextKeys = 0;
		scrollPos = 0;
		// The masks are ORed, so type 3 enables both key pairs. prevKeys steps the selection by
		// -1 and nextKeys by +1 in updateMenuList.
		if ((type & 1) != 0) {
			prevKeys |= 0x404;
			nextKeys |= 0x900;
		}
		if ((type & 2) != 0) {
			prevKeys |= 0x1010;
			nextKeys |= 0x2040;
		}
	}

	private static void clearMenuItems()
	{
		listLabels = null;
		listTitle = null;
		lockedSlots = null;
	}

	private static void resetMenuStack()
	{
		menuDepth = 0;
		savedSelections[0] = 0;
		savedScrolls[0] = 0;
	}

	/** saves the current menu position */
	public static void pushMenuPosition()
	{
		// Pushes onto parallel stacks. Every popMenuPosition call must pair with an earlier pushMenuPosition
		// call, and the depth must stay within the array lengths.
		savedSelections[menuDepth] = selectedIndex;
		savedScrolls[menuDepth] = scrollPos;
		menuDepth++;
	}

	/** restores the last saved menu position */
	public static void popMenuPosition()
	{
		menuDepth--;
		selectedIndex = savedSelections[menuDepth];
		scrollPos = savedScrolls[menuDepth];
	}

	static void drawTitledScreen(String title, int rightKey, int leftKey, String submenuHelpMsg)
	{
		if (menuSheet != null) {
			menuSheet.drawFrame(graphics, 0, 0, 0, 0);
		}

		if (title != null) {
			// The title is centred on the 240-pixel width, using its measured width in titleFont.
			int labelOffsetX = (240 - titleFont.stringWidth(title)) / 2;
			titleFont.drawString(graphics, title, labelOffsetX, 1, 0);
		}

		drawSoftKeys(rightKey, leftKey, true);
		if (submenuHelpMsg != null) {
			// The optional help message is wrapped inside a 40-pixel band at y 134, with the same
			// temporary spacing change as the text screens.
			fillBox(1613039, 0, 134, 240, 40);
			smallFont.setSpacing(smallFont.getSpacing() + 1);
			smallFont.drawWrapped(graphics, submenuHelpMsg, 120, 154, 3, 240);
			smallFont.setSpacing(smallFont.getSpacing() - 1);
		}
	}

	static void drawBackgroundScreen(String title, int rightKey, int leftKey)
	{
		// Background choice, in priority order: the track image offset by the camera on screen 36
		// in state 3, then the background image, then the backdrop tile, then a plain fill.
		if (screenId == 36 && LevelScene.state == 3) {
			graphics.drawImage(RaceGame.courtImage, -RaceGame.cameraX, -RaceGame.cameraY, 0);
		} else if (backgroundImage != null) {
			graphics.drawImage(backgroundImage, 0, 22, 0);
		} else if (backdrop != null) {
			backdrop.drawLayer(graphics, 0, 0, 22, 0, 0, 0);
		} else {
			fillBox(14668239, 0, 0, 240, 320);
		}
		drawTitledScreen(title, rightKey, leftKey, null);
	}

	/**
	 * Handles keys of the current menu and draws it.
	 * Returns the chosen item, -2 on back, -3 when the selection moved, else -1.
	 */
	private static int updateMenuList(boolean draw, int rightKey, int leftKey)
	{
		int itemCount = listLabels.length;
		// More than six items with arrows enabled makes a six-row scrolling window. Without
		// arrows, nothing is drawn here and only keys are handled.
		boolean scrollable = itemCount > 6 && draw;
		int rowCount = scrollable ? 6 : itemCount;
		int offsetY = 100;
		int increment = 0;
		boolean locked = true;
		if ((keyState & prevKeys) != 0) {
			increment = -1;
		} else if ((keyState & nextKeys) != 0) {
			increment = 1;
		}
		int status = CHOICE_NONE;
		// A move runs when a step key is pressed, when there is no selection yet, or when the
		// selection sits on the first locked slot. With no key, the step defaults to +1.
		if (increment != 0 || selectedIndex == -1 || lockedSlots != null && lockedSlots[0] == selectedIndex) {
			if (selectedIndex == -1) {
				selectedIndex = 0;
			}
			if (increment == 0) {
				increment = 1;
			}
			// skip items that cannot be selected
			while (locked) {
				selectedIndex += increment;
				if (selectedIndex == -1) {
					selectedIndex = listLabels.length - 1;
				} else if (selectedIndex == listLabels.length) {
					selectedIndex = 0;
				}
				locked = false;
				if (lockedSlots != null) {
					for (int i = 0; i < lockedSlots.length; ++i) {
						if (locked = lockedSlots[i] == selectedIndex) {
							break;
						}
					}
				}
			}
			// Keeps the selection inside the window. Moving up lowers scrollPos until it is below
			// the selection or reaches 0. Moving down raises it until the selection is less than 5
			// rows in, capped at length - 6. For example, with 10 items, scrollPos 0 and the
			// selection moving to 5, scrollPos becomes 1.
			if (scrollable) {
				while (selectedIndex <= scrollPos) {
					--scrollPos;
					if (scrollPos < 0) {
						scrollPos = 0;
						break;
					}
				}
				while (true) {
					if (selectedIndex - scrollPos < 5) {
						break;
					}
					if (++scrollPos > listLabels.length - 6) {
						scrollPos = listLabels.length - 6;
						break;
					}
				}
			}
			status = CHOICE_REFRESH;
		}

		// The confirm bits return the selection even if it moved in this frame. Back is ignored on
		// screen 7.
		if ((keyState & 0x14020) != 0) {
			if (scrollable) {
				secondCursor = null;
				firstCursor = null;
			}
			return selectedIndex;
		} else if ((keyState & 0x8000) != 0 && screenId != 7) {
			if (scrollable) {
				secondCursor = null;
				firstCursor = null;
			}
			return CHOICE_CANCEL;
		}

		if (draw) {
			int mode = listLabels.length;
			int finalItem = scrollable ? scrollPos + rowCount : mode;
			int itemOffsetY = offsetY + ((130 - rowCount * 28) / 2);
			if (redraw) {
				drawBackgroundScreen(listTitle, rightKey, leftKey);
			} else if (status == CHOICE_REFRESH) {
				int top = itemOffsetY;
				int bottom = top + (finalItem - scrollPos) * 28;
				if (scrollable) {
					top = 53;
					bottom = 256;
				}
				graphics.drawRegion(backgroundImage, 0, top - 22, 240, bottom - top, 0, 0, top, 0);
			}
			for (int i = scrollPos; i < finalItem; ++i) {
				drawMenuRow(redraw || status == CHOICE_REFRESH, i, itemOffsetY + (i - scrollPos) * 28);
			}
		}

		if (scrollable) {
			if (status != CHOICE_REFRESH && !redraw) {
				// On idle frames of a scrolling list, the strips behind both arrows are restored
				// before the arrows are stepped again.
				graphics.drawRegion(backgroundImage, 68, 31, 14, 12, 0, 68, 53, 0);
				graphics.drawRegion(backgroundImage, 68, 234, 14, 12, 0, 68, 256, 0);
			}
			if (firstCursor == null) {
				firstCursor = new ItemCursor(menuSheet, 5, 0);
				secondCursor = new ItemCursor(menuSheet, 6, 0);
			}
			firstCursor.step(74, 65);
			secondCursor.step(74, 256);
		}

		return status;
	}

	private static void drawMenuRow(boolean show, int itemIdx, int offsetY)
	{
		int offsetX = 5;
		if (show) {
			int i = menuSheet.getFrameIndex(2, 0);
			int h1 = menuSheet.getHeight(i);
			int j = menuSheet.getFrameIndex(3, 0);
			int h2 = menuSheet.getHeight(j);
			int w = menuSheet.getWidth(j);
			int id = 3;
			// The selected row is indented 10 pixels, uses the highlight colour and tile 2, and
			// has its underline run to the screen edge.
			if (itemIdx == selectedIndex) {
				offsetX += 10;
				fillBox(1613039, 15, offsetY, 130, h1);
				graphics.drawLine(15, offsetY + h1 + 1, 239, offsetY + h1 + 1);
				id = 2;
			} else {
				fillBox(6052956, 5, offsetY, 130, h1);
				graphics.drawLine(5, offsetY + h2 + 1, 135 + w, offsetY + h2 + 1);
			}
			menuSheet.drawFrame(graphics, id, 0, 130 + offsetX, offsetY);
		}
		if (show) {
			smallFont.drawString(graphics, listLabels[itemIdx], offsetX + 5, offsetY + 6, 20);
		}
	}

	/** progress is in percent, -1 draws a full bar */
	private static void drawProgressBar(int color, int offsetY, int width, int height, int progress)
	{
		int rightMargin = width;
		graphics.setColor(1613039);
		int offsetX = (240 - rightMargin) / 2;
		graphics.drawLine(offsetX, offsetY - 2, offsetX + rightMargin, offsetY - 2);
		graphics.drawLine(offsetX, offsetY + height + 1, offsetX + rightMargin, offsetY + height + 1);
		int current = progress;
		if (current == -1) {
			current = 100;
		}
		// Width is scaled by percent. For example, width 200 and progress 50 give a 100-pixel bar
		// starting at x 20.
		int barWidth = current * rightMargin / 100;
		fillBox(color, offsetX, offsetY, barWidth, height);
		if (screenId != 2 && redraw) {
			smallFont.drawString(graphics, getString(0, 9), 120, 327, 33);
		}
	}

	/** key labels are string ids, -1 draws none */
	public static void drawSoftKeys(int rightKey, int leftKey, boolean drawBgSoftkeys)
	{
		// The soft key strip is drawn at y 320. When it is not drawn, screen 11 with a pending
		// scene screen gets a black band at y 300 instead.
		if (drawBgSoftkeys && menuSheet != null) {
			menuSheet.drawFrame(graphics, 1, 0, 0, 320);
		} else if (RaceGame.pendingScreen != -1 && screenId == 11) {
			fillBox(0, 0, 300, 240, 20);
		}
		smallFont.setPalette(0);
		int leftLabel = leftKey;
		int rightLabel = rightKey;
		if (leftLabel != -1) {
			smallFont.drawString(graphics, getString(0, leftLabel), 2, 327, 36);
		}
		if (rightLabel != -1) {
			smallFont.drawString(graphics, getString(0, rightLabel), 238, 327, 40);
		}
	}

	private static void resetMatchOptions()
	{
		// Fills the five result slots, taking slots 1 to 3 from gameSettings 3, 1 and 2 in that order and
		// zeroing slots 0 and 4.
		matchOptions[0] = 0;
		matchOptions[1] = gameSettings[3];
		matchOptions[2] = gameSettings[1];
		matchOptions[3] = gameSettings[2];
		matchOptions[4] = 0;
	}

	/** picks two different values from 0 to 9 */
	private static void startRandomMatch()
	{
		playerCharacter = randomInt(0, 9);
		// Redraws until the second value differs from the first. For example, if playerCharacter is 4,
		// rivalCharacter can be any of 0 to 9 except 4.
		do {
			rivalCharacter = randomInt(0, 9);
		} while (rivalCharacter == playerCharacter);
		resetMatchOptions();
		startMatch();
	}


/*
 * Runs the menu screens of a full-screen canvas: dispatching the main menu, scrolling a text
 * screen, picking items into one, two or four slots, and filling a slot list with random items and
 * label pairs. Every field and helper is static, so screens talk only through shared state:
 * keyState carries the buttons, graphics is the target, and redraw asks a screen to paint its
 * static parts once before it clears the flag. The picking screen keeps its progress in firstPick,
 * selectedIndex and choices, then hands the result to assignSlots or startMatch. assignSlots writes
 * slotPlayers, playerPlaced and slotNames, which drawSlotList later reads.
 */

	static int[] extraCodes;
	public static int gameType;
	private static int idleTimer;
	private static int idleLimit;

	private static int pendingScreen;
	static int frameDelay;

	public static int previousChoice;
	private static int savedChoice;
	static int resultCode;
	static int scoreValue;

	public static final int CHOICE_NONE = -1;                  // no list item available
	/**
	 * Set inside updatePlayerPick after a pick changes the state, forcing a full repaint that same
	 * frame.
	 */
	private static final int CHOICE_REFRESH = -3;              // redraw screen
	public static final int CHOICE_CANCEL = -2;                // jumps to parent screen

	/**
	 * Runs one frame of the main menu: either the list, or a submenu entered through entry 13 that
	 * can only go back or quit.
	 */
	private static void handleMainMenu()
	{

		careerEntered = false;

		// Handle input and draw the menu screen.
		if (inSubmenu)
		{
			if (redraw)
			{
				graphics.drawImage(backgroundImage, 0, 22, 0);
				drawTitledScreen(getString(1, 13), 6, 5, getString(0, 23));
				redraw = false;
			}

			// Bit 0x8000 leaves the submenu and repaints the list.
			if ((keyState & 0x8000) != 0)
			{
				inSubmenu = false;
				redraw = true;
				returnToMenu(false);
				return;
			}

			if ((keyState & 0x14020) != 0)
			{
				GloftTO2007.quit();
				return;
			}
		}
		else
		{
			// Run the menu list.
			int selected = updateMenuList(true, -1, 3);
			redraw = false;

			if (selected >= 0)
			{
				// List index 0 maps to case 4, so index 9 reaches case 13.
				playMode = selected + 4;
				pushMenuPosition();
				// Entry 13 keeps the list items so the same menu is still there after the submenu.
				if (playMode != 13) clearMenuItems();

				switch (playMode)
				{
					case 4:
					case 8:
						stopSound();
						startRandomMatch();
						return;

					case 5:
						showMatchOptions();
						return;

					case 6:
						openTournamentStart();
						return;

					case 7:
						openCareerStart();
						return;

					case 9:
						screenId = 29;
						return;

					case 10:
						showOptionsMenu();
						return;

					case 11:
						showHelpMenu();
						return;

					case 12:
						showCredits();
						return;

					case 13:
						redraw = true;
						inSubmenu = true;
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Runs one frame of the scrolling text screen; creditsStep is 0 on the first frame, which sets up
	 * the text and offset and draws nothing.
	 */
	private static void updateCredits()
	{
		if ((keyState & 0x8000) != 0)
		{
			returnToMenu(false);
			creditsStep = 0;
			creditsLines = null;
			resetClip();
			return;
		}

		// Bits 0x900 raise the speed and bits 0x404 lower it, always within 1..8 pixels per frame.
		if ((keyState & 0x900) != 0)
		{
			creditsSpeed++;
			if (creditsSpeed > 8) creditsSpeed = 8;
		}
		else if ((keyState & 0x404) != 0)
		{
			if (--creditsSpeed < 1) creditsSpeed = 1;
		}

		if (creditsStep == 0)
		{
			// The split is done once and kept in creditsLines until the screen is left.
			if (creditsLines == null)
			{
				String text = strings[1][191];
				text = text.toUpperCase();
				// lastLine counts newlines, giving lastLine + 1 lines.
				int n = text.length(), i, lastLine = 0;
				for (i = 0; i < n; ++i) if (text.charAt(i) == '\n') ++lastLine;

				creditsLines = new String[lastLine + 1];

				for (i = 0; i < creditsLines.length; ++i)
				{
					// The last piece has no newline, so indexOf returns -1 and substring throws;
					// the catch stores the rest as the last line. For "A\nB" (lastLine = 1), i = 0 gives
					// "A" and i = 1 throws, so creditsLines[1] = "B".
					try
					{
						int j = text.indexOf("\n");
						creditsLines[i] = text.substring(0, j);
						text = text.substring(j + 1);
					}
					catch (Exception e)
					{
						creditsLines[lastLine] = text;
					}

					if (i == 1 && appVersion != null)
					{
						creditsLines[i] += ("  " + appVersion).toUpperCase();
					}
				}
			}

			creditsTopLine = 0;
			creditsOffset = -251;
			creditsStep = 1;

			// Line height is never smaller than the big font's height plus 5 pixels.
			if (creditsLineHeight < textFont.lineHeight() + 5)
				creditsLineHeight = textFont.lineHeight() + 5;
		}
		else
		{

			// Check if we need to redraw
			if (redraw)
			{
				resetClip();
				drawGradientBg();
				drawTitledScreen(strings[1][12], 2, -1, null);
				graphics.setClip(0, 39, 240, 251);
				redraw = false;
			}
			else
			{
				// Set up the clipping region
				graphics.setClip(0, 39, 240, 251);
				drawGradientBg();
			}

			// Draws 20 lines every frame from creditsTopLine on, so the text must split into at least creditsTopLine
			// + 20 lines.
			for (int i = creditsTopLine; i < creditsTopLine + 20; ++i)
			{

				captionFont.drawString(graphics,
						creditsLines[i],
						120,
						39 + creditsLineHeight * i - creditsOffset,
						Graphics.HCENTER | Graphics.TOP);
			}

			creditsOffset += creditsSpeed;

			// Once the offset plus the 251-pixel view passes 20 lines, creditsTopLine moves the 20-line
			// window down. With creditsLineHeight 20 and creditsOffset 200, 451 > 400 gives creditsTopLine = 451 / 20
			// - 20 = 2.
			if (251 + creditsOffset > creditsLineHeight * 20)
			{

				creditsTopLine = (251 + creditsOffset) / creditsLineHeight - 20;

				if (creditsTopLine >= creditsLines.length - 20)
				{
					creditsTopLine = creditsLines.length - 20;
				}

				// After the whole text has scrolled past, creditsStep goes back to 0 and the early
				// return skips the increment, so the next frame restarts from the bottom with the
				// same lines.
				if (creditsOffset >= creditsLineHeight * creditsLines.length)
				{
					creditsStep = 0;
					creditsTopLine = 0;
					return;
				}
			}
		}

		// Increase the counter
		++creditsStep;
	}

	/**
	 * setColor with a value below 256 sets only blue, giving a gradient from 100 on row 0 to 249
	 * on row 319.
	 */
	private static void drawGradientBg()
	{
		// Draw background
		for (int i = 0; i < 320; ++i)
		{

			// Set color
			graphics.setColor(100 + i * 150 / 320);

			// Draw fading background
			graphics.fillRect(0, i, 240, 1);
		}
	}

	/**
	 * Draws two nested frames, then clips to the inner 33x48 area so the cursor animation anchored
	 * at (x + 16, y + 44) cannot draw outside it.
	 */
	private static void drawFigure(ItemCursor figure, int x, int y)
	{
		fillBox(0xFFFFFF, x, y, 35, 50);
		fillBox(0x747474, x + 1, y + 1, 33, 48);

		graphics.setClip(x + 1, y + 1, 33, 48);
		figure.step(x + 16, y + 44);
		resetClip();
	}

	/**
	 * Draws one item card: with small false a tall 100-pixel card, with small true the small
	 * 78-pixel card of the four-pick grid. With draw false the card is skipped but the panel
	 * animation still runs at the same place.
	 */
	private static void drawPlayerCard(ItemCursor figure, int player, String caption, int color, int x, int y, boolean small, boolean figureOnRight, boolean draw)
	{
		int startY = y;
		int startX = x;
		int panelX;
		int panelY;

		if (!small)
		{
			if (draw)
			{
				drawPanel(0x98A5A5, color, playerNames[player], x, y, 100, 109, 12, smallFont, 1, 6, false);

				y += 14;
				x += 2;

				drawLabel(caption, x, y + 1, 50, 10, 0x5C5C5C, smallFont, 1, 6);

				y += 14;
				x += 37;

				drawLabel(nationNames[playerNations[player]], x + 1, y + 3, 58, 11, 0x5C5C5C, textFont, 0, 6);
				iconSheet.drawFrame(graphics, 11 + playerNations[player], 0, x + 38, y + 5);

				y += 12;

				drawLabel(playerHeights[player] + getString(0, 28), x + 1, y + 3, 58, 11, 0x5C5C5C, textFont, 0, 6);

				y += 12;

				drawLabel(playerWeights[player] + getString(0, 29), x + 1, y + 3, 58, 11, 0x5C5C5C, textFont, 0, 6);

				y += 24;
				x -= 36;

				drawLabel(playerCaptions[player], x, y + 5, 95, 18, 0x5C5C5C, captionFont, 0, 6);

				y += 22;
				fillBox(0x5C5C5C, x, y, 95, menuSheet.getWidth(menuSheet.getFrameIndex(7, 0)) + 2);
			}

			panelX = startX + 2;
			panelY = startY + 29 - 1;
		}
		else
		{
			// In small mode the animation panel sits at the left or right screen edge, not inside
			// the card.
			panelX = figureOnRight ? 203 : 2;
			panelY = y + 2;

			if (draw)
			{
				drawPanel(0x98A5A5, color, playerNames[player], x - 1, y + 2, 78, 76, 14, smallFont, 1, 6, false);

				y += 21;
				x++;

				drawLabel(caption, x - 1, y, 76, 11, 0x5C5C5C, smallFont, 0, 6);

				iconSheet.drawFrame(graphics, 11 + playerNations[player], 0, x + 39 + 12, y + 2);

				y += 15;

				drawLabel(playerHeights[player] + getString(0, 28), x - 1, y, 76, 11, 0x5C5C5C, smallFont, 0, 6);

				y += 15;

				drawLabel(playerWeights[player] + getString(0, 29), x - 1, y, 76, 11, 0x5C5C5C, smallFont, 0, 6);

				y += 16;
			}
		}

		// Stars
		if (draw)
		{
			// x and y have been moved by whichever branch ran, so the star row sits below that
			// card's last text.
			for (int star = 0; star < playerStars[player]; ++star)
			{
				menuSheet.drawFrame(graphics, 7, 0, x + 5 + star * (menuSheet.getWidth(menuSheet.getFrameIndex(7, 0)) + 1), y + 6);
			}
		}

		// Runs every frame, even without a repaint, so the panel keeps its animation.
		drawFigure(figure, panelX, panelY);
		animateFigure(figure);
	}

	/**
	 * player selects the item's sprite; slot selects the variant, which updatePlayerPick sets to the
	 * pick number.
	 */
	private static void setFigurePalette(int player, int slot)
	{
		animSpriteA.setPalette(paletteSheet.getPalette(player), slot, null);
		animSpriteB.setPalette(paletteSheet.getPalette(player), slot, null);
	}

	private static void selectFigurePalette(int slot)
	{
		animSpriteA.setPalette(slot);
		animSpriteB.setPalette(slot);
	}

	/**
	 * figure.idleWait counts frames down to the next idle move. A cursor with no sheet or at its end goes
	 * back to animation 0 of A and waits 12 to 36 frames.
	 */
	private static void animateFigure(ItemCursor figure)
	{
		if (figure.sheet == null || figure.atEnd)
		{
			// Reset animations
			figure.reset(animSpriteA, 0, 0);
			figure.idleWait = randomInt(12, 36);
			return;
		}

		if (figure.loopTo >= 0 && --figure.idleWait <= 0)
		{
			// Item 0 plays move 1 or 2 from A and waits again; other items play one move from B
			// with idleWait 0.
			if (figure.animation == 0)
			{
				figure.reset(animSpriteA, randomInt(0, 1) == 0 ? 1 : 2, 0);
				figure.idleWait = randomInt(12, 24);
				return;
			}

			int move;
			if (figure.animation == 1)
				move = randomInt(0, 1) == 0 ? 5 : 11;
			else
				move = randomInt(0, 1) == 0 ? 4 : 10;

			figure.reset(animSpriteB, move, -1);
			figure.idleWait = 0;
		}
	}

	/**
	 * Draws a strip of five item icons centred on current and wrapping around the ten items, with a
	 * shaded edge on each side.
	 */
	private static void drawPlayerStrip(int y, int current, int marked, int boxColor)
	{
		// Draw panel background
		fillBox(0x5C5C5C, 25, y, 190, 47);

		textFont.setPalette(1);

		// Draw shaded side edges
		for (int i = 25; i >= 0; --i)
		{
			// With i at most 25 the grey runs from 92 at the inner edge to 167 at the outer edge.
			int grayVal1 = 92 + 3 * i;
			if (grayVal1 > 255)
			{
				grayVal1 = 255;
			}

			int grayVal2 = 92 + 3 * i;
			if (grayVal2 > 255)
			{
				grayVal2 = 255;
			}

			int grayVal3 = 92 + 3 * i;
			if (grayVal3 > 255)
			{
				grayVal3 = 255;
			}

			graphics.setColor(grayVal1, grayVal2, grayVal3);
			graphics.drawLine(215 + i, y, 215 + i, y + 46);
			graphics.drawLine(25 - i, y, 25 - i, y + 46);
		}

		iconSheet.drawFrame(graphics, 32, 0, 6, y + 25);
		iconSheet.drawFrame(graphics, 33, 0, 234, y + 25);

		int mapX = 37;
		int mapY = y + 25 + 1;

		// Five items centred on the current one, wrapping around ten
		for (int i = 0; i < 5; ++i)
		{
			// For current 0 the strip shows items 8, 9, 0, 1, 2; the middle icon at x 117 is the
			// one inside the box drawn below.
			int player = (i + current - 2 + 10) % 10;
			int x = mapX + i * (40);

			iconSheet.drawFrame(graphics, 0 + player, 0, x, mapY);

			// On screen 13 the item given as marked gets an extra marker frame.
			if (screenId == 13 && marked != -1 && player == marked)
			{
				menuSheet.drawFrame(graphics, 4, 0, x, mapY);
			}
		}

		// Draw rect
		graphics.setColor(boxColor);
		graphics.drawRect(99, y - 1, 41, 50);
		graphics.drawRect(100, y, 39, 48);
		graphics.drawRect(101, y + 1, 37, 46);

		textFont.setPalette(0);
	}

	private static void drawTitle(String title)
	{

		// Draw the title bar.
		graphics.setColor(0x189CEF);
		graphics.fillRect(0, 32, 240, 18);

		// Draw the title text with a blinking palette.
		int originPal = smallFont.paletteIndex();
		// (frameTick % 10) / 5 is 0 for ticks 0 to 4 and 1 for 5 to 9, so the palette switches
		// every five frames.
		smallFont.setPalette((frameTick % 10) / 5);
		smallFont.drawString(graphics,
				title,
				120,
				37,
				Graphics.HCENTER | Graphics.TOP);
		smallFont.setPalette(originPal);

	}

	/**
	 * Runs one frame of item picking. With playMode 5 one item is picked in single mode and four
	 * in double mode, and the result goes to startMatch. With playMode 6 one item in single mode
	 * or two in double mode go to assignSlots. Cancel clears the list and goes back to
	 * showMatchOptions.
	 */
	private static void updatePlayerPick()
	{
		int picked = updateMenuList(false, -1, -1);

		if (picked == CHOICE_CANCEL)
		{
			clearMenuItems();
			showMatchOptions();
			selectFigurePalette(0);
			return;
		}

		if (picked >= 0 && selectedIndex >= 0)
		{
			if (!isDoubleMode() || playMode == 6)
			{
				// First choice still open
				if (firstPick == -1 && ((isDoubleMode() && playMode == 6) || playMode == 5))
				{
					firstPick = picked;
					picked = CHOICE_REFRESH;
					lockedSlots = new int[]{firstPick};
					skipLockedSlots();
				}
				else
				{
					if (playMode == 6)
					{
						// In single mode the only pick becomes the first item, and -1 makes
						// assignSlots choose the second at random when needed.
						if (!isDoubleMode())
						{
							firstPick = selectedIndex;
							selectedIndex = -1;
						}

						assignSlots(cellsForRounds(getBracketRounds()), firstPick, selectedIndex);
						clearMenuItems();
						showBracket(true);
						return;
					}

					playerCharacter = firstPick;
					rivalCharacter = selectedIndex;
					clearMenuItems();
					startMatch();
					return;
				}
			}
			else
			{
				// Four-pick mode: each pick fills the next free entry of choices, and the pick
				// into the last entry ends the screen.
				if (firstPick == -1)
				{
					firstPick = picked;
				}

				int next = indexOfFree(choices);

				// The last free entry completes the list.
				if (next == choices.length - 1)
				{
					playerCharacter = choices[0];
					partnerCharacter = choices[1];
					rivalCharacter = choices[2];
					rivalPartnerCharacter = picked;
					clearMenuItems();
					startMatch();
					return;
				}

				// Append next item to the list
				choices[next] = picked;
				picked = CHOICE_REFRESH;

				// selectedIndex is saved around setMenuItems and restored, so the cursor stays in
				// place after the list is rebuilt.
				int sel = selectedIndex;
				setMenuItems(2, getStrings(1, 52, 61), getString(1, 29), choices);
				selectedIndex = sel;
				skipLockedSlots();
			}
		}

		if (picked == CHOICE_REFRESH)
		{
			// The animation variant is the pick number: the next free choices index in four-pick
			// mode, else 0 before the first pick and 1 after.
			if (isDoubleMode() && playMode == 5)
			{
				int next = indexOfFree(choices);
				if (next != -1) setFigurePalette(selectedIndex, next);
			}
			else if (firstPick == -1)
				setFigurePalette(selectedIndex, 0);
			else
				setFigurePalette(selectedIndex, 1);
		}

		// Title string id: 30 for the first pick, 31 for a second pick with playMode 6, 32
		// otherwise; 32 also turns the colours red.
		int titleId = 30;
		ItemCursor panel;

		if (redraw || picked == CHOICE_REFRESH) drawBackgroundScreen(listTitle, 2, 3);

		if (isDoubleMode() && playMode == 5)
		{
			// Panel i is drawn only when choice i - 1 is filled, and it shows choice i if set,
			// else the cursor's item. With choices {4, -1, -1, -1} and selectedIndex 7, panel 0
			// shows 4, panel 1 shows 7, and the loop stops at panel 2.
			for (int i = 0; i < 4; ++i)
			{
				int k = selectedIndex;
				boolean top = i > 1;
				String caption = i > 0 ? getString(0, 11) : getString(0, 12);
				panel = firstCursor;

				switch (i)
				{
					case 1:
						panel = secondCursor;
						break;

					case 2:
						panel = thirdCursor;
						break;

					case 3:
						panel = fourthCursor;
						break;

					default:
						break;
				}

				if (i == 0)
				{
					if (choices[0] != -1) k = choices[0];
				}
				else
				{
					if (choices[i - 1] == -1) break;

					if (choices[i] != -1) k = choices[i];

					// The bar between the two rows is painted when the lower row first appears.
					if (i > 1 && (redraw || picked == CHOICE_REFRESH))
					{
						// Bottom bar
						fillBox(0x189CEF, 0, 192, 240, 20);
						fillBox(0x5C5C5C, 0, 193, 240, 18);
						smallFont.setPalette(1);
						smallFont.drawString(graphics,
								getString(0, 13),
								120,
								198,
								Graphics.HCENTER | Graphics.TOP);
					}
				}

				selectFigurePalette(i);

				if (i == 1)
					titleId = 31;
				else if (i >= 2)
					titleId = 32;

				boolean altPos = i % 2 == 1;
				int color = 0x189CEF;

				if (i == 2 || i == 3) color = 0xB80000;

				drawPlayerCard(panel, k, caption, color, altPos ? 122 : 40, 110 + (top ? 106 : 0), true, altPos, redraw || picked == CHOICE_REFRESH);
			}
		}
		else
		{
			if (redraw || picked == CHOICE_REFRESH)
			{
				int k = selectedIndex;
				int m = -1;

				// Once the first item is picked, the card shows it together with the item under
				// the cursor.
				if (firstPick != -1)
				{
					k = firstPick;
					m = selectedIndex;
				}

				drawSkillChart(61, 225, playerStats[k], m != -1 ? playerStats[m] : null);
			}

			for (int i = 0; i < 2; ++i)
			{
				int k = selectedIndex;
				int x = 8;
				String caption = getString(0, 12);
				panel = firstCursor;

				if (i == 0)
				{
					if (firstPick != -1) k = firstPick;

					selectFigurePalette(0);
				}
				else
				{
					if (firstPick == -1) break;

					x = 132;
					panel = secondCursor;
					caption = getString(0, 11);
					selectFigurePalette(1);
					smallFont.setPalette(1);

					if ((redraw || picked == CHOICE_REFRESH) && playMode != 6)
					{
						fillBox(0x5C5C5C, 108, 151, 45, 24);
						smallFont.drawString(graphics,
								getString(0, 13),
								120,
								160,
								Graphics.HCENTER | Graphics.TOP);
					}
				}

				if (i == 1)
				{
					if (playMode != 6) titleId = 32;
					else titleId = 31;
				}
				int color = 0x189CEF;
				if (i == 1 && playMode != 6) color = 0xB80000;

				// A single pick with playMode 6 has one panel, moved to x 70.
				if (!isDoubleMode() && playMode == 6) x = 70;

				drawPlayerCard(panel, k, caption, color, x, 110, false, false, redraw || picked == CHOICE_REFRESH);
			}
		}

		// The strip is centred on the cursor item and, on screen 13, marks the first pick.
		if (redraw || picked == CHOICE_REFRESH)
			drawPlayerStrip(55, selectedIndex, firstPick, titleId != 32 ? 0x189CEF : 0xB80000);

		drawTitle(getString(1, titleId));
		redraw = false;
	}

	/**
	 * Returns the first index holding -1, or -1 when every entry is used.
	 */
	private static int indexOfFree(int[] vals)
	{
		for (int i = 0; i < vals.length; ++i)
		{
			if (vals[i] == -1)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * family -1 means the row shows the item's fixed label; otherwise it shows the rolled pair.
	 */
	static String buildLabel(int player, int family, int rolled)
	{
		if (family == -1) return playerNames[player];
		return nameStarts[family] + nameEnds[rolled];
	}

	/**
	 * Draws n rows 20 pixels apart; in double mode even rows shift down 1 and odd rows up 1. Row
	 * selRow shows playerNames[selLabel] in a yellow outline, filled rows show their label on blue,
	 * empty rows are grey, and the playerSlot row gets a right-aligned marker.
	 */
	private static void drawSlotList(int originX, int originY, int selRow, int selLabel, int n)
	{
		// Draw slot list
		fillBox(0x98A5A5, originX, originY, 114, n * 20 + 5);

		for (int i = 0; i < n; ++i)
		{
			String text = null;
			int topY = originY + i * (20);

			if (isDoubleMode())
				topY += i % 2 == 0 ? 1 : -1;

			if (i == selRow)
			{
				text = playerNames[selLabel];

				// Highlight the selected row.
				graphics.setColor(0xFF, 0xFF, 0);
				graphics.drawRect(originX + 3 - 1,
						topY + 5 - 1,
						109,
						16);
				graphics.setColor(0x189CEF);
			}
			else if (slotPlayers[i] != -1)
			{
				text = buildLabel(slotPlayers[i], slotNames[i][0], slotNames[i][1]);
				graphics.setColor(0x189CEF);
			}
			else
			{
				graphics.setColor(0x5C5C5C);
			}

			// Row background
			graphics.fillRect(originX + 3,
					topY + 5,
					108,
					15);

			// Mark the cursor row.
			if (i == playerSlot)
			{
				textFont.setPalette(1);
				textFont.drawString(graphics,
						getString(0, 12),
						originX + 114 - 3,
						topY + 10,
						Graphics.RIGHT);
				textFont.setPalette(0);
			}

			if (text != null)
			{
				smallFont.setPalette(0);
				smallFont.drawString(graphics,
						text,
						originX + 3 + 1,
						topY + 5 + 3,
						0);
			}
		}
	}

	/**
	 * Keeps the entries that are not -1 in their order, e.g. {3, -1, 5} becomes {3, 5}; returns
	 * null when none remain.
	 */
	private static int[] compactArray(int[] values)
	{
		int i, j;
		for (i = j = 0; i < values.length; ++i) if (values[i] != -1) ++j;
		if (j == 0) return null;
		int[] result = new int[j];
		for (i = j = 0; i < values.length; ++i) if (values[i] != -1) result[j++] = values[i];
		return result;
	}

	/**
	 * Picks at random among the unused items; with items 2, 5 and 8 unused and pick 1, it returns
	 * 5. Returns -1 when all ten are used.
	 */
	private static int randomFreePlayer()
	{
		int i, free;

		for (i = free = 0; i < 10; ++i) if (playerPlaced[i] == 0) ++free;
		if (free == 0) return -1;
		int pick = randomInt(0, free - 1);
		// Return the pick-th free entry
		for (i = free = 0; i < 10; ++i)
		{
			if (playerPlaced[i] == 0)
			{
				if (free == pick) return i;
				++free;
			}
		}
		return -1;
	}

	/**
	 * Fills the first cells rows of the slot list. On the first call (playerSlot -1) it places player, or
	 * a random item, in a random row, and in double mode places a distinct unused partner at
	 * flipIndex(playerSlot).
	 */
	private static void assignSlots(int cells, int player, int partner)
	{
		if (playerSlot == -1)
		{
			playerSlot = randomInt(0, cells - 1);

			if (player == -1) player = randomInt(0, 9);
			slotPlayers[playerSlot] = player;
			playerPlaced[player] = 1;

			if (isDoubleMode())
			{
				if (partner == -1)
				{
					do
					{
						partner = randomInt(0, 9);
					}
					while (playerPlaced[partner] != 0);
				}

				slotPlayers[flipIndex(playerSlot)] = partner;
				playerPlaced[partner] = 1;
			}
		}

		// v grows with matchCount, making the roll below pass less often: with v = 4 and
		// bracketIndex 1 a roll of 1..4 passes on 1 or 2, half the time.
		int v = matchCount / roundsPerBracket;

		for (int i = 0; i < cells; ++i)
		{
			if (slotPlayers[i] == -1)
			{
				int item;
				// When it passes, the row takes a free item and marks it used. Otherwise the row
				// gets a new label pair, and its item is the free one, or any item if none is
				// free, left unmarked.
				if ((item = randomFreePlayer()) != -1 && randomInt(1, v) <= bracketIndex + 1)
				{
					playerPlaced[item] = 1;
				}
				else
				{
					if (item == -1) item = randomInt(0, 9);

					int family, rolled, r;

					// Roll a label pair that no slot uses yet
					do
					{
						family = randomInt(0, nameStarts.length - 1);
						rolled = randomInt(0, nameEnds.length - 1);
						// r reaches slotNames.length only when no row holds this pair, so the
						// loop ends once some family and label combination is still unused.
						for (r = 0; r < slotNames.length && (slotNames[r][0] != family || slotNames[r][1] != rolled); ++r)
						{
						}
					}
					while (r != slotNames.length);

					slotNames[i][0] = (byte) family;
					slotNames[i][1] = (byte) rolled;
				}

				slotPlayers[i] = item;
			}
		}
	}

	/**
	 * Moves selectedIndex forward, wrapping from 9 to 0, until it is on an entry not in lockedSlots;
	 * with {3} locked, index 3 becomes 4.
	 */
	private static void skipLockedSlots()
	{
		if (lockedSlots == null) return;
		for (; ; )
		{
			int i;
			for (i = 0; i < lockedSlots.length && selectedIndex != lockedSlots[i]; ++i)
			{
			}
			if (i == lockedSlots.length) return;
			if (++selectedIndex == 10) selectedIndex = 0;
		}
	}


/*
 * Runs a knockout tournament in which the player places items into eight cells and then plays
 * matches. Scores go into a bracket of three rows holding 8, 4 and 2 marks, and every other match
 * in a row is decided at random, weighted by item stats. A level is matchCount matches, split into
 * brackets of roundsPerBracket rounds; in double mode, pairs of cells form teams. startLevel
 * resets the shared cursor, cells and bracket. recordMatchResult records a match and calls advanceTurn to
 * begin a new bracket, and updateBracket draws the board and loads the next opponent.
 */
   static String[] messages;
   static int[] rowData;
   static int[] columnData;
   static int[][] extraTable;
   static int[] counters;
   public static int viewX;
   public static int viewY;
   static int[] buffer;
   static int state;
   static int subState;
   static int timer;
   static int counter;
   private static int pendingState;
   private static int pendingValue;
   static InputStream inputStream;
   private static short[][] shortData;
   private static Thread thread;
   /**
    * Start index of the visible ticker window, advanced every second frame.
    */
   private static int tickerOffset;
   private static int delayCounter;
   private static int menuOffset;
   private static int menuCount;
   private static int gridRow;
   private static int gridCol;

   /**
    * Scrolls the text one character every second frame, wrapping to the start at its length, shows
    * at most 35 characters from tickerOffset, then draws the header sprite and centres the title
    * on the 240-pixel width.
    */
   private static void drawTicker(String text) {
      fillBox(10003877, 0, 28, 240, 20);
      if (frameTick % 2 == 0) {
         ++tickerOffset;
         if (tickerOffset == text.length()) {
            tickerOffset = 0;
         }
      }

      int end = Math.min(tickerOffset + 35, text.length() - 1);
      String visible = text.substring(tickerOffset, end);
      textFont.drawString(graphics, visible, 22, 33, 0);
      menuSheet.drawFrame(graphics, 0, 0, 0, 0);
      int titleX = (240 - titleFont.stringWidth(listTitle)) / 2;
      titleFont.drawString(graphics, listTitle, titleX, 1, 0);
   }

   /**
    * Drives two dialogs that share the list helpers. When listLabels has ten entries, it is the
    * item list; otherwise it is the slot picker for the item in savedSelections[menuDepth - 1].
    * Choosing an item opens the picker at the first free slot, and placing it fills slotPlayers,
    * marks playerPlaced and returns to the item list. Once all slots are full, a further choice
    * switches to input mode. The panel and label box repaint only when their flags or redraw are
    * set.
    */
   private static void updateCustomBracket() {
      boolean panelChanged = false;
      boolean labelChanged = false;
      int action = updateMenuList(false, -1, -1);
      int shownIndex = selectedIndex;
      int freeSlot = indexOfFree(slotPlayers);
      if (listLabels.length == 10) {
         // This key fills the remaining free slots through assignSlots and then treats the grid as
         // full, showing the item in the player's cell.
         if ((keyState & 2) != 0 && freeSlot >= 0) {
            assignSlots(8, -1, -1);
            freeSlot = -1;
            selectedIndex = slotPlayers[playerSlot];
            shownIndex = selectedIndex;
            setFigurePalette(selectedIndex, 0);
            redraw = true;
         } else if ((keyState & 8) != 0) {
            // The other key empties every cell and releases its item, so freeSlot becomes 0 to
            // mark the grid open again.
            for(int slot = 0; slot < slotPlayers.length; ++slot) {
               int item = slotPlayers[slot];
               if (item != -1) {
                  playerPlaced[item] = 0;
                  slotPlayers[slot] = -1;
               }
            }

            playerSlot = -1;
            lockedSlots = null;
            freeSlot = 0;
            redraw = true;
         }

         if (action == CHOICE_CANCEL) {
            clearMenuItems();
            showMatchOptions();
            return;
         }

         if (action == CHOICE_REFRESH && freeSlot >= 0) {
            panelChanged = true;
            labelChanged = true;
            setFigurePalette(selectedIndex, 0);
         } else if (action >= 0 && selectedIndex >= 0) {
            // With every slot filled, choosing moves on to input mode instead of opening the slot
            // picker.
            if (freeSlot == -1) {
               showBracket(true);
               menuDepth = 1;
               return;
            }

            pushMenuPosition();
            // Opens the eight-entry slot picker, passing the player's cell, and preselects the
            // first free slot.
            setMenuItems(1, new String[8], getString(1, 29), new int[]{playerSlot});
            selectedIndex = freeSlot;
         }
      } else {
         // In the picker the shown item is the one being placed, not the highlighted slot.
         shownIndex = savedSelections[menuDepth - 1];
         if (action == CHOICE_CANCEL) {
            setMenuItems(2, getStrings(1, 52, 61), getString(1, 29), compactArray(slotPlayers));
            popMenuPosition();
         } else if (action >= 0 && selectedIndex >= 0) {
            slotPlayers[selectedIndex] = savedSelections[menuDepth - 1];
            // The first item placed becomes the player's own cell.
            if (playerSlot == -1) {
               playerSlot = selectedIndex;
            }

            playerPlaced[slotPlayers[selectedIndex]] = 1;
            setMenuItems(2, getStrings(1, 52, 61), getString(1, 29), compactArray(slotPlayers));
            popMenuPosition();
            skipLockedSlots();
            shownIndex = selectedIndex;
            freeSlot = indexOfFree(slotPlayers);
            // When this filled the last slot, the view jumps to the player's item and repaints
            // everything.
            if (freeSlot == -1) {
               selectedIndex = slotPlayers[playerSlot];
               shownIndex = selectedIndex;
               redraw = true;
            } else {
               labelChanged = true;
               panelChanged = true;
            }

            setFigurePalette(selectedIndex, 0);
         }
      }

      // Alternate texts apply before the player's cell is chosen and after all cells are full.
      boolean useAltText = playerSlot == -1 || freeSlot == -1;
      if (redraw) {
         // Confirm label 74 appears only once every slot is filled.
         drawBackgroundScreen(listTitle, 2, freeSlot == -1 ? 74 : 3);
      }

      if (listLabels.length == 10) {
         drawSlotList(125, 102, -1, -1, 8);
      } else {
         drawSlotList(125, 102, selectedIndex, shownIndex, 8);
      }

      drawTicker(getString(1, 34));
      drawPlayerCard(firstCursor, shownIndex, getString(0, useAltText ? 12 : 11), 1613039, 3, 102, false, false, panelChanged || redraw);
      if (panelChanged || redraw) {
         drawSkillChart(3, 216, playerStats[shownIndex], null);
      }

      if (labelChanged || redraw) {
         drawPlayerStrip(52, shownIndex, -1, useAltText ? 1613039 : 12058624);
      }
      redraw = false;
   }

   private static boolean roundHasResults(int round) {
      for(int i = 0; i < bracketMarks[round].length; ++i) {
         if (bracketMarks[round][i] != 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Strength of a player for random outcomes. Player 10 is a flat 100; any other player sums its five
    * base and five bonus stats, cut to 66 percent by integer division when reduced. Example: stats
    * summing to 150 give 150, or 150*66/100 = 99 when reduced.
    */
   private static int playerStrength(int player, boolean reduced) {
      int weight = 0;
      if (player == 10) {
         return 100;
      }

      for(int i = 0; i < 5; ++i) {
         weight += playerStats[player][i] + aiStats[player][i];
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
      for(int i = 0; i < bracketMarks[round].length; i += 2) {
         int leftLeaf = findLeaf(round, i);
         int rightLeaf = findLeaf(round, i + 1);
         if (isDoubleMode()) {
            leftLeaf <<= 1;
            rightLeaf <<= 1;
         }

         int leftStrength = playerStrength(slotPlayers[leftLeaf], slotNames[leftLeaf][0] != -1);
         int rightStrength = playerStrength(slotPlayers[rightLeaf], slotNames[rightLeaf][0] != -1);
         if (isDoubleMode()) {
            leftStrength += playerStrength(slotPlayers[leftLeaf + 1], slotNames[leftLeaf + 1][0] != -1);
            rightStrength += playerStrength(slotPlayers[rightLeaf + 1], slotNames[rightLeaf + 1][0] != -1);
         }

         // Left wins when the drawn value falls below its strength, so strengths 120 and 80 favour
         // left in roughly 120 of 200 draws.
         if (randomInt(0, leftStrength + rightStrength) < leftStrength) {
            bracketMarks[round][i] = 2;
         } else {
            bracketMarks[round][i + 1] = 2;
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
      if (round == getFirstRow()) {
         return index;
      } else {
         int child = index << 1;
         if (bracketMarks[round - 1][child] < bracketMarks[round - 1][child + 1]) {
            ++child;
         }

         return findLeaf(round - 1, child);
      }
   }

   // Position of the player's match in the given round.
   private static int playerEntry(int round) {
      // Addition binds tighter than the shift, so playerSlot is shifted by the rounds since the
      // first row, plus one in double mode. Example, single mode at height 0: playerSlot 5 sits at 5
      // in row 0, 2 in row 1 and 1 in row 2; in double mode, playerSlot 5 is team 2 in the first row.
      return playerSlot >> round - getFirstRow() + (isDoubleMode() ? 1 : 0);
   }

   private static int cellsForRounds(int rounds) {
      // Cells a bracket of the given rounds holds, 1 << (rounds + 1) in double mode: 3 single
      // rounds or 2 double rounds both give 8, and one single round gives 2.
      return 1 << rounds + (isDoubleMode() ? 1 : 0);
   }

   /**
    * Clears the marks and match state but keeps slotPlayers and playerSlot, so the level restarts with
    * the same picks.
    */
   private static void resetBoard() {
      for(int round = 0; round < bracketMarks.length; ++round) {
         for(int i = 0; i < bracketMarks[round].length; ++i) {
            bracketMarks[round][i] = 0;
         }
      }

      matchIndex = 0;
      highlighting = false;
      highlightDone = false;
      lastResult = 0;
      energyCost = 0;
   }

   /**
    * Row of the current match: the board's first row plus the rounds already played in this
    * bracket.
    */
   private static int getCurrentRow() {
      return getFirstRow() + matchIndex % roundsPerBracket;
   }

   private static int getFirstRow() {
      // First row used by the current bracket: 0 for a full single bracket, 1 for a full double
      // one, 2 for a one-round remainder.
      return 3 - getBracketRounds();
   }

   private static int getBracketRounds() {
      // Every bracket but the last has roundsPerBracket rounds, and the last has matchCount %
      // roundsPerBracket. Example, single mode with 4 matches: indexes 0 to 2 give 3 and index 3
      // gives 1. Once matchIndex reaches an evenly dividing matchCount, this yields 0, which is
      // why updateBracket steps matchIndex back before reading the height.
      if (matchIndex / roundsPerBracket < matchCount / roundsPerBracket) {
         return roundsPerBracket;
      } else {
         return matchCount % roundsPerBracket;
      }
   }

   private static void readCell(int[] cell, int slot) {
      cell[0] = slotPlayers[slot];
      cell[1] = slotNames[slot][0];
      cell[2] = slotNames[slot][1];
   }

   private static void writeCell(int[] cell, int slot) {
      // Values pass through a byte cast, which keeps -1 and small item indexes unchanged.
      slotPlayers[slot] = (byte)cell[0];
      slotNames[slot][0] = (byte)cell[1];
      slotNames[slot][1] = (byte)cell[2];
   }

   private static void advanceTurn() {
      // When the new match opens a bracket (matchIndex a multiple of roundsPerBracket), the
      // player's cell and partner are saved and all cells and rows are cleared. The player then
      // goes to a random cell of the new bracket, and assignSlots is called with that cell count.
      ++matchIndex;
      int row = getCurrentRow();
      int firstRow = getFirstRow();
      if (matchIndex < matchCount && row == firstRow) {
         readCell(scratchB, playerSlot);
         if (isDoubleMode()) {
            readCell(scratchC, flipIndex(playerSlot));
         }

         clearAllCells();
         // The playerSlot range follows the new bracket size, e.g. 0 to 1 for a one-round single
         // remainder.
         playerSlot = randomInt(0, cellsForRounds(getBracketRounds()) - 1);
         writeCell(scratchB, playerSlot);
         if (isDoubleMode()) {
            writeCell(scratchC, flipIndex(playerSlot));
         }

         ++bracketIndex;
         assignSlots(cellsForRounds(getBracketRounds()), -1, -1);
         if (careerMode) {
            setEventMatchOptions();
         }

      }
   }

   private static void clearAllCells() {
      // Reallocates the three rows at 8, 4 and 2 entries and marks every cell empty with no
      // options.
      bracketMarks = new byte[3][];
      bracketMarks[0] = new byte[8];
      bracketMarks[1] = new byte[4];
      bracketMarks[2] = new byte[2];

      for(int slot = 0; slot < slotPlayers.length; ++slot) {
         slotPlayers[slot] = -1;
         slotNames[slot][0] = -1;
         slotNames[slot][1] = -1;
      }

   }

   /**
    * Reads isDoubleMode, so matchOptions must be set before this call; it resets the match
    * counters, cursor and item flags.
    */
   private static void startLevel(int matches) {
      matchCount = matches;
      matchIndex = 0;
      bracketIndex = 0;
      playerSlot = -1;
      roundsPerBracket = isDoubleMode() ? 2 : 3;

      for(int i = 0; i < playerPlaced.length; ++i) {
         playerPlaced[i] = 0;
      }

      clearAllCells();
   }

   public static boolean isDoubleMode() {
      if (matchOptions[0] == 1) {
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
   public static void recordMatchResult(int playerScore, int rivalScore) {
      int row;
      if (!roundHasResults(row = getCurrentRow())) {
         resolveRound(row);
      }

      int offset = playerEntry(row);
      bracketMarks[row][offset] = (byte)playerScore;
      bracketMarks[row][flipIndex(offset)] = (byte)rivalScore;
      if (playerScore > rivalScore) {
         lastResult = 1;
         advanceTurn();
      } else {
         lastResult = -1;
      }

      // In record mode, the scores and RaceGame counters are added to the byte totals in
      // careerStats and to energyCost before the record calls; otherwise other record ids are
      // used.
      if (careerMode) {
         careerStats[2] += playerScore;
         careerStats[3] += rivalScore;
         careerStats[4] += RaceGame.statCounts[2][0] + RaceGame.statCounts[6][0];
         careerStats[5] += RaceGame.statCounts[9][0];
         energyCost += RaceGame.serveSpeed;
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
    * confirm press on an unfinished board starts a transition. Once highlightDone is set, the
    * next opponent is found, and its item and options (plus both partners' in double mode) are
    * copied into the public globals before startMatch.
    */
   private static void updateBracket() {
      boolean finished = false;
      boolean won = false;
      boolean doubleMode = isDoubleMode();
      int firstRow = getFirstRow();
      int row = getCurrentRow();
      int backLabel = -1;
      int confirmLabel = -1;
      int messageId = -1;
      if (!highlighting) {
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
            } else if (careerMode) {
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
            // last bracket's firstRow instead of a zero remainder.
            confirmLabel = 3;
            messageId = 131;
            finished = true;
            won = true;
            --matchIndex;
            firstRow = getFirstRow();
            ++matchIndex;
         }
      }

      drawBackgroundScreen(getString(1, 33), backLabel, confirmLabel);
      int slotCount = 1 << 3 - firstRow + (doubleMode ? 1 : 0);
      // Example: single mode at firstRow 0 shows 8 slots in a list 165 pixels tall starting at 83; a
      // one-round remainder at firstRow 2 shows 2 slots.
      int listHeight = 5 + slotCount * 20;
      int listTop = 165 - listHeight / 2;
      drawSlotList(5, listTop, -1, -1, slotCount);
      winMarkPos[1] = 0;
      winMarkPos[0] = 0;
      int inset = doubleMode ? 12 + 10 : 12;
      drawBracketColumn(122, listTop + inset, 72 / (4 - firstRow), listHeight - inset * 2, bracketMarks, firstRow, 6052956, 16776960);
      int lastRounds = 0;
      // Rounds in the final bracket, or a full bracket when matchCount divides evenly; the level
      // icon shows once the remaining matches fit in it. With 4 single matches that is 1 round, so
      // only the last match shows it.
      if ((lastRounds = matchCount % roundsPerBracket) == 0) {
         lastRounds = roundsPerBracket;
      }

      if (matchCount - matchIndex <= lastRounds) {
         ItemList icon = layers[tournamentTable[tournamentId][5]];
         icon.drawFrame(graphics, 0, 0, 194 + icon.getWidth(0) / 2, 146 + icon.getHeight(0));
      }

      if (winMarkPos[0] != 0 && won) {
         drawWinTag(winMarkPos[0], winMarkPos[1]);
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

         smallFont.stringWidth(stepText);
         fillBox(6052956, 240 - (ItemList.textWidth + 4), 48, ItemList.textWidth + 4, ItemList.textHeight + 4);
         smallFont.setPalette(0);
         smallFont.drawString(graphics, stepText, 237, 56, 24);
      }

      if (!highlighting && lastResult != 0 && messageId != -1) {
         String message = getString(1, messageId);
         smallFont.stringWidth(message);
         int boxX = (240 - (ItemList.textWidth + 16)) / 2;
         int boxY = (320 - (ItemList.textHeight + 16)) / 2;
         graphics.setColor(1613039);
         graphics.drawRect(boxX, boxY, ItemList.textWidth + 16, ItemList.textHeight + 16);
         fillBox(6052956, boxX + 1, boxY + 1, ItemList.textWidth + 16 - 1, ItemList.textHeight + 16 - 1);
         smallFont.setPalette(1);
         smallFont.drawString(graphics, message, 120, boxY + 10, 16 | 1);
      }

      if (backLabel >= 0 && (keyState & 32768) != 0 && !highlighting) {
         // Back acts only after a loss outside record mode; it clears the marks and returns to the
         // menu.
         if (!finished && (finished || !won) && !careerMode) {
            resetBoard();
            returnToMenu(true);
         }
      } else if ((keyState & 82464) != 0) {
         if (finished) {
            if (careerMode) {
               // A finished record run counts into careerStats slot 0 for levels above 3, else slot
               // 1.
               int recordSlot = tournamentId > 3 ? 0 : 1;
               careerStats[recordSlot]++;
               accessRecord(true, 2);
               finishLevel(false);
            } else {
               returnToMenu(true);
               clearRecord(5);
            }
         } else if (!highlighting) {
            // Clearing only the player's pair lets recordMatchResult rewrite it while the other random
            // results in the row stay, since the row is still non-empty.
            if (roundHasResults(row)) {
               int offset;
               bracketMarks[row][offset = playerEntry(row)] = 0;
               bracketMarks[row][flipIndex(offset)] = 0;
               if (!won && careerMode) {
                  finishLevel(false);
               }
            }

            highlighting = true;
            highlightLength = 0;
         }
      }

      if (highlightDone) {
         if (!finished) {
            int rival;
            // In the first row the opponent is the pair partner; later it is the winner traced
            // down the other half of the player's branch.
            if (row == firstRow) {
               rival = flipIndex(playerSlot);
            } else {
               rival = findLeaf(row, flipIndex(playerEntry(row)));
            }

            playerCharacter = slotPlayers[playerSlot];
            if (doubleMode) {
               if (row == firstRow) {
                  // In the first row of double mode, cells 4k and 4k+1 meet 4k+2 and 4k+3, so the
                  // rival is the first cell of the other team in the block; e.g. playerSlot 1 gives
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
               int partner = flipIndex(playerSlot);
               partnerCharacter = slotPlayers[partner];
               partnerNameStart = slotNames[partner][0];
               partnerNameEnd = slotNames[partner][1];
               rivalPartnerCharacter = slotPlayers[rivalPartner];
               rivalPartnerNameStart = slotNames[rivalPartner][0];
               rivalPartnerNameEnd = slotNames[rivalPartner][1];
            }

            rivalCharacter = slotPlayers[rival];
            rivalNameStart = slotNames[rival][0];
            rivalNameEnd = slotNames[rival][1];
            startMatch();
         }

         highlighting = false;
         highlightDone = false;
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
               gridRow = nameGrid.length - 1;
            } else {
               --gridRow;
            }
            break;
         case 2304:
            if (gridRow >= nameGrid.length - 1) {
               gridRow = 0;
            } else {
               ++gridRow;
            }
            break;
         case 4112:
            if (gridCol <= 0) {
               gridCol = nameGrid[0].length - 1;
            } else {
               --gridCol;
            }
            break;
         case 8256:
            if (gridCol >= nameGrid[0].length - 1) {
               gridCol = 0;
            } else {
               ++gridCol;
            }
      }

      return nameGrid[gridRow][gridCol];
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

   private static void openNameEntry() {
      gridRow = 0;
      gridCol = 0;
      screenId = 20;
   }

   /**
    * Names need 3 to 6 characters: the confirm label and key act only from 3, the name frame
    * changes colour at 6 and nothing more is appended. The grid is drawn cell by cell in
    * inputFont, and the selected cell is framed.
    */
   private static void drawNameEntry() {
      drawBackgroundScreen(getString(1, 176), 2, playerName.length() < 3 ? -1 : 1);
      String prompt = "\u63095\u952e\u8f93\u5165\u540d\u5b57";
      int promptWidth = smallFont.stringWidth(prompt) + 4;
      drawLabel(prompt, 240 - promptWidth >> 1, 70, promptWidth, 18, 1613039, smallFont, 0, 3);
      fillBox(playerName.length() >= 6 ? 16773120 : 1613039, 80, 116, 80, 14);
      drawLabel(playerName, 81, 117, 78, 12, 6052956, inputFont, 0, 6);
      int cellWidth = inputFont.getWidth(0);
      int cellHeight = inputFont.getHeight(0) + 4;
      fillBox(1613039, 54, 162, 136, 76);
      fillBox(6052956, 55, 163, 134, 74);

      for(int row = 0; row < nameGrid.length; ++row) {
         for(int col = 0; col < nameGrid[row].length; ++col) {
            inputFont.drawString(graphics, String.valueOf((char)nameGrid[row][col]), 58 + col * cellWidth, 166 + row * cellHeight, 20);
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

      if ((keyState & 0x8000) != 0) {
         openCareerStart();
      } else if ((keyState & 65536) != 0 && playerName.length() >= 3) {
         showPresetScreen();
      } else if ((keyState & 32) != 0) {
         char selected;
         // 'b' in the grid acts as backspace and is never appended; on an empty name it does
         // nothing.
         if ((selected = (char)nameGrid[gridRow][gridCol]) == 'b' && playerName.length() > 0) {
            playerName = playerName.substring(0, playerName.length() - 1);
         } else if (playerName.length() < 6 && selected != 'b') {
            playerName = playerName + selected;
         }
      }

   }


/*
 * Engine is a full-screen canvas that also runs as a Runnable, and it keeps nearly all game state
 * in static fields, so every handler below reads and writes the same selection, record and drawing
 * variables. Most screen methods run once per frame. Each first tests the keyState bit masks,
 * changes selectedIndex or other state, and returns early when it leaves the screen; only when it
 * stays does it draw through graphics and the ItemList fonts. The preset screen carries redraw,
 * confirmed and confirming from one frame to the next. The stage map, slot picker, submenu and
 * message popup share currentStage, currentSlot, stageTournaments and stagePopup.
 */

    /**
     * Two-option screen for record group 2 or 5: option 0 clears the records and starts fresh, and
     * option 1 continues from the stored record when one exists.
     */
    private static void updateNewOrSaved(int record) {
        if (record == 2) {
            careerEntered = true;
        }
        // Read once, before any record is cleared below, so the continue branch and the hint style
        // reflect the state on entry.
        boolean exists = Engine.hasRecord(record);
        // Both masks flip between the two options, so with only two entries the direction makes no
        // difference.
        if ((keyState & 0x404) != 0) {
            if (selectedIndex == 0) {
                selectedIndex = 1;
            } else {
                selectedIndex = 0;
            }
        } else if ((keyState & 0x900) != 0) {
            if (selectedIndex == 1) {
                selectedIndex = 0;
            } else {
                selectedIndex = 1;
            }
        } else if ((keyState & 0x8000) != 0) {
            Engine.returnToMenu(true);
            Engine.resetCareer();
            Engine.resetBoard();
            return;
        } else if ((keyState & 0x14020) != 0) {
            // On confirm with option 0, record 2 also clears records 3 and 4, and any other
            // record clears record 6.
            if (selectedIndex == 0) {
                Engine.clearRecord(record);
                if (record == 2) {
                    Engine.clearRecord(3);
                    Engine.clearRecord(4);
                } else {
                    Engine.clearRecord(6);
                }
            }
            // Version 2 sets careerMode and playerCharacter to 10 whichever option is chosen.
            if (record == 2) {
                careerMode = true;
                playerCharacter = 10;
                if (selectedIndex == 0) {
                    Engine.openNameEntry();
                    return;
                } else {
                    // Continuing with no stored record falls through to the final return, so the
                    // confirm key does nothing.
                    if (exists) {
                        if (Engine.hasRecord(3)) {
                            Engine.accessRecord(false, 3);
                            openBracket(false);
                            return;
                        } else {
                            Engine.showCareerMap();
                            return;
                        }
                    }
                }
            } else if (record == 5) {
                if (selectedIndex == 0) {
                    Engine.showMatchOptions();
                    return;
                } else if (exists) {
                    showBracket(false);
                }
            }
            return;
        }
        // The last argument becomes -1 instead of 3 only when option 1 is selected but no record
        // exists.
        Engine.drawBackgroundScreen(getString(1, 180), 2, !exists && selectedIndex != 0 ? -1 : 3);
        // The two buttons sit 28 pixels apart from y = 68, and the selected one is drawn in the
        // highlight color.
        for (int c = 0; c < 2; c++) {
            Engine.fillBox(0x98a5a5, 52, 68 + c * 28, 136, 22);
            Engine.drawLabel(getString(1, c == 0 ? 179 : 180), 53, 69 + c * 28, 134, 20, selectedIndex == c ? 0x189cef : 0x5c5c5c, smallFont, 0, 3);
        }

        Engine.fillBox(0x5c5c5c, 2, 150, 236, 116);

        String title = record == 2 ? getString(1, 181) : getString(1, 182);
        String info = getString(1, 36);
        // Option 0 shows only the wrapped title text, drawn between setBigFontSpacing(2) and
        // setBigFontSpacing(1).
        if (selectedIndex == 0) {
            Engine.setBigFontSpacing(2);
            textFont.drawWrapped(graphics, title, 12, 158, 20, 216);
            Engine.setBigFontSpacing(1);
            return;
        } else if (exists) {
            String text;
            int lv;
            if (record == 2) {
                Engine.drawFigure(firstCursor, 7, 154);
                smallFont.setPalette(1);
                smallFont.drawString(graphics, playerName, 48, 157, 20);
                smallFont.setPalette(0);
                graphics.setColor(0x98a5a5);
                graphics.drawLine(47, 170, 47 + 58, 170);
                text = getString(1, 37);
                smallFont.drawString(graphics, text + " " + Engine.rankFromPoints(rankPoints), 48, 177, 20);
                graphics.drawLine(47, 192, 47 + 58, 192);
                // Stages are shown 1-based, so currentStage 0 is printed as stage 1.
                lv = currentStage + 1;
                String levelStr = "第 " + lv + " " + getString(1, 38);
                smallFont.drawString(graphics, levelStr, 48, 200, 20);
                return;
            } else if (record == 5) {
                lv = slotPlayers[playerSlot];
                iconSheet.drawFrame(graphics, 0 + lv, 0, 40, 193);
                graphics.setColor(0x98a5a5);
                graphics.drawLine(67, 185, 67 + 58, 185);
                smallFont.setPalette(1);
                smallFont.drawString(graphics, playerNames[lv], 68, 177, 20);
                smallFont.setPalette(0);
                // d compares matchCount with matchIndex. For example, d = 0 picks string 200, d
                // = 2 picks string 127 (128 - (2 - 1)), and d = 5 prints
                // formatStepCount(matchIndex + 1) followed by string 197.
                int d = matchCount - matchIndex;
                if (d == 0) {
                    text = getString(1, 200);
                } else if (d <= 3) {
                    text = getString(1, 128 - (d - 1));
                } else {
                    text = Engine.formatStepCount(matchIndex + 1) + getString(1, 197);
                }
                smallFont.drawString(graphics, text, 68, 195, 20);
            }
        } else {
            textFont.drawWrapped(graphics, info, 12, 158, 20, 216);
            return;
        }
    }

    /**
     * Draws the label in style 0 and the value in style 1, with the value starting 4 pixels after
     * the label's measured width.
     */
    private static void drawLabelValue(String label, String value, int x, int y) {
        smallFont.setPalette(0);
        smallFont.drawString(graphics, label, x, y, 6);
        smallFont.setPalette(1);
        int sep = x + smallFont.stringWidth(label) + 4;
        smallFont.drawString(graphics, value, sep, y, 6);
    }

    /**
     * The content below the 20-pixel title band is split into 7 equal rows: (180 - 20) / 7 = 22
     * pixels each, so row 3's text baseline is at top + 66 + 11 + 6.
     */
    private static void drawStatsPanel(int x, int y) {
        String title = getString(0, 34);
        final int panelWidth = 170;
        final int panelHeight = 180;
        int rows = 7;
        int top = drawTitledBox(title, x, y, panelWidth, panelHeight);
        int rowHeight = (panelHeight - (top - y)) / rows;
        for (int row = 0; row < rows; row++) {
            if (row > 0) {
                graphics.setColor(0x98a5a5);
                graphics.drawLine(x + 1, top + row * rowHeight, x + 1 + panelWidth - 2, top + row * rowHeight);
            }
            int px = x + 1 + 3;
            int py = top + row * rowHeight + (rowHeight >> 1) + 6;
            if (row == 0) {
                inputFont.drawString(graphics, playerName, px, py, 6);
            } else {
                String value = null;
                // Rows 1 to 6 use label strings 185 to 190.
                int labelId = 185 + row - 1;
                switch (row) {
                    case 1:
                        value = String.valueOf(Engine.rankFromPoints(rankPoints));
                        break;
                    case 2:
                        value = String.valueOf(careerStats[0]);
                        break;
                    case 3:
                        value = String.valueOf(careerStats[1]);
                        break;
                    case 4:
                        value = careerStats[2] + " - " + careerStats[3];
                        break;
                    case 5:
                        value = String.valueOf(careerStats[4]);
                        break;
                    case 6:
                        value = String.valueOf(careerStats[5]);
                        break;
                }
                drawLabelValue(getString(1, labelId), value, px, py);
            }
        }
    }

    /**
     * The title is drawn in the 20-pixel band (with the full box height it was centred in the box
     * and hidden under the frame). The return value is the top of the content area.
     */
    private static int drawTitledBox(String title, int x, int y, int width, int height) {
        int titleHeight = 20;
        drawLabel(title, x, y, width, titleHeight, 0x189cef, smallFont, 0, 3);
        fillBox(0x5c5c5c, x + 1, y + titleHeight, width - 2, height - titleHeight - 1);
        return y + titleHeight;
    }

    /**
     * Summary screen: 0x8000 calls showCareerMap, while 0x14020 calls accessRecord(true, 2) and
     * returns to the menu. Otherwise it draws a framed caption above the stats panel.
     */
    private static void updateProfileScreen() {
        if ((keyState & 0x8000) != 0) {
            Engine.showCareerMap();
            return;
        } else if ((keyState & 0x14020) != 0) {
            Engine.accessRecord(true, 2);
            Engine.returnToMenu(true);
            return;
        }
        Engine.drawBackgroundScreen(getString(0, 32), 2, 1);
        String caption = getString(1, 178);
        Engine.fillBox(0xfff000, 45, 54, 150, 22);
        Engine.fillBox(0x5c5c5c, 46, 55, 148, 20);
        smallFont.setPalette(0);
        smallFont.drawString(graphics, caption, 120, 70, 3);
        Engine.drawStatsPanel(35, 80);
    }

    /**
     * Prepares the record-2 screen (screenId 19). When a record exists, option 1 is preselected,
     * the record is loaded, and the palette is rebuilt from data and applied to the new figure.
     */
    private static void openCareerStart() {
        firstCursor = Engine.createFigure();
        if (Engine.hasRecord(2)) {
            selectedIndex = 1;
            Engine.accessRecord(false, 2);
            loadPalette(scratchA, colorChoices);
            firstCursor.sheet.setPalette(scratchA, 0, null);
        } else {
            selectedIndex = 0;
        }
        screenId = 19;
        redraw = true;
    }

    /**
     * Same sequence as openCareerStart, for record 5 and screenId 14.
     */
    private static void openTournamentStart() {
        firstCursor = Engine.createFigure();
        if (Engine.hasRecord(5)) {
            selectedIndex = 1;
            Engine.accessRecord(false, 5);
            loadPalette(scratchA, colorChoices);
            firstCursor.sheet.setPalette(scratchA, 0, null);
        } else {
            selectedIndex = 0;
        }
        screenId = 14;
        redraw = true;
    }

    /**
     * presetChoices is set to null here, so it must be assigned again before updateCreatePlayer
     * runs, since that method reads its length.
     */
    private static void resetCareer() {
        customNation = 0;
        currentStage = 0;
        currentSlot = 0;
        stageMapTop = 0;
        rankPoints = 0;
        for (int i = 0; i < 5; i++) {
            statProgress[i] = 0;
            shownProgress[i] = 0;
            customStats[i] = 0;
        }
        Engine.energy = 100;
        for (int i = 0; i < 5; i++) {
            Engine.careerStats[i] = 0;
            LevelScene.bestScores[i] = 0;
            LevelScene.savedUnlocks[i] = 0;
        }
        Engine.careerStats[5] = 0;
        Engine.playerName = "";
        Engine.colorChoices = new byte[6];
        Engine.presetChoices = null;
    }

    /**
     * Callers pass the value-change flag second and the full-repaint flag third. With a full
     * repaint all six rows and the outer frame are drawn; otherwise only the selected row
     * (selectedIndex - 1) is drawn.
     */
    private static void drawColorRows(ItemCursor figure, boolean stepColor, boolean redrawAll) {
        if (redrawAll) {
            fillBox(
                    selectedIndex <= 0 || selectedIndex >= 7 ? 0x189cef : 0xfff000, 
                    58, 72, 136, 124);
            fillBox(0x98a5a5, 59, 73, 134, 122);
        }
        for (int i = 0; i < 6; i++) {
            boolean s = selectedIndex - 1 == i;
            if (redrawAll || s) {
                drawColorRow(i, s);
            }
        }
        if (stepColor) {
            int part;
            if (selectedIndex - 1 >= 0) {
                part = rowCategories[selectedIndex - 1];
                int count = colorOptions[part].length;
                // Steps the category's choice with wraparound. With 4 colors, colorChoices[part] = 3
                // becomes 0, and 0 stepped back becomes 3. The palette is then rebuilt so the
                // figure shows the new color at once.
                if ((keyState & 0x1010) != 0) {
                    if (colorChoices[part] < count - 1) {
                        colorChoices[part]++;
                    } else {
                        colorChoices[part] = 0;
                    }
                } else if ((keyState & 0x2040) != 0) {
                    if (colorChoices[part] > 0) {
                        colorChoices[part]--;
                    } else {
                        colorChoices[part] = (byte)(count - 1);
                    }
                }
                loadPalette(scratchA, colorChoices);
                figure.sheet.setPalette(scratchA, 0, null);
            }
        }
    }

    /**
     * Row i starts at y = 72 + 20i. For index 2 that is 112: the text sits at 115, the color
     * swatch at 122 and the button pair at 124.
     */
    private static void drawColorRow(int index, boolean selected) {
        int color = selected ? 0x189cef : 0x5c5c5c;
        drawLabelWithSkip(
                getString(1, 119 + index), 
                60, 
                72 + (20 * index) + 3,
                132, 18, color,
                textFont, 0, 6, 0);
        int part = rowCategories[index];
        int arrowY = 72 + (20 * index);
        arrowY = arrowY + 3 + 9;
        int swatchY = (arrowY - 2);
        // The swatch shows the color currently chosen for this row's category.
        int swatchColor = colorOptions[part][colorChoices[part]];
        fillBox(swatchColor, 170, swatchY, 7, 5);
        drawButtonPair(firstCursor, secondCursor, 158, arrowY, 31, selected);
    }

    /**
     * selectedIndex 0 is the group picker, 1 to 6 are the color rows and 7 is the difficulty
     * picker. Each frame handles input, then commit or cancel, then drawing, and the parts redrawn
     * depend on redraw, redrawRows and redrawStyle.
     */
    private static void updateCreatePlayer() {
        int redrawStyle = 0;
        boolean redrawRows = false;
        // option picks the presetChoices pair that the value keys change: index 7 maps to 1, index
        // 0 to 0, and any other index to selectedIndex + 1, so index 3 steps entry 4.
        int option = selectedIndex + 1;
        if (selectedIndex == 7) {
            option = 1;
        } else if (selectedIndex == 0) {
            option = 0;
        }
        if (!confirming) {
            if ((keyState & 0x404) != 0) {
                if (selectedIndex <= 0) {
                    selectedIndex = 7;
                } else {
                    selectedIndex--;
                }
                redrawRows = selectedIndex >= 0 && selectedIndex < 7;
                // Moving up onto row 6 means leaving row 7, so redrawStyle forces the difficulty panel to
                // be repainted without its highlight.
                redrawStyle = selectedIndex == 6 ? 1 : 0;
                redraw = true;
            } else if ((keyState & 0x900) != 0) {
                // Moving down wraps to 0 past the last entry and sets redrawStyle so the difficulty panel
                // is repainted; a full redraw is requested only on reaching row 7.
                if (selectedIndex >= presetChoices.length - 1) {
                    selectedIndex = 0;
                    redrawStyle = 1;
                } else {
                    selectedIndex++;
                }
                redrawRows = selectedIndex > 0 && selectedIndex <= 7;
                redraw = selectedIndex == 7;
            } else if ((keyState & 0x1010) != 0) {
                // Here 0x1010 steps the pair down and 0x2040 steps it up, each wrapping through
                // its count in presetChoices[option][1].
                if (presetChoices[option][0] > 0) {
                    presetChoices[option][0]--;
                } else {
                    presetChoices[option][0] = (byte)(presetChoices[option][1] - 1);
                }
            } else if ((keyState & 0x2040) != 0) {
                if (presetChoices[option][0] < presetChoices[option][1] - 1) {
                    presetChoices[option][0]++;
                } else {
                    presetChoices[option][0] = 0;
                }
            }
        }
        // 0x8000 closes the dialog if it is open; otherwise it drops thirdCursor and leaves the
        // screen.
        if ((keyState & 0x8000) != 0) {
            if (Engine.canConfirm && Engine.confirming) {
                Engine.confirming = false;
                Engine.redraw = true;
                return;
            } else {
                Engine.thirdCursor = null;
                Engine.openNameEntry();
                return;
            }
        }
        if ((keyState & 0x14020) != 0) {
            // A second confirm inside the dialog commits the preset: the chosen difficulty row,
            // its mask and label, and the chosen group. It then starts the game loop with
            // stageView 2 and no popup.
            if (Engine.canConfirm && Engine.confirming) {
                System.arraycopy(
                        Engine.presetStats[presetChoices[1][0]],
                        0,
                        Engine.customStats,
                        0,
                        5);
                Engine.customPreset = presetChoices[1][0];
                Engine.playerCaptions[10] = Engine.getString(1, 115 + presetChoices[1][0]);
                Engine.customNation = (byte)nationOrder[presetChoices[0][0]];
                Engine.showCareerMap();
                stageView = 2;
                Engine.stagePopup = -1;
                return;
            } else if (Engine.canConfirm) {
                Engine.confirming = true;
                Engine.redraw = true;
            }
        }
        // canConfirm latches after the confirm check, so the first press can open the dialog only
        // on a later frame, after row 7 has been visited.
        Engine.canConfirm |= selectedIndex == 7;
        if (redraw) {
            int titleStyle = Engine.confirming ? 6 : 2;
            // The hint style is 5 while the dialog is open, 3 once confirmed, and -1 before that.
            int hintStyle = Engine.confirming ? 5 : (Engine.canConfirm ? 3 : -1);
            drawBackgroundScreen(
                    getString(1,
                            177),
                    titleStyle,
                    hintStyle);
        }
        
        ItemCursor figure = Engine.thirdCursor;

        drawFigure(figure, 21, 29);
        drawPanel(0x98a5a5, 0x189cef, playerName, 77, 33, 90, 30, 10, smallFont, 0, 3, selectedIndex == 0);

        drawLabel(
                nationNames[nationOrder[presetChoices[0][0]]],
                98, 49, 50, 12,
                0x5c5c5c, textFont, 0, 6);
        // 坐标: 133,51
        iconSheet.drawFrame(
                graphics,
                11 + nationOrder[presetChoices[0][0]], 
                0, 
                133, 51);
        Engine.drawButtonPair(
                firstCursor,
                secondCursor,
                79, 55,
                85,
                selectedIndex == 0);

        if (redraw || selectedIndex == 7 || redrawStyle != 0) {
            // The panel grows 9 pixels per hint label; with 4 labels it is 84 pixels tall.
            int panelHeight = 48 + (9 * Engine.statNames.length);
            drawPanel(
                0x5c5c5c, 0x189cef, 
                getString(1, 115 + presetChoices[1][0]),
                56, 202,
                149, panelHeight,
                16, textFont, 0, 3,
                selectedIndex == 7);

            Engine.drawSkillChart(71, 218, Engine.presetStats[presetChoices[1][0]], null);
            Engine.drawButtonPair(
                    firstCursor,
                    secondCursor,
                    57, 210,
                    145,
                    selectedIndex == 7);
        }

        if (redrawRows || redraw || (selectedIndex > 0 && selectedIndex < 7)) {
            // 0x3050 is 0x1010 | 0x2040, so colors change only when one of the two value masks is
            // pressed while a color row is selected.
            boolean stepColor = (keyState & 0x3050) != 0
                    && selectedIndex > 0
                    && selectedIndex < 7;
            drawColorRows(figure, stepColor, redrawRows | redraw);
        }

        if (Engine.confirming) {
            Engine.setBigFontSpacing(2);

            String notice = Engine.getString(1, 183);
            textFont.wrapText(notice, 220);

            // The dialog height is the wrapped line count times the line height plus 6, read right
            // after wrapText on the notice. The shift binds after the subtraction, so 3 lines of
            // 14 pixels give 48 and y = (320 - 48) / 2 = 136.
            int boxHeight = ItemList.lineCount * textFont.lineHeight() + 6;
            int boxY = 320 - boxHeight >> 1;

            Engine.fillBox(0x189cef, 6, boxY, 228, boxHeight);
            Engine.fillBox(0x5c5c5c, 7, boxY + 1, 226, boxHeight - 2);
            textFont.drawString(graphics, notice, 120, boxY + 4, 17);
            Engine.setBigFontSpacing(1);
        }

        // Clearing redraw here makes each full repaint last exactly one frame.
        redraw = false;
    }

    /**
     * Counts up to 4 use the word strings 193 to 196, so 3 gives string 195; larger counts are
     * printed as digits.
     */
    private static String formatStepCount(int count) {
        if (count <= 4) {
            return getString(1, 193 + count - 1);
        }
        return String.valueOf(count);
    }

    /**
     * Shows five stage rows of three cells, starting at stageMapTop and capped at row 52, with a
     * bracket around currentStage.
     */
    private static void drawStageMap() {
        int panelX = 107;
        int panelY = 60;
        final int panelWidth = 131;
        final int panelHeight = 120;
        final int rowHeight = 23;
        final int rowsVisible = 5;
        final int columns = 3;
        fillBox(0x189cef, panelX, panelY, panelWidth, panelHeight);
        fillBox(0x98a5a5, panelX + 1, panelY + 1, panelWidth - 2, panelHeight - 2);
        final int startRow = stageMapTop;
        int endRow = startRow + rowsVisible;
        if (endRow > 52) {
            endRow = 52;
        }
        for (int row = startRow; row < endRow; row++) {
            int rowY = panelY + 3 + (row - startRow) * rowHeight;
            for (int col = 0; col < columns; col++) {
                int color;
                if (row == currentStage) {
                    color = 0x189cef;
                } else if ((row * columns + col) <= (currentStage * columns + currentSlot)) {
                    color = 0;
                } else {
                    color = 0x5c5c5c;
                }

                fillBox(color, 166 + col * 24 - 1, rowY - 1, 23, 23);
                graphics.setColor(0x98a5a5);
                graphics.drawRect(166 + col * 24 - 1, rowY - 1, 23, 23);

                if (row >= 0 && stageTournaments[row][col] >= 0) {
                    int icon = tournamentIcons[stageTournaments[row][col]];
                    menuSheet.drawFrame(graphics, icon, 0, 166 + col * 24, rowY);
                }
            }

            if (row >= 0) {
                String text = (new StringBuffer()
                        .append("第").append(row + 1)
                        .append(getString(1, 110)))
                        .toString();
                textFont.drawString(graphics, text, 137, rowY + 2, 17);
            }
        }

        // The bracket follows currentStage relative to the first visible row, at 23 pixels per
        // row.
        int highlightY = panelY + 3 + (currentStage - startRow) * rowHeight - 1;
        fillBox(0x189cef, panelX - 4, highlightY - 1, 4, 26);
        fillBox(0x189cef, panelX + panelWidth, highlightY - 1, 4, 26);
        graphics.setColor(0xffff00);
        graphics.drawRect(panelX - 3, highlightY, panelWidth + 5, rowHeight);
    }

    /**
     * Copies customNation into currentScreen, then draws the name, group, rating and energy bar.
     */
    private static void drawStatsView() {
        Engine.currentScreen = Engine.customNation;
        final int panelX = 10;
        final int panelY = 127;
        final int infoHeight = 59;
        Engine.drawPanel(
                0x98a5a5,
                0x189cef,
                Engine.playerName,
                panelX, panelY,
                90, infoHeight,
                10, smallFont, 0, 3,
                false);
        final int nameY = panelY + 13; // 第二行
        Engine.drawLabel(Engine.nationNames[Engine.customNation], 15, nameY, 52, 11, 0x5c5c5c, textFont, 0, 6);
        Engine.iconSheet.drawFrame(
                Engine.graphics,
                11 + Engine.customNation,
                0,
                52, nameY + 1);

        Engine.drawLabel(
                Engine.getString(1, 108) + ": " + Engine.rankFromPoints(rankPoints),
                11,
                nameY + 13,
                88, 18,
                0x5c5c5c, textFont, 0, 6);

        Engine.drawLabel(
                Engine.getString(1, 109), 
                11, 
                nameY + 33, 
                88, 11,
                0x5c5c5c, textFont, 0, 6);

        Engine.fillBox(
                0x5c5c5c, 
                48, 
                nameY + 35, 
                48,
                7);
        // The fill is 46 * energy / 100 pixels inside the 48-pixel frame: energy 50 gives 23, and
        // 100 fills the whole inner width.
        Engine.fillBox(
                0xeaff00, 
                49, 
                nameY + 36, 
                46 * Engine.energy / 100,
                5);
    }

    /**
     * Maps stagePopup to a message: 0, 1 and 2 use strings 172, 175 and 174 from table 1, and 3
     * uses string 23 from table 0. Any other value draws nothing.
     */
    private static void drawMessagePopup() {
        int textId = -1;
        int table = 1;
        switch (Engine.stagePopup) {
            case 0:
                textId = 172;
                break;
            case 1:
                textId = 175;
                break;
            case 2:
                textId = 174;
                break;
            case 3:
                textId = 23;
                table = 0;
                break;
        }
        if (textId != -1) {
            Engine.setBigFontSpacing(2);
            String dialogText = Engine.getString(table, textId);
            textFont.wrapText(dialogText, 220);
            int boxHeight = ItemList.lineCount * textFont.lineHeight() + 6;
            // Centered vertically, then shifted up by a net 9 pixels. For a 48-pixel box: 136 + 6
            // - 15 = 127.
            int boxY = (320 - boxHeight >> 1) + 6;
            boxY = boxY - 15;

            Engine.fillBox(0x189cef, 6, boxY, 228, boxHeight);
            Engine.fillBox(0x5c5c5c, 7, boxY + 1, 226, boxHeight - 2);
            textFont.drawString(graphics, dialogText, 120, boxY + 4, 17);
            Engine.setBigFontSpacing(1);
        }
    }

    /**
     * Collects the non-empty columns of the current stage and lets the player pick one. It draws
     * before reading keys, so the cursor shows the previous frame's position.
     */
    private static void updateEventPicker() {
        int eventCount = 0;
        for (int i = 0; i < 3; i++) {
            if (stageTournaments[currentStage][i] != -1) {
                eventCount++;
            }
        }
        int[] slots = new int[eventCount];
        int n = 0;
        for (int i = 0; i < 3; i++) {
            if (stageTournaments[currentStage][i] != -1) {
                slots[n++] = i;
            }
        }

        // 边框
        int topY = 56;
        // With two options, the cursor sits at 56 + 62 - 23 = 95 or at 56 + 62 + 24 = 142, chosen
        // by pickerIndex.
        int boxHeight = 125;
        Engine.fillBox(0x98a5a5, 0, topY, 240, boxHeight);
        Engine.fillBox(0x189cef, 0, topY + 1, 240, boxHeight - 2);

        if (eventCount == 1) {
            if (stagePopup == -1) {
                Engine.iconSheet.drawFrame(Engine.graphics, 34 - 1, 0, 16, 118);
            }
            // Option names come from string 143 plus the item id.
            Engine.titleFont.drawString(Engine.graphics, getString(1, 127 + 16 + stageTournaments[currentStage][slots[0]]), 22, 118, 6);
        } else if (eventCount == 2) {
            if (stagePopup == -1) {
                if (pickerIndex == 0) {
                    Engine.iconSheet.drawFrame(Engine.graphics, 34 - 1, 0, 16, boxHeight / 2 - 23 + topY);
                } else {
                    Engine.iconSheet.drawFrame(Engine.graphics, 34 - 1, 0, 16, boxHeight / 2 + 24 + topY);
                }
                
            }
            Engine.titleFont.drawString(Engine.graphics, getString(1, 127 + 16 +  stageTournaments[currentStage][slots[0]]), 22, topY + 31, 20);
            Engine.titleFont.drawString(Engine.graphics, getString(1, 127 + 16 + stageTournaments[currentStage][slots[1]]), 22, topY + 78, 20);
        } else {
            // Zero or three options set stageView to -1 and draw nothing.
            stageView = -1;
        }

        // Movement wraps within the options and works only while no popup is active; with one
        // option, pickerIndex stays 0.
        if ((keyState & 0x900) != 0 && stagePopup == -1) {
            if (pickerIndex >= eventCount - 1) {
                pickerIndex = 0;
            } else {
                pickerIndex++;
            }
        } else if ((keyState & 0x404) != 0 && stagePopup == -1) {
            if (pickerIndex <= 0) {
                pickerIndex = eventCount - 1;
            } else {
                pickerIndex--;
            }
        } else if ((keyState & 0x14020) != 0) {
            int event = stageTournaments[currentStage][slots[pickerIndex]];
            // Item 13 is never blocked. For any other item, a rating above tournamentInfo[item][2]
            // opens popup 2 instead of selecting. Once that popup is showing, confirm changes
            // nothing.
            if (event != 13 && stagePopup == -1 && Engine.rankFromPoints(rankPoints) > tournamentInfo[event][2]) {
                stagePopup = 2;
            } else if (stagePopup != 2) {
                currentSlot = (byte) slots[pickerIndex];
                pickerIndex = 0;
                stageView = 1;
            }
        } else if ((keyState & 0x8000) != 0) {
            if (stagePopup == -1) {
                stageView = -1;
            }
        }
    }

    /**
     * A three-option menu (strings 93 to 95) with careerDifficulty wrapping from 0 to 2. Confirm opens
     * popup 3, and 0x8000 clears it.
     */
    private static void updateDifficultyPicker() {
        // 边框
        Engine.fillBox(0x98a5a5, 0, 84, 240, 105);
        Engine.fillBox(0x189cef, 0, 85, 240, 103);

        int rowHeight = smallFont.getHeight(0) + 8;
        smallFont.setPalette(1);
        smallFont.drawString(Engine.graphics, getString(1, 184), 120, 100, 17);
        smallFont.setPalette(0);
        for (int i = 0; i < 3; i++) {
            String text = getString(1, 93 +  i);
            if (i == careerDifficulty) {
                // The cursor is placed 3 pixels left of the centered text. A text 60 pixels wide
                // starts at (240 - 60) / 2 = 90, so the sprite is drawn at 87.
                int textX = (240 - smallFont.stringWidth(text)) >> 1;
                iconSheet.drawFrame(Engine.graphics, 34 - 1, 0, textX - 3, 109 + i * rowHeight + 10);
                smallFont.setPalette(1);
            }
            smallFont.drawString(Engine.graphics, text, 120, 109 + i * rowHeight + 20, 3);
            smallFont.setPalette(0);
        }
        if ((keyState & 0x900) != 0) {
            // While popup 3 is shown, the movement bits are removed from keysHeld and careerDifficulty
            // stays unchanged.
            if (stagePopup == 3) {
                Engine.keysHeld &= ~0x900;
                return;
            }
            if (careerDifficulty >= 2) {
                careerDifficulty = 0;
                return;
            }
            careerDifficulty++;
        } else if ((keyState & 0x404) != 0) {
            if (stagePopup == 3) {
                Engine.keysHeld &= ~0x404;
                return;
            }
            if (careerDifficulty <= 0) {
                careerDifficulty = 2;
                return;
            }
            careerDifficulty--;
        } else if ((keyState & 0x14020) != 0) {
            stagePopup = 3;
        } else if ((keyState & 0x8000) != 0) {
            stagePopup = -1;
        }
    }


/*
 * Drives a game canvas: run() repaints and then paces each frame to about 83 ms, while the key
 * callbacks collect pressed, held and released bits that the static screen routines read and later
 * clear. The stage menu (updateSeasonMap) moves two small state bytes, stageView and
 * stagePopup, through slot picking, stage advancing and level start, which goes through openBracket
 * and setEventMatchOptions into matchOptions. After a level, finishLevel sets pendingPoints, and
 * drawResultScreen counts them into rankPoints and a rank bar. drawSkillBars animates the stat bars from
 * shownProgress toward the targets that addTrainingPoints adds to statProgress. loadResources reads an offset
 * table and optionally every entry of a packed resource.
 */
   static int[] numbers;
   static int[] levelRows;
   static int timerValue;
   /**
    * Points not yet moved into rankPoints; drawResultScreen transfers them a few at a time.
    */
   private static int pendingPoints;

   public static int totalScore;

   /**
    * Draws the stage menu and interprets one frame of keys against stageView and stagePopup; it
    * must see the keyState bits before anything clears them.
    */
   private static void updateSeasonMap() {
      // backLabel and confirmLabel pick the soft-key labels passed to drawBackgroundScreen; -1 means none,
      // and the first matching branch wins.
      int backLabel = -1;
      int confirmLabel = -1;
      int[] events = stageTournaments[currentStage];
      if (events[0] == -1 && events[1] == -1 && events[2] == -1 && stageView == -1 && stagePopup == -1) {
         backLabel = 32;
      } else if (stageView == 1) {
         backLabel = 2;
         confirmLabel = 74;
      } else if (stageView == -1 && stagePopup == -1) {
         backLabel = 32;
         confirmLabel = 3;
      } else if (stagePopup == 2) {
         backLabel = 2;
      } else if (stagePopup != -1) {
         backLabel = 6;
         confirmLabel = 5;
      } else if (stageView == 0) {
         backLabel = 2;
         confirmLabel = 3;
      } else if (stageView == 2) {
         confirmLabel = 3;
      }
      drawBackgroundScreen(getString(1, 201), backLabel, confirmLabel);
      drawSkillChart(48, 208, customStats, null);
      drawStatsView();
      // 2304 is the down-action bits (2048 plus key 8); with no pending action it queues a wrap at
      // stage 51, otherwise an advance.
      if ((keyState & 2304) != 0 && stageView == -1 && stagePopup == -1) {
         if (currentStage == 51) {
            stagePopup = 0;
         } else {
            stagePopup = 1;
         }
      }
      int event = stageTournaments[currentStage][currentSlot];
      // 81952 combines key code -6 (65536) with the fire bits 16384 and 32, so the soft key, fire
      // and key 5 all confirm.
      if ((keyState & 81952) != 0) {
         // Confirming in the detail view starts the level, or opens screen 29 for slot values 13
         // and above, then tears the menu down and returns early.
         if (stageView == 1) {
            if (event >= 13) {
               screenId = 29;
            } else {
               openBracket(true);
            }
            clearKeys();
            drawStageMap();
            drawMapFigure();
            drawMapArrows();
            thirdCursor = null;
            secondCursor = null;
            firstCursor = null;
            return;
         }
         // The action is consumed here, so it runs once per confirm even if the key stays held.
         byte action = stagePopup;
         stagePopup = -1;
         switch (action) {
            case -1: {
               int[] slots = stageTournaments[currentStage];
               // The slot picker opens only when the stage has at least one filled slot; otherwise
               // confirming does nothing.
               if (stageView == -1 && (slots[0] != -1 || slots[1] != -1 || slots[2] != -1)) {
                  stageView = 0;
                  pickerIndex = 0;
                  clearKeys();
                  drawMapFigure();
                  drawStageMap();
                  updateEventPicker();
                  drawMapArrows();
                  return;
               }
               break;
            }
            case 0:
               currentStage = 0;
               currentSlot = 0;
               stageMapTop = -2;
               break;
            case 1:
               currentStage++;
               // The map scrolls one step once the stage is more than two ahead of stageMapTop; for
               // example stage 5 with stageMapTop 2 moves stageMapTop to 3.
               if (currentStage - stageMapTop > 2 && stageMapTop + 5 <= 51) {
                  stageMapTop++;
               }
               // A negative amount restores energy: -250 gives a drain of -25, so energy rises by
               // 25 points, capped at 100.
               drainEnergy(-250);
               accessRecord(true, 2);
               break;
            case 2:
               stagePopup = 2;
               break;
            default:
               stageView = -1;
               break;
         }
      } else if ((keyState & 32768) != 0) {
         if (stagePopup == -1 && stageView == -1) {
            screenId = 25;
         } else if (stagePopup == 2) {
            stagePopup = -1;
            stageView = -1;
         } else if (stagePopup == 1 || stagePopup == 0) {
            stagePopup = -1;
         } else if (stagePopup == -1 && stageView == 1) {
            clearKeys();
            stageView = 0;
         }
      }
      drawMapFigure();
      drawStageMap();
      if (stageView == 0) {
         updateEventPicker();
      } else if (stageView == 1) {
         fillBox(10003877, 0, 56, 240, 125);
         fillBox(1613039, 0, 57, 240, 123);
         setBigFontSpacing(2);
         // Text index 158 plus the slot value gives the description shown for that level.
         textFont.drawWrapped(graphics, getString(1, 158 + event), 120, 118, 3, 232);
         setBigFontSpacing(1);
      }
      if (stageView == 2) {
         updateDifficultyPicker();
      }
      drawMessagePopup();
      drawMapArrows();
   }

   private static void drawMapFigure() {
      if (thirdCursor != null) {
         drawFigure(thirdCursor, 42, 60);
      }
   }

   private static void drawMapArrows() {
      if (firstCursor != null && secondCursor != null) {
         firstCursor.step(175, 52);
         secondCursor.step(175, 188);
      }
   }

   private static void advanceStage() {
      if (currentStage == 51) {
         currentStage = 0;
         currentSlot = 0;
         stageMapTop = -2;
      } else {
         currentStage++;
         if (currentStage - stageMapTop > 2 && stageMapTop + 5 <= 51) {
            stageMapTop++;
         }
      }
   }

   /**
    * With startEvent true, the chosen slot's level is started and its results are prepared before the
    * input mode switches; with false only the input mode and redraw change.
    */
   private static void openBracket(boolean startEvent) {
      if (startEvent) {
         tournamentId = stageTournaments[currentStage][currentSlot];
         startLevel(tournamentTable[tournamentId][3]);
         assignSlots(cellsForRounds(getBracketRounds()), playerCharacter, -1);
         setEventMatchOptions();
      }
      showBracket(startEvent);
      redraw = true;
   }

   /**
    * Turns the rank into bonus stars added to careerDifficulty: rank below 10 adds 2 and below 50 adds
    * 1, so with careerDifficulty 1 and rank 8 the cpuLevel is 3.
    */
   private static void setEventMatchOptions() {
      int rank = rankFromPoints(rankPoints);
      int cpuLevel = careerDifficulty;
      if (rank < 10) {
         cpuLevel += 2;
      } else if (rank < 50) {
         ++cpuLevel;
      }
      // Computed before the cap, so a cpuLevel of 3 or more can set hardFinal while the stored
      // cpuLevel is still 2.
      hardFinal = cpuLevel > 2 && matchIndex == matchCount - 1;
      if (cpuLevel > 2) {
         cpuLevel = 2;
      }
      matchOptions[1] = cpuLevel;
      matchOptions[2] = tournamentTable[tournamentId][1];
      matchOptions[3] = tournamentTable[tournamentId][2];
      matchOptions[4] = tournamentTable[tournamentId][0];
   }

   // Shows the points being counted into the rating bar and the stat rows.
   private static void drawResultScreen() {
      drawBackgroundScreen(getString(1, 192), -1, -1);
      drawPanel(10003877, 1613039, getString(1, 111), 10, 40, 220, 60, 22, smallFont, 0, 6, false);
      // Each frame updates the display and moves some pendingPoints into rankPoints, so it is meant to
      // be called repeatedly.
      String pointsText = new StringBuffer().append("").append(pendingPoints).toString();
      drawLabel(pointsText, 11, 64, 218, 13, 6052956, textFont, 0, 6);
      fillBox(6052956, 11, 79, 218, 13);
      fillBox(10003877, 13, 81, 214, 9);
      int rank = rankFromPoints(rankPoints);
      int barWidth = 0;
      // The bar shows progress between the current rank and the next better one: rankPoints 2000 gives
      // rank 8, start 1817, next 2045, span 228, width 183*212/228 = 170.
      if (rank > 1) {
         int rankStart = pointsForRank(rank);
         int rankSpan = pointsForRank(rank - 1) - rankStart;
         barWidth = (rankPoints - rankStart) * 212 / rankSpan;
      } else {
         // Rank 1 is the best rank, so there is nothing left to count and the remaining points are
         // dropped.
         pendingPoints = 0;
      }
      fillBox(1613039, 14, 82, barWidth, 7);
      // Every third frame one point moves while more than two are pending; the final two or fewer
      // move at once.
      if (frameTick % 3 == 0) {
         if (pendingPoints - 1 > 1) {
            rankPoints++;
            pendingPoints--;
         } else {
            rankPoints += pendingPoints;
            pendingPoints = 0;
         }
      }
      String rankText = new StringBuffer().append(getString(1, 108)).append(": ").append(rankFromPoints(rankPoints)).toString();
      drawLabel(rankText, 11, 94, 218, 22, 6052956, textFont, 0, 6);
      boolean tallyDone = drawSkillBars(37, 160);
      drawSoftKeys(-1, tallyDone ? 3 : -1, true);
      // Confirm works only after every stat bar has settled; any points still pending are added to
      // rankPoints before leaving (and before showCareerMap saves record 2). The event is over, so
      // its bracket (record 3, and the board with it) is cleared: "continue" goes to the map.
      if (tallyDone && (keyState & 81952) != 0) {
         rankPoints += pendingPoints;
         pendingPoints = 0;
         clearRecord(3);
         showCareerMap();
      }
   }

   static void finishLevel(boolean reloadMenus) {
      screenId = reloadMenus ? 23 : 24;
      // No reward is given for a column count of 0 or for a slot value of 13; otherwise the
      // level's reward row is indexed by columns minus one.
      if (matchIndex > 0 && stageTournaments[currentStage][currentSlot] != 13) {
         pendingPoints = rewardPoints[tournamentInfo[tournamentId][7]][matchIndex - 1];
      }
      // energyCost is applied at a tenth: 300 lowers energy by 30 points.
      drainEnergy(energyCost);
      advanceStage();
      stopPlayer(3);
      stopPlayer(4);
      if (!reloadMenus) {
         stopSound();
      }
      redraw = true;
   }

   /**
    * In career mode, for a racer of kind 0, values are scaled between 30% (energy 0) and 100%
    * (energy 100); for example value 200 at energy 50 gives 200*65/100 = 130.
    */
   public static int scaleByEnergy(int value, Racer racer) {
      int points = value;
      if (careerMode && racer.kind == 0) {
         points = value * (30 + (energy) * 70 / 100) / 100;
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
   private static int rankFromPoints(int points) {
      // Piecewise linear bands; for example 2000 points fall in the 1360..2960 band, giving 10 -
      // 640*7/1600 = 8.
      int rank;
      if (points >= 5960) {
         rank = 1;
      } else if (points > 2960) {
         rank = 3 - (points - 2960) * 2 / 3000;
      } else if (points > 1360) {
         rank = 10 - (points - 1360) * 7 / 1600;
      } else if (points > 460) {
         rank = 50 - (points - 460) * 40 / 900;
      } else if (points > 120) {
         rank = 100 - (points - 120) * 50 / 340;
      } else {
         rank = 150 - points * 50 / 120;
      }
      return rank;
   }

   // Inverse of rankFromPoints: points needed to reach a rank.
   private static int pointsForRank(int rank) {
      // Because of integer rounding the two functions do not always round-trip: rank 8 needs 1817
      // points, yet 1817 points give rank 9.
      if (rank <= 0) {
         rank = 1;
      }
      int points = 0;
      if (rank >= 100) {
         points = (150 - rank) * 120 / 50;
      } else if (rank >= 50) {
         points = 120 + (100 - rank) * 340 / 50;
      } else if (rank >= 10) {
         points = 460 + (50 - rank) * 900 / 40;
      } else if (rank >= 3) {
         points = 1360 + (10 - rank) * 1600 / 7;
      } else if (rank >= 1) {
         points = 2960 + (3 - rank) * 3000 / 2;
      }
      return points;
   }

   /**
    * statProgress is first copied into shownProgress so that drawSkillBars animates from the old values up to
    * the new targets.
    */
   public static void addTrainingPoints(int mode, int trainingLevel) {
      for (int i = 0; i < 5; i++) {
         shownProgress[i] = statProgress[i];
      }
      int firstStat = -1;
      int secondStat = -1;
      // mode selects which stats, indices 0..4, receive the item's cost; an unknown mode adds to
      // none of them.
      switch (mode) {
         case 0:
            firstStat = 2;
            secondStat = 4;
            break;
         case 1:
            firstStat = 3;
            secondStat = 1;
            break;
         case 2:
            firstStat = 0;
            break;
         case 3:
            firstStat = 3;
            break;
         case 4:
            firstStat = 0;
            secondStat = 4;
            break;
         default:
            break;
      }
      int amount = trainingGains[trainingLevel];
      if (firstStat >= 0) {
         statProgress[firstStat] += amount;
      }
      if (secondStat >= 0) {
         statProgress[secondStat] += amount;
      }
   }

   // Draws the stat rows and fills their bars step by step; returns true once all bars are filled.
   private static boolean drawSkillBars(int x, int y) {
      int left = x;
      int top = y;
      // With five labels the box is 23*5+5 = 120 pixels tall; barX equals left + 110.
      int boxHeight = 23 * statNames.length + 5;
      fillBox(1613039, left, top, 166, boxHeight);
      fillBox(10003877, left + 1, top + 1, 164, boxHeight - 2);
      fillBox(1613039, left, top - 22 - 3, 151, 25);
      fillBox(10003877, left + 1, top - 22 - 3 + 1, 149, 25);
      fillBox(6052956, left + 3, top - 22 - 3 + 2, 146, 25);
      textFont.drawString(graphics, getString(0, 70), left + 5, top - 11 + 3 + 2, 6);
      int barX = left + 2 + 166 - 4 - 50 - 2;
      boolean settled = true;
      for (int i = 0; i < statNames.length; i++) {
         fillBox(6052956, left + 2, top + 23 * i + 5 - 1, 162, 22);
         textFont.drawString(graphics, statNames[i], left + 3, top + 23 * i + 5 + 2 + 3, 20);
         fillBox(10003877, barX, top + 23 * i + 5, 50, 20);
         int threshold = 1;
         if (customStats[i] < 5) {
            threshold = statThresholds[customStats[i]];
            // The bar grows by a fiftieth of the threshold every fourth frame, so filling one
            // level takes about 200 frames.
            int step = threshold / 50;
            if (shownProgress[i] != statProgress[i]) {
               settled = false;
               if (frameTick % 4 == 0) {
                  shownProgress[i] += step;
                  if (shownProgress[i] >= statProgress[i]) {
                     shownProgress[i] = statProgress[i];
                  }
                  // Reaching the threshold raises the stat level and carries the excess: threshold
                  // 100 with target 130 leaves 30 at the next level.
                  if (shownProgress[i] >= threshold) {
                     statProgress[i] -= threshold;
                     shownProgress[i] -= threshold;
                     customStats[i]++;
                  }
               }
               fillBox(16773120, barX, top + 23 * i + 5, Math.min(threshold, statProgress[i]) * 50 / threshold, 20);
            }
         }
         if (customStats[i] < 5) {
            fillBox(1613039, barX, top + 23 * i + 5, Math.min(threshold, shownProgress[i]) * 50 / threshold, 20);
         }
         textFont.drawString(graphics, new StringBuffer().append(getString(1, 112)).append(customStats[i]).toString(), 101,
               top + 23 * i + 5 + 1 + 3, 20);
      }
      return settled;
   }

   // Draws one column of paired lines and recurses into the next column of bracketMarks.
   private static void drawBracketColumn(int x, int y, int length, int height, byte[][] marks, int column, int baseColor, int accentColor) {
      int right = x + length;
      // marks[column] holds unit+1 values taken in pairs; the larger value of each pair gets
      // accentColor and the smaller one keeps baseColor.
      int unit = marks[column].length - 1;
      // halfStep is half a slot height rounded up, which is how far the highlight grows vertically
      // toward the middle.
      int halfStep = height / unit + 1 >> 1;
      for (int i = 0; i <= unit; i += 2) {
         int upperColor = baseColor;
         int lowerColor = baseColor;
         if (marks[column][i] > marks[column][i + 1]) {
            upperColor = accentColor;
         } else if (marks[column][i] < marks[column][i + 1]) {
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
         int currentRow = getCurrentRow();
         int entry = playerEntry(column);
         // Records where the accented line of the tracked row ends in the previous column, so that
         // the next column can be joined to it.
         if (column == currentRow - 1 && (i == entry && upperColor == accentColor || i + 1 == entry && lowerColor == accentColor)) {
            winMarkPos[0] = x + length;
            winMarkPos[1] = midY;
         }
         if (highlighting && column == currentRow && (i == entry || i + 1 == entry)) {
            graphics.setColor(16776960);
            // The highlight first draws along both lines for length pixels, then grows toward the
            // middle until it reaches halfStep and sets highlightDone.
            if (highlightLength < length) {
               graphics.drawLine(x, lowerY, x + highlightLength, lowerY);
               graphics.drawLine(x, upperY, x + highlightLength, upperY);
            } else {
               int inner = highlightLength - length;
               if (inner >= halfStep) {
                  inner = halfStep;
               }
               graphics.drawLine(x, lowerY, right, lowerY);
               graphics.drawLine(right, lowerY, right, lowerY - inner);
               graphics.drawLine(x, upperY, right, upperY);
               graphics.drawLine(right, upperY, right, upperY + inner);
               if (inner == halfStep) {
                  highlightDone = true;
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
         drawBracketColumn(right, y + 1 * height / (unit << 1), length, height * (unit - 1) / unit, bracketMarks, column + 1, baseColor, accentColor);
      }
      highlightLength++;
   }

   private static void drawWinTag(int x, int y) {
      // Draws a 40 by 23 box centred on (x, y) with a label inside.
      int left = x - 19 - 1;
      int top = y - 11;
      graphics.setColor(16776960);
      graphics.drawRect(left, top, 39, 22);
      fillBox(7144709, left + 1, top + 1, 38, 21);
      textFont.drawString(graphics, getString(1, 106), left + 2, top + 6, 20);
   }

   /**
    * Places the five labels around the point (x+59, y+44) and layers three outlines there: an
    * all-6 base, stats, and otherStats when it is not null.
    */
   private static void drawSkillChart(int x, int y, int[] stats, int[] otherStats) {
      fillBox(6052956, x, y, 118, 76);
      if (!(screenId == 21)) {
         graphics.setColor(1613039);
         graphics.drawRect(x, y, 118, 76);
      }
      textFont.drawString(graphics, statNames[0], x + 45, y + 5, 20);
      textFont.drawString(graphics, statNames[1], x + 2, y + 25, 20);
      textFont.drawString(graphics, statNames[2], x + 79, y + 56, 20);
      textFont.drawString(graphics, statNames[3], x + 2, y + 56, 20);
      textFont.drawString(graphics, statNames[4], x + 81, y + 25, 20);
      int[] base = new int[]{6, 6, 6, 6, 6};
      drawOutline(base, 20, x + 59, y + 44, 1613039);
      drawOutline(stats, 20, x + 59, y + 44, 2424524);
      if (otherStats != null) {
         drawOutline(otherStats, 20, x + 59, y + 44, 16646318);
      }
   }

   private static void yieldThread() {
      Thread.yield();
   }

   public final void run() {
      // The loop runs while loopRunning is true; suspended only makes it yield instead of
      // repainting.
      while (loopRunning) {
         if (suspended) {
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
            if (musicRestartDue && System.currentTimeMillis() - musicRestartTime > 1000L) {
               playSound(5);
               musicRestartDue = false;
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
      // A key released while still held also goes into heldReleased, so a press and release within one
      // frame are both seen.
      if ((keysHeld & bit) != 0) {
         heldReleased |= bit;
      }
      keysReleased |= bit;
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
      if (keyHistory == 706945834) {
         keyHistory = key;
         return;
      }
      keyHistory = keyHistory >>> 8 | key << 24;
   }

   public static void clearKeys() {
      keyState = 0;
      keysHeld = 0;
      keysReleased = heldReleased = 0;
   }

   private static void flushKeys() {
      // 98304 is both soft-key bits, 32768 and 65536; they are treated as released every frame, so
      // they never stay held.
      final int mask = 98304;
      if ((keysHeld & mask) != 0) {
         heldReleased |= mask;
      }
      keysReleased |= mask;
      // Released keys leave the held set, and all edge bits are reset for the next frame.
      keysHeld = keysHeld & ~keysReleased;
      keyState = keysReleased = heldReleased = 0;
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
    * Reads the entry offset table from the top of the resource; if readAll,
    * also reads all entries into entryData[] and closes the stream.
    */
   static void loadResources(String resource, boolean readAll) {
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

         if (readAll) {
            entryData = new byte[entryCount][];
            // Entry sizes come from the gaps between offsets, so the last entry is never read and
            // stays null; entries with a size of 0 or less also stay null.
            for (int i = 0; i < entryCount - 1; i++) {
               int size = entryOffsets[i + 1] - entryOffsets[i];
               if (size > 0) {
                  entryData[i] = new byte[size];
                  new DataInputStream(resourceStream).readFully(entryData[i]);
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


/*
 * Holds the game's shared static state and helper routines on a full-screen canvas. It covers a
 * resource reader that hands out byte entries by index, string tables decoded from zero-terminated
 * UTF-8 blocks, fixed-point maths helpers, floating popup text, a twelve-slot object cache, MIDI
 * playback and a vertical menu. Entries come through loadEntry once a stream and offset table are
 * set up, and loadSounds uses that path to build its players before calling releaseStream. Menu
 * arrays are stored by setMenu and then drawn and driven each frame by updateMenu, which reads the
 * keyState bits.
 */
  static int[] indexTable;
  static int[] valueTable;
  public static int activeScreen;
  public static int nextScreen;
  static int pad;
  private static boolean stateFlag;
  private static boolean modeFlag;
  private static ItemCursor carState;
  
  /**
   * Closes the stream and drops the offsets, entries and count, so loadEntry returns null until
   * resources are loaded again; if close throws, the stream reference is left set.
   */
  static void releaseStream() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
        resourceStream = null;
      } catch (Exception exception) {}
    }
    entryOffsets = null;
    entryData = null;
    entryCount = 0;
    System.gc();
  }
  
  /**
   * Lets a preloaded entry be collected; uses the same index bounds as loadEntry.
   */
  private static void releaseEntry(int index) {
    if (index < 0 || index >= entryCount - 1) {
      return;
    }
    if (entryData != null) {
      entryData[index] = null;
    }
  }
  
  /**
   * Returns an entry's bytes, from entryData when present, otherwise by reading forward through
   * the stream. Example: offsets {0, 10, 25} with entryCount 3 give entries 0 and 1, and entry 1
   * is 15 bytes long.
   */
  static byte[] loadEntry(int index, byte[] target) {
    if (index < 0 || index >= entryCount - 1) {
      return null;
    }
    byte[] bytes = null;
    int size = entryOffsets[index + 1] - entryOffsets[index];
    if (size == 0) {
      return null;
    }
    if (entryData == null) {
      // entries are read sequentially from the stream; earlier ones can no longer be reached
      try {
        if (index < loadedUpTo) {
          return null;
        }
        // Skips the bytes of any entries between the stream position and the requested one; with
        // the offsets above and loadedUpTo 0, asking for entry 1 skips 10 bytes.
        int skip = entryOffsets[index] - entryOffsets[loadedUpTo];
        if (skip > 0) {
          resourceStream.skip(skip);
        }
        // A caller-supplied buffer is filled in place of a fresh allocation; the entry's size
        // decides how many bytes are read.
        if (target == null) {
          bytes = new byte[size];
        } else {
          bytes = target;
        } 
        new DataInputStream(resourceStream).readFully(bytes, 0, size);
        loadedUpTo = index + 1;
      } catch (Exception exception) {}
      System.gc();
      return bytes;
    } 
    // Preloaded path; the slot is null after releaseEntry.
    return entryData[index];
  }
  
  /**
   * Stores the low byte first and returns the index just past the two bytes; 0x1234 at 0 writes
   * 0x34, 0x12 and returns 2.
   */
  private static int writeShort(byte[] bytes, int offset, short value) {
    int pos = offset;
    bytes[pos++] = (byte)(value & 0xFF);
    bytes[pos++] = (byte)(value >>> 8 & 0xFF);
    return pos;
  }
  
  /**
   * Same little-endian order over four bytes, returning the index just past them.
   */
  private static int writeInt(byte[] bytes, int offset, int value) {
    int pos = offset;
    bytes[pos++] = (byte)(value & 0xFF);
    bytes[pos++] = (byte)(value >>> 8 & 0xFF);
    bytes[pos++] = (byte)(value >>> 16 & 0xFF);
    bytes[pos++] = (byte)(value >>> 24 & 0xFF);
    return pos;
  }
  
  /**
   * Reads the low byte then the high byte, so bit 15 gives the sign: bytes 0xFF, 0xFF yield -1.
   */
  static short readShort(byte[] bytes, int offset) {
    int pos = offset;
    return (short)((bytes[pos++] & 0xFF) + ((bytes[pos] & 0xFF) << 8));
  }
  
  /**
   * Little-endian four-byte read; bytes 01 00 00 00 yield 1.
   */
  private static int readInt(byte[] bytes, int offset) {
    int pos = offset;
    return (bytes[pos++] & 0xFF) + ((bytes[pos++] & 0xFF) << 8) + ((bytes[pos++] & 0xFF) << 16) + ((bytes[pos] & 0xFF) << 24);
  }
  
  // Splits a block of zero-terminated UTF-8 strings, using the given end offsets or scanning for terminators.
  static void loadStrings(int table, byte[] text, byte[] ends) {
    stringBytes[table] = text;
    // Table form: a little-endian count in the first two bytes, then that many little-endian end
    // offsets, each one past a terminator, matching what the scan below produces.
    if (ends != null) {
      int count = ends[0] & 0xFF | (ends[1] & 0xFF) << 8;
      stringEnds[table] = new short[count];
      int pos = 2;
      for (int b = 0; b < count; b++)
        stringEnds[table][b] = (short)((ends[pos++] & 0xFF) + ((ends[pos++] & 0xFF) << 8)); 
    } else {
      // No table: count the zero bytes, then record pos + 1 for each one. Example: bytes "ab\0c\0"
      // give end offsets {3, 5}.
      int count = 0;
      int pos;
      for (pos = 0; pos < stringBytes[table].length; pos++) {
        if (stringBytes[table][pos] == 0)
          count++; 
      } 
      stringEnds[table] = new short[count];
      count = 0;
      for (pos = 0; pos < stringBytes[table].length; pos++) {
        if (stringBytes[table][pos] == 0)
          stringEnds[table][count++] = (short)(pos + 1); 
      } 
    } 
    // Decodes every string, then drops the raw bytes and offsets so only the String array stays
    // held.
    int count = stringEnds[table].length;
    strings[table] = new String[count];
    for (int b = 0; b < count; b++)
      strings[table][b] = decodeString(table, b); 
    stringBytes[table] = null;
    stringEnds[table] = null;
  }
  
  /**
   * Drops all three arrays for the block so it can be loaded again with loadStrings.
   */
  static void releaseStrings(int table) {
    stringEnds[table] = null;
    stringBytes[table] = null;
    strings[table] = null;
  }
  
  /**
   * String n runs from the end of string n-1 (or 0) up to the byte before its own end offset,
   * leaving the terminator out. With ends {3, 5}, string 0 is offset 0 length 2 ("ab") and string
   * 1 is offset 3 length 1 ("c"). A decoding failure leaves null.
   */
  private static String decodeString(int table, int index) {
    if (index < 0 || index >= stringEnds[table].length)
      return ""; 
    int start = (index == 0) ? 0 : (stringEnds[table][index - 1] & 0xFFFF);
    int length = (stringEnds[table][index] & 0xFFFF) - start - 1;
    if (length == 0)
      return ""; 
    String str = null;
    try {
      str = new String(stringBytes[table], start, length, "UTF-8");
    } catch (Exception exception) {} 
    return str;
  }
  
  /**
   * Nulls entries first through last inclusive; passing -1 as last clears just one entry.
   */
  static void clearStrings(int table, int first, int last) {
    if (last == -1)
      last = first; 
    for (int i = first; i <= last; i++)
      strings[table][i] = null; 
  }
  
  static String getString(int table, int index) {
    return strings[table][index];
  }
  
  /**
   * Copies an inclusive range, so first 2 and last 4 give three strings.
   */
  static String[] getStrings(int table, int first, int last) {
    int count = last - first + 1;
    String[] result = new String[count];
    for (int b = 0; b < count; b++)
      result[b] = getString(table, b + first); 
    return result;
  }
  
  /**
   * Returns a value in the inclusive range min..max by making nextInt non-negative and taking it
   * modulo the span. Example: min 1, max 6 gives span 6, so results run 1 to 6.
   */
  public static final int randomInt(int min, int max) {
    if (max == min)
      return max; 
    int r = random.nextInt();
    if (r < 0)
      r *= -1; 
    int value = r % (max - min + 1);
    value += min;
    return value;
  }
  
  /**
   * Maps the input so that 3600 becomes 804 (about 2π times 128), then applies a two-term Taylor
   * sine scaled by 128, since 98304 is 6 × 128². Example: 300 maps to 67, and 67 - 300763/98304
   * gives 64.
   */
  public static final int sinApprox(int angle) {
    angle = 804 * angle / 3600;
    return angle - angle * angle * angle / 98304;
  }
  
  /**
   * Two-term cosine on the same scale, since x²/256 is x²/(2 × 128). Example: 300 maps to 67, and
   * 128 - 4489/256 gives 111; 0 gives 128.
   */
  public static final int cosApprox(int angle) {
    angle = 804 * angle / 3600;
    return 128 - angle * angle / 256;
  }
  
  // Square root computed bit by bit with precision bits of fractional precision.
  public static final int integerSqrt(long value, int precision) {
    // Negative input or precision returns 0, and precision is capped at 30 bits.
    if (value < 0L || precision < 0)
      return 0; 
    if (precision > 30)
      precision = 30; 
    // topBit is set from the first b for which the value is below 4^b, as 2b - 1.
    int topBit = 30;
    for (int b = 1; b <= 15; b++) {
      if (value < 1L << (b << 2)) {
        topBit = (b << 1) - 1;
        break;
      } 
    } 
    // dropBits is an even right shift that trims low input bits before the loop, and its half rootShift is
    // shifted back onto the result. Example: 16 with 0 bits gives topBit 3, dropBits 4, rest 1 and rootShift 2; the
    // loop tries bits 1 and 0 of the root of rest, sets root to 1, and 1 << 2 returns 4.
    int dropBits = (topBit - 1 << 1) - precision;
    dropBits = (dropBits < 0) ? 0 : ((dropBits % 2 == 0) ? dropBits : (dropBits - 1));
    long rest = value >>> dropBits;
    int rootShift = dropBits >>> 1;
    // The root of rest is below 2^(topBit - rootShift + 1), so its top bit is at most topBit - rootShift.
    int shift = topBit - rootShift;
    long root = 0L;
    long bit = 1 << shift;
    // Each pass tries adding the current bit bit to the root, comparing the remainder against
    // 2·root + bit scaled by the falling shift.
    do {
      long step = (root << 1) + bit << shift--;
      if (rest >= step) {
        root += bit;
        rest -= step;
      } 
    } while ((bit >>= 1) > 0L);
    return (int)(root << rootShift);
  }
  
  private static void swap(int[] values, int a, int b) {
    int tmp = values[a];
    values[a] = values[b];
    values[b] = tmp;
  }
  
  private static void swap(Object[] objects, int a, int b) {
    Object tmp = objects[a];
    objects[a] = objects[b];
    objects[b] = tmp;
  }
  
  /**
   * Sorts keys ascending over the inclusive range first..last and repeats every swap in the object
   * array, so each object stays paired with its key. Only strictly greater keys move, so equal
   * keys keep their order. Example: keys {3, 1, 2} with objects {a, b, c} become {1, 2, 3} and {b,
   * c, a}.
   */
  public static void insertionSort(Object[] objects, int[] keys, int first, int last) {
    for (int i = first; i <= last; i++) {
      for (int j = i; j > first && keys[j - 1] > keys[j]; j--) {
        swap(keys, j, j - 1);
        swap(objects, j, j - 1);
      } 
    } 
  }
  
  /**
   * Prepends zeros up to the given width, and longer numbers come back unchanged; padNumber(7, 3)
   * gives "007".
   */
  public static String padNumber(int value, int width) {
    String str = Integer.toString(value);
    int zeros = width - str.length();
    for (int b = 0; b < zeros; b++)
      str = new StringBuffer().append("0").append(str).toString(); 
    return str;
  }
  
  /**
   * Wraps the text to 222 pixels and sizes the box from the line count plus one spare line when it
   * is not pinned to the top, with a minimum of 25. A top box sits at y 40; otherwise it is
   * centred on 147. Example: 2 lines of height 10, not pinned: (2+1)*10+4 = 34, so y = 147 - 17 =
   * 130.
   */
  public static void showMessage(String text, boolean atTop) {
    textFont.wrapText(text, 222);
    int boxHeight = (ItemList.lineCount + (atTop ? 0 : 1)) * textFont.lineHeight() + 4;
    if (boxHeight < 25)
      boxHeight = 25; 
    int boxY = atTop ? 40 : (147 - boxHeight / 2);
    fillBox(1613039, 6, boxY, 228, boxHeight);
    // Anchor 6 is Graphics.LEFT | Graphics.VCENTER, so the text is centred on the box's middle
    // line.
    textFont.drawString(graphics, text, 9, boxY + boxHeight / 2, 6);
  }
  
  /**
   * Draws every live popup for this frame and returns true only when none was drawn. A slot shows
   * while 0 <= elapsed < lifetime. Negative elapsed means the start is still delayed, so the slot
   * is kept but not drawn, and expired slots are cleared.
   */
  public static boolean updatePopups() {
    int now = frameTick;
    boolean noneDrawn = true;
    for (byte b = 0; b < 8; b++) {
      int start = popupData[b][3];
      int lifetime = popupData[b][2];
      if (popupTexts[b] != null) {
        if (now - start >= lifetime || now - start < 0) {
          if (now - start >= 0) {
            popupTexts[b] = null;
            popupFonts[b] = null;
          } 
        } else {
          int x = popupData[b][0] - RaceGame.cameraX;
          int y = popupData[b][1] - RaceGame.cameraY;
          // textWidth and textHeight are read right after this measure, so the call has to come
          // first.
          popupFonts[b].stringWidth(popupTexts[b]);
          // During the first two frames the position is clamped so the text fits inside 240 wide
          // and between textHeight and 320, then stored back in world coordinates.
          if (now - start <= 1) {
            x = Math.min(Math.max(ItemList.textWidth / 2, x), 240 - 
                ItemList.textWidth / 2);
            popupData[b][0] = x + RaceGame.cameraX;
            y = Math.min(Math.max(ItemList.textHeight, y), 320);
            popupData[b][1] = y + RaceGame.cameraY;
          } 
          popupFonts[b].setPalette(popupData[b][4]);
          popupFonts[b].drawString(graphics, popupTexts[b], x - 
              ItemList.textWidth / 2, y - ItemList.textHeight, 0);
          // Moves the popup up one pixel per frame.
          popupData[b][1] = popupData[b][1] - 1;
          noneDrawn = false;
        } 
      } 
    } 
    return noneDrawn;
  }
  
  /**
   * Arguments are colour, x, y, lifetime and delay in frames. It takes the first slot that is
   * empty or whose elapsed time exceeds its lifetime; with none free the text is dropped.
   * Example: at frame 100 with delay 5 and lifetime 30, the text shows on frames 105 to 134.
   */
  public static void addPopup(String text, ItemList font, int paletteIndex, int x, int y, int lifetime, int delay) {
    int slot = -1;
    byte b;
    for (b = 0; b < 8; b++) {
      if (popupTexts[b] == null || frameTick - popupData[b][3] > popupData[b][2]) {
        slot = b;
        break;
      } 
    } 
    if (slot < 0)
      return; 
    popupTexts[slot] = text;
    popupFonts[slot] = font;
    popupData[slot][0] = x;
    popupData[slot][1] = y;
    popupData[slot][2] = lifetime;
    popupData[slot][3] = frameTick + delay;
    popupData[slot][4] = paletteIndex;
  }
  
  /**
   * Reuses a released ItemCursor from the cache or creates one; addToCache flags a new entry as
   * released, so findCached can hand it out again unless lockObject is called.
   */
  public static ItemCursor getCachedCursor() {
    ItemCursor itemCursor;
    if ((itemCursor = (ItemCursor)findCached(1)) == null)
      addToCache(itemCursor = new ItemCursor(null, 0, 0)); 
    return itemCursor;
  }
  
  public static int countNonNull(Object[] objects) {
    int count = 0;
    for (int i = 0; i < objects.length; i++) {
      if (objects[i] != null)
        count++; 
    } 
    return count;
  }
  
  /**
   * Compares by identity, starting at the given index, and returns -1 when nothing matches.
   */
  public static int indexOf(Object[] objects, Object object, int start) {
    for (int i = start; i < objects.length; i++) {
      if (objects[i] == object)
        return i; 
    } 
    return -1;
  }
  
  /**
   * Keeps an object already present in its own slot, otherwise puts it in the first null slot, and
   * returns that slot index.
   */
  public static int insertObject(Object[] objects, Object object) {
    int slot;
    if ((slot = indexOf(objects, object, 0)) < 0)
      slot = indexOf(objects, null, 0); 
    objects[slot] = object;
    return slot;
  }
  
  /**
   * Returns the cleared index, or -1 when the object was not in the array.
   */
  public static int removeObject(Object[] objects, Object object) {
    int slot;
    if ((slot = indexOf(objects, object, 0)) >= 0)
      objects[slot] = null; 
    return slot;
  }
  
  /**
   * Empties all twelve cache slots and their flags.
   */
  public static void clearCache() {
	  for (byte b = 0; b < 12; b++) {
      cacheObjects[b] = null;
      cacheFlags[b] = 0;
    } 
  }
  
  /**
   * Flags every held object as released (-1) and every empty slot as 0, so all cached objects
   * become returnable by findCached.
   */
  public static void releaseAllCached() {
	  for (byte b = 0; b < 12; b++) {
      if (cacheObjects[b] != null) {
        cacheFlags[b] = -1;
      } else {
        cacheFlags[b] = 0;
      } 
    } 
  }
  
  /**
   * Only objects already in the cache are flagged; others are ignored.
   */
  public static void releaseObject(Object object) {
    if (object == null)
      return; 
    int slot;
    if ((slot = indexOf(cacheObjects, object, 0)) >= 0)
      cacheFlags[slot] = -1; 
  }
  
  /**
   * Adds the object when absent, then flags it 1 so findCached will not hand it out.
   */
  public static void lockObject(Object object) {
    if (object == null)
      return; 
    int slot;
    if ((slot = indexOf(cacheObjects, object, 0)) < 0)
      slot = addToCache(object); 
    cacheFlags[slot] = 1;
  }
  
  // Returns a released (flag -1) cached object of the requested kind.
  public static Object findCached(int kind) {
	  byte b;
    for (b = 0; b < 12; b++) {
      if (cacheFlags[b] == -1) {
        switch (kind) {
          case 1:
            if (cacheObjects[b] instanceof ItemCursor)
              return cacheObjects[b]; 
            break;
          case 0:
            if (cacheObjects[b] instanceof Sprite && ((
              (Sprite)cacheObjects[b]).kind == 6 || ((Sprite)cacheObjects[b]).kind == 10))
              return cacheObjects[b]; 
            break;
          case 2:
            if (cacheObjects[b] instanceof Sprite && ((
              (Sprite)cacheObjects[b]).kind != 6 && ((Sprite)cacheObjects[b]).kind != 10))
              return cacheObjects[b]; 
            break;
          case 3:
            if (cacheObjects[b] instanceof int[])
              return cacheObjects[b]; 
            break;
        } 
      } 
    } 
    return null;
  }
  
  /**
   * A slot already locked keeps flag 1; any other slot becomes released (-1).
   */
  public static int addToCache(Object object) {
    if (object == null)
      return -1; 
    int slot = insertObject(cacheObjects, object);
    if (cacheFlags[slot] != 1)
      cacheFlags[slot] = -1; 
    return slot;
  }
  
  /**
   * Suspends the loop, records hiddenAtTick unless gamePaused is set, and clears held keys so a
   * press made before the pause does not act.
   */
  private static void suspendLoop() {
    suspended = true;
    redraw = true;
    if (!gamePaused)
      hiddenAtTick = frameTick; 
    clearKeys();
  }
  
  private static void resumeLoop() {
    redraw = true;
    suspended = false;
  }
  
  /**
   * Builds six MIDI players once, from the entries of resource "/m0". Each entry is wrapped in a
   * stream and released from the entry array before the player is created, and the player is
   * realized. A failed player leaves its slot null, which playSound skips.
   */
  private static void loadSounds() {
    try {
      if (players == null) {
        
        players = new Player[6];
        loadResources("/m0", true);
        for (byte b = 0; b < 6; b++) {
          byte[] bytes;
          if ((bytes = loadEntry(b, null)) != null) {
            InputStream stream = new ByteArrayInputStream(bytes);
            releaseEntry(b);
            try {
              
              players[b] = Manager.createPlayer(stream, "audio/midi");
              stream.close();
              players[b].realize();
              System.out.println(new StringBuffer().append("Sound ")
                  .
                  
                  
                  append(b).append(" created").toString());
            } catch (MediaException mediaException) {
              
        
            } 
          	} 
        } 
        // The stream is released only after all six entries have been read.
        releaseStream();
         
      } 
    } catch (Exception exception) {
      System.out.println("ERROR IN LOAD!!!!!");
      exception.printStackTrace();
    } 
  }
  
  /**
   * Closes every player and nulls the array, so a later loadSounds rebuilds them.
   */
  private static void unloadSounds() {
    try {
      if (players == null) {
        return;
      }
      else{
        
    	  for (byte b = 0; b < 6; b++) {

  
    	    if (players[b] != null) {
  
    	      players[b].close();
  
    	      players[b] = null;
  
    	    } 
  
    	  } 
  
    	  players = null;
  
    	} 
      
    } catch (Exception exception){}
    } 
  
  /**
   * Nothing plays while gameSettings[0] is non-zero. When the same index is already STARTED (state
   * 400), it returns without restarting; otherwise it stops the current player, starts this one
   * and records it in currentSound.
   */
  public static void playSound(int sound) {
    System.out.println(new StringBuffer().append("P L A Y ").append(sound).toString());
    try {
      if (gameSettings[0] != 0)
        return; 
      if (players == null)
        return; 
      if (players[sound] == null) {
        return;
      } 
      if (sound < 0 || sound >= 6)
        return; 
      if (currentSound >= 0 && currentSound < 6) {
        try {
          if (players[currentSound] != null &&
            players[currentSound].getState() == 400 && currentSound == sound)
            return; 
        } catch (Exception exception) {}
        stopSound();
      }
        try {
          players[sound].start();
          currentSound = sound;
        } catch (Exception exception) {
        } 
      
    } catch (Exception exception2) {
      exception2.printStackTrace();
    } 
  }
  
  /**
   * Stops the player in currentSound and sets it to -1; it does nothing when no player is recorded.
   */
  public static void stopSound() {
    System.out.println(new StringBuffer().append("S T O P ").append(currentSound).toString());
    if (players != null)
      try {
        if (currentSound < 0)
          return; 
        if (players[currentSound] == null)
          return; 
        System.out.println("S T O P");
        players[currentSound].stop();
        currentSound = -1;
      } catch (Exception exception) {
        
    	  
      }  
  }
  
  // Stops player i whether or not it is the one in currentSound.
  static void stopPlayer(int i) {
    try {
      players[i].stop();
      if (currentSound == i)
        currentSound = -1;
    } catch (Exception exception) {}
  }
  
  public static void clearArrows() {
    firstCursor = null;
    secondCursor = null;
  }
  
  /**
   * Called by setMenu to rebuild the two cursor objects from iconSheet.
   */
  private static void createArrows() {
    firstCursor = new ItemCursor(iconSheet, 32, 0);
    secondCursor = new ItemCursor(iconSheet, 33, 0);
    secondCursor.seek(1, false);
  }
  
  /**
   * Stores the menu arrays by reference, so drawMenu's option changes land in the caller's
   * menuValues array. A selectedIndex of -1 makes the first draw move onto the first selectable
   * item.
   */
  public static void setMenu(String[] names, String[][] options, int[] values, int[] widths, int selected, int[] locked) {
    menuLabels = names;
    menuOptions = options;
    menuValues = values;
    menuWidths = widths;
    selectedIndex = selected;
    menuLocked = locked;
    createArrows();
  }
  
  public static void clearMenuData() {
    menuLabels = null;
    menuOptions = null;
    menuValues = null;
    menuWidths = null;
    menuLocked = null;
  }
  
  /**
   * Returns an item index when an item without options is confirmed, -3 when an item with options
   * is confirmed, -4 when an option changed, -2 for key bit 0x8000, and -1 when nothing happened.
   */
  public static int updateMenu(int labelX, int y, int gap, int rowWidth, boolean forceRedraw) {
    return drawMenu(menuLabels, menuOptions, menuValues, menuWidths, labelX, y, gap, rowWidth, forceRedraw);
  }
  
  /**
   * Keys in 0x404 move the selection back and keys in 0x900 move it forward; redraw is forced when
   * the caller asks.
   */
  private static int drawMenu(String[] names, String[][] options, int[] values, int[] widths, int labelX, int y, int gap, int rowWidth, boolean forceRedraw) {
    redraw |= forceRedraw;
    byte step = 0;
    int onLocked = 1;
    if ((keyState & 0x404) != 0) {
      step = -1;
    } else if ((keyState & 0x900) != 0) {
      step = 1;
    } 
    // The move also runs with no key pressed when the selection sits on menuLocked[0], stepping
    // forward off it.
    if (step != 0 || selectedIndex == -1 || (menuLocked != null && menuLocked[0] == selectedIndex)) {
      redraw = true;
      if (selectedIndex == -1)
        selectedIndex = 0; 
      if (step == 0)
        step = 1; 
      // move the selection, wrapping around and skipping entries listed in menuLocked
      while (onLocked != 0) {
        selectedIndex += step;
        if (selectedIndex == -1) {
          selectedIndex = names.length - 1;
        } else if (selectedIndex == names.length) {
          selectedIndex = 0;
        } 
        onLocked = 0;
        if (menuLocked != null)
          for (int b = 0; b < menuLocked.length; b++) {
            onLocked = (menuLocked[b] == selectedIndex) ? 1 : 0;
            if (onLocked != 0)
              break; 
          }  
      } 
    } 
    int result = -1;
    // Keys in 0x3050 cycle the selected item's option, backward for bits in 0x1010, and wrap at
    // both ends; 3 options at index 0 going back give 2.
    if ((keyState & 0x3050) != 0 && 
      !isSubmenuEmpty(options)) {
      values[selectedIndex] = values[selectedIndex] + (((keyState & 0x1010) != 0) ? -1 : 1);
      if (values[selectedIndex] < 0) {
        values[selectedIndex] = options[selectedIndex].length - 1;
      } else if (values[selectedIndex] >= options[selectedIndex].length) {
        values[selectedIndex] = 0;
      } 
      result = -4;
    } else if ((keyState & 0x14020) != 0) {
      if (isSubmenuEmpty(options)) {
        result = selectedIndex;
      } else {
        result = -3;
      } 
    } else if ((keyState & 0x8000) != 0) {
      result = CHOICE_CANCEL;
    } 
    int count = names.length;
    // With y -1 the list is centred: height = gap × (n-1) + 22 × n, centred in 320 and shifted
    // down 36. Example: 3 items with gap 30 give 126, (320-126)>>1 = 97, so y starts at 133.
    if (y == -1)
      y = (320 - (gap * (count - 1) + 22 * count) >> 1) + 36; 
    for (int item = 0; item < count; item++) {
      String[] itemOptions = null;
      // Items past the end of the option table are drawn with null options.
      if (item < options.length)
        itemOptions = options[item]; 
      drawMenuItem(names[item], itemOptions, labelX, y, rowWidth, widths[item], values[item], (selectedIndex == item), (indexInArray(menuLocked, item) >= 0));
      y += gap;
    } 
    return result;
  }
  
  private static int indexInArray(int[] values, int value) {
    if (values == null)
      return -1; 
    for (int b = 0; b < values.length; b++) {
      if (values[b] == value)
        return b; 
    } 
    return -1;
  }
  
  /**
   * True when the selected item has no option list: past the table, null, or empty.
   */
  private static boolean isSubmenuEmpty(String[][] options) {
    if (selectedIndex < options.length) {
      if (options[selectedIndex] == null)
        return true; 
      if (options[selectedIndex].length == 0)
        return true; 
      return false;
    } 
    return true;
  }
}
