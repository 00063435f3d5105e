/*
 * Settings for the boolean control: a selector set to inline, over the values true and false with
 * matching label keys. resolveOptions runs the inherited resolution, calls select for multi-valued
 * fields, then sets both arrays to null.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.SelectorSettings;

public class BooleanSettings extends SelectorSettings<BooleanSettings> {

  private static final String[] BOOLEAN_ENUM_LABELS = new String[] {
      "ui.com.lbl.true",
      "ui.com.lbl.false"
  };

  private static final String[] BOOLEAN_ENUM_VALUES = new String[] {
      "true",
      "false"
  };

  public BooleanSettings() {
    inline();
    // Passing clones keeps the shared static arrays from being changed through these settings.
    enumValues(BOOLEAN_ENUM_VALUES.clone());
    enumLabels(BOOLEAN_ENUM_LABELS.clone());
  }

  @Override
  public ControlType getType() {
    return ControlType.BOOLEAN;
  }

  @Override
  protected BooleanSettings getThis() {
    return this;
  }

  @Override
  public void resolveOptions(TypeFieldEntry field) {
    super.resolveOptions(field);
    if (field.isTypeMV()) {
      select();
    }
    // The casts choose the array-typed overloads for the null argument.
    enumValues((Object[]) null);
    enumLabels((String[]) null);
  }
}
