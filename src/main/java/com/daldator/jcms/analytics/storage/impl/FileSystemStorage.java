package com.daldator.jcms.analytics.storage.impl;

import com.daldator.jcms.Channel;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.analytics.StatisticContext;
import com.daldator.jcms.analytics.storage.AbstractEventDataProvider;
import com.daldator.jcms.analytics.storage.AbstractStorageHandler;
import com.daldator.jcms.analytics.storage.StorageException;
import com.daldator.util.JProperties;
import com.daldator.util.ReadWriteAccessController;
import com.daldator.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerator;

/**
 * Base implementation for Event Storage. This Storage use a file structure to store event. The
 * file name contains date in order to separate files by day.
 * The file is a JsonArray of Event 
 */
public class FileSystemStorage extends AbstractStorageHandler {
  private static Logger logger = Logger.getLogger( FileSystemStorage.class );

  private static final String FILE_PREFIX = "analytics_";
  private static final String FILE_SUFFIX = ".json";
  /**
   * Group 1 captures the yyyy_MM_dd part of a file name. It must stay consistent with
   * FILE_PATTERN, or written files are not found by getOlderAnalyticsDataDate.
   */
  private static final String FILE_REGEX = FILE_PREFIX + "(\\d\\d\\d\\d_\\d\\d_\\d\\d)" + FILE_SUFFIX;

  /** File generation format (used by date formatter when generating filename for a new file) */
  private static final String FILE_DATE_FORMAT_STRING = "yyyy_MM_dd";

  /**
   * File generation pattern (used by date formatter when generating filename for a new file) ( this is
   * FILE_PREFIX,FILE_DATE_FORMAT_STRING,FILE_SUFFIX)
   */
  private static final String FILE_PATTERN = '\'' + FILE_PREFIX + '\'' + FILE_DATE_FORMAT_STRING + '\''
                                             + FILE_SUFFIX + '\'';

  /**
   * Pattern used to identify the date of the analytics file 
   */
  private static final Pattern FILE_REGEX_PATTERN = Pattern.compile(FILE_REGEX);
    
  /** Root directory, base of the hierarchy */
  private File eventDirectory = null;

  // Lock variables
  private final ReadWriteAccessController rwac = new ReadWriteAccessController();

  // Write cache variable
  private int             currDay      = -1;
  private BufferedWriter  currWriter;
  /**
   * True while the open file holds no event, so no leading comma is written.
   */
  private boolean isFirstEvent = true;
  private boolean isAnalysisProvider = true;

  //
  // AbstractStorageHandler Impl
  //

  public FileSystemStorage() {
    super();
  }

  @Override
  public void init(String prefix, JProperties properties) {
    // If any key starts with prefix, only the sub-properties under it are read; otherwise the
    // properties are used as given.
    JProperties effProp = properties;
    if ( Util.notEmpty( properties ) ) {
      boolean hasPrefix = false;
      Set<String> keySet = (Set<String>) (Set) properties.keySet();
      for (String key : keySet) {
        if ( key.startsWith( prefix ) ) {
          hasPrefix = true;
          break;
        }
      }

      if ( hasPrefix ) {
        effProp = (JProperties) properties.getSubProperties(prefix).get("");
      }
    }

    // Absolute path
    String directory = effProp.get("directory");
    if ( Util.isEmpty( directory ) ) {
      throw new IllegalStateException("directory doesn't contains a valid directory");
    }

    

    // Defaults to true when the property is missing.
    this.isAnalysisProvider = Util.toBoolean( effProp.get("isAnalysisProvider"), true );

    Channel channel = Channel.getChannel();
    if ( channel != null ) {
      // $DATA_DIR in the path becomes the channel data path. quoteReplacement keeps any '$' or '\'
      // in that path literal.
      directory = directory.replaceAll( "\\$DATA_DIR", Matcher.quoteReplacement( channel.getDataPath( "" ) ) );
    }

    this.eventDirectory = new File(directory);
    this.eventDirectory.mkdirs();
  }

