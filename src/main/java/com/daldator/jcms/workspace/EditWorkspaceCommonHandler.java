/*
 * Gathers the common fields of a workspace from the submitted form and copies them onto a
 * Workspace in setFields. Each getAvailable method prefers the submitted value and, when the field
 * was not in the form or looks unset, falls back to the workspace being edited. Setters that take
 * ids resolve them through the channel into members, categories, groups, workspaces or portals.
 * processAction performs only updates; adding is left to the extension handler.
 */
package com.daldator.jcms.workspace;

import com.daldator.jcms.Category;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class EditWorkspaceCommonHandler extends AbstractEditWorkspaceHandler {

  public static final String REVISION = "$Revision: 132266 $";

  @Override
  public boolean processAction() throws IOException {
    if (!super.processAction())
      return false;

    if (validateUpdate()) {
      return performUpdate();
    }
    if (extFormHandler != null && extFormHandler.validateAdd()) {
      // An add request is accepted but this handler does nothing for it and returns false.
      return false; // NOTHING TO DO FOR COMMON HANDLER
    }
    return false;
  }

  @Override
  public void setFields(Workspace ws) {
    super.setFields(ws);

    ws.setTitle(getAvailableTitle());
    ws.setTitleML(getAvailableTitleML());
    ws.setOrder(getAvailableOrder());
    ws.setAdministrators(new ArrayList<Member>(Arrays
        .asList(getAvailableAdministrators())));
    // The author is always the logged member, whatever the form holds.
    ws.setAuthor(getLoggedMember());
    ws.setIncomingMailEnabled(getAvailableIncomingMailEnabled());
    ws.setIncomingMailLocalPart(getAvailableIncomingMailLocalPart());
    ws.setLanguage(getAvailableLanguage());
    ws.setParent(getAvailableParent());
    // The cast requires the category set to be a HashSet, which holds for sets built by setCatSet.
    ws.setCatSet((HashSet)getAvailableCatSet());
    ws.setTagRoot(getAvailableTagRoot());
    ws.setModel(getAvailableModel());
    ws.setClosed(getAvailableClosed());
    ws.setDefaultGroup(getAvailableDefaultGroup());
    ws.setMainPortal(getAvailableMainPortal());

  }

  protected Member[] administrators = new Member[0];
  protected int administratorsAddCount = 0;

  /**
   * Parameterized method that sets the administrators
   * @param s ids of the administrators to set
   */
  public void setAdministrators(String[] s) {
    administrators = channel.getDataList(s, true, Member.class).toArray(
        new Member[0]);
  }

  public Member[] getAvailableAdministrators() {
    if (workspace == null)
      return administrators;
    // Submitted administrators win over the stored ones; the stored list is used only when none
    // were submitted.
    if (administrators.length > 0) { // SOME ADMIN HAVE BEEN SET
      return administrators;
    }
    if (workspace.getAdministrators() == null) { // NO ADMIN FOR THIS WORKSPACE
      return administrators;
    }

    return workspace.getAdministrators().toArray(
        new Member[workspace.getAdministrators().size()]);
  }

  public void setAdministratorsAddCount(int i) {
    administratorsAddCount = i;
  }

  public int getAdministratorsCount() {
    // 3 extra slots plus the current and requested additional administrators
    return 3 + (getAvailableAdministrators() != null ? getAvailableAdministrators().length : 0)
        + administratorsAddCount;
  }

  protected HashSet catSet = null;

  public Set getAvailableCatSet() {
    if (workspace == null) {
      return this.catSet;
    }
    // A submitted set takes priority; otherwise the stored set is used only if it is not empty,
    // and null is returned when neither applies.
    if (catSet != null) {
      return catSet;
    }
    if (Util.notEmpty(workspace.getCatSet())) {
      return workspace.getCatSet();
    }
    return catSet;
  }

  public void setCatSet(String[] ids) {
    this.catSet = new HashSet(channel.getDataSet(ids));
  }

  protected Category tagRoot = null;

  public Category getAvailableTagRoot() {
    // When the form has no tagRoot field the stored root is kept, so leaving the field out never
    // clears it.
    if (isFieldMissing("tagRoot") && workspace != null)
      return workspace.getTagRoot();
    return this.tagRoot;
  }

  public void setTagRoot(String id) {
    this.tagRoot = channel.getCategory(id);
  }

  protected int order = 0;

  public int getAvailableOrder() {
    // Zero counts as "not set": with a stored order of 5 and no submitted order, 5 is returned,
    // and a submitted 0 cannot be told apart from no value.
    if (order == 0 && workspace != null) {
      return workspace.getOrder();
    }
    return order;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  protected boolean model = false;

  public boolean getAvailableModel() {
    if (isFieldMissing("model") && workspace != null)
      return workspace.isModel();
    return this.model;
  }

  public void setModel(boolean model) {
    this.model = model;
  }

  protected boolean closed = false;

  public boolean getAvailableClosed() {
    if (isFieldMissing("closed") && workspace != null)
      return workspace.isClosed();
    return this.closed;
  }

  public void setClosed(boolean closed) {
    this.closed = closed;
  }

  protected String title = "";
  protected HashMap titleML = new HashMap();

  public String getAvailableTitle() {
    return getAvailableTitle(channel.getLanguage());
  }

  /**
   * Returns the title for the given language.
   * @param lang
   * @return String
   */
  public String getAvailableTitle(String lang) {
    if (workspace != null) {
      // The main channel language reads the plain title field, other languages read the titleML
      // map; an empty value in either falls back to the workspace title for that language.
      if (lang.equals(channel.getLanguage())) {
        if (Util.notEmpty(this.title)) {
          return this.title;
        }
      } else {
        if (titleML != null && Util.notEmpty((String) titleML.get(lang))) {
          return (String) titleML.get(lang);
        }
      }
      return workspace.getTitle(lang, false);
    }
    if (lang.equals(channel.getLanguage())) {
      return this.title;
    }
    // Without a workspace, a language missing from the map gives an empty string rather than null.
    return titleML == null ? "" : Util.getString(titleML.get(lang), "");
  }

  /**
   * Parameterized method that sets the titles
   * @param values values of each title for each available language.
   */
  public void setTitle(String[] values) {
    // An empty array leaves both the title and the language map unchanged.
    if (Util.isEmpty(values))
      return;
    this.title = getMainLangValue(values, false, true);
    this.titleML = getMLMap(values, false, true);
  }

  public HashMap<String, String> getAvailableTitleML() {
    if (workspace != null && isFieldMissing("title"))
      return workspace.getTitleML();
    return this.titleML;
  }

  String language;

  public void setLanguage(String[] s) {
    if (Util.isEmpty(s))
      return;
    // Only the first value is used, trimmed.
    language = s[0].trim();
  }

  public String getAvailableLanguage() {
    // Without a workspace the result is always an empty string, even when a language was
    // submitted.
    if (workspace != null) {
      if (language != null)
        return language;
      if (workspace.getLanguage() != null)
        return workspace.getLanguage();
    }
    return "";
  }
  
  public String getAvailableDefaultLanguage() {
    return channel.getLanguage();
  }
  
  
  protected Workspace parent;
  public Workspace getAvailableParent() {
    if (workspace != null && isFieldMissing("parent"))
      return workspace.getParent();
    return this.parent;
  }
  public void setParent(String pid) {
    this.parent = channel.getWorkspace(pid);
  }
  
  protected Group  defaultGroup;
  public Group getAvailableDefaultGroup() {
    if (workspace != null && isFieldMissing("defaultGroup"))
      return workspace.getDefaultGroup();
    return this.defaultGroup;
  }
  public void setDefaultGroup(String pid) {
    this.defaultGroup = channel.getGroup(pid);
  }
  
  protected PortalInterface  mainPortal;
  public PortalInterface getAvailableMainPortal() {
    if (workspace != null && isFieldMissing("mainPortal"))
      return workspace.getMainPortal();
    return this.mainPortal;
  }
  public void setMainPortal(String pid) {
    this.mainPortal = (PortalInterface) channel.getData(PortalElement.class, pid);
  }

  /**
   * True if incoming mail is enabled
   */
  protected boolean incomingMailEnabled = false;

  public void setIncomingMailEnabled(boolean b) {
    incomingMailEnabled = b;
  }

  public boolean getAvailableIncomingMailEnabled() {
    if (workspace != null && isFieldMissing("incomingMailEnabled"))
      return workspace.isIncomingMailEnabled();
    return this.incomingMailEnabled;
  }

  /**
   * Local part for incoming mail to this ws
   */
  protected String incomingMailLocalPart = "";

  public void setIncomingMailLocalPart(String localPart) {
    incomingMailLocalPart = Util.getString(localPart, "").trim();
  }

  public String getAvailableIncomingMailLocalPart() {
    // When the workspace has no local part of its own but incoming mail is enabled, its default
    // local part is stored in this field and returned; otherwise the stored local part is returned
    // directly.
    if (isFieldMissing("incomingMailLocalPart") && workspace != null) {
      if (Util.isEmpty(workspace.getIncomingMailLocalPart()) && getAvailableIncomingMailEnabled()) {
        incomingMailLocalPart = workspace.getIncomingMailDefaultLocalPart();
      } else {
        return workspace.getIncomingMailLocalPart();
      }
    }
    return this.incomingMailLocalPart;
  }
}
