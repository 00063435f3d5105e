package com.daldator.jcms;

import com.daldator.util.ObjectIntTreeMap;
import com.daldator.util.Util;

import java.util.Set;
import java.util.TreeSet;

/**
 * Incoming/outgoing transition of a WFState
 * <p>
 * A Workflow Transition is defined by:
 * 
 * <ul>
 * <li>2 WFStates (source and target states)</li>
 * <li>a set of workflow roles (among which a pub collaborator must be to use
 * the transition)</li>
 * </ul>
 * 
 */
public class WFTransition {

  public static final String REVISION = "$Revision: 72474 $";

  protected WFState         source;
  protected WFState         target;
  /**
   * This TreeSet is ordered by WFRole.compareTo, so roles with the same full id are stored once.
   * Natural ordering throws on null, hence the null checks below.
   */
  protected Set<WFRole>     roleSet = new TreeSet<WFRole>();

  // Constructor
  // *********************************************************************

  public WFTransition(WFState source, WFState target, WFRole role) {
    this.source = source;
    this.target = target;
    // A null role leaves the transition with an empty role set.
    addRole(role);
  }

  // toString()
  // *********************************************************************

  public String toString() {
    return "[" + Util.join(roleSet, ",") + "] : " + source + " -> " + target;
  }

  /**
   * Check the the transition is valid wrt role
   */
  public boolean contains(WFRole role) {
    if (role == null) {
      return false;
    }

    // Membership is decided by compareTo, that is, by full role id rather than equals.
    return roleSet.contains(role);
  }

  /**
   * Add role to the transition
   */
  public void addRole(WFRole role) {
    if (role == null) {
      return;
    }
    roleSet.add(role);
  }

  /**
   * Remove role from the transition
   */
  public void removeRole(WFRole role) {
    if (role == null) {
      return;
    }
    roleSet.remove(role);
  }

  public boolean checkRule(ObjectIntTreeMap groupMap, TreeSet<Member> memberList, Publication pub, Member user) {
    // An empty role set lets only workspace admins, or any user on the default workflow, pass.
    return WFRule.checkRule(roleSet, groupMap, memberList, pub, user);
  }

  // *********************************************************************
  // Generated Getter and Setter
  // *********************************************************************

  public WFState getSource() {
    return source;
  }

  public WFState getTarget() {
    return target;
  }

  /**
   * TreeSet of roles associated to the transition. Any collaborator of the pub
   * at this level needs to have (at least one of) these roles to be able to use
   * the transition chain toward another pstatus.
   */
  public Set<WFRole> getRoleSet() {
    // This is the live set, so changes made by callers alter the transition directly.
    return roleSet;
  }

}
