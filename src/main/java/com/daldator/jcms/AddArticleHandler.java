/*
 * Turns an "add" request into a redirect to the Article editor. processAction lets the parent
 * handle the request first. Only if the parent returns false and opAdd is set does performAdd
 * build the editor URL from the workspace id, each submitted title and a redirect placeholder.
 * setOpAdd must be called for the add path to run.
 */
package com.daldator.jcms;

import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.util.Util;

import java.io.IOException;

import org.apache.log4j.Logger;

public class AddArticleHandler extends EditPublicationHandler {

  public static final String  REVISION = "$Revision: 107554 $";

  private static final Logger LOGGER   = Logger.getLogger(AddArticleHandler.class);

  // ---------------------------------------------------------------------
  // Misc Attributes
  // ---------------------------------------------------------------------
  protected boolean           opAdd;

  /**
   * Titles kept for performAdd in addition to the parent's copy.
   */
  private String[]            _title;

  @Override
  public boolean processAction() throws IOException {
    // The parent runs first; the add path is reached only when the parent returns false.
    return super.processAction() ? true : validateAdd() ? performAdd() : false;
  }

  public boolean validateAdd() throws IOException {
    if (!this.opAdd) {
      return false;
    }

    return true;
  }

  @Override
  public void setTitle(String[] s) {
    this._title = s;
    super.setTitle(s);
  }

  public boolean performAdd() throws IOException {
    // The number is only an initial capacity; the buffer grows as needed.
    StringBuffer v = new StringBuffer(212);
    v.append("types/Article/editArticle.jsp?ws=").append(getWorkspace().getId());
    if (Util.notEmpty(_title)) {
      // Each title becomes its own title parameter, so two titles give two, and a blank one yields
      // an empty value.
      for (String title : _title) {
        v.append("&title=");
        if (Util.notEmpty(title)) {
          v.append(HttpUtil.encodeForURL(title));
        }
      }
    }
    // The placeholder is sent literally, URL-encoded.
    v.append("&redirect=").append(HttpUtil.encodeForURL("$DISPLAY_URL$"));
    setRedirect(v.toString());
    return true;
  }

  /**
   * Enables the add operation, whatever the given value.
   * 
   * @param opAdd ignored
   */
  public void setOpAdd(boolean opAdd) {
    // Also sets the inherited op flag.
    this.op = true;
    this.opAdd = true;
  }

  @Override
  public Class<? extends Publication> getPublicationClass() {
    try {
      // Falls back to the inherited pubClass when the Article class cannot be resolved.
      return (Class<? extends Publication>) channel.getClass("Article");
    } catch (ClassNotFoundException e) {
      LOGGER.error(e, e);
      return pubClass;
    }
  }

}
