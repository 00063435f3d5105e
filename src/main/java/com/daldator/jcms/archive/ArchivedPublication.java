/*
 * Holds a persistent snapshot of a publication in the archive. The Publication constructor copies
 * title, abstract, read rights, workspace, author, language and type from the live object and
 * stamps the current date. Paired string accessors (workspaceId, authorId, titleXml,
 * descriptionXml, authorizedMemberIds, authorizedGroupIds) convert between stored strings and
 * channel objects. ArchiveQueryHandler filters results with canBeReadBy, while canBeUpdatedBy
 * builds on canBeReadBy and is reused for delete rights. getAssociatedFilesMap walks the archive
 * directory on disk, and compareTo orders records by rowId.
 */
package com.daldator.jcms.archive;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Form;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Object containing archived information for one Publication
 */
public class ArchivedPublication implements Comparable<ArchivedPublication>, DBData, JcmsConstants {
  
  public static final String REVISION = "$Revision: 107554 $";
  
  /**
   * Captured once when the class loads; the setters and language lookups below all resolve through
   * it.
   */
  private static final Channel channel = Channel.getChannel();
  
  /**
   * Stored in originalType and matched by ArchiveQueryHandler's originalType restriction.
   */
  public static final short TYPE_CONTENT = 0;
  public static final short TYPE_FORM = 1;
  
  protected Long rowId;
  protected Date cdate;
  /**
   * Starts as the channel default, and setWorkspace replaces null with that default, so
   * getWorkspace stays non-null whenever the default is.
   */
  protected Workspace workspace = channel.getDefaultWorkspace();
  protected Member author;
  /**
   * Null means the channel's own language; see setMainLanguage and getMainLanguage.
   */
  protected String mainLanguage;
  protected String title;
  protected HashMap<String, String> titleML = new HashMap<String, String>();
  protected String description = "";
  protected HashMap<String, String> descriptionML = new HashMap<String, String>();
  protected String originalId = null;
  protected short originalType = TYPE_CONTENT;
  protected String originalTypeLabel = null;
  /**
   * When both authorized sets are null or empty, canBeReadBy lets anyone read, including a null
   * member.
   */
  protected TreeSet<Member> authorizedMemberSet;
  protected TreeSet<Group> authorizedGroupSet;
  
  /**
   * Basic constructor for Hibernate data loading
   */
  public ArchivedPublication() {
    
  }
  
  public ArchivedPublication(Publication p) {
    setTitle(p.getTitle());
    setTitleML(p.getTitleML());
    setDescription(p.getAbstract());
    setDescriptionML(p.getAbstractML());
    // The publication's sets must be TreeSet instances or null, or these casts throw
    // ClassCastException.
    setAuthorizedMemberSet((TreeSet<Member>) p.getAuthorizedMemberSet());
    setAuthorizedGroupSet((TreeSet<Group>) p.getAuthorizedGroupSet());
    setWorkspace(p.getWorkspace());
    setAuthor(p.getAuthor());
    setMainLanguage(p.getMainLanguage());
    // The creation date is the moment of archiving, not the original publication's date.
    setCdate(new Date());
    originalId = p.getId();
    if(p instanceof Content) {
      originalType = TYPE_CONTENT;
    }
    // Checked after Content, so a Form wins if both tests hold; any other publication type keeps
    // the TYPE_CONTENT default.
    if(p instanceof Form) {
      originalType = TYPE_FORM;
    }
    Channel c = Channel.getChannel();
    // The label is resolved once, in the channel's language, and is stored rather than recomputed
    // later.
    originalTypeLabel = c.getTypeLabel(p.getClass(), c.getLanguage());
  }
  
  public void save() {
    HibernateUtil.save(this);
  }
  
  public void delete() {
    ArchiveManager.deleteArchive(this);
    HibernateUtil.delete(this);
  }
  
