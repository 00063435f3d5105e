package com.daldator.jcms.workspace;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.EditableData;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.ReverseDataSelector;
import com.daldator.jcms.RightInfo;
import com.daldator.jcms.RightPolicyManager;
import com.daldator.jcms.WFRole;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.comparator.BasicComparator;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.dataicon.DataIconPolicyManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.DBMemberQueryHandler;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.jportal.AbstractJPortal;
import com.daldator.jcms.mail.MailManager;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.portlet.Portal;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.portlet.PortalRedirect;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.quota.FileAnalyzerThread;
import com.daldator.jcms.quota.QuotaElement;
import com.daldator.jcms.quota.QuotaManager;
import com.daldator.jcms.quota.WorkspaceFileSizeResult;
import com.daldator.util.MailUtil;
import com.daldator.util.ObjectLongTreeMap;
import com.daldator.util.ReverseComparator;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;

/**
 * <p>
 * A Workspace has the following fields:
 * <ul>
 * <li>A {@link Group} as default group whose all Workspace members are member.</li>
 * <li>A {@code WKRole} set</li>
 * <li>A {@code Type Set}: concrete class</li>
 * </ul>
 */
public class Workspace extends Data implements EditableData, TreeNode {

    /**
     * Get the root workspaces<br>
     * Root workspace means workspace which the parent is null without verifying
     * that all parent is visible ( the parent can be in an other root
     * workspace).
     *
     * @param sort
     *          the comparator to use for sorting. Use <code>null</code> for default
     *          Workspace sort.
     * @return the root <code>Set</code> of workspaces
     */
    public static Set<Workspace> getRootWorkspaces(Comparator<Workspace> sort) {
        return getRootWorkspaces(sort, null);
    }

    /**
     * Get the root workspaces<br>
     * Root workspace means workspace which the parent is null without verifying
     * that all parent is visible ( the parent can be in an other root
     * workspace).
     *
     * @param sort
     *          the comparator to use for sorting. Use <code>null</code> for default
     *          Workspace sort.
     * @param mbr is the member which need to verify the equals between the root workspace and the parent
     * @return the root <code>Set</code> of workspaces
     */
    public static Set<Workspace> getRootWorkspaces(Comparator<Workspace> sort, Member mbr) {
        // A null sort uses natural ordering. With a comparator that returns 0 for two workspaces,
        // the TreeSet keeps only one of them.
        Set<Workspace> rootSet = Util.notEmpty(sort) ? new TreeSet<Workspace>(sort) : new TreeSet<Workspace>();
        // With mbr null, isRootWorkspace is true only for workspaces of the channel that have no
        // parent.
        Set<Workspace> all = Util.isEmpty(mbr) ? getAllWorkspaceSet() : getAllWorkspaceSet(mbr);

        if(Util.notEmpty(all)) {
            for(Workspace workspace : all) {
                if(workspace.isRootWorkspace(mbr)) {
                    rootSet.add(workspace);
                }
            }
        }

        return rootSet;
    }

    private boolean isRootWorkspace(Member mbr) {
        if (Util.isEmpty(mbr)) {
            return getParent() == null;
        }

        // For a member, a workspace is a root when mbr works in it and it either has no parent or
        // mbr is not a worker of that parent. A sub-workspace whose parent is hidden from mbr
        // therefore shows up at the top level.
        return mbr.isWorker(this) && Util.isEmpty(getParent(mbr));
    }

    /**
     * Gets the parent if only the provided member is worker of it
     * 
     * @param mbr the member who can work on the parent workspace
     * @return the parent workspace
     */
    public Workspace getParent(Member mbr) {
        // With mbr null this behaves like getParent(). Otherwise the parent is returned only when
        // mbr is a worker of it, and null is returned if not.
        if(Util.notEmpty(getParent()) && (Util.isEmpty(mbr) || mbr.isWorker(getParent()))) {
            return getParent();
        }
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ControllerStatus checkWrite(int op, Member mbr, boolean checkIntegrity, Map context) {
      ControllerStatus rv = super.checkWrite(op, mbr, checkIntegrity, context);
      if (!rv.isOK()) {
        return rv;
      }
      // delete operation
      if (op == OP_DELETE) {
        // Deletion is refused while any sub-workspace exists, at any depth. The message lists them
        // all, joined in mbr's language, so mbr must be non-null on this path.
        Set<Workspace> children = getAllSubWorkspaces();
        if (Util.notEmpty(children)) {
          String children_s = JcmsUtil.join(children, ", ", mbr.getLanguage());
          return new ControllerStatus(JcmsUtil.glp(Channel.getChannel().getCurrentUserLang(), "ui.com.msg.workspaces-isparentworkspace", children.size(), children_s));
        }        
      }
      return ControllerStatus.OK;
    }
      
    public static final String           WORKSPACE_DELETION_CONTROLLER_CTXT = "WorkspaceDeletion";

    public static final String           REVISION                           = "$Revision: 136269 $";

    public static final String           COLLABORATIVESPACE_CLASSNAME = "generated.CollaborativeSpace";

    public static final String           PORTALJSPCOLLECTION_CLASSNAME      = "generated.PortalJspCollection";

    private static final String          HASDBMEMBER_EXTRAINFO              = "hasDBMember";

    private static final Logger          logger                             = Logger.getLogger(Workspace.class);

    public static final String           LAST_QUOTA_NOTIFICATION_DATE = "wk.quota.lastQuotaNotificationDate";

    // -----------------
    // Persistent fields
    // -----------------

    // SimpleField

    /**
     * The title of the workspace.
     */
    protected String                     title                              = null;

    /**
     * The titleML.
     */
    protected HashMap<String, String>    titleML                            = new HashMap<String, String>();

    /**
     * The order of the workspace.
     */
    protected int                        order                              = 0;

    /**
     * XML administrators only; DBMember administrators are kept by id in administratorsDBID. null
     * when empty.
     */
    protected ArrayList<Member>          administrators                     = null;

    /**
     * A workspace administrator can be a DBMember or a xml Member.<br>
     * The DBMember are referenced via his id and the xml Member is on
     * administrators ArrayList
     */
    protected ArrayList<String>          administratorsDBID                 = null;

    /**
     * type map
     */
    protected HashMap<Class<?>, Object>  typeMap                            = new HashMap<Class<?>, Object>();

    /**
     * Null keys are dropped by the setter; the map itself may be null.
     */
    protected HashMap<Class<?>, Boolean> wfByInstanceMap                    = new HashMap<Class<?>, Boolean>();

    /**
     * Workflow ids per type. performUpdate keeps a WKRole whose workflow id appears here.
     */
    protected HashMap<Class<?>, Set<String>> instanceWorkflowIdMap                = new HashMap<Class<?>, Set<String>>();

    /**
     * Never left null: the getter and the setter both replace null with an empty map.
     */
    protected HashMap<Class<?>, Set<String>> instanceWorkflowGroupMap             = new HashMap<Class<?>, Set<String>>();

    /**
     * Link between WKRoles and WFRoles
     */
    protected HashMap<String, WKRole>    roleMap                            = new HashMap<String, WKRole>();

    /**
     * the categories of the workspace.
     */
    protected HashSet<Category>          catSet                             = new HashSet<Category>();

    /**
     * the workspace is a model or not.
     */
    protected boolean                    isModel                            = false;

    /**
     * the workspace is closed or not.
     */
    protected boolean                    isClosed                           = false;

    protected String                     language                           = null;

    /**
     * The {@link Workspace} root tag {@link Category}.
     */
    protected Category                   tagRoot                            = null;

    /**
     * checkIntegrity refuses a parent chain that loops.
     */
    protected Workspace                  parent                             = null;

    /**
     * The workspace default group.
     */
    protected Group                      defaultGroup                       ;

    /**
     * Preferred by getHomePortal and getHomeUrl when the current logged member can read it.
     */
    private PortalInterface               mainPortal;
    
    // Incoming mail
    protected boolean isIncomingMailEnabled                                   = false;
    /**
     * Never null once set through setIncomingMailLocalPart.
     */
    protected String  incomingMailLocalPart                                = "";

    // Quota
    protected int                        alertThreshold                     = 0;
    /**
     * 0 means unset when useDefaultQuota is false; getQuota then stores the default size.
     * alertThreshold follows the same rule.
     */
    protected long                       quota                              = 0;
    protected boolean                    useDefaultQuota                    = true;

    // -----------------
    // Transient fields
    // -----------------

    /**
     * persistent <code>Group</code> set.
     */
    protected transient TreeSet<Group>                groupSet             = new TreeSet<Group>();

    /**
     * persistent <code>Publication</code> set.
     */
    protected transient TreeSet<Publication>          pubSet               = new TreeSet<Publication>();

    /**
     * map class <-> Set of data
     */
    protected transient HashMap<Class<?>, Set<Publication>> classPubSetMap  = new HashMap<Class<?>, Set<Publication>>();

    /**
     * fileAnalyzer is cleared when a new run starts; previousFileAnalyzer keeps the last complete
     * result; currentAnalyzerThread is null when no run is pending.
     */
    protected transient WorkspaceFileSizeResult       fileAnalyzer         = null;
    protected transient WorkspaceFileSizeResult       previousFileAnalyzer= null;
    protected transient FileAnalyzerThread            currentAnalyzerThread;
    
    protected transient long                          lastQuotaNotificationDate = 0;
    protected transient QuotaElement                  quotaAlert           = null;

    /**
     * The collaborative space class
     * 
     * Stored in transient variable to avoid ClassNotFoundException when
     * this class is loaded while CS class is not modeled
     */
    protected transient Class<?>                      collaborativeSpaceClass ;
    /**
     * Collaborative Space (CS) transient cache
     */
    protected transient WeakReference<PortletCollection>        collaborativeSpace ;

    /**
     * Constructor.
     */
    public Workspace() {
    }

    /**
     * Copy constructor
     */
    public Workspace(Workspace workspace) {
      // Transient indexes (groupSet, pubSet, classPubSetMap) are not copied. Field initializers
      // run after super() returns, so they start empty in the copy, and the home and analysis
      // caches start unset.
      super(workspace);
      
      this.title          = workspace.title;
      // titleML is shared with the source, not copied. setTitle(lang, ...) copies it before
      // writing when this instance is not the one held by the channel.
      this.titleML        = workspace.titleML;
      this.order          = workspace.order;
      this.isModel        = workspace.isModel;
      this.isClosed       = workspace.isClosed;
      this.isIncomingMailEnabled     = workspace.isIncomingMailEnabled;
      this.incomingMailLocalPart     = workspace.incomingMailLocalPart;
      this.language       = workspace.language;
      this.tagRoot        = workspace.tagRoot;
      this.parent         = workspace.parent;
      
      this.quota           = workspace.quota;
      this.alertThreshold  = workspace.alertThreshold;
      this.useDefaultQuota = workspace.useDefaultQuota;

      this.defaultGroup   = workspace.defaultGroup;
      this.mainPortal     = workspace.mainPortal;
      
      // clone collections:
      if (workspace.administrators != null) {
        // Collections get shallow copies: the list and map containers are new, but members,
        // WSTypeEntry values and the Set values of the instance workflow maps are shared with the
        // source.
        this.administrators     = new ArrayList<Member>   (workspace.administrators);
      }
      if (workspace.administratorsDBID != null) {
        this.administratorsDBID = new ArrayList<String>(workspace.administratorsDBID);        
      }

      if (workspace.typeMap != null) {
        this.typeMap = new HashMap<Class<?>, Object> (workspace.typeMap);
      }
      
      if (workspace.wfByInstanceMap != null) {
        this.wfByInstanceMap = new HashMap<Class<?>, Boolean>(workspace.wfByInstanceMap);
      }
      
      if (workspace.instanceWorkflowIdMap != null) {
        this.instanceWorkflowIdMap = new HashMap<Class<?>, Set<String>>(workspace.instanceWorkflowIdMap);
      }
      
      if (workspace.instanceWorkflowGroupMap != null) {
        this.instanceWorkflowGroupMap = new HashMap<Class<?>, Set<String>>(workspace.instanceWorkflowGroupMap);
      }
      
      if (workspace.roleMap != null) {
        this.roleMap    = new HashMap<String,  WKRole>       (workspace.roleMap);
      }
      
      if (workspace.catSet != null) {
        this.catSet     = new HashSet <Category>  (workspace.catSet);
      }
    }
    
    private final boolean impliesACyclicReference() {
      // Verifying that there is no cyclic reference while trying to save/create a workspace
      // Only need to verify if ancestors define a cycle as it is checked along the seek of
      // ancestors while saving each of them
      Set<Workspace> encountered = new TreeSet<Workspace>();
      encountered.add(this);
      // Walks the parent chain, recording each workspace. It returns true at the first repeat,
      // including a loop above this workspace: this → B → C → B is reported at the second B. Any
      // chain ends, either at a repeat or at a null parent.
      for (Workspace parent = this.getParent(); Util.notEmpty(parent); parent = parent.getParent()) {
        if (encountered.contains(parent)) {
          return true;
        }
        encountered.add(parent);
      }  
      return false;
    }

    /**
     * The default workspace icon name.
     */
    public static final String WORKSPACE_ICON = "work";

    public static String       PARENT_WORKSPACE_PARAMNAME = "wid";

    public static final String WORKSPACE_MODEL_ICON = "work-model";

    public static final String WORKSPACE_CLOSED_ICON = "work-closed";

    public static final String WORKSPACE_CS_ICON = "work-cs";

    public static final String WORKSPACE_CS_MODEL_ICON = "work-cs-model";

    public static final String WORKSPACE_CS_CLOSED_ICON = "work-cs-closed";

    public static final String WORKSPACE_MODEL_CLOSED_ICON = "work-model-closed";

    /**
     * The icon name to show all workspaces.
     * 
     * @see #WORKSPACE_ICON
     */
    public static final String ALL_WORKSPACE_ICON  = "work-filter-off";

    /**
     * Get the parent workspace of the workspace.
     * 
     * @return The workspace parent.
     */
    public Workspace getParent() {
        return parent;
    }

    /**
     * Set the parent workspace.
     * 
     * @param parent
     *          The parent workspace.
     */
    public void setParent(Workspace parent) {
        this.parent = parent;
    }

    /**
     * Set Default Group to the workspace.
     * 
     * @param group
     *          The Group to use as default.
     */
    public void setDefaultGroup(Group group) {
        defaultGroup = group;
    }

    /**
     * Get Default Group for the workspace.
     * 
     * @return The Default Group for the workspace.
     */
    public Group getDefaultGroup() {
        return defaultGroup;
    }

    /**
     * Get the default group for the workspace and possibly select a group if
     * needed.<br>
     * Group selection occurs when no default group is specified for the
     * workspace.
     * 
     * @param doSelect
     *          Whether to select a group if needed.
     * @return The default group for the workspace. <code>null</code> if no
     *         selection.
     */
    public Group getDefaultGroup(boolean doSelect) {
        if (defaultGroup == null && doSelect) {
            Set<Group> sortedSet = new TreeSet<Group>(new Group.DataRightComparator());
            sortedSet.addAll(getGroupSet());
            // The chosen group is stored in defaultGroup, so later calls return it even with
            // doSelect false. Group.DataRightComparator decides which group comes first.
            defaultGroup = (Group) Util.getFirst(sortedSet);
            return defaultGroup;
        } else if (defaultGroup != null) {
            return defaultGroup;
        } else {
            return null;
        }
    }

    /**
     * Get the set of sub workspaces.
     * 
     * @return An <code>HashSet</code> of workspaces.
     */
    public Set<Workspace> getSubWorkspaces() {
        return getSubWorkspaces(null);
    }

    /**
     * Get the set of sub workspaces.
     * 
     * @return An <code>HashSet</code> of workspaces the member can work on, and
     *         which have the provided member as parent
     */
    public Set<Workspace> getSubWorkspaces(Member mbr) {
        Set<Workspace> subWorkspace = new TreeSet<Workspace>();
        Iterator<Workspace> iter = channel.getDataSet(Workspace.class).iterator();
        Workspace workspace;

        // With mbr, a workspace is kept only if mbr belongs to it and is a worker of this
        // workspace; otherwise getParent(mbr) hides the link. Without mbr, every direct child is
        // returned.
        while (iter.hasNext()) {
            workspace = iter.next();
            // the parent must be visible if provided
            // the workspace must belong to a visible parent
            if ((mbr != null && !mbr.belongsToWorkspace(workspace)) || !equals(workspace.getParent(mbr))) {
                continue;
            }
            subWorkspace.add(workspace);
        } // while()

        return subWorkspace;
    }

    /*
     * Return a set with all the subworkspaces
     */
    public Set<Workspace> getAllSubWorkspaces() {
    	return getAllSubWorkspaces(null);
    }
    
    /**
     * Depth-first over getSubWorkspaces(mbr). Each level rescans every workspace of the channel,
     * so the cost grows with the workspace count times the number of descendants. A parent cycle
     * would recurse without end; checkIntegrity refuses such a cycle on save.
     */
    public Set<Workspace> getAllSubWorkspaces(Member mbr) {
      Set<Workspace> subWorkspaces = getSubWorkspaces(mbr);
      
      if(Util.isEmpty(subWorkspaces)) {
          // The shared Util.EMPTY_TREESET is returned when there are no children; callers must not
          // add to the result.
          return Util.EMPTY_TREESET;
      }
      
      Set<Workspace> set = new TreeSet<Workspace>();
      Iterator iterator = subWorkspaces.iterator();
      while (iterator.hasNext()) {
        Workspace workspace = (Workspace)iterator.next();
        set.add(workspace);
        
        Set<Workspace> tmp = workspace.getAllSubWorkspaces(mbr);
        if(Util.notEmpty(tmp)) {
            set.addAll(tmp);
        }
      }
      
      return set;
    }

    @Override
    public Workspace getTreeParent() {
        return getParent();
    }

    public boolean isTreeLeaf() {
        return Util.isEmpty(getTreeChildren());
    }

    public boolean isTreeNode() {
        return !isTreeLeaf();
    }

    /**
     * Always null; no tree root is exposed.
     */
    @Override
    public TreeNode getTreeRoot() {
        return null;
    }

    /**
     * Returns all descendants at any depth, not only direct children, so isTreeLeaf and isTreeNode
     * walk the whole subtree.
     */
    @Override
    public Collection<? extends TreeNode> getTreeChildren() {
        return getAllSubWorkspaces();
    }

    @Override
    public String toString() {
        return getTitle();
    }

    @Override
    public void exportXmlField(StringBuffer baf, int indent) {
        super.exportXmlField(baf, indent);

        // Administrators are exported through getAdministrators(), which resolves DBMember
        // administrators.
        baf.append(ExportUtil.exportField(indent, "title", getTitle())).append(
                ExportUtil.exportField(indent, "titleML", getTitleML())).append(
                ExportUtil.exportField(indent, "isIncomingMailEnabled", isIncomingMailEnabled())).append(
                ExportUtil.exportField(indent, "incomingMailLocalPart", getIncomingMailLocalPart())).append(
                ExportUtil.exportField(indent, "language", getLanguage())).append(
                        ExportUtil.exportField(indent, "parent", getParent())).append(
                        ExportUtil.exportField(indent, "isModel", isModel())).append(
                        ExportUtil.exportField(indent, "isClosed", isClosed())).append(
                        ExportUtil.exportField(indent, "order", getOrder())).append(
                        ExportUtil.exportField(indent, "administrators", getAdministrators())).append(
                        ExportUtil.exportField(indent, "typeMap", getTypeMap())).append(
                        ExportUtil.exportField(indent, "roleMap", getRoleMap())).append(
                        ExportUtil.exportField(indent, "catSet", getCatSet())).append(
                        ExportUtil.exportField(indent, "tagRoot", getTagRoot())).append(
                                ExportUtil.exportField(indent, "quota", getQuota())).append(
                                        ExportUtil.exportField(indent, "alertThreshold", getAlertThreshold())).append(
                                                ExportUtil.exportField(indent, "useDefaultQuota", getUseDefaultQuota()));
    }

    /**
     * Exports the workspace as a CSV line, values being formatted regarding
     * the language code specified in <code>lang</code> parameter. Used for data
     * export.
     * 
     * @param lang
     *          A global language code ("fr","en", etc.).
     */
    @Override
    public String toCSV(String lang) {
        // Sixteen ';'-separated columns in the order of getCSVHeader; change both together. The
        // member count comes from getMemberSet(), with no database query. The quota and threshold
        // columns show the defaults when useDefaultQuota is set.
        StringBuilder result = new StringBuilder(); //String where to append workspace description

        // Title
        result.append(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getTitle(lang)))).append(';');
        // Administrators
        result.append(JcmsUtil.convertToCSV(lang, getAdministrators(), false)).append(';');
        // Administrators Id
        result.append(JcmsUtil.convertToCSV(lang, getAdministrators(), true)).append(';');
        // Workspace order
        result.append(this.order).append(';');
        // Group Size
        result.append(this.groupSet.size()).append(';');
        // Member Size
        result.append(this.getMemberSet().size()).append(';');
        // Creation date
        result.append(JcmsUtil.convertToCSV(lang, cdate)).append(';');
        // Modification date
        result.append(JcmsUtil.convertToCSV(lang, mdate)).append(';');
        // Parent workspace
        result.append(JcmsUtil.convertToCSV(lang, this.parent, false)).append(';');
        // Parent workspace id
        result.append(JcmsUtil.convertToCSV(lang, this.parent, true)).append(';');
        // Author
        result.append(JcmsUtil.convertToCSV(lang, author, false)).append(';');
        // Author id
        result.append(JcmsUtil.convertToCSV(lang, author, true)).append(';');
        // Id of the workspace
        result.append(JcmsUtil.convertToCSV(lang, id)).append(';');
        // Quota
        result.append(JcmsUtil.convertToCSV(lang, this.getQuota())).append(';');
        // Alert Threshold
        result.append(JcmsUtil.convertToCSV(lang, this.getAlertThreshold())).append(';');
        //useDefaultquota
        result.append(JcmsUtil.convertToCSV(lang, this.getUseDefaultQuota()));

