package com.daldator.jcms;

import com.daldator.util.Util;

import java.util.Map;

import org.jdom.Element;

/**
 * WFRole: class that represents a role that can be assigned to a user that is a
 * member of a workspace.
 * 
 */
public class WFRole implements Comparable {
  public WFRole() { }

  public WFRole(WFRole wfRole) {
    this(wfRole, false);
  }

  /**
   * The name and description maps are shared with the source role, not copied. Unless copyId is
   * set, a new id is built by Util.buildUID from the name in the channel language and the existing
   * role id set.
   */
  public WFRole(WFRole wfRole, boolean copyId) {
    String name = wfRole.nameMap.get(Channel.getChannel().getLanguage());
    this.nameMap = wfRole.nameMap;
    this.descriptionMap = wfRole.descriptionMap;
    this.wfId = wfRole.wfId;
    this.roleId = copyId ? wfRole.getRoleId() : Util.buildUID(name, WorkflowManager.getInstance().getWFRoleIdSet());
  }

  public static final String REVISION             = "$Revision: 72542 $";
  /**
   * Separator between the workflow's ID and the role's ID in the role's id.
   */
  public static final String ID_SEPARATOR         = "-";

  private String             roleId;
  private Map<String, String> nameMap;
  private Map<String, String> descriptionMap;
  private String             wfId;
  private Element            xmlElt;

  // @formatter:off
  /**
   * Load the labels and descriptions for all languages.
   */
  // @formatter:on
  void loadI18NLabelAndDescription() {
    // All three fields are needed to build the message keys and read the XML. If any is null, the
    // current maps are kept unchanged.
    if (wfId == null || roleId == null || xmlElt == null) {
      return;
    }
    // Retrieving localized roles
    String msgKey = "workflows." + wfId + ".roles." + roleId + ".name";
    Map labelMap = JcmsUtil.getLangMap(xmlElt, "name", msgKey, true, "WF " + wfId + " > role " + roleId);
    String descriptionKey = "workflows." + wfId + ".roles." + roleId + ".description";
    Map descriptionMap = JcmsUtil.getLangMap(xmlElt, "description", descriptionKey, false, null);
    setNameMap(labelMap);
    setDescriptionMap(descriptionMap);
  }

  // @formatter:off
  /**
   * Reload the labels and descriptions for all languages based on localization
   * files.
   */
  // @formatter:on
  public void reloadI18N() {
    loadI18NLabelAndDescription();
  }

  // @formatter:off
  /**
   * The toString() method to identify a role by its ID (inside a WF).
   */
  // @formatter:on
  public String toString() {
    // This is the full id, e.g. workflow "review" and role "editor" give "review-editor".
    return getId();
  }

  public int compareTo(Object o) {
    // Roles are ordered by full id, so a TreeSet of roles keeps only one role per id, whatever
    // equals says. The argument must be a non-null WFRole.
    return getId().compareTo(((WFRole) o).getId());
  }

  /**
   * Falls back to the channel language and returns null if neither entry exists. Unlike
   * getDescription, nameMap must not be null.
   */
  public String getName(String language) {
    if (language != null) {
      String n = nameMap.get(language);
      if (n != null) {
        return n;
      }
    }
    return nameMap.get(Channel.getChannel().getLanguage());
  }

  /**
   * Never returns null: a missing map or missing entry yields "".
   */
  public String getDescription(String language) {
    if (descriptionMap == null) {
      return "";
    }
    if (language != null) {
      String d = descriptionMap.get(language);
      if (d != null) {
        return d;
      }
    }
    String d = descriptionMap.get(Channel.getChannel().getLanguage());
    return (d == null ? "" : d);
  }

  /**
   * @return the role's id, that is a concatenation of the workflow's ID and the
   *         role's ID separated by the {@link #ID_SEPARATOR}.
   */
  public String getId() {
    return buildRoleUID(wfId, roleId);
  }

  /**
   * @return a concatenation of the wfId and the role's ID separated by the
   *         {@link #ID_SEPARATOR}.
   */
  public static String buildRoleUID(String wfId, String roleId) {
    // String concatenation turns a null part into "null", e.g. (null, "x") gives "null-x".
    return wfId + ID_SEPARATOR + roleId;
  }

  // *********************************************************************
  // Generated Getter and Setter
  // *********************************************************************

  /**
   * WF role ID inside its workflow, not globally unique
   */
  public String getRoleId() {
    return roleId;
  }

  public void setRoleId(String roleId) {
    this.roleId = roleId;
  }

  /**
   * Map of the names for each language
   */
  public Map<String, String> getNameMap() {
    return nameMap;
  }

  public void setNameMap(Map<String, String> name) {
    this.nameMap = name;
  }

  /**
   * Map of the descriptions for each language
   */
  public Map<String, String> getDescriptionMap() {
    return descriptionMap;
  }

  public void setDescriptionMap(Map<String, String> description) {
    this.descriptionMap = description;
  }

  /**
   * The id of the workflow containing this role
   */
  public String getWfId() {
    return wfId;
  }

  public void setWfId(String wfId) {
    this.wfId = wfId;
  }

  /**
   * The role's XML representation, as provided by its containing workflow.
   */
  public Element getXmlElt() {
    return xmlElt;
  }

  public void setXmlElt(Element xmlElt) {
    this.xmlElt = xmlElt;
  }

  // *********************************************************************
  // Generated equals(Object)
  // *********************************************************************

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final WFRole other = (WFRole) obj;
    if (descriptionMap == null) {
      if (other.descriptionMap != null) {
        return false;
      }
    } else if (!descriptionMap.equals(other.descriptionMap)) {
      return false;
    }
    // When roleId is set, the comparison uses the full id, so the workflow id matters too.
    if (roleId == null) {
      if (other.roleId != null) {
        return false;
      }
    } else if (!getId().equals(other.getId())) {
      return false;
    }
    if (nameMap == null) {
      if (other.nameMap != null) {
        return false;
      }
    } else if (!nameMap.equals(other.nameMap)) {
      return false;
    }
    return true;
  }

  public int hashCode() {
    return (roleId == null) ? 0 : getId().hashCode();
  }
}
