package com.daldator.jcms;

import com.daldator.io.ExtensionFilenameFilter;
import com.daldator.io.IOUtil;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.replicamessage.ReplicaMessage;
import com.daldator.jcms.replicamessage.ReplicaMessageListener;
import com.daldator.jcms.replicamessage.ReplicaMessageManager;
import com.daldator.jcms.workspace.WKRole;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmManager;
import com.daldator.jdring.PastDateException;
import com.daldator.util.JProperties;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;

/**
 * The central class for the management of <code>Workflow</code>. It parses,
 * stores and replicates the workflows and manages the workflow alarms.
 * 
 * @version $Revision: 135516 $
 */
public class WorkflowManager implements ReplicaMessageListener, JcmsConstants, WorkflowConstants, DBConstants {

  public static final String               REVISION                   = "$Revision: 135516 $";
  
  /** Default workflow */
  public static Workflow DEFAULT_WORKFLOW;

  private static final Logger            logger                     = Logger.getLogger(WorkflowManager.class);
  
  // field linking a workflow note to its publication
  private static final String            WFNOTE_PUBLICATION_ID_FIELD = "publicationId";

  private static final String            UNPREFIXED_ROLE_PREFIX_PROP = "workflow.unprefixed-role.";

  private static final String            PREVIEW_IN_FO_PROP         = "channel.preview-in-fo";
  
  /**
   * The delete type must keep the change type as its prefix, because processMessage filters on
   * startsWith.
   */
  protected static final String REPLICA_MESSAGE_WORKFLOW        = "core/workflow";         
  protected static final String REPLICA_MESSAGE_WORKFLOW_DELETE = "core/workflow/delete";
  
  // Map of the predefined "special" states
  private Map<String, WFState>    specialStateMap            = new HashMap<String, WFState>();

  // Map of all the workflows 
  private Map<String, Workflow>   workflowMap                = new HashMap<String, Workflow>();
  
  // Map of all the workflows clones used to manage WF modifications 
  // from the administration console (cloned map is done when CUD a WF)
  private Map<String, Workflow>   copyWorkflowMap;
  
  // Flag saying if publications are previewable in the front-office
  private Boolean previewInFO;

  // Reference to the Channel instance
  private Channel                 channel                    = Channel.getChannel();
  
  // Flag saying if the WFManager is updated or not
  private boolean                 isUpdated                  = false;

  // Internal alarm tables
  private Map<String, AlarmEntry> wfReminderMap              = new HashMap<String, AlarmEntry>();
  private Map<String, AlarmEntry> wfExpressMap               = new HashMap<String, AlarmEntry>();

  // Internal alarm listeners
  private WFPublicationListener   wfPublicationListener      = new WFPublicationListener();

  // Alphabetical comparator on workflow labels
  private Comparator<Workflow>    alphabeticalComparator     = new AlphabeticalWorkflowComparator();

  // Cached default workflow for FileDocuments
  private Workflow                defaultFileDocumentWorkflow = null;

  //---------------------------------------------------------------------
  // Singleton
  //---------------------------------------------------------------------
  private static WorkflowManager SINGLETON = new WorkflowManager();

  /**
   * Private constructor: getInstance() returns the only instance.
   */
  private WorkflowManager() {}

  public static WorkflowManager getInstance() {
    return SINGLETON;
  }

  public void initReplicaMessageListener() {
    ReplicaMessageManager.getInstance().addListener(this);
  }

  public Map<String, WFState> getSpecialStateMap() {
    return specialStateMap;
  }

  // Init the predefined (special) states
  private void initSpecialStates() {
    // Parallel arrays: index i pairs a key with its pstatus, e.g. "expired" with 10 and "trashed"
    // with 1884.
    String[] specialStates = new String[] {"scheduled", "published", "expired", "archived", "trashed"};
    int[] specialPstatus = new int[] {-10, 0, 10, 20, 1884};

    for (int i = 0; i < specialStates.length; i++) {
      String keyState = specialStates[i];
      Map labelMap = new HashMap();
      Map descMap  = new HashMap();
      for (String lang : channel.getJcmsLanguageList()) {
        labelMap.put(lang, JcmsUtil.glp(lang, "ui.wf." + keyState + ".label"));
        descMap.put(lang,  JcmsUtil.glp(lang, "ui.wf." + keyState + ".description"));
      }
      specialStateMap.put(keyState, new WFState(specialPstatus[i], labelMap, descMap));
    }
  }

  /**
   * Parse the workflow XML files of the workflows directory and return a Map of Workflow
   * 
   * @throws JDOMException
   * @throws IOException
   */  
  public Map<String, Workflow> parseAllWorkflows() throws JDOMException, IOException {
    File workflowDir = new File(channel.getDataPath("workflows"));
    
    // Ensure files are in the new XML format (instead of the JCMS 3 one) 
    convertFromVersion3();
    
    Map<String, Workflow> newMap = new HashMap<String, Workflow>();
    // Only .xml files are read. An IOException skips that file with a warning, while other
    // exceptions abort the whole parse.
    for (File workflowFile : workflowDir.listFiles(new ExtensionFilenameFilter(".xml"))) {
      try {
        Document document = XmlUtil.getDocument(workflowFile);
        Element root = document.getRootElement();
        Workflow wf = new Workflow(root);
        newMap.put(wf.getId(), wf);
      } 
      catch (IOException e) {
        logger.warn("An exception occured while parsing workflow file " + workflowFile, e);
      }
    }
    Map<String, String> labelMap = new HashMap<String, String>();
    for (String lang : channel.getJcmsLanguageList()) {
      labelMap.put(lang, JcmsUtil.glp(lang, "ui.wf.default.label"));
    } 
    // Add Default workflow
    DEFAULT_WORKFLOW = new Workflow("minimal", 
        "publish",
        labelMap,
        false);
    newMap.put(DEFAULT_WORKFLOW.getId(), DEFAULT_WORKFLOW);
    
    return newMap; 
  }
  
