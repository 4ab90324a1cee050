/*
 * Runs the game's frame loop on a full-screen canvas and hosts the static helpers the game uses
 * while drawing. run repaints about every 70 ms until requestStop. Each paint shows the pause
 * screen, steps the splash loader, or updates and paints the ChessGame, then clears per-frame key
 * state. Key events and taps reach the game through static key fields; taps are mapped to keys by
 * touch areas re-registered each frame. Drawing helpers need the graphics field, which is set only
 * inside paint. Music, random numbers and a 2200-byte save record are kept as shared static state.
 */
package app.game;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import app.chess.ChessGame;
import app.chess.LoadingScreen;
import app.chess.STA;

public class GameCanvas extends FullCanvas implements Runnable {

  /**
   * Small system font set on every paint and used by StringTable.splitLines to measure line
   * widths.
   */
  public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Key pressed since the previous game frame, copied from currentKey each frame, so a press shows
   * here for one frame and noKey follows unless another key arrives.
   */
  public static int lastKey;
  /**
   * Last pressed key; it stays set while the key is held and is reset to noKey only in the paint
   * after a release, or on every pause-screen frame.
   */
  public static int keyCode;
  public static int releasedKey;
  /**
   * Frames since the last key press: keyPressed zeroes it and each game frame adds one.
   */
  public static int frameCount;
  public static int sharedState = 0;
  private static int currentKey;
  private static ChessGame game;
  /**
   * Sentinel for no key, held by every key field between events.
   */
  public static int noKey = 0x0fffffff;
  private static boolean stopRequested;
  private static boolean hidden;
  private static boolean paused;
  private static boolean loading;
  public static Graphics graphics;
  private static Sprite sprite;
  private static Image blankImage;
  private static Image tileImage = null;
  private static int[] tilePixels = null;
  /**
   * Colour and alpha start as opaque black to match the black tile initTiles draws, so a first
   * fill with colour 0 and alpha 0xff reuses that tile without building an RGB image.
   */
  private static int tileColor = 0;
  private static int tileAlpha = 0xff;
  private static MusicPlayer currentMusic;
  private static boolean musicActive;
  public static int musicVolume = 80;
  private static Random random;
  public static boolean sharedFlag = false;
  public static boolean secondaryFlag = false;
  private static byte[] saveData;
  /**
   * Up to 32 touch areas, each row holding priority, key, x, y, width and height; only the first
   * touchCount rows are live.
   */
  private static int[][] touchAreas = new int[32][6];
  private static int touchCount;
  /**
   * Key sent by the last tap, kept so the matching release can be sent; 0 means no tap is pending.
   */
  private static int touchedKey;

  public GameCanvas() {
    game = new ChessGame(this);
    lastKey = noKey;
    keyCode = noKey;
    releasedKey = noKey;
    currentKey = noKey;
    frameCount = 0;
    stopRequested = false;
    random = new Random(System.currentTimeMillis());
    initTiles();
    // Starts paused; hidden is still false here, so setPaused does not resume anything yet.
    setPaused(true);
  }

  /**
   * Returns -2 for any arguments, as do the two methods below.
   */
  public static int unsupportedQuery5(int i, int j, int k, int l, int i1) {
    return -2;
  }

  public static int unsupportedQuery6(int i, int j, int k, int l, int i1, int j1) {
    return -2;
  }

  public static int unsupportedQueryB5(int i, int j, int k, int l, int i1) {
    return -2;
  }

  public static void requestStop() {
    stopRequested = true;
  }

  /**
   * Each pass requests a repaint, then yields until 70 ms after that request, so frames are paced
   * by wall clock rather than by paint duration. Any exception ends the loop, and either way the
   * MIDlet is destroyed afterwards.
   */
  public synchronized void run() {
    try {
      while (!stopRequested) {
        long l = System.currentTimeMillis() + 70;
        repaint();
        while (l > System.currentTimeMillis()) {
          Thread.yield();
        }
      }
    } catch (Exception exception) {
    }
    STA.instance.notifyDestroyed();
  }

