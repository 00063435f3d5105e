package com.daldator.jcms;
import com.daldator.io.IOUtil;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.authentication.events.AuthenticationEventManager;
import com.daldator.jcms.authentication.events.LoginEvent;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.publicationfollower.PublicationFollowerManager;
import com.daldator.jcms.search.LuceneMemberSearchEngine;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.DateDescendingComparator;
import com.daldator.util.ReverseComparator;
import com.daldator.util.Util;

import java.io.File;
import java.text.MessageFormat;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;

public class Member extends Data implements EditableData {
    private static final Logger logger = Logger.getLogger(Member.class);

    // Map of all indexed login
    private static Map<String, Member> mbrLoginMap = Collections.synchronizedMap(new HashMap<String, Member>());

    
    protected String country;

    protected ZoneId zoneId;

    protected String info = "";
    protected String photo; // filename of picture associated to this member

    // In-memory reference to the member's assistant (if any).
    // For DB members only the id of the assistant is kept, in assistantDBID.
    protected Member assistant;
    protected String assistantDBID;


    
    protected transient Group[] groups;

    /**
     * Reassign all Publications of this member to a Workspace Administrator
     * (or to the default admin when none is available).
     * 
     * @param respMbr
     *            the member performing the updates
     * @param context
     *            context of deletion
     */
    protected void reassignMemberPubs(Member respMbr, Map context) {
      // Avoid erasing state when handler already perform this task
      if (context != null && Util.notEmpty(context.get("dbmember.convertToMember"))) {
         // When the conversion handler runs this, neither store nor DB publications are
         // reassigned.
         return;
      }
      final Member theMember = this;
      DataSelector reassignSelector = new DataSelector() {

        @Override
        public boolean isSelected(Data data) {
          if (!(data instanceof Content) && !(data instanceof Portlet)) {
            return false;
          }
          
          // Only Content and Portlet data authored by this member are selected.
          if (JcmsUtil.isSameId(data.getAuthor(), theMember)) {
            return true;
          }
          
          return false;
        }
      };
      
      final Member defaultAdmin = channel.getDefaultAdmin();

      // Chooses the new author for a workspace: its first administrator, or the default admin
      Function<Workspace,Member> aheadAdmin = new Function<Workspace,Member>() {

        @Override
        public Member apply(Workspace w) {
          // A null workspace (non-Publication data) falls back to the default admin. So does a
          // workspace whose first administrator is this member being deleted.
          Member newAuthor = w != null ? Util.getFirst(w.getAdministrators()) : null;
          
          // Fallback for workspaces without another administrator, or global Content authored by this Member
          if (newAuthor == null || newAuthor == theMember) {
            newAuthor = defaultAdmin;
          }

          return newAuthor;
        }
      };
      
      // get all JStore & Portlets authored by this Member and apply the reassign
      Set<Data> data = channel.select(channel.getAllDataSet(), reassignSelector, null);
            
      if (logger.isTraceEnabled() && Util.notEmpty(data)) {
        logger.trace(MessageFormat.format("Reassign {0} JStore Publications of Member ''{1}''", Util.getSize(data), JcmsUtil.getId(this)));
      }
            
      for (Data pub : data) {
        // Publications whose extra info flags this as true keep this member as author. A missing
        // value counts as false.
        if (Util.toBoolean(pub.getExtraInfo("DO_NOT_REASSIGN_PUBLICATION"), false)) {
          continue;
        }

        // The update is made on a clone, so the stored instance changes only through
        // performUpdate.
        Data workingCopy = (Data) pub.clone();
        Member eob = aheadAdmin.apply(pub instanceof Publication ? ((Publication) pub).getWorkspace() : null);
        workingCopy.setAuthor(eob);
        workingCopy.performUpdate(respMbr, context);
      }
      
      try {
        // Replace the author of all DBPublications authored by this member (HQL update query)

        final String sql = "update from " + Content.class.getName() + " pub" +
                " set " +
                "  pub." + "authorId" + " = :newAuthorId " +  
                " where " + 
                "  pub." + "authorId" + " = :authorId" +
                " and " + 
                "  pub." + "workspaceId" + " = :wsId";

        // update for each WS since the newAuthor changes depending on the
        // workspace
        Set<Workspace> wss = theMember.getWorkspaceSet();
        // Only the member's own workspaces get their first administrator. For each one, the update
        // matches on both the old author and the workspace.
        for (Workspace w : wss) {
          Member newAuthor = aheadAdmin.apply(w);
          
          Query query = HibernateUtil.getSession().createQuery(sql);
          query.setParameter("authorId", theMember.getId());
          query.setParameter("newAuthorId", newAuthor.getId());
          query.setParameter("wsId", w.getId());

          if (logger.isTraceEnabled()) {
            logger.trace(
                MessageFormat.format("Reassign DBPublications of Member ''{0}'' to ''{1}'' (in ws ''{3}'') using query: {2}", theMember.getId(),
                    JcmsUtil.getId(newAuthor), query.getQueryString(), JcmsUtil.getId(w)));
          }

          query.executeUpdate();
        }
        
        // run a second request for remaining DBPublication attributed to this member
        // Fallback to the channel defaultAdmin
        final String sql2 = "update from " + Content.class.getName() + " pub" +
                " set " +
                "  pub." + "authorId" + " = :newAuthorId " +  
                " where " + 
                "  pub." + "authorId" + " = :authorId";
        
        // This must run after the per-workspace updates. Run first, it would move every DB content
        // to the default admin. Here it catches DB contents in workspaces this member does not
        // belong to, or with no workspace.
        Query query = HibernateUtil.getSession().createQuery(sql2);
        query.setParameter("authorId", theMember.getId());
        query.setParameter("newAuthorId", defaultAdmin.getId());

        if (logger.isTraceEnabled()) {
          logger.trace(
              MessageFormat.format("Reassign remaining DBPublications of Member ''{0}'' to ''{1}'' using query: {2}", theMember.getId(),
                  JcmsUtil.getId(defaultAdmin), query.getQueryString()));
        }

        query.executeUpdate();
      } catch(Exception e) {
        // The HQL failure is logged and not propagated. Store publications reassigned above stay
        // reassigned.
        HibernateUtil.handleTimeoutException(e);
        logger.warn("An exception occured while reassigning publication of member " + getId() + " being deleted ", e);
      }
    }

