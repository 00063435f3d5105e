package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.util.Util;
/**
 * Form handler of the type Faq (FAQ), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditFaqHandler extends EditPublicationHandler {
  /**
   * The edited Faq, or null on creation.
   */
  protected Faq theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return Faq.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of Faq data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof Faq) {
      super.setId(id);
      theContent = (Faq) publication;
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
// D4RDboB1Z5BCIfCEuaUq/Q==
