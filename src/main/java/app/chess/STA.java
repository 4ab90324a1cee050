/*
 * MIDlet entry point: on first start it creates one GameCanvas, shows it and runs it on its own
 * thread; later startApp calls only call showNotify, and pauseApp forwards to hideNotify.
 */
package app.chess;

import app.game.GameCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class STA extends MIDlet {
    public static STA instance;
    GameCanvas view;
    
    public void startApp() {
        if (view != null) {
            view.showNotify();
            return;
        }
        instance = this;
        view = new GameCanvas();
        Display.getDisplay(this).setCurrent(view);
        new Thread(view).start();
    }
   
    public void pauseApp() {
        if (view != null) {
            view.hideNotify();
        }
    }
    
    public void destroyApp(boolean unconditional) {
    }
}
