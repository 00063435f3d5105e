package com.daldator.jcms.ldap;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.GroupListener;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.dbmember.DBMemberQueryUtil;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmManager;
import com.daldator.ldap.LDAPConfiguration;
import com.daldator.ldap.LDAPMapper;
import com.daldator.util.DateUtil;
import com.daldator.util.JProperties;
import com.daldator.util.Util;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.ServerSideSortRequestControl;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.ldap.sdk.controls.SortKey;
import com.unboundid.ldap.sdk.controls.VirtualListViewRequestControl;
import com.unboundid.ldap.sdk.controls.VirtualListViewResponseControl;

import custom.LdapAuthenticationHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projections;

/**
 * Manage ALL LdapConfiguration
 *
 */
public class LdapManager {
   
   private static final Logger logger = Logger.getLogger(LdapManager.class);   
   private static final Channel channel = Channel.getChannel();           
   
   /**
    * Prop key to enable the periodic full LDAP synchronization.
    */
   public static final String PERIODIC_SYNC_ENABLED = "ldap.periodic-sync.enabled";
   
   /**
    * Crontab string to schedule periodic full LDAP synchronization.
    */
   public static final String PERIODIC_SYNC_SCHEDULE = "ldap.periodic-sync.schedule";   

   public static final String SYNCHRONIZE_CREATE_DBMEMBER_PROP = "ldap.synchronize.create-dbmbr";
   
      
   LDAPConfiguration defaultLdapConf;
   Map<String, LDAPConfiguration> ldapConfigurationMap = Collections.synchronizedMap(new HashMap<>());
      
   AlarmEntry alarmEntry = null;
   AtomicBoolean importAllInProgress = new AtomicBoolean(false);
      
   /** the managed singleton */
   private static final LdapManager singleton = new LdapManager();

   //------------------------------------------
   //
   // Constructor and Initializer methods
   //
   //------------------------------------------

   /**
    * Return the singleton instance.
    */
   public static final LdapManager getInstance() {
     return singleton;
   }
   
   private LdapManager() {}
   
   public void initLDAP() {
      
      JProperties props = channel.getProperties("ldap");
      defaultLdapConf = new LDAPConfiguration(props);
      // Rebuilt from scratch on each call, so domains removed from the properties disappear.
      ldapConfigurationMap.clear();
      
      for (Map.Entry<String, ?> sub : props.getSubProperties("ldap.server.").entrySet()) {
         String domain = sub.getKey();
         // Only a group of keys (ldap.server.<domain>.*) is a domain; ldap.server.hostname and the
         // other plain keys belong to the default configuration.
         if(!(sub.getValue() instanceof JProperties) || ldapConfigurationMap.containsKey(domain)) {
            continue;
         }
         LDAPConfiguration ldapConf = new LDAPConfiguration(props, domain);
         // Keys are stored lowercase, so lookups in getLDAPConfigurationFromDomain must lowercase
         // the domain too.
         ldapConfigurationMap.put(StringUtils.lowerCase(domain), ldapConf);
      }
      
      
      AlarmManager alarmManager = channel.getAlarmManager("LDAP");
      // Any previous alarm is removed before rescheduling, so calling initLDAP again never leaves
      // two periodic synchronizations running.
      alarmManager.removeAlarm(alarmEntry);

      if (!isLdapEnabled()) {
         return;
      }
      
      boolean periodicSyncEnabled = channel.getBooleanProperty(PERIODIC_SYNC_ENABLED, false);
      String periodicSyncSchedule = channel.getProperty(PERIODIC_SYNC_SCHEDULE, "");
      if (!periodicSyncEnabled || Util.isEmpty(periodicSyncSchedule)) {
         return;
      }
      
      try {
         alarmEntry = new AlarmEntry(periodicSyncSchedule, new TransactionalAlarmListener() {
           @Override
           public void handleTransactionalAlarm(AlarmEntry a) {

             // In a JSync cluster only the main leader runs the periodic synchronization. The
             // other replicas skip it.
             if (Channel.getChannel().isJSyncEnabled() && !Channel.getChannel().isMainLeader()) {
               logger.debug("Skip periodic LDAP synchronization as this replica is not the main leader.");
               return;
             }

             try {
               logger.info("Running periodic LDAP synchronization operation...");
               importAll();
             } finally {
               logger.info("Periodic LDAP synchronization terminated.");
             }
           }
         });
         alarmManager.addAlarm(alarmEntry);
         logger.info("Periodic LDAP synchronization scheduled on " + new Date(alarmEntry.alarmTime));
       } catch (Exception e) {
         logger.info("Could not schedule LDAP synchronization", e);
       }
   }

