/*
 * Creates the default administration, workspace and app store shortcuts after the store loads, and
 * records each new shortcut id in a channel property keyed by its constant. Only the main leader
 * node does this, and a channel property can turn it off. A shortcut whose key already resolves to
 * a publication is skipped, so restarts do not create duplicates. The right policy filter reads
 * the same properties to restrict who sees the admin and workspace shortcuts.
 */
package com.daldator.jcms.application;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.util.JProperties;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class DefaultApplicationChannelListener extends ChannelListener {

  public static final String APPLICATION_WORKSPACE_VID = "$id.application.shortcut.default-application-workspace";
  public static final String APPLICATION_ADMIN_VID     = "$id.application.shortcut.default-application-admin";
  public static final String APPLICATION_APPSTORE_VID  = "$id.application.shortcut.default-application-appstore";

  private static final String CREATE_DEFAULT_SHORTCUTS_PROP = "applications.create-default-shortcuts";

  /**
   * The channel is read when the listener is built and reused by every shortcut creation.
   */
  Channel          channel = Channel.getChannel();
  JProperties      propToSave;

  private static final Logger LOGGER = Logger.getLogger(DefaultApplicationChannelListener.class);

  /**
   * Set by createShortcut, so properties are saved only when at least one shortcut was created.
   */
  private boolean  updatedProps                       = false;

  @Override
  public void handleFinalize() {
  }

  @Override
  public void initBeforeStoreLoad() throws Exception {
  }

  @Override
  public void initAfterStoreLoad() throws Exception {
    // Other nodes return at once, leaving shortcut creation to the main leader.
    if (!channel.isMainLeader()) {
      return;
    }

    propToSave = new JProperties();

    if (channel.getBooleanProperty(CREATE_DEFAULT_SHORTCUTS_PROP, true)) {
      
      createShortcut("admin/admin.jsp", "icon.topbar-app-admin", "images/daldator/topbar/app/app-admin.png", "ui.com.lbl.administration", "shortcut.application.admin-app.description", APPLICATION_ADMIN_VID);
      createShortcut("work/pubBrowser.jsp", "icon.topbar-app-workspace", "images/daldator/topbar/app/app-workspace.png", "ui.com.lbl.workspace", "shortcut.application.workspace-app.description", APPLICATION_WORKSPACE_VID);
      createShortcut("jcore/appstore/app/appStoreApp.jsp", "icon.topbar-app-appstore", "images/daldator/topbar/app/app-appstore.png", "appstore.application.label", "shortcut.application.appstore-app.description", APPLICATION_APPSTORE_VID);
    }

    // All new ids are written in one save after the three attempts.
    if (updatedProps) {
      channel.updateAndSaveProperties(propToSave);
    }
  }

  private boolean createShortcut(String absoluteLink, String iconKey, String iconDefault, String titleKey, String textKey, String vid) {
    
    
    // An existing publication for the key means the shortcut was created on an earlier start.
    if (channel.getPublication(vid) != null) {
      return false;
    }
    AbstractShortcut shortcut = null;
    try {
      // The shortcut type is resolved by name through the channel; any lookup or instantiation
      // failure is logged and no shortcut is created.
      Class shortcutClass = channel.getClass("Shortcut");
      try {
        shortcut = (AbstractShortcut) shortcutClass.newInstance();
      } catch (InstantiationException |IllegalAccessException e) {
        LOGGER.warn("Cannot instanciate shortcut class");
      }
    } catch (ClassNotFoundException e) {
      LOGGER.warn("Cannot retrieve shortcut class");
    }
    if (shortcut == null) {
      return false;
    }
    shortcut.setLink(absoluteLink);
    // The icon comes from a channel property, falling back to the bundled image path.
    shortcut.setIcon(channel.getProperty(iconKey, iconDefault));
    // Title and text get the full language map plus an explicit value in the channel's language.
    shortcut.setTitleML((HashMap) JcmsUtil.getJcmsLanguageMap(titleKey));
    shortcut.setTitle(channel.getLanguage(), JcmsUtil.glp(channel.getLanguage(), titleKey));
    shortcut.setAuthor(channel.getDefaultAdmin());
    shortcut.setTextML((HashMap) JcmsUtil.getJcmsLanguageMap(textKey));
    shortcut.setText(channel.getLanguage(), JcmsUtil.glp(channel.getLanguage(), textKey));
    shortcut.setShowInToolsPage(true);
    shortcut.setOpenMode("default");
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Shortcut " + vid + " created");
    }
    // The shortcut is created by the default admin, who is also set as its author.
    shortcut.performCreate(channel.getDefaultAdmin());
    
    updatedProps = true;
    // The id is stored under the key checked above, so the next startup skips this shortcut.
    propToSave.setProperty(vid, shortcut.getId());

    return true;
  }

}
