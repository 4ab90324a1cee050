/*
 * Recolours PNG images by editing the palette in the raw file bytes, then decoding them. Each
 * public method locates the PLTE chunk, changes its RGB entries, rewrites the chunk CRC so the
 * decoder accepts the edit, and calls Image.createImage; decode failures are printed and give
 * null. The caller's byte array is modified in place.
 */
package app.image;

import javax.microedition.lcdui.Image;

public class ImageUtils {

  public static Image toGrayscaleImage(byte[] fileBytes) {
    Image image = null;
    int[] offsets = new int[]{0, 0, 0};

    findPaletteChunk(fileBytes, offsets);
    grayscalePalette(fileBytes, offsets);
    writePltChunk(fileBytes, offsets);

    try {
      image = Image.createImage(fileBytes, 0, fileBytes.length);
    } catch (Exception e) {
      System.out.println((new StringBuffer()).append("getGrayImage  &&  ").append(e.toString())
          .toString());
    }
    return image;
  }

  public static Image fillImageColor(byte[] fileBytes, int color) {
    Image image = null;
    int[] offsets = new int[]{0, 0, 0};

    findPaletteChunk(fileBytes, offsets);
    fillPaletteColor(fileBytes, offsets, color);
    writePltChunk(fileBytes, offsets);

    try {
      image = Image.createImage(fileBytes, 0, fileBytes.length);
    } catch (Exception e) {
      System.out.println((new StringBuffer()).append("getGrayImage  &&  ").append(e.toString())
          .toString());
    }
    return image;
  }

  public static Image replaceColors(byte[] fileBytes, int[] fromColors, int[] toColors) {
    Image image = null;
    int[] offsets = new int[]{0, 0, 0};

    findPaletteChunk(fileBytes, offsets);
    // Pairs run in order, so a later pair can match a colour written by an earlier one; toColors
    // must be at least as long as fromColors.
    for (int i = 0; i < fromColors.length; ++i) {
      replaceSingleColor(fileBytes, offsets, fromColors[i], toColors[i]);
    }
    writePltChunk(fileBytes, offsets);

    try {
      image = Image.createImage(fileBytes, 0, fileBytes.length);
    } catch (Exception e) {
      System.out.println((new StringBuffer()).append("getPalettedImage  &&  ").append(e.toString())
          .toString());
    }
    return image;
  }

  public static Image replaceColor(byte[] fileBytes, int fromColor, int toColor) {
    Image image = null;
    int[] offsets = new int[]{0, 0, 0};

    findPaletteChunk(fileBytes, offsets);
    replaceSingleColor(fileBytes, offsets, fromColor, toColor);
    writePltChunk(fileBytes, offsets);

    try {
      image = Image.createImage(fileBytes, 0, fileBytes.length);
    } catch (Exception e) {
      System.out.println((new StringBuffer()).append("getPalettedImage  &&  ").append(e.toString())
          .toString());
    }
    return image;
  }

  /**
   * Walks chunks from offset 8, just past the PNG signature; each chunk is a 4-byte length, a
   * 4-byte type, the data and a 4-byte CRC, hence the +12 step. It fills outOffsets with the
   * palette data start, the CRC position and the entry count, and a file without PLTE runs off the
   * array. For example, a 48-byte PLTE at cursor 33 gives data at 41, the CRC at 89 and 16
   * entries.
   */
  private static void findPaletteChunk(byte[] fileBytes, int[] outOffsets) {
    int cursor = 0;
    int chunkLength = 0;
    cursor = 8;
    while (true) {
      if (fileBytes[cursor + 4] == (byte) 0x50  // 'P'
          && fileBytes[cursor + 5] == (byte) 0x4C // 'L'
          && fileBytes[cursor + 6] == (byte) 0x54 // 'T'
          && fileBytes[cursor + 7] == (byte) 0x45) { // 'E'
        break;
      }
      chunkLength = readIntAt(fileBytes, cursor);
      cursor += chunkLength + 12;
    }
    chunkLength = readIntAt(fileBytes, cursor);
    outOffsets[2] = chunkLength / 3;
    outOffsets[0] = cursor + 8;
    outOffsets[1] = cursor + 8 + chunkLength;
  }

