package com.daldator.jcms;

import java.util.function.Predicate;

@FunctionalInterface
public interface DataSelector extends Predicate<Data> {
  
  /**
   * @version $Revision: 98099 $
   */
  public static final String REVISION = "$Revision: 98099 $";

  /**
   * Select a data or not.
   * 
   * @param data
   *          the data
   * @return <code>true</code> if data have to be selected, or <code>false</code> otherwise.
   */
  boolean isSelected(Data data);

  /**
   * Makes any selector usable as a Predicate<Data>, for example in stream filters, by delegating
   * to isSelected.
   */
  @Override
  default boolean test(Data  data) {
    return isSelected(data);
  }
  
}
