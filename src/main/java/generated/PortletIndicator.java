/*
 * Describes a skinnable portlet that shows one indicator: a value against a target, with a unit,
 * colours, a label and an optional link to a publication. It provides typed accessors and by-name
 * access split by value kind (objects, double, boolean, categories), a link set, and XML export
 * and import. The label and the link label are multilingual, using the same language routing and
 * copy-on-write maps as other types. The categorylink categories have no field of their own; they
 * are computed on each call from the root category set in the type definition. Import reads plain
 * values first, then resolves publicationLink in the reference step.
 */
package generated;
import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import com.daldator.util.Util;
import java.util.HashMap;
import java.util.TreeSet;
import org.jdom.Element;
/**
 * Portlet indicator: the type PortletIndicator of WEB-INF/data/types/PortletIndicator/PortletIndicator.xml, written by the
 * TypeProcessor from its definition.
 */
public class PortletIndicator extends AbstractPortletSkinable {
  protected String indicatorType;
  protected String metric;
  protected String metricParameters;
  /**
   * value and targetValue are reachable by name only through the double field accessors.
   * getFieldValue does not list them.
   */
  protected double value;
  protected double targetValue;
  /**
   * percentage and animation are reachable by name only through the boolean field accessors.
   */
  protected boolean percentage;
  protected String unit;
  protected String label;
  protected HashMap<String, String> labelML;
  protected String linkType;
  protected String linkLabel;
  protected HashMap<String, String> linkLabelML;
  /**
   * This reference is set from XML only in importXmlFieldsWithReferences.
   */
  protected Publication publicationLink;
  protected String primaryColor;
  protected String secondaryColor;
  protected boolean animation;
  public PortletIndicator() {
    super();
  }
  /**
   * Copy constructor.
   */
  public PortletIndicator(PortletIndicator other) {
    super(other);
    // Only references are copied, so labelML and linkLabelML are shared with other until a
    // lang-aware setter duplicates them.
    indicatorType = other.indicatorType;
    metric = other.metric;
    metricParameters = other.metricParameters;
    value = other.value;
    targetValue = other.targetValue;
    percentage = other.percentage;
    unit = other.unit;
    label = other.label;
    labelML = other.labelML;
    linkType = other.linkType;
    linkLabel = other.linkLabel;
    linkLabelML = other.linkLabelML;
    publicationLink = other.publicationLink;
    primaryColor = other.primaryColor;
    secondaryColor = other.secondaryColor;
    animation = other.animation;
  }
  public String getIndicatorType() {
    return indicatorType;
  }
  public void setIndicatorType(String v) {
    indicatorType = v;
  }
  public String getMetric() {
    return metric;
  }
  public void setMetric(String v) {
    metric = v;
  }
  public String getMetricParameters() {
    return metricParameters;
  }
  public void setMetricParameters(String v) {
    metricParameters = v;
  }
  public double getValue() {
    return value;
  }
  public void setValue(double v) {
    value = v;
  }
  public double getTargetValue() {
    return targetValue;
  }
  public void setTargetValue(double v) {
    targetValue = v;
  }
  public boolean getPercentage() {
    return percentage;
  }
  public void setPercentage(boolean v) {
    percentage = v;
  }
  public String getUnit() {
    return unit;
  }
  public void setUnit(String v) {
    unit = v;
  }
  public String getLabel() {
    return label;
  }
  public String getLabel(String lang) {
    // The lookup is delegated to channel.getLangValue, with useDefault fixed to true.
    return channel.getLangValue(lang, true, label, labelML, getMainLanguage());
  }
  public String getLabel(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, label, labelML, getMainLanguage());
  }
  public HashMap<String, String> getLabelML() {
    return labelML;
  }
  public void setLabel(String v) {
    label = v;
  }
  public void setLabelML(HashMap<String, String> v) {
    labelML = v;
  }
  public void setLabel(String lang, String v) {
    // A lang equal to the channel's language writes the main label. Any other value, null
    // included, goes into labelML.
    if (channel.getLanguage().equals(lang)) {
      label = v;
      return;
    }
    // Copy on write, unless this is the stored instance
    if (labelML == null) {
      labelML = new HashMap<String, String>();
    } else if (this != channel.getData(getId())) {
      // If this is not the object channel.getData(getId()) returns, the map may be shared with it
      // through the copy constructor, so it is duplicated before the put.
      labelML = new HashMap<String, String>(labelML);
    }
    labelML.put(lang, v);
  }
  /**
   * The values of the other languages in one text (a database column).
   */
  public String getLabelMLE() {
    // Only labelML is encoded. The main-language label is not part of this text.
    return JcmsUtil.encodeMLE(getLabelML());
  }
  public void setLabelMLE(String v) {
    // Replaces the whole map without the copy-on-write step.
    setLabelML(JcmsUtil.decodeMLE(v));
  }
  public String getLinkType() {
    return linkType;
  }
  public void setLinkType(String v) {
    linkType = v;
  }
  public String getLinkLabel() {
    return linkLabel;
  }
  public String getLinkLabel(String lang) {
    return channel.getLangValue(lang, true, linkLabel, linkLabelML, getMainLanguage());
  }
  public String getLinkLabel(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, linkLabel, linkLabelML, getMainLanguage());
  }
  public HashMap<String, String> getLinkLabelML() {
    return linkLabelML;
  }
  public void setLinkLabel(String v) {
    linkLabel = v;
  }
  public void setLinkLabelML(HashMap<String, String> v) {
    linkLabelML = v;
  }
  /**
   * Follows the same routing and copy-on-write as setLabel(String, String), applied to linkLabel
   * and linkLabelML.
   */
  public void setLinkLabel(String lang, String v) {
    if (channel.getLanguage().equals(lang)) {
      linkLabel = v;
      return;
    }
    // Copy on write, unless this is the stored instance
    if (linkLabelML == null) {
      linkLabelML = new HashMap<String, String>();
    } else if (this != channel.getData(getId())) {
      linkLabelML = new HashMap<String, String>(linkLabelML);
    }
    linkLabelML.put(lang, v);
  }
  /**
   * The values of the other languages in one text (a database column).
   */
  public String getLinkLabelMLE() {
    return JcmsUtil.encodeMLE(getLinkLabelML());
  }
  public void setLinkLabelMLE(String v) {
    setLinkLabelML(JcmsUtil.decodeMLE(v));
  }
  /**
   * The categories of this publication under the root of the categorylink field, readable by the member.
   */
  public TreeSet<Category> getCategorylink(Member member) {
    // The root comes from getFieldRootCategory on every call. The false flag and the member are
    // passed through unchanged to getDescendantCategorySet.
    return getDescendantCategorySet(getFieldRootCategory("categorylink"), false, member);
  }
  public Category getFirstCategorylink(Member member) {
    // Uses the same root lookup as getCategorylink but asks for a single category.
    return getFirstDescendantCategory(getFieldRootCategory("categorylink"), false, member);
  }
  public Publication getPublicationLink() {
    return publicationLink;
  }
  public void setPublicationLink(Publication v) {
    publicationLink = v;
  }
  public String getPrimaryColor() {
    return primaryColor;
  }
  public void setPrimaryColor(String v) {
    primaryColor = v;
  }
  public String getSecondaryColor() {
    return secondaryColor;
  }
  public void setSecondaryColor(String v) {
    secondaryColor = v;
  }
  public boolean getAnimation() {
    return animation;
  }
  public void setAnimation(boolean v) {
    animation = v;
  }
  @Override
  public Object getFieldValue(String field, String lang, boolean useDefault) throws NoSuchFieldException {
    // Multilingual fields honour lang and useDefault. The double, boolean and category fields are
    // served by their own by-name methods instead.
    if ("indicatorType".equals(field)) {
      return getIndicatorType();
    }
    if ("metric".equals(field)) {
      return getMetric();
    }
    if ("metricParameters".equals(field)) {
      return getMetricParameters();
    }
    if ("unit".equals(field)) {
      return getUnit();
    }
    if ("label".equals(field)) {
      return getLabel(lang, useDefault);
    }
    if ("linkType".equals(field)) {
      return getLinkType();
    }
    if ("linkLabel".equals(field)) {
      return getLinkLabel(lang, useDefault);
    }
    if ("publicationLink".equals(field)) {
      return getPublicationLink();
    }
    if ("primaryColor".equals(field)) {
      return getPrimaryColor();
    }
    if ("secondaryColor".equals(field)) {
      return getSecondaryColor();
    }
    return super.getFieldValue(field, lang, useDefault);
  }
  @Override
  public void setFieldValue(String field, Object value, String lang) throws NoSuchFieldException {
    if ("indicatorType".equals(field)) {
      setIndicatorType((String) value);
      return;
    }
    if ("metric".equals(field)) {
      setMetric((String) value);
      return;
    }
    if ("metricParameters".equals(field)) {
      setMetricParameters((String) value);
      return;
    }
    if ("unit".equals(field)) {
      setUnit((String) value);
      return;
    }
    if ("label".equals(field)) {
      setLabel(lang, (String) value);
      return;
    }
    if ("linkType".equals(field)) {
      setLinkType((String) value);
      return;
    }
    if ("linkLabel".equals(field)) {
      setLinkLabel(lang, (String) value);
      return;
    }
    // The value must be a Publication, or the cast throws ClassCastException.
    if ("publicationLink".equals(field)) {
      setPublicationLink((Publication) value);
      return;
    }
    if ("primaryColor".equals(field)) {
      setPrimaryColor((String) value);
      return;
    }
    if ("secondaryColor".equals(field)) {
      setSecondaryColor((String) value);
      return;
    }
    super.setFieldValue(field, value, lang);
  }
  @Override
  public double getDoubleFieldValue(String field) throws NoSuchFieldException {
    // Each of the two double fields is matched by name, and any other name goes to the parent.
    if ("value".equals(field)) {
      return getValue();
    }
    if ("targetValue".equals(field)) {
      return getTargetValue();
    }
    return super.getDoubleFieldValue(field);
  }
  @Override
  public void setDoubleFieldValue(String field, double value) throws NoSuchFieldException {
    if ("value".equals(field)) {
      setValue(value);
      return;
    }
    if ("targetValue".equals(field)) {
      setTargetValue(value);
      return;
    }
    super.setDoubleFieldValue(field, value);
  }
  @Override
  public boolean getBooleanFieldValue(String field) throws NoSuchFieldException {
    if ("percentage".equals(field)) {
      return getPercentage();
    }
    if ("animation".equals(field)) {
      return getAnimation();
    }
    return super.getBooleanFieldValue(field);
  }
  @Override
  public void setBooleanFieldValue(String field, boolean value) throws NoSuchFieldException {
    if ("percentage".equals(field)) {
      setPercentage(value);
      return;
    }
    if ("animation".equals(field)) {
      setAnimation(value);
      return;
    }
    super.setBooleanFieldValue(field, value);
  }
  @Override
  public TreeSet<Category> getCategoryFieldValue(String field, Member member) throws NoSuchFieldException {
    // categorylink is computed for the given member rather than read from a field.
    if ("categorylink".equals(field)) {
      return getCategorylink(member);
    }
    return super.getCategoryFieldValue(field, member);
  }
  @Override
  public TreeSet getLinkDataSet(Class clazz) {
    // The parent's set is copied before publicationLink is passed to JcmsUtil.addData, so the
    // parent's set is not modified.
    TreeSet set = new TreeSet(super.getLinkDataSet(clazz));
    JcmsUtil.addData(set, clazz, publicationLink);
    return set;
  }
  /**
   * The root category of a category field, as set in the type definition.
   */
  private Category getFieldRootCategory(String field) {
    // The entry is looked up by the runtime class from getClass() and the field name.
    TypeFieldEntry tfe = channel.getTypeFieldEntry(getClass(), field, true);
    // A missing entry gives null. An entry whose root Util.notEmpty accepts gives
    // channel.getCategory of that root. An entry with any other root falls back to
    // channel.getRootCategory().
    return tfe == null ? null : Util.notEmpty(tfe.getRoot()) ? channel.getCategory(tfe.getRoot()) : channel.getRootCategory();
  }
  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    // Fields are written directly after the parent's fields. Multilingual texts are written as
    // their main value plus a separate ML entry.
    super.exportXmlField(sb, indent);
    sb.append(ExportUtil.exportField(indent, "indicatorType", indicatorType));
    sb.append(ExportUtil.exportField(indent, "metric", metric));
    sb.append(ExportUtil.exportField(indent, "metricParameters", metricParameters));
    sb.append(ExportUtil.exportField(indent, "value", value));
    sb.append(ExportUtil.exportField(indent, "targetValue", targetValue));
    sb.append(ExportUtil.exportField(indent, "percentage", percentage));
    sb.append(ExportUtil.exportField(indent, "unit", unit));
    sb.append(ExportUtil.exportField(indent, "label", label));
    sb.append(ExportUtil.exportField(indent, "labelML", labelML));
    sb.append(ExportUtil.exportField(indent, "linkType", linkType));
    sb.append(ExportUtil.exportField(indent, "linkLabel", linkLabel));
    sb.append(ExportUtil.exportField(indent, "linkLabelML", linkLabelML));
    sb.append(ExportUtil.exportField(indent, "publicationLink", publicationLink));
    sb.append(ExportUtil.exportField(indent, "primaryColor", primaryColor));
    sb.append(ExportUtil.exportField(indent, "secondaryColor", secondaryColor));
    sb.append(ExportUtil.exportField(indent, "animation", animation));
  }
  @Override
  public void importXml(Element elt, ImportOptions options) {
    super.importXml(elt, options);
    setIndicatorType(ImportUtil.parseFieldText(elt, "indicatorType"));
    setMetric(ImportUtil.parseFieldText(elt, "metric"));
    setMetricParameters(ImportUtil.parseFieldText(elt, "metricParameters"));
    setValue(ImportUtil.parseFieldDouble(elt, "value"));
    setTargetValue(ImportUtil.parseFieldDouble(elt, "targetValue"));
    setPercentage(ImportUtil.parseFieldBoolean(elt, "percentage"));
    setUnit(ImportUtil.parseFieldText(elt, "unit"));
    // The single-argument setters replace the main label and the map whole, with no language
    // routing.
    setLabel(ImportUtil.parseFieldText(elt, "label"));
    setLabelML(ImportUtil.parseFieldTextML(elt, "labelML"));
    setLinkType(ImportUtil.parseFieldText(elt, "linkType"));
    setLinkLabel(ImportUtil.parseFieldText(elt, "linkLabel"));
    setLinkLabelML(ImportUtil.parseFieldTextML(elt, "linkLabelML"));
    setPrimaryColor(ImportUtil.parseFieldText(elt, "primaryColor"));
    setSecondaryColor(ImportUtil.parseFieldText(elt, "secondaryColor"));
    // publicationLink is not read here; importXmlFieldsWithReferences resolves it.
    setAnimation(ImportUtil.parseFieldBoolean(elt, "animation"));
  }
  @Override
  protected void importXmlFieldsWithReferences(Element elt, ImportOptions options) {
    super.importXmlFieldsWithReferences(elt, options);
    if (options.isSelfImport()) {
      setPublicationLink(ImportUtil.parseSelfFieldData(elt, "publicationLink", Publication.class));
    } else {
      // Outside a self import, the data is kept only if it is a Publication. Any other type, or
      // null, leaves the link null.
      Data publicationLinkData = ImportUtil.parseFieldData(elt, "publicationLink");
      setPublicationLink(publicationLinkData instanceof Publication ? (Publication) publicationLinkData : null);
    }
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// 4PecleRUO1SWAkRn9ewUvQ==
