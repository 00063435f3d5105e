/*
 * Abstract base for editing a DataExtension attached to a Data, mapping EditDataHandler's
 * validate-then-perform cycle for create, update and delete onto the extension. Validation builds
 * workingExt (a fresh instance of the subclass's extension class for create, a clone of the loaded
 * extension for update), fills it with setFields and lets the extension's own check methods report
 * status. The perform methods then act on that same workingExt, so each validate must run before
 * its perform. Delete works on the loaded extension directly. A subclass returning true from
 * isEmptyExtension turns every operation into a successful no-op.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataExtension;
import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;

import java.io.IOException;

/**
 * Abstract handler for edition of DataExtension objects
 * <ul>
 *   <li>Required Parameters: none</li>
 *   <li>Optional Parameters: [id], [extendedData] </li>
 * </ul>
 */
public abstract class EditTypeExtensionHandler extends EditDataHandler {

  public final static String REVISION = "$Revision: 112717 $";

  /**
   * Set by setOpAddItem and only read by validateAdd.
   */
  boolean opAddItem;
  /**
   * Loaded through setId from the data's extension; it is the source for the update clone and the
   * target of delete.
   */
  DataExtension   extension;
  /**
   * Built in validateCreate or validateUpdate and consumed by the matching perform method.
   */
  DataExtension   workingExt;
  /**
   * Attached to the working copy on update only.
   */
  Data extendedData;

  // ----------------------------------------------------------------------
  //
  // OVERRIDE DISPATCH METHODS
  //
  // ----------------------------------------------------------------------

  // perform operation
  // ----------------------------------------------------------------------

  /*
   * @see com.daldator.jcms.handler.EditDataHandler#validateBeforeOp()
   */
  public boolean validateBeforeOp() {
    return true;
  }

  /*
   * @see com.daldator.jcms.handler.EditDataHandler#validateCreate()
   */
  public boolean validateCreate() throws IOException {
    // Reports success so the flow continues; performCreate then returns null for the same reason.
    if (isEmptyExtension())
      return true;

    try {
      // Needs a no-argument constructor; any reflection failure becomes an IOException naming the
      // class.
      workingExt = (DataExtension) getExtensionClass().getDeclaredConstructor().newInstance();
      setFields(workingExt);

      if (processStatus(workingExt.checkCreate(getLoggedMember(), getControllerContext())))
        return true;

      return false;
    } catch (ReflectiveOperationException e) {
      throw new IOException(e.getClass().getName() + ". Cannot instanciate " + getExtensionClass());
    }
  }

  /*
   * @see com.daldator.jcms.handler.EditDataHandler#performCreate()
   */
  public DataExtension performCreate() throws IOException {
    if (isEmptyExtension())
      return null;

    workingExt.performCreate(getLoggedMember(), getControllerContext());
    // The new extension's id becomes the handler's id for the steps that follow.
    id = workingExt.getId();
    resultOpCreate = true;

    return workingExt;
  }

  /*
   * @see com.daldator.jcms.handler.EditDataHandler#validateUpdate()
   */
  public boolean validateUpdate() throws IOException {
    if (isEmptyExtension())
      return true;

    // Fields and checks apply to a copy; the loaded extension only changes through performUpdate
    // on workingExt.
    workingExt = (DataExtension) extension.clone();
    setFields(workingExt);
    workingExt.setExtendedData(extendedData);

    if (!processStatus(workingExt.checkUpdate(getLoggedMember(), getControllerContext())))
      return false;

    return true;
  }

  /*
   * @see com.daldator.jcms.handler.EditDataHandler#performUpdate()
   */
  public void performUpdate() throws IOException {
    if (isEmptyExtension())
      return;

    workingExt.performUpdate(getLoggedMember(), getControllerContext());
    resultOpUpdate = true;
  }

  /*
   * @see com.daldator.jcms.handler.EditDataHandler#validateDelete()
   */
  public boolean validateDelete() throws IOException {
    if (isEmptyExtension())
      return true;
    if (!processStatus(extension.checkDelete(getLoggedMember(), getControllerContext())))
      return false;
    return true;
  }

  /**
   * Delete the object from the Daldator JCMS system
   *
   * @throws IOException if the object cannot be deleted
   */
  public void performDelete() throws IOException {
    if (isEmptyExtension())
      return;

    extension.performDelete(getLoggedMember(), getControllerContext());
    resultOpDelete = true;
  }

  /**
   * can appendItem?
   */
  public boolean validateAdd() {
    if (!opAddItem)
      return false;
    return true;
  }

  public void setOpAddItem(String op) {
    // The argument is ignored: any value, even empty, enables the add operation.
    opAddItem = true;
  }

  // Setter/Getter
  // ----------------------------------------------------------------------

  /*
   * @see com.daldator.jcms.handler.EditDataHandler#getDataClass()
   */
  @Override
  public Class getDataClass() {
    return getExtensionClass();
  }

  public abstract Class getExtensionClass();

  public boolean isEmptyExtension() {
    return false;
  }

  public void setExtension(com.daldator.jcms.DataExtension ext) {
    this.extension = ext;
  }

  public void setFields(DataExtension ext) {
    super.setFields(ext);
  }

  @Override
  public void setId(String id) {
    Data data = channel.getData(id);
    // An unknown id leaves extension unset, and the id itself is not stored here.
    if (data != null)
      setExtension(data.getExtension());
  }

  // ----------------------------------------------------------------------
  // EXTENDED DATA METHODS
  // ----------------------------------------------------------------------

  public void setExtendedData(Data extendedData) {
    this.extendedData = extendedData;
  }

  @Override
  protected void sendRedirect() throws IOException {
    // No redirection for extensions
  }

  protected Member getAvailableAuthor() {
    // The author is always the logged member and the workspace is the handler's current one, with
    // no request parameters involved.
    return getLoggedMember();
  }

  protected Workspace getAvailableWorkspace() {
    return getWorkspace();
  }

  @Override
  protected boolean restValidation(boolean opValidate) throws IOException {
    // No further checks: the given validation result is returned unchanged.
    return opValidate;
  }

}
