package com.daldator.jcms.publicationfollower;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Utility Manager for {@link Publication} following.
 * <br/>
 * Provide connected users with the ability to follow publications.
 * A follower receive notification if publication is modified.
 * This mechanism also applies to the children pub.
 * By default, this is disabled, and can be activated in channel.properties by setting:
 * <pre> publicationfollower.pub-following.enabled=true </pre>
 */
public class PublicationFollowerManager implements DBConstants, JPropertiesListener {
    
    /** File revision */
    public static final String REVISION = "$Revision: 133171 $";

    private static final Logger logger = Logger.getLogger(PublicationFollowerManager.class);

    /** {@link PublicationFollower}#publicationId field name */
    public static final String PUBLICATION_ID_FIELD = "publicationId";
    
    /** Property enabling the auto follow option */
    public static final String PUBLICATION_FOLLOWER_AUTO_ENABLED = "publicationfollower.pub-following.enabled"; 
    
    /** PublicationFollowerManager singleton */
    private static final PublicationFollowerManager SINGLETON = new PublicationFollowerManager();

    /** Channel data */
    private Channel channel;
    
    /** The autoFollow option */
    private boolean autoFollowEnabled;
    
    /**
     * PublicationFollowerManager constructor.
     */
    private PublicationFollowerManager() {
        channel = Channel.getChannel();
        // channel must be assigned before init(), which uses it.
        init();
    }
    
    /**
     * Retrieve singleton.
     * 
     * @return singleton instance
     */
    public static PublicationFollowerManager getInstance() {
        return SINGLETON;
    }
    
    private void init() {
        // The controller is registered once, because the singleton is built once. Every
        // Publication write then reaches afterWrite() and the follower notification.
        channel.addDataController(new PublicationFollowerController(), Publication.class);
        initProperties();
        // Re-reads the enabled flag whenever channel properties change.
        channel.addPropertiesListener(this);
    }

    private void initProperties() {
        // Defaults to false when the property is absent.
        autoFollowEnabled = channel.getBooleanProperty(PUBLICATION_FOLLOWER_AUTO_ENABLED, false);
    }

    @Override
    public void propertiesChange(JProperties props) {
        initProperties();
    }

    public boolean isAutoFollowEnabled() {
        return autoFollowEnabled;
    }

    /**
     * Add a follower {@link Publication}.
     * 
     * @param publication
     *            the publication to follow.
     * @param follower
     *            the follower to add.
     */
    public void addFollower(Publication publication, Member follower){
        // Silently ignores null arguments, contacts, members who cannot read the publication and
        // existing follows, so no duplicate row is created.
        if (publication == null || follower == null) {
            return;
        } else if  (follower.isContact()) {
            return;
        } else if (isFollowed(publication, follower)) {
            return;
        } else if (!publication.canBeReadBy(follower)) {
            return;
        } 
        
        PublicationFollower publicationFollower = new PublicationFollower();
        publicationFollower.setPublication(publication);
        // The follower is stored as the author; isFollowed() and removeFollower() query on
        // authorId.
        publicationFollower.setAuthor(follower);
        publicationFollower.performCreate(follower);
    }
    
    /**
     * Remove a follower from {@link Publication}.
     * 
     * @param publication
     *            the publication to unfollow.
     * @param follower
     *            the follower.
     */
    @SuppressWarnings("unchecked")
    public void removeFollower(Publication publication, Member follower) {
        // Both arguments must be non-null. Every matching row is deleted, including any
        // duplicates.
        List<PublicationFollower> followingList = HibernateUtil.query(PublicationFollower.class, new String[] {PUBLICATION_ID_FIELD, "authorId"}, new String[] {publication.getId(), follower.getId()});
        for (PublicationFollower publicationFollower : followingList) {
            publicationFollower.performDelete(follower);
        }
    }
    
    /**
     * Remove all {@link PublicationFollower} of the given publication.
     * 
     * @param publication
     *            the publication.
     */
    public void removeAllFollowers(Publication publication) {
        // inherit=false limits this to rows of this publication; followers of parents are kept.
        List<PublicationFollower> publicationFollowerList = this.getPublicationFollowerList(publication, false);
        for (PublicationFollower publicationFollower : publicationFollowerList) {
            publicationFollower.performDelete(null);
        }
    }
    
    /**
     * Checks if the {@link Publication} is followed by the given {@link Member}
     * 
     * @param publication
     *            the publication to follow.
     * @param follower
     *            the follower.
     */
    public boolean isFollowed(Publication publication, Member follower) {
        if (publication == null || follower == null) {
            return false;
        } 
        return HibernateUtil.queryCount(PublicationFollower.class, new String[] {PUBLICATION_ID_FIELD, "authorId"}, new String[] {publication.getId(), follower.getId()}) > 0;
    }
    
