/*
 * Base form handler for editing any kind of data. It turns request operation flags into create,
 * update, delete, cancel and refresh steps, resolves submitted ids or multipart uploads into Data
 * objects, and merges extra-data maps. It also delegates to an optional type-extension handler
 * and, for REST requests, writes the HTTP status itself. processAction first checks the channel
 * and the extension, then runs the first wizard step whose validation passes. The op* flags, the
 * submitted arrays and the resolved id live on the handler, so one instance serves one request and
 * its setters must run before processAction.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataExtension;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.jcms.tracking.ReaderTrackerManager;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.upload.FileUploadOptions;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.restlet.data.Status;

/**
 * Handler for edit data jsp. Store content-independent behaviors.
 */
public abstract class EditDataHandler extends JcmsFormHandler {

   public static final String REVISION = "$Revision: 135601 $";


   private static final Logger logger = Logger.getLogger(EditDataHandler.class);
   
   /**
    * Each op* flag is set by its setter when the request carries that parameter; the matching
    * result* flag records the outcome and is read by handleRestResponse to pick the HTTP status.
    */
   protected boolean opCreate;
   protected boolean resultOpCreate = false;
   protected boolean opUpdate;
   protected boolean resultOpUpdate = false;
   protected boolean opDelete;
   protected boolean resultOpDelete = false;
   protected boolean opCancel;
   protected boolean opRefresh;
   
   /**
    * Empty until set; getAvailableExtraDataMap and getAvailableExtraDBDataMap look up stored data
    * with it, and a successful REST create puts it in the Location header.
    */
   protected String  id = "";
   
   /**
    * Optional handler for type extensions; every extension method here is a no-op success when it
    * is null.
    */
   protected EditTypeExtensionHandler extFormHandler;
   protected boolean                  isDeleteForced = false;

   // ------------------------------------------------------------
   // Init
   // ------------------------------------------------------------

   protected void sendRedirect() throws IOException {
      sendRedirect(redirect);
   }
   
   /**
    * In a REST request the validation result is replaced by the REST response, see restValidation.
    */
   @Override
   protected boolean afterValidation(boolean validated) throws IOException {
      return restValidation(validated);
   }
   
   @Override
   public boolean processAction() throws IOException {
      // Make sure the logged member is initialized
      getLoggedMember();
    
      // Data writing may be disabled on the channel
      if (!channel.isDataWriteEnabled()) {
        // Writing is refused before any operation runs, with the channel's own status text as the
        // warning.
        setWarningMsg(channel.getProperty("channel.data-write.status"));
        return false;
      }
      
      // The extension can veto the whole request before any wizard step is tried.
      if (extFormHandler != null && !extFormHandler.validateBeforeOp()) {
         return false;
      }

      // Only the first matching step runs, checked in the order previous, next, finish; when none
      // matches the request still counts as handled and true is returned.
      if (validatePrevious()) {
         return performPrevious();
      }
      if (validateNext()) {
         return performNext();
      }
      if (validateFinish()) {
         return performFinish();
      }

      return true;
   }
   
   @Override
   protected HashMap<String, Object> getControllerContext() {
      // The flags are added only when true, so templates must treat a missing key as false.
      HashMap res = super.getControllerContext();
      if (isDeleteForced) {
         res.put("isDeleteForced", Boolean.TRUE);
      }
      if (RestUtil.isRest(request)) {
         res.put("media.rest", Boolean.TRUE);
      }
      return res;
   }

   /**
    * DB data never gets regular extra data, but every Data, DB or not, receives the submitted
    * extra DB data.
    */
   public void setFields(Data d) {
      if (!(d instanceof DBData)) {
         d.updateExtraDataMap(__extraKeys, __extraValues);
      }
      d.updateExtraDBDataMap(__extraDBKeys, __extraDBValues);
   }

   public abstract Class<? extends Data> getDataClass();

   public Object getAvailableField(String name) {
      // Subclasses that expose fields by name must override this; the base version always throws
      // and names the concrete class in the message.
      throw new RuntimeException("getAvailableField(\"" + name + "\") not implemented by " + this.getClass().getCanonicalName());
   }

   public int getTabGroupMaxCount(String groupName) {
      return 0;
   }

   public Object getEnumValues(String field) {
      return null;
   }

   public Object getEnumLabels(String field, String lang) {
      return null;
   }

   // ------------------------------------------------------------
   // Extension form handler
   // ------------------------------------------------------------

