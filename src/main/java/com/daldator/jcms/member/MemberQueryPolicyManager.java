/*
 * Gives one shared instance that runs each MemberQueryFilter from getPolicyFilters over member
 * queries, with one overload per handler type: MemberQueryHandler, DBMemberQueryHandler and
 * AllMemberQueryHandler. The filterMemberQueryHandler methods let every filter act on the handler
 * and its params, and return nothing. The filterResultSet, filterPageResult and filterResultList
 * methods chain results, handing each filter what the previous one returned. In every method a
 * filter that throws goes to handleException, and the loop moves on to the next filter.
 */
package com.daldator.jcms.member;

import com.daldator.jcms.Member;
import com.daldator.jcms.MemberQueryFilter;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.DBMemberQueryHandler;
import com.daldator.jcms.handler.MemberQueryHandler;
import com.daldator.jcms.policy.AbstractPolicyManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manager dedicated to MemberQueryFilters implementations.
 * 
 */
public class MemberQueryPolicyManager extends AbstractPolicyManager<MemberQueryFilter> {

  private static final MemberQueryPolicyManager SINGLETON = new MemberQueryPolicyManager();
  
  /**
   * Returns the unique instance of MemberQueryPolicyManager
   * 
   * @return the unique instance of MemberQueryPolicyManager
   */
  public static final MemberQueryPolicyManager getInstance() {
    return SINGLETON;
  }
  
  /**
   * Constructor Of MemberQueryPolicyManager.
   * No instantation can be made.
   */
  private MemberQueryPolicyManager() {
    // Cannot be instantiated
  }

  @Override
  protected String getStatusXmlTagName() {
    return "member-query-filter";
  }

  /**
   * Nothing is returned, so a filter can only take effect by changing the handler or the params
   * map it is given.
   */
  public void filterMemberQueryHandler(MemberQueryHandler handler, Map<String,Object> params) {
    for (MemberQueryFilter filter : getPolicyFilters()) {
      try {
        filter.filterMemberQueryHandler(handler, params);
      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
  }

  /**
   * The returned set replaces results before the next filter runs. When a filter throws, results
   * keeps the value from the filter before it, so filters A then B, with B throwing, give A's set.
   */
  public Set<Member> filterResultSet(MemberQueryHandler handler, Set<Member> results, Map<String, Object> params) {
    for (MemberQueryFilter filter : getPolicyFilters()) {
      try {
        results = filter.filterResultSet(handler, results, params);
      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return results;
  }

  /**
   * Same as the MemberQueryHandler overload, but for a DBMemberQueryHandler.
   */
  public void filterMemberQueryHandler(DBMemberQueryHandler handler, Map<String,Object> params) {
    for (MemberQueryFilter filter : getPolicyFilters()) {
      try {
        filter.filterMemberQueryHandler(handler, params);
      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
  }

  /**
   * Chains the page result through every filter the same way as filterResultSet. A null returned
   * by a filter is passed on to the next filter as is.
   */
  public PageResult<DBMember> filterPageResult(DBMemberQueryHandler handler, PageResult<DBMember> results, Map<String, Object> params) {
    for (MemberQueryFilter filter : getPolicyFilters()) {
      try {
        results = filter.filterPageResult(handler, results, params);
      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return results;
  }

  public List<String> filterResultList(DBMemberQueryHandler handler, List<String> results, Map<String, Object> params) {
    for (MemberQueryFilter filter : getPolicyFilters()) {
      try {
        results = filter.filterResultList(handler, results, params);
      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return results;
  }

  public void filterMemberQueryHandler(AllMemberQueryHandler handler, Map<String,Object> params) {
    for (MemberQueryFilter filter : getPolicyFilters()) {
      try {
        filter.filterMemberQueryHandler(handler, params);
      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
  }

  public PageResult<Member> filterPageResult(AllMemberQueryHandler handler, PageResult<Member> results, Map<String, Object> params) {
    for (MemberQueryFilter filter : getPolicyFilters()) {
      try {
        results = filter.filterPageResult(handler, results, params);
      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return results;
  }

  /**
   * Chains the string list like the DBMemberQueryHandler overload. With no filters, the given list
   * is returned unchanged.
   */
  public List<String> filterResultList(AllMemberQueryHandler handler, List<String> results, Map<String, Object> params) {
    for (MemberQueryFilter filter : getPolicyFilters()) {
      try {
        results = filter.filterResultList(handler, results, params);
      } catch (Exception ex) {
        handleException(ex, filter);
      }
    }
    return results;
  }


}
