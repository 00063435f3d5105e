package com.daldator.jcms;

import com.daldator.jcms.comparator.BasicComparator;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.i18n.PhoneNumber;
import com.daldator.jcms.i18n.PhoneNumberUtil;
import com.daldator.jcms.member.MemberDeleteManager;
import com.daldator.jstore.BasicStorable;
import com.daldator.util.DateComparator;
import com.daldator.util.ReverseComparator;
import com.daldator.util.Util;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Model a jcms user
 */
public class Member extends Data implements EditableData {

  /**
   * Publication and content sets live in the shared index manager rather than on the member, so
   * reads and updates below go through it.
   */
  private static final MemberIndexManager indexMgr = MemberIndexManager.getInstance();
  
  /**
   * Member kind. 0 selects accounts (AccountSelector) and 1 selects contacts (ContactSelector).
   */
  protected int usage = 0;
   
  /**
   * login used for authentification
   */
  protected String login = "";

  /**
   * password used for authentification
   */
  protected String password;

  protected String firstName;

  protected String organization;

  protected String department;

  protected String jobTitle;

  protected String email = "";

  protected String phone;

  protected String mobile;

  protected String street;

  protected String postalCode;

  protected String poBox;

  protected String region;

  protected String locality;

  protected String address;

  protected String info = "";

  protected String photo;

  /**
   * Specifies whether this member is an administrator
   */
  protected boolean isAdmin = false;

  protected java.util.HashMap<String, DataRight> rightFromClassMap;

  /**
   * transient cache of the groups this member belongs to
   */
  protected transient Group[] groups;

  /**
   * Cache for getFullName
   */
  protected transient String fullName;

  /**
   * Cached full email, reset when the email changes
   */
  protected transient String fullEmail;

  /**
   * Returns the job title
   */
  public String getJobTitle() {
    return jobTitle;
  }

  /**
   * Sets the job title
   * @param jobTitle the job title to set
   */
  public void setJobTitle(String jobTitle) {
    this.jobTitle = jobTitle;
  }

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  /**
   * Return the parsed member phone number
   * 
   * @return {@link PhoneNumber}
   */
  public PhoneNumber getPhoneNumber() {
    // The number is parsed using the member's country, so changing the country can change the
    // result for the same phone string.
    return PhoneNumberUtil.parseNumber(getPhone(), getCountry());
  }

  public String getMobile() {
    return mobile;
  }

  public void setMobile(String mobile) {
    this.mobile = mobile;
  }

  /**
   * Return the parsed member mobile phone number
   * 
   * @return {@link PhoneNumber}
   */
  public PhoneNumber getMobilePhoneNumber() {
    // Parsed with the member's country, like getPhoneNumber.
    return PhoneNumberUtil.parseNumber(getMobile(), getCountry());
  }

  public String getStreet() {
    return street;
  }

  public void setStreet(String street) {
    this.street = street;
  }

  public String getPostalCode() {
    return postalCode;
  }

  public void setPostalCode(String postalCode) {
    this.postalCode = postalCode;
  }

  public String getPoBox() {
    return poBox;
  }

  public void setPoBox(String poBox) {
    this.poBox = poBox;
  }