    /**
     * Delete all user contents (see {@link UserContent}) of the given member.
     * 
     * @param mbrId
     *            The id of the Member to delete
     */
    protected void handleDeleteMemberUserContent(String mbrId) {
        if (channel.getMember(mbrId) == null) {
            return;
        }

        // Many contents are deleted in a separate thread
        if (HibernateUtil.queryCount(UserContent.class, "authorId", mbrId) > 1000) {
            DeleteMemberUGCThread thread = new DeleteMemberUGCThread(mbrId);
            thread.setMbrId(mbrId);
            thread.start();
        } else {
            deleteMemberUserContent(mbrId);
        }
    }

    /**
     * Delete all user contents (see {@link UserContent}) of the given member. (does the real job)
     * 
     * @param mbrId
     *            The id of the Member to delete
     *            
     * @see DeleteMemberUGCThread
     */
    protected static void deleteMemberUserContent(String mbrId) {
        // The member's existence is checked again because this also runs from the background
        // thread.
        Member m = channel.getMember(mbrId);
        if (m == null) {
            return;
        }
        // Store and DB results are merged. The set drops any content found by both.
        Set<UserContent> ucSet = new HashSet<UserContent>();  
        TreeSet<UserContent> memUc = JcmsUtil.select(channel.getDataSet(UserContent.class), Publication.getAuthorSelector(m), null);
        if (Util.notEmpty(memUc)) {
            ucSet.addAll(memUc);
        }

        List<UserContent> byAuthorIdPub = (List<UserContent>) HibernateUtil.query(UserContent.class, "authorId", mbrId);
        if (Util.notEmpty(byAuthorIdPub)) {
            ucSet.addAll(byAuthorIdPub);
        }

        if (Util.isEmpty(ucSet)) {
            return;
        }

        // Search for 'real' top level items
        Set<UserContent> topLvlSet = new HashSet<>();
        // Only the roots of each subtree within the set are deleted directly. If A is the parent
        // of B and both belong to the member, only A is passed to performDelete. A content whose
        // parent belongs to someone else is a root.
        for (UserContent uc : ucSet) {
          if (uc.getTreeParent() == null) {
            topLvlSet.add(uc);
          } else {
            // test if the direct parent of elem is in set or not
            if (!ucSet.contains(uc.getTreeParent())) {
              topLvlSet.add(uc);
            }
          }
        }

        for (UserContent uc : topLvlSet) {
            try {
                // Skip ESN activity and publication follower notification
                Map<String, Object> contextMap = new HashMap<>();
                contextMap.put("jcmsplugin.esn.activity.skip", true);
                contextMap.put("publication-follower.notify", false);
                
                // Deletions are performed as the default admin. A failure is logged and the loop
                // moves on to the next content.
                uc.performDelete(channel.getDefaultAdmin(), contextMap);
            } catch (Exception e) {
                logger.warn("Could not delete UserContent '" + uc.getId() + "' of member + " + mbrId, e);
            }
        }
    }
    
    
    /**
     * Removes this member from the delegate member set of all its delegation holders.
     */
    private void removeFromAllDelegation(Member toDelete, Map context) {
        for (Member currentMember : getDelegationHolderSet()) {
          if (Util.isEmpty(currentMember.getDelegateMemberSet())) {
              continue;
          }
          
          Member alteredMember = (Member) currentMember.getUpdateInstance();
          // The delegate set is copied so the stored holder's set is not changed before
          // performUpdate.
          TreeSet<Member> delegateMemberSet = new TreeSet<>(currentMember.getDelegateMemberSet());
          delegateMemberSet.remove(this);
          alteredMember.setDelegateMemberSet(delegateMemberSet);
          
          // The update is performed with the member being deleted as the acting member.
          alteredMember.performUpdate(toDelete);
      }
    }
    

    
    /**
     * Removes this member from the authorized, use and manager sets of every category and from the
     * authorized and update sets of every publication. At most one update is performed per altered
     * data.
     */
    protected void updateRights(Member toDelete, Map context) {
      
        // Category
        Set<Category> allCategorySet = channel.getAllDataSet(Category.class);
        for (Category cat : allCategorySet) {
          
            Category alteredCat = null;
              
            // - authorizedMemberSet
            Set<Member> mbrSet = cat.getAuthorizedMemberSet();
            if (Util.notEmpty(mbrSet) && mbrSet.contains(this)) {
                alteredCat = (Category) cat.getUpdateInstance();
                
                alteredCat.removeAuthorizedMember(this);
                
                if (logger.isTraceEnabled()) {
                    logger.trace(MessageFormat.format("updateRights: remove {0} from authorizedMemberSet of {1}", JcmsUtil.dataToString(this), JcmsUtil.dataToString(
                        cat)));
                }
                
                // Keep the category restricted: the default admin becomes the only authorized member
                if (Util.isEmpty(alteredCat.getAuthorizedMemberSet()) && Util.isEmpty(alteredCat.getAuthorizedGroupSet())) {
                    alteredCat.addAuthorizedMember(channel.getDefaultAdmin());
                    logger.info(MessageFormat.format("Category read right of ''{1}'' reassigned to ''{2}'', as previous ''{0}'' is being deleted and was the only member authorized (no other member or group specified)", JcmsUtil.dataToString(this), JcmsUtil.dataToString(cat), JcmsUtil.dataToString(channel.getDefaultAdmin())));
                }
            }

            // - useMemberSet
            mbrSet = cat.getUseMemberSet();
            if (Util.notEmpty(mbrSet) && mbrSet.contains(this)) {
                if (logger.isTraceEnabled()) {
                    logger.trace(MessageFormat.format("updateRights: remove {0} from useMemberSet of {1}", JcmsUtil.dataToString(this), JcmsUtil.dataToString(cat)));
                }
                
                // The same update instance is reused so a category changed in several sets is
                // updated once.
                if (alteredCat == null) {
                    alteredCat = (Category) cat.getUpdateInstance();
                }
                // copy the set before removing element
                Set<Member> newMbrSet = new HashSet<>(mbrSet);
                newMbrSet.remove(this);
                alteredCat.setUseMemberSet(newMbrSet);
            }
              
            // - managerMemberSet
            mbrSet = cat.getManagerMemberSet();
            if (Util.notEmpty(mbrSet) && mbrSet.contains(this)) {
                          
                if (logger.isTraceEnabled()) {
                    logger.trace(MessageFormat.format("updateRights: remove {0} from managerMemberSet of {1}", JcmsUtil.dataToString(this), JcmsUtil.dataToString(cat)));
                }
                
                if (alteredCat == null) {
                    alteredCat = (Category) cat.getUpdateInstance();
                }
                // copy the set before removing element
                Set<Member> newMbrSet = new HashSet<>(mbrSet);
                newMbrSet.remove(this);
                alteredCat.setManagerMemberSet(newMbrSet);
            }
            
            // perform eventual update of altered category
            if (alteredCat != null) {
                alteredCat.performUpdate(toDelete, context);
            }
        }
        
        // Drop rights on Publications
        for (Publication p : channel.getDataSet(Publication.class)) {
            
            Publication alteredPub = null;
            
            if (Util.notEmpty(p.getAuthorizedMemberSet()) && p.getAuthorizedMemberSet().contains(this)) {
                if (logger.isTraceEnabled()) {
                    logger.trace(MessageFormat.format("updateRights: remove {0} from authorizedMemberSet of {1}", JcmsUtil.dataToString(this), JcmsUtil.dataToString(p)));
                }
                
                alteredPub = (Publication) p.getUpdateInstance(); 
                alteredPub.removeAuthorizedMember(this);
            }
            
            if (Util.notEmpty(p.getUpdateMemberSet()) && p.getUpdateMemberSet().contains(this)) {
                
                if (logger.isTraceEnabled()) {
                    logger.trace(MessageFormat.format("updateRights: remove {0} from updateMemberSet of {1}", JcmsUtil.dataToString(this), JcmsUtil.dataToString(p)));
                }
                
                if (alteredPub == null) {
                    alteredPub = (Publication) p.clone(); 
                }
                
                // The set is copied so the stored publication's set is not changed before
                // performUpdate.
                TreeSet<Member> newUpdateSet = new TreeSet<>(p.getUpdateMemberSet());
                newUpdateSet.remove(this);
                alteredPub.setUpdateMemberSet(newUpdateSet);
            }
            
            if (alteredPub != null) {
                alteredPub.performUpdate(toDelete, context);
            }
        }
    }
    
    
    //--------------------- [Login indexing methods] --------------------------

