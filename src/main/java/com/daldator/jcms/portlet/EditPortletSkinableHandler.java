/*
 * Edit handler for skinnable portlets. It declares the skin and header or footer form accessors
 * and resolves which skin template entry applies to a skin name. getAvailableSkinTemplateEntry
 * uses the edited publication's own entry when the form did not submit skins. Otherwise it looks
 * in the workspace type entry for the class returned by getAbstractPortletSkinableClass, a class
 * looked up by name once and then kept in a static field.
 */
package com.daldator.jcms.portlet;

import com.daldator.jcms.Channel;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.workspace.WSTypeEntry;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Handler for skinable portlets.
 */
public abstract class EditPortletSkinableHandler extends EditPortletHandler {
  
  public static final String REVISION = "$Revision: 136297 $";
  
  /**
   * Request attribute name under which the skinnable display form flag is stored.
   */
  public static final String DISPLAY_PORTLET_SKINABLE_FORM_REQUEST_ATTR = "jcms.portletskinable.display-form";
  
  /**
   * Static cache filled by getAbstractPortletSkinableClass; it stays null while the lookup fails.
   */
  public static Class<?> abstractPortletSkinableClass = null;

  //
  // Fields accessors
  //

  public abstract String              getAvailableDisplayTitle();
  public abstract String              getAvailableDisplayTitle(String lang);
  public abstract HashMap<String, String>            getAllAvailableDisplayTitleML();
  public abstract String []           getAvailableSkins();
  public abstract String              getAvailableSkinCSS();
  public abstract String              getAvailablePopupState();
  public abstract String              getAvailableExpandState();
  public abstract String              getAvailableSkinClasses();
  public abstract String              getAvailableSkinFooter();
  public abstract HashMap<String, String>            getAllAvailableSkinFooterML();
  public abstract String              getAvailableSkinHeaderButtonLabel();
  public abstract HashMap<String, String>            getAllAvailableSkinHeaderButtonLabelML();
  public abstract HashMap<String, String>            getAllAvailableSkinFooterButtonLabelML();
  public abstract String              getAvailableSkinHeaderIcon();
  public abstract String              getAvailableSkinHeaderIconColor();
  public abstract String              getAvailableSkinHeaderButtonLink();
  public abstract String              getAvailableSkinFooterButtonLink();
  public abstract String              getAvailableSkinFooterButtonAlign();
  
  public abstract void                setSkinHeaderSubText(String []header);
  
  public abstract HashMap<String, String>            getAllAvailableSkinHeaderSubTextML();
  public abstract HashMap<String, String>            getAvailableSkinHeaderSubTextML();
  public abstract String              getAvailableSkinHeaderSubText(String lang);
  
  /**
   * Loads the class through the channel on first use. On ClassNotFoundException it logs the error
   * and returns null, so the lookup is tried again on the next call.
   */
  public static Class<?> getAbstractPortletSkinableClass() {
    if (abstractPortletSkinableClass == null) {
      try {
        abstractPortletSkinableClass = Channel.getChannel().getClass("generated.AbstractPortletSkinable");
      } catch (ClassNotFoundException e) {
        Logger.getLogger(EditPortletSkinableHandler.class).error(e.getMessage(), e);
      }
    }
    return abstractPortletSkinableClass;
  }
  
  /**
   * Gets the available skin template entry for the given skin name.
   * Uses the publication's skins when the field skins was not submitted,
   * otherwise the workspace templates.
   */
	public TypeTemplateEntry getAvailableSkinTemplateEntry(String skinName) {
    // An existing publication with no submitted skins keeps its own template entry.
    if (publication != null && isFieldMissing("skins")) {
      return ((PortletSkinable) publication).getSkinTemplateEntry(skinName, false);
    }
    else {
      WSTypeEntry wste = channel.getWSTypeEntry(getAbstractPortletSkinableClass(), getWorkspace());
      // Field skins not submitted: try the type specific box template, then the generic one, then the default
      if (isFieldMissing("skins")) {
        if (getPublicationClass() != null) {
          // The key is the skin name, a dot, then the channel property for this class; with skin
          // "s", class PortletFoo and property "p" under portlet.skin.PortletFoo.box the key is
          // "s.p", and a missing property gives "s.".
          TypeTemplateEntry tte = wste.getTemplateEntry(skinName + "." + channel.getProperty("portlet.skin." + getPublicationClass().getSimpleName() + ".box", ""));
          if (tte != null) {
            return tte;
          }
          else {
            // Same lookup with the property shared by all skinnable portlets.
            tte = wste.getTemplateEntry(skinName + "." + channel.getProperty("portlet.skin.AbstractPortletSkinable.box", ""));
            if (tte != null) {
              return tte;
            }
          }
        }
        // Also reached when there is no publication class, or neither property produced a matching
        // entry.
        return wste.getDefaultTemplateEntry(skinName);
      }
      else {
        // Submitted skins: the entry is chosen by getFirstTemplateEntry from the skin name and the
        // submitted skins list.
        return wste.getFirstTemplateEntry(skinName, getAvailableSkins());
      }
    }
  }
  

}
