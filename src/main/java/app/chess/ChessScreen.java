/*
 * Runs the Chinese chess board for every play mode. It keeps the position, the move history and
 * the turn, and turns key presses into cursor moves and legal moves. It asks the loader to search
 * for the computer's reply, and it draws the board, the lists and the result screens. Each screen
 * method reads GameCanvas.lastKey itself and changes screens through ChessGame.goToState.
 * setActive(true) sets up a game; play, undo and setActive bump version so that a search result
 * found for an older position is dropped. Move generation and search are static and work on any
 * 90-point array.
 */
package app.chess;

import javax.microedition.lcdui.Graphics;

import app.game.GameCanvas;

public class ChessScreen {
  /**
   * Colour theme that indexes BOARD_COLORS and LINE_COLORS, so it must stay in 0..3; it starts
   * from game.timeOfDay().
   */
  public int bookIndex;
  private ChessGame game;

  /** Points are row * 9 + column, row 0 on black's side; red pieces are positive, black negative. */
  private int[] squares = new int[90];
  /**
   * Colour to move, 1 for red or -1 for black; multiplying a piece by it gives a positive kind
   * only for that side's own pieces.
   */
  private int side;
  /**
   * The human's colour in single-player games; the computer plays -playerColor.
   */
  private int playerColor;
  private boolean twoPlayers;
  /**
   * Plies the computer searches, set by setActive from the mode.
   */
  private int depth;
  /**
   * Moves since the last capture; when play makes it reach 120, the game is a draw.
   */
  private int quietMoves;
  /** Each move as from << 8 | to, with the captured piece + 8 at bit 16 and the quiet count at bit 20. */
  private int[] history = new int[4096];
  /**
   * Entries used in history, which is also the next free slot. A quiet move of the cannon from 70
   * to 67 with a quiet count of 3 is stored as 70 << 8 | 67 | 8 << 16 | 3 << 20; adding 8 keeps a
   * captured piece of -7..7 inside four bits.
   */
  private int moveCount;
  /**
   * The last move as from << 8 | to, used for highlighting, or -1 when there is none.
   */
  private int lastMove = -1;
  private int cursor;
  /**
   * Point of the piece the player picked up, or -1 when nothing is picked.
   */
  private int selected = -1;
  /** 0 while playing, 1 red won, -1 black won, 2 draw. */
  private int result;
  /**
   * Frames counted by update after a result, so the final board stays in view before the result
   * screen opens.
   */
  private int resultDelay;
  /**
   * True from starting a search load until the loader is idle again.
   */
  private boolean thinking;
  /**
   * Move found by startSearch, or -1 when the side had no legal move.
   */
  private int bestMove = -1;
  /**
   * Bumped by every change to the board. searchedVersion records which position bestMove was found
   * for, and runAiTurn plays bestMove only when the two match.
   */
  private int version;
  private int searchedVersion = -1;
  private int menuItem;
  /**
   * Rank points, stored by saveProgress; resetProgress sets them to 1400.
   */
  private int score;
  /**
   * Index into ENDGAMES and ENDGAME_NAMES, and also the story chapter.
   */
  private int endgame;
  private StoryPlayer story;

