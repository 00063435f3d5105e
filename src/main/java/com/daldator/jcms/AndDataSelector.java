/*
 * Selects data only when every wrapped selector selects it. Selectors are checked in array order,
 * and the first rejection stops the check. An empty array selects all data.
 */
package com.daldator.jcms;

public class AndDataSelector implements DataSelector {

  public static final String REVISION = "$Revision: 39327 $";

  /**
   * The array is stored as passed, so later changes to a caller's array affect this selector.
   */
  DataSelector[]             dsArray;

  public AndDataSelector(DataSelector firstDS, DataSelector secondDS) {
    this(new DataSelector[] { firstDS, secondDS });
  }

  public AndDataSelector(DataSelector firstDS, DataSelector secondDS, DataSelector thirdDS) {
    this(new DataSelector[] { firstDS, secondDS, thirdDS });
  }

  public AndDataSelector(DataSelector... ds) {
    this.dsArray = ds;
  }

  @Override
  public boolean isSelected(Data data) {
    for (int i = 0; i < dsArray.length; i++) {
      if (!dsArray[i].isSelected(data)) {
        return false;
      }
    }

    return true;
  }
}
