/*
 * Replacement, written for this project, for the maker's io library: an input stream that
 * reports how far it has been read.
 */
package com.daldator.io;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read from a stream of a known total length, so that the progress of a long
 * reading can be shown.
 */
public class MonitoredInputStream extends FilterInputStream {

  /** Status before the first byte is read, when not-started states are asked for. */
  public static final long NOT_STARTED = -1;

  private final long maxLength;
  private volatile long count = 0;
  private volatile long startTime = 0;
  private volatile long endTime = 0;

  /**
   * @param in the monitored stream
   * @param bufferSize the size of the read buffer
   * @param maxLength the total length expected, used to compute the progress
   */
  public MonitoredInputStream(InputStream in, int bufferSize, long maxLength) {
    super(new BufferedInputStream(in, bufferSize));
    this.maxLength = maxLength;
  }

  private void counted(long n) {
    if (startTime == 0) {
      startTime = System.currentTimeMillis();
    }
    if (n < 0) {
      if (endTime == 0) {
        endTime = System.currentTimeMillis();
      }
    } else {
      count += n;
    }
  }

  @Override
  public int read() throws IOException {
    int b = super.read();
    counted(b < 0 ? -1 : 1);
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int n = super.read(b, off, len);
    counted(n);
    return n;
  }

  @Override
  public long skip(long n) throws IOException {
    long skipped = super.skip(n);
    counted(skipped);
    return skipped;
  }

  @Override
  public void close() throws IOException {
    if (startTime != 0 && endTime == 0) {
      endTime = System.currentTimeMillis();
    }
    super.close();
  }

  /**
   * @param withSuspend true for the number of bytes read, false for the percentage of the total
   *          length read (0 to 100)
   * @param withNotStarted whether {@link #NOT_STARTED} is returned before the first byte is read
   *          (else 0)
   * @return the progress of the reading
   */
  public long getStatus(boolean withSuspend, boolean withNotStarted) {
    if (startTime == 0 && withNotStarted) {
      return NOT_STARTED;
    }
    if (withSuspend) {
      return count;
    }
    if (endTime != 0 || maxLength <= 0) {
      return endTime != 0 ? 100 : 0;
    }
    return Math.min(100, count * 100 / maxLength);
  }

  /**
   * @param instantTime true for the time elapsed since the reading started, up to now, false for
   *          the time the reading took (up to now while it goes on)
   * @return a time in milliseconds, 0 before the reading started
   */
  public long getSpentTime(boolean instantTime) {
    if (startTime == 0) {
      return 0;
    }
    long end = (instantTime || endTime == 0) ? System.currentTimeMillis() : endTime;
    return end - startTime;
  }

  /**
   * @return the total length expected
   */
  public long getMaxLength() {
    return maxLength;
  }
}
