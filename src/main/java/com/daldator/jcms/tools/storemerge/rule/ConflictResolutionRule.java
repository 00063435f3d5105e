/*
 * Resolves merge conflicts between two stores for the objects and attributes that a target of the
 * form selector@attribute picks out, where a selector starting with $ is an id regex and any other
 * selector is a class regex. buildRule turns an action word and a target into one of the
 * subclasses. Each canResolve test goes through selectorMatches, and the getResolved or resolve
 * methods then give the outcome. The base can-tests check only the target and the base resolvers
 * return null, so each subclass overrides the resolvers it supports and may narrow its can-test by
 * inspecting the two values.
 */
package com.daldator.jcms.tools.storemerge.rule;

import com.daldator.jcms.tools.storemerge.StoreMergeUtil;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.jstore.StoreConstants;
import com.daldator.jstore.StoreUtil;
import com.daldator.util.Util;

import java.util.List;
import java.util.Set;

public abstract class ConflictResolutionRule implements StoreConstants {

  public static final String ACTION_IGNORE             = "ignore";
  public static final String ACTION_IGNORE_ORDER       = "ignore-order";
  public static final String ACTION_IGNORE_EMPTY_ITEM = "ignore-empty-item";
  public static final String ACTION_PREFER_NOT_EMPTY   = "prefer-not-empty";
  public static final String ACTION_MERGE              = "merge";
  public static final String ACTION_STORE1             = "store1";
  public static final String ACTION_STORE2             = "store2";

  public static final String ACTION_UPDATE = "update";
  public static final String ACTION_DELETE = "delete";

  /**
   * Pseudo-attribute names passed to selectorMatches for structural conflicts, so a target such as
   * "Article@create-create" selects them; since the attribute part is a regex, "Article@.*"
   * matches both of them as well.
   */
  private static final String UPDATE_DELETE_ATTNAME = "update-delete";
  private static final String CREATE_CREATE_ATTNAME = "create-create";

  /**
   * Raw text before the "@", kept only for toString.
   */
  private String selector;
  /**
   * Id regex without its leading $; set only for $ selectors, in which case classSelector stays
   * null.
   */
  private String idSelector;
  /**
   * Class-name regex; set only when the selector has no $ prefix, in which case idSelector stays
   * null.
   */
  private String classSelector;
  /**
   * Regex that the whole attribute name, or pseudo-attribute name, must match.
   */
  private String attSelector;

  public ConflictResolutionRule(String target) {
    parseTarget(target);
  }

  protected void parseTarget(String target) {
    // Split class@attribute
    String[] tokens = Util.split(target, "@");
    // class or id@attribute
    selector = tokens[0];
    // For example "$j_12.*@title" gives idSelector "j_12.*" and attSelector "title", while
    // "Article@.*" gives classSelector "Article" and attSelector ".*".
    if (selector.startsWith("$")) {         // Selector starting with a $ means id
      idSelector = selector.substring(1);  // Remove the $
    } else {                               // Selector not starting with a $ means class
      classSelector = selector;
    }
    // attribute
    attSelector = tokens[1];
  }

  // ----------------------------------------------------------------------
  // ATTRIBUTE CONFLICT RESOLVERS
  // ----------------------------------------------------------------------

  public boolean canResolveAttributeConflict(String id, String className, String attributeName,
                                             String value1, String value2) {
    // Checks only the target; subclasses call this first and then test the two values themselves.
    return selectorMatches(id, className, attributeName);
  }

  public String getResolvedAttributeValue(String id, String className, String attName, String value1,
                                          String value2) {
    // Base answer is null; each subclass that produces attribute values overrides this.
    return null;
  }

  public boolean canResolveCreateCreateConflict(String id, String className) {
    return selectorMatches(id, className, CREATE_CREATE_ATTNAME);
  }

  public boolean canResolveUpdateDeleteConflict(String id, String className) {
    return selectorMatches(id, className, UPDATE_DELETE_ATTNAME);
  }

  public List<StorableLogEntry> resolveUpdateDeleteConflict(List<StorableLogEntry> updates,
                                                            List<StorableLogEntry> deletes) {
    return null;
  }

  public List<StorableLogEntry> resolveCreateCreateConflict(List<StorableLogEntry> creates1,
                                                            List<StorableLogEntry> creates2) {
    return null;
  }

  protected boolean selectorMatches(String id, String className, String attributeName) {
    // String.matches needs the whole string to match, so idSelector "j_1" does not match id
    // "j_12". Only one of the id and class selectors is ever set, so the other check is skipped,
    // and the attribute check always runs.
    if (Util.notEmpty(idSelector) && !id.matches(idSelector)) {
      return false;
    }
    if (Util.notEmpty(classSelector) && !className.matches(classSelector)) {
      return false;
    }
    return attributeName.matches(attSelector);
  }

  // ----------------------------------------------------------------------
  // UTILS
  // ----------------------------------------------------------------------

  protected boolean isArray(String value) {
    return StoreUtil.isArray(value);
  }

  protected boolean isCollection(String value) {
    return StoreUtil.isCollection(value);
  }

  protected boolean isMap(String value) {
    return StoreUtil.isMap(value);
  }

  protected boolean isArrayOrCollectionAttribute(String att1, String att2) {
    return StoreMergeUtil.isArrayOrCollectionAttribute(att1, att2);
  }

  protected boolean isMapAttribute(String att1, String att2) {
    return StoreMergeUtil.isMapAttribute(att1, att2);
  }

  protected String[] decodeArray(String att) {
    return StoreMergeUtil.decodeArray(att);
  }

  protected Set<String> decodeCollectionOrMapItemSet(String att) {
    return StoreMergeUtil.decodeCollectionOrMapItemSet(att);
  }

  protected List<String> decodeList(String att) {
    return StoreMergeUtil.decodeList(att);
  }

  public String getAction() {
    // Each subclass returns its own action constant; this base text appears only through toString.
    return "no-action";
  }

  // ----------------------------------------------------------------------
  // FACTORY
  // ----------------------------------------------------------------------

  public static ConflictResolutionRule buildRule(String action, String target) {
    // Actions are compared by equals in this order. An action wrapped in double quotes becomes a
    // NewValueRule holding the text between the quotes, so "\"draft\"" gives the value draft.
    // Unknown actions return null, and a null action fails every equals test and throws
    // NullPointerException at startsWith.
    if (ACTION_IGNORE.equals(action)) {
      return new IgnoreRule(target);
    } else if (ACTION_IGNORE_ORDER.equals(action)) {
      return new IgnoreOrderRule(target);
    } else if (ACTION_IGNORE_EMPTY_ITEM.equals(action)) {
      return new IgnoreEmptyItemRule(target);
    } else if (ACTION_PREFER_NOT_EMPTY.equals(action)) {
      return new PreferNotEmptyRule(target);
    } else if (ACTION_MERGE.equals(action)) {
      return new MergeRule(target);
    } else if (ACTION_STORE1.equals(action)) {
      return new Store1Rule(target);
    } else if (ACTION_STORE2.equals(action)) {
      return new Store2Rule(target);
    } else if (ACTION_UPDATE.equals(action)) {
      return new UpdateRule(target);
    } else if (ACTION_DELETE.equals(action)) {
      return new DeleteRule(target);
    } else if (action.startsWith("\"") && action.endsWith("\"")) {
      return new NewValueRule(target, action);
    } else {
      return null;
    }
  }

  public String toString() {
    // For example, target "$j_1@title" with a Store1Rule prints "$j_1@title: store1".
    return selector + "@" + attSelector + ": " + getAction();
  }

}
