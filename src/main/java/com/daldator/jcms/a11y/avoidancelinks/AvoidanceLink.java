package com.daldator.jcms.a11y.avoidancelinks;

/**
 * An avoidance (skip) link: the target it jumps to, e.g. "#content", and its label in the user
 * language.
 *
 * @see AvoidanceLinkManager#getAvoidanceLinks(String)
 */
public class AvoidanceLink {

  private final String target;

  private final String label;

  public AvoidanceLink(String target, String label) {
    this.target = target;
    this.label = label;
  }

  public String getTarget() {
    return target;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public String toString() {
    return "AvoidanceLink[" + target + ", " + label + "]";
  }

}