   protected boolean validateCreateExtension(Data data) throws IOException {
      // The extension sees the data being created before it validates, so its checks can read the
      // main object.
      if (extFormHandler != null) {
         extFormHandler.setExtendedData(data);
         if (!extFormHandler.validateCreate()) {
            return false;
         }
      }
      return true;
   }

   protected DataExtension performCreateExtension() throws IOException {
      if (extFormHandler == null) {
         return null;
      }
      return extFormHandler.performCreate();
   }

   /**
    * When the stored data has no extension yet (dataExt is null), an update is validated as a
    * creation.
    */
   protected boolean validateUpdateExtension(DataExtension dataExt, Data data) throws IOException {
      if (extFormHandler == null) {
         return true;
      }
      extFormHandler.setExtendedData(data);
      if (dataExt == null) {
         return extFormHandler.validateCreate();         
      }
      return extFormHandler.validateUpdate();
   }

   /**
    * Returns either the newly created extension or the unchanged dataExt after an in-place update;
    * with no extension handler the input passes through untouched.
    */
   protected DataExtension performUpdateExtension(DataExtension dataExt) throws IOException {
      if (extFormHandler == null) {
         return dataExt;
      }

      if (dataExt == null) {
         return extFormHandler.performCreate();         
      }
      
      extFormHandler.performUpdate();
      return dataExt;
   }

   // ------------------------------------------------------------
   // cancel
   // ------------------------------------------------------------
   public boolean validateCancel() {
      // Cancel is valid only when the opCancel parameter was sent; performCancel then just
      // redirects.
      if (!opCancel) {
         return false;
      }

      return true;
   }

   public boolean performCancel() throws IOException {
      sendRedirect();
      return true;
   }

   // ------------------------------------------------------------
   // refresh
   // ------------------------------------------------------------
   public boolean validateRefresh() {
      if (!opRefresh) {
         return false;
      }

      return true;
   }

   /**
    * Always false, so a refresh never finishes the form and the page is rendered again.
    */
   public boolean performRefresh() throws IOException {
      return false;
   }

   /**
    * The parameter value is ignored: the parameter's presence sets the shared op flag, which makes
    * isFirstAccess return false, and the specific operation flag.
    */
   public void setOpCreate(String x) {
      op = true;
      opCreate = true;
   }

   public void setOpUpdate(String x) {
      op = true;
      opUpdate = true;
   }

   public void setOpDelete(String x) {
      op = true;
      opDelete = true;
   }

   public void setOpCancel(String x) {
      op = true;
      opCancel = true;
   }

   public void setOpRefresh(String x) {
      op = true;
      opRefresh = true;
   }
   
   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public void setForceDelete(String s) {
      // Any value Util.toBoolean cannot read as true leaves forced deletion off.
      isDeleteForced = Util.toBoolean(s, false);
   }
   
   public EditTypeExtensionHandler getExtFormHandler() {
      return extFormHandler;
   }

   public void setExtFormHandler(EditTypeExtensionHandler extFormHandler) {
      this.extFormHandler = extFormHandler;
   }
   
   // ------------------------------------------------------------
   // Extra methods
   // ------------------------------------------------------------
   public void setExtraKeys(String[] v) {
      __extraKeys = v;
   }

   public void setExtraValues(String[] v) {
      __extraValues = v;
   }

   /**
    * Parallel arrays where key i pairs with value i, so the values array must be at least as long
    * as the keys array; transient keeps them out of serialized state.
    */
   transient String[] __extraKeys, __extraValues;

   public Map<String, String> getAvailableExtraDataMap() {
      // Extra-data disabled for DB data
      Class<? extends Data> dataClass = getDataClass();
      // DB data classes get an empty map, matching setFields, which never writes regular extra
      // data for DBData.
      if (dataClass != null && DBData.class.isAssignableFrom(dataClass)) {
         return new HashMap<String, String>();
      }
      
      // Precedence is the class defaults, then the stored data's values, then the submitted pairs,
      // each later put overwriting the earlier one for the same key.
      Map<String, String> map = Data.getNewDefaultExtraDataMap(dataClass, null, true, true);
      
      // With no declared defaults the method stops here, so stored and submitted extra values are
      // not shown at all.
      if (Util.isEmpty(map)) {
         return map;
      }
      
      Data data = channel.getData(id);
      if (data != null) {
         HashMap extraDataMap = data.getExtraDataMap();
         if (Util.notEmpty(extraDataMap)) {
            map.putAll(extraDataMap);
         }
      }
      if (__extraKeys != null && __extraValues != null) {
         for (int i = 0; i < __extraKeys.length; i++) {
            map.put(__extraKeys[i], __extraValues[i]);
         }
      }
      return map;
   }