    // Return the associated member
    // Return null if there is no member associated to the given login 
    public static Member getMemberFromLogin(String login, boolean checkDisabled) {
        if (Util.isEmpty(login)) {
            return null;
        }

        // The login must be normalized exactly as in indexLogin and unindexLogin, or the lookup
        // misses. For example, when logins are not case sensitive, "JDoe" is looked up as "jdoe".
        String lower = Channel.getChannel().isLoginCaseSensitive() ? login : login.toLowerCase();
        String unaccentuate = Channel.getChannel().isLoginAccentSensitive() ? lower : Util.unaccentuate(lower);

        Member member = mbrLoginMap.get(unaccentuate);
        if (member == null) {
            return null;
        }
        if (checkDisabled && member.isDisabled()) {
            return null;
        } else {
            return member;
        }
    }

    // Refresh the login index
    public static void refreshLoginIndex() {
        // Collections.synchronizedMap locks on the map itself, so holding that lock makes clear
        // and rebuild one step. Concurrent lookups wait instead of seeing a half-filled index.
        synchronized (mbrLoginMap) {
            mbrLoginMap.clear();
            // Newest members are indexed first
            Set<Member> sortedDataset = new TreeSet<Member>(new ReverseComparator(Data.getCdateComparator()));
            TreeSet<Member> dataset = Channel.getChannel().getDataSet(Member.class);
            if (dataset != null) {
                sortedDataset.addAll(dataset);
                for (Member member : sortedDataset) {
                    Member.indexLogin(member);
                }
            }
        }
    }

