/*
 * Replacement, written for this project, for the maker's io library: a thread that empties
 * a process output.
 */
package com.daldator.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Reads a stream line by line until its end (typically the output of a child process, which would
 * block when its pipe is full), and keeps the lines in a buffer when one is given.
 */
public class StreamGobbler extends Thread {

  private static final Logger logger = Logger.getLogger(StreamGobbler.class);

  private final InputStream in;
  private final StringBuilder buffer;

  /**
   * @param name the name of the thread
   * @param in the stream to read
   * @param buffer receives the lines read, each followed by a line separator; may be null
   */
  public StreamGobbler(String name, InputStream in, StringBuilder buffer) {
    super(name);
    setDaemon(true);
    this.in = in;
    this.buffer = buffer;
  }

  @Override
  public void run() {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (buffer != null) {
          synchronized (buffer) {
            buffer.append(line).append(System.lineSeparator());
          }
        } else if (logger.isDebugEnabled()) {
          logger.debug(getName() + ": " + line);
        }
      }
    } catch (IOException e) {
      logger.debug(getName() + ": stream closed", e);
    }
  }
}
