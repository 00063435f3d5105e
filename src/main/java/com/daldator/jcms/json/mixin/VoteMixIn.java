package com.daldator.jcms.json.mixin;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.daldator.jcms.Publication;
import com.daldator.jcms.workspace.Workspace;

/**
 * Used as mixin for {@link com.daldator.jcms.Vote}
 * <ul>
 *   <li>Exposes globalized methods: {@link #getPublication()} and {@link #getWorkspace()}</li>
 * </ul>
 */
public interface VoteMixIn extends DataMixIn {

  /**
   * Explicitly included so the voted publication and its workspace appear in the vote's JSON.
   */
  @JsonProperty
  public Publication getPublication();
  @JsonProperty
  public Workspace getWorkspace();

}
