package com.daldator.jcms.json.mixin;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.jdom.Element;

/**
 * Used as mixin for {@link com.daldator.jcms.workflow.WFState}.
 * <ul>
 *   <li>Ignores {@link #getXmlElt()}</li>
 * </ul>
 */
public interface WFStateMixIn {

  /**
   * The JDOM Element behind this state is not serialized.
   */
  @JsonIgnore
  public Element getXmlElt();

}
