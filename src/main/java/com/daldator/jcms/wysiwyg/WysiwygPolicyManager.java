/*
 * Runs each registered WysiwygPolicyFilter in turn at each wysiwyg stage: before and after
 * cleaning, before and after rendering, JHTML processing and editor configuration. The string and
 * Document stages pass each filter's output on to the next, so filter order decides the result. A
 * filter that throws goes to handleException and is skipped, and the value built so far moves on
 * to the next filter.
 */
package com.daldator.jcms.wysiwyg;

import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.WysiwygPolicyFilter;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.nodes.Document;

/**
 * A singleton which holds {@link WysiwygPolicyFilter} and handles single filter failure.
 */
public final class WysiwygPolicyManager extends AbstractPolicyManager<WysiwygPolicyFilter> {

  /**
   * Created eagerly at class load, and the private constructor leaves getInstance as the only way
   * to reach it.
   */
  private static final WysiwygPolicyManager SINGLETON = new WysiwygPolicyManager();
  
  private WysiwygPolicyManager() {
  }
  
  public static final WysiwygPolicyManager getInstance() {
    return SINGLETON;
  }

  @Override
  protected String getStatusXmlTagName() {
    return "wysiwyg-policy-filter";
  }

  /**
   * html is never reassigned, so every filter sees the same input; anything passed between filters
   * goes through the shared context map.
   */
  public void beforeClean(String html, Map<String, Object> context) {
    for (WysiwygPolicyFilter pf : getPolicyFilters()) {
      try {
        pf.beforeClean(html, context);
      } catch (Exception e) {
        handleException(e, pf);
      }
    }
  }

  /**
   * before stays the same for every filter while html is threaded through them: with filters A
   * then B, B gets A's result, or current unchanged if A threw.
   */
  public String afterClean(String before, String current, Map<String, Object> context) {
    String html = current;
    for (WysiwygPolicyFilter pf : getPolicyFilters()) {
      try {
        html = pf.afterClean(before, html, context);
      } catch (Exception e) {
        handleException(e, pf);
      }
    }
    return html;
  }

  public String beforeRendering(String html, Locale lang) {
    String result = html;
    for (WysiwygPolicyFilter pf : getPolicyFilters()) {
      try {
        result = pf.beforeRendering(result, lang);
      } catch (Exception e) {
        handleException(e, pf);
      }
    }
    return result;
  }

  public String afterRendering(String html, Locale lang) {
    String result = html;
    for (WysiwygPolicyFilter pf : getPolicyFilters()) {
      try {
        result = pf.afterRendering(result, lang);
      } catch (Exception e) {
        handleException(e, pf);
      }
    }
    return result;
  }

  public Document processJHTML(Document document, Locale lang, WysiwygRenderingHints renderingHints) {
    Document currentDocument = document;
    for (WysiwygPolicyFilter pf : getPolicyFilters()) {
      try {
        currentDocument = pf.processJHTML(currentDocument, lang, renderingHints);
      } catch (Exception e) {
        handleException(e, pf);
      }
    }
    return currentDocument;
  }

  /**
   * Joins the updates in filter order and skips null lists; an empty list comes back when no
   * filter contributes any.
   */
  public List<WysiwygConfigurationUpdate> updateWysiwygConfiguration(String pageKey) {
    List<WysiwygConfigurationUpdate> result = new LinkedList<WysiwygConfigurationUpdate>();
    for (WysiwygPolicyFilter pf : getPolicyFilters()) {
      try {
        List<WysiwygConfigurationUpdate> tmp = pf.updateWysiwygConfiguration(pageKey);
        if (tmp != null) {
          result.addAll(tmp);
        }
      } catch (Exception e) {
        handleException(e, pf);
      }
    }
    return result;
  }

}
