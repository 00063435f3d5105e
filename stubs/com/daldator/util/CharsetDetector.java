/*
 * Replacement, written for this project, for the maker's com.daldator.util library: the charset of
 * a text file, guessed by ICU4J.
 */
package com.daldator.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import com.ibm.icu.text.CharsetMatch;

public class CharsetDetector {

  /**
   * The most likely charset name of the file ("ASCII" when every byte is 7-bit, "UTF-8",
   * "ISO-8859-1", "windows-1252"...), or null when the file cannot be read or nothing matches.
   */
  public String detect(File file) {
    if (file == null || !file.isFile()) {
      return null;
    }
    if (file.length() > 0 && isAscii(file)) {
      return "ASCII";
    }
    try (InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
      com.ibm.icu.text.CharsetDetector detector = new com.ibm.icu.text.CharsetDetector();
      detector.setText(in);
      CharsetMatch match = detector.detect();
      return match == null ? null : match.getName();
    } catch (IOException ex) {
      return null;
    }
  }

  private static boolean isAscii(File file) {
    try (InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
      for (int b = in.read(); b >= 0; b = in.read()) {
        if (b > 0x7f) {
          return false;
        }
      }
      return true;
    } catch (IOException ex) {
      return false;
    }
  }
}
