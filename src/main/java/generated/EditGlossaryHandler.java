package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.util.Util;
/**
 * Form handler of the type Glossary (Glossary), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditGlossaryHandler extends EditPublicationHandler {
  /**
   * The edited Glossary, or null on creation.
   */
  protected Glossary theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return Glossary.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of Glossary data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof Glossary) {
      super.setId(id);
      theContent = (Glossary) publication;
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
// OuyEbTPuMLa0m7BeJioYmA==
