/*
 * Counts publications of a given type by workflow state and read rights, for an optional member
 * and workspace, combining in-memory store counts with aggregate database counts.
 * getPublicationDetails is the entry point. It first subtracts the recursively computed result of
 * each direct subtype found in the channel's subtype list. It then adds database counts when the
 * type or a found subtype is database-backed, and finally adds store counts.
 * PublicationDetailsResult carries the tallies and is merged field by field through add and
 * remove. One lazily created instance holds the channel used by every query.
 */
package com.daldator.jcms;

import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Query;

public class PublicationDetailsManager {

  private static PublicationDetailsManager _instance = null;
  private static Logger logger = Logger.getLogger(PublicationDetailsManager.class);

  private Channel channel = null;

  public static PublicationDetailsManager getInstance() {
    if (_instance == null) {
      _instance = new PublicationDetailsManager();
    }
    return _instance;
  }

  private PublicationDetailsManager() {
    channel = Channel.getChannel();
  }

  /**
   * Tally record whose counters can go negative partway through, because subtype results are
   * subtracted before the type's own counts are added.
   */
  public class PublicationDetailsResult {
    public int pubCount     = 0;
    public int inProgress   = 0;
    public int scheduled    = 0;
    public int published    = 0;
    public int expired      = 0;
    public int archived     = 0;
    public int restricted   = 0;

    public int audienced = 0;
    public int hidden = 0;

    private void remove(PublicationDetailsResult subResult) {
      pubCount     -= subResult.pubCount;
      inProgress   -= subResult.inProgress;
      scheduled    -= subResult.scheduled;
      published    -= subResult.published;
      expired      -= subResult.expired;
      restricted   -= subResult.restricted;
      archived     -= subResult.archived;

      audienced -= subResult.audienced;
      hidden -= subResult.hidden;
    }

    private void add(PublicationDetailsResult subResult) {
      pubCount     += subResult.pubCount;
      inProgress   += subResult.inProgress;
      scheduled    += subResult.scheduled;
      published    += subResult.published;
      expired      += subResult.expired;
      archived     += subResult.archived;
      restricted   += subResult.restricted;

      audienced += subResult.audienced;
      hidden += subResult.hidden;

    }

    @Override
    public String toString() {
      return "PublicationDetailsResult [pubCount=" + pubCount + ", inProgress=" + inProgress + ", scheduled=" + scheduled + ", published=" + published + ", expired=" + expired + ", archived=" + archived + ", restricted=" + restricted + ", audienced=" + audienced
          + ", hidden=" + hidden + "]";
    }
  }

  public PublicationDetailsResult getPublicationDetails(Class cl, Member m, Workspace ws) {
    return getPublicationDetails(cl, m, ws, false);
  }

  /**
   * With ignoreSubtypes true, the result is only this type's store counts plus, when
   * database-backed, its database counts.
   */
  public PublicationDetailsResult getPublicationDetails(Class cl, Member m, Workspace ws,  boolean ignoreSubtypes) {
    PublicationDetailsResult result = new PublicationDetailsResult();

    // True for Content itself or any DBData class; together with hasDbSubtype it decides whether
    // the database query runs.
    boolean hasDbType  = cl.equals(Content.class) || DBData.class.isAssignableFrom(cl);
    boolean hasDbSubtype = false;

    if(!ignoreSubtypes) {

      List cll = channel.getSubTypeList(cl);
      if (Util.notEmpty(cll)) {
        // Compute the direct subtypes whose details must be removed.
        List<Class> allSubTypeToRemove = new ArrayList<>();

        for (Class clIt : (List<Class>) cll) {
          // Walks up from each listed subtype's parent toward Publication. Reaching cl marks the
          // subtype as direct. Meeting another listed type first stops the walk, because that
          // subtype is handled by the recursive call for the listed type. Example: with cl > A > B
          // and both A and B listed, A is kept here and B is left to A's own call.
          Class classOfSubType = clIt.getSuperclass();
          while (cl.equals(classOfSubType) || !Publication.class.equals(classOfSubType)) {
            if (cl.equals(classOfSubType)) {
              if (logger.isDebugEnabled()) {
                logger.debug("Add subclass " + clIt.getName());
              }
              if (DBData.class.isAssignableFrom(clIt)) {
                hasDbSubtype = true;
              }
              allSubTypeToRemove.add(clIt);
              break;
            }
            // Go up to superclass
            if(cll.contains(classOfSubType)) {
              // This subtype also have subtypes - this will be dealt with later.
              break;
            } else {
              // A class that is not in the list is stepped over, so a subtype separated from cl
              // only by unlisted classes still counts as direct.
              classOfSubType = classOfSubType.getSuperclass();
            }
          }
        }

        if (Util.notEmpty(allSubTypeToRemove)) {
          for (Class clToRemove : allSubTypeToRemove) {
            // Each direct subtype's result, already net of its own subtypes, is subtracted from
            // this type's total.
            result.remove(getPublicationDetails(clToRemove, m, ws, false));
          }
        }
      }
    }

    if (hasDbType || hasDbSubtype) {
      // The database counts are taken for cl's own name, even when only a subtype is
      // database-backed.
      result.add(getDbPublicationDetails(cl, m, ws));
    }

    result.add(getStorePublicationDetails(cl, m, ws));

    if(logger.isDebugEnabled()) {
      logger.debug(result.toString() + " from getPublicationDetails : " + cl.getName() + ", member : " + (m==null ? "null" : m.getId()) + ", ws :" + (ws == null ? "null" : ws.getId()));
    }
    return result;
  }

