/*
 * Singleton that chains thumbnail requests through an ordered list of policy filters, some of them
 * built from JCMS properties under the thumbnail.policyFilter prefix. Each public query folds the
 * filters in order: the running result is passed into the next filter and the last value is
 * returned. A filter that throws is reported to handleException while the result keeps its
 * previous value. The instance reads its filters at construction and registers with the channel,
 * so every properties reload reruns initFromProperties and replaces, adds or removes the
 * property-defined filters.
 */
package com.daldator.jcms.thumbnail;

import com.daldator.io.ImageFormat;
import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.ThumbnailPolicyFilter;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Manager for {@link ThumbnailPolicyFilter} instances (registered and from JCMS properties).
 *
 * <p>
 * As a {@link AbstractPolicyManager}, this object defines an ordered list of {@link ThumbnailPolicyFilter} instances,
 * to which queries are chained (see {@link AbstractPolicyManager#getPolicyFilters()} method).
 * 
 */
public class ThumbnailPolicyManager extends AbstractPolicyManager<ThumbnailPolicyFilter> implements JPropertiesListener {

  // JCMS properties prefix
  private static final String            POLICY_PROP_PREFIX    = "thumbnail.policyFilter";
  
  //
  // ATTRIBUTES
  //
  private static Logger LOGGER = Logger.getLogger(ThumbnailPolicyManager.class);

  // "Reference Map" of properties providers, by name
  private Map<String, ThumbnailPolicyFilter> fromPropertiesMap = new HashMap<>();

  //
  // CONSTRUTORS
  //
  private static final ThumbnailPolicyManager SINGLETON   = new ThumbnailPolicyManager();

  /** Construct an instance of <code>ThumbnailPolicyManager</code>. */
  private ThumbnailPolicyManager() {
    // Runs while the static SINGLETON is being built. LOGGER is declared above SINGLETON, so it is
    // already set when this call logs, and the channel has to be available the first time this
    // class is loaded.
    initFromProperties();
    // Update the policy filters (configured in JCMS properties) when the channel
    // reloads its configuration
    Channel.getChannel().addPropertiesListener(this);
  }

  //
  // METHODS
  //

  public static final ThumbnailPolicyManager getInstance() {
    // Returns the same instance on every call, created eagerly when the class loads.
    return SINGLETON;
  }

  /**
   * Tag name handed to the base class for this manager's status XML output.
   */
  @Override
  protected String getStatusXmlTagName() {
    return "thumbnail-policy-filter";
  }

  public boolean createThumbnail(final File image,
                                 final File outputFile,
                                 final ImageFormat format,
                                 final int width,
                                 final int height,
                                 final String focus,
                                 final boolean cleanTemporaryFile) {
    
    // Starts as false so the first filter does real work. Each filter receives the previous result
    // and the last filter's return value becomes the answer, so a later filter could turn true
    // back into false.
    boolean done = false;
    for (ThumbnailPolicyFilter filter: getPolicyFilters()) {
      try {
        done = filter.createThumbnail(image, outputFile, format, width, height, focus, cleanTemporaryFile, done);
      } catch(Exception e) {
        // A failing filter does not stop the chain; done keeps the value it had before that filter
        // ran.
        handleException(e, filter);
      }
    }
    return done;
  }
  
  public boolean isValidImageSize(File file, long width, long height, boolean validSize) {
    // Starts from the caller's verdict and lets each filter confirm or overturn it in turn.
    boolean valid = validSize;
    for (ThumbnailPolicyFilter filter: getPolicyFilters()) {
      try {
        valid = filter.isValidImageSize(file, width, height, valid);
      } catch(Exception e) {
        handleException(e, filter);
      }
    }
    return valid;
  }
  
  public boolean supportsThumbnail(FileDocument fileDocument, boolean supportsThumbnail) {
    // Same fold as above: the caller's starting value goes through every filter in order, and the
    // last filter's answer is returned.
    boolean supports = supportsThumbnail;
    for (ThumbnailPolicyFilter filter: getPolicyFilters()) {
      try {
        supports = filter.supportsThumbnail(fileDocument, supports);
      } catch(Exception e) {
        handleException(e, filter);
      }
    }
    return supports;
  }
  
  public boolean createThumbnail(FileDocument fileDocument,
                                          File outputFile,
                                          ImageFormat format,
                                          int width,
                                          int height,
                                          String focus,
                                          boolean cleanTemporaryFile) {
    // Same chaining as the File variant, using each filter's FileDocument overload.
    boolean done = false;
    for (ThumbnailPolicyFilter filter: getPolicyFilters()) {
      try {
        done = filter.createThumbnail(fileDocument, outputFile, format, width, height, focus, cleanTemporaryFile, done);
      } catch(Exception e) {
        handleException(e, filter);
      }
    }
    return done;
  }
  
  public boolean createThumbnail(URL url,
                                 File outputFile,
                                 ImageFormat format,
                                 int width,
                                 int height,
                                 String focus,
                                 boolean cleanTemporaryFile) {
    
    // Same chaining again, using each filter's URL overload.
    boolean done = false;
    for (ThumbnailPolicyFilter filter: getPolicyFilters()) {
      try {
        done = filter.createThumbnail(url, outputFile, format, width, height, focus, cleanTemporaryFile, done);
      } catch(Exception e) {
        handleException(e, filter);
      }
    }
    return done;
  }
  
  /* (non-Javadoc)
   * @see com.daldator.util.JPropertiesListener#propertiesChange(com.daldator.util.JProperties)
   */
  @Override
  public void propertiesChange(JProperties props) {
    // Called by the channel on each reload; rebuilds only the property-defined filters and leaves
    // filters registered by other means in place.
    initFromProperties();
  }
  
  /**
   * Initializes the providers declared in the {@link JProperties} files.
   */
  public void initFromProperties() {
    // Maps each configured name to a filter instance; these names are compared with
    // fromPropertiesMap below to decide which filters are replaced, added or removed.
    Map<String, ThumbnailPolicyFilter> policyFilterMap = JcmsUtil.computeProviderMap(POLICY_PROP_PREFIX,
                                                                                         ThumbnailPolicyFilter.class);
    
    // Names present both before and now; any other name in the old map is removed in step 2.
    final List<String> upToDate = new ArrayList<String>();
    // 1. Add or replace policy filter in the current list
    if (Util.notEmpty(policyFilterMap)) {
      for (Map.Entry<String, ThumbnailPolicyFilter> entry : policyFilterMap.entrySet()) {
        String key = entry.getKey();
        // A name seen before: the old instance is swapped for the new one in the filter list.
        if (fromPropertiesMap.containsKey(key)) { // filter already exists
          upToDate.add(key);
          // Replace the current plugin with the new one defined in the properties
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("The ThumbnailPolicyFilter '%s' has been read from properties, replace the current instance with new one", key));
          }
          replacePolicyFilter(fromPropertiesMap.get(key), entry.getValue());
        } else {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("The ThumbnailPolicyFilter '%s' has been read from properties, add the new instance to filter list", key));
          }
          // A name not seen before: its filter is added to the list.
          addPolicyFilter(entry.getValue());
        }
      }
    }

    // 2. Remove previously read plugins that are no longer in JProperties
    if (Util.notEmpty(fromPropertiesMap)) {
      for (Map.Entry<String, ThumbnailPolicyFilter> entry : fromPropertiesMap.entrySet()) {
        String key = entry.getKey();
        // For example, old names {a, b} and new names {b, c}: b was replaced and c added in step
        // 1, and a is removed here.
        if (!upToDate.contains(key)) { // the provider has no longer been defined by properties
          if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("The ThumbnailPolicyFilter '%s' has not been read from properties, remove the previous instance from filter list", key));
          }
          removePolicyFilter(entry.getValue());
        }
      }
    }
    
    // 3. Synchronize memorized policy filters
    fromPropertiesMap.clear();
    // The map now holds exactly the instances this call placed in the list, ready for comparison
    // at the next reload.
    fromPropertiesMap.putAll(policyFilterMap);
  }
  
}
