/*
 * Creates and prunes on-disk copies of the search indexes in a snapshots folder under the channel
 * data path. One shared instance runs at most one snapshot at a time. createSnapshot names a
 * directory after the current minute, submits a task to a single-thread executor, and keeps the
 * directory and its future in snapshotInProgress until the task's finally block clears it under
 * the instance lock. The task has each Lucene engine write into that directory, writes a COMPLETE
 * properties file, then prunes older completed snapshots.
 */
package com.daldator.jcms.search;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.QueryManager;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.log4j.Logger;

/**
 * Manages (create, remove) data index snapshots
 */
public class IndexSnapshotManager {

  private static Logger LOG = Logger.getLogger(IndexSnapshotManager.class);

  private final static Channel CHANNEL = Channel.getChannel();

  /**
   * Snapshot directories are stored in a a
   * sub-directory of data path
   */
  public final static String SNAPSHOTS_DIRNAME = "lucene-snapshots";

  /**
   * File that marks a snapshot completed
   */
  public final static String SNAPSHOT_COMPLETE_FILENAME = "COMPLETE";

  /**
   * File that marks a snapshot should be kept always
   */
  public final static String SNAPSHOT_DO_NOT_DELETE_FILENAME = "DO_NOT_DELETE";

  private static final IndexSnapshotManager SINGLETON = new IndexSnapshotManager();

  /**
   * One worker thread, so even queued snapshot tasks never write concurrently.
   */
  final ExecutorService snapshotExecutorService = Executors.newSingleThreadExecutor();

  /**
   * Resolved once, when the singleton is built, from the channel data path.
   */
  final File snapshotsDir = new File(CHANNEL.getDataPath(SNAPSHOTS_DIRNAME));

  /**
   * Callers can block on success: true once the COMPLETE file is written, false when an
   * IOException stopped the run.
   */
  public static class UpcomingSnapshotInfo {
    public final File     directory;
    public final Future<Boolean> success;

    UpcomingSnapshotInfo(File directory, Future<Boolean> success) {
      this.directory = directory;
      this.success   = success;
    }
  }

  /**
   * <code>null</code> when no snapshot is in progress
   */
  UpcomingSnapshotInfo snapshotInProgress = null;

  private void initProperties() {
    // noop
  }

  /**
   * initProperties is a no-op, re-run on every channel property change.
   */
  private IndexSnapshotManager() {
    initProperties();
    CHANNEL.addPropertiesListener(new JPropertiesListener() {
      @Override
      public void propertiesChange(JProperties properties) {
        initProperties();
      }
    });
  }

  public static IndexSnapshotManager getInstance() {
    return SINGLETON;
  }

  /**
   * @return last available snapshot directory; <code>null</code> when no
   *         snapshot exists
   */
  public File getLastCompletedSnapshotDirectory() {
    // Completed directories are sorted by name, and the zero-padded, year-first timestamp makes
    // name order chronological, so the last entry is the newest.
    return Util.getLast(getCompletedSnapshotsDir());
  }

  /**
   * @return <code>true</code> when file points to a valid and completed
   *         snapshot
   */
  public boolean isSnapshotComplete(File file) {
    // A directory still being written, or a failed one kept for analysis, has no COMPLETE file and
    // is never treated as a snapshot.
    return file != null
        && file.isDirectory()
        && new File(file, SNAPSHOT_COMPLETE_FILENAME).exists();
  }

