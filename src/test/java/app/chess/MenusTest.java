/*
 * Checks the start-up state and the main menu, settings, help and pause screens by driving keys
 * and taps on the running program. One direct test checks that the help text table reads the whole
 * text from a stream that hands out only a few bytes per read.
 */
package app.chess;

import static app.chess.Phone.*;
import static org.junit.Assert.*;

import app.game.StringTable;
import java.io.*;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest {

  private static Object volumeAtStart;

  @BeforeClass
  public static void startPhone() throws Exception {
    toMainMenu();
    // The volume is read before any test changes it, so its start value can be checked whatever
    // order the tests run in.
    volumeAtStart = get("app.game.GameCanvas", "musicVolume");
  }

  @Test
  public void startLoadsEveryPackAndAsksForSound() throws Exception {
    for (String bank : new String[] {"rsrBank", "smlBank", "mpBank", "eeBank", "ptBank", "cvBank"}) {
      assertNotNull(bank, get("app.chess.ChessGame", bank));
    }
    assertNotNull(board());
    assertEquals(80, volumeAtStart);
    assertEquals(2, state());
  }

  @Test
  public void mainMenuMovesByKeysAndOpensATappedRow() throws Exception {
    press(DOWN, DOWN, DOWN);
    assertEquals(3, get(game(), "menuIndex"));
    press(UP);
    assertEquals(2, get(game(), "menuIndex"));
    // The tap lands in row 4, the help row, taking the menu rows as 29 pixels apart from y 110.
    tap(120, 110 + 29 * 4 + 10);
    waitState(3, 2000);
    press(RIGHT_SOFT);
    waitState(2, 2000);
  }

  @Test
  public void settingsChangeVolumeAndThemeThenGoBack() throws Exception {
    set(game(), "menuIndex", 3);
    press(FIRE);
    waitState(8, 2000);
    press(LEFT);
    // One LEFT lowers the volume from 80 to 66.
    assertEquals(66, get("app.game.GameCanvas", "musicVolume"));
    press(DOWN, RIGHT, RIGHT, RIGHT);
    assertEquals(2, get(game(), "opponentType"));
    assertEquals(1, get(board(), "bookIndex"));
    press(RIGHT);
    assertEquals(2, get(board(), "bookIndex"));
    press(RIGHT_SOFT);
    waitState(2, 2000);
  }

  @Test
  public void helpShowsFivePagesThatTurnAndScroll() throws Exception {
    set(game(), "menuIndex", 4);
    press(FIRE);
    waitState(3, 2000);
    Object[] pages = (Object[]) get(game(), "helpPages");
    assertEquals(5, pages.length);
    assertEquals("象棋规则", call(pages[0], "getString", 0));
    press(RIGHT);
    assertEquals(1, get(game(), "pageIndex"));
    // Pressing left twice from page 1 wraps past page 0 to the last page.
    press(LEFT, LEFT);
    assertEquals(4, get(game(), "pageIndex"));
    // RIGHT from the last page wraps back to page 0, where DOWN then scrolls the text.
    press(RIGHT);
    press(DOWN);
    assertTrue((Integer) get(game(), "lineOffset") > 0);
    press(RIGHT_SOFT);
    waitState(2, 2000);
  }

  @Test
  public void helpTextIsReadWholeFromAStreamThatHandsOutAFewBytesAtATime() throws Exception {
    byte[] text = "象棋规则".getBytes("UTF-8");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(2);
    out.writeByte(2);
    out.writeByte(2);
    out.writeInt(text.length);
    out.write(text);
    // Each read returns at most four bytes, so the table has to keep reading until the full length
    // has arrived.
    InputStream few = new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
      public int read(byte[] b, int off, int len) throws IOException {
        return super.read(b, off, Math.min(len, 4));
      }
    };
    // The second entry comes out as the last two characters of the text.
    assertEquals("规则", new StringTable(new DataInputStream(few)).getString(1));
  }

  @Test
  public void pauseShowsThePausedScreenUntilLeftSoft() throws Exception {
    set(game(), "menuIndex", 0);
    // While paused, keys do not move the menu; the left soft key resumes, and keys work again
    // afterwards.
    MIDletBridge.getMIDletAccess().pauseApp();
    Thread.sleep(300);
    assertEquals(true, get("app.game.GameCanvas", "hidden"));
    press(DOWN);
    assertEquals(0, get(game(), "menuIndex"));
    press(LEFT_SOFT);
    assertEquals(false, get("app.game.GameCanvas", "hidden"));
    press(DOWN);
    assertEquals(1, get(game(), "menuIndex"));
  }
}
