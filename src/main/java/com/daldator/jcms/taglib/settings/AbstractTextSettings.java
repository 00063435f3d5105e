/*
 * Settings base for text inputs that binds change scripts to the "input" event instead of a change
 * event.
 */
package com.daldator.jcms.taglib.settings;

public abstract class AbstractTextSettings<T extends AbstractTextSettings<T>> extends BasicSettings<T> {

  @Override
  public T onChange(String js) {
    return trigger("input", js);
  }

}
