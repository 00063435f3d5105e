package com.daldator.jcms.wysiwyg.safety;

import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Cleans the inline styles ("style" attribute) of sanitized wysiwyg HTML: only the declarations of
 * the allowed css properties are kept, and an empty style is removed. It is configured by the
 * properties "wysiwyg.sanitize-html.inline-styles.{name}.":
 * <ul>
 * <li>tags: the tags whose style is cleaned, comma separated; empty for every tag;</li>
 * <li>properties: the allowed css properties, comma separated, e.g. "color, text-align".</li>
 * </ul>
 * Declarations whose value may run code (url(), expression(), javascript:) are always removed.
 */
public class InlineStyleCleaner extends AttributeCleaner {

  private static final String STYLE_ATTRIBUTE = "style";

  /** Lower case names of the allowed css properties. */
  private Set<String> allowedProperties = Collections.emptySet();

  public InlineStyleCleaner() {
    super(STYLE_ATTRIBUTE);
  }

  @Override
  public void configureFromProperties(JProperties rules) {
    tags = readTags(rules);
    Set<String> set = new HashSet<>();
    String list = rules.getProperty("properties", "");
    if (Util.notEmpty(list)) {
      for (String property : list.split(",")) {
        if (Util.notEmpty(property.trim())) {
          set.add(property.trim().toLowerCase(Locale.ROOT));
        }
      }
    }
    allowedProperties = set;
  }

  @Override
  protected String cleanValue(String value) {
    StringBuilder sb = new StringBuilder();
    for (String declaration : value.split(";")) {
      int colon = declaration.indexOf(':');
      if (colon <= 0) {
        continue;
      }
      String property = declaration.substring(0, colon).trim().toLowerCase(Locale.ROOT);
      String propertyValue = declaration.substring(colon + 1).trim();
      if (!allowedProperties.contains(property) || Util.isEmpty(propertyValue) || isUnsafe(propertyValue)) {
        continue;
      }
      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(property).append(": ").append(propertyValue).append(';');
    }
    return sb.length() == 0 ? null : sb.toString();
  }

  private static boolean isUnsafe(String propertyValue) {
    String lower = propertyValue.toLowerCase(Locale.ROOT).replaceAll("\\s", "");
    return lower.contains("url(") || lower.contains("expression(") || lower.contains("javascript:") || lower.contains("\\");
  }

}
