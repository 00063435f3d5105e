/*
 * Form handler that builds a mail from bound form fields and sends it, or cancels and redirects.
 * processAction checks that mail is enabled and that an op setter ran, then builds msg with
 * initMailMessage. It then tries cancel, send-to-self and send-to-all in that fixed order, so the
 * first one whose validation passes decides the result. Both send paths run validateCommonSend
 * against the built msg, so the message must exist before any validation. Setters take ids or
 * strings from the request and resolve members, groups and documents through channel.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MailEditHandler extends JcmsFormHandler {

  public static final String       REVISION = "$Revision: 92763 $";

  // ========================================================================================
  // INTERNAL ATTRIBUTES
  // ========================================================================================

  // HEADERS
  protected String                 origin         = "mail-edit-handler";
  protected String                 fromEmail      = null;
  protected Member                 fromMember     = null;
  protected boolean                fromAck        = false;
  protected boolean                fromBCC        = false;

  protected String                 toEmail      = null;
  protected Member                 toMember     = null;
  protected List<Member>           toMembers    = null;
  protected Group                  toGroup      = null;
  protected List<Group>            toGroups     = null;

  protected String                 subject        = "";
  protected String[]               content        = null;
  protected FileDocument[]         attachements   = null;
  /**
   * Turned on by any of the three op setters together with its own flag; processAction returns
   * false at once while it is off.
   */
  protected boolean                op             = false;
  protected boolean                opSendMe       = false;
  protected boolean                opSendAll      = false;
  protected boolean                opCancel       = false;

  protected MailMessage            msg            = null;

  /**
   * When true, validateCommonSend requires workspace admin or one of four access rights before any
   * content check.
   */
  protected boolean                validateAdmin  = true;
  /**
   * Passed to isEmailValid for every recipient member gathered in initMailMessage.
   */
  protected boolean                checkDisable   = true;

  // ========================================================================================
  // PROCESS METHODS
  // ========================================================================================

  @Override
  public boolean processAction() throws IOException {

    if (! channel.isMailEnabled()) {
      setWarningMsg(glp("msg.edit.sendmail-disabled"));
      return false;
    }

    if (!op) {
      return false;
    }

    // Must run before the validate calls below, since validateCommonSend and validateOpSendMe read
    // and change msg.
    initMailMessage();

    // cancel
    if (validateCancel()) {
      return performCancel();
    }

    // opSendMe
    if (validateOpSendMe()) {
      return performOpSendMe();
    }

    // opSendAll
    if (validateOpSendAll()) {
      return performOpSendAll();
    }

    // Reached when no flag is set or the chosen validation failed; a failure leaves only the
    // warning message.
    return false;
  }

  /** validate email configuration */
  public boolean validateCommonSend() throws IOException {

    // access: workspace admin or one of the following rights
    // admin/users/member
    // admin-ws/member-edit
    // admin/users/admin-mail
    // admin-ws/mail/workspace-mail
    if (validateAdmin && !getWorkspace().isAdmin(getLoggedMember()) && !checkAccess("admin/users/member") && !checkAccess("admin-ws/member-edit") && !checkAccess("admin/users/admin-mail") && !checkAccess("admin-ws/mail/workspace-mail")) {
      // The access check comes first, so a forbidden user gets no content warnings.
      sendForbidden();
      return false;
    }

    // filter
    if (Util.isEmpty(msg.getSubject())) {
      setWarningMsgSession(glp("msg.edit.sendmail-nosubject"));
      return false;
    }

    // Either text or HTML content is enough; both empty fails.
    if (Util.isEmpty(msg.getContentText()) && Util.isEmpty(msg.getContentHtml())) {
      setWarningMsgSession(glp("msg.edit.sendmail-nocontent"));
      return false;
    }

    if (Util.isEmpty(msg.getFrom()) && Util.isEmpty(msg.getFromMember())) {
      setWarningMsgSession(glp("msg.edit.sendmail-nosender"));
      return false;
    }

    // Recipients come from toEmail, toMember, toMembers, toGroup and toGroups as filtered in
    // initMailMessage.
    if (Util.isEmpty(msg.getToMember()) && Util.isEmpty(msg.getTo())) {
      setWarningMsgSession(glp("msg.edit.sendmail-norecipients"));
      return false;
    }

    return true;
  }

  /** send mail to logged user */
  public boolean validateOpSendMe() throws IOException {

    if (!opSendMe) {
      return false;
    }

    // Runs before validateCommonSend so the recipient check sees the logged member that was just
    // set.
    msg.setTo(""); // clean params
    msg.setTo(getLoggedMember());

    if (!validateCommonSend()) {
      return false;
    }

    return true;
  }

  public boolean performOpSendMe() throws IOException {
    sendMails();
    // Sends without redirecting and returns false, unlike performOpSendAll which redirects and
    // returns true.
    return false;
  }

  /** send email with list */
  public boolean validateOpSendAll() throws IOException {

    if (!opSendAll) {
      return false;
    }

    if (!validateCommonSend()) {
      return false;
    }

    return true;
  }

  public boolean performOpSendAll() throws IOException {
    sendMails();
    sendRedirect(getRedirect());
    return true;
  }

  /** cancel */
  public boolean validateCancel() {
    if (!opCancel) {
      return false;
    }
    return true;
  }

  public boolean performCancel() throws IOException {
    if (Util.isEmpty(redirect)) {
      // Default target when the form gave no redirect.
      redirect = "admin/mail/adminMail.jsp";
    }

    sendRedirect(redirect);
    return true;
  }

  // =========================================================
  // Mail message creation
  // =========================================================

  public void initMailMessage() {

    msg = new MailMessage(origin);

    if (Util.notEmpty(fromEmail)) {
      msg.setFrom(fromEmail);
    }

    // Runs after the fromEmail step, so when both are given and the member has an email, the
    // member sender is set last.
    if (fromMember != null && Util.notEmpty(fromMember.getEmail())) {
      msg.setFrom(fromMember);
    }

    // Copies the logged member in BCC, not the member chosen as sender.
    if (fromBCC) {
      msg.addBcc(getLoggedMember());
    }

    if (Util.notEmpty(toEmail)) {
      msg.addTo(toEmail);
    }

    // A member whose email fails isEmailValid(checkDisable) is silently left out, here and in the
    // loops below.
    if (toMember != null && toMember.isEmailValid(checkDisable)) {
      msg.addTo(toMember);
    }

    if (toMembers != null) {
      for (Member member : toMembers) {
        if (member != null && member.isEmailValid(checkDisable)) {
          msg.addTo(member);
        }
      }
    }

    if (toGroup != null) {
      for (Member member : toGroup.getMemberSet()) {
        if (member != null && member.isEmailValid(checkDisable)) {
          msg.addTo(member);
        }
      }
    }

    if (toGroups != null) {
      for (Group group : toGroups) {
        // Groups with an empty member set are skipped; a null entry in toGroups is not checked.
        if (!Util.isEmpty(group.getMemberSet())) {
          for (Member member : group.getMemberSet()) {
            if (member != null && member.isEmailValid(checkDisable)) {
              msg.addTo(member);
            }
          }
        }
      }
    }

    msg.setSubject(subject);

    // content[0] is the text body and content[1] the HTML body; with an array of length 1 only the
    // text is set.
    if (content != null && content.length >= 1) {
      msg.setContentText(content[0]);
    }

    if (content != null && content.length >= 2) {
      msg.setContentHtml(content[1]);
    }

    if (Util.notEmpty(attachements)) {
      for (int i = 0; i < attachements.length; i++) {
        // Attachments the logged member cannot read are dropped without a warning.
        if (getLoggedMember().canRead(attachements[i], true)) {
          msg.addFile(attachements[i].getFile(), attachements[i].getId());
        }
      }
    }

    msg.setSendAcknowledge(fromAck);
  }

  protected void sendMails() {
    // Each recipient gets a separate mail, and sendInThread hands the sending to a background
    // thread, so errors there do not reach processAction.
    msg.setSendOneMailPerRecipient(true);
    msg.sendInThread();
  }

  // =========================================================
  // Getters & Setters
  // =========================================================

  // Content

  public String[] getAvailableContent() {
    return content;
  }

  public void setContent(String[] content) {
    this.content = content;
  }

  // From Ack

  public boolean isAvailableFromAck() {
    return fromAck;
  }

  public void setFromAck(boolean fromAck) {
    this.fromAck = fromAck;
  }

  // From BCC

  public boolean isAvailableFromBCC() {
    return fromBCC;
  }

  public void setFromBCC(boolean fromBCC) {
    this.fromBCC = fromBCC;
  }

  // From Member

  public Member getAvailableFromMember() {
    return fromMember;
  }

  public void setFromMember(String fromMember) {
    this.fromMember = channel.getMember(fromMember);
  }

  // From e-mail

  public String getAvailableFromEmail() {
    return fromEmail;
  }

  public void setFromEmail(String fromEmail) {
    this.fromEmail = fromEmail;
  }

  // Op : One of the action below

  public void setOpSendAll(boolean op) {
    // The argument is ignored: calling any op setter turns the action on.
    this.op = true;
    this.opSendAll = true;
  }

  public void setOpSendMe(boolean op) {
    this.op = true;
    this.opSendMe = true;
  }

  public void setOpCancel(boolean op) {
    this.op = true;
    this.opCancel = true;
  }

  // Subject

  public String getAvailableSubject() {
    return this.subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  // To Email

  public String getAvailableToEmail() {
    return toEmail;
  }

  public void setToEmail(String to) {
    this.toEmail = to;
  }

  // To Group

  public Group getAvailableToGroup() {
    return toGroup;
  }

  public void setToGroup(String toGroup) {
    this.toGroup = channel.getGroup(toGroup);
  }

  // To Groups

  public List<Group> getAvailableToGroups() {
    return toGroups;
  }

  public void setToGroups(String[] toGroups) {
    // Ids are resolved through channel.getDataSet and the result is cast to a set of groups, so
    // the list follows that set's order.
    this.toGroups = new ArrayList<Group>((Set<Group>) channel.getDataSet(toGroups));
  }

  // To Member

  public Member getAvailableToMember() {
    return toMember;
  }

  public void setToMember(String toMember) {
    this.toMember = channel.getMember(toMember);
  }

  // To Members

  public List<Member> getAvailableToMembers() {
    return toMembers;
  }

  public void setToMembers(String[] toMembers) {
    // Same resolution as setToGroups, with the result cast to a set of members.
    this.toMembers = new ArrayList<Member>((Set<Member>) channel.getDataSet(toMembers));
  }

  // Attachements

  public FileDocument[] getAvailableAttachements() {
    return this.attachements;
  }

  public void setAttachements(String[] attachements) {
    // The resolved list is copied into the array that initMailMessage walks when it adds files.
    ArrayList<FileDocument> list = channel.getDataList(attachements, true, FileDocument.class);
    this.attachements = list.toArray(new FileDocument[list.size()]);
  }

}
