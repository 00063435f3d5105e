/*
 * Runs member searches against the DBMember table through Hibernate criteria and returns a page of
 * members, a total count or the full id list. Each public query first lets
 * MemberQueryPolicyManager adjust this handler, then builds one conjunction from the handler's
 * filters in getCriterion, and finally passes its result through the same manager's result filter.
 * When the caller is not admin and member read rights are enabled, rows are scrolled and tested
 * one by one with canBeReadBy, so the page and the total are cut by hand. Otherwise the database
 * applies sort, offset and limit itself.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.RightPolicyManager;
import com.daldator.jcms.db.FakeCriteria;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.dbmember.DBMemberQueryUtil;
import com.daldator.jcms.member.MemberQueryPolicyManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

public class DBMemberQueryHandler extends AbstractMemberQueryHandler<DBMember> {

  @Override
  protected Logger getLogger() {
    return logger;
  }

  private static final Logger logger = Logger.getLogger(DBMemberQueryHandler.class);

  public static final String  REVISION               = "$Revision: 135583 $";

  public DBMemberQueryHandler() {
  }

  public DBMemberQueryHandler(String query) {
    this(query, null);
  }

  public DBMemberQueryHandler(String query, HttpServletRequest req) {
    init(query, req);
  }

  public PageResult<DBMember> getPageResult() {
    MemberQueryPolicyManager.getInstance().filterMemberQueryHandler(this, new HashMap<String, Object>());

    Criterion crit = getCriterion();
    // Counted before any read-right check, so in the filtered branch this is an upper bound that
    // the loop below lowers.
    int resultNbr = HibernateUtil.queryCount(DBMember.class, crit);

    PageResult<DBMember> toReturn;

    // If a read policy is configure then we filter content
    if (!isAdmin() && RightPolicyManager.getInstance().isMemberReadRightEnabled()) {
      // Sorted but not paginated, because the offset must count readable rows only; matches are
      // scrolled forward-only in batches of 100 rather than loaded at once.
      ScrollableResults cursor = getCriteria(crit, resultNbr, true, false, true)
          .setFetchSize(100).scroll(ScrollMode.FORWARD_ONLY);

      PaginationInfos infos = getPaginationInfos(resultNbr);
      List<DBMember> result = new LinkedList<DBMember>();
      int nbrReadable = 0;

      // Do manual pagination
      try {
      while (cursor.next()) {
        DBMember p = (DBMember) cursor.get(0);
        // Unreadable rows are taken off the reported total and never count toward the offset.
        if (!p.canBeReadBy(getLoggedMember())) {
          infos.resultNbr--;
          continue;
        }

        nbrReadable++;
        // Example: with firstResult 20, the first 20 readable members are skipped and the 21st
        // (nbrReadable 21) is the first one kept.
        if (nbrReadable - 1 < infos.firstResult) {
          continue;
        }

        result.add(p);
        // Scrolling stops as soon as the page holds maxResults members.
        if (result.size() >= infos.maxResults) {
          break;
        }
      }
      } finally {
        // Closing in finally releases the open cursor even when the cast or canBeReadBy throws.
        cursor.close();
      }

      toReturn = new PageResult<DBMember>(infos.resultNbr, false, result);
    }
    // Otherwise we just execute the query with the appropriate pagination
    else {
      Criteria c = getCriteria(crit, resultNbr, true, true, true);
      List<DBMember> result = c.list();
      toReturn = new PageResult<DBMember>(resultNbr, false, result);
    }

    return MemberQueryPolicyManager.getInstance().filterPageResult(this, toReturn, new HashMap<String, Object>());
  }

  /**
   * Carries offset, page length and total between getPaginationInfos, getCriteria and the manual
   * pagination loop, which lowers resultNbr in place.
   */
  private static class PaginationInfos {
    // Returned resultNbr
    int resultNbr;
    int firstResult;
    int maxResults;
  }

  private PaginationInfos getPaginationInfos(int resultNbr) {
    int pageStart = this.pageStart;
    int pageSize = this.pageSize;

    int firstResult;
    if (isPagerAll()) {
      firstResult = 0;
      pageSize = PagerHandler.PAGER_ALL_LIMIT;
    } else {
      // Clamps pageStart to the last existing row and rounds it down to a page boundary. Example:
      // 25 results, pageStart 23 and pageSize 10 give nbrLastPage 23 and firstResult 20; pageStart
      // 40 is clamped to 24 and also lands on 20. With 0 results nbrLastPage is 0.
      int nbrLastPage = Math.max(0, Math.min(resultNbr - 1, pageStart));
      firstResult = nbrLastPage - nbrLastPage % pageSize;
    }
    // Never larger than the page, the total or PAGER_ALL_LIMIT; with 0 results it is 0, which
    // getCriteria then does not pass on as a limit.
    int maxResults = Math.min(Math.min(pageSize, resultNbr), PagerHandler.PAGER_ALL_LIMIT);

    PaginationInfos infos = new PaginationInfos();
    infos.resultNbr = resultNbr;
    infos.firstResult = firstResult;
    infos.maxResults = maxResults;
    return infos;
  }

  public int getCount() {
    MemberQueryPolicyManager.getInstance().filterMemberQueryHandler(this, new HashMap<String, Object>());
    Criterion crit = getCriterion();
    return HibernateUtil.queryCount(DBMember.class, crit);
  }

  public List<String> getIdResultList() {
    MemberQueryPolicyManager.getInstance().filterMemberQueryHandler(this, new HashMap<String, Object>());
    Criterion crit = getCriterion();
    List<String> ids = new LinkedList<String>();

    if (!isAdmin() && RightPolicyManager.getInstance().isMemberReadRightEnabled()) {
      // Read rights need the full entity, so whole members are scrolled, with no offset, no limit
      // and no caching.
      ScrollableResults cursor = getCriteria(crit, -1, true, false, false).setFetchSize(100)
          .scroll(ScrollMode.FORWARD_ONLY);

      try {
      while (cursor.next()) {
        DBMember p = (DBMember) cursor.get(0);
        if (!p.canBeReadBy(getLoggedMember())) {
          continue;
        }
        ids.add(p.getId());
      }
      } finally {
        cursor.close();
      }
    } else {
      // The identifier projection fetches only the numeric database key, which buildJcmsId turns
      // into the id string returned to callers.
      ScrollableResults cursor = getCriteria(crit, -1, true, false, false).setProjection(Projections.id())
          .setFetchSize(100).scroll(ScrollMode.FORWARD_ONLY);

      try {
      while (cursor.next()) {
        Long dbId = cursor.getLong(0);
        String jcmsId = HibernateUtil.buildJcmsId(DBMember.class, dbId);
        ids.add(jcmsId);
      }
      } finally {
        cursor.close();
      }
    }

    return MemberQueryPolicyManager.getInstance().filterResultList(this, ids, new HashMap<String, Object>());
  }

  /**
   * Each DBMemberQueryUtil criterion is folded into one conjunction through buildAndCriterion,
   * starting from null. The guest criterion is added only when the guest filter is available and a
   * guest value is set.
   */
  private Criterion getCriterion() {
    Criterion crit = null;
    crit = HibernateUtil.buildAndCriterion(crit, DBMemberQueryUtil.getTextCriterion(getText()));
    crit = HibernateUtil.buildAndCriterion(crit, DBMemberQueryUtil.getGroupCriterion(getGroupSet(), searchInSubGroup()));
    crit = HibernateUtil.buildAndCriterion(crit, DBMemberQueryUtil.getGroupOffCriterion(getGroupOffSet(), searchInSubGroup()));
	crit = HibernateUtil.buildAndCriterion(crit, DBMemberQueryUtil.getWorkspaceCriterion(getRefinedWorkspace()));
    crit = HibernateUtil.buildAndCriterion(crit, DBMemberQueryUtil.getUsageCriterion(getUsage()));
    crit = HibernateUtil.buildAndCriterion(crit, DBMemberQueryUtil.getEnabledCriterion(getEnabled()));
    crit = HibernateUtil.buildAndCriterion(crit, DBMemberQueryUtil.getExternalAuthCriterion(getExternalAuth()));

    if (isGuestFilterAvailable() && getGuest() != null) {
      crit = HibernateUtil.buildAndCriterion(crit, DBMemberQueryUtil.getGuestCriterion(getGuest()));
    }

    return crit;
  }

  private Criteria getCriteria(Criterion crit, int resultNbr, boolean setResultCriteria, boolean paginate,
      boolean cacheable) {
    Criteria c;
    // In fail-safe mode no Hibernate session is opened, and a FakeCriteria receives the criterion,
    // order and pagination instead.
    if (!channel.isFailSafeMode()) {
      c = HibernateUtil.getSession().createCriteria(DBMember.class);
      c.setCacheable(cacheable);
    } else {
      c = new FakeCriteria();
    }
    if (crit != null) {
      c.add(crit);
    }

    // Add sort criteria
    if (setResultCriteria) {
      // Sort fields whose names contain date or Date invert the direction. With reverse false,
      // cdate or mdate sort descending (newest first), while login or lastName sort ascending.
      // lastLoginTimes has no date in its name and follows the plain rule. Ordering ignores case.
      c.addOrder(sort.indexOf("date") == -1 && sort.indexOf("Date") == -1 ? reverse ? Order.desc(sort).ignoreCase()
          : Order.asc(sort).ignoreCase() : reverse ? Order.asc(sort).ignoreCase() : Order.desc(sort).ignoreCase());
    }

    // Set pagination
    if (paginate) {
      PaginationInfos infos = getPaginationInfos(resultNbr);
      c.setFirstResult(infos.firstResult);
      // No match gives a window of 0 rows, which Derby refuses as a row limit
      if (infos.maxResults > 0) {
        c.setMaxResults(infos.maxResults);
      }
    }

    return c;
  }

  @Override
  public void setSort(String s) {
    // Maps accepted aliases, case-insensitively, to the DBMember property names that getCriteria
    // orders by. An unknown or null value leaves the current sort unchanged.
    if ("id".equalsIgnoreCase(s) || "rowId".equalsIgnoreCase(s)) {
      sort = "rowId";
    } else if ("author".equalsIgnoreCase(s) || "authorId".equalsIgnoreCase(s)) {
      sort = "authorId";
    } else if ("login".equalsIgnoreCase(s)) {
      sort = "login";
    } else if ("name".equalsIgnoreCase(s) || "lastName".equalsIgnoreCase(s)) {
      sort = "lastName";
    } else if ("firstName".equalsIgnoreCase(s)) {
      sort = "firstName";
    } else if ("date".equalsIgnoreCase(s) || "cdate".equalsIgnoreCase(s)) {
      sort = "cdate";
    } else if ("mdate".equalsIgnoreCase(s)) {
      sort = "mdate";
    } else if ("lang".equalsIgnoreCase(s) || "country".equalsIgnoreCase(s) || "locale".equalsIgnoreCase(s)) {
      sort = "locale";
    } else if ("lastLoginDate".equalsIgnoreCase(s) || "lastLoginTimes".equalsIgnoreCase(s)) {
      sort = "lastLoginTimes";
    }
  }

}
