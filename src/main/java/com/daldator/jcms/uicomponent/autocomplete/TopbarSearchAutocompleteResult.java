/*
 * Holds the topbar autocomplete hits as separate member, publication and workspace sets plus a
 * query URL string, each stored by its setter and returned unchanged by its getter. The list-based
 * getResult of the shared interface returns null, so callers read the typed sets instead.
 */
package com.daldator.jcms.uicomponent.autocomplete;

import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class TopbarSearchAutocompleteResult implements AutocompleteResult<Publication> {

  public static final String REVISION = "$Revision: 102005 $";
  
  private Set<Member> memberSet;
  private Set<Publication> publicationSet;
  private Set<Workspace> workspaceSet;

  private String fullQueryUrl;

  @Override
  public List<Publication> getResult() {
    // Not supported in this case
    return null;
  }

  public Set<Member> getMemberSet() {
    return memberSet;
  }

  public void setMemberSet(Set<Member> membersSet) {
    this.memberSet = membersSet;
  }

  public Set<Publication> getPublicationSet() {
    return publicationSet;
  }

  public void setPublicationSet(Set<Publication> publicationSet) {
    this.publicationSet = publicationSet;
  }

  public Set<Workspace> getWorkspaceSet() {
    return getWorkspaceSet(null);
  }

  /**
   * With a null comparator the stored set comes back as is, possibly null. Otherwise a new TreeSet
   * is built, so the result is never null, is empty when nothing was stored, and keeps only one of
   * any workspaces the comparator ranks as equal.
   */
  public Set<Workspace> getWorkspaceSet(Comparator<Workspace> wsComparator) {
    if (wsComparator == null) {
      return workspaceSet;
    } else {
      Set<Workspace> sortedWsSet = new TreeSet<>(wsComparator);
      if (Util.notEmpty(workspaceSet)) {
        sortedWsSet.addAll(workspaceSet);
      }
      return sortedWsSet;
    }
  }

  public void setWorkspaceSet(Set<Workspace> workspaceSet) {
    this.workspaceSet = workspaceSet;
  }

  public String getFullQueryUrl() {
    return fullQueryUrl;
  }

  public void setFullQueryUrl(String fullQueryUrl) {
    this.fullQueryUrl = fullQueryUrl;
  }
}
