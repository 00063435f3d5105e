package com.daldator.jcms.media;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;

import java.util.Map;

/**
 * DataController for {@link MediaProgression}
 */
public class MediaProgressionDataController extends BasicDataController {

  /**
   * Delete linked media progressions on file document deletion
   */
  @Override
  public void beforeWrite(Data data, int opType, Member member, Map ctxt) {
    // Process only delete operations
    if (opType != OP_DELETE) {
      return;
    }
    // Process only file documents
    if (!(data instanceof FileDocument)) {
      return;
    }

    // The opType check above passes only value 2, treated as delete. Other operations and
    // non-FileDocument data are ignored.
    FileDocument fileDocument = (FileDocument) data;
    // Removes every member's progression for this document in one bulk query rather than through
    // each record's performDelete.
    MediaProgressionManager.getInstance()
                           .deleteAllMediaProgression(fileDocument);
  }

}
