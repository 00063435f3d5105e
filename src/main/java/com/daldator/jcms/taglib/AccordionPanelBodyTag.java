/*
 * Accordion variant of the panel body tag; its behavior comes from PanelBodyTag.
 */
package com.daldator.jcms.taglib;

public class AccordionPanelBodyTag extends PanelBodyTag {
  private static final long serialVersionUID = 1L;

}
