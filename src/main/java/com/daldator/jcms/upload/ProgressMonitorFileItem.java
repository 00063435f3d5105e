/*
 * A Commons FileUpload disk item that, for file parts, asks RightPolicyManager whether the upload
 * is allowed and reports bytes written to a ProgressObserver. A rejected file part stores the
 * context messages as an error on the shared ProgressMonitorStatus and is given a NullOutputStream
 * in place of the disk stream. Accepted file parts write through BytesCountingOutputStream, which
 * forwards every write and throttles observer calls. Form fields use the plain stream.
 */
package com.daldator.jcms.upload;

import com.daldator.io.NullOutputStream;
import com.daldator.jcms.Channel;
import com.daldator.jcms.RightPolicyManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.disk.DiskFileItem;

public class ProgressMonitorFileItem extends DiskFileItem {

  public static final String REVISION = "$Revision: 92684 $";

  /**
   * Minimum number of bytes written between two observer updates.
   */
  private int byteStamp = 20 * 1000;
  /**
   * Starts at 1, so the count runs one ahead of the bytes written, matching the progress of 1 set
   * in setObserver.
   */
  private long bytesRead = 1;
  private boolean isFormField = true;
  private boolean isRejected = false;
  
  private ProgressObserver observer = null;

  /**
   * Constructor
   */
  public ProgressMonitorFileItem(String fieldName, String contentType, boolean isFormField,
                                 String fileName, int sizeThreshold, File repository, ProgressMonitorStatus pms) {
    super(fieldName, contentType, isFormField, fileName, sizeThreshold, repository);
    this.isFormField = isFormField;
    if (!isFormField) {
      // The check runs when the item is created, before any content is streamed.
      isRejected = !RightPolicyManager.getInstance().checkBeforeUpload(fieldName, contentType, fileName);
      if (isRejected) {
        Channel channel = Channel.getChannel();
        HttpServletRequest request = channel.getCurrentServletRequest();
        String msg = null;
        if (request != null) {
          List<JcmsMessage> l = JcmsContext.getMsgList(request);
          if (Util.notEmpty(l)) {
            for (Iterator<JcmsMessage> iter = l.iterator(); iter.hasNext();) {
              JcmsMessage m = iter.next();
              // Each message is followed by a newline; with no request or no messages msg stays
              // null, and the status then shows its default error text.
              msg = (msg == null ? "" : msg) + m.getMessage() + "\n";
            }
          }
        }
        pms.setError(msg);
      }
    }
  }
  

  public void setObserver(ProgressObserver observer) {
    this.observer = observer;
    if (this.observer != null) {
      // Reporting 1 at once starts the timers and makes this observer the current one.
      this.observer.setProgress(1);
    }
  }
  
  // ------------------------------------------------------------------------
  // Upload from stream with progress
  // ------------------------------------------------------------------------
  
  @Override
  public OutputStream getOutputStream() throws IOException {
    OutputStream base = super.getOutputStream();
    if (isRejected) {
      return new NullOutputStream();
    } else if (!isFormField) {
      return new BytesCountingOutputStream(base);
    } else {
      return base;
    }
  }
  
  
  private class BytesCountingOutputStream extends OutputStream {
    private long bytesReadPrevious;
    private OutputStream base;
    
    public BytesCountingOutputStream(OutputStream base) {
      this.base = base;
    }
    @Override
    public void close() throws IOException {
      // Forces a last report so the observer receives the final count even when fewer than
      // byteStamp bytes followed the previous report.
      fireProgressEvent(0, true);
      base.close();
    }
    @Override
    public boolean equals(Object obj) {
      return base.equals(obj);
    }
    @Override
    public void flush() throws IOException {
      base.flush();
    }
    @Override
    public int hashCode() {
      return base.hashCode();
    }
    @Override
    public String toString() {
      return base.toString();
    }

    
    public void write(byte[] b, int off, int len) throws IOException {
      // Writing first means a failing write is never counted.
      base.write(b, off, len);
      fireProgressEvent(len);
    }
    public void write(byte[] b) throws IOException {
      base.write(b);
      fireProgressEvent(b.length);
    }
    public void write(int b) throws IOException {
      base.write(b);
      fireProgressEvent(1);
    }
    
    private void fireProgressEvent(int len) {
      fireProgressEvent(len, false);
    }
    
    private void fireProgressEvent(int len, boolean force) {
      bytesRead += len;
      
      // The count still grows when no observer is set.
      if (observer == null) {
        return;
      }
      
      // If we are exactly at the end, we always call the observer, if needed.
      if (force || bytesRead - bytesReadPrevious > byteStamp) {
        observer.setProgress(bytesRead);
        bytesReadPrevious = bytesRead;
      }
    }
  }
}
