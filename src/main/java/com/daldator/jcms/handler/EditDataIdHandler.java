/*
 * Admin/dev form handler that finds a data object from an id, a descriptive URL or an uploaded
 * file's URL, then sends the user to editing, display or XML export by setting the
 * "modal.redirect" request attribute. setDataId resolves the data and sets the inherited id;
 * processAction checks access, falls back to getPublication, and runs the first of inspect, edit,
 * display and xml whose validation passes. Each validation requires resolved data, and display and
 * XML add checks of their own on the data type and the client IP.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.AssociatedFilesManager;
import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.DescriptiveURLs;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.mashup.ExportManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ServletUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class EditDataIdHandler extends EditDataHandler {

   String  dataId;
   Data    data;
   boolean opEdit;
   boolean opDisplay;
   boolean opXml;
   boolean opInspect;

   // ------------------------------------------------------------
   // Init
   // ------------------------------------------------------------
   @Override
   public boolean processAction() throws IOException {
      // A forbidden response counts as handled, so true stops any further form processing.
      if (!checkAccess("admin/dev")) {
         sendForbidden(request, response);
         return true;
      }

      // Auto init data if doesn't pass as attribute
      if (data == null) {
         data = getPublication();
      }
      
      // Without an operation parameter nothing is dispatched, though data may already be resolved
      // for display.
      if (!op) {
         return false;
      }

      // Access control
      if (data != null && !data.canBeReadBy(loggedMember)) {
         // Unreadable data is cleared, so later getters return null instead of the object.
         data = null;
         setWarningMsg(glp("msg.auth-required2"));
         return false;
      }

      if (validateInspect()) {
         return performInspect();
      }
      if (validateEdit()) {
         return performEdit();
      }
      if (validateDisplay()) {
         return performDisplay();
      }
      if (validateXml()) {
         return performXml();
      }

      return false;
   }

   public boolean validateInspect() {
      if (!opInspect) {
         return false;
      }
      if (!validateData()) {
         return false;
      }

      return true;
   }

   /**
    * Inspect has no action of its own and returns false, so the page renders with the resolved
    * data.
    */
   public boolean performInspect() {
      return false;
   }

   public boolean validateEdit() {
      if (!opEdit) {
         return false;
      }
      if (!validateData()) {
         return false;
      }

      return true;
   }

   public boolean performEdit() {
      request.setAttribute("modal.redirect", "edit.jsp?id=" + data.getId());
      return true;
   }

   public boolean validateDisplay() {
      if (!opDisplay) {
         return false;
      }
      if (!validateData()) {
         return false;
      }
      if (!showDisplay()) {
         return false;
      }

      return true;
   }

   public boolean performDisplay() {
      request.setAttribute("modal.redirect", data.getDisplayUrl(userLocale));
      return true;
   }

   public boolean validateXml() {
      if (!opXml) {
         return false;
      }
      if (!validateData()) {
         return false;
      }
      if (!showXml()) {
         return false;
      }

      return true;
   }

   public boolean performXml() {
      request.setAttribute("modal.redirect", "admin/exportXml.jsp?id=" + data.getId());
      return true;
   }

   protected boolean validateData() {
      if (data != null) {
         return true;
      }

      // The submitted id is HTML-encoded before being placed in the warning message.
      setWarningMsg(glp("ui.adm.mn.dev.edit-data.invalid", HttpUtil.encodeForHTML(dataId)));
      return false;
   }

   // ------------------------------------------------------------
   // Fields
   // ------------------------------------------------------------
   public void setDataId(String id) {
      dataId = id;

      // The value may also be the URL of the publication
      String url = dataId.trim();

      // Get url from baseUrl
      String baseUrl = channel.getUrl();
      if (url.startsWith(baseUrl)) {
         url = url.substring(baseUrl.length());
      }

      // Get url from baseUrl
      baseUrl = ServletUtil.getBaseUrl(request);
      if (url.startsWith(baseUrl)) {
         url = url.substring(baseUrl.length());
      }

      // Try getting file document from relative url
      if (url.startsWith("upload/docs/")) {
         String relPath = url;
         // Associated files resolve to the file they originate from
         if (relPath != null && relPath.contains(".associated")) {
            String filePath = channel.getRealPath("/upload/", url);
            if (filePath != null) {
               relPath = channel.getRelativePath(AssociatedFilesManager.getInstance().getOriginatedFile(new File(filePath)));
            }		    	 
         }
         data = FileDocument.getFileDocumentFromFilename(relPath);
      }

      // Try getting data from descriptive url
      if (data == null) {
         String docId = DescriptiveURLs.getId(url);
         if (docId != null) {
            data = channel.getData(docId);
         }
      }
      
      // Try getting data from id
      if (data == null) {
         // The final fallback looks up the raw, untrimmed value as an id.
         data = channel.getData(dataId);
      }
      
      // Update data id
      super.setId(JcmsUtil.getId(data));
   }

   public String getAvailableDataId() {
      return dataId;
   }

   public Data getAvailableData() {
      return data;
   }

   // ------------------------------------------------------------
   // operations
   // ------------------------------------------------------------
   public void setOpEdit(String x) {
      op = true;
      opEdit = true;
   }

   public void setOpDisplay(String x) {
      op = true;
      opDisplay = true;
   }

   public void setOpXml(String x) {
      op = true;
      opXml = true;
   }

   public void setOpInspect(String x) {
      op = true;
      opInspect = true;
   }

   // ------------------------------------------------------------
   // Utils
   // ------------------------------------------------------------
   public boolean showXml() {
      HttpServletRequest httpRequest = getRequest();
      String remoteAddr = httpRequest.getRemoteAddr();
      return ExportManager.getInstance().checkIP(remoteAddr);
   }

   public boolean showDisplay() {
      // Only these four types have a display page; other data fails validateDisplay.
      return data instanceof Publication || data instanceof Member || data instanceof Category || data instanceof Workspace;
   }

   public boolean showEdit() {
      // Only publications need the member's work right; any other type, and null data, may be
      // edited.
      if (data instanceof Publication && !loggedMember.canWorkOn((Publication) data)) {
         return false;
      }
      return true;
   }

   @Override
   public Class<? extends Data> getDataClass() {
      // Data.class when nothing was resolved, so the extra-data maps then use the base Data
      // defaults.
      return data == null ? Data.class : data.getClass();
   }

   /**
    * Requires resolved data; it removes, through the iterator, referring publications the logged
    * member cannot read from the set returned by the data.
    */
   public Set<Data> getReferrerSet() {
      Set<Data> usedBySet = data.getReferrerSet();

      for (Iterator<Data> iter = usedBySet.iterator(); iter.hasNext();) {
         Data d = iter.next();
         if (d instanceof Publication && !((Publication) d).canBeReadBy(loggedMember)) {
           iter.remove();
         }
      }

      return usedBySet;
   }

}
