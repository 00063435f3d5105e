/*
 * Builds the HTML markup of a form widget's context menu from a format string of one-character
 * flags. getCtxMenu passes the flags to CtxMenuPolicyManager for checking and works out whether
 * the widget's column holds file documents. It then sends each checked flag to an add method,
 * which writes its item into a scratch buffer and returns a status; only items with a nonzero
 * status are copied into the menu. Separators are deferred so they appear only before a later item
 * that was actually added. The isDataWriteEnabled field is refreshed at the start of each
 * getCtxMenu call and read by the edit and lock items.
 */
package com.daldator.jcms.ajax;

import com.daldator.jcms.Channel;
import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.taglib.LangTag;
import com.daldator.jcms.taglib.ThumbnailTag;
import com.daldator.util.Util;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * To list context menu items for different widget types and associated actions.
 * <br/>
 * The format string provides the menu builder the list of flags for the actions
 * desired to add to the menu, in the order they are displayed.<br/>
 * The different elements of the format string are: <br/>
 * <ul>
 * <li><b>'t'</b> : <b>Thumbnail</b> - Thumbnail of the data, followed by a separator.</li>
 * <li><b>'-'</b> : <b>Separator</b></li>
 * <li><b>'E'</b> : <b>Edit menu</b></li>
 * <li><b>'R' </b>: <b>Clear menu</b> - Clear the Id field.</li>
 * <li><b>'T' </b>: <b>Remove menu</b> - Remove the Id field.</li>
 * <li><b>'Y' </b>: <b>Show chooser menu</b> - Show the Id field.</li>
 * <li><b>'L' </b>: <b>Lock/Unlock menu</b> - Add lock/unlock menu link.</li>
 * <li><b>'F'</b> : <b>Color Chooser menu</b></li>
 * <li><b>'S' </b>: <b>Pub Chooser menu</b></li>
 * <li><b>'y'</b> : <b>Lang menu</b></li>
 * <li><b>'M' </b>: <b>Media Chooser menu</b></li>
 * <li><b>'I' </b>: <b>Image Chooser menu</b></li>
 * <li><b>'H' </b>: <b>Member Chooser menu</b></li>
 * <li><b>'G' </b>: <b>Group Chooser menu</b></li>
 * <li><b>'O' </b>: <b>WorkSpace Chooser menu</b></li>
 * <li><b>'Z' </b>: <b>Category Chooser menu</b></li>
 * <li><b>'V' </b>: <b>Date Chooser menu</b></li>
 * <li><b>'X' </b>: <b>Doc Chooser menu</b></li>
 * <li><b>'c' </b>: <b>Upload Chooser menu </b>- Toggle the upload field.</li>
 * <li><b>'Q' </b>: <b>Query Chooser menu</b></li>
 * <li><b>'A' </b>: <b>Add menu</b></li>
 * <li><b>'C' </b>: <b>Add publication menu</b></li>
 * <li><b>'U' </b>: <b>Up menu</b> - Move up the item.</li>
 * <li><b>'D' </b>: <b>Down menu </b>- Move down the item.</li>
 * </ul>
 * Other flags are handled by the {@link CtxMenuPolicyManager}.
 */
public class WidgetCtxMenu extends AbstractCtxMenu implements JcmsConstants, WidgetCtxMenuJSONInterface {

  private static final long serialVersionUID = 1L;

  private static final transient Logger logger = Logger.getLogger(WidgetCtxMenu.class);

  // common
  public static final char FLAG_ADD = 'A';
    
  public static final char FLAG_ADDPUB = 'C';
  
  public static final char FLAG_UPLOAD = 'c';

  public static final char FLAG_DOWN = 'D';

  public static final char FLAG_EDIT = 'E';

  public static final char FLAG_COLORCHR = 'F';

  public static final char FLAG_GRPCHR = 'G';

  public static final char FLAG_MBRCHR = 'H';

  public static final char FLAG_IMGCHR = 'I';

  public static final char FLAG_LOCK = 'L';

  public static final char FLAG_MEDIACHR = 'M';

  public static final char FLAG_WSCHR = 'O';

  public static final char FLAG_QUERYCHR = 'Q';

