/*
 * Replacement, written for this project, for the maker's io library: normalizes line
 * delimiters while reading.
 */
package com.daldator.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Turns every line delimiter ("\r\n" or a lone "\r") into the Unix one ("\n").
 */
public class LineDelimiterFilterInputStream extends FilterInputStream {

  public LineDelimiterFilterInputStream(InputStream in) {
    super(new PushbackInputStream(in, 1));
  }

  @Override
  public int read() throws IOException {
    int b = in.read();
    if (b == '\r') {
      int next = in.read();
      if (next != '\n' && next >= 0) {
        ((PushbackInputStream) in).unread(next);
      }
      return '\n';
    }
    return b;
  }

  @Override
  public int read(byte[] buf, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    int i = 0;
    while (i < len) {
      int b = read();
      if (b < 0) {
        return i == 0 ? -1 : i;
      }
      buf[off + i++] = (byte) b;
      if (in.available() <= 0) {
        break;
      }
    }
    return i;
  }

  @Override
  public long skip(long n) throws IOException {
    long i = 0;
    while (i < n && read() >= 0) {
      i++;
    }
    return i;
  }

  @Override
  public boolean markSupported() {
    return false;
  }
}