   //---------------------------------------------
   //
   // High-level methods
   //
   //----------------------------------------------
   
   public LDAPConfiguration getLDAPConfiguration() {
      return defaultLdapConf;
   }
   
   
   public LDAPConfiguration getLDAPConfigurationFromLogin(String login) {

     if (StringUtils.contains(login, '\\')) {
       // domain + user format
       String domain = StringUtils.substringBefore(login, "\\");
       return getLDAPConfigurationFromDomain(domain);
     }

     if (StringUtils.contains(login, '@')) {
       // user + domain format
       String domain = StringUtils.substringAfter(login, "@");
       return getLDAPConfigurationFromDomain(domain);
     }

     return getLDAPConfiguration();
   }
   
   public LDAPConfiguration getLDAPConfigurationFromDomain(String domain) {

     if (Util.notEmpty(domain)) {

       String domainKey = StringUtils.lowerCase(domain);

       // manage LDAP configuration aliases
       String alias = channel.getProperty("ldap.conf-aliases." + domainKey, "");
       if (Util.notEmpty(alias)) {
         domainKey = alias;
       }

       LDAPConfiguration ldapConf = this.ldapConfigurationMap.get(domainKey);
       if (ldapConf != null) {
         // LDAP configuration exists
         return ldapConf;
       }
     }

     // if LDAP configuration doesn't exists or if no domain, use default
     // configuration
     return getLDAPConfiguration();
   }
   
   /**
    * Compute the associated LDAP Configuration of the given dn
    * @param dn : Dn of a user or group
    * @return the LDAP Configuration from the given dn
    */
   public LDAPConfiguration getLDAPConfigurationFromDN(String dn) {
     
     if (Util.notEmpty(dn)) {
       String dnLowCase = StringUtils.lowerCase(dn);
       // Case-insensitive suffix match on the user or group suffix. The first domain configuration
       // that matches wins, and map iteration order is unspecified when suffixes overlap. The
       // default configuration is only the fallback.
       for (LDAPConfiguration ldapConf : this.ldapConfigurationMap.values()) {
         String suffixLowCase = ldapConf.getSuffix().toLowerCase();
         String groupSuffixLowCase = ldapConf.getGroupSuffix().toLowerCase();
         if (dnLowCase.endsWith(suffixLowCase) || dnLowCase.endsWith(groupSuffixLowCase)) {
           // LDAP configuration found for the given dn
           return ldapConf;
         }
       }
     }

     // Not found, return default configuration
     return getLDAPConfiguration();
   }
   
   public List<LDAPConfiguration> getLDAPConfigurations() {
     List<LDAPConfiguration> ldapConfigurations = new ArrayList<>();

     // The default configuration is always first, followed by the domain configurations.
     if (defaultLdapConf != null) {
       ldapConfigurations.add(defaultLdapConf);
     }

     if (ldapConfigurationMap != null) {
       ldapConfigurations.addAll(this.ldapConfigurationMap.values());
     }

     return ldapConfigurations;
   }

   
   

   //------------------------------------------
   //
   // Outlined method
   //
   //------------------------------------------

