/*
 * Detects, counts and reports conflicts between two stores, each given as a TreeMap from data id
 * to that id's list of log entries. detectConflicts classifies every store1 id that is also in
 * store2 by comparing first and last operations, then processes each kind of conflict and asks the
 * shared ConflictResolver whether a rule settles it. Unresolved conflicts are logged as warnings
 * and, when a preparation file is configured, appended to it with a suggested action line. The
 * resolve and getResolutionOpList methods delegate to the same resolver, so they see the rules
 * loaded at construction and the values recorded during detectConflicts.
 */
package com.daldator.jcms.tools.storemerge;

import com.daldator.io.IOUtil;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.jstore.StoreConstants;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Both counters are reset at the start of each detectConflicts call and read back through the
 * getters afterwards.
 */
public class ConflictManager implements StoreConstants {
  
  static final Logger logger = Logger.getLogger(ConflictManager.class);
  /**
   * Used inside multi-line warning messages; println in the resolution file uses the same platform
   * separator.
   */
  static final String LINE_SEPARATOR = System.getProperty("line.separator");
  
  public static void initLogger() {
	  logger.setLevel(Level.INFO);
  }
  
  /**
   * Apart from NO_CONFLICT, these values must equal what getConflictType builds as
   * "lastOp1/lastOp2", so they only match when the operations are exactly "update" and "delete".
   */
  public static final String NO_CONFLICT            = "No conflict";
  public static final String UPDATE_UPDATE_CONFLICT_TYPE = "update/update";
  public static final String UPDATE_DELETE_CONFLICT_TYPE = "update/delete";
  public static final String DELETE_UPDATE_CONFLICT_TYPE = "delete/update";
  public static final String CREATE_CREATE_CONFLICT_TYPE = "create/create";
  
  private StoreMergeParameters          params;
  private File                          prepareConflictResolutionFile;
  /**
   * When true, every id updated in both stores counts as a conflict without comparing attributes
   * or consulting any rule.
   */
  private boolean                       strictUpdateConflicts;
  /**
   * Ids with an unresolved conflict plus ids of unclassified conflict types, as computed by
   * detectConflicts.
   */
  private int                           dataConflictCount;
  /**
   * Incremented once per printConflict call, so an update/update id with three unresolved
   * attributes adds three here but only one to dataConflictCount.
   */
  private int                           allConflictCount;
  
  /**
   * Created once per manager; it loads the rule files and keeps resolved attribute values across
   * calls.
   */
  private ConflictResolver resolver;
  
  public ConflictManager(StoreMergeParameters params) {
    init(params);
  }
  
  private void init(StoreMergeParameters params) {
    strictUpdateConflicts          = params.strictUpdateConflicts;
    resolver = new ConflictResolver(params);
    // The file is deleted up front so this run appends to an empty file, which makes printConflict
    // write the action header before the first conflict.
    if (params.prepareResolutionFile != null) {
      prepareConflictResolutionFile = new File(params.prepareResolutionFile);
      prepareConflictResolutionFile.delete();
    }
  }
  
  /**
   * Returns true only when at least one conflict stays unresolved; false both when no id conflicts
   * and when rules resolve every conflict.
   */
  public boolean detectConflicts(TreeMap<String, List<StorableLogEntry>> store1, 
      TreeMap<String, List<StorableLogEntry>> store2) {
    logger.info("Process conflicts...");
    // Resetting here keeps a second call on the same instance from adding to the earlier counts.
    dataConflictCount = 0;
    allConflictCount  = 0;
    Set<String>  updateUpdateConflictIdSet = new HashSet<String>();
    Set<String>  updateDeleteConflictIdSet = new HashSet<String>();
    Set<String>  createCreateConflictIdSet = new HashSet<String>();
    Set<String>  otherConflictIdSet        = new HashSet<String>();
    findConflicts(store1, store2, updateUpdateConflictIdSet, updateDeleteConflictIdSet, createCreateConflictIdSet, otherConflictIdSet);
    // With nothing to process, both counts stay zero and the process methods are skipped.
    if (Util.isEmpty(updateUpdateConflictIdSet) && Util.isEmpty(updateDeleteConflictIdSet) && 
        Util.isEmpty(createCreateConflictIdSet) && Util.isEmpty(otherConflictIdSet)) {
      return false;
    }
    // Update/update runs first, so its warnings come first and its resolved attribute values are
    // recorded in the resolver during this call.
    int updateUpdateConflictNumber = processUpdateUpdateConflict(store1,  store2,  updateUpdateConflictIdSet);
    int updateDeleteConflictNumber = processUpdateDeleteConflict(store1,  store2,  updateDeleteConflictIdSet);
    int createCreateConflictNumber = processCreateCreateConflict(store1,  store2,  createCreateConflictIdSet);
    // Ids in otherConflictIdSet, such as last operations create and update, are counted here but
    // never printed or offered to the resolver.
    dataConflictCount = updateUpdateConflictNumber + updateDeleteConflictNumber + createCreateConflictNumber + Util.getSize(otherConflictIdSet);
    return dataConflictCount > 0;
  }

