package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.portlet.EditPortletHandler;
import com.daldator.util.Util;
/**
 * Form handler of the type AbstractPortlet (Abstract portlet), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public abstract class EditAbstractPortletHandler extends EditPortletHandler {
  /**
   * The edited AbstractPortlet, or null on creation.
   */
  protected AbstractPortlet theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return AbstractPortlet.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of AbstractPortlet data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof AbstractPortlet) {
      super.setId(id);
      theContent = (AbstractPortlet) publication;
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
// +6qshht/rpnDWI/ZnNC19g==