  /**
   * Big-endian 32-bit read, the byte order PNG uses for chunk lengths.
   */
  private static int readIntAt(byte[] fileBytes, int offset) {
    int i1 = (fileBytes[offset] & 0xFF) << 24;
    i1 |= (fileBytes[offset + 1] & 0xFF) << 16;
    i1 |= (fileBytes[offset + 2] & 0xFF) << 8;
    i1 |= fileBytes[offset + 3] & 0xFF;
    return i1;
  }

  private static void grayscalePalette(byte[] fileBytes, int[] offsets) {
    int count = 0;
    int cursor = offsets[0];
    while (count < offsets[2]) {
      // Each entry becomes the integer mean of its channels, so (200, 100, 0) becomes 100 in all
      // three.
      byte gray = (byte) (((fileBytes[cursor] & 0xFF) + (fileBytes[cursor + 1] & 0xFF)
          + (fileBytes[cursor + 2] & 0xFF)) / 3);
      fileBytes[cursor] = gray;
      fileBytes[cursor + 1] = gray;
      fileBytes[cursor + 2] = gray;
      count++;
      cursor += 3;
    }
  }

  /**
   * Every entry gets the same RGB, so every palette-indexed pixel takes that colour; only PLTE
   * changes, so transparency stored elsewhere in the file is kept.
   */
  private static void fillPaletteColor(byte[] fileBytes, int[] offsets, int color) {
    int count = 0;
    int cursor = offsets[0];
    while (count < offsets[2]) {
      fileBytes[cursor] = (byte) (color >> 16 & 255);
      fileBytes[cursor + 1] = (byte) (color >> 8 & 255);
      fileBytes[cursor + 2] = (byte) (color >> 0 & 255);
      count++;
      cursor += 3;
    }
  }

  /**
   * Changes only the first entry equal to fromColor and then stops; if none matches, the palette
   * is left as it was.
   */
  private static void replaceSingleColor(byte[] fileBytes, int[] offsets, int fromColor,
      int toColor) {
    byte fromR = (byte) (fromColor >> 16 & 255);
    byte fromG = (byte) (fromColor >> 8 & 255);
    byte fromB = (byte) (fromColor >> 0 & 255);
    int count = 0;
    int cursor = offsets[0];
    int offset = 0;
    while (count < offsets[2]) {
      if (fromR == fileBytes[cursor]
          && fromG == fileBytes[cursor + 1]
          && fromB == fileBytes[cursor + 2]) {
        fileBytes[cursor] = (byte) (toColor >> 16 & 255);
        fileBytes[cursor + 1] = (byte) (toColor >> 8 & 255);
        fileBytes[cursor + 2] = (byte) (toColor >> 0 & 255);
        return;
      }
      count++;
      cursor += 3;
    }
  }

  /**
   * The CRC spans the 4 type bytes just before the data plus the palette entries, and is written
   * big-endian over the old CRC.
   */
  private static void writePltChunk(byte[] fileBytes, int[] offsets) {
    int chunkCrc = crc32(fileBytes, offsets[0] - 4, offsets[2] * 3 + 4);
    fileBytes[offsets[1]] = (byte) (chunkCrc >> 24 & 255);
    fileBytes[offsets[1] + 1] = (byte) (chunkCrc >> 16 & 255);
    fileBytes[offsets[1] + 2] = (byte) (chunkCrc >> 8 & 255);
    fileBytes[offsets[1] + 3] = (byte) (chunkCrc & 255);
  }

  /**
   * Builds the lookup table on every call, then runs the table-driven update starting from all
   * ones and inverts the result.
   */
  private static int crc32(byte[] fileBytes, int offset, int length) {
    // PNG CRC32 (polynomial 0xEDB88320) over chunk type + data
    int crc = -1;
    int[] table = new int[256];
    for (int n = 0; n < 256; ++n) {
      int c = n;
      for (int k = 0; k < 8; ++k) {
        if ((c & 1) == 1) {
          c = 0xEDB88320 ^ c >>> 1;
        } else {
          c >>>= 1;
        }
      }
      table[n] = c;
    }
    for (int n = offset; n < length + offset; ++n) {
      // The & 255 keeps the index in range even though the byte is sign-extended.
      crc = table[(crc ^ fileBytes[n]) & 255]
          ^ crc >>> 8;
    }

    return ~crc;
  }
}