  public void showNotify() {
  }

  /**
   * Restarts looping music only when coming back from a hidden state, then clears hidden and lets
   * the game re-enter.
   */
  protected static void onResume() {
    if (hidden) {
      resumeMusic();
    }
    hidden = false;
    if (game != null) {
      game.onEnter();
    }
  }

  /**
   * While hidden, any call resumes at once through onResume, whatever the new paused value is.
   */
  public static void setPaused(boolean paused) {
    GameCanvas.paused = paused;
    if (hidden) {
      onResume();
    }
  }

  /**
   * Only marks the canvas hidden. With paused set, paint then shows the pause screen. showNotify
   * does nothing, so only onResume clears the flag, reached from paint on key -6 or from
   * setPaused.
   */
  public void hideNotify() {
    hidden = true;
  }

  /**
   * Stores the key for the next frame, zeroes frameCount and forwards the key to the game straight
   * away; taps arrive here too through pointerPressed.
   */
  protected void keyPressed(int key) {
    currentKey = key;
    keyCode = key;
    frameCount = 0;
    game.onKeyPressed(key);
  }

  protected void keyReleased(int key) {
    releasedKey = key;
    game.onKeyReleased(key);
  }

  public static void addTouchArea(int key, int x, int y, int w, int h) {
    addKeyTouchArea(0, key, x, y, w, h);
  }

  /**
   * Ignores the area once 32 are registered; since paint resets the count, areas must be added
   * again every frame.
   */
  public static void addKeyTouchArea(int priority, int key, int x, int y, int w, int h) {
    if (touchCount < touchAreas.length) {
      int[] area = touchAreas[touchCount++];
      area[0] = priority;
      area[1] = key;
      area[2] = x;
      area[3] = y;
      area[4] = w;
      area[5] = h;
    }
  }

  /**
   * Picks the containing area with the highest priority; on equal priority the later-added one
   * wins because of >=. Right and bottom edges are exclusive: an area at x 10 with width 20 covers
   * 10 to 29. A priority 1 area overlapping a priority 0 area takes every tap in the overlap.
   */
  protected void pointerPressed(int x, int y) {
    int[] hit = null;
    for (int i = 0; i < touchCount; i++) {
      int[] area = touchAreas[i];
      if (x >= area[2] && x < area[2] + area[4] && y >= area[3] && y < area[3] + area[5]
          && (hit == null || area[0] >= hit[0])) {
        hit = area;
      }
    }
    if (hit != null) {
      touchedKey = hit[1];
      keyPressed(touchedKey);
    }
  }

  /**
   * Releases only the key the tap pressed, wherever the pointer is lifted.
   */
  protected void pointerReleased(int x, int y) {
    if (touchedKey != 0) {
      keyReleased(touchedKey);
      touchedKey = 0;
    }
  }

  public void paint(Graphics graphics) {
    GameCanvas.graphics = graphics;
    // Areas are rebuilt while this frame draws, so taps between paints hit the areas of the latest
    // painted frame.
    touchCount = 0;
    // The shared sprite is made on the first paint; drawMirrored and drawFlipped need it, so they
    // only work after that.
    if (sprite == null) {
      blankImage = Image.createImage(10, 10);
      sprite = new Sprite(blankImage);
    }
    GameCanvas.graphics.setClip(0, 0, 240, 320);
    GameCanvas.graphics.setFont(font);
    // On the pause screen only key -6 leaves, and all key state is dropped each frame so no press
    // leaks into the game.
    if (hidden && paused) {
      LoadingScreen.drawPaused();
      if (currentKey == -6) {
        onResume();
      }
      currentKey = noKey;
      releasedKey = noKey;
      keyCode = noKey;
      return;
    }
    if (loading) {
      lastKey = currentKey;
      currentKey = noKey;
      game.onExit();
      frameCount++;
      if (releasedKey != noKey) {
        releasedKey = noKey;
        keyCode = noKey;
      }
      return;
    } else if (LoadingScreen.loadState < 0) {
      game.update();
      lastKey = currentKey;
      currentKey = noKey;
      game.paint(GameCanvas.graphics);
      frameCount++;
      // keyCode is cleared only after a release, so a held key stays in keyCode across frames.
      if (releasedKey != noKey) {
        releasedKey = noKey;
        keyCode = noKey;
      }
    } else {
      try {
        // loadSplash is called each frame until loading ends; errors are logged with the current
        // loadState and the frame still ends.
        LoadingScreen.loadSplash();
      } catch (Exception exception) {
        Logger.logMessage((new StringBuffer()).append("Loading Err @ ")
            .append(LoadingScreen.loadState)
            .toString());
        Logger.logException(exception);
      }
      currentKey = noKey;
    }
    // Because graphics is dropped here, the static drawing helpers may only be called while paint
    // is running.
    GameCanvas.graphics = null;
  }

