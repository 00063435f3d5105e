/*
 * Exposes one member, or a list of members, addressed by a login path segment, and lets POST
 * disable or enable a single member. The constructor authenticates the caller and uses
 * isAuthorized to check that a non-admin asks only for their own login. It then loads data for a
 * single login, or fills pagerData for a ';'-separated list. doPost reuses the loaded data and
 * forwards the form to the member's edit page, and updateObjectMapperBuilder decides whether the
 * email property is serialized.
 */
package com.daldator.jcms.rest.resources;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.rest.DataCollectionRestResource;
import com.daldator.util.RestletUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.util.LinkedList;
import java.util.List;

import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

public class MemberResource extends DataCollectionRestResource {

  /**
   * Login taken from the "login" request attribute after URL decoding; it may hold several logins
   * separated by ';'.
   */
  String memberLogin;

  public MemberResource(Context context, Request request, Response response) {
    super(context, request, response);

    if (Util.isEmpty(getLoggedMember())) {
      response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      return;
    }

    memberLogin = (String) request.getAttributes().get("login");
    memberLogin = ServletUtil.decodeURL(memberLogin);
    // This check runs on the raw string, so a non-admin reaches the ';' branch only if their own
    // login equals the whole string; lists are in effect served to admins.
    if (!isAuthorized(getLoggedMember(), memberLogin)) {
      response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
      return;
    }

    if (Util.isEmpty(memberLogin)) {
      response.setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Unknown login");
      return;
    }
    else if (memberLogin.indexOf(';') < 0) { // single login; several logins are separated by ';'
      data = Channel.getChannel().getMemberFromLogin(memberLogin);
      // Checks run in this order: unreadable gives 403, unknown gives 404, and disabled gives 404
      // only for GET, so a POST can still reach a disabled member, which the "enable" action
      // relies on.
      if (data != null && !(data.canBeReadBy(getLoggedMember()))) {
        response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
        return;
      }
      else if (data == null) {
        response.setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Login not already used");
        return;
      }
      else if (Method.GET.equals(request.getMethod())) {
        if (((Member) data).isDisabled()) {
          response.setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Member with this login is disabled");
          return;
        }
      }
    }
    else {
      // Only GET is supported for several logins
      if (Method.GET.equals(request.getMethod())) {
        // Logins that match no member are skipped without error, so "a;b;missing" yields a list of
        // two members.
        String[] logins = memberLogin.split(";");
        List<Member> list = new LinkedList<Member>();
        
        for (int i = 0; i < logins.length; i++) {
          Member m = channel.getMemberFromLogin(logins[i], true);
          if (Util.notEmpty(m)) {
            list.add(m);
          }
        }
        pagerData.setCollection(list);
      }
      else {
        response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED, "Method not allowed for many logins");
      }
    }
  }

  /**
   * Admins pass for any login. Other members pass only when the requested login equals their own
   * after the channel's normalization, which lowercases when logins are not case sensitive and
   * strips accents when they are not accent sensitive. For example, with case-insensitive logins,
   * "Admin2" and "admin2" both become "admin2" and match.
   */
  boolean isAuthorized(Member loggedMember, String login) {
    if (loggedMember == null) {
      return false;
    }
    else if (loggedMember.isAdmin()) {
      return true;
    }

    boolean loginCaseSensitive = Channel.getChannel().isLoginCaseSensitive();
    boolean loginAccentSensitive = Channel.getChannel().isLoginAccentSensitive();

    String loginParamToCompare = loginCaseSensitive ? login : login.toLowerCase();
    loginParamToCompare = loginAccentSensitive ? loginParamToCompare : Util.unaccentuate(loginParamToCompare);

    String loggedMemberLoginToCompare = loginCaseSensitive ? loggedMember.getLogin() : loggedMember.getLogin().toLowerCase();
    loggedMemberLoginToCompare = loginAccentSensitive ? loggedMemberLoginToCompare : Util.unaccentuate(loggedMemberLoginToCompare);

    if (loggedMemberLoginToCompare.equals(loginParamToCompare)) {
      return true;
    }

    return false;
  }

  @Override
  public boolean allowPost() {
    return true;
  }

  /*
   * Disable & Enable member by redirecting post to its edit form
   */
  @Override
  public void doPost(String action, Form form) {
    // Both actions need the member loaded by the constructor and otherwise end in 400. "disable"
    // replaces the action with opDisable=true plus the member id. "enable" requires a non-empty
    // password, which is sent as both password1 and password2 with opUpdate=true, so the edit form
    // performs the actual change.
    if ("disable".equals(action) && data != null) {
      form.removeFirst("action");
      form.add("opDisable", "true");
      form.add("id", data.getId());
      forward("/" + ResourceHelper.getSpecificEdit(data) + "?" + RestletUtil.getFormAsQueryString(form));
    }
    else if ("enable".equals(action) && data != null) {
      String password = form.getFirstValue("password");
      if (Util.isEmpty(password)) {
        getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Password mandatory");
        return;
      }
      form.removeFirst("action");
      form.add("opUpdate", "true");
      form.add("id", data.getId());
      form.add("password1", password);
      form.add("password2", password);
      forward("/" + ResourceHelper.getSpecificEdit(data) + "?" + RestletUtil.getFormAsQueryString(form));
    }
    else {
      getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
    }
  }
  
  /**
   * Email is serialized when the member made it visible, or when the current viewer is an admin or
   * is that same member; in every other case it is explicitly excluded.
   */
  @Override
  protected void updateObjectMapperBuilder(ObjectMapperBuilder objectMapperBuilder) {
    if (data instanceof Member) {
      Member member = (Member) data;
      
      Member currentLoggedMember = channel.getCurrentLoggedMember();
      if (member.isEmailVisible() || currentLoggedMember != null && ((currentLoggedMember.isAdmin() || JcmsUtil.isSameId(member, currentLoggedMember)))) {
        objectMapperBuilder.addIncludedProperties(Member.class, "email");
      }
      else {
        objectMapperBuilder.addExcludedProperties(Member.class, "email");
      }
    }
  }
}
