/*
 * Runs the game's screen flow as a state machine: goToState and requestState only record a pending
 * state, and update() applies it by resetting the shared tick counters, running leave and enter
 * work, and asking the LoadingScreen scene to release and reload resources. paint() switches on
 * currentState to one painter that both reads GameCanvas.lastKey and draws, so input and rendering
 * happen in the same pass, and board screens hand off to the static ChessScreen. Image packs and
 * sound players are static and are filled group by group through loadStage; the menu painters need
 * smlBank and cvBank loaded. After the state painter, paint() overlays either the queued message
 * or the yes/no dialog plus the timed message box, all driven by fields of this object.
 */
package app.chess;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GameCanvas;
import app.game.Logger;
import app.game.MusicPlayer;
import app.game.StringTable;
import app.lib.res.ImagePack;
import app.lib.res.Palette;
import sound.Audio;

public class ChessGame {
  public LoadingScreen scene;
  
  /**
   * Screen that paint() draws; the constructor sets -1, which matches no case, so nothing
   * state-specific is drawn before the first transition.
   */
  static int currentState;
  
  /**
   * Pending state written by requestState; -1 means none, and update() consumes it and sets it
   * back to -1.
   */
  public static int nextState = -1;
  
  /**
   * State left by the last transition; leavePreviousState cleans up after it and the back keys of
   * the help, settings and options screens return to it.
   */
  public static int previousState = -1;
  
  /**
   * Frame counter for the current screen, zeroed by each transition that has resets enabled; the
   * intro and splash painters advance and wrap it themselves.
   */
  public static int stateTick;
  
  public static int stateSubTick;
  
  private int menuIndex;
  
  public GameCanvas canvas;
  
  public static ChessScreen board;
  
  public static ImagePack rsrBank;
  
  public static ImagePack smlBank;
  
  public static ImagePack mpBank;
  
  public static ImagePack eeBank;
  
  public static ImagePack ptBank;
  
  public static ImagePack cvBank;
  
  /**
   * Cleared on entering state 0, so the intro ends in state 0 only the first time and goes to the
   * main menu after that.
   */
  private boolean firstRun = true;
  
  /**
   * When false, the next update() switches currentState without resetting ticks or running leave
   * and enter work, then sets this back to true.
   */
  private static boolean transitionEnabled = true;
  
  /**
   * Number of help pages read from rsrBank, and the wrap range for page switching.
   */
  private int helpCount = 5;
  
  /**
   * Intro animation step 0-3, advanced by paintIntro.
   */
  private int introPhase = 0;
  
  /**
   * Horizontal offsets of the two scrolling background layers drawn by paintBackground.
   */
  private int bgScrollA = 0;
  
  private int bgScrollB = 0;
  
  private StringTable[] helpPages;
  
  private int lineCount;
  
  private int lineOffset;
  
  private int pageIndex;
  
  private int menuCursor;
  
  private int menuValue;
  
  private Calendar calendar = Calendar.getInstance();
  
  /**
   * Frames 0-3 of the highlight bar sliding in; the drawn width is the full width * slideFrame /
   * 3.
   */
  private int slideFrame = 0;
  
  /**
   * Shared bounce offset for the arrow pair; each drawBouncingImage call moves it by shakeDir.
   */
  private int shakeOffset = 0;
  
  private int shakeDir = 1;
  
  private String[] menuLabels = new String[] { 
      "切磋研习", "段位认证", "系统设置", "帮助关于", "退出游戏" };
  
  /**
   * Half-gap of the main menu highlight halves; reset to 120 when the cursor moves and closed by
   * 60 each frame.
   */
  private int slideX = 120;
  
  /**
   * Slide offsets of the left and right soft-key bars; reset to -30, then grown by 15 each frame
   * up to 40.
   */
  private int bottomBarOffset = 0;
  
  private int unusedInt = 0;
  
  private int rightBarOffset = 0;
  
  /**
   * Fill colour for each button style; its length also limits the styles that drawButton draws.
   */
  private int[] barColors = new int[] { 15855318, 16775624, 15719332, 15855318 };
  
  public boolean dialogOpen = false;
  
  /**
   * 0 highlights the left (yes) box and 1 the right one; showDialog sets it and paintDialog
   * toggles it.
   */
  public int dialogChoice = 0;
  
  private String dialogText = "";
  
  /**
   * 0 hides the timed message box; otherwise it counts the frames shown, up to messageDuration.
   */
  private int messageState = 0;
  
  private String messageText = "";
  
  /**
   * Line layout from StringTable.splitLines: the message painters read element 0 as the line count
   * and element k+1 as the character length of line k.
   */
  private byte[] messageLines;
  
  /**
   * Frames the timed box stays up; -1 keeps it until clearMessage, which restores 10.
   */
  private int messageDuration = 10;
  
  public boolean messagePersistent = false;
  
  private int messageOffset = 0;
  
  private int messageIndex = 0;
  
  /**
   * Messages stepped through by nextMessage; it must be set through showMessageQueue before a key
   * can advance the queue.
   */
  private String[] messageQueue = null;
  
  private int messageSlideX = 0;
  
  public boolean messageActive = false;
  
  /**
   * Level 0-3 set on settings row 0; applyMenuChoice also derives GameCanvas.musicVolume from it.
   */
  public int difficulty = 3;
  
  /**
   * Settings row 1 value 0-5, which applyMenuChoice maps to board.bookIndex.
   */
  public int opponentType = 5;
  
  /**
   * Option rows 0-2 edited in paintMenu; playerSide also decides whether rows 3-5 can be reached.
   */
  public int boardStyle = 0;
  
  public int pieceStyle = 0;
  
  public int playerSide = 1;
  
  /**
   * Three values edited on option rows 3-5 (index = row - 3).
   */
  public int[] scoreValues = new int[5 - 2];
  
  public static int selectedMode = 0;
  
  public static Palette[] palettes = new Palette[] { new Palette(new int[] { 10812, 4892 }, new int[] { 4194424, 1900854 }), new Palette(new int[] { 10812, 4892 }, new int[] { 7209472, 2098176 }), new Palette(new int[] { 10812, 4892 }, new int[] { 5719296, 2233344 }), new Palette(new int[] { 10812, 4892 }, new int[] { 10812, 4892 }), new Palette(new int[] { 3699636, 4226239, 4752840, 13556460, 14214649 }, new int[] { 14378272, 14378272, 15890737, 16773854, 16777194 }) };
  
  public static MusicPlayer selectSound;
  
  public static MusicPlayer cursorSound;
  
  public static MusicPlayer errorSound;
  
  public static MusicPlayer moveSound;
  
  public static MusicPlayer captureSound;
  
  public static MusicPlayer checkSound;
  
  public static MusicPlayer winSound;
  
  public static MusicPlayer loseSound;
  
  public static MusicPlayer startSound;
  
  public static MusicPlayer gameOverSound;
  
  public static MusicPlayer undoSound;
  
  public static MusicPlayer invalidSound;
  
  public static MusicPlayer menuSound;
  
  public static MusicPlayer confirmSound;
  
  public static MusicPlayer cancelSound;
  
  public static MusicPlayer drawSound;
  
  /**
   * Creates the scene with this object; currentState stays -1 until a requested state is applied
   * by update().
   */
  public ChessGame(GameCanvas canvas) {
    this.canvas = canvas;
    currentState = -1;
    this.scene = new LoadingScreen(this);
  }
  
