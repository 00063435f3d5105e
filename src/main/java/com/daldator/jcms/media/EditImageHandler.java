/*
 * Form handler that rotates and/or crops the image file of a publication, writes the result as a
 * JPEG, and then either creates a new publication or updates the existing one in place. Setters
 * parse and escape request parameters; processAction checks that writes are enabled and that the
 * member has rights, then calls perform only if an operation setter was called. perform gets a
 * temporary file from transform, chooses a name, places the file, and runs the check and create or
 * update steps. When a check fails, it removes the new file or restores the saved master file. The
 * getters return the current values to the form.
 */
package com.daldator.jcms.media;

import com.daldator.io.IOUtil;
import com.daldator.io.ImageUtil;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

/**
 * Handler for cropping a media entry
 */
public class EditImageHandler extends JcmsFormHandler {

  /**
   * Target publication, loaded by setFd; processAction refuses to act while it is null.
   */
  protected FileDocument fd = null;

  /**
   * Crop corners in pixels. A crop happens only when x1<x2 and y1<y2, so the default zeros mean no
   * crop.
   */
  protected int  x1 = 0;
  protected int  y1 = 0;
  protected int  x2 = 0;
  protected int  y2 = 0;
  protected int width = 0;
  protected int height = 0;
  protected int rotate = 0;
  protected String title = null;
  /**
   * These are escaped at set time and are only used to build CSS class names in getCropCSS.
   */
  protected String minWidth = null;
  protected String minHeight= null;
  protected String xRatio  =null;
  protected String yRatio =null;

  // Operation mode
  protected boolean op=false;
  protected boolean opCropNew=false;
  protected boolean opCropReplace=false;

  public EditImageHandler() {
    super();
  }

  @Override
  public boolean processAction() throws IOException {
    // Check channel state
    if (!channel.isDataWriteEnabled()) {
      JcmsUtil.setDataWriteDisabledMsg(request, userLang);
      return true;
    }

    // Requires a loaded target, a logged member and the right to work on the target; otherwise a
    // forbidden response is sent.
    if (fd == null ||!isLogged || !loggedMember.canWorkOn(fd)) {
      sendForbidden();
      return false;
    }

    // Without an operation, nothing is changed and false is returned.
    if (op) {
      return perform();
    }
    return false;
  }

  /**
   * Returns null if the input is missing, the image cannot be read, a transform yields null, or
   * the temporary file cannot be created.
   */
  public File transform(File input) {
    if (input == null || !input.exists()) {
      return null;
    }

    // Read Image
    BufferedImage image = ImageUtil.readImage(input);
    if (image == null) {
      return null;
    }

    // Rotate if needed
    if (rotate != 0) {
      image = ImageUtil.rotateImage(image, rotate, null);
    }

    // Crop if needed
    if (x1 < x2 && y1 < y2) {
      image = ImageUtil.cropImage(image, x1, y1, x2, y2, null);
    }

    if (image == null) {
      return null;
    }

    // Generate output
    File output = null;
    try {
      // The temporary file gets the default suffix; perform later moves it into its final place.
      output = File.createTempFile("trfm", null);
    } catch (IOException e) {
      return null;
    }

    // Write JPEG output
    ImageUtil.writeJPEG(image, output);

    return output;
  }

  public boolean perform() {
    // Retrieve new file with transformation done
    File ftrfm = transform(fd.getFile());
    if (ftrfm == null) {
      return false;
    }

    // Generate new file document
    String origFN = fd.getOriginalFilename();
    String oldExt = Util.getString(FilenameUtils.getExtension(origFN), "").toLowerCase();
    String baseFN = FilenameUtils.getBaseName(origFN);

    // Generate name
    boolean alreadyJPEG = oldExt.equals("jpg");
    String newFN = baseFN + "." + "jpg";
    // With rotate 90 and a crop from 10,20 to 110,220, the new name becomes
    // tf-90.10.20.110.220-Photo.jpg.
    if (opCropNew) {
      newFN = "tf-" + rotate + "." + x1 + "." + y1 + "." + x2 + "." + y2 + "-" + newFN;
    } else if (alreadyJPEG) {// Preserve masters
      File oldFile = fd.getFile();
      File dest = new File(oldFile.getParentFile(), oldFile.getName()+".master");
      IOUtil.moveFile(oldFile, dest);
    }

    // Clone publication
    FileDocument newfd;
    if (opCropNew) {
      newfd = (FileDocument) fd.clone();
    } else {
      newfd = (FileDocument) fd.getUpdateInstance();
    }

    newfd.setTitle(Util.getString(title, newfd.getTitle()));
    newfd.setContentType("image/jpeg");
    newfd.setOriginalFilename(newFN);

    // Replace target file
    if (opCropNew || !alreadyJPEG) {
      newfd.setFilename(FileDocument.getNewDocumentFilename(newFN));
      IOUtil.moveFile(ftrfm, newfd.getFile());
    } else {
      IOUtil.moveFile(ftrfm, fd.getFile());
    }

    // Validation & Creation
    if (opCropNew) {
      newfd.initCopy(loggedMember);
      // On a failed create check, the new file is deleted and no publication is created.
      if (newfd.checkCreate(loggedMember).hasFailed()) {
        IOUtil.deepDelete(newfd.getFile());
        return false;
      }
      newfd.performCreate(loggedMember);
      setRedirect(newfd.getDisplayUrl(getUserLocale()));
    } else {
      if (newfd.checkUpdate(loggedMember).hasFailed()) {
        // A non-JPEG source was never overwritten, so deleting the new file is enough. For a JPEG,
        // the master copy is moved back over the overwritten file.
        if (!alreadyJPEG) {
          IOUtil.deepDelete(newfd.getFile());
          return false;
        }
        File oldFile = fd.getFile();
        File src = new File(oldFile.getParentFile(), oldFile.getName()+".master");
        IOUtil.moveFile(src, oldFile);
        return false;
      } else {
        newfd.performUpdate(loggedMember);
        // Thumbnails are deleted so that ones built from the old image are not kept.
        newfd.deleteThumbnails();
      }
      setRedirect(newfd.getDisplayUrl(getUserLocale()));
    }

    return true;
  }

