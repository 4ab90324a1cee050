/*
 * Checks the move rules of ChessScreen on small boards built from position strings. Each case
 * pairs a move the rule forbids with a nearby one it allows, and it also covers move counts,
 * check, mate and stalemate.
 */
package app.chess;

import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {

  /**
   * A piece is written as a letter followed by its row and then its column, and its point is row ×
   * 9 + column. Upper case belongs to side 1 and lower case to side -1, so K93 puts side 1's
   * general at point 84.
   */
  private static int[] board(String position) {
    int[] board = new int[90];
    ChessScreen.loadPosition(board, position);
    return board;
  }

  private static boolean legal(String position, int side, int from, int to) {
    // The origin goes in the high byte and the target in the low byte: 70 to 51 gives 70 << 8 | 51
    // = 17971.
    return ChessScreen.isLegal(board(position), side, from << 8 | to);
  }

  @Test
  public void everyPieceHasItsMovesFromTheStart() {
    assertEquals(44, ChessScreen.legalMoves(board(ChessScreen.START), 1, new int[160]));
    assertEquals(44, ChessScreen.legalMoves(board(ChessScreen.START), -1, new int[160]));
  }

  @Test
  public void horseLegAndElephantEyeBlockAndElephantsStayHome() {
    // The soldier at 61 blocks the horse's leg toward 51, while the leg toward 77, point 69, is
    // empty.
    assertFalse(legal("K93N77P67k04", 1, 70, 51));
    assertTrue(legal("K93N77P67k04", 1, 70, 77));
    assertFalse(legal("K93B72N61k04", 1, 65, 45));
    assertTrue(legal("K93B72N61k04", 1, 65, 49));
    assertFalse(legal("K93B50k04", 1, 45, 29));
    assertTrue(legal("K93B50k04", 1, 45, 65));
  }

  @Test
  public void generalAndAdvisorsStayInThePalace() {
    assertFalse(legal("K93A73k05", 1, 84, 83));
    assertTrue(legal("K93A73k05", 1, 84, 75));
    assertFalse(legal("K93A73k05", 1, 66, 56));
    assertTrue(legal("K93A73k05", 1, 66, 76));
  }

  @Test
  public void cannonTakesOverExactlyOneScreen() {
    // The cannon at 63 jumps the soldier at 36 to take the rook at 9. The move fails when it takes
    // nothing or when a second screen stands at 18.
    assertTrue(legal("K93C70p40r10k04", 1, 63, 9));
    assertFalse(legal("K93C70p40r10k04", 1, 63, 36));
    assertFalse(legal("K93C70p40r10k04", 1, 63, 27));
    assertFalse(legal("K93C70p40p20r10k04", 1, 63, 9));
  }

  @Test
  public void soldiersGoSidewaysOnlyAcrossTheRiver() {
    assertTrue(legal("K93P60P40k05", 1, 54, 45));
    assertFalse(legal("K93P60P40k05", 1, 54, 55));
    assertFalse(legal("K93P60P40k05", 1, 54, 63));
    assertTrue(legal("K93P60P40k05", 1, 36, 37));
    assertTrue(legal("K93p35k05", -1, 32, 41));
    assertFalse(legal("K93p35k05", -1, 32, 23));
  }

  @Test
  public void generalsMayNotFaceAndNoMoveMayLeaveCheck() {
    assertFalse(legal("K93k04", 1, 84, 85));
    assertTrue(legal("K93k04", 1, 84, 75));
    // The rook at 76 screens its general from the rook at 13, so it may move only along that file
    // or capture.
    assertFalse(legal("K94R84r14k03", 1, 76, 72));
    assertTrue(legal("K94R84r14k03", 1, 76, 22));
    assertTrue(legal("K94R84r14k03", 1, 76, 13));
    assertTrue(ChessScreen.inCheck(board("K94r14k03"), 1));
    assertFalse(ChessScreen.inCheck(board("K94R84r14k03"), 1));
  }

  @Test
  public void aSideWithNoLegalMoveIsMatedOrStalemated() {
    assertEquals(0, ChessScreen.legalMoves(board("K94R18R00k03"), -1, new int[160]));
    assertTrue(ChessScreen.inCheck(board("K94R18R00k03"), -1));
    // With R00 gone, black is not in check but still has no move, which is stalemate.
    assertEquals(0, ChessScreen.legalMoves(board("K94R18k03"), -1, new int[160]));
    assertFalse(ChessScreen.inCheck(board("K94R18k03"), -1));
  }
}
