package com.daldator.jcms.media;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.db.DBData;
import com.daldator.util.Util;

/**
 * Object that contains a record of media progression by a member
 */
public class MediaProgression extends Data implements DBData {

  private static final long serialVersionUID = 4744731622893340417L;

  private String            fileDocumentId;
  private int               progression;
  private Boolean           completed;

  /**
   * Reports only the first missing field, fileDocumentId before author, and the base check when
   * both are present.
   */
  @Override
  public ControllerStatus checkIntegrity() {
    // Check that we have the required information
    if (Util.isEmpty(getFileDocumentId())) {
      super.checkIntegrity();
      ControllerStatus cs = new ControllerStatus();
      cs.setProp("msg.edit.empty-field", "fileDocumentId");
      return cs;
    }
    if (getAuthor() == null) {
      super.checkIntegrity();
      ControllerStatus cs = new ControllerStatus();
      cs.setProp("msg.edit.empty-field", "author");
      return cs;
    }
    return super.checkIntegrity();
  }

  public void setFileDocumentId(String fileDocumentId) {
    this.fileDocumentId = fileDocumentId;
  }

  public String getFileDocumentId() {
    return fileDocumentId;
  }

  public int getProgression() {
    return progression;
  }

  public void setProgression(int progression) {
    this.progression = progression;
  }

  public boolean isCompleted() {
    // A progression never marked completed reads as not completed.
    return completed == null ? false : completed.booleanValue();
  }

  public void setCompleted(Boolean completed) {
    this.completed = completed;
  }

}
