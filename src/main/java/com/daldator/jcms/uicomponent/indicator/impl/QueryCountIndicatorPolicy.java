/*
 * Counts publications that match JSON parameters and returns that count as the indicator value.
 * The parameter map, parsed by IndicatorManager, configures a database QueryHandler run as the
 * context member. Only the value of the returned Indicator is set.
 */
package com.daldator.jcms.uicomponent.indicator.impl;

import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.uicomponent.indicator.Indicator;
import com.daldator.jcms.uicomponent.indicator.IndicatorContext;
import com.daldator.jcms.uicomponent.indicator.IndicatorManager;
import com.daldator.util.Util;

import java.util.Map;

import org.apache.log4j.Logger;

public class QueryCountIndicatorPolicy extends AbstractIndicatorPolicy {

   private static final Logger LOGGER = Logger.getLogger(QueryCountIndicatorPolicy.class);

   @Override
   public Indicator getIndicator(String metric, String metricParameters, IndicatorContext context) {
      return getQueryCountIndicator(metricParameters, context);
   }

   private Indicator getQueryCountIndicator(String metricParameters, IndicatorContext context) {
      Map<String, Object> metricParametersMap = IndicatorManager.getInstance().getMetricParametersMap(metricParameters);
      Object type = metricParametersMap.get("type");
      // The recognised keys are "type", "currentWS", "cid" and "period". Unknown keys are ignored,
      // and a missing key leaves that filter off.
      Object currentWs = metricParametersMap.get("currentWS");
      Object cid = metricParametersMap.get("cid");
      Object period = metricParametersMap.get("period");
      QueryHandler qh = new QueryHandler();
      qh.setSearchInDB(true);
      qh.setLoggedMember(context.getMember());
      qh.setPstatus(String.valueOf(0));
      // The search is limited to the context workspace only when currentWS reads as true. An
      // absent currentWS counts as false.
      if (Util.toBoolean(currentWs, false)) {
         qh.setWorkspace(context.getWorkspace());
      }
      if (Util.notEmpty(type)) {
         qh.setTypes((String) type);
         qh.setTypesOff();
      }
      if (Util.notEmpty(period)) {
         // The period is passed as the since-date and applied to the "pdate" date field.
         qh.setDateSince((String) period);
         qh.setDateType("pdate");
      }
      if (Util.notEmpty(cid)) {
         qh.setCids((String) cid);
      }

      Indicator indicator = new Indicator();
      indicator.setValue(new Double(qh.getResultSet().getResultSize()));

      return indicator;
   }

}
