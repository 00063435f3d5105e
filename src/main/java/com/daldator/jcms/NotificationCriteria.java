/*
 * Describes one notification rule as a mutation type, a period type and a query string. Labels for
 * the two type codes are looked up through NotificationManager and translated by JcmsUtil.glp for
 * a given language.
 */
package com.daldator.jcms;

import com.daldator.jcms.handler.QueryHandler;

import java.text.MessageFormat;

public class NotificationCriteria extends Data {

  public static final String REVISION = "$Revision: 87613 $";

  /**
   * -1 is the starting value for both type codes until a setter or constructor assigns one.
   */
  int mutationType = -1;

  public int  getMutationType() {
    return mutationType ;
  }

  public void setMutationType (int _mutationType) {
    mutationType = _mutationType;
  }

  public String getMutationTypeLabel(String lang) {
    return JcmsUtil.glp(lang, NotificationManager.getMutationTypeLabel(mutationType));
  }

  int periodType = -1;

  public int getPeriodType() {
    return periodType;
  }

  public void setPeriodType(int _periodType) {
    periodType = _periodType;
  }

  public String getPeriodTypeLabel(String lang) {
    return JcmsUtil.glp(lang, NotificationManager.getPeriodLabel(periodType));
  }

  String query;

  public String getQuery() {
    return query;
  }

  public void setQuery(String _query) {
    query = _query;
  }

  public NotificationCriteria() {
  }

  public NotificationCriteria(Member auth) {
    setAuthor(auth);
  }

  /**
   * After super(criteria), sets the given author and then copies the three rule fields, so the
   * copy can have a different author than its source.
   */
  public NotificationCriteria(NotificationCriteria criteria, Member auth) {
    super(criteria);
    setAuthor(auth);
    this.mutationType = criteria.mutationType;
    this.periodType = criteria.periodType;
    this.query = criteria.query;
  }
  
  public NotificationCriteria(int mutType, int period, String queryTree, Member auth) {
    mutationType = mutType;
    periodType = period;
    query = queryTree;
    author = auth;
  }
  
  public QueryHandler getQueryHandler() {
	  // With no query there is nothing to parse, so null is returned. Otherwise a new QueryHandler
	  // is built from the query string on every call.
	  if(query == null) {
		  return null;
	  }
	  return new QueryHandler(query);
  }

  @Override
  public String toFullString() {
    // MessageFormat fills the placeholders in order and prints a null query as "null". The ints
    // use the default locale's number format, so 1234 would show as "1,234" in an English locale.
    return MessageFormat.format("[mutationType: {0}] [periodType: {1}] [query: {2}] {3}", mutationType, periodType, query, super.toFullString());
  }

}
