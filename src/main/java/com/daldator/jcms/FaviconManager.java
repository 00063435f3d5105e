package com.daldator.jcms;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.daldator.io.IOUtil;
import com.daldator.io.ImageUtil;
import com.daldator.util.HttpClientUtils;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.ObjectLongHashMap;
import com.daldator.util.Util;
import com.daldator.util.webpage.WebPageMetaDataExtractorUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import net.sf.image4j.codec.ico.ICOEncoder;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Allow to retrieve favicon of any web page.
 *
 * The favicons are downloaded asynchronously in a ThreadPool and there is a wait and retry approach
 * to get result in a limited amount of time.
 */
public class FaviconManager implements JcmsConstants {

  public static final String        REVISION = "$Revision: 135753 $";

  private static Logger             LOG = Logger.getLogger(FaviconManager.class);

  /** The Channel */
  private static Channel            CHANNEL = Channel.getChannel();

  private static final ThreadFactory faviconDownloadExecutorThreadFactory = new ThreadFactoryBuilder()
                                                                             .setNameFormat("FaviconManager-Downloader-%d")
                                                                             .build();

  public static final String        FAVICON_DIR   = "upload/favicons";

  public static final String        DEFAULT_ICON  = "webpage";

  private static final int          URL_MIN_LENGTH = "https://".length();

  /** FaviconManager instance */
  private static FaviconManager     SINGLETON = new FaviconManager();

  /** How long cache failed download attempt in milliseconds */
  private long                      cacheCheckDelay = 3 * 60 * 60 * 1000L;

  private boolean                   faviconDownloadEnabled = true;
  private ExecutorService           faviconDownloadExecutor = Executors.newFixedThreadPool(20, faviconDownloadExecutorThreadFactory);

  /** Key is favicon destination file, value is related future task */
  private ConcurrentHashMap<File, Future<FaviconResult>> pendingFavicon = new ConcurrentHashMap<>();

  /** Default timeout for http processing. This processing time considers all result for the current request */
  private long                      processingTimeout = 3000;

  private long                      htmlDownloadTimeout = 5000;
  private long                      faviconDownloadTimeout = 5000;

  /** Last failed download attempt cache */
  private final ObjectLongHashMap failedAttemptCacheMap = new ObjectLongHashMap();

  /**
   * Pre-compile patterns
   */
  static Pattern                    faviconPattern       = null;
  static Pattern                    baseHrefPattern      = null;

  static {
    Perl5Compiler compiler = new Perl5Compiler();
    try {
      faviconPattern = compiler.compile("rel=['\"](?:shortcut)?\\s*icon['\"].*href=['\"]([^'\"]+.ico)['\"]", Perl5Compiler.CASE_INSENSITIVE_MASK);
      baseHrefPattern = compiler.compile("<base.*href=['\"]([^'\"]+)['\"]", Perl5Compiler.CASE_INSENSITIVE_MASK);
    } catch (MalformedPatternException e) {
      LOG.warn("An exception occured while compiling favicon or base pattern", e);
    }
  }

  private void initProperties() {
    // Property is expressed in seconds
    cacheCheckDelay = 1000L * CHANNEL.getLongProperty("tag.thumbnail.failed-attempt-check-delay", cacheCheckDelay / 1000L);
    faviconDownloadEnabled = Util.toBoolean(CHANNEL.getProperty("channel.favicon-mgr.enabled"), true);

    ExecutorService previousExecutor = faviconDownloadExecutor;
    faviconDownloadExecutor = Executors.newFixedThreadPool(CHANNEL.getIntegerProperty("channel.favicon-mgr.executor-size", 20), faviconDownloadExecutorThreadFactory);
    if (previousExecutor != null) {
      previousExecutor.shutdown();
    }
    processingTimeout = CHANNEL.getLongProperty("channel.favicon-mgr.timeout", processingTimeout);
    htmlDownloadTimeout = CHANNEL.getLongProperty("channel.favicon-mgr.html-download-timeout", htmlDownloadTimeout);
    faviconDownloadTimeout = CHANNEL.getLongProperty("channel.favicon-mgr.favicon-download-timeout", faviconDownloadTimeout);
  }
  
