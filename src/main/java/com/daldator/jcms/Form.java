/*
 * Abstract base for forms stored as publications, adding the member who submitted one and the
 * remote address it came from. The copy constructor carries those two fields over after the
 * Publication copy, and setSubmitMemberId resolves an id through the channel. Read checks compare
 * a member or group against the authorized sets, SubmitMemberSelector filters data by submitter
 * and optional status, and toCSV and getCSVHeader produce matching twelve-column rows.
 */
package com.daldator.jcms;

import com.daldator.util.Util;

import org.apache.log4j.Logger;

public abstract class Form extends Publication {

  public static final String REVISION = "$Revision: 130847 $";

  private static final Logger LOGGER = Logger.getLogger(Form.class);

  public static final String SKIP_DEFAULT_PRIVACY_PROP_PREFIX = "form.skip-default-privacy.";
  /**
   * The member who submitted the form.
   */
  Member submitMember;
  /**
   * Remote address of the submitter.
   */
  String submitRemoteAddr;

  public Form() {
    super();
  }

  public Form(Publication pub) {
    super(pub);
  }

  /**
   * Publication's copy constructor runs first; the submitter and address are then copied as
   * references from the source form.
   */
  public Form(Form form) {
    super(form);
    submitMember = form.submitMember;
    submitRemoteAddr = form.submitRemoteAddr;
  }

  public Member getSubmitMember() {
    return submitMember;
  }

  public void setSubmitMember(Member submitMember) {
    this.submitMember = submitMember;
  }

  public String getSubmitMemberId() {
    return JcmsUtil.getId(submitMember);
  }

  /**
   * Resolves the id through the channel; an id that matches no member leaves submitMember null,
   * and only a non-empty id that finds nothing is logged, at debug level.
   */
  public void setSubmitMemberId(String id) {
    submitMember = channel.getMember(id);
    if (LOGGER.isDebugEnabled()) {
      if (submitMember == null && Util.notEmpty(id)) {
        LOGGER.debug("setSubmitMemberId: no member found with id '" + id + "' for " + JcmsUtil.dataToString(this));
      }
    }
  }

