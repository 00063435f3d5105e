package com.daldator.jcms.workspace;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.ui.IconManager;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.jsp.JspWriter;

/**
 * The {@code TreeHelper} holds static helper methods to print
 * dynamic jsp tree like the workspaces one.
 *
 * <strong>The node printing methods need the WSTreeMemo built by
 * printWorkspacesTree</strong>
 */
public class TreeHelper {

  // ------------------------------------------------------------------
  // PUBLIC FIELDS
  // ------------------------------------------------------------------

  /** Key used to store the tree memo to AjaxRequest */
  public static String    AJAXATTRIBUTEKEY_WSTREEMEMO = "AJAXATTRIBUTEKEY_WSTREEMEMO";
  public static final String REVISION                 = "$Revision: 119523 $";

  // ------------------------------------------------------------------
  // MEMO CLASS
  // ------------------------------------------------------------------

  /**
   * Parameters shared by all the nodes of one workspace tree rendering.
   */
  public static class WSTreeMemo {
    private boolean showGroups = false;

    private String groupParamName;
    private Group selectedGrp;
    private Set<String> openTreeGroupSet;

    private Workspace selectedWorkspace;

    private String userLang;

    private Member member;

    /**
     * Only TreeHelper creates memos, in printWorkspacesTree. The setters return this so the memo
     * is built in one chained expression.
     */
    private WSTreeMemo() {
    }

    public WSTreeMemo setShowGroups(boolean showGroups) {
      this.showGroups = showGroups;
      return this;
    }

    public WSTreeMemo setGroupParamName(String groupParamName) {
      this.groupParamName = groupParamName;
      return this;
    }

    public WSTreeMemo setSelectedGrp(Group selectedGrp) {
      this.selectedGrp = selectedGrp;
      return this;
    }

    public WSTreeMemo setOpenTreeGroupSet(Set<String> openTreeGroupSet) {
      this.openTreeGroupSet = openTreeGroupSet;
      return this;
    }

    public WSTreeMemo setSelectedWorkspace(Workspace selectedWorkspace) {
      this.selectedWorkspace = selectedWorkspace;
      return this;
    }

    public WSTreeMemo setUserLang(String userLang) {
      this.userLang = userLang;
      return this;
    }

    public WSTreeMemo setMember(Member member) {
      this.member = member;
      return this;
    }

    public boolean isShowGroups() {
      return showGroups;
    }

    public String getGroupParamName() {
      return groupParamName;
    }

    public Group getSelectedGrp() {
      return selectedGrp;
    }

    public Set<String> getOpenTreeGroupSet() {
      return openTreeGroupSet;
    }

    public Workspace getSelectedWorkspace() {
      return selectedWorkspace;
    }

    public String getUserLang() {
      return userLang;
    }

    public Member getMember() {
      return member;
    }

  }

  // ------------------------------------------------------------------
  // PRIVATE FIELDS
  // ------------------------------------------------------------------

  private static final String CLASS_FOR_OPEN_NODES = "classForOpenNodes";

  // ------------------------------------------------------------------
  // PUBLIC METHOD
  // ------------------------------------------------------------------