    // Index the given login
    public static void indexLogin(Member member) {

        if (member == null || Util.isEmpty(member.getLogin())) {
            return;
        }
        
        String lower = Channel.getChannel().isLoginCaseSensitive() ? member.getLogin() : member.getLogin().toLowerCase();
        String login = Channel.getChannel().isLoginAccentSensitive() ? lower : Util.unaccentuate(lower);
        
        // A login equal to '*' is never indexed
        if ("*".equals(login)) {
            return;
        }
        
        Member other = mbrLoginMap.get(login);
        // The first member indexed for a login keeps it. Indexing the same instance again just
        // overwrites the entry with itself.
        if (other != null && other != member) {
            logger.info("Do not index login '" + login + "' for member " + member.getId() + " (" + member + ") since this login is already indexed for member " + other.getId() + " (" + other + ")");
            return;
        } else {
            mbrLoginMap.put(login, member);
        }
    }

    // Unindex the given login
    public static void unindexLogin(Member member) {

        if (member == null || Util.isEmpty(member.getLogin())) {
            return;
        }
        String lower = Channel.getChannel().isLoginCaseSensitive() ? member.getLogin() : member.getLogin().toLowerCase();
        String login = Channel.getChannel().isLoginAccentSensitive() ? lower : Util.unaccentuate(lower);
        
        // A login equal to '*' is never indexed
        if ("*".equals(login)) {
            return;
        }
        
        Member other = mbrLoginMap.get(login);
        // The entry is removed only when it belongs to this member, either as the same instance or
        // by the same id, since an update instance is a different object with the same id. When no
        // entry exists, the removal does nothing.
        if (other != null && member != other && (!Util.isSameContent(member.getId(), other.getId()))) {
            logger.info("Do not unindex login '" + login + "' for member " + member.getId() + " (" + member + ") since this login is indexed for member " + (other == null ? "null": other.getId()) + " (" + other + ").");
            return;
        } else {
            mbrLoginMap.remove(login);
        }
    }

    
    // Non persistent Locale reference. Lazy built from language/country. 
    protected transient Locale locale;
    
