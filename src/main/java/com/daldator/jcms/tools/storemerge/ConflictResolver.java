/*
 * Loads conflict resolution rules from up to two files and answers, one rule at a time, whether a
 * given conflict can be resolved. Rules are tried in load order and the first match wins, so rules
 * from the resolution file come before those from the rule file. Attribute resolutions are
 * recorded per id while ConflictManager detects conflicts, and getResolutionOpList later turns
 * them into update operations.
 */
package com.daldator.jcms.tools.storemerge;

import com.daldator.io.IOUtil;
import com.daldator.jcms.tools.storemerge.rule.ConflictResolutionRule;
import com.daldator.jstore.Stamp;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ConflictResolver {
  /**
   * Holds the class name inside each id's value map; removed before the map becomes an operation's
   * attributes.
   */
  private static final String CLASS_NAME_ATTRIBUTE = "__className__";

  public static final Logger logger = Logger.getLogger(ConflictResolver.class);

  public static void initLogger() {
    logger.setLevel(Level.INFO);
  }

  private List<ConflictResolutionRule> ruleList = new ArrayList<ConflictResolutionRule>();
  /**
   * Maps id to its class name, "id" and each resolved attribute value; filled only by
   * addResolution.
   */
  private Map<String, Map<String, String>> resolvedValueMap = new HashMap<String, Map<String,String>>();
  
  public ConflictResolver(StoreMergeParameters params) {
    logger.info("Load conflict resolution rules...");
    // Load order sets precedence, since the first matching rule wins.
    loadRules(params.resolutionFile);
    loadRules(params.ruleFile);
  }
  
  /**
   * Besides answering, a match records the first matching rule's resolved value for later
   * operations.
   */
  public boolean canResolveAttributeConflict(String id, String className, String attribute, String value1, String value2) {
    for (ConflictResolutionRule rule : ruleList) {
      if (rule.canResolveAttributeConflict(id, className, attribute, value1, value2)) {
        addResolution(rule, id, className, attribute, value1, value2);
        return true;
      }
    }
    return false;
  }
  
  /**
   * Only answers; the entries to keep are chosen later by resolveCreateCreateConflict with the
   * same first matching rule.
   */
  public boolean canResolveCreateCreateConflict(String id, String name) {
    for (ConflictResolutionRule rule : ruleList) {
      if (rule.canResolveCreateCreateConflict(id, name)) {
        return true;
      }
    }
    return false;
  }
  
  public boolean canResolveUpdateDeleteConflict(String id, String name) {
    for (ConflictResolutionRule rule : ruleList) {
      if (rule.canResolveUpdateDeleteConflict(id, name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Repeats the rule search with the name of list1's first entry, so list1 must be non-empty;
   * returns null when no rule matches.
   */
  public List<StorableLogEntry> resolveUpdateDeleteConflict(String id, List<StorableLogEntry> list1, List<StorableLogEntry> list2) {
    String name = list1.get(0).getName();
    for (ConflictResolutionRule rule : ruleList) {
      if (rule.canResolveUpdateDeleteConflict(id, name)) {
        return rule.resolveUpdateDeleteConflict(list1, list2);
      }
    }
    return null;
  }
  
  public List<StorableLogEntry> resolveCreateCreateConflict(String id, List<StorableLogEntry> list1, List<StorableLogEntry> list2) {
    String name = list1.get(0).getName();
    for (ConflictResolutionRule rule : ruleList) {
      if (rule.canResolveCreateCreateConflict(id, name)) {
        return rule.resolveCreateCreateConflict(list1, list2);
      }
    }
    return null;
  }
  

  /**
   * A null resolved value records nothing and logs "No update."; otherwise the value is stored
   * under the id and attribute, and a later resolution of the same attribute overwrites it. Logged
   * values are cut to 30 characters.
   */
  private void addResolution(ConflictResolutionRule rule, String id, String className, String attribute, String value1, String value2) {
    String value = rule.getResolvedAttributeValue(id, className, attribute, value1, value2);
    String action = "No update.";
    if (value != null) {
      action = "Resolved value: \"" + Util.truncate(value, 30, "...") + '\"'; 
      Map<String, String> valueMap = resolvedValueMap.get(id);
      if (valueMap == null) {
        valueMap = new HashMap<String, String>();
        // Class name and id are stored only once, when the id's map is created.
        valueMap.put(CLASS_NAME_ATTRIBUTE, className);
        valueMap.put("id", id);
        resolvedValueMap.put(id, valueMap);
      }
      valueMap.put(attribute, value);
    }
    String s1 = value1 == null ? "null" : '\"' + Util.truncate(value1, 30, "...") + '\"';
    String s2 = value2 == null ? "null" : '\"' + Util.truncate(value2, 30, "...") + '\"';
    logger.info("Resolve conflict update/update on data \"" + id + "\" (" + className + ") for attribute \"" + attribute + "\": " + s1 + " / " + s2 + " with rule \"" + rule
                + "\". " + action);
  }
  
  /**
   * Load the conflict resolution rule file
   * @param fileName the conflict resolution file path
   */
  private void loadRules(String fileName) {
    // An empty name or a missing file just adds no rules.
    if (Util.isEmpty(fileName)) {
      return;
    }
    File file = new File(fileName);
    if (!file.exists()) {
      logger.info("Conflict resolution rule file \"" + file + "\" does not exists");
      return;
    }
    logger.info("Load conflict resolution rule file " + file);    
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
      String line;
      int lineNumber = 1;
      line = reader.readLine();
      while (line != null) {
        // Blank lines and lines starting with '#' are skipped, which lets a prepared resolution
        // file be read back with its header.
        if (!Util.isEmpty(line) && !line.startsWith("#")) {
          int sepIndex = line.indexOf(':');
          // The line is split at its first colon, which must follow at least one character; lines
          // without one are ignored without a log. Example: "$doc1@title: store1" gives type
          // "$doc1@title" and rule "store1".
          if (sepIndex >= 1) {
            String ruleType = line.substring(0, sepIndex).trim();
            String ruleString = line.substring(sepIndex+1).trim();
            ConflictResolutionRule rule = ConflictResolutionRule.buildRule(ruleString, ruleType);
            if (rule == null) {
              logger.error("Bad rule at line " + lineNumber + ": " + line);
            } else {
              ruleList.add(rule);
              logger.debug("Add rule \"" + rule + "\"");
            }
          } 
        }
        line = reader.readLine();
        lineNumber++;
      }
    } catch (Exception e) {
      // A read failure is logged at info level and rules added before it are kept.
      logger.info("An exception occurred while loading the conflict resolution rule file: ", e);
    } finally {
      IOUtil.closeQuietly(reader);
    }
  }

  /**
   * Ids come in HashMap order and each takes the next counter. Example: counter 10 and two ids
   * give stamps (tag, 10) and (tag, 11). Removing the class name leaves "id" and the resolved
   * attributes as the operation's values.
   */
  public List<StorableLogEntry> getResolutionOpList(String tag, long counter) {
    List<StorableLogEntry> opList = new ArrayList<StorableLogEntry>();
    
    for (Map.Entry<String, Map<String, String>> entry : resolvedValueMap.entrySet()) {
      Map<String, String> valueMap = entry.getValue();
      String className = valueMap.remove(CLASS_NAME_ATTRIBUTE);
      StorableLogEntry op = new StorableLogEntry(className, valueMap);
      op.setOperation("update");
      op.setStamp(new Stamp(tag, counter++));
      opList.add(op);
    }
    
    return opList;
  }

}