  /**
   * Only ids of store1 are checked; an id present in just one store is never a conflict because
   * getConflictType needs both lists.
   */
  private void findConflicts(TreeMap<String, List<StorableLogEntry>> store1, 
      TreeMap<String, List<StorableLogEntry>> store2, Set<String> updateUpdateConflictIdSet,
      Set<String> updateDeleteConflictIdSet,
      Set<String> createCreateConflictIdSet,
      Set<String> otherConflictIdSet) {
    // TreeMap.clone is shallow, so the loop walks a key set separate from store1's own map while
    // the lists stay shared.
    TreeMap<String, List<StorableLogEntry>> store1Clone = (TreeMap<String, List<StorableLogEntry>>) store1.clone();
    for (String id : store1Clone.keySet()) {
      String conflictType = getConflictType(store1, store2, id);
      if (NO_CONFLICT.equals(conflictType)) {
        continue;
      }
      if (UPDATE_UPDATE_CONFLICT_TYPE.equals(conflictType)) {
        updateUpdateConflictIdSet.add(id);
      } else if (UPDATE_DELETE_CONFLICT_TYPE.equals(conflictType) || DELETE_UPDATE_CONFLICT_TYPE.equals(conflictType)) {
        updateDeleteConflictIdSet.add(id);
      } else if (CREATE_CREATE_CONFLICT_TYPE.equals(conflictType)) {
        createCreateConflictIdSet.add(id);
      } else {
        otherConflictIdSet.add(id);
      }
    }
  }

  /**
   * A create/create id counts when the first entries carry different names, in which case the
   * resolver is not asked, or when no rule accepts it. Example: names "A" and "A" with a matching
   * rule add nothing; "A" and "B" add one.
   */
  private int processCreateCreateConflict(TreeMap<String, List<StorableLogEntry>> store1, TreeMap<String, List<StorableLogEntry>> store2, Set<String> createCreateConflictIdSet) {
    int nb = 0;
    for (String id : createCreateConflictIdSet) {
      // getConflictType already read index 0 of both lists, so Util.getFirst here works on
      // non-empty lists.
      String name1 = ((StorableLogEntry) Util.getFirst(store1.get(id))).getName();
      String name2 = ((StorableLogEntry) Util.getFirst(store2.get(id))).getName();
      if (!name1.equals(name2) || !resolver.canResolveCreateCreateConflict(id, name1)) {
        nb++;
        printCreateCreateConflict(id, name1, name2);
      }
      
    }
    
    return nb;
  }

  
  /**
   * The name comes from store1's first entry; each id that no rule accepts adds one and is
   * printed.
   */
  private int processUpdateDeleteConflict(TreeMap<String, List<StorableLogEntry>> store1, 
      TreeMap<String, List<StorableLogEntry>> store2, Set<String> updateDeleteConflictIdSet) {
    int nb = 0;
    for (String id : updateDeleteConflictIdSet) {
      String name = ((StorableLogEntry) Util.getFirst(store1.get(id))).getName();
      if (!resolver.canResolveUpdateDeleteConflict(id, name)) {
        nb++;
        printUpdateDeleteConflict(id, name);
      }
    }
    
    return nb;
  }

