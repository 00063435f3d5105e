package com.daldator.jcms.upload;

import com.daldator.jcms.Channel;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;

/**
 * Singleton class for uploading files to jCore. <b>NOTE:</b> It uses
 * {@code Apache Commons FileUpload} internaly.
 */
public class UploadManager {

  public static final String REVISION = "$Revision: 132971 $";

  // Logger
  private static final Logger logger = Logger.getLogger(UploadManager.class);

  public static final String PLUPLOAD_VERSION = "1.5.8";
  
  // Instance
  private static UploadManager manager = null;

  /**
   * Constructor
   */
  private UploadManager() {
  }

  /**
   * Retrieve the instance of the <code>UploadManager</code>.
   * 
   * @return the <code>UploadManager</code>.
   */
  public static synchronized UploadManager getInstance() {
    if (manager == null) {
      logger.info("Init the UploadManager");
      manager = new UploadManager();
      // Builds the upload item map at first access to the singleton.
      manager.getLRUMap(); // Init LRUMap
    }

    return manager;
  }

  /**
   * Caches the plupload i18n script path per user language, or null when no file exists. The disk
   * is then checked only once per language.
   */
  HashMap<String, String> jcmsLangToPluploadI18nFile = new HashMap<String, String>(); 
  
  /**
   * Add upload scripts into the context.
   * 
   * @param jcmsContext Context used to store scripts and css.
   */
  public synchronized void addUploadComponentScripts(JcmsJspContext jcmsContext) {  
    String pl = "js/lib/plupload-" + UploadManager.PLUPLOAD_VERSION;
    jcmsContext.addCSSHeader(pl + "/js/jquery.plupload.queue/css/jquery.plupload.queue.css");
    jcmsContext.addCSSHeader("css/daldator/core/daldator-plupload.css");
    jcmsContext.addJavaScript(pl + "/js/plupload.full.js");
    if (!jcmsLangToPluploadI18nFile.containsKey(jcmsContext.getUserLang())) {
      Channel channel = Channel.getChannel();
      // The plupload language key defaults to the user language and can be remapped with
      // plupload.languagekey-mapping.<lang>. Example: with plupload 1.5.8 and "fr" this gives
      // js/lib/plupload-1.5.8/js/i18n/fr.js.
      String location = pl + "/js/i18n/" + channel.getProperty("plupload.languagekey-mapping." + jcmsContext.getUserLang(), jcmsContext.getUserLang()) + ".js";  
      File i18nFile = new File(channel.getRealPath(location));
      
      // A null value marks a missing file; containsKey above still finds the entry, so the file is
      // not looked up again.
      jcmsLangToPluploadI18nFile.put(jcmsContext.getUserLang(), i18nFile.exists() ? location : null);
    }
    String langFileLocation = jcmsLangToPluploadI18nFile.get(jcmsContext.getUserLang());
    if (langFileLocation != null) {
      jcmsContext.addJavaScript(langFileLocation);
    }
    
    // Added after plupload.full.js and the translation file, so the core script comes before the
    // queue widget and the local wrapper.
    jcmsContext.addJavaScript(pl + "/js/jquery.plupload.queue/jquery.plupload.queue.js");
    jcmsContext.addJavaScript("js/daldator/core/daldator-plupload.js");
  }

  /**
   * Generate the HTML code for the upload component. Will load automatically
   * the requirements scripts (plupload, jquery, css).
   * 
   * @param fieldName The name of the field (used for the CSS class)
   * @param jcmsContext The context that will be updated scripts / css
   * 
   * @return the upload component HTML
   * 
   * @see #getUploadComponent(JcmsJspContext, String, String, String, boolean, boolean)
   */
  public String getUploadComponent(JcmsJspContext jcmsContext, String fieldName) {
    return getUploadComponent(jcmsContext, fieldName, jcmsContext.glp("ui.com.lbl.plupload.drop"), jcmsContext.glp("ui.com.btn.plupload"), true, logger.isDebugEnabled());
  }

