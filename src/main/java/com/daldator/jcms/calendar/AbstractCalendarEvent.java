/*
 * Base class for calendar event content. It leaves dates, attendees, reminder and display
 * properties to subclasses and builds shared logic on them: duration and overlap tests, selectors
 * and a start-date comparator for filtering and sorting events, a cached set of effective
 * attendees, reminder alerts, integrity checks and icon lookup. The effective attendees merge
 * direct members (plus the author when flagged) with members of attending groups, and two variants
 * are cached: one filtered by read rights and one not. Both caches are cleared only by
 * updateAllAttendingMembersSet, which removeAttendee calls. performCreate and performUpdate keep
 * sdate aligned with the start date before delegating to Content.
 */
package com.daldator.jcms.calendar;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Content;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.wiki.WikiRenderer;
import com.daldator.jcms.wiki.WikiRenderingHints;
import com.daldator.jstore.BasicStorable;
import com.daldator.jstore.Storable;
import com.daldator.util.DateComparator;
import com.daldator.util.DateUtil;
import com.daldator.util.HtmlUtil;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public abstract class AbstractCalendarEvent extends Content implements CalendarEventInterface{

  public static final String REVISION = "$Revision: 119110 $";

  private static final Logger logger = Logger.getLogger(AbstractCalendarEvent.class);
  
  // Reminder alert name
  public static final String REMINDER_ALERT = "reminder";

  /**
   * Fallback icon property key, tried when no class-specific icon key has a value.
   */
  private static final String DEFAULT_ICON_KEY = "types.CalendarEvent.icon";
  /**
   * Suffix appended to icon keys when the event has a periodicity other than none.
   */
  private static final String PERIODICAL = ".periodical";
  
  /** Constructor AbstractCalendarEvent
   *  Constructor
   */ 
  public AbstractCalendarEvent() {
    super();
  }

  /** Constructor AbstractCalendarEvent
   *  Copy Constructor
   */ 
  public AbstractCalendarEvent(Content obj) {
    super(obj);
  }  

  public abstract Date getStartDate();

  public abstract Date getEndDate();

  public abstract String getImportanceLevel();

  public abstract boolean getAuthorAttendee();

  public abstract void setAuthorAttendee(boolean b);

  public abstract boolean getDayEventFlag();

  public abstract void setStartDate(Date d);

  public abstract void setEndDate(Date d);
  
  /**
   * Returns end minus start in milliseconds, or -1 when either date is missing. For example, 10:00
   * to 11:30 gives 5,400,000. An end before the start would give a negative value, which
   * checkIntegrity rejects with bad-end-date.
   */
  public long getEventDuration() {
    if (this.getStartDate() == null || this.getEndDate() == null)  return -1;
    return this.getEndDate().getTime() - this.getStartDate().getTime();
  }
  
  public boolean overlapWith(CalendarEventInterface calendarEvent) {
    return overlapWith(calendarEvent.getStartDate(), calendarEvent.getEndDate());
  }
  
  /**
   * The given range is passed first and this event's dates second, with the last flag set to
   * false.
   */
  public boolean overlapWith(Date start, Date end) {
    return DateUtil.overlapWith(start, end, getStartDate(), getEndDate(), false);
  }
  
  /**
   * Selects calendar events whose dates overlap the range. Data that is not a
   * CalendarEventInterface is never selected.
   */
  public static class CalendarEventDateSelector implements DataSelector {
    
    protected Date startDate;
    protected Date endDate;
    /**
     * Null means the day-event flag is not filtered. When set, only events whose getDayEventFlag
     * matches it can be selected.
     */
    protected Boolean dayEventFlag = null;
    
    public CalendarEventDateSelector(Date start, Date end) {
      this.startDate = start;
      this.endDate = end;
    }
    
    public CalendarEventDateSelector(Date start, Date end, boolean dayEvent) {
      this.startDate = start;
      this.endDate = end;
      this.dayEventFlag = new Boolean(dayEvent);
    }
    
    @Override
    public boolean isSelected(Data d) {
      if (! (d instanceof CalendarEventInterface)) return false;
      CalendarEventInterface calendarEvent = (CalendarEventInterface)d;
      if (dayEventFlag == null) {
        return DateUtil.overlapWith(calendarEvent.getStartDate(), calendarEvent.getEndDate(), 
            startDate, endDate, false);
      }
      
      // With a flag set, events with a different day-event flag are rejected before any date test.
      if (calendarEvent.getDayEventFlag() != dayEventFlag.booleanValue()) return false;
      
      // If we have a day event then we check if the day is between start and end
      if (!dayEventFlag) {
        return DateUtil.overlapWith(calendarEvent.getStartDate(), calendarEvent.getEndDate(), 
            startDate, endDate, false);
      }
      
      // For day events the argument order is swapped: the selector range goes first and the
      // event's dates second.
      return DateUtil.overlapWith(startDate, endDate, 
          calendarEvent.getStartDate(), calendarEvent.getEndDate(), false);
    }
  }
  
  public static CalendarEventDateSelector getCalendarEventDateSelector(Date start, Date end) {
    return new CalendarEventDateSelector(start, end);
  }
  
  public static CalendarEventDateSelector getCalendarEventDateSelector(Date start, Date end, boolean dayEvent) {
    return new CalendarEventDateSelector(start, end, dayEvent);
  }
  
  /**
   * Orders null before non-null, then by start date through DateComparator. Ties are broken by
   * storable id, so two distinct events with the same start never compare as 0 and both survive in
   * a sorted set.
   */
  public static class StartDateComparator<T extends CalendarEventInterface> implements Comparator<T> {
    
    @Override
    public int compare(T o1, T o2) {
      
      if(o1 == null){
        if (o2 == null) {
          return 0;
        }
        
        return -1;
      }
      
      if(o2 == null){
        return 1;
      }
      
      // Compare on date first
      int compare = DateComparator.compareDate(o1.getStartDate(), o2.getStartDate());
      if (compare != 0) return compare;
      
      // Two date are the same: we use id to be sure we have comparator consistent with equals
      return BasicStorable.IdComparator.compareStorableId((Storable) o1, (Storable) o2);
    }
  }
  
  public static StartDateComparator<CalendarEventInterface> getStartDateComparator() {
    return new StartDateComparator<CalendarEventInterface>();
  }
  
  public boolean isAttendee(Member mbr) {
    return isAttendee(mbr, false);
  }
  
  /**
   * Looks the member up in the cached set from getAllAttendingMembersSet, so group members and the
   * flagged author count as attendees. Null members are never attendees.
   */
  public boolean isAttendee(Member mbr, boolean checkReadRight) {
    if (mbr == null) return false;
    Set<Member> attendees = this.getAllAttendingMembersSet(checkReadRight);
    // We check if the member is an attendee and is not umacceptable member
    if (attendees != null && attendees.contains(mbr)) return true;
    return false;
  }
  
  /**
   * Selects events where at least one listed member is an attendee, with or without the read-right
   * check. A null or empty list selects nothing.
   */
  public static class CalendarEventAttendeeSelector implements DataSelector {
    
    final List<Member> mbrList;
    final boolean checkReadRight;
    
    public CalendarEventAttendeeSelector(Member mbr) {
      this(Arrays.asList(mbr), false);
    }
    
    public CalendarEventAttendeeSelector(List<Member> mbrList) {
      this(mbrList, false);
    }
    
    public CalendarEventAttendeeSelector(Member mbr, boolean checkReadRight) {
      this(Arrays.asList(mbr), checkReadRight);
    }
    
    public CalendarEventAttendeeSelector(List<Member> mbrList, boolean checkReadRight) {
      this.mbrList = mbrList;
      this.checkReadRight = checkReadRight;
    }
    @Override
    public boolean isSelected(Data d) {
      if (! (d instanceof CalendarEventInterface)) return false;
      if (Util.isEmpty(mbrList)) return false;
      CalendarEventInterface calendarEvent = (CalendarEventInterface)d;
      for (Member mbr : mbrList) {
        if (calendarEvent.isAttendee(mbr, this.checkReadRight)) return true;
      }
      return false;
    }
  }
  
  public static CalendarEventAttendeeSelector getCalendarEventAttendeeListSelector(List<Member> mbrList) {
    return new CalendarEventAttendeeSelector(mbrList);
  }
  
  public static CalendarEventAttendeeSelector getCalendarEventAttendeeListSelector(List<Member> mbrList, boolean checkReadRight) {
    return new CalendarEventAttendeeSelector(mbrList, checkReadRight);
  }
  
  public static CalendarEventAttendeeSelector getCalendarEventAttendeeSelector(Member mbr) {
    return new CalendarEventAttendeeSelector(mbr);
  }
  
  public static CalendarEventAttendeeSelector getCalendarEventAttendeeSelector(Member mbr, boolean checkReadRight) {
    return new CalendarEventAttendeeSelector(mbr, checkReadRight);
  }

  public abstract long getReminderDuration();

  public abstract void setReminderDuration(long d);
  
  public abstract Member[] getAttendingMembers();

  public abstract void setAttendingMembers(Member[] ms);

  public abstract Group[] getAttendingGroups();

  public abstract void setAttendingGroups(Group[] gs);

  /**
   * Enabled only for a positive duration. remind sets the duration to 0 after sending, which
   * disables it.
   */
  public boolean isReminderEnabled() {
    if (this.getReminderDuration() <= 0)  return false;
    return true;
  }
  
  /**
   * The reminder duration is in seconds. A 14:00 start with a duration of 900 gives a reminder at
   * 13:45. Returns null when reminders are disabled or the start date is missing.
   */
  public Date getReminderDate() {
    if (! isReminderEnabled() || getStartDate() == null)  return null;
    // Compute the reminder date 
    return new Date(getStartDate().getTime() - getReminderDuration() * 1000l);
  }
  
  /**
   * Cache of the read-right-filtered attendee set. It is transient, so it is rebuilt lazily after
   * deserialization.
   */
  private transient TreeSet<Member> allAttendingMembersSet = null;
  // This is an additional cache for members not changing with the ControllerContext (Member with read right
  // on this data)
  private transient TreeSet<Member> allAttendingMembersNoReadCheckSet = null;
  
  public synchronized TreeSet<Member> getAllAttendingMembersSet() {
    return getAllAttendingMembersSet(true);
  }
  
  /**
   * Returns the cached set for the requested variant if present, otherwise builds, stores and
   * returns it. The returned set is the cached instance itself. Synchronized so that two threads
   * do not build the same cache concurrently.
   */
  public synchronized TreeSet<Member> getAllAttendingMembersSet(boolean checkReadRight) {
    
    TreeSet<Member> cache = null; 
    
    if (checkReadRight) {
      cache = this.allAttendingMembersSet;
    }
    else {
      cache = this.allAttendingMembersNoReadCheckSet;
    }
    
    if (cache != null) {
      if (logger.isDebugEnabled()) logger.debug("Use cached attending member set of event " + this);
      return cache;
    }
    
    // Uses Member's natural ordering, unlike getAttendingMemberSet, which orders by name.
    TreeSet<Member> memberSet = new TreeSet<Member>();
    
    if (logger.isDebugEnabled()) {
      logger.debug("Cache attending member set of event " + this);
    }
    
    // Read members in group
    Group[] groups = this.getAttendingGroups();

    if (Util.notEmpty(groups)) {
      for (Group g : groups) {
        if (g != null) {

          // Members of each attending group are filtered through getAttendeeSelector: always
          // enabled members, plus read rights on this event when checkReadRight is true.
          memberSet.addAll(
              JcmsUtil.select(g.getMemberSet(), getAttendeeSelector(this, checkReadRight), ComparatorManager.getComparator(Member.class, "name")));

          // Database-backed members of the group are fetched separately by group id, turned from
          // ids into DBMember data, and passed through the same filter.
          AllMemberQueryHandler handler = new AllMemberQueryHandler();
          handler.setGid(g.getId());
          Set<? extends Member> sqlGroups = JcmsUtil.idCollectionToDataHashSet(handler.getIdResultList(), DBMember.class);
          memberSet.addAll(JcmsUtil.select(sqlGroups, getAttendeeSelector(this, checkReadRight), ComparatorManager.getComparator(Member.class, "name")));

        }
      }
    }

    // Read members

    if (checkReadRight) {
      // Direct attendees and the flagged author go through the same selector only when read rights
      // are checked. In the other branch they are added without even the enabled-member test.
      for (Member member : this.getAttendingMemberSet()) {
        // Test if this event is visible for the user
        if (getAttendeeSelector(this, checkReadRight).isSelected(member)) {
          memberSet.add(member);
        }
      }
    } else {
      memberSet.addAll(getAttendingMemberSet());
    }
    
    if (checkReadRight) {
      allAttendingMembersSet = memberSet;
    } else {
      allAttendingMembersNoReadCheckSet = memberSet;
    }
    
    return memberSet;
  }

  /**
   * Builds a fresh, uncached, name-ordered set of the author (when getAuthorAttendee is true) and
   * the directly attending members. Group members are not included.
   */
  public TreeSet<Member> getAttendingMemberSet() {
    TreeSet<Member> memberSet = new TreeSet<Member>(Member.getNameComparator());
    if(getAuthor() != null && getAuthorAttendee()) {
      memberSet.add(getAuthor());
    }
    Util.addAll(getAttendingMembers(), memberSet);
    return memberSet;
  }

  /**
   * Nulls every direct attendee with the same id as mbr, drops the nulls, and stores the result
   * and refreshes both caches only when something matched. Members present only through groups or
   * authorship are not removed. Returns false for a null array, a null member or no match.
   */
  public boolean removeAttendee(Member mbr) {
    Member[] attendingMembers = getAttendingMembers();
    if(attendingMembers == null || mbr == null){
      return false;
    }
    
    boolean res = false;
    for (int i = 0; i < attendingMembers.length; i++) {
      if (attendingMembers[i] != null && JcmsUtil.isSameId(mbr, attendingMembers[i])) {
        res = true;
        attendingMembers[i] = null;
      }
    }
    
    Member[] attendingMembersclean = (Member[]) Util.cleanObjectArray(attendingMembers);
    
    if (res) {
      setAttendingMembers(attendingMembersclean);
      updateAllAttendingMembersSet();
    }
    
    return res;
  }
  
  /**
   * Clears both caches and rebuilds them immediately, so the next readers get sets reflecting the
   * current attendees and groups.
   */
  public void updateAllAttendingMembersSet() {
    allAttendingMembersSet = null;
    allAttendingMembersNoReadCheckSet = null;
    getAllAttendingMembersSet(true);
    getAllAttendingMembersSet(false);
  }
  
  /** Method to invoke in order to send a reminder
   */
  @Deprecated
  public void remind() {
    // A reminder goes out only for a visible event whose start date exists and is still in the
    // future. Afterwards the reminder duration is set to 0 so it is not sent again.
    if (! isInVisibleState()) {
      logger.warn("Calendar Event " + this.getId() + " not in a visible state, reminder not sent");
      return;
    }
    if (getStartDate() == null || getStartDate().getTime() < System.currentTimeMillis()) {
      logger.warn("Calendar Event has a start date in the past, reminder not sent");
      return;
    }

    sendReminder();
    this.setReminderDuration(0);
  }
  
  /** Send the reminder alert to the attendees who have not declined
  */
  @Deprecated
  private void sendReminder() {
    // Compute elapsed Time
    final long elapsedTime = DateUtil.roundDuration(getStartDate().getTime() - System.currentTimeMillis());

    // elapsedTime, the time left until the start rounded once before building, is shared by every
    // recipient. Each recipient gets elapsed-time formatted in their own locale. Text markup stops
    // there, while other markups also get the HTML abstract and the wiki-rendered location.
    AlertBuilder ab = new AlertBuilder(Alert.Level.ACTION, CalendarManager.ALERT_DOMAIN, REMINDER_ALERT, this) {
      
      @Override
      protected void addParams(Member recipient, Map<String, String> params, String markup) {
        Locale loc = recipient.getLocale();

        params.put("elapsed-time", DateUtil.formatDuration(elapsedTime, loc));
        
        if ("text".equals(markup)) {
          return;
        }

        params.put("abstract", getHtmlAbstract(recipient));

        // Location is only rendered for HTML emails
        final String loc1 = AbstractCalendarEvent.this.getLocation();
        if (Util.notEmpty(loc1)) { 
          WikiRenderingHints hints = new WikiRenderingHints();
          hints.setBaseUrl(channel.getUrl());
          params.put("location", "<hr/>" + WikiRenderer.wiki2html(loc1, recipient.getLocale(), hints));
        } else {
          // With no location, the parameter is set to an empty string rather than left out.
          params.put("location", "");
        }
      }
    };
    
    // Recipients are the not-declined attendees, not the full attending set.
    ab.sendAlert(getNotDeclinedAttendeeSet());
  }
  
  @Override
  public ControllerStatus checkIntegrity() { // NOSONAR this method is in relation with its super class "checkIntegrity"
    // The first failure is returned, in this order: super checks, a start date without an end
    // date, an end before the start, a past reminder, then attendees who cannot read the event.
    ControllerStatus cs = super.checkIntegrity();
    if (cs.hasFailed()) return cs;
    
    if (this.getStartDate() != null && this.getEndDate() == null) {
      cs  = new ControllerStatus();
      cs.setProp("jcmsplugin.calendar.empty-end-date");
      return cs;
    }

    if (this.getStartDate() != null && this.getEndDate() != null && this.getEndDate().before(this.getStartDate())) {
      cs  = new ControllerStatus();
      cs.setProp("jcmsplugin.calendar.bad-end-date");
      return cs;
    }
    
    // Periodic events are not checked for a past reminder
    boolean checkPeriodicity = Util.notEmpty(this.getPeriodicity()) && !CalendarManager.Periodicity.NONE.equalsIgnoreCase(this.getPeriodicity());
      
    // Periodic events skip the past-reminder test. For example, a start 10 minutes from now with a
    // reminder of 3600 seconds puts the reminder 50 minutes in the past, so past-reminder is
    // returned.
    if (this.getStartDate() != null && this.getReminderDuration() > 0 && !checkPeriodicity) {
      // Check that reminder date is not in the past
      Date nowDate = new Date();
      Date reminderDate = new Date(this.getStartDate().getTime() - 1000l * this.getReminderDuration());
      if (reminderDate.before(nowDate)) {
        cs  = new ControllerStatus();
        cs.setProp("jcmsplugin.calendar.past-reminder");
        return cs;
      }
    }
    
    cs =  checkAttendeesIntegrity(this, this.getAttendingMembers());
    if (cs.hasFailed()) return cs;
    
    return ControllerStatus.OK;
  }
  
  /** 
   * Check there is no invalid attendee can be associated to this data
   * 
   * @return Nested ControllerStatus with subStatus for each invalid attendee
   */
  public static ControllerStatus checkAttendeesIntegrity(AbstractCalendarEvent abstrEvent, Member[] attendeeArray) {
    // Skips null attendees and contact members, and skips every attendee when the event is null.
    // Each remaining attendee without read rights (canRead with true) adds a nested status
    // carrying the attendee's full name. Returns OK when there are none.
    ControllerStatus ret = ControllerStatus.OK;
    // Check Attendees
    if (Util.notEmpty(attendeeArray)) {
      List<Member> invalidMember = new ArrayList<Member>();
      for (Member attendeeMember : attendeeArray) {
        if (attendeeMember == null || attendeeMember.isContact() || abstrEvent == null) {
          continue;
        }
        if (! attendeeMember.canRead(abstrEvent, true)) {
          invalidMember.add(attendeeMember);
        }
      }
      if (invalidMember.size() > 0) {
        ret  = new ControllerStatus();
        for (Member invalidAttendee : invalidMember) {
          ControllerStatus retAtt  = new ControllerStatus();
          retAtt.setProp("jcmsplugin.calendar.invalid-attendee",  invalidAttendee.getFullName());
          ret.addNestedStatus(retAtt);
        }
      }
    }
    
    return ret;
  } 

  

  @Override
  public void performCreate(Member member, Map otherArgs) {
    // In creation default startDate is used for sdate
    if (this.getStartDate() != null && this.getSdate() == null) {
      // On creation, sdate takes the start date only when sdate was left unset.
      this.setSdate(this.getStartDate());
    }
    super.performCreate(member, otherArgs);
  }

  @Override
  public void performUpdate(Member member, Map otherArgs) {
    // Compares against the stored version with the same id. When none is found, sdate is left
    // untouched.
    AbstractCalendarEvent refObj = (AbstractCalendarEvent) channel.getData(this.getId());
    if (refObj != null) {
      // In case startdate has been modified and not sdate, we change sdate
      boolean modifiedDate = (this.getStartDate() == null && refObj.getStartDate() != null) ||
                             (this.getStartDate() != null && !this.getStartDate().equals(refObj.getStartDate()));

      boolean modifiedSDate = (this.getSdate() == null && refObj.getSdate() != null) ||
          (this.getSdate() != null && !this.getSdate().equals(refObj.getSdate()));
      
      // sdate was following the previous start date
      boolean sdateFollowsDate = this.getSdate() == null || this.getSdate().equals(refObj.getStartDate());
      // sdate moves with the start date only if the start date changed, sdate did not change in
      // this edit, and sdate was null or equal to the old start date. For example, if the old
      // start and sdate are both T1 and the start moves to T2, sdate becomes T2.
      if (modifiedDate && !modifiedSDate && sdateFollowsDate) {
        this.setSdate(this.getStartDate()) ;
      }
    }
    super.performUpdate(member, otherArgs);
  }
  
  // Abstract declarations of CalendarEventInterface methods
  public abstract void setFreeSignUp(boolean freeSignUp);
  public abstract boolean getFreeSignUp();
  
  public abstract void setSendEventUpdateMail(boolean sendEventUpdateMail);
  public abstract boolean getSendEventUpdateMail();
  

  public abstract void setDocuments(FileDocument[] documentsArray);
  public abstract FileDocument[] getDocuments();
  
  public abstract void setResources(AbstractEventResource[] resourcesArray);
  public abstract AbstractEventResource[] getResources();
  
  public abstract void setPrivateFlag(boolean isPrivate);
  public abstract boolean getPrivateFlag();
  
  public abstract void setPeriodicity(String type);
  public abstract String getPeriodicity();
  
  public abstract void setLocation(String ml);
  public abstract String getLocation();
  public abstract String getLocation(String lang);
  
  public abstract String getDescription(String lang);
  

  @Override
  public boolean getUseFrontOfficeCalendarEditionModal() {
    // Always true for calendar events.
    return true;
  }
  
  @Override
  public String getDataIcon() {
    return this.getDataIcon(IconSize.SMALL);
  }
  
  /**
   * Tries property keys from most to least specific. For a periodic event at size MEDIUM:
   * types.<class simple name>.icon.MEDIUM.periodical, then
   * types.CalendarEvent.icon.MEDIUM.periodical, then types.CalendarEvent.icon.MEDIUM, and finally
   * types.CalendarEvent.icon. The class-specific key without the periodic suffix is not tried for
   * periodic events.
   */
  protected String getDataIcon(IconSize iconSize) {
    boolean isPeriodic = !Util.isEmpty(this.getPeriodicity()) && !CalendarManager.Periodicity.NONE.equalsIgnoreCase(this.getPeriodicity());
    
    String icon = channel.getProperty("types." + this.getClass().getSimpleName() + ".icon" + (iconSize!=null ? "."+iconSize : "") + (isPeriodic ? PERIODICAL : ""), null);
    if(Util.isEmpty(icon)) {
      icon = channel.getProperty(DEFAULT_ICON_KEY  + (iconSize!=null ? "."+iconSize : "") + (isPeriodic ? PERIODICAL : ""), null);
      if(Util.isEmpty(icon)) {
        icon = channel.getProperty(DEFAULT_ICON_KEY  + (iconSize!=null ? "."+iconSize : ""), null);
      }
    }
    
    return Util.notEmpty(icon) ? icon : channel.getProperty(DEFAULT_ICON_KEY);
  }
  
  @Override
  public String getDataIconHtml(String lang, IconSize iconSize) {
    
    // A null size falls back to the inherited single-argument version. An empty language is
    // replaced by the current user's language.
    if(iconSize == null) {
      return getDataIconHtml(lang);
    }
    
    if(Util.isEmpty(lang)) {
      lang = channel.getCurrentUserLang();
    }
    
    return HtmlUtil.getHtmlIcon(getDataIcon(iconSize), getDataIconAlt(lang), getDataIconTitle(lang));
  }
  
  /* Attendee Selectors */
  
  public abstract Set<Member> getNotDeclinedAttendeeSet();
  
  /**
   * Returns a selector that ensure that an attendee
   * has the right to see the event.
   */
  public static DataSelector getAttendeeSelector(final CalendarEventInterface param, boolean checkReadRight) {
    // Always requires an enabled member. With read rights checked, members must also pass
    // canBeReadBy on the event. Events that are not a Publication, and non-Member data, pass that
    // second test unconditionally.
    if (checkReadRight) {
      return new AndDataSelector(new Member.EnabledSelector(), new DataSelector() {
        private CalendarEventInterface event = null;
        
        // Returns this so the anonymous selector can be created and bound to the event in one
        // expression.
        public DataSelector init(CalendarEventInterface ev) {
          if (ev instanceof Publication) {
            event = ev;
          }
          return this;
        }

        @Override
        public boolean isSelected(Data attendee) {
          if (event == null) {
            return true;
          }
          if (attendee instanceof Member) {
            return ((Publication) event).canBeReadBy((Member) attendee);
          }
  
          return true;
        }
      }.init(param));
    } else {
      return new Member.EnabledSelector();
    }
  }
}
