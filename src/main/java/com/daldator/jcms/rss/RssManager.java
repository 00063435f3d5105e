package com.daldator.jcms.rss;

import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.RssEventListener;
import com.daldator.util.RssItem;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The Class RssManager contains method to manage rss specific operations (like Rss tracking,
 * DefaultListeners etc...)
 */
public class RssManager {

  /** To store the rss tracker set in the member's extrainfo */
  private static final String RSS_TRACKER_SET = "RssTrackerSet";

  /** The singleton instance */
  private static RssManager SINGLETON = new RssManager();

  /** The logger. */
  private static Logger logger = Logger.getLogger(RssManager.class);

  /** The publication date. */
  public static String PUBLICATION_DATE = "publicationDate";

  /** The rss tracker listener, use as an RssEventListener to handle RssTracker */
  private RssEventListener trackerListener = null;

  /** Contains the list of all DefaultListeners. */
  private Set<RssEventListener> defaultListeners = new HashSet<>();

  /**
   * Instantiates a new RssManager.
   */
  private RssManager() {
    // SINGLETON is created before logger is assigned in static initialization order, so nothing
    // reached from the constructor may log.
    super();
    init();
  }

  public static RssManager getInstance() {
    return SINGLETON;
  }

  /**
   * Initializes the manager.
   */
  private void init() {

  }

  /**
   * Gets the default listeners.
   * 
   * @return the default listeners
   */
  public Set<RssEventListener> getDefaultListeners() {
    // Returns the live set, not a copy; it can be null after setDefaultListeners(null).
    return defaultListeners;
  }

  /**
   * Sets the default listeners.
   * 
   * @param theDefaultListeners
   *          the new default listeners
   */
  public void setDefaultListeners(Set<RssEventListener> theDefaultListeners) {
    defaultListeners = theDefaultListeners;
  }

  /**
   * Add listeners.
   * 
   * @param listeners
   *          the listeners
   */
  public void addDefaultListeners(Set<RssEventListener> listeners) {
    // The set is recreated when a null one was set.
    if (defaultListeners == null) {
      defaultListeners = new HashSet<>();
    }
    defaultListeners.addAll(listeners);
  }

  /**
   * Removes the listeners.
   * 
   * @param listeners
   *          the listeners
   */
  public void removeDefaultListeners(List<RssEventListener> listeners) {
    if (defaultListeners != null) {
      defaultListeners.removeAll(listeners);
    }
  }

  /**
   * Adds the default listener.
   * 
   * @param listener
   *          the listener
   */
  public void addDefaultListener(RssEventListener listener) {
    if (defaultListeners == null) {
      defaultListeners = new HashSet<>();
    }
    defaultListeners.add(listener);
  }

  /**
   * Removes the default listener.
   * 
   * @param listener
   *          the listener
   */
  public void removeDefaultListener(RssEventListener listener) {
    if (defaultListeners != null) {
      defaultListeners.remove(listener);
    }
  }

  /**
   * Gets the RssTrackerListener to track the reading of RssItems by user.
   * 
   * @return the rss tracker listener
   */
  public RssEventListener getRssTrackerListener() {
    // Created lazily on first request and reused afterwards.
    if (trackerListener == null) {
      trackerListener = new RssTrackerListener();
    }
    return trackerListener;
  }

