/*
 * Writes bytes, little-endian 16-, 32- and 64-bit values, and ASCII or UTF-16LE strings one after
 * another into a fixed-size array chosen at construction, advancing pos after each byte. The array
 * never grows, so writing past buflen throws ArrayIndexOutOfBoundsException. getBytes copies out
 * everything up to the furthest position reached, and reset rewinds writing to the start so
 * earlier bytes get overwritten.
 */
package com.daldator.jcms.webdav;

/**
 * Utility class to easily write to a byte array buffer.
 */
public class ByteBuffer {
  public final static String REVISION = "$Revision: 23893 $";
  /**
   * pos is the next write index and size is the high-water mark, which only reset and getBytes
   * update, so bytes written before a reset that lie beyond the current pos are still returned.
   */
  int pos, size;
  byte[] buf;

  /**
   * Creates a new instance of ByteBuffer
   */
  public ByteBuffer(int buflen) {
    buf = new byte[buflen];
    pos = 0;
    size = 0;
  }

  public void putByte(byte b) {
    buf[pos++] = b;
  }

  public void putChar(char c) {
    // Low byte first, so 'A' (0x0041) is stored as 41 00.
    buf[pos++] = (byte) ((0xFF)& c);
    buf[pos++] = (byte) ((0xFF)& (c >> 8));
  }

  public void putInt(int c) {
    buf[pos++] = (byte) ((0xFF)& c);
    buf[pos++] = (byte) ((0xFF)& (c >> 8));
    buf[pos++] = (byte) ((0xFF)& (c >> 16));
    buf[pos++] = (byte) ((0xFF)& (c >> 24));
  }

  public void putLong(long c) {
    buf[pos++] = (byte) ((0xFFL)& c);
    buf[pos++] = (byte) ((0xFFL)& (c >> 8));
    buf[pos++] = (byte) ((0xFFL)& (c >> 16));
    buf[pos++] = (byte) ((0xFFL)& (c >> 24));
    buf[pos++] = (byte) ((0xFFL)& (c >> 32));
    buf[pos++] = (byte) ((0xFFL)& (c >> 40));
    buf[pos++] = (byte) ((0xFFL)& (c >> 48));
    buf[pos++] = (byte) ((0xFFL)& (c >> 56));
  }

  public void putBytes(byte[] b) {
    for (int i = 0; i < b.length; i++) {
      buf[pos++] = b[i];
    }
  }

  public void putString(String s) {
    try {
      byte[] b = s.getBytes("US-ASCII");
      putBytes(b);
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  public void putUTF(String s) {
    try {
      byte[] b = s.getBytes("UTF-16LE"); // Little endian, no BOM
      putBytes(b);
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  public void putBSTR(String s, boolean wide) {
    // The prefix is the UTF-16 char count, not the byte count, so "ab" written non-wide gives 02
    // 00 61 62 00.
    putChar((char) s.length());
    if (wide) {
      putUTF(s);
      putChar((char) 0); // null termination
    } else {
      putString(s);
      putByte((byte) 0); // null termination
    }
  }


  public void reset() {
    if (size < pos) {
      size = pos;
    }
    pos = 0;
  }

  public int position() {
    return pos;
  }

  public byte[] getBytes() {
    if (size < pos) {
      size = pos;
    }
    byte[] b = new byte[size];
    for (int i = 0; i < size; i++) {
      b[i] = buf[i];
    }
    return b;
  }
}
