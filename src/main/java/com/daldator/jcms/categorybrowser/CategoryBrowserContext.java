/*
 * Carries everything a CategoryBrowser needs to decide whether it applies and to build its url,
 * label and icon: the target category and publication, the current workspace, the member, the JCMS
 * context, the language and the locale, all fixed at construction. A per-instance attribute map
 * lets callers pass extra values between browsers that share the same context.
 */
package com.daldator.jcms.categorybrowser;

import com.daldator.jcms.Category;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.workspace.Workspace;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CategoryBrowserContext {

  private Category category;
  private Publication publication;
  private Workspace currentWS;
  private Member member;
  private JcmsContext jcmsContext;
  private String language;
  private Locale locale;
  /**
   * Each context gets its own map, so attributes set for one listing do not leak into another; a
   * key that was never set reads back as null.
   */
  private Map<String, Object> attributes = new HashMap<>();

  public CategoryBrowserContext(Category category, Publication publication, Workspace currentWS, Member member, JcmsContext jcmsContext, String language, Locale locale) {
    this.category = category;
    this.publication = publication;
    this.currentWS = currentWS;
    this.member = member;
    this.jcmsContext = jcmsContext;
    this.language = language;
    this.locale = locale;
  }

  public Category getCategory() {
    return category;
  }

  public Publication getPublication() {
    return publication;
  }

  public Workspace getCurrentWS() {
    return currentWS;
  }

  public Member getMember() {
    return member;
  }

  public JcmsContext getJcmsContext() {
    return jcmsContext;
  }

  public String getLanguage() {
    return language;
  }

  public Locale getLocale() {
    return locale;
  }

  /**
   * Both workspace helpers dereference currentWS directly, so they need a context built with a
   * non-null workspace.
   */
  public PortletCollection getCollaborativeSpace() {
    return currentWS.getCollaborativeSpace();
  }

  public boolean isCollaborativeSpace() {
    return currentWS.isCollaborativeSpace();
  }

  public void setAttribute(String key, Object value) {
    attributes.put(key, value);
  }

  public Object getAttribute(String key) {
    return attributes.get(key);
  }
}
