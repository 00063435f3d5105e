package generated;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.util.Util;
/**
 * Form handler of the type WebPage (Web page), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public class EditWebPageHandler extends EditPublicationHandler {
  /**
   * The edited WebPage, or null on creation.
   */
  protected WebPage theContent;
  @Override
  public Class<? extends Publication> getPublicationClass() {
    return WebPage.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of WebPage data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof WebPage) {
      super.setId(id);
      theContent = (WebPage) publication;
    } else {
      super.setId(null);
      theContent = null;
    }
  }
  protected TypeFieldEntry urlTFE = channel.getTypeFieldEntry(WebPage.class, "url", true);
  protected String url = "";
  public void setUrl(String[] v) {
    url = getMonolingualValue(urlTFE, v);
  }
  public String getAvailableUrl() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("url")) {
      return theContent.getUrl();
    }
    return url;
  }
  protected TypeFieldEntry urlToShotTFE = channel.getTypeFieldEntry(WebPage.class, "urlToShot", true);
  protected String urlToShot = "";
  public void setUrlToShot(String[] v) {
    urlToShot = getMonolingualValue(urlToShotTFE, v);
  }
  public String getAvailableUrlToShot() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("urlToShot")) {
      return theContent.getUrlToShot();
    }
    return urlToShot;
  }
  @Override
  public void setFields(Publication pub) {
    super.setFields(pub);
    WebPage obj = (WebPage) pub;
    obj.setUrl(getAvailableUrl());
    obj.setUrlToShot(getAvailableUrlToShot());
  }
  @Override
  public Object getAvailableField(String name) {
    if ("url".equals(name)) {
      return getAvailableUrl();
    }
    if ("urlToShot".equals(name)) {
      return getAvailableUrlToShot();
    }
    return super.getAvailableField(name);
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// x4OmlBgoUy7Y3KWHvEm0Xw==
