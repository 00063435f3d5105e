/*
 * Lists the direct children of the data named by the "id" URL attribute that the caller may read,
 * for a paged collection resource. The constructor resolves the data and stops with 404 when it is
 * unknown, or with 401 or 403 when the caller cannot read it. It then gathers tree children that
 * are Data when the data is a TreeNode, or the children set when it is a Group. Each child is kept
 * only if checkReadRight allows it, and the resulting set goes to pagerData with an empty item tag
 * name.
 */
package com.daldator.jcms.rest.resources;

import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.rest.DataCollectionRestResource;
import com.daldator.util.TreeNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

public class DataChildrenResource extends DataCollectionRestResource {

  Logger logger = Logger.getLogger(DataChildrenResource.class);

  public DataChildrenResource(Context ctx, Request request, Response response) {
    super(ctx, request, response);

    String id = (String) request.getAttributes().get("id");
    this.data = channel.getData(id);

    if (this.data == null) {
      response.setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Unknown param");
      return;
    }

    // Anonymous callers get 401, while logged members get 403.
    if (!checkReadRight(data)) {
      if (getLoggedMember() == null)
        response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      else
        response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
      return;
    }

    // A HashSet drops duplicate children and gives the listing no fixed order; data that is
    // neither a TreeNode nor a Group yields an empty collection.
    Collection col = new HashSet();
    if (data instanceof TreeNode) {
      Iterator it = ((TreeNode) data).getTreeChildren().iterator();
      TreeNode temp;
      Data child;
      while (it.hasNext()) {
        temp = (TreeNode) it.next();
        if (temp instanceof Data) {
          child = (Data) temp;
          if (checkReadRight(child)) {
            col.add(child);
          }
        } else {
          // Tree children that are not Data, null included, are logged and skipped rather than
          // failing the request.
          logger.warn("Invalide instance type '" + (temp == null ? null : temp.getClass().getName())
              + "', it should be an instance of Data");
        }
      }
    } else if (data instanceof Group) {
      Iterator it = ((Group) data).getChildrenSet().iterator();
      Group g;
      while (it.hasNext()) {
        g = (Group) it.next();
        if (checkReadRight(g)) {
          col.add(g);
        }
      }
    }
    pagerData.setCollection(col);
    pagerData.setItemTagName("");
  }

}
