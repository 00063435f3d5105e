/*
 * Accordion variant of the panel footer tag; its behavior comes from PanelFooterTag.
 */
package com.daldator.jcms.taglib;

public class AccordionPanelFooterTag extends PanelFooterTag {
  private static final long serialVersionUID = 1L;

}
