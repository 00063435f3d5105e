package com.daldator.jcms.authentication.events;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.Transaction;
import com.daldator.jcms.extradbdata.ExtraDBData;
import com.daldator.util.Util;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.GenericJDBCException;

/**
 * Manager class for authentication events. Handle persistence in jcms-db.
 */
public class AuthenticationEventManager {

  private static final Logger LOGGER = Logger.getLogger(AuthenticationEventManager.class);
  private static final Channel CHANNEL = Channel.getChannel();

  /**
   * Create {@link LoginEvent}
   * 
   * @param author
   *          Member author of the {@link LoginEvent} (should not be null or empty)
   * @param cdate
   *          Creation date of the {@link LoginEvent}
   * @return {@link LoginEvent}
   */
  public static final LoginEvent createLoginEvent(Member author, Date cdate) {
    // The caller supplies cdate, which lets the migration create events carrying the old login
    // dates.
    LoginEvent event = new LoginEvent();
    event.setCdate(cdate);
    event.setAuthor(author);

    // Create this data
    event.performCreate(author);

    return event;
  }

  /**
   * Return the most recent {@link LoginEvent} of the specified Member.
   * 
   * @param member
   *          Member used to retrieve the most recent {@link LoginEvent} (should not be null or
   *          empty)
   * @return The most recent {@link LoginEvent} or null if there is no {@link LoginEvent} or member
   *         is null or empty.
   */
  public static final LoginEvent getLastLoginEvent(Member member) {
    if (member == null) {
      return null;
    }

    // In fail-safe mode the database is not queried, and the result is the same as having no
    // event.
    if (CHANNEL.isFailSafeMode()) {
      return null;
    }

    try {
      Criteria crit = HibernateUtil.getSession().createCriteria(LoginEvent.class);
      crit.setCacheable(true);

      crit.add(Restrictions.eq(LoginEvent.Fields.AUTHORID_COLUMN, member.getId()));

      // Sorting newest first and capping results at one yields the most recent event.
      crit.addOrder(Order.desc(LoginEvent.Fields.CDATE_COLUMN));

      // Fetch only the first result
      crit.setFirstResult(0);
      crit.setMaxResults(1);

      return (LoginEvent) Util.getFirst(crit.list());
    } catch (GenericJDBCException e) {
      HibernateUtil.handleTimeoutException(e);
      LOGGER.warn("An exception occured while querying JcmsDB: ", e);
    }

    return null;
  }

  /**
   * Return all {@link LoginEvent} of the specified {@link Member} sorted by cdate desc.
   * 
   * @param member
   *          Member used to retrieve all {@link LoginEvent} (should not be null or empty)
   * @return all {@link LoginEvent} of the specified {@link Member} sorted by cdate desc or empty
   *         list if member is null or empty.
   */
  public static final List<LoginEvent> getAllLoginEvents(Member member) {
    if (member == null) {
      return Collections.emptyList();
    }

    if (CHANNEL.isFailSafeMode()) {
      return Collections.emptyList();
    }

    try {
      Criteria crit = HibernateUtil.getSession().createCriteria(LoginEvent.class);
      crit.setCacheable(true);

      crit.add(Restrictions.eq(LoginEvent.Fields.AUTHORID_COLUMN, member.getId()));

      crit.addOrder(Order.desc(LoginEvent.Fields.CDATE_COLUMN));

      crit.setFirstResult(0);

      List list = crit.list();
      // A null list from the query is turned into an empty list, so callers never get null.
      return list != null ? list : Collections.emptyList();
    } catch (GenericJDBCException e) {
      HibernateUtil.handleTimeoutException(e);
      LOGGER.warn("An exception occured while querying JcmsDB: ", e);
    }
    return Collections.emptyList();
  }

  /**
   * Delete the {@link LoginEvent}s of the specified Member beyond the most recent ones.
   * 
   * @param member
   *          Member whose oldest {@link LoginEvent}s are deleted
   * @param maxCount
   *          number of most recent {@link LoginEvent}s to keep
   */
  public static void deleteOldestLoginEvents(Member member, int maxCount) {
    // A maxCount of zero or less does nothing instead of deleting every event.
    if (member == null || !(maxCount > 0)) {
      return;
    }

    if (CHANNEL.isFailSafeMode()) {
      return;
    }

    ScrollableResults scroll = null;
    try {
      Criteria criteria = HibernateUtil.getSession().createCriteria(LoginEvent.class);
      criteria.setCacheable(false);
      criteria.add(Restrictions.eq(LoginEvent.Fields.AUTHORID_COLUMN, member.getId()));
      criteria.addOrder(Order.desc(LoginEvent.Fields.CDATE_COLUMN));
      // Skips the maxCount newest events. For example, with 12 events and maxCount 10 only the two
      // oldest row ids are collected.
      criteria.setFirstResult(maxCount);
      // Caps the rows deleted per call at the default max results, so a larger backlog needs
      // several calls.
      criteria.setMaxResults(HibernateManager.getInstance().getDefaultMaxResults());
      // Only row ids are loaded, not whole events.
      criteria.setProjection(Projections.id());

      final int fetchSize = 100;
      scroll = criteria.setFetchSize(fetchSize).scroll(ScrollMode.SCROLL_INSENSITIVE);

      Set<Long> rowIds = new HashSet<Long>();
      while (scroll.next()) {
        rowIds.add(scroll.getLong(0));
      }

      // Returns early so the delete never runs with an empty IN list.
      if (Util.isEmpty(rowIds)) {
        return;
      }

      String hsql = "delete from " + LoginEvent.class.getName() + " where " + LoginEvent.Fields.ROWID_COLUMN + " in (:rowIds) ";

      Query query = HibernateUtil.getSession().createQuery(hsql);
      query.setParameterList("rowIds", rowIds);

      HibernateUtil.execUpdate(query);
    } catch (GenericJDBCException e) {
      HibernateUtil.handleTimeoutException(e);
      LOGGER.warn("An exception occured while querying JcmsDB: ", e);
    } finally {
      if (scroll != null) {
        scroll.close();
      }
    }
  }

