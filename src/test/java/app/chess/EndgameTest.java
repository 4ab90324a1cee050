/*
 * Drives the running game through the endgame list, its story pages and play, and checks that each
 * stored endgame starts from a legal position. The states used are 2 for the main menu, 12 for the
 * list, 15 for the story, 6 for play and 13 for the result, as ChessScreen switches between them.
 */
package app.chess;

import static app.chess.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class EndgameTest {

  @BeforeClass
  public static void startPhone() throws Exception {
    toMainMenu();
  }

  /**
   * Main menu row 2 opens the endgame list.
   */
  static void openList() throws Exception {
    set(game(), "menuIndex", 2);
    press(FIRE);
    waitState(12, 2000);
  }

  static String page(Object story) throws Exception {
    return (String) call(get(story, "_text"), "getString", get(story, "currentPage"));
  }

  @Test
  public void theListShowsThreeEndgamesAndBackReturns() throws Exception {
    openList();
    set(board(), "endgame", 0);
    assertEquals(3, ((String[]) get("app.chess.ChessScreen", "ENDGAME_NAMES")).length);
    press(DOWN);
    assertEquals(1, get(board(), "endgame"));
    // Pressing up twice from 1 wraps past the top to the last endgame.
    press(UP, UP);
    assertEquals(2, get(board(), "endgame"));
    press(RIGHT_SOFT);
    waitState(2, 2000);
  }

  @Test
  public void theSecondTellsItsStoryThenIsPlayedToTheResult() throws Exception {
    openList();
    set(board(), "endgame", 0);
    press(DOWN, FIRE);
    waitState(15, 2000);
    Object story = get(board(), "story");
    assertTrue(page(story).startsWith("第二局"));
    int pages = 1, lines = 0;
    // FIRE is pressed until the story leaves state 15, counting page changes and whether any press
    // moved on within a page; 40 presses bound the loop.
    for (int i = 0; i < 40 && state() == 15; i++) {
      String before = page(story);
      press(FIRE);
      if ((Integer) get(story, "lineIndex") > 0) lines++;
      if (state() == 15 && !page(story).equals(before)) {
        pages++;
        assertNotEquals("split", page(story));
      }
    }
    assertEquals(3, pages);
    assertTrue(lines > 0);
    waitState(6, 2000);
    int[] position = new int[90];
    ChessScreen.loadPosition(position, "K95N35C74P13k04a03b02");
    assertArrayEquals(position, squares());
    assertEquals(1, get(board(), "side"));
    int[] moves = new int[160];
    ChessScreen.legalMoves(position, 1, moves);
    // Any legal red move will do; the computer's reply makes the count 2.
    move(moves[0] >> 8, moves[0] & 255);
    waitUntil(() -> (Integer) get(board(), "moveCount") == 2, 15000);
    // Menu row 2 resigns, and the result screen then returns to the list because this is endgame
    // mode.
    press(RIGHT_SOFT, DOWN, DOWN, FIRE);
    waitState(13, 2000);
    press(FIRE);
    waitState(12, 2000);
    press(RIGHT_SOFT);
    waitState(2, 2000);
  }

  @Test
  public void eachEndgameHasItsChapterAndALegalPosition() throws Exception {
    // startEndgame is called directly so the story exists without going through the menus.
    call(board(), "startEndgame");
    Object story = get(board(), "story");
    String[] positions = (String[]) get("app.chess.ChessScreen", "ENDGAMES");
    for (int i = 0; i < positions.length; i++) {
      call(story, "selectChapter", i);
      assertTrue(page(story).startsWith("第" + "一二三".charAt(i) + "局"));
      int[] board = new int[90];
      ChessScreen.loadPosition(board, positions[i]);
      // Neither side may start in check, and red must have a move.
      assertFalse(ChessScreen.inCheck(board, 1));
      assertFalse(ChessScreen.inCheck(board, -1));
      assertTrue(ChessScreen.legalMoves(board, 1, new int[160]) > 0);
    }
  }
}
