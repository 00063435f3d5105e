/*
 * Passes each template decision through the TemplatePolicyFilter list that getPolicyFilters
 * returns. Most methods start from a value the caller supplies and hand it to each filter in turn,
 * so every filter sees the previous filter's result and the last one decides. The class and style
 * methods instead join the non-null answers of all filters with spaces. A filter that throws goes
 * to handleException, and the loop goes on with the value from before that filter. The single
 * shared instance comes from getInstance.
 */
package com.daldator.jcms;

import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.TemplatePolicyFilter;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.Workspace;

import java.io.File;
import java.util.List;

public class TemplatePolicyManager extends AbstractPolicyManager<TemplatePolicyFilter> {

  protected String getStatusXmlTagName() {
    return "template-policy-filter";
  }

  // private constructor
  private TemplatePolicyManager() {
  }

  /**
   * Created eagerly when the class loads, and the private constructor keeps it the only instance.
   */
  private static final TemplatePolicyManager SINGLETON = new TemplatePolicyManager();

  public static final TemplatePolicyManager getInstance() {
    return SINGLETON;
  }

  /**
   * With no filters the loop does not run and initialTTE is returned unchanged, so callers get
   * back what they passed in.
   */
  public TypeTemplateEntry getTemplateEntry(String type, Data data, TypeTemplateEntry initialTTE) {
    TypeTemplateEntry tte = initialTTE;
    for (TemplatePolicyFilter filter : getPolicyFilters()) {
      try {
        // If this call throws, tte is not reassigned, and the next filter gets the entry from
        // before the failing filter.
        tte = filter.getTemplateEntry(type, data, tte);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return tte;
  }

  /**
   * Chained like the Data-based overload, but filters decide from the class and workspace instead
   * of an instance.
   */
  public TypeTemplateEntry getTemplateEntry(String type, Class<? extends Data> clazz, Workspace workspace, TypeTemplateEntry initialTTE) {
    TypeTemplateEntry tte = initialTTE;
    for (TemplatePolicyFilter filter : getPolicyFilters()) {
      try {
        tte = filter.getTemplateEntry(type, clazz, workspace, tte);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return tte;
  }

  public String getTemplateUsage(Data data, String templateUsage) {
    String tplUsage = templateUsage;
    for (TemplatePolicyFilter filter : getPolicyFilters()) {
      try {
        // Each filter may replace or keep the usage it receives, and a null returned here is
        // passed on to the next filter as is.
        tplUsage = filter.getTemplateUsage(data, tplUsage);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return tplUsage;
  }

  public String getSkinTemplateUsage(Data data, String skinTemplateUsage) {
    String skinTplUsage = skinTemplateUsage;
    for (TemplatePolicyFilter filter : getPolicyFilters()) {
      try {
        skinTplUsage = filter.getSkinTemplateUsage(data, skinTplUsage);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return skinTplUsage;
  }

  /**
   * Class-based twin of the Data-based getTemplateUsage, built on the same chaining.
   */
  public String getTemplateUsage(Class<?> clazz, String templateUsage) {
    String hierarchyUsage = templateUsage;
    for (TemplatePolicyFilter filter : getPolicyFilters()) {
      try {
        hierarchyUsage = filter.getTemplateUsage(clazz, hierarchyUsage);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return hierarchyUsage;
  }

  /**
   * Collects instead of chaining, so no filter sees another's result; filters answering "a", null
   * and "b c" give "a b c", and the result is null when every filter returns null or there are no
   * filters.
   */
  public String getInnerClasses(PortalElement portalElement) {
    String classes = null;
    for (TemplatePolicyFilter filter : getPolicyFilters()) {
      try {
        String filterClasses = filter.getInnerClasses(portalElement);
        if (filterClasses == null) {
          continue;
        }
        // The first non-null value is taken as is, and later ones are appended after a single
        // space.
        classes = classes == null ? filterClasses : classes + " " + filterClasses;
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return classes;
  }

  /**
   * Built like getInnerClasses but asks each filter for outer classes.
   */
  public String getOutterClasses(PortalElement portalElement) {
    String classes = null;
    for (TemplatePolicyFilter filter : getPolicyFilters()) {
      try {
        String filterClasses = filter.getOutterClasses(portalElement);
        if (filterClasses == null) {
          continue;
        }
        classes = classes == null ? filterClasses : classes + " " + filterClasses;
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return classes;
  }

  /**
   * Built like getInnerClasses, so the style strings are joined with a space and not a semicolon.
   */
  public String getInnerStyles(PortalElement portalElement) {
    String styles = null;
    for (TemplatePolicyFilter filter : getPolicyFilters()) {
      try {
        String filterStyles = filter.getInnerStyles(portalElement);
        if (filterStyles == null) {
          continue;
        }
        styles = styles == null ? filterStyles : styles + " " + filterStyles;
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return styles;
  }

  public String getOutterStyles(PortalElement portalElement) {
    String styles = null;
    for (TemplatePolicyFilter filter : getPolicyFilters()) {
      try {
        String filterStyles = filter.getOutterStyles(portalElement);
        if (filterStyles == null) {
          continue;
        }
        styles = styles == null ? filterStyles : styles + " " + filterStyles;
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return styles;
  }

  /**
   * Returns nothing; each filter adds to or edits the caller's list in place, in filter order.
   */
  public void getCssFiles(List<File> cssFileList) {
    for (TemplatePolicyFilter filter : getPolicyFilters()) {
      try {
        filter.getCssFiles(cssFileList);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
  }

  /**
   * Lets each filter in turn adjust the condition labels, starting from the given ones.
   */
  public String[] getConditionLabels(String[] tplLibFiles, Class<? extends PortalElement> dataOrClass, String defaultValue) {
    String[] labels = tplLibFiles;
    for (TemplatePolicyFilter filter : getPolicyFilters()) {
      try {
        labels = filter.getConditionLabels(labels, dataOrClass, defaultValue);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return labels;
  }

  /**
   * Lets each filter in turn adjust the condition values, starting from the given ones.
   */
  public String[] getConditionValues(String[] dataOrClass, Class<? extends PortalElement> data) {
    String[] values = dataOrClass;
    for (TemplatePolicyFilter filter : getPolicyFilters()) {
      try {
        values = filter.getConditionValues(values, data);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return values;
  }

  /**
   * Every filter gets the same array reference, so a change one filter makes to its elements is
   * seen by the filters after it and by the caller.
   */
  public void handleCondition(String[] conditions) {
    for (TemplatePolicyFilter filter : getPolicyFilters()) {
      try {
        filter.handleCondition(conditions);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
  }

}
