package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.BasicSettings;
import com.daldator.util.Util;

/**
 * SQL query widget settings.
 * 
 */
public class SqlQuerySettings extends BasicSettings<SqlQuerySettings> {

    public static final String DATA_SOURCE = "dataSource";
    public static final String MAX_ROWS = "maxRows";

    @Override
    public ControlType getType() {
        return ControlType.SQLQUERY;
    }

    @Override
    protected SqlQuerySettings getThis() {
        return this;
    }

    /**
     * Copies the field's data source and row limit into options; an empty name or a limit of zero
     * or less leaves that option unset.
     */
    @Override
    public void resolveOptions(TypeFieldEntry fieldEntry) {
        super.resolveOptions(fieldEntry);

        String dataSourceName = fieldEntry.getDataSource();
        if (Util.notEmpty(dataSourceName)) {
            dataSource(dataSourceName);
        }

        int maxRows = fieldEntry.getMaxRows();
        if (maxRows > 0) {
            maxRows(maxRows);
        }
    }

    /**
     * Specify the name of the dataSource.
     * 
     * @param dataSourceName
     *            the name of a data source jcms properties
     */
    public SqlQuerySettings dataSource(String dataSourceName) {
        // Stored under DATA_SOURCE as the name given.
        addOption(DATA_SOURCE, dataSourceName);
        return getThis();
    }

    /**
     * Specify the maximum number of rows to display.
     */
    public SqlQuerySettings maxRows(int maxRows) {
        addOption(MAX_ROWS, maxRows);
        return getThis();
    }
}
