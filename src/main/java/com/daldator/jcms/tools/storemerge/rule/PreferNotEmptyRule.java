package com.daldator.jcms.tools.storemerge.rule;

import com.daldator.util.Util;

/**
 * Chooses an attribute value that is not empty, in case one of the two values is null or empty.
 *
 */
public class PreferNotEmptyRule extends ConflictResolutionRule {

  public PreferNotEmptyRule(String target) {
    super(target);
  }

  @Override
  public boolean canResolveAttributeConflict(String id, String className, String attributeName,
                                             String value1, String value2) {
    if (!super.canResolveAttributeConflict(id, className, attributeName, value1, value2)) {
      return false;
    }
    // Applies only when at least one side is null or empty.
    return Util.isEmpty(value1) || Util.isEmpty(value2);
  }

  @Override
  public String getResolvedAttributeValue(String id, String className, String attributeName,
                                          String value1, String value2) {
    // If both values are empty, value2 is returned.
    return Util.isEmpty(value1) ? value2 : value1;
  }

  @Override
  public String getAction() {
    return ACTION_PREFER_NOT_EMPTY;
  }

}