  /**
   * Method to print the workspace tree on the given writer.
   *
   *
   * @param parent::
   *          the parent workspace which the workspace tree will be rooted on or
   *          null to start at the root
   * @param showGroups:
   *          true if the groups must be shown under workspace
   * @param groupParamName:
   *          the name of the params to consider for group param
   * @param out:
   *          the print writer of the jsp file
   * @param lang::
   *          the language in which to display the workspace names of given
   *          workspace list
   * @param jcmsContext::
   *          the jcmsContext in order the get params and define ajax
   *          attribute
   * @param currentMember::
   *          the current logged member to check privileges
   * @throws IOException
   */
  public static void printWorkspacesTree(Workspace parent,
                                         boolean showGroups,
                                         String groupParamName,
                                         JspWriter out,
                                         String lang,
                                         JcmsJspContext jcmsContext,
                                         Member currentMember) throws IOException {

    // ---------------------------------------------------------------------------------
    // Get params :
    // - selected group
    // - selected workspace (the one with the parent_id param or the parent
    // workspace)
    // ---------------------------------------------------------------------------------
    Group selectedGroup = Channel.getChannel()
                                 .getGroup(jcmsContext.getRequest()
                                                      .getParameter(groupParamName));

    // ------------------------------------------------------------------------
    // Print the dynamic workspaces tree
    // ------------------------------------------------------------------------
    out.println("<div id='wshierarchy' class='wsnode'>");

    // ------------------------------------------------------------------------
    // Get special param classForOpenNodes which can contains a list of class
    // name
    // separated by spaces which defines node to be opened at the beginning
    // ------------------------------------------------------------------------
    String classForOpenNodes = Util.getString(jcmsContext.getRequest()
                                                         .getParameter(CLASS_FOR_OPEN_NODES),
                                              "");
    // This hidden div carries the space-separated class names of nodes to open, such as
    // "openGlobalGroups". The value comes from the request, hence the attribute encoding.
    out.println("<div id='hiddenDivForOpenNodes' "
                + (Util.notEmpty(classForOpenNodes) ? "class='"
                                                      + HttpUtil.encodeForHTMLAttribute(classForOpenNodes)
                                                      + "'"
                                                    : "")
                + "></div>");

    Set<Workspace> wspaces;

    // Single parent workspace.
    if (Util.notEmpty(parent)) {
      // A single-element set, so the loop below prints only the parent's subtree.
      wspaces = new TreeSet<>();
      wspaces.add(parent);
    }
    // Take all root workspaces.
    else {
      // Root workspaces visible to currentMember, in the order given by the comparator for the
      // user's language.
      wspaces = Workspace.getRootWorkspaces(Workspace.getOrderComparator(lang), currentMember);
    }

    Set<String> openTreeGroupSet = new HashSet<>();

    // Get the selected workspace
    Workspace selectedWSpace = Channel.getChannel()
                                      .getWorkspace(jcmsContext.getRequest()
                                                               .getParameter(Workspace.PARENT_WORKSPACE_PARAMNAME));

    // If null and previously define use
    // the defined parent workspace
    if (selectedWSpace == null && parent != null) {
      // Without a selected workspace in the request, the given parent counts as selected, so its
      // node opens.
      selectedWSpace = parent;
    }

    // --------------------------------------------------------
    // Create the memo object used by the ajax tree
    // Instanciate the memo and store it in jcms context ajax
    // --------------------------------------------------------
    WSTreeMemo memo = new WSTreeMemo().setGroupParamName(groupParamName)
                                      .setOpenTreeGroupSet(openTreeGroupSet)
                                      .setSelectedGrp(selectedGroup)
                                      .setShowGroups(showGroups)
                                      .setSelectedWorkspace(selectedWSpace)
                                      .setUserLang(lang)
                                      .setMember(currentMember);

    // The node printing methods need this memo. It is stored under this key so later ajax node
    // requests can find it.
    jcmsContext.setAjaxRequestAttribute(AJAXATTRIBUTEKEY_WSTREEMEMO, memo);


    out.println("<div class='wscontent'>");
    if (showGroups) {
      // The global group set starts open only when classForOpenNodes contains "openGlobalGroups".
      // This is a substring test, not the exact token match used for workspace nodes.
      out.println("<div id='globalgroupset' class='wsgroupset "
                    + (classForOpenNodes.contains("openGlobalGroups") ? "open" : "") + "'>");
      // Clicking toggles the section and records its state as a class on the hidden div.
      out.println("<div id='globalgroupset_title' class='separator' "
                    + "onclick='$(parentNode).toggleClassName(\"open\");"
                    + "$(\"hiddenDivForOpenNodes\").toggleClassName(\"openGlobalGroups\");' >");
      out.println("<img src='s.gif' class='toggle' />");
      out.println(JcmsUtil.glp(lang, "ui.adm.grp-list.lbl.grpglobal"));
      out.println("</div>");

      // Global groups
      out.println("<ul class='tree-panel list-item'>");
      // Global groups are printed with a null workspace, so printGroup marks every one of them
      // that belongs to a workspace as external.
      printWSGroupsList(null, Group.getRootGroupSet(null), memo, jcmsContext, out);

      out.println("</ul>");
      out.println("</div>");
    }
    // Print all workspaces
    if (Util.notEmpty(wspaces)) {

      if (showGroups) {
        out.println("<div id='allwsgroupset' class='wsgroupset open'>");
        out.println("<div id='allwsgroupset_title' class='separator' onclick='$(parentNode).toggleClassName(\"open\");' >");
        out.println("<img src='s.gif' class='toggle' />");
        out.println(JcmsUtil.glp(lang, "ui.adm.grp-list.lbl.grplocal"));
        out.println("</div>");
      }

      out.print("<ul class='wstree tree-panel list-item'>");

      for (Workspace ws : wspaces) {
        printWSNode(ws, memo, jcmsContext, out);
      }
      out.println("</ul>");
      if (showGroups) {
        out.println("</div>");
      }
    }

    // Closes wscontent, then wshierarchy.
    out.println("</div>");
    out.println("</div>");
  }

