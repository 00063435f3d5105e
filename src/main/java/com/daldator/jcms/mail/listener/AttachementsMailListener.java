/*
 * Replaces temporary mail parts with file documents the mail's author has already published. Each
 * part whose file exists on disk is indexed by filename, and FileDocumentSelector keeps only the
 * author's documents whose original filename maps to a part and whose stored file has the same
 * byte length. Every match is removed from the temporary parts and added as an attachment instead,
 * and the processed flag passes through unchanged.
 */
package com.daldator.jcms.mail.listener;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.mail.AbstractMailListener;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Attach documents to {@link com.daldator.jcms.mail.MailMessage} based on their original filename and file size.
 */
public class AttachementsMailListener extends AbstractMailListener {

  /**
   * Default constructor.
   */
  public AttachementsMailListener() {
    super();
  }
  
  /** Revision identifier */
  public static final String REVISION = "$Revision: 107554 $";
  private static final Logger logger = Logger.getLogger(AttachementsMailListener.class);

  @Override
  public boolean fetchMessage(MailMessage mail, boolean processed, Map <String, Object> params) {
    Collection <MailMessage.Part> parts = mail.getTemporaryMultiparts();
    if (Util.isEmpty(parts)) {
      return processed;
    }
    Map<String, MailMessage.Part> tmpParts = new HashMap<String, MailMessage.Part>();
    for (MailMessage.Part part : parts) { 
      if (part.file == null || !part.file.exists()) {
        continue;
      }
      // Keyed by filename, so when two parts share a name the later one replaces the earlier, and
      // only that one can be matched.
      tmpParts.put(part.filename, part);
    }
    DataSelector filter = new FileDocumentSelector(tmpParts);    
    // The selector is applied to this copy, and the loop below treats whatever remains in it as a
    // match.
    Set <FileDocument> docs = new HashSet <FileDocument>(Channel.getChannel().getPublicationSet(FileDocument.class, mail.getAuthor()));
    JcmsUtil.applyDataSelector(docs, filter);
    for (FileDocument fdoc : docs) {
      MailMessage.Part part = tmpParts.get(fdoc.getOriginalFilename());
      mail.getTemporaryMultiparts().remove(part);
      mail.addAttachements(fdoc);
      logger.debug("Replacing attachement: " + fdoc.getOriginalFilename() + " by " + fdoc.getId());
    }
    return processed;
  }

  public static class FileDocumentSelector implements DataSelector {
    
    protected Map <String, MailMessage.Part> partMap;

    public FileDocumentSelector(Map <String, MailMessage.Part> partMap) {
      super();
      this.partMap = partMap;
    }

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof FileDocument)) {
        return false;
      }
      FileDocument fdoc = (FileDocument) data;
      MailMessage.Part part = this.partMap.get(fdoc.getOriginalFilename());
      if (part == null) {
        return false;
      }
      if (fdoc.getFile() == null || !fdoc.getFile().exists()) {
        return false;
      }
      // Matching relies on length alone: a 2048-byte stored file matches any same-named part of
      // 2048 bytes, whatever its content.
      if (fdoc.getFile().length() == part.file.length()) {
        return true;
      }
      return false;
    }

  }



}
