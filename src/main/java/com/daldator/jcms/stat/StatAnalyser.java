package com.daldator.jcms.stat;

import com.daldator.io.MonitoredInputStream;
import com.daldator.jcms.Member;
import com.daldator.jcms.portlet.PortalElement;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The StatAnalyser is a thread which generate the data from the Stat File(s).
 * <em>handler</em> contains all informations about the analyse
 */
public class StatAnalyser extends Thread {
  
  /** The Constant REVISION. */
  public static final String REVISION = "$Revision: 72474 $";
  
  /** The logger. */
  private static final Logger logger = Logger.getLogger(StatAnalyser.class);
  
  /** The old date. */
  protected long oldDate = 0;
  
  /** The now date. */
  protected long nowDate = 0;
  
  /** The handler. */
  protected StatHandler handler = null;
  
  /** The render. */
  protected boolean render = false;
  
  /** The report. */
  protected StatReport report = null;
  
  /** The logged member. */
  protected Member loggedMember = null;
  
  /** The monitor stream. */
  protected MonitoredInputStream monitorStream = null;
  
  /** The is working. */
  protected boolean isWorking = true;
  
  /**
   * Instantiates a new stat analyser.
   * 
   * @param oldDate
   *          the old date
   * @param nowDate
   *          the now date
   * @param report
   *          the report
   * @param loggedMember
   *          the logged member
   * @param render
   *          the render
   */
  public StatAnalyser(long oldDate, long nowDate, StatReport report, Member loggedMember, boolean render) {
    super();
    
    this.oldDate = oldDate;
    this.nowDate = nowDate;
    
    this.report = report;
    this.render = render;
    this.loggedMember = loggedMember;
    
    this.monitorStream = null;
    
    // Runs at minimum priority so the analysis competes less with other threads.
    setPriority(MIN_PRIORITY);
  }
  
  /**
   * Gets the stat handler.
   * 
   * @return the stat handler
   */
  public StatHandler getStatHandler() {
    return handler;
  }
  
  /**
   * Gets the monitored stream.
   * 
   * @return the monitored stream
   */
  public MonitoredInputStream getMonitoredStream() {
    return monitorStream;
  }
  
  /**
   * Checks if is working.
   * 
   * @return true, if is working
   */
  public boolean isWorking() {
    return isWorking;
  }
  
  /**
   * Gets the status of the monitored stat stream.
   * 
   * @return the status, or -2 when no stream is monitored
   */
  public int getStatus() {
    if (monitorStream == null) {
      // -2 is returned only before getStatStream has assigned the stream. After the stream is
      // closed, it is still reported.
      return -2;
    }
    return (int) monitorStream.getStatus(false, true);
  }
  
  /**
   * Gets the spent time.
   * 
   * @param instantTime
   *          the instant time
   * @return the spent time
   */
  public long getSpentTime(boolean instantTime) {
    if (monitorStream == null) {
      return 0;
    }
    return monitorStream.getSpentTime(instantTime);
  }
  
  /*
   * (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    try {
      // The stat lock is taken before any work and released in the finally block on every exit,
      // including the early return when no handler is built. isWorking is cleared in that finally
      // block too.
      isWorking = true;
      
      long start = System.currentTimeMillis();
      
      StatManager.lockAnalyse(true, report, this);
      
      handler = StatManager.buildStatHandler(oldDate, nowDate, (PortalElement) report);
      if (handler == null) {
        logger.warn("Cannot build StatHandler");
        return;
      }
      
      SAXParserFactory parserFactory = SAXParserFactory.newInstance();
      parserFactory.setNamespaceAware(false);
      SAXParser parser = parserFactory.newSAXParser();
      
      try {
        // The stream is stored in the field before parsing, so getStatus and getSpentTime can
        // report progress while parse runs.
        monitorStream = StatManager.getStatStream(oldDate, nowDate);
        parser.parse(new InputSource(monitorStream), handler);
      } finally {
        // Null here means getStatStream threw before assignment; otherwise the stream is closed
        // even when parsing fails.
        if (monitorStream != null) {
          monitorStream.close();
        }
      }
      
      // The measured time includes waiting for the lock and building the handler. A start of 1000
      // and an end of 4500 give 3500 ms.
      long analyseTime = System.currentTimeMillis() - start;
      handler.setAnalyseTime(analyseTime);
      logger.debug("Analyse Duration: " + analyseTime);
      
      // Without rendering, the filled handler remains available through getStatHandler.
      if (render) {
        StatManager.render(handler, report, loggedMember);
      }
    } catch (ParserConfigurationException e) {
      logger.warn("Stop StatReport Analyse", e);
    } catch (SAXException e) {
      logger.warn("Stop StatReport Analyse", e);
    } catch (IOException e) {
      logger.warn("Stop StatReport Analyse", e);
    } catch (Exception e) {
      // Every exception is logged as a warning, so run never propagates one.
      logger.warn("Stop StatReport Analyse", e);
    } finally {
      StatManager.lockAnalyse(false, report, this);
      this.isWorking = false;
    }
  }
}
