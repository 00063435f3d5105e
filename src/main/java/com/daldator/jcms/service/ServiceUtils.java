package com.daldator.jcms.service;

import com.daldator.jcms.Channel;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Utility class for translating strings from properties files to actual instances of the
 * real class thanks to reflection.
 */
public final class ServiceUtils {
  
  /**
   * Logger for this class
   */
  private static final Logger LOG = Logger.getLogger(ServiceUtils.class);
  
  /**
   * Current <code>Channel</code>.
   */
  private static final Channel CHANNEL = Channel.getChannel();

  /**
   * Delimiters string including comma, semicolon, spaces and newlines.
   */
  protected static final String DELIMITERS = ",; \t\n";

  /**
   * This class isn't intended to be instantiated.
   */
  private ServiceUtils() {
  }

  /**
   * Creates an instance of each class name listed in the given property.
   * @param propId    the property ID to consume
   * @return the created instances, or null if the property is empty
   */
  public static <T> List<T> createInstances(String propId) {
    // Returns null, not an empty list, when the property is unset or empty, so callers must check
    // for both.
    String defaultServiceClassNames = CHANNEL.getProperty(propId);
    if (Util.isEmpty(defaultServiceClassNames)) {
      LOG.info("No service classnames specified for " + propId);
      return null;
    }

    List<T> createdList = new ArrayList<>();
    try {
      // Class names may be separated by commas, semicolons or whitespace, e.g. "a.B, c.D;e.F"
      // yields three instances.
      StringTokenizer tokenizer = new StringTokenizer(defaultServiceClassNames, DELIMITERS);
      while (tokenizer.hasMoreTokens()) {
        String className = tokenizer.nextToken().trim();
        if (className.length() > 0) {
          // Each class needs an accessible no-argument constructor. A reflection failure stops the
          // loop: instances created before it are still returned, and later names are skipped.
          Class<?> aClass = Class.forName(className);
          @SuppressWarnings("unchecked")
          T aService = (T) aClass.getDeclaredConstructor().newInstance();
          LOG.debug("Object initialized: " + aClass.getCanonicalName());
          createdList.add(aService);
        }
      }

    } catch (ReflectiveOperationException roe) {
      LOG.warn("Exception occured while trying to create service(s) declared in property '" + propId + "' : '" + defaultServiceClassNames + "': " + roe.getMessage(), roe);
    }
    return createdList;
  }
}
