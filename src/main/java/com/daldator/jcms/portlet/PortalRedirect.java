package com.daldator.jcms.portlet;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.util.Util;

import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A PortalRedirect is a {@link PortalElement} computing the URL the user
 * is redirected to, according to its redirection status (home, url, content,
 * portlet, form, category, first category or team portal).
 */
public abstract class PortalRedirect extends PortalElement implements PortalInterface {
  /**
   * Revision marker string; no shown code reads it.
   */
  public static final String REVISION = "$Revision: 117106 $";

  /**
   * Status values compared in getRedirectURL. They are also appended to the message key in
   * checkIntegrity, for example "msg.editredirect.chooseredirect.url".
   */
  public static final String REDIRECT_HOME = "home";
  public static final String REDIRECT_URL = "url";
  public static final String REDIRECT_CONTENT = "content";
  public static final String REDIRECT_PORTLET = "portlet";
  public static final String REDIRECT_FORM = "form";
  public static final String REDIRECT_CATEGORY = "category";
  /**
   * The stored value is "firstcat", not the constant's name.
   */
  public static final String REDIRECT_FIRST_CATEGORY = "firstcat";
  public static final String REDIRECT_TEAM_PORTAL = "team-portal";

  public static final String ICON_PORTAL_REDIRECT = "portal-redirect";

  public PortalRedirect() {
    super();
  }

  public PortalRedirect(PortalRedirect o) {
    super(o);
  }

  /**
   * @return the status
   */
  public abstract String getStatus();

  /**
   * @param status the status to set
   */
  public abstract void setStatus(String status);

  /**
   * @return the content
   */
  public abstract Content getContent();

  /**
   * @param content the content to set
   */
  public abstract void setContent(Content content);

  /**
   * @return the redirectPortlet
   */
  public abstract PortalElement getRedirectPortlet();

  /**
   * @param redirectPortlet the redirectPortlet to set
   */
  public abstract void setRedirectPortlet(PortalElement redirectPortlet);

  /**
   * @return the redirectForm
   */
  public abstract String getRedirectForm();

  /**
   * @param redirectForm the redirectForm to set
   */
  public abstract void setRedirectForm(String redirectForm);

  /**
   * @return the redirectURL
   */
  public abstract String getUrl();

  /**
   * @param lang the language
   * @return the redirectURL in the given language
   */
  public abstract String getUrl(String lang);

  /**
   * @param redirectURL the redirectURL to set
   */
  public abstract void setUrl(String redirectURL);

  /**
   * @return the redirectPortal
   */
  public abstract PortalElement getDispPortal();

  /**
   * @param redirectPortal the redirectPortal to set
   */
  public abstract void setDispPortal(PortalElement redirectPortal);

  /**
   * @return the redirectCategory
   */
  public abstract String getCategory();

  /**
   * @param redirectCategory the redirectCategory to set
   */
  public abstract void setCategory(String redirectCategory);

  /**
   * @return the exactCategory
   */
  @Override
  public abstract boolean getExactCategory();

  /**
   * @param exactCategory the exactCategory to set
   */
  public abstract void setExactCategory(boolean exactCategory);
  
  @Override
  public String getIcon() {
    return ICON_PORTAL_REDIRECT;
  }

  @Override
  public ControllerStatus checkIntegrity() {
    // A failure from the parent check is returned first; the redirect-specific checks only run
    // when it passed.
    ControllerStatus cs = super.checkIntegrity();
    if (cs.hasFailed()) {
      return cs;
    }
    // Check redirected status
    if (Util.isEmpty(getStatus())) {
      cs = new ControllerStatus(CTRL_TOPIC_VALUE);
      cs.setProp("msg.editredirect.chooseredirect");
      return cs;
    }
    // Check if redirected status is a team-portal and there is no organization root group
    boolean isTeamPortal = REDIRECT_TEAM_PORTAL.equals(getStatus());
    // A team-portal redirect can only be valid when the channel has an organization root group.
    if (isTeamPortal && channel.getOrganizationRootGroup() == null) {
      cs = new ControllerStatus(CTRL_TOPIC_VALUE);
      cs.setProp("msg.editredirect.chooseredirect.team-portal");
      return cs;
    }
    // Check other status
    if (!isTeamPortal && Util.isEmpty(getRedirectURL(author))) {
      cs = new ControllerStatus(CTRL_TOPIC_VALUE);
      cs.setProp("msg.editredirect.chooseredirect." + getStatus());
      return cs;
    }
    return ControllerStatus.OK;
  }

  /**
   * @return the URL to redirect the user to, according to the current
   *         {@link PortalRedirect} object's settings.
   */
  public String getRedirectURL(Member member) {
    return getRedirectURL(member, null);
  }