  /**
   * Convert the workflow.xml jcms3 file into multiple xml files for each of the
   * workflows.
   */
  public void convertFromVersion3() throws IOException, JDOMException {
    File workflowFile = new File(channel.getDataPath("workflow.xml"));
    // Runs only while the legacy file exists. The rename at the end makes later calls return here.
    if (!workflowFile.exists()) {
      return;
    }

    File workflowDir = new File(channel.getDataPath("workflows"));
    workflowDir.mkdirs();

    logger.info("Convert old workflow.xml to new workflow structure");

    // Parse old XML file
    Document wfDocument = XmlUtil.getDocument(workflowFile);
    Element  root      = wfDocument.getRootElement();
    List<Element> children  = root.getChildren("workflow");

    String lang = channel.getLanguage();
    for (Element child : children) {
      // Clone the JDOM element for each Workflow, we will modify it
      Element clone      = (Element) child.clone();
      String  idWF       = clone.getAttributeValue("id");
      Document cloneDoc;

      // We don't want to serialize the implicit Default workflow
      if ("minimal".equals(idWF)) {
        continue;
      }

      // Attach the detached clone to its own document
      cloneDoc = new Document(clone);
      
      // add version number
      String wfLabel = clone.getAttributeValue("label");
      clone.removeAttribute("label");
      clone.setAttribute("version", "4.0");

      // add XML Label
      Element labelElt = new Element("label");
      labelElt.setAttribute("lang", lang, Namespace.XML_NAMESPACE);
      labelElt.setText(wfLabel);
      // Index 0 puts the label before all existing children.
      clone.addContent(0, labelElt);

      // add Label & description to each states
      List<Element> states = clone.getChildren("state");
      for (Element state : states) {
        // Label
        String label = state.getAttributeValue("label");
        if (Util.isEmpty(label)) {
          // States without a label attribute are left as they are, description attribute included.
          continue; // do not process special states
        }
        state.removeAttribute("label");
        labelElt = new Element("label");
        labelElt.setAttribute("lang", lang, Namespace.XML_NAMESPACE);
        labelElt.setText(label);
        state.addContent(0, labelElt);

        // Description (optional)
        String description = state.getAttributeValue("description");
        state.removeAttribute("description");
        if (Util.notEmpty(description)) {
          Element descElt = new Element("description");
          descElt.setAttribute("lang", lang, Namespace.XML_NAMESPACE);
          descElt.setText(description);
          // Index 1 places the description right after the label inserted at 0.
          state.addContent(1, descElt);
        }
      }

      // add Label & description to each role
      List<Element> roles = clone.getChildren("role");
      for (Element role : roles) {
        // Label
        String label = role.getAttributeValue("name");
        role.removeAttribute("name");

        Element nameElt = new Element("name");
        nameElt.setAttribute("lang", lang, Namespace.XML_NAMESPACE);
        nameElt.setText(label);
        role.addContent(0, nameElt);

        // Description (optional)
        String description = role.getAttributeValue("description");
        role.removeAttribute("description");
        if (Util.notEmpty(description)) {
          Element descElt = new Element("description");
          descElt.setAttribute("lang", lang, Namespace.XML_NAMESPACE);
          descElt.setText(description);
          // Unlike states, a role description is appended after all other children.
          role.addContent(descElt);
        }
      }

      // Serialize the new JCMS4 XML doc (one XML per WF)
      XmlUtil.write(cloneDoc, new File(workflowDir, idWF + ".xml"));
      logger.info("Convert WF " + idWF);
    }

    logger.info("Rename workflow.xml as workflow.xml.old");
    File bkpWfFile = new File(workflowFile.getParent(), workflowFile.getName() + ".old");
    // Renamed with a ".old" suffix rather than deleted.
    IOUtil.moveFile(workflowFile, bkpWfFile);
  }


  /**
   * Initialize all the WorkFlow alarms
   */
  public void initWorkflowAlarms() {
    if (!channel.isFailSafeMode()) {
      // The transaction is opened only outside fail-safe mode. The finally block commits it even
      // when a non-leader returns early.
      HibernateUtil.beginTransaction();
    }
    try {
      // Only register WF alarms when we are the main leader of the cluster
      if (!channel.isMainLeader()) {
        return;
      }

      // Lets initialize the all the alarms of pending publication.
      logger.info("Init workflow alarms");

      TreeSet<Publication> pubsToPublish = new TreeSet<Publication>();
      TreeSet<Publication> pubsToExpire  = new TreeSet<Publication>();
      TreeSet<Publication> pubsToArchive = new TreeSet<Publication>();

      registerPublicationAlarms(pubsToPublish, pubsToExpire, pubsToArchive);

      // Order matters. A publication that is both expired and past its archive date sits in both
      // sets and ends at 20 because archiving is applied last. Expiry only collects publications
      // already at 0, so one still at -10 is published but not expired in the same pass.
      updatePstatus(pubsToPublish, 0);
      updatePstatus(pubsToExpire,  10);
      updatePstatus(pubsToArchive, 20);

      // Register listener to add or remove alarm
      channel.addStoreListener(wfPublicationListener, Publication.class, true);
      channel.addDBListener(wfPublicationListener, Publication.class);

      WFExpressPublicationListener wfExpressPublicationListener = new WFExpressPublicationListener();
      channel.addStoreListener(wfExpressPublicationListener, Publication.class, true);
      channel.addDBListener(new WFExpressPublicationListener(), Publication.class);
    }
    finally {
      if (!channel.isFailSafeMode()) {
        HibernateUtil.commitTransaction();
      }
    }
  }

  private void updatePstatus(Set<Publication> pubs, int pstatus) {
    Member admin = channel.getDefaultAdmin();
    String wfCommentKey = JcmsUtil.glpd("msg.wf.alarm-wfnote-comment");
    for (Publication currPub : pubs) {
      if (logger.isDebugEnabled()) {
        logger.debug("WF Alarm: updateStatus : " + currPub + " -> pstatus " + pstatus);
      }
      currPub.updatePstatus(admin, pstatus, wfCommentKey);
    }
  }
  
  private void registerPublicationAlarms(Set<Publication> pubsToPublish, Set<Publication> pubsToExpire, Set<Publication> pubsToArchive) {
    Date now = new Date();
    
    registerJStorePublicationAlarms(pubsToPublish, pubsToExpire, pubsToArchive, now);
    registerHibernatePublicationAlarms(pubsToPublish, pubsToExpire, pubsToArchive, now);
    
  }

  private void registerJStorePublicationAlarms(Set<Publication> pubsToPublish, Set<Publication> pubsToExpire,
      Set<Publication> pubsToArchive, Date now) {
    logger.info("Register alarms for JStore publications");
    // Iterates a copy of the data set, so changes to the store during registration do not disturb
    // the loop.
    TreeSet<Publication> pubSet = (TreeSet<Publication>) channel.getDataSet(Publication.class).clone();
    for (Publication currPub : pubSet) {
      try {
        registerPublicationAlarms(currPub, pubsToPublish, pubsToExpire, pubsToArchive, now);
      } catch(Exception e) {
        logger.warn("registerJStorePublicationAlarms: an exception occured while registerting pub " + currPub + " (id: " + JcmsUtil.getId(currPub) + ")");
      }

    }
  }
  
