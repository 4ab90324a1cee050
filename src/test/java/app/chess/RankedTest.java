/*
 * Drives one emulated phone through the rules of the ranked score: a first start at 1400, a
 * resign, a restart, a reset and a win. JUnit runs the tests in name order on the phone started
 * once by startPhone, so each test builds on the score the last one left and must end back at the
 * main menu (state 2).
 */
package app.chess;

import static app.chess.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One phone whose rank score goes through these steps in their order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankedTest {

  @BeforeClass
  public static void startPhone() throws Exception {
    toMainMenu();
  }

  static int score() throws Exception {
    return (Integer) get(board(), "score");
  }

  /**
   * Chooses a main-menu row by writing the game's menu index instead of pressing arrows, then
   * confirms it and waits for the state that row leads to.
   */
  static void openRow(int row, int state) throws Exception {
    set(game(), "menuIndex", row);
    press(FIRE);
    waitState(state, 2000);
  }

  static int storedScore() throws Exception {
    RecordStore store = RecordStore.openRecordStore("gamename_v6", false);
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    // The score is kept as an unsigned little-endian 16-bit value, so 1400 (0x0578) is stored as
    // 0x78 at byte 1025 and 0x05 at byte 1026.
    return (record[1025] & 0xFF) | (record[1026] & 0xFF) << 8;
  }

  /**
   * Starts a ranked game from the main menu and leaves it through the in-game menu, ending on the
   * result screen (state 13).
   */
  static void resignRankedGame() throws Exception {
    openRow(1, 10);
    press(FIRE);
    waitState(6, 2000);
    press(RIGHT_SOFT, DOWN, DOWN, FIRE);
    waitState(13, 2000);
  }

  @Test
  public void a_firstStartShows1400AndTheResetRowSaysSo() throws Exception {
    openRow(1, 10);
    assertEquals(1400, score());
    press(RIGHT_SOFT);
    waitState(2, 2000);
    openRow(3, 8);
    press(DOWN, DOWN, FIRE);
    assertEquals("积分已经是初始值了！", get(game(), "messageText"));
    press(RIGHT_SOFT);
    waitState(2, 2000);
  }

  @Test
  public void b_aResignedRankedGameTakes20() throws Exception {
    resignRankedGame();
    assertEquals(-1, get(board(), "result"));
    assertEquals(1380, score());
    press(FIRE);
    waitState(2, 2000);
    openRow(1, 10);
    assertEquals(1380, score());
    press(RIGHT_SOFT);
    waitState(2, 2000);
  }

  @Test
  public void c_theScoreIsReadBackAfterARestart() throws Exception {
    openRow(5, 2);
    press(LEFT, FIRE);
    Thread.sleep(500);
    assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("app.chess.STA"));
    // Restarting with the closed run's record store manager is what lets the saved 1380 be found
    // again.
    toMainMenu(MIDletBridge.getRecordStoreManager());
    openRow(1, 10);
    assertEquals(1380, score());
    press(RIGHT_SOFT);
    waitState(2, 2000);
  }

  @Test
  public void d_theResetRowAsksThenPutsBack1400ButNotDuringAGame() throws Exception {
    openRow(3, 8);
    press(DOWN, DOWN, FIRE);
    assertEquals("确定复位段位积分？", get(game(), "dialogText"));
    press(FIRE);
    assertEquals(1380, score());
    // Only this further sequence brings back 1400, and it also writes that value to the store.
    press(FIRE, LEFT, FIRE);
    assertEquals(1400, score());
    assertEquals(1400, storedScore());
    press(RIGHT_SOFT);
    waitState(2, 2000);

    openRow(1, 10);
    press(FIRE);
    waitState(6, 2000);
    press(LEFT_SOFT);
    waitState(8, 2000);
    press(DOWN, DOWN, FIRE);
    assertEquals("请先退出棋局！", get(game(), "messageText"));
    press(RIGHT_SOFT);
    waitState(6, 2000);
    press(RIGHT_SOFT, UP, FIRE);
    waitState(2, 2000);
    assertEquals(1400, score());
  }

  @Test
  public void e_aRankedWinAdds20AndTheScoreStaysAbove0() throws Exception {
    openRow(1, 10);
    press(FIRE);
    waitState(6, 2000);
    // Red rooks stand at 17 and 45 and the black general at 3, so the rook's move to point 0 mates
    // and the game goes to the result screen.
    setPosition("K94R18R50k03");
    move(45, 0);
    waitState(13, 3000);
    assertEquals(1420, score());
    assertEquals(1420, storedScore());
    press(FIRE);
    waitState(2, 2000);

    set(board(), "score", 20);
    resignRankedGame();
    assertEquals(20, score());
    press(FIRE);
    waitState(2, 2000);
  }
}