  /**
   * Fills the whole 240 by 320 screen; like the other helpers it needs graphics set by paint.
   */
  public static void fillScreen(int color) {
    graphics.setColor(color);
    graphics.fillRect(0, 0, 240, 320);
  }

  /**
   * Draws the w by h region of image starting at (imageX, imageY) at screen position (clipX,
   * clipY), shifting the whole image so that region lands under the clip. For example, imageX 20
   * and clipX 50 draw the image at x 30, so image column 20 appears at 50. The clip is reset to
   * the full screen afterwards.
   */
  public static void drawClipped(Image image, int clipX, int clipY, int imageX, int imageY, int w, int h) {
    graphics.setClip(clipX, clipY, w, h);
    graphics.drawImage(image, clipX - imageX, clipY - imageY, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, 240, 320);
  }

  public static void drawMirrored(Image image, int x, int y, int anchor) {
    int w = image.getWidth();
    int h = image.getHeight();
    int dx = x;
    int dy = y;
    sprite.setImage(image, w, h);
    // Sprite has no anchors, so the anchor is turned into a top-left position: with x 100 and
    // width 20, HCENTER gives dx 90 and RIGHT gives 80, while LEFT or no horizontal bit keeps x.
    switch (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) {
      case Graphics.HCENTER:
        dx = x - (w >> 1);
        break;

      case Graphics.RIGHT:
        dx = x - w;
        break;
    }
    switch (anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) {
      case Graphics.VCENTER:
        dy = y - (h >> 1);
        break;

      case Graphics.BOTTOM:
        dy = y - h;
        break;
    }
    // mirrors the image horizontally
    sprite.setTransform(Sprite.TRANS_MIRROR);
    sprite.setPosition(dx, dy);
    sprite.paint(graphics);
    // Puts back the blank image and identity transform, so the sprite keeps no reference to the
    // drawn image and the next call starts untransformed.
    sprite.setImage(blankImage, 10, 10);
    sprite.setTransform(Sprite.TRANS_NONE);
  }

  /**
   * Same anchor handling as drawMirrored, with a vertical flip in place of the horizontal mirror.
   */
  public static void drawFlipped(Image image, int x, int y, int anchor) {
    int w = image.getWidth();
    int h = image.getHeight();
    int dx = x;
    int dy = y;
    sprite.setImage(image, w, h);
    switch (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) {
      case Graphics.HCENTER:
        dx = x - (w >> 1);
        break;

      case Graphics.RIGHT:
        dx = x - w;
        break;
    }
    switch (anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) {
      case Graphics.VCENTER:
        dy = y - (h >> 1);
        break;

      case Graphics.BOTTOM:
        dy = y - h;
        break;
    }
    // flips the image vertically
    sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
    sprite.setPosition(dx, dy);
    sprite.paint(graphics);
    sprite.setImage(blankImage, 10, 10);
    sprite.setTransform(Sprite.TRANS_NONE);
  }

