package com.daldator.jcms.member;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.BasicDBListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.Transaction;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.TransactionException;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;

/**
 * Manager for Member delete requests.
 * <p>
 * Permits the deletion of a Member to become an asynchronous operation.
 * <p>
 * Those requests are cluster wide: Hibernate session is used to obtain
 * the list of Member deletion to perform.
 * <p>
 * This manager acts much like Consumer/Producer problem: once a delete request
 * is registered, a thread from a pool will execute the task submitted by requestMemberDeletion
 * and will create the persistence entry in DB.
 * Once transaction is committed, method cpTreatPendingMemberDeleteRequests will be called and
 * Member delete will be performed.
 *
 */
public class MemberDeleteManager {

  private static final Channel  CHANNEL        = Channel.getChannel();
  private static final Logger   LOGGER         = Logger.getLogger(MemberDeleteManager.class);
  /**
   * One future per member id in this JVM. An entry stays until the deletion is completed or fails,
   * and its presence is what hasPendingDeletion(s) report.
   */
  private static final Map<String, CompletableFuture<Void>> FUTURES = new ConcurrentHashMap<>();


  boolean asyncDeleteEnabled = true;
  long    asyncDeleteMaxTimeout = 0L;

  /**
   * Only for debugging delete
   */
  long debugPause = 0L;

  /* Consumer Producer */
  private final Object cpLock = new Object();
  /**
   * Guarded by cpLock. Set by the producer and cleared by the consumer, so a notify sent while the
   * consumer is busy is not lost.
   */
  private       boolean       cpAvailable       = false;
  private final Thread        consumerThread;
  private       boolean       consumerThreadLoop = true;

  /**
   * A single worker creates requests one at a time, in submission order.
   */
  private final ExecutorService executorService = Executors
      .newFixedThreadPool(
          1,
          new ThreadFactoryBuilder()
              .setNameFormat("MemberDeleteRequestThread-%d")
              .build());

  private final Thread         shutdownHook;

  /**
   * Built when the class loads, which also registers the listeners and starts the consumer thread.
   */
  private static final MemberDeleteManager singleton = new MemberDeleteManager();
  
  /**
   * Returns unique instance of MemberDeleteManager.
   *
   * @return Unique instance of MemberDeleteManager
   */
  public static final MemberDeleteManager getInstance() {
    return singleton;
  }

  /**
   * Creates MemberDeleteManager and register listeners
   */
  private MemberDeleteManager() {
    readProperties();
    /* Consumer Producer */
    shutdownHook = new Thread() {
      @Override
      public void run() {
        // shutdown() stops new submissions but lets already queued creation tasks run.
        executorService.shutdown();
      }
    };
    Runtime.getRuntime().addShutdownHook(shutdownHook);

    registerDBListener();
    registerChannelListener();
    
    consumerThread = new Thread() {
      @Override
      public void run() {
        consumerThreadRun();
      }
    };
    consumerThread.setName("MemberDeleteManagerThread");
    // Daemon, so this thread never keeps the JVM alive.
    consumerThread.setDaemon(true);
    consumerThread.start();
  }

