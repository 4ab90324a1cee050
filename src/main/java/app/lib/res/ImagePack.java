/*
 * Reads a packed resource made of consecutive entries, each an int byte count followed by that
 * many bytes, either all at once into memory or one entry at a time from an open stream. Stored
 * entries are decoded into images on demand, and only the most recently decoded ones are kept in a
 * small ring. currentImage holds the last image selected or recoloured.
 */
package app.lib.res;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.chess.ChessGame;
import app.game.Logger;
import app.image.ImageUtils;

public class ImagePack {

  private String name;
  private DataInputStream stream;
  /**
   * Raw bytes of each entry, filled by load; selectImage and selectTile read from here, so load
   * must run first.
   */
  private byte[][] entries;
  /**
   * Index of the next entry load will fill, so a later load resumes after a read error.
   */
  private int loaded;
  private Image[] images;
  /**
   * Ring of entry indexes whose decoded images are kept in images; -1 marks an empty slot.
   */
  private int[] cached;
  private int cacheNext;
  public Image currentImage;

  public ImagePack(String name, int count, int cacheSize) {
    this.name = name;
    entries = new byte[count][];
    images = new Image[count];
    cached = new int[cacheSize];
    for (int i = 0; i < cacheSize; i++) {
      cached[i] = -1;
    }
    // Opens the stream at the first entry, so load or nextImage can start reading straight away.
    seek(0);
  }

  public void load() {
    try {
      while (loaded < entries.length) {
        entries[loaded++] = readEntry();
      }
    } catch (IOException e) {
      Logger.logNamedString("pack read err : " + name, e.getMessage());
    }
    // The stream is closed afterwards, so nextImage or readBytes need seek first.
    close();
  }

  public void release() {
    close();
    for (int i = 0; i < entries.length; i++) {
      entries[i] = null;
      images[i] = null;
    }
    currentImage = null;
  }

  public Image getImage(int index) {
    return selectImage(index);
  }

  public Image selectImage(int index) {
    Image image = images[index];
    if (image == null) {
      // Decoded from the stored bytes when no kept image exists; with cacheSize 0 this happens on
      // every call.
      image = Image.createImage(entries[index], 0, entries[index].length);
      keep(index, image);
    }
    currentImage = image;
    return image;
  }

  public int getWidth(int index) {
    return selectImage(index).getWidth();
  }

  public void selectTile(int index, byte paletteIndex) {
    // Recolouring works on a copy, so the stored entry bytes stay as loaded for later calls.
    byte[] copy = new byte[entries[index].length];
    System.arraycopy(entries[index], 0, copy, 0, copy.length);
    Palette palette = ChessGame.palettes[paletteIndex];
    currentImage = ImageUtils.replaceColors(copy, palette.from, palette.to);
  }

  public Image nextImage() {
    try {
      // Reads the next entry from the stream without storing it; each call advances one entry.
      byte[] data = readEntry();
      return Image.createImage(data, 0, data.length);
    } catch (IOException e) {
      Logger.logNamedString("pack image err : " + name, e.getMessage());
      return null;
    }
  }

  public DataInputStream readBytes() {
    try {
      return new DataInputStream(new ByteArrayInputStream(readEntry()));
    } catch (IOException e) {
      Logger.logNamedString("pack data err : " + name, e.getMessage());
      return null;
    }
  }

  public void seek(int index) {
    close();
    stream = new DataInputStream(getClass().getResourceAsStream("/" + name));
    try {
      for (int i = 0; i < index; i++) {
        // Each pass reads an entry's length prefix and skips its bytes, so reaching entry 3 reads
        // three prefixes.
        stream.skipBytes(stream.readInt());
      }
    } catch (IOException e) {
      Logger.logNamedString("pack seek err : " + name, e.getMessage());
    }
  }

  private byte[] readEntry() throws IOException {
    byte[] data = new byte[stream.readInt()];
    // readFully throws EOFException if the resource ends before the stated length.
    stream.readFully(data);
    return data;
  }

  private void keep(int index, Image image) {
    if (cached.length == 0) {
      return;
    }
    // With cacheSize 2, selecting 5, 7, then 9 puts 9 in slot 0 and drops the image for 5, which
    // is decoded again next time.
    if (cached[cacheNext] >= 0) {
      images[cached[cacheNext]] = null;
    }
    cached[cacheNext] = index;
    images[index] = image;
    cacheNext = (cacheNext + 1) % cached.length;
  }

  private void close() {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
      }
      stream = null;
    }
  }
}
