package com.daldator.jcms.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.DateUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.log4j.Logger;
import org.restlet.data.CharacterSet;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Parameter;
import org.restlet.data.Reference;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;

/**
 * utility class for rest component
 *
 */
public class RestUtil {

  /**
   * This is prepended to every XML body built in this class. The trailing newline puts the root
   * element on its own line.
   */
  public static final String XML_UTF_8_STANDARD_BOM = "<?xml version='1.0' encoding='UTF-8' ?>\n";

  /**
   * Used as http header to identify CSRF request as REST request to avoid error format
   */
  public static final String CSRF_HEADER_NAME = "X-Jcms-CSRF-Header";

  /**
   * Used to define in request the wanted result format (json, xml).
   */
  public static final String RESPONSE_CONTENT_TYPE_NAME_ATTRIBUTE = "responseContentTypeName";

  /**
   * Request attribute holding the ControllerStatus of a failed controller
   */
  public static final String FAILED_CONTROLLER_STATUS = "failedControllerStatus";

  /**
   * AttributeName to store internal information about rest status of current request
   */
  private static final String IS_REST_ATTRIBUTE = "isRestRequestAttribute";

  private static Logger logger = Logger.getLogger(RestUtil.class);

  /**
   * define if the request is a jcms rest call
   * @param request : the request which is checked
   * @return true if the request is a rest call, false otherwise
   */
  public static final boolean isRest(HttpServletRequest request) {
    if (request == null) {
      return false;
    }
    // The result is cached as a request attribute, so detection and its deprecation warnings run
    // at most once per request; a later change to the path or headers of the same request is not
    // seen.
    Boolean attributeValue = (Boolean) request.getAttribute(IS_REST_ATTRIBUTE);
    if (attributeValue == null) {
      attributeValue = computeRestStatus(request);
      request.setAttribute(IS_REST_ATTRIBUTE, attributeValue);
    }
    return attributeValue;
  }