  /**
   * Loads one resource group; the stage number picks the group by its tens digit, so stage 20 and
   * stage 25 both run case 2, and a tens value with no case loads nothing.
   */
  public void loadStage(int stage) {
    switch (stage / 10) {
      case 2:
        smlBank = new ImagePack("sml", 68, 20);
        smlBank.load();
        mpBank = new ImagePack("mp", 14, 20);
        mpBank.load();
        return;
      case 4:
        eeBank = new ImagePack("ee", 19, 5);
        eeBank.load();
        ptBank = new ImagePack("pt", 31, 5);
        ptBank.load();
        return;
      case 6:
        cvBank = new ImagePack("cv", 19, 15);
        cvBank.load();
        Logger.logMessage("loading0 end");
        return;
      case 0:
        Logger.logMessage("loading0 start");
        // Group 0 creates the ChessScreen, which group 8 later needs for loadBoardFromStorage.
        board = new ChessScreen(this);
        rsrBank = new ImagePack("rsr", 17, 10);
        rsrBank.load();
        return;
      case 1: {
        ImagePack dataPack = new ImagePack("dt", 0, 0);
        // The pack's bytes are read and handed to Audio.playData before load() is called on the
        // pack.
        Audio.playData(dataPack.readBytes());
        dataPack.load();
        return;
      }
      case 8:
        GameCanvas.loadRecord();
        board.loadBoardFromStorage();
        selectSound = new MusicPlayer("s_a");
        return;
      case 10:
        // The players are built in order, and an exception stops the rest silently, so the players
        // after the failing one stay null.
        try {
          selectSound = new MusicPlayer("s_a");
          errorSound = new MusicPlayer("s_c");
          moveSound = new MusicPlayer("s_d");
          captureSound = new MusicPlayer("s_e");
          checkSound = new MusicPlayer("s_f");
          menuSound = new MusicPlayer("s_k");
          confirmSound = new MusicPlayer("s_l");
          cancelSound = new MusicPlayer("s_m");
          drawSound = new MusicPlayer("s_n");
          gameOverSound = new MusicPlayer("s_o");
          invalidSound = new MusicPlayer("s_j");
          cursorSound = new MusicPlayer("s_b");
          startSound = new MusicPlayer("s_g");
          winSound = new MusicPlayer("s_h");
          loseSound = new MusicPlayer("s_i");
          undoSound = new MusicPlayer("s_p");
          return;
        } catch (Exception exception) {
          return;
        } 
    } 
  }
  
  public void onEnter() {}
  
  /**
   * Applies a pending transition, if any; the state painted this frame depends on whether this ran
   * before paint().
   */
  public void update() {
    if (nextState < 0)
      return; 
    previousState = currentState;
    currentState = nextState;
    nextState = -1;
    // A transition requested with transition false only swaps states: ticks, leave work, enter
    // work and the scene reload are all skipped.
    if (!transitionEnabled) {
      transitionEnabled = true;
      return;
    } 
    // Ticks are zeroed before the enter work so each screen's animation starts from frame 0.
    stateSubTick = stateTick = 0;
    leavePreviousState();
    switch (currentState) {
      case 0:
        this.firstRun = false;
        break;
      case 3:
        resetRightBar();
        resetBottomBar();
        this.lineOffset = 0;
        this.pageIndex = 0;
        // The line below reads page 0 right after loading, so it needs loadHelpData to have filled
        // at least that page.
        loadHelpData();
        this.lineCount = (this.helpPages[this.pageIndex]).count;
        break;
      case 2:
        this.menuIndex = 0;
        break;
      case 8:
        this.menuCursor = 0;
        // A zero music volume forces the level to 0 before loadMenuValue copies it into menuValue
        // for row 0.
        if (GameCanvas.musicVolume == 0)
          this.difficulty = 0; 
        loadMenuValue();
        resetRightBar();
        break;
      case 9:
        this.menuCursor = 0;
        restoreMenuValue();
        resetRightBar();
        resetBottomBar();
        break;
      case 10:
        board.resetBoard();
        break;
      case 11:
        GameCanvas.playLoopingMusic(selectSound);
        this.introPhase = 0;
        break;
      case 12:
        board.startEndgame();
        break;
      case 13:
        board.openDialog();
        break;
      case 15:
        board.resetScrollState();
        break;
      default:
        break;
    } 
    // The scene reloads after the enter work, pairing with release() in leavePreviousState.
    this.scene.loadResources();
  }
  
  /**
   * Undoes the setup of the state just left (help tables, music, board dialog), then releases the
   * scene's resources on every applied transition.
   */
  private void leavePreviousState() {
    switch (previousState) {
      case 3:
        unloadHelpData();
        break;
      case 0:
        GameCanvas.stopMusic();
        break;
      case 13:
        board.closeDialog();
        break;
    } 
    this.scene.release();
  }
  
  /**
   * Reads helpCount string tables one after another from rsrBank, starting at entry 17, and then
   * calls load() on the pack; an exception is only logged, and the pages not yet read stay null.
   */
  private void loadHelpData() {
    try {
      this.helpPages = new StringTable[this.helpCount];
      rsrBank.seek(17);
      for (byte b = 0; b < this.helpCount; b++)
        this.helpPages[b] = new StringTable(rsrBank.readBytes()); 
      rsrBank.load();
      Logger.logMessage("load help data end");
      return;
    } catch (Exception exception) {
      Logger.logMessage(new StringBuffer().append("load txt err @:").append(exception.getMessage()).toString());
      return;
    } 
  }
  
  private void unloadHelpData() {
    // Drops every page reference and then the array, so the tables can be collected while other
    // screens run.
    for (byte b = 0; b < this.helpCount; this.helpPages[b++] = null);
    this.helpPages = null;
  }
  
  /**
   * Requests a transition with resets and enter work; it takes effect at the next update().
   */
  public static void goToState(int state) {
    requestState(state, true);
  }
  
  public static void requestState(int state, boolean transition) {
    transitionEnabled = transition;
    nextState = state;
  }
  
  /**
   * Draws the text top-left anchored (20) at x 6, y 301; drawRightText mirrors it top-right
   * anchored (24) at x 234.
   */
  public static void drawLeftText(String text, int color) {
    GameCanvas.graphics.setColor(color);
    GameCanvas.graphics.drawString(text, 6, 301, 20);
  }
  
  public static void drawRightText(String text, int color) {
    GameCanvas.graphics.setColor(color);
    GameCanvas.graphics.drawString(text, 240 - 6, 301, 24);
  }
  
  public void onKeyPressed(int key) {}
  
  public void onKeyReleased(int key) {}
  
  public void onExit() {}
  
  /**
   * Draws one frame: the state painter runs first and handles its own keys, then the overlays are
   * drawn on top.
   */
  public void paint(Graphics paramGraphics) {
    // While a queued message is shown, any key advances the queue and is consumed here, so the
    // state painter sees noKey this frame.
    if (this.messageActive && GameCanvas.lastKey != GameCanvas.noKey) {
      nextMessage();
      GameCanvas.lastKey = GameCanvas.noKey;
    } 
    switch (currentState) {
      case 2:
        paintMainMenu(paramGraphics);
        break;
      case 8:
        paintSettings(paramGraphics);
        break;
      case 0:
        paintSplash(paramGraphics);
        break;
      case 11:
        paintIntro(paramGraphics);
        break;
      case 12:
        board.drawMenuScreen(paramGraphics);
        break;
      case 13:
        board.drawEndScreen(paramGraphics);
        break;
      case 14:
        board.drawStoreScreen(paramGraphics);
        break;
      case 15:
        board.drawSlotScreen(paramGraphics);
        break;
      case 9:
        paintMenu(paramGraphics);
        break;
      case 10:
        board.drawBoardScene(paramGraphics);
        board.drawOverlay(paramGraphics);
        break;
      case 3:
        paintHelp(paramGraphics);
        break;
      // The play state runs the board's update, input, AI and render steps in that order, all from
      // within paint.
      case 6:
        board.update();
        board.handleInput();
        board.runAiTurn();
        board.render(paramGraphics);
        break;
    } 
    this.scene.draw();
    // The queued message takes precedence: while it is active, the dialog and timed box are
    // neither drawn nor given keys.
    if (this.messageActive) {
      paintMessage(paramGraphics);
      return;
    } 
    paintDialog(paramGraphics);
    paintMessageBox(paramGraphics);
  }
  
