package com.daldator.jcms;

import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * <code>DataRight</code> class is the root of all Rights.
 * 
 * This class contains the following attributes:
 * <ul>
 * <li><code>publish</code>: the rights to publish a Data present in the databases.</li>
 * <li><code>updateOther</code>: the rights to update a Data not owned by the Member.</li>
 * <li><code>deleteOther</code>: the rights to delete a Data not owned by the Member.</li>
 * </ul>
 * <p>
 */
public class DataRight extends Data {

  public static final String REVISION = "$Revision: 112717 $";
  
  private static final Logger logger = Logger.getLogger(DataRight.class);

  // Publish action on a Data
  protected boolean publish;
  // UpdateOther action on a Data
  protected boolean updateOther;
  // DeleteOther action on a Data
  protected boolean deleteOther;

  // ===========================================================================
  //
  // CONSTRUCTORS
  //
  // ===========================================================================

  /**
   * Deserialization constructor for DataRight.
   */
  public DataRight() {
    super();
  }

  /**
   * Constructor for DataRight.
   */
  public DataRight(boolean publish, boolean updOther, boolean delOther, Member u, DataExtension ext) {
    super(u, ext);
    this.publish = publish;
    this.updateOther = updOther;
    this.deleteOther = delOther;
  }

  /**
   * Duplication constructor for DataRight.
   */
  public DataRight(DataRight r) {
    super(r);
    publish = r.publish;
    updateOther = r.updateOther;
    deleteOther = r.deleteOther;
  }

  // ===========================================================================
  //
  // DATARIGHT A(ccessor)s
  //
  // ===========================================================================

  public boolean canPublish(Data d) {
    // The Data argument is ignored: a DataRight answers the same for any data. The same holds for
    // canUpdateOther and canDeleteOther.
    return publish;
  }

  public boolean canUpdateOther(Data d) {
    return updateOther;
  }

  public boolean canDeleteOther(Data d) {
    return deleteOther;
  }

  // ===========================================================================
  //
  // DATARIGHT s(tatic) METHOD
  //
  // ===========================================================================

  /**
   * Calculate union of set. Works for any sub-class of <code>DataRight</code>
   * 
   * @param rightSet
   *          the set of JCMS rights
   * @return a DataRight with cumulative right
   */
  public static DataRight unionRightSet(TreeSet rightSet) {
    try {
      // Initialize result
      DataRight tmpRtdr = (DataRight) rightSet.first().getClass().getDeclaredConstructor().newInstance();
      CategoryRight tmpCdr = null;
      boolean isCategoryRight = tmpRtdr instanceof CategoryRight;
      if (isCategoryRight) {
        tmpCdr = (CategoryRight) tmpRtdr;
      }

      // If the first element is a CategoryRight, every element must be one, or the cast fails.
      // Each flag is ORed, e.g. publish-only plus updateOther-only gives both true.
      for (Iterator i = rightSet.iterator(); i.hasNext();) {
        DataRight rtdr = (DataRight) i.next();
        tmpRtdr.publish |= rtdr.publish;
        tmpRtdr.updateOther |= rtdr.updateOther;
        tmpRtdr.deleteOther |= rtdr.deleteOther;
        if (isCategoryRight) {
          tmpCdr.addRoots(((CategoryRight) rtdr).getRoots());
        }
      }
      // remove redundant roots
      if (isCategoryRight && tmpCdr.getRoots() != null) {
        // A root whose ancestor is also a root is redundant, since the ancestor already covers it.
        // Removal waits until both loops finish, so the set is not changed while iterated.
        TreeSet redundantRoots = new TreeSet();
        for (Iterator iter0 = tmpCdr.getRoots().iterator(); iter0.hasNext();) {
          Category category0 = (Category) iter0.next();
          if (category0 == null) {
            continue;
          }
          for (Iterator iter1 = tmpCdr.getRoots().iterator(); iter1.hasNext();) {
            Category category1 = (Category) iter1.next();
            if(category1 == null) continue;
            if (category0.hasAncestor(category1)) {
              redundantRoots.add(category0);
            }
          }
        }
        for (Iterator iter = redundantRoots.iterator(); iter.hasNext();) {
          tmpCdr.getRoots().remove(iter.next());
        }
      }
      return tmpRtdr;
    } catch (ReflectiveOperationException e) {
      // This is code failure, yet log it
      logger.warn("An exception occured while creating union of DataRight Set", e);
      // Null is returned when the right class cannot be instantiated reflectively.
      return null;
    }
  }

  /**
   * Method toString.
   * 
   * @return String for display purpose.
   */
  @Override
  public String toString() {
    return "[publish:" + publish + "] [updateOther:" + updateOther + "] [deleteOther:" + deleteOther + "]";
  }

  public boolean getPublish() {
    return publish;
  }

  public void setPublish(boolean p) {
    this.publish = p;
  }

  public boolean getUpdateOther() {
    return updateOther;
  }

  public void setUpdateOther(boolean p) {
    this.updateOther = p;
  }

  public boolean getDeleteOther() {
    return deleteOther;
  }

  public void setDeleteOther(boolean p) {
    this.deleteOther = p;
  }

}
