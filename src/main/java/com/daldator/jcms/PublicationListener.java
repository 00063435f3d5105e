/*
 * Keeps in-memory indexes in step with the store's create, commit-update and delete events for
 * publications. Create adds the publication to author, category, workspace, friendly URL, work
 * copy, title and authorized group indexes, and delete removes it from the same ones. Update
 * reindexes author, categories, workspace and authorized groups only when their reference differs,
 * and always refreshes friendly URLs and titles. Each helper takes an add flag, so one body serves
 * both insertion and removal. The title index lives in this listener's own map, guarded by
 * synchronizing on that map.
 */
package com.daldator.jcms;

import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.Storable;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Store listener for publications. This class keeps the publication indexes up to date
 * on create, update and delete:
 * <ul>
 * <li>member publication and content sets
 * <li>category indexes
 * <li>workspace publication sets
 * <li>friendly URLs
 * <li>work copy sets
 * <li>title index
 * <li>authorized group sets
 * </ul>
 */
public class PublicationListener extends BasicStoreListener {

  public static final String REVISION = "$Revision: 109428 $";

  private PublicationIndexManager pubIndexMgr = PublicationIndexManager.getInstance();
  private CategoryIndexManager catIndexMgr = CategoryIndexManager.getInstance();

  @Override
  public void handleCreate(Storable store, boolean loading) {
    Publication pub = (Publication) store;
    boolean isContent = pub instanceof Content;
    updateMemberIndex(pub, isContent, true);
    updateCategoryIndex(pub, isContent, true);
    updateWorkspaceIndex(pub, true);
    updateFriendlyURLs(pub);
    updateWorkCopySet(pub);
    updatePublicationTitlesIndex(pub, pub, true);
    updateAuthGroupSet(pub, true);
  }

  @Override
  public void handleCommitUpdate(Storable newStorable, Storable oldStorable, boolean loading) {
    Publication newPub = (Publication) newStorable;
    Publication oldPub = (Publication) oldStorable;
    boolean isContent = newPub instanceof Content;

    // updating the version
    if (newPub.getMajorVersion() != oldPub.getMajorVersion()) {
      newPub.setMinorVersion(0);
    } else {
      newPub.setMinorVersion(newPub.getMinorVersion() + 1);
    }

    // testing if there is a need to update the member index.
    if (newPub.getAuthor(false) != oldPub.getAuthor(false)) {
      updateMemberIndex(oldPub, isContent, false);
      updateMemberIndex(newPub, isContent, true);
    }

    // testing if there is a need to update the category index
    if (newPub.getCategories() != oldPub.getCategories()) { // comparing array address.
      updateCategoryIndex(oldPub, isContent, false);
      updateCategoryIndex(newPub, isContent, true);
    }

    if (newPub.getWorkspace() != oldPub.getWorkspace()) { // comparing references.
      updateWorkspaceIndex(oldPub, false);
      updateWorkspaceIndex(newPub, true);
    }

    // Friendly URL
    updateFriendlyURLs(newPub);

    // Titles are reindexed on every update because title changes are not detected here.
    replacePublicationInTitlesIndex(oldPub, newPub);

    if (newPub.getAuthorizedGroupSet() != oldPub.getAuthorizedGroupSet()) {
      updateAuthGroupSet(oldPub, false);
      updateAuthGroupSet(newPub, true);
    }

  }

  @Override
  public void handleDelete(Storable store, boolean loading) {
    Publication pub = (Publication) store;
    boolean isContent = pub instanceof Content;

    updateMemberIndex(pub, isContent, false);
    updateCategoryIndex(pub, isContent, false);
    updateWorkspaceIndex(pub, false);
    // Unlike create, this removes the friendly URL and work copy entries instead of refreshing
    // them.
    removeFriendlyURLs(pub);
    removeWorkCopySet(pub);
    updatePublicationTitlesIndex(pub, pub, false);
    updateAuthGroupSet(pub, false);
  }

  /**
   * A publication with no author is not indexed. Content is also tracked in the author's separate
   * content set.
   */
  protected void updateMemberIndex(Publication pub, boolean isContent, boolean add) {
    Member author = pub.getAuthor(false);
    if (author == null) {
      return;
    }

    author.updatePublicationSet(pub, add);
    if (!isContent) {
      return;
    }
    Content cont = (Content) pub;
    author.updateContentSet(cont, add);
  }

