/*
 * JSP tag that renders a duration editor. A hidden input holds the duration in resolution units. A
 * visible number field and a unit select show the same duration as a count of the largest unit
 * that divides it exactly. Typing a number or changing the unit runs JavaScript that multiplies
 * the shown number by the unit in milliseconds and divides by resolution, which writes the result
 * back into the hidden input.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.JcmsUtil;
import com.daldator.util.Util;

import java.io.IOException;

import javax.servlet.jsp.JspException;

public class DurationChooserTag extends FormWidgetTag {

  public static final String REVISION = "$Revision: 27753 $";

  protected long             duration;

  /**
   * Milliseconds per unit of duration. The default of 1000 means duration counts seconds.
   */
  protected long             resolution = 1000L;

  public void setDuration(long d) {
    duration = d;
  }

  public void setResolution(long r) {
    resolution = r;
  }

  protected void clean() {
    super.clean();
    duration = 0L;
    resolution = 1000L;
  }

  public int doStartTag() throws JspException {
    super.doStartTag();

    try {
      // Converts to milliseconds. For example, duration 120 with resolution 1000 gives 120000.
      long ms = duration * resolution;
      long value = ms;
      // This local variable shadows the field: it is the display unit in milliseconds, while
      // this.resolution stays the stored unit.
      long resolution = 1L;

      if (value > 0L) {
        // Year, month (31 days), week, day, hour, minute, second, millisecond
        long[] timesMS = { 31536000000L, 2678400000L, 604800000L, 86400000L, 3600000L,
            60000L, 1000L, 1L };

        // Units are tried from largest to smallest and the first exact divisor wins. 120000 is not
        // a multiple of a year, month, week, day or hour, but it is a multiple of 60000, so the
        // tag shows 2 minutes. For 90000 the first exact divisor is the second, so it shows 90
        // seconds. The millisecond entry always divides, so a unit is always found.
        for (int i = 0; i < timesMS.length; i++) {
          if (ms % timesMS[i] == 0L) {
            value = ms / timesMS[i];
            resolution = timesMS[i];
            break;
          }
        }
      } else {
        // A zero or negative duration leaves the number field blank and preselects the stored
        // unit.
        resolution = this.resolution;
      }

      /* Attributes */
      String field = (formElementCount == -1) ? widgetName : "elements[" + formElementCount + "]";
      String myElement = "document." + formName + "." + field + ".value";

      String field_1 = (formElementCount == -1) ? widgetName + "_user" : "elements[" + (formElementCount + 1) + "]";
      String userElement = "document." + formName + "." + field_1 + ".value";

      // JS
      String lastName = widgetName + "_unit";
      String last = "document." + formName + "."
          + ((formElementCount == -1) ? lastName : "elements[" + (formElementCount + 2) + "]");
      // Numbers entered in the browser flow back into the hidden input. For example, 2 with the
      // minute option gives 2 * 60000 / 1000 = 120 in the hidden input.
      String jsExpression = "restrictToNumerics(this);" + myElement + " = " + userElement + " * " + last + ".options[" + last
          + ".selectedIndex].value / " + this.resolution;
      // Clearing sets the hidden value to 0 and blanks the visible number. void keeps the link
      // from navigating.
      String jsClear = "javascript:void(" + myElement + " = 0);" + "void(" + userElement + " = '');";

      StringBuffer html = new StringBuffer(2048);
      if (Util.notEmpty(css)) {
        html.append("<span class='" + css + "'>\n");
      }

      // A zero or negative duration is written as an empty value rather than the number.
      html.append("<input type='hidden' name='" + widgetName + "' value='" + (duration > 0L ? "" + duration : "") + "' />");

      // artificial input
      html.append("<input class='formTextfieldRight' type='text' name='" + widgetName + "_user" + "' value='"
          + (value > 0L ? "" + value : "") + "' size='2' onkeyup='" + jsExpression + "' />&nbsp;");

      html.append("<select name='" + widgetName + "_unit" + "' class='formSelect' onchange='" + jsExpression + "'>");

      // Only units at least as large as the stored resolution are offered, and the millisecond
      // option appears only when resolution is exactly 1. The year option is always present.
      if (this.resolution == 1L) {
        html.append("  <option value='1' " + (resolution == 1L ? "selected='selected'" : "") + ">"
            + JcmsUtil.glp(userLang, "ui.com.lbl.millis") + "</option>");
      }
      if (1000L >= this.resolution) {
        html.append("  <option value='1000' " + (resolution == 1000L ? "selected='selected'" : "") + ">"
            + JcmsUtil.glp(userLang, "ui.com.lbl.sec") + "</option>");
      }
      if (60000L >= this.resolution) {
        html.append("  <option value='60000' " + (resolution == 60000L ? "selected='selected'" : "") + ">"
            + JcmsUtil.glp(userLang, "ui.com.lbl.min") + "</option>");
      }
      if (3600000L >= this.resolution) {
        html.append("  <option value='3600000'   " + (resolution == 3600000L ? "selected='selected'" : "") + ">"
            + JcmsUtil.glp(userLang, "ui.com.lbl.hour") + "</option>");
      }
      if (86400000L >= this.resolution) {
        html.append("  <option value='86400000'    " + (resolution == 86400000L ? "selected='selected'" : "") + ">"
            + JcmsUtil.glp(userLang, "ui.com.lbl.day") + "</option>");
      }
      if (604800000L >= this.resolution) {
        html.append("  <option value='604800000'   " + (resolution == 604800000L ? "selected='selected'" : "") + ">"
            + JcmsUtil.glp(userLang, "ui.com.lbl.week") + "</option>");
      }
      if (2678400000L >= this.resolution) {
        html.append("  <option value='2678400000'  " + (resolution == 2678400000L ? "selected='selected'" : "") + ">"
            + JcmsUtil.glp(userLang, "ui.com.lbl.month") + "</option>");
      }
      html.append("  <option value='31536000000'  " + (resolution == 31536000000L ? "selected='selected'" : "") + ">"
          + JcmsUtil.glp(userLang, "ui.com.lbl.year") + "</option>");

      html.append("</select>");

      html.append("<a href=\"" + jsClear + "\"><img src='images/daldator/icons/delete.gif' title='"
          + JcmsUtil.glp(userLang, "ui.com.alt.clear") + "' alt='" + JcmsUtil.glp(userLang, "ui.com.alt.clear") + "' class='icon' /></a>");

      if (Util.notEmpty(css)) {
        html.append("</span>\n");
      }

      pageContext.getOut().print(html.toString());
    } catch (IOException e) {
      throw new JspException("DataChooserTag: " + e.getMessage());
    }

    clean();
    return SKIP_BODY;
  }

}
