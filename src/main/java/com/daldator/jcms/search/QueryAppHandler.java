package com.daldator.jcms.search;

import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.taglib.settings.impl.DateSettings;

/**
 * Base of the handlers of the search applications (e.g. the trash): a {@link QueryHandler} which
 * also gives the settings of the filter controls of the application sidebar. The controls post
 * their values to the parameters of the query ("beginDateStr", "endDateStr"...) and refresh the
 * application through ajax.
 */
public class QueryAppHandler extends QueryHandler {

  /**
   * @return the settings of the control filtering the results published after a date
   */
  public DateSettings getBeginDateSettings() {
    return getDateSettings("beginDateStr", getBeginDate());
  }

  /**
   * @return the settings of the control filtering the results published before a date
   */
  public DateSettings getEndDateSettings() {
    return getDateSettings("endDateStr", getEndDate());
  }

  private static DateSettings getDateSettings(String name, Object value) {
    DateSettings settings = new DateSettings();
    settings.name(name);
    settings.value(value);
    // Hide the clear button when no date is set
    if (value == null) {
      settings.addOption("hideClearButton", Boolean.TRUE);
    }
    settings.css("no-focus");
    settings.onChange("ajax-refresh");
    return settings;
  }

}