  /**
   * Compute if request is rest using Intern implementation detail of rest implemenatation
   * @param request : The request to compute rest status
   * @return Boolean value of current request
   */
  private static final Boolean computeRestStatus(HttpServletRequest request) {
    // first method of detection : resource path under rest/
    if (ServletUtil.getResourcePath(request).startsWith("rest/")) {
      return Boolean.TRUE;
    }
    // alternate consideration use user-agent
    String userAgent = Util.getString(request.getHeader("user-agent"), "");
    if (userAgent.startsWith("DaldatorJCMS-RestClient/")) {
      return Boolean.TRUE;
    }
    if (userAgent.startsWith("DaldatorJCMS-JavaRestClient/")) {
      // Because of the per-request cache in isRest, this warning is logged at most once per
      // request.
      logger.warn("Deprecated user-agent used by rest client. The user-agent '" + userAgent + "' will be ignored in recent version. Please use standard user-agent");
      return Boolean.TRUE;
    }
    // deprecated detection through the CSRF header
    if (Util.getString(request.getHeader(RestUtil.CSRF_HEADER_NAME), "").equals("Daldator-JCMS-OpenAPI-Client-Java")) {
      logger.warn("Deprecated use of X-Jcms-CSRF-Header header to identify a rest client. Standard user-agent is preferred.");
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  /**
   * sends an http error by using the provided status
   *
   * @param response
   * @param status
   * @throws IOException
   */
  public static void sendError(HttpServletResponse response, Status status) throws IOException {
    // The status description becomes the error message.
    sendError(response, status.getCode(), status.getDescription());
  }

  /**
   * sends an http error by using the provided code and message
   *
   * @param response
   * @param code
   * @param message
   * @throws IOException
   */
  public static void sendError(HttpServletResponse response, int code, String message) throws IOException {
    // This goes through the container's error handling and commits the response.
    response.sendError(code, message);
  }

  /**
   * sends an http error by using the provided code
   *
   * @param response
   * @param code
   * @throws IOException
   */
  public static void sendError(HttpServletResponse response, int code) throws IOException {
    response.sendError(code);
  }

  /**
   * sends a detailed http error as xml representation (used to detail
   * the jcms application error code)
   *
   * @param response
   * @param httpCode
   * @param applicationCode
   * @param message
   * @throws IOException
   * @deprecated use {@link #sendDetailedError(HttpServletResponse, int, String, String, MediaType)}
   */
  @Deprecated
  public static void sendDetailedError(HttpServletResponse response, int httpCode, String applicationCode, String message) throws IOException {
    sendDetailedError(response, httpCode, applicationCode, message, MediaType.APPLICATION_XML);
  }

  /**
   * sends a detailed http error (used to detail the jcms application error code)
   *
   * @param response
   * @param httpCode
   * @param applicationCode
   * @param message
   * @throws IOException
   */
  public static void sendDetailedError(HttpServletResponse response, int httpCode, String applicationCode, String message, String mediaType) throws IOException {
    sendDetailedError(response, httpCode, applicationCode, message, MediaType.valueOf(mediaType));
  }

  public static void sendDetailedError(HttpServletResponse response, int httpCode, String applicationCode, String message, MediaType mediaType) throws IOException {
    // Status and Content-Type are set before the writer is touched, because neither can change
    // once body output has committed the response.
    response.setStatus(httpCode);
    if (mediaType.equals(MediaType.APPLICATION_JSON)) {
      response.setHeader("Content-Type", MediaType.APPLICATION_JSON.getName());
      Map<String, Object> errorEntityContent = new HashMap<>();
      errorEntityContent.put("code", httpCode);
      errorEntityContent.put("applicationErrorCode", applicationCode);
      errorEntityContent.put("message", message);
      response.getWriter().append(new ObjectMapperBuilder().getMapper().writeValueAsString(errorEntityContent));
    } else {
      response.setHeader("Content-Type", MediaType.TEXT_XML.getName());
      response.setCharacterEncoding("UTF-8");
      response.getWriter().append(XML_UTF_8_STANDARD_BOM + formatXmlEntityError(applicationCode, message));
    }
    // Flushing commits the response, so nothing written after this call can change the status or
    // headers.
    response.getWriter().flush();
  }

  public static void sendDetailedError(HttpServletResponse response, RestException restException, MediaType mediaType) throws IOException {
    // A RestException without a status is reported as 404.
    sendDetailedError(response, restException.getStatus() == null ? Status.CLIENT_ERROR_NOT_FOUND.getCode() : restException.getStatus().getCode(), restException.getApplicationErrorCode(), restException.getMessage(), mediaType);
  }

  /**
   * update response objects to send a detailed error response (used to detail
   * the jcms application error code) in right contentType specified by parameter mediaType
   *
   * @param response
   * @param status
   * @param applicationErrorCode
   * @param message
   * @param mediaType
   */
  public static void sendDetailedError(Response response, Status status, String applicationErrorCode, String message, MediaType mediaType) {
    // A null status is sent as 404, as in the servlet variant taking a RestException.
    response.setStatus(status == null ? Status.CLIENT_ERROR_NOT_FOUND : status);
    if (mediaType.equals(MediaType.APPLICATION_JSON)) {
      try {
        Map<String, Object> errorEntityContent = new HashMap<>();
        // In this Restlet variant both "code" and "applicationErrorCode" carry the application
        // code, while the servlet variant puts the numeric HTTP code under "code".
        errorEntityContent.put("code", applicationErrorCode);
        errorEntityContent.put("applicationErrorCode", applicationErrorCode);
        errorEntityContent.put("message", message);
        String entityContent = new ObjectMapperBuilder().getMapper().writeValueAsString(errorEntityContent);
        response.setEntity(new StringRepresentation(entityContent, MediaType.APPLICATION_JSON, null, CharacterSet.UTF_8));
      } catch (IOException e) {
        logger.warn("Exception while write error content to response ", e);
        // When serialization fails the status becomes 500 and no entity is set, so the client gets
        // an empty body.
        response.setStatus(Status.SERVER_ERROR_INTERNAL);
      }
    } else {
      response.setEntity(new StringRepresentation(XML_UTF_8_STANDARD_BOM + formatXmlEntityError(applicationErrorCode, message), MediaType.TEXT_XML, null, CharacterSet.UTF_8));
    }
  }

  /**
   * Simple method which transform a RestException to detailed error by using {@link RestUtil#sendDetailedError(Response, Status, String, String, MediaType)}
   * @param response  The current response will send the error to request client
   * @param e         The rest exception cause of current response
   * @param mediaType The media type to use to build the erro rpresentation
   */
  public static void sendDetailedError(Response response, RestException e, MediaType mediaType) {
    sendDetailedError(response, e.getStatus(), e.getApplicationErrorCode(), e.getMessage(), mediaType);
  }

  /**
   * Format jcms error entity to xml string
   *
   * @param errorCode error code related to current error
   * @param errorMessage error message related to current
   * @return the formatted xml error entity as String
   */
  public static String formatXmlEntityError(String errorCode, String errorMessage) {
    String errorTag = Util.surroundWithTag(errorCode, "code") + Util.surroundWithTag(errorMessage, "message");
    return Util.surroundWithTag(errorTag, "error");
  }

  /**
   * Simple Method which show the a response into system.out primary used for debug perspective
   *
   * @param response
   * @throws IOException
   */
  public static void displayResponse(Response response) throws IOException {
    Status status = response.getStatus();
    PrintStream out = System.out;
    if (status != null) {
      out.println("Status::code = " + status.getCode());
      out.println("Status::description = " + status.getDescription());
    }
    Representation entity = response.getEntity();
    if (entity == null) {
      out.println("Representation null");
      return;
    }
    out.println("Representation::mediatype = " + entity.getMediaType());
    out.println("Representation::content   = \n" + entity.getText());
  }

  /**
   * Builds a xml representation of warning, infos and error messages of a request
   * by using exported method : {@link RestUtil#formatMsgToXml(HttpServletRequest, boolean, boolean, boolean)}
   *
   * @param request current request
   * @return xml representation contains all messages
   */
  public static String formatMsgToXml(HttpServletRequest request) {
    // All three groups are included: info, warning and error.
    return formatMsgToXml(request, true, true, true);
  }

  /**
   * format the current request session messages to get an nice representation
   * adapted to rest
   * @param request : current request to get information
   * @param iContainsInfo : define if the content of xml representation must contains info messages state.
   * @param iContainsWarning : define if the content of xml representation must contains warning messages state.
   * @param iContainsError : define if the content of xml representation must contains error messages state.
   * @return formated XML tree as string
   */
  public static String formatMsgToXml(HttpServletRequest request,
      boolean iContainsInfo, boolean iContainsWarning, boolean iContainsError) {
    String xml = "";

    if (iContainsInfo) {
      String infoRequest = Util.getString(JcmsContext.getInfoMsg(request), "");

      List<JcmsMessage> list = JcmsContext.getInfoMsgList(request);
      if (Util.notEmpty(list)) {
        for (JcmsMessage msg : list) {
          // Each message is added after a newline, so with no base message the text starts with
          // "\n". For example, base "Saved" plus one message with id "m1" and text "Done" gives
          // "Saved\n<jcmsMsg id='m1' >Done</jcmsMsg>".
          infoRequest = infoRequest + "\n" + formatMsg(msg);
        }
      }

      String infoSession = Util.getString(JcmsContext.getInfoMsgSession(request), "");

      list = JcmsContext.getInfoMsgSessionList(request);
      if (Util.notEmpty(list)) {
        for (JcmsMessage msg : list) {
          infoSession = infoSession + "\n" + formatMsg(msg);
        }
      }

      // The session text comes before the request text, and both tags are always written, even
      // when empty. The XML always holds every requested group, unlike the JSON form, which leaves
      // out empty ones.
      String xmlInfo = Util.surroundWithTag(infoSession, "session") + Util.surroundWithTag(infoRequest, "request");
      xml = xml + Util.surroundWithTag(xmlInfo, "info");
    }

    if (iContainsWarning) {
      String warningRequest = Util.getString(JcmsContext.getWarningMsg(request), "");

      List<JcmsMessage> list = JcmsContext.getWarningMsgList(request);
      if (Util.notEmpty(list)) {
        for (JcmsMessage msg : list) {
          warningRequest = warningRequest + "\n" + formatMsg(msg);
        }
      }

      String warningSession = Util.getString(JcmsContext.getWarningMsgSession(request), "");

      list = JcmsContext.getWarningMsgSessionList(request);
      if (Util.notEmpty(list)) {
        for (JcmsMessage msg : list) {
          warningSession = warningSession + "\n" + formatMsg(msg);
        }
      }

      String xmlWarning = Util.surroundWithTag(warningSession, "session") + Util.surroundWithTag(warningRequest, "request");
      xml = xml + Util.surroundWithTag(xmlWarning, "warning");
    }

    if (iContainsError) {
      String errorRequest = Util.getString(JcmsContext.getErrorMsg(request), "");

      List<JcmsMessage> list = JcmsContext.getErrorMsgList(request);
      if (Util.notEmpty(list)) {
        for (JcmsMessage msg : list) {
          errorRequest = errorRequest + "\n" + formatMsg(msg);
        }
      }

      String errorSession = Util.getString(JcmsContext.getErrorMsgSession(request), "");

      list = JcmsContext.getErrorMsgSessionList(request);
      if (Util.notEmpty(list)) {
        for (JcmsMessage msg : list) {
          errorSession = errorSession + "\n" + formatMsg(msg);
        }
      }

      String xmlError = Util.surroundWithTag(errorSession, "session") + Util.surroundWithTag(errorRequest, "request");
      xml = xml + Util.surroundWithTag(xmlError, "error");
    }

    return XML_UTF_8_STANDARD_BOM + Util.surroundWithTag(xml, "msg");
  }

  /**
   * Builds a json representation of warning, infos and error messages of a request
   * by using exported method : {@link RestUtil#formatMsgToJson(HttpServletRequest, boolean, boolean, boolean)}
   * @param request
   * @return json representation contains all messages (info/warning/error)
   */
  public static Map<String, Map<String, String>> formatMsgToJson(HttpServletRequest request) {
    return formatMsgToJson(request, true, true, true);
  }

  /**
   * format the current request session messages to get an json representation
   * adapted to rest server
   * @param request : current request to get information
   * @param iContainsInfo : define if the content of json representation must contains info messages state.
   * @param iContainsWarning : define if the content of json representation must contains warning messages state.
   * @param iContainsError : define if the content of json representation must contains error messages state.
   * @return json representation of messages see {@link RestUtil#formatMsgToJson(HttpServletRequest)} to see the format
   */
  public static Map<String, Map<String, String>> formatMsgToJson(HttpServletRequest request,
      boolean iContainsInfo, boolean iContainsWarning, boolean iContainsError) {

    Map<String, Map<String, String>> entityMessage = new HashMap<>();

    if (iContainsInfo) {
      String infoRequest = Util.getString(JcmsContext.getInfoMsg(request), "");

      List<JcmsMessage> list = JcmsContext.getInfoMsgList(request);
      if (Util.notEmpty(list)) {
        for (JcmsMessage msg : list) {
          // The JSON form uses only the message text. The id and the jcmsMsg wrapper of the XML
          // form are not kept.
          infoRequest = infoRequest + "\n" + msg.getMessage();
        }
      }

      String infoSession = Util.getString(JcmsContext.getInfoMsgSession(request), "");

      list = JcmsContext.getInfoMsgSessionList(request);
      if (Util.notEmpty(list)) {
        for (JcmsMessage msg : list) {
          infoSession = infoSession + "\n" + msg.getMessage();
        }
      }
      Map<String, String> infoEntity = new HashMap<>();
      if (Util.notEmpty(infoSession)) {
        // Trimming drops the leading newline added by the loop. Keys with no text are left out,
        // and a group with neither key is left out entirely, so the returned map can be empty.
        infoEntity.put("session", infoSession.trim());
      }
      if (Util.notEmpty(infoRequest)) {
        infoEntity.put("request", infoRequest.trim());
      }
      if (Util.notEmpty(infoEntity)) {
        entityMessage.put("info", infoEntity);
      }
    }

    if (iContainsWarning) {
      String warningRequest = Util.getString(JcmsContext.getWarningMsg(request), "");

      List<JcmsMessage> list = JcmsContext.getWarningMsgList(request);
      if (Util.notEmpty(list)) {
        for (JcmsMessage msg : list) {
          warningRequest = warningRequest + "\n" + msg.getMessage();
        }
      }

      String warningSession = Util.getString(JcmsContext.getWarningMsgSession(request), "");

      list = JcmsContext.getWarningMsgSessionList(request);
      if (Util.notEmpty(list)) {
        for (JcmsMessage msg : list) {
          warningSession = warningSession + "\n" + msg.getMessage();
        }
      }

      Map<String, String> warningEntity = new HashMap<>();
      if (Util.notEmpty(warningSession)) {
        warningEntity.put("session", warningSession.trim());
      }
      if (Util.notEmpty(warningRequest)) {
        warningEntity.put("request", warningRequest.trim());
      }
      if (Util.notEmpty(warningEntity)) {
        entityMessage.put("warning", warningEntity);
      }
    }

    if (iContainsError) {
      String errorRequest = Util.getString(JcmsContext.getErrorMsg(request), "");

      List<JcmsMessage> list = JcmsContext.getErrorMsgList(request);
      if (Util.notEmpty(list)) {
        for (JcmsMessage msg : list) {
          errorRequest = errorRequest + "\n" + msg.getMessage();
        }
      }

      String errorSession = Util.getString(JcmsContext.getErrorMsgSession(request), "");

      list = JcmsContext.getErrorMsgSessionList(request);
      if (Util.notEmpty(list)) {
        for (JcmsMessage msg : list) {
          errorSession = errorSession + "\n" + msg.getMessage();
        }
      }
      Map<String, String> errorEntity = new HashMap<>();
      if (Util.notEmpty(errorSession)) {
        errorEntity.put("session", errorSession.trim());
      }
      if (Util.notEmpty(errorRequest)) {
        errorEntity.put("request", errorRequest.trim());
      }
      if (Util.notEmpty(errorEntity)) {
        entityMessage.put("error", errorEntity);
      }
    }

    return entityMessage;
  }

  private static String formatMsg(JcmsMessage message) {
    // The id attribute is left out when the id is null. The message text is inserted unchanged
    // between the tags.
    return "<jcmsMsg" + (message.getId() == null ? "" : (" id='" + message.getId() + "'")) + " >" + message.getMessage() + "</jcmsMsg>";
  }

  /**
   * If some jcms warning, info or error messages exist to report request to display os rest client.
   * This method is used by data rest resource when the associated controller fail on current request.
   * @param request         The associated request which are processed by a controller that fail on.
   * @param response        The response to send error
   * @param contentTypeName the type name of expected response content type
   * @throws IOException
   */
  public static void sendApplicationError(HttpServletRequest request, HttpServletResponse response, String contentTypeName) throws IOException {
    sendApplicationError(request, response, MediaType.valueOf(contentTypeName));
  }

  public static void sendApplicationError(HttpServletRequest request, HttpServletResponse response, MediaType mediaType) throws IOException {
    // This is null unless a controller stored its failed status under FAILED_CONTROLLER_STATUS. In
    // that case the JSON body has no "status" key.
    ControllerStatus status = (ControllerStatus) request.getAttribute(FAILED_CONTROLLER_STATUS);

    if (MediaType.APPLICATION_JSON.equals(mediaType)) {
      response.setHeader("Content-Type", MediaType.APPLICATION_JSON.getName());
      // The status is always 400 whatever the controller reported. Info messages are left out;
      // only warnings and errors are reported.
      response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST.getCode());
      Map<String, Object> entity = new HashMap<>();
      entity.put("code", Status.CLIENT_ERROR_BAD_REQUEST.getCode());
      if (status != null) {
        entity.put("status", status.getMessage("en"));
      }
      entity.put("message", RestUtil.formatMsgToJson(request, false, true, true));
      response.getWriter().append(new ObjectMapperBuilder().getMapper().writeValueAsString(entity));
    } else {
      // Any type other than JSON, including null, gets the XML body.
      response.setHeader("Content-Type", MediaType.APPLICATION_XML.getName());
      response.setCharacterEncoding("UTF-8");
      response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST.getCode());
      PrintWriter writer = response.getWriter();
      writer.append(formatMsgToXml(request, false, true, true));
      writer.flush();
    }
  }

