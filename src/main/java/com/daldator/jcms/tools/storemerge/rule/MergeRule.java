/*
 * Resolves conflicts between arrays, collections or maps by returning the union of the items from
 * both values. canResolveAttributeConflict admits only such pairs, and getResolvedAttributeValue
 * then picks the encoding from the type of value1 and rebuilds a value of that type.
 */
package com.daldator.jcms.tools.storemerge.rule;

import com.daldator.jstore.StoreUtil;
import com.daldator.util.Util;

import java.util.Set;
import java.util.TreeSet;

/**
 * Merges two collections, maps or arrays of values. Duplicate values are dropped.
 *
 */
public class MergeRule extends ConflictResolutionRule {

  public MergeRule(String target) {
    super(target);
  }

  @Override
  public boolean canResolveAttributeConflict(String id, String className, String attributeName,
                                             String value1, String value2) {
    if (!super.canResolveAttributeConflict(id, className, attributeName, value1, value2)) {
      return false;
    }
    return isArrayOrCollectionAttribute(value1, value2) || isMapAttribute(value1, value2);
  }

  @Override
  public String getResolvedAttributeValue(String id, String className, String attributeName,
                                          String value1, String value2) {
    // Only value1 is inspected, and anything that is neither an array nor a collection is merged
    // as a map.
    if (isArray(value1)) {
      return mergeArray(value1, value2);
    } else if (isCollection(value1)) {
      return mergeSet(value1, value2);
    } else {
      return mergeMap(value1, value2);
    }
  }

  protected String mergeArray(String att1, String att2) {
    String[] a1 = Util.cleanStringArray(decodeArray(att1));
    String[] a2 = Util.cleanStringArray(decodeArray(att2));

    Set<String> s1 = Util.getHashSet(a1);
    Set<String> s2 = Util.getHashSet(a2);

    // TreeSet removes duplicates and sorts the items, so ["b","a"] and ["c","a"] merge to a, b, c
    // in that order before encoding.
    Set<String> union = new TreeSet<String>();
    union.addAll(s1);
    union.addAll(s2);

    return StoreUtil.encodeObjectArray(union.toArray(new String[0]), null);
  }

  protected String mergeSet(String att1, String att2) {
    Set<String> s1 = decodeCollectionOrMapItemSet(att1);
    Set<String> s2 = decodeCollectionOrMapItemSet(att2);
    Set<String> union = Util.unionSet(s1, s2);
    // The result is "*|" followed by the union joined with "|", so items a and b give "*|a|b" in
    // the order Util.unionSet returns them.
    return String.valueOf('*') + String.valueOf('|') + Util.join(union, String.valueOf('|'));
  }

  protected String mergeMap(String att1, String att2) {
    Set<String> s1 = decodeCollectionOrMapItemSet(att1);
    Set<String> s2 = decodeCollectionOrMapItemSet(att2);
    Set<String> union = Util.unionSet(s1, s2);
    // Same layout as mergeSet but with a "%|" prefix, and the items are the decoded map entries as
    // strings.
    return String.valueOf('%') + String.valueOf('|') + Util.join(union, String.valueOf('|'));
  }

  @Override
  public String getAction() {
    return ACTION_MERGE;
  }

}
