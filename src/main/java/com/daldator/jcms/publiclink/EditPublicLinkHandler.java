/*
 * Drives a modal editor that creates, updates, deletes or closes a public download link over a
 * list of file documents. init picks create or update mode by whether setId loaded an existing
 * link. In create mode it seeds the link or the document list from a model link, a category's file
 * documents or the caddy. processAction tries create, update, delete and close in that order, and
 * only the first operation whose validate step passes is performed. fillPublicLink copies the
 * request-bound fields onto the link before its checks run. The getAvailable getters feed the
 * form: the stored link's value when the request lacks that field, otherwise the submitted or
 * default value, while the show methods decide which form sections appear.
 */
package com.daldator.jcms.publiclink;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Publication;
import com.daldator.jcms.caddy.Caddy;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.EditDataHandler;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class EditPublicLinkHandler extends EditDataHandler {

  public static final String VERSION_CURRENT          = "current";
  public static final String VERSION_FROZEN           = "frozen";

  public static final String FILE_TYPE_ORIGINAL       = "original";
  public static final String FILE_TYPE_PDF            = "pdf";

  private List<FileDocument> docList;
  private String             name;
  /**
   * Holds 0 for the original file or 1 for the PDF rendition, as mapped by setFileType.
   */
  private int                fileType                 = 0;

  /**
   * Holds 0 for the current version or 1 for the frozen version, as mapped by setVersion.
   */
  private int                version                  = 0;
  private Date               expiryDate;
  private int                maxDownload;
  private boolean            sendDownloadAlert        = true;
  private boolean            hasAccessCode;
  private boolean            showInfo;
  private boolean            isCreate;
  private boolean            isUpdate;
  private boolean            refreshAfterClose        = false;
  private boolean            opClose;

  private PublicLink         publicLink;
  private PublicLink         publicLinkModel;

  private Category           categoryToImport;

  /**
   * Singleton manager, used here only to generate access codes.
   */
  private PublicLinkManager  mgr                      = PublicLinkManager.getInstance();

  @Override
  protected void init() {
    super.init();

    // publicLink is non-null only when setId found an existing link, so that is what selects
    // update mode.
    isCreate = publicLink == null;
    isUpdate = !isCreate;

    if (isCreate) {
      // A model link takes precedence over a category, and a category over the caddy. The caddy is
      // consulted only when no docIds were submitted.
      if (publicLinkModel != null) {
        // Create from an sample public link
        createFromModel();
      }
      else if (categoryToImport != null) {
        // Create from a directory
        createFromCategory();
      }
      else if (docList == null) {
        // Create from the caddy
        createFromCaddy();
        // Covers both a null list (empty caddy) and a caddy holding no file documents.
        if (Util.isEmpty(docList)) {
          setInfoMsg(glp("ui.fo.public-link.editor.info-no-docs"));
        }
      }
    }

    // try to detect duplicate public link creation
    if (isCreate && !opCreate && Util.getSize(docList) == 1) {
      FileDocument fd = (FileDocument) Util.getFirst(docList);

      int count = new PublicLinkQueryBuilder()
                                              .document(fd)
                                              .author(loggedMember)
                                              .count();
      if (count > 0) {
        setInfoMsg(glp("ui.fo.public-link.editor.info", fd.getId(), count));
      }
    }

    // An IOException from sendForbidden is ignored, and the return ends init without further
    // setup.
    if (isUpdate && !publicLink.canBeReadBy(loggedMember)) {
      try {
        sendForbidden(request, response);
      } catch (IOException e) {
        // Nothing
      }
      return;
    }
  }

  private void createFromModel() {
    // Copies the model's settings into a new link. The access-code flag is taken from the model so
    // the form preselects it, but an actual code is generated only on create, in fillPublicLink.
    publicLink = new PublicLink(publicLinkModel);
    hasAccessCode = publicLinkModel.hasAccessCode();
  }

  private void createFromCategory() {
    DataSelector selector = new DataSelector() {
      @Override
      public boolean isSelected(Data d) {
        return d instanceof FileDocument;
      }
    };

    // Keeps only FileDocuments from the category's full content set and orders them with the
    // publication-date comparator before copying them into a list.
    TreeSet tree = channel.select(categoryToImport.getAllContentSet(true), selector, Publication.getPdateComparator());
    docList = new ArrayList<FileDocument>(tree);
  }

  private void createFromCaddy() {
    // Non-file publications in the caddy are skipped. If the caddy is empty, docList stays null.
    List<Publication> caddy = Caddy.getCaddy(request).getPublicationList();
    if (Util.notEmpty(caddy)) {
      docList = new ArrayList<FileDocument>();
      for (Publication pub : caddy) {
        if (pub instanceof FileDocument) {
          docList.add((FileDocument) pub);
        }
      }
    }
  }

  @Override
  public boolean processAction() throws IOException {
    // Each validate method returns false unless its op flag is set, so at most one operation is
    // performed per request.
    if (validateCreate()) {
      return performCreate();
    }
    if (validateUpdate()) {
      return performUpdate();
    }
    if (validateDelete()) {
      return performDelete();
    }
    if (validateClose()) {
      return performClose();
    }
    return false;
  }

  private boolean validateCreate() {
    if (!opCreate) {
      return false;
    }
    // On a failed check the link is reset to null, so the getters and init treat the request as
    // having no link.
    publicLink = new PublicLink();

    fillPublicLink();

    ControllerStatus status = publicLink.checkCreate(loggedMember);
    if (!status.isOK()) {
      setWarningMsg(status.getMessage(userLang));
      publicLink = null;
      return false;
    }

    return true;
  }

  private boolean performCreate() {
    publicLink.performCreate(loggedMember);
    showInfo = true;
    // Returns false so the modal stays open; setting showInfo switches it from the editor to the
    // result panel.
    return false;
  }

  private boolean validateUpdate() {
    if (!opUpdate) {
      return false;
    }

    fillPublicLink();

    ControllerStatus status = publicLink.checkUpdate(loggedMember);
    if (!status.isOK()) {
      // Evicts the link from the Hibernate session so the rejected values just filled in are not
      // written back with it.
      HibernateUtil.evict(publicLink);
      setWarningMsg(status.getMessage(userLang));
      return false;
    }

    return true;
  }

  private boolean performUpdate() {
    publicLink.performUpdate(loggedMember);
    return true;
  }

  private boolean validateDelete() {
    if (!opDelete) {
      return false;
    }

    // No action
    if (publicLink == null) {
      return false;
    }

    // This is a reference comparison, so only the author's own member object passes. Anyone else
    // falls through to the close check.
    if (publicLink.getAuthor() != loggedMember) {
      return false;
    }

    return true;
  }

  private boolean performDelete() throws IOException {
    publicLink.performDelete(loggedMember);
    // A redirect is sent only when a redirect target was supplied.
    if (Util.notEmpty(redirect)) {
      setNoRedirect(false);
      sendRedirect();
    }
    return true;
  }

  private boolean validateClose() {
    if (!opClose) {
      return false;
    }

    return true;
  }

  private boolean performClose() throws IOException {
    return true;
  }

  private void fillPublicLink() {
    // Captures the existing code before any setter runs, so the update branch can tell whether the
    // link already had one.
    String accessCode = publicLink.getAccessCode();

    if (opCreate) {
      publicLink.setAuthor(loggedMember);
    }
    publicLink.setName(name);
    publicLink.setFileType(fileType);
    publicLink.setVersion(version);
    publicLink.setExpiryDate(expiryDate);
    publicLink.setMaxDownload(maxDownload);
    publicLink.setSendDownloadAlert(sendDownloadAlert);

    // The document list is replaced only while it is still editable, which keeps downloaded or
    // frozen links unchanged.
    if (showDocList()) {
      publicLink.setDocList(docList);
    }

    // On create, a code is generated only if one was requested. On update, unticking the flag
    // clears the code, ticking it on a link without a code generates one, and an existing code is
    // kept.
    if (opCreate) {
      if (hasAccessCode) {
        String code = mgr.generateAccessCode();
        publicLink.setAccessCode(code);
      }
    }
    else if (opUpdate) {
      if (!hasAccessCode) {
        publicLink.setAccessCode(null);
      }
      else if (Util.isEmpty(accessCode)) {
        publicLink.setAccessCode(mgr.generateAccessCode());
      }
    }

  }

  @Override
  public Class<? extends Data> getDataClass() {
    return PublicLink.class;
  }

  public String getModalTitle() {
    // Returns a property key rather than translated text; the caller localizes it.
    return isUpdate ? "ui.fo.public-link.editor.title.update" : "ui.fo.public-link.editor.title.create";
  }

  public String getModalAction() {
    return isUpdate ? "opUpdate" : "opCreate";
  }

  public boolean showEditor() {
    return !showInfo();
  }

  public boolean showInfo() {
    return showInfo;
  }

  public String getAccessUrl() {
    if (publicLink == null) {
      return null;
    }

    return publicLink.getAccessUrl();
  }

  public String getAccessCode() {
    if (publicLink == null) {
      return null;
    }
    return publicLink.getAccessCode();
  }

  public String getLinkName() {
    return publicLink.getLinkName(userLang);
  }

  public int getDocumentCount() {
    return Util.getSize(docList);
  }

  public String getDuration() {
    return publicLink.getRemainingDuration(loggedMember.getLocale());
  }

  public String getMailSubject() {
    return publicLink.getMailSubject(userLang);
  }

  public String getExpiryDateAsString() {
    return publicLink.getExpiryDateAsString(userLocale);
  }

  public String getMailBody() {
    return publicLink.getMailBody(userLang, userLocale);
  }

  public boolean showDocList() {
    // Doc list is editable in create mode, or in update mode
    // when the version is not frozen and there's no download yet
    if (isCreate) {
      return true;
    }
    // A frozen version, or any recorded download, locks the document list in update mode.
    if (publicLink.isFrozenVersion()) {
      return false;
    }
    if (publicLink.getDownloadCount() > 0) {
      return false;
    }
    return true;
  }

  public boolean showVersion() {
    if (isUpdate) {
      return false;
    }
    return true;
  }

  /**
   * The original-or-PDF choice is offered only for exactly one document that is not already a PDF,
   * has an associated PDF file present on disk, and, in update mode, has not been downloaded yet.
   */
  public boolean showFileType() {
    if (Util.isEmpty(docList)) {
      return false;
    }
    if (Util.getSize(docList) > 1) {
      return false;
    }

    if (isUpdate && publicLink.getDownloadCount() > 0) {
      return false;
    }

    FileDocument fd = (FileDocument) Util.getFirst(docList);
    // The suffix test is case-sensitive, so a name ending in ".PDF" does not match.
    if (fd.getFilename().endsWith(".pdf")) {
      return false;
    }

    File associatedPDF = fd.getAssociatedPDF();
    return associatedPDF != null && associatedPDF.exists();
  }

  public boolean showOptions() {
    return isUpdate;
  }

  public String getDocTypeInfo() {
    if (Util.isEmpty(docList)) {
      return glp("ui.fo.public-link.lbl.file-type.original");
    }

    if (Util.getSize(docList) > 1) {
      return glp("ui.fo.public-link.lbl.file-type.original");
    }

    FileDocument fd = (FileDocument) Util.getFirst(docList);
    return fd.getTypeInfo(userLang);
  }

  // *******************
  // Setters/Getters
  // *******************

  public void setCid(String cid) {
    categoryToImport = channel.getCategory(cid);
  }

  public void setDocIds(String[] docIds) {
    docList = Channel.getChannel().getDataList(docIds, true, FileDocument.class);
  }

  public List<FileDocument> getAvailableDocList() {
    // The stored link wins only when the request omitted the field. After a submit, the posted
    // values are redisplayed.
    if (publicLink != null && isFieldMissing("docIds")) {
      return publicLink.getDocList();
    }
    return docList;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getAvailableName() {
    if (publicLink != null && isFieldMissing("name")) {
      return publicLink.getName();
    }
    return name;
  }

  public void setFileType(String fileType) {
    if (FILE_TYPE_PDF.equals(fileType)) {
      // Any value other than "pdf", including null, maps to the original file type.
      this.fileType = 1;
    }
    else {
      this.fileType = 0;
    }
  }

  public String getAvailableFileType() {
    if (publicLink != null && isFieldMissing("fileType")) {
      return publicLink.getFileType() == 1 ? FILE_TYPE_PDF : FILE_TYPE_ORIGINAL;
    }
    return this.fileType == 1 ? FILE_TYPE_PDF : FILE_TYPE_ORIGINAL;
  }

  public void setVersion(String version) {
    if (VERSION_FROZEN.equals(version)) {
      this.version = 1;
    }
    else {
      this.version = 0;
    }
  }

  public String getAvailableVersion() {
    if (publicLink != null && isFieldMissing("version")) {
      return publicLink.isFrozenVersion() ? VERSION_FROZEN : VERSION_CURRENT;
    }
    return this.version == 1 ? VERSION_FROZEN : VERSION_CURRENT;
  }

  public void setExpiryDate(String dateAsString) {
    try {
      // Clones the channel's shared format so that setLenient does not alter it for other users.
      // Non-lenient parsing rejects out-of-range input such as month 13 instead of rolling it
      // over.
      SimpleDateFormat df = (SimpleDateFormat) channel.getDateFormat(userLang).clone();
      df.setLenient(false);
      expiryDate = df.parse(dateAsString.trim());
      // Moves the date to the end of that day, so the link stays valid through the chosen day.
      expiryDate = DateUtil.getDayEndDate(expiryDate, userLocale);
    } catch (ParseException e) {
      expiryDate = null;
    }
  }

  public Date getAvailableExpiryDate() {
    if (publicLink != null && isFieldMissing("expiryDate")) {
      return publicLink.getExpiryDate();
    }

    if (expiryDate == null) {
      // The default expiry is now plus the configured number of days. With 30 days that is 30 ×
      // 86,400,000 = 2,592,000,000 ms, which exceeds the int range; the long literal 24l keeps the
      // product from overflowing.
      return new Date(System.currentTimeMillis() + 24l * 3600 * 1000 * channel.getIntegerProperty("channel.public-link.validity-days", 30));
    }
    return expiryDate;
  }

  public void setMaxDownload(int maxDownload) {
    this.maxDownload = maxDownload;
  }

  public int getAvailableMaxDownload() {
    if (publicLink != null && isFieldMissing("maxDownload")) {
      return publicLink.getMaxDownload();
    }
    // A zero is treated as unset and replaced by the channel property, which defaults to 10.
    if (maxDownload == 0) {
      return channel.getIntegerProperty("channel.public-link.max-download", 10);
    }
    return maxDownload;
  }

  public void setSendDownloadAlert(boolean sendDownloadAlert) {
    this.sendDownloadAlert = sendDownloadAlert;
  }

  public boolean getAvailableSendDownloadAlert() {
    if (publicLink != null && isFieldMissing("sendDownloadAlert")) {
      return publicLink.getSendDownloadAlert();
    }
    return sendDownloadAlert;
  }

  public void setHasAccessCode(String hasAccessCode) {
    this.hasAccessCode = Util.toBoolean(hasAccessCode, false);
  }

  public boolean getAvailableHasAccessCode() {
    // Only in update mode does the stored code decide the checkbox. In create mode the submitted
    // or model-derived flag is used.
    if (isUpdate && publicLink != null && isFieldMissing("hasAccessCode")) {
      return Util.notEmpty(publicLink.getAccessCode());
    }
    return hasAccessCode;
  }

  @Override
  public void setId(String id) {
    this.publicLink = channel.getData(PublicLink.class, id);
  }

  public String getPublicLinkId() {
    if (publicLink == null) {
      return null;
    }
    return publicLink.getId();
  }

  public void setPublicLinkModel(String id) {
    this.publicLinkModel = channel.getData(PublicLink.class, id);
  }

  public void setRefreshAfterClose(String s) {
    this.refreshAfterClose = Util.toBoolean(s, false);
  }

  public boolean getAvailableRefreshAfterClose() {
    return refreshAfterClose;
  }

  public void setOpClose(String opClose) {
    // The argument is ignored; the presence of the parameter alone sets the close flag.
    this.opClose = true;
  }
}
