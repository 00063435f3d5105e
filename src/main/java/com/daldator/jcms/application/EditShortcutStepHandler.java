/*
 * Drives a three-step form for creating or editing a shortcut (content, rights, advanced) on top
 * of the generated edit handler. Each request shows only the current step's inputs, so
 * getFormStepHiddenFields carries the other steps' values as hidden fields. validateNext checks
 * the content-step fields before moving on, and validateFinish turns a finish into an update or a
 * create flag.
 */
package com.daldator.jcms.application;

import com.daldator.jcms.Category;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.util.Util;

import generated.EditShortcutHandler;

import java.io.IOException;
import java.util.Set;

public class EditShortcutStepHandler extends EditShortcutHandler {

  /** The property prefix of the form that uses this handler. */
  private static final String STEP_PREFIX_PROP = "application.create-application-modal.";

  /** The full number of steps in the multi-step-form */
  private static final int    STEP_COUNT       = 3;

  /**
   * Step indexes compared with getFormStep(); they run from 0 to STEP_COUNT - 1.
   */
  public static final int STEP_CONTENT = 0;
  public static final int STEP_RIGHTS = 1;
  public static final int STEP_ADVANCED = 2;

  /**
   * The value "custom" selects a URL link, and any other value selects a publication link. It is
   * posted back as the linkType hidden field.
   */
  private String linkType;

  public String getFormStepPrefixProp() {
    return STEP_PREFIX_PROP;
  }

  public int getFormStepCount() {
    return STEP_COUNT;
  }

  public boolean showFinishButton() {
    return true;
  }

  public String getFormStepHiddenFields() {
    StringBuilder sb = new StringBuilder();
    boolean isML = channel.isMultilingual();

    // Content-step values are carried only when another step is displayed, since the content
    // step's own inputs post them otherwise. On multilingual channels, title and text are written
    // as per-language fields.
    if (getFormStep() != STEP_CONTENT) {
      if (isML) {
        sb.append(getHiddenFieldML("title", getAllAvailableTitleML()));
        sb.append(getHiddenFieldML("text", getAllAvailableTextML()));
      } else {
        sb.append(getHiddenField("title", getAvailableTitle()));
        sb.append(getHiddenField("text", getAvailableText()));
      }

      // Common
      sb.append(getHiddenField("icon", getAvailableIcon()));

      sb.append(getHiddenField("linkType", linkType));

      // linkType must be set whenever the step is not STEP_CONTENT. Only the value matching the
      // link type, link or pub, is carried to later steps.
      if (linkType.equals("custom")) {
        // custom url
        sb.append(getHiddenField("link", getAvailableLink()));
      } else {
        // publication url
        sb.append(getHiddenField("pub", getAvailablePub()));
      }

    }
    // Writes one hidden field per authorized group id and per member id, repeated under the same
    // name; a null set adds nothing.
    if (getFormStep() != STEP_RIGHTS) {
      // Add hidden field for authorized groups and members
      Set<Group> groups = getAvailableAuthorizedGroupSet();
      if (groups != null) {
        for (Group g : groups) {
          sb.append(getHiddenField("authorizedGroupIds", g.getId()));
        }
      }

      Set<Member> members = getAvailableAuthorizedMemberSet();

      if (members != null) {
        for (Member m : members) {
          sb.append(getHiddenField("authorizedMemberIds", m.getId()));
        }
      }
    }


    // Categories from getTypeCatSet are carried as repeated cids fields, one per category.
    if (getFormStep() != STEP_ADVANCED) {
      // Common
      sb.append(getHiddenField("keywords", getAvailableKeywords()));

      sb.append(getHiddenField("parameters", getAvailableParameters()));

      sb.append(getHiddenField("openMode", getAvailableOpenMode()));

      Set<Category> cats = getTypeCatSet();
      if (cats != null) {
        for (Category c : cats) {
          sb.append(getHiddenField("cids", c.getId()));
        }
      }
    }

    return sb.toString();
  }

  /**
   * Previous is hidden only on the first step, Next only on the last step; Finish is always shown.
   */
  public boolean showPreviousButton() {
    return getFormStep() != STEP_CONTENT;
  }

  public boolean showNextButton() {
    return getFormStep() != STEP_ADVANCED;
  }

  /**
   * Always returns false. A finish on an existing publication sets the update op, and any other
   * finish sets the create op.
   */
  protected boolean validateFinish() throws IOException {
    if (opFinish && Util.notEmpty(getPublication())) {
      setOpUpdate("true");
    } else if (opFinish) {
      setOpCreate("true");
    }
    return false;
  }

  @Override
  protected boolean validateNext() throws IOException {
    if (!opNext) {
      return false;
    } else {
      switch (formStep) {
        case STEP_CONTENT:
          // Only the content step is checked here; other steps go straight to the parent
          // validation. The link check passes if either link or pub has a value, whatever link
          // type is chosen.
          if (Util.isEmpty(getAvailableTitle())) {
            setWarningMsg(JcmsUtil.glp(channel.getCurrentUserLang(), "msg.edit.empty-field", JcmsUtil.glp(channel.getCurrentUserLang(), "ui.com.lbl.title")));
            return false;
          }

          // If user uses URL => require URL value. If user chooses PUB =>
          // require PUB value.
          if (Util.isEmpty(getAvailableLink()) && Util.isEmpty(getAvailablePub())) {
            setWarningMsg(JcmsUtil.glp(getUserLang(), "msg.Shortcut.edit.no-url"));
            return false;
          }
          break;
        default:

      }
      return super.validateNext();
    }
  }

  /**
   * @return the linkType
   */
  public String getLinkType() {
    return linkType;
  }

  /**
   * @param linkType the linkType to set
   */
  public void setLinkType(String linkType) {
    this.linkType = linkType;
  }

}
