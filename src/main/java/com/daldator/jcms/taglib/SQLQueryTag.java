/*
 * Runs an SQL query against a named data source and stores the result in a page-scope attribute
 * named by name. The SQL comes from the query attribute or, when that is empty, from the tag body.
 * Results are capped at maxRows, which defaults to 1000.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.JcmsConstants;
import com.daldator.util.DBUtil;
import com.daldator.util.SQLQueryResult;
import com.daldator.util.Util;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class SQLQueryTag extends BodyTagSupport implements JcmsConstants {

  public static final String REVISION = "$Revision: 27753 $";
  
  String name;
  String dataSource;
  String query;
  int maxRows = 1000;

  public void setName(String s) {
    name = s;
  }

  public void setDataSource(String s) {
    dataSource = s;
  }

  public void setQuery(String s) {
    query = s;
  }
  
  public void setMaxRows(int i) {
    maxRows = i;
  }

  void clean() {
    name = null;
    dataSource = null;
    query = null;
    maxRows = 1000;
  }

  public int doStartTag() throws JspException {
    // Without a query attribute, the query is read from the tag body
    if (Util.isEmpty(query)) {
      return EVAL_BODY_BUFFERED;
    }
    executeQuery();    
    return SKIP_BODY;
  }

  public int doAfterBody() throws JspException {
    query = getBodyContent().getString();
    executeQuery();
    return SKIP_BODY;
  }

  void executeQuery() {
    SQLQueryResult result = DBUtil.executeQuery(dataSource, query, maxRows);
    pageContext.setAttribute(name, result);
    // Resetting after each run means a reused handler starts with no query, so a later use without
    // a query attribute reads its body again.
    clean();
  }

}
