/*
 * Starts a daemon cleaning thread for each channel refresh event or null event; the thread prunes
 * trackers of items no longer in the feed.
 */
package com.daldator.jcms.rss;

import com.daldator.util.RssEvent;
import com.daldator.util.RssEventListener;

public class RssTrackerListener implements RssEventListener {

  @Override
  public void processEvent(RssEvent rssEvent) {
    if (rssEvent == null || rssEvent.getType().equals(RssEvent.Type.CHANNEL_REFRESH)) {
      new RssTrackerCleaningThread(rssEvent).start();
    }
  }

}
