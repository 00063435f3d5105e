package com.daldator.jcms.handler;

import com.daldator.jcms.Category;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.servlet.BinaryFileServlet;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Export the list of categories rooted by an existing Category into a text file
 * <ul>
 *   <li>Required Parameters: exportCatList_rootCatId (Category)</li>
 *   <li>Optional Parameters: none</li>
 * </ul>
 */
public class ExportCatListHandler extends JcmsFormHandler {

  public final static String REVISION = "$Revision: 122989 $";

  private static final Logger LOGGER = Logger.getLogger(ExportCatListHandler.class);

  // fields to get category to export
	private Category rootCat;
  
  // Properties used to store file Content
  private String fileContent;
  private boolean opExport;

  // ----------------------------------------------------------------------
	// DISPATCHING METHODS
  // ----------------------------------------------------------------------

  @Override
  public boolean processAction() throws IOException {
    // The parent's result is ignored: the export runs whenever validateExport passes.
    super.processAction();
    
    if (validateExport()) {
      return performExport();
    }
    
    return false;
  }

  /**
   * Validate the export
   */
  public boolean validateExport() {
    // Requires both the export flag and a root category. The setter stores only readable
    // categories.
    return opExport && getAvailableRootCategory() != null;
  }

  /**
   * Performs the export of the Category list
   * 
   * @return <code>true</code> if export succeeds
   */
  public boolean performExport() {
    Category rootCat = getAvailableRootCategory();
    if (rootCat == null) {
      return false;
    }
    // Stocke le resultat de l'export
    fileContent = rootCat.performExport(getLoggedMember(), null);

    // Export done
    return true;
  }

  /**
   * Builds a download ticket for a temporary text file holding the export.
   */
  public BinaryFileServlet.DownloadTicket getDownloadTicket() {
    // Same condition as processAction: there is no ticket without a requested export and a
    // readable root.
    if (!validateExport()) {
      return null;
    }

    // For example, channel "Intranet" and root "News" give "Intranet - News.txt".
    String resultName = MessageFormat.format("{0} - {1}.txt", channel.getName(), getAvailableRootCategory().getName(userLang));

    // Write the export into a temporary file
    try {
      final File tempFile = File.createTempFile("daldator-jcms-categories-export", ".txt");
      FileUtils.writeStringToFile(tempFile, getFileContent(), Charset.forName("UTF-8"));

      if (tempFile == null || !tempFile.exists()) {
        return null;
      } 
      BinaryFileServlet.DownloadTicket dt = new BinaryFileServlet.DownloadTicket(tempFile);
      dt.setFilename(resultName);
      // The temporary file is removed once it has been delivered.
      dt.setDeleteFileAfterDelivery(true);
      dt.setUsePragmaNoCache(true);

      return dt;
    } catch (IOException e) {
      String exceptionMsg = MessageFormat.format("An exception occured during creation of DownloadTicket for {0}: {1}",
          JcmsUtil.dataToString(getAvailableRootCategory()), e);
      LOGGER.error(exceptionMsg, e);
    }

    return null;
  }

  // ----------------------------------------------------------------------
	// SETTER/GETTER METHODS
  // ----------------------------------------------------------------------

  /**
   * @return the cat to apply the export
   */
  public Category getAvailableRootCategory() {
    return rootCat;
  }

  public void setExportCatList_rootCatId(String catId) {
    Category cat = channel.getCategory(catId);

    if (cat == null) {
      return;
    }

    // A category without read rights is readable by everyone. Otherwise the logged member must be
    // able to read it, and a refused category leaves rootCat unset.
    if (cat.hasNoReadRights() || cat.canBeReadBy(getLoggedMember())) {
      rootCat = cat;
    }
  }

  /**
   * @return the fileContent
   */
  protected String getFileContent() {
    return fileContent;
  }

  public void setExportCatList_opExport(String value) {
    // Values that are not booleans read as false.
    this.opExport = Util.toBoolean(value, false);
  }

}
