/*
 * Plays free games through the phone's keys and checks moves, computer replies, game endings,
 * handicaps, two-player turns and the in-game menu. Each test starts from the main menu, and the
 * @After step returns there from play, the menu or the result screen.
 */
package app.chess;

import static app.chess.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {

  @BeforeClass
  public static void startPhone() throws Exception {
    toMainMenu();
  }

  /** 切磋研习 from the main menu: the setup rows set by keys from their defaults, then OK. */
  static void newGame(int... setupKeys) throws Exception {
    set(game(), "boardStyle", 0);
    set(game(), "pieceStyle", 0);
    set(game(), "playerSide", 1);
    set(game(), "scoreValues", new int[3]);
    set(game(), "menuIndex", 0);
    // The setup fields are reset first so the keys change them from known defaults; the tests use
    // DOWN, DOWN, RIGHT for a two-player game and RIGHT alone to put the human on black.
    press(FIRE);
    waitState(9, 2000);
    press(setupKeys);
    press(FIRE);
    waitState(6, 2000);
  }

  static int moveCount() throws Exception {
    return (Integer) get(board(), "moveCount");
  }

  @After
  public void backToMainMenu() throws Exception {
    if (state() == 6) {
      press(RIGHT_SOFT);
    }
    if (state() == 14) {
      // Up from the first menu row wraps to 返回主菜单.
      press(UP, FIRE);
    }
    if (state() == 13) {
      press(FIRE);
    }
    waitState(2, 3000);
  }

  @Test
  public void redPlaysCannonToCentreAndTheComputerAnswersMoveAfterMove() throws Exception {
    newGame();
    int[] position = squares();
    // Red's cannon moves from 70 (row 7, column 7) to 67 on the centre column.
    move(70, 67);
    position[67] = position[70];
    position[70] = 0;
    waitUntil(() -> moveCount() == 2, 10000);
    int[] history = (int[]) get(board(), "history");
    assertEquals(70 << 8 | 67, history[0] & 0xFFFF);
    // The computer's reply must be legal on the position after red's move.
    assertTrue(ChessScreen.isLegal(position, -1, history[1] & 0xFFFF));
    assertEquals(1, get(board(), "side"));
    int[] moves = new int[160];
    ChessScreen.legalMoves(squares(), 1, moves);
    move(moves[0] >> 8, moves[0] & 255);
    waitUntil(() -> moveCount() == 4, 10000);
  }

  @Test
  public void anIllegalMoveIsRefused() throws Exception {
    newGame(DOWN, DOWN, RIGHT);
    int[] position = squares();
    // The horse on 82 cannot reach 75 because its leg point 83 holds red's elephant, so the move
    // is refused and the horse stays picked.
    move(82, 75);
    assertArrayEquals(position, squares());
    assertEquals(0, moveCount());
    assertEquals(82, get(board(), "selected"));
  }

  /** Plays a move by keys and sees the game end with that result, then leaves the result screen. */
  static void endsWith(int result, int from, int to) throws Exception {
    move(from, to);
    waitState(13, 3000);
    assertEquals(result, get(board(), "result"));
    press(FIRE);
    waitState(2, 2000);
  }

  @Test
  public void checkIsShownAndMateStalemateAndTheDrawCountEndTheGame() throws Exception {
    newGame(DOWN, DOWN, RIGHT);
    setPosition("K93R58k04");
    // The chariot moves from 53 to 49, onto the black general's column.
    move(53, 49);
    assertEquals("将军！", get(game(), "messageText"));
    set(board(), "side", 1);
    setPosition("K94R18R50k03");
    // Chariot 45 to 0 checks along row 0; the chariot on row 1 and the red general facing down
    // column 4 leave no escape, so red wins by mate.
    endsWith(1, 45, 0);

    newGame(DOWN, DOWN, RIGHT);
    setPosition("K94R58k03");
    // Moving the chariot to 17 covers row 1 without giving check, and the facing general covers
    // column 4, so black has no move; stalemate also counts as a red win.
    endsWith(1, 53, 17);

    newGame(DOWN, DOWN, RIGHT);
    set(board(), "quietMoves", 119);
    // The 120th quiet move, a chariot step from 81 to 72, draws.
    endsWith(2, 81, 72);
  }

  @Test
  public void blackWaitsForTheComputerHandicapRemovesItsChariotsTwoPlayersTakeTurns() throws Exception {
    // With the human on black, the computer moves first.
    newGame(RIGHT);
    waitUntil(() -> moveCount() == 1, 10000);
    assertEquals(-1, get(board(), "side"));
    backToMainMenu();

    newGame(DOWN, DOWN, LEFT, RIGHT, RIGHT);
    int[] position = squares();
    // The handicap removed both black chariots but kept the horse on 1 and red's chariot on 81.
    assertEquals(0, position[0]);
    assertEquals(0, position[8]);
    assertEquals(-4, position[1]);
    assertEquals(5, position[81]);
    backToMainMenu();

    newGame(DOWN, DOWN, RIGHT);
    move(70, 67);
    // In a two-player game nothing answers red's move, so the count stays at 1 until black moves
    // by hand.
    Thread.sleep(1500);
    assertEquals(1, moveCount());
    move(1, 20);
    assertEquals(2, moveCount());
    assertEquals(1, get(board(), "side"));
  }

  @Test
  public void inGameMenuUndoesResignsAndLeaves() throws Exception {
    newGame();
    int[] start = squares();
    press(RIGHT_SOFT);
    waitState(14, 2000);
    press(DOWN, FIRE);
    // With nothing to undo, the message shows and the menu stays open.
    assertEquals("没有可以悔的棋！", get(game(), "messageText"));
    assertEquals(14, state());
    press(RIGHT_SOFT);
    waitState(6, 2000);
    move(70, 67);
    waitUntil(() -> moveCount() == 2, 10000);
    // Undo takes back red's move and the computer's reply together.
    press(RIGHT_SOFT, DOWN, FIRE);
    waitState(6, 2000);
    assertEquals(0, moveCount());
    assertArrayEquals(start, squares());

    press(RIGHT_SOFT, DOWN, DOWN, FIRE);
    waitState(13, 2000);
    // Resigning as red gives result -1.
    assertEquals(-1, get(board(), "result"));
    press(FIRE);
    waitState(2, 2000);

    newGame();
    press(RIGHT_SOFT, UP, FIRE);
    waitState(2, 2000);
  }

  @Test
  public void leftSoftKeyOpensTheSettingsAndBackReturnsToTheSameGame() throws Exception {
    newGame();
    move(70, 67);
    waitUntil(() -> moveCount() == 2, 10000);
    int[] position = squares();
    press(LEFT_SOFT);
    waitState(8, 2000);
    press(RIGHT_SOFT);
    waitState(6, 2000);
    assertArrayEquals(position, squares());
    assertEquals(2, moveCount());
  }
}
