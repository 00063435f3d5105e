package com.daldator.jcms.application;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.jcms.shortcut.BasicShortcutPolicyFilter;

/**
 * Shortcut policy filter of the default workspace application: its link is computed
 * asynchronously by {@link WorkspaceApplicationShortcutHandler}, which points it to the
 * publication browser of the member's favorite workspace.
 */
public class WorkspaceApplicationShortcutPolicyFilter extends BasicShortcutPolicyFilter {

  /**
   * The JSP answering the shortcut info of the workspace application with
   * {@link WorkspaceApplicationShortcutHandler#getJsonResponse()}.
   */
  public static final String SHORTCUT_INFO_JSP = "jcore/application/workspaceApplicationShortcutInfo.jsp";

  /**
   * Returns null for any shortcut but the default workspace application.
   */
  @Override
  public String getShortcutInfoAsync(AbstractShortcut shortcut) {
    AbstractShortcut workspaceShortcut = getShortcut();
    if (shortcut == null || workspaceShortcut == null || shortcut != workspaceShortcut) {
      return null;
    }
    return SHORTCUT_INFO_JSP + "?shortcutId=" + shortcut.getId();
  }

  /**
   * @return the default workspace application shortcut, or null when it does not exist
   */
  @Override
  public AbstractShortcut getShortcut() {
    Data data = Channel.getChannel().getData(DefaultApplicationChannelListener.APPLICATION_WORKSPACE_VID);
    return data instanceof AbstractShortcut ? (AbstractShortcut) data : null;
  }

}
