/*
 * Builds the HTML fragment of a context menu for one member from a string of single-character item
 * codes. getCtxMenu looks up the member, lets CtxMenuPolicyManager rework the code list, then
 * calls one add method per code and sends codes it does not know to the policy manager. Each add
 * method appends markup to a buffer. It returns 0 when the item is left out, 1 when it was added
 * as active, and 2 when it was added with active false. Access is decided per item from isAdmin,
 * write checks on the member and checkAdminAccess. A '-' code asks for a separator before the next
 * shown item.
 */
package com.daldator.jcms.ajax;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.PhotoSize;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.authentication.handlers.DelegationAuthenticationHandler;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.ldap.LdapManager;
import com.daldator.jcms.taglib.ThumbnailTag;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.io.File;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Define a context menu of Member according to the id
 */
public class MemberCtxMenu extends AbstractCtxMenu implements JcmsConstants, MemberCtxMenuJSONInterface {

  private static final long serialVersionUID = 1L;
  public static final String REVISION = "$Revision: 136069 $";
  private static final transient Logger logger = Logger.getLogger(MemberCtxMenu.class);

  /**
   * Item codes accepted in the types string of getCtxMenu, alongside the literal codes 'E', 'D',
   * '-', 'K' and 'N' used in its switch.
   */
  public static final char FLAG_AUDIT_ACL        = 'S';
  public static final char FLAG_DISABLE_ACCOUNT  = 'Z';

  public static final char FLAG_LDAP_SYNC        = 'L';
  public static final char FLAG_LDAP_DETACH      = '£';

  public static final char FLAG_PASSWORD         = 'P';
  public static final char FLAG_AUTHENTICATE     = 'A';
  public static final char FLAG_ALERT            = 'M';
  public static final char FLAG_CONVERT_TO_MBR   = 'C';

  public static final char FLAG_METADATA         = 'O';
  public static final char FLAG_THUMBNAIL        = 'T';
  
  public MemberCtxMenu(JcmsJspContext ctx) {
    // The policy manager is given the menu right after the parent constructor has run.
    super(ctx);
    CtxMenuPolicyManager.getInstance().initCtxMenu(this, ctx);
  }

  public String getCtxMenu(String memberId, String types) {
    // Returns null for an unknown member id. types must not be null, since toCharArray is called
    // on it.
    Member mbr = channel.getMember(memberId);
    if (mbr == null) {
      return null;
    }
    
    StringBuffer sb = new StringBuffer(4 * 1024);
    char[] cArray = types.toCharArray();
    // The array returned by the policy manager, not the caller's codes, decides which items are
    // built and in which order.
    cArray = CtxMenuPolicyManager.getInstance().checkCtxMenuItems(this, mbr, cArray);
    
    boolean previousRead = false;  
    boolean visibleResult = false;
    
    for(int i=0;i < cArray.length;i++) {
      char c = cArray[i];
      
      StringBuffer sbLocal = new StringBuffer();
      // Starts at 1 so that codes that set no result, such as '-', are not dropped by the 0 test
      // below.
      int checkResult = 1;
      
      switch(c) {
        case 'E':                    checkResult = addEditMenu(sbLocal, mbr); break;
        case 'D':                    checkResult = addDeleteMenu(sbLocal, mbr); break;
        // Only marks that a separator is wanted. The separator is written before the next item
        // that is actually shown.
        case '-':                    previousRead = true; break;
        case 'K':                    checkResult = addCaddyMenu(sbLocal, mbr); break;

        case FLAG_AUDIT_ACL:         checkResult = addAuditAclMenu(sbLocal, mbr);break;
        case FLAG_DISABLE_ACCOUNT:   checkResult = addDisableAccountMenu(sbLocal, mbr);break;
        case FLAG_LDAP_SYNC:         checkResult = addLdapSyncMenu(sbLocal, mbr);break;
        case FLAG_LDAP_DETACH:       checkResult = addLdapDetachMenu(sbLocal, mbr);break;
        case FLAG_AUTHENTICATE:      checkResult = addAuthenticateMenu(sbLocal, mbr);break;
        case FLAG_ALERT:             checkResult = addAlertMenu(sbLocal, mbr);break;
        case FLAG_PASSWORD:          checkResult = addPasswordMenu(sbLocal, mbr);break;
        case FLAG_CONVERT_TO_MBR:    checkResult = addConvertToMemberMenu(sbLocal, mbr);break;

        case 'N':                    checkResult = addInspectMenu(sbLocal, mbr); break;
        case FLAG_METADATA:          checkResult = addMemberInfo(sbLocal, mbr); break;
        case FLAG_THUMBNAIL:         checkResult = addThumbnail(sbLocal, mbr); break;

        default: {
          // Codes not handled by the switch are left to the policy manager, which writes into the
          // same local buffer and returns the same 0/1/2 result.
          checkResult = CtxMenuPolicyManager.getInstance().handleCtxMenuItems(sbLocal, this, mbr, c);
        }; break;
      }
      
      // A 0 result drops the item and keeps any pending separator for the next shown item.
      // Example: for "E-D" where delete is refused, E is added, '-' sets the flag and D returns 0,
      // so no separator is written after E.
      if (checkResult == 0) {
        continue;
      }
      
      visibleResult = !visibleResult && checkResult == 1 ? false : true;
      // Two '-' codes in a row still give a single separator, because the flag is reset only when
      // a non-'-' item is appended.
      if (previousRead && '-' != c) {
        previousRead = false;
        addItemSeparator(sb);
      }
      sb.append(sbLocal);
    }
    
    // The policy manager can add to the finished buffer after all codes have been handled.
    CtxMenuPolicyManager.getInstance().handleCtxMenuItems(sb, this, mbr);

    if (logger.isTraceEnabled()) {
      logger.trace("sb: " + sb.toString());
      logger.trace("sb.length: " + sb.length());
    }
    return sb.toString();
  }

