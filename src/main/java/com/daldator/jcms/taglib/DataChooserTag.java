/*
 * JSP tag that renders form inputs for picking CMS data (publications, groups, members, categories
 * or workspaces) through a popup chooser page. doStartTag calls findChooser, which picks the popup
 * URL, icon and size from superClass. getHtmlCode then writes one row per field, and each row
 * holds a disabled title input followed by an id input. The rows get their values from
 * getFieldValue, which builds the ids and values arrays once from data or dataList. In list mode,
 * extra empty rows come from an AddCount request parameter, and the add-item link raises that
 * parameter and resubmits the form. clean resets every attribute after each use.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.jsp.JspException;

public class DataChooserTag extends FormWidgetTag {

  public static final String REVISION = "$Revision: 27753 $";

  public static final String LIST_ICON = "images/daldator/icons/list.gif";

  public static final String MBR_CHOOSER_ICON = "images/daldator/icons/mbrChooser.gif";

  public static final String GRP_CHOOSER_ICON = "images/daldator/icons/grpChooser.gif";

  public static final String WORKSPACE_CHOOSER_ICON = "images/daldator/icons/workChooser.gif";

  /**
   * Data type the chooser works on. Publication and its subtypes share one chooser, and the other
   * supported types must match exactly.
   */
  protected Class superClass = Publication.class;

  protected Data data = null;

  protected List dataList = null;

  protected int size = 30;

  protected boolean multivalue = false;

  protected String multivalueIdSeparator = ",";

  protected boolean listvalue = false;

  protected String customUrlParams = "";

  protected boolean submitFormWYSIWYG = false;

  protected int addCount = 3;

  protected int incCount = 3;

  protected int chooserWidth = 300;

  protected int chooserHeight = 200;

  protected String chooser = "";

  protected String tooltip = "";

  protected String icon = LIST_ICON;

  /**
   * Selectors for getFieldValue: FIELD_TITLE reads the values array and FIELD_ID reads the ids
   * array.
   */
  protected final int FIELD_ID = 1;

  protected final int FIELD_TITLE = 0;

  /**
   * Lazily filled by getFieldValue and reset to null by clean, so each tag use rebuilds them from
   * its own data.
   */
  protected String[] ids = null;

  protected String[] values = null;

  public void setSuperClass(Class def) {
    superClass = def;
  }

  public void setData(Data d) {
    data = d;
  }

  public void setSize(int size) {
    this.size = size;
  }

  /**
   * A null collection is ignored and leaves any earlier list in place. A non-List collection is
   * copied into an ArrayList so rows can be read by index.
   */
  public void setDataList(Collection coll) {
    if (coll == null) {
      return;
    }
    if (coll instanceof List) {
      dataList = (List) coll;
    } else {
      dataList = new ArrayList(coll);
    }
  }

  public void setCustomUrlParams(String params) {
    // The trailing "&amp;" lets these params sit directly before targetInput in the popup URL. For
    // example, "a=1" becomes "a=1&amp;".
    customUrlParams = params + "&amp;";
  }

  public void setMultivalue(boolean flag) {
    multivalue = flag;
  }

  public void setMultivalueIdSeparator(String idSep) {
    multivalueIdSeparator = idSep;
  }

  public void setListvalue(boolean flag) {
    listvalue = flag;
  }

  public void setAddCount(int count) {
    addCount = count;
  }

  public void setIncCount(int count) {
    incCount = count;
  }

  protected void clean() {
    super.clean();
    superClass = Publication.class;
    data = null;
    dataList = null;
    size = 30;
    multivalue = false;
    multivalueIdSeparator = ",";
    listvalue = false;
    customUrlParams = "";
    submitFormWYSIWYG = false;
    ids = null;
    values = null;
    addCount = 3;
    incCount = 3;
    tooltip = "";
    icon = LIST_ICON;
  }

  /**
   * Output is written directly and the body is always skipped. clean runs on the no-chooser path,
   * the IOException path and the success path, so the next use starts from defaults.
   */
  public int doStartTag() throws JspException {
    super.doStartTag();

    try {
      if (!findChooser()) {
        pageContext.getOut().print("No data chooser for class " + superClass.getName());
        clean();
        return SKIP_BODY;
      }

      String str = getHtmlCode();
      pageContext.getOut().print(str);
    } catch (IOException e) {
      clean();
      throw new JspException("DataChooserTag: " + e.getMessage());
    }

    clean();
    return SKIP_BODY;
  }

  public int doEndTag() {
    super.doEndTag();
    return EVAL_PAGE;
  }

  /**
   * Multivalue without listvalue puts every id in a single joined field. Multivalue with listvalue
   * gives one row per item instead.
   */
  protected boolean displayMultivalueChooser() {
    return multivalue && !listvalue;
  }

  protected boolean displayListvalueChooser() {
    return multivalue && listvalue;
  }

  /**
   * Without listvalue there is one row. With an empty list the count is the add count: addCount 3
   * gives 1 + (3 - 1) = 3 rows. With two items and an add count of 3 it gives 2 + 3 = 5 rows.
   */
  protected int getFieldCount() {
    if (!listvalue) {
      return 1;
    }
    if (Util.isEmpty(dataList)) {
      return 1 + (getFieldAddCount() - 1);
    }

    return dataList.size() + getFieldAddCount();
  }

  /**
   * The form posts widgetNameAddCount back after the add-item link is clicked, so the new count
   * overrides the addCount attribute on re-render.
   */
  protected int getFieldAddCount() {
    // Test if the add item was called in the form
    // return the Integer value
    // or return the default value;
    return Util.toInt(jcmsContext.getRequest().getParameter(widgetName + "AddCount"), addCount);
  }

  /**
   * Value the add-item link writes into the hidden AddCount input. With addCount 3 and incCount 3,
   * the first render stores 3 and the link submits 6.
   */
  protected int getNextFieldAddCount() {
    return getFieldAddCount() + incCount;
  }

  /**
   * The multivalue URLs embed '+document.form.widget.value+', which closes the JavaScript string
   * literal in popupWindow('...'). That splices in the field's current value when the link is
   * clicked, not when the page is rendered. Every URL ends with ? or &amp; so customUrlParams and
   * targetInput can follow directly.
   */
  protected boolean findChooser() {
    if (Publication.class.isAssignableFrom(superClass)) {
      chooser = "/work/pubChooser.jsp?super=" + superClass.getName() + "&amp;";
      tooltip = JcmsUtil.glp(userLang, "ui.com.alt.pub-chooser");
      chooserWidth = 900;
      chooserHeight = 500;
      return true;
    }

    if (Group.class == superClass) {
      chooser = displayMultivalueChooser() ? "/admin/groupsChooser.jsp?" : "/admin/groupChooser.jsp?";
      if (displayMultivalueChooser()) {
        chooser += "groups='+document." + formName + "." + widgetName + ".value+'&amp;";
      }
      tooltip = JcmsUtil.glp(userLang, "ui.com.alt.grp-chooser");
      icon = GRP_CHOOSER_ICON;
      chooserWidth = 900;
      chooserHeight = 500;
      return true;
    }

    if (Member.class == superClass) {
      chooser = displayMultivalueChooser() ? "/admin/membersChooser.jsp?" : "/admin/memberChooser.jsp?";
      if (displayMultivalueChooser()) {
        chooser += "members='+document." + formName + "." + widgetName + ".value+'&amp;";
      }
      tooltip = JcmsUtil.glp(userLang, "ui.com.alt.member-chooser");
      icon = MBR_CHOOSER_ICON;
      chooserWidth = 900;
      chooserHeight = 500;
      return true;
    }

    if (Category.class == superClass) {
      chooser = "/work/categoryChooser.jsp?";
      tooltip = JcmsUtil.glp(userLang, "ui.com.alt.cat-chooser");
      if (displayMultivalueChooser()) {
        chooser += "multivalue=true&amp;cidList='+document." + formName + "." + widgetName + ".value+'&amp;";
      }
      
      chooserWidth = 300;
      chooserHeight = 500;
      return true;
    }

    if (Workspace.class == superClass) {
      chooser = "/work/workspace/workspaceChooser.jsp?";
      tooltip = JcmsUtil.glp(userLang, "ui.com.alt.wkspc-chooser");
      icon = WORKSPACE_CHOOSER_ICON;
      chooserWidth = 900;
      chooserHeight = 500;
      return true;
    }

    return false;
  }

  /**
   * data takes precedence over dataList. When neither is set, both arrays hold one empty string. A
   * null list entry yields an empty id and title. An index past the end of an array returns "",
   * which is how the extra add rows render empty.
   */
  protected String getFieldValue(int f, int index) {
    if (ids == null || values == null) {
      if (data != null) {
        ids = new String[] { data.getId() };
        values = new String[] { resolveTitle(data) };
      } else if (Util.notEmpty(dataList)) {
        ids = new String[dataList.size()];
        values = new String[dataList.size()];
        int i = 0;
        for (Object o : dataList) {
          Data d = (Data) o;
          ids[i] = (d != null) ? d.getId() : "";
          values[i] = resolveTitle(d);
          i++;
        }
        // A single-field multivalue chooser shows the joined ids and titles in row 0 only. The ids
        // use multivalueIdSeparator, and the titles go through Util.join with a comma, 3 and
        // "...".
        if (displayMultivalueChooser()) {
          ids[0] = Util.join(ids, multivalueIdSeparator);
          values[0] = Util.join(values, ",", 3, "...");
        }
      } else {
        ids = new String[] { "" };
        values = new String[] { "" };
      }
    }

    switch (f) {
      case FIELD_TITLE:
        return values.length > index ? values[index] : "";
      case FIELD_ID:
        return ids.length > index ? ids[index] : "";
    }

    return "";
  }

  /**
   * Publications and categories get their title or name in the user's language. Any other type
   * falls back to toString.
   */
  protected String resolveTitle(Data d) {
    if (d == null) {
      return "";
    } else if (d instanceof Publication) {
      return ((Publication) d).getTitle(userLang);
    } else if (d instanceof Category) {
      return ((Category) d).getName(userLang);
    } else {
      return d.toString();
    }
  }

  /**
   * The test runs in reverse: superClass.isAssignableFrom(FileDocument.class) holds when
   * superClass is FileDocument or one of its supertypes. startElt is a JavaScript expression
   * appended to href at click time, which gives the document chooser the row's title element
   * position.
   */
  protected String getMoreChooserIcons(String id, String startElt) {
    StringBuffer sb = new StringBuffer();

    if (superClass.isAssignableFrom(FileDocument.class)) {
      sb.append("<a href=\"").append(contextPath)
          .append("/work/docChooser.jsp?openerForm=" + formName + "&amp;nbElt=1" + (id != null ? "&amp;id=" + id : "") + "&amp;startElt=")
          .append("\" ");
      sb.append("onclick=\"").append("Popup.popupWindow(this.href + " + startElt + ", 'DocChooser', 640, 600, 'yes', 'yes', 'yes', false); return false;")
          .append("\"").append(">");
      sb.append("<img src='images/daldator/icons/folder.gif' class='icon' title='"
          + JcmsUtil.glp(userLang, "ui.com.alt.doc-chooser") + "' alt=''/>");
      sb.append("</a>\n");
    }

    return sb.toString();
  }

  public String getHtmlCode() {
    StringBuffer sb = new StringBuffer(2048);

    if (Util.notEmpty(css)) {
      sb.append("<span class='" + css + "'>\n");
    }

    // getFormElementPos finds the form index of the first title input. Since each row adds a title
    // input and an id input, row i's title sits at titlePos + 2i and its id at fieldPos + 2i.
    String titlePos = "getFormElementPos(document." + formName + ", '" + widgetName + "_title')";
    String fieldPos = "getFormElementPos(document." + formName + ", '" + widgetName + "')";
    // Index of the last row's id input. With 3 rows it is titlePos + 5, the bound passed to
    // move2FormElement for reordering.
    String lastElementPos = "(" + titlePos + "+" + (2 * getFieldCount() - 1) + ")";

    for (int i = 0; i < getFieldCount(); i++) {
      String titleIndexPos = "(" + titlePos + "+" + (i * 2) + ")";
      String fieldIndexPos = "(" + fieldPos + "+" + (i * 2) + ")";
      // With a single row the inputs can be addressed by name. With several rows, inputs share a
      // name, so they are addressed by computed index.
      String titleElt = getFieldCount() == 1 ? widgetName + "_title" : "elements[ " + titleIndexPos + " ]";
      // The Quote variants wrap the index in '+...+' so it is evaluated inside the popup URL
      // string literal, just like the chooser URLs.
      String titleEltQuote = getFieldCount() == 1 ? widgetName + "_title" : "elements[ '+" + titleIndexPos + "+' ]";
      String eltNumber = getFieldCount() == 1 ? widgetName : "elements[ " + fieldIndexPos + " ]";
      String eltNumberQuote = getFieldCount() == 1 ? widgetName : "elements[ '+" + fieldIndexPos + "+' ]";

      // Emitting the title before the id in each row is what the 2i offsets above depend on.
      sb.append("<input class='formTextfield' type='text' name='" + widgetName + "_title" + "' value='"
          + Util.removeJavaScriptQuote(getFieldValue(FIELD_TITLE, i)) + "' size='" + size + "' disabled='disabled' />\n");
      sb.append("<input class='formTextfield' type='text' name='" + widgetName + "' value='" + Util.getString(getFieldValue(FIELD_ID, i), " ")
          + "' size='6' style='background-color: #DDDDDD' />\n");
      sb.append(getMoreChooserIcons(getFieldValue(FIELD_ID, i), titleIndexPos));

      sb.append("<a href=\"javascript:popupWindow('" + contextPath + chooser + customUrlParams + "targetInput=document." + formName
          + "." + eltNumberQuote + ".value&amp;targetLabel=document." + formName + "." + titleEltQuote + ".value" + "', 'DataChooser', "
          + chooserWidth + ", " + chooserHeight + ");\"><img src='" + icon + "' class='icon' title=\"" + tooltip + "\" alt=''/></a>\n");
      sb.append("<a href=\"javascript:blankField(document." + formName + "." + eltNumber + ",document." + formName + "." + titleElt
          + ")\"><img src='images/daldator/icons/delete.gif' class='icon' title=\""
          + JcmsUtil.glp(userLang, "ui.com.alt.clear") + "\" alt=''/></a>\n");

      // Remove, up and down links move this row's values within the range from titlePos to
      // lastElementPos.
      if (displayListvalueChooser()) {
        sb.append("<a href=\"javascript:move2FormElement(document." + formName + "," + fieldIndexPos + ", 'remove', " + titlePos + ", "
            + lastElementPos + ");\"><img src='images/daldator/icons/trashEmpty.gif' border='0' title=\""
            + JcmsUtil.glp(userLang, "ui.com.alt.remove") + "\" alt=\"" + JcmsUtil.glp(userLang, "ui.com.alt.remove")
            + "\" class='icon' /></a>\n");
        sb.append("<a href=\"javascript:move2FormElement(document." + formName + "," + fieldIndexPos + ", 'up',     " + titlePos + ", "
            + lastElementPos + ");\"><img src='images/daldator/icons/arrowup.gif'    border='0' title=\""
            + JcmsUtil.glp(userLang, "ui.com.alt.up") + "\" alt=\"" + JcmsUtil.glp(userLang, "ui.com.alt.up")
            + "\" class='icon' /></a>&nbsp;\n");
        sb.append("<a href=\"javascript:move2FormElement(document." + formName + "," + fieldIndexPos + ", 'down',   " + titlePos + ", "
            + lastElementPos + ");\"><img src='images/daldator/icons/arrowdown.gif'  border='0' title=\""
            + JcmsUtil.glp(userLang, "ui.com.alt.down") + "\" alt=\"" + JcmsUtil.glp(userLang, "ui.com.alt.down")
            + "\" class='icon' /></a>&nbsp;\n");
      }

      // Only the last row carries the add-item link and the hidden AddCount input. That places the
      // hidden input after every row, so it does not shift the row offsets.
      if (displayListvalueChooser() && i == getFieldCount() - 1 && incCount > 0) {
        // submitFormWYSIWYG chooses between the submitForm and submitFormAction helpers. Both send
        // the opAddItem operation.
        String submitCall = submitFormWYSIWYG ? "submitForm('opAddItem');" : "submitFormAction(document." + formName + ",'opAddItem');";

        sb.append("<a href=\"javascript:document." + formName + "." + widgetName + "AddCount.value=" + getNextFieldAddCount() + ";"
            + submitCall + "\"><img src='images/daldator/icons/addItem.gif' title=\"" + JcmsUtil.glp(userLang, "ui.com.alt.add-item")
            + "\" alt=\"" + JcmsUtil.glp(userLang, "ui.com.alt.add-item") + "\" border='0' class='icon' /></a>&nbsp;");
        sb.append("<input type='hidden' name='" + widgetName + "AddCount' value='" + getFieldAddCount() + "'/>");
      }

      if (displayListvalueChooser()) {
        sb.append("<br/>");
      }
    }

    if (Util.notEmpty(css)) {
      sb.append("</span>\n");
    }

    return sb.toString();
  }
}