   public void setExtraDBKeys(String[] v) {
      __extraDBKeys = v;
   }

   public void setExtraDBValues(String[] v) {
      __extraDBValues = v;
   }

   transient String[] __extraDBKeys, __extraDBValues;

   /**
    * Same layering as getAvailableExtraDataMap, without the DB-data exclusion: defaults, then
    * stored extra DB data, then submitted pairs.
    */
   public Map<String, String> getAvailableExtraDBDataMap() {
      Map<String, String> map = Data.getNewDefaultExtraDBDataMap(getDataClass(), null, true, true);
      
      if (Util.isEmpty(map)) {
         return map;
      }
      
      Data data = channel.getData(id);
      if (data != null) {
         Map extraDBDataMap = data.getExtraDBDataMap();
         if (Util.notEmpty(extraDBDataMap)) {
            map.putAll(extraDBDataMap);
         }
      }
 
      if (__extraDBKeys != null && __extraDBValues != null) {
         for (int i = 0; i < __extraDBKeys.length; i++) {
            map.put(__extraDBKeys[i], __extraDBValues[i]);
         }
      }
      return map;
   }
   
   // ------------------------------------------------------------
   // Methods for files handling
   // ------------------------------------------------------------
   
   protected <T extends Data> List<T> processDataIds(String inputName, String[] paramValue, Class<T> clazz) {
      // Trims trailing nulls by default; processMLDataArray calls the four-argument form with
      // false to keep positions.
      return processDataIds(inputName, paramValue, clazz, true);
   }
   
   @SuppressWarnings("unchecked")
   protected <T extends Data> List<T> processDataIds(String inputName, String[] paramValue, Class<T> clazz, boolean trimResult) {
    // List result
    List<T> result = new ArrayList<>();
    if (Util.isEmpty(paramValue, true)) {
      return result;
    }

    // Check uploaded files
    List<DocUploadInfo> uploadInfos = getUploadedFiles(inputName, FileUploadOptions.getFileDocumentUploadOptions());
    int nbUploadFile = 0;
    int lastNotNullIndex = -1;
    for (int i = 0; i < paramValue.length; i++) {
      String value = paramValue[i].trim();
      
      // File docs
      // Check value for upload inputs (could be new or already stored data)
      Data d = channel.getData(value);
      if ((uploadInfos != null) && "MultipartUpload".equals(value)) {
        DocUploadInfo docUploadInfo = uploadInfos.get(nbUploadFile++);
        if (docUploadInfo != null) {
          d = docUploadInfo.getFileDocument(getUploadClass(docUploadInfo, clazz));
        }
      }
      
      // Perform some casts
      if (d == null || clazz.isInstance(d)) {
         result.add((T) d);
         if (d != null) {
            lastNotNullIndex = i;
         }
      }
    }
    
    // Handles the "trimResult" flag
    // Then remove the null information of files result
    // So any null objects after last not-null data is removed
    // However if there is only null objects in result, then return an empty List
    if (trimResult) {
      if (lastNotNullIndex >= 0 && lastNotNullIndex < paramValue.length) {
        result = new ArrayList<T>(result.subList(0, Math.min(result.size(), lastNotNullIndex + 1)));
      } else if (lastNotNullIndex < 0) {
        result = new ArrayList<T>();
      }
    }
    
    // Return result
    return result;
   }

   protected Data processDataId(String inputName, String paramValue, Class<? extends Data> clazz) {
     // Only the first uploaded file for this input is considered, and only when the submitted
     // value is the multipart marker.
     inputName = inputName.trim();
     Data d = channel.getData(paramValue);
     // Check uploaded file
     DocUploadInfo docUploadInfo = Util.getFirst(getUploadedFiles(inputName, FileUploadOptions.getFileDocumentUploadOptions()));
     if (docUploadInfo != null && "MultipartUpload".equals(paramValue)) {
       d = docUploadInfo.getFileDocument(getUploadClass(docUploadInfo, clazz));
     }
     
     // Also returns null when nothing was resolved, since isInstance is false for null.
     if (!clazz.isInstance(d)) {
       return null;
     }
     
     return d;
   }
   
