/*
 * Replacement, written for this project, for the maker's object store library: the replica of
 * the store in a group of servers that copy each other's operations. This is a plain stand-in:
 * the replica is the only one of its group; it has no leader and no other replica, it is never
 * joined, contacts no other server and answers the messages of other servers that replication is
 * not available (status 1503). Its progress is the one of its own store.
 */
package com.daldator.jstore.jsync;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import com.daldator.jstore.Stamp;
import com.daldator.jstore.StampTable;
import com.daldator.jstore.Store;

public class JSyncReplica implements JSyncConstants {

  private static final Logger logger = Logger.getLogger(JSyncReplica.class);

  private final Store store;
  private final boolean canBeJoined;
  private final File logDir;
  private String url;
  private String leaderUrl;
  private boolean syncFiles;
  private boolean autoUpdate;
  private int maxOpPerUpdate;
  private final List<JSyncListener> listenerList = new CopyOnWriteArrayList<JSyncListener>();

  private JSyncReplica(Store store, String url, boolean syncFiles, boolean canBeJoined, boolean autoUpdate, File logDir,
      String leaderUrl) {
    this.store = store;
    this.url = url;
    this.syncFiles = syncFiles;
    this.canBeJoined = canBeJoined;
    this.autoUpdate = autoUpdate;
    this.logDir = logDir;
    this.leaderUrl = leaderUrl;
  }

  /**
   * The replica of the store. The upload and download folders, the download interval, the shared
   * secret and whether a leader may join are not used by this stand-in.
   */
  public static JSyncReplica getInstance(Store store, String url, boolean syncFiles, boolean canBeJoined,
      boolean canLeaderJoin, boolean autoUpdate, File logDir, File uploadDir, File downloadDir, long downloadInterval,
      String leaderUrl, String sharedSecret) {
    return new JSyncReplica(store, url, syncFiles, canBeJoined, autoUpdate, logDir, leaderUrl);
  }

  public String getUrid() {
    return store.getUrid();
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setLeaderUrl(String leaderUrl) {
    this.leaderUrl = leaderUrl;
  }

  public boolean getSyncFiles() {
    return syncFiles;
  }

  public void setSyncFiles(boolean syncFiles) {
    this.syncFiles = syncFiles;
  }

  public void setAutoUpdate(boolean autoUpdate) {
    this.autoUpdate = autoUpdate;
  }

  public void setMaxOpPerUpdate(int maxOpPerUpdate) {
    this.maxOpPerUpdate = maxOpPerUpdate;
  }

  public boolean isCanBeJoined() {
    return canBeJoined;
  }

  public void addListener(JSyncListener listener) {
    listenerList.add(listener);
  }

  public void removeListener(JSyncListener listener) {
    listenerList.remove(listener);
  }

  private void fire(JSyncEvent event) {
    for (JSyncListener listener : listenerList) {
      try {
        listener.handleJSyncEvent(event);
      } catch (RuntimeException e) {
        logger.warn("JSync listener " + listener.getClass().getName() + " failed", e);
      }
    }
  }

  // ------------------------------------------------------------------
  // The group: this replica only
  // ------------------------------------------------------------------

  public ReplicaInfo getLeader() {
    return null;
  }

  public Map<String, ReplicaInfo> getReplicaMap() {
    return Collections.emptyMap();
  }

  public boolean isLeader() {
    return false;
  }

  public boolean isSubLeader() {
    return false;
  }

  public boolean isJoined() {
    return false;
  }

  public String getStatus() {
    return "alone";
  }

  public boolean needForUpdate() {
    return false;
  }

  public Stamp getProgressStamp() {
    return store.getStamp();
  }

  public StampTable getProgressTable() {
    return store.getProgressTable();
  }

  // ------------------------------------------------------------------
  // Actions towards other servers: not available
  // ------------------------------------------------------------------

  /** Joining the leader needs another server: the join fails and the listeners are told. */
  public int join() {
    int sc = leaderUrl == null || leaderUrl.length() == 0 ? SC_BAD_REQUEST : SC_UNAVAILABLE;
    logger.warn("JSync join of " + leaderUrl + ": " + JSyncUtil.getStatusPhrase(sc));
    fire(new JoinJSyncEvent(JSyncEvent.OUT, null, leaderUrl, sc));
    return sc;
  }

  public int disjoin() {
    return SC_BAD_REQUEST;
  }

  public int update() {
    return leaderUrl == null || leaderUrl.length() == 0 ? SC_NOT_FOUND : SC_UNAVAILABLE;
  }

  public int updateLeader() {
    return update();
  }

  /** A group of one replica is always up to date. */
  public int updateGroup() {
    return SC_OK;
  }

  public int removeReplica(String urid) {
    return SC_NOT_FOUND;
  }

  public void suggestJoin(String replicaUrl) {
    logger.info("JSync: no join is suggested to " + replicaUrl + ", replication is not available");
  }

  public void globalSuggestJoin(JSyncPreviousReplicaManager manager) {
    logger.info("JSync: no join is suggested, replication is not available");
  }

  /** Answers a message of another replica that replication is not available. */
  public void processMessage(OutputStream out, Message message) throws IOException {
    fire(new JSyncEvent(JSyncEvent.IN, message.getAction(), message.getAttribute("urid"), message.getAttribute("url"),
        SC_UNAVAILABLE));
    JSyncUtil.writeAck(out, getUrid(), SC_UNAVAILABLE, getProgressTable());
  }

  public void close() {
    listenerList.clear();
  }

  // ------------------------------------------------------------------
  // Replication log
  // ------------------------------------------------------------------

  public Log getLogger() {
    return new Log();
  }

  /** The files of the replication log folder. */
  public class Log {

    /** The log files modified between the two dates. */
    public List<File> getLogFileList(Date from, Date to) {
      List<File> list = new ArrayList<File>();
      File[] files = logDir == null ? null : logDir.listFiles();
      if (files != null) {
        for (File f : files) {
          if (f.isFile() && f.lastModified() >= from.getTime() && f.lastModified() <= to.getTime()) {
            list.add(f);
          }
        }
      }
      Collections.sort(list);
      return list;
    }
  }
}