    /**
     * Returns the locale of the member (extracted from the language and
     * contry).
     */
    public Locale getLocale() {
      // The locale is built once and cached in a transient field. setLocale(null) forces a rebuild
      // from language and country.
      if (locale == null) {
        locale = I18nUtil.getLocale(getLanguage(), getCountry());
      }

      return locale;
    }
    
    /**
     * Sets the locale of the member.
     */
    public void setLocale(Locale locale) {
      this.locale = locale;
    }

    
    public static int MAX_LAST_LOGIN_DATE_HISTORY = -1;

    public ZoneId getZoneId() {
      // Returns null when there is no channel or time zones are disabled.
      if (channel != null && channel.isTimeZoneEnabled()) {
        // Without an explicit zone, an empty country or the channel's own country uses the channel
        // zone. Another country, such as "de", reads property "country.de.default-timezone", which
        // is parsed on every call and not cached.
        if (zoneId == null) {
          String memberCountry = getCountry();
          if (Util.notEmpty(getCountry()) && !memberCountry.equals(channel.getCountry())) {
            String propertyZoneId = channel.getProperty("country." + memberCountry + ".default-timezone", "");
            if (Util.isEmpty(propertyZoneId)) {
              // No timezone set for the country: use the channel timezone
              logger.warn("No time zone ID specified in property 'country." + memberCountry + ".default-timezone'. Property was read to guess timezone from country, for member '" + getFullName() + "', id=" + JcmsUtil.getId(this));
              return channel.getZoneId();
            }
            try {
              return ZoneId.of(propertyZoneId);
            } catch (DateTimeException e) {
              logger.warn("Invalid time zone ID specified in property 'country." + memberCountry + ".default-timezone: " + propertyZoneId + "'. Property was read to guess timezone from country, for member '" + getFullName() + "', id=" + JcmsUtil.getId(this), e);
              // Uses default zonId
              zoneId = ZoneId.systemDefault();
            }
          }
          return channel.getZoneId();
        }
        return zoneId;
      } else {
        return null;
      }
    }

