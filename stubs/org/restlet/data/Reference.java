/*
 * Small replacement for the Restlet 1.1 API, written for this project: org.restlet.data.Reference,
 * a URI reference with an optional base reference (the part of the URI already routed).
 */
package org.restlet.data;

/**
 * A URI kept as written (not decoded). The base reference, when set, is the leading part of the
 * URI that routing has consumed; {@link #getRemainingPart()} is what follows it.
 */
public class Reference {

  private final String uri;
  private Reference baseRef;

  public Reference(String uri) {
    this.uri = uri == null ? "" : uri;
  }

  public Reference getBaseRef() {
    return baseRef;
  }

  public void setBaseRef(Reference baseRef) {
    this.baseRef = baseRef;
  }

  /** The query without its "?", not decoded, or null when the URI has none. */
  public String getQuery() {
    int q = uri.indexOf('?');
    if (q < 0) {
      return null;
    }
    int hash = uri.indexOf('#', q);
    return hash < 0 ? uri.substring(q + 1) : uri.substring(q + 1, hash);
  }

  /** The URI after its scheme and before its query or fragment, such as "//host/a/b". */
  public String getHierarchicalPart() {
    int end = uri.length();
    int q = uri.indexOf('?');
    int hash = uri.indexOf('#');
    if (q >= 0) {
      end = q;
    }
    if (hash >= 0 && hash < end) {
      end = hash;
    }
    return uri.substring(schemeLength(), end);
  }

  /**
   * The URI after its base reference, query included; the whole URI when there is no base or the
   * URI does not start with it.
   */
  public String getRemainingPart() {
    if (baseRef != null && uri.startsWith(baseRef.uri)) {
      return uri.substring(baseRef.uri.length());
    }
    return uri;
  }

  /** Length of "scheme:" at the start of the URI, or 0. */
  private int schemeLength() {
    for (int i = 0; i < uri.length(); i++) {
      char c = uri.charAt(i);
      if (c == ':') {
        return i > 0 ? i + 1 : 0;
      }
      boolean schemeChar = Character.isLetter(c) || (i > 0 && (Character.isDigit(c) || c == '+' || c == '-' || c == '.'));
      if (!schemeChar) {
        return 0;
      }
    }
    return 0;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Reference && ((Reference) obj).uri.equals(uri);
  }

  @Override
  public int hashCode() {
    return uri.hashCode();
  }

  @Override
  public String toString() {
    return uri;
  }
}