  private static final String RED_NAMES = "帅仕相马车炮兵";
  private static final String BLACK_NAMES = "将士象马车炮卒";
  /**
   * Positions are triples of letter, row and column. Uppercase is red, and the letters KABNRCP
   * give kinds 1 to 7, so K94 puts the red general on point 9 * 9 + 4 = 85.
   */
  static final String START = "R90N91B92A93K94A95B96N97R98C71C77P60P62P64P66P68"
      + "r00n01b02a03k04a05b06n07r08c21c27p30p32p34p36p38";
  /**
   * Kept parallel to ENDGAME_NAMES and to the story's chapters.
   */
  private static final String[] ENDGAMES = {
      "K94R50R68k04a03a14", "K95N35C74P13k04a03b02", "K93P12P16P23R78k04a05b02" };
  private static final String[] ENDGAME_NAMES = { "双车胁士", "马炮争雄", "兵临城下" };
  private static final String[] MENU_ITEMS = { "继续对局", "悔棋", "认输", "返回主菜单" };
  private static final String[] LEVELS = { "初级", "中级", "高级" };
  /**
   * Material by kind; index 0 is an empty point, so evaluate can add it as zero.
   */
  private static final int[] VALUES = { 0, 5000, 20, 20, 45, 100, 45, 10 };
  /**
   * Score for taking the general; search adds the remaining depth so that a nearer capture scores
   * higher.
   */
  private static final int MATE = 10000;
  private static final int[] BOARD_COLORS = { 0xE8C47C, 0x28384A, 0xF4DCA0, 0xD89A5C };
  private static final int[] LINE_COLORS = { 0x5C3A18, 0xA8B8CC, 0x6C4820, 0x4A2A10 };
  /** Four orthogonal steps, then four diagonal ones. */
  private static final int[] DR = { -1, 1, 0, 0, -1, -1, 1, 1 };
  private static final int[] DC = { 0, 0, -1, 1, -1, 1, -1, 1 };
  /**
   * Pixel position of point 0 and the spacing between points.
   */
  private static final int LEFT = 16, TOP = 36, GAP = 26;

  public ChessScreen(ChessGame game) {
    this.game = game;
    bookIndex = game.timeOfDay();
  }

  public void loadBoardFromStorage() {
    // A stored 0 is taken as no saved score, so the default of 1400 is set and written back.
    score = GameCanvas.readSaveBits(16404, 0);
    if (score == 0) {
      resetProgress();
      saveProgress();
    }
  }

  public void resetBoard() {
    loadPosition(squares, START);
    lastMove = -1;
  }

  public void startEndgame() {
    lastMove = -1;
    if (story == null) {
      // The story is built once from resource 22 and kept, so later calls only clear the last
      // move.
      ChessGame.rsrBank.seek(22);
      story = new StoryPlayer(ChessGame.rsrBank.readBytes(), game);
      ChessGame.rsrBank.load();
    }
  }

  public void openDialog() {
    // won is +1 when the human won, -1 when the human lost, and 0 for a draw or a two-player game,
    // because result and playerColor are both ±1 otherwise.
    int won = result == 2 || twoPlayers ? 0 : result * playerColor;
    GameCanvas.playOnceMusic(twoPlayers ? ChessGame.gameOverSound
        : won > 0 ? ChessGame.winSound : won < 0 ? ChessGame.loseSound : ChessGame.drawSound);
    if (ChessGame.selectedMode == 1 && won != 0) {
      // Rank mode only: a win adds 20 and a loss takes 20, with a floor of 20, so 1400 becomes
      // 1420 after a win.
      score = Math.max(20, score + 20 * won);
      saveProgress();
    }
  }

  public void closeDialog() {
    GameCanvas.stopMusic();
  }

  public void resetScrollState() {
    loadPosition(squares, ENDGAMES[endgame]);
    story.selectChapter(endgame);
  }

  public void drawMenuScreen(Graphics g) {
    endgame = moveInList(endgame, ENDGAMES.length);
    // The select keys open the story for the highlighted endgame, and the right soft key goes back
    // to the main menu.
    switch (GameCanvas.lastKey) {
      case -5:
      case -6:
      case 53:
        ChessGame.goToState(15);
        break;
      case -7:
        ChessGame.goToState(2);
        break;
    }
    // The highlighted endgame's position is loaded every frame, so the board behind the list
    // previews it.
    loadPosition(squares, ENDGAMES[endgame]);
    drawBoard(g);
    drawList(g, ENDGAME_NAMES, endgame);
    drawSoftKeys("开始", "返回");
  }

