/*
 * Lists workspaces and optionally narrows them by a title text taken from the query string.
 * parseQueryStringParam stores that text through setText, and printParams writes it back out when
 * it is not empty. getResultSet builds the result from that text and an optional comparator,
 * starting from the handler's own data set when one exists and otherwise from every workspace in
 * the channel.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class WorkspaceQueryHandler extends AbstractQueryHandler<Workspace> {

  public static final String REVISION = "$Revision: 112713 $";

  private static final Logger logger    = Logger.getLogger(WorkspaceQueryHandler.class);

  @Override
  protected Logger getLogger() {
    return logger;
  }

  /*
   * RESSOURCES:
   */

  String                    text;

  /*
   * CONSTRUCTORS:
   */

  public WorkspaceQueryHandler() {
    super();
  }

  /**
   * Delegates with a null request.
   */
  public WorkspaceQueryHandler(String queryString) {
    this(queryString, null);
  }

  public WorkspaceQueryHandler(String queryString, HttpServletRequest request) {
    init(queryString, request);
  }

  /*
   * METHODS:
   */

  @Override
  protected void parseQueryStringParam(String key, String[] value) {
    // Only the "text" key is read, and only its first value.
    if (key.equals("text"))
      this.setText(value[0]);
  }

  @Override
  protected String printParams(QueryHandlerPrinter printer) {
    // Empty text is left out of the printed parameters.
    if (Util.notEmpty(getText()))
      printer.printParam("text", getText());

    return printer.toString();
  }

  @Override
  public String toString() {
    return "loggedMember=[" + getLoggedMember() + "] text=[" + getText() + "]";
  }

  public Set<Workspace> getResultSet() {
    return getResultSet(null);
  }

  /**
   * Works on a HashSet copy of the source set.
   */
  public Set<Workspace> getResultSet(Comparator<Workspace> comparator) {
    // Get the source data
    Set<Workspace> workspaceSet = new HashSet<>(getDataSet() != null ? getDataSet() : channel.getDataSet(Workspace.class));

    // Stays null when the text is empty, so no title selector is built.
    Workspace.TitleSelector dataSelector = null;

    // Match Text
    if (Util.notEmpty(this.text))
      dataSelector = new Workspace.TitleSelector(this.text);

    return JcmsUtil.select(workspaceSet, dataSelector, comparator);
  }

  /*
   * ACCESSORS:
   */

  public String getText() {
    return text;
  }

  /*
   * MUTATORS:
   */

  public void setText(String text) {
    this.text = text;
  }

}