    public void setZoneId(ZoneId zoneId) {
      this.zoneId = zoneId;
    }

    public String buildPhotoFilename(String newExt) {
    	// The name ends with "mbr_" + id + "." + extension: id "j_42" with "jpg" gives
    	// "mbr_j_42.jpg". getMemberFromPhoto reverses this.
    	return JcmsUtil.getNewDirectory(new File(channel.getUploadParentPath()), "upload/photos/") + "mbr_" + id + "." + newExt;
    }

	  public static Member getMemberFromPhoto(String photo) {
	      // Only paths under "upload/photos/" are resolved. The id is read up to the first dot
	      // after "mbr_", so it round-trips only for ids without a dot.
	      if (photo != null && photo.startsWith("upload/photos/")) {
	          String filename = new File(channel.getRealPath(photo)).getName();
	          String memberId = StringUtils.substringBetween(filename, "mbr_", ".");
	          return channel.getMember(memberId);
	      } else {
	          return null;
	      }
	  }

	  // Deletes the thumbnails of the photo, and also the photo with its associated files if asked
	  public void removeAllPhotos(boolean deleteFile) {
	      // Thumbnails are always deleted. The photo file and its associated directory are deleted
	      // only when deleteFile is true.
	      if (Util.isEmpty(photo)) {
	          return;
	      }
	      File file = new File(channel.getRealPath(photo));
	      FileDocument.deleteThumbnails(file);

	      if (deleteFile) {
	          // delete associated directory
	          File thumbDir = AssociatedFilesManager.getInstance().getAssociatedDirectory(file, false);
	          if (thumbDir != null) {
	            IOUtil.deepDelete(thumbDir);
	          }

	          // delete the photo
	          file.delete();
	      }
	  }

    public static final String IGNORE_LOGIN_DATE = "Member.IGNORE_LOGIN_DATE";
    
    /**
     * Return the set of login date. Last date is first in returned set
     */
    public SortedSet<Date> getLastLoginDateSet() {
      // Dates are kept newest first. Two events with the same date collapse into one entry.
      List<LoginEvent> loginEventList = AuthenticationEventManager.getAllLoginEvents(this);
      SortedSet<Date> sortedSet = new TreeSet<>(new DateDescendingComparator());
      for (LoginEvent loginEvent : loginEventList) {
        sortedSet.add(loginEvent.getCdate());
      }
      return sortedSet;
    }

    /**
     * Returns the member last login date of null if not known
     */
    public Date getLastLoginDate() {
      Date lastLoginDate = null;
      LoginEvent lastLoginEvent = AuthenticationEventManager.getLastLoginEvent(this);
      if (lastLoginEvent != null) {
        lastLoginDate = lastLoginEvent.getCdate();
      }
      return lastLoginDate;
    }

