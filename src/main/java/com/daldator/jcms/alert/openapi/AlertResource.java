/*
 * POST-only endpoint that sends an alert to a computed set of members, optionally scoped to a
 * workspace taken from the request attributes. The constructor resolves the workspace and checks
 * that the logged member holds the admin-mail permission, answering 401 otherwise. doPost then
 * parses AlertParameters, validates them, builds the recipient set, sends through an anonymous
 * AlertBuilder subclass, and answers 204. Validation failures and exceptions both give 422. The
 * workspace field set in the constructor is later read by validation and recipient building.
 */
package com.daldator.jcms.alert.openapi;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsSessionTracker;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.rest.DataCollectionRestResource;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.wysiwyg.JHTMLUtils;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jsoup.nodes.Document;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

public class AlertResource extends DataCollectionRestResource {

   /**
    * Null means a site-wide alert. This value decides which permissions pass and whether a
    * broadcast to logged-in members is allowed.
    */
   private Workspace workspace = null;

   /**
    * Constructor
    * 
    * @param c
    *           the context
    * @param req
    *           the request
    * @param resp
    *           the response
    */
   public AlertResource(Context c, Request req, Response resp) {
      super(c, req, resp);
      try {
         // The workspace id comes from the route attribute named workspace; without one, workspace
         // stays null.
         String workspaceId = (String) req.getAttributes().get("workspace");
         if (Util.notEmpty(workspaceId)) {
            workspace = RestUtil.getWorkspace(workspaceId, true);
         }
         // On failure the variants are never added and processing stops with 401.
         if (!validateUser(workspace)) {
            resp.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
            return;
         }
         getVariants().add(new Variant(MediaType.TEXT_XML));
         getVariants().add(new Variant(MediaType.APPLICATION_JSON));
      }
      catch (Exception e) {
         if (MediaType.APPLICATION_JSON.equals(getPreferredVariant().getMediaType())) {
            setXmlUTF8Encoding();
         }
         getResponse().setStatus(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, e.getMessage());
         return;
      }
   }

   @Override
   public boolean allowGet() {
      // Alerts can only be sent, never read, through this resource.
      return false;
   }

   @Override
   public boolean allowPost() {
      return true;
   }

   @Override
   protected void doPost(String suffix, Form form) {
      try {
         AlertParameters params = new AlertParameters(form, getLoggedMember());

         // Validation runs before recipients are built, so an invalid request never expands groups
         // or sends anything.
         ControllerStatus status = validateParameters(params);
         if (status.hasFailed()) {
            if (MediaType.APPLICATION_JSON.equals(getPreferredVariant().getMediaType())) {
               setXmlUTF8Encoding();
            }
            // The validation message is rendered in the logged member's language.
            getResponse().setStatus(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, status.getMessage(getLoggedMember().getLanguage()));
            return;
         }
         // getRecipients throws when no recipient remains, which ends in the 422 branch below.
         Collection<Member> recipients = getRecipients(params);
         sendAlert(params, recipients);
         getResponse().setStatus(Status.SUCCESS_NO_CONTENT);
         return;
      }
      catch (Exception e) {
         if (MediaType.APPLICATION_JSON.equals(getPreferredVariant().getMediaType())) {
            setXmlUTF8Encoding();
         }
         getResponse().setStatus(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, e.getMessage());
         return;
      }
   }

   /**
    * validate the logged user has check permission
    * 
    * @param workspace
    *           the workspace
    * @return <tt>true</tt> if the logged member has the access "admin/users/admin-mail" permission
    */
   private boolean validateUser(Workspace workspace) {
      Member m = getLoggedMember();
      if (Util.isEmpty(m)) {
         return false;
      }

      Map<String, Object> ctx = AccessControlUtil.getContext(workspace);
      AccessControlManager acm = AccessControlManager.getInstance();
      if (workspace != null) {
         // With a workspace, either the global or the workspace-level admin-mail permission is
         // enough; without one, only the global permission counts.
         return acm.checkAccess(m, "admin/users/admin-mail", ctx) || acm.checkAccess(m, "admin-ws/users/admin-mail", ctx);
      }
      else {
         return acm.checkAccess(m, "admin/users/admin-mail", ctx);
      }
   }

