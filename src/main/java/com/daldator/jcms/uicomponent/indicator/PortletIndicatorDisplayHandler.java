/*
 * Form handler behind the indicator portlet view. It loads the portlet publication by id, builds
 * its Indicator once and exposes a label, unit, link label and pie chart. getIndicator yields null
 * until setPortletIndicator has loaded a publication. The label, unit and chart getters read the
 * cached indicator field directly, so it must be built first. The handler itself is passed to
 * policies as their JSP context.
 */
package com.daldator.jcms.uicomponent.indicator;

import com.daldator.jcms.chart.PieChart;
import com.daldator.jcms.chart.RatioData;
import com.daldator.jcms.chart.series.RatioSeries;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import generated.PortletIndicator;

public class PortletIndicatorDisplayHandler extends JcmsFormHandler{

   public enum IndicatorType {
      MANUAL,
      METRIC;
   }

   protected PortletIndicator portletIndicator;
   protected Indicator indicator;
   /**
    * Becomes true only after a portlet was found, so a null result from a missing portlet is not
    * cached and a later call tries again.
    */
   protected boolean isIndicatorInitialized;

   @Override
   protected void init() {
      super.init();
      getIndicator();
   }

   public void addFrontEndDependencies() {
      addCSSHeader("css/daldator/core/components/indicator/indicator.css");
   }

   public Indicator getIndicator() {
      if (isIndicatorInitialized) {
         return indicator;
      }
      final PortletIndicator portletIndicator = getAvailablePortletIndicator();
      if (portletIndicator == null) {
         return null;
      }
      // An empty type means MANUAL. Any other value must match an enum constant name exactly,
      // because valueOf throws otherwise.
      IndicatorType indicatorType = Util.notEmpty(portletIndicator.getIndicatorType()) ? IndicatorType.valueOf(portletIndicator.getIndicatorType()) : IndicatorType.MANUAL;
      Indicator indicator         = null;

      if (indicatorType == IndicatorType.MANUAL) {
         indicator = IndicatorManager.getInstance().getManualIndicator(portletIndicator, getIndicatorContext());
      } else {
         indicator = IndicatorManager.getInstance().getIndicator(portletIndicator, getIndicatorContext(), getUserLang());
      }
      this.indicator = indicator;
      isIndicatorInitialized = true;
      return indicator;
   }

   private IndicatorContext getIndicatorContext() {
      return new IndicatorContext(getLoggedMember(), getUserLang(), getUserLocale(), getWorkspace(), getAvailablePortletIndicator(), this);
   }

   public String getLabel() {
      String label = portletIndicator.getLabel(userLang);
      if (Util.notEmpty(label)) {
         return label;
      } else {
         return indicator.getLabel();
      }
   }

   public String getLinkLabel(String linkLabel) {
      // An empty link label falls back to the localized show-more property text.
      return Util.isEmpty(linkLabel) ? glp(IndicatorConstants.DEFAULT_LINK_LABEL_PROP) : linkLabel;
   }

   public String getUnit() {
      // Percentage indicators always show "%", ignoring any configured unit. Without a unit the
      // result is an empty string.
      if (indicator.isPercentage()) {
         return "%";
      }
      if (Util.notEmpty(indicator.getUnit())) {
         return indicator.getUnit();
      }
      return "";
   }

   public PieChart getChart() {
      PortletIndicator pi             = getAvailablePortletIndicator();
      String           primaryColor   = Util.isEmpty(pi.getPrimaryColor())   ? IndicatorConstants.DEFAULT_PRIMARY_COLOR : pi.getPrimaryColor();
      String           secondaryColor = Util.isEmpty(pi.getSecondaryColor()) ? IndicatorConstants.DEFAULT_SECONDARY_COLOR : pi.getSecondaryColor();

      double           value          = indicator.getValue();

      RatioSeries      series         = new RatioSeries();
      series.add(indicator.getLabel(), new RatioData(value, primaryColor, null));
      // Ratio indicators get a second slice in the secondary colour for what remains up to the
      // target, clamped at zero. A value of 30 with a target of 100 gives 70, and a value of 120
      // gives 0.
      if (indicator.isRatio()) {
         double remainingTarget = indicator.getTargetValue() - value;
         if (remainingTarget < 0) {
            remainingTarget = 0;
         }
         // "&nbsp;" as the series name gives the remainder slice a label that renders blank.
         series.add("&nbsp;", new RatioData(remainingTarget,  secondaryColor, null));
      }

      PieChart pieChart = new PieChart().showPercent()
                                        .hideLegend()
                                        .animate(pi.getAnimation())
                                        .addSeries(series);
      return pieChart;
   }

   public void setPortletIndicator(String portletIndicatorId) {
      // The cast assumes the id names a PortletIndicator publication.
      this.portletIndicator = (PortletIndicator) channel.getPublication(portletIndicatorId);
   }

   public PortletIndicator getAvailablePortletIndicator() {
      return portletIndicator;
   }

}
