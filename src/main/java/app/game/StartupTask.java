/*
 * Runnable that runs LoadingScreen's loading work, then stops loading.
 */
package app.game;

import app.chess.LoadingScreen;

public class StartupTask implements Runnable {

  public final void run() {
    LoadingScreen.runLoad();
    LoadingScreen.stopLoading();
  }

}
