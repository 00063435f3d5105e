package com.daldator.jcms.mashup;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.lang.reflect.Array;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.jdom.Element;

/**
 * Utility class to help importing from XML to JCMS.
 */
public class ImportUtil implements MashupConstants {
  
  private static final Logger logger = Logger.getLogger(ImportUtil.class);

  public static final String REVISION = "$Revision: 129473 $";
  
  /**
   * Parse a field from the given entity element. The field element is
   * identified by its name. If not found, return null.
   * @param entity the entity element in which to search
   * @param fieldName the name of the field to search for
   * @return the field element, or null if not found
   */
  public static Element parseField(Element entity, String fieldName) {
    // Looks for a "field" child whose name attribute equals fieldName. All parseField* readers go
    // through this lookup.
    return XmlUtil.searchChild(entity, "field", "name", fieldName);
  }
  
  /**
   * Parse a simple text field. If the field could not be found, return null.
   * The string is automatically trimmed. To disable this,
   * use {@link #parseFieldText(Element,String,boolean)} and set
   * <em>trim</em> to false.
   * @param entity the XML element in which to search
   * @param fieldName the name of the field to search for
   * @return the text value of the field, or null if not found
   */
  public static String parseFieldText(Element entity, String fieldName) {
    return parseFieldText(entity, fieldName, true);
  }

  /**
   * Parse a simple text field. If the field could not be found, return null.
   * @param entity the XML element in which to search
   * @param fieldName the name of the field to search for
   * @param trim if true, the string's leading and trailing whitespace will be
   * removed.
   * @return the text value of the field, or null if not found
   */
  public static String parseFieldText(Element entity, String fieldName, boolean trim) {
    Element field = parseField(entity, fieldName);
    if (field == null) {
      return null;
    }
    
    // With trim on, whitespace-only text becomes "" rather than null. Null is returned only for a
    // missing field.
    String text = field.getText();
    if (text != null && trim) {
      return text.trim();
    }
    
    return text;
  }
  
  /**
   * Parse an array of string values from the item children of the field.
   * If <code>entity</code> has no field <code>fieldName</code>, return an
   * empty array.
   */
  public static String[] parseFieldTextArray(Element entity, String fieldName) {
    return parseFieldTextArray(entity, fieldName, true);
  }
  
  /**
   * Parse an array of string values from the item children of the field.
   * If <code>entity</code> has no field <code>fieldName</code>, return an
   * empty array.
   */
  public static String[] parseFieldTextArray(Element entity, String fieldName, boolean trim) {
    List<String> l = parseFieldTextList(entity, fieldName, trim);
    // Always returns an array; a missing field gives length 0.
    return l.toArray(new String[l.size()]);
  }

  /**
   * Parse a string value set (no duplicates). If <code>entity</code> has no
   * field <code>fieldName</code>, return an empty set. 
   */
  public static Set<String> parseFieldTextSet(Element entity, String fieldName) {
    return parseFieldTextSet(entity, fieldName, true);
  }

  /**
   * Parse a string value set (no duplicates). If <code>entity</code> has no
   * field <code>fieldName</code>, return an empty set. 
   */
  public static Set<String> parseFieldTextSet(Element entity, String fieldName, boolean trim) {
    Set<String> set = new HashSet<String>();
    parseFieldTextCollection(entity, fieldName, trim, set);
    return set;
  }
  
  /**
   * Parse a string value list. If <code>entity</code> has no
   * field <code>fieldName</code>, return an empty list. 
   */
  public static List<String> parseFieldTextList(Element entity, String fieldName) {
    return parseFieldTextList(entity, fieldName, true);
  }

  /**
   * Parse a string value list. If <code>entity</code> has no
   * field <code>fieldName</code>, return an empty list. 
   */
  public static List<String> parseFieldTextList(Element entity, String fieldName, boolean trim) {
    List<String> list = new ArrayList<String>();
    parseFieldTextCollection(entity, fieldName, trim, list);
    return list;    
  }

  private static void parseFieldTextCollection(Element entityElement, String fieldName, boolean trim, Collection<String> collection) {
    Element field = parseField(entityElement, fieldName);
    if (field == null) {
      return;
    }
    
    List itemElements = field.getChildren("item");
    
    for (Iterator iter_inside = itemElements.iterator(); iter_inside.hasNext();) {
      Element item = (Element) iter_inside.next();
      String text = item.getText();
      if (trim && text != null) text = text.trim();
      // When trim is true, trimming happens before the add. In a Set, " a" and "a" therefore
      // collapse into one entry, while a List keeps both as "a".
      collection.add(text);
    }
  }
  
