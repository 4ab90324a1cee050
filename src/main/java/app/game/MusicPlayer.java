/*
 * Wraps one media Player built from a bundled resource named after fileName plus ".b". The
 * resource's first byte picks WAV, MIDI, AMR or MPEG, and its remaining bytes are the audio.
 * GameCanvas calls prepare first and starts playback only when it returns true, which keeps
 * playLooping and playOnce from reaching a null player.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {

  private Player player;
  private byte[] musicData;

  public MusicPlayer(String fileName) {
    try {
      InputStream stream = "".getClass().getResourceAsStream((
          new StringBuffer()).append("/").append(fileName).append(".b")
          .toString());
      // the first byte selects the audio format
      int format = stream.read();
      // The buffer size comes from available() after the format byte, so it assumes the stream
      // reports all remaining bytes.
      musicData = new byte[stream.available()];
      new DataInputStream(stream).readFully(musicData);
      stream.close();
      stream = null;
      ByteArrayInputStream inputStream = new ByteArrayInputStream(
          musicData);
      // Any other format value leaves player null, and prepare then returns false.
      switch (format) {
        case 0:
          player = Manager.createPlayer(inputStream, "audio/x-wav");
          break;

        case 1:
          player = Manager.createPlayer(inputStream, "audio/midi");
          break;

        case 2:
          player = Manager.createPlayer(inputStream, "audio/amr");
          break;

        case 3:
          player = Manager.createPlayer(inputStream, "audio/mpeg");
          break;
      }
    } catch (Throwable e) {
      // Any failure, including a missing resource, escapes unchecked from the constructor.
      throw rethrow(e);
    }
  }

  public boolean prepare() throws MediaException {
    if (player == null) {
      return false;
    }
    player.realize();
    player.prefetch();
    // Volume is read at prepare time, so a change to musicVolume takes effect on the next prepare.
    VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
    if (vc != null) {
      vc.setLevel(GameCanvas.musicVolume);
    }
    return true;
  }

  public void stop() throws MediaException {
    if (player == null) {
      return;
    } else {
      player.stop();
      return;
    }
  }

  public boolean playLooping() throws MediaException {
    player.setLoopCount(10000);
    player.start();
    return true;
  }

  public boolean playOnce() throws MediaException {
    player.setLoopCount(1);
    player.start();
    return true;
  }

  // rethrows any throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
