package com.daldator.jcms.wysiwyg.safety;

import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.jsoup.nodes.Element;

/**
 * Cleans the values of one attribute in sanitized wysiwyg HTML, after the safelist has run. It is
 * configured by the properties "wysiwyg.sanitize-html.attributes.{attribute}.":
 * <ul>
 * <li>tags: the tags whose attribute is checked, comma separated; empty for every tag;</li>
 * <li>allowed-values: a regular expression that the whole value must match, or the attribute is
 * removed; empty allows every value.</li>
 * </ul>
 * For example "wysiwyg.sanitize-html.attributes.class.allowed-values: [\\w -]*" keeps only plain
 * class names.
 */
public class AttributeCleaner {

  private static final Logger LOG = Logger.getLogger(AttributeCleaner.class);

  protected final String attributeName;

  /** Lower case tag names; empty for every tag. */
  protected Set<String> tags = Collections.emptySet();

  private Pattern allowedValues;

  /**
   * @param attributeName the name of the attribute to clean
   */
  public AttributeCleaner(String attributeName) {
    this.attributeName = attributeName;
  }

  /**
   * Reads the rules of this cleaner.
   *
   * @param rules the properties of this cleaner, without their prefix
   */
  public void configureFromProperties(JProperties rules) {
    tags = readTags(rules);
    String regex = rules.getProperty("allowed-values", "");
    allowedValues = null;
    if (Util.notEmpty(regex)) {
      try {
        allowedValues = Pattern.compile(regex, Pattern.DOTALL);
      } catch (PatternSyntaxException ex) {
        LOG.warn("Invalid allowed-values regular expression for attribute '" + attributeName + "': " + regex, ex);
      }
    }
  }

  /**
   * Cleans the attribute on the given element and all its descendants.
   *
   * @param root the element to clean, usually the body of the document
   */
  public void clean(Element root) {
    if (root == null || Util.isEmpty(attributeName)) {
      return;
    }
    for (Element element : root.getAllElements()) {
      if (!element.hasAttr(attributeName)) {
        continue;
      }
      if (!tags.isEmpty() && !tags.contains(element.tagName().toLowerCase(Locale.ROOT))) {
        continue;
      }
      String value = cleanValue(element.attr(attributeName));
      if (value == null) {
        element.removeAttr(attributeName);
      } else {
        element.attr(attributeName, value);
      }
    }
  }

  /**
   * @param value the value of the attribute
   * @return the value to keep, or null to remove the attribute
   */
  protected String cleanValue(String value) {
    if (allowedValues != null && !allowedValues.matcher(value).matches()) {
      return null;
    }
    return value;
  }

  /**
   * @return the lower case names of the "tags" property, empty for every tag
   */
  protected static Set<String> readTags(JProperties rules) {
    String tagList = rules.getProperty("tags", "");
    if (Util.isEmpty(tagList)) {
      return Collections.emptySet();
    }
    Set<String> set = new HashSet<>();
    for (String tag : tagList.split(",")) {
      if (Util.notEmpty(tag.trim())) {
        set.add(tag.trim().toLowerCase(Locale.ROOT));
      }
    }
    return set;
  }

}
