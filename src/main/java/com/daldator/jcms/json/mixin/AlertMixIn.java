package com.daldator.jcms.json.mixin;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.daldator.jcms.Data;
import com.daldator.jcms.workspace.Workspace;

/**
 * Used as mixin for {@link com.daldator.jcms.alert.Alert}.
 * <ul>
 *   <li>Exposes Globalized methods: {@link #getData()}, {@link #getWorkspace()}</li>
 * </ul>
 */
public interface AlertMixIn extends DataMixIn {

  /**
   * Jackson applies these annotations to the matching Alert getters, forcing the data and its
   * workspace into the JSON output.
   */
  @JsonProperty
  public Data getData();
  @JsonProperty
  public Workspace getWorkspace();

}
