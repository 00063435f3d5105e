/*
 * Renders one or more PortalElement trees as nested ul and li HTML, written to the page in a
 * single print. doStartTag reads request attributes, picks the roots, and seeds expandSet from the
 * selected and highlighted sets. It then calls printRoots, which starts printBranch at level 0 for
 * each root. printBranch recurses through tree children, and for each node writes an icon, an
 * optional checkbox or radio widget, a title with an optional link, and an edit link, followed by
 * its child list. expandNode decides whether that child list is shown. After the write, clean
 * restores every attribute field to its default, so a later use of the same instance starts fresh.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * <p>
 * This tag is used to recursively traverse and print a tree of {@link PortalElement}
 */
public class PortletTreeTag extends TagSupport implements JcmsConstants {

  public static final String REVISION = "$Revision: 27753 $";

  private static final Logger logger = Logger.getLogger(PortletTreeTag.class);
  
  public static final String WIDGET_NONE = "none";

  public static final String WIDGET_CHECKBOXJS = "checkboxjs";

  public static final String EDIT = "images/daldator/icons/edit.gif";

  public static final Pattern PELINK_PATTERN;
  
  static {
    // The pattern is compiled once per class load; if compilation fails, the failure is logged and
    // PELINK_PATTERN stays null.
    Pattern pattern = null;
    try {
      PatternCompiler compiler = new Perl5Compiler();
      pattern = compiler.compile("(.*)(_PEID_)(.*)");
    } catch (MalformedPatternException e) {
      logger.warn("An exception occured while compiling perl5 pattern for PortletTreeTag", e);
    }
    PELINK_PATTERN = pattern;
  }

  protected Member loggedMember = null;
  protected String userLang = null;
  /**
   * Holds elements whose ancestors must be shown open. It is a TreeSet with no comparator, so the
   * elements added must be mutually Comparable. clean replaces it with a new set.
   */
  protected Set expandSet = new TreeSet();
  protected String redirect = null;

  // Tag Attributes parameters
  protected Collection dspRootPortletCollection = null;
  protected PortalElement dspRootPortlet = null;
  protected String dspLink = null;
  /**
   * The root sits at level 0, so the default of 1 opens only the roots' child lists; -1 opens
   * every level.
   */
  protected int dspExpandLevel = 1;
  protected String dspNodePrefix = null;
  protected boolean dspEditPortalElement = true;
  protected Set dspHighlightPeSet = null;
  protected boolean dspExpandHighlighted = true;
  /**
   * Incremented once for each widget written, and reset to 0 by clean.
   */
  protected int widgetCount = 0;
  protected String dspWidgetType = WIDGET_NONE;
  protected String dspWidgetName = null;
  protected Set dspWidgetSelectedPeSet = null;
  protected boolean dspWidgetExpandSelected = true;
  protected boolean isNS4 = false;
  HttpServletRequest request;


  /**
   * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
   */
  public int doStartTag() throws JspException {
    
    // Null sets are replaced by empty ones so the contains calls in printWidget and printHighlight
    // always have a set to query.
    dspHighlightPeSet = dspHighlightPeSet == null ? new TreeSet() : dspHighlightPeSet;
    dspWidgetSelectedPeSet = dspWidgetSelectedPeSet == null ? new TreeSet() : dspWidgetSelectedPeSet;
    
    request = (HttpServletRequest)pageContext.getRequest();
    
    Boolean b = (Boolean)request.getAttribute("isNS4");
    // A missing isNS4 attribute counts as false.
    isNS4 = b != null ? b.booleanValue() : false;
    userLang = (String)request.getAttribute("userLang");
    // This is the current URL, encoded, and it is passed as the redirect parameter of each edit
    // link.
    redirect = ServletUtil.encodeURL(ServletUtil.getUrl(request));
    loggedMember = (Member)request.getAttribute("loggedMember");

    Collection roots = new ArrayList();
    // A non-empty root collection takes precedence, and dspRootPortlet is used only when the
    // collection is empty or null.
    if (Util.notEmpty(dspRootPortletCollection)) {
      roots.addAll(dspRootPortletCollection);
    } else if (dspRootPortlet != null) {
      roots.add(dspRootPortlet);
    }
    if(Util.isEmpty(roots)) {
      return SKIP_BODY;
    }

    // Selected and highlighted elements go into expandSet, so every ancestor of such an element is
    // opened by expandNode.
    if (dspWidgetExpandSelected && Util.notEmpty(dspWidgetSelectedPeSet)) {
      expandSet.addAll(dspWidgetSelectedPeSet);
    }
    if (dspExpandHighlighted && Util.notEmpty(dspHighlightPeSet)) {
      expandSet.addAll(dspHighlightPeSet);
    }

    StringBuffer html = new StringBuffer();
    html.append("<ul class='ULtree'>\n");
    printRoots(roots, html);
    html.append("</ul>\n");

    try {
      pageContext.getOut().print(html.toString());
    } catch (IOException e) {
      throw new JspException(e);
    }

    clean();

    return SKIP_BODY;
  }