  private PublicationDetailsResult getStorePublicationDetails(Class cl, Member m, Workspace ws) {

    Set publiSet = channel.getPublicationSet(cl, m, false, ws);

    Publication.PstatusSelector stateSelec = Publication.getPstatusSelector(-11, -1);
    Publication.PstatusSelector schedSelec = Publication.getPstatusSelector(-10);
    Publication.PstatusSelector publiSelec = Publication.getPstatusSelector(0);
    Publication.PstatusSelector expireSelec = Publication.getPstatusSelector(10);
    Publication.PstatusSelector archivSelec = Publication.getPstatusSelector(20);
    Publication.ReadRightSelector rightSelec = Publication.getReadRightSelector();
    Publication.AudienceRightSelector audienceSelec = Publication.getAudienceRightSelector();
    Publication.PstatusSelector hiddenSelec = Publication.getPstatusSelector(-100);

    PublicationDetailsResult result = new PublicationDetailsResult();
    // pubCount is the whole set size; each later counter is a separate selection pass over that
    // same set.
    result.pubCount = publiSet.size();
    result.inProgress = JcmsUtil.select(publiSet, stateSelec, null).size();
    result.scheduled = JcmsUtil.select(publiSet, schedSelec, null).size();
    result.published = JcmsUtil.select(publiSet, publiSelec, null).size();
    result.expired = JcmsUtil.select(publiSet, expireSelec, null).size();
    result.archived = JcmsUtil.select(publiSet, archivSelec, null).size();
    result.restricted = JcmsUtil.select(publiSet, rightSelec, null).size();

    // Spaced publications : audienced and hidden
    if(AudienceRights.getInstance().isEnabled()) {
      // Left at 0 unless audience rights are enabled; hidden is counted in both cases.
      result.audienced = JcmsUtil.select(publiSet, audienceSelec, null).size();
    }
    result.hidden = JcmsUtil.select(publiSet, hiddenSelec, null).size();

    // Debug
    if(logger.isDebugEnabled()) {
      logger.debug(result.toString() + " from getStorePublicationDetails : " + cl.getName() + ", member : " + (m==null ? "null" : m.getId()) + ", ws :" + (ws == null ? "null" : ws.getId()));
    }
    return result;
  }

  private PublicationDetailsResult getDbPublicationDetails(Class cl, Member m, Workspace ws) {

    PublicationDetailsResult result = new PublicationDetailsResult();
    // Builds one aggregate HQL row: the total count, then one conditional sum per pstatus bucket
    // in the order read back below (indexes 1 to 6), with the read-right column last at index 7.
    String select = "select count(*), sum(CASE WHEN o.pstatus <= -11 THEN 1 ELSE 0 END ) as inProgress," +
        "sum(CASE WHEN o.pstatus = -10 THEN 1 ELSE 0 END ) as scheduled," +
        "sum(CASE WHEN o.pstatus = 0 THEN 1 ELSE 0 END ) as published," +
        "sum(CASE WHEN o.pstatus = 10 THEN 1 ELSE 0 END ) as expired," +
        "sum(CASE WHEN o.pstatus = 20 THEN 1 ELSE 0 END ) as archived," +
        "sum(CASE WHEN o.pstatus = -100 THEN 1 ELSE 0 END ) as hidden, ";

    if (Content.class.isAssignableFrom(cl)) {
      // Only Content types are queried for hasNoReadRights; the column counts rows where it is not
      // true and is stored as restricted. Other types get a literal 0.
      select = select + "sum(CASE WHEN hasNoReadRights = true THEN 0 ELSE 1 END ) as hasReadRight ";
    } else {
      select = select + "0 as hasReadRight ";
    }

    // The class name is used as the HQL entity name. The member does not take part in this query
    // and appears only in the debug log.
    String from = " FROM " + cl.getName() + " as o ";

    // Needed for scope selection
    if(Util.notEmpty(ws)) {
      // Without a workspace, the count covers every row of the type.
      from = from + " WHERE o.workspaceId = :wsId";
    }

    Query query = HibernateUtil.getSession().createQuery(select + from);

    if(Util.notEmpty(ws)) {
      query.setString("wsId", ws.getId());
    }

    Iterator it = query.iterate();
    // Every returned row is summed into result.
    while (it.hasNext()) {
      PublicationDetailsResult subResult = new PublicationDetailsResult();
      Object[] row = (Object[]) it.next();
      subResult.pubCount = ((Long) row[0]).intValue();
      // SQL SUM over no rows yields null, so the sums are read only when the count is non-zero;
      // otherwise they stay 0.
      if(subResult.pubCount != 0) {
        subResult.inProgress = ((Long) row[1]).intValue();
        subResult.scheduled = ((Long) row[2]).intValue();
        subResult.published = ((Long) row[3]).intValue();
        subResult.expired = ((Long) row[4]).intValue();
        subResult.archived = ((Long) row[5]).intValue();
        subResult.hidden = ((Long) row[6]).intValue();
        // Depending on the database, this column is returned as an Integer or a Long
        subResult.restricted = row[7] instanceof Integer ? (Integer) row[7] : ((Long) row[7]).intValue(); 
      }

      result.add(subResult);
    }

    // Not computed from the database
    result.audienced = 0;

    // Debug
    if(logger.isDebugEnabled()) {
      logger.debug(result.toString() + " from getDbPublicationDetails : " + cl.getName() + ", member : " + (m==null ? "null" : m.getId()) + ", ws :" + (ws == null ? "null" : ws.getId()));
    }
    return result;
  }

}
