/*
 * Holds one label of an avoidance link target in one language, filled by Jackson through its
 * setters; unknown JSON properties are skipped instead of failing the read.
 */
package com.daldator.jcms.a11y.avoidancelinks.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * One label of a target, in one language: {"lang": "en", "label": "Go to content"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AvoidanceLinkPropLabelJson {

  protected String lang;

  protected String label;

  @Override
  public String toString() {
    // Reads both fields through the getters, so a subclass that overrides them shows its own
    // values here.
    return new ToStringBuilder(this)
        .append(getLang())
        .append(getLabel())
        .toString();
  }

  public String getLang() {
    return lang;
  }

  public void setLang(String lang) {
    this.lang = lang;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

}
