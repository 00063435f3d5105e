package com.daldator.jcms.taglib;

import com.daldator.jcms.AssociatedFilesManager;
import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.ui.IconManager;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Displays a link to the PDF version of a channel file or of a file document.
 * 
 * @small
 */
public class PdfTag extends TagSupport
                    implements JcmsConstants {

  public static final String REVISION = "$Revision: 119523 $";

  String           filename;

  FileDocument     doc;
  
  /**
   * An empty target means no target attribute is written on the link.
   */
  String target = "";

  /**
   * Defines the file whose PDF is linked
   */
  public void setFile(String name) {
    filename = name;
  }

  /**
   * Defines the document whose PDF is linked
   */
  public void setDoc(FileDocument doc) {
    this.doc = doc;
  }
  
  public void setTarget(String target) {
    this.target = target;
  }

  /**
   * Start Tag for PdfTag: check the filename, exit if empty, or check existence
   * of the associated file
   */
  public int doStartTag() throws JspException {
    try {
      File pdf = null;
      // A document takes precedence over the file attribute. Its filename replaces the one given.
      if (doc != null) {
        filename = doc.getFilename();
        pdf = doc.getAssociatedPDF();
      }
      // Without a filename, nothing is written.
      if (Util.isEmpty(filename)) {
        return SKIP_BODY;
      }

      Channel channel = Channel.getChannel();
      String userLang = (String) pageContext.getRequest().getAttribute("userLang");

      // When no PDF comes from the document, a .pdf file links to itself. Any other file uses an
      // associated file named after it, e.g. "report.doc" gives "report.doc.pdf".
      if (pdf == null) {
        File file = new File(channel.getRealPath(filename));
        if (!filename.endsWith(".pdf")) { // associated PDF
          pdf = AssociatedFilesManager.getInstance().getFile(file, file.getName() + ".pdf");
        } else
          pdf = file;
      }

      if (pdf == null) {
        return SKIP_BODY;
      }
      
      String filenamepdf = pdf.getName();
      // A PDF that does not exist on disk produces no link.
      if (!pdf.exists()) {
        return SKIP_BODY;
      }

      String pdfUrl = channel.getRelativePath(pdf);
      // The link title is localized with the language found in the userLang request attribute.
      String title = JcmsUtil.glp(userLang, "tag.pdf.title");
      String link = "<a href='" + pdfUrl + "' " + (Util.notEmpty(target) ? "target='"+target+"'" : "") + ">" + "" + IconManager.getInstance().getHtmlIcon("pdf", "PDF", title, null) + "</a>";
      pageContext.getOut().print(link);
    } catch (IOException e) {
      throw new JspException("PdfTag: " + e.getMessage());
    }
    return SKIP_BODY;
  }

  // doEndTag() is called when tag is closed (it's called even if there is no
  // body)
  public int doEndTag() {
    return EVAL_PAGE;
  }

}
