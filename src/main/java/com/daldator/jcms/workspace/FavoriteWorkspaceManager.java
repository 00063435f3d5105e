package com.daldator.jcms.workspace;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The {@code FavoriteWorkspaceManager} singleton is used to manage user's
 * favorite workspaces
 */
public final class FavoriteWorkspaceManager {

  public static final String REVISION = "$Revisions$";

  private static final Logger   LOGGER     = Logger.getLogger(FavoriteWorkspaceManager.class);
  private static final FavoriteWorkspaceManager SINGLETON = new FavoriteWorkspaceManager();

  /**
   * Ids are joined with this separator into one preference string, so [a, b] is stored as "a,b".
   * An id containing a comma would be split in two on reading.
   */
  private static final String SEP = ",";

  public static final String FAVORITE_WORKSPACES_MEMBERPREFS_KEY = "favoriteWorkspaces";


  private FavoriteWorkspaceManager() {
    init();
  }

  /**
   * Get the singleton instance.
   */
  public static FavoriteWorkspaceManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    // Nothing special to do
  }

  /**
   * Add the given {@code wspaces} list to user's favorites.
   */
  public void add(Member member, Workspace... wspaces) {
    if (member == null || Util.isEmpty(wspaces)) {
      return;
    }

    // Retrieve user's favorites
    Collection<String> ids = getPreference(member);
    // getPreference can return the shared Util.EMPTY_TREESET, which must not be added to, so a new
    // list is used instead.
    if (Util.isEmpty(ids)) {
      ids = new ArrayList<>();
    }

    // Add reference to given workspaces
    for (Workspace wspace : wspaces) {
      if (wspace == null) {
        continue;
      }
      String id = wspace.getId();
      // Duplicates are skipped so each id is stored once. remove() relies on that, since
      // List.remove drops only the first occurrence.
      if (!ids.contains(id)) {
        ids.add(id);
      }
    }

    // Save new favorites
    savePreference(member, ids);
  }

  /**
   * Defines workspaces as user's new favorite ones.
   * 
   * Any previous favorite will be removed.
   */
  public void set(Member member, Workspace... wspaces) {
    // With no workspaces nothing changes and previous favorites are kept. Use clear() to empty
    // them.
    if (member == null || Util.isEmpty(wspaces)) {
      return;
    }

    Collection<String> ids = new ArrayList<>();
    for (Workspace wspace : wspaces) {
      if (wspace == null) {
        continue;
      }
      String id = wspace.getId();
      if (!ids.contains(id)) {
        ids.add(id);
      }
    }

    if(LOGGER.isDebugEnabled()) {
      LOGGER.debug("Setting new favorites for " + JcmsUtil.dataToString(member) + ": " + Util.join(ids, ", "));
    }

    // Save new favorites
    savePreference(member, ids);
  }

  /**
   * Return user's favorite workspaces.
   */
  public List<Workspace> get(Member member) {
    if (member == null) {
      return Collections.emptyList();
    }

    Collection<String> ids = getPreference(member);
    return JcmsUtil.idCollectionToDataList(ids, Workspace.class);
  }

  /**
   * Remove given {@code wspace} from user's favorites
   */
  public void remove(Member member, Workspace wspace) {
    if (member == null || wspace == null) {
      return;
    }

    // Get current favorites
    Collection<String> ids = getPreference(member);

    // The emptiness check also keeps remove() away from the shared empty set.
    if (Util.notEmpty(ids) && ids.contains(wspace.getId())) {
      // Remove provided id and save new favorites.
      ids.remove(wspace.getId());
      savePreference(member, ids);
    }

  }

  /**
   * Remove all favorites for given {@code member}.
   */
  public void clear(Member member) {
    if (member == null) {
      return;
    }
    savePreference(member, null);
  }

  /**
   * Return {@code true} if given {@code wspace} is registered as one of
   * {@code member} favorite workspaces.
   */
  public boolean isFavorite(Member member, Workspace wspace) {
    if (member == null || wspace == null) {
      return false;
    }
    return get(member).contains(wspace);
  }

  /**
   * Return {@code true} if given {@code member} has at least one favorite
   * workspace.
   */
  public boolean hasFavorites(Member member) {
    if (member == null) {
      return false;
    }
    return Util.notEmpty(get(member));
  }

  // -- Internal --------------------------------------------------------------

  private Collection<String> getPreference(Member member) {
    if (member == null) {
      return Util.EMPTY_TREESET;
    }

    String setTmp = member.getPreference(FAVORITE_WORKSPACES_MEMBERPREFS_KEY);
    if (Util.notEmpty(setTmp)) {
      return Util.splitToList(setTmp, SEP);
    }

    return Util.EMPTY_TREESET;
  }

  private synchronized void savePreference(Member member, Collection<String> ids) {
    // Null or empty ids are saved as an empty string, which getPreference reads back as no
    // favorites. clear() depends on this.
    String prefIdsString = Util.notEmpty(ids) ? Util.join(ids, SEP) : "";
    member.savePreference(FAVORITE_WORKSPACES_MEMBERPREFS_KEY, prefIdsString);
    // The preference is committed at once and a new transaction is begun, so callers keep running
    // inside an open transaction.
    HibernateUtil.commitTransaction();
    HibernateUtil.beginTransaction();
  }

}
