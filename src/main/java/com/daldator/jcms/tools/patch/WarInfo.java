/*
 * Wraps one webapp version for patch building: a directory is used in place, while an archive is
 * unzipped into a temporary directory that cleanup deletes. Construction requires
 * WEB-INF/daldator/signature.xml, parses it once and reads the root element's name and date
 * attributes for display. getOriginalSignature then looks up the recorded signature of a single
 * file in that parsed document.
 */
package com.daldator.jcms.tools.patch;

import com.daldator.io.IOUtil;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * One webapp version, given as a directory or as a war archive. The webapp must contain
 * WEB-INF/daldator/signature.xml.
 */
public class WarInfo {

  public static final String REVISION = "$Revision: 118093 $";

  private static final Logger logger = Logger.getLogger(WarInfo.class);

  private static final String SIGNATURE_XML_PATH = "WEB-INF/daldator/signature.xml";

  /**
   * warFile is null when a directory was given; warDir is where files are read in both cases, and
   * wasUnzipped records whether warDir is a temporary copy that cleanup may delete.
   */
  final File warFile;
  final File warDir;
  final boolean wasUnzipped;
  
  final File signatureFile;
  final Document signatureDoc;
  
  final String name;
  final Date date;

  public WarInfo(File warPathname) throws Exception {
    try {
      logger.debug("Reading war " + warPathname + "...");
      
      if (warPathname.isDirectory()) {
        this.warFile = null;
        this.warDir = warPathname;
        this.wasUnzipped = false;
      } else {
        this.warFile = warPathname;
        this.warDir = IOUtil.createTempDir();
        // The flag is set before unzipping, so a failure during unzip still lets the catch block
        // delete the partial directory; if createTempDir itself throws, the flag is still false
        // and nothing is deleted.
        this.wasUnzipped = true;
        logger.debug("Unzipping " + warPathname + " to " + warDir);
        IOUtil.unzip(warPathname, this.warDir);
      }
      
      this.signatureFile = new File(this.warDir, SIGNATURE_XML_PATH);
      if (!signatureFile.exists()) {
        throw new IllegalArgumentException("Specified war file/directory is not a JCMS webapp. " + warPathname);
      }      
      this.signatureDoc = XmlUtil.getDocument(signatureFile);
      
      this.name = this.signatureDoc.getRootElement().getAttributeValue("name");
      this.date = new Date(Util.toLong(this.signatureDoc.getRootElement().getAttributeValue("date"), 0L));
    }
    
    catch (Exception ex) {
      this.cleanup();
      throw ex;
    }
  }
  
  /**
   * Queries the sign element whose file attribute is the normalized path prefixed with a slash,
   * e.g. '/types/A/b.jsp' for types/A/b.jsp if normalize leaves it unchanged. Returns null when no
   * element matches or when the query throws.
   */
  public String getOriginalSignature(String path) {
    String xpath = "/signature/sign[@file='/" + XmlUtil.normalize(path) +"']";
    try {
      Object o = XmlUtil.getSingleNode(signatureDoc, xpath);
      if (!(o instanceof Element)) {
        // Not found
        return null;
      }
      else {
        Element e = (Element)o;
        return e.getAttributeValue("signature");
      }
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Exception while performing xpath query " + xpath + " on file "+ this.signatureFile, e);
      }
      return null;
    }
  }
  
  /**
   * Deletes only a directory this object unzipped, never a directory the caller supplied; it can
   * run twice, once from createPatch and once from finalize.
   */
  public void cleanup(){
    if (this.wasUnzipped) {
      IOUtil.deepDelete(this.warDir);
    }
  }
  
  protected void finalize() throws Throwable {
    this.cleanup();
    super.finalize();
  }

  public String toString(){
    return name + " - " + date;
  }
  
  
}
