/*
 * Abstract base servlet that stores the current channel when the servlet is initialised and
 * handles POST requests exactly like GET requests.
 */
package com.daldator.jcms.servlet;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsConstants;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class JcmsServlet extends HttpServlet implements JcmsConstants {

  public static final String REVISION = "$Revision: 107554 $";

  /**
   * Set once in init and null before it runs.
   */
  protected Channel channel;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    this.channel = Channel.getChannel();
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Subclasses therefore only need to implement doGet.
    doGet(req, res);
  }

}
