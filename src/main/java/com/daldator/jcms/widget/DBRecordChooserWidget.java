package com.daldator.jcms.widget;

import com.daldator.util.DBUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Widget to add/edit a field that is the key of a record in a database table.
 * The record label is read from the configured data source, table and label
 * column.
 */
public class DBRecordChooserWidget extends AbstractWidget {

	public static final String REVISION = "$Revision: 27753 $";

	protected static final Logger logger = Logger.getLogger(DBRecordChooserWidget.class);

	String dataSource;

	String table;

	String keyCol;

	String columns;

	String labelCol;

	String orderBy;

	int maxRows = 100;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.daldator.jcms.widget.AbstractWidget#getWidgetEditor(int,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public String getWidgetEditor(int index, String lang, String firstInputID) {
		StringBuffer sb = new StringBuffer(1024);
		int valuesToDisplay = index / getComponentCount();

		// Only editorUI 33 renders anything. Any other code returns an empty string.
		switch (editorUI) {
		case 33: {
			String record = getValue(valuesToDisplay, "");
			String recordName = getRecordLabel(record);

			sb.append(WidgetManager.getInstance().getLinkField(widgetName, record, recordName, null, disabled, firstInputID, 30, 0, tabIndex + index, null, lang));

			// The chooser popup is offered only when showDBRecChooser is set and the widget is not
			// disabled.
			if (showDBRecChooser && !disabled) {

				sb.append("\n");
				// Each parameter is URL-encoded and added only when it is non-empty. The "&amp;"
				// separators are needed because the query string is embedded in HTML. maxRows is
				// always sent.
				String chooserQS = (Util.isEmpty(dataSource) ? "" : "ds=" 		+ ServletUtil.encodeURL(dataSource))
								 + (Util.isEmpty(table) ? ""      : "&amp;table=" 		+ ServletUtil.encodeURL(table)) 
								 + (Util.isEmpty(keyCol) ? ""     : "&amp;keyCol=" 		+ ServletUtil.encodeURL(keyCol)) 
								 + (Util.isEmpty(columns) ? ""    : "&amp;columns=" 	+ ServletUtil.encodeURL(columns)) 
								 + (Util.isEmpty(labelCol) ? ""   : "&amp;labelCol=" 	+ ServletUtil.encodeURL(labelCol))
								 + (Util.isEmpty(orderBy) ? "" 	  : "&amp;orderBy=" 	+ ServletUtil.encodeURL(orderBy)) 
								 + "&amp;maxRows=" + maxRows;

				WidgetUtil.printDBRecordChooser(sb, context.getContextPath(), widgetName, formName, getMessage("ui.com.alt.dbr-chooser"), index,
						chooserQS);
			}
		}

		}
		return sb.toString();
	}

	String getRecordLabel(String record) {
		// An empty key returns "" without querying the database.
		if (Util.isEmpty(record)) {
			return "";
		}
		try {
			// A key with no matching record shows the unknown-record message.
			Object label = DBUtil.getFirstValue(dataSource, labelCol, table, orderBy, new String[] { keyCol }, new String[] { record }, true);
			return (label != null ? label.toString() : getMessage("ui.sql.lbl.unkn-rec"));
		} catch (SQLException e) {
			// A database failure is logged as a warning, and an error label is rendered in place
			// of the record name.
			logger.warn(e);
			return getMessage("ui.sql.lbl.error");
		}
	}

	@Override 
	public int getComponentCount() {
		return 2;
	}

    /**
     * Name of the data source holding the records
     */
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}
	
	public void setTable(String table) {
		this.table = table;
	}
	
	public void setColumns(String columns) {
		this.columns = columns;
	}
	
	public void setKeyCol(String keyCol) {
		this.keyCol = keyCol;
	}
	
	public void setLabelCol(String labelCol) {
		this.labelCol = labelCol;
	}
	
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}
	
}
