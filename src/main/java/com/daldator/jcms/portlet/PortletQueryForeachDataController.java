/*
 * Validates a PortletQueryForeach before it is accepted. checkIntegrity first rejects refine
 * options set without any queries. It then calls one of two option checks depending on
 * getSearchInDB, and returns the first failing ControllerStatus or falls back to the superclass.
 * With the database search on, listed options and more than one distinct query are refused. With
 * it off, queries that select DBData subclasses are refused. Data of any other type goes straight
 * to the superclass check.
 */
package com.daldator.jcms.portlet;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.util.LangProperty;
import com.daldator.util.Util;

import generated.PortletQueryForeach;

import java.util.TreeSet;

/**
 * Intégrity Control for PortletQueryForeach
 */
public class PortletQueryForeachDataController extends BasicDataController {  
    @Override
    public ControllerStatus checkIntegrity(Data data) {
        if (data instanceof PortletQueryForeach) {
            PortletQueryForeach pqf = (PortletQueryForeach)data;
            
            // queries required when there are some refineQueries
            if (Util.notEmpty(pqf.getRefineQueries()) && Util.isEmpty(pqf.getQueries())) {
              ControllerStatus cstatus = new ControllerStatus(CTRL_TOPIC_INTERNAL);
              // The message names the offending option through a label key that ends with the raw
              // refineQueries value.
              String optionLabel = "ui.pqf.dc.option.refineQueries." + pqf.getRefineQueries();
              cstatus.setProp("ui.pqf.dc.missing-queries", new LangProperty(optionLabel));
              return cstatus;
            }
            
            // queries required when refining with contextual categories
            if (pqf.getRefineWithContextualCategories() && Util.isEmpty(pqf.getQueries())) {
              ControllerStatus cstatus = new ControllerStatus(CTRL_TOPIC_INTERNAL);
              cstatus.setProp("ui.pqf.dc.missing-queries", new LangProperty("ui.pqf.dc.option.refineWithContextualCategories"));
              return cstatus;
            }
            
            // option OK with jcmsDB
            ControllerStatus cstatus = pqf.getSearchInDB() ? checkPortletOptionsDBEnabled(pqf) : checkPortletOptionsDBDisabled(pqf);
            if (cstatus != null) {
                return cstatus;
            }
        }
        
        return super.checkIntegrity(data);
    }
    
    /**
     * refineQueries values that checkIntegrity refuses when getSearchInDB is true.
     */
    static final String[] INVALID_REFINEQUERIES_VALUES = { "CurrentWSCat" };
    
    ControllerStatus checkPortletOptionsDBEnabled(PortletQueryForeach pqf) {
      String optionLabel = null;
      
      // The else-if order sets priority: only the first offending option is reported, even when
      // several are set.
      if (Util.arrayContains(INVALID_REFINEQUERIES_VALUES, pqf.getRefineQueries())) {
        optionLabel = "ui.pqf.dc.option.refineQueries." + pqf.getRefineQueries();
      } else if (pqf.getRefineWithContextualCategories()) {
        optionLabel = "ui.pqf.dc.option.refineWithContextualCategories";
      } else if (pqf.getSkipFirstResults() > 0) {
        optionLabel = "ui.pqf.dc.option.skipFirstResults";
      } else if (Util.notEmpty(pqf.getFirstPublications())) {
        optionLabel = "ui.pqf.dc.option.firstPublications";
      }
      
      if (optionLabel != null) {
        ControllerStatus cstatus = new ControllerStatus(CTRL_TOPIC_INTERNAL);
        cstatus.setProp("ui.pqf.dc.invalid-option-with-jcmsdb", new LangProperty(optionLabel));
        return cstatus;
      }
      
      // Check multiple query
      TreeSet<String> queries = Util.getTreeSet(pqf.getQueries());
      // The TreeSet drops duplicates, so two identical queries count as one and pass; only two or
      // more distinct queries fail.
      if (queries.size() > 1) {
        ControllerStatus cstatus = new ControllerStatus(CTRL_TOPIC_INTERNAL);
        cstatus.setProp("ui.pqf.dc.multiple-queries");
        return cstatus;
      }
      
        return null;
    }
    
    ControllerStatus checkPortletOptionsDBDisabled(PortletQueryForeach pqf) {
      // Checks if some db classes are set while option is disabled
      TreeSet<String> queries = Util.getTreeSet(pqf.getQueries());
      // Ordered by the type label comparator, so the message lists classes sorted by label, and a
      // class found by several queries appears once.
      TreeSet<Class>  jcmsdbClasses = new TreeSet<Class>(channel.getTypeLabelComparator(channel.getLanguage()));
      for (String query : queries) {
        QueryHandler qhandler = new QueryHandler(query);
        // checkIntegrity calls this method only when getSearchInDB is false, so the handler always
        // receives false here.
        qhandler.setSearchInDB(pqf.getSearchInDB());
        for (Class klass : qhandler.getClassSet()) {
          if (DBData.class.isAssignableFrom(klass)) {
            jcmsdbClasses.add(klass);
          }
        }
      }

      if (Util.notEmpty(jcmsdbClasses)) {
        StringBuilder sb = new StringBuilder();
        for (Class klass : jcmsdbClasses) {
          sb.append(channel.getTypeLabel(klass, channel.getLanguage()));
          sb.append(", ");
        }
        // Drops the trailing ", ", turning "A, B, " into "A, B". The set is non-empty here, so the
        // separator always exists.
        sb.setLength(sb.length() - 2);
        
        String jcmsdbClassesLabel = sb.toString();
        
        ControllerStatus cstatus = new ControllerStatus(CTRL_TOPIC_INTERNAL);
        cstatus.setProp("ui.pqf.dc.jcmsdb-class-with-option-disabled", jcmsdbClassesLabel);
        return cstatus;
      }
      
      return null;
    }
}
