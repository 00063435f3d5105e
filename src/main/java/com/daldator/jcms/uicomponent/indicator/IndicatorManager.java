/*
 * Builds Indicator values for indicator portlets in one of two ways: from the portlet's own
 * fields, or through a policy class named in channel properties. In metric mode the manager looks
 * up the "<metric>.policy" property and instantiates that class reflectively. It then passes the
 * class the portlet's raw parameter string, which policies turn into a map with
 * getMetricParametersMap. getMetricSet lists metric keys from the same property group. One
 * stateless instance is shared by all callers.
 */
package com.daldator.jcms.uicomponent.indicator;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Channel;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import generated.PortletIndicator;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class IndicatorManager {

   private static final String         INDICATOR_PREFIX_PROP = "indicator.metric";
   private static final Logger         LOGGER                = Logger.getLogger(IndicatorManager.class);
   private static final IndicatorManager SINGLETON           = new IndicatorManager();

   private IndicatorManager() {}

   public static IndicatorManager getInstance() {
      return SINGLETON;
   }

   /**
    * Returns null when either argument is null. For percentage portlets the target is fixed at
    * 100, whatever target value is stored.
    */
   public Indicator getManualIndicator(PortletIndicator portletIndicator, IndicatorContext context) {
      if (portletIndicator == null || context == null) {
         return null;
      }

      double          targetValue = portletIndicator.getPercentage() ? 100D : portletIndicator.getTargetValue();
      Indicator indicator = new Indicator();
      // Reads the value through the JSP context first, and falls back to the stored value when the
      // portlet has no such field.
      try {
         indicator.setValue(portletIndicator.getDoubleFieldValue(context.getJcmsContext(), "value"));
      } catch (NoSuchFieldException e) {
         indicator.setValue(portletIndicator.getValue());
      }
      indicator.setTargetValue(targetValue);
      indicator.setPercentage(portletIndicator.getPercentage());
      indicator.setUnit(portletIndicator.getUnit());
      indicator.setLabel(portletIndicator.getLabel(context.getUserLang()));
      String linkType = portletIndicator.getLinkType();
      // Link data is filled only when the link type is neither empty nor "none". The link label is
      // set even if no link resolves, and a category link takes precedence over a publication
      // link.
      if (Util.notEmpty(linkType) && !"none".equals(linkType)) {
         indicator.setLinkLabel(portletIndicator.getLinkLabel(context.getUserLang()));
         if (Util.notEmpty(portletIndicator.getCategorylink(context.getMember()))) {
            indicator.setLink(portletIndicator.getFirstCategorylink(context.getMember()).getDisplayUrl(context.getUserLocale()));
         } else if (Util.notEmpty(portletIndicator.getPublicationLink())) {
            indicator.setLink(portletIndicator.getPublicationLink().getDisplayUrl(context.getUserLocale()));
         }
      }
      return indicator;
   }

   public Indicator getIndicator(PortletIndicator portletIndicator, IndicatorContext context, String userLang) {
      if (portletIndicator == null) {
         return null;
      }
      // Returns null when no policy class is configured for the metric or the class cannot be
      // instantiated. A non-empty portlet label in the given language replaces the label the
      // policy produced.
      IndicatorPolicy policy = getInstance().getPolicy(portletIndicator.getMetric());
      if (policy == null) {
         return null;
      }
      Indicator indicator = policy.getIndicator(portletIndicator.getMetric(), portletIndicator.getMetricParameters(), context);

      if (Util.notEmpty(portletIndicator.getLabel(userLang))) {
         indicator.setLabel(portletIndicator.getLabel(userLang));
      }
      return indicator;
   }

   public Set<String> getMetricSet() {
      Set<String>       metricSet       = new HashSet<String>();
      LangProperties    groupProperties = Channel.getChannel().getProperties(INDICATOR_PREFIX_PROP);

      // An empty property group gives null, not an empty set. Every other key is kept unless it
      // ends in ".policy".
      if (Util.isEmpty(groupProperties.keySet())) {
         return null;
      }

      for (String key : (Set<String>) (Set) groupProperties.keySet()) {
         if (key.endsWith(IndicatorConstants.POLICY_SUFFIX)) {
            continue;
         }
         metricSet.add(key);
      }
      return metricSet;
   }

   public IndicatorPolicy getPolicy(String metric) {
      String property = Channel.getChannel().getProperty(metric + IndicatorConstants.POLICY_SUFFIX, "");
      if (Util.notEmpty(property)) {
         try {
            // The configured class needs an accessible no-argument constructor. Loading or
            // construction failures are logged and lead to null.
            return (IndicatorPolicy) Class.forName(property).newInstance();
         } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            LOGGER.warn("Cannot resolve indicator policy", e);
         }
      }
      return null;
   }

   public Map<String, Object> getMetricParametersMap(String metricParams) {
      Map<String, Object> resultsMap = new HashMap<>();
      // Null or empty input, or text Jackson cannot parse, gives an empty map. For example,
      // {"type":"News","currentWS":true} gives two entries.
      if (Util.isEmpty(metricParams)) {
         return resultsMap;
      }

      ObjectMapper mapper = new ObjectMapper();
      try {
         resultsMap = mapper.readValue(metricParams, new TypeReference<Map<String, Object>>() {});
      } catch (IOException e) {
         LOGGER.warn("Cannot read metrics parameters", e);
      }
      return resultsMap;
   }
}
