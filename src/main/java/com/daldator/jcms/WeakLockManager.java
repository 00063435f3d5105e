package com.daldator.jcms;

import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * WeakLock manager. Notice: this does not prevent database record modification.
 * It is used to prevent inadvertently edition.
 */
public class WeakLockManager implements JPropertiesListener {

  // Attributes
  // ///////////////////////////////////////////////////////////////

  private static final Logger logger     = Logger.getLogger(WeakLockManager.class);

  public static final String  REVISION   = "$Revision: 105194 $";

  /**
   * Created eagerly when the class loads. Construction reads the timeout and registers a
   * properties listener, so the Channel must already be available.
   */
  private static final WeakLockManager SINGLETON  = new WeakLockManager();

  private Channel             channel    = Channel.getChannel();
  private Map<String, WeakLockEntry>       map        = null;
  private long                lockTimeout;

  // Singleton
  // ///////////////////////////////////////////////////////////////

  private WeakLockManager() {
    init();
  }

  public static WeakLockManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    // init empty map
    map = Collections.synchronizedMap(new HashMap<String, WeakLockEntry>());

    initProperties();
    channel.addPropertiesListener(this);
  }

  private void initProperties() {
    // The property is in minutes. The default 60 gives 60 * 60 * 1000 = 3,600,000 ms, and the
    // final long factor makes the product a long.
    lockTimeout = channel.getIntegerProperty("channel.lock-timeout", 60) * 60 * 1000l;
  }

  /**
   * Locks a data item concerning a member.
   * 
   * @param data
   *          object to be locked
   * @param mbr
   *          locker of the object
   */
  public synchronized void lock(Data data, Member mbr) {
    // Null arguments are ignored silently.
    if (data == null || mbr == null) {
      return;
    }

    // An expired lock is cleared first, so another member can take it over.
    checkLockTimeout(data);

    // lock
    WeakLockEntry lockEntry = map.get(data.getId());
    // A lock held by another member is left untouched. Relocking by the same owner replaces the
    // entry and refreshes its date.
    if (lockEntry != null) {  // already locked ?
      Member lockMember = lockEntry.getMember();
      if (!JcmsUtil.isSameId(mbr, lockMember)) {
        return;
      }
    }

    lockEntry = new WeakLockEntry(mbr);
    map.put(data.getId(), lockEntry);
    if (logger.isDebugEnabled()) {
      logger.debug("'" + data + "' locked by '" + mbr + "' at " + lockEntry.getLockDate());
    }
  }

  /**
   * Unlocks a data item for a specific member.
   * 
   * @param data
   *          object to be unlocked
   * @param mbr
   *          locker of the object
   */
  public void unlock(Data data, Member mbr) {
    // A lock held by another member is left in place. With no entry, the remove below does
    // nothing.
    if (data == null || mbr == null) {
      return;
    }

    // member by the object
    WeakLockEntry lockEntry = map.get(data.getId());
    if (lockEntry != null) {
      Member lockMember = lockEntry.getMember();
      if (!JcmsUtil.isSameId(mbr, lockMember)) {
        return;
      }
    }

    // do unlocking
    map.remove(data.getId());
    if (logger.isDebugEnabled()) {
      logger.debug("unlock '" + data + "'");
    }
  }

  /**
   * Unlocks a data item.
   * 
   * @param data
   *          object to be unlocked
   */
  public void unlock(Data data) {
    if (data == null) {
      return;
    }

    // Removes the lock whatever member holds it.
    map.remove(data.getId());
  }

  /**
   * Gets the lock owner or null if it has no lock.
   * 
   * @param data
   *          locked object
   * @return object lock owner
   */
  public Member getLockMember(Data data) {
    // Expiry is checked first, so an expired lock reports null.
    checkLockTimeout(data);

    WeakLockEntry lockEntry = map.get(data.getId());
    if (lockEntry == null) {
      return null;
    }
    return lockEntry.getMember();
  }

  /**
   * Gets the lock date or null if it has no lock.
   * 
   * @param data
   *          locked object
   * @return object lock date
   */
  public Date getLockDate(Data data) {
    checkLockTimeout(data);

    WeakLockEntry lockEntry = map.get(data.getId());
    if (lockEntry == null) {
      return null;
    }
    return lockEntry.getLockDate();
  }

  /**
   * Is data item locked by another one ?
   * 
   * @param data
   *          locked object
   * @return boolean
   */
  public boolean isLocked(Data data) {
    checkLockTimeout(data);

    return map.containsKey(data.getId());
  }

  /**
   * Is data item locked by a specific member ?
   * 
   * @param data
   *          locked object
   * @param mbr
   *          possible locker
   * @return boolean
   */
  public boolean isLockedBy(Data data, Member mbr) {
    // Unlike isLocked, this does not check expiry, so an entry past the timeout still counts until
    // another call clears it.
    WeakLockEntry lockEntry = map.get(data.getId());
    if (lockEntry == null) {
      return false;
    }
    return JcmsUtil.isSameId(lockEntry.getMember(), mbr);
  }

  /**
   * Checks the member who owns the lock of an object.
   * 
   * @param data
   *          locked object
   * @param mbr
   *          possible locker
   * @return true if <var>mbr</var> is allowed to access <var>data</var>
   */
  public boolean checkLockMember(Data data, Member mbr) {
    Member lockMember = getLockMember(data);
    // True when the data is unlocked or held by mbr.
    return (lockMember == null || JcmsUtil.isSameId(lockMember, mbr));
  }

  /**
   * Returns the lock timeout in milliseconds. Default is 1 hour.
   */
  public long getLockTimeout() {
    return lockTimeout;
  }

  /**
   * Sets the lock timeout in milliseconds.
   * 
   * @param val
   *          lock timeout
   */
  public void setLockTimeout(long val) {
    // Replaced by the configured value on the next properties change.
    lockTimeout = val;
  }

  /**
   * Checks and unlocks an expired lock.
   * 
   * @param data
   *          a locked object
   */
  private void checkLockTimeout(Data data) {
    if (data == null) {
      return;
    }

    WeakLockEntry lockEntry = map.get(data.getId());
    if (lockEntry == null) {
      return;
    }

    Date lockDate = lockEntry.getLockDate();
    // An entry without a date never expires.
    if (lockDate == null) {
      return;
    }

    // check timeout
    if ((System.currentTimeMillis() - lockDate.getTime()) > lockTimeout) {
      unlock(data);
    }
  }

  // JPropertiesListener interface
  // //////////////////////////////////////////////////////////////////////

  /**
   * Resets properties.
   * 
   * @param props
   *          properties changed
   */
  @Override
  public void propertiesChange(JProperties props) {
    // Reloads the timeout and overrides any value set through setLockTimeout.
    initProperties();
  }

}
