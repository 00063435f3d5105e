/*
 * Builds and sends a plain-text email recommending a publication. setId loads the publication,
 * drops it if the logged member cannot read it, and sets the subject. processAction validates the
 * sender and message, composes the body, then delegates sending to MailEditHandler's
 * processAction. For a logged member, their full name and email replace the sender fields, and the
 * setters refuse to change values the member already has.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.util.Util;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Handler class for mailing a publication.
 */
public class MailPublicationHandler extends MailEditHandler {

  // --- Constant(s) -----------------------------------------------------------

  public static final String REVISION = "$Revision: 27753 $";

  private static Logger logger = Logger.getLogger(MailPublicationHandler.class);

  // --- Variable(s) -----------------------------------------------------------

  // Data
  protected Publication publication;

  // URL Parameter(s)
  protected String fromTitle, // sender or From Title
                   message;    // message to send

  // --- Constructor(s) --------------------------------------------------------

  /**
   * Default Constructor.
   */
  public MailPublicationHandler() {
    // Empty defaults; origin is set to "mail-publication".
    publication = null;
    fromTitle = "";
    message = "";
    origin = "mail-publication";
  }

  // --- Method(s) -------------------------------------------------------------

  // --- Override Generic Methods -------------------------------------------------

  @Override
  public boolean processAction() throws IOException {

    // Control Input
    if (publication == null) {
      // A missing or unreadable publication ends the request with a redirect; true means the
      // action was handled.
      sendRedirect("index.jsp");
      return true;
    }

    // Force fromEmail & fromTitle if logged
    if (getLoggedMember() != null) {
      // The member's name always replaces any submitted title, but their email replaces fromEmail
      // only when it is set.
      fromTitle = getLoggedMember().getFullName();
      if (Util.notEmpty(getLoggedMember().getEmail())) {
        fromEmail = getLoggedMember().getEmail();
      }
    }

    // Control
    if (op && Util.isEmpty(fromTitle)) {
      // Checks run only when op is set; each failure sets a warning and returns false, so nothing
      // is sent.
      setWarningMsg(glp("msg.mail-publication.sender-name-empty"));
      return false;
    }

    // Check message is not empty
    if (op && Util.isEmpty(message)) {
      setWarningMsgSession(glp("msg.edit.sendmail-nocontent"));
      return false;
    }

    // Construct content
    StringBuffer content = new StringBuffer();
    content.append(JcmsUtil.glp(userLang, "ui.fo.mailpub.mail2", fromTitle)).append("\n\n");
    content.append(publication.getTitle(userLang)).append("\n");
    String pubAbstract = publication.getAbstract(userLang);
    if (Util.notEmpty(pubAbstract)) {
      TypeFieldEntry typeAbstractFieldEntry = channel.getTypeAbstractFieldEntry(publication.getClass());
      // A WYSIWYG abstract is converted from HTML to text first; the text is then passed to
      // Util.asciiIndent with 70, 10000 and "...".
      content.append(Util.asciiIndent(typeAbstractFieldEntry != null && typeAbstractFieldEntry.isWysiwyg()
                                                                                                        ? Util.html2Ascii(pubAbstract)
                                                                                                        : pubAbstract,
                                      70,
                                      10000,
                                      "..."));
    }
    content.append("\n\n");
    // An absolute link is formed by joining the channel URL and the publication's display URL.
    content.append(channel.getUrl()).append(JcmsUtil.getDisplayUrl(publication, userLocale)).append("\n\n");

    content.append(JcmsUtil.glp(userLang, "ui.fo.mailpub.mail4", fromTitle)).append("\n");
    content.append("--------------------------------------------------\n");
    // The sender's message, with blank lines reduced, is framed by dashed lines.
    content.append(Util.reduceBlankLines(message)).append("\n");
    content.append("--------------------------------------------------\n");
    content.append(JcmsUtil.glp(userLang, "ui.fo.mailpub.mail3", channel.getName())).append("\n");
    content.append(channel.getUrl()).append("\n");

    // Init
    setContent(new String[] { content.toString() });

    // Send
    this.validateAdmin = false;
    // validateAdmin is cleared just before the parent class sends the composed content.
    return super.processAction();
  }

  // --- URL Parameters Getter/Setter
  // ---------------------------------------------------------------------------

  /**
   * @return Available message
   */
  public String getAvailableMessage() {
    return message;
  }

  /**
   * Access mutator
   *
   * @param message
   */
  public void setMessage(String message) {
    this.message = message;
  }

  // --- Sender manageability ----------------------------------------------

  public boolean isManageableFromEmail() {
    // The sender email is editable only without a logged member or when that member has no email;
    // isManageableFromTitle applies the same rule to the full name.
    return getLoggedMember() == null || Util.isEmpty(getLoggedMember().getEmail());
  }

  public boolean isManageableFromTitle() {
    return getLoggedMember() == null || Util.isEmpty(getLoggedMember().getFullName());
  }

  /**
   * Get Available Title
   * @return From Title
   */
  public String getAvailableFromTitle() {
    return fromTitle;
  }

  /**
   * Access mutator
   *
   * @param fromTitle
   */
  public void setFromTitle(String fromTitle) {
    // Refusal is logged as a security issue and throws SecurityException rather than silently
    // keeping the old value.
    if (!isManageableFromTitle()) {
      JcmsUtil.logSecurityIssue(logger,
                                "forbidden parameter fromTitle with known loggedMember : " + getLoggedMember().getFullName());
      throw new SecurityException();
    }
    this.fromTitle = fromTitle;
  }

  @Override
  public void setFromEmail(String fromEmail) {
    if (!isManageableFromEmail()) {
      JcmsUtil.logSecurityIssue(logger,
                                "forbidden parameter fromEmail with known loggedMember with email : " + getLoggedMember().getEmail());
      throw new SecurityException();
    }
    super.setFromEmail(fromEmail);
  }

  /**
   * Access Data
   *
   * @return Available publication
   */
  public Publication getAvailablePublication() {
    return publication;
  }

  /**
   * Access mutator
   *
   * @param id
   */
  public void setId(String id) {
    // Set Context variable
    publication = channel.getPublication(id);
    // An unreadable publication is treated as missing, so processAction redirects.
    if (publication != null && !publication.canBeReadBy(getLoggedMember())) {
      publication = null;
    }

    // Init Subject
    String pubTitle = publication != null ? publication.getTitle(getUserLang()) : "";
    // Without a publication, the subject still gets the channel name and an empty title.
    setSubject(JcmsUtil.glp(userLang, "ui.fo.mailpub.mail-subj", channel.getName(), pubTitle));
  }

} // Class
