package com.daldator.jcms.json.mixin;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.daldator.jcms.uicomponent.DataAttribute;

/**
 * Used as mixin for {@link com.daldator.jcms.Data}.
 * <ul>
 *   <li>Ignores {@link #getExportXmlDataValue()}</li>
 *   <li>Ignores {@link #isInDatabase()}</li>
 *   <li>Ignores {@link #getDisplayLinkDataAttribute()}, {@link #getDisplayLinkCss()}, {@link #getDisplayLinkHtmlAttributes()}</li>
 * </ul>
 */
public interface DataMixIn extends BasicStorableMixIn {

  /**
   * Every mixin extending this interface inherits these ignores; removing one exposes the property
   * on all those types.
   */
  @JsonIgnore
  public String getExportXmlDataValue();
  @JsonIgnore
  public boolean isInDatabase();
  @JsonIgnore
  public DataAttribute getDisplayLinkDataAttribute();
  @JsonIgnore
  public String getDisplayLinkCss();
  @JsonIgnore
  public String getDisplayLinkHtmlAttributes();

}
