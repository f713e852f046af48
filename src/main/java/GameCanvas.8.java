import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas
  extends Canvas
  implements Constants, Callback, Runnable
{
  private static Sprite font;
  public static Sprite[] sprites;
  private static Image backgroundImage2;
  private static Image backgroundImage;
  private static boolean needsRedraw2;
  private static boolean actionPending;
  private static short keyCode;
  private static int[] highlightBounds;
  private static boolean needsRedraw;
  static byte[] saveData;
  private static int[] levelOffsets;
  public static int anchorIndex;
  public static int cursor2;
  private static Graphics screenGraphics;
  private static boolean fullRedraw;
  private static Sprite backSprite;
  private static int[] blockOffsets;
  private static long frameCounter;
  private static int currentPage;
  private static int displayOffset;
  private static int scrollPos;
  private static Graphics offscreenGraphics;
  private static int[][] activeLayouts;
  private static byte[] collision;
  private static int mapWidth;
  private static int mapHeight;
  private static Graphics backBufferGraphics2;
  private static Graphics backBuffer = null;
  public static Entity primaryEntity;
  public static Entity secondaryEntity;
  private static short[] shortBuffer;
  public static boolean running;
  private static String statusText;
  public static int[][] grid;
  public static int[] stats;
  public static long timestamp;
  public static int currentLevel;
  private static int menuCursor;
  private static String[][] textTable;
  private static boolean showCharacter;
  private static boolean showUpArrow;
  private static boolean inSettings;
  private static int visibleCount;
  private static int pageSize;
  private static boolean loaded;
  private static int[] counters;
  
  public static void setCollision(int paramInt1, int paramInt2, int paramInt3)
  {
    // Coordinates outside the map are ignored silently, with no error.
    if ((paramInt1 >= 0) && (paramInt2 >= 0) && (paramInt1 < mapWidth) && (paramInt2 < mapHeight)) {
      // Cells are stored row-major, mapWidth per row. The value is truncated to a byte.
      collision[(paramInt1 + paramInt2 * mapWidth)] = ((byte)paramInt3);
    }
  }
  
  // Loads the 256-entry sine table from resource "/14".
  private static void initTables()
  {
    openResource("/14");
    seekToOffset(0);
    optionValues = new int[256];
    for (int i = 0; i < 256; i++) {
      optionValues[i] = readNextInt();
    }
    releaseStream();
  }
  
  public static int sin(int paramInt)
  {
    // Negative angles are wrapped by whole turns. A large negative value loops once per 360
    // degrees.
    while (paramInt < 0) {
      paramInt += 360;
    }
    // The angle in degrees is scaled to the 256-entry table. 90 gives 90*256/360 = 64 and 359
    // gives 255, so the index stays in 0 to 255. The % is applied before the shift.
    return optionValues[(paramInt % 360 << 8) / 360];
  }
  
  public static int cos(int paramInt)
  {
    // 90 - angle is often negative; sin wraps it.
    return sin(90 - paramInt);
  }
  
  public static int randomInt(int paramInt1, int paramInt2)
  {
    if (paramInt2 != 0)
    {
      int i = 0;
      int j;
      // The result is taken modulo paramInt2, so a positive bound gives 0 to paramInt2 - 1. A zero
      // bound returns 0 instead of dividing by zero.
      return i + ((j = random.nextInt()) < 0 ? -j : j) % (paramInt2 - i);
    }
    return paramInt2;
  }
  
  private static Random random;
  private static int[] optionValues;
  public static int screenId;
  private static boolean soundEnabled;
  public static int displayMode;
  
  // Approximates sqrt(x*x + y*y) without a square root.
  public static int approxDistance(int paramInt1, int paramInt2)
  {
    if (paramInt1 == 0 && paramInt2 == 0) {
      return 0;
    }
    paramInt1 = paramInt1 < 0 ? -paramInt1 : paramInt1;
    paramInt2 = paramInt2 < 0 ? -paramInt2 : paramInt2;
    int i;
    // This computes max + min - min/2 - min/4 + min/8, about max + 0.375*min. For (3, 4) it gives
    // 7 - 1 - 0 + 0 = 6 against a true 5. For (100, 100) it gives 200 - 50 - 25 + 12 = 137 against
    // 141.
    return paramInt1 + paramInt2 - ((i = paramInt1 > paramInt2 ? paramInt2 : paramInt1) >> 1) - (i >> 2) + (i >> 3);
  }
  
  private static Sprite loadSprite(int paramInt)
  {
    Sprite localSprite;
    (localSprite = new Sprite()).load(readRecord(paramInt), 0);
    return localSprite;
  }
  
  public static Sprite getSprite(int paramInt)
  {
    return sprites[paramInt];
  }
  
  private static byte[][] stringBlocks;
  private static short[][] stringOffsets;
  
  // A string block starts with the string count and a table of relative offsets (little-endian ints).
  private static void loadStrings(int paramInt)
  {
    openResource("/12");
    stringBlocks[paramInt] = readRecord(paramInt);
    releaseStream();
    byte[] arrayOfByte = stringBlocks[paramInt];
    int k = (arrayOfByte[3] & 0xFF) << 24 | (arrayOfByte[2] & 0xFF) << 16 | (arrayOfByte[1] & 0xFF) << 8 | arrayOfByte[0] & 0xFF;
    // There is one more offset than strings, so string m always spans offsets[m] to offsets[m+1].
    stringOffsets[paramInt] = new short[k + 1];
    int i = 4;
    // String data begins right after the count and the k four-byte entries. For k = 3 the table
    // covers bytes 4-15 and data starts at byte 16.
    int j = 4 + (k << 2);
    stringOffsets[paramInt][0] = ((short)j);
    for (int m = 0; m < k; m++) {
      // The table values are end positions relative to the data start, so entry m+1 closes string
      // m. With k = 2 and values 5 and 9, the offsets are 12, 17 and 21: string 0 is bytes 12-16
      // and string 1 is bytes 17-20.
      stringOffsets[paramInt][(m + 1)] = ((short)(j + ((arrayOfByte[(i + 3)] & 0xFF) << 24 | (arrayOfByte[(i + 2)] & 0xFF) << 16 | (arrayOfByte[(i + 1)] & 0xFF) << 8 | arrayOfByte[i] & 0xFF)));
      i += 4;
    }
  }
  
  static String getString(int paramInt1, int paramInt2)
  {
    // A negative index, or a decoding failure caught below, yields "".
    if ((paramInt2 >= 0) && (paramInt2 < stringOffsets[paramInt1].length))
    {
      int i;
      // A zero-length span returns "" without decoding. The block must already have been loaded by
      // loadStrings.
      if ((i = (stringOffsets[paramInt1][(paramInt2 + 1)] & 0xFFFF) - (stringOffsets[paramInt1][paramInt2] & 0xFFFF)) == 0) {
        return "";
      }
      String str;
      try
      {
        return str = new String(stringBlocks[paramInt1], stringOffsets[paramInt1][paramInt2], i, "UTF-8");
      }
      catch (Exception localException) {}
    }
    return "";
  }
  
  static int writeByte(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    paramArrayOfByte[(paramInt1++)] = ((byte)paramInt2);
    return paramInt1;
  }
  
  /**
   * Writes are little-endian, low byte first. The return value is the next free position, so calls
   * can be chained.
   */
  static int writeShort(byte[] paramArrayOfByte, int paramInt, short paramShort)
  {
    paramArrayOfByte[(paramInt++)] = ((byte)paramShort);
    paramArrayOfByte[(paramInt++)] = ((byte)(paramShort >>> 8));
    return paramInt;
  }
  
  /**
   * 0x01020304 is written as 04 03 02 01.
   */
  static int writeInt(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    paramArrayOfByte[(paramInt1++)] = ((byte)paramInt2);
    paramArrayOfByte[(paramInt1++)] = ((byte)(paramInt2 >>> 8));
    paramArrayOfByte[(paramInt1++)] = ((byte)(paramInt2 >>> 16));
    paramArrayOfByte[(paramInt1++)] = ((byte)(paramInt2 >>> 24));
    return paramInt1;
  }
  
  static byte readByte(byte[] paramArrayOfByte, int paramInt)
  {
    return paramArrayOfByte[paramInt];
  }
  
  static short readShort(byte[] paramArrayOfByte, int paramInt)
  {
    // The short is signed, so a stored 0xFFFF reads back as -1.
    return (short)((paramArrayOfByte[(paramInt++)] & 0xFF) | (paramArrayOfByte[paramInt] & 0xFF) << 8);
  }
  
  static int readInt(byte[] paramArrayOfByte, int paramInt)
  {
    int i;
    return (i = 0 | paramArrayOfByte[(paramInt++)] & 0xFF | (paramArrayOfByte[(paramInt++)] & 0xFF) << 8 | (paramArrayOfByte[(paramInt++)] & 0xFF) << 16) | (paramArrayOfByte[paramInt] & 0xFF) << 24;
  }
  
  private static String getMenuText(int paramInt1, int paramInt2)
  {
    // Layout entries are string ids in block 0, not text.
    return getString(0, activeLayouts[paramInt1][paramInt2]);
  }
  
  private static void drawSplash(int paramInt)
  {
    screenGraphics.setClip(0, 0, 240, 320);
    screenGraphics.setColor(0);
    fillMirroredRect(screenGraphics, 0, 0, 320, 240);
    // A non-zero mode or these screens leave only the black fill.
    if ((paramInt != 0) || (screenId == 12) || (screenId == 13) || (screenId == 14) || (screenId == 4)) {
      return;
    }
    // Sprites are loaded lazily on the first splash that needs them.
    if (backSprite == null) {
      loadSprites();
    }
    if (showCharacter)
    {
      if (screenId == 23)
      {
        backSprite.drawFrame(backBufferGraphics2, 0, 120, 120, 0, 0, 0);
      }
      else
      {
        backSprite.drawFrame(backBufferGraphics2, 0, 120, 120, 0, 0, 0);
        sprites[1].drawFrame(backBufferGraphics2, 0, 160, 5, 0, 0, 0);
      }
      // The flag is one-shot: the frames are drawn only on the first call after it is set.
      showCharacter = false;
    }
    backBuffer.drawImage(backgroundImage2, 0, 0, 0);
  }
  
  // Layouts 0 to 5 only decide whether the list is paged; layout 999 draws the side arrows.
  private static void drawMenuButtons(int paramInt1, int paramInt2, int paramInt3)
  {
    if ((paramInt1 == 0) || (paramInt1 == 1) || (paramInt1 == 2) || (paramInt1 == 3) || (paramInt1 == 4) || (paramInt1 == 5))
    {
      int i = activeLayouts[paramInt1].length;
      if ((paramInt1 != 0) && (paramInt1 != 3))
      {
        // Only layouts 0 and 3 are paged by pageSize. The other listed layouts show every entry.
        firstRun = false;
      }
      else
      {
        firstRun = true;
        if (i > pageSize) {
          return;
        }
      }
      return;
    }
    if (paramInt1 == 999)
    {
      screenGraphics.setClip(0, 0, 240, 320);
      // The highlighted arrow frames (11 and 9) follow the previous pointer position over each
      // side box.
      if (isPrevPointerInside(8, 80, 55, 80)) {
        sprites[30].drawFrame(screenGraphics, 11, 23, 120, 0, 0, 0);
      } else {
        sprites[30].drawFrame(screenGraphics, 10, 23, 120, 0, 0, 0);
      }
      if (isPrevPointerInside(257, 80, 55, 80))
      {
        sprites[30].drawFrame(screenGraphics, 9, 297, 120, 0, 0, 0);
        return;
      }
      sprites[30].drawFrame(screenGraphics, 8, 297, 120, 0, 0, 0);
    }
  }
  
  private static void drawMenu(int paramInt1, int paramInt2, int paramInt3)
  {
    // Buttons run first because they set firstRun, which decides paging in drawMenuItems.
    drawMenuButtons(paramInt1, paramInt3, 0);
    drawMenuItems(paramInt1, 160, paramInt3);
  }
  
  private static void showMenu(int paramInt1, int paramInt2, int paramInt3)
  {
    // This only sets the paging flag for the layout. No entries are drawn.
    drawMenuButtons(paramInt1, paramInt3, 0);
  }
  
  private static int scrollOffset;
  private static boolean firstRun;
  
  // Draws the entries of a menu layout and handles pointer hover and taps on them.
  private static void drawMenuItems(int paramInt1, int paramInt2, int paramInt3)
  {
    int i = paramInt3 - 1;
    if (paramInt1 == 2)
    {
      // The page ends at the next page's first level, or at the level count if that comes first.
      int m = counters[currentLevel] - 1 < levelOffsets[(currentPage + 1)] ? counters[currentLevel] : levelOffsets[(currentPage + 1)];
      int k = 0;
      showUpArrow = false;
      inSettings = false;
      // Rows are 41 px apart. Rows before the visible window move i up by one row so the first
      // visible row lands at the top.
      for (int n = 0; n < m - levelOffsets[currentPage]; n++)
      {
        if ((cursor2 < visibleCount) && (cursor2 - n > visibleCount - 1))
        {
          i -= 41;
        }
        else if ((cursor2 >= visibleCount) && (n <= scrollOffset))
        {
          i -= 41;
        }
        else if ((fullRedraw) && (n == scrollOffset) && (scrollOffset == 0) && (cursor2 == visibleCount - 1))
        {
          i -= 41;
        }
        else
        {
          k++;
          if (k <= visibleCount)
          {
            int i1 = i + n * 41;
            // Each arrow is drawn at most once per pass. The up arrow shows when the cursor is not
            // on the first row, the down arrow when it is not on the last.
            if ((!showUpArrow) && (cursor2 != 0))
            {
              sprites[30].drawFrame(screenGraphics, 14, 160, 75, 0, 0, 0);
              showUpArrow = true;
            }
            if ((!inSettings) && (cursor2 < m - levelOffsets[currentPage] - 1))
            {
              sprites[30].drawFrame(screenGraphics, 16, 160, 217, 0, 0, 0);
              inSettings = true;
            }
            sprites[30].drawFrameAligned(screenGraphics, cursor2 == n ? 19 : 18, 160, i1 + 12, 0, 0, 0, 3);
            
            // The label is text 0 of layout 2 plus the 1-based level number across pages.
            String str = getMenuText(2, 0) + " " + (n + levelOffsets[currentPage] + 1);
            font.setStyle(7);
            font.drawString(screenGraphics, str, 160, i1 + 6 + 7, 3);
            if ((isPrevPointerInside(84, i1 - 7, 152, 40)) && (cursor2 != n))
            {
              new StringBuffer().append("s_menuPos =  ").append(cursor2);
              new StringBuffer().append("i =  ").append(n);
              // fullRedraw records the direction of a hover move: true when the cursor moves up.
              if (n < cursor2)
              {
                fullRedraw = true;
              }
              else if (n > cursor2)
              {
                fullRedraw = false;
              }
              // A hover under the previous pointer position moves the cursor. A tap inside the row
              // sends action 32.
              cursor2 = n;
              needsRedraw2 = true;
            }
            if (isPointerInside(84, i1 - 7, 152, 40))
            {
              sprites[30].drawFrameAligned(screenGraphics, 18, 160, i1 + 12, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 18, 160, i1 + 12, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 19, 160, i1 + 12, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 19, 160, i1 + 12, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 18, 160, i1 + 12, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 18, 160, i1 + 12, 0, 0, 0, 3);
              handleTouchAction(32);
            }
          }
        }
      }
      // The up arrow area sends action 4 and the down arrow area sends 256, but only when that
      // arrow was drawn this pass.
      if ((showUpArrow) && (isPointerInside(122, 50, 76, 32)))
      {
        fullRedraw = false;
        sprites[30].drawFrame(screenGraphics, 15, 160, 74, 0, 0, 0);
        handleTouchAction(4);
      }
      if ((inSettings) && (isPointerInside(122, 202, 76, 42)))
      {
        fullRedraw = false;
        sprites[30].drawFrame(screenGraphics, 17, 160, 217, 0, 0, 0);
        handleTouchAction(256);
      }
    }
    else
    {
      if (paramInt1 == 5)
      {
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 75, 320, 120);
      }
      if ((menuCursor == 8) && (!actionPending))
      {
        font.setStyle(1);
        font.drawString(screenGraphics, getString(0, 4), 160, i - 49, 17);
        
        font.setStyle(0);
      }
      int k = 0;
      int i1;
      // In paged mode only pageSize rows from scrollOffset are shown. Otherwise all rows are shown
      // and scrollOffset is reset to 0.
      if ((firstRun ? 1 : 0) != 0) {
        i1 = scrollOffset + pageSize;
      } else {
        i1 = activeLayouts[paramInt1].length;scrollOffset = 0;
      }
      for (int i2 = scrollOffset; (i2 < activeLayouts[paramInt1].length) && (i2 < i1); i2++)
      {
        // Layouts 0 and 3 skip ids 46 and 107 unless KeyState reports them shown. k counts only
        // drawn rows, so skipped ids leave no gap.
        if (((paramInt1 != 0) && (paramInt1 != 3)) || (((KeyState.isFirstExtraShown()) || (activeLayouts[paramInt1][i2] != 46)) && ((KeyState.isSecondExtraShown()) || (activeLayouts[paramInt1][i2] != 107))))
        {
          // Rows are 33 px apart, counted by drawn rows rather than entry index.
          int j = i + k * 33;
          if ((i2 == scrollOffset) && (cursor2 != 0) && ((paramInt1 == 0) || (paramInt1 == 3) || (paramInt1 == 2) || (paramInt1 == 6) || (paramInt1 == 7)))
          {
            sprites[30].drawFrame(screenGraphics, 14, 160, j - 14, 0, 0, 0);
            if (isPointerInside(122, j - 7 - 2 - 32, 76, 32))
            {
              sprites[30].drawFrame(screenGraphics, 15, 160, j - 14, 0, 0, 0);
              handleTouchAction(4);
            }
          }
          else if (((i2 + 1 >= activeLayouts[paramInt1].length) || (i2 + 1 >= i1) || (k + 1 > pageSize)) && (cursor2 < activeLayouts[paramInt1].length - 1) && ((paramInt1 == 0) || (paramInt1 == 3) || (paramInt1 == 2) || (paramInt1 == 6) || (paramInt1 == 7)) && ((paramInt1 != 4) || (cursor2 != (currentLevel == 2 ? 2 : 1))))
          {
            sprites[30].drawFrame(screenGraphics, 16, 160, j + 31 + 15, 0, 0, 0);
            if (isPointerInside(122, j - 7 + 31 + 2, 76, 32))
            {
              sprites[30].drawFrame(screenGraphics, 17, 160, j + 31 + 15, 0, 0, 0);
              handleTouchAction(256);
            }
          }
          String str1 = getMenuText(paramInt1, i2);
          font.setStyle(7);
          if ((paramInt1 == 0) || (paramInt1 == 3)) {
            if (((KeyState.isFirstExtraShown()) && (activeLayouts[paramInt1][i2] == 46)) || ((KeyState.isSecondExtraShown()) && (activeLayouts[paramInt1][i2] == 107))) {
              font.setStyle(cursor2 == i2 ? 5 : 1);
            }
          }
          if (activeLayouts[paramInt1][i2] == 24)
          {
            // Entry 24 appends the current value string. On screen 14 it sits 10 px higher, and
            // its hit box below moves with it.
            if (screenId == 14)
            {
              sprites[30].drawFrameAligned(screenGraphics, cursor2 == i2 ? 19 : 18, 160, j + 6 - 25, 0, 0, 0, 3);
              
              font.drawString(screenGraphics, str1 + ": " + getString(0, displayOffset), 160, j + 6 - 25, 3);
            }
            else
            {
              sprites[30].drawFrameAligned(screenGraphics, cursor2 == i2 ? 19 : 18, 160, j + 6 - 15, 0, 0, 0, 3);
              
              font.drawString(screenGraphics, str1 + ": " + getString(0, displayOffset), 160, j + 6 - 15, 3);
            }
          }
          else if (paramInt1 == 4)
          {
            int i3 = font.getStyle();
            // In layout 4, entry 2 is greyed while saveData[15] is below 16. It is not drawn and
            // cannot be selected while currentLevel is below 2.
            if ((i2 == 2) && (saveData[15] < 16) && (paramInt1 == 4)) {
              font.setStyle(8);
            }
            if ((i2 != 2) || (currentLevel >= 2) || (paramInt1 != 4))
            {
              // Layout 4 spaces rows 38 px by entry index, so its hit boxes below use the same
              // spacing.
              sprites[30].drawFrameAligned(screenGraphics, 18, 160, i + i2 * 38 + 6 - 15, 0, 0, 0, 3);
              if (cursor2 == i2) {
                sprites[30].drawFrameAligned(screenGraphics, 19, 160, i + i2 * 38 + 6 - 15, 0, 0, 0, 3);
              }
            }
            if ((i2 != 2) || (currentLevel >= 2) || (paramInt1 != 4)) {
              font.drawString(screenGraphics, str1, 160, i + i2 * 38 + 6 - 15, 3);
            }
            // The style is restored so the greyed style does not leak into later rows.
            font.setStyle(i3);
          }
          else
          {
            if (paramInt1 != 5)
            {
              if (paramInt1 == 1) {
                j -= 30;
              }
              if (paramInt1 == 8) {
                j += 5;
              }
              if (paramInt1 == 8) {
                sprites[30].drawFrameAligned(screenGraphics, cursor2 == i2 ? 19 : 18, 160, j + 7, 0, 0, 0, 3);
              } else {
                sprites[30].drawFrameAligned(screenGraphics, cursor2 == i2 ? 19 : 18, 160, j + 12, 0, 0, 0, 3);
              }
              if (paramInt1 == 8) {
                font.drawString(screenGraphics, str1, 160, j + 6, 3);
              } else {
                font.drawString(screenGraphics, str1, 160, j + 6 + 5, 3);
              }
            }
            else
            {
              sprites[30].drawFrameAligned(screenGraphics, cursor2 == i2 ? 21 : 20, 160, j, 0, 0, 0, 3);
              if (cursor2 == i2) {
                sprites[26].drawFrameAligned(screenGraphics, 18, 75, j, 0, 0, 0, 3);
              }
              font.drawString(screenGraphics, str1, 160, j - 2, 3);
            }
            if ((KeyState.isFirstExtraShown()) && (activeLayouts[paramInt1][i2] == 46))
            {
              // This records the y of entry 46 and whether it is selected, for use outside this
              // pass.
              highlightBounds[0] = (j + 6);
              if (cursor2 == i2) {
                highlightBounds[2] = 1;
              } else {
                highlightBounds[2] = 0;
              }
            }
          }
          k++;
          // Layouts 0 and 3 stop after a full page of drawn rows.
          if (((paramInt1 == 0) || (paramInt1 == 3)) && (k >= pageSize)) {
            break;
          }
          if ((firstRun ? 1 : 0) != 0) {
            k %= pageSize;
          }
          if (paramInt1 != 5)
          {
            if (activeLayouts[paramInt1][i2] == 24)
            {
              if (screenId == 14)
              {
                if ((isPrevPointerInside(84, j - 37, 152, 42)) && (cursor2 != i2))
                {
                  cursor2 = i2;
                  needsRedraw2 = true;
                }
                if (isPointerInside(84, j - 37, 152, 42)) {
                  handleTouchAction(32);
                }
              }
              else
              {
                if ((isPrevPointerInside(84, j - 27, 152, 42)) && (cursor2 != i2))
                {
                  cursor2 = i2;
                  needsRedraw2 = true;
                }
                if (isPointerInside(84, j - 27, 152, 42)) {
                  handleTouchAction(32);
                }
              }
            }
            else if (activeLayouts[paramInt1][i2] == 135)
            {
              if ((isPrevPointerInside(84, j - 17, 152, 42)) && (cursor2 != i2))
              {
                cursor2 = i2;
                needsRedraw2 = true;
              }
              if (isPointerInside(84, j - 17, 152, 42)) {
                handleTouchAction(32);
              }
            }
            else if (paramInt1 == 4)
            {
              if ((isPrevPointerInside(84, i + 38 * i2 - 32, 152, 42)) && (cursor2 != i2))
              {
                if ((i2 != 2) || (currentLevel >= 2) || (paramInt1 != 4)) {
                  cursor2 = i2;
                }
                needsRedraw2 = true;
              }
              if ((isPointerInside(84, i + 38 * i2 - 32, 152, 42)) && ((i2 != 2) || (currentLevel >= 2) || (paramInt1 != 4)))
              {
                sprites[30].drawFrameAligned(screenGraphics, 18, 160, i + i2 * 38 + 6 - 15, 0, 0, 0, 3);
                sprites[30].drawFrameAligned(screenGraphics, 18, 160, i + i2 * 38 + 6 - 15, 0, 0, 0, 3);
                sprites[30].drawFrameAligned(screenGraphics, 19, 160, i + i2 * 38 + 6 - 15, 0, 0, 0, 3);
                sprites[30].drawFrameAligned(screenGraphics, 19, 160, i + i2 * 38 + 6 - 15, 0, 0, 0, 3);
                sprites[30].drawFrameAligned(screenGraphics, 18, 160, i + i2 * 38 + 6 - 15, 0, 0, 0, 3);
                sprites[30].drawFrameAligned(screenGraphics, 18, 160, i + i2 * 38 + 6 - 15, 0, 0, 0, 3);
                handleTouchAction(32);
              }
            }
            else
            {
              if ((isPrevPointerInside(84, j - 7, 152, 32)) && (cursor2 != i2))
              {
                cursor2 = i2;
                needsRedraw2 = true;
              }
              if (isPointerInside(84, j - 7, 152, 32))
              {
                if (paramInt1 == 8)
                {
                  sprites[30].drawFrameAligned(screenGraphics, 18, 160, j + 7, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 18, 160, j + 7, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 19, 160, j + 7, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 19, 160, j + 7, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 18, 160, j + 7, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 18, 160, j + 7, 0, 0, 0, 3);
                }
                else
                {
                  sprites[30].drawFrameAligned(screenGraphics, 18, 160, j + 12, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 18, 160, j + 12, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 19, 160, j + 12, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 19, 160, j + 12, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 18, 160, j + 12, 0, 0, 0, 3);
                  sprites[30].drawFrameAligned(screenGraphics, 18, 160, j + 12, 0, 0, 0, 3);
                }
                handleTouchAction(32);
                fullRedraw = false;
              }
            }
          }
          else
          {
            // Layout 5 hit boxes use 43 px spacing by entry index, unlike its drawn rows.
            if ((isPrevPointerInside(84, i + 43 * i2 - 27, 152, 42)) && (cursor2 != i2))
            {
              cursor2 = i2;
              needsRedraw2 = true;
            }
            if (isPointerInside(84, i + 43 * i2 - 27, 152, 42))
            {
              sprites[30].drawFrameAligned(screenGraphics, 20, 160, j, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 20, 160, j, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 21, 160, j, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 21, 160, j, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 20, 160, j, 0, 0, 0, 3);
              sprites[30].drawFrameAligned(screenGraphics, 20, 160, j, 0, 0, 0, 3);
              handleTouchAction(32);
            }
          }
        }
      }
    }
    if ((paramInt1 == 0) || (paramInt1 == 3) || (paramInt1 == 6) || (paramInt1 == 7)) {
      if ((isPrevPointerInside(84, i + 33 * (pageSize - 1) - 7, 152, 32)) && (cursor2 != 4) && (scrollOffset == 0))
      {
        cursor2 = (pageSize - 1);
        needsRedraw2 = true;
      }
      if (isPointerInside(84, i + 33 * (pageSize - 1) - 7, 152, 32))
      {
        sprites[30].drawFrameAligned(screenGraphics, 18, 160, i + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
        sprites[30].drawFrameAligned(screenGraphics, 18, 160, i + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
        sprites[30].drawFrameAligned(screenGraphics, 19, 160, i + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
        sprites[30].drawFrameAligned(screenGraphics, 19, 160, i + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
        sprites[30].drawFrameAligned(screenGraphics, 18, 160, i + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
        sprites[30].drawFrameAligned(screenGraphics, 18, 160, i + 33 * (pageSize - 1) + 12, 0, 0, 0, 3);
        handleTouchAction(32);
      }
    }
    // Layouts 1, 2, 4 and 8 pass string 18 to the dialog. The rest pass null.
    drawDialog((paramInt1 != 1) && (paramInt1 != 2) && (paramInt1 != 8) && (paramInt1 != 4) ? null : getString(0, 18), null);
  }
};
