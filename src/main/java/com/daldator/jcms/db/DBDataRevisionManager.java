/*
 * Creates, stores and loads the revisions of historized data through Hibernate. The revision class
 * for a data class is found by appending "Revision" to the data class name and loading it through
 * the Channel. addRevision builds a revision by reflection, sets its author and current delegate,
 * and saves it. The loading methods query by data id, oldest revision first, and mark each loaded
 * revision read-only in the session.
 */
package com.daldator.jcms.db;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.util.Util;

import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DBDataRevisionManager {

  public static final String REVISION = "$Revision: 129893 $";

  private static final Logger LOGGER = Logger.getLogger(DBDataRevisionManager.class);

  /**
   * Naming rule for revision classes: for example, the data class x.Article maps to
   * x.ArticleRevision.
   */
  private static final String REVISION_CLASS_SUFFIX = "Revision";

  /**
   * Property names used when querying revisions by data id and sorting them by date.
   */
  public static final String REV_DATA_ID_FIELD = "revDataId";
  public static final String REV_DATE_FIELD = "revDate";

  private static final DBDataRevisionManager SINGLETON = new DBDataRevisionManager();

  private Channel channel = Channel.getChannel();
  
  private DBDataRevisionManager() {}

  public static DBDataRevisionManager getInstance() {
    return SINGLETON;
  }
  
  public List<DBDataRevision> getRevisionList(Data d) {
    if (d == null) return null;
    return getRevisionList(d.getClass(), d.getId());
  }
  
  /**
   * Accepts either a revision class, used as is, or a data class, mapped to its revision class.
   * Results are sorted by revision date in ascending order, oldest first.
   */
  public List<DBDataRevision> getRevisionList(Class clazz, String id) {
    if (id == null)return null;
    
    List<DBDataRevision> revList;
    if (DBDataRevision.class.isAssignableFrom(clazz)) {
      revList = HibernateUtil.query((Class<DBDataRevision>)clazz, REV_DATA_ID_FIELD, id ,REV_DATE_FIELD + " asc");
    }
    else {
      revList = HibernateUtil.query(getRevisionClass(clazz), REV_DATA_ID_FIELD, id, REV_DATE_FIELD + " asc");
    }
    
    for (DBDataRevision rev : revList) {
      // Avoid hibernate to update modified DBDataRevision instance
      HibernateUtil.getSession().setReadOnly(rev, true);
    }
    
    return revList;
  }
  
  
  /**
   * Returns null both for a null class and for a data class that has no revision class.
   */
  public Class getRevisionClass(Class clazz) {
    try {
      if (clazz == null) return null;
      return channel.getClass(clazz.getName() + REVISION_CLASS_SUFFIX);
    }
    catch (ClassNotFoundException ignored) {
      return null;
    }
  }

  /**
   * Expects an id of exactly two underscore-separated parts and uses the second as the class name;
   * for example, "abc_Article" looks up "ArticleRevision". Any other shape, or a class that cannot
   * be found, gives null.
   */
  private Class getRevisionClass(String id) {
    try {
      String tmp[] = Util.split(id, "_");
      if (Util.getSize(tmp) != 2) return null;
  
      return Channel.getChannel().getClass(tmp[1] + REVISION_CLASS_SUFFIX);
    }
    catch (ClassNotFoundException ignored) {
      return null;
    }

  }

  
  public List<Data> getRevisionDataList(Data d) {
    if (d == null) return null;
    return getRevisionDataList(d.getClass(), d.getId());
  }
  
  /**
   * Passes the revision class itself, which getRevisionList uses directly without mapping it
   * again.
   */
  public List<Data> getRevisionDataList(String id) {
    Class revClass = getRevisionClass(id);
    if (revClass == null) return null;
    return getRevisionDataList(revClass, id);
  }
  
  @SuppressWarnings("unchecked")
  public List<Data> getRevisionDataList(Class clazz, String id) {
    List<DBDataRevision> revList = getRevisionList(clazz, id);
    if (revList == null) {
      return null;
    }
    
    List<Data> revDataList = new ArrayList<Data>(revList.size());
    for (DBDataRevision r : revList) {
      revDataList.add(r.getRevisionData());
    }
    return revDataList;
  }
  
  @SuppressWarnings("unchecked")
  private DBDataRevision buildDBDataRevision(DBData d, int op) {
    try {
      if (!(d instanceof HistorizedDBData)) {
        return null;
      }
      
      if (d.getRowId() == null) {
        return null;
      }
      
      Class revClass = channel.getClass(d.getClass().getName() + REVISION_CLASS_SUFFIX);
      Constructor constructor = revClass.getConstructor(new Class[] {d.getClass(), int.class});
      return (DBDataRevision) constructor.newInstance(new Object[] {d, new Integer(op)});
    }
    catch (Exception e) {
      LOGGER.warn(MessageFormat.format("Cannot build a revision of {0}", JcmsUtil.dataToString((Data) d)), e);
      return null;
    }
    
  }
  
  /**
   * Returns null and saves nothing when no revision can be built. Otherwise the revision is saved,
   * and its assigned row id appears in the debug message.
   */
  public DBDataRevision addRevision(DBData d, int op, Member author) {
    
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("Prepare a new revision of {0}", JcmsUtil.dataToString((Data) d)));
    }
    
    DBDataRevision rev = buildDBDataRevision(d, op);
    if (rev == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("Cannot add a new revision of {0}: DataRevision is null", JcmsUtil.dataToString((Data) d)));
      }
      return null;
    }
    // Author and delegate must be set before save so that they are stored with the row.
    rev.setRevAuthor(author);
    rev.setRevDelegate(channel.getCurrentDelegateMember());
    
    HibernateUtil.save(rev);
    
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("Added a new revision {0} of {1} with op {2}", rev.getRowId(), JcmsUtil.dataToString((Data) d), op));
    }
    
    return rev;
  }
}