  private void registerHibernatePublicationAlarms(Set<Publication> pubsToPublish, Set<Publication> pubsToExpire,
      Set<Publication> pubsToArchive, Date now) {
    logger.info("Register alarms for Hibernate publications");
    List<Class<? extends Publication>> clsToScroll = channel.getDBPublicationClassList();
    for (Class cls : clsToScroll) {
      if (logger.isDebugEnabled()) {
        logger.debug("registerHibernatePublicationAlarms: class: " + cls);
      }
      
      // Filter publications on 1) (publication and archive date are not null) 2) pstatus 3) WFState could have an EXPRESS of REMINDER 
      Criterion alarmCrit = buildAlarmCriterion(cls);
      Criteria crit = HibernateUtil.getSession().createCriteria(cls).add(alarmCrit);
      
      int count = 0;
      // A forward-only cursor fetching 100 rows at a time avoids loading every publication at
      // once. It is closed in the finally block even if scrolling fails.
      ScrollableResults res = crit.setFetchSize(100).scroll(ScrollMode.FORWARD_ONLY);
      try {
        while(res.next()) {
          Publication pub = (Publication) res.get(0);
          // One failing publication is logged and skipped, so the rest of the class is still
          // processed.
          try {
            registerPublicationAlarms(pub, pubsToPublish, pubsToExpire, pubsToArchive, now);
          } catch(Exception e) {
            logger.warn("registerHibernatePublicationAlarms: an exception occured while registerting pub " + pub + " (id: " + JcmsUtil.getId(pub) + ") count: "+count , e);
          }
          
          count++;
          if (logger.isDebugEnabled() && count % 1000 == 0) {
            logger.debug("registerHibernatePublicationAlarms scroll: " + count);
          }
        }
      } catch (Exception e) {
        logger.warn("registerHibernatePublicationAlarms: an exception occured while scrolling class "+cls+" count: "+count, e);
      } finally {
        try {
          res.close();
        } catch(Exception e) {
          logger.warn("registerHibernatePublicationAlarms: an exception occurred while closing cursor for class "+cls+" count: "+count, e);
        }
      }
    }
  }

  private Criterion buildAlarmCriterion(Class cls) {
    Criterion ret = null;
    
    // This mirrors the in-memory checks in registerPublicationAlarms. It keeps rows that are
    // scheduled with a pdate, published with an edate, have any adate, or sit in a state that has
    // an express or reminder setting.
    Criterion pubDateCriterion = HibernateUtil.buildAndCriterion(Restrictions.isNotNull("pdate"), Restrictions.eq("pstatus", -10));
    Criterion expiDateCriterion = HibernateUtil.buildAndCriterion(Restrictions.isNotNull("edate"), Restrictions.eq("pstatus", 0));
    Criterion archiveDateCriterion = Restrictions.isNotNull("adate");
 
    ret = HibernateUtil.buildOrCriterion(pubDateCriterion, expiDateCriterion);
    ret = HibernateUtil.buildOrCriterion(ret, archiveDateCriterion);
    
    // Each express or reminder pstatus is OR-ed in. With no such states the criterion covers dates
    // only.
    for (Integer pstatus : getWFExpressOrReminderState(cls)){
      ret = HibernateUtil.buildOrCriterion(ret, Restrictions.eq("pstatus", pstatus));
    }
    
    return ret;
  }

  private Set<Integer> getWFExpressOrReminderState(Class cls) {
    Set<Integer> pstatusSet = new HashSet<Integer>();
    
    Set<Workspace> wsAll = channel.getDataSet(Workspace.class);
    for (Workspace ws : wsAll) {

      if (ws == null) {
        continue;
      }
      
      Workflow wf = ws.getWorkflow(cls);
      // The default workflow is skipped, and so are workspaces with no workflow for this class.
      if (wf == null || wf == DEFAULT_WORKFLOW) {
        continue;
      }
      
      for (WFState state : wf.getStateSet()) {
        if (state == null) {
          continue;
        }
        if (state.hasReminder() || state.isExpress() ){
          pstatusSet.add(state.getPstatus()); 
        }
      }
    }
    return pstatusSet;
  }

  private void registerPublicationAlarms(Publication pub, Set<Publication> pubsToPublish, Set<Publication> pubsToExpire, Set<Publication> pubsToArchive, Date now) {
    Date pubDate = pub.getPdate();
    Date expDate = pub.getEdate();
    Date archiveDate = pub.getAdate();
   

    WFState state = pub.getWFState();
    // Express and reminder alarms are set up before the date checks, so they apply even to
    // publications with no pdate, edate or adate.
    if (state != null && state.isExpress() ) {
      addWFExpressAlarm(pub);
    }
    
    if (state != null && state.getReminder() > 0 ) {
      addWFReminderAlarm(pub);
    }

    if (pubDate == null && expDate == null && archiveDate == null) {
      return; // Nothing to do
    }

    if (pubDate != null) {
      // Dates already past are not scheduled. The publication is collected for an immediate
      // update, but only if it is still in the state the transition starts from.
      if (pubDate.before(now)) {
        if (pub.getPstatus() == -10) {
          pubsToPublish.add(pub);
        }
      }
      else {
        // Only future dates get an alarm.
        wfPublicationListener.addAlarm(pub, pubDate, 0, -10, 0);
      }
    }

    if (expDate != null) {
      if (expDate.before(now)) {
        if (pub.getPstatus() == 0) {
          pubsToExpire.add(pub);
        }
      }
      else {
        wfPublicationListener.addAlarm(pub, expDate, Integer.MAX_VALUE, 0, 10);
      }
    }

    if (archiveDate != null) {
      if (archiveDate.before(now)) {
        // Any pstatus of 0 or above is archived. Scheduled (-10) and other negative states are
        // left alone.
        if (pub.getPstatus() >= 0) {
          pubsToArchive.add(pub);
        }
      }
      else {
        wfPublicationListener.addAlarm(pub, archiveDate, Integer.MAX_VALUE, 0, 20);
      }
    }

  }

  //##########################################################################
  //                    WorkFlow retrieval from the static Map 
  //##########################################################################

