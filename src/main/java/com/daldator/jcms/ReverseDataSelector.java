/*
 * Wraps another DataSelector and selects exactly the data it rejects.
 */
package com.daldator.jcms;

/**
 * Reverse DataSelector
 */
public class ReverseDataSelector implements DataSelector {

  /** Revision */
  public static final String REVISION = "$Revision: 14756 $";

  DataSelector dataSelector;

  public ReverseDataSelector(DataSelector dataSelector) {
    this.dataSelector = dataSelector;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isSelected(Data d) {
    // Negates the wrapped selector's answer; the wrapped selector must not be null.
    return !dataSelector.isSelected(d);
  }
}