  /**
   * Returns a count of ids, not of attributes, whose update/update conflict stays unresolved.
   */
  private int processUpdateUpdateConflict(TreeMap<String, List<StorableLogEntry>> store1, 
      TreeMap<String, List<StorableLogEntry>> store2, Set<String> updateUpdateConflictIdSet) {
    int nb = 0;

    // Strict mode prints each id with no attribute, so the preparation file marks it as
    // unresolvable.
    if (strictUpdateConflicts) {
      for (String id : updateUpdateConflictIdSet) {
        String className = getClassName(store1, store2, id);
        printConflict(UPDATE_UPDATE_CONFLICT_TYPE, id, className, className, null, null, null);
      }
      return updateUpdateConflictIdSet.size(); // every update/update id is in conflict
    }

    for (String id : updateUpdateConflictIdSet) {
      List<StorableLogEntry> entryList1 = store1.get(id);
      List<StorableLogEntry> entryList2 = store2.get(id);
      // Attribute names are gathered from every entry of the list, not only the last, so an
      // attribute touched by any operation in a store takes part.
      Set<String> attSet1 = new HashSet<String>();
      Set<String> attSet2 = new HashSet<String>();
      if (entryList1 != null) {
        for (StorableLogEntry entry : entryList1) {
          attSet1.addAll(entry.getAttributes().keySet());
        }
        // mdate is dropped so a modification date changed in both stores never makes a conflict by
        // itself.
        attSet1.remove("mdate");
      }
      if (entryList2 != null) {
        for (StorableLogEntry entry : entryList2) {
          attSet2.addAll(entry.getAttributes().keySet());
        }
        attSet2.remove("mdate");
      }
      // Only attributes written in both stores can conflict. Example: store1 sets title and mdate,
      // store2 sets title and author; the intersection is {title}.
      Set<String> attSetInter = Util.interSet(attSet1, attSet2);

      if (Util.notEmpty(attSetInter)) {
        String className = getClassName(store1, store2, id);
        // An id adds at most one to nb however many of its attributes conflict.
        boolean hasConflict = checkAttributeConflicts(params, id, className, attSetInter, store1.get(id), store2.get(id));
        if (hasConflict) {
          nb++;
        }
      }
    }
    
    return nb;
  }
  
  /**
   * Returns true when some shared attribute ends with different values in the two stores and no
   * rule resolves it; each such attribute is printed on its own, while resolved ones are recorded
   * by the resolver.
   */
  private boolean checkAttributeConflicts(StoreMergeParameters parameters, String id, String className, 
      Set<String> attSet, List<StorableLogEntry> entryList1, List<StorableLogEntry> entryList2) {
    // For each attribute updated in both stores,
    // compare the last values
    // Check attributes in conflit (on the same id)
    boolean hasConflict = false;
    for (String attr : attSet) {
      String value1 = getAttributeValue(entryList1, attr);
      String value2 = getAttributeValue(entryList2, attr);
      // Equal final values need no resolution and print nothing.
      if (Util.isSameContent(value1, value2)) {
        continue;
      }
      if (!resolver.canResolveAttributeConflict(id, className, attr, value1, value2)) {
        hasConflict = true;
        printUpdateUpdateConflict(id, className, attr, value1, value2);
      }
    }
    return hasConflict;
  }

  /**
   * Returns the value from the last entry that sets the attribute, or "" when none does; a later
   * entry without it does not clear it. Example: values "a", absent, "b" give "b".
   */
  private String getAttributeValue(List<StorableLogEntry> entryList, String attr) {
    String result = "";

    for (StorableLogEntry entry : entryList) {
      String value = entry.getAttributes().get(attr);
      if (value == null) {
        continue;
      }
      result = value;
    }
    return result;
  }
  
  /**
   * Lists are read at index 0 without a size check, so they must be non-empty. Create/create is
   * decided from the first entries before the last ones are looked at, so it wins even if both ids
   * were later deleted. Example: last operations update and delete give "update/delete"; two
   * deletes give NO_CONFLICT.
   */
  private String getConflictType(TreeMap<String, List<StorableLogEntry>> store1, 
      TreeMap<String, List<StorableLogEntry>> store2, String id) {
    ArrayList<StorableLogEntry> entryList1 = (ArrayList<StorableLogEntry>) store1.get(id);
    ArrayList<StorableLogEntry> entryList2 = (ArrayList<StorableLogEntry>) store2.get(id);
    if (entryList1 == null || entryList2 == null) {
      return NO_CONFLICT;
    }
    StorableLogEntry firstEntry1 = entryList1.get(0);
    StorableLogEntry firstEntry2 = entryList2.get(0);
    if ("create".equals(firstEntry1.getOperation()) && "create".equals(firstEntry2.getOperation())) {
    	return CREATE_CREATE_CONFLICT_TYPE;
    }
    StorableLogEntry lastEntry1 = entryList1.get(entryList1.size() - 1);
    StorableLogEntry lastEntry2 = entryList2.get(entryList2.size() - 1);
    if ("delete".equals(lastEntry1.getOperation()) && "delete".equals(lastEntry2.getOperation())) {
      return NO_CONFLICT;
    }
    return lastEntry1.getOperation() + '/' + lastEntry2.getOperation();
  }
  