  /**
   * Return the defined extension in jcms for the specified {@link MediaType}
   * @param mediaType : the media type to get extension
   * @return the extension with . (dot) prefix
   */
  public static String getExtension(MediaType mediaType) {
    Channel channel = Channel.getChannel();
    // falls back to the main type when the full media type name has no extension
    Map<String, String> documentExtensions = getReversedMap((Map<String, String>) channel.getSubProperties("file-document.ext").get(""));
    // The first lookup uses the full name, such as "application/pdf". Only when that fails is the
    // main type alone, such as "application", tried.
    String extension = documentExtensions.get(mediaType.getName());
    return Util.notEmpty(extension) ? extension : documentExtensions.get(mediaType.getMainType());
  }

  /**
   * Duplicate values collapse to a single key, and the entry seen last wins.
   */
  private static <K, V> Map<V, K> getReversedMap(Map<K, V> mapToReverse) {
    Map<V, K> reversedMap = new HashMap<>();

    for (Map.Entry<K, V> entry : mapToReverse.entrySet()) {
      reversedMap.put(entry.getValue(), entry.getKey());
    }
    return reversedMap;

  }

  /**
   * Creat a reflinking rest resource to the resource referenced by the uriSuffix value
   * @param uriSuffix The suffix url which identified current resource as relative path under rest context root
   * @param httpRequest The http servlet request used to build the reference url
   * @return
   */
  public static Reference getReferenceFromUriSuffix(String uriSuffix, HttpServletRequest httpRequest) {
    // The suffix is appended directly after "rest", so it must start with "/". For example,
    // "/data/abc" gives base URL + "rest/data/abc".
    return new Reference(ServletUtil.getBaseUrl(httpRequest) + "rest" + uriSuffix);
  }