  /**
   * Four-phase intro driven by stateTick: a fade over the background, two title halves sliding
   * together, frame-stepped art, then a sliding image before leaving for the splash or the main
   * menu.
   */
  private void paintIntro(Graphics paramGraphics) {
    if (this.introPhase == 0) {
      paintBackground(paramGraphics);
      // The last argument drops by 40 every two frames: 250 at ticks 0-1, 210 at ticks 2-3, down
      // to 50 at ticks 10-11.
      GameCanvas.fillTiledRect(0, 0, 240, 320, 0, 250 - stateTick / 2 * 40);
      stateTick++;
      // The test runs after the increment, so phase 0 lasts 12 frames (ticks 0-11).
      if (stateTick / 2 > 5) {
        this.introPhase = 1;
        stateTick = 0;
      } 
    } else if (this.introPhase == 1) {
      paintBackground(paramGraphics);
      // The halves move toward each other by tick / 8 of their travel; at tick 4 the upper one is
      // at y 29 + 296/8 = 66.
      paramGraphics.drawImage(cvBank.getImage(12), 120, 29 + 74 * stateTick / 8, 0x20 | 1);
      paramGraphics.drawImage(cvBank.getImage(11), 120, 167 - 78 * stateTick / 8, 0x10 | 1);
      stateTick++;
      if (stateTick / 2 > 4) {
        this.introPhase = 2;
        stateTick = 0;
      } 
    } else if (this.introPhase == 2) {
      paintBackground(paramGraphics);
      paramGraphics.drawImage(cvBank.getImage(12), 120, 96, 0x20 | 1);
      paramGraphics.drawImage(cvBank.getImage(11), 120, 96, 0x10 | 1);
      paramGraphics.drawImage(cvBank.getImage(16), 120, 48, 17);
      // Changes frame every two ticks; ticks 8-10 fall through to the default frame.
      switch (stateTick / 2) {
        case 0:
          cvBank.getImage(6);
          paramGraphics.drawImage(cvBank.currentImage, 120, 93, 17);
          break;
        case 1:
          cvBank.getImage(7);
          paramGraphics.drawImage(cvBank.currentImage, 120, 83, 17);
          GameCanvas.fillTiledRect(0, 0, 240, 320, 0, 150);
          break;
        case 2:
          cvBank.getImage(3);
          paramGraphics.drawImage(cvBank.currentImage, 120, 86, 17);
          break;
        case 3:
        default:
          cvBank.getImage(1);
          paramGraphics.drawImage(cvBank.currentImage, 120, 76, 17);
          break;
      } 
      // At tick 10 the phase moves on; the counter is not incremented on that frame, so phase 2
      // draws 11 frames.
      if (stateTick / 2 > 4) {
        this.introPhase = 3;
        stateTick = 0;
      } else {
        stateTick++;
      } 
    } else {
      paintBackground(paramGraphics);
      paramGraphics.drawImage(cvBank.getImage(12), 120, 96, 0x20 | 1);
      paramGraphics.drawImage(cvBank.getImage(11), 120, 96, 0x10 | 1);
      paramGraphics.drawImage(cvBank.getImage(16), 120, 48, 17);
      cvBank.getImage(1);
      paramGraphics.drawImage(cvBank.currentImage, 120, 76, 17);
      // Ticks 12-15 show image 15; earlier ticks show image 17 moving right.
      switch (stateTick / 2) {
        case 6:
        case 7:
          cvBank.getImage(15);
          paramGraphics.drawImage(cvBank.currentImage, 121, 51, 17);
          break;
        default:
          cvBank.getImage(17);
          // x = 81 + 78 * tick / 12, so tick 6 gives 81 + 39 = 120.
          paramGraphics.drawImage(cvBank.currentImage, 81 + 78 * stateTick / 12, 53, 20);
          break;
      } 
      stateTick++;
      // After 16 frames the intro requests state 0 on the first run and state 2 otherwise.
      if (stateTick > 15) {
        if (this.firstRun) {
          goToState(0);
        } else {
          goToState(2);
        } 
        stateTick = 0;
      } 
    } 
  }
  
  /**
   * Draws the title scene shifted vertically by offsetY; the two halves meet at y 96 + offsetY,
   * one bottom-anchored above and one top-anchored below that line, and image 16 is added when
   * showTitle is set.
   */
  private void paintTitleBar(Graphics paramGraphics, int offsetY, boolean showTitle) {
    // The background goes to GameCanvas.graphics, not to the passed Graphics.
    paintBackground(GameCanvas.graphics);
    paramGraphics.drawImage(cvBank.getImage(12), 120, 96 + offsetY, 0x20 | 1);
    paramGraphics.drawImage(cvBank.getImage(11), 120, 96 + offsetY, 0x10 | 1);
    if (showTitle)
      paramGraphics.drawImage(cvBank.getImage(16), 120, 48 + offsetY, 17); 
    cvBank.getImage(1);
    paramGraphics.drawImage(cvBank.currentImage, 120, 76 + offsetY, 17);
  }
  
  /**
   * Fills the 240x320 screen, then draws two layers scrolling in opposite directions, with image
   * 18 drawn both before and after them.
   */
  private void paintBackground(Graphics paramGraphics) {
    paramGraphics.setColor(3679762);
    paramGraphics.fillRect(0, 0, 240, 320);
    paramGraphics.drawImage(cvBank.getImage(0), 120, 0, 17);
    cvBank.getImage(18);
    paramGraphics.drawImage(cvBank.currentImage, 239, 319, 8 | 0x20);
    // The loop runs twice per call, so each layer is drawn twice and moves twice per frame: 8 px
    // right for layer B and 4 px left for layer A.
    for (byte b = 0; b < 2; b++) {
      cvBank.getImage(4);
      // Each layer is drawn at its offset and again 240 px away, so the two copies together cover
      // the screen width while it scrolls.
      paramGraphics.drawImage(cvBank.currentImage, this.bgScrollA, 320, 0x20 | 4);
      paramGraphics.drawImage(cvBank.currentImage, this.bgScrollA + 240, 320, 0x20 | 4);
      cvBank.getImage(5);
      paramGraphics.drawImage(cvBank.currentImage, this.bgScrollB, 320, 0x20 | 4);
      paramGraphics.drawImage(cvBank.currentImage, this.bgScrollB - 240, 320, 0x20 | 4);
      this.bgScrollB += 4;
      this.bgScrollA -= 2;
      // The offsets wrap back to 0 once they move past a full screen width in either direction.
      if (this.bgScrollB > 240)
        this.bgScrollB = 0; 
      if (this.bgScrollA < -240)
        this.bgScrollA = 0; 
    } 
    cvBank.getImage(18);
    paramGraphics.drawImage(cvBank.currentImage, 239, 319, 8 | 0x20);
  }
  
  /**
   * Any key leaves for the main menu; meanwhile the title is drawn and image 10 blinks.
   */
  private void paintSplash(Graphics paramGraphics) {
    if (GameCanvas.lastKey != GameCanvas.noKey)
      goToState(2); 
    paintTitleBar(paramGraphics, 0, true);
    // stateTick is wrapped to 0-7 below, so the image shows for 4 frames and hides for 4.
    if (stateTick < 4) {
      cvBank.getImage(10);
      GameCanvas.graphics.drawImage(cvBank.currentImage, 120, 220, 17);
    } 
    stateTick++;
    stateTick &= 0x7;
  }
  
