/*
 * Form handler that turns the caddy's categories, publications, workspaces and groups into
 * property lines of the form "data.<id>.<field>: value" for English and French. setOpProcess arms
 * extraction, and processAction checks admin/dev access before running it. For each data item,
 * getFieldList from DataLocalizationManager names the localizable fields, and each value is read
 * through the field's multilingual getter. The lines collect in sorted sets that the getters join
 * into text.
 */
package com.daldator.jcms.l10n;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Publication;
import com.daldator.jcms.caddy.Caddy;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ReflectUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * Handler in charge of the extraction of language-sensitive data
 */
public class ProcessL10nHandler extends JcmsFormHandler {

  private static Logger logger = Logger.getLogger(ProcessL10nHandler.class);

  private boolean opProcess = false;

  /**
   * Built lazily by initCaddyContent; a category key is present only when the caddy returned a
   * non-null list for it.
   */
  private Map<String, List<? extends Data>> caddyContent = null;

  private Set<String> processedProperties = new TreeSet<>();
  /**
   * TreeSets keep the output lines sorted and drop identical lines, so the order of extraction
   * does not affect the result.
   */
  private Set<String> processedEnProperties = new TreeSet<>();
  private Set<String> processedFrProperties = new TreeSet<>();
  
  public static final String CATEGORY = "category";
  public static final String PUBLICATION = "publication";
  public static final String WORKSPACE = "workspace";
  public static final String GROUP = "group";

  public Map<String, List<? extends Data>> getCaddyContent() {
    if (caddyContent == null) {
      initCaddyContent();
    }
    return caddyContent;
  }

  /**
   * True when the four caddy lists together hold at least one element.
   */
  public boolean isContent() {
    if (caddyContent == null) {
      initCaddyContent();
    }

    int caddyContentSize = 0;
    caddyContentSize += Util.getSize(caddyContent.get(CATEGORY));
    caddyContentSize += Util.getSize(caddyContent.get(PUBLICATION));
    caddyContentSize += Util.getSize(caddyContent.get(WORKSPACE));
    caddyContentSize += Util.getSize(caddyContent.get(GROUP));

    return caddyContentSize > 0;
  }

  /**
   * Whether the optional "process" parameter has been provided
   * 
   * @return true/false for "process" param exists/not-exists
   */
  public boolean isOpProcessFlag() {
    return opProcess;
  }

  private void initCaddyContent() {
    Map<String, List<? extends Data>> elements = new HashMap<>();
    Caddy caddy = getCaddy();

    ArrayList<Category> existingCategory = caddy.getCategoryList();
    if (existingCategory != null) {
      elements.put(CATEGORY, existingCategory);
    }
    ArrayList<Publication> existingPublication = caddy.getPublicationList();
    if (existingPublication != null) {
      elements.put(PUBLICATION, existingPublication);
    }
    ArrayList<Workspace> existingWorkspace = caddy.getWorkspaceList();
    if (existingWorkspace != null) {
      elements.put(WORKSPACE, existingWorkspace);
    }
    ArrayList<Group> existingGroup = caddy.getGroupList();
    if (existingGroup != null) {
      elements.put(GROUP, existingGroup);
    }

    caddyContent = elements;

  }

  public void setOpProcess(String opProcess) {
    // Any non-empty parameter value, such as "1", turns extraction on.
    this.opProcess = Util.notEmpty(opProcess);
  }

  @Override
  public boolean processAction() throws IOException {
    // Without admin/dev access a forbidden response is sent; true is still returned, as on every
    // path.
    if(! checkAccess("admin/dev/")){
      sendForbidden(request, response);
      return true;
    }

    if (opProcess) {
      return processL10nKeyExtraction();
    }

    return true;
  }

  public String getProcessedProperties() {
    // Each property line ends up on its own line of the joined text.
    return Util.join(processedProperties, ":\n");
  }

  public String getProcessedEnProperties() {
    return Util.join(processedEnProperties, "\n");
  }