   /**
    * get the list of alert recipient
    * 
    * @param params
    *           the parameters
    * 
    * @return the collection of recipients
    */
   private Collection<Member> getRecipients(final AlertParameters params) throws Exception {
      // A HashSet, so a member reached both directly and through a group is kept once.
      Collection<Member> receivers = new HashSet<>();
      // Memberset
      Set<Member> members = params.getMemberSet();
      if (Util.notEmpty(members)) {
         receivers.addAll(members);
      }

      // Groups set
      for (Group group : params.getGroupSet()) {

         // Each group contributes its own member set plus the ids returned by an
         // AllMemberQueryHandler for its id, narrowed to the workspace when one is set.
         receivers.addAll(group.getMemberSet());

         AllMemberQueryHandler queryHandler = new AllMemberQueryHandler();
         queryHandler.setGid(group.getId());
         if (workspace != null) {
            queryHandler.setWorkspace(workspace);
         }
         receivers.addAll(JcmsUtil.idCollectionToDataHashSet(queryHandler.getIdResultList(), DBMember.class));
      }

      // Logged members
      if (params.getSendToLoggedMember() && workspace == null) {
         Set<Member> loggedMembers = JcmsSessionTracker.getLoggedMemberSet();
         if (Util.notEmpty(loggedMembers)) {
            receivers.addAll(loggedMembers);
         }
      }

      // remove invalid members
      Member loggedMember = getLoggedMember();
      {
         // invalid users
         for (Iterator<Member> iterator = receivers.iterator(); iterator.hasNext();) {
            Member tmp = iterator.next();
            // Members the sender cannot read are dropped through the iterator, since removing from
            // the set directly inside the loop would throw ConcurrentModificationException.
            if (!tmp.canBeReadBy(loggedMember)) {
               iterator.remove();
            }
         }
      }

      // special recipient : Logged no need to be checked
      if (params.getIsAuthorRecipient()) {
         // The author is added after the readability filter, so the author is never filtered out.
         // Otherwise the author is removed even if listed. For example, members=a sent by a with
         // isAuthorRecipient false leaves the set empty and throws.
         receivers.add(loggedMember);
      }
      else {
         receivers.remove(loggedMember);
      }

      if (receivers.isEmpty()) {
         throw new Exception("The recipients collection must not be empty, fill groups, member or isAuthorRecipient field with valid data");
      }

      return receivers;
   }

   /**
    * Validate parameters
    * 
    * @param params
    *           the parameters
    */
   private ControllerStatus validateParameters(AlertParameters params) throws Exception {

      // Checks run in order and the first failure is returned. Domain and name are required, and
      // sendToLoggedMember is refused together with a workspace.
      if (Util.isEmpty(params.getDomain())) {
         return new ControllerStatus("Invalid empty domain");
      }
      if (Util.isEmpty(params.getName())) {
         return new ControllerStatus("Invalid empty alert name");
      }
      String markup = params.getContentMarkup();
      // The comparison is case-sensitive, so html passes but HTML is rejected. An empty markup
      // passes and later defaults to wiki.
      if (Util.notEmpty(markup) && !(markup.equals("text") || markup.equals("wiki") || markup.equals("html"))) {
         return new ControllerStatus("Invalid content markup : " + markup);
      }
      if (data == null && Util.isEmpty(params.getMessage())) {
         return new ControllerStatus("Invalid content : a data or a message is mandatory.");
      }
      if (Util.toBoolean(params.getSendToLoggedMember(), false) && workspace != null) {
         return new ControllerStatus("Invalid parameters : sendToLoggedMember parameter cannot be used with workspace alert.");
      }
      return ControllerStatus.OK;
   }

   /**
    * Call alert builder
    * 
    * @param params the parameters 
    * @param recipients the recipients
    */
   @SuppressWarnings("serial")
   private void sendAlert(final AlertParameters params, Collection<Member> recipients) {
      // The anonymous subclass reads params directly, so every recipient gets the same subject and
      // message. The isAuthorRecipient flag and the expiration date go to the builder.
      AlertBuilder alertBuilder = new AlertBuilder(params.getLevel(), params.getDomain(), params.getName(),
            params.getData(), getLoggedMember(), Util.toBoolean(params.getIsAuthorRecipient(), false), params.getExpirationDate()) {
         @Override
         protected void addParams(Member m, Map<String, String> h, String markup) {
            // h is filled for each member with the subject, the raw message and a plain-text
            // short-message. m and markup are not used here.
            h.put("subject", params.getSubject());
            String msg = params.getMessage();
            h.put("message", msg);

            // Add stripped message
            Document strippedMessage = JHTMLUtils.parseJHTML(msg);
            // short-message is the plain text of the message with no-break spaces removed, so
            // "a&nbsp;b" becomes "ab". If parsing gives null, no short-message is set.
            if (strippedMessage != null) {
               String txt = strippedMessage.text();
               if (txt != null) {
                  h.put("short-message", txt.replaceAll("\u00A0", ""));
               }
            }
         }

         @Override
         public String getMessage(Member m) {
            return params.getMessage();
         }

         @Override
         public String getMessageMarkup() {
            String tmp = params.getContentMarkup();
            // An empty or missing markup falls back to wiki.
            return Util.isEmpty(tmp) ? "wiki" : tmp;
         }
      };
      // The recipients have already been filtered and checked non-empty by getRecipients.
      alertBuilder.sendAlert(recipients);
   }

}
