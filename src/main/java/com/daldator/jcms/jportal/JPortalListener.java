package com.daldator.jcms.jportal;

import com.daldator.jcms.BasicStoreListener;
import com.daldator.jstore.Storable;

import generated.JPortal;

public class JPortalListener extends BasicStoreListener {

  public static final String REVISION = "$Revision$";

  /**
   * Drops the JPortal mapping cached as extra info on the updated JPortal before default update
   * handling.
   */
  @Override
  public void handleCommitUpdate(Storable newStorable, Storable oldStorable, boolean loading) {
    JPortal p = (JPortal) newStorable;
    p.removeExtraInfo("daldator.jcms.jportalMapping");
    super.handleCommitUpdate(newStorable, oldStorable, loading);
  }
}
