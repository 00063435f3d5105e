/*
 * Reads EventData records back from one event file written by FileSystemStorage, which appends
 * comma-separated JSON objects with no enclosing brackets. The file is streamed between a "[" and
 * a "]" byte stream so that Jackson sees one JSON array. The combined stream is wrapped in a
 * MonitoredInputStream, which serves both iteration and progress reporting. When the file is
 * missing or not a regular file the stream stays null, iteration yields nothing and status and
 * length report 0.
 */
package com.daldator.jcms.analytics.storage.impl;

import com.daldator.io.MonitoredInputStream;
import com.daldator.io.MultiInputStream;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.analytics.storage.AbstractEventDataProvider;
import com.daldator.jcms.analytics.storage.StorageException;
import com.daldator.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Simple DataProvider implementation based on {@link FileSystemStorage} storage format. This utility get a file an
 * return all {@link EventData} from this file.
 */
public class FileSystemEventDataProvider extends AbstractEventDataProvider {

  private static Logger logger = Logger.getLogger( FileSystemEventDataProvider.class );

  /** Opening wrapper use for MultiInputStream to embed files as an array */
  private static final String OPEN_WRAPPER = "[";

  /** Closing wrapper use for MultiInputStream to embed files as an array */
  private static final String CLOSE_WRAPPER = "]";

  /**
   * Kept only to name the file in getConfiguration and in log messages; it is never null once the
   * constructor returns.
   */
  private File analyzeFile             = null;
  /**
   * Shared by iterator, getStatus, getMaxLength and close. Each call to iterator builds a new
   * parser on this same stream, so reading continues from wherever earlier reading stopped.
   */
  private MonitoredInputStream monitorInputStream = null;

  // Time elapsed for analytics progression
  long start = System.currentTimeMillis();

  /**
   * Creates a {@link FileSystemEventDataProvider} on analyzeFile
   * @param analyzeFile File to analyze
   * @param date date to determine file name (unused)
   * @throws StorageException
   */
  public FileSystemEventDataProvider( File analyzeFile, Date date ) throws StorageException {
    // A null file is rejected with StorageException. A missing file is not an error here; only a
    // FileNotFoundException from opening the file is wrapped.
    try {
      if ( analyzeFile == null ) {
        throw new StorageException( "Cannot create a FileSystemEventDataProvider on null file" );
      }

      this.analyzeFile = analyzeFile;
      monitorInputStream = getFileMonitoredStream( this.analyzeFile );
      start = System.currentTimeMillis();
    }
    catch ( FileNotFoundException e ) {
      throw new StorageException( "Cannot create FileSystemEventDataProvider " , e );
    }
  }

  @Override
  public Iterator<EventData> iterator() {
    // No stream was opened because the file was absent or not a regular file.
    if ( monitorInputStream == null ) {
      return Collections.emptyIterator();
    }

    try {
      // init() is chained onto construction so that parser setup can throw IOException, which is
      // caught below.
      return new Iterator<EventData>() {
        JsonParser parser = null;

        EventData nextData = null;

        public Iterator<EventData> init() throws JsonParseException, IOException {
          // The parser comes from the shared ObjectMapper's JsonFactory, so EventData binding uses
          // that mapper's configuration.
          parser = AnalyticsManager.getInstance().getObjectMapper().getJsonFactory().createJsonParser( monitorInputStream );

          // Skip the opening array token
          parser.nextToken();

          // Returning this lets the iterator be constructed and initialised in one expression.
          return this;
        }

        @Override
        public boolean hasNext() {
          // A record already read ahead by an earlier hasNext is still pending.
          if ( nextData != null ) {
            return true;
          }
          try {
            // Reads one event into nextData only when none is pending, so repeated calls
            // skip nothing.
            JsonToken next = parser.nextToken();

            // END_ARRAY is the closing "]" wrapper, and null means the input ran out.
            if ( next == null || next == JsonToken.END_ARRAY ) {
              return false;
            }

            // This binds the object that starts at the current token and keeps it as the pending
            // record for next().
            nextData = parser.readValueAs( EventData.class );
            return true;
          }
          catch ( IOException e ) {
            // A read or parse failure ends iteration quietly, logged only at debug level.
            logger.debug( "Cannot execute hasNext on iterator for " + getConfiguration(), e );
            return false;
          }
        }

        @Override
        public EventData next() {
          // The record read ahead is handed out and cleared, so the next hasNext reads a fresh
          // one.
          if ( nextData != null ) {
            EventData toReturn = nextData;
            nextData = null;
            return toReturn;
          }

          try {
            // Called without hasNext, next reads directly; at the end it returns null instead of
            // throwing.
            JsonToken next = parser.nextToken();
            if ( next == null || next == JsonToken.END_ARRAY ) {
              return null;
            }

            EventData readDataInfo = parser.readValueAs( EventData.class );
            // A JSON null element in the array is reported as NoSuchElementException.
            if ( readDataInfo == null ) {
              throw new NoSuchElementException();
            }
            return readDataInfo;
          }
          catch ( IOException e ) {
            logger.debug( "Cannot execute next on iterator for " + getConfiguration(), e );
            // A read failure here also yields null rather than an exception.
            return null;
          }
        }

        @Override
        public void remove() {
          throw new UnsupportedOperationException();
        }
      }.init();
    }
    catch ( IOException e ) {
      // Failure to create the parser or read the opening token gives an empty iterator, logged at
      // warn level.
      logger.warn( "Cannot create iterator for " + getConfiguration(), e );
      return Collections.emptyIterator();
    }
  }

