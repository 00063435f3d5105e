package com.daldator.jcms.tools.storemerge.rule;

/**
 * Changes the value of an attribute to the rule parameter.
 *
 */
public class NewValueRule extends ConflictResolutionRule {

  protected String newValue;

  public NewValueRule(String target, String action) {
    super(target);
    // The factory passes only actions that start and end with a quote, so the action "\"x\""
    // stores x.
    newValue = action.substring(1, action.length() - 1); // Remove double quotes
  }

  /**
   * Returned for every matching conflict, whatever the two values are.
   */
  @Override
  public String getResolvedAttributeValue(String id, String className, String attName, String att1,
                                          String att2) {
    return newValue;
  }

  @Override
  public String getAction() {
    return '"' + newValue + '"';
  }

}
