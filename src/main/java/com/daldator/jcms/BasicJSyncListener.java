package com.daldator.jcms;

import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jstore.jsync.JSyncEvent;
import com.daldator.jstore.jsync.JSyncListener;

/**
 * Utility class to avoid redefining every method if only one or more (but not all) methods need to be redefined. <br>
 * This ensures that future (optional) methods can be added to the JSyncListener without the need to modify previously
 * created JSyncListeners.
 */
public class BasicJSyncListener implements JSyncListener, PluginComponent {

  public static final String REVISION = "$Revision: 61968 $";
  
  @Override
  public boolean init(Plugin plg) {
    // Always reports success. handleJSyncEvent does nothing, so subclasses override it only when
    // they need to react.
    return true;
  }
  
  public void handleJSyncEvent(JSyncEvent event) {
  }

}
