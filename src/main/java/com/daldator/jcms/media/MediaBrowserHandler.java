/*
 * JSP context for the media browser, which lists file documents of media kinds for a logged
 * member. The allowed media names come from a channel property and are kept in a static list. Each
 * instance copies that list, and setMedias can narrow the copy. Request setters collect the
 * filters, then validate calls computeFileDocumentSet, which builds a QueryHandler with workspace,
 * text, category, kind, sort and page settings and runs it. The query is tagged with attributes,
 * so the static helpers isMediaBrowserQuery and getMedia can later recognise it and read back the
 * selected media.
 */
package com.daldator.jcms.media;

import com.daldator.jcms.Category;
import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ServletUtil;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

/**
 * Handler for the media browser
 */
public class MediaBrowserHandler extends JcmsJspContext {

  public static final String REVISION = "$Revision: 128962 $";

  /**
   * Loaded at class initialisation and whenever reloadProperties is called.
   */
  protected static ArrayList<String> staticMediaList;

  /**
   * Each instance copies the shared list when it is constructed, so setMedias can narrow the copy
   * without changing the shared list.
   */
  protected ArrayList<String> mediaList = new ArrayList(staticMediaList);

  /**
   * all selects image, video, audio and flash together.
   */
  protected String currentMedia = "all";

  protected ArrayList<Workspace> workspaceList = null;

  protected String catMode = null;

  protected String[] cids = null;

  protected String text = null;

  protected boolean workspaceFilter = true;

  protected QueryHandler queryHandler = null;

  protected QueryResultSet resultSet = null;

  protected int start = 0;

  protected String sortType;

  protected boolean sortReverse = false;

  private boolean allWorkspaceFilter = false;

  private boolean allMyWorkspaceFilter = false;

  static {
    reloadProperties();
  }

  /**
   * When channel is null, the built-in list all,image,video,audio,flash is used instead.
   */
  public static void reloadProperties() {
    String mediaListStr = null;
    if (channel != null) {
      mediaListStr = channel.getProperty("media-browser.media-list", "");
    }
    staticMediaList = Util.splitToList(Util.getString(mediaListStr, "all,image,video,audio,flash"), ", ");
  }

  public MediaBrowserHandler() {
    super();
  }

  /**
   * Returns true after sending forbidden to an anonymous user. Otherwise it runs the query and
   * returns false.
   */
  public boolean validate() throws IOException {
    if (!isLogged) {
      sendForbidden();
      return true;
    }

    computeFileDocumentSet();

    return false;
  }

  public void computeFileDocumentSet() {
    // Query
    queryHandler = new QueryHandler();
    queryHandler.setLoggedMember(loggedMember);

    // Type of document
    queryHandler.setTypes(DBFileDocument.class.getName(), FileDocument.class.getName());

    // Options
    queryHandler.setSearchInDB(true);
    queryHandler.setCheckPstatus(false);
    queryHandler.setIgnoreDefaultTypes(true);

    // Specific query filter for media browser
    queryHandler.getQueryFilterContext().put(MediaQueryFilter.CTXT_SHOW_ALL_MEDIA, Boolean.TRUE);

    // Workspace
    Workspace ws = getWorkspace();
    // The member's own workspaces are searched when the all-my filter is on, or when there is no
    // current workspace and the all filter is off. The current workspace alone is searched when
    // one is set and both filters are off. There is no workspace restriction when only the all
    // filter is on.
    if (isAllMyWorkspaceFilter() || (ws == null && !allWorkspaceFilter)) {
      queryHandler.setWrkspc("user");
      queryHandler.setWorkspaceSet(getLoggedMember().getWorkspaceSet());
    } else if (!allWorkspaceFilter) {
      queryHandler.setWorkspace(getWorkspace());
    }

    // Text Filter
    queryHandler.setText(text);

    // CatMode
    if (Util.notEmpty(catMode)) {
      queryHandler.setCatMode(catMode);
    }

    // Categories
    if (cids != null) {
      queryHandler.setCids(cids);
    }

    // Select the documents kind to filter
    String[] documentsKind = null;
    // Any value other than the four kinds, including all, falls back to every kind.
    if ("image".equals(currentMedia) || "video".equals(currentMedia) || "audio".equals(currentMedia) || "flash".equals(currentMedia) ) {
      documentsKind = new String[] { currentMedia };
    } else { // "all" case
      documentsKind = new String[] { "image", "video", "audio", "flash" };
    }
    queryHandler.setDocumentKinds(documentsKind);

    // Sort
    if (sortType == null) {
      // The default sort is stored back into the field, so later reads see mdate.
      this.sortType = "mdate";
    }
    queryHandler.setSort(this.sortType);
    queryHandler.setReverse(this.sortReverse);

    // Pagination
    queryHandler.setStart(start);
    // The page size defaults to 64 when the property is not set.
    queryHandler.setPageSize(channel.getIntegerProperty("media-browser.page-size", 64));

    // Custom Attributes used to identify a media query
    queryHandler.setAttribute("media-browser.query", Boolean.TRUE);
    queryHandler.setAttribute("media-browser.media", currentMedia);

    // Query result
    resultSet = queryHandler.getResultSet();
  }