  /**
   * Build a form object equivalent of jsonContent specific content representation of form
   * @param jsonContent with applicte/x-www-form-urlencoded media type
   * @return representation as restlet form
   */
  public static Form getForm(String jsonContent) {
    // The string is parsed as URL-encoded pairs, such as "a=1&b=date(long,0)", and then each value
    // is rewritten.
    return getFormWithFormattedValues(new Form(jsonContent));
  }

  /**
   * Build a form object representation of representation parameter
   * @param representation form with applicte/x-www-form-urlencoded content
   * @return representation as restlet form
   */
  public static Form getForm(Representation representation) {
    return getFormWithFormattedValues(new Form(representation));
  }

  /**
   * Parameter values are replaced in place, so the returned Form is the same object that was
   * passed in.
   */
  private static Form getFormWithFormattedValues(Form form) {
    for (Iterator<Parameter> it = form.iterator(); it.hasNext();) {
      Parameter param = it.next();
      param.setValue(formatFormValue(param.getValue()));
    }
    return form;
  }

  private static String formatFormValue(String value) {
    if (Util.isEmpty(value)) {
      return value;
    }

    Channel channel = Channel.getChannel();
    // The whole value must match, such as "date(long,1234)" or "date(w3c, ...)". Group 1 is the
    // kind, one optional space may follow the comma, and group 2 runs to the first ")". Any other
    // kind leaves the value unchanged.
    Pattern dateParameterPattern = Pattern.compile("date\\((\\w*),\\s?([^\\)]*)\\)");
    Matcher dateMatcher = dateParameterPattern.matcher(value);

    if (dateMatcher.matches()) {
      if ("long".equals(dateMatcher.group(1))) {
        // An empty or non-numeric number makes parseLong throw NumberFormatException, which is not
        // caught here.
        long time = Long.parseLong(dateMatcher.group(2));
        // The matched value is turned into a string in the current user's date-time format, so the
        // result depends on the user language.
        Format dateFormat = channel.getDateTimeFormat(channel.getCurrentUserLang());
        return dateFormat.format(new Date(time));
      } else if ("w3c".equals(dateMatcher.group(1))) {
        return channel.getDateTimeFormat(channel.getCurrentUserLang()).format(DateUtil.parseW3cDate(dateMatcher.group(2)));
      }
    }
    return value;
  }

