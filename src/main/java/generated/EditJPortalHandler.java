package generated;

import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.jportal.EditAbstractJPortalHandler;
import com.daldator.util.Util;

import java.util.HashMap;

/**
 * Form handler of the JPortal type, in the shape the TypeProcessor gives generated handlers: for
 * each field, the submitted value, the value to show (the stored one when the field was not
 * submitted) and its copy into the edited publication.
 */
public class EditJPortalHandler extends EditAbstractJPortalHandler {

  /**
   * The edited JPortal, or null on creation.
   */
  protected JPortal theContent;

  @Override
  public Class<? extends Publication> getPublicationClass() {
    return JPortal.class;
  }

  @Override
  public void setId(String id) {
    // Only ids of JPortal data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof JPortal) {
      super.setId(id);
      theContent = (JPortal) publication;
    } else {
      super.setId(null);
      theContent = null;
    }
  }

  protected TypeFieldEntry descriptionTFE = channel.getTypeFieldEntry(JPortal.class, "description", true);
  protected String description = "";
  protected HashMap<String, String> descriptionML = null;

  public void setDescription(String[] v) {
    description = getMultilingualMainValue(descriptionTFE, v);
    descriptionML = getMultilingualMLMap(descriptionTFE, v);
  }

  public String getAvailableDescription() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("description")) {
      return theContent.getDescription();
    }
    return description;
  }

  public HashMap<String, String> getAvailableDescriptionML() {
    if (theContent != null && isFieldMissing("description")) {
      return theContent.getDescriptionML();
    }
    return descriptionML;
  }

  public String getAvailableDescription(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailableDescription();
    }
    HashMap<String, String> ml = getAvailableDescriptionML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }

  public HashMap<String, String> getAllAvailableDescriptionML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailableDescriptionML() != null) {
      m.putAll(getAvailableDescriptionML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailableDescription());
    return m;
  }

  protected String structure = "";

  /**
   * The structure is the JSON layout written by the JPortal editor: it is kept as sent, since HTML
   * escaping would break it.
   */
  public void setStructure(String[] v) {
    structure = Util.isEmpty(v) ? "" : Util.getString(v[0], "");
  }

  public String getAvailableStructure() {
    if (theContent != null && isFieldMissing("structure")) {
      return theContent.getStructure();
    }
    return structure;
  }

  @Override
  public void setFields(Publication pub) {
    super.setFields(pub);
    JPortal obj = (JPortal) pub;
    obj.setDescription(getAvailableDescription());
    obj.setDescriptionML(getAvailableDescriptionML());
    obj.setStructure(getAvailableStructure());
  }

  @Override
  public Object getAvailableField(String name) {
    if ("description".equals(name)) {
      return getAllAvailableDescriptionML();
    }
    if ("structure".equals(name)) {
      return getAvailableStructure();
    }
    return super.getAvailableField(name);
  }
}
