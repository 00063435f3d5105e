/*
 * Fluent builder that collects web page search criteria and turns them into a WebPageQueryHandler
 * whose result set it returns. Each setter stores one value and returns the builder for chaining.
 * getResults builds a fresh handler from the current values on every call, so a builder can be
 * adjusted and run again. Entries given to addContext travel with the handler in a copied context
 * map, together with the member under LOGGED_MEMBER_CONTEXT.
 */
package com.daldator.jcms.webpage;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class WebPageQueryBuilder {
  
  public static final String LOGGED_MEMBER_CONTEXT = "context.loggedMember";
  
  /**
   * Kept across getResults calls, and the logged member entry is rewritten on each call.
   */
  @SuppressWarnings("rawtypes")
  private Map context = new HashMap();
  private Member author;
  private Member member;
  private Date startDate;
  private Date endDate;
  private Workspace workspace;
  private String text;
  private Set<Category> categories;
  /**
   * Fields left unset keep Java defaults: start and pageSize 0, reverse and pagerAll false.
   */
  private int start;
  private String sort;
  private boolean reverse; 
  private int pageSize;
  private boolean pagerAll;
  private HttpServletRequest request;
  
  public WebPageQueryBuilder(){} 
  
  /**
   * Copies every criterion of the given builder but not its context map; a null argument yields an
   * empty builder.
   */
  public WebPageQueryBuilder(WebPageQueryBuilder queryBuilder) {
    if(queryBuilder != null) {
      this.author(queryBuilder.author)
          .member(queryBuilder.member)
          .startDate(queryBuilder.startDate)
          .endDate(queryBuilder.endDate)
          .workspace(queryBuilder.workspace)
          .text(queryBuilder.text)
          .categories(queryBuilder.categories)
          .setStart(queryBuilder.start)
          .setSort(queryBuilder.sort)
          .setReverse(queryBuilder.reverse)
          .setPageSize(queryBuilder.pageSize)
          .setPagerAll(queryBuilder.pagerAll)
          .setRequest(queryBuilder.request);
    }
  }
  
  public QueryResultSet getResults() {
    return getWebpageQueryHandler().getResultSet();
  }
  
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private QueryHandler getWebpageQueryHandler() {
    WebPageQueryHandler qh = new WebPageQueryHandler();
    qh.setTypes("WebPage");
    qh.setLoggedMember(member);
    // Without an author, null is passed as the member ids.
    qh.setMids(author != null ? author.getId() : null);
    qh.setWorkspace(workspace);
    qh.setText(text);
    // Category ids are passed only for a non-empty set, as a String array of their ids.
    if(Util.notEmpty(categories)) {
      qh.setCids(Util.toStringArray(JcmsUtil.dataCollectionToIdList(categories), new String[0]));
    }
    // The start and end dates bound the pdate field.
    qh.setDateType("pdate");
    qh.setBeginDate(startDate);
    qh.setEndDate(endDate);
    qh.setSort(sort);
    qh.setReverse(reverse);
    qh.setStart(start);
    qh.setPageSize(pageSize);
    qh.setPagerAll(pagerAll);
    qh.setRequest(request);
    // Written into the builder's own map before copying, so the handler gets a snapshot and later
    // addContext calls don't reach it.
    context.put(LOGGED_MEMBER_CONTEXT, member);
    qh.setContext(new HashMap(context));
    return qh;
  }

  public WebPageQueryBuilder author(Member author) {
    this.author = author;
    return this;
  }

  public WebPageQueryBuilder setAuthorId(String authorId) {
    // The author is resolved through the channel at call time, and the id itself isn't kept.
    this.author = Channel.getChannel().getMember(authorId);
    return this;
  }
  
  public WebPageQueryBuilder startDate(Date startDate) {
    this.startDate = startDate;
    return this;
  }

  public WebPageQueryBuilder endDate(Date endDate) {
    this.endDate = endDate;
    return this;
  }

  public WebPageQueryBuilder workspace(Workspace workspace) {
    this.workspace = workspace;
    return this;
  }

  public WebPageQueryBuilder text(String text) {
    this.text = text;
    return this;
  }

  public WebPageQueryBuilder member(Member member) {
    this.member = member;
    return this;
  }

  public WebPageQueryBuilder memberId(String memberId) {
    this.member = Channel.getChannel().getMember(memberId);
    return this;
  }

  public WebPageQueryBuilder categories(Set<Category> categories) {
    this.categories = categories;
    return this;
  }

  public WebPageQueryBuilder setStart(int start) {
    this.start = start;
    return this;
  }

  public WebPageQueryBuilder setSort(String sort) {
    this.sort = sort;
    return this;
  }

  public WebPageQueryBuilder setReverse(boolean reverse) {
    this.reverse = reverse;
    return this;
  }

  public WebPageQueryBuilder setRequest(HttpServletRequest request) {
    this.request = request;
    return this;
  }

  public WebPageQueryBuilder setPageSize(int pageSize) {
    this.pageSize = pageSize;
    return this;
  }

  public WebPageQueryBuilder setPagerAll(boolean pagerAll) {
    this.pagerAll = pagerAll;
    return this;
  }
  
  @SuppressWarnings("unchecked")
  public void addContext(String name, Object value) {
    this.context.put(name, value);
  }
  
}