  public ArrayList<String> getMediaList() {
    return mediaList;
  }

  public String getCurrentMedia() {
    return currentMedia;
  }

  public boolean isCurrentMedia(String media) {
    return currentMedia.equals(media);
  }

  public String getMediaURL(String media) {
    return getMediaURL(media, true);
  }

  public String getMediaURL(String media, boolean encode) {
    return ServletUtil.getUrlWithUpdatedParams(request, new String[] { "media" }, new String[] { media }, null, encode);
  }

  public ArrayList<Workspace> getWorkspaceList() {
    // Computed once per instance, sorted in the user's language order, and limited to workspaces
    // where the member is a worker.
    if (workspaceList == null) {
      // Compute writable workspaces
      SortedSet<Workspace> allWorkspaces = new TreeSet<Workspace>(Workspace.getOrderComparator(userLang));
      allWorkspaces.addAll(Workspace.getAllWorkspaceSet(loggedMember));

      // Remove non workable workspaces
      for (Iterator<Workspace> itws = allWorkspaces.iterator(); itws.hasNext();) {
        Workspace w = itws.next();
        if (!loggedMember.isWorker(w)) {
          itws.remove();
        }
      }

      // Create the workspace list from writable workspaces
      workspaceList = new ArrayList<Workspace>(allWorkspaces);
    }
    return workspaceList;
  }

  public String getCatMode() {
    return Util.getString(catMode, "");
  }

  public Set<Category> getCategorySet() {
    // queryHandler is only set by computeFileDocumentSet, so validate must run before this call.
    return queryHandler.getCategorySet(null);
  }

  public String getText() {
    return Util.getString(text, "");
  }

  public boolean isWorkspaceFilter() {
    return workspaceFilter;
  }

  public QueryResultSet getResultSet() {
    return resultSet;
  }

  public Set<Class<? extends FileDocument>> getTypeSet() {
    return workspace.getSubTypeSet(FileDocument.class, loggedMember);
  }

  /**
   * Keeps only names found in the shared list, and falls back to the full list when none remain.
   * If the current media drops out, the first name is used. For example, with the shared list
   * all,image,video and input video,x, the list becomes video and the current media becomes video.
   */
  public void setMedias(String[] tab) {
    mediaList = new ArrayList();

    for (int i = 0; i < tab.length; i++) {
      if (tab[i] != null && staticMediaList.contains(tab[i])) {
        mediaList.add(tab[i]);
      }
    }

    if (Util.isEmpty(mediaList)) {
      mediaList = new ArrayList(staticMediaList);
    }

    if (currentMedia != null && !mediaList.contains(currentMedia)) {
      currentMedia = mediaList.get(0);
    }
  }

  public void setMedia(String media) {
    // Unknown names are ignored, and the check uses the narrowed list. This means setMedias must
    // run first for a narrowing to take effect.
    if (staticMediaList.contains(media) && mediaList.contains(media)) {
      currentMedia = media;
    }
  }

  public void setCatMode(String catMode) {
    this.catMode = catMode;
  }

  public void setCids(String[] value) {
    cids = value;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setWorkspaceFilter(boolean value) {
    this.workspaceFilter = value;
  }

  public void setStart(int start) {
    this.start = start;
  }

  public void setSort(String sort) {
    sortType = sort;
  }

  public void setReverse(boolean reverse) {
    sortReverse = reverse;
  }

  public static boolean isMediaBrowserQuery(QueryHandler qh) {
    boolean is = false;
    if (qh != null) {
      is = Util.toBoolean(qh.getAttribute("media-browser.query"), false);
    }
    return is;
  }

  public static String getMedia(QueryHandler qh) {
    String media = null;
    if (qh != null) {
      media = Util.getString(qh.getAttribute("media-browser.media"), null);
    }
    return media;
  }

  // Returns the request's query parameters as JSON, wrapped under "params"
  public static String getWorkspaceQueryOptions(HttpServletRequest request) {
    String purl = ServletUtil.getUrl(request, false);
    return URLUtils.parseUrlQueryStringAsJson(purl, map -> Util.getHashMap("params", map));
  }

  public boolean isAllWorkspaceFilter() {
    return allWorkspaceFilter;
  }

  public void setAllWorkspaceFilter(boolean allWorkspaceFilter) {
    this.allWorkspaceFilter = allWorkspaceFilter;
  }

  public boolean isAllMyWorkspaceFilter() {
    return allMyWorkspaceFilter;
  }

  public void setAllMyWorkspaceFilter(boolean allMyWorkspaceFilter) {
    this.allMyWorkspaceFilter = allMyWorkspaceFilter;
  }

}
