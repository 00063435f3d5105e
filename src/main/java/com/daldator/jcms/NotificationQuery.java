/*
 * Finds, for one notification period, the publications changed within that period and picks the
 * ones each member should be told about. The constructor fixes a window from one period unit ago
 * to now and snapshots four sorted sets by date kind: creation, publication, major update and any
 * modification. Every later per-member query reuses these snapshots, so one instance serves one
 * notification pass. getMemberToPublicationSetMap loops over members, and getMemberPublicationSet
 * chooses group and/or own criteria by selection mode. Three helpers turn each mutation type's
 * criteria into query strings that getMatchingPubSet runs against the matching snapshot. Matches
 * are trimmed to the member's collaborative spaces, and the query types are narrowed to followable
 * subtypes.
 */
package com.daldator.jcms;

import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ReverseComparator;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class NotificationQuery {

  public static final String REVISION = "$Revision: 136310 $";

  private static final Logger       logger  = Logger.getLogger(NotificationQuery.class);
  private static final Channel      channel = Channel.getChannel();

  /**
   * Used as a Calendar field constant in the constructor, so it must be one. It is also compared
   * with each criterion's period type in getQueries.
   */
  final int          period;
  final Date         beginDate;
  final Date         endDate;
  /**
   * Filled once at construction, so data changed afterwards is not seen by this instance.
   */
  final Set<? extends Publication> createSet;
  final Set<? extends Publication> publishSet;
  final Set<? extends Publication> majorUpdateSet;
  final Set<? extends Publication> allUpdateSet;

  public NotificationQuery(int period) {
    this.period = period;
    Calendar calendar = Calendar.getInstance();
    // Moves the calendar back by one unit of the period field. For example, with the day-of-month
    // field at 10:00 on a Tuesday, beginDate becomes 10:00 on Monday. endDate is taken just after,
    // at the current time.
    calendar.add(period, -1);
    beginDate = calendar.getTime();
    endDate   = new Date();

    if (logger.isDebugEnabled()) {
      logger.debug(" From : " + beginDate);
      logger.debug(" To   : " + endDate);
    }

    // Each designation names both the date field that the selector filters on and the comparator
    // that orders the resulting set.
    createSet      = getChangedPublications("cdate");
    publishSet     = getChangedPublications("pdate");
    majorUpdateSet = getChangedPublications("udate");
    allUpdateSet   = getChangedPublications("mdate");

    if (logger.isDebugEnabled()) {
      logger.debug(" " + createSet.size()      + " publications created");
      if (logger.isTraceEnabled()) {
        for (Publication pub : createSet) {
          logger.trace(" * " + JcmsUtil.dataToString(pub));
        }
      }
      logger.debug(" " + publishSet.size()     + " publications published");
      if (logger.isTraceEnabled()) {
        for (Publication pub : publishSet) {
          logger.trace(" * " + JcmsUtil.dataToString(pub));
        }
      }
      logger.debug(" " + majorUpdateSet.size() + " publications major updated");
      if (logger.isTraceEnabled()) {
        for (Publication pub : majorUpdateSet) {
          logger.trace(" * " + JcmsUtil.dataToString(pub));
        }
      }
      logger.debug(" " + allUpdateSet.size()   + " publications modified");
      if (logger.isTraceEnabled()) {
        for (Publication pub : allUpdateSet) {
          logger.trace(" * " + JcmsUtil.dataToString(pub));
        }
      }
    }
  }

  /**
   * Gathers Content and UserContent data from the channel and keeps the items whose date of the
   * given designation falls within the window. The result is sorted by that same date through the
   * comparator from ComparatorManager. A null data set for either type is skipped, so the result
   * can be empty.
   */
  private Set<Publication> getChangedPublications(String designation) {
    Comparator<? super Publication> comp = ComparatorManager.getComparator(Publication.class, designation, true);
    Set<Publication>        set  = new TreeSet<Publication>(comp);

    DataSelector ds = Publication.getDateSelector(designation, beginDate, endDate);

    TreeSet<Content> dataset = channel.getDataSet(Content.class);
    // The channel's TreeSet is copied into a HashSet before the selector is applied, and the
    // result is then cast to a set of Publication.
    HashSet<Content> hset    = new HashSet<Content>(); 
    if (dataset != null) {
      hset.addAll(dataset);
      set.addAll((HashSet<Publication>) JcmsUtil.applyDataSelector(hset, ds));
    }

    TreeSet<UserContent> dataset2 = channel.getDataSet(UserContent.class);
    HashSet<UserContent> hset2    = new HashSet<UserContent>();
    if (dataset2 != null) {
      hset2.addAll(dataset2);
      set.addAll((HashSet<Publication>) JcmsUtil.applyDataSelector(hset2, ds));
    }

    return set;
  }

  /**
   * Returns an empty map for a null or empty member set. Null members are skipped, and members
   * with no matching publications are left out of the map entirely, so every value present is
   * non-empty.
   */
  public Map<Member, Set<? extends Publication>> getMemberToPublicationSetMap(Set<Member> memberSet) {
    if (Util.isEmpty(memberSet)) {
      return Collections.emptyMap();
    }

    Map<Member, Set<? extends Publication>> mbrPubSetMap = new HashMap<Member, Set<? extends Publication>>();
    for (Member member : memberSet) {
      if (member == null) {
        continue;
      }
      try {
        // The per-member NDC tag is popped in the finally block, so the diagnostic context stays
        // balanced even if matching throws.
        NDC.push("[For-" + member.getId() + "]");
        Set<Publication> pubSet = getMemberPublicationSet(member);
        if (Util.notEmpty(pubSet)) {
          mbrPubSetMap.put(member, pubSet);
          if (logger.isDebugEnabled()) {
            logger.debug(MessageFormat.format("getMemberToPublicationSetMap: {0} pubs to notify to {1}", Util.getSize(pubSet), JcmsUtil.dataToString(member)));
          }
        } else {
          if (logger.isDebugEnabled()) {
            logger.debug(MessageFormat.format("getMemberToPublicationSetMap: no pubs to notify to {0}", JcmsUtil.dataToString(member)));
          }
        }
      } finally {
        NDC.pop();
      }
    }
    return mbrPubSetMap;
  }

  /**
   * Result is ordered newest modification first through the reversed mdate comparator. Group
   * criteria apply when the member has no Notification or its mode is 0 or 2. Own criteria apply
   * in mode 0 or 1. So mode 0 uses both, mode 1 only its own, mode 2 only its groups, no
   * Notification only its groups, and any other mode yields an empty set.
   */
  public Set<Publication> getMemberPublicationSet(Member m) {
    Set<Publication>       pubSet   = new TreeSet<Publication>(new ReverseComparator<Publication>(Publication.getMdateComparator()));
    Notification           mbrNotif = m.getNotification();

    // -1 marks "no member notification" and matches neither branch's mode tests.
    int mode = mbrNotif != null ? mbrNotif.getSelectionCriteriaMode() : -1;

    if (logger.isDebugEnabled()) {
      logger.debug("Retrieve matching publications for " + JcmsUtil.dataToString(m) + " ...");
    }

    // Modes 0 and 2 use the criteria of the member's groups
    if (mbrNotif == null || mode == 0 || mode == 2) {
      Group[] grpList = m.getGroups();
      if (Util.notEmpty(grpList)) {
        if (logger.isTraceEnabled()) {
          logger.trace("  ... from Notification of its group if any ...");
        }
        for (int i = 0; i < grpList.length; ++i) {
          if (grpList[i] == null) {
            // The first null entry ends the scan, so groups listed after it are not examined.
            break;
          }

          Notification gNotification = grpList[i].getNotification();
          // Groups without a notification or without criteria contribute nothing.
          if (gNotification == null || gNotification.getCriteria() == null) {
            continue;
          }

          // The three calls below all add into pubSet, so a publication matched by several groups
          // or mutation types appears once.
          try {
            NDC.push("[FromGrpNotif-"+gNotification.getId()+"]");
            if (logger.isTraceEnabled()) {
              logger.trace("   - " + JcmsUtil.dataToString(grpList[i]) + " with notification " + JcmsUtil.dataToString(gNotification));
            }

            // Published Publications set
            getPublishedPubSet(m, /*out*/ pubSet, getQueries(gNotification, 0));
            // Major Publications set
            getMajorPubSet(m, /*out*/pubSet, getQueries(gNotification, 1));
            // All Publications set
            getAllPubSet(m, /*out*/pubSet, getQueries(gNotification, 2));
          } finally {
            NDC.pop();
          }
        }
      }
    }

    // Modes 0 and 1 use the member's own criteria
    if (mbrNotif != null && (mode == 0   ||
                             mode == 1)) {
      try {
        if (logger.isTraceEnabled()) {
          logger.trace("  ... from Notification of the member himself  ...");
        }
        // Pushed inside the try so the finally pop always pairs with it.
        NDC.push("[FromMbrNotif-"+mbrNotif.getId()+"]");
        // Published Publications set
        getPublishedPubSet(m, /*out*/ pubSet, getQueries(mbrNotif, 0));
        // Major Publications set
        getMajorPubSet(m, /*out*/pubSet, getQueries(mbrNotif, 1));
        // All Publications set
        getAllPubSet(m, /*out*/pubSet, getQueries(mbrNotif, 2));
      } finally {
        NDC.pop();
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug(" " + pubSet.size() + " matching publications for " + JcmsUtil.dataToString(m));
    }
    if (logger.isTraceEnabled()) {
      for (Publication pub : pubSet) {
        logger.trace(" * " + JcmsUtil.dataToString(pub));
      }
    }

    return pubSet;
  }

  /**
   * Handles mutation type 2: any modification (mdate) within the window counts. A null or empty
   * query array adds nothing.
   */
  private void getAllPubSet(Member member, Set<Publication> currentPubSet, String[] allQueryArr) {
    if (Util.isEmpty(allQueryArr)) {
      return;
    }

    if (logger.isTraceEnabled()) {
      logger.trace("      \u00b0 include publications matching 'all' mutation");
    }

    Set<Publication> allUpdSet = getMatchingPubSet(member, allQueryArr, allUpdateSet, "mdate");
    currentPubSet.addAll(allUpdSet);
  }

  /**
   * Handles mutation type 1. The same queries are run against both major updates (udate) and
   * publications (pdate), so newly published items also count as major changes.
   */
  private void getMajorPubSet(Member member, Set<Publication> currentPubSet, String[] majorQueryArr) {
    if (Util.isEmpty(majorQueryArr)) {
      return;
    }

    if (logger.isTraceEnabled()) {
      logger.trace("      \u00b0 include publications matching 'major' mutation");
    }

    Set<Publication> majorUpdSet = getMatchingPubSet(member, majorQueryArr, majorUpdateSet, "udate");
    currentPubSet.addAll(majorUpdSet);
    Set<Publication> pubSet = getMatchingPubSet(member, majorQueryArr, publishSet, "pdate");
    currentPubSet.addAll(pubSet);
  }

  /**
   * Handles mutation type 0. The same queries are run against both created (cdate) and published
   * (pdate) items.
   */
  private void getPublishedPubSet(Member member, Set<Publication> currentPubSet, String[] pubQueryArr) {
    if (Util.isEmpty(pubQueryArr)) {
      return;
    }

    if (logger.isTraceEnabled()) {
      logger.trace("      \u00b0 include publications matching 'published' mutation");
    }

    Set<Publication> creSet = getMatchingPubSet(member, pubQueryArr, createSet, "cdate");
    currentPubSet.addAll(creSet);
    Set<Publication> pubSet = getMatchingPubSet(member, pubQueryArr, publishSet, "pdate");
    currentPubSet.addAll(pubSet);
  }

  /**
   * Returns null when the notification has no criteria. Otherwise it returns the query strings of
   * criteria whose period type equals this instance's period and whose mutation type equals the
   * one requested. This can be an empty array when none match. Empty query strings are dropped.
   */
  private String[] getQueries(Notification notification, int mutationType) {
    if(notification == null || notification.getCriteria() == null) {
      return null;
    }
    List<String> queryList = new ArrayList<String>();

    NotificationCriteria[] ncArr = notification.getCriteria();
    if (ncArr != null) {
      for (NotificationCriteria nc : ncArr) {
        String searchCriteria = nc.getQuery();
        boolean sameDelay     = nc.getPeriodType() == this.period;
        boolean isSameTypeMutation  = nc.getMutationType() == mutationType;
        if (sameDelay && isSameTypeMutation && Util.notEmpty(searchCriteria)) {
          // Without a types restriction, both publication classes are appended. For example,
          // "text=foo" becomes
          // "text=foo&types=com.daldator.jcms.Content&types=com.daldator.jcms.UserContent".
          if (!searchCriteria.contains("types=")) {
            // Restrict searching to Publications only
            searchCriteria = searchCriteria + "&types=" + Content.class.getName();
            searchCriteria = searchCriteria + "&types=" + UserContent.class.getName();
          }
          queryList.add(searchCriteria);
        }
      }
    }

    return queryList.toArray(new String[queryList.size()]);
  }

  /**
   * Runs each query as the given member, limited to the window and the given date kind, with the
   * snapshot set passed alongside. Each result set is cleaned, and the results are unioned into an
   * unordered HashSet; ordering is applied later by the caller's TreeSet.
   */
  private Set<Publication> getMatchingPubSet(Member member, String[] queries, Set<? extends Publication> availablePubSet, String dateDesignation) {
    Set<Publication> matchingPubSet = new HashSet<Publication>(); 
    try {
      NDC.push("["+dateDesignation+"]");
      // Iteration stops at the first null query, and a null array runs no queries.
      for (int i = 0; queries != null && i < queries.length && queries[i] != null; ++i) {
        QueryHandler qh;
        try {
          qh = new QueryHandler(queries[i]);
        } catch (IllegalArgumentException iae) {
          logger.warn(JcmsUtil.dataToString(member) + " has an invalid Notification's query string : '" + queries[i] + "' : " + iae.getMessage());
          continue;
        }
        qh.setLoggedMember(member);
        qh.setBeginDate(beginDate);
        qh.setEndDate(endDate);
        qh.setDateType(dateDesignation);
        qh.setPagerAll(true);
        try {
          NDC.push("[QH-Filter]");
          // Types are rewritten before the query so that the notification whitelist and blacklist
          // apply to it.
          filterQueryHandlerTypes(qh);
        } finally {
          NDC.pop();
        }
        if (logger.isTraceEnabled()) {
          logger.trace("QH: " + qh.toString());
        }
        QueryResultSet qrs = channel.query(qh, null, availablePubSet);
        // Removes entries in place from the query result, which is handled as a Set of
        // Publication, before it is merged.
        cleanMatchedPublications(qrs, member);
        matchingPubSet.addAll(qrs);
      }
    } finally {
      NDC.pop();
    }
    return matchingPubSet;
  }

  /**
   * Controlled by the "notification.query.only-my-collaborative-spaces" property, which defaults
   * to true. When it is on, publications whose workspace is a collaborative space the member does
   * not belong to are removed. Removal uses iter.remove so the set can be changed while it is
   * being iterated.
   */
  private void cleanMatchedPublications(Set<Publication> pubSet, Member member) {
    if (Util.isEmpty(pubSet)) {
      return;    
    }
    boolean setting = channel.getBooleanProperty("notification.query.only-my-collaborative-spaces", true);
    if ( setting) {
      if (logger.isTraceEnabled()) {
        logger.trace("Remove pubs of public collaborative space the member does not belong to (JCMS-8258, JCMS-9104)");
      }
      for (Iterator<Publication> iter = pubSet.iterator() ; iter.hasNext();) {
        Publication pub = iter.next();
        Workspace ws = pub.getWorkspace();
        if (ws.isCollaborativeSpace() && !member.belongsToWorkspace(ws)) {
          iter.remove();
        }
      }
    }
  }
  
  /**
   * Resolves every type name to a class and walks its subtype list, sorting each subtype by
   * NotificationManager.canBeFollowed into followable or not. The handler's types are then
   * replaced by the simple names of the followable classes, and typesOff is set to the rest. Each
   * setter is called only when its set is non-empty, so with no followable class found the
   * original types stay. Names that cannot be resolved are skipped.
   */
  private void filterQueryHandlerTypes(QueryHandler qh) {
    String[]          types           = qh.getTypes();
    Collection<Class> classesToBeAdd  = new HashSet<Class>();
    Collection<Class> classesToBeOff  = new HashSet<Class>();
      
    if (logger.isTraceEnabled()) {
    	logger.trace("Filter QueryHandler with notification settings (notification.followed-types, notification.followed-types-off)");
    }

    for (int i = 0; i < types.length; i++) {

      try {
        Class clazz = channel.getClass(types[i]);
        if (logger.isTraceEnabled()) {
        	logger.trace("Testing if Class '" + clazz.getSimpleName() + "' is compatible with Notification conf (white, black lists)");
        }
        for (Iterator iter = channel.getSubTypeList(clazz).iterator(); iter.hasNext();) {
          Class c = (Class)iter.next();
          if (c == null) {
            continue;
          }
          if (NotificationManager.canBeFollowed(c)) {
        	if (logger.isTraceEnabled()) {
            	logger.trace("Class '" + c.getSimpleName() + "' (subType of '" + clazz.getSimpleName() + "') can be followed. Add it in types");
        	}
            classesToBeAdd.add(c);
          } else {
        	if (logger.isTraceEnabled()) {
            	logger.trace("Class '" + c.getSimpleName() + "' (subType of '" + clazz.getSimpleName() + "') cannot be followed. Add it in typesOff");
        	}
            classesToBeOff.add(c);
          }
        }
        
      } catch (ClassNotFoundException e) {
        // In case the class can't be loaded
      }

    }
    
    if (Util.notEmpty(classesToBeAdd)) {
      Set<String> names = new HashSet<String>();
      for (Class<?> c : classesToBeAdd){
        names.add(c.getSimpleName());
      }
      if (logger.isTraceEnabled()) {
    	logger.trace("Setting followable types to qh's types: " + Util.join(names, ", "));
      }
      qh.setTypes(names.toArray(new String[0]));
    }
    
    if (Util.notEmpty(classesToBeOff)) {
      Set<String> names = new HashSet<String>();
      for (Class<?> c : classesToBeOff){
        names.add(c.getSimpleName());
      }
      if (logger.isTraceEnabled()) {
    	logger.trace("Adding non followable types to qh's typesOff: " + Util.join(names, ", "));
      }
      qh.setTypesOff(names.toArray(new String[0]));
    }
    
  }

}
