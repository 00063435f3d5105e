/*
 * REST endpoint that lists alerts received by the logged member, from GET query parameters or a
 * POST form, as XML or JSON. The constructor rejects anonymous callers with 403; for GET it parses
 * the query and calls process. POST goes through doPost to the same process. process builds an
 * AlertQueryBuilder, stores the results in the inherited pagerData, and sets the preferred
 * representation as the entity. Any exception becomes a 422 carrying its message.
 */
package com.daldator.jcms.alert.openapi;

import com.daldator.jcms.Member;
import com.daldator.jcms.alert.AlertQueryBuilder;
import com.daldator.jcms.rest.DataCollectionRestResource;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.util.Util;

import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

public class AlertListResource extends DataCollectionRestResource {

   public AlertListResource(Context c, Request req, Response resp) {
      super(c, req, resp);

      // Variants are added before any handling, so getPreferredVariant in the error paths can
      // choose between XML and JSON.
      getVariants().add(new Variant(MediaType.TEXT_XML));
      getVariants().add(new Variant(MediaType.APPLICATION_JSON));

      final Member m = getLoggedMember();
      // Returning here skips the GET processing, so a forbidden response has no entity.
      if (m == null) {
         getResponse().setStatus(Status.CLIENT_ERROR_FORBIDDEN);
         return;
      }
      if (Method.GET.equals(req.getMethod())) {
         try {
            String queryString = req.getResourceRef().getQuery();
            Form query = null;
            // An empty or missing query string leaves query null, so AlertListParameters applies
            // its defaults.
            if (Util.notEmpty(queryString)) {
               query = RestUtil.getForm(queryString);
            }
            process(new AlertListParameters(query, m));
         }
         catch (Exception e) {
            if (MediaType.APPLICATION_JSON.equals(getPreferredVariant().getMediaType())) {
               setXmlUTF8Encoding();
            }
            getResponse().setStatus(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, e.getMessage());
            return;
         }
      }
   }

   @Override
   public boolean allowGet() {
      return true;
   }

   @Override
   public boolean allowPost() {
      return true;
   }

   @Override
   protected void doPost(String suffix, Form form) {
      try {
         Member m = getLoggedMember();
         // The POST form goes through the same parameter parsing as a GET query, so both verbs
         // accept the same fields.
         process(new AlertListParameters(form, m));
      }
      catch (Exception e) {
         if (MediaType.APPLICATION_JSON.equals(getPreferredVariant().getMediaType())) {
            setXmlUTF8Encoding();
         }
         getResponse().setStatus(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, e.getMessage());
         return;
      }
   }

   private void process(AlertListParameters params) {
      try {
         AlertQueryBuilder builder = new AlertQueryBuilder();
         if (params.getLevel() != null) {
            builder.levels(params.getLevel());
         }
         // The recipient is always the requesting member, so only that member's alerts are listed,
         // whatever the other filters are.
         builder.recipient(params.getMember());
         builder.author(params.getAuthor());
         builder.read(params.getStatus());
         builder.startDate(params.getStartDate());
         builder.endDate(params.getEndDate());
         builder.workspace(params.getWorkspace());
         // Results are sorted on the cdate field in reverse order, starting at 0 with a page size
         // of 100.
         builder.sort("cdate");
         builder.reverse(true);
         builder.start(0);
         builder.pagerAll(true);
         builder.pageSize(100);

         // The result list goes into pagerData, which getPreferredRepresentation then renders in
         // the chosen media type.
         pagerData.setCollection(builder.getResults().getResultList());
         getResponse().setEntity(getPreferredRepresentation());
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

}
