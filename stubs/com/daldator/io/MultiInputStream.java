/*
 * Replacement, written for this project, for the maker's io library: reads several input
 * streams one after the other.
 */
package com.daldator.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Concatenates input streams: each one is read to its end, closed, and the next one follows.
 * Null entries are skipped.
 */
public class MultiInputStream extends InputStream {

  private final InputStream[] streams;
  private int current = 0;

  public MultiInputStream(InputStream[] streams) {
    this.streams = streams;
  }

  /** Skips the streams that are null or ended; false when there is none left. */
  private boolean nextStream() throws IOException {
    while (current < streams.length && streams[current] == null) {
      current++;
    }
    return current < streams.length;
  }

  private void endCurrent() throws IOException {
    streams[current].close();
    streams[current] = null;
    current++;
  }

  @Override
  public int read() throws IOException {
    while (nextStream()) {
      int b = streams[current].read();
      if (b >= 0) {
        return b;
      }
      endCurrent();
    }
    return -1;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    while (nextStream()) {
      int n = streams[current].read(b, off, len);
      if (n > 0) {
        return n;
      }
      if (n < 0) {
        endCurrent();
      }
    }
    return -1;
  }

  @Override
  public int available() throws IOException {
    return nextStream() ? streams[current].available() : 0;
  }

  @Override
  public void close() throws IOException {
    IOException first = null;
    for (int i = 0; i < streams.length; i++) {
      if (streams[i] != null) {
        try {
          streams[i].close();
        } catch (IOException e) {
          first = first == null ? e : first;
        }
        streams[i] = null;
      }
    }
    current = streams.length;
    if (first != null) {
      throw first;
    }
  }
}
