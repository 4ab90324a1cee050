/*
 * Reads big-endian ints and shorts. Each byte is XORed with 0x3A, token is subtracted, and the low
 * 8 bits are kept before the bytes are joined most significant first.
 */
package app.image;

import java.io.DataInputStream;
import java.io.IOException;

public class DataReader {

  public static int readObfuscatedInt(DataInputStream in, byte token) throws IOException {
    // read four obfuscated bytes and reconstruct the 32-bit big-endian value
    byte b3 = (byte) ((in.readByte() ^ 0x3A) - token);
    byte b2 = (byte) ((in.readByte() ^ 0x3A) - token);
    byte b1 = (byte) ((in.readByte() ^ 0x3A) - token);
    byte b0 = (byte) ((in.readByte() ^ 0x3A) - token);
    return ((b3 & 0xFF) << 24)
         | ((b2 & 0xFF) << 16)
         | ((b1 & 0xFF) << 8)
         | ((b0 & 0xFF) << 0);
  }

  public static short readObfuscatedShort(DataInputStream in, byte token) throws IOException {
    // Applies the same per-byte decoding as the int reader, over two bytes.
    byte hi = (byte) ((in.readByte() ^ 0x3A) - token);
    byte lo = (byte) ((in.readByte() ^ 0x3A) - token);
    return (short) (((hi & 0xFF) << 8) | ((lo & 0xFF) << 0));
  }

}