  private void registerDBListener() {
    CHANNEL.addDBListener(new BasicDBListener() {
      // Makes sure a future exists for any inserted request, even one not made through
      // requestMemberDeletion. computeIfAbsent keeps a future already handed to a caller.
      @Override public void onPostInsert(DBData data, PostInsertEvent event, boolean fromJSync) {
        if (data instanceof MemberDeleteRequest) {
          String memberToDeleteId = ((MemberDeleteRequest)data).getMemberToDeleteId();
          if (memberToDeleteId != null) {
            FUTURES.computeIfAbsent(memberToDeleteId, id -> {
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Create CompletableFuture for deletion request of member "+memberToDeleteId+" following creation of MemberDeleteRequest");
              }
              return new CompletableFuture<>();
            });
          }
        }
      }

      // Deleting the request row is the signal that the deletion is finished.
      @Override public void onPostDelete(DBData data, PostDeleteEvent event, boolean fromJSync) {
        if (data instanceof MemberDeleteRequest) {
          String memberToDeleteId = ((MemberDeleteRequest)data).getMemberToDeleteId();
          completeFuture(memberToDeleteId, null);
        }
      }
    }, MemberDeleteRequest.class);
  }

  private void registerChannelListener() {
    // Register channel listener to end thread on shutdown
    CHANNEL.addChannelListener(new ChannelListener() {
      @Override
      public void handleFinalize() {
        try {
          // Removing a hook throws once the JVM is already shutting down, which is why the
          // exception is ignored.
          Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (Exception e) {
          // Ignored
        }
        executorService.shutdown();
        LOGGER.debug("Requesting consumer thread to terminate... ");
        // The flag is cleared before the notify so the woken consumer sees it and stops.
        consumerThreadLoop = false;
        synchronized (cpLock) {
          cpLock.notifyAll();
        }
      }
    });
  }

  private void readProperties() {
    asyncDeleteEnabled = CHANNEL.getBooleanProperty("member.async-delete.enabled", true);
    asyncDeleteMaxTimeout = CHANNEL.getLongProperty("member.async-delete.timeout", 0);

    debugPause = CHANNEL.getLongProperty("member.async-delete.debug-pause-during-delete", 0);
  }

  public boolean isAsyncDeleteEnabled() {
    return asyncDeleteEnabled;
  }

  public long getAsyncDeleteMaxTimeout() {
    return asyncDeleteMaxTimeout;
  }

  /**
   * Check if there are pending Member deletions in this JVM
   *
   * @return true if there are pending Member deletions, false otherwise
   */
  public boolean hasPendingDeletions() {
    return !FUTURES.isEmpty();
  }
  
  /**
   * Check if there is a Member delete request corresponding
   * to given Member.
   *
   * @param m the <code>Member</code> to check for pending request deletion
   * @return <code>true</code> if a Member deletion request is pending, <code>false</code> otherwise
   */
  public boolean hasPendingDeletion(Member m) {
    if (m == null || Util.isEmpty(m.getId())) {
      return false;
    }
    return FUTURES.containsKey(m.getId());
  }
  
  /**
   * Submit an asynchronous task which will create a MemberDeleteRequest.
   *<br>If a request already exists, it won't be added twice.<br>
   *Asynchronous task will complete the future when 
   *MemberDeleteRequest is deleted once the member has been delete.
   *
   * @param opAuthor The author of the operation
   * @param memberToDelete The Member which is subject to deletion
   * @param contextMap The context map to pass to {@link Member#performDelete(Member, Map)}
   * @return A CompletableFuture for the delete request
   */
  public CompletableFuture<Void> requestMemberDeletion(Member opAuthor, Member memberToDelete, Map<String,?> contextMap) {
    if (memberToDelete == null) {
      return CompletableFuture.completedFuture(null);
    }
    // Repeated requests for the same member share one future. A creation task is still submitted
    // each time, but it skips creating a second row.
    CompletableFuture<Void> future = FUTURES.computeIfAbsent(memberToDelete.getId(), id -> {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Create CompletableFuture for deletion request of member "+JcmsUtil.dataToString(memberToDelete)+" by "+JcmsUtil.dataToString(opAuthor));
      }
      return new CompletableFuture<>();
    });
    executorService.submit(() -> {
        try {
          HibernateUtil.executeTransaction(new Transaction<Void>() {
            @Override
            public Void execute(Session s) {
              // Looks up any existing request for this member so it is not created twice.
              MemberDeleteRequest request = Util.getFirst(HibernateUtil.query(MemberDeleteRequest.class, MemberDeleteRequest.MEMBER_TO_DELETE_ID_FIELD, memberToDelete.getId()));
              if (request != null) {
                if (LOGGER.isTraceEnabled()) {
                  LOGGER.trace("MemberDeleteRequest for deletion request of member "+JcmsUtil.dataToString(memberToDelete)+" already exists.");
                }
                return null;
              }
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Create MemberDeleteRequest for deletion request of member "+JcmsUtil.dataToString(memberToDelete)+" by "+ JcmsUtil.dataToString(opAuthor));
              }
              try {
                MemberDeleteRequest memberDeleteRequest = new MemberDeleteRequest();
                memberDeleteRequest.setAuthor(opAuthor);
                memberDeleteRequest.setUrid(CHANNEL.getUrid());
                memberDeleteRequest.setMemberToDelete(memberToDelete);
                memberDeleteRequest.setContextMap(contextMap);
                memberDeleteRequest.checkAndPerformCreate(opAuthor);
              } catch(Throwable e) {
                // Every failure is rethrown as TransactionException, the type logged by the outer
                // catch.
                throw new TransactionException(e.getMessage(), e);
              }
              return null;
            } // execute
          });
        } catch(TransactionException ex) {
          LOGGER.warn("An exception occured while trying to save a Member delete request for"
              + " Member "+JcmsUtil.dataToString(memberToDelete)+"."
              + " Actions required: 1. fix source of error. 2. Access admin area and perform member deletion again.", ex);
          FUTURES.remove(memberToDelete.getId(), future);
          future.completeExceptionally(ex);
        }
        // The consumer is notified even when creation failed or a request already existed; it then
        // reads pending requests from the DB.
        synchronized (cpLock) {
          LOGGER.trace("Notify consumer thread following creation of new MemberDeleteRequest");
          cpAvailable = true;
          cpLock.notifyAll();
        }
    });

    return future;
  }

  private void consumerThreadRun() {
    while (consumerThreadLoop) {
      cpWait();
      // After waking, the flag is checked again so a finalize stops the loop without processing
      // more requests.
      if (!consumerThreadLoop) {
        LOGGER.info("Thread was interrupted and stopped.");
        break;
      }
      cpTreatPendingMemberDeleteRequests();
    }
    LOGGER.info("*** STOPPING *** Thread terminated");
  }

  private void cpWait() {
    synchronized (cpLock) {
      // "if" rather than "while": a wake-up without work only causes one extra scan, which ends at
      // once on an empty queue.
      if (!cpAvailable) {
        try {
          cpLock.wait();
        } catch (InterruptedException _ex) {
          // Nothing to do
        }
      }
      // Cleared while holding the lock, so a notify that arrives during processing sets it again
      // and triggers another pass.
      cpAvailable = false;
      LOGGER.trace("cpLock obtained by consumerThread");
    }
  }

  /**
   * Each request gets its own transaction. The loop ends when no request is left, on the first
   * failure, or on shutdown.
   */
  private void cpTreatPendingMemberDeleteRequests() {
    // Treat every deletion request following as they are recorded in DB
    // until there are no more to treat
    while (consumerThreadLoop) {
      String triggerId = null;
      Throwable failure = null;
      try {
        HibernateUtil.beginTransaction();
        MemberDeleteRequest request = popNextRequest();
        // End loop if there are no more request to treat
        if (request == null) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("No MemberDeleteRequest to process");
          }
          break;
        }
        // Set only once a request has been popped, so the finally block completes a future only
        // for a real request. When the deletion fails and is rolled back, it is completed exceptionally instead.
        triggerId = request.getMemberToDeleteId();
        
        debugPause();
        deleteMember(request);
        deleteMemberRequest((MemberDeleteRequest) HibernateUtil.getObject(MemberDeleteRequest.class, request.getRowId()));
        HibernateUtil.commitTransaction();
      } catch (Throwable e) {
        LOGGER.warn("cpTreatMemberDeleteRequest: an exception occured ", e);
        HibernateUtil.rollbackTransaction();
        failure = e;
        // After a failure the request is still the oldest one and would be popped again, so the
        // loop stops. The next notification retries it.
        break;
      } finally {
        HibernateUtil.closeSession();
        completeFuture(triggerId, failure);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private MemberDeleteRequest popNextRequest() {
    // With JSync, only requests stamped with this node's urid are processed. Otherwise, all
    // requests are.
    Map<String, Object> memberDeleteRequestsMap = CHANNEL.isJSyncEnabled() ? Util.getHashMap(MemberDeleteRequest.URID_FIELD, CHANNEL.getUrid()) : null;
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Pop next delete request...");
    }
    // Returns the single oldest request by cdate, or null when none remain.
    return Util.getFirst(HibernateUtil.query(MemberDeleteRequest.class, memberDeleteRequestsMap, "cdate", 0, 1));
  }

  private void debugPause() throws InterruptedException {
    if (debugPause <= 0) {
      return;
    }
    LOGGER.trace("[debug] Sleep for "+debugPause+" ms ...");
    Thread.sleep(debugPause);
    LOGGER.trace("[debug] continue");
  }

  private void deleteMember(MemberDeleteRequest memberDeleteRequest) {
    Member toDelete = memberDeleteRequest.getMemberToDelete();
    // An empty id means the member no longer exists. The request row is still deleted by the
    // caller.
    if (Util.isEmpty(JcmsUtil.getId(toDelete))) {
      // Member already deleted: nothing to do
      return;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Delete Member " + JcmsUtil.dataToString(toDelete)+ "...");
    }
    Map<String, ?> contextMap = memberDeleteRequest.getContextMap();
    Map<String, Object> map;
    if (contextMap != null) {
      // Works on a copy so the request's own context map is left unchanged.
      map = new HashMap<>(contextMap);
    } else {
      map = new HashMap<>();
    }
    // Overrides any Member.ASYNC_DELETE value stored in the request context.
    map.put("Member.ASYNC_DELETE", false);
    toDelete.performDelete(memberDeleteRequest.getAuthor(), map);
  }

  private void completeFuture(String id, Throwable failure) {
    // Null or empty ids are ignored. Removing the entry makes hasPendingDeletion return false for
    // that member. With a failure, the future is completed exceptionally.
    if (Util.isEmpty(id)) {
      return;
    }
    CompletableFuture<Void> cf = id != null ? FUTURES.remove(id) : null;
    if (cf != null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Complete CompletableFuture for deletion request of Member "+id+"...");
      }
      if (failure != null) {
        cf.completeExceptionally(failure);
      } else {
        cf.complete(null);
      }
    }
  }

  private void deleteMemberRequest(MemberDeleteRequest memberDeleteRequest) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Delete MemberDeleteRequest for member "+memberDeleteRequest.getMemberToDeleteId()+"...");
    }
    memberDeleteRequest.performDelete(null);
  }

}
