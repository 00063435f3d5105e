/*
 * Jackson binding for the top-level avoidance-links JSON object; unknown keys are ignored.
 */
package com.daldator.jcms.a11y.avoidancelinks.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AvoidanceLinkPropJSon {

  /**
   * Null when the JSON has no targets key.
   */
  protected List<AvoidanceLinkTargetJson> targets;

  public List<AvoidanceLinkTargetJson> getTargets() {
    return targets;
  }

  public void setTargets(List<AvoidanceLinkTargetJson> targets) {
    this.targets = targets;
  }

}
