package com.daldator.jcms.json.mixin;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.daldator.jcms.Publication;
import com.daldator.jcms.quota.WorkspaceFileSizeResult;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

/**
 * Used as mixin for {@link com.daldator.jcms.workspace.Workspace}.
 * <ul>
 *   <li>Ignores {@link #getClassPubSetMap()}</li>
 *   <li>Ignores {@link #getPubSet()}</li>
 *   <li>Ignores {@link #getPreviousFileAnalyzer()}</li>
 *   <li>Ignores {@link #getWFRoleIdSet()}</li>
 *   <li>Ignores {@link #isOpen()}</li>
 *   <li>Ignores {@link #isTreeLeaf()}</li>
 *   <li>Ignores {@link #isTreeNode()}</li>
 * </ul>
 */
public interface WorkspaceMixIn extends DataMixIn {

  /**
   * Publication collections are ignored so a workspace does not serialize every publication it
   * holds.
   */
  @JsonIgnore
  public HashMap<Class<?>, Set<Publication>> getClassPubSetMap();
  @JsonIgnore
  public TreeSet<Publication> getPubSet();
  @JsonIgnore
  public WorkspaceFileSizeResult getPreviousFileAnalyzer();
  @JsonIgnore
  public Set<String> getWFRoleIdSet();
  /**
   * The open flag and the tree flags are also kept out of the output.
   */
  @JsonIgnore
  public boolean isOpen();
  @JsonIgnore
  public boolean isTreeLeaf();
  @JsonIgnore
  public boolean isTreeNode();

}
