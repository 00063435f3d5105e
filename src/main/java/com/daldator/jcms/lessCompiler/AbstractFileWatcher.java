/*
 * Runs a background thread that watches a set of directories through one NIO WatchService and
 * hands each create, modify or delete event to the subclass hooks, together with the directory it
 * happened in. A subclass supplies the directories with setWatchingDirectories before the thread
 * starts, because run reads them only once, when it begins. The keys map links each WatchKey back
 * to its directory, so an event's relative file name can be resolved against that directory. The
 * loop ends in one of three ways: stopThread sets the flag and interrupts, every key becomes
 * invalid, or an exception escapes the loop and is logged as a warning.
 */
package com.daldator.jcms.lessCompiler;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Abstract Thread for watching directories
 */
public abstract class AbstractFileWatcher extends Thread {

  private static final Logger LOG = Logger.getLogger(AbstractFileWatcher.class);
  
  /**
   * Written by stopThread from another thread and read by the watcher loop, so it is atomic to
   * keep the change visible across threads.
   */
  private final AtomicBoolean stop = new AtomicBoolean(false);
  /**
   * Filled by register and read in run, both on the watcher thread; it gives the directory each
   * key belongs to.
   */
  private final Map<WatchKey, Path>keys = new HashMap<>();
  /**
   * Read once at the start of run; if null, no directory is registered and take() blocks until
   * stopThread interrupts it.
   */
  private Collection<Path> watchingDirectories;
  
  public AbstractFileWatcher() {
    super();
  }
  
  public boolean isStopped() {
    return stop.get();
  }
  
  public void stopThread() {
    // The flag must be set before the interrupt: the interrupt wakes take(), and the catch there
    // checks the flag to tell a requested stop from a stray interrupt.
    stop.set(true);
    this.interrupt();
  }
  
  protected void setWatchingDirectories(Collection<Path>watchingDirectories) {
    this.watchingDirectories = watchingDirectories;
  }
  
  protected abstract void doOnDelete(WatchEvent<Path> event, Path folderPath) ;
  
  protected abstract void doOnModify(WatchEvent<Path> event, Path folder);
  
  protected abstract void doOnCreate(WatchEvent<Path> event, Path folder);
  
  private void register(final Path dir, 
                        final WatchService service) throws IOException {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Registering: " + dir);
    }
    // Registering a directory that is already registered with the same service returns the same
    // key, so the put below simply overwrites the entry; the trace branch only reports whether the
    // entry is new or changed.
    WatchKey key = dir.register(service, StandardWatchEventKinds.ENTRY_CREATE, 
                                         StandardWatchEventKinds.ENTRY_MODIFY, 
                                         StandardWatchEventKinds.ENTRY_DELETE);
    if (LOG.isTraceEnabled()) {
      Path prev = keys.get(key);
      if (prev == null) {
        LOG.trace("register: " + dir);
      } else {
        if (!dir.equals(prev)) {
          LOG.trace("update: " + prev + " -> " + dir);
        }
      }
    }
    keys.put(key, dir);
    
  }
  
  @Override
  public void run() {
    // The try-with-resources block closes the service on every way out of run, including a break
    // or an exception.
    try (WatchService service = FileSystems.getDefault().newWatchService();) {
      if (watchingDirectories != null) {
        for (Path path : watchingDirectories) {
          register(path, service);
        }
      }
      while (!isStopped()) {
        WatchKey key;
        try {
          key = service.take();
        } catch (InterruptedException e) {
          if (isStopped()) {
            service.close();
            LOG.info("Watcher has been stopped");
          } else {
            LOG.warn("Watcher is interrupted: " + e, e);
          }
          break;
        }
        // A key with no known directory can't resolve the relative names in its events, so its
        // events are not dispatched.
        Path folderPath = keys.get(key);
        if (folderPath == null) {
          LOG.warn("WatchKey (" + key + ") not recognized!!");
          continue;
        }
        // Short pause before polling the events
        Thread.sleep(50);
        for (WatchEvent<?> watchEvent : key.pollEvents()) {
          WatchEvent.Kind<?> kind = watchEvent.kind();
          // Skip overflow events, which have no context
          if (kind == StandardWatchEventKinds.OVERFLOW) {
            continue;
          }
          // The filename is the
          // context of the event.
          @SuppressWarnings("unchecked")
          WatchEvent<Path> event = (WatchEvent<Path>)watchEvent;
          Path dir = folderPath.resolve(event.context());
          if (LOG.isTraceEnabled()) {
            LOG.trace(watchEvent.kind().name() + ": " + dir);
          }

          if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
            doOnCreate(event, folderPath);
          } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
            doOnModify(event, folderPath);
          } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
            doOnDelete(event, folderPath);
          }
        }
        // Resetting re-arms the key for further events; false means the directory can no longer be
        // watched, and once no key is left no event can arrive, so the loop ends.
        boolean valid = key.reset();
        if (!valid) {
          keys.remove(key);
          if (keys.isEmpty()) {
            break;
          }
        }
      }
    } catch (Throwable e) {
      // Any exception that escapes the loop ends the thread here, including an interrupt that
      // arrives during the 50 ms pause.
      LOG.warn("An error occurred while watching files: " + e, e);
    }
  }


}
