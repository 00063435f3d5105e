/*
 * Decides whether an incoming mail may be published and fills in its fields. validate() runs the
 * author, workspace and attachment checks in that order and stops at the first failure. The author
 * and workspace checks store what they resolve in the shared criteria object. getAuthor,
 * getWorkspace, validateAttachments and setFields later read those values back, so validate() must
 * run before setFields. Subclasses supply getId and may add their own checks before calling this
 * validate().
 */
package com.daldator.jcms.mail.listener.criteria;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.TypeEntry;
import com.daldator.jcms.mail.MailManager;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.mail.listener.IncomingMailFetching;
import com.daldator.jcms.mail.listener.IncomingMailListener;
import com.daldator.jcms.workspace.WSTypeEntry;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import org.apache.log4j.Logger;

public abstract class AbstractIncomingMailFetchCriteria implements FetchCriteria {
  public static final String REVISION                    = "$Revision: 125583 $";

  private static final Logger logger                     = Logger.getLogger(AbstractIncomingMailFetchCriteria.class);

  /**
   * Resolved once when the class loads and shared by every instance and subclass; it is used for
   * type lookups, properties and members.
   */
  protected static final Channel channel                 = Channel.getChannel();

  private IncomingMailFetching fetching;
  private final MailMessage mail;
  /**
   * Read from the fetching at construction and changed in place: author and ws are written here on
   * successful validation.
   */
  private final IncomingMailListener.IncomingMailCriteria criteria;

  /**
   * Rejects a fetching whose criteria is null, because nearly every method reads or writes
   * criteria; the mail is not checked here.
   */
  public AbstractIncomingMailFetchCriteria(IncomingMailFetching fetching) {
    if (fetching.getCriteria() == null) {
      throw new IllegalArgumentException("fetching.criteria argument must not be null.");
    }

    this.fetching = fetching;
    criteria = fetching.getCriteria();
    mail = fetching.getMail();
  }

  @Override
  public boolean validate() {
    // Order matters: validateAttachments reads criteria.author and criteria.ws, which the two
    // earlier checks store only when they pass. Because && stops at the first false, a failed
    // check also skips the later checks and their stores.
    return validateAuthor() && validateWorkspace() && validateAttachments();
  }

  /**
   * Valid only if the member's authkey is not empty and is contained in the given names.
   */
  protected boolean validateAuthkey(Member mem, String names) {
    // Passes when the authkey is non-empty and appears anywhere in the lowercased names, with null
    // names treated as empty. For example, names "Bob+k7x@host" become "bob+k7x@host", and an
    // authkey "k7x" is found at index 4, so the result is true.
    String authkey = MailManager.getLocalPartSuffixAuthKey(mem);
    if (Util.notEmpty(authkey) && Util.getString(names, "").toLowerCase().indexOf(authkey) >= 0) {
      return true;
    }

    return false;
  }

  @Override
  public boolean validateAuthor() {
    Member author = getAuthor();
    // getAuthor may return the sender or the default author here. The result is stored only when
    // it passes, so later getAuthor calls return it straight from the criteria.
    if (validateAuthor(author, mail)) {
      criteria.author = author;
      return true;
    }

    return false;
  }

  @Override
  public boolean validateWorkspace() {
    Workspace workspace = getWorkspace();
    if (validateWorkspace(workspace, mail)) {
      // The base getWorkspace returns criteria.ws itself, so this rewrites the same value; an
      // overriding getWorkspace would have its result stored here instead.
      criteria.ws = workspace;
      return true;
    }

    return false;
  }

  public boolean validateAttachments() {
    // A mail without attachments passes whatever the author and workspace are. Otherwise both must
    // already have been stored by the earlier checks in validate().
    if (Util.isEmpty(mail.getAttachements())) {
      return true;
    }

    Member author = criteria.author;
    Workspace workspace = criteria.ws;
    if (author != null && workspace != null) {
      return true;
    }

    if (logger.isDebugEnabled()) {
      logger.debug(
          String.format("The current mail as attachments but either the author or the target workspace is null.  author : '%s', target workspace : '%s'", JcmsUtil.getId(author), JcmsUtil.getId(workspace)));
    }

    return false;
  }

  @Override
  public boolean isMatchingCheck() {
    // Plain int comparison between the subclass's constant and the check value held on the
    // criteria.
    return getId() == criteria.check;
  }

  /**
   * Static so that subclasses can test any workspace without storing it. It rejects a null, closed
   * or model workspace, and one that cannot publish the DBMailMessage type.
   */
  protected static boolean validateWorkspace(Workspace ws, MailMessage mail) {
    // Checking incoming mail Workspace
    if (ws == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Cannot fetch message. Workspace must not be null");
      }

      return false;
    }