  //---------------------------------------------------------
  //
  // Overriden methods: PRIVILEGED ITEMS
  //
  //---------------------------------------------------------
  
  protected int addEditMenu(StringBuffer sb, Data data) {
    // The edit item is left out unless the logged member passes the update write check on this
    // member. A fresh empty map is passed on each call.
    if (ControllerStatus.OK != data.checkWrite(OP_UPDATE, loggedMember, false, new HashMap<String, Object>())) {
      return 0;
    }
    return super.addEditMenu(sb, data, true, false);
  }

  protected int addDeleteMenu(StringBuffer sb, Data data) {
    if (ControllerStatus.OK != data.checkWrite(OP_DELETE, loggedMember, false, new HashMap<String, Object>())) {
      return 0;
    }
    return super.addDeleteMenu(sb, data, null, true);
  }
  
  @Override
  protected int addCaddyMenu(StringBuffer sb, Data data) {
    // Adding to the caddy needs the same update right as editing.
    if (ControllerStatus.OK != data.checkWrite(OP_UPDATE, loggedMember, false, new HashMap<String, Object>())) {
      return 0;
    }
    return super.addCaddyMenu(sb, data);
  }

  
  
  //---------------------------------------------------------
  //
  // Member menu items
  //
  //---------------------------------------------------------
  
  protected int addAuditAclMenu(StringBuffer sb, Member mbr) {
    // Shown only to administrators, and only for members that are accounts.
    if (!isAdmin || !mbr.isAccount()) {
      return 0;
    }
    boolean active = true;
    
    addItem(sb, active, "acl", "ui.adm.mbr-list.audit-acces", "admin/accessManager.jsp?mid=" + mbr.getId());
    
    return active ? 1 : 2;
  }

  protected int addDisableAccountMenu(StringBuffer sb, Member mbr) {
    if (!checkAdminAccess(mbr, true, false) || !mbr.isAccount()) {
      return 0;
    }
    
    // Active for any enabled account; a disabled account keeps the item active only when it is an
    // LDAP account. Example: a disabled non-LDAP member gives active false and a result of 2.
    boolean active = (!mbr.isDisabled() || (mbr.isDisabled() && mbr.isLdapAccount()));
    
    String subIcon = "disable-account";
    // "&amp;" is used because the link is written into HTML.
    String href    = "admin/editMember.jsp?opDisable=true&amp;id=" + mbr.getId();
    String ttl     = "ui.adm.mbr-list.disable.hlp";
    // The name is unescaped before encoding so an existing entity is not encoded twice. For
    // example "&amp;" becomes "&" and then "&amp;" again, not "&amp;amp;".
    String msgConf = glp("ui.adm.mbr-list.disable.msg", HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(mbr.getFullName())));
    