  /**
   * Return the pre-defined workflow specified by the given String
   * 
   * @param wfId The id of the workflow to return
   */
  public Workflow getWorkflow(String wfId) {
    if (Util.isEmpty(wfId)) {
      return null;
    } 
    return getWorkflowMap().get(wfId);
  }

  /**
   * Return a sorted list of all the pre-defined workflow
   * 
   * @return   All the pre-defined workflows
   */
  public Set<Workflow> getWorkflowSet() {
    // A new sorted set on each call, in Workflow's natural order. Callers may modify it freely.
    return new TreeSet<Workflow>(getWorkflowMap().values());
  }
  
  /**
   * Return all the pre-defined workflow ids
   * 
   * @return   All the pre-defined workflow ids
   */
  public Set<String> getWorkflowIdSet() {
    // Returns the live key set, so removing from it removes from workflowMap.
    return getWorkflowMap().keySet();
  }

  /**
   * Return a sorted list of the active pre-defined workflows compatible with the given class
   * 
   * @param    pubClass the publication class
   * @return   The matching pre-defined workflows
   */
  public Set<Workflow> getWorkflowSet(Class pubClass) {
    if (pubClass == null) {
      return getWorkflowSet();
    }
 
    
    // Filters a copy, so workflowMap itself is untouched.
    Set<Workflow> wfSet = new TreeSet<Workflow>(getWorkflowMap().values());
    // Exclude unactive workflows from creation if needed
    // Exclude workflows which are not declared in the channel policy
    if (Util.notEmpty(wfSet)) {
      for(Iterator<Workflow> it = wfSet.iterator(); it.hasNext(); ) {
        Workflow wf = it.next();
        if (!wf.isActive() || !isCompatibleWorkflow(wf, pubClass)) {
          it.remove();
        }
      }
    }
    
    return wfSet;
  }
  
  public boolean isCompatibleWorkflow(Workflow wf, Class pubClass) {
    return pubClass != null && wf != null && ChannelPolicyManager.getInstance().isCompatibleWorkflow(wf, pubClass);
  }


  /**
   * Return a set of the pre-defined workflow ids
   * 
   * @param pubClass the publication class
   * @return   A Set of the pre-defined workflow ids
   */
  public Set<String> getWorkflowIdSet(Class pubClass) {
    Set<String> idSet = new HashSet<String>();
    Set<Workflow> wfSet = getWorkflowSet(pubClass);
    if (Util.notEmpty(wfSet)) {
      for(Workflow wf : wfSet) {
        idSet.add(wf.getId());
      }
    }
    return idSet;
  }
  

  /**
   * @return the workflowMap
   */
  public Map<String, Workflow> getWorkflowMap() {
    return getWorkflowMap(false);
  }
  
  /**
   * @return the copy of the workflowMap
   */
  public Map<String, Workflow> getCopyWorkflowMap() {
    return getWorkflowMap(true);
  }

  /**
   * The copy is built lazily on first access, cloning every workflow except "minimal". The same
   * copy is returned until saveAllWorkflows or revertAllWorkflows sets it to null.
   */
  public Map<String, Workflow> getWorkflowMap(boolean copy) {
    if (!copy) {
      return workflowMap;
    }

    // Create copyWorkflowMap if necessary
    if (copyWorkflowMap != null) {
      return copyWorkflowMap;
    }
    
    copyWorkflowMap = new HashMap<String, Workflow>();
    Map<String, Workflow> mapToCopy = getWorkflowMap();
    for (Map.Entry<String, Workflow> entry : mapToCopy.entrySet()) {
      String workflowId = entry.getKey();
      if ("minimal".equals(workflowId)) {
        continue; // do not copy implicit Default Workflow
      } 
      
      Workflow wfClone = new Workflow(entry.getValue());
      copyWorkflowMap.put(workflowId, wfClone);
    }

    return copyWorkflowMap;
  }
  
  public void addWorkflow(String workflowId, Workflow wf) {
    getCopyWorkflowMap().put(workflowId, wf);
    // The new flag is what makes writeAllWorkflows write this workflow.
    wf.setNew(true);
  }
  
  public void removeWorkflow(String workflowId) {
    getCopyWorkflowMap().remove(workflowId);
  }
  
  public Workflow getCopyWorkflow(String workflowId) {
    return getCopyWorkflowMap().get(workflowId);
  }
  
  public Workflow getWorkflow(Publication pub) {
    if (pub == null) {
      return null;
    }
   
    return pub.getWorkspace().getWorkflow(pub.getClass());
  }    

  // if copyWorkflowMap has been initialized for updates (CUD multiple WF), then save them
  public void saveAllWorkflows() {
    // No copy means no edit has started, so nothing is written.
    if (copyWorkflowMap == null) {
      return;
    }

    writeAllWorkflows(copyWorkflowMap);
    // Rebuilds workflowMap from the files just written and discards the copy.
    reloadAllWorkflows();
  }
  
  /**
   * A reload also resets the cached FileDocument workflow and visible pstatus. On failure the old
   * map stays and the error is only logged.
   */
  private void reloadAllWorkflows() {
    try {
      workflowMap = parseAllWorkflows();
      copyWorkflowMap = null;
      isUpdated = false;
      defaultFileDocumentWorkflow = null;
      invalidateVisiblePstatus();
    } catch (Exception e) {
      logger.warn("An exception occured while reloading workflows", e);
    }
  }

  public void revertAllWorkflows() {
    copyWorkflowMap = null;
    isUpdated = false;
  }

  // Write all Workflow in XML format on disk. The involved workflows are identified by comparison with the current in-memory version
  private void writeAllWorkflows(Map<String, Workflow> wfMap) {
    File wfDir = new File(channel.getDataPath("workflows"));

    // Delete removed workflow XMLs
    Set<String> deletedWFIdSet = Util.subSet(workflowMap.keySet(), wfMap.keySet());
    deletedWFIdSet.remove("minimal");
    for (String wfId : deletedWFIdSet) {
      deleteWorkflow(wfDir, wfId);
    }

    // Write new or updated workflows
    Set<Workflow> wfToPublishSet = new HashSet<Workflow>();
    for (Map.Entry<String, Workflow> entry : wfMap.entrySet()) {
      String wfId = entry.getKey();
      Workflow wf = entry.getValue();
      if (wf.isNew() || wf.isUpdated()) {
        writeWorkflow(wfDir, wfId, wf);
        deletedWFIdSet.remove(wfId);
        wfToPublishSet.add(wf);
      }
    }
    
    // Cluster messages go out only after every file has been written or deleted.
    for(Workflow wf: wfToPublishSet) {
      sendWFChangeMessage(wf);
    }
    
    for(String wfId: deletedWFIdSet) {
      sendWFDeleteMessage(wfId);
    }
  }
  
