/*
 * Accordion variant of the panel heading tag; its behavior comes from PanelHeadingTag.
 */
package com.daldator.jcms.taglib;

public class AccordionPanelHeadingTag extends PanelHeadingTag {
  private static final long serialVersionUID = 1L;

}
