package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.TypeEntry;
import com.daldator.jcms.ui.IconManager;
import com.daldator.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * The data icon tag can display an icon for a given data. The tag will use
 * the method getDataIcon() and getDataIconCSS() from the Data API. This way,
 * a Data can choose the way is his icon is computed or how it uses CSS styles.<br>
 * You should use this tag if the object has a dynamic icon (in most case,
 * the icon depends on the data state, see Content for example) or if you want
 * to add a specific CSS styles.
 *
 * <p>If the object you use only uses the class and its title is not important to know, you can
 * directly use the {@link IconTag} tag.</p>
 *
 * @see com.daldator.jcms.Data#getDataIcon()
 * @see com.daldator.jcms.Data#getDataIconCSS()
 * @see IconTag
 */
public class DataIconTag extends IconTag {

  public static final String REVISION = "$Revision: 67007 $";

  /** Data */
  protected Data    data                   = null;

  /** Class used to guessed icon */
  protected Class<?> clazz                  = null;

  /** Add a text alternative and title */
  protected boolean addTextualAlternative = false;

  /**
   * Set the data used to find an icon
   * @param data
   */
  public void setData(Data data) {
    this.data = data;
  }

  /**
   * Set the class used to guessed the icon
   * @param clazz
   */
  public void setClass(Class<?> clazz) {
    this.clazz = clazz;
  }

  /**
   * If set to true, add a title and alternative text to the icon using the alt and title arguments
   * @param addTextualAlternative
   */
  public void setAddTextualAlternative(boolean addTextualAlternative) {
    this.addTextualAlternative = addTextualAlternative;
  }

  @Override
  protected void clean() {
    data = null;
    clazz = null;
    addTextualAlternative = false;
    super.clean();
  }

  /**
   * Fills src, alt, title and css before the parent renders. When both data and clazz are set,
   * clazz takes precedence and data is ignored.
   */
  protected void prepareIconAttributes() {
    // The data and the class are null...
    if (data == null && clazz == null) {
      // With neither set, the attributes stay exactly as given on the tag.
      return;
    }

    String userLang = (String) ((HttpServletRequest) pageContext.getRequest()).getAttribute("userLang");

    if (Util.notEmpty(clazz)) {
      // The class is used to guess the icon source
      this.src = IconManager.getInstance().getClassIcon(clazz);

      TypeEntry typeEntry = Channel.getChannel().getTypeEntry(clazz);
      if (typeEntry != null) {
        // An explicit title is kept. In this branch only title is derived; alt is left as given.
        if (title == null && addTextualAlternative) {
          title = typeEntry.getLabel(userLang);
        }
      }
    } else {
      // Compute the data icon from the data
      this.src = data.getDataIcon();
      // Compute the alternative text and the title from the data
      if (addTextualAlternative) {
        // The explicit alt and title take precedence over what the data provides.
        if (Util.isEmpty(alt)) {
          alt = JcmsUtil.unescapeHtml(data.getDataIconAlt(userLang));
        }
        if (title == null) {
          title = JcmsUtil.unescapeHtml(data.getDataIconTitle(userLang));
        }
        // Runs after title is computed, so a data object with no alt text falls back to its title.
        if (Util.isEmpty(alt)) {
          alt = title;
        }
      }
      // An explicit css attribute takes precedence over the CSS the data provides.
      if (this.css == null) {
        this.css = data.getDataIconCSS();
      }
    }
 }

 /**
  * prepareIconAttributes must run before super.doStartTag(), because the parent renders from the
  * fields it sets.
  */
 @Override
 public int doStartTag() throws JspException {
   prepareIconAttributes();
   return super.doStartTag();
 }
}
