/*
 * Writes exported rows as CSV through a CsvWriter. setParameters copies the separator, escape mode
 * and text qualifier from request parameters, and validateParameters rejects an empty separator.
 * init then builds the writer over getOut(), exportHeader and exportLine each write one record,
 * and end flushes and drops the writer. The writer exists only between init and end, so records
 * must be written in that window. convertField folds a set of values into one cell, with newlines
 * between the items.
 */
package com.daldator.jcms.stat;

import com.csvreader.CsvWriter;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A RawDataExportHandler to export lines to a CSV file. The charset, the field
 * separator, the escape mode and the text qualifier can be configured. Using the 
 * {@link #convertField(String, Class, Set, String, String)} method, a set of objects can be transformed to a multi-line cell.
 */
public class CSVExportRawDataHandler extends RawDataExportHandler {

  private static Logger logger = Logger.getLogger(CSVExportRawDataHandler.class);

  public static final String REVISION = "$Revision: 36556 $";
  
  // Default configuration

  public static char DEFAULT_TEXT_QUALIFER = '\"';

  // Configuration
  
  private String csvConfigurationFieldSeparator = ";";
  /**
   * Passed unchanged to CsvWriter.setEscapeMode in init; setParameters overwrites it from the
   * request.
   */
  private int csvConfigurationEscapeMode = 2;
  /**
   * Only the first character is used; init falls back to DEFAULT_TEXT_QUALIFER when this is empty.
   */
  private String csvConfigurationTextQualifier = "" + DEFAULT_TEXT_QUALIFER;
  
  /**
   * Encoding handed to CsvWriter in init; setCharset throws for an unknown or illegal name and
   * keeps the previous charset.
   */
  private Charset charset = Charset.forName("UTF-8");
  
  // Internal attributes
  
  protected CsvWriter writer = null;   
  
  @Override
  public String getConfigurationFragmentPath() {
    return "admin/stat/exportRawDataCsvConfiguration.jsp";
  }

  /**
   * Object.clone copies fields shallowly, so a clone made while writer is set shares the same
   * CsvWriter.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    CSVExportRawDataHandler handler = (CSVExportRawDataHandler) super.clone();
    return handler;
  }
  
  public Charset getCharset() {
    return charset;
  }
  
  public String getCharsetName() {
    return charset.name();
  }

  public void setCharset(String charsetName) {
    this.charset = Charset.forName(charsetName);
  }
  
  public String getCsvConfigurationFieldSeparator() {
    return csvConfigurationFieldSeparator;
  }

  public void setCsvConfigurationFieldSeparator(String csvConfigurationFieldSeparator) {
    this.csvConfigurationFieldSeparator = csvConfigurationFieldSeparator;
  }

  public int getCsvConfigurationEscapeMode() {
    return csvConfigurationEscapeMode;
  }
  
  public String getAvailableCsvConfigurationEscapeMode() {
    return Integer.toString(csvConfigurationEscapeMode);
  }

  /**
   * Integer.parseInt throws NumberFormatException for null or non-numeric text: "2" gives 2 but ""
   * fails.
   */
  public void setCsvConfigurationEscapeMode(String csvConfigurationEscapeMode) {
    this.csvConfigurationEscapeMode = Integer.parseInt(csvConfigurationEscapeMode);
  }

  public String getCsvConfigurationTextQualifier() {
    return csvConfigurationTextQualifier;
  }

  public void setCsvConfigurationTextQualifier(String csvConfigurationTextQualifier) {
    this.csvConfigurationTextQualifier = csvConfigurationTextQualifier;
  }

  

  /**
   * Reads the three settings straight from the request; a missing escape-mode parameter reaches
   * parseInt as null and throws before the qualifier is set.
   */
  @Override
  public void setParameters(JcmsContext ctx) {
    setCsvConfigurationFieldSeparator(ctx.getRequest().getParameter("csvConfigurationFieldSeparator"));
    setCsvConfigurationEscapeMode(ctx.getRequest().getParameter("csvConfigurationEscapeMode"));
    setCsvConfigurationTextQualifier(ctx.getRequest().getParameter("csvConfigurationTextQualifier"));
  }

  /**
   * Only the separator is checked, because init calls charAt(0) on it; on failure a WARN message
   * is stored in the session and false is returned.
   */
  @Override
  public boolean validateParameters(JcmsContext ctx) {
    boolean isValid = true;
    if (Util.isEmpty(csvConfigurationFieldSeparator)) {
      JcmsMessage msg = new JcmsMessage("csvConfigurationFieldSeparator", JcmsMessage.Level.WARN, ctx.glp("ui.statreport.exportRawData.invalidParameter"));
      JcmsContext.addMsgSession(ctx.getRequest(), msg);
      isValid = false;
    }

    return isValid;
  }

  @Override
  public void exportFooter(OutputStream out, String[] fields) {
    // Do nothing.
  }
  
  @Override
  public void exportHeader(OutputStream out, String[] fields) throws IOException {
    writer.writeRecord(fields);
  }

  @Override
  public void exportLine(OutputStream out, String[] values) throws IOException {
    writer.writeRecord(values);
  }
  
  /**
   * Ignores the out argument and writes to getOut(), which may be a zip wrapper. Only the first
   * separator character is used, so ";;" becomes ';'.
   */
  @Override
  public void init(OutputStream out) {
    writer = new CsvWriter(getOut(), getCsvConfigurationFieldSeparator().charAt(0), getCharset());
    writer.setEscapeMode(getCsvConfigurationEscapeMode());
    if (Util.isEmpty(getCsvConfigurationTextQualifier())) {
      writer.setTextQualifier(DEFAULT_TEXT_QUALIFER);
    } else {
      writer.setTextQualifier(getCsvConfigurationTextQualifier().charAt(0));
    }
  }

  /**
   * Flushes without closing the stream; after writer is cleared, a further exportLine needs a new
   * init.
   */
  @Override
  public void end(OutputStream out) {
    writer.flush();
    writer = null;
  }

  /**
   * Returns "" for a null set. Items follow the set's iteration order, with a newline only between
   * items, so a set iterating "a", null, "b" gives "a\n\nb".
   */
  @Override
  public String convertField(String fieldName, Class<?> fieldType, Set<?> objects, String objectProperties, String dataName) {
    StringBuilder builder = new StringBuilder();
    if (objects == null) {
      return "";
    }
    Iterator<?> iterator = objects.iterator();
    while (iterator.hasNext()) {
      Object object = iterator.next();
      // A null item adds no text but still gets its newline separator.
      if (object == null) {          
        builder.append("");
      } else if (fieldType.equals(String.class) || (object instanceof String)) {
        // Any String item is appended as it is, whatever fieldType says.
        builder.append((String) object);
      } else if (fieldType.equals(Member.class)) {          
        // Member and Data items give the id when objectProperties is null and a name otherwise.
        if (objectProperties == null) {          
          builder.append(((Member) object).getId());
        } else {
          builder.append(((Member) object).getFullName()); 
        } 
      } else if (fieldType.equals(Data.class)) {     
        if (objectProperties == null) {
          builder.append(((Data) object).getId());
        } else {
          builder.append(((Data) object).getDataName(dataName));
        }        
      } else if (fieldType.equals(Date.class)) {
        // The item's toString is read as epoch milliseconds, so "0" formats the epoch start;
        // non-numeric text throws NumberFormatException.
        long d = Long.parseLong(object.toString());
        builder.append(DateUtil.formatIso8601Date(new Date(d))); 
      } else {
        // Items of an unhandled type are logged and written via toString, not dropped.
        logger.warn("Invalid object type for " + fieldName + ":" + fieldType.getName());
        builder.append(object.toString());
      }
      
      if (iterator.hasNext()) {        
        builder.append("\n");
      }
    }
    return builder.toString();
  }

  /**
   * Adds one extra header, "<fieldName> names", for Member and Data fields: "author" gives "author
   * names". Other types get an empty list.
   */
  @Override
  public List<String> duplicateHeader(String fieldName, Class<?> fieldType) {
    List<String> duplicateHeaders = new LinkedList<String>();
    if (fieldType.equals(Member.class) || fieldType.equals(Data.class)) {
      StringBuilder builder = new StringBuilder();
      builder.append(fieldName);
      builder.append(" names");
      duplicateHeaders.add(builder.toString());
    }
    return duplicateHeaders;
  }

  @Override
  public String getFileExtension() {
    return ".csv";
  }
  
  @Override
  public String getContentType() {
    return "text/csv";
  }
  
}
