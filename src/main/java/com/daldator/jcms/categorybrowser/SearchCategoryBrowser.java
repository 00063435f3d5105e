/*
 * Offers a search link on every category: accept returns true for any context, and the url points
 * the query resource at the context's category.
 */
package com.daldator.jcms.categorybrowser;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.ResourceHelper;
import com.daldator.util.Util;

/**
 * Implementation of {@link CategoryBrowser} to search publications on a category.
 */
public class SearchCategoryBrowser implements CategoryBrowser {

  private Channel channel;

  public SearchCategoryBrowser() {
    channel = Channel.getChannel();
  }

  @Override
  public boolean accept(CategoryBrowserContext ctx) {
    return true;
  }

  @Override
  public String getUrl(CategoryBrowserContext ctx) {
    // An optional request attribute is appended as it is; for example, category id c1 with no
    // attribute gives the query path followed by '?cids=c1'. The context must carry a category.
    String suffix = Util.getString(channel.getCurrentServletRequest().getAttribute("category-list-query-suffix"), "");
    return ResourceHelper.getQuery() + "?cids=" + ctx.getCategory().getId() + (Util.notEmpty(suffix) ? suffix : "");
  }

  @Override
  public String getLabel(CategoryBrowserContext ctx) {
    return JcmsUtil.glp(ctx.getLanguage(), "category.category-browser.search");
  }

  @Override
  public String getIcon(CategoryBrowserContext ctx) {
    return "search";
  }

}