  private FaviconManager() {
    initProperties();
    CHANNEL.addPropertiesListener(new JPropertiesListener() {
      @Override
      public void propertiesChange(JProperties props) {
        initProperties();
      }
    });
    CHANNEL.addChannelListener(new ChannelListener() {
      @Override
      public void handleFinalize() {
        if (faviconDownloadExecutor != null) {
          LOG.info("Stop FaviconManager downloader executor");
          faviconDownloadExecutor.shutdown();
        }
      }
    });
  }

  /**
   * @return FaviconManager instance
   */
  public static FaviconManager getInstance() {
    return SINGLETON;
  }
  
  /**
   * Pojo for favicon options, storing source URL and destination file
   */
  class FaviconOptions {
    String sourceUrl;
    File destinationFile;
  }
  
  /**
   * Pojo for favicon download result: store destination file and overall success
   */
  class FaviconResult {
    File destinationFile;
    boolean success;
  }

  /**
   * Favicon download task, as a callable for future
   */
  class FaviconCallable implements Callable<FaviconResult> {
    
    private final FaviconOptions options;
    
    public FaviconCallable(FaviconOptions options) {
      super();
      this.options = options;
    }

    @Override
    public FaviconResult call() {
      File tmpFile = downloadFavicon(options.sourceUrl);
      FaviconResult result = new FaviconResult();
      result.destinationFile = options.destinationFile;
      result.success = tmpFile != null && tmpFile.exists() && IOUtil.moveFile(tmpFile, options.destinationFile);
      pendingFavicon.remove(options.destinationFile);
      return result;
    }
    
  }

