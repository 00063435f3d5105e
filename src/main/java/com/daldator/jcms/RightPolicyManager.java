/*
 * Runs right checks through the registered RightPolicyFilter chain and returns the combined
 * answer. Most boolean methods pass the caller's default result to each filter in turn and feed
 * each output into the next, so the last filter that runs decides; others stop at the first filter
 * that vetoes or answers. The RightInfo-aware checks also record the first filter that moved the
 * result away from its starting value, and they hold the RightInfo in a thread-local while they
 * run. The Map-taking overloads likewise expose a context map to filters through a thread-local
 * while delegating to the older overloads. A filter that throws is passed to handleException, and
 * the chain continues with the result unchanged.
 */
package com.daldator.jcms;

import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.RightPolicyFilter;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.workspace.Workspace;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Filter manager for rights related operation. Right manager ensure all "filterable" methods defined in
 * {@link RightPolicyFilter} are considered (called) on every access request.
 * 
 */
public class RightPolicyManager extends AbstractPolicyManager<RightPolicyFilter> {

  /**
   * Single shared instance. The constructor is private, so every caller goes through getInstance.
   */
  private final static RightPolicyManager SINGLETON = new RightPolicyManager();

  private static final Logger LOGGER = Logger.getLogger(RightPolicyManager.class);

  /**
   * Return the static instance of the RightPolicyManager.
   */
  public final static RightPolicyManager getInstance() {
    return SINGLETON;
  }

  private RightPolicyManager() {
    super();
  }

  @Override
  protected String getStatusXmlTagName() {
    return "right-policy-filter";
  }

  /**
   * temp keeps the starting value, so each filter's output is compared with the caller's default,
   * not with the previous filter's output. Example: start true and filter A returns false, so A is
   * recorded with the denial explanation and logged. Filter B also returns false, so it is logged
   * again but not recorded. Filter C returns true, so nothing is logged, A stays recorded, and
   * true is returned.
   */
  public boolean canUpdateOther(boolean result, Member mbr, Data data, RightInfo rightInfo) {
    try {
      // Makes rightInfo visible to filters through getCurrentRightInfo while they run. The finally
      // block removes it even if an error escapes the loop.
      setCurrentRightInfo(rightInfo);
      boolean temp = result;
      for (RightPolicyFilter f : getPolicyFilters()) {
        try {
          result = f.canUpdateOther(result, mbr, data);
          if (temp && !result || !temp && result) {
            // Only the first changing filter is kept. A RightInfo that already names a filter when
            // it is passed in is never overwritten.
            if ((rightInfo != null) && (rightInfo.getRightPolicyFilter() == null)) {
              rightInfo.setRightPolicyFilter(f.getClass(), result);
            }
            JcmsUtil.logRightInfo("canUpdateOther", data, mbr, rightInfo, LOGGER);
          }
        } catch (Exception e) {
          handleException(e, f);
        }
      }
    } finally {
      clearCurrentRightInfo();
    }
    return result;
  }
  
  /**
   * Uses the same chain, recording and logging as the Data overload of canUpdateOther, applied to
   * deletion.
   */
  public boolean canDeleteOther(boolean result, Member mbr, Data data, RightInfo rightInfo) {
    try {
      setCurrentRightInfo(rightInfo);
      boolean temp = result;
      for (RightPolicyFilter f : getPolicyFilters()) {
        try {
          result = f.canDeleteOther(result, mbr, data);
          if (temp && !result || !temp && result) {
            if ((rightInfo != null) && (rightInfo.getRightPolicyFilter() == null)) {
              rightInfo.setRightPolicyFilter(f.getClass(), result);
            }
            JcmsUtil.logRightInfo("canDeleteOther", data, mbr, rightInfo, LOGGER);
          }
        } catch (Exception e) {
          handleException(e, f);
        }
      }
    } finally {
      clearCurrentRightInfo();
    }
    return result;
  }


  // /////////////////////////////////////////////

  ThreadLocal<RightInfo> rightInfoLocale = new ThreadLocal<>();

  public RightInfo getCurrentRightInfo() {
    return rightInfoLocale.get();
  }

  void setCurrentRightInfo(RightInfo rightInfo) {
    rightInfoLocale.set(rightInfo);
  }

