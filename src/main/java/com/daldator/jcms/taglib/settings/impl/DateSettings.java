package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractTextSettings;

/**
 * The Date control type.
 *
 * @see AbstractTextSettings
 */
public class DateSettings extends AbstractTextSettings<DateSettings> {

  /**
   * The String option used to indicate if time selection is proposed in the calendar.
   */
  public static final String DISPLAY_TIME = "displayTime";

  /**
   * Date fields offer a clear button by default.
   */
  public DateSettings() {
    addOption("clearButton", true);
  }

  @Override
  public ControlType getType() {
    return ControlType.DATE;
  }

  @Override
  protected DateSettings getThis() {
    return this;
  }

  @Override
  public void resolveOptions(TypeFieldEntry field) {
    super.resolveOptions(field);

    // Time selection is offered unless the field stores a date only.
    if (!field.isDateOnly()) {
      displayTime();
    }
  }

  /**
   * This JAVASCRIPT code will be executed, when the date is selected in the calendar.
   *
   * @param js the JAVASCRIPT code triggered on the "datechange" event.
   * @return a {@code DateSettings} instance with the change option applied
   */
  @Override
  public DateSettings onChange(final String js) {
    // The calendar reports a new date through the datechange event, so onChange binds to that
    // event.
    return trigger("datechange", js);
  }

  /**
   * Allow to pass time to the calendar.
   *
   * @return a {@code DateSettings} instance with the display time option applied
   */
  public DateSettings displayTime() {
    addOption(DISPLAY_TIME, true);
    return getThis();
  }

  /**
   * Do not allow to pass time to the calendar.
   *
   * @return a {@code DateSettings} instance with the display time option applied
   */
  public DateSettings displayDateOnly() {
    addOption(DISPLAY_TIME, false);
    return getThis();
  }

}
