package com.daldator.jcms.application;

import com.daldator.jcms.Channel;
import com.daldator.jcms.shortcut.AsyncShortcutHandler;
import com.daldator.jcms.shortcut.ShortcutInfo;
import com.daldator.jcms.workspace.Workspace;

/**
 * {@link AsyncShortcutHandler} implementation pointing the default workspace application
 * to the publication browser of the member's favorite workspace
 */
public class WorkspaceApplicationShortcutHandler extends AsyncShortcutHandler {

  private static final String PUB_BROWSER_JSP_PREFIX = "work/pubBrowser.jsp?ws=";

  public WorkspaceApplicationShortcutHandler() {
    super();
  }

  /**
   * Returns null for any shortcut but the default workspace application. The check compares
   * references, not ids.
   */
  @Override
  public ShortcutInfo getShortcutInfo() {
    // Only handles the default workspace application shortcut
    if (getShortcut() != Channel.getChannel().getData("$id.application.shortcut.default-application-workspace")) {
      return null;
    }
    ShortcutInfo info = new ShortcutInfo();
    Workspace ws = channel.getCurrentJcmsContext().getWorkspace();
    // Example: a favorite workspace with id "w1" gives "work/pubBrowser.jsp?ws=w1". Needs a logged
    // member.
    info.setUrl(PUB_BROWSER_JSP_PREFIX + getLoggedMember().getFavoriteWorkspace(ws, null).getId());
    return info;
  }
}
