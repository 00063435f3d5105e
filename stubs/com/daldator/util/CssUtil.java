/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CssUtil {

  private static final Pattern COMMENT = Pattern.compile("/\\*(.*?)\\*/", Pattern.DOTALL);

  private CssUtil() {
  }

  /**
   * The XML written in a comment of the CSS file (from its first '<' to its last '>'), or null
   * when there is none or the file cannot be read.
   */
  public static String extractXMLFromCss(File file) {
    String css;
    try {
      css = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException ex) {
      return null;
    }
    Matcher m = COMMENT.matcher(css);
    while (m.find()) {
      String comment = m.group(1);
      int start = comment.indexOf('<');
      int end = comment.lastIndexOf('>');
      if (start >= 0 && end > start) {
        return comment.substring(start, end + 1);
      }
    }
    return null;
  }
}
