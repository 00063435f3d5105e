package com.daldator.jcms.jportal;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.jportal.json.JPortalMapping;
import com.daldator.util.Util;

import generated.JPortal;

import java.util.List;
import java.util.Map;

/**
 * The Data Controller of the {@link JPortalStructure} Data. Checks that the JavaScript and CSS
 * cannot be updated by unauthorized Member.
 *
 */
public class JPortalStructureDataController extends BasicDataController {

  /**
   * Checks that the JavaScript and CSS cannot be updated by unauthorized Member
   */
  @Override
  public ControllerStatus checkWrite(Data data, int operation, Member m, boolean checkIntegrity, Map ctxt) {
    // Only operation 0 is checked; every other operation code is accepted without inspecting the
    // data.
    if (operation != OP_CREATE) {
      return ControllerStatus.OK;
    }

    JPortalManager jPortalManager = JPortalManager.getInstance();

    // Members allowed to edit JavaScript and CSS skip all further checks.
    if (jPortalManager.canUpdateJPortalJavascriptAndCss(m)) {
      return ControllerStatus.OK;
    }

    // Throws ClassCastException for data of any other type.
    JPortalStructure portalStructure = (JPortalStructure) data;
    JPortalMapping jPortalMapping = jPortalManager.getJPortalMapping(portalStructure);

    // A mapping without a UI section carries no custom JS or CSS.
    if (jPortalMapping.getUi() == null) {
      return ControllerStatus.OK;
    }

    // Check if a JPortalStructure exists for the associated JPortal
    List<JPortalStructure> portalStructures = jPortalManager
        .getJPortalStructures(channel.getData(JPortal.class, portalStructure.getjPortalId()), 0, 1);
    if (Util.isEmpty(portalStructures)) {
      // the Member tries to create a new JPortalStructure and hack JS and CSS
      if (Util.notEmpty(jPortalMapping.getUi().getCustomJS())
          || Util.notEmpty(jPortalMapping.getUi().getCustomCss())) {
        return ControllerStatus.FORBIDDEN;
      }
      return ControllerStatus.OK;
    }

    // New values are compared only against the first stored structure.
    JPortalMapping existingJPortalMapping = jPortalManager.getJPortalMapping(portalStructures.get(0));

    if (existingJPortalMapping.getUi() == null) {
      // The current Member tries to add JS/CSS
      if (Util.notEmpty(jPortalMapping.getUi().getCustomJS())
          || Util.notEmpty(jPortalMapping.getUi().getCustomCss())) {
        return ControllerStatus.FORBIDDEN;
      }
    }

    // With an existing UI section, any change to custom JS or CSS is refused, clearing them
    // included.
    if (existingJPortalMapping.getUi() != null
        && (!Util.isSameContent(existingJPortalMapping.getUi().getCustomJS(), jPortalMapping.getUi().getCustomJS())
            || !Util.isSameContent(existingJPortalMapping.getUi().getCustomCss(), jPortalMapping.getUi().getCustomCss()))) {
      return ControllerStatus.FORBIDDEN;
    }

    return ControllerStatus.OK;
  }
}
