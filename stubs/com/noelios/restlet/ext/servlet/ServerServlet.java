/*
 * Small replacement for the Noelios Restlet Engine 1.1, written for this project:
 * com.noelios.restlet.ext.servlet.ServerServlet, the servlet that serves a Restlet Application.
 */
package com.noelios.restlet.ext.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.restlet.Application;
import org.restlet.Component;
import org.restlet.Context;
import org.restlet.Server;

import com.noelios.restlet.http.HttpServerHelper;

/**
 * The application class is named by the "org.restlet.application" init parameter of the servlet,
 * or else of the web application. It is built with its (Context) constructor and started (its
 * root created) in {@link #init()}, or on its first call when that fails. Each request under the
 * servlet mapping is then routed by the application below the mapping's path. Without an
 * application, {@link #getServer(HttpServletRequest)} gives null and requests get 500.
 */
public class ServerServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /** Name of the parameter that gives the application class. */
  public static final String APPLICATION_PARAM = "org.restlet.application";

  private Application application;
  private Component component;
  private HttpServerHelper helper;

  @Override
  public void init() throws ServletException {
    Context context = new Context();
    String className = getInitParameter(APPLICATION_PARAM);
    if (className == null) {
      className = getServletContext().getInitParameter(APPLICATION_PARAM);
    }
    if (className == null) {
      log("[Restlet] No \"" + APPLICATION_PARAM + "\" parameter names the application to serve");
    } else {
      try {
        application = createApplication(Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader()), context);
      } catch (ReflectiveOperationException | RuntimeException e) {
        log("[Restlet] Unable to create the application " + className, e);
      }
      if (application != null) {
        try {
          application.start();
        } catch (RuntimeException e) {
          // The application starts again on its first call.
          log("[Restlet] Unable to start the application " + className, e);
        }
      }
    }
    component = new Component(context, application);
    if (application != null) {
      helper = new HttpServerHelper(new Server(context, component));
    }
  }

  private static Application createApplication(Class<?> appClass, Context context) throws ReflectiveOperationException {
    return (Application) appClass.getConstructor(Context.class).newInstance(context);
  }

  /** The application served, or null when none could be created. */
  public Application getApplication() {
    return application;
  }

  public Component getComponent() {
    return component;
  }

  /** The helper that handles the calls, or null when there is no application. */
  protected HttpServerHelper getServer(HttpServletRequest request) {
    return helper;
  }

  @Override
  public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    HttpServerHelper server = getServer(request);
    if (server == null) {
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }
    server.handle(new ServletCall(server.getServer(), request, response));
  }
}
