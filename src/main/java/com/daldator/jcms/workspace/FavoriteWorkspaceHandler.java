/*
 * Lets a logged-in member add or remove the current workspace from favorites, or clear all
 * favorites, through FavoriteWorkspaceManager. Each op setter only raises a flag. processAction
 * rejects requests without a logged member, then runs the first valid operation in the order add,
 * remove, clear, and records it in a flag exposed by the hasBeen* getters. With no valid operation
 * it defers to the base form handler.
 */
package com.daldator.jcms.workspace;

import com.daldator.jcms.handler.JcmsFormHandler;

import java.io.IOException;

/**
 * Handler managing adding, removing and clearing of favorite workspaces
 */
public class FavoriteWorkspaceHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 107554 $";

  private boolean hasBeenAdded;
  private boolean hasBeenRemoved;
  private boolean hasBeenCleared;

  private boolean opAdd;
  private boolean opRemove;
  private boolean opClear;

  @Override
  public boolean processAction() throws IOException {
    // Requests without a logged member return false before any operation or the base handler runs.
    if (!validateMember()) {
      return false;
    }

    if (validateAdd()) {
      return performAdd();
    }

    if (validateRemove()) {
      return performRemove();
    }

    if (validateClear()) {
      return performClear();
    }

    return super.processAction();
  }

  private boolean validateMember() throws IOException {
    return loggedMember != null;
  }

  //-----------------------------------------------------------------------------
  // Add current workspace to favorites
  //-----------------------------------------------------------------------------

  private boolean validateAdd() {
    return opAdd && getWorkspace() != null;
  }

  private boolean performAdd() {
    FavoriteWorkspaceManager.getInstance().add(getLoggedMember(), getWorkspace());
    hasBeenAdded = true;
    return true;
  }

  public void setOpAdd(String v) {
    opAdd = true;
  }

  //-----------------------------------------------------------------------------
  // Remove current workspace from favorites
  //-----------------------------------------------------------------------------

  private boolean validateRemove() {
    return opRemove && getWorkspace() != null;

  }

  private boolean performRemove() {
    FavoriteWorkspaceManager.getInstance().remove(getLoggedMember(), getWorkspace());
    hasBeenRemoved = true;
    return true;
  }

  public void setOpRemove(String v) {
    opRemove = true;
  }

  //-----------------------------------------------------------------------------
  // Clear current member favorites
  //-----------------------------------------------------------------------------

  private boolean validateClear() {
    // Clearing also requires a current workspace to be set.
    return opClear && getWorkspace() != null;
  }

  private boolean performClear() {
    FavoriteWorkspaceManager.getInstance().clear(getLoggedMember());
    hasBeenCleared = true;
    return true;
  }

  public void setOpClear(String v) {
    opClear = true;
  }

  //-----------------------------------------------------------------------------
  // Other
  //-----------------------------------------------------------------------------

  public boolean isFavorite() {
    return FavoriteWorkspaceManager.getInstance().isFavorite(getLoggedMember(), getWorkspace());
  }

  /**
   * The toggle is shown only to a logged member inside a workspace, and only while the channel
   * accepts data writes.
   */
  public boolean showToggleFavorite() {
    if (getLoggedMember() == null || getWorkspace() == null) {
      return false;
    }

    if (!channel.isDataWriteEnabled()) {
      return false;
    }

    return true;
  }

  public boolean hasBeenAdded() {
    return hasBeenAdded;
  }

  public boolean hasBeenRemoved() {
    return hasBeenRemoved;
  }

  public boolean hasBeenCleared() {
    return hasBeenCleared;
  }

}