  /**
   * <pre>
   * Generate the HTML code for the upload component. Will load automatically
   * the requirements scripts (plupload, jquery, css).
   * 
   * 
   * Example:
   *     <%=uploadManager.getUploadComponent(jcmsContext, "field-name", jcmsContext.glp("ui.com.lbl.plupload.drop"), jcmsContext.glp("ui.com.lbl.plupload.add"), true, logger.isDebugEnabled())%>
   * 
   * Notes:
   * - the {@code dropLabel} string will be host (or undefined) in the HTML with the class {@code plupload-drop}.
   * - the {@code browseLabel} string will be host (or undefined) in the HTML with the class {@code plupload-browse}.
   * - the file list will be host with the class {@code plupload-files}
   * - the log zone will be host with the class {@code plupload-logs}
   * </pre>
   * 
   * @param fieldName The name of the field (used for the CSS class)
   * @param dropLabel The label to display when the file manager is empty.
   * @param browseLabel The label to add new files to the list.
   * @param showFileList Show the current files in the pool.
   * @param showLogs Show the logs of the upload manager.
   * @param jcmsContext The context that will be updated scripts / css
   * 
   * @return the upload component HTML
   */
  public String getUploadComponent(JcmsJspContext jcmsContext, String fieldName, String dropLabel, String browseLabel, boolean showFileList, boolean showLogs) {
    addUploadComponentScripts(jcmsContext);
      
    // An empty field name adds no field-specific class, leaving only "plupload".
    String classField = Util.notEmpty(fieldName) ? "plupload-field-" + fieldName : "";
    
    StringBuilder html = new StringBuilder();
    html.append("<div class='plupload " + classField + "'>");
    
    if (Util.notEmpty(dropLabel)) {
      // Labels are appended as they are, so any markup they contain is rendered.
      html.append("\n<div class='plupload-drop drop-default' style='display:none'><img src='s.gif' class='arrow' alt=''/>" + dropLabel + "</div>");
    }
    
    if (Util.notEmpty(browseLabel)) {
      html.append("\n<a class='plupload-browse'><img src='s.gif'/>" + browseLabel + "</a>");
    }

    if (showFileList) {
      html.append("\n<ul class='plupload-files'></ul>");
    }

    if (showLogs) {
      html.append("\n<div class='plupload-logs'></div>");
    }
    
    html.append("</div>");

    return html.toString();
  }

  /**
   * Retrieve all uploaded files from the request object specified in the context by the upload component.
   *
   * @param jcmsServlet Context containing the request.
   * @param fileInputName Name of the file input.
   * @param fileUploadOptions Options for the upload check / parse / store.
   *
   * @return a list of the uploaded files related to the file input name.
   */
  @SuppressWarnings("unchecked")
  public List<DocUploadInfo> getUploadedFiles(JcmsContext jcmsServlet, String fileInputName, FileUploadOptions fileUploadOptions) {
    // Returns null when there is no request or nothing was uploaded for this input.
    if (jcmsServlet.getRequest() == null) {
      return null;
    }
  
    Object file = internalRetrieveUpload(jcmsServlet, fileInputName);
    if (file == null) {
      return null;
    }
  
    List<DocUploadInfo> toReturn = null;
    if (file instanceof FileItem) {
      toReturn = new ArrayList<DocUploadInfo>(1);
      toReturn.add(retrieveUploadedFile((FileItem) file, fileUploadOptions));
    } else if (file instanceof List) {
      List<?> list = (List<?>) file;
      // A list of DocUploadInfo is a result an earlier call already stored in the request,
      // returned without reprocessing. Only the first element is inspected to decide.
      if (list.iterator().next() instanceof DocUploadInfo) {
        return (List<DocUploadInfo>) list;
      }
  
      toReturn = new ArrayList<DocUploadInfo>(list.size());
      for (FileItem item : (List<FileItem>) list) {
        if (item == null) {
          continue;
        }
        toReturn.add(retrieveUploadedFile(item, fileUploadOptions));
      }
    }
    // Stores the result under the input name, so a second call in the same request returns it
    // without running doUpload again.
    jcmsServlet.getRequest().setAttribute(fileInputName, toReturn);
  
    return toReturn;
  }