  /**
   * Parse a map of multilingual values organized as following: <pre>
   * &lt;entry&gt;
   *   &lt;key&gt;fr&lt;/key&gt;
   *   &lt;value&gt;texte en français&lt;/value&gt;
   * &lt;/entry&gt;
   * &lt;entry&gt;
   *   &lt;key&gt;en&lt;/key&gt;
   *   &lt;value&gt;text in English&lt;/value&gt;
   * &lt;/entry&gt;
   * </pre>
   */
  @SuppressWarnings("unchecked")
  public static HashMap<String,String> parseFieldTextML(Element entity, String fieldName) {
    Element field = parseField(entity, fieldName);
    if (field == null) {
      return null;
    }
    
    // The map is null only when the field is missing. A field without usable entries gives an
    // empty map.
    HashMap<String,String> map = new HashMap<String,String>();
    List entries = field.getChildren("entry");
    if (entries == null) {
      return null;
    }
    
    Iterator entryIt = entries.iterator();
    while (entryIt.hasNext()) {
      Element entry = (Element) entryIt.next();
      if (entry == null) {
        continue;
      }
      
      // An entry lacking a key or a value is skipped silently. A repeated key overwrites the
      // earlier value. Neither key nor value text is trimmed.
      Element key = entry.getChild("key");
      if (key == null) {
        continue;
      }
      
      String keyText = key.getText();
      Element value = entry.getChild("value");
      if (value == null) {
        continue;
      }
      
      map.put(keyText, value.getText());
    }
    
    return map;
  }
  
  @SuppressWarnings("unchecked")
  public static HashMap<String,String[]> parseFieldTextArrayML(Element entity, String fieldName) {
    Element field = parseField(entity, fieldName);
    if (field == null) {
      return null;
    }
    
    HashMap<String,String[]> map = new HashMap<String,String[]>();
    List entries = field.getChildren("entry");
    if (entries == null) {
      return null;
    }
    
    Iterator entryIt = entries.iterator();
    while (entryIt.hasNext()) {
      Element entry = (Element) entryIt.next();
      if (entry == null) {
        continue;
      }
      
      Element key = entry.getChild("key");
      if (key == null) {
        continue;
      }
      
      String keyText = key.getText();
      Element value = entry.getChild("value");
      if (value == null) {
        continue;
      }
      
      ArrayList<String> valueList = new ArrayList<String>();
      // A value with no item children maps its key to an empty array. Item texts are kept
      // untrimmed.
      List itemChildren = value.getChildren("item");
      if (itemChildren == null) {
        continue; 
      }
      
      Iterator itemElementsIt_inside = itemChildren.iterator();
      while (itemElementsIt_inside.hasNext()) {
        Element itemElement = (Element) itemElementsIt_inside.next();
        if (itemElement == null) {
          continue;
        }
        
        valueList.add(itemElement.getText());
      }
      
      map.put(keyText, valueList.toArray(new String[valueList.size()]));
    }
    
    return map;
  }
  
  @SuppressWarnings("unchecked")
  public static HashMap<String,List<String>> parseFieldTextListML(Element entity, String fieldName) {
    Element field = parseField(entity, fieldName);
    if (field == null) {
      return null;
    }
    
    HashMap<String,List<String>> map = new HashMap<String,List<String>>();
    List entries = field.getChildren("entry");
    if (entries == null) {
      return null;
    }
    
    Iterator entryIt = entries.iterator();
    while (entryIt.hasNext()) {
      Element entry = (Element) entryIt.next();
      if (entry == null) {
        continue;
      }
      
      Element key = entry.getChild("key");
      if (key == null) {
        continue;
      }
      
      String keyText = key.getText();
      Element value = entry.getChild("value");
      if (value == null) {
        continue;
      }
      
      ArrayList<String> valueList = new ArrayList<String>();
      // Same layout as parseFieldTextArrayML, but each key maps to the mutable ArrayList itself.
      List itemChildren = value.getChildren("item");
      if (itemChildren == null) {
        continue; 
      }
      
      Iterator itemElementsIt_inside = itemChildren.iterator();
      while (itemElementsIt_inside.hasNext()) {
        Element itemElement = (Element) itemElementsIt_inside.next();
        if (itemElement == null) {
          continue;
        }
        
        valueList.add(itemElement.getText());
      }
      
      map.put(keyText, valueList);
    }
    
    return map; 
  }
  
  /**
   * Parse and resolve a wiki reference in a simple text field.
   */
  public static String parseFieldWiki(Element entity, String fieldName) {
    // Read untrimmed so leading and trailing whitespace of the markup survives resolution.
    String import_wiki = parseFieldText(entity, fieldName, /* trim= */ false);
    String sourceName = getSourceName(entity);    
    return resolveWikiRef(import_wiki, sourceName);
  }
  
  /**
   * Parse and resolve wiki references in an array of string values.
   */
  public static String[] parseFieldWikiArray(Element entity, String fieldName) {
    String[] import_wikis = parseFieldTextArray(entity, fieldName, /* trim= */ false);
    if (import_wikis == null) {
      return import_wikis;
    }
    String sourceName = getSourceName(entity);
    for (int i = 0; i < import_wikis.length; i++) {
      import_wikis[i] = resolveWikiRef(import_wikis[i], sourceName);
    }
    return import_wikis;
  }
  