  /*
   * (non-Javadoc)
   * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
   */
  public int doEndTag() {
    return EVAL_PAGE;
  }

  protected void printRoots(Collection roots, StringBuffer html) {
    // Null roots are dropped, and each remaining root is printed at level 0.
    if (Util.isEmpty(roots = valideChildren(roots))) {
      return;
    }
    for (Iterator it = roots.iterator(); it.hasNext();) {
      PortalElement portlet = (PortalElement) it.next();
      printBranch(portlet, html, 0);
    }
  }

  /**
   * Recursively print a {@link PortalElement}, using a {@link StringBuffer}
   */
  protected void printBranch(PortalElement node, StringBuffer html, int level) {

    // Null children are filtered out once, and the same collection is then used by expandNode,
    // printNodeIcon and printChildren.
    Collection children = valideChildren(node.getTreeChildren());

    // The expand decision is made before any output because it controls whether this node's child
    // ul is displayed.
    boolean expand = expandNode(node, children, html, level);

    // LabelNode
    html.append("<li>\n");

    // NoBr around NodeIcon + PortalElement
    html.append("<nobr>");

    // NodeIcon
    printNodeIcon(node, children, html, expand);

    // Widget
    printWidget(node, html);

    // Title
    printTitle(node, html);

    // Edit Icon
    printEdit(node, html);

    html.append("</nobr>");

    // Children
    printChildren(node, children, html, expand, level + 1);

    html.append("</li>\n");
  }

  protected void printEdit(PortalElement node, StringBuffer html) {
    // Should we print edit link
    if (!dspEditPortalElement) {
      return;
    }
    // Check if we have right to edit current PE
    if (loggedMember == null || !loggedMember.canUpdateOther(node)) {
      return;
    }
    
    Channel channel = Channel.getChannel();
    JcmsContext jcmsContext = channel.getCurrentJcmsContext();
    // The edit link is only written when the channel's current context is a JSP context and that
    // context has the edit icon enabled.
    boolean edit = ((jcmsContext != null) && (jcmsContext instanceof JcmsJspContext)); 
    
    // Edit link is only printed within a JSP context
    if(!edit || !((JcmsJspContext)jcmsContext).isEditIcon()) {
      return;
    }

    String hiddenClass = "";
    // In the front office, when showEditIcon is false, the link is still written but carries the
    // class hidden.
    if (edit && !((JcmsJspContext) jcmsContext).showEditIcon() && jcmsContext.isInFrontOffice()) {
      hiddenClass = "hidden";
    }

    html.append("<a class='editArea "+ hiddenClass + "' href='edit.jsp?id=")
        .append(node.getId())
        .append("&amp;redirect=")
        .append(redirect)
        .append("'>\n");
    html.append("<img src='").append(EDIT).append("' title=\"")
        .append(node.getTitle(userLang))
        .append("\" class='icon'>\n");
    html.append("</a>\n");

  }


  protected void printWidget(PortalElement node, StringBuffer html) {

    if (WIDGET_NONE.equals(dspWidgetType)) {
      return;
    }

    widgetCount++;
    // The value checkboxjs produces a checkbox; any other value except none produces a radio
    // button.
    html.append("<input type='").append(WIDGET_CHECKBOXJS.equals(dspWidgetType) ? "checkbox" : "radio")
        .append("' ");
    html.append("name='").append(dspWidgetName).append("' ");
    html.append("value='").append(node.getId()).append("' ");
    // Selection is tested with the set's contains; for the default TreeSet that means compareTo
    // equality, not identity.
    if (dspWidgetSelectedPeSet.contains(node)) {
      html.append("checked='checked '");
    }
    html.append(" />");
  }

