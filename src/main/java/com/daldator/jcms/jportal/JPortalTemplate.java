package com.daldator.jcms.jportal;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.jportal.json.JPortalMapping;

import org.apache.commons.lang3.StringUtils;

/**
 * DTO that gather all information about a jPortal template, namely label, description and
 * thumbnail.
 */
public class JPortalTemplate {

  private String             json;
  private String             image;

  private String             property;

  private static final String JPORTAL_TEMPLATE_IMAGE_PROP_SUFFIX       = ".image";
  private static final String JPORTAL_TEMPLATE_DESCRIPTION_PROP_SUFFIX = ".description";

  /**
   * Standard prefix for a jPortal template property.
   */
  public static final String  JPORTAL_TEMPLATE_PROP_PREFIX             = "jportal.template.";

  protected Channel          channel                                          = Channel.getChannel();

  /**
   * Instantiates a new JPortal template.
   */
  public JPortalTemplate() {
    // property, json and image stay null with this constructor.
    super();
  }

  /**
   * Instantiates a new JPortal template.
   * 
   * Always extract json and image
   *
   * @param property
   *          the property
   */
  public JPortalTemplate(String property) {
    this.property = property;
    // Missing properties give empty strings rather than null for json and image.
    json = channel.getProperty(property, "");
    // For example, "jportal.template.blank" reads its image from "jportal.template.blank.image".
    image = channel.getProperty(property + JPORTAL_TEMPLATE_IMAGE_PROP_SUFFIX, "");
  }

  /**
   * Gets the json.
   *
   * @return the json
   */
  public String getJson() {
    return json;
  }

  /**
   * Gets the image.
   *
   * @return the image
   */
  public String getImage() {
    return image;
  }

  /**
   * Gets the label.
   *
   * @param lang
   *          the lang
   * @return the label
   */
  public String getLabel(String lang) {
    // The label is the localized property keyed by the template property itself.
    return JcmsUtil.glp(lang, property);
  }

  /**
   * Gets the description.
   *
   * @param lang
   *          the lang
   * @return the description
   */
  public String getDescription(String lang) {
    return JcmsUtil.glp(lang, property + JPORTAL_TEMPLATE_DESCRIPTION_PROP_SUFFIX);
  }

  /**
   * Gets the name of the template, that is the property without the prefix.
   *
   * @return the name
   */
  public String getName() {
    // For example, "jportal.template.blank" gives "blank"; a property lacking the prefix gives an
    // empty string.
    return StringUtils.substringAfter(property, JPORTAL_TEMPLATE_PROP_PREFIX);
  }

  /**
   * Gets the JPortal mapping.
   *
   * @return the JPortal mapping
   */
  public JPortalMapping getJPortalMapping() {
    // Rereads the property instead of using json; the rebuilt key equals the original only when
    // the property starts with the prefix.
    return JPortalUtils.jsonToJPortalMapping(Channel.getChannel().getProperty(JPORTAL_TEMPLATE_PROP_PREFIX + getName()));
  }

}