  /**
   * This private method print a workspace node in the tree with all its
   * children. It is used to render the workspace tree.
   *
   * @param wspace:
   *          the workspace to print
   * @param memo:
   *          the WSTreeMemo object used by the ajax tree in order to know for
   *          full tree parameters
   * @param jcmsContext:
   *          the jcmsContext used to get the logged member and the request
   * @param out:
   *          the JspWriter used to write the workspace tree
   */
  private static void printWSNode(Workspace wspace,
                                  WSTreeMemo memo,
                                  JcmsJspContext jcmsContext,
                                  JspWriter out) throws IOException {

    // An empty workspace prints nothing, not even its li.
    if (Util.isEmpty(wspace)) {
      return;
    }

    // -----------------------------------------------------------------
    // Define if the tree open this ws node
    // Check the id of the parent workspace and the selected groups ws
    // -----------------------------------------------------------------
    boolean open = false;
    Workspace selectedWSpace = memo.getSelectedWorkspace();

    // A node is open when the selected workspace is this one or one of its descendants, so the
    // whole path down to the selection is expanded.
    if (Util.notEmpty(selectedWSpace)) {
      // If the gotten workspace id is in the descendant of wspace or is wspace,
      // then this workspace has to be opened
      Set<Workspace> allSubWS = wspace.getAllSubWorkspaces();
      open = selectedWSpace.equals(wspace)
             || (Util.notEmpty(allSubWS) && allSubWS.contains(selectedWSpace));

    }
    // Check the selected group
    if (!open && Util.notEmpty(memo.getSelectedGrp())) {
      Group selectedGrp = memo.getSelectedGrp();

      Workspace selectedGrpWS = selectedGrp.getWorkspace();

      if (selectedGrpWS != null) {
        // If the gotten workspace id is in the descendant of wspace or is
        // wspace,
        // then this workspace has to be opened

        Set<Workspace> allSubWS = wspace.getAllSubWorkspaces();
        open = selectedGrpWS.equals(wspace)
               || (Util.notEmpty(allSubWS) && allSubWS.contains(selectedGrpWS));

      }
    }

    // ------------------------------------------------------------------------
    // Get special param classForOpenNodes which can contains a list of class
    // name separated by
    // spaces which defines node to be opened at the beginning
    // ------------------------------------------------------------------------
    String classForOpenNodes = Util.getString(jcmsContext.getRequest()
                                                         .getParameter(CLASS_FOR_OPEN_NODES),
                                              "");

    // check if wspace has to be opened for this refresh
    if (!open && Util.notEmpty(classForOpenNodes)) {
      // Splits on single whitespace characters. A token must equal "openWSNode" followed by the id
      // exactly: id X matches only "openWSNodeX". Empty tokens from double spaces never match.
      String[] classForOpens = classForOpenNodes.split("\\s");
      String openWSNode = "openWSNode" + wspace.getId();
      for (int i = 0; i < classForOpens.length; i++) {
        if (openWSNode.equals(classForOpens[i])) {
          open = true;
        }
      }
    }

    // print
    out.println("<li class='wsnode'>");
    // Print the ws node content
    printWSNodeContent(wspace, memo, jcmsContext, out, open);

    // The li is closed after the content, so children printed by printWSNodeContent are nested
    // inside it.
    out.println("</li>");

    if (memo.isShowGroups()) {
      // The global group is opened by default.
      // All the other groupset is collapsed by default
      if (Util.isEmpty(memo.getOpenTreeGroupSet())) {
        // Only the first node printed adds this entry, since afterwards the set is no longer
        // empty.
        memo.getOpenTreeGroupSet().add("treegroup_global");
      }
    }
  }

