package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.util.Util;
/**
 * Form handler of the type GlossaryEntry (Glossary entry), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditGlossaryEntryHandler extends EditPublicationHandler {
  /**
   * The edited GlossaryEntry, or null on creation.
   */
  protected GlossaryEntry theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return GlossaryEntry.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of GlossaryEntry data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof GlossaryEntry) {
      super.setId(id);
      theContent = (GlossaryEntry) publication;
    } else {
      super.setId(null);
      theContent = null;
    }
  }
  protected Glossary glossary = null;
  public void setGlossary(String v) {
    glossary = channel.getData(Glossary.class, v);
  }
  public Glossary getAvailableGlossary() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("glossary")) {
      return theContent.getGlossary();
    }
    return glossary;
  }
  @Override
  public void setFields(Publication pub) {
    super.setFields(pub);
    GlossaryEntry obj = (GlossaryEntry) pub;
    obj.setGlossary(getAvailableGlossary());
  }
  @Override
  public Object getAvailableField(String name) {
    if ("glossary".equals(name)) {
      return getAvailableGlossary();
    }
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// zUhEqwlka4ch1GETKc602g==
