/*
 * Runs a search built from the request's query string and returns one page of matching
 * publications, followed by a block of relevance scores. The constructor answers 404 for any path
 * below the base reference. It then configures a QueryHandler from pagerData and hands the result
 * set back to pagerData as the collection to page. insertBeforeXml creates pagePublications,
 * getItemXmlRepresentation fills it, and insertAfterXml writes the scores; pagePublications is
 * null until insertBeforeXml runs.
 */
package com.daldator.jcms.rest.resources;

import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.rest.DataCollectionRestResource;

import java.util.HashSet;
import java.util.Set;

import org.restlet.Context;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

/**
 * <h2>REST/Services Resource Class</h2>
 * 
 * Resource on search
 * 
 */
public class SearchResource extends DataCollectionRestResource {

    private QueryResultSet queryResultSet;
    private Set<Publication> pagePublications;

    
    public SearchResource(Context context, Request request, Response response) {
        super(context, request, response);
        Reference reference = request.getResourceRef();
        // A request for ".../search/extra" differs from its base ".../search" and is answered with
        // 404 before any query runs.
        if (!reference.getBaseRef().getHierarchicalPart().equals(reference.getHierarchicalPart())) {
            response.setStatus(Status.CLIENT_ERROR_NOT_FOUND, "The requested scoped search doesn't exists on this platform.");
            return;
        }

        QueryHandler qh = new QueryHandler(queryString);
        qh.setLoggedMember(getLoggedMember());
        qh.setPageSize(pagerData.getPageSize());
        qh.setStart(pagerData.getStart());
        qh.setSort(pagerData.getSort());
        qh.setReverse(pagerData.isReverse());
        qh.setPagerAll(pagerData.isPagerAll());
        queryResultSet = qh.getResultSet();
        pagerData.setCollection(queryResultSet);
        
        // An empty item tag name is set, presumably so items are not wrapped in an extra element;
        // publications supply their own XML.
        pagerData.setItemTagName("");
    }
    
    protected String insertBeforeXml() {
        pagePublications = new HashSet<Publication>();
        return super.insertBeforeXml();
    }
    
    protected String getItemXmlRepresentation(Object o) {
        //Store the displayed publication for the scores
        if (o != null && o instanceof Publication) {
            Publication pub = (Publication) o;
            pagePublications.add(pub);
            return pub.exportXml(relateds);
        } 
        return super.getItemXmlRepresentation(o);
    }
    
    protected String insertAfterXml() {
        StringBuffer sb = new StringBuffer();
        sb.append("<scores ").append("max=\"").append(queryResultSet.getMaxScore()).append("\" ").append(">\n");
        // pagePublications is a HashSet, so the data elements do not follow page order.
        for (Publication pub : pagePublications) {
            sb.append("  <data ").append("id=\"").append(pub.getId()).append("\" ").append("score=\"").append(queryResultSet.getScore(pub)).append("\" ").append("/>\n");
        }
        sb.append("</scores>\n");
        return sb.toString();
    }
}
