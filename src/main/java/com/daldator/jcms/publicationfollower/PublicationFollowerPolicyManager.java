package com.daldator.jcms.publicationfollower;

import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.PublicationFollowerPolicyFilter;

import java.util.Map;

/**
 * This class manages all PublicationFollower's policy filters.
 */
public class PublicationFollowerPolicyManager extends AbstractPolicyManager<PublicationFollowerPolicyFilter> {
    
    /** PublicationFollowerPolicyManager SINGLETON */
    private static final PublicationFollowerPolicyManager SINGLETON = new PublicationFollowerPolicyManager();

    /**
     * PublicationFollowerPolicyManager constructor.
     */
    private PublicationFollowerPolicyManager() {
    }
    
    /**
     * Retrieve singleton.
     * 
     * @return singleton instance
     */
    public final static PublicationFollowerPolicyManager getInstance() {
        return SINGLETON;
    }

    @Override
    protected String getStatusXmlTagName() {
        return "publicationfollower-policy-filter";
    }

    /**
     * Checks all filters to decide if a member can follow one publication
     * @param follower the {@link Member} to check the privileges
     * @param pub the {@link Publication} to check if Member can follow
     * @return canFollow indicated if the member can follow
     */
    public boolean canFollow(Member follower, Publication pub) {
        // The first filter returning false vetoes. A filter that throws is skipped through
        // handleException, so an exception never vetoes. With no filters the answer is true.
        for (PublicationFollowerPolicyFilter filter : getPolicyFilters()) {
            try {
                if (!filter.canFollow(follower, pub)) {
                    return false;
                }
            } catch (Exception e) {
                // In case of exception - the filter is skipped
                handleException(e, filter);
            }
        }
        return true;
    }


    /**
     * Checks all filters to decide if notification is performed.
     * @param pub the {@link Publication} to check for notification.
     * @param context various context informations such as operation author
     * @return canFollow indicated if notification must be send.
     */
    public boolean sendFollowerNotification(Publication pub , Map context) {
        // Same rule as canFollow(): one false vetoes, and throwing filters are skipped.
        for (PublicationFollowerPolicyFilter filter : getPolicyFilters()) {
            try {
                if (!filter.sendFollowerNotification(pub, context)) {
                    return false;
                }
            } catch (Exception e) {
                // In case of exception - the filter is skipped
                handleException(e, filter);
            }
        }
        return true;
    }
    
    /**
     * Checks all filters to decide if notification is performed for an recipient Member.
     * @param recipient the {@link Member} recipient.
     * @param pub the {@link Publication} to check for notification.
     * @param context various context informations such as operation author
     * @return canFollow indicated if notification must be sent.
     */
    public boolean  sendFollowerNotification(Member recipient, Publication pub , Map context) {
        // Per-recipient version, applied inside the alert recipient check. One false excludes that
        // member.
        for (PublicationFollowerPolicyFilter filter : getPolicyFilters()) {
            try {
                if (!filter.sendFollowerNotification(recipient, pub, context)) {
                    return false;
                }
            } catch (Exception e) {
                // In case of exception - the filter is skipped
                handleException(e, filter);
            }
        }
        return true;
    }

    /**
     * Checks all filters to decide if parent's followers should be notified or not
     * 
     * @param includeParents whether parents' followers should be included or not
     * @param pub the {@link Publication} to check for notification.
     * @param context various context informations such as operation author
     * @return whether parents' followers should be included or not
     */
    public boolean searchParents(boolean includeParents, Publication pub , Map context) {
        // Each filter receives the previous filter's answer, so the last filter in
        // getPolicyFilters() order has the final say. A throwing filter leaves the value
        // unchanged.
        for (PublicationFollowerPolicyFilter filter : getPolicyFilters()) {
            try {
                includeParents = filter.searchParents(includeParents, pub , context);
            } catch (Exception e) {
                // In case of exception - the filter is skipped
                handleException(e, filter);
            }
        }
        return includeParents;
    }
}
