package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.util.Util;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
/**
 * Form handler of the type PortletStatReport (Statistics report), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditPortletStatReportHandler extends EditAbstractCollectionHandler {
  /**
   * The edited PortletStatReport, or null on creation.
   */
  protected PortletStatReport theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return PortletStatReport.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of PortletStatReport data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof PortletStatReport) {
      super.setId(id);
      theContent = (PortletStatReport) publication;
    } else {
      super.setId(null);
      theContent = null;
    }
  }
  protected Date scheduleDate = null;
  public void setScheduleDate(String v) {
    scheduleDate = null;
    if (Util.notEmpty(v)) {
      try {
        DateFormat format = (DateFormat) channel.getDateTimeFormat(userLang).clone();
        format.setLenient(false);
        scheduleDate = format.parse(v.trim());
      } catch (ParseException ex) {
        // not a date: the field stays empty
      }
    }
  }
  public Date getAvailableScheduleDate() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("scheduleDate")) {
      return theContent.getScheduleDate();
    }
    return scheduleDate;
  }
  protected Date startingDate = null;
  public void setStartingDate(String v) {
    startingDate = null;
    if (Util.notEmpty(v)) {
      try {
        DateFormat format = (DateFormat) channel.getDateTimeFormat(userLang).clone();
        format.setLenient(false);
        startingDate = format.parse(v.trim());
      } catch (ParseException ex) {
        // not a date: the field stays empty
      }
    }
  }
  public Date getAvailableStartingDate() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("startingDate")) {
      return theContent.getStartingDate();
    }
    return startingDate;
  }
  protected Date endingDate = null;
  public void setEndingDate(String v) {
    endingDate = null;
    if (Util.notEmpty(v)) {
      try {
        DateFormat format = (DateFormat) channel.getDateTimeFormat(userLang).clone();
        format.setLenient(false);
        endingDate = format.parse(v.trim());
      } catch (ParseException ex) {
        // not a date: the field stays empty
      }
    }
  }
  public Date getAvailableEndingDate() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("endingDate")) {
      return theContent.getEndingDate();
    }
    return endingDate;
  }
  protected long schedule = 0;
  public void setSchedule(long v) {
    schedule = v;
  }
  public long getAvailableSchedule() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("schedule")) {
      return theContent.getSchedule();
    }
    return schedule;
  }
  @Override
  public void setFields(Publication pub) {
    super.setFields(pub);
    PortletStatReport obj = (PortletStatReport) pub;
    obj.setScheduleDate(getAvailableScheduleDate());
    obj.setStartingDate(getAvailableStartingDate());
    obj.setEndingDate(getAvailableEndingDate());
    obj.setSchedule(getAvailableSchedule());
  }
  @Override
  public Object getAvailableField(String name) {
    if ("scheduleDate".equals(name)) {
      return getAvailableScheduleDate();
    }
    if ("startingDate".equals(name)) {
      return getAvailableStartingDate();
    }
    if ("endingDate".equals(name)) {
      return getAvailableEndingDate();
    }
    if ("schedule".equals(name)) {
      return getAvailableSchedule();
    }
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// zNS3UOL7fsl0kxP9lSuR1g==
