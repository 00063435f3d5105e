/*
 * Runs bulk operations on the publications held in the current user's caddy: narrowing the caddy
 * by category and type, moving items to the trash, updating shared fields, deleting and clearing.
 * Request values arrive through the setters, which parse them and record whether each was supplied
 * or valid in a paired flag. processAction handles refine and trash directly. For other operations
 * it builds workingPubSet and runs compute(), which folds every publication into "common" values
 * that drop to null, or lose their flag, once two publications disagree. It then hands control to
 * the inherited processAction. performUpdate applies only the fields the user supplied, and turns
 * the gap between common and requested categories and rights into removals and additions for each
 * publication.
 */
package com.daldator.jcms.caddy;

import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.FriendlyURLManager;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeEntry;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.WFState;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.portlet.Portal;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.portlet.PortletSkinable;
import com.daldator.jcms.trash.TrashManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import generated.AbstractPortal;
import generated.AbstractPortlet;
import generated.AbstractPortletSkinable;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class PublicationCaddyManagerHandler extends AbstractCaddyManagerHandler {


  public static final String REVISION = "$Revision: 136304 $";

  private static final Logger logger = Logger.getLogger(PublicationCaddyManagerHandler.class);
  

  // -----------------------------------------------
  // Operations parameters
  // -----------------------------------------------
  
  protected String opRefine;
  /**
   * Non-empty value selects the trash operation; see validateTrash and performTrash.
   */
  protected String opTrash;
  
  /**
   * Category ids and type names for refine; validateRefine accepts the request when at least one
   * of the two arrays is non-null.
   */
  protected String[] refcids = null;
  protected String[] reftypes = null;

  /**
   * When true, every publication's categories are set to null on update, and compute() skips
   * building the common category set.
   */
  protected boolean noCategory;
  protected boolean noCommonCategory;
  
  // -----------------------------------------------
  // Common Data
  // -----------------------------------------------

  protected String authorId;
  /**
   * Author id shared by all caddy publications, or null once any publication has a different
   * author or none.
   */
  protected String commonAuthorId;

  protected String newWSId;
  protected String commonWSId;

  /**
   * commonTracked holds the first publication's tracked flag; commonTrackedAvailable turns false
   * as soon as any other publication differs, so the form can tell "all the same" from "mixed".
   */
  protected boolean commonTracked = false;
  protected boolean commonTrackedAvailable = false;
  /**
   * Set by setTracked, so an update changes the tracked flag only when the request carried the
   * parameter.
   */
  protected boolean isTrackedProvided = false;
  protected boolean isTracked = false;
  
  protected String[] templates;
  protected String[] commonTemplates;

  /**
   * Requested workflow status; it is meaningful only when isPstatusProvided is true, because the
   * default 0 is itself a status that the date rules test for.
   */
  protected int pstatus;

  /**
   * pdate, edate and adate are the requested dates; the common* fields hold the value shared by
   * every publication, or null when they differ or any is missing.
   */
  protected Date pdate, commonPdate, edate, commonEdate, adate, commonAdate;

  /**
   * Explicit "clear this date" switches; they win over a parsed date in performUpdate and turn off
   * that date's checks in validateCommonPdateEdate.
   */
  protected boolean noPdate, noEdate, noAdate;

  protected String commonMainLanguage;
  protected String mainLanguage;

  /**
   * Set by setMajorUpdate; makes performUpdate call majorUpdate() on each publication before its
   * checkUpdate.
   */
  protected boolean majorUpdate;
  
  protected boolean removeFriendlyURLs;
  protected boolean generateFriendlyURLs;

  // READ RIGHTS
  protected boolean noReadRight;
  /**
   * Requested readers; null until setAuthorizedMemberIds runs. The common set is the intersection
   * built by compute(), or null when the first publication has none.
   */
  protected TreeSet<Member> authorizedMemberSet, commonAuthorizedMemberSet;
  /**
   * Extra blank rows for the form; added into getAuthorizedMemberSetCount.
   */
  protected int authorizedMemberSetAddCount;
  protected Group[] authorizedGroups, commonAuthorizedGroups;
  protected int authorizedGroupsAddCount;

  // UPDATE RIGHTS
  protected boolean noUpdateRight;
  /**
   * Tri-state: null leaves each publication's flag unchanged, while TRUE or FALSE is written to
   * every publication in performUpdate.
   */
  protected Boolean restrictUpdateRights = null;

  {
    // Both group arrays start as the same empty array rather than null, so
    // getAvailableAuthorizedGroups and the Util.addAll calls in performUpdate receive an array
    // even when no group was submitted and compute() returned early.
    authorizedMemberSetAddCount = 0;
    authorizedGroups = commonAuthorizedGroups = new Group[0];
    authorizedGroupsAddCount = 0;
  }

  protected Group[] updateGroups, commonUpdateGroups;
  protected int updateGroupsAddCount;
  protected TreeSet<Member> updateMemberSet, commonUpdateMemberSet;
  protected int updateMemberSetAddCount;

  {
    // Same start values for the update-rights fields, for the same reason as the read-rights block
    // above.
    updateMemberSetAddCount = 0;
    updateGroups = commonUpdateGroups = new Group[0];
    updateGroupsAddCount = 0;
  }

  // CATEGORY
  protected TreeSet<Category> categorySet = null;
  /**
   * Starts empty rather than null so getCategorySet has a set to return for an empty caddy;
   * compute() fills it only when noCategory is false.
   */
  protected TreeSet<Category> commonCategorySet = new TreeSet<Category>();

  // TYPE
  protected Class<? extends Publication> commonClass;
  /**
   * Defaults to Publication.class so the isPortal and isPortlet checks have a class to test even
   * when compute() returned early on an empty or delete request.
   */
  protected Class<? extends Publication> commonSuperClass = Publication.class;

  // WORKFLOW
  protected Workflow commonWF;
  /**
   * Workflow and state shared by all publications, compared by reference in compute(); a state
   * only survives while the workflow also matches.
   */
  protected WFState commonWFState;

  // USER
  protected Member newAuthor;
  /**
   * Resolved from the submitted ids by setAuthorId and setNewWSId; validateUpdate rejects an id
   * that was given but did not resolve.
   */
  protected Workspace newWS;

  // ---------------------------------------------
  // Raw date inputs and their parsing status
  // ---------------------------------------------
  String __pdateStr = "";

  /**
   * Each *Validated flag is true only after its raw string parsed; validateCommonPdateEdate pairs
   * it with the raw string to tell "left empty" from "unparsable".
   */
  boolean isPdateValidated = false;

  String __edateStr = "";

  boolean isEdateValidated = false;

  String __adateStr = "";

  boolean isAdateValidated = false;
  
  // -----------------------------------------------
  // Caddy analyse
  // -----------------------------------------------

  boolean isPstatusProvided = false;
  
  // True if all publications are of a trashable class
  protected boolean containsOnlyTrashablePublication = false;
  // True if no publication is of a trashable class
  protected boolean containsOnlyUntrashablePublication = false;

  
  /**
   * Null until computeWorkingPubSet runs; every perform* method reads it, so that method must run
   * first.
   */
  Set<Publication> workingPubSet = null;

  // -----------------------------------------------
  // Update
  // -----------------------------------------------

  protected void computeWorkingPubSet() {
    // A TreeSet ordered by the mdate comparator; this order decides which publication compute()
    // takes as the first one, whose values seed every common field.
    workingPubSet = new TreeSet<>(ComparatorManager.getComparator(Publication.class, "mdate", true)); 
    workingPubSet.addAll(getCaddy().publicationSet);
    // If it is a delete operation, no need to compute
    if (opDelete != null) {
      return;
    }
    String[] ids = getCaddy().dbPublicationIdSet.toArray(new String[getCaddy().dbPublicationIdSet.size()]);
    // Adds the publications whose ids are kept in the caddy's dbPublicationIdSet, loaded through
    // the channel.
    workingPubSet.addAll(channel.getDataSet(ids, Publication.class, true));

    // Keeps only the publications that Publication.CanWorkOnSelector accepts for the logged
    // member, so items the user may not work on drop out of every later operation.
    JcmsUtil.applyDataSelector(workingPubSet, new Publication.CanWorkOnSelector(getLoggedMember()));
    //Add message if there is no set element
        List<JcmsMessage> processMsg = Optional.ofNullable(getMsgSessionList(request)).orElse(Collections.emptyList());
        // Looks for a completion message from an earlier operation in the session list; a missing
        // list is read as empty.
        boolean isProcessCompleted = processMsg.stream().anyMatch( jmess -> jmess != null && "msg.work.caddy.operation-completed".equals(jmess.getId()) );
        // The "empty caddy" notice is skipped right after an operation completed, so an operation
        // that emptied the caddy shows its completion message and not this one.
        if(Util.isEmpty(workingPubSet) && isProcessCompleted == false) {
          addMsg(new JcmsMessage("msg.work.caddy.empty", JcmsMessage.Level.INFO,glp("msg.work.caddy.empty")));  
        }
    
  }

  protected void compute() {
    // Delete and empty caddies need no analysis; the common fields keep their defaults, for
    // example commonSuperClass stays Publication.class.
    if (opDelete != null) {
      return;
    }
    if (Util.isEmpty(workingPubSet)) {
      return;
    }

    Iterator<Publication> it = workingPubSet.iterator();

    // The first publication in mdate order seeds every common value; the loop below only narrows
    // them.
    Publication p = it.next();

    TreeSet<Category> commonCatSet = new TreeSet<>();

    Category[] cats = p.getCategories();
    // A null categories array leaves commonCatSet empty, so after the intersections no category is
    // shared.
    if (!noCategory && cats != null) {
      Util.addAll(cats, commonCatSet);
    }

    commonClass = p.getClass();
    commonSuperClass = p.getClass();

    // An empty right set becomes null, and Util.interSet then merges the later sets into it.
    Set<Group> commonAuthorizedGroupSet = Util.isEmpty(p.getAuthorizedGroupSet()) ? null : new HashSet<>(p.getAuthorizedGroupSet());
    Set<Member> commonAuthorizedMemberSet = Util.isEmpty(p.getAuthorizedMemberSet()) ? null : new HashSet<>(p.getAuthorizedMemberSet());

    Set<Group> commonUpdateGroupSet = null;
    Set<Member> commonUpdateMemberSet = null;
    boolean found = false;

    // The first publication's update rights seed the intersection, and found is set here, before
    // the loop runs.
    commonUpdateGroupSet = Util.isEmpty(p.getUpdateGroupSet()) ? null : new HashSet<>(p.getUpdateGroupSet());
    commonUpdateMemberSet = Util.isEmpty(p.getUpdateMemberSet()) ? null : new HashSet<>(p.getUpdateMemberSet());
    found = true;

    commonTemplates = p.getTemplates();

    commonAuthorId = p.getAuthor() != null ? p.getAuthor().getId() : null;

    // Workspace id is read without a null check, so each publication is expected to have a
    // workspace.
    commonWSId = p.getWorkspace().getId();

    commonPdate = p.getPdate();
    commonEdate = p.getEdate();
    commonAdate = p.getAdate();

    commonTracked = p.isTracked();
    commonTrackedAvailable = true;

    commonMainLanguage = p.getMainLanguage();

    commonWF = p.getWorkflow();
    commonWFState = p.getWFState();

    // Only on display requests (no opUpdate) are portal and portlet fields preloaded from the
    // first publication and marked validated. On an update request the setters have already staged
    // the user's values, and this block must not overwrite them.
    if (opUpdate == null) {
      if (p instanceof Portal) {
        Portal portal = (Portal) p;
        this.child = portal.getChild();
        this.isChildValidated = true;
        this.exactCategory = portal.getExactCategory();
        this.isExactCategoryValidated = true;
        this.cssFile = portal.getCssFile();
      }

      if (p instanceof AbstractPortletSkinable) {
        AbstractPortletSkinable portlet = (AbstractPortletSkinable) p;
        this.skinClasses = portlet.getSkinClasses();
        this.skinFooter = portlet.getSkinFooter();
        this.skinFooterML = portlet.getSkinFooterML();
        this.expandState = portlet.getExpandState();
        this.popupState = portlet.getPopupState();
      }

      if (p instanceof Portlet) {
        Portlet portlet = (Portlet) p;
        this.backImage = portlet.getBackImage();
        this.border = portlet.getBorder();
        this.isBorderValidated = true;
        this.backColor = portlet.getBackColor();
        this.borderColor = portlet.getBorderColor();
        this.insetTop = portlet.getInsetTop();
        this.isInsetTopValidated = true;
        this.insetLeft = portlet.getInsetLeft();
        this.isInsetLeftValidated = true;
        this.cellPadding = portlet.getCellPadding();
        this.isCellPaddingValidated = true;
        this.insetRight = portlet.getInsetRight();
        this.isInsetRightValidated = true;
        this.insetBottom = portlet.getInsetBottom();
        this.isInsetBottomValidated = true;
        this.width = portlet.getWidth();
        this.alignTable = portlet.getAlignTable();
        this.alignV = portlet.getAlignV();
        this.alignH = portlet.getAlignH();
        this.behaviorCopy = portlet.getBehaviorCopy();
        this.condition = portlet.getCondition();
        this.abilities = portlet.getAbilities();
      }

      if (p instanceof PortalElement) {
        PortalElement portalElement = (PortalElement) p;
        this.cacheType = portalElement.getCacheType();
        this.cacheSensibility = portalElement.getCacheSensibility();
        this.invalidClass = portalElement.getInvalidClass();
        this.invalidTime = portalElement.getInvalidTime();
        this.isInvalidTimeValidated = true;
      }

    }

    // Trash flags start from the first publication and can only turn false in the loop. Example:
    // trashable, untrashable gives false for both; two trashable ones give only-trashable true.
    boolean isTrashable = TrashManager.getInstance().isTrashableClass(p.getClass());

    containsOnlyTrashablePublication = isTrashable;
    containsOnlyUntrashablePublication = !isTrashable;
    
    while (it.hasNext()) {
      Publication o = it.next();

      if (!noCategory) {
        // Intersects the running set with this publication's categories. Example: {A,B} then {B,C}
        // leaves {B}.
        commonCatSet = (TreeSet<Category>) Util.interSet(commonCatSet, (TreeSet<Category>) Util.addAll(o.getCategories(), new TreeSet<Category>()));
      }

      // Exact runtime classes are compared, so commonClass stays set only when every publication
      // has the same class; subclasses count as different.
      if (commonClass != o.getClass()) {
        commonClass = null;
      }

      // Climbs the superclass chain until it covers this publication too. Example: two sibling
      // subclasses of Publication bring commonSuperClass up to Publication, where the loop stops
      // because every item is a Publication.
      while (!commonSuperClass.isAssignableFrom(o.getClass())) {
        commonSuperClass = (Class<? extends Publication>) commonSuperClass.getSuperclass();
      }

      commonAuthorizedGroupSet = Util.interSet(commonAuthorizedGroupSet, o.getAuthorizedGroupSet());
      commonAuthorizedMemberSet = Util.interSet(commonAuthorizedMemberSet, o.getAuthorizedMemberSet());

      if (!found) {
        found = true;
        commonUpdateGroupSet = Util.isEmpty(o.getUpdateGroupSet()) ? null : new HashSet<>(o.getUpdateGroupSet());
        commonUpdateMemberSet = Util.isEmpty(o.getUpdateMemberSet()) ? null : new HashSet<>(o.getUpdateMemberSet());
      } else {
        commonUpdateGroupSet = Util.interSet(commonUpdateGroupSet, o.getUpdateGroupSet());
        commonUpdateMemberSet = Util.interSet(commonUpdateMemberSet, o.getUpdateMemberSet());
      }

      // Once null, commonAuthorId stays null; a publication with no author also clears it.
      if (commonAuthorId != null && (o.getAuthor() == null || !commonAuthorId.equals(o.getAuthor().getId()))) {
        commonAuthorId = null;
      }

      if (commonWSId != null && !commonWSId.equals(o.getWorkspace().getId())) {
        commonWSId = null;
      }

      // Templates are compared by content; after any mismatch they stay null and are no longer
      // compared.
      if (Util.notEmpty(commonTemplates) && !Util.isSameContent(commonTemplates,o.getTemplates())) {
        commonTemplates = null;
      }

      // A date survives only while every publication has one and all are equal. Example: 1 Jan, 1
      // Jan, none gives null; 1 Jan, 2 Jan also gives null.
      if (o.getPdate() == null || commonPdate != null && !commonPdate.equals(o.getPdate())) {
        commonPdate = null;
      }

      if (o.getEdate() == null || commonEdate != null && !commonEdate.equals(o.getEdate())) {
        commonEdate = null;
      }

      if (o.getAdate() == null || commonAdate != null && !commonAdate.equals(o.getAdate())) {
        commonAdate = null;
      }

      // commonTracked itself is never changed here; only its availability flag drops.
      if (commonTracked != o.isTracked()) {
        commonTrackedAvailable = false;
      }

      if (commonMainLanguage != null && !commonMainLanguage.equals(o.getMainLanguage()) ) {
        commonMainLanguage = null;
      }

      // The workflow and its state are compared by reference; a different workflow clears both,
      // and a same workflow with a different state clears only the state.
      if (commonWF != o.getWorkflow()) {
        commonWF = null;
        commonWFState = null;
      } else if (commonWFState != o.getWFState()) {
        commonWFState = null;
      }

      // For each preloaded portal or portlet field, a null value or a cleared *Validated flag
      // means "differs across publications", and setters or performUpdate then leave that field
      // alone.
      if (opUpdate == null) {
        if (o instanceof Portal) {
          Portal portal = (Portal) o;
          // Portal children are compared by id through JcmsUtil.isSameId, not by reference.
          if (this.isChildValidated && !JcmsUtil.isSameId(portal.getChild(), this.child)) {
            this.isChildValidated = false;
          }
          // Once a primitive field's flag is false, later publications no longer compare against
          // it, so it stays unset.
          if (this.isExactCategoryValidated && portal.getExactCategory() != this.exactCategory) {
            this.isExactCategoryValidated = false;
          }
          if (this.cssFile != null && !Util.isSameContent(portal.getCssFile(), this.cssFile)) {
            this.cssFile = null;
          }
        }

        if (o instanceof AbstractPortletSkinable) {
          AbstractPortletSkinable portlet = (AbstractPortletSkinable) o;
          if (this.skinClasses != null && !Util.isSameContent(portlet.getSkinClasses(), this.skinClasses)) {
            this.skinClasses = null;
          }
          if (this.skinFooter != null && !Util.isSameContent(portlet.getSkinFooter(), this.skinFooter)) {
            this.skinFooter = null;
          }
          if (this.skinFooterML != null && !Util.isSameContent(portlet.getSkinFooterML(), this.skinFooterML)) {
            this.skinFooterML = null;
          }          
          if (this.expandState != null && !Util.isSameContent(portlet.getExpandState(), this.expandState)) {
            this.expandState = null;
          }
          if (this.popupState != null && !Util.isSameContent(portlet.getPopupState(), this.popupState)) {
            this.popupState = null;
          }
        }

        if (o instanceof Portlet) {
          Portlet portlet = (Portlet) o;
          if (this.backImage != null && !Util.isSameContent(portlet.getBackImage(), this.backImage)) {
            this.backImage = null;
          }
          if (this.isBorderValidated && portlet.getBorder() != this.border) {
            this.isBorderValidated = false;
          }
          if (this.backColor != null && !Util.isSameContent(portlet.getBackColor(), this.backColor)) {
            this.backColor = null;
          }
          if (this.borderColor != null && !Util.isSameContent(portlet.getBorderColor(), this.borderColor)) {
            this.borderColor = null;
          }
          if (this.isInsetTopValidated && portlet.getInsetTop() != this.insetTop) {
            this.isInsetTopValidated = false;
          }
          if (this.isInsetLeftValidated && portlet.getInsetLeft() != this.insetLeft) {
            this.isInsetLeftValidated = false;
          }
          if (this.isCellPaddingValidated && portlet.getCellPadding() != this.cellPadding) {
            this.isCellPaddingValidated = false;
          }
          if (this.isInsetRightValidated && portlet.getInsetRight() != this.insetRight) {
            this.isInsetRightValidated = false;
          }
          if (this.isInsetBottomValidated && portlet.getInsetBottom() != this.insetBottom) {
            this.isInsetBottomValidated = false;
          }
          if (this.width != null && !Util.isSameContent(portlet.getWidth(), this.width)) {
            this.width = null;
          }
          if (this.alignTable != null && !Util.isSameContent(portlet.getAlignTable(), this.alignTable)) {
            this.alignTable = null;
          }
          if (this.alignV != null && !Util.isSameContent(portlet.getAlignV(), this.alignV)) {
            this.alignV = null;
          }
          if (this.alignH != null && !Util.isSameContent(portlet.getAlignH(), this.alignH)) {
            this.alignH = null;
          }
          if (this.behaviorCopy != null && !Util.isSameContent(portlet.getBehaviorCopy(), this.behaviorCopy)) {
            this.behaviorCopy = null;
          }
          if (this.condition != null && !Util.isSameContent(portlet.getCondition(), this.condition)) {
            this.condition = null;
          }
          if (this.abilities != null && !Util.isSameContent(portlet.getAbilities(), this.abilities)) {
            this.abilities = null;
          }
        }

        if (o instanceof PortalElement) {
          PortalElement portalElement = (PortalElement) o;
          if (this.cacheType != null && !Util.isSameContent(portalElement.getCacheType(), this.cacheType)) {
            this.cacheType = null;
          }
          if (this.cacheSensibility != null && !Util.isSameContent(portalElement.getCacheSensibility(), this.cacheSensibility)) {
            this.cacheSensibility = null;
          }
          if (this.invalidClass != null && !Util.isSameContent(portalElement.getInvalidClass(), this.invalidClass)) {
            this.invalidClass = null;
          }
          if (this.isInvalidTimeValidated && portalElement.getInvalidTime() != this.invalidTime) {
            this.isInvalidTimeValidated = false;
          }
        }

      }
      
      // Each flag can only move from true to false, so after the loop at most one of them is true;
      // mixed caddies leave both false.
      boolean isTrashable1 = TrashManager.getInstance().isTrashableClass(o.getClass());
      if (containsOnlyTrashablePublication) {
        containsOnlyTrashablePublication = isTrashable1;
      }
      if (containsOnlyUntrashablePublication) {
        containsOnlyUntrashablePublication = !isTrashable1;
      }

    }

    // Fills the field only now, after every intersection is done; commonCategorySet was created
    // empty and is only added to here.
    if (!noCategory) {
      commonCategorySet.addAll(commonCatSet);
    }
    // Converts the working sets into the array and TreeSet forms that the form getters and
    // performUpdate read; a null group set becomes an empty array, while a null member set stays
    // null.
    this.commonAuthorizedGroups = commonAuthorizedGroupSet != null ? commonAuthorizedGroupSet.toArray(new Group[0]) : new Group[0];
    this.commonAuthorizedMemberSet = commonAuthorizedMemberSet != null ? new TreeSet<>(commonAuthorizedMemberSet) : null;
    this.commonUpdateGroups = commonUpdateGroupSet != null ? commonUpdateGroupSet.toArray(new Group[0]) : new Group[0];
    this.commonUpdateMemberSet = commonUpdateMemberSet != null ? new TreeSet<>(commonUpdateMemberSet) : null;

    // Templates are offered as common only when all publications share one exact class.
    if (commonClass == null) {
      commonTemplates = null;
    }

  }

  @Override
  public boolean processAction() throws IOException {
    
    // Refine and trash return before compute(); each builds workingPubSet itself and needs no
    // common-value analysis.
    if( validateRefine() )
    {
      return performRefine();
    }
    
    if( validateTrash() )
    {
      return performTrash();
    }
    
    // Get all publication
    computeWorkingPubSet();

    // Analyse
    compute();

    // Every other operation (update, delete, clear) goes through the inherited processAction after
    // the set is built and analysed.
    return super.processAction();
  }

  //
  // Redirect on success for process action
  //

  @Override
  boolean performRedirectOnSuccess() throws IOException {
    // Success of every operation leads back to the caddy manager page.
    return performRedirectOnSuccess("work/caddy/publicationCaddyManager.jsp");
  }

  // -----------------------------------------------
  // Validation & Date Management
  // -----------------------------------------------

  public boolean validateCommonPdateEdate() {
    // One "now" is used for all the in-past checks, so they agree within a single request.
    Date now = new Date();

    if (!noPdate) {
      // Text was typed but did not parse. An empty string is taken as "no change" and passes,
      // because the setter then leaves the validated flag false.
      if (__pdateStr.length() > 0 && !isPdateValidated) {
        setWarningMsg(glp("msg.edit.bad-date-value", glp("ui.work.form.lbl.pdate"), HttpUtil.encodeForHTML(__pdateStr)));
        return false;
      }
      // With a requested status of -10, a publication date is required and must not lie before
      // now.
      if (pstatus == -10 && pdate == null) {
        setWarningMsg(glp("msg.edit.wf.pdate-missing"));
        return false;
      }
      if (pstatus == -10 && pdate != null && pdate.before(now)) {
        setWarningMsg(glp("msg.edit.pdate-in-past"));
        return false;
      }
    }

    if (!noEdate) {
      if (__edateStr.length() > 0 && !isEdateValidated) {
        setWarningMsg(glp("msg.edit.bad-date-value", glp("ui.work.form.lbl.edate"), HttpUtil.encodeForHTML(__edateStr)));
        return false;
      }
      // With a requested status of 0, an expiry date may not lie in the past.
      if (pstatus == 0 && edate != null && edate.before(now)) {
        setWarningMsg(glp("msg.edit.edate-in-past"));
        return false;
      }
    }

    // Ordering check only when neither date is being cleared. Example: pdate 10 Mar with edate 1
    // Mar is rejected.
    if (!noPdate && !noEdate && pdate != null && edate != null && pdate.after(edate)) {
      setWarningMsg(glp("msg.edit.pdate-after-edate"));
      return false;
    }

    // The archive date is only checked for parseability; no range rule applies to it here.
    if (!noAdate && __adateStr.length() > 0 && !isAdateValidated) {
      setWarningMsg(glp("msg.edit.bad-date-value", glp("ui.work.form.lbl.adate"), HttpUtil.encodeForHTML(__adateStr)));
      return false;
    }

    return true;
  }

  // -----------------------------------------------
  // Refine Operation
  // -----------------------------------------------

  boolean validateRefine() {
	  // Needs the refine command plus at least one filter array; a command alone is not a refine.
	  if( Util.isEmpty(this.opRefine) ) {
	    return false;
	  }
	  
	  if( refcids == null && reftypes == null) {
	    return false;
	  }
	  
	  return true;
  }
  
  boolean performRefine() throws IOException
  {
    // Ids that do not resolve to a category drop out of the whitelist, as Category.class is
    // requested from channel.getDataSet.
    TreeSet<Category> catWhitelist = channel.getDataSet(this.refcids, Category.class, true);
    
    // Each type name is resolved through the channel into a Class to test publications against.
    Class<?>[] typeWhiteList =  channel.getClass( this.reftypes );
    
    Caddy caddy = getCaddy();
    
    // Compute publication set
    computeWorkingPubSet();
    
    // Let's check all publication
    for( Publication p : workingPubSet ) {
      // Remove publication missing any category of the whitelist
      for( Category c : catWhitelist ) {
        // A publication must carry every whitelisted category. Example: whitelist {c1,c2} with a
        // publication in c1 only removes it from the caddy.
        if( !p.hasCategory( c ) ) {
          caddy.remove( p ); 
          break;
        }
      }
      
      // Let's check that publication is a instance of whitelist
      for( Class<?> tc : typeWhiteList ) {
        // Every listed class must be assignable from the publication's class, so listing two
        // unrelated types removes everything.
        if( !tc.isAssignableFrom( p.getClass() ) ) {
          caddy.remove( p ); 
          break;
        }
      }
      
    }
    
    // Only the caddy is changed; workingPubSet still lists the removed items until the next
    // request rebuilds it.
    return performRedirectOnSuccess();
  }
  
  
	public void setOpRefine(String opRefine)
	{
		logger.debug("OpRefine: "+opRefine);
    this.opRefine = opRefine;
	}

	public void setRefineCids(String[] refcids)
	{
		this.refcids = refcids;
	}

  public void setRefineTypes(String[] reftypes)
  {
    this.reftypes = reftypes;
  }

  
  // -----------------------------------------------
  // Trash Operation
  // -----------------------------------------------

  boolean validateTrash()
  {
    if( Util.isEmpty(this.opTrash) ) {
      return false;
    }   

    return true;
  }
  
  boolean performTrash() throws IOException
  {
    // Compute publication set
    computeWorkingPubSet();
    
    int nbPbPub = 0;
    
    for( Publication original : workingPubSet ) {
      // Checks and trashing run on the update instance, while the caddy entry removed on success
      // is the original object held in the caddy.
      Publication p = (Publication) original.getUpdateInstance();
      HashMap<String, Object> context = getControllerContext();
      
      // The shared controller context is passed to both checkTrash and performTrash, so what the
      // check stores is visible to the action.
      ControllerStatus status = p.checkTrash(this.loggedMember, context);
      
      if (processMultipleStatus(p, status)) {
        p.performTrash(this.loggedMember, context);
        caddy.remove(original);
      } else {
        // A publication that fails the check is evicted through HibernateUtil when it comes from
        // the database, and counted.
        if(p.isDBData()) {
          HibernateUtil.evict(p);
        }
        nbPbPub++;
      }
    }
    
    // The per-publication warnings collected in the session are merged into one session message
    // under a summary line. The "warningMsg" session attribute is then removed, so those warnings
    // are not shown a second time.
    if (nbPbPub > 0) {
      String msgs = JcmsContext.getWarningMsgSession(request);
      JcmsMessage jm = new JcmsMessage("msg.caddy-mgr.pb-update", JcmsMessage.Level.WARN, glp("msg.caddy-mgr.pb-update") + "<br>" + msgs);
      addMsgSession(jm);
      request.getSession().removeAttribute("warningMsg");
    }
    
    return performRedirectOnSuccess();
  }

  public void setOpTrash(String opTrash)
  {
    logger.debug("OpTrash: "+opTrash);
    this.opTrash = opTrash;
  }

  // -----------------------------------------------
  // Update Operation
  // -----------------------------------------------

  @Override
  public Class<? extends Data> getDataClass() {
    // Fixes the data class handled by the inherited caddy logic to publications.
    return Publication.class;
  }

  @Override
  boolean validateUpdate() {
    
    // Rules run in order and the first failure sets its warning and stops; the date and
    // search-and-replace checks come first.
    if (Util.isEmpty(opUpdate)) {
	  return false;
    }

    if (!validateCommonPdateEdate()) {
	  return false;
    }
    if (!validateSearchAndReplace()) {
	  return false;
    }

    // A given author id that setAuthorId could not resolve is rejected rather than ignored.
    if (Util.notEmpty(authorId) && (newAuthor == null)) {
      setWarningMsg(glp("msg.edit.bad-author-id", HttpUtil.encodeForHTML(authorId)));
	  return false;
    }

    if (Util.notEmpty(newWSId) && newWS == null) {
      setWarningMsg(glp("msg.edit.bad-workspace-id", HttpUtil.encodeForHTML(newWSId)));
	  return false;
    }

    // Moving to another workspace is allowed only if, for each publication's class, that
    // workspace's workflow has the target state. The target is the requested status when one was
    // provided, otherwise the publication's current status.
    if (newWS != null) {
      for (Publication pub : workingPubSet) {
        if (isPstatusProvided) {
          if (newWS.getWorkflow(pub.getClass()).getState(pstatus) == null) {
            setWarningMsg(glp("msg.edit.bad-workspace-workflow", "" + pstatus, newWS.getTitle(userLang)));
            return false;
          }
        } else {
          if (newWS.getWorkflow(pub.getClass()).getState(pub.getPstatus()) == null) {
            setWarningMsg(glp("msg.edit.bad-workspace-workflow", "" + pub.getPstatus(), newWS.getTitle(userLang)));
            return false;
          }
        }
      }
    }

    // Archiving checks run when status 20 is requested or an archive date parsed; any publication
    // that canBeArchived refuses blocks the whole update.
    if ((isPstatusProvided && pstatus == 20) || adate != null) {
      for (Publication pub : workingPubSet) {
        ControllerStatus status = pub.canBeArchived(loggedMember, new HashMap<>());
        if (status.hasFailed()) {
          setWarningMsg(glp(status.getProp()));
          return false;
        }
      }
    }
    
    return true;
  }

  @Override
  boolean performUpdate() throws IOException {
    // Silent updates need all three: the request flag, an admin user, and the channel property
    // enabled (false by default).
    boolean silentUpdate = silentUpdateRequested && isAdmin && channel.getBooleanProperty("channel.silent-update.enabled.boolean", false);

    // ONLY CATEGORY CASE
    Set<Category> removedSet = null;
    Set<Category> addedSet = null;
    if (!noCategory) {
      // noCommonCategory drops every shared category and adds none. A null categorySet (no cids
      // submitted) leaves removedSet and addedSet null, so categories are left untouched.
      if (noCommonCategory) {
        removedSet = commonCategorySet;
        addedSet = new TreeSet<>();
      } else if (categorySet != null) {
        // Compares the shared categories with the requested ones in both directions. Example:
        // common {A,B} and requested {B,C} remove A and add C, while a publication's own extra
        // categories are kept.
        removedSet = Util.subSet(commonCategorySet, categorySet);
        addedSet = Util.subSet(categorySet, commonCategorySet);
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug("noCategory: " + noCategory);
      logger.debug("noCommonCategory: " + noCommonCategory);
      logger.debug("commonCategorySet: " + Util.join(commonCategorySet, ","));
      logger.debug("categorySet: " + (categorySet == null ? "null" : Util.join(categorySet, ",")));
      logger.debug("removedSet: " + (removedSet == null ? "null" : Util.join(removedSet, ",")));
      logger.debug("addedSet: " + (addedSet == null ? "null" : Util.join(addedSet, ",")));
    }

    // ONLY READ RIGHTS CASE
    TreeSet<Group> commonAuthorizedGroupSet = (TreeSet<Group>) Util.addAll(commonAuthorizedGroups, new TreeSet<Group>());
    TreeSet<Group> authorizedGroupSet = (TreeSet<Group>) Util.addAll(authorizedGroups, new TreeSet<Group>());
    Set<Group> removedAuthorizedGroups = Util.subSet(commonAuthorizedGroupSet, authorizedGroupSet);
    Set<Group> addedAuthorizedGroups = Util.subSet(authorizedGroupSet, commonAuthorizedGroupSet);

    Set<Member> removedAuthorizedMembers = Util.subSet(commonAuthorizedMemberSet, authorizedMemberSet);
    Set<Member> addedAuthorizedMembers = Util.subSet(authorizedMemberSet, commonAuthorizedMemberSet);

    // ONLY UPDATE RIGHTS CASE
    TreeSet<Group> commonUpdateGroupSet = (TreeSet<Group>) Util.addAll(commonUpdateGroups, new TreeSet<Group>());
    TreeSet<Group> updateGroupSet = (TreeSet<Group>) Util.addAll(updateGroups, new TreeSet<Group>());
    Set<Group> removedUpdateGroups = Util.subSet(commonUpdateGroupSet, updateGroupSet);
    Set<Group> addedUpdateGroups = Util.subSet(updateGroupSet, commonUpdateGroupSet);
    if (logger.isDebugEnabled()) {
      logger.debug("\tcommonUpdateGroupSet: " + Util.join(commonUpdateGroupSet, ","));
      logger.debug("\tupdateGroupSet: " + Util.join(updateGroupSet, ","));
      logger.debug("\tremovedUpdateGroups: " + Util.join(removedUpdateGroups, ","));
      logger.debug("\taddedUpdateGroups: " + Util.join(addedUpdateGroups, ","));
    }

    Set<Member> removedUpdateMembers = Util.subSet(commonUpdateMemberSet, updateMemberSet);
    Set<Member> addedUpdateMembers = Util.subSet(updateMemberSet, commonUpdateMemberSet);
    if (logger.isDebugEnabled()) {
      logger.debug("\tcommonUpdateMemberSet: " + Util.join(commonUpdateMemberSet, ","));
      logger.debug("\tupdateMemberSet: " + Util.join(updateMemberSet, ","));
      logger.debug("\tremovedUpdateMembers: " + Util.join(removedUpdateMembers, ","));
      logger.debug("\taddedUpdateMembers: " + Util.join(addedUpdateMembers, ","));
    }
    
    // A single timestamp is shared by every publication whose pdate or edate is filled from the
    // status change below.
    Date now = new Date();
    
    // Count data that cannot be updated
    int nbPbData = 0;

    for (Publication original : workingPubSet) {
      // Edits go onto an update instance; original stays untouched and provides the current
      // categories and rights for the comparisons below.
      Publication pub = (Publication) original.getUpdateInstance();
      
      HashMap<String, Object> context = getControllerContext();
      
      ControllerStatus status;
      // Lets the publication add its own entries to the controller context before any field
      // changes.
      pub.prepareUpdateContext(context);
      
      if (logger.isDebugEnabled()) {
        logger.debug(original.getTitle() + " (" + original.getId() + ") - " + original.getClass());
      }

      // -----------------------------------------------
      // Search and replace in title for the selected languages
      // -----------------------------------------------

      if (doSearchAndReplace) {
        // The main title changes only when the channel language is among the selected languages;
        // localized titles are changed one language at a time below.
        if (replaceLangList.contains(channel.getLanguage())) {
          pub.setTitle(searchAndReplace(pub.getTitle()));
        }
        // A copy of the title map is edited through entry.setValue and then set back, so the
        // publication's own map is not changed before setTitleML.
        HashMap<String, String> multiTitle = pub.getTitleML() == null ? new HashMap<String, String>() : new HashMap<>(pub.getTitleML());
        if (Util.notEmpty(multiTitle)) {
          Set<Map.Entry<String, String>> entrySet = multiTitle.entrySet();
          for (Map.Entry<String, String> entry : entrySet) {
            String lang = entry.getKey();
            if (!replaceLangList.contains(lang)) {
              continue;
            }
            String title = entry.getValue();
            entry.setValue(searchAndReplace(title));
          }
          pub.setTitleML(multiTitle);
        }
      }

      if (noCategory) {
        pub.setCategories(null);
      } else if (removedSet != null && addedSet != null) {
        // Each publication keeps its own categories, minus those removed from the common set, plus
        // those added. Example: own {A,X}, removed {A}, added {C} gives {C,X}.
        TreeSet<Category> pubCatSet = (TreeSet<Category>) Util.addAll(original.getCategories(), new TreeSet<Category>());
	    Set<Category> newCatSet = noCategory ? new TreeSet<Category>() : 
                                            Util.unionSet(Util.subSet(pubCatSet, removedSet), addedSet);		
        if (logger.isDebugEnabled()) {
          logger.debug("\tpubCatSet: " + Util.join(pubCatSet, ","));
          logger.debug("\tnewCatSet: " + Util.join(newCatSet, ","));
          logger.debug("");
	    }
        
        // An empty result is written as null rather than as an empty array.
        Category[] newCats = null;
        if(!newCatSet.isEmpty()) {
          newCats = newCatSet.toArray(new Category[newCatSet.size()]);
        }
        // Items not yet in the database always get the new categories; stored ones only when the
        // content actually differs, to avoid needless changes.
        if (!pub.isDBData() || !Util.isSameContent(Util.getHashSet(pub.getCategories()), Util.getHashSet(newCats))) {
          pub.setCategories(newCats);
        }
      }

      // Process authorizedGroups
      Set<Group> pubAuthorizedGroups = original.getAuthorizedGroupSet();
		// Same rule as for categories: the publication's own groups, minus the removed common
		// ones, plus the added ones.
		Set<Group> newAuthorizedGroups = Util.unionSet(Util.subSet(pubAuthorizedGroups, removedAuthorizedGroups), addedAuthorizedGroups);			
      if (logger.isDebugEnabled()) {
        logger.debug("\tpubAuthorizedGroupSet: " + Util.join(pubAuthorizedGroups, ","));
        logger.debug("\tnewAuthorizedGroupSet: " + Util.join(newAuthorizedGroups, ","));
        logger.debug("");
	    }

      // noReadRight forces null whatever was computed; the value is written only for types that
      // support read rights and only when it differs.
      TreeSet<Group> newAuthorizedGroupSet = (newAuthorizedGroups == null || noReadRight) ? null : new TreeSet<>(newAuthorizedGroups);
      if (TypeEntry.supportsReadRights(pub.getClass()) && !Util.isSameContent(pubAuthorizedGroups, newAuthorizedGroupSet)) {
        pub.setAuthorizedGroupSet(newAuthorizedGroupSet);
      }

      Set<Member> pubAuthorizedMembers = original.getAuthorizedMemberSet();
      Set<Member> newAuthorizedMembers = Util.unionSet(Util.subSet(pubAuthorizedMembers, removedAuthorizedMembers), addedAuthorizedMembers);			
		if (logger.isDebugEnabled()) {
        logger.debug("\tpubAuthorizedMemberSet: " + Util.join(pubAuthorizedMembers, ","));
        logger.debug("\tnewAuthorizedMemberSet: " + Util.join(newAuthorizedMembers, ","));
        logger.debug("");
	    }

      // Reader members follow the same rule as the groups above.
      TreeSet<Member> newAuthorizedMemberSet = (newAuthorizedMembers == null || noReadRight) ? null : new TreeSet<>(newAuthorizedMembers);
      if (TypeEntry.supportsReadRights(pub.getClass()) && !Util.isSameContent(pubAuthorizedMembers, newAuthorizedMemberSet)) {
        pub.setAuthorizedMemberSet(newAuthorizedMemberSet);
      }

	    // Restrict Existing Update Rights
      if (this.restrictUpdateRights != null) {
        pub.setRestrictUpdateRights(this.restrictUpdateRights);
      }

	    // Process updateGroups
      Set<Group> pubUpdateGroups = original.getUpdateGroupSet();
      Set<Group> newUpdateGroups = Util.unionSet(Util.subSet(pubUpdateGroups, removedUpdateGroups), addedUpdateGroups);			
      if (logger.isDebugEnabled()) {
        logger.debug("\tpubUpdateGroupSet: " + Util.join(pubUpdateGroups, ","));
        logger.debug("\tnewUpdateGroupSet: " + Util.join(newUpdateGroups, ","));
        logger.debug("");
	    }

      // noUpdateRight clears update groups to null; applied only for types that support update
      // rights.
      TreeSet<Group> newUpdateGroupSet = (newUpdateGroups == null || noUpdateRight) ? null : new TreeSet<>(newUpdateGroups);
      if (TypeEntry.supportsUpdateRights(pub.getClass()) && !Util.isSameContent(pubUpdateGroups, newUpdateGroupSet)) {
        pub.setUpdateGroupSet(newUpdateGroupSet);
      }

      Set<Member> pubUpdateMembers = original.getUpdateMemberSet();
      Set<Member> newUpdateMembers = Util.unionSet(Util.subSet(pubUpdateMembers, removedUpdateMembers), addedUpdateMembers);			
		if (logger.isDebugEnabled()) {
        logger.debug("\tpubUpdateMemberSet: " + Util.join(pubUpdateMembers, ","));
        logger.debug("\tnewUpdateMemberSet: " + Util.join(newUpdateMembers, ","));
        logger.debug("");
	    }

      // Update members follow the same rule as the update groups above.
      TreeSet<Member> newUpdateMemberSet =  (newUpdateMembers == null || noUpdateRight) ? null : new TreeSet<>(newUpdateMembers);
      if (TypeEntry.supportsUpdateRights(pub.getClass()) && !Util.isSameContent(pubUpdateMembers, newUpdateMemberSet)) {
		  pub.setUpdateMemberSet(newUpdateMemberSet);
      }

      // Workflow status change
      if (isPstatusProvided) {
        // The workflow note is created on the original, and only when the status really changes.
        if (original.getPstatus() != this.pstatus) {
          // Record a workflow note for the status change
          original.createWFNote(loggedMember, this.pstatus, original.getPstatus(), glp("msg.wf.caddy-wfnote-comment"));
        }
        pub.setPstatus(this.pstatus);

        // Status 0 without a parsed pdate fills a missing pdate with now; status 10 fills a
        // missing edate the same way. Dates already present are kept.
        if (this.pstatus == 0 && !isPdateValidated && pub.getPdate() == null) {
          pub.setPdate(now);
        } else if (this.pstatus == 10 && !isEdateValidated && pub.getEdate() == null) {
          pub.setEdate(now);
        }
      }

      // Runs after the status defaults, so an explicit date or an explicit clear overrides a date
      // just filled with now.
      if (isPdateValidated || this.noPdate) {
        pub.setPdate(this.noPdate ? null : this.pdate);
      }

      if (isEdateValidated || this.noEdate) {
        pub.setEdate(this.noEdate ? null : this.edate);
      }

      if (isAdateValidated || this.noAdate) {
        pub.setAdate(this.noAdate ? null : this.adate);
      }

      // Author, workspace, tracked flag, templates and main language change only when supplied;
      // empty templates or language arrays count as not supplied.
      if (this.newAuthor != null) {
        pub.setAuthor(newAuthor);
      }

      if (this.newWS != null) {
        pub.setWorkspace(newWS);
      }

      if (isTrackedProvided) {
        pub.setTracked(isTracked);
      }

      if (Util.notEmpty(templates)) {
        pub.setTemplates(templates);
      }

      if (Util.notEmpty(mainLanguage)) {
        pub.setMainLanguage(mainLanguage);
      }

      // Removal runs first, so requesting both removal and generation gives a set generated fresh
      // for every channel language.
      if (this.removeFriendlyURLs) {
        pub.setFriendlyURLSet(new TreeSet<>());
      }
      // Friendly URLs are generated only for publications that have none, one per channel
      // language; languages that yield null are skipped.
      if (this.generateFriendlyURLs && Util.isEmpty(pub.getFriendlyURLSet())) {
        FriendlyURLManager urlManager = FriendlyURLManager.getInstance();
        TreeSet<String> urlSet = new TreeSet<String>();
        for (String lang : channel.getLanguageList()) {
          String url = urlManager.generateFriendlyURL(pub, lang);
          if (url != null) {
            urlSet.add(url);
          }
        }
        pub.setFriendlyURLSet(urlSet);
      }

      // Portal and portlet fields are applied only when staged: a non-null value or a set
      // *Validated flag, coming either from a setter or from compute() preloading.
      if (pub instanceof Portal) {
        Portal portal = (Portal) pub;
        if (this.isChildValidated) {
          portal.setChild(this.child);
        }
        if (this.isExactCategoryValidated) {
          portal.setExactCategory(this.exactCategory);
        }
        if (this.cssFile != null) {
          portal.setCssFile(this.cssFile);
        }
      }

      if (pub instanceof AbstractPortletSkinable) {
        AbstractPortletSkinable portlet = (AbstractPortletSkinable) pub;
        if (this.skinClasses != null) {
          portlet.setSkinClasses(this.skinClasses);
        }
        if (this.skinFooter != null) {
          portlet.setSkinFooter(this.skinFooter);
        }
        if (this.skinFooterML != null) {
          portlet.setSkinFooterML(this.skinFooterML);
        }
        if (this.expandState != null) {
          portlet.setExpandState(this.expandState);
        }
        if (this.popupState != null) {
          portlet.setPopupState(this.popupState);
        }
      }
      if (pub instanceof Portlet) {
        Portlet portlet = (Portlet) pub;
        if (this.backImage != null) {
          portlet.setBackImage(this.backImage);
        }
        if (this.isBorderValidated) {
          portlet.setBorder(this.border);
        }
        if (this.backColor != null) {
          portlet.setBackColor(this.backColor);
        }
        if (this.borderColor != null) {
          portlet.setBorderColor(this.borderColor);
        }
        if (this.isInsetTopValidated) {
          portlet.setInsetTop(this.insetTop);
        }
        if (this.isInsetLeftValidated) {
          portlet.setInsetLeft(this.insetLeft);
        }
        if (this.isCellPaddingValidated) {
          portlet.setCellPadding(this.cellPadding);
        }
        if (this.isInsetRightValidated) {
          portlet.setInsetRight(this.insetRight);
        }
        if (this.isInsetBottomValidated) {
          portlet.setInsetBottom(this.insetBottom);
        }
        if (this.width != null) {
          portlet.setWidth(this.width);
        }
        if (this.alignTable != null) {
          portlet.setAlignTable(this.alignTable);
        }
        if (this.alignV != null) {
          portlet.setAlignV(this.alignV);
        }
        if (this.alignH != null) {
          portlet.setAlignH(this.alignH);
        }
        if (this.behaviorCopy != null) {
          portlet.setBehaviorCopy(this.behaviorCopy);
        }
        if (this.condition != null) {
          portlet.setCondition(this.condition);
        }
        if (this.abilities != null) {
          portlet.setAbilities(this.abilities);
        }
      }

      if (pub instanceof PortalElement) {
        PortalElement portalElement = (PortalElement) pub;
        if (this.cacheType != null) {
          portalElement.setCacheType(this.cacheType);
        }
        if (this.cacheSensibility != null) {
          portalElement.setCacheSensibility(this.cacheSensibility);
        }
        if (this.invalidClass != null) {
          portalElement.setInvalidClass(this.invalidClass);
        }
        if (this.isInvalidTimeValidated) {
          portalElement.setInvalidTime(this.invalidTime);
        }
      }

      // Called before checkUpdate, so the check sees the publication marked as a major update.
      if (majorUpdate) {
        pub.majorUpdate();
      }
      
      // keepCurrentMdate pushes mdate one millisecond past its current value, and the context flag
      // tells the write to be silent; the write is then done under the publication's op author
      // rather than the logged member.
      if (silentUpdate) {
        keepCurrentMdate(pub);
        context.put("isSilentWrite", Boolean.TRUE);
      }
      status = pub.checkUpdate(loggedMember, context);
      // processMultipleStatus decides whether the checked status allows the write; a refused
      // publication is evicted when it comes from the database, and counted.
      if (processMultipleStatus(pub, status)) {
        pub.performUpdate(silentUpdate ? pub.getOpAuthor() : loggedMember, context);
        if (this.deleteDataExtension) {
          deleteDataExtension(pub, context);          
        }
      } else {
        if(pub.isDBData()) {
          HibernateUtil.evict(pub);
        }        
        nbPbData++;
      }
    }
    
    // Failures are reported together after the loop; the other publications in the caddy are still
    // written.
    if (nbPbData > 0) {
      String msgs = JcmsContext.getWarningMsgSession(request);
      JcmsMessage jm = new JcmsMessage("msg.caddy-mgr.pb-update", JcmsMessage.Level.WARN, glp("msg.caddy-mgr.pb-update") + "<br>" + msgs);
      addMsgSession(jm);
      request.getSession().removeAttribute("warningMsg");
    }
    
    return performRedirectOnSuccess();
  }

  /**
   * Defaults to false; set from the request by setSilentUpdate.
   */
  boolean silentUpdateRequested = false;

  public void setSilentUpdate(String silentUpdate) {
    // Util.toBoolean gets the current value as its default, so an unreadable parameter leaves the
    // flag as it was.
    this.silentUpdateRequested = Util.toBoolean(silentUpdate,this.silentUpdateRequested);
  }  
  
  
  /**
   * Built once per class from the class named in the string, through a constructor taking a long;
   * stays null if that lookup fails, and keepCurrentMdate then does nothing.
   */
  static final Constructor<Date> forcedDateConstructor;
  static
  {
    Constructor<?> constr = null;
    try {
      // setAccessible(true) allows the constructor to be called even if it is not public.
      constr = Class.forName("com.daldator.jstore.StorableDate").getConstructor(long.class);
      constr.setAccessible(true);
    } catch (Exception e) {
      // Don't care
    }
    forcedDateConstructor = (Constructor<Date>)constr;
  }
  
  static void keepCurrentMdate(Publication pub) { 
    // Without the constructor, without a publication or without an mdate, the publication is left
    // unchanged.
    if (forcedDateConstructor == null) {
      return;
    }
    if (pub == null) {
      return;
    }
    if (pub.getMdate() == null) {
      return;
    }
    // Example: an mdate of 1,000 ms becomes a date of 1,001 ms; a failing constructor call leaves
    // the mdate as it was.
    try {
      // Force next mdate, whatever it is, to be after current mdate
      pub.setMdate(forcedDateConstructor.newInstance(pub.getMdate().getTime() + 1));
    } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      // Don't care
    }
  }
  
  // -----------------------------------------------
  // Delete Operation
  // -----------------------------------------------

  @Override
  boolean validateDelete() {
	  // Deletion depends only on the command being present.
	  if( Util.isEmpty(opDelete) )
		  return false;
	  
	  return true;
  }

  @Override
  boolean performDelete() throws IOException {
    // Count data that cannot be deleted
    int nbPbPub = 0;
    // Remove deleted publication from the set
    for (Iterator<Publication> it = workingPubSet.iterator(); it.hasNext();) {
      // In delete mode workingPubSet holds only the in-memory caddy entries, since
      // computeWorkingPubSet returned before loading database ids.
      Publication pub = it.next();

      // Null entries are removed from the set without any check.
      if (pub == null) {
        it.remove();
        continue;
      }

      HashMap<String, Object> context = getControllerContext();

      ControllerStatus status = pub.checkDelete(loggedMember, context);
      if (processMultipleStatus(pub, status)) {
        pub.performDelete(loggedMember, context);
        it.remove();
        // A deleted item leaves both the working set and the caddy; a refused one stays in both.
        getCaddy().remove(pub);
      } else {
        if(pub.isDBData()) {
          HibernateUtil.evict(pub);
        }
        nbPbPub++;
      }
    }
    // Commits the in-memory deletions before the loop below opens a separate transaction for each
    // stored id.
    HibernateUtil.commitTransaction();
    // Remove deleted id publication
    for (Iterator<String> it = getCaddy().dbPublicationIdSet.iterator(); it.hasNext();) {
      HibernateUtil.beginTransaction();
      // Each stored id is reloaded inside its own transaction; ids that no longer resolve are
      // dropped from the caddy's id set.
      Publication pub = channel.getPublication(it.next());
      if (pub == null) {
        it.remove();
        continue;
      }
      HashMap<String, Object> context = getControllerContext();

      ControllerStatus status = pub.checkDelete(loggedMember, context);
      if (processMultipleStatus(pub, status)) {
        pub.performDelete(loggedMember, context);
        it.remove();
        // Both branches commit, so one refused or failing item does not hold the others' deletions
        // in the same transaction.
        HibernateUtil.commitTransaction();
      } else {
        if(pub.isDBData()) {
          HibernateUtil.evict(pub);
        }
        nbPbPub++;
        HibernateUtil.commitTransaction();
      }
    }

    // Opens a new transaction, because the loop above ends with a commit and the rest of the
    // request may need one.
    HibernateUtil.beginTransaction();
    if (nbPbPub > 0) {
      String msgs = JcmsContext.getWarningMsgSession(request);
      // Unlike update and trash, delete failures are reported through setWarningMsgSession.
      setWarningMsgSession(glp("msg.caddy-mgr.pb-delete") + "<br>" + msgs);
    }

    return performRedirectOnSuccess();
  }

  // -----------------------------------------------
  // Clear Operation
  // -----------------------------------------------

  @Override
  boolean validateClearCaddy() {
    if (Util.isEmpty(opClearCaddy)) {
      return false;
    }
    return true;
  }

  @Override
  boolean performClearCaddy() throws IOException {
    // Clearing empties the caddy's publications through clearPublications and does not use
    // workingPubSet.
    getCaddy().clearPublications();
    return performRedirectOnSuccess();
  }

  // -----------------------------------------------
  // Getter & Setter
  // -----------------------------------------------

  public SortedSet<Category> getCategorySet() {
    // Falls back to the common categories when no cids were submitted, so the form shows what is
    // shared.
    if (categorySet == null)
      return commonCategorySet;
    return categorySet;
  }

  public boolean isExpanded(Category cat, String cmd) {
    if(getCategorySet() != null) {
      for (Category c : getCategorySet()) {
        // A category shows expanded when any selected category lies below it, so the form opens
        // the tree down to each selection.
        if (cat.containsDescendant(c)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True only when every publication has the same workflow object.
   */
  public boolean isWFHomogeneous() {
    return commonWF != null;
  }

  public Workflow getCommonWorkflow() {
    return commonWF;
  }

  public WFState getCommonWFState() {
    return commonWFState;
  }

  public boolean isTypeHomogeneous() {
    return commonClass != null;
  }

  public Class<? extends Publication> getCommonClass() {
    return commonClass;
  }

  public Class<? extends Publication> getCommonSuperClass() {
    return commonSuperClass;
  }

  /**
   * These checks use commonSuperClass, so portal or portlet fields are offered only when every
   * publication shares that ancestor.
   */
  public boolean isPortletSkinable() {
    return PortletSkinable.class.isAssignableFrom(commonSuperClass);
  }

  public boolean isPortalElement() {
    return PortalElement.class.isAssignableFrom(commonSuperClass);
  }

  public boolean isPortlet() {
    return Portlet.class.isAssignableFrom(commonSuperClass);
  }

  public boolean isPortal() {
    return Portal.class.isAssignableFrom(commonSuperClass);
  }
  
  public boolean containsOnlyTrashablePublication() {
    return this.containsOnlyTrashablePublication;
  }

  public boolean containsOnlyUntrashablePublication() {
    return this.containsOnlyUntrashablePublication;
  }

  public String getAuthorId() {
    return authorId;
  }

  /**
   * Looked up again on every call rather than reusing newAuthor.
   */
  public Member getAuthor() {
    return channel.getMember(this.authorId);
  }

  public void setAuthorId(String authorId) {
    this.authorId = authorId;
    // Resolved right away so validateUpdate can reject an id that matches no member.
    newAuthor = channel.getMember(this.authorId);
  }

  public Workspace getAvailableNewWS() {
    // Offered only when all publications share one workspace.
    if (commonWSId != null) {
      return channel.getWorkspace(commonWSId);
    }
    return null;
  }

  public void setNewWSId(String ws) {
    this.newWSId = ws;
    // Resolved right away; an unknown id leaves newWS null and validateUpdate warns.
    newWS = channel.getWorkspace(this.newWSId);
  }

  public String[] getTemplates() {
    return templates;
  }

  public void setTemplates(String[] templates) {
    // Templates are taken only when the request also carries updateTemplates=true; otherwise the
    // field stays null and performUpdate leaves templates alone.
    if (HttpUtil.getBooleanParameter(request, "updateTemplates", false)) {
      this.templates = templates;
    }
  }

  public int getPstatus() {
    return this.pstatus;
  }

  public void setPstatus(int pstatus) {
    this.pstatus = pstatus;
    // Marks the status as supplied, so that 0 can be told apart from the field's default.
    this.isPstatusProvided = true;
  }

  public void setPdate(String date) {
    try {
      this.__pdateStr = date.trim();
      // The channel's DateFormat is cloned before setLenient(false), because DateFormat instances
      // are mutable and not thread-safe. Strict parsing rejects values such as month 13 instead of
      // rolling them over.
      DateFormat df = (DateFormat) channel.getDateTimeFormat(userLang).clone();
      df.setLenient(false);

      // The raw string is kept for the warning in validateCommonPdateEdate; after a failed parse,
      // pdate keeps any earlier value but its flag is false, so performUpdate does not apply it.
      this.pdate = df.parse(this.__pdateStr);
      this.isPdateValidated = true;

    } catch (ParseException e) {
      this.isPdateValidated = false;
    }
  }

  public void setEdate(String date) {
    try {
      // Same parsing as setPdate, except that the string is stored and parsed as given.
      this.__edateStr = date;
      DateFormat df = (DateFormat) channel.getDateTimeFormat(userLang).clone();
      df.setLenient(false);

      this.edate = df.parse(this.__edateStr);
      this.isEdateValidated = true;

    } catch (ParseException e) {
      this.isEdateValidated = false;
    }
  }

  public void setAdate(String date) {
    try {
      this.__adateStr = date;
      DateFormat df = (DateFormat) channel.getDateTimeFormat(userLang).clone();
      df.setLenient(false);

      this.adate = df.parse(this.__adateStr);
      this.isAdateValidated = true;

    } catch (ParseException e) {
      this.isAdateValidated = false;
    }
  }

  public boolean getNoPdate() {
    return noPdate;
  }

  public void setNoPdate(boolean noPdate) {
    this.noPdate = noPdate;
  }

  public boolean getNoEdate() {
    return noEdate;
  }

  public void setNoEdate(boolean noEdate) {
    this.noEdate = noEdate;
  }

  public boolean getNoAdate() {
    return noAdate;
  }

  public void setNoAdate(boolean noAdate) {
    this.noAdate = noAdate;
  }

  public void setAuthorizedMemberIds(String[] authorizedMemberIds) {
    this.authorizedMemberSet = new TreeSet<>();
    // Ids that do not resolve to a member are skipped; the TreeSet removes duplicates.
    for (int i = 0; i < authorizedMemberIds.length; i++) {
      Member m = channel.getMember(authorizedMemberIds[i]);
      if (m != null) {
        authorizedMemberSet.add(m);
      }
    }
  }

  public Group[] getAvailableAuthorizedGroups() {
    // The available* getters prefer the submitted value and fall back to the common one, so a form
    // redisplayed after a failed validation keeps the user's input.
    if (Util.notEmpty(this.authorizedGroups)) {
	  return authorizedGroups;
    }
	return commonAuthorizedGroups;
  }

  public Member getAvailableAuthor() {
    if (this.authorId != null) {
      return channel.getMember(this.authorId);
    }
    // Falls back to the common author, which may be null for mixed authors; the lookup is then
    // made with a null id.
    return channel.getMember(this.commonAuthorId);
  }

  public String[] getAvailableTemplates() {
    if (this.templates != null) {
      return this.templates;
    }
    return commonTemplates;
  }

  public void setAuthorizedGroups(String[] authorizedGroupIds) {
    List<Group> tmp = new ArrayList<>();
    boolean foundGroup = false;
    // Walks the ids backwards, skipping "__remove__" markers and unresolvable trailing ids until
    // the first known group. After that, unresolved ids are kept as null entries. Example:
    // ["x","g1"] with x unknown gives [null, g1].
    for (int i = authorizedGroupIds.length - 1; i >= 0; i--) {
      String id = authorizedGroupIds[i].trim();
      if (id.equals("__remove__")) {
        continue;
      }
      Group g = channel.getGroup(id);
      if (!foundGroup && g == null) {
        continue;
      }
      foundGroup = true;
      tmp.add(g);
    }
    // The backward walk reversed the order; reversing again restores the submitted order.
    Collections.reverse(tmp);
    this.authorizedGroups = tmp.toArray(new Group[0]);
  }

  public void setAuthorizedGroupsAddCount(int authorizedGroupsAddCount) {
    this.authorizedGroupsAddCount = authorizedGroupsAddCount;
  }

  public void setAuthorizedMemberSetAddCount(int authorizedMemberSetAddCount) {
    this.authorizedMemberSetAddCount = authorizedMemberSetAddCount;
  }

  public void setUpdateMemberSetAddCount(int updateMemberSetAddCount) {
    this.updateMemberSetAddCount = updateMemberSetAddCount;
  }

  public int getAuthorizedGroupsCount() {
    // Form row count: 3 plus the available groups plus the extra rows. Example: 2 groups and
    // addCount 1 give 6.
    return 3 + (getAvailableAuthorizedGroups() != null ? getAvailableAuthorizedGroups().length : 0) + authorizedGroupsAddCount;
  }

  public int getAuthorizedGroupsAddCount() {
    return authorizedGroupsAddCount;
  }

  public Set<Member> getAvailableAuthorizedMemberSet() {
    if (Util.notEmpty(this.authorizedMemberSet))
      return this.authorizedMemberSet;
    return commonAuthorizedMemberSet;
  }

  public Set<Member> getAvailableUpdateMemberSet() {
    if (Util.notEmpty(this.updateMemberSet))
      return this.updateMemberSet;
    return this.commonUpdateMemberSet;
  }

  public Date getAvailablePdate() {
    if (this.pdate != null) {
      return this.pdate;
    }
    return this.commonPdate;
  }

  public Date getAvailableEdate() {
    if (this.edate != null) {
      return this.edate;
    }
    return this.commonEdate;
  }

  public Date getAvailableAdate() {
    if (this.adate != null) {
      return this.adate;
    }
    return this.commonAdate;
  }

  public Boolean getAvailableRestrictUpdateRights() {
    return this.restrictUpdateRights;
  }

  public void setRestrictUpdateRights(String restrictUpdateRights) {
    // An empty parameter leaves the value null, which means "do not change" in performUpdate.
    if (Util.isEmpty(restrictUpdateRights)) {
      return;
    }
    // Util.toBoolean gets true as its default.
    this.restrictUpdateRights = Util.toBoolean(restrictUpdateRights, true);
  }

  public void setUpdateMemberIds(String[] updateMemberIds) {
    this.updateMemberSet = new TreeSet<Member>();
    for (int i = 0; i < updateMemberIds.length; i++) {
      Member m = channel.getMember(updateMemberIds[i]);
      if (m != null) {
        updateMemberSet.add(m);
      }
    }
  }

  public Group[] getAvailableUpdateGroups() {
    if (Util.notEmpty(this.updateGroups))
      return this.updateGroups;
    return commonUpdateGroups;
  }

  public void setUpdateGroups(String[] updateGroupIds) {
    List<Group> tmp = new ArrayList<>();
    boolean foundGroup = false;
    // Same backward parsing as setAuthorizedGroups, applied to update-right groups.
    for (int i = updateGroupIds.length - 1; i >= 0; i--) {
      String id = updateGroupIds[i].trim();
      if (id.equals("__remove__")) {
        continue;
      }
      Group g = channel.getGroup(id);
      if (!foundGroup && g == null) {
        continue;
      }
      foundGroup = true;
      tmp.add(g);
    }
    Collections.reverse(tmp);
    this.updateGroups = tmp.toArray(new Group[0]);
  }

  public void setUpdateGroupsAddCount(int updateGroupsAddCount) {
    this.updateGroupsAddCount = updateGroupsAddCount;
  }

  public int getUpdateGroupsCount() {
    // Same count as getAuthorizedGroupsCount, for update groups.
    return 3 + (getAvailableUpdateGroups() != null ? getAvailableUpdateGroups().length : 0) + updateGroupsAddCount;
  }

  public int getUpdateGroupsAddCount() {
    return updateGroupsAddCount;
  }

  public int getAuthorizedMemberSetCount() {
    // Same 3-plus rule for reader members. Example: 4 available members and addCount 0 give 7.
    return 3 + (getAvailableAuthorizedMemberSet() != null ? getAvailableAuthorizedMemberSet().size() : 0) + authorizedMemberSetAddCount;
  }

  public int getUpdateMemberSetCount() {
    return 3 + (getAvailableUpdateMemberSet() != null ? getAvailableUpdateMemberSet().size() : 0) + updateMemberSetAddCount;
  }

  public int getUpdateMemberSetAddCount() {
    return updateMemberSetAddCount;
  }

  public boolean getNoReadRight() {
    return noReadRight;
  }

  public void setNoReadRight(boolean noReadRight) {
    this.noReadRight = noReadRight;
  }

  public boolean getNoUpdateRight() {
    return noUpdateRight;
  }

  public void setNoUpdateRight(boolean noUpdateRight) {
    this.noUpdateRight = noUpdateRight;
  }

  public void setNoCategory(boolean noCategory) {
    this.noCategory = noCategory;
  }

  public boolean getNoCategory() {
    return this.noCategory;
  }

  public void setNoCommonCategory(boolean noCommonCategory) {
    this.noCommonCategory = noCommonCategory;
  }

  public boolean getNoCommonCategory() {
    return this.noCommonCategory;
  }

  public void setCids(String[] cids) {
    if (cids != null) {
      // A non-null array, even an empty one, replaces the category choice and so takes part in the
      // both-way comparison; a null array leaves categorySet null and categories unchanged.
      this.categorySet = new TreeSet<Category>();
      for (int i = 0; i < cids.length; i++) {
        Category cat = channel.getCategory(cids[i]);
        if (cat != null)
          this.categorySet.add(cat);
      }
    }
  }

  public void setTracked(boolean isTracked) {
    this.isTracked = isTracked;
    // Any call counts as the flag being provided, whatever its value.
    this.isTrackedProvided = true;
  }

  public boolean isCommonTrackedAvailable() {
    return commonTrackedAvailable;
  }

  public boolean getCommonTracked() {
    return commonTracked;
  }

  public void setMainLanguage(String mainLanguage) {
    this.mainLanguage = mainLanguage;
  }

  public String getCommonMainLanguage() {
    return commonMainLanguage;
  }

  public void setMajorUpdate(String majorUpdate) {
    // The mere presence of the parameter turns majorUpdate on; its value is not read.
    this.majorUpdate = true;
  }
  
  public boolean getRemoveFriendlyURLs() {
    return removeFriendlyURLs;
  }
  
  public void setRemoveFriendlyURLs(boolean removeFriendlyURLs) {
    this.removeFriendlyURLs = removeFriendlyURLs;
  }

  public boolean getGenerateFriendlyURLs() {
    return generateFriendlyURLs;
  }

  public void setGenerateFriendlyURLs(boolean generateFriendlyURLs) {
    this.generateFriendlyURLs = generateFriendlyURLs;
  }

  // -----------------------------------------------
  // Portal & Portlet data Update
  // -----------------------------------------------

  protected TypeFieldEntry childTFE = channel.getTypeFieldEntry(AbstractPortal.class, "child", true);
  /**
   * Field entries for the portal fields are resolved when each handler instance's fields are
   * initialised.
   */
  protected boolean isChildValidated = false;

  protected PortalElement child;

  public void setChild(String child) {
    // Each portal or portlet setter acts only when its update checkbox parameter is true, so
    // unchecked fields keep what compute() preloaded and are written only if that value was
    // shared.
    if (!hasRequestedFieldUpdate("child")) {
      return;
    }

    // The child is loaded as a PortalElement by id; the flag is set even if no element matches, so
    // an unknown id is written as null.
    this.child = channel.getData(PortalElement.class, child);
    this.isChildValidated = true;
  }

  public PortalElement getAvailableChild() {
    return this.child;
  }

  protected TypeFieldEntry exactCategoryTFE = channel.getTypeFieldEntry(AbstractPortal.class, "exactCategory", true);
  protected boolean isExactCategoryValidated = false;

  protected boolean exactCategory = false;

  public void setExactCategory(boolean exactCategory) {
    if (!hasRequestedFieldUpdate("exactCategory")) {
      return;
    }
    this.exactCategory = exactCategory;
    this.isExactCategoryValidated = true;
  }

  public boolean getAvailableExactCategory() {
    return this.exactCategory;
  }

  protected TypeFieldEntry cssFileTFE = channel.getTypeFieldEntry(AbstractPortal.class, "cssFile", true);

  protected String cssFile = null;

  public void setCssFile(String[] cssFile) {
    if (!hasRequestedFieldUpdate("cssFile")) {
      return;
    }
    // getMonolingualValue turns the submitted array into one value according to the field entry.
    this.cssFile = getMonolingualValue(cssFileTFE, cssFile);
  }

  public String getAvailableCssFile() {
    return cssFile;
  }

  protected TypeFieldEntry skinClassesTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinClasses", true);

  protected String skinClasses;

  public void setSkinClasses(String[] skinClasses) {
    if (!hasRequestedFieldUpdate("skinClasses")) {
      return;
    }
    this.skinClasses = getMonolingualValue(skinClassesTFE, skinClasses);
  }

  public String getAvailableSkinClasses() {
    return skinClasses;
  }

  protected TypeFieldEntry skinFooterTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinFooter", true);

  protected String skinFooter = null;

  protected HashMap<String, String> skinFooterML;

  public void setSkinFooter(String[] skinFooter) {
    if (!hasRequestedFieldUpdate("skinFooter")) {
      return;
    }
    // The main value and the per-language map are both derived from the same submitted array
    // through the field entry.
    this.skinFooter = getMultilingualMainValue(skinFooterTFE, skinFooter);
    this.skinFooterML =getMultilingualMLMap(skinFooterTFE, skinFooter);
  }
  
  public HashMap<String,String> getAllAvailableSkinFooterML() {
    // Builds the map the form shows, with the channel language set to the main footer value.
    HashMap<String, String> map = Util.getHashMap(this.skinFooterML);
    map.put(channel.getLanguage(), this.skinFooter);
    return map;
  }

  protected TypeFieldEntry expandStateTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "expandState", true);

  protected String expandState = null;

  public void setExpandState(String[] expandState) {
    if (!hasRequestedFieldUpdate("expandState")) {
      return;
    }
    this.expandState = getMonolingualValue(expandStateTFE, expandState);
  }

  public String getAvailableExpandState() {
    return expandState;
  }

  protected TypeFieldEntry popupStateTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "popupState", true);

  protected String popupState = null;

  public void setPopupState(String[] popupState) {
    if (!hasRequestedFieldUpdate("popupState")) {
      return;
    }
    this.popupState = getMonolingualValue(popupStateTFE, popupState);
  }

  public String getAvailablePopupState() {
    return popupState;
  }

  protected TypeFieldEntry backImageTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "backImage", true);

  protected String backImage = null;

  public void setBackImage(String[] backImage) {
    if (!hasRequestedFieldUpdate("backImage")) {
      return;
    }
    this.backImage = getMonolingualValue(backImageTFE, backImage);
  }

  public String getAvailableBackImage() {
    return backImage;
  }

  protected TypeFieldEntry borderTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "border", true);

  protected boolean isBorderValidated = false;

  protected int border = 0;

  public void setBorder(String border) {
    if (!hasRequestedFieldUpdate("border")) {
      return;
    }
    try {
      // Trimmed before parsing, so " 2 " gives 2. On a NumberFormatException the flag is cleared
      // and the last valid border is kept but not applied.
      this.border = Integer.parseInt(border.trim());
      isBorderValidated = true;
    } catch (NumberFormatException e) {
      isBorderValidated = false;
    }
  }

  public int getAvailableBorder() {
    return border;
  }

  protected TypeFieldEntry backColorTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "backColor", true);

  protected String backColor = null;

  public void setBackColor(String[] backColor) {
    if (!hasRequestedFieldUpdate("backColor")) {
      return;
    }
    this.backColor = getMonolingualValue(backColorTFE, backColor);
  }

  public String getAvailableBackColor() {
    return backColor;
  }

  protected TypeFieldEntry borderColorTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "borderColor", true);

  protected String borderColor = null;

  public void setBorderColor(String[] borderColor) {
    if (!hasRequestedFieldUpdate("borderColor")) {
      return;
    }
    this.borderColor = getMonolingualValue(borderColorTFE, borderColor);
  }

  public String getAvailableBorderColor() {
    return borderColor;
  }

  protected TypeFieldEntry insetTopTFE = channel.getTypeFieldEntry(AbstractPortlet.class, "insetTop", true);

  protected boolean isInsetTopValidated = false;

  protected int insetTop = 0;

  public void setInsetTop(String insetTop) {
    if (!hasRequestedFieldUpdate("insetTop")) {
      return;
    }
    try {
      this.insetTop = Integer.parseInt(insetTop.trim());
      isInsetTopValidated = true;
    } catch (NumberFormatException e) {
      isInsetTopValidated = false;
    }
  }

  public int getAvailableInsetTop() {
    return insetTop;
  }

  protected TypeFieldEntry insetLeftTFE = channel.getTypeFieldEntry(AbstractPortlet.class, "insetLeft", true);

  protected boolean isInsetLeftValidated = false;

  protected int insetLeft = 0;

  public void setInsetLeft(String insetLeft) {
    if (!hasRequestedFieldUpdate("insetLeft")) {
      return;
    }
    try {
      this.insetLeft = Integer.parseInt(insetLeft.trim());
      isInsetLeftValidated = true;
    } catch (NumberFormatException e) {
      isInsetLeftValidated = false;
    }
  }

  public int getAvailableInsetLeft() {
    return insetLeft;
  }

  protected TypeFieldEntry cellPaddingTFE = channel.getTypeFieldEntry(AbstractPortlet.class, "cellPadding", true);

  protected boolean isCellPaddingValidated = false;
  protected int cellPadding = 0;

  public void setCellPadding(String cellPadding) {
    if (!hasRequestedFieldUpdate("cellPadding")) {
      return;
    }
    try {
      this.cellPadding = Integer.parseInt(cellPadding.trim());
      isCellPaddingValidated = true;
    } catch (NumberFormatException e) {
      isCellPaddingValidated = false;
    }
  }

  public int getAvailableCellPadding() {
    return cellPadding;
  }

  protected TypeFieldEntry insetRightTFE = channel.getTypeFieldEntry(AbstractPortlet.class, "insetRight", true);

  protected boolean isInsetRightValidated = false;

  protected int insetRight = 0;

  public void setInsetRight(String insetRight) {
    if (!hasRequestedFieldUpdate("insetRight")) {
      return;
    }
    try {
      this.insetRight = Integer.parseInt(insetRight.trim());
      isInsetRightValidated = true;
    } catch (NumberFormatException e) {
      isInsetRightValidated = false;
    }
  }

  public int getAvailableInsetRight() {
    return insetRight;
  }

  protected TypeFieldEntry insetBottomTFE = channel.getTypeFieldEntry(AbstractPortlet.class, "insetBottom", true);

  protected boolean isInsetBottomValidated = false;

  protected int insetBottom = 0;

  public void setInsetBottom(String insetBottom) {
    if (!hasRequestedFieldUpdate("insetBottom")) {
      return;
    }
    try {
      this.insetBottom = Integer.parseInt(insetBottom.trim());
      isInsetBottomValidated = true;
    } catch (NumberFormatException e) {
      isInsetBottomValidated = false;
    }
  }

  public int getAvailableInsetBottom() {
    return insetBottom;
  }

  protected TypeFieldEntry widthTFE = channel.getTypeFieldEntry(AbstractPortlet.class, "width", true);

  protected String width = null;

  public void setWidth(String[] width) {
    if (!hasRequestedFieldUpdate("width")) {
      return;
    }
    this.width = getMonolingualValue(widthTFE, width);
  }

  public String getAvailableWidth() {
    return width;
  }

  protected TypeFieldEntry alignTableTFE = channel.getTypeFieldEntry(AbstractPortlet.class, "alignTable", true);

  protected String alignTable = null;

  public void setAlignTable(String[] alignTable) {
    if (!hasRequestedFieldUpdate("alignTable")) {
      return;
    }
    this.alignTable = getMonolingualValue(alignTableTFE, alignTable);
  }

  public String getAvailableAlignTable() {
    return alignTable;
  }

  protected TypeFieldEntry alignVTFE = channel.getTypeFieldEntry(AbstractPortlet.class, "alignV", true);

  protected String alignV = null;

  public void setAlignV(String[] align) {
    if (!hasRequestedFieldUpdate("alignV")) {
      return;
    }
    this.alignV = getMonolingualValue(alignVTFE, align);
  }

  public String getAvailableAlignV() {
    return alignV;
  }

  protected TypeFieldEntry alignHTFE = channel.getTypeFieldEntry(AbstractPortlet.class, "alignH", true);

  protected String alignH = null;

  public void setAlignH(String[] align) {
    if (!hasRequestedFieldUpdate("alignH")) {
      return;
    }
    this.alignH = getMonolingualValue(alignHTFE, align);
  }

  public String getAvailableAlignH() {
    return alignH;
  }

  protected TypeFieldEntry cacheTypeTFE = channel.getTypeFieldEntry(AbstractPortlet.class, "cacheType", true);

  protected String cacheType = null;

  public void setCacheType(String[] cacheType) {
    if (!hasRequestedFieldUpdate("cacheType")) {
      return;
    }
    this.cacheType = getMonolingualValue(cacheTypeTFE, cacheType);
  }

  public String getAvailableCacheType() {
    return cacheType;
  }

  protected TypeFieldEntry cacheSensibilityTFE = channel.getTypeFieldEntry(AbstractPortlet.class, "cacheSensibility", true);

  protected String cacheSensibility = null;

  public void setCacheSensibility(String[] cacheSensibility) {
    if (!hasRequestedFieldUpdate("cacheSensibility")) {
      return;
    }
    this.cacheSensibility = getMonolingualValue(cacheSensibilityTFE, cacheSensibility);
  }

  public String getAvailableCacheSensibility() {
    return cacheSensibility;
  }

  protected TypeFieldEntry invalidClassTFE = channel.getTypeFieldEntry(AbstractPortlet.class, "invalidClass", true);

  protected String[] invalidClass = null;

  public void setInvalidClass(String[] invalidClass) {
    if (!hasRequestedFieldUpdate("invalidClass")) {
      return;
    }
    this.invalidClass = getMonolingualValueArray(invalidClassTFE, invalidClass);
  }

  public String[] getAvailableInvalidClass() {
    return invalidClass;
  }

  protected TypeFieldEntry invalidTimeTFE = channel.getTypeFieldEntry(AbstractPortlet.class, "invalidTime", true);

  protected boolean isInvalidTimeValidated = false;

  protected long invalidTime = 60L;

  public void setInvalidTime(String invalidTime) {
    if (!hasRequestedFieldUpdate("invalidTime")) {
      return;
    }
    try {
      // Parsed as a long after trimming; a parse failure clears the flag, as for the int fields.
      this.invalidTime = Long.parseLong(invalidTime.trim());
      isInvalidTimeValidated = true;
    } catch (NumberFormatException e) {
      isInvalidTimeValidated = false;
    }
  }

  public long getAvailableInvalidTime() {
    return invalidTime;
  }

  protected TypeFieldEntry behaviorCopyTFE = channel.getTypeFieldEntry(AbstractPortlet.class, "behaviorCopy", true);

  protected String behaviorCopy = null;

  public void setBehaviorCopy(String[] behaviorCopy) {
    if (!hasRequestedFieldUpdate("behaviorCopy")) {
      return;
    }
    this.behaviorCopy = getMonolingualValue(behaviorCopyTFE, behaviorCopy);
  }

  public String getAvailableBehaviorCopy() {
    return behaviorCopy;
  }

  protected TypeFieldEntry conditionTFE = channel.getTypeFieldEntry(AbstractPortlet.class, "condition", true);

  protected String[] condition = null;

  public void setCondition(String[] condition) {
    if (!hasRequestedFieldUpdate("condition")) {
      return;
    }
    this.condition = getMonolingualValueArray(conditionTFE, condition);
  }

  public String[] getAvailableCondition() {
    return condition;
  }

  protected String[] abilities = null;

  /**
   * Set list of abilities
   * 
   * @param abilities
   */
  public void setAbilities(String[] abilities) {
    if (!hasRequestedFieldUpdate("abilities")) {
      return;
    }
    
    List<String> abs = new ArrayList<>();
    for (int i = 0; i < abilities.length; i ++) {
      // Entries are trimmed and blank ones dropped; the rest are HTML-escaped, so [" a ", ""]
      // gives ["a"].
      String ab = abilities[i].trim();
      if (!Util.isEmpty(ab)) {
        abs.add(JcmsUtil.escapeHtml(ab));
      }
    }
    this.abilities = abs.toArray(new String[abs.size()]);
  }

  /**
   * Get list of abilities
   * 
   * @return abilities
   */
  public String[] getAvailableAbilities() {
    return this.abilities;
  }

  /**
   * true if requested to update given property of publication.
   */
  private boolean hasRequestedFieldUpdate(String suffixe) {
    // Reads a boolean request parameter named "update" followed by Util.recapitalize of the field
    // name, false when absent.
    return HttpUtil.getBooleanParameter(this.request, "update" + Util.recapitalize(suffixe), false);
  }
  

}
