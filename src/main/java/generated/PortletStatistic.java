/*
 * Adds a statistics portlet's settings to the skinnable portlet base: three text fields and four
 * boolean flags. Text fields are reached by name through getFieldValue and setFieldValue, flags
 * through getBooleanFieldValue and setBooleanFieldValue, and each of these passes any other name
 * to the base class. exportXmlField writes the base fields and then all seven values, and
 * importXml reads them back by the same names after the base import, using the text parser for
 * strings and the boolean parser for flags.
 */
package generated;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import com.daldator.jcms.stat.PortletStat;
import org.jdom.Element;
/**
 * Statistic: the type PortletStatistic of WEB-INF/data/types/PortletStatistic/PortletStatistic.xml, written by the
 * TypeProcessor from its definition.
 */
public class PortletStatistic extends AbstractPortletSkinable implements PortletStat {
  /**
   * statListener and filteredArea hold free text; no format is checked when they are set.
   */
  protected String statListener;
  protected String filteredArea;
  /**
   * The four flags start as false on a new instance, as Java boolean fields do, until a setter or
   * importXml changes them.
   */
  protected boolean regExpFilter;
  protected boolean displayAverage;
  protected boolean displayTimeChart;
  protected boolean displayWeekChart;
  protected String tabGroup;
  public PortletStatistic() {
    super();
  }
  /**
   * Copy constructor.
   */
  public PortletStatistic(PortletStatistic other) {
    // None of the seven fields is a mutable object, so later setter calls on either instance leave
    // the other's values for these fields unchanged.
    super(other);
    statListener = other.statListener;
    filteredArea = other.filteredArea;
    regExpFilter = other.regExpFilter;
    displayAverage = other.displayAverage;
    displayTimeChart = other.displayTimeChart;
    displayWeekChart = other.displayWeekChart;
    tabGroup = other.tabGroup;
  }
  public String getStatListener() {
    return statListener;
  }
  public void setStatListener(String v) {
    statListener = v;
  }
  public String getFilteredArea() {
    return filteredArea;
  }
  public void setFilteredArea(String v) {
    filteredArea = v;
  }
  public boolean getRegExpFilter() {
    return regExpFilter;
  }
  public void setRegExpFilter(boolean v) {
    regExpFilter = v;
  }
  public boolean getDisplayAverage() {
    return displayAverage;
  }
  public void setDisplayAverage(boolean v) {
    displayAverage = v;
  }
  public boolean getDisplayTimeChart() {
    return displayTimeChart;
  }
  public void setDisplayTimeChart(boolean v) {
    displayTimeChart = v;
  }
  public boolean getDisplayWeekChart() {
    return displayWeekChart;
  }
  public void setDisplayWeekChart(boolean v) {
    displayWeekChart = v;
  }
  public String getTabGroup() {
    return tabGroup;
  }
  public void setTabGroup(String v) {
    tabGroup = v;
  }
  @Override
  public Object getFieldValue(String field, String lang, boolean useDefault) throws NoSuchFieldException {
    // Only the three String fields are served here; the boolean flags are not returned as objects
    // by this method and go to the base class, which then decides what a request for them yields.
    if ("statListener".equals(field)) {
      return getStatListener();
    }
    if ("filteredArea".equals(field)) {
      return getFilteredArea();
    }
    if ("tabGroup".equals(field)) {
      return getTabGroup();
    }
    return super.getFieldValue(field, lang, useDefault);
  }
  @Override
  public void setFieldValue(String field, Object value, String lang) throws NoSuchFieldException {
    if ("statListener".equals(field)) {
      // value is cast to String, so any other type throws ClassCastException and leaves the field
      // as it was; null is stored as is.
      setStatListener((String) value);
      return;
    }
    if ("filteredArea".equals(field)) {
      setFilteredArea((String) value);
      return;
    }
    if ("tabGroup".equals(field)) {
      setTabGroup((String) value);
      return;
    }
    super.setFieldValue(field, value, lang);
  }
  @Override
  public boolean getBooleanFieldValue(String field) throws NoSuchFieldException {
    // Matching is exact and case-sensitive; for example regexpFilter does not match and is passed
    // to the base class.
    if ("regExpFilter".equals(field)) {
      return getRegExpFilter();
    }
    if ("displayAverage".equals(field)) {
      return getDisplayAverage();
    }
    if ("displayTimeChart".equals(field)) {
      return getDisplayTimeChart();
    }
    if ("displayWeekChart".equals(field)) {
      return getDisplayWeekChart();
    }
    return super.getBooleanFieldValue(field);
  }
  @Override
  public void setBooleanFieldValue(String field, boolean value) throws NoSuchFieldException {
    if ("regExpFilter".equals(field)) {
      setRegExpFilter(value);
      return;
    }
    if ("displayAverage".equals(field)) {
      setDisplayAverage(value);
      return;
    }
    if ("displayTimeChart".equals(field)) {
      setDisplayTimeChart(value);
      return;
    }
    if ("displayWeekChart".equals(field)) {
      setDisplayWeekChart(value);
      return;
    }
    super.setBooleanFieldValue(field, value);
  }
  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    super.exportXmlField(sb, indent);
    // The order here fixes where each field appears in the export text: base fields first, then
    // the seven fields as declared.
    sb.append(ExportUtil.exportField(indent, "statListener", statListener));
    sb.append(ExportUtil.exportField(indent, "filteredArea", filteredArea));
    sb.append(ExportUtil.exportField(indent, "regExpFilter", regExpFilter));
    sb.append(ExportUtil.exportField(indent, "displayAverage", displayAverage));
    sb.append(ExportUtil.exportField(indent, "displayTimeChart", displayTimeChart));
    sb.append(ExportUtil.exportField(indent, "displayWeekChart", displayWeekChart));
    sb.append(ExportUtil.exportField(indent, "tabGroup", tabGroup));
  }
  @Override
  public void importXml(Element elt, ImportOptions options) {
    super.importXml(elt, options);
    // Every setter is called unconditionally, so each field is overwritten by the parser's result
    // rather than kept when the element lacks that child.
    setStatListener(ImportUtil.parseFieldText(elt, "statListener"));
    setFilteredArea(ImportUtil.parseFieldText(elt, "filteredArea"));
    setRegExpFilter(ImportUtil.parseFieldBoolean(elt, "regExpFilter"));
    setDisplayAverage(ImportUtil.parseFieldBoolean(elt, "displayAverage"));
    setDisplayTimeChart(ImportUtil.parseFieldBoolean(elt, "displayTimeChart"));
    setDisplayWeekChart(ImportUtil.parseFieldBoolean(elt, "displayWeekChart"));
    setTabGroup(ImportUtil.parseFieldText(elt, "tabGroup"));
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// VDqr0uU0EXjn2J1Jqf79+Q==
