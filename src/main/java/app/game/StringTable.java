/*
 * Loads a table of strings from a stream and splits text into lines that fit a pixel width. The
 * stream holds a count, one length byte per string, then an int length and a UTF-8 text block; the
 * lengths are summed into end offsets and the decoded text is cut at them.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

public class StringTable {

  public int count;
  private String[] strings;
  private static String punctuationChars = ".,;。，；？！?!、)]}>）'`”";

  public StringTable(DataInputStream in) throws IOException {
    count = in.readUnsignedShort();
    // Holds count + 1 entries, so entry 0 is start offset 0 and entry i + 1 ends string i.
    short[] lengths = new short[count + 1];

    // cumulative end offsets of each string in the text block
    for (int i = 1; i <= count; ++i) {
      lengths[i] = (short) (in.readUnsignedByte() + lengths[i - 1]);
    }

    int textLen = in.readInt();
    byte[] textBytes = new byte[textLen];
    in.readFully(textBytes, 0, textLen);

    String textStr = new String(textBytes, 0, textLen, "UTF-8");
    strings = new String[count];
    for (int i = 0; i < count; ++i) {
      strings[i] = textStr.substring(lengths[i], lengths[i + 1]);
    }

    textBytes = null;
    textStr = null;
    textLen = 0;
    System.gc();
  }

  public void release() {
    for (int i = 0; i < count; ++i) {
      strings[i] = null;
    }
    strings = null;
  }

  /**
   * Out-of-range indexes give an empty string instead of throwing.
   */
  public String getString(int index) {
    if (index >= 0 && index < count) {
      return strings[index];
    } else {
      return "";
    }
  }

  /**
   * Returns line lengths with the line count in element 0. Each line starts at charsPerLine
   * characters and grows while one more character still fits maxWidth; if 9 characters fit but 10
   * do not, the line gets 9.
   */
  public static byte[] splitLines(String s, int maxWidth, int charsPerLine) {
    int len = s.length();
    int width = charsPerLine;
    int search = 0;
    int lineLen = 0;
    byte[] lineLengths = new byte[len / charsPerLine + 2];
    do {
      if (len <= search + width) {
        lineLen++;
        lineLengths[lineLen] = (byte) (len - search);
        lineLengths[0] = (byte) lineLen;
        break;
      }
      if (GameCanvas.font.substringWidth(s, search, width + 1) > maxWidth) {
        lineLen++;
        lineLengths[lineLen] = (byte) width;
        search += width;
        width = charsPerLine;
      } else {
        width++;
      }
    } while (true);
    return lineLengths;
  }
}
