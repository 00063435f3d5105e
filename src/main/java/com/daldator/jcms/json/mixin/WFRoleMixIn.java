package com.daldator.jcms.json.mixin;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.jdom.Element;

/**
 * Used as mixin for {@link com.daldator.jcms.workflow.WFRole}.
 * <ul>
 *   <li>Ignores {@link #getXmlElt()}</li>
 * </ul>
 */
public interface WFRoleMixIn {

  /**
   * The JDOM Element behind this role is not serialized.
   */
  @JsonIgnore
  public Element getXmlElt();
}
