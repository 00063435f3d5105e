package com.daldator.jcms.json.mixin;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.jdom.Element;

/**
 * Used as mixin for {@link com.daldator.jcms.workflow.Workflow}.
 * <ul>
 *   <li>Ignores {@link #getXmlElt()}</li>
 * </ul>
 */
public interface WorkflowMixIn {

  /**
   * The JDOM Element behind this workflow is not serialized.
   */
  @JsonIgnore
  public Element getXmlElt();
}
