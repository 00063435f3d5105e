package com.daldator.jcms.policy;

import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.workspace.Workspace;

import java.util.Map;
import java.util.Set;

/**
 * {@link PolicyFilter} for access rights.
 */
public interface RightPolicyFilter extends PolicyFilter {

  String REVISION = "$Revision: 133496 $";

  /**
   * Context key used under this literal value; changing the text breaks any code that stores or
   * reads categories under it.
   */
  String CTXT_CATEGORIES = "rpf.categories";

  //
  // Publication tag management
  //

  boolean canUpdateOther(boolean canUpdateOther, Member m, Data publi);

  /**
   * Most methods here take, as their leading argument, the answer reached before this filter runs;
   * returning it unchanged leaves that answer in place.
   */
  boolean canDeleteOther(boolean canDeleteOther, Member m, Data publi);

  boolean callCanBeReadBy(PublicationCriteria pubCriteria);

  boolean canBeReadBy(boolean canBeReadBy, Publication publi, Member m, boolean strict);

  @Deprecated
  boolean canBeReadBy(boolean canBeReadBy, Publication publi, Group group);

  boolean canBeReadBy(boolean canBeReadBy, Group group, Member m);

  boolean canBeReadBy(boolean canBeReadBy, Member m1, Member m2);

  boolean canBeReadBy(boolean canBeReadBy, Workspace ws, Member m);

  boolean canWorkOn(boolean canWorkOn, Publication publi, Member m);

  /**
   * Same check as the boolean form, but a ControllerStatus is passed through so a refusal can
   * carry a message; accessMod is the int access mode.
   */
  ControllerStatus canWorkOn(ControllerStatus canWorkOnStatus, int accessMod, Member loggedMember,
      Member targetMember);

  //
  // Workspace tag management
  //

  boolean isWorker(boolean isWorker, Member m, Workspace ws);

  //
  // Category tag management
  //

  boolean canPublish(boolean canPublish, Member m, Class publidata_class, Set categories);

  boolean canUpdateOther(boolean canUpdateOther, Member m, Class publidata_class, Workspace ws);

  boolean canDeleteOther(boolean canDeleteOther, Member m, Class publidata_class, Workspace ws);

  boolean canBeReadBy(boolean canBeReadBy, Category category, Member m, boolean strict,
      boolean structFilter);

  @Deprecated
  boolean canBeReadBy(boolean canBeReadBy, Category category, Group group, boolean strict);

  boolean canUseCategory(boolean canUseCategory, Member m, Category cat, boolean strict,
      boolean structFilter);

  boolean canManageCategory(boolean canManageCategory, Member m, Category cat, boolean strict,
      boolean structFilter);

  //
  // Workspace tag management
  //

  boolean canCreateWorkspace(boolean canCreateWs, Member m, Workspace parentWs);

  /**
   * Returns a Set of Workspace. Valid only when m is not a super user. So can't be listed should be
   * rather visible (info, dispay) and update (workers, favorites...)
   */
  Set<Workspace> getWorkspaceSet(Set<Workspace> wsSet, Member m);

  boolean isAdmin(boolean isAdmin, Member m, Workspace ws);

  //
  // Other policies
  //

  boolean canCreateContact(boolean canCreateContact, Member member);

  /**
   * Uploads are checked twice: by destination, directory and file name first, then on the
   * DocUploadInfo afterwards.
   */
  boolean checkBeforeUpload(String dest, String directory, String filename);

  boolean checkAfterUpload(DocUploadInfo docUploadInfo);

  /**
   * Returns a ControllerStatus rather than a boolean so that a rejected HTML value for
   * propertyName can be reported.
   */
  ControllerStatus checkHtml(String html, String propertyName);

  /**
   * Checks or flags that embedded access checks (content update, delete, etc...) have been passed
   * or not. The returned value may be {@link Boolean#TRUE}, {@link Boolean#FALSE} or
   * {@code null}, the latter meaning that the embedded policy is used to check.
   */
  Boolean checkAccess(Member loggedmember, String fingerprint, Map<String, Object> params);

  int getOrder();

}
