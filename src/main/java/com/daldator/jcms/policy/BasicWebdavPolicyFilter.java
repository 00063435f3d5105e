/*
 * Implements a WebDAV policy that makes no changes: header maps and property sets are left as
 * given, each property's text is returned as is, and the silent-filter decision passes through
 * unchanged.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jcms.webdav.WebdavContext;
import com.daldator.jcms.webdav.WebdavResource;

import java.util.Map;
import java.util.Set;

public class BasicWebdavPolicyFilter extends AbstractPolicyFilter implements WebdavPolicyFilter, PluginComponent {


  /**
   * @return {@true value}
   *
   * @see com.daldator.jcms.plugin.PluginComponent#init(com.daldator.jcms.plugin.Plugin)
   */
  @Override
  public boolean init(Plugin cplg) {
    return true;
  }

  // ---------------------------------------------------------------------------
  // WebdavPolicyFilter implementation

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleWebdavHeaders(Map headers, WebdavContext ctx) {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleWebdavProperties(Set ret) {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String handleWebdavProperty(String name, String text, WebdavResource dav, WebdavContext ctx) {
    // Returns text itself, so the property value is whatever the caller computed; name, dav and
    // ctx are not read.
    return text;
  }

   /**
    * {@inheritDoc}
    */
  @Override
  public boolean silentFilterResource(boolean ret, WebdavResource data, WebdavContext ctx){
     // Passing ret through keeps the caller's decision on silently hiding the resource.
     return ret;
  }
}
