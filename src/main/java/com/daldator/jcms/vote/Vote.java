/*
 * Records a rating of a publication together with the publication and workspace it belongs to,
 * each held either as a resolved object or as a bare id. The id setters look the object up through
 * the channel, and the object setters drop the stored id. Each id getter therefore reports the
 * live object's id, and falls back to the raw string only when no object is set. After a create,
 * the vote manager is asked to notify the author.
 */
package com.daldator.jcms.vote;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.workspace.Workspace;

import java.util.Map;

/**
 * A vote on a publication.
 *
 */
public class Vote extends Data implements DBData {

  public static final String REVISION = "$Revision: 135312 $";

  /**
   * Position of the publication id in a deleted vote's Hibernate state array, read by
   * VoteListener.onPostDelete.
   */
  public static final int HIBERNATE_MAPPING_PUBLICATIONID = 3;

  protected int rating;

  protected transient String publicationId;
  protected transient Publication publication;

  protected transient String workspaceId;

  protected transient Workspace workspace;

  /**
   * Zero counts as positive: a rating of 0 returns true, and -1 returns false.
   */
  public boolean isPositive() {
    if (rating < 0) {
      return false;
    }
    return true;
  }

  // //////////////////////////////////////////////////////////////////////////
  // /
  // / Base methods
  // /
  // //////////////////////////////////////////////////////////////////////////
  public String toString() {
    return "Vote on : " + getPublication().getTitle(channel.getLanguage(), true);
  }

  /**
   * Publication is checked before author. When either is missing the base check still runs, but
   * its status is replaced by one naming the empty field.
   */
  public ControllerStatus checkIntegrity() {
    if (getPublication() == null) {
      super.checkIntegrity();
      ControllerStatus status = new ControllerStatus();
      status.setProp("msg.edit.empty-field", "publication");
      return status;
    }

    if (getAuthor() == null) {
      super.checkIntegrity();
      ControllerStatus status = new ControllerStatus();
      status.setProp("msg.edit.empty-field", "author");
      return status;
    }

    return super.checkIntegrity();
  }

  protected void performAfterWrite(int action, Member member, Map params) {
    // Execute only on creation (action 0)
    if (action != OP_CREATE) {
      return;
    }

    // Notify the author
    VoteManager.getInstance().notifyAuthor(this);
  }

  // //////////////////////////////////////////////////////////////////////////
  // /
  // / Hibernate
  // /
  // //////////////////////////////////////////////////////////////////////////

  public Workspace getWorkspace() {
    return workspace;
  }

  public void setWorkspace(Workspace workspace) {
    // Clearing the id keeps getWorkspaceId in step: calling setWorkspace(null) after
    // setWorkspaceId("w1") makes it return null.
    this.workspaceId = null;
    this.workspace = workspace;
  }

  /**
   * @hibernate.property
   */
  public String getWorkspaceId() {
    if (workspace == null) {
      return workspaceId;
    } else {
      return workspace.getId();
    }
  }

  public void setWorkspaceId(String workspaceId) {
    this.workspaceId = workspaceId;
    this.workspace = channel.getWorkspace(workspaceId);
  }

  public Publication getPublication() {
    return publication;
  }

  public void setPublication(Publication publication) {
    this.publicationId = null;
    this.publication = publication;
  }

  /**
   * @hibernate.property column="publicationId"
   */
  public String getPublicationId() {
    if (publication == null) {
      return publicationId;
    } else {
      return publication.getId();
    }
  }

  public void setPublicationId(String publicationId) {
    // The raw id is kept so that getPublicationId still returns it if the channel lookup yields no
    // publication.
    this.publicationId = publicationId;
    this.publication = channel.getData(Publication.class, publicationId);
  }

  /**
   * @hibernate.property column="rating"
   */
  public int getRating() {
    return rating;
  }

  public void setRating(int rating) {
    this.rating = rating;
  }

}
