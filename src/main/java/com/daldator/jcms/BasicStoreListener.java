package com.daldator.jcms;

import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jstore.Storable;
import com.daldator.jstore.StoreListener;

import java.util.Map;

/**
 * Utility class to avoid redefining every method if only one or more (but not all) methods need to be redefined. <br>
 * This ensures that future (optional) methods can be added to the StoreListener without the need to modify previously
 * created StoreListeners.
 */
public class BasicStoreListener implements StoreListener, PluginComponent {
  
  public static final String REVISION = "$Revision: 55228 $";
  
  @Override
  public boolean init(Plugin plg) {
    // Always reports success. Every store callback below is empty, so a subclass overrides only
    // the events it needs, as AudienceRights does for create, commit update and delete.
    return true;
  }
  
  
  /**
   * @see com.daldator.jstore.StoreListener#handleCreate(Storable, boolean)
   */
  public void handleCreate(Storable obj, boolean loading) {
  }

  /**
   * @see com.daldator.jstore.StoreListener#handlePrepareUpdate(Storable, Map, boolean)
   */
  public void handlePrepareUpdate(Storable obj, Map context, boolean loading) {
  }

  /**
   * @see com.daldator.jstore.StoreListener#handleCommitUpdate(Storable, Storable, boolean)
   */
  public void handleCommitUpdate(Storable newObj, Storable oldObj, boolean loading) {
  }

  /**
   * @see com.daldator.jstore.StoreListener#handleDelete(Storable, boolean)
   */
  public void handleDelete(Storable obj, boolean loading) {
  }

}