  /**
   * Process a Rss Tracking Event.
   *
   * @param member
   *          the member
   * @param channelSource
   *          the channel source
   * @param itemId
   *          the item id
   * @param articleRead
   *          the state of the article
   */
  public void processRssTrackingEvent(Member member, String channelSource, String itemId, boolean articleRead) {
    if (logger.isDebugEnabled()) {
      logger.debug("rss tacking event received for " + (member != null ? member.getId() : "null") + " " + channelSource + " " + itemId + " " + articleRead);
    }

    // Cannot manage null members
    if (member == null) {
      return;
    }

    // Get the member's rss tracker set
    Set<RssTracker> rssTrackerSet = getSessionRssTrackerSet(member);

    // Search on the session the instance matching the RSS tracking
    boolean found = false;
    if (Util.notEmpty(rssTrackerSet)) {
      RssTracker rssTracker = new RssTracker(channelSource, itemId, member);
      rssTracker.setArticleRead(articleRead);
      for (RssTracker currentTracker : rssTrackerSet) {
        // Matching ignores the database id and the read state, so an existing tracker is found
        // whatever state it holds.
        if (rssTracker.equalsIgnoreRowIdAndState(currentTracker)) {
          found = true;

          // Stop if already on the state
          if (articleRead == currentTracker.isArticleRead()) {
            return;
          }

          break;
        }
      }
    }

    Class<RssTracker> clazz = RssTracker.class;
    String[] fieldNames = new String[] {"memberId", "channelSource", "itemId"};
    String[] fieldValues = new String[] {member.getId(), channelSource, itemId};

    // Search on the database
    List<RssTracker> rssTrackerDBList = null;
    // Not in the session set: the database is queried, and a tracker missing from both places is
    // created, saved and added to the session set.
    if (found == false) {
      // Query the database
      rssTrackerDBList = HibernateUtil.query(clazz, fieldNames, fieldValues);

      // 2 cases:
      // 1. Object doesn't exist in the session nor in the db -> create and
      // store the new tracker object in the db and session objs
      // 2. Object doesn't exist on the db, but exist on the session (case
      // handled above),
      // do nothing with it.
      if (Util.isEmpty(rssTrackerDBList)) {
        RssTracker rssTracker = new RssTracker(channelSource, itemId, member);
        rssTracker.setArticleRead(articleRead);
        HibernateUtil.save(rssTracker);
        rssTrackerSet.add(rssTracker);
        return;
      }
    }

    // Object exists either on session or db,
    // if readArticle is true,
    // update the object on the session and in the db
    if (articleRead) {
      Set<RssTracker> rssTrackerDBSet = new LinkedHashSet<>();
      // Reuses the database result when it was already fetched above.
      if (rssTrackerDBList == null) {
        rssTrackerDBList = HibernateUtil.query(clazz, fieldNames, fieldValues);
      }
      rssTrackerDBSet.addAll(rssTrackerDBList);

      for (RssTracker rssTracker : rssTrackerSet) {
        // Check if the rss tracker exists on the db and
        // the state changed from false -> true
        if (rssTrackerDBSet.contains(rssTracker) && !rssTracker.isArticleRead()) {
          RssTracker rssTrackerObjFromDB = null;
          for (RssTracker rssTrackerFromDB : rssTrackerDBSet) {
            if (rssTrackerFromDB.equals(rssTracker)) {
              rssTrackerObjFromDB = rssTrackerFromDB;
              break;
            }
          }

          // Should not be null but submit the code on safety
          if (rssTrackerObjFromDB != null) {
            rssTrackerObjFromDB.setArticleRead(articleRead);
            rssTracker.setArticleRead(articleRead);

            HibernateUtil.save(rssTrackerObjFromDB);
          }
        }
      }
    }

  }

  /**
   * Get the RssTrackerSet from the extra info of the member.
   *
   * @param member
   *          the member
   *
   * @return the session rss tracker set
   */
  @SuppressWarnings("unchecked")
  public Set<RssTracker> getSessionRssTrackerSet(Member member) {
    if (member == null) {
      return new RssTrackerSet();
    }

    Set<RssTracker> rssTrackerSet = null;

    synchronized (member) {
      rssTrackerSet = (Set<RssTracker>) member.getExtraInfo(RSS_TRACKER_SET);
      // If the rssTrackerSet is not found in the extrainfo of the member
      // the find the model elements from the DB
      if (rssTrackerSet == null) {
        List<RssTracker> rssTrackerList = HibernateUtil.query(RssTracker.class, "memberId", member.getId());
        rssTrackerSet = new RssTrackerSet();
        rssTrackerSet.addAll(rssTrackerList);
        member.setExtraInfo(RSS_TRACKER_SET, rssTrackerSet);
      }
    }

    return rssTrackerSet;
  }

  /**
   * Search the RssTracker matching the given member, channel source and item id.
   * 
   * @param member
   *          the member of the tracker
   * @param channelSource
   *          the channel source of the tracker
   * @param itemId
   *          the item id of the tracker
   * @param rssTrackerSet
   *          set of user rss tracker
   * 
   * @return the matching tracker, or null if none
   */
  public RssTracker isRead(Member member, String channelSource, String itemId, Set<RssTracker> rssTrackerSet) {
    if ((member == null) || (channelSource == null) || (itemId == null)) {
      return null;
    }

    if (rssTrackerSet == null) {
      return null;
    }

    RssTracker result = null;

    // Iterate over a copy to avoid concurrent modification exceptions
    Set<RssTracker> tmpRssTrackerSet = null;
    // The copy is taken under the member's lock so the loop does not see changes made by other
    // threads.
    synchronized (member) {
      tmpRssTrackerSet = new HashSet<>(rssTrackerSet);
    }

    // search rss tracker object in Set
    for (RssTracker rssTrackerTmp : tmpRssTrackerSet) {
      // Check if is object is null
      if (rssTrackerTmp == null) {
        continue;
      }

      if (!member.equals(rssTrackerTmp.getMember())) {
        continue;
      }

      if (!channelSource.equals(rssTrackerTmp.getChannelSource()) || !itemId.equals(rssTrackerTmp.getItemId())) {
        continue;
      }

      result = rssTrackerTmp;
      break;
    } // end loop search

    return result;
  }

