package com.daldator.jcms;

import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jstore.StoreListener;
import com.daldator.util.Util;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * <p>
 * FileIndexManager is a service to handle file-based index
 * </p>
 * <p>
 * Can be used to index a set of filenames to be efficiently checked with
 * {@link FileIndexManager#getIndexedDataSet}
 * </p>
 */
public class FileIndexManager {

  public static final String REVISION = "$Revision: 119194 $";

  private static final Logger logger = Logger.getLogger(FileIndexManager.class);

  Channel channel;

  HashMap<String, TreeSet<Data>> index;

  public FileIndexManager() {
    channel = Channel.getChannel();
    index = new HashMap<String, TreeSet<Data>>();

    try {
      // The listener class is loaded by name and must have a public constructor taking a HashMap.
      // It receives this same map, so its updates are what fill the index.
      Constructor c = channel.getClass("generated.FileIndexListener").getConstructor(HashMap.class);

      StoreListener listener = (StoreListener) c.newInstance(index);

      channel.addStoreListener(listener, true);
    } catch (Exception ex) {
      // Any failure, such as a missing class or no matching constructor, is only logged. Lookups
      // still work, but the in-memory index is never filled by the listener.
      logger.error("File Index will not be available", ex);
    }
  }

  public HashMap<String, TreeSet<Data>> getIndex() {
    return index;
  }

  /**
   * return the set for a given filename
   * @param fileName the filename to look up
   * @return the related dataSet
   */
  public TreeSet<Data> getIndexedDataSet(String fileName) {
    return getIndexedDataSet(fileName, true);
  }

  /**
   * @param fileName the filename to look up
   * @param isSearchInDataBase <code>true</code> if the filename should also be searched in the database.
   *          In this case, return the content of the cache enhanced with result of the query
   * @return the related dataSet
   */
  public TreeSet<Data> getIndexedDataSet(String fileName, boolean isSearchInDataBase) {
    TreeSet<Data> ds = index.get(fileName);
    // Also check the DBFileDocument table
    if (isSearchInDataBase && fileName != null
        && fileName.length() <= channel.getIntegerProperty("dbfiledocument.filename-max-length", 255)) {
      DBFileDocument doc = HibernateUtil.queryUnique(DBFileDocument.class, "filename", fileName);
      if (doc != null) {
        // Copies into a new set, so adding the database result never changes the set held in the
        // shared index.
        TreeSet<Data> tmp = new TreeSet<Data>();
        if (ds != null)
          tmp.addAll(ds);
        ds = tmp;
        ds.add(doc);
      }
    }

    if (ds == null) {
      // Never returns null. An unknown or null filename with no database match gives an empty set.
      return Util.emptyTreeSet();
    }
    return ds;
  }
}
