package com.daldator.jcms;

import com.daldator.jcms.db.BasicDBListenerStoreListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.search.LuceneMemberSearchEngine;
import com.daldator.jstore.Storable;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * The aim of {@link MemberSearchEngineListener} is to back up create/update/delete member events.
 * <p>
 * Backing up a member here means create/update/delete the lucene index like for any other {@link Data}.
 * <p>
 * This class is interacting with the {@link LuceneMemberSearchEngine} instance of the channel.
 */
public class MemberSearchEngineListener extends BasicDBListenerStoreListener {

    protected Channel channel;
    protected LuceneMemberSearchEngine mbrSearchEngine;

    public MemberSearchEngineListener() {
        super();
        channel = Channel.getChannel();
        // The engine is read once at construction, and this listener keeps using that instance
        // afterwards.
        mbrSearchEngine = channel.getMemberSearchEngine();
    }

    @Override
    public void onPostInsert(DBData obj, PostInsertEvent pit, boolean fromJSync) {
        // The base listener runs first, and the index is updated afterwards. Database events only
        // index DBMember rows.
        super.onPostInsert(obj, pit, fromJSync);
        // Only DBMember instances are handled for database events
        if (!(obj instanceof DBMember)) {
            return;
        }
        DBMember member = (DBMember) obj;

        mbrSearchEngine.add(member);

    }

    @Override
    public void onPostUpdate(DBData obj, PostUpdateEvent pst, boolean fromJSync) {
        super.onPostUpdate(obj, pst, fromJSync);
        // Only DBMember instances are handled for database events
        if (!(obj instanceof DBMember)) {
            return;
        }

        DBMember member = (DBMember) obj;
        mbrSearchEngine.update(member);
    }

    @Override
    public void onPostDelete(DBData obj, PostDeleteEvent pet, boolean fromJSync) {
        super.onPostDelete(obj, pet, fromJSync);
        // Only DBMember instances are handled for database events
        if (!(obj instanceof DBMember)) {
            return;
        }
        DBMember member = (DBMember) obj;
        mbrSearchEngine.remove(member);
    }

    @Override
    public void handleCreate(Storable obj, boolean loading) {
        // Store events index Member instances, while database events handle DBMember. Together the
        // two paths cover both member kinds.
        super.handleCreate(obj, loading);
        // Only Member instances are handled for store events
        if (!(obj instanceof Member)) {
            return;
        }
        Member mbr = (Member) obj;
        mbrSearchEngine.add(mbr);
    }

    @Override
    public void handleCommitUpdate(Storable newObj, Storable oldObj, boolean loading) {
        super.handleCommitUpdate(newObj, oldObj, loading);
        // Only Member instances are handled for store events
        if (!(newObj instanceof Member)) {
            return;
        }
        Member mbr = (Member) newObj;
        mbrSearchEngine.update(mbr);
    }

    @Override
    public void handleDelete(Storable obj, boolean loading) {
        // The entry is removed after the base listener has processed the deletion.
        super.handleDelete(obj, loading);
        // Only Member instances are handled for store events
        if (!(obj instanceof Member)) {
            return;
        }
        Member mbr = (Member) obj;
        mbrSearchEngine.remove(mbr);
    }

}
