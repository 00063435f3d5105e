/*
 * Hooks for the WebDAV layer that adjust response headers, the property set, each property's text
 * for a resource, and whether a resource is silently left out, starting from a default.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.webdav.WebdavContext;
import com.daldator.jcms.webdav.WebdavResource;

import java.util.Map;
import java.util.Set;

public interface WebdavPolicyFilter extends PolicyFilter {

  void handleWebdavHeaders(Map headers, WebdavContext ctx);

  void handleWebdavProperties(Set props);

  String handleWebdavProperty(String prop, String text, WebdavResource resource,
      WebdavContext context);

  boolean silentFilterResource(boolean defaultValue, WebdavResource resource, WebdavContext context);
}