  /**
   * Migrate all last login date from {@link ExtraDBData} to {@link LoginEvent}.<br>
   * This method will do nothing if (member.migrate-last-login-date) property is set to false or
   * there is no old {@link ExtraDBData}
   */
  public static void migrateLastLoginDateFromExtraDBDataToLoginEvent() {

    if (CHANNEL.isFailSafeMode()) {
      return;
    }

    // The migration is on unless the property is explicitly set to false.
    if (!CHANNEL.getBooleanProperty("member.migrate-last-login-date", true)) {
      LOGGER.trace("Migration of last login date from ExtraDBData to LoginEvent is disabled.");
      return;
    }

    // The whole migration, both the inserts and the final delete, runs inside this one
    // transaction.
    HibernateUtil.executeTransaction(new Transaction<Void>() {
      @Override
      public Void execute(Session session) {
        internalMigrateLastLoginDateFromExtraDBDataToLoginEvent();
        return null;
      }
    });
  }

  private static void internalMigrateLastLoginDateFromExtraDBDataToLoginEvent() {

    // The count check avoids opening the scroll and logging migration messages when there is
    // nothing to migrate.
    if (HibernateUtil.queryCount(ExtraDBData.class, ExtraDBData.NAME_COLUMN,
        "jcms.last-login-time") <= 0) {
      LOGGER
          .trace("No jcms.last-login-time ExtraDBData were found. Nothing to migrate to LoginEvent.");
      return;
    }

    LOGGER.info("Migrating member's last login date from ExtraDBData to LoginEvent...");

    ScrollableResults scroll = null;
    try {
      LOGGER.debug(" Query old ExtraDBData...");
      String hsql = "select " + ExtraDBData.DATA_ID_COLUMN + "," + ExtraDBData.VALUE_COLUMN + " from "
          + ExtraDBData.class.getName() + " where " + ExtraDBData.NAME_COLUMN + " = :extraDbDataName ";

      Query query = HibernateUtil.getSession().createQuery(hsql);
      query.setParameter("extraDbDataName", "jcms.last-login-time");
      query.setCacheable(false);
      query.setReadOnly(true);

      final int fetchSize = 100;
      // Forward-only scrolling with a fetch size streams the old rows instead of loading them all
      // at once.
      scroll = query.setFetchSize(fetchSize).scroll(ScrollMode.FORWARD_ONLY);

      LOGGER.debug(" Create new LoginEvent...");
      int nbMember = 0;
      int nbEventCreated = 0;
      while (scroll.next()) {
        String memberId = scroll.getString(0);
        String lastLoginDates = scroll.getString(1);

        // Result should not be empty
        if (Util.isEmpty(memberId) || Util.isEmpty(lastLoginDates)) {
          continue;
        }

        // Values belonging to members that no longer exist are skipped, yet they are still removed
        // by the final delete.
        Member member = CHANNEL.getMember(memberId);
        if (member == null) {
          continue;
        }

        ++nbMember;

        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(" " + JcmsUtil.dataToString(member) + ": " + lastLoginDates);
        }

        // One LoginEvent is created for each date in the stored value, not just for the latest
        // one.
        for (Date lastLoginDate : JcmsUtil.stringToDateSet(lastLoginDates)) {
          createLoginEvent(member, lastLoginDate);
          ++nbEventCreated;

          // Every 100 created events the session is flushed and cleared, which keeps the number of
          // entities held in memory bounded.
          if (nbEventCreated % fetchSize == 0) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(" Clear and flush session after creation of " + nbEventCreated
                  + " LoginEvent");
            }
            // Flush pending inserts before clearing the session
            HibernateUtil.getSession().flush();
            HibernateUtil.getSession().clear();
          }
        }
      }

      LOGGER.debug(" Delete old ExtraDBData...");
      // Delete all old ExtraDBData of last-login-time
      HibernateUtil.deleteQuery(ExtraDBData.class, ExtraDBData.NAME_COLUMN,
          "jcms.last-login-time");

      LOGGER.info("Migration done : " + nbEventCreated + " LoginEvent(s) created for " + nbMember
          + " member(s)");
    } catch (GenericJDBCException e) {
      // A JDBC failure is only logged here and is not rethrown to the surrounding transaction.
      HibernateUtil.handleTimeoutException(e);
      LOGGER.warn("An exception occured while querying JcmsDB: ", e);
    } finally {
      if (scroll != null) {
        scroll.close();
      }
    }
  }
}
