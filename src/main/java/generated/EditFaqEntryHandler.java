package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.util.Util;
/**
 * Form handler of the type FaqEntry (FAQ entry), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditFaqEntryHandler extends EditPublicationHandler {
  /**
   * The edited FaqEntry, or null on creation.
   */
  protected FaqEntry theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return FaqEntry.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of FaqEntry data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof FaqEntry) {
      super.setId(id);
      theContent = (FaqEntry) publication;
    } else {
      super.setId(null);
      theContent = null;
    }
  }
  protected Faq faq = null;
  public void setFaq(String v) {
    faq = channel.getData(Faq.class, v);
  }
  public Faq getAvailableFaq() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("faq")) {
      return theContent.getFaq();
    }
    return faq;
  }
  @Override
  public void setFields(Publication pub) {
    super.setFields(pub);
    FaqEntry obj = (FaqEntry) pub;
    obj.setFaq(getAvailableFaq());
  }
  @Override
  public Object getAvailableField(String name) {
    if ("faq".equals(name)) {
      return getAvailableFaq();
    }
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// XXvG4YIbJUvchtgJrOCb7A==
