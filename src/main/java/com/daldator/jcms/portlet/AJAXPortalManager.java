/*
 * Serves portlet edits made through AJAX calls for the member logged into the current request.
 * Each action looks up the target portlet collection by id, validates it with checkPortlet, then
 * moves, deletes or cuts a portlet at the given position. Every action returns null on success or
 * a localized error message, so callers treat a non-empty string as failure.
 */
package com.daldator.jcms.portlet;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.caddy.Caddy;
import com.daldator.util.Util;

import java.io.Serializable;

/**
 * AJAXPortal Manager, the goal of this class is to make AJAX call for the portal.
 */
public class AJAXPortalManager implements Serializable {

  protected Member getLoggedMember() {
    return ((Member) Channel.getChannel().getCurrentServletRequest().getAttribute("loggedMember"));
  }

  protected String getUserLang() {
    Channel channel = Channel.getChannel();
    return Util.getString(channel.getCurrentServletRequest().getAttribute(""),
        channel.getLanguage());
  }

  /**
   * Checks run in order: a missing member, then a missing element, then lack of work rights; the
   * first failing check picks the message, and null means all passed.
   */
  protected String checkPortlet(PortalElement element, Member loggedMember, String lang) {
    if (loggedMember == null) {
      return (JcmsUtil.glp(lang, "msg.ajax.portlet.not-logged"));
    }
    if (element == null) {
      return (JcmsUtil.glp(lang, "msg.ajax.portlet.bad-id"));
    }
    if (!loggedMember.canWorkOn(element)) {
      return (JcmsUtil.glp(lang, "msg.ajax.portlet.bad-rights"));
    }
    return null;
  }

  public String movePortlet(String cid, int pos, boolean relative) {
    Member loggedMember = getLoggedMember();
    // An unknown id gives a null collection, which checkPortlet reports as a bad id.
    PortletCollection pc = (PortletCollection) Channel.getChannel().getData(cid);
    String lang = getUserLang();
    String error = checkPortlet(pc, loggedMember, lang);
    if (Util.notEmpty(error)) {
      return error;
    }
    pc.move(pos, relative ? -2 : -1, loggedMember);
    return null;
  }

  public String cutPortlet(String cid, int pos, boolean permanently) {
    Member loggedMember = getLoggedMember();
    PortletCollection pc = (PortletCollection) Channel.getChannel().getData(cid);
    String lang = getUserLang();
    String error = checkPortlet(pc, loggedMember, lang);
    if (Util.notEmpty(error)) {
      return error;
    }
    if (permanently) {
      if (!pc.delete(pos, loggedMember)) {
        return (JcmsUtil.glp(lang, "msg.ajax.portlet.cant-delete"));
      }
    } else {
      // A non-permanent cut removes the portlet and places it in the request's caddy; a null
      // result means the cut was refused and nothing is added.
      Portlet cutPortlet = pc.cut(pos, loggedMember);
      if (cutPortlet == null) {
        return (JcmsUtil.glp(lang, "msg.ajax.portlet.cant-cut"));
      }
      Caddy caddy = Caddy.getCaddy(Channel.getChannel().getCurrentServletRequest());
      caddy.add(cutPortlet);
    }
    return null;
  }

}
