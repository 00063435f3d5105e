/*
 * Gives every MemberQueryFilter hook a default that changes nothing, so a subclass overrides only
 * the hooks it needs. For each handler kind (MemberQueryHandler, DBMemberQueryHandler and
 * AllMemberQueryHandler) the filterMemberQueryHandler hook leaves the handler untouched. The
 * result hooks hand back the very set, page or list they receive. A subclass that overrides
 * nothing therefore leaves queries and their results exactly as they were.
 */
package com.daldator.jcms;

import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.DBMemberQueryHandler;
import com.daldator.jcms.handler.MemberQueryHandler;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jcms.policy.AbstractPolicyFilter;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * This Class aims at reducing the amount of work for extending the <code>MemberQueryFilter</code> interface and only change part of the behavior for the {@link MemberQueryFilter} methods. 
 * 
 * 
 */
public abstract class BasicMemberQueryFilter extends AbstractPolicyFilter implements MemberQueryFilter, PluginComponent, Comparable { 
  
  public static final String REVISION = "$Revision: 20161 $";
  
  /**
   * Accepts any plugin by returning true.
   */
  @Override
  public boolean init(Plugin plg) {
    return true;
  }
  
  /**
   * Sort key, set only through the second constructor; it stays 0 otherwise.
   */
  protected int order = 0;
  
  public BasicMemberQueryFilter() {}
  
  public BasicMemberQueryFilter(int order) {
    this.order = order; 
  }
  
  /**
   * @see MemberQueryFilter#filterMemberQueryHandler(MemberQueryHandler, Map)
   */
  @Override
  public void filterMemberQueryHandler(MemberQueryHandler mqh, Map<String, Object> context) {
  }
  
  /**
   * @see MemberQueryFilter#filterResultSet(MemberQueryHandler, Set, Map)
   */
  @Override
  public Set<Member> filterResultSet(MemberQueryHandler mqh, Set<Member> resultSet, Map<String, Object> context) {
    // Returns the caller's set itself, not a copy; null in gives null out.
    return resultSet;
  }

  /**
   * @see MemberQueryFilter#filterMemberQueryHandler(com.daldator.jcms.handler.DBMemberQueryHandler, java.util.Map)
   */
  @Override
  public void filterMemberQueryHandler(DBMemberQueryHandler mqh, Map<String, Object> context) {
  }
  
  /**
   * @see MemberQueryFilter#filterPageResult(com.daldator.jcms.handler.DBMemberQueryHandler, com.daldator.jcms.db.PageResult, java.util.Map)
   */
  @Override
  public PageResult<DBMember> filterPageResult(DBMemberQueryHandler mqh, PageResult<DBMember> pageresult, Map<String, Object> context) {
    // The page passes through untouched; null in gives null out.
    return pageresult;
  }

  /**
   * @see MemberQueryFilter#filterResultList(com.daldator.jcms.handler.DBMemberQueryHandler, java.util.List, java.util.Map)
   */
  @Override
  public List<String> filterResultList(DBMemberQueryHandler mqh, List<String> resultList, Map<String, Object> context) {
    // The id list is returned as received.
    return resultList;
  }
  
  /**
   * @see MemberQueryFilter#filterMemberQueryHandler(AllMemberQueryHandler, Map)
   */
  @Override
  public void filterMemberQueryHandler(AllMemberQueryHandler mqh, Map<String, Object> context) {
  }

  /**
   * @see  MemberQueryFilter#filterPageResult(AllMemberQueryHandler, PageResult, Map)
   */
  @Override
  public PageResult<Member> filterPageResult(AllMemberQueryHandler mqh, PageResult<Member> pageResult, Map<String, Object> context) {
    // Same pass-through as the DBMember page hook, for Member pages.
    return pageResult;
  }

  /**
   * @see  MemberQueryFilter#filterResultList(AllMemberQueryHandler, List, Map)
   */
  @Override
  public List<String> filterResultList(AllMemberQueryHandler mqh, List<String> resultList, Map<String, Object> context) {
    // The list is returned as received.
    return resultList;
  }

}
