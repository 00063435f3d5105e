/*
 * Narrows read access to Form publications on top of the basic right policy filter chain. Both
 * canBeReadBy overloads receive the earlier decision as allowed, and an earlier denial always
 * stays a denial. Non-Form publications, and forms whose class is named in the
 * "form.skip-default-privacy." channel properties, keep the earlier decision unchanged. For any
 * other form, a member gets in only through the form's own authorization, as its author or submit
 * member, as an administrator or workspace administrator, or as a workflow worker; a group gets in
 * only through the form's own authorization.
 */
package com.daldator.jcms;

import com.daldator.jcms.policy.BasicRightPolicyFilter;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link RightPolicyFilter} to filter call to {@link BasicRightPolicy}
 */
public class FormRightPolicyFilter extends BasicRightPolicyFilter {

  private static final Logger LOGGER = Logger.getLogger(FormRightPolicyFilter.class);

  private static final Channel CHANNEL = Channel.getChannel();

  @Override
  public boolean canBeReadBy(boolean allowed, Publication pub, Member m, boolean strict) {
    if (!allowed) {
      return false;
    }
    if (! (pub instanceof Form)) {
      return allowed;
    }

    Form form = (Form) pub;
    // A matching class returns the earlier decision, so every check below applies only to forms
    // under default privacy.
    if (isDefaultPrivacySkipped(form)) {
      return allowed;
    }

    // Once default privacy applies, a null member is refused even when allowed was true.
    if (m != null) {
      // Let the members authorized by the form itself
      if (form.internalCanBeReadByAuthorized(m, strict)) {
        // The checks run in order, and the first one that matches grants access.
        return true;
      }

      // Let the author / submitMember
      if (JcmsUtil.isSameId(m, form.getAuthor())) {
        logDebug(form, m, "can be read by its author");
        return true;
      }
      if (JcmsUtil.isSameId(m, form.getSubmitMember())) {
        logDebug(form, m, "can be read by its submitMember");
        return true;
      }

      // Let the administrator
      if (m.isAdmin()) {
        logDebug(form, m, "can be read by administrator");
        return true;
      }
      Workspace ws = form.getWorkspace();
      if (ws != null && ws.isAdmin(m)) {
        logDebug(form, m, "can be read by WS administrator");
        return true;
      }

      // Let the Worker
      if (isWFWorker(form, m)) {
        logDebug(form, m, "can be read by a worker in workflow");
        return true;
      }

      logDebug(form, m, "cannot be read by Member");
    }
    else {
      logDebug(form, m, "cannot be read by null Member");
    }

    return false;
  }

  @Override
  public boolean canBeReadBy(boolean allowed, Publication pub, Group g) {
    if (!allowed) {
      return false;
    }
    if (! (pub instanceof Form)) {
      return allowed;
    }

    Form form = (Form) pub;
    if (isDefaultPrivacySkipped(form)) {
      return allowed;
    }

    // The group check passes null as its second argument, while the member path passes strict.
    if (g != null && form.internalCanBeReadByAuthorized(g, null)) {
      return true;
    }

    return false;
  }

  /**
   * Returns <code>true</code> if the member is in a worker-type workstate associated to the
   * publication in workflow.
   */
  static boolean isWFWorker(Form form, Member m) {
    Workflow wf = form.getWorkflow();
    if (wf == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(JcmsUtil.dataToString(m) + " is not worker on Form " + JcmsUtil.dataToString(form)
            + " because form uses no workflow");
      }
      return false;
    }
    // The member counts as a worker only when the workflow returns a non-empty workstate set for
    // this form, this member and the form's workspace.
    boolean isWorker = Util.notEmpty(wf.getWorkStateSet(form, m, form.getWorkspace()));
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(JcmsUtil.dataToString(m) + "is " + (isWorker ? "" : "NOT") + " worker "
          + "pn " + JcmsUtil.dataToString(form) + " which uses workflow '" + wf.getId() + "'");
    }
    return isWorker;
  }

  /**
   * Tells if the Form class skips the default privacy process, according to the
   * "form.skip-default-privacy." properties.
   */
  protected static boolean isDefaultPrivacySkipped(Form form) {
    if (form != null) {
      // The properties are read again on each call; only their values are used, as class names,
      // and their keys are ignored.
      LangProperties props = CHANNEL.getProperties("form.skip-default-privacy.");
      if (Util.isEmpty(props)) {
        return false;
      }
      for (Map.Entry entry : (Set<Map.Entry>) (Set) props.entrySet()) {
        String className = (String) entry.getValue();
        if (Util.isEmpty(className)) {
          continue;
        }
        try {
          Class<?> clazz = CHANNEL.getClass(className);
          // isAssignableFrom also matches subclasses, so a value naming a parent class skips
          // privacy for every form class derived from it.
          if (clazz != null && clazz.isAssignableFrom(form.getClass())) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Form class \"" + form.getClass().getSimpleName()
                  + "\" default privacy is skipped by property configuration: " + entry.toString());
            }
            return true;
          }
        }
        catch (ClassNotFoundException ex) {
          // A name that cannot be resolved is logged and skipped, and the remaining entries are
          // still checked.
          LOGGER.warn("Could not resolve class '" + className + "'. FIX property \""
              + entry.toString() + "\"");
        }
      }
    }
    return false;
  }

  private static void logDebug(Form form, Member m, String message) {
    if (LOGGER.isDebugEnabled()) {
      // The message is built only when debug logging is on; the member's name and id are left out
      // when the member is null.
      String data = form.getClass().getSimpleName() + " (" + form.getId() + ") ";
      String mInfo = m == null ? "" : " \"" + m.getFullName() + "\" (" + m.getId() + ")";
      LOGGER.debug(data + message + mInfo);
    }
  }

}
