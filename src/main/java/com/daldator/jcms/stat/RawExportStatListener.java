/*
 * Writes statistics entries as a raw export through a RawDataExportHandler, which all methods
 * share along with its output stream. handleStartDocument optionally opens a zip entry,
 * initialises the handler and writes a header row. Then handleStatEntry writes one line per entry,
 * and handleEndOfStatEntries writes the footer, ends the export and closes the stream. The header,
 * footer and lines all walk StatEntry.STAT_FIELDS in the same order, each field followed by its
 * duplicated columns, so every row has as many cells as the header. Calls must follow that start,
 * entries, end order because the end closes the stream.
 */
package com.daldator.jcms.stat;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.util.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * The Class RawExportStatListener.
 */
public class RawExportStatListener implements StatListener {
  
  /** The Constant REVISION. */
  public static final String REVISION = "$Revision: 36556 $";
  
  /** The logger. */
  private static Logger logger = Logger.getLogger(RawExportStatListener.class);
  
  /** The export handler writing the raw data. */
  private RawDataExportHandler driver;
  
  /**
   * Instantiates a new raw export stat listener.
   *
   * @param driver the driver
   */
  public RawExportStatListener(RawDataExportHandler driver) {
    // The driver may be null here, but only getName checks for it; every other method dereferences
    // it.
    this.driver = driver;
  }
  
  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.stat.StatListener#getName()
   */
  @Override
  public String getName() {
    // Returns null without a driver; otherwise passes the driver key and the current user's
    // language to JcmsUtil.glp.
    return driver == null ? null :JcmsUtil.glp(driver.getKey(), Channel.getChannel().getCurrentUserLang());
  }
  
  /**
   * Writes the footer, ends the export and closes the output stream.
   */
  @Override
  public void handleEndOfStatEntries() {
    OutputStream out = null;
    try {
      // The names are rebuilt the same way as in handleStartDocument, so the footer lines up with
      // the header.
      LinkedList<String> dataNames = getDataNames();
      
      out = driver.getOut();
      driver.exportFooter(out, dataNames.toArray(new String[dataNames.size()]));
      driver.end(out);
      
      // The cast assumes the driver hands out a ZipOutputStream whenever compression is on; the
      // entry is closed before the stream itself.
      if (driver.isUseCompressStream()) {
        ZipOutputStream zout = (ZipOutputStream) out;
        zout.closeEntry();
      }
    } catch (IOException e) {
      logger.error(e.getLocalizedMessage(), e);
    } finally {
      // The stream is closed even after a failed write, so anything written through this listener
      // afterwards goes to a closed stream.
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          logger.error(e.getLocalizedMessage(), e);
        }
      }
    }
  }
  
  /**
   * Gets the data names.
   *
   * @return the data names
   */
  protected LinkedList<String> getDataNames() {
    LinkedList<String> list = new LinkedList<String>();
    // If a field has two duplicated headers, the list receives the field name followed by those
    // two names.
    for (int i = 0; i < StatEntry.STAT_FIELDS.length; i++) {
      list.add(StatEntry.STAT_FIELDS[i]);
      
      List<String> duplicatedHeader = driver.duplicateHeader(StatEntry.STAT_FIELDS[i], StatEntry.STAT_FIELDS_CLASS[i]);
      if(!Util.isEmpty(duplicatedHeader)) {
        for(String name : duplicatedHeader) {
          list.add(name);
        }
      }
    }
    
    return list;
  }
  
  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.stat.StatListener#handleStatEntry(com.daldator.jcms.stat.StatEntry)
   */
  @Override
  public boolean handleStatEntry(StatEntry statEntry) {
    // An IOException is only logged and true is still returned, so a failing line does not stop
    // the remaining entries.
    String[] fieldsValue = convertStatEntry(statEntry, driver.getUserLang());
    try {
      driver.exportLine(driver.getOut(), fieldsValue);
    } catch (IOException e) {
      logger.error(e.getLocalizedMessage(), e);
    }
    
    return true;
  }
  
  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.stat.StatListener#init(com.daldator.jcms.stat.PortletStat, com.daldator.jcms.portlet.PortalElement)
   */
  @Override
  public void init(PortletStat report, PortalElement portal) {

  }
  
  @Override
  public void handleStartDocument() {
    
    try {
      if(driver.isUseCompressStream()) {
        ZipOutputStream zout = (ZipOutputStream) driver.getOut();
        // The entry, named from the base filename plus extension, is opened before driver.init, so
        // the init output and header land inside it.
        zout.setMethod(ZipOutputStream.DEFLATED);
        ZipEntry zipEntry = new ZipEntry(driver.getFilenameBase() + driver.getFileExtension());
        zout.putNextEntry(zipEntry);
      }
      driver.init(driver.getOut());
      
      LinkedList<String> dataNames = getDataNames();
      driver.exportHeader(driver.getOut(), dataNames.toArray(new String[dataNames.size()]));
    } catch (IOException e) {
      logger.error(e.getLocalizedMessage(), e);
    }
    
  }
  
  /**
   * Convert stat entry.
   *
   * @param entry the entry
   * @param userLang the user lang
   * @return the string[]
   */
  private String[] convertStatEntry(StatEntry entry, String userLang) {
    LinkedList<String> list = new LinkedList<String>();
   
    for (int i = 0; i < StatEntry.STAT_FIELDS.length; i++) {

      try {
        Set<Object> objects = entry.getStatObjects(StatEntry.STAT_FIELDS[i]);

        // A null name yields the field's main cell; each duplicated name then yields its own extra
        // cell.
        list.add(driver.convertField(StatEntry.STAT_FIELDS[i], StatEntry.STAT_FIELDS_CLASS[i], objects, null, userLang));
        List<String> duplicatedHeader = driver.duplicateHeader(StatEntry.STAT_FIELDS[i], StatEntry.STAT_FIELDS_CLASS[i]);
        if(!Util.isEmpty(duplicatedHeader)) {
          for(String name : duplicatedHeader) {
            list.add(driver.convertField(StatEntry.STAT_FIELDS[i], StatEntry.STAT_FIELDS_CLASS[i],objects, name,  userLang));
          }
        }     
      } catch (IllegalArgumentException e) {
        // On conversion failure the message fills the main cell and every duplicate cell; with two
        // duplicates it is added three times, keeping the row as wide as the header.
        list.add(e.getMessage());
        List<String> duplicatedHeader = driver.duplicateHeader(StatEntry.STAT_FIELDS[i], StatEntry.STAT_FIELDS_CLASS[i]);
        if(!Util.isEmpty(duplicatedHeader)) {
          for(int j = 0; j < duplicatedHeader.size(); j++) {  
            list.add(e.getMessage());
          }
        }
      }
      
    }
    
    return list.toArray(new String[list.size()]);
  }
}
