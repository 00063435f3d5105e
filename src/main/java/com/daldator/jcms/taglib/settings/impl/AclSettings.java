/*
 * Settings for the ACL control type, tied to AccessControlList data and to the chooser named
 * "acl"; getThis returns the instance itself, matching the self type given to the base class.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.Data;
import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractDataSettings;

import java.util.Map;

public class AclSettings extends AbstractDataSettings<AclSettings> {

  @Override
  public ControlType getType() {
    return ControlType.ACL;
  }

  @Override
  protected AclSettings getThis() {
    return this;
  }

  @Override
  public Class<? extends Data> getDataClass() {
    return AccessControlList.class;
  }

  @Override
  protected String getChooserName() {
    return "acl";
  }

  @Override
  protected String getChooserOption(Map<String, String[]> options) {
    // Ignores the options map and returns null for every input.
    return null;
  }

}
