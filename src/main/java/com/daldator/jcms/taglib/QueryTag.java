/*
 * Runs a content query from JSP attributes and stores the resulting sorted set in a page-scope
 * attribute named by the name attribute. Setting most search attributes switches the tag to build
 * a QueryHandler, which the channel runs with the logged member taken from the request. Otherwise
 * the given dataset is only passed through the channel's select. A selector or comparator, when
 * given, is applied after either path. The tag renders no body.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.Member;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.util.Util;

import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class QueryTag extends TagSupport implements JcmsConstants {

  public static final String REVISION = "$Revision: 53732 $";
  
  /**
   * Set to true by every search setter except checkpstatus, datesince and replaceFileDoc, so those
   * three alone never trigger a query. It stays false when only name, dataset, selector and
   * comparator are given.
   */
  boolean useQueryHandler = false;
  String name;
  Set dataset;
  DataSelector selector;
  Comparator comparator;
  String text;
  String mode = "";
  String catMode = null;
  boolean catName = false;
  boolean exactCat = false;
  boolean searchInPub   = true;
  boolean searchInFiles = false;
  String cids[];
  String cidsOff[];
  String mids[];
  String midsOff[];
  String gids[];
  String gidsOff[];
  Date beginDate;
  /**
   * These -1 defaults, like those of the end fields, are passed unchanged to the QueryHandler when
   * their setters are not called.
   */
  int beginDay = -1;
  int beginMonth = -1;
  int beginYear = -1;
  Date endDate;
  int endDay = -1;
  int endMonth = -1;
  int endYear = -1;
  String dateType = "";
  int dateSince = 0;
  String types[];
  String typesOff[];
  boolean exactType = false;
  String pstatus[];
  boolean checkPstatus = true;
  String langs[];
  boolean replaceFileDoc = false;
  String queryString;

  public void setName(String s) {
    name = s;
  }

  public void setDataset(Set s) {
    dataset = s;
  }

  public void setSelector(DataSelector s) {
    selector = s;
  }

  public void setComparator(Comparator c) {
    comparator = c;
  }

  public void setText(String s) {
    text = s;
    useQueryHandler = true;
  }

  public void setMode(String s) {
    mode = s;
    useQueryHandler = true;
  }

  public void setCatMode(String s) {
    catMode = s;
    useQueryHandler = true;
  }

  public void setCatName(boolean b) {
    catName = b;
    useQueryHandler = true;
  }

  public void setExactCat(boolean b) {
    exactCat = b;
    useQueryHandler = true;
  }

  public void setSearchInPub(boolean b) {
    searchInPub = b;
    useQueryHandler = true;
  }

  public void setSearchInFiles(boolean b) {
    searchInFiles = b;
    useQueryHandler = true;
  }

  /**
   * Id lists arrive as one string and are split on spaces and commas; the other list setters below
   * do the same.
   */
  public void setCids(String s) {
    cids = Util.split(s, " ,");
    useQueryHandler = true;
  }

  public void setCidsoff(String s) {
    cidsOff = Util.split(s, " ,");
    useQueryHandler = true;
  }

  public void setMids(String s) {
    mids = Util.split(s, " ,");
    useQueryHandler = true;
  }

  public void setMidsoff(String s) {
    midsOff = Util.split(s, " ,");
    useQueryHandler = true;
  }

  public void setGids(String s) {
    gids = Util.split(s, " ,");
    useQueryHandler = true;
  }

  public void setGidsoff(String s) {
    gidsOff = Util.split(s, " ,");
    useQueryHandler = true;
  }

  public void setBegindate(Date d) {
    beginDate = d;
    useQueryHandler = true;
  }

  public void setBeginday(int i) {
    beginDay = i;
    useQueryHandler = true;
  }

  public void setBeginmonth(int i) {
    beginMonth = i;
    useQueryHandler = true;
  }

  public void setBeginyear(int i) {
    beginYear = i;
    useQueryHandler = true;
  }

  public void setEnddate(Date d) {
    endDate = d;
    useQueryHandler = true;
  }

  public void setEndday(int i) {
    endDay = i;
    useQueryHandler = true;
  }

  public void setEndmonth(int i) {
    endMonth = i;
    useQueryHandler = true;
  }

  public void setEndyear(int i) {
    endYear = i;
    useQueryHandler = true;
  }

  public void setDatetype(String s) {
    dateType = s;
    useQueryHandler = true;
  }

  public void setTypes(String s) {
    types = Util.split(s, " ,");
    useQueryHandler = true;
  }

  public void setTypesoff(String s) {
    typesOff = Util.split(s, " ,");
    useQueryHandler = true;
  }

  public void setExacttype(boolean b) {
    exactType = b;
    useQueryHandler = true;
  }

  public void setPstatus(String s) {
    pstatus = Util.split(s, " ,");
    useQueryHandler = true;
  }

  public void setCheckpstatus(boolean b) {
    checkPstatus = b;
  }

  public void setDatesince(int i) {
    dateSince = i;
  }

  public void setLangs(String s) {
    langs = Util.split(s, " ,");
    useQueryHandler = true;
  }

  public void setReplaceFileDoc(boolean b) {
    replaceFileDoc = b;
  }

  public void setQueryString(String s) {
    queryString = s;
    useQueryHandler = true;
  }

  public int doStartTag() throws JspException {
    Channel channel = Channel.getChannel();

    SortedSet result = new TreeSet();
       
    if (useQueryHandler) {
      QueryHandler qh = null;
      // A non-empty queryString takes precedence: the handler is built from it alone, and every
      // other search attribute, catMode included, is ignored.
      if (Util.notEmpty(queryString)) {
        qh = new QueryHandler(queryString);
      } else {
        qh = new QueryHandler(text,
                              mode,
                              catName,
                              exactCat,
                              searchInPub,
                              searchInFiles,
                              cids,
                              cidsOff,
                              mids,
                              midsOff,
                              gids,
                              gidsOff,
                              beginDate,
                              beginDay,
                              beginMonth,
                              beginYear,
                              endDate,
                              endDay,
                              endMonth,
                              endYear,
                              dateType,
                              dateSince,
                              types,
                              typesOff,
                              exactType,
                              pstatus,
                              checkPstatus,
                              langs,
                              replaceFileDoc);
      
        // catMode is applied only when set, leaving the handler's own setting otherwise.
        if (catMode != null) {
          qh.setCatMode(catMode);
        }
      }
      
      HttpServletRequest httpRequest = (HttpServletRequest) pageContext.getRequest();
      // The member is read from the loggedMember request attribute and handed to the handler as
      // found, null included.
      Member loggedMember = (Member) httpRequest.getAttribute("loggedMember"); 
      qh.setLoggedMember(loggedMember);
      // The query receives dataset as its third argument, and its result is ordered by the sort
      // the handler itself reports.
      result = channel.query(qh, null, dataset).getAsSortedSet(qh.getSort(), false);
    }
    
    // Selection runs in three cases. When no query was built, dataset is passed to select instead.
    // When a query was built, select refines its result, but only if a selector or comparator is
    // set. For example, with text and a comparator set, the query result goes through select with
    // that comparator.
    if (!useQueryHandler || selector != null || comparator != null) {
      result = channel.select((useQueryHandler ? result : dataset), selector, comparator);
    }

    // The set is stored under name in page scope, replacing any earlier value there.
    pageContext.setAttribute(name, result);
    return SKIP_BODY;
  }

  public int doEndTag() {
    return Tag.EVAL_PAGE;
  }

}
