package com.daldator.jcms.stat;

import com.daldator.jcms.Channel;
import com.daldator.util.LangProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Handles supported types for a export
 */
public class RawDataExportManager {
  
  public static final String REVISION = "$Revision: 27868 $";
  
  /**
   * Handlers in properties
   **/
  private static final String EXPORT_RAW_DATA_HANDLERS_PREFIX = "exportRawData.handlers";
  /**
   * Singleton instance
   **/
  private static RawDataExportManager SINGLETON = null;
  /**
   * Handlers. Cannot be null.
   **/
  private HashMap<String, RawDataExportHandler> handlers = new HashMap<String, RawDataExportHandler>();
  /**
   * This variable sets the logger
   */
  private final static Logger logger = Logger.getLogger(RawDataExportManager.class);

  /**
   * Singleton method to access handler. Handlers object are mutable and should
   * be accessed using this method.
   * 
   * @return instancied RawDataExportManager
   */
  public static synchronized RawDataExportManager getInstance() {
    // Created on the first call, which reads the channel properties, so the channel must be
    // available by then.
    if (SINGLETON == null) {
      SINGLETON = new RawDataExportManager();
    }
    return SINGLETON;
  }

  /**
   * Private constructor, use {@link #getInstance()}
   */
  private RawDataExportManager() {
    init();
  }

  // ================================================================================================================
  // Methods
  // ================================================================================================================

  /**
   * Intialization method. Uses properties to fill handlers.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private void init() {
    // Gets properties
    Channel channel = Channel.getChannel();
    // Each entry's value is a handler class name. Its key becomes both the map key and the
    // handler's key.
    LangProperties props = channel.getProperties(EXPORT_RAW_DATA_HANDLERS_PREFIX);

    // If no handlers are defined in properties
    if (props == null || props.size() == 0) {
      // With nothing configured the map stays empty, never null.
      logger.warn("No handler has been specified in properties file.");
      return;
    }

    // For each properties
    Set<Map.Entry<String, String>> entrySet = (Set<Map.Entry<String, String>>) (Set) props.entrySet();

    // Invalid entries are logged and skipped, so one bad class does not stop the others from
    // loading.
    for (Map.Entry<String, String> entry : entrySet) {
      // Gets handlers
      RawDataExportHandler handler = getHandler(entry);
      // If handler is not null
      if (handler != null) {
        // Add to map
        handlers.put(entry.getKey(), handler);
      }
    }
  }

  /**
   * Valid properties and return instancied object using reflexion.
   */
  private RawDataExportHandler getHandler(Map.Entry<String, String> aproperty) {
    // Null control
    if (aproperty == null) {
      logger.info("Invalid null properties.");
      return null;
    }
    String handlerClassName = aproperty.getValue();

    Class<?> handlerClass;
    try {
      // Get class using reflexion
      handlerClass = Class.forName(handlerClassName);
      // If the class is a fille class of handler
      if (RawDataExportHandler.class.isAssignableFrom(handlerClass)) {
        // Create a new instance of handler
        RawDataExportHandler handler = (RawDataExportHandler) handlerClass.newInstance();
        // Set the key
        handler.setKey(aproperty.getKey());
        return handler;
      } else {
        logger.warn(new StringBuilder().append("Invalid property '").append(aproperty.getKey()).append("'.").toString());
        logger.warn(new StringBuilder().append(handlerClassName).append(" is not a valid implementation of ").append(RawDataExportHandler.class.getCanonicalName()).append(".").toString());
        
      }
    } catch (ClassNotFoundException e) {
      logger.warn(new StringBuilder().append("Class not found : ").append(handlerClassName).toString(), e);
    } catch (InstantiationException e) {
      logger.warn(new StringBuilder().append("Class cannot be instanciated : ").append(handlerClassName).toString(), e);
    } catch (IllegalAccessException e) {
      logger.warn(new StringBuilder().append("Illegal access to class ").append(handlerClassName).toString(), e);

    }
    return null;
  }

  /**
   * Methods that replace or put a new handler.
   */
  public RawDataExportHandler putOrReplace(String s, RawDataExportHandler o) {
    // Returns the handler previously stored under that key, or null.
    return handlers.put(s, o);
  }
  
  public void setHandlers(HashMap<String, RawDataExportHandler> handlers) {
    // Null resets to an empty map, keeping the field non-null.
    if (handlers == null) {
      this.handlers = new HashMap<String, RawDataExportHandler>();
    } else {
      this.handlers = handlers;
    }
  }
  
  public Map<String, RawDataExportHandler> getHandlers() {
    // Returns the live map, so changes made by a caller affect every user of the singleton.
    return handlers;
  }

}
