// Stand-in for the outside sound library sound.Audio, which no registry serves:
// plays the data it is handed through javax.microedition.media.Manager.
package sound;

import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Audio {

  public static void playData(DataInputStream in) {
    try {
      Player player = Manager.createPlayer(in, "audio/x-wav");
      player.realize();
      player.start();
    } catch (Exception e) {
      // no sound device: the game goes on silent
    }
  }
}
