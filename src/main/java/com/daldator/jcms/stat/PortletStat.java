/*
 * Declares paired accessors for a statistics portlet's display and filtering settings;
 * implementers store each value and return it from the matching getter, and no other behaviour is
 * declared.
 */
package com.daldator.jcms.stat;

public interface PortletStat {

  public static final String REVISION = "$Revision: 14756 $";

  public String getStatListener();

  public void setStatListener(String str);

  public boolean getRegExpFilter();

  public void setRegExpFilter(boolean flag);

  public boolean getDisplayTimeChart();

  public void setDisplayTimeChart(boolean flag);

  public boolean getDisplayWeekChart();

  public void setDisplayWeekChart(boolean flag);

  public boolean getDisplayAverage();

  public void setDisplayAverage(boolean flag);

  public String getTabGroup();

  public void setTabGroup(String str);

  public String getFilteredArea();

  public void setFilteredArea(String areaName);
     
}
