/*
 * Collects and serves the form values of a PortletWorkflow publication: a list of queries, a
 * boolean, two integers and another boolean. setId first decides between editing a stored
 * PortletWorkflow and creating a new one. The setters then take the submitted values. Each
 * getAvailable method returns the stored value while editing when the field was not submitted, and
 * the handler's own value otherwise. setFields writes those values into a publication, and
 * getAvailableField answers by field name.
 */
package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.util.Util;
/**
 * Form handler of the type PortletWorkflow (Portlet workflow), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditPortletWorkflowHandler extends EditAbstractPortletSkinableHandler {
  /**
   * The edited PortletWorkflow, or null on creation.
   */
  protected PortletWorkflow theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return PortletWorkflow.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of PortletWorkflow data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof PortletWorkflow) {
      // super.setId runs before theContent is read from the inherited publication field, so the
      // cast sees whatever publication that call left there.
      super.setId(id);
      theContent = (PortletWorkflow) publication;
    } else {
      // The base handler is also reset with a null id, so it and theContent both stay in creation
      // mode.
      super.setId(null);
      theContent = null;
    }
  }
  /**
   * Looked up once as the handler is built, and used by setQueries to read the submitted array.
   */
  protected TypeFieldEntry queriesTFE = channel.getTypeFieldEntry(PortletWorkflow.class, "queries", true);
  protected String[] queries = null;
  public void setQueries(String[] v) {
    queries = getMonolingualValueArray(queriesTFE, v);
  }
  public String[] getAvailableQueries() {
    // Example: when editing with queries not submitted, this returns the stored array. On
    // creation, or when queries was submitted, it returns the queries field, which stays null
    // until setQueries runs.
    if (theContent != null && isFieldMissing("queries")) {
      return theContent.getQueries();
    }
    return queries;
  }
  public int getQueriesCount() {
    return Util.getSize(getAvailableQueries());
  }
  /**
   * These defaults, false and 0, are what creation gives for any field that was never submitted.
   */
  protected boolean hideIfNoItem = false;
  public void setHideIfNoItem(boolean v) {
    hideIfNoItem = v;
  }
  public boolean getAvailableHideIfNoItem() {
    if (theContent != null && isFieldMissing("hideIfNoItem")) {
      return theContent.getHideIfNoItem();
    }
    return hideIfNoItem;
  }
  protected int truncateItemsLength = 0;
  public void setTruncateItemsLength(int v) {
    truncateItemsLength = v;
  }
  public int getAvailableTruncateItemsLength() {
    if (theContent != null && isFieldMissing("truncateItemsLength")) {
      return theContent.getTruncateItemsLength();
    }
    return truncateItemsLength;
  }
  protected int maximumItemsPerWorkspace = 0;
  public void setMaximumItemsPerWorkspace(int v) {
    maximumItemsPerWorkspace = v;
  }
  public int getAvailableMaximumItemsPerWorkspace() {
    if (theContent != null && isFieldMissing("maximumItemsPerWorkspace")) {
      return theContent.getMaximumItemsPerWorkspace();
    }
    return maximumItemsPerWorkspace;
  }
  protected boolean displayCSWorkspacePublication = false;
  public void setDisplayCSWorkspacePublication(boolean v) {
    displayCSWorkspacePublication = v;
  }
  public boolean getAvailableDisplayCSWorkspacePublication() {
    if (theContent != null && isFieldMissing("displayCSWorkspacePublication")) {
      return theContent.getDisplayCSWorkspacePublication();
    }
    return displayCSWorkspacePublication;
  }
  @Override
  public void setFields(Publication pub) {
    // Base fields are written first. The cast below throws ClassCastException if pub is not a
    // PortletWorkflow.
    super.setFields(pub);
    PortletWorkflow obj = (PortletWorkflow) pub;
    obj.setQueries(getAvailableQueries());
    obj.setHideIfNoItem(getAvailableHideIfNoItem());
    obj.setTruncateItemsLength(getAvailableTruncateItemsLength());
    obj.setMaximumItemsPerWorkspace(getAvailableMaximumItemsPerWorkspace());
    obj.setDisplayCSWorkspacePublication(getAvailableDisplayCSWorkspacePublication());
  }
  @Override
  public Object getAvailableField(String name) {
    // Boolean and int values are boxed, and names not matched here go to the base handler.
    if ("queries".equals(name)) {
      return getAvailableQueries();
    }
    if ("hideIfNoItem".equals(name)) {
      return getAvailableHideIfNoItem();
    }
    if ("truncateItemsLength".equals(name)) {
      return getAvailableTruncateItemsLength();
    }
    if ("maximumItemsPerWorkspace".equals(name)) {
      return getAvailableMaximumItemsPerWorkspace();
    }
    if ("displayCSWorkspacePublication".equals(name)) {
      return getAvailableDisplayCSWorkspacePublication();
    }
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// z+ot9zKQArAt7cNqXkishA==
