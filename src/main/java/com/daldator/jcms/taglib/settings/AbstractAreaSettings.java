/*
 * Settings base for multi-line text areas: it copies a field's row count into the "rows" option
 * and binds change scripts to the "input" event.
 */
package com.daldator.jcms.taglib.settings;

import com.daldator.jcms.TypeFieldEntry;

public abstract class AbstractAreaSettings<T extends AbstractAreaSettings<T>> extends BasicSettings<T> {

  public static final String ROWS = "rows";

  public AbstractAreaSettings() {
    super();
  }

  @Override
  public void resolveOptions(TypeFieldEntry field) {
    super.resolveOptions(field);
    int rows = field.getRows();
    // A row count of 0 or less leaves any earlier "rows" option untouched.
    if (rows > 0) {
      rows(rows);
    }
  }

  public T rows(int rows) {
    addOption(ROWS, rows);
    return getThis();
  }

  @Override
  public T onChange(String js) {
    return trigger("input", js);
  }

}
