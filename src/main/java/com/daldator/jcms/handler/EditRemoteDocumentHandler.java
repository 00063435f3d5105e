/*
 * Drives a three-step form (URI, info, advanced) that creates a FileDocument pointing to a remote
 * URI, on top of the file-document editor. Each step's validateNext checks only that step's
 * fields, while getFormStepHiddenFields carries the other steps' values as hidden inputs so they
 * survive between requests. When the editor leaves the title or content type empty,
 * RemoteDocumentPolicyManager derives them from the remote URI. The publication class is either
 * set explicitly through setType or, in auto-select mode, found from the content type and the
 * member's publish rights. Content-type choice lists are built lazily from channel properties and
 * kept for the handler's lifetime.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.policy.RemoteDocumentPolicyManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Remote Document Handler describes how to handle
 * create for a FileDocument that is a remote link.
 * <ul>
 *   <li>Required Parameters: ws, [id], title, remoteUri, contentType</li>
 *   <li>Optional Parameters: cids, description, tracked, authorizedGroupIds, authorizedMemberIds</li>
 * </ul>
 */
public class EditRemoteDocumentHandler extends EditFileDocumentHandler {

  /**
   * Step indexes 0 to 2; getFormStepCount must stay in step with these three values.
   */
  public final static int URI_STEP = 0;
  public final static int INFO_STEP = 1;
  public final static int ADVANCED_STEP = 2;
  /**
   * Prefix of the property keys for step labels, handed out by getFormStepPrefixProp.
   */
  public final static String STEP_PREFIX = "remotedoc.editor.steps.";

  private static final Logger logger = Logger.getLogger(EditRemoteDocumentHandler.class);

  /**
   * Flag to know if the remote Uri has been set by the web editor or not.
   */
  protected boolean remoteUriUpdated = false;

  /**
   * no type selected
   */
  protected boolean isTypeAutoSelect = true;


  /**
   * Parallel to contentTypeLabels: the value at index i goes with the label at index i. Both stay
   * null until initContentTypes runs.
   */
  protected List<String>  contentTypeValues;

  protected List<String>  contentTypeLabels;

  // --------------------------------------------------------------------
  //
  // Multi Step Process
  //
  // --------------------------------------------------------------------

  @Override
  protected boolean validateNext() throws IOException {
    // Parent checks go first; if they fail, none of this step's messages are added.
    if (!super.validateNext()) {
      return false;
    }

    // Checks don't return early: each failing check adds its own status, so the user sees every
    // problem of the step at once.
    boolean publ = true;

    switch (formStep) {
      case URI_STEP:
        if (Util.isEmpty(getAvailableWorkspace())) {
          ControllerStatus status = new ControllerStatus();
          status.setProp("msg.edit.empty-field", glp("ui.com.lbl.workspace"), null);
          processStatus(status);
          publ = false;
        }

        if (Util.isEmpty(getAvailableRemoteUri())) {
          ControllerStatus status = new ControllerStatus();
          status.setProp("msg.edit.empty-field", glp("ui.filedocument.lbl.remote-uri"), null);
          processStatus(status);

          publ = false;
        }

        if (!Util.isValidUri(getAvailableRemoteUri())) {
          ControllerStatus status = new ControllerStatus();
          status.setProp("ui.filedocument.msg.bad-remote-uri");
          processStatus(status);

          publ = false;
        }
        break;
      case INFO_STEP:
        // Goes through the overridden getAvailableTitle, so an empty editor title falls back to
        // the policy manager's title for the URI; this fails only when both are empty.
        if (Util.isEmpty(getAvailableTitle(getAvailableMainLanguage()))) {
          ControllerStatus status = new ControllerStatus();
          status.setProp("msg.edit.empty-field", glp("ui.com.lbl.title"), null);
          processStatus(status);
          publ = false;
        }
        break;
      case ADVANCED_STEP:
        // The overridden getter falls back to the policy manager's content type during creation,
        // so this mostly fails when editing an existing document with no type.
        if (Util.isEmpty(getAvailableContentType())) {
          ControllerStatus status = new ControllerStatus();
          status.setProp("msg.edit.empty-field", glp("ui.filedocument.lbl.ctnt-type"), null);
          processStatus(status);
          publ = false;
        }
        break;
      // Step values outside 0 to 2 add no checks and pass.
      default:
    }

    return publ;
  }

  @Override
  protected boolean validateFinish() throws IOException {
    if (!super.validateFinish()) {
      return false;
    }

    // Marks the operation as a create once the parent checks pass.
    opCreate = true;
    return false;
  }

  @Override
  protected boolean performFinish() throws IOException {
    // Finishing always creates; this handler has no update path on finish.
    return performCreate();
  }

  @Override
  public void sendRedirect() {
    // No publication means no redirect. Otherwise the display URL in the user's locale goes into
    // the "modal.redirect" request attribute instead of an HTTP redirect.
    if (publication != null) {
      request.setAttribute("modal.redirect", publication.getDisplayUrl(userLocale));
    }
  }

