/*
 * Strategy that builds an Indicator for one configured metric.
 */
package com.daldator.jcms.uicomponent.indicator;

public interface IndicatorPolicy {

   Indicator getIndicator(String metric, String metricParameters, IndicatorContext context);

}