  /**
   * 'R' is sent to addClearMenu, which clears the widget field; the remove action is bound to
   * FLAG_TRASH ('T').
   */
  public static final char FLAG_REMOVE = 'R';

  public static final char FLAG_PUBCHR = 'S';

  public static final char FLAG_TRASH = 'T';
  
  public static final char FLAG_THUMBNAIL = 't';

  public static final char FLAG_UP = 'U';

  public static final char FLAG_DATECHR = 'V';

  public static final char FLAG_DOCCHR = 'X';

  public static final char FLAG_CHR_ID = 'Y';

  public static final char FLAG_CATCHR = 'Z';

  public static final char FLAG_ML = 'y';
  
  // attributes
  protected boolean isDataWriteEnabled = true;

  /**
   * Hands the new menu and its context to the CtxMenuPolicyManager singleton before any menu is
   * built.
   */
  public WidgetCtxMenu(JcmsJspContext jcmsContext) {
    super(jcmsContext);
    CtxMenuPolicyManager.getInstance().initCtxMenu(this, jcmsContext);
  }

  /**
   * Returns the item markup for the flags in format, in their order. currentLang marks the active
   * language in the language submenu. columnName selects the data class that decides the file-only
   * items. entityId names the data item that the edit, lock, document and thumbnail items act on.
   * An empty format adds no items, but the buffer still goes through the policy manager's final
   * pass.
   */
  public String getCtxMenu(String format, String currentLang, String columnName, String entityId) {
    StringBuffer sb = new StringBuffer(4 * 1024);
    char[] lst = format.toCharArray();
    // The loop iterates only the array returned here, not lst, so the policy manager's result
    // decides which flags are processed; the raw format string is still passed to the policy
    // handlers.
    char[] checkedLst = CtxMenuPolicyManager.getInstance().checkCtxMenuItems(this, format, columnName, entityId, lst);

    // Overwrites the field, which defaults to true, on every call; addEditMenu and addLockMenu
    // read it, so they see the channel's setting only when reached from here.
    isDataWriteEnabled = channel.isDataWriteEnabled();

    // Both default to true, so with no column name, or with a column whose class cannot be found,
    // every file-only item (media, upload, document chooser, lock) stays eligible.
    boolean isFile = true;
    boolean isDBFile = true;
    if (Util.notEmpty(columnName)) {
      try {
        Class<?> dataClass = channel.getClass(columnName);
        isFile = FileDocument.class.isAssignableFrom(dataClass);
        isDBFile = DBFileDocument.class.isAssignableFrom(dataClass);
      } catch (ClassNotFoundException ex) {
        // Ignore
      }
    }

    // A pending separator is set by '-' and after a thumbnail. It is emitted just before the next
    // item whose status is nonzero, then cleared. For "E--Y" with both items added, the output is
    // edit, one separator, chooser id. A trailing '-' emits nothing.
    boolean startSeparator = false;
    int ret = 0;

    // Iterate over provided flags to build the menu
    for (int i = 0; i < checkedLst.length; i++) {
      char curFlag = checkedLst[i];

      StringBuffer bufferItem = new StringBuffer();
      // Add methods return 0 for nothing to show; any other value appends bufferItem. addLockMenu
      // returns 2 when its items are shown but disabled.
      int status = 1; // Default status is OK

      switch (curFlag) {
        case FLAG_WSCHR:
          status = addWSChooserMenu(bufferItem);
          break;
        case FLAG_LOCK:
          status = addLockMenu(bufferItem, isFile, entityId);
          break;
        case FLAG_ML:
          status = addLangMenu(bufferItem, currentLang);
          break;
        case FLAG_COLORCHR:
          status = addColorChooserMenu(bufferItem);
          break;
        case FLAG_MEDIACHR:
          status = addMediaChooserMenu(bufferItem, isFile);
          break;
        case FLAG_IMGCHR:
          status = addImageChooserMenu(bufferItem);
          break;
        case FLAG_UPLOAD:
          status = addUploadMenu(bufferItem, isFile);
          break;
        case FLAG_DOCCHR:
          status = addDocChooserMenu(bufferItem, isFile, isDBFile, entityId);
          break;
        case FLAG_PUBCHR:
          status = addPubChooserMenu(bufferItem);
          break;
        case FLAG_GRPCHR:
          status = addGrpChooserMenu(bufferItem);
          break;
        case FLAG_CATCHR:
          status = addCatChooserMenu(bufferItem);
          break;
        case FLAG_DATECHR:
          status = addDateChooserMenu(bufferItem);
          break;
        case FLAG_CHR_ID:
          status = addShowChooserIdMenu(bufferItem);
          break;
        case FLAG_QUERYCHR:
          status = addQueryChooserMenu(bufferItem);
          break;
        case FLAG_EDIT:
          status = addEditMenu(bufferItem, entityId);
          break;
        case FLAG_MBRCHR:
          status = addMbrChooserMenu(bufferItem);
          break;
        case FLAG_REMOVE:
          status = addClearMenu(bufferItem);
          break;
        case FLAG_TRASH:
          status = addRemoveMenu(bufferItem);
          break;
        case FLAG_THUMBNAIL:
          // A separator is queued once the thumbnail has been handled, so it comes after it, as
          // the class doc describes. It is queued even when no thumbnail could be built.
          status = addThumbnail(bufferItem, entityId);
          break;
      // '-' writes nothing. Its status stays 1, but the separator check below excludes the '-'
      // flag itself, and its empty bufferItem adds no text.
      case '-':
          startSeparator = true;
          break;
      case FLAG_ADD:
        status = addAddMenu(bufferItem);
        break;
      case FLAG_ADDPUB:
        status = addAddPubMenu(bufferItem);
        break;
      case FLAG_UP:
        status = addUpMenu(bufferItem);
        break;
      case FLAG_DOWN:
        status = addDownMenu(bufferItem);
        break;
        default:
          // Flags not handled above go to the policy manager.
          status = CtxMenuPolicyManager.getInstance().handleCtxMenuItems(bufferItem, this, format, columnName, entityId, curFlag);
          break;
      }

      // Nonzero status is what lets an item, and any separator queued before it, reach the menu; a
      // status-0 item leaves the separator pending for the next one.
      if (status != 0) {
        ret = (ret == 0 && status != 1) ? 0 : 1;

        if (startSeparator && '-' != curFlag) {
          startSeparator = false;
          addItemSeparator(sb);
        }

        sb.append(bufferItem);
      }
      if (FLAG_THUMBNAIL == curFlag) {
        startSeparator = true;
      }
    }

    // This overload takes the whole assembled menu buffer and runs once after all flags have been
    // handled.
    CtxMenuPolicyManager.getInstance().handleCtxMenuItems(sb, this, format, columnName, entityId);

    if (logger.isDebugEnabled()) {
      logger.debug(sb.toString());
    }

    return sb.toString();
  }

