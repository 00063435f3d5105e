package com.daldator.jcms.rest.resources;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.rest.DataCollectionRestResource;
import com.daldator.jcms.rest.PagerData;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.jcms.search.LuceneMemberSearchEngine;
import com.daldator.jcms.upload.DocUploadHandler;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.upload.FileUploadOptions;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.RestletUtil;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Variant;

/**
 * RESTlet resource for DataObject like publications through CMS.DATA.
 * 
 */
public class DataResource extends DataCollectionRestResource {

  private static Logger logger = Logger.getLogger(DataResource.class);

  /** Data type */
  Class<? extends Data> dataType = null;

  /** The short name of the data type. */
  String dataTypeShortName = null;

  public DataResource(Context context, Request request, Response response) {
    super(context, request, response);

    @SuppressWarnings("unchecked")
    final String param = (String) request.getAttributes().get("param");

    // Initialize the many data get case
    if (Util.notEmpty(param) && param.indexOf(';') > -1) {
      // A multi-id request is read-only. Any other method gets 405 and no data or type is
      // resolved.
      if (!Method.GET.equals(request.getMethod())) {
        response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED, "Method not allowed for many ids");
        return;
      }
      // Many data fetch
      String[] wantedIds = param.split(";");
      List<Data> dataList = new LinkedList<Data>();
      for (int i = 0; i < wantedIds.length; i++) {
        Data wantedData = channel.getData(wantedIds[i]);
        // The data does not exist, try by the property name
        if (wantedData == null && Util.notEmpty(wantedIds[i]) && wantedIds[i].startsWith("$")) {
          wantedData = channel.getData(channel.getProperty(wantedIds[i].substring(1)));
        }
        // Missing or unreadable segments are dropped without an error. The LinkedList keeps the
        // requested order of the rest.
        if (Util.notEmpty(wantedData) && checkReadRight(wantedData)) {
          dataList.add(wantedData);
        }
      }
      // The multi-fetch branch stops here, so data and dataType both stay null for this resource.
      pagerData.setCollection(dataList);
      return;
    }

    // data is an ID or a property name
    data = channel.getData(param);

    // Data is not found, we check with the property name
    if (data == null && Util.notEmpty(param) && param.startsWith("$")) {
      data = channel.getData(channel.getProperty(param.substring(1)));
    }

    /*
     * ----------- Reads a data case ----------
     */
    if (data != null) {
      // The short name is set before the read check, so it is filled in even when the answer is
      // 403.
      dataTypeShortName = Util.getClassShortName(data);
      if (!(checkReadRight(data))) {
        response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
        return;
      }
    }

