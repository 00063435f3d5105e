/*
 * Keeps workspace-related state in step with workspace create, update and delete events from the
 * store. Each handler casts the storable to Workspace and calls the helpers below in a fixed
 * order. Roles are pointed at the workspace, administrator members get their rights and workspace
 * sets refreshed, the incoming mail pattern is given the new and old workspace, and the member
 * worker cache is cleared. Creation also fills the default workspace's publication set. Deletion
 * detaches publications from other workspaces that were attached to the removed one, both in the
 * store and in the database.
 */
package com.daldator.jcms.workspace;

import com.daldator.jcms.BasicStoreListener;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.MemberIndexManager;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.HibernateManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jstore.Storable;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class WorkspaceListener extends BasicStoreListener {
  public static final String REVISION = "$Revision: 134164 $";

  @Override
  public void handleCreate(Storable s, boolean loading) {
    Workspace w = (Workspace) s;
    updateWKRoles(w);
    updateAdminMembers(w, true);
    updateDefaultWorkspace(w);
    updateIncomingMailPattern(w, null);
    clearMemberIsWorkerCache();
  }

  @Override
  public void handleCommitUpdate(Storable s, Storable o, boolean loading) {
    Workspace oldW = (Workspace) o;
    Workspace newW = (Workspace) s;
    updateWKRoles(newW);
    // Old administrators are processed before new ones. A member who administers both versions is
    // first removed and then added back. Reversing these two calls would remove that member's
    // workspace unless one of its groups belongs to the workspace.
    updateAdminMembers(oldW, false);
    updateAdminMembers(newW, true);
    updateIncomingMailPattern(newW, oldW);
    clearMemberIsWorkerCache();
    newW.flushHomeUrl();
  }

  @Override
  public void handleDelete(Storable s, boolean loading) {
    Workspace oldW = (Workspace) s;
    updateAdminMembers(oldW, false);
    updateIncomingMailPattern(null, oldW);
    clearMemberIsWorkerCache();
    // Runs last, after the member updates, and returns early while the channel is not yet
    // available.
    clearAttachedPublications(oldW);
  }

  protected void updateDefaultWorkspace(Workspace w) {

    // Trivial cases
    if (w == null) {
      return;
    }
    // A workspace counts as the default only when its id equals the channel.default-workspace
    // property. A missing property never equals an id, so the method returns.
    String defaultWsId = Channel.getChannel().getProperty("channel.default-workspace");
    if (!w.getId().equals(defaultWsId)) {
      return;
    }

    // Update Workspace Publications Set
    Set<Publication> ps = Channel.getChannel().getDataSet(Publication.class);
    if (Util.isEmpty(ps)) {
      return;
    }
    for (Publication pub : ps) {
      if (pub == null) {
        continue;
      }
      // Publications whose own workspace has a different id are skipped, so the set receives only
      // this workspace's publications.
      if (!pub.getWorkspace().getId().equals(w.getId())) {
        continue;
      }
      w.updatePubSet(pub, true);
    }
  }

  protected void updateWKRoles(Workspace w) {
    // Trivial cases
    if (w == null) {
      return;
    }
    Map om = w.getRoleMap();
    if (om == null) {
      return;
    }
    // Link Role to current WS
    Iterator i = om.entrySet().iterator();
    while (i.hasNext()) {
      // Each non-null role in the map is given this workspace, so every role in the map refers to
      // the instance just created or committed.
      WKRole r = (WKRole) ((Map.Entry) i.next()).getValue();
      if (r == null) {
        continue;
      }
      r.setWorkspace(w);
    }
  }

  protected void updateAdminMembers(Workspace w, boolean add) {
    ArrayList<Member> old = w.getAdministrators(false);
    if (Util.isEmpty(old)) {
      return;
    }
    for (Member m : old) {
      if (m == null) {
        continue;
      }
      // Invalidate WS Administration rights
      m.invalidateCanManageContent();
      if (add) {
        // Add to WS User.Set
        m.updateWorkspaceSet(w, true);

      } else {
        // Remove from User.Set ?
        boolean remove = true;
        if (m.getGroups() != null) {
          for (Group g : m.getGroups()) {
            if (g == null) {
              continue;
            }
            Workspace tmpWs = g.getWorkspace();
            if (tmpWs == null) {
              continue;
            }
            if (tmpWs.getId().equals(w.getId())) {
              // Member is still part of WS
              remove = false;
              break;
            }
          }
        }
        if (remove) {
          m.updateWorkspaceSet(w, false);
        }
      }
    }
  }

  protected void updateIncomingMailPattern(Workspace newW, Workspace oldW) {
    // check if channel is available/initialized
    if (!Channel.getChannel().isAvailable()) {
      return;
    }
    WorkspaceManager.updateIncomingMailPattern(newW, oldW);
  }

  protected void clearMemberIsWorkerCache() {
    MemberIndexManager.getInstance().clearIsWorker(null);
  }

  private void clearAttachedPublications(Workspace oldW) {
    // check if channel is available/initialized
    if (!Channel.getChannel().isAvailable()) {
      return;
    }

    Member defaultAdmin = Channel.getChannel().getDefaultAdmin();
    clearAttachedStorePublication(oldW, defaultAdmin);
    clearAttachedDBPublication(oldW, defaultAdmin);
  }

  private void clearAttachedStorePublication(Workspace oldW, Member defaultAdmin) {
    QueryHandler qh = new QueryHandler();
    // Searches only the in-memory store; database publications are handled by
    // clearAttachedDBPublication.
    qh.setSearchInDB(false);
    qh.setWorkspace(oldW);
    qh.setLoggedMember(defaultAdmin);

    // Keep publications that are only attached to the workspace
    Set<Content> addConts = qh.getResultSet().getAsSortedSet().stream() //
        .filter(pub -> pub.getWorkspace() != oldW) //
        .map(Content.class::cast) // cast result
        .collect(Collectors.toSet());
    // The filter drops results whose own workspace is oldW, leaving only contents attached from
    // other workspaces. Collecting into a set first means detachFrom runs only after the stream
    // has finished reading the result.
    for (Content content : addConts) {
      content.detachFrom(oldW, defaultAdmin);
    }
  }

  private void clearAttachedDBPublication(Workspace oldW, Member defaultAdmin) {
    // check if the channel attachment property is disabled
    if (!Channel.getChannel().isWSAttachmentEnabled()) {
      return;
    }

    Criterion subWsCriterion = HibernateUtil.buildCollectionCriterion("attachWSIdSet", Collections.singleton(oldW.getId()));

    // Matches rows flagged as having attached workspaces whose attached id set contains the
    // deleted workspace's id.
    Criterion criterion =  HibernateUtil.buildAndCriterion(Restrictions.eq("hasAttachWS", Boolean.TRUE), subWsCriterion);

    for (Class c : HibernateManager.getInstance().getDBPublicationClassList()) {
      // Publication classes that are not Content are skipped, matching the store-side pass, which
      // only detaches Content.
      if (!Content.class.isAssignableFrom(c)) {
        continue;
      }
      
      Criteria criteria = HibernateUtil.getSession().createCriteria(c);
      criteria.add(criterion);

      // Forward-only scrolling with a fetch size of 100 reads matches in batches instead of
      // loading them all. The finally block closes the cursor even if a detach throws.
      ScrollableResults scroll = criteria.setFetchSize(100).scroll(ScrollMode.FORWARD_ONLY);
      try {
        while (scroll.next()) {
          Publication pub = (Publication) scroll.get(0);
          pub.detachFrom(oldW, defaultAdmin);
        }
      } finally {
        scroll.close();
      }
    }
  }
}
