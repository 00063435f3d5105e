/*
 * Records how one member has accessed one publication: an access count, whether the accesses were
 * reads or downloads, and the date and version of the member's acknowledgment. The publication is
 * held both as an id and as a lazily resolved object, so either may be set first, and the other is
 * filled in when it is requested. The record's creation and modification dates are used as the
 * first and last access dates. getCSVHeader and toCSV produce matching rows of eleven quoted,
 * semicolon-separated columns, and the two must keep the same column order.
 */
package com.daldator.jcms.tracking;

import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.DBData;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReaderTracker extends Data implements DBData {

  //
  // Version control
  //

  public static final String REVISION = "$Revision: 135310 $";

  //
  // Class variables
  //

  private String publicationId;
  private Publication publication;

  private int accessCount;
  private int accessType;

  private Date ackDate;
  private String ackVersion;

  //
  // Class constants
  //

  public static final int ACCESS_TYPE_READER   = 0;
  public static final int ACCESS_TYPE_DOWNLOAD = 1;

  //
  // Constructor
  //

  public ReaderTracker() {
    super();
  }

  /**
   * Fields are copied by assignment, so the copy and the source share the same ackDate and
   * publication objects, and mutating one affects the other.
   */
  public ReaderTracker(ReaderTracker readerTracker) {
    // publicationId is copied along with the publication reference.
    super(readerTracker);
    this.publicationId = readerTracker.publicationId;
    this.publication = readerTracker.publication;
    this.accessCount = readerTracker.accessCount;
    this.accessType = readerTracker.accessType;
    this.ackDate = readerTracker.ackDate;
    this.ackVersion = readerTracker.ackVersion;
  }

  //
  // Object interface
  //

  @Override
  public String toString() {
    String author = this.author != null ? JcmsUtil.dataToString(this.author) : "anonymous";
    // Any accessType other than ACCESS_TYPE_READER is labelled as a download count.
    String accessTypeStr = (accessType == ACCESS_TYPE_READER) ? "accessCount" : "downloadCount";
    return MessageFormat.format("ReaderTracker on pub ''{0}'' by ''{1}'' - {2}: {3} ({4})",
        /* 0 */JcmsUtil.dataToString(publication), /* 1 */author, /* 2 */accessTypeStr, /* 3 */accessCount,
        /* 4 */getId());
  }

  //
  // Class methods
  //

  public void incrementAccessCount() {
    this.incrementAccessCount(1);
  }

  /**
   * Adds count as given, so a negative count lowers the total, and int overflow wraps around.
   */
  public void incrementAccessCount(int count) {
    this.accessCount += count;
  }

  //
  // Accessors
  //

  public Date getFirstAccessDate() {
    // There is no separate first-access field; the record's creation date stands in for it.
    return getCdate();
  }

  /**
   * Each update of the record moves its modification date, so this reads as the latest access.
   */
  public Date getLastAccessDate() {
    return getMdate();
  }

  @Override
  public void setAuthorId(String s)      { author = channel.getMember(s); }

  /**
   * Resolves the id only while publication is null, so after the first successful lookup the
   * cached object is returned. A failed lookup leaves it null, and the lookup is retried on the
   * next call.
   */
  public Publication getPublication() {
    // check if the publication field has already been loaded
    if (publication == null && publicationId != null) {
      publication = channel.getPublication(publicationId);
    }
    return publication;
  }

  public void setPublication(Publication pub) {
    this.publication = pub;
  }

  /**
   * The stored id wins over the object, so an id set through setPublicationId is returned even if
   * setPublication later pointed to another publication.
   */
  public String getPublicationId() {
    if (publicationId != null) { return publicationId; }
    if (publication == null) { return null; }
    return publication.getId();
  }

  /**
   * An object that is already set is kept even when the new id differs from it.
   */
  public void setPublicationId(String publicationId) {
    this.publicationId = publicationId;
    // reference the publication object by default
    if (this.publicationId != null && publication == null) {
      Publication tmp = channel.getPublication(this.publicationId);
      if (tmp != null) {
        publication = tmp;
      }
    }
  }

  public int getAccessCount() {
    return accessCount;
  }

  public void setAccessCount(int accessCount) {
    this.accessCount = accessCount;
  }

  public int getAccessType() {
    return accessType;
  }

  public void setAccessType(int accessType) {
    this.accessType = accessType;
  }

  /**
   * ACCESS_TYPE_READER is the default handed to Util.toInt for this boxed value.
   */
  public void setAccessType(Integer type) {
    this.accessType = Util.toInt(type, ACCESS_TYPE_READER);
  }

  public Date getAckDate() {
    return ackDate;
  }

  public void setAckDate(Date ackDate) {
    this.ackDate = ackDate;
  }

  public String getAckVersion() {
    return ackVersion;
  }

  public void setAckVersion(String ackVersion) {
    this.ackVersion = ackVersion;
  }

  /**
   * The ack counts as current only if it is strictly later than the publication's update date, or
   * its creation date when it has never been updated. For example, a publication updated after the
   * member acknowledged it yields false until a new ack is made, and an ack at exactly the same
   * instant also yields false.
   */
  public boolean hasBeenAck() {
    Publication pub = getPublication();
    if (pub == null) {
      return false;
    }
    if (ackDate == null) {
      return false;
    }
    Date pubDate = pub.getUdate() != null ? pub.getUdate() : pub.getCdate();
    return ackDate.after(pubDate);
  }

  public static final int HIBERNATE_MAPPING_PUBLICATIONID = 3;

  /**
   * Each label is looked up in the given language and must stay in the same order as the values
   * written by toCSV.
   */
  public static String getCSVHeader(String lang) {
    StringBuilder sb = new StringBuilder(1024);
    // Author name
    sb.append('"').append(JcmsUtil.glp(lang, "ui.com.lbl.member")).append('"').append(';');
    // Author email
    sb.append('"').append(JcmsUtil.glp(lang, "ui.com.lbl.email")).append('"').append(';');
    // Author organisation
    sb.append('"').append(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.organization")).append('"').append(';');
    // Author department
    sb.append('"').append(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.department")).append('"').append(';');
    // First access Date
    sb.append('"').append(JcmsUtil.glp(lang, "readertracker.cvs.export.cdate.label")).append('"').append(';');
    // Last access Date
    sb.append('"').append(JcmsUtil.glp(lang, "readertracker.cvs.export.mdate.label")).append('"').append(';');
    // Ack Date
    sb.append('"').append(JcmsUtil.glp(lang, "readertracker.cvs.export.ackdate.label")).append('"').append(';');
    // Ack version
    sb.append('"').append(JcmsUtil.glp(lang, "readertracker.cvs.export.ackversion.label")).append('"').append(';');
    // Ack uptodate
    sb.append('"').append(JcmsUtil.glp(lang, "readertracker.cvs.export.ackuptodate.label")).append('"').append(';');
    // Access count
    sb.append('"').append(JcmsUtil.glp(lang, "readertracker.cvs.export.accesscount.label")).append('"').append(';');
    // Access type
    sb.append('"').append(JcmsUtil.glp(lang, "readertracker.cvs.export.accesstype.label")).append('"');
    return sb.toString();
  }

  @Override
  public String toCSV(String lang) {
    Member author = getAuthor();
    StringBuilder sb = new StringBuilder(1024);
    // The current logged member's read rights decide whether name, organisation and department are
    // shown or replaced by a restricted label or an empty value.
    boolean canReadAuthor = author != null && author.canBeReadBy(channel.getCurrentLoggedMember());
    String authorString = null;
    if (author != null) {
      authorString = canReadAuthor ? author.getFullName() : JcmsUtil.glp(lang, "ui.com.lbl.restricted-mbr");
    } else {
      // With no author, the reader is shown as deleted when the site requires authentication, and
      // as anonymous otherwise.
      if (channel.isAuthenticationRequired()) {
        authorString = JcmsUtil.glp(lang, "ui.work.rdr.table.deleted");
      } else {
        authorString = JcmsUtil.glp(lang, "ui.work.rdr.table.anonymous");
      }
    }
    // Author name
    sb.append('"').append(authorString).append('"').append(';');
    // Email
    sb.append('"').append((author != null && canReadAuthor && author.getEmail() != null && author.isEmailVisible()) ? author.getEmail() : "").append('"').append(';');
    // Organisation
    sb.append('"').append((author != null && canReadAuthor) ? Util.getString(author.getOrganization(), "") : "").append('"').append(';');
    // Department
    sb.append('"').append((author != null && canReadAuthor) ? Util.getString(author.getDepartment(), "") : "").append('"').append(';');
    // First Access Date
    sb.append('"').append(getCdate() != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(getCdate()) : "").append('"').append(';');
    // Last Access Date
    sb.append('"').append(getMdate() != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(getMdate()) : "").append('"').append(';');
    // Ack Date
    sb.append('"').append(getAckDate() != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(getAckDate()) : "").append('"').append(';');
    // Ack Version
    sb.append('"').append(Util.notEmpty(getAckVersion()) ? getAckVersion() : "").append('"').append(';');
    // Ack uptodate
    sb.append('"').append(JcmsUtil.glp(lang, "ui.com.lbl." + hasBeenAck())).append('"').append(';');
    // Access count
    sb.append('"').append(getAccessCount()).append('"').append(';');
    // Access type
    sb.append('"').append(JcmsUtil.glp(lang, "readertracker.cvs.export.accesstype-" + getAccessType() + ".label")).append('"');
    return sb.toString();
  }
}
