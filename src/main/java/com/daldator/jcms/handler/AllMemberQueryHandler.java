package com.daldator.jcms.handler;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.member.MemberQueryPolicyManager;
import com.daldator.jcms.search.LuceneMemberSearchEngine;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Form handler for the member search page tags
 * 
 */
public class AllMemberQueryHandler extends AbstractMemberQueryHandler<DBMember> {
  public static final String REVISION = "$Revision: 133825 $";

  private static final Logger logger = Logger.getLogger(AllMemberQueryHandler.class);

  @Override
  protected Logger getLogger() {
    return logger;
  }

  // Group Restriction between gids
  public static final String GROUP_MODE_OR      = "or";
  public static final String GROUP_MODE_AND     = "and";

  /**
   * Distinct from -1, which means no usage filter at all.
   */
  public static final int    ALL_USAGE          = -2;

  /**
   * Resolved once, when the handler is constructed.
   */
  protected LuceneMemberSearchEngine mbrSearchEngine = channel.getMemberSearchEngine(); 
                                          
  String             email;

  protected boolean  isGroupModeOr   = false;
  protected boolean  sortForced      = false;

  // *********************************************************************
  //
  // CONSTRUCTORS
  //
  // *********************************************************************

  public AllMemberQueryHandler() {
  }

  /**
   * Create an AllMemberQueryHandler from a query string.
   */
  public AllMemberQueryHandler(String queryString) {
    this(queryString, null);
  }

  /**
   * parseQueryString throws IllegalArgumentException on a null query, so this constructor needs a
   * non-null string. The no-arg constructor skips parsing.
   */
  public AllMemberQueryHandler(String queryString, HttpServletRequest request) {
    init(queryString, request);
  }

  @Override
  protected void parseQueryStringParam(String key, String[] value) {
    // The shared parameters are parsed first. "email" is handled only here.
    super.parseQueryStringParam(key, value);
    
    if (key.equals("email"))               { setEmail(value[0]); }
  }

  @Override
  protected String printParams(QueryHandlerPrinter printer) {
    // email is printed ahead of the shared parameters.
    if (Util.notEmpty(getEmail()))         { printer.printParam("email" , getEmail()); }
    
    return super.printParams(printer);
  }

  //
  // To String
  //

  public String toString() {
    return super.toString()
            + " email=[" + getEmail() + "]"
            ;
  }

  // *********************************************************************
  //
  // ACCESSORS
  //
  // *********************************************************************

  public String getDescription() {
    // Stays true only when none of the criteria below are set. In that case the whole description
    // is replaced by the default message.
    boolean isAskForCountry = true;
    StringBuffer res = new StringBuffer(glp("msg.query-mbr.begin"));

    if (Util.notEmpty(text)) {
      res.append(" ").append(glp("msg.query-mbr.hist.text", HttpUtil.encodeForHTML(text)));
      isAskForCountry = false;
    }

    if (Util.notEmpty(getGroupSet())) {
      res.append(" ").append(glp("msg.query-mbr.hist.group", getGroupSet().size(), JcmsUtil.join(getGroupSet().iterator(), "', '", userLang)));
      isAskForCountry = false;
    }

    if (Util.notEmpty(getGroupOffSet())) {
      res.append(" ").append(glp("msg.query-mbr.hist.group-off", getGroupOffSet().size(), JcmsUtil.join(getGroupOffSet().iterator(), "', '", userLang)));
      isAskForCountry = false;
    }

    if (usage != -1) {
      if (usage == ALL_USAGE) {
        res.append(" ").append(glp("msg.query-mbr.hist.any-usage"));
      }
      else {
        // The usage number is part of the label key, e.g. usage 0 reads "ui.adm.mbr-edit.usage.0".
        res.append(" ").append(glp("msg.query-mbr.hist.usage", glp("ui.adm.mbr-edit.usage." + usage)));
      }      
      isAskForCountry = false;
    }

    if (getRefinedWorkspace() != null) {
      res.append(" ").append(glp("msg.query-mbr.hist.workspace", getRefinedWorkspace().getTitle(getUserLang())));
      isAskForCountry = false;
    }
    
    if (getEnabled() != null) {
      res.append(" ").append(glp("msg.query-mbr.hist." + (getEnabled() ? "enabled" : "disabled")));
      isAskForCountry = false;
    }
    
    if (getExternalAuth() != null) {
      res.append(" ").append(glp("msg.query-mbr.hist." + (getExternalAuth() ? "ext-auth" : "all-auth")));
      isAskForCountry = false;
    }

    if (isAskForCountry) {
      return glp("msg.query-mbr.default");
    }

    // else
    return res.toString();
  }

  // *********************************************************************
  //
  // FIELD ACCESSORS
  //
  // *********************************************************************

  /**
   * Perform the MemberQuery and get the result
   * 
   * @return The paged and restrained results
   */
  public PageResult<Member> getPageResult() {
    // Let Policy has opportunity to configure this query before doing the search
    MemberQueryPolicyManager.getInstance().filterMemberQueryHandler(this, new HashMap());

    // Search using MemberSearchEngine
    PageResult result = mbrSearchEngine.searchPage(this);

    // Let policy has opportunity to filter/reorder this PageResult object
    result = MemberQueryPolicyManager.getInstance().filterPageResult(this, result, new HashMap());

    // The policy can change the criteria before the search and filter or reorder the page after
    // it.
    return result;
  }

  /**
   * Perform the MemberQuery and get the result
   * 
   * @return The list of result ids, or null if the search returned nothing
   */
  public List<String> getIdResultList() {
    // Let Policy has opportunity to configure this query before doing the search
    MemberQueryPolicyManager.getInstance().filterMemberQueryHandler(this, new HashMap());

    LinkedHashMap<String, Float> searchMap = mbrSearchEngine.search(this);
    // A null search result is returned as null, not as an empty list.
    if (searchMap == null) {
      return null;
    }

    // The list follows the iteration order of the search map.
    List<String> result = new LinkedList<String> (searchMap.keySet());

    // Let policy has opportunity to filter/reorder this result
    result = MemberQueryPolicyManager.getInstance().filterResultList(this, result, new HashMap());

    return result;
  }

  /**
   * Parse mode parameter
   * 
   * @param mode
   */
  public void setGroupMode(String mode) {
    // Any mode other than "or", including null, selects AND.
    isGroupModeOr = GROUP_MODE_OR.equals(mode);
  }

  public boolean isGroupModeAnd() {
    return !isGroupModeOr;
  }

  public boolean isGroupModeOr() {
    return isGroupModeOr;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
    isMissingCriteria = false;
  }

  @Override
  public void setSort(String sort) {
    super.setSort(sort);
    // Any explicit call, even with "cdate", turns off the relevance default in getSort.
    sortForced = true;
  }

  @Override
  public String getSort() {
    // special case: if query contains a text search and sort is not forced, use 'relevance' sort by default (if no sort has been specified)
    if (!sortForced && Util.notEmpty(getText())) {
      // Text without a forced sort defaults to relevance order.
      return "relevance";
    }

    return super.getSort();
  }

}
