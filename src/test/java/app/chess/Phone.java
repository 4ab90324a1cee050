package app.chess;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** The MIDlet running in MicroEmulator headless: keys in, the game's state read back through its own class loader. */
public class Phone {

  /**
   * Negative codes, passed unchanged to the display's keyPressed and keyReleased.
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  public static void toMainMenu() throws Exception {
    toMainMenu(null);
  }

  /**
   * Starts the MIDlet and answers the sound prompt and the title: the main menu shows. A record store
   * given is the one that the phone keeps from a run before.
   */
  public static void toMainMenu(RecordStoreManager store) throws Exception {
    // Starts a 240 by 320 resizable device running app.chess.STA, the MIDlet the other helpers
    // read through.
    Headless.main(new String[] {"--resizableDevice", "240", "320", "app.chess.STA"});
    // The store is set right after start, so the game's reads go to the records kept from the run
    // before.
    if (store != null) {
      ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
    }
    // The javadoc's sound prompt (4), title (0) and main menu (2), in that order. The first wait
    // is long because it covers the emulator's start-up.
    waitState(4, 60000);
    press(LEFT_SOFT);
    waitState(0, 20000);
    press(FIRE);
    waitState(2, 5000);
  }

  public static Class<?> type(String name) throws Exception {
    // Game classes must come from the MIDlet's loader. The test's own app.chess classes are other
    // Class objects, with their own statics.
    return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
  }

  private static Field field(Object owner, String name) throws Exception {
    Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
    // getDeclaredField sees one class only, so the walk goes up the superclasses. The nearest
    // declaration wins.
    for (; type != null; type = type.getSuperclass()) {
      try {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** A field of an object, or a static field where owner is a class name. */
  public static Object get(Object owner, String name) throws Exception {
    owner = owner instanceof String ? type((String) owner) : owner;
    // A Class owner means a static field, read with a null receiver.
    return field(owner, name).get(owner instanceof Class ? null : owner);
  }

  public static void set(Object owner, String name, Object value) throws Exception {
    owner = owner instanceof String ? type((String) owner) : owner;
    field(owner, name).set(owner instanceof Class ? null : owner, value);
  }

  public static Object call(Object owner, String name, Object... args) throws Exception {
    owner = owner instanceof String ? type((String) owner) : owner;
    Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
    // Only methods declared on that class are seen, not inherited ones. The first with a matching
    // argument count is taken, so overloads of equal count are not told apart.
    for (Method m : type.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
        m.setAccessible(true);
        return m.invoke(owner instanceof Class ? null : owner, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  public static Object game() throws Exception {
    return get(get(get("app.chess.STA", "instance"), "view"), "game");
  }

  public static Object board() throws Exception {
    return get("app.chess.ChessGame", "board");
  }

  public static int state() throws Exception {
    return (Integer) get("app.chess.ChessGame", "currentState");
  }

  public static void press(int key) throws Exception {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    // Each press holds the key 210 ms and then waits 150 ms, about 360 ms per key.
    Thread.sleep(210);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    Thread.sleep(150);
  }

  public static void press(int... keys) throws Exception {
    for (int key : keys) {
      press(key);
    }
  }

  public static void tap(int x, int y) throws Exception {
    MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
    Thread.sleep(210);
    MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
    Thread.sleep(150);
  }

  /** Moves the board's cursor to a point with the arrow keys. */
  public static void cursorTo(int point) throws Exception {
    // Points run 0 to 89, nine to a row: point = row * 9 + column, so 45 is row 5, column 0. Rows
    // are walked first, then columns, one key per step.
    int cursor = (Integer) get(board(), "cursor");
    for (; cursor / 9 < point / 9; cursor += 9) press(DOWN);
    for (; cursor / 9 > point / 9; cursor -= 9) press(UP);
    for (; cursor % 9 < point % 9; cursor++) press(RIGHT);
    for (; cursor % 9 > point % 9; cursor--) press(LEFT);
  }

  /** Picks the piece at one point and puts it on another, with the keys. */
  public static void move(int from, int to) throws Exception {
    cursorTo(from);
    press(FIRE);
    cursorTo(to);
    press(FIRE);
  }

  /** Puts a position (as ChessScreen writes them) on the board of the game in play. */
  public static void setPosition(String position) throws Exception {
    call("app.chess.ChessScreen", "loadPosition", get(board(), "squares"), position);
  }

  public static int[] squares() throws Exception {
    // A copy, so later moves do not change what the caller holds.
    return ((int[]) get(board(), "squares")).clone();
  }

  public static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
    // The condition is tried before the deadline is checked, so it runs at least once. A timeout
    // can come up to one 50 ms poll late.
    long end = System.currentTimeMillis() + millis;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(50);
    }
  }

  public static void waitState(int state, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    // Polls until the MIDlet exists and its ChessGame state matches.
    while (MIDletBridge.getCurrentMIDlet() == null || type("app.chess.ChessGame") == null || state() != state) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("state " + state() + ", not " + state);
      }
      Thread.sleep(50);
    }
    // A short pause after the state is reached, before the next key.
    Thread.sleep(150);
  }
}