  /**
   * Help screen: left and right keys change the page, up and down scroll 10 visible lines, and a
   * scrollbar shows the position.
   */
  private void paintHelp(Graphics paramGraphics) {
    switch (GameCanvas.lastKey) {
      case -4:
      case 54:
        GameCanvas.playOnceMusic(cursorSound);
        // Changing the page resets the scroll position and restarts the right bar's slide.
        this.pageIndex = GameCanvas.wrapIncrement(this.pageIndex, this.helpCount, true);
        this.lineOffset = 0;
        this.lineCount = (this.helpPages[this.pageIndex]).count;
        resetRightBar();
        break;
      case -3:
      case 52:
        GameCanvas.playOnceMusic(cursorSound);
        this.pageIndex = GameCanvas.wrapDecrement(this.pageIndex, this.helpCount, true);
        this.lineOffset = 0;
        this.lineCount = (this.helpPages[this.pageIndex]).count;
        resetRightBar();
        break;
      case -7:
        GameCanvas.playOnceMusic(errorSound);
        goToState(previousState);
        break;
    } 
    // Line scrolling reads keyCode while page changes read lastKey, so the two respond to
    // different key fields of GameCanvas.
    switch (GameCanvas.keyCode) {
      case -2:
      case 56:
        // Scrolls down only while lines remain below the 10 visible ones; for example, 22 lines
        // allow offsets 0-12.
        if (this.lineOffset + 10 < this.lineCount)
          this.lineOffset = GameCanvas.wrapIncrement(this.lineOffset, this.lineCount, false); 
        break;
      case -1:
      case 50:
        if (this.lineOffset > 0)
          this.lineOffset = GameCanvas.wrapDecrement(this.lineOffset, this.lineCount, false); 
        break;
    } 
    paintPanel(paramGraphics, 300, 161);
    int top = 20;
    paramGraphics.drawImage(smlBank.getImage(57), 120, top, 17);
    // Each page title is a 20-px strip of image 24, selected by pageIndex * 20.
    drawClipped(paramGraphics, smlBank.getImage(24), 120, top + 10, 0, this.pageIndex * 20, 81, 20, 17);
    drawBouncingImage(paramGraphics, 75, 165, top + 20, 0x8 | 0x2, 4 | 0x2);
    int textY = top + 40 + 10;
    int barX = 236 - 6;
    // With top 20 this is 310 - 20 - 40 - 10 - 20 = 220 px, and the text starts at y 70.
    int barHeight = 310 - top - 40 - 10 - 20;
    paramGraphics.setColor(11501077);
    paramGraphics.drawRect(barX, textY, 6, barHeight);
    paramGraphics.setColor(11501077);
    // Thumb y = 70 + offset * 220 / count and height = min(10, count) * 220 / count; with 22 lines
    // at offset 5 that is y 120 and height 100. Pages need at least one line because count is the
    // divisor.
    paramGraphics.fillRect(barX + 2, textY + this.lineOffset * barHeight / (this.helpPages[this.pageIndex]).count, 3, ((10 > (this.helpPages[this.pageIndex]).count) ? (this.helpPages[this.pageIndex]).count : 10) * barHeight / (this.helpPages[this.pageIndex]).count);
    paramGraphics.setColor(8212525);
    int textX = 56;
    for (int j = this.lineOffset; j < this.lineOffset + 10 && j < this.lineCount; j++) {
      paramGraphics.drawString((this.helpPages[this.pageIndex]).getString(j), textX, textY, 20);
      textY += 20;
    } 
    paintRightBar(2);
  }
  
  private void resetBottomBar() {
    this.bottomBarOffset = -30;
  }
  
  /**
   * Applies the value just picked on settings rows 0 and 1; row 2 has nothing to apply.
   */
  private void applyMenuChoice() {
    switch (this.menuCursor) {
      case 0:
        this.difficulty = this.menuValue;
        // Level 0-3 maps to volume 0, 33, 66 or 100 through integer division.
        GameCanvas.musicVolume = 100 * this.difficulty / 3;
        GameCanvas.playOnceMusic(menuSound);
        break;
      case 1:
        this.opponentType = this.menuValue;
        switch (this.opponentType) {
          case 5:
            // Value 5 takes the index from the hour, 0 picks one from randomRange(0, 3), and
            // values 1-4 map to indexes 0-3.
            board.bookIndex = timeOfDay();
            break;
          case 0:
            board.bookIndex = GameCanvas.randomRange(0, 3);
            break;
          default:
            board.bookIndex = this.opponentType - 1;
            break;
        } 
        GameCanvas.playOnceMusic(cursorSound);
        break;
      case 2:
        break;
    } 
  }
  
  /**
   * Maps the current hour to a bookIndex value: 0-7 and 19-23 give 1, 8-11 give 0, 12-14 give 2,
   * 15-18 give 3; for example, 13:00 gives 2.
   */
  public int timeOfDay() {
    this.calendar.setTime(new Date());
    // Field 11 is Calendar.HOUR_OF_DAY, 0-23, so the final return 0 is only reached outside that
    // range.
    int i = this.calendar.get(11);
    if (i >= 0 && i <= 7)
      return 1; 
    if (i >= 8 && i <= 11)
      return 0; 
    if (i >= 12 && i <= 14)
      return 2; 
    if (i >= 15 && i <= 18)
      return 3; 
    if (i >= 19 && i <= 23)
      return 1; 
    return 0;
  }
  
  /**
   * Copies the stored value of the settings row under the cursor into menuValue (row 2 keeps the
   * previous value) and restarts the slide and bottom bar animations.
   */
  private void loadMenuValue() {
    switch (this.menuCursor) {
      case 0:
        this.menuValue = this.difficulty;
        break;
      case 1:
        this.menuValue = this.opponentType;
        break;
      case 2:
        break;
    } 
    resetSlide();
    resetBottomBar();
  }
  
  private void resetSlide() {
    this.slideFrame = 0;
  }
  
