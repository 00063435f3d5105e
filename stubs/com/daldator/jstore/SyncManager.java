/*
 * Replacement, written for this project, for the maker's object store library: compares a store
 * log with another one from their greatest common stamp, the stamp of the last sync mark
 * (<JSTORE:SYNC stamp="..."/>) or the one it is given. The entries after that stamp are the
 * divergent suffix of the log.
 */
package com.daldator.jstore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

public class SyncManager implements StoreConstants {

  private final Store store;
  private InnerLogEntry lastSync;
  private Stamp lastSyncStamp;
  private TreeMap<String, List<StorableLogEntry>> dataMap;

  SyncManager(Store store) {
    this.store = store;
  }

  public Store getStore() {
    return store;
  }

  void setLastSync(InnerLogEntry entry) {
    lastSync = entry;
  }

  /** The last sync mark read when the store loaded, null if there is none. */
  public InnerLogEntry getLastSync() {
    return lastSync;
  }

  /** The date of the last sync mark, null if there is none. */
  public Date getLastSyncDate() {
    try {
      return lastSync == null ? null : new Date(Long.parseLong(lastSync.getAttributes().get("date")));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** Uses the given stamp instead of the one of the last sync mark. */
  public synchronized void setLastSyncStamp(Stamp stamp) {
    lastSyncStamp = stamp;
    dataMap = null;
  }

  public Stamp getGreatestCommonStamp() {
    if (lastSyncStamp != null) {
      return lastSyncStamp;
    }
    return lastSync != null ? lastSync.getStamp() : null;
  }

  public boolean isAvailable() {
    return getGreatestCommonStamp() != null;
  }

  private boolean isDivergent(LogEntry entry, Stamp gcs) {
    return entry instanceof StorableLogEntry && (gcs == null || entry.getStamp() != null && entry.getStamp().compareTo(gcs) > 0);
  }

  /** The entries of the divergent suffix, by object id, in log order. */
  public synchronized TreeMap<String, List<StorableLogEntry>> getDataMap() throws LogException {
    if (dataMap == null) {
      final Stamp gcs = getGreatestCommonStamp();
      final TreeMap<String, List<StorableLogEntry>> map = new TreeMap<String, List<StorableLogEntry>>();
      store.readLog(new Store.EntryReader() {
        public void read(LogEntry entry) {
          if (isDivergent(entry, gcs) && ((StorableLogEntry) entry).getID() != null) {
            String id = ((StorableLogEntry) entry).getID();
            List<StorableLogEntry> list = map.get(id);
            if (list == null) {
              list = new ArrayList<StorableLogEntry>();
              map.put(id, list);
            }
            list.add((StorableLogEntry) entry);
          }
        }
      });
      dataMap = map;
    }
    return dataMap;
  }

  /** Rewrites the log with the given entries in place of its divergent suffix. */
  public synchronized void replaceDivergentSuffix(TreeSet<StorableLogEntry> suffix) throws IOException {
    final Stamp gcs = getGreatestCommonStamp();
    final List<LogEntry> kept = new ArrayList<LogEntry>();
    final int[] replaced = new int[1];
    try {
      store.readLog(new Store.EntryReader() {
        public void read(LogEntry entry) {
          if (isDivergent(entry, gcs)) {
            replaced[0]++;
          } else {
            kept.add(entry);
          }
        }
      });
    } catch (LogException e) {
      throw new IOException(e.getMessage(), e);
    }
    int limit = store.getReplaceSuffixLimit();
    if (limit > 0 && replaced[0] > limit) {
      throw new IOException("The divergent suffix has " + replaced[0] + " entries, more than the limit of " + limit);
    }
    kept.addAll(suffix);
    store.rewrite(kept, null);
    dataMap = null;
  }
}