  /**
   * Return a suitable icon for a given web page. First, {@link FaviconManager} try to download known
   * favicon location for this site, if no favicon found there, it will try to extract information from HTML
   * code itself.
   * 
   * @return a {@link String} containing the path or a default icon that should be used if no favicon could be found or requested within the processing timeout
   */
  public String getIcon(String sourceUrl) {
    if (!faviconDownloadEnabled) {
      return DEFAULT_ICON;
    }

    if (Util.isEmpty(sourceUrl)) {
      return DEFAULT_ICON;
    }

    // If this is a link to the current site, use the channel's favicon
    if (sourceUrl.startsWith(CHANNEL.getUrl())) {
      return CHANNEL.getProperty("channel.favicon");
    }

    String filename = FileDocument.getNewDocumentFileName("favicon_" + Util.buildID(sourceUrl), "ico", CHANNEL.getRealPath(FAVICON_DIR));
    String relativePath = FAVICON_DIR + "/" + filename;

    File destinationFile = new File(CHANNEL.getRealPath(relativePath));

    if (destinationFile.exists()) {
      if (destinationFile.length() == 0) {
        return DEFAULT_ICON;
      }

      return relativePath;
    }

    // We check the cache to see if we didn't fail recently
    if (!canAttemptUrlProcessing(sourceUrl)) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Do not attempt favicon download for webpage '" + sourceUrl + "', a failed attempt still exists");
      }
      return DEFAULT_ICON;
    }

    // Download to a temporary file for the moment
    FaviconOptions options = new FaviconOptions();
    options.sourceUrl = sourceUrl;
    options.destinationFile = destinationFile;
    
    // Using this pendingFavicon to Submit only one task per destinationFile
    Future<FaviconResult> futureResult = pendingFavicon.computeIfAbsent(options.destinationFile, k -> {
      return faviconDownloadExecutor.submit(new FaviconCallable(options));
    });

    long beforeProcessing = System.currentTimeMillis();
    long currentTimeout = getContextualProcessingTimeout();
    try {
      FaviconResult result = futureResult.get(currentTimeout, TimeUnit.MILLISECONDS);
      if (!result.success) {
        if (LOG.isTraceEnabled()) {
          LOG.trace("[failed] Processing failed '" + sourceUrl + "'");
        }
        cacheFailedAttempt(sourceUrl);
      }
      return result.success ? relativePath : DEFAULT_ICON;
    } catch (InterruptedException | ExecutionException | TimeoutException e) {
      LOG.debug("[timeout] Favicon download for " + options.sourceUrl + " could not be processed in authorized time of " + currentTimeout + "ms (a total of " + processingTimeout + "ms is authorized per user HTTP request). You can increase total allowed time per request with channel.favicon-mgr.timeout");
      
      return DEFAULT_ICON;
    } finally {
      updateContextualProcessingTime(System.currentTimeMillis() - beforeProcessing);
    }
  }
  
  private static final String FAVICON_PROCESSING_TIME_REQUEST_ATTRIBUTE = FaviconManager.class.getName() + ".FAVICON_PROCESSING_TIME_REQUEST_ATTRIBUTE";
  
  private void updateContextualProcessingTime(long addedTime) {
    HttpServletRequest req = CHANNEL.getCurrentServletRequest();
    if (req != null) {
      long currentProcessingTime = Util.toLong(req.getAttribute(FAVICON_PROCESSING_TIME_REQUEST_ATTRIBUTE), 0L);
      currentProcessingTime += addedTime;
      req.setAttribute(FAVICON_PROCESSING_TIME_REQUEST_ATTRIBUTE, currentProcessingTime);
      LOG.debug("Cumulated Favicon processing time for current request is " + currentProcessingTime);
    }
  }
  
  private long getContextualProcessingTimeout() {
    long currentTimeout = processingTimeout;
    HttpServletRequest req = CHANNEL.getCurrentServletRequest();
    if (req != null) {
      long currentProcessingTime = Util.toLong(req.getAttribute(FAVICON_PROCESSING_TIME_REQUEST_ATTRIBUTE), 0L);
      currentTimeout = currentTimeout - currentProcessingTime;
      // Minimum wait of 10ms 
      currentTimeout = Math.max(currentTimeout, 10);
    }
    return currentTimeout;
  }

  /**
   * Download favicon for a webpage
   * @param webpage the webpage to download favicon
   * @return the download favicon
   */
  private File downloadFavicon(String webpage) {
    File temporaryDestinationFile = null;
    try {
      temporaryDestinationFile = File.createTempFile("favicon", ".ico");
    } catch (IOException e) {
      LOG.debug("Could not create temporary file ", e);
      return null;
    }
    temporaryDestinationFile.delete();
    
    // Makes first attempt to download favicon based on root url
    boolean success = downloadFavicon(getRootUrl(webpage) + "favicon.ico", temporaryDestinationFile);

    // If failed, tries to get extract <link> tag and tries to download the favicon
    if (!success) {
      success = extractFavicon(webpage, temporaryDestinationFile);
    }
    if (!success || !temporaryDestinationFile.exists()) {
      return null;
    }
    

    // Favicon file download. Try to detect mimetype, to avoid copyFile
    String fileMimetype = IOUtil.getMimeTypeFromMagicNumber(temporaryDestinationFile);
    if (!"image/x-icon".equals(fileMimetype)) {
      // Not an icon file, conversion needed. Conversion cannot be done on .ico directly, use temp file
      try {
        BufferedImage image = ImageIO.read(temporaryDestinationFile);
        if (image.getWidth() > 256) {
          image = ImageUtil.resizeImage(image, 256, 256, true, null);
        }
        File tmpFile = new File(temporaryDestinationFile.getParentFile(), temporaryDestinationFile.getName() + ".ico");
        ICOEncoder.write(image, tmpFile);
        
        // Copy temporary ico to destination file
        FileUtils.copyFile(tmpFile, temporaryDestinationFile);
        tmpFile.delete();
      } catch (Exception e) {
        LOG.trace("[failed] Could not convert the image downloaded in '" + temporaryDestinationFile + "' for '" + webpage + "' to an ICO image: " + e, e);
        temporaryDestinationFile.delete();
        return null;
      }
    }
    return temporaryDestinationFile;
  }

  /**
   * Download favicon at the url to the destination.
   * 
   * @param url the URL of the favicon to be downloaded
   * @param destinationFile the {@link File} in which the downloaded favicon will be stored
   * @return true if file has been downloaded successfully
   */
  private boolean downloadFavicon(String url, File destinationFile) {
    
    // We check the cache to see if we didn't fail recently
    if (!canAttemptUrlProcessing(url)) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Do not attempt favicon download for '" + url + "', a failed attempt still exists");
      }
      return false;
    }

    CloseableHttpClient hc = HttpClientUtils.newHttpClient((int) faviconDownloadTimeout);

    try {
      HttpGet get = new HttpGet(url);
      get.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.130 Safari/537.36");

      HttpResponse res = hc.execute(get);

      if (res.getStatusLine().getStatusCode() == 200) {
        if (res.getEntity() != null) {
          // Retrieve file
          destinationFile.getParentFile().mkdirs();
          try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(destinationFile))) {
            IOUtil.copy(res.getEntity().getContent(), fos);
          }
        }
      } else {
        LOG.debug("[failed] Invalid status code. Could not download '" + url + "': " + res.getStatusLine());
        cacheFailedAttempt(url);
        return false;
      }

      // Favicon file sanity check
      String fileMimeType = IOUtil.getMimeTypeFromMagicNumber(destinationFile);

      if (destinationFile.length() < 10 || fileMimeType.startsWith("text/html") || fileMimeType.startsWith("text/xml")) {
        LOG.trace("[failed] Invalid favicon file. Could not download favicon '" + url + "', file length : " + destinationFile.length() + ", detected MimeType :" + fileMimeType);
        destinationFile.delete();
        cacheFailedAttempt(url);
        return false;
      }
    } catch (Throwable t) {
      LOG.debug("[failed] Exception during download. Could not download '" + url + "'", t);
      cacheFailedAttempt(url);
      return false;
    } finally {
      IOUtil.closeQuietly(hc);
    }

    return true;
  }

  /**
   * Extract the favicon link from the HTML and download favicon at the extracted URL to the destination.
   * 
   * @param webpage the URL of the web page from which the favicon will be retrieved
   * @param destinationFile the {@link File} in which the downloaded favicon will be stored
   * @return true if file has been retrieved and downloaded successfully
   */
  private boolean extractFavicon(String webpage, File destinationFile) {
    if (Util.isEmpty(webpage)) {
      return false;
    }

    // We check the cache to see if we didn't fail recently
    if (!canAttemptUrlProcessing(webpage)) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Do not attempt to extract favicon from webpage '" + webpage + "', a failed attempt still exists");
      }
      return false;
    }

    boolean success = false;
    
    try {
      String favicon = WebPageMetaDataExtractorUtils.getWebPageMetaData(webpage, null).getFavicon();
      if (Util.notEmpty(favicon)) {
        success = downloadFavicon(favicon, destinationFile);
      }
      
    } catch (Exception e) {
      LOG.debug("[failed] Exception during favicon extraction. Could not extract icon from webpage '" + webpage + "'.", e);
    }
    
    // If we failed, we store the failed attempt in cache
    if (!success) {
      cacheFailedAttempt(webpage);
    }

    return success;
  }

  /**
   * Return the HTTP URL of the first Domain Name found
   * 
   * @param url the referring {@link String}
   * @return the Domain URL {@link String}
   */
  private static String getRootUrl(String url) {
    String result = url;

    // Try to extract root URL
    int i = url.indexOf("/", URL_MIN_LENGTH);
    if (i > 0) {
      result = url.substring(0, i);
    }

    if (!result.endsWith("/")) {
      result = result + "/";
    }

    return result;
  }

  /**
   * Try to retrieve the favicon link from the content of an html page. If the link is relative, an
   * attempt is made, based on the base href link, to create the absolute path, and if no base href
   * used, the link will be relative to the page url.
   * 
   * The method should not throw exception, under no circumstances, even if html page content is invalid..
   *
   * @param content the String containing the HTML content
   * @param origin the page URL used to create full link path
   * @return the favicon link (the empty String if not found or if any exception occured)
   * @deprecated Not used anymore, preferred {@link WebPageMetaDataExtractorUtils} way of doing.
   */
  @Deprecated
  protected static String extractFaviconFromContent(String content, String origin) {
    try {
      // Get the favicon link from the content
      String linkfav = "";

      PatternMatcherInput input = new PatternMatcherInput(content);
      Perl5Matcher matcher = new Perl5Matcher();
      matcher.setMultiline(true);
      if (matcher.contains(input, faviconPattern)) {
        linkfav = matcher.getMatch().group(1);
      }
      if (Util.isEmpty(linkfav)) {
        return "";
      }

      if (linkfav.startsWith("http")) {
        return linkfav;
      } else {
        // If a base href is defined, use it instead of the page url for relative path
        String baseHref = null;
        input = new PatternMatcherInput(content);
        matcher = new Perl5Matcher();
        matcher.setMultiline(true);
        if (matcher.contains(input, baseHrefPattern)) {
          baseHref = matcher.getMatch().group(1);
        }

        // We did not find a baseHref
        if (Util.isEmpty(baseHref)) {
          // The favicon is a relative link to the current site root
          if (linkfav.startsWith("http")) {
            return linkfav;
          } else if (linkfav.startsWith("/")) {
            return getRootUrl(origin) + linkfav.substring(1);
          }

          // Build the URL for the page accessed, to be able to use it as a 'root'
          baseHref = origin;
          int i = origin.lastIndexOf("/");
          if (i > URL_MIN_LENGTH) {
            baseHref = origin.substring(0, i);
          }
        }

        if (baseHref != null && !baseHref.endsWith("/")) {
          baseHref = baseHref + "/";
        }

        // The file is relative
        if (linkfav.startsWith("/")) {
          linkfav = linkfav.substring(1);
        }

        return baseHref + linkfav;
      }
    } catch (Exception e) {
      // Don't throw exception here
      return "";
    }
  }
  
  /**
   * Indicate if the given url can be processed (i.e. no other attempt to fetch the webpage/favicon/... have failed recently)
   * This method only removes expired entries from the cache, failed attempts are added by cacheFailedAttempt.
   * @param url the base url to process
   * @return true if the url can be processed
   */
  private boolean canAttemptUrlProcessing(String url) {
    synchronized (failedAttemptCacheMap) {
      String cacheName = getCacheName(url);
      long currentTime = System.currentTimeMillis();
      long failedTime = failedAttemptCacheMap.getLong(cacheName, -1);
      
      // There was no failed attempt in Cache, can attempt
      if (failedTime == -1) {
        return true;
      }
      
      // We cached a failed download attempt which is not expired, we do not attempt the download now
      if (currentTime - failedTime <= cacheCheckDelay) {
        return false;
      }
      
      // cache is expired, we remove from cache and can attempt processing
      failedAttemptCacheMap.remove(cacheName);
      return true;
    }
  }
  
  private static String getCacheName(String sourceUrl) {
    if (Util.notEmpty(sourceUrl)) {
      return sourceUrl;
    }
    throw new IllegalArgumentException("You must specify url");
  }
  
  /**
   * Add the given url to the failed attempt cache
   * @param url the url that failed processing
   */
  private void cacheFailedAttempt(String url) {
    synchronized (failedAttemptCacheMap) {
      String cacheName = getCacheName(url);
      failedAttemptCacheMap.put(cacheName, System.currentTimeMillis());
    }
  }
}