  /**
   * Settings screen: three rows at a spacing derived from the panel height, left and right
   * changing the row value, up and down moving the cursor, and a yes/no dialog for resetting
   * progress.
   */
  private void paintSettings(Graphics paramGraphics) {
    paintPanel(paramGraphics, 300, 161);
    int spacing = 20;
    paramGraphics.drawImage(smlBank.getImage(57), 120, spacing, 17);
    drawClipped(paramGraphics, smlBank.getImage(47), 120, spacing + 10, 0, 0, 81, 20, 17);
    int i = 310 - spacing - 40 - 10 - 20;
    int listY = spacing + 40 + 10;
    // Layout: (220 - 60) / 4 = 40, so rows start at y 110 and sit 60 px apart (110, 170, 230).
    spacing = (i - 60) / 4;
    int rowY = listY + spacing;
    spacing += 20;
    // The highlight grows 146 * slideFrame / 3 px per frame: 0, 48, 97, then 146, held once
    // slideFrame clamps at 3.
    drawButton(39, 146 * this.slideFrame / 3, rowY + spacing * this.menuCursor - 3, 0, false);
    if (++this.slideFrame > 3)
      this.slideFrame = 3; 
    for (byte row = 0; row < 3; row++) {
      if (row == 1 && row == 2) {
        drawClipped(paramGraphics, smlBank.getImage(38), 42, rowY + spacing * row, 0, 28, 56, 14, 20);
      } else {
        drawClipped(paramGraphics, smlBank.getImage(38), 42, rowY + spacing * row, 0, 14 * row, 56, 14, 20);
      } 
      switch (row) {
        case 1:
          smlBank.getImage(40 + this.opponentType);
          paramGraphics.drawImage(smlBank.currentImage, 156, rowY + 7 + spacing * row, 3);
          // The arrows are placed 5 px outside the edges of the opponent image, using its width.
          if (this.menuCursor == 1)
            drawBouncingImage(paramGraphics, 156 - smlBank.getWidth(40 + this.opponentType) / 2 - 5, 156 + smlBank.getWidth(40 + this.opponentType) / 2 + 5, rowY + 7 + spacing * row, 0x8 | 0x2, 4 | 0x2); 
          break;
        case 0:
          smlBank.getImage(66);
          paramGraphics.setColor(10186270);
          for (byte b = 0; b < 5; b++)
            paramGraphics.drawLine(116, rowY + 5 * b - 3, 196, rowY + 5 * b - 3); 
          for (byte level = 0; level < this.difficulty; level++)
            drawClipped(paramGraphics, smlBank.currentImage, 136 + level * 20, rowY + 7, 0, 0, 13, 22, 3); 
          break;
        case 2:
          smlBank.getImage(38);
          drawClipped(paramGraphics, smlBank.currentImage, 156, rowY + 7 + spacing * row, 0, 42, 56, 14, 3);
          break;
      } 
    } 
    // The bottom bar shows on row 2 only when the saved value read by readSaveBits differs from
    // 1400, the same check that decides between the dialog and the notice below.
    if (this.menuCursor == 2 && 
      GameCanvas.readSaveBits(16404, 0) != 1400)
      paintBottomBar(2); 
    paintRightBar(2);
    // While the dialog is open it takes every key and the menu keys below are skipped; only the
    // yes choice resets and saves progress.
    if (this.dialogOpen) {
      switch (GameCanvas.lastKey) {
        case -7:
          hideDialog();
          return;
        // 36864 and 36865 are the ids that paintDialog registers for its yes and no boxes.
        case 36864:
        case 36865:
          hideDialog();
          if (GameCanvas.lastKey - 36864 == 0) {
            board.resetProgress();
            board.saveProgress();
          } 
          return;
        case -6:
        case -5:
        case 53:
          hideDialog();
          if (this.dialogChoice == 0) {
            board.resetProgress();
            board.saveProgress();
          } 
          hideDialog();
          return;
      } 
      return;
    } 
    // Number of values the current row cycles through: 4 levels, 6 opponent settings, 1 on the
    // reset row.
    byte b = 0;
    switch (this.menuCursor) {
      case 0:
        b = 4;
        break;
      case 1:
        b = 6;
        break;
      case 2:
        b = 1;
        break;
    } 
    switch (GameCanvas.lastKey) {
      case -3:
      case 52:
        this.menuValue = GameCanvas.wrapDecrement(this.menuValue, b, true);
        applyMenuChoice();
        break;
      case -4:
      case 54:
        this.menuValue = GameCanvas.wrapIncrement(this.menuValue, b, true);
        applyMenuChoice();
        break;
      case -7:
        GameCanvas.playOnceMusic(errorSound);
        goToState(previousState);
        break;
      case -5:
      case -6:
      case 53:
        if (this.menuCursor != 2) {
          GameCanvas.playOnceMusic(errorSound);
          goToState(previousState);
          break;
        } 
        // The reset is refused when the settings screen was entered from the play state (6).
        if (previousState == 6) {
          showMessage("请先退出棋局！");
          GameCanvas.playOnceMusic(invalidSound);
          break;
        } 
        if (GameCanvas.readSaveBits(16404, 0) != 1400) {
          // showDialog(..., false) starts with the no box highlighted.
          showDialog("确定复位段位积分？", false);
          break;
        } 
        showMessageTimed("积分已经是初始值了！", 10);
        board.resetProgress();
        board.saveProgress();
        GameCanvas.playOnceMusic(invalidSound);
        break;
      case -1:
      case 50:
        this.menuCursor = GameCanvas.wrapDecrement(this.menuCursor, 3, true);
        loadMenuValue();
        GameCanvas.playOnceMusic(cursorSound);
        break;
      case -2:
      case 56:
        this.menuCursor = GameCanvas.wrapIncrement(this.menuCursor, 3, true);
        loadMenuValue();
        GameCanvas.playOnceMusic(cursorSound);
        break;
    } 
  }
  
  /**
   * Stores menuValue into the option field of the row under the cursor; rows 3-5 store into
   * scoreValues[row - 3].
   */
  private void saveMenuValue() {
    switch (this.menuCursor) {
      case 3:
      case 4:
      case 5:
        this.scoreValues[this.menuCursor - 3] = this.menuValue;
        break;
      case 0:
        this.boardStyle = this.menuValue;
        break;
      case 1:
        this.pieceStyle = this.menuValue;
        break;
      case 2:
        this.playerSide = this.menuValue;
        // Choosing playerSide 0 moves the cursor to row 3 and stores menuValue there by recursion;
        // any other side zeroes all three scores.
        if (this.playerSide == 0) {
          this.menuCursor = 3;
          saveMenuValue();
          break;
        } 
        for (byte b = 0; b < this.scoreValues.length; b++)
          this.scoreValues[b] = 0; 
        break;
    } 
  }
  
  /**
   * Loads the stored value of the option row under the cursor into menuValue; rows 3-5 send the
   * cursor back to row 0 unless playerSide is 0, so with other sides wrapping onto those rows
   * lands on row 0.
   */
  private void restoreMenuValue() {
    switch (this.menuCursor) {
      case 3:
      case 4:
      case 5:
        if (this.playerSide != 0) {
          this.menuCursor = 0;
          restoreMenuValue();
          break;
        } 
        this.menuValue = this.scoreValues[this.menuCursor - 3];
        break;
      case 0:
        this.menuValue = this.boardStyle;
        break;
      case 1:
        this.menuValue = this.pieceStyle;
        break;
      case 2:
        this.menuValue = this.playerSide;
        break;
    } 
    resetSlide();
  }
  
