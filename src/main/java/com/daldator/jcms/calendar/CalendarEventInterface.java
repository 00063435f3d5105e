/*
 * Contract shared by calendar events: dates, attendees and groups, reminder, periodicity,
 * resources, documents and flags, plus the derived operations that AbstractCalendarEvent
 * implements (duration, overlap, attendee sets, reminders and icon HTML). The selectors and
 * comparator in AbstractCalendarEvent work through this interface, so any implementation can be
 * filtered or sorted with them.
 */
package com.daldator.jcms.calendar;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;

import java.util.Date;
import java.util.TreeSet;

@Deprecated
public interface CalendarEventInterface {

  Date getStartDate();
  Date getEndDate();  
  String getImportanceLevel();  
  boolean getAuthorAttendee();
  void setAuthorAttendee(boolean b);  
  boolean getDayEventFlag();  
  void setStartDate(Date d);  
  void setEndDate(Date d);  
  long getReminderDuration();  
  void setReminderDuration(long d);  
  Member[] getAttendingMembers();
  void setAttendingMembers(Member[] ms);
  Group[] getAttendingGroups();
  void setAttendingGroups(Group[] gs);  
  String getLocation();
  void setLocation(String ml);
  String getPeriodicity();
  void setPeriodicity(String type);
  Date getPeriodicityEndDate();
  void setPeriodicityEndDate(Date p);
  boolean getPrivateFlag();
  void setPrivateFlag(boolean isPrivate);
  AbstractEventResource[] getResources();
  void setResources(AbstractEventResource[] resourcesArray);
  FileDocument[] getDocuments();
  void setDocuments(FileDocument[] documentsArray);
  boolean getSendEventUpdateMail();
  void setSendEventUpdateMail(boolean sendEventUpdateMail);
  boolean getFreeSignUp();
  void setFreeSignUp(boolean freeSignUp);
  String getLocation(String lang);
  String getDescription(String lang);

  long getEventDuration();
  boolean overlapWith(CalendarEventInterface calendarEvent);  
  boolean overlapWith(Date start, Date end);  
  boolean isAttendee(Member mbr);
  boolean isAttendee(Member mbr, boolean checkReadRight);  
  boolean isReminderEnabled();
  Date getReminderDate();  
  TreeSet<Member> getAllAttendingMembersSet();  
  TreeSet<Member> getAllAttendingMembersSet(boolean checkReadRight);  
  TreeSet<Member> getAttendingMemberSet();  
  boolean removeAttendee(Member mbr);
  void updateAllAttendingMembersSet();
  void remind();
  
  String getDataIconHtml();
  String getDataIconHtml(String lang, IconSize iconSize);
  
  /**
   * Icon sizes used to pick icon property keys. getDataIcon uses the constant's name in the key,
   * while getSize returns the number bound to each constant.
   */
  public enum IconSize {
    SMALL(16), MEDIUM(32), LARGE(64);
    private int size;
    IconSize(int size){
      this.size = size;
    }
    public int getSize() {
      return size;
    }
  }
  
  

  /** 
   * Tells whether the front office calendar edition modal is used for this event
   */
  public boolean getUseFrontOfficeCalendarEditionModal();
}
