package com.daldator.jcms.json.mixin;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.log4j.Logger;

/**
 * Used as mixin for {@link com.daldator.jcms.plugin.Plugin}.
 */
public interface PluginMixIn {

  /**
   * The log4j Logger is skipped during serialization.
   */
  @JsonIgnore
  public Logger getLogger();

}