    /**
     * Counts the followers of a publication, optionally including those of its tree parents.
     * 
     * @param publication
     *            the publication.
     */
    public int getPublicationFollowerCount(Publication publication, boolean inherit) {
        // A null publication or one without an id counts 0.
        if (publication == null || Util.isEmpty(publication.getId())) {
            return 0;
        }
        int count = HibernateUtil.queryCount(PublicationFollower.class, PublicationFollowerManager.PUBLICATION_ID_FIELD, publication.getId());
        if (inherit) {
            // add the followers of the tree parents.
            Set<Publication> scannedPub = new HashSet<Publication>();
            Publication p = (Publication)publication.getTreeParent();
            // scannedPub ends the walk when the parent chain loops back to a visited parent. Rows
            // are summed per level, so a member following both the publication and a parent counts
            // twice. For example, 3 rows on the publication and 2 on its parent with one shared
            // member give 5.
            while (p != null && !scannedPub.contains(p)) {
                scannedPub.add(p);
                count += HibernateUtil.queryCount(PublicationFollower.class, PublicationFollowerManager.PUBLICATION_ID_FIELD, p.getId());
                p = (Publication)p.getTreeParent();
            }
        }        
        return count;
    }
    
    /**
     * Get the {@link PublicationFollower} list of a publication, optionally including those of its tree parents.
     * 
     * @param publication
     *            the publication.
     *            
     */
    @SuppressWarnings("unchecked")
    public List<PublicationFollower> getPublicationFollowerList(Publication publication, boolean inherit) {
        if (publication == null || Util.isEmpty(publication.getId())) {
            // This empty list is immutable, so callers must not add to it.
            return Collections.emptyList();
        }
        List<PublicationFollower> followers = HibernateUtil.query(PublicationFollower.class, PublicationFollowerManager.PUBLICATION_ID_FIELD, publication.getId());
        if (inherit) {
            // add the followers of the tree parents.
            Set<Publication> scannedPub = new HashSet<Publication>();
            Publication p = (Publication)publication.getTreeParent();
            while (p != null && !scannedPub.contains(p)) {
                scannedPub.add(p);
                followers.addAll(HibernateUtil.query(PublicationFollower.class, PublicationFollowerManager.PUBLICATION_ID_FIELD, p.getId()));
                p = (Publication)p.getTreeParent();
            }
        }
        return followers;
    }

    /**
     * Get followers list of a {@link Publication}
     * 
     * @param publication
     *            the publication to follow.
     */
    public List<Member> getFollowerList(Publication publication, boolean inherit) {
      List<PublicationFollower> publicationFollowerList = this.getPublicationFollowerList(publication, inherit);
      
      // The set merges members who follow several levels of the tree. The result order is not
      // defined.
      Set<Member> followers = new HashSet<Member>(publicationFollowerList.size());
      
      for (PublicationFollower publicationFollower : publicationFollowerList) {
          Member member = publicationFollower.getAuthor();
          // Rows without an author are skipped.
          if (member == null) {
              continue;
          }
          followers.add(member);
      }
      
      return new ArrayList<Member>(followers);      
    }

    /**
     * Get followed pub list of a {@link Member}
     * 
     * @param follower
     *            the follower.
     */
    @SuppressWarnings("unchecked")
    public List<Publication> getFollowedPublicationList(Member follower) {
        
        // Returns null, not an empty list, for a null follower.
        if (follower == null) {
            return null;
        }
        
        List<PublicationFollower> publicationFollowerList = HibernateUtil.query(PublicationFollower.class, "authorId", follower.getId());
        
        List<Publication> pubList = new ArrayList<Publication>(publicationFollowerList.size());
        for (PublicationFollower publicationFollower : publicationFollowerList) {
            Publication publication = publicationFollower.getPublication();
            // Rows whose publication does not resolve are skipped.
            if (publication == null) {
                continue;
            }
            pubList.add(publication);
        }
        return pubList;
    }

    /**
     * Returns <code>true</code> if the given member can follow the given publication.
     *
     *@param follower the member to check.
     *@param publication the publication of interest.
     *@return <code>true</code> if the given member can follow the given publication
     */
    public boolean canFollow(Member follower, Publication publication) {
        return PublicationFollowerPolicyManager.getInstance().canFollow(follower, publication);
    }

