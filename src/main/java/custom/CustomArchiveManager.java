package custom;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.util.Util;

import java.io.File;
import java.util.Map;

/**
 * The site's archiving hooks, called by Publication, ArchiveManager and LuceneArchiveEngine. By
 * default every publication and every file can be archived, nothing is done around the archiving,
 * and the archive index takes the publication's search text.
 */
public class CustomArchiveManager {

  /**
   * Tells whether the publication may be archived.
   *
   * @param pub the publication to archive
   * @param caller the member asking, may be null
   * @param context the controller context; "archive.skip-authorization-chek" is set when the
   *          archiving itself is running
   * @return OK, or a failed status whose property tells why
   */
  public static ControllerStatus canBeArchived(Publication pub, Member caller, Map context) {
    return ControllerStatus.OK;
  }

  /**
   * Tells whether a file that the publication refers to is copied into the archive.
   */
  public static boolean canFileBeArchived(File file, Publication pub) {
    return true;
  }

  /**
   * Returns the text indexed for the publication in the archive index.
   */
  public static String getPublicationSearchText(Publication pub) {
    return Util.join(pub.getSearchStrings(), " ");
  }

  /**
   * Called before the publication is written to the archive.
   */
  public static void performBeforeArchiving(Publication pub) {
    // Nothing by default
  }

  /**
   * Called once the publication is archived, before it is deleted.
   */
  public static void performBeforeDeletion(Publication pub) {
    // Nothing by default
  }
}