  /**
   * Trigger a snapshot
   *
   * @return upcoming snapshot information; returns current snapshot info if
   *         already in progress
   */
  public synchronized UpcomingSnapshotInfo createSnapshot() {

    // Concurrent callers get the same info object and thus share one future; the check and the
    // later assignment both run under the instance lock.
    if (snapshotInProgress != null) {
      // already in progress;
      return snapshotInProgress;
    }

    final LocalDateTime now        = LocalDateTime.now();
    // Minute resolution: a run at 14:05 gets a name ending in "-1405".
    final String        dirname    = "snapshot-" + now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmm"));
    final File          dir        = new File(snapshotsDir, dirname);
    final Callable<Boolean> task   = () -> {

        try {
          LOG.info("Index snapshots started " + dir);

          final JProperties snapshotProperties = new JProperties();
          snapshotProperties.put("snapshot-started-on", now.toString());
          // Snapshot CategorySearchEngine
          createLuceneDataSearchEngineSnapshots(QueryManager.getInstance().getCategorySearchEngine()    , dir, snapshotProperties, "category"  );
          createLuceneDataSearchEngineSnapshots(QueryManager.getInstance().getPublicationSearchEngine() , dir, snapshotProperties, "publication");
          // Engines that are not LuceneDataSearchEngine instances are skipped without adding
          // properties.
          createLuceneDataSearchEngineSnapshots(CHANNEL.getMemberSearchEngine()    , dir, snapshotProperties, "member"    );

          snapshotProperties.put("snapshot-completed-on", LocalDateTime.now().toString());
          // The marker is written only after every engine snapshot returned, so a partial
          // directory never counts as complete.
          snapshotProperties.updateAndSave(new File(dir, SNAPSHOT_COMPLETE_FILENAME));

          LOG.info("Index snapshots completed");
          // Pruning runs after the marker exists, so the new snapshot is the last completed one
          // and is kept.
          deleteOldSnapshots();
          return true;

        } catch (IOException ioe) {
          LOG.warn("Index snapshots could not be completed", ioe);
          // Only IOException reaches here; at TRACE level the failed directory stays on disk,
          // otherwise it is deleted.
          if (LOG.isTraceEnabled()) {
            LOG.trace("FAILED snapshot directory was kept on filesystem for analysis : " + dir);
          } else {
            LOG.info("Deleting directory " + dir + ". Enable TRACE log level to keep directory data on failure.");
            IOUtil.deepDelete(dir);
          }

          return false;
        } finally {
          synchronized (IndexSnapshotManager.this) {
            snapshotInProgress = null;
          }
        }
      };
    Future<Boolean> future = snapshotExecutorService.submit(task);

    snapshotInProgress = new UpcomingSnapshotInfo(dir, future);
    return snapshotInProgress;
  }

  /**
   * The name prefixes the property keys, e.g. "category-start-time" and "category-end-time".
   */
  private void createLuceneDataSearchEngineSnapshots(Object engine, File directory, JProperties snapshotProperties, String name) throws IOException {
    if (!(engine instanceof LuceneDataSearchEngine)) {
      return;
    }
    snapshotProperties.put(name + "-start-time", LocalDateTime.now().toString());
    ((LuceneDataSearchEngine) engine).createSnapshot(directory);
    snapshotProperties.put(name + "-end-time"  , LocalDateTime.now().toString());
  }

  /**
   * Delete old snapshot directories. This method keeps the last completed
   * snapshot and the ones marked with DO_NOT_DELETE, and deletes the others.
   */
  void deleteOldSnapshots() {

    // Only directories with a COMPLETE file are candidates, so unfinished or failed ones are never
    // removed here.
    final LinkedList<File> dirs = getCompletedSnapshotsDir();

    // Sorted by name, so removing the last element spares the newest completed snapshot.
    if (!dirs.isEmpty()) {
      // 1. keep last snapshot
      dirs.removeLast();
    }

    // 2. remove other snapshots not marked with DO_NOT_DELETE

    dirs.stream()
        .filter(f -> !new File(f, SNAPSHOT_DO_NOT_DELETE_FILENAME).exists())
        .forEach(f -> {
          LOG.info("Deleting old snapshot " + f);
          IOUtil.deepDelete(f);
        });
  }

  private LinkedList<File> getCompletedSnapshotsDir() {
    // No snapshots folder yet means no snapshots: an empty list, not an error.
    if (!snapshotsDir.exists()) {
      return new LinkedList<>();
    }
    return Arrays.stream(snapshotsDir.listFiles())
                 .filter(this::isSnapshotComplete)
                 .sorted(new NameFileComparator())
                 .collect(Collectors.toCollection(LinkedList::new));
  }
}