  public String getRegion() {
    return region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public String getLocality() {
    return locality;
  }

  public void setLocality(String locality) {
    this.locality = locality;
  }

  public String getAddress() {
    return address;
  }

  public boolean hasAnyAddress() {
    return hasStructuredAddress() || Util.notEmpty(getAddress());
  }

  public boolean hasStructuredAddress() {
    return Util.notEmpty(getStreet())
        || Util.notEmpty(getLocality())
        || Util.notEmpty(getRegion())
        || Util.notEmpty(getPoBox())
        || Util.notEmpty(getPostalCode());
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
    // fullEmail is cached from the email, so it is dropped here and rebuilt on next use.
    fullEmail = null;
  }

  public String getInfo() {
    return info;
  }

  public void setInfo(String info) {
    this.info = info;
  }

  public String getPhoto() {
    return photo;
  }

  public void setPhoto(String photo) {
    this.photo = photo;
  }

  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
  
  public java.util.HashMap<String, DataRight> getRightFromClassMap() {
    return rightFromClassMap;
  }

  public void setRightFromClassMap(java.util.HashMap<String, DataRight> rightFromClassMap) {
    this.rightFromClassMap = rightFromClassMap;
  }
  
  public Set<Publication> getPublicationSet() {
    return indexMgr.getPublicationSet(this);
  }

  /**
   * add true indexes the publication for this member; false removes it.
   */
  public void updatePublicationSet(Publication pub, boolean add) {
    if (add) {
      indexMgr.addPublication(this, pub);
    }
    else {
      indexMgr.removePublication(this, pub);
    }
  }

  public Set<Content> getContentSet() {
    return indexMgr.getContentSet(this);
  }

  public void updateContentSet(Content c, boolean add) {
    if (add) {
      indexMgr.addContent(this, c);
    }
    else {
      indexMgr.removeContent(this, c);
    }
  }
  
  public static Comparator<Member> getNameComparator() {
    return new NameComparator<Member>();
  }

  public static Comparator<Member> getFirstNameComparator() {
    return new FirstNameComparator<Member>();
  }

  public static Comparator<Member> getLoginComparator() {
    return new LoginComparator<Member>();
  }

  public static Comparator<Member> getGroupComparator(Comparator<Group> groupComparator) {
    return new GroupComparator<Member>(groupComparator);
  }

  public static Comparator<Member> getPublicationCountComparator() {
    return new PublicationCountComparator<Member>();
  }

  public static Comparator<Member> getRightComparator() {
    return new RightComparator<Member>();
  }

  public static Comparator<Member> getLdapComparator() {
    return new LdapAccountComparator<Member>();
  }
  
  public static Comparator<Member> getLastLdapSyncComparator() {
    return new LastLdapSyncComparator<Member>();
  }
  
  public static Comparator<Member> getLangComparator() {
    return new LangComparator<Member>();
  }

  public static Comparator<Member> getWebdavComparator() {
    return new WebdavComparator<Member>();
  }

  public static Comparator<Member> getSessionComparator() {
    return new SessionComparator<Member>();
  }

  public static Comparator<Member> getLastLoginDateComparator() {
    return new LastLoginDateComparator<Member>();
  }

  /**
   * An empty or unknown filter falls back to the Data comparator, which is always requested
   * unreversed. Reversal is applied once at the end, and a null comparator is returned unwrapped.
   */
  public static Comparator getComparator(String filter, boolean reverse) {

    Comparator comparator; 
    
    if (Util.isEmpty(filter)) {
      comparator = Data.getComparator(filter, false);
    }
    else {
      if (filter.equals("name")) {
        comparator = getNameComparator();
      }
      else if (filter.equals("login")) {
        comparator = getLoginComparator();
      }
      else if (filter.equals("group")) {
        comparator = getGroupComparator(Group.getOrderComparator());
      }
      else if (filter.equals("pubCount")) {
        comparator = getPublicationCountComparator();
      }
      else if (filter.equals("right")) {
        comparator = getRightComparator();
      }
      else if (filter.equals("ldap")) {
        comparator = getLdapComparator();
      }
      else if (filter.equals("lang")) {
        comparator = getLangComparator();
      }
      else if (filter.equals("session")) {
        comparator = getSessionComparator();
      }
      else if (filter.equals("webdav")) {
        comparator = getWebdavComparator();
      }
      else if (filter.equals("lastLdapSync")) {
        comparator = getLastLdapSyncComparator();
      }
      else if (filter.equals("lastLoginDate")) {
        comparator = getLastLoginDateComparator();
      }
      else {
        comparator = Data.getComparator(filter, false);
      }
    }
    
    if (reverse && comparator != null) {
      comparator = new ReverseComparator(comparator);
    }
    
    return comparator;
  }

  /**
   * Compare 2 members depending on their name and firstname (ascending)
   */
  public static class NameComparator<T extends Member> extends BasicComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      // Null members sort before non-null ones, and two nulls are equal. The comparators below
      // follow the same rule except where noted.
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      int cmp1 = compareString(mb1.getName(), mb2.getName());
      if (cmp1 != 0) return cmp1;
      int cmp2 = compareString(mb1.getFirstName(), mb2.getFirstName());
      if (cmp2 != 0) return cmp2;
      return super.compare(mb1, mb2);
    }
  }
  
  /**
   * Compare 2 members depending on their first name and lastname (ascending)
   */
  public static class FirstNameComparator<T extends Member> extends BasicComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      
      String fname1 = mb1.getFirstName();
      String fname2 = mb2.getFirstName();
      // Here a missing first name sorts after a present one, unlike null members. When both first
      // names are null, the name alone decides.
      if(fname1 == null && fname2 != null) return 1;
      if(fname2 == null && fname1 != null) return -1;
      
      if(fname1 != null) {
        int cmp2 = compareString(mb1.getFirstName(), mb2.getFirstName());
       if (cmp2 != 0) return cmp2;
      }
      int cmp1 = compareString(mb1.getName(), mb2.getName());
      if (cmp1 != 0) return cmp1;
      return super.compare(mb1, mb2);
    }
  }

  /**
   * Compare 2 members depending on their login (ascending)
   */
  public static class LoginComparator<T extends Member> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      // Logins are compared ignoring case and must be non-null, or compareToIgnoreCase throws
      // NullPointerException.
      int cmp = mb1.getLogin().compareToIgnoreCase(mb2.getLogin());
      if (cmp != 0) return cmp;
      return super.compare(mb1, mb2);
    }
  }

  /**
   * Compare 2 members depending on their group (ascending)
   */
  public static class GroupComparator<T extends Member> extends BasicStorable.CdateComparator<T> {
    Comparator<Group> groupComparator;

    public GroupComparator() {
      this(Group.getOrderComparator());
    }

    public GroupComparator(Comparator<Group> groupComparator) {
      this.groupComparator = groupComparator;
    }
    
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      Group []grps1 = mb1.getGroups();
      Group []grps2 = mb2.getGroups();
      boolean nogrp1 = Util.isEmpty(grps1);
      boolean nogrp2 = Util.isEmpty(grps2);
      // Members with no groups sort after members with groups. Only the first group of each member
      // is compared.
      if (nogrp1 && nogrp2) return super.compare(mb1, mb2);
      if (!nogrp1 && nogrp2) return -1;
      if (nogrp1 && !nogrp2) return 1;
      int cmp = groupComparator.compare(grps1[0], grps2[0]);
      if (cmp != 0) return cmp;
      return super.compare(mb1, mb2);
    }
  }

  /**
   * Compare 2 members depending on their publication number (descending)
   */
  public static class PublicationCountComparator<T extends Member> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      Set pubSet1 = mb1.getPublicationSet();
      Set pubSet2 = mb2.getPublicationSet();
      // Subtracting the sizes gives descending order: 5 and 2 publications give 2 - 5 = -3, so the
      // member with 5 comes first. Sizes are non-negative, so the difference cannot overflow.
      int cmp = pubSet2.size() - pubSet1.size();
      if (cmp != 0) return cmp;
      return super.compare(mb1, mb2);
    }
  }

  /**
   * Compare 2 members depending on their right profile (administrator, ...)
   */
  public static class RightComparator<T extends Member> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      Map rmap1 = mb1.getRightFromClassMap();
      Map rmap2 = mb2.getRightFromClassMap();
      // Ranking is administrator, then work administrator, then members with any class rights. A
      // null rights map and an empty one rank the same.
      if (mb1.isAdmin() && !mb2.isAdmin()) return -1;
      if (mb2.isAdmin() && !mb1.isAdmin()) return 1;
      if (mb1.isWorkAdmin() && !mb2.isWorkAdmin()) return -1;
      if (mb2.isWorkAdmin() && !mb1.isWorkAdmin()) return 1;
      if (rmap1 != null && !rmap1.isEmpty() && 
        (rmap2 == null || rmap2.isEmpty())) return -1;
      if (rmap2 != null && !rmap2.isEmpty() && 
        (rmap1 == null || rmap1.isEmpty())) return 1;
      return super.compare(mb1, mb2);
    }
  }

  
  /**
   * Compare 2 members depending on their ldap account (ldap accounts first)
   */
  public static class LdapAccountComparator<T extends Member> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      if (mb1.isLdapAccount() && !mb2.isLdapAccount()) return -1;
      if (mb2.isLdapAccount() && !mb1.isLdapAccount()) return 1;
      return super.compare(mb1, mb2);
    }
  }
    
  /**
   * Compare 2 members depending on their last synchronization with the LDAP
   * directory
   */
  public static class LastLdapSyncComparator<T extends Member> implements Comparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      // Ties are broken by id rather than creation date, since this comparator does not extend the
      // creation-date comparator.
      int cmp = DateComparator.compareDate(mb1.getLastLdapSynchro(), mb2.getLastLdapSynchro());
      if (cmp != 0) return cmp;
      return BasicStorable.IdComparator.compareStorableId(mb1, mb2);
    }
  }

  /**
   * Compare 2 members depending on their language (ascending)
   */
  public static class LangComparator<T extends Member> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      // getLanguage must be non-null for both members, or compareTo throws NullPointerException.
      int cmp = mb1.getLanguage().compareTo(mb2.getLanguage());
      if (cmp != 0) return cmp;
      return super.compare(mb1, mb2);
    }
  }

  /**
   * Compare 2 members depending on their webdav access (members without access first)
   */
  public static class WebdavComparator<T extends Member> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      // Members with webdav access sort after those without.
      if (mb1.hasWebdavAccess() && !mb2.hasWebdavAccess())return 1;
      if (!mb1.hasWebdavAccess() && mb2.hasWebdavAccess())return -1;
      return super.compare(mb1, mb2);
    }
  }

  /**
   * Compare 2 members depending on their number of sessions (descending)
   */
  public static class SessionComparator<T extends Member> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      if (mb1 == null) return (mb2 == null) ? 0 : -1;
      if (mb2 == null) return 1;
      int nbSessionMb1 = JcmsSessionTracker.getMemberSessionCount(mb1);
      int nbSessionMb2 = JcmsSessionTracker.getMemberSessionCount(mb2);
      // Descending by session count, for the same reason as the publication count: 3 and 1
      // sessions give -2, so the busier member comes first.
      int cmp = nbSessionMb2 - nbSessionMb1;
      if (cmp != 0) return cmp;
      return super.compare(mb1, mb2);
    }
  }
  
  /**
   * Compare 2 members depending on their last login date
   */
  public static class LastLoginDateComparator<T extends Member> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T mb1, T mb2) {
      // Two null members are passed to the creation-date comparison instead of returning 0
      // directly.
      if (mb1 == null) return (mb2 == null) ? super.compare(mb1, mb2) : -1;
      if (mb2 == null) return 1;
      int cmp = DateComparator.compareDate(mb1.getLastLoginDate(), mb2.getLastLoginDate());
      if (cmp != 0) return cmp;
      return super.compare(mb1, mb2);
    }
  }

  /**
   * Selector that selects members that have this usage
   */
  public static class UsageSelector implements DataSelector {
    final int usage;
    public UsageSelector(int usage) { this.usage = usage; }
    public boolean isSelected(Data d) {
      if (!(d instanceof Member)) {
        return false;
      }
      return ((Member) d).getUsage() == usage;
    } 
  }
  
  /**
   * Selector that selects members that are accounts
   */
  public static class AccountSelector extends UsageSelector {
    public AccountSelector() { super(0); }
  }
  
  /**
   * Selector that selects members that are contacts
   */
  public static class ContactSelector extends UsageSelector {
    public ContactSelector() { super(1); }
  }
  
  /**
   * The cast is unchecked, so only Member data may be passed; anything else throws
   * ClassCastException. GroupSelector, DisabledSelector and EnabledSelector share this rule.
   */
  public static class GuestSelector implements DataSelector {
    public boolean isSelected(Data d) {
      return ((Member) d).isGuest();
    }
  } 

  public static class GroupSelector implements DataSelector {
    protected Group grp;
    public GroupSelector(Group grp) {
      this.grp = grp;
    }
    public boolean isSelected(Data d) {
      return ((Member) d).belongsToGroup(grp);
    }
  }

  public static class DisabledSelector implements DataSelector {
    public boolean isSelected(Data d) {
      return ((Member) d).isAccount() && ((Member) d).isDisabled();
    }
  }
  
  public static class EnabledSelector extends DisabledSelector {
    @Override
    public boolean isSelected(Data d) {
      // Contacts are never selected, whether disabled or not.
      return ((Member) d).isAccount() && !super.isSelected(d);
    }
  }
  
  /**
   * Selector that selects members depending on the content of a String that
   * must be present in their name or email or login or organization or
   * department (without taking into account upper/lower case)
   */
  public static class TextSelector implements DataSelector {
    protected String text;
    public TextSelector(String inputText) {
      text = null;
      // An empty query keeps text null, and isSelected then returns false for every member.
      if (Util.isEmpty(inputText)) {
        text = null;
      }
      else {
        // The query is lowercased, unaccented and trimmed at the end. With field values folded the
        // same way, matching is a case- and accent-insensitive substring test.
        text = inputText.toLowerCase();
        text = Util.unaccentuate(text);
        text = Util.trimEnd(text);
      }
    }
    @Override
    public boolean isSelected(Data d) {
      if (text == null) return false;
      if (!(d instanceof Member)) {
        return false;
      }
      Member m = (Member) d;
      // Fields are tried in order: full name, email, login, organization, department. The first
      // match returns true, and null fields are skipped.
      String s = m.getFullName();
      if (s != null) {
        s = Util.unaccentuate(s);
        s = s.toLowerCase();
        if (s.indexOf(text) != -1) return true; 
      }
      s = m.getEmail();
      if (s != null) {
        s = Util.unaccentuate(s);
        s = s.toLowerCase();
        if (s.indexOf(text) != -1) return true;
      }
      s = m.getLogin();
      if (s != null) {
        s = Util.unaccentuate(s);
        s = s.toLowerCase();
        if (s.indexOf(text) != -1) return true;
      }
      s = m.getOrganization();
      if (s != null) {
        s = Util.unaccentuate(s);
        s = s.toLowerCase();
        if (s.indexOf(text) != -1) return true;
      }      
      s = m.getDepartment();
      if (s != null) {
        s = Util.unaccentuate(s);
        s = s.toLowerCase();
        return s.indexOf(text) != -1;
      }
      return false;
    }
  }

  /**
   * Valid email selector - filter members whose email is not empty
   */
  public static class ValidEmailSelector implements DataSelector {
    public ValidEmailSelector() {
      super();
    }
    public boolean isSelected(Data d) {
      if (!(d instanceof Member)) {
        return false;
      }
      Member m = (Member) d;
      // A null or empty email means the member is not selected; the email format is not checked.
      if (Util.isEmpty(m.getEmail())) {
        return false;
      }
      return true;
    }
  }

  
  public static class WorkerSelector implements DataSelector {
    public boolean isSelected(Data d) {      
      if (!(d instanceof Member)) {
        return false;
      }
      Member m = (Member) d;

      return m.isWorker();
    }
  }

  public static class AdministratorSelector implements DataSelector {
    public boolean isSelected(Data d) {
      if (!(d instanceof Member)) {
        return false;
      }
      Member m = (Member) d;

      return m.isAdmin();
    }
  }
  
  /**
   * Selects the members whose notification has a criteria running at the given period.
   */
  public static class NotificationPeriodSelector implements DataSelector {

    int period;
    
    public NotificationPeriodSelector(int period) {
      this.period = period;
    }
    
    @Override
    public boolean isSelected(Data d) {
      if (!(d instanceof Member)) {
        return false;
      }
      
      Member m = (Member) d;
      
      if (m.getNotification() == null || m.getNotification().getCriteria()==null) {
        return false;
      }
      
      // Skip if selection criteria mode is neither 0 nor 1
      if (m.getNotification().getSelectionCriteriaMode() != 0 && 
          m.getNotification().getSelectionCriteriaMode() != 1) {
        return false;
      }

      for (int i=0; i<Util.getSize(m.getNotification().getCriteria()); i++) {
        // Null criteria are skipped. One criterion with a matching period type is enough to select
        // the member.
        if (m.getNotification().getCriteria()[i]!=null && m.getNotification().getCriteria()[i].getPeriodType()==period) {
          return true;
        }
      }
 
      return false;
    }
  }
  
  public static class AllAuthenticationSelector implements DataSelector {
    public boolean isSelected(Data d) {
      if (!(d instanceof Member)) {
        return false;
      }
      Member m = (Member) d;

      return m.isAllAuthentication();
    }
  }

  public static class ExternalAuthenticationSelector implements DataSelector {
    public boolean isSelected(Data d) {
      if (!(d instanceof Member)) {
        return false;
      }
      Member m = (Member) d;

      return m.isExternalAuthentication();
    }
  }
    
  @Override
  public ControllerStatus checkIntegrity(Map context) {
    // Checks run in a fixed order, starting with the parent checks, and the first failure wins.
    // Each later failure returns a new status carrying a single message key.
    ControllerStatus cs = super.checkIntegrity(context);

    if (cs.hasFailed()) {
      return cs;
    }
    
    // A member with a pending deletion is rejected before any field is checked.
    if (MemberDeleteManager.getInstance().hasPendingDeletion(this)) {
      cs = new ControllerStatus();
      cs.setProp("msg.member-editor.pending-delete");
      return cs;
    }
    
    // A login is required only for accounts, but a name is required for every member, contacts
    // included.
    if (isAccount() && Util.isEmpty(login)) {
      cs = new ControllerStatus();
      cs.setProp("msg.member-editor.empty-login"); 
      return cs;
    }

    if (Util.isEmpty(name)) {
      cs = new ControllerStatus();
      cs.setProp("msg.member-editor.empty-name"); 
      return cs;
    }
    
    // An empty email passes. A non-empty one is validated unless "mbr.validate-email" is set to
    // false; it defaults to true.
    if (Util.notEmpty(getEmail()) && channel.getBooleanProperty("mbr.validate-email", true) && !Util.isValidEmail(getEmail())) {
      cs = new ControllerStatus();
      cs.setProp("msg.member-editor.invalid-email"); 
      return cs;
    }

    if (Util.notEmpty(useCategorySet)) {
      for (Category cat : useCategorySet) {
        // Every use category must be stored. One unstored category fails the whole check.
        if (!JcmsUtil.isStored(cat)) {
          cs = new ControllerStatus();
          cs.setProp("msg.member-editor.null-use-cat");
          return cs;
        }
      }
    }

    // Check read categories axes mapping
    AudienceRights audienceSystem = AudienceRights.getInstance();
    // When audience rights are enabled and read categories are set, every audience axis needs at
    // least one read category below it. An empty read category set skips this check.
    if (audienceSystem.isEnabled() && Util.notEmpty(readCategorySet)) {
      boolean check = true;
      // Check that each mandatory axe is filled
      for (Category axe : audienceSystem.getCategoriesAxesList()) {
        boolean found = false;
        for (Category readCat : readCategorySet) {
          if (readCat.hasAncestor(axe)) {
            found = true;
            break;
          }
        }
        if (!found) {
          // No read category found for this axe
          check = false;
          break;
        }
      }
      if (!check) {
        cs = new ControllerStatus();
        cs.setProp("msg.member-editor.missing-read-cat-axe");
        return cs;
      }
    }

    return ControllerStatus.OK;
  }

  /**
   * Login uniqueness check. Setting "skip-duplicate-login-check" to true in the context skips it
   * entirely. Otherwise the login is compared against every other member in the channel and then,
   * outside batch operations, against the database. The login must be non-null when case or accent
   * folding applies.
   */
  private ControllerStatus checkLoginUnicity(Map context) {
    // Check if we have to skip the duplicate login check
    boolean skipCheck = context != null && Util.toBoolean(context.get("skip-duplicate-login-check"), false);
    if (skipCheck) {
      return ControllerStatus.OK;
    }
    
    // Check for duplicate: both case/accent sensitive or not
    boolean isCaseSensitive = Channel.getChannel().isLoginCaseSensitive();
    boolean isAccentSensitive = Channel.getChannel().isLoginAccentSensitive();
    ControllerStatus crtCS;
    // Both sides are normalised the same way, first case and then accents. With case-insensitive
    // logins, "JDoe" and "jdoe" give the same key and are reported as a duplicate.
    String key = isCaseSensitive ? login : login.toLowerCase();
    key = isAccentSensitive ? key : Util.unaccentuate(key);
    
    for (Member m : channel.<Member>getDataSet(Member.class)) {
      // Ignore edited member
      if (m.getId().equals(id)) {
        continue;
      }
      
      String tmpKey = m.getLogin();
      tmpKey = isCaseSensitive ? tmpKey : tmpKey.toLowerCase();
      tmpKey = isAccentSensitive ? tmpKey : Util.unaccentuate(tmpKey);
      
      if(key.equals(tmpKey)) {
        crtCS = new ControllerStatus();
        crtCS.setProp("msg.member-editor.login-used", login);
        return crtCS;
      }
    }

    // In batch operations only the in-memory members are compared; the database lookup is skipped.
    boolean isBatchOperation = context != null && Util.toBoolean(context.get("isBatchOperation"), false);
    // In batch operations the database is not checked for duplicates
    if (!isBatchOperation) {
      // Search for duplicates in the database
      DBMember existingMember = DBMember.getMemberFromLogin(getLogin(), false);
      // A database hit on the same id is this member itself and is not a conflict.
      if (existingMember != null && !existingMember.getId().equals(id)) {
        crtCS = new ControllerStatus();
        crtCS.setProp("msg.member-editor.login-used", login);
        return crtCS;
      }
    }

    return ControllerStatus.OK;
  }
  
}
