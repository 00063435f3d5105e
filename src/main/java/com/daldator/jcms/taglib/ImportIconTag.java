/*
 * JSP tag that prints an import-status icon for an imported publication, choosing between the
 * conflict, updated and plain imported states. A null or non-imported publication prints nothing.
 * For a conflict the icon is wrapped in a link to the conflict page for that publication. The
 * tooltip and icon letter are HTML-attribute encoded before being passed to IconManager.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.ui.IconManager;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Prints icons relative to the Imported/Exported publication.
 */
public class ImportIconTag extends TagSupport implements JcmsConstants {
  
  public static final String REVISION = "$Revision: 119523 $";
  
  private static final String ICON_IMPORTED = "import-pub";
  private static final String ICON_UPDATED  = "import-pub-updated";
  private static final String ICON_CONFLICT = "import-pub-conflict";
  
  private Publication pub;
  
  public void setPub(Publication v) {
    this.pub = v;
  }
  
  @Override
  public int doStartTag() throws JspException {
    try {
      if(pub == null) {
        return SKIP_BODY;
      }
      
      if(!pub.isImported()) {
        return SKIP_BODY;
      }
      
      printIcon();
      
    } catch (IOException e) {
      throw new JspException("ImportIconTag: " + e.getMessage());
    }
    
    return SKIP_BODY;
  }
  
  public int doEndTag() {
    return EVAL_PAGE;
  }
  

  /**
   * Starts from the imported state and overrides it. Conflict is checked first, so a publication
   * that is both conflicting and updated shows the conflict icon.
   */
  void printIcon() throws IOException {

    String userLang = (String) pageContext.getRequest().getAttribute("userLang");
    
    String typeInfo = ICON_IMPORTED;
    String icon = "I";
    String tooltip = JcmsUtil.glp(userLang, "ui.com.lbl.import.status.i");;
    String href = null;
    
    if (pub.hasImportConflict()) {
      typeInfo = ICON_CONFLICT;
      icon = "C";
      tooltip = JcmsUtil.glp(userLang, "ui.com.lbl.import.status.c");
      // For example, id x gives the relative link work/importConflict.jsp?id=x.
      href = "work/importConflict.jsp?id=" + pub.getId();
    } else if (pub.isImportUpdated()) {
      typeInfo = ICON_UPDATED;
      icon = "U";
      tooltip = JcmsUtil.glp(userLang, "ui.com.lbl.import.status.u");
    }
    
    
    tooltip = HttpUtil.encodeForHTMLAttribute(tooltip);
    icon = HttpUtil.encodeForHTMLAttribute(icon);
    
    JspWriter out = pageContext.getOut();

    String iconUrl = IconManager.getInstance().getHtmlIcon(typeInfo, icon, tooltip, null);
    
    // The anchor opens and closes only around the conflict icon; other states print the bare icon.
    if(href != null) {
      out.print("<a href='" + href + "'>");     
    }
    
    out.print(iconUrl);
    
     if(href != null) {
       out.print("</a>");       
     }
     
  }
}