  /**
   * Get if the default content type attached to response is application/json else {@link MediaType#APPLICATION_XML} is used
   * @param request the request to check the accept header values
   * @return json if an accept header value contains application/json otherwise xml type
   */
  public static MediaType getRestContentType(HttpServletRequest request) {
    // A null request gives null, not the XML default.
    if (request == null) {
      return null;
    }
    Enumeration<String> accepts = request.getHeaders("Accept");
    while (accepts.hasMoreElements()) {
      String type = accepts.nextElement();
      // This is a substring test over every Accept header. A single header naming application/json
      // anywhere selects JSON, even alongside other types. With no Accept header the result is
      // XML.
      if (Util.notEmpty(type) && type.contains("application/json")) {
        return MediaType.APPLICATION_JSON;
      }
    }
    return MediaType.APPLICATION_XML;
  }

  /**
   * try to found the workspace related to idOrTitle parameter.
   * If idOrTitle is a valid workspace id this workspace is return else an attempt to find a workspace with this title is done.
   *
   * @param idOrTitle  The workspace id or title
   * @param throwError not used
   * @return The related workspace, or null if none or several match
   * @throws Exception
   */
  public static Workspace getWorkspace(String idOrTitle, boolean throwError) throws Exception {
    if (Util.isEmpty(idOrTitle)) {
      // Null and empty input return null without any lookup.
      return null;
    }

    Channel channel = Channel.getChannel();

    // check if it's a valid id
    Workspace ws = channel.getWorkspace(idOrTitle);
    // A match by id wins even if another workspace has a title equal to that id.
    if (ws != null) {
      return ws;
    }

    // to more expensive check if it's a valid Workspace title
    List<Workspace> candidates = new ArrayList<>();
    for (Workspace w : channel.getDataSet(Workspace.class)) {
      if (idOrTitle.equals(w.getTitle())) {
        candidates.add(w);
      }
    }

    // Only a unique title match is returned. Both zero and several matches reach the log line and
    // return null.
    if (candidates.size() == 1) {
      return candidates.get(0);
    }

    String occurencesMsg = "Cannot identify workspace from " + idOrTitle + " ,multiple workspace (" + candidates.size() + " occurences) has the same name.";
    logger.info(occurencesMsg);
    return null;
  }

