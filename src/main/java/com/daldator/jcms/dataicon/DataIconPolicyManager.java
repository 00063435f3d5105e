package com.daldator.jcms.dataicon;

import com.daldator.jcms.Data;
import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.DataIconPolicyFilter;

/**
 * The instance of this class can be accessed using {@link #getInstance()} !
 * <p>
 * This singleton manages a {@link DataIconPolicyFilter} to change icons.
 */
public class DataIconPolicyManager extends AbstractPolicyManager<DataIconPolicyFilter> {

  private static final DataIconPolicyManager SINGLETON = new DataIconPolicyManager();

  /**
   * Return the singleton instance
   * @return the singleton instance
   */
  public static DataIconPolicyManager getInstance() {
    return SINGLETON;
  }

  /**
   * Name of the XML tag that reports this manager's status.
   */
  @Override
  protected String getStatusXmlTagName() {
    return "data-icon-policy-filter";
  }

  /**
   * Apply registered {@link DataIconPolicyFilter}s on the icon provided.
   * @param data the icon parent {@link Data}
   * @param icon Html icon markup to apply filter on.
   * @return filtered Html icon markup
   */
  public String getDataIcon(Data data, String icon) {
    // Filters run in the order getPolicyFilters returns them, and each one gets the previous
    // filter's output. With no filters the icon comes back unchanged.
    for (DataIconPolicyFilter filter : getPolicyFilters()) {
      icon = filter.getDataIcon(data, icon);
    }
    return icon;
  }

  /**
   * Apply registered {@link DataIconPolicyFilter}s on the icon alt provided.
   * @param data the icon parent {@link Data}
   * @param alt initial icon alt attribute
   * @param icon the generated html icon markup
   * @return the filtered icon alt
   */
  public String getDataIconAlt(Data data, String alt, String icon) {
    // Each filter gets the alt as the previous filter left it, plus the icon markup for context.
    for (DataIconPolicyFilter filter : getPolicyFilters()) {
      alt = filter.getDataIconAlt(data, alt, icon);
    }
    return alt;
  }

  /**
   * Apply registered {@link DataIconPolicyFilter}s on the icon title provided.
   * @param data the icon parent {@link Data}
   * @param title initial icon title attribute
   * @param icon the generated html icon markup
   * @return the filtered icon title
   */
  public String getDataIconTitle(Data data, String title, String icon) {
    // Each filter gets the title as the previous filter left it, plus the icon markup for context.
    for (DataIconPolicyFilter filter : getPolicyFilters()) {
      title = filter.getDataIconTitle(data, title, icon);
    }
    return title;
  }

  /**
   * Apply the registered {@link DataIconPolicyFilter}s on the HTML markup of the
   * corresponding {@link Data} icon.
   *  
   * @param data the icon parent {@link Data}
   * @param icon the generated html icon markup
   * @param colorClass the icon color class
   * @return the filtered icon
   */
  public String getDataIconHtml(Data data, String icon, String colorClass) {
    // The color class goes unchanged to every filter. Only the markup is chained.
    for (DataIconPolicyFilter filter : getPolicyFilters()) {
      icon = filter.getDataIconHtml(data, icon, colorClass);
    }
    return icon;
  }

}
