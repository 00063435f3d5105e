package com.daldator.jcms.stat;

import com.daldator.io.MonitoredInputStream;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.workspace.Workspace;

import java.util.Collections;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * The StatExporter is a thread which writes the raw stat entries of a period, optionally restricted
 * to a workspace, with a {@link RawDataExportHandler} (CSV, XML...). The output stream of the
 * handler is set by the caller, in the {@link #RAW_EXPORT_DIR} work directory. When asked, the
 * member who requested the export gets a mail once it is done.
 *
 * @see com.daldator.jcms.handler.ExportRawStatDataHandler
 */
public class StatExporter extends Thread {

  private static final Logger logger = Logger.getLogger(StatExporter.class);

  /**
   * Work directory (relative to WEB-INF/jcmswork) of the exported files.
   */
  public static final String RAW_EXPORT_DIR = "rawExport";

  protected long beginDate;

  protected long endDate;

  protected Workspace workspace;

  protected RawDataExportHandler exportHandler;

  protected boolean mailNotification;

  protected Member member;

  protected String token;

  /**
   * True until the export ends: CleaningThread does not remove the files of a working export.
   */
  protected boolean isWorking = true;

  /**
   * @param beginDate start of the period, in milliseconds
   * @param endDate end of the period, in milliseconds
   * @param workspace the only workspace whose entries are exported, or null for all
   * @param exportHandler the handler writing the entries, its output stream set
   * @param mailNotification true to send a mail to the member once the export is done
   * @param member the member who requested the export
   * @param token the token of the export, under which its parameters are kept by the member
   */
  public StatExporter(long beginDate, long endDate, Workspace workspace, RawDataExportHandler exportHandler,
      boolean mailNotification, Member member, String token) {
    super("StatExporter-" + token);
    this.beginDate = beginDate;
    this.endDate = endDate;
    this.workspace = workspace;
    this.exportHandler = exportHandler;
    this.mailNotification = mailNotification;
    this.member = member;
    this.token = token;
    // Runs at minimum priority like the StatAnalyser.
    setPriority(MIN_PRIORITY);
  }

  @Override
  public void run() {
    isWorking = true;
    boolean done = false;
    try {
      StatHandler handler = new StatHandler(beginDate, endDate);
      if (workspace != null) {
        handler.setFilterWorkspace(workspace);
      }
      handler.addStatListener(new RawExportStatListener(exportHandler));

      SAXParserFactory parserFactory = SAXParserFactory.newInstance();
      parserFactory.setNamespaceAware(false);
      SAXParser parser = parserFactory.newSAXParser();

      MonitoredInputStream statStream = null;
      try {
        statStream = StatManager.getStatStream(beginDate, endDate);
        // The listener writes the header at the start of the document, one line per entry, and
        // the footer then closes the output stream at its end.
        parser.parse(new InputSource(statStream), handler);
      } finally {
        if (statStream != null) {
          statStream.close();
        }
      }
      done = true;
    } catch (Exception e) {
      logger.warn("Stop raw stat data export " + token, e);
    } finally {
      isWorking = false;
    }

    if (done && mailNotification) {
      sendNotification();
    }
  }

  /**
   * Tells the member that the export is done, with the address where it can be downloaded.
   */
  protected void sendNotification() {
    if (member == null || member.getEmail() == null) {
      return;
    }
    Channel channel = Channel.getChannel();
    String lang = member.getLanguage();
    String url = channel.getUrl() + "admin/stat/exportRawData.jsp?token=" + token;
    try {
      MailMessage message = new MailMessage("stat.export-raw-data");
      message.setToMember(Collections.singleton(member));
      message.setSubject(JcmsUtil.glp(lang, "ui.statreport.exportRawData.mail.subject"));
      message.setContentText(JcmsUtil.glp(lang, "ui.statreport.exportRawData.mail.content", url));
      message.send();
    } catch (Exception e) {
      logger.warn("Could not send the raw stat data export notification to " + member.getId(), e);
    }
  }

}
