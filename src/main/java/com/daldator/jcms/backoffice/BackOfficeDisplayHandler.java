/*
 * Serves the back-office display, sending a forbidden response to callers without "admin/" access.
 * isSidebarOpened reads the logged member's preference written by BackOfficeActionHandler and
 * passes true as the default to Util.toBoolean.
 */
package com.daldator.jcms.backoffice;

import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.memberpreference.MemberPreferenceManager;
import com.daldator.util.Util;

import java.io.IOException;

public class BackOfficeDisplayHandler extends JcmsFormHandler {

  private static final boolean SIDEBAR_OPENED_DEFAULT_VALUE = true;

  @Override
  public boolean processAction() throws IOException {
    if (!checkAccess("admin/")) {
      sendForbidden(request, response);
      return true;
    }
    return false;
  }

  public boolean isSidebarOpened() {
    return Util.toBoolean(MemberPreferenceManager.getInstance().getPreference(getLoggedMember(), BackOfficeConstants.SIDEBAR_OPENED_MEMBER_PREF_KEY), SIDEBAR_OPENED_DEFAULT_VALUE);
  }
}