  /**
   * Returns 0 when entityId resolves to no data. Otherwise the item is still built, and isAllowed
   * is true only when the channel allows writes and the logged member passes the update write
   * check on that data.
   */
  protected int addEditMenu(StringBuffer buffer, String entityId) {
    Data publi = channel.getData(entityId);
    if (publi == null) {
      return 0;
    }
    boolean isAllowed = isDataWriteEnabled && publi.checkWrite(OP_UPDATE, loggedMember, false, null).isOK();
    return super.addEditMenu(buffer, publi, isAllowed, true);
  }

  /**
   * This and the other fixed items below always return 1; they differ only in icon, localized
   * label key and the JCMS.form.Widget script they call.
   */
  protected int addClearMenu(StringBuffer buffer) {
    addItemWithOnclick(buffer, true, "ss_cross", glp("ui.com.alt.clear"), null, "return JCMS.form.Widget.clear();");
    return 1;
  }

  protected int addRemoveMenu(StringBuffer buffer) {
    addItemWithOnclick(buffer, true, "ss_delete", glp("ui.com.alt.remove"), null, "return !JCMS.form.Widget.remove();");
    return 1;
  }

  protected int addAddMenu(StringBuffer buffer) {
    addItemWithOnclick(buffer, true, "ss_add", glp("ui.com.alt.add-item"), null, "return !JCMS.form.Widget.add();");
    return 1;
  }