  /**
   * This public method print a workspace node content in the tree with all its
   * children. It is used to render the workspace tree.
   *
   * @param wspace:
   *          the workspace to print
   * @param memo:
   *          the WSTreeMemo object used by the ajax tree in order to know for
   *          full tree parameters
   * @param jcmsContext:
   *          the jcmsContext used to get the logged member and the request
   * @param out:
   *          the JspWriter used to write the workspace tree
   * @param open:
   *          define if the node is open or close
   */
  public static void printWSNodeContent(Workspace wspace,
                                        WSTreeMemo memo,
                                        JcmsJspContext jcmsContext,
                                        JspWriter out,
                                        boolean open) throws IOException {

    if (Util.isEmpty(wspace)) {
      return;
    }

    String wspaceId = wspace.getId();

    // Prepare children using TreeSet for sorting
    TreeSet<Workspace> childWSSet = new TreeSet<>(Workspace.getOrderComparator(memo.getUserLang()));

    // Sub-workspaces are filtered by the logged member from the context, whereas root workspaces
    // use the member passed to printWorkspacesTree.
    childWSSet.addAll(wspace.getSubWorkspaces(jcmsContext.getLoggedMember()));

    // Root groups are fetched even when groups are hidden, but they only count as children when
    // shown. With groups hidden, a workspace that has only groups is a leaf.
    Set<Group> childGrpSet = Group.getRootGroupSet(wspace);

    // --------------------------------------------------------------------
    // The node has children if it has sub workspaces or, when groups are
    // shown, root groups
    // --------------------------------------------------------------------
    boolean hasChildren = Util.notEmpty(childWSSet)
                          || (memo.isShowGroups() && Util.notEmpty(childGrpSet));

    boolean selected = Util.notEmpty(memo.getSelectedWorkspace()) // 1. The
                                                                  // workspace
                                                                  // mustn't be
                                                                  // null
                       && wspace.equals(memo.getSelectedWorkspace()); // 2. The
                                                                      // workspace
                                                                      // must
                                                                      // be
                                                                      // equals
                                                                      // to the
                                                                      // selected
                                                                      // on

    // ---------------------------------------------------------------
    // Printing
    // ---------------------------------------------------------------
    out.println("<div class='ajax-refresh-div " + (hasChildren ? "" : " leaf")
                  + (selected ? " selectedWorkspace" : "") + "'>");

    // ---------------------------------------------------------------
    // Print the workspace title with a A-link
    // ---------------------------------------------------------------

    out.println("<span class='wstitle' title='"
                  + HttpUtil.encodeForHTMLAttribute(wspace.getTitle(memo.getUserLang()), true)
                  + "'>");

    // toggle show/hide
    if (hasChildren) {
      // The link asks for the opposite state: open=false on an open node, open=true on a closed
      // one.
      out.println("<a class=\"ajax-refresh treegroupnodeaction\" href=\"work/workspace/ajaxWsNode.jsp?wsnode="
                  + wspaceId + "&amp;open=" + (open ? "false" : "true") + "\" "
                  + "onclick=\"return JCMS.treews.TreeHelper.toggleWSDiv('" + wspace.getId() + "');\" >");

      out.println("<img class='clickable treegroupnode' src='images/daldator/icons/"
                  + (open ? "minus" : "plus") + ".gif' alt='' style='vertical-align:middle;' />");
      out.println("</a>");
    } else {
      out.println("<img src='s.gif' alt='' style='width: 9px;' />");
    }

    // print the workspace icon with its url
    out.println(IconManager.getInstance().getHtmlIcon(wspace.getIcon()));

    // Clicking the selected workspace sets the parameter to empty, which deselects it; any other
    // title selects its workspace. The label is cut to 30 characters, while the full title stays
    // in the span's title attribute.
    out.println("<a href=\""
                  + ServletUtil.getUrlWithUpdatedParams(jcmsContext.getRequest(),
                                                        new String[] {Workspace.PARENT_WORKSPACE_PARAMNAME},
                                                        new String[] { (selected ? "" : wspace.getId()) },
                                                        CLASS_FOR_OPEN_NODES)
                  + "\" " + (selected ? "class='highlight'" : "") + " "
                  + "onclick='return JCMS.treews.TreeHelper.addClassOpenGroup(this);' >"
                  // Truncate long labels
                  + HttpUtil.encodeForHTML(Util.truncate(wspace.getTitle(memo.getUserLang()), 30, "..."))
                  + "</a>");
    out.println("</span>");

    // ----------------------------------------------------------------
    // If open is true, print the workspace children
    // ----------------------------------------------------------------
    if (open) {
      out.println("<div class='wscontent'>");
      // First print the children group if flag is on
      // And if here are some groups in the ws
      if (memo.isShowGroups() && Util.notEmpty(childGrpSet)) {
        out.println("<div class='wsgroupset open'>");
        // Show children
        out.println("<ul>");

        printWSGroupsList(wspace, childGrpSet, memo, jcmsContext, out);

        out.println("</ul>");
        out.println("</div>");
      }
      // hasChildren can be true from groups alone, in which case this list is empty.
      if (hasChildren) {
        out.println("<ul class='wstree'>");

        // Show children
        for (Workspace sub : childWSSet) {
          // Recurses through printWSNode, so the depth follows the open path only.
          printWSNode(sub, memo, jcmsContext, out);
        }

        out.println("</ul>");
      }
      out.println("</div>");
    }

    out.println("</div>");

  }