  /**
   * try to found the group related to idOrTitle parameter.
   * If idOrName is a valid group id this group is return else an attempt to find a group with this name is done by checking right from member parameter.
   *
   * @param idOrName  The group id or name
   * @param member    The member who try to get group
   * @param throwError not used
   * @return The related group, or null if none or several match
   * @throws Exception
   */
  public static Group getGroup(String idOrName, Member member, boolean throwError) throws Exception {
    if (Util.isEmpty(idOrName)) {
      return null;
    }

    Channel channel = Channel.getChannel();

    // check if it's a valid id
    Group group = channel.getGroup(idOrName);
    if (group != null) {
      return group;
    }

    // Second check if it's a valid DN
    group = channel.getGroupFromDN(idOrName);
    if (group != null) {
      return group;
    }

    // to more expensive check if it's a valid Group name
    List<Group> candidates = new ArrayList<>();
    for (Group g : channel.getDataSet(Group.class)) {
      if (idOrName.equals(g.getName())) {
        // Groups the member cannot read are skipped, so they neither match nor make a name
        // ambiguous.
        if (g.canBeReadBy(member)) {
          candidates.add(g);
        }
      }
    }

    if (candidates.size() == 1) {
      return candidates.get(0);
    }

    String occurencesMsg = "Cannot identify group from " + idOrName + " ,multiple group (" + candidates.size() + " occurences) has the same name.";
    logger.info(occurencesMsg);
    return null;
  }

