/*
 * Writes exported statistics as XML. init opens a stats root, each data line becomes one stat
 * element whose attributes are named by the header names, and end closes the root. exportHeader
 * must run before exportLine, because it stores the names that line values are matched against by
 * position. convertField turns a field's set of values into one comma-joined string, mapping
 * members and data to their ids and dates to ISO 8601 text.
 */
package com.daldator.jcms.stat;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class XmlRawDataExportHandler extends RawDataExportHandler {
  
  Logger logger = Logger.getLogger(XmlRawDataExportHandler.class);

  /* (non-Javadoc)
   * @see com.daldator.jcms.stat.RawDataExportHandler#convertField(java.lang.String, java.lang.Class, java.util.Set, java.lang.String, java.lang.String)
   */
  @Override
  public String convertField(String field, Class<?> type, Set<?> values, String separator, String rawSeparator) {
    StringBuilder fieldVal = new StringBuilder();
    // A null set gives an empty string. A null element gives empty text but still takes a comma
    // slot. The separator parameters are not used.
    if (values == null) {
      return "";
    }

    Iterator it = values.iterator();
    while (it.hasNext()) {
      Object val = it.next();
      if (val == null) {
        fieldVal.append("");
      } else if (val instanceof String) {
        fieldVal.append((String) val);
      } else {
        if (type.equals(String.class)) {
          fieldVal.append(val.toString());
        } else if (type.equals(Member.class)) {
          fieldVal.append(((Member) val).getId());
        } else if (type.equals(Data.class)) {
          fieldVal.append(((Data) val).getId());
        } else if (type.equals(Date.class)) {
          // Date values are expected as milliseconds in text form; text that is not a whole number
          // makes Long.parseLong throw NumberFormatException.
          long time = Long.parseLong(val.toString());          
          fieldVal.append(DateUtil.formatIso8601Date(new Date(time)));
        } else {
          logger.warn("Invalid object type for "+field+":" + type.getName());
          fieldVal.append(val.toString());
        }
      }

      if (it.hasNext()) {
        fieldVal.append(",");
      }

    }
    return fieldVal.toString();
  }

  /* (non-Javadoc)
   * @see com.daldator.jcms.stat.RawDataExportHandler#duplicateHeader(java.lang.String, java.lang.Class)
   */
  @Override
  public List<String> duplicateHeader(String field, Class<?> type) {
    return new LinkedList<String>();
  }

  private String[] namesArray = null;

  @Override
  public void init(OutputStream out) throws IOException {
    StringBuilder sb = new StringBuilder();
    sb.append("<stats>");
    // No XML declaration is written, so the export is read as UTF-8, the charset of exportLine.
    out.write(sb.toString().getBytes());

  }

  @Override
  public void exportFooter(OutputStream out, String[] headerNames) throws IOException {
    
  }

  @Override
  public void exportHeader(OutputStream out, String[] headerNames) throws IOException {    
    // Kept only for exportLine to use; nothing is written here.
    namesArray = headerNames;    
  }

  @Override
  public void exportLine(OutputStream out, String[] dataLine) throws IOException {
    StringBuilder sb = new StringBuilder();

    sb.append("<stat");
    
    if (!Util.isEmpty(dataLine)) {
      for (int i = 0; i < dataLine.length; i++) {
        String value = dataLine[i];        
        // Value i takes header name i, so a line longer than the header throws
        // ArrayIndexOutOfBoundsException. For example, names {date, url} with values {1, x} write
        // <stat date="1"  url="x"  />, and an empty line writes <stat />.
        String key = namesArray[i];            
        sb.append(" ").append(key).append("=\"").append(XmlUtil.normalize(value)).append("\" ");
      }
      
    }
    sb.append(" />\n");

    out.write(sb.toString().getBytes("UTF-8"));

  }

  /* (non-Javadoc)
   * @see com.daldator.jcms.stat.RawDataExportHandler#getConfigurationFragmentPath()
   */
  @Override
  public String getConfigurationFragmentPath() {
    return null;
  }

  /* (non-Javadoc)
   * @see com.daldator.jcms.stat.RawDataExportHandler#end(java.io.OutputStream)
   */
  @Override
  public void end(OutputStream out) throws IOException {
    StringBuilder sb = new StringBuilder();
    sb.append("</stats>");
    out.write(sb.toString().getBytes());       
  }

  /* (non-Javadoc)
   * @see com.daldator.jcms.stat.RawDataExportHandler#getFileExtension()
   */
  @Override
  public String getFileExtension() {    
    return ".xml";
  }

	@Override
	public String getContentType() {
	  return "application/xml";
	}
  
}
