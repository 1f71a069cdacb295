/*
 * Holds the game's shared static state and helper routines on a full-screen canvas. It covers a
 * resource reader that hands out byte entries by index, string tables decoded from zero-terminated
 * UTF-8 blocks, fixed-point maths helpers, floating popup text, a twelve-slot object cache, MIDI
 * playback and a vertical menu. Entries come through loadEntry once a stream and offset table are
 * set up, and loadSounds uses that path to build its players before calling releaseStream. Menu
 * arrays are stored by setMenu and then drawn and driven each frame by updateMenu, which reads the
 * keyState bits.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class Engine
  extends FullCn
  implements Runnable
{
  static int[] itemCodes;
  static int[] indexTable;
  static int[][] flags;
  static int[] valueTable;
  public static int activeScreen;
  public static int nextScreen;
  static int level;
  static String[] hintTexts;
  static int pad;
  private static boolean stateFlag;
  private static boolean modeFlag;
  private static ItemCursor carState;
  static long lastGcTime;
  static int entryCount;
  /**
   * Index of the next entry the stream is positioned at; loadEntry refuses any lower index because
   * the stream only moves forward.
   */
  static int loadedUpTo;
  /**
   * Entry n spans entryOffsets[n] up to entryOffsets[n+1], so only entryCount - 1 entries can be
   * fetched.
   */
  static int[] entryOffsets;
  /**
   * When non-null, loadEntry serves entries from this array instead of reading the stream.
   */
  static byte[][] entryData;
  static InputStream resourceStream;
  /**
   * Raw block bytes and their end-offset table, kept only while loadStrings decodes a block.
   */
  private static byte[][] fontData;
  private static short[][] blockData;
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
  static int currentPage;
  private static Player[] players;
  private static Thread gameThread;
  public static int frameCounter2;
  public static ItemList smallFont;
  public static ItemList bigFont;
  public static ItemList borderFrame;
  public static ItemList cursorSprite2;
  static int keyState;
  public static RaceGame textRenderer;
  public static int[] settings;
  static LevelScene cacheRegistry;
  public static int selectedIndex;
  private static ItemCursor leftButton;
  private static ItemCursor cursorSprite;
  private static Image[] iconImages;
  static ItemList[] layers;
  public static boolean redraw;
  public static boolean focusLocked;
  public static boolean keepRunning;
  static int pausedFrame;
  static byte buttonState;
  static String[] debugLabels;
  static String[][] hintTable;
  /**
   * kickFrames holds each menu item's chosen option index, and activeTiles lists item indices the
   * menu cursor skips.
   */
  static int[] kickFrames;
  static int[] bounceFrames;
  static int[] activeTiles;
  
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
    entryData = (byte[][])null;
    entryCount = 0;
    System.gc();
  }
  
  /**
   * Lets a preloaded entry be collected; uses the same index bounds as loadEntry.
   */
  private static void releaseEntry(int paramInt) {
    if (paramInt < 0 || paramInt >= entryCount - 1) {
      return;
    }
    if (entryData != null) {
      entryData[paramInt] = null;
    }
  }
  
  /**
   * Returns an entry's bytes, from entryData when present, otherwise by reading forward through
   * the stream. Example: offsets {0, 10, 25} with entryCount 3 give entries 0 and 1, and entry 1
   * is 15 bytes long.
   */
  static byte[] loadEntry(int paramInt, byte[] paramArrayOfbyte) {
    if (paramInt < 0 || paramInt >= entryCount - 1) {
      return null;
    }
    byte[] arrayOfByte = null;
    int i = entryOffsets[paramInt + 1] - entryOffsets[paramInt];
    if (i == 0) {
      return null;
    }
    if (entryData == null) {
      // entries are read sequentially from the stream; earlier ones can no longer be reached
      try {
        if (paramInt < loadedUpTo) {
          return null;
        }
        // Skips the bytes of any entries between the stream position and the requested one; with
        // the offsets above and loadedUpTo 0, asking for entry 1 skips 10 bytes.
        int j = entryOffsets[paramInt] - entryOffsets[loadedUpTo];
        if (j > 0) {
          resourceStream.skip(j);
        }
        // A caller-supplied buffer is filled in place of a fresh allocation, and its length
        // decides how many bytes are requested.
        if (paramArrayOfbyte == null) {
          arrayOfByte = new byte[i];
        } else {
          arrayOfByte = paramArrayOfbyte;
        } 
        resourceStream.read(arrayOfByte);
        loadedUpTo = paramInt + 1;
      } catch (Exception exception) {}
      System.gc();
      return arrayOfByte;
    } 
    // Preloaded path; the slot is null after releaseEntry.
    arrayOfByte = entryData[paramInt];
    return arrayOfByte;
  }
  
  /**
   * Stores the low byte first and returns the index just past the two bytes; 0x1234 at 0 writes
   * 0x34, 0x12 and returns 2.
   */
  private static int writeShort(byte[] paramArrayOfbyte, int paramInt, short paramShort) {
    int b = paramInt;
    paramArrayOfbyte[b++] = (byte)(paramShort & 0xFF);
    paramArrayOfbyte[b++] = (byte)(paramShort >>> 8 & 0xFF);
    return b;
  }
  
  /**
   * Same little-endian order over four bytes, returning the index just past them.
   */
  private static int writeInt(byte[] paramArrayOfbyte, int paramInt1, int paramInt2) {
    int b = paramInt1;
    paramArrayOfbyte[b++] = (byte)(paramInt2 & 0xFF);
    paramArrayOfbyte[b++] = (byte)(paramInt2 >>> 8 & 0xFF);
    paramArrayOfbyte[b++] = (byte)(paramInt2 >>> 16 & 0xFF);
    paramArrayOfbyte[b++] = (byte)(paramInt2 >>> 24 & 0xFF);
    return b;
  }
  
  /**
   * Reads the low byte then the high byte, so bit 15 gives the sign: bytes 0xFF, 0xFF yield -1.
   */
  static short readShort(byte[] paramArrayOfbyte, int paramInt) {
    int b = paramInt;
    short s = (short)((paramArrayOfbyte[b++] & 0xFF) + ((paramArrayOfbyte[b] & 0xFF) << 8));
    return s;
  }
  
  /**
   * Little-endian four-byte read; bytes 01 00 00 00 yield 1.
   */
  private static int readInt(byte[] paramArrayOfbyte, int paramInt) {
    int b = paramInt;
    paramInt = (paramArrayOfbyte[b++] & 0xFF) + ((paramArrayOfbyte[b++] & 0xFF) << 8) + ((paramArrayOfbyte[b++] & 0xFF) << 16) + ((paramArrayOfbyte[b] & 0xFF) << 24);
    return paramInt;
  }
  
  // Splits a block of zero-terminated UTF-8 strings, using the given end offsets or scanning for terminators.
  static void loadStrings(int paramInt, byte[] paramArrayOfbyte1, byte[] paramArrayOfbyte2) {
    fontData[paramInt] = paramArrayOfbyte1;
    // Table form: a little-endian count in the first two bytes, then that many little-endian end
    // offsets, each one past a terminator, matching what the scan below produces.
    if (paramArrayOfbyte2 != null) {
      int k = paramArrayOfbyte2[0] & 0xFF | (paramArrayOfbyte2[1] & 0xFF) << 8;
      blockData[paramInt] = new short[k];
      int j = 2;
      for (int b = 0; b < k; b++)
        blockData[paramInt][b] = (short)((paramArrayOfbyte2[j++] & 0xFF) + ((paramArrayOfbyte2[j++] & 0xFF) << 8)); 
    } else {
      // No table: count the zero bytes, then record j + 1 for each one. Example: bytes "ab\0c\0"
      // give end offsets {3, 5}.
      int k = 0;
      int j;
      for (j = 0; j < fontData[paramInt].length; j++) {
        if (fontData[paramInt][j] == 0)
          k++; 
      } 
      blockData[paramInt] = new short[k];
      k = 0;
      for (j = 0; j < fontData[paramInt].length; j++) {
        if (fontData[paramInt][j] == 0)
          blockData[paramInt][k++] = (short)(j + 1); 
      } 
    } 
    // Decodes every string, then drops the raw bytes and offsets so only the String array stays
    // held.
    int i = blockData[paramInt].length;
    strings[paramInt] = new String[i];
    for (int b = 0; b < i; b++)
      strings[paramInt][b] = decodeString(paramInt, b); 
    fontData[paramInt] = null;
    blockData[paramInt] = null;
  }
  
  /**
   * Drops all three arrays for the block so it can be loaded again with loadStrings.
   */
  static void releaseStrings(int paramInt) {
    blockData[paramInt] = null;
    fontData[paramInt] = null;
    strings[paramInt] = null;
  }
  
  /**
   * String n runs from the end of string n-1 (or 0) up to the byte before its own end offset,
   * leaving the terminator out. With ends {3, 5}, string 0 is offset 0 length 2 ("ab") and string
   * 1 is offset 3 length 1 ("c"). A decoding failure leaves null.
   */
  private static String decodeString(int paramInt1, int paramInt2) {
    if (paramInt2 < 0 || paramInt2 >= blockData[paramInt1].length)
      return ""; 
    int i = (paramInt2 == 0) ? 0 : (blockData[paramInt1][paramInt2 - 1] & 0xFFFF);
    int k = (blockData[paramInt1][paramInt2] & 0xFFFF) - i - 1;
    if (k == 0)
      return ""; 
    String str = null;
    try {
      str = new String(fontData[paramInt1], i, k, "UTF-8");
    } catch (Exception exception) {} 
    return str;
  }
  
  /**
   * Nulls entries first through last inclusive; passing -1 as last clears just one entry.
   */
  static void clearStrings(int paramInt1, int paramInt2, int paramInt3) {
    if (paramInt3 == -1)
      paramInt3 = paramInt2; 
    for (int i = paramInt2; i <= paramInt3; i++)
      strings[paramInt1][i] = null; 
  }
  
  static String getString(int paramInt1, int paramInt2) {
    return strings[paramInt1][paramInt2];
  }
  
  /**
   * Copies an inclusive range, so first 2 and last 4 give three strings.
   */
  static String[] getStrings(int paramInt1, int paramInt2, int paramInt3) {
    int i = paramInt3 - paramInt2 + 1;
    String[] arrayOfString = new String[i];
    for (int b = 0; b < i; b++)
      arrayOfString[b] = getString(paramInt1, b + paramInt2); 
    return arrayOfString;
  }
  
  /**
   * Returns a value in the inclusive range min..max by making nextInt non-negative and taking it
   * modulo the span. Example: min 1, max 6 gives span 6, so results run 1 to 6.
   */
  public static final int randomInt(int paramInt1, int paramInt2) {
    if (paramInt2 == paramInt1)
      return paramInt2; 
    int i = random.nextInt();
    if (i < 0)
      i *= -1; 
    int j = i % (paramInt2 - paramInt1 + 1);
    j += paramInt1;
    return j;
  }
  
  /**
   * Maps the input so that 3600 becomes 804 (about 2π times 128), then applies a two-term Taylor
   * sine scaled by 128, since 98304 is 6 × 128². Example: 300 maps to 67, and 67 - 300763/98304
   * gives 64.
   */
  public static final int sinApprox(int paramInt) {
    paramInt = 804 * paramInt / 3600;
    return paramInt - paramInt * paramInt * paramInt / 98304;
  }
  
  /**
   * Two-term cosine on the same scale, since x²/256 is x²/(2 × 128). Example: 300 maps to 67, and
   * 128 - 4489/256 gives 111; 0 gives 128.
   */
  public static final int cosApprox(int paramInt) {
    paramInt = 804 * paramInt / 3600;
    return 128 - paramInt * paramInt / 256;
  }
  
  // Square root computed bit by bit with paramInt bits of fractional precision.
  public static final int integerSqrt(long paramLong, int paramInt) {
    // Negative input or precision returns 0, and precision is capped at 30 bits.
    if (paramLong < 0L || paramInt < 0)
      return 0; 
    if (paramInt > 30)
      paramInt = 30; 
    // i is set from the first b for which the value is below 4^b, as 2b - 1.
    int i = 30;
    for (int b = 1; b <= 15; b++) {
      if (paramLong < 1L << (b << 2)) {
        i = (b << 1) - 1;
        break;
      } 
    } 
    // k is an even right shift that trims low input bits before the loop, and its half j is
    // shifted back onto the result. Example: 16 with 0 bits gives i 3, k 4, l1 1 and j 2; one loop
    // pass sets l3 to 1, and 1 << 2 returns 4.
    int k = (i - 1 << 1) - paramInt;
    k = (k < 0) ? 0 : ((k % 2 == 0) ? k : (k - 1));
    long l1 = paramLong >>> k;
    int j = k >>> 1;
    int shift = Math.min(paramInt, i);
    long l3 = 0L;
    long l2 = 1 << shift;
    // Each pass tries adding the current bit l2 to the root, comparing the remainder against
    // 2·root + bit scaled by the falling shift.
    do {
      long step = (l3 << 1) + l2 << shift--;
      if (l1 >= step) {
        l3 += l2;
        l1 -= step;
      } 
    } while ((l2 >>= 1) > 0L);
    return (int)(l3 << j);
  }
  
  private static void swap(int[] paramArrayOfint, int paramInt1, int paramInt2) {
    int i = paramArrayOfint[paramInt1];
    paramArrayOfint[paramInt1] = paramArrayOfint[paramInt2];
    paramArrayOfint[paramInt2] = i;
  }
  
  private static void swap(Object[] paramArrayOfObject, int paramInt1, int paramInt2) {
    Object object = paramArrayOfObject[paramInt1];
    paramArrayOfObject[paramInt1] = paramArrayOfObject[paramInt2];
    paramArrayOfObject[paramInt2] = object;
  }
  
  /**
   * Sorts keys ascending over the inclusive range first..last and repeats every swap in the object
   * array, so each object stays paired with its key. Only strictly greater keys move, so equal
   * keys keep their order. Example: keys {3, 1, 2} with objects {a, b, c} become {1, 2, 3} and {b,
   * c, a}.
   */
  public static void insertionSort(Object[] paramArrayOfObject, int[] paramArrayOfint, int paramInt1, int paramInt2) {
    for (int i = paramInt1; i <= paramInt2; i++) {
      for (int j = i; j > paramInt1 && paramArrayOfint[j - 1] > paramArrayOfint[j]; j--) {
        swap(paramArrayOfint, j, j - 1);
        swap(paramArrayOfObject, j, j - 1);
      } 
    } 
  }
  
  /**
   * Prepends zeros up to the given width, and longer numbers come back unchanged; padNumber(7, 3)
   * gives "007".
   */
  public static String padNumber(int paramInt1, int paramInt2) {
    String str = Integer.toString(paramInt1);
    int i = paramInt2 - str.length();
    for (int b = 0; b < i; b++)
      str = new StringBuffer().append("0").append(str).toString(); 
    return str;
  }
  
  /**
   * Wraps the text to 222 pixels and sizes the box from the line count plus one spare line when it
   * is not pinned to the top, with a minimum of 25. A top box sits at y 40; otherwise it is
   * centred on 147. Example: 2 lines of height 10, not pinned: (2+1)*10+4 = 34, so y = 147 - 17 =
   * 130.
   */
  public static void showMessage(String paramString, boolean paramBoolean) {
    bigFont.wrapText(paramString, 222);
    int i = (ItemList.lineCount + (paramBoolean ? 0 : 1)) * bigFont.getLineHeight() + 4;
    if (i < 25)
      i = 25; 
    int b = paramBoolean ? 40 : (147 - i / 2);
    drawFrame(1613039, 6, b, 228, i);
    // Anchor 6 is Graphics.LEFT | Graphics.VCENTER, so the text is centred on the box's middle
    // line.
    bigFont.drawWrapped(graphics, paramString, 9, b + i / 2, 6);
  }
  
  /**
   * Draws every live popup for this frame and returns true only when none was drawn. A slot shows
   * while 0 <= elapsed < lifetime. Negative elapsed means the start is still delayed, so the slot
   * is kept but not drawn, and expired slots are cleared.
   */
  public static boolean updatePopups() {
    int j = frameCounter2;
    boolean bool = true;
    for (byte b = 0; b < 8; b++) {
      int i = popupData[b][3];
      int k = popupData[b][2];
      if (popupTexts[b] != null) {
        if (j - i >= k || j - i < 0) {
          if (j - i >= 0) {
            popupTexts[b] = null;
            popupFonts[b] = null;
          } 
        } else {
          int m = popupData[b][0] - RaceGame.cameraX;
          int n = popupData[b][1] - RaceGame.cameraY;
          // textWidth and textHeight are read right after this measure, so the call has to come
          // first.
          popupFonts[b].measure(popupTexts[b]);
          // During the first two frames the position is clamped so the text fits inside 240 wide
          // and between textHeight and 320, then stored back in world coordinates.
          if (j - i <= 1) {
            m = Math.min(Math.max(ItemList.textWidth / 2, m), 240 - 
                ItemList.textWidth / 2);
            popupData[b][0] = m + RaceGame.cameraX;
            n = Math.min(Math.max(ItemList.textHeight, n), 320);
            popupData[b][1] = n + RaceGame.cameraY;
          } 
          popupFonts[b].setColor(popupData[b][4]);
          popupFonts[b].drawString(graphics, popupTexts[b], m - 
              ItemList.textWidth / 2, n - ItemList.textHeight, 0);
          // Moves the popup up one pixel per frame.
          popupData[b][1] = popupData[b][1] - 1;
          bool = false;
        } 
      } 
    } 
    return bool;
  }
  
  /**
   * Arguments are colour, x, y, lifetime and delay in frames. It takes the first slot that is
   * empty or whose elapsed time exceeds its lifetime. Example: at frame 100 with delay 5 and
   * lifetime 30, the text shows on frames 105 to 134.
   */
  public static void addPopup(String paramString, ItemList paramItemList, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5) {
    int i = -1;
    byte b;
    for (b = 0; b < 8; b++) {
      int j = popupData[b][3];
      int k = popupData[b][2];
      int m = frameCounter2;
      if (popupTexts[b] == null || m - j > k) {
        i = b;
        break;
      } 
    } 
    popupTexts[i] = paramString;
    popupFonts[i] = paramItemList;
    popupData[i][0] = paramInt2;
    popupData[i][1] = paramInt3;
    popupData[i][2] = paramInt4;
    popupData[i][3] = frameCounter2 + paramInt5;
    popupData[i][4] = paramInt1;
  }
  
  /**
   * Reuses a released ItemCursor from the cache or creates one; addToCache flags a new entry as
   * released, so findCached can hand it out again unless lockObject is called.
   */
  public static ItemCursor getCachedState() {
    ItemCursor itemCursor;
    if ((itemCursor = (ItemCursor)findCached(1)) == null)
      addToCache(itemCursor = new ItemCursor(null, 0, 0)); 
    return itemCursor;
  }
  
  public static int countNonNull(Object[] paramArrayOfObject) {
    int b1 = 0;
    for (int b2 = 0; b2 < paramArrayOfObject.length; b2++) {
      if (paramArrayOfObject[b2] != null)
        b1++; 
    } 
    return b1;
  }
  
  /**
   * Compares by identity, starting at the given index, and returns -1 when nothing matches.
   */
  public static int indexOf(Object[] paramArrayOfObject, Object paramObject, int paramInt) {
    for (int i = paramInt; i < paramArrayOfObject.length; i++) {
      if (paramArrayOfObject[i] == paramObject)
        return i; 
    } 
    return -1;
  }
  
  /**
   * Keeps an object already present in its own slot, otherwise puts it in the first null slot, and
   * returns that slot index.
   */
  public static int insertObject(Object[] paramArrayOfObject, Object paramObject) {
    int i;
    if ((i = indexOf(paramArrayOfObject, paramObject, 0)) < 0)
      i = indexOf(paramArrayOfObject, null, 0); 
    paramArrayOfObject[i] = paramObject;
    return i;
  }
  
  /**
   * Returns the cleared index, or -1 when the object was not in the array.
   */
  public static int removeObject(Object[] paramArrayOfObject, Object paramObject) {
    int i;
    if ((i = indexOf(paramArrayOfObject, paramObject, 0)) >= 0)
      paramArrayOfObject[i] = null; 
    return i;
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
  public static void markCacheUsed() {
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
  public static void releaseObject(Object paramObject) {
    if (paramObject == null)
      return; 
    int i;
    if ((i = indexOf(cacheObjects, paramObject, 0)) >= 0)
      cacheFlags[i] = -1; 
  }
  
  /**
   * Adds the object when absent, then flags it 1 so findCached will not hand it out.
   */
  public static void lockObject(Object paramObject) {
    if (paramObject == null)
      return; 
    int i;
    if ((i = indexOf(cacheObjects, paramObject, 0)) < 0)
      i = addToCache(paramObject); 
    cacheFlags[i] = 1;
  }
  
  // Returns a released (flag -1) cached object of the requested kind.
  public static Object findCached(int paramInt) {
	  byte b;
    for (b = 0; b < 12; b++) {
      if (cacheFlags[b] == -1) {
        switch (paramInt) {
          case 1:
            if (cacheObjects[b] instanceof ItemCursor)
              return cacheObjects[b]; 
            break;
          case 0:
            if (cacheObjects[b] instanceof Sprite && ((
              (Sprite)cacheObjects[b]).x == 6 || ((Sprite)cacheObjects[b]).x == 10))
              return cacheObjects[b]; 
            break;
          case 2:
            if (cacheObjects[b] instanceof Sprite && ((
              (Sprite)cacheObjects[b]).x != 6 || ((Sprite)cacheObjects[b]).x != 10))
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
  public static int addToCache(Object paramObject) {
    if (paramObject == null)
      return -1; 
    int i = insertObject(cacheObjects, paramObject);
    if (cacheFlags[i] != 1)
      cacheFlags[i] = -1; 
    return i;
  }
  
  /**
   * Resumes the loop, records pausedFrame unless focusLocked is set, and clears held keys so a
   * press made before the pause does not act.
   */
  private static void resume() {
    keepRunning = true;
    redraw = true;
    if (!focusLocked)
      pausedFrame = frameCounter2; 
    clearKeys();
  }
  
  private static void pause() {
    redraw = true;
    keepRunning = false;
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
          byte[] arrayOfByte;
          if ((arrayOfByte = loadEntry(b, null)) != null) {
            InputStream inputStream = new ByteArrayInputStream(arrayOfByte);
            releaseEntry(b);
            try {
              
              players[b] = Manager.createPlayer(inputStream, "audio/midi");
              inputStream.close();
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
   * Nothing plays while settings[0] is non-zero. When the same index is already STARTED (state
   * 400), it returns without restarting; otherwise it stops the current player, starts this one
   * and records it in currentPage.
   */
  public static void playSound(int paramInt) {
    System.out.println(new StringBuffer().append("P L A Y ").append(paramInt).toString());
    try {
      if (settings[0] != 0)
        return; 
      if (players == null)
        return; 
      new String(new StringBuffer().append("ON: ").append(paramInt).toString());
      if (players[paramInt] == null) {
        new String(new StringBuffer().append("RET: ").append(paramInt)
            .toString());
        return;
      } 
      if (paramInt < 0 || paramInt >= 6)
        return; 
      new String(new StringBuffer().append("VALID: ").append(paramInt)
          .toString());
      if (currentPage >= 0 && currentPage < 6) {
        try {
          if (players[currentPage] != null &&
            players[currentPage].getState() == 400 && currentPage == paramInt)
            return; 
        } catch (Exception exception) {}
        new String(new StringBuffer().append("STOP: ").append(currentPage)
            .toString());
        stopSound();
        new String(new StringBuffer().append("STOPPED: ").append(currentPage)
            .toString());
      }
        try {
          new String(new StringBuffer().append("PREF?: ").append(paramInt)
              .toString());
          players[paramInt].start();
          currentPage = paramInt;
          new String(new StringBuffer().append("S: ").append(paramInt)
              .toString());
        } catch (Exception exception) {
          new String(new StringBuffer().append("ERR: ")
              .append(exception.getMessage()).toString());
        } 
      
    } catch (Exception exception2) {
      exception2.printStackTrace();
    } 
  }
  
  /**
   * Stops the player in currentPage and sets it to -1; it does nothing when no player is recorded.
   */
  public static void stopSound() {
    System.out.println(new StringBuffer().append("S T O P ").append(currentPage).toString());
    if (players != null)
      try {
        if (currentPage < 0)
          return; 
        if (players[currentPage] == null)
          return; 
        System.out.println("S T O P");
        players[currentPage].stop();
        currentPage = -1;
      } catch (Exception exception) {
        
    	  
      }  
  }
  
  public static void clearMenus() {
    leftButton = null;
    cursorSprite = null;
  }
  
  /**
   * Called by setMenu to rebuild the two cursor objects from cursorSprite2.
   */
  private static void initMenus() {
    leftButton = new ItemCursor(cursorSprite2, 32, 0);
    cursorSprite = new ItemCursor(cursorSprite2, 33, 0);
    cursorSprite.setAnimation(1, false);
  }
  
  /**
   * Stores the menu arrays by reference, so drawMenu's option changes land in the caller's
   * kickFrames array. A selectedIndex of -1 makes the first draw move onto the first selectable
   * item.
   */
  public static void setMenu(String[] paramArrayOfString, String[][] paramArrayOfString1, int[] paramArrayOfint1, int[] paramArrayOfint2, int paramInt, int[] paramArrayOfint) {
    debugLabels = paramArrayOfString;
    hintTable = paramArrayOfString1;
    kickFrames = paramArrayOfint1;
    bounceFrames = paramArrayOfint2;
    selectedIndex = paramInt;
    activeTiles = paramArrayOfint;
    initMenus();
  }
  
  public static void clearMenuData() {
    debugLabels = null;
    hintTable = (String[][])null;
    kickFrames = null;
    bounceFrames = null;
    activeTiles = null;
  }
  
  /**
   * Returns an item index when an item without options is confirmed, -3 when an item with options
   * is confirmed, -4 when an option changed, -2 for key bit 0x8000, and -1 when nothing happened.
   */
  public static int updateMenu(int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean) {
    return drawMenu(debugLabels, hintTable, kickFrames, bounceFrames, paramInt1, paramInt2, paramInt3, paramInt4, paramBoolean);
  }
  
  /**
   * Keys in 0x404 move the selection back and keys in 0x900 move it forward; redraw is forced when
   * the caller asks.
   */
  private static int drawMenu(String[] paramArrayOfString, String[][] paramArrayOfString1, int[] paramArrayOfint1, int[] paramArrayOfint2, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean) {
    redraw |= paramBoolean;
    byte b2 = 0;
    int b3 = 1;
    if ((keyState & 0x404) != 0) {
      b2 = -1;
    } else if ((keyState & 0x900) != 0) {
      b2 = 1;
    } 
    // The move also runs with no key pressed when the selection sits on activeTiles[0], stepping
    // forward off it.
    if (b2 != 0 || selectedIndex == -1 || (activeTiles != null && activeTiles[0] == selectedIndex)) {
      redraw = true;
      if (selectedIndex == -1)
        selectedIndex = 0; 
      if (b2 == 0)
        b2 = 1; 
      // move the selection, wrapping around and skipping entries listed in activeTiles
      while (b3 != 0) {
        selectedIndex += b2;
        if (selectedIndex == -1) {
          selectedIndex = paramArrayOfString.length - 1;
        } else if (selectedIndex == paramArrayOfString.length) {
          selectedIndex = 0;
        } 
        b3 = 0;
        if (activeTiles != null)
          for (int b = 0; b < activeTiles.length; b++) {
            b3 = (activeTiles[b] == selectedIndex) ? 1 : 0;
            if (b3 != 0)
              break; 
          }  
      } 
    } 
    int j = -1;
    // Keys in 0x3050 cycle the selected item's option, backward for bits in 0x1010, and wrap at
    // both ends; 3 options at index 0 going back give 2.
    if ((keyState & 0x3050) != 0 && 
      !isSubmenuEmpty(paramArrayOfString1)) {
      paramArrayOfint1[selectedIndex] = paramArrayOfint1[selectedIndex] + (((keyState & 0x1010) != 0) ? -1 : 1);
      if (paramArrayOfint1[selectedIndex] < 0) {
        paramArrayOfint1[selectedIndex] = paramArrayOfString1[selectedIndex].length - 1;
      } else if (paramArrayOfint1[selectedIndex] >= paramArrayOfString1[selectedIndex].length) {
        paramArrayOfint1[selectedIndex] = 0;
      } 
      j = -4;
    } else if ((keyState & 0x14020) != 0) {
      if (isSubmenuEmpty(paramArrayOfString1)) {
        j = selectedIndex;
      } else {
        j = -3;
      } 
    } else if ((keyState & 0x8000) != 0) {
      j = -2;
    } 
    int i = paramArrayOfString.length;
    // With y -1 the list is centred: height = gap × (n-1) + 22 × n, centred in 320 and shifted
    // down 36. Example: 3 items with gap 30 give 126, (320-126)>>1 = 97, so y starts at 133.
    if (paramInt2 == -1)
      paramInt2 = (320 - (paramInt3 * (i - 1) + 22 * i) >> 1) + 36; 
    for (int b1 = 0; b1 < i; b1++) {
      String[] arrayOfString = null;
      // Items past the end of the option table are drawn with null options.
      if (b1 < paramArrayOfString1.length)
        arrayOfString = paramArrayOfString1[b1]; 
      drawMenuItem(paramArrayOfString[b1], arrayOfString, paramInt1, paramInt2, paramInt4, paramArrayOfint2[b1], paramArrayOfint1[b1], (selectedIndex == b1), (indexInArray(activeTiles, b1) >= 0));
      paramInt2 += paramInt3;
    } 
    return j;
  }
  
  private static int indexInArray(int[] paramArrayOfint, int paramInt) {
    if (paramArrayOfint == null)
      return -1; 
    for (int b = 0; b < paramArrayOfint.length; b++) {
      if (paramArrayOfint[b] == paramInt)
        return b; 
    } 
    return -1;
  }
  
  /**
   * True when the selected item has no option list: past the table, null, or empty.
   */
  private static boolean isSubmenuEmpty(String[][] paramArrayOfString) {
    if (selectedIndex < paramArrayOfString.length) {
      if (paramArrayOfString[selectedIndex] == null)
        return true; 
      if (paramArrayOfString[selectedIndex].length == 0)
        return true; 
      return false;
    } 
    return true;
  }
}
