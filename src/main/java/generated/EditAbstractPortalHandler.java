package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.portlet.EditPortalHandler;
import com.daldator.util.Util;
/**
 * Form handler of the type AbstractPortal (Abstract portal), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public abstract class EditAbstractPortalHandler extends EditPortalHandler {
  /**
   * The edited AbstractPortal, or null on creation.
   */
  protected AbstractPortal theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return AbstractPortal.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of AbstractPortal data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof AbstractPortal) {
      super.setId(id);
      theContent = (AbstractPortal) publication;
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
// gFOzDuc94negkL5SAhhliA==
