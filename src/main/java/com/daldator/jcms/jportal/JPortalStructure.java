package com.daldator.jcms.jportal;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.DBData;

/**
 * The {@link com.daldator.jcms.Data} storing jPortal structure.
 * 
 * @see JPortal
 */
public class JPortalStructure extends Data implements DBData {

  /**
   * Changing this value makes previously serialized instances unreadable.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Identifier of the owning JPortal; the data controller looks the JPortal up by this value.
   */
  private String            jPortalId;
  private String            jsonStructure;
  /**
   * Boolean, so an unset value can stay null; isPublished reads null as false.
   */
  private Boolean           published;
  private String            customTitle;

  /**
   * Default constructor.
   * 
   */
  public JPortalStructure() {
  }

  /**
   * Instantiates a new j portal structure.
   * 
   * @param jPortalId
   *          the j portal id
   * @param jsonStructure
   *          the json structure
   */
  public JPortalStructure(String jPortalId, String jsonStructure) {
    // published and customTitle stay null here.
    super();
    this.jsonStructure = jsonStructure;
    this.jPortalId = jPortalId;
  }

  /**
   * Gets the j portal id.
   * 
   * @return the j portal id
   */
  public String getjPortalId() {
    return jPortalId;
  }

  /**
   * Sets the j portal id.
   * 
   * @param jPortalId
   *          the new j portal id
   */
  public void setjPortalId(String jPortalId) {
    this.jPortalId = jPortalId;
  }

  /**
   * Gets the json structure.
   * 
   * @return the json structure
   */
  public String getJsonStructure() {
    return jsonStructure;
  }

  /**
   * Sets the json structure.
   * 
   * @param jsonStructure
   *          the new json structure
   */
  public void setJsonStructure(String jsonStructure) {
    this.jsonStructure = jsonStructure;
  }

  /**
   * @return the published
   */
  public Boolean isPublished() {
    // Maps null to false, so callers never receive null despite the Boolean return type.
    return published == null ? false : published;
  }

  /**
   * @param published
   *          the published to set
   */
  public void setPublished(Boolean published) {
    this.published = published;
  }

  /**
   * @return the custom title
   */
  public String getCustomTitle() {
    return customTitle;
  }

  /**
   * @param customTitle
   *          the title to set
   */
  public void setCustomTitle(String customTitle) {
    this.customTitle = customTitle;
  }
}
