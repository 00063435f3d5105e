package com.daldator.jcms.jportal;

import com.daldator.jcms.BasicStoreListener;
import com.daldator.jstore.Storable;

import generated.JPortal;

public class JPortalListener extends BasicStoreListener {

  public static final String REVISION = "$Revision$";

  /**
   * Drops the JPortal mapping cached as extra info on the previous version before default update
   * handling.
   */
  @Override
  public void handleCommitUpdate(Storable oStorable, Storable nStorable, boolean afterTx) {
    JPortal p = (JPortal) oStorable;
    p.removeExtraInfo("daldator.jcms.jportalMapping");
    super.handleCommitUpdate(oStorable, nStorable, afterTx);
  }
}
