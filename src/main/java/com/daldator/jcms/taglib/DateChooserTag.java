/*
 * JSP tag that builds a DateWidget from its attributes, prints the widget's HTML and then resets
 * itself. A null date becomes the current time unless nowifnull is false. The showTime and
 * showWeekNumbers options reach the widget only as extra CSS class names.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.widget.DateWidget;

import java.io.IOException;
import java.util.Date;

import javax.servlet.jsp.JspException;

/**
 * Tag rendering a DateWidget for date editing; the date value is given
 * in milliseconds.
 */
public class DateChooserTag extends FormWidgetTag {

  public static final String REVISION = "$Revision: 27753 $";

  /**
   * Defaults here must match the values restored in clean.
   */
  Date          date         = null;
  boolean       showWeekNumbers = false;
  boolean       showTime       = true;
  boolean       nowifnull   = true;
  boolean       inPopup   = true;

  public void setDate(Date d)               { date = d; }
  public void setShowWeekNumbers(boolean b)     { showWeekNumbers = b; }
  public void setShowTime(boolean b)        { showTime = b; }
  public void setNowifnull(boolean b)         { nowifnull = b; }
  public void setInPopup(boolean b)           { inPopup = b; }

  protected void clean()
  {
    super.clean();
    date = null;
    showWeekNumbers = false;
    showTime = true;
    nowifnull = true;
    inPopup = true;
  }
  
  public int doStartTag() throws JspException
  {
    super.doStartTag();
    
    // With nowifnull false and no date, no value is set and the widget renders empty.
    if (date == null && nowifnull) {
      date = new Date();
    }
    
    // Create a DateWidget
    DateWidget dateWidget = new DateWidget();
    
    // Set the value
    if (date != null) {
      // The widget value is the millisecond timestamp as a decimal string.
      dateWidget.setValue("" + date.getTime());
    }
    
    // Handle css attribute
    if (css == null) {
      // css is first made non-null so the flags below can be appended. Each flag starts with a
      // space so it stays a separate class name.
      css = "";
    }
    
    // Handle showTime
    if (showTime) {
      css += " showTime";
    }
    
    // Handle showWeek
    if (showWeekNumbers) {
      css += " showWeek";
    }
    
    // Handle other attributes
    dateWidget.setSize(16);
    dateWidget.setCss(css);
    dateWidget.setWidgetName(widgetName);
    dateWidget.setFormName(formName);
    // formElementCount becomes the widget's tab index.
    dateWidget.setTabIndex(formElementCount);
    dateWidget.setContext(jcmsContext);
    
    // Output
    try {
      pageContext.getOut().print(dateWidget.getWidget());
    } catch (IOException e) {
      throw new JspException("DateChooserTag: " + e.getMessage());
    }

    // Resets attributes so a reused handler does not carry this date or these flags into its next
    // use.
    clean();
    return SKIP_BODY;
  }
}
