/*
 * Small replacement for the Restlet 1.1 API, written for this project: org.restlet.data.Form,
 * the ordered name/value pairs of a query string or of an "application/x-www-form-urlencoded"
 * body.
 */
package org.restlet.data;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.restlet.resource.Representation;

/**
 * A list of parameters in the order they came. Names and values are URL-decoded when parsed; a
 * name given without "=" gets a null value.
 */
public class Form extends ArrayList<Parameter> {

  private static final long serialVersionUID = 1L;

  public Form() {
  }

  /**
   * Parses a URL-encoded string such as "a=1&b=2" (UTF-8). A null or empty string gives an empty
   * form.
   */
  public Form(String queryString) {
    parse(queryString, "UTF-8");
  }

  /**
   * Reads a URL-encoded body. Entities of another media type, and a null entity, give an empty
   * form. The entity's stream is consumed.
   */
  public Form(Representation entity) {
    if (entity == null) {
      return;
    }
    MediaType type = entity.getMediaType();
    if (type != null && !MediaType.APPLICATION_WWW_FORM.getName().equals(type.getName())) {
      return;
    }
    String charset = entity.getCharacterSet() == null ? "UTF-8" : entity.getCharacterSet().getName();
    try {
      parse(entity.getText(), charset);
    } catch (IOException e) {
      throw new IllegalArgumentException("Unable to read the form entity", e);
    }
  }

  private void parse(String text, String charset) {
    if (text == null || text.isEmpty()) {
      return;
    }
    for (String pair : text.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      if (eq < 0) {
        add(decode(pair, charset), null);
      } else {
        add(decode(pair.substring(0, eq), charset), decode(pair.substring(eq + 1), charset));
      }
    }
  }

  private static String decode(String text, String charset) {
    try {
      return URLDecoder.decode(text, charset);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException(e);
    } catch (IllegalArgumentException e) {
      // A stray '%' is kept as written.
      return text;
    }
  }

  public boolean add(String name, String value) {
    return add(new Parameter(name, value));
  }

  /** The first parameter of this name, or null. */
  public Parameter getFirst(String name) {
    for (Parameter param : this) {
      if (name.equals(param.getName())) {
        return param;
      }
    }
    return null;
  }

  /** The value of the first parameter of this name, or null. */
  public String getFirstValue(String name) {
    Parameter param = getFirst(name);
    return param == null ? null : param.getValue();
  }

  /**
   * The values of all parameters of this name joined with commas, or null when there is none.
   */
  public String getValues(String name) {
    return getValues(name, ",", false);
  }

  /**
   * The values of all parameters of this name joined with the separator, or null when there is
   * none.
   */
  public String getValues(String name, String separator, boolean ignoreCase) {
    StringBuilder sb = null;
    for (Parameter param : this) {
      boolean same = ignoreCase ? name.equalsIgnoreCase(param.getName()) : name.equals(param.getName());
      if (same) {
        if (sb == null) {
          sb = new StringBuilder();
        } else {
          sb.append(separator);
        }
        sb.append(param.getValue());
      }
    }
    return sb == null ? null : sb.toString();
  }

  /** Removes the first parameter of this name; returns whether one was removed. */
  public boolean removeFirst(String name) {
    for (Iterator<Parameter> it = iterator(); it.hasNext();) {
      if (name.equals(it.next().getName())) {
        it.remove();
        return true;
      }
    }
    return false;
  }
}
