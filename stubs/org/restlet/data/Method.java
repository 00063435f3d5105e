/*
 * Small replacement for the Restlet 1.1 API, written for this project: org.restlet.data.Method,
 * the method of a call.
 */
package org.restlet.data;

import java.util.Locale;

public final class Method {

  public static final Method DELETE = new Method("DELETE");
  public static final Method GET = new Method("GET");
  public static final Method HEAD = new Method("HEAD");
  public static final Method POST = new Method("POST");
  public static final Method PUT = new Method("PUT");

  private final String name;

  public Method(String name) {
    this.name = name.toUpperCase(Locale.ROOT);
  }

  /** The method of this name; null for a null name. */
  public static Method valueOf(String name) {
    if (name == null) {
      return null;
    }
    for (Method known : new Method[] { GET, POST, PUT, DELETE, HEAD }) {
      if (known.name.equalsIgnoreCase(name)) {
        return known;
      }
    }
    return new Method(name);
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Method && ((Method) obj).name.equals(name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