    /**
     * Set the member last login date
     */
    public final void setLastLoginDate(Date lastLoginDate) {
        try {
            HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
            // A request attribute set to true stops this login from being recorded.
            if (request != null && Util.toBoolean(request.getAttribute(IGNORE_LOGIN_DATE), false)) {
                return;
            }
            // Any exception is logged, never thrown, so a failure here does not fail the login.
            internalSetLastLoginDate(lastLoginDate);
        } catch (Exception e) {
            logger.warn("An exception occured while setting the last login date for " + this, e);
        }
    }

    protected void internalSetLastLoginDate(Date lastLoginDate) {
        // Delete the oldest login events so that the maximum is kept once the new one is created
        int nb_login_date_max = Math.max(1, channel.getIntegerProperty("member.max-last-login-date", 10));
        AuthenticationEventManager.deleteOldestLoginEvents(this, nb_login_date_max - 1);
        // The caller's open transaction is committed here, so its pending work is committed too.
        // The new event then gets a transaction of its own, the session is closed, and a fresh
        // transaction is opened, so the caller still holds an open transaction on return.
        HibernateUtil.commitTransaction();
        
        HibernateUtil.beginTransaction();
        AuthenticationEventManager.createLoginEvent(this, lastLoginDate);
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.beginTransaction();
    }

    @Override
    protected void exportXmlRelated(StringBuffer sb, String prop, int indent) {
        // The parent's related properties are exported first, then the workspace set and manager
        // for their own property names.
        super.exportXmlRelated(sb, prop, indent) ;
        if (prop.equals("workspaceSet")) {
            sb.append(ExportUtil.exportRelated(indent, prop, getWorkspaceSet()));
        }
        if (prop.equals("manager")) {
            sb.append(ExportUtil.exportRelated(indent, prop, getManager()));
        }
    }
    
    public Date getIndexingDate() {
      LuceneMemberSearchEngine memberSearchEngine = channel.getMemberSearchEngine();
      // Returns null when no member search engine is available.
      return memberSearchEngine != null ? memberSearchEngine.getIndexingDate(this) : null;
    }

    public List<Publication> getFollowedPublicationList() {
      PublicationFollowerManager publicationFollowerManager = PublicationFollowerManager.getInstance();
      return publicationFollowerManager.getFollowedPublicationList(this);
    }
    
    public boolean checkAccess(String subpath, Map<String, Object> context) {
        return AccessControlManager.getInstance().checkAccess(this, subpath, context);
    }
    
    public boolean checkAccessIfAclExists(String subpath, Map<String, Object> context) {
        return AccessControlManager.getInstance().checkAccessIfAclExists(this, subpath, context);
    }
    
     /**
      * Checks the ACL of all the groups of the member.
      * 
      * @return true if there is an acl defined for one of the groups of the member
      */
     public boolean hasAcl() {
         Group[] ga = getGroups();
         // Returns true at the first group that has an access control list.
         for (Group g: ga) {
             if (g.getAccessControlList() != null) {
                 return true;
             }
         }
         return false;
    }
    
    /**
     * Return the selector to use to retrieve all
     * {@link Member}s that are member of a {@link Workspace} <strong>or one of
     * the Workspace Child</strong>
     */
    public static DataSelector getBelongsToWorkspaceSelector(Workspace ws) {
        return new BelongsToWorkspaceOrChildSelector(ws);
    }
    
    /**
     * Data Selector that check if a Member Belongs to a Workspace Or One of its
     * Child
     */
    public static class BelongsToWorkspaceOrChildSelector implements DataSelector {

        Workspace workspace;
        
        public BelongsToWorkspaceOrChildSelector(Workspace ws) {
            workspace = ws;
        }
        
        @Override
        public boolean isSelected(Data data) {
            // A null workspace selects no data, and non-Member data is never selected.
            if ((data instanceof Member) && workspace != null) {
                return ((Member) data).belongsToWorkspace(workspace);
            }
            else {
                return false;
            }
        }
    }
    
