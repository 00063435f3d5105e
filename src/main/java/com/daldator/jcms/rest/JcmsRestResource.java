/*
 * Base class for the open API's Restlet resources. The constructor captures the current channel's
 * logged member, its servlet request and response, the parsed query string and the paging state,
 * and it decides whether POST must pass a CSRF check. getRepresentation picks a format hook by the
 * negotiated media type. For XML, getXmlRepresentation wraps the per-item output of
 * getItemXmlRepresentation around the PagerData collection. Writes enter through the final post,
 * put and delete methods, which hand off to overridable do* hooks. forward passes the servlet
 * request to a JSP, and checkReadRight decides for each data type whether the logged member may
 * read an item.
 */
package com.daldator.jcms.rest;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsInfo;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.mashup.MashupConstants;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public abstract class JcmsRestResource extends Resource implements RestConstants, MashupConstants {

  /**
   * When this is null, the constructor leaves loggedMember, j2eeRequest, jcmsContext and pagerData
   * unset, and checkCSRF keeps its initial true.
   */
  protected Channel               channel         = Channel.getChannel();
  protected HttpServletRequest    j2eeRequest     = null;
  protected JcmsContext           jcmsContext;
  /**
   * While this is null or empty, getXmlProlog returns "" and the XML output carries no prolog.
   * setXmlUTF8Encoding is the only setter shown.
   */
  protected String                xmlEncoding     = null;

  private static Logger  logger = Logger.getLogger(JcmsRestResource.class);

  /**
   * This is built only when a channel exists. While it is null, getXmlRepresentation returns the
   * bare item XML with no wrapping tag.
   */
  protected PagerData pagerData = null;

  protected String queryString = null;             // Query String
  protected Form formQueryString = null;           // Parsed Query String
  protected org.restlet.Context context = null;    // Rest context

  private Member loggedMember;

  protected Member getLoggedMember() {
    return loggedMember;
  }

  /**
   * The constructor overwrites this from properties whenever a channel exists. A subclass that
   * wants a fixed value must call setCheckCSRF after super(...).
   */
  protected boolean checkCSRF = true;

  public JcmsRestResource(org.restlet.Context context, Request request, Response response) {
    super(context, request, response);
    response.getServerInfo().setAgent("JCMSOpenAPI/" + JcmsInfo.RELEASE);

    this.context = context;

    if (channel!=null) {
      loggedMember = channel.getCurrentLoggedMember();

      // Workaround: J2EE Servlet Request is needed to forward to some JSP
      j2eeRequest = channel.getCurrentServletRequest();
      jcmsContext = new JcmsContext(j2eeRequest, channel.getCurrentServletResponse());

      // Flag request for traffic statistics
      j2eeRequest.setAttribute("DALDATOR_STATTHISPAGE", "true");

      // Allow per-class override of CSRF checking
      Boolean overridenCsrfCheck = null;
      // The loop walks from the concrete class up to, but not including, JcmsRestResource, so the
      // most specific class with a non-empty rest.check-csrf.<class name> property wins. For
      // example, with B extending A, a property set for B is found before one set for A. The
      // current field value is passed to toBoolean as its default.
      for(Class clazz = this.getClass(); clazz != JcmsRestResource.class; clazz = clazz.getSuperclass()) {
        String propertyValue = channel.getProperty("rest.check-csrf." + clazz.getName(), null);
        if (Util.notEmpty(propertyValue)) {
          overridenCsrfCheck = Util.toBoolean(propertyValue, this.checkCSRF);
          break;
        }
      }
      // With no class-level property, the global rest.check-csrf property decides and defaults to
      // false. The field's initial true therefore survives only when there is no channel.
      this.checkCSRF = overridenCsrfCheck != null
                     ? overridenCsrfCheck.booleanValue()
                     : channel.getBooleanProperty("rest.check-csrf", false);
    }

    // formQueryString is filled only for a non-empty query, so subclasses must expect it to be
    // null.
    queryString = request.getResourceRef().getQuery();
    if (Util.notEmpty(queryString)) {
      formQueryString = RestUtil.getForm(queryString);
    }

    if (channel!=null) {
      pagerData = new PagerData(request, j2eeRequest);
    }
  }

  /**
   * This needs the servlet request taken from the channel; without it, it throws
   * IllegalStateException before any dispatching.
   */
  protected void forward(String url) {
    if (j2eeRequest == null) {
      throw new IllegalStateException("Forward can't be done if j2eeRequest is not given");
    }

    RequestDispatcher rd = j2eeRequest.getRequestDispatcher(url);
    // JSP pages answer GET, HEAD and POST only: a PUT or a DELETE reaches its page as a POST, whose
    // parameters name the operation.
    HttpServletRequest forwarded = j2eeRequest;
    if ("PUT".equals(j2eeRequest.getMethod()) || "DELETE".equals(j2eeRequest.getMethod())) {
      // The anonymous wrapper overrides only getMethod. Everything else, including parameters and
      // attributes, still comes from the wrapped request.
      forwarded = new HttpServletRequestWrapper(j2eeRequest) {
        @Override
        public String getMethod() {
          return "POST";
        }
      };
    }
    try {
      rd.forward(forwarded, channel.getCurrentServletResponse());
      // The flag is set only after forward returns normally, and JcmsRestletServlet reads it to
      // record a successful forwarded call. On any of the three caught exceptions, the Restlet
      // response gets 500 and the flag stays unset.
      j2eeRequest.setAttribute(HttpServletResponseForwardableWrapper.FORWARDED_REST_REQUEST_FLAG, Boolean.TRUE);
    } catch (ServletException e) {
      logger.warn("Exception while forwarding request to "+url, e);
      getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
    } catch (IOException e) {
      logger.warn("Exception while forwarding request to "+url, e);
      getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
    } catch (IllegalStateException e) {
      logger.warn("Exception while forwarding request to "+url, e);
      getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
    }
  }

  public String getXmlProlog() {
    if (Util.isEmpty(this.xmlEncoding)) {
      return "";
    }
    // The prolog uses single quotes and ends with a newline. After setXmlUTF8Encoding it is "<?xml
    // version='1.0' encoding='UTF-8' ?>\n".
    return "<?xml version='1.0' encoding='"+this.xmlEncoding+"' ?>\n";
  }

  public void setXmlUTF8Encoding() {
    this.xmlEncoding = "UTF-8";
  }

  protected void setCheckCSRF(boolean checkCSRF) {
    this.checkCSRF = checkCSRF;
  }

  /**
   * Being final, this is the single dispatch for all subclasses. TEXT_XML gets the prolog plus the
   * XML hook, and TEXT_PLAIN, APPLICATION_JSON and APPLICATION_ATOM_XML each call their own hook.
   * Any other media type, or a hook that returns null, yields a null representation. Non-null
   * results are always declared UTF-8.
   */
  public final Representation getRepresentation(Variant variant) {
    String representationString = null;
    if (variant.getMediaType().equals(MediaType.TEXT_XML)) {
      representationString = getXmlProlog() + getXmlRepresentation();
    }
    if (variant.getMediaType().equals(MediaType.TEXT_PLAIN)) {
      representationString = getPlainTextRepresentation();
    }
    if (variant.getMediaType().equals(MediaType.APPLICATION_JSON)) {
      representationString = getJSONRepresentation();
    }
    if (variant.getMediaType().equals(MediaType.APPLICATION_ATOM_XML)) {
      representationString = getAtomRepresentation();
    }

    if (representationString != null) {
      return new StringRepresentation(representationString, variant.getMediaType(), null, CharacterSet.UTF_8);
    }
    else {
      return null;
    }

  }

  /**
   * There are three cases. A collection gets an optional outer tag with its attributes, then
   * insertBeforeXml, optional pager info, each item wrapped in the item tag, insertAfterXml and
   * the closing tag. Pager data without a collection wraps a single item rendered from null. No
   * pager data returns the bare item rendering.
   */
  protected String getXmlRepresentation() {
    if (pagerData != null && pagerData.isCollection()) {
      String collectionTagName = pagerData.getCollectionTagName();
      String collectionTagAttribute = pagerData.getCollectionTagAttributes();
      String itemTagName = pagerData.getItemTagName();

      StringBuffer collectionXml = new StringBuffer();
      if (Util.notEmpty(collectionTagName)) {
        // The attribute string is appended directly after the tag name, so it must carry its own
        // leading space.
        collectionXml.append('<').append(collectionTagName).append(collectionTagAttribute).append('>');
      }
      collectionXml.append(insertBeforeXml());

      // Pager info appears only when one page cannot hold every result. For example, pageSize 20
      // with total 45 emits it, while total 12 does not.
      if (pagerData.getPageSize() < pagerData.getTotal()) {
        collectionXml.append(pagerData.toXmlString());
      }

      Object data;
      for (Iterator<Object> it = pagerData.iterator(); it.hasNext();) {
        data = it.next();
        collectionXml.append(Util.surroundWithTag(getItemXmlRepresentation(data), itemTagName));
      }

      collectionXml.append(insertAfterXml());
      if (Util.notEmpty(collectionTagName)) {
        collectionXml.append("</").append(collectionTagName).append('>');
      }

      return collectionXml.toString();
    }
    else if (pagerData != null) {
      return Util.surroundWithTag(getItemXmlRepresentation(null), pagerData.getItemTagName());
    }
    else {
      return getItemXmlRepresentation(null);
    }
  }

  /**
   * This default yields null. Subclasses override it to serialize one item, and they receive null
   * when the resource is not a collection.
   */
  protected String getItemXmlRepresentation(Object obj) {
    return null;
  }

  protected String insertBeforeXml() {
    return "";
  }

  protected String insertAfterXml() {
    return "";
  }

  protected String getPlainTextRepresentation() {
    return null;
  }

  protected String getJSONRepresentation() {
    return null;
  }

  protected String getAtomRepresentation() {
    return null;
  }

  /**
   * This always answers as TEXT_XML, unlike the CSRF error in post, which follows the client's
   * preferred variant.
   */
  protected void generateErrorRepresentation(String tagName, String message, Status status, Response response) {
    RestUtil.sendDetailedError(response, status, tagName, message, MediaType.TEXT_XML);
  }

  /**
   * The CSRF check reads the channel's current servlet request. On failure it answers 403 in the
   * preferred media type, or TEXT_XML when there is none, and doPost is never reached.
   */
  public final void post(Representation entity) {
    if (checkCSRF && !HttpUtil.checkCSRF(channel.getCurrentServletRequest())) {
      Variant var = getPreferredVariant();
      MediaType mt = var == null ? MediaType.TEXT_XML : var.getMediaType();
      RestUtil.sendDetailedError(getResponse(), Status.CLIENT_ERROR_FORBIDDEN, "Request did not pass CSRF controls", null, mt);
      return;
    }
    doPost(entity);
  }

  /**
   * This default parses the entity as a form and passes the values of its "action" parameter, plus
   * the whole form, to the two-argument hook.
   */
  protected void doPost(Representation entity) {
    Form form = new Form(entity);
    doPost(form.getValues("action"), form);
  }

  protected void doPost(String action, Form form) {
  }

  public final void put(Representation entity) {
    doPut(entity);
  }

  protected void doPut(Representation entity) {
  }

  public final void delete() {
    doDelete();
  }

  protected void doDelete() {
  }

  /**
   * A null item is never readable. The instanceof branches are tested in order, so an object
   * matching several types takes the first branch that matches.
   */
  protected boolean checkReadRight(Data data) {
    if (data == null) {
      return false;
    }

    Member loggedMember = getLoggedMember();

    if (data instanceof Publication) {
      Publication pub = (Publication)data;
      boolean canBeRead = pub.canBeReadBy(loggedMember);

      if (!canBeRead && logger.isTraceEnabled()) {
        logger.trace("REST access to Publication '"+pub.getId()+"' REFUSED to Member '"+loggedMember+"'. pub.canBeReadBy(mbr) returned false.");
      }

      return canBeRead;
    }

    if (data instanceof Category) {
      Category cat = (Category)data;
      boolean canBeRead = cat.canBeReadBy(loggedMember);

      if (!canBeRead && logger.isTraceEnabled()) {
        logger.trace("REST access to Category '"+cat.getId()+"' REFUSED to Member '"+loggedMember+"'. cat.canBeReadBy(mbr) returned false.");
      }
      return canBeRead;
    }

    // Workspaces need a logged member who is an admin or belongs to the workspace. An anonymous
    // (null) member is always refused.
    if (data instanceof Workspace) {
      Workspace w = (Workspace)data;
      boolean canBeRead = loggedMember != null &&
                          (
                           loggedMember.isAdmin() ||
                           loggedMember.belongsToWorkspace(w)
                          );

      if (!canBeRead && logger.isTraceEnabled()) {
        logger.trace("REST access to Workspace '"+w.getId()+"' REFUSED to Member '"+loggedMember+"' as loggedMember is not admin or does not belongs to this workspace.");
      }
      return canBeRead;
    }

    // Both conditions must hold: the requester is an admin, a work admin or the same member, and
    // the target's canBeReadBy also accepts the requester.
    if (data instanceof Member) {
      Member currentMember = (Member)data;
      boolean isCurrentMember = JcmsUtil.isSameId(currentMember, loggedMember);
      boolean canBeRead = loggedMember != null &&
                          (
                           loggedMember.isAdmin() ||
                           loggedMember.isWorkAdmin() ||
                           isCurrentMember
                          )
                          &&
                          currentMember.canBeReadBy(loggedMember);

      if (!canBeRead && logger.isTraceEnabled()) {
        logger.trace("REST access to Member '"+currentMember.getId()+"' REFUSED to Member '"+loggedMember+"' as loggedMember is not work admin neither Member being accessed.");
      }
      return canBeRead;
    }

    // Default strategy: Only admin and author can read Data
    boolean canBeRead = loggedMember != null &&
      (loggedMember.isAdmin() || JcmsUtil.isSameId(loggedMember, data.getAuthor()));

    if (!canBeRead && logger.isTraceEnabled()) {
      logger.trace("REST access to Data '"+data.getId()+"' REFUSED to Member '"+loggedMember+"' as loggedMember is not admin or is not author of this Data.");
    }

    return canBeRead;
  }

  public PagerData getPagerData() {
    return pagerData;
  }

  /**
   * This falls back to TEXT_XML when no variant can be negotiated, matching the fallback used in
   * post.
   */
  public MediaType getPreferredMediaType() {
    Variant var = getPreferredVariant();
    return var == null ? MediaType.TEXT_XML : var.getMediaType();
  }

  /*%***********************************************************************
   * Inner class
   *************************************************************************/

  protected class DataCollectionWrapper {

    /**
     * The wrapper exposes a PagerData page as a list plus its paging values. collectionAttributes
     * is read once, at construction.
     */
    private PagerData pagerData;

    public Map<String, String> collectionAttributes = null;

    public DataCollectionWrapper(PagerData pagerData) {
      this.pagerData = pagerData;
      collectionAttributes = this.pagerData.getCollectionTagAttributeMap();
    }

    /**
     * Each call builds a fresh list from pagerData.iterator(), so callers may modify it without
     * affecting the pager.
     */
    public List<Object> getDataSet() {
      List<Object> pageElems = new ArrayList<Object>();

      for(Iterator<Object> it = pagerData.iterator(); it.hasNext(); ) {
        pageElems.add(it.next());
      }

      return pageElems;
    }

    public int getStart() {
      return pagerData.getStart();
    }

    public String getSort() {
      return pagerData.getSort();
    }

    public boolean isReverse() {
      return pagerData.isReverse();
    }
    public int getPageSize() {
      return pagerData.getPageSize();
    }

    public boolean isPagerAll() {
      return pagerData.isPagerAll();
    }

    public int getTotal() {
      return pagerData.getTotal();
    }

  }

}