  /**
   * @return the URL to redirect the user to, according to the current
   *         {@link PortalRedirect} object's settings. If the display context
   *         has a current category, the information is preserved in the url.
   */
  public String getRedirectURL(Member member, DisplayContext dc) {
    // Check requirements
    String status = getStatus();
    if (status == null) {
      return null;
    }

    // Parse Requirements
    PortalElement portal = getDispPortal();
    // A current category is only available when a display context is given.
    Category cat = dc!=null ? dc.getCurrentCategory() : null;

    StringBuffer params = new StringBuffer();
    // The portal is only added when the member may read it; otherwise it is left out of the URL
    // without any error.
    if ((portal != null) && portal.canBeReadBy(member)) {
      params.append("portal=").append(portal.getId());
    }
    // With exact category set, the current category is never added to the URL. Parameters are
    // joined with the HTML-escaped "&amp;", for example "portal=p1&amp;cid=c2".
    if ((cat != null) && !getExactCategory()) {
      if (params.length() != 0)
        params.append("&amp;");
      params.append("cid=").append(cat.getId());
    }
    String extraParameters = params.toString();

    Channel channel = Channel.getChannel();
    Locale dataLocale;
    String lang;
    // Locale and language come from the current JCMS context first, then from the member, then
    // from the channel defaults.
    JcmsContext jctx = channel.getCurrentJcmsContext();
    if (jctx != null) {
      dataLocale = jctx.getUserLocale();
      lang = jctx.getUserLang();
    }
    else if (member != null) {
      dataLocale = member.getLocale();
      lang = member.getLanguage();
    }
    else {
      dataLocale = Channel.getChannel().getLocale();
      lang = Channel.getChannel().getLanguage();
    }


    // Check Status
    if (REDIRECT_HOME.equals(status)) {
      // The home status ignores extraParameters.
      return "index.jsp";
    }

    if(REDIRECT_FIRST_CATEGORY.equals(status)) {
      if(cat == null) {
        // No current category: return the home page
        return "index.jsp";
      }
      Category catToShow = cat;
      
      // A leaf is shown as is. Otherwise the first child in the language's category order is
      // shown, and being non-leaf is taken to mean it has at least one child.
      if(!catToShow.isLeaf()) {
        // Find the first child of the category to show
        SortedSet<Category> childrens = new TreeSet<>(Category.getOrderComparator(lang));
        childrens.addAll(catToShow.getChildrenSet());
        
        // We have at least one child, OK
        catToShow = childrens.first();
      }
      return JcmsUtil.getDisplayUrl(catToShow, dataLocale, extraParameters, true);
    }
    
    if (REDIRECT_URL.equals(status)) {
      String url = getUrl(lang);
      if (Util.isEmpty(extraParameters)) {
        return url;
      } else if (url.indexOf('?') > 0) {
        return url + "&amp;" + extraParameters;
      } else {
        return url + "?" + extraParameters;
      }
    }

    // Each remaining status returns only when its target exists; otherwise control falls through
    // to the next check and finally returns null.
    Content redirectContent = getContent();
    if (REDIRECT_CONTENT.equals(status) && redirectContent != null) {
      return JcmsUtil.getDisplayUrl(redirectContent, dataLocale, extraParameters, true);
    }

    PortalElement redirectPortlet = getRedirectPortlet();
    if (REDIRECT_PORTLET.equals(status) && redirectPortlet != null) {
      return JcmsUtil.getDisplayUrl(redirectPortlet, dataLocale, extraParameters, true);
    }

    // The lookup by id runs for every status that reaches here, not only for the category status.
    Category redirectCategory = channel.getCategory(getCategory());
    if (REDIRECT_CATEGORY.equals(status) && redirectCategory != null) {
      return JcmsUtil.getDisplayUrl(redirectCategory, dataLocale, extraParameters, true);
    }

    if (REDIRECT_FORM.equals(status) && Util.notEmpty(getRedirectForm())) {
      // Form "X" gives "types/X/editFormX.jsp?" followed by the parameters; the '?' is there even
      // when there are no parameters.
      return "types/" + getRedirectForm() + "/editForm" + getRedirectForm() + ".jsp?" + extraParameters;
    }

    if (REDIRECT_TEAM_PORTAL.equals(status) && member != null) {
      PortalInterface teamPortal = member.getTeamPortal();
      if (teamPortal != null) {
        // The team portal is cast to Data to build its display URL.
        return ((Data)teamPortal).getDisplayUrl(dataLocale);
      }
    }

    // Reached for an unknown status or a missing target; checkIntegrity treats null as a failure.
    return null;
  }

}