    /*
     * ----------- If not found, search by Data Class name ----------
     */
    if (data == null) {
      // When no data matches, the parameter is tried as a data class name. An unknown class ends
      // in 404.
      try {
        dataType = channel.getClass(param);
      } catch (ClassNotFoundException ignore) {
        dataType = null;
      }

      if (dataType == null) {
        response.setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Unknown param");
        return;
      }

      // Reads a list for a not managed type by admin case
      if (Publication.class.isAssignableFrom(dataType) || dataType == Category.class
          || (getLoggedMember() != null && getLoggedMember().isAdmin())) {
        // The raw parameter becomes the type name later passed to QueryHandler.setTypes.
        dataTypeShortName = param;

      } else {
        response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
        return;
      }

      /*
       * ----------- Read a list of publications or members. ----------
       */
      if (Method.GET.equals(request.getMethod())) {
        Workspace ws = null;

        try {

          Form queryForm = RestUtil.getForm(request.getResourceRef().getQuery());

          String wsId = queryForm.getFirstValue("ws");
          if (Util.notEmpty(wsId)) {
            // A non-empty "ws" that resolves to no workspace gives 400. Any exception while
            // reading the query gives 500.
            ws = RestUtil.getWorkspace(wsId, true);

            if (ws == null) {
              response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, wsId + " is not a valid workspace.");
              return;
            }
          }
        } catch (Exception e) {
          response.setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
          return;
        }

        requestAndPreparePagination(param, dataType, pagerData, request, ws);
      }
    }
  }

  // ----------------------------------------------------------------------
  // ----------------------------------------------------------------------
  // PAGINATION
  // ----------------------------------------------------------------------
  // ----------------------------------------------------------------------

  /**
   * Requests and prepares the paginer for Publications, Members
   * or any other JcmsDatas.
   * <p>
   * For a Member class, an AllMemberQueryHandler is done, and for a Publication
   * class, a QueryHandler is done with 'opSearchInDB' request parameter
   * as true. But no 'opSearchInIndex' is done.
   * For a generic Data class, no QueryHandler is done, but a 
   * request in full database is done.
   * </p>
   */
  private void requestAndPreparePagination(String types, Class<? extends Data> clazz, PagerData pagerData, Request request,
                                           Workspace ws) {
    // A null class yields an empty collection rather than an error.
    if (clazz == null) {
      pagerData.setCollection(new TreeSet<Data>());
      pagerData.setItemTagName("");
    } else if (Publication.class.isAssignableFrom(clazz)) {
      // Searched in the database, not in the index
      QueryResultSet qrs = requestPublicationQueryResultSet(types, pagerData, ws);
      pagerData.setCollection(qrs);

    } else if (Member.class.isAssignableFrom(clazz)) {
      PageResult pageResult = requestMemberPageResult(pagerData, request);
      pagerData.setFromPageResult(pageResult);
    } else {
      logger.debug("The provided class " + clazz
          + " is not a subclass of Publication nor Member, full query is done to get data.");
      // Generic types are loaded in full and filtered by read right in memory. Ordering follows
      // the TreeSet, so Data's natural order.
      TreeSet<? extends Data> allData = channel.getDataSet(clazz);
      Set<Data> allDataForRestResource = new TreeSet<Data>();
      if (Util.notEmpty(allData)) {
        for (Data data2 : allData) {
          if (checkReadRight(data2)) {
            allDataForRestResource.add(data2);
          }
        }
      }
      pagerData.setCollection(allDataForRestResource);
    }
    pagerData.setItemTagName("");
  }

  /**
   * Returns a MemberPageResult from a PagerData and a request.
   */
  public PageResult<Member> requestMemberPageResult(PagerData pagerData, Request request) {
    AllMemberQueryHandler qh = new AllMemberQueryHandler();
    // "usage" falls back to -2 when it is absent or not an integer.
    qh.setUsage(getUsage(request));
    Boolean enable = getEnableFilterParameter(request);
    // The enabled filter is applied only when the "enabled" parameter is present. Otherwise the
    // handler's own default stands.
    if (enable != null) {
      qh.setEnabled(enable);
    }

    // Prepare the Pager informations
    qh.setPagerAll(pagerData.isPagerAll());
    // Pagination is requested in the manager
    if (!qh.isPagerAll()) {
      qh.setStart(pagerData.getStart());
      qh.setPageSize(pagerData.getPageSize());
    }
    qh.setSort(this.pagerData.getSort());
    qh.setReverse(this.pagerData.isReverse());

    // Search the members
    PageResult<Member> prs = qh.getPageResult();

    // When the Lucene result cap is hit, the page result's own total is not the real count.
    if (qh.getAttribute("lucene.maximum-results-reached") != null) {
      // The maximum number of lucene results has been reached: the total size
      // is taken from the attribute set by the lucene search engine.
      int counterFromAttribute = Util.toInt(qh.getAttribute("lucene.maximum-results-reached"),
          prs.getTotalSize());
      int maxLimit = LuceneMemberSearchEngine.getMaximumResults();
      // This runs before setTotalSize on purpose: the comparison must use the pre-replacement size
      // against the Lucene maximum.
      prs.setTotalAccurate(prs.getTotalSize() != maxLimit);
      // update totalSize using the attribute specified by lucene search engine
      prs.setTotalSize(counterFromAttribute);
    }

    return prs;
  }

  /**
   * Returns a Publication QueryResultSet from a PagerData with 
   * a 'opSearchInDB=true' in the QueryHandler request parameter. 
   * No 'opSearchInindex=true' is used.
   */
  public QueryResultSet requestPublicationQueryResultSet(String types, PagerData pagerData, Workspace ws) {
    QueryHandler qh = new QueryHandler();
    qh.setLoggedMember(getLoggedMember());
    qh.setTypes(types);
    // Non-exact typing includes subclasses of the requested type.
    qh.setExactType(false);

    // Search in Database
    qh.setSearchInDB(true);

    // Publication status is not checked here. Visibility is left to the logged member passed
    // above.
    qh.setCheckPstatus(false);
    qh.setWorkspace(ws);

    // Pagination
    qh.setPagerAll(pagerData.isPagerAll());
    if (!qh.getPagerAll()) {
      qh.setStart(pagerData.getStart());
      qh.setPageSize(pagerData.getPageSize());
    }
    qh.setSort(this.pagerData.getSort());
    qh.setReverse(this.pagerData.isReverse());

    return qh.getResultSet();
  }

  private Boolean getEnableFilterParameter(Request request) {
    Form queryForm = RestUtil.getForm(request.getResourceRef().getQuery());

    String enabled = queryForm.getFirstValue("enabled");

    if (Util.notEmpty(enabled)) {
      // Any non-empty value that does not parse as a boolean counts as true.
      return Util.toBoolean(enabled, true);
    }
    return null;
  }

  private int getUsage(Request request) {
    Form queryForm = RestUtil.getForm(request.getResourceRef().getQuery());
    String usage = queryForm.getFirstValue("usage");
    if (Util.notEmpty(usage)) {
      Integer usageInt = Util.toInteger(usage, null);
      if (usageInt != null) {
        return usageInt;
      }
    }
    return -2;
  }

  // ----------------------------------------------------------------------
  // ----------------------------------------------------------------------
  // POST/PUT
  // ----------------------------------------------------------------------
  // ----------------------------------------------------------------------

  /**
   * Returns whether POST is supported. This can be overridden in subclasses.
   * 
   * @return True if POST is supported.
   */
  public boolean allowPost() {
    return true;
  }

  /**
   * Returns whether PUT is supported. This can be overridden in subclasses.
   * 
   * @return True if PUT is supported.
   */
  public boolean allowPut() {
    return true;
  }

  /**
   * Returns whether DELETE is supported. This can be overridden in subclasses.
   * 
   * @return True if Delete is supported.
   */
  public boolean allowDelete() {
    return true;
  }

  /**
   * Post method is used to create datas. If a data class is given, creates a data through
   * the edit data form.<br>
   * If a data id is given, edits the existing data through the edit data form.
   * <p>
   * Multipart content is handled manually for the creation and update of file documents.
   * </p>
   */
  @Override
  public void doPost(Representation entity) {
    if (entity == null) {
      getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "no entity body with POST method");
      return;
    }

    // Multipart is detected on the servlet request, not on the Restlet entity.
    boolean returned = ServletFileUpload.isMultipartContent(j2eeRequest) ? doPostMultipart() : doPostNotMultipart(entity);

    // false means neither branch could handle the request. A branch that set its own error status
    // returns true so that status is kept.
    if (!returned) {
      // The request has not been handled, then set the BAD_REQUEST in the response object.
      getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
    }

  }

  /**
   * Returns true if the request is multipart and has been handled correctly.
   */
  private boolean doPostMultipart() {

    // Create applies when the target is a FileDocument type. Update applies when the target is an
    // existing FileDocument. The two are exclusive.
    boolean isCreateFileDocument = (dataType != null && FileDocument.class.isAssignableFrom(dataType));
    boolean isUpdateFileDocument = (!isCreateFileDocument && data != null && data instanceof FileDocument);

    if (!isCreateFileDocument && !isUpdateFileDocument) {
      getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "multipart supported only for FileDocument creation and update");
      // Returns true so doPost does not overwrite the specific message with a bare 400.
      return true;
    }

    DiskFileItemFactory factory = new DiskFileItemFactory();

    // Parts above 1000240 bytes (about 977 KiB) are written to temporary files. Smaller parts stay
    // in memory.
    factory.setSizeThreshold(1000240);
    ServletFileUpload upload = new ServletFileUpload(factory);
    List<FileItem> fileItems = null;
    try {
      fileItems = upload.parseRequest(j2eeRequest);
    } catch (FileUploadException e) {
      logger.warn("Problem to parse a request to create a FileDocument", e);
      getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "problem to parse the request");
      return true;
    }

    LinkedHashMap<String, List<String>> multipartParameter = new LinkedHashMap<String, List<String>>();

    FileItem rawFileItem = null;

    // XML document to be imported (if provided).
    Document xmlDocumentToImport = null;

    // look for file item without an imported
    // XML content (=> raw file document).
    String defaultCharset = Util.getString(j2eeRequest.getCharacterEncoding(), "UTF-8");
    for (FileItem fileItem : fileItems) {
      if (fileItem.isFormField()) {
        // Repeated field names accumulate in arrival order. Multilingual arrays such as title rely
        // on this order.
        List<String> values = multipartParameter.get(fileItem.getFieldName());
        if (Util.isEmpty(values)) {
          values = new ArrayList<String>();
          multipartParameter.put(fileItem.getFieldName(), values);
        }

        try {
          values.add(new String(fileItem.get(), defaultCharset));
        } catch (UnsupportedEncodingException e) {
          getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Invalid XML content for import : " + e.getMessage());
          return true;
        }
      } else {
        // this is the content to import as XML
        if ("OpenAPI-XmlDataSource".equals(fileItem.getFieldName())) {
          try {
            xmlDocumentToImport = XmlUtil.getDocument(fileItem.getInputStream());
            // The XML import part is skipped here so it is not counted as the uploaded file.
            continue;
          } catch (Exception e) {
            getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Invalid XML content for import : " + e.getMessage());
            return true;
          }
        }
        // Only one non-XML file part is accepted. A second one gives 400.
        if (rawFileItem == null) {
          rawFileItem = fileItem;
        } else {
          getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "no many files expected");
          return true;
        }
      }
    }

    DocUploadHandler handler = new DocUploadHandler();
    // The handler and the channel each get a wrapper. The wrapper copies the map at construction,
    // so later map changes do not reach them.
    handler.setRequest(new DataResourceMultipartWrapperRequest(j2eeRequest, multipartParameter));
    channel.setCurrentServletRequest(new DataResourceMultipartWrapperRequest(j2eeRequest, multipartParameter));

    if (isCreateFileDocument) {
      handler.setType(dataTypeShortName);
    } else if (isUpdateFileDocument) {
      handler.setId(data.getId());

      // Default workspace
      if (Util.isEmpty(multipartParameter.get("ws"))) {
        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add(((Publication) data).getWorkspaceId());
        // fillAllFields reads this map, so this default reaches handler.setWs even though the
        // wrappers do not see it.
        multipartParameter.put("ws", arrayList);
      }
    }
    // Type or id must be set before internalInit. The posted fields are applied after it, so they
    // take effect last.
    handler.internalInit();
    fillAllFields(handler, multipartParameter);

    // On update without a posted title, the existing titles are kept: the main title first, then
    // the multilingual values.
    if (isUpdateFileDocument && Util.isEmpty(multipartParameter.get("title"))) {
      FileDocument fd = (FileDocument) data;
      List<String> tlist = new ArrayList<String>();
      tlist.add(fd.getTitle());
      if (fd.getTitleML() != null) {
        tlist.addAll(fd.getTitleML().values());
      }

      handler.setTitle(tlist.toArray(new String[0]));
    }

    DocUploadInfo docUploadInfo = new DocUploadInfo();
    docUploadInfo.doUpload(rawFileItem, new FileUploadOptions().setFileDocument(true));

    // add xml document to import
    docUploadInfo.setXmlImportDocument(xmlDocumentToImport);
    // add workspace information
    docUploadInfo.setWorkspace(handler.getWorkspace());

    // Forced after fillAllFields, so a posted opUpload value never disables the upload.
    handler.setOpUpload("true");

    Map<String, String> errors = handler.handleUpload(docUploadInfo);

    if (Util.notEmpty(errors)) {
      Variant preferedVariant = getPreferredVariant();
      // Errors are sent as XML when no variant is preferred.
      MediaType mediaType = preferedVariant == null ? MediaType.TEXT_XML : preferedVariant.getMediaType();
      RestUtil.sendDetailedError(getResponse(), Status.SERVER_ERROR_INTERNAL, null, handler.handleUploadError(errors), mediaType);
      return true;
    }

    // The first uploaded document is referenced by the response
    if (isCreateFileDocument) {
      getResponse().setStatus(Status.SUCCESS_CREATED);
      // Only the first created document is referenced. An id x gives ".../data/x" as the redirect
      // reference.
      Reference ref = RestUtil.getReferenceFromUriSuffix("/data/{param}".replace("{param}", handler.getAvailableFileDocuments()[0].getId()),
          j2eeRequest);
      getResponse().setRedirectRef(ref);
    } else if (isUpdateFileDocument) {
      getResponse().setStatus(Status.SUCCESS_OK);
    } else {
      return false;
    }
    return true;
  }

  /**
   * Forwards a non multipart request to the edit form of the data type or of the data.
   */
  private boolean doPostNotMultipart(Representation entity) {
    Form f = RestUtil.getForm(entity);

    if (dataType != null) {
      // opCreate makes the type's edit page create a new instance from the posted fields.
      f.add("opCreate", "true");

      String queryString = RestletUtil.getFormAsQueryString(f);

      forward("/" + ResourceHelper.getSpecificEdit(dataType) + "?" + queryString);
    } else if (data != null) {
      // "action" is taken out of the form so only the mapped operation is forwarded. The servlet
      // request's "action" is used when the form has none.
      String action = f.getFirstValue("action");
      f.removeFirst("action");
      HttpServletRequest currentServletRequest = channel.getCurrentServletRequest();
      if (currentServletRequest != null) {
        action = Util.getString(action, currentServletRequest.getParameter("action"));
      }

      // Map the requested action to the edit operation
      String operation;
      // Mapping: "lock" becomes opLock and "unlock" becomes opUnlock. A value like "opDelete"
      // passes through as is. "opX", null and anything else become opUpdate.
      if ("lock".equals(action)) {
        operation = "opLock";
      } else if ("unlock".equals(action)) {
        operation = "opUnlock";
      } else if (action != null && action.matches("op[A-Z][a-zA-Z]+")) {
        operation = action;
      } else {
        operation = "opUpdate";
      }
      f.add(operation, "true");
      f.add("id", data.getId());
      // Publications without a posted "ws" keep their current workspace.
      if (data instanceof Publication && Util.isEmpty(f.getFirst("ws"))) {
        f.add("ws", ((Publication) data).getWorkspaceId());
      }

      String queryString = RestletUtil.getFormAsQueryString(f);

      forward("/" + ResourceHelper.getSpecificEdit(data) + "?" + queryString);
    } else {
      return false;
    }
    // A forward counts as handled. The edit page sets the final response.
    return true;
  }

  /**
   * Fills the upload handler with the multipart parameters.
   */
  private void fillAllFields(DocUploadHandler handler, LinkedHashMap<String, List<String>> multipartParameter) {

    // fill all the array field
    {
      List<String> nameParameter;
      nameParameter = multipartParameter.get("filename");
      if (Util.notEmpty(nameParameter)) {
        handler.setFilename(nameParameter.toArray(new String[0]));
      }

      nameParameter = multipartParameter.get("title");
      if (Util.notEmpty(nameParameter)) {
        handler.setTitle(nameParameter.toArray(new String[0]));
      }

      nameParameter = multipartParameter.get("description");
      if (Util.notEmpty(nameParameter)) {
        handler.setDescription(nameParameter.toArray(new String[0]));
      }

      nameParameter = multipartParameter.get("cids");
      if (Util.notEmpty(nameParameter)) {
        handler.setCids(nameParameter.toArray(new String[0]));
      }

      nameParameter = multipartParameter.get("gids");
      if (Util.notEmpty(nameParameter)) {
        handler.setAuthorizedGroupIds(nameParameter.toArray(new String[0]));
      }

      nameParameter = multipartParameter.get("mids");
      if (Util.notEmpty(nameParameter)) {
        handler.setAuthorizedMemberIds(nameParameter.toArray(new String[0]));
      }

      nameParameter = multipartParameter.get("friendlyURL");
      if (Util.notEmpty(nameParameter)) {
        handler.setFriendlyURL(nameParameter.toArray(new String[0]));
      }

      for (Map.Entry<String, List<String>> entry : multipartParameter.entrySet()) {
        String fieldName = entry.getKey();
        String paramValue = entry.getValue().get(0);

        if ("removeFile".equals(fieldName)) {
          handler.setRemoveFile(Util.toBoolean(paramValue, false));
        } else if ("unlock".equals(fieldName)) {
          handler.setUnlock(Util.toBoolean(paramValue, false));
        } else if ("pstatus".equals(fieldName)) {
          handler.setPstatus(Util.toInt(paramValue, 0));
        } else if ("tracked".equals(fieldName)) {
          handler.setTracked(Util.toBoolean(paramValue, false));
        } else if ("unzipUploadedFiles".equals(fieldName)) {
          handler.setUnzipUploadedFiles(Util.toBoolean(paramValue, false));
        } else if ("openerForm".equals(fieldName)) {
          handler.setOpenerForm(paramValue);
        } else if ("refresh".equals(fieldName)) {
          handler.setRefresh(paramValue);
        } else if ("nbElt".equals(fieldName)) {
          handler.setNbElt(Util.toInt(paramValue, -1));
        } else if ("startElt".equals(fieldName)) {
          handler.setStartElt(Util.toInt(paramValue, -1));
        } else if ("opUpload".equals(fieldName)) {
          handler.setOpUpload(paramValue);
        } else if ("majorUpdate".equals(fieldName)) {
          handler.setMajorUpdate(Util.toBoolean(paramValue, false));
        } else if ("ws".equals(fieldName)) {
          handler.setWs(paramValue);
        } else if ("author".equals(fieldName)) {
          handler.setAuthor(paramValue);
        }
      }
    }
  }

  /**
   * Update method, which returns the HTML edit data form. edit an existing data returns the HTML
   * edit data form.
   */
  @Override
  public void doPut(Representation entity) {
    // PUT only updates an existing data. It then follows the same path as POST.
    if (data == null) {
      getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "PUT method not supported with dataType");
      return;
    }
    doPost(entity);
  }

  /**
   * Data deletion.
   */
  @Override
  public void doDelete() {
    if (data == null) {
      getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "DELETE method not supported with dataType");
      return;
    }
    // Deletion is delegated to the data's edit page with opDelete=true.
    forward("/" + ResourceHelper.getSpecificEdit(data) + "?id=" + data.getId() + "&opDelete=true");
  }

}
