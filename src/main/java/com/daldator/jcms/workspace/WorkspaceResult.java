package com.daldator.jcms.workspace;

import java.util.Set;

/**
 * Holds either a search result or a recent/other pair, never both. The constructor used decides
 * which getters return null.
 */
public class WorkspaceResult {
  public static final String REVISION = "$Revision: 102004 $";

  // Set list that contains a set of Workspaces that have been consulted recently
  private Set<Workspace> recentWorkspaceSet;

  // Set list that contains a set of Workspaces that have not been consulted recently
  private Set<Workspace> otherWorkspaceSet;

  // Set list that contains a set of Workspaces following a search
  private Set<Workspace> searchedWorkspaceSet;

  /**
   * This Constructor is used to recover workspaces that have been consulted and those that have not
   * been
   * 
   * @param recentWorkspaceSet : Set of workspaces consultees
   * @param otherWorkspaceSet  : Set of workspaces not consultees
   */
  public WorkspaceResult(Set<Workspace> recentWorkspaceSet, Set<Workspace> otherWorkspaceSet) {
    // In this form, getSearchedWorkspaceSet returns null.
    this.recentWorkspaceSet = recentWorkspaceSet;
    this.otherWorkspaceSet = otherWorkspaceSet;
  }

  /**
   * This Constructor is used to recover the workspaces following a search
   * 
   * @param searchedWorkspaceSet : SearchedWorkspaceSet
   */
  public WorkspaceResult(Set<Workspace> searchedWorkspaceSet) {
    // In this form, the recent and other sets stay null.
    this.searchedWorkspaceSet = searchedWorkspaceSet;
  }

  /** @return Set of visited workspaces */
  public Set<Workspace> getRecentWorkspaceSet() {
    return recentWorkspaceSet;
  }

  /** @return Set of workspaces not consulted recently */
  public Set<Workspace> getOtherWorkspaceSet() {
    return otherWorkspaceSet;
  }

  /** @return Set of searched workspaces */
  public Set<Workspace> getSearchedWorkspaceSet() {
    return searchedWorkspaceSet;
  }
}
