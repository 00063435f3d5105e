/*
 * Lazily creates one shared instance that caches the default chart colors read from a channel
 * property. The instance is registered as a properties listener, so every properties change
 * reloads the array.
 */
package com.daldator.jcms.chart;

import com.daldator.jcms.Channel;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;

public class ChartManager implements JPropertiesListener {

  // ----------------------------------------------------------------------
  // Singleton pattern
  // ----------------------------------------------------------------------
  private static ChartManager _instance = null;

  private ChartManager () { }

  /**
   * Synchronization stops concurrent first calls from creating two instances; init runs before the
   * listener is registered, so the colors are loaded before any reload can happen.
   */
  public static synchronized ChartManager getInstance() {
    if (_instance == null) {
      _instance = new ChartManager();
      _instance.init();
      Channel.getChannel().addPropertiesListener(_instance);
    }
    return _instance;
  }

  // ----------------------------------------------------------------------
  // Props
  // ----------------------------------------------------------------------
  private static String DEFAULT_COLORS_PROP = "com.daldator.chart.default-colors";


  /**
   * Stays null when the property is not set, because null is the default passed to the lookup.
   */
  protected String[] defaultColors = null;

  public void propertiesChange(JProperties p) {
    init();
  }

  private void init() {
    defaultColors = Channel.getChannel().getStringArrayProperty(DEFAULT_COLORS_PROP, null);
  }


  // ----------------------------------------------------------------------
  //
  //          Public API
  //
  // ----------------------------------------------------------------------

  public String[] getDefaultColors() {
    return defaultColors;
  }


}