  void clearCurrentRightInfo() {
    rightInfoLocale.remove();
  }
  
  // /////////////////////////////////////////////

  ThreadLocal<Map<String,?>> contextMapLocale = new ThreadLocal<>();

  public Map<String,?> getCurrentContextMap() {
    return contextMapLocale.get();
  }

  void setCurrentContextMap(Map<String,?> contextMap) {
    contextMapLocale.set(contextMap);
  }

  void clearCurrentContextMap() {
    contextMapLocale.remove();
  }

  // ---------------------------------------------------------------------
  // Filtered Methods
  // ---------------------------------------------------------------------

  /**
   * Test if data which satisfying criteria <code>pbCriteria</code> can be read.<br>
   * Any exception thrown by a filter is handled and the next filter is tried.
   * 
   * @param pbCriteria
   *        to be tested on
   * @return boolean true if a filter allows reading on data complying criteria
   */
  public boolean callCanBeReadBy(PublicationCriteria pbCriteria) {
    // This is an OR over the filters, not a chain: the first filter answering true wins. A
    // throwing filter counts as not answering, and with no filters the result is false.
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        if (f.callCanBeReadBy(pbCriteria)) {
          return true;
        }
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return false;
  }

  /**
   * The Member-based read check for publications follows the same record-and-log pattern as
   * canUpdateOther. portal is passed to each filter unchanged.
   */
  public boolean canBeReadBy(boolean result, Publication pub, Member mbr, boolean portal, RightInfo rightInfo) {
    try {
      setCurrentRightInfo(rightInfo);
      boolean temp = result;
      for (RightPolicyFilter f : getPolicyFilters()) {
        try {
          result = f.canBeReadBy(result, pub, mbr, portal);
          if (temp && !result || !temp && result) {
            if ((rightInfo != null) && (rightInfo.getRightPolicyFilter() == null)) {
              rightInfo.setRightPolicyFilter(f.getClass(), result);
            }
            JcmsUtil.logRightInfo("canBeReadBy", pub, mbr, rightInfo, LOGGER);
          }
        } catch (Exception e) {
          handleException(e, f);
        }
      }
    } finally {
      clearCurrentRightInfo();
    }
    return result;
  }

  /**
   * @deprecated use {@link #canBeReadBy(boolean, Publication, Member, boolean, RightInfo)} instead
   */
  @Deprecated
  public boolean canBeReadBy(boolean result, Publication pub, Group group, RightInfo rightInfo) {
    // Records the changing filter like the newer overload, but neither sets the thread-local
    // RightInfo nor logs.
    boolean temp = result;
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        result = f.canBeReadBy(result, pub, group);
        if (temp && !result || !temp && result) {
          if ((rightInfo != null) && (rightInfo.getRightPolicyFilter() == null)) {
            rightInfo.setRightPolicyFilter(f.getClass(), result);
          }
        }
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return result;
  }

  public boolean canWorkOn(boolean result, Publication pub, Member mbr, RightInfo rightInfo) {
    try {
      setCurrentRightInfo(rightInfo);
      boolean temp = result;
      for (RightPolicyFilter f : getPolicyFilters()) {
        try {
          result = f.canWorkOn(result, pub, mbr);
          if (temp && !result || !temp && result) {
            if ((rightInfo != null) && (rightInfo.getRightPolicyFilter() == null)) {
              rightInfo.setRightPolicyFilter(f.getClass(), result);
            }
            JcmsUtil.logRightInfo("canWorkOn", pub, mbr, rightInfo, LOGGER);
          }
        } catch (Exception e) {
          handleException(e, f);
        }
      }
    } finally {
      clearCurrentRightInfo();
    }
    return result;
  }
  
