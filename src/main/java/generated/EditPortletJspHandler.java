package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.util.Util;
/**
 * Form handler of the type PortletJsp (Portlet JSP), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditPortletJspHandler extends EditAbstractPortletSkinableHandler {
  /**
   * The edited PortletJsp, or null on creation.
   */
  protected PortletJsp theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return PortletJsp.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of PortletJsp data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof PortletJsp) {
      super.setId(id);
      theContent = (PortletJsp) publication;
    } else {
      super.setId(null);
      theContent = null;
    }
  }
  protected TypeFieldEntry jspTFE = channel.getTypeFieldEntry(PortletJsp.class, "jsp", true);
  protected String jsp = "";
  public void setJsp(String[] v) {
    jsp = getMonolingualValue(jspTFE, v);
  }
  public String getAvailableJsp() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("jsp")) {
      return theContent.getJsp();
    }
    return jsp;
  }
  @Override
  public void setFields(Publication pub) {
    super.setFields(pub);
    PortletJsp obj = (PortletJsp) pub;
    obj.setJsp(getAvailableJsp());
  }
  @Override
  public Object getAvailableField(String name) {
    if ("jsp".equals(name)) {
      return getAvailableJsp();
    }
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// XvYhXektgVyXKIAjGCF/QQ==
