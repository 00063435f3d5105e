/*
 * Runs one of four checks chosen by the "method" URL attribute. The checks are whether data with
 * id param1 exists, the value of a named field on that data, whether property param1 equals
 * param2, and whether property param1 is present. The constructor stores the method name and the
 * URL-decoded param1 and param2 in fields. Both representation hooks send the work to
 * getItemRepresentation, which branches on that stored name. Its output goes through
 * formatResponse, whose mapper from getObjectMapper keeps only the id of Data and Member values.
 */
package com.daldator.jcms.rest.resources;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.handler.PropertiesEditorHandler;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.util.ReflectUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

public class CheckResource extends AbstractAdminRestResource {

  private static final Logger logger = Logger.getLogger(CheckResource.class);

  private String type = null;

  private String param1 = null;

  private String param2 = null;

  public CheckResource(Context ctx, Request request, Response response) {
    super(ctx, request, response, Arrays.asList(new String[] {"admin", "admin/operation/properties"}));
    String method = (String) request.getAttributes().get("method");
    // A missing method only sets a 400 status and construction goes on, so type stays null and
    // getItemRepresentation later matches no branch and returns an empty string.
    if (method == null) {
      response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Missing method parameter in URL");
    }

    this.type = method;

    // The same four names are compared again in getItemRepresentation, so adding a check means
    // changing both places.
    if (!"checkDataPresence".equals(method)
        && !"getDataAttributeValue".equals(method)
        && !"checkPropertyValue".equals(method)
        && !"checkPropertyPresence".equals(method)) {
      response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Missing parameter in URL");
    }

    param1 = (String) request.getAttributes().get("param1");
    // Decoding runs only for non-empty values, so null and empty attributes are kept as they came.
    if (Util.notEmpty(param1)) {
      param1 = Util.decodeUrl(param1);
    }

    param2 = (String) request.getAttributes().get("param2");
    if (Util.notEmpty(param2)) {
      param2 = Util.decodeUrl(param2);
    }
  }

  @Override
  protected String getItemXmlRepresentation(Object item) {
    // The item argument is not used; XML output comes from the same check as JSON, only formatted
    // differently.
    return getItemRepresentation(MediaType.TEXT_XML);
  }

  @Override
  protected String getJSONRepresentation() {
    return getItemRepresentation(MediaType.APPLICATION_JSON);
  }

  /**
   * Runs the requested check and formats its result in the given media type.
   */
  private String getItemRepresentation(MediaType mediaType) {
    try {
      if ("checkDataPresence".equals(type)) {
        if (Util.isEmpty(param1)) {
          getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
          return formatResponse(true, "Missing parameter in URL", mediaType);
        }
        // An unknown data id gives 404 with an empty body, while a missing param1 gives 400 with
        // an error result.
        if (Util.isEmpty(channel.getData(param1))) {
          getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
          return "";
        }
        return formatResponse(false, "data '" + param1 + "' is present in platform.", mediaType);
      }
      if ("getDataAttributeValue".equals(type)) {
        Data data = channel.getData(param1);
        if (Util.isEmpty(data)) {
          getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
          return null;
        }

        try {
          // Only fields declared on the concrete class are scanned, so inherited fields are never
          // matched; the first non-static, non-transient field named param2 wins.
          Field[] f = data.getClass().getDeclaredFields();
          for (int i = 0; i < f.length; i++) {
            int modifiers = f[i].getModifiers();
            if (Modifier.isTransient(modifiers) || Modifier.isStatic(modifiers)) {
              continue;
            }

            Field field = f[i];
            if (field.getName().equals(param2)) {
              return formatResponse(false, ReflectUtil.getFieldValue(data, field), mediaType);
            }
          }
        } catch (Exception e) {
          // Reflection failures come back as an error result with the exception message, not as an
          // HTTP error status.
          return formatResponse(true, e.getMessage(), mediaType);
        }

        // Reached when no eligible field matches param2, which includes a null param2.
        getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        return null;
      }

      if ("checkPropertyValue".equals(type)) {
        String property = channel.getProperty(param1, null);
        if (Util.isEmpty(property)) {
          getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
          return null;
        } else {
          boolean checkProperty = false;

          // force false when no param2 is provided and the property exists
          if (param2 != null || property == null) {
            checkProperty = param2.equals(property);
          }

          if (checkProperty) {
            return formatResponse(false, "property value is correctly checked.", mediaType);
          } else {
            String msg = "value for property " + param1 + " is not correct";
            // Only properties that PropertiesEditorHandler marks displayable have their stored
            // value echoed in the message.
            if (PropertiesEditorHandler.isDisplayableProperty(param1)) {
              msg += " (expected '" + property + "').";
            } else {
              msg += " (sensitive property, the value will not be displayed).";
            }
            return formatResponse(true, msg, mediaType);
          }
        }
      }

      if ("checkPropertyPresence".equals(type)) {
        String property = channel.getProperty(param1, null);
        if (Util.isEmpty(property)) {
          getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
          return null;
        } else {
          return formatResponse(false, "property '" + param1 + "' is present.", mediaType);
        }
      }

      return "";
    } catch (IOException e) {
      // Only serialization IOExceptions from formatResponse land here; they are logged and turned
      // into a 500 with a null body.
      logger.warn("Exception while check elements", e);
    }
    getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
    return null;
  }

  public String formatResponse(boolean isError, Object result, MediaType mediaType)
      throws IOException {
    // For example, a result of "ok" becomes <result isError='false'><![CDATA[ then ["ok"] then
    // ]]></result>, because the value is JSON-serialized and wrapped in square brackets; an empty
    // string leaves the element empty.
    if (mediaType.equals(MediaType.TEXT_XML)) {
      StringBuffer sb = new StringBuffer();
      sb.append("<result isError='" + isError + "'>");
      if (!"".equals(result)) {
        sb.append("<![CDATA[\n");
        sb.append("[" + getObjectMapper().writeValueAsString(result) + "]");
        sb.append("\n]]>");
      }
      sb.append("</result>");
      return sb.toString();
    }

    if (mediaType.equals(MediaType.APPLICATION_JSON)) {
      return getObjectMapper().writeValueAsString(new Result(isError, result));
    }

    // Any media type other than XML or JSON yields null.
    return null;
  }

  @JsonFilter("dataFilter")
  public class DataMixInFilter {}

  @JsonFilter("memberFilter")
  public class MemberMixInFilter {}

  /**
   * A new mapper is built on every call. It excludes all properties except id on Data and Member.
   * An optional "depth" request parameter sets the serializer's maximum depth, with 1 as the
   * fallback given to Util.toInt.
   */
  public ObjectMapper getObjectMapper() {
    ObjectMapperBuilder builder = new ObjectMapperBuilder();

    builder.excludeAllProperties();
    builder.addIncludedProperties(Data.class, "id");
    builder.addIncludedProperties(Member.class, "id");

    if (j2eeRequest != null && j2eeRequest.getParameter("depth") != null) {
      builder.setJcmsDataSerializerMaxDepth(Util.toInt(j2eeRequest.getParameter("depth"), 1));
    }

    return builder.getMapper();
  }

  /**
   * Jackson writes the two annotated fields under their own names, giving JSON such as
   * {"isError":false,"data":...}.
   */
  private class Result {

    @JsonProperty
    private boolean isError;

    @JsonProperty
    private Object data;

    public Result(boolean isError, Object result) {
      this.isError = isError;
      this.data = result;
    }
  }
}