  public boolean canBeReadBy(Member member) {
    // An unrestricted archive is readable by everyone, so later checks run only for restricted
    // ones.
    if(Util.isEmpty(authorizedMemberSet) && Util.isEmpty(authorizedGroupSet)) {
      return true;
    }
    
    // A restricted archive is never readable anonymously.
    if(member == null) {
      return false;
    }
    
    if(getWorkspace().isAdmin(member)) {
      return true;
    }
    
    // Compares references, so only the same Member instance as the stored author matches.
    if(member == getAuthor()) {
      return true;
    }
    
    if(authorizedMemberSet != null && authorizedMemberSet.contains(member)) {
      return true;
    }
    
    // Any one of the member's groups appearing in the authorized set grants access.
    if(authorizedGroupSet != null) {
      Group[] groupList = member.getGroups();
      if(groupList != null) {
        for(int i = 0; i < groupList.length; i++) {
          if(authorizedGroupSet.contains(groupList[i])) {
            return true;
          }
        }
      }
    }
    
    return false;
  }
  
  /**
   * Read rights come first, so an unrestricted archive still needs author or admin status to be
   * updated.
   */
  public boolean canBeUpdatedBy(Member member) {
    if(!canBeReadBy(member)) {
      return false;
    }
    
    // Needed because canBeReadBy returns true for a null member on unrestricted archives.
    if(member == null) {
      return false;
    }
    
    if(member == getAuthor()) {
      return true;
    }
    // Either global admin or admin of this archive's workspace is enough.
    if(!member.isAdmin() && !member.isAdmin(getWorkspace())) {
      return false;
    }
    
    return true;
  }
  
  public boolean canBeDeletedBy(Member member) {
    // Delete rights are exactly update rights.
    return canBeUpdatedBy(member);
  }
  
  public String getSavedHtmlPath(String label) {
    return ArchiveManager.getArchiveSavedHtmlPath(this, label);
  }
  
  public String getSavedXmlPath() {
    return ArchiveManager.getArchiveSavedXmlPath(this);
  }
  
  /**
   * Keys are bare file names and values are channel-relative paths; getRealPath turns the
   * directory path into a filesystem path for the walk.
   */
  public HashMap<String, String> getAssociatedFilesMap() {
    String path = ArchiveManager.getArchiveDirectoryPath(null, this);
    HashMap<String, String> map = new HashMap<String, String>();
    findAssociatedFiles(map, new File(channel.getRealPath(path)), path);
    return map;
  }
  
  /**
   * Recurses into subdirectories but keys files by name only, so a name found in two directories
   * keeps whichever is visited last.
   */
  private void findAssociatedFiles(HashMap<String, String> map, File file, String path) {
    
    File[] list = file.listFiles();
    // listFiles returns null for a missing path, a non-directory or an I/O error, so such a path
    // yields an empty map.
    if(list == null) {
      return;
    }
    
    for(int i = 0; i < list.length; i++) {
      if(list[i].isFile()) {
        // A separator is added only when the path lacks a trailing slash; for example, "dir" and
        // "a.html" give "dir/a.html".
        map.put(list[i].getName(), path + (path.endsWith("/") ? "" : "/") + list[i].getName());
      } else if(list[i].isDirectory()) {
        findAssociatedFiles(map, list[i], path + (path.endsWith("/") ? "" : "/") + list[i].getName());
      }
    }
  }
  
  /* ********************************************
   * Hibernate Methods
   **********************************************/
  
  public void setRowId(Long rowId) {
    this.rowId = rowId;
  }
  
  public Long getRowId() {
    return rowId;
  }
  
  public Date getCdate() {
    return cdate;
  }
  
  public void setCdate(Date cdate) {
    this.cdate = cdate;
  }
  
