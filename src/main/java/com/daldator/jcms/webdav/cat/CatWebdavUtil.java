/*
 * Static helpers that turn JCMS data into WebDAV names and paths and read the WebDAV channel
 * properties. A document's path is built from its workspace title plus "/", then its category
 * chain starting at the first workspace root category, then its title with the file extension.
 * Each name is escaped with WebdavContext.escapeWebdavChars. The editability check tests the
 * document's content type against a set of mime types that is read from a property and cached.
 */
package com.daldator.jcms.webdav.cat;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.webdav.WebdavContext;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CatWebdavUtil {

  public static final String REVISION                             = "$Revision: 107554 $";

  /**
   * Captured once when the class loads and used by every helper except useDigestAuthentication,
   * which asks the channel again.
   */
  private static final Channel channel = Channel.getChannel();

  private static final String CUSTOM_PROTOCOL_ENABLED_PROP = "channel.webdav.custom-protocol.enabled";

  public static boolean isCustomProtocolEnabled() {
    return channel.getBooleanProperty(CUSTOM_PROTOCOL_ENABLED_PROP, false);
  }

  private static final String CUSTOM_PROTOCOL_SCHEME_PROP = "channel.webdav.custom-protocol.scheme";

  public static String getCustomProtocolScheme() {
    return channel.getProperty(CUSTOM_PROTOCOL_SCHEME_PROP, "jcmsoffice");
  }

  /**
   * Filled on the first isWebdavEditable call while it is empty and never cleared afterwards. If
   * the property is empty, the set stays empty and the property is read again on every call.
   */
  private static final Set<String> mimeTypeSet                      = Collections.synchronizedSet(new TreeSet<>());

  private static final String      MIME_TYPE_PROP                   = "channel.webdav.mime-type";

  private static final String      USE_HTTP_DIGEST_AUTHENTICATION   = "channel.webdav.use-http-digest-auth";
  private static final String      MAX_WEB_FOLDER_LENGTH            = "channel.webdav.max-web-folder-length";

  public static boolean isWebdavEditable(FileDocument doc) {
    if (Util.isEmpty(mimeTypeSet)) {
      String      spec        = channel.getProperty(MIME_TYPE_PROP, "");
      // The property is a "|"-separated list, for example "application/pdf|text/plain".
      List<String> splitResult = Util.splitToList(spec, "|");
      if (splitResult != null) {
        mimeTypeSet.addAll(splitResult);
      }
    }

    // The content type must match an entry exactly, and work copies are never editable.
    boolean isWebdavEditable = doc != null
            && doc.getContentType() != null
            && mimeTypeSet.contains(doc.getContentType())
            && !doc.isWorkCopy();

    return isWebdavEditable;
  }

  public static boolean isWebdavEditable(FileDocument doc, Member loggedMember) {
    // The member must be present, allowed to work on the document and have WebDAV access before
    // the mime check runs.
    if(loggedMember == null || !loggedMember.canWorkOn(doc) || !loggedMember.hasWebdavAccess() ) {
      return false;
    }

    return isWebdavEditable(doc);
  }

  public static boolean useDigestAuthentication() {
    return Util.toBoolean(Channel.getChannel().getProperty(USE_HTTP_DIGEST_AUTHENTICATION, "false"), false);
  }

  /**
   * Uses the title for a workspace, the name for a category, and the title plus the file extension
   * for a document, for example "Q1" with file "a.pdf" giving "Q1.pdf". It returns null for any
   * other type.
   */
  public static String getDataName(Data data) {
    String name = null;
    if (data instanceof Workspace) {
      Workspace w = (Workspace) data;
      name = w.getTitle();
    } else if (data instanceof Category) {
      Category cat = (Category) data;
      name = cat.getName();
    } else if (data instanceof FileDocument) {
      FileDocument doc = (FileDocument) data;

      String ext = IOUtil.getExtension(doc.getFile());

      if (Util.notEmpty(ext)) {
        name = doc.getTitle() + "." + ext;
      } else {
        name = doc.getTitle();
      }
    } else {
      return null;
    }
    // "&lt;" is turned back into "<" before the name is escaped.
    name = WebdavContext.escapeWebdavChars(name.replaceAll("&lt;", "<"));
    return name;
  }

  /**
   * retourne le path du workspace
   */
  public static String getPath(Workspace w) {
    return getDataName(w) + "/";
  }

  /**
   * retourne le path de la catégorie
   */
  public static String getPath(Category cat, Workspace w) {
    // Null means the category doesn't lie under any root category of the workspace, so it has no
    // path there.
    List<Category> cats = getCategoryAncestorList(cat, w);
    if (cats == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    sb.append(getPath(w));
    for (Category category : cats) {
      sb.append(getDataName(category)).append("/");
    }
    return sb.toString();
  }

  /**
   * Retourne le path d'un document. Le path est construit à partir du path parent du document et de son nom.
   * 
   * @param doc
   * @return path
   */
  public static String getPath(FileDocument doc) {
    StringBuffer sb = new StringBuffer();
    sb.append(getParentPath(doc));
    sb.append(getDataName(doc));
    return sb.toString();
  }

  /**
   * Return the path of the parent for the document
   * 
   * @param doc
   * @return the path of the parent of the document
   */
  public static String getParentPath(FileDocument doc) {
    String parentPath = null;
    Set<Category> catSet = doc.getCategorySet();
    // The first category that yields a path wins, so the result depends on the iteration order of
    // the category set. If none yields a path, the document falls back to its workspace path.
    for (Iterator<Category> itCat = catSet.iterator(); itCat.hasNext();) {
      Category category = itCat.next();
      parentPath = getPath(category, doc.getWorkspace());
      if (parentPath != null) {
        break;
      }
    }
    if (parentPath == null) {
      parentPath = CatWebdavUtil.getPath(doc.getWorkspace());
    }
    return parentPath;
  }
  
  /**
   * Returns the ancestors of the category (itself included), starting at the first
   * root category of the workspace met from the top. The channel root category is
   * never returned.
   * 
   * @param cat
   * @param w
   * @return the category list or null if no ancestor is a root category of the workspace
   */
  private static List<Category> getCategoryAncestorList(Category cat, Workspace w) {
    List<Category> ancestors = new ArrayList<Category>();
    Set<Category> rootCategories = getWorkspaceRootCategorySet(w);
    List<Category> allAncestors = new ArrayList<Category>();
    Category c = cat;
    // Collects the category and every parent up to the top, then reverses the list so it runs
    // top-down.
    while (true) {
      allAncestors.add(c);
      c = c.getParent();
      if (c == null) {
        break;
      }
    }
    Collections.reverse(allAncestors);
    boolean hasReachedWorkspaceCategory = false;
    for (Category category : allAncestors) {
      if (rootCategories.contains(category)) {
        hasReachedWorkspaceCategory = true;
      }
      // For the chain Root > A > B > C, with B as a root category of the workspace, the result is
      // [B, C]. The channel root is skipped even when it is itself a root category of the
      // workspace.
      if (hasReachedWorkspaceCategory && category != CatWebdavUtil.getRootCategory()) {
        ancestors.add(category);
      }
    }
    if (!hasReachedWorkspaceCategory) {
      return null;
    }
    return ancestors;
  }

  /**
   * Returns the workspace's categories that are the channel root or lie under it, or an empty set
   * for a null workspace.
   */
  static Set<Category> getWorkspaceRootCategorySet(Workspace w) {
    if (w == null) {
      return Collections.emptySet();
    }
    Category rootCategory = getRootCategory();
    Set<Category> rootCategories = new HashSet<Category>();
    for (Iterator<Category> itCategory = w.getCatSet().iterator(); itCategory.hasNext();) {
      Category category = itCategory.next();
      if (category == rootCategory || category.hasAncestor(rootCategory)) {
        rootCategories.add(category);
      }
    }
    return rootCategories;
  }

  public static Category getRootCategory() {
    return channel.getRootCategory();
  }

  public static int getMaxWebFolderLength() {
    // Falls back to 2000 when the property is unset.
    return Util.toInt(channel.getProperty(MAX_WEB_FOLDER_LENGTH, ""), 2000);
  }

  /**
   * Uses the category id instead of the chain of names, so it gives a one-level path under the
   * workspace.
   */
  public static String getPathShort(Category cat, Workspace w) {
    StringBuffer path = new StringBuffer();
    path.append(CatWebdavUtil.getPath(w));
    path.append(cat.getId()).append("/");
    return path.toString();
  }

}
