package com.daldator.jcms.db;

import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.servlet.JcmsServletFilter;
import com.daldator.util.ServletUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;
import org.hibernate.TransactionException;

/**
 * Servlet Filter managing a Hibernate session for the request.
 * The filter runs the rest of the chain inside a transaction. <br>
 * Access to the {@link Session} object to:
 * 
 * <pre>
 * HibernateUtil.getSession()
 * </pre>
 */
public class HibernateSessionFilter extends JcmsServletFilter implements Filter {

  public static final String REVISION = "$Revision: 114613 $";

  public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws ServletException, IOException {

    // Check Filter is not bypassed for this request
    if (!processFilter(request)) {
      // Bypassed requests and non-transactional paths run with no transaction around the chain.
      chain.doFilter(request, response);
      return;
    }

    // Check non-transactional path
    if (ResourceHelper.isNonTransactionalPath(ServletUtil.getResourcePath((HttpServletRequest) request))) {
      chain.doFilter(request, response);
      return;
    }
    
    try {
      // Wrap the chain for the logic inside the transaction
      HibernateUtil.executeTransaction(new Transaction<Void>() {
        @Override
        public Void execute(Session session) {
          try {
            chain.doFilter(request, response);
          } 
          catch(Throwable ex) {
            // Every Throwable from the chain, Errors included, is wrapped so that
            // executeTransaction sees the failure.
            throw new TransactionException(ex.getMessage(), ex);
          }
          
          return null;
        }
      });
    } 
    catch(TransactionException ex) {
      Throwable cause = ex.getCause();

      // ServletException and IOException are rethrown unchanged; any other cause is wrapped in a
      // ServletException.
      if (cause instanceof ServletException) {
        throw (ServletException)cause;
      }
      else if (cause instanceof IOException) {
        throw (IOException)cause;
      }
      else {
        throw new ServletException(cause != null ? cause : ex);
      }
    }
  } // doFilter()
  // ----------------------------------------------------------------------------

  /**
   * Placeholder for initializing the filter.
   */
  public void init(FilterConfig filterConfig) throws ServletException {
  }

  public void destroy() {
  }

} // HibernateSessionFilter