  /**
   * Pre-game options: rows 0-2 (board, pieces, side) plus score rows 3-5; each change is stored at
   * once, confirm starts the game in mode 0, and back returns to the intro state 11.
   */
  public void paintMenu(Graphics paramGraphics) {
    // Number of values on each row: 2, 4, 3, and 3 for each score row.
    byte optionCount = 0;
    switch (this.menuCursor) {
      case 0:
        optionCount = 2;
        break;
      case 1:
        optionCount = 4;
        break;
      case 2:
        optionCount = 3;
        break;
      case 3:
      case 4:
      case 5:
        optionCount = 3;
        break;
    } 
    switch (GameCanvas.lastKey) {
      case -4:
      case 54:
        this.menuValue = GameCanvas.wrapIncrement(this.menuValue, optionCount, true);
        // On row 1, values 1 and 3 are stepped over in the direction of travel, so that row only
        // settles on 0 or 2.
        if (this.menuCursor == 1 && (this.menuValue == 1 || this.menuValue == 3))
          this.menuValue = (this.menuValue + 1) % 4; 
        saveMenuValue();
        GameCanvas.playOnceMusic(cursorSound);
        break;
      case -3:
      case 52:
        this.menuValue = GameCanvas.wrapDecrement(this.menuValue, optionCount, true);
        if (this.menuCursor == 1 && (this.menuValue == 1 || this.menuValue == 3))
          this.menuValue = (this.menuValue - 1 + 4) % 4; 
        saveMenuValue();
        GameCanvas.playOnceMusic(cursorSound);
        break;
      case -1:
      case 50:
        this.menuCursor = GameCanvas.wrapDecrement(this.menuCursor, 6, true);
        restoreMenuValue();
        GameCanvas.playOnceMusic(cursorSound);
        break;
      case -2:
      case 56:
        this.menuCursor = GameCanvas.wrapIncrement(this.menuCursor, 6, true);
        restoreMenuValue();
        GameCanvas.playOnceMusic(cursorSound);
        break;
      case -6:
      case -5:
      case 53:
        GameCanvas.playOnceMusic(errorSound);
        startGame(0);
        break;
      case -7:
        GameCanvas.playOnceMusic(errorSound);
        goToState(11);
        break;
      case 4101:
        // Touch ids 4096-4101 come from the addTouchArea calls below (4096 + row for rows 0-2,
        // 4099 + b for the score rows), so subtracting 4096 gives the row.
        this.menuCursor = GameCanvas.lastKey - 4096;
        restoreMenuValue();
        GameCanvas.playOnceMusic(cursorSound);
        break;
      case 4100:
        this.menuCursor = GameCanvas.lastKey - 4096;
        restoreMenuValue();
        GameCanvas.playOnceMusic(cursorSound);
        break;
      case 4099:
        this.menuCursor = GameCanvas.lastKey - 4096;
        restoreMenuValue();
        GameCanvas.playOnceMusic(cursorSound);
        break;
      case 4098:
        this.menuCursor = GameCanvas.lastKey - 4096;
        restoreMenuValue();
        GameCanvas.playOnceMusic(cursorSound);
        break;
      case 4097:
        this.menuCursor = GameCanvas.lastKey - 4096;
        restoreMenuValue();
        GameCanvas.playOnceMusic(cursorSound);
        break;
      case 4096:
        this.menuCursor = GameCanvas.lastKey - 4096;
        restoreMenuValue();
        GameCanvas.playOnceMusic(cursorSound);
        break;
    } 
    paintPanel(paramGraphics, 300, 161);
    byte top = 20;
    paramGraphics.drawImage(smlBank.getImage(57), 120, top, 17);
    drawClipped(paramGraphics, smlBank.getImage(47), 120, top + 10, 0, 20, 81, 20, 17);
    int i = 310 - top - 40 - 10 - 20;
    int listY = top + 40 + 10;
    // Rows start at y 70 and sit 35 px apart; the score rows follow row 2 at y 175, 210 and 245.
    byte rowHeight = 35;
    // On the score rows the highlight starts 30 px further right and is 30 px narrower.
    drawButton(39 + ((this.menuCursor > 2) ? 30 : 0), (146 - ((this.menuCursor > 2) ? 30 : 0)) * this.slideFrame / 3, listY + rowHeight * this.menuCursor - 3, 0, false);
    if (++this.slideFrame > 3)
      this.slideFrame = 3; 
    byte row;
    for (row = 0; row < 3; row++) {
      drawClipped(paramGraphics, smlBank.getImage(38), 67, listY + rowHeight * row, 0, 14 * (5 + row), 56, 14, 20);
      GameCanvas.addTouchArea(row + 4096, 67, listY + rowHeight * row, 56, 14);
    } 
    for (row = 0; row < 3; row++)
      drawClipped(paramGraphics, smlBank.getImage(60), 42, listY + rowHeight * row - 3, (this.menuCursor == row) ? 20 : 0, 0, 20, 20, 20); 
    for (row = 0; row < 3; row++) {
      switch (row) {
        case 0:
          drawClipped(paramGraphics, smlBank.getImage(36), 163, listY + rowHeight * row, 0, 14 * (0 + this.boardStyle), 41, 14, 17);
          break;
        case 1:
          drawClipped(paramGraphics, smlBank.getImage(36), 163, listY + rowHeight * row, 0, 14 * (3 + this.pieceStyle), 41, 14, 17);
          break;
        case 2:
          drawClipped(paramGraphics, smlBank.getImage(36), 163, listY + rowHeight * row, 0, 14 * (7 + this.playerSide), 41, 14, 17);
          i = 63 + 16;
          for (byte b = 0; b < this.scoreValues.length; b++) {
            int scoreY = listY + rowHeight * row + b * 35 + rowHeight;
            smlBank.getImage(59);
            drawClipped(paramGraphics, smlBank.currentImage, i, scoreY, 0, 17 * b, 38, 17, 0x4 | 0x10);
            // The score rows only take touches once the cursor is on row 2 or below it.
            if (this.menuCursor >= 2)
              GameCanvas.addTouchArea(4099 + b, i, scoreY, 38, 17); 
            if (this.menuCursor == 3 + b) {
              drawBouncingImage(paramGraphics, i + 38 + 3, i + 38 + 3 + 23 + 3, scoreY + 2, 20, 20);
              // The arrow touch areas use ids -3 and -4, the same values the left and right key
              // cases above handle.
              GameCanvas.addTouchArea(-3, i + 38 + 3, scoreY + 2, 20, 20);
              GameCanvas.addTouchArea(-4, i + 38 + 3 + 23 + 3, scoreY + 2, 20, 20);
            } 
            // Numbers are right-aligned: drawNumber draws the last digit at x and moves left.
            drawNumber(this.scoreValues[b], i + 57, scoreY + 3);
          } 
          break;
      } 
    } 
    if (this.menuCursor <= 2) {
      drawBouncingImage(paramGraphics, 143, 183, listY + rowHeight * this.menuCursor, 0x8 | 0x10, 4 | 0x10);
      GameCanvas.addTouchArea(-3, 236 - 113, listY + rowHeight * this.menuCursor, 20, 20);
      GameCanvas.addTouchArea(-4, 236 - 53, listY + rowHeight * this.menuCursor, 20, 20);
    } 
    paintBottomBar(2);
    paintRightBar(2);
  }
  
  /**
   * Draws image 4 at the left and a mirrored copy at the right, each pushed outward by
   * shakeOffset; every call advances the shared offset, which runs from -1 to 6 and back, so two
   * calls in a frame move it twice.
   */
  private void drawBouncingImage(Graphics paramGraphics, int leftX, int rightX, int y, int leftAnchor, int rightAnchor) {
    smlBank.getImage(4);
    paramGraphics.drawImage(smlBank.currentImage, leftX - this.shakeOffset, y, leftAnchor);
    GameCanvas.drawMirrored(smlBank.currentImage, rightX + this.shakeOffset, y, rightAnchor);
    this.shakeOffset += this.shakeDir;
    if (this.shakeOffset > 5 || this.shakeOffset < 0)
      this.shakeDir = -this.shakeDir; 
  }
  
  /**
   * Draws value right to left from x, taking each 9x12 digit from image 32 at srcX digit * 9; 305
   * draws 5 at x, 0 at x - 9 and 3 at x - 18. Zero draws a single 0, and a negative value draws
   * nothing.
   */
  private void drawNumber(int value, int x, int y) {
    smlBank.getImage(32);
    if (value == 0) {
      drawClipped(GameCanvas.graphics, smlBank.currentImage, x, y, 0, 0, 9, 12, 20);
    } else {
      while (value > 0) {
        drawClipped(GameCanvas.graphics, smlBank.currentImage, x, y, value % 10 * 9, 0, 9, 12, 20);
        value /= 10;
        x -= 9;
      } 
    } 
  }
  
  /**
   * Records the mode, activates the board, and requests the play state (6) for the next update().
   */
  public void startGame(int mode) {
    selectedMode = mode;
    board.setActive(true);
    goToState(6);
  }
  