   /**
    * Performs a full synchronization of all LDAP users.
    * <br>
    * All {@link DBMember} or {@link Member} synchronized during the full synchronization
    * are stored and are not processed in the synchronization of unprocessed members.
    * <br>
    * The behavior of the sync mechanism is based on the following properties:<pre>
    * ldap.synchronize.import-all.sync-unprocessed-dbmbr</pre>
    */
   public void importAll() {
     
     if (!isLdapEnabled()) {
       return;
     }
     
     // The flag is set atomically by this check and is always reset in the outer finally, even
     // when a configuration fails.
     if(!importAllInProgress.compareAndSet(false, true)) {
       logger.info("Full LDAP synchronization already in progress ...");
       return;
     }
     
     try {
       // Commit the caller's transaction before the synchronization opens and commits its own
       // transactions. The finally block reopens one, so the caller always gets an open
       // transaction back.
       HibernateUtil.commitTransaction();

       List<LDAPConfiguration> ldapConfigurations = getLDAPConfigurations();
       // True as soon as one domain configuration exists next to the default one. It makes the
       // unprocessed-member pass skip members of other domains.
       boolean multipleLdapConfiguration = ldapConfigurations.size() > 1;

       for (LDAPConfiguration ldapConf : ldapConfigurations) {

         if (!ldapConf.isEnabled()) {
           continue;
         }

         ImportAllContext iaContext = new ImportAllContext(ldapConf, multipleLdapConfiguration);
         ImportAllStatistics iaStats = new ImportAllStatistics();

         // Create a new transaction for each LDAP configuration
         HibernateUtil.beginTransaction();
         LdapAuthenticationHandler.initSynchronizedGroupsCache();

         logger.info("Starting full LDAP synchronization for " + ldapConf.getHostname());

         try {
           // Initialize search mapper
           iaContext.searchMapper = new LDAPMapper(ldapConf);
           if (!iaContext.searchMapper.isConnected()) {
             logger.warn("Could not connect to " + (ldapConf.isSSL() ? "ldaps://" : "ldap://")
                 + ldapConf.getHostname() + ":" + ldapConf.getPort() + "/ "
                 + "for full LDAP synchronization"
                 + (iaContext.searchMapper.getLastException() == null ? "" : " : " + iaContext.searchMapper.getLastException().getMessage()));
             // This continue still runs the inner finally, so the transaction is committed, the
             // search connection is closed and the groups cache is cleared before the next
             // configuration.
             continue;
           }

           // Initialize sync mapper
           iaContext.syncMapper = new LDAPMapper(ldapConf);
           if (!iaContext.syncMapper.isConnected()) {
             logger.warn("Could not connect to " + (ldapConf.isSSL() ? "ldaps://" : "ldap://")
                 + ldapConf.getHostname() + ":" + ldapConf.getPort() + "/ "
                 + "for full LDAP synchronization"
                 + (iaContext.syncMapper.getLastException() == null ? "" : " : " + iaContext.syncMapper.getLastException().getMessage()));
             continue;
           }

           iaStats.ldapUserCounter = 0;

           // Do the job
           searchAllAndSync(iaContext, iaStats);

           long unprocessedStart = System.currentTimeMillis();
           syncUnprocessedJStoreMember(iaContext, iaStats);
           // Members that this run synchronized are excluded here. What remains is every LDAP
           // account the full search did not return, checked one by one.
           if (channel.getBooleanProperty("ldap.synchronize.import-all.sync-unprocessed-dbmbr", true)) {
             syncUnprocessedDBMember(iaContext, iaStats);
           }
           long unprocessedEnd = System.currentTimeMillis();

           if (logger.isTraceEnabled()) {
             logger.trace("Processing disabled member took " + DateUtil.formatDuration(unprocessedEnd - unprocessedStart));
           }

           // Output logs
           iaStats.logStatistics(ldapConf);
           
         } catch (LDAPException ldape) {
           logger.error("An error occured while performing Full LDAP synchronization of "
                 + (ldapConf.isSSL() ? "ldaps://" : "ldap://") + ldapConf.getHostname() + ":" + ldapConf.getPort() + "/ ", ldape);
         } finally {
           HibernateUtil.commitTransaction();
           HibernateUtil.closeSession();
           // Close the connection to the LDAP if needed
           if (iaContext.searchMapper != null) {
             iaContext.searchMapper.disconnect();
           }

           if (iaContext.syncMapper != null) {
             iaContext.syncMapper.disconnect();
           }

           LdapAuthenticationHandler.clearSynchronizedGroupsCache();
         }
       } // End foreach
     } finally {
       importAllInProgress.set(false);
       HibernateUtil.beginTransaction();
     }
   }
   
   
   