  @Override
  public int getFormStepCount() {
    return 3;
  }

  @Override
  public String getFormStepPrefixProp() {
    return STEP_PREFIX;
  }

  @Override
  public String getFormStepHiddenFields() {
    StringBuilder buf = new StringBuilder();

    // Every field not edited on the current step is emitted hidden. On INFO_STEP that is ws,
    // remoteUri, contentType, cids, tracked and the authorized ids; on URI_STEP the title is not
    // emitted at all, but description and type are.
    if (formStep != URI_STEP) {
      buf.append(getHiddenField("ws", getAvailableWorkspace()));
      buf.append(getHiddenField("remoteUri", getAvailableRemoteUri()));
    }
    if (formStep != INFO_STEP) {
      if (formStep != URI_STEP) {
        buf.append(getHiddenFieldML("title", getAllAvailableTitleML()));
      }
      buf.append(getHiddenFieldML("description", getAllAvailableDescriptionML()));
      // The resolved class name comes back through setType on the next request; since the name is
      // non-empty, that switches auto-selection off and fixes the class.
      buf.append(getHiddenField("type", getPublicationClass().getName()));
    }
    if (formStep != ADVANCED_STEP) {
      // Format field
      buf.append(getHiddenField("contentType", getAvailableContentType()));

      // Categories
      buf.append(getHiddenField("cids", getAvailableCategories()));

      // Tracked
      buf.append(getHiddenField("tracked", getAvailableTracked()));

      // Groups
      Set<Group> grtSet = getAvailableAuthorizedGroupSet();
      // A null set emits nothing; each id is written as a repeated field with the same name.
      if (grtSet != null) {
        for (Group group : grtSet) {
          buf.append(getHiddenField("authorizedGroupIds", group.getId()));
        }
      }
      // Members
      Set<Member> mbrSet = getAvailableAuthorizedMemberSet();
      if (mbrSet != null) {
        for (Member member : mbrSet) {
          buf.append(getHiddenField("authorizedMemberIds", member.getId()));
        }
      }
    }

    return buf.toString();
  }

  /**
   * Used by getPublicationClass only when auto-selection is off.
   */
  Class docClass = FileDocument.class;

  // -----------------------------------------------

  public void setType(String tn) {
    // An empty name turns auto-selection on and leaves docClass unchanged.
    isTypeAutoSelect = Util.isEmpty(tn);
    if (!isTypeAutoSelect) {
      try {
        docClass = channel.getClass(tn);
      }
      catch (Exception e) {
        logger.warn("Could not find any type corresponding to " + tn, e);
        // An unknown type name falls back to the member's best authorized class, starting from
        // FileDocument.
        docClass = getFirstDocumentClassAuthorized(FileDocument.class);
      }
    }
  }

  public boolean isTypeAutoSelect() {
    return isTypeAutoSelect;
  }

  /**
   * Returns a list of class that inherit of {@link FileDocument} instantiable and without configured
   * mandatory field.
   */
  public List<Class<? extends FileDocument>> getDocumentClassList() {
    // FileDocument comes first when the member can publish it in the workspace. Each subtype
    // follows in channel order, skipping duplicates and types the member can't publish.
    List<Class<? extends FileDocument>> ret = new ArrayList<>();

    if (loggedMember.canPublish(FileDocument.class, workspace)) {
      ret.add(FileDocument.class);
    }

    for (Class cl : channel.getSubTypeList(FileDocument.class)) {
      boolean mandatoryTypeField = false;
      TypeFieldEntry[] fieldList = channel.getAllTypeFieldEntries(cl);
      if (fieldList != null) {
        // One required field excludes the type; a null field array counts as none required.
        Optional<TypeFieldEntry> tfe = Arrays.stream(fieldList).filter(f -> f.isRequired()).findAny();
        mandatoryTypeField = tfe.isPresent();
      }
      if (!mandatoryTypeField && !ret.contains(cl)) {
        if (loggedMember.canPublish(cl, workspace)) {
          ret.add(cl);
        }
      }
    }
    return ret;
  }

  /**
   * @return the first class in param if the member can create this type of Doc
   *         (through {@link #getDocumentClassList()}), or the first in the list
   *         returned by {@link #getDocumentClassList()}, or the class in param by
   *         default.
   */
  public Class<? extends FileDocument> getFirstDocumentClassAuthorized(final Class<? extends FileDocument> clazz) {
    // With no member or workspace, the given class is returned unchecked.
    if (loggedMember == null || workspace == null) {
      return clazz;
    }

    List<Class<? extends FileDocument>> docList = getDocumentClassList();
    Class<? extends FileDocument> ret = Util.getFirst(docList);
    // If the list gives no first element, the requested class is used.
    if (ret == null) {
      ret = clazz;
    }

    // The requested class wins whenever it is in the list. Example: list [FileDocument, Foo] with
    // requested Bar gives FileDocument; requested Foo gives Foo.
    if (docList.contains(clazz) && ret != clazz) {
      ret = clazz;
    }

    return ret;
  }

