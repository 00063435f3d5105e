/*
 * Jackson binding for one entry of the targets array: the target value, an optional labelProperty
 * key, and optional per-language labels in labelML. AvoidanceLinkManager gives labelProperty
 * priority over labelML. Unknown JSON keys are ignored.
 */
package com.daldator.jcms.a11y.avoidancelinks.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AvoidanceLinkTargetJson {

  protected String target;

  protected String labelProperty;

  /**
   * Null when the JSON omits it; both readers check for that before iterating.
   */
  protected List<AvoidanceLinkPropLabelJson> labelML;
  
  /**
   * Only the target and labelML are printed; labelProperty is not.
   */
  @Override
  public String toString() {
    return new ToStringBuilder(this)
        .append(getTarget())
        .append(getLabelML())
        .toString();
  }

  public List<AvoidanceLinkPropLabelJson> getLabelML() {
    return labelML;
  }

  public void setLabelML(List<AvoidanceLinkPropLabelJson> labelML) {
    this.labelML = labelML;
  }

  public String getTarget() {
    return target;
  }

  public void setTarget(String target) {
    this.target = target;
  }

  public String getLabelProperty() {
    return labelProperty;
  }

  public void setLabelProperty(String labelProperty) {
    this.labelProperty = labelProperty;
  }

}
