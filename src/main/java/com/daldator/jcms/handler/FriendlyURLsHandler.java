/*
 * Builds, for a logged member, one of two sorted views of the friendly URLs known to
 * FriendlyURLManager: each data with its set of URLs, or each URL with its data. processAction
 * refuses guests and then fills only the map that matches viewMode, so the viewMode, searchText
 * and workspaceFilter setters must be applied before it runs. Both builds apply the same filters
 * in order: the member must be able to read the publication or category, it must belong to the
 * current workspace when workspaceFilter is on, and its name or a URL must contain searchText.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.FriendlyURLManager;
import com.daldator.jcms.Publication;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Lists the friendly URLs readable by the logged member, by data or by URL.
 */
public class FriendlyURLsHandler extends JcmsFormHandler {

  public final static String REVISION = "$Revision: 107554 $";

  /**
   * Bit-like values, but used as exclusive modes; setViewMode rejects anything else.
   */
  public final static int VIEWMODE_DATA_TO_FURLS = 0x01;
  public final static int VIEWMODE_FURLS_TO_DATA = 0x02;

  int viewMode = VIEWMODE_DATA_TO_FURLS;  
  /**
   * Held in lowercase by its setter; empty means no text filtering.
   */
  String searchText = "";
  boolean workspaceFilter = true;

  /**
   * The data map is sorted by data name in userLang. URL keys compare case-insensitively, so URLs
   * that differ only in case share one entry, and the last one put keeps its data.
   */
  TreeMap dataToFriendlyURLSetMap = new TreeMap(Data.getDataNameComparator(userLang));
  TreeMap friendlyURLToDataMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);

  // ----------------------------------------------------------------------
  //
  // DISPATCH METHODS
  //
  // ----------------------------------------------------------------------

  @Override
  public boolean processAction() throws IOException {

    // Logged user
    if (!isLogged()) {
      // Guests get a forbidden response and neither map is filled.
      sendForbidden();
      return false;
    }

    // Fill the good map
    computeMap();

    return true;
  }

  private void computeMap() {
    // Anything other than URLs-to-data, including the default, builds the data-to-URLs map.
    if (isViewModeFriendlyURLsToData()) {
      computeFURLsToDataMap();
    } else {
      computeDataToFURLsMap();
    }
  }

  private void computeDataToFURLsMap() {
    Map<String, Set<String>> tmpMap = FriendlyURLManager.getInstance().getDataToFriendlyURLSetMap();
    for (Map.Entry<String, Set<String>> entry : tmpMap.entrySet()) {
      Data data = channel.getData(entry.getKey());

      Set<String> friendlyURLSet = entry.getValue();

      // Reading check
      if ((data instanceof Publication && !((Publication) data).canBeReadBy(loggedMember)) || (data instanceof Category && !((Category) data).canBeReadBy(loggedMember))) {
        continue;
      }

      // Workspace check
      if (workspaceFilter) {
        // Publications must belong to exactly the handler's workspace, compared by identity.
        if (data instanceof Publication && ((Publication) data).getWorkspace() != workspace) {
          continue;
        } else if (data instanceof Category) {
          // A category counts as inside when it is one of the workspace's categories or a
          // descendant of one. Example: a workspace rooted at category A accepts A and A's
          // grandchild, but not A's parent.
          boolean inTheWS = false;
          Category dataCat = (Category) data;
          for (Category category : workspace.getCatSet()) {
            if (category == dataCat || category.containsDescendant(dataCat)) {
              inTheWS = true;
              break;
            }
          }
          if (!inTheWS) {
            continue;
          }
        }
      }

      // Filtering
      boolean matchFilter = true;
      // The lowercased data name is tried first; URLs are scanned only if the name fails, and null
      // URLs are skipped.
      if (Util.notEmpty(searchText)) {
        matchFilter = false;
        // Data name matching
        if (data.getDataName(userLang).toLowerCase().indexOf(searchText) != -1) {
          matchFilter = true;
        } else {
          // Friendly URL matching
          for (String friendlyURL : friendlyURLSet) {
            if (friendlyURL != null && friendlyURL.toLowerCase().indexOf(searchText) != -1) {
              matchFilter = true;
            }
          }
        }
      }
      if (!matchFilter) {
        continue;
      }

      dataToFriendlyURLSetMap.put(data, friendlyURLSet);
    }
  }

  private void computeFURLsToDataMap() {
    Map<String, String> tmpMap = FriendlyURLManager.getInstance().getFriendlyURLToDataMap();
    for (Map.Entry<String, String> entry : tmpMap.entrySet()) {
      String friendlyURL = entry.getKey();
      Data data = channel.getData(entry.getValue());

      // Reading check
      if ((data instanceof Publication && !((Publication) data).canBeReadBy(loggedMember)) || (data instanceof Category && !((Category) data).canBeReadBy(loggedMember))) {
        continue;
      }

      // Workspace check
      if (workspaceFilter) {
        if (data instanceof Publication && ((Publication) data).getWorkspace() != workspace) {
          continue;
        } else if (data instanceof Category) {
          boolean inTheWS = false;
          Category dataCat = (Category) data;
          for (Category category : workspace.getCatSet()) {
            if (category == dataCat || category.containsDescendant(dataCat)) {
              inTheWS = true;
              break;
            }
          }
          if (!inTheWS) {
            continue;
          }
        }
      }

      // Filtering
      boolean matchFilter = true;
      // The URL is tried first and the data name second, the reverse of the other view; either
      // match keeps the entry.
      if (Util.notEmpty(searchText)) {
        matchFilter = false;

        // Friendly URL matching
        if (friendlyURL.toLowerCase().indexOf(searchText) != -1) {
          matchFilter = true;
        } else {
          // Data name matching
          if (data.getDataName(userLang).toLowerCase().indexOf(searchText) != -1) {
            matchFilter = true;
          }
        }
      }
      if (!matchFilter) {
        continue;
      }

      friendlyURLToDataMap.put(friendlyURL, data);
    }
  }

  // -- Getter

  public TreeMap getDataToFriendlyURLSetMap() {
    return dataToFriendlyURLSetMap;
  }

  public TreeMap getFriendlyURLToDataMap() {
    return friendlyURLToDataMap;
  }

  // -- Setter

  public void setViewMode(int viewMode) {
    // Invalid values are ignored, so the previous mode stays.
    if (viewMode == VIEWMODE_DATA_TO_FURLS || viewMode == VIEWMODE_FURLS_TO_DATA) {
      this.viewMode = viewMode;
    }
  }

  public boolean isViewModeDataToFriendlyURLs() {
    return VIEWMODE_DATA_TO_FURLS == viewMode;
  }

  public boolean isViewModeFriendlyURLsToData() {
    return VIEWMODE_FURLS_TO_DATA == viewMode;
  }

  public void setSearchText(String searchText) {
    // Null becomes "" and everything is lowercased, making the substring match case-insensitive.
    this.searchText = Util.getString(searchText, "").toLowerCase();
  }

  public String getSearchText() {
    return searchText;
  }

  public void setWorkspaceFilter(boolean f) {
    this.workspaceFilter = f;
    // Turning the filter off clears the workspace; turning it back on doesn't restore it.
    if (!f) {
      setWorkspace((Workspace) null);
    }
  }

  public boolean isWorkspaceFilter() {
    return workspaceFilter;
  }

}
