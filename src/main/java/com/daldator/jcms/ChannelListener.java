package com.daldator.jcms;

import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;

/**
 * Base class for channel listeners
 */
public abstract class ChannelListener implements Comparable, PluginComponent {

  public static final String REVISION = "$Revision: 135657 $";

  protected int order = 0;

  public ChannelListener() {}

  /**
   * A lower priority sorts first.
   */
  public ChannelListener(int priority) {
    this.order = priority;
  }

  /**
   * Sorts by order ascending, then by class name, then by hashCode. A null or non-listener
   * argument always compares as smaller than this listener.
   */
  @Override
  public int compareTo(Object arg) {
    if (arg == null || !(arg instanceof ChannelListener)) {
      return 1;
    }
    ChannelListener other = (ChannelListener) arg;
    if (this.order > other.order) {
      return 1;
    }
    if (this.order < other.order) {
      return -1;
    }
    int cmp = getClass().getName().compareTo(other.getClass().getName());
    if (cmp != 0) {
      return cmp;
    }
    return this.hashCode() - other.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Two listeners are equal only when order, class name and hashCode all match.
    return compareTo(obj) == 0;
  }

  /**
   * Initialization method.
   * @param plugin The {@link Plugin plugin} that is currently loading
   * @return {@code true} if the plugin should be loaded, {@code false} otherwise.<br>
   * Return {@code true} by default : plugin is installed.
   * @see Plugin
   */
  @Override
  public boolean init(Plugin plugin) {
    return true;
  }

  @SuppressWarnings("unused")
  public void handleFinalize() {}

  public void initBeforeStoreLoad() throws Exception {}
  
  public void initAfterStoreLoad() throws Exception {}
  
  public void initAfterStartup() {}
  
  public void initBeforeHibernateFactoryBuild() throws Exception {}

}
