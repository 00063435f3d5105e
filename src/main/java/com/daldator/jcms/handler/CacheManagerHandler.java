/*
 * Handles the cache administration form. After an access check on the cache-manager resource, it
 * runs one requested operation: clear a single entry by id, clear all entries (the channel cache
 * and the RSS cache), or clear session entries. It then redirects. The redirect target comes from
 * the request but falls back to the admin cache page unless it is a plain relative reference.
 */
package com.daldator.jcms.handler;

import com.daldator.jtaglib.RssCacheManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * <code>CacheManagerHandler</code> is /admin/cacheManager JSP default
 * Handler.
 */
public class CacheManagerHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 72474 $";

  String opClear;
  
  String opClearAll;
  
  String opClearSession;
  
  String id;
  
  String redirect;
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean processAction() throws IOException {
    // A refused access still returns true, so the caller treats the request as handled after the
    // forbidden response is sent.
    if (!checkAccess("admin/operation/cache-mgr")) {
      sendForbidden();
      return true;
    }
    // Only one operation runs per request. If several flags are set, clear wins over clear-all,
    // which wins over clear-session.
    if (validateClear()) {
      return performClear();
    } else if (validateClearAll()) {
      return performClearAll();
    } else if (validateClearSession()) {
      return performClearSession();
    }
    // False means no operation was requested, or a clear came without an id.
    return false;
  }
  
  
  public boolean validateClear() throws IOException {
    if (opClear == null) {
      return false;
    }
    // A clear request without an id does nothing rather than failing.
    if (id == null) {
      return false;
    }
    return true;
  }
  
  public boolean performClear() throws IOException {
    channel.getCacheManager().removeEntry(id);
    sendRedirect(getRedirectTarget());
    return true;
  }
  
  private String getRedirectTarget() {
    String defaultTarget = "admin/cacheManager.jsp";
    if (redirect == null) {
      return defaultTarget;
    }
    if (redirect.indexOf('\\') >= 0) {
      return defaultTarget;
    }
    try {
      URI uri = new URI(redirect);
      if (uri.isAbsolute() || uri.getRawAuthority() != null || redirect.startsWith("//")) {
        return defaultTarget;
      }
    } catch (URISyntaxException e) {
      return defaultTarget;
    }
    return redirect;
  }
  
  public boolean validateClearAll() throws IOException {
    if (opClearAll == null) {
      return false;
    }
    return true;
  }
  
  public boolean performClearAll() throws IOException {
    channel.getCacheManager().removeAllEntries();
    // Only clear-all also empties the static RSS cache.
    RssCacheManager.clearAll();
    sendRedirect(getRedirectTarget());
    return true;
  }
  
  public boolean validateClearSession() throws IOException {
    if (opClearSession == null) {
      return false;
    }
    return true;
  }
  
  public boolean performClearSession() throws IOException {
    channel.getCacheManager().removeAllSessionEntries();
    sendRedirect(getRedirectTarget());
    return true;
  }
  
  
  //
  // Setter 
  //
  
  public void setOpClear(String opClear) {
    this.opClear = opClear;
  }

  public void setOpClearAll(String opClearAll) {
    this.opClearAll = opClearAll;
  }
  
  public void setOpClearSession(String opClearSession) {
    this.opClearSession = opClearSession;
  }
  
  public void setId(String id) {
    this.id = id;
  }
  
  @Override
  public void setRedirect(String redirect) {
    this.redirect = redirect;
  }

}