  /**
   * Takes the first entry's name from store1, then from store2, and "" when neither store has an
   * entry.
   */
  private String getClassName(TreeMap<String, List<StorableLogEntry>> store1, TreeMap<String, List<StorableLogEntry>> store2, String id) {
    StorableLogEntry entry = (StorableLogEntry) Util.getFirst(store1.get(id));
    if (entry == null) {
      entry = (StorableLogEntry) Util.getFirst(store2.get(id));
    }
    return entry == null ? "" : entry.getName();
  }
  
  private void printUpdateDeleteConflict(String id, String name) {
    printConflict(UPDATE_DELETE_CONFLICT_TYPE, id, name, name, null, null, null);
  }

  private void printUpdateUpdateConflict(String id, String className, String attr, String value1, String value2) {
    printConflict(UPDATE_UPDATE_CONFLICT_TYPE, id, className, className, attr, value1, value2);
  }
  
  private void printCreateCreateConflict(String id, String name1, String name2) {
    printConflict(CREATE_CREATE_CONFLICT_TYPE, id, name1, name2, null, null, null);
  }
  
  /**
   * Every call counts toward allConflictCount whether or not the file is written; the value block
   * and item details are added only when an attribute is given.
   */
  private void printConflict(String type, String id, String name1, String name2, String attribute, String value1, String value2) {
	allConflictCount++;  
    // The name is shown once when both match, otherwise as "name1 / name2".
    String message = "Conflict "  + type + " on data \"" + id + "\" (" + (name1.equals(name2) ? name1 : name1 + " / " + name2) + ")";
    if (attribute != null) {
      // Newlines become spaces so each value stays on its single "# Store n value" line; a null
      // value prints as bare null.
      String s1 = value1 == null ? "null" : '\"' + value1.replaceAll("\n", " ") + '\"';
      String s2 = value2 == null ? "null" : '\"' + value2.replaceAll("\n", " ") + '\"';
      message += " for attribute \"" + attribute + "\":" + LINE_SEPARATOR +
                 "# ============================================================" + LINE_SEPARATOR +
                 "# Store 1 value: " + s1 + LINE_SEPARATOR + 
                 "# ------------------------------------------------------------" + LINE_SEPARATOR +
                 "# Store 2 value: " + s2 + LINE_SEPARATOR +
                 getConflictDetails(type, id, name1, attribute, value1, value2) +
                 "# ============================================================" + LINE_SEPARATOR;
    }
    logger.warn(message);
    if (prepareConflictResolutionFile != null) {
      PrintWriter out = null;
      try {
        // Read before opening, because opening in append mode creates the file; a missing or empty
        // file gets the header.
        boolean isNew = (prepareConflictResolutionFile.length() == 0);
        // Appends in UTF-8; the file is opened and closed once per conflict.
        out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(prepareConflictResolutionFile, true), "UTF-8"));
        if (isNew) {
          out.println("# Available actions to resolve Update/Update conflicts on $id@attribute:");
          out.println("#    ignore: ignore the conflict on this attribute");
          out.println("#    store1: set value of store1");
          out.println("#    store2: set value of store2");
          out.println("#    prefer-not-empty: set the not empty value");
          out.println("#    merge: merge values of store1 and store2. Use only for Set or array with Set-like behavior");
          out.println("#    \"new value\": set the attribute value");
          out.println("#");
          out.println("# Available actions to resolve Update/Delete conflicts on $id@update-delete:");
          out.println("#    update: keep only operations from the store where the update has occurred");
          out.println("#    delete: keep only operations from the store where the delete has occurred");
          out.println("#    store1: keep only operations from store1 for this id");
          out.println("#    store2: keep only operations from store2 for this id");
          out.println("#");
          out.println("# Available actions to resolve Create/Create conflicts on $id@create-create:");
          out.println("# IMPORTANT: if this conflict occurs, it means that the stores have not a correct common prefix. You should fix them.");
          out.println("#    store1: keep only operations from store1 for this id");
          out.println("#    store2: keep only operations from store2 for this id");
        }
        out.println("");
        // Only the first message line gets "# " here; the lines of the attribute block already
        // start with "#", so the whole message stays comment text.
        out.println("# " + message);
        // The action line follows the header formats, e.g. "$doc1@title: store1"; a strict
        // update/update call has no attribute and falls to the last branch.
        if (UPDATE_UPDATE_CONFLICT_TYPE.equals(type) && attribute != null) {
          out.println("$" + id + "@" + attribute + ": store1");
        } else if (UPDATE_DELETE_CONFLICT_TYPE.equals(type) || DELETE_UPDATE_CONFLICT_TYPE.equals(type)) {
          out.println("$" + id + "@update-delete: update");
        } else if (CREATE_CREATE_CONFLICT_TYPE.equals(type)) {
          out.println("$" + id + "@create-create: store1");
        } else {
          // Other conflict types, and strict update/update ones, get no action line.
          out.println("# This conflict cannot be resolved");
        }
        out.println("");
      } catch (Exception e) {
        // File errors are logged and swallowed; the count and the warning are already done.
        logger.error("An exception occurred while preparing the conflict resolution file " + prepareConflictResolutionFile, e);
      } finally {
        IOUtil.closeQuietly(out);
      }
    }
  }
  
  /**
   * Item details are added only for update/update values that StoreMergeUtil sees as a map,
   * collection or array in either store, tested in that order; other values get "".
   */
  private String getConflictDetails(String type, String id, String name, String attribute, String value1, String value2) {
    if (!UPDATE_UPDATE_CONFLICT_TYPE.equals(type)) {
      return "";
    }
    
    if (StoreMergeUtil.isMapAttribute(value1, value2)) {
      return getConflictDetailsForCollectionOrMap(value1, value2);
    }
    
    if (StoreMergeUtil.isCollectionAttribute(value1, value2)) {
      return getConflictDetailsForCollectionOrMap(value1, value2);
    }
    
    if (StoreMergeUtil.isArrayAttribute(value1, value2)) {
      return getConflictDetailsForArray(value1, value2);
    }
    
    return "";
  }


  private String getConflictDetailsForCollectionOrMap(String value1, String value2) {
    return getConflictDetails(StoreMergeUtil.decodeCollectionOrMapItemSet(value1), 
                              StoreMergeUtil.decodeCollectionOrMapItemSet(value2));
  }

  /**
   * Elements go into sorted sets with nulls dropped, so order and repeats do not show in the
   * details.
   */
  private String getConflictDetailsForArray(String value1, String value2) {
    String[] array1 = StoreMergeUtil.decodeArray(value1);
    String[] array2 = StoreMergeUtil.decodeArray(value2);
    Set<String> set1 = new TreeSet<String>();
    if (array1 != null) {
      for (String elem : array1) {
        if (elem != null) {
          set1.add(elem);
        }
      }
    }
    Set<String> set2 = new TreeSet<String>();
    if (array2 != null) {
      for (String elem : array2) {
        if (elem != null) {
          set2.add(elem);
        }
      }
    }
    return getConflictDetails(set1, set2);
  }

  /**
   * Lists, for each store, the items not shared with the other. Example: {a, b} and {b, c} give
   * "Store 1 new items: a" and "Store 2 new items: c".
   */
  private String getConflictDetails(Set<String> set1, Set<String> set2) {
    Set<String> interSet   = Util.interSet(set1, set2);
    Set<String> newSet1    = Util.subSet(set1, interSet);
    Set<String> newSet2    = Util.subSet(set2, interSet);
    String      newString1 = Util.join(newSet1,", ");
    String      newString2 = Util.join(newSet2,", ");
    return "# ------------------------------------------------------------" + LINE_SEPARATOR +
           "# Conflict details:" + LINE_SEPARATOR +
           "#  Store 1 new items: " + newString1  + LINE_SEPARATOR +
           "#  Store 2 new items: " + newString2  + LINE_SEPARATOR;
  }

  /**
   * Meaningful only after detectConflicts; zero before the first call.
   */
  public int getDataConflictCount() {
    return dataConflictCount;
  }
  
  public int getAllConflictCount() {
	return allConflictCount;
  }
  
  /**
   * Returns null when no loaded rule accepts the id.
   */
  public List<StorableLogEntry> resolveUpdateDeleteConflict(String id, List<StorableLogEntry> list1, List<StorableLogEntry> list2) {
    return resolver.resolveUpdateDeleteConflict(id, list1, list2);
  }
  
  public List<StorableLogEntry> resolveCreateCreateConflict(String id, List<StorableLogEntry> list1, List<StorableLogEntry> list2) {
    return resolver.resolveCreateCreateConflict(id, list1, list2);
  }
  
  /**
   * Turns the values recorded during detectConflicts into update operations stamped with tag and
   * successive counters starting at counter.
   */
  public List<StorableLogEntry> getResolutionOpList(String tag, long counter) {
    return resolver.getResolutionOpList(tag, counter);
  }
}
