package com.daldator.jcms.search;

import com.daldator.jcms.BasicStoreListener;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.QueryManager;
import com.daldator.jstore.Storable;

/**
 * Listen to the Category Store and update the Category Search Engine.
 * Handle 3 kind of events: Created, Deleted, Modified
 */
@SuppressWarnings("serial")
public class CategorySearchEngineListener extends BasicStoreListener {
  
  public static final String REVISION = "$Revision: 107554 $";
  
  protected Channel channel;
  protected QueryManager queryMgr; 
  protected CategorySearchEngine catSearchEngine;
  
  
  /**
   * The channel, query manager and engine are resolved once here. If QueryManager later returns a
   * different engine, this listener does not see it.
   */
  public CategorySearchEngineListener() {
    channel = Channel.getChannel();
    queryMgr = channel.getQueryManager();
    catSearchEngine = queryMgr.getCategorySearchEngine();
  }
  
  
  /**
   * React to newly created Category
   * 
   * @param so       newly created Category
   * @param loading  true, if the event occurs during the loading phase
   */
  @Override
  public void handleCreate(Storable so, boolean loading) {
    // Events are dropped while the channel is unavailable, so changes made during that time are
    // not passed to the engine.
    if (!(channel.isAvailable())) {
      return;
    }
    // Storables of other types are ignored.
    if (so instanceof Category) {
      catSearchEngine.add((Category)so);
    }
  }
  
  
  /**
   * React to modified Category
   * 
   * @param soNew       Category after the modification
   * @param soPrevious  Category before the modification
   * @param loading     true, if the event occurs during the loading phase
   */
  @Override
  public void handleCommitUpdate(Storable soNew, Storable soPrevious, boolean loading) {
    if (!(channel.isAvailable())) {
      return;
    }
    if (soNew instanceof Category) {
      catSearchEngine.update((Category)soNew);
    }
  }
  
  
  /**
   * React to a deleted Category
   * @param so       deleted Category
   * @param loading  true, if the event occurs during the loading phase
   */
  @Override
  public void handleDelete(Storable so, boolean loading) {
    if (!(channel.isAvailable())) {
      return;
    }
    if (so instanceof Category) {
      catSearchEngine.delete((Category)so);
    }
  }
}
