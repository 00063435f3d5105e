package com.daldator.jcms.application.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonAppend;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.application.ApplicationManager;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.jcms.shortcut.ShortcutInfo;
import com.daldator.jcms.shortcut.ShortcutPolicyManager;
import com.daldator.util.DateDescendingComparator;
import com.daldator.util.Util;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * JSON view of an application shortcut, built for the current user. Unknown properties are ignored
 * when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Application implements Comparable<Application> {

  private String       shortcutId;
  private String       name;
  private String       url;
  /**
   * Default icon, kept when the shortcut has no icon of its own.
   */
  private String       image               = Channel.getChannel()
      .getProperty("icon.application-shortcut");
  private String       description;
  private List<String> categoryLabels;
  private boolean      installed;

  /**
   * The url of Shortcut's showInfos url
   */
  private String       asyncUrl;
  private String       badgeLevel;
  private String       badgeText;
  private String       badgeTitle;
  private boolean      hasBadge            = false;

  private String       htmlAttributes;

  private String       installedAriaLabel;

  /**
   * compareTo, equals and hashCode all use the same four fields (shortcutId, name, url, image).
   * Badges, description and attributes never affect identity or order.
   */
  @Override
  public int compareTo(Application application) {
    return new CompareToBuilder().append(this.shortcutId, application.shortcutId)
        .append(this.name, application.name).append(this.url, application.url)
        .append(this.image, application.image).toComparison();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder().append(getShortcutId()).append(getName()).append(getUrl())
        .append(getImage()).toHashCode();
  }

  @Override
  public boolean equals(Object object) {

    if (object == null) {
      return false;
    }
    if (object == this) {
      return true;
    }
    if (object.getClass() != getClass()) {
      return false;
    }

    Application application = (Application) object;
    return new EqualsBuilder().append(this.shortcutId, application.shortcutId)
        .append(this.name, application.name).append(this.url, application.url)
        .append(this.image, application.image).isEquals();
  }

  /**
   * Adds a virtual "installCount" property to serialized output. The field here is never read.
   */
  @JsonAppend(attrs = { @JsonAppend.Attr(value = "installCount") })
  public static class InstallCountMixin {
    private int installCount = 0;
  }

  /**
   * Boolean is true if Shortcut is removed
   */
  private boolean shortcutRemoved = false;

  public Application() {
    super();
  }

  public Application(String shortcutId) {
    super();
    setShortcutId(shortcutId);
  }

  /**
   * Sets the shortcutId.
   * 
   * @param shortcutId
   *          the shortcutId to set
   */
  public void setShortcutId(String shortcutId) {
    // Name, URL, description and labels are resolved in the current user's language and locale, so
    // an instance is user-specific. An unknown id leaves every field unset except shortcutRemoved.
    Channel channel = Channel.getChannel();
    AbstractShortcut shortcut = (AbstractShortcut) channel.getPublication(shortcutId);
    String lang = channel.getCurrentUserLang();
    Locale locale = channel.getCurrentUserLocale();
    if (shortcut != null) {
      this.shortcutId = shortcut.getId();
      this.name = shortcut.getTitle(lang);
      this.url = shortcut.getUrl(locale);
      this.installedAriaLabel = JcmsUtil.glp(lang, "appstore.lbl.installed.aria", this.getName());
      String shortcutImage = shortcut.getIcon(lang);
      if (Util.notEmpty(shortcutImage)) {
        this.image = shortcutImage;
      }
      this.description = shortcut.getAbstractAsText(locale);
      this.asyncUrl = shortcut.getAsyncShortcutInfoUrl();

      // Other open modes leave htmlAttributes null, so the link opens normally.
      if ("modal".equals(shortcut.getOpenMode())) {
        htmlAttributes = "data-daldator-action='modal'";
      } else if ("newpage".equals(shortcut.getOpenMode())) {
        htmlAttributes = "target='_blank'";
      }

      Set<Category> type = shortcut.getType(channel.getCurrentLoggedMember());
      if (Util.notEmpty(type)) {
        categoryLabels = type.stream().map(c -> c.getName(lang)).collect(Collectors.toList());
      }
      // Runs last so that policy values override the URL and icon read above.
      updateShortcutWithShortcutPolicyFilters(shortcut);

    } else {
      this.shortcutRemoved = true;
    }
  }

  /**
   * Use only when the content of the shortcut is not required (display name, url, image, ...)
   * 
   * @param shortcutId
   */
  public void setOnlyShorcutId(String shortcutId) {
    this.shortcutId = shortcutId;
    this.image = null;
  }

  /**
   * A hidden shortcut stays in the list and is hidden only by style. Visibility uses the delegate
   * member; badge info uses the logged member.
   */
  private void updateShortcutWithShortcutPolicyFilters(AbstractShortcut shortcut) {
    if (!ShortcutPolicyManager.getInstance().showShortcut(shortcut,
        Channel.getChannel().getCurrentDelegateMember())) {
      htmlAttributes = "style=\"display:none\"";
    }
    // Get Shortcut info (badge, url, icon, title, ...) define by Shortcut Policies
    ShortcutInfo shortcutInfo = ShortcutPolicyManager.getInstance()
        .getShortcutInfo(shortcut, Channel.getChannel().getCurrentLoggedMember());

    if (shortcutInfo == null) {
      // No Shortcut info was defined by Shortcut Policies
      return;
    }

    // Any one of level, text or title is enough to mark the application as badged.
    if (shortcutInfo.getBadgeLevel() != null) {
      this.badgeLevel = StringUtils.lowerCase(shortcutInfo.getBadgeLevel().toString());
      this.hasBadge = true;
    }
    if (shortcutInfo.getBadgeText() != null) {
      this.badgeText = shortcutInfo.getBadgeText();
      this.hasBadge = true;
    }
    if (shortcutInfo.getBadgetTitle() != null) {
      this.badgeTitle = shortcutInfo.getBadgetTitle();
      this.hasBadge = true;
    }
    if (shortcutInfo.getUrl() != null) {
      this.url = shortcutInfo.getUrl();
    }
    if (shortcutInfo.getIcon() != null) {
      this.image = shortcutInfo.getIcon();
    }
    if (shortcutInfo.getTitle() != null) {
      // Written to name only, so the shared shortcut keeps its original title.
      this.name = shortcutInfo.getTitle();
    }
  }

  /**
   * Gets the installed.
   * 
   * @return installed
   */
  public boolean isInstalled() {
    return installed;
  }

  /**
   * Gets the display name.
   * 
   * @return displayName
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the url.
   * 
   * @return url
   */
  public String getUrl() {
    return url;
  }

  /**
   * Gets the image url.
   * 
   * @return imageUrl
   */
  public String getImage() {
    return image;
  }

  /**
   * Use to know if the application's shortcut is removed
   * 
   * @return shortcutRemoved
   */
  public boolean isShortcutRemoved() {
    return shortcutRemoved;
  }

  /**
   * Get the categories Labels
   * 
   * @return categories
   */
  public List<String> getCategoryLabels() {
    return categoryLabels;
  }

  /**
   * Gets the description.
   * 
   * @return description
   */
  public String getDescription() {
    return description;
  }

  /**
   * Gets the shortcut id.
   * 
   * @return shortcutId
   */
  public String getShortcutId() {
    return shortcutId;
  }

  /**
   * Gets the asyncUrl.
   * 
   * @return asyncUrl
   */
  public String getAsyncUrl() {
    return asyncUrl;
  }

  /**
   * @return the badgeLevel
   */
  public String getBadgeLevel() {
    return badgeLevel;
  }

  /**
   * @return the badgeText
   */
  public String getBadgeText() {
    return badgeText;
  }

  /**
   * @return the badgeTitle
   */
  public String getBadgeTitle() {
    return badgeTitle;
  }

  /**
   * @return the hasBadge
   */
  public boolean isHasBadge() {
    return hasBadge;
  }

  /**
   * @return htmlAttributes
   */
  public String getHtmlAttributes() {
    return htmlAttributes;
  }

  /**
   * @return the aria label telling the application is installed
   */
  public String getInstalledAriaLabel() {
    return installedAriaLabel;
  }

  /**
   * Sort applications by display name
   *
   */
  public static class NameComparator<T extends Application> implements Comparator<Application> {

    /**
     * Nulls sort first, and two null names give 0. Names are compared unaccented,
     * case-insensitively and in reverse order. Names equal after that fall back to compareTo.
     */
    @Override
    public int compare(Application o1, Application o2) {
      String v1 = o1.getName();
      String v2 = o2.getName();
      if (v1 == null) {
        return (v2 == null) ? 0 : -1;
      } else if (v2 == null) {
        return 1;
      }
      v1 = Util.unaccentuate(v1);
      v2 = Util.unaccentuate(v2);
      int cmp = v2.compareToIgnoreCase(v1);
      if (cmp != 0) {
        return cmp;
      }
      return o1.compareTo(o2);
    }
  }

  /**
   * Sort applications by PDate
   *
   */
  public static class PDateComparator<T extends Application> extends NameComparator<Application> {

    @Override
    public int compare(Application o1, Application o2) {

      // try to use pdate of publication
      Publication p1 = Channel.getChannel().getPublication(o1.getShortcutId());
      Publication p2 = Channel.getChannel().getPublication(o2.getShortcutId());

      if (p1 == null) {
        return (p2 == null) ? 0 : -1;
      } else if (p2 == null) {
        return 1;
      }

      // Orders by publication date, then by name. Applications whose publication no longer
      // resolves sort first.
      int cmp = DateDescendingComparator.compareDate(p1.getPdate(), p2.getPdate());
      if (cmp != 0) {
        return cmp;
      }
      return super.compare(o1, o2);
    }
  }

  /**
   * Sort applications by install Count Then sort them by name
   *
   */
  public static class InstallCountcomparator<T extends Application> extends NameComparator<Application> {

    @Override
    public int compare(Application o1, Application o2) {

      ApplicationManager am = ApplicationManager.getInstance();

      // Ascending install count. Example: counts 5 and 3 give 2, so the first application sorts
      // after the second. Ties fall back to name.
      int cmp = am.getInstallCount(o1) - am.getInstallCount(o2);
      if (cmp != 0) {
        return cmp;
      }
      return super.compare(o1, o2);
    }
  }

  /**
   * Sort applications by install organization group members Count Then sort them by name
   *
   */
  public static class InstallOrganizationGroupCountcomparator<T extends Application> extends InstallCountcomparator<Application> {

    private Member mbr;

    public InstallOrganizationGroupCountcomparator(Member m) {
      mbr = m;
    }

    @Override
    public int compare(Application o1, Application o2) {

      ApplicationManager am = ApplicationManager.getInstance();

      // Counts installs within the organization group of mbr. Ties fall back to the overall
      // install count, then name.
      int cmp = am.getInstallOrganizationGroupCount(o1, mbr)
          - am.getInstallOrganizationGroupCount(o2, mbr);
      if (cmp != 0) {
        return cmp;
      }
      return super.compare(o1, o2);
    }
  }

  /**
   * toString
   *
   * @return a <code>String</code>
   */
  @Override
  public String toString() {
    // Falls back to the default identity string when the name is null or empty.
    if (Util.notEmpty(this.getName())) {
      return this.getName();
    } else {
      return super.toString();
    }
  }

}
