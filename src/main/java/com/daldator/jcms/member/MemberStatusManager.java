package com.daldator.jcms.member;

import com.daldator.jcms.Channel;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;

/**
 * This class provides a method to manage the admin member status entries.
 * <p/>
 * By default, the statuses are displayed.<br/>
 * To disable the status, you need to update in your portal.properties: <b>member.status.visible=false</b>
 *
 */
public final class MemberStatusManager implements JPropertiesListener {

  /** Property controlling the member status enabling */
  private static final String STATUS_ENABLED_PROP = "member.status.visible";

  /**
   * Eager singleton: built at class load, which is also when it registers itself as a properties
   * listener.
   */
  private static final MemberStatusManager SINGLETON = new MemberStatusManager();

  private boolean isStatusDisplayed;

  /** Private constructor */
  private MemberStatusManager() {
    init();
  }

  public static MemberStatusManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    initProperties();
    Channel.getChannel().addPropertiesListener(this);
  }

  @Override
  public void propertiesChange(JProperties jprop) {
    // Rereads the flag on every property change, so member.status.visible takes effect without a
    // restart.
    initProperties();
  }

  private void initProperties() {
    // A missing property means statuses are displayed.
    this.isStatusDisplayed = Channel.getChannel().getBooleanProperty(STATUS_ENABLED_PROP, true);
  }

  public boolean isStatusDisplayed() {
    return isStatusDisplayed;
  }

}
