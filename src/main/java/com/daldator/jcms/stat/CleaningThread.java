package com.daldator.jcms.stat;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.util.Util;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Deletes raw export files and member export entries older than retentionPeriod seconds.
 */
public class CleaningThread extends Thread {

  private static Logger logger = Logger.getLogger(CleaningThread.class);

  public static final String REVISION = "$Revision: 72474 $";

  private int retentionPeriod = 0;

  public CleaningThread(int retentionPeriod) {
    // Daemon, so a running clean never holds up JVM shutdown.
    this.setDaemon(true);
    this.retentionPeriod = retentionPeriod;
  }

  @Override
  public void run() {

    Channel channel = Channel.getChannel();

    if (logger.isDebugEnabled()) {
      logger.debug("Cleaning rawExport ressources thread start");
    }

    // doClean adds the names of files belonging to exports still working. The directory sweep must
    // run after every member is processed so those files survive.
    List<String> filesToKeep = new LinkedList<String>();
    // On va nettoyer toutes les ressources de la map des exports
    Set<Member> members = channel.getDataSet(Member.class);
    for (Member member : members) {
      doClean(member, retentionPeriod, filesToKeep);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Cleaning other ressources (not linked to member)");
    }

    // This second pass removes expired files that no member entry references.
    cleanDirectory(new File(channel.getJcmsWorkPath(StatExporter.RAW_EXPORT_DIR)), retentionPeriod, filesToKeep);

    if (logger.isDebugEnabled()) {
      logger.debug("Cleaning rawExport ressources thread end");
    }

  }

  private void cleanDirectory(File parentDirectory, int retentionPeriod, List<String> filesToKeep) {
    // list() returns null when the path is not a directory or cannot be read.
    String[] children = parentDirectory.list();
    // If the parent directory cannot be listed
    if (children == null) {
      return;
    }
    for (String child : children) {
      // If the file should be kept
      if (filesToKeep.contains(child)) {
        continue;
      }
      // On extrais la date du fichier
      Calendar date = extractCalendarFromFilename(child);
      // Si le fichier doit être effacé
      if (shouldBeCleaned(retentionPeriod, date)) {
        // Native delete :
        File file = new File(parentDirectory, child);
        // The timestamp comes from the name. A name without "_" or with a non-numeric
        // timestamp part is kept.
        if (!file.delete()) {
          logger.warn("Cannot delete exported file" + file.getAbsolutePath());
        } else {
          logger.debug("Exported file '" + file.getAbsolutePath() + "' has been deleted");
        }
      }
    }

  }

  /**
   * Expired entries are removed from the member's map in place through the iterator. An entry is
   * removed even when deleting its file failed.
   */
  private void doClean(Member member, int retentionPeriod, List<String> filesToKeep) {
    // Get export backed by the members
    @SuppressWarnings("unchecked")
    HashMap<String, ExportParameters> paramsMap = (HashMap<String, ExportParameters>) member.getExtraInfo("rawExportParamsMap");

    if (paramsMap != null) {
      synchronized (paramsMap) {
      Iterator<Map.Entry<String, ExportParameters>> it = paramsMap.entrySet().iterator();

      while (it.hasNext()) {

        Map.Entry<String, ExportParameters> entry = it.next();

        // we check if it is currently under process
        StatExporter statExporter = entry.getValue().getLinkedExporter();
        // A running export is never cleaned, whatever its age, so its file is not deleted while
        // being written.
        if (statExporter != null && statExporter.isWorking) {
          // Do not clean resources for this exporter
          if (entry.getValue().getExportedFile() != null) {
            filesToKeep.add(entry.getValue().getExportedFile().getName());
          }
          continue;
        }

        //Extract date of throttle
        Calendar throttleDate = extractCalendarFromToken(entry.getKey());
        // If throttle should be removed
        if (shouldBeCleaned(retentionPeriod, throttleDate)) {
          //do clean
          cleanResources(entry);
          //Remove the entry on the map
          it.remove();
        }
      }
      }
    }
  }

  /**
   * Use retention period to find if the calendar exceed the lifetime. A
   * calendar is expired if the threshold date is after the calendar
   * date/timestamp
   */
  private boolean shouldBeCleaned(int retentionPeriod, Calendar calendar) {
    // If calendar date is empty return false
    if (calendar == null) {
      // An unreadable date means the item is never cleaned.
      return false;
    }
    // Create a current date calendar
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(System.currentTimeMillis());
    // Subtract the retention period
    now.add(Calendar.SECOND, -retentionPeriod);
    // Example: with retention 3600, anything stamped more than one hour ago is expired. A stamp
    // exactly at the threshold is kept because after() is strict.
    return now.after(calendar);
  }

  private void cleanResources(Map.Entry<String, ExportParameters> paramEntry) {
    ExportParameters params = paramEntry.getValue();

    // If parameters are not null
    if (params != null) {
      // If exported file is not null
      File exportedFile = params.getExportedFile();
      if (exportedFile != null) {
        // Native delete
        if (!exportedFile.delete()) {
          logger.warn("Cannot delete exported file" + exportedFile.getAbsolutePath());
        } else {
          logger.debug("Exported file '" + exportedFile.getAbsolutePath() + "' has been deleted");
        }
      }
    }
  }

  /**
   * Extract date information from token and return it in a {@link Calendar}
   * instance.
   */
  private Calendar extractCalendarFromToken(String token) {
    // The second "_" part of the key is read as milliseconds, for example "id_5000" gives 5000 ms
    // after the epoch.
    if (Util.isEmpty(token) || !token.contains("_")) {
      logger.warn("Invalid token element : " + token);
      return null;
    }
    // Cut the token
    String[] split = token.split("_");
    // If date value exists
    if (split.length < 2) {
      logger.warn("Invalid token element : " + token);
      return null;
    }
    // Create a calendar with date value
    Calendar date = Calendar.getInstance();
    date.setTimeInMillis(Long.parseLong(split[1]));
    return date;
  }

  /**
   * Extract date information from a file name and return it in a {@link Calendar}
   * instance.
   */
  private Calendar extractCalendarFromFilename(String filename) {
    if (Util.isEmpty(filename) || !filename.contains("_")) {
      logger.warn("Invalid file name : " + filename);
      return null;
    }
    // Cut the file name
    String[] split = filename.split("_");
    // If date value exists
    if (split.length < 2) {
      logger.warn("Invalid file name : " + filename);
      return null;
    }
    // Create a calendar with date value
    Calendar date = Calendar.getInstance();
    // The second-to-last "_" part is read, for example "rawExport_1000_x.csv" gives 1000. A file
    // name with a single "_" therefore reads its first part.
    try {
      date.setTimeInMillis(Long.parseLong(split[split.length - 2]));
    } catch (NumberFormatException e) {
      logger.warn("Invalid file name : " + filename);
      return null;
    }
    return date;
  }
}
