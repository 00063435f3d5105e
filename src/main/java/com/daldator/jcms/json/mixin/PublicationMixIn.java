package com.daldator.jcms.json.mixin;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.daldator.jcms.workspace.WSTypeEntry;
import com.daldator.util.TreeNode;

import java.util.Collection;

/**
 * Used as mixin for {@link com.daldator.jcms.Publication}.
 * <ul>
 *   <li>Ignores all tree methods used by the nested children publications:
 *     {@link #getTreeRoot()}, {@link #getTreeParent()}, {@link #getTreeChildren()}<br>
 *   </li>
 *   <li>Ignores {@link #getWSTypeEntry()}</li>
 *   <li>Ignores {@link #getDisplayTemplateFile()}</li>
 *   <li>Ignores {@link #getQueryTemplateFile()}</li>
 *   <li>Ignores {@link #getHasNoReadRights()}</li>
 *   <li>Ignores {@link #hasNoReadRights()}</li>
 *   <li>Ignores {@link #isAudienced()}</li>
 *   <li>Ignores {@link #isPublic()}</li>
 *   <li>Ignores {@link #isVersioned()}</li>
 *   <li>Ignores {@link #getVoteValue()}</li>
 *   <li>Ignores {@link #getEstimatedReminderCount()}</li>
 *   <li>Ignores {@link #getPopularity()}</li>
 *   <li>Ignores {@link #getAllWikiText()}</li>
 *   <li>Ignores {@link #getAllWysiwygText()}</li>
 *   <li>Ignores {@link #getDefaultTemplateUsage()}</li>
 *   <li>Ignores {@link #getRoleMapStr()}</li>
 *   <li>Ignores {@link #getSearchStrings()}</li>
 *   <li>Ignores {@link #getTitleMLE()}</li>
 * </ul>
 */
public interface PublicationMixIn extends DataMixIn {

  /**
   * The workspace type entry is left out of the publication's JSON.
   */
  @JsonIgnore
  public WSTypeEntry getWSTypeEntry();
  /**
   * All tree accessors are ignored so a publication does not serialize its root, parent or
   * children. This includes isTreeLeaf and isTreeNode, which the class comment does not list.
   */
  @JsonIgnore
  public Collection<? extends TreeNode> getTreeChildren();
  @JsonIgnore
  public TreeNode getTreeParent();
  @JsonIgnore
  public boolean isTreeLeaf();
  @JsonIgnore
  public boolean isTreeNode();
  @JsonIgnore
  public TreeNode getTreeRoot();
  @JsonIgnore
  public String getDisplayTemplateFile();
  @JsonIgnore
  public String getQueryTemplateFile();
  /**
   * Both forms of the read-rights flag are ignored, since either one would otherwise surface as a
   * property.
   */
  @JsonIgnore
  public boolean getHasNoReadRights();
  @JsonIgnore
  public boolean hasNoReadRights();
  @JsonIgnore
  public boolean isAudienced();
  @JsonIgnore
  public boolean isPublic();
  @JsonIgnore
  public boolean isVersioned();
  @JsonIgnore
  public int getVoteValue();
  @JsonIgnore
  public int getEstimatedReminderCount();
  @JsonIgnore
  public int getPopularity();
  /**
   * Aggregated wiki and wysiwyg text are left out of the output, as are the search strings and the
   * ML title below.
   */
  @JsonIgnore
  public String getAllWikiText();
  @JsonIgnore
  public String getAllWysiwygText();
  @JsonIgnore
  public String getDefaultTemplateUsage();
  @JsonIgnore
  public String getRoleMapStr();
  @JsonIgnore
  public String[] getSearchStrings();
  @JsonIgnore
  public String getTitleMLE();

}