  private DocUploadInfo retrieveUploadedFile(FileItem item, FileUploadOptions options) {
    DocUploadInfo dui = new DocUploadInfo();
    dui.doUpload(item, options);
    return dui;
  }

  /**
   * <pre>
   * Retrieve the uploaded file from the request object specified in the context by the upload component.
   * 
   * NOTE: This methode are coming from the previous version.
   * 
   * @param jcmsContext Context containing the request.
   * @param fileInputName Id of the file input.
   * @param checkAllowedTypes Should we check the extentions?
   * @param checkHTMLContent Unused.
   *
   * @return the uploaded file associated with the file input name.
   * 
   * @see #getUploadedFiles(JcmsContext, String, FileUploadOptions) 
   */
  @Deprecated
  public Object getUploadedFile(JcmsContext jcmsContext, String fileInputName, boolean checkAllowedTypes, boolean checkHTMLContent) {
    List<DocUploadInfo> list = getUploadedFileList(jcmsContext, fileInputName, checkAllowedTypes, checkHTMLContent);
    if (list == null) {
      return null;
    } else if (list.size() == 1) {
      // A single upload comes back as the DocUploadInfo itself, several as the list.
      return list.iterator().next();
    }
    return list;
  }

  /**
   * Retrieve the uploaded file from the request object specified in the context by the upload component.
   *
   * @param jcmsContext Context containing the request.
   * @param fileInputName Name of the file input.
   * @param checkAllowedTypes Should we check the extentions?
   * @param checkHTMLContent Unused.
   *
   * @return a list of the uploaded files related to the file input name.
   * 
   * @see #getUploadedFiles(JcmsContext, String, FileUploadOptions)
   */
  @Deprecated
  public List<DocUploadInfo> getUploadedFileList(JcmsContext jcmsContext, String fileInputName, boolean checkAllowedTypes, boolean checkHTMLContent) {
    // checkAllowedTypes maps to setFileDocument; checkHTMLContent is not used.
    FileUploadOptions options = new FileUploadOptions().setFileDocument(checkAllowedTypes);

    return getUploadedFiles(jcmsContext, fileInputName, options);
  }


  /**
   * Retrieve the uploaded file from the request object specified in the context by the upload component.
   *
   * @param fileItem A fileitem.
   * @param checkAllowedTypes Should we check the extentions?
   *
   * @return the uploaded file associated with the file input name.
   * 
   * @see #getUploadedFiles(JcmsContext, String, FileUploadOptions)
   */
  @Deprecated
  public DocUploadInfo retrieveUploadedFile(FileItem fileItem, boolean checkAllowedTypes, boolean checkHTMLContent) {
    FileUploadOptions options = new FileUploadOptions().setFileDocument(checkAllowedTypes);
    
    return retrieveUploadedFile(fileItem, options);
  }

  
  @SuppressWarnings("unchecked")
  private Object internalRetrieveUpload(JcmsContext jcmsServlet, String fileInputName) {
    HttpServletRequest request = jcmsServlet.getRequest();
    if (request == null) {
      return null;
    }
    
    // Maybe present in the request
    Object toReturn = request.getAttribute(fileInputName);
    if (toReturn != null) {
      return toReturn;
    }
    
    String token = request.getParameter("plupload-token");
    // Without a plupload-token parameter there is nothing to look up, so null is returned.
    if (token == null) {
      return toReturn;
    }
    
    return  getInstance().retrieveFileItem(jcmsServlet, token, fileInputName);
  }
  
  Map<String, FileItem> lruMap = null;
  private Map<String, FileItem> getLRUMap() {
    if (lruMap != null) {
      return lruMap;
    }
    
    // Access-ordered LinkedHashMap capped at 1000 entries. Once a put pushes the size past 1000,
    // the least recently accessed entry is evicted. It is synchronized because all requests share
    // the singleton.
    lruMap = Collections.synchronizedMap(new LinkedHashMap<String, FileItem>(1000, 0.75f, true) {
      @Override
      public boolean removeEldestEntry(Map.Entry<String, FileItem> eldest) {
        return size() > 1000;
      }
    });
    
    return lruMap;
  }
  
