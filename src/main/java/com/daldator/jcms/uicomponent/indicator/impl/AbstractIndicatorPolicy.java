/*
 * Base policy whose getIndicator returns null. Subclasses such as the query-count policy override
 * it to compute an actual value.
 */
package com.daldator.jcms.uicomponent.indicator.impl;

import com.daldator.jcms.uicomponent.indicator.Indicator;
import com.daldator.jcms.uicomponent.indicator.IndicatorContext;
import com.daldator.jcms.uicomponent.indicator.IndicatorPolicy;

public class AbstractIndicatorPolicy implements IndicatorPolicy {

   @Override
   public Indicator getIndicator(String metric, String metricParameters, IndicatorContext context) {
      return null;
   }

}
