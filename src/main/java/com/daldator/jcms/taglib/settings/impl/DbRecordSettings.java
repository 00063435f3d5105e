/*
 * Holds the options of a control that picks a record from a database table. It fills them from a
 * field definition or from chained setters, and turns them into the query string of the "dbrecord"
 * chooser. Every setter stores one value under its key constant through addOption and returns the
 * same instance, so calls can be chained. resolveOptions copies only non-empty entry values, so
 * earlier settings survive blanks. getFirstValue reads the same stored options back to look up one
 * row: it settles which column holds the key and which the label, then asks DBUtil for the first
 * matching value.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractTextChooserSettings;
import com.daldator.jcms.taglib.settings.ControlUtils;
import com.daldator.util.DBUtil;
import com.daldator.util.Util;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

public class DbRecordSettings extends AbstractTextChooserSettings<DbRecordSettings> {
  
  /**
   * Seeded by the constructor, so maxRows reaches the chooser even when nothing else sets it.
   */
  public static final int    DEFAULT_MAX_ROWS             = 100;

  /**
   * Option keys under which addOption stores values; getChooserOption and getFirstValue read them
   * back by the same keys, so changing one changes what both see.
   */
  public static final String DATA_SOURCE                  = "dataSource";
  public static final String TABLE                        = "table";
  public static final String COLUMNS                      = "columns";
  public static final String MAX_ROWS                     = "maxRows";
  public static final String ORDER_BY                     = "orderBy";
  public static final String CHOOSER_VALUE_COLUMN         = "chooserValueColumn";
  public static final String CHOOSER_LABEL_COLUMN         = "chooserLabelColumn";
  
  public DbRecordSettings() {
    // readonly() runs first, then the row limit is seeded; resolveOptions replaces it only with a
    // positive entry value.
    readonly();
    addOption(MAX_ROWS, DEFAULT_MAX_ROWS);
  }
  
  @Override
  public ControlType getType() {
    return ControlType.DBRECORD;
  }

  @Override
  protected DbRecordSettings getThis() {
    return this;
  }
  
  @Override
  public void resolveOptions(TypeFieldEntry entry) {
    super.resolveOptions(entry);
    
    String dataSource = entry.getDataSource();
    if (Util.notEmpty(dataSource)) {
      dataSource(dataSource);
    }
    
    String table = entry.getDbrTable();
    if (Util.notEmpty(table)) {
      table(table);
    }
    
    String columns = entry.getDbrColumns();
    if (Util.notEmpty(columns)) {
      // Split on commas with no trimming, so "reference, movie" gives "reference" and " movie".
      columns(columns.split(","));
    }
    
    String orderBy = entry.getDbrOrderBy();
    if (Util.notEmpty(orderBy)) {
      orderBy(orderBy);
    }
    
    int maxRows = entry.getMaxRows();
    // Zero or negative keeps the current limit, which is 100 unless a setter changed it.
    if (maxRows > 0) {
      maxRows(maxRows);
    }
    
    String keyCol = entry.getDbrKeyCol();
    if (Util.notEmpty(keyCol)) {
      chooserValueColumn(keyCol);
    }
    
    String labelCol = entry.getDbrLabelCol();
    if (Util.notEmpty(labelCol)) {
      chooserLabelColumn(labelCol);
    }
  }
  
  @Override
  protected String getChooserName() {
    return "dbrecord";
  }
  
  @Override
  protected String getChooserOption(Map<String,String[]> params) {
    // Each set option adds one parameter, sometimes under a different name (dataSource as ds,
    // chooserValueColumn as keyCol, chooserLabelColumn as labelCol); unset options are left out.
    StringBuilder option = new StringBuilder();
    
    String dataSource = (String) getOption(DATA_SOURCE);
    if (dataSource != null) {
      ControlUtils.appendQueryStringParam(option, "ds", dataSource);
    }
    
    String table = (String) getOption(TABLE);
    if (table != null) {
      ControlUtils.appendQueryStringParam(option, "table", table);
    }
    
    String[] columns = (String[]) getOption(COLUMNS);
    if (columns != null) {
      // Columns are kept as an array and rejoined with commas, so {"a","b"} goes out as "a,b".
      ControlUtils.appendQueryStringParam(option, "columns", Util.join(columns, ","));
    }
    
    String orderBy = (String) getOption(ORDER_BY);
    if (orderBy != null) {
      ControlUtils.appendQueryStringParam(option, "orderBy", orderBy);
    }
    
    Integer maxRows = (Integer) getOption(MAX_ROWS);
    if (maxRows != null) {
      ControlUtils.appendQueryStringParam(option, "maxRows", maxRows.toString());
    }
    
    String valueColumn = (String) getOption(CHOOSER_VALUE_COLUMN);
    if (valueColumn != null) {
      ControlUtils.appendQueryStringParam(option, "keyCol", valueColumn);
    }
    
    String labelColumn = (String) getOption(CHOOSER_LABEL_COLUMN);
    if (labelColumn != null) {
      ControlUtils.appendQueryStringParam(option, "labelCol", labelColumn);
    }
    
    return  option.toString();
  }
  
  // ---------------------------------------------------------------
  // Setters
  // ---------------------------------------------------------------
  
  public DbRecordSettings dataSource(String dataSource) {
    addOption(DATA_SOURCE, dataSource);
    return getThis();
  }

  public DbRecordSettings table(String table) {
    addOption(TABLE, table);
    return getThis();
  }

  /**
   * Provided as example:
   * <pre>
   *   This is for {@code DBRecord} field type.
   *   {@link #MAX_ROWS} field is the maximum number of rows of the display table
   *   <code>
<jcms:control id="products" type="DBRecord" 
               dataSource="${video}" 
               table="Audiovideo" 
               columns="reference, movie" 
               chooserValueColumn="reference"
               maxRows="200">
       Current product <b>${products.calculatedLabel}<b>
</jcms:control>
   *   </code>
   * </pre>
   */
  public DbRecordSettings columns(String col0,String... otherCols) {
    // Puts col0 ahead of otherCols in one array, then stores it like the array overload.
    return columns(Util.addAll(new String[] {col0}, otherCols));
  }
  
  public DbRecordSettings columns(String[] cols) {
    addOption(COLUMNS, cols);
    return getThis();
  }
  
  public DbRecordSettings maxRows(int maxRows) {
    addOption(MAX_ROWS, maxRows);
    return getThis();
  }

  public DbRecordSettings orderBy(String orderBy) {
    addOption(ORDER_BY, orderBy);
    return getThis();
  }
  
  public DbRecordSettings chooserValueColumn(String column) {
    addOption(CHOOSER_VALUE_COLUMN, column);
    return getThis();
  }

  public DbRecordSettings chooserLabelColumn(String column) {
    addOption(CHOOSER_LABEL_COLUMN, column);
    return getThis();
  }
  
  public Object getFirstValue(String value) throws SQLException {
    
    // Get Data Source
    String dataSource = (String) getOption(DbRecordSettings.DATA_SOURCE);
    String from = (String) getOption(DbRecordSettings.TABLE);
    String orderBy = (String) getOption(DbRecordSettings.ORDER_BY);
    
    // Get Value Colum
    String valueCol = (String) getOption(DbRecordSettings.CHOOSER_VALUE_COLUMN);
    // Key column is chosen in this order: chooserValueColumn, else the first configured column,
    // else the first column of the table's metadata (JDBC column indexes start at 1).
    if (valueCol == null) {
      String[] columns = (String[]) getOption(DbRecordSettings.COLUMNS);
      if (Util.notEmpty(columns)) {
        valueCol = columns[0];
      } else {
        ResultSetMetaData metadata = DBUtil.getColumnsMetaData(dataSource, from, null);
        // With null metadata, valueCol stays null for the lookup.
        if (metadata != null ) {
          valueCol = metadata.getColumnName(1);
        }
      }
    }
    
    // Label column is read through ControlUtils.getOption, which is given valueCol as its last
    // argument.
    String labelCol = ControlUtils.getOption(this, DbRecordSettings.CHOOSER_LABEL_COLUMN, valueCol);
    
    // valueCol and value go in as one-element arrays, pairing the one column with the one value to
    // match; labelCol, table and orderBy come from the stored options.
    return DBUtil.getFirstValue(dataSource, labelCol, from, orderBy, new String[] {valueCol}, new String[] {value}, true);
  }
}