  /**
   * Each pair is appended only when both values are non-empty. For example, minWidth 100 and
   * minHeight 50 give " minWidth_100 minHeight_50".
   */
  public String getCropCSS(){
  	StringBuilder builder = new StringBuilder();
  	
  	if (Util.notEmpty(minWidth) && Util.notEmpty(minHeight)) {
  		builder.append(" minWidth_").append(minWidth)
  		       .append(" minHeight_").append(minHeight);
  	}
  	
  	if (Util.notEmpty(xRatio) && Util.notEmpty(yRatio)) {
  		builder.append(" ratioXDim_").append(xRatio)
  		       .append(" ratioYDim_").append(yRatio);
  	}
  	
  	return builder.toString();
  }
  
  public FileDocument getFileDocument() {
    return fd;
  }

  public int getAvailableRotate() {
    return rotate;
  }

  /**
   * Returns the submitted title first, then the publication's title, then an empty string.
   */
  public String getAvailableTitle() {
    if (title != null) {
      return title;
    } else if (fd != null) {
      return fd.getTitle();
    } else {
      return "";
    }
  }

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

  public String getAvailableMinWidth() {
  	return minWidth;
  }

  public String getAvailableMinHeight() {
  	return minHeight;
  }

  public String getAvailableXRatio() {
  	return xRatio;
  }

  public String getAvailableYRatio() {
  	return yRatio;
  }


  public void setFd(String pubid) {
    this.fd = (FileDocument) channel.getPublication(pubid);
  }

  /**
   * The title is escaped at set time, so both the form and the saved publication receive the
   * escaped text.
   */
  public void setTitle(String title) {
    // Security: Protect HTML from Cross Site Scripting 
    this.title = JcmsUtil.escapeHtml(title);
  }

  /**
   * Values that cannot be parsed fall back to 0, which means no rotation; the same default applies
   * to the coordinates below.
   */
  public void setRotate(String rotate) {
    this.rotate = Util.toInt(rotate, 0);
  }

  public void setX1(String x1) {
    this.x1 = Util.toInt(x1, 0);
  }

  public void setY1(String y1) {
    this.y1 = Util.toInt(y1, 0);
  }

  public void setX2(String x2) {
    this.x2 = Util.toInt(x2, 0);
  }

  public void setY2(String y2) {
    this.y2 = Util.toInt(y2, 0);
  }

  public void setWidth(String width) {
    this.width = Util.toInt(width, 0);
  }

  public void setHeight(String height) {
    this.height = Util.toInt(height, 0);
  }

  public void setMinWidth(String minWidth) {
		this.minWidth = JcmsUtil.escapeHtml(minWidth);
	}
  
  public void setMinHeight(String minHeight) {
		this.minHeight = JcmsUtil.escapeHtml(minHeight);
	}
  
  public void setxRatio(String xRatio) {
		this.xRatio = JcmsUtil.escapeHtml(xRatio);
	}
  
  public void setyRatio(String yRatio) {
		this.yRatio = JcmsUtil.escapeHtml(yRatio);
	}
  
  // ////////////////////////////////////////////////////////
  //
  // Operation
  //
  // ////////////////////////////////////////////////////////

  public void setOpCropNew(String v) {
    // The parameter value is ignored; only the presence of the parameter matters. If both
    // operations are set, perform follows opCropNew.
    op = true;
    opCropNew = true;
  }

  public void setOpCropReplace(String v) {
    op = true;
    opCropReplace = true;
  }

}