  /**
   * Tells if the member is authorized to read this form by its own read rights: he is one of its
   * authorized members or, when groups are included, belongs to one of its authorized groups.
   */
  boolean internalCanBeReadByAuthorized(Member caller, boolean includeGroup) {
    if (caller == null) {
      return false;
    }
    // A member listed directly in the authorized member set is accepted before any group is looked
    // at.
    if (Util.notEmpty(getAuthorizedMemberSet()) && getAuthorizedMemberSet().contains(caller)) {
      return true;
    }
    // Groups are checked only when includeGroup is true; the first of the caller's groups found in
    // the authorized group set grants read, and a caller with no groups falls through to false.
    if (includeGroup && Util.notEmpty(getAuthorizedGroupSet()) && caller.getGroups() != null) {
      for (Group grp : caller.getGroups()) {
        if (getAuthorizedGroupSet().contains(grp)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Tells if the group is one of the authorized groups of this form.
   */
  boolean internalCanBeReadByAuthorized(Group caller, RightInfo outRightInfo) {
    // outRightInfo is neither read nor filled here; the result depends only on whether the group
    // is in a non-empty authorized group set.
    return caller != null && Util.notEmpty(getAuthorizedGroupSet()) && getAuthorizedGroupSet().contains(caller);
  }

  public String getSubmitRemoteAddr() {
    return submitRemoteAddr;
  }

  public void setSubmitRemoteAddr(String submitRemoteAddr) {
    this.submitRemoteAddr = submitRemoteAddr;
  }

  public static SubmitMemberSelector getSubmitMemberSelector(final Member mbr) {
    return new SubmitMemberSelector(mbr);
  }

  public static SubmitMemberSelector getSubmitMemberSelector(final Member mbr, int pstatus) {
    return new SubmitMemberSelector(mbr, pstatus);
  }

  public static class SubmitMemberSelector implements DataSelector {

    Member mbr;
    /**
     * With the one-argument constructor checkPstatus stays false, so forms of any status match;
     * the two-argument constructor turns the status check on.
     */
    int pstatus = 0;
    boolean checkPstatus = false;

    public SubmitMemberSelector(Member mbr) {
      this.mbr = mbr;
    }

    public SubmitMemberSelector(Member mbr, int pstatus) {
      this.mbr = mbr;
      this.pstatus = pstatus;
      this.checkPstatus = true;
    }

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Form))
        return false;
      Form form = (Form) data;
      if (checkPstatus && form.getPstatus() != pstatus)
        return false;
      // Compares by reference, so only forms whose submitter is the very Member instance given are
      // selected; a null mbr selects forms with no submitter.
      return form.getSubmitMember() == mbr;
    }
  }

  @Override
  public String toCSV(String lang) {
    // The title column joins the unescaped title in lang with the creation date in the channel's
    // date-time format for that language, separated by " - ".
    String title = JcmsUtil.unescapeHtml(getTitle(lang)) + " - " + channel.getDateTimeFormat(lang).format(getCdate());
    StringBuilder sb = new StringBuilder();
    // Twelve semicolon-separated columns in the same order as getCSVHeader: id, title, then
    // submitter and author as pairs whose second column the header labels with an id suffix, the
    // workflow state label, the workspace pair, and cdate, mdate and adate; changing one method
    // means changing the other.
    sb.append(JcmsUtil.convertToCSV(lang, this.id)).append(';') //
        .append(JcmsUtil.convertToCSV(lang, title)).append(';')
        // Form.submitMember
        .append(JcmsUtil.convertToCSV(lang, this.submitMember, false)).append(';')
        .append(JcmsUtil.convertToCSV(lang, this.submitMember, true)).append(';')
        // Form.author
        .append(JcmsUtil.convertToCSV(lang, this.author, false)).append(';')
        .append(JcmsUtil.convertToCSV(lang, this.author, true)).append(';')
        // Form.getWFStateLabel()
        .append(JcmsUtil.convertToCSV(lang, this.getWFStateLabel(lang))).append(';')
        // Form.workspace
        .append(JcmsUtil.convertToCSV(lang, this.workspace, false)).append(';')
        .append(JcmsUtil.convertToCSV(lang, this.workspace, true)).append(';')
        // Form.cdate,mdate,adate
        .append(JcmsUtil.convertToCSV(lang, this.cdate)).append(';').append(JcmsUtil.convertToCSV(lang, this.mdate))
        .append(';').append(JcmsUtil.convertToCSV(lang, this.adate));
    return sb.toString();
  }

  public static String getCSVHeader(String lang) {
    char DELIM = ';';
    char QUOTE = '"';
    // Each label is wrapped in double quotes and followed by a semicolon, except the last one, so
    // the header line has no trailing delimiter.
    StringBuilder sb = new StringBuilder();
    // ID
    sb.append(QUOTE).append(JcmsUtil.glp(lang, "ui.com.lbl.id")).append(QUOTE).append(DELIM)
        // Title
        .append(QUOTE).append(JcmsUtil.glp(lang, "ui.com.lbl.title")).append(QUOTE).append(DELIM)
        // Form.submitMember
        .append(QUOTE).append(JcmsUtil.glp(lang, "ui.work.forms.lbl.submit-mbr")).append(QUOTE).append(DELIM)//
        .append(QUOTE).append(JcmsUtil.glp(lang, "ui.work.forms.lbl.submit-mbr")).append('-')
        .append(JcmsUtil.glp(lang, "ui.com.lbl.id")).append(QUOTE).append(DELIM)
        // Form.author
        .append(QUOTE).append(JcmsUtil.glp(lang, "ui.com.lbl.author")).append(QUOTE).append(DELIM)//
        .append(QUOTE).append(JcmsUtil.glp(lang, "ui.com.lbl.author")).append('-')
        .append(JcmsUtil.glp(lang, "ui.com.lbl.id")).append(QUOTE).append(DELIM)
        // Form.getWFStateLabel()
        .append(QUOTE).append(JcmsUtil.glp(lang, "ui.com.lbl.status")).append(QUOTE).append(DELIM)//
        // Form.workspace
        .append(QUOTE).append(JcmsUtil.glp(lang, "ui.com.lbl.workspace")).append(QUOTE).append(DELIM)
        .append(QUOTE).append(JcmsUtil.glp(lang, "ui.com.lbl.workspace")).append('-')
        .append(JcmsUtil.glp(lang, "ui.com.lbl.id")).append(QUOTE).append(DELIM)
        // Form.cdate,mdate,adate
        .append(QUOTE).append(JcmsUtil.glp(lang, "ui.com.lbl.cdate")).append(QUOTE).append(DELIM)
        .append(QUOTE).append(JcmsUtil.glp(lang, "ui.com.lbl.mdate")).append(QUOTE).append(DELIM)
        .append(QUOTE).append(JcmsUtil.glp(lang, "ui.com.lbl.adate")).append(QUOTE);
    return sb.toString();
  }

  @Override
  public boolean isVotable() {
    return false;
  }

  @Override
  public String getDataIcon() {
    // Looks up an icon keyed by the runtime class's short name, so a subclass named Poll reads
    // types.Poll.icon; an empty or missing value falls back to types.Form.icon.
    String keyIcon = "types." + Util.getClassShortName(this) + ".icon";
    String iconUrl = channel.getProperty(keyIcon, "");
    if (Util.notEmpty(iconUrl)) {
      return iconUrl;
    }
    return channel.getProperty("types.Form.icon");
  }
}
