/*
 * Runs a two-step wizard in which a logged-in member picks a photo for a member, either a fresh
 * upload or the current one, then crops it and saves it as that member's photo. processAction
 * checks the logged member and canEdit, then hands off to the previous, next or finish path. The
 * upload step vets the image, turns it upright from its EXIF orientation and copies it to a
 * temporary work file kept in the session under a key ending in the member id. Finish reads that
 * file back, crops it with the x1/y1/x2/y2 corners, stores the result under the photo upload
 * directory, updates the member, deletes the temporary files and clears the session slot.
 */
package com.daldator.jcms.handler;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.daldator.io.IOUtil;
import com.daldator.io.ImageFormat;
import com.daldator.io.ImageInfo;
import com.daldator.io.ImageUtil;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class EditMemberPhotoHandler extends EditMemberHandler {

  public static final String REVISION = "$Revision: 133355 $";
  
  /**
   * Fallback passed to ImageUtil.getImageFormat in performCrop when the work file's format cannot
   * be determined; in that case it also picks the crop file's suffix and writer.
   */
  private static final ImageFormat DEFAULT_FORMAT = ImageFormat.JPEG;

  private static final Logger logger = Logger.getLogger(EditMemberPhotoHandler.class);

  private static final String STEP_PREFIX_PROP = "ui.adm.mbr-edit.photo.crop.steps.";

  /**
   * Step indices compared with formStep: UPLOAD_STEP picks or receives the image, CROP_STEP takes
   * the crop corners and finishes. getFormStepCount reports STEP_COUNT, two steps, to the wizard.
   */
  public static final int UPLOAD_STEP = 0;
  public static final int CROP_STEP = 1;
  
  private static final int STEP_COUNT = 2;

  /**
   * Set only by setOpExisting; when true, the useCurrentMemberPhoto choice is carried as a hidden
   * field on each step after the upload step.
   */
  protected boolean opExisting;

  /**
   * Chooses the upload-step check: true copies the member's existing photo into the work file,
   * false takes the first uploaded file.
   */
  protected boolean useCurrentMemberPhoto;

  /**
   * Crop rectangle as a first (x1, y1) and second (x2, y2) corner, handed as is to
   * ImageUtil.cropImage. performCrop overwrites all four with a default square when they are equal
   * or inverted, so the getAvailable getters then return those defaults.
   */
  protected int x1 = 0;
  protected int y1 = 0;
  protected int x2 = 0;
  protected int y2 = 0;
  /**
   * width and height are only stored and returned by their getters; the crop uses the corners
   * alone.
   */
  protected int width = 0;
  protected int height = 0;

  /**
   * Member whose photo is edited; after setMember it is null only when nobody is logged in, since
   * null falls back to the logged member.
   */
  protected Member member;
  
  /**
   * Sent back as a hidden field on every step so later requests carry the same member id.
   */
  protected static final String MBRID_HTML_PARAM = "mbrId";
  
  /**
   * Session key prefix; the member id is appended so each edited member has its own work-file
   * slot, filled by validateSourceFile and cleared by performFinish.
   */
  private static final String CURRENT_FILE_SESSION_ATTRIBUTE = "member-editor.photo.current-file.";
  
  /**
   * Authorization runs before the op check, so an unauthorized request is answered with forbidden
   * even when no wizard action is requested. Of previous, next and finish, the first whose
   * validation passes is performed.
   */
  @Override
  public boolean processAction() throws java.io.IOException {
    if (getLoggedMember() == null) {
      sendForbidden();
      return true;
    }
    // A null target member also ends here, since canEdit returns false for null.
    if (!canEdit(getLoggedMember(), getMember(), workspace)) {
      sendForbidden();
      return true;
    }

    if (!op) { return false; }

    if (validatePrevious()) { return performPrevious(); }
    if (validateNext())     { return performNext();     }
    if (validateFinish())   { return performFinish();   }

    return false;

  }
  
  @Override
  public String getFormStepPrefixProp() {
    return STEP_PREFIX_PROP;
  }

  /**
   * For the upload step the check copies a source image into the session work file as a side
   * effect; for the crop step it defers to validateFinish. Any other step is invalid.
   */
  @Override
  protected boolean validateNext() throws java.io.IOException  {
    if (!super.validateNext()) { return false; }

    boolean isValid = false;

    switch (formStep) {
    case UPLOAD_STEP:
      if (useCurrentMemberPhoto()) {
        isValid = validateUploadStep_CurrentMemberPhoto();
      } else {
        isValid = validateUploadStep_NewFileUpload();
      }
      break;
    case CROP_STEP:
      isValid = validateFinish();
      break;
    default:
      break;
    }

    return isValid;
  }

  @Override
  public int getFormStepCount() {
    return STEP_COUNT;
  }
  
  /**
   * Only the crop step can go back, to the upload step.
   */
  @Override
  public boolean showPreviousButton() {
    if (formStep == CROP_STEP) {
      return true;
    }
    return false;
  }
  
  /**
   * Fields build on the parent's: useCurrentMemberPhoto only past the upload step and only when
   * opExisting was set, then the member id in every case.
   */
  @Override
  public String getFormStepHiddenFields() {
    String hiddenFields = super.getFormStepHiddenFields();
    StringBuilder sb = new StringBuilder();
    if (Util.notEmpty(hiddenFields)) {
      sb.append(hiddenFields);
    }
    if (formStep != UPLOAD_STEP && opExisting) {
      sb.append(getHiddenField("useCurrentMemberPhoto", useCurrentMemberPhoto()));
    }
    sb.append(getHiddenField(MBRID_HTML_PARAM, getMember().getId()));

    return sb.toString();
  }
  
  /**
   * The member's stored photo path is mapped to a filesystem path; unlike the new-upload path, the
   * original is only copied, never deleted.
   */
  private boolean validateUploadStep_CurrentMemberPhoto() {
    File sourceFile = new File(channel.getRealPath(getMember().getPhoto())); 
    return validateSourceFile(sourceFile);
  }

  /**
   * Returns false without a message when nothing was uploaded or the file is gone; a rejected type
   * or size deletes the upload and sets a warning. The content type must be exactly one of the
   * three listed and ImageUtil.isImage must also accept the file.
   */
  private boolean validateUploadStep_NewFileUpload() {

    DocUploadInfo docUploadInfo = (DocUploadInfo) Util.getFirst(getUploadedFiles("documents"));

    if (docUploadInfo == null) { return false; }

    // 0: upload succeeded
    if (docUploadInfo.getStatus() != 0) {
      setWarningMsgSession(docUploadInfo.getStatusMessage(userLang));
      return false;
    }
    if (docUploadInfo.getFile() == null || !docUploadInfo.getFile().exists()) {
      return false;
    }
    String contentType = docUploadInfo.getContentType();
    boolean isContentTypeOk = contentType.equals("image/gif") || contentType.equals("image/jpeg") || contentType.equals("image/png");
    boolean instanceofImage = ImageUtil.isImage(docUploadInfo.getFile());
    if (!isContentTypeOk || !instanceofImage) {
      docUploadInfo.getFile().delete();
      setWarningMsgSession(glp("msg.member-editor.photo.bad-format"));
      return false;
    }
    // The limit is in bytes, 6000000 when the property gives no number; the message shows it in
    // whole megabytes by integer division, so 2500000 bytes shows as 2.
    long maxSize = Util.toLong(channel.getProperty("upload.permission.size.member-photo"), 6000000L);
    if (docUploadInfo.getFile().length() > maxSize){
      docUploadInfo.getFile().delete();
      setWarningMsgSession(glp("msg.member-editor.photo.too-large", maxSize / 1000000));
      return false;
    }
    
    File sourceFile = docUploadInfo.getFile();
    
    // Check exif orientation in order to rotate the image if needed
    Integer orientation = getExifOrientation(sourceFile);
    // EXIF orientation 6 needs a 90 degree turn, 3 a 180 and 8 a 270; any other value, including 1
    // for an upright image, leaves the file as uploaded. Each turn rewrites the image as JPEG into
    // a new file.
    if (orientation != null) {
      switch (orientation) {
      case 6:
        sourceFile = rotateFile(sourceFile, 90);
        break;
        
      case 3:
        sourceFile = rotateFile(sourceFile, 180);
        break;
        
      case 8:
        sourceFile = rotateFile(sourceFile, 270);
        break;
        
      default:
        // Nothing to do !
      }
    }

    boolean validateSourceFile = validateSourceFile(sourceFile);
    // The session now holds its own copy, so the upload and any rotated copy can go.
    sourceFile.delete();
    // When no rotation happened sourceFile is this same file, so this delete finds nothing left to
    // remove.
    docUploadInfo.getFile().delete();
    return validateSourceFile;
  }
  
  /**
   * ImageUtil.rotate writes a JPEG into a new file; each ".tmp" in its path is replaced with "."
   * plus the JPEG extension and the file is renamed to that path, which is what the caller gets
   * back.
   */
  private File rotateFile(File source, int angle) {
    File dest = ImageUtil.rotate(source, ImageFormat.JPEG, angle, null);
    String newPath = dest.getPath().replace(".tmp", "." + ImageFormat.JPEG.getExtension());
    dest.renameTo(new File(newPath));
    return new File(newPath); 
  }
  
  /**
   * Returns the EXIF IFD0 orientation tag, or null when the file is not a JPEG, has no IFD0
   * directory, or any step throws. The stream only lets ImageInfo detect the format; the metadata
   * is read from the file itself, and the stream is closed in finally.
   */
  private Integer getExifOrientation(File source) {
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(source);
      ImageInfo imageInfo = new ImageInfo();
      imageInfo.setInput(fis);
      imageInfo.setDetermineImageNumber(true);
      boolean check = imageInfo.check();
      // format 0: JPEG
      if (check && imageInfo.getFormat() == 0) {
        com.drew.metadata.Metadata metadata = JpegMetadataReader.readMetadata(source);
        com.drew.metadata.Directory directory = null;
        // The directory lookup is found by reflection, trying getFirstDirectoryOfType and then
        // getDirectory, so whichever of the two the Metadata class on the classpath provides is
        // used; if neither exists the result is null.
        Method m = null;
        try {
          m = com.drew.metadata.Metadata.class.getMethod("getFirstDirectoryOfType", Class.class);
        } catch (Exception e1) {
          try {
            m = com.drew.metadata.Metadata.class.getMethod("getDirectory", Class.class);
          } catch (Exception e2) {
          }
        }
        if (m != null) {
          directory = (com.drew.metadata.Directory) m.invoke(metadata, com.drew.metadata.exif.ExifIFD0Directory.class);
          if (directory != null) {
            return directory.getInt(com.drew.metadata.exif.ExifIFD0Directory.TAG_ORIENTATION);
          }
        }
      }
    } catch (Exception e) {
      logger.warn("An exception occured while extracting metadata from image " + source, e);
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ioe) {}
      }
    }
    return null;
  }

  /**
   * A missing source clears this member's session slot and fails. Otherwise the source is copied
   * to a new temp file named after the member id with the same extension, and that File becomes
   * the slot's value; a failed copy sets a generic error warning.
   */
  private boolean validateSourceFile(File sourceFile) {
    if (!sourceFile.exists()) {
      getSession().setAttribute(CURRENT_FILE_SESSION_ATTRIBUTE + getMember().getId(), null);
      return false;
    }
    try {
      File workFile = File.createTempFile("mbr_" + getMember().getId(), "." + IOUtil.getExtension(sourceFile));
      IOUtil.copyFile(sourceFile, workFile);
      getSession().setAttribute(CURRENT_FILE_SESSION_ATTRIBUTE + getMember().getId(), workFile);
    } catch (IOException ioe) {
      setWarningMsgSession(glp("msg.message-box.error.txt"));
      logger.warn("Temporary file for member photo edition could not be created, check temporary directory.", ioe);
      return false;
    }
    return true;
  }

  /**
   * Rotates the work file again from its EXIF data, crops it, then checks write rights on an
   * update copy of the member before touching any stored photo. Integrity failure returns to the
   * upload step with a request flag for the view; success calls removeAllPhotos, copies the crop
   * to its stored name and updates the member. Both outcomes delete the temporary files and clear
   * the session slot, so another try needs a fresh upload step.
   */
  @Override
  protected boolean performFinish() throws IOException {

    File workFile = getWorkFile();
    
    // Rotate image if needed
    File rotatedFile = JcmsUtil.rotateFileExifOrientation(workFile);
    // An empty result is treated as no rotation and the work file is used as is.
    if (Util.isEmpty(rotatedFile)) {
      rotatedFile = workFile;
    }
    
    File croppedFile = performCrop(rotatedFile);
    // On crop failure only a separate rotated file is removed; the work file and its session slot
    // stay in place.
    if (croppedFile == null) {
      if (rotatedFile != null && !rotatedFile.equals(workFile)) {
        rotatedFile.delete();
      }
      setWarningMsgSession(glp("msg.message-box.error.txt"));
      return false;
    }

    File localStoreDir   = new File(channel.getUploadParentPath());
    // The stored photo value is newDirectory followed by mbr_<id>.<crop extension>, e.g.
    // newDirectory plus mbr_42.png for member id 42 and a PNG crop.
    String newDirectory  = JcmsUtil.getNewDirectory(localStoreDir, "upload/photos/");
    File targetStoreDir  = new File(localStoreDir, newDirectory);
    File toBeStoredFile  = new File(targetStoreDir, "mbr_" + getMember().getId() + "." + IOUtil.getExtension(croppedFile));
    Member storedMember   = (Member) getMember().getUpdateInstance();
    storedMember.setPhoto(newDirectory + toBeStoredFile.getName());

    ControllerStatus status = storedMember.checkWrite(OP_UPDATE, getLoggedMember(), true, contextMap);
    boolean isDone;
    if (status.hasFailed()) {
      setWarningMsg(status.getMessage(getUserLang()));
      request.setAttribute("edit-member-photo-integrity-failure", true);
      setFormStep(UPLOAD_STEP);
      isDone = false;
    } else {
      // Replace member photo by the photo of this member in cropped and rotated version 
      getMember().removeAllPhotos(true);
      // copy cropped file to target name. Do real copy here (work copy will be removed later)!
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("performFinish: replace member photo={0} by cropped file={1}", croppedFile.getName(), toBeStoredFile.getName()));
      }
      FileUtils.copyFile(croppedFile, toBeStoredFile);
      storedMember.performUpdate(getLoggedMember());
      isDone = true;

      setNoRedirect(true);
    }
    
    // rotatedFile may be the work file itself; deleting it twice only makes the second delete
    // return false.
    rotatedFile.delete();
    workFile.delete();
    croppedFile.delete();
    getSession().setAttribute(CURRENT_FILE_SESSION_ATTRIBUTE + getMember().getId(), null);
    
    return isDone;
  }

  /**
   * Returns null when the slot was never filled or has been cleared.
   */
  public File getWorkFile() {
    return (File) getSession().getAttribute(CURRENT_FILE_SESSION_ATTRIBUTE + getMember().getId());
  }

  /**
   * Returns the crop as a new temp file in the source's format, or null when the source is missing
   * or unreadable, the crop fails, the temp file cannot be made or the write fails.
   */
  private File performCrop(File src) {

    if (src != null && src.exists()) {
      BufferedImage source = ImageUtil.readImage(src);
      if (source == null) {
        logger.warn("Performing crop : Failed to read image");
        return null;
      }
      
      // if not defined or other than selected , let's sets up theoriticals ones
      if (x1 == x2 || y1 == y2 || x1 > x2 || y1 > y2) {
        x1 = 0;
        y1 = 0;

        if (source.getWidth() >= source.getHeight()) {
          x2 = source.getWidth() - (source.getWidth() - source.getHeight());
          y2 = x2;
        } else {
          y2 = source.getHeight() - (source.getHeight() - source.getWidth());
          x2 = y2;
        }
      }
      BufferedImage croppedImage = ImageUtil.cropImage(source, x1, y1, x2, y2, null);
      if (croppedImage == null) {
        logger.warn("Performing crop : Failed to crop image");
        return null;
      }

      File cropFile = null;
      ImageFormat imageFormat = ImageUtil.getImageFormat(src, DEFAULT_FORMAT);
      String extension = imageFormat.getExtension();
      if (logger.isDebugEnabled()){
        logger.debug(MessageFormat.format("Performing crop : input file ''{0}'' -> detected extension: {1}",  src.getName(), extension));
      }
      // temp file prefix and suffix
      final String[] defaultNames = {"mbr_" + getMember().getId() + "-crop", "." + extension};
      
      try {
        String prefix = defaultNames[0];
        String suffix = defaultNames[1];

        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat.format("Performing crop : using filename for new temp file: prefix={0},suffix={1}", prefix, suffix));
        }
        cropFile = File.createTempFile(prefix, suffix);
      } catch (IOException ioe) {
        logger.warn(
            "Performing crop : Could not create temporary destination file to crop member photo. Please check temporary directory.",
            ioe);
        return null;
      }

      // now store crop image in the new image, with the correct file format
      // The format comes from the source file's extension, with JPEG as the fallback; the temp
      // file was given the matching suffix. At most one of the three branches below writes.
      if (imageFormat == ImageFormat.JPEG) {
        if (logger.isDebugEnabled()){
          logger.debug(MessageFormat.format("Performing crop : try to write cropped JPEG image to {0} (format={1})", cropFile, imageFormat));
        }
        if (ImageUtil.writeJPEG(croppedImage, cropFile) == null) {
          logger.warn("Performing crop : Failed to save cropped JPEG image to " + cropFile);
          return null;
        }
      }
      if (imageFormat == ImageFormat.GIF) {
        if (logger.isDebugEnabled()){
          logger.debug(MessageFormat.format("Performing crop : try to write cropped GIF image to {0} (format={1})", cropFile, imageFormat));
        }
        if (ImageUtil.writeGIF(croppedImage, cropFile) == null) {
          logger.warn("Performing crop : Failed to save cropped GIF image to " + cropFile);
          return null;
        }
      }
      if (imageFormat == ImageFormat.PNG) {
        if (logger.isDebugEnabled()){
          logger.debug(MessageFormat.format("Performing crop : try to write cropped PNG image to {0} (format={1})", cropFile, imageFormat));
        }
        if (ImageUtil.writePNG(croppedImage, cropFile) == null) {
          logger.warn("Performing crop : Failed to save cropped PNG image to " + cropFile);
          return null;
        }
      }
      
      return cropFile;
    } else
      return null;
  }

  /**
   * The argument is ignored: calling this at all sets op and opNext, selects the member's current
   * photo and sets opExisting so that choice is carried as a hidden field.
   */
  public void setOpExisting(String s) {
    op              = true;
    opNext          = true;
    useCurrentMemberPhoto = true;
    opExisting      = true;
  }
  
  public void setUseCurrentMemberPhoto(boolean p) {
    this.useCurrentMemberPhoto = p;
  }
  
  public boolean useCurrentMemberPhoto() {
    return useCurrentMemberPhoto;
  }

  /**
   * Report the crop corners and size as currently held, which after performCrop may be its default
   * square.
   */
  public int getAvailableX1() {
    return x1;
  }

  public int getAvailableY1() {
    return y1;
  }

  public int getAvailableX2() {
    return x2;
  }

  public int getAvailableY2() {
    return y2;
  }

  public int getAvailableWidth() {
    return width;
  }

  public int getAvailableHeight() {
    return height;
  }
  
  /**
   * Each setter parses its string with 0 as fallback, so corners that are all missing meet the x1
   * == x2 case and get the default square.
   */
  public void setX1(String x) {
    x1 = Util.toInt(x, 0);
  }

  public void setY1(String y) {
    y1 = Util.toInt(y, 0);
  }

  public void setX2(String x) {
    x2 = Util.toInt(x, 0);
  }

  public void setY2(String y) {
    y2 = Util.toInt(y, 0);
  }

  public void setWidth(String w) {
    width = Util.toInt(w, 0);
  }

  public void setHeight(String h) {
    height = Util.toInt(h, 0);
  }

  /**
   * If the lookup yields null, setMember edits the logged member instead.
   */
  public void setMbrId(String id) {
    setMember(channel.getMember(id));
  }

  public void setMember(Member m) {
    member = m != null ? m : getLoggedMember();
  }

  @Override
  public Member getMember() {
    return member;
  }

  /**
   * Checks run in a fixed order and the first decisive one wins: admins pass before canUploadPhoto
   * is consulted, so only they skip it, and every other member must pass it even for their own
   * profile. After that, own profile, the admin/users/member ACL, the admin-ws/member-edit ACL
   * within the workspace, and finally an edited member that is a contact each grant access.
   */
  public static boolean canEdit(Member loggedMember, Member member, Workspace workspace) {
    if (loggedMember == null || member == null) { return false; }

    if (loggedMember.isAdmin()) {
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("Member {0} can upload photo: case: member is admin", JcmsUtil.dataToString(loggedMember)));
      }
      return true;
    }

    if (!loggedMember.canUploadPhoto()) {
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("Member {0} cannot upload photo (due to Member.canUploadPhoto())", JcmsUtil.dataToString(loggedMember)));
      }
      return false;
    }

    if (JcmsUtil.isSameId(loggedMember, member)) {
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("Member {0} can upload photo: case: is my profile", JcmsUtil.dataToString(loggedMember)));
      }
      return true;
    }

    if (loggedMember.checkAccess("admin/users/member", null)) {
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("Member can upload photo: case: member {0} has MBR_EDIT_RESOURCE ACL", JcmsUtil.dataToString(loggedMember)));
      }
      return true;
    }

    Map<String, Object> context = new HashMap<>();
    context.put("workspace", workspace);
    
    // The workspace ACL alone is not enough: both the logged and the edited member must belong to
    // that workspace; with a null workspace this case is skipped.
    if(workspace != null && AccessControlManager.getInstance().checkAccess(loggedMember, "admin-ws/member-edit", context)){
      if (loggedMember.belongsToWorkspace(workspace) && member.belongsToWorkspace(workspace)) {
        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat.format("Member can upload photo: case: member {0} has WSMBR_EDIT_RESOURCE ACL in given workspace {1}", JcmsUtil.dataToString(loggedMember), JcmsUtil.dataToString(workspace)));
        }
        return true;
      }
    }
    
    if (member.isContact()) {
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("Member can upload photo: case: edited member {0} is a contact", JcmsUtil.dataToString(member)));
      }
      return true;
    }

    if (logger.isDebugEnabled()) {
      logger.debug(MessageFormat.format("Member {0} cannot upload photo", JcmsUtil.dataToString(loggedMember)));
    }

    return false;
  }
}
