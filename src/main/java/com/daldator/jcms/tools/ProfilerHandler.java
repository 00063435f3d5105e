/*
 * Handles the admin form that creates, deletes, starts and stops named Profiler instances.
 * processAction first checks the admin/dev/portal-profiler access right, then tries each operation
 * in a fixed order. An operation runs when its op field is non-empty and a name was given; it acts
 * on the Profiler registry and redirects to admin/portalProfiler.jsp. Form values arrive through
 * the setters, and name starts as the empty string, so it must be set for any operation to run.
 */
package com.daldator.jcms.tools;

import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import java.io.IOException;

import org.apache.log4j.Logger;

public class ProfilerHandler extends JcmsFormHandler {

  private static final Logger logger = Logger.getLogger(ProfilerHandler.class); //$NON-NLS-1$

  //
  // Inputs
  //

  // method-prefixed
  String opCreate;

  String opDelete;

  String opStartProfiling;

  String opEndProfiling;

  // non prefixed
  String name = "";


  //
  // Handler method
  //

  @Override
  public boolean processAction() throws IOException {
    // Without the right a forbidden response is sent and true is returned, so no operation runs.
    if (!checkAccess("admin/dev/portal-profiler")) {
      sendForbidden();
      return true;
    }

    // Checked in order create, delete, start, end; only the first valid operation runs, and false
    // is returned when none does.
    if (validateCreate()) {
      return performCreate();
    }

    if (validateDelete()) {
      return performDelete();
    }

    if (validateStartProfiling()) {
      return performStartProfiling();
    }

    if (validateEndProfiling()) {
      return performEndProfiling();
    }

    return false;
  }

  boolean validateCommon() {
    if (Util.isEmpty(name)) {
      // Each requested op with an empty name sets this warning, after which processAction moves on
      // to the next op.
      setWarningMsg(glp("ui.profiler.prof.create.err"));
      return false;
    }

    return true;
  }

  //
  // Handler:opCreate==true
  //

  boolean validateCreate() {
    if (Util.isEmpty(opCreate)) {
      return false;
    }
    if (!validateCommon()) {
      return false;
    }
    return true;
  }

  boolean performCreate() throws IOException {
    // An existing profiler of that name is kept unchanged, with its collected data.
    Profiler.getProfiler(name, true);
    return performRedirectOnSuccess();
  }

  //
  // Handler:opDelete==true
  //

  boolean validateDelete() {
    if (Util.isEmpty(opDelete)) {
      return false;
    }
    if (!validateCommon()) {
      return false;
    }
    return true;
  }

  boolean performDelete() throws IOException {
    // Removing an unknown name changes nothing and still redirects.
    Profiler.removeProfiler(name);
    return performRedirectOnSuccess();
  }

  //
  // Handler:opStartProfiling==true
  //

  boolean validateStartProfiling() {
    if (Util.isEmpty(opStartProfiling)) {
      return false;
    }
    if (!validateCommon()) {
      return false;
    }
    return true;
  }

  boolean performStartProfiling() throws IOException {
    Profiler profiler = Profiler.getProfiler(name, false);
    // An unknown name is skipped silently and still redirects; startProfiling itself ignores a
    // profiler that is already running.
    if (profiler != null) {
      profiler.startProfiling();
    }
    return performRedirectOnSuccess();
  }

  //
  // Handler:opEndProfiling==true
  //

  boolean validateEndProfiling() {
    if (Util.isEmpty(opEndProfiling)) {
      return false;
    }
    if (!validateCommon()) {
      return false;
    }
    return true;
  }

  boolean performEndProfiling() throws IOException {
    Profiler profiler = Profiler.getProfiler(name, false);
    if (profiler != null) {
      // Closes the session and computes its averages; a profiler that is not running is left
      // unchanged.
      profiler.endProfiling();
    }
    return performRedirectOnSuccess();
  }

  //
  // Handling
  //

  boolean performRedirectOnSuccess() throws IOException {
    // Every operation that runs ends here, so a true result from an operation always follows this
    // redirect.
    sendRedirect("admin/portalProfiler.jsp", true);
    return true;
  }


  //
  // Getter/Setter
  //

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  // Note : constructor shuld not set default value for input

  public void setOpCreate(String v) {
    logger.debug("opCreate: " + v); //$NON-NLS-1$
    this.opCreate = v;
  }

  // Note : constructor shuld not set default value for input

  public void setOpDelete(String v) {
    logger.debug("opDelete: " + v); //$NON-NLS-1$
    this.opDelete = v;
  }

  // Note : constructor shuld not set default value for input

  public void setOpStartProfiling(String v) {
    logger.debug("opStartProfiling: " + v); //$NON-NLS-1$
    this.opStartProfiling = v;
  }

  // Note : constructor shuld not set default value for input

  public void setOpEndProfiling(String v) {
    logger.debug("opEndProfiling: " + v); //$NON-NLS-1$
    this.opEndProfiling = v;
  }

}
