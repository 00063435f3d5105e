package com.daldator.jcms.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An output stream writing each line it receives to a log4j logger, at a given level (used to
 * redirect System.out or System.err to the logs). A line is logged at each end of line and on
 * flush; empty lines are not logged.
 */
public class Log4jOutputStream extends OutputStream {

  private final Logger log;

  private final Level level;

  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  /**
   * @param log the logger
   * @param level the level of the messages
   * @throws IllegalArgumentException if the logger or the level is null
   */
  public Log4jOutputStream(Logger log, Level level) throws IllegalArgumentException {
    if (log == null || level == null) {
      throw new IllegalArgumentException("Logger and level must not be null");
    }
    this.log = log;
    this.level = level;
  }

  @Override
  public synchronized void write(int b) {
    if (b == '\n') {
      flushLine();
    } else {
      buffer.write(b);
    }
  }

  @Override
  public synchronized void flush() {
    flushLine();
  }

  @Override
  public void close() {
    flush();
  }

  private void flushLine() {
    if (buffer.size() == 0) {
      return;
    }
    String line = new String(buffer.toByteArray(), Charset.defaultCharset());
    buffer.reset();
    if (line.endsWith("\r")) {
      line = line.substring(0, line.length() - 1);
    }
    if (line.length() > 0) {
      log.log(level, line);
    }
  }

}