  protected void printNodeIcon(PortalElement node, Collection children, StringBuffer html, boolean expand) {
    // A leaf gets a plain icon. A node with children gets a clickable icon whose toggleUL call
    // targets the ul id that printChildren builds.
    if (Util.isEmpty(children)) {
      html.append("<img src='").append(node.getIcon()).append("' width='16' height='16' class='icon'>\n");
    } else {
      // With node id a and prefix p the target id is a_p, the same id printChildren gives the
      // child ul.
      html.append("<img onclick=\"toggleUL(event, '").append(node.getId())
          .append(Util.notEmpty(dspNodePrefix) ? "_" + dspNodePrefix : "").append(
              "',this,'" + node.getIcon() + "','" + node.getIcon()
                  + "');\" class='icon clickable' width='16' height='16' ");
      if (expand) {
        html.append("src='").append(node.getIcon()).append("'>\n");
      } else {
        html.append("src='").append(node.getIcon()).append("'>\n");
      }
    }
  }

  /**
   * Iterate and call printBranch on node's children
   * 
   * @param children
   *          a {@link Collection} of {@link PortalElement}
   * @param html
   *          {@link StringBuffer}
   * @param level
   *          the depth of the children in the tree
   */
  protected void printChildren(PortalElement node, Collection children, StringBuffer html,
      boolean expand, int level) {
    // A node without children writes no ul at all.
    if (children.isEmpty()) {
      return;
    }
    // The list starts visible (display block) when expand is true and hidden (display none)
    // otherwise.
    html.append("<ul id='").append(node.getId())
        .append(Util.notEmpty(dspNodePrefix) ? "_" + dspNodePrefix : "").append(
            "' style='display:").append(
            expand ? "block" : "none").append("'>\n");
    for (Iterator it = children.iterator(); it.hasNext();) {
      PortalElement child = (PortalElement) it.next();
      if (child != null) {
        printBranch(child, html, level);
      }
    }
    html.append("</ul>\n");
  }

  /**
   * Get the title of a {@link PortalElement} using {@link PortalElement#getTitle(String)}
   * and print it. If a <code>link</code> is set, the title is a link.
   */
  protected void printTitle(PortalElement node, StringBuffer html) {
    html.append("<span ");
    printHighlight(node, html);
    html.append(">\n");
    // replaceLink opens the anchor before the title and reports whether it did, so the closing tag
    // is written only in that case.
    boolean isLink = replaceLink(dspLink, PELINK_PATTERN, node.getId(), html);
    html.append(node.getTitle(userLang));
    if (isLink) {
      html.append("</a>");
    }
    html.append("</span>\n");

    // The asterisk is written when the node is not a copy.
    if (!node.isCopy()) {
      html.append("<span class='formMandatory'>*</span>\n");
    }

  }

  protected void printHighlight(PortalElement node, StringBuffer html) {
    if (dspHighlightPeSet.contains(node)) {
      html.append("class='highlight'");
    }
  }


  /**
   * Test the following condition to open the node :
   * 
   * <ol>
   * <li>NS4</li>
   * <li>ExpandSet</li>
   * <li>ExpandLevel</li>
   * </ol>
   */
  protected boolean expandNode(PortalElement node, Collection children, StringBuffer html, int level) {

    // Netscape 4: always expanded
    if (isNS4) {
      // On NS4 every node is expanded, which skips the other checks.
      return true;
    }

    // ExpandSet
    for (Iterator it = expandSet.iterator(); it.hasNext();) {
      PortalElement p = (PortalElement)it.next();
      for (Iterator it2 = children.iterator(); it2.hasNext();) {
        PortalElement c = (PortalElement)it2.next();
        if (c == p) {
          return true;
        }
        if (c.containsTreeDescendant(p)) {
          return true;
        }
      }
    }
    // ExpandLevel
    if (dspExpandLevel == -1) {
      // An expand level of -1 opens every level.
      return true;
    }
    // Example: with dspExpandLevel 2, nodes at levels 0 and 1 open their lists and nodes at level
    // 2 stay closed unless expandSet requires them open.
    if (dspExpandLevel > level) {
      return true;
    }

    return false;

  }

  /**
   * Return the non null {@link PortalElement} of the given collection
   */
  protected Collection valideChildren(Collection children) {
    // Always returns a new list, which is empty for null input and never null.
    Collection validChildren = new ArrayList();
    if (children == null) {
      return validChildren;
    }
    for (Iterator it = children.iterator(); it.hasNext();) {
      PortalElement child = (PortalElement) it.next();
      if (child != null) {
        validChildren.add(child);
      }
    }
    return validChildren;
  }

