package com.daldator.jcms.db;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.EmptyInterceptor;

/**
 * Use a interceptor to edit Hibernate queries and add <code>NULLS LAST</code> or <code>NULLS FIRST</code> in <code>ORDER BY</code> clause of SQL queries depending
 * of the <code>ASC</code> (for <code>NULLS FIRST</code>) or <code>DESC</code> (for <code>NULLS LAST</code>) sort's modifier.<br>
 *
 * <p>Warning!! Some parts of the code can be considered as "hacky".</p>
 * 
 */
public class CustomNullsLastInterceptor extends EmptyInterceptor {
  
  private static final String ORDER_BY_TOKEN = "order by";
  
  public CustomNullsLastInterceptor() {
  }
  
  @Override
  public String onPrepareStatement(String sql) {
    // Only the first "order by" is rewritten, and the token is matched case-insensitively.
    int orderByClausePos = sql.toLowerCase().indexOf(ORDER_BY_TOKEN);
    if (orderByClausePos == -1) {
      return super.onPrepareStatement(sql);
    }
    // The +1 skips the space after the token. For example, in "select a from t order by x desc"
    // the sort clause starts at "x".
    int startOfSort = orderByClausePos + (ORDER_BY_TOKEN.length() + 1);
    // The clause ends at the first ")" after it, else at " UNION ", else at the end of the
    // statement.
    int endOfSort = sql.indexOf(")", startOfSort); 
    if (endOfSort == -1) {
      endOfSort = sql.indexOf(" UNION ", startOfSort);
      if (endOfSort == -1) {
        endOfSort = sql.length();
      }
    }
    String sortClause = sql.substring(startOfSort, endOfSort);
    String[] sorts = sortClause.split("\\,");
    for (int i = 0; i < sorts.length; i++) {
      if (sorts[i].trim().length() > 0) { 
        // Each term is lower-cased, so names inside the sort clause change case.
        String currentSort =  sorts[i].trim().toLowerCase();
        // Matching is by whole word, so a name such as "description" is not taken for a keyword. A
        // term with the word "desc" gets NULLS LAST, a term with the word "asc" gets NULLS FIRST,
        // and any other term is left unchanged.
        if (currentSort.matches("(?s).*\\bdesc\\b.*")) {
          sorts[i] = currentSort.replaceAll("\\bdesc\\b", "desc NULLS LAST");
        } else {
          sorts[i] = currentSort.replaceAll("\\basc\\b", "asc NULLS FIRST");
        }
      }
    }
    // Terms are rejoined with "," and lose their original surrounding whitespace.
    String newSortClause = StringUtils.join(sorts, ",");
    return super.onPrepareStatement(sql.substring(0, startOfSort) + newSortClause + sql.substring(endOfSort));
  }
}
