/*
 * Base for loaders that rebuild DBData objects from JCMS 5 records given as string arrays. A
 * subclass implements buildDBData and can call processData or processPublication to copy the
 * common fields, read by the fixed indices below. performAfterLoad is an empty hook a subclass may
 * override to run after the load. Empty or unparsable dates become null instead of stopping the
 * load.
 */
package com.daldator.jcms.db;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Publication;
import com.daldator.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public abstract class AbstractJcms5DataLoader {

  public static final String REVISION = "$Revision: 24727 $";
  private final static Logger logger = Logger.getLogger(AbstractJcms5DataLoader.class);
  protected Channel channel = Channel.getChannel();
  private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * Positions of the common fields in each record. processData reads indices up to 4, so its array
   * needs at least 5 entries. processPublication reads up to 7, so it needs at least 8, or an
   * ArrayIndexOutOfBoundsException follows.
   */
  protected static final int DATA_TYPE = 0;
  protected static final int DATA_ID = 1;
  protected static final int DATA_CDATE = 2;
  protected static final int DATA_MDATE = 3;
  protected static final int DATA_AUTHOR_ID = 4;
  protected static final int PUBLICATION_PSTATUS = 5;
  protected static final int PUBLICATION_WS_ID = 6;
  protected static final int PUBLICATION_TITLE = 7;

  /**
   * Build {@link DBData} from jcms 5 {@link Data} fields.
   */
  public abstract DBData buildDBData(String[] fields);

  /**
   * Called after the load process.
   */
  public void performAfterLoad() {
    // Empty Method
  }

  protected void processData(Data data, String[] fields) {
    data.setCdate(decodeDate(fields[DATA_CDATE]));
    data.setMdate(decodeDate(fields[DATA_MDATE]));
    data.setAuthorId(fields[DATA_AUTHOR_ID]);
  }

  protected void processPublication(Publication pub, String[] fields) {
    processData(pub, fields);
    // The publication status is read with 0 given as the default.
    pub.setPstatus(Util.toInt(fields[PUBLICATION_PSTATUS], 0));
    pub.setWorkspaceId(fields[PUBLICATION_WS_ID]);
    pub.setTitle(decodeTitle(fields[PUBLICATION_TITLE]));
  }

  /**
   * Parses with the pattern yyyy-MM-dd HH:mm:ss. On an empty string it returns null. On a parse
   * failure it logs a warning and returns null, so the record still loads with that date unset.
   */
  protected Date decodeDate(String date) {
    if (Util.isEmpty(date)) {
      return null;
    }
    try {
      return sdf.parse(date);
    } catch (ParseException e) {
      logger.warn("An exception occured while decoding date '" + date + "'", e);
      return null;
    }
  }

  /**
   * Titles are passed through Util.truncate with a limit of 255.
   */
  protected String decodeTitle(String title) {
    return Util.truncate(title, 255, "");
  }

}
