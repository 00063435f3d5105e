/*
 * Shared property-key fragments, a number format and default chart colours used by the indicator
 * portlet components.
 */
package com.daldator.jcms.uicomponent.indicator;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class IndicatorConstants {

   public static final String METRIC_PREFIX            = "indicator.metric.";
   public static final String POLICY_SUFFIX            = ".policy";
   public static final String LABEL_SUFFIX             = ".label";
   public static final String LINK_SUFFIX              = ".link";
   public static final String LINK_LABEL_SUFFIX        = ".link-label";
   /**
    * Resolves to "indicator.metric.core.portlet.show-more", the property whose text is shown when
    * a portlet defines no link label of its own.
    */
   public static final String DEFAULT_LINK_LABEL_PROP  = IndicatorConstants.METRIC_PREFIX + "core.portlet.show-more";

   private IndicatorConstants() {};

   /**
    * Formats numbers with no fraction digits, rounding half-even, so 42.6 becomes "43".
    */
   public static final NumberFormat FORMATTER = new DecimalFormat("##");

   public static final String DEFAULT_PRIMARY_COLOR   = "#4bc0c0";
   public static final String DEFAULT_SECONDARY_COLOR = "#EEE";

}
