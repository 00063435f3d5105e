/*
 * Replacement, written for this project, for the maker's io library: an output stream that
 * drops what is written.
 */
package com.daldator.io;

import java.io.OutputStream;

/**
 * Writes nowhere.
 */
public class NullOutputStream extends OutputStream {

  @Override
  public void write(int b) {
  }

  @Override
  public void write(byte[] b, int off, int len) {
  }
}