  @Override
  public void writeEvent( EventData event ) throws StorageException {
    if (!isEnabled()) {
      return;
    }

    // The write lock serialises appends and the day switch in checkEventFile, which replaces
    // currWriter.
    rwac.getWriteAccess();
    try {
      // Opens or switches the day file first. It also sets isFirstEvent from that file's content.
      checkEventFile(this.eventDirectory, event.getDate() );

      // Write file
      StringWriter writer = new StringWriter();

      // Events are separated by commas only. The file has no brackets; the reader adds them.
      if (!isFirstEvent) {
        // comma separate
        writer.append(",");
      }
      JsonGenerator generator = null;
      generator = AnalyticsManager.getInstance().getObjectMapper().getJsonFactory().createJsonGenerator( writer );
      generator.disable( JsonGenerator.Feature.AUTO_CLOSE_JSON_CONTENT );
      generator.writeObject( event );

      // New line separate
      writer.append( '\n' );

      // The comma, event and newline are built in a buffer first, so the file gets them in one
      // append.
      currWriter.append( writer.getBuffer().toString() );
      // Flushed after every event, so a reader sees complete entries.
      currWriter.flush();

      // Set only after a successful append. On failure it keeps its previous value.
      isFirstEvent = false;
    }
    catch (Exception e) {
      logger.warn("An exception occured while writing access in stat file: ", e);
      // Any failure, including serialisation, is rethrown wrapped as StorageException.
      throw new StorageException( e );
    }
    finally {
      rwac.releaseWriteAccess();
    }
  }

  @Override
  public boolean isAnalysisProvider() {
    return isAnalysisProvider;
  }

  

  @Override
  public AbstractEventDataProvider getEventDataProvider( final StatisticContext context ) throws StorageException {
    // Reads the file for the analysed date. A missing file gives an empty provider, not an
    // exception.
    return new FileSystemEventDataProvider( getEventFile( this.eventDirectory, context.getAnalyzedDate() ), context.getAnalyzedDate() ); 
  }

  public File getEventDirectory() {
    return this.eventDirectory;
  }

  private void checkEventFile( File directory, long timeInMillis ) throws IOException {
    final Calendar calendar = Calendar.getInstance( Locale.getDefault() );
    calendar.setTimeInMillis( timeInMillis );

    int dateOfYear = calendar.get(Calendar.DAY_OF_YEAR);
    // currDay holds the day of year of the open writer; it is -1 before the first write.
    if ( dateOfYear == currDay ) {
      // Still the same day
      return;
    }

    // New day, flush and close old file
    if ( currWriter != null ) {
      currWriter.flush();
      currWriter.close();
    }

    // If the event file exists, check whether it is empty to know if a comma separator is needed
    File  eventFile = getEventFile( directory , calendar.getTime() );
    // A non-empty existing file already holds events, so the next one needs a leading comma.
    // Reading one byte is enough to tell.
    if ( eventFile.exists() ) {
      FileInputStream fileInputStream = null;
      try {
        fileInputStream = new FileInputStream( eventFile );
        int firstChar = fileInputStream.read();
        isFirstEvent = firstChar == -1;
      }
      finally {
        if ( fileInputStream != null ) {
          fileInputStream.close();
        }
      }
    }
    else {
      isFirstEvent = true;
    }

    // Opened in append mode so later writes continue the existing file, encoded as UTF-8.
    currWriter = new BufferedWriter( new OutputStreamWriter(new FileOutputStream( eventFile,true ), "UTF-8" ) );

    // Store current day / file in order to optimize next write
    currDay = dateOfYear;
  }

  private File getEventFile( File directory, Date date) {
    // The quoted prefix and suffix are literal text, so the name is analytics_ plus yyyy_MM_dd
    // plus .json. A new formatter is made per call because SimpleDateFormat is not thread-safe.
    final SimpleDateFormat sdf = new SimpleDateFormat( FILE_PATTERN );
    directory.mkdirs( );
    File eventFile = new File( directory, sdf.format(date) );

    return eventFile;
  }

  /**
   *  Return older analytics data date as instant.
   *  It parses list of analytics file 
   */
  @Override
  public Instant getOlderAnalyticsDataDate() {
    File eventDirectory = this.eventDirectory;
    if ( !eventDirectory.exists()) {
      // Long.MAX_VALUE is returned whenever no file date is found.
      return Instant.ofEpochMilli(Long.MAX_VALUE);
    }
    String names[] = eventDirectory.list();
    if ( Util.isEmpty(names)) {
      return Instant.ofEpochMilli(Long.MAX_VALUE);
    }
    long resultDateLong = Long.MAX_VALUE;
    Date currDate;
    DateFormat f = new SimpleDateFormat(FILE_DATE_FORMAT_STRING);
    for (String name : names) {
      Matcher matcher = FILE_REGEX_PATTERN.matcher(name);
      // Names that do not match are ignored. Unparsable dates are logged at debug and skipped.
      if (matcher.matches()) {
        String dateAsString = matcher.group(1);
        try {
          // Parsed as midnight in the default time zone; the smallest value across all files is
          // kept.
          currDate = f.parse( dateAsString);
          if (currDate.getTime() < resultDateLong) {
            resultDateLong = currDate.getTime();
          }
        }
        catch (ParseException e) {
          if (logger.isDebugEnabled()) {
            logger.debug("Cannot convert date from analytics filename", e );
          }
        }
      }
    }
    return Instant.ofEpochMilli(resultDateLong);
  }

}
