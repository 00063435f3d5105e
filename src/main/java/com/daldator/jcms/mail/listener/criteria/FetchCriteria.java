package com.daldator.jcms.mail.listener.criteria;

import com.daldator.jcms.Member;
import com.daldator.jcms.mail.listener.IncomingMailFetching;
import com.daldator.jcms.workspace.Workspace;

/**
 * Interface used to fetch incoming mail. The part to fetch are validate() and getId().
 */
public interface FetchCriteria {
  /**
   * Validate the incoming mail
   */
  public boolean validate();

  /**
   * Validate the mail author
   */
  public boolean validateAuthor();

  /**
   * Validate the mail Workspace
   */
  public boolean validateWorkspace();

  /**
   * Check the current instance id is the same as the 'check' property of criteria
   */
  public boolean isMatchingCheck();

  /**
   * Return the fetching criteria id
   */
  public int getId();

  /**
   * Return the resolved mail author.
   */
  public Member getAuthor();

  /**
   * Return the resolved mail target workspace.
   */
  public Workspace getWorkspace();

  /**
   * Return the fetching wrapper instance
   */
  public IncomingMailFetching getFetching();

  /**
   * Set the mail field (author, workspace...) once the mail has been correctly validate().
   */
  public void setFields();
}