  private void writeWorkflow(String wfId, Workflow wf) {
    File wfDir = new File(channel.getDataPath("workflows"));
    writeWorkflow(wfDir, wfId, wf);
  }
  
  private void writeWorkflow(File wfDir, String wfId, Workflow wf) {
    File file = getFile(wfDir, wfId);
    PrintStream ps = null;
    try {
      // The file is written in UTF-8. A write failure is logged, not thrown.
      ps = new PrintStream(new FileOutputStream(file), false, "UTF-8");
      ps.print(wf.toXml());
    } catch (Exception e) {
      logger.warn("An exception occured while writing workflow '" + wfId + "' in file " + file, e);
      return;
    } finally {
      if (ps != null) {
        ps.close();
      }
    }
    
  }

  private void deleteWorkflow(File wfDir, String wfId) {
    // The result of delete is ignored.
    getFile(wfDir, wfId).delete();
  }
  
  private File getFile(File wfDir, String wfId) {
    return new File(wfDir, wfId + ".xml");
  }


  /**
   * Init the pre-defined workflows by parsing the data/workflows directory.
   */
  public void initWorkflow() throws Exception {    
    logger.info("Init the workflows");

    try {
      // Special states are built before parsing. Calling this again overwrites the same five keys.
      initSpecialStates();
      workflowMap = parseAllWorkflows();
      copyWorkflowMap = null;
      isUpdated = false;
      logger.info("Available workflows: " + Util.join(workflowMap.keySet(), ", "));
      defaultFileDocumentWorkflow = null;

      // Generate the workflow.unprefixed-role.* properties
      generateUnprefixedRoleMapping();
    }
    catch (Exception e) {
      logger.warn("An exception occured while initializing workflow");
      // Rethrown after logging, so the caller sees the original exception.
      throw e;
    }    
  }
  
  public Workflow getDefaultWorkflow() {
    return DEFAULT_WORKFLOW;
  }
  
  public boolean isUpdated() {
    if (isUpdated) {
      return true;
    }
    
    // Look if some entry has changed
    if (getCopyWorkflowMap().size() != getWorkflowMap().size() -1) {
      isUpdated = true;
      return isUpdated;
    }
    
    for(Workflow wf: getCopyWorkflowMap().values()) {
      // The copy map never holds "minimal" while workflowMap always does, so with nothing added or
      // removed the copy is exactly one smaller. For example, 4 entries in workflowMap (including
      // "minimal") match 3 in the copy. Any other difference means a workflow was added or
      // removed.
      if (wf.isNew() || wf.isUpdated()) {
        isUpdated = true;
        return isUpdated;
      }
    }
    return isUpdated;
  }
 
  //---------------------------------------------------------------------
  // Role
  //---------------------------------------------------------------------

  protected final Map<String, WFRole> wfRoleMap = new TreeMap<String, WFRole>(); 
  protected void addRole(WFRole role) {
    wfRoleMap.put(role.getId(), role);
  }

  protected void removeRole(WFRole role) {
    wfRoleMap.remove(role.getId());
  }  

  public Set<String> getWFRoleIdSet() {
    return wfRoleMap.keySet();
  }

  public WFRole getWFRole(String roleId) {
    return wfRoleMap.get(roleId);
  }

  public WKRole getWKRole(String roleId) {
    return (WKRole) channel.getData(roleId);
  }

  public Set<WKRole> getWKRoles(WFRole wfRole) {
    Set<WKRole> wkRoleSet = new TreeSet<WKRole>(); 
    for(Iterator<Workspace> it = channel.getDataSet(Workspace.class).iterator(); it.hasNext(); ) {
      Workspace ws = it.next();

      // Get roles that are bound to the workflow role
      WKRole wkRole = ws.getRole(wfRole);
      if (wkRole != null) {
        wkRoleSet.add(wkRole);
      }
    }
    return wkRoleSet;
  }

  //---------------------------------------------------------------------
  //
  //     Workflow information about pstatus (retrieve by Workflow object)
  //
  //---------------------------------------------------------------------

  // ------------------------------------------------------------------------
  // For XML State

  /**
   * Get the label for the state depending on the pstatus of the publication.
   * 
   * @param pub          The publication to get the state
   * @param pstatus  The Integer value of the state.
   * @param lang         The language
   * @return The label of the state (ex: <i>Published</i>,
   *         <i>Under&nbsp;approval</i>) or <code>null</code>.
   */
  public String getWFStateStateLabel(Publication pub, int pstatus, String lang) {
    if (pub == null) {
      return null;
    }
    return getWFStateStateLabel(pub.getWorkflow(), pstatus, lang);
  }

  /**
   * Get the label for the state depending on the pstatus.
   * 
   * @param wf      The workflow to use
   * @param pstatus The Integer value of the state.
   * @param lang    The language
   * @return The label of the state (ex: <i>Published</i>,
   *         <i>Under&nbsp;approval</i>) or <code>null</code> if wf is
   *         <code>null</code>. If the state is not defined in the workflow,
   *         then the returned label is the pstatus itself prefixed with the
   *         String "<code>???</code>".
   */
  public String getWFStateStateLabel(Workflow wf, int pstatus, String lang) {
    if (wf == null) {
      return null;
    }

    WFState state = wf.getState(pstatus);
    if (state == null) {
      return getUnknownWFStateLabel(pstatus);
    }

    return state.getLabel(lang);
  }

  /**
   * Get the labelHtml for the state depending on the pstatus of the publication.
   * 
   * @param pub          The publication to get the state
   * @param pstatus  The Integer value of the state.
   * @param lang         The language
   * @return The labelHtml of the state (ex: <i>Published</i>,
   *         <i>Under&nbsp;approval</i>) or <code>null</code>.
   */
  public String getWFStateStateLabelHtml(Publication pub, int pstatus, String lang) {
    if (pub == null) {
      return null;
    }
    return getWFStateStateLabelHtml(pub.getWorkflow(), pstatus, lang);
  }

