/*
 * Merges one category into another on a form request. setSrcCat and setTgtCat resolve ids to
 * categories and keep the raw ids for warnings; setOpMerge turns the operation on. processAction
 * requires a member allowed to edit categories, then validateMerge checks that both categories
 * resolved before performMerge hands the work to the source category's mergeWith.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Category;

import java.io.IOException;

public class MergeCategoryHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 75708 $";

  boolean opMerge;

  String srcCatId;

  String tgtCatId;

  Category srcCat;

  Category tgtCat;

  @Override
  public boolean processAction() throws IOException {

    if (loggedMember == null || !loggedMember.canEditCategories()) {
      sendForbidden();
      return true;
    }

    // ------------------------------------------------------------ //
    // Validations process
    // ------------------------------------------------------------ //
    if (validateMerge()) {
      return performMerge();
    }

    // Reached when no merge was requested or an id did not resolve; any warning was set by
    // validateMerge.
    return false;
  }

  // ------------------------------------------------------------ //
  // Merge operation methods
  // ------------------------------------------------------------ //

  boolean validateMerge() throws IOException {
    if (!opMerge) {
      return false;
    }
    if (srcCat == null) {
      // The raw id is shown because the category itself could not be resolved.
      setWarningMsg(glp("msg.edit.bad-id", srcCatId));
      return false;
    }
    if (tgtCat == null) {
      setWarningMsg(glp("msg.edit.bad-id", tgtCatId));
      return false;
    }
    return true;
  }

  boolean performMerge() throws IOException {
    // The merge status from mergeWith is passed on, and processStatus decides the return value.
    return super.processStatus(srcCat.mergeWith(tgtCat, loggedMember));
  }

  // ------------------------------------------------------------ //
  // Setter Getter
  // ------------------------------------------------------------ //

  public void setOpMerge(boolean b) {
    // Any call turns the merge on, whatever b holds.
    opMerge = true;
  }

  public void setSrcCat(String id) {
    srcCatId = id;
    srcCat = channel.getCategory(id);
  }

  public Category getAvailableSrcCat() {
    return srcCat;
  }

  public void setTgtCat(String id) {
    tgtCatId = id;
    tgtCat = channel.getCategory(id);
  }
}
