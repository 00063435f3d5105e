/*
 * Holds a statistics report's three dates and a long schedule value on top of the collection base
 * type, and exposes them through typed getters and setters and through name-keyed dispatch
 * methods. The Date fields go through getFieldValue and setFieldValue, while schedule, being a
 * primitive long, is reached only through getLongFieldValue and setLongFieldValue. exportXmlField
 * and importXml run the base class first and then write or read the four fields under the same
 * names, so an export followed by an import carries them across.
 */
package generated;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import com.daldator.jcms.stat.StatReport;
import java.util.Date;
import org.jdom.Element;
/**
 * Statistics report: the type PortletStatReport of WEB-INF/data/types/PortletStatReport/PortletStatReport.xml, written by the
 * TypeProcessor from its definition.
 */
public class PortletStatReport extends AbstractCollection implements StatReport {
  protected Date scheduleDate;
  protected Date startingDate;
  protected Date endingDate;
  protected long schedule;
  public PortletStatReport() {
    super();
  }
  /**
   * Copy constructor.
   */
  public PortletStatReport(PortletStatReport other) {
    super(other);
    // Only the Date references are copied, so this instance and other share the same Date objects;
    // a later setter call on one replaces its reference without touching the other, but mutating a
    // shared Date changes both.
    scheduleDate = other.scheduleDate;
    startingDate = other.startingDate;
    endingDate = other.endingDate;
    schedule = other.schedule;
  }
  public Date getScheduleDate() {
    return scheduleDate;
  }
  public void setScheduleDate(Date v) {
    scheduleDate = v;
  }
  public Date getStartingDate() {
    return startingDate;
  }
  public void setStartingDate(Date v) {
    startingDate = v;
  }
  public Date getEndingDate() {
    return endingDate;
  }
  public void setEndingDate(Date v) {
    endingDate = v;
  }
  public long getSchedule() {
    return schedule;
  }
  public void setSchedule(long v) {
    schedule = v;
  }
  @Override
  public Object getFieldValue(String field, String lang, boolean useDefault) throws NoSuchFieldException {
    // Names are compared exactly and case-sensitively; a null or unknown name, including schedule,
    // falls through to the base class, which decides the outcome for names it does not know.
    if ("scheduleDate".equals(field)) {
      return getScheduleDate();
    }
    if ("startingDate".equals(field)) {
      return getStartingDate();
    }
    if ("endingDate".equals(field)) {
      return getEndingDate();
    }
    return super.getFieldValue(field, lang, useDefault);
  }
  @Override
  public void setFieldValue(String field, Object value, String lang) throws NoSuchFieldException {
    if ("scheduleDate".equals(field)) {
      // The cast makes a value that is not a Date throw ClassCastException before the field
      // changes; a null value is accepted and clears the date.
      setScheduleDate((Date) value);
      return;
    }
    if ("startingDate".equals(field)) {
      setStartingDate((Date) value);
      return;
    }
    if ("endingDate".equals(field)) {
      setEndingDate((Date) value);
      return;
    }
    super.setFieldValue(field, value, lang);
  }
  @Override
  public long getLongFieldValue(String field) throws NoSuchFieldException {
    if ("schedule".equals(field)) {
      return getSchedule();
    }
    return super.getLongFieldValue(field);
  }
  @Override
  public void setLongFieldValue(String field, long value) throws NoSuchFieldException {
    if ("schedule".equals(field)) {
      setSchedule(value);
      return;
    }
    super.setLongFieldValue(field, value);
  }
  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    super.exportXmlField(sb, indent);
    // Fields are appended after the base class output in this fixed order; importXml looks each
    // one up by its name.
    sb.append(ExportUtil.exportField(indent, "scheduleDate", scheduleDate));
    sb.append(ExportUtil.exportField(indent, "startingDate", startingDate));
    sb.append(ExportUtil.exportField(indent, "endingDate", endingDate));
    sb.append(ExportUtil.exportField(indent, "schedule", schedule));
  }
  @Override
  public void importXml(Element elt, ImportOptions options) {
    super.importXml(elt, options);
    // Every setter is called unconditionally after the base import, so each field takes whatever
    // the parser returns, even when the element carries no such child.
    setScheduleDate(ImportUtil.parseFieldDate(elt, "scheduleDate"));
    setStartingDate(ImportUtil.parseFieldDate(elt, "startingDate"));
    setEndingDate(ImportUtil.parseFieldDate(elt, "endingDate"));
    setSchedule(ImportUtil.parseFieldLong(elt, "schedule"));
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// wESoRmk/fOD7pd1aPcBp1g==
