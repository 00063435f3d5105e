/*
 * Defines the stored form of one revision of a Data item: the revised data, the operation code,
 * the date, the author and the delegate, plus a Publication snapshot (revisionData) that most
 * accessors read from and write into. The persistence layer moves flat values through these
 * getters and setters. Id-based setters resolve ids through the shared Channel, and collections
 * are stored as strings whose items are joined with a control-character separator. revisionData is
 * never assigned in this class, yet the forwarding accessors and the author, delegate and data id
 * setters all dereference it, so it must be set before any of them is called.
 */
package com.daldator.jcms.db;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.Session;

public abstract class DBDataRevision implements JcmsConstants {
  
  public static final String REVISION = "$Revision: 134003 $";

  /**
   * Shared by all instances to turn stored ids back into members, data, workspaces and
   * publications.
   */
  protected static Channel   channel  = Channel.getChannel();
  
  /**
   * A control character is used so that ordinary text such as commas or spaces inside an item does
   * not split it; an item containing this character would still be split apart on decoding.
   */
  protected static String ITEM_SEPARATOR = "\u001D"; // ASCII group separator
  
  /**
   * Key of this revision's own row, distinct from the row id written into the snapshot by
   * setRevDataId.
   */
  protected Long rowId;
  
  protected Date   revDate;    
  protected Member revAuthor;  
  protected Data   revData;
  /**
   * Operation code passed in by the caller; this class stores it without interpreting it.
   */
  protected int    revOp;
  protected Member revDelegate;
  
  /**
   * Snapshot of the publication's fields at revision time; the getters and setters below that have
   * no field of their own forward to it.
   */
  protected Publication revisionData;
  
  /**
   * No-argument constructor so the persistence layer can instantiate revisions before filling them
   * through the setters.
   */
  protected DBDataRevision() {}
  
  /**
   * Captures only the data, the operation and the current time; DBDataRevisionManager.addRevision
   * sets the author and the delegate afterwards, before saving.
   */
  protected DBDataRevision(Data d, int op) {
    revData   = d;
    revOp     = op;
    revDate   = new Date();
  }

  /**
   * A null collection gives null rather than an empty string; for example ["a","b"] becomes "a",
   * the separator, then "b".
   */
  protected <T> String encodeCollection(Collection<T> collection) {
    if (collection == null) return null;
    return Util.join(collection, ITEM_SEPARATOR);
  }
  
  /**
   * Each date is written as its millisecond time. A null date is written as 0, which
   * decodeList(Date.class, ...) turns back into the epoch date, not null. An empty collection
   * yields "" while a null one yields null.
   */
  protected String encodeDateCollection(Collection<Date> collection) {
    StringBuffer serial = new StringBuffer();
    if (collection == null) return null;
    boolean first = true;
    for (Date date : collection) {
      if (first) first = false;
      else       serial.append(ITEM_SEPARATOR);

      serial.append(date == null ? 0 : date.getTime());
    }
    return serial.toString();
  }
  
  /**
   * Splits the string, then converts each item with decodeObject, keeping the stored order. It
   * returns null, not an empty list, when the split gives no items. An item that does not parse as
   * a number throws NumberFormatException.
   */
  protected <T> List<T> decodeList(Class<T> clazz, String uniqueString) {
    List<String> itemList = Util.splitToList(uniqueString, ITEM_SEPARATOR);
    if (Util.isEmpty(itemList)) return null;
    
    List<T> list = new ArrayList<T>();
    for (String s : itemList) {
      list.add((T)decodeObject(clazz, s));
    }
    
    return list;
  }
  
  /**
   * Same decoding as decodeList, but into a HashSet, so duplicate items collapse into one and the
   * order is lost.
   */
  protected <T> Set<T> decodeSet(Class<T> clazz, String uniqueString) {
    List<String> itemList = Util.splitToList(uniqueString, ITEM_SEPARATOR);
    if (Util.isEmpty(itemList)) return null;
    
    Set<T> set = new HashSet<T>();
    for (String s : itemList) {
      set.add((T)decodeObject(clazz, s));
    }
    
    return set;
  }
  
  /**
   * Matches the exact class with ==, so only these six types are handled and any other class
   * yields null for every item. Boolean items give true only for "true" in any letter case and
   * false for anything else. Date items are read as millisecond times, the form
   * encodeDateCollection writes.
   */
  private Object decodeObject(Class<?> clazz, String s) {
    if (clazz == String.class) {
      return s;
    }
    else if (clazz == Integer.class) {
      return new Integer(s);
    }
    else if (clazz == Long.class) {
      return new Long(s);
    }
    else if (clazz == Double.class) {
      return new Double(s);
    }
    else if (clazz == Boolean.class) {
      return new Boolean(s);
    }
    else if (clazz == Date.class) {
      long time = Long.parseLong(s);
      return new Date(time);
    }
    
    return null;
  }
  