    /** 
     * Check the ability of the member to request for unlock a StrongLocked Data
     * 
     * @see com.daldator.jcms.StrongLockManager#canRequestUnlock(Data, Member)
     */
    public boolean canRequestUnlock(Data data) {
        return StrongLockManager.getInstance().canRequestUnlock(data, this);
    }
    
    /** 
     * Check the ability of the member to unlock a StrongLocked Data
     * 
     * @see com.daldator.jcms.StrongLockManager#canUnlock(Data, Member)
     */
    public boolean canUnlock(Data data) {
        return StrongLockManager.getInstance().canUnlock(data, this);
    }
    
    /**
     * Check the ability of the user to export member sets for a given workspace or group.
     */
    public boolean canExportMembers(Workspace workspace, Group group) {
        // When a group is given, the group's workspace decides, and the workspace argument is not
        // used.
        Workspace groupWorkspace = group != null ? group.getWorkspace() : null;
        boolean authorized = false;
        
        // Global context
        if (workspace == null && group == null) {
            // With neither workspace nor group, only the global member administration access
            // counts.
            authorized = this.checkAccess("admin/users/member", null);
        }
        
        // Group of Global Context only needs the access of the global Context
        else if (group != null && groupWorkspace == null) {
            authorized = this.checkAccess("admin/users/member", null);
        }
        
        // Group of a Workspace needs the access of the global Context or of the group's Workspace
        else if (group != null && groupWorkspace != null) {
            Map<String, Object> wscontext = AccessControlUtil.getContext(groupWorkspace);
            // Workspace access is checked both with and without the trailing slash.
            authorized = this.checkAccess("admin/users/member", null) 
                      || this.checkAccess("admin-ws/users/member/", wscontext)
                      || this.checkAccess("admin-ws/users/member", wscontext);
        } 
        
        // Workspace context => needs the access of the global Context or of the Workspace
        else if (workspace != null) {
            Map<String, Object> wscontext = AccessControlUtil.getContext(workspace);
            authorized = this.checkAccess("admin/users/member", null) 
                      || this.checkAccess("admin-ws/users/member/", wscontext)
                      || this.checkAccess("admin-ws/users/member", wscontext);
        }
        
        return authorized;
    }
    
    /**
     * Check the ability of the user to export group sets for a given workspace.
     */
    public boolean canExportGroups(Workspace workspace) {
        boolean authorized = false;
        
        // Without a workspace, only global group administration access counts. Otherwise a
        // workspace administrator is also allowed.
        if (workspace == null) {
            authorized = this.checkAccess("admin/users/group", null);
        } else {
            authorized = this.checkAccess("admin/users/group", null) 
                      || workspace.isAdmin(this)
                      || this.checkAccess("admin-ws/users/group", AccessControlUtil.getContext(workspace));
        }
        
        return authorized;
    }
    
    // Return the assistant of this member
    public Member getAssistant() {
      return getAssistant(true);
    }

    public Member getAssistant(boolean reloadFromDisk) {
      // return the non-null in-memory instance if any.
      if (assistant != null) {
        return assistant;
      }
      
      // Load instance from DB id if asked to do so.
      if (reloadFromDisk && Util.notEmpty(assistantDBID)) {
        return channel.getMember(assistantDBID);
      }
      
      return null;
    }
    
    public void setAssistant(Member assistant) {
      // A DB assistant is kept only by id. Any other value, including null, replaces the in-memory
      // reference and clears the id, so setAssistant(null) clears both.
      if (assistant instanceof DBData) {
        setAssistantDBID(assistant.getId());
        this.assistant = null;
      } else {
        this.assistant = assistant;
        this.assistantDBID = null;
      }
    }
    
    public String getAssistantDBID() {
      return assistantDBID;
    }

    public void setAssistantDBID(String assistantDBID) {
      this.assistantDBID = assistantDBID;
      // An empty id leaves any in-memory assistant in place.
      if (Util.notEmpty(this.assistantDBID)) {
        this.assistant = null;
      }
    }
}
