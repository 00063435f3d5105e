package com.daldator.jcms.tools.storemerge.rule;

/**
 * Ignores conflicts for attributes that match the rule's target parameter.
 */
public class IgnoreRule extends ConflictResolutionRule {

  public IgnoreRule(String target) {
    super(target);
  }

  /**
   * This rule overrides no resolver. Only its action name sets it apart.
   */
  @Override
  public String getAction() {
    return ACTION_IGNORE;
  }

}