  /**
   * Modify the link, and add a <a href=link> tag. If a dspLink is set, we add a <a
   * href=link>
   */
  protected boolean replaceLink(String link, Pattern pattern, String id, StringBuffer html) {
    // An empty or null link writes no anchor and returns false, so printTitle writes no closing
    // tag.
    if (Util.notEmpty(link)) {
      Perl5Matcher matcher = new Perl5Matcher();
      if (matcher.matches(link, pattern)) {
        MatchResult match = matcher.getMatch();
        // Example: link display.jsp?id=_PEID_ with id c_12 becomes display.jsp?id=c_12; a link
        // without _PEID_ is used unchanged.
        link = match.group(1) + id + match.group(3);
      }
      html.append("<a href='").append(link).append("'>");
      return true;
    }
    return false;
  }

  /**
   * clean attribute values
   */
  protected void clean() {

    loggedMember = null;
    userLang = null;
    // A new set is created here instead of clearing the old one.
    expandSet = new TreeSet();

    // Tag Attributes parameters
    dspRootPortletCollection = null;
    dspRootPortlet = null;
    dspLink = null;
    dspExpandLevel = 1;
    dspNodePrefix = null;
    dspHighlightPeSet = null;
    dspExpandHighlighted = true;
    dspEditPortalElement = true;
    isNS4 = false;
    widgetCount = 0;
    dspWidgetType = WIDGET_NONE;
    dspWidgetName = null;
    dspWidgetSelectedPeSet = null;
    dspWidgetExpandSelected = true;
    
    request = null;

  }

  /**
   * @param dspExpandHighlighted
   *          The dspExpandHighlighted to set.
   */
  public void setExpandHighlighted(boolean dspExpandHighlighted) {
    this.dspExpandHighlighted = dspExpandHighlighted;
  }

  /**
   * Sets how far the tree should be expanded
   * 
   * @param dspExpandLevel value of the expand level
   */
  public void setExpandLevel(int dspExpandLevel) {
    this.dspExpandLevel = dspExpandLevel;
  }

  /**
   * @param dspHighlightPeSet
   *          The dspHighlightPeSet to set.
   */
  public void setHighlightPeSet(Set dspHighlightPeSet) {
    this.dspHighlightPeSet = dspHighlightPeSet;
  }

  /**
   * @param link
   *          The link to set.
   */
  public void setLink(String link) {
    this.dspLink = link;
  }

  /**
   * @param dspNodePrefix
   *          The dspNodePrefix to set.
   */
  public void setNodePrefix(String dspNodePrefix) {
    this.dspNodePrefix = dspNodePrefix;
  }

  /**
   * @param dspRootPortletCollection
   *          The dspRootPortletCollection to set.
   */
  public void setRootPortletCollection(Collection dspRootPortletCollection) {
    this.dspRootPortletCollection = dspRootPortletCollection;
  }

  /**
   * @param dspRootPortlet
   *          The dspRootPortlet to set.
   */
  public void setRootPortlet(PortalElement dspRootPortlet) {
    this.dspRootPortlet = dspRootPortlet;
  }

  /**
   * @param dspWidgetExpandSelected
   *          The dspWidgetExpandSelected to set.
   */
  public void setWidgetExpandSelected(boolean dspWidgetExpandSelected) {
    this.dspWidgetExpandSelected = dspWidgetExpandSelected;
  }

  /**
   * @param dspWidgetName
   *          The dspWidgetName to set.
   */
  public void setWidgetName(String dspWidgetName) {
    this.dspWidgetName = dspWidgetName;
  }

  /**
   * @param dspWidgetSelectedPeSet
   *          The dspWidgetSelectedPeSet to set.
   */
  public void setWidgetSelectedPeSet(Set dspWidgetSelectedPeSet) {
    this.dspWidgetSelectedPeSet = dspWidgetSelectedPeSet;
  }

  /**
   * @param dspWidgetType
   *          The dspWidgetType to set.
   */
  public void setWidgetType(String dspWidgetType) {
    this.dspWidgetType = dspWidgetType;
  }

  /**
   * @param dspEditPortalElement
   *          The dspEditPortalElement to set.
   */
  public void setEditPortalElement(boolean dspEditPortalElement) {
    this.dspEditPortalElement = dspEditPortalElement;
  }

}
