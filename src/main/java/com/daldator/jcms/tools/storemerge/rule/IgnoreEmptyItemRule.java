/*
 * Accepts an attribute conflict, without supplying a value of its own, when the target matches and
 * both values are arrays or collections whose decoded content compares the same.
 */
package com.daldator.jcms.tools.storemerge.rule;

import com.daldator.util.Util;

import java.util.List;

/**
 * Resolves conflicts between two arrays or collections of values
 * that have the same content once empty items are removed.
 *
 */
public class IgnoreEmptyItemRule extends ConflictResolutionRule {

  public IgnoreEmptyItemRule(String target) {
    super(target);
  }

  @Override
  public boolean canResolveAttributeConflict(String id, String className, String attributeName,
                                             String value1, String value2) {
    if (!super.canResolveAttributeConflict(id, className, attributeName, value1, value2)) {
      return false;
    }
    // Maps and plain values stop here, so this rule never accepts them.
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
    // Both arrays pass through Util.cleanStringArray before Util.isSameContent compares them.
    String[] a1 = Util.cleanStringArray(decodeArray(att1));
    String[] a2 = Util.cleanStringArray(decodeArray(att2));
    return Util.isSameContent(a1, a2);
  }

  public boolean checkCollection(String att1, String att2) {
    // Collection values are decoded into lists and compared directly, with no cleaning pass.
    List<String> l1 = decodeList(att1);
    List<String> l2 = decodeList(att2);
    return Util.isSameContent(l1, l2);
  }

  @Override
  public String getAction() {
    return ACTION_IGNORE_EMPTY_ITEM;
  }

}
