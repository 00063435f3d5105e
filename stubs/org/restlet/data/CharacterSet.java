/*
 * Small replacement for the Restlet 1.1 API, written for this project:
 * org.restlet.data.CharacterSet, the character set of a representation.
 */
package org.restlet.data;

import java.nio.charset.Charset;

public final class CharacterSet {

  public static final CharacterSet UTF_8 = new CharacterSet("UTF-8");

  private final String name;

  public CharacterSet(String name) {
    this.name = name;
  }

  /** Returns null for a null or blank name. */
  public static CharacterSet valueOf(String name) {
    if (name == null || name.trim().isEmpty()) {
      return null;
    }
    return UTF_8.name.equalsIgnoreCase(name.trim()) ? UTF_8 : new CharacterSet(name.trim());
  }

  public String getName() {
    return name;
  }

  /** The Java charset of this name. */
  public Charset toCharset() {
    return Charset.forName(name);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof CharacterSet && ((CharacterSet) obj).name.equalsIgnoreCase(name);
  }

  @Override
  public int hashCode() {
    return name.toLowerCase().hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
