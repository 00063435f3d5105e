/*
 * Accepts an attribute conflict, without supplying a value of its own, when the target matches and
 * both arrays or collections hold the same items as sets, so order does not count.
 */
package com.daldator.jcms.tools.storemerge.rule;

import com.daldator.util.Util;

import java.util.Set;

/**
 * Resolves conflicts between two arrays or collections of values
 * that contain the same items in a different order.
 *
 */
public class IgnoreOrderRule extends ConflictResolutionRule {

  public IgnoreOrderRule(String target) {
    super(target);
  }

  @Override
  public boolean canResolveAttributeConflict(String id, String className, String attributeName,
                                             String value1, String value2) {
    if (!super.canResolveAttributeConflict(id, className, attributeName, value1, value2)) {
      return false;
    }

    // Maps and plain values are rejected here, so only arrays and collections reach the set
    // comparison.
    if (!isArrayOrCollectionAttribute(value1, value2)) {
      return false;
    }

    // Both are either arrays or collections
    if (isArray(value1)) {
      return checkArray(value1, value2);
    } else {
      return checkCollection(value1, value2);
    }
  }

  public boolean checkArray(String att1, String att2) {
    String[] a1 = Util.cleanStringArray(decodeArray(att1));
    String[] a2 = Util.cleanStringArray(decodeArray(att2));

    // Turning the arrays into sets drops both order and duplicates, so ["a","b","a"] and ["b","a"]
    // compare as equal.
    Set<String> s1 = Util.getHashSet(a1);
    Set<String> s2 = Util.getHashSet(a2);

    return Util.isSameContent(s1, s2);
  }

  public boolean checkCollection(String att1, String att2) {
    // Collections are decoded straight into item sets, so order is not considered here either.
    Set<String> s1 = decodeCollectionOrMapItemSet(att1);
    Set<String> s2 = decodeCollectionOrMapItemSet(att2);
    return Util.isSameContent(s1, s2);
  }

  @Override
  public String getAction() {
    return ACTION_IGNORE_ORDER;
  }

}
