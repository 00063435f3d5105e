package com.daldator.jcms.json.mixin;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.jdom.Element;

/**
 * Used as mixin for {@link com.daldator.jcms.TypeEntry}.
 * <ul>
 *   <li>Ignores {@link #getXmlElement()} </li>
 * </ul>
 */
public interface TypeEntryMixIn {

  /**
   * The JDOM Element behind this type entry is not serialized.
   */
  @JsonIgnore
  public Element getXmlElement();
}
