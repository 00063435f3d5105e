/*
 * Exposes the index snapshot manager to admin REST clients. The constructor records the directory
 * of the last completed snapshot. A POST also asks the manager to create a snapshot and records
 * that snapshot's directory as the upcoming one, then writes the preferred representation. Both
 * XML and JSON are rendered from the same per-request result object.
 */
package com.daldator.jcms.rest.resources;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.search.IndexSnapshotManager;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.File;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.Variant;

/**
 * Exposes the Index snapshot manager to the outside of the JVM.
 */
public class IndexSnapshotResource extends AbstractAdminRestResource {
  private static final Logger           logger = Logger.getLogger(IndexSnapshotResource.class);
  /**
   * Process-wide snapshot manager, shared by every instance of this resource.
   */
  private static final IndexSnapshotManager MGR    = IndexSnapshotManager.getInstance();

  /**
   * Per-request state, filled by the constructor and by doPost, then read by both renderers.
   */
  final IndexSnapshotResult result = new IndexSnapshotResult();
  
  public IndexSnapshotResource(Context context, Request request, Response response) {
    super(context, request, response, Arrays.asList(new String[] { "admin/operation/search-engines" }));
    final File lastCompletedSnapshotDirectory = MGR.getLastCompletedSnapshotDirectory();
    // Left null when no snapshot has completed, so the XML omits that element.
    result.lastCompletedSnapshot = lastCompletedSnapshotDirectory != null ? lastCompletedSnapshotDirectory.getAbsolutePath() : null;
  }
  
  @Override
  public boolean allowPost() {
    return true;
  }

  @Override
  protected void doPost(final Representation entity) {
    // The superclass POST handling runs before the snapshot is requested.
    super.doPost(entity);
    // The absolute path of the new snapshot's directory is reported as "upcoming".
    result.upcomingSnapshot = MGR.createSnapshot().directory.getAbsolutePath();
    final Variant var = getPreferredVariant();
    getResponse().setEntity(getRepresentation(var));
  }
  
  @Override
  protected String getXmlRepresentation() {
      return result.toXML();
  }

  @Override
  protected String getJSONRepresentation() {
      return result.toJSON();
  }
  
  @SuppressWarnings("unused")
    private class IndexSnapshotResult {
      @JsonProperty
      private String lastCompletedSnapshot;
      @JsonProperty
      private String upcomingSnapshot;
      
      /**
       * Only non-null paths are written, each passed through XmlUtil.normalize and then to
       * Util.surroundWithTag under its field name. With only a last snapshot set, the output is a
       * snapshot element with a single lastCompletedSnapshot child.
       */
      public String toXML() {
          final StringBuilder sb = new StringBuilder();
          sb.append("<snapshot>\n");
          if (lastCompletedSnapshot != null) {
            sb.append("  ").append(Util.surroundWithTag(XmlUtil.normalize(lastCompletedSnapshot), "lastCompletedSnapshot")).append("\n");
          }
          if (upcomingSnapshot != null) {
            sb.append("  ").append(Util.surroundWithTag(XmlUtil.normalize(upcomingSnapshot),      "upcomingSnapshot")).append("\n");
          }
          sb.append("</snapshot>\n");
          return sb.toString();
      }
      
      public String toJSON() {
          try {
            ObjectMapperBuilder builder = new ObjectMapperBuilder();
            return builder.getMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            logger.warn("Could not render result as JSON", e);
            // A serialization failure is logged and answered with an empty JSON object rather than
            // an error status.
            return "{}";
        }
      }
    }
}
