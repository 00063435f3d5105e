package com.daldator.jcms;

import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jstore.CleanFilter;
import com.daldator.jstore.InnerLogEntry;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.util.Util;

import java.util.Map;

public abstract class CustomCleanFilter implements CleanFilter, PluginComponent {

  public static final String REVISION = "$Revision: 19809 $";

  private boolean isEnabled;

  public CustomCleanFilter() {
    super();
  }

  /**
   * By default CustomCleanFilter should be initialized with a JcmsContext which will give the
   * request and so the associated parameter from the JSP.
   * 
   * @param jContext
   *          JcmsContext containing the request giving the given parameter
   * @see #getParameterName()
   */
  public void init(JcmsContext jContext) {
    // Enabled only when the request parameter named by getParameterName() parses as true; a
    // missing parameter means disabled.
    isEnabled = Util.toBoolean(jContext.getRequest().getParameter(getParameterName()), false);
  }

  @Override
  public boolean init(Plugin plugin) {
    // Always accepts loading with the plugin.
    return true;
  }
  
  /**
   * @return <code>true</code> if the current filter is used, <code>false</code> otherwise
   */
  public boolean isEnabled() {
    return isEnabled;
  }

  /**
   * By default, return the name of the class. This name should be the value of the parameter name
   * which contains information about what to do with the given filter.
   * 
   * @return the name of the parameter associated to this filter
   * @see #init(JcmsContext)
   */
  public String getParameterName() {
    return Util.getClassShortName(this);
  }

  /**
   * 
   * @return the label for the come back informations in the JSP part
   */
  abstract public String getLabel(String lang);

  /**
   * The defaults leave every entry cleanable and the merge map untouched; subclasses narrow them.
   */
  public boolean isChecked() {
    return false;
  }

  public boolean isCleanable(StorableLogEntry entry, Class clazz) {
    return true;
  }

  public boolean isCleanable(InnerLogEntry entry) {
    return true;
  }

  public void cleanMergeMap(Map mergeMap) {
  }
}
