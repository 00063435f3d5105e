package com.daldator.jcms.widget;

import com.daldator.jcms.JcmsUtil;

import org.apache.log4j.Logger;

/**
 * A text area widget to input an SQL query, with its data source and max rows.
 */
public class SQLQueryWidget extends TextAreaWidget {

  /** The Constant REVISION. */
  public static final String REVISION = "$Revision: 27753 $";

  /** The Constant logger. */
  protected static final Logger logger = Logger.getLogger(SQLQueryWidget.class);

  /** The rows. */
  protected int rows = 5;

  /** The data source. */
  protected String dataSource;

  /** The data source menu. */
  protected boolean dataSourceMenu;

  /** The data source array. */
  protected String[] dataSourceArray;

  /** The max rows. */
  protected int maxRows = 100;

  /** The max rows array. */
  protected int[] maxRowsArray;

  /* (non-Javadoc)
   * @see com.daldator.jcms.widget.TextAreaWidget#getWidgetEditor(int, java.lang.String, java.lang.String)
   */
  public String getWidgetEditor(int index, String lang, String service) {

    // Four components per value, so index 8 reads value 2.
    int c = index / getComponentCount();

    StringBuffer buf = new StringBuffer(1024);

    String inputAttrs = getCustomAttributes() + " " + getInputTitle(index, lang);

    WidgetUtil.printInfo(buf, JcmsUtil.glp(userLang, "ui.com.lbl.datasource"));
    // The per-value array wins only when it has an entry for c. Example: an array of length 2 with
    // c = 2 falls back to dataSource.
    String val = (dataSourceArray != null && c < dataSourceArray.length) ? dataSourceArray[c] : dataSource;
    // Same rule for max rows. The int is turned into text for the input, e.g. 100 becomes "100".
    String limit = (maxRowsArray != null && c < maxRowsArray.length) ? "" + maxRowsArray[c] : "" + maxRows;
    // Either way, a field named widgetName + "DataSource" carries the chosen source in the form.
    if (dataSourceMenu) {
      WidgetUtil.printDataSourceSelect(buf, widgetName + "DataSource", val, userLang);
    } else {
      WidgetUtil.printHiddenField(buf, widgetName + "DataSource", val);
      WidgetUtil.printInfo(buf, "<strong>" + channel.getDataSourceLabel(val, userLang) + "</strong>");
    }
    buf.append("&nbsp;&nbsp;");
    WidgetUtil.printInfo(buf, JcmsUtil.glp(userLang, "ui.com.lbl.max-rows"));
    final WidgetManager widgetMgr = WidgetManager.getInstance();
    buf.append(widgetMgr.getInputText("text",
                                   widgetName + "MaxRows",
                                   limit,
                                   "formTextfield",
                                   disabled,
                                   null,
                                   4,
                                   -1,
                                   tabIndex + index,
                                   inputAttrs,
                                   lang));

    buf.append("<br />");
    // This rows field hides TextAreaWidget.rows, so this text area uses 5 by default. The
    // inherited setRows changes only the parent's field.
    buf.append(widgetMgr.getTextArea(widgetName,
                                   getValue(c, ""),
                                   null,
                                   disabled,
                                   false,
                                   null,
                                   cols,
                                   rows,
                                   tabIndex + index,
                                   inputAttrs,
                                   lang));

    // The parent editor is rendered too, with the same index and service.
    buf.append(super.getWidgetEditor(index, lang, service));
    buf.append("<br />");
    // Example for widget "q" at index 0: "'/ctx', document.editForm,'q',0".
    String jsParams = "'" + context.getContextPath() + "', document.editForm,'" + widgetName + "'," + index;
    String onClick = "testSQLQuery(window," + jsParams + ")";
    // The button takes the tab index after the inputs of this value.
    buf.append(WidgetUtil.printHtmlButton(null,
                                          JcmsUtil.glp(userLang, "ui.work.form.btn.test-sql"),
                                          false,
                                          onClick,
                                          false,
                                          tabIndex + index + 1));

    return buf.toString();
  }

  /* (non-Javadoc)
   * @see com.daldator.jcms.widget.TextAreaWidget#getComponentCount()
   */
  public int getComponentCount() {
    // Four components per value; getWidgetEditor divides index by this.
    return 4;
  }

  /**
   * Sets the <code>data source</code>.
   * 
   * @param ds the new <code>data source</code>
   */
  public void setDataSource(String ds) {
    dataSource = ds;
  }

  /**
   * Sets the <code>data source menu</code>.
   * 
   * @param dsMenu the new <code>data source menu</code>
   */
  public void setDataSourceMenu(boolean dsMenu) {
    dataSourceMenu = dsMenu;
  }

  /**
   * Sets the <code>data source</code>.
   * 
   * @param ds the new <code>data source</code>
   */
  public void setDataSource(String[] ds) {
    // Per-value data sources; entries past the array's end fall back to setDataSource(String).
    dataSourceArray = ds;
  }

  /**
   * Sets the <code>max rows</code>.
   * 
   * @param rows the new <code>max rows</code>
   */
  public void setMaxRows(int rows) {
    maxRows = rows;
  }

  /**
   * Sets the <code>max rows</code>.
   * 
   * @param rows the new <code>max rows</code>
   */
  public void setMaxRows(int[] rows) {
    // Per-value limits; positions past the array's end fall back to maxRows.
    maxRowsArray = rows;
  }

}