  /**
   * Stops at the first filter whose returned status is a different object from the one passed in,
   * compared by reference. A filter that leaves the decision alone must therefore return the same
   * instance. If no filter does otherwise, the input status comes back.
   */
  public ControllerStatus canWorkOn(ControllerStatus canWork, int importMode, Member importer, Member importee) {
    for(RightPolicyFilter f : getPolicyFilters()) {
      try {
        ControllerStatus newCanWork = f.canWorkOn(canWork, importMode, importer, importee);
        if(newCanWork != canWork) {
          return newCanWork;
        }
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return canWork;
  }

  /**
   * Plain chain: each filter gets the previous output and nothing is recorded. The last filter
   * that runs without throwing decides.
   */
  public boolean isWorker(boolean result, Member mbr, Workspace ws) {
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        result = f.isWorker(result, mbr, ws);
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return result;
  }

  /**
   * Makes contextMap visible to filters while the older overload runs, and removes it afterwards
   * even on error.
   */
  public boolean canPublish(boolean result, Member mbr, Class<? extends Publication> pubCls, Set<? extends Workspace> wsSet, Map<String,?> contextMap) {
    try {
      setCurrentContextMap(contextMap);
      return canPublish(result, mbr, pubCls, wsSet);
    } finally {
      clearCurrentContextMap();
    }
  }

  /**
   * @deprecated use {@link #canPublish(boolean, Member, Class, Set, Map)} instead
   */
  @Deprecated
  public boolean canPublish(boolean result, Member mbr, Class<? extends Publication> pubCls, Set<? extends Workspace> wsSet) {
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        result = f.canPublish(result, mbr, pubCls, wsSet);
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return result;
  }

  /**
   * Wraps the class-and-workspace update check with the same context-map handling as canPublish.
   */
  public boolean canUpdateOther(boolean result, Member mbr, Class<? extends Publication> pubCls, Workspace ws, Map<String,?> contextMap) {
    try {
      setCurrentContextMap(contextMap);
      return canUpdateOther(result, mbr, pubCls, ws);
    } finally {
      clearCurrentContextMap();
    }
  }

  /**
   * @deprecated use {@link #canUpdateOther(boolean, Member, Data, RightInfo)} instead
   */
  @Deprecated
  public boolean canUpdateOther(boolean result, Member mbr, Class<? extends Publication> pubCls, Workspace ws) {
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        result = f.canUpdateOther(result, mbr, pubCls, ws);
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return result;
  }
  
  /**
   * Wraps the class-and-workspace delete check with the same context-map handling.
   */
  public boolean canDeleteOther(boolean result, Member mbr, Class<? extends Publication> pubCls, Workspace ws, Map<String,?> contextMap) {
    try {
      setCurrentContextMap(contextMap);
      return canDeleteOther(result, mbr, pubCls, ws);
    } finally {
      clearCurrentContextMap();
    }
  }

  /**
   * @deprecated use {@link #canDeleteOther(boolean, Member, Data, RightInfo)} instead
   */
  @Deprecated
  public boolean canDeleteOther(boolean result, Member mbr, Class<? extends Publication> pubCls, Workspace ws) {
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        result = f.canDeleteOther(result, mbr, pubCls, ws);
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return result;
  }

  /**
   * The category, workspace, admin, contact and group checks that follow use the plain chain,
   * without RightInfo or thread-local state.
   */
  public boolean canBeReadBy(boolean result, Category cat, Member mbr, boolean portal, boolean checkRecursion) {
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        result = f.canBeReadBy(result, cat, mbr, portal, checkRecursion);
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return result;
  }

  /**
   * @deprecated use {@link #canBeReadBy(boolean, Category, Member, boolean, boolean)} instead
   */
  @Deprecated
  public boolean canBeReadBy(boolean result, Category cat, Group group, boolean checkRecursion) {
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        result = f.canBeReadBy(result, cat, group, checkRecursion);
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return result;
  }

  public boolean canUseCategory(boolean result, Member mbr, Category cat, boolean portal, boolean checkRecursion) {
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        result = f.canUseCategory(result, mbr, cat, portal, checkRecursion);
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return result;
  }

  public boolean canManageCategory(boolean result, Member mbr, Category cat, boolean portal, boolean checkRecursion) {
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        result = f.canManageCategory(result, mbr, cat, portal, checkRecursion);
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return result;
  }

  public boolean canCreateWorkspace(boolean result, Member mbr, Workspace ws) {
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        result = f.canCreateWorkspace(result, mbr, ws);
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return result;
  }

  /**
   * Each filter receives the set the previous one returned, and its return value becomes the next
   * filter's input.
   */
  public Set<Workspace> getWorkspaceSet(Set<Workspace> result, Member mbr) {
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        result = f.getWorkspaceSet(result, mbr);
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return result;
  }

  public boolean isAdmin(boolean result, Member mbr, Workspace ws) {
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        result = f.isAdmin(result, mbr, ws);
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return result;
  }

  public boolean canCreateContact(boolean result, Member mbr) {
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        result = f.canCreateContact(result, mbr);
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return result;
  }

  public boolean canBeReadBy(boolean result, Group grp, Member mbr) {
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        result = f.canBeReadBy(result, grp, mbr);
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return result;
  }

  public boolean canBeReadBy(boolean result, Workspace ws, Member mbr) {
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        result = f.canBeReadBy(result, ws, mbr);
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return result;
  }

  /**
   * Lazy cache of the member.read-right.enabled channel property; null means it has not been read
   * yet.
   */
  private Boolean isMemberReadRightEnabled = null;

  /**
   * @return true if the channel property member.read-right.enabled if set to true
   */
  public boolean isMemberReadRightEnabled() {
    // The property is read once with a default of false and then reused. Setting the cache back to
    // null through the setter makes the next call read the property again.
    if(isMemberReadRightEnabled == null) {
      isMemberReadRightEnabled = Channel.getChannel().getBooleanProperty(MEMBER_READ_RIGHT_ENABLED_PROPERTY, false);
    }
    return isMemberReadRightEnabled;
  }
  
  /**
   * Change the member.read-right.enabled property used to test if Data list contains 
   * Member not currently visible by current User.
   */
  public void setMemberReadRightEnabled(Boolean isMemberReadRightEnabled) {
    // Overrides the cached value without changing the channel property itself.
    this.isMemberReadRightEnabled = isMemberReadRightEnabled;
  }

  /**
   * Member visibility check using the same record-and-log pattern as canUpdateOther. Both members
   * are passed to each filter in the same order.
   */
  public boolean canBeReadBy(boolean result, Member readerMbr, Member readMbr, RightInfo rightInfo) {
    try {
      setCurrentRightInfo(rightInfo);
      boolean temp = result;
      for (RightPolicyFilter f : getPolicyFilters()) {
        try {
          result = f.canBeReadBy(result, readerMbr, readMbr);
          if (temp && !result || !temp && result) {
            if ((rightInfo != null) && (rightInfo.getRightPolicyFilter() == null)) {
              rightInfo.setRightPolicyFilter(f.getClass(), result);
            }
            JcmsUtil.logRightInfo("canBeReadBy", readerMbr, readMbr, rightInfo, LOGGER);
          }
        } catch (Exception e) {
          handleException(e, f);
        }
      }
    } finally {
      clearCurrentRightInfo();
    }
    return result;
  }

  public final static String MEMBER_READ_RIGHT_ENABLED_PROPERTY = "member.read-right.enabled";
  

  /**
   * Veto chain: the first filter returning false rejects the upload. A throwing filter does not
   * veto, and with no filters the upload is allowed.
   */
  public boolean checkBeforeUpload(String fileName, String contentType, String folderName) {
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        if (!f.checkBeforeUpload(fileName, contentType, folderName)) {
          return false;
        }
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return true;
  }

  /**
   * Applies the same veto rule as checkBeforeUpload to the finished upload described by duInfo.
   */
  public boolean checkAfterUpload(DocUploadInfo duInfo) {
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        if (!f.checkAfterUpload(duInfo)) {
          return false;
        }
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return true;
  }

  /**
   * Returns the first status that is not OK, and later filters are not consulted. OK comes back
   * only when every filter that ran without throwing passed.
   */
  public ControllerStatus checkHtml(String htmlCode, String mode) {
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        ControllerStatus status = f.checkHtml(htmlCode, mode);
        if (!status.isOK()) {
          return status;
        }
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return ControllerStatus.OK;
  }

  /**
   * Tri-state result: the first non-null answer from a filter decides. null means no filter took a
   * position, leaving the decision to the caller.
   */
  public Boolean checkAccess(Member mbr, String servletName, Map<String, Object> paramMap) {
    for (RightPolicyFilter f : getPolicyFilters()) {
      try {
        Boolean result = f.checkAccess(mbr, servletName, paramMap);
        if (result != null) {
          return result;
        }
      } catch (Exception e) {
        handleException(e, f);
      }
    }
    return null;
  }

}