    // Necessary to publish a MailMessage in this workspace
    if (ws.isClosed() || ws.isModel()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Cannot fetch message. Workspace is either closed, or a model [" + ws + " (" + JcmsUtil.getId(ws) + ")]");
      }

      return false;
    }

    // Workspace allow DBMailMessage
    try {
      // The type is looked up by name on every call; if it cannot be found, the error is logged
      // and the workspace is rejected.
      if (!ws.canPublish(channel.getClass("generated.DBMailMessage"))) {
        if (logger.isDebugEnabled()) {
          logger.debug("Cannot fetch message. Invalid workspace [" + ws + " (" + JcmsUtil.getId(ws) + ")]  does not allow DBMailMessage publication.");
        }

        return false;
      }
    } catch (ClassNotFoundException e) {
      logger.error(e, e);
      return false;
    }

    return true;
  }

  /**
   * Rejects a null or disabled member, and one who cannot publish the DBMailMessage type; a
   * missing type class is logged and also rejects.
   */
  protected static boolean validateAuthor(Member author, MailMessage mail) {
    // If author not valid, we cannot fetch the message
    // either it is null, either it is a disabled member
    if (author == null || author.isDisabled()) {

      if (logger.isDebugEnabled()) {
        logger.debug(
            "Cannot fetch message. Mail Author is either null or disabled" + (author != null ? " [" + author + " (" + JcmsUtil.getId(author) + ")]" : ""));
      }

      return false;
    }

    // Built only when debug logging is on, so no string is assembled otherwise.
    String debugStringPrefix = "";
    if (logger.isDebugEnabled()) {
      debugStringPrefix = "Invalid author [" + author + " (" + JcmsUtil.getId(author) + ")] ";
    }

    try {
      if (!author.canPublishSome(channel.getClass("generated.DBMailMessage"))) {
        if (logger.isDebugEnabled()) {
          logger.debug(debugStringPrefix + "he cannot publish DBMailMessage.");
        }

        return false;
      }
    } catch (ClassNotFoundException e) {
      logger.error(e, e);
      return false;
    }

    return true;
  }

  @Override
  public Member getAuthor() {
    // 1. Author already set on the criteria
    if (criteria.author != null) {
      // Once validateAuthor has stored an author, this returns it, and the sender and the default
      // are no longer consulted.
      return criteria.author;
    }

    // 2. Mail Author set as sender
    Member senderMember = mail.getSenderMember();
    if (senderMember != null) {
      return senderMember;
    }

    // 3. Default channel property
    return channel.getMember(channel.getProperty("channel.default-author"));
  }

  @Override
  public Workspace getWorkspace() {
    return criteria.ws;
  }

  @Override
  public void setFields() {
    // Null values are skipped, so no setter is called for an author or workspace that could not be
    // resolved.
    Member author = getAuthor();
    if (author != null) {
      mail.setAuthor(author);
    }

    Workspace workspace = getWorkspace();
    if (workspace != null) {
      mail.setWorkspace(workspace);
    }

    // Web Category set as input-category if available for mail workspace type.
    Category[] availableCategories = getAvailableCategories();
    // A null or empty array adds nothing, and any null entries are skipped one by one.
    if (Util.notEmpty(availableCategories)) {
      for (Category c : availableCategories) {
        if (c == null) {
          continue;
        }

        mail.addCategory(c);
      }
    }
  }

  /**
   * Return the categories available for the mail type, from the workspace type entry if a workspace is set,
   * otherwise from the channel type entry.
   */
  public Category[] getAvailableCategories() {
    // The mail's runtime class is the lookup key, so a MailMessage subclass finds its own type
    // entry.
    Class c = ((Object) mail).getClass();
    Workspace workspace = getWorkspace();
    String[] ids = null;
    // When a workspace is set but has no entry for this type, the result is null; the channel
    // entry is not tried.
    if (workspace != null) {
      WSTypeEntry wsTypeEntry = workspace.getWSTypeEntry(c);
      if (wsTypeEntry != null) {
        ids = wsTypeEntry.getAvailableCategories();
      }
    } else {
      TypeEntry typeEntry = channel.getTypeEntry(c);
      if (typeEntry != null) {
        ids = typeEntry.getCategories();
      }
    }

    if (ids != null) {
      return JcmsUtil.stringArrayToDataArray(Category.class, ids);
    }

    return null;
  }

  @Override
  public IncomingMailFetching getFetching() {
    return fetching;
  }

}