  public Workspace getWorkspace() {
    return workspace;
  }
  
  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace != null ? workspace : channel.getDefaultWorkspace();
  }
  
  public String getWorkspaceId() {
    Workspace workspace = getWorkspace();
    return workspace != null ? workspace.getId() : null;
  }
  
  public void setWorkspaceId(String workspaceId) {
    // If the lookup yields null, setWorkspace falls back to the default workspace.
    setWorkspace(channel.getWorkspace(workspaceId));
  }
  
  public Member getAuthor() {
    return author;
  }
  
  public void setAuthor(Member author) {
    this.author = author;
  }
  
  public String getAuthorId() {
    if(author == null) {
      return null;
    }
    
    return author.getId();
  }
  
  public void setAuthorId(String authorId) {
    author = channel.getMember(authorId);
  }
  
  public String getMainLanguage() {
    // Restores the channel language that setMainLanguage stored as null.
    if(mainLanguage == null) {
      return channel.getLanguage();
    } else {
      return mainLanguage;
    }
  }
  
  public void setMainLanguage(String mainLanguage) {
    // The channel language is stored as null. For example, with channel "en", setting "en" stores
    // null and getMainLanguage still returns "en".
    if(channel.getLanguage().equals(mainLanguage)) {
      this.mainLanguage = null;
    } else {
      this.mainLanguage = mainLanguage;
    }
  }
  
  public String getTitle(String lang) {
    return getTitle(lang, true);
  }
  
  public String getTitle(String lang, boolean returnDefaultTitle) {
    // Looks up the value for lang through the channel, using title as the main-language value and
    // titleML for the others.
    return channel.getLangValue(lang, returnDefaultTitle, title, titleML, getMainLanguage());
  }
  
  public String getTitle() {
    return title;
  }
  
  public void setTitle(String title) {
    this.title = title;
  }
  
  public HashMap<String, String> getTitleML() {
    return titleML;
  }
  
  public void setTitleML(HashMap<String, String> titleML) {
    this.titleML = titleML;
  }
  
  public String getTitleXml() {
    return JcmsUtil.convertMultilingualFieldToXml(getTitle(), getTitleML());
  }
  
  /**
   * The channel language entry becomes title and the rest become titleML. For example, with
   * channel "en", {en: A, fr: B} gives title A and titleML {fr: B}.
   */
  public void setTitleXml(String xmlValue) {
    Map<String, String> map = JcmsUtil.convertMultilingualFieldXmlToMap(xmlValue);
    // Empty or unparsable XML leaves title and titleML untouched.
    if(Util.isEmpty(map)) {
      return;
    }
    
    String mainFieldValue = map.remove(channel.getLanguage());
    
    if(mainFieldValue != null) {
      setTitle(mainFieldValue);
    }
    
    // With only the main language present, titleML keeps its previous content.
    if(Util.notEmpty(map)) {
      setTitleML(new HashMap<String, String>(map));
    }
  }
  
  public String getDescription() {
    return description;
  }
  
  public void setDescription(String description) {
    this.description = description;
  }
  
  public String getDescription(String lang) {
    return getDescription(lang, true);
  }
  
  public String getDescription(String lang, boolean returnDefaultDesc) {
    return channel.getLangValue(lang, returnDefaultDesc, description, descriptionML, getMainLanguage());
  }
  
  public HashMap<String, String> getDescriptionML() {
    return descriptionML;
  }
  
  public void setDescriptionML(HashMap<String, String> descriptionML) {
    this.descriptionML = descriptionML;
  }
  
  public String getDescriptionXml() {
    return JcmsUtil.convertMultilingualFieldToXml(getDescription(), getDescriptionML());
  }
  
  /**
   * Splits the XML the same way as setTitleXml: the channel language goes to description and the
   * others to descriptionML.
   */
  public void setDescriptionXml(String xmlValue) {
    Map<String, String> map = JcmsUtil.convertMultilingualFieldXmlToMap(xmlValue);
    if(Util.isEmpty(map)) {
      return;
    }
    
    String mainFieldValue = map.remove(channel.getLanguage());
    
    if(mainFieldValue != null) {
      setDescription(mainFieldValue);
    }
    
    if(Util.notEmpty(map)) {
      setDescriptionML(new HashMap<String, String>(map));
    }
  }
  
  public Set<Member> getAuthorizedMemberSet() {
    return authorizedMemberSet;
  }
  
  public void setAuthorizedMemberSet(TreeSet<Member> authorizedMemberSet) {
    this.authorizedMemberSet = authorizedMemberSet;
  }
  
  public String getAuthorizedMemberIds() {
    return JcmsUtil.dataListToString(getAuthorizedMemberSet(), " ");
  }
  
  /**
   * Ids are space-separated, and the TreeSet drops duplicates. An empty result makes the set
   * empty, which lifts the member restriction if groups are empty too.
   */
  public void setAuthorizedMemberIds(String ids) {
    List<Member> list = JcmsUtil.<Member> stringToDataList(ids, " ", Member.class);
    TreeSet<Member> authorizedSet = new TreeSet<Member>(list);
    Util.cleanCollection(authorizedSet);
    setAuthorizedMemberSet(authorizedSet);
  }
  
  public Set<Group> getAuthorizedGroupSet() {
    return authorizedGroupSet;
  }
  
  public void setAuthorizedGroupSet(TreeSet<Group> authorizedGroupSet) {
    this.authorizedGroupSet = authorizedGroupSet;
  }
  
  public String getAuthorizedGroupIds() {
    return JcmsUtil.dataListToString(getAuthorizedGroupSet(), " ");
  }
  
  /**
   * Same parsing as setAuthorizedMemberIds, applied to groups.
   */
  public void setAuthorizedGroupIds(String ids) {
    List<Group> list = JcmsUtil.<Group> stringToDataList(ids, " ", Group.class);
    TreeSet<Group> authorizedSet = new TreeSet<Group>(list);
    Util.cleanCollection(authorizedSet);
    setAuthorizedGroupSet(authorizedSet);
  }
  
  /**
   * True exactly when canBeReadBy would apply restrictions instead of allowing everyone.
   */
  public boolean hasAnyReadRights() {
    return Util.notEmpty(authorizedMemberSet) || Util.notEmpty(authorizedGroupSet);
  }
  
  /**
   * Groups are listed first, and members are added only while fewer than maxDisplayed entries
   * exist. Util.join then limits the output to maxDisplayed and appends "...".
   */
  public String getReadRightsString(int maxDisplayed) {
    List<Object> list = new ArrayList<Object>();
    
    if(Util.notEmpty(authorizedGroupSet)) {
      list.addAll(authorizedGroupSet);
    }
    
    if(list.size() < maxDisplayed && Util.notEmpty(authorizedMemberSet)) {
      list.addAll(authorizedMemberSet);
    }
    
    return Util.join(list.toArray(), ", ", maxDisplayed, "...");
  }
  
  public String getOriginalId() {
    return originalId;
  }
  
  public void setOriginalId(String originalId) {
    this.originalId = originalId;
  }
  
  public short getOriginalType() {
    return originalType;
  }
  
  public void setOriginalType(short originalType) {
    this.originalType = originalType;
  }
  
  public String getOriginalTypeLabel() {
    return originalTypeLabel;
  }
  
  public void setOriginalTypeLabel(String originalTypeLabel) {
    this.originalTypeLabel = originalTypeLabel;
  }
  
  /* ********************************************
   * Sorting Methods
   **********************************************/
  
  public int compareTo(ArchivedPublication pub1) {
    // Unsaved records with a null rowId sort before saved ones, and two null rowIds compare equal.
    Long rowId = getRowId();
    Long otherRowId = pub1.getRowId();
    if(rowId == null) {
      return otherRowId == null ? 0 : -1;
    }
    if(otherRowId == null) {
      return 1;
    }
    return rowId.compareTo(otherRowId);
  }
  
}
