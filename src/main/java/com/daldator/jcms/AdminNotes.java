/*
 * Lazily created singleton that keeps admin notes as key/value pairs in the channel's
 * WEB-INF/data/admin-notes.prop file. On construction and after deserialization it binds to the
 * current channel and loads that file. Until a channel exists, updateNote and get retry the
 * binding and otherwise do nothing or return "". updateNote saves the whole property set at once,
 * but only when a value actually changes. Instance methods synchronize on the singleton, and the
 * static helpers go through getInstance.
 */
package com.daldator.jcms;

import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class AdminNotes implements JcmsConstants, Serializable {

  public static final String REVISION  = "$Revision: 107554 $";

  /**
   * Messages are logged under the Channel class's category.
   */
  private static final Logger logger    = Logger.getLogger(Channel.class);

  /**
   * Every instance field is transient, so serialization carries no note data; readObject rebuilds
   * the fields from the file.
   */
  protected transient Channel          channel;

  protected transient File             propertiesFile;

  protected transient JProperties      properties;

  private AdminNotes() {
    super();
    initAdminNotes();
  }
  
  private void initAdminNotes() {
    channel = Channel.getChannel();
    // Without a channel the fields stay null, and later calls retry initialization.
    if (channel == null) {
      return;
    }

    propertiesFile = new File(channel.getRealPath("WEB-INF/data/admin-notes.prop"));
    properties = new JProperties();
    // A missing file leaves the properties empty; a load error is only logged.
    if (propertiesFile != null && propertiesFile.exists()) {
      try {
        properties.load(propertiesFile);
      } catch (Exception e) {
        logger.warn("Could not load admin notes", e);
      }
    }
  }

  /**
   * Used for serialization
   */
  private void writeObject(ObjectOutputStream stream) throws IOException {
    synchronized (this) {
      stream.defaultWriteObject();
    }
  }

  /**
   * Used for de-serialization
   */
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    synchronized (this) {
      stream.defaultReadObject();
      
      initAdminNotes();
    }
  }

  private synchronized void saveToProperties() {
    if (channel == null) {
      initAdminNotes();
      if (channel == null) {
        return;
      }
    }

    try {
      // Writes the full property set, not just the changed key.
      properties.updateAndSave(propertiesFile);
    } catch (Exception e) {
      logger.warn("Could not save admin notes", e);
    }
  }

  /**
   * Updates a note
   */
  public synchronized void updateNote(String key, String value) {
    if (channel == null) {
      initAdminNotes();
      if (channel == null) {
        return;
      }
    }

    // Null values are ignored.
    if (value != null) {
      // get returns "" for a missing key, so setting a new key to "" counts as unchanged and is
      // not saved.
      if (!value.equals(get(key))) {
        properties.put(key, value);
        saveToProperties();
      }
    }
  }

  public synchronized String get(String key) {
    if (channel == null) {
      initAdminNotes();
      if (channel == null) {
        return "";
      }
    }

    // Missing keys read as "".
    return Util.getString(properties.get(key), "");
  }


  /////////////////////////////////////////////////////////////
  // Singleton
  /////////////////////////////////////////////////////////////

  protected static AdminNotes instance  = null;

  /**
   * This method is used to access the AdminNotes instance (singleton pattern).
   * <p>
   * 
   * @return The AdminNotes instance
   */
  public static synchronized AdminNotes getInstance() {
    // Synchronized so concurrent first calls create only one instance.
    if (instance == null) {
      instance = new AdminNotes();
    }
    return instance;
  }


  /////////////////////////////////////////////////////////////
  // Static Method
  /////////////////////////////////////////////////////////////

  public static void saveNote(String key, String value) {
    getInstance().updateNote(key, value);
  }
  
  public static void getNote(String key) {
    getInstance().get(key);
  }
  
  
}