   /**
    * Chooses the class for a new uploaded document: with no logged member, or a default other than
    * FileDocument or DBFileDocument, the default is kept. Otherwise it tries, in order, the class
    * mapped from the file's content type, the default if the member may publish it and the
    * workspace type set contains FileDocument, FileDocument's default upload class, then
    * DBFileDocument, and falls back to the default.
    */
   private Class getUploadClass(DocUploadInfo docUploadInfo, Class defaultClass) {
      if (loggedMember == null) {
         return defaultClass;
      } else if (defaultClass == FileDocument.class || defaultClass == DBFileDocument.class) {
         Class specificClass = FileDocument.getUploadClass(docUploadInfo.getContentType());
         // Check if the specified class is possible for current logged member
         if (specificClass != null && loggedMember.canPublish(specificClass, getWorkspace())) {
            return specificClass;
         }
         // Check if the default class is possible for current logged member
         if (loggedMember.canPublish(defaultClass, getWorkspace()) &&
             getWorkspace().getTypeSet().contains(FileDocument.class)) {
            return defaultClass;
         }
         // Check the 'default' upload class
         Class uploadClass = FileDocument.getDefaultUploadClass();
         if (loggedMember.canPublish(uploadClass, getWorkspace())) {
            return uploadClass;
         }
         // Check if DBFileDocument can accepted
         if (loggedMember.canPublish(DBFileDocument.class, getWorkspace())) {
           return DBFileDocument.class;
         }
         
      }
      return defaultClass;
   }
   
   // ------------------------------------------------------------
   // Methods for file doc
   // ------------------------------------------------------------
   
   protected boolean validateUploadedFileDocument(Data d, Member m, Workspace ws) {
     return validateUploadedFileDocument(new Data[] {d}, m, ws);
   }

   protected boolean validateUploadedFileDocument(Data d, Map dataMap, Member m, Workspace ws) {
     return validateUploadedFileDocument(new Data[] {d}, dataMap, m, ws);
   }
   
   protected boolean validateUploadedFileDocument(Data[] data, Member m, Workspace ws) {
     return validateUploadedFileDocument(data, null, m, ws);
   }
   
   /**
    * Only new documents (no id yet) that are FileDocuments are prepared. Each gets the handler's
    * workspace field, not the ws argument, the member as author, and a publication date when its
    * status is 0; the first failing checkCreate stops validation with false.
    */
   protected boolean validateUploadedFileDocument(Data[] data, Map dataMap, Member m, Workspace ws) {
      if (data != null) {
         for (int i = 0; i < data.length; i++) {
            if (data[i] != null && data[i].getId() == null && data[i] instanceof FileDocument) {
               FileDocument fd = (FileDocument) data[i];
               // Identity comparison with the marker object that signals a rejected upload.
               if (fd == DocUploadInfo.INVALID_DOCUMENT) {
                  setWarningMsg(glp("ui.filedocument.msg.invalid"));
                  return false;
               }
               fd.setWorkspace(workspace);
               fd.setAuthor(m);

               // Documents using the "filedocument" workflow get status -100
               if ("filedocument".equals(fd.getWorkflow().getId())) {
                  fd.setPstatus(-100);
               }

               if (fd.getPstatus() == 0) {
                  fd.setPdate(new Date());
               }
               try {
                  if (!processStatus(fd.checkCreate(m))) {
                     return false;
                  }
               } catch (Exception e) {
                  logger.warn("validateUploadedFileDocument(): " + e.getMessage(), e);
               }
            }
         }
      }
      // Map values may be a single Data or a Data array; recursion uses the overloads without a
      // map, so nested maps are not followed.
      if (dataMap != null) {
        Iterator it = dataMap.values().iterator();
        while(it.hasNext()) {
          Object value = it.next();
          if (value == null) {
            continue;
          } else if (value.getClass().isArray()) {
            if (!validateUploadedFileDocument(((Data[]) value), m, ws)) {
              return false;
            }
          } else {
            if (!validateUploadedFileDocument(((Data) value), m, ws)) {
              return false;
            }
          }
        }   
      }
      return true;
   }

   protected boolean createUploadedFileDocument(Data d, Member m, Workspace ws) {
     return createUploadedFileDocument(new Data[] {d}, m, ws);
   }
   
   protected boolean createUploadedFileDocument(Data d, Map dataMap, Member m, Workspace ws) {
     return createUploadedFileDocument(new Data[] {d}, dataMap, m, ws);
   }

   protected boolean createUploadedFileDocument(Data[] data, Member m, Workspace ws) {
     return createUploadedFileDocument(data, null, m, ws);
   }
   
