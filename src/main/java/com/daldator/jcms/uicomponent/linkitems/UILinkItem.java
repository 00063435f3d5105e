/*
 * Contract for one configurable link entry: whether it is shown, its target, label, icon, CSS,
 * sort index, surrounding dividers and a Button built from these.
 */
package com.daldator.jcms.uicomponent.linkitems;

import com.daldator.jcms.uicomponent.Button;

public interface UILinkItem {

  public boolean accept();

  public String getUrl();

  public String getHtml();

  public String getLabel();

  public String getIcon();

  public String getLinkCss();

  public String getWrapperCss();

  public int getIndex();

  public String getLinkAttributes();

  public boolean hasDividerBefore();

  public boolean hasDividerAfter();

  public Button getButton();

}
