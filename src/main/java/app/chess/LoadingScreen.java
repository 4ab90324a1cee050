/*
 * Drives the game's start-up screens. These are a splash with a sliding bar, a tile animation
 * followed by a progress bar that starts stage loads on a background thread, a prompt asking
 * whether to enable sound, and a shrinking-squares transition. draw picks a screen from the
 * controller's currentState, while loadResources and release create and free the images for states
 * 5 and 4. Loading is coordinated through static fields: updateProgress calls startLoad, which
 * clears loadIdle and runs a StartupTask thread, and the next stage waits until stopLoading sets
 * loadIdle again. loadState steps the splash and decides whether runLoad loads a stage or forwards
 * a board event.
 */
package app.chess;

import app.game.GameCanvas;
import app.game.Logger;
import app.game.StartupTask;
import app.lib.res.ImagePack;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingScreen {
    /**
     * Static so the static loading methods can reach the controller; it is set only by the
     * constructor, so an instance must exist before runLoad, updateProgress or loadSplash are
     * used.
     */
    private static ChessGame gameController;
    /**
     * Image pack for the state-5 animation, created in loadResources and nulled in release, so
     * drawLoadAnimation relies on loadResources having run first.
     */
    private static ImagePack resourceLoader = null;
    private Image soundImage;
    private int animFrame = 0;
    private int animPhase = 0;
    /**
     * Splash step: 0, 10, 1, 20 and 2 step drawSplashFrame, -1 marks the splash done, and -100,
     * set when progress passes 120, makes runLoad forward board events instead of loading stages.
     */
    public static int loadState = 0;
    // positions packed as (y << 16) | x
    private int[] positionsA = new int[]{0x5A0031, 0x230065, 0x1C0020, 0x410050};
    private int[] positionsB = new int[]{0x520034, 0x25005F, 0x230024, 0x410049};
    /**
     * One code per group of three frames; for each b from 0 to 3, bit b decides whether tile b is
     * drawn, bit 4+b is the first selectTile argument, bit 8+b picks positionsB over positionsA,
     * and the two bits at 12+2b index a nibble of tileMask.
     */
    private int[] tileCodes = new int[]{0x58001, 0x58003, 0x5B013, 0x53033, 0x53037, 0x5303F, 0x930FF, 0xFFFFF};
    /**
     * Packed like the position tables: entry 0 places image 2, entries 1 and 2 images 3 and 4,
     * entries 3 and 4 sprites 5 and 6 (indexed by spriteIndex - 2).
     */
    private int[] splashCoords = new int[]{0x3A0039, 0x3C003C, 0x4E003D, 0x2A0049, 0x260048};
    /**
     * Nibble k holds the value k, so the lookup in drawLoadAnimation turns a 2-bit index into a
     * byte of the same value.
     */
    private int tileMask = 0x3210;
    public static String message = "";
    private static int loadTarget = 0;
    /**
     * True at start and after stopLoading, false from startLoad on; updateProgress waits on it
     * before moving past an odd progress value.
     */
    private static boolean loadIdle = true;
    private static StartupTask loadThread;
    /**
     * Percent shown by the bar and also the target passed to startLoad; starts at -1 after
     * loadResources and climbs in steps of 5 up to 124, the bar clamping at 100.
     */
    private static int progress = 0;
    private static Image bgImage;
    private static Image barImage;
    
    public LoadingScreen(ChessGame controller) {
        gameController = controller;
    }
    
    public void loadResources() {
        switch (gameController.currentState) {
            case 5: {
                animFrame = 0;
                animPhase = 0;
                try {
                    resourceLoader = new ImagePack("la", 8, 5);
                    resourceLoader.load();
                } catch (Exception ex) {
                }
                // -2 is even, so updateProgress acts on its first call; progress -1 is odd, so
                // that call only checks loadIdle before advancing to 4.
                gameController.stateTick = -2;
                progress = -1;
                break;
            }
        }
    }
    
    public void draw() {
        switch (gameController.currentState) {
            case 5: {
                drawLoadAnimation(GameCanvas.graphics);
                break;
            }
            case 1: {
                drawCountdown();
                break;
            }
            case 4: {
                drawSoundPrompt(GameCanvas.graphics);
                break;
            }
        }
    }
    
    public void release() {
        switch (gameController.previousState) {
            case 5: {
                // Runs when leaving state 5, dropping the animation pack and asking for a
                // collection.
                resourceLoader.release();
                resourceLoader = null;
                System.gc();
                break;
            }
            case 4: {
                soundImage = null;
                break;
            }
        }
    }
    
    private void drawLoadAnimation(Graphics graphics) {
        int originX = 58;
        int originY = 82;
        int framesPerGroup = 3;
        if (animFrame < 0) {
            GameCanvas.fillScreen(0x000000);
            animFrame++;
            return;
        }
        if (animPhase == 0) {
            GameCanvas.fillScreen(0x000000);
            // Frames 0 to 21 draw tiles from tileCodes[animFrame / 3]. Example: on frame 0 code
            // 0x58001 has bit 0 set, bits 4 and 8 clear and bits 12-13 zero, so tile 0 with byte 0
            // is drawn at positionsA[0].
            if (animFrame < 8 * framesPerGroup - (framesPerGroup - 1)) {
                for (int bit = 0; bit < 4; bit++) {
                    if ((tileCodes[animFrame / framesPerGroup] >> bit & 1) != 0) {
                        resourceLoader.selectTile(tileCodes[animFrame / framesPerGroup] >> 4 + bit & 1, (byte) (tileMask >> (tileCodes[animFrame / framesPerGroup] >> 12 + (bit << 1) & 3) * 4 & 0xF));
                        int offset = (tileCodes[animFrame / framesPerGroup] >> 8 + bit & 1) == 0 ? positionsA[bit] : positionsB[bit];
                        // x adds the low half of the packed offset to originX, y adds the high
                        // half to originY.
                        graphics.drawImage(resourceLoader.currentImage, originX + (offset & 0xFFFF), originY + (offset >> 16) & 0xFFFF, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            } else {
                // From frame 22 image 2 is drawn; on frame 22 itself the white fill covers it,
                // giving a one-frame flash.
                resourceLoader.selectImage(2);
                graphics.drawImage(resourceLoader.currentImage, originX + (splashCoords[0] & 0xFFFF), originY + (splashCoords[0] >> 16 & 0xFFFF), Graphics.HCENTER | Graphics.VCENTER);
                if (animFrame <= 8 * framesPerGroup - 2) {
                    GameCanvas.fillScreen(0xFFFFFF);
                }
                if (animFrame > 8 * framesPerGroup - 2) {
                    // After frame 22 the sprite alternates every three frames: animFrame / 3 even
                    // gives image 5, odd gives 6, so frames 24-26 show 5 and 27-29 show 6.
                    int spriteIndex = animFrame / framesPerGroup % 2 == 0 ? 5 : 6;
                    resourceLoader.selectImage(spriteIndex);
                    graphics.drawImage(resourceLoader.currentImage, originX + (splashCoords[spriteIndex - 2] & 0xFFFF), originY + (splashCoords[spriteIndex - 2] >> 16 & 0xFFFF), Graphics.HCENTER | Graphics.VCENTER);
                    resourceLoader.selectImage(3);
                    graphics.drawImage(resourceLoader.currentImage, originX + (splashCoords[1] & 0xFFFF), originY + (splashCoords[1] >> 16 & 0xFFFF), Graphics.HCENTER | Graphics.VCENTER);
                    resourceLoader.selectImage(4);
                    graphics.drawImage(resourceLoader.currentImage, originX + (splashCoords[2] & 0xFFFF), originY + (splashCoords[2] >> 16 & 0xFFFF), Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            animFrame++;
            // After frame 36 (12 * 3) the bar phase starts; only loadResources sets animPhase back
            // to 0.
            if (animFrame > 12 * framesPerGroup) {
                animFrame = 0;
                animPhase = 1;
            }
        } else {
            int barWidth = 100;
            // The bar sits at y 82 + 134 = 216 and x (240 - 100) >> 1 = 70, centred on the
            // 240-pixel width.
            originY = originY + 134;
            GameCanvas.graphics.setColor(0x92329);
            GameCanvas.graphics.fillRect(240 - barWidth >> 1, originY, barWidth, 4);
            GameCanvas.graphics.setColor(0x44B74);
            GameCanvas.graphics.drawRect((240 - barWidth >> 1) - 1, originY - 1, barWidth + 2, 6);
            GameCanvas.graphics.setColor(0x2EC9C2);
            // Clamped to 1..100 for the fill, so progress -1 still shows one pixel and 124 a full
            // bar; at 50 the fill is 100 * 50 / 100 = 50 pixels.
            int percent = progress;
            if (percent <= 0) {
                percent = 1;
            }
            if (percent > 100) {
                percent = 100;
            }
            GameCanvas.graphics.fillRect(240 - barWidth >> 1, originY, barWidth * percent / 100, 5);
            GameCanvas.graphics.setColor(0x13808D);
            GameCanvas.graphics.fillRect(240 - barWidth >> 1, originY + 3, barWidth * percent / 100, 2);
            // Each frame drawn in this phase may start a stage load or advance progress.
            updateProgress();
        }
    }
    
    public static void drawPaused() {
        GameCanvas.graphics.setColor(0x000000);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.drawString("游戏暂停中...", 240 >> 1, 160 - 9, Graphics.HCENTER | Graphics.TOP);
        ChessGame.drawLeftText("继续游戏", 0xFFFFF);
    }
    
    private void drawCountdown() {
        GameCanvas.fillScreen(0xFFFFFF);
        GameCanvas.graphics.setColor(0x000000);
        // Stays 1 only if every cell was skipped; any drawn cell, even one of zero size, clears
        // it.
        int remaining = 1;
        for (int column = 0; column < 9; column++) {
            for (int row = 0; row < 11; row++) {
                // Size grows with column + row and shrinks by one pixel per call as animPhase
                // rises, so top-left squares vanish first. Example: cell (0,0) at animPhase 20 is
                // 13 by 15, centred in its 30 by 32 cell. Width is always two below height, so it
                // turns negative first; cell (8,10) goes last, once animPhase reaches 52.
                int width = column + row + 30 - animPhase + 3;
                int height = column + row + 32 - animPhase + 3;
                if (width < 0 || height < 0) {
                    continue;
                }
                if (width > 30) {
                    width = 30;
                }
                if (height > 32) {
                    height = 32;
                }
                GameCanvas.graphics.fillRect(column * 30 + (30 - width >> 1), row * 32 + (32 - height >> 1), width, height);
                remaining = 0;
            }
        }
        // animPhase is shared with drawLoadAnimation and not reset here, so the wipe continues
        // from its current value; state 0 follows once no cell remains.
        animPhase++;
        if (remaining != 0) {
            gameController.goToState(0);
        }
    }
    
    private void drawSoundPrompt(Graphics graphics) {
        GameCanvas.fillScreen(0x000000);
        // The key is handled before drawing, so the prompt is still painted on the frame that
        // answers it; -7 mutes music, the others set volume 80, and both go to state 11.
        switch (GameCanvas.lastKey) {
            case -7: {
                GameCanvas.musicVolume = 0;
                gameController.goToState(11);
                break;
            }
            case -6: 
            case -5: 
            case 53: {
                GameCanvas.musicVolume = 80;
                gameController.goToState(11);
                break;
            }
        }
        // Image 7 of pack "la" is loaded once and the pack freed at once, keeping only that image;
        // on failure the error is logged and loading is retried next frame.
        if (soundImage == null) {
            try {
                ImagePack loader = new ImagePack("la", 8, 0);
                loader.load();
                soundImage = loader.selectImage(7);
                loader.release();
                loader = null;
                System.gc();
            } catch (Exception ex) {
                Logger.logMessage("err @ create sound pic : " + ex.getMessage());
            }
        }
        graphics.drawImage(soundImage, 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("开启声音？", 120, 165, Graphics.TOP | Graphics.HCENTER);
        ChessGame.drawLeftText("是", 0xFFFFFF);
        ChessGame.drawRightText("否", 0xFFFFFF);
    }
    
    /**
     * Both this and stopLoading lock the class, so their updates to loadTarget, loadIdle and
     * loadThread do not interleave.
     */
    public static synchronized void startLoad(int target) {
        loadTarget = target;
        loadIdle = false;
        loadThread = new StartupTask();
        new Thread(loadThread).start();
    }
    
    public static synchronized void stopLoading() {
        loadIdle = true;
        loadTarget = -1;
        loadThread = null;
    }
    
    public static boolean isLoadingIdle() {
        return loadIdle;
    }
    
    /**
     * While loadState is -1 or higher, loads stage loadTarget and logs any exception; once
     * updateProgress sets -100, the same call goes to onBoardEvent instead.
     */
    public static final synchronized void runLoad() {
        if (loadState >= -1) {
            try {
                gameController.loadStage(loadTarget);
            } catch (Exception ex) {
                Logger.logMessage("loading err in loadByThread!!!" + ex.getMessage());
            }
        } else {
            gameController.onBoardEvent(loadTarget);
        }
    }
    
    private static void updateProgress() {
        // Acts only on even stateTick values: an even progress starts a load with progress as
        // target, and an odd one returns, skipping the end check and increment, until loadIdle is
        // true. From -1 this starts loads at 4, 14 ... 114 with waits at 9, 19 ... 119.
        if (gameController.stateTick % 2 == 0) {
            try {
                if (progress % 2 == 0) {
                    startLoad(progress);
                } else {
                    if (!loadIdle) {
                        return;
                    }
                }
            } catch (Exception ex) {
                Logger.logNamedString("loading err:", ex.getMessage());
            }
        }
        // Reached at 124 after the wait at 119; on an even stateTick that call first starts one
        // more load with target 124.
        if (progress >= 120) {
            gameController.goToState(4);
            loadState = -100;
        }
        if (gameController.stateTick % 2 == 0) {
            progress += 5;
        }
    }
    
    public static void loadSplash() {
        try {
            // Any exception is logged with the current loadState and swallowed, so the frame loop
            // keeps running.
            drawSplashFrame();
        } catch (Exception ex) {
            Logger.logMessage("Loading Err @ " + loadState);
            Logger.logException(ex);
        }
    }
    
    private static void drawSplashFrame() {
        // The "lg" pack is opened once; its first two images serve as background and sliding bar
        // until the splash ends.
        if (bgImage == null) {
            ImagePack loader = new ImagePack("lg", 0, 0);
            bgImage = loader.nextImage();
            barImage = loader.nextImage();
            loader.load();
            loader = null;
        }
        GameCanvas.fillScreen(0xffffff);
        GameCanvas.drawClipped(bgImage, 62, 59, 0, 0, 116, 77);
        GameCanvas.drawClipped(bgImage, 27, 195, 116, 0, 61, 77);
        // One step per frame: 0 moves to 10, and 10 sets stateTick to 5 before moving to 1.
        switch (loadState) {
            case 0: {
                loadState = 10;
                break;
            }
            case 10: {
                gameController.stateTick = 5;
                loadState = 1;
                break;
            }
            case 1: {
                // The bar slides in 25 pixels per frame: stateTick 5 down to 0 gives x 242, 217,
                // 192, 167, 142, 117, then state 20.
                GameCanvas.graphics.drawImage(barImage, 117 + gameController.stateTick * 25, 206, Graphics.TOP | Graphics.LEFT);
                gameController.stateTick--;
                if (gameController.stateTick < 0) {
                    loadState = 20;
                }
                break;
            }
            case 20: {
                GameCanvas.graphics.drawImage(barImage, 117, 206, Graphics.TOP | Graphics.LEFT);
                loadState = 2;
                break;
            }
            case 2: {
                GameCanvas.graphics.drawImage(barImage, 117, 206, Graphics.TOP | Graphics.LEFT);
                // Holds the bar in place until stateSubTick equals 10, then frees both images and
                // enters state 5 with loadState -1, which keeps runLoad on loadStage.
                gameController.stateSubTick++;
                if (gameController.stateSubTick == 10) {
                    bgImage = null;
                    barImage = null;
                    System.gc();
                    gameController.goToState(5);
                    loadState = -1;
                }
                break;
            }
        }
    }
}