   //------------------------------------------
   //
   // Inlined methods
   //
   //------------------------------------------
   /**
    * Use an {@link LDAPMapper} to do the full synchronization and a second
    * {@link LDAPMapper} to synchronize found LDAP members.
    * Only the LDAP members are reported in {@link ImportAllStatistics#ldapUserCounter}.
    * <br>
    * All synchronized {@link Member} and {@link DBMember} are stored respectively
    * {@link ImportAllContext#jStoreMemberSynchronizedSet jStoreMemberSynchronizedSet} and
    * {@link ImportAllContext#jcmsdbDBMemberSynchronizedIdSet jcmsdbDBMemberSynchronizedIdSet}.
    *
    * @param iaContext a container for global objects used during the full synchronization
    * @param iaStats a container for the statistics of the full synchronization
    *
    * @throws LDAPException a LDAP exception a retrieved during the full synchronization
    */
   private void searchAllAndSync(ImportAllContext iaContext, ImportAllStatistics iaStats) throws LDAPException {

     String suffix = iaContext.ldapConf.getSuffix();
     // The configured user filter takes the login as its first argument, and "*" turns it into a
     // filter for every user.
     String filter = MessageFormat.format(iaContext.ldapConf.getUserFilter(), "*");
     String[] attrs = LdapAuthenticationHandler.USER_ATTRIBUTES;

     int pageCounter = 0;
     SearchRequest searchRequest = new SearchRequest(suffix, SearchScope.SUB, filter, attrs);

     // SimplePagedResults
     // > Setup
     ASN1OctetString cookie = null;
     // > Context
     boolean moreResultsToReturn = true;
     SimplePagedResultsControl ctrl;

     // VirtualListView
     // > Setup
     ASN1OctetString vlvContext = null;
     // > Context
     int vlvOffset = 1;
     int vlvContentCount = 0;
     VirtualListViewResponseControl vlvCtrl;

     // Pages through every user with the first control the root DSE advertises: the paged-results
     // control, else the virtual list view control, else a single unpaged search. The root DSE is
     // checked again after the search, so both checks must keep the same order.
     search : while (moreResultsToReturn) {

       // > SimplePagedResults
       if (iaContext.searchMapper.getRootDSE().supportsControl("1.2.840.113556.1.4.319")) {
         if (logger.isTraceEnabled()) {
           logger.trace("Use SimplePagedResults control...");
         }
         // -- Initialize request --
         ctrl = new SimplePagedResultsControl(iaContext.ldapConf.getSizeLimit(), cookie);
         searchRequest.setControls(ctrl);
         // -- Initialize request --
       }
       // > VirtualListView
       else if (iaContext.searchMapper.getRootDSE().supportsControl("2.16.840.1.113730.3.4.9")) {
         if (logger.isTraceEnabled()) {
           logger.trace("Use VirtualListView control...");
         }
         // -- Initialize request --
         VirtualListViewRequestControl vlvRequest = new VirtualListViewRequestControl(
               vlvOffset, 0, iaContext.ldapConf.getSizeLimit() - 1, vlvContentCount, vlvContext);
         searchRequest.setControls(vlvRequest);
         // A virtual list view request is sent together with a server-side sort, keyed here on the
         // attribute named by the "ldap.mapping.name" property.
         searchRequest.addControl(new ServerSideSortRequestControl(new SortKey(channel.getProperty("ldap.mapping.name"))));
         // -- Initialize request --
       } else {
         if (logger.isTraceEnabled()) {
           logger.trace("Do not use any pagination control...");
         }
         // No control found
       }
       
       SearchResult searchResult = iaContext.searchMapper.getLDAPConnection().search(searchRequest);
       pageCounter++;

       if (logger.isTraceEnabled()) {
         logger.trace("LDAP Search performed, page " + pageCounter + ", " + searchResult.getEntryCount() + " entries found...");
       }

       // Process Users retrieved
       for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
         // Retrieved DBMember or Member
         Member member = null;

         // Retrieved DateTime
         long dateNow = HibernateUtil.getCurrentDate().getTime();

         // Update or create Member
         member = LdapAuthenticationHandler.updateOrCreateAccount(iaContext.syncMapper, searchResultEntry, null, channel.getDefaultAdmin());

         // Retrieve operation done after member synchronization
         if (member != null) {
           if (member.getCdate() != null && member.getCdate().getTime() >= dateNow) {
             iaStats.createdMemberCount++;
           } else if (member.getMdate() != null && member.getMdate().getTime() >= dateNow) {
             iaStats.updatedMemberCount++;
           } else {
             iaStats.unmodifiedMemberCount++;
           }

           // Store the synchronized member for disabled member processing
           if (member instanceof DBMember) {
             // DB members are tracked by id and JStore members by instance, matching how each kind
             // is looked up later.
             iaContext.jcmsdbDBMemberSynchronizedIdSet.add(member.getId());
           } else {
             iaContext.jStoreMemberSynchronizedSet.add(member);
           }
         }

         // Update statistics
         iaStats.ldapUserCounter++;

         // Avoid saturating hibernate session
         if (iaStats.ldapUserCounter % 100 == 0) {
           // -- Commit
           HibernateUtil.commitTransaction();
           HibernateUtil.closeSession();

           // Create new tx
           HibernateUtil.beginTransaction();
         }
       }
       
       // > SimplePagedResults
       if (iaContext.searchMapper.getRootDSE().supportsControl("1.2.840.113556.1.4.319")) {
         // Update the cookie and find out if there are more results to read.
         ctrl = SimplePagedResultsControl.get(searchResult);
         // A missing response control or an empty "more results" flag ends the paged search.
         // Otherwise the returned cookie resumes the next page, and it is null on the first
         // request.
         if (ctrl == null || !ctrl.moreResultsToReturn()) {
           moreResultsToReturn = false;
         } else {
           cookie = ctrl.getCookie();
         }
       }
       // > VirtualListView
       else if (iaContext.searchMapper.getRootDSE().supportsControl("2.16.840.1.113730.3.4.9")) {
         vlvCtrl = VirtualListViewResponseControl.get(searchResult);
         vlvContentCount = vlvCtrl.getContentCount();
         // Advance by one page. For example, with sizeLimit 500 and 1200 entries the offsets are
         // 1, 501 and 1001, and the loop stops once the offset reaches 1501 > 1200.
         vlvOffset = vlvOffset + iaContext.ldapConf.getSizeLimit();
         vlvContext = vlvCtrl.getContextID();
         if (vlvOffset <= vlvContentCount) {
           continue search;
         }
         break search;
       }
       // > No control supported
       else {
         // Without a pagination control only one search is issued, so whatever the server returns
         // in it is all that gets synchronized.
         break;
       }
     }
   }
   
   
   /**
    * Loop over all <tt>JStore members</tt> that have not been synchronized during
    * the full synchronization process. For each found member, its synchronization
    * status is updated.
    * Compute and update {@link ImportAllStatistics#disabledMemberCounter}.
    *
    * @param iaContext a container for global objects used during the full synchronization
    * @param iaStats a container for the statistics of the full synchronization
    */
   private void syncUnprocessedJStoreMember(ImportAllContext iaContext, ImportAllStatistics iaStats) {
     Set<Member> allJStoreMember = channel.getDataSet(Member.class);
     
     // Loop over all members for which LDAP data has not been processed
     for (Member member : Util.subSet(allJStoreMember, iaContext.jStoreMemberSynchronizedSet)) {
       syncUnprocessedMember(iaContext, iaStats, member);
     }
   }


   /**
    * Loop over all <tt>DBMembers</tt> that have not been synchronized during
    * the full synchronization process. For each found member, its synchronization
    * status is updated.
    * Compute and update {@link ImportAllStatistics#disabledMemberCounter}.
    * <br>
    * Use a <tt>forward-only</tt> Hibernate Scroll to perform operation on all members.
    *
    * @param iaContext a container for global objects used during the full synchronization
    * @param iaStats a container for the statistics of the full synchronization
    */
   private void syncUnprocessedDBMember(ImportAllContext iaContext, ImportAllStatistics iaStats) {

     {
       Criterion ldapSyncCriterion = DBMemberQueryUtil.getLdapSynchronizedCriterion(null);
       Criterion enableCriterion = DBMemberQueryUtil.getEnabledCriterion(true);
       Criterion whereCriterion = HibernateUtil.buildAndCriterion(ldapSyncCriterion, enableCriterion);
       
       Criteria criteria = HibernateUtil.getSession().createCriteria(DBMember.class);
       criteria.setCacheable(true);
       criteria.add(whereCriterion);
       criteria.setProjection(Projections.id());        

       // Only ids are read, forward-only and 100 rows at a time, so enabled LDAP-synchronized DB
       // members are never all loaded as entities at once.
       ScrollableResults scroll = criteria.setFetchSize(100).scroll(ScrollMode.FORWARD_ONLY);
       Set<String> notSyncDBMemberIdSet = new HashSet<>();
       try {
         while (scroll.next()) {
           Long id = scroll.getLong(0);
           // Ids are turned into the same string form as Member.getId() so they can be compared with
           // the set filled during the search.
           String dbMemberJCMSId = HibernateUtil.buildJcmsId(DBMember.class, id);
           // process the chunk data
           if (!iaContext.jcmsdbDBMemberSynchronizedIdSet.contains(dbMemberJCMSId)) {
             notSyncDBMemberIdSet.add(dbMemberJCMSId);
           }
         }
       } finally {
         scroll.close();
       }
       
       Set<Set<Long>> jcmsdbDBMemberUpdateBatch = HibernateUtil.getRowIdBatchSet(notSyncDBMemberIdSet, -1);
       for (Set<Long> idBatch : jcmsdbDBMemberUpdateBatch) {
         List<DBMember> dbMemberBatch = HibernateUtil.getDBDataList(DBMember.class, idBatch);
         
         for (DBMember dbMember : dbMemberBatch) {
           syncUnprocessedMember(iaContext, iaStats, dbMember);
         }
         
         // Avoid saturating hibernate session
         // -- Commit transaction
         HibernateUtil.commitTransaction();
         HibernateUtil.closeSession();

         // Create a new tx
         HibernateUtil.beginTransaction();
       }
     }
   }


   /**
    * Process a given unprocessed <tt>JCMS Member</tt> and perform appropriate action
    * depending of its LDAP status.
    *
    * @param iaContext a container for global objects used during the full synchronization
    * @param iaStats a container for the statistics of the full synchronization
    * @param member the candidate member to be synchronized with LDAP
    */
   private void syncUnprocessedMember(ImportAllContext iaContext, ImportAllStatistics iaStats, Member member) {
     
     // Accounts not managed by LDAP, accounts with LDAP sync turned off and accounts that are
     // already disabled are all left untouched.
     if(member == null || !member.isLdapAccount()) {
       return;
     }
     
     if (!member.getLdapSync()) {
       // ldap synchronization explicitly disabled for this member
       return;
     }
     
     if (member.isDisabled()) {
       // the account is already disabled
       return;
     }
     
     // Identity comparison is enough because getLDAPConfigurationFromLogin returns the same
     // default or map instances that importAll iterates over.
     if (iaContext.multipleLdapConfiguration && iaContext.ldapConf != getLDAPConfigurationFromLogin(member.getLogin())) {
       // Not the same domain
       return;
     }

     // The login "*" is never synchronized.
     if("*".equals(member.getLogin())) {
       // special Daldator user
       return;
     }

     // Member is enabled, but was not found during the full search
     // => synchronize it from its login
     boolean beforeSyncIsDisabled = member.isDisabled();
     Member afterSyncMember = LdapAuthenticationHandler.synchronizeAccount(iaContext.syncMapper,
           member.getLogin(), null, channel.getDefaultAdmin(), false, true);

     // A null result means the login could not be synchronized from LDAP and the member is counted
     // as disabled. A non-null result means the search filter missed a user that still exists in
     // LDAP.
     if (afterSyncMember == null) {
       // user was not found in LDAP
       if(!beforeSyncIsDisabled) {
         iaStats.disabledMemberCounter++;
       }
     } else {
       // user was synchronized, increment counters
       iaStats.ldapUserCounter++;

       if (logger.isTraceEnabled()) {
         logger.trace("Unexpected behavior detected ! Member '" + member.getLogin() + "' was not found during full LDAP search,"
             + " but was synchronized with LDAP afterward from its JCMS Member login."
             + " Check your search filter or contact Daldator support.");
       }
     }
   }
   
   
   //------------------------------------------
   //
   // Helper methods
   //
   //------------------------------------------
   
   /**
    * Return true if a {@link #importAll() full synchronization} is in progress.
    *
    * @return <tt>true</tt> if a full synchronization is in progress.
    */
   public boolean isImportAllInProgress() {
     return importAllInProgress.get();
   }
   
   /**
    * <tt>true</tt> if LDAP is enabled in jcms.
    * Alias to {@link LDAPConfiguration#isEnabled()}
    *
    * @return <tt>true</tt> if LDAP is enabled in jcms.
    * @see LDAPConfiguration#isEnabled()
    */
   public boolean isLdapEnabled() {
     // Requires initLDAP to have run, since defaultLdapConf is only set there.
     return defaultLdapConf.isEnabled();
   }

   
   /**
    * 
    * @param groupDN : a Group Distinguished Name
    * @return the Group for the given groupDN <br>
    * See {@link GroupListener#getGroupFromDN(String)}
    */
   public Group getGroupFromDN(String groupDN) {
     return GroupListener.getGroupFromDN(groupDN);
   }
   
   /**
    * 
    * @return <tt>true</tt> if the property
    * <code>ldap.synchronize.create-dbmbr</code> is set to true<br>
    */
   public boolean createDBMember() {
   return channel.getBooleanProperty(SYNCHRONIZE_CREATE_DBMEMBER_PROP, false);
   }
   //------------------------------------------
   //
   // Inner classes
   //
   //------------------------------------------
   
   /**
    * Container for global objects used during the full synchronization.
    */
   private static class ImportAllContext {
     final LDAPConfiguration ldapConf;
     final boolean multipleLdapConfiguration;
     final Set<Member> jStoreMemberSynchronizedSet = new HashSet<>();
     final Set<String> jcmsdbDBMemberSynchronizedIdSet = new HashSet<>();
     LDAPMapper searchMapper = null;
     LDAPMapper syncMapper = null;

     public ImportAllContext(LDAPConfiguration ldapConf, boolean multipleLdapConfiguration) {
       this.ldapConf = ldapConf;
       this.multipleLdapConfiguration = multipleLdapConfiguration;
     }
   }

   /**
    * Container for the statistics of the full synchronization.
    */
   private static class ImportAllStatistics {
     /**
      * Set when importAll creates the object for one configuration.
      */
     final long startTime = System.currentTimeMillis();
     int ldapUserCounter;
     int createdMemberCount;
     int updatedMemberCount;
     int unmodifiedMemberCount;
     int disabledMemberCounter;
     
     /**
      * The duration is counted from the creation of this statistics object, so it includes the
      * time spent connecting to the server.
      */
     public void logStatistics(LDAPConfiguration ldapConf) {
      
      long endTime = System.currentTimeMillis();
      long duration = endTime - startTime;
      
      StringBuilder logBuilder = new StringBuilder();
      
      logBuilder.append("Full LDAP synchronization of ").append(ldapConf.getHostname()).append(" processed in ").append(DateUtil.formatDuration(duration));
      
      logBuilder.append(" --- ");
      logBuilder.append(ldapUserCounter).append(" LDAP users processed ")
                   .append("(").append(createdMemberCount).append(" Members created, ")
                               .append(updatedMemberCount).append(" Members updated, ")
                               .append(unmodifiedMemberCount).append(" Members unmodified")
                   .append(")");
      
      logBuilder.append(" --- ");
      if(disabledMemberCounter == 0) {
        logBuilder.append("no existing JCMS members were disabled");
      } else if (disabledMemberCounter == 1) {
        logBuilder.append("one existing JCMS member was disabled as it was no longer found in LDAP");
      } else {
        logBuilder.append(disabledMemberCounter).append(" existing JCMS members were disabled as they were no longer found in LDAP");
      }
      
      logBuilder.append(".");
      
      logger.info(logBuilder.toString());
    }
   }
   
}
