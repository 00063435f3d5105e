/*
 * Settings base for controls that pick data objects of one class. The "dataClass" option comes
 * from getDataClass, and chooser parameters start with "multivalue".
 */
package com.daldator.jcms.taglib.settings;

import com.daldator.jcms.Data;

import java.util.Map;

public abstract class AbstractDataSettings<T extends AbstractDataSettings<T>> extends AbstractChooserSettings<T> {

  public static final String DATA_CLASS     = "dataClass";

  public abstract Class<? extends Data> getDataClass();


  public AbstractDataSettings() {
    super();
  }

  @Override
  public <V> V getOption(String name) {
    // "dataClass" is never read from stored options: it always reflects getDataClass().
    if (DATA_CLASS.equals(name)) {
      return (V) getDataClass();
    }
    return super.getOption(name);
  }

  @Override
  protected String getChooserOption(Map<String, String[]> ajaxAttributes) {
    // Adds only "multivalue", and only when "multiple" is set. Otherwise the result is an empty
    // string that subclasses append to.
    StringBuilder sb = new StringBuilder();

    Boolean multiple = (Boolean) getOption("multiple");
    if (multiple != null) {
      ControlUtils.appendQueryStringParam(sb, "multivalue", multiple.toString());
    }
    return sb.toString();
  }
}