  protected int addUpMenu(StringBuffer buffer) {
    addItemWithOnclick(buffer, true, "images/daldator/icons/fieldUp.gif", glp("ui.com.alt.up"), null, "return !JCMS.form.Widget.up();");
    return 1;
  }

  protected int addDownMenu(StringBuffer buffer) {
    addItemWithOnclick(buffer, true, "images/daldator/icons/fieldDown.gif", glp("ui.com.alt.down"), null, "return !JCMS.form.Widget.down();");
    return 1;
  }

  protected int addColorChooserMenu(StringBuffer buffer) {
    addItemWithOnclick(buffer, true, "ss_color_wheel", glp("ui.com.alt.color-chooser"), null,
        "return JCMS.form.Widget.openColorChooser();");
    return 1;
  }

  protected int addImageChooserMenu(StringBuffer buffer) {
    addItemWithOnclick(buffer, true, "images/daldator/icons/list.gif", glp("ui.work.mediabrowser.chooser.insertimg"), null,
        "return JCMS.form.Widget.openImageChooser();");
    return 1;
  }

  /**
   * Shown only for file-document columns. When reached, isAllowed is always true, so the item is
   * enabled.
   */
  protected int addMediaChooserMenu(StringBuffer buffer, boolean isFileDoc) {
    boolean isAllowed = isFileDoc;
    if (!isAllowed) {
      return 0;
    }
    addItemWithOnclick(buffer, isAllowed, "images/daldator/icons/media/mediaBrowser.gif", glp("ui.work.mediabrowser.chooser.insert"), null,
        "return JCMS.form.Widget.openMediaChooser();");
    return 1;
  }

  /**
   * Needs a file column and a logged-in member. It can add two groups of items. A plain upload
   * item appears when the column is not a DBFileDocument and the member can publish FileDocument
   * in the workspace. A database upload item appears when the member can publish DBFileDocument,
   * whatever isDBFile is. Each group may be followed by a reupload item.
   */
  protected int addDocChooserMenu(StringBuffer buffer, boolean isFile, boolean isDBFile, String entityId) {
    boolean isAllowed = isFile;
    boolean isAdded = false;
    if (!isAllowed) {
      return 0;
    }
    if (loggedMember == null) {
      return 0;
    }

    if (isDBFile == false && loggedMember.canPublish(FileDocument.class, workspace)) {
      addItemWithOnclick(buffer, isAllowed, "images/daldator/icons/upload.gif", glp("ui.com.alt.doc-chooser"), null,
          "return JCMS.form.Widget.openDocChooser();");

      // ReUpload menu, disabled while the document is locked
      FileDocument fd = (FileDocument) channel.getPublication(entityId);
      // Reupload is offered only when entityId resolves to a publication that is not a
      // DBFileDocument and the member can work on it.
      if (fd != null && loggedMember != null && loggedMember.canWorkOn(fd) && !(fd instanceof DBFileDocument)) {
        String title = glp("ui.filedocument.lbl.update");
        addItemWithOnclick(buffer, !fd.isLocked(), "images/daldator/icons/reupload.gif", title, null, "return JCMS.form.Widget.openDocChooser(null,true);");
      }

      isAdded = true;
    }

    if (loggedMember.canPublish(DBFileDocument.class, workspace)) {
      addItemWithOnclick(buffer, isAllowed, "images/daldator/icons/upload.gif", glp("ui.com.alt.doc-chooser-dbFile"), null,
          "return JCMS.form.Widget.openDocChooser(null, false, 'type=DBFileDocument');");

      // ReUpload menu, disabled while the document is locked
      FileDocument dbfd = (FileDocument) channel.getPublication(entityId);
      // The database variant is offered only when the publication is a DBFileDocument the member
      // can work on.
      if (dbfd != null && loggedMember != null && loggedMember.canWorkOn(dbfd) && dbfd instanceof DBFileDocument) {
        String title = glp("ui.dbfiledocument.lbl.update");
        addItemWithOnclick(buffer, !dbfd.isLocked(), "images/daldator/icons/reupload.gif", title, null,
            "return JCMS.form.Widget.openDocChooser(null,true, 'type=DBFileDocument');");
      }

      isAdded = true;
    }
    // isAllowed is always true here, so the result follows isAdded. For example, a DBFileDocument
    // column and a member without DBFileDocument publish rights give 0, and nothing is appended.
    return (isAllowed & isAdded) ? 1 : 0;
  }

