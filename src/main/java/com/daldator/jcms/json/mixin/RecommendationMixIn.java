package com.daldator.jcms.json.mixin;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.daldator.jcms.Data;
import com.daldator.jcms.workspace.Workspace;

/**
 * Used as mixin for {@link com.daldator.jcms.recommendation.Recommendation}.
 * <ul>
 *   <li>Exposes Globalized methods: {@link #getData()}, {@link #getWorkspace()}</li>
 * </ul>
 */
public interface RecommendationMixIn extends DataMixIn {

  @JsonProperty
  public Data getData();
  @JsonProperty
  public Workspace getWorkspace();

}