  /**
   * Main menu: six rows 29 px apart from y 110, a highlight that slides in, and selection by key
   * or touch; the last row opens an exit confirmation.
   */
  private void paintMainMenu(Graphics paramGraphics) {
    paintTitleBar(paramGraphics, -75, false);
    int row;
    for (row = 0; row < 6; row++) {
      cvBank.getImage(13);
      paramGraphics.drawImage(cvBank.currentImage, 120, 110 + 29 * row, 17);
      cvBank.getImage(8);
      // The label strip for each row comes from a 4-bit field of the packed constant, taken at bit
      // position row * 4.
      drawClipped(paramGraphics, cvBank.currentImage, 120, 110 + 29 * row + 5, 0, 18 * (5517840 >> (row << 2) & 0xF), 90, 18, 17);
      GameCanvas.addTouchArea(4096 + row, 120 - 45, 110 + 29 * row, 90, 29);
      if (this.menuIndex == row) {
        cvBank.getImage(14);
        GameCanvas.drawMirrored(cvBank.currentImage, 120 + this.slideX, 110 + 29 * row - 1, 0x4 | 0x10);
        paramGraphics.drawImage(cvBank.currentImage, 120 - this.slideX, 110 + 29 * row - 1, 0x8 | 0x10);
        // The selected label is drawn only once the halves have closed, which takes two frames
        // (120, 60, 0).
        if (this.slideX == 0) {
          cvBank.getImage(9);
          drawClipped(paramGraphics, cvBank.currentImage, 120, 110 + 29 * row + 2, 0, 25 * (5517840 >> (row << 2) & 0xF), 115, 25, 17);
        } 
        this.slideX -= 60;
        if (this.slideX < 0)
          this.slideX = 0; 
      } 
    } 
    // While the exit dialog is open it takes all keys; yes saves the record and asks the canvas to
    // stop.
    if (this.dialogOpen) {
      switch (GameCanvas.lastKey) {
        case -7:
          GameCanvas.playOnceMusic(errorSound);
          hideDialog();
          break;
        case 36864:
        case 36865:
          hideDialog();
          if (GameCanvas.lastKey - 36864 == 0) {
            GameCanvas.saveRecord();
            GameCanvas.requestStop();
          } 
          break;
        case -6:
        case -5:
        case 53:
          GameCanvas.playOnceMusic(errorSound);
          hideDialog();
          if (this.dialogChoice == 0) {
            GameCanvas.saveRecord();
            GameCanvas.requestStop();
            break;
          } 
          hideDialog();
          break;
      } 
      return;
    } 
    // -1 means no row was chosen this frame.
    row = -1;
    switch (GameCanvas.lastKey) {
      case -1:
      case 50:
        GameCanvas.playOnceMusic(cursorSound);
        this.menuIndex = GameCanvas.wrapDecrement(this.menuIndex, 6, true);
        this.slideX = 120;
        break;
      case -2:
      case 56:
        GameCanvas.playOnceMusic(cursorSound);
        this.menuIndex = GameCanvas.wrapIncrement(this.menuIndex, 6, true);
        this.slideX = 120;
        break;
      case -6:
      case -5:
      case 53:
        GameCanvas.playOnceMusic(errorSound);
        row = this.menuIndex;
        break;
    } 
    // Touch ids 4096 + row from the loop above select the row directly and also move the cursor
    // there.
    if (GameCanvas.lastKey >= 4096 && GameCanvas.lastKey <= 4112)
      row = this.menuIndex = GameCanvas.lastKey - 4096; 
    // Rows 0-4 go to states 9, 10, 12, 8 and 3; row 5 asks before exiting.
    switch (row) {
      case 0:
        goToState(9);
        break;
      case 1:
        goToState(10);
        break;
      case 2:
        requestState(12, true);
        break;
      case 3:
        goToState(8);
        break;
      case 4:
        goToState(3);
        break;
      case 5:
        GameCanvas.playOnceMusic(errorSound);
        showDialog("确定退出？", false);
        break;
    } 
  }
  
  private void resetRightBar() {
    this.rightBarOffset = -30;
  }
  
  /**
   * Slides the left soft-key bar in from the left edge: its offset goes -30, -15, 0, 15, 30, 40
   * over five frames, and styles outside 0-3 jump straight to 40.
   */
  public void paintBottomBar(int style) {
    drawButton(this.bottomBarOffset - 40, 40, 298, style, false);
    if (style >= 0 && style <= 3) {
      this.bottomBarOffset += 15;
      if (this.bottomBarOffset >= 40)
        this.bottomBarOffset = 40; 
    } else {
      this.bottomBarOffset = 40;
    } 
    smlBank.getImage(31);
    // The left bar uses the left 35 px of image 31, anchored bottom-left (36).
    drawClipped(GameCanvas.graphics, smlBank.currentImage, this.bottomBarOffset - 40 + 5, 315, 0, 0, 35, 17, 36);
  }
  
  public void endUnused() {}
  
  /**
   * Mirror of paintBottomBar for the right edge: x = 240 - offset + 40 with width -40, so at
   * offset 40 the bar spans x 200-240, and at -30 it starts off-screen at 310.
   */
  public void paintRightBar(int style) {
    drawButton(240 - this.rightBarOffset + 40, -40, 298, style, false);
    if (style >= 0 && style <= 3) {
      this.rightBarOffset += 15;
      if (this.rightBarOffset >= 40)
        this.rightBarOffset = 40; 
    } else {
      this.rightBarOffset = 40;
    } 
    smlBank.getImage(31);
    drawClipped(GameCanvas.graphics, smlBank.currentImage, 240 - this.rightBarOffset + 40 - 5, 315, 35, 0, 35, 17, 40);
  }
  
  /**
   * Fills a 20-px-high bar of barColors[style] from x over |width| px and puts cap image 61 +
   * style at its far end; a negative width grows leftward with a mirrored cap, bothEnds adds a cap
   * at x, and styles outside barColors draw nothing.
   */
  public void drawButton(int x, int width, int y, int style, boolean bothEnds) {
    if (style >= 0 && style < this.barColors.length) {
      int i = this.barColors[style];
      boolean leftward = width < 0;
      GameCanvas.graphics.setColor(i);
      GameCanvas.graphics.fillRect(leftward ? (x + width) : x, y, Math.abs(width), 20);
      if (leftward) {
        GameCanvas.drawMirrored(smlBank.getImage(61 + style), x + width, y, 24);
        if (bothEnds)
          GameCanvas.graphics.drawImage(smlBank.getImage(61 + style), x, y, 20); 
      } else {
        GameCanvas.graphics.drawImage(smlBank.getImage(61 + style), x + width, y, 20);
        if (bothEnds)
          GameCanvas.drawMirrored(smlBank.getImage(61 + style), x, y, 24); 
      } 
      return;
    } 
  }
  
  /**
   * Draws the width x height sub-rectangle of image at (srcX, srcY): the anchor is turned into a
   * top-left corner, the clip is set to that box, and the whole image is drawn shifted by -srcX,
   * -srcY. With anchor 17 (TOP | HCENTER), x 120 and width 81, the box starts at x 80.
   */
  public static void drawClipped(Graphics paramGraphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
    int dx = 0;
    int dy = 0;
    if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
      dx -= width; 
    if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
      dy -= height; 
    if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
      dx -= width >> 1; 
    if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
      dy -= height >> 1; 
    paramGraphics.setClip(x + dx, y + dy, width, height);
    paramGraphics.drawImage(image, x + dx - srcX, y + dy - srcY, 20);
    // The clip is reset to the full 240x320 screen, so any clip the caller set before the call is
    // lost.
    paramGraphics.setClip(0, 0, 240, 320);
  }
  
  /**
   * Opens the dialog; yesChosen true highlights the left box (choice 0).
   */
  public void showDialog(String text, boolean yesChosen) {
    this.dialogOpen = true;
    this.dialogChoice = yesChosen ? 0 : 1;
    this.dialogText = text;
  }
  
  public void hideDialog() {
    this.dialogOpen = false;
    this.dialogText = "";
  }
  