  public void drawEndScreen(Graphics g) {
    switch (GameCanvas.lastKey) {
      case -5:
      case -6:
      case -7:
      case 53:
        // Endgames return to their list, and other modes return to the main menu.
        ChessGame.goToState(ChessGame.selectedMode == 2 ? 12 : 2);
        break;
    }
    drawBoard(g);
    GameCanvas.fillTiledRect(20, 120, 200, 70, 0, 170);
    // Two-player games name the winning colour; otherwise the result is told from the human's
    // side.
    String text = result == 2 ? "和棋" : twoPlayers ? (result > 0 ? "红方胜" : "黑方胜")
        : result == playerColor ? "你赢了！" : "你输了！";
    drawOutlinedText(g, text, 120, 130, Graphics.TOP | Graphics.HCENTER, 0xFFE080, 0x402000);
    if (ChessGame.selectedMode == 1) {
      drawShadowText(g, "当前积分：" + score, 120, 160, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
    }
    drawSoftKeys("确定", null);
  }

  public void drawStoreScreen(Graphics g) {
    menuItem = moveInList(menuItem, MENU_ITEMS.length);
    switch (GameCanvas.lastKey) {
      case -5:
      case -6:
      case 53:
        chooseMenuItem();
        break;
      case -7:
        ChessGame.goToState(6);
        break;
    }
    drawBoard(g);
    drawList(g, MENU_ITEMS, menuItem);
    drawSoftKeys("确定", "返回");
  }

  private void chooseMenuItem() {
    switch (menuItem) {
      case 0:
        ChessGame.goToState(6);
        break;
      case 1:
        // Against the computer on the human's turn, both the computer's reply and the human's move
        // are taken back. Otherwise only the last move is taken back; that also covers undoing
        // while the computer thinks, whose result version then makes stale.
        int count = twoPlayers || side != playerColor ? 1 : 2;
        if (moveCount < count) {
          game.showMessage("没有可以悔的棋！");
          GameCanvas.playOnceMusic(ChessGame.invalidSound);
          break;
        }
        undo(count);
        GameCanvas.playOnceMusic(ChessGame.undoSound);
        ChessGame.goToState(6);
        break;
      case 2:
        // Resigning loses for the side to move in a two-player game, and for the human otherwise.
        result = twoPlayers ? -side : -playerColor;
        ChessGame.goToState(13);
        break;
      case 3:
        ChessGame.goToState(2);
        break;
    }
  }

  public void drawSlotScreen(Graphics g) {
    if (GameCanvas.lastKey != GameCanvas.noKey) {
      story.handleKey(GameCanvas.lastKey);
    }
    // Once the story's last page is reached, the endgame itself starts in mode 2.
    if (story.isLastPage()) {
      game.startGame(2);
    }
    drawBoard(g);
    g.setColor(0xF6E3B4);
    g.fillRect(0, 264, 240, 56);
    story.render();
  }

  public void drawBoardScene(Graphics g) {
    drawBoard(g);
  }

  public void drawOverlay(Graphics g) {
    switch (GameCanvas.lastKey) {
      case -5:
      case -6:
      case 53:
        game.startGame(1);
        break;
      case -7:
        ChessGame.goToState(2);
        break;
    }
    GameCanvas.fillTiledRect(20, 110, 200, 90, 0, 170);
    drawOutlinedText(g, "段位认证", 120, 118, Graphics.TOP | Graphics.HCENTER, 0xFFE080, 0x402000);
    drawShadowText(g, "当前积分：" + score, 120, 146, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
    // rankDepth returns 1..3, so subtracting one indexes LEVELS directly.
    drawShadowText(g, "电脑强度：" + LEVELS[rankDepth() - 1], 120, 170, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
    drawSoftKeys("开始", "返回");
  }

  public void update() {
    // Frames are counted only after a result, and the 13th frame after it opens the result screen.
    if (result != 0 && ++resultDelay > 12) {
      ChessGame.goToState(13);
    }
  }

  public void handleInput() {
    if (result != 0) {
      return;
    }
    switch (GameCanvas.lastKey) {
      case -1:
      case 50:
        // Adding 81 mod 90 moves a row up with wrap, so point 4 goes to 85; down adds 9, so 85
        // goes back to 4.
        cursor = (cursor + 81) % 90;
        break;
      case -2:
      case 56:
        cursor = (cursor + 9) % 90;
        break;
      case -3:
      case 52:
        // Left and right wrap within the row, so column 0 jumps to column 8 and back.
        cursor += cursor % 9 == 0 ? 8 : -1;
        break;
      case -4:
      case 54:
        cursor += cursor % 9 == 8 ? -8 : 1;
        break;
      case -5:
      case 53:
        choose();
        break;
      case -6:
        ChessGame.goToState(8);
        break;
      case -7:
        menuItem = 0;
        ChessGame.goToState(14);
        break;
    }
  }

  private void choose() {
    if (!twoPlayers && side != playerColor) {
      return;
    }
    // A piece of the side to move is picked up, even in place of an earlier pick; any other point
    // is tried as the target.
    if (squares[cursor] * side > 0) {
      selected = cursor;
      GameCanvas.playOnceMusic(ChessGame.cursorSound);
    } else if (selected >= 0 && isLegal(squares, side, selected << 8 | cursor)) {
      play(selected << 8 | cursor);
    } else {
      GameCanvas.playOnceMusic(ChessGame.invalidSound);
    }
  }

  private void play(int move) {
    int from = move >> 8, to = move & 255, captured = squares[to];
    // The captured piece and the quiet count before the move are stored, so undo can restore both.
    history[moveCount++] = move | (captured + 8) << 16 | quietMoves << 20;
    quietMoves = captured == 0 ? quietMoves + 1 : 0;
    squares[to] = squares[from];
    squares[from] = 0;
    side = -side;
    lastMove = move;
    selected = -1;
    version++;
    // No legal reply, whether checkmate or stalemate, loses for the side now to move. The draw by
    // 120 quiet moves is checked only when a reply exists.
    if (legalMoves(squares, side, new int[160]) == 0) {
      result = -side;
    } else if (quietMoves >= 120) {
      result = 2;
    } else if (inCheck(squares, side)) {
      game.showMessage("将军！");
      GameCanvas.playOnceMusic(ChessGame.checkSound);
      return;
    }
    GameCanvas.playOnceMusic(captured != 0 ? ChessGame.captureSound : ChessGame.moveSound);
  }

  private void undo(int count) {
    while (count-- > 0) {
      // Entries are taken from the end. Each one puts the piece back, restores the captured piece
      // from bits 16 to 19, and restores the quiet count from bit 20 up.
      int entry = history[--moveCount], from = entry >> 8 & 255, to = entry & 255;
      squares[from] = squares[to];
      squares[to] = (entry >> 16 & 15) - 8;
      quietMoves = entry >> 20;
      side = -side;
    }
    // The highlight falls back to the earlier move, with its stored capture and count masked off.
    lastMove = moveCount > 0 ? history[moveCount - 1] & 0xFFFF : -1;
    selected = -1;
    // Bumping version makes the result of any running search stale.
    version++;
  }

  public void runAiTurn() {
    if (result != 0 || twoPlayers || side == playerColor) {
      return;
    }
    // A computer turn takes at least two calls. The first call starts loader job 1 once the loader
    // is idle, and the next call that finds the loader idle again plays the result.
    if (!thinking) {
      if (LoadingScreen.isLoadingIdle()) {
        thinking = true;
        LoadingScreen.startLoad(1);
      }
    } else if (LoadingScreen.isLoadingIdle()) {
      thinking = false;
      // The move is played only if the position has not changed since the search began and a move
      // was found.
      if (searchedVersion == version && bestMove >= 0) {
        play(bestMove);
      }
    }
  }

  public void render(Graphics g) {
    drawBoard(g);
    if (selected >= 0) {
      mark(g, selected, 12, 0x2060FF);
    }
    // Two nested squares give the cursor an outline two pixels thick.
    mark(g, cursor, 12, 0x00B000);
    mark(g, cursor, 13, 0x00B000);
    g.setColor(LINE_COLORS[bookIndex]);
    String text = twoPlayers ? (side > 0 ? "红方走棋" : "黑方走棋") : side == playerColor ? "请走棋" : "电脑思考中...";
    g.drawString(text, 120, 4, Graphics.TOP | Graphics.HCENTER);
    drawSoftKeys("设置", "菜单");
  }

  public void resetProgress() {
    score = 1400;
  }

  public void saveProgress() {
    GameCanvas.writeSaveBits(score, 16404, 0);
    GameCanvas.saveRecord();
  }

  public void setActive(boolean active) {
    if (!active) {
      return;
    }
    int mode = ChessGame.selectedMode;
    loadPosition(squares, mode == 2 ? ENDGAMES[endgame] : START);
    // The human plays black only in free play with boardStyle 1. Red always moves first (side = 1
    // below), so in that case the computer opens.
    playerColor = mode == 0 && game.boardStyle == 1 ? -1 : 1;
    twoPlayers = mode == 0 && game.playerSide == 2;
    // Free play searches 2 + pieceStyle plies, rank play 2 to 4 plies by score, and endgames 4
    // plies.
    depth = mode == 0 ? 2 + game.pieceStyle : mode == 1 ? rankDepth() + 1 : 4;
    // Handicap: each entry of game.scoreValues says how many (0 to 2) of the computer's chariots,
    // horses and cannons to remove, lower column first. With the human on red, the points cleared
    // are chariots 0 and 8, horses 1 and 7, and cannons 19 and 25.
    if (mode == 0 && game.playerSide == 0) {
      int back = playerColor > 0 ? 0 : 81, cannons = playerColor > 0 ? 18 : 63;
      for (int k = 0; k < 2; k++) {
        if (k < game.scoreValues[0]) squares[back + 8 * k] = 0;
        if (k < game.scoreValues[1]) squares[back + 1 + 6 * k] = 0;
        if (k < game.scoreValues[2]) squares[cannons + 1 + 6 * k] = 0;
      }
    }
    side = 1;
    quietMoves = moveCount = result = resultDelay = 0;
    lastMove = selected = -1;
    thinking = false;
    version++;
    // The cursor starts on the human's general: 85 for red, 4 for black.
    cursor = playerColor > 0 ? 85 : 4;
    GameCanvas.playOnceMusic(ChessGame.startSound);
  }

  private int rankDepth() {
    // A score below 1300 gives level 1, below 1600 gives level 2, and anything higher gives 3; the
    // default of 1400 gives level 2, so rank play searches 3 plies.
    return score < 1300 ? 1 : score < 1600 ? 2 : 3;
  }

  /** The computer's move, on the loader thread: alpha-beta over the legal moves of the side to move. */
  public void startSearch() {
    // The version is read before copying, so a board change during the search leaves the result
    // marked stale.
    int at = version;
    int[] board = new int[90];
    // The search makes and unmakes moves on its own copy and leaves squares untouched for drawing.
    System.arraycopy(squares, 0, board, 0, 90);
    int[] moves = new int[160];
    int count = legalMoves(board, side, moves), best = -1, bestScore = 0;
    // Starting at a random move varies the choice among equal moves, since only a strictly better
    // score replaces the best.
    int first = count > 0 ? GameCanvas.randomRange(0, count - 1) : 0;
    for (int i = 0; i < count; i++) {
      int move = moves[(first + i) % count], from = move >> 8, to = move & 255, captured = board[to];
      board[to] = board[from];
      board[from] = 0;
      // Negamax window: once a best move exists, a reply only matters if it beats bestScore, so
      // the child gets beta -bestScore and can cut off early.
      int value = -search(board, -side, depth - 1, -2 * MATE, best < 0 ? 2 * MATE : -bestScore);
      board[from] = board[to];
      board[to] = captured;
      if (best < 0 || value > bestScore) {
        best = move;
        bestScore = value;
      }
    }
    // With no legal move, bestMove stays -1 and runAiTurn plays nothing.
    bestMove = best;
    searchedVersion = at;
  }

  private static int search(int[] board, int side, int depth, int alpha, int beta) {
    // At the horizon, multiplying by side turns the red-view material into the mover's view.
    if (depth <= 0) {
      return side * evaluate(board);
    }
    int[] moves = new int[160];
    // Moves ignore the check rule here: a move that leaves the general open is punished because
    // the reply captures it. best starts at -MATE - depth, so having no move at all scores as
    // losing the general now.
    int count = pseudoMoves(board, side, moves), best = -MATE - depth;
    // Pass 0 tries captures and pass 1 tries quiet moves, so strong moves come first and cut off
    // sooner.
    for (int pass = 0; pass < 2; pass++) {
      for (int i = 0; i < count; i++) {
        int from = moves[i] >> 8, to = moves[i] & 255, captured = board[to];
        if ((captured != 0) != (pass == 0)) continue;
        // Taking the enemy general ends the line at once, and adding depth favours the quickest
        // capture.
        if (captured == -side) return MATE + depth;
        board[to] = board[from];
        board[from] = 0;
        // The child's window is the negated current window, with alpha raised to the best found so
        // far.
        int value = -search(board, -side, depth - 1, -beta, -Math.max(alpha, best));
        board[from] = board[to];
        board[to] = captured;
        if (value > best) {
          best = value;
          // Fail-hard cutoff: the opponent will avoid this line, so the remaining moves are not
          // searched.
          if (best >= beta) return best;
        }
      }
    }
    return best;
  }

  /** Material, with soldiers across the river and central horses and cannons worth a little more; red's view. */
  static int evaluate(int[] board) {
    int total = 0;
    for (int i = 0; i < 90; i++) {
      // Empty points get kind 0 and add nothing. centre is 0 on the edge columns and 4 on the
      // middle column.
      int piece = board[i], sign = piece > 0 ? 1 : -1, kind = piece * sign, centre = 4 - Math.abs(i % 9 - 4);
      int value = VALUES[kind];
      // A soldier past the river gains 10 plus twice its centre value, so a red soldier on row 3,
      // column 4 is worth 10 + 10 + 8 = 28.
      if (kind == 7 && (sign > 0 ? i / 9 <= 4 : i / 9 >= 5)) value += 10 + 2 * centre;
      // Horses and cannons gain one point for each column nearer the middle.
      if (kind == 4 || kind == 6) value += centre;
      total += sign * value;
    }
    return total;
  }

  static void loadPosition(int[] board, String position) {
    // Every point is cleared first, so the string must list every piece on the board.
    for (int i = 0; i < 90; i++) {
      board[i] = 0;
    }
    for (int i = 0; i < position.length(); i += 3) {
      char name = position.charAt(i);
      int kind = "KABNRCP".indexOf(Character.toUpperCase(name)) + 1;
      // For example, c21 puts kind 6 on point 2 * 9 + 1 = 19, stored as -6 for black.
      board[(position.charAt(i + 1) - '0') * 9 + position.charAt(i + 2) - '0'] = Character.isUpperCase(name) ? kind : -kind;
    }
  }

  static boolean isLegal(int[] board, int side, int move) {
    int[] moves = new int[160];
    // The move must equal a generated legal move exactly, in the form from << 8 | to.
    for (int i = legalMoves(board, side, moves); --i >= 0;) {
      if (moves[i] == move) return true;
    }
    return false;
  }

  static int legalMoves(int[] board, int side, int[] out) {
    // out must have room for every pseudo move. The check filter then packs the legal moves at the
    // front of the same array, which works because legal never passes i.
    int count = pseudoMoves(board, side, out), legal = 0;
    for (int i = 0; i < count; i++) {
      int from = out[i] >> 8, to = out[i] & 255, captured = board[to];
      // Each move is made on board, tested and undone, so board is unchanged when this returns.
      board[to] = board[from];
      board[from] = 0;
      if (!inCheck(board, side)) out[legal++] = out[i];
      board[from] = board[to];
      board[to] = captured;
    }
    return legal;
  }

  /** Whether the other side could take this side's general, facing generals included. */
  static boolean inCheck(int[] board, int side) {
    int[] moves = new int[160];
    for (int i = pseudoMoves(board, -side, moves); --i >= 0;) {
      // A general is stored as ±1, so a target equal to side is this side's general.
      if (board[moves[i] & 255] == side) return true;
    }
    return false;
  }

  /** The moves by each piece's own rule, without the check rule; a general also "takes" a facing general. */
  static int pseudoMoves(int[] board, int side, int[] out) {
    int count = 0;
    for (int from = 0; from < 90; from++) {
      // kind is positive only for this side's pieces; r and c are the row and column.
      int kind = board[from] * side, r = from / 9, c = from % 9;
      if (kind <= 0) continue;
      for (int d = 0; d < 8; d++) {
        int dr = DR[d], dc = DC[d];
        // Generals step one point orthogonally and advisors one point diagonally, and step keeps
        // both in the palace.
        if (kind == 1 && d < 4 || kind == 2 && d >= 4) {
          count = step(board, side, out, count, from, r + dr, c + dc, kind);
        } else if (kind == 3 && d >= 4 && empty(board, r + dr, c + dc)) {
          count = step(board, side, out, count, from, r + 2 * dr, c + 2 * dc, kind);
        } else if (kind == 4 && d < 4 && empty(board, r + dr, c + dc)) {
          count = step(board, side, out, count, from, r + 2 * dr + dc, c + 2 * dc + dr, kind);
          count = step(board, side, out, count, from, r + 2 * dr - dc, c + 2 * dc - dr, kind);
        } else if ((kind == 5 || kind == 6) && d < 4) {
          count = slide(board, side, out, count, from, dr, dc, kind == 6);
        } else if (kind == 7 && d < 4 && (dr == -side || dr == 0 && (side > 0 ? r <= 4 : r >= 5))) {
          count = step(board, side, out, count, from, r + dr, c + dc, kind);
        }
      }
      // Facing generals: the general's column is walked towards the opponent, and if the first
      // piece met is the enemy general, that counts as a capture; this is how inCheck sees an open
      // file as check.
      for (int i = from - 9 * side; kind == 1 && i >= 0 && i < 90; i -= 9 * side) {
        if (board[i] != 0) {
          if (board[i] == -side) out[count++] = from << 8 | i;
          break;
        }
      }
    }
    return count;
  }

  private static boolean empty(int[] board, int r, int c) {
    return r >= 0 && r <= 9 && c >= 0 && c <= 8 && board[r * 9 + c] == 0;
  }

  private static int step(int[] board, int side, int[] out, int count, int from, int r, int c, int kind) {
    // Off-board points and own pieces are refused; a capture of any enemy piece passes.
    if (r < 0 || r > 9 || c < 0 || c > 8 || board[r * 9 + c] * side > 0) return count;
    // Generals and advisors stay in columns 3 to 5, on rows 7 to 9 for red and rows 0 to 2 for
    // black.
    if (kind <= 2 && (c < 3 || c > 5 || (side > 0 ? r < 7 : r > 2))) return count;
    // Elephants may not cross the river.
    if (kind == 3 && (side > 0 ? r < 5 : r > 4)) return count;
    out[count] = from << 8 | r * 9 + c;
    return count + 1;
  }

  /**
   * Chariots reach every empty point up to and including the first enemy piece. Cannons move over
   * empty points up to a screen, and beyond it may only capture the first piece.
   */
  private static int slide(int[] board, int side, int[] out, int count, int from, int dr, int dc, boolean cannon) {
    boolean screened = false;
    for (int r = from / 9 + dr, c = from % 9 + dc; r >= 0 && r <= 9 && c >= 0 && c <= 8; r += dr, c += dc) {
      int piece = board[r * 9 + c];
      // Kind 5 is passed so that step applies no palace or river rule.
      if (!cannon || (screened ? piece != 0 : piece == 0)) count = step(board, side, out, count, from, r, c, 5);
      if (piece != 0) {
        if (screened || !cannon) break;
        screened = true;
      }
    }
    return count;
  }

  private void drawBoard(Graphics g) {
    g.setColor(BOARD_COLORS[bookIndex]);
    g.fillRect(0, 0, 240, 320);
    g.setColor(LINE_COLORS[bookIndex]);
    for (int i = 0; i < 10; i++) {
      g.drawLine(LEFT, TOP + i * GAP, LEFT + 8 * GAP, TOP + i * GAP);
    }
    for (int i = 0; i < 9; i++) {
      // Edge columns run unbroken across the river; inner columns stop at row 4 and start again at
      // row 5.
      int river = i == 0 || i == 8 ? 5 : 4;
      g.drawLine(LEFT + i * GAP, TOP, LEFT + i * GAP, TOP + river * GAP);
      g.drawLine(LEFT + i * GAP, TOP + 5 * GAP, LEFT + i * GAP, TOP + 9 * GAP);
    }
    // Two passes draw the palace crosses, on rows 0 to 2 and rows 7 to 9.
    for (int y = TOP; y <= TOP + 7 * GAP; y += 7 * GAP) {
      g.drawLine(LEFT + 3 * GAP, y, LEFT + 5 * GAP, y + 2 * GAP);
      g.drawLine(LEFT + 5 * GAP, y, LEFT + 3 * GAP, y + 2 * GAP);
    }
    g.drawString("楚 河", LEFT + 2 * GAP, TOP + 4 * GAP + 5, Graphics.TOP | Graphics.HCENTER);
    g.drawString("汉 界", LEFT + 6 * GAP, TOP + 4 * GAP + 5, Graphics.TOP | Graphics.HCENTER);
    if (lastMove >= 0) {
      mark(g, lastMove >> 8, 12, 0xE06020);
      mark(g, lastMove & 255, 12, 0xE06020);
    }
    for (int i = 0; i < 90; i++) {
      int piece = squares[i], x = LEFT + i % 9 * GAP, y = TOP + i / 9 * GAP;
      if (piece == 0) continue;
      g.setColor(0xF6E3B4);
      g.fillArc(x - 11, y - 11, 22, 22, 0, 360);
      g.setColor(piece > 0 ? 0xC01810 : 0x202020);
      g.drawArc(x - 11, y - 11, 22, 22, 0, 360);
      int kind = Math.abs(piece);
      // Kinds 1 to 7 index the name string from 0, and raising the text by half the font height
      // centres it on the point.
      g.drawString((piece > 0 ? RED_NAMES : BLACK_NAMES).substring(kind - 1, kind), x,
          y - GameCanvas.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /** A square around a point, reaching out pixels from it on each side. */
  private void mark(Graphics g, int point, int out, int color) {
    g.setColor(color);
    g.drawRect(LEFT + point % 9 * GAP - out, TOP + point / 9 * GAP - out, 2 * out, 2 * out);
  }

  /** The row that up or down moves a list's highlight to. */
  private static int moveInList(int current, int count) {
    switch (GameCanvas.lastKey) {
      case -1:
      case 50:
        GameCanvas.playOnceMusic(ChessGame.cursorSound);
        return GameCanvas.wrapDecrement(current, count, true);
      case -2:
      case 56:
        GameCanvas.playOnceMusic(ChessGame.cursorSound);
        return GameCanvas.wrapIncrement(current, count, true);
    }
    return current;
  }

  private void drawList(Graphics g, String[] items, int current) {
    // Rows are 26 pixels high and the list is centred on y 160, so four items give a top of 108.
    int top = 160 - items.length * 13;
    GameCanvas.fillTiledRect(40, top - 8, 160, items.length * 26 + 16, 0, 170);
    for (int i = 0; i < items.length; i++) {
      if (i == current) {
        g.setColor(0xC08030);
        g.fillRect(48, top + i * 26, 144, 24);
      }
      drawShadowText(g, items[i], 120, top + i * 26 + 4, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
    }
  }

  private void drawSoftKeys(String left, String right) {
    ChessGame.drawLeftText(left, LINE_COLORS[bookIndex]);
    if (right != null) {
      ChessGame.drawRightText(right, LINE_COLORS[bookIndex]);
    }
  }

  public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
    g.setColor(outline);
    for (int d = 0; d < 4; d++) {
      // The first four DR and DC entries shift the outline one pixel up, down, left and right.
      g.drawString(s, x + DC[d], y + DR[d], anchor);
    }
    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }

  public static void drawShadowText(Graphics g, String s, int x, int y, int anchor, int color, int shadow) {
    g.setColor(shadow);
    g.drawString(s, x + 1, y + 1, anchor);
    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }
}