  /**
   * Method to clean the RssTrackerSet stored in the member's extra info.
   * 
   * @param user
   *          the user
   * @param channelSource
   *          the channel source
   * @param itemIdList
   *          the item id list
   * 
   */
  public void cleanRssTracker(Member user, String channelSource, List<String> itemIdList) {
    if (user == null) {
      return;
    }

    if (channelSource == null) {
      return;
    }

    if (Util.isEmpty(itemIdList)) {
      return;
    }

    synchronized (user) {

      Set<RssTracker> rssTrackerSetTmp = (Set<RssTracker>) user.getExtraInfo(RSS_TRACKER_SET);

      if (Util.isEmpty(rssTrackerSetTmp)) {
        return;
      }

      // search rss tracker objects
      Iterator<RssTracker> itRssTracker = rssTrackerSetTmp.iterator();
      while (itRssTracker.hasNext()) {
        RssTracker rssTrackerTmp = itRssTracker.next();
        // Check if is object is null
        if (rssTrackerTmp == null) {
          itRssTracker.remove();
          continue;
        }

        // Remove if not present in ItemList
        Boolean isPresent = isPresent(rssTrackerTmp, channelSource, itemIdList);
        if (isPresent == null) {
          // Not same channelSource -> Continue
          continue;
        }

        if (isPresent.equals(Boolean.FALSE)) {
          // Not present -> Remove
          if (logger.isDebugEnabled()) {
            logger.debug("Remove RssTracker " + rssTrackerTmp.toString());
          }

          itRssTracker.remove();
          continue;
        }
      }
    }
  }

  /**
   * Check if the processed rss tracker is present in the item id list build from the rss item list.
   * 
   * @param rssTrackerTmp
   *          the rss tracker to check
   * @param channelSource
   *          the channel source concerned
   * @param itemIdList
   *          the item id list to check
   * 
   * @return true, if is present, null if not same channelSource
   */
  private Boolean isPresent(RssTracker rssTrackerTmp, String channelSource, List<String> itemIdList) {

    if (rssTrackerTmp == null || rssTrackerTmp.getChannelSource() == null) {
      return null;
    }

    // Not the good channel source
    if (!rssTrackerTmp.getChannelSource().equals(channelSource)) {
      return null;
    }

    // ItemId
    String itemId = rssTrackerTmp.getItemId();
    if (itemId == null) {
      return false;
    }

    boolean isFound = false;
    for (String itemIdTmp : itemIdList) {
      if (itemId.equals(itemIdTmp)) {
        isFound = true;
        break;
      }
    }

    return isFound;
  }

  /**
   * Get a Sort List of RssItem with a sort on publication Date
   * 
   * @param itemList
   *          the list to sort
   * @param field
   *          the field to sort on
   * 
   * @return the list sorted
   */
  public static List<RssItem> getSortItemList(List<RssItem> itemList, String field) {
    if (Util.isEmpty(itemList)) {
      return itemList;
    }
    Comparator<? super RssItem> comparator = getComparator(field);

    if (comparator == null) {
      return itemList;
    }

    List<RssItem> result = new ArrayList<>();
    result.addAll(itemList);
    Collections.sort(result, comparator);

    return result;
  }

  /**
   * Get the right comparator to use.
   * 
   * @param field
   *          the sort field
   * 
   * @return the corresponding comparator
   */
  private static Comparator<? super RssItem> getComparator(String field) {

    if (Util.isEmpty(field)) {
      return null;
    }

    Comparator<? super RssItem> comparator = null;

    if (PUBLICATION_DATE.equals(field)) {
      // Newest publication date first; null items and items without a date go after the others.
      comparator = new Comparator<RssItem>() {
        @Override
        public int compare(RssItem item1, RssItem item2) {
          // Null items are sorted last, then most recent publication date first

          if (item1 == null) {
            return item2 == null ? 0 : 1;
          }
          if (item2 == null) {
            return -1;
          }

          Date date1 = item1.getPublicationDate();
          Date date2 = item2.getPublicationDate();

          if (date1 == null) {
            return date2 == null ? 0 : 1;
          }

          if (date2 == null) {
            return -1;
          }

          return date1.getTime() == date2.getTime() ? 0 : (date1.getTime() > date2.getTime() ? -1 : 1);
        }
      };
    }

    return comparator;
  }

}