  /**
   * Get the labelHtml for the state depending on the pstatus.
   * 
   * @param wf      The workflow to use
   * @param pstatus The Integer value of the state.
   * @param lang    The language
   * @return The labelHtml of the state (ex: <i>Published</i>,
   *         <i>Under&nbsp;approval</i>) or <code>null</code> if wf is
   *         <code>null</code>. If the state is not defined in the workflow,
   *         then the returned labelHtml is the pstatus itself prefixed with the
   *         String "<code>???</code>".
   */
  public String getWFStateStateLabelHtml(Workflow wf, int pstatus, String lang) {
    if (wf == null) {
      return null;
    }

    WFState state = wf.getState(pstatus);
    if (state == null) {
      return getUnknownWFStateLabel(pstatus);
    }

    return state.getLabelHtml(lang);
  }

  /**
   * Get the label of the state if it is unknownw
   *
   * @param pstatus The Integer value of the state.
   * @return The label of the state
   */
  public String getUnknownWFStateLabel(int pstatus) {
    return "??? (" + pstatus + ")";
  } 

  // ------------------------------------------------------------------------
  // For WorkFlow Notes

  public List<WFNote> getWFNoteList(Publication pub) {
    if (pub == null) {
      return null;
    }

    // Newest first. rowId breaks ties between notes with the same cdate.
    return HibernateUtil.query(WFNote.class, WFNOTE_PUBLICATION_ID_FIELD, pub.getId(), "cdate desc, rowId desc");
  }

  public WFNote getLastWFNote(Publication pub) {
    List<WFNote> wfNoteList = getWFNoteList(pub);

    if (Util.isEmpty(wfNoteList)) {
      return null;
    }

    return wfNoteList.get(0);
  }

  public boolean hasAlreadyVoted(Publication pub, Member m) {
    if (pub == null || m == null) {
      return false;
    }

    List<WFNote> noteList = HibernateUtil.query(WFNote.class, WFNOTE_PUBLICATION_ID_FIELD, pub.getId(), "cdate desc");
    
    int currPStatus = pub.getPstatus();
    // Walks notes newest first and stops at the first one made in another state. Only votes cast
    // in the current state count.
    for(WFNote wfNote: noteList) {
      if (wfNote.getPrevPstatus() != currPStatus) {
        // Only look for notes that occured in current state
        break;
      }
      
      // Authors are compared by identity.
      if (wfNote.getAuthor() == m) {
        return true;
      }
    }

    return false;
  }

  public void removeAllWFNotes(Publication pub) {
    HibernateUtil.deleteQuery(WFNote.class, WFNOTE_PUBLICATION_ID_FIELD, pub.getId());
  }

  // Handle state "lifecycle"

  public void addWFReminderAlarm(Publication publication) {
    if (publication == null) {
      return;
    }
    // Only register recall alarms when we are the main leader of the cluster
    if (!channel.isMainLeader()) {
      if (logger.isDebugEnabled()){
        logger.debug("Since I'm not the main leader, do not register WFReminder alarm for pub '" + publication + "'");
      }
      return ;
    }
    
    try {
      // Discard old reminder alarm
      removeWFReminderAlarm(publication);

      WFState state = publication.getWFState();

      WFReminderAlarmListener alarmListener = new WFReminderAlarmListener(publication, state);
      AlarmManager alarmManager = channel.getAlarmManager("JCMS AlarmManager WFReminder");

      // delay is in minute
      AlarmEntry entry = alarmManager.addAlarm(state.getReminder(), true, alarmListener);

      // Store in internal map
      wfReminderMap.put(publication.getId(), entry);

      if (logger.isDebugEnabled()) {
        logger.debug("Add WFReminder alarm for publication '" + publication + "' (" + publication.getId() + "): " + entry.toString());
      }
    }
    catch (PastDateException e) {
    //--> ignore
    }
  }

  public void removeWFReminderAlarm(Publication publication) {
    if (publication == null) {
      return;
    }

    removeWFReminderAlarm(publication.getId());
  }

  public void removeWFReminderAlarm(String pubId) {
    if (pubId == null) {
      return;
    }

    AlarmEntry entry = wfReminderMap.remove(pubId);

    if (entry == null) {
      return;
    }

    // Remove the alarm
    channel.getAlarmManager("JCMS AlarmManager WFReminder").removeAlarm(entry);
  }

