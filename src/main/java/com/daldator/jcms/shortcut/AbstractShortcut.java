/*
 * Defines the shortcut content type, a menu entry that points either at a publication or at an
 * external link. Concrete subclasses store the multilingual fields behind the abstract accessors.
 * This class works out the kind of shortcut from whether a publication is set, builds the target
 * URL from it, rejects a shortcut without a URL on save, and turns the open mode into link
 * attributes and CSS classes. Rendering details for a member are handed to the
 * ShortcutPolicyManager singleton.
 */
package com.daldator.jcms.shortcut;

import com.daldator.jcms.Category;
import com.daldator.jcms.Content;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public abstract class AbstractShortcut extends Content {

  /** JCMS Revision Number. */
  public static final String REVISION     = "$Revision: 130847 $";

  /** The logger */
  private static final Logger LOGGER = Logger.getLogger(AbstractShortcut.class);

  public static final String FIELD_TITLE = "title";
  public static final String FIELD_IMAGE = "image";
  public static final String FIELD_ICON = "icon";
  public static final String FIELD_TEXT = "text";
  public static final String FIELD_LINK = "link";
  public static final String FIELD_CLASSIFICATION = "classification";
  public static final String FIELD_PUB = "pub";
  public static final String FIELD_PARAMETERS = "parameters";
  public static final String FIELD_OPENMODE = "openMode";
  public static final String FIELD_SHOW_IN_TOOLS = "showInToolsPage";

  /**
   * Kind of target; getValue returns the same strings as TYPE_PUBLICATION and TYPE_EXTERNAL, so
   * either form can be compared with stored values.
   */
  public enum TYPE {
    PUBLICATION, EXTERNAL;

    public String getValue() {
      if (this == PUBLICATION) {
        return "publication";
      }

      return "external";
    }
  }

  public static final String TYPE_PUBLICATION   = "publication";
  public static final String TYPE_EXTERNAL      = "external";
  /**
   * Channel property holding the icon that getDataImage uses when the shortcut has no icon of its
   * own.
   */
  public static final String DEFAULT_DATA_IMAGE_PROP = "icon.application-shortcut";
  /**
   * Open mode assumed when getOpenMode returns null, so a missing value opens neither in a new
   * page nor in a modal.
   */
  public static final String OPENMODE_DEFAULT = "default";
  public static final String OPENMODE_PORTAL = "portal";
  public static final String OPENMODE_MODAL = "modal";
  public static final String OPENMODE_NEWPAGE = "newpage";

  public AbstractShortcut() {
    super();
  }

  public AbstractShortcut(AbstractShortcut c) {
    super(c);
  }

  public abstract TreeSet<Category> getType(Member member);

  public abstract void setTextML(HashMap<String, String> ml);

  public abstract void setText(String lang, String val);

  public abstract String getKeywords();

  public abstract void setKeywords(String s);

  public abstract void setKeywords(String lang, String value);

  public abstract HashMap<String, String> getKeywordsML();

  public abstract void setKeywordsML(HashMap<String, String> keywords);

  public abstract boolean getShowInToolsPage();

  public abstract void setShowInToolsPage(boolean showInToolsPage);

  public abstract Publication getPub();

  public abstract void setPub(Publication pub);

  public abstract String getLink(String lang);

  public abstract void setLink(String link);

  public abstract String getIcon(String lang);

  public abstract void setIcon(String icon);

  public abstract String getImage(String lang);

  public abstract void setImage(String image);

  public abstract String getOpenMode();

  public abstract void setOpenMode(String openMode);

  public abstract String getText();

  public abstract String getText(String lang);

  public abstract void setParameters(String parameters);

  public abstract String getParameters();

  @Override
  public String getDataImage() {
    return getDataImage(channel.getLanguage());
  }

  /**
   * Uses the icon for the given language, and falls back to the channel-wide default icon property
   * when that icon is empty.
   */
  @Override
  public String getDataImage(String lang, boolean withDefault) {
    String icon = getIcon(lang);
    return Util.notEmpty(icon) ? icon : channel.getProperty(DEFAULT_DATA_IMAGE_PROP);
  }

  /**
   * First rejects a shortcut whose publication has the same id as the shortcut itself, then one
   * whose URL in the channel language is empty. Only when both checks pass does the inherited
   * validation run, so a publication shortcut whose publication yields no display URL fails with
   * the no-url message.
   */
  @Override
  public ControllerStatus checkIntegrity() {
    Publication pub = this.getPub();
    if (pub != null && JcmsUtil.isSameId(this, pub)) {
      ControllerStatus status = new ControllerStatus();
      status.setProp("msg.Shortcut.edit.recursive-include");
      return status;
    }
    
    if (Util.isEmpty(this.getUrl(null))) {
      ControllerStatus status = new ControllerStatus();
      status.setProp("msg.Shortcut.edit.no-url");
      return status;
    }
    
    return super.checkIntegrity();
  }
  
  /**
   * Marks every shortcut update as a silent write by putting isSilentWrite into the caller's own
   * context map before delegating.
   */
  @Override
  public void performUpdate(Member mbr, Map context) {
    context.put("isSilentWrite", true);
    super.performUpdate(mbr, context);
  }

  /**
   * A set publication wins: a shortcut holding both a publication and a link counts as a
   * publication shortcut, and getUrl then ignores its link.
   */
  public TYPE getType() {
    if (this.getPub() != null) {
      return TYPE.PUBLICATION;
    } else {
      return TYPE.EXTERNAL;
    }
  }

  public boolean isExternalShortcut() {
    return this.getType().equals(TYPE.EXTERNAL);
  }

  public boolean isPublicationShortcut() {
    return this.getType().equals(TYPE.PUBLICATION);
  }

  /**
   * Will return the possible url, whether it is a publication or
   * an external one
   * 
   * @return the possible url, null if none
   */
  public String getUrl(Locale locale) {
    // External shortcuts take the link in the locale's language, or in the channel language when
    // locale is null. Parameters are appended as-is, with no separator: link "/app" and parameters
    // "?tab=2" give "/app?tab=2". A missing link gives "" rather than null.
    if (isExternalShortcut()) {
      String language = locale == null ? this.channel.getLanguage() : locale.getLanguage();
      String parameters = Util.getString(getParameters(), "");
      String link = Util.getString(getLink(language), "");

      if (Util.notEmpty(parameters)) {
        link += parameters;
      }

      return link;
    } else {
      Publication pub = getPub();
      return pub != null ? pub.getDisplayUrl(locale) : null;
    }
  }

  /**
   * <br>
   * A Simple way to use the Shortcut Policy Manager.
   * 
   * @param  mbr The member requesting the info
   *
   * @return A bean containing some infos
   * 
   */
  public ShortcutInfo getShortcutInfo(Member mbr) {
    // This method and getAsyncShortcutInfoUrl only pass the shortcut to the ShortcutPolicyManager
    // singleton.
    return ShortcutPolicyManager.getInstance().getShortcutInfo(this, mbr);
  }

  /**
   * 
   * <br>
   *  
   * @return The url to use in order to trigger the generation of the ShortcutInfo
   *   asynchronously.
   *
   */
  public String getAsyncShortcutInfoUrl() {
    return ShortcutPolicyManager.getInstance().getShortcutInfoAsync(this);
  }

  /**
   * New-page shortcuts get target _blank plus rel noreferrer, so the opened page receives no
   * referrer; the remaining attributes come from the inherited implementation.
   */
  @Override
  public StringBuilder updateDisplayLinkHtmlAttributes(StringBuilder sb) {
    if (isOpenNewPage()) {
      sb.append("target=\"_blank\" ");
      sb.append("rel=\"noreferrer\" ");
    }

    return super.updateDisplayLinkHtmlAttributes(sb);
  }
  
  /**
   * The modal class is padded with spaces so it stays apart from classes added before or after it.
   */
  @Override
  public StringBuilder updateDisplayLinkCss(StringBuilder sb) {
    if (isOpenModal()) {
      sb.append(" modal ");
    }

    return super.updateDisplayLinkCss(sb);
  }

  /**
   * The comparison is exact and case-sensitive, so an open mode stored as "NewPage" matches
   * neither this nor isOpenModal.
   */
  public boolean isOpenNewPage() {
    return Util.getString(getOpenMode(), OPENMODE_DEFAULT).equals(OPENMODE_NEWPAGE);
  }

  public boolean isOpenModal() {
    return Util.getString(getOpenMode(), OPENMODE_DEFAULT).equals(OPENMODE_MODAL);
  }
}
