/*
 * Base class for raw-data export formats. It holds the destination stream, an optional zip
 * wrapper, the handler key, the user language and the file name base, and it declares the
 * lifecycle that subclasses implement. In the CSV subclass, init creates the writer that the
 * header and line methods use, and end discards it. convertField and duplicateHeader turn
 * multi-valued fields into cell text and extra header columns.
 */
package com.daldator.jcms.stat;

import com.daldator.jcms.context.JcmsContext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipOutputStream;

public abstract class RawDataExportHandler implements Cloneable {
  
  public static final String REVISION = "$Revision: 36556 $";
  
  protected OutputStream out = null;
  protected OutputStream realOutput = null;
  protected boolean useCompressStream = false;
  protected String key = null;
  protected String userLang = null;
  /**
   * Default base name for export files; setFilenameBase replaces it.
   */
  protected String filenameBase = "rawExport";

  public String getUserLang() {
    return userLang;
  }

  public void setUserLang(String userLang) {
    this.userLang = userLang;
  }

  /**
   * Wraps out lazily and caches the result. With useCompressStream set, the first call creates a
   * ZipOutputStream over out, and later calls return that same wrapper. Changing useCompressStream
   * after the first call has no effect until setOut clears the cache.
   */
  public OutputStream getOut() {
    if (realOutput == null) {
      if (useCompressStream) {
        realOutput = new ZipOutputStream(out);
      } else {
        realOutput = out;
      }
    }
    return realOutput;
  }
  
  /**
   * Clearing realOutput makes the next getOut wrap the new stream instead of returning the old
   * one.
   */
  public void setOut(OutputStream out) {
    this.out = out;
    realOutput = null;
  }

  public boolean isUseCompressStream() {
    return useCompressStream;
  }

  public void setUseCompressStream(boolean useCompressStream) {
    this.useCompressStream = useCompressStream;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getFilenameBase() {
    return filenameBase;
  }

  public void setFilenameBase(String filenameBase) {
    this.filenameBase = filenameBase;
  }
  
  /**
   * Object.clone copies fields shallowly, so the copy shares the out and realOutput streams with
   * the original.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public abstract String getFileExtension();
  public abstract String getContentType();
  
  public void setParameters(JcmsContext ctx) {}
  
  public boolean validateParameters(JcmsContext ctx) {
    return true;
  }

  public abstract String getConfigurationFragmentPath();
  public abstract void exportLine(OutputStream out, String[] values) throws IOException;
  public abstract void exportHeader(OutputStream out, String[] values) throws IOException;
  public abstract void exportFooter(OutputStream out, String[] values) throws IOException;
  public abstract void init(OutputStream out) throws IOException;
  public abstract void end(OutputStream out) throws IOException;
  
  public abstract String convertField(String fieldName, Class<?> fieldType, Set<?> objects, String objectProperties, String dataName);
  public abstract List<String> duplicateHeader(String fieldName, Class<?> fieldType);

}
