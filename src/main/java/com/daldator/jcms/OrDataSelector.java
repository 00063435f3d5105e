package com.daldator.jcms;

/**
 * This class is a simple OR implementation on top of DataSelector interface.
 * It is a composite pattern.
 */

public class OrDataSelector implements DataSelector {

  public static final String REVISION = "$Revision: 39327 $";

  DataSelector[] dsArray;

  public OrDataSelector(DataSelector ds1, DataSelector ds2) {
    this.dsArray = new DataSelector[]{ds1, ds2};
  }

  public OrDataSelector(DataSelector ds1, DataSelector ds2, DataSelector ds3) {
    this.dsArray = new DataSelector[]{ds1, ds2, ds3};
  }

  /**
   * The given array is kept as is, not copied.
   */
  public OrDataSelector(DataSelector... dsArray) {
    this.dsArray = dsArray;
  }

  /**
   * Returns true at the first matching selector. An empty array selects nothing, and a null
   * element throws NullPointerException.
   */
  public boolean isSelected(Data d) {
    for (int i = 0; i < this.dsArray.length; i++) {
      if (this.dsArray[i].isSelected(d)) {
        return true;
      }
    }
    return false;
  }
}
