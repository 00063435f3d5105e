package com.daldator.jcms;

import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.taglib.ThumbnailTag;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class TypeTemplateEntry implements TypeConstants, Comparable {

  public static final String REVISION = "$Revision: 135975 $";

  /**
   * These values are stored in the "usage" attribute of template XML and form the first part of
   * getName.
   */
  public static final String USAGE_DISPLAY_BOX = "box";
  public static final String USAGE_DISPLAY_FULL = "full";
  public static final String USAGE_DISPLAY_QUERY = "query";
  public static final String USAGE_DISPLAY_MODAL = "modal";

  public static final String USAGE_DISPLAY_FULL_PDA = "pdaFull";
  public static final String USAGE_DISPLAY_QUERY_PDA = "pdaQuery";

  public static final String USAGE_EDIT = "edit";
  public static final String USAGE_EDIT_FRONT = "editFront";
  public static final String USAGE_EDIT_MODAL = "editModal";
  public static final String USAGE_EDIT_POPUP = "editPopup";

  protected String className = null;
  protected Element xmlElt = null;

  // name (used to reference the template)
  protected String name = null;

  // usage (used to determine use case)
  protected String usage = null;

  // path from className's subdir
  protected String path = null;

  // { locale, i18n label }
  protected Map<String, String> labelMap = null;

  // { locale, i18n description }
  protected Map<String, String> descriptionMap = null;

  // is an internal template (not decoded from an XML declaration)
  protected boolean isInternal = true;

  // is a plugged template
  protected boolean isPlugged = false;

  public TypeTemplateEntry() {
    labelMap = new HashMap<String, String>();
    descriptionMap = new HashMap<String, String>();
  }

  /**
   * Returns "usage.name", e.g. "full.default"; a null field appears as "null".
   */
  public String getName() {
    return usage + "." + name;
  }

  public String getInternalName() {
    return name;
  }

  public void setInternalName(String name) {
    this.name = name;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getUsage() {
    return usage;
  }

  public void setUsage(String usage) {
    this.usage = usage;
  }

  /**
   * Falls back to the channel language when the requested one has no label; descriptions have no
   * such fallback.
   */
  public String getLabel(String lang) {
    String label = labelMap.get(lang);
    if (label != null) {
      return label;
    }
    return labelMap.get(Channel.getChannel().getLanguage());
  }

  public void setLabel(String lang, String label) {
    labelMap.put(lang, label);
  }
  /**
   * Read-only method to access and display all i18n labels
   */
  public Map<String, String> getLabelMap() {
    // The live map is returned; writes through it change this entry.
    return labelMap;
  }

  /**
   * <b>Do not</b> use it to set i18n label, use {@link #setLabel(String, String)} instead!<br/>
   * Only use it to duplicate a Map.
   * @param labelMap All i18n labels to override
   */
  public void setLabelMap(Map<String, String> labelMap) {
    // A null argument is ignored, so the map is never null. The given map itself is stored, and
    // later changes through either reference are shared.
    if (labelMap != null) {
      this.labelMap = labelMap;
    }
  }

  public String getDescription(String lang) {
    return descriptionMap.get(lang);
  }

  public void setDescription(String lang, String description) {
    descriptionMap.put(lang, description);
  }

  /**
   * Read-only method to access and display all i18n descriptions
   */
  public Map<String, String> getDescriptionMap() {
    return descriptionMap;
  }

  /**
   * <b>Do not</b> use it to set i18n description, use {@link #setDescription(String, String)} instead!<br/>
   * Only use it to duplicate a Map.
   * @param descriptionMap All i18n descriptions to override
   */
  public void setDescriptionMap(Map<String, String> descriptionMap) {
    if (descriptionMap != null) {
      this.descriptionMap = descriptionMap;
    }
  }

  public boolean isInternal() {
    return isInternal;
  }

  public boolean isPlugged() {
    return isPlugged;
  }

  public void setPlugged(boolean b) {
    this.isPlugged = b;
  }

  public String getThumbnailPath() {
    String thumbnail = "s.gif";
    // For a path like "types/Article/doArticleFull.jsp", the last three characters are replaced,
    // giving ".png" if that file exists, else ".jpg". The jpg is returned without checking that it
    // exists. Paths of three characters or fewer give "s.gif".
    if (path != null && path.length() > 3) {
      String pngPath = path.substring(0, path.length() - 3) + "png";
      if ((new File(Channel.getChannel().getRealPath(pngPath))).exists()) {
        return pngPath;
      }
      thumbnail = path.substring(0, path.length() - 3) + "jpg";
    }
    return thumbnail;
  }

  public String getThumbnailPath(int width, int height, String defaultValue) {
    String thumbnailPath = getThumbnailPath();
    // "s.gif" marks that no thumbnail path could be built, so the caller's default is returned
    // without building a thumbnail.
    if ("s.gif".equals(thumbnailPath)) {
      return defaultValue;
    }
    return ThumbnailTag.buildThumbnail(thumbnailPath, width, height, defaultValue);
  }

  /**
   * @return The {@link TypeConstants typeClass} attached to this
   *         {@link TypeTemplateEntry template}.
   */
  public String getClassName() {
    return className;
  }

  /**
   * Check the integrity of the template entry.
   *
   * @return an array of String describing integrity error(s) detected, or an
   *         empty array if no error.
   */
  public String[] checkIntegrity() {
    // Always returns an array, empty when every check passes.
    List<String> list = new ArrayList<String>();

    if (Util.isEmpty(usage)) {
      list.add("Missing template's usage");
    }

    if (Util.isEmpty(name)) {
      list.add("Missing template's name");
    }

    if (Util.isEmpty(path)) {
      list.add("Missing template's path");
    }

    if (Util.isEmpty(labelMap)) {
      list.add("Missing template's labels");
    }

    return list.toArray(new String[0]);
  }

  @Override
  public String toString() {
    return "[usage: " + usage + "][name: " + name + "][path: " + path + "][integrity: " + Util.join(checkIntegrity(), " - ") + "]";
  }

  @Override
  public boolean equals(Object obj) {
    return compareTo(obj) == 0;
  }

  @Override
  public int hashCode() {
    return 31 * (usage == null ? 0 : usage.hashCode()) + (name == null ? 0 : name.hashCode());
  }

  private static int compareNullable(String s1, String s2) {
    if (s1 == null) {
      return s2 == null ? 0 : -1;
    }
    return s2 == null ? 1 : s1.compareTo(s2);
  }

  @Override
  public int compareTo(Object arg) {
    if (!(arg instanceof TypeTemplateEntry)) {
      return -1;
    }

    TypeTemplateEntry te = (TypeTemplateEntry) arg;
    int c = compareNullable(usage, te.usage);
    if (c != 0) {
      return c;
    }
    return compareNullable(name, te.name);
  }

  /**
   * In case no template is given, will return a dummy
   * TypeTemplateEntry pointing to the given path or to the default template
   * of the usage. Otherwise returns the first internal template, else the
   * template named "default", else the first found template.
   * 
   * @param templateEntries
   * @param usage
   * @param templatePath template path used by the dummy template (the default template of the usage if empty)
   * @return the default template or its dummy equivalent
   */
  public static TypeTemplateEntry resolveDefaultTemplateEntry(Set<TypeTemplateEntry> templateEntries, String usage, String templatePath) {
    if (Util.isEmpty(templateEntries)) {
      TypeTemplateEntry defaultTemplateEntry = new TypeTemplateEntry();
      defaultTemplateEntry.setUsage(usage);
      defaultTemplateEntry.setInternalName("dummy");
      defaultTemplateEntry.setLabel("en", JcmsUtil.glp("en", "msg.display.label.default"));
      defaultTemplateEntry.setLabel("fr", JcmsUtil.glp("fr", "msg.display.label.default"));
      defaultTemplateEntry.setDescription("en", JcmsUtil.glp("en", "msg.display.description.default"));
      defaultTemplateEntry.setDescription("fr", JcmsUtil.glp("fr", "msg.display.description.default"));
      defaultTemplateEntry.setPath(Util.isEmpty(templatePath) ? ResourceHelper.getDefaultTemplate(usage) : templatePath);
      return defaultTemplateEntry;
    }

    TypeTemplateEntry defaultTE = null;

    // An entry counts as internal unless it came from decodeTemplate, so any such entry wins at
    // once, in the set's iteration order.
    for (TypeTemplateEntry te : templateEntries) {
      // Look for internal template (first)
      if (te.isInternal()) {
        return te;
      }

      // Before returning the first one, look for "default"
      if ("default".equals(te.name)) {
        defaultTE = te;
      }
    }

    // Internal template not found, return via "default"
    if (defaultTE != null) {
      return defaultTE;
    }

    // "default" not found, return the first one
    return templateEntries.iterator().next();

  }
  
  /**
   * used to convert old template files (display/queryTemplates) to 5.0 templates
   * if the file is already at version 5.0, will do nothing
   * @param typeTemplateFile -templates.xml
   */
  public static void convertTemplate(File typeTemplateFile) throws JDOMException, IOException {
    if (Util.isEmpty(typeTemplateFile)) {
      return;
    }
    Document doc = XmlUtil.getDocument(typeTemplateFile);
    Element rootElt = doc.getRootElement();
    // Check if it is a new template (5.0)
    if ("5.0".equals(rootElt.getAttributeValue("version"))) {
      // do nothing
      return;
    }
    // whether the matching type is a portal element
    boolean isPortal = false;
    String typeTemplateFileAbPath = typeTemplateFile.getAbsolutePath();
    // The type file sits next to the templates file, e.g. "/types/Article-templates.xml" gives
    // "/types/Article.xml".
    String typeFilePath = typeTemplateFileAbPath.substring(0, typeTemplateFileAbPath.length() - "-templates.xml".length()) + ".xml";
    File typeFile = new File(typeFilePath);
    // only checked when the type file exists
    if (Util.notEmpty(typeFile)) {
      Document classDoc = XmlUtil.getDocument(typeFile);
      isPortal = TypeUtil.isSubTypeOf(classDoc.getRootElement(), PortalElement.class);
    }
    // set version to 5.0 and process displayTemplate/queryTemplate entries
    rootElt.setAttribute("version", "5.0");
    // The version is set before the children are converted, and the document is written only after
    // all of them are converted.
    for (Iterator it = rootElt.getChildren().iterator(); it.hasNext();) {
      Element templateElt = (Element) it.next();
      convertTemplate(templateElt, isPortal);
    }
    XmlUtil.write(doc, typeTemplateFile);
  }

  /**
   * Only displayTemplate and queryTemplate elements are renamed to "template"; any other child is
   * left unchanged. Display templates get usage "box" for portal element types and "full"
   * otherwise.
   */
  public static void convertTemplate(Element templateElt, boolean isPortal) {
    if (templateElt == null) {
      return;
    }
    if ("displayTemplate".equals(templateElt.getQualifiedName())) {
      templateElt.setName("template");
      templateElt.setAttribute("usage", isPortal ? TypeTemplateEntry.USAGE_DISPLAY_BOX : TypeTemplateEntry.USAGE_DISPLAY_FULL);
    } else if ("queryTemplate".equals(templateElt.getQualifiedName())) {
      templateElt.setName("template");
      templateElt.setAttribute("usage", TypeTemplateEntry.USAGE_DISPLAY_QUERY);
    }
  }

  /**
   * Creates a {@link TypeTemplateEntry template} from a XML declaration.
   * 
   * @param className
   *          Name of the type for which the template is declared.
   * @param templateElt
   *          XML element describing the {@link TypeTemplateEntry template}.
   * @param path
   *          Optional prefix to add to the template path.
   * @return A template with the given values.
   */
  public static TypeTemplateEntry decodeTemplate(String className, Element templateElt, String path) {
    TypeTemplateEntry te = new TypeTemplateEntry();
    // className and xmlElt must be set before loading i18n, which returns early if either is null.
    // Usage and name must be set too, since getName builds the property keys.
    te.className = className;
    te.xmlElt = templateElt;
    te.setInternalName(templateElt.getAttributeValue("name"));
    te.setUsage(templateElt.getAttributeValue("usage"));
    // The prefix is joined directly to the file attribute, so it must carry its own trailing
    // separator.
    te.setPath((path == null ? "" : path) + templateElt.getAttributeValue("file"));
    te.loadI18NLabelAndDescription();
    // Set last, so any entry built here is never preferred as internal by
    // resolveDefaultTemplateEntry.
    te.isInternal = false;
    return te;
  }

  /**
   * Creates an xml element from a {@link TypeTemplateEntry template}.
   * 
   * @param te The {@link TypeTemplateEntry template} to create XML element
   *          from.
   * @return A template XML element with the given values.
   */
  public static Element encodeTemplate(TypeTemplateEntry te) {
    Element e = new Element("template");
    e.setAttribute("name", te.getInternalName());
    e.setAttribute("usage", te.getUsage());
    // The path is written as stored, including any prefix added by decodeTemplate.
    e.setAttribute("file", te.getPath());
    // i18n labels
    XmlUtil.addLangElement(e, "label", te.getLabelMap());
    // i18n descriptions
    XmlUtil.addLangElement(e, "description", te.getDescriptionMap());
    return e;
  }

  private void loadI18NLabelAndDescription() {
    if (className == null || xmlElt == null) {
      return;
    }

    // Load i18n labels
    String k = TypeUtil.getTypeTemplateLabelProperty(className, getName());
    Map<String, String> labelMap = JcmsUtil.getLangMap(xmlElt, "label", k, false, null);
    // Only the template named "default" has its labels updated from the shared default label
    // property.
    if ("default".equals(getInternalName())) {
      labelMap = JcmsUtil.getLangMapUpdatedFromProperties(labelMap, "msg.display.label.default");
    }

    setLabelMap(labelMap);

    // Load i18n descriptions
    k = TypeUtil.getTypeTemplateDescriptionProperty(className, getName());
    Map<String, String> descriptionMap = JcmsUtil.getLangMap(xmlElt, "description", k, false, null);
    setDescriptionMap(descriptionMap);
  }

  /**
   * Reload i18n labels and descriptions.
   */
  public void reloadI18N() {
    loadI18NLabelAndDescription();
  }

  /**
   * Comparator to propose sorted list of {@link TypeTemplateEntry template}
   * per given lang.
   */
  @SuppressWarnings("rawtypes")
  public static class LabelComparator implements Comparator {
    String lang;

    /**
     * With no lang, getLabel(null) finds no label in the HashMap and uses the channel language.
     */
    public LabelComparator() {
    }

    public LabelComparator(String lang) {
      this.lang = lang;
    }

    @Override
    public int compare(Object o1, Object o2) {
      TypeTemplateEntry te1 = (TypeTemplateEntry) o1;
      TypeTemplateEntry te2 = (TypeTemplateEntry) o2;
      // Null entries and null labels sort before non-null ones.
      if (te1 == null) {
        return te2 == null ? 0 : -1;
      } else if (te2 == null) {
        return 1;
      }

      String label1 = te1.getLabel(lang);
      String label2 = te2.getLabel(lang);
      if (label1 == null) {
        return label2 == null ? 0 : -1;
      } else if (label2 == null) {
        return 1;
      }

      // Labels are compared without accents and ignoring case. Equal labels fall back to getName
      // so distinct templates keep a stable order.
      int index = Util.unaccentuate(label1).compareToIgnoreCase(Util.unaccentuate(label2));
      if (index != 0) {
        return index;
      } else {
        return te1.getName().compareTo(te2.getName());
      }
    }
  }

}
