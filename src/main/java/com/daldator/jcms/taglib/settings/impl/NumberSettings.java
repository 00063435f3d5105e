/*
 * Configures a number control: resolveOptions derives the numeric type and a unit prefix or suffix
 * from a field entry, and the is-methods read that type back.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractTextSettings;
import com.daldator.util.Util;

public class NumberSettings extends AbstractTextSettings<NumberSettings> {
  
  /* Constant to identify the number type */
  public static final String TYPE = "type";
  
  @Override
  public ControlType getType() {
    return ControlType.NUMBER;
  }
  
  @Override
  protected NumberSettings getThis() {
    return this;
  }
  
  @Override
  public void resolveOptions(TypeFieldEntry entry) {
    super.resolveOptions(entry);
    // Scalar and array fields share a type; any other field type stores nothing, which isInteger
    // then reports as integer.
    if (entry.isTypeDouble() || entry.isTypeDoubleArray()) {
      numberType(double.class);
    } else if (entry.isTypeLong() || entry.isTypeLongArray()) {
      numberType(long.class);
    }
    String unitBefore = entry.getUnitBefore();
    if (Util.notEmpty(unitBefore)) {        
      prepend(unitBefore);
    }
    String unitAfter = entry.getUnitAfter();
    if (Util.notEmpty(unitAfter)) {        
      append(unitAfter);
    }
  }
  
  /**
   * Setter number type
   * @param numberClazz
   * @return
   */
  public NumberSettings numberType(Class<? extends Number> numberClazz) {
    // A null class is ignored, leaving any earlier type in place.
    if(numberClazz != null) {
      addOption(TYPE, numberClazz);
    }
    return getThis();
  }
  
  /* 
   * Determine number type 
   */
  
  public boolean isInteger() {
    // Integer is the fallback: true when no type is stored or it is neither double nor long.
    return !isDouble() && !isLong();
  }
  
  public boolean isDouble() {
    Class<? extends Number> numberClazz = getOption(TYPE);
    // Primitive and boxed classes both count, so numberType(Double.class) and
    // numberType(double.class) give the same answer.
    return double.class.equals(numberClazz) || Double.class.equals(numberClazz);
  }
  
  public boolean isLong() {
    Class<? extends Number> numberClazz = getOption(TYPE);
    return long.class.equals(numberClazz) || Long.class.equals(numberClazz);
  }

}