  /**
   * Stores only the ids of the data objects, joined by the separator, so the decoded set is looked
   * up again through JcmsUtil.
   */
  protected <T extends Data> String encodeIdCollection(Collection<T> collection) {
    Collection<String> ids = JcmsUtil.dataCollectionToIdList(collection);
    return Util.join(ids, ITEM_SEPARATOR);
  }
  
  /**
   * Splits the stored id string and lets JcmsUtil turn the ids into data of the given class.
   */
  protected <T extends Data> Set<T> decodeIdSet(Class<T> clazz, String data) {
    List<String> ids = Util.splitToList(data, ITEM_SEPARATOR);
    return JcmsUtil.idCollectionToDataSet(ids, clazz);
  }
  
  protected <T extends Data> List<T> decodeIdList(Class<T> clazz, String data) {
    List<String> ids = Util.splitToList(data, ITEM_SEPARATOR);
    return JcmsUtil.idCollectionToDataList(ids, clazz);
  }

  // Getters / Setters for Persistence fields
  //
  //

  public Data getRevisionData() {
    // Returns the snapshot publication, not the live data stored in revData.
    return this.revisionData; 
  }

  public Long getRowId() {
    return this.rowId;
  }

  public void setRowId(Long rowId) {
    this.rowId = rowId; 
  }

  public Date getRevDate() {
    return this.revDate; 
  }

  public void setRevDate(Date revDate) {
    this.revDate = revDate; 
  }

  public Member getRevAuthor() {
    return this.revAuthor; 
  }

  public void setRevAuthor(Member revAuthor) {
    this.revAuthor = revAuthor; 
  }
  
  /**
   * Null-safe: a revision without an author yields a null id.
   */
  public String getRevAuthorId() {
    if (revAuthor == null) return null;
    return revAuthor.getId();
  }

  /**
   * Besides resolving the member, it copies the author into the snapshot's operation author, so
   * the snapshot also records who made this revision.
   */
  public void setRevAuthorId(String revAuthorId) {
    this.revAuthor = channel.getMember(revAuthorId); 
    this.revisionData.setOpAuthor(revAuthor);
  }

  public Data getRevData() {
    return this.revData; 
  }

  public void setRevData(Data revData) {
    this.revData = revData; 
  }
  public String getRevDataId() {
    return JcmsUtil.getId(revData);
  }

  /**
   * Resolves the live data through the channel and gives the snapshot the row id parsed from the
   * data id, so the snapshot carries the same row id as the data it copies.
   */
  public void setRevDataId(String revDataId) {
    this.revData = channel.getData(revDataId); 
    this.revisionData.setRowId(HibernateUtil.getRowId(revDataId));
  }

  public int getRevOp() {
    return this.revOp; 
  }

  public void setRevOp(int revOp) {
    this.revOp = revOp; 
  }

  public Member getRevDelegate() {
    return this.revDelegate; 
  }

  public void setRevDelegate(Member revDelegate) {
    this.revDelegate = revDelegate; 
  }
  public String getRevDelegateId() {
    return JcmsUtil.getId(revDelegate);
  }

  /**
   * Mirrors setRevAuthorId: the resolved delegate is also copied into the snapshot as its
   * operation delegate.
   */
  public void setRevDelegateId(String revDelegateId) {
    this.revDelegate = channel.getMember(revDelegateId); 
    this.revisionData.setOpDelegate(revDelegate);
  }

  // Getter / Setter indirection on Publication
  //

  public Date getCdate() {
    return revisionData.getCdate();
  }

  public void setCdate(Date cdate) {
    revisionData.setCdate(cdate);
  }

  public Date getMdate() {
    return revisionData.getMdate();
  }

  public void setMdate(Date mdate) {
    revisionData.setMdate(mdate);
  }

  public Member getAuthor() {
    return revisionData.getAuthor();
  }

  public void setAuthor(Member author) {
    revisionData.setAuthor(author);
  }
  
  public String getAuthorId() {
    return JcmsUtil.getId(getAuthor());
  }

  /**
   * The id is resolved through the channel; an id the channel cannot resolve leaves the snapshot
   * with whatever author getMember returns for it.
   */
  public void setAuthorId(String authorId) {
    revisionData.setAuthor(channel.getMember(authorId));
  }

  protected String getTitle() {
    return revisionData.getTitle();
  }

  protected void setTitle(String title) {
    revisionData.setTitle(title);
  }

  protected Date getPdate() {
    return revisionData.getPdate();
  }

  protected void setPdate(Date pdate) {
    revisionData.setPdate(pdate);
  }

  protected Date getEdate() {
    return revisionData.getEdate();
  }

  protected void setEdate(Date edate) {
    revisionData.setEdate(edate);
  }

  protected Date getAdate() {
    return revisionData.getAdate();
  }

  protected void setAdate(Date adate) {
    revisionData.setAdate(adate);
  }

  protected Date getUdate() {
    return revisionData.getUdate();
  }

  protected void setUdate(Date udate) {
    revisionData.setUdate(udate);
  }

  protected int getMajorVersion() {
    return revisionData.getMajorVersion();
  }

  protected void setMajorVersion(int majorVersion) {
    revisionData.setMajorVersion(majorVersion);
  }

