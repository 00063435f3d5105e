/*
 * Small replacement for the Restlet 1.1 API, written for this project: org.restlet.util.Template,
 * a URI template such as "/data/{id}" matched against the start of a path.
 */
package org.restlet.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each "{name}" variable matches one non-empty path segment (no '/'); the value is kept as it
 * appears in the URI, not decoded. The rest of the template must match literally.
 */
public class Template {

  private static final Pattern VARIABLE = Pattern.compile("\\{([^{}]+)\\}");

  private final String pattern;
  private final Pattern regex;
  private final List<String> variableNames = new ArrayList<String>();

  public Template(String pattern) {
    this.pattern = pattern;
    StringBuilder sb = new StringBuilder();
    Matcher m = VARIABLE.matcher(pattern);
    int last = 0;
    while (m.find()) {
      sb.append(Pattern.quote(pattern.substring(last, m.start())));
      sb.append("([^/]+)");
      variableNames.add(m.group(1).trim());
      last = m.end();
    }
    sb.append(Pattern.quote(pattern.substring(last)));
    this.regex = Pattern.compile(sb.toString());
  }

  /** The template as written. */
  public String getPattern() {
    return pattern;
  }

  /** The length of the start of the path that this template matches, or -1. */
  public int match(String path) {
    Matcher m = regex.matcher(path);
    return m.lookingAt() ? m.end() : -1;
  }

  /**
   * Matches the start of the path and puts the variable values into the attributes. Returns the
   * matched length, or -1 (and no attribute is set).
   */
  public int parse(String path, Map<String, Object> attributes) {
    Matcher m = regex.matcher(path);
    if (!m.lookingAt()) {
      return -1;
    }
    for (int i = 0; i < variableNames.size(); i++) {
      attributes.put(variableNames.get(i), m.group(i + 1));
    }
    return m.end();
  }
}