  /**
   * Only for file columns; when reached it always adds an enabled item and returns 1.
   */
  protected int addUploadMenu(StringBuffer buffer, boolean isFile) {
    boolean isAllowed = isFile;
    if (!isAllowed) {
      return 0;
    }
    addItemWithOnclick(buffer, isAllowed, "ss_textfield", glp("ui.com.alt.upload"), null,
        "return JCMS.form.Widget.toggleUploadField();");
    return isAllowed ? 1 : 0;
  }

  protected int addPubChooserMenu(StringBuffer buffer) {
    addItemWithOnclick(buffer, true, "images/daldator/icons/list.gif", glp("ui.com.alt.pub-chooser"), null,
        "return JCMS.form.Widget.openPubChooser();");
    return 1;
  }

  protected int addMbrChooserMenu(StringBuffer buffer) {
    addItemWithOnclick(buffer, true, "images/daldator/icons/list.gif", glp("ui.com.alt.member-chooser"), null,
        "return JCMS.form.Widget.openMbrChooser();");
    return 1;
  }

  protected int addGrpChooserMenu(StringBuffer buffer) {
    addItemWithOnclick(buffer, true, "images/daldator/icons/list.gif", glp("ui.com.alt.grp-chooser"), null,
        "return JCMS.form.Widget.openGrpChooser();");
    return 1;
  }

  protected int addCatChooserMenu(StringBuffer buffer) {
    addItemWithOnclick(buffer, true, "images/daldator/icons/list.gif", glp("ui.com.alt.cat-chooser"), null,
        "return JCMS.form.Widget.openCatChooser();");
    return 1;
  }

  protected int addWSChooserMenu(StringBuffer buffer) {
    addItemWithOnclick(buffer, true, "images/daldator/icons/list.gif", glp("ui.com.alt.wkspc-chooser"), null,
        "return JCMS.form.Widget.openWSChooser();");
    return 1;
  }

  protected int addDateChooserMenu(StringBuffer buffer) {
    addItemWithOnclick(buffer, true, "images/daldator/icons/calendar.gif", glp("ui.com.alt.calendar"), null,
        "return JCMS.form.Widget.openDateChooser();");
    return 1;
  }

  protected int addShowChooserIdMenu(StringBuffer buffer) {
    addItemWithOnclick(buffer, true, "ss_eye", glp("ui.com.alt.show-chooser-id"), null,
        "return JCMS.form.Widget.showChooserId();");
    return 1;
  }

  protected int addQueryChooserMenu(StringBuffer buffer) {
    addItemWithOnclick(buffer, true, "images/daldator/icons/portal/interfaces/PortalQuery.gif", glp("ui.com.alt.query-chooser"), null,
        "return JCMS.form.Widget.openQueryChooser();");
    return 1;
  }

