/*
 * Answers a GET with a Windows shortcut to a WebDAV folder or file on this server, built by
 * Win32Link and sent under a .lnk filename. The path and file request parameters are optional;
 * without them the link targets the base webdav URL.
 */
package com.daldator.jcms.webdav;

import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.servlet.JcmsServlet;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 *  Generate a link for Windows file system integration
 */
public class Win32LinkServlet extends JcmsServlet {

  private static final Logger logger = Logger.getLogger(Win32LinkServlet.class);

  public static final String REVISION = "$Revision: 72474 $";

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String  file  = request.getParameter("file");
    // setWebfolder strips this many characters from the path, so a path parameter shorter than the
    // base makes it throw.
    String  base  = ServletUtil.getBaseUrl(request) + "webdav";
    String  path  = Util.getString(request.getParameter("path"), base);
    // Used both as the name of the first folder id and as the download filename; without file the
    // text starts with "folders".
    String  name  = Util.buildID(Util.getString(file, "folders") + " on " + request.getServerName());
    
    JcmsContext jcmsContext = new JcmsContext(request, response);
    if(logger.isDebugEnabled()) {
      logger.debug("\nfile=" + file + "\npath=" + path + "\nlinkName=" + name);
    }

    Win32Link link = new Win32Link();

    if(Util.isEmpty(file)) {
      link.setWebfolder(name, path, base);
    } else {
      // path and file are joined with no separator added, so ".../a/" plus "f.txt" gives
      // ".../a/f.txt".
      link.setWebfile(name, path + file, base);
    }
    
    byte[] data = link.getBytes();
    
    response.setContentLength(data.length);

    // Print some header for IE
    
    if (jcmsContext.getBrowser().isIE5()) {
      response.setContentType("application/x-shortcut");
      response.setHeader("Content-Disposition", "inline; filename="+name+".lnk");
    }
    else {
      response.setHeader("Content-Disposition", "attachment; filename="+name+".lnk");
    }
    OutputStream os = response.getOutputStream();
    
    // Print data
    os.write(data);
    os.flush();
    os.close();
  }
}