  @SuppressWarnings("unchecked")
  public void storeFileItem(JcmsJspContext jcmsContext, String fileInputName, String token, FileItem item) {
    Map currentLRUMap = getLRUMap();
    if (currentLRUMap == null) {
      return ;
    }
    
    // Key is inputName_token, plus _memberId when someone is logged in. Example: input "file",
    // token "abc" and member "j_2" give "file_abc_j_2".
    String mapKey = fileInputName + "_" + token + 
        (jcmsContext.getLoggedMember() != null ? "_" + jcmsContext.getLoggedMember().getId() : "");
    
    synchronized (currentLRUMap) {
      Object previous = currentLRUMap.get(mapKey);
      
      // A second item under the same key turns the entry into a list, and further items are appended
      // to it.
      if (previous == null) {
        currentLRUMap.put(mapKey, item);
      } else if (previous instanceof List){
        ((List<FileItem>) previous).add(item);
      } else {
        List<FileItem> fileItems = new ArrayList<FileItem>();
        fileItems.add((FileItem) previous);
        fileItems.add(item);
        currentLRUMap.put(mapKey, fileItems);
      }
    }
  }
  
  @SuppressWarnings("unchecked")
  public FileItem removeFileItem(JcmsJspContext jcmsContext, String fileInputName, String token, String fileName) {
    Map<String, FileItem> currentLRUMap = getLRUMap();
    if (currentLRUMap == null) {
      return null;
    }
    
    String mapKey = fileInputName + "_" + token + 
        (jcmsContext.getLoggedMember() != null ? "_" + jcmsContext.getLoggedMember().getId() : "");
    
    Object previous = currentLRUMap.get(mapKey);
    if (previous == null) {
      return null;
    }
    
    // Removes the first item with a matching name. The entry is then dropped when the list is
    // empty, or collapsed back to a single FileItem when one remains.
    if (previous instanceof List) {
      List<FileItem> fileList = (List<FileItem>) previous;
      FileItem current = null;
      for (Iterator<FileItem> iterator = fileList.iterator(); iterator.hasNext();) {
        FileItem candidate = iterator.next();
        if (candidate.getName().equals(fileName)) {
          current = candidate;
          iterator.remove();
          break;
        }
      }
      
      if (Util.isEmpty(fileList)) {
        currentLRUMap.remove(mapKey);
      }
      
      if (fileList.size() == 1) {
        currentLRUMap.put(mapKey, fileList.iterator().next());
      }
      return current;
    } 
    
    // A single stored item is removed whatever fileName is given.
    currentLRUMap.remove(mapKey);
    return (FileItem) previous;
  }
  
  public void removeAllFileItem(JcmsJspContext jcmsContext, String fileInputName, String token) {
    Map<String, FileItem> currentLRUMap = getLRUMap();
    if (currentLRUMap == null) {
      return ;
    }
    
    currentLRUMap.remove(fileInputName + "_" +  token + 
        (jcmsContext.getLoggedMember() != null ? "_" + jcmsContext.getLoggedMember().getId() : ""));
  }
  
  public Object retrieveFileItem(JcmsContext jcmsServlet, String token, String fileInputName) {
    Map<String, FileItem> currentLRUMap = getLRUMap();
    if (currentLRUMap == null) {
      return null;
    }
    
    // Key is inputName_token, plus _memberId when someone is logged in.
    String key = fileInputName + "_" +  token  +
        (jcmsServlet.getLoggedMember() != null ? "_"  + jcmsServlet.getLoggedMember().getId() : "");

    Object toReturn = currentLRUMap.get(key);

    // The entry is consumed, so a second retrieval for the same key returns null.
    currentLRUMap.remove(key);

    return toReturn;
  }
}
