/*
 * Keeps a reverse link index that records, for each target data, which referrer data point to it,
 * grouped by referrer class and then by field name. It also precomputes a type-level map of which
 * link fields in which publication types can hold which publication types. The two data index
 * trees are handed at construction to a listener class that is loaded by name, and getClassMap
 * chooses between them: one is keyed by the Data object and the other by id for database data.
 * Query methods read those trees, and the remaining methods check the index invariant and dump it
 * as XML.
 */
package com.daldator.jcms;

import com.daldator.jstore.StoreListener;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * 
 * Class that handles data link index.
 * 
 */
public class LinkIndexManager {

  public static final String REVISION = "$Revision: 123655 $";

  private static final Logger logger = Logger.getLogger(LinkIndexManager.class);

  /**
   * Set in the field initializer, so it is ready before the constructor body runs both init steps
   * that use it.
   */
  private Channel channel = Channel.getChannel();

  /**
   * Keyed by the target Data itself. The value maps referrer class to field name to sorted
   * referrers, and ALL_FIELD_KEY holds the referrers across every field of that class.
   */
  private TreeMap<Data, Map<Class<?>, Map<String, TreeSet<Data>>>>                   jstoreIndex;

  /**
   * Same shape as jstoreIndex but keyed by the target's id string; getClassMap uses it for data
   * where isDBData() is true.
   */
  private TreeMap<String, Map<Class<?>, Map<String, TreeSet<Data>>>>                 jcmsdbIndex;

  /**
   * Target class, then declaring type, then the link fields of that type whose declared field type
   * accepts the target class.
   */
  private Map<Class<? extends Publication>, Map<Class<? extends Publication>, Set<TypeFieldEntry>>> typeLinkMap;

  /**
   * Field-name key for the per-class set that gathers referrers from all fields; checkLinkIndex
   * compares its size with the union of the other field sets.
   */
  public static final String                                                         ALL_FIELD_KEY = "_all_";