  public static Set<String> parseFieldWikiSet(Element entity, String fieldName) {
    Set<String> import_wikis = parseFieldTextSet(entity, fieldName, /* trim= */ false);
    if (import_wikis == null) {
      return import_wikis;
    }
    
    Set<String> set = new HashSet<String>();
    String sourceName = getSourceName(entity);
    for (String string : import_wikis) {
      // Duplicates are removed once when reading and again after resolving. If two raw values
      // resolve to the same text, the set shrinks further.
      set.add(resolveWikiRef(string, sourceName));
    }
    
    return set;
  }
  
  public static List<String> parseFieldWikiList(Element entity, String fieldName) {
    List<String> import_wikis = parseFieldTextList(entity, fieldName, /* trim= */ false);
    if (import_wikis == null) {
      return import_wikis;
    }
    
    List<String> list = new ArrayList();
    String sourceName = getSourceName(entity);
    for (String string : import_wikis) {
      list.add(resolveWikiRef(string, sourceName));
    }
    
    return list;
  }
  
  /**
   * Parse and resolve a map of multilingual values organized as following: <pre>
   * &lt;entry&gt;
   *   &lt;key&gt;fr&lt;/key&gt;
   *   &lt;value&gt;texte en français&lt;/value&gt;
   * &lt;/entry&gt;
   * &lt;entry&gt;
   *   &lt;key&gt;en&lt;/key&gt;
   *   &lt;value&gt;text in English&lt;/value&gt;
   * &lt;/entry&gt;
   * </pre>
   */
  public static HashMap<String,String> parseFieldWikiML(Element entity, String fieldName) {
    HashMap<String,String> import_wikiml_map = parseFieldTextML(entity, fieldName);
    if (import_wikiml_map == null) {
      return import_wikiml_map;
    }
    
    String sourceName = getSourceName(entity);
    Iterator<Map.Entry<String,String>> i = import_wikiml_map.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry<String,String> e = i.next();
      // setValue rewrites the value in place. It is not a structural change, so it does not break
      // the entrySet iteration.
      e.setValue(resolveWikiRef(e.getValue(), sourceName));
    }
    