  /**
   * try to found the member related to loginOrEmail parameter.
   * Check is done with {@link Channel#getMember(String)}, {@link  Channel#getMemberFromLogin(String, boolean)} and {@link  Channel#getMemberFromEmail(String)}
   *
   * @param loginOrEmail  The member id, loing or email
   * @param throwError not used
   * @return The related member, or null if not found
   * @throws Exception
   */
  public static Member getMember(String loginOrEmail, boolean throwError) throws Exception {
    if (Util.isEmpty(loginOrEmail)) {
      return null;
    }
    Channel channel = Channel.getChannel();

    // check if it's a valid id
    Member member = channel.getMember(loginOrEmail);
    if (member != null) {
      return member;
    }

    // Second check if it's a valid login
    member = channel.getMemberFromLogin(loginOrEmail, true);
    if (member != null) {
      return member;
    }

    // then check if it's a valid email
    member = channel.getMemberFromEmail(loginOrEmail);
    if (member != null) {
      return member;
    }

    return null;
  }

  /**
   * try to found the data with id defined by dataId as valid first checking id value,
   * second as a data accessible with member.
   *
   * @param dataId  The data id
   * @param member    The member who try to get data
   * @param throwError if true this method throw error if cannot found or read the expected data, if false it return null
   * @return The related data
   * @throws Exception if {@code throwError} is true and cannot find or read the wanted data
   */
  public static Data getData(String dataId, Member member, boolean throwError) throws Exception {
    // An empty id returns null even when throwError is true.
    if (Util.isEmpty(dataId)) {
      return null;
    }
    Channel channel = Channel.getChannel();

    // check if it's a valid id
    Data data = channel.getData(dataId);
    if (data == null) {
      if (throwError) {
        throw new Exception("The provided dataId is not a valid data : " + dataId);
      }
      return null;
    }

    // A data item that exists but cannot be read is treated like a missing one: it throws or
    // returns null according to throwError.
    if (data.canBeReadBy(member)) {
      return data;
    }

    if (throwError) {
      throw new Exception("The provided dataId is a valid data but cannot be read by member : " + dataId);
    }
    return null;
  }

  /**
   * Read date from the value parameter.
   * First attempt is to parse this value as long
   * second attempt to parse it as ISO 8601 date
   * @param value the value to parse
   * @return
   */
  public static Date getDate(String value) {
    if (Util.isEmpty(value)) {
      return null;
    }

    // Zero doubles as "not a number", so "0" itself is passed to the ISO 8601 parser. Any other
    // integer, negative ones included, is taken as epoch milliseconds.
    long timestamp = Util.toLong(value, 0);
    if (timestamp != 0) {
      return new Date(timestamp);
    }
    return DateUtil.parseIso8601Date(value);
  }