  public LinkIndexManager() {
    initLinkIndexListener();
    initTypeLinkMap();
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private void initLinkIndexListener() {
    jstoreIndex = new TreeMap<>();
    jcmsdbIndex = new TreeMap<>();
    try {
      // The listener is built with these exact map objects, so getIndex and getDbIndex expose
      // whatever it stores. If the class or its constructor cannot be found, the error is logged
      // and both maps stay empty but non-null, so lookups return empty results.
      StoreListener listener = (StoreListener) channel
          .getClass("generated.LinkIndexListener")
          .getConstructor(new Class[] { TreeMap.class, TreeMap.class })
          .newInstance(new Object[] { jstoreIndex, jcmsdbIndex });
      channel.addStoreListener(listener, true);
    } catch (Exception e) {
      logger.error("Link Index will not be available", e);
    }
  }

  //
  // INITIALIZE TYPE LINK MAP INDEX
  //

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private void initTypeLinkMap() {
    // Loop the channel types
    typeLinkMap = new HashMap<>();
    // Both loops run over all Publication subtypes: the outer one is the candidate target and the
    // inner one is the type declaring fields, so the cost is types squared times fields. For
    // example, if Article has a link field typed Publication and News is a subtype, then
    // typeLinkMap[News][Article] gains that field entry.
    for (Class linkedClass : channel.getSubTypeList(Publication.class)) {
      for (Class type : channel.getSubTypeList(Publication.class)) {
        // Loop 2 times on channel types in order to find Publication fields
        for (TypeFieldEntry entry : channel.getAllTypeFieldEntries(type)) {
          if (entry.isLink()) {
            // Test if the field type is assignable from the target class
            try {
              // The field's short type name is resolved to a class; a type with no class throws
              // ClassNotFoundException and that field is skipped.
              if (channel.getClass(entry.getTypeShort()).isAssignableFrom(linkedClass)) {
                Map classMap = typeLinkMap.get(linkedClass);
                if (classMap == null) {
                  classMap = new HashMap();
                  typeLinkMap.put(linkedClass, classMap);
                }
                Set set = (Set) classMap.get(type);
                if (set == null) {
                  set = new HashSet();
                  classMap.put(type, set);
                }
                set.add(entry);
              }
            } catch (ClassNotFoundException ex) {
              // field type is not a class in java source 
              continue;
            }
          }
        }
      }

    }
  }

  /**
   * Return a Map of Set of field by class that has a target of publicationClass
   * 
   * @param publicationClass
   * @return null if publicationClass is null or has no entry, the Map
   *         &lt;Class, Set&lt;TypeFieldEntry&gt;&gt; otherwise
   */
  public Map<Class<? extends Publication>, Set<TypeFieldEntry>> getTypeLinkMap(Class<? extends Publication> publicationClass) {
    if (publicationClass == null) {
      return null;
    }
    // Returns the inner map held by the index, not a copy.
    return typeLinkMap.get(publicationClass);
  }

  /**
   * Return a Set&lt;TypeFieldEntry&gt; of link Fields that has a target of
   * linkedClass in the class definition of publicationClass
   * 
   * @param publicationClass
   * @param linkedClass
   * @return the Set, or null if publicationClass is null, or null if the set
   *         does not exists
   */
  public Set<TypeFieldEntry> getTypeLinkSet(Class<? extends Publication> publicationClass,
                                            Class<? extends Publication> linkedClass) {
    if (publicationClass == null || linkedClass == null) {
      return null;
    }
    Map<Class<? extends Publication>, Set<TypeFieldEntry>> classMap = getTypeLinkMap(publicationClass);
    if (classMap == null) {
      return null;
    }
    return classMap.get(linkedClass);
  }

  /**
   * Return the index for jstore datas
   */
  public TreeMap<Data, Map<Class<?>, Map<String, TreeSet<Data>>>> getIndex() {
    // The same map instance shared with the listener, not a copy.
    return jstoreIndex;
  }

  /**
   * Return the index for jcmsdb datas
   */
  public TreeMap<String, Map<Class<?>, Map<String, TreeSet<Data>>>> getDbIndex() {
    return jcmsdbIndex;
  }

  /**
   * Referrers of the given class through any field, via the ALL_FIELD_KEY set.
   */
  public <T> TreeSet<T> getIndexedDataSet(Data d, Class<T> referrerClass) {
    return getIndexedDataSet(d, referrerClass, ALL_FIELD_KEY);
  }

  /**
   * The result is read-only at the top level only; the inner field maps and sets are the index's
   * own. It is an empty map when d is null, is database data without an id, or is not indexed.
   */
  public Map<Class<?>, Map<String, TreeSet<Data>>> getReferrerMap(Data d) {
    Map<Class<?>, Map<String, TreeSet<Data>>> classMap = getClassMap(d);
    if (classMap == null) {
      return Collections.unmodifiableMap(Collections.emptyMap());
    }

    return Collections.unmodifiableMap(classMap);
  }

  private Map<Class<?>, Map<String, TreeSet<Data>>> getClassMap(Data d) {
    if (d == null) {
      return null;
    }
    // Different case for stored and unstored Data
    if (d.isDBData()) {
      // Database data is looked up by id; a null id gives no entry at all.
      return d.getId() == null ? null : jcmsdbIndex.get(d.getId());
    } else {
      return jstoreIndex.get(d);
    }
  }

  @SuppressWarnings("unchecked")
  public <T> TreeSet<T> getIndexedDataSet(Data d,
                                          Class<T> referrerClass,
                                          String fieldName) {
    Map<Class<?>, Map<String, TreeSet<Data>>> classMap = getClassMap(d);
    // A null fieldName or an unindexed data both give an empty set.
    if (classMap == null || fieldName == null) {
      return Util.emptyTreeSet();
    }

    // Interfaces also report the abstract modifier, so they take this branch too. The branch
    // builds a fresh set holding the union over every indexed class assignable to referrerClass.
    // For example, asking for abstract Content with entries for Article and News merges both sets
    // for fieldName.
    if (Modifier.isAbstract(referrerClass.getModifiers())) {
      TreeSet<T> union = new TreeSet<>();
      for (Entry<Class<?>, Map<String, TreeSet<Data>>> entry : classMap.entrySet()) {
        // Collect the referrers of every subclass of the abstract class
        if (referrerClass.isAssignableFrom(entry.getKey())) {
          Map<String, TreeSet<Data>> fieldMap = entry.getValue();
          if (fieldMap == null) {
            continue;
          }
          TreeSet<Data> tmp = fieldMap.get(fieldName);
          if (tmp != null) {
            // The cast is unchecked, so T must accept the Data elements or later reads throw
            // ClassCastException.
            union.addAll((Collection<? extends T>) tmp);
          }
        }
      }
      return union;
    } else {
      // For a concrete class only an exact key match counts, so subclasses are not included, and
      // the set returned is the index's own set.
      TreeSet<Data> ts = null;
      Map<String, TreeSet<Data>> fieldMap = classMap.get(referrerClass);
      if (fieldMap != null) {
        ts = fieldMap.get(fieldName);
      }
      if (ts == null) {
        ts = Util.emptyTreeSet();
      }
      return (TreeSet<T>) ts;
    }
  }

  public int getLinkCount(Data data) {
    Map<Class<?>, Map<String, TreeSet<Data>>> classMap = getClassMap(data);
    if (classMap == null) {
      return 0;
    }
    // Adds up the ALL_FIELD_KEY set sizes of the referrer classes. For example, 3 Article
    // referrers and 2 News referrers give 5.
    int res = 0;
    for (Class<?> clazz : classMap.keySet()) {
      TreeSet<Data> set = classMap.get(clazz).get(LinkIndexManager.ALL_FIELD_KEY);
      if (set == null) {
        return res;
      }
      res += set.size();
    }

    return res;
  }

  //
  // INDEX SANITY CHECK
  //

  /**
   * Check the link index to see if the number of links and a count does
   * correspond
   * 
   */
  // Invariant checked: union of all fields == _all_
  public void checkLinkIndex() {
    // Results are only logged, including the final error total; nothing is returned.
    logger.info("Start check...");
    int errorCount = 0;
    for (Entry<Data, Map<Class<?>, Map<String, TreeSet<Data>>>> entry : jstoreIndex.entrySet()) {
      Data d = entry.getKey();
      // Only unstored entries of the object-keyed index are skipped; every id-keyed entry is
      // checked.
      if (!d.isStored()) {
        // Skip unstored data
        continue;
      }
      String printRef = d.getId() + " " + Util.getClassShortName(d.getClass());
      errorCount += checkLinkIndexClassMap(entry.getValue(), printRef);
    }
    for (Entry<String, Map<Class<?>, Map<String, TreeSet<Data>>>> entry : jcmsdbIndex.entrySet()) {
      String d = entry.getKey();
      errorCount += checkLinkIndexClassMap(entry.getValue(), d);
    }
    logger.info("errorCount: " + errorCount);
  }

  /**
   * Checks each referrer class separately and counts one error per class whose sizes differ.
   */
  private int checkLinkIndexClassMap(Map<Class<?>, Map<String, TreeSet<Data>>> classMap,
                                     String printRef) {
    int errorCount = 0;
    // Check under class level between sum of fields and class count
    for (Entry<Class<?>, Map<String, TreeSet<Data>>> classEntry : classMap.entrySet()) {
      Map<String, TreeSet<Data>> fieldMap = classEntry.getValue();

      // A HashSet, so a referrer listed under two fields is counted once. For example, author
      // {A,B} and related {B,C} give 3, matching an _all_ set of {A,B,C}; an _all_ set of {A,B}
      // logs "2 / 3".
      Set<Data> buffer = new HashSet<>();
      for (Entry<String, TreeSet<Data>> e : fieldMap.entrySet()) {
        String key = e.getKey();
        Set<Data> set = e.getValue();
        if (!ALL_FIELD_KEY.equals(key)) {
          buffer.addAll(set);
        }
      }
      Set<Data> classSet = fieldMap.get(ALL_FIELD_KEY);
      // A missing _all_ set counts as 0.
      int classCount = classSet == null ? 0 : classSet.size();
      // Only sizes are compared, not the members themselves.
      if (buffer.size() != classCount) {
        errorCount++;
        logger.info(errorCount + ". Index Error: " + printRef + " " + classCount + " / "
                       + buffer.size());
      }
    }
    return errorCount;
  }

  //
  // PRINT INDEX
  //
  
  private final int UNSTORED_DATA = 0;
  /**
   * Slots in the counts array that both print methods increment: slot 0 counts skipped unstored
   * targets, slot 1 skipped unstored referrers.
   */
  private final int UNSTORED_REFERRER = 1;
  
  /**
   * Print the link index
   * 
   */
  public void printLinkIndex(PrintWriter out) {
    // An array so that printLinkIndexData can add to the same tallies.
    int[] counts = {0,0};
    out.println("<?xml version='1.0' encoding='UTF-8'?>");
    out.println("<linkIndex>");
    for (Entry<Data, Map<Class<?>, Map<String, TreeSet<Data>>>> entry : jstoreIndex.entrySet()) {
      Data r = entry.getKey();
      printLinkIndexData(out, r, entry.getValue(), counts);
    }
    for (Entry<String, Map<Class<?>, Map<String, TreeSet<Data>>>> entry : jcmsdbIndex.entrySet()) {
      String id = entry.getKey();
      // Id keys are resolved through the channel; when no data comes back, the entry is counted as
      // unstored and skipped.
      Data r = channel.getData(id);
      if (r == null) {
        logger.debug("Skip unstored data " + id);
        counts[UNSTORED_DATA]++;
        continue;
      }
      printLinkIndexData(out, r, entry.getValue(), counts);
    }
    out.println("</linkIndex>");
    logger.info("unstoredData: " + counts[UNSTORED_DATA]);
    logger.info("unstoredReferrer: " + counts[UNSTORED_REFERRER]);
  }

  // Print the referrers of a data, grouped by class and field
  private void printLinkIndexData(PrintWriter out,
                                  Data r,
                                  Map<Class<?>, Map<String, TreeSet<Data>>> classMap,
                                  int[] counts) {
    if (!r.isStored()) {
      logger.debug("Skip unstored data " + r.getId() + " class=" + r.getClass().getName());
      counts[UNSTORED_DATA]++;
      return;
    }
    // Output is built in buffers and written only when at least one stored referrer was found, so
    // a target whose referrers are all unstored leaves no element.
    StringBuffer buffer = new StringBuffer(2048);
    buffer.append("  <data data='" + r.getId() + "' "
               + "name='" + XmlUtil.normalize(r.toString()) + "' "
               + "class='" + r.getClass().getName() + "' >" + "\n");
    boolean hasReferrers = false;
    // Re-keyed by class name in a TreeMap so that classes print in alphabetical name order.
    TreeMap<String, Map<String, TreeSet<Data>>> tmp = new TreeMap<>();
    for (Entry<Class<?>, Map<String, TreeSet<Data>>> classEntry : classMap.entrySet()) {
      tmp.put(classEntry.getKey().getName(), classEntry.getValue());
    }
    for (Entry<String, Map<String, TreeSet<Data>>> classEntry : tmp.entrySet()) {
      String linkedClass = classEntry.getKey();
      StringBuffer bufferClass = new StringBuffer();
      bufferClass.append("    <class class='" + linkedClass + "'>" + "\n");
      boolean hasFields = false;
      for (Entry<String, TreeSet<Data>> classFieldEntry : classEntry.getValue()
                                                                    .entrySet()) {
        String fieldName = classFieldEntry.getKey();
        TreeSet<Data> set = classFieldEntry.getValue();
        if (Util.notEmpty(set)) {
          bufferClass.append("      <field name='" + fieldName + "'>" + "\n");
          for (Data data : set) {
            // Count unstored referrer
            if (!data.isStored()) {
              logger.debug("Skip unstored referrer " + data.getId() + " for data " + r.getId());
              counts[UNSTORED_REFERRER]++;
              continue;
            }
            hasFields = hasReferrers = true;
            String idStr = data.getId();
            bufferClass.append("        <referrer id='" + idStr + "' "
                            + "name='" + XmlUtil.normalize(data.toString()) + "' "
                            + "class='" + data.getClass().getName() + "' />" + "\n");
          }
          bufferClass.append("      </field>" + "\n");
        }
      }
      bufferClass.append("    </class>" + "\n");
      // A class block is kept only when one of its fields had a stored referrer.
      if (hasFields) {
        buffer.append(bufferClass); 
      }
    }
    buffer.append("  </data>" + "\n");
    if (hasReferrers) {
      out.print(buffer);
    }
  }

}