   /**
    * Creates each new uploaded FileDocument with the docUploadAttachment context and the
    * reader-tracking setting of its class; the first exception is logged and ends the call with
    * false, skipping the remaining documents and the map.
    */
   protected boolean createUploadedFileDocument(Data[] data, Map dataMap, Member m, Workspace ws) {
      if (data != null) {
         for (int i = 0; i < data.length; i++) {
            if (data[i] != null && data[i].getId() == null && data[i] instanceof FileDocument) {
               FileDocument fd = (FileDocument) data[i];
               try {
                  Map context = Util.getHashMap("docUploadAttachment", true);
                  fd.setTracked(ReaderTrackerManager.getInstance().isTypeReaderTracked(fd.getClass()));
                  fd.performCreate(m, context);
               } catch (Exception e) {
                  logger.warn("createUploadedFileDocument(): " + e.getMessage(), e);
                  return false;
               }
            }
         }
      }
      if (dataMap != null) {
        Iterator it = dataMap.values().iterator();
        while(it.hasNext()) {
          Object value = it.next();
          if (value == null) {
            continue;
          } else if (value.getClass().isArray()) {
            if (!createUploadedFileDocument(((Data[]) value), m, ws)) {
              return false;
            }
          } else {
            if (!createUploadedFileDocument(((Data) value), m, ws)) {
              return false;
            }
          }
        }   
      }
      return true;
   }
   
   // ------------------------------------------------------------
   // Methods for ML data.
   // ------------------------------------------------------------
   
   public Data processMLData(String inputName, Class clazz, String[] paramValue, Map otherLangMap) {
     // Returns the first main-language item or null, and stores single items rather than arrays in
     // otherLangMap.
     Data[] result = processMLDataArray(inputName, clazz, paramValue, otherLangMap, false);
     return result.length > 0 ? result[0] : null;
   }
   
   @SuppressWarnings("unchecked")
   public <T extends Data> Data[] processMLDataArray(String inputName, Class<T> clazz, String[] paramValue, Map othersArg) {
      return processMLDataArray(inputName, clazz, paramValue, othersArg, true);
   }

   @SuppressWarnings("unchecked")
   private <T extends Data> Data[] processMLDataArray(String inputName, Class<T> clazz, String[] paramValue, Map othersArg, boolean array) {
      // paramValue holds one equal block of ids per channel language, main language first.
      // Example: two languages and four values give max 2, values 0-1 for the main language and
      // values 2-3 for the first other language.
      List<T> dataList = processDataIds(inputName, paramValue, clazz, false);
      if (Util.isEmpty(dataList)) {
         return (Data[]) Array.newInstance(clazz, 0);
      }
      int currentSize = dataList.size();
      // Pads with nulls up to paramValue.length so every language block has the same size.
      for (int i = 0; i < (paramValue.length - currentSize); i++) {
        dataList.add(currentSize - 1 + 1, null); // Add null object to resize the list
      }
      int maxInputId = dataList.size();

      // Get cjp data
      List<T> cjpDataList = new ArrayList<T>();
      int max = (maxInputId) / channel.getLanguageList().size();
      for (int i = 0; i < max; i++) {
         cjpDataList.add(dataList.get(i));
      }

      cjpDataList = Util.trimList(cjpDataList);
      Data[] cjpData = (Data[]) Array.newInstance(clazz, cjpDataList.size());
      cjpDataList.toArray(cjpData);

      // Now look at the ids in other languages.
      List<String> languageList = channel.getOtherLanguageList();
      // Block i maps to other language i - 1; the loop stops at the last language or the last
      // input, whichever comes first.
      for (int i = 1; i < maxInputId && i - 1 < languageList.size(); i++) {
         cjpDataList.clear();
         for (int j = 0; j < max; j++) {
            cjpDataList.add(dataList.get((i * max) + j));
         }
         cjpDataList = Util.trimList(cjpDataList);

         // Create a new data array for this language.
         Data[] arg = (Data[]) Array.newInstance(clazz, cjpDataList.size());
         cjpDataList.toArray(arg);

         // Add this data to the arg
         if (arg.length > 0) {
            othersArg.put(languageList.get(i - 1), array ? arg : arg[0]);
         }
      }

      return cjpData;
   }
   