  /**
   * Returns 0 for a non-file column. Otherwise the lock item targets the publication named by
   * entityId.
   */
  protected int addLockMenu(StringBuffer buffer, boolean isFile, String entityId) {
    if (!isFile) {
      return 0;
    }

    // A null result, meaning no file document for this id, drops the lock item entirely.
    Object pub = channel.getPublication(entityId);
    FileDocument file = pub instanceof FileDocument ? (FileDocument) pub : null;
    if (file == null) {
      return 0;
    }

    String title, iconURL, url, confirm, text2;
    // The item is enabled only when the channel allows writes, a member is logged in, the member
    // can work on the file, and the file is not locked.
    boolean canLock = isDataWriteEnabled && loggedMember != null && loggedMember.canWorkOn(file) && !file.isLocked();
    boolean strongLocked;

    // Strong lock/unlock
    strongLocked = file.isStrongLocked();
    title = iconURL = url = confirm = null;

    // The strong-lock state decides whether the item unlocks or locks. Each confirm message
    // carries the file title in the user's language, while title holds a label key.
    if (strongLocked) {
      // UnLock menu
      title = "ui.com.alt.unlock";
      iconURL = "unlock-strong";
      // The '&amp;' is escaped because the URL is placed inside HTML markup.
      url = "types/FileDocument/editFileDocument.jsp" + "?opUnlock=true" + "&amp;id=" + file.getId();
      confirm = glp("msg.js.confirm-unlock", file.getTitle(userLang));
    } else {
      // Lock menu
      title = "ui.com.alt.lock";
      iconURL = "lock-strong";
      url = "types/FileDocument/editFileDocument.jsp" + "?opLock=true" + "&amp;id=" + file.getId();
      confirm = glp("msg.js.confirm-lock", file.getTitle(userLang));
    }

    addItemWithConfirm(buffer, canLock, iconURL, title, url, confirm);

    // The unlock request link opens as a modal only when canLock holds. Otherwise a bare anchor is
    // written, so the item appears without a target.
    if (file.canRequestUnlock(loggedMember)) {
      text2 = "ui.work.alt.unlock-request";
      iconURL = "mail-lock";
      url = "work/requestUnlock.jsp?id=" + file.getId();
      openItem(buffer, canLock);
      if (canLock) {
        buffer.append("<a class='modal' href='" + url + "'>");
      } else {
        buffer.append("<a>");
      }
      closeItem(buffer, iconURL, text2);
    }

    // 2 is still nonzero, so the disabled lock item is appended.
    return canLock ? 1 : 2;
  }

  /**
   * Returns 0 on a channel that is not multilingual. Otherwise it builds a submenu with one item
   * per channel language, in the channel's order, and bolds currentLang.
   */
  protected int addLangMenu(StringBuffer buffer, String currentLang) {

    boolean multilingual = channel.isMultilingual();
    if (!multilingual) {
      return 0;
    }

    String title = glp("ui.com.lbl.language");
    List<String> langList = channel.getLanguageListOrdered();

    startSubSection(buffer, title, "images/daldator/icons/ml.gif");

    for (String lang : langList) {
      // The label comes from the "<code>.lang" property and falls back to the code itself; with no
      // "fr.lang" property, the French item reads "fr".
      String lab = Channel.getChannel().getProperty(lang + ".lang", lang);
      openItem(buffer, multilingual);
      buffer.append("<a href='#' lang='").append(lang).append("' class='lang-trigger'  title=\"").append(lab).append("\">");
      LangTag.appendFlag(buffer, lang, lab);
      if (lang.equals(currentLang)) {
        buffer.append("<strong>").append(lab).append("</strong>");
      } else {
        buffer.append(lab);
      }
      buffer.append("</a>").append("</li>");
    }

    endSubSection(buffer);
    return 1;
  }

  /**
   * Returns 0 when entityId names no data, when non-file data has no data image, or when no
   * thumbnail file was created.
   */
  protected int addThumbnail(StringBuffer buffer, String entityId) {
    Data publi = channel.getData(entityId);
    if (publi == null) {
      return 0;
    }
    File file = null;
    // File documents are passed to the thumbnail builder directly; other data use their data image
    // path for the user's language, resolved to a real filesystem path.
    if (publi instanceof FileDocument) {
      file = ThumbnailTag.createThumbnail((FileDocument) publi, null, null, null, 180, 210);
    } else {
      String dataImage = publi.getDataImage(userLang);
      if (Util.isEmpty(dataImage)) {
        return 0;
      }
      File dataImageFile = new File(channel.getRealPath(dataImage));
      file = ThumbnailTag.createThumbnail(null, dataImageFile, null, null, 180, 210);
    }
    if (file == null) {
      return 0;
    }
    // The thumbnail file is turned back into a path relative to the channel for the img src; a
    // spacer image comes before it inside the same list item.
    String url = channel.getRelativePath(file);
    buffer.append("<li class='icon' style='overflow: visible; height:auto;'>");
    buffer.append("<img src='s.gif' />");
    buffer.append("<img style='margin-top: 3px;' src='" + url + "' class='thumbnail'/>");
    buffer.append("</li>");
    return 1;
  }
  
  protected int addAddPubMenu(StringBuffer buffer) {
    return 1;
  }

}