    // The alert notice is added unless this property is set to false, since true is the default.
    if (channel.getBooleanProperty("alert.name.security.disabled-account.enabled", true)) {
      msgConf += "<p>" + glp("ui.adm.mbr-list.disable.msg.alert", HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(mbr.getFullName())));
    }
    addItemWithConfirm(sb, active, subIcon, ttl, href, msgConf);
    
    return active ? 1 : 2;
  }
  
  protected int addPasswordMenu(StringBuffer sb, Member mbr) {
    // Left out for LDAP accounts and for non-accounts. The title and confirmation then depend on
    // whether the account is disabled, and a disabled account gets the enable-and-send wording.
    if (!checkAdminAccess(mbr, true, true) || mbr.isLdapAccount() || !mbr.isAccount()) {
      return 0;
    }
    boolean active = true;
    String subIcon = "sign";
    String href    = "admin/mail/adminMailPassword.jsp?opChangePassword=true&amp;mbrId=" + mbr.getId();
    
    String ttl;
    String msgConf;
    if (mbr.isDisabled()) {
      ttl     = glp("msg.mail-password.enable-and-send-activation");
      msgConf = glp("msg.mail-password.enable-and-send-activation.confirm");
    } else {
      ttl     = glp("msg.mail-password.send-activation");
      msgConf = glp("msg.mail-password.send-activation.confirm");
    }

    addItemWithConfirm(sb, active, subIcon, ttl, href, msgConf);
    
    return active ? 1 : 2;
  }
  
  protected int addLdapSyncMenu(StringBuffer sb, Member mbr) {
    // Needs LDAP to be enabled globally and the member to be flagged for LDAP sync.
    if (!checkAdminAccess(mbr, true, true) || !LdapManager.getInstance().isLdapEnabled()) {
      return 0;
    }
    if (!mbr.getLdapSync()) {
      return 0;
    }
    
    boolean active = true;
    String subIcon = "refresh";
    String href    = "admin/syncLdap.jsp?opSyncOne=true&amp;id=" + mbr.getId();
    String ttl     = "ui.adm.mbr-list.btn.sync";
    String msgConf = glp("msg.js.confirm");
    
    addItemWithConfirm(sb, active, subIcon, ttl, href, msgConf);

    return active ? 1 : 2;
  }
  
  protected int addLdapDetachMenu(StringBuffer sb, Member mbr) {
    // Unlike sync, this passes false for the web-space flag, so the admin-ws/member-edit right
    // alone does not allow detaching.
    if (!checkAdminAccess(mbr, true, false) || !LdapManager.getInstance().isLdapEnabled()) {
      return 0;
    }
    if (!mbr.isLdapAccount()) {
      return 0;
    }
    
    boolean active = true;
    String subIcon = "unlink";
    String href    = "admin/editMember.jsp?opDetachFromLDAP=true&amp;id=" + mbr.getId();
    String ttl     = "ui.adm.mbr-list.btn.detach";
    String msgConf = glp("ui.adm.mbr-list.btn.detach.msg", HttpUtil.encodeForHTML(mbr.getFullName()));
    
    addItemWithConfirm(sb, active, subIcon, ttl, href, msgConf);

    return active ? 1 : 2;
    
  }
  
  protected int addAuthenticateMenu(StringBuffer sb, Member mbr) {
    if (!isAdmin || !mbr.isAccount()) {
      return 0;
    }
    
    // isAdmin is already true at this point, so active rests on whether the logged member may
    // delegate to this one. A refusal still shows the item, inactive, with a result of 2.
    boolean active = isAdmin && DelegationAuthenticationHandler.getInstance().canDelegateTo(loggedMember, mbr, null);
    String subIcon = "login";
    String ttl     = "ui.adm.mbr-list.login.hlp";
    String msgConf = glp("ui.adm.mbr-list.login.msg", HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(mbr.getFullName())));
    
    if (channel.getBooleanProperty("alert.name.security.auth-delegation.enabled", true)) {
      msgConf += "<p>" + glp("ui.adm.mbr-list.mbr-alerted", HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(mbr.getFullName())));
    }

    addItemWithConfirm(sb, active, subIcon, ttl, DelegationAuthenticationHandler.getSuLink(mbr), msgConf);

    return active ? 1 : 2;
  }
  
  protected int addAlertMenu(StringBuffer sb, Member mbr) {
    if (!mbr.isAccount()) {
      return 0;
    }

    // A right on either user admin area is enough to show the item; having neither hides it.
    boolean isAdminUsers = checkAccess("admin/users/");
    boolean isWSUsers = checkAccess("admin-ws/users/");
    
    if (!isAdminUsers && !isWSUsers) {
      return 0;
    }
    
    boolean active = true;
    String subIcon = "email-error";
    String openingMode = "modal";
    String href = "jcore/alert/sendAlert.jsp?members=" + mbr.getId();
    String ttl = "alert.send-alert.lbl.title";
    
    addItem(sb, active, subIcon, ttl, href, openingMode);
    return active ? 1 : 2;
  }
  
  protected int addConvertToMemberMenu(StringBuffer sb, Member mbr) {
    // Only DBMember instances can be converted, and the result is always 1 whatever active holds.
    if (!checkAdminAccess(mbr, false, true) || !(mbr instanceof DBMember)) {
      return 0;
    }
    
    boolean active =  true;
    String subIcon = "db-to-store";
    String ttl = "ui.adm.mbr-list.convert-to-mbr";
    String href = "admin/editMember.jsp?opConvertToMember=true&amp;id=" + mbr.getId();
    String msgConf = glp("ui.adm.mbr-list.convert-to-mbr.msg", HttpUtil.encodeForHTML(mbr.getFullName()));
    
    addItemWithConfirm(sb, active, subIcon, ttl, href, msgConf);
    
    return 1;
  }
  
  protected int addMemberInfo(StringBuffer sb, Member mbr) {
    startInfoSection(sb, "ui.com.lbl.metadata", "info");
    
    // The date-only format is used for the sync, creation and modification dates. The date-time
    // format is used for last login and indexing.
    DateTimeFormatter dFormat = channel.getDateFormatter(userLang);
    DateTimeFormatter dtFormat = channel.getDateTimeFormatter(userLang);

    if (Util.notEmpty(mbr.getOrganization())) {
      addInfo(sb, "ui.adm.mbr-edit.lbl.organization", mbr.getOrganization());
    }
    if (Util.notEmpty(mbr.getDepartment())) {
      addInfo(sb, "ui.adm.mbr-edit.lbl.department", mbr.getDepartment());
    }
    if (Util.notEmpty(mbr.getJobTitle())) {
      addInfo(sb, "ui.adm.mbr-edit.lbl.job", mbr.getJobTitle());
    }
    // The email is shown only for accounts, and then to admins, or to anyone when the member makes
    // it visible.
    if ((mbr.isAccount() && (isAdmin || mbr.isEmailVisible()))) {
      addInfo(sb, "ui.com.lbl.email", mbr.getEmail());
    }
    
    // Phone numbers are not listed for DBMember instances.
    if (!(mbr instanceof DBMember)) {
      addInfo(sb, "ui.adm.mbr-edit.lbl.phone", mbr.getPhone());
      addInfo(sb, "ui.adm.mbr-edit.lbl.mobile", mbr.getMobile());
    }

    if (mbr.isAccount() && isAdmin) {
      addInfo(sb, "ui.com.lbl.login", mbr.getLogin());
    }

    if(mbr.isLdapAccount()) {
      addItemSeparator(sb);
      addInfo(sb, "ui.com.lbl.ldap-sync", dFormat.format(DateUtil.getZonedDateTime(mbr.getLastLdapSynchro(), userZoneId)));
    }
    
    addItemSeparator(sb);
    addInfo(sb, "ui.com.lbl.cdate-long", dFormat.format(DateUtil.getZonedDateTime(mbr.getCdate(), userZoneId)));
    addInfo(sb, "ui.com.lbl.mdate-long", dFormat.format(DateUtil.getZonedDateTime(mbr.getMdate(), userZoneId)));
    
    if(mbr.isAccount()) {
      Date lDate = mbr.getLastLoginDate();
      // A missing date is shown as an empty value rather than leaving the line out.
      addInfo(sb, "ui.adm.mbr-edit.last-login-date", lDate != null ? dtFormat.format(DateUtil.getZonedDateTime(lDate, userZoneId)) : "");
    }
    Date iDate = mbr.getIndexingDate();
    addInfo(sb, "ui.com.lbl.idxdate", iDate != null ? dtFormat.format(DateUtil.getZonedDateTime(iDate, userZoneId)) : "");

    addItemSeparator(sb);
    addInfo(sb, "ui.com.lbl.id", mbr.getId());
    
    endInfoSection(sb);
    
    return 1;
  }
  
  protected int addThumbnail(StringBuffer sb, Member mbr) {
    if (!mbr.hasPhoto()) {
      return 0;
    }
    // A LARGE thumbnail is made from the photo file under the channel's real path. A null result
    // leaves the item out.
    File thumbnail = ThumbnailTag.createThumbnail(null, new File(channel.getRealPath(mbr.getPhoto())), null, null, PhotoSize.LARGE.getWidth(), PhotoSize.LARGE.getHeight());
    if (thumbnail == null) {
      return 0;
    }
    sb.append("<li class='icon' style='overflow: visible; height: auto;'>")
      .append("<img class='thumbnail' src='" + channel.getRelativePath(thumbnail) + "' />")
      .append("</li>");

    return 1;
  }

  private boolean checkAdminAccess(Member data, boolean memberReq, boolean wsReq) {
    // Checks run from broadest to narrowest and stop at the first grant. Example: a non-admin
    // whose only right is admin/users/dbmember passes for a DBMember when memberReq is true, and
    // fails when memberReq is false or for any other member type.
    if (isAdmin) {
      return true;
    }
    // The member is passed in the access context under the name data for each path check below.
    Map mapCtx = AccessControlUtil.getContext(null, "data", data);
    if (checkAccess("admin/users/member", mapCtx)) {
      return true;
    }
    if (memberReq && checkAccess("admin/users/dbmember", mapCtx) && data instanceof DBMember) {
      return true;
    }
    if (wsReq && checkAccess("admin-ws/member-edit", mapCtx)) {
      return true;
    }
    return false;
  }
  
}