  @Override
  public Class getPublicationClass() {
    // Order of precedence: the loaded publication's real class, then the explicit type, then a
    // content-type lookup in the current workspace, then the first match across the member's
    // workspaces, otherwise null.
    if (publication != null) {
      return publication.getClass();
    }
    if (!isTypeAutoSelect) {
      return docClass;
    }

    String docExt = getAvailableContentType();

    Class ret = FileDocument.getFirstDocumentClassAuthorized(loggedMember, getWorkspace(), docExt);

    if (ret != null) {
      return ret;
    }

    // Returning the first clazz we find for an otherWorkspace ???
    Set<Workspace> workspaceSet = loggedMember.getWorkspaceSet();
    if (!Util.isEmpty(workspaceSet)) {
      for (Workspace ws : workspaceSet) {
        Class<? extends FileDocument> clazz = FileDocument.getFirstDocumentClassAuthorized(loggedMember, ws, docExt);

        if (clazz != null) {
          return clazz;
        }
      }
    }

    return null;
  }

  @Override
  public void setId(String newId) {
    // Ids that don't resolve to a FileDocument are ignored, and the parent's id is left untouched.
    if (!(channel.getPublication(newId) instanceof FileDocument)) {
      return;
    }
    super.setId(newId);
  }

  /**
   * Retrieve the title for a file document with a remote uri.
   * <ul>
   * <li>Use the title set by the editor if it's set</li>
   * <li>If no value was set by the editor, use RemoteDocumentPolicyManager title</li>
   * </ul>
   */
  @Override
  public String getAvailableTitle(String lang) {
    // The editor's value wins. The policy fallback applies only to the main language; other
    // languages return the empty editor value. lang must not be null here.
    String availableTitle = super.getAvailableTitle(lang);
    if (Util.notEmpty(availableTitle)) {
      return availableTitle;
    } 
    
    if (lang.equals(getAvailableMainLanguage())) {
      return RemoteDocumentPolicyManager.getInstance().getTitle(remoteUri);
    }

    return availableTitle;
  }

  @Override
  public String getAvailableContentType() {
    String ret = super.getAvailableContentType();
    // Falls back only when no publication is loaded, so an existing document with an empty type
    // stays empty.
    if (Util.isEmpty(ret) && getPublication() == null) { // create step
      ret = RemoteDocumentPolicyManager.getInstance().getContentType(remoteUri);
    }

    return ret;
  }

  public void initContentTypes() {
    // Computed once per handler instance; later calls reuse the cached lists.
    if (contentTypeValues != null) {
      return;
    }
    Map<String, List<String>> tmpMap = new TreeMap<>();

    // Keys look like "<userLang>.file-document.typeinfo.<contentType>" and values are labels. The
    // TreeMap groups content types by label, in label order.
    String prefix = userLang + ".file-document.typeinfo.";
    int prefixLength = prefix.length();
    for (Map.Entry<String, String> entry : channel.getProperties(prefix).entrySet()) {
      String ctntType = entry.getKey();
      
      // Keys ending in ".*" are skipped. "unknown" is skipped too, because it is added explicitly
      // at index 0 below.
      if (ctntType.endsWith(".*")) {
        continue;
      }
      ctntType = ctntType.substring(prefixLength);

      if ("unknown".equals(ctntType)) {
        continue;
      }

      List<String> tmp = tmpMap.computeIfAbsent(entry.getValue(), k -> new ArrayList<>());
      tmp.add(ctntType);
    }

    contentTypeLabels = new ArrayList<>();
    contentTypeValues = new ArrayList<>();
    contentTypeLabels.add(glp("file-document.typeinfo.unknown"));
    contentTypeValues.add("unknown");
    for (Map.Entry<String, List<String>> tmpEntry : tmpMap.entrySet()) {
      String label = tmpEntry.getKey();
      List<String> tmpValues = tmpEntry.getValue();

      // When several types share a label, each one gets the part after "/" appended. Example:
      // label "Image" for image/png and image/gif becomes "Image (png)" and "Image (gif)". A value
      // with no "/" gives indexOf -1 + 1 = 0, so the whole value is used.
      boolean say = Util.getSize(tmpValues) > 1;

      for (String val : tmpValues) {
        String complement = "";
        if (say) {
          String mimeType = val.substring(val.indexOf("/") + 1);
          complement = " (" + mimeType + ")";
        }
        contentTypeLabels.add(label + complement);
        contentTypeValues.add(val);
      }

    }
  }

  /**
   * Both getters trigger the lazy build, so either can be called first.
   */
  public List<String> getContentTypeValues() {
    initContentTypes();
    return contentTypeValues;
  }

  public List<String> getContentTypeLabels() {
    initContentTypes();
    return contentTypeLabels;
  }

}
