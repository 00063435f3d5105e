package com.daldator.jcms.publicationfollower;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.DBData;

/**
 * Represents a {@link Member} follows a {@link  Publication}
 */
public class PublicationFollower extends Data implements DBData {
    
    /**
     * Name of the field holding the {@link Publication} id
     */
    public static final String PUBLICATION_ID_FIELD = "publicationId";     
    
    /**
     * Context parameter to disable publication follower notification
     */
    public static final String CTXT_NOTIFY = "publication-follower.notify";    
    
    /**
     * Context parameter for the 'follow' operation.
     */
    public static final String CTXT_FOLLOW = "publication-follower.follow";    
    
    /** The publication to follow. */
    protected Publication pub;
 
    /** The publication id. */
    protected transient String pubId;

    protected Channel channel = Channel.getChannel();

    /**
     * Get the followed {@link Publication}.
     * 
     * @return a {@link Publication} object
     */
    public Publication getPublication() {
        return pub;
    }

    /**
     * Set the followed {@link Publication}
     * 
     * @param pub the publication
     */
    public void setPublication(Publication pub) {
        // Clearing the cached id makes getPublicationId() read the id from the new publication, so
        // an id from an earlier setPublicationId() call cannot outlive it.
        pubId = null;
        this.pub = pub;
    }

    /**
     * Get Target {@link Publication} id.
     * 
     * @return a {@link Publication} id
     */
    public String getPublicationId() {
        // When the id did not resolve to a publication, the raw id from setPublicationId() is
        // still returned, so an unresolved id survives reads.
        if (pub == null) {
            return pubId;
        }
        return pub.getId();
    }
    
    /**
     * Set the {@link Publication} id.
     * 
     * @param pubId the publication id to set
     */
    public void setPublicationId(String pubId) {
        this.pubId = pubId;
        // The id is kept even if the lookup finds no publication; getPublication() then returns
        // null.
        this.pub = channel.getPublication(pubId);
    }

}