    return import_wikiml_map;
  }
  
  public static HashMap<String, String[]> parseFieldWikiArrayML(Element entity, String fieldName) {
    HashMap<String, String[]> import_wikimlArray_map = parseFieldTextArrayML(entity, fieldName);
    if (import_wikimlArray_map == null) {
      return import_wikimlArray_map;
    }

    String sourceName = getSourceName(entity);
    for (Map.Entry<String, String[]> entry : import_wikimlArray_map.entrySet()) {
      String[] values = entry.getValue();
      if (values == null) {
        continue;
      }
      for (int idx = 0; idx < values.length; idx++) {
        // The arrays held by the map are resolved in place, so the returned map is the same
        // instance that parseFieldTextArrayML built.
        values[idx] = resolveWikiRef(values[idx], sourceName);
      }
    }
    return import_wikimlArray_map;
  }
  
  /**
   * Parse and resolve a wysiwyg reference in a simple text field.
   */
  public static String parseFieldWysiwyg(Element entity, String fieldName) {
    // Read untrimmed so the surrounding whitespace of the HTML is kept.
    String import_wysiwyg = parseFieldText(entity, fieldName, /* trim= */ false);
    String sourceName = getSourceName(entity);    
    return resolveWysiwygRef(import_wysiwyg, sourceName);
  }
  
  /**
   * Parse and resolve wysiwygs reference in an array of string values.
   */
  public static String[] parseFieldWysiwygArray(Element entity, String fieldName) {
    String[] import_wysiwygs = parseFieldTextArray(entity, fieldName, /* trim= */ false);
    if (import_wysiwygs == null) {
      return import_wysiwygs;
    }
    String sourceName = getSourceName(entity);
    for (int i = 0; i < import_wysiwygs.length; i++) {
      import_wysiwygs[i] = resolveWysiwygRef(import_wysiwygs[i], sourceName);
    }
    return import_wysiwygs;
  }
  
  public static Set<String> parseFieldWysiwygSet(Element entity, String fieldName) {
    Set<String> import_wysiwygs = parseFieldTextSet(entity, fieldName, /* trim= */ false);
    if (import_wysiwygs == null) {
      return import_wysiwygs;
    }
    
    Set<String> set = new HashSet<String>();
    String sourceName = getSourceName(entity);
    for (String string : import_wysiwygs) {
      set.add(resolveWysiwygRef(string, sourceName));
    }
    
    return set;
  }
  
  public static List<String> parseFieldWysiwygList(Element entity, String fieldName) {
    List<String> import_wysiwygs = parseFieldTextList(entity, fieldName, /* trim= */ false);
    if (import_wysiwygs == null) {
      return import_wysiwygs;
    }
    
    List<String> list = new ArrayList();
    String sourceName = getSourceName(entity);
    for (String string : import_wysiwygs) {
      list.add(resolveWysiwygRef(string, sourceName));
    }
    
    return list;
  }
  
  /**
   * Parse and resolve a map of multilingual values organized as following: <pre>
   * &lt;entry&gt;
   *   &lt;key&gt;fr&lt;/key&gt;
   *   &lt;value&gt;texte en français&lt;/value&gt;
   * &lt;/entry&gt;
   * &lt;entry&gt;
   *   &lt;key&gt;en&lt;/key&gt;
   *   &lt;value&gt;text in English&lt;/value&gt;
   * &lt;/entry&gt;
   * </pre>
   */
  public static HashMap<String,String> parseFieldWysiwygML(Element entity, String fieldName) {
    HashMap<String,String> import_wysiwygml_map = parseFieldTextML(entity, fieldName);
    if (import_wysiwygml_map == null) {
      return import_wysiwygml_map;
    }
    
    String sourceName = getSourceName(entity);
    Iterator<Map.Entry<String,String>> i = import_wysiwygml_map.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry<String,String> e = i.next();
      e.setValue(resolveWysiwygRef(e.getValue(), sourceName));
    }
    
    return import_wysiwygml_map;
  }
  
  public static HashMap<String, String[]> parseFieldWysiwygArrayML(Element entity, String fieldName) {
    HashMap<String, String[]> import_wysiwygmlArray_map = parseFieldTextArrayML(entity, fieldName);
    if (import_wysiwygmlArray_map == null) {
      return import_wysiwygmlArray_map;
    }

    String sourceName = getSourceName(entity);
    for (Map.Entry<String, String[]> entry : import_wysiwygmlArray_map.entrySet()) {
      String[] values = entry.getValue();
      if (values == null) {
        continue;
      }
      for (int idx = 0; idx < values.length; idx++) {
        values[idx] = resolveWysiwygRef(values[idx], sourceName);
      }
    }
    return import_wysiwygmlArray_map;
  }
  
  public static HashMap<String, List<String>> parseFieldWysiwygListML(Element entity, String fieldName) {
    HashMap<String, List<String>> import_wysiwygmlList_map = parseFieldTextListML(entity, fieldName);
    if (import_wysiwygmlList_map == null) {
      return import_wysiwygmlList_map;
    }

    String sourceName = getSourceName(entity);
    for (Map.Entry<String, List<String>> entry : import_wysiwygmlList_map.entrySet()) {
      List<String> values = entry.getValue();
      if (values == null) {
        continue;
      }
      for (int idx = 0; idx < values.size(); idx++) {
        // The ArrayList values are replaced by index in place. List size and order stay unchanged.
        values.set(idx, resolveWysiwygRef(values.get(idx), sourceName));
      }
    }
    return import_wysiwygmlList_map;
  }
  
  /**
   * Parse a date in W3C format. See
   * {@link #parseFieldText(Element, String)} and {@link DateUtil#parseW3cDate(String)}.
   */
  public static Date parseFieldDate(Element entity, String fieldName) {
    String date = parseFieldText(entity, fieldName, /* trim= */ true);
    // The text is trimmed before parsing. A missing field passes null straight to
    // DateUtil.parseW3cDate.
    return DateUtil.parseW3cDate(date);
  }
  
  /**
   * Parse an array of dates in W3C format.
   */
  public static Date[] parseFieldDateArray(Element entity, String fieldName) {
    String[] strings = parseFieldTextArray(entity, fieldName, /* trim= */ true);
    if (strings == null) {
      return null;
    }

    // One Date slot per item, in item order.
    Date[] dates = new Date[strings.length];
    for (int i = 0; i < dates.length; i++) {
      dates[i] = DateUtil.parseW3cDate(strings[i]);
    }

    return dates;
  }

  /**
   * Parse a set of dates in W3C format.
   */
  public static Set<Date> parseFieldDateSet(Element entity, String fieldName) {
    String[] strings = parseFieldTextArray(entity, fieldName, /* trim= */ true);
    if (strings == null) {
      return null;
    }

    Set<Date> dates = new HashSet<Date>();
    for (int i = 0; i < strings.length; i++) {
      dates.add(DateUtil.parseW3cDate(strings[i]));
    }

    return dates;
  }
  
  /**
   * Parse a list of dates in W3C format.
   */
  public static List<Date> parseFieldDateList(Element entity, String fieldName) {
    String[] strings = parseFieldTextArray(entity, fieldName, /* trim= */ true);
    if (strings == null) {
      return null;
    }

    List<Date> dates = new ArrayList<Date>();
    for (int i = 0; i < strings.length; i++) {
      dates.add(DateUtil.parseW3cDate(strings[i]));
    }

    return dates;
  }
  
  /**
   * Parse a data from foreign XML. See {@link #parseSelfFieldData(Element, String, Class)} for parsing a data from
   * the same JCMS channel. The data in foreign XML is referenced by its ID. The ID is
   * looked up in the ImportManager catalog to get the actual data.
   */
  public static Data parseFieldData(Element entity, String fieldName) {
    Element field = parseField(entity, fieldName);
    if (field == null) {
      return null;
    }
    
    String importID = field.getAttributeValue("id");
    if (Util.isEmpty(importID)) {
      return null;
    }
    
    String sourceName = getSourceName(entity);
    ImportManager impInst = ImportManager.getInstance();
    // The id attribute holds the identifier used in the foreign source. It is mapped through the
    // ImportManager catalog keyed by (sourceName, importID), not looked up in the channel.
    Data data = impInst.getImportedData(sourceName, importID);
    
    return data;
  }
  
  /**
   * Parse a data from the same JCMS channel. See {@link #parseFieldData(Element, String)}
   * for parsing a data from foreign XML.
   */
  public static <T extends Data> T parseSelfFieldData(Element entity, String fieldName, Class<T> dataClass) {
    Element field = parseField(entity, fieldName);
    if (field == null) {
      return null;
    }
    String dataID = field.getAttributeValue("id");
    if (Util.isEmpty(dataID)) {
      return null;
    }
    Channel channel = Channel.getChannel();
    // Here the id is looked up directly in the current channel, with dataClass constraining the
    // result type. No source-name mapping is applied.
    return channel.getData(dataClass, dataID);
  }  
  
  public static <T extends Data> HashMap<String,T> parseSelfFieldDataML(Element entity, String fieldName, Class<T> dataClass) {
    Element field = parseField(entity, fieldName);
    if (field == null) {
      return null;
    }
    
    HashMap<String,T> map = new HashMap<String,T>();
    List entries = field.getChildren("entry");
    if (entries == null) {
      return null;
    }
    
    Iterator entryIt = entries.iterator();
    while (entryIt.hasNext()) {
      Element entry = (Element) entryIt.next();
      if (entry == null) {
        continue;
      }
      
      Element key = entry.getChild("key");
      if (key == null) {
        continue;
      }
      
      String keyText = key.getText();
      Element value = entry.getChild("value");
      if (value == null) {
        continue;
      }
      
      // The id is read from an attribute of value, not from its text. Entries with an empty id are
      // skipped, so their key is absent from the map.
      String dataID = value.getAttributeValue("id");
      if (Util.isEmpty(dataID)) {
        continue;
      }
      
      Channel channel = Channel.getChannel();
      T data = channel.getData(dataClass, dataID);
      
      map.put(keyText, data);
    }
    
    return map;
  } 
  
  public static Data[] parseFieldDataArray(Element entity, String fieldName, Class dataClass) {
    List importIDList = getIDList(entity, fieldName);
    if (importIDList == null) {
      return null;
    }
    
    // Create the size of the array in relation with the given class
    Data[] data = (Data[]) Array.newInstance(dataClass, importIDList.size());
    
    int i = 0;
    String sourceName = getSourceName(entity);
    ImportManager extInst = ImportManager.getInstance();
    Iterator idIt = importIDList.iterator();
    while (idIt.hasNext()) {
      String id = (String) idIt.next();
      // Index i follows iteration order, so slot n matches the n-th item that carries an id.
      data[i] = extInst.getImportedData(sourceName, id);
      i += 1;
    }
    
    return data; 
  }
  
  @SuppressWarnings("unchecked")
  public static <T extends Data> T[] parseSelfFieldDataArray(Element entity, String fieldName, Class<T> dataClass) {
    List<String> importIDList = getIDList(entity, fieldName);
    if (importIDList == null) {
      return null;
    }
    return JcmsUtil.idCollectionToDataArray(importIDList, dataClass);
  }
  
  @SuppressWarnings("unchecked")
  public static <T extends Data> HashMap<String, T[]> parseSelfFieldDataArrayML(Element entity, String fieldName, Class<T> dataClass) {
    Element field = parseField(entity, fieldName);
    if (field == null) {
      return null;
    }
    HashMap<String, T[]> map = new HashMap<String, T[]>();
    List entries = field.getChildren("entry");
    if (entries == null) {
      return null;
    }

    Iterator entryIt = entries.iterator();
    while (entryIt.hasNext()) {
      Element entry = (Element) entryIt.next();
      if (entry == null) {
        continue;
      }

      Element key = entry.getChild("key");
      if (key == null) {
        continue;
      }

      String keyText = key.getText();
      Element value = entry.getChild("value");
      if (value == null) {
        continue;
      }

      ArrayList<T> dataList = new ArrayList<T>();
      List itemChildren = value.getChildren("item");
      if (itemChildren == null) {
        continue;
      }

      Iterator itemElementsIt_inside = itemChildren.iterator();
      while (itemElementsIt_inside.hasNext()) {
        Element itemElement = (Element) itemElementsIt_inside.next();
        if (itemElement == null) {
          continue;
        }

        // Items without a usable id are dropped, so the array can be shorter than the number of
        // item elements.
        String dataID = itemElement.getAttributeValue("id");
        if (Util.isEmpty(dataID)) {
          continue;
        }

        Channel channel = Channel.getChannel();
        T data = channel.getData(dataClass, dataID);
        dataList.add(data);
      }

      // The typed array from Array.newInstance gives toArray a T[] of the right runtime class. A
      // plain Object[] cast to T[] would fail at the caller.
      map.put(keyText, dataList.toArray((T[])Array.newInstance(dataClass, dataList.size())));
    }

    return map;
  }
  
  public static <T extends Data> Set<T> parseFieldDataSet(Element entity, String fieldName, Class<T> dataClass) {
    List importIDList = getIDList(entity, fieldName);
    if (importIDList == null) {
      return null;
    }
    
    Set<T> dataSet = new HashSet();
    
    String sourceName = getSourceName(entity);
    ImportManager extInst = ImportManager.getInstance();
    Iterator idIt = importIDList.iterator();
    while (idIt.hasNext()) {
      String id = (String) idIt.next();
      // The cast to T is unchecked after erasure, so a Data of another class enters the set
      // unnoticed. The ClassCastException then surfaces only where the caller reads the element as
      // T.
      T data = (T)extInst.getImportedData(sourceName, id);
      dataSet.add(data);
    }
    
    return dataSet;
  }
  
  public static <T extends Data> Set<T> parseSelfFieldDataSet(Element entity, String fieldName, Class<T> dataClass) {
    List<String> importIDList = getIDList(entity, fieldName);
    if (importIDList == null) {
      return null;
    }
    
    Data[] dataArray = JcmsUtil.idCollectionToDataArray(importIDList, dataClass);
    
    Set<T> dataSet = new HashSet();
    // A null array from idCollectionToDataArray yields an empty set here. parseSelfFieldDataList
    // returns null for the same case.
    if (dataArray != null) {
      for (Data data : dataArray) {
        dataSet.add((T)data);
      }
    }
    return dataSet;
  }
  
  public static <T extends Data> List<T> parseFieldDataList(Element entity, String fieldName, Class<T> dataClass) {
    List importIDList = getIDList(entity, fieldName);
    if (importIDList == null) {
      return null;
    }
    
    List<T> dataList = new ArrayList();
    
    String sourceName = getSourceName(entity);
    ImportManager extInst = ImportManager.getInstance();
    Iterator idIt = importIDList.iterator();
    while (idIt.hasNext()) {
      String id = (String) idIt.next();
      T data = (T)extInst.getImportedData(sourceName, id);
      dataList.add(data);
    }
    
    return dataList;
  }
  
  @SuppressWarnings("unchecked")
  public static <T extends Data> List<T> parseSelfFieldDataList(Element entity, String fieldName, Class<T> dataClass) {
    List<String> importIDList = getIDList(entity, fieldName);
    if (importIDList == null) {
      return null;
    }
    
    Data[] dataArray = JcmsUtil.idCollectionToDataArray(importIDList, dataClass);
    if (dataArray == null) {
      return null;
    }
    
    // Arrays.asList returns a fixed-size list backed by the array, so add and remove throw
    // UnsupportedOperationException. parseFieldDataList, by contrast, returns a growable
    // ArrayList.
    return Arrays.asList((T[]) dataArray);
  }
  
  @SuppressWarnings("unchecked")
  private static List<String> getIDList(Element entity, String fieldName) {
    Element field = parseField(entity, fieldName);
    if (field == null) {
      return null;
    }

    ArrayList<String> list = new ArrayList();
    
    List itemElements = field.getChildren("item");
    Iterator iter_inside = itemElements.iterator();
    while (iter_inside.hasNext()) {
      Element itemElement = (Element) iter_inside.next();
      // Only items lacking an id attribute are skipped. An empty id ("") is kept, whereas the
      // single-value and ML readers reject empty ids through Util.isEmpty. Item order is
      // preserved, and a field with no items gives an empty list, not null.
      String id = itemElement.getAttributeValue("id");
      if (id == null) {
        continue;
      }
      list.add(id);
    }
    return list;
  }
  
  /**
   * Parse an integer field. If the field could not be found, return 0.
   * @param entity the XML element in which to search
   * @param fieldName the name of the field to search for
   * @return the integer value of the field, or 0 if not found
   */
  public static int parseFieldInt(Element entity, String fieldName) {
    String text = parseFieldText(entity, fieldName, /* trim= */ true);
    // Text is trimmed first, so " 42 " reads as 42. A missing field and a field holding 0 both
    // give 0 and cannot be told apart.
    return Util.toInt(text, 0);
  }
  
  public static int[] parseFieldIntArray(Element entity, String fieldName) {
    // The two-argument overload trims each item. Every item yields one slot, with the fallback 0
    // for unconvertible text.
    String[] values = parseFieldTextArray(entity, fieldName);
    if (values == null) return null;
    int[] ints = new int[values.length];
    for (int i = 0; i < ints.length; i++) {
      ints[i] = Util.toInt(values[i], 0);
    }
    return ints;
  }
  
  public static Set<Integer> parseFieldIntSet(Element entity, String fieldName) {
    // Duplicates collapse: items "1", "1" and "2" give the set {1, 2}.
    String[] values = parseFieldTextArray(entity, fieldName);
    if (values == null) return null;
    Set<Integer> ints = new HashSet<Integer>();
    for (int i = 0; i < values.length; i++) {
      ints.add(Util.toInt(values[i], 0));
    }
    return ints;
  }
  
  public static List<Integer> parseFieldIntList(Element entity, String fieldName) {
    String[] values = parseFieldTextArray(entity, fieldName);
    if (values == null) return null;
    List<Integer> ints = new ArrayList<Integer>();
    for (int i = 0; i < values.length; i++) {
      ints.add(Util.toInt(values[i], 0));
    }
    return ints;
  }
  
  /**
   * Parse an long field. If the field could not be found, return 0.
   * @param entity the XML element in which to search
   * @param fieldName the name of the field to search for
   * @return the long value of the field, or 0 if not found
   */
  public static long parseFieldLong(Element entity, String fieldName) {
    String text = parseFieldText(entity, fieldName, /* trim= */ true);
    // Same rules as parseFieldInt, using the long fallback 0.
    return Util.toLong(text, 0);
  }
  
  public static long[] parseFieldLongArray(Element entity, String fieldName) {
    String[] values = parseFieldTextArray(entity, fieldName);
    if (values == null) return null;
    long[] longs = new long[values.length];
    for (int i = 0; i < longs.length; i++) {
      longs[i] = Util.toLong(values[i], 0);
    }
    return longs;
  }
  
  public static Set<Long> parseFieldLongSet(Element entity, String fieldName) {
    String[] values = parseFieldTextArray(entity, fieldName);
    if (values == null) return null;
    Set<Long> longs = new HashSet<Long>();
    for (int i = 0; i < values.length; i++) {
      longs.add(Util.toLong(values[i], 0));
    }
    return longs;
  }
  
  public static List<Long> parseFieldLongList(Element entity, String fieldName) {
    String[] values = parseFieldTextArray(entity, fieldName);
    if (values == null) return null;
    List<Long> longs = new ArrayList<Long>();
    for (int i = 0; i < values.length; i++) {
      longs.add(Util.toLong(values[i], 0));
    }
    return longs;
  }
  
  /**
   * Parse an double field. If the field could not be found, return 0.
   * @param entity the XML element in which to search
   * @param fieldName the name of the field to search for
   * @return the double value of the field, or 0 if not found
   */
  public static double parseFieldDouble(Element entity, String fieldName) {
    String text = parseFieldText(entity, fieldName, /* trim= */ true);
    // Same rules as parseFieldInt, using the double fallback 0.
    return Util.toDouble(text, 0);
  }
  
  public static double[] parseFieldDoubleArray(Element entity, String fieldName) {
    String[] values = parseFieldTextArray(entity, fieldName);
    if (values == null) return null;
    double[] doubles = new double[values.length];
    for (int i = 0; i < doubles.length; i++) {
      doubles[i] = Util.toDouble(values[i], 0);
    }
    return doubles;
  }
  
  public static Set<Double> parseFieldDoubleSet(Element entity, String fieldName) {
    String[] values = parseFieldTextArray(entity, fieldName);
    if (values == null) return null;
    Set<Double> doubles = new HashSet<Double>();
    for (int i = 0; i < values.length; i++) {
      doubles.add(Util.toDouble(values[i], 0));
    }
    return doubles;
  }
  
  public static List<Double> parseFieldDoubleList(Element entity, String fieldName) {
    String[] values = parseFieldTextArray(entity, fieldName);
    if (values == null) return null;
    List<Double> doubles = new ArrayList<Double>();
    for (int i = 0; i < values.length; i++) {
      doubles.add(Util.toDouble(values[i], 0));
    }
    return doubles;
  }
  
  /**
   * Parse a boolean field. If the field could not be found, return false.
   * @param entity the XML element in which to search
   * @param fieldName the name of the field to search for
   * @return the boolean value of the field, or false if not found
   */
  public static boolean parseFieldBoolean(Element entity, String fieldName) {
    String text = parseFieldText(entity, fieldName, /* trim= */ true);
    // false is the fallback, so a missing field reads the same as an explicit false.
    return Util.toBoolean(text, false);
  }
  
  public static boolean[] parseFieldBooleanArray(Element entity, String fieldName) {
    String[] values = parseFieldTextArray(entity, fieldName);
    if (values == null) return null;
    boolean[] booleans = new boolean[values.length];
    for (int i = 0; i < booleans.length; i++) {
      booleans[i] = Util.toBoolean(values[i], false);
    }
    return booleans;
  }
  
  public static Set<Boolean> parseFieldBooleanSet(Element entity, String fieldName) {
    String[] values = parseFieldTextArray(entity, fieldName);
    if (values == null) return null;
    Set<Boolean> booleans = new HashSet<Boolean>();
    for (int i = 0; i < values.length; i++) {
      booleans.add(Util.toBoolean(values[i], false));
    }
    return booleans;
  }
  
  public static List<Boolean> parseFieldBooleanList(Element entity, String fieldName) {
    String[] values = parseFieldTextArray(entity, fieldName);
    if (values == null) return null;
    List<Boolean> booleans = new ArrayList<Boolean>();
    for (int i = 0; i < values.length; i++) {
      booleans.add(Util.toBoolean(values[i], false));
    }
    return booleans;
  }
  
  /**
   * Parse a member login from the login attribute of a field. Returns
   * null if the entity is null, if the field is not found in the entity,
   * or if the field has no login attribute.
   * 
   * @param entity the Element in which to search
   * @param fieldName the name of the field to search for
   * 
   * @return the member's login, or null on failure
   */
  public static String parseFieldMemberLogin(Element entity,
      String fieldName) {
    // The entity is checked here before parseField is called. The login comes from the field's
    // login attribute, not from its text.
    if (entity == null) {
      return null;
    }

    Element field = parseField(entity, fieldName);
    if (field == null) {
      return null;
    }

    return field.getAttributeValue("login");
  }
  
  /**
   * Parse all the fields of the specified Element that have the specified
   * class attribute and returns a List of Element.
   */
  public static List<Element> parseFieldsByClass(Element entity,
      String className) {
    // Fields are matched on their class attribute, not on their name.
    return XmlUtil.searchChildren(entity, "field", "class", className);
  }

  /**
   * Returns the source name attribute of the entity's parent element, or
   * null if the entity has no parent element.
   */
  private static String getSourceName(Element entity) {
    // The source name is read from the parent element's sourceName attribute, not from the entity
    // itself. A detached entity gives null, and every ImportManager lookup is then keyed on a null
    // source. A null entity throws NullPointerException here.
    Element doc = entity.getParentElement();
    if (doc == null) {
      return null;
    }

    return doc.getAttributeValue("sourceName");
  }

  /**
   * Helper method to resolve external references in wiki syntax, such as
   * [[1000]] or [[1000][label]].
   */
  private static String resolveWikiRef(String wikiRef, String sourceName) {
    if (Util.isEmpty(wikiRef)) {
      return wikiRef;
    }

    // Empty or null input is returned as is. Every match of wikiLinkPattern is handed to
    // WikiLinkSubstitution with the source name.
    return Util.replace(wikiRef, wikiLinkPattern, new WikiLinkSubstitution(sourceName));
  }
  
  private static String resolveWysiwygRef(String wysiwygRef, String sourceName) {
    if (Util.isEmpty(wysiwygRef)) {
      return wysiwygRef;
    }
    
    // An empty or null reference is returned unchanged before any pattern is applied. Otherwise
    // each match is rewritten by WysiwygLinkSubstitution for the given source.
    String result = Util.replace(wysiwygRef, wysiwygLinkPattern, new WysiwygLinkSubstitution(sourceName));
    if(logger.isTraceEnabled()) {
      // A trace line is written only when the text actually changed. getString maps a null result
      // to "" so the comparison cannot throw.
      if (!Util.getString(wysiwygRef, "").equals(Util.getString(result, ""))) {
        logger.trace(MessageFormat.format("resolveWysiwygRef: replaced \"{0}\" to \"{1}\" for pattern \"{2}\"", wysiwygRef, result, wysiwygLinkPattern.getPattern()));
      }
    }
    return result;
  }

  // Compiled pattern
  private static Perl5Compiler regexpCompiler = new Perl5Compiler();
  

  /**
   * Matches [[id]] or [[id][label]]. The id may contain neither ']' nor whitespace, and the label
   * may be empty. For "[[1000][label]]", group 1 is "1000" and group 3 is "label"; for "[[1000]]",
   * group 3 is not set. If compiling fails, only a warning is logged and the field stays null.
   */
  private static Pattern wikiLinkPattern;
  static {
    // Static initializers run in textual order, so regexpCompiler and logger, which are declared
    // above, are already set when these blocks run. Moving the declarations below these blocks
    // would make compile() or warn() fail with a NullPointerException.
    try {
      wikiLinkPattern = regexpCompiler.compile("\\[\\[([^\\]\\s]+)\\](\\[([^\\]]*)\\])?\\]");
    } catch (MalformedPatternException e) {
      logger.warn("An exception occured while compiling wikiLinkPattern");
    }
  }
  
  private static Pattern wysiwygLinkPattern;
  static {
    try {
      // Group 1 is the prefix ("/", "id=", data-daldator-source=" or data-daldator-id="), and group 2
      // is a token of the form part_part. For example, in "id=c_1234" group 1 is "id=" and group 2
      // is "c_1234". Dots are allowed only before the underscore. If compiling fails, only a
      // warning is logged and the field stays null.
      wysiwygLinkPattern = regexpCompiler.compile("(/|id=|data-daldator-source=\"|data-daldator-id=\")([a-zA-Z-0-9\\.]+_[a-zA-Z-0-9]+)");
    } catch (MalformedPatternException e) {
      logger.warn("An exception occured while compiling wysiwygLinkPattern");
    }
  }

}
