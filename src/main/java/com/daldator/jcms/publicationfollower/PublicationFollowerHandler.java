package com.daldator.jcms.publicationfollower;

import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsToastr;
import com.daldator.jcms.context.MessageLevel;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.uicomponent.AjaxRefreshButtonDataAttribute;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles follow operations like following or unfollowing a
 * {@link Publication}.
 */
public class PublicationFollowerHandler extends JcmsFormHandler {

    /** File revision */
    public static final String REVISION = "$Revision";
    
    /** The followed {@link Publication}. */
    protected Publication followedPublication;
    
    /** Follow or unfollow a {@link Publication}. */
    protected Boolean opFollow = null;
    
    /** Legacy follow parameter. */
    private String legacyFollowParameter;

    @Override
    protected void init() {
        // When the "publication" request attribute is set, it supplies the followed publication.
        // It is read before super.init() runs.
        if (Util.notEmpty(request.getAttribute("publication"))) { // use the "publication" request attribute when set
            this.followedPublication = (Publication) request.getAttribute("publication");
        }
        super.init();
    }

    @Override
    public boolean processAction() throws IOException {
        // Redirect the legacy "follow" parameter to "opFollow"
        if (Util.notEmpty(this.legacyFollowParameter)) {
            // The redirect drops "follow" and carries its value as "opFollow", so the new request
            // takes the normal path. Returning true ends handling of this request.
            sendRedirect(ServletUtil.getUrlWithUpdatedParams(this.request, new String[] { "follow", "opFollow" }, new String[] { null, this.legacyFollowParameter }));
            return true;
        }

        // The follow action runs only with an explicit opFollow and when showFollow() allows it
        // (logged member, data write enabled, a persisted publication the member can follow).
        // Otherwise the default form processing runs.
        if (validateFollow()) {
            return performFollow();
        }
        
        return super.processAction();
    }

    /**
     * Generate the data attribute for the jqAjaxRefreshButton web component
     *
     * @return the DataAttribute String
     */
    public String getFollowLinkDataAttribute() {
        return getFollowLinkDataAttributes().toString();
    }

    /**
     * Generate the data attributes for the jqAjaxRefreshButton web component
     * 
     * @return the {@link DataAttribute}
     */
    public DataAttribute getFollowLinkDataAttributes() {
        Map<String, Object> params = new HashMap<>();
        // Expects a followed publication. A true showFollow() guarantees there is one.
        params.put("followedPublication", getAvailableFollowedPublication().getId());
        // opFollow is sent as the inverse of the current state, so the button toggles: a current
        // follower gets "false" (unfollow).
        params.put("opFollow", String.valueOf(!getAvailableFollowedPublication().isFollowedBy(getLoggedMember())));
        return new AjaxRefreshButtonDataAttribute()
            .addOption(AjaxRefreshButtonDataAttribute.AjaxRefreshOption.NO_SCROLL)
            .addOption(AjaxRefreshButtonDataAttribute.AjaxRefreshOption.NO_HISTORY)
            .params(params)
            .getDataAttributes();
    }
    
    /**
     * Checks if follow action is permitted.
     * 
     * @return true permitted.
     */
    public boolean showFollow() {
        if (!isLogged || !channel.isDataWriteEnabled()) {
            return false;
        } else {
            // The link is hidden when no publication resolved or the publication is not yet
            // persisted.
            if (getAvailableFollowedPublication() == null || !getAvailableFollowedPublication().isPersisted()) {
               return false;
            } else {
              return getAvailableFollowedPublication().canBeFollowedBy(loggedMember);
            }
        }
    }

    /**
     * Validates the follow field.
     * 
     * @return true if follow is validated.
     */
    protected boolean validateFollow() {
        return opFollow != null && showFollow();
    }

    /**
     * Performs the follow action.
     * 
     * @throws IOException 
     * 
     * @return true if handler performs following or unfollowing operation.
     */
    protected boolean performFollow() throws IOException {
        String key;
        
        // Unboxing is safe here because validateFollow() rejects a null opFollow.
        if (opFollow) {
            getAvailableFollowedPublication().addFollower(loggedMember);
            key = "ui.com.alt.follow.toastr";
        } else {
            getAvailableFollowedPublication().removeFollower(loggedMember);
            key = "ui.com.alt.unfollow.toastr";
        }
        
        Map<String, String> options = new HashMap<>();
        // Toastr reads timeOut in milliseconds, so the message shows for 1.5 seconds.
        options.put("timeOut", "1500");
        addToastr(new JcmsToastr(MessageLevel.INFO, key, options));
        
        if (isAjaxRequest()) {
            //Commit transaction for ajax request to ensure to see the following state.
            HibernateUtil.commitTransaction();
            HibernateUtil.beginTransaction();            
        }

        return true;
    }
    
    /**
     * Set the parameter followedPublication of the creation request.
     * 
     * @param pubId the followedPublication to set
     */
    public void setFollowedPublication(String pubId) {
        // If the lookup gives null, validateFollow() rejects the action and showFollow() returns
        // false.
        this.followedPublication = this.channel.getPublication(pubId);
    }
    
    /**
     * @return the followed {@link Publication}
     */
    public Publication getAvailableFollowedPublication() {
        return followedPublication;
    }
    
    /**
     * @param opFollow the opFollow to set
     */
    public void setOpFollow(Boolean opFollow) {
        this.opFollow = opFollow;
    }
    
    /**
     * @param legacyFollowParameter the legacy follow parameter
     */
    public void setFollow(String legacyFollowParameter) {
        this.legacyFollowParameter = legacyFollowParameter;
    }
    
}
