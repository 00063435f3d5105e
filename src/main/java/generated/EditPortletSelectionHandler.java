package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.util.Util;
/**
 * Form handler of the type PortletSelection (Portlet selection), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditPortletSelectionHandler extends EditAbstractCollectionHandler {
  /**
   * The edited PortletSelection, or null on creation.
   */
  protected PortletSelection theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return PortletSelection.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of PortletSelection data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof PortletSelection) {
      super.setId(id);
      theContent = (PortletSelection) publication;
    } else {
      super.setId(null);
      theContent = null;
    }
  }
  @Override
  public void setFields(Publication pub) {
    super.setFields(pub);
  }
  @Override
  public Object getAvailableField(String name) {
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// pC0Xv+17bMHObh+YCp3GVA==