  public String getProcessedFrProperties() {
    return Util.join(processedFrProperties, "\n");
  }
  
  
  private boolean processL10nKeyExtraction() {
    // Each category is passed even when absent from the map, in which case the list is null and is
    // skipped by the notEmpty check.
    Map<String, List<? extends Data>> map = getCaddyContent();
    buildFieldLocalizationPropertiesMap(map.get(CATEGORY));
    buildFieldLocalizationPropertiesMap(map.get(PUBLICATION));
    buildFieldLocalizationPropertiesMap(map.get(WORKSPACE));
    buildFieldLocalizationPropertiesMap(map.get(GROUP));
    return true;
  }
  
  private void buildFieldLocalizationPropertiesMap(List<? extends Data> list) {
    String currentLang = channel.getLanguage();
    if (Util.notEmpty(list)) {
      for (Data data : list) {
        if (data != null) { // Skip null entries
          buildFieldLocalizationPropertiesMap(data, currentLang);
        }
      }
    }
  }

  private void buildFieldLocalizationPropertiesMap(Data data, String currentLang) {

    String dataId = data.getId();
    // When the data has virtual ids, the smallest one in string order replaces the real id; for
    // example {"vid2", "vid1"} gives "vid1".
    Set<String> virtualIDSet = channel.getVirtualIDSet(data);
    if (!Util.isEmpty(virtualIDSet)) {
      Set<String> sortedSet = new TreeSet<>(virtualIDSet); 
      dataId = Util.getFirst(sortedSet);
    }
    
    Class<? extends Data> clazz = data.getClass();
    
    DataLocalizationManager manager = DataLocalizationManager.getInstance();
    List<String> localizedFieldList = manager.getFieldList(clazz);
    
    for (String field : localizedFieldList) {
        String value = getFieldValue(data, field, currentLang);
        // Only fields with a non-empty value in the current language produce lines.
        if (Util.notEmpty(value)) {
          String s = DataLocalizationManager.PROP_PREFIX + dataId + "." + field;
          String enValue = value;
          // When the current language is not English, the English value is read; if that is empty,
          // the current value is written, wrapped in a marker. The French branch below works the
          // same way.
          if(!"en".equals(currentLang)) {
            enValue = getFieldValue(data, field, "en");
            if (Util.isEmpty(enValue)){
              enValue = "*** " + value + " *** Copied from main language file *** ";
            }
          }
          // Each CR or LF becomes the two characters backslash and n, so every entry stays on one
          // line; quoteReplacement is needed because a backslash is special in replacement text.
          // "a\r\nb" becomes "a\n\nb".
          processedEnProperties.add(s + ": " + enValue.replaceAll("[\n\r]", Matcher.quoteReplacement("\\n"))); // Replace multiline value

          String frValue = value;
          if(!"fr".equals(currentLang)) {
            frValue = getFieldValue(data, field, "fr");
            if (Util.isEmpty(frValue)){
              frValue = "*** " + value + " *** Copied from main language file *** ";
            }
          }
          processedFrProperties.add(s + ": " + frValue.replaceAll("[\n\r]", Matcher.quoteReplacement("\\n"))); // Replace multiline value
        }
    }
  }
  
  /**
   * Uses the same getter contract as DataLocalizationManager, a (String, boolean) method, called
   * with false. The result is converted with toString, and null is returned when the value is null
   * or reflection fails.
   */
  private String getFieldValue(Data data, String field, final String lang) {
    Class<? extends Data> clazz = data.getClass();
    Field aField = ReflectUtil.getField(clazz, field);
    String mlGetterName = ReflectUtil.getGetterMethodName(aField);
    Method mlGetter = ReflectUtil.getMethod(clazz, mlGetterName, new Class<?>[] { String.class, boolean.class });

    try {
      Object out = mlGetter.invoke(data, lang, false);
      return out == null ? null : out.toString();
    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      logger.warn("Cannot get value for '" + lang + "' field " + field + " on data " + data.getId(), e);
      return null;
    }
  }
  
}
