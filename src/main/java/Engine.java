/*
 * Holds the shared static state and helpers for a full-screen canvas that runs its own thread. It
 * unpacks numeric tables from two byte resources into static arrays that other classes read. It
 * draws filled rectangles and aligned text through the shared Graphics, and it maintains an
 * 11-record store named "_tennis". loadTables walks packedData, a run of 8-byte entries, and
 * fetches each element from dataBuffer; readIntGrid, readIntCube and readIntHyperCube nest deeper
 * by grouping entries whose upper key bytes match. Every drawing helper goes through drawFrame,
 * and the record helpers open and close the store on each call and ignore failures.
 */
import com.hellomoto.fullscreen.FullCn;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Everything except the constructor is static, so one set of tables and drawing state is shared by
 * every instance and by the other classes that read the public fields.
 */
public final class Engine extends FullCn
implements Runnable {
   public static boolean quitRequested = false;
   static String[] itemNames = null;
   static int[] frameDelays;
   static int[] spriteOffsets;
   static int[] itemCounts;
   static int[] itemCodes;
   static String[] labels;
   static String[] difficultyLabels;
   static String[] descriptions;
   static String[] aboutLabels;
   static int[] colorTable;
   static int[][] animationFrames;
   static int[][] courtLayouts;
   static int[][] ballPaths;
   static int[][] cellFlags;
   static int[] bonuses;
   static String[] hintLabels;
   static int[][] glyphTable;
   static int[] groupIds;
   static int currentScreen;
   static boolean inputSeen;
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
   /**
    * Six slots, allocated in the static initializer.
    */
   private static ItemList[] itemLists;
   public static int[][] courtCells;
   public static byte[] data;
   /**
    * A permutation of 0..5 set in the static initializer, with each value appearing once.
    */
   private static int[] keyMap;
   private static int animTimer;
   private static int bgOffset;
   static int frameCounter;
   static int coins;
   static String[] hintTexts;
   static int gameMode;
   static int columns;
   static int level;
   static String appVersion;
   private static int[] connectorPoints;
   private static boolean highlightOn;
   private static boolean busy;
   private static int drawProgress;
   private static byte[][] compressedLevels;
   private static ItemCursor currentMenu;
   private static ItemCursor infoMenu;
   private static boolean confirmed;
   private static boolean confirming;
   private static int frame;
   private static int idleTicks;
   static long lastGcTime;
   static int entryCount;
   static int loadedUpTo;
   static int[] entryOffsets;
   static byte[][] entryData;
   static InputStream resourceStream;
   private static byte[][] fontData;
   private static short[][] blockData;
   static String[][] strings;
   private static final Random random;
   private static final String[] buttonLabels;
   private static final ItemList[] loadedSprites;
   private static final int[][] palette;
   private static Object[] cacheObjects;
   private static byte[] cacheFlags;
   static Graphics graphics;
   static int currentPage;
   private static Player[] players;
   static int playerCount;
   public static final int[] colors;
   public static final int[] cellBackup;
   public static final int[] cellBackup2;
   public static final int[] notePans;
   /**
    * Source of the values that buildRow reads; it is set at the start of loadTables and released
    * to null at its end.
    */
   public static byte[] dataBuffer;
   /**
    * Packed 8-byte entries, each holding a tag byte, a four-byte key, an element count byte and a
    * two-byte start position in dataBuffer; it is non-null only while loadTables runs.
    */
   public static byte[] packedData;
   public static boolean fullScreen;
   private static boolean painting;
   private static Thread gameThread;
   public static int frameCounter2;
   static int phase;
   private static int blinkTimer;
   private static Image backgroundImage;
   private static int pausedTicks;
   public static ItemList smallFont;
   public static ItemList labelFont;
   public static ItemList inputFont;
   public static ItemList bigFont;
   public static ItemList button;
   public static ItemList labelLayer;
   public static ItemList courtSprite;
   public static ItemList backdrop;
   public static ItemList dialog;
   public static ItemList borderFrame;
   public static ItemList cursorSprite2;
   private static ItemList animSpriteA;
   private static ItemList animSpriteB;
   public static ItemList iconSprite;
   static ItemList introLayer;
   static int keyState;
   static int keysHeld;
   static int ballX;
   static int ballY;
   static int ballSpeed;
   static int racketX;
   static int screenId;
   public static int difficulty;
   public static long startTime;
   private static int lastLevelIndex;
   public static RaceGame textRenderer;
   public static int[] currentItems;
   private static String[][] textTable;
   public static int[] flags;
   private static String[][] labelTable;
   static LevelScene cacheRegistry;
   public static int scrollPos;
   public static int selectedIndex;
   private static int[] lockedSlots;
   private static String[] dialogLabels;
   public static String buildTag;
   private static int moveCount;
   private static int actionTimer;
   private static int faultCount;
   private static int[] lastScores;
   private static int[] itemPrices;
   private static boolean inSubmenu;
   private static ItemCursor leftButton;
   private static ItemCursor cursorSprite;
   private static int animStep;
   private static Image[] iconImages;
   public static int bestScore;
   public static int bonusPoints;
   public static int comboCount;
   public static int aceCount;
   public static int altValue;
   public static int altRow;
   public static int altCol;
   public static int altValue2;
   public static int altRow2;
   public static int altCol2;
   static ItemList[] layers;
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
   static int[][] levelTable;
   public static int[] choices;
   public static boolean redraw;
   public static boolean focusLocked;
   public static boolean clickPending;
   public static boolean keepRunning;
   static int rowOffset;
   private static int aiLevel;
   private static int aiTarget;
   private static boolean aiEnabled;
   static boolean hardMode;
   static String playerName;
   static byte buttonState;
   static byte buttonMask;
   private static int[][] courtGrid;
   private static int cursorRow;
   private static int bonusTimer;
   static byte currentStage;
   static byte currentSlot;
   static byte levelC;
   static int lastCommand;
   static short ballFlags;
   static boolean isFinished;
   private static byte actionState;
   private static byte lastGesture;
   private static byte energy;
   private static int checksum;
   public static int[] currentPreset;
   private static int[] codesA;
   private static int[] codesB;
   private static int[] itemIconIds;
   private static int[][] levelLayout;
   private static int[][] netPoints;
   private static int[][] floorPoints;
   public static int[] itemCosts;
   public static int[] itemValues;
   static final byte[] keyBytes;
   static String[] debugLabels;
   static String[][] hintTable;
   static int[] kickFrames;
   static int[] bounceFrames;
   static int[] activeTiles;

   /**
    * Full-screen mode and the game thread start before ensureRecordStore, so run() may begin
    * before the store holds its 11 records; any exception in these steps is printed and
    * construction still completes.
    */
   public Engine() {
      fullScreen = true;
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
            ItemList.AiCar(-1);
            collectGarbage();
         }
      }
   }

   // One more than the highest sub-index byte among consecutive packed entries sharing the same key prefix.
   private static int computeGap(int offset, int shift) {
      int group = 0;
      int baseValue;
      // The key is the four bytes after the tag byte; clearing its low shift bytes gives the
      // prefix that every entry of one group shares.
      int baseKey = (baseValue = readInt(packedData, offset + 1) >>> (shift << 3)) << (shift << 3);
      int run = 0;
      byte tag = packedData[offset];

      // The walk also stops at the first entry whose tag byte differs from the first entry's.
      for(int index = 0; offset < packedData.length && tag == packedData[offset + index * 8]; ++index) {
         int value;
         int shifted;
         if ((shifted = (value = readInt(packedData, 1 + offset + index * 8)) >>> (shift << 3)) << (shift << 3) != baseKey) {
            break;
         }

         // group keeps the byte just below the prefix, taken from the last matching entry. Example
         // with shift 1: keys 0x0A0B0C00, 0x0A0B0C01 and 0x0A0B0C02 share prefix 0x0A0B0C00, the
         // last low byte is 2, and the method returns 3.
         group = value >>> (shift - 1 << 3) & 255;
      }

      run = group + 1;
      return run;
   }

   // Number of consecutive packed entries sharing the same key prefix.
   private static int computeOffset(int offset, int shift) {
      int baseValue;
      int baseKey = (baseValue = readInt(packedData, offset + 1) >>> (shift << 3)) << (shift << 3);
      int run = 0;
      byte tag = packedData[offset];

      int index;
      // index ends as the number of entries passed before the first tag or prefix mismatch, which
      // callers use to step over a whole group. With the three keys from computeGap followed by
      // 0x0A0B0D00, shift 1 gives 3.
      for(index = 0; offset < packedData.length && tag == packedData[offset + index * 8]; ++index) {
         int value;
         int shifted;
         if ((shifted = (value = readInt(packedData, 1 + offset + index * 8)) >>> (shift << 3)) << (shift << 3) != baseKey) {
            break;
         }
      }

      run = index;
      return run;
   }

   // Reads a row of values from dataBuffer; the element width is selected by packedData[kind].
   private static int[] buildRow(int offset, int kind) {
      // The count byte sits at offset+5 and the start position in dataBuffer at offset+6, right
      // after the four key bytes.
      int[] values = new int[packedData[1 + offset + 4]];
      short base = readShort(packedData, 1 + offset + 4 + 1);

      for(int k = 0; k < values.length; ++k) {
         // packedData[kind] picks the element width: 0 reads signed bytes, 1 shorts and 2 ints,
         // and each step k advances by that width. Any other code leaves the row zero-filled.
         // Example: count 3, base 10 and width code 1 read shorts at 10, 12 and 14.
         switch(packedData[kind]) {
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

   private static int[][] readIntGrid(int offset, int kind) {
      // Rows are consecutive entries 8 bytes apart. Their number is one more than the low key byte
      // of the last entry sharing the upper three bytes, so row k is read from the k-th entry.
      int[][] rows = new int[computeGap(offset, 1)][];

      for(int k = 0; k < rows.length; ++k) {
         rows[k] = buildRow(offset + 8 * k, kind);
      }

      return rows;
   }

   private static int[][][] readIntCube(int offset, int kind) {
      // Each slice is a grid. After reading it, pos skips every entry with the same upper three
      // key bytes, so the next slice starts at the next group; the slice count comes from the
      // second-lowest key byte.
      int[][][] cube = new int[computeGap(offset, 2)][][];
      int pos = 0;

      for(int n = 0; n < cube.length; ++n) {
         cube[n] = readIntGrid(offset + 8 * pos, kind);
         pos += computeOffset(offset + 8 * pos, 1);
      }

      return cube;
   }

   private static int[][][][] readIntHyperCube(int offset, int kind) {
      // The same pattern one level up: hypercube slots are counted from the third key byte, and
      // each cube is skipped by the run of entries sharing the top key byte.
      int[][][][] hyper = new int[computeGap(offset, 3)][][][];
      int pos = 0;

      for(int n = 0; n < hyper.length; ++n) {
         hyper[n] = readIntCube(offset + 8 * pos, kind);
         pos += computeOffset(offset + 8 * pos, 2);
      }

      return hyper;
   }

   private static void loadTables() {
      // Both buffers must be loaded before any reader runs, because every reader takes entries
      // from packedData and values from dataBuffer.
      dataBuffer = getBytes(2, (byte[])null);
      packedData = getBytes(3, (byte[])null);
      // Each call passes an entry offset and, as kind, the position three bytes before it; the
      // byte at that position sets the element width for the whole table.
      levelTable = readIntGrid(3, 0);
      itemCounts = buildRow(118, 115);
      itemCodes = buildRow(129, 126);
      spriteOffsets = buildRow(140, 137);
      courtGrid = readIntGrid(151, 148);
      frameDelays = buildRow(194, 191);
      colorTable = buildRow(205, 202);
      animationFrames = readIntGrid(216, 213);
      courtLayouts = readIntGrid(307, 304);
      ballPaths = readIntGrid(390, 387);
      cellFlags = readIntGrid(417, 414);
      bonuses = buildRow(444, 441);
      glyphTable = readIntGrid(455, 452);
      courtCells = readIntGrid(482, 479);
      itemIconIds = buildRow(533, 530);
      levelLayout = readIntGrid(544, 541);
      readIntGrid(1382, 1379);
      readIntGrid(1425, 1422);
      netPoints = readIntGrid(1468, 1465);
      floorPoints = readIntGrid(1495, 1492);
      itemCosts = buildRow(1602, 1599);
      itemValues = buildRow(1613, 1610);
      Racer.poseFrames = buildRow(1624, 1621);
      Racer.poseIndexes = buildRow(1635, 1632);
      Racer.poseOffsets = buildRow(1646, 1643);
      Racer.poseFlips = buildRow(1657, 1654);
      Racer.poseSpeeds = buildRow(1668, 1665);
      Racer.poseDurations = buildRow(1679, 1676);
      Racer.poseAnchors = buildRow(1690, 1687);
      Racer.poseScales = buildRow(1701, 1698);
      Racer.poseTints = buildRow(1712, 1709);
      Racer.poseAlphas = buildRow(1723, 1720);
      Racer.poseHeights = buildRow(1734, 1731);
      Racer.poseWidths = buildRow(1745, 1742);
      Racer.poseStates = buildRow(1756, 1753);
      Racer.poseLinks = buildRow(1767, 1764);
      Racer.poseMasks = buildRow(1778, 1775);
      Racer.poseBases = buildRow(1789, 1786);
      Racer.poseCounts = buildRow(1800, 1797);
      buildRow(1811, 1808);
      Racer.poseRatios = buildRow(1822, 1819);
      Racer.poseRoots = buildRow(1833, 1830);
      Racer.poseLimits = buildRow(1844, 1841);
      Racer.poseSheets = readIntGrid(1855, 1852);
      Racer.poseModes = buildRow(1898, 1895);
      Racer.poseGroups = buildRow(1909, 1906);
      Racer.poseZones = buildRow(1920, 1917);
      Racer.poseLayers = buildRow(1931, 1928);
      Racer.poseSlots = buildRow(1942, 1939);
      Racer.poseGrids = readIntGrid(1953, 1950);
      Racer.poseMap = readIntGrid(2036, 2033);
      Racer.poseTimes = readIntGrid(2119, 2116);
      Racer.poseStarts = buildRow(2154, 2151);
      Racer.poseTree = readIntHyperCube(2165, 2162);
      Racer.poseOrders = readIntGrid(2648, 2645);
      Racer.poseKeys = readIntGrid(2683, 2680);
      Racer.poseCodes = readIntGrid(2710, 2707);
      Racer.poseBoxes = readIntCube(2781, 2778);
      RaceGame.zoneTable = readIntGrid(2912, 2909);
      RaceGame.rewardTable = buildRow(2977, 2974);
      // Both buffers are dropped once every table is built, so the readers cannot run again unless
      // the buffers are reloaded first.
      dataBuffer = null;
      packedData = null;
   }

   private static void initMenuLabels() {
      // Starts as 0..10 and is permuted in step with itemNames below.
      groupIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
      itemNames = getStrings(1, 40, 50);
      labels = getStrings(1, 52, 62);
      difficultyLabels = getStrings(1, 64, 74);
      hintLabels = getStrings(1, 76, 80);
      // In hard mode the eleventh difficulty label is replaced by a string chosen by buttonMask.
      if (hardMode) {
         difficultyLabels[10] = getString(1, 115 + buttonMask);
      }

      // An insertion sort over indexes 0..10 using compareTo, so itemNames needs at least 11
      // entries. Each swap of names is mirrored in groupIds, which ends as the original indexes in
      // sorted name order. Example: names B, A, C give groupIds 1, 0, 2.
      for(int i = 0; i <= 10; ++i) {
         for(int j = i; j > 0 && itemNames[j - 1].compareTo(itemNames[j]) > 0; --j) {
            swap(groupIds, j, j - 1);
            swap(itemNames, j, j - 1);
         }
      }

      // The names are reloaded in their original order, so sorted display has to go through
      // groupIds.
      itemNames = getStrings(1, 40, 50);
   }

   private static void drawLabel(String text, int x, int y, int width, int height, int fillColor, ItemList font, int textColor, int align) {
      // The background fill is drawn even when there is no text to print.
      drawFrame(fillColor, x, y, width, height);
      if (font != null && text != null && text.length() != 0) {
         font.setAnchor(textColor);
         // align uses the Graphics anchor bits. With both TOP (16) and BOTTOM (32) set, the text
         // sits at the bottom edge, and the anchor passed on is BOTTOM combined with HCENTER (33),
         // RIGHT (40) or LEFT (36).
         if ((align & 16) != 0 && (align & 32) != 0) {
            int bottom = y + (height - 1);
            int anchorY;
            if ((align & 1) != 0) {
               anchorY = 33;
               x += width / 2;
            } else if ((align & 8) != 0) {
               anchorY = 40;
               x += width;
            } else {
               anchorY = 36;
               x += 1;
            }

            // The y passed on is 7 pixels below the rectangle's last row; for example, y 20 and
            // height 10 give 36.
            font.drawText(graphics, text, x, bottom + 7, anchorY);
         } else if ((align & 4) != 0) {
            font.drawText(graphics, text, x + 1, y + 9 + (height - 1) / 2, align);
         } else if ((align & 1) != 0) {
            font.drawText(graphics, text, x + width / 2, y + 7 + (height - 1) / 2, align);
         }

      }
   }

   private static void drawLabelWithSkip(String text, int x, int y, int width, int height, int fillColor, ItemList font, int textColor, int align, int skip) {
      // skip changes only the vertical offset of left-aligned text, 8 when skip is 0 and 7
      // otherwise. The fill, bottom-anchored and centred cases are the same in both branches and
      // match drawLabel, which uses 9 for left text.
      if (skip == 0) {
         drawFrame(fillColor, x, y, width, height);
         if (font != null && text != null && text.length() != 0) {
            font.setAnchor(textColor);
            if ((align & 16) != 0 && (align & 32) != 0) {
               int bottom = y + (height - 1);
               int anchorY;
               if ((align & 1) != 0) {
                  anchorY = 33;
                  x += width / 2;
               } else if ((align & 8) != 0) {
                  anchorY = 40;
                  x += width;
               } else {
                  anchorY = 36;
                  x += 1;
               }

               font.drawText(graphics, text, x, bottom + 7, anchorY);
            } else if ((align & 4) != 0) {
               font.drawText(graphics, text, x + 1, y + 8 + (height - 1) / 2, align);
            } else if ((align & 1) != 0) {
               font.drawText(graphics, text, x + width / 2, y + 7 + (height - 1) / 2, align);
            }
         }
      } else {
         drawFrame(fillColor, x, y, width, height);
         if (font != null && text != null && text.length() != 0) {
            font.setAnchor(textColor);
            if ((align & 16) != 0 && (align & 32) != 0) {
               int bottom = y + (height - 1);
               int anchorY;
               if ((align & 1) != 0) {
                  anchorY = 33;
                  x += width / 2;
               } else if ((align & 8) != 0) {
                  anchorY = 40;
                  x += width;
               } else {
                  anchorY = 36;
                  x += 1;
               }

               font.drawText(graphics, text, x, bottom + 7, anchorY);
            } else if ((align & 4) != 0) {
               font.drawText(graphics, text, x + 1, y + 7 + (height - 1) / 2, align);
            } else if ((align & 1) != 0) {
               font.drawText(graphics, text, x + width / 2, y + 7 + (height - 1) / 2, align);
            }
         }
      }

   }

   /**
    * Draws through the shared static graphics, which must be assigned before any drawing helper
    * runs; the colour stays set for later calls.
    */
   static void drawFrame(int color, int x, int y, int width, int height) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
   }

   private static void drawPanel(int frameColor, int backColor, String text, int x, int y, int width, int height, int titleHeight, ItemList font, int textColor, int align, boolean highlight) {
      int fillColor;
      // The fill is one pixel larger on every side, so it shows as a border around the panel;
      // highlight replaces its colour with a fixed one.
      drawFrame(fillColor = highlight ? 16773120 : backColor, x - 1, y - 1, width + 2, height + 2);
      // With titleHeight 0 nothing else is drawn, so the whole panel keeps the border colour.
      // Otherwise the title strip uses backColor and the rest uses frameColor; for example, height
      // 40 with titleHeight 12 gives a 12-pixel title and a 28-pixel body.
      if (titleHeight != 0) {
         drawLabel(text, x, y, width, titleHeight, backColor, font, textColor, align);
         drawFrame(frameColor, x, y + titleHeight, width, height - titleHeight);
      }

   }

   private static void ensureRecordStore() {
      try {
         RecordStore store;
         int numRecords;
         // The store counts as ready only with exactly 11 records. An empty store gets 11
         // zero-length records, and any other count first calls deleteRecordStore before the
         // records are added.
         if ((numRecords = (store = RecordStore.openRecordStore("_tennis", true)).getNumRecords()) != 11) {
            if (numRecords != 0) {
               RecordStore.deleteRecordStore("_tennis");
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

      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("_tennis", true)).getRecordSize(index) == 0 || store.getRecord(index) == null) {
            present = false;
         }

         store.closeRecordStore();
      } catch (Exception e) {
         present = false;
      }

      return present;
   }

   private static void clearRecord(int index) {
      // Before the record is wiped, index 2 resets game state and indexes 3 and 5 reset the board;
      // other indexes only wipe the record.
      switch(index) {
      case 2:
         resetGameState();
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
      String[] mimeTypes = {"", "audio/x-wav", "audio/midi", "audio/amr"};
      pendingAction = -1;
      itemLists = new ItemList[6];
      data = new byte[6];
      keyMap = new int[]{2, 0, 1, 5, 4, 3};
      bgOffset = 4;
      frameCounter = 22;
      coins = 2;
      // Reads the version from the application properties during class initialisation, so the
      // MIDlet instance must already be set when this class is first used.
      appVersion = ((MIDlet)GloftTO2007.instance).getAppProperty("MIDlet-Version");
      connectorPoints = new int[2];
      frame = 0;
      idleTicks = 0;
      lastGcTime = 0L;
      fontData = new byte[5][];
      blockData = new short[5][];
      strings = new String[5][];
      // Seeded from the clock, so the random sequence differs between runs.
      random = new Random(System.currentTimeMillis());
      buttonLabels = new String[8];
      loadedSprites = new ItemList[8];
      palette = new int[8][5];
      cacheObjects = new Object[12];
      cacheFlags = new byte[12];
      currentPage = -1;
      new StringBuffer();
      colors = new int[32];
      cellBackup = new int[8];
      cellBackup2 = new int[8];
      notePans = new int[8];
      painting = false;
      currentItems = new int[5];
      // Of the five flags, only the second starts at 1.
      flags = new int[]{0, 1, 0, 0, 0};
      scrollPos = 0;
      lastScores = new int[4];
      itemPrices = new int[4];
      iconImages = new Image[3];
      cellValues = new int[8];
      keyBuffer = new byte[11];
      cellOptions = new byte[8][2];
      // Three buffers of 8, 4 and 2 bytes.
      cachedPatterns = new byte[][]{new byte[8], new byte[4], new byte[2]};
      choices = new int[4];
      keepRunning = false;
      playerName = "";
      actionState = -1;
      lastGesture = -1;
      energy = 100;
      checksum = 0;
      currentPreset = new int[5];
      codesA = new int[5];
      codesB = new int[5];
      keyBytes = new byte[6];
   }
}
