/*
 * Builds the HTML link for one category node in the media browser's category tree. Each link
 * points back to the current request path and parameters, with the "cids" values replaced so that
 * clicking the node toggles that category in the handler's current selection. When the handler's
 * category mode is set to anything other than "one", the new selection is the whole set with this
 * category added or removed. Otherwise it is just this category, or a null value if it is already
 * selected. The request path and parameters are captured once, in the constructor.
 */
package com.daldator.jcms.media;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.widget.TreeCat;
import com.daldator.jcms.widget.TreeCatProxy;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class TreeCatMediaProxy extends TreeCatProxy  {

  Channel                     channel          = Channel.getChannel();
  MediaBrowserHandler         handler          = null;
  String                      resourcePath     = null;
  HashMap<String, String[]>   parameterMap     = null;

  /**
   * Passed as the patterns to remove when the link URL is rebuilt.
   */
  final String[]              REMOVE_PATTERNS  = new String[] { "start" };

  public TreeCatMediaProxy(MediaBrowserHandler handler) {
    this.handler = handler;
    this.resourcePath = ServletUtil.getResourcePath(handler.getRequest());
    // Taken once from the request and reused for every node link; the HashMap copy is shallow, so
    // the value arrays are shared with the request.
    parameterMap = new HashMap<>(handler.getRequest().getParameterMap());
  }

  @Override
  public String getNodeLink(TreeCat tc, String transformedCatValue, String catDisplayName, Category cat, int action) {
    String result = "";
    String icon = "<img src='s.gif' class='visual icon"+(tc.isNameHighlighted(cat)?" highlight":"")+"' alt=''/>";
    String[] categoryIdsArray;
    if (!Util.isEmpty(handler.getCatMode()) && !handler.getCatMode().equals("one")) {
      if(handler.getCategorySet().contains(cat)) {
        categoryIdsArray = dataCollectionToArrayList(handler.getCategorySet(), cat, null);
      } else {
        categoryIdsArray = dataCollectionToArrayList(handler.getCategorySet(), null, cat);
      }
    } else {
      if(handler.getCategorySet().contains(cat)) {
        // Clicking the already selected category in single mode yields one null value instead of
        // an id.
        categoryIdsArray = new String[]{null};
      } else {
        categoryIdsArray = new String[]{cat.getId()};
      }
    }
    String[] cidsKeyArray = getCidsKeyArray(categoryIdsArray.length);
    // An empty selection, such as removing the only selected category, gives length 0. The key
    // array is then still one "cids" and the value is {null}, so keys and values stay paired.
    String[] cidsValueArray = categoryIdsArray.length > 0 ? categoryIdsArray : new String[]{null};
    String newURL = ServletUtil.getUrlWithUpdatedParams(resourcePath, parameterMap, cidsKeyArray, cidsValueArray, REMOVE_PATTERNS, true);
    result = icon + "<a href='" + newURL + "'>" + catDisplayName + "</a>";
    return result;
  }

  protected static String[] getCidsKeyArray(int size) {
    // A size of 0 still produces one key, to match the one-element null value array.
    String[] cidsKey = new String[size > 0 ? size : 1];
    for(int i = 0; i < cidsKey.length; i++) {
      cidsKey[i] = "cids";
    }
    return cidsKey;
  }

  protected static String[] dataCollectionToArrayList(Collection<? extends Data> collection, Data dataToRemove, Data dataToAdd) {
    // A set removes duplicate entries, so the id order follows hash iteration, not the order of
    // the collection.
    HashSet<Data> result = new HashSet<>(collection);
    if(dataToRemove != null) {
      result.remove(dataToRemove);
    }
    if(dataToAdd != null) {
      result.add(dataToAdd);
    }

    String[] ids = new String[result.size()];
    int i = 0;
    for (Data data : result) {
      ids[i] = data.getId();
      i++;
    }
    return ids;
  }


}
