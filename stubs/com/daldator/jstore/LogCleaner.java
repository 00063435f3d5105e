/*
 * Replacement, written for this project, for the maker's object store library: rewrites the
 * store log without the entries that a CleanFilter lets go. A cleanable update is merged into the
 * next kept update of the same object (or written at the end); a cleanable delete removes every
 * entry of its object; a cleanable milestone is removed. The objects in memory do not change.
 */
package com.daldator.jstore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogCleaner implements StoreConstants {

  private final Store store;

  LogCleaner(Store store) {
    this.store = store;
  }

  /** Cleans the log; the former log is kept under backupName. */
  public void clean(String backupName, CleanFilter filter) throws IOException {
    final List<LogEntry> entries = new ArrayList<LogEntry>();
    try {
      store.readLog(new Store.EntryReader() {
        public void read(LogEntry entry) {
          entries.add(entry);
        }
      });
    } catch (LogException e) {
      throw new IOException(e.getMessage(), e);
    }

    // The filter sees every entry in log order.
    boolean[] cleanable = new boolean[entries.size()];
    Set<String> removedIdSet = new HashSet<String>();
    for (int i = 0; i < entries.size(); i++) {
      LogEntry entry = entries.get(i);
      if (entry instanceof StorableLogEntry) {
        StorableLogEntry e = (StorableLogEntry) entry;
        cleanable[i] = !e.isCreate() && filter.isCleanable(e, store.getEntryClass(e.getName()));
        if (cleanable[i] && e.isDelete()) {
          removedIdSet.add(e.getID());
        }
      } else {
        cleanable[i] = !TAG_SYNC.equals(entry.getName()) && filter.isCleanable((InnerLogEntry) entry);
      }
    }

    List<LogEntry> kept = new ArrayList<LogEntry>();
    Map<String, StorableLogEntry> mergeMap = new LinkedHashMap<String, StorableLogEntry>();
    for (int i = 0; i < entries.size(); i++) {
      LogEntry entry = entries.get(i);
      if (!(entry instanceof StorableLogEntry)) {
        if (!cleanable[i]) {
          kept.add(entry);
        }
        continue;
      }
      StorableLogEntry e = (StorableLogEntry) entry;
      String id = e.getID();
      if (removedIdSet.contains(id)) {
        continue;
      }
      StorableLogEntry merged = mergeMap.get(id);
      if (e.isUpdate() && cleanable[i]) {
        Map<String, String> attributes = new HashMap<String, String>();
        if (merged != null) {
          attributes.putAll(merged.getAttributes());
        }
        attributes.putAll(e.getAttributes());
        merged = new StorableLogEntry(e.getName(), attributes);
        merged.setOperation(OP_UPDATE);
        merged.setStamp(e.getStamp());
        mergeMap.put(id, merged);
        continue;
      }
      mergeMap.remove(id);
      if (merged != null && e.isUpdate()) {
        Map<String, String> attributes = new HashMap<String, String>(merged.getAttributes());
        attributes.putAll(e.getAttributes());
        StorableLogEntry update = new StorableLogEntry(e.getName(), attributes);
        update.setOperation(OP_UPDATE);
        update.setStamp(e.getStamp());
        e = update;
      } else if (merged != null && e.isCreate()) {
        kept.add(merged);
      }
      kept.add(e);
    }
    filter.cleanMergeMap(mergeMap);
    for (Object merged : mergeMap.values()) {
      if (merged instanceof LogEntry) {
        kept.add((LogEntry) merged);
      }
    }
    store.rewrite(kept, backupName);
    store.setMilestones(kept);
  }
}
