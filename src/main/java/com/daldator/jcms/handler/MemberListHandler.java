package com.daldator.jcms.handler;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.taglib.TooltipTag;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Handler that adds a member to a group or removes it from one, and builds the CSV export and
 * import URLs and file names for member lists.
 */
public class MemberListHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 135673 $";

  private static final Logger LOGGER = Logger.getLogger(MemberListHandler.class);

  protected static final String EXPORT_CSV_MEMBER_JSP = "admin/exportCSVMember.jsp";

  protected static final String EXPORT_CSV_DBMEMBER_JSP = "admin/exportCSVDBMember.jsp";

  protected static final String IMPORT_CSV_MEMBER_JSP = "admin/import/importCSVMember.jsp";

  private static final String EXPORT_CSV_DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss";

  protected Member insertMember = null;

  protected Member removeMember = null;

  protected Group selectedGroup = null;

  protected Set<Member> selectedMemberSet = new TreeSet<Member>();

  protected boolean op = false;

  protected boolean opInsertMember = false;

  protected boolean opRemoveMember = false;

  private AbstractMemberQueryHandler<? extends Member> memberQueryHandler;

  @Override
  public boolean processAction() throws IOException {

    //---------------------------------------------------------- //
    //--- Global security checks -------------------------------- //
    //---------------------------------------------------------- //

    // Addition and remove rights to groups disabled
    if (!channel.getBooleanProperty("member.rights.allow-insert-remove", true)) {
      // When member.rights.allow-insert-remove is false, no insert or remove is processed, and the
      // CSRF check is not reached.
      return false;
    }

    // op is only set by setInsertMember or setRemoveMember.
    if (!op) {
      return false;
    }
    if (!checkCSRF()) {
      // The warning names opInsertMember whenever that flag is set, otherwise opRemoveMember.
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("msg.security.csrf", opInsertMember ? "opInsertMember" : "opRemoveMember", ServletUtil.getRequestId(request))));
      return false;
    }

    //---------------------------------------------------------- //
    //--- Perform action ---------------------------------------- //
    //---------------------------------------------------------- //

    if (validateInsertMember()) {
      return performInsertMember();
    }

    // Insert is tried first; when it validates, a remove sent in the same request is ignored.
    if (validateRemoveMember()) {
      return performRemoveMember();
    }

    //------------------------------------------------------------ //
    // Unknown operation nothing to do return to default page
    //------------------------------------------------------------ //
    sendRedirect(
        ServletUtil.getAbsUrlWithRemovedParams(
            request,
            new String[] {
                "opInsertMember",
                "opRemoveMember",
                "insertMember",
                "removeMember",
                "csrftoken"
            }
        )
    );
    // The redirect above strips the operation parameters and csrftoken, so the redirected URL
    // carries no operation parameters.
    return true;
  }

  // ---------------------------------------------------------- //
  // --- opInsertMember operation methods -------------------- //
  // ---------------------------------------------------------- //

  public boolean validateInsertMember() {
    if (!opInsertMember) {
      return false;
    }
    if (insertMember == null) {
      return false;
    }
    if (selectedGroup == null) {
      return false;
    }
    ControllerStatus status = Member.checkMemberGroupModification(getLoggedMember(), selectedGroup, insertMember, true);
    if (status.hasFailed()) {
      addMsgSession(new JcmsMessage(JcmsMessage.Level.WARN, status.getMessage(userLang)));
      return false;
    }
    return true;
  }

  public boolean performInsertMember() throws IOException {
    @SuppressWarnings("unchecked")
    List<Group> groups = Util.getArrayList(insertMember.getDeclaredGroups());
    // remove() succeeds when the group is already declared. That discards the local list and saves
    // nothing, so inserting an existing member changes nothing.
    if (!groups.remove(selectedGroup)) {
      groups.add(selectedGroup);
      Member updateInstance = (Member) insertMember.getUpdateInstance();
      updateInstance.setDeclaredGroups(groups.toArray(new Group[0]));
      updateInstance.performUpdate(loggedMember);
    }
    sendRedirect(
        ServletUtil.getAbsUrlWithRemovedParams(
            request,
            new String[] {
                "opInsertMember",
                "insertMember"
            }
        )
    );
    return true;
  }

  // ---------------------------------------------------------- //
  // --- opRemoveMember operation methods -------------------- //
  // ---------------------------------------------------------- //

  public boolean validateRemoveMember() {
    if (!opRemoveMember) {
      return false;
    }
    if (removeMember == null) {
      return false;
    }
    if (selectedGroup == null) {
      return false;
    }
    ControllerStatus status = com.daldator.jcms.Member.checkMemberGroupModification(getLoggedMember(), selectedGroup, removeMember, true);
    if (status.hasFailed()) {
      addMsgSession(new JcmsMessage(JcmsMessage.Level.WARN, status.getMessage(userLang)));
      return false;
    }
    return true;

  }

  public boolean performRemoveMember() throws IOException {
    @SuppressWarnings("unchecked")
    List<Group> groups = Util.getArrayList(removeMember.getDeclaredGroups());
    // Only declared groups are edited, so nothing is saved unless the group was declared on the
    // member.
    if (groups.remove(selectedGroup)) {
      Member updateInstance = (Member) removeMember.getUpdateInstance();
      updateInstance.setDeclaredGroups(groups.toArray(new Group[0]));
      updateInstance.performUpdate(loggedMember);
    }
    sendRedirect(
        ServletUtil.getAbsUrlWithRemovedParams(
            request,
            new String[] {
                "opRemoveMember",
                "removeMember"
            }
        )
    );
    return true;

  }


  // ---------------------------------------------------------- //
  // --- Setter Getter --------------------------------------- //
  // ---------------------------------------------------------- //

  public void setInsertMember(String mid) {
    // Marks the request as an insert even for an unknown id; validateInsertMember then rejects the
    // null member.
    insertMember = channel.getMember(mid);
    op = true;
    opInsertMember = true;
  }

  public void setRemoveMember(String mid) {
    removeMember = channel.getMember(mid);
    op = true;
    opRemoveMember = true;
  }

  public void setGid(String gid) {
    selectedGroup = channel.getGroup(gid);
  }

  public Group getAvailableSelectedGroup() {
    return selectedGroup;
  }

  public void setMembers(String ids) {
    // The TreeSet orders members by their natural ordering and drops duplicate ids.
    selectedMemberSet = new TreeSet<Member>(JcmsUtil.stringToDataList(ids, ",", Member.class));
  }

  public Set<Member> getSelectedMemberSet() {
    return selectedMemberSet;
  }

  public AbstractMemberQueryHandler<? extends Member> getMemberQueryHandler() {
    return memberQueryHandler;
  }

  public void setMemberQueryHandler(AbstractMemberQueryHandler<Member> memberQueryHandler) {
    this.memberQueryHandler = memberQueryHandler;
  }

  /**
   * Returns the CSV export URL as "{jsp-path}?{query-param}". Returns an empty String in the following
   * cases:
   * <ul>
   *  <li>if the current user is anonymous</li>
   *  <li>if it cannot export members</li>
   *  <li>(warn) if the handler requires a non null member query handler (the URL cannot be computed without it). See {@link #getMemberQueryHandler()}</li>
   * </ul>
   * @return the CSV export URL
   */
  public String getExportCsvUrl() {
    // The empty string means no link: anonymous user, no export right, or no query handler.
    if (isLogged() && loggedMember.canExportMembers(workspace, getAvailableSelectedGroup())) {

      if (memberQueryHandler == null) {
        LOGGER.warn("getExportCsvUrl: cannot compute URL. A MemberQueryHandler is required.");
        return "";
      }

      // Select the jsp page
      String url = EXPORT_CSV_MEMBER_JSP;
      // DBMemberQueryHandler has its own export page; every other handler uses the generic one.
      if (memberQueryHandler instanceof DBMemberQueryHandler) {
        url = EXPORT_CSV_DBMEMBER_JSP;
      }

      // Build the URL
      StringBuilder sb = new StringBuilder();
      sb.append(url);

      String qs = memberQueryHandler.getQueryString();
      // An empty query string gives the bare JSP path with no "?".
      if (Util.notEmpty(qs)) {
        sb.append(MessageFormat.format("?{0}", qs));
      }

      url = sb.toString();
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("getExportCsvUrl: return url: {0}", url));
      }

      return url;
    }
    // Anonymous user cannot export (no right)
    return "";
  }

  /**
   * Compute a "unique" file name to use to write the CSV export. The form of this filename is:
   * <pre>{@code [siteNameId]_[filename]_[yyyy-MM-dd_HH-mm-ss].csv}</pre>
   * Ensure also that the filename does not exceed the maximal length authorized.
   * @param filename the basis filename to use
   * @return the file name to use as the CSV file export file name
   */
  public static String getExportCsvFilename(String filename) {
    final String lPrefix = com.daldator.util.Util.buildID(channel.getName());
    final String lFilename = filename;
    // A new SimpleDateFormat is created per call because instances are not thread-safe. The name
    // only changes once per second.
    final String lRandomDate = new SimpleDateFormat(EXPORT_CSV_DATE_FORMAT).format(new Date());

    // Ensure the resulting filename do not exceed the length limit. The resulting filename should be reduced.
    String tmpPrefix = com.daldator.util.Util.truncate(lPrefix, 255 - EXPORT_CSV_DATE_FORMAT.length() - lFilename.length());

    // filename must be non-null because its length is read above. The prefix is cut to 255 minus
    // 19 (pattern length) minus the filename length. With "members" (7 chars) the prefix keeps at
    // most 229 chars.
    filename = MessageFormat.format("{0}_{1}_{2}.csv", tmpPrefix, lFilename, lRandomDate);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("getExportCsvFilename: return: {0}", filename));
    }
    return filename;
  }

  /**
   * Get URL to access JSP for importing members
   * @param group Selected group
   */
  public String getImportCsvUrl(Group group, boolean dbMembers) {
    String url = IMPORT_CSV_MEMBER_JSP;
    String delimiter = null;

    if (dbMembers) {
      // "&amp;" is the HTML-escaped ampersand, so the URL is meant to be written into HTML. For a
      // collaborative-space group with id g1 this gives
      // importCSVMember.jsp?dbMembers=true&amp;csGrpIds=g1&amp;gid=g1.
      delimiter = url.contains("?") ? "&amp;" : "?";
      url += MessageFormat.format("{0}{1}={2}", delimiter, "dbMembers", dbMembers ? "true" : "false");
    }
    if (group != null) {
      delimiter = url.contains("?") ? "&amp;" : "?";
      String grpParam = "";
      Workspace ws = group.getWorkspace();

      // A group with no workspace counts as a plain workspace group.
      if (ws != null && ws.isCollaborativeSpace()) {
        grpParam = "csGrpIds";
      } else {
        grpParam = "wsGrpIds";
      }

      url += MessageFormat.format("{0}{1}={2}", delimiter, grpParam, group.getId());

      // replace delimiter
      delimiter = url.contains("?") ? "&amp;" : "?";
      url += MessageFormat.format("{0}{1}={2}", delimiter, "gid", group.getId());
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("getImportCsvUrl: return: {0}", url));
    }

    return url;
  }

  /**
   * Builds the rights cell. With no explicit rights it shows the off marker ("&nbsp;" by default).
   * A work admin gets an optional "A, " and the label with a tooltip of administered workspaces.
   * Otherwise an admin gets "A" and anyone else the on marker ("X" by default).
   */
  public String getRights(Member m) {
    if (!m.hasExplicitRights()) {
      return channel.getProperty("list.boolean.off", "&nbsp;");
    } else if (m.isWorkAdmin()) {
      StringBuffer sb = new StringBuffer();
      if (m.isAdmin()) {
        sb.append("A, ");
      }
      sb.append(glp("ui.adm.mbr-list.lbl.wa"))
        .append(TooltipTag.getTooltipForText(JcmsUtil.join(m.getAdministratedWorkspaceSet(), ", ", userLang)));
      return sb.toString();
    } else if (m.isAdmin()) {
      return "A";
    } else {
      return channel.getProperty("list.boolean.on", "X");
    }
  }
}
