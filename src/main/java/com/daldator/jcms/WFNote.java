/*
 * Records one workflow transition of a publication: previous and new pstatus, the worker's note
 * and a final-vote flag. The publication is held either as a direct reference or by id.
 * getPublication resolves the id through the channel on first use and caches the result, while
 * getPublicationId prefers the stored id and falls back to the reference's id. State labels are
 * resolved through WorkflowManager from the publication and the stored pstatus values.
 */
package com.daldator.jcms;

import com.daldator.jcms.db.DBData;

import java.text.MessageFormat;

/**
 * Stores the history of a Publication's WF transitions, plus
 * the "Vote" used in dynamic workflows
 */
public class WFNote extends Data implements DBData {

  public static final String REVISION = "$Revision: 87626 $";

  protected Publication publication;
  protected String publicationId;
  protected int prevPstatus;
  protected int newPstatus;
  protected String note;
  protected boolean finalVote = false;
  
  public WFNote() {}
  
  /**
   * Sets only the publication reference; publicationId stays null until it is set explicitly.
   */
  public WFNote(Publication pub, int prev, int next, String note, Member worker, DataExtension pb) {
    super(worker, pb); 
    this.publication = pub;
    this.prevPstatus = prev;
    this.newPstatus = next;
    this.note = note;
  }
  
  // Copy constructor
  public WFNote(WFNote note) {
    // publicationId is copied along with the shared publication reference.
    super(note);
    publication = note.publication;
    publicationId = note.publicationId;
    prevPstatus = note.prevPstatus;
    newPstatus = note.newPstatus;
    this.note = note.note;
    finalVote = note.finalVote;
  }
  
  public String getPrevStateLabel(String lang) {
    // Needs a resolvable publication, since labels depend on its workflow.
    return WorkflowManager.getInstance().getWFStateStateLabel(getPublication(), prevPstatus, lang);
  }
  
  public String getNewStateLabel(String lang) {
    return WorkflowManager.getInstance().getWFStateStateLabel(getPublication(), newPstatus, lang);
  }

  public boolean getFinalVote() {
    return finalVote;
  }
  
  public void setFinalVote(boolean finalVote) {
    this.finalVote = finalVote;
  }
  
  // ------------------ Database methods -------------------
  public Publication getPublication() {
    // Lazily loads the publication from the stored id and caches it for later calls.
    if (publication == null && publicationId != null) {
      publication = channel.getPublication(publicationId);
    }
    return publication;
  }
  
  public void setPublication(Publication pub) {
    publication = pub;
  }
  
  public String getPublicationId() {
    // A stored id wins over the referenced publication's id.
    if (publicationId != null) {
      return publicationId;
    }
    if (publication == null) {
      return null; 
    }
    return publication.getId();
  }
  
  public void setPublicationId(String id) {
    publicationId = id;
  }
  
  public int getPrevPstatus() {
    return prevPstatus;
  }
  
  public void setPrevPstatus(int prev) {
    prevPstatus = prev;
  }
  
  public int getNewPstatus() {
    return newPstatus;
  }
  
  public void setNewPstatus(int n) {
    newPstatus = n;
  }
  
  public String getNote() {
    return note;
  }
  
  public void setNote(String note) {
    this.note = note;
  }
  
  @Override
  public String toString() {
    // Uses only the reference, so a note loaded with just an id prints "???" until getPublication
    // resolves it.
    return "WFNote on " + (publication != null ? publication.getId() : "???")+ " (" + author + " : " + prevPstatus + " -> " + newPstatus + ")";
  }  

  // log tool
  @Override
  public String toFullString() {
    // Reads the publicationId field directly, so it prints null for notes built with only a
    // publication reference.
    return MessageFormat.format("[publicationId: {0}] [prevPstatus: {1}] [newPstatus: {2}] [note: {3}] [finalVote: {4}] {5}",
                                this.publicationId,
                                this.prevPstatus,
                                this.newPstatus,
                                this.note,
                                this.finalVote,
                                super.toFullString());
  }

}
