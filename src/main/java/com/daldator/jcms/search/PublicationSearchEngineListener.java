package com.daldator.jcms.search;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.BasicDBListenerStoreListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jstore.Storable;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * Listen to the Publications of the Store and of the database, and update the Publication Search
 * Engine: created publications are added to the index, modified ones updated and deleted ones
 * removed.
 */
public class PublicationSearchEngineListener extends BasicDBListenerStoreListener {

  protected Channel channel;
  protected PublicationSearchEngine pubSearchEngine;

  /**
   * The channel and engine are resolved once here, as for the other search engine listeners.
   */
  public PublicationSearchEngineListener() {
    super();
    channel = Channel.getChannel();
    pubSearchEngine = channel.getQueryManager().getPublicationSearchEngine();
  }

  // ------------------------------------------------------------------------------------------
  // Store events
  // ------------------------------------------------------------------------------------------

  @Override
  public void handleCreate(Storable obj, boolean loading) {
    super.handleCreate(obj, loading);
    // Events are dropped while the channel is unavailable (loading), like the other search
    // engine listeners.
    if (!channel.isAvailable() || !(obj instanceof Publication)) {
      return;
    }
    pubSearchEngine.add((Publication) obj);
  }

  @Override
  public void handleCommitUpdate(Storable newObj, Storable oldObj, boolean loading) {
    super.handleCommitUpdate(newObj, oldObj, loading);
    if (!channel.isAvailable() || !(newObj instanceof Publication)) {
      return;
    }
    pubSearchEngine.update((Publication) newObj);
  }

  @Override
  public void handleDelete(Storable obj, boolean loading) {
    super.handleDelete(obj, loading);
    if (!channel.isAvailable() || !(obj instanceof Publication)) {
      return;
    }
    pubSearchEngine.delete((Publication) obj);
  }

  // ------------------------------------------------------------------------------------------
  // Database events
  // ------------------------------------------------------------------------------------------

  @Override
  public void onPostInsert(DBData obj, PostInsertEvent event, boolean fromJSync) {
    super.onPostInsert(obj, event, fromJSync);
    if (!channel.isAvailable() || !(obj instanceof Publication)) {
      return;
    }
    pubSearchEngine.add((Publication) obj);
  }

  @Override
  public void onPostUpdate(DBData obj, PostUpdateEvent event, boolean fromJSync) {
    super.onPostUpdate(obj, event, fromJSync);
    if (!channel.isAvailable() || !(obj instanceof Publication)) {
      return;
    }
    pubSearchEngine.update((Publication) obj);
  }

  @Override
  public void onPostDelete(DBData obj, PostDeleteEvent event, boolean fromJSync) {
    super.onPostDelete(obj, event, fromJSync);
    if (!channel.isAvailable() || !(obj instanceof Publication)) {
      return;
    }
    pubSearchEngine.delete((Publication) obj);
  }

}