  /**
   * read the entity related to current request and extract form values from the request
   * @param entity  the rest entity
   * @param request the request which represent the rest request
   * @return
   * @throws RestException
   */
  @SuppressWarnings("deprecation")
  public static LinkedHashMap<String, List<String>> getFormParameters(Representation entity, HttpServletRequest request) throws RestException {
    try {
      LinkedHashMap<String, List<String>> formValues = new LinkedHashMap<>();
      // The second comparison matches on the type name alone, so a type that differs from the
      // constant only in extra details still takes this branch.
      if (entity.getMediaType().equals(MediaType.APPLICATION_JSON) || MediaType.APPLICATION_JSON.getName().equals(entity.getMediaType().getName())) {
        // The body must be a JSON object whose values are string arrays, such as
        // {"tags":["x","y"]}. Read failures surface as the RestException below.
        formValues = new ObjectMapperBuilder().getMapper().readValue(entity.getStream(), new TypeReference<LinkedHashMap<String, List<String>>>() {
        });
      } else if (MediaType.MULTIPART_FORM_DATA.equals(entity.getMediaType()) || MediaType.MULTIPART_FORM_DATA.getName().equals(entity.getMediaType().getName())) {
        // Fields parsed from the servlet request come first, then any parameters the Form finds in
        // the entity are appended under the same names. Insertion order is kept.
        formValues = readMultipartFormDataParameters(entity, request);
        Iterator<Parameter> paramIterator = new Form(entity).iterator();
        while (paramIterator.hasNext()) {
          Parameter param = paramIterator.next();
          String name = param.getName();
          if (Util.notEmpty(name)) {
            String value = param.getValue();
            if (!formValues.containsKey(name)) {
              formValues.put(name, new ArrayList<String>());
            }
            formValues.get(name).add(value);
          }
        }
      } else if (MediaType.APPLICATION_WWW_FORM.equals(entity.getMediaType())
          || MediaType.APPLICATION_WWW_FORM.getName().equals(entity.getMediaType().getName())) {
        Iterator<Parameter> paramIterator = new Form(entity).iterator();
        while (paramIterator.hasNext()) {
          Parameter param = paramIterator.next();
          String name = param.getName();
          if (Util.notEmpty(name)) {
            String value = param.getValue();
            if (!formValues.containsKey(name)) {
              formValues.put(name, new ArrayList<String>());
            }
            formValues.get(name).add(value);
          }
        }
      } else {
        // The request is rejected with 406 for any content type other than the three handled
        // above.
        String expectedType = MediaType.APPLICATION_JSON.toString() + "," + MediaType.MULTIPART_FORM_DATA;
        throw new RestException(Status.CLIENT_ERROR_NOT_ACCEPTABLE, "Invalid request content type : "
            + entity.getMediaType().toString()
            + " wanted Content-Type are " + expectedType + ".");
      }
      return formValues;
    } catch (IOException e) {
      throw new RestException("Cannot parse the multipart request body", e);
    }
  }

  private static LinkedHashMap<String, List<String>> readMultipartFormDataParameters(Representation entity, HttpServletRequest request) throws UnsupportedEncodingException, RestException {
    // Create a factory for disk-based file items
    DiskFileItemFactory factory = new DiskFileItemFactory();
    // Items up to this many bytes stay in memory; larger ones go to temporary files on disk.
    factory.setSizeThreshold(1000240);

    // Create a new file upload handler
    ServletFileUpload upload = new ServletFileUpload(factory);

    List<FileItem> fileItems;
    try {
      fileItems = upload.parseRequest(request);
    } catch (FileUploadException e) {
      throw new RestException("Cannot parse the multipart request body", e);
    }

    LinkedHashMap<String, List<String>> formParameters = new LinkedHashMap<>();
    for (FileItem item : fileItems) {
      // Only plain form fields are kept and file parts are ignored. Field bytes are always decoded
      // as UTF-8.
      if (item.isFormField()) {
        String key = item.getFieldName();
        String value = new String(item.get(), "UTF-8");
        if (!formParameters.containsKey(key)) {
          formParameters.put(key, new ArrayList<String>());
        }
        formParameters.get(key).add(value);
      }
    }
    return formParameters;
  }

  /**
   * <p>
   * Sets a new value for the <i>userLang</i> attribute of the given
   * {@link JcmsContext} object.
   * </p>
   * 
   * <p>
   * Nothing is done if the context is null or the provided language is empty.
   * </p>
   * 
   * @param context A JcmsContext object for which we want to change 
   *                the userlang.
   * @param newLang The new language to use
   */
  public static void setUserLang(JcmsContext context, String newLang) {
    if (context == null) {
      return;
    }

    if (Util.isEmpty(newLang)) {
      return;
    }

    // The context is updated before the field is written.
    context.forceUpdate();
    try {
      // This writes the non-public field directly, bypassing access checks. Only
      // IllegalAccessException is caught here; a missing field raises an exception that
      // propagates.
      FieldUtils.writeField(context, "userLang", newLang, true);
    } catch (IllegalAccessException ex) {
      logger.warn("Cannot update the userLang attribute on current jcmsContext", ex);
    }
  }

}
