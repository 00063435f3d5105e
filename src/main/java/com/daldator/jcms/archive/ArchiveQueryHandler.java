/*
 * Runs archive searches and returns one page of readable results. Query-string parameters (text,
 * originalType, wrkspc) and the setters fill the filter fields that getPageResult and
 * internalDBQuery read, so they must all be set before getPageResult is called. When text is
 * given, getPageResult first asks the archive engine for the set of matching rowIds. It then
 * scrolls a sorted Hibernate Criteria query over ArchivedPublication, filtered by forced workspace
 * and original type. Each row is checked in Java for read rights and full-text membership, every
 * match is counted, and only those inside the requested page are kept.
 */
package com.daldator.jcms.archive;

import com.daldator.jcms.db.HibernateManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.handler.AbstractQueryHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class ArchiveQueryHandler extends AbstractQueryHandler<ArchivedPublication> {
  
  public static final String REVISION = "$Revision: 112713 $";
  
  private static final Logger logger = Logger.getLogger(ArchiveQueryHandler.class);
  @Override
  protected Logger getLogger() { return logger; }
  
  /**
   * -1 means no type filter: internalDBQuery adds a restriction only for values >= 0, and only
   * "content"/"form" or setOriginalTypeShort change it.
   */
  protected short            originalType  = -1;
  protected String           text          = "";
  /**
   * Passed unchanged to the archive engine's search; the engine's getLuceneQuery recognises "all",
   * "any", "exact" and "advanced".
   */
  protected String           mode          = "all";
  /**
   * Property name handed to Hibernate's Order, so it must name a mapped property of
   * ArchivedPublication.
   */
  protected String           sort          = "rowId";
  protected boolean          reverse       = false;
  /**
   * Number of readable matches skipped before the page begins; it is zero-based.
   */
  protected int              pageStart     = 0;
  protected int              pageSize      = 10;
  /**
   * When set, the page starts at the first match and is capped by the pager.pager-all-limit
   * channel property instead of pageSize.
   */
  protected boolean          pagerAll;
  
  public ArchiveQueryHandler() {
  }
  
  public ArchiveQueryHandler(String queryString) {
    this(queryString, null);
  }
  
  public ArchiveQueryHandler(String queryString, HttpServletRequest request) {
    init(queryString, request);
  }
  
  @Override
  protected void parseQueryStringParam(String name, String[] values) {
    // Only the first value of each parameter is used, and unknown names are ignored.
    if (name.equals("text")) {
      setText(values[0]);
    } else if (name.equals("originalType")) {
      setOriginalType(values[0]);
    } else if (name.equals("wrkspc")) {
      setWrkspc(values[0]);
    }
  }
  
  @Override
  protected String printParams(QueryHandlerPrinter printer) {
    // Only filters that would parse back are printed; getOriginalType returns "" while no type is
    // set, so that parameter is then omitted.
    if (Util.notEmpty(getText())) {
      printer.printParam("text", getText());
    }
    if (Util.notEmpty(getOriginalType())) {
      printer.printParam("originalType", getOriginalType());
    }
    if (getRefinedWorkspace() != null) {
      printer.printParam("wrkspc", getRefinedWorkspace().getId());
    }
    return printer.toString();
  }
  
  @Override
  public String toString() {
    Workspace wrkspc = getRefinedWorkspace();
    return "loggedMember=[" + getLoggedMember() + "] text=[" + getText()
        + "] originalType=[" + getOriginalType() + "] wrkspc=["
        + (wrkspc != null ? wrkspc.getTitle() : "") + "]";
  }
  
  public PageResult<ArchivedPublication> getPageResult() {
    
    // Full-text search in the archive engine
    /////////////////////////////////////////
    
    Set luceneResult = null;
    // With empty text luceneResult stays null, and the loop below then skips the full-text check
    // entirely.
    if (Util.notEmpty(getText())) {
      luceneResult = ArchiveManager.getArchiveEngine().search(text, mode);
      // No full-text hit means no row can match, so the DB query is skipped and an empty result is
      // returned.
      if (Util.isEmpty(luceneResult)) {
        return new PageResult<ArchivedPublication>();
      }
    }
    
    // Perform DB query in Hibernate
    ////////////////////////////////
    
    ScrollableResults records = internalDBQuery();
    
    // Verify access rights on each record and keep the requested page
    //////////////////////////////////////////////////////////////////
    
    pageStart = pagerAll ? 0 : pageStart;
    // max is the one-based position of the last match kept. For example, pageStart 20 and pageSize
    // 10 give max 30, so matches 21 to 30 are kept.
    int max = pagerAll ? channel.getIntegerProperty("pager.pager-all-limit", 500) : pageStart + pageSize;
    
    int total = 0;
    List<ArchivedPublication> pubs = new LinkedList<ArchivedPublication>();
    try {
    while (records.next()) {
      ArchivedPublication pub = (ArchivedPublication) records.get(0);

      // Rights and full-text membership are tested per row in Java, so every row passing the DB
      // filters is scrolled, and total counts only readable matches.
      if ((pub != null) && pub.canBeReadBy(getLoggedMember()) && (luceneResult == null || luceneResult.contains(pub.getRowId()))) {
        total++;
        // total is the one-based position of this match. With pageStart 20 and max 30, match 20
        // fails 20 < 20, while match 30 passes 30 <= 30.
        if (pageStart < total && total <= max) {
          pubs.add(pub);
        }
      }
    }
    
    } finally {
      // Closing in finally releases the DB cursor even if canBeReadBy or a cast throws during the
      // scan.
      records.close();
    }
    
    // total counts every readable match, not just the page, so a pager can compute the number of
    // pages.
    return new PageResult<ArchivedPublication>(total, true, pubs);
  }
  
  /**
   * Criteria query
   * 
   * @return A read-only scrollable result set of filtered records
   */
  private ScrollableResults internalDBQuery() {
    
    // Starts null; each active filter is chained through buildAndCriterion. With no filter nothing
    // is added and every archived row is scanned.
    Criterion condition = null;
    
    if (getRefinedWorkspace() != null) {
      condition = HibernateUtil.buildAndCriterion(condition, Restrictions.eq("workspaceId", getRefinedWorkspace().getId()));
    }
    
    if (originalType >= 0) {
      condition = HibernateUtil.buildAndCriterion(condition, Restrictions.eq("originalType", originalType));
    }
      
    // With Criteria query
    //////////////////////
    
    Criteria criteria = HibernateUtil.getSession().createCriteria(ArchivedPublication.class);
    // An unmapped sort name fails here or when the query runs.
    criteria.addOrder(reverse ? Order.desc(sort) : Order.asc(sort));
    if (condition != null) {
      criteria.add(condition);
    }
    // Forward-only scrolling with fetch size 100 reads rows as the loop advances instead of
    // materialising the full list.
    return criteria
       .setFetchSize(100)
       .scroll(ScrollMode.FORWARD_ONLY);
    
  }
  
  public String getText() {
    return text;
  }
  
  public void setText(String text) {
    this.text = text;
  }
  
  public void setMode(String mode) {
    this.mode = mode;
  }
  
  public String getMode() {
    return mode;
  }
  
  /**
   * Maps the stored short back to the parameter string; -1 or any other value gives "".
   */
  public String getOriginalType() {
    if (originalType == ArchivedPublication.TYPE_CONTENT) {
      return "content";
    } else if (originalType == ArchivedPublication.TYPE_FORM) {
      return "form";
    }
    return "";
  }
  
  /**
   * Unknown strings leave the current filter unchanged rather than clearing it.
   */
  public void setOriginalType(String type) {
    if ("content".equals(type)) {
      setOriginalTypeShort(ArchivedPublication.TYPE_CONTENT);
    } else if ("form".equals(type)) {
      setOriginalTypeShort(ArchivedPublication.TYPE_FORM);
    }
  }
  
  public void setOriginalTypeShort(short type) {
    originalType = type;
  }
  
  /**
   * An id that resolves to no workspace is ignored and leaves the previous workspace.
   */
  public void setWrkspc(String workspaceId) {
    Workspace workspace = channel.getWorkspace(workspaceId);
    if (workspace != null) {
      setWorkspace(workspace);
    }
  }
  
  /**
   * Only a forced workspace filters or is printed; otherwise null means no workspace restriction.
   */
  public Workspace getRefinedWorkspace() {
    return isWorkspaceForced() ? getWorkspace() : null;
  }
  
  public void setSort(String value) {
    sort = value;
  }
  
  public void setReverse(boolean value) {
    reverse = value;
  }
  
  public void setStart(int value) {
    pageStart = value;
  }

  /**
   * Capped at Hibernate's default max results. For example, a request of 500 with a default of 100
   * gives 100.
   */
  public void setPageSize(int value) {
    pageSize = Math.min(value, HibernateManager.getInstance().getDefaultMaxResults());
  }
  
  public void setPagerAll(boolean value) {
    pagerAll = value;
  }
  
}