  /**
   * Draws the yes/no dialog and toggles the choice on left or right. It runs after the state
   * painter, which has already acted on confirm keys, so a toggle made here applies from the next
   * frame.
   */
  private void paintDialog(Graphics paramGraphics) {
    if (!this.dialogOpen)
      return; 
    switch (GameCanvas.lastKey) {
      case -4:
      case 54:
        this.dialogChoice = (this.dialogChoice == 0) ? 1 : 0;
        break;
      case -3:
      case 52:
        this.dialogChoice = (this.dialogChoice == 0) ? 1 : 0;
        break;
    } 
    GameCanvas.fillTiledRect(0, 130, 240, 60, 0, 100);
    paramGraphics.setColor(16181684);
    if (this.dialogChoice == 0) {
      // The highlight colour changes only in the play state when board.bookIndex is 1.
      GameCanvas.fillTiledRect(93, 160, 24, 24, (currentState == 6 && board.bookIndex == 1) ? 10526883 : 0, 150);
    } else {
      GameCanvas.fillTiledRect(123, 160, 24, 24, (currentState == 6 && board.bookIndex == 1) ? 10526883 : 0, 150);
    } 
    paramGraphics.setColor(16777215);
    ChessScreen.drawOutlinedText(paramGraphics, this.dialogText, 120, 0 - 3 - 18 + 160, 17, 16777215, 2039583);
    paramGraphics.drawString("是", 105, 163, 17);
    paramGraphics.drawString("否", 135, 163, 17);
    // Registers the ids 36864 (yes) and 36865 (no) that the state painters check; the boxes at x
    // 93 and 123 are centred on the labels at 105 and 135.
    GameCanvas.addKeyTouchArea(1, 36864, 93, 160, 24, 24);
    GameCanvas.addKeyTouchArea(1, 36865, 123, 160, 24, 24);
  }
  
  /**
   * Tiles image 7 in 29-px steps inside a clip of height rows centred on centerY, then adds a top
   * piece 10 px above and a bottom piece below; with 300 and 161 the clip spans y 11-311 using 11
   * tiles.
   */
  public void paintPanel(Graphics paramGraphics, int height, int centerY) {
    int i = centerY - height / 2 - 10;
    paramGraphics.setClip(0, i + 10, 240, height);
    for (byte b = 0; b < height / 29 + 1; b++)
      paramGraphics.drawImage(smlBank.getImage(7), 120, i + 10 + b * 29, 17); 
    paramGraphics.setClip(0, 0, 240, 320);
    smlBank.getImage(9);
    paramGraphics.drawImage(smlBank.currentImage, 120, i, 17);
    smlBank.getImage(5);
    paramGraphics.drawImage(smlBank.currentImage, 120, centerY + height / 2, 17);
  }
  
  public void setMessageOffset(int offset) {
    this.messageOffset = offset;
  }
  
  /**
   * Sets the duration before showMessage so that -1 marks the box persistent; the duration stays
   * in force until clearMessage restores 10.
   */
  public void showMessageTimed(String text, int duration) {
    this.messageDuration = duration;
    showMessage(text);
    this.messageOffset = 0;
  }
  
  /**
   * Starts the timed box at frame count 1 and splits the text into at most 6 lines of 200 px.
   */
  public void showMessage(String text) {
    this.messageOffset = 0;
    this.messageState = 1;
    this.messageText = text;
    this.messageLines = StringTable.splitLines(this.messageText, 200, 6);
    if (this.messageDuration == -1)
      this.messagePersistent = true; 
  }
  
  public void clearMessage() {
    this.messageState = 0;
    this.messageLines = null;
    this.messageDuration = 10;
    this.messagePersistent = false;
  }
  
  /**
   * Hides the current queued message and shows the next one, if any; after the last one the
   * overlay simply stays off.
   */
  public void nextMessage() {
    this.messageActive = false;
    this.messageSlideX = 120;
    this.messageIndex++;
    if (this.messageIndex < this.messageQueue.length)
      displayMessage(this.messageQueue[this.messageIndex]); 
  }
  
  /**
   * Shows the first message at once; messages must hold at least one entry.
   */
  public void showMessageQueue(String[] messages) {
    this.messageQueue = messages;
    this.messageIndex = 0;
    displayMessage(messages[this.messageIndex]);
  }
  
  public void displayMessage(String text) {
    this.messageText = text;
    this.messageLines = StringTable.splitLines(this.messageText, 200, 6);
    this.messageSlideX = 120;
    this.messageActive = true;
  }
  
  /**
   * Draws the queued message sliding in from the right, at most two lines, vertically centred on y
   * 160.
   */
  private void paintMessage(Graphics paramGraphics) {
    if (!this.messageActive)
      return; 
    int i = this.messageSlideX;
    int gap = 2;
    int j = gap + (18 + gap) * this.messageLines[0];
    GameCanvas.fillTiledRect(0, 140, 240, 50, 0, 100);
    GameCanvas.addTouchArea(-6, 0, 0, 240, 320);
    // The text block is 2 + 20 * lines px tall; two lines give 42, so the top is 139 and the lines
    // sit at y 141 and 161.
    j = 160 - j / 2;
    if (this.messageLines[0] == 1) {
      paramGraphics.setColor(16777215);
      paramGraphics.drawString(this.messageText, i + 120, j + gap, 17);
    } else {
      int m = 0;
      // Line k runs from the sum of the earlier line lengths to that sum plus messageLines[k + 1],
      // and the last drawn line is cut at the end of the text.
      for (int k = 0; k < 2 && k < this.messageLines[0]; k++) {
        if (k == 0) {
          m = 0;
        } else {
          m += this.messageLines[k];
        } 
        int n = (k + 1 >= this.messageLines[0]) ? this.messageText.length() : (m + this.messageLines[k + 1]);
        if (n >= this.messageText.length())
          n = this.messageText.length(); 
        paramGraphics.setColor(16777215);
        paramGraphics.drawString(this.messageText.substring(m, n), i + 120, j + gap + (18 + gap) * k, 17);
      } 
    } 
    // The slide moves 10 px per frame from 120 to 0, so the text travels from x 240 to the centre
    // in 12 frames.
    this.messageSlideX -= 10;
    if (this.messageSlideX < 0)
      this.messageSlideX = 0; 
  }
  
  /**
   * Draws the timed box, moved down by messageOffset, with shadowed text laid out as in
   * paintMessage, and clears it when its frame count reaches messageDuration.
   */
  private void paintMessageBox(Graphics paramGraphics) {
    if (this.messageState <= 0)
      return; 
    int gap = 2;
    int j = 2 + (18 + 2) * this.messageLines[0];
    GameCanvas.fillTiledRect(0, 135 + this.messageOffset, 240, 50, 0, 100);
    GameCanvas.addKeyTouchArea(2, 36866, 0, 135 + this.messageOffset, 240, 50);
    j = 160 - j / 2 + this.messageOffset;
    if (this.messageLines[0] == 1) {
      ChessScreen.drawShadowText(paramGraphics, this.messageText, 120, j + gap, 17, 16777215, 0);
    } else {
      int m = 0;
      for (int k = 0; k < 2 && k < this.messageLines[0]; k++) {
        if (k == 0) {
          m = 0;
        } else {
          m += this.messageLines[k];
        } 
        int n = (k + 1 >= this.messageLines[0]) ? this.messageText.length() : (m + this.messageLines[k + 1]);
        if (n >= this.messageText.length())
          n = this.messageText.length(); 
        ChessScreen.drawShadowText(paramGraphics, this.messageText.substring(m, n), 120, j + gap + (18 + gap) * k, 17, 16777215, 0);
      } 
    } 
    // The count starts at 1 and is checked after each increment, so the default duration of 10
    // shows the box for 9 frames; with -1 the comparison always passes and the box stays.
    if (++this.messageState >= (this.messageDuration))
      if (this.messageDuration == -1) {
        return;
      } else if (this.messageState >= this.messageDuration) {
        clearMessage();
        return;
      }  
  }
  
  /**
   * Event 1 starts the board's search; every other event is ignored.
   */
  public static void onBoardEvent(int event) {
    switch (event) {
      case 1:
        board.startSearch();
        return;
    } 
  }
}