  /**
   * @see MonitoredInputStream#getStatus(boolean, boolean)
   */
  @Override
  public long getStatus( boolean withSuspend, boolean withNotStarted ) {
    // Reports 0 when no stream was opened.
    return monitorInputStream == null ? 0 : monitorInputStream.getStatus( withSuspend, withNotStarted );
  }

  /**
   * @see MonitoredInputStream#getMaxLength()
   */
  @Override
  public long getMaxLength() {
    // The value reported here is the file length plus the two wrapper bytes, or 0 without a
    // stream.
    return monitorInputStream == null ? 0 : monitorInputStream.getMaxLength();
  }

  @Override
  public String getConfiguration() {
    return this.getClass().getSimpleName() + " for file " + analyzeFile.getAbsolutePath();
  }

  /**
   * @see MonitoredInputStream#close()
   */
  @Override
  public void close() throws StorageException {
    // An IOException on close is logged and swallowed, so this body never throws StorageException.
    if ( monitorInputStream != null ) {
      try {
        monitorInputStream.close();
      }
      catch ( IOException e ) {
        logger.warn( e );
      }
    }
  }

  /**
   * Return a {@link MonitoredInputStream} on the underlying {@link FileSystemStorage} file
   * @param eventFile File to use
   * @throws FileNotFoundException
   */
  private MonitoredInputStream getFileMonitoredStream(File eventFile) throws FileNotFoundException {
    // Null, missing and non-regular files all give a null stream, which the other methods treat as
    // no data.
    if (eventFile == null) {
      logger.warn("Invalid event file,  it should not be null at this point.");
      return null;
    }
    if (!eventFile.exists()) {
      logger.info("File '" + eventFile.getAbsolutePath() + "' doesn't exist.");
      return null;
    }
    if (!eventFile.isFile()) {
      logger.warn("File '" + eventFile.getAbsolutePath() + "' is not an event file.");
      return null;
    }

    // Both wrappers encode to one byte each in UTF-8.
    byte[] openWrapperBytes = Util.getBytesUtf8( OPEN_WRAPPER );
    InputStream openWrapper = new ByteArrayInputStream( openWrapperBytes );

    byte[] closeWrapperBytes = Util.getBytesUtf8( CLOSE_WRAPPER );
    InputStream closeWrapper = new ByteArrayInputStream( closeWrapperBytes );

    // This open can throw FileNotFoundException, for example when the file cannot be opened for
    // reading, and the constructor turns that into a StorageException.
    InputStream inputStream = new FileInputStream( eventFile );
    inputStream = new BufferedInputStream( inputStream, 4096);

    // The order of the three streams matters: "[", then the file content, then "]".
    MultiInputStream multiInputStream = new MultiInputStream( new InputStream[] { openWrapper, inputStream, closeWrapper } );

    // For a 1000-byte file, this gives 1 + 1 + 1000 = 1002 as the maximum used for progress.
    long totalLength = openWrapperBytes.length + closeWrapperBytes.length + eventFile.length();

    return new MonitoredInputStream(multiInputStream, 1048576, totalLength );
  }
}