   /**
    * With an argument, the language-specific value replaces defaultData only when present; without
    * one, the language-specific value is returned even when null. Values in otherArg must be
    * FileDocuments because of the cast.
    */
   public Data getAvailableData(Data defaultArg, Data defaultData, Data cjpData, Map otherArg, String lang) {
     Data res = defaultData;
     if (defaultArg != null) {
       // An argument was passed

       if (lang.equals(channel.getLanguage())) {
         // Display cjp data instead of default one
         if (cjpData != null) {
           res = cjpData;
         }
       } else {
         // Display other data with this language instead of default one
         if (otherArg.get(lang) != null) {
           res = (FileDocument) otherArg.get(lang);
         }
       }
       
     } else {
       // No argument were passed
       
       if (lang.equals(channel.getLanguage())) {
         res = cjpData;
       } else {
         res = (FileDocument) otherArg.get(lang);
       }
     }
     
     return res;
   }
   
   /**
    * Array form of getAvailableData; here an empty cjpData also falls back to defaultData when an
    * argument was passed.
    */
   public Data[] getAvailableDataArray(Data defaultArg, Data[] defaultData, Data[] cjpData, Map otherArg, String lang) {
    Data[] res = defaultData;
    if (defaultArg != null) {
      // An argument was passed

      if (lang.equals(channel.getLanguage())) {
        // Display cjp data instead of default one
        if (cjpData != null  && cjpData.length > 0) {
          res = cjpData;
        }
      } else {
        // Display other data with this language instead of default one
        if (otherArg.get(lang) != null) {
          res = (FileDocument[]) otherArg.get(lang);
        }
      }
      
    } else {
      // No argument were passed
      
      if (lang.equals(channel.getLanguage())) {
        res = cjpData;
      } else {
        res = (FileDocument[]) otherArg.get(lang);
      }
    }
    
    return res;
   }
   
   // ------------------------------------------------------------
   // Utils
   // ------------------------------------------------------------
   
   public boolean isFirstAccess() {
      return !op;
   }
   
   /**
    * The first set operation flag wins, in the order create, update, delete: success writes 201
    * with a Location of rest/data/ plus id, or 200, and failure sends an application error; with
    * no flag nothing is written.
    */
   protected void handleRestResponse() throws IOException {
      String responseContentType = (String) request.getAttribute("responseContentTypeName");
      if (opCreate) {
         if (resultOpCreate) {
            response.setHeader("Location", getBaseUrl() + "rest/data/" + id);
            response.setStatus(Status.SUCCESS_CREATED.getCode());
         } else {
            RestUtil.sendApplicationError(request, response, responseContentType);
         }
         return;
            
      } else if (opUpdate) {
         if (resultOpUpdate) {
            response.setStatus(Status.SUCCESS_OK.getCode());
         } else {
            RestUtil.sendApplicationError(request, response, responseContentType);
         }
         return;
         
      } else if (opDelete) {
         if (resultOpDelete) {
            response.setStatus(Status.SUCCESS_OK.getCode());
         } else {
            RestUtil.sendApplicationError(request, response, responseContentType);
         }
         return;
      }
   }

   
   /**
    * Outside REST the validation result is returned as is; in REST the response has already been
    * written, so true is returned whatever the result.
    */
   protected boolean restValidation(boolean result) throws IOException {
      if (!RestUtil.isRest(request)) {
         return result;
      }
      handleRestResponse();
      return true;
   }
   
   @Override
   public String getModalRedirect() {
      // This local shadows the redirect field; when the redirect field is present it is sent
      // directly and this stays null, so the superclass value is returned.
      String redirect = null;
      
      if (!isFieldMissing("redirect")) {
         noRedirect = false;
         try {
            sendRedirect(this.redirect);
         } catch (IOException e) {
            logger.warn(e.getMessage(), e);
         }
      } else if (opCreate) {
         // For a creation without an explicit redirect, the created publication's display URL in
         // the user's locale is used, or null when there is none.
         Publication data = getPublication();
         return data != null ? data.getDisplayUrl(getUserLocale()) : null;
      }
      
      if (redirect == null) {
         redirect = super.getModalRedirect();
      }
      return redirect;
   }
   
   /**
    * Only publications yield a target: their workspace's home URL, or null when the publication
    * has no workspace.
    */
   public static String getDeleteRedirect(Data delData, Locale loc) {
     String redirect = null;
     if (delData instanceof Publication) {
       Workspace ws = ((Publication) delData).getWorkspace();
       redirect = ws != null ? ws.getHomeUrl(loc): null;
     }
     return redirect;
   }
}