        return result.toString();
    }

    /**
     * For data exportation.
     * 
     * @return the CSV header line matching {@link #toCSV(String)}.
     */
    public static String getCSVHeader(String lang) {
        // Each of the sixteen labels is wrapped in double quotes (char 34) and separated by ';',
        // matching toCSV column for column.
        int quote = 34;

        return (char) quote + JcmsUtil.glp(lang, "ui.com.lbl.name") + (char) quote + ";" + (char) quote
                + JcmsUtil.glp(lang, "ui.wrkspc-edit.lbl.admin") + (char) quote + ";" + (char) quote
                + JcmsUtil.glp(lang, "ui.wrkspc-edit.lbl.admin") + "-" + JcmsUtil.glp(lang, "ui.com.lbl.id") + (char) quote + ";"
                + (char) quote + JcmsUtil.glp(lang, "ui.wrkspc-edit.order") + (char) quote + ";" + (char) quote
                + JcmsUtil.glp(lang, "ui.adm.wrkspc-list.lbl.grp-cnt") + (char) quote + ";" + (char) quote
                + JcmsUtil.glp(lang, "ui.adm.wrkspc-list.lbl.mbr-cnt") + (char) quote + ";" + (char) quote
                + JcmsUtil.glp(lang, "ui.com.lbl.cdate") + (char) quote + ";" + (char) quote
                + JcmsUtil.glp(lang, "ui.com.lbl.mdate") + (char) quote + ";" + (char) quote
                + JcmsUtil.glp(lang, "ui.wrkspc-edit.parent-workspace") + (char) quote + ";" + (char) quote
                + JcmsUtil.glp(lang, "ui.wrkspc-edit.parent-workspace") + " - " + JcmsUtil.glp(lang, "ui.com.lbl.id") + (char) quote
                + ";" + (char) quote + JcmsUtil.glp(lang, "ui.com.lbl.author") + (char) quote + ";" + (char) quote
                + JcmsUtil.glp(lang, "ui.com.lbl.author") + "-" + JcmsUtil.glp(lang, "ui.com.lbl.id") + (char) quote + ";" + (char) quote
                + JcmsUtil.glp(lang, "ui.com.lbl.id") + (char) quote + ";" + (char) quote
                + JcmsUtil.glp(lang, "ui.wrkspc-edit.workspace-quota") + (char) quote + ";" + (char) quote
                + JcmsUtil.glp(lang, "ui.wrkspc-edit.alert-threshold") + (char) quote + ";" + (char) quote
                + JcmsUtil.glp(lang, "ui.wrkspc-edit.workspace-quota-use-default") + (char) quote;

    }

    /**
     * The icon of the workspace to display : <code>getDataIcon()</code> method
     * if one icon is defined, else default workspace icon.
     * 
     * @see com.daldator.jcms.Data#getDataIcon()
     */
    public String getIcon() {
        return getDataIcon();
    }

    /**
     * Overrides <code>Data.getDataIcon()</code> method to returns a workspace
     * icon different regarding the workspace status.
     * 
     * @see #WORKSPACE_CLOSED_ICON
     * @see #WORKSPACE_MODEL_ICON
     * @see #WORKSPACE_CS_MODEL_ICON
     * @see #WORKSPACE_CS_CLOSED_ICON
     * @see #WORKSPACE_CS_ICON
     * @see #WORKSPACE_MODEL_CLOSED_ICON
     * @return the data icon for a workspace.
     * @see #WORKSPACE_ICON
     */
    @Override
    public String getDataIcon() {

        String image = DataIconPolicyManager.getInstance().getDataIcon(this, "");

        // A DataIconPolicyManager icon wins. Next comes a model that is also closed, even a
        // collaborative space. Then a collaborative space gets its model icon, closed icon or
        // plain icon. Last come the plain model, closed and default icons.
        if (Util.notEmpty(image)) {
            return image;
        } else if (isModel && isClosed) {
            return WORKSPACE_MODEL_CLOSED_ICON;
        } else if (isCollaborativeSpace() ) {
            if (isModel) {
                return WORKSPACE_CS_MODEL_ICON;
            } else {
                if(isClosed) {
                    return WORKSPACE_CS_CLOSED_ICON;
                } else {
                    return WORKSPACE_CS_ICON;                    
                }
            }
        } else if (isModel) {
            return WORKSPACE_MODEL_ICON;
        } else if (isClosed) {
            return WORKSPACE_CLOSED_ICON;
        } else {
            return WORKSPACE_ICON;
        }
    }

    protected transient Data cachedHomeData = null;
    /**
     * A separate flag because null is a valid cached home portal.
     */
    protected transient boolean cachedHomePortal = false;
    protected transient PortalInterface homePortal;
    
    /**
     * Resets home portal and/or home Data.
     */
    public void flushHomeUrl() {
        // Clears both caches (home data for getHomeUrl, home portal for getHomePortal). Call it
        // after changing categories, the main portal or the portals of the workspace.
        cachedHomeData = null;
        cachedHomePortal = false;
        homePortal = null;
    }
    
    
    /**
     * Home portal is found in the following way:
     * <ol>
     * <li>If there is one, collaborative space is returned.</li>
     * <li>Else {@link #getMainPortal}, if not <code>null</code> and readable by the current logged member, is returned</li>
     * <li>Else portals readable by the current logged member are loaded from the workspace</li>
     * <li>If 0 portal, returns <code>null</code></li>
     * <li>If 1 portal, returns it.</li>
     * <li>Else, sorts the portal categories (based on root tree category navigation)
     * and returns the first portal also found in the first category, or the first portal.</li>
     * </ol>
     * <em>Note:</em> <b>{@link #flushHomeUrl}</b> should be called if workspace
     * has been updated, so that home portal should be re-computed.
     * 
     * @return the home portal of the workspace for the current logged member
     */
    public PortalInterface getHomePortal () {
      
        // Note: cannot test only Util.notEmpty(homePortal) here because home portal == null is the sign that there is no main portal
        if(logger.isDebugEnabled()) {
            logger.debug("getHomePortal for " + JcmsUtil.dataToString(this));
        }
        // Once the flag is set, the cached value is served to every member. setHomePortal never
        // caches a portal with read rights restrictions, so the cache only holds portals no member
        // is refused.
        if(cachedHomePortal) {
            if(logger.isDebugEnabled()) {
                logger.debug("getHomePortal: using cached home portal: " + JcmsUtil.dataToString((Data) homePortal));
            }
            return homePortal;
        }

        // returns cs portlet if exists
        if (isCollaborativeSpace()) {
            if(logger.isDebugEnabled()) {
                logger.debug("getHomePortal: case CS workspace. Searching for CS portlet");
            }
            try {
                // The first collaborative-space publication is taken and returned even when there
                // is none. This branch never falls back to the main portal; only a missing
                // generated type (ClassNotFoundException) lets the search continue.
                PortalInterface homPortal = (PortalInterface) Util.getFirst( getPublicationSet(channel.getClass(COLLABORATIVESPACE_CLASSNAME)) );
                setHomePortal(homPortal);
                if(logger.isDebugEnabled()) {
                    logger.debug("getHomePortal: case CS workspace. Setting home portal: " + JcmsUtil.dataToString((Data) homPortal));
                }
                return homPortal;
            } catch (ClassNotFoundException e) {
                // collaborative space type is not available
            }
        }

        // Everything below depends on the channel's current logged member. The main portal is
        // returned without caching because its readability differs per member.
        Member mbr = channel.getCurrentLoggedMember();
        PortalInterface mainPortal = getMainPortal();
        // Case main portal is not null and member can read it, just return it:
        if (mainPortal != null && ((PortalElement) mainPortal).canBeReadBy(mbr)) {
            if(logger.isDebugEnabled()) {
                logger.debug("getHomePortal: using ws main portal as home portal: " + JcmsUtil.dataToString((Data) mainPortal));
            }
            return mainPortal;
        }

        // Case main portal is null or cannot be read --> portal research
        Set<Data> portalSet = new TreeSet<Data>();
        // Portal and AbstractJPortal publications of this workspace readable by mbr are gathered.
        // The TreeSet merges them in natural order.
        Collection<Class> portalClasses = Util.getArrayList(new Class[]{Portal.class, AbstractJPortal.class});
        // loads portal set from the workspace:
        for(Class type : portalClasses) {
            if(logger.isDebugEnabled()) {
                logger.debug(MessageFormat.format("getHomePortal: loading portals of type: {0}", type));
            }

            Set<? extends Publication> tmp = channel.getPublicationSet(type, mbr, true, this, false);
            if(logger.isDebugEnabled()) {
                logger.debug(MessageFormat.format("getHomePortal: found {0} portals: {1}", Util.getSize(tmp), JcmsUtil.dataListToString(tmp, ", ")));
            }
            portalSet.addAll(tmp);
        }

        // Nothing is cached when no portal is found, so the whole search runs again on the next
        // call.
        if (Util.isEmpty(portalSet)) {
            if(logger.isDebugEnabled()) {
                logger.debug("getHomePortal: no portals found. Return null.");
            }
            return null;
        }

        if(portalSet.size()==1) {
            PortalInterface homePortal = (PortalInterface) Util.getFirst(portalSet);
            setHomePortal(homePortal);
            if(logger.isDebugEnabled()) {
                logger.debug("getHomePortal: only one portal found. Using it as home portal: " + JcmsUtil.dataToString((Data) homePortal));
            }
            return homePortal;
        }

        // loads cats to sort by root categories:
        SortedSet<Category> sortcats = new TreeSet<Category>(new PortalManager.CatDiscrimComparator(null, PortalManager.getRootNavigate()));

        if(logger.isDebugEnabled()) {
            logger.debug("getHomePortal: no portal found yet. Continue searching from categories");
        }

        // Categories of all candidate portals are ordered by CatDiscrimComparator against the root
        // navigation category. The first of them decides which portals are preferred.
        for(Data portal : portalSet) {
            TreeSet<Category> tmp = ((PortalInterface) portal).getCategorySet();
            if(Util.notEmpty(tmp)) {
                if(logger.isTraceEnabled()) {
                    logger.trace(MessageFormat.format("getHomePortal: loading portal ({0}) categories: {1}", JcmsUtil.dataToString(portal), JcmsUtil.dataListToString(tmp, ", ")));
                }
                sortcats.addAll(tmp);
            }
        }

        // get first cat in set sorted using root cats
        Category cat = (Category) Util.getFirst(sortcats);

        // Compute intersection between loaded portals and portal of the first cat
        Set<Data> catPortals = new TreeSet<Data>(portalSet);
        // catPortals starts as a copy of all candidates, so when no candidate has a category the
        // first candidate in natural order is used. Otherwise it is narrowed to candidates also
        // published in that first category.
        if(cat != null) {
            if(logger.isDebugEnabled()) {
                logger.debug(MessageFormat.format("getHomePortal: search portal on first cat: {0} from possible categories: {1}", JcmsUtil.dataToString(cat), JcmsUtil.dataListToString(sortcats, ", ")));
            }
            
            Set<Data> categoryPortals = new HashSet<Data>();
            for(Class type : portalClasses) {
                if(logger.isDebugEnabled()) {
                    logger.debug(MessageFormat.format("getHomePortal: loading portals of type: {0}", type));
                }
                
                Set<Data> tmp = cat.getPublicationSet(type);
                if(logger.isDebugEnabled()) {
                    logger.debug(MessageFormat.format("getHomePortal: found {0} portals: {1}", Util.getSize(tmp), JcmsUtil.dataListToString(tmp, ", ")));
                }
                
                if(Util.notEmpty(tmp)) {
                    categoryPortals.addAll(tmp);
                }
            }

            catPortals = Util.interSet(categoryPortals, portalSet);
            if(logger.isDebugEnabled()) {
                logger.debug(MessageFormat.format("getHomePortal: reducing set of valid portals between previous portals ({0}) and category''s portals ({1}). Interset result: {2}", JcmsUtil.dataListToString(portalSet, ", "), JcmsUtil.dataListToString(categoryPortals, ", "), JcmsUtil.dataListToString(catPortals, ", ")));
            }
        }

        if (Util.notEmpty(catPortals)) { // Note: catPortals contains first portalSet data if cat is null
            PortalInterface homePortal = (PortalInterface) Util.getFirst(catPortals);
            setHomePortal(homePortal);
            if(logger.isDebugEnabled()) {
                logger.debug(MessageFormat.format("getHomePortal: using portal: {0} from possible cat''s portals: {1}", JcmsUtil.dataToString((Data) homePortal), JcmsUtil.dataListToString(catPortals, ", ")));
            }
            return homePortal;
        }

        if(logger.isDebugEnabled()) {
            logger.debug("getHomePortal: No home portal found");
        }

        return null;
    }
  
    // Caches the home portal unless it is a publication with read rights restrictions
    private void setHomePortal(PortalInterface homePortal) {
        // The cached value is shared by all members, so a portal with read rights restrictions is
        // left uncached and recomputed on each call. A null portal is cached like any other value.
        if (homePortal instanceof Publication && ((Publication) homePortal).hasAnyReadRights()) {
            return;
        }
        this.homePortal = homePortal;
        this.cachedHomePortal = true;
    }

    /**
     * Return a URL to redirect to when a user is redirected to this workspace.
     * The collaborative space, the main portal, or a workspace category holding
     * a portal of the workspace is used; otherwise the first workspace category.
     * 
     * @return An URL to the workspace home
     */
    public String getHomeUrl(Locale locale) {
        // cachedHomeData is shared by all members and is cleared only by flushHomeUrl.
        if (cachedHomeData != null) {
            String url = cachedHomeData.getDisplayUrl(locale);
            if(logger.isDebugEnabled()) {
                logger.debug("Home URL of " + getTitle() + ": " + url);
            }
            return url;
        }

        // With no workspace category there is nothing to navigate to; nothing is cached in this
        // case.
        if (Util.isEmpty(getCatSet())) {
            // Don't need to search for a home Portal since no category is filled out
            return "index.jsp";
        }

        // A collaborative-space publication, when present, becomes the cached home regardless of
        // the member.
        try {
            PortalElement homPortal = (PortalElement) Util.getFirst(getPublicationSet(channel.getClass(COLLABORATIVESPACE_CLASSNAME)));
            if (homPortal != null) {
                cachedHomeData = homPortal;
                return cachedHomeData.getDisplayUrl(locale);
            }
        } catch (ClassNotFoundException e) {
            // collaborative space type is not available
        }

        Member mbr = channel.getCurrentLoggedMember();
        
        // The main portal URL is returned only if the current logged member can read it, and is
        // never cached.
        if(Util.notEmpty(getMainPortal()) ) {
            PortalInterface mainPortal = getMainPortal();
            if (((PortalElement) mainPortal).canBeReadBy(mbr)) {
                return ((PortalElement) mainPortal).getDisplayUrl(locale);
            }
        }

        // Remove redirect portals
        Set<PortalInterface> portalSet = Util.subSet(this.getPublicationSet(PortalInterface.class), this.getPublicationSet(PortalRedirect.class));

        // Redirect portals are left out. The copy into a TreeSet gives a fixed natural order.
        if (Util.notEmpty(portalSet)) {
            portalSet = new TreeSet<PortalInterface>(portalSet);
        }

        if( Util.notEmpty(portalSet) ) {
            // With a single portal, its first category equal to or below a workspace category
            // becomes the cached home. If none matches, the portal is removed so the code below
            // falls back to the first workspace category.
            if(portalSet.size() == 1) {
                PortalInterface portal = portalSet.iterator().next();
                if (Util.notEmpty(portal.getCategorySet())) {
                    for (Category cat : (TreeSet<Category>) portal.getCategorySet()) {
                        for (Category wsCat : getCatSet()) {
                            if (cat.hasAncestor(wsCat) || JcmsUtil.isSameId(cat, wsCat)) {
                                cachedHomeData = cat;
                                return cachedHomeData.getDisplayUrl(locale);
                            }
                        }
                    }
                }
                portalSet.remove(portal);
            }
        }

        // Sorted cat by root category order
        SortedSet<Category> sortedCat = new TreeSet<Category>(new PortalManager.CatDiscrimComparator(null, PortalManager.getRootNavigate()));
        sortedCat.addAll(getCatSet());

        // catSet is known to be non-empty here (checked above), so first() cannot throw
        // NoSuchElementException. This fallback is not cached.
        if (Util.isEmpty(portalSet)) {
            return sortedCat.first().getDisplayUrl(locale);
        }

        // Get first category (using breadth-first search) holding one of the portals
        Category home = getHomeUrlVisitor(sortedCat, (Set) portalSet);

        // A category found by the visitor is cached; the fallback to the first workspace category
        // is not.
        if (Util.isEmpty(home)) {
            home = sortedCat.first();
            return home.getDisplayUrl(locale);
        }else {
            cachedHomeData = home;
            return cachedHomeData.getDisplayUrl(locale);    
        }
    } // getHomeUrl

    /*
     * Recursive function used for finding the homeUrl:
     * returns the first category holding one of the given publications,
     * else searches among all the children categories.
     * Used by getHomeUrl
     */
    protected Category getHomeUrlVisitor(Collection<Category> catSet, Set<Publication> portalSet) {
        if (Util.isEmpty(catSet)) {
            return null;
        }

        // Breadth-first: every category of one level is tested before any child is visited, so a
        // shallower match always wins. Within a level, iteration order decides. For example, with
        // level one {A, B}, a portal under A's child and another in B, B is returned. Recursion
        // ends when a level has no children.
        List<Category> nextCat = new ArrayList<Category>();
        Set<? extends Publication> catPub = null;

        for (Category cat : catSet) {
            catPub = Util.interSet(cat.getPublicationSet(), portalSet);
            if (Util.notEmpty(catPub)) {
                return cat;
            }
            nextCat.addAll(cat.getChildrenSet());
        }

        return getHomeUrlVisitor(nextCat, portalSet);
    }

    /**
     * Check if a Category belongs to the workspace either directly or in one of
     * his ancestors.
     * 
     * @param cat
     *          the category to test.
     * @return <code>true</code> if the category is part of the workspace,
     *         <code>false</code> otherwise.
     */
    public boolean isWorkspaceCat(Category cat) {
        return getFirstWorkspaceCat(cat) != null;
    }

    /**
     * Return the first Workspace Category containing the provided Category.
     * 
     * @param cat
     *          category
     * @return The first workspace category found for <code>cat</code>.
     */
    public Category getFirstWorkspaceCat(Category cat) {
        if (cat == null) {
            return null;
        }

        // Iterate on workspace cats to find ancestor
        for (Category wsCat : getCatSet()) {
            if (wsCat == cat) {
                return wsCat;
            }

            if (wsCat.containsDescendant(cat)) {
                return wsCat;
            }
        }
        // No cat found
        return null;
    }

    /**
     * @return the set of all workspaces in the channel.
     */
    public static Set<Workspace> getAllWorkspaceSet() {
        return (Set<Workspace>) channel.getDataSet(Workspace.class);
    }

    /**
     * Get all worker's workspaces. 
     * If provided member is admin, all workspaces are returned
     * @param mbr
     * @return all worker's workspaces
     */
    public static Set<Workspace> getAllWorkspaceSet(Member mbr) {
        if(mbr == null) {
            return Util.emptyTreeSet();
        }
        
        // Global admins and holders of "admin/work/workspace" get every workspace; others get
        // mbr.getWorkspaceSet(). A null member gets an empty set.
        if(mbr.isAdmin() || mbr.checkAccess("admin/work/workspace", null)) {
            return getAllWorkspaceSet();
        } else {
            return mbr.getWorkspaceSet();
        }
    }
    
    public static Set<Workspace> getAllWorkspaceSetWithoutModel() {
        // Works on a copy so iterator.remove does not touch the channel's set.
        Set<Workspace> allSet = new TreeSet<Workspace>(getAllWorkspaceSet());
        Iterator<Workspace> iterator = allSet.iterator();
        while(iterator.hasNext()) {
            Workspace ws = iterator.next();
            if(ws.isModel()) {
                iterator.remove();
            }
        }
        return allSet;
    }
    
    public static Set<Workspace> getAllWorkspaceSetModel() {
        Set<Workspace> allSet = new TreeSet<Workspace>(getAllWorkspaceSet());
        Iterator<Workspace> iterator = allSet.iterator();
        while(iterator.hasNext()) {
            Workspace ws = iterator.next();
            if(!ws.isModel()) {
                iterator.remove();
            }
        }
        return allSet;
    }

    public static SortedSet<Workspace> getAllWorkingWorkspaceSet(Member mbr, JcmsContext ctx) {
        // Returns null, not an empty set, when mbr is null or is neither a worker nor has
        // "admin-ws/" access on ctx's workspace. ctx must be non-null whenever mbr is.
        if(mbr == null || (!mbr.isWorker() && !mbr.checkAccess("admin-ws/", AccessControlUtil.getContext(ctx.getWorkspace())))) {
            return null;
        }
        SortedSet<Workspace> allSet = new TreeSet<Workspace>(Workspace.getOrderComparator(ctx.getUserLang()));
        allSet.addAll(getAllWorkspaceSet(mbr));
        Iterator<Workspace> iterator = allSet.iterator();
        while(iterator.hasNext()) {
            Workspace ws = iterator.next();
            // Kept when mbr works in the workspace or has "admin-ws/" access in its context.
            if(!mbr.isWorker(ws) && !mbr.checkAccess("admin-ws/", AccessControlUtil.getContext(ws))) {
                iterator.remove();
            }
        }
        return allSet;
    }

    /**
     * Gets the <code>Workflow</code> associated to a <code>Publication</code> class.
     * {@link Workflow} object is computed using data type comparison using data type parameter and thoses 
     * present in the typeMap of the workspace.
     * If no Workflow is associated to the resource, then it returns {@link WorkflowManager#DEFAULT_WORKFLOW}
     * @param type 
     *            the <code>Publication</code> class to check for.
     * @return the {@link Workflow} associated to the resource, 
     *          {@link WorkflowManager#DEFAULT_WORKFLOW} if provided type is not found in {@link #typeMap} type map, 
     *          or the parent first workflow if provided type is found in the typeMap has {@link WorkflowManager#DEFAULT_WORKFLOW} workflow
     */
    public Workflow getWorkflow(Class type) {
      return getWorkflow(type, true);
    }

    /**
     * Gets the <code>Workflow</code> associated to a <code>Publication</code> class.
     * {@link Workflow} object is computed using data type comparison using data type parameter and thoses 
     * present in the typeMap of the workspace.
     * If no Workflow is associated to the resource, then it returns {@link WorkflowManager#DEFAULT_WORKFLOW}
     * @param type             the <code>Publication</code> class to check for. 
     *            
     * @param    inheritWF true to get the first super class Workflow
     * @return the {@link Workflow} associated to the resource, 
     *          {@link WorkflowManager#DEFAULT_WORKFLOW} if provided type is not found in {@link #typeMap} type map, 
     *          or the parent first workflow if provided type is found in the typeMap has {@link WorkflowManager#DEFAULT_WORKFLOW} workflow
     */
    public Workflow getWorkflow(Class<?> type, boolean inheritWF) {
      if(type == null) {
        if(logger.isDebugEnabled()) {
            logger.debug("Unknown type (null class) in workspace '" + getTitle() + "' (" + getId() + ")");
        }
        return null;
      }

      Object  obj = null;
      Object  typeMapValue = null;
      // typeMap values take three forms: absent or empty (default workflow), a workflow id String
      // (written by setTypeWorkflow and setWSTypeEntry), or a WSTypeEntry carrying its own
      // settings.
      typeMapValue = typeMap.get(type);
      
      if( Util.isEmpty(typeMapValue) ) {
        obj = WorkflowManager.DEFAULT_WORKFLOW;
      } else if(typeMapValue instanceof String) {
        obj = WorkflowManager.getInstance().getWorkflow((String) typeMapValue);
      } else {
        obj = ((WSTypeEntry)typeMapValue).getWorkflow(inheritWF);
      }

      // Without inheritance the raw mapping is returned, which may be null for an id the
      // WorkflowManager does not know. Publication and Object stop the walk up the class chain.
      if (!inheritWF || type == Publication.class || type == Object.class) {
        return (Workflow) obj;
      }
      
      // DEFAULT_WORKFLOW means nothing is set for this class, so the superclass is tried. With B
      // extending A extending Publication and only A mapped to "wf1", the walk is B → DEFAULT → A
      // → wf1. For an interface, getSuperclass() is null, so the walk ends at the null check above
      // and returns null.
      if (obj == WorkflowManager.DEFAULT_WORKFLOW) {
        return getWorkflow(type.getSuperclass(), inheritWF);
      } else if (obj == null) {
        // An id that no longer resolves falls back to DEFAULT_WORKFLOW, but only when inheritance
        // is on.
        logger.warn("The class " + type.getName() + " for workspace " + getId() + " / " + getTitle() 
            + " use an unknown workflow id");
        obj = WorkflowManager.DEFAULT_WORKFLOW;
      }

      return (Workflow) obj;
    }
    
    /**
     * Gets the WSTypeEntry for a data type 
     * @param type is the class data type to get the WSTypeEntry 
     *             If the {@link #typeMap} contains the class key, then return the 
     *             {@link WSTypeEntry} associated to the class key. 
     *             Otherwise create a WSTypeEntry object using the type parameter and the {@link #typeMap} 
     * @return a <code>WSTypeEntry</code>
     */
    public WSTypeEntry getWSTypeEntry(Class type) {
      if(type == null) {
        if(logger.isDebugEnabled()) {
            logger.debug("Unknown type (null class) in workspace '" + getTitle() + "' (" + getId() + ")");
        }
        return null;
      }
      Object obj = typeMap.get(type);
      if( obj instanceof  WSTypeEntry ) {
        return (WSTypeEntry)obj;
      }
      // For a String or missing value a new WSTypeEntry is built on every call; this method does
      // not store it in typeMap.
      return new WSTypeEntry(type,this);
    }
    
    /**
     * Gets the WSTypeEntry for a data class qualified name 
     * @param qualifiedName is the class data type qualified name to get the WSTypeEntry . 
     *             If the {@link #typeMap} contains the class key, then return the 
     *             {@link WSTypeEntry} associated to the class key. 
     *             Otherwise create a WSTypeEntry object using the type parameter and the {@link #typeMap} 
     * @return a <code>WSTypeEntry</code>
     */
    public WSTypeEntry getWSTypeEntry(String qualifiedName) {
      Class clazz = null;
      try {
        clazz = channel.getClass(qualifiedName);
      } catch(Exception e2) {
        logger.warn("Unknown class in workspace '" + getTitle() + "' (" + getId() + ") : " + e2.getMessage());
        // An unknown class name is logged and gives null.
        return null;
      }
      return this.getWSTypeEntry(clazz);
    }
    
    /**
     * Gets the User Access Label object using a DATA class
     * If the class is not found in map {@link #typeMap}, a default entry is used.
     * @param type is the data java class
     * @param lang is the language code
     * @return the {@link WSTypeEntry#getAvailableLabel(String)} for the <code>lang</code> 
     *         language code
     */
    public String getTypeLabel(Class type, String lang) {
      return this.getWSTypeEntry(type).getAvailableLabel(lang);
    }
    
    /**
     * Gets the User Access Description object using a DATA class
     * If the class is not found in map {@link #typeMap}, a default entry is used.
     * @param type is the data java class
     * @param lang is the language code
     * @return the {@link WSTypeEntry#getAvailableDescription(String)} for the <code>lang</code> 
     *         language code
     */
    public String getTypeDescription(Class type, String lang) {
      return this.getWSTypeEntry(type).getAvailableDescription(lang);
    }
    
    /**
     * Give whether the workspace has a specific workflow associated to a
     * <code>Class</code> type.
     * 
     * @param type
     *          the <code>Class</code> to check for.
     * @return <code>true</code> if the workspace has a specific workflow for the
     *         class, <code>false</code> otherwise.
     * @see #getWorkflow(Class)
     */
    public boolean hasWorkflow(Class type) {
      return getWorkflow(type, false) != null;
    }

    /**
     * Gets the <code>Class</code> set supported by the workspace.
     * 
     * @return the supported <code>Class</code> set for the workspace.
     */
    public Set<Class<?>> getTypeSet() {
        // Live key set of typeMap: removing a class from it removes its mapping.
        return typeMap.keySet();
    }

    /**
     * Gets a subset of the workspace class set supported by the workspace.
     * 
     * @param baseClass the class which the subset must be the children Class 
     * @param mbr the member for which can the set can be seen by 
     *        using {@link Member#canPublish(Class, Workspace, Map)}
     * @return a subset of the supported <code>Class</code> set for the workspace, <code>null</code> if a parameter is <code>null</code>.
     */
    public <T> Set<Class<? extends T>> getSubTypeSet(Class<T> baseClass, Member mbr) {
    	return this.getSubTypeSet(baseClass, mbr, null);
    }
    	
    /**
     * Gets a subset of the workspace class set supported by the workspace.
     * 
     * @param baseClass the class which the subset must be the children Class 
     * @param mbr the member for which can the set can be seen by 
     *        using {@link Member#canPublish(Class, Workspace, Map)}
     * @param ctxMap is the required Map to perform the {@link Member#canPublish(Class, Workspace, Map)} method
     * @return a subset of the supported <code>Class</code> set for the workspace, <code>null</code> if a class or member parameter is <code>null</code>.
     */
    public <T> Set<Class<? extends T>> getSubTypeSet(Class<T> baseClass, Member mbr, Map<String, ?> ctxMap) {
        if (baseClass == null || mbr == null) {
            return null;
        }
        // Candidates are all channel subtypes of baseClass, kept when mbr can publish them in this
        // workspace and their type is not abstract. The result is a new set and is empty when none
        // qualify.
        List<Class<? extends T>> list = Channel.getChannel().getSubTypeList(baseClass, null);
        Set<Class<? extends T>> set = new HashSet<Class<? extends T>>();
		for (Class<? extends T> classToPublish : list) {
			if (mbr.canPublish(classToPublish, this, ctxMap)) {
				if(!channel.getTypeEntry(classToPublish).isAbstract()) {
					set.add(classToPublish);
				}
			}
		}
        return set;
    }

    /**
     * Gets a subset of the workspace class set supported by the workspace.
     * 
     * @param baseClass the class which the subset must be the children Class 
     * @return a subset of the supported <code>Class</code> set for the workspace, <code>null</code> if <code>baseClass</code> is <code>null</code>.
     */
    public <T> Set<Class<? extends T>> getSubTypeSet(Class<T> baseClass) {
    	if(baseClass == null) {
    		return null;
    	}
    	// Keeps the non-abstract subtypes enabled in typeMap, with no member check.
    	List<Class<? extends T>> list = Channel.getChannel().getSubTypeList(baseClass, null);
    	Set<Class<? extends T>> set = new HashSet<Class<? extends T>>();
    	for(Class<? extends T> classToPublish : list ) {
    		if(!channel.getTypeEntry(classToPublish).isAbstract()) {
    			if( canPublish(classToPublish) ) {
    				set.add(classToPublish);
    			}
    		}
    	}
    	return set;
    }
    
    /**
     * Gets a boolean which is true if the provided class is associated to the workspace
     * @param classType the <code>Class</code> to check for.
     * @return true if the workspace maps the class
     */
    public boolean canPublish(Class classType) {
    	// Presence of the key is enough, whatever its value, "" included.
    	return typeMap.containsKey(classType);
    }
    
    /**
     * Gets the workflow referenced in the workspace parameter plus the workflow
     * used in the workspace properties.
     *
     * @return the set of workflows used by the workspace.
     */
    public Set<Workflow> getWorkflowSet() {
        Workflow wf = null;
        Set<Workflow> workflowSet = new TreeSet<Workflow>();

        for (Class classType : getTypeSet()) {
            if (classType == null) {
                logger.warn("Workspace '" + getTitle() + "' (" + getId()
                        + ") reference a non existing type, edit and save workspace to clean typeSet");
                continue;
            }
            // No inheritance here, so a type mapped to "" contributes DEFAULT_WORKFLOW and an
            // unresolved id contributes nothing. Workflows internal to the workspace's
            // publications are added afterwards.
            wf = getWorkflow(classType, false);

            if (wf == null) {
                continue;
            }

            workflowSet.add(wf);
        }
        
        Set<Publication> publications = getPubSet();
        
        if(Util.notEmpty(publications)) {
        	Iterator<Publication> iterator = publications.iterator();
        	while(iterator.hasNext()) {
        		Publication currPub = iterator.next();
        		Workflow workflow = currPub.getInternalWorkflow();
        		if(workflow != null) {
        			workflowSet.add(workflow);
        		}
        	}
        }

        return workflowSet;
    }

    /**
     * Sets a <code>Workflow</code> associates to a <code>Class</code>.
     * 
     * @param type
     *          the <code>Class</code> associated to the workflow.
     * @param workflow
     *          the workflow to associate to the <code>Class</code>.
     */
    public void setTypeWorkflow(Class<?> type, Workflow workflow) {
    	if(type == null) {
    		if(logger.isDebugEnabled()) {
    			logger.debug("Unknown type (null class) in workspace '" + getTitle() + "' (" + getId() + ")");
    		}
    		return;
    	}

        // null removes the class from the type set, so canPublish becomes false. DEFAULT_WORKFLOW
        // is stored as "", which keeps the class enabled. Any other workflow is stored by id, not
        // by reference.
        if(workflow == null) {
            typeMap.remove(type);
        } else if (workflow == WorkflowManager.DEFAULT_WORKFLOW) {
            typeMap.put(type, "");
        } else {
            typeMap.put(type, workflow.getId());
        }
    }
    
    public boolean setWSTypeEntry(Class<?> type, WSTypeEntry wsTypeEntry) {
    	if(type == null) {
        	if(logger.isDebugEnabled()) {
        		logger.debug("Unknown type (null class) in workspace '" + getTitle() + "' (" + getId() + ")");
        	}
        	return false;
        }
        // wsTypeEntry must be non-null. When its properties equal the defaults, only its workflow
        // id (or "") is stored and the entry object is dropped.
        boolean result = wsTypeEntry.isSameProperties();
        
        if(result) {
            typeMap.put(type, Util.getString(wsTypeEntry.getWorkflowId(),""));
        } else {
            typeMap.put(type, wsTypeEntry);
        }
        // true only when the entry object itself was stored.
        return !result;
    }

    /**
     * Gets the <code>Publication</code> set linked to the workspace that uses
     * the <code>Workflow</code> in parameter.
     * 
     * @param wf
     *          the workflow used to filter the publication.
     * @return the linked <code>Publication</code> set that use the workflow.
     */
    public Set<Publication> getPublicationSet(Workflow wf) {
        return channel.getPublicationSet(getPubSet(), wf);
    }

    /**
     * Gets the <code>Publication</code> set linked to the workspace that uses
     * the <code>Workflow</code> in parameter and which is <i>online</i> to the
     * front if <code>onlineOnly</code> is set to <code>true</code>
     * 
     * @param wf
     *          the workflow used to filter the publication.
     * @param onlineOnly <code>true</code>
     *          if only the <i>online</i> publication must be returned.
     * @return the linked <code>Publication</code> set that use the workflow.
     */
    public Set<Publication> getPublicationSet(Workflow wf, boolean onlineOnly) {
        return channel.getPublicationSet(getPublicationSet(wf), onlineOnly);
    }

    /**
     * Gets the <code>Group</code> set linked to the workspace only. To use the
     * reverse link, use {@link Group#getWorkspace()}. Note : the group MUST be
     * confirmed
     * 
     * @return the linked <code>Group</code> set.
     */
    public TreeSet<Group> getGroupSet() {
        return groupSet;
    }

    /**
     * Gets the <code>Publication</code> set linked to the workspace only. To
     * use the reverse link, use {@link Publication#getWorkspace()} Note : the
     * publication MUST be confirmed
     * 
     * @return the linked <code>Publication</code> set.
     */
    public TreeSet<Publication> getPubSet() {
        return pubSet;
    }

    /**
     * Updates the <code>Publication</code> reverse link for the <code>Workspace</code>. This
     * associated set is used to remove the reference if the data is removed.
     * 
     * @param pub
     *          the publication to add or remove from the set.
     * @param isAdd
     *          whether the <code>Data</code> link must be added or removed.
     */
    public synchronized void updatePubSet(Publication pub, boolean isAdd) {
      try {
        // Copy-on-write once the channel is available: a new TreeSet is filled and then assigned,
        // so code still holding the previous pubSet keeps iterating an unchanged set. Before that,
        // the set is changed in place, which avoids copying it for every publication loaded. The
        // method is synchronized so two writers cannot both copy the same old set and lose one of
        // their updates.
        TreeSet<Publication> ts = pubSet;
        // Copy the set only when the channel is available
        if (channel.isAvailable()) {
          ts = new TreeSet<Publication>(pubSet);
        }
        if (isAdd) {
          ts.add(pub);
        } else {
          ts.remove(pub);
        }
        pubSet = ts;
        // Also update all sub-classes of Publication.
        Class worker = pub.getClass();
        // Indexes the publication under its concrete class and every superclass up to, but not
        // including, Publication. For a class B extending A extending Publication the keys are B
        // and A. Publication itself is served from pubSet by getPublicationSet(Class). Interfaces
        // are not walked; PortalInterface is the only one added, just below.
        while (worker != Publication.class) {
          updateClass2DataSet(pub, worker, isAdd);
          worker = worker.getSuperclass();
        }
        if(pub instanceof PortalInterface) {
        	updateClass2DataSet(pub, PortalInterface.class, isAdd);
        }
      } catch (Exception e) {
        logger.warn("An exception occured while " + (isAdd ? "adding" : "removing") + " '" + pub + "' in index 'pubSet' for " + Util.getClassShortName(this) + " '" + this + "'", e);
      }
    }
    
    /**
     * Same copy-on-write rule as pubSet. Only updatePubSet calls this private method, so it always
     * runs under that method's lock.
     */
    private void updateClass2DataSet(Publication pub, Class worker, boolean isAdd) {
        Set<Publication> set = getClassPubSetMap().get(worker);
        if (set == null) {
          set = new TreeSet<Publication>();
        } else if (channel.isAvailable()) {
          set = new TreeSet<Publication>(set);
        }
        if (isAdd) {
          set.add(pub);
        } else {
          set.remove(pub);
        }
        getClassPubSetMap().put(worker, set);
    }
    
    public HashMap<Class<?>, Set<Publication>> getClassPubSetMap() {
      return classPubSetMap;
    }

    /**
     * Gets a <code>Set</code> of <code>Publication</code> of a given type online or not.
     * @param type is the type of data to retrieve
     * @param onlineOnly flag to set to true in order to return only the online pub set
     * @return a <code>Set</code> of <code>Publication</code> according to a given type.
     */
    public <T extends Publication> Set<T> getPublicationSet(Class<?> type, boolean onlineOnly) {
        Set<T> tmpSet = getPublicationSet(type);
        return channel.getPublicationSet(tmpSet, onlineOnly);
    }

    public <T extends Publication> Set<T> getPublicationSet(Class<?> type) {
      // Publication.class maps to the whole pubSet. Every other type comes from classPubSetMap.
      // That gives null, not an empty set, for a type never indexed here, and an empty set once
      // its last publication has been removed. The set returned is the live index.
      if(type == Publication.class) {
        return (Set<T>) (Set) pubSet;
      }
      return (Set<T>) (Set) classPubSetMap.get(type);
    }

    /**
     * @param wkRole
     * @return the WFRole linked to wkRole (or null)
     */
    public WFRole getWFRole(WKRole wkRole) {
        if (roleMap == null) {
            return null;
        }
        for (Map.Entry<String, WKRole> entry : roleMap.entrySet()) {
            // Values are matched by identity. If one WKRole is linked to several WFRoles, the
            // first found in HashMap order is returned.
            if (wkRole == entry.getValue()) {
                String wfRoleId = entry.getKey();
                return WorkflowManager.getInstance().getWFRole(wfRoleId);
            }
        }
        return null;
    }

    /**
     * @param wfRole
     * @return the WKRole corresponding to wfRole (or null)
     */
    public WKRole getRole(WFRole wfRole) {
        if (wfRole == null) {
            return null;
        }
        return getRole(wfRole.getId());
    }

    /**
     * Associate a WKRole to a WFRole in this ws. A WFRole can only be associate
     * to a WKRole
     */
    public void setRole(WFRole wfRole, WKRole role) {
        if (wfRole == null) {
            return;
        }
        // A WFRole maps to a single WKRole, and a new call replaces the old one. A null role is
        // stored as is; getRole then gives null and getWKRoleSet skips it.
        roleMap.put(wfRole.getId(), role);
    }

    /**
     * @param roleId
     * @return role which has the Id roleId in this ws
     */
    public WKRole getRole(String roleId) {
        if (Util.isEmpty(roleId) || roleMap == null) {
            return null;
        }
        return roleMap.get(roleId);
    }

    /**
     * @param roleId
     * @return true if a WKRole is linked to the WFRole id roleId
     */
    public boolean hasWKRole(String roleId) {
        return getRole(roleId) != null;
    }

    /**
     * @param wfRole
     * @return true if a WKRole is linked to wfRole
     */
    public boolean hasWKRole(WFRole wfRole) {
        return getRole(wfRole) != null;
    }

    /**
     * @return this ws roleMap keyset (wfRole Id)
     */
    public Set<String> getWFRoleIdSet() {
        // The live key set of roleMap, or an empty set when roleMap is null.
        return roleMap != null ? roleMap.keySet() : Util.emptyTreeSet();
    }

    /**
     * @return this ws roleMap corresponding WFRoles
     */
    public Set<WFRole> getWFRoleSet() {
        Set<WFRole> wfRoleSet = new TreeSet<WFRole>();
        for (Map.Entry<String, WKRole> entry : roleMap.entrySet()) {
            String wfRoleId = entry.getKey();
            if (Util.notEmpty(wfRoleId)) {
                WFRole wfRole = WorkflowManager.getInstance().getWFRole(wfRoleId);
                if (wfRole != null) {
                    wfRoleSet.add(wfRole);
                }
            }
        }
        return wfRoleSet;
    }

    /**
     * @return this ws all WKRole set (no the all channel WKRole set)
     */
    public Set<WKRole> getWKRoleSet() {
        Set<WKRole> wkRoleSet = new TreeSet<WKRole>();
        for (Map.Entry<String, WKRole> entry : roleMap.entrySet()) {
            WKRole wkrole = entry.getValue();
            if (Util.notEmpty(wkrole)) {
                wkRoleSet.add(wkrole);
            }
        }
        return wkRoleSet;
    }

    /**
     * @param wf
     *          wfRole set from that you want to have the corresponding WKRole
     *          set
     * @return wkRoleSet concerned by the WFRole set <code>roleSet</code>
     */
    public Set<WKRole> getWKRoleSet(Workflow wf) {
      Set<WKRole> set = new TreeSet<WKRole>();
      if(wf == null) {
        return set;
      }

      WKRole role;
      for(WFRole wfRole : wf.getRoleSet()) {
        role = getRole(wfRole);
        if(role == null) {
          continue;
        }
        set.add(role);
      }

      return set;
    }

    /**
     * @return the union of the WKRole set concerned by the WF role set
     *         processData().getRoleSet()
     */
    public Set<WKRole> getWKRoleSet(Class data) {
        // Uses the inherited workflow of the class.
        return getWKRoleSet(getWorkflow(data));
    }

    /**
     * Link wfRole to wkRole in this ws
     * @param wfRole
     * @param wkRole
     */
    public void linkRole(WFRole wfRole, WKRole wkRole) {
      // Same effect as setRole, but wfRole must be non-null.
      getRoleMap().put(wfRole.getId(), wkRole);
    }

    /**
     * Verifies whether a <code>Member</code> is an administrator for the
     * workspace.
     * 
     * @param mbr
     *          The <code>Member</code> whose evaluate his administrator status.
     * @return <code>true</code> the <code>Member</code> is an administrator.
     */
    public boolean isAdmin(Member mbr) {
      boolean baseRv = internalIsAdmin(mbr);
      // The internal result is handed to RightPolicyManager, which decides the final answer.
      return RightPolicyManager.getInstance().isAdmin(baseRv, mbr, this);
    }
    
    private boolean internalIsAdmin(Member mbr) {
      if(mbr == null) {
        return false;
      } else if(mbr.isAdmin()) {
        return true;
      } else if(mbr instanceof DBMember) {
        // DBMembers are matched by id in administratorsDBID; other members are matched by equals
        // in administrators.
        if( administratorsDBID != null && administratorsDBID.contains(mbr.getId())) {
          return true;
        }
      } else {
        if(administrators != null && administrators.contains(mbr)) {
          return true;
        }
      }
      return false;
    }

    /**
     * workspace member test<br>
     * A member belongs to a workspace if he belongs to at least 1 group of the
     * workspace
     */
    public boolean isMember(Member mbr) {
        // A null member is never a member.
        if (mbr == null) {
            return false;
        }

        return mbr.belongsToWorkspace(this);
    }

    public static Comparator<Workspace> getComparator(String criterion, boolean reverse) {
        Comparator<Workspace> comparator = null;
        if (criterion == null) {
            comparator = null;
        } else if (criterion.equalsIgnoreCase("name")) {
            comparator = getNameComparator(channel.getCurrentUserLang());
        } else if (criterion.equalsIgnoreCase("order")) {
            comparator = getOrderComparator(channel.getCurrentUserLang());
        } else if (criterion.equalsIgnoreCase("grpsize")) {
            comparator = getGroupSizeComparator(channel.getCurrentUserLang());
        } else if (criterion.equalsIgnoreCase("mbrsize")) {
            comparator = getMemberSizeComparator(channel.getCurrentUserLang());
        } else {
            // Other criteria go to Data.getComparator with reverse false; reversing is applied
            // here once, for every criterion.
            comparator = Data.getComparator(criterion, false);
        }

        // A null criterion yields a null comparator, and nothing is wrapped.
        if (reverse && comparator != null) {
            comparator = new ReverseComparator(comparator);
        }
        return comparator;
    }

    public static Comparator<Workspace> getNameComparator(String lang) {
        return new NameComparator<Workspace>(lang);
    }

    public static Comparator<Workspace> getOrderComparator(String lang) {
        return new OrderComparator<Workspace>(lang);
    }

    public static Comparator<Workspace> getGroupSizeComparator(String lang) {
        return new GroupSizeComparator<Workspace>(lang);
    }

    public static Comparator<Workspace> getMemberSizeComparator(String lang) {
        return new MemberSizeComparator<Workspace>(lang);
    }
    
    public static Comparator<Workspace> getFavoriteComparator(Member currentLoggedMember, String lang) {
        return new FavoriteComparator<Workspace>(currentLoggedMember, lang);
    }

    public static class NameComparator<T extends Workspace> extends BasicComparator<T> {

        String lang;

        public NameComparator() {
            lang = language;
        }

        public NameComparator(String lang) {
            this.lang = lang;
        }

        @Override
        public int compare(T ws1, T ws2) {
            int res;
            if (ws1 == null) {
                return ws2 == null ? 0 : -1;
            } else if (ws2 == null) {
                return 1;
            }
            res = compareString(ws1.getTitle(lang), ws2.getTitle(lang));
            if (res != 0) {
                return res;
            }

            // Title ties go to BasicComparator.compare. A TreeSet built on this comparator keeps
            // only one of two workspaces that compare as 0.
            return super.compare(ws1, ws2);
        }
    }

    public static class OrderComparator<T extends Workspace> extends NameComparator<T> {

        public OrderComparator() {
            super();
        }

        public OrderComparator(String lang) {
            super(lang);
        }

        @Override
        public int compare(T ws1, T ws2) {
            int res;
            if (ws1 == null) {
                return ws2 == null ? 0 : -1;
            } else if (ws2 == null) {
                return 1;
            }
            // Lower order comes first: order 1 against 3 gives -2. Equal orders fall back to the
            // title.
            res = ws1.order - ws2.order;
            if (res != 0) {
                return res;
            }
            return super.compare(ws1, ws2);
        }
    }

    public static class TextSelector implements DataSelector {

        protected String text = null;

        public TextSelector(String text) {
            // An empty criterion makes the selector select nothing.
            if (Util.isEmpty(text)) {
                this.text = null;
            } else {
                this.text = Util.unaccentuate(text).toLowerCase();
            }
        }

        @Override
        public boolean isSelected(Data data) {
            if (text == null) {
                return false;
            }

            if (!(data instanceof Workspace)) {
                return false;
            }

            // Only the titleML values are searched; the main title field is not. The match is a
            // substring test on unaccented lower-case text.
            HashMap<String, String> map = ((Workspace) data).getTitleML();
            Iterator i = map.values().iterator();

            while (i.hasNext()) {
                String title = (String) i.next();
                if (title == null) {
                    continue;
                }

                title = Util.unaccentuate(title).toLowerCase();

                if (title.indexOf(text) != -1) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Implements a <code>DataSelector</code> about the Ws title<br>
     * The search criterion is lower cased and unaccentuated.<br>
     * With exact match, the whole criterion must equal the title.<br>
     * Otherwise the criterion is split on blank characters and every word
     * must be contained in the title.<br>
     */
    public static class TitleSelector implements DataSelector {
      protected String text = null;
      protected String lang = null;
      private static final Logger LOGGER = Logger.getLogger(TitleSelector.class);
      
      /** 
       * Flag to use exact search or like search<br/>
       * Defaults to <code>false</code> (like search).
       */
      protected boolean exactMatch = false;

      public TitleSelector(String searchCriterion) {
        this(searchCriterion, null);
      }
      
      /**
       * Create a workspace title selector.
       * 
       * @param searchCriterion The title search criterion.
       * @param isExactMatch <code>true</code> if exact search, <code>false</code> if like search.
       */
      public TitleSelector(String searchCriterion, boolean isExactMatch) {
        this(searchCriterion, null, isExactMatch);
      }

      /**
       * Create a workspace title selector.
       * 
       * @param searchCriterion The title search criterion.
       * @param lang The language to use to build the title from searchCriterion
       * @param isExactMatch <code>true</code> if exact search, <code>false</code> if like search.
       */
      public TitleSelector(String searchCriterion, String lang, boolean isExactMatch) {
        this(searchCriterion, lang);
        this.exactMatch = isExactMatch;
      }
      
      public TitleSelector(String searchCriterion, String lang) {
        if (Util.isEmpty(searchCriterion)) {
          this.text = null;
        } else {
          this.text = Util.unaccentuate(searchCriterion.toLowerCase());
        }
        // The criterion is lower-cased, unaccented, then HTML-escaped; the title below is
        // lower-cased and unaccented but not escaped. The language defaults to the channel
        // language.
        this.text = JcmsUtil.escapeHtml(this.text);
        this.lang = lang;
        if (Util.isEmpty(lang)) {
          this.lang = channel.getLanguage();
        }
      }

      @Override
      public boolean isSelected(Data data) {
        if (text == null) {
          return false;
        }

        if (!(data instanceof Workspace)) {
          return false;
        }
        
        Workspace workspace = (Workspace) data;
        String title = workspace.getTitle(lang);
        
        if (title == null) {
          return false;
        }
        
        if (this.exactMatch) {
          // Exact match: the whole prepared criterion must equal the whole prepared title.
          boolean exactMatch = Util.unaccentuate(title.toLowerCase()).equals(text);
          
          if(LOGGER.isDebugEnabled()) {
            if(exactMatch) {
              LOGGER.debug(MessageFormat.format("TitleSelector: exact match=true; workspace \"{0}\" is selected since it has an exact match of \"{1}\"", JcmsUtil.dataToString(workspace), text));
            } else {
              LOGGER.debug(MessageFormat.format("TitleSelector: exact match=true; workspace \"{0}\" is NOT selected since it has NO exact match of \"{1}\"", JcmsUtil.dataToString(workspace), text));
            }
          }
          
          return exactMatch;
        } else {
          // Like match: split on each single whitespace character, every word must be a substring
          // of the title, and word order is ignored, so "proj alpha" selects "Alpha Project". Two
          // spaces in a row create an empty word, which indexOf always finds at 0.
          String[] criterion = text.split("\\s");
          title = Util.unaccentuate(title.toLowerCase());

          for (String str : criterion) {
            if(LOGGER.isTraceEnabled()) {
              LOGGER.trace(MessageFormat.format("TitleSelector: exact match=false; searching for word \"{0}\" in workspace''s title \"{1}\"", str, title));
            }
            
            if (title.indexOf(str) == -1) {
              if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(MessageFormat.format("TitleSelector: exact match=false; workspace \"{0}\" is not selected since current searched word \"{1}\" does not match any workspace''s words \"{2}\"", JcmsUtil.dataToString(workspace), str, title));
              }
              
              return false;
            } else if(LOGGER.isTraceEnabled()) {
              LOGGER.trace(MessageFormat.format("TitleSelector: exact match=false; workspace \"{0}\" can be selected since the searched word matches: \"{1}\"", JcmsUtil.dataToString(workspace), str));
            }
          }
          
          if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format("TitleSelector: exact match=false; workspace \"{0}\" is selected since all searched words \"{1}\" do match workspace''s words \"{2}\"", JcmsUtil.dataToString(workspace), Util.getArrayList(criterion), Util.getArrayList(new String[]{title})));
          }
          
          return true;
        }
      }
    }
    
    public static class ParentWorkspaceSelector implements DataSelector{
      private Workspace       parentWs;
      private Set<Workspace>  subWs;

      public ParentWorkspaceSelector(Workspace parentWs) {
        this.parentWs = parentWs;
        // Descendants are computed once here, without a member filter; later workspace changes are
        // not seen. parentWs itself is never selected and must be non-null.
        this.subWs = this.parentWs.getAllSubWorkspaces();
      }
      /**
       * Return true if the data is a sub workspace (at any depth) of the parent workspace
       */
      @Override
      public boolean isSelected(Data data) {
        if (!(data instanceof Workspace)) {
          return false;
        }

        Workspace workspace = (Workspace) data;
        return this.subWs != null && this.subWs.contains(workspace);
      }
    }
    
    public static class CollaborativeSpaceSelector implements DataSelector {
        boolean includeModel;
        
        public CollaborativeSpaceSelector() {
          includeModel = true;
        }
        
        public CollaborativeSpaceSelector(boolean includeModel) {
          this.includeModel = includeModel;
        }
        
        @Override
        public boolean isSelected(Data data) {
            // The cast is unchecked, so this and the following workspace selectors accept
            // Workspace data only; other Data throw ClassCastException.
            Workspace ws = (Workspace) data;
            if(ws == null) {
                return false;
            }
            if (!includeModel && ws.isModel()) {
              return false;
            }
            return ws.isCollaborativeSpace();
        }
    }
    
    public static class OpenWorkspaceSelector implements DataSelector {
      @Override
      public boolean isSelected(Data data) {
        Workspace ws = (Workspace) data;
        return ws != null && ws.isOpen();
      }
    }
    
    public static class ModelWorkspaceSelector implements DataSelector {
      @Override
      public boolean isSelected(Data data) {
        Workspace ws = (Workspace) data;
        return ws != null && ws.isModel();
      }
    }
    
    public static class HasPortalWorkspaceSelector implements DataSelector {
      @Override
      public boolean isSelected(Data data) {
        Workspace ws = (Workspace) data;
        // getHomePortal depends on the channel's current logged member and may fill the home
        // portal cache.
        return ws != null && ws.getHomePortal() != null;
      }
    }
    
    public static DataSelector getActiveWorkspaceSelector() {
        // Active means not a model and open.
        DataSelector nonModelWorkspaceSelector = new ReverseDataSelector(new Workspace.ModelWorkspaceSelector());
        DataSelector openWorkspaceSelector     = new Workspace.OpenWorkspaceSelector();
        return new AndDataSelector(nonModelWorkspaceSelector, openWorkspaceSelector);
    }
    
    public static class CanWorkOnModelWorkspaceSelector implements DataSelector {
      Member mbr;
      
      public CanWorkOnModelWorkspaceSelector(Member mbr) {
        this.mbr = mbr;
      }
      
      @Override
      public boolean isSelected(Data data) {
        Workspace ws = (Workspace) data;
        
        if(ws == null) {
          return false;
        }
        
        // Models are selected only for workspace admins (isAdmin, policy included) or holders of
        // "admin/work/workspace" or "admin-ws/conf/ws", both checked with a null context.
        if (!ws.isModel()) {
          return true; // could be seen by anyone
        }
        
        boolean isWsAdmin = ws.isAdmin(mbr);
        boolean isModelManager = AccessControlManager.getInstance().checkAccess(mbr, "admin/work/workspace", null);
        boolean canUpdateModelWS = AccessControlManager.getInstance().checkAccess(mbr, "admin-ws/conf/ws", null);
        
        if(isWsAdmin || isModelManager || canUpdateModelWS) {
          return true;
        }

        return false;
      }
    }

    public static class GroupSizeComparator<T extends Workspace> extends NameComparator<T> {

        public GroupSizeComparator() {
            super();
        }

        public GroupSizeComparator(String lang) {
            super(lang);
        }

        @Override
        public int compare(T o1, T o2) {
            if (o1 == null) {
                return o2 == null ? 0 : -1;
            }
            if (o2 == null) {
                return 1;
            }
            // Fewer groups first; ties fall back to the title.
            int res = o1.getGroupSet().size() - o2.getGroupSet().size();
            if (res != 0) {
                return res;
            }
            return super.compare(o1, o2);
        }
    }

    public static class MemberSizeComparator<T extends Workspace> extends NameComparator<T> {

        public MemberSizeComparator() {
            super();
        }

        public MemberSizeComparator(String lang) {
            super(lang);
        }

        @Override
        public int compare(T o1, T o2) {
            if (o1 == null) {
                return o2 == null ? 0 : -1;
            }
            if (o2 == null) {
                return 1;
            }
            // Each comparison builds both member sets through getMemberSet(), so sorting n
            // workspaces builds about n log n sets.
            int res = o1.getMemberSet().size() - o2.getMemberSet().size();
            if (res != 0) {
                return res;
            }
            return super.compare(o1, o2);
        }
    }

    /**
     * Compares two workspaces regarding to the user in the
     * following order:
     * <ul>
     * <li>Compare <code>workspace.isClosed()</code>
     * <li>Compare {@link Workspace#isFavorite(Member)}
     * <li>Compare <code>member.belongsToWorkspace(ws)</code>
     * <li>Compare <code>ws.administrators.contains(mbr)</code>
     * <li> {@link #getNameComparator(String)}
     * </ul>
     * 
     */
    public static class FavoriteComparator<T extends Workspace> extends NameComparator<T> {

        protected Member mbr;

        public FavoriteComparator(Member mbr, String lang) {
            super(lang);
            this.mbr = mbr;
        }

        @Override
        public int compare(T ws1, T ws2) {
            // Without a member this is plain title order with nulls first. With a member, nulls go
            // last, then open before closed, favorites first, workspaces mbr belongs to,
            // workspaces mbr administers, then title. For example, an open non-favorite sorts
            // before a closed favorite.
            if (mbr == null) {
                return super.compare(ws1, ws2);
            }

            // null
            if (ws1 == null) {
                return 1;
            } else if (ws2 == null) {
                return -1;
            }

            // Closed ?
            if (ws1.isClosed() && !ws2.isClosed()) {
                return 1;
            } else if (!ws1.isClosed() && ws2.isClosed()) {
                return -1;
            }

            // Favorite ?
            boolean ws1Fav = ws1.isFavorite(mbr);
            boolean ws2Fav = ws2.isFavorite(mbr);

            if (!ws1Fav && ws2Fav) {
                return 1;
            } else if (ws1Fav && !ws2Fav) {
                return -1;
            }
            
            // Worker ?
            boolean ws1Own = mbr.belongsToWorkspace(ws1);
            boolean ws2Own = mbr.belongsToWorkspace(ws2);

            if (!ws1Own && ws2Own) {
                return 1;
            } else if (ws1Own && !ws2Own) {
                return -1;
            }

            // Owner ?
            if( mbr instanceof DBMember ){
                // The administrator test reads the raw lists, without global admin or
                // RightPolicyManager, unlike isAdmin.
                List<String> ws1Admin = ws1.administratorsDBID;
                List<String> ws2Admin = ws2.administratorsDBID;
                
                int ws1Adm = (ws1Admin != null && ws1Admin.contains(mbr.getId())) ? 1 : 0;
                int ws2Adm = (ws2Admin != null && ws2Admin.contains(mbr.getId())) ? 1 : 0;
                if (ws1Adm == 0 && ws2Adm != 0) {
                    return 1;
                } else if (ws1Adm != 0 && ws2Adm == 0) {
                    return -1;
                }
            } else {
                List<Member> ws1Admin = ws1.administrators;
                List<Member> ws2Admin = ws2.administrators;
                
                int ws1Adm = (ws1Admin != null && ws1Admin.contains(mbr)) ? 1 : 0;
                int ws2Adm = (ws2Admin != null && ws2Admin.contains(mbr)) ? 1 : 0;
                if (ws1Adm == 0 && ws2Adm != 0) {
                    return 1;
                } else if (ws1Adm != 0 && ws2Adm == 0) {
                    return -1;
                }
            }
            return super.compare(ws1, ws2);
        }
    }

    // ####################################
    // Members methods
    // ######################################

    public Set<Member> getMemberSet() {
        return getMemberSet(false);
    }

    /**
     * Gets Member set linked to this Workspace: its administrators and the
     * members of its groups.<br>
     * When <code>dbMember</code> is <code>true</code>, the members of the workspace
     * are queried in the database instead of being read from the groups.
     * @return the memberSet of the Workspace
     */
    public Set<Member> getMemberSet(boolean dbMember) {
        TreeSet<Member> memberSet = new TreeSet<Member>();

        // Administrators come first, resolved from both lists when dbMember is true; null entries
        // are skipped.
        List<Member> memberList = getAdministrators(dbMember);
        if (Util.notEmpty(memberList)) {
            for (Member wsMember : memberList) {
                if (wsMember == null)
                    continue;
                memberSet.add(wsMember);
            }
        }
        
        // With dbMember, members come from AllMemberQueryHandler for this workspace instead of the
        // groups' member sets. A null page result adds nothing.
        if(dbMember) {
          // Query all members which belong to the workspace
          AllMemberQueryHandler memberQuery = new AllMemberQueryHandler();
          memberQuery.setWorkspace(this);
          
          PageResult pageResult = memberQuery.getPageResult();
          if(pageResult != null) {
            memberSet.addAll(pageResult.getResultList());
          }
        } else {
          for (Group grp : groupSet) {
            if(Util.notEmpty(grp.getMemberSet())) {
              memberSet.addAll(grp.getMemberSet());
            }
          }
        }
        return memberSet;
    }

    /**
     * Get the number of registered member
     * 
     * @param dbMember true if count DBMember else return count of xml member
     * @return the number current of Member of the Workspace.
     */
    public int getMemberCount(boolean dbMember) {
      // The XML side always comes from getMemberSet(false), where the TreeSet counts a member
      // found twice only once. With dbMember the database count is added on top: 3 + 5 gives 8.
      int result = Util.getSize(getMemberSet(false));
      if(!dbMember) {
        return result;
      }
      DBMemberQueryHandler dbMemberQuery = new DBMemberQueryHandler();
      dbMemberQuery.setWorkspace(this);
      return result + dbMemberQuery.getCount();
    }

    /**
     * Gives whether the Workspace has at least one DBMember.<br>
     * The result is stored as the {@link #HASDBMEMBER_EXTRAINFO} extra information
     * of the workspace, see {@link #invalidateHasDBMember()}.
     * @return true if the workspace has at least one DBMember.<br>
     */
    public boolean hasDBMember() {
      // Test if there is some DBMember in the DB, otherwise no query to execute is needed in the workspace
      if( HibernateUtil.queryCount(DBMember.class) == 0 ) {
        return false;
      }
      // The global DBMember count is queried on every call before the cache. When it is zero,
      // false is returned without reading or writing the cache. Otherwise the per-workspace answer
      // stays in extra info until invalidateHasDBMember.
      Boolean b = (Boolean) getExtraInfo(HASDBMEMBER_EXTRAINFO);
      if (b != null) {
        return b;
      }
      b = new DBMemberQueryHandler("wrkspc="+getId()).getCount() != 0 ? true : false;
      setExtraInfo(HASDBMEMBER_EXTRAINFO, b);
      return b;
    }
    
    /**
     * Invalidate the extraInfo of the workspace which store information of hasDBMember.<br>
     */
    public void invalidateHasDBMember() {
      removeExtraInfo(HASDBMEMBER_EXTRAINFO);
    }

    // ####################################

    public static void setSessionWorkspace(HttpSession session, Workspace workspace) {
        // The session keeps only the id and resolves it through the channel on read; the request
        // keeps the object itself. workspace must be non-null.
        session.setAttribute("workspace", workspace.getId());
    }

    public static Workspace getSessionWorkspace(HttpSession session) {
        return channel.getWorkspace((String) session.getAttribute("workspace"));
    }

    public static void setRequestWorkspace(HttpServletRequest request, Workspace workspace) {
        request.setAttribute("workspace", workspace);
    }

    public static Workspace getRequestWorkspace(HttpServletRequest request) {
        return (Workspace) request.getAttribute("workspace");
    }

    // ####################################

    @Override
    public String getDataName(String lang) {
      // Never null: an empty string stands in for a missing title.
      return Util.getString(getTitle(lang), "");
    }

    /**
     * Gets the workspace <i>title</i> for a specific language code.
     * 
     * @param lang
     *          the language code (global).
     * @return the workspace <i>title</i> for the specified language code.
     */
    public String getTitle(String lang) {
        return channel.getLangValue(lang, true, title, titleML);
    }
    
    public String getTitle(String lang, boolean consistent) {
        return channel.getLangValue(lang, consistent, title, titleML);
    }
    
    /**
     * Gets the workspace <i>title</i> in the channel language.
     * 
     * @return the workspace <i>title</i>, or an empty string.
     */
    public String getTitle() {
        // Raw title field, never null, with no language fallback, unlike getTitle(lang).
        return title != null ? title : "";
    }

    /**
     * Sets the workspace <i>name</i> for the current language ie: channel.getLanguage).
     * 
     * @param title
     *          the workspace <i>title</i> to set.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets the workspace <i>titleML</i> (titles of the other languages).
     * 
     * @return the workspace titleML.
     */
    public HashMap<String, String> getTitleML() {
        return titleML;
    }

    /**
     * Sets the <i>titleML</i> to <code>titleML</code>
     * 
     * @param titleML
     *          the workspace titleML.
     */
    public void setTitleML(HashMap<String, String> titleML) {
        this.titleML = titleML;
    }

    /**
     * Sets the workspace <i>title</i> for a specific language code.
     * 
     * @param lang
     *          the global language code.
     * @param title
     *          the <i>title</i> to associate to the language code.
     */
    public void setTitle(String lang, String title) {
        // The channel's main language writes the title field; other languages go to titleML.
        if (channel.getLanguage().equals(lang)) {
            this.title = title;
            return;
        }
        // A null titleML is created. Otherwise it is copied before writing when this is not the
        // instance held by the channel, since an update copy shares the map with the stored
        // instance.
        if (titleML == null) {
            titleML = new HashMap<String, String>();
        } else if (this != channel.getData(id)) {
            // Make a copy to update if not the same data => this might be another
            // version of the same data
            titleML = new HashMap<String, String>(titleML);
        }
        titleML.put(lang, title);
    }

    /**
     * Gets the workspace <i>model</i> flag.
     * 
     * @return <code>true</code> if the workspace is a model,<code>false</code>
     *         otherwise.
     */
    public boolean isModel() {
        return isModel;
    }

    /**
     * Sets the workspace <i>model</i> flag.
     * 
     * @param isModel
     *          the <i>model</i> flag value to set.
     */
    public void setModel(boolean isModel) {
        this.isModel = isModel;
    }

    /**
     * Gets the workspace <i>closed</i> flag.
     * 
     * @return <code>true</code> if the workspace is closed,<code>false</code>
     *         otherwise.
     */
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Sets the workspace <i>closed</i> flag.
     * 
     * @param isClosed
     *          the <i>closed</i> flag value to set.
     */
    public void setClosed(boolean isClosed) {
        this.isClosed = isClosed;
    }

    /**
     * Gets the workspace <i>open</i> flag (opposite of closed).
     * 
     * @return <code>true</code> if the workspace is open, <code>false</code>
     *         otherwise.
     */
    public boolean isOpen() {
        return !isClosed();
    }

    /**
     * Gets the <code>Map<String (WFRoleID), WKRole></code> set linked to the workspace
     * (wfRole id -> WKRole)
     */
    public HashMap<String, WKRole> getRoleMap() {
        return roleMap;
    }

    /**
     * Sets the <code>Map<String (WFRoleID), WKRole></code>. This method has the
     * destructive behavior of completely rewrite the Map.<br>
     * The Map is then cleaned by the {@link WorkflowManager}.
     * 
     * @param roleMap
     *          role Map to set (erase the older role Map)
     */
    public void setRoleMap(HashMap<String, WKRole> roleMap) {
        // The map is kept by reference, so whatever the cleanup removes is gone from this
        // workspace and from the caller's map.
        this.roleMap = roleMap;
        WorkflowManager.getInstance().cleanUnprefixedRoleMap(roleMap);
    }

    /**
     * Gets the <i>type set</i> object of the workspace.
     * 
     * @return a <code>HashMap</code> object representing the
     *         <i>workspace type set</i>.
     */
    public HashMap<Class<?>, Object> getTypeMap() {
        return typeMap;
    }

    /**
     * Sets the <i>type set</i> object of the workspace.
     * 
     */
    public void setTypeMap(HashMap<Class<?>, Object> typeMap) {
        // null becomes a new empty map. Otherwise null keys are removed from the caller's map in
        // place, and that same map is kept.
        if(typeMap == null) {
            this.typeMap = new HashMap<Class<?>, Object>();
            return;
        }
        if(typeMap.entrySet() != null) {
            // cannot use Util.cleanMap since key() is not string
            for(Iterator it = typeMap.entrySet().iterator(); it.hasNext();) {
                // Entries are removed through the iterator, the only way to remove while iterating
                // a HashMap.
                Map.Entry entry = (Map.Entry) it.next();
                if(entry == null || entry.getKey() == null) {
                    it.remove();
                }
            }   
        }
        this.typeMap = typeMap;
    }

    /**
     * Gets the <i>order</i> of the workspace.
     * 
     * @return the <i>order</i> of the workspace.
     * @see #setOrder(int)
     */
    public int getOrder() {
        return order;
    }

    /**
     * Sets the <i>order</i> of the workspace.
     * 
     * @param order
     *          the order to set.
     * @see #getOrder()
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Updates the <code>Group</code> reverse link for the <code>Workspace</code>. This
     * associated set is used to remove the reference if the data is removed.
     * 
     * @param group
     *          the data to add or remove from the set.
     * @param isAdd
     *          whether the <code>Group</code> link must be added or removed.
     */
    public void updateGroupSet(Group group, boolean isAdd) {
      try {
        TreeSet<Group> ts = groupSet;
        // Copy the set only when the channel is available
        if (channel.isAvailable()) {
          ts = new TreeSet<Group>(groupSet);
        }
        if (isAdd) {
          ts.add(group);
        } else {
          ts.remove(group);
        }
        groupSet = ts;
      } catch (Exception e) {
        logger.warn("An exception occured while " + (isAdd ? "adding" : "removing") + " '" + group + "' in index 'groupSet' for " + Util.getClassShortName(this) + " '" + this + "'", e);
      }
    }

    /**
     * Return the list of workspace's administrators, all {@link DBMember} included.
     * @return the collection of administrators.
     */
    public ArrayList<Member> getAdministrators() {
        // Resolves DBMember administrators, which can mean database access.
        return getAdministrators(true);
    }

    /**
     * Return the list of workspace's administrators, if dbMember is set to true all {@link DBMember} are added to the list
     * @param dbMember if true the {@link DBMember} administrators ids are resolved into the database
     * @return the collection of administrators.
     */
    public ArrayList<Member> getAdministrators(boolean dbMember) {
      // Without merging, the field itself is returned: live and possibly null. The merged list is
      // a new list.
      if( !dbMember || Util.isEmpty(administratorsDBID)) {
        return this.administrators;
      } else {
        Member[] xmlAdministrators = this.administrators != null ? this.administrators.toArray(new Member[this.administrators.size()]) : null ;
        String[] dbAdministrators  = this.administratorsDBID != null ? this.administratorsDBID.toArray(new String[this.administratorsDBID.size()]) : null;
        Member[] array = mergeHybridLink(Member.class,xmlAdministrators,dbAdministrators);
        return Util.getArrayList(array);
      }
    }
    /**
     * Sets the <i>administrators</i> of the workspace.
     * 
     * @param administrators
     *          a collection of workspace administrators
     */
    public void setAdministrators(ArrayList<Member> administrators) {
        // null or empty is stored as null; otherwise a copy is stored.
        this.administrators = Util.isEmpty(administrators) ? null : new ArrayList<Member>(administrators);
    }

    /**
     * Sets the administratorsDBID.
     * 
     * @param administratorsDBID
     *          The administratorsDBID to set.
     */
    public void setAdministratorsDBID(ArrayList<String> administratorsDBID) {
      // Kept by reference.
      this.administratorsDBID = administratorsDBID;
    }
    
    public ArrayList<String> getAdministratorsDBID() {
      return administratorsDBID;
    }
    
    /**
     * Split DBMembers into administratorsDBID in order to write them in data table.<br>
     */
    @Override
    protected void splitHybridCollections(Data olddata) {
      super.splitHybridCollections(olddata);
      Workspace oldWorkspace = (Workspace) olddata;
      // The database id list is recomputed when there is no previous version or the administrators
      // list is a different object. setAdministrators always stores a new list, so any call to it
      // triggers the recompute.
      if (oldWorkspace == null || oldWorkspace.administrators != this.administrators) {
        this.administratorsDBID = computeDBIDList(this.administrators);
      }
    }
    
    /**
     * Remove DBMembers from administrators in order to use {@link #administratorsDBID} after that the data has been loaded from the data table.<br>
     */
    @Override
    protected void cleanHybridCollections() {
      super.cleanHybridCollections();
      // After loading, DBMembers are removed from administrators and are reached only through
      // administratorsDBID.
      cleanHybridCollection(this.administrators);
    }

    /**
     * Gets the <i>categories</i> of the workspace. <br/>
     * This <code>HashSet</code> is not a copy, and operation on it may alter
     * the workspace instance.
     * 
     * @return the <code>HashSet</code> of <i>categories</i> of the workspace.
     */
    public HashSet<Category> getCatSet() {
        return catSet;
    }

    /**
     * Sets the <i>cats</i> of the workspace.<br>
     * It perform a clean of the categories.<br>
     * Note: the given <code>Collection</code> of category is not retained aside.
     * 
     * @param categories
     *          the categories of the workspace.
     */
    public void setCatSet(HashSet<Category> categories) {
      // The caller's set is copied and cleaned, never retained; null stays null.
      catSet = categories != null ? (HashSet<Category>) Util.cleanCollection(new HashSet<Category>(categories)) : categories;
    }

    /**
     * Gets the workspace root tag category.
     * 
     * @return the workspace tag root.
     */
    public Category getTagRoot() {
        return tagRoot;
    }

    /**
     * Sets the workspace <i>tag root</i> category.
     * 
     * @param tagRoot
     *          the <i>tagRoot</i> category to set.
     */
    public void setTagRoot(Category tagRoot) {
        this.tagRoot = tagRoot;
    }

    /**
     * Gets the workspace language.
     * 
     * @return the workspace language.
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Sets the workspace language.
     * 
     * @param language
     *          the language to set.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Whether incoming mail system is enabled for this workspace.
     * 
     * @return <code>true</code> if enabled.
     */
    public boolean isIncomingMailEnabled() {
        return isIncomingMailEnabled;
    }

    /**
     * Set whether to enable incoming mail system for this workspace.
     * 
     * @param isIncomingMailEnabled
     *          whether to enable incoming mail system.
     */
    public void setIncomingMailEnabled(boolean isIncomingMailEnabled) {
        this.isIncomingMailEnabled = isIncomingMailEnabled;
    }

    /**
     * Get the local part of the email address allowed:<br>
     * <code>incomingMailLocalPart@[mail-host]</code>
     * 
     * @return The local part of the email address.
     */
    public String getIncomingMailLocalPart() {
        return incomingMailLocalPart;
    }

    /**
     * Resolves suggested local part of the email address for incoming mail<br>
     * Suggested local part is computed from the title of the workspace<br>
     * A numeric suffix is appended while the local part is already used by another workspace.<br>
     * The channel property "workspace.incoming-mail.max-default-local-part-length" (default 60)
     * limits the length of the local part computed from the title.
     *
     * @return The local part of the email address that can be suggested for this workspace. null is returned if no free local part is found.
     */
    public String getIncomingMailDefaultLocalPart() {
        String suggestedLocal = Util.buildID(getTitle(getLanguage()));
        int suffix = 0;
        // The local part is derived from the title in the workspace language through Util.buildID.
        // It is cut to the property length (default 60) before any numeric suffix is added.
        int local_part_max_length = channel.getIntegerProperty("workspace.incoming-mail.max-default-local-part-length", 60);
        if (suggestedLocal.length() > local_part_max_length) {
          suggestedLocal = suggestedLocal.substring(0, local_part_max_length);
        }
        Workspace ws = WorkspaceManager.getIncomingMailLocalPartWorkspace(suggestedLocal);
        // A local part already held by this workspace is accepted. After more than 1000 clashes,
        // null is returned.
        String baseLocal = suggestedLocal;
        while (ws != null && !ws.equals(this)) {
            suggestedLocal = baseLocal + ++suffix;
            ws = WorkspaceManager.getIncomingMailLocalPartWorkspace(suggestedLocal);

            // Won't loop till the end of the time ...
            if (suffix > 1000) {
                return null;
            }
        }
        return suggestedLocal;
    }

    /**
     * Set the local part of the email address allowed:<br>
     * <code>incomingMailLocalPart@[mail-host]</code>
     * 
     * @param incomingMailLocalPart
     */
    public void setIncomingMailLocalPart(String incomingMailLocalPart) {
        // null becomes ""; the value is always trimmed.
        this.incomingMailLocalPart = Util.getString(incomingMailLocalPart, "").trim();
    }

    /**
     * Get the static address for mail sending to this workspace if the workspace
     * has that feature enabled. The address is built by the {@link MailManager}
     * from the local part and the member.
     * 
     * @param mbr The member who want to send a mail to the workspace
     * @return The email address for sending mail to the workspace
     */
    public String getIncomingAddress(Member mbr) {
      return getIncomingAddress(mbr, false);
    }
    
    /**
     * @param mbr The member who want to send a mail to the workspace
     * @param titleInIncomingAddress When <code>true</code>, the title of
     * the workspace is included in the incoming address
     * @return The email address for sending mail to the workspace
     */
    public String getIncomingAddress(Member mbr, boolean titleInIncomingAddress) {
        // null when incoming mail is disabled. The title part uses the current user's language,
        // else "".
        if (isIncomingMailEnabled()) {
            // Title is computed in the language of the current user
            String title = titleInIncomingAddress ? getTitle(channel.getCurrentUserLang()) : "";
            return MailManager.getIncomingAddress(getIncomingMailLocalPart(), mbr, title);
        }
        return null;
    }

    /**
     * checks the workspace has valid content.
     * 
     * @return <code>ControllerStatus.OK</code> if OK, a failing status otherwise.
     */
    @Override
    public ControllerStatus checkIntegrity() {
        String lang = channel.getCurrentUserLang();

        // Runs before super.checkIntegrity and every other check. The recursive sub-workspace
        // methods assume the parent chain has no cycle.
        if (impliesACyclicReference()) {
            String msg = JcmsUtil.glp(lang, "ui.com.msg.workspaces-cyclicreference");
            return new ControllerStatus(msg);
        }
        
        ControllerStatus ret = super.checkIntegrity(); // for necessary unit verifications
        if (ret.hasFailed()) {
            return ret;
        }

        if (Util.isEmpty(title)) {
            ret = new ControllerStatus();
            ret.setProp("msg.edit.empty-title");
            return ret;
        }

        Set<Workspace> wsSet = getAllWorkspaceSet();
        if (wsSet != null) {
            Workspace ws = null;
            Iterator<Workspace> it = wsSet.iterator();

            while (it.hasNext()) {
                ws = it.next();
                // The same id is skipped so an edited copy does not clash with its own stored
                // version. Only the other workspaces' main titles are compared, ignoring case;
                // titleML is not checked.
                if (JcmsUtil.isSameId(ws, this))
                    continue;

                // Verify the name is not used
                String newName = ws.getTitle();
                if (newName != null && title.equalsIgnoreCase(newName)) {
                    ret = new ControllerStatus();
                    ret.setProp("msg.workspace-editor.name-used", title);
                    return ret;
                }
            }
        }

        // There is at least one administrator
        List<Member> admins = getAdministrators(true);
        // Administrators are resolved from both lists; at least one is required and each must be
        // persisted.
        if (Util.isEmpty(admins)) {
            ret = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            ret.setProp("msg.workspace-editor.empty-admin");
            return ret;
        }
        for (Member mbr : admins) {
            if (!JcmsUtil.isPersisted(mbr)) {
                ret = new ControllerStatus(CTRL_TOPIC_INTERNAL);
                ret.setProp("msg.workspace-editor.bad-admin", mbr == null ? "???" : mbr.getFullName());
                return ret;
            }
        }

        // Default groups should belong to the workspace
        if (defaultGroup != null && !JcmsUtil.isSameId(this, defaultGroup.getWorkspace())) {
            // The default group must belong to this workspace, compared by id.
            ret = new ControllerStatus();
            ret.setProp("msg.workspace-editor.bad-default-group", defaultGroup.getName(lang));
            return ret;
        }

        // There is some categories
        if (Util.isEmpty(catSet)) {
            ret = new ControllerStatus();
            ret.setProp("msg.workspace-editor.empty-categories");
            return ret;
        }

        // Two workspace categories must not be hierarchically related,
        // publications would be seen twice.
        Category[] cats = Category.getFirstRelatives(catSet);
        // cats holds the two related categories, both named in the message.
        if (cats != null) {
            ret = new ControllerStatus();
            ret.setProp("msg.workspace-editor.category-descendants", cats[0].getName(), cats[1].getName());
            return ret;
        }

        // There is some possible types.
        for(Class<?> classTyped : getTypeSet()) {
        	// A null key fails here; setTypeMap drops such keys, so saving through the editor
        	// cleans them.
        	if(classTyped == null) {
        		ret = new ControllerStatus();
                ret.setProp("msg.workspace-editor.bad-type");
                return ret;
        	}
        }

        // if mail address is enabled, local part must be unique and valid
        if (isIncomingMailEnabled() && (channel.isIncomingMailEnabled() || Util.toBoolean(System.getProperty("daldator.junit"), false)) && !isModel() && Util.notEmpty(getIncomingMailLocalPart())) {

            // Verify we have a non existing incoming local part
            Workspace ws = WorkspaceManager.getIncomingMailLocalPartWorkspace(incomingMailLocalPart);
            // Only checked for a non-model workspace with incoming mail enabled on the workspace
            // and on the channel (or the "daldator.junit" system property) and a non-empty local
            // part. A local part held by another workspace fails first, then MailUtil checks its
            // syntax.
            if (ws != null && !ws.equals(this)) {
                ret = new ControllerStatus();
                ret.setProp("ui.com.msg.workspace-incoming-mail.duplicate-localpart", ws.getTitle(channel.getCurrentUserLang()), incomingMailLocalPart);
                return ret;
            }

            if (!MailUtil.checkEmailLocalPart(incomingMailLocalPart)) {
                ret = new ControllerStatus();
                ret.setProp("ui.com.msg.workspace-incoming-mail.invalid-localpart", incomingMailLocalPart);
                return ret;
            }
        }

        return ControllerStatus.OK;
    }

    /**
     * Checks Member access to the workspace.
     * 
     * @param op
     *          the operation (1: read/write, 2: delete)
     * @param mbr
     *          whose access is to check.
     * @return ..
     */
    @Override
    public ControllerStatus checkMember(int op, Member mbr, Map param) {
        ControllerStatus ret = super.checkMember(op, mbr, param);
        if (ret.hasFailed()) {
            return ret;
        }

        // After super.checkMember, a null member is always refused.
        if (mbr == null) {
          if(logger.isDebugEnabled()) {
            logger.debug("checkMember: null Member cannot work on workspace. Return ControllerStatus.FORBIDDEN");
          }
          return ControllerStatus.FORBIDDEN;
        }

        // The "admin/work/workspace" right allows every operation, including delete.
        if (mbr.checkAccess("admin/work/workspace", AccessControlUtil.getContext(null, "data", this))) {
            return ControllerStatus.OK;
        }
        
        // The "admin-ws/conf/ws" right, checked in this workspace's context, allows read/write
        // (op 1) only.
        Map wsContextMap = AccessControlUtil.getContext(this, "data", this);
        // read/write operation
        if (op == OP_UPDATE && mbr.checkAccess("admin-ws/conf/ws", wsContextMap) ) {
            return ControllerStatus.OK;
        }

        // Administrator or member of workspace administrators can get an access
        if(!mbr.isAdmin() && !isAdmin(mbr)) {
          // Past this point only global admins and workspace admins (isAdmin, policy included)
          // remain.
          if(logger.isDebugEnabled()) {
            logger.debug("checkMember: Member " + JcmsUtil.dataToString(mbr) + " is neither admin nor WS admin of " + JcmsUtil.dataToString(this) + ". Return ControllerStatus.FORBIDDEN");
          }
          return ControllerStatus.FORBIDDEN;
        }
        
        // If member is not global admin and is admin of workspace, delete operation is forbidden
        if(!mbr.isAdmin() && op == OP_DELETE){
          // Workspace admins who are not global admins may read/write but not delete. A workspace
          // admin asking for op 2 gets FORBIDDEN.
          if(logger.isDebugEnabled()) {
        		  logger.debug("checkMember: opDelete forbidden \" on " + JcmsUtil.dataToString(this) + " for a non admin Member " + JcmsUtil.dataToString(mbr) + ". Return ControllerStatus.FORBIDDEN");
        	  }
        	  return ControllerStatus.FORBIDDEN;
          }
        
        return ControllerStatus.OK;
    }
    
    /**
     * Checks if a <code>Member</code> can create a Workspace. This methods verify the
     * license number for non collaborative space Workspace.
     */
    @Override
    public ControllerStatus checkCreate(Member mbr, Map formData) {
      ControllerStatus status = super.checkCreate(mbr, formData);
      if (status.hasFailed()) {
        return status;
      }
      
      // formData must be non-null. Creation through a collaborative-space wizard passes false to
      // checkWorkspaceLimit; every other creation passes true.
      WorkspaceWizardContext wizardContext = (WorkspaceWizardContext) formData.get("com.daldator.jcms.workspace.WizardContext.CONTEXT_WIZARD");
      boolean nonModel = wizardContext == null || !wizardContext.isCollaborativeSpace();
      if (channel.getLimitController().checkWorkspaceLimit(nonModel).hasFailed()) {
        ControllerStatus limitStatus = new ControllerStatus(CTRL_TOPIC_INTERNAL);
        limitStatus.setProp("msg.limit.ws", channel.getJcmsInfo().getVersion());
        return limitStatus;
      }
      
      return ControllerStatus.OK;
    }

    /**
     * Verify that a Workspace modification is allowed.
     * 
     * @param mbr
     *          the <code>Member</code> updating the workspace.
     * @return <code>ControllerStatus</code>
     */
    @Override
    public ControllerStatus checkUpdate(Member mbr, Map context) {
      ControllerStatus status = super.checkUpdate(mbr, context);
      if (status.hasFailed()) {
          return status;
      }
      boolean isGlobalAdmin  = mbr.isAdmin();
      boolean isWorkAdmin    = isAdmin(mbr);
      boolean isWorkGAdmin   = mbr.checkAccess("admin/work/workspace", AccessControlUtil.getContext(null, "data", this));
      

      // Compared against the instance stored in the channel under the same id, which must exist on
      // this path. A category change needs global admin or the "admin/work/workspace" right.
      Workspace oldWs = channel.getWorkspace(id);
      boolean cat_changed   = !catSet.equals(oldWs.getCatSet());
      
      // Test cat update
      if (cat_changed && !isGlobalAdmin && !isWorkGAdmin) {
        if(logger.isDebugEnabled()) {
          logger.debug("checkUpdate: missing rights for categories update by " + JcmsUtil.dataToString(mbr) + " on " + JcmsUtil.dataToString(this) + ". Return ControllerStatus.FORBIDDEN");
        }
        return ControllerStatus.FORBIDDEN;
      }
      
      String oldWsAdminIds = Util.join(JcmsUtil.dataCollectionToIdList(oldWs.getAdministrators()), ",");
      String newWsAdminIds = Util.join(JcmsUtil.dataCollectionToIdList(getAdministrators()), ",");
      // Administrator lists are compared as comma-joined id strings in list order, so a reordering
      // counts as a change: "a,b" differs from "b,a". Workspace admins may also change the list.
      boolean administrators_changed = !newWsAdminIds.equals(oldWsAdminIds);
      
      // Check admin update rights
      if(administrators_changed && !isGlobalAdmin && !isWorkGAdmin && !isWorkAdmin) {
        if(logger.isDebugEnabled()) {
          logger.debug("checkUpdate: missing rights for administrators list update by " + JcmsUtil.dataToString(mbr) + " on " + JcmsUtil.dataToString(this) + ". Return ControllerStatus.FORBIDDEN");
        }
        return ControllerStatus.FORBIDDEN;
      }
      
      // Any one of the four rights is enough for the update itself; "admin-ws/conf/ws" is checked
      // in this workspace's context.
      boolean isModelManager = mbr.checkAccess("admin-ws/conf/ws", AccessControlUtil.getContext(this, "data", this));
      
      if(!isGlobalAdmin && !isWorkGAdmin && !isWorkAdmin && !isModelManager) {
        if(logger.isDebugEnabled()) {
          logger.debug("checkUpdate: missing ws admin rights for update by " + JcmsUtil.dataToString(mbr) + " on " + JcmsUtil.dataToString(this) + ". Return ControllerStatus.FORBIDDEN");
        }
        return ControllerStatus.FORBIDDEN;
      }
      
      return ControllerStatus.OK;
    }
    
    /**
     * Verifies if the <code>Data</code> can be deleted.
     * 
     * @param mbr
     *          the <code>Member</code> deleting the data.
     * @param context
     *          the write context.
     * 
     * @return <code>ControllerStatus.OK</code> if the <code>Data</code> can be
     *         deleted, a failing status otherwise.
     */
    @Override
    public ControllerStatus checkDelete(Member mbr, Map context) {
        ControllerStatus status = super.checkDelete(mbr, context);
        if (status.hasFailed()) {
            return status;
        }

        // Only a Boolean true under "isDeleteForced" forces deletion. Forcing skips the group and
        // publication checks but never the default-workspace check.
        boolean forceDelete = false;
        if (context != null) {
            Boolean force = (Boolean) context.get("isDeleteForced");
            if (force != null) {
              forceDelete = force;
            }
        }

        // Si c'est ws default
        if (channel.getDefaultWorkspace() != null && channel.getDefaultWorkspace().getId().equals(this.id)) {
            status = new ControllerStatus(CTRL_TOPIC_INTERNAL);
            status.setProp("msg.workspace-editor.def-workspace", id);
            return status;
        }

        // Si le ws contient des groupes
        if (Util.notEmpty(groupSet) && !forceDelete) {
            status = new ControllerStatus(CTRL_TOPIC_REF);
            status.setProp("msg.workspace-editor.delete.group-not-empty", title, groupSet.size());
            return status;
        }

        // Si le ws contient des pubs
        if (!forceDelete && (Util.notEmpty(pubSet) || HibernateUtil.queryCount(Publication.class, "workspaceId", id) > 0)) {
            // Publications are counted both in the in-memory pubSet and as database rows holding
            // this workspaceId.
            status = new ControllerStatus(CTRL_TOPIC_REF);
            status.setProp("msg.workspace-editor.delete.pubset-not-empty", title, id);
            return status;
        }

        return ControllerStatus.OK;
    }

    /**
     * Deletes the WSTypeEntry and WKRole no longer used, enables the incoming
     * mail types if needed, then updates the workspace.
     * 
     * @param mbr
     *          the <code>Member</code> updating the workspace.
     */
    @Override
    public void performUpdate(Member mbr, Map context) {
      // The stored instance is the version before this update. Every cleanup below runs before
      // super.performUpdate stores the new version.
      Workspace oldWorkspace = channel.getWorkspace(id);
      Object updVal = null;
      
      // Delete old related WSTypeEntry ()
      Map<Class<?>, Object> oldMap = oldWorkspace.getTypeMap();
      for(Map.Entry<Class<?>,Object> entry : oldMap.entrySet()) {
        if( !(entry.getValue() instanceof WSTypeEntry) ) {
          continue;
        }
        updVal = getTypeMap().get(entry.getKey());
        // An old WSTypeEntry no longer present under its key (compared by identity) is deleted.
        // Its workspace is unset first, as in performDelete, to avoid a double deletion loop.
        if(updVal != entry.getValue()) {
          WSTypeEntry oldTypeEntry = (WSTypeEntry) entry.getValue();
          oldTypeEntry.workspace = null;
          oldTypeEntry.performDelete(mbr,context);
        }
      }
      
      // Process simple incoming mail in the workspace
      if(isIncomingMailEnabled()) {
        Set<Class>classSet = new HashSet<Class>();
        // Incoming mail enables the generated.DBMailMessage and DBFileDocument types when they are
        // missing. If the generated class is not found, the exception comes before DBFileDocument
        // is added, so neither type is enabled.
        try {
          classSet.add(channel.getClass("generated.DBMailMessage"));
          classSet.add(DBFileDocument.class);
          classSet = Collections.unmodifiableSet(classSet);
        } catch(ClassNotFoundException e1) {
          logger.warn(e1,e1);
        }

        String defaultInstanceWF = null;

        for(Class entity : classSet) {
          if(getTypeMap().containsKey(entity)) {
            continue;
          }
          // FileDocument subclasses get the FileDocument default workflow id; other types get ""
          // for the default workflow.
          defaultInstanceWF = FileDocument.class.isAssignableFrom(entity) ? FileDocument.getDefaultWorkflow().getId() : "";
          typeMap.put(entity, defaultInstanceWF);
          if(logger.isDebugEnabled()) {
            logger.debug("Type " + entity.getSimpleName() + " has been enabled in \"" + this + "\" Workspace. " + "(Incoming Mail is enabled)");
          }
        }
        
        // If no local part is defined, use default local part
        if (Util.isEmpty(getIncomingMailLocalPart())) {
            // The suggested local part can be null after too many clashes; the setter then stores
            // "".
            setIncomingMailLocalPart(getIncomingMailDefaultLocalPart());
        }
      }
      
      // Delete unreferenced WKRole
      Set<WKRole> existingRoles = channel.getDataSet(WKRole.class);
      if( Util.notEmpty(existingRoles) ) {
        Set<WKRole> unreferencedRoles = new HashSet<WKRole>();
        for(WKRole role : existingRoles) {
          Workflow usedInWf = role.getWorkflow();
          // Only roles bound to a workflow and belonging to the pre-update workspace are
          // candidates; roles without a workflow are always kept.
          if(usedInWf == null) {
            continue;
          }
          if( !oldWorkspace.equals(role.getWorkspace()) ) {
            continue;
          }
          
          boolean delete = true;
          
          // Look in every type for the WF concerned by the role
          Object typeMapObject = null;
          // A role is kept when the new typeMap references its workflow through a WSTypeEntry or
          // an id String, or when instanceWorkflowIdMap lists that workflow id. Deletion happens
          // after the scan, not while iterating the channel's role set.
          for( Iterator<Object>it = getTypeMap().values().iterator(); it.hasNext() && delete;) {
            typeMapObject = it.next();
            if (typeMapObject == null) {
            	continue;
            } else if(typeMapObject instanceof WSTypeEntry && Util.isSameContent(((WSTypeEntry)typeMapObject).getWorkflowId(), usedInWf.getId())) {
            	delete = false;
            } else if ( typeMapObject instanceof String && role.getWorkflow() != null && ((String)typeMapObject).equals(usedInWf.getId())) {
            	delete = false;
            }
          }

          if (Util.notEmpty(getInstanceWorkflowIdMap())) {
            // Checks if the instance WF map references the workflow
            for (Iterator<Set<String>> it = getInstanceWorkflowIdMap().values().iterator(); it.hasNext()
                    && delete;) {
              Set<String> instanceWFIdSet = it.next();
              if (instanceWFIdSet == null) {
                continue;
              }
              for (String instanceWFId : instanceWFIdSet) {
                if (instanceWFId.equals(usedInWf.getId())) {
                  delete = false;
                  break;
                }
              }
              
              // Break as soon as possible
              if (!delete) {
                break;
              }
            }
          }
          
          if(delete) {
            unreferencedRoles.add(role);
          }
        
        }
        
        for(WKRole role : unreferencedRoles) {
          role.performDelete(mbr);
        }
        
      } 
      
      super.performUpdate(mbr, context);
    }

    /**
     * Delete the <code>Workspace</code>.
     * 
     * @param mbr
     *          the <code>Member</code> deleting the workspace.
     */
    @Override
    public void performDelete(Member mbr, Map context) {
        if (Util.notEmpty(pubSet)) {
            // Publications are deleted in batch mode; those which cannot be deleted
            // are linked to the default workspace
            context.put("isBatchOperation",true);
            context.put(WORKSPACE_DELETION_CONTROLLER_CTXT, true);
            
            // context must be non-null here. The batch and WorkspaceDeletion flags are set before
            // any publication is checked or deleted. The loop runs over a copy because deletions
            // may change pubSet.
            TreeSet<Publication> pubs = new TreeSet<Publication> (pubSet); 
            for (Iterator<Publication> itPub = pubs.iterator(); itPub.hasNext();) {
              Publication currPub = itPub.next();
              // The collaborative-space publication is deleted even when its checkDelete refuses.
              if(currPub.checkDelete(mbr, context).isOK() || COLLABORATIVESPACE_CLASSNAME.equals(currPub.getClass().getName())) {
                currPub.performDelete(mbr,context);
              }
            }
            // Publications still in pubSet after the first pass are those not deleted. Each is
            // moved to the default workspace by updating a clone.
            for (Publication currPub : new TreeSet<Publication>(pubSet)) {
              Publication pub = (Publication) currPub.clone();
              Workspace dftWorkspace = channel.getDefaultWorkspace(); 
              pub.setWorkspace(dftWorkspace);
              pub.performUpdate(mbr, context);
              
              logger.warn(currPub.getTitle()+" will not be deleted but linked to default workspace");
            }
        }

        // Delete the database publications
        deleteDBPublications(mbr, context);

        // Delete related WKRoles
        if (roleMap != null) {
            Map.Entry<String, WKRole> entry = null;
            WKRole role = null;
            // Runs over a copy of roleMap, so the loop is unaffected if deleting a role changes
            // the map.
            for (Iterator<Map.Entry<String, WKRole>> itRole = new HashMap<String, WKRole>(roleMap).entrySet().iterator(); itRole.hasNext();) {
                entry = itRole.next();
                role = entry.getValue();
                if(role!=null) {
                    role.performDelete(mbr);
                }
            }
        }
        
        // Delete related WSTypeEntry
        Map<Class<?>, Object> typeMap = getTypeMap();
        Object mapValue = null;
        for(Map.Entry<Class<?>, Object> entry : typeMap.entrySet()) {
          mapValue = entry.getValue();
          if( !(mapValue instanceof WSTypeEntry) ) {
            continue;
          }
          WSTypeEntry typeEntry = (WSTypeEntry)mapValue;
          // Before deleting the object, we set its workspace field to null
          // thus avoiding a double deletion loop
          typeEntry.workspace = null;
          typeEntry.performDelete(mbr, context);
        }

        // Delete related Groups
        Group del = null;
        for (Iterator<Group> itGrp = new TreeSet<Group>(groupSet).iterator(); itGrp.hasNext();) {
            del = itGrp.next();
            if (del == null) {
                continue;
            }
            Set<Member> memberSet = del.getMemberSet();
            if (Util.notEmpty(memberSet)) {
                Iterator<Member> itMbr = new TreeSet<Member>(memberSet).iterator();
                while (itMbr.hasNext()) {
                    Member currMbr = itMbr.next();
                    // Delete this group for each current member (the member is cloned before)
                    Member updateMember = (Member) currMbr.clone();
                    // Each member is updated through a clone with the group removed. The group
                    // itself is deleted only after its members and child groups have been
                    // detached.
                    updateMember.removeGroup(del);
                    updateMember.performUpdate(mbr);
                }
            }
            Iterator<Group> itGrpChild = new TreeSet<Group>(del.getChildrenSet()).iterator();
            Group grpChild;
            while (itGrpChild.hasNext()) {
                grpChild = itGrpChild.next();
                if (grpChild == null) {
                    continue;
                }
                grpChild = (Group) grpChild.getUpdateInstance();
                if (grpChild.getParentSet() != null) {
                    // The parent set is copied so removeParent works on a set owned by the update
                    // instance.
                    grpChild.setParentSet(new HashSet<Group>(grpChild.getParentSet()));
                }
                grpChild.removeParent(del); // Remove the link
                grpChild.performUpdate(mbr);
            }
            del.performDelete(mbr);
        }
        

        // super.performDelete runs last, after dependent publications, roles, type entries and
        // groups are gone.
        super.performDelete(mbr, context);
    }


    private void deleteDBPublications(Member mbr, Map formData) {
      List classSet = channel.getDBPublicationClassList();
      ScrollableResults sc;
      for(Iterator it = classSet.iterator(); it.hasNext(); ) {
        Class dbPubClass = (Class)it.next();
        if(logger.isDebugEnabled()){
          logger.debug("deleteDBPublications: class: " + dbPubClass);
        }
        PublicationCriteria criteria = new PublicationCriteria(dbPubClass);
        criteria.setWorkspace(this);
        criteria.setMember(mbr);
        criteria.setSearchInAttachWS(false);
        int count = 0;
        // Per database publication class, a forward-only cursor with fetch size 100 streams the
        // rows instead of loading them all at once.
        sc = criteria.buildCriteria(false).setFetchSize(100).scroll(ScrollMode.FORWARD_ONLY);
        try {
          while( sc.next() ) {
            Publication pub = (Publication)sc.get(0);
            // Only delete publications of this workspace
            if(pub.getWorkspace() != this) {
              // Identity check: only publications whose workspace is this very instance are
              // deleted.
              continue; 
            }
            // A failure on one publication is logged and scrolling continues. A cursor failure
            // ends that class only; the cursor is closed in finally and the next class is
            // processed.
            try {
              pub.performDelete(mbr);
            } catch (Exception e) {
              logger.warn("deleteDBPublications: an exception occured while deleting pub " + pub + " (id: " + JcmsUtil.getId(pub) + ") count: " + count, e);
            }
            count++;
            if (logger.isDebugEnabled() && (count % 1000) == 0) {
              logger.debug("deleteDBPublications scroll class " + dbPubClass + ": " + count);
            }
          }
        }catch (Exception e) {
          logger.warn("deleteDBPublications: an exception occured while scrolling class " + dbPubClass + " (count: " + count + ")", e);
        } finally {
          try {
            sc.close();
          } catch(Exception e) {
            logger.warn("deleteDBPublications: an exception occurred while closing cursor for class " + dbPubClass + " (count: " + count + ")", e);
          }
        }
      }
    }

    /**
     * Gets the {@link Category} related to the workspace data that are
     * accessible by {@link Member}.
     * 
     * @param mbr
     *          the member used to filter the <code>Category</code>.
     * @return a copy of the authorized {@link Category} set of the workspace for
     *         the member.
     */
    public Set<Category> getCatSet(Member mbr) {
      // A new filtered collection; the workspace's own set is left untouched.
      return (Set<Category>) JcmsUtil.select(getCatSet(), Category.getAuthorizedSelector(mbr), null);
    }

    /**
     * Manages the exportation of the related element <code>"catSet.loggedMember"</code> of a <code>Workspace</code>.
     * 
     * @param baf
     *          the <code>StringBuffer</code> used to export the root element.
     * @param value
     *          the value of the related.
     * @param indent
     *          indentation to write into.
     */
    @Override
    protected void exportXmlRelated(StringBuffer baf, String value, int indent) {
        super.exportXmlRelated(baf, value, indent);
        // value must be non-null. "catSet.loggedMember" exports only the categories the current
        // logged member is authorized to see.
        if (value.equals("catSet.loggedMember")) {
            baf.append(ExportUtil.exportRelated(indent, value, getCatSet(channel.getCurrentLoggedMember())));
        }
    }
    
    public boolean isCollaborativeSpace() {
        return getCollaborativeSpace() != null;
    }
    
    public PortletCollection getCollaborativeSpace() {
        if ( collaborativeSpace != null ) { 
            PortletCollection cachedCs = collaborativeSpace.get();
            if (cachedCs != null) {
                return cachedCs;
            }
        }
        // The class is looked up once and kept when found. If the generated type does not exist,
        // null is returned and the lookup runs again on the next call.
        if (collaborativeSpaceClass == null) {
            collaborativeSpaceClass = channel.getClassOrNull(COLLABORATIVESPACE_CLASSNAME);
            if(collaborativeSpaceClass==null) {
                return null;
            }
        }
        // A WeakReference lets the cached publication be collected; it is created only when a
        // collaborative space is found.
        PortletCollection cs = (PortletCollection) Util.getFirst(getPublicationSet(collaborativeSpaceClass));
        if ( cs != null ) {
            collaborativeSpace = new WeakReference<PortletCollection>(cs);
        }
        return cs;
    }
    
    /**
     * Determines whether the workspace is part of the provided member favorite workspaces.<br>
     * @param loggedMember is the member to test.
     * @return <code>true</code> if the workspace is part of the provided member favorite workspaces, 
     *          <code>false</code> otherwise.
     */
    public boolean isFavorite(Member loggedMember) {
        // A null member has no favorites.
        if( loggedMember == null ) {
            return false;
        }
        return FavoriteWorkspaceManager.getInstance().isFavorite(loggedMember, this);
    }

    public ObjectLongTreeMap getFileSizeMap(boolean reload){
      // null while an analysis is running or has just been started by this call.
      WorkspaceFileSizeResult workspaceFileSizeResult= getFileAnalyzer(reload);
      if(workspaceFileSizeResult != null){
        return workspaceFileSizeResult.getFileSizeMap();
      }
      return null;
    }
    
    /**
     * Holds the last complete analysis, kept across reloads; null until one analysis has ended.
     */
    public synchronized WorkspaceFileSizeResult getPreviousFileAnalyzer() {
      if(logger.isTraceEnabled()) {
        logger.trace("[getFileAnalyzer] Getting previous file analyzer for workspace " + getId());
        logger.trace("[getFileAnalyzer] previousFileAnalyzer " + previousFileAnalyzer);
      }
      return previousFileAnalyzer;
    }
    
    public synchronized WorkspaceFileSizeResult getFileAnalyzer(boolean reload){
      // Results arrive asynchronously. Without reload, a finished result is returned. Otherwise a
      // running analysis (completeness below 100) gives null and no second thread is started. In
      // every other case the current result is dropped, a new thread is started, and null is
      // returned. For example, reload=true while the thread is at 40 gives null and restarts
      // nothing. Callers treat null as "in progress" and can read getPreviousFileAnalyzer
      // meanwhile.
      if(!reload && fileAnalyzer !=null){
        if(logger.isTraceEnabled()) {
          logger.trace("[getFileAnalyzer] Returning file analyzer " + fileAnalyzer + " for workspace " + getId());
        }
        return fileAnalyzer;
      } else if(currentAnalyzerThread!=null) {
        if(currentAnalyzerThread.getCompleteness() == 100) {
          // If the thread is terminated and we have no data, then we need to 
          // relaunch the thread
          if(logger.isDebugEnabled()) {
            logger.debug("Analyze thread has ended but no data are present, so we retry to compute them.");
          }
        } else {
          return null;
        }
      }

      // Only the current result is cleared; previousFileAnalyzer keeps the last complete result
      // while the new run is going.
      fileAnalyzer = null;
      if(logger.isTraceEnabled()) {
        logger.trace("[getFileAnalyzer] Starting of file analyzer thread for workspace " + getId());
      }
      currentAnalyzerThread = QuotaManager.getInstance().executeFileAnalyzerThread(this);
      return null;
    }
    
    public FileAnalyzerThread getCurrentAnalyzerThread() {
      return currentAnalyzerThread;
    }
    
    public synchronized void handleFileAnalyzeEnd(WorkspaceFileSizeResult result) {
      fileAnalyzer = result;
      // Both fields get the new result. The thread reference is cleared so a later
      // getFileAnalyzer(true) can start another run. Quotas are then checked against this result.
      previousFileAnalyzer = result;

      currentAnalyzerThread = null;

      if(logger.isTraceEnabled()) {
        logger.trace("[handleFileAnalyzeEnd] check quotas in progress");
      }
      QuotaManager.getInstance().checkQuotas(this);
    }

    public HashMap<Class<?>, Boolean> getWfByInstanceMap() {
        return wfByInstanceMap;
    }

    public void setWfByInstanceMap(HashMap<Class<?>, Boolean> map) {
        if(map != null && map.entrySet() != null) {
            // cannot use Util.cleanMap since key() is not string
            for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if(entry == null || entry.getKey() == null) {
                    iterator.remove();
                }
            }
        }
        // null keys are removed from the caller's map in place. A null map is stored as is, so
        // getWfByInstanceMap may return null.
        wfByInstanceMap = map;
    }

    public HashMap<Class<?>, Set<String>> getInstanceWorkflowIdMap() {
      // Recreated lazily because setInstanceWorkflowIdMap may store null.
      if(instanceWorkflowIdMap == null) {
       instanceWorkflowIdMap = new HashMap<Class<?>, Set<String>>(); 
      }
      return instanceWorkflowIdMap;
    }

    public void setInstanceWorkflowIdMap(HashMap<Class<?>, Set<String>> map) {
        if(map != null && map.entrySet() != null) {
            // cannot use Util.cleanMap since key() is not string
            for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if(entry == null || entry.getKey() == null) {
                    iterator.remove();
                }
            }
        }
        instanceWorkflowIdMap = map;
    }
    
    
    public HashMap<Class<?>, Set<String>> getInstanceWorkflowGroupMap() {
      if(instanceWorkflowGroupMap == null) {
        instanceWorkflowGroupMap = new HashMap<Class<?>, Set<String>>(); 
       }
      return instanceWorkflowGroupMap;
    }

    public void setInstanceWorkflowGroupMap(HashMap<Class<?>, Set<String>> map) {
        if(map != null && map.entrySet() != null) {
            // cannot use Util.cleanMap since key() is not string
            for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if(entry == null || entry.getKey() == null) {
                    iterator.remove();
                }
            }
        }
        // Unlike the other map setters, null is replaced by an empty map.
        if(map == null){
        	map = new HashMap<Class<?>, Set<String>>();
        }
        instanceWorkflowGroupMap = map;
    }

    /**
     * @return the alertThreshold
     */
    public int getAlertThreshold() {
        // With useDefaultQuota the manager's default is returned on each call and the own field is
        // ignored.
        if(getUseDefaultQuota()){
          return QuotaManager.getInstance().getDefaultAlertThreshold();
        }

        // 0 means unset. It is replaced by the default and stored, so the value stays fixed
        // afterwards: a default of 80 becomes this workspace's 80 even if the default changes
        // later.
        if(alertThreshold == 0){
          alertThreshold = QuotaManager.getInstance().getDefaultAlertThreshold();
        }
        return alertThreshold;
    }

    /**
     * @param alertThreshold the alertThreshold to set
     */
    public void setAlertThreshold(int alertThreshold) {
        this.alertThreshold = alertThreshold;
    }

    /**
     * @return the quota
     */
    public long getQuota() {
        if(getUseDefaultQuota()) {
          return QuotaManager.getInstance().getDefaultQuotaSize();
        }

        // Same rule as the alert threshold: 0 is replaced by the default size and stored.
        if(quota == 0){
          quota = QuotaManager.getInstance().getDefaultQuotaSize();
        }
        return quota;
    }

    /**
     * @param quota the quota to set
     */
    public void setQuota(long quota) {
        this.quota = quota;
    }

    /**
     * @return the lastQuotaNotificationDate
     */
    public long getLastQuotaNotificationDate() {
        return lastQuotaNotificationDate;
    }

    /**
     * @param lastQuotaNotificationDate the lastQuotaNotificationDate to set
     */
    public void setLastQuotaNotificationDate(long lastQuotaNotificationDate) {
        this.lastQuotaNotificationDate = lastQuotaNotificationDate;
    }

    /**
     * @return the quotaAlert
     */
    public QuotaElement getQuotaAlert() {
        return quotaAlert;
    }

    /**
     * @param quotaAlert the quotaAlert to set
     */
    public void setQuotaAlert(QuotaElement quotaAlert) {
        this.quotaAlert = quotaAlert;
    }

    /**
     * @return the useDefaultQuota flag
     */
    public boolean getUseDefaultQuota() {
      return useDefaultQuota;
    }

    /**
     * @param useDefaultQuota the useDefaultQuota flag to set
     */
    public void setUseDefaultQuota(boolean useDefaultQuota) {
      this.useDefaultQuota = useDefaultQuota;
    }

    /**
     * @return the mainPortal
     */
    public PortalInterface getMainPortal() {
      return mainPortal;
    }
    
    /**
     * @param mainPortal the mainPortal to set
     */
    public void setMainPortal(PortalInterface mainPortal) {
      this.mainPortal = mainPortal;
    }
    
    @Override
    public boolean canBeReadBy(Member m, boolean b, RightInfo ri) {
      // RightPolicyManager receives the internal answer and decides the final one.
      boolean canBeReadBy = internalCanBeReadBy(m, b, ri);
      return RightPolicyManager.getInstance().canBeReadBy(canBeReadBy, this, m);
    }
    
    protected boolean internalCanBeReadBy(Member m, boolean b, RightInfo ri) {
       
      // Workspaces that are not collaborative spaces are readable by every member here.
      if(!isCollaborativeSpace()) {
          return true;
      }
      Publication homPortal = (Publication)getHomePortal();
      // A guest who does not belong to the collaborative space is refused; others need read rights
      // on the home portal when there is one.
      if( m != null && m.isGuest() && !m.belongsToWorkspace(this) ) {
        return false;
      }
      if(homPortal != null) {
        return homPortal.canBeReadBy(m, true, ri);
      }
      
      return true;
    }
    
    
    /**
     * This method allows to get the ws other's content (content from an another ws)
     * filtered by member's rights with a parameter limit size.<br>
     *
     * @param member is the member who call perform to get the other's ws workspace content
     * @return the other's ws content filtered by right & size
     */
    public List<Content> getOtherWorkspaceContentList(Member member, int start, int size) {
      // The TreeSet ordered by creation date merges database and in-memory results; entries that
      // compare as 0 are kept once.
      Set<Content> res = new TreeSet<Content>(Publication.getCdateComparator());

      // 1. DB Search
      SimpleExpression criterion = Restrictions.ne("workspaceId", this.getId());
      // Database part: contents attached to this workspace whose own workspaceId is another one,
      // paged by start and size in the query.
      PublicationCriteria pubCriteria = new PublicationCriteria(Content.class);
      pubCriteria.setWorkspace(this);
      pubCriteria.setSearchInAttachWS(true);
      pubCriteria.setMember(member);
      pubCriteria.setFirstResult(start);
      pubCriteria.setMaxResults(size);
      pubCriteria.setCustomCriterion(criterion);
      List<?> list  = pubCriteria.buildCriteria(false).list();
      if(Util.notEmpty(list)) {
          res.addAll((List<Content>)list);
      }

      // 2. LDB Search, excluding the contents of the current ws
      QueryHandler queryHandler = new QueryHandler();
      queryHandler.setSearchInDB(false);
      queryHandler.setWorkspace(this);
      queryHandler.setLoggedMember(member);
      
      // Build the set sorted by creation date, then filter and page it
      Set<Content> ldbSet = queryHandler.getResultSet().getAsSortedSet(getCdateComparator()).stream()
          .filter(Content.class::isInstance).map(Content.class::cast)
          .filter(p -> p.getWorkspace() != this)
          .skip(start).limit(size)
          .collect(Collectors.toSet());

      
      if(Util.notEmpty(ldbSet)) {
          res.addAll(ldbSet);
      }
      
      // Keeps at most start + size merged entries in creation-date order: start 10 with size 5
      // keeps up to 15.
      List<Content> result = new ArrayList<>();
      if(Util.notEmpty(res)) {
          int maxShare = start + size;
          Iterator<Content> iter = res.iterator();
          for (int i = 0; i < maxShare && iter.hasNext(); i++){
              Content sharing = iter.next();
              result.add(sharing);
          }
      }
      return result;
    }
    
    /**
     * This method allows to retrieve all the sharing content.
     * That is to say content of the current ws that are shared with other ws.
     */
    public List<Content> getSharedContentList(Member member, int start, int size) {
        Set<Content> res = new TreeSet<Content>(Publication.getCdateComparator());

        // 1. DB Search
        PublicationCriteria pubCriteria = new PublicationCriteria(Content.class);
        pubCriteria.setWorkspace(this);
        pubCriteria.setSearchInAttachWS(false);
        pubCriteria.setMember(member);
        pubCriteria.setFirstResult(start);
        pubCriteria.setMaxResults(size);
        // Database part: contents of this workspace flagged hasAttachWS, without searching
        // attached workspaces.
        pubCriteria.setCustomCriterion(Restrictions.eq("hasAttachWS", true));
        List<?> list  = pubCriteria.buildCriteria(false).list();
        if(Util.notEmpty(list)) {
            res.addAll((List<Content>)list);
        }

        // 2. LDB Search
        QueryHandler queryHandler = new QueryHandler();
        queryHandler.setSearchInDB(false);
        queryHandler.setWorkspace(this);
        queryHandler.setLoggedMember(member);
        
        // Build the list sorted by creation date, then filter and page it
        List<Content> ldbList = queryHandler.getResultSet().getAsSortedSet(getCdateComparator()).stream()
                   .filter(Content.class::isInstance).map(Content.class::cast)
                   .filter(Content::getHasAttachWS)
                   .filter(c -> c.getWorkspace() == this)
                   .skip(start).limit(size)
                   .collect(Collectors.toList());
        
        if(Util.notEmpty(ldbList)) {
            res.addAll(ldbList);
        }
        
        List<Content> result = new ArrayList<>();
        if(Util.notEmpty(res)) {
            // Same cut as in getOtherWorkspaceContentList: at most start + size merged entries.
            int maxShare = start + size;
            Iterator<Content> iter = res.iterator();
            for (int i = 0; i < maxShare && iter.hasNext(); i++){
                Content sharing = iter.next();
                result.add(sharing);
            }
        }
        return result;
    }
}
