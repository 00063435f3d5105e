/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.awt.Color;

public final class ColorUtil {

  private ColorUtil() {
  }

  /**
   * The color of a CSS value "#rgb", "#rrggbb" or "rgb(r, g, b)"; null when it is not one.
   */
  public static Color getColor(String value) {
    if (Util.isEmpty(value)) {
      return null;
    }
    String v = value.trim();
    try {
      if (v.startsWith("#")) {
        String hex = v.substring(1);
        if (hex.length() == 3) {
          hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        }
        return hex.length() == 6 ? new Color(Integer.parseInt(hex, 16)) : null;
      }
      if (v.toLowerCase().startsWith("rgb(") && v.endsWith(")")) {
        String[] parts = v.substring(4, v.length() - 1).split(",");
        return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
      }
    } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ex) {
      return null;
    }
    return null;
  }

  /**
   * The color with offset added to each of its red, green and blue parts (kept within 0 and 255),
   * as "#rrggbb"; the value as it stands when it is not a color.
   */
  public static String addOffset(String value, int offset) {
    Color color = getColor(value);
    if (color == null) {
      return value;
    }
    int r = Math.max(0, Math.min(255, color.getRed() + offset));
    int g = Math.max(0, Math.min(255, color.getGreen() + offset));
    int b = Math.max(0, Math.min(255, color.getBlue() + offset));
    return String.format("#%02x%02x%02x", r, g, b);
  }
}