  // ------------------------------------------------------------------
  // PRIVATE METHOD
  // ------------------------------------------------------------------

  /**
   * This internal private recursive method print a list of group in a tree
   * rooted on given ws and continue to print ws groups underlying this set.
   *
   * @param ws:
   *          the current workspace to print the list
   * @param groups:
   *          the set of group to print
   * @param memo:
   *          the WSTreeMemo object which contains all necessary informations
   *          about the tree generation
   * @param jcmsContext:
   *          the jcms context which can be used to get logged member and
   *          request parameters
   * @param out:
   *          the writer where to write the group list
   */
  private static void printWSGroupsList(Workspace ws,
                                        Set<Group> groups,
                                        WSTreeMemo memo,
                                        JcmsJspContext jcmsContext,
                                        JspWriter out) throws IOException {

    for (Group g : groups) {
      // Print the group
      printGroup(ws, g, memo, jcmsContext, out);
    }

  }

  private static void printGroup(Workspace ws,
                                 Group g,
                                 WSTreeMemo memo,
                                 JcmsJspContext jcmsContext,
                                 JspWriter out) throws IOException {

    // If the group can't be read, print nothing.
    if (!g.canBeReadBy(memo.getMember())) {
      return;
    }

    boolean isTransversal = g.hasMultipleParent();

    // This is an identity comparison: only the same instance as memo.selectedGrp is highlighted.
    boolean shouldBeHighlighted = memo.selectedGrp == g;
    boolean shouldBeDescendant = !shouldBeHighlighted
                                 && memo.selectedGrp != null
                                 && g.isAncestor(memo.selectedGrp);
    // Also an identity test. Children are printed with the same ws, so a child belonging to
    // another workspace is marked external.
    boolean isExternal = (g.getWorkspace() != ws);

    out.println("<li>");

    out.println(g.getIcon(memo.userLang, true));
    // Compared with the raw request parameter. Clicking the current group removes the group
    // parameter and classForOpenNodes, which deselects it; any other group becomes selected.
    if (!g.getId().equals(jcmsContext.getRequest().getParameter(memo.groupParamName))) {
      out.print(" <a href='"
                + ServletUtil.getUrlWithUpdatedParams(jcmsContext.getRequest(),
                                                      new String[] {memo.groupParamName},
                                                      new String[] {g.getId()},
                                                      CLASS_FOR_OPEN_NODES)
                + "' " + "onclick='return JCMS.treews.TreeHelper.addClassOpenGroup(this);' >");
    } else {
      out.print(" <a href='"
                + ServletUtil.getUrlWithRemovedParams(jcmsContext.getRequest(),
                                                      new String[] {memo.groupParamName,
                                                                    CLASS_FOR_OPEN_NODES},
                                                      true)
                + "' " + "onclick='return JCMS.treews.TreeHelper.addClassOpenGroup(this);' >");
    }
    // Each class is appended with a trailing space, and the span is printed only if at least one
    // class applies.
    StringBuilder classBuilder = new StringBuilder(1024);
    if (isTransversal) {
      classBuilder.append("transversal ");
    }
    if (isExternal) {
      classBuilder.append("external ");
    }
    if (shouldBeHighlighted) {
      classBuilder.append("highlight selectedGrp ");
    }
    if (shouldBeDescendant) {
      classBuilder.append("descendant ");
    }
    if (classBuilder.length() > 0) {
      out.print("<span class='" + classBuilder + "'>");
    }
    // Truncate long labels
    out.print(HttpUtil.encodeForHTML(Util.truncate(g.getName(memo.userLang), 30, "...")));
    if (classBuilder.length() > 0) {
      out.print("</span>");
    }
    out.println("</a>");

    // If this group is selected or if one of its descendants is selected : it is open by
    // default, otherwise it is closed.
    String style = "";
    // Child lists are hidden only when some group is selected and this group is neither selected,
    // nor marked descendant, nor has the selection among its descendants. With no selected group,
    // everything is shown.
    if (!shouldBeHighlighted && !shouldBeDescendant) {
      if (memo.selectedGrp != null && !g.getDescendantSet().contains(memo.selectedGrp)) {
        style = " style='display: none'";
      }
    }
    // Each child gets its own ul carrying the same style.
    for (Group sub : g.getChildrenSet()) {
      out.println("<ul" + style + ">");
      printGroup(ws, sub, memo, jcmsContext, out);
      out.println("</ul>");
    }

    out.println("</li>");
  }
}
