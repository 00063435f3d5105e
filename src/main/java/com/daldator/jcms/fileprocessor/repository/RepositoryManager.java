package com.daldator.jcms.fileprocessor.repository;

import com.daldator.jcms.Channel;
import com.daldator.jcms.fileprocessor.FileProcessorAlarmListener;
import com.daldator.jcms.fileprocessor.FileProcessorPostponedAlarmListener;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;
import com.daldator.jdring.AlarmManager;
import com.daldator.jdring.PastDateException;
import com.daldator.util.Util;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class manages the repositories connected to this instance of daldator. Repositories can be
 * connected, disconnected and launched (see {@link #launchRepository(String)} and
 * {@link #stopRepository(String)}).<BR>
 * Methods for managing {@link Repository} instances are thread-safe. For now, it is not possible to
 * modify an existing repository; administrators must remove the old instance (by
 * {@link #removeRepository(String)}) and replace it with new one (by {@link #addRepository(Repository)}.
 * 
 */
public class RepositoryManager {
  public static final String REVISION = "$Revision: 101220 $";
  
  /**
   * Id for the default {@link Repository} in JCMS : for files added to a jcms Upload
   */
  public static final String JCMS_UPLOAD_REPOSITORY = "JCMSUpload";
  
  /**
   * Local Logger
   */
  private static Logger logger = Logger.getLogger(RepositoryManager.class);
  
  /**
   * Used channel for this application
   */
  private static Channel channel = Channel.getChannel();
  
  /**
   * Created eagerly at class load. The constructor is private, so this is the only instance.
   */
  private static RepositoryManager instance = new RepositoryManager();
  
  /**
   * Get the singleton instance
   * 
   * @return RepositoryManager, the singleton
   */
  public static RepositoryManager getInstance() {
    return instance;
  }
  
  /*************************************************************************************************
   * Managed repositories
   */
  
  private Map<String, Repository> repositories;
  
  /*************************************************************************************************
   * Scheduling contexts
   */

  /**
   * Message used for scheduling the directory scan processes
   */
  private static final String SCAN_CTX_MSG = "DirectoryScan";

  /**
   * Keyed by repository id. A repository counts as launched only when its entries in this map and
   * in the postponed map are both launched.
   */
  private Map<String, RepositorySchedulingContext> repositoriesScanSchedulingContexts;

  /**
   * Message used for scheduling the postponed items check processes
   */
  private static final String POSTPONED_CTX_MSG = "PostponedItemCheck";

  private Map<String, RepositorySchedulingContext> repositoriesPostponedSchedulingContexts;

  /*************************************************************************************************
   * Constructor
   */
  private RepositoryManager() {
    repositories = new HashMap<String, Repository>();
    repositoriesScanSchedulingContexts = new HashMap<String, RepositoryManager.RepositorySchedulingContext>();
    repositoriesPostponedSchedulingContexts = new HashMap<String, RepositoryManager.RepositorySchedulingContext>();
  }
  
  /*************************************************************************************************
   * Inner class for scheduling contexts
   */
  private class RepositorySchedulingContext {

    AlarmEntry alarmEntry;
    
    AlarmManager alarmManager;
    
    AlarmListener alarmListener;
    
    /**
     * Set only after the alarm entry is added, or after no schedule is chosen. A context is put in
     * the map only on a successful launch.
     */
    boolean launched = false;

    RepositorySchedulingContext() {
    }
  }
  
  /*************************************************************************************************
   * Public methods for managing the repositories
   */
  
  /**
   * Add a repository configuration to jcms
   * 
   * @param r, the repository to add
   * @return true if added successfully, false if failed
   */
  public synchronized boolean addRepository(Repository r) {
    // Duplicate ids are rejected rather than replaced. Callers must remove the old repository
    // first.
    if (r == null || !r.validate()) {
      return false;
    }
    
    Repository rp = getRepository(r.getId());
    if (rp != null) {
      return false;
    }
    repositories.put(r.getId(), r);
    return true;
  }
  
  /**
   * Remove the {@link Repository} identified by the given id
   * 
   * @param id of the {@link Repository} to remove
   * @return the removed {@link Repository} (which was associated with given id)
   */
  public synchronized Repository removeRepository(String id) {
    Repository rp = this.getRepository(id);
    if (rp == null) {
      return null;
    }

    // Stop file scan alarms for this repository
    stopRepository(id);
    
    // Clear scheduling contexts
    repositoriesScanSchedulingContexts.remove(id);
    // Contexts are dropped after stopping, so a later launch under the same id starts with new
    // contexts and looks up the alarm manager again.
    repositoriesPostponedSchedulingContexts.remove(id);
    
    repositories.remove(id);
    return rp;
  }
  
  /**
   * Get the {@link Repository} identified by given id
   * 
   * @param id of the {@link Repository} to get
   * @return the {@link Repository} identified by given id
   */
  public Repository getRepository(String id) {
    return repositories.get(id);
  }
  
  /**
   * @return All the managed repositories by this manager
   */
  public synchronized Collection<Repository> getRepositories() {
    // Return a copy of the repositories
    return new HashSet<Repository>(repositories.values());
  }

  /*************************************************************************************************
   * Public methods for launching and stopping processes on repositories
   */
  
  /**
   * Tells whether a repository has been launched or not
   * 
   * @param repositoryId id of the repository
   * @return true if the repository has been launched, else false
   */
  public synchronized boolean isLaunched(String repositoryId) {
    RepositorySchedulingContext scanContext = repositoriesScanSchedulingContexts.get(repositoryId);
    RepositorySchedulingContext postponedContext = repositoriesPostponedSchedulingContexts.get(repositoryId);
    return scanContext != null && scanContext.launched && postponedContext != null && postponedContext.launched;
  }

  /**
   * Launches processes (check directory scan and postponed items if needed) for a repository
   * 
   * @param repositoryId id of repository
   * @return true if it has been launched, else false
   */
  public synchronized boolean launchRepository(String repositoryId) {
    
    Repository r = this.getRepository(repositoryId);
    if (r == null) {
      logger.warn("No repository bound to id '" + repositoryId + "'");
      return false;
    }
    
    //Launch Repository Scan
    boolean hasBeenLaunched = launchRepository(r, SCAN_CTX_MSG, repositoriesScanSchedulingContexts, r.getAlarmManagerName(),
        r.getScheduleCron(), r.getSchedulePeriod());
    
    //Launch PostponedItems Process 
    boolean postponedLaunched = launchRepository(r, POSTPONED_CTX_MSG, repositoriesPostponedSchedulingContexts, 
        r.getPostponedAlarmManagerName(), r.getPostponedScheduleCron(), r.getPostponedSchedulePeriod());
    
    // Both launches are always attempted. If only one succeeds the result is false, and a second
    // call then warns about the one already running and still returns false.
    return hasBeenLaunched && postponedLaunched;
  }

  /**
   * Shared by scan and postponed scheduling. logMessage also chooses the listener type and the
   * default alarm manager name.
   */
  private synchronized boolean launchRepository(Repository r, String logMessage, Map<String, RepositorySchedulingContext> contexts,
      String alarmManagerName, String scheduleCron, int schedulePeriod) {
    String id = r.getId();

    // Check is the repository has already been launched
    RepositorySchedulingContext context = contexts.get(id);
    // A stopped context is reused, so it keeps the alarm manager it had before.
    if(context != null) {
      if (context.launched) {
        logger.warn("Repository " + logMessage + " scheduling tasks already launched + '" + id + "'");
        return false;
      }
    } else {
      context = new RepositorySchedulingContext();
    }

    // Create alarmEntry and add it to the alarm manager
    try {
      if(context.alarmManager == null) {
        // Default name example: "FileProcessing-JCMSUpload-DirectoryScan".
        alarmManagerName = (alarmManagerName != null) ? alarmManagerName : "FileProcessing-" + r.getId()
            + "-" + logMessage;
        context.alarmManager = channel.getAlarmManager(alarmManagerName);
      }
      try {
        // Any message other than POSTPONED_CTX_MSG gets the scan listener. A new listener replaces
        // the previous one on every launch.
        if(POSTPONED_CTX_MSG.equals(logMessage)) {
          context.alarmListener = new FileProcessorPostponedAlarmListener(r);
        } else {
          context.alarmListener = new FileProcessorAlarmListener(r);
        }
      } catch (IOException ioException) {
        logger.warn("[" + id + "] " + logMessage + " Instanciating repository IOException while instanciating AlarmListener Stops launching", ioException);
        return false;
      }
      
      // A cron expression takes precedence over the period. A period of 0 or less counts as no
      // schedule.
      if (Util.notEmpty(scheduleCron)) {
        logger.debug("[" + id + "] " + logMessage + " Scheduling cron : " + scheduleCron);
        context.alarmEntry = new AlarmEntry(scheduleCron, context.alarmListener);
      } else if (schedulePeriod > 0) {
        logger.debug("[" + id + "] " + logMessage + " Scheduling period : " + schedulePeriod + " minutes ");
        context.alarmEntry = new AlarmEntry(schedulePeriod, true, context.alarmListener);
      } else {
        // Having no schedule still marks the context launched. The listener then runs only through
        // executeNextScanAlarmNow or executeNextPostponedAlarmNow.
        context.alarmEntry = null;
        logger.debug("[" + id + "] " + logMessage + " No scheduling set for this repository");
      }
      if (context.alarmEntry != null) {
        context.alarmManager.addAlarm(context.alarmEntry);
      }
      context.launched = true;
      contexts.put(id, context);
      return true;

    } catch (PastDateException epd) {
      logger.warn("Trying to launch repository '" + id + "' " + logMessage + " throws a PastDateException", epd);
      return false;
    } catch (ParseException epe) {
      logger.warn("Trying to launch repository '" + id + "' " + logMessage + " throws a ParseException", epe);
      return false;
    }
  }


  /**
   * ends processes (scanning or postponed items) repository
   * 
   * @param id of the repository to stop
   * @return true of was stopped, else false (includes postponed processes)
   */
  public synchronized boolean stopRepository(String id) {
    Repository r = this.getRepository(id);
    if (r == null) {
      logger.debug("[" + id + "] No repository bound to id");
      return false;
    }
    
    //Stop Repository Scan
    boolean hasBeenStopped = stopRepository(r, SCAN_CTX_MSG, repositoriesScanSchedulingContexts);
    
    //Stop Repository Postponed Process Check
    boolean postponedStopped = stopRepository(r, POSTPONED_CTX_MSG, repositoriesPostponedSchedulingContexts);
    
    return hasBeenStopped && postponedStopped;
  }

  private synchronized boolean stopRepository(Repository r, String logMessage, Map<String, RepositorySchedulingContext> contexts) {
    String id = r.getId();
    
    // Get the scheduling context
    RepositorySchedulingContext context = contexts.get(id);
    // removeRepository ignores this false result and discards the contexts anyway.
    if (context == null || !context.launched) {
      logger.debug("[" + id + "] " + logMessage + " Repository scheduling tasks not launched");
      return false;
    }

    // Remove the repository
    if (context.alarmManager != null && context.alarmListener != null) {
      if (context.alarmEntry != null) {
        // If the manager no longer holds the entry, clearing isRepetitive keeps it from being
        // rescheduled. Only a FileProcessorAlarmListener is also told to stop scanning.
        if (context.alarmManager.containsAlarm(context.alarmEntry)) {
          logger.debug("[" + id + "] " + logMessage + " AlarmEntry contained in AlarmMgr");
          context.alarmManager.removeAlarm(context.alarmEntry);
        } else {
          logger.debug("[" + id + "] " + logMessage + " AlarmEntry not contained in AlarmMgr");
          context.alarmEntry.isRepetitive = false;
          if (context.alarmListener instanceof FileProcessorAlarmListener) {
            ((FileProcessorAlarmListener) context.alarmListener).stopScanning();
          }
        }
      }
      // The context is kept, with its alarm manager, so a later launch can reuse it.
      context.launched = false;
      contexts.put(id, context);
      return true;
    } else {
      logger.debug("[" + id + "] " + logMessage + " Problem in the scheduling context for repository");
      return false;
    }
  }

  /**
   * Check directory scan repository safely
   * if it is not in check process
   * 
   * @param id of the repository to check
   * @return true of check done else false (includes postponed processes)
   */
  public synchronized boolean executeNextScanAlarmNow(String id) {
    return executeNextAlarmNow(id, repositoriesScanSchedulingContexts);
  }

  /**
   * Check items postponed processing repository safely
   * if it is not in check process
   * 
   * @param id of the repository to check
   * @return true of check done else false (includes postponed processes)
   */
  public synchronized boolean executeNextPostponedAlarmNow(String id) {
    return executeNextAlarmNow(id, repositoriesPostponedSchedulingContexts);
  }
  
  private synchronized boolean executeNextAlarmNow(String id, Map<String, RepositorySchedulingContext> contexts) {
    Repository r = this.getRepository(id);
    RepositorySchedulingContext context = contexts.get(id);
    if (context == null || !context.launched) {
      logger.warn("Repository scheduling tasks not launched '" + id + "'");
      return false;
    }
    if (r == null) {
      logger.warn("No repository bound to id '" + id + "'");
      return false;
    }

    if (context.alarmManager != null && context.alarmListener != null) {
      // Take care about the modifications of the repository (stops and launches again)
      // In this case, the reference AlarmEntry must change
      if (context.alarmEntry != null && !context.alarmEntry.isRepetitive && !context.alarmManager.containsAlarm(context.alarmEntry)) {
        context.alarmEntry = null;
      }
      if (context.alarmEntry == null) {
        try {
          // One-shot, non-repetitive entry. It only ensures the listener is registered before all
          // alarms are triggered.
          context.alarmEntry = new AlarmEntry(1, false, context.alarmListener);
          context.alarmManager.addAlarm(context.alarmEntry);
        } catch (PastDateException epd) {
          // The entry stays null, so the check below warns and returns false.
          logger.warn("Trying to launch repository '" + id + "' throws a PastDateException", epd);
        }
      }
      if (context.alarmEntry != null && context.alarmManager.containsAlarm(context.alarmEntry)) {
        logger.debug("AlarmEntry contained in AlarmMgr id='" + id + "'");
        // Fires every entry of this alarm manager, not only this one. A manager name shared by
        // several repositories or contexts triggers them all.
        context.alarmManager.triggerAllAlarms();
      } else {
        logger.warn("AlarmEntry not contained in AlarmMgr id='" + id + "'");
        return false;
      }
    } else {
      logger.warn("Problem in the scheduling context for repository '" + id + "'");
      return false;
    }
    return true;
  }

  /**
   * Get the date of the next directory scan
   * 
   * @param id
   *        of the repository
   * @return the next scan date, or null if none is scheduled
   */
  public Date getNextScanDate(String id) {
    return getNextScanDate(id, SCAN_CTX_MSG, repositoriesScanSchedulingContexts);
  }

  /**
   * Get the date of the next postponed items check
   * 
   * @param id
   *        of the repository
   * @return the next postponed processing date, or null if none is scheduled
   */
  public Date getNextPostponedProcessingDate(String id) {
    return getNextScanDate(id, POSTPONED_CTX_MSG, repositoriesPostponedSchedulingContexts);
  }

  /**
   * Serves both scan and postponed contexts despite the name. It is synchronized, like the
   * launch and stop methods.
   */
  private synchronized Date getNextScanDate(String id, String logMessage, Map<String, RepositorySchedulingContext> contexts) {

    Repository r = this.getRepository(id);
    RepositorySchedulingContext context = contexts.get(id);
    if (context == null || !context.launched) {
      logger.trace("Repository scheduling tasks not launched '" + id + "'");
      return null;
    }
    if (r == null) {
      logger.trace("No repository bound to id '" + id + "'");
      return null;
    }

    if (context.alarmManager != null && context.alarmListener != null) {
      if (context.alarmEntry == null) {
        logger.trace("No alarm entry defined for repository '" + id + "'");
        return null;
      } else if (!context.alarmManager.containsAlarm(context.alarmEntry)) {
        logger.trace("AlarmEntry not contained in AlarmMgr id='" + id + "'");
        return null;
      }
    } else {
      logger.trace("Problem in the scheduling context for repository '" + id + "'");
      return null;
    }
    // Reached only while the manager still holds the entry. A one-shot entry that has already
    // fired yields null above.
    return context.alarmEntry.getNextAlarmDate();
  }
}
