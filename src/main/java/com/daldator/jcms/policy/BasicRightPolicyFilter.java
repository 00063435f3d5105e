/*
 * Provides a pass-through right policy that leaves access decisions as the caller computed them.
 * Most checks take the current answer as their first argument (ret or can) and return it
 * unchanged, so a subclass can override only the checks it needs. The read-filter hook answers
 * false, the upload checks answer true, checkHtml answers OK and checkAccess answers null.
 * callCanBeReadBy(PublicationCriteria) reduces the criteria to its publication class and defers to
 * callCanBeReadBy(Class), the single place a subclass overrides to switch the filter on for chosen
 * classes.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.workspace.Workspace;

import java.util.Map;
import java.util.Set;

/**
 * Basic implementation of RightPolicyFilter interface
 */
public class BasicRightPolicyFilter extends AbstractPolicyFilter implements RightPolicyFilter, PluginComponent {
   public static final String REVISION = "$Revision: 130813 $";

   /**
    * @return {@value true}
    * @see com.daldator.jcms.plugin.PluginComponent#init(com.daldator.jcms.plugin.Plugin)
    */
   @Override
   public boolean init(Plugin cplg) {
     // Accepts any plugin, including null, because the plugin argument is not read.
     return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean canUpdateOther(boolean ret, Member currentMember, Data data) {
     return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean canDeleteOther(boolean ret, Member currentMember, Data data) {
     return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean callCanBeReadBy(PublicationCriteria crit) {
      // A null criteria object gives no publication class to check, so the filter is not applied.
      if (crit == null) {
         return false;
      }
      Class pubClass = crit.getPubClass();

      if (pubClass == null) {
         // Do not apply filter when pubClass is null
         return false;
      }

      // Delegates to the per-class overload, which as written answers false for every class, so
      // the criteria form also ends in false on every path, even when the criteria's publication
      // class is set.
      return callCanBeReadBy(pubClass);
   }

   /**
    * A false answer keeps canBeReadBy filtering off for the given class; with no override this
    * holds for all classes.
    */
   public boolean callCanBeReadBy(Class clazz) {
      return false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean canBeReadBy(boolean ret, Publication pub, Member mb, boolean strict) {
     // The strict flag is ignored, so strict and non-strict reads get the same answer.
     return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   @Deprecated
   public boolean canBeReadBy(boolean ret, Publication pub, Group gp) {
     return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean canWorkOn(boolean can, Publication pub, Member mb) {
     return can;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ControllerStatus canWorkOn(ControllerStatus ret, int accessMod, Member currMember, Member tgtmember) {
     // Returns the same ControllerStatus object it received, whatever access mode or target member
     // is given.
     return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isWorker(boolean ret, Member mb, Workspace ws) {
     return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean canPublish(boolean ret, Member mb, Class classe, Set catSet) {
     return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean canUpdateOther(boolean ret, Member mb, Class classe, Workspace ws) {
     return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean canDeleteOther(boolean ret, Member mb, Class classe, Workspace ws) {
     return ret;
   }

  /**
    * {@inheritDoc}
    */
   @Override
   public boolean canBeReadBy(boolean ret, Category cat, Member mb, boolean strict, boolean structFilter) {
     return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   @Deprecated
   public boolean canBeReadBy(boolean ret, Category cat, Group gp, boolean strict) {
    return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean canUseCategory(boolean ret, Member mb, Category cat, boolean strict, boolean structFilter) {
     return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean canManageCategory(boolean ret, Member mb, Category cat, boolean strict, boolean structFilter) {
     return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean canCreateWorkspace(boolean ret, Member mb, Workspace ws) {
     return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Set<Workspace> getWorkspaceSet(Set<Workspace> ret, Member mb) {
     // Returns the same set reference the caller passed in, with no workspaces added or removed; a
     // null ret comes back as null.
     return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isAdmin(boolean ret, Member mb, Workspace ws) {
     return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean canCreateContact(boolean ret, Member mb) {
     return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean canBeReadBy(boolean ret, Group gp, Member mb) {
    return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean canBeReadBy(boolean ret, Member val, Member mb) {
     return ret;
   }


  /**
    * {@inheritDoc}
    */
   @Override
   public boolean canBeReadBy(boolean ret, Workspace ws, Member mb) {
     return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean checkBeforeUpload(String path, String filter, String absolute_path) {
     // Accepts every upload before it happens, since none of the three path and filter strings is
     // examined.
     return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean checkAfterUpload(DocUploadInfo info) {
     // Accepts every completed upload; info is not read, so a null info is accepted too.
     return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ControllerStatus checkHtml(String html, String msg_key_prefix) {
     // Reports OK for any html, including null or empty text, since the markup is not parsed.
     return ControllerStatus.OK;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Boolean checkAccess(Member m, String key, Map<String, Object> ctx) {
     // Returns null rather than true or false, leaving the access question for key undecided by
     // this filter; a caller that unboxes the result to boolean without a null check gets a
     // NullPointerException.
     return null;
   }

}
