/*
 * Generates image thumbnails on a shared pool of worker threads, letting concurrent requests for
 * the same destination file share one job. createThumbnail registers a Future per destination in
 * pendingThumbnail. The worker's callable resizes the image, moves the file and then removes that
 * entry, while the caller waits up to processingTimeout. Pool size, timeout and the failed-attempt
 * check delay come from channel properties and are re-read whenever the properties change. The
 * pool is shut down when the channel finalizes.
 */
package com.daldator.jcms.taglib;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.daldator.io.IOUtil;
import com.daldator.io.ImageFormat;
import com.daldator.io.ImageUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.JcmsConstants;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * NOT PART OF PUBLIC API
 * 
 *               . Handle concurrency on resize request<br>
 *               . Thread safe
 */
class ThumbnailManager implements JcmsConstants {
  public static final String REVISION = "$Revision: $";

  private static Logger      LOG                         = Logger.getLogger(ThumbnailManager.class);
  private static Channel     CHANNEL                     = Channel.getChannel();

  /**
   * Held in milliseconds while the property is in seconds: with no property set, the default
   * 10800000 ms is read back as 10800 seconds and multiplied to 10800000 again.
   */
  private static long        cacheCheckDelay             = 10800000L;                                                          // 3
                                                                                                                                // hours

  private static final ThreadFactory thumbnailExecutorThreadFactory = new ThreadFactoryBuilder().setNameFormat("ThumbnailManager-Executor-%d")
                                                                                                .build();
  private static ExecutorService thumbnailExecutor       = Executors.newFixedThreadPool(20, thumbnailExecutorThreadFactory);

  /**
   * Keyed by destination file. An entry lives from submission until the job's callable finishes,
   * so callers arriving meanwhile wait on the same Future.
   */
  private static ConcurrentHashMap<File,Future<ThumbnailResult>>  pendingThumbnail       = new ConcurrentHashMap<File,Future<ThumbnailResult>>();

  private static long        processingTimeout           = 10000L;

  static {
    // The static fields above are already initialized here, so this call replaces the pool of 20
    // created at declaration and shuts that first pool down.
    initProperties();

    CHANNEL.addPropertiesListener(new JPropertiesListener() {

      @Override
      public void propertiesChange(JProperties properties) {
        initProperties();
      }

    });

    CHANNEL.addChannelListener(new ChannelListener() {
      @Override
      public void handleFinalize() {
        if(thumbnailExecutor != null) {
          LOG.info("Stop ThumbnailManager executor");
          thumbnailExecutor.shutdown(); // non blocking
        }
      }
    });
  }
  
  private static void initProperties() {
    cacheCheckDelay = 1000 * CHANNEL.getLongProperty("tag.thumbnail.failed-attempt-check-delay", cacheCheckDelay / 1000);
    ExecutorService oldexecutor = thumbnailExecutor ;
    // A new pool is created on every properties change and the old one is shut down without
    // waiting, so tasks already submitted to it still run to completion.
    thumbnailExecutor = Executors.newFixedThreadPool(CHANNEL.getIntegerProperty("tag.thumbnail.executor-size", 20), thumbnailExecutorThreadFactory);
    if(oldexecutor != null) {
      oldexecutor.shutdown(); // non blocking
    }
    
    processingTimeout = CHANNEL.getLongProperty("tag.thumbnail.timeout", processingTimeout);
  }
  
  static class ThumbnailOptions {
    File sourceFile;
    File destinationFile;
    ImageFormat  destinationFormat;
    int    maxWidth;
    int    maxHeight;
    String background;
    boolean    square;
    
  }
  
  static class ThumbnailResult {
    File destinationFile;
    boolean success;
  }

  static class ThumbnailCallable implements Callable<ThumbnailResult> {
    private final ThumbnailOptions options;

    public ThumbnailCallable(ThumbnailOptions options) {
      this.options= options;
    }

    @Override
    public ThumbnailResult call() {
      File tmpTargetFile = ImageUtil.createThumbnail(options.sourceFile, options.destinationFormat, options.maxWidth, options.maxHeight, options.background, options.square);
      ThumbnailResult resp = new ThumbnailResult();
      resp.destinationFile = options.destinationFile;
      // Success needs both a non-null temporary thumbnail and a successful move; a null thumbnail
      // skips the move.
      resp.success = tmpTargetFile != null && IOUtil.moveFile(tmpTargetFile, options.destinationFile);

      // After success or failure, remove task from map
      pendingThumbnail.remove(options.destinationFile);
      
      return resp;
    }

  }

  static boolean createThumbnail(final ThumbnailOptions options) {
    // computeIfAbsent submits a job only when none is pending for this destination, so two
    // simultaneous requests for one file produce a single resize.
    Future<ThumbnailResult> future = pendingThumbnail.computeIfAbsent(options.destinationFile, (file) -> {
      return thumbnailExecutor.submit(new ThumbnailCallable(options));
    });

    boolean success;
    try {
      // A timeout only stops this caller's wait: the job keeps running and its map entry remains,
      // so a retry joins the same job.
      ThumbnailResult result = future.get(processingTimeout, TimeUnit.MILLISECONDS); // block until the result is available or the timeout occurs
      success = result.success;
    } catch (InterruptedException e) {
      // The interrupt flag is restored so that callers up the stack can still see it.
      Thread.currentThread().interrupt();
      success = false;
    } catch (ExecutionException e) {
      LOG.warn("Thumbnail generation for " + options.sourceFile + " failed", e.getCause());
      success = false;
    } catch (TimeoutException e) {
      LOG.info("Thumbnail generation for " + options.sourceFile + " could not be processed in authorized time of " + processingTimeout + "ms. You can increase allowed time with tag.thumbnail.timeout");
      success = false;
    }

    return success;
  }

  /**
   * The value is in milliseconds.
   */
  static long getCacheCheckDelay() {
    return cacheCheckDelay;
  }
}
