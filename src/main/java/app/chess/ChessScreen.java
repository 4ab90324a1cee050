package app.chess;

import javax.microedition.lcdui.Graphics;

public class ChessScreen {
  public int bookIndex;
  private ChessGame game;

  public ChessScreen(ChessGame game) {
    this.game = game;
    bookIndex = game.timeOfDay();
  }

  public void loadBoardFromStorage() {}
  public void resetBoard() {}
  public void startEndgame() {}
  public void openDialog() {}
  public void closeDialog() {}
  public void resetScrollState() {}
  public void drawMenuScreen(Graphics g) {}
  public void drawEndScreen(Graphics g) {}
  public void drawStoreScreen(Graphics g) {}
  public void drawSlotScreen(Graphics g) {}
  public void drawBoardScene(Graphics g) {}
  public void drawOverlay(Graphics g) {}
  public void update() {}
  public void handleInput() {}
  public void runAiTurn() {}
  public void render(Graphics g) {}
  public void resetProgress() {}
  public void saveProgress() {}
  public void setActive(boolean active) {}
  public void startSearch() {}
  public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int color, int outline) {}
  public static void drawShadowText(Graphics g, String s, int x, int y, int anchor, int color, int shadow) {}
}
