package com.daldator.jcms.rss;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.util.RssEvent;
import com.daldator.util.RssItem;
import com.daldator.util.Util;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The Class RssTrackerCleaningThread use to clean the dead articles (with id not present in rssItem)
 * of the RssTrackers of the different Member.
 */
public class RssTrackerCleaningThread extends Thread {

  /** The refresh channel source */
  private String channelSource;

  /** The item id List */
  private List<String> itemIdList;

  /**
   * Instantiates a new rss tracker cleaning thread from the update event send by an rss channel.
   * 
   * @param event
   *          the update event
   */
  public RssTrackerCleaningThread(RssEvent event) {
    super();

    // sets as daemon
    setDaemon(true);

    // If event not correct do nothing
    if (event == null) {
      return;
    }

    if (event.getChannel() == null) {
      return;
    }

    if (Util.isEmpty(event.getChannel().getItemList())) {
      return;
    }

    channelSource = event.getChannel().getId();

    // Build list
    itemIdList = new LinkedList<>();
    // getItemList is untyped, hence the double cast. Ids come from each guid through Util.buildID,
    // so trackers keep their entries only when stored with ids built the same way.
    for (RssItem rssItem : (List<RssItem>) event.getChannel().getItemList()) {
      if (rssItem != null) {
        itemIdList.add(Util.buildID(rssItem.getGuid()));
      }
    }
  }

  @Override
  public void run() {

    // If itemIdList is Empty, do nothing
    if (Util.isEmpty(itemIdList)) {
      return;
    }

    // get a list of all Users
    Set<Member> userSet = Channel.getChannel().getDataSet(Member.class);

    if (Util.isEmpty(userSet)) {
      return;
    }

    // Each member is locked separately inside cleanRssTracker, so the scan never holds a lock over
    // all members.
    for (Member user : userSet) {
      RssManager.getInstance().cleanRssTracker(user, channelSource, itemIdList);
    }

  }
}