  protected void updateCategoryIndex(Publication pub, boolean isContent, boolean add) {
    Category[] categories = pub.getCategories();
    // A publication without categories goes into the channel-wide pubWithoutCategories set and
    // returns early, so the home URL flush below never runs for it.
    if (Util.isEmpty(categories)) { // Publication without category
      if (add) {
        Channel.getChannel().pubWithoutCategories.add(pub);
      } else {
        Channel.getChannel().pubWithoutCategories.remove(pub);
      }
      return;
    }

    // Each non-null category gets the direct and the cumulative sets. Its ancestors get only the
    // cumulative sets. For C under B under root A, the publication enters C's publication and
    // all-publication sets and the all-publication sets of B and A. Content also enters C's
    // content and all-content sets and the all-content sets of B and A.
    for (int i = 0; i < categories.length; i++) {
      Category cat = categories[i];
      if (cat != null) {
        if (add) {
          catIndexMgr.addPublication(cat, pub);
          catIndexMgr.addAllPublication(cat, pub);
        } else {
          catIndexMgr.removePublication(cat, pub);
          catIndexMgr.removeAllPublication(cat, pub);
        }
        // now update parents
        Category parCat = cat.getParent();
        while (parCat != null) {
          if (add) {
            catIndexMgr.addAllPublication(parCat, pub);
          } else {
            catIndexMgr.removeAllPublication(parCat, pub);
          }
          if (isContent) { // updating the all content set
            if (add) {
              catIndexMgr.addAllContent(parCat, (Content) pub);
            } else {
              catIndexMgr.removeAllContent(parCat, (Content) pub);
            }
          }
          parCat = parCat.getParent();
        }

        if (isContent) { // updating the content set
          if (add) {
            catIndexMgr.addContent(cat, (Content) pub);
            catIndexMgr.addAllContent(cat, (Content) pub);
          } else {
            catIndexMgr.removeContent(cat, (Content) pub);
            catIndexMgr.removeAllContent(cat, (Content) pub);
          }
        }
      }
    }

    if (pub instanceof PortalInterface && pub.getWorkspace() != null) {
      // flush homePageUrl if publication is a PortalElement
      pub.getWorkspace().flushHomeUrl();
    }
  }

  /**
   * A publication without a workspace is not indexed. Portal elements also flush the workspace
   * home URL, because they can affect it.
   */
  public void updateWorkspaceIndex(Publication pub, boolean add) {
    Workspace workspace = pub.getWorkspace();

    if (workspace == null) {
      return;
    }

    workspace.updatePubSet(pub, add);
    if (pub instanceof PortalInterface) {
      // flush homePageUrl if publication is a PortalElement
      workspace.flushHomeUrl();
    }
  }

  protected void updateAuthGroupSet(Publication pub, boolean add) {
    Set authorizedGroupSet = pub.getAuthorizedGroupSet();
    if (Util.isEmpty(authorizedGroupSet)) {
      return;
    }

    // The raw set is assumed to hold only Group elements; any other element type fails with
    // ClassCastException.
    for (Group group : (Set<Group>) authorizedGroupSet) {
      group.updateAuthGroupPublication(pub, add);
    }
  }

  /**
   * Update friendly URLs for the specified publication.
   */
  protected void updateFriendlyURLs(Publication pub) {
    FriendlyURLManager.getInstance().updateFriendlyURLs(pub);
  }

  /**
   * Remove friendly URLs for the specified publication.
   */
  protected void removeFriendlyURLs(Publication pub) {
    FriendlyURLManager.getInstance().removeDataFriendlyURL(pub);
  }

  // Work Copy Index

  protected void updateWorkCopySet(Publication pub) {
    // Only publications with a main instance are indexed, keyed by that main instance, so it can
    // list its work copies.
    Publication mainInstance = pub.getMainInstance();
    if (mainInstance == null) {
      return;
    }
    pubIndexMgr.addWorkCopy(mainInstance, pub);
  }

  protected void removeWorkCopySet(Publication pub) {
    Publication mainInstance = pub.getMainInstance();
    if (mainInstance == null) {
      return;
    }
    pubIndexMgr.removeWorkCopy(mainInstance, pub);
  }

  // Publication title index
  protected HashMap<String, HashSet<Publication>> titleToPubSetMap;

  {
    titleToPubSetMap = new HashMap<String, HashSet<Publication>>();
  }

  /**
   * Titles come from pub, while the entry added or removed is newpub. That lets a replace remove
   * the new object from the old titles' sets. Every title in the channel language list must be
   * non-null, since it is lowercased.
   */
  protected void updatePublicationTitlesIndex(Publication pub, Publication newpub, boolean add) {
    synchronized (titleToPubSetMap) {
      for (String lang : Channel.getChannel().getLanguageList()) {
        final String pubtitle = pub.getTitle(lang).toLowerCase();
        HashSet<Publication> pubset = titleToPubSetMap.get(pubtitle);
        if (pubset == null) {
          pubset = new HashSet<Publication>();
          titleToPubSetMap.put(pubtitle, pubset);
        }
        if (add) {
          pubset.add(newpub);
        } else {
          pubset.remove(newpub);
        }
      }
    }
  }

  /**
   * Removing before adding handles a rename. If a title stays the same in some language, its set
   * ends up still holding the publication.
   */
  protected void replacePublicationInTitlesIndex(Publication oldpub, Publication newpub) {
    updatePublicationTitlesIndex(oldpub, newpub, false);
    updatePublicationTitlesIndex(newpub, newpub, true);
  }

  public HashSet<Publication> getPublicationSetFromTitle(final String title) {
    synchronized (titleToPubSetMap) {
      // A null title is looked up as the empty string. Lookup is case-insensitive because keys are
      // stored lowercased.
      HashSet<Publication> pubset = titleToPubSetMap.get(Util.getString(title, "").toLowerCase());
      if (pubset == null) {
        return new HashSet<Publication>();
      }
      // Returns a copy, so callers can modify it or iterate it outside the lock without touching
      // the index.
      return new HashSet<Publication>(pubset);
    }
  }

}