  public void addWFExpressAlarm(Publication publication) {
    if (publication == null) {
      return;
    }
    // Only register recall alarms when we are the main leader of the cluster
    if (!channel.isMainLeader()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Since I'm not the main leader, do not register WFExpress alarm for pub '" + publication + "'");
      }
      return ;
    }    
    try {
      // Discard old express alarm
      removeWFExpressAlarm(publication);

      WFState state = publication.getWFState();
      WFExpressAlarmListener alarmListener = new WFExpressAlarmListener(publication, publication.getPstatus(), state.getTargetPstatus());

      // Minutes since the last modification, rounded down. If mdate lies in the future it is
      // clamped to 0. Example: modified 30 minutes ago with a 45-minute duration gives a
      // targetDelay of 15. With a 20-minute duration it gives -10.
      long delay = (System.currentTimeMillis() - publication.getMdate().getTime()) / 60000;
      delay = (delay > 0) ? delay : 0;
      int targetDelay = (int)(state.getDuration() - delay);

      // Has elapsed time expired?
      if (targetDelay < 1) {
        // Fake alarm to propagate pstatus
        alarmListener.handleTransactionalAlarm(null);
        return;
      }

      AlarmManager alarmManager = channel.getAlarmManager("JCMS AlarmManager WFExpress");

      // duration is in minute
      AlarmEntry entry = alarmManager.addAlarm(targetDelay, false, alarmListener);

      // Store in internal map
      wfExpressMap.put(publication.getId(), entry);

      if (logger.isDebugEnabled()) {
        logger.debug("Add WFExpress alarm for publication '" + publication + "' (" + publication.getId() + "): " + entry.toString());
      } 
    }
    catch (PastDateException e) {
      logger.warn("An exception occured while adding WFExpress alarm for pub '" + publication + "' ("
          + publication.getId() + ")", e);
    }



  }

  public void removeWFExpressAlarm(Publication publication) {
    if (publication == null) {
      return;
    }

    removeWFExpressAlarm(publication.getId());
  }

  public void removeWFExpressAlarm(String pubId) {
    if (pubId == null) {
      return;
    }

    AlarmEntry entry = wfExpressMap.remove(pubId);

    if (entry == null) {
      return;
    }

    // Remove the alarm
    channel.getAlarmManager("JCMS AlarmManager WFExpress").removeAlarm(entry);
  }

  //---------------------------------------------------------------------
  // Comparator
  //---------------------------------------------------------------------
  public Comparator<Workflow> getAlphabeticalComparator() {
    return alphabeticalComparator;
  }

  private class AlphabeticalWorkflowComparator implements Comparator<Workflow> {

    public int compare(Workflow wf1, Workflow wf2) {
      // The order depends on the calling user's language.
      String lang = channel.getCurrentUserLang();

      // -- Manage NULL values
      if (wf1 == null) {
        // Null workflows and empty labels sort first. Other labels compare case-insensitively.
        return (wf2 == null ? 0 : -1);
      }
      else if (wf2 == null) {
        return 1;
      }

      String s1 = wf1.getLabel(lang);
      String s2 = wf2.getLabel(lang);

      if (Util.isEmpty(s1)) {
        return (Util.isEmpty(s2) ? 0 : -1);
      }
      else if (Util.isEmpty(s2)) {
        return 1;
      }

      // -- s1 & s2 != null
      return s1.compareToIgnoreCase(s2);
    }
  }

  // Cached filteredPstatus
  protected int[] visiblePstatus;

  /**
   * Cached until invalidateVisiblePstatus is called. It is built from workflowMap, not from the
   * copy being edited.
   */
  public int[] getVisiblePstatus() {
    if (visiblePstatus != null) { // Cached value
      return visiblePstatus;
    }
    
    // Initialize visiblePstatus with all non-system pstatus which are marked as visible

    // The published pstatus is always visible
    Set<Integer> visiblePstatusSet = new HashSet<Integer>();
    // 0 (published) is always included.
    visiblePstatusSet.add(0); 

    for (Workflow wf: workflowMap.values()) {
      for(WFState wfState: wf.getStateSet()) {
        if (wfState.isVisible()) {
          visiblePstatusSet.add(wfState.getPstatus());
        }
      }
    }

    visiblePstatus = new int[visiblePstatusSet.size()];
    int i = 0;
    // The array order follows HashSet iteration, so callers must not rely on it.
    for (int pstatus : visiblePstatusSet) {
      visiblePstatus[i++] = pstatus;
    }

    return visiblePstatus;
  }  

  public void invalidateVisiblePstatus() {
    visiblePstatus = null;
  }

  // ------------------------------------------------------------------------
  // For Pstatus Conversion
  
  public int convertPstatus(Workflow wf, int oldPstatus, int newPstatus, Member admin) {
    if (wf == null) {
      // Without a workflow nothing is converted.
      return 0;
    }
    
    int nb = 0;
    nb += convertPstatusForJStorePublication(wf, oldPstatus, newPstatus, admin);
    nb += convertPstatusForDBPublication(wf, oldPstatus, newPstatus, admin);
    
    return nb;
  }
  
  private int convertPstatusForJStorePublication(Workflow wf,
      int oldPstatus, int newPstatus, Member admin) {
    Publication.PstatusSelector sel = Publication.getPstatusSelector(oldPstatus);
    Set<Publication> pubSet = JcmsUtil.select(channel.getDataSet(Publication.class), sel, null);
    
    int nb = 0;
    for(Publication pub: pubSet) {
      if (convertPstatus(pub, wf, oldPstatus, newPstatus, admin)) {
        nb++;
      }
    }
    
    return nb;
  }
  
  private int convertPstatusForDBPublication(Workflow wf, int oldPstatus, int newPstatus,
      Member admin) {

    List<Class<? extends Publication>> clsToScroll = channel.getDBPublicationClassList();
    
    int nb = 0;
    
    for (Class cls : clsToScroll) {
      if (logger.isDebugEnabled()) {
        logger.debug("convertPstatusForDBPublication: class: " + cls);
      }
      SimpleExpression pstatusCrit = Restrictions.eq("pstatus", oldPstatus);
      int count = 0;
      ScrollableResults res = HibernateUtil.getSession().createCriteria(cls).add(pstatusCrit).setFetchSize(100).scroll(ScrollMode.FORWARD_ONLY);
      try {
        while(res.next()) {
          Publication pub = (Publication) res.get(0);
          try {
            if (convertPstatus(pub, wf, oldPstatus, newPstatus, admin)) {
              count++;
            }
          } catch(Exception e) {
            logger.warn("convertPstatusForDBPublication: an exception occured while converting pub " + pub + " (id: " + JcmsUtil.getId(pub) + ") count: "+count , e);
          }
          
          if (logger.isDebugEnabled() && count % 1000 == 0) {
            logger.debug("convertPstatusForDBPublication scroll: " + count);
          }
        }
      } catch (Exception e) {
        logger.warn("convertPstatusForDBPublication: an exception occured while scrolling class "+cls+" count: "+count, e);
      } finally {
        try {
          res.close();
        } catch(Exception e) {
          logger.warn("convertPstatusForDBPublication: an exception occurred while closing cursor for class "+cls+" count: "+count, e);
        }
      }
      
      nb += count;
    }
    return nb;
    
  }
  
  public boolean convertPstatus(Publication pub, Workflow wf, int oldPstatus, int newPstatus, Member admin) {
    // Only publications of this exact workflow instance are changed. Others return false and are
    // not counted.
    if (pub.getWorkflow() != wf) {
      return false;
    } 
      
    Publication iPub = (Publication) pub.getUpdateInstance();
    iPub.setPstatus(newPstatus);
    iPub.performUpdate(admin);

    List<WFNote> noteList = pub.getWFNoteList();
    if (noteList == null) {
      return true;
    }

    // Notes are remapped on either side of the transition and stored only if one side matched.
    // Example: converting 5 to 7 turns a note 5→0 into 7→0.
    for(WFNote note: noteList) {
      boolean bStore = false;
      WFNote iNote = (WFNote) note.getUpdateInstance();
      if (iNote.getPrevPstatus() == oldPstatus) {
        iNote.setPrevPstatus(newPstatus);
        bStore = true;
      }
      if (iNote.getNewPstatus() == oldPstatus) {
        iNote.setNewPstatus(newPstatus);
        bStore = true;
      }
      if (bStore) {
        iNote.performUpdate(admin);
      }
    }
    
    return true;
  }
  
  // ------------------------------------------------------------------------
  // For roles
 
  private void generateUnprefixedRoleMapping() {
    // Check if roleMapping was already saved
    if (Util.notEmpty(channel.getProperties(UNPREFIXED_ROLE_PREFIX_PROP))) {
      return;
    }

    logger.info("Generate workflow.unprefixed-role. properties");

    // Build roleMap
    JProperties props = new JProperties();
    Map<String, Workflow> roleWFMap = new HashMap<String, Workflow>();
    for (Workflow wf : WorkflowManager.getInstance().getWorkflowSet()) {
      // Only workflows with a version below 5 contribute mappings.
      if (wf.getVersion() < 5) {
        for(WFRole wfRole : wf.getRoleSet()) {
          String roleId = wfRole.getRoleId();
          props.put(UNPREFIXED_ROLE_PREFIX_PROP + roleId, wfRole.getId());
          // With a duplicate role id, the error is logged and the workflow visited last wins,
          // since put overwrites.
          if (roleWFMap.containsKey(roleId)) {
            logger.error("generateJCMS8RoleMapping: duplicate role. Role '" + roleId
                + "' is used both in workflow '" + wf.getId() + "' and in workflow '"
                + roleWFMap.get(roleId).getId() + "'");
          }
          roleWFMap.put(roleId, wf);
        }
      }
    }

    // Save roleMap
    channel.updateAndSaveProperties(props, /* allowRemoval */false);
  }
  
  /**
   * Clean the mapping (ScopeId -> *)
   * Resolve a workflow role prefix given legacy unprefixed role
   * @param props a Map instance with mapping (ScopeId -> *)
   */
  public void cleanUnprefixedRoleMap(Map props) {
    if (props == null) {
      return;
    }

    // Resolve unprefixed role
    for (String scopeId : new HashSet<String>(props.keySet())) {
      // Avoid resolved roleId (containing -)
      if (scopeId.indexOf("-") >= 0) {
        continue;
      }

      String resolvedRoleId = channel.getProperty(UNPREFIXED_ROLE_PREFIX_PROP + scopeId, null);
      if (resolvedRoleId == null) {
        logger.warn("cleanUnprefixedRoleMap: cannot resolve unprefixed role '" + scopeId + "'");
        continue;
      }

      // Moves the value to the resolved key, replacing any value already stored under it.
      props.put(resolvedRoleId, props.remove(scopeId));
    }
  }

  public boolean previewInFO(Publication pub) {
    // Portal elements are never previewed in the front-office.
    if (pub instanceof PortalElement) {
      return false;
    }
    // The property is read once and cached. Later changes to it are not seen.
    if (previewInFO == null) {
      previewInFO = channel.getBooleanProperty(PREVIEW_IN_FO_PROP, true);
    }
    return previewInFO;

  }
  
  /**
   * Return the cached default workflow for FileDocuments
   */
  public Workflow getDefaultFileDocumentWorkflow() {
    // A null result is not cached, so the lookup repeats until "filedocument" exists. A reload
    // resets it.
    if (defaultFileDocumentWorkflow == null) {
      defaultFileDocumentWorkflow = WorkflowManager.getInstance().getWorkflow("filedocument");
    }
    return defaultFileDocumentWorkflow;
  }
  
  // ##################################################################################
  // ### Send notification to cluster when a workflow has been updated
  
  private void sendWFChangeMessage(Workflow wf) {
    ReplicaMessage message = new ReplicaMessage();
    message.setType(REPLICA_MESSAGE_WORKFLOW);
    message.setScope(wf.getId());
    message.setPayload(wf.toXml());
    
    message.send();
  }
  
  private void sendWFDeleteMessage(String wfId) {
    ReplicaMessage message = new ReplicaMessage();
    message.setType(REPLICA_MESSAGE_WORKFLOW_DELETE);
    message.setScope(wfId);
    
    message.send();
  }
  
  public void processMessage(ReplicaMessage message) {
    // Messages that arrive before the channel is available are dropped.
    if (!channel.isAvailable()) {
      return;
    }
    
    String messageType = message.getType();
    // A prefix match accepts both the change and the delete types, since the delete type starts
    // with the change type.
    if (messageType == null || !messageType.startsWith(REPLICA_MESSAGE_WORKFLOW)) {
      return;
    } 
    
    String wfId = message.getScope();
    if (Util.isEmpty(wfId)) {
      logger.warn("Received workflow ID is empty");
      return;
    }
    
    if (REPLICA_MESSAGE_WORKFLOW_DELETE.equals(messageType)) {
      processWFDeleteMessage(wfId);
    } else { // WFChange
      String wfXml = message.getPayload();
      processWFChangeMessage(wfId, wfXml);
    }
    
  }

  private void processWFChangeMessage(String wfId, String wfXml) {
    Workflow wf = parseWorkflowXML(wfXml);
    if (wf == null) {
      logger.warn("Cannot process received workflow " + wfId);
      return;
    }
    
    // The received XML is written to disk first, then all workflows are reloaded from disk.
    writeWorkflow(wfId, wf);
    reloadAllWorkflows();
  }
  
  private void processWFDeleteMessage(String wfId) {
    // The workflow file is deleted from disk, then all workflows are reloaded from disk.
    deleteWorkflow(new File(channel.getDataPath("workflows")), wfId);
    reloadAllWorkflows();
  }
  
  private Workflow parseWorkflowXML(String wfXml) {
    try {
      // An empty payload or unparsable XML yields null, which the caller logs.
      if (Util.isEmpty(wfXml)) {
        return null;
      }
      
      Document doc = XmlUtil.getDocument(wfXml);
      Element root = doc.getRootElement();
      return new Workflow(root);
    } catch(Exception e) {
      logger.warn("An exception occured while parsing the in-memory workflow", e);
      return null;
    }
  }

  public void removeMemberFromAllWKRole(Member m) {
    Set<WKRole> allRoleSet = channel.getDataSet(WKRole.class);
    if (allRoleSet == null) {
      return;
    }
    for(WKRole wkRole: allRoleSet) {
      if (wkRole == null) {
        continue;
      }
      // Only roles where the member is explicitly listed are updated, using the default admin as
      // author.
      if (!wkRole.isExplicitInvolved(null, m, false /*subWorkflow*/)) {
        continue;
      }
  
      WKRole iRole = (WKRole) wkRole.getUpdateInstance();
      iRole.getMemberList().remove(m);
      iRole.performUpdate(channel.getDefaultAdmin());
    }
  }

  public Member getManager(Publication pub) {
    if (pub == null){
      return null;
    }
    
    // Forms use the submitting member, other publications their author. A missing member gives
    // null.
    if (pub instanceof Form) {
      Form f = (Form) pub;
      Member m = f.getSubmitMember();
      return m != null ? m.getManager() : null;
    } else {
      Member m = pub.getAuthor();
      return m != null ? m.getManager() : null;
    }
  }

}
