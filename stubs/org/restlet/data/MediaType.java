/*
 * Small replacement for the Restlet 1.1 API, written for this project: org.restlet.data.MediaType.
 * A media type name ("type/subtype") with the parameters that followed it in a header.
 */
package org.restlet.data;

import java.util.Locale;

/**
 * A media type. {@link #getName()} is the bare "type/subtype"; equality also compares the
 * parameters, such as "charset=UTF-8".
 */
public final class MediaType {

  public static final MediaType APPLICATION_ATOM_XML = new MediaType("application/atom+xml");
  public static final MediaType APPLICATION_JSON = new MediaType("application/json");
  public static final MediaType APPLICATION_WWW_FORM = new MediaType("application/x-www-form-urlencoded");
  public static final MediaType APPLICATION_XML = new MediaType("application/xml");
  public static final MediaType MULTIPART_FORM_DATA = new MediaType("multipart/form-data");
  public static final MediaType TEXT_PLAIN = new MediaType("text/plain");
  public static final MediaType TEXT_XML = new MediaType("text/xml");

  private final String name;
  private final String parameters;

  public MediaType(String name) {
    this(name, "");
  }

  private MediaType(String name, String parameters) {
    this.name = name.trim().toLowerCase(Locale.ROOT);
    this.parameters = parameters;
  }

  /**
   * Parses a header value such as "text/xml; charset=UTF-8". Returns null for a null or blank
   * value.
   */
  public static MediaType valueOf(String value) {
    if (value == null || value.trim().isEmpty()) {
      return null;
    }
    String[] parts = value.split(";");
    StringBuilder params = new StringBuilder();
    for (int i = 1; i < parts.length; i++) {
      String param = parts[i].trim();
      if (!param.isEmpty()) {
        if (params.length() > 0) {
          params.append("; ");
        }
        params.append(param);
      }
    }
    return new MediaType(parts[0], params.toString());
  }

  public String getName() {
    return name;
  }

  /** The part before the slash, such as "text". */
  public String getMainType() {
    int slash = name.indexOf('/');
    return slash < 0 ? name : name.substring(0, slash);
  }

  /** The part after the slash, such as "xml". */
  public String getSubType() {
    int slash = name.indexOf('/');
    return slash < 0 ? "*" : name.substring(slash + 1);
  }

  /**
   * The value of one parameter, such as "charset", or null.
   */
  public String getParameter(String paramName) {
    for (String param : parameters.split(";")) {
      int eq = param.indexOf('=');
      if (eq > 0 && param.substring(0, eq).trim().equalsIgnoreCase(paramName)) {
        String value = param.substring(eq + 1).trim();
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
          value = value.substring(1, value.length() - 1);
        }
        return value;
      }
    }
    return null;
  }

  /**
   * True when this type, possibly a range such as "text/*" or "*&#47;*", covers the given one.
   */
  public boolean includes(MediaType other) {
    if (other == null) {
      return false;
    }
    String main = getMainType();
    String sub = getSubType();
    if (!"*".equals(main) && !main.equals(other.getMainType())) {
      return false;
    }
    return "*".equals(sub) || sub.equals(other.getSubType());
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof MediaType)) {
      return false;
    }
    MediaType other = (MediaType) obj;
    return name.equals(other.name) && parameters.equalsIgnoreCase(other.parameters);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return parameters.isEmpty() ? name : name + "; " + parameters;
  }
}