    /**
     * Redirect to {@link #notifyFollowers(Publication, Member, Map, boolean)}
     * using default at true for parent.
     * 
     * @param pub the source {@link Publication} which notify. 
     * @param opAuthor the operation {@link Member}.
     * @param context the context {@link Map}.
     */
    @SuppressWarnings("rawtypes")
    public void notifyFollowers(Publication pub, Member opAuthor, Map context) {
        notifyFollowers(pub, opAuthor, context, true);
    }

    /**
     * Notify all followers {@link Member} of a {@link Publication} of an event. 
     * The followers of the parents of the {@link Publication} may be notified too.
     * 
     * @param pub the source {@link Publication} which notify. 
     * @param opAuthor the operation {@link Member}.
     * @param context the context {@link Map}.
     * @param includeParents whether parents' followers should be included or not
     */
    @SuppressWarnings("rawtypes")
    public void notifyFollowers(final Publication pub, final Member opAuthor, final Map context, boolean includeParents) {
        // Notification is on unless CTXT_NOTIFY is explicitly false. Batch and silent writes are
        // also suppressed, and a null context always notifies.
        if (context != null && !Util.toBoolean(context.get(PublicationFollower.CTXT_NOTIFY), true)) {
            return;
        }
        if (context != null && Util.toBoolean(context.get("isBatchOperation"), false)){
            return;
        }
        if (context != null && Util.toBoolean(context.get("isSilentWrite"), false)) {
            return;
        }
        
        if (opAuthor == null) {
            // No operation author, no notification
            return;
        }
        
        // A global policy veto is checked before any per-recipient check.
        if (!PublicationFollowerPolicyManager.getInstance().sendFollowerNotification(pub, context)) {
            if (logger.isDebugEnabled()) {
                logger.debug("A policy filter stop notification for publication " + pub);
            }
            return;
        }
        
        // Recipients are the followers of pub, plus those of its parents when includeParents
        // survives the policy filters. The author of the change, members who cannot read pub and
        // members refused by policy are excluded.
        new AlertBuilder(Alert.Level.INFO, "publication", "notify-followers", pub, opAuthor) {
            @Override
            public boolean isRecipient(Member recipient) {
                if (JcmsUtil.isSameId(recipient, opAuthor)) {
                    return false;
                }
                if (!pub.canBeReadBy(recipient)) {
                    return false;
                }
                if (!PublicationFollowerPolicyManager.getInstance().sendFollowerNotification(recipient, pub, context)) {
                    return false;
                }
                return true;
            }
        }.sendAlert(getFollowerList(pub, searchParents(includeParents, pub, context)));
    }
    
    /**
     * Notify the followers of the target {@link Publication} of an event on the source {@link Publication},
     * parents' followers being included unless a policy filter decides otherwise.
     * 
     * @param pub the source {@link Publication} which notify. 
     * @param opAuthor the operation {@link Member}.
     * @param context the context {@link Map}.
     * @param targetPublication the publication to use for retrieving publication followers
     */
    @SuppressWarnings("rawtypes")
    public void notifyFollowers(final Publication pub, final Member opAuthor, final Map context, Publication targetPublication) {
        // Unlike the other overload, this one does not check isSilentWrite or a null opAuthor.
        if (context != null && !Util.toBoolean(context.get(PublicationFollower.CTXT_NOTIFY), true)) {
            return;
        }
        if (context != null && Util.toBoolean(context.get("isBatchOperation"), false)){
            return;
        }
        
        if (!PublicationFollowerPolicyManager.getInstance().sendFollowerNotification(pub, context)) {
            if (logger.isDebugEnabled()) {
                logger.debug("A policy filter stop notification for publication " + pub);
            }
            return;
        }
        
        // Read rights and recipient policy are checked against pub, but followers are taken from
        // targetPublication. Parents are included by default, subject to the policy filters.
        new AlertBuilder(Alert.Level.INFO, "publication", "notify-followers", pub, opAuthor) {
            @Override
            public boolean isRecipient(Member recipient) {
                if (JcmsUtil.isSameId(recipient, opAuthor)) {
                    return false;
                }
                if (!pub.canBeReadBy(recipient)) {
                    return false;
                }
                if (!PublicationFollowerPolicyManager.getInstance().sendFollowerNotification(recipient, pub, context)) {
                    return false;
                }
                return true;
            }
        }.sendAlert(getFollowerList(targetPublication, searchParents(true, pub, context)));
    }
    
    private boolean searchParents(boolean searchParent, Publication pub, Map context) {
        // The filters may override the caller's choice.
        return PublicationFollowerPolicyManager.getInstance().searchParents(searchParent, pub, context);
    }
}
