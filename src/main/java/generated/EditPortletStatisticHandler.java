/*
 * Backs the edit form of a PortletStatistic, covering two text settings, four boolean flags and a
 * tab group. Each field's setter stores the submitted value, and its getAvailable method returns
 * the stored value instead when an existing portlet is edited and the field was not submitted.
 * setId must run before those getters, since it alone sets theContent. setFields copies all seven
 * values after the superclass fields, and getAvailableField serves the same values by name.
 */
package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.util.Util;
/**
 * Form handler of the type PortletStatistic (Statistic), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditPortletStatisticHandler extends EditAbstractPortletSkinableHandler {
  /**
   * The edited PortletStatistic, or null on creation.
   */
  protected PortletStatistic theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return PortletStatistic.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of PortletStatistic data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof PortletStatistic) {
      super.setId(id);
      // Reads publication after super.setId(id) has run for this id; reversing the two lines would
      // cast the previous publication.
      theContent = (PortletStatistic) publication;
    } else {
      // Null, unknown or mistyped ids all fall back to creation mode and clear theContent.
      super.setId(null);
      theContent = null;
    }
  }
  /**
   * Evaluated after superclass initialization, so channel must already be available.
   */
  protected TypeFieldEntry statListenerTFE = channel.getTypeFieldEntry(PortletStatistic.class, "statListener", true);
  protected String statListener = "";
  public void setStatListener(String[] v) {
    // The text fields go through their TypeFieldEntry; the boolean fields below take the value as
    // given.
    statListener = getMonolingualValue(statListenerTFE, v);
  }
  public String getAvailableStatListener() {
    if (theContent != null && isFieldMissing("statListener")) {
      return theContent.getStatListener();
    }
    return statListener;
  }
  protected TypeFieldEntry filteredAreaTFE = channel.getTypeFieldEntry(PortletStatistic.class, "filteredArea", true);
  protected String filteredArea = "";
  public void setFilteredArea(String[] v) {
    filteredArea = getMonolingualValue(filteredAreaTFE, v);
  }
  public String getAvailableFilteredArea() {
    if (theContent != null && isFieldMissing("filteredArea")) {
      return theContent.getFilteredArea();
    }
    return filteredArea;
  }
  /**
   * Defaults to false, which is what a new portlet keeps when nothing is submitted.
   */
  protected boolean regExpFilter = false;
  public void setRegExpFilter(boolean v) {
    regExpFilter = v;
  }
  public boolean getAvailableRegExpFilter() {
    // Example: an edited portlet stored with regExpFilter true and no regExpFilter submitted
    // returns true; if false is submitted, false is returned.
    if (theContent != null && isFieldMissing("regExpFilter")) {
      return theContent.getRegExpFilter();
    }
    return regExpFilter;
  }
  protected boolean displayAverage = false;
  public void setDisplayAverage(boolean v) {
    displayAverage = v;
  }
  public boolean getAvailableDisplayAverage() {
    if (theContent != null && isFieldMissing("displayAverage")) {
      return theContent.getDisplayAverage();
    }
    return displayAverage;
  }
  protected boolean displayTimeChart = false;
  public void setDisplayTimeChart(boolean v) {
    displayTimeChart = v;
  }
  public boolean getAvailableDisplayTimeChart() {
    if (theContent != null && isFieldMissing("displayTimeChart")) {
      return theContent.getDisplayTimeChart();
    }
    return displayTimeChart;
  }
  protected boolean displayWeekChart = false;
  public void setDisplayWeekChart(boolean v) {
    displayWeekChart = v;
  }
  public boolean getAvailableDisplayWeekChart() {
    if (theContent != null && isFieldMissing("displayWeekChart")) {
      return theContent.getDisplayWeekChart();
    }
    return displayWeekChart;
  }
  protected TypeFieldEntry tabGroupTFE = channel.getTypeFieldEntry(PortletStatistic.class, "tabGroup", true);
  /**
   * As with the other text fields, the empty-string default is returned only when creating, or on
   * edit when the field is submitted.
   */
  protected String tabGroup = "";
  public void setTabGroup(String[] v) {
    tabGroup = getMonolingualValue(tabGroupTFE, v);
  }
  public String getAvailableTabGroup() {
    if (theContent != null && isFieldMissing("tabGroup")) {
      return theContent.getTabGroup();
    }
    return tabGroup;
  }
  @Override
  public void setFields(Publication pub) {
    super.setFields(pub);
    // Throws ClassCastException when pub is not a PortletStatistic; the superclass fields have
    // been written by then.
    PortletStatistic obj = (PortletStatistic) pub;
    // Every value passes through its getAvailable method, so an edit that omits a field keeps the
    // stored value.
    obj.setStatListener(getAvailableStatListener());
    obj.setFilteredArea(getAvailableFilteredArea());
    obj.setRegExpFilter(getAvailableRegExpFilter());
    obj.setDisplayAverage(getAvailableDisplayAverage());
    obj.setDisplayTimeChart(getAvailableDisplayTimeChart());
    obj.setDisplayWeekChart(getAvailableDisplayWeekChart());
    obj.setTabGroup(getAvailableTabGroup());
  }
  @Override
  public Object getAvailableField(String name) {
    // Exact, case-sensitive name match; boolean results come back boxed, and other names, null
    // included, go to the superclass.
    if ("statListener".equals(name)) {
      return getAvailableStatListener();
    }
    if ("filteredArea".equals(name)) {
      return getAvailableFilteredArea();
    }
    if ("regExpFilter".equals(name)) {
      return getAvailableRegExpFilter();
    }
    if ("displayAverage".equals(name)) {
      return getAvailableDisplayAverage();
    }
    if ("displayTimeChart".equals(name)) {
      return getAvailableDisplayTimeChart();
    }
    if ("displayWeekChart".equals(name)) {
      return getAvailableDisplayWeekChart();
    }
    if ("tabGroup".equals(name)) {
      return getAvailableTabGroup();
    }
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// 4nWJ8NMZGYiljsq9sv+Q4A==
