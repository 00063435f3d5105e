/*
 * Binds the edit form of a PortletIndicator to the handler and back. Each form setter stores one
 * submitted field: string fields go through the field's TypeFieldEntry, numbers and booleans are
 * taken as they come, and publicationLink is resolved from an id. Each getAvailable method then
 * picks the value to use: the stored item's value when an existing item is edited and
 * isFieldMissing reports the field, otherwise the handler's own. Until setId has set theContent,
 * every getAvailable method returns the handler's own values. setFields copies all available
 * values into a publication after the superclass has copied its own, and getAvailableField looks
 * them up by field name.
 */
package generated;
import com.daldator.jcms.Category;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.util.Util;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
/**
 * Form handler of the type PortletIndicator (Portlet indicator), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditPortletIndicatorHandler extends EditAbstractPortletSkinableHandler {
  /**
   * The edited PortletIndicator, or null on creation.
   */
  protected PortletIndicator theContent;
  /**
   * Returns the class whose ids setId accepts and whose TypeFieldEntry records the fields below
   * use.
   */
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return PortletIndicator.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of PortletIndicator data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof PortletIndicator) {
      super.setId(id);
      // theContent is read from publication only after super.setId has run with the id, and is
      // typed as PortletIndicator so the getAvailable methods can call its getters without casts.
      theContent = (PortletIndicator) publication;
    } else {
      // The superclass gets null, not the rejected id, and theContent is cleared too, so a handler
      // reused after an earlier edit does not keep showing that item's values.
      super.setId(null);
      theContent = null;
    }
  }
  /**
   * Instance initializers like this one run after the superclass constructor, so channel must
   * already be set by then; the entry is looked up once per handler and passed to
   * getMonolingualValue when the form value arrives.
   */
  protected TypeFieldEntry indicatorTypeTFE = channel.getTypeFieldEntry(PortletIndicator.class, "indicatorType", true);
  protected String indicatorType = "";
  /**
   * Takes the form's array of values for the field and keeps the single string getMonolingualValue
   * derives from it through the field's entry; the empty string stays as the creation default if
   * this is never called.
   */
  public void setIndicatorType(String[] v) {
    indicatorType = getMonolingualValue(indicatorTypeTFE, v);
  }
  public String getAvailableIndicatorType() {
    // Both conditions are needed: on creation theContent is null, so a missing field yields the
    // empty default; when editing, a field absent from the submission keeps its stored value, so a
    // stored metric stays if only the label was posted.
    if (theContent != null && isFieldMissing("indicatorType")) {
      return theContent.getIndicatorType();
    }
    return indicatorType;
  }
  protected TypeFieldEntry metricTFE = channel.getTypeFieldEntry(PortletIndicator.class, "metric", true);
  protected String metric = "";
  public void setMetric(String[] v) {
    metric = getMonolingualValue(metricTFE, v);
  }
  public String getAvailableMetric() {
    if (theContent != null && isFieldMissing("metric")) {
      return theContent.getMetric();
    }
    return metric;
  }
  protected TypeFieldEntry metricParametersTFE = channel.getTypeFieldEntry(PortletIndicator.class, "metricParameters", true);
  protected String metricParameters = "";
  public void setMetricParameters(String[] v) {
    metricParameters = getMonolingualValue(metricParametersTFE, v);
  }
  public String getAvailableMetricParameters() {
    if (theContent != null && isFieldMissing("metricParameters")) {
      return theContent.getMetricParameters();
    }
    return metricParameters;
  }
  /**
   * Numeric and boolean fields take typed values straight from the form with no TypeFieldEntry
   * involved; 0 and false are the creation defaults.
   */
  protected double value = 0;
  public void setValue(double v) {
    value = v;
  }
  public double getAvailableValue() {
    if (theContent != null && isFieldMissing("value")) {
      return theContent.getValue();
    }
    return value;
  }
  protected double targetValue = 0;
  public void setTargetValue(double v) {
    targetValue = v;
  }
  public double getAvailableTargetValue() {
    if (theContent != null && isFieldMissing("targetValue")) {
      return theContent.getTargetValue();
    }
    return targetValue;
  }
  protected boolean percentage = false;
  public void setPercentage(boolean v) {
    percentage = v;
  }
  public boolean getAvailablePercentage() {
    if (theContent != null && isFieldMissing("percentage")) {
      return theContent.getPercentage();
    }
    return percentage;
  }
  protected TypeFieldEntry unitTFE = channel.getTypeFieldEntry(PortletIndicator.class, "unit", true);
  protected String unit = "";
  public void setUnit(String[] v) {
    unit = getMonolingualValue(unitTFE, v);
  }
  public String getAvailableUnit() {
    if (theContent != null && isFieldMissing("unit")) {
      return theContent.getUnit();
    }
    return unit;
  }
  protected TypeFieldEntry labelTFE = channel.getTypeFieldEntry(PortletIndicator.class, "label", true);
  protected String label = "";
  /**
   * Values for languages other than the main one; it stays null until setLabel runs, so callers of
   * the ML getters must accept null.
   */
  protected HashMap<String, String> labelML = null;
  public void setLabel(String[] v) {
    // The main value and the map are derived from the same submitted array, so the two stay in
    // step for one submission.
    label = getMultilingualMainValue(labelTFE, v);
    labelML = getMultilingualMLMap(labelTFE, v);
  }
  public String getAvailableLabel() {
    if (theContent != null && isFieldMissing("label")) {
      return theContent.getLabel();
    }
    return label;
  }
  /**
   * Uses the same missing-field test as getAvailableLabel, so the main value and the map come from
   * the same source, stored or submitted.
   */
  public HashMap<String, String> getAvailableLabelML() {
    if (theContent != null && isFieldMissing("label")) {
      return theContent.getLabelML();
    }
    return labelML;
  }
  /**
   * Example: channel language en and map {fr=Ventes}: lang fr gives Ventes, lang de gives the
   * empty string, and lang en gives the main value without looking at the map.
   */
  public String getAvailableLabel(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableLabel();
    }
    HashMap<String, String> ml = getAvailableLabelML();
    // A null map, as on creation before setLabel has run, gives the empty string instead of a
    // NullPointerException.
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  public HashMap<String, String> getAllAvailableLabelML() {
    // A new map is filled so that the stored or submitted map itself is not changed by the put
    // that follows.
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableLabelML() != null) {
      m.putAll(getAvailableLabelML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableLabel());
    // Because the put comes after putAll, the main value replaces any entry for the channel
    // language: {fr=A, en=old} with main value B in en gives {fr=A, en=B}.
    return m;
  }
  protected TypeFieldEntry linkTypeTFE = channel.getTypeFieldEntry(PortletIndicator.class, "linkType", true);
  protected String linkType = "";
  public void setLinkType(String[] v) {
    linkType = getMonolingualValue(linkTypeTFE, v);
  }
  public String getAvailableLinkType() {
    if (theContent != null && isFieldMissing("linkType")) {
      return theContent.getLinkType();
    }
    return linkType;
  }
  /**
   * linkLabel follows the same main-value-plus-map pattern as label, with its own entry and
   * missing-field checks.
   */
  protected TypeFieldEntry linkLabelTFE = channel.getTypeFieldEntry(PortletIndicator.class, "linkLabel", true);
  protected String linkLabel = "";
  protected HashMap<String, String> linkLabelML = null;
  public void setLinkLabel(String[] v) {
    linkLabel = getMultilingualMainValue(linkLabelTFE, v);
    linkLabelML = getMultilingualMLMap(linkLabelTFE, v);
  }
  public String getAvailableLinkLabel() {
    if (theContent != null && isFieldMissing("linkLabel")) {
      return theContent.getLinkLabel();
    }
    return linkLabel;
  }
  public HashMap<String, String> getAvailableLinkLabelML() {
    if (theContent != null && isFieldMissing("linkLabel")) {
      return theContent.getLinkLabelML();
    }
    return linkLabelML;
  }
  public String getAvailableLinkLabel(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableLinkLabel();
    }
    HashMap<String, String> ml = getAvailableLinkLabelML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  public HashMap<String, String> getAllAvailableLinkLabelML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableLinkLabelML() != null) {
      m.putAll(getAvailableLinkLabelML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableLinkLabel());
    return m;
  }
  /**
   * The chosen categories that are under the root of the "categorylink" category field (all of them when
   * the field has no root).
   */
  public Set<Category> getCategorylinkCatSet() {
    // The entry is looked up on each call instead of being kept in a field; a null entry means
    // there is no root to filter by.
    TypeFieldEntry tfe = channel.getTypeFieldEntry(PortletIndicator.class, "categorylink", true);
    Category root = tfe == null ? null : channel.getCategory(tfe.getRoot());
    // With no entry, or no category for its root, the selection from getCategorySet is returned
    // unfiltered.
    if (root == null) {
      return getCategorySet("categorylink");
    }
    // The TreeSet keeps the retained categories in Category's natural order; only categories
    // having root as an ancestor are added, so a choice outside that branch is dropped.
    Set<Category> set = new TreeSet<Category>();
    for (Category c : getCategorySet("categorylink")) {
      if (c.hasAncestor(root)) {
        set.add(c);
      }
    }
    return set;
  }
  protected Publication publicationLink = null;
  /**
   * The form sends an id; the channel resolves it to a Publication, and that object, not the id,
   * is what getAvailablePublicationLink returns.
   */
  public void setPublicationLink(String v) {
    publicationLink = channel.getData(Publication.class, v);
  }
  public Publication getAvailablePublicationLink() {
    if (theContent != null && isFieldMissing("publicationLink")) {
      return theContent.getPublicationLink();
    }
    return publicationLink;
  }
  protected TypeFieldEntry primaryColorTFE = channel.getTypeFieldEntry(PortletIndicator.class, "primaryColor", true);
  protected String primaryColor = "";
  public void setPrimaryColor(String[] v) {
    primaryColor = getMonolingualValue(primaryColorTFE, v);
  }
  public String getAvailablePrimaryColor() {
    if (theContent != null && isFieldMissing("primaryColor")) {
      return theContent.getPrimaryColor();
    }
    return primaryColor;
  }
  protected TypeFieldEntry secondaryColorTFE = channel.getTypeFieldEntry(PortletIndicator.class, "secondaryColor", true);
  protected String secondaryColor = "";
  public void setSecondaryColor(String[] v) {
    secondaryColor = getMonolingualValue(secondaryColorTFE, v);
  }
  public String getAvailableSecondaryColor() {
    if (theContent != null && isFieldMissing("secondaryColor")) {
      return theContent.getSecondaryColor();
    }
    return secondaryColor;
  }
  protected boolean animation = false;
  public void setAnimation(boolean v) {
    animation = v;
  }
  public boolean getAvailableAnimation() {
    if (theContent != null && isFieldMissing("animation")) {
      return theContent.getAnimation();
    }
    return animation;
  }
  @Override
  public void setFields(Publication pub) {
    // Superclass fields are copied first, then this type's own; each value comes from a
    // getAvailable method, so on an edit a field that was not submitted is written back with its
    // stored value instead of the empty default.
    super.setFields(pub);
    // The cast expects pub to be a PortletIndicator, matching getPublicationClass; a publication
    // of another type throws ClassCastException here.
    PortletIndicator obj = (PortletIndicator) pub;
    obj.setIndicatorType(getAvailableIndicatorType());
    obj.setMetric(getAvailableMetric());
    obj.setMetricParameters(getAvailableMetricParameters());
    obj.setValue(getAvailableValue());
    obj.setTargetValue(getAvailableTargetValue());
    obj.setPercentage(getAvailablePercentage());
    obj.setUnit(getAvailableUnit());
    // Multilingual fields need both calls: setLabel for the main language and setLabelML for the
    // others.
    obj.setLabel(getAvailableLabel());
    obj.setLabelML(getAvailableLabelML());
    obj.setLinkType(getAvailableLinkType());
    obj.setLinkLabel(getAvailableLinkLabel());
    obj.setLinkLabelML(getAvailableLinkLabelML());
    obj.setPublicationLink(getAvailablePublicationLink());
    obj.setPrimaryColor(getAvailablePrimaryColor());
    obj.setSecondaryColor(getAvailableSecondaryColor());
    obj.setAnimation(getAvailableAnimation());
  }
  @Override
  public Object getAvailableField(String name) {
    // Maps a field name to its available value; value, targetValue, percentage and animation come
    // back boxed as Double or Boolean.
    if ("indicatorType".equals(name)) {
      return getAvailableIndicatorType();
    }
    if ("metric".equals(name)) {
      return getAvailableMetric();
    }
    if ("metricParameters".equals(name)) {
      return getAvailableMetricParameters();
    }
    if ("value".equals(name)) {
      return getAvailableValue();
    }
    if ("targetValue".equals(name)) {
      return getAvailableTargetValue();
    }
    if ("percentage".equals(name)) {
      return getAvailablePercentage();
    }
    if ("unit".equals(name)) {
      return getAvailableUnit();
    }
    // label answers with the merged map that includes the main language, not the main string
    // alone.
    if ("label".equals(name)) {
      return getAllAvailableLabelML();
    }
    if ("linkType".equals(name)) {
      return getAvailableLinkType();
    }
    if ("linkLabel".equals(name)) {
      return getAllAvailableLinkLabelML();
    }
    if ("publicationLink".equals(name)) {
      return getAvailablePublicationLink();
    }
    if ("primaryColor".equals(name)) {
      return getAvailablePrimaryColor();
    }
    if ("secondaryColor".equals(name)) {
      return getAvailableSecondaryColor();
    }
    if ("animation".equals(name)) {
      return getAvailableAnimation();
    }
    // Names not handled here, including the superclass's own fields, are passed on to the
    // superclass.
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// IHq4wCN4yQvmvJ0pm77TuA==