  protected int getMinorVersion() {
    return revisionData.getMinorVersion();
  }

  protected void setMinorVersion(int minorVersion) {
    revisionData.setMinorVersion(minorVersion);
  }

  protected boolean isTracked() {
    return revisionData.isTracked();
  }

  protected void setTracked(boolean tracked) {
    revisionData.setTracked(tracked);
  }

  protected int getPstatus() { 
    return revisionData.getPstatus();
  }

  protected void setPstatus(int pstatus) {
    revisionData.setPstatus(pstatus);
  }

  public Workspace getWorkspace() {
    return revisionData.getWorkspace();
  }

  public void setWorkspace(Workspace workspace) {
    revisionData.setWorkspace(workspace);
  }
  
  public String getWorkspaceId() {
    return JcmsUtil.getId(getWorkspace());
  }

  public void setWorkspaceId(String workspaceId) {
    revisionData.setWorkspace(channel.getWorkspace(workspaceId));
  }

  public Publication getMainInstance() {
    return revisionData.getMainInstance();
  }

  public void setMainInstance(Publication mainInstance) {
    revisionData.setMainInstance(mainInstance);
  }

  public String getMainInstanceId() {
    return JcmsUtil.getId(getMainInstance());
  }

  public void setMainInstanceId(String mainInstanceId) {
    revisionData.setMainInstance(channel.getPublication(mainInstanceId));
  }

  public String getMergeId() {
    return revisionData.getMergeId();
  }

  public void setMergeId(String mergeId) {
    revisionData.setMergeId(mergeId);
  }

  public Date getMergeDate() {
    return revisionData.getMergeDate();
  }

  public void setMergeDate(Date mergeDate) {
    revisionData.setMergeDate(mergeDate);
  }


  //
  // Category
  //
  public String getCatIdSetSerial() {
    // Categories are stored as joined ids, the same form as the group and member sets below.
    return encodeIdCollection(revisionData.getCategorySet());
  }

  public void setCatIdSetSerial(String catIdSetSerial) {
    // The decoded set is passed on as returned, while the group and member setters below copy
    // theirs into a TreeSet.
    Set<Category> set = decodeIdSet(Category.class, catIdSetSerial);
    revisionData.setCategorySet(set);
  }

  //
  // Authorized Groups
  //
  public String getAuthGrpIdSetSerial() {
    return encodeIdCollection(revisionData.getAuthorizedGroupSet());
  }

  public void setAuthGrpIdSetSerial(String authGrpIdSetSerial) {
    Set<Group> set = decodeIdSet(Group.class, authGrpIdSetSerial);
    // Copying into a TreeSet sorts the groups by their natural ordering, which requires Group to
    // be Comparable.
    revisionData.setAuthorizedGroupSet(new TreeSet<Group>(set));
  }

  //
  // Authorized members
  //
  public String getAuthMbrIdSetSerial() {
    return encodeIdCollection(revisionData.getAuthorizedMemberSet());
  }
  
  public void setAuthMbrIdSetSerial(String authMbrIdSetSerial) {
    Set<Member> set = decodeIdSet(Member.class, authMbrIdSetSerial);
    // Members are copied into a TreeSet as well, so they too must be Comparable.
    revisionData.setAuthorizedMemberSet(new TreeSet<Member>(set));
  }

  //
  // Update Groups
  //
  public String getUpdateGrpIdSetSerial() {
    return encodeIdCollection(revisionData.getUpdateGroupSet());
  }
  
  public void setUpdateGrpIdSetSerial(String updateGrpIdSetSerial) {
    Set<Group> set = decodeIdSet(Group.class, updateGrpIdSetSerial);
    revisionData.setUpdateGroupSet(new TreeSet<Group>(set));
  }

  //
  // Update Members
  //
  public String getUpdateMbrIdSetSerial() {
    return encodeIdCollection(revisionData.getUpdateMemberSet());
  }
    
  public void setUpdateMbrIdSetSerial(String updateMbrIdSetSerial) {
    Set<Member> set = decodeIdSet(Member.class, updateMbrIdSetSerial);
    revisionData.setUpdateMemberSet(new TreeSet<Member>(set));
  }
  
  // Specific MLE Setter/Getter
  //
  //

  protected String getRoleMapStr() {
    return revisionData.getRoleMapStr();
  }

  protected void setRoleMapStr(String roleMapStr) {
    revisionData.setRoleMapStr(roleMapStr);
  }

  public String getTitleMLE() {
    return revisionData.getTitleMLE();
  }
  
  public void setTitleMLE(String titleMLE) {
    revisionData.setTitleMLE(titleMLE);
  }
  
  public String getMainLanguage() {
    return revisionData.getMainLanguage();
  }

  public void setMainLanguage(String lang) {
    revisionData.setMainLanguage(lang);
  }

  
  /**
   * Flushing right after the delete sends it to the database at once instead of waiting for the
   * session to flush.
   */
  public void delete() {
    Session session = HibernateUtil.getSession();
    session.delete(this);
    session.flush();
  }
  
}