  /**
   * Allocates the 30 by 30 pixel buffer and an opaque black starting tile; it runs from the
   * constructor, and fillTiledRect depends on both.
   */
  private void initTiles() {
    int w = 30;
    int h = 30;
    if (tilePixels == null) {
      tilePixels = new int[w * h];
    }

    if (tileImage == null) {
      tileImage = Image.createImage(w, h);
      tileImage.getGraphics().setColor(0);
      tileImage.getGraphics().fillRect(0, 0, w, h);
    }
  }

  /**
   * Covers the clip rectangle with copies of a 30 by 30 single-colour ARGB tile, drawn from the
   * clip origin, with the clip cutting off the overhang at the right and bottom.
   */
  public static void fillTiledRect(int clipX, int clipY, int clipW, int clipH, int color, int alpha) {
    // The tile is rebuilt only when colour or alpha changes. Each pixel is colour OR alpha shifted
    // into the top byte, so colour 0x336699 with alpha 0x80 gives 0x80336699; any bits colour has
    // above 24 are OR-ed in too.
    if (tileColor != color || tileAlpha != alpha) {
      tileColor = color;
      tileAlpha = alpha;
      for (int i = 0; i < tilePixels.length; i++) {
        tilePixels[i] = tileColor | (alpha << 24);
      }

      try {
        tileImage = Image.createRGBImage(tilePixels, 30, 30, true);
      } catch (Exception exception) {
        Logger.logMessage((new StringBuffer()).append("create rgb img error : ")
            .append(exception.getMessage())
            .toString());
      }
    }
    graphics.setClip(clipX, clipY, clipW, clipH);
    int i = clipW / 30;
    if (i % 30 != 0) {
      i++;
    }
    int j = clipH / 30;
    if (j % 30 != 0) {
      j++;
    }
    // At least one tile is drawn in each direction, even for a zero or negative size.
    if (i <= 0) {
      i = 1;
    }
    if (j <= 0) {
      j = 1;
    }
    for (int k = 0; k < i; k++) {
      for (int l = 0; l < j; l++) {
        graphics.drawImage(tileImage, clipX + k * 30, clipY + l * 30, Graphics.TOP | Graphics.LEFT);
      }
    }

    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * Does nothing at volume 0. Otherwise it stops whatever is playing and records the player and
   * the active flag only if prepare and start both succeed; failures are swallowed and leave no
   * music set.
   */
  public static void playLoopingMusic(MusicPlayer musicPlayer) {
    if (musicVolume == 0) {
      return;
    }
    stopMusic();
    try {
      if (musicPlayer == null) {
        return;
      }
      if (musicPlayer.prepare() && musicPlayer.playLooping()) {
        currentMusic = musicPlayer;
        musicActive = true;
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Restarts the current track only if it was started looping; a track from playOnceMusic leaves
   * musicActive false and is not replayed.
   */
  private static void resumeMusic() {
    if (musicVolume == 0) {
      return;
    }
    if (currentMusic == null) {
      return;
    }
    if (musicActive) {
      playLoopingMusic(currentMusic);
    }
  }

  /**
   * Works like playLoopingMusic but plays once and leaves musicActive false, so resumeMusic will
   * not restart it.
   */
  public static void playOnceMusic(MusicPlayer musicPlayer) {
    if (musicVolume == 0) {
      return;
    }
    stopMusic();
    try {
      if (musicPlayer == null) {
        return;
      }
      if (musicPlayer.prepare() && musicPlayer.playOnce()) {
        currentMusic = musicPlayer;
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Errors from stop are ignored, and the player is forgotten either way.
   */
  public static void stopMusic() {
    if (currentMusic != null) {
      try {
        currentMusic.stop();
      } catch (Exception exception) {
      }
      currentMusic = null;
    }
    musicActive = false;
  }

  /**
   * Returns a value in min..max inclusive: with min 2 and max 5 the remainder is 0 to 3, giving 2
   * to 5.
   */
  public static int randomRange(int min, int max) {
    int seed = Math.abs(random.nextInt());
    return min + seed % (max - min + 1);
  }

  /**
   * Steps forward; at bound it either wraps to 0 or stays at bound - 1. For example, i 4 with
   * bound 5 gives 0 when wrapping and 4 otherwise.
   */
  public static int wrapIncrement(int i, int bound, boolean wrapToZero) {
    if (++i >= bound) {
      i = wrapToZero ? 0 : bound - 1;
    }
    return i;
  }

  /**
   * Steps back; below 0 it either wraps to bound - 1 or stays at 0. For example, i 0 with bound 5
   * gives 4 when wrapping and 0 otherwise.
   */
  public static int wrapDecrement(int i, int bound, boolean wrapRound) {
    if (--i < 0) {
      i = wrapRound ? bound - 1 : 0;
    }
    return i;
  }

  /**
   * Overwrites record 1 with the whole saveData array, so loadRecord must have run first to create
   * the record and fill saveData; errors are logged, not thrown.
   */
  public static void saveRecord() {
    RecordStore gameRecord;
    Logger.logMessage("RMS ---- SaveFile ");
    gameRecord = null;
    try {
      gameRecord = RecordStore.openRecordStore("gamename_v6", true);
      if (gameRecord == null) {
        return;
      }
      gameRecord.setRecord(1, saveData, 0, saveData.length);
      if (gameRecord != null) {
        gameRecord.closeRecordStore();
      }
    } catch (Exception exception) {
      Logger.logException(exception);
    }
    gameRecord = null;
    Logger.logMessage("RMS ---- SaveFile END");
  }

  public static void loadRecord() {
    RecordStore gameRecord;
    Logger.logMessage("RMS ---- LoadData");
    gameRecord = null;
    try {
      gameRecord = RecordStore.openRecordStore("gamename_v6", true);
      if (gameRecord == null) {
        return;
      }
      // On first run a zeroed 2200-byte record is added; in an empty store it gets ID 1, which
      // saveRecord and the else branch use.
      if (gameRecord.getNumRecords() == 0) {
        Logger.logMessage("RMS ---- LoadData: FirstRun");
        saveData = null;
        saveData = new byte[2200];
        gameRecord.addRecord(saveData, 0, 2200);
      } else {
        saveData = null;
        saveData = gameRecord.getRecord(1);
      }
      if (gameRecord != null) {
        gameRecord.closeRecordStore();
      }
    } catch (Exception exception) {
      Logger.logException(exception);
    }
    gameRecord = null;
    Logger.logMessage("RMS ---- LoadData END");
  }

  /**
   * field packs a byte offset in its upper bits and a byte width (0 to 15) in its low 4 bits, and
   * index picks the index-th slot of that width. Bytes are joined least significant first: field
   * 0x102 with index 3 starts at 16 + 3 * 2 = 22 and returns byte22 | byte23 << 8. Reads stop at
   * the 2200-byte end, and a start past it gives 0.
   */
  public static int readSaveBits(int field, int index) {
    int value = 0;
    int size = field & 0xf;
    int start = (field >> 4) + index * size;
    if (start >= 2200) {
      return 0;
    }
    int pos = start;
    for (int n = 0; pos < 2200 && n < size; n++) {
      value |= (0xff & saveData[pos]) << (n << 3);
      pos++;
    }

    return value;
  }

  /**
   * Writes value into the same slot layout readSaveBits uses, low byte first, dropping anything
   * beyond the slot width or the 2200-byte end; saveRecord must run to persist it.
   */
  public static void writeSaveBits(int value, int field, int index) {
    int size = field & 0xf;
    int start = (field >> 4) + index * size;
    if (start >= 2200) {
      return;
    }
    int pos = start;
    for (int n = 0; pos < 2200 && n < size; n++) {
      saveData[pos] = (byte) (0xff & value);
      value >>= 8;
      pos++;
    }

  }

}
